/*
 * Builds the game through Robolectric and checks what it loads from assets: the splash fading in
 * and out and the title buttons' sizes, the Traditional Chinese files chosen under a zh-rTW
 * locale, the English message table and its purchase labels, and each of the nine race maps loaded
 * and started through the view's private methods.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.Sprite;
import com.peldavex.SpriteRenderer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The data files and art in assets/, as the game reads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameAssetsTest {
    @Test
    public void splashFadesInAndOutThenTheTitleMenuHasItsButtons() throws Exception {
        GameActivity game = Robolectric.buildActivity(BikeStrike.class).setup().get().gameView;
        GameActivityTest.giveSurface(game);
        // countdown and subState are statics, so they are set by hand to start the splash from its
        // first step.
        GameActivity.countdown = 0;
        GameActivity.subState = 0;

        // The centre of the screen, frame by frame, while the splash (image 3) shows.
        int frames = 0;
        int brightest = 0;
        boolean darkAgain = false;
        for (; frames < 200 && GameActivity.countdown == 0; frames++) {
            GameActivityTest.frame(game);
            // getPixel gives ARGB, so shifting by 8 and masking keeps green: 0xff10e020 gives
            // 0xe0, 224, which counts as bright.
            int green = SpriteRenderer.frontBitmap.getPixel(400, 240) >> 8 & 0xff;
            if (green > 200) {
                brightest = green;
            }
            // Only a dark frame after a bright one counts, so the black frames before the fade-in
            // never set darkAgain.
            darkAgain |= brightest > 0 && green < 20;
        }
        assertTrue("the logo shows unhidden", brightest > 200);
        assertTrue("and is faded out again", darkAgain);
        assertEquals(10, GameActivity.countdown);

        // The title's six buttons; each button image's frame covers its touch area.
        assertEquals(6, GameActivity.spriteEngine.spriteCount);
        for (int i = 0; i < 6; i++) {
            Sprite button = GameActivity.spriteEngine.sprites[i];
            assertEquals(game.buttonIds[i], button.id);
            DecodedImage image = SpriteCache.getImage(game.titleButtonImages[i]);
            // The touch width is half the image width: an image 320 wide gives a button 160 wide.
            assertEquals(button.width, image.getWidth() / 2);
            assertEquals(button.height, image.getHeight());
        }
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseReadsTheTcFiles() {
        // A fresh process, whose first start finds no cfg and takes the device's language.
        Robolectric.buildActivity(BikeStrike.class).setup();
        // The qualifier's locale sets isChinese to 1 and the language to tc while the activity
        // starts.
        assertEquals(1, LocaleHelper.isChinese);
        assertEquals("tc", SpriteCache.language);
        assertEquals("極速機車", GameTables.message);
        assertEquals("購買成功！", GameTables.purchaseMessages[0]);
        assertNotNull(SpriteCache.getImage(3));
        // isChinese is a static this test changed, so it goes back to 0 for tests that run after
        // it.
        LocaleHelper.isChinese = 0;
    }

    @Test
    public void messagesAndTheLabelsSplitFromMessageTwo() {
        // initStrings runs without any activity, with the application set as
        // DalrevanPerspective.context and isChinese 0 beforehand.
        DalrevanPerspective.context = RuntimeEnvironment.getApplication();
        LocaleHelper.isChinese = 0;
        GameTables.initStrings();
        assertEquals("Bike Strike", GameResources.loadMessage(1));
        assertEquals("Bike Strike", GameTables.message);
        assertTrue(GameResources.loadMessage(2).startsWith("Purchase done!%Q"));
        // The four labels from message 2 land in purchaseMessages in order.
        assertArrayEquals(new String[] {"Purchase done!", "Purchase cancelled.", "Purchase failed.", "Please wait..."},
                GameTables.purchaseMessages);
    }

    @Test
    public void eachOfTheNineMapsLoadsWithItsRacersAndItems() throws Exception {
        GameActivity game = Robolectric.buildActivity(BikeStrike.class).setup().get().gameView;
        // loadLevel and startRound are private, so reflection reaches them; each map is loaded and
        // then its round started.
        Method loadLevel = GameActivity.class.getDeclaredMethod("loadLevel", int.class);
        Method startRound = GameActivity.class.getDeclaredMethod("startRound");
        loadLevel.setAccessible(true);
        startRound.setAccessible(true);
        // Mode select picks the bike before a race.
        game.player.bikeType = 1;
        for (int map = 0; map < 9; map++) {
            // levelIndex is set as well as passed as the argument, so both name the same map.
            GameActivity.levelIndex = map;
            loadLevel.invoke(game, map);
            startRound.invoke(game);
            // The player, three opponents, items; the course has its sections.
            assertTrue(GameActivity.objectCount > 10);
            assertTrue(GameTables.courseTable.length >= 20);
            for (int i = 0; i < GameActivity.objectCount; i++) {
                // Every object's script ran and shows its image.
                assertTrue(GameActivity.raceObjects[i].sprite.width > 0);
            }
            assertTrue(game.bgImage.getWidth() > 0);
        }
    }
}
