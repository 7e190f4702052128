package cn.pelrodor.sdk.types.content;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ACP 内容块，type 字段说明块的种类.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class Content {

    /**
     * 内容块类型
     */
    private String type;
}
