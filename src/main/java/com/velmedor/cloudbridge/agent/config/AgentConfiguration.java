/*
 * Binds the "agent" configuration properties: the server address, the agent's credentials and an
 * optional developer name.
 */
package com.velmedor.cloudbridge.agent.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("agent")
public class AgentConfiguration {
    private String serverAddress;
    private String agentId;
    private String agentSecret;
    private String developer;
}
