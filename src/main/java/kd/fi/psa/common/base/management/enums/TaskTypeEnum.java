/*
 * Background task types, each with the string code stored in the task type field.
 */
package kd.fi.psa.common.base.management.enums;

/**
 * 后台任务类型（psa_taskmanagement.tasktype）
 */
public enum TaskTypeEnum {
    /**
     * 取数
     */
    SYNC("1");

    private final String code;

    TaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
