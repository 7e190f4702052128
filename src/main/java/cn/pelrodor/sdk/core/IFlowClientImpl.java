/*
 * Connects to an agent over a WebSocket through ACPProtocol, sends prompts with attached files,
 * and turns the protocol's raw message maps into typed Message objects, one turn at a time.
 * connect may start or find a local process and rewrite the URL. It then runs initialize,
 * authenticate and createSession in that order. Only on success does it mark the client connected
 * and start one background pipeline that reads protocol messages. Each sendMessage installs a
 * fresh single-subscriber sink in turnSink; the pipeline pushes converted messages into whichever
 * sink is current, and receiveMessages exposes that sink until a finish or error message. cleanup,
 * shared by disconnect, close and failed connects, completes the turn, closes the transport and
 * stops a process only if this client started it.
 */
package cn.pelrodor.sdk.core;

import cn.pelrodor.sdk.exceptions.ConnectionException;
import cn.pelrodor.sdk.exceptions.ProcessException;
import cn.pelrodor.sdk.exceptions.ProtocolException;
import cn.pelrodor.sdk.file.FileSystemHandler;
import cn.pelrodor.sdk.process.IFlowProcessManager;
import cn.pelrodor.sdk.protocol.ACPProtocol;
import cn.pelrodor.sdk.transport.WebSocketTransport;
import cn.pelrodor.sdk.types.config.CommandConfig;
import cn.pelrodor.sdk.types.config.CreateAgentConfig;
import cn.pelrodor.sdk.types.config.HookEventConfig;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.config.McpServerConfig;
import cn.pelrodor.sdk.types.content.AudioContent;
import cn.pelrodor.sdk.types.content.Content;
import cn.pelrodor.sdk.types.content.ImageContent;
import cn.pelrodor.sdk.types.content.ResourceLinkContent;
import cn.pelrodor.sdk.types.content.TextContent;
import cn.pelrodor.sdk.types.enums.HookEventType;
import cn.pelrodor.sdk.types.enums.StopReason;
import cn.pelrodor.sdk.types.enums.ToolCallStatus;
import cn.pelrodor.sdk.types.messages.AssistantMessage;
import cn.pelrodor.sdk.types.messages.DiffToolCallContent;
import cn.pelrodor.sdk.types.messages.ErrorMessage;
import cn.pelrodor.sdk.types.messages.MarkdownToolCallContent;
import cn.pelrodor.sdk.types.messages.Message;
import cn.pelrodor.sdk.types.messages.PermissionRequestMessage;
import cn.pelrodor.sdk.types.messages.PlanMessage;
import cn.pelrodor.sdk.types.messages.TaskFinishMessage;
import cn.pelrodor.sdk.types.messages.ToolCallContent;
import cn.pelrodor.sdk.types.messages.ToolCallMessage;
import cn.pelrodor.sdk.types.messages.ToolResultMessage;
import cn.pelrodor.sdk.types.messages.UserMessage;
import cn.pelrodor.sdk.types.protocol.AgentInfo;
import cn.pelrodor.sdk.types.protocol.requests.FileReadParams;
import cn.pelrodor.sdk.types.protocol.requests.FileWriteParams;
import cn.pelrodor.sdk.types.protocol.requests.PermissionOption;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;
import cn.pelrodor.sdk.types.protocol.responses.FileReadResult;
import cn.pelrodor.sdk.types.protocol.responses.FileWriteResult;
import cn.pelrodor.sdk.types.protocol.responses.PermissionRequestResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

/**
 * IFlowClientImpl is the default implementation of IFlowClient.
 * Manages connection lifecycle, message routing, and protocol communication.
 */
@Slf4j
public class IFlowClientImpl implements IFlowClient {
    
    // Core configuration and components
    private final IFlowOptions options;
    /**
     * Created in connect and set to null by cleanup, so it exists only while a connection is being
     * set up or is live.
     */
    private WebSocketTransport transport;
    /**
     * Built on the transport and used for every request to the agent; the public methods treat
     * null here as not connected.
     */
    private ACPProtocol protocol;
    /**
     * Built only when file access is enabled in connect; while it is null, agent file requests
     * fail with an error instead of touching disk. cleanup does not reset it.
     */
    private FileSystemHandler fileHandler;
    
    // Connection state management
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by a successful connect or loadSession; cleanup leaves it as is, so getSessionId still
     * returns the last session after disconnect.
     */
    private String sessionId;
    
    // Process management
    private IFlowProcessManager processManager;
    /**
     * True only when auto-start returned a port, and only then does cleanup stop the process.
     */
    private final AtomicBoolean processStarted = new AtomicBoolean(false);
    
    // per-turn message sink
    private volatile Sinks.Many<Message> turnSink;
    
    /**
     * Creates a new IFlowClientImpl with the given options.
     * 
     * @param options configuration options for the client
     */
    public IFlowClientImpl(IFlowOptions options) {
        // A null argument falls back to defaults. The options object is kept by reference, and
        // connect writes an adjusted URL back into it, so a caller sharing the instance sees that
        // change.
        this.options = options != null ? options : IFlowOptions.getDefault();
    }
    
