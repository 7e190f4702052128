/*
 * Reports a failure through code, errorMessage and details. The text field is named errorMessage
 * rather than message, and the timestamp is in milliseconds.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 错误，结束当前一轮对话.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorMessage implements Message {

    /**
     * 错误码
     */
    private String code;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 详细信息
     */
    private String details;

    /**
     * 代理 ID
     */
    private String agentId;

    /**
     * 时间戳（毫秒）
     */
    private long timestamp;

    @Override
    public MessageType getType() {
        return MessageType.ERROR;
    }
}
