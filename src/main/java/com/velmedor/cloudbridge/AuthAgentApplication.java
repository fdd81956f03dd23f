package com.velmedor.cloudbridge;

import com.velmedor.cloudbridge.agent.encrypt.AESEncryptionManager;
import com.velmedor.cloudbridge.agent.encrypt.EncryptionKeyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Boots the agent as a Spring application unless setKey or isSensitive asks for a one-shot key or
 * encryption run, which exits without starting Spring.
 */
@SpringBootApplication
public class AuthAgentApplication {
    /**
     * the setKey param specifies the encrypt key on first boot
     * the isSensitive used to indicate whether the plaintext is a sensitive content.
     * The plaintext is encrypted if it is a sensitive content
     * the encryptionKey is the key used to encrypt the sensitive content
     * @param args parameter array
     */
    public static void main(String[] args) {
        // init parameters
        HashMap<String, Object> argsMap =  new HashMap<>();
        parseArgsToMap(args, argsMap);

        // On non-Windows systems, arguments can also be passed through stdin
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        // readLine blocks until a line or end of input arrives, so a non-Windows start waits on
        // stdin. Stdin values are parsed after the command line, so a key given in both takes the
        // stdin value.
        if (!isWindows) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line = reader.readLine();
                if (StringUtils.isNotBlank(line)) {
                    String[] streamArgs = StringUtils.split(line);
                    parseArgsToMap(streamArgs, argsMap);
                }
            } catch (IOException e) {
                System.out.println("Read arguments failed. exception:" + e.getMessage());
                System.exit(0);
            }
        }

        // init the encryption key
        // set setKey parameter to true to start this routine
        if (!argsMap.isEmpty() && Boolean.parseBoolean((String)argsMap.get("setKey"))) {
            // init the encryption key on first boot
            String encryptionKey = (String) argsMap.get("encryptionKey");
            if(StringUtils.isBlank(encryptionKey)) {
                System.out.println("The encryptionKey can not be empty.");
            } else {
                EncryptionKeyManager.generateEncryptionKey(encryptionKey);
            }
            System.exit(0);
        // encrypt the sensitive content. Set isSensitive to true to start this routine
        } else if (!argsMap.isEmpty() && Boolean.parseBoolean((String)argsMap.get("isSensitive"))) {
            // encrypt the sensitive infos. generate the cipher text
            String plaintext = (String) argsMap.get("plaintext");
            String encryptionKey = EncryptionKeyManager.getEncryptionKey();
            if (plaintext == null) {
                System.out.println("The plaintext can not be empty.");
            } else if(StringUtils.isBlank(encryptionKey)) {
                System.out.println("the encryptionKey does not exist. Please check whether it has been set");
            } else {
                byte[] cipherMessage = AESEncryptionManager.encrypt(encryptionKey, plaintext.getBytes(StandardCharsets.UTF_8));
                System.out.println("----------------------------OUTPUT-------------------------------------");
                System.out.println("Notes: Sensitive content will not be stored, please keep it properly !");
                System.out.println("cipherText :");
                System.out.println(AESEncryptionManager.parseByte2HexStr(cipherMessage, "{AES_GCM}"));
            }
            System.exit(0);
        } else {
            // Only the command-line args reach Spring; arguments read from stdin are used only for
            // the key and encryption runs.
            SpringApplication springApplication = new SpringApplication(AuthAgentApplication.class);
            springApplication.setAllowCircularReferences(true);
            springApplication.run(args);
        }

    }

    /**
     * Splits each argument at its first "=", so "plaintext=a=b" stores "a=b" under "plaintext"; an
     * argument without "=", such as "--debug", stores null. A later duplicate key replaces the
     * earlier one.
     */
    private static void parseArgsToMap(String[] args, HashMap<String, Object> argsMap) {
        // keyName may be "setKey" or "isSensitive", valueName may be "encryptionKey" or "plaintext"
        Arrays.stream(args).forEach(arg -> {
            String[] keyValue = arg.split("=", 2);
            String key = keyValue[0];
            Object value = keyValue.length > 1 ? keyValue[1] : null;
            argsMap.put(key, value);
        });
    }
}