    /**
     * The already-connected check runs when connect is called, but all setup runs only on
     * subscription because of Mono.defer. createSession is subscribed only after authenticate
     * completes. Only once the session id arrives is connected set and the message pipeline
     * started, so no message is read before a session exists.
     */
    @Override
    public Mono<Void> connect() {
        // Returns an empty Mono rather than an error, so a repeated connect does nothing apart
        // from the warning.
        if (connected.get()) {
            log.warn("Already connected");
            return Mono.empty();
        }
        
        return Mono.defer(() -> {
            // Handle auto-start process if enabled
            if (options.isAutoStartProcess()) {
                // An exception from here is thrown inside the defer supplier, so it reaches the
                // subscriber as it is: it is not wrapped in ConnectionException, and the cleanup
                // in onErrorMap below does not run for it.
                String newUrl = handleAutoStartProcess();
                // Written back into the shared options before the transport is created from them.
                options.setUrl(newUrl);
            }
            
            // Initialize file system handler if enabled
            if (options.isFileAccess()) {
                // The allowed directories, read-only flag and size limit from the options stay
                // fixed for the whole connection; this handler serves the read and write callbacks
                // handed to ACPProtocol below.
                fileHandler = new FileSystemHandler(
                    options.getFileAllowedDirs(),
                    options.isFileReadOnly(),
                    options.getFileMaxSize());
                log.info("File system access enabled with {} mode", 
                    options.isFileReadOnly() ? "read-only" : "read-write");
            }
            
            // Initialize WebSocket transport
            transport = new WebSocketTransport(options);
            
            // Initialize protocol handler with callbacks
            protocol = new ACPProtocol(
                transport,
                this::handlePermissionRequest,
                this::handleFileRead,
                this::handleFileWrite);
            
            // Collect configuration parameters for initialize
            List<McpServerConfig> mcpServers = options.getMcpServers();
            Map<HookEventType, List<HookEventConfig>> hooks = 
                options.getHooks();
            List<CommandConfig> commands = options.getCommands();
            List<CreateAgentConfig> agents = options.getAgents();
            
            // The same server, hook, command and agent lists are sent with initialize and again
            // with createSession.
            return protocol.initialize(mcpServers, hooks, commands, agents)
                .flatMap(initResult -> protocol.authenticate(
                    options.getAuthMethodId(),
                    options.getAuthMethodInfo()))
                .then(protocol.createSession(
                    options.getCwd(),
                    mcpServers,
                    hooks,
                    commands,
                    agents,
                    options.getSessionSettings()))
                .doOnSuccess(createdSessionId -> {
                    // Runs only when createSession succeeds; the session id is stored before
                    // connected is set and before the pipeline starts.
                    this.sessionId = createdSessionId;
                    log.info("Created session: {}", sessionId);
                    // From here on, sendMessage, interrupt and receiveMessages pass their
                    // connected check.
                    connected.set(true);
                    log.info("Connected to iFlow");
                    
                    // Start message handling
                    startMessageHandling();
                })
                .then()
                .onErrorMap(throwable -> {
                    // Any failure in the handshake chain first undoes partial setup, including
                    // stopping a process this client started, and is then wrapped; the original
                    // error stays as the cause.
                    cleanup();
                    return new ConnectionException(
                        "Failed to connect: " + throwable.getMessage(),
                        throwable);
                });
        });
    }
    
    /**
     * Handles the auto-start process logic.
     * 
     * @return the adjusted URL with the correct port
     */
    private String handleAutoStartProcess() {
        String url = options.getUrl();
        if (url.startsWith("ws://localhost:") || url.startsWith("ws://127.0.0.1:")) {
            try {
                processManager = new IFlowProcessManager(options);
                // join blocks the subscribing thread until the process manager reports a port or
                // fails.
                Integer port = processManager.ensureProcessRunning().join();
                
                // A null port leaves the URL untouched and processStarted false, so cleanup will
                // not try to stop anything.
                if (port == null) {
                    log.warn("Failed to start or detect iFlow process");
                    return url; // Return original URL
                } else {
                    // Adjust the URL port
                    String baseUrl = url.substring(0, url.lastIndexOf(":"));
                    String newUrl = baseUrl + ":" + port + "/acp";
                    log.info("iFlow process running on port {}, using URL: {}", port, newUrl);
                    processStarted.set(true);
                    return newUrl;
                }
            } catch (ProcessException e) {
                log.warn("Failed to manage iFlow process", e);
                // Both handlers only log and rethrow, so connect's subscriber receives the same
                // exception.
                throw e;
            } catch (Exception e) {
                log.warn("Unexpected error in process management", e);
                throw e;
            }
        }
        return url;
    }
    
    /**
     * Needs an established connection. It sends only the working directory and the MCP servers
     * from the options, not hooks, commands or agents. The stored sessionId changes only on
     * success, so a failed load keeps the current session.
     */
    @Override
    public Mono<Void> loadSession(String sessionId) {
        if (connected.get() && protocol != null) {
            return protocol.loadSession(
                sessionId,
                options.getCwd(),
                options.getMcpServers())
                .doOnSuccess(result -> {
                    this.sessionId = sessionId;
                    log.info("Loaded session: " + sessionId);
                })
                .onErrorMap(throwable -> {
                    // Warn when the server does not support session/load; the error is passed on unchanged
                    if (throwable.getCause() instanceof ProtocolException) {
                        // Only the cause is inspected, so a ProtocolException that is itself the
                        // error, rather than its cause, produces no warning.
                        ProtocolException pe = (ProtocolException) throwable.getCause();
                        if (pe.getMessage().contains("not supported")) {
                            log.warn("session/load is not supported by current iFlow version.");
                        }
                    }
                    return throwable;
                })
                .then();
        } else {
            // Returned as an error signal rather than thrown, so callers see it on subscription.
            return Mono.error(new ConnectionException(
                "Not connected. Call connect() first."));
        }
    }
    
