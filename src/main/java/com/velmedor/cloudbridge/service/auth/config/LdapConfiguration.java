package com.velmedor.cloudbridge.service.auth.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * This is to provide necessary properties for LDAP authentication provider
 *
 */
@ConfigurationProperties("authentication.ldap")
@Data
public class LdapConfiguration {

    private boolean enable;
    private String urls;
    private String baseDn;
    private String managerDn;
    private String managerPassword;
    /**
     * These defaults apply when the matching authentication.ldap.* property is unset; each {0} is
     * a placeholder matched against uid.
     */
    private String userSearchBase = "ou=people";
    private String userSearchFilter = "(uid={0})";
    private String dnPatterns = "uid={0},ou=people";
    /**
     * For ldaps URLs: false accepts any server certificate; null or true checks it.
     */
    private Boolean sslCheck;
}
