/*
 * Turns the attributes of the authenticated user's directory entry into authorities keyed by
 * attribute ID. The LDAP provider in AuthConfiguration attaches these authorities to the user.
 */
package com.velmedor.cloudbridge.service.auth;

import com.velmedor.cloudbridge.agent.exception.GetAttributeException;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * create the authority for customer private attributes.
 * Note: Currently, the attribute with multiple values will not be included in the returned attributes.
 */
public class CustomLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {

    @Override
    public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
        Collection<GrantedAuthority> authorities = new ArrayList<>();
        Attributes attributes = userData.getAttributes();
        NamingEnumeration<? extends Attribute> namingEnumerations = attributes.getAll();
        while (namingEnumerations.hasMoreElements()) {
            try {
                Attribute attribute =  namingEnumerations.next();
                // attribute.size() > 1 means there are multiple values, skip them
                if(attribute.size()> 1){
                    // For example, a memberOf attribute listing three groups is dropped entirely
                    // rather than reduced to its first value.
                    continue;
                }
                // attribute.get() returns the single stored value, which may be a String or a
                // byte[].
                authorities.add(new LdapGrantedAuthority(attribute.getID(), attribute.get()));
            } catch (NamingException e) {
                // A failure on any attribute propagates out of the populator instead of returning
                // a partial list.
                throw new GetAttributeException("Could not get attribute from " + namingEnumerations, e);
            }
        }
        return authorities;
    }
}
