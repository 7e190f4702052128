/*
 * Describes a file change as old and new text plus a unified diff; the only constructor sets the
 * type to "diff".
 */
package cn.pelrodor.sdk.types.messages;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 文件修改形式的工具输出.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiffToolCallContent extends ToolCallContent {

    /**
     * 文件路径
     */
    private String path;

    /**
     * 修改前的文本，新文件为 null
     */
    private String oldText;

    /**
     * 修改后的文本
     */
    private String newText;

    /**
     * 统一格式的 diff
     */
    private String fileDiff;

    public DiffToolCallContent() {
        // The inherited markdown field stays null for this kind, because the change lives in the
        // diff fields.
        super("diff", null);
    }
}
