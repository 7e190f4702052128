package cn.pelrodor.sdk.types.protocol.notifications;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 任务完成通知的参数。
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class TaskFinishParams {

    /**
     * 任务信息
     */
    private Object taskInfo;
}
