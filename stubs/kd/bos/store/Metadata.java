// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
package kd.bos.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * The product metadata the host reads: every file under the classpath folder metadata/, merged in file-name order.
 * Sections: "forms" (storage, view, refs by form), "operations" (plug-ins and validators by form and operation
 * key, "*" for every operation), and any other section by key (e.g. "convertRules").
 */
public final class Metadata {
    private static JSONObject merged;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Set<String> ENTRIES = new HashSet<>();

    private Metadata() {
    }

    public static synchronized JSONObject all() {
        if (merged == null) {
            merged = new JSONObject();
            for (String text : readFiles()) {
                merge(JSON.parseObject(text, Feature.OrderedField));
            }
        }
        return merged;
    }

    /** A top-level section, e.g. "convertRules"; never null. */
    public static JSONObject section(String name) {
        JSONObject s = all().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    public static JSONObject form(String entity) {
        JSONObject f = section("forms").getJSONObject(entity);
        return f == null ? new JSONObject() : f;
    }

    public static String storage(String entity) {
        String s = form(entity).getString("storage");
        return s == null ? entity : s;
    }

    /** Whether other forms are kept in this form's storage. */
    public static boolean shared(String storage) {
        for (Object form : section("forms").values()) {
            if (form instanceof JSONObject && storage.equals(((JSONObject) form).getString("storage"))) {
                return true;
            }
        }
        return false;
    }

    public static String view(String entity) {
        return form(entity).getString("view");
    }

    public static String ref(String entity, String key) {
        JSONObject refs = form(entity).getJSONObject("refs");
        return refs == null ? null : refs.getString(key);
    }

    /** Whether a field is text (a form's "texts": "field" or "entry.field"): a value set into it is kept as text. */
    public static boolean isText(DynamicObjectType type, String key) {
        String path = key;
        DynamicObjectType t = type;
        while (t.getParent() != null) {
            path = t.getName() + "." + path;
            t = t.getParent();
        }
        JSONArray texts = form(t.getName()).getJSONArray("texts");
        return texts != null && texts.contains(path);
    }

    /** The binding of one operation: "*" first, then the key's own; plugins, validators, effect, name. */
    public static JSONObject operation(String entity, String op) {
        JSONObject ops = section("operations").getJSONObject(entity);
        JSONObject result = new JSONObject();
        List<String> plugins = new ArrayList<>();
        List<String> validators = new ArrayList<>();
        for (String key : new String[] {"*", op}) {
            JSONObject b = ops == null ? null : ops.getJSONObject(key);
            if (b == null) {
                continue;
            }
            if (b.getJSONArray("plugins") != null) {
                plugins.addAll(b.getJSONArray("plugins").toJavaList(String.class));
            }
            if (b.getJSONArray("validators") != null) {
                validators.addAll(b.getJSONArray("validators").toJavaList(String.class));
            }
            if (!"*".equals(key)) {
                for (String k : b.keySet()) {
                    if (!"plugins".equals(k) && !"validators".equals(k)) {
                        result.put(k, b.get(k));
                    }
                }
            }
        }
        result.put("plugins", plugins);
        result.put("validators", validators);
        return result;
    }

    public static synchronized MainEntityType type(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            t = new MainEntityType(name);
            TYPES.put(name, t);
        }
        return t;
    }

    public static synchronized EntityType entryType(DynamicObjectType parent, String key) {
        if (parent instanceof MainEntityType) {
            Map<String, EntityType> entities = ((MainEntityType) parent).getAllEntities();
            EntityType t = entities.get(key);
            if (t == null) {
                t = new EntityType(key, parent);
                entities.put(key, t);
            }
            return t;
        }
        return new EntityType(key, parent);
    }

    public static synchronized void markEntry(DynamicObjectType type, String key) {
        ENTRIES.add(type.getName() + "." + key);
        entryType(type, key);
    }

    public static synchronized boolean isEntry(DynamicObjectType type, String key) {
        return ENTRIES.contains(type.getName() + "." + key);
    }

    private static void merge(JSONObject file) {
        for (String section : file.keySet()) {
            JSONObject into = merged.getJSONObject(section);
            if (into == null) {
                into = new JSONObject(true);
                merged.put(section, into);
            }
            JSONObject from = file.getJSONObject(section);
            for (String key : from.keySet()) {
                Object value = from.get(key);
                JSONObject old = into.getJSONObject(key);
                if ("operations".equals(section) && old != null) {
                    JSONObject ops = (JSONObject) value;
                    for (String op : ops.keySet()) {
                        JSONObject b = old.getJSONObject(op);
                        if (b == null) {
                            old.put(op, ops.get(op));
                            continue;
                        }
                        for (String k : ops.getJSONObject(op).keySet()) {
                            Object v = ops.getJSONObject(op).get(k);
                            if (v instanceof JSONArray && b.getJSONArray(k) != null) {
                                b.getJSONArray(k).addAll((JSONArray) v);
                            } else {
                                b.put(k, v);
                            }
                        }
                    }
                } else if ("forms".equals(section) && old != null) {
                    JSONObject refs = old.getJSONObject("refs");
                    old.putAll((JSONObject) value);
                    if (refs != null && old.getJSONObject("refs") != refs) {
                        refs.putAll(old.getJSONObject("refs"));
                        old.put("refs", refs);
                    }
                } else {
                    into.put(key, value);
                }
            }
        }
    }

    private static List<String> readFiles() {
        List<String> texts = new ArrayList<>();
        try {
            URL url = Metadata.class.getClassLoader().getResource("metadata");
            if (url == null) {
                return texts;
            }
            List<String> names = new ArrayList<>();
            if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    if (n.startsWith("metadata/") && n.endsWith(".json")) {
                        names.add(n.substring("metadata/".length()));
                    }
                }
            } else {
                String[] files = new File(url.toURI()).list();
                for (String n : files == null ? new String[0] : files) {
                    if (n.endsWith(".json")) {
                        names.add(n);
                    }
                }
            }
            Collections.sort(names);
            for (String n : names) {
                try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + n)) {
                    texts.add(new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata: " + e.getMessage(), e);
        }
        return texts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
