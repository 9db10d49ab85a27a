/*
 * Checks whether a string has the shape of an email address.
 */
package kd.eafc.aruse.utils;

/**
 * @Function 邮箱工具
 */
public class EmailUtil {

    /**
     * 邮箱格式校验
     */
    public static boolean checkEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
