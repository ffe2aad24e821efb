/*
 * Reads the /flyer.bin resource once into five static tables that other code reads directly. The
 * stream is consumed strictly in the order points, frames, animations, byte tables, links. Each
 * section starts where the previous one ended, so the readers cannot be reordered. Every section
 * begins with a big-endian short count followed by its entries. An exception is printed and stops
 * loading, which leaves the remaining tables untouched.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlyerLoader {
    public static short[][][] points;
    public static short[][][] frames;
    public static short[][][] animations;
    public static short[][] byteTables;
    public static short[][][] links;

    public static void loadFlyerData() {
        DataInputStream stream = null;
        try {
            InputStream in = "".getClass().getResourceAsStream("/flyer.bin");
            stream = new DataInputStream(in);
            points = readPoints(stream);
            frames = readFrames(stream);
            animations = readAnimations(stream);
            byteTables = readByteTables(stream);
            links = readLinks(stream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    private static short[][][] readPoints(DataInputStream s) throws IOException {
        // Layout: a group count, then for each group a row count and that many rows of three
        // shorts. A negative count throws NegativeArraySizeException and aborts the whole load.
        short count = s.readShort();
        short[][][] arr = new short[count][][];
        for (int i = 0; i < count; i++) {
            short m = s.readShort();
            short[][] rows = new short[m][];
            for (int j = 0; j < m; j++) {
                short[] trio = new short[3];
                // 读取 6 个字节并拼成 3 个 short
                trio[0] = s.readShort();
                trio[1] = s.readShort();
                trio[2] = s.readShort();
                rows[j] = trio;
            }
            arr[i] = rows;
        }
        return arr;
    }

    private static short[][][] readFrames(DataInputStream s) throws IOException {
        short count = s.readShort();
        short[][][] frames = new short[count][][];
        for (int i = 0; i < count; i++) {
            short m = s.readShort();
            short[][] pieces = new short[m][];
            for (int j = 0; j < m; j++) {
                // Each piece is a fixed record of 14 shorts, which is 28 bytes in the file.
                short[] f = new short[14];
                // 按顺序读取 14 个 short，第 5 个为角度，换算为 256 分度
                f[0] = s.readShort();
                f[1] = s.readShort();
                f[2] = s.readShort();
                f[3] = s.readShort();
                f[4] = s.readShort();
                // Negative degrees are wrapped by adding 360 once, so the shift and division below
                // work on a value from 0 to 359.
                if (f[4] < 0) f[4] += 360;
                // Degrees become a 256-step value counted the other way round. 90 gives 23040 /
                // 360 = 64, which is stored as 192. -90 is first wrapped to 270, giving 192, which
                // is stored as 64. 0 is stored as 256.
                f[4] = (short)(256 - ((f[4] << 8) / 360));
                f[5] = s.readShort();
                f[6] = s.readShort();
                f[7] = s.readShort();
                f[8] = s.readShort();
                f[9] = s.readShort();
                f[10] = s.readShort();
                f[11] = s.readShort();
                f[12] = s.readShort();
                f[13] = s.readShort();
                pieces[j] = f;
            }
            frames[i] = pieces;
        }
        return frames;
    }

    private static short[][][] readAnimations(DataInputStream s) throws IOException {
        short count = s.readShort();
        short[][][] anim = new short[count][][];
        for (int i = 0; i < count; i++) {
            short m = s.readShort();
            short[][] keys = new short[m][];
            for (int j = 0; j < m; j++) {
                // Each animation key is five shorts, read in file order.
                short[] k = new short[5];
                k[0] = s.readShort();
                k[1] = s.readShort();
                k[2] = s.readShort();
                k[3] = s.readShort();
                k[4] = s.readShort();
                keys[j] = k;
            }
            anim[i] = keys;
        }
        return anim;
    }

    private static short[][] readByteTables(DataInputStream s) throws IOException {
        short tables = s.readShort();
        short[][] result = new short[tables][];
        for (int t = 0; t < tables; t++) {
            // The stored length counts pairs, so it is doubled: a stored 4 reads 8 entries. Each
            // entry is one signed byte widened to short, so values stay within -128..127.
            int len = s.readShort() << 1;
            short[] data = new short[len];
            for (int i = 0; i < len; i++) {
                data[i] = (short) s.readByte();
                result[t] = data;
            }
        }
        return result;
    }

    private static short[][][] readLinks(DataInputStream s) throws IOException {
        short count = s.readShort();
        short[][][] links = new short[count][][];
        for (int i = 0; i < count; i++) {
            short m = s.readShort();
            short[][] rows = new short[m][];
            for (int j = 0; j < m; j++) {
                // Link rows use the same three-short layout as points.
                short[] trio = new short[3];
                trio[0] = s.readShort();
                trio[1] = s.readShort();
                trio[2] = s.readShort();
                rows[j] = trio;
            }
            links[i] = rows;
        }
        return links;
    }
}
