/*
 * Mutable, serializable pair of comparison values for an index, each with an arrow string; all
 * four fields start null and are filled through setters.
 */
package kd.fi.psa.business.diagnosis.index.front;

import java.io.Serializable;

/**
 * 指标的两个比较值（百分比）及其升降标记
 */
public class Subvalue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs with subarrow1.
     */
    private String subvalue1;
    private String subarrow1;
    /**
     * Pairs with subarrow2.
     */
    private String subvalue2;
    private String subarrow2;

    public String getSubvalue1() {
        return subvalue1;
    }

    public void setSubvalue1(String subvalue1) {
        this.subvalue1 = subvalue1;
    }

    public String getSubarrow1() {
        return subarrow1;
    }

    public void setSubarrow1(String subarrow1) {
        this.subarrow1 = subarrow1;
    }

    public String getSubvalue2() {
        return subvalue2;
    }

    public void setSubvalue2(String subvalue2) {
        this.subvalue2 = subvalue2;
    }

    public String getSubarrow2() {
        return subarrow2;
    }

    public void setSubarrow2(String subarrow2) {
        this.subarrow2 = subarrow2;
    }
}
