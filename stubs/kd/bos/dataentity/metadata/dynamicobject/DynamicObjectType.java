// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a record: its name is the entity number (or the entry key) and it learns the keys that records of
 * the type carry.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public LocaleString getDisplayName() {
        String caption = kd.bos.store.Metadata.form(name).getString("caption");
        return new LocaleString(caption == null ? name : caption);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public void learn(String key) {
        if (!properties.containsKey(key)) {
            properties.put(key, new DynamicProperty(key));
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
