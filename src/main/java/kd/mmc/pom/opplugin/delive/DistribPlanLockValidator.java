/*
 * Rejects lock and unlock operations on bills whose billstatus is not "C". For bills that pass, it
 * rejects a lock when closetype is not "A" and an unlock when closetype is "A". Any other
 * operation key passes through unchecked, and errors are attached per bill, so one failing bill
 * does not stop the others from being checked.
 */
package kd.mmc.pom.opplugin.delive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DistribPlanLockValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String operate = this.getOperateKey();
        // Keys are matched case-insensitively, so an operation key of "LOCK" or "Unlock" is
        // validated too.
        if(!"lock".equalsIgnoreCase(operate) && !"unlock".equalsIgnoreCase(operate))return;

        final ExtendedDataEntity[] objs = this.getDataEntities();
        for(ExtendedDataEntity item : objs){
            final DynamicObject obj = item.getDataEntity();
            if(!"C".equalsIgnoreCase(obj.getString("billstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("单据未审核，不允许进行该操作。", "DistribPlanLockValidator_0","mmc-pom-opplugin", new Object[0]));
            }
            else {
                if ("lock".equalsIgnoreCase(operate)) {
                    if (!"A".equalsIgnoreCase(obj.getString("closetype"))) {
                        this.addErrorMessage(item, ResManager.loadKDString("状态为关闭，不允许关闭。", "DistribPlanLockValidator_1","mmc-pom-opplugin", new Object[0]));
                    }
                }

                if ("unlock".equalsIgnoreCase(operate)) {
                    if ("A".equalsIgnoreCase(obj.getString("closetype"))) {
                        this.addErrorMessage(item, ResManager.loadKDString("状态不为关闭，不允许反关闭。", "DistribPlanLockValidator_2","mmc-pom-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
