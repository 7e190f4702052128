package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * session/new 请求的结果.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionNewResult {

    /**
     * 新会话的 ID
     */
    private String sessionId;
}
