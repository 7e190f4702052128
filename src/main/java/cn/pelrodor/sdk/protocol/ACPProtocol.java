package cn.pelrodor.sdk.protocol;

import cn.pelrodor.sdk.exceptions.AuthenticationException;
import cn.pelrodor.sdk.exceptions.IFlowException;
import cn.pelrodor.sdk.exceptions.ProtocolException;
import cn.pelrodor.sdk.transport.WebSocketTransport;
import cn.pelrodor.sdk.types.config.CommandConfig;
import cn.pelrodor.sdk.types.config.CreateAgentConfig;
import cn.pelrodor.sdk.types.config.HookEventConfig;
import cn.pelrodor.sdk.types.config.McpServerConfig;
import cn.pelrodor.sdk.types.config.SessionSettings;
import cn.pelrodor.sdk.types.content.Content;
import cn.pelrodor.sdk.types.enums.HookEventType;
import cn.pelrodor.sdk.types.protocol.AuthMethodInfo;
import cn.pelrodor.sdk.types.protocol.notifications.SessionCancelParams;
import cn.pelrodor.sdk.types.protocol.requests.AuthenticateParams;
import cn.pelrodor.sdk.types.protocol.requests.FileReadParams;
import cn.pelrodor.sdk.types.protocol.requests.FileWriteParams;
import cn.pelrodor.sdk.types.protocol.requests.InitializeParams;
import cn.pelrodor.sdk.types.protocol.requests.LoadSessionParams;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;
import cn.pelrodor.sdk.types.protocol.requests.PromptParams;
import cn.pelrodor.sdk.types.protocol.requests.SessionNewParams;
import cn.pelrodor.sdk.types.protocol.responses.FileReadResult;
import cn.pelrodor.sdk.types.protocol.responses.FileWriteResult;
import cn.pelrodor.sdk.types.protocol.responses.InitializeResult;
import cn.pelrodor.sdk.types.protocol.responses.PermissionRequestResult;
import cn.pelrodor.sdk.types.protocol.rpc.JsonRpcRequest;
import cn.pelrodor.sdk.util.GsonFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

/**
 * Agent Client Protocol (ACP) implementation.
 * <p>
 * Handles JSON-RPC 2.0 communication over WebSocket transport, including request/response
 * tracking, notification handling, and bidirectional communication.
 */
@Slf4j
@SuppressWarnings({"FieldCanBeLocal"})
public class ACPProtocol {

    private static final int PROTOCOL_VERSION = 1;
    private final Gson gson;
    private final WebSocketTransport transport;
    private final Function<PermissionRequestParams, Mono<PermissionRequestResult>> permissionCallback;
    private final Function<FileReadParams, Mono<FileReadResult>> fileReadCallback;
    private final Function<FileWriteParams, Mono<FileWriteResult>> fileWriteCallback;
    // The state flags are volatile because they are written from Reactor callbacks and read from
    // caller threads.
    private volatile boolean initialized = false;
    private volatile InitializeResult initializeResult;
    private volatile boolean authenticated = false;
    private final AtomicInteger requestIdCounter = new AtomicInteger(0);
    // Both maps are keyed by the request ID string. sendRequest fills both before the request is
    // sent, so a reply that arrives before receiveResponse subscribes is kept, not dropped.
    private final ConcurrentHashMap<String, MonoSink<JsonElement>> pendingResponseSinks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Mono<JsonElement>> pendingResponses = new ConcurrentHashMap<>();
    // Messages emitted before the first subscriber are buffered and delivered to it. A later
    // subscriber sees only messages from its own subscription on.
    private final Sinks.Many<Map<String, Object>> messageSink =
            Sinks.many().multicast().onBackpressureBuffer();

    /**
     * Creates a new ACP protocol instance.
     *
     * @param transport            the WebSocket transport
     * @param permissionCallback   callback for permission requests (can be null)
     * @param fileReadCallback     callback for file read requests (can be null)
     * @param fileWriteCallback    callback for file write requests (can be null)
     */
    public ACPProtocol(WebSocketTransport transport,
                       Function<PermissionRequestParams, Mono<PermissionRequestResult>> permissionCallback,
                       Function<FileReadParams, Mono<FileReadResult>> fileReadCallback,
                       Function<FileWriteParams, Mono<FileWriteResult>> fileWriteCallback) {
        this.transport = transport;
        this.permissionCallback = permissionCallback;
        this.fileReadCallback = fileReadCallback;
        this.fileWriteCallback = fileWriteCallback;
        this.gson = GsonFactory.getInstance();
    }

