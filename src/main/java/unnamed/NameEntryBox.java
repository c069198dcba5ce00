/*
 * Lets the player enter a name for a high score: the text is uppercased, any character outside the
 * allowed set becomes a space, and the result goes to the game's showMessage after switching back
 * to the game screen, while the exit command passes null instead.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.MainMIDlet;

/**
 * A high score entry box
 *
 */
public class NameEntryBox extends TextBox implements CommandListener {

    private MainMIDlet midlet;
    private GameScreen game;
    /**
     * Static, so each new box opens holding the last accepted name.
     */
    private static String typed = "";

    private static String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!/,.-:ÅÄÖÜ";

    /**
     * Construct a name entry box
     *
     * @param midlet reference to midlet
     * @param game reference to game
     */
    public NameEntryBox( MainMIDlet midlet, GameScreen game ) {
        super( Strings.texts[44], typed, 10, TextField.ANY );

        this.midlet = midlet;
        this.game = game;
        this.addCommand(new Command(Strings.texts[45], Command.OK, 1));
        this.addCommand(new Command(Strings.texts[46], Command.EXIT, 1));
        this.setCommandListener(this);
    }

    public void commandAction (Command c, Displayable d) {
        // Commands are told apart by label, so the OK and exit texts must differ.
        if( c.getLabel().equals( Strings.texts[46] ) ) submitName( null );
        else if( c.getLabel().equals(Strings.texts[45]) ){
            String s = this.getString().toUpperCase();
            typed = "";
            for( int i=0; i<s.length(); i++){
                char ch = s.charAt(i);
                // For example, "ab?" becomes "AB " and keeps its length.
                if( allowedChars.indexOf(ch)!=-1 ) typed += ch;
                else typed += " ";
            }
            submitName( typed );
        }
    }

    private void submitName (String n) {
        midlet.showScreen( game );
        game.showMessage( n );
        midlet.showScreen( game );
    }
}
