/*
 * Runs one turn-based battle between up to three units on each side, held in six fixed slots.
 * init(Label) places the units, snapshots a backdrop image and enters state 1. After that, each
 * update call advances a byte state machine by one tick, and paint draws the field, fades,
 * markers, menus and result panels from the same static fields. State 1 picks the next actor, or
 * ends the battle when a side is empty. States 2, 13, 14, 15 and 16 run the player's menus, 12
 * picks a foe action, 9 chooses targets, 4 plays the action, and 11, 18 and 17 show and record the
 * result. Some handoffs depend on paint: it clears resultPending and fleeShowing when an animation
 * finishes, and update then waits for those flags.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗流程控制器
 * <p>
 * 该类统筹一场战斗从排序、选择行动、执行效果到结算的完整生命周期，
 * 同时也负责绘制双方队伍以及各类菜单与演出效果。
 */
public final class Label
extends Actor2
{
    private static Actor currentUnit;       // 本回合正在行动的棋子
    private static byte battleState;        // 战斗主状态机
    private static byte previousState;      // 上一个状态，用于返回
    private static int visibleCount;        // 当前可行动的棋子数量
    /**
     * Holds slot indices with the current actor first; only the first visibleCount entries are
     * meaningful, and later entries are not cleared between rebuilds.
     */
    private static short[] order;           // 行动顺序
    /**
     * Indices 0 to 2 are the left side (onPartySide true) and 3 to 5 the right side; a slot is
     * null when no unit was placed there.
     */
    private static Actor[] slots;           // 六个棋位上的棋子
    private static Actor[] leftSlots;       // 左侧仍在场的棋子
    private static Actor[] rightSlots;      // 右侧仍在场的棋子
    public static Label  instance;        // 运行中的流程实例
    private static int turnCount;          // 已行动的次数
    private static Image background;       // 战场背景缓存
    private static int stateTicks;         // 状态持续的帧计数
    private static boolean firstEntry;     // 是否刚刚进入新状态
    private static int selectedIndex;      // 当前正在行动的棋位索引
    /**
     * Read only in state 10, which enters this state once the camera stops and then resets it to
     * -1.
     */
    private static byte pendingState = -1; // 镜头移动结束后需要继续的状态
    private static boolean resultPending;  // 结算演出是否还在播放
    private static boolean resultReady;    // 是否在展示结算奖励
    private static String[][] resultTexts; // 结算面板的文本行
    private static int[] resultValues;     // 结算面板的数值信息
    /**
     * 1 means every right-side unit is out, 2 means every left-side unit is out (checked first, so
     * it wins a tie), and 3 means a successful flee.
     */
    private static byte resultKind;        // 结算类型
    private static Component action;      // 当前选择的行动
    private static boolean fleeSucceeded;   // 本次随机判定是否成功
    private static boolean fleeShowing;     // 判定演出是否正在播放
    private static Actor[] targets;          // 本次行动允许选择的目标集合
    private static EffectSprite effect;    // 当前正在播放的全屏特效
    private static Actor[] chosen;        // 实际选中的目标列表
    /**
     * Stays -1 for group actions; state 4 and applyEffect read a negative cursor as a request to
     * move to place 12 instead of toward a single target.
     */
    private static int cursor   = -1;       // 目标选择光标位置
    private static Vector selected;       // 已选中的目标
    private static int shakeOffset;        // 战场震动偏移
    /**
     * Rows 0 to 5 are the slot centres; state 4 also reads row slotIndex + 6 as an approach point
     * for a single target and row 12 for group actions.
     */
    private static short[][] positions;     // 棋位坐标缓存
    private static int waitCounter;        // 等待输入时长计数
    private static boolean awaitingTimedHit; // 是否在等待按键判定
    private static boolean showHitSuccess;  // 判定成功的提示是否在显示
    private static boolean showHitFailure;  // 判定失败的提示是否在显示
    private static boolean hasEffectTarget;// 判定成功时是否跳到标记帧
    /**
     * 0 means no decision yet; update sets it to 1 or 2 on the first key press while
     * awaitingTimedHit is true.
     */
    private static byte timedHitResult;     // 按键判定的结果（1 成功，2 失败）

    /** @return 当前可行动的棋子数量 */
    public static int getVisibleCount()
    {
        return Label.visibleCount;
    }

    /** @return 全部六个棋位中的棋子引用 */
    public static Actor[] getSlots()
    {
        // Returns the live array rather than a copy, so callers see later placements and dispose's
        // flag changes.
        return Label.slots;
    }

    /** @return 行动顺序列表 */
    public static short[] getOrder()
    {
        return Label.order;
    }

    /**
     * Must run before update, paint or dispose, because those use slots and positions without null
     * checks. attributes[17], [19] and [21] name the left main, protector and support actors, and
     * [18], [20] and [22] name the right ones.
     */
    public static void init(final Label currentLabel)
    {
        // 保存当前的战斗流程实例
        Label.instance = currentLabel;
        // 缓存各棋位的中心坐标，供后续显示与移动使用
        final int[][] spriteGroup = GameMenu.getSpriteGroup(GameMenu.PLACES);
        // Each sprite-group row is read as x at index 1, y at 2, width at 3 and height at 4; a row
        // {0, 10, 20, 40, 60} gives centre (30, 50).
        Label.positions = new short[spriteGroup.length][2];
        for (int i = 0; i < Label.positions.length; ++i) {
            Label.positions[i][0] = (short)(spriteGroup[i][1] + spriteGroup[i][3] / 2);
            Label.positions[i][1] = (short)(spriteGroup[i][2] + spriteGroup[i][4] / 2);
        }
        // 初始化棋位和左右队伍的数组
        Label.slots = new Actor[6];
        // These three-element arrays are replaced at once by rebuildOrder, which sizes them to the
        // number of units still in play.
        Label.leftSlots = new Actor[3];
        Label.rightSlots = new Actor[3];
        // attributes[27] 为 1 时，左侧改用队伍中的对应棋子，并复制其属性
        final boolean extended = currentLabel.attributes[27] == 1;
        // 放置左侧三名棋子
        Actor mainLeft = (Actor)GameWorld.getActor(currentLabel.attributes[17]);
        if (extended && mainLeft != null) {
            // The party unit is looked up by the world actor's attributes[18] and gets a new array
            // filled with the world actor's values, so it fights with those stats. If getSlot
            // returns null, the slot stays empty.
            final Actor partyUnit = PartyManager.getSlot(mainLeft.attributes[18]);
            if (partyUnit != null) {
                partyUnit.attributes = new short[mainLeft.attributes.length];
                System.arraycopy(mainLeft.attributes, 0, partyUnit.attributes, 0, mainLeft.attributes.length);
            }
            mainLeft = partyUnit;
        }
        if (mainLeft != null) {
            mainLeft.onPartySide = true;
        }
        // placeUnit returns at once on null, so a missing actor id simply leaves the slot empty.
        placeUnit(mainLeft, 0);

        Actor protectorLeft = (Actor)GameWorld.getActor(currentLabel.attributes[19]);
        if (extended && protectorLeft != null) {
            final Actor partyUnit = PartyManager.getSlot(protectorLeft.attributes[18]);
            if (partyUnit != null) {
                partyUnit.attributes = new short[protectorLeft.attributes.length];
                System.arraycopy(protectorLeft.attributes, 0, partyUnit.attributes, 0, protectorLeft.attributes.length);
            }
            protectorLeft = partyUnit;
        }
        if (protectorLeft != null) {
            protectorLeft.onPartySide = true;
        }
        placeUnit(protectorLeft, 1);

        Actor supportLeft = (Actor)GameWorld.getActor(currentLabel.attributes[21]);
        if (extended && supportLeft != null) {
            final Actor partyUnit = PartyManager.getSlot(supportLeft.attributes[18]);
            if (partyUnit != null) {
                partyUnit.attributes = new short[supportLeft.attributes.length];
                System.arraycopy(supportLeft.attributes, 0, partyUnit.attributes, 0, supportLeft.attributes.length);
            }
            supportLeft = partyUnit;
        }
        if (supportLeft != null) {
            supportLeft.onPartySide = true;
        }
        placeUnit(supportLeft, 2);
        // 然后右侧三名棋子
        final Actor mainRight = (Actor)GameWorld.getActor(currentLabel.attributes[18]);
        if (mainRight != null) {
            mainRight.onPartySide = false;
        }
        placeUnit(mainRight, 3);

        final Actor protectorRight = (Actor)GameWorld.getActor(currentLabel.attributes[20]);
        if (protectorRight != null) {
            protectorRight.onPartySide = false;
        }
        placeUnit(protectorRight, 4);

        final Actor supportRight = (Actor)GameWorld.getActor(currentLabel.attributes[22]);
        if (supportRight != null) {
            supportRight.onPartySide = false;
        }
        placeUnit(supportRight, 5);
        // 依据所在阵营设置默认标记和朝向
        for (int slot = 0; slot < Label.slots.length; ++slot) {
            final Actor unit = Label.slots[slot];
            if (unit == null) {
                continue;
            }
            switch (slot) {
                case 0:
                case 1:
                case 2: {
                    prepareUnit(unit, false);
                    continue;
                }
                case 3:
                case 4:
                case 5: {
                    prepareUnit(unit, true);
                    continue;
                }
            }
        }
        // Starting in state 1 makes the first update choose the first actor and check for an
        // already empty side.
        Label.battleState = 1;
        Label.turnCount = 0;
        Label.order = new short[6];
        // Needs order allocated first. This call also builds leftSlots, rightSlots and
        // visibleCount. Its choice of actor is dropped by the reset of selectedIndex below, so the
        // first state-1 tick starts from the fastest unit.
        rebuildOrder();
        Label.resultKind = 0;
        Label.currentUnit = null;
        Label.selectedIndex = -1;
        // The 240x320 backdrop is drawn once here and reused by every paint call instead of being
        // redrawn each frame.
        Label.background = Image.createImage(240, 320);
        final Graphics graphics = Label.background.getGraphics();
        // A negative attributes[29] means no backdrop actor, and the screen is filled black;
        // otherwise frame attributes[30] of that actor's sprite is drawn centred at (120, 160).
        if (currentLabel.attributes[29] >= 0) {
            final Actor2 backdrop = GameWorld.getActor(currentLabel.attributes[29]);
            backdrop.getSprite().drawFrame(graphics, currentLabel.attributes[30], 0, 120, 160, false);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Variable 60 holds the outcome: it is cleared here and set to 1, 2 or 3 in state 17.
        GameWorld.setVariable(60, 0);
        SoundPlayer.disposeTrack();
        SoundPlayer.playTrack(4, true);
    }
    
    /**
     * Flag 8 makes update tick the unit every frame. Clearing flags 128 and 256 returns the unit
     * to play, because rebuildOrder skips units with either flag and paint hides units with 256.
     * Sets action 0 and faces the unit using attributes[15].
     */
    private static void prepareUnit(final Actor actor, final boolean restore) {
        actor.addFlag(16);
        actor.addFlag(8);
        actor.removeFlag(128);
        actor.removeFlag(256);
        if (restore) {
            actor.extras[3] = actor.extras[2];
            actor.extras[5] = actor.extras[4];
        }
        actor.hideText();
        actor.setAction((short)0);
        actor.applyDirection((short)0, actor.attributes[15]);
    }
    
    /**
     * Saves the old state so state 9 can cancel back to it. stateTicks restarts at 0 and update
     * increments it before its switch, so entry blocks test stateTicks == 1. Passing false skips
     * those entry blocks, which keeps a menu that is still open from being pushed again.
     */
    private static void setState(final byte newState, final boolean freshEntry) {
        Label.previousState = Label.battleState;
        Label.battleState = newState;
        Label.stateTicks = 0;
        Label.firstEntry = freshEntry;
    }

    /**
     * Called once per frame after update. Shake and fade levels advance here, not in update, so
     * their speed follows the paint rate.
     */
    public static void paint(final Graphics graphics) {
        if (GameWorld.shakeTicks > 0) {
            // The offset flips sign on each paint; with amplitude 3 the backdrop alternates
            // between +3 and -3 pixels vertically until shakeTicks counts down to 0, then snaps
            // back to 0.
            Label.shakeOffset = (GameWorld.shakeFlip ? (-GameWorld.shakeAmplitude) : GameWorld.shakeAmplitude);
            GameWorld.shakeFlip = !GameWorld.shakeFlip;
            if (--GameWorld.shakeTicks <= 0) {
                GameWorld.shakeTicks = 0;
                Label.shakeOffset = 0;
            }
        }
        if (Label.background != null) {
            // Anchor 20 is Graphics.TOP | LEFT. Only the backdrop is shifted; units and menus are
            // drawn unshaken.
            graphics.drawImage(Label.background, 0, Label.shakeOffset, 20);
        }
        // Flag 0x8 raises fadeLevel toward 255 and takes precedence if both flags are set. Flag
        // 0x10 lowers it and clears itself when the level reaches 0 or below. With fadeStep 100, a
        // fade-in goes 100, 200, then clamps at 255.
        if ((GameWorld.flags & 0x8) != 0x0 || (GameWorld.flags & 0x10) != 0x0) {
            if ((GameWorld.flags & 0x8) != 0x0) {
                if (GameWorld.fadeLevel < 255) {
                    GameWorld.fadeLevel += GameWorld.fadeStep;
                    if (GameWorld.fadeLevel >= 255) {
                        GameWorld.fadeLevel = 255;
                    }
                }
            }
            else if (GameWorld.fadeLevel > 0) {
                GameWorld.fadeLevel -= GameWorld.fadeStep;
                if (GameWorld.fadeLevel <= 0) {
                    GameWorld.flags &= 0xFFFFFFEF;
                }
            }
        }
        if (GameWorld.fadeLevel > 0) {
            // fadeLevel becomes the alpha byte above a 24-bit colour; level 128 over colour
            // 0x000000 gives 0x80000000.
            GameUtils.fillScreen(graphics, 0, 0, 240, 320, (GameWorld.fadeLevel << 24) + GameWorld.fadeColor);
        }
        // Units are queued with their slot index as the id, so that id refers back to slots. Units
        // with flag 256 are neither queued nor marked. Markers are drawn at once, before the
        // queue, so the unit sprites drawn afterwards overlap them.
        DrawQueue.resetIndices();
        for (short n = 0; n < Label.slots.length; ++n) {
            final Actor unit = Label.slots[n];
            if (unit != null && !unit.isFlagSet(256)) {
                DrawQueue.add(n, (byte)4, unit.posX, unit.posY, (short)0);
                if (Label.battleState == 9 && Label.selected != null && Label.selected.contains(unit)) {
                    GameMenu.drawMarker(graphics, (byte)0, unit.posX, unit.posY);
                }
                if (Label.currentUnit == unit) {
                    GameMenu.drawMarker(graphics, (byte)1, unit.posX, unit.posY);
                }
            }
        }
        EffectSprite.queueAll();
        DrawQueue.drawAll(graphics);
        switch (Label.battleState) {
            // fleeShowing goes false once drawFade returns true; state 16 in update waits for that
            // before choosing the outcome.
            case 16: {
                Label.fleeShowing = !GameMenu.drawFade(graphics, Label.fleeSucceeded);
                break;
            }
            // State 18 is entered only when resultKind is not 1, so the pulse always gets false
            // here.
            case 18: {
                if (Label.resultPending) {
                    Label.resultPending = !GameMenu.drawPulse(graphics, Label.resultKind == 1);
                    break;
                }
                break;
            }
            // Two phases run here. First the pulse plays; when it ends, resultReady is set and the
            // sequence starts, which lets buildResultTexts fill the panel. The panel then shows
            // until drawSeq returns true, which clears resultReady so update can move on to state
            // 17.
            case 11: {
                if (Label.resultPending) {
                    Label.resultPending = !GameMenu.drawPulse(graphics, Label.resultKind == 1);
                    if (!Label.resultPending) {
                        Label.resultReady = true;
                        GameMenu.startSeq();
                        break;
                    }
                    break;
                }
                else if (Label.resultReady && Label.resultValues != null && Label.resultTexts != null) {
                    Label.resultReady = !GameMenu.drawSeq(graphics, Label.resultValues, Label.resultTexts);
                    break;
                }
                else {
                    break;
                }
            }
        }
        GameMenu.drawAll(graphics);
        // Menus and side panels are drawn after the units, so they stay on top; chosen is passed
        // so the current targets can be shown there.
        GameMenu.drawUnitGroups(graphics, Label.leftSlots, Label.rightSlots, Label.chosen);
        if (Label.awaitingTimedHit) {
            GameMenu.drawHitPrompt(graphics, 104, 144);
        }
        // Each prompt stays up until its draw call returns true, which happens in paint,
        // independent of update.
        if (Label.showHitSuccess) {
            if (GameMenu.drawHitSuccess(graphics, 104, 144)) {
                Label.showHitSuccess = false;
            }
        }
        if (Label.showHitFailure) {
            if (GameMenu.drawHitFailure(graphics, 104, 144)) {
                Label.showHitFailure = false;
            }
        }
    }

    /**
     * Advances one tick: the timed-hit check runs first, then every active unit's animation, then
     * the current state. Because units tick before the switch, state 4 reads frame codes from the
     * frame this tick has just reached.
     */
    public static void update() {
        ++Label.stateTicks;
        if (Label.awaitingTimedHit) {
            ++Label.waitCounter;
            // Any key press decides the result. Only FIRE or LEFT_SOFT while the actor isCharged
            // counts as success; for example, pressing UP or pressing FIRE while uncharged gives
            // 2.
            if (KeyInput.anyPressed()) {
                if (KeyInput.isPressed(KeyInput.FIRE | KeyInput.LEFT_SOFT) && Label.currentUnit.isCharged()) {
                    KeyInput.clearKeys();
                    Label.timedHitResult = 1;
                }
                else {
                    KeyInput.clearKeys();
                    Label.timedHitResult = 2;
                }
            }
            if (Label.timedHitResult != 0) {
                Label.awaitingTimedHit = false;
                int specialIndex = -1;
                // Code 10 on an earlier frame sets hasEffectTarget. The search then starts at the
                // current frame index and stops at the first frame whose target code is 9. If
                // there is no such frame, or no code 10 was seen, specialIndex stays -1, and that
                // value is passed to setFrameIndex on success.
                if (Label.hasEffectTarget) {
                    // 从当前帧往后找标记为 9 的帧
                    final Sprite sprite = Label.currentUnit.getSprite();
                    for (int offset = Label.currentUnit.frameTimers[0]; offset < sprite.getFrameCount(Label.currentUnit.attributes[7]); ++offset) {
                        if (sprite.getFrameTarget(Label.currentUnit.attributes[7], offset) == 9) {
                            specialIndex = offset;
                            break;
                        }
                    }
                }
                switch (Label.timedHitResult) {
                    case 1: {
                        Label.currentUnit.setFrameIndex(specialIndex);
                        Label.showHitSuccess = true;
                        break;
                    }
                    case 2: {
                        // Failure ends the actor's turn at once and shows the failure prompt;
                        // paint clears the prompt when its animation finishes.
                        Label.currentUnit.finishTurn();
                        Label.showHitFailure = true;
                        break;
                    }
                }
            }
        }
        for (int n = 0; n < Label.slots.length; ++n) {
            final Actor2 actor = Label.slots[n];
            // Only units with flag 8 animate; prepareUnit sets this flag and dispose clears it.
            if (actor != null && actor.isFlagSet(8)) {
                actor.tick();
            }
        }
        switch (Label.battleState) {
            case 9: {
                // 选择目标：第一次进入时根据行动构建目标集合
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    Label.targets = findTargets(Label.currentUnit, Label.action);
                    Label.cursor = 0;
                    if (Label.selected != null) {
                        Label.selected.removeAllElements();
                    }
                    else {
                        Label.selected = new Vector();
                    }
                    switch (Label.action.getKind()) {
                        case 1:
                        case 3: {
                            Label.selected.addElement(Label.targets[0]);
                            break;
                        }
                        case 2:
                        case 4: {
                            for (int i = 0; i < Label.targets.length; ++i) {
                                Label.selected.addElement(Label.targets[i]);
                            }
                            Label.cursor = -1;
                            break;
                        }
                    }
                    refreshActive();
                }
                // 单体目标可切换，确认后执行行动
                switch (Label.action.getKind()) {
                    case 1:
                    case 3: {
                        // Cursor movement wraps around: with three targets, RIGHT from index 2
                        // goes to 0 and LEFT from 0 goes to 2. Group kinds ignore direction keys.
                        if (KeyInput.isPressed(KeyInput.RIGHT) || KeyInput.isPressed(KeyInput.DOWN)) {
                            KeyInput.clearKeys();
                            Label.selected.removeAllElements();
                            if (++Label.cursor >= Label.targets.length) {
                                Label.cursor = 0;
                            }
                            Label.selected.addElement(Label.targets[Label.cursor]);
                            refreshActive();
                            break;
                        }
                        if (KeyInput.isPressed(KeyInput.LEFT) || KeyInput.isPressed(KeyInput.UP)) {
                            KeyInput.clearKeys();
                            Label.selected.removeAllElements();
                            if (--Label.cursor < 0) {
                                Label.cursor = Label.targets.length - 1;
                            }
                            Label.selected.addElement(Label.targets[Label.cursor]);
                            refreshActive();
                            break;
                        }
                        if (KeyInput.isPressed(KeyInput.FIRE | KeyInput.LEFT_SOFT)) {
                            KeyInput.clearKeys();
                            // chosen already matches selected, because refreshActive runs after
                            // every cursor change; state 4 rebuilds it again on entry anyway.
                            setState((byte)4, true);
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 4: {
                        if (KeyInput.isPressed(KeyInput.FIRE | KeyInput.LEFT_SOFT)) {
                            KeyInput.clearKeys();
                            setState((byte)4, true);
                            break;
                        }
                        break;
                    }
                }
                // Cancel drops the targets and goes back to the state that led here. For the
                // submenus it pushes menu states 5 and 6, or 5 and 7, resets the matching tick,
                // and re-enters the submenu state with a fresh entry. Any other previous state
                // leaves the battle in state 9.
                if (KeyInput.isPressed(KeyInput.RIGHT_SOFT | KeyInput.CLEAR)) {
                    KeyInput.clearKeys();
                    Label.chosen = null;
                    switch (Label.previousState) {
                        case 2: {
                            setState((byte)2, true);
                            break;
                        }
                        case 13: {
                            GameMenu.pushState(5);
                            GameMenu.pushState(6);
                            GameMenu.resetStatusTick();
                            setState((byte)13, true);
                            break;
                        }
                        case 14: {
                            GameMenu.pushState(5);
                            GameMenu.pushState(7);
                            GameMenu.resetBarTick();
                            setState((byte)14, true);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (!Camera.isMoving()) {
                    setState(Label.pendingState, true);
                    Label.pendingState = -1;
                    break;
                }
                break;
            }
            // The entry block resets action counters on the actor and every target, then empties
            // selected so paint drops the target markers before applyComponent starts the action
            // animation. After that, every tick reads codes from the actor's current frame.
            case 4: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    refreshActive();
                    Label.currentUnit.resetActions();
                    for (int i = 0; i < Label.chosen.length; ++i) {
                        Label.chosen[i].resetActions();
                    }
                    Label.selected.removeAllElements();
                    Label.currentUnit.applyComponent(Label.action);
                }
                final Actor currentUnit = Label.currentUnit;
                if (currentUnit != null) {
                    // Frame codes 1 and 2 hit the targets, either with applyEffect or with only a
                    // reaction. 3 and 4 move the actor, 5 and 6 attach overlays whose sprite comes
                    // from the frame data, and 7 starts a full-screen effect. 8 to 10 drive the
                    // timed hit, and 11 plays the sound named by the frame data.
                    switch (getTargetAction(currentUnit, (byte)0)) {
                        case 1: {
                            applyToUnits(Label.chosen, true);
                            break;
                        }
                        case 2: {
                            applyToUnits(Label.chosen, false);
                            break;
                        }
                        case 3: {
                            byte place;
                            if (Label.cursor < 0) {
                                place = 12;
                            }
                            else {
                                // A single target in slot 4 sends the actor to positions[10]; a
                                // group action (cursor -1) sends it to positions[12].
                                place = (byte)(Label.chosen[0].slotIndex + 6);
                            }
                            Label.currentUnit.moveTo(Label.positions[place][0], Label.positions[place][1]);
                            break;
                        }
                        case 4: {
                            Label.currentUnit.moveToTarget();
                            break;
                        }
                        case 5: {
                            Label.currentUnit.setOverlay(new EffectSprite(GameWorld.spriteBase, getTargetAction(currentUnit, (byte)2), 1, false));
                            break;
                        }
                        case 6: {
                            for (int i = 0; i < Label.chosen.length; ++i) {
                                Label.chosen[i].setOverlay(new EffectSprite(GameWorld.spriteBase, getTargetAction(currentUnit, (byte)2), 1, false));
                            }
                            break;
                        }
                        case 7: {
                            Label.effect = EffectSprite.acquire(GameWorld.spriteBase, getTargetAction(currentUnit, (byte)2), (short)120, (short)160, (short)1, 1, false);
                            break;
                        }
                        case 8: {
                            startTimedHit();
                            break;
                        }
                        case 9: {
                            endTimedHit();
                            break;
                        }
                        case 10: {
                            Label.hasEffectTarget = true;
                            break;
                        }
                        case 11: {
                            SoundPlayer.playSample(getTargetAction(currentUnit, (byte)2));
                            break;
                        }
                    }
                    // A separate frame parameter triggers screen effects: 1 to 4 start fades with
                    // flag 8 or 16, 7 starts a shake, and 8 calls startShake with zeros.
                    switch (getTargetAction(currentUnit, (byte)1)) {
                        case 1: {
                            GameWorld.startFade(8, 100, 0);
                            break;
                        }
                        case 2: {
                            GameWorld.startFade(16, 100, 0);
                            break;
                        }
                        case 3: {
                            GameWorld.startFade(8, 100, 16777215);
                            break;
                        }
                        case 4: {
                            GameWorld.startFade(16, 100, 16777215);
                            break;
                        }
                        case 7: {
                            GameWorld.startShake(4, 10000);
                            break;
                        }
                        case 8: {
                            GameWorld.startShake(0, 0);
                            break;
                        }
                    }
                }
                // A finished effect is dropped before it is applied, so its last frame sends no
                // codes. While the effect runs, its own frame codes act like the actor's, and code
                // 7 can replace it with another effect.
                if (Label.effect != null && Label.effect.isDone()) {
                    Label.effect = null;
                }
                if (Label.effect != null) {
                    applyEffect(Label.effect);
                }
                boolean b = true;
                // The action ends only when the actor has settled, no full-screen effect is
                // running, and every target has settled. With an empty chosen array, only the
                // first two conditions apply.
                if (Label.currentUnit.isSettled() && Label.effect == null) {
                    for (int i = 0; i < Label.chosen.length; ++i) {
                        if (!Label.chosen[i].isSettled()) {
                            b = false;
                            break;
                        }
                    }
                }
                else {
                    b = false;
                }
                if (b) {
                    // Each target runs checkFallen before state 1 rebuilds the order, so anything
                    // that marks a unit out of play there is seen by the next rebuild.
                    for (int i = 0; i < Label.chosen.length; ++i) {
                        Label.chosen[i].checkFallen();
                    }
                    setState((byte)1, true);
                    break;
                }
                break;
            }
            case 12: {
                chooseFoeAction();
                break;
            }
            // Opens the command menu once, on entry. Menu result 12 uses the actor's equipped
            // component as the action and goes to targeting. Results 15, 13 and 14 open states 14,
            // 15 and 13, and result 16 tries to flee.
            case 2: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    GameMenu.setSelectedHero(Label.currentUnit);
                    GameMenu.pushState(5);
                }
                switch (GameMenu.nextTick()) {
                    case 12: {
                        Label.action = Label.currentUnit.getEquipped();
                        setState((byte)9, true);
                        GameMenu.resetCursor();
                        break;
                    }
                    case 15: {
                        setState((byte)14, true);
                        break;
                    }
                    case 13: {
                        setState((byte)15, true);
                        GameMenu.resetCursor();
                        break;
                    }
                    case 14: {
                        setState((byte)13, true);
                        break;
                    }
                    case 16: {
                        setState((byte)16, true);
                        GameMenu.resetCursor();
                        break;
                    }
                }
                break;
            }
            case 13: {
                // The entry tick only pushes the submenu and returns, so nextTick is first read on
                // the following tick.
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    GameMenu.pushState(6);
                    break;
                }
                switch (GameMenu.nextTick()) {
                    case 1: {
                        GameMenu.resetCursor();
                        // A non-null action sends the player to targeting. A null action goes back
                        // to state 2 without a fresh entry, so the command menu already on the
                        // stack is reused rather than pushed again.
                        if (Label.action != null) {
                            GameMenu.popState();
                            setState((byte)9, true);
                            break;
                        }
                        setState((byte)2, false);
                        break;
                    }
                }
                break;
            }
            case 14: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    GameMenu.pushState(7);
                    break;
                }
                switch (GameMenu.nextTick()) {
                    case 1: {
                        GameMenu.resetCursor();
                        if (Label.action != null) {
                            GameMenu.popState();
                            setState((byte)9, true);
                            break;
                        }
                        setState((byte)2, false);
                        break;
                    }
                }
                break;
            }
            // Menu result 12 returns to state 1 without any action, so the turn passes to the next
            // unit.
            case 15: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    GameMenu.pushState(13);
                }
                switch (GameMenu.nextTick()) {
                    case 12: {
                        setState((byte)1, true);
                        break;
                    }
                }
                break;
            }
            case 16: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    // Each flee attempt rolls GameUtils.chance(4, 10). A battle whose
                    // attributes[16] is 1 or 2 overrides the roll to failure. The outcome is fixed
                    // at entry and acted on only after paint reports that the fade has finished.
                    Label.fleeSucceeded = GameUtils.chance(4, 10);
                    GameMenu.resetFade();
                    Label.fleeShowing = true;
                    switch (Label.instance.attributes[16]) {
                        case 1:
                        case 2: {
                            Label.fleeSucceeded = false;
                            break;
                        }
                    }
                }
                if (!Label.fleeShowing) {
                    // A failed flee costs the turn by returning to state 1. A successful one sets
                    // resultKind 3 and skips straight to state 17 with no result panel.
                    if (!Label.fleeSucceeded) {
                        setState((byte)1, true);
                    }
                    else {
                        Label.resultKind = 3;
                        setState((byte)17, true);
                    }
                    break;
                }
                break;
            }
            // Each pass rebuilds the order, which also moves selectedIndex to the next live unit.
            // The left side is tested first, so if both sides are empty the result is 2. Example:
            // an empty leftSlots gives resultKind 2 and state 18.
            case 1: {
                Label.chosen = null;
                rebuildOrder();
                // 检查左右两侧是否已全部倒下
                boolean over = true;
                for (int j = 0; j < Label.leftSlots.length; ++j) {
                    if (Label.leftSlots[j] != null && !Label.leftSlots[j].isFlagSet(256)) {
                        over = false;
                        break;
                    }
                }
                if (!over) {
                    boolean foesDown = true;
                    for (int j = 0; j < Label.rightSlots.length; ++j) {
                        if (Label.rightSlots[j] != null && !Label.rightSlots[j].isFlagSet(256)) {
                            foesDown = false;
                            break;
                        }
                    }
                    if (foesDown) {
                        Label.resultKind = 1;
                        over = true;
                    }
                }
                else {
                    Label.resultKind = 2;
                    over = true;
                }
                if (over) {
                    switch (Label.resultKind) {
                        case 1: {
                            setState((byte)11, true);
                            break;
                        }
                        default: {
                            setState((byte)18, true);
                            break;
                        }
                    }
                    break;
                }
                // rebuildOrder always leaves selectedIndex on a live slot when either side has a
                // unit, so this lookup finds a unit. Left slots get the player menu and right
                // slots get chooseFoeAction.
                Label.currentUnit = Label.slots[Label.selectedIndex];
                ++Label.turnCount;
                switch (Label.selectedIndex) {
                    case 0:
                    case 1:
                    case 2: {
                        setState((byte)2, true);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        setState((byte)12, true);
                        break;
                    }
                }
                break;
            }
            case 11: {
                buildResultTexts();
                break;
            }
            // This mirrors state 11's entry but plays track 6 and builds no panel; once paint ends
            // the pulse, the battle goes to state 17.
            case 18: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    Label.resultPending = true;
                    Label.resultReady = false;
                    GameMenu.resetSeq();
                    Label.resultTexts = null;
                    SoundPlayer.disposeTrack();
                    SoundPlayer.playTrack(6, false);
                }
                if (!Label.resultPending) {
                    setState((byte)17, true);
                    break;
                }
                break;
            }
            case 17: {
                if (Label.stateTicks == 1 && Label.firstEntry) {
                    SoundPlayer.disposeTrack();
                }
                // The outcome is written once, on the tenth tick after entry. A win or loss also
                // sets the variable named by attributes[24] to attributes[25] or attributes[26]. A
                // flee only sets variable 60. The update switch has no exit from state 17.
                if (Label.stateTicks == 10) {
                    switch (Label.resultKind) {
                        case 1: {
                            GameWorld.setVariable(60, 1);
                            GameWorld.setVariable(Label.instance.attributes[24], Label.instance.attributes[25]);
                            break;
                        }
                        case 2: {
                            GameWorld.setVariable(60, 2);
                            GameWorld.setVariable(Label.instance.attributes[24], Label.instance.attributes[26]);
                            break;
                        }
                        case 3: {
                            GameWorld.setVariable(60, 3);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Instance hook left empty; the static init(Label) does all battle setup.
     */
    public final void init() {
    }
    
    /**
     * Stops every placed unit from ticking and raises any extras[3] at or below 0 to 1, so no unit
     * leaves the battle at 0 or below. Requires init to have run, since both slots and instance
     * are dereferenced.
     */
    public static void dispose() {
        for (int n = 0; n < Label.slots.length; ++n) {
            final Actor actor = Label.slots[n];
            if (actor != null) {
                actor.removeFlag(8);
                actor.removeFlag(16);
                if (actor.extras[3] <= 0) {
                    actor.extras[3] = 1;
                }
            }
        }
        Label.background = null;
        Label.instance.removeFlag(8);
        Label.instance = null;
    }
    
    /**
     * The three overrides below return fixed neutral values: frame 0, never triggered, and
     * direction 0.
     */
    public final short resolveFrame(final short n, final short n2) {
        return 0;
    }
    
    public final boolean isTriggered(final short n) {
        return false;
    }
    
    public final byte pickDirection(final short n) {
        return 0;
    }
    
    /** 重新计算行动顺序并刷新左右队伍数组 */
    private static void rebuildOrder() {
        // Live slots are those that are non-null and have neither flag 128 nor flag 256. Their
        // indices are packed into array in slot order while they are sorted into the left and
        // right vectors.
        Label.visibleCount = 0;
        // 左、右两侧队伍暂时存储在 Vector 中，再转换成数组
        final Vector left = new Vector();
        final Vector right = new Vector();
        final short[] array = new short[Label.slots.length];
        for (int i = 0; i < Label.slots.length; ++i) {
            array[i] = -1;
            final Actor2 actor2;
            if ((actor2 = Label.slots[i]) != null
                && !actor2.isFlagSet(128)
                && !actor2.isFlagSet(256))
            {
                array[Label.visibleCount++] = (short)i;
                switch (i) {
                    case 0:
                    case 1:
                    case 2: {
                        left.addElement(actor2);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        right.addElement(actor2);
                        break;
                    }
                }
            }
        }
        Label.leftSlots = new Actor[left.size()];
        int index = 0;
        final Enumeration elements = left.elements();
        while (elements.hasMoreElements()) {
            Label.leftSlots[index++] = (Actor)elements.nextElement();
        }
        Label.rightSlots = new Actor[right.size()];
        int index2 = 0;
        final Enumeration elements2 = right.elements();
        while (elements2.hasMoreElements()) {
            Label.rightSlots[index2++] = (Actor)elements2.nextElement();
        }
        // 按 extras[1] 从大到小排序
        for (int n4 = 0; n4 < Label.visibleCount; ++n4) {
            for (int n5 = 1; n5 < Label.visibleCount - n4; ++n5) {
                if (Label.slots[array[n5]].extras[1] > Label.slots[array[n5 - 1]].extras[1]) {
                    final short n6 = array[n5];
                    array[n5] = array[n5 - 1];
                    array[n5 - 1] = n6;
                }
            }
        }
        // 从上一个行动者的下一位开始轮转出行动顺序
        int startIndex = -1;
        // Continuing that example with previous actor 0: it is found at index 1, the next index is
        // 2, so slot 4 acts and order becomes {4, 3, 0}. A previous actor that is last wraps to
        // index 0. One that is no longer live leaves startIndex at -1, which also becomes 0.
        if (Label.selectedIndex >= 0) {
            for (int i = 0; i < Label.visibleCount; ++i) {
                if (Label.selectedIndex == array[i]) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex < Label.visibleCount - 1) {
                ++startIndex;
            }
            else {
                startIndex = 0;
            }
            Label.selectedIndex = array[startIndex];
        }
        else {
            Label.selectedIndex = array[startIndex = 0];
        }
        // The two loops rotate the sorted list so order[0] is the new actor; with no live units
        // selectedIndex ends up -1, a case state 1 handles first by ending the battle.
        for (int i = startIndex; i < Label.visibleCount; ++i) {
            Label.order[i - startIndex] = array[i];
        }
        for (int i = 0; i < startIndex; ++i) {
            Label.order[i + Label.visibleCount - startIndex] = array[i];
        }
    }
    
    /**
     * 将棋子放置到指定棋位，并重置坐标与标识信息
     */
    private static void placeUnit(final Actor unit, final int index) {
        if (unit == null) {
            return;
        }
        Label.slots[index] = unit;
        // Setting target and position to the same slot centre makes the unit start at rest instead
        // of walking there.
        unit.targetX = (unit.posX = Label.positions[index][0]);
        unit.targetY = (unit.posY = Label.positions[index][1]);
        unit.slotIndex = (byte)index;
    }
    
    /**
     * Called on every state-11 tick. The entry pass starts the pulse and plays track 5 once. The
     * panel is built only after paint sets resultReady, and only while texts or values are still
     * missing, so each unit's reward is applied once per result.
     */
    private static void buildResultTexts() {
        if (Label.stateTicks == 1 && Label.firstEntry) {
            Label.resultPending = true;
            Label.resultReady = false;
            GameMenu.resetSeq();
            Label.resultTexts = null;
            SoundPlayer.disposeTrack();
            SoundPlayer.playTrack(5, false);
        }
        if (Label.resultReady && (Label.resultTexts == null || Label.resultValues == null)) {
            switch (Label.resultKind) {
                case 1: {
                    Label.resultTexts = new String[Label.leftSlots.length][2];
                    Label.resultValues = new int[Label.leftSlots.length];
                    for (int i = 0; i < Label.leftSlots.length; ++i) {
                        // extras[9] below zero is shown as 0. The reward attributes[28] is added
                        // to extras[10] before findLevel is read; for example, 50 added to 120
                        // gives 170.
                        Label.resultValues[i] = ((Label.leftSlots[i].extras[9] >= 0) ? Label.leftSlots[i].extras[9] : 0);
                        final String[] array = new String[2];
                        final Actor actor = Label.leftSlots[i];
                        actor.extras[10] += Label.instance.attributes[28];
                        final int level;
                        if ((level = Label.leftSlots[i].findLevel()) > Label.leftSlots[i].extras[8]) {
                            array[0] = new StringBuffer().append("\u7cbe\u5143+")
                            		.append(Label.instance.attributes[28])
                            		.append("\uff0c\u7b49\u7ea7\u5347\u81f3")
                            		.append(level).toString();
                            final short[] levelUpRow = PartyManager.getLevelUpRow(Label.leftSlots[i].extras[9], level);
                            String s;
                            if (levelUpRow.length > 0 && levelUpRow[0] != -1) {
                                s = "\u4e60\u5f97\u6280\u80fd";
                            }
                            else {
                                s = "";
                            }
                            for (int j = 0; j < levelUpRow.length; ++j) {
                                if (levelUpRow[j] >= 0) {
                                    s = new StringBuffer().append(s).append(Item.getName(levelUpRow[j])).append(" ").toString();
                                }
                            }
                            array[1] = s;
                        }
                        else {
                            array[0] = new StringBuffer().append("\u7cbe\u5143+")
                            		.append(Label.instance.attributes[28]).toString();
                            array[1] = "";
                        }
                        Label.resultTexts[i] = array;
                        if (level > Label.leftSlots[i].extras[8]) {
                            Label.leftSlots[i].advanceTo(level);
                        }
                    }
                    break;
                }
            }
        }
        // Leaves only when both the pulse and the panel are finished; before the pulse ends,
        // resultPending keeps the battle in state 11.
        if (!Label.resultPending && !Label.resultReady) {
            setState((byte)17, true);
        }
    }
    
    /**
     * Both overloads store the menu's chosen component; states 13 and 14 read it after their menu
     * returns result 1.
     */
    public static void setAction(final Container container) {
        Label.action = container;
    }
    
    public static void setAction(final Item item) {
        Label.action = item;
    }
    
    /**
     * Applies the same codes as state 4, but reads them from the full-screen effect's current
     * frame through queryEffectAction. That method also discards zero or negative codes, and code
     * 7 can chain a new effect into Label.effect.
     */
    public static void applyEffect(EffectSprite effectSprite) {
        if (effectSprite == null) {
            return;
        }
        switch (queryEffectAction(effectSprite, (byte)0)) {
            case 1: {
                applyToUnits(Label.chosen, true);
                break;
            }
            case 2: {
                applyToUnits(Label.chosen, false);
                break;
            }
            case 3: {
                byte place;
                if (Label.cursor < 0) {
                    place = 12;
                }
                else {
                    place = (byte)(Label.chosen[0].slotIndex + 6);
                }
                Label.currentUnit.moveTo(Label.positions[place][0], Label.positions[place][1]);
                break;
            }
            case 4: {
                Label.currentUnit.moveToTarget();
                break;
            }
            case 5: {
                Label.currentUnit.setOverlay(new EffectSprite(GameWorld.spriteBase, queryEffectAction(effectSprite, (byte)2), 1, false));
                break;
            }
            case 6: {
                for (int i = 0; i < Label.chosen.length; ++i) {
                    Label.chosen[i].setOverlay(new EffectSprite(GameWorld.spriteBase, queryEffectAction(effectSprite, (byte)2), 1, false));
                }
                break;
            }
            case 7: {
                Label.effect = EffectSprite.acquire(GameWorld.spriteBase, queryEffectAction(effectSprite, (byte)2), (short)120, (short)160, (short)1, 1, false);
                break;
            }
            case 8: {
                startTimedHit();
                break;
            }
            case 9: {
                endTimedHit();
                break;
            }
            case 10: {
                Label.hasEffectTarget = true;
                break;
            }
            case 11: {
                SoundPlayer.playSample(queryEffectAction(effectSprite, (byte)2));
                break;
            }
        }
        switch (queryEffectAction(effectSprite, (byte)1)) {
            case 1: {
                GameWorld.startFade(8, 100, 0);
                break;
            }
            case 2: {
                GameWorld.startFade(16, 100, 0);
                break;
            }
            case 3: {
                GameWorld.startFade(8, 100, 16777215);
                break;
            }
            case 4: {
                GameWorld.startFade(16, 100, 16777215);
                break;
            }
            case 7: {
                GameWorld.startShake(4, 10000);
                break;
            }
            case 8: {
                GameWorld.startShake(0, 0);
                break;
            }
        }
    }
    
    /**
     * Every target gets the actor's current frame duration. A hit passes the actor and the current
     * action to the target's applyEffect; a miss sets action 5 and a frame from that duration. A
     * null array does nothing.
     */
    private static void applyToUnits(final Actor[] units, final boolean hit) {
        if (units == null) {
            return;
        }
        final int frameDuration = currentUnit.getCurrentFrameDuration();
        for (int i = 0; i < units.length; ++i) {
            final Actor actor = units[i];
            if (hit) {
                actor.applyEffect(Label.currentUnit, Label.action, frameDuration);
            }
            else {
                actor.setAction((short)5);
                actor.clearDirectionAndSetFrame((short)frameDuration);
            }
        }
    }
    
    /**
     * 根据棋位和组件目标类型计算可选目标列表
     */
    public static Actor[] findTargets(final Actor actor, final Component component) {
        Actor[] allies = null;
        Actor[] foes = null;
        switch (actor.slotIndex) {
            case 0:
            case 1:
            case 2: {
                allies = Label.leftSlots;
                foes = Label.rightSlots;
                break;
            }
            case 3:
            case 4:
            case 5: {
                allies = Label.rightSlots;
                foes = Label.leftSlots;
                break;
            }
        }
        boolean revives = false;
        // Scans op list 4: a 1 anywhere marks a revive-type component, while 2 and 3 skip the two
        // values after them. Example: {2, 7, 9, 1} skips 7 and 9 and then finds the 1.
        if (component instanceof Container) {
            final short[] slotValues = ((Container)component).getOps(4);
            for (int i = 0; i < slotValues.length; ++i) {
                if (slotValues[i] == 1) {
                    revives = true;
                }
                else if (slotValues[i] == 2) {
                    i += 2;
                }
                else if (slotValues[i] == 3) {
                    i += 2;
                }
            }
        }
        else if (component instanceof Item) {
            final short[] values = ((Item)component).getOps(4);
            for (int j = 0; j < values.length; ++j) {
                if (values[j] == 1) {
                    revives = true;
                }
                else if (values[j] == 2) {
                    j += 2;
                }
                else if (values[j] == 3) {
                    j += 2;
                }
            }
        }
        // Revive-type components ignore sides: every occupied slot that passes canBeTargeted is
        // offered, in slot order from 0 to 5.
        if (revives) {
            final Vector vector = new Vector();
            for (int k = 0; k < Label.slots.length; ++k) {
                if (Label.slots[k] != null && Label.slots[k].canBeTargeted()) {
                    vector.addElement(Label.slots[k]);
                }
            }
            final Actor[] array3 = new Actor[vector.size()];
            int index = 0;
            final Enumeration elements = vector.elements();
            while (elements.hasMoreElements()) {
                array3[index++] = (Actor)elements.nextElement();
            }
            return array3;
        }
        switch (component.getKind()) {
            case 1:
            case 2: {
                return foes;
            }
            case 3:
            case 4: {
                return allies;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Snapshots selected in insertion order; state 4 and paint read chosen, so it must be
     * refreshed after each change to selected.
     */
    private static void refreshActive() {
        Label.chosen = new Actor[Label.selected.size()];
        int index = 0;
        final Enumeration elements = Label.selected.elements();
        while (elements.hasMoreElements()) {
            Label.chosen[index++] = (Actor)elements.nextElement();
        }
    }
    
    private static void chooseFoeAction() {
        // Waits until the tenth tick in state 12 before acting. It then draws a random item and,
        // for single-target kinds, one target picked uniformly with randomBelow; group kinds take
        // every target. It then starts the action in state 4.
        if (Label.stateTicks == 10) {
            Label.action = Label.currentUnit.randomItem();
            if (Label.selected == null) {
                Label.selected = new Vector();
            }
            else {
                Label.selected.removeAllElements();
            }
            Label.targets = findTargets(Label.currentUnit, Label.action);
            switch (Label.action.getKind()) {
                case 1:
                case 3: {
                    Label.cursor = GameUtils.randomBelow(Label.targets.length);
                    Label.selected.addElement(Label.targets[Label.cursor]);
                    break;
                }
                case 2:
                case 4: {
                    for (int i = 0; i < Label.targets.length; ++i) {
                        Label.selected.addElement(Label.targets[i]);
                    }
                    break;
                }
            }
            setState((byte)4, true);
        }
    }
    
    /**
     * which 0 reads the frame's target code, 1 its parameter, and 2 or 3 its data, all for
     * animation attributes[7] at frame frameTimers[0]. The result is -1 unless frameTimers[1] is
     * 0, and values are truncated to a byte.
     */
    private static byte getTargetAction(final Actor actor, final byte which) {
        final Sprite sprite;
        if ((sprite = actor.getSprite()) == null) {
            return -1;
        }
        byte code = -1;
        switch (which) {
            case 0: {
                code = (byte)sprite.getFrameTarget(actor.attributes[7], actor.frameTimers[0]);
                break;
            }
            case 1: {
                code = (byte)sprite.getFrameParam(actor.attributes[7], actor.frameTimers[0]);
                break;
            }
            case 2:
            case 3: {
                code = (byte)sprite.getFrameData(actor.attributes[7], actor.frameTimers[0]);
                break;
            }
        }
        if (actor.frameTimers[1] == 0) {
            return code;
        }
        return -1;
    }
    
    /**
     * Unlike getTargetAction, this also returns -1 for codes at or below 0 and for which 3. It
     * requires spriteIndex to be non-negative and the sprite to be loaded.
     */
    private static byte queryEffectAction(final EffectSprite effectSprite, final byte which) {
        if (effectSprite.spriteIndex < 0) {
            return -1;
        }
        final Sprite sprite;
        if ((sprite = GameWorld.sprites[effectSprite.spriteIndex]) == null) {
            return -1;
        }
        byte code = -1;
        switch (which) {
            case 0: {
                code = (byte)sprite.getFrameTarget(effectSprite.frame, effectSprite.offsets[0]);
                break;
            }
            case 1: {
                code = (byte)sprite.getFrameParam(effectSprite.frame, effectSprite.offsets[0]);
                break;
            }
            case 2: {
                code = (byte)sprite.getFrameData(effectSprite.frame, effectSprite.offsets[0]);
                break;
            }
        }
        if (effectSprite.offsets[1] == 0 && code > 0) {
            return code;
        }
        return -1;
    }
    
    public static void drawUnit(final Graphics graphics, final int slot, final int x, final int y) {
        // The slot must hold a unit; a null slot throws NullPointerException.
        Label.slots[slot].draw(graphics, x, y);
    }
    
    private static void startTimedHit() {
        // Once the actor has used maxActions actions, no prompt opens and the turn ends at once.
        // Otherwise the prompt opens with the result and the special-frame mark cleared.
        if (Label.currentUnit.actionCount >= Label.currentUnit.maxActions) {
            Label.currentUnit.finishTurn();
            return;
        }
        Label.awaitingTimedHit = true;
        Label.hasEffectTarget = false;
        Label.timedHitResult = 0;
        Label.waitCounter = 0;
    }
    
    private static void endTimedHit() {
        Label.awaitingTimedHit = false;
        // A window that closes with no key press (0) or after a failure (2) ends the turn; after a
        // success the animation keeps running from the frame the jump chose.
        switch (Label.timedHitResult) {
            case 0:
            case 2: {
                Label.currentUnit.finishTurn();
                break;
            }
        }
    }
}
