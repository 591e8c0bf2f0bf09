/*
 * Carries out order restructuring from restructure request bills. For each request it creates a
 * change bill that reduces the source production order row, and pushes a new production order,
 * component list and process plan through the conversion rules. It then fills the new component
 * list and process plan from the request's detail entries, audits the change bills, and can undo
 * all of it. Change bill and row ids are read from the request rather than generated here;
 * genLongIds can reserve such ids in advance. genNewOrderBill writes the new order row id into
 * paorderentryid on the request object, which the stock and process plan methods use to find their
 * records.
 */
package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 生产工单改制服务：生成改制后的生产工单（含组件清单、工序计划）与原工单的变更单，
 * 把组件退料、报废、领料明细写入组件清单，把改制后工序写入工序计划，出错时撤销
 */
public class OrderRestructureService {

    private static final Log logger = LogFactory.getLog(OrderRestructureService.class);

    private static final String RESTRUCTURBILL = "pom_restructurbill";
    private static final String MFTORDER = "pom_mftorder";
    private static final String XMFTORDER = "pom_xmftorder";
    private static final String MFTSTOCK = "pom_mftstock";
    private static final String MANFTECH = "sfc_manftech";
    /**
     * Row entry key of both production orders and change bills.
     */
    private static final String ORDERENTRY = "treeentryentity";

    /** 变更单分录从原工单分录带出的字段 */
    private static final String[] XORDER_ENTRY_FIELDS = {"producttype", "material", "materielmasterid", "bomid",
        "processroute", "manuversion", "baseunit", "unit", "producedept", "qualityorg", "qty", "baseqty", "lot",
        "planstatus", "plansuretime", "planbegintime", "planendtime"};

    /** 组件清单行字段与改制单组件明细字段（去掉前缀 ret/scrap/mrq 后）的对应 */
    private static final String[][] STOCK_ENTRY_FIELDS = {{"materialid", "mftmaterial"}, {"supplyorgid", "supplyorgid"},
        {"supplymode", "supplymode"}, {"supplierid", "supplierid"}, {"entryconfiguredcode", "configuredcode"},
        {"auxproperty", "auxpropertyid"}, {"processseq", "oprparent"}, {"oprno", "oprno"}};

