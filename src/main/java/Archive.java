import java.util.Hashtable;

/**
 * A data archive read by {@link Attachment#open}: named tables, each a three-level array of strings or shorts.
 */
public final class Archive {
    Hashtable entries = new Hashtable();
    Object data;

    /**
     * Null when no table of that name was read.
     */
    public final Archive lookup(String name) {
        return (Archive) this.entries.get(name);
    }

    public final Object getData() {
        return this.data;
    }
}
