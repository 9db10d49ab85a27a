/*
 * Stand-in for the platform's TreeNodeClickListener: a node of a tree was clicked.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
