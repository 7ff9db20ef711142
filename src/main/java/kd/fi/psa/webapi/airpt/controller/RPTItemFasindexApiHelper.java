/*
 * Serves a report-item query by names: it finds the indicator, then the member of its org
 * dimension and of its period dimension whose name matches. It has the calculate service compute
 * the indicator for those members, either in the requested period or in the period that
 * getComparison picks, sums the value column of the cached result rows, and divides by the unit's
 * divisor at the indicator's scale. Blank or unresolvable input gives null, a name that finds
 * nothing gives a 404 failure, and otherwise the result echoes the names with the value.
 */
package kd.fi.psa.webapi.airpt.controller;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.business.base.fas.service.impl.FAFIndexCalculateService;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.enums.RPTItemUnitEnum;
import kd.fi.psa.webapi.airpt.model.RPTItemApiQueryParam;
import kd.fi.psa.webapi.airpt.model.RPTItemApiResult;

/**
 * 报表项目指标取数：按名称找到指标、组织与期间，计算指标在该组织、期间的值（比较基准为本期、上期或上年同期），按金额单位折算
 */
public class RPTItemFasindexApiHelper {

    /**
     * Names the Algo context that reads the cached result back.
     */
    private static final String ALGO_KEY = RPTItemFasindexApiHelper.class.getName();

    /**
     * 参数无法解析（缺少指标、组织或期间，或比较基准、单位不认识）时为 null
     */
    public CustomApiResult<RPTItemApiResult> getRPTItemDatas(RPTItemApiQueryParam param) {
        if (param == null || StringUtils.isBlank(param.getFasindexName()) || StringUtils.isBlank(param.getOrgName())
            || StringUtils.isBlank(param.getPeriodName())) {
            return null;
        }
        // A blank benchmark means CURRENT and a blank unit means YUAN; a non-blank name that
        // getEnumByName does not resolve is caught by the null check that follows.
        RPTItemBenchmarksEnum benchmark = StringUtils.isBlank(param.getBenchmarks()) ? RPTItemBenchmarksEnum.CURRENT
            : RPTItemBenchmarksEnum.getEnumByName(param.getBenchmarks());
        RPTItemUnitEnum unit = StringUtils.isBlank(param.getUnit()) ? RPTItemUnitEnum.YUAN : RPTItemUnitEnum.getEnumByName(param.getUnit());
        if (benchmark == null || unit == null) {
            return null;
        }
        DynamicObject index = byName("psa_fasindex", param.getFasindexName());
        if (index == null) {
            return notFound(param.getFasindexName());
        }
        // Loads the indicator model by the found id; its org and period dimensions and its scale
        // drive the rest.
        FAFIndex fasIndex = FAFIndexDynamicObject.create(index.getPkValue()).getRoot();
        Map<Long, List<Object>> params = new HashMap<>(4);
        // Runs the same lookup for the org name on the org dimension, then for the period name on
        // the period dimension; the first miss returns notFound with that name, so an unknown
        // period name fails with the period name.
        for (Object[] dimensionAndName : new Object[][]{{fasIndex.getDimensionOrg(), param.getOrgName()},
            {fasIndex.getDimensionPeriod(), param.getPeriodName()}}) {
            DynamicObject dimension = (DynamicObject) dimensionAndName[0];
            String name = (String) dimensionAndName[1];
            if (dimension == null) {
                return notFound(name);
            }
            DynamicObject source = dimension.getDynamicObject("dimensionsource");
            // The member is searched in the entity whose number is the string form of the
            // dimension source's pk value; a dimension without a source counts as not found.
            DynamicObject member = source == null ? null : byName(String.valueOf(source.getPkValue()), name);
            if (member == null) {
                return notFound(name);
            }
            // Each dimension id maps to a one-member list; the cast expects a Long pk.
            params.put((Long) dimension.getPkValue(), Collections.singletonList(member.getPkValue()));
        }
        FAFIndexCalculateService calculateService = FAFIndexServiceFactory.getCalculateService();
        Long periodDimension = (Long) fasIndex.getDimensionPeriod().getPkValue();
        // 上期、上年同期的值：指标在比较期间全部成员上的本期值，没有比较期间时为零
        Object period = benchmark == RPTItemBenchmarksEnum.CURRENT ? params.get(periodDimension).get(0)
            : calculateService.comparedPeriod(fasIndex, params.get(periodDimension).get(0), benchmark.getComparison());
        // Stays zero when no compared period exists, so the result is then zero after division.
        BigDecimal value = BigDecimal.ZERO;
        if (period != null) {
            // Replaces the requested period member with the compared one, so the calculation below
            // always runs as a current-period value.
            params.put(periodDimension, Collections.singletonList(period));
            fasIndex.setParams(params);
            fasIndex.setComparisonTypes(RPTItemBenchmarksEnum.CURRENT.getComparison());
            // commit returns a map whose cacheId entry names the cached data set read below.
            Map<String, Object> commit = calculateService.commit(fasIndex, 5);
            // try-with-resources closes the data set even if reading a row throws.
            try (DataSet dataSet = Algo.getCacheDataSet((String) commit.get("cacheId")).toDataSet(Algo.create(ALGO_KEY), false)) {
                for (Row row : dataSet) {
                    BigDecimal rowValue = row.getBigDecimal(RPTItemBenchmarksEnum.CURRENT.getComparison());
                    // Null cells are skipped and every row is added; rows of 100, null and 20.5
                    // sum to 120.5.
                    value = rowValue == null ? value : value.add(rowValue);
                }
            }
        }
        // If the divisor is 1000 and the scale 2, 123456 becomes 123.456 and rounds HALF_UP to
        // 123.46; a zero divisor would throw ArithmeticException.
        value = value.divide(unit.getDivisor(), fasIndex.getScale(), RoundingMode.HALF_UP);
        return CustomApiResult.success(new RPTItemApiResult(param.getOrgName(), param.getPeriodName(), param.getFasindexName(),
            benchmark.getName(), unit.getName(), value));
    }

    /**
     * Fetches only id by exact name match and gives null when no row matches.
     */
    private static DynamicObject byName(String entity, String name) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("name", "=", name).toArray());
    }

    private static CustomApiResult<RPTItemApiResult> notFound(String name) {
        return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到“%s”。", "RPTItemFasindexApiHelper_0",
            "fi-psa-webapi"), name));
    }
}
