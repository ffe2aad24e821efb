/*
 * Plays one background MIDI track at a time plus short preloaded samples through MIDP Player
 * objects held in static fields. Sound is off until enableSound; while off, startPlayer does
 * nothing, yet playTrack still creates the player, so resumeTrack or loopTrack can start the
 * current track once sound is turned on. loadSamples must run before playSample.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player[] players;
    private static Player currentPlayer;

    /**
     * playTrack picks from this list by index; playSample picks from the players built from
     * sampleFiles in the same order.
     */
    private static String[] midiFiles = new String[]{
        "migong1.mid",
        "yewai.mid",
        "city.mid",
        "piantou.mid",
        "zhandou.mid",
        "win.mid",
        "fail.mid"
    };

    private static String[] sampleFiles = new String[]{
        "quantou.mp3",
        "jian.wav"
    };

    /**
     * Index of the loaded track, or -1 when none is loaded.
     */
    private static int currentTrack;
    private static boolean soundOn;

    static {
        currentTrack = -1;
    }

    public static void loadSamples() {
        players = new Player[sampleFiles.length];
        for (int i = 0; i < sampleFiles.length; i++) {
            players[i] = createPlayer(sampleFiles[i]);
        }
    }

    /**
     * The previous track is stopped and closed first; loop asks for endless repeat through a loop
     * count of -1, otherwise a single play.
     */
    public static void playTrack(int track, boolean loop) {
        disposeTrack();
        currentTrack = track;
        currentPlayer = createPlayer(midiFiles[track]);
        if (loop) {
            startPlayer(currentPlayer, -1);
        } else {
            startPlayer(currentPlayer, 1);
        }
    }

    public static void disposeTrack() {
        stopPlayer(currentPlayer);
        if (currentPlayer != null) {
            currentPlayer.close();
        }
        currentPlayer = null;
        currentTrack = -1;
    }

    public static void stopPlayback() {
        stopPlayer(currentPlayer);
    }

    public static void loopTrack() {
        startPlayer(currentPlayer, -1);
    }

    public static void playSample(int index) {
        startPlayer(players[index], 1);
    }

    public static void enableSound() {
        soundOn = true;
    }

    public static void disableSound() {
        soundOn = false;
    }

    public static boolean isSoundEnabled() {
        return soundOn;
    }

    public static void resumeTrack() {
        if (soundOn) {
            startPlayer(currentPlayer, -1);
        } else {
            stopPlayer(currentPlayer);
        }
    }

    private static void startPlayer(Player player, int loops) {
        // Skipping a started player matters because a MIDP Player rejects setLoopCount while
        // started, and it also keeps a playing sound from restarting.
        if (!soundOn || player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private static void stopPlayer(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file from the resource root and picks a MIME type from its extension, falling back
     * to an empty type. Any failure is printed, and null is returned if the player could not be
     * created.
     */
    private static final Player createPlayer(String fileName) {
        Player player = null;
        InputStream stream = "mig".getClass().getResourceAsStream("/" + fileName);

        try {
            String type = fileName.endsWith("amr") ? "audio/amr" : fileName.endsWith("mid") ? "audio/midi" : fileName.endsWith("wav") ? "audio/x-wav"
                    : fileName.endsWith("aac") ? "audio/3gp" : fileName.endsWith("mp3") ? "audio/mpeg" : "";
            player = Manager.createPlayer(stream, type);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }
}
