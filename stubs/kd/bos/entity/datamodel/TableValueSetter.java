/*
 * Stand-in for the platform's TableValueSetter: rows of values for entry fields, by position.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String... names) {
        fields.addAll(List.of(names));
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
