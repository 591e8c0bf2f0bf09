/*
 * Rejects un-auditing of stock bills when the upstream order or its entry is not in a normal
 * state. The upstream entity name is resolved from the "manuorder" option, or else from
 * EntityNameUtils for the entity key. A first pass reports bills without a transaction type. For
 * outsourcing orders ("pm_om_purorderbill") it checks the row statuses directly on the loaded
 * entry reference. For other order types it collects entry ids together with the bills that point
 * at them. One DataSet query over those ids then drives a second pass, which reports each bill
 * whose work-order entry bizstatus is not "A".
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 反审核时校验上游工单或委外订单状态的后台校验器
 */
public class StockUnAuditOnAddVal extends AbstractValidator {
    /**
     * 执行校验
     */
    @Override
    public void validate() {
        String mftorder = this.getOption().getVariableValue("manuorder", "");
        if ("".equals(mftorder)) {
            mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
        }
        ExtendedDataEntity[] extendEntities = this.getDataEntities();
        Set<Object> orderEntryPks = new HashSet<>(16);
        // 单据体工单分录Id与单据头数据维护Map
        Map<Object, List<ExtendedDataEntity>> orderEntryStockMap = new HashMap(extendEntities.length);

        for (ExtendedDataEntity rowDataEntity : extendEntities) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();

            DynamicObject transactiontype = manufactureStock.getDynamicObject("transactiontypeid");
            // A bill with no transaction type is reported and skipped, so it is never checked
            // against its upstream order.
            if (transactiontype == null) {
                addErrorMessage(rowDataEntity,
                    ResManager.loadKDString("\u751f\u4ea7\u4e8b\u52a1\u7c7b\u578b\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u5bf9\u5e94\u7684\u5de5\u5355\u3002", "StockUnAuditOnAddVal_14", "mmc-pom-opplugin",
                        new Object[0]));
                continue;
            }
            DynamicObject orderEntry = (DynamicObject)manufactureStock.get("orderentryid");
            // Only work-order entries go to the query. Outsourcing lines are checked directly on
            // the referenced entry; a bill without one passes, as on the work-order side.
            if (!"pm_om_purorderbill".equals(mftorder)) {
                if (orderEntry != null) {
                    orderEntryPks.add(orderEntry.getPkValue());
                    // Keyed by entry id; every bill that shares one entry is kept and receives any
                    // error.
                    orderEntryStockMap.computeIfAbsent(orderEntry.getPkValue(), k -> new ArrayList<>()).add(rowDataEntity);
                }
            } else {
                // Both statuses must be "A", and either one differing fails: rowclosestatus "A"
                // with rowterminatestatus "B" is reported. A null status also differs from "A" and
                // fails.
                if (orderEntry != null && ((!"A".equals(orderEntry.getString("rowclosestatus")))
                    || (!"A".equals(orderEntry.getString("rowterminatestatus"))))) {
                    addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("\u59d4\u5916\u8ba2\u5355\u884c\u5173\u95ed\u6216\u884c\u7ec8\u6b62\u72b6\u6001\u4e0d\u7b49\u4e8e\u6b63\u5e38\u3002", "StockUnAuditOnAddVal_11", "mmc-pom-opplugin",
                            new Object[0]));
                }
            }
        }

        // Nothing is gathered for outsourcing orders, so for them, and whenever no bill has an
        // entry, no query runs.
        if (!orderEntryPks.isEmpty()) {
            String selectFields = "billno,treeentryentity.id entryID,treeentryentity.bizstatus bizstatus "
                + ",treeentryentity.planstatus planstatus";
            QFilter closestatus = new QFilter("treeentryentity.id", "in", orderEntryPks);
            // try-with-resources closes the DataSet after iteration, also when an exception is
            // thrown; the filter uses the treeentryentity layout.
            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-pom-StockUnAuditOnAddVal", mftorder, selectFields,
                new QFilter[] {closestatus}, ""); ) {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    // A null bizstatus becomes "", which then fails the "A" check below.
                    String bizstatus = arow.get("bizstatus") == null ? "" : arow.getString("bizstatus");
                    // 根据工单分录ID获取对应的数据行
                    List<ExtendedDataEntity> rowDataEntities = orderEntryStockMap.get(arow.get("entryID"));
                    // Rows whose entry id matches no collected key are ignored.
                    if (rowDataEntities == null) {
                        continue;
                    }
                    for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
                        DynamicObject manufactureStock = rowDataEntity.getDataEntity();
                        DynamicObject orderEntry = (DynamicObject)manufactureStock.get("orderentryid");
                        // Row number shown in the message; it stays "1" when the entry lacks an
                        // entryseq property or its value is null.
                        String indexseq = "1";
                        if (orderEntry != null && orderEntry.containsProperty("entryseq")) {
                            indexseq = orderEntry.get("entryseq") == null ? "1"
                                : String.valueOf(orderEntry.get("entryseq"));
                        }
                        // Only a bizstatus of exactly "A" passes; otherwise each bill sharing the
                        // entry gets the message with the order's billno and its own row number.
                        if (!StringUtils.equals("A", bizstatus)) {
                            addErrorMessage(rowDataEntity,
                                String.format(ResManager.loadKDString("\u5de5\u5355\uff08\u7f16\u53f7\uff1a%1$s\uff1b\u884c\u53f7\uff1a%2$s\uff09\u7684\u4e1a\u52a1\u72b6\u6001\u4e0d\u4e3a\u201c\u6b63\u5e38\u201d\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002",
                                    "StockUnAuditOnAddVal_15", "mmc-pom-opplugin", new Object[0]), arow.getString("billno"),
                                    indexseq));
                        }
                    }
                }
            }

        }

    }
}
