// Stand-in replacement for the other application's library (kd.bd.mpdm): material inventory info by org.
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads the inventory info (bd_materialinventoryinfo) of materials for supply organizations.
 */
public class MaterialInvInfoHelper {

    /**
     * Supply org id to (material master id to that material's inventory info in the org). Masters with no info
     * in an org are absent from its map.
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgMasterIds) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : orgMasterIds.entrySet()) {
            Map<Long, DynamicObject> infos = new HashMap<>(16);
            QFilter filter = new QFilter("masterid", "in", entry.getValue());
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", entry.getKey());
            DynamicObject[] rows = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid",
                    new QFilter[] {filter, orgFilter});
            for (DynamicObject row : rows) {
                DynamicObject master = row.getDynamicObject("masterid");
                if (master != null) {
                    infos.put((Long) master.getPkValue(), row);
                }
            }
            result.put(entry.getKey(), infos);
        }
        return result;
    }
}
