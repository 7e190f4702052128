/*
 * Carries the agent's plan as a list of entries. Each entry has an ID, content, status and
 * priority, and status and priority are plain strings rather than enums. The type therefore does
 * not reject values outside the listed sets, and consumers must compare strings themselves.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理的执行计划.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlanMessage implements Message {

    /**
     * 计划条目
     */
    private List<PlanEntry> entries;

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
        return MessageType.PLAN;
    }

    /**
     * 计划条目.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PlanEntry {

        /**
         * 条目 ID
         */
        private String id;

        /**
         * 内容
         */
        private String content;

        /**
         * 状态：pending、in_progress、completed
         */
        private String status;

        /**
         * 优先级：high、medium、low
         */
        private String priority;
    }
}
