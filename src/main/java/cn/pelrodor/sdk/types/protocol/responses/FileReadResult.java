package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * fs/read_text_file 的答复.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileReadResult {

    /**
     * 文件内容
     */
    private String content;
}
