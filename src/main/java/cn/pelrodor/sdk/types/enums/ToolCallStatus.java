package cn.pelrodor.sdk.types.enums;

/**
 * 工具调用状态，对应 ACP 的 pending、in_progress、completed、failed.
 */
public enum ToolCallStatus {
    /** 等待执行（例如等待授权） */
    PENDING,
    /** 执行中 */
    IN_PROGRESS,
    /** 已完成 */
    COMPLETED,
    /** 失败或被拒绝 */
    FAILED
}
