/*
 * Mutable import tally: counts start at 0 and the message at null. The counters and message can be
 * set directly, or failures can be accumulated through fail.
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;

/**
 * 导入结果：成功数、失败数、原因，及是否因异常中断
 */
public class ResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int success;
    private int failure;
    private String message;
    private boolean exceptionInterrupt;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isExceptionInterrupt() {
        return exceptionInterrupt;
    }

    public void setExceptionInterrupt(boolean exceptionInterrupt) {
        this.exceptionInterrupt = exceptionInterrupt;
    }

    /**
     * 记一条失败及其原因
     */
    public void fail(String reason) {
        // Adds the reason after a full-width semicolon, so fail("A") then fail("B") leaves failure
        // 2 and message "A；B". A message set earlier through setMessage is kept as the prefix, and
        // success is untouched.
        failure++;
        message = message == null ? reason : message + "；" + reason;
    }
}
