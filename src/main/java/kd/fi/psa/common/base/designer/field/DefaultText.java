/*
 * Text default value whose type is fixed to TEXT by both constructors; the value may be null.
 */
package kd.fi.psa.common.base.designer.field;

import kd.fi.psa.common.base.enums.MultiFuncFieldSelectEnum;

/**
 * 文本默认值
 */
public class DefaultText extends DefaultField {
    private String value;

    public DefaultText() {
        super(MultiFuncFieldSelectEnum.TEXT);
    }

    public DefaultText(String value) {
        this();
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
