/*
 * Loads images and multi-part sprites from packed asset files, optionally recolours them by
 * rewriting the PNG palette, caches them in shared static arrays and draws them through the
 * renderer. getImage and getImageVariant find an image's bytes by index in Big_Image.bin, pak
 * pages or per-language pages, with a single PNG file as the last resort. drawSpriteFrame parses
 * .chr files into SpriteData and draws each frame's parts, either cut from one sheet or taken from
 * separate images. Recolouring reads the static drawFlags, tint and paletteMap, so these must be
 * set before a variant is made. init must run before any load or draw.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;

/**
 * All state is held in static fields, so every instance shares the same caches; the instance
 * methods only draw and initialise.
 */
public final class SpriteCache {
    /**
     * Asset loader used by every file load below; set by init.
     */
    static SpriteEngine assets;
    static SpriteRenderer renderer;
    static LocaleHelper locale;
    /**
     * Folder name for per-language image pages; chosen by initLanguage along with languageSuffix.
     */
    static String language;
    /**
     * Suffix of the pak folder name, so "_tc" gives paths under pak_tc/.
     */
    static String languageSuffix;
    public static long startTime;
    public static long pauseTime;
    /**
     * Whole Big_Image.bin, loaded on the first request for an index at or above BIG_IMAGE_OFFSET
     * and kept for later lookups.
     */
    static byte[] bigImageData;
    /**
     * Size of imageCache and variantCache; with BIG_IMAGE_OFFSET at 2048 this leaves room for
     * big-image local indices 0 to 1023.
     */
    private static final int MAX_CACHED_IMAGES = 3072;
    /**
     * getImage reads indices from this value up out of Big_Image.bin, with the local index being
     * index minus this value.
     */
    public static int BIG_IMAGE_OFFSET = 2048;
    public static int bigImageStart = BIG_IMAGE_OFFSET;
    public static int imageBase = BIG_IMAGE_OFFSET;
    public static int baseId = BIG_IMAGE_OFFSET;
    /**
     * Indices from this value up are first looked up in pak pages of 128 images each.
     */
    public static int PAK_IMAGE_OFFSET = 384;
    /**
     * Current tint: added to grey levels for flag 1, used as a per-channel percentage for flag 4,
     * and stored as part of each variant's cache key.
     */
    static int tintR;
    static int tintG;
    static int tintB;
    /**
     * Rows are [palette index, r, g, b] for flag 2 and [from colour, to colour] for flag 8; see
     * recolorImage.
     */
    static int[][] paletteMap;
    /**
     * Three lookup tables of weighted channel values, built by init and indexed by a channel value
     * from 0 to 255.
     */
    static int[][] grayWeights;
    /**
     * Flags read by recolorImage: 1 grey plus tint, 4 scale by tint percent, 2 set palette
     * entries, 8 swap colours; 16 makes getImageVariant keep the bytes unchanged.
     */
    static int drawFlags;
    static int loadState;
    /**
     * Plain decoded images by index; slot 0 is never filled because indices at or below 0 return
     * null.
     */
    static DecodedImage[] imageCache = new DecodedImage[MAX_CACHED_IMAGES];
    /**
     * Recoloured variants by index, each keyed by the tint and flags it was made with.
     */
    static ImageVariantSlot[] variantCache = new ImageVariantSlot[MAX_CACHED_IMAGES];
    private static final int MAX_IMAGE_PAGES = 8;
    private static final int MAX_PAK_PAGES = 20;
    /**
     * Loaded per-language page files; page numbers start at 1, so slot 0 stays empty.
     */
    static byte[][] imagePages = new byte[MAX_IMAGE_PAGES][];
    /**
     * Loaded pak page files, numbered from 1 like imagePages.
     */
    static byte[][] pakPages = new byte[MAX_PAK_PAGES][];
    private static final int MAX_SPRITES = 128;
    private static final int MAX_VARIANTS = 3;
    /**
     * Plain parsed sprites by sprite index; drawSpriteFrame indexes this and spriteSheetCounts
     * directly, so sprite indices must be below 128.
     */
    static SpriteData[] spriteCache = new SpriteData[MAX_SPRITES];
    /**
     * Recoloured sprite variants: the first index is the variant row, the second the sprite index.
     */
    static SpriteData[][] spriteSheetCache = new SpriteData[MAX_VARIANTS][MAX_SPRITES];
    /**
     * Number of variant rows in use per sprite, capped at MAX_VARIANTS by drawSpriteFrame.
     */
    static byte[] spriteSheetCounts = new byte[MAX_SPRITES];
    /**
     * Reused to build each .chr path without a new buffer per load.
     */
    static StringBuffer pathBuffer = new StringBuffer(16);
    /**
     * CRC-32 lookup table for PNG chunks, built on the first recolour.
     */
    static long[] crcTable = null;

    /**
     * A missing image measures as zero so callers can size it before checking for null.
     */
    public static int getWidth(DecodedImage image) {
        return image == null ? 0 : image.getWidth();
    }

