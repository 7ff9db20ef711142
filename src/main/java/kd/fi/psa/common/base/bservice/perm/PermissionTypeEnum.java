/*
 * Include and exclude permission types with codes "1" and "2"; toValueMapItems builds combo items
 * in declaration order with the caption as a plain LocaleString.
 */
package kd.fi.psa.common.base.bservice.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

/**
 * 权限类型：包含、不包含所选成员
 */
public enum PermissionTypeEnum {
    IN("1", "包含"), NOT_IN("2", "不包含");

    private final String code;
    private final String name;

    PermissionTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public static List<ValueMapItem> toValueMapItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (PermissionTypeEnum e : values()) {
            items.add(new ValueMapItem("", e.code, new LocaleString(e.name)));
        }
        return items;
    }
}
