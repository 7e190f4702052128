/*
 * Wraps an agent's permission request with that agent's ID so it can travel through the message
 * stream. Instances come from the Lombok builder or from either constructor.
 */
package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理请求工具调用授权；请求已按 permissionMode 或 permissionCallback 答复.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PermissionRequestMessage implements Message {

    /**
     * 代理 ID
     */
    private String agentId;

    /**
     * 授权请求
     */
    private PermissionRequestParams permissionRequestParams;

    @Override
    public MessageType getType() {
        return MessageType.PERMISSION_REQUEST;
    }
}
