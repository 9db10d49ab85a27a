/*
 * Stand-in for the platform's DynamicObjectType: the entity (or entry) name that a DynamicObject
 * belongs to. The store is schemaless: its properties are those seen on the stored records (an
 * entry where a record holds rows).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import host.Store;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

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
            boolean entry = Store.records(name).stream().anyMatch(rec -> rec.get(key) instanceof List);
            properties.add(entry ? new EntryProp(key) : new DynamicProperty(key));
        }
        return properties;
    }
}
