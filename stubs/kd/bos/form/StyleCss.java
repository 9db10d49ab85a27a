/*
 * Stand-in for the platform's StyleCss: the inline size a form opens with.
 */
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
