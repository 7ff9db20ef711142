/*
 * Immutable, serializable request sent to the value tree control; outside this class, instances
 * come from of, because the constructor is private.
 */
package kd.fi.psa.business.diagnosis.index.front;

import java.io.Serializable;

/**
 * 后台发给价值树前端控件的请求：编码与数据
 */
public class FrontEventRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    /**
     * Held as given; it must itself be serializable for the request to serialize.
     */
    private final Object data;

    private FrontEventRequest(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    public static FrontEventRequest of(String code, Object data) {
        return new FrontEventRequest(code, data);
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
