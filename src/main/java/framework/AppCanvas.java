/*
 * Runs a MIDP game canvas: a background thread created in startGame loops at a fixed frame rate,
 * and each frame it reads the key fields that keyPressed and keyReleased fill in, calls
 * handleInput, updateState and repaint, and steps the ResourceLoader while a load is pending. All
 * three of those calls, and exitState and enterState, switch on a numeric state that changeState
 * sets. initScreen enters state -1, the first update moves to the sound-choice splash (1002), and
 * that leads to the logo sequence (1000). The logo sequence ends in state 0, or in the demo menu
 * (1004) in demo mode. The class also keeps at most one MIDI player loaded, saves byte records to
 * a record store and falls back to in-memory defaults, and opens URLs through the platform.
 */
package framework;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import framework.util.TextBox;
import framework.util.TextRenderer;
import project.GameScreen2;

public abstract class AppCanvas extends Canvas implements Runnable {
   public TextRenderer textRenderer;
   /**
    * Static, so every canvas in the process shares one instance.
    */
   private static GameScreen2 projectData = null;

   /**
    * Creates the shared instance on the first call and returns that same instance on later calls.
    */
   public static final GameScreen2 getProjectData() {
      if (projectData == null) {
         projectData = new GameScreen2();
      }

      return projectData;
   }

   /**
    * While true, the loop skips handleInput and updateState but still repaints when needsRepaint
    * is set.
    */
   public boolean hidden;
   /**
    * Target milliseconds per frame. initScreen sets it before the thread starts, and run,
    * adjustDelay and updateLoading all divide by it.
    */
   protected long frameInterval;
   public MIDlet midlet;
   /**
    * Holds three things in turn: the frame's start time, then its elapsed time, then the expected
    * wake-up time (now plus sleep), so the next frame can measure how late it woke.
    */
   private long lastFrameTime;
   /**
    * Milliseconds of lateness still owed. Late wake-ups and sleeps forced up to 10 ms add to it,
    * and adjustDelay pays it back by shortening later sleeps.
    */
   private int timeBudget;
   private boolean running;
   /**
    * True only while paint runs. The loop waits for it to clear, for at most three half-frame
    * sleeps.
    */
   private boolean painting;
   public ResourceLoader resources;
   /**
    * Per-state frame counter, reset by initLogo and initSplash. The logo timeline is keyed to its
    * values.
    */
   public int frameCount;
   public boolean menuToggle;
   protected int loadingFill;
   /**
    * Set by resumeGame so the looping track starts again on the loop thread, not in the showNotify
    * callback.
    */
   public boolean musicRestartPending = false;
   /**
    * Set when starting a player throws. While it stays set, the loop retries the looping track
    * each frame, but only when isBusy returns false.
    */
   public boolean musicFailed = false;
   public String version;
   public String loadingText;
   public String exitText;
   public boolean cheatEnabled;
   public boolean demoMode;
   public boolean moreGamesEnabled;
   public String moreGamesName;
   public String moreGamesUrl;
   public boolean exitAfterConnect = true;
   /**
    * Demo time left in milliseconds. updateLoading sets it from DemoTime, and the loop sends the
    * game to the expiry menu once it is zero or less.
    */
   public long timeLeft;
   /**
    * 0 draws the demo timer at the left, 1 centres it, and any other value puts it at the right.
    */
   public byte timerAlign = 0;
   public String demoUrl;
   /**
    * Texts of resource 0. The demo menu picks one by phase.
    */
   private String[] loadedStrings;
   public int screenWidth;
   public int screenHeight;
   public boolean needsRepaint;
   public Font font;
   public int fontHeight;
   /**
    * -1 means no key. The key callbacks write this on the UI thread, and the loop consumes it each
    * frame.
    */
   public int pressedKey;
   public int releasedKey;
   /**
    * The game key currently down, or -1. A release clears it only if the released key matches.
    */
   public int heldKey;
   /**
    * Set on the first frame where a key is only held, with no new press or release. From then on
    * the held key keeps calling handleInput each frame.
    */
   private boolean keyHeld;
   /**
    * drawSoftKeys reads these: -1 draws nothing, 0 and 4 draw sprite frames, 1 draws the left
    * image; on the right, 3 draws the image and 5 a sprite frame.
    */
   public int leftSoftAction;
   public int rightSoftAction;
   protected boolean useGameActions = true;
   /**
    * -1 is the blank start, 1002 the splash, 1000 the logo sequence and 1004 the demo menu. Any
    * other value does nothing in the dispatch methods here.
    */
   public int state;
   /**
    * paint draws from this, not from state. changeState holds it at -2 (no case matches) while
    * states are switched.
    */
   public int renderState;
   TextResource textScene;
   public Image logoImage;
   protected TextBox firstLayer;
   protected TextBox secondLayer;
   /**
    * Picks the demo menu text and soft keys: 0 is the intro, 1 is set by requestExit in demo mode,
    * and 2 marks the expired demo.
    */
   public int phase = 0;
   private Image leftSoftkeyImage;
   private Image rightSoftkeyImage;
   private Player musicPlayer;
   /**
    * Ten slots, indexed by track number, so track indices must be 0 to 9.
    */
   private Object[] musicPlayers = null;
   /**
    * Last track played or looped. pauseGame releases it, and resumeGame reloads it.
    */
   private int musicIndex;
   public boolean soundEnabled = false;
   private boolean musicLooping = false;
   /**
    * Default record contents. Index i matches record ID i+1 in the store, and these seed a new
    * store.
    */
   public byte[][] records;

