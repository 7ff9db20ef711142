/*
 * Queries, maps and deletes analysis-system dimensions and builds their value filters and enum
 * combo items. Mapping queries pick the EPM or consolidation mapping entity from the source type.
 * The type filter is delegated to the Dimension model.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 维度查询与删除
 */
public class FAFDimensionHelper {

    /**
     * 分析体系下的非默认维度
     */
    public static DynamicObjectCollection queryDimensionByAnaSystem(Object[] anaSystemIds) {
        // Excludes default dimensions, unlike the delete below.
        QFilter filter = new QFilter("system", "in", anaSystemIds).and("isdefault", "=", Boolean.FALSE);
        return QueryServiceHelper.query("psa_dimension", "id,number,system", filter.toArray());
    }

    /**
     * 维度与预算、合并维度的映射：immodel（来源模型）、imdimension（来源维度）
     */
    public static DynamicObjectCollection queryDimensionMappingByDimensionIds(java.util.List<?> dimensionIds,
                                                                              kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum type) {
        // Any type other than EPM, including null, reads the cm mapping entity psa_cmdimmapping.
        String prefix = kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum.EPM == type ? "epm" : "cm";
        // Aliases the source-specific columns to immodel and imdimension, so callers read both
        // sources with the same names.
        return QueryServiceHelper.query("psa_" + prefix + "dimmapping",
            prefix + "model as immodel," + prefix + "dimension as imdimension,dimension", new QFilter("dimension", "in", dimensionIds).toArray());
    }

    /**
     * 删除分析体系下的全部维度
     */
    public static void deleteDimensionByAnaSystemIds(Object[] anaSystemIds) {
        // Removes every dimension of the systems, default ones included, because no isdefault
        // condition is applied.
        DeleteServiceHelper.delete("psa_dimension", new QFilter("system", "in", anaSystemIds).toArray());
    }

    /**
     * 维度来源中属于该维度的数据
     */
    public static kd.bos.orm.query.QFilter getDimensionTypeQFilter(kd.bos.dataentity.entity.DynamicObject dimension) {
        return new kd.fi.psa.common.base.model.anasystem.Dimension(dimension).buildDimensionTypeQFilter();
    }

    /**
     * 枚举维度的下拉项（entryentityenums：value、title）
     */
    public static java.util.List<kd.bos.entity.ValueMapItem> getValueMapItems(kd.bos.dataentity.entity.DynamicObject dimension) {
        java.util.List<kd.bos.entity.ValueMapItem> items = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : dimension.getDynamicObjectCollection("entryentityenums")) {
            // One item per enum row in entry order, with value as the item value, title as its
            // caption, and null in the first slot.
            items.add(new kd.bos.entity.ValueMapItem(null, row.getString("value"), new kd.bos.dataentity.entity.LocaleString(row.getString("title"))));
        }
        return items;
    }
}
