/*
 * Checks SpriteCache's caches of recoloured images and sprites under a started activity, feeding
 * it assets through the downloaded-asset store. download writes a file and installs a fresh
 * AssetDownloader into SpriteEngine's private static packedAssets field by reflection; noDownloads
 * clears that field after every test, so later tests read the packaged assets again. The first
 * test shows that an image page loaded for a variant draw is the one getImage uses, and that
 * variants are kept per draw flags; the second builds a one-frame sprite file and counts the
 * tinted rows kept for it.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.peldavex.SpriteEngine;
import com.peldavex.sendscore.AssetDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Recoloured images and sprites, as SpriteCache builds and keeps them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteCacheTest {
    /** Puts a file in the store of downloaded assets, which SpriteEngine reads before the APK's assets. */
    static void download(String name, byte[] data) throws Exception {
        // The file goes under the app's files directory in game/, the same root the store is given
        // below.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // A new store is made on each call and init'd after the write, so it sees every file
        // written so far.
        AssetDownloader store = new AssetDownloader();
        store.init(RuntimeEnvironment.getApplication(), "game");
        Field field = SpriteEngine.class.getDeclaredField("packedAssets");
        field.setAccessible(true);
        // The field is static, so the object passed to set is null.
        field.set(null, store);
    }

    @After
    public void noDownloads() throws Exception {
        Field field = SpriteEngine.class.getDeclaredField("packedAssets");
        field.setAccessible(true);
        // Cleared because the field is static and would otherwise hand this test's files to every
        // later test in the run.
        field.set(null, null);
    }

    @Test
    public void imageVariantsReadGetImagesPagesAndAreKeptByTheirFlags() throws Exception {
        // Starting the activity is what fills GameActivity.spriteCache and spriteEngine, read
        // below.
        Robolectric.buildActivity(BikeStrike.class).setup();
        SpriteCache cache = GameActivity.spriteCache;
        SpriteCache.clearImageCache();
        // Clearing the cache and page 1 forces the next draw to load page 1 again, now from the
        // download.
        SpriteCache.imagePages[1] = null;

        // A downloaded page 1 (here the bytes of page 2, whose entry 3 is 131 by 200): drawn first
        // as a variant, image 3 comes from it, and so does getImage, which shares the page.
        byte[] page = GameActivity.spriteEngine.loadAsset(SpriteCache.language + "/image2.bin");
        download(SpriteCache.language + "/image1.bin", page);
        SpriteCache.setTint(0, 0, 0);
        // Flag 16 asks for the image unchanged.
        cache.drawFlippedImageClipped(3, 0, 0, 100, 100, 0, 0, 0, 16);
        // The page array equals the downloaded bytes, so page 1 was read from the store.
        assertArrayEquals(page, SpriteCache.imagePages[1]);
        // 131 is the width of entry 3 in page 2, so the variant was cut from the downloaded page.
        assertEquals(131, SpriteCache.variantCache[3].images[0].getWidth());
        assertEquals(131, SpriteCache.getImage(3).getWidth());

        // Image 329 unchanged (flag 16), then with its three colours mapped to red (flag 2): both
        // untinted, yet two variants, and each is found again by its flags.
        cache.drawFlippedImageClipped(329, 0, 0, 12, 12, 0, 0, 0, 16);
        // Each row names one of the image's three colours and the red it becomes.
        SpriteCache.setPaletteMap(new int[][] {{0, 255, 0, 0}, {1, 255, 0, 0}, {2, 255, 0, 0}});
        cache.drawFlippedImageClipped(329, 0, 0, 12, 12, 0, 0, 0, 2);
        // The second draw with flag 2 must find the variant made by the first, and the later flag
        // 16 draw the first one, leaving two slots, not four.
        cache.drawFlippedImageClipped(329, 0, 0, 12, 12, 0, 0, 0, 2);
        cache.drawFlippedImageClipped(329, 0, 0, 12, 12, 0, 0, 0, 16);
        ImageVariantSlot variants = SpriteCache.variantCache[329];
        assertEquals(2, variants.count);
        // At the middle (6, 6) of the 12 by 12 image the flag 16 variant matches getImage's pixel
        // unchanged.
        assertEquals(SpriteCache.getImage(329).bitmap.getPixel(6, 6), variants.images[0].bitmap.getPixel(6, 6));
        assertNotNull(variants.images[1]);
        // 0xffff0000 is opaque red in ARGB, the colour the map gives.
        assertEquals(0xffff0000, variants.images[1].bitmap.getPixel(6, 6));
    }

    @Test
    public void aSpriteDrawnInFourTintsKeepsThreeRows() throws Exception {
        Robolectric.buildActivity(BikeStrike.class).setup();
        // Sprite 5: two rectangles, the second the whole of image 329 (12 by 12, cut from page 3),
        // and one frame showing it as part 1.
        byte[] page = GameActivity.spriteEngine.loadAsset(SpriteCache.language + "/image3.bin");
        // The page starts with a count of entries, then that many ints; image data begins after
        // them, so with a count of 100 it starts at byte 404.
        int data = SpriteEngine.readInt(page, 0) * 4 + 4;
        // Entry 73's bytes run from its own offset to the next entry's, both relative to the data
        // start.
        byte[] png = Arrays.copyOfRange(page, data + SpriteEngine.readInt(page, 4 + 73 * 4), data + SpriteEngine.readInt(page, 8 + 73 * 4));
        // Size: 10 leading bytes, the rectangle count, two rectangles of four shorts each, the
        // frame record, the PNG's length as a short, then the PNG, all little-endian.
        ByteBuffer chr = ByteBuffer.allocate(10 + 1 + 16 + 2 + 6 + 2 + png.length).order(ByteOrder.LITTLE_ENDIAN);
        // The first 10 bytes are left zero.
        chr.position(10);
        // Two rectangles: the first all zero, the second from (0, 0), 12 by 12.
        chr.put((byte) 2).putLong(0).putShort((short) 0).putShort((short) 0).putShort((short) 12).putShort((short) 12);
        // The frame record, which shows rectangle 1.
        chr.put((byte) 1).put((byte) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
        chr.putShort((short) png.length).put(png);
        // Stored under the path SpriteCache reads for sprite 5 in the current language.
        download("pak" + SpriteCache.languageSuffix + "/5.chr", chr.array());

        // Tints red 0, 20, 40 and 60, each drawn once.
        for (int tint = 0; tint < 4; tint++) {
            SpriteCache.setTint(tint * 20, 0, 0);
            GameActivity.spriteCache.drawSpriteFrame(5, 0, 100, 100, 0, 1, 0);
        }
        // The fourth tint took the third row.
        assertEquals(3, SpriteCache.spriteSheetCounts[5]);
        assertEquals(0, SpriteCache.spriteSheetCache[0][5].tintR);
        assertEquals(20, SpriteCache.spriteSheetCache[1][5].tintR);
        assertEquals(60, SpriteCache.spriteSheetCache[2][5].tintR);
        // The row holds the 12-wide rectangle cut from the downloaded image.
        assertEquals(12, SpriteCache.spriteSheetCache[2][5].width);
    }
}
