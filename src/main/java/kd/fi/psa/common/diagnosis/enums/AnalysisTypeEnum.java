/*
 * Names the one value-tree analysis method, composition analysis, whose getValue gives the code
 * composition.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 价值树分析方法（psa_analysistype 的编码）
 */
public enum AnalysisTypeEnum {
    COMPOSITION_ANALYSIS("composition");

    private final String value;

    AnalysisTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
