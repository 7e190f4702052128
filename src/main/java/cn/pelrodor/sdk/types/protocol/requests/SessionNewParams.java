package cn.pelrodor.sdk.types.protocol.requests;

import cn.pelrodor.sdk.types.config.CommandConfig;
import cn.pelrodor.sdk.types.config.CreateAgentConfig;
import cn.pelrodor.sdk.types.config.HookEventConfig;
import cn.pelrodor.sdk.types.config.McpServerConfig;
import cn.pelrodor.sdk.types.config.SessionSettings;
import cn.pelrodor.sdk.types.enums.HookEventType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * session/new 请求的参数.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionNewParams {

    /**
     * 工作目录
     */
    private String cwd;

    /**
     * MCP 服务器
     */
    private List<McpServerConfig> mcpServers;

    /**
     * 钩子
     */
    private Map<HookEventType, List<HookEventConfig>> hooks;

    /**
     * 自定义命令
     */
    private List<CommandConfig> commands;

    /**
     * 子代理定义
     */
    private List<CreateAgentConfig> agents;

    /**
     * 会话设置
     */
    private SessionSettings settings;
}
