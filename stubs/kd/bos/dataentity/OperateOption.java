// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The variables an operation is run with. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariableValue(String key) {
        if (!variables.containsKey(key)) {
            throw new IllegalArgumentException("option variable not set: " + key);
        }
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
