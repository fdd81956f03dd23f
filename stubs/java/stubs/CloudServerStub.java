/*
 * Stand-in for the cloud identity server, which can't be had here: a WebSocket server that accepts
 * the agent's registration when its id and secret match, prints its heartbeats, and sends it AD
 * login requests, printing the answers.
 */
package stubs;

import com.ixvifen.bcidaas.bridge.api.Packet;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xnio.Pooled;

public class CloudServerStub {

    private final int port;
    private final String clientId;
    private final String clientSecret;
    private final AtomicInteger requestIds = new AtomicInteger();
    private final Map<Integer, CompletableFuture<Packet.AdAuthResult>> pending = new ConcurrentHashMap<>();
    private Undertow server;
    private volatile WebSocketChannel agent;

    /** Each handshake's Authorization and X-developer headers, and each message received. */
    public final List<String> handshakes = new CopyOnWriteArrayList<>();
    public final List<Packet.Message> received = new CopyOnWriteArrayList<>();

    public CloudServerStub(int port, String clientId, String clientSecret) {
        this.port = port;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Listens on ws://localhost:port/agent. */
    public void start() {
        server = Undertow.builder().addHttpListener(port, "localhost")
                .setHandler(Handlers.path().addPrefixPath("/agent", Handlers.websocket(this::connected))).build();
        server.start();
        System.out.println("cloud server stand-in listening on ws://localhost:" + port + "/agent");
    }

    /** Stops listening and drops the agent's connection. */
    public void stop() {
        server.stop();
        agent = null;
    }

    /** Sends the connected agent an AD_AUTH_REQUEST; completes with its AD_AUTH_RESPONSE. */
    public CompletableFuture<Packet.AdAuthResult> sendAdAuthRequest(String userName, String password) {
        WebSocketChannel channel = agent;
        if (channel == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no agent is registered"));
        }
        int requestId = requestIds.incrementAndGet();
        CompletableFuture<Packet.AdAuthResult> result = new CompletableFuture<>();
        pending.put(requestId, result);
        Packet.Message.Builder request = Packet.Message.newBuilder().setType(Packet.MessageType.AD_AUTH_REQUEST);
        request.getAdAuthRequestBuilder().setRequestId(requestId).setUserName(userName).setPassword(password);
        send(channel, request.build());
        return result;
    }

    private void connected(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String headers = "Authorization=" + exchange.getRequestHeader("Authorization")
                + " X-developer=" + exchange.getRequestHeader("X-developer");
        handshakes.add(headers);
        System.out.println("handshake " + headers);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullBinaryMessage(WebSocketChannel channel, BufferedBinaryMessage message) throws IOException {
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    received(channel, Packet.Message.parseFrom(WebSockets.mergeBuffers(data.getResource())));
                } finally {
                    data.free();
                }
            }
        });
        channel.resumeReceives();
    }

    private void received(WebSocketChannel channel, Packet.Message message) {
        received.add(message);
        switch (message.getType()) {
            case CLIENT_AUTH_REQUEST -> {
                Packet.ClientAuthRequest request = message.getClientAuthRequest();
                boolean accepted = clientId.equals(request.getClientId()) && clientSecret.equals(request.getClientSecret());
                System.out.println("registration of " + request.getClientId() + ": agent type " + request.getAgentType()
                        + ", version " + request.getClientVersion() + ", random number " + request.getClientRandomNum()
                        + (accepted ? ": accepted" : ": refused"));
                Packet.Message.Builder response = Packet.Message.newBuilder().setType(Packet.MessageType.CLIENT_AUTH_RESPONSE);
                response.getClientAuthResultBuilder().setSuccess(accepted).setError(accepted ? "" : "invalid client id or secret");
                if (accepted) {
                    agent = channel;
                }
                send(channel, response.build());
            }
            case HEART_BEAT -> System.out.println("heartbeat from " + message.getHeartBeat().getClientId()
                    + ", random number " + message.getHeartBeat().getClientRandomNum());
            case AD_AUTH_RESPONSE -> {
                Packet.AdAuthResult result = message.getAdAuthResult();
                System.out.println("AD login response: success " + result.getSuccess() + ", request id " + result.getRequestId()
                        + ", error " + result.getError() + ", attributes " + result.getUser().getAttributesMap());
                CompletableFuture<Packet.AdAuthResult> future = pending.remove(result.getRequestId());
                if (future != null) {
                    future.complete(result);
                }
            }
            default -> System.out.println("message " + message.getType());
        }
    }

    private static void send(WebSocketChannel channel, Packet.Message message) {
        WebSockets.sendBinary(ByteBuffer.wrap(message.toByteArray()), channel, null);
    }
}
