/*
 * Stand-in for the platform's Log: writes to stderr, "{}" placeholders filled in order.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable e) {
        write("WARN", String.valueOf(e), e);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        String text = String.valueOf(msg);
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("{}", i) && args != null && arg < args.length && !(args[arg] instanceof Throwable)) {
                sb.append(args[arg++]);
                i++;
            } else {
                sb.append(text.charAt(i));
            }
        }
        System.err.println(level + " " + name + " - " + sb);
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            // Only the exception's toString is printed, without the stack trace a real log would
            // write.
            System.err.println("    " + args[args.length - 1]);
        }
    }
}
