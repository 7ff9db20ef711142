/*
 * Period dimension kinds. eq matches the constant itself or any object whose text equals its name,
 * and isPeriod excludes DATE.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 指标模型期间维度的类型：会计期间（bd_period）、分析期间（psa_analysisperiod）、日期
 */
public enum IndexModelPeriodType {
    BD_PERIOD, PA_PERIOD, DATE;

    public boolean eq(Object other) {
        return this == other || other != null && name().equals(String.valueOf(other));
    }

    public boolean isPeriod() {
        return this == BD_PERIOD || this == PA_PERIOD;
    }
}
