// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Base data. */
public class BaseDataServiceHelper {

    /** The base data an org may use: what that org created, and what carries no creating org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    /**
     * The conversion of a material's quantity from one unit to another (1 source unit = numerator / denominator target
     * units): 1/1 for the same unit, else from bd_multimeasureunit (materialid = the material master, or empty for
     * every material; measureunitid to desmuid), read backwards when only the reverse is given; null when none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_multimeasureunit"));
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            conv.set("numerator", 1);
            conv.set("denominator", 1);
            return conv;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_multimeasureunit",
                "materialid,measureunitid,desmuid,numerator,denominator", new QFilter[0]);
        for (Long material : new Long[] {materialId, 0L}) {
            for (DynamicObject row : rows) {
                if (material == null || row.getLong("materialid") != material) {
                    continue;
                }
                long from = row.getLong("measureunitid");
                long to = row.getLong("desmuid");
                if (from == srcUnitId && to == desUnitId) {
                    conv.set("numerator", row.get("numerator"));
                    conv.set("denominator", row.get("denominator"));
                    return conv;
                }
                if (from == desUnitId && to == srcUnitId) {
                    conv.set("numerator", row.get("denominator"));
                    conv.set("denominator", row.get("numerator"));
                    return conv;
                }
            }
        }
        return null;
    }
}
