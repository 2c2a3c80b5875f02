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
    public static final int redAddA = ((0x100 - redMulA) * (GameCanvas.readTableByte(25) & 0xFF)) << 8;
    public static final int greenAddA = ((0x100 - greenMulA) * (GameCanvas.readTableByte(26) & 0xFF)) << 8;
    public static final int blueAddA = ((0x100 - blueMulA) * (GameCanvas.readTableByte(27) & 0xFF)) << 8;

    /**
     * Creates a sprite from the resource "/kXX.hex".
     * @param mumbo1 loading flags: 0x100 -- grayscale palette, 0x10 -- color-transformed palette,
     * 0x1000 / 0x200 -- palette from "/k31.hex" / "/k42.hex", 0x20 / 0x400 -- mirror frames horizontally / vertically,
     * 0x40 -- leave out the extra chunk before the image data.
     * @param animation resource number.
     */
    public Sprite(int mumbo1, int animation) {
        decode(mumbo1, "/k" + (animation < 10 ? "0" : "") + animation + ".hex");
    }

    /** 
     * Creates a sprite from the whole file name, e.g. "/k04.hex".
     * @see Sprite#Sprite(int,int)
     */
    public Sprite(int mumbo1, String resourcename) {
        decode(mumbo1, resourcename);
    }

    /**
     * Builds the palette from the sprite data.
     * @param method 0x100 -> grayscale, 0x10 -> each channel transformed with the configured coefficients,
     *             anything else leaves the colors unchanged.
     * @param rleedPalette sprite data: palette size at offset 3, RGB triplets from offset 4.
     * @return palette as RGB triplets.
     */
    public final byte[] convertColors(int method, byte[] rleedPalette) {
        int sjcnt = rleedPalette[3] & 0xFF;
        if (sjcnt == 0) {
            sjcnt = 0x100;
        }
        byte[] RGB = new byte[sjcnt * 3];
        System.arraycopy(rleedPalette, 4, RGB, 0, RGB.length);
        for (int i = 0; i < RGB.length / 3; i++) {
            int r = (RGB[i * 3 + 0] & 0xFF) << 8, g = (RGB[i * 3 + 1] & 0xFF) << 8, b = (RGB[i * 3 + 2] & 0xFF) << 8;
            switch (method) {
                case 0x100:
                    int gray = r * 0x26 + g * 0x4B + b * 0xE;
                    RGB[i * 3 + 0] = (byte) (gray >> 16);
                    RGB[i * 3 + 1] = (byte) (gray >> 16);
                    RGB[i * 3 + 2] = (byte) (gray >> 16);
                    break;
                case 0x10:
                    r = r * redMulA + redAddA;
                    g = g * greenMulA + greenAddA;
                    b = b * blueMulA + blueAddA;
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
     * @param idx2 offset of the image data.
     * @param extra2 image width.
     * @param RGB image height.
     * @return number of stored trailer bytes to skip.
     */
    public final int mirrorH(byte[] data, int idx2, int extra2, int RGB) {
        int linb = idx2 + 1, inc = 8;
        for (int m = RGB - 1; m >= 0; m--) {
            for (int n = extra2 / 2 - 1, linend = linb + extra2 - 1, linsta = linb; n >= 0; n--) {
                byte pix = data[linsta];
                data[linsta++] = data[linend];
                data[linend--] = pix;
            }
            linb += extra2 + 1;
        }
        return inc;
    }

    /**
     * Mirror frame image data vertically in place.
     * @see #mirrorH
     */
    public final int mirrorV(byte[] data, int idx2, int extra2, int RGB) {
        int linend = idx2 + 1, inc = 8, linsta = linend + ((extra2 + 1) * (RGB - 1));
        for (int m = RGB / 2 - 1; m >= 0; m--) {
            for (int n = extra2 - 1, linbs = linend, linbe = linsta; n >= 0; n--) {
                byte pix = data[linbs];
                data[linbs++] = data[linbe];
                data[linbe++] = pix;
            }
            linend += extra2 + 1;
            linsta -= extra2 + 1;
        }
        return inc;
    }

    /*
     * Constructor helper. Reads the resource and builds a PNG image for every frame.
     */
    public final void decode(int mumbo1, String resourcename) {
        try {
            byte[] rl, asa = null, picData;
            int idx, format, vflip, clen;
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(resourcename);

            // two-byte little-endian length, then the sprite data
            rl = new byte[is.read() & 0xFF | (is.read() << 8)];
            readFully(is, rl);
            is.close();

            format = rl[0];
            int hflip = (format & 0x20) == 0x20 ? 1 : 0;
            width = rl[1] & 0xFF;
            height = rl[2] & 0xFF;
            vflip = (format & 0x40) == 0x40 ? 1 : 0;
            if ((mumbo1 & 0x100) > 0) {
                asa = convertColors(0x100, rl);
            }
            if ((mumbo1 & 0x10) > 0) {
                asa = convertColors(0x10, rl);
            }
            if ((mumbo1 & 0x1000) > 0) {
                asa = AssetStore.readResource("/k31.hex");
            }
            if ((mumbo1 & 0x200) > 0) {
                asa = AssetStore.readResource("/k42.hex");
            }

            // palette included in the sprite data
            boolean anchor = ((format & 0x80) == 0x80);

            int jbs = asa == null ? (rl[3] & 0xFF) * 3 : asa.length;
            if (asa == null && jbs == 0) {
                jbs = 0x100 * 3;
            }

            // palette chunk: length, type, palette, CRC
            picData = new byte[jbs + 8 + 4];

            System.arraycopy(AssetStore.pngChunks, 61, picData, 0, 8);

            picData[2] = (byte) ((jbs >> 8) & 0xFF);
            picData[3] = (byte) (jbs & 0xFF);
            if (asa == null) {
                System.arraycopy(rl, 4, picData, 8, jbs + 4);
            } else {
                System.arraycopy(asa, 0, picData, 8, jbs);
                writeIntBigEndian(picData, 8 + jbs, AssetStore.crc(4, 8 + jbs, picData));
            }

            idx = 4 + (anchor ? jbs + 4 : 0);

            frames = new Image[rl[idx++] & 0xFF];
            offsetX = new byte[frames.length];
            offsetY = new byte[frames.length];

            byte[] buf1;

            for (int frame = 0; frame < frames.length; frame++) {
                offsetX[frame] = rl[idx++];
                int extra2 = rl[idx++] & 0xFF;
                if (extra2 == 0) {
                    idx += 2;
                } else {
                    offsetY[frame] = rl[idx++];
                    int RGB = rl[idx++] & 0xFF;
                    int bkylen = (extra2 + 1) * RGB;  // raw image data length, one filter byte per row
                    if (RGB != 0) {
                        buf1 = new byte[bkylen + 68 + picData.length + (((mumbo1 & 0x40) == 0) ? 13 : 0)];
                        int ss = 33 + picData.length;

                        System.arraycopy(AssetStore.pngChunks, 0, buf1, 0, 29);   // signature and IHDR
                        buf1[18] = (byte) ((extra2 >> 8) & 0xFF);  // width
                        buf1[19] = (byte) (extra2 & 0xFF);
                        buf1[22] = (byte) ((RGB >> 8) & 0xFF);    // height
                        buf1[23] = (byte) (RGB & 0xFF);

                        writeIntBigEndian(buf1, 29, AssetStore.crc(12, 29, buf1));   // IHDR CRC
                        System.arraycopy(picData, 0, buf1, 33, picData.length);

                        if ((mumbo1 & 0x40) == 0) {
                            System.arraycopy(AssetStore.pngChunks, 29, buf1, ss, 13);
                            ss += 13;
                        }

                        writeIntBigEndian(buf1, ss, 11 + bkylen);   // IDAT length
                        ss += 4;
                        System.arraycopy(AssetStore.pngChunks, 42, buf1, ss, 7);
                        ss += 7;

                        // stored block length and its complement
                        buf1[ss++] = (byte) (bkylen & 0xFF);
                        buf1[ss++] = (byte) ((bkylen >> 8) & 0xFF);
                        buf1[ss++] = (byte) ((0xFFFF - bkylen) & 0xFF);
                        buf1[ss++] = (byte) (((0xFFFF - bkylen) >> 8) & 0xFF);

                        clen = bkylen;
                        System.arraycopy(rl, idx, buf1, ss, clen);

                        idx += clen;

                        // each stored orientation has its own 8-byte checksum trailer
                        int skip = 0;
                        int arash = 8;
                        if (hflip != 0) {
                            arash += 8;
                            if ((mumbo1 & 0x20) != 0) {
                                skip += mirrorH(buf1, ss, extra2, RGB);
                                offsetX[frame] = (byte) (width - offsetX[frame] - extra2);
                            }
                        }
                        if (vflip != 0) {
                            arash += 8;
                            if ((mumbo1 & 0x400) != 0) {
                                skip += mirrorV(buf1, ss, extra2, RGB);
                                skip += hflip != 0 ? 8 : 0;
                                offsetY[frame] = (byte) (height - offsetY[frame] - RGB);
                            }
                            if (hflip != 0) {
                                arash += 8;
                            }
                        }

                        idx += skip;
                        System.arraycopy(rl, idx, buf1, ss + clen, 8);
                        idx += (arash - skip);
                        ss += clen + 8;
                        System.arraycopy(AssetStore.pngChunks, 49, buf1, ss, 12);    // IEND

                        frames[frame] = Image.createImage(buf1, 0, buf1.length);
                    }
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public static final void readExact(InputStream is, byte[] b, int offset, int length) throws IOException {
        int i;
        do {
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
            int OXa = OX + offsetX[X];
            int OYa = OY + offsetY[X];
            g.drawImage(frames[X], OXa, OYa, 20);
        }
    }

    /** Load a sprite by resource name, reusing a cached one if present. */
    public final static Sprite loadCached(String resname, int mode) {
        Sprite ok = null;
        try {
            String name = resname.toLowerCase();

            ok = AssetStore.findCached(name, mode);
            if (ok == null) {
                int count = AssetStore.names.length;
                AssetStore.growCache(count);
                AssetStore.names[count] = name.toLowerCase();
                AssetStore.sprites[count] = ok = new Sprite(mode, name);
                AssetStore.cacheKeys[count] = mode;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    public final static Sprite load(String resname) {
        return loadCached(resname, 0);
    }

    /**
     * Load a sprite by number from the file "/kXX.hex"; numbers below 10 get a leading zero.
     * @param id resource number.
     * @param sometable loading flags.
     * @return the loaded sprite.
     */
    public final static Sprite loadNumbered(int id, int sometable) {
        return loadCached("/k" + (id < 10 ? "0" : "") + id + ".hex", 0 | sometable);
    }
}
