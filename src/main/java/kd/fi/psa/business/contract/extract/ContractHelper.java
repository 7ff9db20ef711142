/*
 * Date helper for contract data extraction that sets a date to midnight, optionally one month
 * earlier.
 */
package kd.fi.psa.business.contract.extract;

import java.util.Calendar;
import java.util.Date;

/**
 * 合同分析取数的公共方法
 */
public class ContractHelper {

    /**
     * 取数基准日：去掉时分秒的日期；lastMonth 为真时取上月同日（上月没有该日时取上月末日）
     */
    public static Date getDataFormat(Date date, Boolean lastMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A null lastMonth counts as false.
        if (Boolean.TRUE.equals(lastMonth)) {
            // Calendar clamps to the shorter month's last day, e.g. 31 March becomes 28 or 29
            // February.
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
