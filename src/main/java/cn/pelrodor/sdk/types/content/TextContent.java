/*
 * Plain text block; the one-argument constructor sets the type tag to "text", while the
 * no-argument one leaves type and text null.
 */
package cn.pelrodor.sdk.types.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 文本内容块.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class TextContent extends Content {

    /**
     * 文本
     */
    private String text;

    public TextContent(String text) {
        super("text");
        this.text = text;
    }
}
