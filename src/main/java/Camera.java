/**
 * The camera: the top-left of the screen in map pixels.
 */
public final class Camera {
    private static int x;
    private static int y;
    private static boolean moving;

    private Camera() {
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static boolean isMoving() {
        return moving;
    }

    /** Centres the screen on the actor, kept inside the map. */
    public static void follow(Actor2 actor, TileMap map) {
        // Subtracts half of a 240 by 320 screen; the outer max keeps 0 when the map is smaller
        // than the screen.
        int newX = Math.max(0, Math.min(actor.attributes[8] - 120, map.getPixelWidth() - 240));
        // With an actor at y 500 on a 600-pixel map, min(340, 280) gives 280.
        int newY = Math.max(0, Math.min(actor.attributes[9] - 160, map.getPixelHeight() - 320));
        // True only on ticks where the view shifted.
        moving = newX != x || newY != y;
        x = newX;
        y = newY;
    }
}
