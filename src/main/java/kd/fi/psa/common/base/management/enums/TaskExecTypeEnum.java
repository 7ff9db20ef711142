/*
 * Execution modes of background tasks, each mapped to the string code stored for it.
 */
package kd.fi.psa.common.base.management.enums;

/**
 * 后台任务的执行方式
 */
public enum TaskExecTypeEnum {
    /**
     * 手动执行
     */
    MANUAL("0"),
    /**
     * 调度自动执行
     */
    AUTO("1");

    private final String code;

    TaskExecTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
