/*
 * Part of the platform stand-in: what a user would see or the platform would do, one line each.
 * The runner prints the lines; tests read them back.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean echo = true;

    private Out() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        if (echo) {
            System.out.println(text);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
