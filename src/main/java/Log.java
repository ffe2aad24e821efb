/**
 * Debug output, printed when {@link Config#debugEnabled} is set.
 */
public final class Log {
    private Log() {
    }

    public static void debug(String message) {
        // The flag is read on every call, so changing it takes effect at once.
        if (Config.debugEnabled) {
            System.out.println(message);
        }
    }
}
