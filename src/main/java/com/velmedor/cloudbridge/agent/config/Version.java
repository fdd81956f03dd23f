/*
 * Reads the agent version from the "agentVersion" attribute in the running jar's manifest and
 * caches it in a static field. getVersion does the lookup only on its first call. A missing jar,
 * manifest or attribute, or a read error, yields "Develop Version" instead.
 */
package com.velmedor.cloudbridge.agent.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

@Slf4j
public class Version {

    private static String jarVersion = null;
    private static String defaultVersion = "Develop Version";
    private static final String BOOT_INF_CLASS = "/!BOOT-INF/classes/!/";
    private static final String META_INF_MANIFEST_MF = "META-INF/MANIFEST.MF";
    private static final String AGENT_VERSION = "agentVersion";

    private Version() {
    }

    /**
     * Locates the jar from the class loader's root resource URL and removes the Spring Boot
     * nested-classes marker. It then opens the jar and returns its manifest attribute, or "" when
     * any step finds nothing.
     */
    private static String getVersionNameFromManifest() throws IOException {
        // 获取jar文件路径
        String jarFilePath = Optional.ofNullable(ClassUtils.getDefaultClassLoader())
                .map(c -> c.getResource(""))
                .map(URL::getPath)
                .orElse("")
                .replace(BOOT_INF_CLASS, ""); // 处理springboot打包
        if (!"".equals(jarFilePath)) {
            // Drops everything up to the first colon, so "file:/opt/agent.jar" becomes
            // "/opt/agent.jar".
            jarFilePath = jarFilePath.substring(jarFilePath.indexOf(":") + 1); // 去掉文件路径开头的协议前缀（第一个":"及之前的部分）
        } else {
            return "";
        }

        // 用JarFile类获取MANIFEST文件
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            JarEntry entry = jarFile.getJarEntry(META_INF_MANIFEST_MF);
            if (!ObjectUtils.isNotEmpty(entry)) {
                return "";
            }
            InputStream manifestStream = jarFile.getInputStream(entry);
            if (manifestStream == null) {
                return "";
            }
            Manifest manifest = new Manifest(manifestStream);
            Attributes attributes = manifest.getMainAttributes();
            // Returns null when the manifest lacks the attribute; getVersion treats that the same
            // as blank.
            return attributes.getValue(AGENT_VERSION);
        }
    }

    public static String getVersion() {
        // After the first call jarVersion is never null, so later calls return the cached value
        // without touching the jar.
        if (null == jarVersion) {
            try {
                jarVersion = getVersionNameFromManifest();
            } catch (IOException e) {
                log.error("Gets the version number exception: ", e);
                // Opening a path that is not a jar, such as a classes directory during
                // development, throws and ends up here.
                jarVersion = "";
            }
            if (StringUtils.isBlank(jarVersion)) {
                jarVersion = defaultVersion;
            }
        }
        return jarVersion;
    }
}
