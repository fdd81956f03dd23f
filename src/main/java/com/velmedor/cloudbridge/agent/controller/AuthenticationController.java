/*
 * Serves GET /authentication/ad. It pulls the username and password out of an HTTP Basic
 * Authorization header, authenticates them through AdAuthenticationService and returns the
 * resulting ADUser as the response body. Authentication failures leave this method as the
 * service's exceptions.
 */
package com.velmedor.cloudbridge.agent.controller;

import com.ixvifen.bcidaas.bridge.api.object.ADUser;
import com.velmedor.cloudbridge.service.auth.AdAuthenticationService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

    @Autowired
    AdAuthenticationService adAuthenticationService;

    /**
     * The username and password come in an HTTP Basic Authorization header, not in the URL.
     */
    @GetMapping("/ad")
    public ADUser adAuthentication(@RequestHeader(HttpHeaders.AUTHORIZATION) String authorization){
        // Strips the "Basic " prefix in any letter case, Base64-decodes the rest as UTF-8 and
        // splits at the first colon only. For example, "bob:a:b" gives ["bob", "a:b"], so a
        // password containing colons stays whole.
        String[] credentials = new String(Base64.getDecoder().decode(StringUtils.removeStartIgnoreCase(authorization, "Basic ")),
                StandardCharsets.UTF_8).split(":", 2);
        // A decoded value with no colon yields a single element, so reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        return adAuthenticationService.adAuthentication(credentials[0], credentials[1]);
    }
}