   /**
    * While this returns true, turning sound on plays track 0 once, and a track that failed to start
    * is not retried.
    */
   public abstract boolean isBusy();

   /**
    * Gets the shared loader, and creates a text renderer if none is set.
    */
   public AppCanvas() {
      this.running = false;
      this.resources = ResourceLoader.getInstance();
      if (this.textRenderer == null) {
         this.textRenderer = new TextRenderer();
      }

   }

   /**
    * The first call sets up the screen and starts the loop thread; later calls only resume.
    * initScreen runs before the thread starts, so frameInterval is already non-zero when the loop
    * divides by it.
    */
   public final void startGame(MIDlet parent) {
      try {
         if (!this.running) {
            this.midlet = parent;
            this.initScreen();
            Display.getDisplay(parent).setCurrent(this);
            this.running = true;
            this.hidden = false;
            this.painting = false;
            Thread parentThread;
            (parentThread = new Thread(this)).start();
         } else {
            this.resumeGame();
         }
      } catch (RuntimeException e) {
      }

   }

   /**
    * Releasing the player frees the track while hidden, and resumeGame loads it again.
    */
   public void pauseGame() {
      this.hidden = true;
      if (this.soundEnabled) {
         this.stopMusic();
         this.releaseMusic(this.musicIndex);
      }

   }

   public final void resumeGame() {
      // Only a looping track is restored, and not during incremental loading. The track is loaded
      // here, but the loop starts it later through musicRestartPending.
      if (this.soundEnabled && this.musicLooping && !this.resources.incrementalLoading) {
         this.loadMusic(this.musicIndex);
         this.musicRestartPending = true;
      }

      this.needsRepaint = true;
      // Clears keys so that presses made while hidden are not acted on after resuming.
      this.pressedKey = -1;
      this.releasedKey = -1;
      this.heldKey = -1;
      this.keyHeld = false;
      this.hidden = false;
   }

   /**
    * In demo mode, exiting shows the demo menu in phase 1 instead of stopping. Otherwise, clearing
    * running ends the loop, which then destroys the MIDlet.
    */
   public final void requestExit() {
      this.onExit();
      if (demoMode) {
         this.phase = 1;
         this.changeState(1004);
      } else {
         this.running = false;
      }

   }

   protected void onExit() {
   }

   /**
    * Called once, when the logo sequence has read the JAD properties and before it leaves for the
    * demo menu or the game.
    */
   protected void onStart() {
   }

   protected final void hideNotify() {
      this.pauseGame();
   }

   protected final void showNotify() {
      this.resumeGame();
   }

