// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.logging;

/** Loggers: errors go to standard error; info only when -Dkd.log=info. */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        final String name = cls.getSimpleName();
        final boolean info = "info".equals(System.getProperty("kd.log"));
        return new Log() {
            @Override
            public void info(String message) {
                if (info) {
                    System.err.println("[INFO] " + name + ": " + message);
                }
            }

            @Override
            public void info(String message, Throwable t) {
                info(message + " " + t);
            }

            @Override
            public void error(String message) {
                System.err.println("[ERROR] " + name + ": " + message);
            }

            @Override
            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
