// Stand-in for the host platform, written from this project's calls.
package kd.bos.logging;

/** Logs to stderr; "{}" placeholders are filled in order. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        // Messages go straight to standard error here rather than through the platform's
        // configured logging.
        return new Log() {
            public void info(String message, Object... args) {
                StringBuilder b = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    b.append(message, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println("INFO " + name + " " + b.append(message.substring(from)));
            }

            public void error(Throwable e) {
                error(String.valueOf(e.getMessage()), e);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + " " + message);
                e.printStackTrace();
            }
        };
    }
}
