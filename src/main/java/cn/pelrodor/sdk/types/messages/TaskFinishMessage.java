/*
 * Marks the end of a turn and records why it stopped through the StopReason enum, together with
 * the agent ID and a millisecond timestamp.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;
import cn.pelrodor.sdk.types.enums.StopReason;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一轮对话结束.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskFinishMessage implements Message {

    /**
     * 结束原因
     */
    private StopReason stopReason;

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
        return MessageType.TASK_FINISH;
    }
}
