/*
 * Holds the state of one indicator calculation: the wrapped Index, include and exclude values per
 * dimension, match variables, comparison types, the process flag and the rollup setting.
 * FAFIndexBusinessHelper.buildFasIndex fills it from report parameters, and
 * FAFIndexCalculateService.commit reads it. The setters normalize loose input: null becomes empty,
 * and arrays or single values become lists. Rollup is on exactly when a scene code is set.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.system.Dimension;

/**
 * 一次指标计算：指标、其维度与取数参数（各维度包含、不包含的值，匹配变量），值类型，是否列出计算过程，卷算设置
 */
public class FAFIndex {

    private final Index index;
    /**
     * Keyed by dimension primary key. Insertion order is kept, which becomes the order of query
     * filters.
     */
    private Map<Long, List<Object>> params = new LinkedHashMap<>();
    private Map<Long, List<Object>> notIn = new LinkedHashMap<>();
    private List<Map<String, Object>> matchs = new ArrayList<>();
    /**
     * The default is the current-period value alone, used when no comparison type is given.
     */
    private List<String> comparisonTypes = new ArrayList<>(Arrays.asList("C_00"));
    private boolean includeProcess;
    private String analysisScene;
    private Object analysisPeriodValue;
    /**
     * Built on the first call to getAllIndexMap and then reused for this object.
     */
    private Map<String, FAFIndex> allIndexMap;

    public FAFIndex(Index index) {
        this.index = index;
    }

    public Index getIndex() {
        return index;
    }

    public Object getPkValue() {
        return index.getPkValue();
    }

    public String getIndexNumber() {
        return index.getNumber();
    }

    public String getIndexName() {
        return index.getName();
    }

    public int getScale() {
        return index.getScale();
    }

    public boolean isIncludeProcess() {
        return includeProcess;
    }

    public void setIncludeProcess(boolean includeProcess) {
        this.includeProcess = includeProcess;
    }

    /**
     * 指标的维度（psa_dimension）
     */
    public List<DynamicObject> getDimensions() {
        List<DynamicObject> dimensions = new ArrayList<>();
        for (Dimension dimension : index.getDimensions()) {
            dimensions.add(dimension.getDynamic());
        }
        return dimensions;
    }

    /**
     * null when the indicator has no organization dimension.
     */
    public DynamicObject getDimensionOrg() {
        Dimension org = index.getOrg();
        return org == null ? null : org.getDynamic();
    }

    /**
     * null when the indicator has no period dimension.
     */
    public DynamicObject getDimensionPeriod() {
        Dimension period = index.getPeriod();
        return period == null ? null : period.getDynamic();
    }

    /**
     * 计算涉及的指标，按编码：本指标与（复合指标的）公式中的基础指标
     */
    public Map<String, FAFIndex> getAllIndexMap() {
        if (allIndexMap == null) {
            allIndexMap = new LinkedHashMap<>();
            // The indicator itself goes in first. putIfAbsent keeps it when a base shares its
            // code, which is always the case for a base indicator, whose only base is itself.
            allIndexMap.put(getIndexNumber(), this);
            for (EIndex base : getBaseIndexes()) {
                // Base entries are new FAFIndex objects with default parameters, not copies of
                // this one's settings.
                allIndexMap.putIfAbsent(base.getNumber(), new FAFIndex(base));
            }
        }
        return allIndexMap;
    }

    /**
     * 参与计算的基础指标：基础指标即自身
     */
    public List<EIndex> getBaseIndexes() {
        // A composite delegates to its formula's bases; a base indicator returns a one-element
        // list of itself.
        if (index instanceof CIndex) {
            return ((CIndex) index).getBaseIndexes();
        }
        List<EIndex> list = new ArrayList<>();
        list.add((EIndex) index);
        return list;
    }

    public Map<Long, List<Object>> getParams() {
        return params;
    }

    public Map<Long, List<Object>> getNotIn() {
        return notIn;
    }

    public List<Map<String, Object>> getMatchs() {
        return matchs;
    }

    /**
     * 维度主键到所选值：值为数组或集合，空值、空串不计
     */
    public void setParams(Map<?, ?> params) {
        this.params = toValueMap(params);
    }

    public void setNotIn(Map<?, ?> notIn) {
        this.notIn = toValueMap(notIn);
    }

    public void setMatchs(List<Map<String, Object>> matchs) {
        this.matchs = matchs == null ? new ArrayList<>() : matchs;
    }

    /**
     * Keys go through text, so "123" and 123 both become 123L, and entries whose keys reach the
     * same Long keep the later value. A non-numeric key throws NumberFormatException.
     */
    private static Map<Long, List<Object>> toValueMap(Map<?, ?> map) {
        Map<Long, List<Object>> result = new LinkedHashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(Long.valueOf(String.valueOf(entry.getKey())), toList(entry.getValue()));
        }
        return result;
    }

    /**
     * Flattens one value into a list. The Object[] {"1", null, " ", 2} gives ["1", 2], a lone 5
     * gives [5], and null gives []. Kept values are not converted.
     */
    public static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof Collection ? (Collection<?>) value : value == null ? new ArrayList<>() : Arrays.asList(value);
        for (Object v : values) {
            if (v != null && StringUtils.isNotBlank(String.valueOf(v))) {
                list.add(v);
            }
        }
        return list;
    }

    public List<String> getComparisonTypes() {
        return comparisonTypes;
    }

    /**
     * 值类型编码，以逗号相连，如 “C_00,C_01”
     */
    public void setComparisonTypes(String comparisonTypes) {
        // Trims codes and drops blanks and repeats, so " C_00, C_01,,C_00" gives [C_00, C_01], and
        // an all-blank string falls back to [C_00]. Codes are not checked here; an unknown one is
        // rejected in commit. A null argument throws.
        this.comparisonTypes = new ArrayList<>();
        for (String code : comparisonTypes.split(",")) {
            if (StringUtils.isNotBlank(code) && !this.comparisonTypes.contains(code.trim())) {
                this.comparisonTypes.add(code.trim());
            }
        }
        if (this.comparisonTypes.isEmpty()) {
            this.comparisonTypes.add("C_00");
        }
    }

    public boolean isRollUp() {
        // Depends only on the scene; a rollup with a null period value still counts as on.
        return analysisScene != null;
    }

    public String getAnalysisScene() {
        return analysisScene;
    }

    public Object getAnalysisPeriodValue() {
        return analysisPeriodValue;
    }

    /**
     * 卷算：口径编码与所选的分析期间
     */
    public void setRollUp(String analysisScene, Object analysisPeriodValue) {
        // Passing a null scene turns rollup off again.
        this.analysisScene = analysisScene;
        this.analysisPeriodValue = analysisPeriodValue;
    }

    /**
     * 维度的数据：dimension 为维度主键
     */
    public static DynamicObject loadDimension(Object dimensionPk) {
        // The argument is the primary key of a psa_dimension record.
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionPk, "psa_dimension");
    }
}
