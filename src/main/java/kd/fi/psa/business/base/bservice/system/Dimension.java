/*
 * Wraps a cached dimension record and derives from its type the base entity it takes values from,
 * a filter on that source, its period type, its empty value, and its fields and enum items. Most
 * methods call getDimensiontype, so each call re-reads the type text and maps it through
 * FAFDimensionTypeEnum.getEnum.
 */
package kd.fi.psa.business.base.bservice.system;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 分析体系的维度（psa_dimension）
 */
public class Dimension extends BusinessDynamic {

    public static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    protected Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Dimension create(Object pk) {
        // Loads through the cache rather than a fresh query; an unknown key throws a business
        // exception naming the key.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_dimension");
        if (dy == null) {
            throw new KDBizException("dimension not found: " + pk);
        }
        return new Dimension(dy);
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        return FAFDimensionTypeEnum.getEnum(dynamic.getString("dimensiontype"));
    }

    /**
     * 维度取值的基础资料：辅助资料取辅助资料明细，其他取维度来源
     */
    public String getBaseEntityNumber() {
        if (FAFDimensionTypeEnum.ASSISTANTDATA == getDimensiontype()) {
            return ASSISTANT_ENTITY;
        }
        DynamicObject source = dynamic.getDynamicObject("dimensionsource");
        // For other types the entity is the dimensionsource primary key as text, or null when no
        // source is set.
        return source == null ? null : String.valueOf(source.getPkValue());
    }

    /**
     * 维度来源自身的过滤：辅助资料限于其辅助资料类别；origin 为 false 时不过滤
     */
    public QFilter getOriginQFilter(boolean origin) {
        DynamicObject group = dynamic.getDynamicObject("assistantsource");
        // When origin is true and both cases could apply, the assistant data group filter wins
        // because it returns first.
        if (origin && FAFDimensionTypeEnum.ASSISTANTDATA == getDimensiontype() && group != null) {
            return new QFilter("group", "=", group.getPkValue());
        }
        // 按期间类型分组的期间维度，限于该期间类型
        if (origin && "bd_period_type".equals(dynamic.getString("grouptype")) && dynamic.getLong("group") != 0L) {
            return new QFilter("periodtype", "=", dynamic.getLong("group"));
        }
        return null;
    }

    public Long getID() {
        return dynamic.getLong("id");
    }

    public boolean isDate() {
        return FAFDimensionTypeEnum.DATE == getDimensiontype();
    }

    /**
     * 期间维度的类型：日期维度、分析期间、会计期间；其他维度为 null
     */
    public IndexModelPeriodType getPeriodType() {
        // The date check comes first; for the others the base entity decides, so
        // psa_analysisperiod gives PA_PERIOD and bd_period gives BD_PERIOD.
        if (isDate()) {
            return IndexModelPeriodType.DATE;
        }
        if ("psa_analysisperiod".equals(getBaseEntityNumber())) {
            return IndexModelPeriodType.PA_PERIOD;
        }
        if ("bd_period".equals(getBaseEntityNumber())) {
            return IndexModelPeriodType.BD_PERIOD;
        }
        return null;
    }

    /**
     * 默认显示字段：名称字段（name），没有时取第一个可用字段；无可用字段时为 null
     */
    public AbstractMap.SimpleEntry<String, String> getDefaultField() {
        Map<String, String> fields = getAvailableFields();
        // Fields follow entry row order, so with no name field the first row's field is chosen.
        if (fields.containsKey("name")) {
            return new AbstractMap.SimpleEntry<>("name", fields.get("name"));
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            return new AbstractMap.SimpleEntry<>(field.getKey(), field.getValue());
        }
        return null;
    }

    /**
     * 维度值为空时的取值：基础资料类为 0，日期为 null，其他为空串
     */
    public Object getFieldDefaultValue() {
        if (isDate()) {
            return null;
        }
        FAFDimensionTypeEnum type = getDimensiontype();
        // A null type falls through to the empty string.
        return type != null && type.isDataBaseType() ? (Object) 0L : "";
    }

    /**
     * 维度可用的属性字段：编码到名称（dimensionentryentity 的 fieldnumber、fieldname）
     */
    public java.util.Map<String, String> getAvailableFields() {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (DynamicObject row : dynamic.getDynamicObjectCollection("dimensionentryentity")) {
            // A repeated fieldnumber keeps its first position but takes the last name, since
            // LinkedHashMap replaces the value in place.
            fields.put(row.getString("fieldnumber"), row.getString("fieldname"));
        }
        return fields;
    }

    /**
     * 枚举维度的枚举项（entryentityenums 的 value、title）
     */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (DynamicObject row : dynamic.getDynamicObjectCollection("entryentityenums")) {
            // Items keep entry row order; DimensionDynamicField passes them unchanged into a
            // ComboProp.
            items.add(new ValueMapItem(null, row.getString("value"), new LocaleString(row.getString("title"))));
        }
        return items;
    }
}
