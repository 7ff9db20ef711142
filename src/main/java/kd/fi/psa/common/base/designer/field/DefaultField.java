/*
 * Base of the field default types, holding only the type tag each subclass sets.
 */
package kd.fi.psa.common.base.designer.field;

import kd.fi.psa.common.base.enums.MultiFuncFieldSelectEnum;

/**
 * 字段的默认值；以 JSON 传递，先按本类读出类型，再按类型读成子类
 */
public class DefaultField {
    private MultiFuncFieldSelectEnum type;

    /**
     * Leaves type null, so a JSON reader can create the base and fill the type from data.
     */
    public DefaultField() {
    }

    protected DefaultField(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }

    public MultiFuncFieldSelectEnum getType() {
        return type;
    }

    public void setType(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }
}
