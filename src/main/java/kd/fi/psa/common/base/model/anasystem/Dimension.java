/*
 * Wraps a dimension record together with per-model settings: necessity, field numbers and field
 * names. These settings are null when the object is built from the record or id alone. Each
 * reading method goes to the record every time. From the record's type and source it derives the
 * entity holding member values, a filter narrowing that entity to this dimension, and the default
 * value stored for an unset member.
 */
package kd.fi.psa.common.base.model.anasystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.enums.DimensionTypeEnum;

/**
 * 分析体系的维度（psa_dimension），及其在分析模型中的必要性与展示字段
 */
public class Dimension {

    private final DynamicObject dimensionDy;
    private final String necessity;
    private final String fieldNumbers;
    private final String fieldNames;

    public Dimension(DynamicObject dimensionDy) {
        this(dimensionDy, null, null, null);
    }

    public Dimension(Long pkId) {
        // Loading by id uses the cache and throws KDBizException when no dimension has that id, so
        // the instance never wraps null.
        this(load(pkId));
    }

    private static DynamicObject load(Long pkId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(pkId, "psa_dimension");
        if (dimension == null) {
            throw new KDBizException("dimension not found: " + pkId);
        }
        return dimension;
    }

    public Dimension(DynamicObject dimensionDy, String necessity, String fieldNumbers, String fieldNames) {
        this.dimensionDy = dimensionDy;
        // Empty necessity text is folded into null, so callers test one value for a dimension that
        // is not required.
        this.necessity = necessity == null || necessity.isEmpty() ? null : necessity;
        this.fieldNumbers = fieldNumbers;
        this.fieldNames = fieldNames;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public String getName() {
        return dimensionDy.getString("name");
    }

    /**
     * 维度取值的实体：辅助资料为辅助资料明细，其他为维度来源
     */
    public String getSrcEntityNum() {
        if (DimensionTypeEnum.ASSISTANTDATA == getDimensionType()) {
            return "bos_assistantdata_detail";
        }
        DynamicObject source = dimensionDy.getDynamicObject("dimensionsource");
        // For other types the source's primary key is used as the entity number; no source gives
        // null.
        return source == null ? null : String.valueOf(source.getPkValue());
    }

    public DimensionTypeEnum getDimensionType() {
        return DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /**
     * 在分析模型中的必要性，非必要维度为 null
     */
    public String getNecessity() {
        return necessity;
    }

    public String getFieldNumbers() {
        return fieldNumbers;
    }

    public String getFieldNames() {
        return fieldNames;
    }

    /**
     * 维度来源中属于本维度的数据：来源按类型字段(typefield)区分时取其值为本维度分组(group)的数据，否则不限
     */
    public QFilter buildDimensionTypeQFilter() {
        String typeField = dimensionDy.getString("typefield");
        if (StringUtils.isBlank(typeField)) {
            // With no type field the filter matches every row. Otherwise, e.g. typefield type and
            // group 5 give type = 5.
            return QFilter.of("1=1");
        }
        return new QFilter(typeField, "=", dimensionDy.getLong("group"));
    }

    /**
     * 维度取值的实体是否有该属性
     */
    public boolean includeProperty(String propertyName) {
        String srcEntityNum = getSrcEntityNum();
        // Returns false, without a metadata lookup, when there is no source entity.
        return StringUtils.isNotBlank(srcEntityNum) && EntityMetadataCache.getDataEntityType(srcEntityNum).getProperty(propertyName) != null;
    }

    /**
     * 维度的默认成员（未指定成员时存的值）：基础资料类为空引用 0，其他为空文本
     */
    public Object getDimDefaultPKValue() {
        // Which branch applies depends only on isDataBaseType of the dimension type.
        return getDimensionType().isDataBaseType() ? (Object) 0L : "";
    }

    public Object getGroupId() {
        return dimensionDy.get("group_id");
    }
}
