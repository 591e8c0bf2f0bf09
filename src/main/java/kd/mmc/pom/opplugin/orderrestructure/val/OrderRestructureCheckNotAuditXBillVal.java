/*
 * Stops a production order from being restructured while change bills for it that are not audited
 * still exist. Order entry ids are gathered from each bill's pborderentryid. A single query on
 * pom_xmftorder then finds change bills whose tree entries point at those ids, and their bill
 * numbers are grouped by entry id. A second loop adds one error to each restructure bill whose
 * order entry has any such change bill.
 */
package kd.mmc.pom.opplugin.orderrestructure.val;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * @说明: 生产订单改制校验器-生产订单改制存在未审核的生产订单变更单
 *
 */
public class OrderRestructureCheckNotAuditXBillVal  extends AbstractValidator {

    @Override
    public void validate() {
        // 所有的生产订单分录ids
        Set<String> orderEntryIds = new HashSet<>(16);
        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity:extendedDataEntitys) {
            DynamicObject restructBill = extendedDataEntity.getDataEntity();
            DynamicObject orderEntryF7 = restructBill.getDynamicObject("pborderentryid");
            if (null != orderEntryF7){
                Long orderEntryId = orderEntryF7.getLong("id");
                // Ids are kept as strings for the "in" filter, while the map built below is keyed
                // by the Long from row.getLong.
                orderEntryIds.add(orderEntryId.toString());
            }
        }
        // 存在未审核的生产订单变更单的生产订单分录信息-key为生产订单分录 value为生产订单变更单编号
        Map<Long,List<String>> notAuditXBillOrderEntryIds = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIds)){
            QFilter qf = new QFilter("treeentryentity.srcbillentryid", "in", orderEntryIds);
            // Change bills with billstatus "C" are excluded; every other status counts as not
            // audited for the message.
            qf.and("billstatus", "!=","C");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckNotAuditXBill", "pom_xmftorder",
                    "billno,treeentryentity.srcbillentryid", qf.toArray(),"")){
                for (Row row:dataSet) {
                    Long pborderentryid = row.getLong("treeentryentity.srcbillentryid");
                    // This is get-or-create: the put below is what stores a new list. Duplicates
                    // are allowed, so a change bill with several tree entries pointing at the same
                    // order entry adds its number more than once.
                    List<String> pborderentryids = notAuditXBillOrderEntryIds.get(pborderentryid);
                    if (null == pborderentryids){
                        pborderentryids = new ArrayList<>(10);
                    }
                    String billNo = row.getString("billno");
                    pborderentryids.add(billNo);
                    notAuditXBillOrderEntryIds.put(pborderentryid,pborderentryids);
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity:extendedDataEntitys) {
            checkNotAuditXBill(extendedDataEntity, notAuditXBillOrderEntryIds);
        }
    }


    /**
     * Adds the error for one restructure bill, listing the matching change bill numbers joined by
     * commas. A missing order entry, or no list for its id, means no error.
     */
    private void checkNotAuditXBill(ExtendedDataEntity dataEntity, Map<Long,List<String>> notAuditXBillOrderEntryIds){
        DynamicObject restructureBill = dataEntity.getDataEntity();
        DynamicObject orderEntryF7 = restructureBill.getDynamicObject("pborderentryid");
        if (null != orderEntryF7 && null != notAuditXBillOrderEntryIds){
            Long orderEntryId = orderEntryF7.getLong("id");
            List<String> billNoInfos = notAuditXBillOrderEntryIds.get(orderEntryId);
            if (CollectionUtils.isNotEmpty(billNoInfos)){
                String errorInfo = String.format(ResManager.loadKDString(
                        "生产工单（%1$s）存在未审核的生产工单变更单（%2$s）。",
                        "OrderRestructureCheckNotAuditXBillVal_0",
                        "mmc-pom-opplugin", new Object[0]),
                        restructureBill.getString("pbordernumber"),StringUtils.join(billNoInfos,","));
                this.addErrorMessage(dataEntity, errorInfo);
            }
        }
    }
}
