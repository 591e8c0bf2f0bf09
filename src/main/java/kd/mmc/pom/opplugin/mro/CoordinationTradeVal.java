/*
 * Decides per bill whether the current operation may run given its businessstatus, adding an error
 * that names the bill number and operation when it may not. Statuses C, E and F count as ended;
 * operations not listed in the switch are never blocked.
 */
package kd.mmc.pom.opplugin.mro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协调子工单操作校验：业务状态 A 处理中、C 已完工、E 已关闭、F 已取消；
 * 已完工、已关闭或已取消的单据不允许提交、完工、取消，只有已完工的单据允许关闭。
 */
public class CoordinationTradeVal extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String status = bill.getString("businessstatus");
            // A null or unknown status is not ended, so such bills pass submit, workend and
            // cancel.
            boolean ended = "C".equals(status) || "E".equals(status) || "F".equals(status);
            boolean allowed;
            // A switch on a String throws NullPointerException when the key is null, so the
            // operate key must be set.
            switch (operateKey) {
                case "submit":
                case "workend":
                case "cancel":
                    allowed = !ended;
                    break;
                // Closing needs status exactly C, so a bill in A, or one already in E or F, is
                // refused.
                case "workclose":
                    allowed = "C".equals(status);
                    break;
                // Any other operation key passes every bill.
                default:
                    allowed = true;
                    break;
            }
            if (!allowed) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("协调子工单%1$s当前业务状态不允许%2$s。",
                        "CoordinationTradeVal_0", "mmc-pom-opplugin", new Object[0]), bill.getString("billno"), this.getOperationName()));
            }
        }
    }
}
