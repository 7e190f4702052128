package cn.pelrodor.sdk.transport;

import cn.pelrodor.sdk.exceptions.ConnectionException;
import cn.pelrodor.sdk.exceptions.TimeoutException;
import cn.pelrodor.sdk.exceptions.TransportException;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.util.GsonFactory;

import com.google.gson.Gson;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * WebSocket transport layer for iFlow SDK
 *
 * <p>This class manages WebSocket connections using the org.java-websocket library
 * wrapped with Reactor.
 *
 * <p>Thread-safe implementation using atomic references and reactive streams.
 */
@Slf4j
public class WebSocketTransport implements AutoCloseable {
    private final String url;
    private final Duration timeout;
    private final Gson gson;

    // Connection state
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicReference<WebSocketClient> websocket = new AtomicReference<>();

    // Message sink for backpressure and multicasting
    private final Sinks.Many<String> messageSink = Sinks.many().multicast().onBackpressureBuffer();
    /**
     * The multicast sink buffers messages that arrive before the first subscriber. Later
     * subscribers do not see messages already delivered. Once onClose or onError terminates the
     * sink, it stays terminated for this instance, so a reconnect on the same transport delivers
     * no further messages.
     */
    private final Flux<String> messageFlux = messageSink.asFlux().publish().autoConnect();

    /**
     * Creates WebSocketTransport
     *
     * @param url     The WebSocket URL to connect to
     * @param timeout Connection timeout duration
     */
    public WebSocketTransport(String url, Duration timeout) {
        this.url = url;
        // A null timeout falls back to five minutes. It limits only the connect attempt, not sends
        // or receives.
        this.timeout = timeout != null ? timeout : Duration.ofMinutes(5);
        this.gson = GsonFactory.getInstance();
    }

    /**
     * Creates WebSocketTransport from IFlowOptions
     *
     * @param options iFlow configuration options
     */
    public WebSocketTransport(IFlowOptions options) {
        // options must not be null. The URL is chosen by determineWebSocketUrl.
        this(determineWebSocketUrl(options), options.getTimeout());
    }

    /**
     * Connects to the WebSocket server
     *
     * <p>This method wraps the org.java-websocket connect operation using
     * Reactor's {@link Mono#create} to provide reactive-style connection handling
     * with timeout support.
     *
     * <p>Subscribe to the returned Mono to trigger the connection attempt:
     * <pre>{@code
     * transport.connect()
     *     .subscribe(
     *         v -> System.out.println("Connected!"),
     *         error -> System.err.println("Connection failed: " + error)
     *     );
     * }</pre>
     *
     * @return Mono that completes when connected or errors on failure/timeout
     */
    public Mono<Void> connect() {
        // This check runs when connect() is called, not when the result is subscribed. Only a
        // fully opened connection short-circuits; an attempt still in progress does not.
        if (connected.get()) {
            log.warn("Already connected to {}", url);
            return Mono.empty();
        }

        // Nothing happens until subscription. Each subscription builds a new WebSocketClient and
        // replaces the one stored in websocket.
        return Mono.<Void>create(sink -> {
                    try {
                        log.info("Connecting to {}", url);

                        URI serverUri = URI.create(url);
                        WebSocketClient wsClient = new WebSocketClient(serverUri) {
                            @Override
                            public void onOpen(ServerHandshake handshake) {
                                log.info("Connected to {}", url);
                                // The flag is set before the Mono completes, so send() and
                                // receive() called in a chain after connect() see the connection.
                                connected.set(true);
                                sink.success();
                            }

                            @Override
                            public void onMessage(String message) {
                                log.debug("Received message: {}", message.length() > 200 ?
                                        message.substring(0, 200) + "..." : message);
                                // The emit result is ignored. Messages that arrive after the sink
                                // has terminated are dropped silently.
                                messageSink.tryEmitNext(message);
                            }

                            @Override
                            public void onClose(int code, String reason, boolean remote) {
                                log.info("Connection closed: {} - {}", code, reason);
                                connected.set(false);
                                // Completing the sink ends the receive() stream for every
                                // subscriber at once.
                                messageSink.tryEmitComplete();
                            }

                            @Override
                            public void onError(Exception ex) {
                                log.error("WebSocket error: {}", ex.getMessage());
                                connected.set(false);
                                ConnectionException connEx = new ConnectionException(
                                        "WebSocket connection failed: " + ex.getMessage(), ex);
                                messageSink.tryEmitError(connEx);
                                // If the error arrives after onOpen, the connect Mono has already
                                // completed and ignores it. The error then reaches only the
                                // message stream.
                                sink.error(connEx);
                            }
                        };

                        websocket.set(wsClient);

                        // Check for lost connections every 30 seconds
                        wsClient.setConnectionLostTimeout(30);

                        // Start connecting; the timeout is applied below
                        wsClient.connect();

                    } catch (Exception e) {
                        connected.set(false);
                        sink.error(new ConnectionException(
                                "Failed to connect to " + url + ": " + e.getMessage(), e));
                    }
                }).timeout(timeout, Mono.error(
                        new TimeoutException("Connection timeout after " + timeout.toSeconds() + "s")))
                .doOnError(error -> {
                    // This runs for callback errors, construction failures and the connect
                    // timeout. It closes whatever client websocket holds at that moment.
                    connected.set(false);
                    // Clean up websocket if connection failed
                    WebSocketClient wsClient = websocket.get();
                    if (wsClient != null) {
                        try {
                            wsClient.close();
                        } catch (Exception closeEx) {
                            log.warn("Error closing WebSocket after connection failure: {}", closeEx.getMessage());
                        }
                    }
                });
    }

