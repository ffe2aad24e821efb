/**
 * Asks the platform to open the publisher's "more games" page, whose address is the
 * application property gplus-more-url.
 */
public final class MoreGameLauncher extends Thread {
    private final boolean exitAfter;

    public MoreGameLauncher(boolean exitAfter) {
        this.exitAfter = exitAfter;
    }

    public void run() {
        GameMIDlet midlet = GameMIDlet.instance;
        String url = midlet.getAppProperty("gplus-more-url");
        // Without the property nothing is opened and the MIDlet keeps running.
        if (url == null) {
            return;
        }
        try {
            // true: the platform opens the page only once the MIDlet has exited
            if (midlet.platformRequest(url) && this.exitAfter) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            // A refused request is only printed, and the game carries on.
            e.printStackTrace();
        }
    }
}
