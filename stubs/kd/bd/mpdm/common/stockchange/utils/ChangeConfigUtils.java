// Stand-in replacement for the other application's library (kd.bd.mpdm): the change configuration.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the change configuration: which entry fields of a bill a change bill may change. The
 * configuration is kept in mpdm_changeconfig records ({entitynumber, entrykey, fieldentry: [{fieldkey}]}).
 */
public class ChangeConfigUtils {

    /**
     * The bare keys of the configured entry fields of the entity's entry, in configuration order;
     * empty when nothing is configured.
     */
    public static Set<String> getAllEntryFields(String entityNumber, String entryKey) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and(new QFilter("entrykey", "=", entryKey));
        DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_changeconfig", "fieldentry.fieldkey",
            filter.toArray());
        Set<String> fields = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            String field = row.getString("fieldentry.fieldkey");
            if (field != null && !field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
