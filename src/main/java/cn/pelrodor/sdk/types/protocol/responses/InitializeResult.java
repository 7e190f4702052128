package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * initialize 请求的结果.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InitializeResult {

    /**
     * 代理的协议版本
     */
    private int protocolVersion;
}
