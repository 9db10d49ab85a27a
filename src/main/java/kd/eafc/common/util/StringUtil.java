package kd.eafc.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }
}
