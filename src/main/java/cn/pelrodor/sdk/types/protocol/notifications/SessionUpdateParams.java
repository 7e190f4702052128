package cn.pelrodor.sdk.types.protocol.notifications;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 会话更新通知的参数。
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SessionUpdateParams {

    /**
     * 会话ID
     */
    private String sessionId;

    /**
     * 会话更新
     */
    private SessionUpdate update;
}
