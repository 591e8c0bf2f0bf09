/*
 * Carries out a restructure operation on restructure bills in two phases. In
 * endOperationTransaction, bills of type B get one pre-allocated id each in pbxorderid, and their
 * source manufacturing orders are processed through OrderRestructureService.xmftorder. Every
 * bill's three stock entry collections also get pre-allocated stock entry ids there.
 * afterExecuteOperationTransaction then generates new orders, looks up stock on hand per supply
 * org and material master, adds downstream stock and operation rows by type, updates source and
 * generated orders, relinks stock entry ids and marks the bills restructured. Any exception in
 * that phase hands every bill of the operation to restructOpRollBack and rethrows as a
 * KDBizException.
 */
package kd.mmc.pom.opplugin.orderrestructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.orderrestructure.OrderRestructureService;

/**
 * 工单重构
 */
public class OrderRestructureOp extends AbstractOperationServicePlugIn {

    /**
     * Each step of afterExecuteOperationTransaction logs an "-> end" line here, so the log shows
     * the last step that finished before a failure.
     */
    private static Log logger = LogFactory.getLog(OrderRestructureOp.class);

    /**
     * Left empty, so nothing runs before the transaction.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    /**
     * Runs before afterExecuteOperationTransaction; the ids it writes into pbxorderid,
     * retstockentryid, scrapstockentryid and mrqbomentryid are later read or overwritten by the
     * after-phase methods.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        /**
         * 1. 保存重构单后处理
         */
        dealRestructBillsEndOperationTransaction(e);
    }

    /**
     * Step order matters: new orders are generated first, downstream stock and operation rows are
     * added next, then source and generated orders are updated, entry ids relinked, and only then
     * are the bills flagged and saved. A failure at any step lands in the catch block below.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            //1. 全部重构单
            List<DynamicObject> orderRestructureBills = new ArrayList<DynamicObject>(10);
            //工单类型重构单
            List<DynamicObject> orderRestructureOrderBills = new ArrayList<DynamicObject>(10);
            //库存台账类型重构单
            List<DynamicObject> orderRestructureInvBills = new ArrayList<DynamicObject>(10);
            // Supply org pk mapped to the material master pks used on that org's stock rows; it is
            // the input for the single batch stock-on-hand query further down.
            Map<Long, List<Long>> orgMasterMap = new HashMap<>(16);
            //根据重组类型分类
            for (DynamicObject orderRestructureBill : e.getDataEntities()) {
                orderRestructureBills.add(orderRestructureBill);
                // A bill whose type is neither "A" nor "B" goes only into the full list, so it
                // still gets order generation and the restructured flag, but no stock or operation
                // rows.
                String restructurtype = orderRestructureBill.getString("restructurtype");
                //B 工单
                if (StringUtils.equals("B", restructurtype)) {
                    orderRestructureOrderBills.add(orderRestructureBill);
                }
                //A 库存台帐
                if (StringUtils.equals("A", restructurtype)) {
                    orderRestructureInvBills.add(orderRestructureBill);
                }

                //收集供应组织和物料主档，用于查询现存量
                DynamicObjectCollection retstockentrys = orderRestructureBill.getDynamicObjectCollection("retstockentry");
                for (DynamicObject stockEntry : retstockentrys) {
                    DynamicObject material = stockEntry.getDynamicObject("retmftmaterial");
                    DynamicObject supply = stockEntry.getDynamicObject("retsupplyorgid");
                    // A row is skipped unless material, supply org and material master are all
                    // set. A master used on several rows is appended once per row: two rows with
                    // org 100 and master 5 give the list [5, 5].
                    if (material != null && supply != null &&
                            material.getDynamicObject("masterid") != null) {
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        // The casts expect Long primary keys; any other key type throws a
                        // ClassCastException, which the catch block turns into a rollback.
                        Long orgId = (Long) supply.getPkValue();
                        List<Long> list = orgMasterMap.get(orgId);
                        if (list == null) {
                            list = new ArrayList<>(16);
                        }
                        list.add((Long) masterid.getPkValue());
                        // Putting the list back stores a newly created list; for an existing list
                        // it re-stores the same object.
                        orgMasterMap.put(orgId, list);
                    }
                }
                // Scrap rows feed the same map through the same rule, read from the scrap-prefixed
                // fields.
                DynamicObjectCollection scrapstockentrys = orderRestructureBill.getDynamicObjectCollection("scrapstockentry");
                for (DynamicObject stockEntry : scrapstockentrys) {
                    DynamicObject material = stockEntry.getDynamicObject("scrapmftmaterial");
                    DynamicObject supply = stockEntry.getDynamicObject("scrapsupplyorgid");
                    if (material != null && supply != null &&
                            material.getDynamicObject("masterid") != null) {
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        Long orgId = (Long) supply.getPkValue();
                        List<Long> list = orgMasterMap.get(orgId);
                        if (list == null) {
                            list = new ArrayList<>(16);
                        }
                        list.add((Long) masterid.getPkValue());
                        orgMasterMap.put(orgId, list);
                    }
                }
                // Issued material rows feed the same map from the mrq-prefixed fields.
                DynamicObjectCollection mrqstockentrys = orderRestructureBill.getDynamicObjectCollection("mrqstockentry");
                for (DynamicObject stockEntry : mrqstockentrys) {
                    DynamicObject material = stockEntry.getDynamicObject("mrqmftmaterial");
                    DynamicObject supply = stockEntry.getDynamicObject("mrqsupplyorgid");
                    if (material != null && supply != null &&
                            material.getDynamicObject("masterid") != null) {
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        Long orgId = (Long) supply.getPkValue();
                        List<Long> list = orgMasterMap.get(orgId);
                        if (list == null) {
                            list = new ArrayList<>(16);
                        }
                        list.add((Long) masterid.getPkValue());
                        orgMasterMap.put(orgId, list);
                    }
                }
            }
            //生成订单
            dealRestructureOrderBills(orderRestructureBills);
            // New orders are generated for every bill, whatever its type, before the downstream
            // lookups below run; those lookups find target bills of the restructure bills through
            // BFTrackerServiceHelper.
            logger.info("OrderRestructureOp afterExecuteOperationTransaction dealRestructureOrderBills -> end");
            //更新生成的库存明细行和原始库存明细行对应关系
            Map<Long, DynamicObject> resEntryIdAndStockEntryMap = new HashMap<Long, DynamicObject>(16);
            Map<Long, DynamicObject> scrapEntryIdAndStockEntryMap = new HashMap<Long, DynamicObject>(16);
            //批量获取现存量
            Map<Long, Map<Long, DynamicObject>> res = MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMasterMap);

            //生成新库存单
            if (!CollectionUtils.isEmpty(orderRestructureOrderBills)) {
                //2. 新增库存单行和作业行
                dealRestructureOrderBillAdd(orderRestructureOrderBills, res,
                        resEntryIdAndStockEntryMap, scrapEntryIdAndStockEntryMap);
                // Type A bills go through addInvStockEntrys instead and add no entries to the two
                // relink maps.
                logger.info("OrderRestructureOp afterExecuteOperationTransaction dealRestructureOrderBillAdd -> end");
            }
            if (!CollectionUtils.isEmpty(orderRestructureInvBills)) {
                //台帐增加数量
                dealRestructureInvBillsAdd(orderRestructureInvBills, res);
                logger.info("OrderRestructureOp afterExecuteOperationTransaction dealRestructureInvBillsAdd -> end");
            }

            //3.更新原有工单和生成的工单
            dealRestructureOrderBillsXAfter(orderRestructureOrderBills);
            // Called even when there are no type B bills, in which case its id sets are empty.
            logger.info("OrderRestructureOp afterExecuteOperationTransaction dealRestructureOrderBillsXAfter -> end");

            //订单保存好了之后，添加关联关系
            setResEntryIdAndStockEntry(orderRestructureOrderBills, resEntryIdAndStockEntryMap, scrapEntryIdAndStockEntryMap);
            // Has to follow dealRestructureOrderBillAdd, since only that step fills the two maps
            // it reads.
            logger.info("OrderRestructureOp afterExecuteOperationTransaction setResEntryIdAndStockEntry -> end");

            //标记为已重构
            for (DynamicObject orderRestructureBill : orderRestructureBills) {
                // The flag is set on every bill of the operation, including those of neither type.
                orderRestructureBill.set("isrestructured", true);
            }
            // SaveServiceHelper.update persists the restructured flag and the relinked entry ids.
            logger.info("OrderRestructureOp afterExecuteOperationTransaction setisrestructured -> end");
            //此方法不会执行业务操作插件和校验规则了
            SaveServiceHelper.update(orderRestructureBills.toArray(new DynamicObject[orderRestructureBills.size()]));
        } catch (Exception ex) {
            //出错的话直接全部回滚
            List<DynamicObject> restructBills = new ArrayList<DynamicObject>(10);
            // The rollback list is rebuilt from the operation's entities, not from the partly
            // filled lists, so every bill is passed however far the try block got.
            for (DynamicObject orderRestructureBill : e.getDataEntities()) {
                restructBills.add(orderRestructureBill);
            }
            OrderRestructureService.restructOpRollBack(restructBills);
            logger.info("OrderRestructureOp afterExecuteOperationTransaction restructOpRollBack -> end");
            logger.error("OrderRestructureOp" + ex);
            // Rethrown as a business exception carrying the original message, so the operation
            // reports failure instead of finishing quietly.
            throw new KDBizException(new ErrorCode("orderrestructop", ex.getMessage()));
        }
    }

    /**
     * 更新生成的库存明细行和原始库存明细行对应关系
     * @param orderRestructureOrderBills  工单类型重构单
     * @param resEntryIdAndStockEntryMap 原材料关联关系
     * @param scrapEntryIdAndStockEntryMap 废料关联关系
     */
    private void setResEntryIdAndStockEntry(List<DynamicObject> orderRestructureOrderBills,
                                            Map<Long, DynamicObject> resEntryIdAndStockEntryMap,
                                            Map<Long, DynamicObject> scrapEntryIdAndStockEntryMap) {
        // Only type B bills are relinked; issued material rows keep the ids pre-allocated for
        // them.
        if(!CollectionUtils.isEmpty(orderRestructureOrderBills)) {
            for(DynamicObject orderRestructureOrderBill :orderRestructureOrderBills) {

                if(!CollectionUtils.isEmpty(resEntryIdAndStockEntryMap)) {
                    DynamicObjectCollection retEntrys = orderRestructureOrderBill.getDynamicObjectCollection("retstockentry");
                    for(DynamicObject retEntry:retEntrys) {
                        // Each row is looked up by its own id. When a match exists, the id
                        // pre-allocated in genOrderCampOnInfoForStockEntrys is replaced by the id
                        // of the stock entry created for it. Rows without a match keep the
                        // pre-allocated id.
                        Long retEntryId = retEntry.getLong("id");
                        DynamicObject object = resEntryIdAndStockEntryMap.get(retEntryId);
                        if(null != object) {
                            retEntry.set("retstockentryid", object.getLong("id"));
                        }
                    }
                }

                // Scrap rows are relinked the same way from the scrap map into scrapstockentryid.
                if(!CollectionUtils.isEmpty(scrapEntryIdAndStockEntryMap)) {
                    DynamicObjectCollection scrapEntrys = orderRestructureOrderBill.getDynamicObjectCollection("scrapstockentry");
                    for(DynamicObject scrapEntry:scrapEntrys) {
                        Long scrapEntryId = scrapEntry.getLong("id");
                        DynamicObject object = scrapEntryIdAndStockEntryMap.get(scrapEntryId);
                        if(null != object) {
                            scrapEntry.set("scrapstockentryid", object.getLong("id"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 原有工单和生成的工单批量更新
     * @param orderRestructureOrderBills  工单类型重构单
     */
    private void dealRestructureOrderBillsXAfter(List<DynamicObject> orderRestructureOrderBills) {
        // As sets, duplicates collapse: two bills on the same source order entry give one id. A
        // bill without a source entry adds nothing to srcOrderEntryIds but still adds its
        // pbxorderid.
        Set<Long> srcOrderEntryIds = new HashSet<Long>(16);
        Set<Long> xOrderIds = new HashSet<Long>(16);
        for(DynamicObject orderRestructureOrderBill :orderRestructureOrderBills) {
            DynamicObject pborderentryid = orderRestructureOrderBill.getDynamicObject("pborderentryid");
            if(null != pborderentryid) {
                srcOrderEntryIds.add(pborderentryid.getLong("id"));
            }
            xOrderIds.add(orderRestructureOrderBill.getLong("pbxorderid"));
        }
        // The selection covers all properties of pom_mftorder including the treeentryentity rows,
        // so the loaded source orders carry their entries for the update.
        String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", new String[]{ "treeentryentity" });
        QFilter qFilter = new QFilter("treeentryentity.id", "in", srcOrderEntryIds);
        // Loads every source order that holds at least one of the collected entry ids.
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load("pom_mftorder", selectPro, new QFilter[] {qFilter});
        //更新生成的工单
        OrderRestructureService.xmftorderAfter(xOrderIds);
        OrderRestructureService.updateSrcOrder(Arrays.asList(mftorderBillForPks), orderRestructureOrderBills, srcOrderEntryIds);
    }

    /**
     * 处理原有工单
     * @param orderRestructureOrderBills 工单类型重构单
     */
    private void dealRestructureOrderBillsX(List<DynamicObject> orderRestructureOrderBills) {
        // Runs inside endOperationTransaction and collects source order entry ids the same way as
        // dealRestructureOrderBillsXAfter, but does not touch the generated order ids.
        Set<Long> srcOrderEntryIds = new HashSet<Long>(16);
        for(DynamicObject orderRestructureOrderBill :orderRestructureOrderBills) {
            DynamicObject pborderentryid = orderRestructureOrderBill.getDynamicObject("pborderentryid");
            if(null != pborderentryid) {
                srcOrderEntryIds.add(pborderentryid.getLong("id"));
            }
        }
        String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", new String[]{ "treeentryentity" });
        QFilter qFilter = new QFilter("treeentryentity.id", "in", srcOrderEntryIds);
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load("pom_mftorder", selectPro, new QFilter[] {qFilter});
        // Hands the loaded source orders, the bills and the entry ids to xmftorder in one batch
        // call.
        OrderRestructureService.xmftorder(Arrays.asList(mftorderBillForPks), orderRestructureOrderBills, srcOrderEntryIds);
    }

    /**
     * 预先分配生成工单id和库存明细行id，并处理原有工单
     * @param evt  事务
     */
    private void dealRestructBillsEndOperationTransaction(EndOperationTransactionArgs evt) {
        // The first list holds type B bills only; the second holds every bill, since all types get
        // stock entry ids.
        List<DynamicObject> orderRestructureOrderBills = new ArrayList<DynamicObject>(10);
        List<DynamicObject> orderRestructureBills = new ArrayList<DynamicObject>(10);
        for(DynamicObject orderRestructureBill:evt.getDataEntities()) {
            //B 工单
            String restructurtype = orderRestructureBill.getString("restructurtype");
            if (StringUtils.equals("B", restructurtype)) {
                orderRestructureOrderBills.add(orderRestructureBill);
            }
            orderRestructureBills.add(orderRestructureBill);
        }
        // Generated order ids are assigned before the source orders are processed.
        if(orderRestructureOrderBills.size() > 0) {
            //分配生成工单id
            genOrderCampOnInfoForX(orderRestructureOrderBills);
            //处理原有工单
            dealRestructureOrderBillsX(orderRestructureOrderBills);
        }
        if(orderRestructureBills.size() > 0) {
            //分配库存明细行id
            genOrderCampOnInfoForStockEntrys(orderRestructureBills);
        }
    }

    /**
     * 为工单类型重构单分配生成工单id
     * @param restructureBills 重构
     */
    private void genOrderCampOnInfoForX(List<DynamicObject> restructureBills) {
        // One id is requested per bill, and ids are given out by position: with three bills and
        // ids [a, b, c], the first bill gets a and the third gets c.
        List<Long> xorderIds = OrderRestructureService.genLongIds("pom_xmftorder", restructureBills.size());
        int pkValueConner = 0;
        for(DynamicObject restructureBill:restructureBills) {
            //更新
            long xorderId = xorderIds.get(pkValueConner);
            restructureBill.set("pbxorderid", xorderId);
            pkValueConner ++;
        }
    }

    /**
     * 为重构单各库存明细行分配库存行id
     * @param restructureBills 重构
     */
    private void genOrderCampOnInfoForStockEntrys(List<DynamicObject> restructureBills) {
        //库存id单数
        int stockEntryIdCout = 0;
        // The first pass only counts rows, so all stock entry ids come from a single genLongIds
        // call.
        for(DynamicObject orderRestructureBill :restructureBills) {
            //原材料
            DynamicObjectCollection retstockentrys = orderRestructureBill.getDynamicObjectCollection("retstockentry");
            //废料
            DynamicObjectCollection scrapstockentrys = orderRestructureBill.getDynamicObjectCollection("scrapstockentry");
            //发放物料
            DynamicObjectCollection mrqstockentrys = orderRestructureBill.getDynamicObjectCollection("mrqstockentry");
            stockEntryIdCout += retstockentrys.size();
            stockEntryIdCout += scrapstockentrys.size();
            stockEntryIdCout += mrqstockentrys.size();
        }
        // With zero rows in total, the count of 0 is passed on as is, and the second pass reads no
        // ids.
        List<Long> stockEntryIds = OrderRestructureService.genLongIds("pom_mftstock.stockentry", stockEntryIdCout);
        //开始循环更新库存单行关联关系
        int pkValueConner = 0;
        // This pass must walk bills and collections in the same order as the count, retained then
        // scrap then issued material, so each row takes the next unused id. Example: bill 1 with 2
        // retained rows and 1 scrap row, bill 2 with 1 retained row, gives a total of 4. Bill 1's
        // retained rows take ids[0] and ids[1], its scrap row ids[2], and bill 2's retained row
        // ids[3].
        for(DynamicObject orderRestructureBill :restructureBills) {
            //原材料
            DynamicObjectCollection retstockentrys = orderRestructureBill.getDynamicObjectCollection("retstockentry");
            for (DynamicObject retstockentry : retstockentrys) {
                //更新
                long pkvalue = stockEntryIds.get(pkValueConner);
                retstockentry.set("retstockentryid", pkvalue);
                pkValueConner ++;
            }
            //废料
            DynamicObjectCollection scrapstockentrys = orderRestructureBill.getDynamicObjectCollection("scrapstockentry");
            for (DynamicObject scrapstockentry : scrapstockentrys) {
                //更新
                long pkvalue = stockEntryIds.get(pkValueConner);
                scrapstockentry.set("scrapstockentryid", pkvalue);
                pkValueConner ++;
            }
            //发放物料
            DynamicObjectCollection mrqstockentrys = orderRestructureBill.getDynamicObjectCollection("mrqstockentry");
            for (DynamicObject mrqstockentry : mrqstockentrys) {
                long pkvalue = stockEntryIds.get(pkValueConner);
                // Issued material rows keep their pre-allocated id in mrqbomentryid.
                mrqstockentry.set("mrqbomentryid", pkvalue);
                pkValueConner ++;
            }
        }
    }

    /**
     * 为工单类型重构单新增下游库存行和作业行
     * @param orderRestructureOrderBills 工单类型重构单
     */
    private void dealRestructureOrderBillAdd(List<DynamicObject> orderRestructureOrderBills,
                                             Map<Long, Map<Long, DynamicObject>> res,
                                             Map<Long, DynamicObject> resEntryIdAndStockEntryMap,
                                             Map<Long, DynamicObject> scrapEntryIdAndStockEntryMap) {
        // Source entry ids and bill ids are collected as sets, so repeated values are sent only
        // once.
        Set<Long> srcOrderEntryIds = new HashSet<Long>(16);
        //重构单
        Set<Long> restructBillIds = new HashSet<Long>(16);
        for(DynamicObject orderRestructureOrderBill :orderRestructureOrderBills) {
            DynamicObject pborderentryid = orderRestructureOrderBill.getDynamicObject("pborderentryid");
            if(null != pborderentryid) {
                srcOrderEntryIds.add(pborderentryid.getLong("id"));
            }
            restructBillIds.add(orderRestructureOrderBill.getLong("id"));
        }
        //查找下游单据
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("pom_restructurbill",restructBillIds.toArray(new Long[restructBillIds.size()]));
        //下游订单行
        Set<Long> newOrderEntryIds = map.get("pom_mftorder");
        //下游库存行
        Set<Long> stockIds = map.get("pom_mftstock");
        //下游作业
        Set<Long> techIds = map.get("sfc_manftech");
        //新增库存单行
        OrderRestructureService.addOrderStockEntrysNew(orderRestructureOrderBills, srcOrderEntryIds, stockIds, res, resEntryIdAndStockEntryMap, scrapEntryIdAndStockEntryMap);
        //新增作业行
        OrderRestructureService.addOrderTechEntrys(orderRestructureOrderBills, newOrderEntryIds, techIds);
    }

    /**
     * 台帐增加数量
     * @param orderRestructureInvBills 台帐
     */
    private void dealRestructureInvBillsAdd(List<DynamicObject> orderRestructureInvBills, Map<Long, Map<Long, DynamicObject>> res) {
        //重构单
        Set<Long> restructBillIds = new HashSet<Long>(16);
        // Only bill ids are needed here; type A bills carry no source order entry.
        for(DynamicObject orderRestructureOrderBill :orderRestructureInvBills) {
            restructBillIds.add(orderRestructureOrderBill.getLong("id"));
        }
        //查找下游单据
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("pom_restructurbill",restructBillIds.toArray(new Long[restructBillIds.size()]));
        //下游订单行
        Set<Long> newOrderEntryIds = map.get("pom_mftorder");
        //下游作业
        Set<Long> techIds = map.get("sfc_manftech");
        //下游库存
        Set<Long> stockIds = map.get("pom_mftstock");
        //新增库存单行
        OrderRestructureService.addInvStockEntrys(orderRestructureInvBills, stockIds, res);
        //新增作业行
        OrderRestructureService.addOrderTechEntrys(orderRestructureInvBills, newOrderEntryIds, techIds);
    }


    /**
     * 生成新的订单
     * @param orderRestructureOrderBills 重构单
     */
    private void dealRestructureOrderBills(List<DynamicObject> orderRestructureOrderBills) {
        // Every bill in the operation is passed together, with the flag argument set to false.
        OrderRestructureService.genNewOrderBill(orderRestructureOrderBills, false);
    }


}
