/*
 * Serializable parameters passed when opening the condition editor: model type and id, entity
 * number, the existing condition JSON and a view-only flag. onlyView is a string, not a boolean,
 * and stays "false" unless set; the other fields start null.
 */
package kd.fi.psa.common.base.bservice;

import java.io.Serializable;

/**
 * 打开维度条件编辑的参数
 */
public class ConditionViewParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modeltype;
    private Long modelId;
    private String entitynumber;
    private String complexJson;
    private String onlyView = "false";

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getComplexJson() {
        return complexJson;
    }

    public void setComplexJson(String complexJson) {
        this.complexJson = complexJson;
    }

    public String getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(String onlyView) {
        this.onlyView = onlyView;
    }
}
