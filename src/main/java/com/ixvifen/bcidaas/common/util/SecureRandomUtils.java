package com.ixvifen.bcidaas.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Gives SecureRandom instances of the algorithm last set on any instance, or the platform default
 * when none is set.
 */
public class SecureRandomUtils {

    private static String algorithm;

    public void setAlgorithm(String algorithm) {
        SecureRandomUtils.algorithm = algorithm;
    }

    public static SecureRandom getInstance() throws NoSuchAlgorithmException {
        return algorithm == null ? new SecureRandom() : SecureRandom.getInstance(algorithm);
    }
}
