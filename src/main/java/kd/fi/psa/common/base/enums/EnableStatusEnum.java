/*
 * Enable states with their stored codes: enable is "1", disable "0".
 */
package kd.fi.psa.common.base.enums;

/**
 * 基础资料的启用状态（enable）
 */
public enum EnableStatusEnum {
    enable("1"), disable("0");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
