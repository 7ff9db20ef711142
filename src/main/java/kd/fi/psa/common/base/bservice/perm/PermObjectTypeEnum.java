/*
 * Permission object kinds keyed by entity number.
 */
package kd.fi.psa.common.base.bservice.perm;

/**
 * 权限对象类型，编码即对象的实体标识（也是报表过滤字段名）
 */
public enum PermObjectTypeEnum {
    BOS_USER("bos_user"), BOS_USRGRP("bos_usergroup"), PERM_ROLE("perm_role");

    private final String code;

    PermObjectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear, case-sensitive lookup by exact code; an unknown or null code returns null rather
     * than throwing.
     */
    public static PermObjectTypeEnum getEnum(String code) {
        for (PermObjectTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
