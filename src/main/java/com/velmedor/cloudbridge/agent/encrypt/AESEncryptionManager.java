package com.velmedor.cloudbridge.agent.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts sensitive values with AES-GCM under the stored encryption key.
 */
public class AESEncryptionManager {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private AESEncryptionManager() {
    }

    /**
     * The AES-256 key is the SHA-256 of the encryption key's UTF-8 bytes.
     *
     * @return a fresh 12-byte IV, then the cipher text with its 16-byte tag
     */
    public static byte[] encrypt(String encryptionKey, byte[] plaintext) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plaintext);
            return ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM encryption failed.", e);
        }
    }

    /**
     * @return the prefix, then the bytes in lower-case hex
     */
    public static String parseByte2HexStr(byte[] bytes, String prefix) {
        return prefix + Hex.encodeHexString(bytes);
    }
}
