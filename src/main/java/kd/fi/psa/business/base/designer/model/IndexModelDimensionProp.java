/*
 * Describes a dimension column of a model data table together with the reference properties picked
 * for display; the constructor keeps the given list reference and getRefProps returns that same
 * list.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.fi.psa.business.base.designer.meta.ColumnProp;

/**
 * 指标模型数据表的维度列，及其选定显示的引用属性（如 org.number、org.name）
 */
public class IndexModelDimensionProp extends ColumnProp {

    private final List<RefProp> refProps;

    public IndexModelDimensionProp(String key, List<RefProp> refProps) {
        super(key);
        this.refProps = refProps;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
