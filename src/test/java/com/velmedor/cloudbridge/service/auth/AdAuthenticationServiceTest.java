/*
 * Tests AdAuthenticationService with a mocked ActiveDirectoryLdapAuthenticationProvider set
 * straight into its provider field. Requests go in as protobuf AD_AUTH_REQUEST messages through
 * getMessage and ProcessMessage, and the answer is captured from a mocked session as a binary
 * AD_AUTH_RESPONSE. The tests also cover the text form of objectGUID and which user attributes
 * reach the result.
 */
package com.velmedor.cloudbridge.service.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixvifen.bcidaas.bridge.api.Packet;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapUserDetailsImpl;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.WebSocketSession;

class AdAuthenticationServiceTest {

    /**
     * Sixteen distinct bytes, so any reordering shows in the string form.
     */
    private static final byte[] GUID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @Test
    void guidStringReversesTheFirstThreeGroupsAndBytesInvertIt() {
        // Trace: bytes 01 02 03 04 become 04030201, 05 06 become 0605 and 07 08 become 0807, while
        // the last eight bytes keep their order as 090a-0b0c0d0e0f10; getGuidAsByteArray must undo
        // exactly this.
        assertThat(AdAuthenticationService.getGuidAsString(GUID)).isEqualTo("04030201-0605-0807-090a-0b0c0d0e0f10");
        assertThat(AdAuthenticationService.getGuidAsByteArray("04030201-0605-0807-090a-0b0c0d0e0f10")).isEqualTo(GUID);
    }

    @Test
    void eachFailureIsAnsweredWithItsErrorCodeAndTheRequestId() throws Exception {
        // The map keys are exception instances, which compare by identity, so the two
        // BadCredentialsException entries don't clash; both expiry kinds map to ACCOUNT_EXPIRED.
        Map<RuntimeException, String> codes = Map.of(
                new BadCredentialsException("x"), "BAD_CREDENTIALS",
                new DisabledException("x"), "ACCOUNT_DISABLED",
                new LockedException("x"), "ACCOUNT_LOCKED",
                new AccountExpiredException("x"), "ACCOUNT_EXPIRED",
                new CredentialsExpiredException("x"), "ACCOUNT_EXPIRED",
                // lookup is by exact class: a subclass is not matched
                new BadCredentialsException("x") { }, "UNKNOWN_ERROR");
        for (Map.Entry<RuntimeException, String> code : codes.entrySet()) {
            // A fresh service and mock for each case keep one case's stubbing from carrying into
            // the next.
            AdAuthenticationService service = new AdAuthenticationService();
            service.provider = mock(ActiveDirectoryLdapAuthenticationProvider.class);
            when(service.provider.authenticate(any())).thenThrow(code.getKey());
            assertThat(answer(service).getError()).as(code.getKey().getClass().getName()).isEqualTo(code.getValue());
        }
        // A service with no provider set must still send a full answer rather than throw.
        Packet.AdAuthResult notSupported = answer(new AdAuthenticationService());
        assertThat(notSupported.getSuccess()).isFalse();
        assertThat(notSupported.getRequestId()).isEqualTo(42);
        assertThat(notSupported.getError()).isEqualTo("AD_AUTH_NOT_SUPPORTED");
    }

    @Test
    void userAttributesKeepOnlyObjectGuidOfTheBinaryOnes() throws Exception {
        // The entry mixes a string, two binary values and a two-valued attribute; only mail and
        // objectGUID, the latter turned into its GUID string, may reach the details.
        DirContextAdapter entry = new DirContextAdapter("cn=alice,dc=example,dc=com");
        entry.setAttributeValue("mail", "alice@example.com");
        entry.setAttributeValue("objectGUID", GUID);
        entry.setAttributeValue("objectSid", new byte[]{1, 5});
        entry.setAttributeValues("memberOf", new Object[]{"cn=a", "cn=b"});
        // The package's own LdapUserDetailsMapper builds the user from the entry, and the cast
        // requires it to return an LdapUserDetailsImpl.
        LdapUserDetailsImpl user = (LdapUserDetailsImpl) new LdapUserDetailsMapper()
                .mapUserFromContext(entry, "alice", List.<GrantedAuthority>of());
        AdAuthenticationService service = new AdAuthenticationService();
        service.provider = mock(ActiveDirectoryLdapAuthenticationProvider.class);
        when(service.provider.authenticate(any())).thenReturn(new UsernamePasswordAuthenticationToken(user, null));

        assertThat(service.adAuthentication("alice", "pw").getDetails()).containsOnly(
                Map.entry("mail", "alice@example.com"), Map.entry("objectGUID", "04030201-0605-0807-090a-0b0c0d0e0f10"));
    }

    /**
     * Builds request id 42 for alice, runs it through getMessage and ProcessMessage, and expects
     * exactly one binary message sent on the session, which must parse as an AD_AUTH_RESPONSE.
     */
    private static Packet.AdAuthResult answer(AdAuthenticationService service) throws Exception {
        WebSocketSession session = mock(WebSocketSession.class);
        Packet.Message.Builder request = Packet.Message.newBuilder().setType(Packet.MessageType.AD_AUTH_REQUEST);
        request.getAdAuthRequestBuilder().setRequestId(42).setUserName("alice").setPassword("pw");
        service.ProcessMessage(session, service.getMessage(request.build()));
        ArgumentCaptor<BinaryMessage> sent = ArgumentCaptor.forClass(BinaryMessage.class);
        verify(session).sendMessage(sent.capture());
        Packet.Message response = Packet.Message.parseFrom(sent.getValue().getPayload());
        assertThat(response.getType()).isEqualTo(Packet.MessageType.AD_AUTH_RESPONSE);
        return response.getAdAuthResult();
    }
}
