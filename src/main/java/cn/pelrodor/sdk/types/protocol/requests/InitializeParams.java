package cn.pelrodor.sdk.types.protocol.requests;

import cn.pelrodor.sdk.types.config.CommandConfig;
import cn.pelrodor.sdk.types.config.CreateAgentConfig;
import cn.pelrodor.sdk.types.config.HookEventConfig;
import cn.pelrodor.sdk.types.config.McpServerConfig;
import cn.pelrodor.sdk.types.enums.HookEventType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * initialize 请求的参数.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InitializeParams {

    /**
     * 客户端的协议版本
     */
    private int protocolVersion;

    /**
     * 客户端能力
     */
    private ClientCapabilities clientCapabilities;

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
     * 客户端能力.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ClientCapabilities {

        /**
         * 文件系统能力
         */
        private FileSystemCapabilities fs;
    }

    /**
     * 客户端为代理提供的文件系统能力.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileSystemCapabilities {

        /**
         * 是否支持 fs/read_text_file
         */
        private boolean readTextFile;

        /**
         * 是否支持 fs/write_text_file
         */
        private boolean writeTextFile;
    }
}