    /**
     * Returns the next request ID.
     *
     * @return the next request ID
     */
    private String nextRequestId() {
        // IDs start at "1" and increase by one per request. The counter is shared by sendRequest
        // and sendPrompt, so each outgoing request gets a distinct ID.
        return String.valueOf(requestIdCounter.incrementAndGet());
    }

    /**
     * Initializes the ACP protocol.
     * <p>
     * Establishes WebSocket connection and sends initialize request with optional
     * configuration parameters.
     *
     * @return a Mono that completes with the initialize result
     */
    public Mono<InitializeResult> initialize() {
        return initialize(null, null, null, null);
    }

    /**
     * Initializes the ACP protocol with configuration options.
     * <p>
     * Establishes WebSocket connection and sends initialize request with
     * comprehensive configuration options.
     *
     * @param mcpServers MCP server configurations (can be null).
     *                   Specifies MCP servers to connect during initialization.
     * @param hooks      Hook configurations (can be null).
     *                   Specifies hooks to execute at various lifecycle events.
     * @param commands   Command configurations (can be null).
     *                   Specifies command definitions for initialization.
     * @param agents     Agent configurations (can be null).
     *                   Specifies agent definitions for initialization.
     * @return a Mono that completes with the initialize result
     */
    public Mono<InitializeResult> initialize(
            List<McpServerConfig> mcpServers,
            Map<HookEventType, List<HookEventConfig>> hooks,
            List<CommandConfig> commands,
            List<CreateAgentConfig> agents) {

        // After a successful initialize, this returns the cached result without reconnecting or
        // resending.
        if (initialized) {
            log.warn("Protocol already initialized");
            return Mono.just(initializeResult);
        }

        // Connect first, then send initialize request with configuration
        return transport.connect()
                .then(Mono.fromRunnable(this::startHandleMessages))
                .then(Mono.defer(() -> {
                    // Build client capabilities
                    InitializeParams.FileSystemCapabilities fsCapabilities =
                            InitializeParams.FileSystemCapabilities.builder()
                                    .readTextFile(true)
                                    .writeTextFile(true)
                                    .build();

                    InitializeParams.ClientCapabilities clientCapabilities =
                            InitializeParams.ClientCapabilities.builder()
                                    .fs(fsCapabilities)
                                    .build();

                    // Build initialize request parameters
                    InitializeParams.InitializeParamsBuilder paramsBuilder =
                            InitializeParams.builder()
                                    .protocolVersion(PROTOCOL_VERSION)
                                    .clientCapabilities(clientCapabilities);

                    // Add optional configurations
                    if (mcpServers != null) {
                        paramsBuilder.mcpServers(mcpServers);
                    }
                    if (hooks != null) {
                        paramsBuilder.hooks(hooks);
                    }
                    if (commands != null) {
                        paramsBuilder.commands(commands);
                    }
                    if (agents != null) {
                        paramsBuilder.agents(agents);
                    }

                    InitializeParams params = paramsBuilder.build();

                    // The handler subscription is started before this request goes out, so the
                    // initialize reply is read and routed by handleResponse.
                    return sendRequest(AgentMethod.INITIALIZE, params)
                            .flatMap(requestId -> receiveResponse(AgentMethod.INITIALIZE, requestId));
                }))
                .doOnSuccess(result -> {
                    // The flag and result are stored only on success. Any failure, including an
                    // error reply, is wrapped in ProtocolException and leaves initialized false,
                    // so the check above lets a later call try again.
                    initialized = true;
                    initializeResult = result;
                    log.info("Initialized with protocol version: {}", result.getProtocolVersion());
                })
                .onErrorMap(throwable -> new ProtocolException("Failed to initialize protocol: " + throwable.getMessage(), throwable));
    }

    /**
     * Authenticates with the Agent using specified method.
     * <p>
     * Sends an authenticate request to identify the client.
     *
     * @param methodId the authentication method ID
     * @param authMethodInfo authentication method information (can be null).
     *                        Contains credentials and configuration for the specified method.
     * @return a Mono that completes when authentication is successful
     * @throws AuthenticationException if authentication fails
     */
    public Mono<Void> authenticate(String methodId, AuthMethodInfo authMethodInfo) {
        // Once authenticated, further calls send nothing and complete empty, whatever methodId is
        // passed.
        if (authenticated) {
            log.info("Already authenticated");
            return Mono.empty();
        }

        return Mono.defer(() -> {
            // Build authentication request parameters
            AuthenticateParams params = AuthenticateParams.builder()
                    .methodId(methodId)
                    .methodInfo(authMethodInfo)
                    .build();

            return sendRequest(AgentMethod.AUTHENTICATE, params)
                    .flatMap(requestId -> receiveResponse(AgentMethod.AUTHENTICATE, requestId));
        })
                .doOnSuccess(result -> {
                    // Verify that the response methodId matches the requested methodId
                    String responseMethod = result.getMethodId();
                    // Both branches mark the client authenticated; a differing methodId in the
                    // reply is only logged.
                    if (methodId.equals(responseMethod)) {
                        authenticated = true;
                        log.info("Authentication successful with method: {}", responseMethod);
                    } else {
                        log.warn("Unexpected methodId in response: {} (expected {})", responseMethod, methodId);
                        authenticated = true; // Still authenticated, just different method
                    }
                })
                .then()
                .onErrorMap(throwable -> new AuthenticationException("Authentication failed: " + throwable.getMessage(), throwable));
    }

