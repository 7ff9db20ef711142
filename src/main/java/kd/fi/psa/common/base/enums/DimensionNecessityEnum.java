/*
 * Stored codes for the three required model dimensions: ORG "0", PERIOD "1", ACCOUNT "2"; there is
 * no reverse lookup.
 */
package kd.fi.psa.common.base.enums;

/**
 * 分析模型维度的必要性（dimension_entry.necessity_dim）：组织、期间、科目
 */
public enum DimensionNecessityEnum {
    ORG("0"), PERIOD("1"), ACCOUNT("2");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
