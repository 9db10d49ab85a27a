/*
 * Stand-in for the platform's BasedataProp: a field that refers to a record of a base data entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String alias, String baseEntityId) {
        super(name, displayName, DynamicObject.class, alias);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
