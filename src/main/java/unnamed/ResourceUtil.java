package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Languages, string packs and text drawing.
 *
 * /hdr: byte language count, then per language the UTF folder name (ending in '/') and the UTF
 * texts of ids 0 and 1. String pack p of a language is /folder/text{p}.bin: an unsigned short
 * count, then that many UTF texts for ids (p << 8) onward. Pack 0 holds ids below 256, pack 1 ids
 * 256 to 511, pack 2 every id from 512 up.
 *
 * A font object is an instance of this class: a device font and a colour. Text is drawn on the
 * Graphics that the last setGraphics call handed in.
 */
public final class ResourceUtil {
    // Font slots in the order GameCanvas loads them: small orange, small white, title white,
    // title orange, numbers, tacho.
    private static final int[] SLOT_SIZES = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static final int[] SLOT_STYLES = {Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD};
    private static final int[] SLOT_COLORS = {0xFF9900, 0xFFFFFF, 0xFFFFFF, 0xFF9900, 0xFFFFFF, 0xFFFFFF};

    private static String[] languageDirs;
    private static Dialog[][] indexedStrings;
    private static int language;
    /**
     * Packs 0 to 2; getString sends every id from 512 up to pack 2.
     */
    private static final Dialog[][] packs = new Dialog[3][];
    private static int fontCount;
    private static ResourceUtil font;
    private static Graphics graphics;

    private final Font face;
    private final int color;

    private ResourceUtil(int slot) {
        face = Font.getFont(Font.FACE_PROPORTIONAL, SLOT_STYLES[slot], SLOT_SIZES[slot]);
        color = SLOT_COLORS[slot];
    }

    /**
     * Nothing here needs the MIDlet: resources are read through this class.
     */
    public static void init(MonkeyApp app) {
    }

