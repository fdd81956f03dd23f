package com.velmedor.cloudbridge.agent.config;

import com.velmedor.cloudbridge.agent.websocket.AgentWebSocketHandler;
import com.velmedor.cloudbridge.agent.websocket.ReconnectHandler;
import com.velmedor.cloudbridge.service.auth.CustomLdapAuthoritiesPopulator;
import com.velmedor.cloudbridge.service.auth.LdapUserDetailsMapper;
import com.velmedor.cloudbridge.service.auth.config.AdConfiguration;
import com.velmedor.cloudbridge.service.auth.config.LdapConfiguration;

import io.undertow.server.DefaultByteBufferPool;
import io.undertow.servlet.util.DefaultClassIntrospector;
import io.undertow.websockets.jsr.ServerWebSocketContainer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.web.socket.client.WebSocketConnectionManager;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Xnio;
import org.xnio.XnioWorker;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({AgentConfiguration.class, AdConfiguration.class, LdapConfiguration.class})
public class BeanConfiguration {
    @Bean
    @ConditionalOnProperty(name = "authentication.ad.enable", havingValue = "true")
    ActiveDirectoryLdapAuthenticationProvider activeDirectoryLdapAuthenticationProvider(AdConfiguration configuration) {
        ActiveDirectoryLdapAuthenticationProvider provider = new ActiveDirectoryLdapAuthenticationProvider(configuration.getDomain(),
                configuration.getUrls(), configuration.getRootDn());
        provider.setSearchFilter(configuration.getSearchFilter());
        provider.setUserDetailsContextMapper(new LdapUserDetailsMapper());
        Map<String, Object> env = new HashMap<>();
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        provider.setContextEnvironmentProperties(env);
        provider.setConvertSubErrorCodesToExceptions(true);
        return provider;
    }

    @Bean
    @ConditionalOnProperty(name = "authentication.ldap.enable", havingValue = "true")
    LdapAuthenticationProvider ldapAuthenticationProvider(LdapConfiguration configuration) {
        return new LdapAuthenticationProvider(getLdapAuthenticator(configuration), new CustomLdapAuthoritiesPopulator());
    }

    @Bean
    public WebSocketConnectionManager wsConnectionManager(AgentConfiguration configuration, AgentWebSocketHandler handler) {
        StandardWebSocketClient client = new StandardWebSocketClient(getServerWebSocketContainer());
        client.getUserProperties().put("io.undertow.websocket.CONNECT_TIMEOUT", 10);
        WebSocketConnectionManager manager = new WebSocketConnectionManager(client, handler, configuration.getServerAddress());
        manager.setAutoStartup(false); // will start later manually
        manager.getHeaders().setBasicAuth(configuration.getAgentId(), configuration.getAgentSecret());
        return manager;
    }

    private ServerWebSocketContainer getServerWebSocketContainer() {
        boolean directBuffers = Boolean.getBoolean("io.undertow.websockets.direct-buffers");
        boolean invokeInIoThread = Boolean.getBoolean("io.undertow.websockets.invoke-in-io-thread");

        final DefaultByteBufferPool pool = new DefaultByteBufferPool(directBuffers, 1024, 100, 12);

        return new ServerWebSocketContainer(DefaultClassIntrospector.INSTANCE::createInstanceFactory,
                this.getClass().getClassLoader(),
                new Supplier<XnioWorker>() {
                    volatile XnioWorker worker;

                    @Override
                    public XnioWorker get() {
                        if (worker == null) {
                            // lazily create the worker once (double-checked locking)
                            synchronized (this) {
                                if (worker == null) {
                                    try {
                                        worker = Xnio.getInstance().createWorker(OptionMap.create(Options.THREAD_DAEMON, true));
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        }
                        return worker;
                    }
                }, pool,
                Collections.emptyList(),
                !invokeInIoThread, null, new ReconnectHandler());
    }

    private LdapAuthenticator getLdapAuthenticator(LdapConfiguration configuration) {
        List<String> urls = Arrays.asList(configuration.getUrls().split(","));
        String[] dnPatterns = null;
        if (configuration.getDnPatterns() != null && !configuration.getDnPatterns().isEmpty()) {
            if (configuration.getDnPatterns().contains("\"")) {
                dnPatterns = configuration.getDnPatterns().split("\\|\\|");
            } else {
                dnPatterns = new String[]{configuration.getDnPatterns()};
            }
        }
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(urls, configuration.getBaseDn());
        contextSource.setUserDn(configuration.getManagerDn());
        contextSource.setPassword(configuration.getManagerPassword());
        contextSource.afterPropertiesSet();

        AbstractLdapAuthenticator ldapAuthenticator = new BindAuthenticator(contextSource);
        if (configuration.getUserSearchFilter() != null && !configuration.getUserSearchFilter().isEmpty()) {
            FilterBasedLdapUserSearch userSearch = new FilterBasedLdapUserSearch(configuration.getUserSearchBase(), configuration.getUserSearchFilter(), contextSource);
            userSearch.setSearchSubtree(true);
            userSearch.setSearchTimeLimit(1000);
            userSearch.setDerefLinkFlag(true);
            ldapAuthenticator.setUserSearch(userSearch);
        }


        if (dnPatterns != null) {
            ldapAuthenticator.setUserDnPatterns(dnPatterns);
        }

        return ldapAuthenticator;
    }
}
