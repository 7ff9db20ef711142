/*
 * Serializable result of one value tree action, built through success, fail or of; code is set
 * separately.
 */
package kd.fi.psa.business.diagnosis.index.result;

import java.io.Serializable;

/**
 * 一个价值树操作的结果，回给前端控件：操作编码、是否成功、消息与数据
 */
public class ActionEventResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private boolean success;
    private String message;
    private Object data;

    public static ActionEventResult success(Object data) {
        // A success result carries no message.
        return of(true, null, data);
    }

    public static ActionEventResult fail(String message) {
        // A failure result carries no data.
        return of(false, message, null);
    }

    /**
     * 异常只把类名与消息带给前端
     */
    public static ActionEventResult of(boolean success, String message, Object data) {
        ActionEventResult result = new ActionEventResult();
        result.success = success;
        result.message = message;
        // A Throwable becomes its toString text, e.g. "java.lang.IllegalStateException: bad".
        result.data = data instanceof Throwable ? data.toString() : data;
        return result;
    }

    public String getCode() {
        return code;
    }

    /**
     * None of the factories set code, so it stays null until setCode is called.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
