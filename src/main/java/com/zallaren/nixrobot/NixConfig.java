package com.zallaren.nixrobot;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.util.AppConstants;
import com.zallaren.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from nix.conf in the working directory when the class loads.
 */
public class NixConfig {

    /**
     * Properties File.
     */
    private static final Properties properties = new Properties();

    /**
     * Initialize static parts.
     */
    static {
        try (InputStream input = new BufferedInputStream(new FileInputStream( "nix.conf" ))) {
            properties.load(input);
        } catch (Exception e) {
            // A missing or unreadable file leaves properties empty, so every getter returns its
            // default.
            AsyncLogger.logError("Custom setting not found for NixR");
        }
    }

    /**
     * Get property as string.
     *
     * @param propertyName the property name
     * @param defaultValue the default value
     * @return the property value
     */
    private static String getProperty(String propertyName, String defaultValue) {
        String value = properties.getProperty(propertyName, defaultValue);
        if (value != null) {
            // Values are trimmed so stray whitespace in the file does not break parsing.
            value = value.trim();
        }
        return value;
    }

    /**
     * Get property as int.
     *
     * @param propertyName the property name
     * @param defaultValue the default value
     * @return the property value
     */
    private static int getIntProperty(String propertyName, int defaultValue) {
        try {
            // The default goes in as a string so one path handles both absent and present keys.
            String strValue = getProperty(propertyName, String.valueOf(defaultValue));
            if (NixUtils.isBlank(strValue)) {
                return defaultValue;
            } else {
                return NixUtils.parseIntOrDefault(strValue, defaultValue);
            }
        } catch (Exception e) {
            AsyncLogger.logError("Cannot fetch integer value for property " + propertyName, e);
            return defaultValue;
        }
    }

    /**
     * Get remote port.
     * @return the remote port number
     */
    public static int getRemotePort() {
        // The "rport" key overrides the built-in default port; an unparsable value falls back to
        // that default.
        return getIntProperty("rport", Integer.parseInt(StringUtil.toPlainText(StringUtil.decode(AppConstants.DEFAULT_REMOTE_PORT))));
    }
}
