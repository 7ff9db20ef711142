/*
 * Maps the import option codes new, override and overridenew to constants. codeOf matches the code
 * exactly and returns null for unknown or null input.
 */
package kd.fi.psa.common.enums;

/**
 * 引入方式：新增、覆盖、覆盖并新增（引入选项 importtype）
 */
public enum ImportOperateTypeEnum {
    NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

    private final String code;

    ImportOperateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ImportOperateTypeEnum codeOf(String code) {
        for (ImportOperateTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
