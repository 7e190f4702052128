package cn.pelrodor.sdk.types.protocol.requests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 授权请求的一个可选答复.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionOption {

    /**
     * 选项 ID，选中时发回
     */
    private String optionId;

    /**
     * 显示名称
     */
    private String name;

    /**
     * 种类：allow_once、allow_always、reject_once、reject_always
     */
    private String kind;
}