   /**
    * Each frame does, in order: restart or retry music, count lateness, dispatch input, update and
    * repaint (or step loading), then work out the sleep, check demo expiry, and sleep. Runtime
    * exceptions are swallowed, so one bad frame does not end the loop.
    */
   public final void run() {
      int busyFrames = 0;

      while(this.running) {
         try {
            // A paint is in progress: wait half a frame, up to three times, and then go on anyway.
            if (this.painting && busyFrames < 3) {
               ++busyFrames;
               Thread.sleep(this.frameInterval / 2L);
            } else {
               if (this.musicRestartPending) {
                  this.loopMusic(this.musicIndex);
                  this.musicRestartPending = false;
               }

               if (this.musicFailed && !this.isBusy() && this.soundEnabled && this.musicLooping) {
                  this.loopMusic(this.musicIndex);
               }

               // Zero only on the first frame, so no lateness is counted then. Here the field
               // holds the expected wake time, so the difference is how late this frame woke.
               if (this.lastFrameTime > 0L) {
                  this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
                  this.lastFrameTime %= this.frameInterval;
               }

               this.timeBudget = (int)(this.timeBudget + this.lastFrameTime);
               this.lastFrameTime = System.currentTimeMillis();
               busyFrames = 0;
               // Once the held key is released, the next hold starts again from the initial-hold
               // branch.
               if (this.heldKey == -1) {
                  this.keyHeld = false;
               }

               // While the loader is busy, input is dropped and no update runs.
               if (!this.resources.loading) {
                  // A new press or release, or a hold already marked, calls handleInput. The
                  // pending press and release are then cleared, so each is seen once.
                  if (this.keyHeld && this.heldKey != -1 || this.pressedKey != -1 || this.releasedKey != -1) {
                     if (!this.hidden) {
                        this.handleInput();
                     }

                     this.pressedKey = -1;
                     this.releasedKey = -1;
                  } else if (this.heldKey != -1) {
                     this.keyHeld = true;
                     if (!this.hidden) {
                        this.handleInput();
                     }
                  }

                  if (!this.hidden && !this.resources.loading) {
                     this.updateState();
                  }

                  if (this.needsRepaint) {
                     this.needsRepaint = false;
                     this.repaint();
                  }
               } else if (!this.hidden) {
                  this.pressedKey = -1;
                  this.releasedKey = -1;
                  // Without incremental loading, the load ends at once and onTransitionEnd is
                  // called. Otherwise one loading step runs per frame, and paint shows
                  // drawOverlay.
                  if (!this.resources.incrementalLoading) {
                     this.resources.loading = false;
                     this.onTransitionEnd();
                     this.loadingFill = 0;
                  } else {
                     this.resources.loadIncremental();
                  }

                  this.repaint();
               } else {
                  this.pressedKey = -1;
                  this.releasedKey = -1;
               }

               // Elapsed frame time modulo the interval. For example, with 150 ms, a 40 ms frame
               // leaves 110 ms to sleep, and a 170 ms frame counts as 20 ms and leaves 130 ms.
               this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
               this.lastFrameTime %= this.frameInterval;
               long sleepTime = this.adjustDelay(this.frameInterval - this.lastFrameTime);
               // Expected wake time, which the next frame uses to measure lateness.
               this.lastFrameTime = System.currentTimeMillis() + sleepTime;
               // States 1004 and 1000 are left out, so the expiry menu is not entered again every
               // frame and the logo sequence can finish first.
               if (demoMode && this.timeLeft <= 0L && this.state != 1004 && this.state != 1000) {
                  // Saves the zero: the expired menu's end key stops the loop without requestExit.
                  this.onExit();
                  this.phase = 2;
                  this.changeState(1004);
               }

               Thread.sleep(sleepTime);
            }
         } catch (InterruptedException e) {
         } catch (RuntimeException e) {
         }
      }

      // Reached only after running is cleared.
      this.midlet.notifyDestroyed();
   }

   /**
    * Turns the remaining frame time into a sleep of at least 10 ms. Each frame pays back at most a
    * fifth of the interval from the lateness budget. With a 150 ms interval and a budget of 50,
    * diff 110 gives a penalty of 30, a wait of 80 and a budget of 20. Diff 5 gives a wait of 10
    * and adds 5 to the budget.
    */
   private long adjustDelay(long diff) {
      long waitTime = diff;
      if (diff < 10L) {
         this.timeBudget = (int)(this.timeBudget + (10L - diff));
         waitTime = 10L;
      } else {
         long penalty;
         if ((penalty = this.timeBudget) > this.frameInterval / 5L) {
            penalty = this.frameInterval / 5L;
         }

         // Never shortens the sleep below 10 ms, and only the amount actually cut is taken from
         // the budget.
         if (diff - penalty < 10L) {
            penalty = diff - 10L;
            waitTime = 10L;
         } else {
            waitTime = diff - penalty;
         }

         this.timeBudget = (int)(this.timeBudget - penalty);
      }

      return waitTime;
   }

   /**
    * Sets a 150 ms frame (about 6.7 fps), full screen, and the small plain system font. State -1
    * draws a white screen, and the first update moves on to the splash.
    */
   protected final void initScreen() {
      this.frameInterval = 150L;
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.needsRepaint = true;
      this.font = Font.getFont(0, 0, 8);
      this.fontHeight = this.font.getHeight();
      this.pressedKey = -1;
      this.releasedKey = -1;
      this.heldKey = -1;
      this.keyHeld = false;
      this.leftSoftAction = -1;
      this.rightSoftAction = -1;
      this.changeState(-1);
   }

