/*
 * Stand-in for the platform's TreeView: the nodes a plug-in added and the checked node ids (the
 * focus is not kept). A user's check or click tells the listeners; the checked ids are shown again
 * when they changed, once the plug-in has answered the user's check.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import host.Out;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new TreeSet<>();
    private Set<String> shown = new TreeSet<>();
    private boolean checking;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        Out.line("tree " + key + " shows " + text(node));
    }

    private static String text(TreeNode node) {
        String children = node.getChildren() == null || node.getChildren().isEmpty() ? ""
                : node.getChildren().stream().map(TreeView::text).collect(Collectors.joining(", ", "[", "]"));
        return node.getText() + "(" + node.getId() + ")" + children;
    }

    public void focusNode(TreeNode node) {
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        nodes.forEach(n -> checked.add(n.getId()));
        if (!checking) {
            show();
        }
    }

    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        checked.removeAll(nodeIds);
        if (!checking) {
            show();
        }
    }

    private void show() {
        if (!checked.equals(shown)) {
            shown = new TreeSet<>(checked);
            Out.line("tree " + key + " checked " + shown);
        }
    }

    /** Stand-in internals: the user checks or unchecks a node. */
    public void check(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        checking = true;
        try {
            for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
                listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
            }
        } finally {
            checking = false;
        }
        show();
    }

    /** Stand-in internals: the user clicks a node. */
    public void clickNode(String nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
