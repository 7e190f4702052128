/*
 * Exercises the three static IFlowQuery entry points with default options. Each answers one prompt
 * that the agent echoes back: querySync returns a list ending in a TaskFinishMessage, query a Mono
 * of the list, and queryStream a Flux. Afterwards port 8090 must be free, the port the agent binds
 * when given no --port. The test reads that as a sign that the agents it started were stopped.
 */
package cn.pelrodor.sdk.query;

import static cn.pelrodor.sdk.TestSupport.listening;
import static cn.pelrodor.sdk.TestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.pelrodor.sdk.exceptions.IFlowException;
import cn.pelrodor.sdk.types.messages.Message;
import cn.pelrodor.sdk.types.messages.TaskFinishMessage;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One-off questions with the default options: each starts the agent (the stand-in on PATH) and stops it.
 */
class IFlowQueryTest {

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    @Test
    void querySyncQueryAndQueryStreamEachAnswerAndCloseTheirClient() {
        List<Message> sync = IFlowQuery.querySync("first", TIMEOUT);
        assertEquals(List.of("first"), texts(sync));
        assertInstanceOf(TaskFinishMessage.class, sync.get(sync.size() - 1));

        assertEquals(List.of("second"), texts(IFlowQuery.query("second").block(TIMEOUT)));
        assertEquals(List.of("third"), texts(IFlowQuery.queryStream("third").collectList().block(TIMEOUT)));

        assertFalse(listening(8090));
    }

    @Test
    void aBlankPromptIsRefused() {
        // A prompt of only whitespace must throw IFlowException from querySync itself.
        assertThrows(IFlowException.class, () -> IFlowQuery.querySync(" \n"));
    }
}
