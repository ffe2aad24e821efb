/**
 * An equipment piece worn in slot 0 or 1 (the equip table).
 */
public final class Equipment extends Component {
    private Equipment(int id) {
        super("equip", id);
    }

    /**
     * Returns a new piece each call, its count starting at one.
     */
    public static Equipment create(int id) {
        return new Equipment(id);
    }
}
