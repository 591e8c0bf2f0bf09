// Stand-in replacement for the other application's library (kd.bd.mpdm): JSON helpers.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * JSON helpers for id lists passed in operation options.
 */
public class JsonUtils {

    /** A JSON array of ids as Longs; an empty list for a blank text. */
    public static List<Long> jsonToList(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, Long.class);
    }
}
