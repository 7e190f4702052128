package cn.pelrodor.sdk.types.messages;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用的输出内容.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class ToolCallContent {

    /**
     * 内容类型：markdown 或 diff
     */
    private String type;

    /**
     * Markdown 文本
     */
    private String markdown;
}