   /**
    * Reads the screen size again on every paint, since switching to full screen can change it.
    * While loading, only the overlay is drawn, and another repaint is requested.
    */
   protected final void paint(Graphics g) {
      try {
         this.painting = true;
         this.setFullScreenMode(true);
         this.screenWidth = this.getWidth();
         this.screenHeight = this.getHeight();
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setFont(this.font);
         if (!this.resources.loading) {
            this.drawState(g);
         } else {
            this.drawOverlay(g);
            this.needsRepaint = true;
         }

         // The demo timer is drawn in red over every state except the logo sequence.
         if (demoMode && this.state != 1000) {
            g.setColor(16711680);
            long seconds;
            // Builds m:ss with a zero-padded seconds field. For example, 125000 ms gives 5
            // seconds, then "05", and then "2:05".
            String timeText = "" + ((seconds = this.timeLeft / 1000L % 60L) < 10L ? "0" : "") + seconds;
            timeText = this.timeLeft / 1000L / 60L + ":" + timeText;
            if (this.timerAlign == 0) {
               g.drawString(timeText, 2, 1, 20);
            } else if (this.timerAlign == 1) {
               Util.drawAligned(g, timeText, this.screenWidth / 2, 1, 17, -1);
            } else {
               g.drawString(timeText, this.screenWidth - 4, 1, 24);
            }
         }
      } catch (RuntimeException e) {
      } finally {
         this.painting = false;
      }

   }

   public final void setSoftKeys(int left, int right) {
      this.leftSoftAction = left;
      this.rightSoftAction = right;
   }

   protected final void keyPressed(int pressedKeyIndex) {
      try {
         int key;
         // An unmapped key (0) does not overwrite a press the loop has not read yet. A mapped key
         // always replaces it and also becomes the held key.
         if ((key = this.mapKey(pressedKeyIndex)) != 0 || this.pressedKey == -1) {
            this.pressedKey = key;
            this.heldKey = this.pressedKey;
         }
      } catch (RuntimeException e) {
      }

   }

   protected final void keyReleased(int releasedKeyIndex) {
      try {
         int key;
         if ((key = this.mapKey(releasedKeyIndex)) != 0 || this.releasedKey == -1) {
            this.releasedKey = key;
            // Releasing a different key leaves the current hold in place.
            if (this.heldKey == key) {
               this.heldKey = -1;
            }
         }
      } catch (RuntimeException e) {
      }

   }

   // Maps a raw key code to the game's key codes: 1/2 soft keys, 20 clear,
   // 3-7 up/down/left/right/fire, 8 star, 9 pound, 10-19 digits.
   private int mapKey(int keyCode) {
      // Math.abs means a raw code of 6 also maps to 1, in the same way as -6 and -9999. Likewise
      // ±7 and -11 map to 2, and -8 maps to 20.
      if (Math.abs(keyCode) != Math.abs(-6) && keyCode != -9999) {
         if (keyCode == -8) {
            return 20;
         } else if (Math.abs(keyCode) != Math.abs(-7) && keyCode != -11) {
            int action = 0;
            // Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE become 3, 5, 6, 4 and 7. FIRE
            // from raw code -10 gives 0. An invalid code makes getGameAction throw, and the key
            // callbacks catch that.
            switch(this.getGameAction(keyCode)) {
            case 1:
               action = 3;
               break;
            case 2:
               action = 5;
               break;
            case 5:
               action = 6;
               break;
            case 6:
               action = 4;
               break;
            case 8:
               action = keyCode != -10 ? 7 : 0;
               break;
            default:
               action = 0;
            }

            int gameKey = action;
            // With no game action, digits, star and pound give their own keys. For example, raw
            // '0' (48) gives 10.
            if (action == 0) {
               if (keyCode >= 48 && keyCode <= 57) {
                  gameKey = 10 + (keyCode - 48);
               } else if (keyCode == 42) {
                  gameKey = 8;
               } else if (keyCode == 35) {
                  gameKey = 9;
               }
            }

            // Without useGameActions, a digit keeps its digit key even when it also has a game
            // action. For example, '2' gives 12 instead of 3.
            int digitKey = gameKey;
            if (keyCode >= 48 && keyCode <= 57) {
               digitKey = 10 + (keyCode - 48);
            } else if (keyCode == 42) {
               digitKey = 8;
            } else if (keyCode == 35) {
               digitKey = 9;
            }

            if (this.useGameActions) {
               digitKey = gameKey;
            }

            return digitKey;
         } else {
            return 2;
         }
      } else {
         return 1;
      }
   }

   /**
    * renderState is set to -2 first, so a paint on the UI thread draws nothing during the switch.
    * exitState sees the old state and enterState the new one, so that order must be kept.
    */
   public final void changeState(int newState) {
      this.renderState = -2;
      this.exitState();
      System.gc();
      this.state = newState;
      this.enterState();
      this.renderState = this.state;
      this.needsRepaint = true;
   }

   protected void enterState() {
      switch(this.state) {
      case 1000:
         this.initLogo();
         return;
      case 1002:
         this.initSplash();
         return;
      case 1004:
         this.initMenu();
      default:
      }
   }

