/*
 * Stand-in for the platform's OperationStatus of a form.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
