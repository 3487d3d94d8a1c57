/*
 * Drives the career lobby through button slots and checks its states, its save files and the money
 * and items it changes. A second driver in a test stands for a restart: it resets the statics but
 * reads the same files directory. Slot buttons 7, 8 and 9 pick files save_bs0, save_bs1 and
 * save_bs2, and in a confirm 7 answers yes and 8 no.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The career lobby (countdown 100) and the save slots it shares with the title's load (45). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LobbyTest {
    /** Runs frames until the condition holds, failing if it never does. */
    static void reach(GameDriver d, BooleanSupplier condition) {
        // 200 frames bound every wait in these tests.
        assertTrue(d.runUntil(condition, 200));
    }

    /** Title, career, the first mode: the lobby's first frame. */
    static GameDriver enterLobby() throws Exception {
        GameDriver d = GameDriver.start().toTitle();
        d.tapSlot(d.view.buttonIds[0]);
        // Mode select is up at countdown 30 with modeSelectState 10; slot 7 there leads to the
        // lobby at countdown 100.
        reach(d, () -> GameActivity.countdown == 30 && d.view.modeSelectState == 10);
        d.tapSlot(7);
        reach(d, () -> GameActivity.countdown == 100);
        // One frame past entry, so pixels can be read before the slide-in ends.
        d.frame();
        return d;
    }

    /** The lobby with its first page at rest. */
    static GameDriver toLobby() throws Exception {
        GameDriver d = enterLobby();
        reach(d, () -> d.view.lobbyState == 10);
        return d;
    }

    /** Taps a button and runs until the screen it opens rests. */
    static void open(GameDriver d, int slot, BooleanSupplier rest) {
        d.tapSlot(slot);
        reach(d, rest);
    }

    /** On the lobby's second page: Save (true) or Load (false), then a slot (7, 8, 9) to its confirm. */
    static void pickSlot(GameDriver d, boolean save, int slot) {
        open(d, save ? 30 : 31, () -> d.view.saveSlotState == 30);
        open(d, slot, () -> d.view.saveSlotState == 40 && d.view.confirmState == 20);
    }

    static File saveFile(GameDriver d, int slot) {
        // Slot buttons start at 7, so callers pass the file number: button 9 is save_bs2.
        return new File(d.activity.getFilesDir(), "save_bs" + slot);
    }

    @Test
    public void aSavedSlotLoadsBackTheSameLevelMoneyAndItemsAfterARestart() throws Exception {
        GameDriver d = toLobby();
        GameActivity.levelIndex = 3;
        d.view.player.posX = 4321;
        d.view.player.ownedItems[1] = 11;
        d.view.player.equippedItem = 11;
        // Button 32 turns to the second page, where Save and Load are.
        open(d, 32, () -> d.view.lobbyState == 20);
        pickSlot(d, true, 9);
        open(d, 7, () -> d.view.lobbyState == 20);
        assertTrue(saveFile(d, 2).exists());

        // A second driver resets every static to its snapshot, so what follows can come only from
        // the file.
        GameDriver e = GameDriver.start().toTitle();
        // buttonIds[2] opens the title's load list, at countdown 45.
        e.tapSlot(e.view.buttonIds[2]);
        reach(e, () -> GameActivity.countdown == 45 && e.view.saveSlotState == 30);
        open(e, 9, () -> e.view.confirmState == 20);
        open(e, 7, () -> GameActivity.countdown == 100 && e.view.lobbyState == 10);
        assertEquals(3, GameActivity.levelIndex);
        assertEquals(4321, e.view.player.posX);
        // Item 10 in the first place is the starting item, as the layout test also reads; item 11
        // came from the save.
        assertArrayEquals(new int[] {10, 11, 0, 0, 0}, e.view.player.ownedItems);
        // The rider the lobby rebuilt rides the equipped item.
        assertEquals(11, e.view.player.rider.upgradeId);
    }

    @Test
    public void buyingSpendsTheMoneyAndAddsTheItemAndWithoutEnoughMoneyTheShopRefuses() throws Exception {
        GameDriver d = toLobby();
        d.view.player.posX = 5000;
        open(d, 31, () -> d.view.shopState == 20);
        // The second card is item 11 at 3000; a buy asks first.
        d.tap(400, 200);
        reach(d, () -> d.view.shopState == 29 && d.view.confirmState == 20);
        open(d, 7, () -> d.view.shopState == 20);
        // 5000 minus 3000.
        assertEquals(2000, d.view.player.posX);
        assertEquals(11, d.view.player.ownedItems[1]);
        // The third card is item 13 at 10000: the locked dialog, and nothing is spent.
        d.tap(660, 200);
        // 10000 is more than the 2000 left, so shopState 40, the locked dialog, opens.
        reach(d, () -> d.view.shopState == 40);
        assertEquals(2000, d.view.player.posX);
        assertEquals(0, d.view.player.ownedItems[3]);
        // What was bought stays with the player: the garage lists it.
        reach(d, () -> d.view.shopState == 20);
        open(d, 10, () -> d.view.lobbyState == 10);
        open(d, 30, () -> d.view.lobbyState == 30 && d.view.garageState == 10);
        // The garage shows item 11 at barrierX[1], the same index as ownedItems[1].
        assertEquals(11, d.view.barrierX[1]);
    }

    @Test
    public void theLevelCardAndTheMenuColumnSlideIn() throws Exception {
        GameDriver d = enterLobby();
        // Read on the lobby's first frame, before the card and the column have slid in; both
        // points must differ once the page rests.
        int card = d.pixel(50, 100);
        int column = d.pixel(695, 40);
        reach(d, () -> d.view.lobbyState == 10);
        assertNotEquals(card, d.pixel(50, 100));
        assertNotEquals(column, d.pixel(695, 40));
    }

    @Test
    public void eachLobbyButtonReachesItsPanel() throws Exception {
        GameDriver d = toLobby();
        // Page one: 30 opens the garage, 31 the shop, 32 turns the page, and 10 closes each panel.
        open(d, 30, () -> d.view.lobbyState == 30 && d.view.garageState == 10);
        open(d, 10, () -> d.view.lobbyState == 10);
        open(d, 31, () -> d.view.lobbyState == 50 && d.view.shopState == 20);
        open(d, 10, () -> d.view.lobbyState == 10);
        open(d, 32, () -> d.view.lobbyPage == 1 && d.view.lobbyState == 20);
        open(d, 30, () -> d.view.lobbyState == 40 && d.view.saveSlotState == 30 && d.view.saveMode);
        open(d, 10, () -> d.view.lobbyState == 20);
        open(d, 31, () -> d.view.lobbyState == 40 && d.view.saveSlotState == 30 && !d.view.saveMode);
        open(d, 10, () -> d.view.lobbyState == 20);
        // Page two: 32 opens the panel that 13 closes, 33 asks at lobbyState 60, 8 answers no, and
        // 29 turns back to page one.
        open(d, 32, () -> d.view.lobbyState == 55 && d.view.phase == 10);
        open(d, 13, () -> d.view.lobbyState == 20);
        open(d, 33, () -> d.view.lobbyState == 60 && d.view.confirmState == 20);
        open(d, 8, () -> d.view.lobbyState == 20);
        open(d, 29, () -> d.view.lobbyPage == 0 && d.view.lobbyState == 10);
        open(d, 33, () -> d.view.lobbyState == 60 && d.view.confirmState == 20);
    }

    @Test
    public void raceQuitAndRestartLeaveTheLobbyThroughTheirConfirms() throws Exception {
        GameDriver d = toLobby();
        GameActivity.levelIndex = 2;
        open(d, 33, () -> d.view.confirmState == 20);
        // Yes here starts the race at countdown 50.
        open(d, 7, () -> GameActivity.countdown == 50);
        // The race runs on level 2's course: 26 sections of 200.
        assertEquals(26 * 200, GameActivity.levelWidth);

        // A fresh driver; 33 on page two asks, and yes returns to the title at countdown 10.
        GameDriver quit = toLobby();
        open(quit, 32, () -> quit.view.lobbyState == 20);
        open(quit, 33, () -> quit.view.confirmState == 20);
        open(quit, 7, () -> GameActivity.countdown == 10);

        GameDriver restart = toLobby();
        restart.view.player.posX = 900;
        // Back on page one opens the same confirm as 33, at lobbyState 60.
        restart.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reach(restart, () -> restart.view.lobbyState == 60 && restart.view.confirmState == 20);
        open(restart, 7, () -> GameActivity.countdown == 30);
        // Yes lands on mode select, countdown 30, with posX back at 0.
        assertEquals(0, restart.view.player.posX);
    }

    @Test
    public void savingOverASlotAsksAndWritesTheDocumentedLayoutOnlyOnYes() throws Exception {
        GameDriver d = toLobby();
        open(d, 32, () -> d.view.lobbyState == 20);
        GameActivity.levelIndex = 1;
        d.view.player.posX = 700;
        pickSlot(d, true, 8);
        open(d, 7, () -> d.view.lobbyState == 20);
        byte[] first = Files.readAllBytes(saveFile(d, 1).toPath());
        // Little-endian ints: length, level, money, equipped item, bike, 9 times, 5 items.
        ByteBuffer ints = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN);
        // 19 ints of 4 bytes: 5 header ints at offsets 0 to 19, 9 times at 20 to 55, 5 items at 56
        // to 75, so 76 bytes, and the first int repeats that length.
        assertEquals(76, first.length);
        assertEquals(76, ints.getInt(0));
        assertEquals(1, ints.getInt(4));
        assertEquals(700, ints.getInt(8));
        // The equipped item 10 and bike 1 are starting values; this test set neither.
        assertEquals(10, ints.getInt(12));
        assertEquals(1, ints.getInt(16));
        assertEquals(10, ints.getInt(56));

        GameActivity.levelIndex = 5;
        pickSlot(d, true, 8);
        // No at the overwrite confirm goes back to the list and leaves the file as it was, byte
        // for byte.
        open(d, 8, () -> d.view.saveSlotState == 30);
        assertArrayEquals(first, Files.readAllBytes(saveFile(d, 1).toPath()));
        // Tapping the slot again asks again, and yes writes level 5 at offset 4.
        open(d, 8, () -> d.view.confirmState == 20);
        open(d, 7, () -> d.view.lobbyState == 20);
        assertEquals(5, ByteBuffer.wrap(Files.readAllBytes(saveFile(d, 1).toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
    }

    @Test
    public void theTitlesLoadReadsAFileInTheSaveLayoutAndAnEmptySlotAsksNothing() throws Exception {
        GameDriver d = GameDriver.start().toTitle();
        ByteBuffer save = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        // Length 76, level 6, money 777, equipped item 12, bike 2; the nine times stay zero.
        save.putInt(76).putInt(6).putInt(777).putInt(12).putInt(2);
        save.position(56);
        // Items at offset 56: 10, 0 and 12, the last two of the five left zero.
        save.putInt(10).putInt(0).putInt(12);
        // save_bs0 is the file that slot 7 reads.
        Files.write(saveFile(d, 0).toPath(), save.array());

        d.tapSlot(d.view.buttonIds[2]);
        reach(d, () -> GameActivity.countdown == 45 && d.view.saveSlotState == 30);
        // Slot 2 holds no save: touching it opens no confirm.
        d.tapSlot(8);
        d.frames(5);
        assertEquals(30, d.view.saveSlotState);
        open(d, 7, () -> d.view.confirmState == 20);
        open(d, 7, () -> GameActivity.countdown == 100 && d.view.lobbyState == 10);
        assertEquals(6, GameActivity.levelIndex);
        assertEquals(777, d.view.player.posX);
        assertEquals(2, d.view.player.bikeType);
        assertArrayEquals(new int[] {10, 0, 12, 0, 0}, d.view.player.ownedItems);
        // The equipped item 12 from the file reaches the rider the lobby builds.
        assertEquals(12, d.view.player.rider.upgradeId);
    }
}
