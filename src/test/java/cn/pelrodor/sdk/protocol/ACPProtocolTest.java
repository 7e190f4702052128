/*
 * Checks that ACPProtocol refuses createSession before initialize has run, with a
 * ProtocolException that says "not initialized". The transport is never connected, so nothing
 * needs to listen on port 1.
 */
package cn.pelrodor.sdk.protocol;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelrodor.sdk.exceptions.ProtocolException;
import cn.pelrodor.sdk.transport.WebSocketTransport;

import org.junit.jupiter.api.Test;

class ACPProtocolTest {

    @Test
    void createSessionBeforeInitializeIsRefused() {
        ACPProtocol protocol = new ACPProtocol(new WebSocketTransport("ws://localhost:1/acp", null), null, null, null);

        ProtocolException e = assertThrows(ProtocolException.class, () -> protocol.createSession("/", null).block());
        assertTrue(e.getMessage().contains("not initialized"));
    }
}
