import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-frame sprite.
 * Frame data comes from resource files such as /kXX.hex and every frame is rebuilt into a PNG image.
 * Header format:
 * <ul>
 * <li>byte 0: flags (0x20 -- horizontal mirroring data, 0x40 -- vertical mirroring data, 0x80 -- palette included)</li>
 * <li>byte 1: bound box width</li>
 * <li>byte 2: bound box height</li>
 * <li>byte 3: palette size (0 means 256)</li>
 * </ul>
 * Data follows:
 * <ul>
 * <li> optional palette, RGB triplets</li>
 * <li> byte: frame count</li>
 * <li> then frame data with <ul>
 * <li> byte 0: frame X offset.</li>
 * <li> byte 1: frame width, 0 means an empty frame</li>
 * <li> byte 2: frame Y offset.</li>
 * <li> byte 3: height</li>
 * <li> frame image data, absent if bytes 1 or 3 are 0</li>
 * </ul></li>
 * </ul>
 */
public final class Sprite {
    /**
     * Animation frames.
     */
    public Image[] frames;

    /**
     * Bound box width.
     */
    public int width,
            /**
             * Bound box height.
             */
            height;

    /**
     * Frame X offsets within the sprite itself.
     */
    public byte[] offsetX;

    /**
     * Frame Y offsets within the sprite itself.
     */
    public byte[] offsetY;

    /** Per-channel color transform coefficients, read from the config table. */
    public static final int redMulA = GameCanvas.readTableByte(22) & 0xFF;

    public static final int greenMulA = GameCanvas.readTableByte(23) & 0xFF;
    public static final int blueMulA = GameCanvas.readTableByte(24) & 0xFF;
    /**
     * Channel v becomes (v * mul + (256 - mul) * target) / 256, a blend toward the table value.
     * Example: mul 128, target 200, v 100 give 150.
     */
    public static final int redAddA = ((0x100 - redMulA) * (GameCanvas.readTableByte(25) & 0xFF)) << 8;
    public static final int greenAddA = ((0x100 - greenMulA) * (GameCanvas.readTableByte(26) & 0xFF)) << 8;
    public static final int blueAddA = ((0x100 - blueMulA) * (GameCanvas.readTableByte(27) & 0xFF)) << 8;

    /**
     * Creates a sprite from the resource "/kXX.hex".
     * @param flags loading flags: 0x100 -- grayscale palette, 0x10 -- color-transformed palette,
     * 0x1000 / 0x200 -- palette from "/k31.hex" / "/k42.hex", 0x20 / 0x400 -- mirror frames horizontally / vertically,
     * 0x40 -- leave out the extra chunk before the image data.
     * @param animation resource number.
     */
    public Sprite(int flags, int animation) {
        // Example names: 7 gives "/k07.hex", 42 gives "/k42.hex", and 100 gives "/k100.hex".
        decode(flags, "/k" + (animation < 10 ? "0" : "") + animation + ".hex");
    }

    /** 
     * Creates a sprite from the whole file name, e.g. "/k04.hex".
     * @see Sprite#Sprite(int,int)
     */
    public Sprite(int flags, String resourcename) {
        decode(flags, resourcename);
    }

    /**
     * Builds the palette from the sprite data.
     * @param method 0x100 -> grayscale, 0x10 -> each channel transformed with the configured coefficients,
     *             anything else leaves the colors unchanged.
     * @param data sprite data: palette size at offset 3, RGB triplets from offset 4.
     * @return palette as RGB triplets.
     */
    public final byte[] convertColors(int method, byte[] data) {
        int count = data[3] & 0xFF;
        if (count == 0) {
            count = 0x100;
        }
        byte[] RGB = new byte[count * 3];
        // The source palette is copied for every method; only the channel bytes are rewritten.
        System.arraycopy(data, 4, RGB, 0, RGB.length);
        for (int i = 0; i < RGB.length / 3; i++) {
            int r = (RGB[i * 3 + 0] & 0xFF) << 8, g = (RGB[i * 3 + 1] & 0xFF) << 8, b = (RGB[i * 3 + 2] & 0xFF) << 8;
            switch (method) {
                case 0x100:
                    // The weights sum to 127 (38 + 75 + 14), so the result spans 0..126. White
                    // becomes 126.
                    int gray = r * 0x26 + g * 0x4B + b * 0xE;
                    RGB[i * 3 + 0] = (byte) (gray >> 16);
                    RGB[i * 3 + 1] = (byte) (gray >> 16);
                    RGB[i * 3 + 2] = (byte) (gray >> 16);
                    break;
                case 0x10:
                    r = r * redMulA + redAddA;
                    g = g * greenMulA + greenAddA;
                    b = b * blueMulA + blueAddA;
                    // With mul at most 255, the blended value stays within 0..255 and fits a byte.
                    RGB[i * 3 + 0] = (byte) (r >> 16);
                    RGB[i * 3 + 1] = (byte) (g >> 16);
                    RGB[i * 3 + 2] = (byte) (b >> 16);
                    break;
                default:
            }
        }
        return RGB;
    }

