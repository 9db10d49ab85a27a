/*
 * Stand-in for the platform's HyperLinkClickListener: a link in a grid cell was clicked.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
