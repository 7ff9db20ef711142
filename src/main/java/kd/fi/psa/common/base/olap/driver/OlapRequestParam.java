/*
 * Mutable request holder that ParamBuilder creates empty and each caller's function fills before
 * RequestFactoryBuilder reads it.
 */
package kd.fi.psa.common.base.olap.driver;

/**
 * 多维服务请求参数
 */
public class OlapRequestParam {
    /**
     * Id sent to the service as the model; ParamBuilder sets it from the system in the parameter
     * setting.
     */
    private Long moduleId;
    /**
     * Dimension number used to pick one dimension, or the dimension whose members are fetched.
     */
    private String dimNumber;
    private String dimensionEntityName;
    private Long dimId;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimensionEntityName() {
        return dimensionEntityName;
    }

    public void setDimensionEntityName(String dimensionEntityName) {
        this.dimensionEntityName = dimensionEntityName;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
