/*
 * Markdown tool output; both constructors set the type to "markdown", and the no-argument one
 * leaves the inherited text null.
 */
package cn.pelrodor.sdk.types.messages;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Markdown 文本形式的工具输出.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MarkdownToolCallContent extends ToolCallContent {

    public MarkdownToolCallContent() {
        super("markdown", null);
    }

    public MarkdownToolCallContent(String markdown) {
        super("markdown", markdown);
    }
}
