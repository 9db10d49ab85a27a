/*
 * Stand-in for the platform's BeforeClosedEvent.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
