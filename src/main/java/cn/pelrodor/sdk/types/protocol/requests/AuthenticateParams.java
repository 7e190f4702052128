package cn.pelrodor.sdk.types.protocol.requests;

import cn.pelrodor.sdk.types.protocol.AuthMethodInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * authenticate 请求的参数.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticateParams {

    /**
     * 认证方法 ID
     */
    private String methodId;

    /**
     * 认证信息
     */
    private AuthMethodInfo methodInfo;
}