    /**
     * 预先分配id
     *
     * @param entityKey 实体或分录，如 pom_xmftorder、pom_mftstock.stockentry
     * @param count     个数
     */
    public static List<Long> genLongIds(String entityKey, int count) {
        // A count of zero returns an empty list without calling the ORM; otherwise ids are kept in
        // the order the ORM returns them.
        List<Long> ids = new ArrayList<>(count);
        if (count > 0) {
            for (long id : ORM.create().genLongIds(entityKey, count)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 为在产改制的原工单行生成变更单（id 为改制单预先分配的 pbxorderid），变更后数量为原数量减本次改制数量
     */
    public static void xmftorder(List<DynamicObject> srcOrders, List<DynamicObject> restructBills, Set<Long> srcOrderEntryIds) {
        // Both maps are keyed by source order row id, so each request finds its order header and
        // its row directly.
        Map<Long, DynamicObject> orderByEntryId = new HashMap<>(16);
        Map<Long, DynamicObject> entryById = new HashMap<>(16);
        mapOrderEntries(srcOrders, orderByEntryId, entryById);
        List<DynamicObject> xBills = new ArrayList<>(restructBills.size());
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject restructBill : restructBills) {
            Long entryId = getId(restructBill.getDynamicObject("pborderentryid"));
            DynamicObject order = orderByEntryId.get(entryId);
            // A request whose source row is not among the loaded orders, or not in
            // srcOrderEntryIds, aborts the call; change bills are saved only after the loop, so
            // none is saved in that case.
            if (null == order || !srcOrderEntryIds.contains(entryId)) {
                throw new KDBizException(new ErrorCode("orderrestructop", String.format(ResManager.loadKDString(
                        "改制申请单（%1$s）的生产工单（%2$s）不存在。", "OrderRestructureService_0", "mmc-pom-opplugin",
                        new Object[0]), restructBill.getString("billno"), restructBill.getString("pbordernumber"))));
            }
            DynamicObject entry = entryById.get(entryId);
            DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject(XMFTORDER);
            // The id comes from the request's pbxorderid, so xmftorderAfter and restructOpRollBack
            // can reach the change bill through the request.
            xBill.set("id", restructBill.getLong("pbxorderid"));
            xBill.set("org", order.get("org"));
            xBill.set("transactiontype", order.get("transactiontype"));
            xBill.set("billstatus", "A");
            xBill.set("billdate", TimeServiceHelper.now());
            xBill.set("reason", restructBill.getString("billno"));
            xBill.set("creator", userId);
            xBill.set("createtime", TimeServiceHelper.now());
            DynamicObject xEntry = xBill.getDynamicObjectCollection(ORDERENTRY).addNew();
            // The qty and baseqty copied here are overwritten below with the reduced values.
            for (String field : XORDER_ENTRY_FIELDS) {
                xEntry.set(field, entry.get(field));
            }
            xEntry.set("changetype", "B");
            xEntry.set("srcbillid", String.valueOf(order.getPkValue()));
            xEntry.set("srcbillno", order.getString("billno"));
            // Source ids are stored as text; restoreSrcOrderEntry reads srcbillentryid back to
            // find the source row.
            xEntry.set("srcbillentryid", String.valueOf(entryId));
            xEntry.set("srcbillentryseq", entry.getString("seq"));
            BigDecimal restructQty = restructBill.getBigDecimal("pbrestructurqty");
            // Example: a row of 10 with 3 restructured records 7. Base quantity is reduced by the
            // same figure, with no unit conversion.
            xEntry.set("qty", entry.getBigDecimal("qty").subtract(restructQty));
            xEntry.set("baseqty", entry.getBigDecimal("baseqty").subtract(restructQty));
            xBill.set("billno", CodeRuleServiceHelper.getNumber(XMFTORDER, xBill, getIdText(order.get("org"))));
            xBills.add(xBill);
        }
        SaveServiceHelper.save(xBills.toArray(new DynamicObject[xBills.size()]));
    }

    /**
     * 由改制单下推改制后的生产工单、组件清单、工序计划，并把新工单行写回改制单 paorderentryid
     *
     * @param restructBills 改制单
     * @param isAudit       生成的单据是否为已审核
     */
    public static void genNewOrderBill(List<DynamicObject> restructBills, boolean isAudit) {
        // C when isAudit is set, otherwise A; this one status is applied to the order, component
        // list and process plan.
        String status = isAudit ? "C" : "A";
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject restructBill : restructBills) {
            String orgId = getIdText(restructBill.get("org"));
            // The pushed order comes back unsaved, and its header fields are then overwritten from
            // the request.
            DynamicObject order = pushOne(restructBill, MFTORDER);
            order.set("org", restructBill.get("org"));
            order.set("transactiontype", restructBill.get("patransactiontype"));
            order.set("billstatus", status);
            order.set("billdate", TimeServiceHelper.now());
            order.set("creator", userId);
            order.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection orderEntries = order.getDynamicObjectCollection(ORDERENTRY);
            // Rows from the push are dropped and replaced by exactly one row built from the
            // request's pa fields.
            orderEntries.clear();
            DynamicObject orderEntry = orderEntries.addNew();
            orderEntry.set("seq", 1);
            orderEntry.set("producttype", "C");
            orderEntry.set("material", restructBill.get("pamftmaterial"));
            orderEntry.set("auxproperty", restructBill.get("paauxproperty"));
            orderEntry.set("configuredcode", restructBill.get("paconfiguredcode"));
            orderEntry.set("bomid", restructBill.get("pabom"));
            orderEntry.set("processroute", restructBill.get("paprocessroute"));
            orderEntry.set("qty", restructBill.getBigDecimal("parestructurqty"));
            orderEntry.set("baseqty", restructBill.getBigDecimal("parestructurqty"));
            orderEntry.set("planpreparetime", restructBill.get("paplanpreparetime"));
            orderEntry.set("planbegintime", restructBill.get("paplanbegintime"));
            orderEntry.set("planendtime", restructBill.get("paplanendtime"));
            orderEntry.set("planstatus", "A");
            orderEntry.set("taskstatus", "A");
            orderEntry.set("bizstatus", "A");
            order.set("billno", CodeRuleServiceHelper.getNumber(MFTORDER, order, orgId));
            // The order is saved before the component list and process plan are built, because
            // both record its id, bill number and row id.
            SaveServiceHelper.save(new DynamicObject[] {order});
            // Set only on the in-memory request. The stock and process plan methods look up new
            // records by this value, so they need these request objects or a request the caller
            // has saved.
            restructBill.set("paorderentryid", orderEntry.getPkValue());

            DynamicObject stock = pushOne(restructBill, MFTSTOCK);
            stock.set("org", restructBill.get("org"));
            stock.set("billstatus", status);
            stock.set("orderid", String.valueOf(order.getPkValue()));
            stock.set("orderno", order.getString("billno"));
            stock.set("orderentryid", orderEntry.getPkValue());
            stock.set("transactiontypeid", restructBill.get("patransactiontype"));
            stock.set("productid", restructBill.get("pamftmaterial"));
            stock.set("creator", userId);
            stock.set("createtime", TimeServiceHelper.now());
            // Pushed rows are cleared; rows are added later by addOrderStockEntrysNew or
            // addInvStockEntrys.
            stock.getDynamicObjectCollection("stockentry").clear();
            stock.set("billno", CodeRuleServiceHelper.getNumber(MFTSTOCK, stock, orgId));

            DynamicObject tech = pushOne(restructBill, MANFTECH);
            tech.set("org", restructBill.get("org"));
            tech.set("billstatus", status);
            tech.set("manufactureorderid", String.valueOf(order.getPkValue()));
            // mftentryseq holds the new order row id, which addOrderTechEntrys uses as its lookup
            // key.
            tech.set("mftentryseq", orderEntry.getPkValue());
            tech.set("processroute", restructBill.get("paprocessroute"));
            tech.set("qty", restructBill.getBigDecimal("parestructurqty"));
            tech.set("creator", userId);
            tech.set("createtime", TimeServiceHelper.now());
            // Pushed operation rows are cleared; addOrderTechEntrys adds the restructured
            // operations.
            tech.getDynamicObjectCollection("oprentryentity").clear();
            tech.set("billno", CodeRuleServiceHelper.getNumber(MANFTECH, tech, orgId));
            // Each request is saved inside the loop, so a failure on a later request leaves the
            // records of earlier requests saved.
            SaveServiceHelper.save(new DynamicObject[] {stock, tech});
        }
    }

    /**
     * 在产改制：组件退料、报废明细对应到原工单组件清单中相同组件、序列、工序、配置号的行（写入 retMapOut、scrapMapOut），
     * 组件领料明细以预先分配的行id（mrqbomentryid）加入改制后工单的组件清单
     */
    public static void addOrderStockEntrysNew(List<DynamicObject> restructBills, Set<Long> srcOrderEntryIds, Set<Long> stockIds,
                                              Map<Long, Map<Long, DynamicObject>> invInfos, Map<Long, DynamicObject> retMapOut,
                                              Map<Long, DynamicObject> scrapMapOut) {
        // Component lists for all source rows are loaded in one query, then scanned for each
        // request.
        DynamicObject[] srcStocks = BusinessDataServiceHelper.load(MFTSTOCK, "id,orderentryid,stockentry.id",
                new QFilter[] {new QFilter("orderentryid", "in", srcOrderEntryIds)});
        Map<Long, DynamicObject> newStocks = loadStocksByOrderEntry(stockIds);
        for (DynamicObject restructBill : restructBills) {
            Long srcEntryId = getId(restructBill.getDynamicObject("pborderentryid"));
            List<DynamicObject> srcRows = new ArrayList<>(16);
            for (DynamicObject srcStock : srcStocks) {
                // A source row can have several component lists, and all their rows become match
                // candidates.
                if (srcEntryId.equals(getId(srcStock.getDynamicObject("orderentryid")))) {
                    srcRows.addAll(srcStock.getDynamicObjectCollection("stockentry"));
                }
            }
            // Return and scrap details are only mapped to source rows here, not copied. The
            // caller's maps are keyed by detail row id.
            matchSrcStockEntrys(restructBill.getDynamicObjectCollection("retstockentry"), "ret", srcRows, retMapOut);
            matchSrcStockEntrys(restructBill.getDynamicObjectCollection("scrapstockentry"), "scrap", srcRows, scrapMapOut);
            DynamicObject newStock = newStocks.get(getId(restructBill.getDynamicObject("paorderentryid")));
            // When the new component list is not among stockIds, the pick rows of this request are
            // skipped.
            if (null != newStock) {
                for (DynamicObject mrqEntry : restructBill.getDynamicObjectCollection("mrqstockentry")) {
                    // Pick rows take the preassigned mrqbomentryid as their id and get no wip
                    // quantity.
                    addStockEntry(newStock, mrqEntry, "mrq", mrqEntry.getLong("mrqbomentryid"), null, invInfos);
                }
            }
        }
        // All touched component lists are saved together after the loop.
        SaveServiceHelper.save(newStocks.values().toArray(new DynamicObject[newStocks.size()]));
    }

    /**
     * 库存台帐改制：组件退料、报废明细以预先分配的行id加入改制后工单的组件清单，在制数量为计划退料/报废基本数量；
     * 组件领料明细以 mrqbomentryid 加入
     */
    public static void addInvStockEntrys(List<DynamicObject> restructBills, Set<Long> stockIds,
                                         Map<Long, Map<Long, DynamicObject>> invInfos) {
        Map<Long, DynamicObject> newStocks = loadStocksByOrderEntry(stockIds);
        for (DynamicObject restructBill : restructBills) {
            DynamicObject newStock = newStocks.get(getId(restructBill.getDynamicObject("paorderentryid")));
            if (null == newStock) {
                continue;
            }
            for (DynamicObject retEntry : restructBill.getDynamicObjectCollection("retstockentry")) {
                // Unlike the in-production path, return and scrap rows are added to the new list,
                // with wip quantity set to the planned return base quantity.
                addStockEntry(newStock, retEntry, "ret", retEntry.getLong("retstockentryid"),
                        retEntry.getBigDecimal("retplanreturnbaseqty"), invInfos);
            }
            for (DynamicObject scrapEntry : restructBill.getDynamicObjectCollection("scrapstockentry")) {
                addStockEntry(newStock, scrapEntry, "scrap", scrapEntry.getLong("scrapstockentryid"),
                        scrapEntry.getBigDecimal("scrapplanreturnbaseqty"), invInfos);
            }
            for (DynamicObject mrqEntry : restructBill.getDynamicObjectCollection("mrqstockentry")) {
                addStockEntry(newStock, mrqEntry, "mrq", mrqEntry.getLong("mrqbomentryid"), null, invInfos);
            }
        }
        SaveServiceHelper.save(newStocks.values().toArray(new DynamicObject[newStocks.size()]));
    }

    /**
     * 改制后工序计划明细（toentryentity）加入改制后工单的工序计划
     */
    public static void addOrderTechEntrys(List<DynamicObject> restructBills, Set<Long> newOrderIds, Set<Long> techIds) {
        // With no process plan ids there is nothing to update, and no query is run.
        if (null == techIds || techIds.isEmpty()) {
            return;
        }
        DynamicObject[] techs = BusinessDataServiceHelper.load(MANFTECH, "id,manufactureorderid,mftentryseq,oprentryentity.id",
                new QFilter[] {new QFilter("id", "in", techIds)});
        Set<String> orderIds = new HashSet<>(16);
        // A null newOrderIds turns the order filter off; a non-null but empty set filters out
        // every plan.
        if (null != newOrderIds) {
            for (Long orderId : newOrderIds) {
                orderIds.add(String.valueOf(orderId));
            }
        }
        Map<Long, DynamicObject> techByOrderEntry = new HashMap<>(16);
        for (DynamicObject tech : techs) {
            // Keyed by the order row id in mftentryseq; if two plans share a row, the later one in
            // the result wins.
            techByOrderEntry.put(getId(tech.getDynamicObject("mftentryseq")), tech);
        }
        for (DynamicObject restructBill : restructBills) {
            DynamicObject tech = techByOrderEntry.get(getId(restructBill.getDynamicObject("paorderentryid")));
            if (null == tech || (null != newOrderIds && !orderIds.contains(tech.getString("manufactureorderid")))) {
                continue;
            }
            DynamicObjectCollection oprEntries = tech.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject toEntry : restructBill.getDynamicObjectCollection("toentryentity")) {
                DynamicObject oprEntry = oprEntries.addNew();
                // seq is the size after adding, so numbering continues: a plan with 2 rows gets
                // seq 3 next.
                oprEntry.set("seq", oprEntries.size());
                oprEntry.set("oprparent", toEntry.get("tooprparent"));
                oprEntry.set("oprno", toEntry.get("tooprno"));
                // Every added operation takes the plan's whole quantity as its production
                // quantity.
                oprEntry.set("oprproductionqty", tech.getBigDecimal("qty"));
            }
        }
        SaveServiceHelper.save(techs);
    }

