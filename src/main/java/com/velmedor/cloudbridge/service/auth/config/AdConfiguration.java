package com.velmedor.cloudbridge.service.auth.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * This is to provide necessary properties for Microsoft Active Directory authentication provider using ldap connection
 *
 */
@ConfigurationProperties("authentication.ad")
@Data
public class AdConfiguration {

    private boolean enable;
    private String urls;
    private String rootDn;
    private String domain;
    /**
     * Used unless authentication.ad.search-filter overrides it; the {0} placeholder is compared
     * against userPrincipalName.
     */
    private String searchFilter = "(&(objectClass=user)(userPrincipalName={0}))";
}
