/*
 * Checks each selected supplementary order entry against its maintenance order and the operation
 * plans that reference it. validate gathers the entries' order numbers and ids, and validateStatus
 * has getOrderStatus fill four collections from three loads. The first load reads orders by
 * number, the second reads audited plans for those orders, and the third reads plans whose
 * operation rows point at the entry ids. Every entry must belong to an order that has an audited
 * plan and must be referenced by some plan operation. The donothing_abandon operation adds
 * operation-status and order-status checks that can refuse abandonment.
 */
package kd.mmc.pom.opplugin.mro.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 补充检修工单分录表行状态校验
 */
public class MROSWSEntryRowStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The key comes from an option variable, not getOperateKey. It is compared with
        // donothing_abandon and used to look up the button name for messages.
        String operationKey = getOption().getVariableValue("operationKey");
        // The sets deduplicate order numbers and ids before querying. Blank order numbers are left
        // out, so their entries never reach orderNoGoodSet and always get the first error.
        Set<String> orderNoSet = new HashSet<>(16);
        Set<Long> mroswsEntryIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject obj = dataEntity.getDataEntity();
            String orderno = obj.getString("orderno");
            if (StringUtils.isNotBlank(orderno)){
                orderNoSet.add(orderno);
            }

            Long pkValue = (Long) obj.getPkValue();
            mroswsEntryIdSet.add(pkValue);
        }
        this.validateStatus(orderNoSet, operationKey, mroswsEntryIdSet);
    }

    /**
     * Reports every failed check per entry, so one entry can receive several messages.
     */
    public void validateStatus(Set<String> orderNoSet, String operate, Set<Long> mroswsEntryIdSet){
        ExtendedDataEntity[] dataEntityArray = this.getDataEntities();

        // orderNoGoodSet holds order numbers with an audited plan. idGoodMap maps entry id to the
        // billno of a plan that references it. mromanuftechStatusMap keeps only entries whose
        // operation status is outside A to D. rowOpStatusMap maps order billno to its statuses.
        Set<String> orderNoGoodSet = new HashSet<>(16);
        Map<Long, String> idGoodMap = new HashMap<>(16);
        Map<Long, String> mromanuftechStatusMap = new HashMap<>(16);
        Map<String, Map<String, String>> rowOpStatusMap = new HashMap<>(16);
        // The collections are filled as output parameters, so this call must come before the loop
        // that reads them.
        getOrderStatus(orderNoSet, mroswsEntryIdSet, orderNoGoodSet, idGoodMap, rowOpStatusMap, mromanuftechStatusMap);
        for (ExtendedDataEntity dataEntity : dataEntityArray){
            DynamicObject obj = dataEntity.getDataEntity();
            Long pkValue = (Long) obj.getPkValue();
            String orderno = obj.getString("orderno");
            int entryseq = obj.getInt("entryseq");
            // A missing order and an order without an audited plan fall into this one message.
            if (!orderNoGoodSet.contains(orderno)){
                String operateName = QueryNameByEntityUtils.getButtonName(operate, "pom_mrosws");
                String ordernoName = QueryNameByEntityUtils.queryNameAndEntry("orderno", "pom_mrosws");
                String errormsg = String.format(ResManager.loadKDString("第%1$s行,%2$s没有审核可用的检修工序计划，不允许%3$s。", "MROSWSEntryRowStatusValidator_0", "mmc-pom-opplugin", new Object[0]), entryseq, ordernoName, operateName);
                this.addErrorMessage(dataEntity, errormsg);
            }

            // The key is absent here, so the lookup falls back to an empty string, the inner check
            // passes, and the message's plan number slot is empty.
            if (!idGoodMap.containsKey(pkValue)){
                String billno = idGoodMap.getOrDefault(pkValue, "");
                if (StringUtils.isBlank(billno)){
                    String errormsg = String.format(ResManager.loadKDString("第%1$s行,检修工序计划%2$s不存在", "MROSWSEntryRowStatusValidator_1", "mmc-pom-opplugin", new Object[0]), entryseq, billno);
                    this.addErrorMessage(dataEntity, errormsg);
                }
            }

            if (StringUtils.equals(operate, "donothing_abandon")){
                // A non-blank value means some plan operation row for this entry has a status
                // outside A, B, C and D, so abandonment is refused and the plan billno is named.
                String billno = mromanuftechStatusMap.get(pkValue);
                if (StringUtils.isNotBlank(billno)){
                    String operateName = QueryNameByEntityUtils.getButtonName(operate, "pom_mrosws");
                    String errormsg = String.format(ResManager.loadKDString("第%1$s行,%2$s不为下达，不允许%3$s。", "MROSWSEntryRowStatusValidator_2", "mmc-pom-opplugin", new Object[0]), entryseq, mromanuftechStatusMap.get(pkValue), operateName);
                    this.addErrorMessage(dataEntity, errormsg);
                }

                // An order number that was not loaded gives null, and the order-status checks are
                // skipped.
                Map<String, String> statusMap = rowOpStatusMap.get(orderno);
                if (null != statusMap) {
                    String billstatus = statusMap.get("billstatus");
                    String taskstatus = statusMap.get("taskstatus");
                    String planstatus = statusMap.get("planstatus");
                    String bizstatus = statusMap.get("bizstatus");
                    // Abandonment is refused when billstatus and planstatus are both C and
                    // (taskstatus, bizstatus) is one of (B,A), (C,A), (F,C), (H,B), (G,A), (E,C)
                    // or (J,C). For example, C/C/H/B gives the message with getTaskStatusKey("H");
                    // any other combination passes this branch.
                    if ((StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "B") && StringUtils.equals(bizstatus, "A")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "C") && StringUtils.equals(bizstatus, "A")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "F") && StringUtils.equals(bizstatus, "C")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "H") && StringUtils.equals(bizstatus, "B")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "G") && StringUtils.equals(bizstatus, "A")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "E") && StringUtils.equals(bizstatus, "C")) ||
                            (StringUtils.equals(billstatus, "C") && StringUtils.equals(planstatus, "C") && StringUtils.equals(taskstatus, "J") && StringUtils.equals(bizstatus, "C"))
                            ){
                        String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s,【任务状态】为%2$s，不允许废弃。", "MROSWSEntryRowStatusValidator_3", "mmc-pom-opplugin", new Object[0]), orderno, getTaskStatusKey(taskstatus));
                        this.addErrorMessage(dataEntity, errormsg);
                    }else if((StringUtils.equals(billstatus, "D") && StringUtils.equals(planstatus, "A") && StringUtils.equals(taskstatus, "A") && StringUtils.equals(bizstatus, "A"))) {
                        String errormsg = String.format(ResManager.loadKDString("补充检修工单%1$s,【单据状态】为作废，不允许废弃。", "MROSWSEntryRowStatusValidator_4", "mmc-pom-opplugin", new Object[0]), orderno);
                        this.addErrorMessage(dataEntity, errormsg);
                    }
                }

            }
        }
    }

    /**
     * Maps the seven task status codes used at the abandon check to their localized labels, and
     * any other code to an empty string. Callers reach it only after taskstatus matched one of
     * those codes.
     */
    public String getTaskStatusKey(String taskstatus) {
        String result = "";
        switch (taskstatus) {
            case "B":
                result = ResManager.loadKDString("开工", "MROSWSEntryRowStatusValidator_5", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "J":
                result = ResManager.loadKDString("废弃", "MROSWSEntryRowStatusValidator_6", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "E":
                result = ResManager.loadKDString("取消", "MROSWSEntryRowStatusValidator_7", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "C":
                result = ResManager.loadKDString("完工", "MROSWSEntryRowStatusValidator_8", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "H":
                result = ResManager.loadKDString("暂停", "MROSWSEntryRowStatusValidator_9", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "F":
                result = ResManager.loadKDString("保留", "MROSWSEntryRowStatusValidator_10", "mmc-pom-opplugin", new Object[0]);
                return result;
            case "G":
                result = ResManager.loadKDString("重下达", "MROSWSEntryRowStatusValidator_11", "mmc-pom-opplugin", new Object[0]);
                return result;
            default:

                return result;
        }
    }

    /**
     * Fills the caller's collections in place. The third load runs even when no orders were found.
     */
    private void getOrderStatus(Set<String> orderNoSet, Set<Long> mroswsEntryIdSet, Set<String> ordernoset, Map<Long, String> idGoodMap, Map<String, Map<String, String>> rowOpStatusMap, Map<Long, String> mromanuftechStatusMap){
        QFilter orderFilter = new QFilter("billno", "in", orderNoSet);
        // Keys are order ids as strings, because plan rows read manufactureorderid with getString
        // for the lookup.
        Map<String, String> orderIdAndOrderNoMap = new HashMap<>(16);
        DynamicObject[] pom_mroorders = BusinessDataServiceHelper.load("pom_mroorder", "id,planstatus,taskstatus,bizstatus,billstatus,billno", orderFilter.toArray());
        if (null != pom_mroorders && pom_mroorders.length >0){
            for (DynamicObject mroorder : pom_mroorders){
                Long pkValue = (Long) mroorder.getPkValue();
                String billno = mroorder.getString("billno");
                orderIdAndOrderNoMap.put(pkValue.toString(), billno);

                String billstatus = mroorder.getString("billstatus");
                Map<String, String> statusMap = new HashMap<>(16);
                statusMap.put("billstatus", billstatus);
                statusMap.put("billno", billno);
                // Each tree entry overwrites the three status keys, so the map keeps the last
                // entry's values. An order without tree entries keeps only billstatus and billno,
                // which never satisfies the checks at the abandon step.
                DynamicObjectCollection treeentryentity = mroorder.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeentryentity){
                    statusMap.put("planstatus", entry.getString("planstatus"));
                    statusMap.put("taskstatus", entry.getString("taskstatus"));
                    statusMap.put("bizstatus", entry.getString("bizstatus"));
                }
                rowOpStatusMap.put(billno, statusMap);
            }

            //查询工单对应的、单据状态为C的检修工序计划
            QFilter orderPlanFilter = new QFilter("manufactureorderid", "in", orderIdAndOrderNoMap.keySet());
            orderPlanFilter.and(new QFilter("billstatus", "=", "C"));
            DynamicObject[] pom_mroOrderPlans = BusinessDataServiceHelper.load("sfc_mromanuftech", "manufactureorderid,billno", orderPlanFilter.toArray());
            if(null != pom_mroOrderPlans && pom_mroOrderPlans.length >0) {
                for (DynamicObject pom_mroOrderPlan : pom_mroOrderPlans) {
                    String manufactureorderid = pom_mroOrderPlan.getString("manufactureorderid");
                    // Only plans pointing at an order loaded above mark that order's number as
                    // good.
                    if (orderIdAndOrderNoMap.containsKey(manufactureorderid)) {
                        String orderno = orderIdAndOrderNoMap.get(manufactureorderid);
                        ordernoset.add(orderno);
                    }
                }
            }
        }

        // This load is keyed by entry id through the operation rows, independent of the order
        // numbers.
        QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid", "in", mroswsEntryIdSet);
        DynamicObject[] mromanuftechs = BusinessDataServiceHelper.load("sfc_mromanuftech", "oprswsentryid,billno,oprstatus", mromanuftechFilter.toArray());
        for (DynamicObject sfc_mromanuftech : mromanuftechs){
            DynamicObjectCollection oprentryentity = sfc_mromanuftech.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject entry : oprentryentity){
                Long oprswsentryid = entry.getLong("oprswsentryid");
                // If several plans reference the same entry id, the last one loaded sets the
                // billno.
                idGoodMap.put(oprswsentryid, sfc_mromanuftech.getString("billno"));


                String oprstatus = entry.getString("oprstatus");
                // A new allowed-status set is built for each operation row.
                if (!getMromanuftechStatusBySureInvalid().contains(oprstatus)){
                    mromanuftechStatusMap.put(oprswsentryid, sfc_mromanuftech.getString("billno"));
                }
            }
        }
    }

    /**
     * @Description 检修工序计划工序状态集合，工序状态不在其中的分录不允许废弃
     * @return 状态集合 A、B、C、D
     */
    public Set<String> getMromanuftechStatusBySureInvalid(){
        // Holds the operation statuses A to D for which abandonment is allowed; any other status
        // records the entry in mromanuftechStatusMap.
        Set<String> result = new HashSet<>(16);
        result.add("A");
        result.add("B");
        result.add("C");
        result.add("D");
        return result;
    }

}
