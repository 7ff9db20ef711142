/*
 * Task execution states with their stored string codes, plus a lookup from code to constant.
 */
package kd.fi.psa.common.base.management.enums;

/**
 * 后台任务执行状态（psa_taskmanagement.execstatus）
 */
public enum TaskStatusEnum {
    /**
     * 待执行
     */
    TODO("0"),
    /**
     * 执行中
     */
    PROCESSING("1");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 其他状态（执行成功、执行失败）不在此列，返回 null
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
