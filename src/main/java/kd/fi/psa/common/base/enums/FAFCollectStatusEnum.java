/*
 * Collect states coded as longs, DETAIL 0 and COLLECT 1, readable as a long or as a decimal
 * string.
 */
package kd.fi.psa.common.base.enums;

/**
 * 汇总状态（collectstatus）：明细或汇总
 */
public enum FAFCollectStatusEnum {
    DETAIL(0L), COLLECT(1L);

    private final long code;

    FAFCollectStatusEnum(long code) {
        this.code = code;
    }

    public long getLongCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
