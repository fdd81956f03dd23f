package com.velmedor.cloudbridge.agent.exception;

/**
 * An LDAP attribute of a user could not be read.
 */
public class GetAttributeException extends RuntimeException {
    public GetAttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
