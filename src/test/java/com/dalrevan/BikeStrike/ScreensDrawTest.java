/*
 * Drives the game from its title through its menus with GameDriver, and on each screen reached
 * checks, through shows, that the middle pixel of every placed touch area differs from one
 * background pixel sampled at a chosen point. All three tests read the same static sprite table,
 * GameActivity.spriteEngine, so each shows call must come after the open or reach that waits for
 * the screen's state, or it would check the areas of the screen before. open and reach come from
 * LobbyTest: they tap a slot or just run, until a condition on the game's static state or the view
 * holds. Slots that a screen draws only at times are passed to shows so they are skipped.
 */
package com.dalrevan.BikeStrike;

import static com.dalrevan.BikeStrike.LobbyTest.open;
import static com.dalrevan.BikeStrike.LobbyTest.reach;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.peldavex.Sprite;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 11: every screen, reached through its menus from the title, shows its parts where its touch areas are. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensDrawTest {
    /**
     * Saves the frame as target/frames/NAME.png and checks that the middle of each touch area placed
     * shows something other than the screen's background, seen at (x, y); the slots named last are
     * drawn only at times.
     */
    static void shows(GameDriver d, String name, int x, int y, Integer... unshown) throws Exception {
        // Saving comes before any assertion, so the frame is on disk even when a slot below fails.
        d.save(name);
        // One background pixel per screen, at a point where nothing is drawn: the right edge (790,
        // 240) on most screens, the left edge or a corner where that one is covered.
        int background = d.pixel(x, y);
        for (int i = 0; i < GameActivity.spriteEngine.spriteCount; i++) {
            Sprite area = GameActivity.spriteEngine.sprites[i];
            // Arrays.asList over the varargs, with area.id boxed to Integer, compares by value;
            // with no slots named every placed area is checked.
            if (!Arrays.asList(unshown).contains(area.id)) {
                // The middle is clamped to 799 and 479, the last pixel of an 800 by 480 frame: an
                // area at x 780 and 60 wide has its middle at 810 and is sampled at 799.
                int middle = d.pixel(Math.min(799, area.x + area.width / 2), Math.min(479, area.y + area.height / 2));
                // The message names the frame and the slot, so a failure shows which area was
                // drawn as background.
                assertNotEquals(name + ", slot " + area.id, background, middle);
            }
        }
    }

    @Test
    public void theTitleAndItsDialogs() throws Exception {
        GameDriver d = GameDriver.start().toTitle();
        shows(d, "title", 790, 240);
        // Behind the buttons the road objects (titleObjects) move down their road rows (none is added
        // in these frames: one is every 50).
        d.runUntil(() -> ArraySorter.framesDrawn % 50 == 1, 50);
        // A copy is taken because d.screen keeps being drawn into; comparing it with itself would
        // always match.
        Bitmap before = d.screen.copy(Bitmap.Config.ARGB_8888, false);
        d.frames(20);
        assertFalse(before.sameAs(d.screen));
        open(d, 33, () -> d.view.panelShown);
        shows(d, "title-info", 790, 240);
        open(d, 8, () -> GameActivity.subState == 1);
        open(d, 32, () -> d.view.phase == 10);
        shows(d, "title-options", 790, 240);
        // The controls show the arrow to the other one only.
        open(d, 11, () -> d.view.phase == 56 && d.view.carPageState == 10);
        // Sampled at the left edge (20, 240), and slot 11 is skipped because it is the arrow that
        // is not shown.
        shows(d, "title-controls", 20, 240, 11);
        open(d, 8, () -> d.view.phase == 10);
        open(d, 13, () -> GameActivity.subState == 1);
        // The back key on the title menu opens the quit confirm, awaited as confirmState 20.
        TitleMenuTest.back(d);
        reach(d, () -> d.view.confirmState == 20);
        shows(d, "title-quit", 790, 240);
        open(d, 8, () -> GameActivity.subState == 1);
        open(d, 31, () -> GameActivity.countdown == 45 && d.view.saveSlotState == 30);
        shows(d, "title-load", 790, 240);
        TitleMenuTest.back(d);
        reach(d, () -> GameActivity.countdown == 10 && GameActivity.subState == 1);
        // Demo mode is set by hand before load is tapped, so slot 31 leads to the purchase offer
        // (buyState 20) rather than the save slots.
        GameActivity.demoMode = true;
        open(d, 31, () -> d.view.buyState == 20);
        shows(d, "title-purchase", 790, 240);
    }

    @Test
    public void aFreeRaceAndItsPause() throws Exception {
        GameDriver d = GameDriver.start().toTitle();
        open(d, 30, () -> GameActivity.countdown == 30 && d.view.modeSelectState == 10);
        shows(d, "mode", 790, 240);
        open(d, 7, () -> GameActivity.countdown == 40 && d.view.stageMenuState == 10);
        shows(d, "levels", 20, 240);
        // Steering by buttons, as the options set it, shows the steering bar.
        GameActivity.steeringMode = 8;
        // Taps the level list at (400, 200) to start a race.
        d.tap(400, 200);
        reach(d, () -> GameActivity.countdown == 50 && d.view.raceState == 20);
        // Twenty frames let the race draw its controls before they are checked.
        d.frames(20);
        // The skill button (10) shows a skill held only; 41, 42, 53 and 54 are read by nothing.
        shows(d, "race", 400, 150, 10, 41, 42, 53, 54);
        open(d, 16, () -> GameActivity.countdown == 55 && d.view.pauseMenuState == 10);
        shows(d, "pause", 790, 240);
        open(d, 9, () -> GameActivity.countdown == 60 && d.view.helpState == 20);
        shows(d, "help", 790, 240);
    }

    @Test
    public void theCareerLobbyAndTheEnding() throws Exception {
        GameDriver d = LobbyTest.toLobby();
        shows(d, "lobby", 790, 240);
        open(d, 30, () -> d.view.lobbyState == 30 && d.view.garageState == 10);
        shows(d, "lobby-garage", 790, 240);
        open(d, 10, () -> d.view.lobbyState == 10);
        open(d, 31, () -> d.view.lobbyState == 50 && d.view.shopState == 20);
        shows(d, "lobby-shop", 20, 20);
        open(d, 10, () -> d.view.lobbyState == 10);
        open(d, 32, () -> d.view.lobbyPage == 1 && d.view.lobbyState == 20);
        shows(d, "lobby-2", 790, 240);
        open(d, 30, () -> d.view.lobbyState == 40 && d.view.saveSlotState == 30);
        shows(d, "lobby-save", 790, 240);
        open(d, 10, () -> d.view.lobbyState == 20);
        open(d, 32, () -> d.view.lobbyState == 55 && d.view.phase == 10);
        shows(d, "lobby-options", 790, 240);
        open(d, 13, () -> d.view.lobbyState == 20);
        open(d, 33, () -> d.view.lobbyState == 60 && d.view.confirmState == 20);
        shows(d, "lobby-restart", 790, 240);
        open(d, 8, () -> d.view.lobbyState == 20);
        open(d, 29, () -> d.view.lobbyPage == 0 && d.view.lobbyState == 10);
        // As a career at its last level: the race, its results, the ending.
        GameActivity.levelIndex = 8;
        open(d, 33, () -> d.view.lobbyState == 60 && d.view.confirmState == 20);
        shows(d, "lobby-race", 790, 240);
        open(d, 7, () -> GameActivity.countdown == 50 && d.view.raceState == 20);
        // No input follows before the results are awaited; the race reaches them (countdown 65)
        // through this bit set on the rider's flags.
        d.view.player.rider.flags |= 0x10000;
        reach(d, () -> GameActivity.countdown == 65 && d.view.resultsState == 40);
        shows(d, "results", 20, 20);
        // From the results of the last level, the next tap reaches the ending (countdown 75,
        // introState 50).
        open(d, 10, () -> GameActivity.countdown == 75 && d.view.introState == 50);
        shows(d, "ending", 790, 240);
    }
}
