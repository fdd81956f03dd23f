package com.velmedor.cloudbridge.service.auth;

import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Gives the user's single-valued attributes as its authorities, as CustomLdapAuthoritiesPopulator
 * builds them, in place of the group authorities that the AD provider loads.
 */
public class LdapUserDetailsMapper extends org.springframework.security.ldap.userdetails.LdapUserDetailsMapper {

    private final CustomLdapAuthoritiesPopulator populator = new CustomLdapAuthoritiesPopulator();

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
                                          Collection<? extends GrantedAuthority> authorities) {
        return super.mapUserFromContext(ctx, username, populator.getGrantedAuthorities(ctx, username));
    }
}
