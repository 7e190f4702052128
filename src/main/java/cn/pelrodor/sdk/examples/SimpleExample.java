/*
 * Connects a default client, sends one fixed question and prints each assistant text chunk as it
 * arrives, blocking at every step. Any exception is printed with its stack trace, and
 * try-with-resources closes the client either way.
 */
package cn.pelrodor.sdk.examples;

import cn.pelrodor.sdk.core.IFlowClient;
import cn.pelrodor.sdk.types.messages.AssistantMessage;

/**
 * 最简单的 iFlow SDK 使用示例.
 *
 * <p>iFlow 进程会自动启动和管理，无需额外配置
 */
public class SimpleExample {

    public static void main(String[] args) {
        try (IFlowClient client = IFlowClient.create()) {
            System.out.println("正在连接到 iFlow...");

            // 连接到 iFlow（会自动启动进程）
            client.connect().block();
            System.out.println("连接成功！\n");

            // 要问的问题
            String question = "1+1等于几？";
            System.out.println("问题: " + question);

            // 发送消息
            client.sendMessage(question).block();

            System.out.println("回答: ");

            // 接收回答
            client.receiveMessages()
                    .doOnNext(message -> {
                        // Only AssistantMessage instances are printed; every other message passes
                        // by, and blockLast waits until the stream completes.
                        if (message instanceof AssistantMessage) {
                            AssistantMessage assistantMsg = (AssistantMessage) message;
                            // Both null checks skip chunks that carry no text.
                            if (assistantMsg.getChunk() != null && assistantMsg.getChunk().getText() != null) {
                                System.out.print(assistantMsg.getChunk().getText());
                            }
                        }
                    }).blockLast();

            System.out.println("\n\n完成！");
        } catch (Exception e) {
            System.err.println("发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
