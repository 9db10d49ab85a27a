/*
 * Stand-in for the platform's kd.bos.util.StringUtils: the empty checks the code calls.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