    /**
     * Mirror frame image data horizontally in place. Every row starts with one filter byte.
     * @param data image buffer.
     * @param offset offset of the image data.
     * @param frameWidth image width.
     * @param frameHeight image height.
     * @return number of stored trailer bytes to skip.
     */
    public final int mirrorH(byte[] data, int offset, int frameWidth, int frameHeight) {
        // Rows are frameWidth + 1 bytes with a leading filter byte, which is skipped and left in
        // place. Pixels are one byte each, and with an odd width the middle pixel stays put.
        int linb = offset + 1, inc = 8;
        for (int m = frameHeight - 1; m >= 0; m--) {
            for (int n = frameWidth / 2 - 1, linend = linb + frameWidth - 1, linsta = linb; n >= 0; n--) {
                byte pix = data[linsta];
                data[linsta++] = data[linend];
                data[linend--] = pix;
            }
            linb += frameWidth + 1;
        }
        return inc;
    }

    /**
     * Mirror frame image data vertically in place.
     * @see #mirrorH
     */
    public final int mirrorV(byte[] data, int offset, int frameWidth, int frameHeight) {
        // The pointer starting at offset + 1 walks down from the top row and the other walks up
        // from the bottom row. Whole pixel runs are swapped, filter bytes stay, and an odd middle
        // row stays.
        int linend = offset + 1, inc = 8, linsta = linend + ((frameWidth + 1) * (frameHeight - 1));
        for (int m = frameHeight / 2 - 1; m >= 0; m--) {
            for (int n = frameWidth - 1, linbs = linend, linbe = linsta; n >= 0; n--) {
                byte pix = data[linbs];
                data[linbs++] = data[linbe];
                data[linbe++] = pix;
            }
            linend += frameWidth + 1;
            linsta -= frameWidth + 1;
        }
        return inc;
    }