   protected void handleInput() {
      switch(this.state) {
      case 1000:
         this.handleLogoInput();
         return;
      case 1002:
         this.handleSplashInput();
         return;
      case 1004:
         this.handleMenuInput();
      default:
      }
   }

   protected void updateState() {
      switch(this.state) {
      // The blank start screen lasts one update, then the splash opens.
      case -1:
         this.changeState(1002);
         return;
      case 1000:
         this.updateLoading();
         return;
      case 1002:
         this.updateSplash();
         return;
      case 1004:
         this.updateMenu();
      default:
      }
   }

   /**
    * renderState -2 (during changeState) matches no case, so nothing is drawn.
    */
   protected void drawState(Graphics g) {
      switch(this.renderState) {
      case -1:
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         return;
      case 1000:
         this.drawLogo(g);
         return;
      case 1002:
         this.drawSplash(g);
         return;
      case 1004:
         this.drawMenu(g);
      default:
      }
   }

   protected void onTransitionEnd() {
   }

   protected void drawOverlay(Graphics g) {
   }

   protected void exitState() {
      switch(this.state) {
      case 1000:
         this.exitLogo();
         return;
      case 1002:
         this.exitSplash();
         return;
      case 1004:
         this.exitMenu();
      default:
      }
   }

   /**
    * Registers loaders for resource types 1, 2 and 7, then requests resources 2 (the texts read at
    * frame 0) and 3 (the logo sprite). Setting loading true holds off input and updates until the
    * loop ends the load.
    */
   protected final void initLogo() {
      this.frameCount = 0;

      try {
         this.resources.RENDER_TIME = 10;
         this.resources.typeLoaders = new Loadable[8];
         this.resources.typeLoaders[1] = new PartGroup();
         this.resources.typeLoaders[2] = new ImageResource();
         this.resources.typeLoaders[7] = new TextResource();
         this.resources.loadDescriptor("logo_d");
         this.resources.request(2);
         this.resources.request(3);
         this.resources.loading = true;
         this.resources.useSpriteRenderer = false;
         this.resources.loadResourceFiles("logo_r");
      } catch (Exception e) {
      }

   }

   /**
    * The clear key exits. Other keys skip ahead: from frames 2 to 34 to frame 35, where music
    * stops, and after 35 to the end frame. Frames 0 and 1 are never skipped, so the texts and JAD
    * properties are always read.
    */
   protected final void handleLogoInput() {
      switch(this.pressedKey) {
      case -1:
      case 0:
         return;
      case 20:
         this.requestExit();
         return;
      default:
         if (this.frameCount > 1 && this.frameCount < 35) {
            this.frameCount = 35;
         } else if (this.frameCount > 35) {
            // With a 150 ms frame, this is 35 + 6 = 41, the frame that onStart and the state
            // change wait for.
            this.frameCount = (int)(35L + 1000L / this.frameInterval);
         }

      }
   }

   /**
    * Frame-driven sequence. Frame 0 starts music and reads texts, frame 1 reads JAD properties,
    * frame 35 stops music, and from about one second after that onStart runs and the state changes.
    */
   protected final void updateLoading() {
      try {
         if (this.frameCount == 0) {
            // Track 1 plays once.
            this.playMusic(1);
            String[] texts = ((TextResource)this.resources.getResource(2)).texts;
            this.loadingText = texts[0];
            this.exitText = texts[1];
         } else if (this.frameCount == 1) {
            this.version = this.midlet.getAppProperty("MIDlet-Version");
            this.cheatEnabled = false;
            String property;
            // Property values are compared case-insensitively against "on".
            if ((property = this.midlet.getAppProperty("Game-Cheat")) != null && property.toLowerCase().equals("on")) {
               this.cheatEnabled = true;
            }

            this.demoMode = false;
            property = this.midlet.getAppProperty("DemoMode");
            (new StringBuffer("DemoMode: ")).append(property).toString();
            if (property != null && property.toLowerCase().equals("on")) {
               this.demoMode = true;
            }

            if (this.demoMode) {
               property = this.midlet.getAppProperty("DemoTime");
               (new StringBuffer("DemoTime: ")).append(property).toString();
               if (property != null) {
                  // DemoTime is in minutes. For example, "5" gives 300000 ms. A value that is not
                  // a number throws, and the outer catch then skips the reads that follow for this
                  // frame. With no DemoTime, timeLeft stays 0, and the demo menu treats that as
                  // expired.
                  this.timeLeft = (long)Integer.parseInt(property);
                  this.timeLeft = this.timeLeft * 60L * 1000L;
               }

               this.demoUrl = this.midlet.getAppProperty("DemoURL");
            }

            if ((property = this.midlet.getAppProperty("More-Games-Enable")) != null && property.toLowerCase().equals("on")) {
               this.moreGamesEnabled = true;
            }

            if (this.moreGamesEnabled) {
               this.moreGamesName = this.midlet.getAppProperty("More-Games-Name");
               this.moreGamesUrl = this.midlet.getAppProperty("More-Games-URL");
            }

            if ((property = this.midlet.getAppProperty("Exit-After-Connect")) != null && property.toLowerCase().equals("true")) {
               this.exitAfterConnect = true;
            }

            System.out.println((new StringBuffer("exitAppAfterConnect:")).append(this.exitAfterConnect).toString());
         } else if (this.frameCount == 35) {
            this.stopMusic();
         } else if (this.frameCount >= 35L + 1000L / this.frameInterval) {
            this.onStart();
            if (demoMode) {
               this.changeState(1004);
            } else {
               this.changeState(0);
            }
         }
      } catch (Exception e) {
      }

      // Runs even after an exception, so the sequence still moves on.
      ++this.frameCount;
      this.needsRepaint = true;
   }

