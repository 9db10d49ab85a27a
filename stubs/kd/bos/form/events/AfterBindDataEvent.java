/*
 * Stand-in for the platform's AfterBindDataEvent: a control (a list) has bound its rows.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
