/*
 * Blocks auditing of stock bills whose upstream order entry is missing, or whose upstream order is
 * not in the required state. The upstream entity name comes from the "manuorder" option or,
 * failing that, from EntityNameUtils for this validator's entity key. That name picks one of two
 * layouts: outsourcing orders ("pm_om_purorderbill") keep their entries under billentry, and all
 * other orders keep them under treeentryentity. validate first gathers the referenced entry ids
 * from every bill and runs one query for them. It groups the returned rows by entry id, then
 * checks each bill against its group in a second pass.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 审核时校验上游工单或委外订单状态的后台校验器
 */
public class StockAuditOnAddVal extends AbstractValidator {

    /**
     * Both passes walk the same data entities; the first only collects ids, so the upstream query
     * runs once for the whole batch instead of once per bill.
     */
    @Override
    public void validate() {
        // An empty value, which is also the default when the option is absent, falls back to the
        // name derived from the entity key.
        String mftorder = this.getOption().getVariableValue("manuorder", "");
        if (mftorder.equals("")) {
            mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
        }
        ExtendedDataEntity[] extendEntities = this.getDataEntities();
        // A set, so bills that point at the same entry add its id only once; bills without an
        // entry add nothing here and are reported in the second pass.
        Set<Object> mftorderEntryids = new HashSet(16);
        for (ExtendedDataEntity rowDataEntity : extendEntities) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            DynamicObject orderentryid = manufactureStock.getDynamicObject("orderentryid");
            // 用于过滤单据体单据编号为空时其他信息
            if (orderentryid != null) {
                Object mftEntryId = orderentryid.getPkValue();
                mftorderEntryids.add(mftEntryId);
            }
        }
        // Starts empty so that when the query finds nothing, each lookup below returns null and
        // the bill passes without a status error.
        Map<Object, List<DynamicObject>> entryId_MftCollMap = new HashMap<>(16);
        // The alias billentryid gives both layouts the entry id under one name, which the grouping
        // and the lookup rely on; only the work-order layout selects bizstatus.
        String selectFields = "treeentryentity.id billentryid,billstatus,treeentryentity.bizstatus,billno";
        String filterField = "treeentryentity.id";// 过滤字段
        if (StringUtils.equals(mftorder, "pm_om_purorderbill")) {
            selectFields = "billentry.id billentryid,billno,billstatus";
            filterField = "billentry.id";// 过滤字段
        }
        QFilter[] filters = new QFilter[]{new QFilter(filterField, "in", mftorderEntryids)};
        DynamicObjectCollection manufactureOrderColl =
                QueryServiceHelper.query(mftorder, selectFields, filters);
        if (!manufactureOrderColl.isEmpty()) {
            // Groups are keyed by the entry id as a string, and the lookup below converts the pk
            // with toString, so pk 1001 and row value "1001" meet on the key "1001".
            entryId_MftCollMap =
                (Map) manufactureOrderColl.stream().collect(Collectors.groupingBy(row -> row.getString("billentryid")));
        }
        for (ExtendedDataEntity rowDataEntity : extendEntities) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            DynamicObject orderentryid = manufactureStock.getDynamicObject("orderentryid");
            // A bill with no entry reference fails outright, with a localized message chosen by
            // the upstream entity type.
            if (orderentryid == null) {
                if (StringUtils.equals(mftorder, "pm_om_purorderbill")) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("\u5bf9\u5e94\u59d4\u5916\u8ba2\u5355\u4e0d\u5b58\u5728\uff0c\u5ba1\u6838\u5931\u8d25\u3002", "StockAuditOnAddVal_7",
                        "mmc-pom-opplugin", new Object[0]));
                } else {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("\u5bf9\u5e94\u5de5\u5355\u4e0d\u5b58\u5728\uff0c\u5ba1\u6838\u5931\u8d25\u3002", "StockAuditOnAddVal_13",
                        "mmc-pom-opplugin", new Object[0]));
                }
            } else {
                DynamicObject transactionType = manufactureStock.getDynamicObject("transactiontypeid");
                String autoaudit = this.getOption().getVariableValue("autoaudit", "0");
                // Skips status checks only when the transaction type audits stock and the
                // operation runs as an automatic audit ("1").
                if (transactionType != null && transactionType.getBoolean("isauditstock") && "1".equals(autoaudit)) {
                    continue;
                }
                // Null when the query returned no row for this entry; in that case neither branch
                // below reports an error.
                List<DynamicObject> manufactureOrder =
                        entryId_MftCollMap.get(orderentryid.getPkValue().toString());
                if (StringUtils.equals(mftorder, "pm_om_purorderbill")) { // 如果父单是委外订单
                    if (manufactureOrder != null && !manufactureOrder.isEmpty()) {
                        // Only the first row of the group is examined.
                        DynamicObject purOrder = manufactureOrder.get(0);
                        String purStatus = purOrder.getString("billstatus");
                        String purOrderBill = purOrder.getString("billno");
                        // Any billstatus other than "C", null included, fails, and the message is
                        // formatted with the upstream billno.
                        if (!StringUtils.equals("C", purStatus)) {
                            addErrorMessage(rowDataEntity,
                                String.format(
                                    ResManager.loadKDString("\u4e0a\u6e38\u59d4\u5916\u8ba2\u5355\uff08%s\uff09\u7684\u5355\u636e\u72b6\u6001\u4e0d\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\uff0c\u5ba1\u6838\u5931\u8d25\u3002", "StockAuditOnAddVal_10",
                                        "mmc-pom-opplugin", new Object[0]),
                                    purOrderBill));
                        }
                    }
                } else {
                    if (manufactureOrder != null && !manufactureOrder.isEmpty()) {
                        DynamicObject order = manufactureOrder.get(0);
                        String status = order.getString("billstatus");
                        String bizstatus = order.getString("treeentryentity.bizstatus");
                        String orderbill = order.getString("billno");
                        // Fails when billstatus is not "C" or the entry bizstatus is "C". For
                        // example, billstatus "C" with bizstatus "B" passes, billstatus "C" with
                        // bizstatus "C" fails, and billstatus "A" fails whatever the bizstatus.
                        if (!StringUtils.equals("C", status)
                            || "C".equals(bizstatus)) {
                            addErrorMessage(rowDataEntity, String.format(
                                ResManager.loadKDString("\u4e0a\u6e38\u5de5\u5355\uff08%s\uff09\u7684\u5355\u636e\u72b6\u6001\u4e0d\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u6216\u4e1a\u52a1\u72b6\u6001\u4e3a\u201c\u5173\u95ed\u201d\uff0c\u5ba1\u6838\u5931\u8d25\u3002",
                                    "StockAuditOnAddVal_14", "mmc-pom-opplugin", new Object[0]),
                                orderbill));
                        }
                    }
                }
            }
        }
    }
}
