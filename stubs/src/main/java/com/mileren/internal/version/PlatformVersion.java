// Stand-in for the grid platform's version information. The values come from
// platform-version.properties beside this class; product downloads are looked for under
// -Dcom.mileren.download.url (by default http://localhost:8000/products).
package com.mileren.internal.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PlatformVersion {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = PlatformVersion.class.getResourceAsStream("platform-version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final PlatformVersion instance = new PlatformVersion();

    public static PlatformVersion getInstance() {
        return instance;
    }

    public static String getVersion() {
        return properties.getProperty("version");
    }

    public static String getRevision() {
        return properties.getProperty("xap.revision");
    }

    public String getDockerTag() {
        return getVersion();
    }

    public static String getOfficialVersion() {
        return properties.getProperty("version");
    }

    /** The revision of each product, by product key. */
    public static Properties getShas() {
        return byProduct("revision");
    }

    /** The build time of each product, by product key. */
    public static Properties getShasTimestamps() {
        return byProduct("timestamp");
    }

    public static String getProductFolderName(String product, String version) {
        return product + "-" + version;
    }

    public static String getProductDownloadUrl(String product, String version) {
        return System.getProperty("com.mileren.download.url", "http://localhost:8000/products") + "/" + getProductFolderName(product, version) + ".zip";
    }

    private static Properties byProduct(String suffix) {
        Properties result = new Properties();
        for (String product : properties.getProperty("products").split(","))
            result.setProperty(product, properties.getProperty(product + "." + suffix));
        return result;
    }
}
