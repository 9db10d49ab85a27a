/*
 * Stand-in for the platform's FieldProp: a field of an entity; it remembers whether input is
 * required.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
