/*
 * Builds the Spring Security providers that check user credentials against a directory, each
 * registered only when its enable property is "true". The LDAP path first validates the
 * comma-separated URL list. It then builds a context source, with SSL socket settings when the
 * URLs are ldaps, and sets the manager credentials on it. Finally it wraps that source in a bind
 * authenticator that finds users through a search filter, DN patterns, or both. The AD provider is
 * injected optionally into AdAuthenticationService.
 */
package com.velmedor.cloudbridge.service.agent.config;

import com.velmedor.cloudbridge.agent.config.AgentConfiguration;
import com.velmedor.cloudbridge.service.auth.CustomLdapAuthoritiesPopulator;
import com.velmedor.cloudbridge.service.auth.LdapUserDetailsMapper;
import com.velmedor.cloudbridge.service.auth.config.AdConfiguration;
import com.velmedor.cloudbridge.service.auth.config.LdapConfiguration;
import com.velmedor.cloudbridge.service.auth.security.CustomSSLSocketFactory;
import com.velmedor.cloudbridge.service.auth.security.IgnoreSSLCheckSocketFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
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

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({AgentConfiguration.class, AdConfiguration.class, LdapConfiguration.class})
public class AuthConfiguration {
    private Pattern ldapPattern = Pattern.compile("^((ldap|ldaps)?):\\/\\/[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:\\/~+#]*[\\w\\-@?^=%&\\/~+#])?$");

    @Bean
    @ConditionalOnProperty(name = "authentication.ad.enable", havingValue = "true")
    ActiveDirectoryLdapAuthenticationProvider activeDirectoryLdapAuthenticationProvider(AdConfiguration configuration){
        // The provider binds as the user, appending the domain to a name that lacks one, then
        // looks up the entry under the root DN with the filter set below.
        ActiveDirectoryLdapAuthenticationProvider provider = new ActiveDirectoryLdapAuthenticationProvider(configuration.getDomain(),configuration.getUrls(),configuration.getRootDn());
        provider.setSearchFilter(configuration.getSearchFilter());
        provider.setUserDetailsContextMapper(new LdapUserDetailsMapper());
        Map<String, Object> env = new HashMap<>();
        /* keep GUID and SID attribute in binary type, otherwise they will be change to string type */
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        provider.setContextEnvironmentProperties(env);
        // Turns AD sub-error codes in bind failures into specific exceptions such as
        // DisabledException or LockedException, which AdAuthenticationService maps to their own
        // error codes instead of BAD_CREDENTIALS.
        provider.setConvertSubErrorCodesToExceptions(true);
        return provider;
    }

    @Bean
    @ConditionalOnProperty(name = "authentication.ldap.enable", havingValue = "true")
    LdapAuthenticationProvider ldapAuthenticationProvider(LdapConfiguration configuration) {
        return new LdapAuthenticationProvider(getLdapAuthenticator(configuration),new CustomLdapAuthoritiesPopulator());
    }

    /**
     * 支持OpenLDAP、OpenDj的登录认证以及查询
     */
    private LdapAuthenticator getLdapAuthenticator(LdapConfiguration configuration) {
        checkAdLdapUrl(ldapPattern, configuration.getUrls());
        List<String> urls = Arrays.asList(configuration.getUrls().split(","));
        String[] dnPatterns = null;
        // A value containing a double quote is split into several patterns at "||"; any other
        // non-empty value is a single pattern. A null or empty value leaves dnPatterns null, so no
        // patterns are set further down.
        if (configuration.getDnPatterns() != null && !configuration.getDnPatterns().isEmpty()) {
            if (configuration.getDnPatterns().contains("\"")) {
                dnPatterns =  configuration.getDnPatterns().split("\\|\\|");
            } else {
                dnPatterns = new String[]{configuration.getDnPatterns()};
            }
        }
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(urls, configuration.getBaseDn());
        // SSL settings apply only when the list has ldaps and no ldap URLs. The custom SSL socket
        // factory is kept unless sslCheck is explicitly false; a null sslCheck keeps it.
        if(configuration.getUrls().contains("ldaps://") && !configuration.getUrls().contains("ldap://")){
            Map<String, Object> environment = new HashMap<>();
            environment.put("java.naming.security.protocol", "ssl");
            environment.put("java.naming.ldap.factory.socket", CustomSSLSocketFactory.class.getName());
            if (BooleanUtils.isFalse(configuration.getSslCheck())) {
                environment.put("java.naming.ldap.factory.socket", IgnoreSSLCheckSocketFactory.class.getName());
            }
            contextSource.setBaseEnvironmentProperties(environment);
        }
        contextSource.setUserDn(configuration.getManagerDn());
        contextSource.setPassword(configuration.getManagerPassword());
        //LDAP连接初始化
        contextSource.afterPropertiesSet();
        // Authenticates by binding as the user. The user's DN comes from the search, the DN
        // patterns, or both when both are configured.
        AbstractLdapAuthenticator ldapAuthenticator = new BindAuthenticator(contextSource);
        if(configuration.getUserSearchFilter() != null && !configuration.getUserSearchFilter().isEmpty()){
            FilterBasedLdapUserSearch userSearch = new FilterBasedLdapUserSearch(configuration.getUserSearchBase(),configuration.getUserSearchFilter(),contextSource);
            //true 为遍历子树，否则不遍历子树
            userSearch.setSearchSubtree(true);
            //最大查询时间
            userSearch.setSearchTimeLimit(1000);
            // true为可以在服务器中搜索别名
            userSearch.setDerefLinkFlag(true);

            ldapAuthenticator.setUserSearch(userSearch);
        }
        if (dnPatterns != null) {
            ldapAuthenticator.setUserDnPatterns(dnPatterns);
        }
        return ldapAuthenticator;
    }

    private void checkAdLdapUrl(Pattern pattern, String urls) {
        String[] urlArray = StringUtils.split(urls, ",");
        Set<String> schemaSet = new HashSet<>();
        for (String url : urlArray) {
            if (!pattern.matcher(url).matches()) {
                throw new IllegalArgumentException("urls is invalid");
            }
            schemaSet.add(StringUtils.substringBefore(url, "//"));
        }
        if (schemaSet.size() > 1) {
            throw new IllegalArgumentException("The url is not all ldaps or ldap");
        }
    }

}
