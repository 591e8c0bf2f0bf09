// Stand-in replacement for the other application's library (kd.bd.mpdm): the serial-number check of work orders.
package kd.bd.mpdm.opplugin.sn.val;

import java.math.BigDecimal;

import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Serial numbers are issued one per unit, so a row whose material manages serial numbers must have a
 * whole quantity.
 */
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                BigDecimal qty = row.getBigDecimal("qty");
                if (SerialNumberHelper.isSerialManaged(row) && qty != null
                        && qty.stripTrailingZeros().scale() > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第%1$s行物料启用了序列号管理，数量必须为整数。", "SerialNumberSaveValidator_0",
                            "bd-mpdm-opplugin", new Object[0]), row.getInt("seq")));
                }
            }
        }
    }
}
