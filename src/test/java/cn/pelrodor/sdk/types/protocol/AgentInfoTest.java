/*
 * Tests AgentInfo ids of the form subagent-A-B-N-M: building one with of, writing it with
 * toAgentId, reading it back with parse, and what parse refuses.
 */
package cn.pelrodor.sdk.types.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class AgentInfoTest {

    @Test
    void ofToAgentIdAndParseRoundTrip() {
        AgentInfo info = AgentInfo.of("t1", "i1", 2, 1700);

        assertEquals("subagent-t1-i1-2-1700", info.toAgentId());
        // Surrounding spaces are trimmed before parsing.
        assertEquals(Optional.of(info), AgentInfo.parse(" subagent-t1-i1-2-1700 "));
    }

    @Test
    void parseRefusesHyphenatedIdsOverflowingNumbersAndBlanks() {
        // Expected empty results: an extra hyphen in a part breaks the field count; 3000000000 is
        // above the int range; the last number overflows a long; blank or null input.
        assertEquals(Optional.empty(), AgentInfo.parse("subagent-t-1-i1-2-1700"));
        assertEquals(Optional.empty(), AgentInfo.parse("subagent-t1-i1-3000000000-1700"));
        assertEquals(Optional.empty(), AgentInfo.parse("subagent-t1-i1-2-99999999999999999999"));
        assertEquals(Optional.empty(), AgentInfo.parse(" "));
        assertEquals(Optional.empty(), AgentInfo.parse(null));
    }
}
