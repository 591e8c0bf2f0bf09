// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Convert;

/**
 * Numbers bills by the code rule of their entity (records of bos_coderule: bizobject = entity number, prefix), from
 * the last serial of each org kept on the rule (entry sequenceentry: orgid, lastserial). No rule, no number (null).
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        String[] numbers = getBatchNumber(entity, obj, orgId, 1);
        return numbers.length == 0 ? null : numbers[0];
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,sequenceentry",
                new QFilter[] {new QFilter("bizobject", "=", entity)});
        if (rule == null) {
            return new String[0];
        }
        long org = org(obj, orgId);
        DynamicObject sequence = null;
        for (DynamicObject row : rule.getDynamicObjectCollection("sequenceentry")) {
            if (row.getLong("orgid") == org) {
                sequence = row;
            }
        }
        if (sequence == null) {
            sequence = rule.getDynamicObjectCollection("sequenceentry").addNew();
            sequence.set("orgid", org);
        }
        int serial = sequence.getInt("lastserial");
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%05d", rule.getString("prefix"), ++serial);
        }
        sequence.set("lastserial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return numbers;
    }

    public static List<String> getNumbers(String entity, List<DynamicObject> objs) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject obj : objs) {
            numbers.add(getNumber(entity, obj, null));
        }
        return numbers;
    }

    private static long org(DynamicObject obj, String orgId) {
        if (orgId != null && !orgId.isEmpty()) {
            return Convert.toLong(orgId);
        }
        if (obj != null && obj.containsProperty("org")) {
            return Convert.toLong(obj.get("org"));
        }
        return 0L;
    }
}
