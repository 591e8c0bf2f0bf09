// Stand-in replacement for the remote service bd/mpdm StateService (state-control rules of base data).
package kd.bd.mpdm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A record's state (field prjstate) carries its control rules in the entry bcentry: bcbill (the bill entity),
 * bcoperationobject (the operation, e.g. bar_submit, transmit) and bcmethod (a JSON text such as
 * {"opkey":"validation"}).
 */
public class StateService {

    /**
     * Under key "data": record id to the rules of its current state; records without rules are left out.
     */
    public Map<String, Map<Long, List<Map<String, String>>>> getStateControlRules(String entityNumber, Set<Long> ids) {
        Map<Long, List<Map<String, String>>> data = new HashMap<>(16);
        DynamicObject[] records = BusinessDataServiceHelper.load(entityNumber, "id,prjstate",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject record : records) {
            DynamicObject state = record.getDynamicObject("prjstate");
            if (state == null) {
                continue;
            }
            List<Map<String, String>> rules = new ArrayList<>();
            for (DynamicObject row : state.getDynamicObjectCollection("bcentry")) {
                Map<String, String> rule = new HashMap<>(4);
                rule.put("bcbill", row.getString("bcbill"));
                rule.put("bcoperationobject", row.getString("bcoperationobject"));
                rule.put("bcmethod", row.getString("bcmethod"));
                rules.add(rule);
            }
            if (!rules.isEmpty()) {
                data.put(record.getLong("id"), rules);
            }
        }
        Map<String, Map<Long, List<Map<String, String>>>> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
