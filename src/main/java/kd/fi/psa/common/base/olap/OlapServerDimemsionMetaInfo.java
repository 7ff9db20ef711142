/*
 * Dimension bean filled from the service's JSON, adding the name of the entity that holds the
 * dimension's members.
 */
package kd.fi.psa.common.base.olap;

/**
 * 多维服务的维度，及其成员所在实体
 */
public class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {
    private static final long serialVersionUID = 1L;
    private String dimEntityName;

    public String getDimEntityName() {
        return dimEntityName;
    }

    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }
}
