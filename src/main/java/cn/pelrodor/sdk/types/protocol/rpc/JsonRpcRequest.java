package cn.pelrodor.sdk.types.protocol.rpc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON-RPC 2.0 请求.
 *
 * @param <P> 参数类型
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JsonRpcRequest<P> {

    /**
     * 协议版本，固定为 "2.0"
     */
    @Builder.Default
    private String jsonrpc = "2.0";

    /**
     * 请求 ID
     */
    private String id;

    /**
     * 方法名
     */
    private String method;

    /**
     * 参数
     */
    private P params;
}
