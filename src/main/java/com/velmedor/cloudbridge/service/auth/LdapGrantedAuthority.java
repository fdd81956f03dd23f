package com.velmedor.cloudbridge.service.auth;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;

/**
 * One LDAP attribute of a user: its ID and its single value, a String or a byte[].
 */
@Getter
public class LdapGrantedAuthority implements GrantedAuthority {

    private final String key;
    private final Object value;

    public LdapGrantedAuthority(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getAuthority() {
        return key;
    }
}
