/*
 * Maps the stored budget variation-type codes "1", "2" and "3" to constants for current period,
 * quarter and accumulated. getName loads the localized text through ResManager by resKey, falling
 * back to the Chinese name.
 */
package kd.fi.psa.common.base.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算变动类型（psa_indexbudget.variationtype）
 */
public enum VariationTypeEnum {
    CURRENT("1", "本期", "VariationTypeEnum_0"),
    QUARTER("2", "本季", "VariationTypeEnum_1"),
    ACCUMULATE("3", "累计", "VariationTypeEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    VariationTypeEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-psa-common");
    }

    /**
     * Compares with e.code.equals(code), so a null or unknown code matches nothing and yields null
     * rather than throwing.
     */
    public static VariationTypeEnum getVariationTypeValue(String code) {
        for (VariationTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
