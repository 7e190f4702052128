/*
 * Always built with a cause, so the underlying send failure is kept together with the message.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 传输异常.
 *
 * <p>通过 WebSocket 发送消息失败时抛出
 */
public class TransportException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
