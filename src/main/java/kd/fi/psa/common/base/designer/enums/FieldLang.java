package kd.fi.psa.common.base.designer.enums;

/**
 * 指标模型数据表的固定字段：指标、取值类型、指标值
 */
public enum FieldLang {
    index_pk, index_valuetype, index_value
}
