/*
 * Serializable carrier for the result of formula editing: the expression, its translated
 * description, a free description and the referenced index rows. Because the index collection is
 * transient, Java serialization drops it, and it reads back as null after deserialization. Only
 * the three strings survive a round trip.
 */
package kd.fi.psa.common.base.fas.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 公式编辑的返回：公式、其翻译、说明与引用的指标
 */
public class FAFFormulaResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formulaExpress;
    private String formulaExpressTranslationDesc;
    private String desc;
    private transient DynamicObjectCollection indexArgs;

    public String getFormulaExpress() {
        return formulaExpress;
    }

    public void setFormulaExpress(String formulaExpress) {
        this.formulaExpress = formulaExpress;
    }

    public String getFormulaExpressTranslationDesc() {
        return formulaExpressTranslationDesc;
    }

    public void setFormulaExpressTranslationDesc(String formulaExpressTranslationDesc) {
        this.formulaExpressTranslationDesc = formulaExpressTranslationDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public DynamicObjectCollection getIndexArgs() {
        return indexArgs;
    }

    public void setIndexArgs(DynamicObjectCollection indexArgs) {
        this.indexArgs = indexArgs;
    }
}
