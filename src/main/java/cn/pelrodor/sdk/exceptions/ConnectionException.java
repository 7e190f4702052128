/*
 * Reports a connection that could not be made or was lost; one constructor takes only a message,
 * the other also keeps the cause.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 连接异常.
 *
 * <p>连接 iFlow 失败或连接已断开时抛出
 */
public class ConnectionException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
