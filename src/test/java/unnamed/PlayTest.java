/*
 * Plays through the game's core rules with keys and by writing GameScreen fields through
 * reflection. It covers choosing a round, moving and scoring, losing a life, finishing a level or
 * a round, apples and extra lives, and the name entry at game over. Each test starts from the
 * intro. Fields such as lives, score, levelIndex and combo are set beforehand to reach a case
 * without playing it out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4, 5 and 7: a new game, play, and the name entry after the last life. */
public class PlayTest {

    @Before
    public void toIntro() {
        start();
        intro();
    }

    private static int num(String field) {
        return ((Integer) get(field)).intValue();
    }

    @Test
    public void newGameOffersRoundsThenGetReadyWipesIntoPlay() {
        key('1');
        select("New Game");
        waitFor("the rounds", () -> current() instanceof List && "New Game".equals(current().getTitle()));
        // startsWith is used because rounds unlocked by play, such as Round 4, follow these three.
        assertTrue(items((List) current()).startsWith("Easy, Medium, Difficult"));
        select("Medium");
        waitFor("get ready", () -> state() == 5);
        assertEquals(1, num("worldIndex"));
        assertEquals(3, num("lives"));
        waitFor("play", () -> state() == 1);
        // lane() divides playerY by 80, so the game starts on lane 32.
        assertEquals(32, lane());
    }

    @Test
    public void movesScoreNewLanesAndHouseEndsLevel() {
        newGame("Easy");
        assertEquals(Strings.texts[16], get("popupText"));
        key('6');
        // Starting x is 520 eighths and one step is 80 eighths (10 pixels), so right gives 600 and
        // left gives 520 again.
        waitFor("a step right", () -> num("playerX") == 600);
        key('4');
        waitFor("a step left", () -> num("playerX") == 520);
        // Road surface -1000 at 20 pixels either side of the hedgehog leaves room to step onto
        // lane 31 without meeting a car.
        waitFor("a gap in the traffic", () -> level().getSurfaceAt(31, 520 - 160) == -1000
                && level().getSurfaceAt(31, 520) == -1000 && level().getSurfaceAt(31, 520 + 160) == -1000);
        int score = num("score");
        key('2');
        waitFor("a lane up", () -> lane() == 31);
        assertEquals(score + 10, num("score"));
        key('8');
        waitFor("a lane down", () -> lane() == 32);
        key('2');
        waitFor("a lane up", () -> lane() == 31);
        key('8');
        waitFor("a lane down", () -> lane() == 32);
        // Going back up to lane 31 a second time adds nothing, because only the first visit to a
        // lane scores its 10.
        assertEquals(score + 10, num("score"));

        teleport(4, 520);
        key('2');
        waitFor("the next level's get ready", () -> state() == 5);
        assertNotNull("the winner tune", get("musicPlayer"));
        assertEquals(1, num("levelIndex"));
        // The new level has one lane for each row of DataTable.rows[1].
        assertEquals(DataTable.rows[1].length, level().getLaneCount());
        waitFor("play", () -> state() == 1);
    }

    @Test
    public void deathCostsLifeAndRestartsOnNearestSafeLaneBelow() {
        newGame("Easy");
        drown();
        assertEquals(6, num("moveState"));
        assertEquals(2, num("lives"));
        waitFor("the restart", () -> state() == 1);
        // Drowning in the river on lanes 20-22 restarts on lane 23, the first safe lane below, at
        // the start column 520.
        assertEquals(23, lane());
        assertEquals(520, num("playerX"));
    }

    @Test
    public void lastLevelOfRoundStartsNextRoundAndUnlocksIt() {
        newGame("Difficult");
        set("levelIndex", Integer.valueOf(3));  // the last level of round 3
        // With levelIndex 3, the level finished here is the last of round 3, so play moves to
        // round 4 (worldIndex 3), level 0.
        teleport(4, 520);
        key('2');
        waitFor("the next round's get ready", () -> state() == 5);
        assertEquals(3, num("worldIndex"));
        assertEquals(0, num("levelIndex"));
        assertEquals(3, game.settings.getUnlockedLevel());
        intro();
        key('1');
        select("New Game");
        select("Round 4");
        waitFor("play", () -> state() == 1);
        assertEquals(3, num("worldIndex"));
    }

    @Test
    public void applesFromRoundTwoScoreAndARunGivesExtraLife() {
        newGame("Medium");
        set("combo", Integer.valueOf(19));
        teleport(28, 520);  // set 0 puts an apple in column 6 of lane 28
        // Combo 19 plus this apple makes a run of 20, which gives a fourth life and resets combo
        // to 0, while the apple brings the score to 50.
        waitFor("the apple", () -> num("score") == 50);
        assertEquals(4, num("lives"));
        assertEquals(0, num("combo"));
        assertEquals(Strings.texts[17], get("popupText"));
    }

    @Test
    public void gameOverAsksNameSavesItInCapitalsOrCancels() {
        newGame("Easy");
        set("lives", Integer.valueOf(1));
        set("score", Integer.valueOf(120));
        drown();
        assertEquals(2, state());
        waitFor("the name box", () -> current() instanceof NameEntryBox);
        ((NameEntryBox) current()).setString("an#dy");
        command("Save Score");
        waitFor("the saved score", () -> current() == game && state() == 0 && get("localScoreTable") != null
                && ((String[][]) get("localScoreTable")).length == 1);
        String[][] table = (String[][]) get("localScoreTable");
        // The name is saved in capitals, and the # is stored as a space.
        assertEquals("AN DY", table[0][1]);
        assertEquals("120", table[0][0]);

        newGame("Easy");
        set("lives", Integer.valueOf(1));
        drown();
        waitFor("the name box", () -> current() instanceof NameEntryBox);
        // Cancel saves nothing, so the table still holds one row.
        command("Cancel");
        waitFor("the intro", () -> current() == game && state() == 0 && get("localScoreTable") != null);
        assertEquals(1, ((String[][]) get("localScoreTable")).length);
        assertTrue(game.settings.isSoundOn());
    }
}
