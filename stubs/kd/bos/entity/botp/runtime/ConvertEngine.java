// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.store.Metadata;
import kd.bos.store.Store;

/**
 * Runs one push: loads the selected source bills, keeps the rows that pass the plug-ins' row conditions, builds the
 * target bills (not saved) by the rule, raises the convert plug-ins' events in the host's order, and records the
 * links in t_botp_billtracker and t_&lt;target storage&gt;_tc.
 */
public final class ConvertEngine {
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "seq", "billno", "billstatus",
            "entitytype", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    private ConvertEngine() {
    }

    public static ConvertOperationResult push(ConvertArgs args) {
        ConvertRule rule = ConvertRule.find(args.getRuleId());
        if (rule == null || (args.getSourceEntityNumber() != null && !rule.getSource().equals(args.getSourceEntityNumber()))
                || (args.getTargetEntityNumber() != null && !rule.getTarget().equals(args.getTargetEntityNumber()))) {
            return new ConvertOperationResult(false, String.format("没有从%s到%s的转换规则%s。", args.getSourceEntityNumber(),
                    args.getTargetEntityNumber(), args.getRuleId() == null ? "" : args.getRuleId()), null);
        }
        try {
            return run(rule, args);
        } catch (KDBizException ex) {
            return new ConvertOperationResult(false, ex.getMessage(), null);
        }
    }

