/*
 * Stand-in for the platform's OpenStyle: how and where a form opens.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * Ignored here; the platform's OpenStyle keeps the size.
     */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
