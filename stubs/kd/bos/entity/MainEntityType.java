/*
 * Stand-in for the platform's MainEntityType: the type of a bill entity, its app and its fields
 * (those the registry gives a type).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Registry;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return Registry.appId(getName());
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (String field : Registry.fields(getName()).keySet()) {
            fields.put(field, new DynamicProperty(field));
        }
        return fields;
    }
}
