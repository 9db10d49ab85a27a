/*
 * Stand-in for the platform's TreeNode: a node of a tree control or of a file tree, with its parent
 * id, text, long number, data and children (made when the first child is added). It is a plain bean,
 * so it round-trips through fastjson.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /**
     * This stub drops isOpened here and in setIsOpened, so it is never read back or written to
     * JSON, while the platform's TreeNode keeps it as a property of the node.
     */
    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setIsOpened(boolean isOpened) {
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
