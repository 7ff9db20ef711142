/*
 * Platform business exception built from a message alone, with a fixed serial version.
 */
package kd.fi.psa.common.base.exception;

import kd.bos.exception.KDBizException;

/**
 * 以提示方式告知用户的业务异常
 */
public class BizTipException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BizTipException(String message) {
        super(message);
    }
}
