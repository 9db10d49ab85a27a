/*
 * Stand-in for the platform's WaterMark: the watermark setting, passed around as JSON; here the font
 * size and the colour ("#rrggbb") of the text.
 */
package kd.bos.form.watermark;

public class WaterMark {
    private int fontSize;
    private String color;

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
