/*
 * Stops a restructure application while another application for the same production order entry is
 * not yet restructured. Order entry ids are gathered from each bill's pborderentryid. One query
 * over the validator's own entity then finds bills whose isrestructured is not true, and their id
 * and bill number are grouped per entry. The per-bill check ignores the bill itself and reports
 * only the other bills found.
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
 * @说明: 生产订单改制校验器-是否存在未改制完成的改制申请单
 *
 */
public class OrderRestructureCheckNotRestructedBillVal  extends AbstractValidator {

    @Override
    public void validate() {
        // 所有的生产订单分录ids
        Set<Long> orderEntryIds = new HashSet<>(16);
        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity:extendedDataEntitys) {
            DynamicObject restructBill = extendedDataEntity.getDataEntity();
            // 改制前分支
            DynamicObject orderEntryF7 = restructBill.getDynamicObject("pborderentryid");
            if (null != orderEntryF7){
                orderEntryIds.add(orderEntryF7.getLong("id"));
            }
        }
        // 存在未改制完成的改制申请单的生产订单分录信息-key为生产订单分录 value为改制申请单编号与id
        Map<Long,List<Map<String, Object>>> notRestructedOrderEntryIds = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIds)){
            // 生产工单的生产订单分录在生产订单改制申请单中唯一存在,所以查询不到或者查询到和当前改制申请单id相同，说明改制可以继续进行
            QFilter qf = new QFilter("pborderentryid", "in", orderEntryIds);
            qf.and("isrestructured", "!=",true);
            // entityKey, inherited from AbstractValidator, makes the query search the same bill
            // type that is being validated.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckNotRestructedBill", entityKey,
                    "id,billno,pborderentryid", qf.toArray(),"")){
                for (Row row:dataSet) {
                    Long pborderentryid = row.getLong("pborderentryid");
                    List<Map<String, Object>> pborderentryids = notRestructedOrderEntryIds.get(pborderentryid);
                    if (null == pborderentryids){
                        pborderentryids = new ArrayList<>(10);
                    }
                    String billNo = row.getString("billno");
                    Long restructBillId = row.getLong("id");
                    // Each hit keeps both the bill number for the message and the id, so the check
                    // can tell the current bill apart from the others.
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("billNo", billNo);
                    temp.put("restructBillId", restructBillId);
                    pborderentryids.add(temp);
                    notRestructedOrderEntryIds.put(pborderentryid,pborderentryids);
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity:extendedDataEntitys) {
            checkNotRestructedBill(extendedDataEntity, notRestructedOrderEntryIds);
        }
    }


    /**
     * Errors when any bill found for this order entry has an id different from this bill's own.
     * For example, with current id 500 and hits {500:"A1", 501:"A2"}, only A2 is reported. A
     * missing order entry, or no hits, means no error.
     */
    private void checkNotRestructedBill(ExtendedDataEntity dataEntity, Map<Long,List<Map<String, Object>>> notRestructedOrderEntryIds){
        DynamicObject restructureBill = dataEntity.getDataEntity();
        DynamicObject orderEntryF7 = restructureBill.getDynamicObject("pborderentryid");
        if (null != orderEntryF7 && null != notRestructedOrderEntryIds){
            Long orderEntryId = orderEntryF7.getLong("id");
            List<Map<String, Object>> billNoInfos = notRestructedOrderEntryIds.get(orderEntryId);
            if (CollectionUtils.isNotEmpty(billNoInfos)){
                boolean exist = false;
                Long restructBillId = restructureBill.getLong("id");
                // A set removes repeated bill numbers before they are joined into the message.
                Set<String> billNos = new HashSet<>(16);
                for (Map<String, Object> billNoInfo:billNoInfos) {
                    if (null != billNoInfo.get("restructBillId") && !restructBillId.equals(Long.parseLong(billNoInfo.get("restructBillId").toString()))) {
                        exist = true;
                        // A null bill number is added as an empty string, so the join still lists
                        // an entry for that bill.
                        billNos.add(null == billNoInfo.get("billNo") ? "" : billNoInfo.get("billNo").toString());
                    }
                }
                if (exist){
                    String errorInfo = String.format(ResManager.loadKDString(
                            "生产工单（%1$s）存在未改制完成的改制申请单（%2$s）。",
                            "OrderRestructureCheckNotRestructedBillVal_0",
                            "mmc-pom-opplugin", new Object[0]),
                            restructureBill.getString("pbordernumber"),StringUtils.join(billNos,","));
                    this.addErrorMessage(dataEntity, errorInfo);
                }
            }

        }
    }

}