    /*
     * Constructor helper. Reads the resource and builds a PNG image for every frame.
     */
    public final void decode(int flags, String resourcename) {
        try {
            byte[] rl, palette = null, picData;
            int idx, format, vflip;
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(resourcename);

            // two-byte little-endian length, then the sprite data
            rl = new byte[is.read() & 0xFF | (is.read() << 8)];
            // The length comes low byte first: 0x34 then 0x12 give a 4660-byte buffer.
            readFully(is, rl);
            is.close();

            format = rl[0];
            int hflip = (format & 0x20) == 0x20 ? 1 : 0;
            width = rl[1] & 0xFF;
            height = rl[2] & 0xFF;
            vflip = (format & 0x40) == 0x40 ? 1 : 0;
            // Later flags override earlier ones: 0x200 beats 0x1000, which beats 0x10, which beats
            // 0x100.
            if ((flags & 0x100) > 0) {
                palette = convertColors(0x100, rl);
            }
            if ((flags & 0x10) > 0) {
                palette = convertColors(0x10, rl);
            }
            if ((flags & 0x1000) > 0) {
                palette = AssetStore.readResource("/k31.hex");
            }
            if ((flags & 0x200) > 0) {
                palette = AssetStore.readResource("/k42.hex");
            }

            // palette included in the sprite data
            boolean hasPalette = ((format & 0x80) == 0x80);

            // Without a replacement palette, the stored size is used, and size 0 means 256
            // entries, or 768 bytes.
            int paletteLength = palette == null ? (rl[3] & 0xFF) * 3 : palette.length;
            if (palette == null && paletteLength == 0) {
                paletteLength = 0x100 * 3;
            }

            // palette chunk: length, type, palette, CRC
            picData = new byte[paletteLength + 8 + 4];

            System.arraycopy(AssetStore.pngChunks, 61, picData, 0, 8);

            // Only 16 bits of the chunk length are written.
            picData[2] = (byte) ((paletteLength >> 8) & 0xFF);
            picData[3] = (byte) (paletteLength & 0xFF);
            if (palette == null) {
                // The 4 bytes after the stored palette are taken over as the chunk CRC.
                System.arraycopy(rl, 4, picData, 8, paletteLength + 4);
            } else {
                System.arraycopy(palette, 0, picData, 8, paletteLength);
                // A replaced palette needs a new CRC. PNG computes it over chunk type and data,
                // and the type starts at offset 4.
                writeIntBigEndian(picData, 8 + paletteLength, AssetStore.crc(4, 8 + paletteLength, picData));
            }

            // This skips the 4-byte header and, if present, the stored palette with its 4-byte
            // CRC.
            idx = 4 + (hasPalette ? paletteLength + 4 : 0);

            frames = new Image[rl[idx++] & 0xFF];
            offsetX = new byte[frames.length];
            offsetY = new byte[frames.length];

            byte[] buf1;

            for (int frame = 0; frame < frames.length; frame++) {
                offsetX[frame] = rl[idx++];
                int frameWidth = rl[idx++] & 0xFF;
                if (frameWidth == 0) {
                    // An empty frame skips its Y offset and height bytes. The frame stays null, as
                    // it does for height 0, and drawFrame skips null frames.
                    idx += 2;
                } else {
                    offsetY[frame] = rl[idx++];
                    int frameHeight = rl[idx++] & 0xFF;
                    // Example: a 5 x 5 frame has 30 raw bytes. The largest, 255 x 255, has 65280,
                    // which still fits one stored block.
                    int rawLength = (frameWidth + 1) * frameHeight;  // raw image data length, one filter byte per row
                    if (frameHeight != 0) {
                        // 68 = 29 signature and IHDR + 4 IHDR CRC + 4 IDAT length + 7 copied bytes
                        // + 4 LEN/NLEN + 8 trailer + 12 IEND.
                        buf1 = new byte[rawLength + 68 + picData.length + (((flags & 0x40) == 0) ? 13 : 0)];
                        int ss = 33 + picData.length;

                        System.arraycopy(AssetStore.pngChunks, 0, buf1, 0, 29);   // signature and IHDR
                        // Width sits at 16..19 and height at 20..23, after the 8-byte signature
                        // and the IHDR length and type. Only the low 16 bits are written.
                        buf1[18] = (byte) ((frameWidth >> 8) & 0xFF);  // width
                        buf1[19] = (byte) (frameWidth & 0xFF);
                        buf1[22] = (byte) ((frameHeight >> 8) & 0xFF);    // height
                        buf1[23] = (byte) (frameHeight & 0xFF);

                        // 29 = 8 signature + 4 length + 4 type + 13 IHDR data.
                        writeIntBigEndian(buf1, 29, AssetStore.crc(12, 29, buf1));   // IHDR CRC
                        System.arraycopy(picData, 0, buf1, 33, picData.length);

                        // Flag 0x40 leaves out the 13 bytes at pngChunks 29..41.
                        if ((flags & 0x40) == 0) {
                            System.arraycopy(AssetStore.pngChunks, 29, buf1, ss, 13);
                            ss += 13;
                        }

                        writeIntBigEndian(buf1, ss, 11 + rawLength);   // IDAT length
                        ss += 4;
                        System.arraycopy(AssetStore.pngChunks, 42, buf1, ss, 7);
                        ss += 7;

                        // stored block length and its complement
                        buf1[ss++] = (byte) (rawLength & 0xFF);
                        buf1[ss++] = (byte) ((rawLength >> 8) & 0xFF);
                        // NLEN is the ones' complement of LEN, both low byte first. For example,
                        // 30 gives 1E 00 E1 FF.
                        buf1[ss++] = (byte) ((0xFFFF - rawLength) & 0xFF);
                        buf1[ss++] = (byte) (((0xFFFF - rawLength) >> 8) & 0xFF);

                        // The raw data includes each row's filter byte.
                        System.arraycopy(rl, idx, buf1, ss, rawLength);

                        idx += rawLength;

                        // each stored orientation has its own 8-byte checksum trailer
                        int skip = 0;
                        // After the raw data, trailers are stored in this order: plain, then
                        // horizontal, then vertical, then both. The last three are present only
                        // when the format has them.
                        int trailerLength = 8;
                        if (hflip != 0) {
                            trailerLength += 8;
                            if ((flags & 0x20) != 0) {
                                skip += mirrorH(buf1, ss, frameWidth, frameHeight);
                                // Example: bound width 20, offset 3 and frame width 5 give 12.
                                offsetX[frame] = (byte) (width - offsetX[frame] - frameWidth);
                            }
                        }
                        if (vflip != 0) {
                            trailerLength += 8;
                            if ((flags & 0x400) != 0) {
                                skip += mirrorV(buf1, ss, frameWidth, frameHeight);
                                // Worked skips with both orientations stored: H gives 8, V gives
                                // 16, and both give 24.
                                skip += hflip != 0 ? 8 : 0;
                                offsetY[frame] = (byte) (height - offsetY[frame] - frameHeight);
                            }
                            if (hflip != 0) {
                                trailerLength += 8;
                            }
                        }

                        idx += skip;
                        System.arraycopy(rl, idx, buf1, ss + rawLength, 8);
                        // This moves past the remaining trailers to the next frame's header.
                        idx += (trailerLength - skip);
                        ss += rawLength + 8;
                        System.arraycopy(AssetStore.pngChunks, 49, buf1, ss, 12);    // IEND

                        frames[frame] = Image.createImage(buf1, 0, buf1.length);
                    }
                }
            }
        } catch (Exception e) {
        }
        // After a failure, the frames decoded so far stay and the rest stay null.
        System.gc();
    }

