/*
 * Plays one sprite animation as a visual effect and manages a fixed pool of 127 reusable effects.
 * A caller takes a slot with acquire, and queueAll submits every used slot to DrawQueue with its
 * stored position and depth. renderSlot later draws that slot and frees it once render reports the
 * effect finished. Slot state lives in three parallel static arrays indexed by slot number.
 * initPool must run before acquire, because acquire calls reset on the pooled object.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite {
    public short[] offsets = new short[2];
    public short spriteIndex = 0; // 精灵索引
    public short frame = 0;       // 当前帧
    // 播放结束标记
    private boolean finished;
    // 剩余播放轮数，减到 0 时结束
    private int lifeTicks;
    // 是否按相机位置换算坐标
    private boolean relative;

    public EffectSprite(short spriteIndex, short frame, int lifeTicks, boolean relative) {
        reset(spriteIndex, frame, lifeTicks, false);
    }

    public final void reset(short spriteIndex, short frame, int lifeTicks, boolean relative) {
        this.spriteIndex = spriteIndex;
        this.frame = frame;
        this.finished = false;
        this.lifeTicks = lifeTicks;
        this.relative = relative;
        this.offsets[0] = 0;
        this.offsets[1] = 0;
    }

    private boolean renderSprite(Graphics g, int x, int y, int z, short[] oxy) {
        if (spriteIndex < 0) {
            // 无效索引，视为已完成
            return true;
        }
        try {
            Sprite s = GameWorld.sprites[spriteIndex];
            // Relative effects are converted from world to screen space by subtracting the camera
            // position. z is then subtracted from y, so a larger depth draws higher on screen.
            if (relative) { x -= Camera.getX(); y -= Camera.getY(); }
            // 渲染核心精灵
            s.drawFrame(g, frame, oxy[0], x, y - z, false);
        } catch (Exception ex) {
            // A drawing failure is only printed; the animation step below still runs, so the
            // effect can still finish.
            ex.printStackTrace();
        }
        // 更新偏移（动画推进)
        Sprite sp = GameWorld.sprites[spriteIndex];
        if (sp != null) {
            sp.animate(frame, offsets);
        }
        // 每播完一轮减少一次剩余轮数，到 0 时完成
        if (offsets[0] == 0 && offsets[1] == 0 && lifeTicks > 0) {
            lifeTicks--;
            if (lifeTicks == 0) {
                finished = true;
            }
        }
        return finished;
    }

    // 全局常量：最多 127 个特效槽
    private static EffectSprite[] pool = new EffectSprite[127];
    private static short[][] poolParams = new short[127][3];
    private static byte[] poolUsed = new byte[127];

    public static void initPool() {
        for (int i = 0; i < pool.length; i++) {
            // Every slot is prefilled with sprite index -1 and frame -1, the empty pair that
            // isDone treats as finished.
            pool[i] = new EffectSprite((short)-1, (short)-1, -1, false);
            poolUsed[i] = 0;
        }
    }

    public static EffectSprite acquire(short spriteIndex, short frame, short x, short y, short depth, int lifeTicks, boolean relative) {
        for (int i = 0; i < pool.length; i++) {
            if (poolUsed[i] == 0) {
                poolUsed[i] = 1;
                // The slot is reset with a single life round, so it frees itself after one
                // completed cycle.
                pool[i].reset(spriteIndex, frame, 1, false);
                // 固定绘制位置为屏幕中心 (120,160)，层级为 1
                poolParams[i][0] = 120;
                poolParams[i][1] = 160;
                poolParams[i][2] = 1;
                return pool[i];
            }
        }
        return null;
    }

    public static void queueAll() {
        for (int i = 0; i < pool.length; i++) {
            if (poolUsed[i] == 1 && pool[i] != null) {
                // 把使用中的特效槽加入绘制队列
                DrawQueue.add((short)i, (byte)3, poolParams[i][0], poolParams[i][1], poolParams[i][2]);
            }
        }
    }

    public static void renderSlot(Graphics g, int slot) {
        if (slot < 0 || slot >= pool.length) return;
        EffectSprite eff = pool[slot];
        if (eff == null) return;
        if (poolUsed[slot] == 0) return;
        // The slot is released only when render returns true, which also happens at once for a
        // negative sprite index.
        if (eff.render(g, poolParams[slot][0], poolParams[slot][1], poolParams[slot][2])) {
            poolUsed[slot] = 0;
        }
    }

    public final boolean isDone() {
        if (spriteIndex == -1 && frame == -1) {
            return true;
        }
        return finished;
    }

    public final boolean render(Graphics g, int x, int y, int z) {
        return renderSprite(g, x, y, z, this.offsets);
    }
}
