package kd.fi.psa.business.base.bservice.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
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
        return source == null ? null : String.valueOf(source.getPkValue());
    }

    /**
     * 维度来源自身的过滤：辅助资料限于其辅助资料类别；origin 为 false 时不过滤
     */
    public QFilter getOriginQFilter(boolean origin) {
        DynamicObject group = dynamic.getDynamicObject("assistantsource");
        if (origin && FAFDimensionTypeEnum.ASSISTANTDATA == getDimensiontype() && group != null) {
            return new QFilter("group", "=", group.getPkValue());
        }
        return null;
    }

    /**
     * 维度可用的属性字段：编码到名称（dimensionentryentity 的 fieldnumber、fieldname）
     */
    public java.util.Map<String, String> getAvailableFields() {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (DynamicObject row : dynamic.getDynamicObjectCollection("dimensionentryentity")) {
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
            items.add(new ValueMapItem(null, row.getString("value"), new LocaleString(row.getString("title"))));
        }
        return items;
    }
}
