/*
 * Stand-in for the platform's BeforeClosedEvent: fired before a page closes; a plug-in can turn off
 * the check for unsaved changes.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
