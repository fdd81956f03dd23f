/*
 * Answers GET /status/client with the constant string "ok", so a caller can check that the agent's
 * web layer is serving requests.
 */
package com.velmedor.cloudbridge.agent.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/status")
public class StatusController {

    @GetMapping("/client")
    public String ClientStatus(){
        return  "ok";
    }
}
