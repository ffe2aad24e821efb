/*
 * Collects draw requests into a fixed pool of 256 slots and paints them back to front. add puts
 * each request in the next free slot and links it into a doubly linked list ordered by depth, then
 * y, with depth -1 entries after all others. drawAll walks that list from head and hands each
 * entry to the renderer for its type. The state is static and shared, so entries stay until reset
 * or resetIndices clears them.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
    private static final int TYPE_ACTOR   = 0;
    private static final int TYPE_OBJECT  = 1;
    private static final int TYPE_SPRITE  = 3;
    private static final int TYPE_UNIT    = 4;

    private static final int MAX_ENTRIES  = 256;
    private static final int ENTRY_SIZE   = 6;

    // Each slot: [0] previous, [1] id, [2] x, [3] y, [4] depth, [5] next.
    // Slots form a linked list sorted by depth, then by y.
    private static short[][] slots;
    private static byte[] types;
    /**
     * First slot in draw order, or -1 when the list is empty; count doubles as the next free slot
     * because slots are handed out in order and never freed singly.
     */
    private static int head;
    private static int count;

    static {
        slots = new short[MAX_ENTRIES][ENTRY_SIZE];
        types = new byte[MAX_ENTRIES];
    }

    private DrawQueue() {}

    /**
     * Writes -1 into every slot and type, while resetIndices only empties the list and lets later
     * adds overwrite the old slot data.
     */
    public static void reset() {
        for (int i = 0; i < slots.length; i++) {
            types[i] = -1;
            for (int k = 0; k < slots[i].length; k++) {
                slots[i][k] = -1;
            }
        }
        resetIndices();
    }

    public static void resetIndices() {
        head = -1;
        count = 0;
    }

    /**
     * Walks from head and inserts before the first slot that should draw later. Depths 5, 2, -1, 2
     * added with y 10, 30, 0, 20 end up ordered (2,y20), (2,y30), 5, -1; an entry with equal depth
     * and y goes after the existing one. Returns false only when all 256 slots are used.
     */
    public static boolean add(short id, byte type, short x, short y, short depth) {
        if (count < 0 || count >= slots.length) {
            return false;
        }

        if (head < 0) {
            slots[count][0] = -1;
            slots[count][1] = id;
            slots[count][2] = x;
            slots[count][3] = y;
            slots[count][4] = depth;
            slots[count][5] = -1;
            types[count] = type;
            head = count;
            count++;
            return true;
        }

        int idx = head;
        while (true) {
            short slotY = slots[idx][3];
            short slotZ = slots[idx][4];
            boolean insert = false;

            // Depth -1 sorts after every real depth: a -1 entry passes over real ones, and a real
            // entry goes in front of the first -1 one.
            if (depth == -1 && slotZ != -1) {
                insert = false;
            } else if (depth != -1 && slotZ == -1) {
                insert = true;
            } else {
                if (depth <= slotZ) {
                    if (depth < slotZ) {
                        insert = true;
                    } else if (y < slotY) {
                        insert = true;
                    } else {
                        insert = false;
                    }
                } else {
                    insert = false;
                }
            }

            if (insert) {
                int prev = slots[idx][0];
                slots[count][0] = (short) prev;
                slots[count][1] = id;
                slots[count][2] = x;
                slots[count][3] = y;
                slots[count][4] = depth;
                slots[count][5] = (short) idx;
                types[count] = type;
                // Splice before idx; if idx had no predecessor the new slot becomes the head.
                slots[idx][0] = (short) count;

                if (slots[count][0] < 0) {
                    head = count;
                } else {
                    slots[prev][5] = (short) count;
                }
                count++;
                return true;
            }

            if (slots[idx][5] == -1) {
                slots[count][0] = (short) idx;
                slots[count][1] = id;
                slots[count][2] = x;
                slots[count][3] = y;
                slots[count][4] = depth;
                slots[count][5] = -1;
                types[count] = type;
                slots[idx][5] = (short) count;
                count++;
                return true;
            }
            idx = slots[idx][5];
        }
    }

    public static void drawAll(Graphics g) {
        if (head < 0) {
            return;
        }
        boolean done = false;
        Actor2 actor = null;
        int idx = head;

        // Earlier entries are painted first, so later ones appear on top.
        while (!done) {
            short payload = slots[idx][1];
            switch (types[idx]) {
                case TYPE_ACTOR:
                    // Actors are drawn at their own attribute position minus the camera, not at
                    // the stored x and y, and are skipped if missing, if flag 16 is clear or if
                    // flag 256 is set.
                    actor = GameWorld.getActor(payload);
                    if (actor != null && actor.isFlagSet(16) && !actor.isFlagSet(256)) {
                        actor.draw(g, actor.attributes[8] - Camera.getX(), actor.attributes[9] - Camera.getY());
                    }
                    break;

                case TYPE_OBJECT: {
                    int x = slots[idx][2] - Camera.getX();
                    int y = slots[idx][3] - Camera.getY();
                    GameWorld.tileMap.drawSprites(g, x, y, payload);
                    break;
                }

                case TYPE_SPRITE:
                    EffectSprite.renderSlot(g, payload);
                    break;

                case TYPE_UNIT:
                    // Unit entries receive the stored coordinates without the camera offset; a
                    // type matching no case is skipped.
                    Label.drawUnit(g, payload, slots[idx][2], slots[idx][3]);
                    break;
            }

            idx = slots[idx][5];
            if (idx < 0) {
                done = true;
            }
        }
    }
}
