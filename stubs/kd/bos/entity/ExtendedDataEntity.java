// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** A record as validators and convert plug-ins see it: the record, its index, and values the host keeps beside it. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;
    private final Map<String, Object> extras = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return index;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String key) {
        return extras.containsKey(key) ? extras.get(key) : dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        if (extras.containsKey(key)) {
            extras.put(key, value);
        } else {
            dataEntity.set(key, value);
        }
    }

    /** Keeps a value beside the record, such as "ConvertSource" (stand-in internal). */
    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }
}