    public static int getHeight(DecodedImage image) {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * Returns the plain decoded image for an index, loading and caching it on first use. Any
     * exception while reading or decoding leaves the slot empty and returns null, so a bad index
     * does not throw.
     */
    public static DecodedImage getImage(int index) {
        DecodedImage result = null;
        byte[] data = null;
        if (index <= 0) {
            result = null;
        } else if (imageCache[index] != null) {
            result = imageCache[index];
        } else {
            try {
                // Big images share one table for the whole file, so index 2050 reads entry 2.
                if (index >= BIG_IMAGE_OFFSET) {
                    int localIndex = index - BIG_IMAGE_OFFSET;
                    if (bigImageData == null) {
                        bigImageData = assets.loadAsset("Big_Image.bin");
                    }
                    data = bigImageData;
                    // Each packed file starts with an entry count, then one 4-byte offset per
                    // entry plus one more, then the image bytes; offsets count from the end of
                    // that table. With a table count of 10 the data begins at byte 44, and entry
                    // 3's bounds are read at bytes 16 and 20.
                    int count = SpriteEngine.byteToInt(data[0]);
                    int headerEnd = SpriteEngine.readInt(data, 0) * 4 + 4;
                    int startOffset = SpriteEngine.readInt(data, localIndex * 4 + 4);
                    int endOffset = SpriteEngine.readInt(data, (localIndex + 1) * 4 + 4);
                    int imageLength = endOffset - startOffset;
                    int dataPos = headerEnd + startOffset;
                    // An empty entry, or one past the count, leaves the slot null and null is
                    // returned.
                    if (imageLength > 0 && localIndex < count) {
                        imageCache[index] = new DecodedImage(data, dataPos, imageLength);
                    }
                    result = imageCache[index];
                } else {
                    if (index >= PAK_IMAGE_OFFSET) {
                        // Index 700 gives (316 >> 7) + 1 = page 3 and entry 316 & 127 = 60.
                        int pageIndex = (index - PAK_IMAGE_OFFSET >> 7) + 1;
                        if (pakPages[pageIndex] == null) {
                            pakPages[pageIndex] = assets.loadAsset("pak" + languageSuffix + "/img" + pageIndex + ".bin");
                        }
                        data = pakPages[pageIndex];
                        int localIndex = index - PAK_IMAGE_OFFSET & 0x7F;
                        int count = SpriteEngine.byteToInt(data[0]);
                        int headerEnd = SpriteEngine.readInt(data, 0) * 4 + 4;
                        int startOffset = SpriteEngine.readInt(data, localIndex * 4 + 4);
                        int endOffset = SpriteEngine.readInt(data, (localIndex + 1) * 4 + 4);
                        int imageLength = endOffset - startOffset;
                        int dataPos = headerEnd + startOffset;
                        // Only a found pak entry returns here; an empty one falls through to the
                        // per-language pages with the same index.
                        if (imageLength > 0 && localIndex < count) {
                            imageCache[index] = new DecodedImage(data, dataPos, imageLength);
                            return imageCache[index];
                        }
                    }
                    // Per-language pages also hold 128 images each: index 300 is page 3, entry 44.
                    int pageIndex = (index >> 7) + 1;
                    int localIndex = index & 0x7F;
                    if (imagePages[pageIndex] == null) {
                        imagePages[pageIndex] = assets.loadAsset(language + "/" + "image" + pageIndex + ".bin");
                        System.out.println(imagePages[pageIndex]);
                    }
                    data = imagePages[pageIndex];
                    int count = SpriteEngine.byteToInt(data[0]);
                    int headerEnd = SpriteEngine.readInt(data, 0) * 4 + 4;
                    int startOffset = SpriteEngine.readInt(data, localIndex * 4 + 4);
                    int endOffset = SpriteEngine.readInt(data, (localIndex + 1) * 4 + 4);
                    int imageLength = endOffset - startOffset;
                    int dataPos = headerEnd + startOffset;
                    if (imageLength > 0 && localIndex < count) {
                        imageCache[index] = new DecodedImage(data, dataPos, imageLength);
                    } else {
                        // If the page has no bytes for the entry, the image is loaded from its own
                        // PNG file named by the index.
                        data = assets.loadAsset("image/" + index + ".png");
                        imageLength = data.length;
                        dataPos = 0;
                        imageCache[index] = new DecodedImage(data, dataPos, imageLength);
                    }
                    result = imageCache[index];
                }
            } catch (Exception ex) {
                // Clearing the slot means the next call tries the load again.
                imageCache[index] = null;
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns a variant made with the given flags and the current tint, or the plain image when
     * flags are 0 or less. Cached variants are searched first; on a miss a slot is claimed and
     * filled from a copy of the packed bytes, so the shared page data keeps its original palette.
     * This method reads only pak pages, per-language pages and single PNG files.
     */
    private static DecodedImage getImageVariant(int index, int flags) {
        DecodedImage result = null;
        byte[] data = null;
        if (index <= 0) {
            result = null;
        } else {
            // drawFlags is shared static state read by recolorImage, so it is set before any load.
            drawFlags = flags;
            if (drawFlags > 0) {
                if (variantCache[index] != null) {
                    // The newest slots are checked first.
                    for (int i = variantCache[index].count - 1; i >= 0; i--) {
                        if (variantCache[index].images[i] != null) {
                            // Flags 1 or 4 depend on the tint, so a slot matches only on equal
                            // tint values; a slot with a different tint is skipped without
                            // checking its flags.
                            if ((drawFlags & 5) != 0) {
                                if (variantCache[index].keyR[i] == tintR && variantCache[index].keyG[i] == tintG && variantCache[index].keyB[i] == tintB) {
                                    return variantCache[index].images[i];
                                }
                                continue;
                            }
                            // Flags 2, 8 and 16 don't use the tint, so here the stored flags must
                            // equal the requested ones exactly.
                            if ((drawFlags & 26) != 0 && variantCache[index].flags[i] == drawFlags) {
                                return variantCache[index].images[i];
                            }
                        }
                    }
                }
            } else if (imageCache[index] != null) {
                return imageCache[index];
            }
            drawFlags = flags;
            // The slot is claimed and keyed before loading; if the load fails its image stays
            // null, and lookup skips slots whose image is null.
            if (variantCache[index] == null) {
                variantCache[index] = new ImageVariantSlot();
                variantCache[index].count = 0;
            }
            // Up to three recoloured variants are kept per image
            byte slot = variantCache[index].count;
            variantCache[index].keyR[slot] = tintR;
            variantCache[index].keyG[slot] = tintG;
            variantCache[index].keyB[slot] = tintB;
            // The flags are kept too: palette-map and unchanged variants are made without a tint,
            // so lookup tells them apart by the flags they were made with.
            variantCache[index].flags[slot] = flags;
            variantCache[index].count++;
            if (variantCache[index].count >= 3) {
                variantCache[index].count = 3;
            }
            try {
                if (index >= PAK_IMAGE_OFFSET) {
                    // Same pak page layout as in getImage: 128 entries per page, numbered from 1.
                    int pageIndex = (index - PAK_IMAGE_OFFSET >> 7) + 1;
                    if (pakPages[pageIndex] == null) {
                        pakPages[pageIndex] = assets.loadAsset("pak" + languageSuffix + "/img" + pageIndex + ".bin");
                    }
                    data = pakPages[pageIndex];
                    int localIndex = index - PAK_IMAGE_OFFSET & 0x7F;
                    int count = SpriteEngine.byteToInt(data[0]);
                    int headerEnd = SpriteEngine.readInt(data, 0) * 4 + 4;
                    int startOffset = SpriteEngine.readInt(data, localIndex * 4 + 4);
                    int endOffset = SpriteEngine.readInt(data, (localIndex + 1) * 4 + 4);
                    int imageLength = endOffset - startOffset;
                    int dataPos = headerEnd + startOffset;
                    if (imageLength > 0 && localIndex < count) {
                        // recolorImage writes into the array it is given, so the entry is copied
                        // out first.
                        data = new byte[imageLength];
                        System.arraycopy(pakPages[pageIndex], dataPos, data, 0, imageLength);
                        // Flag 16 keeps the bytes unchanged but still files the image as a
                        // variant; other flags recolour the copy.
                        if (drawFlags > 0) {
                            if ((flags & 16) != 0) {
                                variantCache[index].images[slot] = new DecodedImage(data, 0, imageLength);
                            } else {
                                variantCache[index].images[slot] = recolorImage(data, imageLength);
                            }
                            result = variantCache[index].images[slot];
                        } else {
                            // With no flags the copy becomes the plain cached image, shared with
                            // getImage.
                            imageCache[index] = new DecodedImage(data, 0, imageLength);
                            result = imageCache[index];
                        }
                        return result;
                    }
                }
                // Indices below PAK_IMAGE_OFFSET, and pak entries that are empty, come from the
                // per-language pages.
                int pageIndex = (index >> 7) + 1;
                if (imagePages[pageIndex] == null) {
                    imagePages[pageIndex] = assets.loadAsset(language + "/" + "image" + pageIndex + ".bin");
                }
                data = imagePages[pageIndex];
                int localIndex = index & 0x7F;
                int count = SpriteEngine.byteToInt(data[0]);
                int headerEnd = SpriteEngine.readInt(data, 0) * 4 + 4;
                int startOffset = SpriteEngine.readInt(data, localIndex * 4 + 4);
                int endOffset = SpriteEngine.readInt(data, (localIndex + 1) * 4 + 4);
                int imageLength = endOffset - startOffset;
                int dataPos = headerEnd + startOffset;
                if (imageLength > 0 && localIndex < count) {
                    data = new byte[imageLength];
                    System.arraycopy(imagePages[pageIndex], dataPos, data, 0, imageLength);
                    if (drawFlags > 0) {
                        if ((flags & 16) != 0) {
                            variantCache[index].images[slot] = new DecodedImage(data, 0, imageLength);
                        } else {
                            variantCache[index].images[slot] = recolorImage(data, imageLength);
                        }
                        result = variantCache[index].images[slot];
                    } else {
                        imageCache[index] = new DecodedImage(data, 0, imageLength);
                        result = imageCache[index];
                    }
                } else {
                    // A PNG fallback is always stored in the variant slot, even when flags are 0.
                    data = assets.loadAsset("image/" + index + ".png");
                    imageLength = data.length;
                    dataPos = 0;
                    if ((flags & 16) != 0) {
                        variantCache[index].images[slot] = new DecodedImage(data, 0, imageLength);
                    } else {
                        variantCache[index].images[slot] = recolorImage(data, imageLength);
                    }
                    result = variantCache[index].images[slot];
                }
                drawFlags = 0;
            } catch (Exception ex) {
                // A failure clears the plain slot and returns null; the variant slot already
                // claimed keeps a null image.
                imageCache[index] = null;
                result = null;
            }
        }
        return result;
    }

    /**
     * Cuts one image out of a table at offset: an int count, count + 1 offsets, then the image
     * bytes. With count 4 at offset 100 the data starts at byte 120, and frame 2's bounds are read
     * at bytes 112 and 116. Positive flags return a recoloured copy made with the current
     * drawFlags and tint, while 0 wraps the shared bytes directly.
     */
    private static DecodedImage extractFrame(int frameIndex, byte[] data, int offset, int flags) {
        DecodedImage result = null;
        int count = SpriteEngine.readInt(data, offset);
        int dataStart = offset + 4;
        int headerEnd = SpriteEngine.readInt(data, offset) * 4 + offset + 4;
        int startOffset = SpriteEngine.readInt(data, dataStart + frameIndex * 4);
        int endOffset = SpriteEngine.readInt(data, dataStart + (frameIndex + 1) * 4);
        int frameLength = endOffset - startOffset;
        int frameDataStart = headerEnd + startOffset;
        // The last frame runs to the end of the data
        if (frameIndex == count - 1) {
            frameLength = data.length - frameDataStart;
        }
        // Frames past the count, or with no bytes, give null.
        if (frameLength > 0 && frameIndex < count) {
            if (flags > 0) {
                byte[] temp = new byte[frameLength];
                System.arraycopy(data, frameDataStart, temp, 0, frameLength);
                result = recolorImage(temp, frameLength);
            } else {
                result = new DecodedImage(data, frameDataStart, frameLength);
            }
        }
        return result;
    }

    // Rewrites the PNG palette (PLTE chunk) according to drawFlags and recomputes its CRC
    private static DecodedImage recolorImage(byte[] pixelData, int length) {
        // Returns null when the data is too short, has no palette chunk, or fails while being
        // rewritten; otherwise the array is changed in place and decoded.
        DecodedImage result = null;
        if (pixelData == null || pixelData.length <= 1) {
            return null;
        }
        // Standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG uses, built once
        // and kept.
        if (crcTable == null) {
            long c;
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                c = i;
                for (int j = 0; j < 8; j++) {
                    if ((1L & c) == 1L) {
                        c = 0xedb88320L ^ c >> 1;
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }
        try {
            // Hex strings of the four chunk-type bytes; a byte of 0x80 or more widens to a
            // negative int whose hex string has eight digits, so it never matches.
            String[] plteType = new String[]{"50", "4c", "54", "45"};
            int k = 0;
            int i = 0;
            // Scans byte by byte for the first palette type; reaching length without a match
            // leaves k at 0.
            do {
                if (i < length) {
                    if (Integer.toHexString(pixelData[i]).equals(plteType[0]) && Integer.toHexString(pixelData[i + 1]).equals(plteType[1]) && Integer.toHexString(pixelData[i + 2]).equals(plteType[2]) && Integer.toHexString(pixelData[i + 3]).equals(plteType[3])) {
                        k = i;
                    } else {
                        i++;
                        continue;
                    }
                }
                break;
            } while (true);
            int chunkPos = k;
            // A zero position means no palette was found, so nothing is recoloured.
            if (chunkPos == 0) {
                return null;
            }
            // chunkPos now points at the chunk length field
            chunkPos -= 4;
            // Reads the 4-byte big-endian chunk length; the masks undo the sign extension of each
            // byte. A length of 48 gives 16 colours.
            int colorCount = (pixelData[chunkPos]) << 24 & -16777216 | (pixelData[chunkPos + 1]) << 16 & 0xFF0000 | (pixelData[chunkPos + 2]) << 8 & 65280 | (pixelData[chunkPos + 3]) & 255;
            colorCount /= 3;
            int[] colors = new int[colorCount];
            // Palette entries start after the 4-byte length and the 4-byte type.
            int readPos = chunkPos + 8;
            for (int entry = 0; entry < colorCount; entry++) {
                colors[entry] = pixelData[readPos] & 255;
                colors[entry] <<= 16;
                colors[entry] |= (pixelData[readPos + 1] & 255) << 8;
                colors[entry] |= pixelData[readPos + 2] & 255;
                readPos += 3;
                int gray;
                // Flag 1 turns the colour into a grey level, then each channel adds its tint and
                // is clamped to 0..255. With r 200, g 100 and b 50 the grey is 60 + 59 + 5 = 124,
                // and a tintR of 20 makes red 144.
                if ((drawFlags & 1) != 0) {
                    int c = colors[entry];
                    gray = grayWeights[0][c & 255] + grayWeights[1][(c & '\uff00') >> 8] + grayWeights[2][(c & 16711680) >> 16];
                    c = 0;
                    c |= (gray << 16);
                    c |= (gray << 8);
                    gray = c |= gray;
                    int g = gray & '\uff00';
                    g = g >> 8;
                    int b = gray & 255;
                    gray &= 16711680;
                    gray >>= 16;
                    gray += tintR;
                    if (gray >= 255) {
                        gray = 255;
                    }
                    if (gray <= 0) {
                        gray = 0;
                    }
                    gray <<= 16;
                    c = gray;
                    g += tintG;
                    if (g >= 255) {
                        g = 255;
                    }
                    if (g <= 0) {
                        g = 0;
                    }
                    g <<= 8;
                    c |= g;
                    b += tintB;
                    if (b >= 255) {
                        b = 255;
                    }
                    if (b <= 0) {
                        b = 0;
                    }
                    colors[entry] = b |= c;
                }
            }
            // Flag 4 scales each channel by its tint as a percent and caps it at 250: red 200 with
            // tintR 50 becomes 100. It runs after flag 1, so both can apply; flags 2 and 8 are
            // tried only when 4 is clear.
            if ((drawFlags & 4) != 0) {
                int rgb;
                for (i = 0; i < colorCount; i++) {
                    rgb = colors[i];
                    int r = (rgb & 16711680) >> 16;
                    int g = (rgb & '\uff00') >> 8;
                    int b = rgb & 255;
                    r *= tintR;
                    r /= 100;
                    g *= tintG;
                    g /= 100;
                    b *= tintB;
                    b /= 100;
                    if (r > 250) {
                        r = 250;
                    }
                    if (g > 250) {
                        g = 250;
                    }
                    if (b > 250) {
                        b = 250;
                    }
                    rgb = 0;
                    rgb = 0 | (r << 16);
                    rgb |= (g << 8);
                    colors[i] = rgb |= b;
                }
            } else if ((drawFlags & 2) != 0) {
                // Flag 2 sets palette entry paletteMap[i][0] to the colour built from the row's
                // three values; a negative first index turns the map off.
                if (paletteMap != null && paletteMap[0][0] >= 0) {
                    int count = paletteMap.length;
                    for (i = 0; i < count; i++) {
                        colors[paletteMap[i][0]] = SpriteRenderer.argbColor(paletteMap[i][1], paletteMap[i][2], paletteMap[i][3]);
                    }
                }
            } else if ((drawFlags & 8) != 0 && paletteMap != null) {
                // Flag 8 replaces each palette colour equal to a row's first value with that row's
                // second value; k counts replacements and the scan stops once k exceeds the row
                // count.
                int count = paletteMap.length;
                k = 0;
                for (i = 0; i < colorCount; i++) {
                    for (int j = 0; j < count; j++) {
                        if (colors[i] == paletteMap[j][0]) {
                            colors[i] = paletteMap[j][1];
                            k++;
                            break;
                        }
                    }
                    if (k > count) {
                        break;
                    }
                }
            }
            // Entries are written back to the same place, high byte first.
            int writePos = chunkPos + 8;
            for (i = 0; i < colorCount; i++) {
                pixelData[writePos] = (byte) (colors[i] >> 16);
                pixelData[writePos + 1] = (byte) (colors[i] >> 8);
                pixelData[writePos + 2] = (byte) colors[i];
                writePos += 3;
            }
            // CRC covers the chunk type and the palette entries
            long crc = 4294967295L;
            i = chunkPos + 4;
            k = chunkPos + 8 + colorCount * 3;
            while (i < k) {
                crc = crcTable[(int) ((crc ^ pixelData[i]) & 255L)] ^ crc >> 8;
                i++;
            }
            crc ^= 4294967295L;
            // The new CRC fills the 4 bytes right after the palette entries, high byte first, as
            // in the PNG chunk layout.
            pixelData[writePos + 0] = (byte) ((crc >> 24) & 255);
            pixelData[writePos + 1] = (byte) ((crc >> 16) & 255);
            pixelData[writePos + 2] = (byte) ((crc >> 8) & 255);
            pixelData[writePos + 3] = (byte) (crc & 255);
            // Decodes from byte 0 for length bytes, so callers pass a copy that starts at the
            // image.
            return new DecodedImage(pixelData, 0, length);
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Maps LocaleHelper.isChinese to a language folder and a pak suffix: 0 gives en/_en, 1 tc/_tc,
     * 2 sc/_sc and 4 jp/_jp. Any other value keeps en with an empty suffix, so pak files then come
     * from the plain pak folder.
     */
    public static void initLanguage() {
        language = "en";
        languageSuffix = "";
        if (LocaleHelper.isChinese == 0) {
            language = "en";
            languageSuffix = "_en";
        } else if (LocaleHelper.isChinese == 1) {
            language = "tc";
            languageSuffix = "_tc";
        } else if (LocaleHelper.isChinese == 2) {
            language = "sc";
            languageSuffix = "_sc";
        } else if (LocaleHelper.isChinese == 4) {
            language = "jp";
            languageSuffix = "_jp";
        }
    }

    /**
     * Only stores the tint; cached variants keep the tint they were made with, and lookups compare
     * against these values.
     */
    public static void setTint(int r, int g, int b) {
        tintR = r;
        tintG = g;
        tintB = b;
    }

    /**
     * The array is kept by reference, so changes made to it after this call affect later
     * recolours.
     */
    public static void setPaletteMap(int[][] map) {
        paletteMap = map;
    }

    /**
     * Recycles each plain image's bitmap and drops all plain and variant images, but keeps the
     * loaded page files, so later calls decode again from bytes already in memory.
     */
    public static void clearImageCache() {
        for (int i = MAX_CACHED_IMAGES - 1; i >= 0; i--) {
            if (imageCache[i] != null) {
                DecodedImage im = imageCache[i];
                if (im.bitmap != null) {
                    if (!im.bitmap.isRecycled()) {
                        im.bitmap.recycle();
                    }
                    im.bitmap = null;
                }
            }
            imageCache[i] = null;
            if (variantCache[i] != null) {
                for (int j = 0; j < variantCache[i].count; j++) {
                    variantCache[i].images[j] = null;
                }
                variantCache[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Empties every parsed sprite and variant and resets each variant count to 0, so the next draw
     * of any sprite reads its .chr file again.
     */
    static void clearSpriteCache() {
        for (int i = 0; i < spriteCache.length; i++) {
            if (i < 0) {
                continue;
            }
            if (spriteCache[i] != null) {
                spriteCache[i].rectCount = 0;
                spriteCache[i].rects = null;
                for (int j = 0; j < spriteCache[i].frameCount; j++) {
                    spriteCache[i].partIds[j] = null;
                    spriteCache[i].partX[j] = null;
                    spriteCache[i].partY[j] = null;
                }
                spriteCache[i].frameCount = 0;
                spriteCache[i].partIds = null;
                spriteCache[i].partX = null;
                spriteCache[i].partY = null;
                spriteCache[i].sheet = null;
                spriteCache[i].width = 0;
                spriteCache[i].height = 0;
                spriteCache[i] = null;
            }
            // Variant entries are emptied but stay in spriteSheetCache; once the count is 0 the
            // lookup in drawSpriteFrame no longer reaches them.
            for (int j = 0; j < spriteSheetCounts[i]; j++) {
                SpriteData sd = spriteSheetCache[j][i];
                if (sd != null) {
                    sd.rectCount = 0;
                    sd.rects = null;
                    for (int x = 0; x < sd.frameCount; x++) {
                        sd.partIds[x] = null;
                        sd.partX[x] = null;
                        sd.partY[x] = null;
                    }
                    sd.frameCount = 0;
                    sd.partIds = null;
                    sd.partX = null;
                    sd.partY = null;
                    sd.sheet = null;
                    sd.width = 0;
                    sd.height = 0;
                }
            }
            spriteSheetCounts[i] = 0;
        }
    }

    /**
     * Draws a frame with no transform and no recolouring.
     */
    final void drawSprite(int index, int frame, int screenX, int screenY) {
        drawSpriteFrame(index, frame, screenX, screenY, 0, 0, 0);
    }

    /**
     * Draws one frame of a .chr sprite at a screen position, parsing and caching the sprite on
     * first use. transform 1 mirrors parts horizontally; flags and key pick a recoloured variant
     * built with the current tint and palette map. A missing file draws nothing.
     */
    final void drawSpriteFrame(int index, int frame, int screenX, int screenY,
            int transform, int flags, int key) {

        DecodedImage sprite = null;
        int imgX, imgY, imgW;
        int imgH;
        int colorId;
        int spriteOffset = 0;
        int clipOffsetX = 0;
        int clipOffsetY = 0;
        int displayOffsetX = 0;
        SpriteData spriteData = null;

        // Without a key, palette flags 2 and 8 are cleared: -11 has every bit set except 2 and 8,
        // so flags 14 becomes 4.
        if (key == 0) {
            flags &= -11;
        }

        if (index <= 0) {
            spriteData = null;
        } else {
            drawFlags = flags;
            if (drawFlags > 0) {
                // Only the first spriteSheetCounts[index] rows are searched, which are the same
                // rows that variants are written to.
                for (int i = 0; i < spriteSheetCounts[index]; i++) {
                    if (spriteSheetCache[i][index] != null) {
                        // Flags 1 or 4 match on the tint; otherwise flags 2 or 8 match on
                        // paletteKey alone.
                        if ((drawFlags & 5) != 0) {
                            // Sheet variants hold the tint they were built with in tintR, tintG and
                            // tintB, and the key in paletteKey, which together are the cache key.
                            if (spriteSheetCache[i][index].tintR == tintR && spriteSheetCache[i][index].tintG == tintG && spriteSheetCache[i][index].tintB == tintB) {
                                spriteData = spriteSheetCache[i][index];
                                break;
                            }
                        } else if ((drawFlags & 10) != 0 && spriteSheetCache[i][index].paletteKey == key) {
                            spriteData = spriteSheetCache[i][index];
                            break;
                        }
                    }
                }
            } else if (spriteCache[index] != null) {
                spriteData = spriteCache[index];
            }

            // A cache miss loads pak<suffix>/<index>.chr; if no file comes back, spriteData stays
            // null and nothing is drawn.
            if (spriteData == null) {
                // colorId serves as a read cursor counted from byte 11 here, and is reused later
                // for the part id.
                colorId = 0;
                pathBuffer.delete(0, pathBuffer.length());
                pathBuffer.append("pak" + languageSuffix + "/");
                pathBuffer.append(index);
                pathBuffer.append(".chr");
                byte[] sprData = assets.loadAsset(pathBuffer.toString());
                if (sprData != null) {
                    if (drawFlags > 0) {
                        // Each new variant of a sprite takes the next row of spriteSheetCache,
                        // chosen by that sprite's count.
                        // The count stops at the three rows: a fourth variant takes row 2 again,
                        // replacing the third.
                        if (spriteSheetCounts[index] >= MAX_VARIANTS) {
                            spriteSheetCounts[index] = MAX_VARIANTS - 1;
                        }
                        SpriteData[] spriteSheet = spriteSheetCache[spriteSheetCounts[index]];
                        spriteSheet[index] = new SpriteData();
                        spriteData = spriteSheet[index];
                        spriteData.tintR = tintR;
                        spriteData.tintG = tintG;
                        spriteData.tintB = tintB;
                        spriteData.paletteKey = key;
                        spriteSheetCounts[index]++;
                    } else {
                        // A plain sprite has one slot, which is replaced only after
                        // clearSpriteCache.
                        spriteData = spriteCache[index] = new SpriteData();
                    }

                    // Header: rectangle table starting at byte 11, four shorts per entry
                    spriteData.rectCount = SpriteEngine.byteToInt(sprData[10]);
                    spriteData.rects = new short[spriteData.rectCount * 4];
                    for (int i = 0; i < spriteData.rectCount; i++) {
                        spriteData.rects[i * 4] = SpriteEngine.readShort(sprData, i * 8 + 11);
                        spriteData.rects[i * 4 + 1] = SpriteEngine.readShort(sprData, i * 8 + 11 + 2);
                        spriteData.rects[i * 4 + 2] = SpriteEngine.readShort(sprData, i * 8 + 11 + 4);
                        spriteData.rects[i * 4 + 3] = SpriteEngine.readShort(sprData, i * 8 + 11 + 6);
                    }

                    // With 2 rectangles the table fills bytes 11 to 26, so the frame count is byte
                    // 27.
                    colorId += spriteData.rectCount * 8;
                    spriteData.frameCount = SpriteEngine.byteToInt(sprData[11 + colorId]);
                    spriteData.partIds = new short[spriteData.frameCount][];
                    spriteData.partX = new short[spriteData.frameCount][];
                    spriteData.partY = new short[spriteData.frameCount][];
                    spriteData.listA = new short[spriteData.frameCount];
                    spriteData.listB = new short[spriteData.frameCount];

                    // Steps past the frame-count byte to the first frame.
                    colorId++;
                    for (int i = 0; i < spriteData.frameCount; i++) {
                        // Each frame is a one-byte part count, then three shorts per part: id, x
                        // offset and y offset, stored in partIds, partX and partY.
                        int cnt = SpriteEngine.byteToInt(sprData[11 + colorId]);
                        colorId++;

                        spriteData.partIds[i] = new short[cnt];
                        spriteData.partX[i] = new short[cnt];
                        spriteData.partY[i] = new short[cnt];

                        for (int j = 0; j < cnt; j++) {
                            spriteData.partIds[i][j] = SpriteEngine.readShort(sprData, 11 + colorId);
                            colorId += 2;

                            spriteData.partX[i][j] = SpriteEngine.readShort(sprData, 11 + colorId);
                            colorId += 2;

                            spriteData.partY[i][j] = SpriteEngine.readShort(sprData, 11 + colorId);
                            colorId += 2;
                        }
                    }
                    // When byte 1 is 51, the parts are separate images in a table at
                    // spriteData.imageTableOffset, decoded lazily on first draw. Otherwise a short length and
                    // one sheet image follow, and parts are cut from it by rectangle.
                    boolean hasImages = sprData[1] == 51;
                    if (hasImages) {
                        int imgCnt = SpriteEngine.readInt(sprData, 11 + colorId);
                        // With an image count of 0, data stays null and no separate images are
                        // kept.
                        if (imgCnt > 0) {
                            spriteData.data = sprData;
                            spriteData.imageTableOffset = 11 + colorId;
                            spriteData.partImages = new DecodedImage[imgCnt];
                            spriteData.tintedPartImages = new DecodedImage[imgCnt];
                        }

                        spriteData.sheet = null;
                    } else {
                        // Sheet layout: a short byte length, then that many bytes of image; the
                        // bytes are copied so a recolour leaves the loaded file unchanged.
                        imgX = SpriteEngine.shortToInt(SpriteEngine.readShort(sprData, 11 + colorId));
                        colorId += 2;
                        byte[] img = new byte[imgX];
                        System.arraycopy(sprData, 11 + colorId, img, 0, imgX);
                        if (drawFlags > 0) {
                            spriteData.sheet = recolorImage(img, imgX);
                        } else {
                            spriteData.sheet = new DecodedImage(img, 0, imgX);
                        }
                        // Width and height stay 0 if recolouring fails and the sheet is null.
                        if (spriteData.sheet != null) {
                            spriteData.width = spriteData.sheet.getWidth();
                            spriteData.height = spriteData.sheet.getHeight();
                        }
                    }
                }
            }
        }
        if (spriteData == null) {
            return;
        } else {
            colorId = 0;
            short[] rects = spriteData.rects;
            // Only a frame past the end is clamped: frame 9 of a 4-frame sprite draws frame 3.
            if (frame > spriteData.partIds.length - 1) {
                frame = spriteData.partIds.length - 1;
            }
            short[] partIds = spriteData.partIds[frame];
            short[] partX = spriteData.partX[frame];
            short[] partY = spriteData.partY[frame];
            for (int i = 0; i < partIds.length; i++) {
                colorId = SpriteEngine.shortToInt(partIds[i]);
                if (colorId <= 0) {
                    continue;
                }
                // A part id below 128 selects a rectangle in rects, four shorts each, so id 3
                // starts at rects[12]. Id 0 and negative ids are skipped above.
                clipOffsetX = colorId << 2;
                // Ids from 128 up refer to separate pak images
                if (colorId >= 128) {
                    // Part id 130 maps to image index 2 + PAK_IMAGE_OFFSET = 386, fetched as a
                    // variant with the same flags.
                    sprite = getImageVariant(colorId - 128 + PAK_IMAGE_OFFSET, flags);
                    if (sprite != null) {
                        clipOffsetX = partX[i];
                        clipOffsetY = partY[i];
                        imgW = sprite.getWidth();
                        displayOffsetX = clipOffsetX;
                        // Transform 1 mirrors horizontally: offset 5 and width 20 give -25, which
                        // puts the part's right edge at -5.
                        if (transform == 1) {
                            displayOffsetX = -(clipOffsetX + imgW);
                        }
                        // The whole pak image is drawn, offset by the part's x and y.
                        renderer.drawSpriteEx(sprite, 0, 0, imgW, sprite.getHeight(), screenX + displayOffsetX, screenY + clipOffsetY, transform);
                    }
                } else if (clipOffsetX > 0) {
                    // Reads x, y, width and height of the rectangle; width and height go through
                    // shortToInt.
                    spriteOffset = clipOffsetX;
                    imgX = rects[spriteOffset];
                    spriteOffset = spriteOffset + 1;
                    imgY = rects[spriteOffset];
                    spriteOffset = spriteOffset + 1;
                    imgW = SpriteEngine.shortToInt(rects[spriteOffset]);
                    spriteOffset = spriteOffset + 1;
                    imgH = SpriteEngine.shortToInt(rects[spriteOffset]);
                    clipOffsetX = partX[i];
                    clipOffsetY = partY[i];
                    displayOffsetX = clipOffsetX;
                    if (transform == 1) {
                        displayOffsetX = -(clipOffsetX + imgW);
                    }
                    // Sheet sprites cut the rectangle from the single sheet image.
                    if (spriteData.sheet != null) {
                        renderer.drawSpriteEx(spriteData.sheet, imgX, imgY, imgW, imgH, screenX + displayOffsetX, screenY + clipOffsetY, transform);
                    }
                    // Sprites with separate images draw image number partIds[i], decoded lazily
                    // and cached, using the rectangle only for its size.
                    if (spriteData.data != null) {
                        colorId = partIds[i];
                        // With flags set the image comes from tintedPartImages, which holds recoloured
                        // copies kept apart from the plain sprites.
                        if (flags > 0) {
                            if (spriteData.tintedPartImages[colorId] == null) {
                                // Each variant has its own SpriteData, so tintedPartImages holds
                                // copies for that variant alone; extractFrame recolours with the
                                // static drawFlags and tint as they stand at this point.
                                spriteData.tintedPartImages[colorId] = extractFrame(colorId, spriteData.data, spriteData.imageTableOffset, flags);
                            }
                            sprite = spriteData.tintedPartImages[colorId];
                        } else {
                            if (spriteData.partImages[colorId] == null) {
                                spriteData.partImages[colorId] = extractFrame(colorId, spriteData.data, spriteData.imageTableOffset, 0);
                            }
                            sprite = spriteData.partImages[colorId];
                        }
                        renderer.drawSpriteEx(sprite, 0, 0, imgW, imgH, screenX + displayOffsetX, screenY + clipOffsetY, transform);
                    }
                }
            }
        }
    }

    /**
     * Draws a cell of an image variant: transform 1 goes to the renderer's flipped draw and any
     * other value to its column draw, with frame, frameWidth and frameHeight passed through
     * unchanged. The image comes from getImageVariant, so colorFlags of 0 or less gives the plain
     * image, and a null image is passed on as it is.
     */
    final void drawFlippedImage(int index, int frame, int frameWidth, int frameHeight, int x, int y, int transform, int colorFlags) {
        DecodedImage img;
        img = getImageVariant(index, colorFlags);
        if (transform == 1) {
            renderer.drawSpriteFlipped(img, frame, frameWidth, frameHeight, x, y, transform);
            return;
        }
        renderer.drawSpriteColumn(img, frame, frameWidth, frameHeight, x, y);
    }

    /**
     * Draws a clipped region of an image variant: transform 1 uses drawSpriteEx with the
     * transform, and any other value uses drawSpriteCell without one.
     */
    final void drawFlippedImageClipped(int index, int clipX, int clipY, int clipW, int clipH,
            int destX, int destY, int transform, int colorFlags) {
        DecodedImage img;
        img = getImageVariant(index, colorFlags);
        if (transform == 1) {
            renderer.drawSpriteEx(img, clipX, clipY, clipW, clipH, destX, destY, transform);
            return;
        }
        renderer.drawSpriteCell(img, clipX, clipY, clipW, clipH, destX, destY);
    }

    /**
     * Must run before any load or draw: it stores the engine, renderer and locale helper in the
     * shared static fields, picks the language, empties every image, variant, sprite and page
     * cache so files are read again on next use, and builds the grey weights.
     */
    public final void init(SpriteEngine assets, SpriteRenderer renderer, LocaleHelper localeHelper) {
        SpriteCache.assets = assets;
        SpriteCache.renderer = renderer;
        locale = localeHelper;
        loadState = 2;
        initLanguage();
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
            variantCache[i] = null;
        }
        clearSpriteCache();
        startTime = 0;
        pauseTime = 0;

        for (int i = 0; i < MAX_IMAGE_PAGES; i++) {
            imagePages[i] = null;
        }
        for (int i = 0; i < pakPages.length; i++) {
            pakPages[i] = null;
        }
        // Per-channel luminance weights used for the grey tint
        grayWeights = null;
        // The grey level is 11% of blue, 59% of green and 30% of red, because recolorImage applies
        // table 0 to the low byte. Each table rounds down, so white gives 28 + 150 + 76 = 254.
        grayWeights = new int[3][256];
        for (int i = 0; i < 256; i++) {
            grayWeights[0][i] = (i * 11) / 100;
            grayWeights[1][i] = (i * 59) / 100;
            grayWeights[2][i] = (i * 30) / 100;
        }
        // Requests a collection after the caches are dropped and pauses 50 ms; an interruption is
        // ignored.
        try {
            System.gc();
            Thread.sleep(50);
        } catch (Exception ex) {
        }
    }
}
