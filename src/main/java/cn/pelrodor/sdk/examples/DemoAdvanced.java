/*
 * Runs an interactive console demo that connects one iFlow client, lets the user pick one of six
 * scripted conversation scenarios (or all of them), and streams each reply to standard output.
 * main creates the instance and calls setup, which must run first because the client stays null
 * until then. It then maps scenario names to method references and runs the chosen ones. Each
 * scenario sends one or more prompts through sendAndReceive, which blocks until the reply stream
 * ends and appends a question/answer entry to the shared history. The finally block calls cleanup
 * and prints a summary whose round count is the history size.
 */
package cn.pelrodor.sdk.examples;

import cn.pelrodor.sdk.core.IFlowClient;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.enums.PermissionMode;
import cn.pelrodor.sdk.types.messages.AssistantMessage;
import cn.pelrodor.sdk.types.messages.ErrorMessage;
import cn.pelrodor.sdk.types.messages.ToolCallMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * One instance is shared by every scenario, so all prompts go through the same connected client
 * and land in the same transcript list.
 */
@Slf4j
public class DemoAdvanced {

    /**
     * Assigned only in setup; cleanup checks it for null because setup may throw before or during
     * client creation.
     */
    private IFlowClient client;
    /**
     * Gets one entry per sendAndReceive call that did not throw, including calls whose reply ended
     * in an error message, so its size is the number of attempted rounds rather than successful
     * ones.
     */
    private final List<String> conversationHistory = new ArrayList<>();

