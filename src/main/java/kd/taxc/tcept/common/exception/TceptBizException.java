/*
 * Carries only a message, handed straight to KDBizException; there is no constructor for a cause
 * or a code.
 */
package kd.taxc.tcept.common.exception;

import kd.bos.exception.KDBizException;

/**
 * Business error of this app, shown to the user like any other KDBizException.
 */
public class TceptBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TceptBizException(String message) {
        super(message);
    }
}
