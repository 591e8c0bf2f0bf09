// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialization; whole numbers read back as Long, as the host's ids are. */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> cls) {
        return (T) longs(JSON.parseObject(text, cls));
    }

    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), longs(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            Collection<Object> c = v instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                c.add(longs(o));
            }
            return c;
        }
        return v;
    }
}
