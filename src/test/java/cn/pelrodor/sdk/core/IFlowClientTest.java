/*
 * Drives real IFlowClients over WebSocket against one agent process from stubs/iflow. startAgent
 * launches it once for the whole class on a free port, and every client here connects to it by URL
 * with autoStartProcess(false). The tests send prompts whose lines are directives to that agent
 * (read, write, plan, noise, wait) and check the messages one turn yields. ask sends a prompt and
 * collects receiveMessages until that Flux completes. The other helpers pick tool results, the
 * final ErrorMessage or the final TaskFinishMessage out of that list. Sessions live in the agent
 * process, so one client can load another's.
 */
package cn.pelrodor.sdk.core;

import static cn.pelrodor.sdk.TestSupport.freePort;
import static cn.pelrodor.sdk.TestSupport.listening;
import static cn.pelrodor.sdk.TestSupport.only;
import static cn.pelrodor.sdk.TestSupport.texts;
import static cn.pelrodor.sdk.TestSupport.thoughts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelrodor.sdk.exceptions.ConnectionException;
import cn.pelrodor.sdk.exceptions.ProtocolException;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.enums.PermissionMode;
import cn.pelrodor.sdk.types.enums.StopReason;
import cn.pelrodor.sdk.types.enums.ToolCallStatus;
import cn.pelrodor.sdk.types.messages.DiffToolCallContent;
import cn.pelrodor.sdk.types.messages.ErrorMessage;
import cn.pelrodor.sdk.types.messages.Message;
import cn.pelrodor.sdk.types.messages.PermissionRequestMessage;
import cn.pelrodor.sdk.types.messages.PlanMessage;
import cn.pelrodor.sdk.types.messages.TaskFinishMessage;
import cn.pelrodor.sdk.types.messages.ToolCallMessage;
import cn.pelrodor.sdk.types.messages.ToolResultMessage;
import cn.pelrodor.sdk.types.protocol.requests.PermissionOption;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;
import cn.pelrodor.sdk.types.protocol.responses.PermissionRequestResult;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Mono;

/**
 * The client's jobs against one stand-in agent that the tests start by hand; the clients connect by URL.
 */
class IFlowClientTest {

