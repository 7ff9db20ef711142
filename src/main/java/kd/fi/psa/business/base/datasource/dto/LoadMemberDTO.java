/*
 * A serializable parameter holder for loading dimension members, with four plain fields and their
 * getters and setters. There is no validation, and any field may be null. scope stays a raw
 * string; nothing here parses it into a DimensionFetchScope, so the code that reads it has to do
 * that.
 */
package kd.fi.psa.business.base.datasource.dto;

import java.io.Serializable;

/**
 * 加载合并维度成员的参数：合并体系、组织体系方案、维度编码，及已设置的取数范围（DimensionFetchScope 的 JSON）
 */
public class LoadMemberDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long orgViewId;
    private String dimNumber;
    private String scope;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
