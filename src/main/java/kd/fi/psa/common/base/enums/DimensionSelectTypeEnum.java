/*
 * Each constant carries a stored code, a Chinese display text and the key of the entry column that
 * holds its setting.
 */
package kd.fi.psa.common.base.enums;

/**
 * 数据同步方案维度映射的取值类型（dimensionmapentry.dimensionselecttype），及该类型所用的列
 */
public enum DimensionSelectTypeEnum {
    /** 取数据源的维度字段 */
    SOURCE_DIMENSION("1", "数据源维度", "dimensionfieldname"),
    /** 取固定的默认值 */
    DEFAULT_VALUE("2", "默认值", "dimdefaultvaluename"),
    /** 经映射关系由来源维度换算 */
    MAPPING("3", "映射关系", "mappingrelationship"),
    /** 由度量的列转行设置给出，不用其他列 */
    COL2ROW("4", "列转行", null),
    /** 映射关系带入的来源维度，取数据源的维度字段 */
    MAPPING_DIM("A", "映射来源维度", "dimensionfieldname");

    private final String code;
    private final String text;
    /**
     * COL2ROW has no column key, so getShowControlKey returns null for it; SOURCE_DIMENSION and
     * MAPPING_DIM share "dimensionfieldname".
     */
    private final String showControlKey;

    DimensionSelectTypeEnum(String code, String text, String showControlKey) {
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

    public String getShowControlKey() {
        return showControlKey;
    }
}
