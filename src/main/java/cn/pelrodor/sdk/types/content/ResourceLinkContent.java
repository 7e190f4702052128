/*
 * Describes a file by name and URI plus optional metadata. The full constructor sets the type tag
 * to "resource_link", while the no-argument constructor leaves every field null, including type.
 */
package cn.pelrodor.sdk.types.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 资源链接内容块：只发送文件的 URI 和元数据，不发送内容.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ResourceLinkContent extends Content {

    /**
     * 资源名称
     */
    private String name;

    /**
     * 资源 URI
     */
    private String uri;

    /**
     * MIME 类型
     */
    private String mimeType;

    /**
     * 大小（字节）
     */
    private Long size;

    /**
     * 标题
     */
    private String title;

    /**
     * 描述
     */
    private String description;

    /**
     * size is a boxed Long, so it can be null to leave the length unset instead of claiming zero
     * bytes; title and description may likewise stay null.
     */
    public ResourceLinkContent(String name, String uri, String mimeType, Long size, String title,
                               String description) {
        super("resource_link");
        this.name = name;
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.title = title;
        this.description = description;
    }
}