    private static ConvertOperationResult run(ConvertRule rule, ConvertArgs args) {
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(rule.getSource());
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.getTarget());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setContext(srcType, tgtType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("convert plug-in " + name + ": " + ex, ex);
            }
        }
        InitVariableEventArgs initArgs = new InitVariableEventArgs(args);
        plugins.forEach(p -> p.initVariable(initArgs));
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs();
        plugins.forEach(p -> p.beforeBuildRowCondition(rowArgs));
        AfterBuildRowConditionEventArgs afterRowArgs = new AfterBuildRowConditionEventArgs();
        plugins.forEach(p -> p.afterBuildRowCondition(afterRowArgs));
        BeforeBuildGroupModeEventArgs groupArgs = new BeforeBuildGroupModeEventArgs();
        plugins.forEach(p -> p.beforeBuildGroupMode(groupArgs));
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));
        BeforeGetSourceDataEventArgs beforeSourceArgs = new BeforeGetSourceDataEventArgs();
        plugins.forEach(p -> p.beforeGetSourceData(beforeSourceArgs));

        List<Object[]> groups = sourceGroups(rule, args, rowArgs);
        AfterGetSourceDataEventArgs afterSourceArgs = new AfterGetSourceDataEventArgs();
        plugins.forEach(p -> p.afterGetSourceData(afterSourceArgs));
        if (groups.isEmpty()) {
            String desc = rowArgs.getCustFilterDesc();
            return new ConvertOperationResult(false, "没有满足转换规则条件的源单数据" + (desc == null ? "。" : "：" + desc), null);
        }

        BeforeCreateTargetEventArgs beforeTargetArgs = new BeforeCreateTargetEventArgs();
        plugins.forEach(p -> p.beforeCreateTarget(beforeTargetArgs));
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String field : queryArgs.getSrcFields()) {
            fldProperties.put(field, new DynamicProperty(field));
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<Object[]> links = new ArrayList<>();
        for (Object[] group : groups) {
            targets.add(buildTarget(rule, tgtType, group, targetSet, fldProperties, links, targets.size()));
        }
        AfterCreateTargetEventArgs afterTargetArgs = new AfterCreateTargetEventArgs();
        plugins.forEach(p -> p.afterCreateTarget(afterTargetArgs));
        AfterFieldMappingEventArgs mappingArgs = new AfterFieldMappingEventArgs(targetSet);
        plugins.forEach(p -> p.afterFieldMapping(mappingArgs));
        BeforeCreateLinkEventArgs beforeLinkArgs = new BeforeCreateLinkEventArgs();
        plugins.forEach(p -> p.beforeCreateLink(beforeLinkArgs));
        AfterCreateLinkEventArgs afterLinkArgs = new AfterCreateLinkEventArgs();
        plugins.forEach(p -> p.afterCreateLink(afterLinkArgs));
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(targetSet, fldProperties);
        plugins.forEach(p -> p.afterConvert(convertArgs));
        writeLinks(rule, links);
        return new ConvertOperationResult(true, null, targets);
    }

    /** Each group: {source bill, its source rows (empty without a source entry)}, one group per target bill. */
    private static List<Object[]> sourceGroups(ConvertRule rule, ConvertArgs args, BeforeBuildRowConditionEventArgs rowArgs) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        String entry = rule.getSourceEntry();
        Set<Long> passing = null;
        List<QFilter> filters = new ArrayList<>(rowArgs.getCustQFilters());
        rule.getCondition().forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        if (!filters.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
            passing = new HashSet<>();
            String key = entry == null ? "id" : entry + ".id";
            for (DynamicObject row : QueryServiceHelper.query(rule.getSource(), key, filters.toArray(new QFilter[0]))) {
                passing.add(row.getLong(key));
            }
        }
        List<Object[]> groups = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(rule.getSource()))) {
            if (entry == null) {
                if (passing == null || passing.contains(bill.getLong("id"))) {
                    groups.add(new Object[] {bill, new ArrayList<DynamicObject>()});
                }
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (passing == null || passing.contains(row.getLong("id"))) {
                    rows.add(row);
                }
            }
            if (rule.getTargetEntry() != null) {
                if (!rows.isEmpty()) {
                    groups.add(new Object[] {bill, rows});
                }
            } else {
                for (DynamicObject row : rows) {
                    groups.add(new Object[] {bill, new ArrayList<>(Arrays.asList(row))});
                }
            }
        }
        return groups;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject buildTarget(ConvertRule rule, MainEntityType tgtType, Object[] group, ExtendedDataEntitySet targetSet,
            Map<String, DynamicProperty> fldProperties, List<Object[]> links, int index) {
        DynamicObject bill = (DynamicObject) group[0];
        List<DynamicObject> rows = (List<DynamicObject>) group[1];
        DynamicObject target = new DynamicObject(tgtType);
        target.set("id", Store.newId());
        copySameNamed(bill, target);
        String tgtEntry = rule.getTargetEntry();
        if (tgtEntry == null && !rows.isEmpty()) {
            copySameNamed(rows.get(0), target);
        }
        target.set("billstatus", "A");
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject row : rows) {
            sources.add(sourceRow(rule, bill, row, fldProperties));
        }
        if (rows.isEmpty()) {
            sources.add(sourceRow(rule, bill, null, fldProperties));
        }
        Long srcMain = ConvertMetaServiceHelper.loadMainTableDefine(rule.getSource()).getTableId();
        Long tgtMain = ConvertMetaServiceHelper.loadMainTableDefine(rule.getTarget()).getTableId();
        Long srcTable = rule.getSourceEntry() == null ? srcMain
                : ConvertMetaServiceHelper.loadTableDefine(rule.getSource(), rule.getSourceEntry()).getTableId();
        List<ExtendedDataEntity> rowEntities = new ArrayList<>();
        if (tgtEntry != null) {
            Long tgtTable = ConvertMetaServiceHelper.loadTableDefine(rule.getTarget(), tgtEntry).getTableId();
            DynamicObjectCollection tgtRows = target.getDynamicObjectCollection(tgtEntry);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject tgtRow = tgtRows.addNew();
                tgtRow.set("id", Store.newId());
                tgtRow.set("seq", i + 1);
                copySameNamed(rows.get(i), tgtRow);
                mapFields(rule, tgtEntry + ".", bill, rows.get(i), tgtRow);
                ExtendedDataEntity rowEntity = new ExtendedDataEntity(tgtRow, i);
                rowEntity.putExtra("ConvertSource", new ArrayList<>(Arrays.asList(sources.get(i))));
                rowEntities.add(rowEntity);
                links.add(new Object[] {srcMain, bill.getLong("id"), srcTable, rows.get(i).getLong("id"), tgtMain,
                        target.getLong("id"), tgtTable, tgtRow.getLong("id")});
            }
        } else {
            DynamicObject row = rows.isEmpty() ? null : rows.get(0);
            links.add(new Object[] {srcMain, bill.getLong("id"), srcTable, row == null ? bill.getLong("id") : row.getLong("id"),
                    tgtMain, target.getLong("id"), tgtMain, target.getLong("id")});
        }
        mapFields(rule, null, bill, rows.isEmpty() ? null : rows.get(0), target);
        ExtendedDataEntity billEntity = new ExtendedDataEntity(target, index);
        billEntity.putExtra("ConvertSource", sources);
        targetSet.add(rule.getTarget(), billEntity);
        for (ExtendedDataEntity rowEntity : rowEntities) {
            targetSet.add(tgtEntry, rowEntity);
        }
        return target;
    }

    /** The source row as the plug-ins read it: the header's fields and, for an entry row, the row's ("&lt;entry&gt;.id" its id). */
    private static DynamicObject sourceRow(ConvertRule rule, DynamicObject bill, DynamicObject row, Map<String, DynamicProperty> fldProperties) {
        DynamicObject flat = new DynamicObject(bill.getDataEntityType());
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                flat.values().put(e.getKey(), e.getValue());
            }
        }
        if (row != null) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection) && !"id".equals(e.getKey())) {
                    flat.values().put(e.getKey(), e.getValue());
                }
            }
            flat.values().put(rule.getSourceEntry() + ".id", row.getLong("id"));
        }
        for (String key : flat.values().keySet()) {
            fldProperties.putIfAbsent(key, new DynamicProperty(key));
        }
        return flat;
    }

    private static void copySameNamed(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            String key = e.getKey();
            if (!NOT_COPIED.contains(key) && !(e.getValue() instanceof DynamicObjectCollection) && !key.endsWith("_lk")) {
                to.set(key, e.getValue());
            }
        }
    }

    /** The rule's own field mappings: header ones (prefix null) or those of the target entry (prefix "entry."). */
    private static void mapFields(ConvertRule rule, String prefix, DynamicObject bill, DynamicObject row, DynamicObject to) {
        for (Map.Entry<String, Object> e : rule.getFields().entrySet()) {
            String key = e.getKey();
            boolean entryField = rule.getTargetEntry() != null && key.startsWith(rule.getTargetEntry() + ".");
            if (prefix == null ? entryField : !key.startsWith(prefix)) {
                continue;
            }
            to.set(prefix == null ? key : key.substring(prefix.length()), sourceValue(rule, e.getValue(), bill, row));
        }
    }

    private static Object sourceValue(ConvertRule rule, Object spec, DynamicObject bill, DynamicObject row) {
        if (!(spec instanceof String)) {
            return spec instanceof Integer ? Long.valueOf((Integer) spec) : spec;
        }
        String path = (String) spec;
        if ("@source".equals(path)) {
            return rule.getSource();
        }
        if ("@today".equals(path)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(TimeServiceHelper.now());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        String entry = rule.getSourceEntry();
        if (entry != null && path.startsWith(entry + ".")) {
            return row == null ? null : row.get(path.substring(entry.length() + 1));
        }
        return bill.get(path);
    }

    /**
     * Links given by the start's data file ("links": [{"source": form, "sourceId": id, "target": form, "targetId": id}]),
     * as bill links of bills converted before the run.
     */
    public static void loadLinks(JSONArray links) {
        if (links == null) {
            return;
        }
        for (Object o : links) {
            JSONObject l = (JSONObject) o;
            DB.execute(new DBRoute("sys"), "insert into t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?)",
                    ConvertMetaServiceHelper.loadMainTableDefine(l.getString("source")).getTableId(), l.getLong("sourceId"),
                    ConvertMetaServiceHelper.loadMainTableDefine(l.getString("target")).getTableId(), l.getLong("targetId"));
        }
    }

    /** Bill links (once per source and target bill) and row links of the targets built. */
    private static void writeLinks(ConvertRule rule, List<Object[]> links) {
        DBRoute sys = new DBRoute("sys");
        DBRoute scm = new DBRoute("scm");
        String rowTable = "t_" + Metadata.storage(rule.getTarget()) + "_tc";
        Set<String> billLinks = new LinkedHashSet<>();
        for (Object[] l : links) {
            if (billLinks.add(l[0] + "/" + l[1] + "/" + l[4] + "/" + l[5])) {
                DB.execute(sys, "insert into t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?)",
                        l[0], l[1], l[4], l[5]);
            }
            DB.execute(scm, "insert into " + rowTable + " (fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) values (?, ?, ?, ?, ?, ?)",
                    l[2], l[1], l[3], l[6], l[5], l[7]);
        }
    }
}
