package cn.pelrodor.sdk.types.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 自定义命令配置.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommandConfig {

    /**
     * 命令名称
     */
    private String name;

    /**
     * 命令内容（提示模板）
     */
    private String content;
}
