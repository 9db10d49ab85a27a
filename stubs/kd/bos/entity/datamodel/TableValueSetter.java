/*
 * Stand-in for the platform's TableValueSetter: rows of values for entry fields, by position. The
 * fields come with the constructor or one by one (their values then come by row).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public void addField(String name, Object... values) {
        fields.add(name);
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
