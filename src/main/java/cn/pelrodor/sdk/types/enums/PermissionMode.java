package cn.pelrodor.sdk.types.enums;

/**
 * 工具调用的授权模式.
 */
public enum PermissionMode {
    /** 自动批准所有工具调用 */
    AUTO,
    /** 所有工具调用交给 permissionCallback 决定，没有回调时拒绝 */
    MANUAL,
    /** 自动批准只读工具（read、fetch、list），其余交给 permissionCallback 决定；默认模式 */
    SELECTIVE
}
