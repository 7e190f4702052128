package cn.pelrodor.sdk.types.protocol.notifications;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 会话更新。
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SessionUpdate {

    /**
     * 更新类型，例如 agent_message_chunk、tool_call、plan
     */
    private String sessionUpdate;
}
