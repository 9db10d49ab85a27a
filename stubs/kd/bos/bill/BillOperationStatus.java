/*
 * Stand-in for the platform's BillOperationStatus.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    /**
     * Only VIEW here; the platform's enum also has other statuses, such as ADDNEW and EDIT.
     */
    VIEW
}
