// Stand-in for the host platform's log factory: loggers that print to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(final Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(Throwable e) {
                error(String.valueOf(e), e);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message);
                e.printStackTrace();
            }
        };
    }
}
