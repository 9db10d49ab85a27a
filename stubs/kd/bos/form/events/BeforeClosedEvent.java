/*
 * Stand-in for the platform's BeforeClosedEvent: a plug-in may turn off the data-change prompt (the
 * stand-in asks none).
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
