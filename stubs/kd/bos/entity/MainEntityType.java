// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The type of a bill or base data: its name is the entity number. */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name, null);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public Map<String, Object> getFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String key : getProperties().keySet()) {
            if (!entities.containsKey(key)) {
                fields.put(key, getProperties().get(key));
            }
        }
        return fields;
    }

    public DynamicProperty getPrimaryKey() {
        return new DynamicProperty("id");
    }
}
