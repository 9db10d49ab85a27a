/*
 * Finds a field's property by key in an entity, searching header fields before entry fields.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 按字段标识取单据头或分录上的属性，找不到时返回null
     */
    public static IDataEntityProperty getDynamicPropertyByField(MainEntityType entityType, String fieldNumber) {
        IDataEntityProperty property = entityType.getProperty(fieldNumber);
        if (property != null) {
            return property;
        }
        // Entries are searched in property order and the first match wins. Only the direct fields
        // of each entry are searched; nested entries are not.
        for (IDataEntityProperty entry : entityType.getProperties()) {
            if (entry instanceof EntryProp) {
                property = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(fieldNumber);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
