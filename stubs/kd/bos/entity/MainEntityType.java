/*
 * Stand-in for the platform's MainEntityType: the type of a bill entity.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
