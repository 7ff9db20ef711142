/*
 * Column captions for the member-permission view. Each constant's name is its code column, and the
 * name plus "_name" is its name column when a name caption exists. getName resolves a column key
 * to its caption.
 */
package kd.fi.psa.common.base.bservice.perm;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 维度成员权限视图的列：编码列与其名称列（编码_name）的标题
 */
public enum PermRptFieldMultiLang {
    schema("权限方案编码", "权限方案名称"),
    permobjecttype("权限对象类型", null),
    permobject("权限对象编码", "权限对象名称"),
    dimension("维度编码", "维度名称"),
    datapermtype("数据权限类型", null),
    permissiontype("权限类型", null),
    datascope("维度成员范围", null);

    private final String caption;
    private final String nameCaption;

    PermRptFieldMultiLang(String caption, String nameCaption) {
        this.caption = caption;
        this.nameCaption = nameCaption;
    }

    public String getCode() {
        return name();
    }

    public String getNameCode() {
        return name() + "_name";
    }

    public static LocaleString getName(String field) {
        for (PermRptFieldMultiLang e : values()) {
            if (e.getCode().equals(field)) {
                return new LocaleString(e.caption);
            }
            // Constants without a name caption skip this check, so "datapermtype_name" matches
            // nothing and falls back to its own key. "schema_name" gives the scheme-name caption.
            if (e.nameCaption != null && e.getNameCode().equals(field)) {
                return new LocaleString(e.nameCaption);
            }
        }
        return new LocaleString(field);
    }
}
