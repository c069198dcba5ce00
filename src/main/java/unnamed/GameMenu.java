/*
 * Builds the main menu list and its sub-screens, and routes the commands of all of them through
 * one commandAction that tells the screens apart by identity. Main menu entries are matched by
 * their label text from Strings.texts, because which entries exist depends on inGame. Choices lead
 * to MainMIDlet.showScreen, to GameScreen calls that start, restart or resume play, or to
 * OptionsStore setters. confirmForm is shared by the new game and end game entries, with
 * confirmingEndGame recording which one opened it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import main.MainMIDlet;

public class GameMenu extends List implements CommandListener {

    private MainMIDlet midlet;
    private GameScreen game;
    private Form instructionsForm;
    private Form aboutForm;
    private List optionsList;
    private List soundList;
    private List levelList;
    private List internetList;
    
    private Form confirmForm;
    
    private int levelCount;
    
    private boolean inGame, confirmingEndGame;
    
    private static String emptyText = "";
    
    public GameMenu(MainMIDlet midlet, GameScreen game, boolean inGame) {
        super(Strings.texts[18], List.IMPLICIT);
        
        // The two in-game entries (texts 19 and 20) are added first only while a game is running,
        // which shifts the indices of every later entry.
        if (inGame)
            this.append(Strings.texts[19], null);
        if (inGame)
            this.append(Strings.texts[20], null);

        this.append(Strings.texts[21], null);
        this.append(Strings.texts[22], null);
        this.append(Strings.texts[23], null);
        this.append(Strings.texts[24], null);
        this.append(Strings.texts[25], null);
        
        this.midlet = midlet;
        this.game = game;
        this.inGame = inGame;
        // The unlocked level counts from zero, so a stored value of 2 gives three selectable
        // levels.
        levelCount = game.settings.getUnlockedLevel()+1;
        applyStyle(this);
        addBackCommand(this);
        setCommandListener(this);
        
        
        // instructionsForm
        instructionsForm = new Form(Strings.texts[26]);
        instructionsForm.append(new StringItem(emptyText, Strings.texts[27]));
        applyStyle(instructionsForm);
        addBackCommand(instructionsForm);
        instructionsForm.setCommandListener(this);
        
        // aboutForm
        aboutForm = new Form(Strings.texts[24]);
        aboutForm.append(new StringItem(Strings.texts[28]+" ", Strings.texts[29]));
        applyStyle(aboutForm);
        addBackCommand(aboutForm);
        aboutForm.setCommandListener(this);
        
        // optionsList
        optionsList = new List(Strings.texts[22], List.IMPLICIT, new String[]{Strings.texts[30], Strings.texts[31]}, new Image[]{null, null});
        applyStyle(optionsList);
        addBackCommand(optionsList);
        optionsList.setCommandListener(this);
        
        // soundList
        soundList = new List(Strings.texts[30], List.IMPLICIT, new String[]{Strings.texts[32], Strings.texts[33]}, new Image[]{null, null});
        applyStyle(soundList);
        addBackCommand(soundList);
        soundList.setCommandListener(this);
        
        // internetList
        internetList = new List(Strings.texts[31], List.IMPLICIT, new String[]{Strings.texts[32], Strings.texts[33]}, new Image[]{null, null});
        applyStyle(internetList);
        addBackCommand(internetList);
        internetList.setCommandListener(this);
        
        // levelList
        levelList = new List(Strings.texts[21], List.IMPLICIT);
        // Levels 0 to 2 use their own labels (texts 34 to 36), and later levels get text 37 plus
        // the one-based number, e.g. index 3 shows text 37 followed by 4.
        for (int i = 0; i < levelCount; i++)
            if (i==0)
                levelList.append(Strings.texts[34], null);
            else if (i==1)
                levelList.append(Strings.texts[35], null);
            else if (i==2)
                levelList.append(Strings.texts[36], null);
            else levelList.append(Strings.texts[37]+(i+1), null);
        applyStyle(levelList);
        addBackCommand(levelList);
        levelList.setCommandListener(this);
        
        // confirmForm
        confirmForm = new Form(Strings.texts[38]);
        confirmForm.append(new StringItem("", Strings.texts[39]));
        // confirmForm gets its own OK and cancel commands instead of the shared back command, and
        // it is not passed to applyStyle.
        confirmForm.addCommand(new Command(Strings.texts[40], Command.OK, 1));
        confirmForm.addCommand(new Command(Strings.texts[41], Command.BACK, 1));
        confirmForm.setCommandListener(this);

    }
    
    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            
            // The back command carries text 42, so pressing it on the main list resumes play.
            if (c.getLabel().equals(Strings.texts[42]))
                continueGame();
            else {
                // The selection is matched by label rather than by index because in game the list
                // has two extra leading entries.
                String label = this.getString(this.getSelectedIndex());
                if (Strings.texts[19].equals(label))
                    continueGame();
                else if (Strings.texts[21].equals(label))
                    if (inGame) {
                        // During a game, picking text 21 asks for confirmation first, with the
                        // flag false so that OK starts a new game.
                        confirmingEndGame = false;
                        midlet.showScreen(confirmForm);
                    } else
                        startNewGame();
                else if (Strings.texts[20].equals(label)) {
                    // Text 20 also goes through confirmForm, but it marks the request as ending
                    // the game.
                    confirmingEndGame = true;
                    midlet.showScreen(confirmForm);
                }
                else if (Strings.texts[22].equals(label))
                    midlet.showScreen(optionsList);
                else if (Strings.texts[23].equals(label))
                    midlet.showScreen(instructionsForm);
                else if (Strings.texts[24].equals(label))
                    midlet.showScreen(aboutForm);
                else if (Strings.texts[25].equals(label))
                    midlet.exit();
            }
        } else if (d == instructionsForm) {
            // back button pressed
            midlet.showScreen(this);
        } else if (d == aboutForm) {
            // back button pressed
            midlet.showScreen(this);
        } else if (d == confirmForm) {
            if (Strings.texts[40].equals(c.getLabel())) {
                // OK either sets the game to screen 0 and shows it, or starts a new game,
                // depending on which entry opened the form.
                if (confirmingEndGame) {
                    game.setScreen(0);
                    continueGame();
                } else
                    startNewGame();
            } else if (Strings.texts[41].equals(c.getLabel())) {
                midlet.showScreen(this);
            }
        } else if (d == optionsList) {
            if (Strings.texts[42].equals(c.getLabel()))
                // back button pressed
                midlet.showScreen(this);
            else {
                // Before a yes/no list is shown, its selection is set from the current setting:
                // index 0 for on and 1 for off.
                switch(optionsList.getSelectedIndex()) {
                    case 0: // Sound
                        if (game.settings.isSoundOn())
                            soundList.setSelectedIndex(0, true);
                        else
                            soundList.setSelectedIndex(1, true);
                        midlet.showScreen(soundList);
                    break;
                    case 1: // Internet scores
                        if (game.settings.isInternetScores())
                            internetList.setSelectedIndex(0, true);
                        else
                            internetList.setSelectedIndex(1, true);
                        midlet.showScreen(internetList);
                    break;
                }
            }
        } else if (d == internetList) {
            // Any command on this list, back included, applies the selected entry before returning
            // to the options list. Failures from the setter are swallowed.
            switch (internetList.getSelectedIndex()) {
                case 0:
                    try { game.settings.setInternetScores(true); }
                    catch (Exception ex) {}
                break;
                case 1:
                    try { game.settings.setInternetScores(false); }
                    catch (Exception ex) {}
                break;
            }
            midlet.showScreen(optionsList);
        } else if (d == soundList) {
            // Works the same way as the internet list: the selected entry is applied on any
            // command, then the options list is shown.
            switch (soundList.getSelectedIndex()) {
                case 0:
                    try { game.settings.setSoundOn(true); }
                    catch (Exception ex) {}
                break;
                case 1:
                    try { game.settings.setSoundOn(false); }
                    catch (Exception ex) {}
                break;
            }
            midlet.showScreen(optionsList);
        } else if (d == levelList) {
            if (Strings.texts[42].equals(c.getLabel()))
                // back button pressed
                midlet.showScreen(this);
            else {
                // The entry's index in levelList is passed straight to startWorld as the level
                // number.
                game.startWorld(levelList.getSelectedIndex());
                midlet.showScreen(game);
            }
        }
    }
    
    private void startNewGame() {
        // With only one unlocked level there is nothing to choose, so restartGame is used instead
        // of showing the level list.
        if (levelCount == 1) {
            // there isn't any level to be selected
            game.restartGame();
            midlet.showScreen(game);
        } else {
            // select a level to play
            midlet.showScreen(levelList);
        }
    }
    
    private void continueGame() {
        game.forceRedraw();
        game.resumeScreen();
        midlet.showScreen(game);
    }
    
    /**
     * Has an empty body, so it changes no screen's look. It is called on every screen except
     * confirmForm.
     */
    private void applyStyle(Displayable d) {
    }
    
    private void addBackCommand(Displayable d) {
        // Each screen gets its own back Command labelled with text 42, and commandAction
        // recognises it by that label, not by the instance.
        Command back = new Command(Strings.texts[42], Command.BACK, 1);
        d.addCommand(back);
    }
}
