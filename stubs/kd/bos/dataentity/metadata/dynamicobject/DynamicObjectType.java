/*
 * Stand-in for the platform's DynamicObjectType: here only the entity (or entry) name that a
 * DynamicObject belongs to; the store is schemaless.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
