/*
 * Runs the game's internet scores against stubs/HiscoreServer.java, started as a child JVM on a
 * free local port that the JVM's http proxy setting points at. Before any test, the server is
 * started, its first output line is awaited and the option is switched on through the menus. After
 * all tests the process is destroyed. Each test plays an Easy game down to its last life with a
 * set score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: internet scores, against the hiscore stand-in in stubs/, reached through the proxy setting. */
public class InternetScoresTest {

    private static Process server;

    /** Points the JVM's http proxy at a free port of this machine, and gives the port. */
    static int proxyPort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed again so the server
        // process can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        return port;
    }

    /** From the intro: Options, Internet scores, On, and back to the intro. */
    static void internetScoresOn() {
        start();
        intro();
        key('1');
        select("Options");
        select("Internet scores");
        select("On");
        waitFor("options", () -> "Options".equals(current().getTitle()));
        command("Back");
        // Both the options list and the menu carry Back, so without this wait the second Back
        // could go to the options list again.
        waitFor("the menu", () -> current() instanceof GameMenu);
        command("Back");
        waitFor("the intro", () -> current() == game && state() == 0);
    }

    @BeforeClass
    public static void serve() throws Exception {
        int port = proxyPort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HiscoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        // Blocks until the server prints its listening line, so no request is sent before it
        // accepts connections.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        internetScoresOn();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static void gameOver(String name) {
        intro();
        newGame("Easy");
        set("lives", Integer.valueOf(1));
        set("score", Integer.valueOf(150));
        drown();
        waitFor("the name box", () -> current() instanceof NameEntryBox);
        ((NameEntryBox) current()).setString(name);
        command("Save Score");
    }

    @Test
    public void savedScoreComesBackUnderGlobalScores() {
        waitFor("the global scores", () -> get("remoteScoreTable") != null);
        gameOver("andy \u00f6");
        // The table may already be loaded with no rows before the save, so a length above zero
        // marks the reply that holds the new score.
        waitFor("the saved score", () -> get("remoteScoreTable") != null
                && ((String[][]) get("remoteScoreTable")).length > 0);
        String[][] table = (String[][]) get("remoteScoreTable");
        assertEquals("ANDY \u00d6", table[0][1]);
        assertEquals("150", table[0][0]);
    }

    @Test
    public void errorReplyShowsHiScoreErrorAlert() {
        // The server's save answers 1 for an absent or blank name, and the test expects the game
        // to report that in an alert.
        gameOver("");
        waitFor("the alert", () -> current() instanceof Alert);
        assertEquals("HiScore Error", current().getTitle());
        assertNotNull(((Alert) current()).getString());
    }
}
