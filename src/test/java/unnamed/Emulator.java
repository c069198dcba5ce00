package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.MainMIDlet;

/**
 * Test helper: runs main.MainMIDlet in MicroEmulator's Headless host on a
 * 240x320 screen (record stores in memory, one MIDlet a test JVM), and works
 * it as a user would: keys, commands and list items go through the host.
 */
public class Emulator {

    public static GameScreen game;

    /** The centre pixel of the first frame that showed the splash. */
    public static int splashPixel = -1;

    /**
     * Runs once a JVM: the Headless host starts one MIDlet, so later calls only hand back the
     * GameScreen found the first time.
     */
    public static synchronized GameScreen start() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "main.MainMIDlet"});
            waitFor("the splash", () -> {
                // Polls until a frame has given a pixel. The pixel is only taken while screenState
                // is 7, stateFrame is not negative and showSplash is set.
                if (!(current() instanceof GameScreen))
                    return false;
                game = (GameScreen) current();
                if (state() == 7 && frame() >= 0 && ((Boolean) get("showSplash")).booleanValue())
                    splashPixel = pixel((Image) get("backBuffer"), 120, 160);
                return splashPixel != -1;
            });
            // Every caller then starts from the intro, not from the splash.
            intro();
        }
        return game;
    }

    /**
     * Drops the alpha byte, so the result lies in 0..0xffffff and -1 stays free to mean "not yet"
     * for splashPixel.
     */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Back to the intro, as the game itself shows it after a game. */
    public static void intro() {
        // Returns only once the game is current, in state 0, and stateFrame has passed 1.
        MainMIDlet.instance.showScreen(game);
        game.setScreen(0);
        waitFor("the intro", () -> current() == game && state() == 0 && frame() > 1);
    }

    /** From the intro: the menu, New Game, the given level, and play. */
    public static void newGame(String level) {
        key('1');
        select(Strings.texts[21]);
        select(level);
        waitFor("play", () -> state() == 1 && current() == game);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(MainMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int keyCode) {
        // Both halves go through the host's display access, as a real key press would.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Gives the command with this label, once the current screen has it. */
    public static void command(final String label) {
        // One-element arrays, because the lambda can only capture effectively final locals. The
        // screen is kept with the command so commandAction goes to the screen that had it, even if
        // the current screen changes after.
        final Command[] found = new Command[1];
        final Displayable[] on = new Displayable[1];
        waitFor("command " + label, () -> {
            on[0] = current();
            Vector commands = on[0] == null ? new Vector() : commands(on[0]);
            for (int i = 0; i < commands.size(); i++)
                if (((Command) commands.elementAt(i)).getLabel().equals(label))
                    found[0] = (Command) commands.elementAt(i);
            return found[0] != null;
        });
        display().commandAction(found[0], on[0]);
    }

    /** Picks an item of the current implicit list, once it shows one. */
    public static void select(final String item) {
        // This wait matches any substring of the comma-joined labels, but the loop below needs an
        // exact label. When none is exact, nothing is selected.
        waitFor("list item " + item, () -> current() instanceof List && items((List) current()).contains(item));
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // Selecting the index and then firing SELECT_COMMAND is what an implicit list does
                // on the select key.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
    }

    static Vector commands(Displayable d) {
        try {
            // getCommands is not public MIDP API, so it is reached by reflection. Any failure
            // becomes unchecked.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String items(List list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
            s.append(i == 0 ? "" : ", ").append(list.getString(i));
        return s.toString();
    }

    public static int state() {
        return ((Integer) get("screenState")).intValue();
    }

    public static int frame() {
        return ((Integer) get("stateFrame")).intValue();
    }

    public static int lane() {
        // Lanes are 80 units of playerY apart: playerY 2560 gives lane 32.
        return ((Integer) get("playerY")).intValue() / 80;
    }

    /** Puts the hedgehog on a lane, x in eighths of a pixel. */
    public static void teleport(int lane, int x) {
        set("playerX", Integer.valueOf(x));
        set("playerY", Integer.valueOf(lane * 80));
    }

    static LaneSet level() {
        return (LaneSet) get("level");
    }

    /** An x, in eighths, where the lane holds no vehicle for 10 pixels either side. */
    static int clearX(int lane) {
        // Tries x from 200 to 1692 eighths (25 to 211 pixels) in one-pixel steps.
        for (int x = 200; x < 1700; x += 8) {
            boolean clear = true;
            for (int dx = -80; dx <= 80 && clear; dx += 8)
                clear = level().getSurfaceAt(lane, x + dx) == (level().getLaneType(lane) == 2 ? -2000 : -1000);
            if (clear)
                return x;
        }
        throw new AssertionError("no clear spot on lane " + lane);
    }

    /** Drowns the hedgehog on set 0's river (lanes 20-22) and waits for what follows. */
    public static void drown() {
        // Only teleports once play has begun. It returns as soon as the state leaves 1, not when
        // what follows the death has ended.
        waitFor("play", () -> state() == 1);
        teleport(21, clearX(21));
        waitFor("the death", () -> state() != 1);
    }

    public static Object get(String field) {
        try {
            return field(field).get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String field, Object value) {
        try {
            field(field).set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on GameScreen itself are found, not inherited ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Polls every 5 ms for up to 30 s. A timeout fails the test with the label; an interrupt
     * becomes unchecked.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
