/*
 * Stand-in for the platform's IDataEntityProperty: a property of an entity, known by its name; the
 * metadata gives its display name, its value type and its column alias (null when not declared).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
