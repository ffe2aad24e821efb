/*
 * Presses key −6 on the splash GplusCanvas and checks the results: sound turns on, record 1 of the
 * "sound" store holds 1, and within about ten seconds the game screen takes over.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SplashTest {
    @Test
    public void leftSoftKeyTurnsSoundOnSavesItAndHandsOverToTheGame() throws Exception {
        GplusCanvas splash = (GplusCanvas) Game.current();
        splash.keyPressed(-6);
        assertTrue(SoundPlayer.isSoundEnabled());
        RecordStore store = RecordStore.openRecordStore("sound", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        for (int i = 0; i < 100 && GameWorld.logoShowing; i++) {
            Thread.sleep(100);
        }
        assertFalse(GameWorld.logoShowing);
        assertSame(Game.world, Game.current());
    }
}
