// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.parameter;

/** System parameters. */
public class SystemParamServiceHelper {

    /** Whether messages show stack traces: the start's parameter "showstacktrace" (off unless true). */
    public static boolean isShowStackTrace() {
        return Boolean.TRUE.equals(kd.bos.store.Store.parameters().get("showstacktrace"));
    }

    /**
     * An application parameter from the start's input: "parameters" -> app -> key; when that value is an object
     * keyed by org id, the org's value. Null when not set.
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        Object app = kd.bos.store.Store.parameters().get(appId);
        Object value = app instanceof java.util.Map ? ((java.util.Map<?, ?>) app).get(key) : null;
        if (value instanceof java.util.Map) {
            value = ((java.util.Map<?, ?>) value).get(String.valueOf(orgId));
        }
        return value;
    }
}
