/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or a query's flat
 * rows), a plain list of DynamicObjects.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType rowType;
    /** Made on read of an entry that was not loaded; an untouched one is not written back. */
    public boolean untouched;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    /**
     * The parent is ignored here, whereas the platform's collection keeps it as its owner.
     */
    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
