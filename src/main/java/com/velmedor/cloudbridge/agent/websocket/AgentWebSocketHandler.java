/*
 * Runs the agent side of a binary protobuf WebSocket link to the server. Once the transport opens,
 * it sends a client auth request with the configured id, secret and a per-process random string. A
 * successful CLIENT_AUTH_RESPONSE sets the connected flag and starts the heartbeat task, and a
 * close stops heartbeats and clears the flag. AD authentication requests from the server are
 * handed to a thread pool, so the receiving thread is not held while they are processed. The
 * connected flag is what the starter polls to decide whether a connection attempt worked.
 */
package com.velmedor.cloudbridge.agent.websocket;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.velmedor.cloudbridge.agent.config.AgentConfiguration;
import com.velmedor.cloudbridge.agent.task.FixedHearBeatTask;
import com.velmedor.cloudbridge.service.auth.AdAuthenticationService;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

@EnableConfigurationProperties(AgentConfiguration.class)
public class AgentWebSocketHandler extends BinaryWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentWebSocketHandler.class);
    private static final int AGENT_ID_CARD_LENGTH = 16;
    /**
     * Computed once when the class loads, so every auth request from this process, including those
     * sent after reconnects, carries the same value.
     */
    public static final String AGENT_RANDOM_NUM = generateAgentIdCard(AGENT_ID_CARD_LENGTH);
    /**
     * Stays true until the first successful authentication, and decides whether an auth failure
     * ends the process.
     */
    public static Boolean FIRST_START = true;

    private AgentConfiguration configuration;
    /**
     * Volatile because it is written on WebSocket callback threads and read by the starter's
     * polling thread.
     */
    private volatile boolean connected;

    @Autowired
    AdAuthenticationService adAuthenticationService;

    @Autowired
    private FixedHearBeatTask fixedHearBeatTask;

    @Autowired
    private ThreadPoolTaskExecutor agentWebSocketHandlerExecutor;


    public AgentWebSocketHandler(AgentConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        log.info("connection established");
        Packet.Message.Builder builder = Packet.Message.newBuilder();
        // build an auth request
        builder.setType(Packet.MessageType.CLIENT_AUTH_REQUEST)
                .getClientAuthRequestBuilder()
                .setClientId(configuration.getAgentId())
                .setClientSecret(configuration.getAgentSecret())
                .setClientRandomNum(AGENT_RANDOM_NUM)
                .setClientVersion("1.0")
                .build();
        // Only the auth request is sent here; connected stays false until the server's
        // CLIENT_AUTH_RESPONSE reports success.
        session.sendMessage(new BinaryMessage(builder.build().toByteArray()));
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        // The whole frame is parsed at once, which relies on supportsPartialMessages returning
        // false.
        Packet.Message msg = Packet.Message.parseFrom(message.getPayload());
        switch (msg.getType()) {
            case AD_AUTH_REQUEST:
                // Answered off the WebSocket thread; every AD_AUTH_REQUEST gets exactly one
                // AD_AUTH_RESPONSE carrying its request id.
                agentWebSocketHandlerExecutor.execute(() -> {
                    try {
                        adAuthenticationService.ProcessMessage(session, adAuthenticationService.getMessage(msg));
                    } catch (IOException e) {
                        log.error("send AD authentication response to server failed", e);
                    }
                });
                break;
            case HEART_BEAT:
                log.debug("heart beat message received from server");
                break;
            case CLIENT_AUTH_RESPONSE:
                Packet.ClientAuthResult result = msg.getClientAuthResult();
                if(result.getSuccess()){
                    connected = true;
                    FIRST_START = false;
                    log.info("Authentication with server success");
                    // Heartbeats start only after authentication succeeds and are stopped again in
                    // afterConnectionClosed.
                    fixedHearBeatTask.execute(session,configuration);
                }else {
                    log.error("Authentication failed,system will exit. reason: [{}]",result.getError());
                    // A failure before any successful login exits the process; after one, the
                    // failure is only logged and the session is left as it is.
                    if(FIRST_START){
                        System.exit(0);
                    }
                }
            default:
                break;
        }
    }

    @Override
    protected void handlePongMessage(WebSocketSession session, PongMessage message) throws Exception {
        log.info("Receive the pong message");
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        log.error("HandleTransportError in agent",exception);
    }


    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        // Heartbeats are stopped and the flag is cleared on every close, so isConnected reports
        // false until a new authentication succeeds.
        super.afterConnectionClosed(session, closeStatus);
        log.info("Connection closed. close code is {} reason is {}",closeStatus.getCode(),closeStatus.getReason());
        fixedHearBeatTask.stop();
        connected = false;
    }

    @Override
    public boolean supportsPartialMessages() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }


    public static String generateAgentIdCard(int length){
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        Base32 base32 = new Base32();
        // Base32 turns the 16 random bytes into 32 characters: 26 data characters plus six '='
        // padding characters, which toLowerCase leaves unchanged.
        return base32.encodeToString(bytes).toLowerCase();
    }



}