    /**
     * A null header (missing /hdr) throws a NullPointerException.
     */
    public static void loadHeader(byte[] header) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
        try {
            int count = in.readUnsignedByte();
            languageDirs = new String[count];
            indexedStrings = new Dialog[count][2];
            for (int i = 0; i < count; i++) {
                languageDirs[i] = in.readUTF();
                indexedStrings[i][0] = new Dialog(in.readUTF());
                indexedStrings[i][1] = new Dialog(in.readUTF());
            }
        } catch (IOException e) {
        }
    }

    public static void selectLanguage(int lang) {
        language = lang;
    }

    public static int currentLanguage() {
        return language;
    }

    public static String getLanguageDir(int lang) {
        return languageDirs[lang];
    }

    /**
     * No font images are shipped, so glyphs and metrics are ignored and every slot is a device
     * font. Slots are handed out in call order.
     */
    public static Object loadFont(Image glyphs, byte[] metrics) {
        // The seventh call wraps round to slot 0's look, small orange.
        return new ResourceUtil(fontCount++ % SLOT_COLORS.length);
    }

    public static void loadLanguage(int lang) {
        language = lang;
        // Only pack 0 is loaded; packs 1 and 2 each need their own loadStringPack.
        loadStringPack(0);
    }

    /**
     * A missing pack throws a NullPointerException, so start-up stops at once.
     */
    public static void loadStringPack(int pack) {
        DataInputStream in = new DataInputStream(ResourceUtil.class.getResourceAsStream("/" + languageDirs[language] + "text" + pack + ".bin"));
        try {
            Dialog[] texts = new Dialog[in.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new Dialog(in.readUTF());
            }
            in.close();
            // The pack is stored only after a full read, so an IOException keeps the pack already
            // there.
            packs[pack] = texts;
        } catch (IOException e) {
        }
    }

    /**
     * Big-endian, like the data files.
     */
    public static short readShort(byte[] data, int offset) {
        // Only the low byte is masked, so the high byte carries the sign: 0xFF, 0x10 give -240.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * With a null target a new text is returned.
     */
    public static Dialog getString(int id, Dialog into) {
        // Id 570 is pack 2, entry 58; id 300 is pack 1, entry 44.
        int pack = Math.min(id >> 8, 2);
        return fill(packs[pack][id - (pack << 8)], into);
    }

    public static Dialog getIndexedString(int lang, int id, Dialog into) {
        // Ids 0 and 1 come from /hdr, so they can be read without loading any pack.
        return fill(indexedStrings[lang][id], into);
    }

    private static Dialog fill(Dialog text, Dialog into) {
        if (into == null) {
            // A copy, so the caller may change it without touching the pack.
            return text.copy();
        }
        // into and text must be different objects, or setLength(0) empties the source before the
        // append.
        into.setLength(0);
        into.append(text);
        return into;
    }

    public static void setFont(Object f) {
        font = (ResourceUtil) f;
    }

    public static int height() {
        return font.face.getHeight();
    }

    public static int ascent() {
        return font.face.getBaselinePosition();
    }

    public static int lineHeight() {
        return font.face.getHeight();
    }

    public static int widthOf(Dialog d) {
        return width(d, 0, d.length);
    }

    /**
     * Every paint starts here; the text calls draw on this Graphics.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static void drawString(Dialog d, int x, int y, int anchor) {
        draw(d, 0, d.length, x, y, anchor);
    }

    /**
     * Fills out[0] with the line count and out[k] with the offset where line k ends. Lines break
     * at a space when the next word would pass maxWidth, and always at sep; the space or sep is
     * dropped, so line k + 1 starts one past out[k]. A word wider than maxWidth is not split. With a
     * null out a table of the right size is made.
     */
    public static short[] wrapText(Dialog d, short[] out, int maxWidth, short sep) {
        int len = d.length;
        if (out == null) {
            // There are at most len + 1 breaks, plus the count in out[0].
            out = new short[len + 2];
        }
        int lines = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i <= len; i++) {
            // A virtual sep after the last character closes the final line.
            char c = i < len ? d.charAt(i) : (char) sep;
            if (c == ' ' || c == sep) {
                // space >= start means the current line already holds a place to break; without
                // one, the line is left to overflow.
                if (space >= start && width(d, start, i) > maxWidth) {
                    out[++lines] = (short) space;
                    start = space + 1;
                }
                if (c == ' ') {
                    space = i;
                } else {
                    out[++lines] = (short) i;
                    start = i + 1;
                }
            }
        }
        out[0] = (short) lines;
        return out;
    }

    /**
     * Draws lines first to first + count - 1 of a wrapText table, one line height apart. The
     * vertical part of the anchor places the whole block at y.
     */
    public static void drawWrapped(Dialog d, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centring moves y up by half the block: 3 lines of 12 pixels move it up 18.
            y -= count * h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * h;
        }
        // Each line is then placed from its top; the horizontal alignment is kept.
        anchor = anchor & (Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int k = first; k < first + count; k++) {
            draw(d, k == 1 ? 0 : lines[k - 1] + 1, lines[k], x, y, anchor);
            y += h;
        }
    }

    private static int width(Dialog d, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            // Sums the width of each character, matching draw, which advances x the same way.
            w += font.face.charWidth(d.charAt(i));
        }
        return w;
    }

    /**
     * Without TOP, BOTTOM or VCENTER, y is the baseline.
     */
    private static void draw(Dialog d, int from, int to, int x, int y, int anchor) {
        Font f = font.face;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(d, from, to) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(d, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.TOP) == 0) {
            y -= f.getBaselinePosition();
        }
        Graphics g = graphics;
        // The colour is restored afterwards; the font stays set on g.
        int oldColor = g.getColor();
        g.setFont(f);
        g.setColor(font.color);
        // Drawing char by char keeps x in step with width.
        for (int i = from; i < to; i++) {
            char c = d.charAt(i);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.charWidth(c);
        }
        g.setColor(oldColor);
    }
}
