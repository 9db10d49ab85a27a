/*
 * Stand-in for the platform's dataentity StringUtils: text checks.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
