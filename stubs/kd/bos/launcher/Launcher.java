// Stand-in for the host platform (kd.bos): the host's start, a command-line launcher; not the platform.
package kd.bos.launcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertEngine;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportEngine;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.Convert;
import kd.bos.store.Metadata;
import kd.bos.store.Ref;
import kd.bos.store.Store;

/**
 * The host's start: loads the records of a data file into the store, runs one operation (push, import), and prints
 * the result and then, as JSON, every record the run created or changed.
 * <pre>
 * &lt;data.json&gt; operate &lt;form&gt; &lt;op&gt; &lt;id&gt;... [--option key=value]...
 * &lt;data.json&gt; push &lt;source form&gt; &lt;target form&gt; &lt;rule id&gt; &lt;id&gt;... [--param key=value]...
 * &lt;data.json&gt; import &lt;form&gt; &lt;rows.json&gt;
 * </pre>
 */
public class Launcher {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: <data.json> operate <form> <op> <id>... [--option key=value]...\n"
                    + "       <data.json> push <source form> <target form> <rule id> <id>... [--param key=value]...\n"
                    + "       <data.json> import <form> <rows.json>");
            System.exit(2);
        }
        System.out.print(run(args));
    }

    /** Runs one command of the start and gives back what it prints. */
    public static String run(String... args) {
        try {
            load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + args[0] + ": " + e.getMessage(), e);
        }
        List<String> words = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                String[] kv = args[++i].split("=", 2);
                options.put(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                words.add(args[i]);
            }
        }
        StringBuilder out = new StringBuilder();
        switch (args[1]) {
            case "operate":
                OperateOption option = OperateOption.create();
                options.forEach(option::setVariableValue);
                List<Object> ids = new ArrayList<>();
                for (String id : words.subList(2, words.size())) {
                    ids.add(Long.parseLong(id));
                }
                print(out, OperationServiceHelper.executeOperate(words.get(1), words.get(0), ids.toArray(), option));
                break;
            case "push":
                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber(words.get(0));
                pushArgs.setTargetEntityNumber(words.get(1));
                pushArgs.setRuleId(words.get(2));
                for (String id : words.subList(3, words.size())) {
                    pushArgs.getSelectedRows().add(new ListSelectedRow(Long.parseLong(id)));
                }
                options.forEach(pushArgs::addCustomParam);
                ConvertOperationResult pushed = ConvertServiceHelper.push(pushArgs);
                out.append("success: ").append(pushed.isSuccess()).append('\n');
                if (!pushed.isSuccess()) {
                    out.append("message: ").append(pushed.getMessage()).append('\n');
                }
                out.append("targets (not saved): ").append(JSON.toJSONString(json(pushed.loadTargetDataObjects(null, null)),
                        SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteBigDecimalAsPlain)).append('\n');
                break;
            case "import":
                ImportLogger logger;
                try {
                    logger = ImportEngine.execute(words.get(0),
                            new String(Files.readAllBytes(Paths.get(words.get(1))), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + words.get(1) + ": " + e.getMessage(), e);
                }
                out.append("success: ").append(logger.getFailCount() == 0).append('\n');
                out.append("saved: ").append(logger.getSavedIds()).append('\n');
                out.append("failed: ").append(logger.getFailCount()).append(", rows: ").append(logger.getTotalRows()).append('\n');
                for (String message : logger.getMessages()) {
                    out.append("message: ").append(message).append('\n');
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + args[1]);
        }
        out.append(JSON.toJSONString(changes(), SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteBigDecimalAsPlain)).append('\n');
        return out.toString();
    }

    /** Prints an operation's result: success, success ids, every message. */
    public static void print(StringBuilder out, OperationResult result) {
        out.append("success: ").append(result.isSuccess()).append('\n');
        out.append("successPkIds: ").append(result.getSuccessPkIds()).append('\n');
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("message: ").append(info.getMessage()).append('\n');
        }
        if (!result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            out.append("message: ").append(result.getMessage()).append('\n');
        }
    }

    /** Resets the store and loads a data file's context, parameters and records. */
    public static void load(String dataJson) {
        Store.reset();
        DB.reset();
        JSONObject data = JSON.parseObject(dataJson, Feature.OrderedField);
        ConvertEngine.loadLinks(data.getJSONArray("links"));
        JSONObject context = data.getJSONObject("context");
        if (context != null) {
            Store.setContext(context.getLongValue("userId"));
        }
        JSONObject params = data.getJSONObject("parameters");
        if (params != null) {
            Store.parameters().putAll(params);
        }
        JSONObject records = data.getJSONObject("records");
        if (records == null) {
            return;
        }
        for (String entity : records.keySet()) {
            for (Object rec : records.getJSONArray(entity)) {
                Store.put(record(Metadata.type(entity), (JSONObject) rec));
            }
        }
    }

    /** A record of the input format: references, entries, dates, numbers. */
    public static DynamicObject record(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            obj.set(key, value(obj, key, json.get(key)));
        }
        return obj;
    }

    private static Object value(DynamicObject owner, String key, Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$ref")) {
            JSONObject ref = (JSONObject) v;
            Store.learnRef(key, ref.getString("$ref"));
            return new Ref(ref.getString("$ref"), ref.getLongValue("id"));
        }
        if (v instanceof JSONObject) {
            return record(Metadata.entryType(owner.getDataEntityType(), key), (JSONObject) v);
        }
        if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(key);
            for (Object row : (JSONArray) v) {
                rows.add(record(rows.getDynamicObjectType(), (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof Integer) {
            // a row's seq is an int property (callers cast it to int); other whole numbers are ids and longs
            return "seq".equals(key) ? v : (Object) ((Integer) v).longValue();
        }
        if (v instanceof String && Convert.isDateText((String) v)) {
            return Convert.parseDate((String) v);
        }
        return v;
    }

    /** The records the run created or changed, in the input format. */
    public static Map<String, Object> changes() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : Store.changes().entrySet()) {
            List<Object> recs = new ArrayList<>();
            for (Object rec : e.getValue()) {
                recs.add(rec instanceof DynamicObject ? json((DynamicObject) rec) : rec);
            }
            out.put(e.getKey(), recs);
        }
        return out;
    }

    private static Object json(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                Object value = e.getValue();
                if (value instanceof DynamicObject && ((DynamicObject) value).getDataEntityType() instanceof MainEntityType
                        && Convert.toLong(((DynamicObject) value).getPkValue()) != 0L) {
                    value = new Ref(((DynamicObject) value).getDataEntityType().getName(), Convert.toLong(((DynamicObject) value).getPkValue()));
                }
                m.put(e.getKey(), json(value));
            }
            return m;
        }
        if (v instanceof Ref) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("$ref", ((Ref) v).entity);
            m.put("id", ((Ref) v).id);
            return m;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(json(o));
            }
            return list;
        }
        if (v instanceof Date) {
            return Convert.formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros();
        }
        return v;
    }
}
