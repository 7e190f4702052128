/*
 * Reports a process failure; callers choose between a message-only constructor and one that also
 * keeps the underlying cause.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 进程异常.
 *
 * <p>启动、检测或停止 iFlow 进程失败时抛出
 */
public class ProcessException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
