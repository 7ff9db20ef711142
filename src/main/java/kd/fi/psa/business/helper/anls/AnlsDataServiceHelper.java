/*
 * Static helpers for analysis dashboards backed by data services: short dates for default periods,
 * loading a data service's mapping record, and rewriting the analysis-period parameter.
 * handleFilter changes the caller's params map in place and keeps no state of its own.
 */
package kd.fi.psa.business.helper.anls;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.contract.extract.ContractHelper;
import kd.fi.psa.common.enums.DateRangeEnum;

/**
 * 分析看板与数据服务（gbs_dataservice）的映射（psa_servicemapping）
 */
public class AnlsDataServiceHelper {

    /** 今天（不含时分秒） */
    public static Date getCurrentShortDate() {
        return ContractHelper.getDataFormat(new Date(), Boolean.FALSE);
    }

    /** 上月同日（不含时分秒），取默认分析期间用 */
    public static Date getLastMonthShortDate(Date date) {
        return ContractHelper.getDataFormat(date, Boolean.TRUE);
    }

    /**
     * 数据服务的映射：公共分析类型、分析服务、展示指标、组织范围、期间范围；没有时为 null
     */
    public static DynamicObject getIbaServiceMapping(long gbsDataServiceId) {
        // At most one mapping is read per data service id, through the platform's cached single
        // load.
        return BusinessDataServiceHelper.loadSingleFromCache("psa_servicemapping",
                new QFilter("gbs_dataservice", "=", gbsDataServiceId).toArray());
    }

    /**
     * 按期间范围改写参数中的分析期间：本年累计时为同年同层级、截止于该期间的各期间 id 集合；当期不变
     */
    public static void handleFilter(Map<String, Object> params, DateRangeEnum dateRange) {
        Object periodId = params.get("psa_analysisperiod");
        // Only a year-to-date range with a period id present changes params; every other range, or
        // a missing id, leaves the map as it was.
        if (dateRange != DateRangeEnum.YEARTODATE || periodId == null) {
            return;
        }
        DynamicObject period = QueryServiceHelper.queryOne("psa_analysisperiod", "id,startdate,enddate,hierarchical",
                new QFilter("id", "=", periodId).toArray());
        // An id that matches no period also leaves params unchanged.
        if (period == null) {
            return;
        }
        // Year start is the period's start date moved to the first of January of the same year.
        // For a period starting on the first of May, the range runs from the first of January up
        // to that period's end date.
        Calendar yearStart = Calendar.getInstance();
        yearStart.setTime(period.getDate("startdate"));
        yearStart.set(Calendar.MONTH, Calendar.JANUARY);
        yearStart.set(Calendar.DAY_OF_MONTH, 1);
        // Same hierarchical level only, so a monthly period collects months and not quarters or
        // years that fall in the same span.
        QFilter filter = new QFilter("startdate", ">=", ContractHelper.getDataFormat(yearStart.getTime(), Boolean.FALSE))
                .and("enddate", "<=", period.getDate("enddate"))
                .and("hierarchical", "=", period.getString("hierarchical"));
        // Ordered set, so ids stay in start-date order as returned by the query and none repeats.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("psa_analysisperiod", "id", filter.toArray(), "startdate")) {
            ids.add(row.getLong("id"));
        }
        // The single id value is replaced by a Set of Long, so code reading this key afterwards
        // must handle both shapes.
        params.put("psa_analysisperiod", ids);
    }
}
