/*
 * Stand-in for the platform's FormShowParameter: which form to open, with its custom params, open
 * style, caption and close callback; the page id is set when the form opens.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;
    private String caption;
    private CloseCallBack closeCallBack;
    private String pageId;
    private String serviceAppId;
    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The form of the page this one opened from; none for a page opened by its address. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    /**
     * This stub ignores the flag, whereas the platform's FormShowParameter keeps it.
     */
    public void setListentimerElapsed(boolean listentimerElapsed) {
    }
}
