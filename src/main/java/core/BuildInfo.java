package core;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Describes the running build: product, version, Java, and the libraries in the jar. */
public class BuildInfo {
    public static String describe() throws Exception {
        StringBuilder sb = new StringBuilder()
            .append("Product: ").append(ProductInfo.get("Product"))
            .append("\nVersion: ").append(ProductInfo.get("Version"))
            .append("\nJava: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(')')
            .append("\nLibraries:");
        for (String lib : libraries()) sb.append("\n  ").append(lib);
        return sb.toString();
    }

    // groupId:artifactId:version of each Maven descriptor in the jar (none outside a jar)
    private static List<String> libraries() throws Exception {
        List<String> libs = new ArrayList<>();
        File self = new File(BuildInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (self.isFile()) {
            try (JarFile jar = new JarFile(self)) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (!e.getName().matches("META-INF/maven/.+/pom\\.properties")) continue;
                    Properties p = new Properties();
                    try (InputStream in = jar.getInputStream(e)) { p.load(in); }
                    libs.add(p.getProperty("groupId") + ":" + p.getProperty("artifactId") + ":" + p.getProperty("version"));
                }
            }
        }
        return libs;
    }
}
