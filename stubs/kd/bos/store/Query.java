// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filtering and flat queries over the store. A record is looked at once per combination of the entry rows that the
 * paths name (a left join), so that conditions on one entry are checked against the same entry row.
 */
public final class Query {

    private Query() {
    }

    /** Whole records of the entity that some entry-row combination matches. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> paths = paths(filters, null);
        for (DynamicObject rec : Store.all(entity)) {
            for (Map<String, DynamicObject> b : bindings(rec, chains(rec, paths))) {
                if (matches(rec, b, filters)) {
                    out.add(rec);
                    break;
                }
            }
        }
        return out;
    }

    /** Flat rows of the selected fields (key: alias or path), one per matching entry-row combination. */
    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] p = f.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            fields.add(new String[] {p[0], p[p.length - 1]});
        }
        List<String> selected = new ArrayList<>();
        for (String[] f : fields) {
            selected.add(f[0]);
        }
        List<String> paths = paths(filters, selected);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject rec : Store.all(entity)) {
            List<String> chains = chains(rec, paths);
            boolean perRow = false;
            for (String s : selected) {
                for (String c : chains) {
                    perRow |= s.startsWith(c + ".") || s.equals(c);
                }
            }
            for (Map<String, DynamicObject> b : bindings(rec, chains)) {
                if (!matches(rec, b, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] f : fields) {
                    row.put(f[1], read(rec, b, f[0]));
                }
                out.add(row);
                if (!perRow) {
                    break;
                }
            }
        }
        sort(out, orderBy);
        return out;
    }

    private static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Map<String, Object>> c = (x, y) -> Convert.compare(x.get(p[0]), y.get(p[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static boolean matches(DynamicObject rec, Map<String, DynamicObject> b, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> read(rec, b, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> paths(QFilter[] filters, List<String> selected) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        if (selected != null) {
            paths.addAll(selected);
        }
        return paths;
    }

    /** The entry chains (path prefixes that hold rows) the given paths cross, outermost first. */
    private static List<String> chains(DynamicObject rec, List<String> paths) {
        List<String> chains = new ArrayList<>();
        for (String path : paths) {
            Object cur = rec;
            String prefix = "";
            for (String seg : path.split("\\.")) {
                if (!(cur instanceof DynamicObject)) {
                    break;
                }
                prefix = prefix.isEmpty() ? seg.trim() : prefix + "." + seg.trim();
                Object v = ((DynamicObject) cur).get(seg.trim());
                if (v instanceof DynamicObjectCollection) {
                    if (!chains.contains(prefix)) {
                        chains.add(prefix);
                    }
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    v = rows.isEmpty() ? null : rows.get(0);
                }
                cur = v;
            }
        }
        chains.sort(Comparator.comparingInt(c -> c.split("\\.").length));
        return chains;
    }

    /** Every combination of the rows of the given entry chains (a chain with no rows binds null). */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject rec, List<String> chains) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String chain : chains) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                Object v = walk(rec, b, chain, true);
                if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(chain, row);
                        next.add(nb);
                    }
                } else {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(chain, null);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    /** The value at a path under one entry-row combination; a record value reads as its id. */
    public static Object read(DynamicObject rec, Map<String, DynamicObject> b, String path) {
        Object cur = walk(rec, b, path, false);
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    /** Walks a path, taking bound entry rows; raw: the path's own rows stay a collection, else the first row. */
    private static Object walk(DynamicObject rec, Map<String, DynamicObject> b, String path, boolean raw) {
        Object cur = rec;
        String prefix = "";
        for (String seg : path.split("\\.")) {
            seg = seg.trim();
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (b.containsKey(prefix) && !(raw && prefix.equals(path))) {
                cur = b.get(prefix);
                continue;
            }
            cur = ((DynamicObject) cur).get(seg);
            if (!raw && cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
        }
        return cur;
    }
}
