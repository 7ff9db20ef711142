/*
 * Member bean filled from the service's JSON. It adds parent id, long number, level, aggoprt and
 * storageType to the base fields.
 */
package kd.fi.psa.common.base.olap;

/**
 * 多维服务的维度成员
 */
public class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {
    private static final long serialVersionUID = 1L;
    /**
     * Parent member id; it is a Long, so a missing value stays null.
     */
    private Long parent;
    private String longNumber;
    /**
     * Level is a primitive int, so a row without a level reads as 0 instead of null.
     */
    private int level;
    private String aggoprt;
    private String storageType;

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
