// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

/** Deep copies of records. */
public class OrmUtils {

    /**
     * onlyDbProperty is never read, so every key is copied; the platform copies only stored
     * properties when it is true.
     */
    public static Object clone(IDataEntityBase entity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject src = (DynamicObject) entity;
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (clearPrimaryKeyValue && "id".equals(e.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                continue;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }
}
