/*
 * On audit of MRO orders (pom_mroorder), rebuilds their daily report log records
 * (sfc_dailyplanlog). It first deletes any log already pointing at the audited orders, so
 * re-auditing leaves one log per order. It counts orders per org and reserves that many numbers
 * from the code rule in one batch call per org. It then creates one log per order, with org, order
 * number, order id and billstatus A, and saves them all together. Bills of other entity types and
 * other operations are ignored.
 */
package kd.mmc.pom.opplugin.mro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * MRO订单审核时自动生成日填报记录<br>
 */
public class MROOrderAuditOp extends AbstractOperationServicePlugIn {

    /** 日填报日志表 */
    private static final String KEY_ENTITY_DAILYLOG = "sfc_dailyplanlog";
    /** MRO订单 */
    private static final String KEY_ENTITY_MROORDER = "pom_mroorder";

    /**
     * Log field that stores the order's primary key; deletion of earlier logs matches on it.
     */
    private static final String KEY_MROORDERID = "mroorderid";
    private static final String KEY_BILLNO = "billno";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 判断当前单据类型
        if (this.billEntityType == null || !StringUtils.equals(this.billEntityType.getName(), KEY_ENTITY_MROORDER)) {
            return;
        }

        // 获取当前单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 获取当前操作
        String operationKey = e.getOperationKey();
        // 如果是审核操作，则进行以下操作
        if (StringUtils.equals("audit", operationKey)) {
            List<DynamicObject> dailyplanlogs = new ArrayList<>(dataEntities.length);

            // A set, so an order appearing twice in the batch adds one id to the delete filter.
            Set<Object> orderids = new HashSet<>(dataEntities.length);

            for (DynamicObject dataEntity : dataEntities) {
                // 获取订单id
                orderids.add(dataEntity.getPkValue());
            }

            // 先删除以前的记录
            DeleteServiceHelper.delete(KEY_ENTITY_DAILYLOG, new QFilter[]{new QFilter(KEY_MROORDERID, QCP.in, orderids)});

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(KEY_ENTITY_DAILYLOG);

            // 同个组织需要合并编码
            Map<String, Integer> orgMap = new HashMap<>(16);
            Set<String> orgIDSet = new HashSet<>(16);
            // 先统计各个组织的数量 供编码规则一次获取
            for (DynamicObject dataEntity : dataEntities) {
                // Example: orders in orgs 7, 7 and 9 give counts {7: 2, 9: 1}, so the code rule is
                // called twice, once per org.
                String orgId = dataEntity.getDynamicObject("org").getPkValue().toString();
                int count=0;
                if (orgIDSet.contains(orgId)) {
                    count = orgMap.get(orgId);
                }
                orgIDSet.add(orgId);
                count++;
                orgMap.put(orgId, count);
            }
            Map<String, List<String>> numberMap = new HashMap<>(orgMap.size());
            // A blank log serves only as the context object for the number request.
            DynamicObject dailyplanlog = new DynamicObject(dataEntityType);
            for (Entry<String, Integer> orgEntry : orgMap.entrySet()) {
                String[] numbers = CodeRuleServiceHelper.getBatchNumber(KEY_ENTITY_DAILYLOG, dailyplanlog, orgEntry.getKey(),
                        orgEntry.getValue());
                numberMap.put(orgEntry.getKey(), new ArrayList<>(Arrays.asList(numbers)));
            }

            // 依次生成日填报单记录
            for (DynamicObject dataEntity : dataEntities) {
                String orgID = dataEntity.getDynamicObject("org").getPkValue().toString();
                List<String> numbers = numberMap.get(orgID);
                String number = null;
                if (numbers != null && numbers.size() > 0) {
                    // Numbers are taken from the front and removed, so the orders of one org
                    // receive the reserved numbers in sequence. Example: org 7 reserved [N1, N2]
                    // gives N1 to its first order and N2 to its second.
                    number = numbers.get(0);
                    numbers.remove(number);
                }
                // 重新创建日填报记录
                dailyplanlog = new DynamicObject(dataEntityType);

                // If the code rule returns too few or empty numbers, a time-based number is used
                // instead, followed by the log's place in this batch so that no two logs share it.
                if (StringUtils.isEmpty(number)) {
                    // 编号为空时按当前时间生成
                    dailyplanlog.set(KEY_BILLNO, "DPL-" + System.currentTimeMillis() + "-" + dailyplanlogs.size());
                } else {
                    dailyplanlog.set(KEY_BILLNO, number);
                }

                dailyplanlog.set("org", dataEntity.get("org"));
                dailyplanlog.set("mroorderno", dataEntity.get(KEY_BILLNO));
                dailyplanlog.set(KEY_MROORDERID, dataEntity.getPkValue());
                dailyplanlog.set("billstatus", "A");
                dailyplanlogs.add(dailyplanlog);
            }
            // 保存
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(KEY_ENTITY_DAILYLOG);
            // All new logs are saved in one call, inside the audit transaction started above.
            SaveServiceHelper.save(mainType, dailyplanlogs.toArray());
        }

    }
}
