package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * fs/write_text_file 的答复.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileWriteResult {

    /**
     * 是否写入成功
     */
    private boolean success;
}
