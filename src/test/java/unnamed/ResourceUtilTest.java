/*
 * Checks ResourceUtil's text measuring and wrapping on Dialog text, its loading of the shipped
 * header, language and string packs, and that a missing header or pack stops loading with a
 * NullPointerException. Fonts come from a MicroEmulator device, so the class setup first plants an
 * emulator context whose only working part is a J2SE font manager. It then installs a J2SE device
 * and loads the font that widthOf and wrapText are tested with. The pack tests share
 * ResourceUtil's static state, and each loads the header before the language and packs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

public class ResourceUtilTest {

    /** Device fonts need an emulator context; only its font manager is used. */
    @BeforeClass
    public static void deviceFonts() throws Exception {
        final FontManager fonts = new J2SEFontManager();
        // The context field is static, so it is set on a null instance; it must be set before the
        // J2SE device and font are created, since they ask the context for the font manager.
        Field context = DeviceImpl.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return null; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(new J2SEDevice());
        // Loads a font with null arguments and installs it in ResourceUtil before any test
        // measures text.
        ResourceUtil.setFont(ResourceUtil.loadFont(null, null));
    }

    private static String line(Dialog d, short[] lines, int k) {
        StringBuffer s = new StringBuffer();
        for (int i = k == 1 ? 0 : lines[k - 1] + 1; i < lines[k]; i++) {
            s.append(d.charAt(i));
        }
        return s.toString();
    }

    @Test
    public void wrapsAtTheLastSpaceThatFits() {
        Dialog d = new Dialog("aaa bbb ccc");
        // The limit is exactly the width of the first two words, so "aaa bbb" fits and adding "
        // ccc" cannot.
        int limit = ResourceUtil.widthOf(new Dialog("aaa bbb"));
        short[] lines = ResourceUtil.wrapText(d, new short[10], limit, (short) 124);
        assertEquals(2, lines[0]);
        assertEquals("aaa bbb", line(d, lines, 1));
        assertEquals("ccc", line(d, lines, 2));
    }

    @Test
    public void barForcesABreakAndAWideWordStaysWhole() {
        Dialog d = new Dialog("ab|cd||wideword");
        // A null buffer is passed here, so the returned array is what gets read. A limit of 1 is
        // narrower than any word, yet "wideword" is kept whole. The bars at 2, 5 and 6 give ends
        // 2, 5, 6 and 15, and the double bar yields an empty third line from 6 to 6.
        short[] lines = ResourceUtil.wrapText(d, null, 1, (short) 124);
        assertEquals(4, lines[0]);
        assertEquals("ab", line(d, lines, 1));
        assertEquals("cd", line(d, lines, 2));
        assertEquals("", line(d, lines, 3));
        assertEquals("wideword", line(d, lines, 4));
    }

    @Test
    public void widthIsTheSumOfTheCharacters() {
        // Widths add up per character, so splitting a string never changes its total width.
        assertEquals(ResourceUtil.widthOf(new Dialog("ab")) + ResourceUtil.widthOf(new Dialog("c")),
                ResourceUtil.widthOf(new Dialog("abc")));
    }

    @Test
    public void shippedPacksHoldTheTexts() throws Exception {
        // Reads the whole header resource into memory, because loadHeader takes a byte array, not
        // a stream.
        InputStream in = ResourceUtil.class.getResourceAsStream("/hdr");
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            hdr.write(b);
        }
        ResourceUtil.loadHeader(hdr.toByteArray());
        ResourceUtil.loadLanguage(0);
        ResourceUtil.loadStringPack(1);
        ResourceUtil.loadStringPack(2);
        assertEquals("en/", ResourceUtil.getLanguageDir(0));
        Dialog help = ResourceUtil.getString(25, null);
        // An end array of {1, length} makes the helper return the whole string as one line.
        assertEquals("Help", line(help, new short[] {1, help.length}, 1));
        Dialog bonus = ResourceUtil.getString(257, new Dialog(4));
        assertEquals("Bonus car", line(bonus, new short[] {1, bonus.length}, 1));
    }

    /** GameCanvas catches nothing around the loaders, so a missing pack stops start-up. */
    @Test(expected = NullPointerException.class)
    public void missingPackStopsStartup() throws Exception {
        // Builds a header by hand whose one language directory has no resources behind it, so
        // loadLanguage fails instead of loading.
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(hdr);
        out.writeByte(1);
        out.writeUTF("nowhere/");
        out.writeUTF("");
        out.writeUTF("");
        ResourceUtil.loadHeader(hdr.toByteArray());
        ResourceUtil.loadLanguage(0);
    }

    @Test(expected = NullPointerException.class)
    public void missingHeaderStopsStartup() {
        // With no header bytes at all, loading fails at once.
        ResourceUtil.loadHeader(null);
    }
}
