/*
 * Date default value whose type is fixed to DATE by both constructors; the date may be null.
 */
package kd.fi.psa.common.base.designer.field;

import java.util.Date;

import kd.fi.psa.common.base.enums.MultiFuncFieldSelectEnum;

/**
 * 日期默认值
 */
public class DefaultDate extends DefaultField {
    private Date date;

    public DefaultDate() {
        super(MultiFuncFieldSelectEnum.DATE);
    }

    public DefaultDate(Date date) {
        this();
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
