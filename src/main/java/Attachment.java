import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member's extended attributes: a level whose bonuses (attack, defence, speed, max HP, max MP)
 * come from the role archive's table role_attach[role][level]. Also reads the data archives.
 */
public final class Attachment {
    /**
     * Loaded by the first create and shared by every attachment; it stays null if that read fails,
     * and the next create tries again.
     */
    private static short[][][] bonusTable;

    public int[] bonuses = new int[5];
    private Actor actor;
    private byte role;
    private int level;

    /**
     * Reads an archive: short tables; each UTF name, byte type (0 strings, 1 shorts),
     * then short count of rows, each short count of columns, each short count of values, each value.
     */
    public static Archive open(DataInputStream stream) throws IOException {
        Archive archive = new Archive();
        // Every count in the archive is a signed short, so one above 32767 reads as negative.
        int tables = stream.readShort();
        for (int t = 0; t < tables; t++) {
            Archive table = new Archive();
            String name = stream.readUTF();
            // Any type byte other than 0 reads the table as shorts.
            boolean strings = stream.readByte() == 0;
            // Only the chosen arm runs, so exactly one short is read as the row count.
            Object[] rows = strings ? (Object[]) new String[stream.readShort()][][] : new short[stream.readShort()][][];
            for (int i = 0; i < rows.length; i++) {
                Object[] columns = strings ? (Object[]) new String[stream.readShort()][] : new short[stream.readShort()][];
                for (int j = 0; j < columns.length; j++) {
                    int count = stream.readShort();
                    if (strings) {
                        String[] values = new String[count];
                        for (int k = 0; k < count; k++) {
                            values[k] = stream.readUTF();
                        }
                        columns[j] = values;
                    } else {
                        short[] values = new short[count];
                        for (int k = 0; k < count; k++) {
                            values[k] = stream.readShort();
                        }
                        columns[j] = values;
                    }
                }
                rows[i] = columns;
            }
            table.data = rows;
            // A later table with the same name replaces the earlier one.
            archive.entries.put(name, table);
        }
        return archive;
    }

    /**
     * The table is shared by all members; each attachment keeps only its actor, role and level.
     */
    public static Attachment create(Actor actor, byte role) {
        if (bonusTable == null) {
            try {
                bonusTable = (short[][][]) open(GameWorld.openStream("role")).lookup("role_attach").getData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Attachment attachment = new Attachment();
        attachment.actor = actor;
        attachment.role = role;
        return attachment;
    }

    public final int getLevel() {
        return this.level;
    }

    /** Sets the level, takes its bonuses and recomputes the member's stats. */
    public final void setLevel(int level) {
        this.level = level;
        // The role picks the row and the level the column; that column needs at least five values,
        // one per bonus.
        short[] row = bonusTable[this.role][level];
        for (int i = 0; i < this.bonuses.length; i++) {
            this.bonuses[i] = row[i];
        }
        // The bonuses are copied first so the recalculation sees the new level's values.
        this.actor.recalcStats();
    }

    public final void save(DataOutputStream stream) throws IOException {
        // Only the level is stored; load rebuilds the bonuses from the table.
        stream.writeShort(this.level);
    }

    public final void load(DataInputStream stream) throws IOException {
        // Goes through setLevel so the bonuses and stats follow the loaded level.
        this.setLevel(stream.readShort());
    }
}
