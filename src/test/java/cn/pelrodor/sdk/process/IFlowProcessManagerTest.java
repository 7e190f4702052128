/*
 * Checks that IFlowProcessManager.ensureProcessRunning fails through its CompletableFuture in two
 * cases: the port is already bound, or the executable path does not exist. startFailure joins the
 * future, unwraps the CompletionException to its ProcessException cause and returns that message.
 */
package cn.pelrodor.sdk.process;

import static cn.pelrodor.sdk.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelrodor.sdk.exceptions.ProcessException;
import cn.pelrodor.sdk.types.config.IFlowOptions;

import java.net.ServerSocket;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

class IFlowProcessManagerTest {

    private static String startFailure(IFlowOptions options) {
        IFlowProcessManager manager = new IFlowProcessManager(options);
        CompletionException e = assertThrows(CompletionException.class, () -> manager.ensureProcessRunning().join());
        return assertInstanceOf(ProcessException.class, e.getCause()).getMessage();
    }

    @Test
    void startFailsOnABusyPortAndOnAMissingExecutable() throws Exception {
        // The port stays bound for the whole check. The failure message must say "already in use".
        try (ServerSocket busy = new ServerSocket(0)) {
            String message = startFailure(IFlowOptions.builder().processStartPort(busy.getLocalPort()).build());
            assertTrue(message.contains("already in use"), message);
        }

        String message = startFailure(IFlowOptions.builder().processStartPort(freePort())
                .iflowExecutable("/nonexistent/iflow").build());
        assertTrue(message.contains("Failed to start"), message);
    }
}