    /**
     * 审核改制生成的变更单
     */
    public static void xmftorderAfter(Set<Long> xOrderIds) {
        DynamicObject[] xBills = BusinessDataServiceHelper.load(XMFTORDER, "id,billstatus,auditor,auditdate",
                new QFilter[] {new QFilter("id", "in", xOrderIds)});
        for (DynamicObject xBill : xBills) {
            // The bills are marked audited by setting C, auditor and date directly and writing
            // them with update; the audit operation is not run.
            xBill.set("billstatus", "C");
            xBill.set("auditor", UserServiceHelper.getCurrentUserId());
            xBill.set("auditdate", TimeServiceHelper.now());
        }
        SaveServiceHelper.update(xBills);
    }

    /**
     * 原工单行数量、基本数量减去本次改制数量
     */
    public static void updateSrcOrder(List<DynamicObject> srcOrders, List<DynamicObject> restructBills, Set<Long> srcOrderEntryIds) {
        Map<Long, DynamicObject> orderByEntryId = new HashMap<>(16);
        Map<Long, DynamicObject> entryById = new HashMap<>(16);
        mapOrderEntries(srcOrders, orderByEntryId, entryById);
        for (DynamicObject restructBill : restructBills) {
            Long entryId = getId(restructBill.getDynamicObject("pborderentryid"));
            DynamicObject entry = entryById.get(entryId);
            // Rows missing from srcOrders or not in srcOrderEntryIds stay unchanged. The reduction
            // matches the change bill's, for example 10 minus 3 gives 7.
            if (null != entry && srcOrderEntryIds.contains(entryId)) {
                BigDecimal restructQty = restructBill.getBigDecimal("pbrestructurqty");
                entry.set("qty", entry.getBigDecimal("qty").subtract(restructQty));
                entry.set("baseqty", entry.getBigDecimal("baseqty").subtract(restructQty));
            }
        }
        // Every order passed in is saved, including orders no request touched.
        SaveServiceHelper.save(srcOrders.toArray(new DynamicObject[srcOrders.size()]));
    }

