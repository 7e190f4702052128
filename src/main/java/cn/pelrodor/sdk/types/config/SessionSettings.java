package cn.pelrodor.sdk.types.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会话级设置.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionSettings {

    /**
     * 替换默认系统提示
     */
    private String systemPrompt;

    /**
     * 允许使用的工具
     */
    private List<String> allowedTools;

    /**
     * 模型名称
     */
    private String model;
}
