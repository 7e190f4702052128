package cn.pelrodor.sdk.types.enums;

/**
 * iFlow 的钩子事件，作为 hooks 配置的键.
 */
public enum HookEventType {
    /** 工具调用之前 */
    PRE_TOOL_USE,
    /** 工具调用之后 */
    POST_TOOL_USE,
    /** 发出通知时 */
    NOTIFICATION,
    /** 用户提交提示时 */
    USER_PROMPT_SUBMIT,
    /** 会话开始时 */
    SESSION_START,
    /** 会话结束时 */
    SESSION_END,
    /** 主代理停止时 */
    STOP,
    /** 子代理停止时 */
    SUBAGENT_STOP
}
