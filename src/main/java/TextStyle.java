import javax.microedition.lcdui.Font;

/**
 * The game's text font.
 */
public final class TextStyle {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Added to a top y to draw on the baseline. */
    public static int baselineOffset = font.getBaselinePosition();

    private TextStyle() {
    }
}
