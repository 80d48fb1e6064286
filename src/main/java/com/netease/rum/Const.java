/*
 * Works out the config and upload URLs once, when the class loads, from rum_server.properties
 * found next to Const. setURL can be called again later to switch to the "oversea_" keys.
 */
package com.netease.rum;

import java.io.InputStream;
import java.util.Properties;

public class Const {

    /**
     * Back-end addresses, read from rum_server.properties shipped beside this class.
     */
    public static class URL {
        private static final Properties SETTINGS = new Properties();
        public static String CONFIG_URL;
        public static String UPLOAD_URL;

        static {
            try (InputStream is = Const.class.getResourceAsStream("rum_server.properties")) {
                SETTINGS.load(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setURL(false);
        }

        public static void setURL(boolean oversea) {
            // The JVM system property "rum.host" takes priority over the file's "host".
            String host = System.getProperty("rum.host", SETTINGS.getProperty("host"));
            String prefix = oversea ? "oversea_" : "";
            // With oversea true this reads "oversea_config_path" and "oversea_upload_path", not
            // "config_path" and "upload_path".
            CONFIG_URL = host + SETTINGS.getProperty(prefix + "config_path");
            UPLOAD_URL = host + SETTINGS.getProperty(prefix + "upload_path");
        }
    }
}
