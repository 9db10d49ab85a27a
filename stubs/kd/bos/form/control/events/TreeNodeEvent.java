/*
 * Stand-in for the platform's TreeNodeEvent: a user acted on a node of a tree control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
