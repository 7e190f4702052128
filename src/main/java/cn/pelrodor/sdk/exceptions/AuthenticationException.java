/*
 * Signals that the authenticate request failed, and always keeps the underlying cause alongside
 * the message.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 认证异常.
 *
 * <p>authenticate 请求失败时抛出
 */
public class AuthenticationException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
