/*
 * Reads the main manifest attributes once, while the class initialises, into a name-sorted map:
 * from META-INF/MANIFEST.MF under a classes directory, or from the manifest of the jar otherwise.
 * getInstance hands out that shared object, and the two getters read from its map. Any failure
 * while locating or reading the manifest throws IllegalStateException.
 */
package com.sg2.upload.cli.gen2.domain;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The main attributes of the manifest the program was built with, read from the jar (or the
 * classes folder) that holds this class.
 */
public class VersionInfo {
    /**
     * Built during class initialisation, so an exception in the constructor surfaces as
     * ExceptionInInitializerError and leaves the class unusable.
     */
    private static final VersionInfo INSTANCE = new VersionInfo();

    /**
     * A TreeMap keeps the attribute names sorted, so toFlatProperties returns them in name order.
     */
    private final Map<String, String> properties = new TreeMap<>();

    public VersionInfo() {
        try {
            URL location = VersionInfo.class.getProtectionDomain().getCodeSource().getLocation();
            Path path = Paths.get(location.toURI());
            Manifest manifest = null;
            // For an unpacked classes directory the manifest is read from the file under it; if
            // that file is absent, manifest stays null and the map stays empty.
            if (Files.isDirectory(path)) {
                Path file = path.resolve(JarFile.MANIFEST_NAME);
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        manifest = new Manifest(in);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(path.toFile())) {
                    manifest = jar.getManifest();
                }
            }
            if (manifest != null) {
                for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
                    // Attribute keys print as their header names, e.g. "Implementation-Version".
                    properties.put(e.getKey().toString(), String.valueOf(e.getValue()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the version information", e);
        }
    }

    public static VersionInfo getInstance() {
        return INSTANCE;
    }

    public String getImplementationVersion() {
        // Null when no manifest was found or it has no Implementation-Version attribute.
        return properties.get(Attributes.Name.IMPLEMENTATION_VERSION.toString());
    }

    public Map<String, String> toFlatProperties() {
        // A copy, so callers can change it without touching the shared instance.
        return new TreeMap<>(properties);
    }
}