   /**
    * Before frame 35, sprite 3 animation 0 is drawn on a coloured background; from 35 on,
    * animation 1 is drawn on white. frameCount drives the animation.
    */
   protected final void drawLogo(Graphics g) {
      if (this.frameCount < 35) {
         g.setColor(2377373);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.resources.drawSprite(g, 3, 0, this.frameCount, this.screenWidth / 2, this.screenHeight / 2);
      } else {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.resources.drawSprite(g, 3, 1, this.frameCount, this.screenWidth / 2, this.screenHeight / 2);
      }

   }

   /**
    * Drops the logo resource requests before the next state loads its own.
    */
   protected final void exitLogo() {
      this.resources.clearRequests();
      System.gc();
   }

   /**
    * The soft keys 1 and 3 set here draw the two images loaded here.
    */
   protected final void initSplash() {
      this.frameCount = 0;

      try {
         this.logoImage = Image.createImage("/3.png");
         this.leftSoftkeyImage = Image.createImage("/4.png");
         this.rightSoftkeyImage = Image.createImage("/5.png");
      } catch (Exception e) {
      }

      this.setSoftKeys(1, 3);
   }

   /**
    * The left soft key or fire turns sound on, and the right soft key turns it off; both then go
    * to the logo sequence. The clear key exits.
    */
   protected final void handleSplashInput() {
      switch(this.pressedKey) {
      case 1:
      case 7:
         this.setSoundEnabled(true);
         this.changeState(1000);
         return;
      case 2:
         this.setSoundEnabled(false);
         this.changeState(1000);
         return;
      case 20:
         this.requestExit();
      default:
      }
   }

   protected final void updateSplash() {
      ++this.frameCount;
      this.needsRepaint = true;
   }

   protected void drawSplash(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
      this.drawSoftKeys(g);
   }

   /**
    * Frees the splash images for the states that follow.
    */
   protected final void exitSplash() {
      this.logoImage = null;
      this.leftSoftkeyImage = null;
      this.rightSoftkeyImage = null;
   }

   /**
    * Unlike initLogo, this leaves loading false, so the run loop does not enter its loading
    * branch. getResource is called straight after loadResourceFiles. Any exception leaves the menu
    * partly built.
    */
   protected void initMenu() {
      try {
         ImageResource.loadByName = false;
         this.resources.typeLoaders = new Loadable[8];
         this.resources.typeLoaders[1] = new PartGroup();
         this.resources.typeLoaders[2] = new ImageResource();
         this.resources.typeLoaders[7] = new TextResource();
         this.resources.loadDescriptor("logo_d");
         this.resources.request(0);
         this.resources.request(1);
         this.resources.request(4);
         this.resources.loading = false;
         this.resources.useSpriteRenderer = false;
         this.resources.loadResourceFiles("logo_r");
         this.textScene = (TextResource)this.resources.getResource(0);
         this.loadedStrings = this.textScene.texts;
         this.firstLayer = TextBox.create(0, 0, this.screenWidth, this.screenHeight, false);
         this.firstLayer.setColors(16777215, 0);
         // phase picks the text: intro, exit, or expired.
         this.firstLayer.setText(this.loadedStrings[this.phase], 2, -1);
         String[] secondTexts = ((TextResource)this.resources.getResource(1)).texts;
         this.secondLayer = TextBox.create(0, 0, this.screenWidth, this.screenHeight, false);
         this.secondLayer.setColors(16777215, 0);
         this.secondLayer.setText(secondTexts[0], 2, -1);
         this.leftSoftkeyImage = Image.createImage("/4.png");
         this.rightSoftkeyImage = Image.createImage("/5.png");
      } catch (Exception e) {
      }

      // Phase 0 uses the left sprite frame 0, and later phases use frame 1. The right sprite is
      // the same for all.
      this.setSoftKeys(this.phase == 0 ? 0 : 4, 5);
   }