    public static final void readExact(InputStream is, byte[] b, int offset, int length) throws IOException {
        int i;
        do {
            // Short reads are retried. End of stream stops early and leaves the rest of b
            // unfilled.
            i = is.read(b, offset, length);
            offset += i;
            length -= i;
        } while (i != -1 && length > 0);
    }

    public static final void readFully(InputStream is, byte[] b) throws IOException {
        readExact(is, b, 0, b.length);
    }

    /** Write 4 bytes big-endian to the byte array. */
    private void writeIntBigEndian(byte[] b, int off, int v) {
        b[off++] = (byte) (v >> 24);
        b[off++] = (byte) (v >> 16);
        b[off++] = (byte) (v >> 8);
        b[off] = (byte) v;
    }

    /** Draw frame X at its offset from the OX, OY position. */
    public final void drawFrame(Graphics g, int X, int OX, int OY) {
        if (frames != null && X < frames.length && frames[X] != null) {
            // Anchor 20 is TOP|LEFT.
            g.drawImage(frames[X], OX + offsetX[X], OY + offsetY[X], 20);
        }
    }

    /** Load a sprite by resource name, reusing a cached one if present. */
    public final static Sprite loadCached(String resname, int mode) {
        Sprite sprite = null;
        try {
            String name = resname.toLowerCase();

            // The cache key is the lowercased name plus the mode, so the same file loaded with
            // other flags is decoded again.
            sprite = AssetStore.findCached(name, mode);
            if (sprite == null) {
                int count = AssetStore.names.length;
                // Index count must be valid in all three arrays after growCache. On an exception,
                // null is returned.
                AssetStore.growCache(count);
                AssetStore.names[count] = name.toLowerCase();
                AssetStore.sprites[count] = sprite = new Sprite(mode, name);
                AssetStore.cacheKeys[count] = mode;
            }
        } catch (Exception e) {
        }
        return sprite;
    }

    public final static Sprite load(String resname) {
        return loadCached(resname, 0);
    }

    /**
     * Load a sprite by number from the file "/kXX.hex"; numbers below 10 get a leading zero.
     * @param id resource number.
     * @param flags loading flags.
     * @return the loaded sprite.
     */
    public final static Sprite loadNumbered(int id, int flags) {
        // Names are built the same way as in Sprite(int, int), so both forms reach the same cache
        // entry.
        return loadCached("/k" + (id < 10 ? "0" : "") + id + ".hex", flags);
    }
}
