package cn.pelrodor.sdk.core;

import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.messages.Message;

import java.nio.file.Path;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * iFlow 客户端.
 *
 * <p>通过 ACP 协议与 iFlow 进程通信：连接、发送消息、接收回复、加载会话、中断和断开
 */
public interface IFlowClient extends AutoCloseable {

    /**
     * 使用默认配置创建客户端.
     *
     * @return 新的客户端
     */
    static IFlowClient create() {
        return new IFlowClientImpl(IFlowOptions.getDefault());
    }

    /**
     * 使用指定配置创建客户端.
     *
     * @param options 配置，为 null 时使用默认配置
     * @return 新的客户端
     */
    static IFlowClient create(IFlowOptions options) {
        return new IFlowClientImpl(options);
    }

    /**
     * 连接 iFlow 并创建会话；开启自动启动时会先启动 iFlow 进程.
     *
     * @return 连接完成时结束的 Mono
     */
    Mono<Void> connect();

    /**
     * 加载已有会话，之后的消息发往该会话.
     *
     * @param sessionId 会话 ID
     * @return 加载完成时结束的 Mono
     */
    Mono<Void> loadSession(String sessionId);

    /**
     * 断开连接，并停止由客户端启动的进程.
     *
     * @return 断开完成时结束的 Mono
     */
    Mono<Void> disconnect();

    /**
     * 是否已连接.
     *
     * @return 已连接时为 true
     */
    boolean isConnected();

    /**
     * 发送文本消息，开始新的一轮对话.
     *
     * @param text 消息文本
     * @return 消息发出时结束的 Mono
     */
    Mono<Void> sendMessage(String text);

    /**
     * 发送带附件的文本消息，开始新的一轮对话.
     *
     * @param text  消息文本
     * @param files 附件：图片和音频内嵌发送，其他文件以链接发送；不存在的文件被跳过
     * @return 消息发出时结束的 Mono
     */
    Mono<Void> sendMessage(String text, List<Path> files);

    /**
     * 中断当前一轮对话.
     *
     * @return 取消通知发出时结束的 Mono
     */
    Mono<Void> interrupt();

    /**
     * 接收当前一轮对话的消息，在 TaskFinishMessage 或 ErrorMessage 之后结束.
     *
     * @return 消息流
     */
    Flux<Message> receiveMessages();

    /**
     * 获取客户端配置.
     *
     * @return 配置
     */
    IFlowOptions getOptions();

    /**
     * 获取当前会话 ID.
     *
     * @return 会话 ID，未连接时为 null
     */
    String getSessionId();

    /**
     * 断开连接并释放资源.
     */
    @Override
    void close();
}
