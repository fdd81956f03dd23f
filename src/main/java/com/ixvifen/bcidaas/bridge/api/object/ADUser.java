package com.ixvifen.bcidaas.bridge.api.object;

import java.util.Map;

import lombok.Data;

/**
 * An Active Directory user and its single-valued attributes.
 */
@Data
public class ADUser {
    private String userName;
    private Map<String, String> details;
}
