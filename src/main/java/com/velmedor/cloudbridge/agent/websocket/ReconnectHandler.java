package com.velmedor.cloudbridge.agent.websocket;

import io.undertow.websockets.jsr.WebSocketReconnectHandler;

import java.io.IOException;
import java.net.URI;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*  connection re-establish handler
*/
public class ReconnectHandler implements WebSocketReconnectHandler {
    private static final Logger log = LoggerFactory.getLogger(ReconnectHandler.class);

    /**
     * re-establish time range
     */
    private static long DEFAULT_TIME_WAIT = 5000;
    private static long MAX_TIME_WAIT = 60000;

    /**
     * Counts failed reconnects since the last disconnect. The count from the container is not
     * used.
     */
    private int n;

    /**
     * Invoked by the container when the connection is lost
     *
     * @param closeReason The close reason
     * @param connectionUri The connection URI
     * @param session The session
     * @param disconnectCount The number of times during this re-connection cycle that we have been disconnected
     * @return The time to wait before trying to re-connect
     */
    @Override
    public long disconnected(CloseReason closeReason, URI connectionUri, Session session, int disconnectCount) {
        log.info("connection lost, closeReason: {} ",closeReason.toString());
        // A fresh disconnect restarts the backoff, and the first retry always waits 5 seconds.
        n = 0;
        log.info("connection lost, will reconnect after {} seconds",DEFAULT_TIME_WAIT/1000);
        return DEFAULT_TIME_WAIT;
    }

    /**
     * @param failedCount The number of times we have failed to reconnect

     * @return The time to wait before trying to re-connect
     */
    @Override
    public long reconnectFailed(IOException exception, URI connectionUri,Session session, int failedCount) {
        // Waits are 10 s after the first failure and 20 s after the second, then 60 s for every
        // later failure.
        n++;
        if(n <3 ) {
            log.info("connection lost, will reconnect after {} seconds",(DEFAULT_TIME_WAIT<<n)/1000);
            return DEFAULT_TIME_WAIT<<n;
        }else{
            log.info("connection lost, will reconnect after {} seconds",MAX_TIME_WAIT/1000);
            return MAX_TIME_WAIT;
        }
    }
}
