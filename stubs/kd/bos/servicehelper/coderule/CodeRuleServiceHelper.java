// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.Convert;
import kd.bos.store.Store;

/**
 * Numbers bills by the code rule of their entity (records of bos_coderule: bizobject = entity number, prefix), from a
 * counter per entity and org. No rule, no number (null).
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        String prefix = prefix(entity);
        return prefix == null ? null : Store.nextNumber(prefix, entity, org(obj, orgId));
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String prefix = prefix(entity);
        if (prefix == null) {
            return new String[0];
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Store.nextNumber(prefix, entity, org(obj, orgId));
        }
        return numbers;
    }

    public static List<String> getNumbers(String entity, List<DynamicObject> objs) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject obj : objs) {
            numbers.add(getNumber(entity, obj, null));
        }
        return numbers;
    }

    private static String prefix(String entity) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix",
                new QFilter[] {new QFilter("bizobject", "=", entity)});
        return rule == null ? null : rule.getString("prefix");
    }

    private static String org(DynamicObject obj, String orgId) {
        if (orgId != null && !orgId.isEmpty()) {
            return orgId;
        }
        if (obj != null && obj.containsProperty("org")) {
            return String.valueOf(Convert.toLong(obj.get("org")));
        }
        return "0";
    }
}
