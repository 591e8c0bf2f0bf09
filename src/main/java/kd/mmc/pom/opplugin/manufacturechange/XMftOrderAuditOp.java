/*
 * Applies an audited change bill (pom_xmftorder) to the manufacturing orders (pom_mftorder) its
 * entries point at. During the audit transaction, beginOperationTransaction routes each
 * change-bill entry by change type: type "A" clones an order row and appends it, and type "B"
 * overwrites the matched order row and then regenerates its stock list and process plan.
 * afterExecuteOperationTransaction then reloads each change bill and writes the real order-entry
 * ids and sequences back into it. For rows without link records it also saves the order,
 * auto-audits the stock list and process plan, and repairs row links. The instance sets billIds
 * and billEntityIds are filled only by the "B" handling in the first phase and read in the second
 * to raise one auditCalMaterial event, so the transaction hook must run before the
 * after-transaction hook on the same plugin instance.
 */
package kd.mmc.pom.opplugin.manufacturechange;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.pom.common.mftorder.consts.ManuBillConsts;
import kd.mmc.pom.common.mftorder.utils.RowLinkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工单变更流程-变更单审核插件，根据变更类型分别处理
 * 新增变更生成新增行;（copy第一行）
 * 修改变更生成修改行;（先复制，再覆盖）
 * 
 * - updateCoproduct 修改变更-主产品变更时，联副产品关联更新副产品的数量，计划开始和完工时间。
 * - changeBillForChange 修改变更，修改原单
 * - changeBillForNew 增变变更，新增分录
 */
