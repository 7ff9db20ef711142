/* Stand-in for the host platform: a number column of a report, shown at its scale. */
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalReportColumn extends ReportColumn {
    private int scale;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public String format(Object value) {
        if (value == null) {
            return "";
        }
        BigDecimal v = new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP);
        if (v.signum() == 0 && !zeroShow) {
            return "";
        }
        return noDisplayScaleZero ? v.stripTrailingZeros().toPlainString() : v.toPlainString();
    }
}