    /**
     * Creates a new session with default configuration.
     * <p>
     * Sends a session/new request to create a new session with the specified
     * working directory and MCP server configurations.
     *
     * @param cwd        working directory
     * @param mcpServers MCP server configurations (can be null, defaults to an empty list).
     *                   Specifies MCP servers to connect for this session.
     * @return a Mono that completes with the session ID
     * @throws ProtocolException if session creation fails or if not initialized or not authenticated
     */
    public Mono<String> createSession(String cwd, List<McpServerConfig> mcpServers) {
        return createSession(cwd, mcpServers, null, null, null, null);
    }

    /**
     * Creates a new session with custom configuration options.
     * <p>
     * Sends a session/new request to create a new session with the specified
     * working directory, MCP server configurations, and optional configurations.
     *
     * @param cwd        working directory
     * @param mcpServers MCP server configurations (can be null, defaults to an empty list).
     *                   Specifies MCP servers to connect for this session.
     * @param hooks      Hook configurations (can be null).
     *                   Specifies hooks to execute at various lifecycle events for this session.
     * @param commands   Command configurations (can be null).
     *                   Specifies command definitions for this session.
     * @param agents     Agent configurations (can be null).
     *                   Specifies agent definitions for this session.
     * @param settings   Session-level settings (can be null).
     * @return a Mono that completes with the session ID
     * @throws ProtocolException if session creation fails or if not initialized or not authenticated
     */
    public Mono<String> createSession(
            String cwd,
            List<McpServerConfig> mcpServers,
            Map<HookEventType, List<HookEventConfig>> hooks,
            List<CommandConfig> commands,
            List<CreateAgentConfig> agents,
            SessionSettings settings) {

        // The checks are deferred so the flags are read when the returned Mono is subscribed, not
        // when this method is called.
        return Mono.defer(() -> {
            if (!initialized) {
                return Mono.error(new ProtocolException("Protocol not initialized. Call initialize() first."));
            }
            if (!authenticated) {
                return Mono.error(new ProtocolException("Not authenticated. Call authenticate() first."));
            }
            return Mono.empty();
        }).then(Mono.defer(() -> {
            // Build session creation parameters
            SessionNewParams.SessionNewParamsBuilder paramsBuilder = SessionNewParams.builder()
                    .cwd(cwd)
                    .mcpServers(mcpServers != null ? mcpServers : new ArrayList<>());

            // Add optional configurations
            if (hooks != null) {
                paramsBuilder.hooks(hooks);
            }
            if (commands != null) {
                paramsBuilder.commands(commands);
            }
            if (agents != null) {
                paramsBuilder.agents(agents);
            }
            if (settings != null) {
                paramsBuilder.settings(settings);
            }

            // mcpServers is always set, with null becoming an empty list; the other optional
            // fields are left unset when null.
            SessionNewParams params = paramsBuilder.build();
            return sendRequest(AgentMethod.SESSION_NEW, params)
                    .flatMap(requestId -> receiveResponse(AgentMethod.SESSION_NEW, requestId));
        }).map(result -> {
            String sessionId = result.getSessionId();
            log.info("Created session: {}", sessionId);
            return sessionId;
        }).onErrorMap(throwable -> new ProtocolException("Failed to create session: " + throwable.getMessage(), throwable)));
    }

    /**
     * Loads an existing session.
     * <p>
     * Sends a session/load request to load an existing session with the specified
     * working directory and MCP server configurations.
     *
     * @param sessionId the session ID to load (required)
     * @param cwd working directory
     * @param mcpServers MCP server configurations (optional, defaults to empty list)
     * @return a Mono that completes with the session ID
     * @throws ProtocolException if session load fails or if not initialized or not authenticated
     */
    public Mono<String> loadSession(String sessionId, String cwd, List<McpServerConfig> mcpServers) {
        return loadSession(sessionId, cwd, mcpServers, null, null, null, null);
    }

