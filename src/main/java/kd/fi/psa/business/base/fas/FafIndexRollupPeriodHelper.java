/*
 * Expands one analysis period into the months a rollup accumulates. It reads the chosen period's
 * year and number from psa_analysisperiod, then queries every period of that year from a start
 * number up to that number. FAFIndexCalculateService uses the returned ids to fold those months'
 * rows into the chosen period.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 卷算：按指标口径把一个分析期间展开为其累计的月份
 */
public class FafIndexRollupPeriodHelper {

    public static final String PERIOD_ENTITY = "psa_analysisperiod";

    /**
     * 口径 annual_analysis 本年累计（年初至该期）、quarterly_analysis 本季累计（季初至该期），其他为该期本身。
     * 期间可以主键、主键数组给出，取第一个；返回月份的 id、name，按期间顺序。
     */
    public static DynamicObjectCollection transformAnalysisPeriod(String scene, Object... periodIds) {
        // Accepts ids as varargs or as one Object[] passed as a single argument. Only the first id
        // is used, and a call with no ids throws on the empty array.
        Object first = periodIds.length == 1 && periodIds[0] instanceof Object[] ? ((Object[]) periodIds[0])[0] : periodIds[0];
        // Going through text lets Long, Integer or String ids all work; non-numeric text throws
        // NumberFormatException.
        Long periodId = Long.valueOf(String.valueOf(first));
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD_ENTITY, "id,periodyear,periodnumber", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            throw new KDBizException(String.format("分析期间不存在：%s", periodId));
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        // The quarter start comes from the period number. For number 8, the quarter start is
        // (8-1)/3*3+1 = 7, so quarterly covers 7–8. Annual covers 1–8, and any other scene covers
        // only 8.
        int from = "annual_analysis".equals(scene) ? 1 : "quarterly_analysis".equals(scene) ? (number - 1) / 3 * 3 + 1 : number;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodyear", "=", year));
        filters.add(new QFilter("periodnumber", ">=", from));
        filters.add(new QFilter("periodnumber", "<=", number));
        // Ordered by period number, so months come back ascending.
        return QueryServiceHelper.query(PERIOD_ENTITY, "id,name", filters.toArray(new QFilter[0]), "periodnumber");
    }
}
