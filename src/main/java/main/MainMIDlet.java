package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet class that starts everything going
 *
 */
public class MainMIDlet extends MIDlet {

   /**
    * Reference to the game screen
    */
   private final GameScreen game;

   /**
    * Reference to this instance
    */
   public static MainMIDlet instance;

   /**
    * Have we started?
    */
   public boolean started = false;

   /**
    * Construct MIDlet
    * <p>
    * Stores the instance and creates the game screen
    */
   public MainMIDlet () {
      // Set before the game screen is built, so the static reference is already valid while that
      // construction runs.
      instance = this;
      game = new GameScreen(this);
   }

   /*
    * MIDlet lifecycle methods
    */

   public void startApp () {
      //bring in the game
      showScreen(game);

      //redraw on first start
      if (!started) game.forceRedraw();

      //and get the game running
      game.startThread();

      // startApp runs again after every pauseApp, so this flag limits the forced redraw to the
      // first start.
      started = true;
   }

   public void showScreen(Displayable d) {
      Display.getDisplay(this).setCurrent(d);
   }

   /**
    * The thread is stopped on pause and started again by startApp.
    */
   public void pauseApp () {
      game.stopThread();
   }

   public void destroyApp (boolean unconditional) {
      game.stopThread();
   }

   public void exit () {
      // notifyDestroyed does not call destroyApp, so the thread is stopped here first.
      destroyApp(false);
      notifyDestroyed();
   }

}
