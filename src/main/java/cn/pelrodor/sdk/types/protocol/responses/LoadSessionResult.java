package cn.pelrodor.sdk.types.protocol.responses;

/**
 * session/load 请求的结果；成功时没有内容.
 */
public class LoadSessionResult {
}
