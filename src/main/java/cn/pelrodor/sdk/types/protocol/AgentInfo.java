package cn.pelrodor.sdk.types.protocol;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.immutables.value.Value;

/**
 * 子代理信息值对象（不可变）。
 * 用于解析和构建 agentId 格式: subagent-{taskId}-{instanceId}-{index}-{timestamp}
 */
@Value.Immutable
public interface AgentInfo {

    /**
     * 获取任务ID
     */
    String taskId();

    /**
     * 获取实例ID
     */
    String instanceId();

    /**
     * 获取索引
     */
    int index();

    /**
     * 获取时间戳
     */
    long timestamp();

    /**
     * 创建构建器
     */
    static ImmutableAgentInfo.Builder builder() {
        // build() throws IllegalStateException unless all four attributes are set, and rejects a
        // null taskId or instanceId.
        return ImmutableAgentInfo.builder();
    }

    /**
     * 解析 agentId 字符串
     *
     * agentId 格式: subagent-{taskId}-{instanceId}-{index}-{timestamp}
     *
     * 解析规则:
     * 1. 以 "subagent-" 开头
     * 2. taskId 和 instanceId 不含 "-"
     * 3. index 和 timestamp 为数字
     *
     * @param agentId agent ID 字符串
     * @return Optional 解析后的 AgentInfo，解析失败返回 empty
     */
    static Optional<AgentInfo> parse(String agentId) {
        // Null or blank input yields empty instead of throwing.
        if (agentId == null || agentId.trim().isEmpty()) {
            return Optional.empty();
        }

        // 解析格式: subagent-{taskId}-{instanceId}-{index}-{timestamp}
        Pattern agentIdPattern = Pattern.compile("^subagent-([^-]+)-([^-]+)-(\\d+)-(\\d+)$");
        // Input is trimmed first, so surrounding whitespace is accepted. Ids must match [^-]+, so
        // an id containing a hyphen never parses.
        Matcher matcher = agentIdPattern.matcher(agentId.trim());

        if (matcher.matches()) {
            try {
                String taskId = matcher.group(1);
                String instanceId = matcher.group(2);
                // A string of digits can still overflow. For example, index "3000000000" exceeds
                // int and ends in the catch below.
                int index = Integer.parseInt(matcher.group(3));
                long timestamp = Long.parseLong(matcher.group(4));

                return Optional.of(
                    AgentInfo.builder()
                        .taskId(taskId)
                        .instanceId(instanceId)
                        .index(index)
                        .timestamp(timestamp)
                        .build()
                );
            } catch (NumberFormatException e) {
                // 数字超出范围，解析失败
                return Optional.empty();
            }
        }
        
        return Optional.empty();
    }

    /**
     * 从组件构建 AgentInfo
     */
    static AgentInfo of(String taskId, String instanceId, int index, long timestamp) {
        return AgentInfo.builder()
            .taskId(taskId)
            .instanceId(instanceId)
            .index(index)
            .timestamp(timestamp)
            .build();
    }

    /**
     * 构建 agentId 字符串
     *
     * agentId 格式: subagent-{taskId}-{instanceId}-{index}-{timestamp}
     */
    default String toAgentId() {
        // For example, of("t1", "i1", 2, 1700) gives "subagent-t1-i1-2-1700". parse reads it back
        // only if both ids are non-empty and hyphen-free and both numbers are non-negative.
        return String.format("subagent-%s-%s-%d-%d", taskId(), instanceId(), index(), timestamp());
    }
}
