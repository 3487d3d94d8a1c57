/*
 * Runs races under Robolectric and checks the race, its pause menu and help pages, and pixels of
 * the drawn frame. race() drives private GameActivity methods by reflection to start a level, then
 * runs frames until raceState is 20. From there each test moves riders in GameActivity.raceObjects
 * directly or taps slots, and reads back rider fields, menu states and screen pixels. The helpers
 * sendOpponentsAhead and drag change shared static state and the view's touch input.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.peldavex.Sprite;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The race (countdown 50), its pause menu (55) and help pages (60), and what it draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest {
    /** The player's bike (act.bin set 11) and the road's grey (roadImages[0]). */
    static final int PLAYER_BIKE = 0xff286ee6, ROAD = 0xff5a5a5a;

    /**
     * A race on a map with the controls the options set (8 buttons, 1 tilt), set up as the level
     * select does once mode select has picked the bike, run through its READY banners.
     */
    static GameDriver race(int map, int controls) throws Exception {
        // The title is reached first, so the level is set up over a loaded game.
        GameDriver game = GameDriver.start().toTitle();
        game.view.player.bikeType = 1;
        GameActivity.steeringMode = controls;
        GameActivity.levelIndex = map;
        // loadLevel and startRound are private, so reflection reaches them. They are invoked in
        // the level select's order: load the map, then start the round.
        Method loadLevel = GameActivity.class.getDeclaredMethod("loadLevel", int.class);
        Method startRound = GameActivity.class.getDeclaredMethod("startRound");
        loadLevel.setAccessible(true);
        startRound.setAccessible(true);
        loadLevel.invoke(game.view, map);
        startRound.invoke(game.view);
        assertTrue(game.runUntil(() -> game.view.raceState == 20, 200));
        return game;
    }

    static int distance(RiderState rider) {
        // Total distance along the course. For example, phase 100 on lap 1 of a 4000-wide course
        // gives 4100.
        return rider.phase + rider.laps * GameActivity.levelWidth;
    }

    /** Keeps the opponents waiting far down the course, out of the player's way. */
    static void sendOpponentsAhead() {
        // Index 0 is left alone. Only entries whose controlFlags are 0 are moved 2000 further
        // along.
        for (int i = 1; i < GameActivity.objectCount; i++) {
            if (GameActivity.raceObjects[i].controlFlags == 0) {
                GameActivity.raceObjects[i].phase += 2000;
            }
        }
    }

    /** A finger drawn across the screen at y 200, a frame for each step, then lifted. */
    static void drag(GameDriver game, int fromX, int toX) {
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 8; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x runs from fromX to toX over steps 0 to 7 with truncating division. For example,
            // 600 to 150 gives 600, then 536. min caps the step at 7, so the UP at step 8 lands on
            // toX.
            MotionEvent event = MotionEvent.obtain(now, now, action, fromX + (toX - fromX) * Math.min(step, 7) / 7, 200, 0);
            game.view.handleTouch(event);
            // Events from obtain are pooled, so each one is recycled once it has been handled.
            event.recycle();
            // One frame per event, so the view sees the finger move over time rather than jump.
            game.frame();
        }
    }

    @Test
    public void aRaceFinishesWhenThePlayerReachesTheEndOfTheCourseAndNotBefore() throws Exception {
        GameDriver game = race(0, 1);
        RiderState player = game.view.player.rider;
        // Twenty frames with no input.
        game.frames(20);
        // Nobody rides off before the player starts the bike with the shocks button (12).
        assertEquals(0, player.phase);
        Sprite shocks = GameDriver.area(12);
        // The press lands at the centre of the area that area(12) reports.
        game.press(shocks.x + shocks.width / 2, shocks.y + shocks.height / 2);

        int before = 0;
        int last = 0;
        // Each pass records the distance at the start of its frame. When the loop stops, last is
        // the distance the finishing frame began at and before is the one ahead of it. The loop is
        // capped at 1000 frames.
        for (int i = 0; i < 1000 && game.view.raceState == 20; i++) {
            before = last;
            last = distance(player);
            game.frame();
        }
        // The finish banner came on the first frame that began past the end of the course.
        assertEquals(4000, GameActivity.levelWidth);
        assertTrue(before < GameActivity.levelWidth);
        assertTrue(last >= GameActivity.levelWidth);
        // One more frame shows pose 50 while race ticks remain, so the race ended by finishing and
        // not by running out of time.
        game.frame();
        assertEquals(50, player.sprite.pose);
        assertTrue(GameActivity.raceTicksLeft > 0);
        // Countdown 65 is the results, as ResultsTest also waits for.
        assertTrue(game.runUntil(() -> GameActivity.countdown == 65, 200));
    }

    @Test
    public void steeringMovesThePlayerAcrossTheRoadAndHitsAndCrashesHaveTheirEffects() throws Exception {
        GameDriver game = race(0, 8);
        RiderState player = game.view.player.rider;
        sendOpponentsAhead();
        // Slot 12 is the shocks button that starts the bike.
        game.tapSlot(12);
        game.frames(10);
        // The right half of the steering bar (slot 22) steers right, to the road's edge at most.
        int straight = player.lateral;
        // (300, 445) lies in the right half of the steering bar.
        game.press(300, 445);
        game.frames(3);
        assertTrue(player.lateral > straight);
        game.frames(30);
        // Thirty more frames reach the edge, and lateral stops exactly at ROAD_HALF_WIDTH.
        assertEquals(RiderState.ROAD_HALF_WIDTH, player.lateral);
        game.release(300, 445);
        // With tilt chosen in the options, tilting the phone steers.
        GameActivity.steeringMode = 1;
        // A negative accelY for five frames steers back off the edge. It is reset to 0 so later
        // frames are not steered.
        BikeStrike.accelY = -3f;
        game.frames(5);
        BikeStrike.accelY = 0f;
        assertTrue(player.lateral < RiderState.ROAD_HALF_WIDTH);

        // A rock on the player's line stops the bike: the hit pose, stunned (0x2) for a while.
        RiderState rock = GameActivity.raceObjects[GameActivity.objectCount - 1];
        // The last object is made kind 4, the rock, and placed 20 ahead on the player's line.
        rock.kind = 4;
        rock.setPosition(player.lateral, player.phase + 20);
        int objects = GameActivity.objectCount;
        assertTrue(game.runUntil(() -> (player.flags & 2) != 0, 10));
        assertEquals(39, player.sprite.pose);
        // The hit removes the rock, so objectCount drops by one.
        assertEquals(objects - 1, GameActivity.objectCount);
        // The bike comes to a stop while still stunned. The stun clears within 200 frames, and the
        // frame after that the pose is back to 0.
        assertTrue(game.runUntil(() -> player.speed == 0, 20));
        assertTrue((player.flags & 2) != 0);
        assertTrue(game.runUntil(() -> (player.flags & 2) == 0, 200));
        game.frame();
        assertEquals(0, player.sprite.pose);

        // A clash with no stamina left crashes the player: thrown up, then back on the road with
        // the stamina restored.
        RiderState opponent = GameActivity.raceObjects[1];
        // Ten to the left at the same phase and lap, so the two riders overlap.
        opponent.setPosition(player.lateral - 10, player.phase);
        opponent.laps = player.laps;
        player.stamina = 1;
        // With stamina at 1, the clash sets flag 0x800 within five frames. One frame later
        // hopHeight is below zero.
        assertTrue(game.runUntil(() -> (player.flags & 0x800) != 0, 5));
        game.frame();
        assertTrue(player.hopHeight < 0);
        game.save("race-crash");
        // The crash ends when 0x800 clears and stamina equals maxStamina again.
        assertTrue(game.runUntil(() -> (player.flags & 0x800) == 0 && player.stamina == player.maxStamina, 100));
        assertEquals(0, player.hopHeight);
    }

    @Test
    public void anItemBoxFliesToTheSkillButtonAndTheSkillCastsFromIt() throws Exception {
        GameDriver game = race(0, 1);
        RiderState player = game.view.player.rider;
        sendOpponentsAhead();
        RiderState box = GameActivity.raceObjects[GameActivity.objectCount - 1];
        box.kind = 6;
        box.setPosition(player.lateral, 40);
        game.tapSlot(12);
        // Starting the bike rides the player into the box, and skill becomes nonzero.
        assertTrue(game.runUntil(() -> player.skill > 0, 100));
        // It flew there: one tier of the six, with its charges (GameTables.chargesPerTier).
        assertEquals(GameTables.chargesPerTier[player.skill - 1], player.skillCharges);
        int charges = player.skillCharges;
        // Slot 10 casts. After one frame either a charge was spent or the skill was used up.
        game.tapSlot(10);
        game.frame();
        assertTrue(player.skillCharges < charges || player.skill == 0);
    }

    @Test
    public void timeUpOpensTheRetryMenuAndRetryGoesBackToTheLevel() throws Exception {
        GameDriver game = race(2, 1);
        // With three ticks left, time runs out almost at once. raceState 95 together with
        // retryMenuState 20 is the retry menu.
        GameActivity.raceTicksLeft = 3;
        assertTrue(game.runUntil(() -> game.view.raceState == 95 && game.view.retryMenuState == 20, 100));
        assertNotNull(GameDriver.area(7));
        assertNotNull(GameDriver.area(8));
        game.save("race-retry-menu");
        // Slot 7 retries: countdown reaches 100 with the same levelIndex and the player back at
        // phase 0.
        game.tapSlot(7);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 100, 30));
        assertEquals(2, GameActivity.levelIndex);
        assertEquals(0, game.view.player.rider.phase);
    }

    @Test
    public void pauseHoldsTheRaceUnderItsMenuThenResumesOrQuitsToTheTitle() throws Exception {
        GameDriver game = race(0, 1);
        game.frame();
        // A grass pixel from a live frame, for comparison with the dimmed one.
        int grass = game.pixel(100, 350);
        // Slot 16 is the pause button, and one frame later countdown is 55.
        game.tapSlot(16);
        game.frame();
        assertEquals(55, GameActivity.countdown);
        int ticks = GameActivity.raceTicksLeft;
        assertTrue(game.runUntil(() -> game.view.pauseMenuState == 10, 20));
        game.frames(5);
        // raceTicksLeft is unchanged across five paused frames, so the race clock is held.
        assertEquals(ticks, GameActivity.raceTicksLeft);
        // The race's last frame stays under the menu, dimmed once.
        int dimmed = game.pixel(100, 350);
        // The green byte (bits 8 to 15) is still above 0 but below the grass's: dimmed, not
        // blacked out.
        assertTrue((dimmed >> 8 & 0xff) > 0);
        assertTrue((dimmed >> 8 & 0xff) < (grass >> 8 & 0xff));
        game.frame();
        // The same pixel a frame later shows the dimming is not applied again on each frame.
        assertEquals(dimmed, game.pixel(100, 350));
        game.save("race-pause-menu");

        // Slot 7 resumes: countdown returns to 50, the controls are shown and the clock runs
        // again.
        game.tapSlot(7);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 50, 20));
        assertTrue(game.view.raceControlsShown);
        game.frames(3);
        assertTrue(GameActivity.raceTicksLeft < ticks);

        game.tapSlot(16);
        game.frame();
        assertTrue(game.runUntil(() -> game.view.pauseMenuState == 10, 20));
        // Slot 10 on the pause menu asks for confirmation (confirmState 20). Slot 7 then quits to
        // countdown 10, the title.
        game.tapSlot(10);
        assertTrue(game.runUntil(() -> game.view.confirmState == 20, 20));
        game.tapSlot(7);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 10, 20));
    }

    @Test
    public void helpPagesFromThePauseMenuPageForwardAndBack() throws Exception {
        GameDriver game = race(0, 1);
        game.tapSlot(16);
        game.frame();
        assertTrue(game.runUntil(() -> game.view.pauseMenuState == 10, 20));
        // Slot 9 on the pause menu opens help at countdown 60.
        game.tapSlot(9);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 60 && game.view.helpState == 20, 30));
        // A leftward drag from 600 to 150 turns the page: scrollPosition settles at 800 and
        // scrollPage at 1.
        drag(game, 600, 150);
        assertTrue(game.runUntil(() -> game.view.scrollPosition == 800, 30));
        assertEquals(1, game.view.scrollPage);
        game.save("race-help-page-2");
        // A rightward drag brings it back to position 0, page 0.
        drag(game, 150, 600);
        assertTrue(game.runUntil(() -> game.view.scrollPosition == 0, 30));
        assertEquals(0, game.view.scrollPage);
        // Back goes to the pause menu it came from.
        game.tapSlot(10);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 55, 10));
    }

    @Test
    public void theRaceShowsTheRidersOnTheCourseAndTheCourseMoving() throws Exception {
        GameDriver game = race(0, 1);
        RiderState player = game.view.player.rider;
        game.frame();
        // The player's bike stands where it touches the road, on the grey road between the grass.
        assertColour(PLAYER_BIKE, game.pixel(player.screenX, player.screenY - 10));
        assertColour(ROAD, game.pixel(player.screenX, player.screenY + 20));
        for (int i = 1; i < 4; i++) {
            RiderState opponent = GameActivity.raceObjects[i];
            // Only opponents with status bit 0 clear are checked. RiderStateTest shows that bit
            // being set for a rider behind the road's bottom row.
            if ((opponent.status & 1) == 0) {
                assertNotEquals(ROAD, game.pixel(opponent.screenX, opponent.screenY - 10));
            }
        }
        // Standing still, the roadside stays; riding, its stripes move past.
        int[] before = roadside(game);
        game.frame();
        assertTrue(Arrays.equals(before, roadside(game)));
        game.tapSlot(12);
        game.frames(6);
        assertTrue(player.speed > 0);
        assertTrue(!Arrays.equals(before, roadside(game)));
        game.save("race");
    }

    @Test
    public void aComputerRidersSkillAimsAtTheFirstRiderInDistanceOrderAndAFullEffectListTagsNoOldEffect() throws Exception {
        GameDriver game = race(0, 1);
        Method findTarget = GameActivity.class.getDeclaredMethod("findTarget", RiderState.class);
        findTarget.setAccessible(true);
        RiderState caster = GameActivity.raceObjects[1];
        // Every other rider qualifies; the earlier in the list, the further ahead it is placed.
        int riders = 0;
        int expected = -1;
        // Walking from the end, the first qualifying rider met gets the highest index and is
        // placed only 100 ahead, the nearest. expected keeps that index. Lower indexes are placed
        // further ahead.
        for (int i = GameActivity.objectCount - 1; i >= 0; i--) {
            RiderState other = GameActivity.raceObjects[i];
            if (other != caster && (other.controlFlags & 2) == 0) {
                // Flags 0x40000 and 0x80 are cleared and every rider gets the caster's lap, so
                // only phase differs between them.
                other.flags &= ~(0x40000 | 0x80);
                other.laps = caster.laps;
                other.phase = caster.phase + 100 * ++riders;
                if (expected < 0) expected = i;
            }
        }
        assertTrue(riders >= 2);
        // findTarget returns an index into raceObjects. invoke boxes it, and it is compared with
        // the boxed expected.
        assertEquals(expected, findTarget.invoke(game.view, caster));

        Method attachTarget = GameActivity.class.getDeclaredMethod("attachTarget", RiderState.class);
        attachTarget.setAccessible(true);
        RiderState player = game.view.player.rider;
        // With modeFlags and speedBoost at 1 and the list emptied, one call adds exactly one
        // effect, aimed at the player.
        player.modeFlags = 1;
        player.speedBoost = 1;
        game.view.effectCount = 0;
        attachTarget.invoke(game.view, player);
        assertEquals(1, game.view.effectCount);
        assertEquals(player, game.view.effects[0].target);
        // With all 64 effects in use nothing is spawned, and the last old one keeps its target.
        for (int i = 0; i < 64; i++) game.view.effects[i] = new Effect();
        game.view.effectCount = 64;
        attachTarget.invoke(game.view, player);
        assertEquals(null, game.view.effects[63].target);
    }

    @Test
    public void inAClashOnlyTheRiderOfSmallerReachIsPushedAside() throws Exception {
        GameDriver game = race(0, 1);
        RiderState player = game.view.player.rider;
        sendOpponentsAhead();
        game.tapSlot(12);
        game.frames(10);
        RiderState opponent = GameActivity.raceObjects[1];
        // The opponent's resistance exceeds the player's resistance plus resistanceStep by 100.
        opponent.resistance = player.resistance + player.resistanceStep + 100;
        opponent.setPosition(player.lateral - 10, player.phase);
        opponent.laps = player.laps;
        // Within five frames the player carries flag 0x8000 and the opponent does not.
        assertTrue(game.runUntil(() -> (player.flags & 0x8000) != 0, 5));
        assertEquals(0, opponent.flags & 0x8000);
    }

    @Test
    public void aSecondFingerIsReadAtItsOwnPlaceAfterTheFirstLifts() throws Exception {
        GameDriver game = race(0, 1);
        // Fingers 1 and 2 still down after finger 0 lifted: ids 1 and 2 sit at indexes 0 and 1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i + 1;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 500 * i;
            at[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // A MOVE with two pointers built from the ids and coordinates above. pointers[] is checked
        // by position in the event, not by pointer id.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        game.view.handleTouch(move);
        move.recycle();
        assertEquals(100, (int) GameActivity.spriteEngine.pointers[0].x);
        assertEquals(600, (int) GameActivity.spriteEngine.pointers[1].x);
    }

    /** Equal within the rounding of the images' palettes. */
    static void assertColour(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 4. Alpha is not
        // compared. The actual colour in hex is the failure message.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 4);
        }
    }

    /** A column of the grass and kerbs left of the road. */
    static int[] roadside(GameDriver game) {
        // The column is x 160, rows 300 to 419.
        int[] column = new int[120];
        for (int y = 0; y < column.length; y++) {
            column[y] = game.pixel(160, 300 + y);
        }
        return column;
    }
}
