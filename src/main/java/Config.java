/**
 * Build settings.
 */
public final class Config {
    /** Prints debug output (sprite loading, actor save/load). */
    public static boolean debugEnabled = false;

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private Config() {
    }
}
