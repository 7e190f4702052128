package cn.pelrodor.sdk.query;

import cn.pelrodor.sdk.core.IFlowClient;
import cn.pelrodor.sdk.exceptions.IFlowException;
import cn.pelrodor.sdk.types.config.IFlowOptions;
import cn.pelrodor.sdk.types.messages.Message;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * High-level query interface for iFlow SDK
 *
 * <p>Simple stateless query function for one-off interactions.
 *
 * <p>Thread-safe and suitable for concurrent use.
 *
 * @see IFlowClient
 */
@Slf4j
public final class IFlowQuery {

    // Default timeout for queries (5 minutes)
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private IFlowQuery() {
        // Utility class - prevent instantiation
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Queries iFlow with a simple string prompt using synchronous execution
     *
     * <p>This method blocks until the complete response is received.
     * Uses default timeout of 5 minutes.
     *
     * @param prompt the prompt to send (must not be null or empty)
     * @return list of response messages
     * @throws IFlowException if query fails
     */
    public static List<Message> querySync(String prompt) throws IFlowException {
        return querySync(prompt, DEFAULT_TIMEOUT);
    }

    /**
     * Queries iFlow with a simple string prompt using synchronous execution with custom timeout
     *
     * <p>This method blocks until the complete response is received or timeout expires.
     *
     * @param prompt  the prompt to send (must not be null or empty)
     * @param timeout maximum time to wait for response
     * @return list of response messages
     * @throws IFlowException if query fails
     */
    public static List<Message> querySync(String prompt, Duration timeout) throws IFlowException {
        // isBlank rejects whitespace-only prompts as well. Only the synchronous entry points check
        // the prompt; query and queryStream pass it through unchecked.
        if (prompt == null || prompt.isBlank()) {
            throw new IFlowException("Prompt cannot be null or empty");
        }

        log.debug("Starting synchronous query with prompt: {}, timeout: {}", prompt, timeout);

        try {
            // The timeout bounds only this blocking wait; query() has none of its own. block
            // returns null if the Mono completes empty, which is why the null guard is in the log
            // call. That null is returned to the caller as is.
            List<Message> result = query(prompt).block(timeout);
            log.debug("Synchronous query completed successfully, received {} messages",
                    result != null ? result.size() : 0);
            return result;
        } catch (Exception e) {
            log.error("Synchronous query failed for prompt: {}", prompt, e);
            // An IFlowException is rethrown unchanged only if it reaches this catch unwrapped.
            // Anything else, including the failure block throws when the timeout expires, is
            // wrapped with its cause.
            if (e instanceof IFlowException) {
                throw (IFlowException) e;
            }
            throw new IFlowException("Query failed", e);
        }
    }

    /**
     * Queries iFlow with a simple string prompt using reactive execution
     *
     * <p>Creates a new client and configuration based on default options.
     * Creates a connection, sends the message, collects all responses, and cleans up.
     * Returns a Mono that completes with the list of all response messages.
     *
     * @param prompt the prompt to send
     * @return Mono containing list of response messages
     */
    public static Mono<List<Message>> query(String prompt) {
        log.debug("Starting asynchronous query with default options, prompt: {}", prompt);
        return query(prompt, IFlowOptions.getDefault());
    }

    /**
     * Queries iFlow with a simple string prompt using reactive execution and custom options
     *
     * <p>Creates a new client with the provided options.
     * Creates a connection, sends the message, collects all responses, and cleans up.
     * Returns a Mono that completes with the list of all response messages.
     *
     * @param prompt  the prompt to send
     * @param options iFlow configuration options
     * @return Mono containing list of response messages
     */
    public static Mono<List<Message>> query(String prompt, IFlowOptions options) {
        log.debug("Starting asynchronous query with prompt: {}, options: {}", prompt, options);

        // This overload of usingWhen runs the same cleanup on success, error and cancellation.
        // Every query therefore gets its own client and closes it.
        return Mono.usingWhen(
                // Resource supplier: create client
                Mono.fromCallable(() -> {
                    log.debug("Creating IFlow client");
                    return IFlowClient.create(options);
                }),
                // Workflow: connect, send, collect
                client -> {
                    log.debug("Connecting to IFlow and sending message");
                    // sendMessage and receiveMessages are called while this chain is being built.
                    // then() only delays subscribing to their results until the previous step
                    // completes.
                    return client.connect()
                            .then(client.sendMessage(prompt))
                            .then(client.receiveMessages().collectList())
                            .doOnSuccess(messages ->
                                    log.debug("Query completed successfully, received {} messages", messages.size()))
                            .doOnError(error ->
                                    log.error("Query failed for prompt: {}", prompt, error));
                },
                // Cleanup: close client
                client -> {
                    log.debug("Closing IFlow client");
                    // A failure in close is logged and swallowed, so it never replaces the query's
                    // result or error.
                    return Mono.fromRunnable(() -> {
                        try {
                            client.close();
                        } catch (Exception e) {
                            log.warn("Error closing client during cleanup", e);
                        }
                    });
                }
        );
    }

    /**
     * Queries iFlow with a simple string prompt using reactive streaming
     *
     * <p>Creates a new client and configuration based on default options.
     * Establishes connection, sends message, and streams responses as they arrive.
     * Automatically cleans up resources when stream completes or errors.
     *
     * @param prompt the prompt to send
     * @return Flux emitting response messages as they arrive
     */
    public static Flux<Message> queryStream(String prompt) {
        log.debug("Starting streaming query with default options, prompt: {}", prompt);
        return queryStream(prompt, IFlowOptions.getDefault());
    }

    /**
     * Queries iFlow with a simple string prompt using reactive streaming and custom options
     *
     * <p>Creates a new client with the provided options.
     * Establishes connection, sends message, and streams responses as they arrive.
     * Automatically cleans up resources when stream completes or errors.
     *
     * @param prompt  the prompt to send
     * @param options iFlow configuration options
     * @return Flux emitting response messages as they arrive
     */
    public static Flux<Message> queryStream(String prompt, IFlowOptions options) {
        log.debug("Starting streaming query with prompt: {}, options: {}", prompt, options);

        return Flux.usingWhen(
                // Resource supplier: create client
                Mono.fromCallable(() -> {
                    log.debug("Creating IFlow client for streaming");
                    return IFlowClient.create(options);
                }),
                // Workflow: connect, send, and stream responses
                client -> {
                    log.debug("Connecting to IFlow and starting message stream");
                    // Unlike query(), messages are passed on as they arrive. The client closes
                    // when the stream terminates or the subscriber cancels, so an operator such as
                    // take(n) closes it early.
                    return client.connect()
                            .then(client.sendMessage(prompt))
                            .thenMany(client.receiveMessages())
                            .doOnNext(message ->
                                    log.trace("Received message: {}", message.getClass().getSimpleName()))
                            .doOnComplete(() ->
                                    log.debug("Streaming query completed"))
                            .doOnError(error ->
                                    log.error("Streaming query failed for prompt: {}", prompt, error));
                },
                // Cleanup: close client
                client -> {
                    log.debug("Closing IFlow client after streaming");
                    return Mono.fromRunnable(() -> {
                        try {
                            client.close();
                        } catch (Exception e) {
                            log.warn("Error closing client during streaming cleanup", e);
                        }
                    });
                }
        );
    }
}
