package cn.pelrodor.sdk.types.protocol.responses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * session/request_permission 的答复.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PermissionRequestResult {

    /**
     * 授权结果
     */
    private Outcome outcome;

    /**
     * 授权结果：outcome 为 "selected" 时 optionId 为选中的选项，为 "cancelled" 时没有 optionId.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Outcome {

        /**
         * selected 或 cancelled
         */
        private String outcome;

        /**
         * 选中的选项 ID
         */
        private String optionId;

        /**
         * 创建授权结果.
         *
         * @param outcome  selected 或 cancelled
         * @param optionId 选中的选项 ID，可为 null
         * @return 授权结果
         */
        public static Outcome of(String outcome, String optionId) {
            return new Outcome(outcome, optionId);
        }
    }
}
