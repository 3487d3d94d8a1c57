/*
 * Unit checks on RiderState with the GameActivity statics it reads set by hand. They cover lap
 * wrapping in advanceDistance, and updateRider's projection onto screen rows and its
 * course-section lookup. Each test fills the tables it needs before calling, because updateRider
 * reads amplitudeTable, blueChannel, baseX, cameraPhase, cameraShift, courseTable and levelWidth.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiderStateTest {
    @Test
    public void advanceDistanceCarriesWholeLapsIntoGearCountBothWays() {
        GameActivity.levelWidth = 100;
        RiderState rider = new RiderState();
        // setPosition takes the lateral offset, then the phase.
        rider.setPosition(0, 90);

        // 90 + 25 = 115 wraps at 100 to phase 15, lap 1.
        rider.advanceDistance(25);
        assertEquals(15, rider.phase);
        assertEquals(1, rider.laps);

        // 15 + 250 = 265 crosses two more lines, giving phase 65, lap 3.
        rider.advanceDistance(250);
        assertEquals(65, rider.phase);
        assertEquals(3, rider.laps);

        // A knock back over the line takes the lap off again.
        rider.advanceDistance(-80);
        assertEquals(85, rider.phase);
        assertEquals(2, rider.laps);
    }

    @Test
    public void updateRiderCentresTheCameraRiderAndRaisesWhatIsAhead() {
        // The road tables as the race start fills them (amplitudeStart 38, no curve).
        for (int row = 0; row < 180; row++) {
            // 8.8 fixed-point tables. Row 108 gives amplitude 470 * 256 / 180 = 668 and
            // blueChannel 27648 / 180 = 153.
            GameActivity.amplitudeTable[row] = ((38 + 4 * row) << 8) / 180;
            GameActivity.blueChannel[row] = (row << 8) / 180;
            GameActivity.baseX[row] = 400;
        }
        GameActivity.levelWidth = 10000;
        RiderState player = new RiderState();
        player.setPosition(60, 500);
        RiderState ahead = new RiderState();
        ahead.setPosition(60, 700);
        RiderState beside = new RiderState();
        beside.setPosition(100, 500);
        // The camera follows the player, as setShift does after each race frame.
        GameActivity.cameraPhase = player.phase;
        // The shift cancels the player's lateral offset at row 108, so the player lands on baseX,
        // 400.
        GameActivity.cameraShift = -((GameActivity.amplitudeTable[108] * player.lateral << 8) / GameActivity.blueChannel[108]) >> 8;

        player.updateRider();
        ahead.updateRider();
        beside.updateRider();
        // Within the rounding of the 8.8 tables.
        assertEquals(400, player.screenX, 3);
        // The road's 180 rows start at 480 - 180 = 300, so row 108 is at y 408.
        assertEquals(480 - 180 + 108, player.screenY);
        assertTrue(ahead.screenY < player.screenY);
        assertEquals(player.screenY, beside.screenY);
        // beside is 40 further across, so it sits 40 * 668 >> 8 = 104 pixels to the right.
        assertEquals(player.screenX + (40 * GameActivity.amplitudeTable[108] >> 8), beside.screenX, 1);
    }

    @Test
    public void theCourseSectionUnderARiderGivesItsCurveAndWhatIsBehindIsOutOfSight() {
        for (int row = 0; row < 180; row++) {
            GameActivity.amplitudeTable[row] = ((38 + 4 * row) << 8) / 180;
        }
        GameActivity.baseSpeed = 200;
        GameActivity.levelWidth = 600;
        GameActivity.cameraPhase = 250;
        // With baseSpeed 200, phase 250 falls in the section with curve 1 and phase 450 in the one
        // with curve 8.
        GameTables.courseTable = new int[][] {{0, 2}, {1, 1}, {8, 1}};
        RiderState rider = new RiderState();
        rider.setPosition(0, 250);
        rider.updateRider();
        assertEquals(1, rider.curve);
        assertEquals(0, rider.status & 1);
        rider.setPosition(0, 450);
        rider.updateRider();
        assertEquals(8, rider.curve);
        // Behind the bottom row of the road the rider is no longer seen (its effects end).
        GameActivity.cameraPhase = 500;
        rider.setPosition(0, 250);
        rider.updateRider();
        assertEquals(1, rider.status & 1);
    }
}
