/*
 * Builds the ordered column list for an AI semantic index budget. It reads the index's dimension
 * entries, drops the org and period dimensions, loads the remaining psa_dimension records in entry
 * order and turns each into an AgentIndexBudgetDTO, then appends a fixed budget target column.
 * getDimensionList chains getIndexDimensionIds into getDimensionInfoByIds; both are public, so a
 * caller already holding dimension ids can skip the first step. queryAnalysisPeriod separately
 * looks up an analysis period by its code.
 */
package kd.fi.psa.business.base.budget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.budget.dto.AgentIndexBudgetDTO;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * AI语义指标预算：指标的维度（组织、期间由预算单据头指定，不在明细中）及预算目标值列
 */
public class AgentIndexBudgetHelper {

    /**
     * 预算目标值列的编码与字段
     */
    public static final String TARGET = "btarget";
    /**
     * Value source for assistant-data dimensions, used in place of the dimension's own source.
     */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    /**
     * 指标明细列：指标的维度按维度分录顺序，最后为预算目标值
     */
    public static List<AgentIndexBudgetDTO> getDimensionList(long indexId) {
        return getDimensionInfoByIds(getIndexDimensionIds(indexId));
    }

    /**
     * 指标维度分录中除组织、期间外的维度ID，按分录顺序
     */
    public static Set<Long> getIndexDimensionIds(long indexId) {
        // LinkedHashSet keeps the entry order and drops a dimension listed twice, keeping its
        // first position.
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject index = BusinessDataServiceHelper.loadSingleFromCache(indexId, "psa_agentindex");
        // An index that isn't found yields an empty set.
        if (index == null) {
            return ids;
        }
        for (DynamicObject row : index.getDynamicObjectCollection("dimentry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            String necessity = row.getString("dimnesstype");
            // Rows without a dimension and rows whose necessity is org or period are skipped,
            // since the budget header supplies those two.
            if (dimension == null || DimensionNecessityEnum.ORG.getCode().equals(necessity)
                || DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                continue;
            }
            ids.add((Long) dimension.getPkValue());
        }
        return ids;
    }

    /**
     * 按给定顺序的维度信息，最后为预算目标值；没有维度时为空
     */
    public static List<AgentIndexBudgetDTO> getDimensionInfoByIds(Set<Long> dimensionIds) {
        List<AgentIndexBudgetDTO> list = new ArrayList<>();
        // Null or empty input returns an empty list with no target column, so the caller sees no
        // columns at all.
        if (dimensionIds == null || dimensionIds.isEmpty()) {
            return list;
        }
        // Loaded in one batch; looping over the id set afterwards restores the caller's order, and
        // ids with no record are skipped.
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds.toArray(), "psa_dimension");
        for (Long id : dimensionIds) {
            DynamicObject dimension = dimensions.get(id);
            if (dimension != null) {
                list.add(toDTO(dimension));
            }
        }
        // The target column has id 0, no source entity and type OTHER, and uses TARGET as both
        // code and field; the import check recognises it by that code.
        list.add(new AgentIndexBudgetDTO(0L, TARGET, ResManager.loadKDString("预算目标值", "AgentIndexBudgetHelper_0", "fi-psa-business"),
            FAFDimensionTypeEnum.OTHER.getCode(), null, TARGET, 0L, new LinkedHashMap<>()));
        return list;
    }

    private static AgentIndexBudgetDTO toDTO(DynamicObject dimension) {
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        DynamicObject source = dimension.getDynamicObject("dimensionsource");
        // The source entity is the source record's primary key as text, or null when the dimension
        // has no source.
        String sourceNumber = source == null ? null : String.valueOf(source.getPkValue());
        // 期间维度的取值同样来自基础资料（维度来源），日期维度按文本填写
        if (type == FAFDimensionTypeEnum.PERIOD) {
            type = FAFDimensionTypeEnum.DATABASE;
        } else if (type == FAFDimensionTypeEnum.DATE) {
            type = FAFDimensionTypeEnum.OTHER;
        } else if (type == FAFDimensionTypeEnum.ASSISTANTDATA) {
            // Assistant-data values are picked from the detail entity; the category travels
            // separately in assistantDataTypeId.
            sourceNumber = ASSISTANT_ENTITY;
        }
        DynamicObject group = dimension.getDynamicObject("assistantsource");
        Map<String, String> enumMap = new LinkedHashMap<>();
        for (DynamicObject item : dimension.getDynamicObjectCollection("entryentityenums")) {
            enumMap.put(item.getString("value"), item.getString("title"));
        }
        Long pkId = (Long) dimension.getPkValue();
        // Field identifier is dim_ plus the primary key, e.g. dimension 1001 maps to field
        // dim_1001; a missing assistant group becomes 0.
        return new AgentIndexBudgetDTO(pkId, dimension.getString("number"), dimension.getString("name"),
            type == null ? null : type.getCode(), sourceNumber, "dim_" + pkId, group == null ? 0L : (Long) group.getPkValue(), enumMap);
    }

    /**
     * 按编码查询分析期间（含开始、结束日期），不存在时为 null
     */
    public static DynamicObject queryAnalysisPeriod(String number) {
        // Cached single lookup by code; returns null when no period matches.
        return BusinessDataServiceHelper.loadSingleFromCache("psa_analysisperiod", "id,number,name,startdate,enddate",
            new QFilter("number", "=", number).toArray());
    }
}
