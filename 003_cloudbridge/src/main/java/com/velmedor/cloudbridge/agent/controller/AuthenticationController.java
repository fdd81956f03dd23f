package com.velmedor.cloudbridge.agent.controller;

import com.ixvifen.bcidaas.bridge.api.object.ADUser;
import com.velmedor.cloudbridge.service.auth.AdAuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

    @Autowired
    AdAuthenticationService adAuthenticationService;

    @GetMapping("/ad")
    public ADUser adAuthentication(@RequestParam("username") String username, @RequestParam("password") String password){
        return adAuthenticationService.adAuthentication(username, password);
    }
}
