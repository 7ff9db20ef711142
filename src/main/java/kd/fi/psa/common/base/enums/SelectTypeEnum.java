/*
 * Each constant carries a stored code, a Chinese display text and the key of its column; unlike
 * DimensionSelectTypeEnum, every constant has a non-null key.
 */
package kd.fi.psa.common.base.enums;

/**
 * 数据同步方案度量的取数方式（measuremapentry.selecttype），及该方式所用的列
 */
public enum SelectTypeEnum {
    /** 取数据源的度量字段 */
    MEASUREFIELD("1", "数据源度量", "measurefield"),
    /** 按条件取值 */
    CONDITION("2", "按条件取值", "conditiondesc"),
    /** 列转行 */
    COL2ROW("3", "列转行", "col2rowtxt"),
    /** 业务凭证按度量维度字段取值 */
    DIMMEASURE("4", "度量维度字段", "dimmeasurefieldname");

    private final String code;
    private final String text;
    private final String showControlKey;

    SelectTypeEnum(String code, String text, String showControlKey) {
        this.code = code;
        this.text = text;
        this.showControlKey = showControlKey;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Key of the entry column that shows the mode's setting, e.g. CONDITION gives "conditiondesc".
     */
    public String getShowControlKey() {
        return showControlKey;
    }
}
