package com.velmedor.cloudbridge.service.auth;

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
 * Turns each single-valued LDAP attribute into one authority, with the attribute ID as key and its
 * single value as value. AdAuthenticationService later reads these as the user's details.
 */
public class CustomLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {
    @Override
    public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
        Collection<GrantedAuthority> authorities = new ArrayList<>();
        Attributes attributes = userData.getAttributes();
        NamingEnumeration<? extends Attribute> namingEnumerations = attributes.getAll();
        while (namingEnumerations.hasMoreElements()){
            try {
                Attribute attribute = namingEnumerations.next();
                if(attribute.size() > 1){
                    // multi valued attributes are skipped
                    continue;
                }
                authorities.add(new LdapGrantedAuthority(attribute.getID(),attribute.get()));
            } catch (NamingException e) {
               // One unreadable attribute aborts the whole lookup rather than skipping just that
               // attribute.
               throw new RuntimeException("Could not get attribute from "+namingEnumerations,e);
            }
        }
        return authorities;
    }
}
