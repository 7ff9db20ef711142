/*
 * Wraps one dimension record and works out where its members live and how to filter them.
 * getSrcEntityNum names the member entity, and buildTypeQFilter narrows that entity's data to this
 * dimension or returns null for no restriction.
 */
package kd.fi.psa.common.diagnosis.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.diagnosis.enums.DimensionTypeEnum;

/**
 * 指标模型的一个维度（psa_dimension）
 */
public class Dimension {

    private final DynamicObject dimensionDy;

    public Dimension(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public Long getId() {
        return dimensionDy.getLong("id");
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public DimensionTypeEnum getDimensionType() {
        return DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /**
     * 维度成员所在的实体：辅助资料为辅助资料明细，其他为维度来源
     */
    public String getSrcEntityNum() {
        // getDimensionType is null for unknown codes, which then take the dimension-source path.
        if (DimensionTypeEnum.ASSISTANTDATA == getDimensionType()) {
            return "bos_assistantdata_detail";
        }
        DynamicObject source = dimensionDy.getDynamicObject("dimensionsource");
        // The source record's primary key is used as the entity number; an unset source gives
        // null.
        return source == null ? null : String.valueOf(source.getPkValue());
    }

    /**
     * 辅助资料维度的辅助资料分组
     */
    public Object getAssistantSourceId() {
        return dimensionDy.get("assistantsource_id");
    }

    /**
     * 维度来源中属于本维度的成员：辅助资料按分组，来源按类型字段(typefield)区分时取其值为本维度分组(group)的数据，否则不限（null）
     */
    public QFilter buildTypeQFilter() {
        if (DimensionTypeEnum.ASSISTANTDATA == getDimensionType()) {
            return new QFilter("group", "=", getAssistantSourceId());
        }
        String typeField = dimensionDy.getString("typefield");
        if (StringUtils.isBlank(typeField)) {
            return null;
        }
        // With typefield type and group_id 100, this builds the filter type = 100.
        return new QFilter(typeField, "=", dimensionDy.get("group_id"));
    }
}
