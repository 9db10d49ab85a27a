/*
 * Reads a JVM system property, falling back to the default when the property is missing, empty or
 * whitespace only.
 */
package kd.eafc.common.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统参数：取设置的值，未设置时取默认值
 */
public class ConfigHelper {

    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
}
