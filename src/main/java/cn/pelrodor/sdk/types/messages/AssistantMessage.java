/*
 * Carries one streamed fragment of the agent's reply. The nested chunk holds reply text and
 * thought text as separate fields, so either or both may be set. The message also records the
 * sending agent and a timestamp in milliseconds.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理回复的一段文本或思考.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssistantMessage implements Message {

    /**
     * 回复片段
     */
    private AssistantMessageChunk chunk;

    /**
     * 发出消息的代理 ID，主代理为 null
     */
    private String agentId;

    /**
     * 时间戳（毫秒）
     */
    private long timestamp;

    @Override
    public MessageType getType() {
        return MessageType.ASSISTANT_MESSAGE;
    }

    /**
     * 回复片段：text 为回复文本，thought 为思考内容.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AssistantMessageChunk {

        /**
         * 回复文本
         */
        private String text;

        /**
         * 思考内容
         */
        private String thought;
    }
}
