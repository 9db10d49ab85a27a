/*
 * Stand-in for the platform's CellStyle: a list cell's style (its row, field and colour).
 */
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String fieldKey;
    private String foreColor;

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
