/*
 * Stand-in for the platform's ListSelectedRow: a row of a list, by its record's pk.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
