package com.velmedor.cloudbridge.agent.websocket.handler;

import com.ixvifen.bcidaas.bridge.api.Packet;

import java.io.IOException;

import org.springframework.web.socket.WebSocketSession;

/**
 * Handles one type of message from the server.
 *
 * @param <T> the payload of that message type
 */
public interface MessageHandler<T> {

    T getMessage(Packet.Message message);

    void ProcessMessage(WebSocketSession session, T message) throws IOException;
}
