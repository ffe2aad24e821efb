import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window and steps its screen as the loop does. */
final class Game {
    static GameWorld world;
    private static final Image screen;

    static {
        // Runs the MIDlet without a window, with the descriptor's properties. The system class
        // loader lets the tests reach the game's own static state.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
        world = GameMIDlet.instance.gameScreen;
        // Ticks paint into this offscreen 240 by 320 image, and pixel reads from it.
        screen = Image.createImage(240, 320);
    }

    /** The screen shown, once the display has taken it. */
    static Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(GameMIDlet.instance);
        // This waits at most 50 times 100 ms, about 5 s, and then returns null.
        for (int i = 0; i < 50 && display.getCurrent() == null; i++) {
            Thread.sleep(100);
        }
        return display.getCurrent();
    }

    /** n ticks of the loop: update, then paint. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            world.update();
            // Paint follows update, as in the game loop, so pixels show the state just updated.
            world.paint(screen.getGraphics());
        }
    }

    /** Ticks until done, failing after max ticks. */
    static void until(BooleanSupplier done, int max) {
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            tick(1);
        }
        fail("not reached in " + max + " ticks");
    }

    /** Presses and releases a key (KeyInput masks) over one tick. */
    static void press(int mask) {
        KeyInput.press(mask);
        tick(1);
        // The key is held for exactly one update, so it counts as a single press.
        KeyInput.release(mask);
    }

    /** The colour drawn at (x, y) of the screen by the last tick. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static Actor2 actor(int id) {
        return GameWorld.getActor(id);
    }

    static void moveTo(Actor2 actor, int x, int y) {
        actor.setPosition((short) x, (short) y);
    }

    /** The battle's state (Label.battleState): 2 a party member's command menu, 9 choosing targets, 4 acting. */
    static int battleState() {
        try {
            // The field is private and static, so it is read by reflection with a null target.
            Field state = Label.class.getDeclaredField("battleState");
            state.setAccessible(true);
            // getByte requires the field to be declared byte.
            return state.getByte(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ticks until a party member's command menu is open. */
    static void heroTurn() {
        until(() -> battleState() == 2, 600);
        // One more tick passes before the first key press.
        tick(1);
    }

    /** Ticks until the battle is over and the map is back. */
    static void battleOver() {
        until(() -> Label.instance == null, 600);
    }
}
