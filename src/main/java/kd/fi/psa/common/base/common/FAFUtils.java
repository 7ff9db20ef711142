package kd.fi.psa.common.base.common;

/**
 * 通用工具
 */
public class FAFUtils {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

    /**
     * 描述加异常信息，以句号结尾
     */
    public static String endStopSymbol(String desc, Exception ex) {
        String text = (desc == null ? "" : desc) + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        return text.endsWith("。") || text.endsWith(".") || text.endsWith("！") ? text : text + "。";
    }
}
