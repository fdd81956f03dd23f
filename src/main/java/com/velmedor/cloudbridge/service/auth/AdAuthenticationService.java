/*
 * Answers AD authentication requests that arrive as WebSocket messages. ProcessMessage passes the
 * user name and password to the optional AD provider and turns the principal's authorities into a
 * flat attribute map. It then sends an AD_AUTH_RESPONSE carrying the request id with either those
 * attributes or an error code. Exceptions are caught and translated through ExceptionToErrorMap,
 * so a reply is sent on failure as well. Two static helpers convert the 16-byte objectGUID between
 * its raw and hyphenated text forms, each undoing the other.
 */
package com.velmedor.cloudbridge.service.auth;

import com.ixvifen.bcidaas.bridge.api.Packet;
import com.ixvifen.bcidaas.bridge.api.exception.AuthenticationError;
import com.ixvifen.bcidaas.bridge.api.object.ADUser;
import com.velmedor.cloudbridge.agent.session.MessageSender;
import com.velmedor.cloudbridge.agent.websocket.handler.MessageHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.CommunicationException;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapUserDetailsImpl;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

@Slf4j
@Component
public class AdAuthenticationService implements MessageHandler<Packet.AdAuthRequest> {

    /**
     * Present only when authentication.ad.enable is "true". When it is null, adAuthentication
     * throws UnsupportedOperationException, which is reported as AD_AUTH_NOT_SUPPORTED.
     */
    @Autowired(required = false)
    ActiveDirectoryLdapAuthenticationProvider provider;

    public Packet.MessageType getSupportedMessageType() {
        return Packet.MessageType.AD_AUTH_REQUEST;
    }

    @Override
    public Packet.AdAuthRequest getMessage(Packet.Message message) {
        return message.getAdAuthRequest();
    }

    /**
     * Looked up by the exception's exact class, so a subclass of a listed exception is not matched
     * and is reported as UNKNOWN_ERROR.
     */
    public static final Map<Class<? extends Exception>, AuthenticationError> ExceptionToErrorMap
            = new HashMap<>();

    static {
        ExceptionToErrorMap.put(BadCredentialsException.class, AuthenticationError.BAD_CREDENTIALS);
        ExceptionToErrorMap.put(DisabledException.class, AuthenticationError.ACCOUNT_DISABLED);
        ExceptionToErrorMap.put(LockedException.class, AuthenticationError.ACCOUNT_LOCKED);
        ExceptionToErrorMap.put(AccountExpiredException.class, AuthenticationError.ACCOUNT_EXPIRED);
        ExceptionToErrorMap.put(CredentialsExpiredException.class, AuthenticationError.ACCOUNT_EXPIRED);
        ExceptionToErrorMap.put(CommunicationException.class, AuthenticationError.AD_NETWORK_ERROR);
        ExceptionToErrorMap.put(UnsupportedOperationException.class, AuthenticationError.AD_AUTH_NOT_SUPPORTED);
        ExceptionToErrorMap.put(UnknownHostException.class, AuthenticationError.AD_NETWORK_ERROR);
    }



    @Override
    public void ProcessMessage(WebSocketSession session, Packet.AdAuthRequest message) throws  IOException{
        log.debug("ad authentication request for user {}", message.getUserName());
        final Packet.Message.Builder messageBuilder = Packet.Message.newBuilder();
        messageBuilder.setType(Packet.MessageType.AD_AUTH_RESPONSE);
        // Any failure, including a missing provider or a failed cast of the principal, is caught
        // so the reply still goes out with success false.
        try {
            ADUser adUser = adAuthentication(message.getUserName(), message.getPassword());
            messageBuilder.getAdAuthResultBuilder()
                    .setSuccess(true)
                    .setRequestId(message.getRequestId())
                    .getUserBuilder().putAllAttributes(adUser.getDetails());
            log.debug("ad authentication request for user {} success", message.getUserName());
        }catch (Exception e) {
            authenticationError(message.getRequestId(), message.getUserName(), messageBuilder, e);
        }
        MessageSender.sendMessageSync(session, messageBuilder.build());
    }

    public ADUser adAuthentication(String username, String password) {
        if(null == provider){
            throw new UnsupportedOperationException("ad authentication not supported");
        }
       Authentication authentication = new UsernamePasswordAuthenticationToken(username, password);
       Authentication result = provider.authenticate(authentication);
       // The cast assumes the provider's context mapper produced an LdapUserDetailsImpl; any other
       // principal type throws ClassCastException, reported as UNKNOWN_ERROR.
       LdapUserDetailsImpl ldapUserDetailsImpl = (LdapUserDetailsImpl)result.getPrincipal();
       return getADUserFromLdapUser(ldapUserDetailsImpl);
    }

