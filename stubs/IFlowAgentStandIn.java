/*
 * Stand-in for the iflow agent process: the real agent is a separate product that needs a model service,
 * so it can't be had here. This plain replacement speaks the Agent Client Protocol (JSON-RPC 2.0 text
 * frames) on ws://localhost:PORT/acp, started by stubs/iflow as `iflow --experimental-acp --port PORT`.
 * It has no model: it echoes the prompt's text and acts on directive lines in it.
 *
 *   read PATH [LINE [LIMIT]]   a "read" tool call: asks permission, reports it in-progress, then fs/read_text_file
 *   write PATH TEXT            an "edit" tool call: the same, then fs/write_text_file
 *   plan STEP; STEP; ...       a plan update with one pending entry a step
 *   noise                      a frame that is not JSON
 *   wait SECONDS               a "." every half second until the time is up or session/cancel comes
 *
 * Relative paths are resolved against the session's cwd.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class IFlowAgentStandIn extends WebSocketServer {

    private static final Gson GSON = new Gson();

    /** A session that session/new created; kept while the process runs. */
    private static final class Session {
        final String cwd;
        volatile boolean cancelled;

        Session(String cwd) {
            this.cwd = cwd;
        }
    }

    /** A tool call that a directive makes. */
    private record Tool(String id, String kind, String name, String title, JsonObject args) {
    }

    /** A request of ours that waits for the client's reply. */
    private record Pending(WebSocket conn, CompletableFuture<JsonObject> reply) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final ExecutorService prompts = Executors.newCachedThreadPool();

    IFlowAgentStandIn(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        int port = 8090;
        for (int i = 0; i < args.length - 1; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        new IFlowAgentStandIn(port).start();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        pending.values().removeIf(p -> {
            if (p.conn() != conn) {
                return false;
            }
            p.reply().completeExceptionally(new IllegalStateException("connection closed"));
            return true;
        });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // A frame that is not JSON makes this line throw and gets no reply, whereas JSON-RPC 2.0
        // answers a parse error with code -32700.
        JsonObject message = GSON.fromJson(text, JsonObject.class);
        JsonElement id = message.get("id");
        if (!message.has("method")) {
            // A reply to one of our requests; the client may send a numeric id back as 1.0.
            Pending p = id == null ? null : pending.remove(new BigDecimal(id.getAsString()).longValue());
            if (p != null) {
                p.reply().complete(message);
            }
            return;
        }
        JsonObject params = message.has("params") ? message.getAsJsonObject("params") : new JsonObject();
        switch (message.get("method").getAsString()) {
            case "initialize" -> {
                JsonObject result = new JsonObject();
                // Echoes whatever version the client asked for and never answers with a different
                // one, whereas an ACP agent that lacks the requested version replies with one it
                // supports.
                result.add("protocolVersion", params.get("protocolVersion"));
                JsonObject capabilities = new JsonObject();
                capabilities.addProperty("loadSession", true);
                result.add("agentCapabilities", capabilities);
                JsonObject method = new JsonObject();
                method.addProperty("id", "default");
                method.addProperty("name", "Default");
                method.addProperty("description", "No credentials needed by the stand-in");
                JsonArray methods = new JsonArray();
                methods.add(method);
                result.add("authMethods", methods);
                reply(conn, id, result);
            }
            case "authenticate" -> {
                JsonObject result = new JsonObject();
                result.add("methodId", params.get("methodId"));
                reply(conn, id, result);
            }
            case "session/new" -> {
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, new Session(string(params, "cwd", System.getProperty("user.dir"))));
                JsonObject result = new JsonObject();
                result.addProperty("sessionId", sessionId);
                reply(conn, id, result);
            }
            case "session/load" -> {
                String sessionId = string(params, "sessionId", "");
                if (sessions.containsKey(sessionId)) {
                    // Answers at once with a null result and replays no history, whereas an ACP
                    // agent streams the session's earlier conversation as session/update
                    // notifications before answering session/load.
                    reply(conn, id, null);
                } else {
                    error(conn, id, -32602, "Session not found: " + sessionId);
                }
            }
            case "session/cancel" -> {
                Session session = sessions.get(string(params, "sessionId", ""));
                if (session != null) {
                    session.cancelled = true;
                }
            }
            case "session/prompt" -> prompts.submit(() -> {
                try {
                    prompt(conn, id, params);
                } catch (Exception e) {
                    if (conn.isOpen()) {
                        error(conn, id, -32603, "Internal error: " + e.getMessage());
                    }
                }
            });
            default -> {
                if (id != null) {
                    error(conn, id, -32601, "Method not found");
                }
            }
        }
    }

    /** Runs one prompt turn: echo, attachment notes, directives, then the stop reason. */
    private void prompt(WebSocket conn, JsonElement id, JsonObject params) throws Exception {
        String sessionId = string(params, "sessionId", "");
        Session session = sessions.get(sessionId);
        if (session == null) {
            error(conn, id, -32602, "Session not found: " + sessionId);
            return;
        }
        session.cancelled = false;

        StringBuilder text = new StringBuilder();
        JsonArray attachments = new JsonArray();
        for (JsonElement element : params.getAsJsonArray("prompt")) {
            JsonObject block = element.getAsJsonObject();
            if ("text".equals(string(block, "type", ""))) {
                text.append(text.length() > 0 ? "\n" : "").append(string(block, "text", ""));
            } else {
                attachments.add(block);
            }
        }
        if (text.toString().isBlank()) {
            error(conn, id, -32602, "Invalid params: the prompt has no text");
            return;
        }

        String[] lines = text.toString().split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            messageChunk(conn, sessionId, "agent_message_chunk", i < lines.length - 1 ? lines[i] + "\n" : lines[i]);
        }
        for (JsonElement element : attachments) {
            JsonObject block = element.getAsJsonObject();
            String type = string(block, "type", "");
            String size = block.has("data")
                    ? Base64.getDecoder().decode(string(block, "data", "")).length + " bytes"
                    : block.has("size") ? block.get("size").getAsLong() + " bytes" : "unknown size";
            String label = "resource_link".equals(type) ? string(block, "name", "") : string(block, "mimeType", "");
            messageChunk(conn, sessionId, "agent_thought_chunk", "Received " + type + " " + label + " (" + size + ")");
        }

        for (String line : lines) {
            if (session.cancelled) {
                break;
            }
            String[] words = line.strip().split("\\s+", 3);
            switch (words[0]) {
                case "read" -> {
                    if (words.length > 1) {
                        read(conn, session, sessionId, line.strip().split("\\s+"));
                    }
                }
                case "write" -> {
                    if (words.length > 2) {
                        write(conn, session, sessionId, words[1], words[2]);
                    }
                }
                case "plan" -> {
                    if (words.length > 1) {
                        plan(conn, sessionId, line.strip().substring(4));
                    }
                }
                case "noise" -> send(conn, "not a JSON-RPC frame");
                case "wait" -> {
                    if (words.length > 1) {
                        waitFor(conn, session, sessionId, Double.parseDouble(words[1]));
                    }
                }
                default -> {
                }
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("stopReason", session.cancelled ? "cancelled" : "end_turn");
        reply(conn, id, result);
    }

    private void read(WebSocket conn, Session session, String sessionId, String[] words) throws Exception {
        String path = Path.of(session.cwd).resolve(words[1]).toString();
        Tool tool = toolCall(conn, sessionId, "read", "read_file", "Read " + path, path);
        JsonObject request = new JsonObject();
        if (words.length > 2) {
            request.addProperty("line", Integer.parseInt(words[2]));
        }
        if (words.length > 3) {
            request.addProperty("limit", Integer.parseInt(words[3]));
        }
        JsonObject result = fileRequest(conn, sessionId, tool, "fs/read_text_file", request);
        if (result == null) {
            return;
        }
        String content = string(result, "content", "");
        toolCallUpdate(conn, sessionId, tool, "completed", toolContent(content));
        messageChunk(conn, sessionId, "agent_message_chunk", content);
    }

    private void write(WebSocket conn, Session session, String sessionId, String file, String text) throws Exception {
        String path = Path.of(session.cwd).resolve(file).toString();
        Tool tool = toolCall(conn, sessionId, "edit", "write_file", "Write " + path, path);
        JsonObject request = new JsonObject();
        request.addProperty("content", text);
        if (fileRequest(conn, sessionId, tool, "fs/write_text_file", request) == null) {
            return;
        }
        JsonObject diff = new JsonObject();
        diff.addProperty("type", "diff");
        diff.addProperty("path", path);
        diff.addProperty("newText", text);
        toolCallUpdate(conn, sessionId, tool, "completed", diff);
    }

    /**
     * Asks permission for a file tool call, then sends the client its fs request. Returns the reply's result,
     * or null after reporting the tool call failed.
     */
    private JsonObject fileRequest(WebSocket conn, String sessionId, Tool tool, String method, JsonObject request)
            throws Exception {
        if (!permitted(conn, sessionId, tool)) {
            return null;
        }
        toolCallUpdate(conn, sessionId, tool, "in-progress", toolContent(tool.title()));
        request.addProperty("sessionId", sessionId);
        request.add("path", tool.args().get("path"));
        JsonObject reply = request(conn, method, request);
        if (reply.has("error")) {
            failed(conn, sessionId, tool, tool.title() + " failed: " + errorText(reply));
            return null;
        }
        return reply.getAsJsonObject("result");
    }

    /** Announces a tool call on a file. */
    private Tool toolCall(WebSocket conn, String sessionId, String kind, String name, String title, String path) {
        JsonObject args = new JsonObject();
        args.addProperty("path", path);
        Tool tool = new Tool("call_" + nextId.incrementAndGet(), kind, name, title, args);
        JsonArray contents = new JsonArray();
        contents.add(toolContent(title));
        JsonObject update = update("tool_call");
        update.addProperty("toolCallId", tool.id());
        update.addProperty("title", title);
        update.addProperty("kind", kind);
        update.addProperty("status", "pending");
        update.addProperty("toolName", name);
        update.add("args", args);
        update.add("content", contents);
        notify(conn, sessionId, update);
        return tool;
    }

    /** Asks the client for permission; reports the tool call failed unless an allow option was selected. */
    private boolean permitted(WebSocket conn, String sessionId, Tool tool) throws Exception {
        JsonObject toolCall = new JsonObject();
        toolCall.addProperty("toolCallId", tool.id());
        toolCall.addProperty("title", tool.title());
        toolCall.addProperty("kind", tool.kind());
        JsonArray options = new JsonArray();
        for (String option : new String[] {"allow_once", "allow_always", "reject_once"}) {
            JsonObject o = new JsonObject();
            o.addProperty("optionId", option);
            o.addProperty("name", option.replace('_', ' '));
            o.addProperty("kind", option);
            options.add(o);
        }
        JsonObject request = new JsonObject();
        request.addProperty("sessionId", sessionId);
        request.add("toolCall", toolCall);
        request.add("options", options);
        JsonObject reply = request(conn, "session/request_permission", request);

        String why;
        if (reply.has("error")) {
            why = "the permission request failed: " + errorText(reply);
        } else {
            JsonObject result = reply.getAsJsonObject("result");
            JsonObject outcome = result != null && result.has("outcome") ? result.getAsJsonObject("outcome") : new JsonObject();
            String optionId = string(outcome, "optionId", "");
            if ("selected".equals(string(outcome, "outcome", "")) && optionId.startsWith("allow")) {
                return true;
            }
            why = "selected".equals(string(outcome, "outcome", ""))
                    ? "permission was refused (" + optionId + ")"
                    : "the permission request was cancelled";
        }
        failed(conn, sessionId, tool, tool.title() + " was not done: " + why);
        return false;
    }

    private void failed(WebSocket conn, String sessionId, Tool tool, String why) {
        toolCallUpdate(conn, sessionId, tool, "failed", toolContent(why));
        messageChunk(conn, sessionId, "agent_message_chunk", why);
    }

    /** Reports a tool call's outcome; the SDK reads the args from the content element. */
    private void toolCallUpdate(WebSocket conn, String sessionId, Tool tool, String status, JsonObject content) {
        content.add("args", tool.args());
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject update = update("tool_call_update");
        update.addProperty("toolCallId", tool.id());
        update.addProperty("status", status);
        update.addProperty("toolName", tool.name());
        update.add("content", contents);
        notify(conn, sessionId, update);
    }

    private void plan(WebSocket conn, String sessionId, String steps) {
        JsonArray entries = new JsonArray();
        for (String step : steps.split(";")) {
            if (!step.isBlank()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("content", step.strip());
                entry.addProperty("status", "pending");
                entry.addProperty("priority", "medium");
                entries.add(entry);
            }
        }
        JsonObject update = update("plan");
        update.add("entries", entries);
        notify(conn, sessionId, update);
    }

    private void waitFor(WebSocket conn, Session session, String sessionId, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!session.cancelled && System.nanoTime() < end) {
            messageChunk(conn, sessionId, "agent_message_chunk", ".");
            Thread.sleep(Math.max(0, Math.min(500, (end - System.nanoTime()) / 1_000_000)));
        }
    }

    private void messageChunk(WebSocket conn, String sessionId, String kind, String text) {
        JsonObject update = update(kind);
        update.add("content", textBlock(text));
        notify(conn, sessionId, update);
    }

    private static JsonObject update(String kind) {
        JsonObject update = new JsonObject();
        update.addProperty("sessionUpdate", kind);
        return update;
    }

    /** A tool call's content element that holds a text block. */
    private static JsonObject toolContent(String text) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "content");
        content.add("content", textBlock(text));
        return content;
    }

    private static JsonObject textBlock(String text) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", text);
        return block;
    }

    private void notify(WebSocket conn, String sessionId, JsonObject update) {
        JsonObject params = new JsonObject();
        params.addProperty("sessionId", sessionId);
        params.add("update", update);
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", "session/update");
        message.add("params", params);
        send(conn, GSON.toJson(message));
    }

    /** Sends a request to the client and waits for its reply. */
    private JsonObject request(WebSocket conn, String method, JsonObject params) throws Exception {
        long id = nextId.incrementAndGet();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        pending.put(id, new Pending(conn, reply));
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("id", id);
        message.addProperty("method", method);
        message.add("params", params);
        send(conn, GSON.toJson(message));
        try {
            return reply.get(5, TimeUnit.MINUTES);
        } finally {
            pending.remove(id);
        }
    }

    private static void reply(WebSocket conn, JsonElement id, JsonObject result) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.add("id", id);
        message.add("result", result);
        send(conn, message.toString());
    }

    private static void error(WebSocket conn, JsonElement id, int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", text);
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.add("id", id);
        message.add("error", error);
        send(conn, GSON.toJson(message));
    }

    /**
     * Sends a frame and waits until the server has written it. The library's server can lose a write that
     * another thread queues while its selector finishes writing the same connection, and hold the frame until
     * its next write; a ping every 100 ms while the frame is still queued makes it write the queue again.
     */
    private static void send(WebSocket conn, String text) {
        conn.send(text);
        long ping = System.nanoTime() + 100_000_000L;
        while (conn.isOpen() && conn.hasBufferedData()) {
            if (System.nanoTime() >= ping) {
                conn.sendPing();
                ping = System.nanoTime() + 100_000_000L;
            }
            LockSupport.parkNanos(100_000L);
        }
    }

    private static String errorText(JsonObject reply) {
        return string(reply.getAsJsonObject("error"), "message", "error");
    }

    private static String string(JsonObject object, String member, String fallback) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }
}
