/*
 * Audio block; the two-argument constructor sets the type tag to "audio", while the no-argument
 * one leaves type, data and mimeType null.
 */
package cn.pelrodor.sdk.types.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 音频内容块，数据以 Base64 内嵌.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class AudioContent extends Content {

    /**
     * Base64 编码的音频数据
     */
    private String data;

    /**
     * MIME 类型
     */
    private String mimeType;

    public AudioContent(String data, String mimeType) {
        // Sets the inherited type tag so readers can tell audio blocks from the other kinds.
        super("audio");
        this.data = data;
        this.mimeType = mimeType;
    }
}
