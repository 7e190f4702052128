/*
 * Unchecked base exception for the SDK, so callers need not declare it; the constructors pass a
 * message, a cause or both to RuntimeException.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * iFlow SDK 基础异常类.
 *
 * <p>所有 iFlow SDK 相关的异常都继承自此类
 */
public class IFlowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IFlowException(String message) {
        super(message);
    }

    public IFlowException(String message, Throwable cause) {
        super(message, cause);
    }

    public IFlowException(Throwable cause) {
        super(cause);
    }
}
