/*
 * Stand-in for the platform's TextEdit: a text field's editor, which can be clicked (its button too).
 */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    /** A click on the field's button tells the listener, as a click on the field does. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