    /**
     * Bounds every block() here; the agent is already running, so this is shorter than in the
     * auto-start tests.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static Process agent;
    private static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void startAgent() throws Exception {
        port = freePort();
        // Both streams go to DISCARD, so the child never stalls on pipes nobody reads.
        agent = new ProcessBuilder("stubs/iflow", "--experimental-acp", "--port", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Polls every 100 ms, at most 300 times (about 30 seconds). If the port never opens, the
        // loop just ends and the first connect fails.
        for (int i = 0; i < 300 && !listening(port); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // waitFor after destroy means the process has exited before the class is done.
        agent.destroy();
        agent.waitFor();
    }

    private static IFlowOptions.IFlowOptionsBuilder options() {
        return IFlowOptions.builder().autoStartProcess(false).url("ws://localhost:" + port + "/acp");
    }

    private IFlowOptions.IFlowOptionsBuilder fileOptions() {
        // The per-test temp dir is both the only allowed dir and the session's cwd. The agent
        // resolves relative paths against that cwd, so "notes.txt" in a prompt means
        // DIR/notes.txt.
        return options().fileAccess(true).fileAllowedDirs(List.of(dir.toString())).cwd(dir.toString());
    }

    private static IFlowClient connected(IFlowOptions options) {
        IFlowClient client = IFlowClient.create(options);
        client.connect().block(TIMEOUT);
        return client;
    }

    private static List<Message> ask(IFlowClient client, String text) {
        client.sendMessage(text).block(TIMEOUT);
        // The collected list is the whole turn. The tests expect its last element to be the
        // TaskFinishMessage or ErrorMessage that error() and stopReason() cast.
        return client.receiveMessages().collectList().block(TIMEOUT);
    }

    private static List<ToolCallStatus> statuses(List<Message> messages) {
        return only(messages, ToolResultMessage.class).stream().map(ToolResultMessage::getStatus)
                .collect(Collectors.toList());
    }

    private static String markdown(List<Message> messages, int index) {
        // index counts ToolResultMessages only. For a granted read, 0 is the in-progress update
        // and 1 the completed one that holds the file text.
        return only(messages, ToolResultMessage.class).get(index).getContent().getMarkdown();
    }

    private static ErrorMessage error(List<Message> messages) {
        // A turn that ended otherwise makes this cast throw, which fails the test.
        return (ErrorMessage) messages.get(messages.size() - 1);
    }

    private static StopReason stopReason(List<Message> messages) {
        return ((TaskFinishMessage) messages.get(messages.size() - 1)).getStopReason();
    }

    @Test
    void connectsByUrlWithoutAutoStartAndFailsWhenNothingListens() throws Exception {
        try (IFlowClient client = connected(options().build())) {
            assertTrue(client.isConnected());
            assertNotNull(client.getSessionId());
            assertEquals("ws://localhost:" + port + "/acp", client.getOptions().getUrl());
        }

        // A fresh free port with nothing bound to it. connect must fail with ConnectionException
        // and leave the client unconnected.
        IFlowClient offline = IFlowClient.create(
                IFlowOptions.builder().autoStartProcess(false).url("ws://localhost:" + freePort() + "/acp").build());
        assertThrows(ConnectionException.class, () -> offline.connect().block(TIMEOUT));
        assertFalse(offline.isConnected());
    }

    @Test
    void streamsTheAnswerAndEndsEachTurn() {
        try (IFlowClient client = connected(options().build())) {
            List<Message> messages = ask(client, "first line\nsecond line");
            // The agent sends one chunk per prompt line and keeps the newline on every line but
            // the last. So "first line\nsecond line" arrives as "first line\n" and "second line".
            assertEquals(List.of("first line\n", "second line"), texts(messages));
            assertEquals(StopReason.END_TURN, stopReason(messages));

            // A frame that is not JSON is dropped, and the turns go on.
            assertEquals(List.of("noise"), texts(ask(client, "noise")));
            assertEquals(List.of("again"), texts(ask(client, "again")));
        }
    }

    @Test
    void sendsImagesAndAudioInlineAndOtherFilesAsLinks() throws Exception {
        // The upper-case ".PNG" must still be recognised as image/png. missing.jpg is never
        // created: the send must not fail, and it yields no thought.
        Path image = Files.write(dir.resolve("photo.PNG"), new byte[5]);
        Path audio = Files.write(dir.resolve("voice.wav"), new byte[7]);
        Path notes = Files.writeString(dir.resolve("notes.txt"), "twelve bytes");
        try (IFlowClient client = connected(options().build())) {
            client.sendMessage("look", List.of(image, audio, notes, dir.resolve("missing.jpg"))).block(TIMEOUT);
            List<Message> messages = client.receiveMessages().collectList().block(TIMEOUT);

            // Each non-text block gives one thought, "Received TYPE LABEL (SIZE)". Image and audio
            // go inline, so the agent decodes their base64 data to 5 and 7 bytes. The text file
            // goes as a resource_link labelled by name, with a size of 12 bytes.
            assertEquals(List.of("Received image image/png (5 bytes)", "Received audio audio/wav (7 bytes)",
                    "Received resource_link notes.txt (12 bytes)"), thoughts(messages));
            assertEquals(List.of("look"), texts(messages));
        }
    }

    @Test
    void reportsToolCallsTheirResultsAndPlans() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "alpha\nbeta\n");
        try (IFlowClient client = connected(fileOptions().permissionMode(PermissionMode.AUTO).build())) {
            List<Message> messages = ask(client, "read notes.txt\nwrite out.txt hello\nplan design; build");

            ToolCallMessage call = only(messages, ToolCallMessage.class).get(0);
            assertEquals("Read " + dir.resolve("notes.txt"), call.getLabel());
            // The label and the first content element both carry the tool_call's title, "Read
            // PATH".
            assertEquals(call.getLabel(), call.getContent().get(0).getMarkdown());
            assertEquals(ToolCallStatus.PENDING, call.getStatus());

            List<ToolResultMessage> results = only(messages, ToolResultMessage.class);
            // Each granted file call yields two updates: in-progress when the fs request is sent,
            // then completed after the client answers. The plan line adds no tool result.
            assertEquals(List.of(ToolCallStatus.IN_PROGRESS, ToolCallStatus.COMPLETED, ToolCallStatus.IN_PROGRESS,
                    ToolCallStatus.COMPLETED), statuses(messages));
            assertEquals("alpha\nbeta\n", markdown(messages, 1));
            // getArgs is read from the args that the agent puts into each update's content
            // element.
            assertEquals(dir.resolve("notes.txt").toString(), results.get(0).getArgs().get("path"));
            // Index 3 is the completed write, whose content is a diff holding the path and the new
            // text.
            DiffToolCallContent diff = (DiffToolCallContent) results.get(3).getContent();
            assertEquals(dir.resolve("out.txt").toString(), diff.getPath());
            assertEquals("hello", diff.getNewText());

            List<PlanMessage.PlanEntry> plan = only(messages, PlanMessage.class).get(0).getEntries();
            assertEquals(List.of("design", "build"),
                    plan.stream().map(PlanMessage.PlanEntry::getContent).collect(Collectors.toList()));
            assertEquals("pending", plan.get(0).getStatus());
        }
    }

    @Test
    void answersPermissionRequestsAfterTheModeOrTheCallback() throws Exception {
        // MANUAL mode with no callback refuses the write. Its only tool result is FAILED, and
        // refused.txt is never created.
        try (IFlowClient client = connected(fileOptions().permissionMode(PermissionMode.MANUAL).build())) {
            List<Message> messages = ask(client, "write refused.txt no");
            PermissionRequestMessage request = only(messages, PermissionRequestMessage.class).get(0);
            assertEquals("edit", request.getPermissionRequestParams().getToolCall().getKind());
            assertEquals(List.of(ToolCallStatus.FAILED), statuses(messages));
            assertFalse(Files.exists(dir.resolve("refused.txt")));
        }

        AtomicReference<PermissionRequestParams> asked = new AtomicReference<>();
        // The callback records the request and selects "allow_always". The agent grants any
        // selected option whose id starts with "allow".
        IFlowOptions withCallback = fileOptions().permissionMode(PermissionMode.MANUAL).permissionCallback(params -> {
            asked.set(params);
            return Mono.just(PermissionRequestResult.builder()
                    .outcome(PermissionRequestResult.Outcome.of("selected", "allow_always")).build());
        }).build();
        try (IFlowClient client = connected(withCallback)) {
            assertEquals(List.of(ToolCallStatus.IN_PROGRESS, ToolCallStatus.COMPLETED),
                    statuses(ask(client, "write granted.txt yes")));
            assertEquals("yes", Files.readString(dir.resolve("granted.txt")));
            assertEquals("Write " + dir.resolve("granted.txt"), asked.get().getToolCall().getTitle());
        }

        // With no mode set, the test expects the read to go through and the write to be refused,
        // so other.txt stays absent.
        try (IFlowClient client = connected(fileOptions().build())) {
            List<Message> messages = ask(client, "read granted.txt\nwrite other.txt no");
            assertEquals(List.of(ToolCallStatus.IN_PROGRESS, ToolCallStatus.COMPLETED, ToolCallStatus.FAILED),
                    statuses(messages));
            assertFalse(Files.exists(dir.resolve("other.txt")));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void autoApprovalPrefersAllowOnceOverAllowAlways() throws Exception {
        // Reaches the private handlePermissionRequest by reflection, so renaming it or changing
        // its parameter type fails this test at getDeclaredMethod.
        IFlowClientImpl client = new IFlowClientImpl(IFlowOptions.builder().permissionMode(PermissionMode.AUTO).build());
        Method decide = IFlowClientImpl.class.getDeclaredMethod("handlePermissionRequest", PermissionRequestParams.class);
        decide.setAccessible(true);
        PermissionOption always = new PermissionOption("always", "Always", "allow_always");
        PermissionOption once = new PermissionOption("once", "Once", "allow_once");
        PermissionOption reject = new PermissionOption("reject", "Reject", "reject_once");

        // In the first list allow_once comes second and must still win over allow_always. The
        // second list has no allow_once, so allow_always must win over reject_once.
        for (List<PermissionOption> options : List.of(List.of(always, once), List.of(reject, always))) {
            PermissionRequestParams params = new PermissionRequestParams("s", null, options);
            // invoke returns Object, hence the unchecked cast to Mono.
            PermissionRequestResult result = ((Mono<PermissionRequestResult>) decide.invoke(client, params)).block();
            assertEquals("selected", result.getOutcome().getOutcome());
            assertEquals(options.contains(once) ? "once" : "always", result.getOutcome().getOptionId());
        }
    }

    @Test
    void servesTheAgentsFileReadsAndWritesWithinTheAllowedDirs() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "one\ntwo\nthree\n");
        Path outside = Files.createTempFile("outside", ".txt");
        try (IFlowClient client = connected(fileOptions().permissionMode(PermissionMode.AUTO).build())) {
            List<Message> messages = ask(client, "read notes.txt 2 1\nwrite sub/new.txt hello\nread " + outside);
            assertEquals(List.of(ToolCallStatus.IN_PROGRESS, ToolCallStatus.COMPLETED, ToolCallStatus.IN_PROGRESS,
                    ToolCallStatus.COMPLETED, ToolCallStatus.IN_PROGRESS), statuses(messages));
            assertEquals("two\n", markdown(messages, 1));
            // DIR/sub did not exist before; the write created it.
            assertEquals("hello", Files.readString(dir.resolve("sub/new.txt")));
            // A refused file request reaches the caller as an error that ends the turn.
            assertTrue(error(messages).getErrorMessage().contains("Access denied"));
        } finally {
            // The outside file is not under @TempDir, so it is deleted here.
            Files.delete(outside);
        }

        // Same agent, but without fileAccess. The agent's fs request comes back as "File system
        // access not configured".
        try (IFlowClient client = connected(options().permissionMode(PermissionMode.AUTO).cwd(dir.toString()).build())) {
            ErrorMessage error = error(ask(client, "read notes.txt"));
            assertTrue(error.getErrorMessage().contains("File system access not configured"));
        }
    }

    @Test
    void loadsAnotherClientsSessionAndRefusesAnUnknownOne() {
        try (IFlowClient first = connected(options().build()); IFlowClient second = connected(options().build())) {
            // Sessions are kept by the agent process, so the second client can take the first
            // one's id. Its next prompt then runs on that session.
            second.loadSession(first.getSessionId()).block(TIMEOUT);
            assertEquals(first.getSessionId(), second.getSessionId());
            assertEquals(List.of("on the loaded session"), texts(ask(second, "on the loaded session")));

            // The agent answers an unknown id with error -32602. The client must raise
            // ProtocolException and keep its previous session id.
            assertThrows(ProtocolException.class, () -> second.loadSession("no-such-session").block(TIMEOUT));
            assertEquals(first.getSessionId(), second.getSessionId());
        }
    }

    @Test
    void interruptEndsTheTurnAsCancelled() throws Exception {
        try (IFlowClient client = connected(options().build())) {
            long start = System.nanoTime();
            // "wait 30" makes the agent send a "." every half second for 30 s. After one second,
            // interrupt must stop it and end the turn with stopReason cancelled.
            client.sendMessage("wait 30").block(TIMEOUT);
            Thread.sleep(1000);
            client.interrupt().block(TIMEOUT);

            List<Message> messages = client.receiveMessages().collectList().block(TIMEOUT);
            assertEquals(StopReason.CANCELLED, stopReason(messages));
            assertTrue(texts(messages).contains("."));
            // The whole turn must finish far sooner than the 30 s wait, in under 10 seconds.
            assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() < 10);
        }
    }

    @Test
    void anErrorReplyEndsTheTurnAsAnErrorMessage() {
        try (IFlowClient client = connected(options().build())) {
            // A blank prompt makes the agent answer session/prompt with error -32602, "the prompt
            // has no text", and send nothing else. The turn is therefore a single ErrorMessage
            // whose code reads "-32602".
            List<Message> messages = ask(client, "   ");
            assertEquals(1, messages.size());
            ErrorMessage error = error(messages);
            assertEquals("-32602", error.getCode());
            assertTrue(error.getErrorMessage().contains("no text"));
        }
    }
}
