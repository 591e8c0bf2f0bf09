/*
 * Registers StockSubmitOnAddVal and loads productmasterid plus each stock entry's leadtime and
 * productid before the operation runs.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pom.opplugin.manufacturemodel.validator.StockSubmitOnAddVal;

public class StockSubmitOnAddVaOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // super.onPreparePropertys is not called here, so these three keys are the only ones this
        // plugin adds.
        e.getFieldKeys().add("productmasterid");
        e.getFieldKeys().add("stockentry.leadtime");
        e.getFieldKeys().add("stockentry.productid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockSubmitOnAddVal());
    }
}
