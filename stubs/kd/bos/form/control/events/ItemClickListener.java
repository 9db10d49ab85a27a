/*
 * Stand-in for the platform's ItemClickListener: a toolbar item was clicked.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
