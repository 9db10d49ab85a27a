/*
 * Stand-in for the platform's BeforeDoOperationEventArgs: a plug-in may cancel the operation; on a list, the
 * selected rows.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(FormOperate source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
