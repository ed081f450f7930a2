// Stand-in for the host platform: the named variables an operation is run with.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements java.io.Serializable {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String v = variables.get(name);
        return v == null ? defaultValue : v;
    }

    /** True when the variable is set; its value is written into the holder. */
    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String name, RefObject<T> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue((T) variables.get(name));
        return true;
    }
}
