/*
 * Runs the whole game on one MIDP Canvas. A worker thread started by startThread asks for a
 * repaint, waits until paint signals through frameLock, then sleeps to hold each frame near 110
 * ms. paint draws into an off-screen buffer and, based on screenState, calls one painter per
 * screen. Those painters also advance the game and switch screens through setScreen, which resets
 * the per-screen counter stateFrame. State 7 is a dispatcher that acts on pendingAction. Key
 * presses only set movement flags and step the player, while lane motion, collisions, scrolling
 * and level progress run inside paintGame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.MainMIDlet;

public class GameScreen extends Canvas implements Runnable, CommandListener {
	private final MainMIDlet midlet;
	
	private Image screenImage;
	private SpriteStrip player;
	private Image backBuffer;
	private Graphics backGraphics;
	private int slideOffset;
	private Thread gameThread = null;
	/**
	 * Selects the painter in paint: 0 score/intro, 1 play, 2 game over, 3 respawn delay, 4 scroll
	 * slide, 5 level summary, 6 wipe into play, 7 dispatcher.
	 */
	private int screenState = 0;
	/**
	 * Read by the state 7 dispatcher: -1 and -3 open the menu (without and with its pause flag),
	 * -2 starts the wipe into play, and any other value is used as the next screenState.
	 */
	private int pendingAction;
	/**
	 * The screen to restore when a menu is opened from the dispatcher.
	 */
	private int returnState;
	/**
	 * The logical drawing width, forced to 128 on narrow screens, while canvasWidth keeps the real
	 * width.
	 */
	public static int screenWidth;
	public static int screenHeight;
	// use real screen width for centering
	public static int canvasWidth;
	private static boolean threadStopped = false;
	private boolean failed;
	
	
	private Player musicPlayer;

	private LaneSet level;
	private CoinSpawner coinSpawner;
	
	public OptionsStore settings;
	
	/**
	 * Vertical offset added to level pixel coordinates to get screen coordinates, so it is zero or
	 * negative. scrollTarget is where paintGame wants it to be, and savedScrollY is its value at
	 * the start of the current game frame.
	 */
	public static int scrollY;
	public static int savedScrollY;
	public static int scrollTarget;
	public static boolean levelComplete;
	
	/**
	 * Player coordinates are kept in eighths of a pixel (shifted right by 3 for drawing). With
	 * 10-pixel lanes, one lane is 80 units, which is stepSize.
	 */
	private int playerX;
	private int playerY;	
	private int prevPlayerX;
	private int prevPlayerY;
	private int targetPlayerX;
	private int targetPlayerY;
	
	private int stepSize = 80;
	/**
	 * Smallest lane index reached this level. It starts at 9999 so the first counted move always
	 * scores.
	 */
	private int lowestRow;
	
	private int score;
	private int combo;
	
	/**
	 * Pose index passed to the sprite strip: 0 still or moving up, 1 down, 2 left, 3 right, 4
	 * blink, 5 and 6 the two death cases.
	 */
	private int moveState;
	
	private int levelIndex = 0;
	private int lives;
	private int worldIndex = 0;
		
	private boolean movingUp;
	private boolean movingDown;
	private boolean movingLeft;
	private boolean movingRight;

	private boolean paused;
	// screens narrower than 128 pixels are drawn into a 128 pixel wide buffer
	private boolean narrowScreen;
	private int panOffsetX;
	private ScoreStore remoteScores;
	private ScoreStore localScores;
	private BitmapFont smallFont;
	private BitmapFont hudFont;
	private boolean useOffscreen;
	private boolean skipFrameDelay;
	private boolean scaledNarrow;
	
	private int loadedLevel;
		
	/**
	 * Counts paints since the last setScreen. setScreen sets it to -1 and paint adds one after
	 * each painter, so a screen switched to from inside a paint first sees 0, and one switched to
	 * from a key or command event first sees -1.
	 */
	private int stateFrame;
	
	private boolean menuCommandAdded;
	
	private String[][] remoteScoreTable;
	private String[][] localScoreTable;
	
	private int textY;
	
	private int logoOffsetX = 0;
	private boolean startRequested;
	private boolean scoresSubmitted;
	private String statusMessage = null;
	private String pendingMessage;
	
	private long transitionStartTime;
	private WipeTransition transition;
	
	private int slideDistance;
	private int slideProgress;
	
	public int idleFrames;
	
	private boolean showSplash = true;
	
	private boolean redrawRequested;

	private boolean suspended;
	
	private int frameTicks = 0;
	
	private int tickerPhase;
	
	private int hudFrameCount = 0;
	private int prevLives;
	private int popupFrame;
		
	private String popupText;
	
	private int popupX;
	private int finishFrames;
	
	/**
	 * Monitor for the handshake between paint and the game thread: forceRedraw sets frameReady to
	 * 1 and waitForFrame consumes it back to 0.
	 */
	public Integer frameLock = new Integer(0);
	public int frameReady;
	private int fps;
	private int frameCount;
	private long fpsWindowStart;
	private Throwable lastError;
	
	/**
	 * A fixed table of 1000 pseudo-random values built from seed 0, so nextRandom yields the same
	 * sequence on every run.
	 */
	private static int[] randomTable = new int[1000];
	private static int randomIndex = 0;

	static {
		Random random = new Random(0);
		for (int i = 0; i < randomTable.length; i++) {
			int next = random.nextInt();
			// Negates negative draws so that table entries can be used with the remainder operator
			// without sign handling.
			if (next < 0)
				next = -next;
			randomTable[i] = next;
		}
	}
	
	/**
	 * Measures the canvas, creates both score stores and the fonts, and starts on the
	 * splash/dispatcher screen with pendingAction 0, so the dispatcher then moves to screen 0.
	 */
	public GameScreen(MainMIDlet midlet) {
		try {
			canvasWidth = screenWidth = getWidth();
			screenHeight = getHeight();

			remoteScores = new NetworkScoreStore(midlet, "http://scores.example/midp/hiscore/");
			
			localScores = new RecordScoreStore();
			
			// Screens narrower than 128 pixels get a 128-wide logical width. paintGame then pans
			// the back buffer with panOffsetX so that the player stays visible.
			narrowScreen = screenWidth < 128;
			if (narrowScreen) {
				screenWidth = 128;
				scaledNarrow = true;
			}	
			
			hudFont = new BitmapFont(loadImage("/hudfont2.png"), 5, 7, "0123456789ABCDX ", 0);
			smallFont = new BitmapFont(loadImage("/smallfont.png"), 5, 7, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!/(),.-:\u00c5\u00c4\u00d6\u00dc", 0);
			
			useOffscreen = true;
			
			settings = new OptionsStore();
			player = new SpriteStrip("/player.png", 10, 10, true);
			pendingAction = 0;
			setScreen(7);
			setFullScreenMode(true);
		} 
		catch (Throwable t) {
			logError(t);
		} finally {
			// Assigning the final field in finally sets it even when setup above throws and the
			// error is only logged.
			this.midlet = midlet;
		}
	}

	/**
	 * The soft command opens the plain menu from the score screen, is ignored during the wipe,
	 * dispatcher and slide screens, and otherwise opens the pause menu. Each route goes through
	 * state 7 so that the current frame is shown before the menu.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (screenState == 0) {
			returnState = screenState;
			pendingAction = -1;
			setScreen(7);
		} else if (screenState == 6
				|| screenState == 7
				|| screenState == 4) {
		} else {
			returnState = screenState;
			pendingAction = -3;
			setScreen(7);
		}
		
	}	
	
	/**
	 * Each call creates a new MIDI player from the resource name plus ".mid" and replaces
	 * musicPlayer, so stopMusic can only stop the most recent one. Any failure leaves the game
	 * silent.
	 */
	private void playSound(String filename) {
		if (settings.isSoundOn()) {
			try {
				musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename + ".mid"), "audio/midi" );
				musicPlayer.prefetch();
				musicPlayer.start();
			} catch (Throwable t) {
				
			}
		}
	}	

	public void stopMusic() {
		try {
			if (musicPlayer != null)
				musicPlayer.stop();
		} catch (Throwable t) {
			
		}
	}
	
	public void restartGame() {
		startWorld(0);
	}	
	
	/**
	 * Resets score, combo and lives. Setting loadedLevel to -1 makes initLevel build a fresh
	 * LaneSet even when levelIndex is already 0, and the dispatcher then shows screen 5, the level
	 * summary.
	 */
	public void startWorld(int worldIndex) {
		stopMusic();
		combo = 0;
		score = 0;
		levelIndex = 0;
		this.worldIndex = worldIndex;
		lives = 3;
		loadedLevel = -1;
		initLevel();
		pendingAction = 5;
		setScreen(7);
	}
	
	public void sizeChanged(int w, int h) {
		canvasWidth = w;
		screenWidth = narrowScreen ? 128 : w;		
		screenHeight = h;
	}
	
	/**
	 * A new level index builds its lanes and coin spawner and puts the player on the bottom lane.
	 * Repeating the loaded level (a respawn after death) instead moves the player down one lane at
	 * a time until it stands on a lane of type 4.
	 */
	public void initLevel() {
		if (loadedLevel != levelIndex) {
			level = new LaneSet(levelIndex, worldIndex);
			coinSpawner = new CoinSpawner(level, levelIndex);
			loadedLevel = levelIndex;
			lowestRow = 9999;
			playerY = (level.getLaneCount() - 1) * 10 * 8;
			
		} else {
			while (level.getLaneType(currentRow()) != 4)
				playerY += stepSize;
		}

		levelComplete = false;
		moveState = 0;
		playerX = 520;
		
		finishFrames = 0;
		
		// Scrolls so the player's lane sits at the bottom of the screen. For example, 30 lanes
		// give playerY 2320, or 290 pixels, and on a 160-pixel screen scrollY becomes 160 - 300 =
		// -140. Short levels clamp at 0.
		scrollTarget = scrollY = -(10+(playerY >> 3)) + screenHeight;
		if (scrollTarget > 0) {
			scrollTarget = 0;
			scrollY = 0;
		}
			
		targetPlayerX = playerX;
		targetPlayerY = playerY;
		movingLeft = false;
		movingRight = false;
		movingUp = false;
		movingDown = false;
	}

	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
		threadStopped = false;
	}

	public void stopThread() {
		gameThread = null;
		threadStopped = true;			
	}	
	
	/**
	 * sizeChanged runs on every paint so that the width and height statics follow orientation
	 * changes. The back buffer is created only once, on the first paint.
	 */
	public void paint(Graphics g) {
		sizeChanged(getWidth(), getHeight());
		try {		
			Graphics screenGraphics = g;
			
			// useOffscreen is set in the constructor, so all drawing goes to backBuffer, which is
			// then copied at panOffsetX to shift narrow screens sideways.
			if (!isDoubleBuffered() || scaledNarrow || useOffscreen) {
				if (backBuffer == null) {
					if (scaledNarrow) {
						backBuffer = Image.createImage(128, getHeight());
					} else {
						backBuffer = Image.createImage(screenWidth, screenHeight);
					}
					backGraphics = backBuffer.getGraphics();
				}
				g = backGraphics;	
			}
			
			switch (screenState) {
			case 0:
				paintIntro(g);
				break;
			case 1:
				paintGame(g);
				break;
			case 2:
				paintGameOver(g);
				break;
			case 3:
				paintLevelStart(g);
				break;
			case 4:
				paintSlideIn(g);
				break;
			case 5:
				paintNextLevel(g);
				break;
			case 6:
				paintTransition(g);
				break;
			case 7:
				paintTitle(g);
				break;
			}
			
			stateFrame++;
				
			if (!isDoubleBuffered() || scaledNarrow || useOffscreen) {	
				screenGraphics.drawImage(backBuffer, panOffsetX, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			// Signals the game thread waiting in waitForFrame that this frame is finished.
			forceRedraw();	
		} catch (Throwable t) {
			logError(t);
		}
	}
	
	/**
	 * Clearing screenImage makes the next painter load or build its own image. The garbage
	 * collection call frees the previous screen's image before that.
	 */
	public void setScreen(int screen) {
		skipFrameDelay = false;
		screenImage = null;
		screenState = screen;
		stateFrame = -1;
		System.gc();
	}

	/**
	 * Shows the logo and the scrolling score lists and handles name submission. A name set by
	 * showMessage is first shown as a wait message on frames -1 and 0, so it appears before the
	 * blocking save calls run on frame 1.
	 */
	private void paintIntro(Graphics g) throws Exception {
		skipFrameDelay = true;
		panOffsetX = 0;
		if (pendingMessage != null) {
			if (stateFrame <= 0) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				smallFont.drawText(Strings.texts[1], canvasWidth / 2 - smallFont.measureText(Strings.texts[1]) / 2, screenHeight / 2 - smallFont.getCharHeight() / 2, g);
				return;
			} else {
				try {
					if (localScores != null)
						localScores.save(score, pendingMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					if (remoteScores != null && settings.isInternetScores() && !scoresSubmitted) {
						remoteScores.save(score, pendingMessage);	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Clearing both tables makes the setup block below reload them in the background,
				// so the new entry shows up.
				remoteScoreTable = null;
				localScoreTable = null;
				pendingMessage = null;
			}
		}		
		
		// Runs on the first paint after setScreen. It loads the logo and lane images and starts a
		// thread that fills any missing score table. A failed remote load stores a status text and
		// sets scoresSubmitted, so later name entries skip the remote save.
		if (screenImage == null) {
			screenImage = loadImage("/logo.png");
			if (screenImage.getWidth() > canvasWidth)
				logoOffsetX = -(screenImage.getWidth() - canvasWidth) / 2; 
			Lane.loadImages();
		
			startRequested = false;
			final GameScreen game = this;
			
			if (remoteScoreTable == null || localScoreTable == null) {
				new Thread(new Runnable() {
					public void run() {
						if (game.localScoreTable == null) {
							try {
								if (game.localScores != null)
									game.localScoreTable = game.localScores.load();
							} catch (Exception e) {
							}
						}

						if (game.settings.isInternetScores() && game.remoteScoreTable == null) {
							try {
								if (game.remoteScores != null)
									game.remoteScoreTable = game.remoteScores.load();
							} catch (Exception e) {
								game.statusMessage = Strings.texts[2];
								game.scoresSubmitted = true;
							}	
						}
					}
				}).start();
			}

			textY = screenHeight;
			
			transition = new WipeTransition(screenWidth, screenHeight, 1, 0xffffff);
			transition.divisor = 1;
			
			if (!menuCommandAdded) {
				this.addCommand(new Command(Strings.texts[0], Command.OK, 1));
				this.setCommandListener(this);
				menuCommandAdded = true;
			}
		}
		
		int speed = 2;
		// Reveals the logo by interlacing: each frame copies speed rows from the top and from the
		// bottom, two pixels apart. On a 160-pixel screen this lasts 160 / 2 / 2 = 40 frames
		// before the full logo is drawn.
		if (stateFrame < screenHeight / 2 / speed) {
			for (int i = 0; i < speed; i++) {
				clipRegion(0, (stateFrame * 2) * speed + (i * 2), screenWidth, 1, g);
				g.drawImage(screenImage, logoOffsetX, 0, Graphics.TOP | Graphics.LEFT);

				int y1 = screenHeight - ((stateFrame * 2) * speed) + (i * 2);
				if (screenHeight % 2 == 0)
					y1++;
				clipRegion(0, y1, screenWidth, 1, g);
				g.drawImage(screenImage, logoOffsetX, 0, Graphics.TOP | Graphics.LEFT);
			}
			setFullClip(g);
		} else {
			setFullClip(g);
			g.drawImage(screenImage, logoOffsetX, 0, Graphics.TOP | Graphics.LEFT);

			if (screenHeight > screenImage.getHeight()) {
				g.setColor(0x000000);
				// fill the area below the logo
				g.fillRect(0, screenImage.getHeight(), screenWidth, screenHeight - screenImage.getHeight() + 2); 
			}
		}

		// After the reveal, textY moves up one pixel per frame. Rows are 2 * charHeight + 1 pixels
		// apart, and only rows inside the screen are drawn. Column 1 holds the name and column 0
		// the score, placed at x 200.
		if (remoteScoreTable != null || localScoreTable != null) {
			int y = textY;
			if (stateFrame > screenHeight / 2 / speed) {
				textY--;
			}
			
			if (textY <= screenHeight) {
				int padding = 200;

				if (settings.isInternetScores()) {
					if (remoteScoreTable != null) {
						smallFont.drawText(Strings.texts[3], canvasWidth / 2 - smallFont.measureText(Strings.texts[3]) / 2, y, g);
						y += 32;

						for (int row = 0; row < remoteScoreTable.length; row++) {
							if (y >= -smallFont.getCharHeight() && y <= screenHeight) {
								smallFont.drawText(remoteScoreTable[row][1], 3, y, g);
								smallFont.drawText(remoteScoreTable[row][0], padding, y, g);
							}
							y += smallFont.getCharHeight() * 2 + 1;
						}
						y += 30;
					} else {
						String s = Strings.texts[4];
						
						if (statusMessage != null)
							s = statusMessage;

						smallFont.drawText(s, 3, y, g);
						y += 20;
					}
				}
				
				if (localScoreTable != null) {
					smallFont.drawText(Strings.texts[5], canvasWidth / 2 - smallFont.measureText(Strings.texts[5]) / 2, y, g);
					y += 32;

					for (int row = 0; row < localScoreTable.length; row++) {
						if (y >= -smallFont.getCharHeight() && y <= screenHeight) {
							smallFont.drawText(localScoreTable[row][1], 3, y, g);
							smallFont.drawText(localScoreTable[row][0], padding, y, g);
						}
						y += smallFont.getCharHeight() * 2 + 1;
					}
				}
			}
			
			// Once the last row has scrolled above the top, textY goes back to the bottom, so the
			// lists loop.
			if (y < -smallFont.getCharHeight()) {
				textY = screenHeight;
			}
		}
		
		// A key press on this screen sets startRequested. The wipe then plays, and when paintFrame
		// returns false the dispatcher opens the menu.
		if (startRequested && transition.paintFrame(g) == false) {
			startRequested = false;
			returnState = screenState;
			setScreen(7);
			pendingAction = -1;
		}	
	}
	
	/**
	 * Called with the entered name. It goes to screen 0, where paintIntro saves it and reloads the
	 * tables.
	 */
	public void showMessage(String message) {
		pendingMessage = message;
		setScreen(0);
	}

	/**
	 * Shows the summary between levels. On frame 0 it renders a gradient with the level, score,
	 * combo and remaining lives into an off-screen image. It then reveals that image from all four
	 * edges, holds it for 3000 ms, plays a wipe and hands off to the dispatcher with action -2.
	 */
	private void paintNextLevel(Graphics g) throws Exception {
		skipFrameDelay = true;	
		if (screenImage == null) {
			screenImage = loadImage("/next_level.png");	
			panOffsetX = 0;
			transitionStartTime = -1;
			transition = new WipeTransition(screenWidth, screenHeight, 1, 0xffffff);
		}

		if (stateFrame == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			Image screen = Image.createImage(screenWidth, screenHeight);
			Graphics gLine = screen.getGraphics();

			int r = 47;
			int gg = 43;
			int b = 71;

			// Fills 3-pixel bands, each 2 steps brighter in every channel than the one above and
			// clamped at 255. The loop runs one band past the screen height so the last partial
			// band is also filled.
			for (int i = 0; i <= screenHeight / 3 + 1; i++) {
				gLine.setColor((r << 16) | (gg << 8) | b);
				gLine.fillRect(0, i * 3, screenWidth, 3);

				r += 2;
				gg += 2;
				b += 2;
				
				if (r > 0xff) {
					r = 0xff;
				}
				if (gg > 0xff) {
					gg = 0xff;
				}		
				if (b > 0xff) {
					b = 0xff;
				} 
			}

			int y = screenImage.getHeight() + 12;
			int lineHeight = 12;

			// Layout cases: below 100 pixels the heading image is centred vertically with tighter
			// lines, above 128 pixels the whole block is moved down by half the extra height, and
			// otherwise it is drawn near the top.
			if (screenHeight < 100) {
				y = screenHeight / 2 - screenImage.getHeight() / 2;
				lineHeight = smallFont.getCharHeight() + 2;
				gLine.drawImage(screenImage, canvasWidth / 2 - screenImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
				y += 10;
			} else if (screenHeight > 128) {
				int yoffs = (screenHeight - 128) / 2;
				y += yoffs;
				
				gLine.drawImage(screenImage, canvasWidth / 2 - screenImage.getWidth() / 2, 6 + yoffs, Graphics.TOP | Graphics.LEFT);
			} else {
				gLine.drawImage(screenImage, canvasWidth / 2 - screenImage.getWidth() / 2, 6, Graphics.TOP | Graphics.LEFT);
			}
			
			int x = 50;
			String s = Strings.texts[8];
			smallFont.drawText(s, canvasWidth / 2 - smallFont.measureText(s) / 2, y, gLine);
			y += lineHeight + 5;
			
			s = Strings.texts[9] + (levelIndex + 1);
			
			if (worldIndex > 0) {
				s += Strings.texts[10] + (worldIndex + 1);
			}
			
			smallFont.drawText(s, x, y, gLine);
			y += lineHeight;
			
			smallFont.drawText(Strings.texts[11] + score, x, y, gLine);
			y += lineHeight;
			
			if (combo > 0) {
				smallFont.drawText(Strings.texts[12] + combo, x - 6, y, gLine);
				y += lineHeight;
			}
			
			// Shows lives minus one, which matches the count shown in the HUD.
			smallFont.drawText((lives - 1) + Strings.texts[13], x, y, gLine); 
			y += lineHeight;
		
			screenImage = screen;

			System.gc();
		} else {
			// transitionStartTime stays -1 until the edge reveal is finished, so the 3000 ms hold
			// is measured from the moment the full summary appears.
			if (transitionStartTime != -1) {
				if (System.currentTimeMillis() - transitionStartTime >= 3000) {
					if (!transition.paintFrame(g)) {
						returnState = screenState;
						pendingAction = -2;
						setScreen(7);
					}				
					return;
				} else if (System.currentTimeMillis() - transitionStartTime >= 400) {

				}
			}

			// Each frame copies one row from the top and one from the bottom, plus one column from
			// the left and one from the right, advancing 2 pixels per frame.
			if (stateFrame < screenHeight / 2) {
				clipRegion(0, stateFrame * 2, screenWidth, 1, g);
				g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				int y1 = screenHeight - stateFrame * 2;
				if (screenHeight % 2 == 0)
					y1++;
				clipRegion(0, y1, screenWidth, 1, g);
				g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				clipRegion(stateFrame * 2, 0, 1, screenHeight, g);
				g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				int x2 = canvasWidth - stateFrame * 2;
				if(canvasWidth % 2 == 0)
					x2++;
				clipRegion(x2, 0, 1, screenHeight, g);
				g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				if (transitionStartTime == -1) {
					transitionStartTime = System.currentTimeMillis();
				}
				setFullClip(g);
				g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the game snapshot made by the dispatcher under the wipe. Setting stateFrame to 0 after
	 * setScreen makes paint raise it to 1, so paintGame skips the 100 warm-up lane ticks the
	 * snapshot already ran.
	 */
	private void paintTransition(Graphics g) {
		skipFrameDelay = true;
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if (transition.paintFrame(g)) {
			setScreen(1);
			stateFrame = 0;
		}
	}	

	/**
	 * Draws nothing, so the last game frame stays in the back buffer for about 20 frames before
	 * the player respawns through initLevel.
	 */
	private void paintLevelStart(Graphics g) {
		if (stateFrame > 20) {
			initLevel();
			setScreen(1);
		}
	}
	
	/**
	 * Animates a scroll to scrollTarget. The first frame renders two screens of lanes plus the
	 * player into a double-height image and places it one screen up. Each later frame moves it 4
	 * pixels until slideDistance is covered, so a 100-pixel scroll takes 25 frames.
	 */
	private void paintSlideIn(Graphics g) {
		setFullClip(g);
		if (stateFrame == 0) {
			skipFrameDelay = true;
			if (narrowScreen) {
				screenImage = Image.createImage(128, getHeight() * 2);
			} else {
				screenImage = Image.createImage(screenWidth, screenHeight * 2);
			}
			slideDistance = Math.abs(scrollTarget - scrollY);
			slideProgress = 0;
			
			scrollY += screenHeight;
					
			int startLane = -scrollY / 10;			
			int lanes = 1 + ((screenHeight * 2) / 10);
			
			Graphics g1 = screenImage.getGraphics();
						
			level.paintLanes(g1, startLane, startLane + lanes, false);
			
			paintPlayer(g1);

			slideOffset = -screenHeight;
		} else {
			slideOffset += 4;
			slideProgress += 4;
		}
		
		if (slideProgress >= slideDistance) {
			// Removes any overshoot past slideDistance, since the distance need not be a multiple
			// of 4.
			slideOffset += (slideDistance-slideProgress);	
			scrollY = scrollTarget;
			// Sets the state directly instead of using setScreen, so stateFrame keeps counting and
			// paintGame skips its frame-0 warm-up. redrawRequested forces a full lane repaint over
			// the slid image.
			screenState = 1;
			skipFrameDelay = false;
			redrawRequested = true;		
			movingLeft = false;
			movingRight = false;
			movingUp = false;
			movingDown = false;
		}
		
		g.drawImage(screenImage, 0, slideOffset, Graphics.TOP | Graphics.LEFT);
		
		if (slideProgress >= slideDistance) {
			screenImage = null;
			System.gc();
		}
	}
	
	/**
	 * Centres the 10-pixel sprite by subtracting half a step before converting to pixels. While
	 * the player stands still, the blink pose shows when idleFrames is 24 to 26, 48 to 50, and so
	 * on.
	 */
	private void paintPlayer(Graphics g) {
		if (!levelComplete) {
			int pose = moveState;
			
			if (pose != 0) {
				idleFrames = 0;
			} else {
				idleFrames++;
				// blink now and then while standing still
				if (idleFrames > 3 && (idleFrames / 3) % 8 == 0)
					pose = 4;
			}

			player.draw((playerX - stepSize / 2) >> 3, (playerY >> 3) + scrollY, pose, g);
		}
	}
	
	/**
	 * Acts both as the splash screen (the logo on its first use) and as a dispatcher that draws
	 * outlined text. On stateFrame 1 it acts on pendingAction, which is at least one paint after
	 * the screen was set, so the current image has been shown.
	 */
	private void paintTitle(Graphics g) throws Exception {
		String s = Strings.texts[14];

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		int x = getWidth() / 2 - g.getFont().stringWidth(Strings.texts[14]) / 2;
		int y = screenHeight / 2 - g.getFont().getHeight() / 2;

		if (showSplash) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);	
			if (screenImage == null)
				screenImage = loadImage("/gflogo.png");
			g.drawImage(screenImage, screenWidth / 2 - screenImage.getWidth() / 2, screenHeight / 2 - screenImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			
			g.setColor(0xffffff);
			g.drawString(s, x, screenHeight - 24, Graphics.TOP | Graphics.LEFT);
			
			s = "(C)2004 EXAMPLE GAMES";
			
			g.drawString(s, getWidth() / 2 - g.getFont().stringWidth(s) / 2, screenHeight - 12, Graphics.TOP | Graphics.LEFT);	
		} else {	
			g.setColor(0xffffff);		
			g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);	
			g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		}	
		
		if (stateFrame == 1) {
			// negative actions open the menu or start the level transition, others are screens
			if (pendingAction == -1) {
				screenState = returnState;
				midlet.showScreen(new GameMenu(midlet, this, false));
			} else if (pendingAction == -3) {
				screenState = returnState;
				midlet.showScreen(new GameMenu(midlet, this, true));			
			} else if (pendingAction == -2) {
				transition = new WipeTransition(screenWidth, screenHeight, 0, 0xffffff);
				setScreen(6);
				screenImage = Image.createImage(screenWidth, screenHeight);
				int oldFrame = stateFrame;			
				stateFrame = 0;
				paintGame(screenImage.getGraphics());
				stateFrame = oldFrame;
			} else {
				setScreen(pendingAction);
			}
			
			// After the first pass, the dispatcher text is covered with white. The splash flag is
			// cleared so that the logo appears only once.
			if (!showSplash) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				showSplash = false;
			}
		}
	}

	/**
	 * Shows the game-over image after 10 frames and plays a sound at frame 12. After frame 40 it
	 * asks for a name if either table has fewer than 10 rows or the score is at least that table's
	 * last score in column 0, and otherwise returns to screen 0.
	 */
	private void paintGameOver(Graphics g) {
		if (screenImage == null) {
			screenImage = loadImage("/gameover.png");
		}

		if (stateFrame == 12) {
			if (settings.isSoundOn())
				playSound("/looser");
		}
			  	
		if (stateFrame > 10) {
		  	if (screenImage != null) {
			  	setFullClip(g);
				g.drawImage(screenImage, canvasWidth / 2 - screenImage.getWidth() / 2 - panOffsetX, screenHeight / 2 - screenImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			
			if (stateFrame > 40) {
				if ((remoteScoreTable != null && remoteScoreTable.length < 10)
						|| (localScoreTable != null && localScoreTable.length < 10)
						|| (remoteScoreTable != null && score >= Integer.parseInt(remoteScoreTable[remoteScoreTable.length - 1][0]))
						|| (localScoreTable != null && score >= Integer.parseInt(localScoreTable[localScoreTable.length - 1][0]))) {
					midlet.showScreen(new NameEntryBox(midlet, this));
				} else {
					setScreen(0);
				}
			}
		}
	}

	public static void clipRegion(int _x, int _y, int _width, int _height, Graphics g) {
		g.setClip(_x, _y, _width, _height);
	}
	
	/**
	 * Also true while frameReady is still set by a paint the game thread has not yet consumed, so
	 * extra system paints do not advance lanes or collisions.
	 */
	private boolean isBusy() {
		return paused || suspended || frameReady != 0;
	}
	
	/**
	 * Runs one game frame: it adjusts scrolling, ticks the visible lanes, repaints the area where
	 * the player was, applies the surface under the player, then draws the player, HUD and
	 * end-of-level wipe. A needed scroll hands control to the slide screen and returns early.
	 */
	private synchronized void paintGame(Graphics g) throws Exception {
		savedScrollY = scrollY;
		int globalY = (playerY >> 3) + scrollY;
		
		/** Auto-snap to ladders */
		if ((globalY < 50 && isJustEnteredLadder() && (playerY >> 3) % 10 == 0)
				|| globalY <= 10) {
			scrollTarget = -((playerY >> 3) - (screenHeight - 10));
			
			if (isOnLadder()) {
				scrollTarget -= 10;
			}
		}

		// Limits scrolling to the level: 0 shows the top, and -laneCount * 10 + screenHeight shows
		// the bottom.
		if (scrollTarget > 0)
			scrollTarget = 0;

		if (scrollTarget < -level.getLaneCount() * 10 + screenHeight)
			scrollTarget = -level.getLaneCount() * 10 + screenHeight;

		if (scrollTarget != scrollY) {
			setScreen(4);
			return;
		}
		
		if (narrowScreen) {
			// Pans the 128-wide buffer in proportion to the player's pixel x. For example, a
			// 96-wide screen with the player at x 64 gives 64 * 100 / 128 = 50 percent of the
			// 32-pixel excess, so the offset is -16.
			panOffsetX = -(128 - canvasWidth) * ((playerX >> 3) * 100 / 128) / 100;
		}
		
		// On a screen's first game frame, the lanes are ticked 100 times so that moving lanes do
		// not start in their initial positions.
		if (stateFrame == 0) {
			for (int i = 0; i < 100; i++) 
				level.tickLanes(0, level.getLaneCount());
		}
		
		int startLane = -scrollY / 10;			
		int lanes = 1 + (screenHeight / 10);
		
		if (!isBusy()) {
			level.tickLanes(startLane, startLane + lanes);
		}	
		
		if (worldIndex > 0) {
			coinSpawner.spawnRow(playerX >> 3, playerY >> 3);
		}

		// Erases the sprite at its previous position by redrawing the lanes under it. The lanes
		// can then be painted incrementally when neither the scroll nor a redraw request has
		// changed anything.
		paintTiles(prevPlayerX - stepSize / 2 >> 3, prevPlayerY >> 3, 10, 10, g);
		paintPopup(g);
		level.paintLanes(g, startLane, startLane + lanes, stateFrame != 0 && scrollY == savedScrollY && !redrawRequested);
		redrawRequested = false;		
			
		// Reaching any lane above index 4 finishes the level. The win sound plays once, and
		// finishFrames counts frames toward the closing wipe.
		if (currentRow() < 4) {
			if (!levelComplete) {
				if (settings.isSoundOn())
					playSound("/winner");	
				levelComplete = true;
			}
			
			finishFrames++;
		}

		if (!isBusy() && !levelComplete) {
			// playerX is limited to 0 to 239 pixels, in eighth-pixel units.
			if (playerX < 0) {
				playerX = 0;
			}
			if (playerX > 240 * 8) {
				playerX = 239 * 8;
			}		
			
	    	// Tutorial popups in the first level appear when the integer playerY / 10 equals these
	    	// values.
	    	if (levelIndex == 0 && worldIndex == 0 && (playerY / 10) == 184) {
	    		showPopup(Strings.texts[15]);
			}

	    	if (levelIndex == 0 && worldIndex == 0 && (playerY / 10) == 256) {
	    		showPopup(Strings.texts[16]);
			}

			int lane = currentRow();

			if (lane != -1) {

				// The surface query returns either a horizontal drift to add or one of these
				// marker values: -2000 and -3000 kill the player with different poses, -4000
				// awards a coin, and -1000 has no effect.
				int dx = level.getSurfaceAt(lane, playerX);

				if (dx == -2000) {
					moveState = 6;
					onPlayerDeath();
				} else if (dx == -4000) {
					score += 50;
					combo++;
					// An extra life comes at a combo of 20, or at 10 when only one life is left,
					// and then the combo resets.
					if (combo >= 20 || (combo >= 10 && lives == 1)) {
						lives++;
						combo = 0;
						showPopup(Strings.texts[17]);
					}
				} else if (dx == -3000) {
					moveState = 5;
					onPlayerDeath();
				} else if (dx == -1000) {
									
				} else {
					playerX += dx;
					targetPlayerX += dx;
				}
			}
		}
	
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		
		paintPlayer(g);

		paintHud(g, true);
		
		if (finishFrames == 20) {
			transition = new WipeTransition(screenWidth, screenHeight, 1, 0xffffff);
			transition.divisor = 1;
		}
		
		// 20 frames after finishing, the wipe starts. When paintFrame returns false, advanceLevel
		// loads the next level.
		if (finishFrames >= 20 && !transition.paintFrame(g)) {
			advanceLevel();
		}
	
	}
	
	/**
	 * On the 25th frame after a popup appears, this repaints the lane rows under its text and
	 * clears it. The rows are found in level coordinates by removing scrollY from the popup's
	 * screen position.
	 */
	private void paintPopup(Graphics g) {
		if (popupFrame == 25 && popupText != null) {
			paintTiles(popupX, screenHeight / 2 - scrollY - 4, smallFont.measureText(popupText), smallFont.getCharHeight() + 4, g);
			popupText = null;
		}
	}

	/**
	 * Builds the HUD text from the score, the lives shown as lives minus one, and the combo. It is
	 * drawn with the HUD font and framed in grey. With one life or fewer, the lives part blinks:
	 * tickerPhase cycles 0 to 8 and is blank while 4 or below. prevLives is updated only at the
	 * end, so the HUD shows the previous frame's lives.
	 */
	private void paintHud(Graphics g, boolean antiCrime) {
		String hud = "" + score;
		
		if (prevLives <= 1 && tickerPhase <= 4) {
			hud += "    ";
		} else {
			hud += " AB" + (prevLives - 1);
		}	

		if (prevLives > 1) {
			tickerPhase = 5;
		} else {
			tickerPhase++;
			if (tickerPhase > 8)
				tickerPhase = 0;
		}
		
		if (combo > 0) {
			hud += " CD" + combo;
		}
		
		int bw = hudFont.measureText(hud);
		int bx = screenWidth / 2 - bw / 2;
		int by = 2;
		
		hudFont.drawText(hud, bx, by, g);
		
		g.setColor(0x888888);
		g.drawRect(bx - 1, by - 1, bw + 1, 8);
		
		hudFrameCount++;

		if (popupFrame < 25 && popupText != null)
			smallFont.drawText(popupText, popupX, screenHeight / 2 - 4, g);
		popupFrame++;
		setFullClip(g);

		prevLives = lives;
	}

	/**
	 * A repeated request for the text already shown is ignored, so the timer is not restarted on
	 * each frame the player stands on a trigger row. The x position is centred in the visible part
	 * of a panned buffer.
	 */
	private void showPopup(String text) {
		if (!text.equals(popupText)) {
			popupText = text;
			popupX = -panOffsetX + canvasWidth / 2 - smallFont.measureText(popupText) / 2;    		
			popupFrame = 0;
		}
	}		
	
	/**
	 * Moves to the next level, wrapping into the next world. From world 2 on, each world has fewer
	 * levels, with at least 2. For example, 8 data rows give level indices 0 to 7, and world 3
	 * gives 0 to 5.
	 */
	private void advanceLevel() throws Exception {
		levelIndex++;
		
		int max = DataTable.rows.length - 1;

		if (worldIndex >= 2)
			max -= worldIndex - 1;
		if (max < 1)
			max = 1;
		
		if (levelIndex > max) {
			levelIndex = 0;
			worldIndex++;
		}
		settings.setUnlockedLevel(worldIndex);
		initLevel();
		setScreen(5);
	}

	/**
	 * Makes one move per key press. Left and right are ignored on ladder lanes. Up is allowed from
	 * a type 2 lane, into a lane that is not type 2, or where the surface above has an absolute
	 * value below 800. Down is allowed only while the player is more than one step above the
	 * bottom of the view. With countScore set, each new highest lane adds 10 points.
	 */
	private synchronized void updatePlayer(boolean countScore) {
		if (paused || suspended || levelComplete)
			return;		

		if (movingRight) {
			moveState = 3;

			if (!isOnLadder()) {
				playerX += stepSize;									
			}
		} else if (movingLeft) {
			moveState = 2;

			if (!isOnLadder()) {
				playerX -= stepSize;
			}
		} else if (movingUp) {		
			int upRow = rowAt(-stepSize);
			
			if (level.getLaneType(currentRow()) == 2 || level.getLaneType(upRow) != 2 || Math.abs(level.getSurfaceAt(upRow, playerX)) < 800) {
				moveState = 0;
				movePlayer(-stepSize);
			}
		} else if (movingDown) {
			moveState = 1;
			if (playerY >> 3 < -scrollY + screenHeight - (stepSize >> 3)) {
				movePlayer(stepSize);		
			}
		} 
		
		if (countScore) {
			int row = (playerY >> 3) / 10;
			
			if (row < lowestRow) {
				lowestRow = row;
				score += 10;
			}
		}
		
	}

	/**
	 * Moves vertically by dy only if the target lane exists and getSnapOffset does not return
	 * -10000. The returned pixel shift is applied to x in eighth-pixel units.
	 */
	private void movePlayer(int dy) {
		int targetRow = rowAt(dy);
		
		if (targetRow != -1) {
			int dx = level.getSnapOffset(targetRow, playerX >> 3,  stepSize >> 4);

			if (dx != -10000) {
				playerY += dy;
				playerX += dx << 3;
			}
		}
	}

	private boolean isJustEnteredLadder() {
		int curLaneType = level.getLaneType(currentRow());
		int prevLaneType = level.getLaneType(currentRow() - 1);
		
		return (curLaneType == 3 || curLaneType == 4) && (prevLaneType != 3 && prevLaneType != 4);
	}
	
	/**
	 * Redraws every lane row that overlaps a rectangle given in level pixels. For example, y 140
	 * with height 11 covers rows 14 and 15, because a height that is not a multiple of 10 adds one
	 * more row.
	 */
	private void paintTiles(int x, int y, int width, int height, Graphics g){
		int lane1 = y / 10;
		int lane2 = (y + height) / 10;
		
		if (lane1 == lane2 || height % 10 != 0)
			lane2++;
		
		for (int i = lane1; i < lane2; i++) {
			paintTileRow(i, x, width, g);
		}
	}

	private void paintTileRow(int row, int x, int width, Graphics g) {
		level.drawLaneRow(row, x, width, g);
	}
	
	/**
	 * Losing the last life leads to game over. Otherwise the respawn delay screen restarts the
	 * same level.
	 */
	private void onPlayerDeath() {
		lives -= 1;

		if (lives <= 0)
			setScreen(2);
		else
			setScreen(3);
	}
	
	private int currentRow() {
		return rowAt(0);		
	}
	
	/**
	 * Returns the lane index at the player's y plus dy (in eighth-pixel units), or -1 outside the
	 * level.
	 */
	private int rowAt(int dy) {
		int row = ((playerY + dy) >> 3) / 10;

		if (row != -1 && (row < 0 || row >= level.getLaneCount()))
			row = -1;
				
		return row;
	}
	
	public void forceRedraw() {
		synchronized (frameLock) {
			frameReady = 1;
			frameLock.notifyAll();		
		}
	}
	
	/**
	 * Blocks the game thread until paint calls forceRedraw, then clears the flag so each wait
	 * matches one finished paint.
	 */
	public void waitForFrame() {
		synchronized (frameLock) {
			while (frameReady <= 0) {
				try {
					frameLock.wait();
				} catch (InterruptedException e) {
					
				}
			}
			
			frameReady = 0;			
		}
	}
	
	/**
	 * Runs until stopThread replaces gameThread. Each pass repaints synchronously, waits for the
	 * paint handshake, then sleeps for the rest of 110 ms, or 5 ms on screens that set
	 * skipFrameDelay. The fps value is recomputed every 2 seconds.
	 */
	public void run() {
		try {
			Thread thisThread = Thread.currentThread();
	
			fpsWindowStart = System.currentTimeMillis();
			frameCount = 0;
			
			while (thisThread == gameThread) {
				long t0 = System.currentTimeMillis();
				repaint();
				serviceRepaints();		
				waitForFrame();	
	
				int sleep = (int) (110 - (System.currentTimeMillis() - t0));
		
				if (skipFrameDelay)
					sleep = 0;
		
				if (sleep < 5)
					sleep = 5;
				
				Thread.sleep(sleep);
	
				if (lastError != null)
					break;
				
				if (System.currentTimeMillis() - fpsWindowStart > 2000) {
					fps = (int) ((frameCount * 1000) / (System.currentTimeMillis() - fpsWindowStart));	
					
					fpsWindowStart = System.currentTimeMillis();
					frameCount = 0;
				}
				
				frameCount++;
			}
		} catch (Throwable t) {
			logError(t);
		}
	}
	
	public void keyPressed(int keyCode) {	
		try {
			int gameAction = getGameAction(keyCode);
		
			char chCode = (char) keyCode;

			// The hash key prints memory use and the current fps.
			if (chCode == '#') {
				System.gc();
				System.out.println("total: " + Runtime.getRuntime().totalMemory());
				System.out.println("free: " + Runtime.getRuntime().freeMemory());
				System.out.println("used: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				System.out.println("fps: " + fps);

				return;
			} else if (screenState != 6 && screenState != 7 && screenState != 0 && screenState != 4
				&& (chCode == '5' || keyCode == -6 || keyCode == -7 || keyCode == 22 || keyCode == 21) ) {								
				returnState = screenState;
				pendingAction = -3;
				setScreen(7);			
			} else if (screenState == 1) {	
				if (chCode == '6' || gameAction == Canvas.RIGHT || keyCode == -14) {
					movingRight = true;															
				} else if (chCode == '4' || gameAction == Canvas.LEFT || keyCode == -5) {
					movingLeft = true;
				} else if (chCode == '2' || gameAction == Canvas.UP || keyCode == -13) {
					movingUp = true;
				} else if (chCode == '8' || gameAction == Canvas.DOWN || keyCode == -15) {
					movingDown = true;
				} 

				// Flags set above are used once here, so each press moves one step. keyReleased
				// clears them, and the slide screen also clears them when it finishes.
				updatePlayer(true);							
			} else if (screenState == 0) {
				startRequested = true;
			}
		} catch (Throwable t) {
			logError(t);
		}
	}	

	public void signalRedraw() {
		redrawRequested = true;
	}
	
	public void keyReleased(int keyCode) {	
		int gameAction = getGameAction(keyCode);
	
		char chCode = (char) keyCode;	

		if (screenState == 1) {
			if (chCode == '6' || gameAction == Canvas.RIGHT || keyCode == -14) {
				movingRight = false;			
			} else if (chCode == '4' || gameAction == Canvas.LEFT || keyCode == -5) {
				movingLeft = false;
			} else if (chCode == '2' || gameAction == Canvas.UP || keyCode == -13) {
				movingUp = false;					
			} else if (chCode == '8' || gameAction == Canvas.DOWN || keyCode == -15) {
				movingDown = false;
			}
		}	
		
		if (chCode == '#') {
			failed = false;
		}
	}
	
	private boolean isOnLadder() {
		return level.getLaneType(currentRow()) == 3;
	}
	
	/**
	 * Marks the failure and prints the trace. Callers continue afterwards.
	 */
	private void logError(Throwable t) {
		failed = true;
		t.printStackTrace();
	}
	
	public static void setFullClip(Graphics g) {
		// Clips to twice the screen height so that the double-height slide image can be drawn in
		// full.
		g.setClip(0, 0, screenWidth, screenHeight * 2);
	}

	/**
	 * Returns null when the resource cannot be loaded.
	 */
	public static Image loadImage(String resourcePath) {
		Image img = null;
		try {
			img = Image.createImage(resourcePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}	

	/**
	 * Restarts the summary and score screens from their first frame. They rebuild their images
	 * because setScreen clears screenImage.
	 */
	public void resumeScreen() {
		if (screenState == 5)
			setScreen(5);
		
		if (screenState == 0)
			setScreen(0);
		
	}

	/**
	 * Cycles through the table, wrapping to the start after 1000 calls.
	 */
	public static int nextRandom() {
		if (randomIndex >= randomTable.length)
			randomIndex = 0;
		
		return randomTable[randomIndex++];
	}
}
