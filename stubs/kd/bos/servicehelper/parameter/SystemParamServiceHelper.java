// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.store.Store;

/** System parameters. */
public class SystemParamServiceHelper {

    /** Whether messages show stack traces: the start's parameter "showstacktrace" (off unless true). */
    public static boolean isShowStackTrace() {
        return Boolean.TRUE.equals(Store.parameters().get("showstacktrace"));
    }

    /**
     * An application parameter from the start's input: "parameters" -> app -> key; when that value is an object
     * keyed by org id, the org's value. Null when not set.
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        Object app = Store.parameters().get(appId);
        Object value = app instanceof Map ? ((Map<?, ?>) app).get(key) : null;
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get(String.valueOf(orgId));
        }
        return value;
    }
}
