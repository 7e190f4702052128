/*
 * Describes a tool call the agent starts: its ID, display label, tool name, output blocks, status,
 * and arguments as a raw string-keyed map. Unlike the reply messages, its timestamp is in seconds,
 * so comparing it with millisecond timestamps needs a factor of 1000.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;
import cn.pelrodor.sdk.types.enums.ToolCallStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理发起的工具调用.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolCallMessage implements Message {

    /**
     * 工具调用 ID
     */
    private String toolCallId;

    /**
     * 显示给用户的标题
     */
    private String label;

    /**
     * 工具名称
     */
    private String toolName;

    /**
     * 工具调用的内容
     */
    private List<ToolCallContent> content;

    /**
     * 状态
     */
    private ToolCallStatus status;

    /**
     * 工具参数
     */
    private Map<String, Object> args;

    /**
     * 代理 ID
     */
    private String agentId;

    /**
     * 时间戳（秒）
     */
    private long timestamp;

    @Override
    public MessageType getType() {
        return MessageType.TOOL_CALL;
    }
}
