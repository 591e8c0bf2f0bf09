/*
 * Registers EntrustedOrderSaveAndSubmitVal for this operation, but only when the bill entity is
 * pom_mftorder. It adds no field keys of its own and does no work inside the transaction.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pom.opplugin.manufacturemodel.validator.EntrustedOrderSaveAndSubmitVal;

/**
 * 受托模式工单 修改暂存/源工单递交工单 操作插件
 */
public class EntrustedOrderSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is attached only for pom_mftorder, so any other entity that uses this
        // plugin runs the operation with no extra validation.
        if("pom_mftorder".equals(this.billEntityType.getName())){
            e.addValidator(new EntrustedOrderSaveAndSubmitVal());
        }
    }
}
