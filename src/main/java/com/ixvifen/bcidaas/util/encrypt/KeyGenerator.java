package com.ixvifen.bcidaas.util.encrypt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;

/**
 * Makes the components of a root key and the encryptor that the root key gives: the root key is
 * the XOR of all components, so no one component reveals it.
 */
public class KeyGenerator {

    private static final int COMPONENT_LENGTH = 32;

    private KeyGenerator() {
    }

    /**
     * @param count how many components to make
     * @return fresh random components, each 32 bytes in hex
     */
    public static List<String> generateComponents(int count) {
        SecureRandom random = new SecureRandom();
        List<String> components = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] component = new byte[COMPONENT_LENGTH];
            random.nextBytes(component);
            components.add(Hex.encodeHexString(component));
        }
        return components;
    }

    /**
     * @param components the components that generateComponents made
     * @return an encryptor whose password is the root key of those components
     */
    public static StringEncryptor generateRootEncryptor(List<String> components) throws Exception {
        byte[] rootKey = new byte[COMPONENT_LENGTH];
        for (String component : components) {
            byte[] bytes = Hex.decodeHex(component);
            for (int i = 0; i < rootKey.length; i++) {
                rootKey[i] ^= bytes[i];
            }
        }
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
        encryptor.setIvGenerator(new RandomIvGenerator());
        encryptor.setPassword(Hex.encodeHexString(rootKey));
        return encryptor;
    }
}
