// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Unit conversion of quantities. */
public class UnitConvertHelper {

    /**
     * The quantity qty (in srcUnitId) in desUnitId, at the precision of desUnitId (bd_measureunits.precision); null,
     * with a note in msg, when the material has no conversion between the units.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, long desUnitId, long srcUnitId, long materialId, StringBuilder msg) {
        if (qty == null) {
            return null;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            msg.append("计量单位").append(srcUnitId).append("到").append(desUnitId).append("没有换算关系。");
            return null;
        }
        DynamicObject desUnit = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits");
        int precision = desUnit == null ? 2 : desUnit.getInt("precision");
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), precision, RoundingMode.HALF_UP);
    }
}
