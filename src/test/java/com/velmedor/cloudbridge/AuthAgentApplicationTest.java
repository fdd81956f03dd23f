/*
 * Reaches the private static parseArgsToMap by reflection to check how it fills the map it is
 * given.
 */
package com.velmedor.cloudbridge;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The arguments that main reads from the command line and standard input.
 */
class AuthAgentApplicationTest {

    @Test
    void argumentWithoutEqualsSignIsKeptBesideTheOthers() throws Exception {
        Method parse = AuthAgentApplication.class.getDeclaredMethod("parseArgsToMap", String[].class, HashMap.class);
        parse.setAccessible(true);
        HashMap<String, Object> args = new HashMap<>();
        // A null target works only because the method is static; "plaintext=a=b" must split at its
        // first equals sign only, and "--debug", which has none, must still become a key.
        parse.invoke(null, new String[]{"--debug", "plaintext=a=b"}, args);
        assertThat(args).containsEntry("plaintext", "a=b").containsKey("--debug");
    }
}
