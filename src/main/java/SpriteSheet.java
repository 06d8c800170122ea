/*
 * Loads sprite animation data and images on demand from the /sd and /si resources, and draws
 * frames by composing regions of images. loadAll reads the global tables (image groups and packed
 * region rectangles) and each sprite's header once. acquire and release then count, per sprite and
 * per image, which data is in use. unloadUnused uses those counts to drop unused frame tables and
 * images and to read back whatever is counted but absent, so it must run after acquire and before
 * drawing. drawTile, updateAnimation and the attribute getters all work on the frame and sequence
 * tables that readFrames fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet implements SpriteLayer {
    private static int spriteCount;
    private static SpriteSheet[] sprites;
    /**
     * -1 until readHeader runs; after that it is the byte count of the header, which readFrames
     * skips over.
     */
    private int headerSize = -1;
    /**
     * True only once readFrames has filled the frame tables; unloadUnused clears it when it drops
     * them.
     */
    private boolean loaded = false;
    private short index;
    /**
     * Number of acquire calls not yet matched by release; a nonzero value marks the frame tables
     * as needed.
     */
    private byte refCount;
    /**
     * Per state, how many acquires counted that state's images.
     */
    private byte[] usage;
    private static Image[] images;
    /**
     * One entry per image group; the low four bits give the number of images in the group.
     */
    private static byte[] frameCounts;
    /**
     * Per image, the number of acquired references: unloadUnused loads images above zero and drops
     * those at zero.
     */
    private static byte[] usageCounts;
    /**
     * Per region, a packed rectangle holding x in the top byte, then y, width and height.
     */
    private static int[] pixelAttrs;
    /**
     * Per region, the index of the first image of the group that holds it.
     */
    private static byte[] groupIndex;
    /**
     * Per image, the group it belongs to.
     */
    private static byte[] frameGroup;
    /**
     * Base image indices this sheet uses; they are also the columns of offsets.
     */
    private byte[] frameIds;
    /**
     * Per variant, one byte per frameIds entry that is added to the image index; 255 hands the
     * choice to the state or the caller.
     */
    private byte[][] offsets;
    private boolean hasOffsets;
    private short[][] tileIds;
    private byte[][] tileDx;
    private byte[][] tileDy;
    private byte[] flags;
    /**
     * Per state, the composed-frame index of each step; frameDurations holds each step's ticks.
     */
    private byte[][] frameTiles;
    private byte[][] frameDurations;
    private byte[] loopStart;
    private byte[] loopMode;
    private boolean hasExtra = false;
    /**
     * Per composed frame and part, the piece numbers shown for that part; extraMask flags every
     * piece that any part names.
     */
    private byte[][][] extraTiles;
    private byte[][] extraMask;
    private boolean hasIntAttr;
    private int[] intAttrs;
    private boolean hasShortAttr;
    private short[][] shortAttrs;

    /**
     * Makes two passes over /sd. The first reads the sprite state counts and the global image and
     * region tables; the second reads only each sprite's header and skips the rest of its block.
     * Frame tables are left for unloadUnused, and errors are swallowed.
     */
    public static void loadAll() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(Main.openResource("/sd"));
            // The leading short is the length of the table section; the second pass reads it to
            // jump past that section.
            stream.skipBytes(2);
            sprites = new SpriteSheet[spriteCount = stream.readUnsignedByte()];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new SpriteSheet(i, stream.readByte());
            }
            frameCounts = new byte[stream.readUnsignedByte()];
            int total = 0;
            for (int i = 0; i < frameCounts.length; i++) {
                byte count = stream.readByte();
                frameCounts[i] = count;
                total += count & 15;
            }
            images = new Image[total];
            usageCounts = new byte[total];
            frameGroup = new byte[total];
            int k = 0;
            // With group sizes 2 and 1, images 0 and 1 get group 0 and image 2 gets group 1.
            for (int i = 0; i < frameCounts.length; i++) {
                int num = frameCounts[i] & 15;
                int j = 0;
                while (j < num) {
                    frameGroup[k++] = (byte) i;
                    j++;
                }
            }
            pixelAttrs = new int[stream.readUnsignedShort()];
            groupIndex = new byte[pixelAttrs.length];
            int i = 0;
            int num = 0;
            // Regions come grouped by image group, each run prefixed by its count. num is the
            // running first image index, so with group sizes 2 and 1 the second group's regions
            // get 2.
            for (int j = 0; j < pixelAttrs.length; ) {
                for (k = stream.readUnsignedByte(); k > 0; k--) {
                    groupIndex[j] = (byte) num;
                    pixelAttrs[j++] = stream.readInt();
                }
                num += frameCounts[i] & 15;
                i++;
            }
            stream.close();
            stream = new DataInputStream(Main.openResource("/sd"));
            // Skips the table section to reach the first sprite block.
            stream.skipBytes(stream.readUnsignedShort());
            for (int si = 0; si < spriteCount; si++) {
                try {
                    int size = stream.readUnsignedShort();
                    // Each block is a short size followed by that many bytes; readHeader returns
                    // how many it consumed, so only the remainder is skipped.
                    stream.skipBytes(size - sprites[si].readHeader(stream));
                } catch (Exception e) {
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Counts one more reference to the sheet and one more use of each image it would draw, for the
     * given state or for every state when state is -1. With offsets, an entry of 255 adds the
     * state number when the image's group has more than one image; any other entry is added as
     * stored. Example: base image 4 in a group of 3, entry 255, state 2 gives image 6. release
     * must get the same state and animId so that the same images are counted down.
     */
    public static SpriteSheet acquire(int index, int animId, int state) {
        sprites[index].refCount++;
        SpriteSheet sprite = sprites[index];
        for (int si = 0; si < sprite.usage.length; si++) {
            if (si == state || state == -1) {
                for (int ti = 0; ti < sprite.frameIds.length; ti++) {
                    int idx = sprite.frameIds[ti] & 255;
                    if (sprite.hasOffsets) {
                        int offset = sprite.offsets[animId][ti] & 255;
                        if (offset == 255) {
                            int count = frameCounts[frameGroup[idx] & 255] & 15;
                            if (count > 1) {
                                idx += si;
                            }
                        } else {
                            idx += offset;
                        }
                    }
                    usageCounts[idx]++;
                }
                sprite.usage[si]++;
            }
        }
        return sprites[index];
    }

    /**
     * No frame tables are read here; usage gets one slot per state.
     */
    private SpriteSheet(int index, int stateCount) {
        this.index = (short) index;
        usage = new byte[stateCount];
    }

    /**
     * Advances one tick, where animId is the current step of the state's sequence. Once the step's
     * duration is reached it moves to the next step, and after the last step it counts a loop.
     * loopStart 0 loops forever; otherwise the sequence restarts until the loop count reaches
     * loopStart. It then stops on the last step and, by loopMode, calls the handler (1) or hides
     * the indicator (2); for example, loopStart 2 plays the sequence twice.
     */
    public final void updateAnimation(Indicator indicator, int state, int animId) {
        byte[] frames = frameTiles[state];
        indicator.frameTick++;
        if (indicator.frameTick >= frameDurations[state][animId]) {
            indicator.frameTick = 0;
            if (animId < frames.length - 1) {
                indicator.subFrame++;
                return;
            }
            indicator.loopCount++;
            byte start = loopStart[state];
            if (start == 0 || start > indicator.loopCount) {
                indicator.subFrame = 0;
                return;
            }
            // Once loopCount has passed loopStart, the tick is reset and nothing else changes.
            if (start == indicator.loopCount) {
                indicator.isPlaying = false;
                byte mode = loopMode[state];
                if (mode == 1) {
                    Game.animationHandler.onAnimationEnd(indicator, index);
                } else if (mode == 2) {
                    indicator.isVisible = false;
                }
            }
        }
    }

    /**
     * Draws every piece of the composed frame named by the state's step, each a region of an image
     * placed at its offset from (x, y). part selects which optional pieces show, variant and
     * offset pick the image within the region's group, and flip bits 4 and 2 mirror pieces whose
     * frame allows it.
     */
    public final void drawTile(Graphics g, int x, int y, int state, int frame, byte flip, byte variant,
                               byte offset, byte part) {
        int ti = frameTiles[state][frame] & 255;
        short[] ids = tileIds[ti];
        byte[] dxs = tileDx[ti];
        byte[] dys = tileDy[ti];
        int count = ids.length;
        // Bit 1 allows horizontal mirroring and bit 2 vertical mirroring for this frame.
        int flags = this.flags[ti] & 3;
        int extIdx = 0;
        byte[] ext = null;
        byte[] extMask = null;
        int extLen = 0;
        short extId = -1;
        // With part below zero, or no lists for this frame, extLen stays 0 and every piece, masked
        // or not, is drawn.
        if (hasExtra && part >= 0 && extraTiles[ti] != null) {
            ext = extraTiles[ti][part];
            extMask = extraMask[ti];
            extLen = ext.length;
            if (extLen > 0) {
                extId = ext[0];
            }
        }
        for (int t = 0; t < count; t++) {
            short id = ids[t];
            if (hasExtra && extLen > 0) {
                // The mask bit is bit t%8 of byte t/8, so piece 10 is bit 2 of byte 1.
                int maskByte = t >> 3;
                // masked tiles are drawn only if listed for the selected part
                if ((extMask[maskByte] & 1 << t - (maskByte << 3)) != 0) {
                    // The part's list is consumed in step with t, so its entries must rise; a
                    // masked piece that is not the next entry is skipped.
                    if (t != extId) {
                        continue;
                    }
                    if (++extIdx < extLen) {
                        extId = ext[extIdx];
                    }
                }
            }
            int dx = dxs[t];
            int dy = dys[t];
            int pa = pixelAttrs[id];
            // Example: 0x10200804 gives x 16, y 32, width 8, height 4.
            int sx = (pa >>> 24) & 255;
            int sy = (pa >> 16) & 255;
            int w = (pa >> 8) & 255;
            int h = pa & 255;
            int f = groupIndex[id] & 255;
            if (hasOffsets) {
                // Searches frameIds from the end for the region's base image; if it is absent, the
                // base image is drawn unchanged.
                int fi = frameIds.length;
                do {
                    fi--;
                } while (fi >= 0 && (frameIds[fi] & 255) != f);
                if (fi >= 0) {
                    byte o = offsets[variant][fi];
                    // 255 means the caller's offset is used
                    if ((o & 255) == 255) {
                        o = offset;
                    }
                    f += o;
                }
            } else {
                f += offset;
            }
            int transform = 0;
            if ((flip & 4) != 0 && (flags & 1) != 0) {
                // Mirrors the piece about x: with dx 3 and width 8 it spans -11 to -3 instead of 3
                // to 11.
                dx = -dx - w;
                // 2 is Sprite.TRANS_MIRROR; adding 1 below gives TRANS_ROT180, which mirrors both
                // ways.
                transform = 2;
            }
            if ((flip & 2) != 0 && (flags & 2) != 0) {
                dy = -dy - h;
                transform |= 1;
            }
            // Anchor 20 is TOP | LEFT.
            g.drawRegion(images[f], sx, sy, w, h, transform, x + dx, y + dy, 20);
        }
    }

    /**
     * Returns the frame's int only when the sheet has int attributes and the frame's bit 4 is set;
     * otherwise it returns 0, which cannot be told apart from a stored 0.
     */
    public final int getIntAttribute(int state, int animId) {
        if (hasIntAttr) {
            int ti = frameTiles[state][animId] & 255;
            if ((flags[ti] & 4) != 0) {
                return intAttrs[ti];
            }
        }
        return 0;
    }

    /**
     * Follows the same rule with bit 8; ai must be below the length of the frame's list.
     */
    public final short getShortAttribute(int state, int animId, int ai) {
        if (hasShortAttr) {
            int ti = frameTiles[state][animId] & 255;
            if ((flags[ti] & 8) != 0) {
                return shortAttrs[ti][ai];
            }
        }
        return 0;
    }

    /**
     * Reads this sheet's frame tables, starting at its block's size short. unloadUnused reads the
     * next block right after, so this must consume exactly the block; loaded is set only when
     * every read succeeds.
     */
    private void readFrames(DataInputStream dis) {
        try {
            dis.skipBytes(2);
            // readHeader has already parsed the header; -1 means it never did, and then nothing is
            // skipped.
            if (headerSize > -1) {
                dis.skipBytes(headerSize);
            }
            tileIds = new short[dis.readUnsignedByte()][];
            tileDx = new byte[tileIds.length][];
            tileDy = new byte[tileIds.length][];
            flags = new byte[tileIds.length];
            if (hasIntAttr) {
                intAttrs = new int[tileIds.length];
            }
            if (hasShortAttr) {
                shortAttrs = new short[tileIds.length][];
            }
            if (hasExtra) {
                extraTiles = new byte[tileIds.length][][];
                extraMask = new byte[tileIds.length][];
            }
            // Each composed frame has a piece count, then a short region id and signed dx and dy
            // per piece. A flags byte follows, then the optional data that its bits 4, 8 and 16
            // announce.
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = new short[dis.readUnsignedByte()];
                tileDx[i] = new byte[tileIds[i].length];
                tileDy[i] = new byte[tileIds[i].length];
                int ti;
                for (ti = 0; ti < tileIds[i].length; ti++) {
                    tileIds[i][ti] = dis.readShort();
                    tileDx[i][ti] = dis.readByte();
                    tileDy[i][ti] = dis.readByte();
                }
                flags[i] = dis.readByte();
                if (hasIntAttr) {
                    if ((flags[i] & 4) != 0) {
                        intAttrs[i] = dis.readInt();
                    }
                }
                if (hasShortAttr) {
                    if ((flags[i] & 8) != 0) {
                        shortAttrs[i] = new short[dis.readUnsignedByte()];
                        for (ti = 0; ti < shortAttrs[i].length; ti++) {
                            shortAttrs[i][ti] = dis.readShort();
                        }
                    }
                }
                if (hasExtra) {
                    if ((flags[i] & 16) != 0) {
                        // A signed part count; zero or less leaves this frame without lists.
                        ti = dis.readByte();
                        if (ti > 0) {
                            extraTiles[i] = new byte[ti][];
                            extraMask[i] = new byte[tileIds[i].length];
                            for (byte ai = 0; ai < ti; ai++) {
                                int cnt = dis.readUnsignedByte();
                                extraTiles[i][ai] = new byte[cnt];
                                for (int ni = 0; ni < cnt; ni++) {
                                    int v = dis.readByte();
                                    extraTiles[i][ai][ni] = (byte) v;
                                    // Marks piece v in the mask as bit v%8 of byte v/8.
                                    extraMask[i][v >> 3] = (byte) (extraMask[i][v >> 3] | (1 << (v - (v >> 3 << 3))));
                                }
                            }
                        }
                    }
                }
            }
            frameTiles = new byte[dis.readUnsignedByte()][];
            frameDurations = new byte[frameTiles.length][];
            loopStart = new byte[frameTiles.length];
            loopMode = new byte[frameTiles.length];
            // Each state has a step count, loopStart and loopMode, then a frame index and a
            // duration byte per step.
            for (int i = 0; i < frameTiles.length; i++) {
                int cnt = dis.readUnsignedByte();
                loopStart[i] = dis.readByte();
                loopMode[i] = dis.readByte();
                frameTiles[i] = new byte[cnt];
                frameDurations[i] = new byte[cnt];
                for (int ni = 0; ni < frameTiles[i].length; ni++) {
                    frameTiles[i][ni] = dis.readByte();
                    // Stored one higher, so a zero in the data lasts one tick and the duration
                    // check always has a positive limit.
                    frameDurations[i][ni] = (byte) (dis.readByte() + 1);
                }
            }
            loaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * First drops the frame tables of sheets with no references and reloads those of referenced
     * sheets that lack them. It then drops images no longer counted and loads counted images that
     * are missing. Header data stays, so acquire and release keep working after a drop; errors are
     * swallowed.
     */
    public static void unloadUnused() {
        boolean needsLoad = false;
        for (int k = 0; k < spriteCount; k++) {
            if (sprites[k].refCount == 0 && sprites[k].loaded) {
                sprites[k].loaded = false;
                sprites[k].tileIds = null;
                sprites[k].tileDx = null;
                sprites[k].tileDy = null;
                sprites[k].flags = null;
                sprites[k].frameTiles = null;
                sprites[k].frameDurations = null;
                sprites[k].loopStart = null;
                sprites[k].loopMode = null;
                sprites[k].intAttrs = null;
            } else if ((sprites[k].refCount & 255) > 0 && !sprites[k].loaded) {
                needsLoad = true;
            }
        }
        if (needsLoad) {
            try {
                DataInputStream dis = new DataInputStream(Main.openResource("/sd"));
                // Jumps past the table section, then walks the sheets in order, skipping unneeded
                // blocks by their size.
                dis.skipBytes(dis.readUnsignedShort());
                for (int i = 0; i < spriteCount; i++) {
                    if ((sprites[i].refCount & 255) > 0 && !sprites[i].loaded) {
                        sprites[i].readFrames(dis);
                    } else {
                        dis.skipBytes(dis.readUnsignedShort());
                    }
                }
                dis.close();
            } catch (Exception e) {
            }
        }
        needsLoad = false;
        for (int k = 0; k < usageCounts.length; k++) {
            if (usageCounts[k] == 0 && images[k] != null) {
                images[k] = null;
            }
            if (usageCounts[k] > 0 && images[k] == null) {
                needsLoad = true;
            }
        }
        if (needsLoad) {
            try {
                // /si holds image groups in order. Each has a flag byte and, when bit 2 is set, an
                // image count minus one, then a short length and the bytes for each image.
                DataInputStream dis = new DataInputStream(Main.openResource("/si"));
                for (int k = 0; k < usageCounts.length; k++) {
                    boolean loadGroup = false;
                    int i = 0;
                    int n = 1;
                    byte flg;
                    // Without bit 2 the group holds a single image.
                    if (((flg = dis.readByte()) & 2) != 0) {
                        n = dis.readByte() + 1;
                    }
                    int i2 = k;
                    while (i2 < k + n) {
                        if (usageCounts[i2] > 0 && images[i2] == null) {
                            loadGroup = true;
                            break;
                        }
                        i2++;
                    }
                    if (loadGroup) {
                        // The group's first image is always read into a buffer sized by it, since
                        // later images build on it.
                        byte[] iData = new byte[dis.readUnsignedShort()];
                        dis.readFully(iData);
                        for (i2 = k; i2 < k + n; i2++) {
                            if (usageCounts[i2] > 0 && images[i2] == null) {
                                if (i2 != k) {
                                    // Later images overwrite the buffer from byte 41 on and keep
                                    // its first 41 bytes. createImage decodes the whole buffer, so
                                    // its length stays that of the first image.
                                    dis.readFully(iData, 41, dis.readUnsignedShort());
                                }
                                images[i2] = Image.createImage(iData, 0, iData.length);
                            } else {
                                if (i2 != k) {
                                    dis.skipBytes(dis.readUnsignedShort());
                                }
                            }
                        }
                    } else {
                        for (i = 0; i < n; i++) {
                            dis.skipBytes(dis.readUnsignedShort());
                        }
                    }
                    // Together with the loop's k++, this moves k to the first image of the next
                    // group.
                    k += n - 1;
                }
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the flag bits (1 part lists, 2 offsets, 4 int attributes, 8 short attributes), the
     * frameIds list and any offsets rows, and returns the bytes read. Example: 3 ids and 2 offsets
     * rows give 3 + 2 + 2×3 + 1 = 12. On a read error it returns whatever headerSize held at that
     * point.
     */
    private int readHeader(DataInputStream dis) {
        try {
            byte flg = dis.readByte();
            hasExtra = (flg & 1) != 0;
            hasOffsets = (flg & 2) != 0;
            hasIntAttr = (flg & 4) != 0;
            hasShortAttr = (flg & 8) != 0;
            frameIds = new byte[dis.readUnsignedByte()];
            dis.readFully(frameIds);
            headerSize = frameIds.length + 2;
            if (hasOffsets) {
                int i;
                offsets = new byte[dis.readUnsignedByte()][frameIds.length];
                for (i = 0; i < offsets.length; i++) {
                    dis.readFully(offsets[i]);
                }
                headerSize += offsets.length * frameIds.length + 1;
            }
        } catch (Exception e) {
        }
        return headerSize;
    }

    /**
     * Undoes one acquire with the same state and animId by walking the same images; counts that
     * would drop below zero are held at zero.
     */
    public final void release(byte state, byte animId) {
        refCount--;
        for (int si = 0; si < usage.length; si++) {
            if (si == state || state == -1) {
                for (int ti = 0; ti < frameIds.length; ti++) {
                    int idx = frameIds[ti] & 255;
                    if (hasOffsets) {
                        int offset = offsets[animId][ti] & 255;
                        if (offset == 255) {
                            int count = frameCounts[frameGroup[idx] & 255] & 15;
                            if (count > 1) {
                                idx += si;
                            }
                        } else {
                            idx += offset;
                        }
                    }
                    if (--usageCounts[idx] < 0) {
                        usageCounts[idx] = 0;
                    }
                }
                usage[si]--;
            }
        }
    }
}
