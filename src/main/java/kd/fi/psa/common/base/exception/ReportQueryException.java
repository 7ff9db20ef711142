/*
 * Wraps report query failures in a platform business exception, built either from a message or
 * from a cause plus an error code named ReportQueryException.
 */
package kd.fi.psa.common.base.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 报表查询失败
 */
public class ReportQueryException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public ReportQueryException(String message) {
        super(message);
    }

    public ReportQueryException(Throwable cause) {
        // String.valueOf turns a null cause message into the text "null".
        super(cause, new ErrorCode("ReportQueryException", String.valueOf(cause.getMessage())));
    }

    public ReportQueryException(Throwable cause, String message) {
        super(cause, new ErrorCode("ReportQueryException", message));
    }
}
