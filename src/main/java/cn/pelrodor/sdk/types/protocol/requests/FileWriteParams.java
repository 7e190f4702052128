package cn.pelrodor.sdk.types.protocol.requests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理发来的 fs/write_text_file 请求的参数.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileWriteParams {

    /**
     * 会话 ID
     */
    private String sessionId;

    /**
     * 文件路径
     */
    private String path;

    /**
     * 要写入的内容
     */
    private String content;
}
