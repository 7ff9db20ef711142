/*
 * Model versions with stored codes: old_version is "0", new_version "1".
 */
package kd.fi.psa.common.base.enums;

/**
 * 分析模型的版本（version）
 */
public enum ModelVersionEnum {
    old_version("0"), new_version("1");

    private final String code;

    ModelVersionEnum(String code) {
        this.code = code;
    }

    public String getCodeStr() {
        return code;
    }
}
