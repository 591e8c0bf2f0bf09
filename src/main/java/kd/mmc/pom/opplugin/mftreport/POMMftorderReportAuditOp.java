/*
 * Audit plugin for the production task report. It registers two validators and, after the
 * transaction, gathers the order lines of entries whose material type is "C" for a stock usage
 * recalculation. It pushes each audited report that has auto-warehoused entries to a completion
 * inbound bill and saves that bill, then moves the begin book date of the linked production order
 * lines earlier. The push step holds back entries not flagged for auto warehousing and appends
 * them again afterwards. Order updates run under per-line distributed locks, and change log and
 * split log records take the order line's new date only where theirs is empty.
 */
package kd.mmc.pom.opplugin.mftreport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.opplugin.mftreport.validator.POMMftorderReptBillValidator;
import kd.mmc.pom.opplugin.mftreport.validator.POMMftorderReptListValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产任务汇报单-审核 操作插件
 */
public class POMMftorderReportAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Operation key checked in afterExecuteOperationTransaction: the push and the order date
     * update run only for this key, while the stock usage recalculation runs for every key.
     */
    private static final String AUDIT = "audit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the fields that are read after the transaction so the platform loads them into
        // the data entities: isautowarehouse for the push split, matertype and mftentryid for
        // order lines, manufacturenun for order lookup, and bookdate for the begin book date.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sumentry.isautowarehouse");
        // 生产订单编号
        fieldKeys.add("sumentry.manufacturenun");
        // 生产订单行id
        fieldKeys.add("sumentry.mftentryid");
        // 完工数量
        fieldKeys.add("sumentry.completqty");
        // 物料类型
        fieldKeys.add("sumentry.matertype");
        // 合格数量
        fieldKeys.add("sumentry.qualifyqty");
        // 让步接收数量
        fieldKeys.add("sumentry.concesionqty");
        // 报废数量
        fieldKeys.add("sumentry.scrappedqty");
        // 待维修数量
        fieldKeys.add("sumentry.repairqty");
        // 待返工数量
        fieldKeys.add("sumentry.reworkqty");
        // 完工数量（辅库存单位）
        fieldKeys.add("sumentry.completbsqty");
        // 物料类型
        fieldKeys.add("sumentry.matertype");
        // 物料
        fieldKeys.add("sumentry.material");
        // 行号
        fieldKeys.add("sumentry.seq");
        // 让步接收数量（辅库存单位）
        fieldKeys.add("sumentry.concesionbsqty");
        // 质检组织
        fieldKeys.add("sumentry.qualityorg");
        // 是否检验物料
        fieldKeys.add("sumentry.ischeckmaterial");
        // 单据日期
        fieldKeys.add("reportdate");
        fieldKeys.add("completbsqty");
        // 账务日期
        fieldKeys.add("bookdate");
        // 来源类型
        fieldKeys.add("srctype");
    }

    /**
     * 添加验证器
     *
     * @param e 操作事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators run before the audit; the save plugin registers only the bill validator.
        e.addValidator(new POMMftorderReptListValidator());
        e.addValidator(new POMMftorderReptBillValidator());
    }

    private void setWipQty(DynamicObjectCollection sumColls, List<Long> orderEntryIdList) {
        for (DynamicObject dyn : sumColls) {
            // 只收集物料类型为C的分录对应的生产订单行
            if (!dyn.getString("matertype").equals("C"))
                continue;

            orderEntryIdList.add(dyn.getLong("mftentryid"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Adds nothing to the base behaviour; all audit work happens in
        // afterExecuteOperationTransaction.
        super.beginOperationTransaction(e);
    }

    /**
     * Moves the begin book date of production order lines earlier to the report's book date. It
     * collects order line ids from C entries, locks each one, loads the orders containing the
     * locked lines, updates the matching lines and their child lines, and saves the orders. It
     * then fills empty dates in the change log and split log. Lines whose lock is not obtained
     * stay unchanged, and if no lock succeeds the method returns without updating anything.
     */
    private void updateOrderBeginDate(DynamicObject[] dObjects) {
        //判重
        Set<Long> orderEntryids = new HashSet<>(16);
        Map<String, DynamicObject> orderBills = new HashMap<>(16);

        for (DynamicObject reportBill : dObjects) {
            DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                String matertype = sumentry.getString("matertype");
                if (StringUtils.equals("C",matertype)) {
                    // A missing order line id becomes 0, which is still locked and queried like a
                    // real id.
                    Long mftentryid = sumentry.get("mftentryid") == null ? 0L : Long.parseLong(sumentry.getString("mftentryid"));
                    orderEntryids.add(mftentryid);
                }
            }

        }

        // 加锁
        Set<String> lockKeys = new HashSet<>(orderEntryids.size());
        for (Long orderentryid : orderEntryids) {
            // One lock key per order line; for example, id 123 gives "updateorderdbookdate/123",
            // and for each acquired lock the id is read back from the part after the slash.
            lockKeys.add("updateorderdbookdate/" + orderentryid.toString());
        }
        Map<String, DLock> dLocks = MmcLockHelper.createDLocks(lockKeys, false);
        try {
            // Only the locks acquired, with 100L passed as the wait argument, are returned; the
            // rest of the method works from these keys, not from every collected id.
            Map<String, DLock> successdLocks =  MmcLockHelper.tryDLocks(dLocks, 100L);
            if (successdLocks == null || successdLocks.isEmpty()) {
                return;
            }
            Set<Long> updateorderEntryids = new HashSet<>(successdLocks.size());
            for (String successdLock : successdLocks.keySet()) {
                String[] split = successdLock.split("/");
                updateorderEntryids.add(Long.parseLong(split[1]));
            }

            //获取单据update生产订单
            if(updateorderEntryids.size() > 0) {
                QFilter filters = new QFilter("treeentryentity.id", "in", updateorderEntryids);
                // Loads each production order containing at least one locked line and indexes it
                // by bill number, because report entries refer to orders by number through
                // manufacturenun.
                DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder", getOrderSelecors(), filters.toArray());

                //循环处理生产订单
                for (DynamicObject order : orders) {
                    //按单据编号缓存
                    orderBills.put(order.getString("billno"), order);
                }
            }

            //遍历修改生产订单行
            if(orderBills.size() > 0) {
                Set<DynamicObject> updateData = new HashSet<>(dObjects.length);
                Set<Long> updateEntryids = new HashSet<>(dObjects.length);

                //拆单用
                Set<Long> updateSplitEntryids = new HashSet<>(dObjects.length);

                // Walks the reports a second time, since each report carries its own book date.
                for (DynamicObject reportBill : dObjects) {
                    Date bookdate =  reportBill.getDate("bookdate");
                    DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject sumentry : sumentrys) {
                        String manufacturenun = sumentry.getString("manufacturenun");
                        DynamicObject orderBill = orderBills.get(manufacturenun);
                        if (orderBill == null) {
                            continue;
                        }
                        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject treeentryentity : treeentryentitys) {
                            Long entryid = treeentryentity.getLong("id");
                            Long pid = treeentryentity.getLong("pid");
                            // A line is updated if it is locked itself or if its parent line (pid)
                            // is locked, so child lines below a locked line follow it.
                            if (!updateorderEntryids.contains(entryid) && !updateorderEntryids.contains(pid)) {
                                continue;
                            }
                            Date beginbookdate = treeentryentity.getDate("beginbookdate");
                            // The date only moves earlier. For example, an existing 2nd with a
                            // report dated the 5th is kept, and an existing 9th with the 5th
                            // becomes the 5th; a report without a book date keeps an existing one.
                            if (beginbookdate != null && (bookdate == null || !beginbookdate.after(bookdate))) {
                                continue;
                            }
                            // Stores the date through DateUtils.getShortDate; reaching here with a
                            // null bookdate requires an empty existing date, which then stays
                            // null.
                            treeentryentity.set("beginbookdate", bookdate != null ? DateUtils.getShortDate(bookdate) : bookdate);
                            updateData.add(orderBill);
                            updateEntryids.add(entryid);
                            // Lines whose parent is not one of the collected order lines also get
                            // their split log refreshed; child lines of a collected line update
                            // only the change log.
                            if (!orderEntryids.contains(pid)) {//非拆单子订单
                                updateSplitEntryids.add(entryid);
                            }
                        }
                    }
                }

                if (updateData.size() > 0) {
                    // Each order is saved once even when several entries touched it, because
                    // updateData is a set of the loaded objects.
                    SaveServiceHelper.update(updateData.toArray(new DynamicObject[]{}));

                    //修改记录日志表起始日历字段
                    updateChangeLog(orderBills, updateEntryids);
                }

                if (updateSplitEntryids.size() > 0) {
                    //拆单记录起始日历主字段
                    updateSplitLog(orderBills, updateSplitEntryids);
                }
            }
        } finally {
            // Runs in finally so the locks are released even when loading or saving throws; all
            // created locks are passed, not only the acquired ones.
            if (dLocks != null && dLocks.size() > 0) {
                MmcLockHelper.unDLocks(new ArrayList<>(dLocks.values()));
            }

        }

    }

    /**
     * Copies an order line's begin book date into that line's split log records. Each record is
     * matched to its loaded order by order number, and its orderentryid reference gives the line.
     * Only billentry rows with an empty date are filled, so existing dates are never overwritten.
     * Records whose order was not loaded, or whose line has no date, are skipped.
     */
    private void updateSplitLog(Map<String, DynamicObject> orderBills, Set<Long> updateEntryids) {
        if(updateEntryids == null || updateEntryids.size() < 1)
            return;
        Set<DynamicObject> splitlogUpdateData = new HashSet<>(updateEntryids.size());
        QFilter qf = new QFilter("orderentryid", "in", updateEntryids);
        DynamicObject[] splitlogs = BusinessDataServiceHelper.load("pom_mftorder_splitlog", "orderid,orderno,orderentryid,billentry,billentry.beginbookdate", qf.toArray());
        for (DynamicObject splitlog : splitlogs) {
            String orderno = splitlog.getString("orderno");
            if (StringUtils.isEmpty(orderno)) {
                continue;
            }
            DynamicObject orderBill =  orderBills.get(orderno);
            if(orderBill == null) {
                continue;
            }
            Long odentryid = 0L;

            DynamicObject orderentryid = splitlog.getDynamicObject("orderentryid");
            if (orderentryid != null) {
                // The reference's primary key is read as text and parsed; a record without the
                // reference keeps 0 and is looked up with that id.
                odentryid = Long.parseLong(orderentryid.getPkValue().toString());
            }

            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
            if (beginbookdate == null) {
                continue;
            }
            DynamicObjectCollection billentrys = splitlog.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                Object billBeginBookDate = billentry.get("beginbookdate");
                if(billBeginBookDate != null) {
                    continue;
                }
                billentry.set("beginbookdate", beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : beginbookdate);
                // A record is added once even if several of its rows are filled, since the
                // collection is a set.
                splitlogUpdateData.add(splitlog);
            }
        }

        if(splitlogUpdateData.size() > 0) {
            SaveServiceHelper.update(splitlogUpdateData.toArray(new DynamicObject[splitlogUpdateData.size()]));
        }
    }

    /**
     * Follows the pattern of updateSplitLog for the order change log: records are found by
     * srcbillentryid and matched to a loaded order by srcbillno. They receive the order line's
     * date only when their own beginbookdate is empty. The date is copied as stored on the order
     * line, with no further getShortDate call.
     */
    private void updateChangeLog(Map<String, DynamicObject> orderBills, Set<Long> updateEntryids) {
        if (updateEntryids == null || updateEntryids.size() < 1)
            return;
        Set<DynamicObject> changelogUpdateData = new HashSet<>(updateEntryids.size());
        //表：工单变更日志字段：srcbillid,srcbillno,srcbillentryid,beginbookdate
        QFilter qf = new QFilter("srcbillentryid", "in", updateEntryids);
        DynamicObject[] changelogs = BusinessDataServiceHelper.load("pom_xmftorderlog", "srcbillid,srcbillno,srcbillentryid,beginbookdate", qf.toArray());

        for (DynamicObject changelog : changelogs) {
            String orderno = changelog.getString("srcbillno");
            if (StringUtils.isEmpty(orderno)) {
                continue;
            }
            DynamicObject orderBill =  orderBills.get(orderno);
            if(orderBill == null) {
                continue;
            }

            Long odentryid = changelog.getLong("srcbillentryid");
            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
            if (beginbookdate == null) {
                continue;
            }
            Object beginbookdateObj = changelog.get("beginbookdate");
            if(beginbookdateObj != null) {
                continue;
            }
            changelog.set("beginbookdate", beginbookdate);
            changelogUpdateData.add(changelog);
        }

        if(changelogUpdateData.size() > 0) {
            SaveServiceHelper.update(changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
        }
    }

    /**
     * Returns the begin book date of the line whose id equals odentryid. It returns null when the
     * order or the id is null, when no line matches, or when the line has no date. The loop does
     * not stop at a match, so if ids repeat, the last matching line's value is returned.
     */
    private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
        if(orderBill == null || odentryid == null) {
            return null;
        }
        Date beginbookdate = null;
        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject treeentryentity : treeentryentitys) {
            Long entryid = treeentryentity.getLong("id");
            if(!odentryid.equals(entryid)) {
                continue;
            }
            beginbookdate = treeentryentity.getDate("beginbookdate");
        }
        return beginbookdate;
    }

    /**
     * Field list for loading orders: billno for indexing, plus the tree entry with the pid and
     * beginbookdate used by the date update.
     */
    private String getOrderSelecors() {
        StringBuilder fileds =  new StringBuilder(200);
        fileds.append("billno");
        fileds.append(",treeentryentity");
        fileds.append(",treeentryentity.pid");
        fileds.append(",treeentryentity.beginbookdate");
        fileds.append(",treeentryentity.closebookdate");
        return fileds.toString();
    }

    /**
     * 事务事件之前
     *
     * @param args 事务事件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        
    }

    /**
     * 事务事件之后
     *
     * @param args 事务事件参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operationKey = args.getOperationKey();
        DynamicObject[] dataArray = args.getDataEntities();
        DynamicObjectCollection sumColls;
        // One collection is reused for every bill; executePushOperate clears it first, so it holds
        // only the current bill's entries that are not auto-warehoused.
        DynamicObjectCollection notAllowColls = new DynamicObjectCollection();
        List<Long> orderEntryIdList = new ArrayList<>(10);
        for (DynamicObject mftReptBill : dataArray) {
            // 生产任务汇报单汇总数据分录
            sumColls = mftReptBill.getDynamicObjectCollection("sumentry");
            // Bills without summary entries are skipped for both the stock usage collection and
            // the push.
            if (sumColls == null || sumColls.isEmpty()) continue;

            // 收集需计算在制数量的生产订单行
            setWipQty(sumColls, orderEntryIdList);

            if (StringUtils.equals(AUDIT, args.getOperationKey())) {
                // 执行下推完工入库单
                executePushOperate(notAllowColls, mftReptBill, sumColls);
                // Appends the held-back entries to the in-memory collection after the push, so
                // updateOrderBeginDate still sees all entries; they now come after the
                // auto-warehoused ones.
                sumColls.addAll(notAllowColls);
            }

        }
        if (!orderEntryIdList.isEmpty()) {
            // A single batch call covers the collected order lines of all bills and passes the
            // production order entity name.
            StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, "pom_mftorder");
        }


        if (AUDIT.equals(operationKey))
            updateOrderBeginDate(dataArray);
    }

    /**
     * 执行下推保存完工入库单
     *
     * @param notAllowColls 不允许下推
     * @param mftRepotDyObj 生产任务汇报单
     * @param sumentryColl  分录
     */
    private void executePushOperate(DynamicObjectCollection notAllowColls, DynamicObject mftRepotDyObj, final DynamicObjectCollection sumentryColl) {
        // Splits the entries in place: entries with isautowarehouse false move into notAllowColls
        // and are removed from sumentryColl, and the caller restores them later. The push runs
        // only when at least one auto-warehoused entry remains; for example, a bill with three
        // entries, none auto-warehoused, is not pushed.
        notAllowColls.clear();
        for (DynamicObject sumentryDyObj : sumentryColl) {
            boolean isautowarehouse = sumentryDyObj.getBoolean("isautowarehouse");
            //不允许下推
            if (!isautowarehouse) notAllowColls.add(sumentryDyObj);
        }
        if (!notAllowColls.isEmpty()) {
            sumentryColl.removeAll(notAllowColls);
        }
        if (!sumentryColl.isEmpty()) {
            // Pushes by the report's primary key with a fixed conversion rule id to the completion
            // inbound bill entity.
            pushAndSave("pom_mftorderreport", "im_mdc_mftmanuinbill", "1114515031602500608", mftRepotDyObj);
        }
    }

    /**
     * 下推并且保存下游单据
     *
     * @param sourceEntity 来源实体
     * @param targetEntity 目标实体
     * @param ruleId       转换规则Id
     * @param info         转换数据
     */

    private void pushAndSave(String sourceEntity, String targetEntity, String ruleId, DynamicObject info) {
        // 下推目标单
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // The conversion source is identified by this one primary key only.
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(info.getPkValue());
        selectedRows.add(row);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);

        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // A failed conversion fails the operation, as a failed save does below.
        if (!result.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("完工入库单下推失败%1$s", "POMMftorderReportAuditOp_3", "mmc-pom-opplugin", new Object[0]), result.getMessage()));
        }

        // Lets loadTargetDataObjects fill referenced data on the converted objects through
        // BusinessDataServiceHelper.loadRefence, so the org reference read during numbering is
        // populated.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }
        };

        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);
        // 保存目标单
        DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
        for (int i = 0; i < dynamicresults.size(); i++) {
            DynamicObject destBill = dynamicresults.get(i);
            dataEntities[i] = destBill;

            // 编码规则赋值
            String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill, destBill.getDynamicObject("org").getPkValue().toString());
            if (StringUtils.isEmpty(billno)) {
                ErrorCode ec = new ErrorCode("billNo", ResManager.loadKDString("下游单据缺少编码规则，无法生成。", "POMMftorderReportAuditOp_0", "mmc-pom-opplugin", new Object[0]));
                throw new KDBizException(ec, new Object[0]);
            }
            dataEntities[i].set("billno", billno);

        }

        if (dataEntities.length > 0) {
            // All target bills are saved in one save operation with no option object; a failure
            // throws with the result message and every error or validation message attached.
            OperationResult processSave = OperationServiceHelper.executeOperate("save", "im_mdc_mftmanuinbill", dataEntities, null);
            if (!processSave.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("完工入库单保存失败%1$s", "POMMftorderReportAuditOp_2", "mmc-pom-opplugin", new Object[0]), this.getErrDetail(processSave)));
            }
        }
    }

    private String getErrDetail(OperationResult optResult) {
        // Concatenates the result message and each error or validation message with no separator;
        // for example, "Save failed" followed by "A" and "B" gives "Save failedAB".
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo())
            errDetail.append(errInfo.getMessage());

        return errDetail.toString();
    }
}
