/*
 * Resolves an entity's metadata once and answers validity and property questions against it.
 */
package kd.fi.psa.common.base.qfilter;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 按标识取实体类型；实体不存在时无效
 */
public class EntityTypeWrapper {

    private final MainEntityType entityType;

    public EntityTypeWrapper(String entityId) {
        // Metadata is fetched only after the existence check passes. A null id or an unknown
        // entity leaves the type null, and containsProperty then returns false.
        entityType = entityId != null && MetadataServiceHelper.exists(entityId) ? MetadataServiceHelper.getDataEntityType(entityId) : null;
    }

    public boolean isEntityTypeValid() {
        return entityType != null;
    }

    public boolean containsProperty(String name) {
        return entityType != null && entityType.getProperty(name) != null;
    }
}
