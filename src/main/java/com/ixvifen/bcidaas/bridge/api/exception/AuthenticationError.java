package com.ixvifen.bcidaas.bridge.api.exception;

import lombok.Getter;

/**
 * Why an AD authentication failed; the code goes back to the server in AdAuthResult.error.
 */
public enum AuthenticationError {
    BAD_CREDENTIALS("BAD_CREDENTIALS"),
    ACCOUNT_DISABLED("ACCOUNT_DISABLED"),
    ACCOUNT_LOCKED("ACCOUNT_LOCKED"),
    ACCOUNT_EXPIRED("ACCOUNT_EXPIRED"),
    AD_NETWORK_ERROR("AD_NETWORK_ERROR"),
    AD_AUTH_NOT_SUPPORTED("AD_AUTH_NOT_SUPPORTED"),
    UNKNOWN_ERROR("UNKNOWN_ERROR");

    @Getter
    private String code;

    AuthenticationError(String code) {
        this.code = code;
    }
}
