import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: one image, its pieces, and its animations.
 * <p>
 * Format: int length, PNG bytes; byte pieces, each short x, y, w, h; byte animations, each byte frames,
 * each frame byte duration, target, param, data, byte parts, each part byte piece, short dx, short dy
 * (the piece's top-left from the anchor point).
 * The per-frame codes: target (1 hit, 2 hurt, 3 dash, 4 back, 5/6 overlay, 7 full-screen effect,
 * 8/9 timed hit, 10 mark, 11 sound), param (1-4 fades, 7/8 shake), data (an animation or sample).
 */
public final class Sprite {
    private static final int DURATION = 0;
    private static final int TARGET = 1;
    private static final int PARAM = 2;
    private static final int DATA = 3;
    private static final int PARTS = 4;

    private Image image;
    private short[][] pieces;
    private short[][][] frames;

    public static Sprite readSprite(DataInputStream stream) throws IOException {
        Sprite sprite = new Sprite();
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        // The image is decoded once and shared by every piece.
        sprite.image = Image.createImage(png, 0, png.length);

        // readByte is signed, so a count over 127 reads as negative and the allocation throws.
        sprite.pieces = new short[stream.readByte()][4];
        for (int i = 0; i < sprite.pieces.length; i++) {
            for (int k = 0; k < 4; k++) {
                sprite.pieces[i][k] = stream.readShort();
            }
        }

        sprite.frames = new short[stream.readByte()][][];
        for (int anim = 0; anim < sprite.frames.length; anim++) {
            sprite.frames[anim] = new short[stream.readByte()][];
            for (int frame = 0; frame < sprite.frames[anim].length; frame++) {
                // The four codes come first (DURATION to DATA), so the parts start at index PARTS.
                byte[] codes = new byte[PARTS];
                stream.readFully(codes);
                // With two parts this is 4 + 2 * 3 = 10 shorts: pieces at 4 and 7, dx at 5 and 8,
                // dy at 6 and 9.
                short[] parts = new short[PARTS + stream.readByte() * 3];
                for (int k = 0; k < PARTS; k++) {
                    // The codes are signed bytes, so a value of 200 in the file reads as -56.
                    parts[k] = codes[k];
                }
                for (int k = PARTS; k < parts.length; k += 3) {
                    // The piece index is a signed byte, so at most 127 pieces can be reached.
                    parts[k] = stream.readByte();
                    parts[k + 1] = stream.readShort();
                    parts[k + 2] = stream.readShort();
                }
                sprite.frames[anim][frame] = parts;
            }
        }
        return sprite;
    }

    /** Draws one piece, transformed (the Sprite.TRANS_ values of MIDP). */
    public final void draw(Graphics g, int piece, int x, int y, int anchor, int transform) {
        short[] p = this.pieces[piece];
        // The anchor applies to the region after it is transformed.
        g.drawRegion(this.image, p[0], p[1], p[2], p[3], transform, x, y, anchor);
    }

    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        short[] parts = this.frames[anim][frame];
        for (int k = PARTS; k < parts.length; k += 3) {
            short[] p = this.pieces[parts[k]];
            // When mirrored, the left edge moves to -dx - width: dx 3 and width 10 give -13,
            // spanning -13 to -3, the mirror of 3 to 13.
            int dx = flip ? -parts[k + 1] - p[2] : parts[k + 1];
            // Offsets give top-left corners, so the anchor is fixed; the mirror flips each piece's
            // pixels as well as its offset.
            this.draw(g, parts[k], x + dx, y + parts[k + 2], Graphics.TOP | Graphics.LEFT,
                    flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        }
    }

    /** The frame as drawFrame draws it; its callers pass no extra data. */
    public final void drawFrameEx(Graphics g, int anim, int frame, int x, int y, boolean flip, short[] extra) {
        this.drawFrame(g, anim, frame, x, y, flip);
    }

    /** Advances timers (frame, tick in it); both go back to 0 when the animation ends. */
    public final void animate(int anim, short[] timers) {
        // timers[0] is the frame and timers[1] the tick within it. A frame of duration 8 holds
        // ticks 1 to 7, and the 8th call moves on.
        if (++timers[1] >= this.getFrameDuration(anim, timers[0])) {
            timers[1] = 0;
            if (++timers[0] >= this.frames[anim].length) {
                timers[0] = 0;
            }
        }
    }

    public final int getFrameCount(int anim) {
        return this.frames[anim].length;
    }

    public final int getFrameDuration(int anim, int frame) {
        return this.frames[anim][frame][DURATION];
    }

    public final int getFrameTarget(int anim, int frame) {
        return this.frames[anim][frame][TARGET];
    }

    public final int getFrameParam(int anim, int frame) {
        return this.frames[anim][frame][PARAM];
    }

    public final int getFrameData(int anim, int frame) {
        return this.frames[anim][frame][DATA];
    }
}
