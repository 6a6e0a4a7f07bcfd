package widget;

/**
 * Writes the client's diagnostics to standard output, tagged with the class that logs them.
 */
public class Log {
    public static void log(Object source, String message) {
        String name = (source == null) ? "-" : source.getClass().getName();
        System.out.println("[" + name + "] " + message);
    }
}
