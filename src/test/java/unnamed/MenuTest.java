/*
 * Drives the menus as a user would through the Emulator helpers, returning to the intro before
 * each test. The tests check the splash and the scrolling score table, the main and in-game menus
 * with their Back, Yes and No paths, and the Instructions and About forms. They also check that
 * Sound Off is kept in the record store and keeps the winner tune from playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 2, 3, 6 and 8: the start, the menus, their forms and the sound option. */
public class MenuTest {

    @Before
    public void toIntro() {
        start();
        intro();
    }

    @Test
    public void startShowsSplashThenLogoAndScrollingPhoneScores() {
        Image logo = GameScreen.loadImage("/gflogo.png");
        // Emulator.start saved the splash frame's pixel at the screen centre (120, 160); matching
        // the logo's own centre pixel shows the logo was drawn there.
        assertEquals(pixel(logo, logo.getWidth() / 2, logo.getHeight() / 2), splashPixel);
        assertEquals(240, ((Image) get("screenImage")).getWidth());
        waitFor("the phone scores", () -> get("localScoreTable") != null);
        final int y = ((Integer) get("textY")).intValue();
        // textY is read once, and the wait passes only when it has dropped by more than 5, so the
        // table is moving up rather than just being redrawn.
        waitFor("the table scrolling up", () -> ((Integer) get("textY")).intValue() < y - 5);
    }

    @Test
    public void anyKeyOrMenuCommandOpensMenuAndBackReturnsToIntro() {
        key('7');
        waitFor("the menu", () -> current() instanceof GameMenu);
        assertEquals("Road Kill", current().getTitle());
        assertEquals("New Game, Options, Instructions, About, Quit", items((List) current()));
        command("Back");
        waitFor("the intro", () -> current() == game && state() == 0);
        command("Menu");
        waitFor("the menu", () -> current() instanceof GameMenu);
    }

    @Test
    public void instructionsAndAboutFormsGoBackToMenu() {
        key('1');
        select("Instructions");
        waitFor("instructions", () -> current() instanceof Form && "Instructions".equals(current().getTitle()));
        command("Back");
        select("About");
        waitFor("about", () -> current() instanceof Form && "About".equals(current().getTitle()));
        command("Back");
        waitFor("the menu", () -> current() instanceof GameMenu);
    }

    @Test
    public void inGameMenuContinuesAndEndsGameAfterConfirmation() {
        newGame("Easy");
        command("Menu");
        waitFor("the in-game menu", () -> current() instanceof GameMenu);
        assertEquals("Continue Game, End Game, New Game, Options, Instructions, About, Quit", items((List) current()));
        select("Continue Game");
        waitFor("the game again", () -> current() == game);
        // Continue returns straight to play (state 1) rather than to the get-ready state 5.
        assertEquals("play, not the level's start again", 1, state());
        key('5');
        select("End Game");
        waitFor("the question", () -> current() instanceof Form && "Confirmation".equals(current().getTitle()));
        // After No, the next select waits for a list holding New Game, and that New Game again
        // asks for confirmation before the rounds list.
        command("No");
        select("New Game");
        command("Yes");
        select("Difficult");
        waitFor("play", () -> current() == game && state() == 1);
        // Easy, Medium and Difficult map to worldIndex 0, 1 and 2.
        assertEquals(2, ((Integer) get("worldIndex")).intValue());
        key('5');
        select("End Game");
        command("Yes");
        waitFor("the intro", () -> current() == game && state() == 0);
        command("Menu");
        command("Back");
        // frame() > 1 shows the intro has drawn more frames after Back, not only its first.
        waitFor("the intro after the Menu command", () -> current() == game && state() == 0 && frame() > 1);
    }

    @Test
    public void soundOffIsKeptInRecordStoreAndSilencesTunes() throws Exception {
        assertTrue(new OptionsStore().isSoundOn());
        key('1');
        select("Options");
        waitFor("options", () -> "Options".equals(current().getTitle()));
        assertEquals("Sound, Internet scores", items((List) current()));
        select("Sound");
        waitFor("sound list", () -> "Sound".equals(current().getTitle()));
        assertEquals(0, ((List) current()).getSelectedIndex());
        select("Off");
        waitFor("options", () -> "Options".equals(current().getTitle()));
        // A new OptionsStore reads the record store afresh, so false here means Off was saved, not
        // only held in memory.
        assertFalse(new OptionsStore().isSoundOn());

        command("Back");
        select("New Game");
        select("Easy");
        waitFor("play", () -> state() == 1 && current() == game);
        // Lane 4 at x 520 eighths (65 pixels): one step up reaches the house and ends the level,
        // which is where the winner tune would start.
        teleport(4, 520);
        key('2');
        waitFor("the next level", () -> state() == 5);
        assertNull(get("musicPlayer"));
        assertSame(game, current());
    }
}
