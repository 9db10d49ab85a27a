/*
 * Stand-in for the platform's ProgressEvent: a tick of a started progress bar.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    public ProgressEvent(Object source) {
        super(source);
    }
}
