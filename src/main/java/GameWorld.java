import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen and its world: the level's actors on the map, their scripts, the loop,
 * and the battle it hands over to.
 * <p>
 * The level resource: short sprite count, short battle effects sprite, byte map, short player id,
 * the kinds' flags (bytes), short actor count, then each actor: byte class (0 Actor, 1 Wanderer,
 * 2 TriggerActor, 3 Label, 4 PartyMember), short kind, its attributes (shorts) and scripts (byte arrays).
 * <p>
 * A script: byte variable, byte value (it runs while that variable holds that value), then commands,
 * each a byte and 2-byte operands: 1 set a variable (index, value), 2 wait (ticks), 3 battle (Label id),
 * 4 join (PartyMember id), 5 leave (PartyMember id), 6 gold (amount), 7 goods (id), 8 equipment (id),
 * 9 tile (layer, column, row, tile), 10 track (number, loop).
 */
public final class GameWorld extends Canvas implements Runnable {
    /**
     * Operand count per command byte, each operand two bytes: 9 takes four (layer, column, row,
     * tile), index 0 none.
     */
    private static final byte[] OPERANDS = {0, 2, 1, 1, 1, 1, 1, 1, 1, 4, 2};

    /**
     * Set while the game hands the display over, so hideNotify does not pause.
     */
    public static boolean switchingDisplay;
    public static boolean logoShowing = true;
    private static boolean paused;

    public static TileMap tileMap;
    public static Sprite[] sprites;
    public static int tileCount;
    public static short spriteBase;
    public static byte[] kindFlags;
    public static Actor2 player;
    private static Actor2[] actors;
    public static short[] actorIds;
    public static int actorCount;
    /**
     * Scripts index these by a byte; 60 holds the battle result.
     */
    static short[] variables = new short[128];

    public static int flags;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int shakeTicks;
    public static boolean shakeFlip;
    public static int shakeAmplitude;

    public static int resumeIndex;
    public static int resumeParam;
    private static byte[] script;
    private static int scriptPosition;
    private static boolean scriptFinished;
    private static int mapTrack = -1;

    private boolean walking;

