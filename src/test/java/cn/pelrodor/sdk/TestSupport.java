/*
 * Helpers the SDK tests share. Two of them probe local TCP ports, one to find a free port and one
 * to see whether something listens. The others pick parts out of the message list that one turn
 * produced. The text and thought pickers both narrow that list to AssistantMessage through only,
 * then read one field of each chunk.
 */
package cn.pelrodor.sdk;

import cn.pelrodor.sdk.types.messages.AssistantMessage;
import cn.pelrodor.sdk.types.messages.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers shared by the tests: ports, and the parts of a turn's messages.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port. The socket is closed on return, so the
        // caller gets only the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // A connect that succeeds within 1000 ms counts as listening. A refusal or a timeout
            // raises IOException and gives false.
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static <T extends Message> List<T> only(List<Message> messages, Class<T> type) {
        return messages.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** The answer's text chunks, thoughts left out. */
    public static List<String> texts(List<Message> messages) {
        // Chunks whose text is empty are dropped, so chunks that carry no answer text add nothing.
        return only(messages, AssistantMessage.class).stream()
                .map(message -> message.getChunk().getText())
                .filter(text -> !text.isEmpty())
                .collect(Collectors.toList());
    }

    /** The thoughts of the answer. */
    public static List<String> thoughts(List<Message> messages) {
        // Chunks without a thought give null and are dropped.
        return only(messages, AssistantMessage.class).stream()
                .map(message -> message.getChunk().getThought())
                .filter(thought -> thought != null)
                .collect(Collectors.toList());
    }
}
