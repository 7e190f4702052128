package cn.pelrodor.sdk.types.protocol.requests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理发来的 fs/read_text_file 请求的参数.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileReadParams {

    /**
     * 会话 ID
     */
    private String sessionId;

    /**
     * 文件路径
     */
    private String path;

    /**
     * 起始行（从 1 开始，可选）
     */
    private Integer line;

    /**
     * 读取行数（可选）
     */
    private Integer limit;
}
