package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lane rules play rests on: what is under the hedgehog's foot, and slot snapping. */
public class LaneSetTest {

    private static LaneSet set;

    @BeforeClass
    public static void level() {
        Emulator.start();  // images and record stores come from the host
        set = new LaneSet(0, 0);
        // Every surface count below is taken after these 400 ticks.
        for (int i = 0; i < 400; i++)
            set.tickLanes(0, set.getLaneCount());
    }

    /** Counts the surfaces met along the lane, one a pixel. */
    private static int count(int lane, int surface) {
        int n = 0;
        // 240 pixels at 8 eighths each, so every pixel falls into one count and the sums below are
        // 240.
        for (int x = 0; x < 240 * 8; x += 8)
            if (set.getSurfaceAt(lane, x) == surface)
                n++;
        return n;
    }

    @Test
    public void carKillsWhereItIsAndRoadIsSafeBesideIt() {
        assertTrue(count(31, -3000) > 0);
        assertTrue(count(31, -1000) > 0);
        assertEquals(240, count(31, -3000) + count(31, -1000));
    }

    @Test
    public void logCarriesAtItsSpeedAndOpenWaterDrowns() {
        // On a log the surface value is the negated row speed plus 5, negated.
        int speed = -(DataTable.rows[0][22][2] + 5);  // right to left, round 1 of set 0
        assertTrue(count(22, speed) > 0);
        assertTrue(count(22, -2000) > 0);
        assertEquals(240, count(22, speed) + count(22, -2000));
    }

    @Test
    public void appleIsTakenOnceNearItsColumn() {
        set.addProp(28, new Coin(6, 28));
        assertEquals(-1000, set.getSurfaceAt(28, 45 * 8));
        // Reading the same spot again gives plain road, so the apple is taken only once.
        assertEquals(-4000, set.getSurfaceAt(28, 65 * 8));
        assertEquals(-1000, set.getSurfaceAt(28, 65 * 8));
    }

    @Test
    public void stepOntoSlotLaneSnapsToNearSlotOrIsRefused() {
        // lane 9 of set 0: slots at 20, 70, 120, 170 and 220; the hedgehog is 10 wide
        assertEquals(4, set.getSnapOffset(9, 121, 5));
        assertEquals(-10000, set.getSnapOffset(9, 100, 5));
        assertEquals(0, set.getSnapOffset(8, 100, 5));
    }
}