public class XMftOrderAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(XMftOrderAuditOp.class);

    /**
     * Loads the header fields and every change-configured entry field of pom_xmftorder into the
     * operation's entities, because the transaction handlers read them. For example, creator and
     * createtime become the order's modifier and modify time, and the entry fields are copied onto
     * order rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加字段
        e.getFieldKeys().add("reason");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("treeentryentity.seq");
        // 添加分录字段
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("pom_xmftorder", "treeentryentity");
        for(String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }
    }

    /**
     * 处理计算物料清单事件需要的数据
     */
    Set<String> billEntityIds = new HashSet<String>(20);// 生产订单分录ids

    /**
     * Both sets are filled only by changeBillForChange, which adds the order id before it checks
     * the entry id, so an order can appear here without any of its entries. Ids are kept as
     * strings, so repeats across rows collapse to one value.
     */
    Set<String> billIds = new HashSet<String>(20);// bills,即生产订单ids

    /**
     * Registers XMftOrderSubmitOnAddVaOp so that its checks run as part of this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new XMftOrderSubmitOnAddVaOp());
    }

    /**
     * Runs after beginOperationTransaction has changed the orders, and works from freshly loaded
     * change bills rather than the operation's in-memory copies, because changeBillForNew saved
     * new sequence values on the stored bill.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        boolean fixRowLink = false;
        DynamicObject xBillNew1 = null;
        DynamicObject xBillEntryRow1 = null;
        // The book dates are queried once for all selected bills and then handed to
        // updateChangeLog for every bill.
        Map<Long, Date> bookdates =
            OrderBookDateService.queryXbillEntryAndSrcBookDate(selectedRows, "pom_mftorder");
        for(ExtendedDataEntity xBill : selectedRows) {
            // The flag is reset for each bill, so row-link repair runs only for a bill that itself
            // had a row without link records; xBillNew1 and xBillEntryRow1 then hold that bill and
            // its last such row.
            fixRowLink = false;
            // 为了获取最新值，从新从数据库中获取
            DynamicObject xBillNew = BusinessDataServiceHelper.loadSingle(xBill.getBillPkId(),
                "pom_xmftorder");
            DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
            for(int j = 0; j < xBillEntry.size(); j++) {
                DynamicObject xBillEntryRow = xBillEntry.get(j);
                String srcid = xBillEntryRow.getString("srcbillid");// 变更单对应源单id
                if(StringUtils.isEmpty(srcid)) {
                    // An entry with no source bill id is skipped; the other entries, later bills,
                    // the change-bill save, the change log and the BOM event still run.
                    continue;
                }
                // The order is loaded again for each entry, so it includes any row that
                // changeBillForNew appended and saved during the transaction.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcid),
                    "pom_mftorder");
                // srcbillentryseq is 1-based, so the row is read at index seq−1; for example, seq
                // 4 reads get(3). For an added row, changeBillForNew stored the order's new entry
                // count here, which points at the appended row.
                int srcBillEntrySeq = xBillEntryRow.getInt("srcbillentryseq");
                DynamicObject srcBillEntry =
                    srcBill.getDynamicObjectCollection("treeentryentity").get(srcBillEntrySeq - 1);
                // A pid above 0 names the parent row inside this change bill. getNewPID translates
                // it into the parent's order-entry id, and when it finds no match it returns 0 and
                // the order row's pid is left as it was.
                Long pid = (Long)xBillEntryRow.get("pid");// 变更单对应工单父子关系
                if(pid.compareTo(Long.valueOf(0L)) > 0) {// 非根节点
                    Long newPID = getNewPID(xBillEntry, pid);// 获取物料清单中新的PID
                    if(newPID.compareTo(Long.valueOf(0L)) > 0) {
                        srcBillEntry.set("pid", newPID);
                    }
                }
                // 更新id序号
                xBillEntryRow.set("srcbillentryid", srcBillEntry.getPkValue());
                xBillEntryRow.set("seq", srcBillEntrySeq);

                // 1、查找变更单中是否有增变变更生成的行，有则是新增行，要进行行关联修复
                DynamicObjectCollection linkRows = xBillEntryRow.getDynamicObjectCollection("treeentryentity_lk");// 行关联字段
                // Only rows without row-link records save the order, trigger the auto-audits and
                // request link repair. A row that has link records only gets the pid remap and the
                // id/seq write-back above.
                if(linkRows.isEmpty()) {
                    // 获取ProductType
                    String productType = xBillEntryRow.getString("producttype");
                    String changetype = xBillEntryRow.getString("changetype");
                    // 主产品不继承，但变更成新增时，也要继承
                    if(!"C".equals(productType) && "A".equals(changetype)) {
                        // The loop looks for the order entry whose id equals this row's pid. A
                        // root row (pid 0) or a pid with no matching entry leaves both dates
                        // unchanged.
                        long srcEntryPid = srcBillEntry.getLong("pid");// 原单pid
                        DynamicObjectCollection srcEntrys =
                            srcBill.getDynamicObjectCollection("treeentryentity");
                        Iterator iterator = srcEntrys.iterator();

                        while(iterator.hasNext()) {
                            DynamicObject srcEntry = (DynamicObject)iterator.next();
                            long srcEntryIdTemp = srcEntry.getLong("id");
                            if(srcEntryPid == srcEntryIdTemp) {
                                Date beginbookdate = srcEntry.getDate("beginbookdate");
                                // A null parent date is copied as null rather than formatted.
                                srcBillEntry.set("beginbookdate",
                                    beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : null);
                                /** 截至计划时间 **/
                                Date closebookdate = srcEntry.getDate("closebookdate");
                                srcBillEntry.set("closebookdate",
                                    closebookdate != null ? DateUtils.getShortDate(closebookdate) : null);

                                // The loop stops at the first entry whose id matches the pid.
                                break;
                            }
                        }
                        
                    }
                    // 更新原单
                    SaveServiceHelper.update(srcBill);
                    // The order has already been updated at this point, so the pid and date
                    // changes persist before the auto-audits run. j+1 is the 1-based change-bill
                    // row number used in error messages, and auto-audit failures become row errors
                    // on the operation result instead of exceptions.
                    autoAuditStock(xBill, srcBill, srcBillEntry, j + 1);
                    autoAuditTechnis(xBill, srcBill, srcBillEntry, j + 1);
                    fixRowLink = true;
                    // Only the last qualifying row of the bill is kept, and its srcbillno is the
                    // one fixRowLink passes on.
                    xBillNew1 = xBillNew;
                    xBillEntryRow1 = xBillEntryRow;
                }

            }
            // The change bill is saved after all rows are processed, so the written-back ids and
            // sequences are stored before the change log is built from this bill.
            SaveServiceHelper.update(new DynamicObject[] {
                xBillNew});
            // 2、更新日志（修改工单日志需要整单upate，修改增变时需要处理后事务（获取最新的清单id，需要等原单保存完））
            MftorderChangeLogUtils.updateChangeLog(xBillNew, bookdates, "pom_xmftorderlog",
                "pom_mftorder");

            // Row-link repair runs after both the orders and this change bill have been saved, so
            // the added order rows exist when the links are rebuilt.
            if(fixRowLink) {
                fixRowLink(xBillNew1, xBillEntryRow1);// 修复行关联
            }
        }
        // 传递计算制造BOM的参数
        if(!billEntityIds.isEmpty() && !billIds.isEmpty()) {
            // The parameter map is serialized to one JSON string with fastjson; the two id sets
            // become JSON arrays.
            Map<String, Object> calparam = new HashMap<String, Object>();
            calparam.put("orderentryids", billEntityIds);
            calparam.put("orderids", billIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "pom");

            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }

    /**
     * 由于新增的entryrows在生产订单审核后才有，所以得在这里才能修复
     * 
     * @param xBillNew
     * @param xBillEntryRow
     */
    private void fixRowLink(DynamicObject xBillNew, DynamicObject xBillEntryRow) {
        // The method only assembles arguments for RowLinkUtils.fixRowLink: the change-bill entity
        // and entry key, the order entity and entry key, the field holding the source row
        // sequence, the change-bill id and this row's source bill number. Which rows are relinked
        // is decided inside that utility.
        String targetEntityNumber = "pom_xmftorder";
        String targetEntryKey = "treeentryentity";
        Object targetBillId = xBillNew.getPkValue();

        String srcRowSeqFld = "srcbillentryseq";
        String srcBillNo = xBillEntryRow.getString("srcbillno");
        String srcBillTypeFld = "pom_mftorder";
        String srcEntryFld = "treeentryentity";

        RowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld,
            srcRowSeqFld, targetBillId, srcBillNo);
    }

    /**
     * 通过修改表获取新增加的pid
     * 
     * @param xBillEntry
     * @param xPID
     * @return
     */
    private Long getNewPID(DynamicObjectCollection xBillEntry, Long xPID) {
        // Scans the change-bill rows for the one whose primary key equals xPID and returns that
        // row's srcbillentryid as a Long, or 0 if none matches. For example, xPID 5001 matching a
        // row with srcbillentryid "9001" yields 9001. Rows with an empty srcbillentryid have no
        // order row and are skipped.
        for(final DynamicObject xBillEntryRow : xBillEntry) {
            String srcEntryID = (String)xBillEntryRow.get("srcbillentryid");
            if(srcEntryID.isEmpty()) {// 说明是新增的行
                continue;
            }
            Long pkValue = (Long)xBillEntryRow.getPkValue();
            if(pkValue.equals(xPID)) {
                return Long.valueOf(srcEntryID);
            }
        }
        return 0L;
    }

    /**
     * 根据交易类型的控制参数，自动审核组件领料清单
     * 
     * @param srcBill 源单
     * @param srcBillEntry 源单行
     * @param rowIndex 行号,从1开始
     */
    private void autoAuditStock(ExtendedDataEntity dataEntity, DynamicObject srcBill,
        DynamicObject srcBillEntry, int rowIndex) {
        // Acts only when the order has a transaction type with isauditstock set. The stock list is
        // found by order-entry id, and when none exists nothing happens.
        DynamicObject transtype = (DynamicObject)srcBill.get("transactiontype");
        if(transtype != null) {
            // 是否自动审核组件领料清单
            boolean isaudit = transtype.getBoolean("isauditstock");
            // 自动审核
            if(isaudit) {
                // 查询领料清单
                QFilter qFilter = new QFilter("orderentryid", "=", srcBillEntry.getPkValue());
                // The first query loads only the id field; the stock list is then reloaded in
                // full, so the submit and audit operations receive a complete object.
                DynamicObject stock = BusinessDataServiceHelper.loadSingle("pom_mftstock", "id", new QFilter[] {
                    qFilter});
                if(stock != null) {
                    stock = BusinessDataServiceHelper.loadSingle(stock.get("id"), "pom_mftstock");
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                        "pom_mftstock", new DynamicObject[] {
                            stock},
                        null);
                    // Audit is attempted only after a successful submit, and each failure records
                    // its own error code against the 1-based row.
                    if(!submitResult.isSuccess()) {
                        addErrMessage(dataEntity, "stockSubmit",
                            String.format(ResManager.loadKDString("第%d行分录对应的组件清单自动提交失败。",
                                "XMftOrderAuditOp_0", "mmc-pom-opplugin", new Object[0]), rowIndex), rowIndex);
                    }
                    else {
                        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                            "pom_mftstock", new DynamicObject[] {
                                stock},
                            null);
                        if(!auditResult.isSuccess()) {
                            addErrMessage(dataEntity, "stockAudit",
                                String.format(ResManager.loadKDString("第%d行分录对应的组件清单自动审核失败。",
                                    "XMftOrderAuditOp_1", "mmc-pom-opplugin", new Object[0]), rowIndex), rowIndex);
                        }
                    }

                }
            }
        }
    }

    /**
     * 根据交易类型的控制参数，自动审核工序计划
     * 
     * @param srcBill 源单
     * @param srcBillEntry 源单行
     * @param rowIndex 行号，从1开始
     */
    private void autoAuditTechnis(ExtendedDataEntity dataEntity, DynamicObject srcBill,
        DynamicObject srcBillEntry, int rowIndex) {
        // 增变，新增行
        DynamicObject transtype = (DynamicObject)srcBill.get("transactiontype");
        // Acts only when the order's transaction type has isaudittechnis set. The sfc service call
        // is wrapped in a handler, so a failure is logged and recorded as a row error, and the
        // remaining rows and bills still proceed.
        if(transtype != null) {
            // 是否自动审核工序计划
            boolean isaudit = transtype.getBoolean("isaudittechnis");
            // 自动审核
            if(isaudit) {
                // 查询工序计划
                long entryId = (long)srcBillEntry.getPkValue();
                // The filter compares the sfc field mftentryseq with the order entry's primary
                // key, not with its sequence number.
                QFilter technisqfilter = new QFilter("mftentryseq", "=", Long.valueOf(entryId));
                try {
                    logger.info("开始调用sfc更新工序计划服务 ");
                    DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                        "audittechnis", new Object[] {
                            technisqfilter});
                    logger.info("调用sfc更新工序计划结束 ");
                }
                catch(Exception ex) {
                    logger.info("调用服务出现异常" + ex.getMessage(), ex);
                    addErrMessage(dataEntity, "technisAudit",
                        String.format(ResManager.loadKDString("第%d行分录对应的工序计划自动审核失败。", "XMftOrderAuditOp_2",
                            "mmc-pom-opplugin", new Object[0]), rowIndex), rowIndex);
                }

            }
        }
    }

    /**
     * Works only for the "audit" operation key. It visits every entry of every change bill in
     * order, and a KDBizException thrown by the handlers propagates out of this method and stops
     * the remaining rows.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if("audit".equals(operationKey)) {
            DynamicObject[] xBills = e.getDataEntities();
            for(int i = 0; i < xBills.length; i++) {
                DynamicObject xBill = xBills[i];
                DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
                for(int j = 0; j < xBillEntry.size(); j++) {
                    DynamicObject xBillEntryRow = xBillEntry.get(j);
                    changeManuBillAfterAudit(xBillEntryRow, xBill);
                }
            }
        }
    }

    /**
     * 根据变更类型，分别更新或者新增原单分录
     * 
     * @param xBillEntryRow
     * @param xBill
     */
    private void changeManuBillAfterAudit(DynamicObject xBillEntryRow, DynamicObject xBill) {
        // "A" adds an order row and "B" modifies one; rows with any other change type, or no
        // change type, are left alone.
        String changeType = xBillEntryRow.getString("changetype");
        if(StringUtils.equals("A", changeType)) {// 新增
            changeBillForNew(xBillEntryRow, xBill);
        }
        else if(StringUtils.equals("B", changeType)) {// 修改
            changeBillForChange(xBillEntryRow, xBill);
        }
    }

    /**
     * 修改变更行（即更新原单行），根据srcbillid和srcbillentryid
     * 
     * @param xBillEntryRow 变更单行
     * @param xBill 变更单单据
     */
    private void changeBillForChange(DynamicObject xBillEntryRow, DynamicObject xBill) {
        // Does nothing without a source order id, and records the order id in billIds before it
        // checks the entry id.
        String srcBillPK = xBillEntryRow.getString("srcbillid");
        if(StringUtils.isEmpty(srcBillPK)) {
            return;
        }
        billIds.add(xBillEntryRow.getString("srcbillid"));
        String srcBillEntryPK =
            xBillEntryRow.get("srcbillentryid") == null ? null : xBillEntryRow.getString("srcbillentryid");// 新增时,行标识未值
        if(StringUtils.isEmpty(srcBillEntryPK)) {
            return;
        }
        DynamicObject srcBill =
            BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillPK), "pom_mftorder");
        // 工序计划的校验
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>)DispatchServiceHelper.invokeBizService("mmc", "sfc",
            "MftOrderTechnicsService", "checkMftOrderTechnicsBill", new Object[] {
                srcBill});
        // 校验有错误信息时终止
        if(!list.isEmpty()) {
            // Any message from checkMftOrderTechnicsBill aborts the change before any order field
            // is modified. The text is the title line followed by one message per line; for
            // example, two messages give "title\nm1\nm2\n".
            StringBuilder builder = new StringBuilder(200);
            builder
                .append(ResManager.loadKDString("工序计划校验失败：", "XMftOrderAuditOp_9", "mmc-pom-opplugin", new Object[0]))
                .append("\n");
            for(int i = 0; i < list.size(); i++) {
                builder.append(list.get(i)).append("\n");
            }

            // The exception carries the code "changeBillForChange" together with the assembled
            // text.
            ErrorCode errorCode = new ErrorCode("changeBillForChange", builder.toString());
            throw new KDBizException(errorCode, new Object[0]);
        }
        
        DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // The order's modifier and modify time are taken from the change bill's creator and create
        // time, not from the current user or clock.
        srcBill.set("modifier", xBill.get("creator"));
        srcBill.set("modifytime", xBill.get("createtime"));
        // 作业计划结构
        List<Map<String, Map<String, Object>>> invokeScheduleSortList = new ArrayList<>(10);

        // Rows are matched by comparing each entry's primary key, as a string, with
        // srcbillentryid. Each matching row is overwritten, may update its co-products and
        // completion status, and is queued in billEntityIds.
        for(int i = 0; i < srcEntry.size(); i++) {
            DynamicObject srcBillEntryRow = srcEntry.get(i);
            // 主键相等，则为需要更新的分录
            if(StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK)) {
                // 更新原单行
                updateStockEntry(srcBillEntryRow, xBillEntryRow, xBill);

                // 类型
                String producttype = (String)srcBillEntryRow.get("producttype");
                // 处理修改变更-主产品变更时，联副产品关联更新副产品的数量，计划开始和完工时间
                if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    // Only a main-product row drives the co-product update, and the co-products
                    // are recomputed from the quantity just copied onto it.
                    updateCoproduct(srcBillEntryRow, srcEntry);
                }
                /*** 进度状态：按照清单中已审核合格入库+待检+报废入库+不合格入库的累加值与领料执行库存比较，判断是否改为“已完工” **/
                updateTaskstatus(xBillEntryRow, xBill, srcBillEntryRow, invokeScheduleSortList);
                // 更新需要修改计算物料清单的分录
                billEntityIds.add(srcBillEntryRow.getPkValue().toString());
            }
        }
        // 保存原单
        SaveServiceHelper.update(srcBill);
        // 调用MPDM组件备料清单生成服务接口
        try {
            // The order is saved before this call, so the stock-list generation in mpdm and the
            // process-plan creation in sfc both receive the updated order. Either failure is
            // logged and rethrown, which ends the operation.
            logger.info("开始调用mpdm生成组件清单服务 ");
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMPDMMftGenStocksUtils", "genStocksNew",
                new Object[] {
                    srcBill, "save", "pom_mftstock"});
            logger.info("调用mpdm生成组件清单服务 ");
        }
        catch(Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
        // 调用SFC生成工序计划服务
        try {
            logger.info("开始调用sfc更新工序计划服务 ");
            // The sfc service receives an array holding this single order, plus the operation name
            // "audit".
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                "createMftOrderTechnicsBill", new Object[] {
                    new DynamicObject[] {
                        srcBill},
                    "audit"});
            logger.info("调用sfc更新工序计划结束 ");
        }
        catch(Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * 按照清单中已审核合格入库+待检+报废入库+不合格入库的累加值与领料执行库存比较，判断是否改为“已完工”，是则更新，否则跳过
     *
     * @param xBillEntryRow
     * @param xBill
     * @param srcBillEntryRow
     */
    private void updateTaskstatus(DynamicObject xBillEntryRow, DynamicObject xBill, DynamicObject srcBillEntryRow
            , List<Map<String, Map<String, Object>>> invokeScheduleSortList) {
        // The precision defaults to 0 and the rounding mode to 4, which is BigDecimal
        // ROUND_HALF_UP. A precisionaccount of "2" maps to 1 (ROUND_DOWN), "3" maps to 0
        // (ROUND_UP), and any other value maps to half-up.
        int precision = 0;
        int deal = 4;
        // 基本单位精度
        DynamicObject materialUnitid = xBillEntryRow.getDynamicObject("unit");
        // Without a unit, or when the unit has no precision, the method returns and the order
        // row's status is left unchanged.
        if(null != materialUnitid && null != materialUnitid.get("precision")) {
            precision = materialUnitid.getInt("precision");
            String precisionaccount = materialUnitid.getString("precisionaccount");
            switch (precisionaccount) {
                case "2":
                    deal = 1;
                    break;
                case "3":
                    deal = 0;
                    break;
                default:
                    deal = 4;
            }
        }else {
            return ;
        }
        
        // 已审核合格入库
        Object quainwaQty = xBillEntryRow.get("quainwaqty");
        
        // 不合格未入库
        Object unQuainwaQty = xBillEntryRow.get("unquainwaqty");
        
        // 待检
        Object waitcheckQty = xBillEntryRow.get("waitcheckqty");
        
        // 报废入库
        Object scrinwaqtyQty = xBillEntryRow.get("scrinwaqty");
        
        // 领料执行库存
        Object inwarminQty = xBillEntryRow.get("inwarmin");
        
        // All five quantities are rounded to the unit precision before they are compared; for
        // example, precision 2 with half-up turns 10.005 into 10.01.
        BigDecimal quainwaQtyDecimal = ((BigDecimal) quainwaQty).setScale(precision, deal);
        BigDecimal unQuainwaQtyDecimal= ((BigDecimal) unQuainwaQty).setScale(precision, deal);
        BigDecimal waitcheckQtyBigDecimal= ((BigDecimal) waitcheckQty).setScale(precision, deal);
        BigDecimal scrinwaqtyQtyBigDecimal= ((BigDecimal) scrinwaqtyQty).setScale(precision, deal);
        BigDecimal inwarminQtyDecimal= ((BigDecimal) inwarminQty).setScale(precision, deal);
        
        // Compares the issued stock with the sum of the four inbound quantities. For example,
        // 45+2+3+0=50 against an issued 50 gives 0, so completion is applied; an issued 52 gives
        // 1, so the method skips it.
        int compareResult = inwarminQtyDecimal.compareTo(quainwaQtyDecimal.add(unQuainwaQtyDecimal)
                .add(waitcheckQtyBigDecimal).add(scrinwaqtyQtyBigDecimal));
        
        // 累加值不小于领料执行库存时更新完工信息，否则跳过
        if(compareResult <=0) {
            // 更新实际完工时间
            Object srcBillEntryPkValue = srcBillEntryRow.getPkValue();
            if(null != srcBillEntryPkValue) {
                DataSet prblentryDataSet = null;
                DataSet topDataSet = null;
                DataSet dataSet = null;
                try {
                    // 根据清单行分录，查询入库单中审核日期最晚的一单
                    QFilter prblentryFilter = new QFilter("billentry.manuentryid", "=", srcBillEntryPkValue);
                    prblentryFilter.and(new QFilter("billstatus", "=", "C"));
                    String prblentryFieldsStr = "auditdate";
                    prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "im_mdc_mftmanuinbill", prblentryFieldsStr, prblentryFilter.toArray(),
                            "auditdate desc");
                    // When no such inbound bill exists, endworktime and taskstatus keep their
                    // values even if the quantities qualify.
                    if(prblentryDataSet.hasNext()) {
                        topDataSet = prblentryDataSet.top(1);
                        dataSet = topDataSet.copy();
                        // The current time is only an initial value; it is replaced by the audit
                        // date of the single row that top(1) keeps.
                        Date date = new Date();
                        while(dataSet.hasNext()) {
                            Row row = dataSet.next();
                            date = row.getDate("auditdate");
                        }
                        srcBillEntryRow.set("endworktime", date);// 实际完工日期
                        srcBillEntryRow.set("taskstatus", "C");// 完工状态
                    }
                }
                catch(Exception e) {
                    // Any query error is logged with the entry id and swallowed, so the modify
                    // still saves with the row's previous completion fields.
                    logger.info(srcBillEntryPkValue + ":set endworktime error");
                }
                finally {
                    // The three datasets are closed in the finally block whether the query
                    // succeeded or failed.
                    if(null != prblentryDataSet) {
                        prblentryDataSet.close();
                    }
                    if(null != topDataSet) {
                        topDataSet.close();
                    }
                    if(null != dataSet) {
                        dataSet.close();
                    }
                }
                
                
            }
        }
    }

    /**
     * 更新实体行
     */
    private void updateStockEntry(DynamicObject srcBillEntryRow, DynamicObject xBillEntryRow,
        DynamicObject xBill) {
        // 分录字段赋值
        String[] xFields = ManuBillConsts.getEntryFields("b");
        // Copies every field in the "b" entry-field list from the change-bill row onto the order
        // row. Afterwards it recomputes the unreported quantity from the overwritten qty.
        for(int i = 0; i < xFields.length; i++) {
            srcBillEntryRow.set(xFields[i], xBillEntryRow.get(xFields[i]));
        }
        // 计算未报工数量
        BigDecimal qty = srcBillEntryRow.getBigDecimal("qty");// 生产数量
        BigDecimal reportQty =
            srcBillEntryRow.get("reportqty") == null ? BigDecimal.ZERO
                : srcBillEntryRow.getBigDecimal("reportqty");// 报工数量
        BigDecimal repairQty =
            srcBillEntryRow.get("repairqty") == null ? BigDecimal.ZERO
                : srcBillEntryRow.getBigDecimal("repairqty");// 返修数量
        // unreportqty = qty − reportqty + repairqty, with null counted as zero and the result
        // floored at 0. For example, 100−80+5 gives 25, and 100−120+0 gives −20, which is stored
        // as 0.
        BigDecimal unReportQty = qty.subtract(reportQty).add(repairQty);
        // 未报数量<0,所赋值为0
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        srcBillEntryRow.set("unreportqty", unReportQty);
    }

    /**
     * 根据变更单行新增行
     * 
     * @param xBillEntry
     * @param xBill
     */
    private void changeBillForNew(DynamicObject xBillEntry, DynamicObject xBill) {
        // Does nothing without a source order id. The new row is a copy of the order's first row
        // with the configured fields overwritten, and it is appended as the last row.
        String srcBillID = xBillEntry.getString("srcbillid");// 生产订单标识
        if(StringUtils.isEmpty(srcBillID)) {
            return;
        }
        // 根据变更单行的srcbillid确定新增行所在的生产订单
        DynamicObject srcBill =
            BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillID), "pom_mftorder");
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // An order with no rows leaves nothing to clone, so no row is added and the change-bill
        // sequence is not updated.
        if(srcBillEntry.isEmpty()) {
            return;
        }
        // 复制原单第一行
        DynamicObject xBillEntryRow = (DynamicObject)OrmUtils
            .clone((IDataEntityBase)srcBillEntry.get(0), false, true);
        // 根据变更单行，覆盖原单行的相同字段值
        DynamicObject newSrcBillEntryRow =
            generateEntry(xBillEntryRow, xBillEntry, srcBillEntry.size() + 1, xBill);

        // 主产品：设置分录计划确认，填充计划确认时间为当前，清空开始、截至计划日期
        String producttype = newSrcBillEntryRow.getString("producttype");
        // Only a main-product row is set to plan-confirmed at the current time with both book
        // dates cleared; other product types keep the dates copied from the change row.
        if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            newSrcBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
            newSrcBillEntryRow.set("plansuretime", new Date());
            newSrcBillEntryRow.set("beginbookdate", null);
            newSrcBillEntryRow.set("closebookdate", null);
        }
        // Plan quantity, plan base quantity, lot and quality organization are set explicitly from
        // the change row, whether or not the configured field list includes them.
        newSrcBillEntryRow.set("planqty", xBillEntry.get("qty"));// 计划数量
        newSrcBillEntryRow.set("planbaseqty", xBillEntry.get("baseqty"));// 计划主数量
        // 生产批号处理
        newSrcBillEntryRow.set("lot", xBillEntry.get("lot"));// 批号
        newSrcBillEntryRow.set("qualityorg", xBillEntry.get("qualityorg"));// 检验组织
        // 添加分录
        srcBillEntry.add(newSrcBillEntryRow);
        // The order is saved through the save operation with the variable isInvokeByXorderAudit
        // set to "true". If the save fails, all error and validation messages are joined with no
        // separator into one exception, which the catch below wraps again.
        try {
            // 保存原单
            OperateOption op = OperateOption.create();
            op.setVariableValue("isInvokeByXorderAudit", "true");
            OperationResult saveOperate =
                SaveServiceHelper.saveOperate("pom_mftorder", new DynamicObject[] {
                    srcBill}, op);
            // 处理错误信息
            if(!saveOperate.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
                StringBuilder builder = new StringBuilder(200);
                for(IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    builder.append(iOperateInfo.getMessage());
                }
                throw new KDBizException(builder.toString());
            }

        }
        catch(Exception e1) {
            // Every exception, including the one thrown above, is rethrown as a KDBizException. It
            // carries the original message when that is non-blank, otherwise the cause's message,
            // or a pointer to the log when there is no cause.
            logger.info("调用生产工单保存方法失败:", e1);
            String info = e1.getMessage();
            if(StringUtils.isNotBlank(info)) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("调用生产工单保存的方法失败：%s", "XMftOrderAuditOp_4",
                        "mmc-pom-opplugin", new Object[0]), info));
            }
            else {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("调用生产工单保存方法失败：%1$s。", "XMftOrderAuditOp_6",
                        "mmc-pom-opplugin", new Object[0]),
                        null == e1.getCause()
                            ? ResManager.loadKDString("请查看日志信息。", "XMftOrderAuditOp_7",
                                "mmc-pom-opplugin", new Object[0])
                            : e1.getCause().getMessage()));
            }
        }

        // 更新变更单
        DynamicObject stockChangeBillNew =
            BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), "pom_xmftorder");
        // The change bill is reloaded from the database and its row at position seq−1 gets the
        // order's new row count. For example, an order with 3 rows has 4 after the add, so 4 is
        // stored, and afterExecuteOperationTransaction later reads order row index 3 from it. A
        // seq below 1 skips the update.
        int seq = (int)xBillEntry.get("seq");// 变更单行序号
        if(seq >= 1) {
            // 更新变更单源单中生产工单seq，序号
            DynamicObject stockChangeBillEntry = stockChangeBillNew
                .getDynamicObjectCollection("treeentryentity").get(seq - 1);
            // srcBillEntry already contains the appended row, so its size is the 1-based position
            // of that row.
            stockChangeBillEntry.set("srcbillentryseq", srcBillEntry.size());
            SaveServiceHelper.update(stockChangeBillNew);
        }

    }

    /**
     * 根据变更单行思路，生成新行，覆盖原单行分录字段
     * 
     * @param newEntry
     * @param xBillEntry
     * @param seq
     * @param xBill
     * @return
     */
    private DynamicObject generateEntry(DynamicObject newEntry, DynamicObject xBillEntry, int seq,
        DynamicObject xBill) {
        // 覆盖字段
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("pom_mftorder", "treeentryentity");
        // Every configured entry field of pom_mftorder is copied from the change row onto the
        // cloned row, which is then renumbered with seq (the old row count plus one) and returned
        // as the same object.
        for(String fieldName : fieldNames) {
            newEntry.set(fieldName, xBillEntry.get(fieldName));
        }
        newEntry.set("seq", seq);// 序号修改
        return newEntry;
    }

    /**
     * 修改变更-主产品变更时，联副产品关联更新副产品的数量，计划开始和完工时间。
     * 
     * @param srcEntryRow 主产品行
     * @param srcEntry 生产订单所有行
     */
    private void updateCoproduct(DynamicObject srcEntryRow, DynamicObjectCollection srcEntry) {
        // Visits each non-main-product row whose pid equals the main row's primary key, so only
        // direct children are touched. Plan begin and end times are always copied from the main
        // row, but the quantity changes only when the BOM query finds the co-product.
        for(DynamicObject dyRow : srcEntry) {
            String producttype = dyRow.getString("producttype");
            if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                continue;
            }
            // 直接关联主产品信息
            Object fid = srcEntryRow.getPkValue();
            Object pid = dyRow.get("pid");
            if(fid.equals(pid)) {
                // 副产品分摊数量=副产品基础用量*主产品生产数量
                // 主产品计划生产数量
                BigDecimal mainqty = (BigDecimal)srcEntryRow.get("qty");
                // 需要用的BOM
                DynamicObject bom = (DynamicObject)srcEntryRow.get("bomid");
                if(bom != null) {
                    // 物料标识
                    DynamicObject copmaterial = (DynamicObject)dyRow.get("material");
                    // 查询BOM副产品
                    QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                    // The filter restricts the query to the main row's BOM and to the co-product
                    // entry for this row's material. The first result's quantity is multiplied by
                    // the main quantity; for example, 0.2 × 500 gives 100.
                    qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                    DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom",
                        "copentry.copentryqty", new QFilter[] {
                            qFilter});
                    if(coproduct != null && !coproduct.isEmpty()) {
                        dyRow.set("qty", coproduct.get(0).getBigDecimal("copentry.copentryqty").multiply(mainqty));
                    }
                }
                // 副产品-计划开始时间=主产品.计划开始时间
                Object begintime = srcEntryRow.get("planbegintime");
                dyRow.set("planbegintime", begintime);
                // 副产品-计划完工时间=主产品-计划完工时间
                Object endtime = srcEntryRow.get("planendtime");
                dyRow.set("planendtime", endtime);

            }
        }

    }

    /**
     * 添加错误信息。
     *
     * @param errorCode
     * @param errMsg
     * @param rowIndex
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errorCode, String errMsg, int rowIndex) {
        // Adds an Error-level entry to the operation result for this change bill's index and the
        // 1-based row, without throwing. The stock-list and process-plan failures share the same
        // title and differ only in error code and message.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        ErrorLevel errorLevel = ErrorLevel.Error;

        String title = ResManager.loadKDString("自动审核组件清单、工序计划。",
                "XMftOrderAuditOp_3", "mmc-pom-opplugin", new Object[0]);
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
                errorCode, title, errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }
}
