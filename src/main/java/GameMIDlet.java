import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: loads the data, creates the game screen and shows the publisher's splash,
 * which hands the display back to the game screen.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public GameWorld gameScreen;

    protected void startApp() {
        // startApp runs again on resume; the data loads once, and only the game screen gets
        // showNotify here.
        if (this.gameScreen != null) {
            if (Display.getDisplay(this).getCurrent() == this.gameScreen) {
                this.gameScreen.showNotify();
            }
            return;
        }
        instance = this;
        // The data loads before the game screen, whose constructor reads the level and starts the
        // loop thread.
        SoundPlayer.loadSamples();
        FlyerLoader.loadFlyerData();
        PartyManager.loadData();
        this.gameScreen = new GameWorld();
        // The splash takes the display at 240 by 320 and hands it to the game screen when done.
        new GplusCanvas(this, this.gameScreen, 240, 320, true);
    }

    /** The screen shown is hidden too (an emulator pauses the MIDlet without telling it). */
    protected void pauseApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == this.gameScreen) {
            this.gameScreen.hideNotify();
        } else if (current instanceof GplusCanvas) {
            ((GplusCanvas) current).hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
