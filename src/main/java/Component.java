import java.io.IOException;

/**
 * A skill, weapon, goods or equipment, with its fields from the item archive (item, goods, equip tables):
 * 0 attack, 1 defence, 2 HP (cost, or bonus for equipment), 3 MP, 4 effect ops (1 revive, 2 HP+-n, 3 MP+-n;
 * speed for equipment), 5 animation, 6 target kind, 7 equipment slot, 8 roles that may wear it.
 */
public class Component {
    private static Archive archive;

    public int id;
    public int count = 1;
    private short[][] fields;
    private String name;

    protected Component(String table, int id) {
        this.id = id;
        // Each entry of the _data table is one component's rows of fields, indexed as listed
        // above.
        this.fields = ((short[][][]) table(table + "_data"))[id];
        // The name table keeps each name at [id][0][0].
        this.name = ((String[][][]) table(table + "_name"))[id][0][0];
    }

    protected static Object table(String name) {
        if (archive == null) {
            try {
                archive = Attachment.open(GameWorld.openStream("item"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Opened on first use; if the read fails the archive stays null and the next call opens it
        // again.
        return archive.lookup(name).getData();
    }

    public final short getValue(int field, int i) {
        return this.fields[field][i];
    }

    public final short[] getOps(int field) {
        return this.fields[field];
    }

    /** 1 one foe, 2 all foes, 3 one ally, 4 all allies. */
    public final int getKind() {
        return this.getValue(6, 0);
    }

    public final String getName() {
        return this.name;
    }
}
