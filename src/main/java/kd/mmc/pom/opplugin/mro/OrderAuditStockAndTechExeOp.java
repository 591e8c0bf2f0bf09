/*
 * After the order operation's transaction completes, marks every entry of each order as
 * plan-confirmed with one shared timestamp. It then runs two automatic stages, each switched on
 * per order by its transaction type: it submits and audits the linked component stock bills
 * (pom_mrostock), then submits and audits the linked operation plan bills (sfc_mromanuftech). Each
 * stage reports failures per order entry into the operation result and passes on only orders with
 * no failing entry. When the second stage fails for some orders, their already audited stock bills
 * are unaudited. The data entities handed back are the orders that passed both stages.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.HashedMap;

public class OrderAuditStockAndTechExeOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OrderAuditStockAndTechExeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields the later steps read or set: the bill number for error text, the
        // transaction type for the stage switches, and the entry plan status and confirm time
        // written after the transaction.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("orderbillno");
        e.getFieldKeys().add("isshowlist");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("plansuretime");
        e.getFieldKeys().add("treeentryentity.baseqty");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("treeentryentity.producedept");
        e.getFieldKeys().add("treeentryentity.sourcebillnumber");
        e.getFieldKeys().add("treeentryentity.plandeptcontrolno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Each entity becomes a map value keyed by its primary key, so the stages below look up
        // and remove orders by id.
        DynamicObject[] dataEntities = e.getDataEntities();
        //获取所有单据
        Map<Object, DynamicObject> orders = loadMtfOrders(dataEntities);
        //分录计划状态置为计划确认，并记录确认时间
        Set<Object> transactionTypeIds = new HashSet<>(16);
        // One timestamp is taken before the loop so every entry of every order gets the same
        // confirm time.
        Date date = new Date();
        for (DynamicObject order : orders.values()) {
            // Orders without a transaction type are only skipped here; the stage methods call
            // methods on the transaction type directly.
            if (order.getDynamicObject("transactiontype") != null) {
                transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
            }
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entry = entryCol.get(j);
                // The values are set on the entities held by the event; this method issues no save
                // of its own.
                entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                entry.set("plansuretime", date);
            }
        }
        // The cached transaction types stand in when the reference on an order does not carry the
        // isauditstock or isaudittechnis property.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        // 执行后成功的
        List<DynamicObject> successObjs = new ArrayList<>();
        long auditStockBegin = System.currentTimeMillis();
        // auditStock fills successObjs with the orders whose entries had no stock bill failure.
        auditStock(orders, successObjs, transactionTypeMap);
        long auditStockEnd = System.currentTimeMillis();
        logger.info("auditStock cost time:" + (auditStockEnd - auditStockBegin));
        if (successObjs.size() > 0) {
            // Stage two works only on the stage-one survivors, and a fresh list collects the
            // orders that also pass the operation plan stage.
            Map<Object, DynamicObject> order = loadMtfOrders(successObjs.toArray(new DynamicObject[]{}));
            successObjs = new ArrayList<>();
            Map<Object, String> audittechnis = audittechnis(order, successObjs, transactionTypeMap);
            // A non-empty result means at least one operation plan entry failed. Stock bills
            // already in status C for the orders that failed this stage are then unaudited again.
            if (MapUtils.isNotEmpty(audittechnis)) {
                //反审核备料单
                OperateOption operateOption = OperateOption.create();
                // The same option values the stock stage uses, so the unaudit runs without
                // permission checks, warnings or user interaction.
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("ignorewarn", "true");
                operateOption.setVariableValue("ignoreinteraction", "true");
                operateOption.setVariableValue("orderBillType", "pom_mftorder");
                operateOption.setVariableValue("stockBillType", "pom_mrostock");
                // This is built from the stage-two orders that failed it, so orders dropped in the
                // stock stage and orders that passed both stages are not unaudited here.
                for (DynamicObject successObj : successObjs) {
                    order.remove(successObj.getPkValue());
                }
                Map<Object, Object> unauditMap = buildUnauditData(order, transactionTypeMap);
                String stockname = "pom_mrostock";
                // Only the keys of the returned map are used; they are the ids of status C stock
                // bills linked to the failed orders.
                OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", stockname, unauditMap.keySet().toArray(), operateOption);
                for (IOperateInfo info : unauditResult.getAllErrorOrValidateInfo()) {
                    String msg = String.format(ResManager.loadKDString("组件清单自动反审核失败：%1$s", "OrderAuditStockAndTechExeOp_2", "mmc-pom-opplugin", new Object[0]), info.getMessage());
                    // Each unaudit error is reported against the pk carried by the unaudit result,
                    // at data index 0 and row 0.
                    operationResult.addErrorInfo(new ValidationErrorInfo("", info.getPkValue(), 0, 0, "OrderAuditAfterExeOp_unauditStock_Fail", "order", msg, ErrorLevel.Error));
                }
            }
            // Only orders that passed both stages remain as the operation's data entities.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        } else {
            // No order survived the stock stage, so an empty array is set.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }


    /**
     * load工单
     */
    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        // A null or empty array gives an empty map, so the callers' loops simply do nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashedMap(0);
        }
        Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Entities sharing a primary key collapse to the last one put.
            orders.put(dataEntity.getPkValue(), dataEntity);
        }
        return orders;
    }

    /**
     * 自动审核备料单
     */
    private void auditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs, Map<Object, DynamicObject> transactionTypeMap) {
        //key:工单分录，value:工单
        Map<Object, Object> orderEntryIdtoBillIds = new HashedMap(orders.size());
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // When the loaded reference lacks the isauditstock property, the full transaction type
            // from the cache is used instead; a type id missing from the cache would leave a null
            // here.
            if (!transactiontype.getDataEntityType().getProperties().containsKey("isauditstock")) {
                transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
            }
            boolean isAuditStock = transactiontype.getBoolean("isauditstock");
            if (!isAuditStock) {
                continue;
            }
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                Object orderEntryId = entry.getPkValue();
                // Every entry of an order that asks for stock audit is collected, so one failing
                // stock bill can later block the whole order.
                orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
            }
        }

        // No order asks for stock audit, so every order passes this stage unchanged.
        if (orderEntryIdtoBillIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }

        Map<Object, Object> submitStockIdtoOrderEntryIds = new HashedMap(orders.size());
        Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap(orders.size());
        Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
        Set<Object> auditStockId = new HashSet<>(orders.size());

        String stockname = "pom_mrostock";
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        // Status A bills must be submitted before audit, status B bills go straight to audit, and
        // bills in any other status are ignored.
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname, "id,billstatus,orderentryid", new QFilter[]{stockqfilter}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                Object orderEntryId = row.get("orderentryid");
                if ("A".equals(row.get("billstatus"))) {
                    submitStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                } else if ("B".equals(row.get("billstatus"))) {
                    auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                    auditStockId.add(stockId);
                }
            }
        }

        // No linked bill is in status A or B, so nothing needs processing and all orders pass.
        if (submitStockIdtoOrderEntryIds.isEmpty() && auditStockIdtoOrderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }

        // One option object serves both submit and audit; autoaudit is added to it only just
        // before the audit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("orderBillType", "pom_mftorder");
        option.setVariableValue("stockBillType", "pom_mrostock");

        //未提交，先提交
        if (!submitStockIdtoOrderEntryIds.isEmpty()) {
            long stockSubmitStart = System.currentTimeMillis();
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", stockname, submitStockIdtoOrderEntryIds.keySet().toArray(), option);
            long stockSubmitEnd = System.currentTimeMillis();
            logger.info("stock Submit cost time:" + (stockSubmitEnd - stockSubmitStart) + ";IdsSize:" + submitStockIdtoOrderEntryIds.size());
            Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
            // When no submit succeeded, every submitted bill's entry gets its error message, but
            // status B bills still go on to the audit below.
            if (submitSuccessIds.isEmpty()) {
                setFailMes(submitResult, submitStockIdtoOrderEntryIds, failOrderEntryIds);
            } else {
                // Successfully submitted bills join the audit set and the audit map, so the audit
                // check below covers them.
                auditStockId.addAll(submitSuccessIds);
                for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
                    Object stockId = stockIdtoOrderEntryId.getKey();
                    Object orderEntryId = stockIdtoOrderEntryId.getValue();
                    if (!submitSuccessIds.contains(stockId)) {
                        failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
                    } else {
                        auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                    }
                }
            }
        }
        if (!auditStockId.isEmpty()) {
            // Set on the shared option here, so the earlier submit call did not carry it.
            option.setVariableValue("autoaudit", "1");
            long stockAuditStart = System.currentTimeMillis();
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", stockname, auditStockId.toArray(), option);
            long stockAuditEnd = System.currentTimeMillis();
            logger.info("stock audit cost time:" + (stockAuditEnd - stockAuditStart) + ";IdsSize:" + auditStockId.size());
            Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
            // Audit failures are read from the map of status B bills and submitted bills, so an
            // entry's submit error is never overwritten by an audit miss.
            for (Map.Entry<Object, Object> stockIdtoOrderEntryId : auditStockIdtoOrderEntryIds.entrySet()) {
                Object stockId = stockIdtoOrderEntryId.getKey();
                Object orderEntryId = stockIdtoOrderEntryId.getValue();
                if (!auditSuccessIds.contains(stockId)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, auditResult));
                }
            }
        }

        //按照失败得到页面报错
        if (failOrderEntryIds.isEmpty()) {
            // No entry failed, so every order passes this stage.
            successObjs.addAll(orders.values());
            return;
        }

        // An order stays out of successObjs as soon as any of its entries failed, and each failing
        // entry gets its own error line.
        for (DynamicObject order : orders.values()) {
            boolean errBoolean = false;
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            // The counter is 1-based because it is both the row number shown to the user and,
            // minus one, the row index.
            for (int i = 1; i <= entryCol.size(); i++) {
                DynamicObject dynamicObject = entryCol.get(i - 1);
                Object orderEntryId = dynamicObject.getPkValue();
                String errMsg = failOrderEntryIds.get(orderEntryId);
                // getErrorBystockId returns an empty text rather than null when no message
                // matches, so a failed bill with no message still flags its entry.
                if (errMsg != null) {
                    errBoolean = true;
                    operationResult.addErrorInfo(buildErrMessage(order, errMsg, i));
                }
            }
            if (!errBoolean) {
                successObjs.add(order);
            }
        }
    }

    /**
     * error
     */
    private OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {
        // The data index is always 0, and the row index is the zero-based entry position; for the
        // third entry, i is 3, the row index is 2 and the message says row 3.
        Object pkId = order.getPkValue();
        int dataIndex = 0;
        int rowIndex = i - 1;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = String.format(ResManager.loadKDString("工单（编号：%1$s）的第%2$s行分录，组件清单自动审核失败：%3$s", "OrderAuditStockAndTechExeOp_0", "mmc-pom-opplugin", new Object[0]), order.getString("billno"), i, err);
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderAuditAfterExeOp_auditStock_Fail", "order", msg, errorLevel);
    }

    /**
     * When auditStock calls this, no submit succeeded, so every submitted bill's order entry is
     * recorded with its error message.
     */
    private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds, Map<Object, String> failOrderEntryIds) {
        Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
        for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
            Object stockId = stockIdtoOrderEntryId.getKey();
            Object orderEntryId = stockIdtoOrderEntryId.getValue();
            if (!submitSuccessIds.contains(stockId)) {
                failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
            }
        }
    }

    /**
     * The pks are compared by their string form so that a Long id and the same id held as another
     * type still match. The first matching info wins, and an empty string comes back when none
     * matches. The operation plan stage also uses this method.
     */
    private String getErrorBystockId(Object stockId, OperationResult submitResult) {
        for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
            if (errInfo.getPkValue().toString().equals(stockId.toString())) {
                return errInfo.getMessage();
            }
        }
        return "";
    }

    /**
     * 自动审核工序计划
     */
    private Map<Object, String> audittechnis(Map<Object, DynamicObject> orders,
                                             List<DynamicObject> successObjs, Map<Object, DynamicObject> transactionTypeMap) {
        Set<Object> orderEntryIds = new HashSet<>(orders.size());
        //key:工单分录，value:失败信息
        Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // Same fallback as the stock stage, checked on the isaudittechnis property instead.
            if (!transactiontype.getDataEntityType().getProperties().containsKey("isaudittechnis")) {
                transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
            }
            boolean isaudittechnis = transactiontype.getBoolean("isaudittechnis");
            if (!isaudittechnis) {
                continue;
            }
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                Object orderEntryId = entry.getPkValue();
                orderEntryIds.add(orderEntryId);
            }
        }

        if (orderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return failOrderEntryIds;
        }

        // Operation plan bills link to an order entry through mftentryseq, so the entry ids select
        // them.
        QFilter technisqfilter = new QFilter("mftentryseq", "in", orderEntryIds);
        Set<Object> submitIds = new HashSet<>();
        Set<Object> auditIds = new HashSet<>();
        //获取单据状态信息
        String MROManufTech = "sfc_mromanuftech";
        Map<Object, Object> billIdsToOrderEntryId = new HashedMap(orders.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderTechnicsCreateBillUtil.audittechnis", MROManufTech, "id,billstatus,mftentryseq.id", new QFilter[]{technisqfilter}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object id = row.get("id");
                if ("A".equals(row.get("billstatus"))) {
                    submitIds.add(id);
                } else if ("B".equals(row.get("billstatus"))) {
                    auditIds.add(id);
                }
                // Every returned bill is mapped to its entry, whatever its status; the failure
                // checks below skip ids that were neither submitted nor audited.
                billIdsToOrderEntryId.put(id, row.getLong("mftentryseq.id"));
            }
        }
        //没有可审核的工序任务
        if (CollectionUtils.isEmpty(submitIds) && CollectionUtils.isEmpty(auditIds)) {
            successObjs.addAll(orders.values());
            return failOrderEntryIds;
        }

        //审核工序计划
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        // Unlike the stock stage, validation is also skipped, and the order bill type comes from
        // this plug-in's entity type instead of a fixed name.
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("orderBillType", billEntityType.getName());
        operateOption.setVariableValue("stockBillType", "pom_mrostock");
        operateOption.setVariableValue("autoAudit", String.valueOf(Boolean.TRUE));

        if (CollectionUtils.isNotEmpty(submitIds)) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", MROManufTech, submitIds.toArray(), operateOption);
            Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
            for (Object submitSuccessId : submitSuccessIds) {
                // Successfully submitted bills are audited in the same call as the bills already
                // in status B.
                auditIds.add(submitSuccessId);
            }
            for (Map.Entry<Object, Object> entry : billIdsToOrderEntryId.entrySet()) {
                Object id = entry.getKey();
                Object orderEntryId = entry.getValue();
                // Only bills that were actually submitted and are missing from the success list
                // count as submit failures.
                if (submitIds.contains(id) && !submitSuccessIds.contains(id)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(id, submitResult));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(auditIds)) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", MROManufTech, auditIds.toArray(), operateOption);
            Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
            for (Map.Entry<Object, Object> entry : billIdsToOrderEntryId.entrySet()) {
                Object id = entry.getKey();
                Object orderEntryId = entry.getValue();
                // auditIds holds both the status B bills and the bills submitted just before, so a
                // failure at either step marks the entry.
                if (auditIds.contains(id) && !auditSuccessIds.contains(id)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(id, auditResult));
                }
            }
        }

        //按照分录级别走对应error message
        if (MapUtils.isEmpty(failOrderEntryIds)) {
            successObjs.addAll(orders.values());
            return failOrderEntryIds;
        }

        for (DynamicObject order : orders.values()) {
            boolean errBoolean = false;
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            // Here the counter is zero-based: the entry at index 1 is reported with row index 1
            // and shown as row 2.
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject dynamicObject = entryCol.get(i);
                Object orderEntryId = dynamicObject.getPkValue();
                String errMsg = failOrderEntryIds.get(orderEntryId);
                if (errMsg != null) {
                    errBoolean = true;
                    String msg = String.format(ResManager.loadKDString("工单（编号：%1$s）的第%2$s行分录，工序计划自动审核失败：%3$s", "OrderAuditStockAndTechExeOp_1", "mmc-pom-opplugin", new Object[0]), order.getString("billno"), i + 1, errMsg);
                    operationResult.addErrorInfo(new ValidationErrorInfo("", order.getPkValue(), 0, i, "OrderAuditAfterExeOp_audittechnis_Fail", "order", msg, ErrorLevel.Error));
                }
            }
            if (!errBoolean) {
                successObjs.add(order);
            }
        }
        // The caller treats a non-empty map as the signal to unaudit stock bills for the orders
        // missing from successObjs.
        return failOrderEntryIds;
    }

    /**
     * 获取事务类型
     *
     * @param transactionTypeId 事务类型id
     */
    private DynamicObject loadTransactionType(Object transactionTypeId) {
        // Reads only the two stage switches of the transaction type, through the cached
        // single-object load.
        return BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, "mpdm_transactproduct",
                "isauditstock,isaudittechnis");
    }


    /**
     * 获取需反审核的已审核备料单
     */
    private Map<Object, Object> buildUnauditData(Map<Object, DynamicObject> orders, Map<Object, DynamicObject> transactionTypeMap) {
        //key:工单分录，value:工单
        Map<Object, Object> orderEntryIdtoBillIds = new HashedMap();
        Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap();
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // Orders whose type does not ask for stock audit are skipped, since this stage never
            // audited their stock bills.
            if (!transactiontype.getDataEntityType().getProperties().containsKey("isauditstock")) {
                transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
            }
            boolean isAuditStock = transactiontype.getBoolean("isauditstock");
            if (!isAuditStock) {
                continue;
            }
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                Object orderEntryId = entry.getPkValue();
                orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
            }
        }

        String stockname = "pom_mrostock";
        // The filter holds every entry of the remaining orders, so all their linked stock bills
        // are queried.
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname, "id,billstatus,orderentryid.id", new QFilter[]{stockqfilter}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                // The entry id is read as a long here, unlike the stock stage query, but the
                // caller uses only the map keys.
                Object orderEntryId = row.getLong("orderentryid.id");
                // Only audited bills (status C) are collected, since only those need to be
                // unaudited.
                if ("C".equals(row.get("billstatus"))) {
                    auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                }
            }
        }
        return auditStockIdtoOrderEntryIds;
    }

}
