/*
 * Stand-in for the platform's DynamicObjectType: the entity (or entry) name that a DynamicObject
 * belongs to. The store is schemaless: its properties are those the metadata in registry.json
 * declares for the name (with display name, type and alias), then the others seen on the stored
 * records.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import host.Registry;
import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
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
        DataEntityPropertyCollection properties = declaredProperties();
        for (String key : Store.propertyNames(name)) {
            if (properties.get(key) == null) {
                boolean entry = Store.records(name).stream().anyMatch(rec -> rec.get(key) instanceof List);
                properties.add(entry ? new EntryProp(key) : new DynamicProperty(key));
            }
        }
        return properties;
    }

    public IDataEntityProperty getProperty(String key) {
        return getProperties().get(key);
    }

    /** The properties the metadata declares, by name: an entry, a base data field or a field of a value type. */
    private DataEntityPropertyCollection declaredProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        JSONObject declared = Registry.metadata(name).getJSONObject("properties");
        if (declared == null) {
            return properties;
        }
        new TreeMap<>(declared).forEach((key, value) -> {
            JSONObject spec = (JSONObject) value;
            String displayName = spec.getString("name");
            if ("entry".equals(spec.getString("type"))) {
                properties.add(new EntryProp(key, displayName));
            } else if (spec.containsKey("entity")) {
                properties.add(new BasedataProp(key, displayName, spec.getString("alias"), spec.getString("entity")));
            } else {
                try {
                    properties.add(new DynamicProperty(key, displayName, Class.forName(spec.getString("type")), spec.getString("alias")));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return properties;
    }

    public String getAlias() {
        return Registry.metadata(name).getString("alias");
    }

    public String getDBRouteKey() {
        return Registry.metadata(name).getString("dbRouteKey");
    }
}
