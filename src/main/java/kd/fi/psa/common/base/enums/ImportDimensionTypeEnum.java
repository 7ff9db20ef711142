/*
 * Four importable data types with string codes "1" to "4", with lookup by code and a list of all
 * codes.
 */
package kd.fi.psa.common.base.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助核算类型（ai_asstacttype.datatype）中可导入为维度的数据类型
 */
public enum ImportDimensionTypeEnum {
    BASE_DATA("1"), ASSISTANT_DATA("2"), BOOL("3"), TEXT("4");

    private final String code;

    ImportDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for a code with no constant.
     */
    public static ImportDimensionTypeEnum getEnumByCode(String code) {
        for (ImportDimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds a new list in declaration order, ["1", "2", "3", "4"], on every call.
     */
    public static List<String> getCodeList() {
        List<String> codes = new ArrayList<>();
        for (ImportDimensionTypeEnum e : values()) {
            codes.add(e.code);
        }
        return codes;
    }
}
