package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image slots, frame sets and the colour palette.
 *
 * /image.bin (96): short n, then n shorts: the resource id of each image slot (IconTable.frameIds).
 * /animdata.bin (4): short n frame sets (the id is the index; an animation plays the frames of the
 * set with the same id), each: ubyte frames, each frame: ubyte image slot, ubyte points, short x,
 * y, w, h (the rectangle in the image), short dx, dy (added to the draw position), short ms (how
 * long the frame shows in an animation), then per point short x, y (relative to the draw
 * position).
 * /color.bin (80): short n, then n ints 0xRRGGBB.
 */
public final class Gfx {
    private static short[] imageIds;
    private static Image[] images;
    /** frames[set][frame] = {slot, x, y, w, h, dx, dy, ms, x0, y0, x1, y1, ...}. */
    static short[][][] frames;
    private static int[] palette;

    public static void initImages(Sprites pack) {
        try {
            // An IOException is swallowed and leaves the tables as far as reading got.
            DataInputStream in = new DataInputStream(pack.open(96));
            int n = in.readShort();
            imageIds = new short[n];
            images = new Image[n];
            for (int i = 0; i < n; i++) {
                imageIds[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public static void initFrames(Sprites pack) {
        try {
            DataInputStream in = new DataInputStream(pack.open(4));
            frames = new short[in.readShort()][][];
            for (int s = 0; s < frames.length; s++) {
                short[][] set = frames[s] = new short[in.readUnsignedByte()][];
                for (int f = 0; f < set.length; f++) {
                    int slot = in.readUnsignedByte();
                    // 8 shorts of slot and rectangle data, then two per point: 2 points give 12.
                    short[] frame = set[f] = new short[8 + (in.readUnsignedByte() << 1)];
                    frame[0] = (short) slot;
                    for (int i = 1; i < frame.length; i++) {
                        frame[i] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public static void initPalette(Sprites pack) {
        try {
            DataInputStream in = new DataInputStream(pack.open(80));
            palette = new int[in.readShort()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Makes the image of resource id resident in its slot. False means it is not in (yet): the
     * callers try again.
     */
    public static boolean load(Sprites pack, int id) {
        // Only the first slot with the id is used; an unknown id returns false.
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == id) {
                if (images[i] == null) {
                    // A null result leaves the slot empty, so the next call asks again.
                    images[i] = Sprites.get(id);
                }
                return images[i] != null;
            }
        }
        return false;
    }

    public static void unload(int id) {
        for (int i = 0; i < imageIds.length; i++) {
            // Clears every slot with this id, not just the first.
            if (imageIds[i] == id) {
                images[i] = null;
            }
        }
    }

    public static Image getImage(int slot) {
        return images[slot];
    }

    public static void setColor(Graphics g, int index) {
        g.setColor(palette[index]);
    }

    /** A negative set (no frame set chosen yet) draws nothing. */
    public static void drawFrame(Graphics g, int set, int frame, int x, int y) {
        if (set >= 0) {
            short[] f = frames[set][frame];
            g.drawRegion(images[f[0]], f[1], f[2], f[3], f[4], 0, x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame scaled by scaleX and scaleY (16.16), mirrored left to right when flip is set.
     */
    public static void drawScaled(Graphics g, int set, int frame, int x, int y, int scaleX, int scaleY, boolean flip) {
        short[] f = frames[set][frame];
        // A scale of 1.5 (98304) on a 40-wide frame gives 60.
        int w = f[3] * scaleX >> 16;
        int h = f[4] * scaleY >> 16;
        // A scale that rounds to zero width or height draws nothing.
        if (w > 0 && h > 0) {
            // Both buffers are made new on every call; createRGBImage with true keeps the
            // transparent pixels.
            int[] src = new int[f[3] * f[4]];
            images[f[0]].getRGB(src, 0, f[3], f[1], f[2], f[3], f[4]);
            int[] dst = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // Nearest-neighbour sampling; flip reads each row from its right end.
                    int sx = i * f[3] / w;
                    dst[j * w + i] = src[j * f[4] / h * f[3] + (flip ? f[3] - 1 - sx : sx)];
                }
            }
            // The offsets scale with the frame; when flipped, dx is mirrored so the right edge
            // sits at x - dx.
            int dx = f[5] * scaleX >> 16;
            // As an image, unlike drawRGB in the emulator, it is clipped at the screen edges.
            g.drawImage(Image.createRGBImage(dst, w, h, true), flip ? x - dx - w : x + dx, y + (f[6] * scaleY >> 16),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int frameWidth(int set, int frame) {
        return frames[set][frame][3];
    }

    public static int frameHeight(int set, int frame) {
        return frames[set][frame][4];
    }

    /** Writes anchor point number point of the frame, relative to its draw position, to out[0..1]. */
    public static void getFramePoint(int[] out, int set, int frame, int point) {
        short[] f = frames[set][frame];
        // Points start at index 8, two shorts each.
        out[0] = f[8 + (point << 1)];
        out[1] = f[9 + (point << 1)];
    }

    public static PopupMenu newPopupMenu() {
        return new PopupMenu();
    }
}
