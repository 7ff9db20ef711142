/*
 * Immutable holder of a model data-table column key, the base type for column kinds such as the
 * dimension columns built by the index model.
 */
package kd.fi.psa.business.base.designer.meta;

/**
 * 模型数据表的列：维度或度量
 */
public class ColumnProp {
    private final String key;

    public ColumnProp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
