/*
 * Reads mapping relationships and turns the dimensions chosen on a mapping form into DTOs. For
 * each chosen dimension it normalizes the type and source, collects its enum values and names its
 * value field. Period dimensions are read as base data, and assistant-data dimensions read from
 * the assistant data detail entity.
 */
package kd.fi.psa.common.base.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.dto.FAFMappingDimensionDTO;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.RelationShipMappingDimensionEnum;

/**
 * 映射关系查询
 */
public class FAFMappingRelationShipDataHelper {

    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    public static DynamicObjectCollection queryMappingByAnaSystem(Object[] anaSystemIds) {
        return QueryServiceHelper.query("psa_mappingrelationship", "id,number,anasystem",
            new QFilter("anasystem", "in", anaSystemIds).toArray());
    }

    /**
     * 映射关系单据上选择的源或目标维度，按选择顺序；映射值分录字段为 维度字段_维度编码
     */
    public static List<FAFMappingDimensionDTO> getDimensionList(IDataModel model, RelationShipMappingDimensionEnum dimensionEnum) {
        List<FAFMappingDimensionDTO> list = new ArrayList<>();
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue(dimensionEnum.getFieldKey());
        // An unset field gives an empty list rather than null.
        if (rows == null) {
            return list;
        }
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject("fbasedataid");
            // Rows with no dimension chosen are skipped, so the list can be shorter than the rows.
            if (dimension == null) {
                continue;
            }
            String type = dimension.getString("dimensiontype");
            String source = dimension.getString("dimensionsource");
            // 期间维度的取值同样来自基础资料（维度来源）
            if (DimensionTypeEnum.PERIOD.getCode().equals(type)) {
                type = DimensionTypeEnum.DATABASE.getCode();
            } else if (DimensionTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
                // An assistant-data dimension keeps its type, but its source is replaced by the
                // shared assistant data detail entity.
                source = ASSISTANT_ENTITY;
            }
            DynamicObject group = dimension.getDynamicObject("assistantsource");
            // LinkedHashMap keeps enum values in entry order, mapping value to title.
            Map<String, String> enumMap = new LinkedHashMap<>();
            for (DynamicObject item : dimension.getDynamicObjectCollection("entryentityenums")) {
                enumMap.put(item.getString("value"), item.getString("title"));
            }
            String number = dimension.getString("number");
            // The value field key joins the form field key and the dimension code; for example,
            // field key k and code dept give k_dept. A missing assistant source gives group 0.
            list.add(new FAFMappingDimensionDTO((Long) dimension.getPkValue(), number, dimension.getString("name"), type, source,
                dimensionEnum.getFieldKey() + "_" + number, group == null ? 0L : (Long) group.getPkValue(), enumMap));
        }
        return list;
    }
}
