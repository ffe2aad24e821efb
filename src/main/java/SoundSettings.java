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
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
