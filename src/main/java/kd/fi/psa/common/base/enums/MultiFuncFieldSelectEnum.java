/*
 * Pairs each field key on the default-value page with the DefaultField subclass that handles it.
 * Both combo keys map to DefaultCombo, so single-select and multi-select combos use the same
 * class.
 */
package kd.fi.psa.common.base.enums;

import kd.fi.psa.common.base.designer.field.DefaultCombo;
import kd.fi.psa.common.base.designer.field.DefaultDate;
import kd.fi.psa.common.base.designer.field.DefaultField;
import kd.fi.psa.common.base.designer.field.DefaultText;

/**
 * 非基础资料默认值的字段类型：编码为默认值页面（psa_nonbasedata_select）上的字段，及其默认值类
 */
public enum MultiFuncFieldSelectEnum {
    TEXT("textfield", DefaultText.class),
    DATE("datefield", DefaultDate.class),
    COMBO("combofield", DefaultCombo.class),
    MULCOMBO("mulcombofield", DefaultCombo.class);

    private final String code;
    private final Class<? extends DefaultField> clazz;

    MultiFuncFieldSelectEnum(String code, Class<? extends DefaultField> clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the Class object itself; no instance is created here.
     */
    public Class<? extends DefaultField> getClazz() {
        return clazz;
    }
}
