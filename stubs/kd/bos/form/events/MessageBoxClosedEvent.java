/*
 * Stand-in for the platform's MessageBoxClosedEvent: the answer to a message box.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    /**
     * No getter returns it, unlike the platform's getResultValue.
     */
    private final String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, String resultValue) {
        super(source);
        this.callBackId = callBackId;
        this.resultValue = resultValue;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
