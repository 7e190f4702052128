package cn.pelrodor.sdk.types.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 钩子配置：某个钩子事件发生时执行的命令.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HookEventConfig {

    /**
     * 匹配的工具名称（为空时匹配全部）
     */
    private String matcher;

    /**
     * 要执行的命令
     */
    private String command;

    /**
     * 超时时间（秒）
     */
    private Integer timeout;
}
