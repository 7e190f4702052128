package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * authenticate 请求的结果.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticateResult {

    /**
     * 代理确认的认证方法 ID
     */
    private String methodId;
}
