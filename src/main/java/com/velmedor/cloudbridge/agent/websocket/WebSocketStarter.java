/*
 * Holds application startup until the agent has authenticated with the server, repeating
 * connection attempts until one succeeds.
 */
package com.velmedor.cloudbridge.agent.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.client.WebSocketConnectionManager;

@Component
public class WebSocketStarter implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(WebSocketStarter.class);

    @Autowired
    WebSocketConnectionManager manager;

    @Autowired
    AgentWebSocketHandler handler;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        while (true){
            log.info("try to connect to server");
            // Stopping first lets the manager be started again on each pass of the loop.
            manager.stop();
            manager.start();
            // Polls once a second for up to 20 seconds. Connected turns true only after client
            // authentication succeeds, so a socket that opens but never authenticates leads to
            // another attempt.
            for (int n = 0;!handler.isConnected() && n < 20;n++){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            if (handler.isConnected()){
                log.info("connect to server success");
                break;
            }
        }
    }
}
