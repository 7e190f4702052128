package cn.pelrodor.sdk.types.protocol;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 认证方法信息，包含认证所需的参数
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AuthMethodInfo {

    /**
     * API 密钥
     */
    @SerializedName("api_key")
    private String apiKey;

    /**
     * API 基础地址
     */
    @SerializedName("base_url")
    private String baseUrl;

    /**
     * 模型名称
     */
    @SerializedName("model_name")
    private String modelName;

    /**
     * 创建带 API 密钥的认证信息
     *
     * @param apiKey API 密钥
     * @return 认证信息
     */
    public static AuthMethodInfo withApiKey(String apiKey) {
        // Only apiKey is set; baseUrl and modelName stay null.
        return AuthMethodInfo.builder()
                .apiKey(apiKey)
                .build();
    }

    /**
     * 创建完整的认证信息
     *
     * @param apiKey API 密钥
     * @param baseUrl API 基础地址
     * @param modelName 模型名称
     * @return 认证信息
     */
    public static AuthMethodInfo of(String apiKey, String baseUrl, String modelName) {
        // Values are stored as given, with no null or format check. They serialize under the keys
        // api_key, base_url and model_name.
        return AuthMethodInfo.builder()
                .apiKey(apiKey)
                .baseUrl(baseUrl)
                .modelName(modelName)
                .build();
    }
}
