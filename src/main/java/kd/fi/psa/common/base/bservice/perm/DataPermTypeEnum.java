/*
 * Data-permission scopes with stored codes "0" to "2" and Chinese captions; toValueMapItems lists
 * them as combo items in declaration order.
 */
package kd.fi.psa.common.base.bservice.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

/**
 * 数据权限类型（psa_dimmemberperm.memberscopeentity.datapermtype）
 */
public enum DataPermTypeEnum {
    ALL("0", "全部成员"), MEMBER_ONLY("1", "仅成员"), MEMBER_AND_SUMMARY("2", "成员及汇总");

    private final String code;
    private final String name;

    DataPermTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares as text, so Integer 1 and "1" both match MEMBER_ONLY; null never matches.
     */
    public boolean eq(Object value) {
        return value != null && code.equals(String.valueOf(value));
    }

    public static List<ValueMapItem> toValueMapItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (DataPermTypeEnum e : values()) {
            // The caption is wrapped as a fixed literal, not loaded per language.
            items.add(new ValueMapItem("", e.code, new LocaleString(e.name)));
        }
        return items;
    }
}
