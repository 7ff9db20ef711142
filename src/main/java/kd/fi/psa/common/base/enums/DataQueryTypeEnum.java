/*
 * Maps each query type to its stored code: SUMMARY is "1", DETAIL "2".
 */
package kd.fi.psa.common.base.enums;

/**
 * 数据查询的类型：汇总数据或明细数据
 */
public enum DataQueryTypeEnum {
    SUMMARY("1"), DETAIL("2");

    private final String code;

    DataQueryTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
