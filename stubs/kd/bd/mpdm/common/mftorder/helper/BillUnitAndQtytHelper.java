// Stand-in replacement for the other application's library (kd.bd.mpdm): quantity conversion between units.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Converts a material's quantity from one unit to another through the material's unit conversion.
 */
public class BillUnitAndQtytHelper {

    /** The quantity in desUnit, at desUnit's precision; null when either unit is missing or no conversion exists. */
    public static BigDecimal getDesQtyConv(DynamicObject materialMaster, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || srcQty == null) {
            return null;
        }
        Long materialId = materialMaster == null ? null : materialMaster.getLong("id");
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return srcQty.multiply(conv.getBigDecimal("numerator"))
                .divide(conv.getBigDecimal("denominator"), desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
