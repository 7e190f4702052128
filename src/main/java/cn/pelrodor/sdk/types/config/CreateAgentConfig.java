package cn.pelrodor.sdk.types.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 子代理定义.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAgentConfig {

    /**
     * 代理名称
     */
    private String name;

    /**
     * 代理用途说明
     */
    private String description;

    /**
     * 代理的系统提示
     */
    private String systemPrompt;

    /**
     * 代理可用的工具
     */
    private List<String> allowedTools;
}
