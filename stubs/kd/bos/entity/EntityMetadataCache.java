/*
 * Stand-in for the platform's EntityMetadataCache: the type of an entity by its id.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    /**
     * This stub builds a new type for any id on every call, while the platform returns the
     * entity's loaded metadata from its cache.
     */
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