    /**
     * Loads an existing session.
     * <p>
     * Sends a session/load request to load an existing session with the specified parameters.
     *
     * @param sessionId    the session ID to load (required)
     * @param cwd          working directory
     * @param mcpServers   MCP server configurations (optional, defaults to empty list)
     * @param hooks        hook event configurations (optional)
     * @param commands     command configurations (optional)
     * @param agents       agent definitions (optional)
     * @param settings     session-level settings (optional)
     * @return a Mono that completes with the session ID
     * @throws ProtocolException if session load fails or if not initialized or not authenticated
     */
    public Mono<String> loadSession(
            String sessionId,
            String cwd,
            List<McpServerConfig> mcpServers,
            Map<HookEventType, List<HookEventConfig>> hooks,
            List<CommandConfig> commands,
            List<CreateAgentConfig> agents,
            Map<String, Object> settings) {

        return Mono.defer(() -> {
            if (!initialized) {
                return Mono.error(new ProtocolException("Protocol not initialized. Call initialize() first."));
            }
            if (!authenticated) {
                return Mono.error(new ProtocolException("Not authenticated. Call authenticate() first."));
            }
            return Mono.empty();
        }).then(Mono.defer(() -> {
            // Build session load parameters
            LoadSessionParams params = new LoadSessionParams();
            params.setSessionId(sessionId);
            params.setCwd(cwd);
            // As in createSession, a null mcpServers becomes an empty list, so the field is always
            // set.
            params.setMcpServers(mcpServers != null ? mcpServers : new ArrayList<>());

            if (hooks != null) {
                params.setHooks(hooks);
            }
            if (commands != null) {
                params.setCommands(commands);
            }
            if (agents != null) {
                params.setAgents(agents);
            }
            if (settings != null) {
                params.setSettings(settings);
            }

            // The response body is not inspected; on success the caller gets back the sessionId it
            // passed in.
            return sendRequest(AgentMethod.SESSION_LOAD, params)
                    .flatMap(requestId -> receiveResponse(AgentMethod.SESSION_LOAD, requestId))
                    .map(response -> {
                        log.info("Session load response received for sessionId: {}", sessionId);
                        return sessionId;
                    })
                    .defaultIfEmpty(sessionId);
        }).doOnSuccess(result -> {
            log.info("Session loaded successfully: {}", result);
        }).onErrorMap(throwable -> {
            String message = throwable.getMessage();
            // -32601 is the JSON-RPC "Method not found" code, found in the message text built by
            // receiveResponse. This replacement exception carries no cause, unlike the general
            // case below.
            if (message != null && message.contains("-32601")) {
                return new ProtocolException("session/load is not supported by the current iFlow version. Use session/new to create a new session instead.");
            }
            return new ProtocolException("Failed to load session: " + message, throwable);
        }));
    }

    /**
     * Sends a prompt to the specified session.
     * <p>
     * The prompt parameter contains an array of content blocks that make up the prompt.
     *
     * @param sessionId the session ID
     * @param prompt array of content blocks
     * @return a Mono that completes with the request ID once the prompt is sent
     * @throws ProtocolException if prompt sending fails or if not initialized or not authenticated
     */
    public Mono<String> sendPrompt(String sessionId, List<Content> prompt) {
        return Mono.defer(() -> {
            if (!initialized) {
                return Mono.error(new ProtocolException("Protocol not initialized. Call initialize() first."));
            }
            if (!authenticated) {
                return Mono.error(new ProtocolException("Not authenticated. Call authenticate() first."));
            }
            return Mono.empty();
        }).then(Mono.defer(() -> {
            // Create prompt parameters
            PromptParams params = PromptParams.builder()
                    .sessionId(sessionId)
                    .prompt(prompt)
                    .build();

            // Send the prompt request
            String requestId = nextRequestId();
            // This bypasses sendRequest, so no pending entry is registered and nothing here waits
            // on the reply. handleResponse finds no sink for this ID, and the reply reaches
            // callers only through receiveMessages as a "response" map. The ID still comes from
            // the shared counter, so it never collides with other requests.
            JsonRpcRequest<PromptParams> request = JsonRpcRequest.<PromptParams>builder()
                    .id(requestId)
                    .method(AgentMethod.SESSION_PROMPT.getMethodName())
                    .params(params)
                    .build();

            return transport.send(request)
                    .then(Mono.just(requestId));
        })
                .doOnSuccess(requestId -> log.debug("Sent session/prompt with {} content blocks", prompt.size()))
                .onErrorMap(throwable -> new ProtocolException("Failed to send prompt: " + throwable.getMessage(), throwable)));
    }

