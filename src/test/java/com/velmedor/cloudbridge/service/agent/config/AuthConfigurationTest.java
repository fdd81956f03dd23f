/*
 * Starts AuthConfiguration in a bare Spring context against an in-memory directory and checks the
 * LDAP provider it builds from the authentication.ldap properties, or the failure it raises.
 * defaultSearch sets only the connection and manager credentials; context adds a sAMAccountName
 * search under cn=Users. All tests share one server, so entries that one test adds stay there for
 * the rest.
 */
package com.velmedor.cloudbridge.service.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.velmedor.cloudbridge.service.auth.LdapGrantedAuthority;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

import stubs.ActiveDirectoryStub;

class AuthConfigurationTest {

    /**
     * Its port is known only after startDirectory runs, so each test appends the URL to the runner
     * itself.
     */
    static InMemoryDirectoryServer directory;

    /** The LDAP provider with LdapConfiguration's default search base, filter and DN pattern. */
    final ApplicationContextRunner defaultSearch = new ApplicationContextRunner()
            .withUserConfiguration(AuthConfiguration.class)
            .withPropertyValues("authentication.ldap.enable=true", "authentication.ldap.base-dn=dc=example,dc=com",
                    "authentication.ldap.manager-dn=cn=Bob Jones,cn=Users,dc=example,dc=com", "authentication.ldap.manager-password=Bob-Pass1");

    final ApplicationContextRunner context = defaultSearch.withPropertyValues(
            "authentication.ldap.user-search-base=cn=Users", "authentication.ldap.user-search-filter=(sAMAccountName={0})");

    @BeforeAll
    static void startDirectory() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getListenPort.
        directory = ActiveDirectoryStub.start(0);
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    void ldapProviderIsBuiltFromItsSettingsAndGivesSingleValuedAttributes() {
        context.withPropertyValues("authentication.ldap.urls=ldap://127.0.0.1:" + directory.getListenPort()).run(agent -> {
            assertThat(agent).doesNotHaveBean(ActiveDirectoryLdapAuthenticationProvider.class);
            Authentication alice = agent.getBean(LdapAuthenticationProvider.class)
                    .authenticate(new UsernamePasswordAuthenticationToken("alice", "Alice-Pass1"));
            // Authorities come back as LdapGrantedAuthority entries keyed by attribute name; mail,
            // displayName and objectGUID must be present and memberOf must be absent.
            assertThat(alice.getAuthorities().stream().map(a -> ((LdapGrantedAuthority) a).getKey()).collect(Collectors.toSet()))
                    .contains("mail", "displayName", "objectGUID").doesNotContain("memberOf");
        });
    }

    @Test
    void defaultSearchFindsPeopleByUidUnderOuPeople() throws Exception {
        // Entries added here stay in the shared directory; dave sits two levels below ou=people,
        // so the default search must reach below its first level.
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=staff,ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: staff");
        directory.add("dn: uid=dave,ou=staff,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dave",
                "cn: Dave", "sn: Dave", "userPassword: Dave-Pass1");
        // Only urls is added, so no search base or filter is set, and the defaults alone must find
        // dave.
        defaultSearch.withPropertyValues("authentication.ldap.urls=ldap://127.0.0.1:" + directory.getListenPort())
                .run(agent -> assertThat(agent.getBean(LdapAuthenticationProvider.class)
                        .authenticate(new UsernamePasswordAuthenticationToken("dave", "Dave-Pass1")).getName()).isEqualTo("dave"));
    }

    @Test
    void malformedOrMixedUrlsStopTheStart() {
        context.withPropertyValues("authentication.ldap.urls=ldap://ad-host:389").run(agent ->
                assertThat(agent).getFailure().hasRootCauseInstanceOf(IllegalArgumentException.class)
                        .hasRootCauseMessage("urls is invalid"));
        // A list that mixes ldap and ldaps gets its own message, separate from the invalid-URL
        // one.
        context.withPropertyValues("authentication.ldap.urls=ldap://a.example.com,ldaps://b.example.com").run(agent ->
                assertThat(agent).getFailure().hasRootCauseInstanceOf(IllegalArgumentException.class)
                        .hasRootCauseMessage("The url is not all ldaps or ldap"));
    }
}
