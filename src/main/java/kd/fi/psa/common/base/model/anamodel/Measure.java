/*
 * Wraps a measure record and reads each value from it on every call, so changes to the record show
 * through.
 */
package kd.fi.psa.common.base.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;

/**
 * 分析模型的度量（psa_measure）
 */
public class Measure {

    private final DynamicObject measure;

    public Measure(DynamicObject measure) {
        this.measure = measure;
    }

    public String getNumber() {
        return measure.getString("number");
    }

    public String getName() {
        return measure.getString("name");
    }

    /**
     * 数值的小数位数
     */
    public Integer getPrecision() {
        return measure.getInt("precision");
    }

    public boolean isOrdMeasure() {
        // Both type checks map the measuretype text through MeasureTypeEnum; a value matching
        // neither type makes both return false.
        return MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
    }

    public boolean isCalcMeasure() {
        return MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
    }
}