    /**
     * Cancels the current prompt turn for a session.
     * <p>
     * Sends a session/cancel request for the specified session.
     *
     * @param sessionId the session ID to cancel
     * @return a Mono that completes when the cancellation is sent
     * @throws ProtocolException if cancellation fails
     */
    public Mono<Void> cancelSession(String sessionId) {
        return Mono.defer(() -> {
            // Create cancellation parameters
            SessionCancelParams params = SessionCancelParams.builder()
                    .sessionId(sessionId)
                    .build();

            // The request ID is discarded and no reply is awaited; the Mono completes once the
            // request is sent.
            return sendRequest(AgentMethod.SESSION_CANCEL, params)
                    .then(Mono.empty());
        })
                .doOnSuccess(result -> log.info("Sent session/cancel request"))

                .then()
                .onErrorMap(throwable -> new ProtocolException("Failed to cancel session: " + throwable.getMessage(), throwable));
    }

    /**
     * Starts the message handling loop, processing incoming WebSocket messages.
     */
    private void startHandleMessages() {
        // concatMap handles one message at a time in arrival order, so requests and responses are
        // processed in the order the transport delivers them. An error signal from upstream ends
        // this subscription and no later message is handled; a frame that toJsonElement cannot
        // parse is dropped instead. Errors inside handleClientMessage are turned into error maps.
        transport.receive()
                .mapNotNull(this::toJsonElement)
                .filter(Objects::nonNull)
                .concatMap(this::handleClientMessage)
                .doOnNext(messageSink::tryEmitNext)
                .doOnNext(message -> log.debug("Received message: {}", message))
                .doOnSubscribe(subscription -> log.debug("Started message handling"))
                .doOnComplete(() -> log.debug("Message handling completed"))
                .doOnError(error -> log.error("Message handling error: {}", error.getMessage()))
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe();
    }

    /**
     * Returns a Flux that emits received messages as Maps.
     *
     * @return Flux of message maps
     */
    public Flux<Map<String, Object>> receiveMessages() {
        return messageSink.asFlux();
    }

    /**
     * Handles incoming client messages and converts them to Map objects.
     *
     * @param data the JSON element to handle
     * @return a Flux of message maps
     */
    private Flux<Map<String, Object>> handleClientMessage(JsonElement data) {
        try {
            // Check if it's a request or notification
            JsonObject jsonObj = data.getAsJsonObject();
            // A message with "method" and no result or error is a server request (with "id") or a
            // notification (without). One with "id" plus result or error is a response to our
            // request. Anything else yields nothing.
            if (jsonObj.has("method") && !jsonObj.has("result") && !jsonObj.has("error")) {
                // It's a request or notification
                return Flux.just(handleClientMethod(jsonObj));
            } else if (jsonObj.has("id") && (jsonObj.has("result") || jsonObj.has("error"))) {
                // It's a response
                handleResponse(jsonObj);

                if (jsonObj.has("result")) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("type", "response");
                    // IDs are read as strings, so a numeric id 7 becomes "7", matching the string
                    // keys produced by nextRequestId.
                    result.put("id", jsonObj.get("id").getAsString());
                    result.put("result", gson.fromJson(jsonObj.get("result"), Object.class));
                    return Flux.just(result);
                } else if (jsonObj.has("error")) {
                    log.error("Error response: {}", jsonObj.get("error"));
                    Map<String, Object> errorResult = new HashMap<>();
                    JsonObject error = jsonObj.get("error").getAsJsonObject();

                    errorResult.put("type", "error");
                    // A missing code or message member throws here and is reported by the catch
                    // below as a generic error map.
                    errorResult.put("code", error.get("code").getAsString());
                    errorResult.put("message", error.get("message").getAsString());
                    errorResult.put("data", gson.toJson(error.get("data")));
                    return Flux.just(errorResult);
                }
            }
            return Flux.empty();
        } catch (Exception e) {
            log.error("Error processing message ", e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("type", "error");
            errorResult.put("error", "Failed to process message: " + e.getMessage());
            return Flux.just(errorResult);
        }
    }

