/* Stand-in for the host platform: a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        super(null, BigDecimal.class, BigDecimal.ZERO);
    }

    /** The design's "decimal:N" gives the scale; 10 without. */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
