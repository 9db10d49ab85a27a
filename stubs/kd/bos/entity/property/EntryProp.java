/*
 * Stand-in for the platform's EntryProp: an entry of an entity; its rows are of the item type named
 * as the entry (the store names entry rows so).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        this(name, null);
    }

    public EntryProp(String name, String displayName) {
        super(name, displayName, DynamicObjectCollection.class, null);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new DynamicObjectType(getName());
    }
}
