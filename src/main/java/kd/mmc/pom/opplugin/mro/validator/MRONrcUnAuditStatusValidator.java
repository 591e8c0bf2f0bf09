/*
 * Refuses unaudit of pom_mronrc bills while any tree-entry row holds one of five exact
 * combinations of plan, task and business status. Each combination has its own message naming the
 * task state. Every matching row adds one message with the bill number, so one bill can collect
 * several.
 */
package kd.mmc.pom.opplugin.mro.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MRONrcUnAuditStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        validateStatus();
    }

    private void validateStatus(){
        String operate = this.getOperateKey();
        // Any other operation, or a bill of another entity type, passes with no check.
        if (StringUtils.equals("unaudit", operate)) {
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String entitytype = dataEntity.getString("entitytype");
                if ("pom_mronrc".equals(entitytype)) {
                    DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
                    String billNo = extendedDataEntity.getBillNo();
                    for (DynamicObject row : entry){
                        // The three codes only block as a full triple; no single code blocks on
                        // its own.
                        String planstatus = row.getString("planstatus");
                        String taskstatus = row.getString("taskstatus");
                        String bizstatus = row.getString("bizstatus");

                        // Plan A, task J and business A is the discarded state. Example: a row
                        // with A/J/A blocks, while A/J/B passes because no triple below matches
                        // it.
                        if (StringUtils.equals("A", planstatus) && StringUtils.equals("J", taskstatus) && StringUtils.equals("A", bizstatus)) {
                            String errormsg = String.format(ResManager.loadKDString("非例行工卡%1$s“任务状态”为“废弃”，不允许反审核。", "MRONrcUnAuditStatusValidator_0", "mmc-pom-opplugin", new Object[0]), billNo);
                            this.addErrorMessage(extendedDataEntity, errormsg);
                        }
                        // Plan C, task E and business C is the cancelled state. All five triples
                        // differ, so a row matches at most one and yields at most one message.
                        if (StringUtils.equals("C", planstatus) && StringUtils.equals("E", taskstatus) && StringUtils.equals("C", bizstatus)) {
                            String errormsg = String.format(ResManager.loadKDString("非例行工卡%1$s“任务状态”为“取消”，不允许反审核。", "MRONrcUnAuditStatusValidator_1", "mmc-pom-opplugin", new Object[0]), billNo);
                            this.addErrorMessage(extendedDataEntity, errormsg);
                        }
                        // Plan C with task C and business A is completed. Task H with business B
                        // is paused, and task F with business C is retained.
                        if (StringUtils.equals("C", planstatus) && StringUtils.equals("C", taskstatus) && StringUtils.equals("A", bizstatus)) {
                            String errormsg = String.format(ResManager.loadKDString("非例行工卡%1$s“任务状态”为“完工”，不允许反审核。", "MRONrcUnAuditStatusValidator_2", "mmc-pom-opplugin", new Object[0]), billNo);
                            this.addErrorMessage(extendedDataEntity, errormsg);
                        }
                        if (StringUtils.equals("C", planstatus) && StringUtils.equals("H", taskstatus) && StringUtils.equals("B", bizstatus)) {
                            String errormsg = String.format(ResManager.loadKDString("非例行工卡%1$s“任务状态”为“暂停”，不允许反审核。", "MRONrcUnAuditStatusValidator_3", "mmc-pom-opplugin", new Object[0]), billNo);
                            this.addErrorMessage(extendedDataEntity, errormsg);
                        }
                        if (StringUtils.equals("C", planstatus) && StringUtils.equals("F", taskstatus) && StringUtils.equals("C", bizstatus)) {
                            String errormsg = String.format(ResManager.loadKDString("非例行工卡%1$s“任务状态”为“保留”，不允许反审核。", "MRONrcUnAuditStatusValidator_4", "mmc-pom-opplugin", new Object[0]), billNo);
                            this.addErrorMessage(extendedDataEntity, errormsg);
                        }
                    }
                }
            }

        }
    }
}
