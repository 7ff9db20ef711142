/*
 * Fixed index-table fields: each constant's name is the field key, and each carries its display
 * caption.
 */
package kd.fi.psa.common.base.designer.enums;

/**
 * 指标模型数据表的固定字段：指标、取值类型、指标值
 */
public enum FieldLang {
    index_pk("指标"), index_valuetype("取值类型"), index_value("指标值");

    private final String name;

    FieldLang(String name) {
        this.name = name;
    }

    /**
     * 字段的显示名称
     */
    public String getName() {
        return name;
    }
}