    @Override
    public Mono<Void> disconnect() {
        // cleanup runs only on subscription; calling disconnect without subscribing disconnects
        // nothing.
        return Mono.fromRunnable(this::cleanup);
    }
    
    /**
     * Cleans up connection resources and stops the process.
     */
    private void cleanup() {
        // Cleared first so that send, interrupt and receive calls fail their connected check while
        // teardown is still running.
        connected.set(false);
        
        // Complete current turn sink if present
        Sinks.Many<Message> sink = turnSink;
        if (sink != null) {
            // Completing lets a subscriber of receiveMessages finish normally instead of waiting
            // for a finish message that will not come.
            sink.tryEmitComplete();
            turnSink = null;
        }
        
        if (transport != null) {
            try {
                // A failure to close is logged and swallowed so the process stop and the field
                // resets below still happen.
                transport.close();
            } catch (Exception e) {
                log.warn("Error closing transport: " + e.getMessage());
            }
        }
        
        // Stop process if it was started by the client
        if (processStarted.get() && processManager != null) {
            // join waits for the stop to finish; a failure there is logged and does not interrupt
            // the rest of cleanup.
            log.info("Stopping iFlow process...");
            try {
                processManager.stopProcess().join();
                log.info("iFlow process stopped successfully");
            } catch (Exception e) {
                log.warn("Error stopping iFlow process: " + e.getMessage());
            }
            // Reset so that a later connect decides afresh whether to start a process.
            processManager = null;
            processStarted.set(false);
        }
        
        // With protocol null, loadSession, sendMessage and interrupt report not connected until
        // the next connect.
        transport = null;
        protocol = null;
        log.info("Disconnected from iFlow");
    }
    
    @Override
    public boolean isConnected() {
        return connected.get();
    }
    
    @Override
    public Mono<Void> sendMessage(String text) {
        // A null file list means the prompt holds only the text.
        return sendMessage(text, null);
    }
    
    /**
     * The connected check is deferred to subscription, and every error in the chain, including
     * that ConnectionException, reaches the caller wrapped in ProtocolException. The new turn sink
     * is installed before the prompt is sent, so replies that arrive quickly already have
     * somewhere to go; late messages from an earlier turn also land in this new sink.
     */
    @Override
    public Mono<Void> sendMessage(String text, List<Path> files) {
        return Mono.defer(() -> {
            if (!connected.get() || protocol == null || sessionId == null) {
                return Mono.error(new ConnectionException(
                    "Not connected. Call connect() first."));
            }
            return Mono.empty();
        })
        .then(Mono.fromCallable(() -> {
            // Create a per-turn Sinks.Many<Message> and assign to turnSink
            turnSink = Sinks.many().unicast().onBackpressureBuffer();
            
            // The text block always comes first, followed by one block per usable file in the
            // given order; missing or unreadable files are skipped, so the prompt may hold fewer
            // than one block per file plus one.
            List<Content> prompt = new ArrayList<>();
            
            // Add text content
            prompt.add(new TextContent(text));
            
            // Add file contents
            if (files != null) {
                for (Path file : files) {
                    addFileToPrompt(prompt, file);
                }
            }
            return prompt;
        })
        .flatMap(prompt -> {
            log.debug("Sent prompt with {} content blocks", prompt.size());
            // The value sendPrompt emits is discarded by then(); the agent's replies reach callers
            // only through receiveMessages.
            return protocol.sendPrompt(sessionId, prompt);
        })
        .then()
        .onErrorMap(throwable -> new ProtocolException(
            "Failed to send message: " + throwable.getMessage(),
            throwable)));
    }
    
    /**
     * Adds file content to the prompt.
     * 
     * @param prompt the prompt list to add to
     * @param file the file to add
     */
    private void addFileToPrompt(List<Content> prompt, Path file) {
        // A missing path only logs a warning; the rest of the prompt is still sent.
        if (!Files.exists(file)) {
            log.warn("File not found, skipping: " + file);
            return;
        }
        
        String fileName = file.getFileName().toString();
        // The suffix is the lowercased text after the last dot, so report.TAR.GZ gives gz. With no
        // dot, lastIndexOf returns -1 and the whole lowercased name becomes the suffix: Makefile
        // yields makefile and falls through to a resource link.
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        
        try {
            if (isImageFile(suffix)) {
                // Add image content
                byte[] imageData = Files.readAllBytes(file);
                // The whole file is read into memory and base64-encoded inline, as with audio
                // below, so a media file grows the prompt by about a third more than its size.
                String base64Data = Base64.getEncoder().encodeToString(imageData);
                String mimeType = getImageMimeType(suffix);
                
                ImageContent imageContent = new ImageContent(base64Data, mimeType);
                prompt.add(imageContent);
                log.debug("Added image file: " + fileName);
            } else if (isAudioFile(suffix)) {
                // Add audio content
                byte[] audioData = Files.readAllBytes(file);
                String base64Data = Base64.getEncoder().encodeToString(audioData);
                String mimeType = getAudioMimeType(suffix);
                
                AudioContent audioContent = new AudioContent(base64Data, mimeType);
                prompt.add(audioContent);
                log.debug("Added audio file: {}", fileName);
            } else {
                // Add file as resource link
                String title = fileName.contains(".") 
                    ? fileName.substring(0, fileName.lastIndexOf('.')) 
                    : fileName;
                
                // Other files are not read; they are sent as a link holding the absolute file URI,
                // a generic binary MIME type and the size in bytes. The title drops only the last
                // extension, so notes.v2.txt gets the title notes.v2.
                ResourceLinkContent resourceContent = new ResourceLinkContent(
                    fileName,
                    file.toAbsolutePath().toUri().toString(),
                    "application/octet-stream",
                    Files.size(file),
                    title,
                    "File: " + fileName
                );
                prompt.add(resourceContent);
                
                log.debug("Added resource link: " + fileName);
            }
        } catch (IOException e) {
            // Read and size errors skip only this file and are not propagated, so sendMessage
            // still succeeds with the remaining blocks.
            log.error("Failed to read file {}: {}", file, e.getMessage());
        }
    }
    
