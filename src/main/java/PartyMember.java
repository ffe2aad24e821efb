/**
 * A party member on the map: attributes[16] is the role that joins or leaves the party.
 * Its animations are by row: 0 standing, 1 walking.
 */
public final class PartyMember extends Actor2 {
    public final void init() {
        // This kind keeps no extra values, so extras is empty.
        this.extras = new int[0];
    }

    public final short resolveFrame(short row, short column) {
        // The row alone picks the frame, and the column is ignored.
        return row;
    }

    public final byte pickDirection(short frame) {
        return (byte) frame;
    }

    public final boolean isTriggered(short action) {
        // Every action counts as a trigger.
        return true;
    }
}
