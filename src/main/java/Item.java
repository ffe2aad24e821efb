/**
 * A skill or weapon (the item table).
 */
public final class Item extends Component {
    public Item(int id) {
        super("item", id);
    }

    public final int getId() {
        return this.id;
    }

    /**
     * Reads the name by id without building an Item.
     */
    public static String getName(int id) {
        return ((String[][][]) table("item_name"))[id][0][0];
    }
}
