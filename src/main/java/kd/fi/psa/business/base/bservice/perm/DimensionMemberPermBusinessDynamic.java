/*
 * Wraps a member permission bill's data object to read the selected permission objects and
 * dimensions from its two entries. Both reads keep first-seen order and drop duplicates through a
 * linked set.
 */
package kd.fi.psa.business.base.bservice.perm;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员权限单据（psa_dimmemberperm）：已选的权限对象与维度
 */
public class DimensionMemberPermBusinessDynamic {

    private final DynamicObject dataEntity;

    private DimensionMemberPermBusinessDynamic(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public static DimensionMemberPermBusinessDynamic create(DynamicObject dataEntity) {
        return new DimensionMemberPermBusinessDynamic(dataEntity);
    }

    /**
     * 某类权限对象（实体标识）已选的主键
     */
    public Set<Object> getPermObjectPks(String entityId) {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("permobjectentity")) {
            // Rows of another object type or with no object id are skipped; entityId must not be
            // null, since equals is called on it.
            if (entityId.equals(row.getString("permobjecttype")) && row.get("permobjectid") != null) {
                pks.add(row.get("permobjectid"));
            }
        }
        return pks;
    }

    /**
     * 成员范围分录已选维度的主键
     */
    public Set<Object> getMemberScopePks() {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("memberscopeentity")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null) {
                // Collects dimension primary keys, not numbers.
                pks.add(dimension.getPkValue());
            }
        }
        return pks;
    }
}
