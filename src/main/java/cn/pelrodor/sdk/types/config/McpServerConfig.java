package cn.pelrodor.sdk.types.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCP 服务器配置：iFlow 以子进程启动的 MCP 服务器.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpServerConfig {

    /**
     * 服务器名称
     */
    private String name;

    /**
     * 启动命令
     */
    private String command;

    /**
     * 命令参数
     */
    private List<String> args;

    /**
     * 环境变量
     */
    private List<EnvVariable> env;

    /**
     * 一个环境变量.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EnvVariable {

        /**
         * 变量名
         */
        private String name;

        /**
         * 变量值
         */
        private String value;
    }
}
