/*
 * Describes a measure column of a model data table, adding a calc flag that is fixed at
 * construction and reported by isCalc.
 */
package kd.fi.psa.business.base.designer.model;

import kd.fi.psa.business.base.designer.meta.ColumnProp;

/**
 * 模型数据表的度量列
 */
public class MeasureProp extends ColumnProp {
    private final boolean calc;

    public MeasureProp(String key, boolean calc) {
        super(key);
        this.calc = calc;
    }

    public boolean isCalc() {
        return calc;
    }
}
