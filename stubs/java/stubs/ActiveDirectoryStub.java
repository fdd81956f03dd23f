/*
 * Stand-in for Active Directory, which can't be had here: UnboundID's in-memory directory loaded
 * from stubs/ad.ldif, binding user@domain as the entry with that userPrincipalName and refusing
 * disabled accounts with AD's sub-code, as AD does.
 */
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

public class ActiveDirectoryStub extends InMemoryOperationInterceptor {

    public static final String BASE_DN = "dc=example,dc=com";
    private static final int ACCOUNT_DISABLED = 0x2;

    private InMemoryDirectoryServer server;

    /**
     * Starts the directory on localhost at the port (0 picks a free one).
     */
    public static InMemoryDirectoryServer start(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        ActiveDirectoryStub interceptor = new ActiveDirectoryStub();
        config.addInMemoryOperationInterceptor(interceptor);
        interceptor.server = new InMemoryDirectoryServer(config);
        interceptor.server.importFromLDIF(true, new LDIFReader(ActiveDirectoryStub.class.getResourceAsStream("/ad.ldif")));
        interceptor.server.startListening();
        return interceptor.server;
    }

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        if (!bind.getBindDN().contains("@")) {
            return;
        }
        SearchResultEntry user = server.searchForEntry(BASE_DN, SearchScope.SUB,
                Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
        if (user == null) {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS,
                    "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data 525, v4563");
        }
        Integer control = user.getAttributeValueAsInteger("userAccountControl");
        // Only the disabled bit is checked here; real Active Directory also refuses locked or
        // expired accounts and expired passwords, with sub-codes such as 775, 701 and 532, which
        // this stub never sends.
        if (control != null && (control & ACCOUNT_DISABLED) != 0) {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS,
                    "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data 533, v4563");
        }
        request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
    }
}
