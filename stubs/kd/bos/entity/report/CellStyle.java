/*
 * Stand-in for the platform's CellStyle: a list cell's style.
 */
package kd.bos.entity.report;

public class CellStyle {
    private String foreColor;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
