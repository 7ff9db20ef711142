/* Stand-in for the host platform: entity types by id, from the metadata registry. */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return host.Meta.require(entityId).type;
    }
}
