/*
 * Gives each data range its stored code: ALL is "1", SOURCE "2".
 */
package kd.fi.psa.common.base.enums;

/**
 * 查询的数据范围：全部数据或仅源数据
 */
public enum DataRangeEnum {
    ALL("1"), SOURCE("2");

    private final String code;

    DataRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
