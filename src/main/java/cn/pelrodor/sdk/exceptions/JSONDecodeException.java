/*
 * Unchecked SDK exception for failed JSON parsing that can carry the raw input text alongside the
 * message and cause; toString adds that text on its own line when present.
 */
package cn.pelrodor.sdk.exceptions;

/**
 * JSON 解析异常.
 *
 * <p>当 JSON 数据解析失败时抛出
 */
public class JSONDecodeException extends IFlowException {

    /**
     * Null when built by a constructor without the raw text.
     */
    private final String rawMessage;

    public JSONDecodeException(String message) {
        super(message);
        this.rawMessage = null;
    }

    public JSONDecodeException(String message, String rawMessage) {
        super(message);
        this.rawMessage = rawMessage;
    }

    public JSONDecodeException(String message, Throwable cause) {
        super(message, cause);
        this.rawMessage = null;
    }

    public JSONDecodeException(String message, String rawMessage, Throwable cause) {
        super(message, cause);
        this.rawMessage = rawMessage;
    }

    /**
     * 获取原始消息.
     *
     * @return 原始消息
     */
    public String getRawMessage() {
        return rawMessage;
    }

    @Override
    public String toString() {
        String result = super.toString();
        // With no raw text, the output equals the inherited toString.
        if (rawMessage != null) {
            result += "\nRaw message: " + rawMessage;
        }
        return result;
    }
}
