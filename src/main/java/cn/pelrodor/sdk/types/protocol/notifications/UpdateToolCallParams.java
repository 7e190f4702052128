package cn.pelrodor.sdk.types.protocol.notifications;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 工具调用更新通知的参数。
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateToolCallParams {

    /**
     * 工具调用更新
     */
    private Object toolCallUpdate;
}
