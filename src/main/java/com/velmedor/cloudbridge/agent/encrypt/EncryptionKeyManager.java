package com.velmedor.cloudbridge.agent.encrypt;

import com.ixvifen.bcidaas.util.encrypt.KeyGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.StringEncryptor;
import org.springframework.util.ClassUtils;

/**
 * @description Custom encrypt/decrypt root encryption key
 */
@Slf4j
public class EncryptionKeyManager {

    public static final String BOOT_INF_CLASS = "/!BOOT-INF/classes/!/";

    // encryption key file path
    public static final String ENCRYPTION_KEY_PATH = "/config/encryptionKey";

    // encrypted root secret key components file path
    public static final String COMPONENTS_PATH = "/config/components";

    private EncryptionKeyManager() {
    }

    /**
     * Get the parent path of the jar package
     *
     * @return the parent path of the jar package
     */
    private static String getJarParentPath() {
        // 获取jar文件路径
        String jarFilePath = Optional.ofNullable(ClassUtils.getDefaultClassLoader())
                .map(c -> c.getResource(""))
                .map(URL::getPath)
                .orElse("")
                .replace(BOOT_INF_CLASS, ""); // 处理springboot打包
        if (StringUtils.isNotEmpty(jarFilePath)) {
            // Example: "file:/opt/agent/agent.jar" becomes "/opt/agent".
            jarFilePath = jarFilePath.substring(jarFilePath.indexOf(":") + 1, jarFilePath.lastIndexOf("/")); // 去掉文件路径开头的协议前缀和结尾的jar文件名
        } else {
            return "";
        }
        return jarFilePath;
    }

    /**
     * Read the non-empty lines of a file
     *
     * @param filePath file path
     * @return non-empty lines of the file
     */
    public static List<String> readComponentsFromFile(String filePath) {
        List<String> components = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("File is missing. filePath=" + filePath);
        }
        try (BufferedReader br = Files.newBufferedReader(file.toPath())) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    components.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("File read failed. filePath=" + filePath);
        }
        return components;
    }

    /**
     * Generate new root secret key components and encrypt the given encryption key with them.
     * Write components files and encrypted encryption key files.
     *
     * @param encryptionKey root encryption key
     */
    public static void generateEncryptionKey(String encryptionKey) {
        try {
            // Generate root secret key components
            List<String> components = KeyGenerator.generateComponents(2);

            // The config directory must already exist; newBufferedWriter does not create it, and
            // an existing file is overwritten.
            File componentsFile = new File(getJarParentPath() + COMPONENTS_PATH);
            try (BufferedWriter bw = Files.newBufferedWriter(componentsFile.toPath())) {
                for (String component : components) {
                    bw.write(component);
                    bw.newLine();
                }
            }

            StringEncryptor encryptor = KeyGenerator.generateRootEncryptor(components);
            String encryptedWorkKey = encryptor.encrypt(encryptionKey);

            File encryptionKeyFile = new File(getJarParentPath() + ENCRYPTION_KEY_PATH);
            try (BufferedWriter bw = Files.newBufferedWriter(encryptionKeyFile.toPath())) {
                // Written as one line with no newline; the reader uses the first non-empty line.
                bw.write(encryptedWorkKey);
            }
        } catch (Exception e) {
            log.error("Root secret key components write failed.", e);
            throw new IllegalArgumentException("Root secret key components write failed.");
        }
    }

    /**
     * Get encryption key content using root secret key
     *
     * @return encryption key content
     */
    public static String getEncryptionKey() {
        try {
            // 1. use root secret key components to restore root secret key
            List<String> components = readComponentsFromFile(getJarParentPath() + COMPONENTS_PATH);
            // 2. use root secret key to decrypt the encrypted encryption key
            StringEncryptor encryptor = KeyGenerator.generateRootEncryptor(components);
            List<String> encryptionKeyList = readComponentsFromFile(getJarParentPath() + ENCRYPTION_KEY_PATH);
            // An existing but empty key file yields null instead of an error.
            if (encryptionKeyList.isEmpty()) {
                return null;
            }
            return encryptor.decrypt(encryptionKeyList.get(0));
        } catch (Exception e) {
            log.error("Get encryption key failed.", e);
            throw new IllegalArgumentException("Get encryption key failed.", e);
        }
    }
}
