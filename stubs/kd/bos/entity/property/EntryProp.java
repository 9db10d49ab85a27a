/*
 * Stand-in for the platform's EntryProp: an entry of an entity, known by its name.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name);
    }
}
