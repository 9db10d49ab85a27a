/*
 * Stand-in for the platform's HyperLinkClickArgs: a list field's link was clicked; a plug-in may
 * cancel the default (opening the row's bill).
 */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
