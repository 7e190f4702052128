package cn.pelrodor.sdk.types.messages;

import cn.pelrodor.sdk.types.enums.MessageType;

/**
 * IFlowClient.receiveMessages() 发出的消息.
 */
public interface Message {

    /**
     * 获取消息类型，用于区分具体的消息类.
     *
     * @return 消息类型
     */
    MessageType getType();
}
