import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: loads the data, creates the game screen and shows the publisher's splash,
 * which hands the display back to the game screen.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public GameWorld gameScreen;

    protected void startApp() {
        if (this.gameScreen != null) {
            return;
        }
        instance = this;
        SoundPlayer.loadSamples();
        FlyerLoader.loadFlyerData();
        PartyManager.loadData();
        this.gameScreen = new GameWorld();
        new GplusCanvas(this, this.gameScreen, 240, 320, true);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
