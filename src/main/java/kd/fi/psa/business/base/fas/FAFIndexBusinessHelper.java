/*
 * Supports indicator data retrieval: dimension member filters, mapping indicator codes to primary
 * keys, finding the dimensions shared by several indicators, and turning report query parameters
 * into an FAFIndex. buildFasIndex goes through FAFIndexDynamicObject.create, so the indicator's
 * configuration is checked before any parameter is set. The FAFIndex it returns is what
 * FAFIndexCalculateService.commit consumes.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;

/**
 * 指标取数所用的维度过滤
 */
public class FAFIndexBusinessHelper {

    /**
     * 维度成员可选范围的过滤（如辅助资料限于其类别），无则为 null
     */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return Dimension.create(dimension.getPkValue()).getOriginQFilter(true);
    }

    /**
     * 体系内指标编码对应的主键，按编码的顺序去重；不存在的编码略过
     */
    public static List<Long> getOrderedIndexIdsByNumbers(List<String> numbers, Long systemId) {
        List<Long> ids = new ArrayList<>();
        // The list must not be null. An empty list returns without querying.
        if (numbers.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("number", "in", numbers);
        if (systemId != null) {
            filter.and(new QFilter("system", "=", systemId));
        }
        // Without systemId, several rows may share a code, and the last one read wins.
        Map<String, Long> idByNumber = new LinkedHashMap<>();
        for (DynamicObject index : QueryServiceHelper.query("psa_fasindex", "id,number", filter.toArray())) {
            idByNumber.put(index.getString("number"), index.getLong("id"));
        }
        for (String number : numbers) {
            Long id = idByNumber.get(number);
            // Skips ids already added, so [R02, R01, R02] yields [id of R02, id of R01]; codes
            // with no row are dropped.
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 各指标共有的维度（psa_dimension），按第一个指标的维度顺序；没有指标时为空
     */
    public static List<DynamicObject> loadAllDimensions(Object[] indexIds) {
        // Stays null until the first indicator is read, so an empty array yields an empty result
        // rather than failing on retainAll.
        List<Dimension> common = null;
        for (Object id : indexIds) {
            List<Dimension> dimensions = BusinessDynamicFactory.createIndex(id).getDimensions();
            if (common == null) {
                common = new ArrayList<>(dimensions);
            } else {
                // retainAll keeps the first indicator's order and matches dimensions with
                // Dimension.equals.
                common.retainAll(dimensions);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        if (common != null) {
            common.forEach(d -> result.add(d.getDynamic()));
        }
        return result;
    }

    /**
     * 一个指标的维度主键
     */
    public static List<Object> loadAllDimensionIds(Object indexId) {
        List<Object> ids = new ArrayList<>();
        // Intersecting a single indicator yields just that indicator's dimensions, in its order.
        loadAllDimensions(new Object[]{indexId}).forEach(d -> ids.add(d.getPkValue()));
        return ids;
    }

    /**
     * 由报表参数构建一次指标计算：pkValue 指标，params/notIn 各维度包含、不包含的值，matchs 匹配变量，
     * comparisontype 值类型，includeProcess 是否列出计算过程；indexRollUp 为 "true" 时按口径卷算所选分析期间
     */
    @SuppressWarnings("unchecked")
    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        Map<String, Object> custom = queryParam.getCustomParam();
        FAFIndex index = FAFIndexDynamicObject.create(custom.get("pkValue")).getRoot();
        // A null params or notIn map becomes an empty map in FAFIndex; keys become dimension ids
        // as Long.
        index.setParams((Map<?, ?>) custom.get("params"));
        index.setNotIn((Map<?, ?>) custom.get("notIn"));
        index.setMatchs((List<Map<String, Object>>) custom.get("matchs"));
        Object comparisonType = custom.get("comparisontype");
        // When absent, the FAFIndex default of C_00 alone stays in effect.
        if (comparisonType != null) {
            index.setComparisonTypes(String.valueOf(comparisonType));
        }
        // Compared as text, so both Boolean true and "true" switch it on; a missing value reads
        // "null" and leaves it off.
        index.setIncludeProcess("true".equals(String.valueOf(custom.get("includeProcess"))));
        if ("true".equals(String.valueOf(custom.get("indexRollUp")))) {
            // indexAnalysisScene must be a DynamicObject when rollup is on. Its number becomes the
            // scene that FafIndexRollupPeriodHelper matches against annual_analysis and
            // quarterly_analysis.
            DynamicObject scene = (DynamicObject) custom.get("indexAnalysisScene");
            index.setRollUp(scene.getString("number"), custom.get("analysisPeriodValue"));
        }
        return index;
    }
}
