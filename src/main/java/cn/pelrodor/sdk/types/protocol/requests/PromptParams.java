package cn.pelrodor.sdk.types.protocol.requests;

import cn.pelrodor.sdk.types.content.Content;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * session/prompt 请求的参数.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PromptParams {

    /**
     * 会话 ID
     */
    private String sessionId;

    /**
     * 提示的内容块
     */
    private List<Content> prompt;
}
