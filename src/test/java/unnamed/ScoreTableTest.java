/*
 * Saves twelve scores to a RecordScoreStore and checks that the loaded table keeps the ten
 * highest, best first, as [score, name] rows with names in capitals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone's score table keeps the best 10, highest first. */
public class ScoreTableTest {

    @Test
    public void keepsBestTenHighestFirstInCapitals() throws Exception {
        Emulator.start();
        RecordScoreStore store = new RecordScoreStore();
        int[] scores = {40, 300, 10, 120, 70, 500, 20, 90, 250, 60, 30, 180};
        for (int i = 0; i < scores.length; i++)
            store.save(scores[i], "p" + scores[i]);

        String[][] table = store.load();
        assertEquals(10, table.length);
        int[] best = {500, 300, 250, 180, 120, 90, 70, 60, 40, 30};
        for (int i = 0; i < best.length; i++) {
            assertEquals("" + best[i], table[i][0]);
            assertEquals("P" + best[i], table[i][1]);
        }
        // 5 is below the tenth score of 30, so the table stays at 10 rows and 30 stays last.
        store.save(5, "low");
        assertEquals(10, store.load().length);
        assertEquals("30", store.load()[9][0]);
    }
}
