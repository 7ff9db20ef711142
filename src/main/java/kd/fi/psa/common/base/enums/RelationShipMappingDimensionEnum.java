/*
 * Each direction names its field key: SOURCE reads "sourcedim", TARGET "targetdim".
 */
package kd.fi.psa.common.base.enums;

/**
 * 映射关系的维度方向：源维度、目标维度（psa_mappingrelationship 的多选维度字段）
 */
public enum RelationShipMappingDimensionEnum {
    SOURCE("sourcedim"), TARGET("targetdim");

    private final String fieldKey;

    RelationShipMappingDimensionEnum(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
