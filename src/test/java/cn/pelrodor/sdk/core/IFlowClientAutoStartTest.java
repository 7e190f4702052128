package cn.pelrodor.sdk.core;

import static cn.pelrodor.sdk.TestSupport.freePort;
import static cn.pelrodor.sdk.TestSupport.listening;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelrodor.sdk.types.config.IFlowOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client starting the agent itself: `iflow` on PATH, here the stand-in in stubs/.
 */
class IFlowClientAutoStartTest {

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    @Test
    void connectStartsTheAgentAndPointsTheUrlAtItsPort() throws Exception {
        int port = freePort();
        try (IFlowClient client = IFlowClient.create(IFlowOptions.builder().processStartPort(port).build())) {
            client.connect().block(TIMEOUT);

            assertTrue(client.isConnected());
            assertTrue(listening(port));
            assertEquals("ws://localhost:" + port + "/acp", client.getOptions().getUrl());
            assertNotNull(client.getSessionId());
        }
    }

    @Test
    void startsAnAgentThatWritesMuchOutput(@TempDir Path dir) throws Exception {
        // The wrapper writes 200000 zero bytes to stderr, more than a pipe buffer usually holds,
        // and then execs iflow with the same arguments. connect must still succeed.
        Path chatty = Files.writeString(dir.resolve("chatty-iflow"),
                "#!/bin/sh\nhead -c 200000 /dev/zero >&2\nexec iflow \"$@\"\n");
        assertTrue(chatty.toFile().setExecutable(true));
        try (IFlowClient client = IFlowClient.create(IFlowOptions.builder().processStartPort(freePort())
                .iflowExecutable(chatty.toString()).build())) {
            client.connect().block(TIMEOUT);
            assertTrue(client.isConnected());
        }
    }

    @Test
    void closeStopsTheAgentThatConnectStarted() throws Exception {
        int port = freePort();
        IFlowClient client = IFlowClient.create(IFlowOptions.builder().processStartPort(port).build());
        client.connect().block(TIMEOUT);
        assertTrue(listening(port));

        client.close();

        assertFalse(client.isConnected());
        assertFalse(listening(port));
        // No live process may still have "--port PORT" in its command line. A process whose
        // command line can't be read gives an empty Optional and counts as not matching.
        assertTrue(ProcessHandle.allProcesses().noneMatch(process -> process.info().commandLine()
                .map(line -> line.contains("--port " + port)).orElse(false)));
    }
}
