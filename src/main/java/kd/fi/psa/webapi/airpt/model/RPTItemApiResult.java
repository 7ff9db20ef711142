/*
 * Holds the response as six fields set once by the constructor, with getters only. The helper
 * fills the names from the request, while benchmarks and unit hold the resolved enums' names
 * rather than the raw request strings.
 */
package kd.fi.psa.webapi.airpt.model;

import java.math.BigDecimal;

/**
 * 报表项目指标取数结果：组织、期间、指标、比较基准、金额单位与指标值
 */
public class RPTItemApiResult {

    private String orgName;
    private String periodName;
    private String fasindexName;
    private String benchmarks;
    private String unit;
    /**
     * Already divided by the unit's divisor and rounded to the indicator's scale; it is zero when
     * no compared period exists.
     */
    private BigDecimal value;

    public RPTItemApiResult(String orgName, String periodName, String fasindexName, String benchmarks, String unit, BigDecimal value) {
        this.orgName = orgName;
        this.periodName = periodName;
        this.fasindexName = fasindexName;
        this.benchmarks = benchmarks;
        this.unit = unit;
        this.value = value;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public String getFasindexName() {
        return fasindexName;
    }

    public String getBenchmarks() {
        return benchmarks;
    }

    public String getUnit() {
        return unit;
    }

    public BigDecimal getValue() {
        return value;
    }
}
