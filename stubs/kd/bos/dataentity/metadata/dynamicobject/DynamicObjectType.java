/*
 * Stand-in for the platform's DynamicObjectType: the entity (or entry) name that a DynamicObject
 * belongs to. The store is schemaless: its properties are those seen on the stored records. Its
 * table alias and route key come from registry.json.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import host.Registry;
import host.Store;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String key : Store.propertyNames(name)) {
            properties.add(new DynamicProperty(key));
        }
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return Store.propertyNames(this.name).contains(name) ? new DynamicProperty(name) : null;
    }

    public String getAlias() {
        return Registry.entityMeta(name, "alias");
    }

    public String getDBRouteKey() {
        return Registry.entityMeta(name, "dbRouteKey");
    }
}
