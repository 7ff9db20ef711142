/*
 * Pairs each import or export permission item id with the entity it is checked on; both items
 * belong to the psa_anasystemsetting entity.
 */
package kd.fi.psa.common.enums;

/**
 * 分析体系的导入、导出权限项
 */
public enum AnlsSysPermEnum {
    PSA_SYSIMPORT("psa_anasystemsetting", "psa_sysimport"),
    PSA_SYSEXPORT("psa_anasystemsetting", "psa_sysexport");

    private final String entityNum;
    private final String permItemId;

    AnlsSysPermEnum(String entityNum, String permItemId) {
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
