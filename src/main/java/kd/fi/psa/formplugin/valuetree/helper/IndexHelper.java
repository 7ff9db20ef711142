/*
 * Normalises an index value string to a plain decimal string with four fractional digits, giving
 * null when the index or value is missing or the value is not numeric.
 */
package kd.fi.psa.formplugin.valuetree.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class IndexHelper {

    /**
     * 保留4位小数（四舍五入）
     *
     * @param index 指标
     * @param value 原始值
     * @return 格式化后的值，无法解析时返回null
     */
    public static String convertIndexValue(DynamicObject index, String value){
        if (index == null || value == null){
            return null;
        }
        try {
            int precision = 4;
            BigDecimal bigDecimal = new BigDecimal(value);
            // Half-up rounding at four places: "2.71828" becomes "2.7183", "1.5" becomes "1.5000",
            // and "1E+3" prints as "1000.0000" because toPlainString avoids exponent notation.
            bigDecimal = bigDecimal.setScale(4, RoundingMode.HALF_UP);
            return bigDecimal.toPlainString();
        }catch (NumberFormatException e){
            return null;
        }

    }
}
