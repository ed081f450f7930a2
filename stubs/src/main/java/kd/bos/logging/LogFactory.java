// Stand-in for the host platform: loggers over java.util.logging; "{}" marks take the arguments in turn.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats only when the level is loggable; "{}" marks beyond the arguments stay as text, and a
 * Throwable left as the last unused argument becomes the record's thrown value.
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String format, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable t = null;
                StringBuilder sb = new StringBuilder();
                int a = 0;
                String f = String.valueOf(format);
                for (int i = 0; i < f.length(); i++) {
                    if (f.startsWith("{}", i) && args != null && a < args.length) {
                        sb.append(args[a++]);
                        i++;
                    } else {
                        sb.append(f.charAt(i));
                    }
                }
                if (args != null && a < args.length && args[args.length - 1] instanceof Throwable) {
                    t = (Throwable) args[args.length - 1];
                }
                logger.log(level, sb.toString(), t);
            }

            public void info(String msg) {
                log(Level.INFO, msg, null);
            }

            public void info(String format, Object... args) {
                log(Level.INFO, format, args);
            }

            public void error(String msg) {
                log(Level.SEVERE, msg, null);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(String format, Object... args) {
                log(Level.SEVERE, format, args);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }
        };
    }
}
