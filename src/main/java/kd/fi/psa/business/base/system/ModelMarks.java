/*
 * Holds the marks a new model starts with; defaultMarks returns the summary mark alone.
 */
package kd.fi.psa.business.base.system;

/**
 * 分析模型的标记（marks）：以逗号分隔的标记项
 */
public class ModelMarks {

    /**
     * 新建模型的标记：同步数据时汇总
     */
    public static final String SUMMARY = "summary";

    public static String defaultMarks() {
        return SUMMARY;
    }
}
