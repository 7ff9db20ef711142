package kd.fi.psa.common.base.fas;

/**
 * 指标的常量
 */
public class FAFIndexConstants {

    /**
     * 精度的空值标记：引入时精度“20”即未设精度。为 Integer，与空精度比较时不拆箱
     */
    public static final Integer EMPTY_PRECISION = 20;
}