    /**
     * 撤销改制：删除下推生成的工单、组件清单、工序计划和变更单，已按变更单改过数量的原工单行恢复原数量
     */
    public static void restructOpRollBack(List<DynamicObject> restructBills) {
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> xOrderIds = new HashSet<>(16);
        for (DynamicObject restructBill : restructBills) {
            billIds.add(restructBill.getLong("id"));
            // Zero means the request has no change bill, so it is left out of the load and delete
            // below.
            if (restructBill.getLong("pbxorderid") != 0L) {
                xOrderIds.add(restructBill.getLong("pbxorderid"));
            }
        }
        // For each target entity number, the tracker gives the ids of bills linked to these
        // requests as their source; each set is removed with one delete.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(RESTRUCTURBILL,
                billIds.toArray(new Long[billIds.size()]));
        for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
            DeleteServiceHelper.delete(target.getKey(), new QFilter[] {new QFilter("id", "in", target.getValue())});
        }
        DynamicObject[] xBills = BusinessDataServiceHelper.load(XMFTORDER, "id,treeentryentity.srcbillentryid,treeentryentity.qty",
                new QFilter[] {new QFilter("id", "in", xOrderIds)});
        for (DynamicObject xBill : xBills) {
            for (DynamicObject xEntry : xBill.getDynamicObjectCollection(ORDERENTRY)) {
                // Restoring runs before the change bills are deleted, because it reads their
                // srcbillentryid and qty.
                restoreSrcOrderEntry(xEntry, restructBills);
            }
        }
        DeleteServiceHelper.delete(XMFTORDER, new QFilter[] {new QFilter("id", "in", xOrderIds)});
        logger.info("OrderRestructureService restructOpRollBack " + billIds);
    }

    private static void restoreSrcOrderEntry(DynamicObject xEntry, List<DynamicObject> restructBills) {
        Long srcEntryId = Long.valueOf(xEntry.getLong("srcbillentryid"));
        DynamicObject[] orders = BusinessDataServiceHelper.load(MFTORDER, "id,treeentryentity.id,treeentryentity.qty",
                new QFilter[] {new QFilter("treeentryentity.id", "=", srcEntryId)});
        for (DynamicObject order : orders) {
            boolean restored = false;
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDERENTRY)) {
                // A row is restored only when its current quantity equals the change bill's,
                // meaning the reduction was applied. Example: original 10, restructured 3, change
                // qty 7; a row at 7 goes back to 10, while a row still at 10 is left alone and not
                // raised twice.
                if (!srcEntryId.equals(getId(entry)) || entry.getBigDecimal("qty").compareTo(xEntry.getBigDecimal("qty")) != 0) {
                    continue;
                }
                // Every request pointing at this source row adds its quantity, so two requests on
                // one row add both amounts.
                for (DynamicObject restructBill : restructBills) {
                    if (srcEntryId.equals(getId(restructBill.getDynamicObject("pborderentryid")))) {
                        BigDecimal restructQty = restructBill.getBigDecimal("pbrestructurqty");
                        entry.set("qty", entry.getBigDecimal("qty").add(restructQty));
                        entry.set("baseqty", entry.getBigDecimal("baseqty").add(restructQty));
                        restored = true;
                    }
                }
            }
            // The order is saved only when at least one of its rows was restored.
            if (restored) {
                SaveServiceHelper.save(new DynamicObject[] {order});
            }
        }
    }

    /**
     * Pushes one request through the rule named source plus target, for example
     * pom_restructurbill_pom_mftorder, and returns the first target object unsaved.
     */
    private static DynamicObject pushOne(DynamicObject restructBill, String targetEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(RESTRUCTURBILL);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(RESTRUCTURBILL + "_" + targetEntity);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(restructBill.getPkValue());
        pushArgs.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        List<DynamicObject> targets = result.isSuccess() ? result.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, MetadataServiceHelper.getDataEntityType(targetEntity)) : null;
        // A failed push and a push with no targets both raise the same business exception, naming
        // the request and the target entity.
        if (null == targets || targets.isEmpty()) {
            throw new KDBizException(new ErrorCode("orderrestructop", String.format(ResManager.loadKDString(
                    "改制申请单（%1$s）下推%2$s失败。", "OrderRestructureService_1", "mmc-pom-opplugin", new Object[0]),
                    restructBill.getString("billno"), targetEntity)));
        }
        return targets.get(0);
    }

    private static void matchSrcStockEntrys(DynamicObjectCollection entrys, String prefix, List<DynamicObject> srcRows,
                                            Map<Long, DynamicObject> mapOut) {
        // Each detail row takes the first source row that matches and ignores later ones; detail
        // rows with no match get no map entry.
        for (DynamicObject entry : entrys) {
            for (DynamicObject srcRow : srcRows) {
                // Material and configured code are compared by id, with a missing reference
                // counted as 0, so two empty references match. Process sequence and operation
                // number are compared as text.
                if (getId(srcRow.getDynamicObject("materialid")).equals(getId(entry.getDynamicObject(prefix + "mftmaterial")))
                        && getId(srcRow.getDynamicObject("entryconfiguredcode")).equals(getId(entry.getDynamicObject(prefix + "configuredcode")))
                        && srcRow.getString("processseq").equals(entry.getString(prefix + "oprparent"))
                        && srcRow.getString("oprno").equals(entry.getString(prefix + "oprno"))) {
                    mapOut.put(entry.getLong("id"), srcRow);
                    break;
                }
            }
        }
    }

    private static void addStockEntry(DynamicObject stock, DynamicObject entry, String prefix, long entryId, BigDecimal wipQty,
                                      Map<Long, Map<Long, DynamicObject>> invInfos) {
        DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
        DynamicObject stockEntry = stockEntries.addNew();
        // The id is fixed to the preassigned value, so callers can refer to the row before it is
        // saved.
        stockEntry.set("id", entryId);
        // seq is the size after adding, so the new row is numbered last: after 3 rows it gets 4.
        stockEntry.set("seq", stockEntries.size());
        for (String[] field : STOCK_ENTRY_FIELDS) {
            // Source fields carry the prefix. Example: with prefix ret, the list column materialid
            // takes retmftmaterial.
            stockEntry.set(field[0], entry.get(prefix + field[1]));
        }
        if (null != wipQty) {
            stockEntry.set("wipqty", wipQty);
        }
        DynamicObject material = entry.getDynamicObject(prefix + "mftmaterial");
        DynamicObject master = null == material ? null : material.getDynamicObject("masterid");
        // Warehouse and location come from invInfos, keyed first by supply org id and then by
        // material master id; if either level has no entry, neither field is set here.
        Map<Long, DynamicObject> orgInfos = null == invInfos ? null : invInfos.get(getId(entry.getDynamicObject(prefix + "supplyorgid")));
        DynamicObject invInfo = null == orgInfos || null == master ? null : orgInfos.get(getId(master));
        if (null != invInfo) {
            stockEntry.set("warehouseid", invInfo.get("warehouse"));
            stockEntry.set("location", invInfo.get("location"));
        }
    }

    /** 组件清单按其生产工单行id */
    private static Map<Long, DynamicObject> loadStocksByOrderEntry(Set<Long> stockIds) {
        Map<Long, DynamicObject> stocks = new HashMap<>(16);
        if (null != stockIds && !stockIds.isEmpty()) {
            for (DynamicObject stock : BusinessDataServiceHelper.load(MFTSTOCK, "id,orderentryid,stockentry.id",
                    new QFilter[] {new QFilter("id", "in", stockIds)})) {
                // Keyed by order row id; a list with no order row lands under 0.
                stocks.put(getId(stock.getDynamicObject("orderentryid")), stock);
            }
        }
        return stocks;
    }

    private static void mapOrderEntries(List<DynamicObject> orders, Map<Long, DynamicObject> orderByEntryId,
                                        Map<Long, DynamicObject> entryById) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDERENTRY)) {
                orderByEntryId.put(getId(entry), order);
                entryById.put(getId(entry), entry);
            }
        }
    }

    private static Long getId(DynamicObject obj) {
        // Null becomes 0, so callers can compare ids without null checks.
        return null == obj ? Long.valueOf(0L) : Long.valueOf(obj.getLong("id"));
    }

    /**
     * Gives an id as text for code rule calls: empty for null, the primary key for a data object,
     * and otherwise the value's own text.
     */
    private static String getIdText(Object obj) {
        if (null == obj) {
            return "";
        }
        return obj instanceof DynamicObject ? String.valueOf(((DynamicObject) obj).getPkValue()) : String.valueOf(obj);
    }
}
