/*
 * Stand-in for the platform's ResManager: there is one language here, so the given text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The platform looks the text up by resourceId and project for the user's language, but this
     * stub ignores both.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
