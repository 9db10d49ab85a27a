/*
 * Stand-in for the platform's FieldEdit: a field's editor; it remembers whether input is required.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
