// Stand-in replacement for the other application's library (kd.bd.mpdm): the select list of a whole bill.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Work-order splitting helpers: only the select list of every property of a bill.
 */
public class OrderSpliteService {

    /**
     * A comma list of the bill's header fields and of the fields of the given entries ("entry.field"), as known
     * to the entity's type.
     */
    public static String getBillAllPropers(String entityNumber, String[] entryKeys) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> fields = new ArrayList<>(type.getFields().keySet());
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        for (String entryKey : entryKeys) {
            fields.add(entryKey + ".id");
            EntityType entryType = type.getAllEntities().get(entryKey);
            if (entryType != null) {
                for (String key : entryType.getProperties().keySet()) {
                    if (!"id".equals(key)) {
                        fields.add(entryKey + "." + key);
                    }
                }
            }
        }
        return String.join(",", fields);
    }
}
