package cn.pelrodor.sdk.types.protocol.requests;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理发来的 session/request_permission 请求的参数.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionRequestParams {

    /**
     * 会话 ID
     */
    private String sessionId;

    /**
     * 需要授权的工具调用
     */
    private ToolCall toolCall;

    /**
     * 可选的答复
     */
    private List<PermissionOption> options;

    /**
     * 需要授权的工具调用.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ToolCall {

        /**
         * 工具调用 ID
         */
        private String toolCallId;

        /**
         * 标题
         */
        private String title;

        /**
         * 工具种类，例如 read、edit、fetch
         */
        private String kind;
    }
}
