/*
 * Stand-in for the platform's BillShowParameter: opens a bill, a stored one when a pk is given.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status is the form's status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
