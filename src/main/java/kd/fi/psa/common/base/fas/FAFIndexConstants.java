package kd.fi.psa.common.base.fas;

/**
 * 指标的常量
 */
public class FAFIndexConstants {

    /**
     * 精度的空值标记：引入时精度“20”即未设精度
     */
    public static final int EMPTY_PRECISION = 20;
}
