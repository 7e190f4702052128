/*
 * Reports a failed request or an error reply; one constructor takes only a message, the other also
 * keeps the cause.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 协议异常.
 *
 * <p>ACP 请求失败或 iFlow 返回错误时抛出
 */
public class ProtocolException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
