/*
 * Stand-in for the platform's TreeNodeCheckListener: a node of a tree was checked or unchecked.
 */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
