/*
 * Stand-in for the platform's MainEntityType: the type of a bill entity, with the display name the
 * metadata in registry.json gives it, its app and its typed fields.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Registry;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's display name, null when the metadata gives none. */
    public LocaleString getDisplayName() {
        String displayName = Registry.metadata(getName()).getString("name");
        return displayName == null ? null : new LocaleString(displayName);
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
