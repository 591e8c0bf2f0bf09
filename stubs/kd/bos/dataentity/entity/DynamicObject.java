// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.Convert;
import kd.bos.store.Metadata;
import kd.bos.store.Ref;
import kd.bos.store.Store;

/**
 * A record: values by key with no schema. An entry key holds a DynamicObjectCollection; a value that belongs to
 * another entity is a reference, resolved from the store when read.
 */
public class DynamicObject implements IDataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The stand-in keeps no parent: a row is reached through its entry. */
    public void setParent(Object parent) {
    }

    /** The raw values, as the store keeps them (stand-in internal). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || (type != null && type.getProperties().containsKey(key));
    }

    public Object get(String key) {
        if (key == null) {
            return null;
        }
        key = key.trim();
        Object v = values.get(key);
        if (v instanceof Ref) {
            v = Store.resolve((Ref) v);
            values.put(key, v);
            return v;
        }
        if (v == null && !values.containsKey(key)) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = get(key.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
            }
            // "<reference>_id": the id of the reference
            String ref = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
            if (ref != null && values.containsKey(ref)) {
                Object head = values.get(ref);
                return head instanceof Ref ? (Object) ((Ref) head).id
                        : head instanceof DynamicObject ? ((DynamicObject) head).getPkValue() : head;
            }
            // "<entry>_lk" / "billhead_lk": the conversion link rows every bill and entry row carries
            if (type != null && (Metadata.isEntry(type, key) || key.endsWith("_lk"))) {
                return getDynamicObjectCollection(key);
            }
        }
        return v;
    }

    public void set(String key, Object value) {
        key = key.trim();
        if (type != null && value != null && !(value instanceof String) && Metadata.isText(type, key)) {
            value = Convert.toText(value);
        }
        if (value instanceof DynamicObjectCollection && type != null) {
            Metadata.markEntry(type, key);
        }
        if (type != null) {
            type.learn(key);
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || Convert.toLong(v) == 0L) {
            return null;
        }
        String entity = type == null ? null : Store.refEntity(type.getName(), key);
        return Store.resolve(new Ref(entity, Convert.toLong(v)));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        key = key.trim();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.entryType(type, key));
        set(key, rows);
        return rows;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? "" : Convert.toText(v);
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String key) {
        return Convert.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) Convert.toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return Convert.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = Convert.toDecimal(get(key));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String key) {
        return Convert.toDate(get(key));
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(getString(key));
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