    public GameWorld() {
        setFullScreenMode(true);
        EffectSprite.initPool();
        DrawQueue.reset();
        try {
            loadLevel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The loop thread starts even when loading the level failed.
        new Thread(this).start();
    }

    /** A resource at the jar's root, read whole. */
    public static DataInputStream openStream(String name) throws IOException {
        // The leading slash takes the name from the jar root, not this class's package.
        InputStream in = GameWorld.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 or 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Served from memory, so callers read after the resource is closed.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void loadLevel() throws IOException {
        DataInputStream in = openStream("level");
        tileCount = in.readShort();
        spriteBase = in.readShort();
        int mapId = in.readByte();
        int playerId = in.readShort();
        kindFlags = GameUtils.readBytes(in);
        // registerActor stores each actor at its attributes[1], so those ids must be below this
        // count.
        actors = new Actor2[in.readShort()];
        actorIds = new short[actors.length];
        actorCount = 0;
        for (int i = 0; i < actors.length; i++) {
            byte type = in.readByte();
            // Any class byte above 3 makes a PartyMember.
            Actor2 actor = type == 0 ? new Actor() : type == 1 ? new Wanderer() : type == 2 ? new TriggerActor()
                    : type == 3 ? new Label() : new PartyMember();
            actor.kind = in.readShort();
            short[] attributes = GameUtils.readShorts(in);
            actor.actions = GameUtils.readByteArrays(in);
            actor.setAttributes(attributes);
        }
        in.close();
        // The sprite array is shared with TileMap before the map loads.
        sprites = TileMap.sprites = new Sprite[tileCount];
        tileMap = TileMap.load(mapId);
        // Null when the player id is out of range.
        player = getActor(playerId);
    }

    public static void registerActor(Actor2 actor) {
        actors[actor.attributes[1]] = actor;
        // actorIds keeps the registration order that update and paint walk; registering one id
        // twice lists it twice.
        actorIds[actorCount++] = actor.attributes[1];
    }

    public static Actor2 getActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    /** The screen's pause; scripts also wait while a battle runs. */
    public static boolean isPaused() {
        return paused || Label.instance != null;
    }

    /** The variable store; the battle writes its result at 60. */
    public static void setVariable(int index, int value) {
        // Stored as a short, so values outside -32768 to 32767 wrap.
        variables[index] = (short) value;
    }

    /** Starts the battle of that Label; false if it is none or a battle runs. */
    public static boolean startBattle(Actor2 actor, int battleId, boolean fromScript) {
        // getActor gives null for an id out of range, which fails the instanceof test.
        Actor2 battle = getActor(battleId);
        if (!(battle instanceof Label) || Label.instance != null) {
            return false;
        }
        // Keys are cleared so the press that started the battle does not act in its first menu.
        KeyInput.clearKeys();
        Label.init((Label) battle);
        return true;
    }

    /** flag 8 fades out, 16 in, by step each frame, in that colour. */
    public static void startFade(int flag, int step, int color) {
        // Clears both fade bits (8 and 16, mask 24) before setting the new one, so in and out
        // never both hold.
        flags = (flags & ~24) | flag;
        fadeStep = step;
        fadeColor = color;
    }

    /** Shakes the battle for ticks; (0, 0) stops it with a last still frame. */
    public static void startShake(int amplitude, int ticks) {
        shakeAmplitude = amplitude;
        // At least one tick, so a zero request still gives one frame.
        shakeTicks = Math.max(ticks, 1);
    }

    /** The first of the actor's scripts whose variable holds its value, or -1. */
    public static int findScriptIndex(Actor2 actor) {
        for (int i = 0; i < actor.actions.length; i++) {
            // Byte 0 is the variable, byte 1 the value; the first match wins, so script order
            // matters.
            if (variables[actor.actions[i][0]] == actor.actions[i][1]) {
                return i;
            }
        }
        return -1;
    }

    public static void startScript(Actor2 actor, byte[] code) {
        script = code;
        // Position 2 skips the variable and value bytes at the start of the script.
        scriptPosition = 2;
    }

    public static void resumeScript(Actor2 actor, byte[] code, int index, int param) {
        script = code;
        scriptPosition = index;
        // Runs at once from index.
        runScript(actor);
    }

    public static boolean isScriptFinished() {
        return scriptFinished;
    }

    public static void endScript(Actor2 actor) {
        script = null;
    }

    /** Runs the script until it ends or waits (resumeIndex: where it goes on, resumeParam: the ticks). */
    public static void runScript(Actor2 actor) {
        // Cleared here; only running past the end sets it again.
        scriptFinished = false;
        while (scriptPosition < script.length) {
            byte command = script[scriptPosition++];
            int[] op = new int[OPERANDS[command]];
            for (int k = 0; k < op.length; k++, scriptPosition += 2) {
                op[k] = GameUtils.bytesToInt(script, scriptPosition, 2);
            }
            switch (command) {
                case 1:
                    setVariable(op[0], op[1]);
                    break;
                case 3:
                    startBattle(actor, op[0], true);
                    // No break: falls into the wait case with one tick.
                    op = new int[]{1};
                    // the rest goes on once the battle is over
                case 2:
                    // resumeIndex points past the operands, where the script continues.
                    resumeIndex = scriptPosition;
                    resumeParam = op[0];
                    actor.pendingDelay = op[0];
                    return;
                case 4:
                    PartyManager.activateSlot((PartyMember) getActor(op[0]));
                    break;
                case 5:
                    PartyManager.deactivateSlot((PartyMember) getActor(op[0]));
                    break;
                case 6:
                    PartyManager.addGold(op[0]);
                    break;
                case 7:
                    PartyManager.addItem(Container.create(op[0]));
                    break;
                case 8:
                    PartyManager.addEquipment(Equipment.create(op[0]));
                    break;
                case 9:
                    tileMap.setTile((byte) op[0], op[1], op[2], (byte) op[3]);
                    // Rebuilds the buffer now so the changed tile shows.
                    tileMap.updateBuffer(Camera.getX(), Camera.getY(), true);
                    break;
                case 10:
                    SoundPlayer.playTrack(op[0], op[1] != 0);
                    // Only a looping track is remembered, so update can restore it after a battle.
                    mapTrack = op[1] != 0 ? op[0] : mapTrack;
                    break;
            }
        }
        scriptFinished = true;
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // Nothing updates or draws while the logo shows or the screen is hidden.
            if (!logoShowing && !paused) {
                this.update();
                repaint();
                serviceRepaints();
            }
            try {
                // About 20 ticks a second: 50 ms less the tick's work, at least 10; a 45 ms tick
                // sleeps 10.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick: the battle, or the player's walk, the actors and the camera. */
    final void update() {
        if (Label.instance != null) {
            Label.update();
            // A non-zero result at 60 means the battle has ended.
            if (variables[60] != 0) {
                Label.dispose();
                // Fade and shake state left by the battle is cleared.
                flags = 0;
                fadeLevel = 0;
                shakeTicks = 0;
                if (mapTrack >= 0) {
                    SoundPlayer.playTrack(mapTrack, true);
                }
            }
            return;
        }
        // One direction per tick, taken in the order left, right, up, down.
        int direction = KeyInput.isPressed(KeyInput.LEFT) ? 0 : KeyInput.isPressed(KeyInput.RIGHT) ? 1
                : KeyInput.isPressed(KeyInput.UP) ? 2 : KeyInput.isPressed(KeyInput.DOWN) ? 3 : -1;
        if (direction >= 0) {
            player.setFacing((short) direction);
            player.walk((short) direction, 4);
        }
        // Only on a change between walking and standing.
        if (this.walking != direction >= 0) {
            this.walking = direction >= 0;
            player.applyDirection((short) (this.walking ? 1 : 0), player.attributes[15]);
        }
        for (int i = 0; i < actorCount; i++) {
            // Flag 8 picks the actors that tick here; flag 16 picks those drawn in paint.
            if (actors[actorIds[i]].isFlagSet(8)) {
                actors[actorIds[i]].tick();
            }
        }
        Camera.follow(player, tileMap);
    }

    protected void paint(Graphics g) {
        if (Label.instance != null) {
            Label.paint(g);
            return;
        }
        int x = Camera.getX();
        int y = Camera.getY();
        tileMap.updateBuffer(x, y, false);
        // The queue restarts each frame before the map and actors fill it.
        DrawQueue.resetIndices();
        tileMap.render(g, x, y);
        for (int i = 0; i < actorCount; i++) {
            Actor2 actor = actors[actorIds[i]];
            if (actor.isFlagSet(16)) {
                DrawQueue.add(actorIds[i], (byte) 0, actor.attributes[8], actor.attributes[9], (short) 1);
            }
        }
        EffectSprite.queueAll();
        DrawQueue.drawAll(g);
    }

    private int maskOf(int keyCode) {
        switch (keyCode) {
            // Fixed codes are checked before game actions, so key 5 is always fire.
            case -6:
                return KeyInput.LEFT_SOFT;
            case -7:
                return KeyInput.RIGHT_SOFT;
            case -8:
                return KeyInput.CLEAR;
            case KEY_NUM5:
                return KeyInput.FIRE;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KeyInput.UP;
            case DOWN:
                return KeyInput.DOWN;
            case LEFT:
                return KeyInput.LEFT;
            case RIGHT:
                return KeyInput.RIGHT;
            case FIRE:
                return KeyInput.FIRE;
        }
        // Unmapped keys give 0, which press and release leave without effect.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        KeyInput.press(this.maskOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyInput.release(this.maskOf(keyCode));
    }

    protected void hideNotify() {
        // A display switch the game makes itself does not pause it.
        if (!switchingDisplay) {
            paused = true;
            SoundPlayer.stopPlayback();
        }
    }

    protected void showNotify() {
        // Clears the pause and resumes the track.
        paused = false;
        SoundPlayer.resumeTrack();
    }
}
