import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window and steps its screen as the loop does. */
final class Game {
    static GameWorld world;
    private static final Image screen;

    static {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
        world = GameMIDlet.instance.gameScreen;
        screen = Image.createImage(240, 320);
    }

    /** The screen shown, once the display has taken it. */
    static Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(GameMIDlet.instance);
        for (int i = 0; i < 50 && display.getCurrent() == null; i++) {
            Thread.sleep(100);
        }
        return display.getCurrent();
    }

    /** n ticks of the loop: update, then paint. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            world.update();
            world.paint(screen.getGraphics());
        }
    }

    /** Presses and releases a key (KeyInput masks) over one tick. */
    static void press(int mask) {
        KeyInput.press(mask);
        tick(1);
        KeyInput.release(mask);
    }
}
