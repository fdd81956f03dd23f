/*
 * Sends a heartbeat from the agent to the server over a WebSocket every ten seconds. execute()
 * schedules a HeartBeatTask on the injected scheduler with a cron trigger and keeps the returned
 * future in the shared schedule field, which stop() cancels. Each run builds a HEART_BEAT packet
 * carrying the configured agent id and the handler's random number, then sends it synchronously.
 * When the session is null or closed, the task cancels its own schedule.
 */
package com.velmedor.cloudbridge.agent.task;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.velmedor.cloudbridge.agent.config.AgentConfiguration;
import com.velmedor.cloudbridge.agent.session.MessageSender;
import com.velmedor.cloudbridge.agent.websocket.AgentWebSocketHandler;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

/**
 * Agent -> server heartbeat
 */
@Component
public class FixedHearBeatTask {
    private static final Logger log = LoggerFactory.getLogger(FixedHearBeatTask.class);

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires at
     * seconds 0, 10, 20, 30, 40 and 50 of every minute.
     */
    private static final String cron = "*/10 * * * * ?";
    private ScheduledFuture<?> schedule;

    @Resource
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Schedules the heartbeat task on the cron trigger.
     *
     * @param session
     * @param configuration
     */
    public void execute(WebSocketSession session, AgentConfiguration configuration) {
        // Only the latest future is kept in schedule, so stop() cancels just the task started by
        // the most recent execute call.
        schedule = threadPoolTaskScheduler.schedule(new HeartBeatTask(session, configuration), new CronTrigger(cron));
    }

    public void stop() {
        if (schedule != null) {
            schedule.cancel(true);
        }
        log.debug("FixedHearBeatTask Stopped");
    }

    class HeartBeatTask implements Runnable {
        private WebSocketSession session;
        private AgentConfiguration configuration;

        HeartBeatTask(WebSocketSession session, AgentConfiguration configuration) {
            this.session = session;
            this.configuration = configuration;
        }

        @Override
        public void run() {
            try {
                if (null != session && session.isOpen()) {
                    Packet.Message.Builder builder = Packet.Message.newBuilder();
                    builder.setType(Packet.MessageType.HEART_BEAT).getHeartBeatBuilder()
                            .setClientId(configuration.getAgentId())
                            .setClientRandomNum(AgentWebSocketHandler.AGENT_RANDOM_NUM).build();
                    try {
                        MessageSender.sendMessageSync(session, builder.build());
                        log.debug("Send a heartBeat message to server ");
                    } catch (IOException e) {
                        log.error("send HeatBeat Message to server failed", e);
                    }
                } else {
                    log.info("lost connection, not send the HeatBeat Message");
                    //stop heatBeat
                    stop();
                }
            } catch (Exception e) {
                log.error("FixedHearBeatTask error.", e);
            }
        }
    }
}
