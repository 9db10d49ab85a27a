/*
 * Helper that tests whether a single object is null.
 */
package kd.eafc.common.util;

/**
 * 对象工具
 */
public class ObjectUtil {

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
