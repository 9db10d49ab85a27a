/*
 * String checks that delegate to commons-lang StringUtils, plus a join over a collection.
 */
package kd.eafc.common.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    /**
     * 对象的文本非空
     */
    public static boolean isNotEmpty(Object obj) {
        // Judges an object by its text, so 0 or false count as not empty; only null and empty text
        // count as empty.
        return obj != null && StringUtils.isNotEmpty(obj.toString());
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
