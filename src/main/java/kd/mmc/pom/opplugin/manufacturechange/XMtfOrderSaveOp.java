/*
 * Builds change-log records when manufacturing-order change bills are saved, after attaching
 * XMtfOrderSaveValidator to the operation. Inside the "save" transaction, bills in status C are
 * skipped. A first pass fills in a missing source entry id or sequence on change type "B" rows and
 * collects the linked order entry ids. Those ids drive one query of the linked manufacturing
 * orders and their per-production-org book dates. A second pass builds one log record per change
 * entry, with a book date when the linked entry qualifies. Prior status "A" logs of the same bills
 * are then deleted and the new records saved in one batch.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.manufacture.utils.XMftOrderChangeLogUtils;
import kd.mmc.pom.opplugin.manufacturechange.validator.XMtfOrderSaveValidator;

/**
 * 生产工单变更单保存插件，保存时记录变更日志
 *
 */
public class XMtfOrderSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new XMtfOrderSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Any other operation key leaves the transaction untouched.
        if (StringUtils.equals(operateKey, "save")) {
            List<Long> xMtfOrderIds = new ArrayList<>(10);
            DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
            List<DynamicObject> xMftOrderChangeLogList = new ArrayList<>(xMftOrderChangeBills.length);
            // 保存每张XMftOrderChange的最大版本号
            Map<String, Integer> addSeqMap = new HashMap<>(16);
            // Replaced by the makeupOrgDates result when at least one entry id was collected,
            // otherwise it stays an empty map. maxInvOrgAndBookDateMap is passed to
            // queryBookDateWithCompare as created and is not filled here.
            Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(1);
            Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
            // Set to false and not reassigned here, so the org book dates are loaded and the
            // queryBookDateWithCompare branch is the one taken.
            boolean bookDateEqualsBizDate = false;

            // 关联的工单分录id
            Set<Long> mftorderEntryIds = new HashSet<>(16);

            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
                // Uses the same status-C test as the second loop and the validator, so all three
                // act on the same set of bills.
                if (checkDataExecued(mtforderChangeBill)) {
                    continue;
                }
                // 修正对应的工单分录id和分录序号
                updateMtfOrderChangeEntryIdAndSeq(mtforderChangeBill);
                // The correction runs before ids are collected. A "B" row that arrived with only a
                // sequence number therefore contributes the entry id looked up from its source
                // order.
                if (null != mtforderChangeBill) {
                    // 获取关联的工单分录id
                    DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entryCol) {
                        if (null != entry) {
                            long mftorderEntryId = entry.getLong("srcbillentryid");
                            mftorderEntryIds.add(mftorderEntryId);
                        }
                    }
                }
            }
            DynamicObject[] manuBills = null;
            // With no collected ids, manuBills stays null and the book-date map stays empty for
            // the loop below.
            if (!mftorderEntryIds.isEmpty()) {
                // 查询关联的工单
                manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "pom_mftorder");
                // 按生产组织获取记账日期
                if (!bookDateEqualsBizDate) {
                    Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, manuBills);
                    productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                }
            }

            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
                // The primary key must be a Long, otherwise this cast throws.
                Long xMtfOrderId = (Long) mtforderChangeBill.getPkValue();
                if (checkDataExecued(mtforderChangeBill)) {
                    continue;
                }
                // Only bills that are not in status C are recorded, so logs belonging to status-C
                // bills are not deleted below.
                xMtfOrderIds.add(xMtfOrderId);
                //===========1.获取变更单分录===========
                DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
                //===========2.分录ID匹配===========
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject mtfOrderChangeEntry = entryCol.get(j);
                    Date bookDate = null;
                    // The match is taken from the same bill's entry collection and is what the
                    // book-date checks receive. When isXbillFillBeginBookDate is false, bookDate
                    // stays null and the log record is still built.
                    DynamicObject matchEntry = OrderCommonService.matchEntryInfo(mtfOrderChangeEntry, entryCol);

                    //==========3.计算记账日期=======================
                    if (bookDateEqualsBizDate) {
                        if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
                            bookDate = mtforderChangeBill.getDate("billdate");
                        }
                    } else {
                        if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
                            Date xbillDate = mtforderChangeBill.getDate("billdate");
                            bookDate = OrderBookDateService.queryBookDateWithCompare(mtforderChangeBill, matchEntry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);
                        }
                    }
                    // One addSeqMap instance is passed for every entry of every bill in this
                    // batch.
                    xMftOrderChangeLogList.add(XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", mtforderChangeBill, mtfOrderChangeEntry, addSeqMap, bookDate));
                }
            }
            //如果工单变更单id已存在记录，则先删除，再写入
            if (!xMtfOrderIds.isEmpty()) {
                // The delete runs before the save in the same transaction and removes only logs
                // whose changestatus is "A".
                deleteXMftOrderChangeLogByXMtfOrderIds(xMtfOrderIds);
            }
            // Called even when no bill was recorded. The helper does nothing for an empty list.
            saveXMftOrderChangeLog(xMftOrderChangeLogList);
        }
    }

    // 修正对应的工单分录id和分录序号
    private void updateMtfOrderChangeEntryIdAndSeq(DynamicObject mtforderChangeBill) {
        DynamicObjectCollection entryCols = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
        // Only rows with change type "B" are touched. Rows of other types keep their source id and
        // sequence as entered.
        for (DynamicObject entryCol : entryCols) {
            String changeType = entryCol.getString("changetype");
            //如果变更类型是修改则从单号中逐个匹配
            if (StringUtils.equals("B", changeType)) {
                changeBillForChange(mtforderChangeBill, entryCol);
            }
        }
    }

    /**
     * Fills whichever of the source entry id or sequence is blank from the other by loading the
     * source order named by srcbillno. Example: id "123" with a blank seq loads that order, finds
     * the entry whose id is "123" and copies its seq onto the row.
     */
    private void changeBillForChange(DynamicObject mtforderChangeBill, DynamicObject xMftOrderEntry) {
        String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
        String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
        // Long.valueOf throws NumberFormatException if the id text is not numeric. The same holds
        // for the sequence in the branch below.
        if ((StringUtils.isBlank(srcbillentryseq)) && (StringUtils.isNotBlank(srcbillentryid))) {
            String srcbillno = xMftOrderEntry.getString("srcbillno");
            QFilter filter = new QFilter("billno", "=", srcbillno);
            filter.and(new QFilter("treeentryentity.id", "=", Long.valueOf(srcbillentryid)));
            DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("pom_mftorder", "treeentryentity.seq,treeentryentity.id", new QFilter[]{filter});
            for (DynamicObject entry : ((DynamicObjectCollection) srcbill.get("treeentryentity"))) {
                String entryid = entry.getString("id");
                // Ids are compared as strings. The first matching entry is written and the method
                // returns at once.
                if (StringUtils.equals(srcbillentryid, entryid)) {
                    xMftOrderEntry.set("srcbillentryseq", entry.getString("seq"));
                    return;
                }
            }
        } else if ((StringUtils.isBlank(srcbillentryid)) && (StringUtils.isNotBlank(srcbillentryseq))) {
            String srcbillno = xMftOrderEntry.getString("srcbillno");
            QFilter filter = new QFilter("billno", "=", srcbillno);
            filter.and(new QFilter("treeentryentity.seq", "=", Long.valueOf(srcbillentryseq)));
            DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("pom_mftorder", "treeentryentity.seq,treeentryentity.id", new QFilter[]{filter});
            for (DynamicObject entry : ((DynamicObjectCollection) srcbill.get("treeentryentity"))) {
                String entrySeq = entry.getString("seq");
                if (StringUtils.equals(srcbillentryseq, entrySeq)) {
                    xMftOrderEntry.set("srcbillentryid", entry.getString("id"));
                    return;
                }
            }
        }
    }

    /**
     * 根据工单变更单ID删除工单变更日志
     *
     * @param xMtfOrderIds
     *         工单变更ID
     */
    private void deleteXMftOrderChangeLogByXMtfOrderIds(List<Long> xMtfOrderIds) {
        QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMtfOrderIds);
        QFilter statusFilter = new QFilter("changestatus", "=", "A");
        mftOrderLogFilter.and(statusFilter);
        DeleteServiceHelper.delete("pom_xmftorderlog", mftOrderLogFilter.toArray());
    }

    /**
     * 保存工单变更日志
     *
     * @param xMftOrderChangeLogList
     *         工单变更日志
     */
    private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList) {
        int size = xMftOrderChangeLogList.size();
        if (size > 0) {
            // SaveServiceHelper.save takes an array, so the list is copied element by element in
            // order.
            DynamicObject[] param = new DynamicObject[size];
            for (int i = 0; i < param.length; i++) {
                param[i] = xMftOrderChangeLogList.get(i);
            }
            SaveServiceHelper.save(param);
        }
    }

    // 单据状态是否为C
    private boolean checkDataExecued(DynamicObject mtforderChangeBill) {
        // The comparison with "C" is case-sensitive.
        return mtforderChangeBill.getString("billstatus").equals("C");
    }

}