    /**
     * Handles method calls from the client (requests and notifications).
     *
     * @param data the message data
     * @return the processed message as a Map
     */
    private Map<String, Object> handleClientMethod(JsonObject data) {
        String methodName = data.get("method").getAsString();
        JsonElement params = data.get("params");
        // The id is decoded with gson instead of being forced to a string, so the reply carries it
        // back as a JSON value. It is null for notifications, which therefore never get a reply.
        Object requestId = data.has("id") ? gson.fromJson(data.get("id"), Object.class) : null;

        try {
            switch (methodName) {
                case "session/update":
                    return handleSessionUpdate(params);
                case "session/request_permission":
                    return handlePermissionRequest(params, requestId);
                case "fs/read_text_file":
                    return handleFileRead(params, requestId);
                case "fs/write_text_file":
                    return handleFileWrite(params, requestId);
                default:
                    log.warn("Unknown method: {}", methodName);
                    // Only requests get the error reply; notifications carry no id to answer.
                    if (requestId != null) {
                        sendError(requestId, -32601, "Method not found");
                    }
                    Map<String, Object> result = new HashMap<>();
                    result.put("type", "unknown");
                    result.put("method", methodName);
                    result.put("params", params);
                    return result;
            }
        } catch (Exception e) {
            log.error("Error handling client method {}: {}", methodName, e.getMessage());
            Map<String, Object> result = new HashMap<>();
            result.put("type", "error");
            result.put("method", methodName);
            result.put("error", e.getMessage());
            return result;
        }
    }

    private JsonElement toJsonElement(String message) {
        // Frames starting with "//" are control messages, not JSON-RPC. Returning null drops them
        // through mapNotNull.
        if (message.startsWith("//")) {
            log.info("Control message: {}", message);
            return null;
        } else {
            try {
                return gson.fromJson(message, JsonElement.class);
            } catch (Exception e) {
                log.info("Failed to parse message: {}", e.getMessage());
                // Like a control message, the unparsable frame is dropped through mapNotNull, so
                // the pipeline in startHandleMessages goes on with the next frame.
                return null;
            }
        }
    }

    /**
     * Handles a session/update notification.
     *
     * @param params the notification parameters
     * @return the processed notification as a Map
     */
    private Map<String, Object> handleSessionUpdate(JsonElement params) {
        JsonObject paramsObj = params.getAsJsonObject();
        // This requires params.sessionId, params.update and update.sessionUpdate. A missing one
        // throws and is reported by the catch in handleClientMethod.
        JsonObject update = paramsObj.get("update").getAsJsonObject();
        String updateType = update.get("sessionUpdate").getAsString();
        Map<String, Object> result = new HashMap<>();
        result.put("type", "session_update");
        result.put("sessionId", paramsObj.get("sessionId").getAsString());
        result.put("update_type", updateType);
        result.put("update", gson.fromJson(update, Object.class));
        // agentId is copied out only when the update carries one.
        if (update.has("agentId")) {
            result.put("agentId", update.get("agentId").getAsString());
        }

        return result;
    }

    /**
     * Handles a permission request from the server.
     *
     * @param params the permission request parameters
     * @param requestId the request ID to respond to
     * @return the permission request as a Map
     */
    private Map<String, Object> handlePermissionRequest(JsonElement params, Object requestId) {
        PermissionRequestParams permissionParams = gson.fromJson(params, PermissionRequestParams.class);

        // If callback is provided, use it asynchronously
        if (permissionCallback != null) {
            // The callback runs on boundedElastic, and this method returns at once without waiting
            // for the decision. If the callback fails, the server is answered with outcome
            // "cancelled". If its Mono completes empty, no reply is sent.
            permissionCallback.apply(permissionParams)
                    .doOnNext(response -> {
                        // Send response asynchronously when callback completes
                        if (requestId != null) {
                            sendResponse(requestId, response);
                        }
                    })
                    .doOnError(error -> {
                        log.error("Error in permission callback ", error);
                        // Cancel on error
                        if (requestId != null) {
                            sendResponse(requestId, PermissionRequestResult.builder()
                                    .outcome(PermissionRequestResult.Outcome.of("cancelled", null)));
                        }
                    })
                    .doFinally(signalType -> log.debug("Permission callback finished"))
                    .subscribeOn(Schedulers.boundedElastic())
                    .subscribe();
        } else {
            // No callback configured, cancel by default
            if (requestId != null) {
                // Without a callback, every permission request that has an id is answered
                // "cancelled".
                log.error("No permission callback configured");
                sendResponse(requestId, PermissionRequestResult.builder()
                        .outcome(PermissionRequestResult.Outcome.of("cancelled", null)));
            }
        }

        // Return the params as Map
        Map<String, Object> result = new HashMap<>();
        result.put("type", "permission_request");
        result.put("params", permissionParams);
        return result;
    }

