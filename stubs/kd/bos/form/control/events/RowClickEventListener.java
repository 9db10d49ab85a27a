/*
 * Stand-in for the platform's RowClickEventListener: a grid row was clicked.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
