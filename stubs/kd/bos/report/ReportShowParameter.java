/*
 * Stand-in for the platform's ReportShowParameter: opens a report form.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private boolean showTitle = true;
    private boolean hasRight;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
