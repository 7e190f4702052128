/*
 * Collects every setting the client reads: the WebSocket address and session directory, process
 * auto-start, file access limits, session extras such as MCP servers, hooks, commands and agents,
 * authentication, and how tool permissions are decided. Fields marked @Builder.Default keep their
 * initial value when built through the builder. For example, fileMaxSize is 10 * 1024 * 1024 =
 * 10,485,760 bytes and both timeouts are 30 seconds. Unmarked fields start as null, false or 0.
 * The cwd and workingDirectory fields both read the user.dir system property when each instance is
 * built. Lombok @Data adds setters, so an instance can still change after it is built.
 */
package cn.pelrodor.sdk.types.config;

import cn.pelrodor.sdk.types.enums.HookEventType;
import cn.pelrodor.sdk.types.enums.PermissionMode;
import cn.pelrodor.sdk.types.protocol.AuthMethodInfo;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;
import cn.pelrodor.sdk.types.protocol.responses.PermissionRequestResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import reactor.core.publisher.Mono;

/**
 * iFlow 客户端配置.
 *
 * <p>可变对象：开启自动启动时，客户端会把调整了端口的 URL 写回 url
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IFlowOptions {

    /**
     * WebSocket 地址
     */
    @Builder.Default
    private String url = "ws://localhost:8090/acp";

    /**
     * 会话的工作目录
     */
    @Builder.Default
    private String cwd = System.getProperty("user.dir");

    /**
     * 连接超时
     */
    @Builder.Default
    private Duration timeout = Duration.ofSeconds(30);

    /**
     * 是否在连接时自动检测或启动 iFlow 进程
     */
    @Builder.Default
    private boolean autoStartProcess = true;

    /**
     * 启动 iFlow 进程的端口，0 表示自动选择
     */
    private int processStartPort;

    /**
     * 等待 iFlow 进程开始监听的最长时间
     */
    @Builder.Default
    private Duration processStartTimeout = Duration.ofSeconds(30);

    /**
     * iFlow 可执行文件，null 时为 PATH 中的 "iflow"
     */
    private String iflowExecutable;

    /**
     * 启动 iFlow 进程的目录
     */
    @Builder.Default
    private Path workingDirectory = Paths.get(System.getProperty("user.dir"));

    /**
     * 是否允许 iFlow 通过 SDK 读写文件
     */
    private boolean fileAccess;

    /**
     * 允许读写的目录，为空时只允许当前目录
     */
    private List<String> fileAllowedDirs;

    /**
     * 是否只读
     */
    private boolean fileReadOnly;

    /**
     * 可读取文件的最大字节数
     */
    @Builder.Default
    private long fileMaxSize = 10 * 1024 * 1024;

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
     * 认证方法 ID
     */
    @Builder.Default
    private String authMethodId = "default";

    /**
     * 认证信息
     */
    private AuthMethodInfo authMethodInfo;

    /**
     * 会话设置
     */
    private SessionSettings sessionSettings;

    /**
     * 工具调用的授权模式
     */
    @Builder.Default
    private PermissionMode permissionMode = PermissionMode.SELECTIVE;

    /**
     * 未被自动批准的授权请求交给此回调决定
     */
    private Function<PermissionRequestParams, Mono<PermissionRequestResult>> permissionCallback;

    /**
     * 获取默认配置.
     *
     * @return 新的默认配置实例
     */
    public static IFlowOptions getDefault() {
        // Builds through the builder so every @Builder.Default value applies. Each call makes a
        // new instance, so a caller that changes its own copy, for example by setting url, leaves
        // later defaults untouched.
        return IFlowOptions.builder().build();
    }
}
