/*
 * Helpers shared across the game: length-prefixed array serialization over Data streams, dice
 * rolls and weighted picks from one Random, integer trigonometry from degree-indexed tables in
 * 4096 units, rectangle tests and drawing aids. drawScrollingText and the arc animation keep
 * static state between calls, so each is meant to be called once per frame after its setup.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
    private static Random random = new Random();

    private static int scrollOffset = 0;
    private static String lastText = "";

    /**
     * Index is degrees 0 to 90 and values are sines times 4096, so index 30 holds 2048; callers
     * shift by 12 to remove the factor.
     */
    private static final int[] sinTable = new int[]{
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128,
        1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290,
        2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
        3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
        3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
        4095, 4096
    };
    /**
     * Tangents for degrees 0 to 89 in the same units, with index 45 holding 4096; there is no
     * entry for 90.
     */
    private static final int[] tanTable = new int[]{
        0, 71, 142, 214, 285, 358, 430, 502, 575, 649, 722, 795, 870, 945, 1020, 1097, 1173,
        1251, 1330, 1410, 1489, 1572, 1654, 1738, 1822, 1908, 1997, 2086, 2177, 2269, 2364, 2461, 2559, 2659, 2762,
        2867, 2975, 3085, 3199, 3316, 3436, 3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881, 5059, 5243,
        5437, 5637, 5850, 6072, 6307, 6555, 6816, 7094, 7391, 7706, 8039, 8399, 8788, 9203, 9651, 10138, 10666,
        11261, 11897, 12611, 13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233, 25847, 29146, 33367, 38978,
        46811, 58723, 78283, 118062, 236241
    };

    private GameUtils() {
    }

    /**
     * Layout shared with readBytes: a presence boolean, an int length, then the bytes; null is
     * written as the false flag alone.
     */
    public static final void writeBytes(byte[] bytes, DataOutputStream output) throws IOException {
        if (bytes == null) {
            output.writeBoolean(false);
            return;
        }

        output.writeBoolean(true);
        int length = bytes.length;
        output.writeInt(length);
        for (int i = 0; i < length; i++) {
            output.writeByte(bytes[i]);
        }
    }

    public static final byte[] readBytes(DataInputStream input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }

        int length = input.readInt();
        byte[] bytes = new byte[length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = input.readByte();
        }

        return bytes;
    }

    /**
     * Each inner array carries its own int length, so sizes may differ, but none may be null since
     * its length is read.
     */
    public static final void writeByteArrays(byte[][] arrays, DataOutputStream output) throws IOException {
        if (arrays == null) {
            output.writeBoolean(false);
            return;
        }

        output.writeBoolean(true);
        output.writeInt(arrays.length);
        for (int i = 0; i < arrays.length; i++) {
            output.writeInt(arrays[i].length);
            for (int j = 0; j < arrays[i].length; j++) {
                output.writeByte(arrays[i][j]);
            }
        }
    }

    public static final byte[][] readByteArrays(DataInputStream input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }

        int outerLength = input.readInt();
        byte[][] arrays = new byte[outerLength][];
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = new byte[input.readInt()];
            for (int j = 0; j < arrays[i].length; j++) {
                arrays[i][j] = input.readByte();
            }
        }

        return arrays;
    }

    /**
     * Here and in writeInts the length is a 16-bit short, which readShorts and readInts read back
     * as a signed short.
     */
    public static final void writeShorts(short[] shorts, DataOutputStream output) throws IOException {
        if (shorts == null) {
            output.writeBoolean(false);
            return;
        }

        output.writeBoolean(true);
        int length = shorts.length;
        output.writeShort(length);
        for (int i = 0; i < length; i++) {
            output.writeShort(shorts[i]);
        }
    }

    public static final void writeInts(int[] ints, DataOutputStream output) throws IOException {
        if (ints == null) {
            output.writeBoolean(false);
            return;
        }

        output.writeBoolean(true);
        int length = ints.length;
        output.writeShort(length);
        for (int i = 0; i < length; i++) {
            output.writeInt(ints[i]);
        }
    }

    public static final short[] readShorts(DataInputStream input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }

        short length = input.readShort();
        short[] shorts = new short[length];
        for (int i = 0; i < length; i++) {
            shorts[i] = input.readShort();
        }

        return shorts;
    }

    public static final int[] readInts(DataInputStream input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }

        short length = input.readShort();
        int[] ints = new int[length];
        for (int i = 0; i < length; i++) {
            ints[i] = input.readInt();
        }

        return ints;
    }

    /**
     * Big-endian: the last byte lands in the low 8 bits and each earlier one 8 bits higher, with
     * the mask stopping sign extension. Lengths 1 and 2 are then sign-extended, so {0x01, 0x02}
     * gives 258 and {0xFF, 0xFE} gives -2; a 3-byte result stays non-negative.
     */
    public static final int bytesToInt(byte[] bytes, int offset, int length) {
        int value = 0;
        int k = 0;
        for (int i = length - 1; i >= 0; i--) {
            k = (length - i - 1) * 8;
            value |= (bytes[offset + i] << k) & (255 << k);
        }
        switch (length) {
            case 1:
                value = (byte) value;
                break;
            case 2:
                value = (short) value;
                break;
        }

        return value;
    }

    /**
     * At or below zero always fails and at or above total always succeeds; otherwise a roll of 0
     * to total-1 must fall below chance, so 3 of 10 wins on rolls 0, 1 and 2.
     */
    public static final boolean chance(int chance, int total) {
        boolean result = false;
        if (chance <= 0) {
            result = false;
        } else if (chance >= total) {
            result = true;
        } else if (Math.abs(random.nextInt()) % total < chance) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static final int randomBelow(int maxValue) {
        return maxValue == 0 ? 0 : Math.abs(random.nextInt()) % maxValue;
    }

    /**
     * min is included and max excluded, so (5, 8) gives 5, 6 or 7; randomBelow returns 0 for a
     * zero range instead of dividing by it.
     */
    public static final int randomRange(int min, int max) {
        int range = max - min;
        int result = randomBelow(range);
        return result + min;
    }

    /**
     * Returns -1 for null or a non-positive total. With {2, 0, 3} the roll is 0 to 4: 0 and 1 pick
     * index 0, 2 to 4 pick index 2, and a zero weight is never chosen.
     */
    public static final int weightedRandomIndex(int[] weights) {
        int result = -1;
        if (weights == null) {
            return result;
        }

        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i] >= 0 ? weights[i] : 0;
        }

        if (total <= 0) {
            return result;
        }

        int roll = randomRange(0, total);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            if (roll >= cumulative && roll < cumulative + weights[i] && weights[i] != 0) {
                result = i;
                break;
            }
            cumulative += weights[i];
        }

        return result;
    }

    /**
     * Loads "/name.png" from the resource root; any failure yields null.
     */
    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (Exception ignored) {
        }
        return image;
    }

    /**
     * The outline is the text drawn in outlineColor one pixel off in each of four directions, with
     * the fill drawn last on top; anchor 65 is BASELINE|HCENTER and gets TextStyle.baselineOffset
     * added to y. The caller's color is restored at the end.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        int originalColor = g.getColor();
        if (anchor == 65) {
            y += TextStyle.baselineOffset;
        }

        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
        g.setColor(originalColor);
    }

    public static final void fillScreen(Graphics g, int x, int y, int width, int height, int color) {
        int[] xs = new int[]{0, 240, 240, 0};
        int[] ys = new int[]{0, 0, 320, 320};
        DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 4, color);
    }

    /**
     * Rectangles are [left, top, right, bottom]; nothing is written if either array is null or the
     * lengths differ.
     */
    public static void offsetRect(short[] source, short[] dest, int dx, int dy) {
        if (source == null || dest == null || source.length != dest.length) {
            return;
        }

        dest[0] = (short) (source[0] + dx);
        dest[1] = (short) (source[1] + dy);
        dest[2] = (short) (source[2] + dx);
        dest[3] = (short) (source[3] + dy);
    }

    /**
     * Edges are inclusive and either pair of bounds may be reversed: with left 10 and right 0, x 5
     * is inside.
     */
    public static final boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        if (left > right) {
            if (x > left || x < right) {
                return false;
            }
        } else if (x < left || x > right) {
            return false;
        }

        if (top > bottom) {
            if (y > top || y < bottom) {
                return false;
            }
        } else if (y < top || y > bottom) {
            return false;
        }

        return true;
    }

    /**
     * Strict comparisons make a shared edge count, so {0,0,10,10} and {10,5,20,20} intersect. A
     * null rectangle never intersects.
     */
    public static final boolean rectsIntersect(short[] a, short[] b) {
        return !(a == null || b == null || a[0] > b[2] || b[0] > a[2] || a[1] > b[3] || b[1] > a[3]);
    }

    /**
     * Draws one marquee frame: the offset resets when the text changes, moves 6 pixels per call,
     * and once past the text width becomes -width so the text re-enters from the right of the box.
     * The clip is set to the full 240 by 320 screen afterwards.
     */
    public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height) {
        if (text == null || text == "") {
            return;
        }

        if (!lastText.equals(text)) {
            scrollOffset = 0;
            lastText = text;
        }

        g.setClip(x, y, width - 3, height);
        g.drawString(text, x - scrollOffset, y, 20);
        scrollOffset += 6;

        if (scrollOffset > TextStyle.font.stringWidth(text)) {
            scrollOffset = -width;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Works out to max plus 3/8 of min using shifts: 30 and 40 give 70 - 15 - 7 + 3 = 51 against a
     * true 50.
     */
    public static final int approxHypot(int dx, int dy) {
        int min;
        dx = dx >= 0 ? dx : -dx;
        dy = dy >= 0 ? dy : -dy;
        min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Folds the angle into 0 to 179; above 90 it mirrors to 180 minus the angle with the sign
     * flipped, so 135 gives -4096, and anything congruent to 90 throws since the table stops at
     * 89.
     */
    public static final int tan2(int angle) throws Exception {
        angle %= 180;
        angle = angle < 0 ? angle + 180 : angle;

        if (angle == 90) {
            throw new Exception("tan(int angle):angle is unavailable!");
        }

        int sign = 1;
        if (angle > 90) {
            sign = -1;
        }
        if (angle > 90) {
            angle = 180 - angle;
        }

        return tanTable[angle] * sign;
    }

    /**
     * Folds to 0 to 90 plus a sign: scale 100 at 210 degrees becomes 30 with sign -1, and 100 *
     * -2048 >> 12 is -50.
     */
    public static int scaledSin(int scale, int angle) {
        angle %= 360;
        angle = angle < 0 ? angle + 360 : angle;

        int sign = 1;
        if (angle > 180) {
            sign = -1;
            angle -= 180;
        }
        if (angle > 90) {
            angle = 180 - angle;
        }

        return scale * (sinTable[angle] * sign) >> 12;
    }

    /**
     * Uses sin(90 - a) after folding; the sign is negative strictly between 90 and 270, so 120
     * folds to 60 and scale 100 gives -50.
     */
    public static int scaledCos(int scale, int angle) {
        angle %= 360;
        angle = angle < 0 ? angle + 360 : angle;

        int sign = 1;
        if (angle > 90 && angle < 270) {
            sign = -1;
        }
        if (angle >= 270) {
            angle = 360 - angle;
        }
        if (angle >= 180) {
            angle -= 180;
        }
        if (angle >= 90) {
            angle = 180 - angle;
        }

        return scale * (sinTable[90 - angle] * sign) >> 12;
    }

    /**
     * Angle of (dx, dy) in whole degrees from positive x toward positive y. |dy|/|dx| in 4096
     * units is matched to the nearest tanTable entry, ties going to the higher index, then
     * mirrored into the quadrant given by the signs, so (-1, 1) gives 135; a zero dx skips the
     * table.
     */
    public static final int atan2Degrees(int dx, int dy) {
        int baseAngle;
        int absTan;
        int index;

        if (dx == 0) {
            baseAngle = dy >= 0 ? 90 : 270;
            return baseAngle;
        }

        baseAngle = 0;
        absTan = ((dy >= 0 ? dy : -dy) << 12) / (dx >= 0 ? dx : -dx);

        int[] table = tanTable;
        int low = 0;
        int high = table.length - 1;
        int mid = 0;
        int size = table.length;
        boolean found = false;

        // Shrinks low and high until they are adjacent or an exact hit; a ratio beyond the last
        // entry leaves high at 89.
        while (size > 2) {
            mid = low + (size >> 1);
            if (table[mid] == absTan) {
                found = true;
                break;
            }
            if (absTan > table[mid]) {
                low = mid;
                size = high - low + 1;
            } else {
                high = mid;
                size = mid - low + 1;
            }
        }

        if (found) {
            baseAngle = mid;
        } else {
            baseAngle = (absTan - table[low] < table[high] - absTan) ? low : high;
        }

        if (dx < 0 || dy < 0) {
            if (dx < 0 && dy >= 0) {
                baseAngle = 180 - baseAngle;
            } else if (dx < 0 && dy < 0) {
                baseAngle = 180 + baseAngle;
            } else if (dx >= 0 && dy < 0) {
                baseAngle = 360 - baseAngle;
            }
        }

        return baseAngle;
    }

    private static short[] arcAngles;
    private static byte arcMode;

    /**
     * Mode -1 starts from a full black circle that shrinks away, mode 1 starts empty and grows.
     * isAnimationDone reports true before any call too, since arcMode starts at 0.
     */
    public static void setArcMode(byte mode) {
        if (arcAngles == null) {
            arcAngles = new short[4];
        }

        arcMode = mode;
        if (mode == -1) {
            arcAngles[0] = 0;
            arcAngles[1] = 90;
            arcAngles[2] = 180;
            arcAngles[3] = 270;
        } else if (arcMode == 1) {
            arcAngles[0] = 90;
            arcAngles[1] = 180;
            arcAngles[2] = 270;
            arcAngles[3] = 360;
        }
    }

    public static boolean isAnimationDone() {
        return arcMode == 0;
    }

    public static void drawArcAnimation(Graphics g) {
        if (arcMode == 0) {
            return;
        }

        g.setColor(0);
        int area = 40000; // 200 * 200
        int guess = area;
        int prev = area;
        // Newton's method on 40000 settles on radius 200, exactly the distance from the center
        // (120, 160) to the screen corners, so the circle covers the whole 240 by 320 screen.
        do {
            prev = guess;
            guess = (guess + area / guess) >> 1;
        } while (guess < prev && guess > 0);

        int radius = guess;
        int x = 120 - radius;
        int y = 160 - radius;

        for (int i = 0; i < arcAngles.length; i++) {
            // All four arcs share the span 90 - arcAngles[0]; in mode -1 it runs 90, 82, ..., 2
            // over 12 frames before the mode drops to 0.
            g.fillArc(x, y, radius << 1, radius << 1, -arcAngles[i], 90 - arcAngles[0]);
        }

        for (int i = 0; i < arcAngles.length; i++) {
            arcAngles[i] += arcMode == -1 ? 8 : -8;
        }

        if ((arcMode == -1 && arcAngles[0] >= 90) || (arcMode == 1 && arcAngles[0] < 0)) {
            arcMode = 0;
        }
    }
}
