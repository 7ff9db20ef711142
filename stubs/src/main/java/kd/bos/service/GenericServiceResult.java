/* Stand-in for the host platform: the result of a service call: success, a message and the data. */
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Boolean success;
    private final String message;
    private final T data;

    public GenericServiceResult(Boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