    public static void main(String[] args) {
        System.out.println("\n╔══════════════════════════════════════════════════════════╗");
        System.out.println("║       iFlow SDK 高级功能演示 - 复杂场景               ║");
        System.out.println("║                                                        ║");
        System.out.println("║  展示：多轮对话、Agent 使用、工具调用                 ║");
        System.out.println("╚══════════════════════════════════════════════════════════╝");

        // Created outside the try so the finally block can still reach it for cleanup and the
        // history count.
        DemoAdvanced demo = new DemoAdvanced();
        Scanner scanner = new Scanner(System.in);

        try {
            // If connecting throws, the catch below reports it, no scenario runs, and the finally
            // block still disconnects whatever client was created.
            demo.setup();

            // LinkedHashMap keeps insertion order, so the menu numbering printed below and the
            // index lookup on names both follow this exact put order.
            Map<String, Runnable> demos = new LinkedHashMap<>();
            demos.put("代码生成", demo::demoCodeGeneration);
            demos.put("代码分析", demo::demoAnalysisTask);
            demos.put("项目探索", demo::demoProjectExploration);
            demos.put("调试场景", demo::demoDebuggingScenario);
            demos.put("系统设计", demo::demoSystemDesign);
            demos.put("代码重构", demo::demoRefactoring);

            System.out.println("请选择演示场景：");
            // Numbering starts at 1 so that a menu entry n maps to array index n - 1 further down.
            int i = 1;
            for (String name : demos.keySet()) {
                System.out.println("  " + i + ". " + name);
                i++;
            }
            // Options 7 and 0 are printed by hand rather than taken from the map, so this menu and
            // the "[1-6]" check both assume exactly six scenarios.
            System.out.println("  7. 运行所有演示");
            System.out.println("  0. 退出");

            System.out.print("\n请输入选择 (0-7): ");
            // strip removes surrounding whitespace, so an input such as " 3 " still matches. If
            // standard input is already closed, nextLine throws and the outer catch handles it.
            String choice = scanner.nextLine().strip();

            if ("0".equals(choice)) {
                System.out.println("退出演示");
            } else if ("7".equals(choice)) {
                // Runs scenarios in map order with a three-second pause between them. An interrupt
                // during that sleep throws InterruptedException to the outer catch, which skips
                // the remaining scenarios.
                for (Map.Entry<String, Runnable> entry : demos.entrySet()) {
                    System.out.println("\n" + "=".repeat(80));
                    System.out.println("开始: " + entry.getKey());
                    System.out.println("=".repeat(80));
                    entry.getValue().run();
                    Thread.sleep(3000);
                }
            } else if (choice.matches("[1-6]")) {
                int idx = Integer.parseInt(choice) - 1;
                // The array follows the map's insertion order. For example, input "3" gives idx 2,
                // which selects "项目探索" and therefore demoProjectExploration.
                String[] names = demos.keySet().toArray(new String[0]);
                String selectedName = names[idx];
                Runnable selectedDemo = demos.get(selectedName);
                selectedDemo.run();
            } else {
                System.out.println("无效的选择");
            }

        } catch (Exception e) {
            // Scenario methods catch their own send failures and sleep interrupts, so this mainly
            // sees failures from setup, from reading input, or from the run-all sleep.
            System.err.println("\n❌ 发生错误: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Disconnects before the scanner is closed. Closing the Scanner also closes System.in.
            demo.cleanup();
            scanner.close();

            System.out.println("\n" + "=".repeat(80));
            System.out.println("📊 演示统计");
            System.out.println("-".repeat(80));
            // Counts history entries, which also includes rounds whose reply ended with an error
            // message.
            System.out.println("✅ 对话轮数: " + demo.conversationHistory.size());
            System.out.println("✅ 展示功能:");
            System.out.println("   • 多轮对话上下文保持");
            System.out.println("   • 复杂任务分解");
            System.out.println("   • 工具调用（文件操作、代码分析等）");
            System.out.println("   • Agent 协作");
            System.out.println("   • 自动进程管理");

            System.out.println("\n✨ 演示完成！");
        }
    }

    private void setup() throws Exception {
        System.out.println("🚀 初始化 iFlow 客户端...");

        // Builds options that start a local process on port 11000, use PermissionMode.AUTO, and
        // use the JVM's working directory as cwd. The project-exploration prompts rely on that
        // working directory.
        IFlowOptions options = IFlowOptions.builder()
                .autoStartProcess(true)
                .processStartPort(11000)
                .permissionMode(PermissionMode.AUTO)
                .cwd(System.getProperty("user.dir"))
                .build();

        client = IFlowClient.create(options);
        // Blocks until the connection completes. Any failure propagates out of setup to main's
        // catch.
        client.connect().block();
        System.out.println("✅ 已连接: ws://localhost:8090/acp\n");
    }

    /**
     * Swallows disconnect failures so that the finally block in main still reaches the statistics
     * output.
     */
    private void cleanup() {
        if (client != null) {
            try {
                // Blocks until the disconnect completes, so the summary printed afterwards follows
                // the shutdown.
                client.disconnect().block();
                System.out.println("\n🔄 客户端已断开，进程已清理");
            } catch (Exception e) {
                log.warn("Cleanup failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the prompt, then consumes incoming messages. It prints and accumulates assistant text
     * chunks and lists tool labels when showTools is true. It stops on a task-finish or error
     * message, on stream completion, or after a 300-second timeout. It returns the accumulated
     * text, or "" if anything throws.
     */
    private String sendAndReceive(String prompt, boolean showTools) {
        System.out.println("👤 用户: " + prompt);
        System.out.println("-".repeat(60));

        try {
            // The send is awaited before receiveMessages is subscribed, so the reply is read only
            // after the prompt has gone out.
            client.sendMessage(prompt).block();

            StringBuilder responseBuilder = new StringBuilder();
            List<String> toolCalls = new ArrayList<>();
            // A mutable flag held in an AtomicBoolean lets the lambdas below change it, since
            // local variables captured by lambdas must be effectively final.
            AtomicBoolean finished = new AtomicBoolean(false);

            System.out.print("🤖 Assistant: ");

            // takeUntil sits upstream of doOnNext, so its predicate checks the flag as left by
            // earlier messages, and the message that matches is still passed on before the stream
            // completes.
            client.receiveMessages()
                    .takeUntil(msg -> finished.get())
                    .doOnNext(message -> {
                        switch (message.getType()) {
                            case ASSISTANT_MESSAGE:
                                AssistantMessage assistantMsg = (AssistantMessage) message;
                                // Chunks without text are skipped, so no null is printed or
                                // appended (StringBuilder would append the word "null").
                                if (assistantMsg.getChunk().getText() != null) {
                                    String text = assistantMsg.getChunk().getText();
                                    System.out.print(text);
                                    responseBuilder.append(text);
                                }
                                break;

                            case TOOL_CALL:
                                ToolCallMessage toolCall = (ToolCallMessage) message;
                                if (showTools) {
                                    // Prints a line break only before the first tool label, so
                                    // that tool lines start on their own line after streamed text.
                                    // The list serves only this emptiness check and stays empty
                                    // when showTools is false.
                                    if (toolCalls.isEmpty()) {
                                        System.out.println();
                                    }
                                    System.out.println("   🔧 [工具调用: " + toolCall.getLabel() + "]");
                                    toolCalls.add(toolCall.getLabel());
                                }
                                break;

                            case TASK_FINISH:
                                System.out.println("\n");
                                // Marks the round as done so the stream ends at the takeUntil
                                // check described above.
                                finished.set(true);
                                break;

                            case ERROR:
                                ErrorMessage error = (ErrorMessage) message;
                                System.out.println("\n❌ 错误: " + error.getErrorMessage());
                                // An error also ends the round, and the text gathered so far is
                                // still returned and recorded.
                                finished.set(true);
                                break;

                            default:
                                break;
                        }
                    })
                    .doOnComplete(() -> finished.set(true))
                    .blockLast(Duration.ofSeconds(300));

            String fullResponse = responseBuilder.toString();
            // The entry is stored even when the reply was cut short by an error, so it may hold
            // partial or empty text.
            conversationHistory.add("Q: " + prompt + "\nA: " + fullResponse);
            return fullResponse;

        } catch (Exception e) {
            System.err.println("发送消息失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends three prompts in sequence, where each later prompt refers to the previous answer, so
     * they depend on the same client session. Return values are ignored because the text is
     * already printed while streaming.
     */
    private void demoCodeGeneration() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("📝 演示 1: 复杂代码生成 - 创建一个完整的应用");
        System.out.println("=".repeat(80) + "\n");

        sendAndReceive("""
                我想创建一个 Java 的任务管理系统，需要有以下功能：
                1. 添加任务（标题、描述、优先级、截止日期）
                2. 列出所有任务
                3. 标记任务完成
                4. 删除任务
                5. 按优先级或截止日期排序
                6. 数据持久化到 JSON 文件
                请先帮我设计系统架构，然后实现代码。""", true);

        // Pauses between rounds. An interrupt restores the thread's interrupt flag and lets the
        // scenario continue instead of aborting it.
        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        sendAndReceive("""
                很好！现在请实现主要的 Task 类和 TaskManager 类，要包含完整的错误处理和类型注解。""", true);

        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        sendAndReceive("""
                现在添加一个命令行界面（CLI），让用户可以交互式地使用这个系统。使用 Scanner 或者简单的菜单系统都可以。""", true);
    }

    private void demoAnalysisTask() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("🔍 演示 2: 代码分析与优化");
        System.out.println("=".repeat(80) + "\n");

        // The Java source here is only prompt text sent inside a fenced code block, and it is
        // never compiled or run by this program.
        String code = "import java.util.*;\n\n" +
                "public class DataProcessor {\n" +
                "    public List<Integer> findDuplicates(List<Integer> list) {\n" +
                "        List<Integer> duplicates = new ArrayList<>();\n" +
                "        for (int i = 0; i < list.size(); i++) {\n" +
                "            for (int j = i + 1; j < list.size(); j++) {\n" +
                "                if (list.get(i).equals(list.get(j)) && !duplicates.contains(list.get(i))) {\n" +
                "                    duplicates.add(list.get(i));\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "        return duplicates;\n" +
                "    }\n" +
                "    \n" +
                "    public List<Integer> processData(List<Integer> data) {\n" +
                "        List<Integer> result = new ArrayList<>();\n" +
                "        for (Integer item : data) {\n" +
                "            if (item > 0) {\n" +
                "                result.add(item * 2);\n" +
                "            }\n" +
                "        }\n" +
                "        return result;\n" +
                "    }\n" +
                "}";

        sendAndReceive("请分析以下 Java 代码的性能问题，并提供优化版本：\n```java\n" + code + "\n```\n" +
                "要求：\n1. 指出性能瓶颈\n2. 提供时间复杂度分析\n3. 给出优化后的代码\n4. 添加适当的泛型和注解",
                true);

        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // The follow-up refers to "the optimized code" from the previous reply, so it must follow
        // the analysis round.
        sendAndReceive("能否为优化后的代码编写单元测试？使用 JUnit 5 框架。", true);
    }

    private void demoProjectExploration() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("🔎 演示 3: 项目代码探索");
        System.out.println("=".repeat(80) + "\n");

        // The questions concern the project in the client's working directory, which setup sets to
        // the JVM's current directory.
        sendAndReceive("""
                请分析当前项目（iflow-cli-sdk-java）的结构，告诉我：
                1. 项目的主要模块有哪些？
                2. 核心功能是什么？
                3. 有哪些主要的类和它们的职责？""", true);

        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        sendAndReceive("""
                详细解释一下 ACPProtocol 类的工作原理，特别是它如何处理消息的发送和接收。""", true);
    }

    private void demoDebuggingScenario() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("🐛 演示 4: 调试和问题解决");
        System.out.println("=".repeat(80) + "\n");

        // Embedded as prompt text for the assistant to diagnose. The inline comment inside the
        // string is part of what gets sent.
        String buggyCode = "import java.util.*;\n\n" +
                "public class DataProcessor {\n" +
                "    private List<Integer> data = new ArrayList<>();\n" +
                "    \n" +
                "    public void addItem(int item) {\n" +
                "        data.add(item);\n" +
                "    }\n" +
                "    \n" +
                "    public List<Integer> processBatch(List<Integer> items) {\n" +
                "        for (Integer item : items) {\n" +
                "            addItem(item);\n" +
                "            if (item > 100) {\n" +
                "                items.remove(item);  // 问题在这里\n" +
                "            }\n" +
                "        }\n" +
                "        return data;\n" +
                "    }\n" +
                "    \n" +
                "    public double calculateAverage() {\n" +
                "        return data.stream().mapToInt(Integer::intValue).sum() / data.size();\n" +
                "    }\n" +
                "}";

        // A single round with no follow-up, so this scenario adds exactly one history entry unless
        // sending throws.
        sendAndReceive("这段代码有一个隐藏的 bug，请帮我找出并修复：\n```java\n" + buggyCode + "\n```\n" +
                "用户报告说处理某些数据时结果不正确。请：\n" +
                "1. 找出 bug\n" +
                "2. 解释为什么会出现这个问题\n" +
                "3. 提供修复方案\n" +
                "4. 编写测试用例来验证修复",
                true);
    }

    private void demoSystemDesign() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("🏗️ 演示 5: 系统架构设计");
        System.out.println("=".repeat(80) + "\n");

        // Plain string concatenation keeps the numbered requirements on separate lines through the
        // embedded \n characters.
        sendAndReceive("设计一个分布式日志收集系统，要求：\n" +
                        "1. 支持多个应用同时写入日志\n" +
                        "2. 日志要按时间和级别分类存储\n" +
                        "3. 提供实时查询和历史查询功能\n" +
                        "4. 要有容错机制\n" +
                        "5. 考虑性能和扩展性\n\n" +
                        "请提供：\n- 系统架构图（用文字描述）\n- 主要组件说明\n- 数据流程\n- 技术选型建议\n- Java 实现的核心代码框架",
                true);

        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // This second round asks for detail on one component named in the first reply, so its
        // order after the design prompt matters.
        sendAndReceive("请详细实现日志收集器（Log Collector）组件，包括：\n" +
                        "1. 异步收集机制\n" +
                        "2. 批量发送优化\n" +
                        "3. 失败重试逻辑\n" +
                        "4. 背压处理",
                true);
    }

    private void demoRefactoring() {
        System.out.println("\n" + "=".repeat(80));
        System.out.println("♻️ 演示 6: 代码重构");
        System.out.println("=".repeat(80) + "\n");

        // The escaped quotes produce literal double quotes in the prompt, so the assistant
        // receives syntactically valid Java.
        String legacyCode = "import java.util.*;\n\n" +
                "public class UserProcessor {\n" +
                "    public Map<String, Object> processUserData(List<Map<String, Object>> users) {\n" +
                "        Map<String, Object> result = new HashMap<>();\n" +
                "        for (Map<String, Object> user : users) {\n" +
                "            if ((Integer) user.get(\"age\") >= 18) {\n" +
                "                if (\"US\".equals(user.get(\"country\"))) {\n" +
                "                    if (\"premium\".equals(user.get(\"subscription\"))) {\n" +
                "                        Map<String, Object> userData = new HashMap<>();\n" +
                "                        userData.put(\"name\", user.get(\"name\"));\n" +
                "                        userData.put(\"email\", user.get(\"email\"));\n" +
                "                        userData.put(\"discount\", 0.2);\n" +
                "                        result.put((String) user.get(\"id\"), userData);\n" +
                "                    } else {\n" +
                "                        Map<String, Object> userData = new HashMap<>();\n" +
                "                        userData.put(\"name\", user.get(\"name\"));\n" +
                "                        userData.put(\"email\", user.get(\"email\"));\n" +
                "                        userData.put(\"discount\", 0.1);\n" +
                "                        result.put((String) user.get(\"id\"), userData);\n" +
                "                    }\n" +
                "                } else {\n" +
                "                    if (\"premium\".equals(user.get(\"subscription\"))) {\n" +
                "                        Map<String, Object> userData = new HashMap<>();\n" +
                "                        userData.put(\"name\", user.get(\"name\"));\n" +
                "                        userData.put(\"email\", user.get(\"email\"));\n" +
                "                        userData.put(\"discount\", 0.15);\n" +
                "                        result.put((String) user.get(\"id\"), userData);\n" +
                "                    } else {\n" +
                "                        Map<String, Object> userData = new HashMap<>();\n" +
                "                        userData.put(\"name\", user.get(\"name\"));\n" +
                "                        userData.put(\"email\", user.get(\"email\"));\n" +
                "                        userData.put(\"discount\", 0.05);\n" +
                "                        result.put((String) user.get(\"id\"), userData);\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "        return result;\n" +
                "    }\n" +
                "}";

        // Sends the legacy code and the refactoring requirements in one message, which adds one
        // history entry.
        sendAndReceive("请重构这段代码，使其更加清晰和可维护：\n```java\n" + legacyCode + "\n```\n" +
                "要求：\n" +
                "1. 应用设计模式（如策略模式）\n" +
                "2. 提高可读性和可测试性\n" +
                "3. 添加泛型和类型安全\n" +
                "4. 遵循 SOLID 原则\n" +
                "5. 提供重构前后的对比说明",
                true);
    }
}
