package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three tables are static and filled once for the class from one Sprites pack; the tests below
 * only read them.
 */
public class GfxTest {

    @BeforeClass
    public static void loadTables() {
        Sprites pack = new Sprites();
        Gfx.initImages(pack);
        Gfx.initFrames(pack);
        Gfx.initPalette(pack);
    }

    @Test
    public void imageBinListsTheSlotsOfIconTable() throws Exception {
        // Resource 96 is a big-endian short count followed by one short per slot, in the same
        // order as IconTable.frameIds.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new Sprites().getData(96)));
        assertEquals(177, in.readShort());
        for (int i = 0; i < 177; i++) {
            assertEquals(IconTable.frameIds[i], in.readShort());
        }
    }

    @Test
    public void framesGiveTheSizesAndPointsTheCallersLayOut() {
        // OverlayScene: the dashboard is 40 high, so on a 320 screen it starts at 280.
        assertEquals(40, Gfx.frameHeight(302, 0));
        assertEquals(80, Gfx.frameWidth(302, 0));
        // The loading bar: label above, then the bar's top-left and bottom-right corners.
        int[] a = new int[2];
        int[] b = new int[2];
        Gfx.getFramePoint(a, 308, 0, 1);
        Gfx.getFramePoint(b, 308, 0, 2);
        // Only the corners' order is checked: the bar may move, but it must keep a positive width
        // and height.
        assertTrue(b[0] > a[0] && b[1] > a[1]);
        // Career map nodes lie on the 14 x 14 tile map of 16 px tiles.
        Gfx.getFramePoint(a, 314, 3, 5);
        // 224 is 14 tiles of 16 px.
        assertTrue(a[0] >= 0 && a[0] < 224 && a[1] >= 0 && a[1] < 224);
        assertEquals(18, Gfx.frames[317].length);
    }

    @Test
    public void aResourceWithoutImageSlotDoesNotLoad() {
        // cars.bin has no slot: load reports false, the way a failed image does, and callers retry.
        assertFalse(Gfx.load(new Sprites(), 9));
        // The failed load stores nothing, so image 0 is still null.
        assertNull(Gfx.getImage(0));
    }
}
