// Stand-in for the host platform (kd.bos): conversion engine, a plain replacement, not the platform.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.store.Metadata;

/**
 * A convert rule, read from the "convertRules" section of the metadata files:
 * <pre>
 * "convertRules": {
 *   "&lt;rule id&gt;": {
 *     "source": "pom_mftorder",            // source form
 *     "target": "pom_mftorderreport",      // target form
 *     "sourceEntry": "treeentryentity",    // optional: the source entry whose rows are converted
 *     "targetEntry": "sumentry",           // optional: the target entry each source row becomes a row of;
 *                                          //   sourceEntry without targetEntry: one target bill per source row;
 *                                          //   neither: one target bill per source bill
 *     "fields": {"sumentry.mftentryid": "treeentryentity.id", "reportdate": "@today", "professiona": null},
 *                                          // optional: target field (entry fields as "&lt;targetEntry&gt;.key") from a source
 *                                          //   path (entry row fields as "&lt;sourceEntry&gt;.key", dotted paths follow
 *                                          //   references), "@today" (the run's date), "@source" (the source form), null (declared, left empty),
 *                                          //   or a number or boolean (a fixed value; a number in a reference field is an id)
 *     "plugins": ["kd.mmc.pom.opplugin.botp.OrderToOrderReportPlugin"],
 *     "condition": {"sumentry.isautowarehouse": true}  // optional: only source bills/rows whose fields equal these
 *   }
 * }
 * </pre>
 * Same-named fields are copied besides (source header to target header, source row to target row or, one bill
 * per row, to the target header), except id, billno, billstatus, entitytype and the audit stamps.
 */
public class ConvertRule {
    private final String source;
    private final String target;
    private final String sourceEntry;
    private final String targetEntry;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, Object> condition = new LinkedHashMap<>();

    private ConvertRule(JSONObject def) {
        this.source = def.getString("source");
        this.target = def.getString("target");
        this.sourceEntry = blankToNull(def.getString("sourceEntry"));
        this.targetEntry = blankToNull(def.getString("targetEntry"));
        JSONObject f = def.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                fields.put(key, f.get(key));
            }
        }
        JSONArray p = def.getJSONArray("plugins");
        if (p != null) {
            plugins.addAll(p.toJavaList(String.class));
        }
        JSONObject c = def.getJSONObject("condition");
        if (c != null) {
            condition.putAll(c);
        }
    }

    /** The rule with this id; null when there is none. */
    public static ConvertRule find(String ruleId) {
        JSONObject def = ruleId == null ? null : Metadata.section("convertRules").getJSONObject(ruleId);
        return def == null ? null : new ConvertRule(def);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** The rule's own row condition: field path = value. */
    public Map<String, Object> getCondition() {
        return condition;
    }
}
