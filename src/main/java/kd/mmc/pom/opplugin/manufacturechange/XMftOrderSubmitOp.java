/*
 * Operation plugin for the manufacturing order change bill that widens the loaded fields,
 * registers two validators and, on submit, rebuilds the bill's change log rows inside the
 * operation transaction. The transaction step gathers every source order row id across all bills,
 * queries the source orders once and derives per-organization book dates from them. It then builds
 * one log row per change row, deletes the bills' existing logs and saves the new ones. Before the
 * transaction, empty material master references are filled from each row's material; afterwards,
 * added rows get a plan status and confirmation time, and each bill is updated again.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.manufacture.utils.XMftOrderChangeLogUtils;

/**
 * 生产工单变更单提交操作插件
 */
public class XMftOrderSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 提交前准备字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("reason");
        filds.add("billdate");
        filds.add("creator");
        filds.add("createtime");
        e.getFieldKeys().add("isinitbill");

        filds.add("treeentryentity.pid");
        filds.add("treeentryentity.seq");
        // The returned names are added as given, with no entry prefix, unlike pid and seq above.
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("pom_xmftorder", "treeentryentity");
        for (String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }

    }

    /**
     * 添加校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators run for this operation; the second checks inbound limits only when the
        // operation key is submit.
        e.addValidator(new XMftOrderSaveAndSubmitOnAddVaOp());
        e.addValidator(new XMftOrderSubmitOnAddVaOp());
    }

    /**
     * 启动操作事务
     * @param e 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String operateKey = e.getOperationKey();
        // Other operation keys that reach this plugin leave the change log untouched.
        if (!StringUtils.equals(operateKey, "submit")) return;

        DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
        List<Long> xMtfOrderIds = new ArrayList<>(xMftOrderChangeBills.length);
        List<DynamicObject> xMftOrderChangeLogList = new ArrayList<>();
        Map<String, Integer> addSeqMap = new HashMap<>();
        //生产组织期初日期
        Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(1);
        Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
        // Held false here, so the book date always comes from the per-organization maps built
        // below rather than straight from the bill date.
        boolean bookDateEqualsBizDate = false;

        Set<Long> mftorderEntryIds = new HashSet<>(10);

        // First pass: collects the distinct source order row ids of every non-null bill and row,
        // so the source orders are fetched in one query instead of one per row.
        for (int i = 0; i < xMftOrderChangeBills.length; i++) {
            DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
            if (null == mtforderChangeBill) {
                continue;
            }
            DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                if (null == entry) {
                    continue;
                }
                long mftorderEntryId = entry.getLong("srcbillentryid");//生产工单分录id
                mftorderEntryIds.add(mftorderEntryId);
            }
        }
        DynamicObject[] manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "pom_mftorder");


        if (!bookDateEqualsBizDate) {
            //按组织汇总期初日期
           Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, manuBills);
            productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
        }
        for (int i = 0; i < xMftOrderChangeBills.length; i++) {
            DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
            Long xMtfOrderId = (Long) mtforderChangeBill.getPkValue();
            xMtfOrderIds.add(xMtfOrderId); //收集变更单id
            DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject mtfOrderChangeEntry = entryCol.get(j);
                Date bookDate = null;
                // The matched row, not the change row itself, decides whether a book date is
                // filled; when it does not qualify, the log row is built with a null date.
                DynamicObject matchEntry = OrderCommonService.matchEntryInfo(mtfOrderChangeEntry, entryCol);
                if (bookDateEqualsBizDate) {
                    if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
                        bookDate = mtforderChangeBill.getDate("billdate");
                    }
                } else {
                    if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
                        Date xbillDate = mtforderChangeBill.getDate("billdate");
                        bookDate = OrderBookDateService.queryBookDateWithCompare(mtforderChangeBill,
                                matchEntry, productOrgAndBookDateMap,
                                maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);

                    }
                }
                // Builds one log row of type "A" per change row; addSeqMap is shared by all bills
                // in the batch, so whatever it counts carries over from bill to bill.
                xMftOrderChangeLogList.add(XMftOrderChangeLogUtils
                        .makeUpXMftorderChangeLog("A", mtforderChangeBill,mtfOrderChangeEntry, addSeqMap, bookDate));
            }
        }
        // Deleting by bill id before saving means a resubmitted bill gets its log rows replaced
        // rather than duplicated; both steps run inside the operation transaction.
        deleteXMftOrderChangeLogByXMtfOrderIds(xMtfOrderIds);
        saveXMftOrderChangeLog(xMftOrderChangeLogList);
    }

    /**
     * 删除生产工单变更单日志
     * @param xMtfOrderIds 生产工单变更单ids
     */
    private void deleteXMftOrderChangeLogByXMtfOrderIds(List<Long> xMtfOrderIds){
        QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMtfOrderIds);
        DeleteServiceHelper.delete("pom_xmftorderlog", mftOrderLogFilter.toArray());
    }

    /**
     * 保存生产工单变更单日志
     * @param xMftOrderChangeLogList
     */
    private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList){
        int size = xMftOrderChangeLogList.size();
        // Nothing is saved when no log rows were built, for example when every bill had an empty
        // entry.
        if (size > 0) {
            DynamicObject[] param = new DynamicObject[size];
            for (int i = 0; i < param.length; i++) {
                param[i] = xMftOrderChangeLogList.get(i);
            }
            SaveServiceHelper.save(param);
        }
    }


    /**
     * 执行操作事务前，补全分录的物料主档
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction, so the filled master reference is part of what the
        // operation saves; rows that already have a master are left as they are.
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dynamicObject : dataEntities){
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject entryrow : entry){
                DynamicObject masterid = entryrow.getDynamicObject("materielmasterid");
                if(masterid==null){
                    DynamicObject mftmaterial = entryrow.getDynamicObject("material");
                    DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                    entryrow.set("materielmasterid",bdmaterial);
                }

            }
        }

    }

    /**
     * 执行操作事务后，设置新增分录的计划状态
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        for(ExtendedDataEntity xBill : selectedRows){
            DynamicObject xBillNew = xBill.getDataEntity();
            DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
            for(int j=0;j<xBillEntry.size();j++){
                DynamicObject xBillEntryRow = xBillEntry.get(j);//首先循环遍历当前变更单单据存在的分录
                String changetype = (String) xBillEntryRow.get("changetype");
                String producttype = (String)xBillEntryRow.get("producttype");
                // Only rows with change type "A" are touched: main product rows become
                // plan-confirmed, and other rows copy the status of the row whose id equals their
                // pid.
                if("A".equals(changetype)) {
                    if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                        xBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                        xBillEntryRow.set("plansuretime",new Date());
                    } else {
                        long pid = xBillEntryRow.getLong("pid");
                        // Rows are visited in list order, so a child listed before its main parent
                        // copies the parent's status from before the parent was set. A child whose
                        // pid matches no row keeps its status.
                        for(int i=0;i<xBillEntry.size();i++){//非主产品行的计划状态跟随父分录
                            DynamicObject entryRow = xBillEntry.get(i);
                            long entryId = entryRow.getLong("id");
                            if(pid==entryId){
                                xBillEntryRow.set("planstatus", entryRow.get("planstatus"));
                                xBillEntryRow.set("plansuretime",new Date());
                            }
                        }
                    }
                }
            }
            // Persists the status changes with one update per bill, after the operation's own save
            // has run.
            SaveServiceHelper.update(new DynamicObject[]{
                    xBillNew
            });
        }
    }
}