   /**
    * In phase 0, confirming starts the game (state 0), or goes to phase 2 when no demo time is
    * left, and the right soft key switches between the two text layers. In later phases, the left
    * soft key opens the demo URL and the right one ends the loop.
    */
   protected final void handleMenuInput() {
      if (this.phase == 0) {
         switch(this.pressedKey) {
         case 1:
         case 7:
            if (this.menuToggle) {
               // Confirming while the second layer is shown ends the game loop.
               break;
            }

            if (this.timeLeft == 0L) {
               this.phase = 2;
               this.changeState(1004);
               return;
            }

            this.changeState(0);
            return;
         case 2:
            // Changes the soft keys along with the layer, so the second layer shows the image
            // keys.
            this.menuToggle = !this.menuToggle;
            if (this.menuToggle) {
               this.setSoftKeys(1, 3);
            } else {
               this.setSoftKeys(0, 5);
            }
            return;
         case 20:
            this.requestExit();
            return;
         default:
            return;
         }
      } else {
         if (this.pressedKey == 1) {
            this.openUrl(this.demoUrl);
            return;
         }

         if (this.pressedKey != 2) {
            return;
         }
      }

      // Reached only by the break above, or by the right soft key outside phase 0.
      this.running = false;
   }

   protected final void updateMenu() {
      this.needsRepaint = true;
   }

   protected final void exitMenu() {
      this.resources.clearRequests();
      this.firstLayer = null;
      this.secondLayer = null;
      this.leftSoftkeyImage = null;
      this.rightSoftkeyImage = null;
   }

   protected final void drawMenu(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      (this.menuToggle ? this.secondLayer : this.firstLayer).paint(g, 3);
      this.drawSoftKeys(g);
   }

   /**
    * While isBusy is true, turning sound on plays track 0 once. musicIndex is restored afterwards,
    * so a later resume reloads the earlier track and not track 0.
    */
   public final void setSoundEnabled(boolean enabled) {
      this.soundEnabled = enabled;
      if (!this.soundEnabled) {
         this.stopMusic();
      } else if (this.isBusy()) {
         int savedIndex = this.musicIndex;

         try {
            this.playMusic(0);
         } catch (Exception e) {
         } finally {
            this.musicIndex = savedIndex;
         }
      }

   }

