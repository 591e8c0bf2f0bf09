// Internals of the host stand-in (stubs/kd/bos): no package of the host platform; the stand-in's own store and engines.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * The operation engine: runs one operation the host's way, with the plug-ins and validators the metadata binds to
 * the form and key, rolling the store back when the transaction throws.
 */
public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String op, String entity, Object[] pksOrRecords, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            return execute(op, entity, pksOrRecords, option, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
    }

    private static OperationResult execute(String op, String entity, Object[] pksOrRecords, OperateOption option,
            OperationResult result) {
        option = option == null ? OperateOption.create() : option;
        MainEntityType type = Metadata.type(entity);
        List<DynamicObject> records = new ArrayList<>();
        Map<DynamicObject, Map<String, String>> taken = new IdentityHashMap<>();
        for (Object item : pksOrRecords == null ? new Object[0] : pksOrRecords) {
            DynamicObject rec = item instanceof DynamicObject ? (DynamicObject) item : Store.find(entity, item);
            if (rec == null) {
                result.addErrorInfo(new ValidationErrorInfo("", item, 0, 0, "exists", "",
                        "数据不存在：" + item, ErrorLevel.Error));
                continue;
            }
            DynamicObject stored = item instanceof DynamicObject ? Store.find(entity, rec.getPkValue()) : rec;
            taken.put(rec, prints(stored == null ? rec : stored));
            Store.assignIds(rec);
            records.add(rec);
        }
        JSONObject binding = Metadata.operation(entity, op);
        String effect = binding.getString("effect");
        effect = effect == null ? op : effect;
        String name = binding.getString("name");
        name = name == null ? op : name;

        DynamicObject[] all = records.toArray(new DynamicObject[0]);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : binding.getJSONArray("plugins").toJavaList(String.class)) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) instance(cls);
            p.initialize(type, option, result, all);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (String cls : binding.getJSONArray("validators").toJavaList(String.class)) {
            validators.add((AbstractValidator) instance(cls));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(all);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addValidators);
        }
        validators.addAll(addValidators.getValidators());

        ExtendedDataEntity[] rows = new ExtendedDataEntity[all.length];
        for (int i = 0; i < all.length; i++) {
            rows[i] = new ExtendedDataEntity(all[i], i);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.initialize(entity, op, name, option, rows);
            v.validate();
            for (ValidationErrorInfo info : v.getMessages()) {
                result.addErrorInfo(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(info.getPkValue());
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        List<ExtendedDataEntity> validRows = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            if (!failed.contains(row.getBillPkId())) {
                valid.add(row.getDataEntity());
                validRows.add(row);
            }
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(type, option, result, data);
        }
        Object snapshot = Store.snapshot();
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(op, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.cancel) {
                    Store.restore(snapshot);
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            setStatus(effect, data);
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(op, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            applyEffect(effect, entity, data, taken);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(op, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(op, data, validRows);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** The status an operation gives, set on the records before its transaction begins, as the plug-ins read it. */
    private static void setStatus(String effect, DynamicObject[] data) {
        for (DynamicObject d : data) {
            switch (effect) {
                case "submit":
                    d.set("billstatus", "B");
                    break;
                case "audit":
                    d.set("billstatus", "C");
                    d.set("auditor", Store.resolve(new Ref("bos_user", Store.currentUserId())));
                    d.set("auditdate", new Date());
                    break;
                case "unaudit":
                case "unsubmit":
                    d.set("billstatus", "A");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The status effects store the status fields and the fields the plug-ins changed on the records (as the host
     * saves the changed fields of its data packet), not the rest.
     */
    private static void applyEffect(String effect, String entity, DynamicObject[] data,
            Map<DynamicObject, Map<String, String>> taken) {
        for (DynamicObject d : data) {
            switch (effect) {
                case "save":
                    Store.save(d);
                    break;
                case "submit":
                case "unaudit":
                case "unsubmit":
                    Store.saveFields(d, changed(d, taken.get(d), "billstatus"));
                    break;
                case "audit":
                    Store.saveFields(d, changed(d, taken.get(d), "billstatus", "auditor", "auditdate"));
                    break;
                case "delete":
                    Store.delete(entity, d.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    private static String[] changed(DynamicObject d, Map<String, String> before, String... status) {
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(status));
        for (Map.Entry<String, Object> e : d.values().entrySet()) {
            if (before != null && !print(e.getValue()).equals(before.get(e.getKey()))) {
                keys.add(e.getKey());
            }
        }
        return keys.toArray(new String[0]);
    }

    private static Map<String, String> prints(DynamicObject d) {
        Map<String, String> prints = new HashMap<>();
        for (Map.Entry<String, Object> e : d.values().entrySet()) {
            prints.put(e.getKey(), print(e.getValue()));
        }
        return prints;
    }

    /** A value as text to compare: references by id, entry rows field by field. */
    private static String print(Object v) {
        if (v instanceof DynamicObjectCollection) {
            StringBuilder b = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                b.append(print(row)).append(',');
            }
            return b.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType() == null || o.getDataEntityType() instanceof MainEntityType) {
                return "ref:" + Convert.toLong(o.getPkValue());
            }
            Map<String, String> fields = new TreeMap<>();
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                fields.put(e.getKey(), print(e.getValue()));
            }
            return fields.toString();
        }
        if (v instanceof Ref) {
            return "ref:" + ((Ref) v).id;
        }
        if (v instanceof Date) {
            return "date:" + ((Date) v).getTime();
        }
        return String.valueOf(v);
    }

    private static Object instance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls + ": " + e, e);
        }
    }

}
