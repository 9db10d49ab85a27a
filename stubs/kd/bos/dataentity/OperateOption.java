/*
 * Stand-in for the platform's OperateOption: the variables an operation is called with.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
