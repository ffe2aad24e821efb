/*
 * Keeps a stack of open battle menus (5 commands, 6 goods, 7 skills, 13 hero panel) and paints the
 * battle's overlays. nextTick reads keys against the menu on top and drawAll paints every open
 * menu. One cursor serves whichever menu is on top. Each timed display counts its own frames per
 * draw call and returns true once a limit is passed; drawResult resets its counter itself, while
 * the fade, banner and reward counters need resetFade, resetSeq or startSeq before they run again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The battle's menus and panels: the command menu (5), the goods (6) and skills (7) lists, the hero's
 * panel (13, which passes the turn), the units' HP/MP, the markers, the timed-hit prompt, the flee,
 * won/lost and reward displays, and the floating numbers.
 */
public final class GameMenu {
    /** The sprite group of the battle's places. */
    public static final int PLACES = 0;

    /** Rows [id, x, y, w, h]: 0-5 the six places, 6-11 the spot in front of each, 12 the middle. */
    private static final int[][][] spriteGroups = {{
        {0, 30, 150, 40, 40}, {1, 10, 100, 40, 40}, {2, 10, 200, 40, 40},
        {3, 170, 150, 40, 40}, {4, 190, 100, 40, 40}, {5, 190, 200, 40, 40},
        {6, 70, 150, 40, 40}, {7, 50, 100, 40, 40}, {8, 50, 200, 40, 40},
        {9, 130, 150, 40, 40}, {10, 150, 100, 40, 40}, {11, 150, 200, 40, 40},
        {12, 100, 140, 40, 40}
    }};

    /**
     * The codes nextTick returns for the command menu, in the same order as commandNames; the
     * cursor indexes both arrays.
     */
    private static final int[] commands = {12, 14, 15, 13, 16};
    private static final String[] commandNames = {"攻击", "物品", "技能", "待机", "逃跑"};

    /**
     * The top menu is stack[depth - 1], and depth 0 means no menu is open.
     */
    private static int[] stack = new int[4];
    private static int depth;
    private static int cursor;
    private static Actor hero;
    /**
     * statusTick and barTick count the frames the goods and skills lists have been drawn, which
     * drives their slide-in. resetStatusTick and resetBarTick restart them.
     */
    private static int statusTick;
    private static int barTick;
    private static int cursorTick;
    private static int resultTick;
    private static int fadeTick;
    private static int pulseTick;
    private static int seqTick;

    private GameMenu() {
    }

    public static int[][] getSpriteGroup(int id) {
        return spriteGroups[id];
    }

    public static void pushState(int state) {
        // Pushing the id already on top adds no second entry, but the cursor is still reset.
        if (depth == 0 || stack[depth - 1] != state) {
            stack[depth++] = state;
        }
        cursor = 0;
    }

    public static void popState() {
        if (depth > 0) {
            depth--;
        }
    }

    public static void resetCursor() {
        cursor = 0;
    }

    public static void setSelectedHero(Actor actor) {
        hero = actor;
    }

    public static void resetStatusTick() {
        statusTick = 0;
    }

    public static void resetBarTick() {
        barTick = 0;
    }

    private static int size(int menu) {
        switch (menu) {
            case 5:
                return commands.length;
            case 6:
                return PartyManager.getItems().length;
            case 7:
                // setSelectedHero must be called before menu 7 is sized or drawn.
                return hero.getItems().length;
            default:
                return 1;
        }
    }