   /**
    * Loads "<index>.mid" from the MIDlet's resources. For example, index 3 reads "3.mid". The
    * player is realized and prefetched, so starting it later is quick. A slot is reused unless it
    * is empty or closed.
    */
   public final void loadMusic(int index) {
      if (this.musicPlayers == null) {
         this.musicPlayers = new Object[10];

         for(int i = 0; i < 10; ++i) {
            this.musicPlayers[i] = null;
         }
      }

      // The host closes a player once its track has played to the end: a fresh one is loaded.
      if (this.musicPlayers[index] == null || ((Player)this.musicPlayers[index]).getState() == Player.CLOSED) {
         try {
            // Only one player stays loaded: release every other one first.
            int i = 0;

            while(true) {
               if (i >= 10) {
                  Player player;
                  if ((player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream((new StringBuffer(String.valueOf(index))).append(".mid").toString()), "audio/midi")) != null) {
                     player.realize();
                     player.prefetch();
                  }

                  this.musicPlayers[index] = player;
                  break;
               }

               if (this.musicPlayers[i] != null) {
                  this.releaseMusic(i);
               }

               ++i;
            }
         } catch (MediaException e) {
         } catch (IOException e) {
         }
      }

   }

   /**
    * The slot is cleared in finally, so it is reloaded next time even if stopping or closing
    * throws.
    */
   public final void releaseMusic(int index) {
      if (this.musicPlayers != null) {
         try {
            Player player;
            if ((player = (Player)this.musicPlayers[index]) != null && player.getState() != Player.CLOSED) {
               player.stop();
               player.close();
            }
         } catch (MediaException e) {
         } finally {
            this.musicPlayers[index] = null;
         }

      }
   }

   /**
    * Stops the current track and plays this one once. Without sound it only records the index, so
    * enabling sound and resuming still know the track.
    */
   public final void playMusic(int index) {
      this.stopMusic();
      this.musicIndex = index;
      this.musicLooping = false;
      if (this.soundEnabled) {
         this.loadMusic(index);

         try {
            this.musicPlayer = (Player)this.musicPlayers[index];
            if (this.musicPlayer != null) {
               this.musicPlayer.setLoopCount(1);
               this.musicPlayer.start();
               this.musicFailed = false;
            }
         } catch (MediaException e) {
            this.musicFailed = true;
         }

      }
   }

   /**
    * Loop count -1 repeats the track until it is stopped. musicLooping lets resumeGame and the
    * retry in run start it again.
    */
   public final void loopMusic(int index) {
      this.stopMusic();
      this.musicIndex = index;
      this.musicLooping = true;
      if (this.soundEnabled) {
         this.loadMusic(index);

         try {
            this.musicPlayer = (Player)this.musicPlayers[index];
            if (this.musicPlayer != null) {
               this.musicPlayer.realize();
               this.musicPlayer.prefetch();
               this.musicPlayer.setLoopCount(-1);
               this.musicPlayer.start();
               this.musicFailed = false;
            }
         } catch (MediaException e) {
            this.musicFailed = true;
         }

      }
   }

   /**
    * Only stops playback. The player stays in its slot for reuse until releaseMusic closes it.
    */
   public final void stopMusic() {
      if (this.musicPlayers != null) {
         try {
            if (this.musicPlayer != null) {
               // A closed player (its track has ended) is stopped already.
               if (this.musicPlayer.getState() != Player.CLOSED) {
                  this.musicPlayer.stop();
               }
               this.musicPlayer = null;
            }
         } catch (MediaException e) {
         }

      }
   }

   /**
    * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The sprite options draw frames of resource
    * 4, which initMenu requests.
    */
   public final void drawSoftKeys(Graphics g) {
      try {
         switch(this.leftSoftAction) {
         case -1:
         default:
            break;
         case 0:
            this.resources.drawSprite(g, 4, 0, 0, 2, this.screenHeight - 2);
            break;
         case 1:
            g.drawImage(this.leftSoftkeyImage, 2, this.screenHeight - 2, 36);
            break;
         case 4:
            this.resources.drawSprite(g, 4, 1, 0, 2, this.screenHeight - 5);
         }

         switch(this.rightSoftAction) {
         case -1:
         case 2:
            break;
         case 3:
            g.drawImage(this.rightSoftkeyImage, this.screenWidth - 2, this.screenHeight - 2, 40);
            break;
         case 5:
            this.resources.drawSprite(g, 4, 2, 0, this.screenWidth - 12, this.screenHeight - 5);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Record IDs start at 1, so data[i] comes from ID offset+i+1. For example, offset 2 with three
    * entries reads IDs 3 to 5. If the store does not exist, the defaults at index offset+i are
    * used, and a store is created from all the defaults.
    */
   public final void loadRecords(byte[][] data, int offset) {
      RecordStore store = null;

      try {
         try {
            store = RecordStore.openRecordStore("hsm3", false);

            for(int i = 0; i < data.length; ++i) {
               data[i] = store.getRecord(offset + i + 1);
            }
         } catch (RecordStoreNotFoundException e) {
            for(int i = 0; i < data.length; ++i) {
               data[i] = this.records[offset + i];
            }

            this.initRecordStore();
         } catch (RecordStoreException e) {
         }

      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

      }
   }

   public final void saveRecords(byte[][] data, int offset) {
      RecordStore store = null;

      try {
         try {
            store = RecordStore.openRecordStore("hsm3", false);

            for(int i = 0; i < data.length; ++i) {
               store.setRecord(offset + i + 1, data[i], 0, data[i].length);
            }
         } catch (RecordStoreNotFoundException e) {
            for(int i = 0; i < data.length; ++i) {
               this.records[offset + i] = data[i];
            }

            this.initRecordStore();
         } catch (RecordStoreException e) {
         }

      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Creates the store and adds each default in order, so in a new store the default at index i
    * gets ID i+1, which matches what loadRecords and saveRecords expect.
    */
   private void initRecordStore() {
      RecordStore store = null;

      try {
         try {
            store = RecordStore.openRecordStore("hsm3", true);
            int i = 0;

            while(true) {
               if (i >= this.records.length) {
                  return;
               }

               byte[] record;
               store.addRecord(record = this.records[i], 0, record.length);
               ++i;
            }
         } catch (RecordStoreException e) {
         }
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Whatever platformRequest returns, and also when it throws, the game exits and the MIDlet is
    * destroyed. A true result means the platform needs the MIDlet to exit before it handles the
    * request.
    */
   public final void openUrl(String url) {
      this.stopMusic();

      try {
         if (this.midlet.platformRequest(url)) {
            System.out.println("platformRequest:true");
            if (this.exitAfterConnect) {
               this.requestExit();
               this.midlet.notifyDestroyed();
            }
         } else {
            System.out.println("platformRequest:false");
         }

         this.requestExit();
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
         this.requestExit();
         this.midlet.notifyDestroyed();
      }

   }
}
