/*
 * Stand-in for the platform's MainEntityType: the type of a bill entity, with the display name the
 * metadata in registry.json gives it, and its app.
 */
package kd.bos.entity;

import host.Registry;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
}
