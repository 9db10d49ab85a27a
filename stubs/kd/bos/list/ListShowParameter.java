/*
 * Stand-in for the platform's ListShowParameter: opens the list (form "bos_list") of a bill form,
 * under a filter; a lookup list returns the rows the user picks.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean showTitle = true;
    private boolean lookUp;
    private boolean hasRight;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /**
     * The flag is kept but never read here, so unlike the platform it does not make the list a
     * selection list.
     */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
