package com.velmedor.cloudbridge.agent.websocket;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.ixvifen.bcidaas.bridge.api.object.ADUser;
import com.ixvifen.bcidaas.bridge.api.object.AuthenticationError;
import com.velmedor.cloudbridge.agent.config.AgentConfiguration;
import com.velmedor.cloudbridge.agent.task.FixedHearBeatTask;
import com.velmedor.cloudbridge.service.auth.AdAuthenticationService;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.ldap.CommunicationException;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

@Component
@EnableConfigurationProperties(AgentConfiguration.class)
public class AgentWebSocketHandler extends BinaryWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentWebSocketHandler.class);
    /**
     * Lookup is by the exact exception class, so a subclass of a listed exception is not matched
     * and is reported as UNKNOWN_ERROR.
     */
    public static Map<Class<? extends Exception>,AuthenticationError> ExceptionToErrorMap = new HashMap<>();
    private static final int AGENT_ID_CARD_LENGTH = 16;
    /**
     * Generated once per process and sent on every reconnect. Sixteen random bytes give 32 Base32
     * characters, the last six being '=' padding, lower-cased.
     */
    public static final String AGENT_RANDOM_NUM = generateAgentIdCard(AGENT_ID_CARD_LENGTH);
    /**
     * Cleared on the first successful server authentication, so later auth failures no longer
     * terminate the process.
     */
    public static Boolean FIRST_START = true;

    static {
        ExceptionToErrorMap.put(BadCredentialsException.class, AuthenticationError.BAD_CREDENTIALS);
        ExceptionToErrorMap.put(DisabledException.class, AuthenticationError.ACCOUNT_DISABLED);
        ExceptionToErrorMap.put(LockedException.class,AuthenticationError.ACCOUNT_LOCKED);
        ExceptionToErrorMap.put(AccountExpiredException.class, AuthenticationError.ACCOUNT_EXPIRED);
        ExceptionToErrorMap.put(CredentialsExpiredException.class, AuthenticationError.ACCOUNT_EXPIRED);
        ExceptionToErrorMap.put(CommunicationException.class, AuthenticationError.AD_NETWORK_ERROR);
    }

    private AgentConfiguration configuration;
    /**
     * Volatile because WebSocketStarter polls it from its own thread while the WebSocket callbacks
     * set it.
     */
    private volatile boolean connected;

    @Autowired
    AdAuthenticationService adAuthenticationService;

    @Autowired
    private FixedHearBeatTask fixedHearBeatTask;


    public AgentWebSocketHandler(AgentConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The agent authenticates itself as soon as the socket opens. Nothing counts as connected
     * until CLIENT_AUTH_RESPONSE reports success.
     */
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
        session.sendMessage(new BinaryMessage((builder.build().toByteArray())));
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        // The whole payload is parsed at once, which depends on supportsPartialMessages returning
        // false.
        Packet.Message msg = Packet.Message.parseFrom((ByteBuffer) message.getPayload());
        switch (msg.getType()) {
            case AD_AUTH_REQUEST:
                Packet.AdAuthRequest request = msg.getAdAuthRequest();
                log.debug("AD authentication request for user {}",request.getUserName());
                Packet.Message.Builder messageBuilder = Packet.Message.newBuilder();
                messageBuilder.setType(Packet.MessageType.AD_AUTH_RESPONSE);
                try {
                    ADUser adUser = adAuthenticationService.AdAuthentication(request.getUserName(), request.getPassword());
                    messageBuilder.getAdAuthResultBuilder()
                            .setSuccess(true)
                            .setRequestId(request.getRequestId())
                            .getUserBuilder()
                            .putAllAttributes(adUser.getDetails());
                    log.debug("AD authentication request for user {} success",request.getUserName());
                } catch (Exception e) {
                    // A failure still produces a response carrying the request id, so every
                    // AD_AUTH_REQUEST gets exactly one AD_AUTH_RESPONSE.
                    authenticationError(request.getRequestId(), request.getUserName(), messageBuilder, e);
                }
                session.sendMessage(new BinaryMessage(messageBuilder.build().toByteArray()));
                break;
            case HEART_BEAT:
                log.debug("heart beat message received from server");
                break;
            case CLIENT_AUTH_RESPONSE:
                Packet.ClientAuthResult result = msg.getClientAuthResult();
                // The heartbeat task starts only after the server accepts the agent.
                if(result.getSuccess()){
                    connected = true;
                    FIRST_START = false;
                    log.info("Authentication with server success");
                    fixedHearBeatTask.execute(session,configuration);
                }else {
                    log.error("Authentication failed,system will exit. reason: [{}]",result.getError());
                    // Only a rejection before any successful login exits the process. After that
                    // the agent stays up and just logs.
                    if(FIRST_START){
                        System.exit(0);
                    }
                }
            // CLIENT_AUTH_RESPONSE falls through to here, which only breaks.
            default:
                break;
        }
    }

    private void authenticationError(int requestId, String userName, Packet.Message.Builder messageBuilder, Exception e) {
        // An exception not in the map, such as the UnsupportedOperationException thrown when no AD
        // provider is configured, becomes UNKNOWN_ERROR.
        AuthenticationError error = ExceptionToErrorMap.get(e.getClass());
        if(error == null){
            error = AuthenticationError.UNKNOWN_ERROR;
        }
        messageBuilder.getAdAuthResultBuilder()
                .setSuccess(false)
                .setRequestId(requestId)
                .setError(error.name());
        log.error("AD authentication request {} for user {} failed with error {}",requestId,userName,error,e);
    }

    @Override
    protected void handlePongMessage(WebSocketSession session, PongMessage message) throws Exception {
        log.info("Receive the pong message");
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        log.error("HandleTransportError in agent",exception);
    }


    /**
     * Stops the heartbeat and clears the flag so a new connection must authenticate again before
     * isConnected is true.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        super.afterConnectionClosed(session, closeStatus);
        log.info("Connection closed. close code is {} reason is {}",closeStatus.getCode(),closeStatus.getReason());
        fixedHearBeatTask.stop();
        connected = false;
    }

    /**
     * Every binary frame must be a complete protobuf message for parseFrom in handleBinaryMessage.
     */
    @Override
    public boolean supportsPartialMessages() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }


    /**
     * Returns a lower-case Base32 string of length random bytes, with padding. For example, 16
     * bytes become 32 characters.
     */
    public static String generateAgentIdCard(int length){
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        Base32 base32 = new Base32();
        String secretkey = base32.encodeToString(bytes);
        return secretkey.toLowerCase();
    }



}
