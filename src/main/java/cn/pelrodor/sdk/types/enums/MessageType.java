package cn.pelrodor.sdk.types.enums;

/**
 * SDK 消息的类型，与 messages 包中的消息类一一对应.
 */
public enum MessageType {
    /** AssistantMessage */
    ASSISTANT_MESSAGE,
    /** UserMessage */
    USER_MESSAGE,
    /** ToolCallMessage */
    TOOL_CALL,
    /** ToolResultMessage */
    TOOL_RESULT,
    /** PlanMessage */
    PLAN,
    /** PermissionRequestMessage */
    PERMISSION_REQUEST,
    /** TaskFinishMessage */
    TASK_FINISH,
    /** ErrorMessage */
    ERROR
}
