package com.velmedor.cloudbridge.agent.session;

import com.ixvifen.bcidaas.bridge.api.Packet;

import java.io.IOException;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Sends messages to the server, one sender at a time on a session, as a WebSocket session allows.
 */
public class MessageSender {

    private MessageSender() {
    }

    public static void sendMessageSync(WebSocketSession session, Packet.Message message) throws IOException {
        synchronized (session) {
            session.sendMessage(new BinaryMessage(message.toByteArray()));
        }
    }
}
