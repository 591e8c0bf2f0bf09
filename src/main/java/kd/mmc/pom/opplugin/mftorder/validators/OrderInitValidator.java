/*
 * Rejects initialization work orders whose accounting organization has already finished cost
 * initialization. Only bills flagged isinitbill that carry a non-empty org id take part. A first
 * pass collects their org ids into a set, and one service call fetches the cost-start status for
 * all of them. A second pass applies the same filter and reports each bill whose org is marked as
 * finished; bills that are not init bills, or have no org, always pass.
 */
package kd.mmc.pom.opplugin.mftorder.validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pom.business.otherapp.PomUseMaccBizServiceHelper;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

/**
 * @Description 初始化工单校验器，核算组织已完成成本初始化时不允许录入
 */
public class OrderInitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isInitBill = bill.getBoolean("isinitbill");
            if (!isInitBill) {
                continue;
            }
            Object orgObj = bill.get("org");
            Long orgId = PomDyObjUtil.getDyObjId(orgObj);
            if (!PomDyObjUtil.isNotEmptyId(orgId)) {
                continue;
            }
            orgIds.add(orgId);
        }

        // When no bill qualifies, the service is not called at all.
        if (orgIds.isEmpty()) {
            return;
        }
        Map<Long, Boolean> orgId_isEndInit = getCostInitStatus(orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isInitBill = bill.getBoolean("isinitbill");
            if (!isInitBill) {
                continue;
            }
            Object orgObj = bill.get("org");
            Long orgId = PomDyObjUtil.getDyObjId(orgObj);
            if (!PomDyObjUtil.isNotEmptyId(orgId)) {
                continue;
            }
            Boolean isEndInit = orgId_isEndInit.get(orgId);
            // An org missing from the result gives null and counts as not finished, so its bills
            // pass.
            if (isEndInit != null && isEndInit) {
                String msg = String.format(
                    ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u5df2\u5b8c\u6210\u6210\u672c\u521d\u59cb\u5316\uff0c\u4e0d\u53ef\u5f55\u5165\u521d\u59cb\u5316\u5de5\u5355\u3002",
                        "OrderInitValidator_0", "mmc-pom-opplugin", new Object[0]));
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * Asks the cost service once for the whole batch, and the set has already removed duplicate
     * org ids, so each org is asked only once.
     */
    private Map<Long, Boolean> getCostInitStatus(Set<Long> orgIds) {
        List<Map<String, Object>> dataList =
            PomUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(new ArrayList<>(orgIds), "04");

        Map<Long, Boolean> returnMap = new HashMap<>(16);
        for (Map<String, Object> dataMap : dataList) {
            Object orgId = dataMap.get("orgId");
            // Entries without an orgId are skipped; a later entry for the same org overwrites an
            // earlier one, and an orgId whose text is not a number makes Long.valueOf throw
            // NumberFormatException.
            if (orgId == null) {
                continue;
            }
            Object status = dataMap.get("status");
            Boolean isEndInit = false;
            // Status "0" maps to true, and any other value, null included (String.valueOf gives
            // "null"), maps to false; an entry with orgId 100 and status 0 yields 100 → true.
            if ("0".equals(String.valueOf(status))) {
                isEndInit = true;
            }
            returnMap.put(Long.valueOf(orgId.toString()), isEndInit);
        }

        return returnMap;
    }
}
