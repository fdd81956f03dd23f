package com.velmedor.cloudbridge.service.auth;

import com.ixvifen.bcidaas.bridge.api.object.ADUser;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapUserDetailsImpl;
import org.springframework.stereotype.Component;

@Component
public class AdAuthenticationService {

    @Autowired(required = false)
    ActiveDirectoryLdapAuthenticationProvider provider;

    /**
     * Throws UnsupportedOperationException when no ActiveDirectoryLdapAuthenticationProvider bean
     * exists. Authentication failures propagate as the provider's exceptions.
     */
    public ADUser AdAuthentication(String username, String password){
        if(provider == null){
            throw new UnsupportedOperationException("AD authentication not supported");
        }
        Authentication authentication = new UsernamePasswordAuthenticationToken(username,password);
        Authentication result = provider.authenticate(authentication);
        // Assumes the provider yields LdapUserDetailsImpl principals. Any other principal fails
        // the cast.
        LdapUserDetailsImpl ldapUserDetailsImpl = (LdapUserDetailsImpl) result.getPrincipal();
        return getADUserFromLdapUser(ldapUserDetailsImpl);
    }

    private ADUser getADUserFromLdapUser(LdapUserDetailsImpl ldapUserDetails){
        ADUser adUser = new ADUser();
        adUser.setUserName(ldapUserDetails.getUsername());
        Map<String,String> map = new HashMap<>();
        // Every authority must be an LdapGrantedAuthority, as built by
        // CustomLdapAuthoritiesPopulator. Its value must be a String or a byte[], because anything
        // else fails the String cast.
        ldapUserDetails.getAuthorities().stream().forEach( grantedAuthority -> {
            Object value = ((LdapGrantedAuthority) grantedAuthority).getValue();
            // Any byte[] value is formatted as a GUID, so it must hold at least 16 bytes.
            if(value != null && value instanceof byte[]){
                  value = getGuidAsString((byte[]) value);
            }
            map.put(((LdapGrantedAuthority) grantedAuthority).getKey(),(String)value);
        });
        adUser.setDetails(map);
        return adUser;
    }

    /**
     * The first three groups are byte-reversed and the last two keep their order. Bytes 00 01 ..
     * 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f".
     */
    public static String getGuidAsString(byte[] GUID) {
        StringBuilder res = new StringBuilder();
        res.append(AddLeadingZero(GUID[3] & 0xff));
        res.append(AddLeadingZero(GUID[2] & 0xff));
        res.append(AddLeadingZero(GUID[1] & 0xff));
        res.append(AddLeadingZero(GUID[0] & 0xff));
        res.append("-");
        res.append(AddLeadingZero(GUID[5] & 0xff));
        res.append(AddLeadingZero(GUID[4] & 0xff));
        res.append("-");
        res.append(AddLeadingZero(GUID[7] & 0xff));
        res.append(AddLeadingZero(GUID[6] & 0xff));
        res.append("-");
        // From byte 8 on, the bytes are written in stored order.
        res.append(AddLeadingZero(GUID[8] & 0xff));
        res.append(AddLeadingZero(GUID[9] & 0xff));
        res.append("-");
        res.append(AddLeadingZero(GUID[10] & 0xff));
        res.append(AddLeadingZero(GUID[11] & 0xff));
        res.append(AddLeadingZero(GUID[12] & 0xff));
        res.append(AddLeadingZero(GUID[13] & 0xff));
        res.append(AddLeadingZero(GUID[14] & 0xff));
        res.append(AddLeadingZero(GUID[15] & 0xff));
        return res.toString();
    }

    /**
     * This is the inverse of getGuidAsString. It puts the UUID's big-endian bytes back into the
     * reversed order of the first three groups. Malformed input makes UUID.fromString throw.
     */
    public static byte[] getGuidAsByteArray(final String GUID) {
        final UUID uuid = UUID.fromString(GUID);
        final ByteBuffer buff = ByteBuffer.wrap(new byte[16]);
        buff.putLong(uuid.getMostSignificantBits());
        buff.putLong(uuid.getLeastSignificantBits());
        final byte[] res = {buff.get(3), buff.get(2), buff.get(1), buff.get(0), buff.get(5), buff.get(4), buff.get(7), buff.get(6),
                buff.get(8), buff.get(9), buff.get(10), buff.get(11), buff.get(12), buff.get(13), buff.get(14), buff.get(15)};
        return res;
    }

    /**
     * Pads a byte value from 0 to 255 to two lower-case hex digits. For example, 10 becomes "0a"
     * and 171 becomes "ab".
     */
    private static String AddLeadingZero(int k) {
        return (k <= 0xF) ? "0" + Integer.toHexString(k) : Integer.toHexString(k);
    }
}
