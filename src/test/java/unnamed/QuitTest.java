package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.MainMIDlet;

/** Job 10: Quit ends the MIDlet (here from the in-game menu; the main menu calls the same). */
public class QuitTest {

    @Test
    public void quitEndsMidlet() {
        start();
        newGame("Easy");
        key('5');
        select("Quit");
        // Quitting hands control back to the host's launcher. A null gameThread shows the game
        // loop was stopped.
        waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance);
        assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        assertNull(get("gameThread"));
    }
}