    /**
     * Handles the keys for the menu on top: 5 returns the command chosen (it closes itself, but stays
     * under the goods and skills lists); 6 and 7 set the action (null when cancelled), close and return 1;
     * 13 closes and returns 12.
     */
    public static int nextTick() {
        if (depth == 0) {
            return 0;
        }
        int menu = stack[depth - 1];
        int size = size(menu);
        if (KeyInput.isPressed(KeyInput.UP | KeyInput.LEFT) || KeyInput.isPressed(KeyInput.DOWN | KeyInput.RIGHT)) {
            // Up or left adds size - 1, which after the modulo steps back one and wraps: with size
            // 5, cursor 0 becomes 4. An empty list keeps the cursor at 0 and avoids a modulo by
            // zero.
            cursor += KeyInput.isPressed(KeyInput.UP | KeyInput.LEFT) ? size - 1 : 1;
            cursor = size > 0 ? cursor % size : 0;
            // Keys are cleared so that a held key moves the cursor once, not on every tick.
            KeyInput.clearKeys();
            return 0;
        }
        boolean confirm = KeyInput.isPressed(KeyInput.FIRE | KeyInput.LEFT_SOFT);
        // Fire or the left soft key confirms, and the right soft key or clear cancels; any other
        // key leaves the menu unchanged.
        if (!confirm && !KeyInput.isPressed(KeyInput.RIGHT_SOFT | KeyInput.CLEAR)) {
            return 0;
        }
        KeyInput.clearKeys();
        switch (menu) {
            case 5: {
                // The command menu cannot be cancelled.
                if (!confirm) {
                    return 0;
                }
                int command = commands[cursor];
                // Goods (14) and skills (15) keep the command menu underneath, so cancelling their
                // list returns to it. Every other command closes it.
                if (command != 14 && command != 15) {
                    popState();
                }
                return command;
            }
            case 6: {
                // Confirming an empty list is ignored, but cancel still closes it with a null
                // action.
                if (confirm && size == 0) {
                    return 0;
                }
                Label.setAction(confirm ? PartyManager.getItems()[cursor] : null);
                popState();
                return 1;
            }
            case 7: {
                Item[] skills = hero.getItems();
                // A skill for which hero.canUse is false cannot be confirmed.
                if (confirm && (size == 0 || !hero.canUse(skills[cursor]))) {
                    return 0;
                }
                Label.setAction(confirm ? skills[cursor] : null);
                popState();
                return 1;
            }
            default:
                // Menu 13, or any other id, closes on either confirm or cancel.
                popState();
                return 12;
        }
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202060);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void drawList(Graphics g, String[] lines, boolean active, int tick) {
        // The list slides in from the right: tick 0 puts it 80 px right, tick 4 puts it 16 px
        // right, and tick 5 or later puts it in place.
        int slide = tick < 5 ? (5 - tick) * 16 : 0;
        // The box gets 16 px per line plus 8 px, with room for at least one line, so an empty list
        // still shows a box.
        int h = 8 + 16 * Math.max(lines.length, 1);
        drawBox(g, 20 + slide, 60, 200, h);
        g.setFont(TextStyle.font);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(active && i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(lines[i], 30 + slide, 64 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the open menus, bottom first. */
    public static void drawAll(Graphics g) {
        g.setFont(TextStyle.font);
        for (int level = 0; level < depth; level++) {
            boolean active = level == depth - 1;
            switch (stack[level]) {
                case 5: {
                    drawBox(g, 150, 170, 86, 88);
                    for (int i = 0; i < commands.length; i++) {
                        g.setColor(active && i == cursor ? 0xFFFF00 : 0xFFFFFF);
                        g.drawString(commandNames[i], 160, 174 + i * 16, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 6: {
                    Container[] goods = PartyManager.getItems();
                    String[] lines = new String[goods.length];
                    for (int i = 0; i < goods.length; i++) {
                        lines[i] = goods[i].getName() + " x" + goods[i].count;
                    }
                    drawList(g, lines, active, statusTick++);
                    break;
                }
                case 7: {
                    Item[] skills = hero.getItems();
                    String[] lines = new String[skills.length];
                    for (int i = 0; i < skills.length; i++) {
                        lines[i] = skills[i].getName() + " HP" + skills[i].getValue(2, 0) + " MP" + skills[i].getValue(3, 0);
                    }
                    drawList(g, lines, active, barTick++);
                    break;
                }
                case 13: {
                    int[] e = hero.extras;
                    // Tick 5 and inactive mean the panel draws without sliding or a highlight.
                    drawList(g, new String[]{
                        PartyManager.getRoleName(e[9]) + " Lv" + e[8],
                        "HP " + e[3] + "/" + e[2] + " MP " + e[5] + "/" + e[4],
                        "攻" + e[6] + " 防" + e[7] + " 速" + e[1],
                        "精元 " + e[10] + "/" + e[11]
                    }, false, 5);
                    break;
                }
            }
        }
    }

    /** The HP and MP of both sides: the party at the bottom, the foes at the top; the chosen targets framed. */
    public static void drawUnitGroups(Graphics g, Actor[] left, Actor[] right, Actor[] chosen) {
        g.setFont(TextStyle.font);
        for (int i = 0; i < left.length; i++) {
            int[] e = left[i].extras;
            int y = 262 + i * 19;
            g.setColor(isChosen(left[i], chosen) ? 0xFFFF00 : 0xFFFFFF);
            // A negative e[9] draws no role name.
            g.drawString((e[9] >= 0 ? PartyManager.getRoleName(e[9]) : "") + " HP" + e[3] + "/" + e[2] + " MP" + e[5] + "/" + e[4],
                    4, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < right.length; i++) {
            int[] e = right[i].extras;
            g.setColor(0x400000);
            g.fillRect(4, 4 + i * 10, 100, 6);
            g.setColor(isChosen(right[i], chosen) ? 0xFFFF00 : 0xFF3030);
            // The bar width is HP scaled to 100 px: 30 of 120 HP gives 25 px. A max HP of 0 gives
            // an empty bar instead of a division by zero.
            g.fillRect(4, 4 + i * 10, e[2] > 0 ? 100 * e[3] / e[2] : 0, 6);
        }
    }

    private static boolean isChosen(Actor actor, Actor[] chosen) {
        for (int i = 0; chosen != null && i < chosen.length; i++) {
            if (chosen[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** 0 a chosen target, 1 the unit whose turn it is. */
    public static void drawMarker(Graphics g, byte type, int x, int y) {
        g.setColor(type == 0 ? 0xFF0000 : 0xFFFF00);
        // The triangle points down at a spot 45 to 52 px above (x, y).
        g.fillTriangle(x - 5, y - 52, x + 5, y - 52, x, y - 45);
    }

    /** The timed-hit prompt. */
    public static void drawHitPrompt(Graphics g, int x, int y) {
        // Bit 1 of cursorTick switches the colour every two frames.
        g.setColor((cursorTick++ & 2) == 0 ? 0xFFFF00 : 0xFF8000);
        g.fillRect(x, y, 32, 32);
        g.setColor(0);
        g.drawString("5", x + 16, y + 8, Graphics.TOP | Graphics.HCENTER);
    }

    /** The timed hit succeeded; true when shown long enough. */
    public static boolean drawHitSuccess(Graphics g, int x, int y) {
        return drawResult(g, x, y, "成功!", 0x00FF00);
    }

    /** The timed hit failed; true when shown long enough. */
    public static boolean drawHitFailure(Graphics g, int x, int y) {
        return drawResult(g, x, y, "失败", 0xFF0000);
    }

    private static boolean drawResult(Graphics g, int x, int y, String text, int color) {
        GameUtils.drawOutlinedString(g, text, x + 16, y + 8, Graphics.TOP | Graphics.HCENTER, color, 0);
        // Success and failure share resultTick, which returns true on the 21st call and resets
        // itself.
        if (++resultTick > 20) {
            resultTick = 0;
            return true;
        }
        return false;
    }

    public static void resetFade() {
        fadeTick = 0;
    }

    /** Fleeing: the screen darkens with the outcome; true when done. */
    public static boolean drawFade(Graphics g, boolean success) {
        // Alpha grows by 12 per frame up to 180 and is shifted into the colour's top byte: frame
        // 10 gives 120, and frame 15 onward gives 180. It returns true after 21 calls, and
        // fadeTick is only cleared by resetFade.
        GameUtils.fillScreen(g, 0, 0, 240, 320, (Math.min(fadeTick * 12, 180) << 24));
        GameUtils.drawOutlinedString(g, success ? "逃跑成功" : "逃跑失败", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        return ++fadeTick > 20;
    }

    /** The won or lost banner; true when done. */
    public static boolean drawPulse(Graphics g, boolean won) {
        // When won, bit 2 of pulseTick switches between yellow and white every four frames; a loss
        // stays red. It returns true after 31 calls.
        int color = (pulseTick & 4) == 0 ? 0xFFFF00 : 0xFFFFFF;
        GameUtils.drawOutlinedString(g, won ? "胜利" : "战败", 120, 140, Graphics.TOP | Graphics.HCENTER, won ? color : 0xFF0000, 0);
        return ++pulseTick > 30;
    }

    public static void resetSeq() {
        pulseTick = 0;
        seqTick = 0;
    }

    public static void startSeq() {
        seqTick = 0;
    }

    /** The rewards: for each member (values: the role) its lines of texts; true when shown long enough. */
    public static boolean drawSeq(Graphics g, int[] values, String[][] texts) {
        // The box grows 40 px per member. Each texts[i] needs two lines: [0] beside the role name
        // and [1] below it.
        drawBox(g, 10, 80, 220, 16 + 40 * values.length);
        g.setFont(TextStyle.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < values.length; i++) {
            g.drawString(PartyManager.getRoleName(values[i]) + " " + texts[i][0], 18, 88 + i * 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(texts[i][1], 18, 106 + i * 40, Graphics.TOP | Graphics.LEFT);
        }
        // Returns true after 61 calls. startSeq restarts only this counter, while resetSeq also
        // restarts the banner.
        return ++seqTick > 60;
    }

    /** A floating number: 5 gained (green), 6 lost (red). */
    public static void drawCharString(Graphics g, String text, int x, int y, int style) {
        // Any style other than 5 is drawn red.
        GameUtils.drawOutlinedString(g, text, x, y, Graphics.TOP | Graphics.HCENTER, style == 5 ? 0x00FF00 : 0xFF4040, 0);
    }
}
