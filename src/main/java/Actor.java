/*
 * Models a combatant built on Actor2. init copies stat attributes into the extras array and loads
 * up to four weighted items plus an equipped item. isTriggered runs a per-call state machine keyed
 * by action number, including a two-phase move that saves and later restores the animation.
 * applyEffect, applyComponent and applyContainer change current HP and MP, and draw shows the
 * resulting floating numbers. recalcStats rebuilds the maxima, attack, defense and extras[1] from
 * level tables, two equipment slots and an attachment. save and load serialize the state kept here
 * after the superclass data, in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Actor2 {
    public short posX;
    public short posY;
    public short targetX;
    public short targetY;
    private Item[] items;
    private int[] itemSlots;
    private Item equipped;
    public Attachment attachment;
    public boolean onPartySide;
    /**
     * Two equipment slots; equip picks the slot from the piece's value 7, so that value must be 0
     * or 1.
     */
    private Equipment[] equipments = new Equipment[2];
    /**
     * True while a moveTo or moveToTarget transition runs; isTriggered then ignores the requested
     * action.
     */
    private boolean transitioning;
    private short destX;
    private short destY;
    /**
     * Animation id and both frame timers captured when a move starts, restored when its second
     * phase ends.
     */
    private short savedAnim;
    private short savedFrame;
    private short savedTick;
    /**
     * Actions used this round, counted by tryAction up to maxActions and cleared by resetActions.
     */
    public byte actionCount;
    public byte maxActions;
    public byte slotIndex;
    private EffectSprite overlay;
    private boolean textVisible;
    private String text;
    private boolean textPositive;
    /**
     * Frames the floating text has been drawn; it sets the upward drift and hides the text after
     * 30.
     */
    private int textAge;
    /**
     * Last damage taken, stored negative so it can be passed straight to adjustHp.
     */
    private short hpChange;
    /**
     * Every row r holds r in all four columns, so resolveFrame returns the row itself and
     * pickDirection maps frames 0 to 5 back to the same number.
     */
    private static short[][] grid = {
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {3, 3, 3, 3},
        {4, 4, 4, 4},
        {5, 5, 5, 5}
    };

    public final void init() {
        // Layout of extras: 2 and 3 are max and current HP (both start from attribute 19), 4 and 5
        // max and current MP (attribute 20), 6 attack, 7 defense, 8 level, 9 the key used for
        // PartyManager tables and canEquip, 10 the value findLevel compares, 11 the next
        // threshold.
        this.extras = new int[12];
        this.extras[9] = this.attributes[18];
        this.extras[0] = this.attributes[16];
        this.extras[1] = this.attributes[17];
        this.extras[3] = this.attributes[19];
        this.extras[2] = this.extras[3];
        this.extras[5] = this.attributes[20];
        this.extras[4] = this.extras[5];
        this.extras[6] = this.attributes[21];
        this.extras[7] = this.attributes[22];
        this.extras[8] = 0;
        this.extras[10] = 0;
        this.items = new Item[4];
        this.itemSlots = new int[4];
        int slot = 0;

        // attributes 23..30 hold item id / weight pairs, attribute 31 the equipped item
        int index;
        // Reads four id/weight pairs at attributes 23, 25, 27 and 29. slot advances even for a
        // negative id, so each slot stays aligned with its pair, and an empty slot keeps weight 0.
        for(index = 23; index < 31; index += 2) {
            if(this.attributes[index] >= 0) {
                this.items[slot] = new Item(this.attributes[index]);
                this.itemSlots[slot] = this.attributes[index + 1];
            }

            ++slot;
        }

        if(this.attributes[31] >= 0) {
            this.equipped = new Item(this.attributes[31]);
        }

        this.maxActions = 5;
    }

    public final boolean isTriggered(short action) {
        // Phase direction 1 ends by switching to direction 2 and jumping to the destination. When
        // phase 2 ends, the saved animation and timers come back. Every call returns true
        // meanwhile.
        if(this.transitioning) {
            if(this.isAnimationDone()) {
                if(this.direction == 1) {
                    this.applyDirection((short)2, this.attributes[15]);
                    this.posX = this.destX;
                    this.posY = this.destY;
                } else if(this.direction == 2) {
                    this.attributes[7] = this.savedAnim;
                    this.frameTimers[0] = this.savedFrame;
                    this.frameTimers[1] = this.savedTick;
                    this.transitioning = false;
                    this.updateAnimation();
                }
            }

            return true;
        } else {
            switch(action) {
            case 0:
                return true;
            case 1:
                return true;
            // Action 2 is set by applyComponent and action 5 by applyEffect. Both fall back to
            // idle once their animation finishes.
            case 2:
                if(this.isAnimationDone()) {
                    this.setAction((short)0);
                    this.applyDirection((short)0, this.attributes[15]);
                }

                return true;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                if(this.isAnimationDone()) {
                    this.applyDirection((short)0, this.attributes[15]);
                    this.setAction((short)0);
                }

                return true;
            case 6:
                // Action 6 comes from checkFallen. Only non-party actors get flag 256, which makes
                // canBeTargeted false and lets isSettled pass.
                if(this.isAnimationDone() && !this.onPartySide) {
                    this.addFlag(256);
                    this.removeFlag(8);
                    this.removeFlag(16);
                    this.removeFlag(128);
                }

                return true;
            default:
                return false;
            }
        }
    }

    public final short resolveFrame(short row, short column) {
        // Only the row is range-checked; column must be 0 to 3 or the array access throws.
        return row >= 0 && row < grid.length?grid[row][column]:-1;
    }

    public final byte pickDirection(short frame) {
        // Scans rows in order and returns the first row containing the frame, or -1 when none
        // does.
        if(frame == -1) {
            return -1;
        } else {
            for(int row = 0; row < grid.length; ++row) {
                for(int column = 0; column < grid[row].length; ++column) {
                    if(frame == grid[row][column]) {
                        return (byte)row;
                    }
                }
            }

            return -1;
        }
    }

    private void adjustHp(int amount) {
        // Keeps current HP within 0..max; e.g. 8 of 10 plus 5 gives 10, and 8 minus 12 gives 0.
        this.extras[3] += amount;
        if(this.extras[3] > this.extras[2]) {
            this.extras[3] = this.extras[2];
        } else if(this.extras[3] < 0) {
            this.extras[3] = 0;
        }

    }

    private void adjustMp(int amount) {
        // Same clamping for current MP against extras[4].
        this.extras[5] += amount;
        if(this.extras[5] > this.extras[4]) {
            this.extras[5] = this.extras[4];
        } else if(this.extras[5] < 0) {
            this.extras[5] = 0;
        }

    }

    public final boolean applyEffect(Actor attacker, Component component, int flag) {
        short[] ops;
        int i;
        // Container ops from getOps(4) form a flat list. Op 1 sets flags 8 and 16, clears 256 and
        // 128, zeroes current HP and returns to idle. Ops 2 and 3 read the next short as the
        // amount and skip over it.
        if(component instanceof Container) {
            ops = ((Container)component).getOps(4);
            for(i = 0; i < ops.length; ++i) {
                switch(ops[i]) {
                case 1:
                    this.addFlag(8);
                    this.addFlag(16);
                    this.removeFlag(256);
                    this.removeFlag(128);
                    this.extras[3] = 0;
                    this.setAction((short)0);
                    this.applyDirection((short)0, this.attributes[15]);
                    break;
                case 2:
                    this.adjustHp(ops[i + 1]);
                    this.showFloatText(ops[i + 1], false);
                    ++i;
                    break;
                case 3:
                    this.adjustMp(ops[i + 1]);
                    this.showFloatText(ops[i + 1], false);
                    ++i;
                }
            }
        } else if(component instanceof Item) {
            Item item = (Item)component;
            if(item.getValue(0, 0) > 0) {
                // E.g. attack 10, item power 5, defense 8 and a random term of 2 give 10+5-8+2-4 =
                // 5, so hpChange becomes -5 and the text shows "-5". A result of zero or less
                // still deals 1.
                int damage = attacker.getAttack() + item.getValue(0, 0) - this.getDefense() + GameUtils.randomBelow(4) - 4;
                // at least one point of damage is dealt
                this.hpChange = (short)(-(damage > 0?damage:1));
                if(this.hpChange != 0) {
                    this.adjustHp(this.hpChange);
                    this.showFloatText(Math.abs(this.hpChange), true);
                }

                this.setAction((short)5);
                // flag selects the hit frame; action 5 returns to idle in isTriggered when done.
                this.clearDirectionAndSetFrame((short)flag);
            } else {
                // Items with no positive power run the same op list as containers.
                ops = item.getOps(4);

                for(i = 0; i < ops.length; ++i) {
                    switch(ops[i]) {
                    case 1:
                        this.addFlag(8);
                        this.addFlag(16);
                        this.removeFlag(256);
                        this.removeFlag(128);
                        this.extras[3] = 0;
                        this.setAction((short)0);
                        this.applyDirection((short)0, this.attributes[15]);
                        break;
                    case 2:
                        this.adjustHp(ops[i + 1]);
                        this.showFloatText(ops[i + 1], false);
                        ++i;
                        break;
                    case 3:
                        this.adjustMp(ops[i + 1]);
                        this.showFloatText(ops[i + 1], false);
                        ++i;
                    }
                }
            }
        }

        return true;
    }

    public final void setOverlay(EffectSprite sprite) {
        this.overlay = sprite;
    }

    private void showFloatText(int value, boolean negative) {
        this.textVisible = true;
        // Positive text gets a "+" prefix and colour 5, negative a "-" and colour 6. Resetting
        // textAge restarts the rise.
        this.textPositive = !negative;
        if(this.textPositive) {
            this.text = (new StringBuffer()).append("+").append(value).toString();
        } else {
            this.text = (new StringBuffer()).append("-").append(value).toString();
        }

        this.textAge = 0;
    }

    public final void hideText() {
        this.textVisible = false;
        this.text = "";
    }

    public final boolean isSettled() {
        // Settled means idle or flagged 256, no overlay still playing, and standing on the target
        // position.
        return (this.attributes[3] == 0 || this.isFlagSet(256)) && this.overlay == null && this.posX == this.targetX && this.posY == this.targetY;
    }

    public final boolean canBeTargeted() {
        return !this.isFlagSet(256);
    }

    public final void setEquipped(Item item) {
        this.equipped = item;
    }

    public final void addItem(Item item) {
        if(this.items == null) {
            this.items = new Item[4];
        }

        int i;
        // Fills the first empty slot; only when all are taken is the array grown by one with the
        // item appended.
        for(i = 0; i < this.items.length; ++i) {
            if(this.items[i] == null) {
                this.items[i] = item;
                return;
            }
        }

        Item[] grown = new Item[this.items.length + 1];

        for(i = 0; i < this.items.length; ++i) {
            grown[i] = this.items[i];
        }

        grown[grown.length - 1] = item;
        this.items = grown;
    }

    public final Item randomItem() {
        int index;
        // Weighted pick over itemSlots. A negative index or one past the items array gives null,
        // and a picked slot may itself be null.
        if((index = GameUtils.weightedRandomIndex(this.itemSlots)) >= 0 && index < this.items.length) {
            return this.items[index];
        } else {
            return null;
        }
    }

    public final Item[] getItems() {
        // Copies the non-null items in order into an exact-size array; with none the result has
        // length zero.
        Vector present = new Vector();

        for(int i = 0; i < this.items.length; ++i) {
            if(this.items[i] != null) {
                present.addElement(this.items[i]);
            }
        }

        Item[] result = new Item[present.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = (Item)present.elementAt(i);
        }

        return result;
    }

    public final Item getEquipped() {
        return this.equipped;
    }

    public final boolean canUse(Item item) {
        // HP must stay strictly above the item's value 2 cost, while MP only needs to cover value
        // 3. E.g. HP 5 with cost 5 fails.
        return item != null && this.extras[3] > item.getValue(2, 0) && this.extras[5] >= item.getValue(3, 0);
    }

    public final void applyComponent(Component component) {
        short flag = -1;
        // A container uses up one unit of party stock; an item instead charges its HP and MP cost.
        // Either way value 5 selects the frame, and -1 leaves the frame unchanged.
        if(component instanceof Container) {
            PartyManager.removeItem(((Container)component).id, 1);
            flag = ((Container)component).getValue(5, 0);
        } else if(component instanceof Item) {
            this.adjustHp(-component.getValue(2, 0));
            this.adjustMp(-component.getValue(3, 0));
            flag = ((Item)component).getValue(5, 0);
        }

        this.setAction((short)2);
        if(flag >= 0) {
            this.clearDirectionAndSetFrame(flag);
        }

    }

    /**
     * Consumes one unit and applies only ops 2 and 3, with no floating text or animation; op 1 is
     * ignored here.
     */
    public final void applyContainer(Container container) {
        PartyManager.removeItem(container.id, 1);
        short[] ops = container.getOps(4);

        for(int i = 0; i < ops.length; ++i) {
            switch(ops[i]) {
            case 2:
                this.adjustHp(ops[i + 1]);
                ++i;
                break;
            case 3:
                this.adjustMp(ops[i + 1]);
                ++i;
            }
        }

    }

    public final void draw(Graphics graphics, int x, int y) {
        super.draw(graphics, x, y);
        if(this.overlay != null) {
            Label.applyEffect(this.overlay);
            // The overlay is drawn each call with attribute 4 and dropped once render reports
            // true.
            if(this.overlay.render(graphics, x, y, this.attributes[4])) {
                this.overlay = null;
            }
        }

        if(this.textVisible) {
            if(this.textPositive) {
                // Text starts 50 pixels above y and rises 2 pixels per draw. It is shown for 31
                // draws, ending 110 pixels up.
                GameMenu.drawCharString(graphics, this.text, x, y - 50 - (this.textAge << 1), 5);
            } else {
                GameMenu.drawCharString(graphics, this.text, x, y - 50 - (this.textAge << 1), 6);
            }

            ++this.textAge;
            if(this.textAge > 30) {
                this.textVisible = false;
            }
        }
    }

    public final void resetActions() {
        this.actionCount = 0;
    }

    public final void checkFallen() {
        // Zero or less HP switches to action 6, direction 3 and flag 128.
        if(this.extras[3] <= 0) {
            this.setAction((short)6);
            this.applyDirection((short)3, this.attributes[15]);
            this.addFlag(128);
        }

    }

    public final boolean isCharged() {
        // True only for party-side actors whose attribute 3 equals 6.
        return this.onPartySide && this.attributes[3] == 6;
    }

    public final Equipment getEquipment(byte slot) {
        // slot must be 0 or 1.
        return this.equipments[slot];
    }

    public final boolean canEquip(Equipment equipment) {
        if(equipment == null) {
            return false;
        } else {
            short[] allowed;
            // getOps(8) lists the keys allowed to wear the piece. A null list or no match with
            // extras[9] refuses.
            if((allowed = equipment.getOps(8)) == null) {
                return false;
            } else {
                for(int i = 0; i < allowed.length; ++i) {
                    if(allowed[i] == this.extras[9]) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    public final void equip(Equipment equipment) {
        if(equipment != null) {
            short slot = equipment.getValue(7, 0);
            // An occupied slot is first emptied through unequip, which returns the old piece to
            // party stock before the new one is stored.
            if(this.equipments[slot] != null) {
                this.unequip((byte)slot);
            }

            this.equipments[slot] = equipment;
            this.recalcStats();
        }
    }

    public final void unequip(byte slot) {
        if(slot < 0 && slot >= 2) {
            return;
        }

        // Hands the piece back to PartyManager, clears the slot and rebuilds stats.
        PartyManager.addEquipment(this.equipments[slot]);
        this.equipments[slot] = null;
        this.recalcStats();
    }

    public final int findLevel() {
        if(this.extras[9] < 0) {
            return -1;
        } else {
            int level;
            // Climbs from the current level while extras[10] exceeds that level's column 5
            // threshold. E.g. thresholds 10, 30, 60 and a value of 35 stop at level 2.
            for(level = this.extras[8]; this.extras[10] > PartyManager.getLevelUpValue(this.extras[9], level, 5); ++level) {
                ;
            }

            return level;
        }
    }

    public final void advanceLevel() {
        int level = this.extras[8] + 1;
        this.extras[8] = level;
        // Stores the threshold for the new level, then recalculates the maxima before refilling HP
        // and MP, so the refill uses the new values. Negative ids in the level's item row are
        // skipped.
        this.extras[11] = PartyManager.getLevelUpValue(this.extras[9], level, 5);
        this.recalcStats();
        short[] newItems = PartyManager.getLevelUpRow(this.extras[9], level);

        for(int i = 0; i < newItems.length; ++i) {
            if(newItems[i] >= 0) {
                this.addItem(new Item(newItems[i]));
            }
        }

        this.extras[3] = this.extras[2];
        this.extras[5] = this.extras[4];
    }

    public final void advanceTo(int level) {
        // A level at or below the current one changes nothing; otherwise each level in between is
        // applied with its items.
        if(level <= this.extras[8]) {
            return;
        }

        while(this.extras[8] < level) {
            this.advanceLevel();
        }

    }

    public final int getAttack() {
        return this.extras[6];
    }

    public final int getDefense() {
        return this.extras[7];
    }

    public final void recalcStats() {
        // Each stat is the level table column plus each equipped piece's matching value plus an
        // attachment bonus. The pairs are: max HP col 2/value 2/bonus 3, max MP 3/3/4, attack
        // 0/0/0, defense 1/1/1, extras[1] 4/4/2.
        int total = PartyManager.getLevelUpValue(this.extras[9], this.extras[8], 2);

        Component part;
        int i;
        for(i = 0; i < this.equipments.length; ++i) {
            if((part = this.equipments[i]) != null) {
                total += part.getValue(2, 0);
            }
        }

        if(this.attachment != null) {
            total += this.attachment.bonuses[3];
        }

        this.extras[2] = total;
        // Current HP is only lowered to a new maximum, never raised. E.g. base 40, armour +5 and
        // bonus +3 give 48, so a current 50 drops to 48.
        if(this.extras[3] > this.extras[2]) {
            this.extras[3] = this.extras[2];
        }

        total = PartyManager.getLevelUpValue(this.extras[9], this.extras[8], 3);

        for(i = 0; i < this.equipments.length; ++i) {
            if((part = this.equipments[i]) != null) {
                total += part.getValue(3, 0);
            }
        }

        if(this.attachment != null) {
            total += this.attachment.bonuses[4];
        }

        this.extras[4] = total;
        if(this.extras[5] > this.extras[4]) {
            this.extras[5] = this.extras[4];
        }

        total = PartyManager.getLevelUpValue(this.extras[9], this.extras[8], 0);

        for(i = 0; i < this.equipments.length; ++i) {
            if((part = this.equipments[i]) != null) {
                total += part.getValue(0, 0);
            }
        }

        if(this.attachment != null) {
            total += this.attachment.bonuses[0];
        }

        this.extras[6] = total;
        total = PartyManager.getLevelUpValue(this.extras[9], this.extras[8], 1);

        for(i = 0; i < this.equipments.length; ++i) {
            if((part = this.equipments[i]) != null) {
                total += part.getValue(1, 0);
            }
        }

        if(this.attachment != null) {
            total += this.attachment.bonuses[1];
        }

        this.extras[7] = total;
        total = PartyManager.getLevelUpValue(this.extras[9], this.extras[8], 4);

        for(i = 0; i < this.equipments.length; ++i) {
            if((part = this.equipments[i]) != null) {
                total += part.getValue(4, 0);
            }
        }

        if(this.attachment != null) {
            total += this.attachment.bonuses[2];
        }

        this.extras[1] = total;
    }

    public final void moveTo(short x, short y) {
        // Starts a transition only when the destination differs, saving the animation so
        // isTriggered can restore it.
        if(x != this.posX || y != this.posY) {
            this.destX = x;
            this.destY = y;
            this.savedAnim = this.attributes[7];
            this.savedFrame = this.frameTimers[0];
            this.savedTick = this.frameTimers[1];
            this.transitioning = true;
            this.applyDirection((short)1, this.attributes[15]);
        }
    }

    public final void moveToTarget() {
        // Same transition as moveTo, aimed at targetX/targetY.
        if(this.posX != this.targetX || this.posY != this.targetY) {
            this.destX = this.targetX;
            this.destY = this.targetY;
            this.savedAnim = this.attributes[7];
            this.savedFrame = this.frameTimers[0];
            this.savedTick = this.frameTimers[1];
            this.transitioning = true;
            this.applyDirection((short)1, this.attributes[15]);
        }
    }

    public final boolean tryAction() {
        // With maxActions 5, five calls succeed and the sixth fails until resetActions.
        if(this.actionCount < this.maxActions) {
            ++this.actionCount;
            return true;
        } else {
            return false;
        }
    }

    public final void setFrameIndex(int frame) {
        // Negative frames are ignored; otherwise the tick timer restarts at 0.
        if(frame >= 0) {
            this.frameTimers[0] = (short)frame;
            this.frameTimers[1] = 0;
        }

    }

    public final void finishTurn() {
        this.setAction((short)0);
        this.applyDirection((short)0, this.attributes[15]);
        // Returns to idle, then walks back to the target spot if displaced.
        if(this.posX != this.targetX || this.posY != this.targetY) {
            this.moveToTarget();
        }

    }

    public final void save(DataOutputStream stream) throws IOException {
        // Format after super data: flag, item count and ids (-1 for empty), equipped id or -1,
        // equipment count and ids, maxActions byte, attachment flag and data. load reads them in
        // the same order.
        super.save(stream);
        if(this.items == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            stream.writeShort(this.items.length);

            for(int i = 0; i < this.items.length; ++i) {
                if(this.items[i] != null) {
                    stream.writeShort(this.items[i].getId());
                } else {
                    stream.writeShort(-1);
                }
            }
        }

        if(this.equipped == null) {
            stream.writeShort(-1);
        } else {
            stream.writeShort(this.equipped.getId());
        }

        stream.writeShort(this.equipments.length);

        for(int i = 0; i < this.equipments.length; ++i) {
            if(this.equipments[i] != null) {
                stream.writeShort(this.equipments[i].id);
            } else {
                stream.writeShort(-1);
            }
        }

        stream.writeByte(this.maxActions);
        if(this.attachment != null) {
            stream.writeBoolean(true);
            this.attachment.save(stream);
        } else {
            stream.writeBoolean(false);
        }

    }

    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);
        short id;
        // When the flag is false, the current items array is kept.
        if(stream.readBoolean()) {
            short itemCount = stream.readShort();
            this.items = new Item[itemCount];

            for(int i = 0; i < itemCount; ++i) {
                if((id = stream.readShort()) >= 0) {
                    this.items[i] = new Item(id);
                } else {
                    this.items[i] = null;
                }
            }
        }

        if((id = stream.readShort()) == -1) {
            this.equipped = null;
        } else {
            this.equipped = new Item(id);
        }

        short equipmentCount = stream.readShort();
        this.equipments = new Equipment[equipmentCount];

        for(int i = 0; i < equipmentCount; ++i) {
            if((id = stream.readShort()) >= 0) {
                this.equipments[i] = Equipment.create(id);
            } else {
                this.equipments[i] = null;
            }
        }

        this.maxActions = stream.readByte();
        if(stream.readBoolean()) {
            // The attachment is created with extras[9] as its key before its own data is read.
            this.attachment = Attachment.create(this, (byte)this.extras[9]);
            this.attachment.load(stream);
        }

    }
}
