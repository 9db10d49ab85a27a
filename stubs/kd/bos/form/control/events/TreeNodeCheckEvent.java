/*
 * Stand-in for the platform's TreeNodeCheckEvent: a user checked or unchecked a node.
 */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
