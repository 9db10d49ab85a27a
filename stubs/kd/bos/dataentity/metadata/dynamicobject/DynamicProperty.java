/*
 * Stand-in for the platform's DynamicProperty: a named property of a DynamicObjectType, with the
 * display name, value type and column alias that the metadata declares (null when not declared).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType;

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** Stand-in internals: a property as the metadata declares it. */
    public DynamicProperty(String name, String displayName, Class<?> propertyType, String alias) {
        this(name);
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.propertyType = propertyType;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
