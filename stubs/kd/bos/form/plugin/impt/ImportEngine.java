// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.Metadata;
import kd.bos.store.Store;

/**
 * The plain import engine. The file is JSON: {"captions": {field key: column caption}, "bills": [bill, ...]} (or just
 * the array of bills); a bill holds header field keys and, per entry key, an array of row objects, values written as
 * in the start's data file. Bill after bill takes one file row per entry row (at least one), counting from 1. The
 * form's import plug-ins (metadata section "imports": {form: {"plugins": [...]}}) get the bills in beforeSave; each
 * bill they keep is saved with the form's save operation: as a new bill, or, for override import, merged into the
 * stored bill its key fields match (header keys given, rows with an id merged into that row, rows without one added).
 */
public final class ImportEngine {

    private ImportEngine() {
    }

    public static ImportLogger execute(String formId, String fileJson) {
        Object file = JSON.parse(fileJson, Feature.OrderedField);
        JSONObject captions = file instanceof JSONObject ? ((JSONObject) file).getJSONObject("captions") : null;
        JSONArray bills = file instanceof JSONObject ? ((JSONObject) file).getJSONArray("bills") : (JSONArray) file;
        captions = captions == null ? new JSONObject() : captions;

        List<BatchImportPlugin> plugins = new ArrayList<>();
        JSONObject binding = Metadata.section("imports").getJSONObject(formId);
        JSONArray names = binding == null ? null : binding.getJSONArray("plugins");
        for (String name : names == null ? new ArrayList<String>() : names.toJavaList(String.class)) {
            try {
                plugins.add((BatchImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("import plug-in " + name + ": " + e, e);
            }
        }
        if (plugins.isEmpty()) {
            plugins.add(new BatchImportPlugin());
        }
        for (BatchImportPlugin p : plugins) {
            p.setBillFormId(formId);
        }

        List<ImportBillData> billdatas = new ArrayList<>();
        int row = 1;
        for (Object bill : bills == null ? new JSONArray() : bills) {
            JSONObject data = JSON.parseObject(JSON.toJSONString(bill), Feature.OrderedField);
            ImportEntityMapping mapping = new ImportEntityMapping();
            int rows = 1;
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (e.getValue() instanceof JSONArray) {
                    ImportEntityMapping entryMapping = new ImportEntityMapping();
                    for (Object r : (JSONArray) e.getValue()) {
                        for (String key : ((JSONObject) r).keySet()) {
                            String caption = captions.getString(e.getKey() + "." + key);
                            entryMapping.getCols().put(key, new ImportEntityMapping.ColInfo(e.getKey() + "." + key,
                                    caption != null ? caption : captions.getString(key) != null ? captions.getString(key) : key));
                        }
                    }
                    mapping.getEntries().put(e.getKey(), entryMapping);
                    rows = Math.max(rows, ((JSONArray) e.getValue()).size());
                } else {
                    String caption = captions.getString(e.getKey());
                    mapping.getCols().put(e.getKey(), new ImportEntityMapping.ColInfo(e.getKey(), caption != null ? caption : e.getKey()));
                }
            }
            billdatas.add(new ImportBillData(data, row, row + rows - 1, mapping));
            row += rows;
        }

        ImportLogger logger = new ImportLogger();
        for (BatchImportPlugin p : plugins) {
            p.beforeSave(billdatas, logger);
        }
        boolean override = ImportStartData.ImportStartTypeEnum.OVERRIDE.getType().equals(plugins.get(0).getDefaultImportType());
        String[] keyFields = plugins.get(0).getDefaultKeyFields().split(",");
        MainEntityType type = Metadata.type(formId);
        for (ImportBillData bill : billdatas) {
            if (bill.isEmpty()) {
                continue;
            }
            int rows = bill.getEndIndex() - bill.getStartIndex() + 1;
            String error = null;
            DynamicObject target;
            if (override) {
                target = match(formId, keyFields, bill.getData());
                error = target == null ? String.format("没有与%s匹配的已有单据，无法覆盖引入。", matchText(keyFields, bill.getData())) : merge(target, bill.getData());
            } else {
                target = Launcher.record(type, bill.getData());
            }
            OperationResult result = null;
            if (error == null) {
                result = OperationServiceHelper.executeOperate("save", formId, new Object[] {target}, OperateOption.create());
            }
            if (result != null && result.isSuccess()) {
                logger.saved(target.getPkValue());
                logger.signTotalRow(rows);
                continue;
            }
            if (error != null) {
                logger.log(bill.getStartIndex(), error);
            } else {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    logger.log(bill.getStartIndex(), info.getMessage());
                }
                if (result.getAllErrorOrValidateInfo().isEmpty()) {
                    logger.log(bill.getStartIndex(), result.getMessage());
                }
            }
            logger.fail();
            logger.signTotalRow(rows);
        }
        return logger;
    }

    /** The stored bill whose key fields equal the bill's, or null (also when a key field is not given). */
    private static DynamicObject match(String formId, String[] keyFields, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields) {
            Object value = data.get(key.trim());
            if (value == null || value.toString().isEmpty()) {
                return null;
            }
            filters.add(new QFilter(key.trim(), "=", value instanceof JSONObject ? ((JSONObject) value).get("id") : value));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(formId, "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : Store.find(formId, found[0].getPkValue());
    }

    private static String matchText(String[] keyFields, JSONObject data) {
        StringBuilder sb = new StringBuilder();
        for (String key : keyFields) {
            sb.append(sb.length() == 0 ? "" : ",").append(key.trim()).append('=').append(data.get(key.trim()));
        }
        return sb.toString();
    }

    /** Merges the bill's data into the stored bill; an error text when a row id is not one of its rows. */
    private static String merge(DynamicObject target, JSONObject data) {
        JSONObject header = new JSONObject(true);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (!(e.getValue() instanceof JSONArray)) {
                header.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> v : Launcher.record(target.getDataEntityType(), header).values().entrySet()) {
            target.set(v.getKey(), v.getValue());
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (!(e.getValue() instanceof JSONArray)) {
                continue;
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
            for (Object r : (JSONArray) e.getValue()) {
                DynamicObject given = Launcher.record(rows.getDynamicObjectType(), (JSONObject) r);
                Object id = ((JSONObject) r).get("id");
                if (id == null || id.toString().isEmpty()) {
                    if (!given.values().containsKey("seq")) {
                        given.set("seq", (long) rows.size() + 1);
                    }
                    rows.add(given);
                    continue;
                }
                DynamicObject stored = null;
                for (DynamicObject old : rows) {
                    if (old.getPkValue().toString().equals(id.toString())) {
                        stored = old;
                    }
                }
                if (stored == null) {
                    return String.format("分录%s没有内码为%s的行，无法覆盖引入。", e.getKey(), id);
                }
                for (Map.Entry<String, Object> v : given.values().entrySet()) {
                    stored.set(v.getKey(), v.getValue());
                }
            }
        }
        return null;
    }
}
