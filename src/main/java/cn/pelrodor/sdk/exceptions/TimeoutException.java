/*
 * Carries only a message and shares its simple name with java.util.concurrent.TimeoutException, so
 * imports must pick this package.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * 超时异常.
 *
 * <p>连接在超时时间内未建立时抛出
 */
public class TimeoutException extends IFlowException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
