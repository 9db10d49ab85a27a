/*
 * Stand-in for the platform's PreparePropertysEventArgs: the fields an operation loads.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