    /**
     * Checks if a file is an image based on its suffix.
     * 
     * @param suffix the file suffix
     * @return true if it's an image file, false otherwise
     */
    private boolean isImageFile(String suffix) {
        // Matching is exact on the lowercased suffix; svg counts as an image here and is therefore
        // base64-inlined rather than linked.
        return Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg").contains(suffix);
    }
    
    /**
     * Checks if a file is an audio file based on its suffix.
     * 
     * @param suffix the file suffix
     * @return true if it's an audio file, false otherwise
     */
    private boolean isAudioFile(String suffix) {
        // Suffixes in neither this list nor the image list become resource links.
        return Arrays.asList("mp3", "wav", "m4a", "ogg", "flac").contains(suffix);
    }
    
    /**
     * Gets the MIME type for an image file.
     * 
     * @param suffix the file suffix
     * @return the MIME type
     */
    private String getImageMimeType(String suffix) {
        // Has a case for each suffix accepted by isImageFile; jpg and jpeg both map to image/jpeg.
        switch (suffix) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "webp":
                return "image/webp";
            case "svg":
                return "image/svg+xml";
            default:
                return "image/unknown";
        }
    }
    
    /**
     * Gets the MIME type for an audio file.
     * 
     * @param suffix the file suffix
     * @return the MIME type
     */
    private String getAudioMimeType(String suffix) {
        // Has a case for each suffix accepted by isAudioFile; m4a maps to audio/mp4.
        switch (suffix) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "m4a":
                return "audio/mp4";
            case "ogg":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            default:
                return "audio/unknown";
        }
    }
    
    /**
     * Unlike sendMessage, this checks the connection when interrupt is called, not on
     * subscription.
     */
    @Override
    public Mono<Void> interrupt() {
        if (connected.get() && protocol != null && sessionId != null) {
            return protocol.cancelSession(sessionId)
                .doOnSuccess(result -> log.info("Sent interrupt signal"))
                .then();
        } else {
            return Mono.error(new ConnectionException("Not connected"));
        }
    }
    
    /**
     * Returns only the current turn's messages. takeUntil includes the matching element, so the
     * stream emits the TaskFinishMessage or ErrorMessage and then completes. The sink is a unicast
     * sink, so it allows one subscriber per turn and buffers messages emitted before that
     * subscriber arrives; a second subscriber for the same turn is rejected by Reactor.
     */
    @Override
    public Flux<Message> receiveMessages() {
        return Flux.defer(() -> {
            if (!connected.get()) {
                return Flux.error(new ConnectionException("Not connected"));
            }
            
            // Read once into a local so that a concurrent sendMessage or cleanup cannot swap the
            // sink between the null check and its use.
            Sinks.Many<Message> sink = turnSink;
            if (sink == null) {
                return Flux.error(new IllegalStateException("No active turn. Call sendMessage() first."));
            }
            
            return sink.asFlux()
                .takeUntil(message -> message instanceof TaskFinishMessage 
                    || message instanceof ErrorMessage);
        });
    }
    
    @Override
    public IFlowOptions getOptions() {
        return options;
    }
    
    @Override
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Blocks the calling thread until cleanup finishes; exceptions are only logged, not rethrown.
     */
    @Override
    public void close() {
        try {
            disconnect().block();
        } catch (Exception e) {
            log.warn("Error during close: " + e.getMessage());
        }
    }
    
    /**
     * Starts the message handling pipeline.
     */
    private void startMessageHandling() {
        // The pipeline is subscribed once per successful connect, on a bounded elastic thread, and
        // it lives across turns. It reads turnSink afresh for every message, so each message goes
        // to whichever turn is current.
        if (protocol == null) {
            return;
        }
        
        protocol.receiveMessages()
            .mapNotNull(this::processMessageData)
            .filter(Objects::nonNull)
            .doOnNext(msg -> {
                // Messages that arrive before any turn has been started are dropped, and the
                // result of tryEmitNext is ignored.
                Sinks.Many<Message> sink = turnSink;
                if (sink != null) {
                    sink.tryEmitNext(msg);
                }
            })
            .doOnError(error -> {
                // An upstream error ends this pipeline for the rest of the connection. The current
                // turn sees it as an ErrorMessage with code -1, which also ends receiveMessages
                // through its takeUntil.
                log.error("Error in message handler: {}", error.getMessage());
                // Send error message to the sink
                ErrorMessage errorMsg = new ErrorMessage("-1", error.getMessage(), 
                    null, null, System.currentTimeMillis());
                Sinks.Many<Message> sink = turnSink;
                if (sink != null) {
                    sink.tryEmitNext(errorMsg);
                }
            })
            .doOnComplete(() -> {
                // When the upstream ends, signal the turn as complete
                Sinks.Many<Message> sink = turnSink;
                // Completing the sink ends receiveMessages even when no finish message was
                // received.
                if (sink != null) {
                    sink.tryEmitComplete();
                }
            })
            .subscribeOn(Schedulers.boundedElastic())
            .subscribe();
    }
    
    /**
     * Processes a raw message data map into a Message object.
     * 
     * @param data the message data
     * @return a Message object, or null if the message type is not handled
     */
    private Message processMessageData(Map<String, Object> data) {
        // Only the type key decides the mapping; an unrecognised type yields null, which
        // mapNotNull drops.
        String msgType = (String) data.get("type");
        
        switch (msgType) {
            case "session_update":
                return handleSessionUpdateMsg(data);
            case "response":
                return handleResponseMsg(data);
            case "permission_request":
                return handlePermissionRequestMsg(data);
            case "error":
                // The message text comes from message, then from error, then from a fixed
                // fallback; the code defaults to -1 when absent.
                return new ErrorMessage(
                    (String) data.getOrDefault("code", "-1"),
                    (String) data.getOrDefault("message", data.getOrDefault("error", "Unknown error")),
                    (String) data.get("data"),
                    null,
                    System.currentTimeMillis());
            default:
                return null;
        }
    }
    
    /**
     * Handles permission request messages.
     * 
     * @param data the permission request data
     * @return a PermissionRequestMessage object
     */
    private Message handlePermissionRequestMsg(Map<String, Object> data) {
        // The params entry must already be a PermissionRequestParams object, since it is cast
        // rather than converted.
        return PermissionRequestMessage.builder()
                .agentId((String) data.get("agentId"))
                .permissionRequestParams((PermissionRequestParams) data.get("params"))
                .build();
    }
    
    /**
     * Handles session update messages.
     * 
     * @param data the session update data
     * @return the corresponding Message object
     */
    private Message handleSessionUpdateMsg(Map<String, Object> data) {
        String updateType = (String) data.get("update_type");
        Object updateObj = data.get("update");
        Map<String, Object> update;
        if (updateObj instanceof Map) {
            update = (Map<String, Object>) updateObj;
        } else {
            log.warn("Update field is not a Map: {}", updateObj != null ? updateObj.getClass().getName() : "null");
            // Substituting an empty map lets the handlers below run without null checks: the chunk
            // and plan handlers then return null, while the two tool call handlers still build
            // messages from their defaults.
            update = Collections.emptyMap();
        }
        String agentId = (String) data.get("agentId");
        
        switch (updateType) {
            case "agent_message_chunk":
                return handleAgentMessageChunk(update, agentId);
            case "agent_thought_chunk":
                return handleAgentThoughtChunk(update, agentId);
            case "tool_call":
                return handleToolCall(update, agentId);
            case "tool_call_update":
                return handleToolCallUpdate(update, agentId);
            case "plan":
                return handlePlanUpdate(update, agentId);
            case "user_message_chunk":
                return handleUserMessageChunk(update, agentId);
            default:
                // Unrecognised update types yield null and are dropped from the stream.
                log.warn("Unknown session update type: {}", updateType);
                return null;
        }
    }
    
    /**
     * Handles agent message chunk updates.
     */
    private Message handleAgentMessageChunk(Map<String, Object> update, String agentId) {
        Object contentObj = update.get("content");
        if (!(contentObj instanceof Map)) {
            log.warn("Content is not a Map in agent message chunk: {}", 
                contentObj != null ? contentObj.getClass().getName() : "null");
            return null;
        }
        
        Map<String, Object> content = (Map<String, Object>) contentObj;
        // Only text content is forwarded; other content types and empty text give null, so nothing
        // is emitted for them.
        if ("text".equals(content.get("type"))) {
            String text = (String) content.get("text");
            if (text != null && !text.isEmpty()) {
                // The visible text goes in the first chunk field and the thought field is left
                // null.
                AssistantMessage.AssistantMessageChunk chunk = 
                    new AssistantMessage.AssistantMessageChunk(text, null);
                return new AssistantMessage(chunk, agentId, System.currentTimeMillis());
            }
        }
        return null;
    }
    
    /**
     * Handles agent thought chunk updates.
     */
    private Message handleAgentThoughtChunk(Map<String, Object> update, String agentId) {
        Object contentObj = update.get("content");
        if (!(contentObj instanceof Map)) {
            log.warn("Content is not a Map in agent thought chunk: {}", 
                contentObj != null ? contentObj.getClass().getName() : "null");
            return null;
        }
        
        Map<String, Object> content = (Map<String, Object>) contentObj;
        if ("text".equals(content.get("type"))) {
            String thought = (String) content.get("text");
            if (thought != null && !thought.isEmpty()) {
                // Here the text field is an empty string and the thought carries the content, the
                // mirror of handleAgentMessageChunk, which leaves the thought null.
                AssistantMessage.AssistantMessageChunk chunk = 
                    new AssistantMessage.AssistantMessageChunk("", thought);
                return new AssistantMessage(chunk, agentId, System.currentTimeMillis());
            }
        }
        return null;
    }
    
    /**
     * Handles tool call updates.
     */
    private Message handleToolCall(Map<String, Object> update, String agentId) {
        // Missing fields fall back to an empty id, the title Tool, in_progress status and empty
        // args; toolName has no default and may be null.
        String toolCallId = (String) update.getOrDefault("toolCallId", "");
        String title = (String) update.getOrDefault("title", "Tool");
        String status = (String) update.getOrDefault("status", "in_progress");
        String toolName = (String) update.get("toolName");
        Map<String, Object> args = (Map<String, Object>) update.getOrDefault("args", new HashMap<>());
        
        // 解析工具调用的内容
        List<ToolCallContent> contentList = parseToolCallContent(update);
        
        // The status is uppercased and its hyphens turned into underscores before valueOf, so
        // in-progress and in_progress both become IN_PROGRESS. A value matching no constant makes
        // valueOf throw, which ends the message pipeline with an error. The timestamp is in epoch
        // seconds, unlike the milliseconds used by the chat, plan, finish and error messages.
        return new ToolCallMessage(toolCallId, title, toolName, contentList, 
                ToolCallStatus.valueOf(status.toUpperCase().replace("-", "_")), 
                args, agentId, System.currentTimeMillis() / 1000L);
    }

    /**
     * 解析工具调用的内容列表
     */
    private List<ToolCallContent> parseToolCallContent(Map<String, Object> update) {
        // Always returns a mutable list, empty when content is absent, is not a list, or holds
        // nothing usable; kept elements stay in their original order.
        List<ToolCallContent> contentList = new ArrayList<>();
        
        // 检查是否有 content 字段
        Object contentObj = update.get("content");
        if (contentObj == null) {
            return contentList;
        }
        
        // 类型安全检查：确保 contentObj 是 List 类型
        if (!(contentObj instanceof List)) {
            log.warn("Unexpected content type: {}, expected List", contentObj.getClass().getName());
            return contentList;
        }
        
        List<?> contentMaps = (List<?>) contentObj;
        if (contentMaps.isEmpty()) {
            return contentList;
        }
        
        // 遍历 content 列表，解析每个 Map
        for (Object item : contentMaps) {
            if (!(item instanceof Map)) {
                log.warn("Skipping non-Map element in content list: {}", 
                    item != null ? item.getClass().getName() : "null");
                continue;
            }
            
            Map<String, Object> contentMap = (Map<String, Object>) item;
            // Elements of an unknown type come back null and are left out, so the result may be
            // shorter than the input list.
            ToolCallContent content = createToolCallContent(contentMap);
            if (content != null) {
                contentList.add(content);
            }
        }
        
        return contentList;
    }

    /**
     * 根据 contentMap 创建对应的 ToolCallContent 实现类
     */
    private ToolCallContent createToolCallContent(Map<String, Object> contentMap) {
        // In this message shape, markdown text sits one level down under content.text, while diff
        // fields sit on the element itself. A content element without a nested map still yields a
        // MarkdownToolCallContent, with no markdown set.
        String type = (String) contentMap.get("type");
        
        if ("content".equals(type)) {
            // 创建 MarkdownToolCallContent
            MarkdownToolCallContent content = new MarkdownToolCallContent();
            Object nestedContent = contentMap.get("content");
            if (nestedContent instanceof Map) {
                Map<String, Object> nestedContentMap = (Map<String, Object>) nestedContent;
                content.setMarkdown((String) nestedContentMap.get("text"));
            }
            return content;
        } else if ("diff".equals(type)) {
            // 创建 DiffToolCallContent
            DiffToolCallContent diffContent = new DiffToolCallContent();
            diffContent.setNewText((String) contentMap.get("newText"));
            diffContent.setOldText((String) contentMap.get("oldText"));
            diffContent.setPath((String) contentMap.get("path"));
            return diffContent;
        }
        
        // 对于未知类型，返回 null
        return null;
    }
    
    /**
     * Handles tool call update messages.
     * 处理工具调用更新消息
     * 
     * @param update the tool call update data
     * @param agentId the agent ID
     * @return the corresponding Message object
     */
    private Message handleToolCallUpdate(Map<String, Object> update, String agentId) {
        // 1. 提取 JSON 中的 toolCallId 字段
        String toolId = (String) update.get("toolCallId");
        
        // 2. 从 JSON 的 toolName 字段中提取工具的名称
        String toolName = (String) update.get("toolName");
        
        // 3. 将 JSON 字符串中的 status 转换为 ToolCallStatus 枚举值
        String statusStr = (String) update.get("status");
        // A missing status counts as COMPLETED. As in handleToolCall, a present status must equal a
        // constant name once uppercased with "-" read as "_", otherwise valueOf throws.
        ToolCallStatus status = statusStr != null ? 
            ToolCallStatus.valueOf(statusStr.toUpperCase().replace("-", "_")) : 
            ToolCallStatus.COMPLETED;
        
        // 4. 从 agentId 参数中解析 Agent 名称和 Agent ID
        AgentInfo agentInfo = null;
        // An agent id that AgentInfo cannot parse leaves agentInfo null; the raw agentId is still
        // passed on.
        if (agentId != null) {
            agentInfo = AgentInfo.parse(agentId).orElse(null);
        }
        
        // 5. 从 JSON 的 content 列表中获取第一个元素
        ToolCallContent content = null;
        Map<String, Object> args = null;
        // Only the first element of the content list is read and any further elements are ignored,
        // unlike handleToolCall, which keeps them all. A missing or empty list leaves both content
        // and args null.
        Object contentObj = update.get("content");
        if (contentObj instanceof List) {
            List<?> contentList = (List<?>) contentObj;
            if (!contentList.isEmpty()) {
                Object firstElement = contentList.get(0);
                
                // 类型安全检查：确保第一个元素是 Map 类型
                if (!(firstElement instanceof Map)) {
                    log.warn("First element in content list is not a Map: {}",
                        firstElement != null ? firstElement.getClass().getName() : "null");
                    // A non-Map first element still yields a result that carries the id, status
                    // and tool name, just without content or args.
                    return new ToolResultMessage(toolId, status, toolName, null, null, null, agentId,
                            agentInfo, null, System.currentTimeMillis() / 1000L);
                }
                
                Map<String, Object> contentData = (Map<String, Object>) firstElement;
                // A missing type counts as markdown, and so does any type other than markdown or
                // diff. An element typed content, the shape handleToolCall reads, therefore has
                // its text taken from content.text below.
                String contentType = (String) contentData.getOrDefault("type", "markdown");
                if(!"markdown".equals(contentType) && !"diff".equals(contentType)){
                    contentType="markdown";
                }
                // 从第一个元素中获取 args 参数
                Object argsObj = contentData.get("args");
                // args are kept only when they form a map; otherwise args stays null in the
                // result.
                if (argsObj instanceof Map) {
                    args = (Map<String, Object>) argsObj;
                }
                if ("markdown".equals(contentType)) {
                    // 为 markdown 类型的输出时，从 content 中提取 text 字段
                    Object textDataObj = contentData.getOrDefault("content", new HashMap<String, Object>());
                    if (textDataObj instanceof Map) {
                        Map<String, Object> textData = (Map<String, Object>) textDataObj;
                        String markdownText = (String) textData.getOrDefault("text", "");
                        content = new MarkdownToolCallContent(markdownText);
                    }
                } else { // diff 类型
                    // 为 diff 类型的输出时，提取 newText、oldText、path 等字段
                    DiffToolCallContent diffContent = new DiffToolCallContent();
                    // The normalized type recorded here is always diff.
                    diffContent.setType(contentType);
                    diffContent.setPath((String) contentData.get("path"));
                    diffContent.setOldText((String) contentData.get("oldText"));
                    diffContent.setNewText((String) contentData.get("newText"));
                    diffContent.setFileDiff((String) contentData.get("fileDiff"));
                    // For diff elements, the content field is read as a plain string rather than
                    // the nested map used for markdown; it defaults to an empty string.
                    String markdownText = (String) contentData.getOrDefault("content", "");
                    diffContent.setMarkdown(markdownText);
                    content = diffContent;
                }
            }
        }
        
        // args 取自第一个元素中的 args
        return new ToolResultMessage(toolId, status, toolName, content, null, null, 
                agentId, agentInfo, args, System.currentTimeMillis() / 1000L);
    }
    
    /**
     * Handles plan update messages.
     */
    private Message handlePlanUpdate(Map<String, Object> update, String agentId) {
        Object entriesObj = update.get("entries");
        if (entriesObj instanceof List) {
            List<?> entriesData = (List<?>) entriesObj;
            // An absent, non-list or empty entries field yields null, so no plan message is
            // emitted. A list whose elements are all non-maps still yields a plan with no entries.
            if (!entriesData.isEmpty()) {
                List<PlanMessage.PlanEntry> entries = new ArrayList<>();
                for (Object item : entriesData) {
                    if (!(item instanceof Map)) {
                        log.warn("Skipping non-Map element in entries list: {}",
                            item != null ? item.getClass().getName() : "null");
                        continue;
                    }
                    Map<String, Object> entryData = (Map<String, Object>) item;
                    // A fresh random id is made on every update, so the same step gets a different
                    // id in each plan message and ids cannot match entries across updates.
                    String id = UUID.randomUUID().toString(); // Generate a random ID
                    String content = (String) entryData.getOrDefault("content", "");
                    // An entry missing these keys gets empty content, pending status and medium
                    // priority.
                    String status = (String) entryData.getOrDefault("status", "pending");
                    String priority = (String) entryData.getOrDefault("priority", "medium");
                    entries.add(new PlanMessage.PlanEntry(id, content, status, priority));
                }
                return new PlanMessage(entries, agentId, System.currentTimeMillis());
            }
        }
        return null;
    }
    
    /**
     * Handles user message chunk updates.
     */
    private Message handleUserMessageChunk(Map<String, Object> update, String agentId) {
        Object contentObj = update.get("content");
        if (!(contentObj instanceof Map)) {
            log.warn("Content is not a Map in user message chunk: {}", 
                contentObj != null ? contentObj.getClass().getName() : "null");
            return null;
        }
        
        Map<String, Object> content = (Map<String, Object>) contentObj;
        // Uses the same filter as the agent chunk handlers: only non-empty text content becomes a
        // UserMessage.
        if ("text".equals(content.get("type"))) {
            String text = (String) content.get("text");
            if (text != null && !text.isEmpty()) {
                UserMessage.UserMessageChunk chunk = new UserMessage.UserMessageChunk(text);
                return new UserMessage(chunk, agentId, System.currentTimeMillis());
            }
        }
        return null;
    }
    
    /**
     * Handles response messages.
     */
    private Message handleResponseMsg(Map<String, Object> data) {
        // Only a response whose result map has a stopReason key becomes a TaskFinishMessage, which
        // is what ends receiveMessages for the turn; other responses are dropped.
        Object resultObj = data.get("result");
        if (resultObj instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) resultObj;
            if (result.containsKey("stopReason")) {
                String reasonStr = (String) result.get("stopReason");
                // A stopReason key present with a null value still finishes the turn, mapped to
                // END_TURN.
                StopReason stopReason = mapStopReason(reasonStr);
                return new TaskFinishMessage(stopReason, null, System.currentTimeMillis());
            }
        }
        return null;
    }
    
    /**
     * Maps stop reason string to StopReason enum.
     */
    private StopReason mapStopReason(String reasonStr) {
        if (reasonStr == null) {
            return StopReason.END_TURN;
        }
        
        switch (reasonStr) {
            case "end_turn":
                return StopReason.END_TURN;
            case "max_tokens":
                return StopReason.MAX_TOKENS;
            case "refusal":
                return StopReason.REFUSAL;
            case "cancelled":
                return StopReason.CANCELLED;
            // Unrecognised reason strings are reported as END_TURN, the same as a normal finish.
            default:
                return StopReason.END_TURN;
        }
    }
    
    /**
     * Handles permission request callbacks.
     * 
     * @param params the permission request parameters
     * @return a Mono containing the permission result
     */
    private Mono<PermissionRequestResult> handlePermissionRequest(
            PermissionRequestParams params) {
        // Under AUTO every request is approved and the permission callback is never consulted.
        // Under MANUAL every request goes to the callback. Any other mode approves only the tool
        // kinds read, fetch and list and sends the rest to the callback.
        return Mono.defer(() -> {
            boolean autoApprove;
            
            // Decide whether to approve
            switch (options.getPermissionMode()) {
                case AUTO:
                    autoApprove = true;
                    break;
                case MANUAL:
                    autoApprove = false;
                    break;
                default:
                    // Approve for readonly operations
                    String toolType = params.getToolCall() != null ? 
                        params.getToolCall().getKind() : "";
                    // A missing tool call gives an empty kind, which is not approved.
                    autoApprove = "read".equals(toolType) || 
                        "fetch".equals(toolType) || 
                        "list".equals(toolType);
                    break;
            }
            
            // Build result
            PermissionRequestResult.Outcome outcome = new PermissionRequestResult.Outcome();
            if (autoApprove) {
                // Prefer an allow_once option, otherwise fall back to allow_always
                String selectedOption = "allow_once";
                // The scan stops at the first allow_once. An allow_always is remembered but can
                // still be replaced by a later allow_once. For options [allow_always a2, reject
                // r1, allow_once a1] the result is a1; for [reject r1, allow_always a2] it is a2.
                // With no allowing option, or no option list at all, the literal allow_once is
                // sent as the option id.
                if (params.getOptions() != null) {
                    for (PermissionOption option : params.getOptions()) {
                        if ("allow_once".equals(option.getKind())) {
                            selectedOption = option.getOptionId();
                            break;
                        } else if ("allow_always".equals(option.getKind())) {
                            selectedOption = option.getOptionId();
                        }
                    }
                }
                
                outcome.setOutcome("selected");
                outcome.setOptionId(selectedOption);
            } else {
                // Use custom callback if available
                Function<PermissionRequestParams, Mono<PermissionRequestResult>> permissionCallback = 
                    options.getPermissionCallback();
                if (permissionCallback != null) {
                    // The callback's result is returned as it is, and the local outcome object is
                    // discarded in this case.
                    return Mono.defer(() -> permissionCallback.apply(params));
                }
                // Without a callback, a request that is not approved is answered as cancelled,
                // with no option id.
                outcome.setOutcome("cancelled");
            }
            
            return Mono.just(PermissionRequestResult.builder()
                .outcome(outcome)
                .build());
        });
    }
    
    /**
     * Handles file read requests from the agent.
     * 
     * @param params the file read parameters
     * @return a Mono containing the file read result
     */
    private Mono<FileReadResult> handleFileRead(FileReadParams params) {
        // fromCallable turns the thrown exception, and any error from the handler, into an error
        // signal on the returned Mono instead of a throw at call time.
        return Mono.fromCallable(() -> {
            if (fileHandler == null) {
                throw new RuntimeException("File system access not configured");
            }
            // Line and limit from the request are passed to the handler unchanged.
            String content = fileHandler.readFile(params.getPath(), params.getLine(), params.getLimit());
            return FileReadResult.builder().content(content).build();
        });
    }
    
    /**
     * Handles file write requests from the agent.
     * 
     * @param params the file write parameters
     * @return a Mono containing the file write result
     */
    private Mono<FileWriteResult> handleFileWrite(FileWriteParams params) {
        return Mono.fromCallable(() -> {
            if (fileHandler == null) {
                throw new RuntimeException("File system access not configured");
            }
            fileHandler.writeFile(params.getPath(), params.getContent());
            // Success is reported as true whenever writeFile returns without throwing; any
            // exception becomes an error signal instead.
            return FileWriteResult.builder().success(true).build();
        });
    }
}