    /**
     * Handles a file read request from the server.
     *
     * @param params the file read parameters
     * @param requestId the request ID to respond to
     * @return the result as a Map
     */
    private Map<String, Object> handleFileRead(JsonElement params, Object requestId) {
        // Parse the file read parameters
        FileReadParams fileReadParams = gson.fromJson(params, FileReadParams.class);
        log.info("fs/read_text_file request for: {}", fileReadParams.getPath());

        Map<String, Object> result = new HashMap<>();

        // If callback is provided, use it and wait for it
        if (fileReadCallback != null) {
            // The message-handling thread waits for the callback, so the map is filled before it is
            // returned. Its error is handled here and not rethrown. An empty callback Mono sends no
            // reply and leaves the map empty.
            fileReadCallback.apply(fileReadParams)
                    .doOnNext(response -> {
                        // Send response when callback completes
                        if (requestId != null) {
                            sendResponse(requestId, response);
                        }
                        // Update result when callback completes
                        result.put("type", "file_read");
                        result.put("path", fileReadParams.getPath());
                        result.put("response", response);
                    })
                    .doOnError(error -> {
                        log.error("Error reading file {}: {}", fileReadParams.getPath(), error.getMessage());
                        // Send error response
                        if (requestId != null) {
                            // -32603 is the JSON-RPC "Internal error" code.
                            sendError(requestId, -32603, error.getMessage());
                        }
                        result.put("type", "error");
                        result.put("method", "fs/read_text_file");
                        result.put("error", error.getMessage());
                    })
                    .onErrorResume(error -> Mono.empty())
                    .block();
        } else {
            // No callback configured, send error
            String errorMsg = "File read callback not configured";
            if (requestId != null) {
                sendError(requestId, -32603, errorMsg);
            }
            result.put("type", "error");
            result.put("method", "fs/read_text_file");
            result.put("error", errorMsg);
        }

        return result;
    }

    /**
     * Handles a file write request from the server.
     *
     * @param params the file write parameters
     * @param requestId the request ID to respond to
     * @return the result as a Map
     */
    private Map<String, Object> handleFileWrite(JsonElement params, Object requestId) {
        // Parse the file write parameters
        FileWriteParams fileWriteParams = gson.fromJson(params, FileWriteParams.class);

        log.info("fs/write_text_file request for: {}", fileWriteParams.getPath());

        Map<String, Object> result = new HashMap<>();

        // If callback is provided, use it and wait for it
        if (fileWriteCallback != null) {
            // The same rules as handleFileRead apply: the map is filled before it is returned, and
            // an empty callback Mono sends no reply.
            fileWriteCallback.apply(fileWriteParams)
                    .doOnNext(response -> {
                        // Send response when callback completes
                        if (requestId != null) {
                            sendResponse(requestId, response);
                        }
                        // Update result when callback completes
                        result.put("type", "file_write");
                        result.put("path", fileWriteParams.getPath());
                        result.put("response", response);
                    })
                    .doOnError(error -> {
                        log.error("Error writing file {}: {}", fileWriteParams.getPath(), error.getMessage());
                        // Send error response
                        if (requestId != null) {
                            sendError(requestId, -32603, error.getMessage());
                        }
                        result.put("type", "error");
                        result.put("method", "fs/write_text_file");
                        result.put("error", error.getMessage());
                    })
                    .onErrorResume(error -> Mono.empty())
                    .block();
        } else {
            // No callback configured, send error
            String errorMsg = "File write callback not configured";
            if (requestId != null) {
                sendError(requestId, -32603, errorMsg);
            }
            result.put("type", "error");
            result.put("method", "fs/write_text_file");
            result.put("error", errorMsg);
        }

        return result;
    }

    /**
     * Sends a JSON-RPC response.
     *
     * @param requestId the request ID to respond to
     * @param result the result data to send
     */
    private void sendResponse(Object requestId, Object result) {
        // Build the JSON-RPC response
        Map<String, Object> response = new HashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", requestId);
        response.put("result", result);

        try {
            // block() waits until the frame is sent, so replies leave in the order handlers call
            // this. Reactor throws from block() on threads that forbid blocking. That exception
            // and any send failure are only logged, and the server gets no reply.
            transport.send(response).block();
        } catch (Exception e) {
            log.error("Failed to send response: {}", e.getMessage());
        }
    }

    /**
     * Sends a JSON-RPC error response.
     *
     * @param requestId the request ID to respond to
     * @param code the error code
     * @param message the error message
     */
    private void sendError(Object requestId, int code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);

        Map<String, Object> response = new HashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", requestId);
        response.put("error", error);

