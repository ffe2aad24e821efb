/**
 * The keys held down, as bits: 1 left, 2 right, 4 down, 8 up, 128 fire (5),
 * 16384 left soft key, 8192 right soft key, 32768 clear.
 */
public final class KeyInput {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int DOWN = 4;
    public static final int UP = 8;
    public static final int FIRE = 128;
    public static final int RIGHT_SOFT = 8192;
    public static final int LEFT_SOFT = 16384;
    public static final int CLEAR = 32768;

    private static int keys;

    private KeyInput() {
    }

    /**
     * Bits accumulate, so several keys can be held at once.
     */
    public static void press(int mask) {
        keys |= mask;
    }

    public static void release(int mask) {
        // Only the released key's bits clear; the others stay held.
        keys &= ~mask;
    }

    public static boolean anyPressed() {
        return keys != 0;
    }

    public static boolean isPressed(int mask) {
        return (keys & mask) != 0;
    }

    public static void clearKeys() {
        // Drops every held key, so nothing counts again until a new key event.
        keys = 0;
    }
}
