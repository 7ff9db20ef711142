/*
 * Builds the F7 filter used when choosing values of a dimension.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.enums.DimensionTypeEnum;

/**
 * 数据查询的过滤
 */
public class FAFDataQueryHelper {

    /**
     * 维度取值的 F7 过滤：辅助资料限于其类别，设了分组字段的基础资料限于其分组
     */
    public static QFilter getDimensionF7SelectQFilter(DynamicObject dimension) {
        // Checked in order. First, an assistant-data dimension with a source category filters on
        // that category. Next, a non-blank type field with a nonzero group filters that field on
        // the group. Anything else gets the always-true 1=1 filter.
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (DimensionTypeEnum.ASSISTANTDATA == type && dimension.getDynamicObject("assistantsource") != null) {
            return new QFilter("group", "=", dimension.getDynamicObject("assistantsource").getPkValue());
        }
        String typeField = dimension.getString("typefield");
        if (StringUtils.isNotBlank(typeField) && dimension.getLong("group") != 0L) {
            return new QFilter(typeField, "=", dimension.getLong("group"));
        }
        return QFilter.of("1=1");
    }
}
