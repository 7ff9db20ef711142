/*
 * Carries the request for RPTItemFasindexApiHelper.getRPTItemDatas as five plain string fields
 * with getters and setters. The helper needs fasindexName, orgName and periodName non-blank, and
 * reads a blank benchmarks or unit as the CURRENT benchmark and the YUAN unit.
 */
package kd.fi.psa.webapi.airpt.model;

/**
 * 报表项目指标取数参数：组织、期间、指标按名称，比较基准与金额单位按显示名称
 */
public class RPTItemApiQueryParam {

    private String orgName;
    private String periodName;
    /**
     * Resolved by RPTItemBenchmarksEnum.getEnumByName; a value it does not match makes the helper
     * return null.
     */
    private String benchmarks;
    private String unit;
    private String fasindexName;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getBenchmarks() {
        return benchmarks;
    }

    public void setBenchmarks(String benchmarks) {
        this.benchmarks = benchmarks;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFasindexName() {
        return fasindexName;
    }

    public void setFasindexName(String fasindexName) {
        this.fasindexName = fasindexName;
    }
}
