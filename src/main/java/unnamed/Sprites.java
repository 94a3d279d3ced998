package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The resource pack. A resource id is an index into TrackResources.resourcePaths.
 *
 * An image that cannot be read gives null from get; the image loaders retry it (Gfx.load reports
 * false). open gives null for a missing path, and getData then fails on it, as its one caller
 * (the store list at start-up) cannot go on without the data either.
 */
public final class Sprites {

    public static Image get(int id) {
        try {
            return Image.createImage(TrackResources.resourcePaths[id]);
        } catch (IOException e) {
            // null rather than an exception, so the image loaders can try again.
            return null;
        }
    }

    public final InputStream open(int id) {
        // null when no resource exists at the path.
        return getClass().getResourceAsStream(TrackResources.resourcePaths[id]);
    }

    /**
     * Gives null on a read error. A missing path makes in null, and the NullPointerException from
     * read is not caught here.
     */
    public final byte[] getData(int id) {
        try {
            InputStream in = open(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // read gives -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
