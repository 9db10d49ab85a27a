/*
 * Stand-in for the platform's DevportalUtil: a file path is refused when a ".." segment leads it
 * out of its folder.
 */
package kd.bos.devportal.util;

import kd.bos.exception.KDBizException;

public class DevportalUtil {

    public static String checkFilePath(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new KDBizException("illegal file path: " + path);
            }
        }
        return path;
    }
}
