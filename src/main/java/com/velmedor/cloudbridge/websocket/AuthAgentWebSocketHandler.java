/*
 * Opens each agent connection by authenticating: once the socket is up, it builds a client
 * authentication request from the configured agent id and secret, the inherited random number, the
 * AUTH agent type and the current version, then sends it synchronously.
 */
package com.velmedor.cloudbridge.websocket;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.velmedor.cloudbridge.agent.config.AgentConfiguration;
import com.velmedor.cloudbridge.agent.config.Version;
import com.velmedor.cloudbridge.agent.session.MessageSender;
import com.velmedor.cloudbridge.agent.websocket.AgentWebSocketHandler;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

@Component
@EnableConfigurationProperties(value = { AgentConfiguration.class })
@Slf4j
public class AuthAgentWebSocketHandler extends AgentWebSocketHandler {

	// Set by field injection after construction; the handshake below reads its credentials from
	// this field, not from the constructor argument.
	@Autowired
	private AgentConfiguration configuration;

	public AuthAgentWebSocketHandler(AgentConfiguration configuration) {
		super(configuration);
	}

	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		log.info("connection established");
		Packet.Message.Builder builder = Packet.Message.newBuilder();
		// The nested request builder belongs to the outer builder, so these fields land in the
		// message built later; the trailing build() result is discarded.
		builder.setType(Packet.MessageType.CLIENT_AUTH_REQUEST).getClientAuthRequestBuilder()
				.setClientId(configuration.getAgentId())
				.setClientSecret(configuration.getAgentSecret()).setClientRandomNum(AGENT_RANDOM_NUM)
				.setAgentType(Packet.AgentType.AUTH)
				.setClientVersion(Version.getVersion()).build();

		MessageSender.sendMessageSync(session, builder.build());
	}
}
