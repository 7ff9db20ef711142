/* Stand-in for the host platform: a field referring to another entity by id. */
package kd.bos.entity.property;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class RefProp extends FieldProp {
    private String baseEntityId;

    public RefProp() {
        super(null, Object.class, null);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
