/*
 * Image block; the two-argument constructor sets the type tag to "image", while the no-argument
 * one leaves type, data and mimeType null.
 */
package cn.pelrodor.sdk.types.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 图片内容块，数据以 Base64 内嵌.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ImageContent extends Content {

    /**
     * Base64 编码的图片数据
     */
    private String data;

    /**
     * MIME 类型
     */
    private String mimeType;

    public ImageContent(String data, String mimeType) {
        // Sets the inherited type tag so readers can tell image blocks from the other kinds.
        super("image");
        this.data = data;
        this.mimeType = mimeType;
    }
}
