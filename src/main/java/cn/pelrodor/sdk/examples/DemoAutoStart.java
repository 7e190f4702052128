/*
 * Runs three iFlow client demos one after another from main and prints each step to the console: a
 * default client, one built with auto start and port 10000, and one with auto start off that
 * connects to a fixed URL. Each demo opens its client in try-with-resources and blocks on connect
 * and send. The first demo reads the reply through handleSimpleResponse, and the second takes a
 * single AssistantMessage. The first two demos catch their own exceptions, so a failure prints an
 * error and the next demo still runs; printSummary ends the run.
 */
package cn.pelrodor.sdk.examples;

import cn.pelrodor.sdk.core.IFlowClient;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.messages.AssistantMessage;
import cn.pelrodor.sdk.types.messages.ErrorMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * 演示自动启动功能.
 *
 * <p>展示如何使用 iFlow SDK 的自动进程管理功能
 */
@Slf4j
public class DemoAutoStart {

    public static void main(String[] args) {
        System.out.println("\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n\u2551         iFlow SDK \u81ea\u52a8\u542f\u52a8\u529f\u80fd\u6f14\u793a                     \u2551\n\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        System.out.println("📌 功能特点:");
        System.out.println("   • 自动检测 iFlow 是否安装");
        System.out.println("   • 自动启动 iFlow 进程");
        System.out.println("   • 智能查找可用端口");
        System.out.println("   • 退出时自动清理进程");
        System.out.println("\n" + "=".repeat(60) + "\n");

        // Only exceptions that escape demo() land here, such as one from building the third demo's
        // options, which sit outside its try.
        try {
            demo();
        } catch (Exception e) {
            System.err.println("演示失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void demo() throws Exception {
        // 演示1: 基本使用（全自动）
        System.out.println("📋 演示 1: 基本使用（全自动）");
        System.out.println("-".repeat(40));

        try {
            // The outer try wraps the resource block, so an exception from create, connect, send
            // or close prints an error and lets the second demo run; the client is closed before
            // that catch runs.
            try (IFlowClient client = IFlowClient.create()) {
                // block() waits for the connection to complete, so the message below is sent only
                // afterwards.
                client.connect().block();
                System.out.println("✅ 已连接到 iFlow");
                // The printed URL is a fixed string, not read from the client.
                System.out.println("   URL: ws://localhost:8090/acp");

                // 发送测试消息
                client.sendMessage("1+1等于几？").block();
                System.out.println("📤 发送: 1+1等于几？");

                // 接收回复
                System.out.print("📥 响应: ");
                // Returns only once the reply stream ends; handleSimpleResponse describes when its
                // flag stops the stream.
                handleSimpleResponse(client);

            } // 自动清理资源和进程

            System.out.println("🔄 客户端关闭，iFlow 进程已自动清理\n");
        } catch (Exception e) {
            System.out.println("❌ 错误: " + e.getMessage() + "\n");
        }

        System.out.println("=".repeat(60));

        // 演示2: 自定义端口
        System.out.println("\n📋 演示 2: 自定义端口配置");
        System.out.println("-".repeat(40));

        try {
            IFlowOptions options = IFlowOptions.builder()
                    .autoStartProcess(true)
                    .processStartPort(10000)
                    .build();

            try (IFlowClient client = IFlowClient.create(options)) {
                client.connect().block();
                System.out.println("✅ 已连接到自定义端口");
                System.out.println("   URL: ws://localhost:10000/acp");

                // 简单测试
                client.sendMessage("你好").block();
                System.out.println("📤 发送: 你好");

                // 接收单条消息
                // ofType passes over plans, tool calls and other messages ahead of the answer.
                AssistantMessage response = client.receiveMessages()
                        .ofType(AssistantMessage.class)
                        .take(1)
                        .blockFirst();

                // blockFirst() yields null when the turn ends without an assistant message, so
                // nothing is printed then.
                if (response != null) {
                    System.out.println("📥 响应: " + response.getChunk().getText());
                }

                // Pauses one second with the client still open; close follows at the end of the
                // block.
                Thread.sleep(1000); // 等待一下
                System.out.println("✅ 测试成功");
            }

            System.out.println("🔄 进程已清理\n");
        } catch (Exception e) {
            System.out.println("❌ 错误: " + e.getMessage() + "\n");
        }

        // 演示3: 连接到已有实例
        System.out.println("=".repeat(60));
        System.out.println("\n📋 演示 3: 连接到已运行的 iFlow（禁用自动启动）");
        System.out.println("-".repeat(40));

        // Built outside the try below, so an exception here goes to main's catch instead of
        // printing the connection-failure message.
        IFlowOptions options = IFlowOptions.builder()
                .autoStartProcess(false) // 禁用自动启动
                .url("ws://localhost:8090/acp")
                .build();

        try (IFlowClient client = IFlowClient.create(options)) {
            client.connect().block();
            System.out.println("✅ 连接到已存在的 iFlow 实例");
            System.out.println("   URL: ws://localhost:8090/acp");
        } catch (Exception e) {
            // The catch takes any exception from create, connect or close, so this explanation
            // prints whatever the cause was.
            System.out.println("⚠️ 连接失败（如果端口 8090 没有 iFlow 运行）");
            System.out.println("   这是预期的行为 - 禁用了自动启动");
        }

        System.out.println("\n" + "=".repeat(60));

        System.out.println("\n✨ 演示完成！");
        printSummary();
    }

    /**
     * 处理简单响应
     */
    private static void handleSimpleResponse(IFlowClient client) {
        // Mutable holder shared by the takeUntil predicate and the doOnNext handler, since a
        // lambda cannot reassign a local variable.
        AtomicBoolean finished = new AtomicBoolean(false);

        // takeUntil tests the flag as each message arrives, before doOnNext handles that message.
        // So after TASK_FINISH or ERROR sets the flag, the flux completes on the next incoming
        // message, which is still passed through and handled. It completes earlier if the source
        // itself completes.
        client.receiveMessages()
                .takeUntil(msg -> finished.get())
                .doOnNext(message -> {
                    switch (message.getType()) {
                        case ASSISTANT_MESSAGE -> {
                            // The cast relies on ASSISTANT_MESSAGE messages being AssistantMessage
                            // instances; a mismatch ends the stream with an error that blockLast
                            // rethrows.
                            AssistantMessage assistantMsg = (AssistantMessage) message;
                            // Chunks without text are skipped instead of printing "null".
                            if (assistantMsg.getChunk().getText() != null) {
                                System.out.print(assistantMsg.getChunk().getText());
                            }
                        }

                        case TASK_FINISH -> {
                            System.out.println("\n✅ 响应完成");
                            finished.set(true);
                        }

                        case ERROR -> {
                            // Same reliance on the type tag matching the class as the assistant
                            // case.
                            ErrorMessage error = (ErrorMessage) message;
                            System.out.println("\n❌ 错误: " + error.getErrorMessage());
                            finished.set(true);
                        }

                        default -> {
                            // 其他消息类型，忽略
                        }
                    }
                })
                .blockLast();
    }

    /**
     * 打印总结
     */
    private static void printSummary() {
        System.out.println("""

                📝 总结:
                   1. SDK 默认会自动管理 iFlow 进程
                   2. 可以自定义端口范围
                   3. 可以禁用自动启动，连接到现有实例
                   4. 使用 try-with-resources 语法自动清理资源""");
    }
}
