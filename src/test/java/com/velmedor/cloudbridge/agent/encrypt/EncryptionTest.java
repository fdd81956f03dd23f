/*
 * Runs key storage and AES encryption end to end: generateEncryptionKey writes files under config
 * at the classpath root, getEncryptionKey reads the key back, and the output is then decrypted
 * here with the JDK alone to pin down its format.
 */
package com.velmedor.cloudbridge.agent.encrypt;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.util.ClassUtils;

/**
 * setKey and isSensitive, as AuthAgentApplication runs them.
 */
class EncryptionTest {

    @Test
    void storedKeyIsReadBackAndEncryptsWithAesGcm() throws Exception {
        // config sits in the classpath root, which here is the test classes directory.
        Path classes = Path.of(ClassUtils.getDefaultClassLoader().getResource("").toURI());
        Files.createDirectories(classes.resolve("config"));

        EncryptionKeyManager.generateEncryptionKey("my key");
        // components holds two lines and encryptionKey hides the key, yet getEncryptionKey must
        // restore it exactly.
        assertThat(Files.readAllLines(classes.resolve("config/components"))).hasSize(2);
        assertThat(Files.readString(classes.resolve("config/encryptionKey"))).doesNotContain("my key");
        String key = EncryptionKeyManager.getEncryptionKey();
        assertThat(key).isEqualTo("my key");

        String printed = AESEncryptionManager.parseByte2HexStr(
                AESEncryptionManager.encrypt(key, "s3cret".getBytes(StandardCharsets.UTF_8)), "{AES_GCM}");
        assertThat(printed).startsWith("{AES_GCM}");
        // Layout after the prefix: hex of a 12-byte IV, then ciphertext with a 128-bit tag,
        // encrypted under the SHA-256 digest of the key string as the AES key.
        byte[] message = Hex.decodeHex(printed.substring("{AES_GCM}".length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, message, 0, 12));
        assertThat(new String(cipher.doFinal(Arrays.copyOfRange(message, 12, message.length)), StandardCharsets.UTF_8))
                .isEqualTo("s3cret");
        // Equal inputs give unequal outputs, so each call must use a new IV.
        assertThat(AESEncryptionManager.encrypt(key, "s3cret".getBytes(StandardCharsets.UTF_8)))
                .isNotEqualTo(AESEncryptionManager.encrypt(key, "s3cret".getBytes(StandardCharsets.UTF_8)));
    }
}
