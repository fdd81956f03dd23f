package com.velmedor.cloudbridge.service.agent.controller;

import com.velmedor.cloudbridge.service.auth.AdAuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes no handlers itself. It only holds the injected AD authentication service.
 */
@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

    @Autowired
    AdAuthenticationService adAuthenticationService;
}
