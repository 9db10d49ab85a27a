/*
 * Stand-in for the platform's LogFactory: one stderr Log per class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
