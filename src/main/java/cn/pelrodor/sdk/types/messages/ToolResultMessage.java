/*
 * Reports an update or result for a tool call, matched to its call by toolCallId. It holds a
 * single output block rather than a list, the raw output text, an error string, the agent ID with
 * resolved sub-agent details, and the arguments. Its timestamp is in seconds, like
 * ToolCallMessage, while AssistantMessage, PlanMessage and TaskFinishMessage record milliseconds.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;
import cn.pelrodor.sdk.types.enums.ToolCallStatus;
import cn.pelrodor.sdk.types.protocol.AgentInfo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用的更新或结果.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolResultMessage implements Message {

    /**
     * 工具调用 ID
     */
    private String toolCallId;

    /**
     * 状态
     */
    private ToolCallStatus status;

    /**
     * 工具名称
     */
    private String toolName;

    /**
     * 输出内容
     */
    private ToolCallContent content;

    /**
     * 原始输出
     */
    private String output;

    /**
     * 错误信息
     */
    private String error;

    /**
     * 代理 ID
     */
    private String agentId;

    /**
     * 由 agentId 解析出的子代理信息
     */
    private AgentInfo agentInfo;

    /**
     * 工具参数
     */
    private Map<String, Object> args;

    /**
     * 时间戳（秒）
     */
    private long timestamp;

    @Override
    public MessageType getType() {
        return MessageType.TOOL_RESULT;
    }
}
