/* Stand-in for the host platform: loggers; warnings and errors go to stderr with their cause. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void err(String level, String msg, Throwable t) {
                System.err.println("[" + level + "] " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }

            // Info and debug calls print nothing in this stub, and both enabled checks return
            // false, unlike the platform's logger, which writes enabled levels to its backend.
            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
                err("warn", msg, null);
            }

            public void warn(String msg, Throwable t) {
                err("warn", msg, t);
            }

            public void debug(String msg) {
            }

            public void debug(String msg, Object... args) {
            }

            public void error(String msg) {
                err("error", msg, null);
            }

            public void error(String msg, Throwable t) {
                err("error", msg, t);
            }

            public void error(String msg, Object... args) {
                err("error", msg + " " + java.util.Arrays.toString(args), null);
            }

            public void error(Throwable t) {
                err("error", String.valueOf(t), null);
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