    /**
     * Unmapped exception classes fall back to UNKNOWN_ERROR. The reply carries only the numeric
     * error code, while the log keeps the full exception.
     */
    private void authenticationError(int requestId, String userName, Packet.Message.Builder messageBuilder, Exception e) {
        AuthenticationError error = ExceptionToErrorMap.get(e.getClass());
        if(error == null){
            error = AuthenticationError.UNKNOWN_ERROR;
        }
        messageBuilder.getAdAuthResultBuilder()
                .setSuccess(false)
                .setRequestId(requestId)
                .setError(error.getCode());
        log.error("ad authentication request {} for user {} failed with error {}", requestId, userName, error, e);
    }

    private ADUser getADUserFromLdapUser(LdapUserDetailsImpl ldapUserDetails){
        ADUser adUser = new ADUser();
        adUser.setUserName(ldapUserDetails.getUsername());
        Map<String, String> map = new HashMap<>();
        // Each authority must be an LdapGrantedAuthority. Binary values other than objectGUID,
        // such as objectSid, are dropped, and objectGUID becomes its text form. Every other value
        // is cast to String, so a value of another type fails the whole request. A repeated key
        // keeps the last value.
        ldapUserDetails.getAuthorities().stream().forEach(grantedAuthority -> {
            LdapGrantedAuthority authority = (LdapGrantedAuthority)grantedAuthority;
            Object value = authority.getValue();
            if(value instanceof byte[]){
                if(!"objectGUID".equals(authority.getKey())){
                    return;
                }
                // objectGUID is byte[], Spring Ldap will convert objectGUID to string with some special characters. So decode it from Spring Ldap byte[].
                value = getGuidAsString((byte[])value);
            }
            map.put(authority.getKey(), (String)value);
        });
        adUser.setDetails(map);
        return adUser;
    }


    /**
     * Needs at least 16 bytes. The first three groups are written with their bytes reversed (3..0,
     * 5..4, 7..6) and the last two in stored order, so leading bytes 01 02 03 04 give text
     * starting "04030201-".
     */
    public static String getGuidAsString(byte[] guid) {
        StringBuilder res = new StringBuilder();

        res.append(addLeadingZero(guid[3] & 0xff));
        res.append(addLeadingZero(guid[2] & 0xff));
        res.append(addLeadingZero(guid[1] & 0xff));
        res.append(addLeadingZero(guid[0] & 0xff));
        res.append("-");
        res.append(addLeadingZero(guid[5] & 0xff));
        res.append(addLeadingZero(guid[4] & 0xff));
        res.append("-");
        res.append(addLeadingZero(guid[7] & 0xff));
        res.append(addLeadingZero(guid[6] & 0xff));
        res.append("-");
        res.append(addLeadingZero(guid[8] & 0xff));
        res.append(addLeadingZero(guid[9] & 0xff));
        res.append("-");
        res.append(addLeadingZero(guid[10] & 0xff));
        res.append(addLeadingZero(guid[11] & 0xff));
        res.append(addLeadingZero(guid[12] & 0xff));
        res.append(addLeadingZero(guid[13] & 0xff));
        res.append(addLeadingZero(guid[14] & 0xff));
        res.append(addLeadingZero(guid[15] & 0xff));
        return res.toString();
    }

    /**
     * UUID.fromString parses the text in big-endian order, and the same swaps as in
     * getGuidAsString are applied, so getGuidAsByteArray(getGuidAsString(b)) equals b. Malformed
     * text throws IllegalArgumentException.
     */
    public static byte[] getGuidAsByteArray(final String GUID) {
        UUID uuid = UUID.fromString(GUID);
        ByteBuffer buff = ByteBuffer.wrap(new byte[16]);
        buff.putLong(uuid.getMostSignificantBits());
        buff.putLong(uuid.getLeastSignificantBits());
        return new byte[]{buff.get(3), buff.get(2), buff.get(1), buff.get(0),buff.get(5), buff.get(4), buff.get(7), buff.get(6),buff.get(8), buff.get(9), buff.get(10), buff.get(11),buff.get(12), buff.get(13), buff.get(14), buff.get(15)};
    }

    /**
     * Pads values 0 to 15 to two hex digits, so 10 gives "0a" and 171 gives "ab". Callers mask
     * with 0xff, which keeps k within 0..255.
     */
    private static String addLeadingZero(int k) {
        return (k <= 0xF) ? "0" + Integer.toHexString(k) : Integer.toHexString(k);
    }

}
