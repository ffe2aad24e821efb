/*
 * Stores whether SoundPlayer reports sound on as one byte, 1 or 0, in the "sound" record store.
 * The store is created on the first save, and the record is then rewritten in place.
 */
import javax.microedition.rms.RecordStore;

/**
 * Keeps the sound choice in a record store.
 */
public final class SoundSettings {
    private static final String STORE = "sound";

    private SoundSettings() {
    }

    public static void save() {
        byte[] record = new byte[]{(byte) (SoundPlayer.isSoundEnabled() ? 1 : 0)};
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                // RMS numbers records from 1, so the single record added to an empty store is the
                // one overwritten here.
                store.setRecord(1, record, 0, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
