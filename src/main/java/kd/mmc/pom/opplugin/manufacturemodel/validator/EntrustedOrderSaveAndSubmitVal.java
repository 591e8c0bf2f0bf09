/*
 * Validates save and submit of entrusted-mode work orders but checks only submit. On submit it
 * rejects each order whose billstatus is set and is not "A".
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 受托模式工单 修改暂存/源工单递交工单 校验器：只有暂存状态的工单允许递交
 */
public class EntrustedOrderSaveAndSubmitVal extends AbstractValidator {

    @Override
    public void validate() {
        // 修改暂存不限单据状态（工单变更单审核也会保存已审核的工单），只校验递交
        if (!"submit".equals(this.getOperateKey())) {
            return;
        }
        // Each order is checked on its own, so one bad order does not stop the others from being
        // checked.
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject order = rowDataEntity.getDataEntity();
            String billstatus = order.getString("billstatus");
            // 新增工单尚无单据状态，按暂存处理
            if (StringUtils.isBlank(billstatus) || "A".equals(billstatus)) {
                continue;
            }
            // Adds one localized error per rejected order, with the order's billno filled into the
            // message.
            this.addErrorMessage(rowDataEntity, String.format(
                ResManager.loadKDString("工单（%s）的单据状态不为“暂存”，不允许递交。",
                    "EntrustedOrderSaveAndSubmitVal_0", "mmc-pom-opplugin", new Object[0]),
                order.getString("billno")));
        }
    }
}
