package cn.pelrodor.sdk.types.protocol.notifications;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 取消会话当前一轮对话的通知的参数。
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SessionCancelParams {

    /**
     * 会话ID
     */
    private String sessionId;
}
