package cn.pelrodor.sdk.types.enums;

/**
 * 一轮对话结束的原因.
 */
public enum StopReason {
    /** 正常结束 */
    END_TURN,
    /** 达到最大 token 数 */
    MAX_TOKENS,
    /** 模型拒绝继续 */
    REFUSAL,
    /** 被客户端中断 */
    CANCELLED
}
