/*
 * Checks the summary rows of each bill in the batch before the operation runs: every row in
 * "sumentry" needs a material type, and on audit a bill with any row of type C must also carry a
 * book date. Errors are attached to the bill, so one bill can collect several row messages and the
 * date message, while a bill with no summary rows passes untouched.
 */
package kd.mmc.pom.opplugin.mftreport.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 汇总分录列表校验：物料类型必填；审核时有物料类型为C的分录须填写记账日期
 */
public class POMMftorderReptListValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The operate key is the same for the whole batch, so the audit flag is read once outside
        // the loop.
        boolean isAudit = "audit".equals(getOperateKey());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection sumentrys = bill.getDynamicObjectCollection("sumentry");
            // A null or empty summary collection skips the bill entirely, including the book-date
            // check.
            if (sumentrys == null || sumentrys.isEmpty()) {
                continue;
            }
            // The flag is reset per bill, so a type C row on one bill never triggers the date
            // check on another.
            boolean hasTypeC = false;
            for (DynamicObject sumentry : sumentrys) {
                String matertype = sumentry.getString("matertype");
                // 物料类型必填
                if (StringUtils.isBlank(matertype)) {
                    // The message shows the row's seq value, not its loop position; a blank row
                    // also never counts as type C.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("汇总分录第%s行的“物料类型”不能为空。",
                            "POMMftorderReptListValidator_0", "mmc-pom-opplugin", new Object[0]), sumentry.getInt("seq")));
                } else if ("C".equals(matertype)) {
                    hasTypeC = true;
                }
            }
            // 审核时按记账日期更新工单行的起始记账日期，记账日期必填
            if (isAudit && hasTypeC && bill.getDate("bookdate") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“记账日期”。",
                        "POMMftorderReptListValidator_1", "mmc-pom-opplugin", new Object[0]));
            }
        }
    }
}
