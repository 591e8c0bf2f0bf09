// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * The in-memory store, by entity number (or the storage a form shares, see Metadata). Keeps records whole, with
 * references as entity + id; tracks what a run created, changed or deleted; holds the run's context and parameters.
 */
public final class Store {
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static LinkedHashSet<String> touched = new LinkedHashSet<>();
    private static Map<String, String> learnedRefs = new HashMap<>();
    private static Map<String, Object> parameters = new HashMap<>();
    private static long userId;
    private static long nextId = 100000000L;

    private Store() {
    }

    public static synchronized void reset() {
        tables = new HashMap<>();
        touched = new LinkedHashSet<>();
        learnedRefs = new HashMap<>();
        parameters = new HashMap<>();
        userId = 0L;
        nextId = 100000000L;
    }

    public static Map<String, Object> parameters() {
        return parameters;
    }

    public static long currentUserId() {
        return userId;
    }

    public static void setContext(long user) {
        userId = user;
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    /** Gives ids to a new record and its new entry rows. */
    public static void assignIds(DynamicObject obj) {
        if (Convert.toLong(obj.values().get("id")) == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static LinkedHashMap<Long, DynamicObject> table(String storage) {
        return tables.computeIfAbsent(storage, k -> new LinkedHashMap<>());
    }

    /** The record of an entity by id, as a fresh copy, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        long key = Convert.toLong(id);
        String view = Metadata.view(entity);
        if (view != null) {
            for (DynamicObject row : all(entity)) {
                if (Convert.toLong(row.getPkValue()) == key) {
                    return row;
                }
            }
            return null;
        }
        DynamicObject rec = table(Metadata.storage(entity)).get(key);
        return rec == null ? null : copyOut(rec, Metadata.type(entity));
    }

    /** Every record of an entity, as fresh copies. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        String view = Metadata.view(entity);
        if (view != null) {
            String[] parts = view.split("\\.");
            for (DynamicObject rec : table(Metadata.storage(parts[0])).values()) {
                DynamicObject bill = copyOut(rec, Metadata.type(parts[0]));
                for (DynamicObject row : bill.getDynamicObjectCollection(parts[1])) {
                    DynamicObject item = copyOut(row, Metadata.type(entity));
                    item.set("billhead", bill);
                    for (Map.Entry<String, Object> a : viewFields(entity).entrySet()) {
                        item.set(a.getKey(), row.get(String.valueOf(a.getValue())));
                    }
                    result.add(item);
                }
            }
            return result;
        }
        String storage = Metadata.storage(entity);
        for (DynamicObject rec : table(storage).values()) {
            if (!storage.equals(entity) && !entity.equals(Convert.toText(rec.values().get("entitytype")))) {
                continue;
            }
            result.add(copyOut(rec, Metadata.type(entity)));
        }
        return result;
    }

    /** Stores a whole record (ids given to it and its new rows first). */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        String view = Metadata.view(entity);
        if (view != null) {
            saveViewRow(obj, view);
            return;
        }
        String storage = Metadata.storage(entity);
        if (Metadata.shared(storage) && obj.values().get("entitytype") == null) {
            obj.set("entitytype", entity);
        }
        long id = Convert.toLong(obj.getPkValue());
        table(storage).put(id, copyIn(obj));
        touched.add(storage + "\u0000" + id);
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Writes only the given fields of a stored record (the whole record if it is not stored yet). */
    public static synchronized void saveFields(DynamicObject obj, String... keys) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = Metadata.view(entity) == null
                ? table(Metadata.storage(entity)).get(Convert.toLong(obj.getPkValue())) : null;
        if (stored == null) {
            save(obj);
            return;
        }
        for (String key : keys) {
            stored.values().put(key, toStored(obj.getDataEntityType(), key, obj.values().get(key)));
        }
        touched.add(Metadata.storage(entity) + "\u0000" + Convert.toLong(obj.getPkValue()));
    }

    public static synchronized void delete(String entity, Object id) {
        String storage = Metadata.storage(entity);
        long key = Convert.toLong(id);
        if (table(storage).remove(key) != null) {
            touched.add(storage + "\u0000" + key);
        }
    }

    private static void saveViewRow(DynamicObject item, String view) {
        String[] parts = view.split("\\.");
        long id = Convert.toLong(item.getPkValue());
        for (DynamicObject rec : table(Metadata.storage(parts[0])).values()) {
            Object rows = rec.values().get(parts[1]);
            if (!(rows instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                if (Convert.toLong(row.getPkValue()) == id) {
                    for (Map.Entry<String, Object> e : item.values().entrySet()) {
                        if (!"billhead".equals(e.getKey())
                                && !viewFields(item.getDataEntityType().getName()).containsKey(e.getKey())) {
                            row.values().put(e.getKey(), toStored(row.getDataEntityType(), e.getKey(), e.getValue()));
                        }
                    }
                    touched.add(Metadata.storage(parts[0]) + "\u0000" + Convert.toLong(rec.getPkValue()));
                    return;
                }
            }
        }
    }

    /** A view's own names for fields of its rows ("viewfields": view name -> row field), e.g. entryseq -> seq. */
    private static Map<String, Object> viewFields(String entity) {
        Map<String, Object> fields = Metadata.form(entity).getJSONObject("viewfields");
        return fields == null ? new HashMap<>() : fields;
    }

    /** The record a reference points to, or a bare record carrying only its id when the store lacks it. */
    public static synchronized DynamicObject resolve(Ref ref) {
        DynamicObject rec = ref.entity == null ? null : find(ref.entity, ref.id);
        if (rec == null) {
            rec = new DynamicObject(ref.entity == null ? null : Metadata.type(ref.entity));
            rec.values().put("id", ref.id);
        }
        return rec;
    }

    /** The entity a reference field holds: from the metadata, or as learnt from the references seen. */
    public static String refEntity(String entity, String key) {
        String e = Metadata.ref(entity, key);
        return e != null ? e : learnedRefs.get(key);
    }

    private static DynamicObject copyIn(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            c.values().put(e.getKey(), toStored(obj.getDataEntityType(), e.getKey(), e.getValue()));
        }
        return c;
    }

    /** The stored form of a value: references as entity + id (a plain id too, where the field's entity is known). */
    private static Object toStored(DynamicObjectType owner, String key, Object v) {
        if ((v instanceof Long || v instanceof Integer) && ((Number) v).longValue() != 0L && !"id".equals(key)) {
            DynamicObjectType root = owner;
            while (root != null && root.getParent() != null) {
                root = root.getParent();
            }
            String entity = refEntity(root == null ? "" : root.getName(), key);
            return entity == null ? v : new Ref(entity, ((Number) v).longValue());
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicObjectCollection) v).getDynamicObjectType());
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(copyIn(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            long id = Convert.toLong(d.values().get("id"));
            DynamicObjectType t = d.getDataEntityType();
            if (id != 0L && (t == null || t instanceof MainEntityType)) {
                String entity = t == null ? refEntity("", key) : t.getName();
                if (entity != null) {
                    learnedRefs.putIfAbsent(key, entity);
                }
                return new Ref(entity, id);
            }
            return copyIn(d);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** A fresh copy of a stored record, typed as the given type; references stay lazy. */
    public static DynamicObject copyOut(DynamicObject rec, DynamicObjectType type) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : rec.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copyOut(row, rows.getDynamicObjectType()));
                }
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = copyOut(d, Metadata.entryType(type, e.getKey()));
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.set(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    /** Loads a record as the start's input gives it (no run-change tracking). */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        String storage = Metadata.storage(entity);
        if (Metadata.shared(storage) && obj.values().get("entitytype") == null) {
            obj.set("entitytype", entity);
        }
        table(storage).put(Convert.toLong(obj.getPkValue()), copyIn(obj));
    }

    public static void learnRef(String key, String entity) {
        learnedRefs.putIfAbsent(key, entity);
    }

    /** Records created or changed by the run (by their stored type), and the ids deleted. */
    public static synchronized Map<String, List<Object>> changes() {
        Map<String, List<Object>> out = new LinkedHashMap<>();
        for (String t : touched) {
            String[] p = t.split("\u0000");
            DynamicObject rec = table(p[0]).get(Long.parseLong(p[1]));
            String name = rec == null ? p[0] : rec.getDataEntityType().getName();
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(rec == null ? (Object) ("deleted " + p[1]) : rec);
        }
        return out;
    }

    /** A copy of the whole store, for rolling back. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> t : tables.entrySet()) {
            LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copyIn(r.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        return new Object[] {copy, new LinkedHashSet<>(touched)};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>) s[0];
        touched = (LinkedHashSet<String>) s[1];
    }
}
