package cn.pelrodor.sdk.types.protocol.responses;

/**
 * session/prompt 请求的结果；SDK 从消息流中读取它的 stopReason.
 */
public class PromptResult {
}
