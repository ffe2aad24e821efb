/**
 * Goods, kept in the party's bag (the goods table).
 */
public final class Container extends Component {
    private Container(int id) {
        super("goods", id);
    }

    /**
     * Each call reads fresh fields and starts with a count of one.
     */
    public static Container create(int id) {
        return new Container(id);
    }
}
