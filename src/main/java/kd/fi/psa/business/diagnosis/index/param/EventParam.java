/*
 * Serializable base type for value tree request parameters; it declares no fields.
 */
package kd.fi.psa.business.diagnosis.index.param;

import java.io.Serializable;

/**
 * 价值树前端控件请求的参数（无参数的操作直接使用本类）
 */
public class EventParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public EventParam() {
    }
}
