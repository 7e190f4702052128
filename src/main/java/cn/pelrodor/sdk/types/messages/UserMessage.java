/*
 * Holds one user-side text fragment sent back by the agent, wrapped in a chunk object like
 * AssistantMessage's chunk but with text only. It also records the agent ID and a millisecond
 * timestamp.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理回放的用户消息片段（例如加载会话时）.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserMessage implements Message {

    /**
     * 消息片段
     */
    private UserMessageChunk chunk;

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
        return MessageType.USER_MESSAGE;
    }

    /**
     * 用户消息片段.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserMessageChunk {

        /**
         * 文本
         */
        private String text;
    }
}
