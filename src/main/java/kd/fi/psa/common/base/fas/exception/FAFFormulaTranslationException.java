/*
 * Platform business exception built from a message alone, raised for formula errors.
 */
package kd.fi.psa.common.base.fas.exception;

import kd.bos.exception.KDBizException;

/**
 * 指标公式无法解析或翻译
 */
public class FAFFormulaTranslationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FAFFormulaTranslationException(String message) {
        super(message);
    }
}