        try {
            transport.send(response).block();
        } catch (Exception e) {
            log.error("Failed to send error response: {}", e.getMessage());
        }
    }

    /**
     * Handles a JSON-RPC response, matching it to pending requests.
     * <p>
     * This method extracts the request ID from the response and completes
     * the corresponding pending response sink if found.
     *
     * @param data the response data
     */
    private void handleResponse(JsonObject data) {
        String requestId =  data.get("id").getAsString();
        MonoSink<JsonElement> responseSink = pendingResponseSinks.get(requestId);

        log.debug("Received response for request ID: {}", requestId);

        if (responseSink == null) {
            return;
        }
        // The whole response object is passed on, "error" member included, and receiveResponse
        // decides between result and error. A MonoSink accepts only its first signal, so a second
        // response with the same ID does not change the outcome.
        responseSink.success(data);
    }

    /**
     * Sends a JSON-RPC request to the agent.
     * <p>
     * This method automatically generates a request ID, serializes the parameters,
     * and sends the request over the WebSocket transport.
     *
     * @param <Param> the type of the request parameters
     * @param method the method to call
     * @param params the request parameters (must match the method's parameter type)
     * @return a Mono that completes with the request ID once the request is sent
     * @throws IllegalArgumentException if method is null
     */
    public <Param, Result> Mono<String> sendRequest(
            AgentMethod<Param, Result> method,
            Param params) {

        // A null method yields an error Mono rather than a thrown exception.
        if (method == null) {
            return Mono.error(new IllegalArgumentException("Method cannot be null"));
        }

        String requestId = nextRequestId();

        // Build the JSON-RPC request
        JsonRpcRequest<Param> request = JsonRpcRequest.<Param>builder()
                .id(requestId)
                .method(method.getMethodName())
                .params(params)
                .build();

        // Notifications register no pending entry, so receiveResponse must not be called with
        // their IDs.
        if (method.isNotification()) {
            // For notifications, no response is awaited
            return transport.send(request)
                    .then(Mono.just(requestId));
        } else {
            // For requests, register a pending response before sending
            Mono<JsonElement> pendingResponseMono = Mono.<JsonElement>create(sink -> pendingResponseSinks.put(requestId, sink)).cache();
            // The Mono above is cached and subscribed here, so its sink is in pendingResponseSinks
            // before the request goes out, and the cache keeps a reply that handleResponse
            // completes before receiveResponse subscribes. This map holds that Mono so
            // receiveResponse can find it by ID.
            pendingResponseMono.subscribe();
            pendingResponses.put(requestId, pendingResponseMono);

            return transport.send(request)
                    .then(Mono.just(requestId))
                    .doOnError(e -> {
                        // On a send failure, both entries are dropped so the request ID does not
                        // stay registered. The error is wrapped in IFlowException.
                        pendingResponseSinks.remove(requestId);
                        pendingResponses.remove(requestId);
                    })
                    .onErrorResume(e -> Mono.error(new IFlowException("Failed to send request", e)));
        }
    }


    /**
     * Receives a response for a specific request.
     * <p>
     * This method waits for the response to a previously sent request.
     * The response is matched to the request using the request ID.
     *
     * @param <Param>     the type of the request parameters
     * @param <Result>    the type of the response result
     * @param method      the method that was called
     * @param requestId   the request Id
     * @return a Mono that completes with the response, or errors if the response contains an error
     * @throws IllegalArgumentException if method is null
     */
    public <Param, Result> Mono<Result> receiveResponse(AgentMethod<Param, Result> method, String requestId) {
        if (method == null) {
            return Mono.error(new IllegalArgumentException("Method cannot be null"));
        }

        // requestId must be one returned by sendRequest for a method that is not a notification,
        // since only those are stored here.
        Mono<JsonElement> pendingResponse = pendingResponses.get(requestId);

        return pendingResponse.<Result>handle((jsonElement, sink) -> {
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            // The error member is serialized into the exception message. loadSession relies on
            // this to find the JSON-RPC code: an error {"code":-32601,...} yields a message
            // containing "-32601".
            if (jsonObj.has("error")) {
                sink.error(new ProtocolException("Request failed: " + gson.toJson(jsonObj.get("error"))));
            } else {
                // A null or absent result, as session/load may return, completes the Mono empty.
                Result result = gson.fromJson(jsonObj.get("result"), method.getResultClass());
                if (result != null) {
                    sink.next(result);
                }
            }
        }).doFinally(signalType -> {
            // Both entries are removed on every terminal signal, including error and cancel, so
            // each ID is awaited at most once.
            pendingResponses.remove(requestId);
            pendingResponseSinks.remove(requestId);
        });

    }


    /**
     * Checks if the protocol is currently initialized.
     *
     * @return true if initialized, false otherwise
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks if the protocol is currently authenticated.
     *
     * @return true if authenticated, false otherwise
     */
    public boolean isAuthenticated() {
        return authenticated;
    }
}