    /**
     * Sends a message through the WebSocket connection
     *
     * @param message The message to send (strings are sent as-is, other objects are serialized to JSON)
     * @return Mono<Void> that completes when message is sent
     */
    public Mono<Void> send(Object message) {
        // The state is checked when send() is called, not when the Mono is subscribed.
        if (!connected.get() || websocket.get() == null) {
            return Mono.error(new ConnectionException("Not connected"));
        }

        return Mono.fromRunnable(() -> {
            try {
                String data;
                if (message instanceof String) {
                    data = (String) message;
                } else {
                    data = gson.toJson(message);
                }

                websocket.get().send(data);
                log.debug("Sent message: {}", data);

            } catch (Exception e) {
                // Only a failure whose cause is WebsocketNotConnectedException marks the transport
                // disconnected. Every other failure becomes a TransportException and leaves the
                // flag unchanged.
                if (e.getCause() instanceof WebsocketNotConnectedException) {
                    connected.set(false);
                    throw new ConnectionException("Connection lost: " + e.getMessage());
                }
                throw new TransportException("Failed to send message: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Receives messages from the WebSocket connection
     *
     * @return Flux that emits received messages
     */
    public Flux<String> receive() {
        // All callers share messageFlux, so every subscriber receives the same stream of messages.
        if (!connected.get() || websocket.get() == null) {
            return Flux.error(new ConnectionException("Not connected"));
        }

        return messageFlux
                .doOnSubscribe(subscription -> log.debug("Started receiving messages"))
                .doOnComplete(() -> log.debug("Message stream completed"))
                .doOnError(error -> log.error("Message stream error: {}", error.getMessage()));
    }

    /**
     * Closes the WebSocket connection
     *
     * <p>This operation is idempotent and safe to call multiple times.
     */
    @Override
    public void close() {
        WebSocketClient wsClient = websocket.get();
        // Nothing happens unless the transport is still connected. After a remote close or a
        // failed connect, the client reference stays set and is not closed here.
        if (wsClient != null && connected.get()) {
            try {
                wsClient.close();
                log.info("WebSocket connection closed");
            } catch (Exception e) {
                log.warn("Error closing WebSocket: {}", e.getMessage());
            } finally {
                connected.set(false);
                websocket.set(null);
            }
        }
    }

    /**
     * Checks if the WebSocket connection is established
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        // Both conditions are required. The reference can remain set after connected has turned
        // false.
        return connected.get() && websocket.get() != null;
    }

    /**
     * Determines the WebSocket URL based on options
     *
     * <p>Uses a priority-based fallback strategy:
     * <ol>
     *   <li>If options.getUrl() is provided, use it directly</li>
     *   <li>If options.getProcessStartPort() > 0, build URL using that port</li>
     *   <li>Otherwise, use default port 8090</li>
     * </ol>
     *
     * @param options iFlow configuration options
     * @return WebSocket URL (ws:// protocol)
     */
    private static String determineWebSocketUrl(IFlowOptions options) {
        // Priority 1: Explicit URL
        if (options.getUrl() != null && !options.getUrl().isEmpty()) {
            // An explicit URL is returned unchanged, whatever its scheme. A malformed value fails
            // later, when connect() calls URI.create.
            return options.getUrl();
        }

        // Priority 2: Build URL from process start port
        int port = options.getProcessStartPort();
        if (port > 0) {
            return "ws://localhost:" + port + "/acp";
        }

        // Priority 3: Default port
        return "ws://localhost:8090/acp";
    }
}
