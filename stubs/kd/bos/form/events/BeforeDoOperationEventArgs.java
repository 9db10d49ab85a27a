/*
 * Stand-in for the platform's BeforeDoOperationEventArgs: a plug-in may cancel the operation.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
