// Stand-in replacement for the other application's library (kd.bd.mpdm): display names of a form's fields.
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.store.Metadata;

/**
 * Field captions come from the form's "captions" map in the product metadata; a field without one shows its key.
 */
public class QueryNameByEntityUtils {

    /** The caption of one field of the entity. */
    public static String queryName(String fieldKey, String entityNumber) {
        JSONObject captions = Metadata.form(entityNumber).getJSONObject("captions");
        String caption = captions == null ? null : captions.getString(fieldKey);
        return caption == null ? fieldKey : caption;
    }

    /**
     * The caption of a field qualified by its entry ("entry caption.field caption") when the captions hold the
     * field under its entry key ("billentry.orderno"); otherwise as queryName.
     */
    public static String queryNameAndEntry(String fieldKey, String entityNumber) {
        JSONObject captions = Metadata.form(entityNumber).getJSONObject("captions");
        if (captions != null) {
            for (String key : captions.keySet()) {
                if (key.endsWith("." + fieldKey)) {
                    String entry = key.substring(0, key.length() - fieldKey.length() - 1);
                    return queryName(entry, entityNumber) + "." + captions.getString(key);
                }
            }
        }
        return queryName(fieldKey, entityNumber);
    }

    /** The display name of an operation of the entity (its "name" in the metadata), or its key. */
    public static String getButtonName(String opKey, String entityNumber) {
        String name = opKey == null ? null : Metadata.operation(entityNumber, opKey).getString("name");
        return name == null ? opKey : name;
    }

    /** Field key to caption, for each key asked. */
    public static Map<String, String> queryNameMap(Set<String> fieldKeys, String entityNumber) {
        Map<String, String> names = new HashMap<>(fieldKeys.size());
        for (String key : fieldKeys) {
            names.put(key, queryName(key, entityNumber));
        }
        return names;
    }
}
