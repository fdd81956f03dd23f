/*
 * Starts a stub cloud server on a free port and an in-memory directory during class
 * initialization, so both exist before the Spring context reads the properties that point the
 * agent at them. The ordered tests then share one running agent: registration handshake,
 * heartbeats, AD login over WebSocket and over HTTP, status, and reconnect. Order matters because
 * each test reads state the stubs accumulate across tests, and the last test stops and restarts
 * the cloud stub.
 */
package com.velmedor.cloudbridge;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.velmedor.cloudbridge.agent.websocket.AgentWebSocketHandler;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.ActiveDirectoryStub;
import stubs.CloudServerStub;

/**
 * The agent's jobs against the stand-ins, through the whole Spring context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "agent.developer=dev-1")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {

    /**
     * Chosen up front because the server address property needs a concrete port before the context
     * starts.
     */
    static final int CLOUD_PORT = freePort();
    /**
     * Uses the same agent id and secret that are registered as properties below.
     */
    static final CloudServerStub cloud = new CloudServerStub(CLOUD_PORT, "agent-7", "secret-7");
    static final InMemoryDirectoryServer ad;

    static {
        try {
            ad = ActiveDirectoryStub.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        cloud.start();
    }

    /**
     * Each value is a supplier, read when the property is resolved during context startup, after
     * the static initializer has run.
     */
    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        registry.add("agent.server-address", () -> "ws://localhost:" + CLOUD_PORT + "/agent");
        registry.add("agent.agent-id", () -> "agent-7");
        registry.add("agent.agent-secret", () -> "secret-7");
        registry.add("authentication.ad.urls", () -> "ldap://localhost:" + ad.getListenPort());
    }

    @Autowired
    AgentWebSocketHandler handler;

    @Autowired
    TestRestTemplate http;

    @AfterAll
    static void stopStubs() {
        cloud.stop();
        // true also closes any connections still open to the directory.
        ad.shutDown(true);
    }

    @Test
    @Order(1)
    void registersAsAuthAgentWithBasicAuthAndDeveloperHeader() {
        // The first test expects the connection to be up already, with no explicit start here.
        assertThat(handler.isConnected()).isTrue();
        String basic = Base64.getEncoder().encodeToString("agent-7:secret-7".getBytes(StandardCharsets.UTF_8));
        // Expects the first recorded handshake to carry the Basic credentials built from
        // agent-7:secret-7 and the X-developer header taken from agent.developer=dev-1.
        assertThat(cloud.handshakes).first().isEqualTo("Authorization=Basic " + basic + " X-developer=dev-1");
        // The agent's first message is expected to be its client auth request.
        Packet.ClientAuthRequest request = cloud.received.get(0).getClientAuthRequest();
        assertThat(request.getAgentType()).isEqualTo(Packet.AgentType.AUTH);
        assertThat(request.getClientId()).isEqualTo("agent-7");
        assertThat(request.getClientRandomNum()).isEqualTo(AgentWebSocketHandler.AGENT_RANDOM_NUM);
        assertThat(request.getClientVersion()).isNotEmpty();
    }

    @Test
    @Order(2)
    void sendsHeartbeats() {
        // Waits up to 12 seconds for at least one heartbeat to reach the stub.
        await().atMost(Duration.ofSeconds(12)).until(() -> count(Packet.MessageType.HEART_BEAT) > 0);
        Packet.HeartBeat beat = cloud.received.stream().filter(m -> m.getType() == Packet.MessageType.HEART_BEAT)
                .findFirst().orElseThrow().getHeartBeat();
        assertThat(beat.getClientId()).isEqualTo("agent-7");
        assertThat(beat.getClientRandomNum()).isEqualTo(AgentWebSocketHandler.AGENT_RANDOM_NUM);
    }

    @Test
    @Order(3)
    void answersAdLoginRequests() throws Exception {
        Packet.AdAuthResult alice = cloud.sendAdAuthRequest("alice", "Alice-Pass1").get(10, TimeUnit.SECONDS);
        assertThat(alice.getSuccess()).isTrue();
        Map<String, String> attributes = alice.getUser().getAttributesMap();
        // The expected objectGUID is what getGuidAsString produces for bytes 0x01..0x10: the first
        // three groups are byte-reversed and the last two keep their order.
        assertThat(attributes).containsEntry("mail", "alice@example.com")
                .containsEntry("objectGUID", "04030201-0605-0807-090a-0b0c0d0e0f10")
                .doesNotContainKey("memberOf");

        // A wrong password should map through BadCredentialsException to BAD_CREDENTIALS. Each
        // request must get its own request id.
        Packet.AdAuthResult wrong = cloud.sendAdAuthRequest("alice", "wrong").get(10, TimeUnit.SECONDS);
        assertThat(wrong.getSuccess()).isFalse();
        assertThat(wrong.getError()).isEqualTo("BAD_CREDENTIALS");
        assertThat(wrong.getRequestId()).isNotEqualTo(alice.getRequestId());

        // A disabled account should map through DisabledException to ACCOUNT_DISABLED.
        Packet.AdAuthResult disabled = cloud.sendAdAuthRequest("carol@example.com", "Carol-Pass1").get(10, TimeUnit.SECONDS);
        assertThat(disabled.getError()).isEqualTo("ACCOUNT_DISABLED");
    }

    @Test
    @Order(4)
    void answersAdLoginOverHttp() {
        // withBasicAuth sends "bob:Bob-Pass1" Base64-encoded in the Authorization header, which
        // the controller decodes. The ADUser fields come back as the userName and details keys.
        Map<?, ?> user = http.withBasicAuth("bob", "Bob-Pass1").getForObject("/authentication/ad", Map.class);
        assertThat(user.get("userName")).isEqualTo("bob");
        assertThat(((Map<?, ?>) user.get("details")).get("displayName")).isEqualTo("Bob Jones");
    }

    @Test
    @Order(5)
    void reportsStatus() {
        assertThat(http.getForObject("/status/client", String.class)).isEqualTo("ok");
    }

    @Test
    @Order(6)
    void reconnectsAndRegistersAgainWhenTheServerComesBack() {
        // Stopping the stub should drop the connection within 5 seconds. After the restart, the
        // agent has 15 seconds to reconnect.
        cloud.stop();
        await().atMost(Duration.ofSeconds(5)).until(() -> !handler.isConnected());
        cloud.start();
        await().atMost(Duration.ofSeconds(15)).until(handler::isConnected);
        // The test expects received to still hold the first registration, so a second one brings
        // the count to exactly 2.
        assertThat(count(Packet.MessageType.CLIENT_AUTH_REQUEST)).isEqualTo(2);
    }

    private static long count(Packet.MessageType type) {
        return cloud.received.stream().filter(m -> m.getType() == type).count();
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port. The socket is closed before the number is
        // returned, leaving the port free for the stub.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
