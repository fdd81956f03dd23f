/*
 * Builds the agent's outbound WebSocket connection manager and its thread pools as Spring beans.
 * The manager uses a standard client on top of an Undertow container whose XNIO worker is created
 * lazily on first use. It adds a TLS 1.2 context and carries Basic credentials and an optional
 * developer header, all taken from AgentConfiguration. Auto-startup is off, so the connection
 * opens only when something calls start on the manager. A two-thread scheduler and a fixed
 * sixteen-thread executor are also exposed for agent tasks and handler work.
 */
package com.velmedor.cloudbridge.agent.config;

import com.ixvifen.bcidaas.common.util.SecureRandomUtils;
import com.velmedor.cloudbridge.agent.exception.CreateWorkerException;
import com.velmedor.cloudbridge.agent.websocket.AgentWebSocketHandler;
import com.velmedor.cloudbridge.agent.websocket.ReconnectHandler;

import io.undertow.server.DefaultByteBufferPool;
import io.undertow.servlet.util.DefaultClassIntrospector;
import io.undertow.websockets.jsr.ServerWebSocketContainer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.client.WebSocketConnectionManager;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Xnio;
import org.xnio.XnioWorker;

@Slf4j
@EnableConfigurationProperties(AgentConfiguration.class)
@Configuration(proxyBeanMethods = false)
public class BeanConfiguration {

    @Bean
    public WebSocketConnectionManager wsConnectionManager(AgentConfiguration configuration, AgentWebSocketHandler handler) {
        System.setProperty("disablePrivateIp", "false");
        StandardWebSocketClient client = new StandardWebSocketClient(getServerWebSocketContainer());
        client.getUserProperties().put("io.undertow.websocket.CONNECT_TIMEOUT", 30); // 连接超时 30秒
        try {
            // Any failure while building the TLS context is only logged, so the manager is still
            // created, just without the SSL_CONTEXT user property.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            SecureRandomUtils secureRandomUtils = new SecureRandomUtils();
            secureRandomUtils.setAlgorithm("NativePRNGBlocking");
            boolean isWindows = System.getProperty("os.name").startsWith("Windows");
            if (isWindows) {
                secureRandomUtils.setAlgorithm("Windows-PRNG");
            }
            // Null key and trust managers make the context fall back to the JVM's default ones.
            ctx.init(null, null, SecureRandomUtils.getInstance());
            client.getUserProperties().put("io.undertow.websocket.SSL_CONTEXT", ctx);
            log.info("set ssl context success");
        } catch (Exception ex) {
            log.error("init SSLContext failed", ex);
        }
        WebSocketConnectionManager manager = new WebSocketConnectionManager(client, handler, configuration.getServerAddress());
        // Keeps Spring from connecting at context startup; the connection starts only when start
        // is called on this bean.
        manager.setAutoStartup(false);
        // The agent id and secret travel as an HTTP Basic Authorization header on the handshake
        // request.
        manager.getHeaders().setBasicAuth(configuration.getAgentId(), configuration.getAgentSecret());
        // The X-developer header is sent only when a developer value is configured and non-empty.
        if (StringUtils.isNotEmpty(configuration.getDeveloper())) {
            manager.getHeaders().put("X-developer", List.of(configuration.getDeveloper()));
        }
        return manager;
    }

    private ServerWebSocketContainer getServerWebSocketContainer() {
        // Boolean.getBoolean reads JVM system properties, so both flags are false unless set to
        // "true", for example with -D.
        boolean directBuffers = Boolean.getBoolean("io.undertow.websockets.direct-buffers");
        boolean invokeInIoThread = Boolean.getBoolean("io.undertow.websockets.invoke-in-io-thread");
        // The pool hands out 1024-byte buffers, keeps up to 100 pooled and 12 cached per thread,
        // and uses heap buffers unless the direct flag is set.
        DefaultByteBufferPool pool = new DefaultByteBufferPool(directBuffers, 1024, 100, 12);
        return new ServerWebSocketContainer(DefaultClassIntrospector.INSTANCE::createInstanceFactory,
                getClass().getClassLoader(), new Supplier<>() {
            // Double-checked locking on this volatile field creates at most one XNIO worker, on
            // the first get call rather than when the container is built.
            volatile XnioWorker worker;

            @Override
            public XnioWorker get() {
                if (worker == null) {
                    synchronized (this) {
                        if (worker == null) {
                            try {
                                // Daemon worker threads do not keep the JVM alive on their own; an
                                // IOException here reaches the caller as CreateWorkerException.
                                worker = Xnio.getInstance().createWorker(OptionMap.create(Options.THREAD_DAEMON, true));
                            } catch (IOException e) {
                                throw new CreateWorkerException(e);
                            }
                        }
                    }
                }
                return worker;
            }
        }, pool, Collections.emptyList(), !invokeInIoThread, null, new ReconnectHandler());
    }

    @Bean
    public ThreadPoolTaskScheduler agentThreadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // Two threads mean at most two scheduled agent tasks run at the same time.
        threadPoolTaskScheduler.setPoolSize(2);
        threadPoolTaskScheduler.setThreadGroupName("agent");
        threadPoolTaskScheduler.setThreadNamePrefix("agent-task-pool-");
        // Initializing here makes the scheduler usable as soon as the bean is returned.
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }

    @Bean
    public ThreadPoolTaskExecutor agentWebSocketHandlerExecutor() {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setThreadPriority(5);
        // With core and max both at 16, the pool stays at 16 threads and extra tasks wait in the
        // queue.
        taskExecutor.setCorePoolSize(16);
        taskExecutor.setMaxPoolSize(16);
        taskExecutor.setKeepAliveSeconds(60);
        // On shutdown, queued and running handler tasks are allowed to finish before the pool
        // stops.
        taskExecutor.setWaitForTasksToCompleteOnShutdown(true);
        taskExecutor.setDaemon(true);
        taskExecutor.setThreadNamePrefix("AgentWebSocketHandler-");
        taskExecutor.initialize();
        return taskExecutor;
    }
}
