// Stand-in replacement for the remote service bd/mpdm IMrTypeConfigModelService (maintenance type levels).
package kd.bd.mpdm.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Maintenance types (mpdm_mrtype) name their parent types in fields that refer to other mpdm_mrtype records
 * (e.g. modelmpdone, the MPD model of an equipment model).
 */
public class IMrTypeConfigModelService {

    /**
     * For every id asked: parent-type field key to the parent's id (an empty map for an unknown id).
     */
    public Map<Long, Map<String, Long>> getParentTypesMap(List<Long> typeIds) {
        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        for (Long typeId : typeIds) {
            result.put(typeId, new HashMap<>(4));
        }
        if (typeIds.isEmpty()) {
            return result;
        }
        DynamicObject[] types = BusinessDataServiceHelper.load("mpdm_mrtype", "id",
                new QFilter("id", "in", typeIds).toArray());
        for (DynamicObject type : types) {
            Map<String, Long> parents = result.get(type.getLong("id"));
            for (String key : type.getDataEntityType().getProperties().keySet()) {
                Object value = type.get(key);
                if (value instanceof DynamicObject
                        && "mpdm_mrtype".equals(((DynamicObject) value).getDataEntityType().getName())) {
                    parents.put(key, ((DynamicObject) value).getLong("id"));
                }
            }
        }
        return result;
    }
}
