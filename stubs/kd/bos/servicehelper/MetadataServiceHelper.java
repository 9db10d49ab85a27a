/*
 * Stand-in for the platform's MetadataServiceHelper: the type of an entity by its id.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
