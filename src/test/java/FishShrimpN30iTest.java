/*
 * Plays the jobs of FishShrimpN30i through the MIDlet as MicroEmulator starts it, with an
 * in-memory record store, pressing keys on its GameCanvas while the game's own thread runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the game end to end: each test starts a new MIDlet in a headless MicroEmulator on a
 * background thread, then calls the GameCanvas key handlers directly while the game's own thread
 * advances the state. Private canvas fields are read and written by reflection, so a test can
 * force a timer, life or score value and then check state, score and difficulty. Key presses run
 * synchronously, but anything moved by the game loop is awaited by polling with a timeout. High
 * scores are checked by reading the in-memory record store directly.
 */
public class FishShrimpN30iTest {
   /**
    * Values the tests expect in the canvas field state, one for each screen the game passes
    * through.
    */
   private static final int SPLASH=0, MENU=1, READY=2, PLAYER_TURN=3, OPPONENT_TURN=4, ROUND_END=5, MODE_SELECT=6;
   /**
    * Negative key codes passed to keyPressed for the soft keys and arrows, used alongside the
    * Canvas KEY_NUM constants for digits.
    */
   private static final int LEFT_SOFT=-6, RIGHT_SOFT=-7, UP=-1, DOWN=-2;

   /** The MIDlet started last, still current after it exits until the next one starts. */
   private static FishShrimpN30i started;
   private FishShrimpN30i midlet;
   private FishShrimpN30i.GameCanvas canvas;

   @Before
   public void start() throws Exception {
      // Set before launch so AWT runs headless and the emulator needs no display.
      System.setProperty("java.awt.headless", "true");
      midlet=launch();
   }

   @After
   public void stop() {
      // Skipped once the MIDlet has no context, as after exitEndsTheMidlet, so teardown does not
      // exit it a second time.
      if (MIDletBridge.getMIDletContext(midlet)!=null) canvas.exitApp();
   }

   /** Starts the MIDlet in MicroEmulator at the phone's 96x65 screen and waits for it. */
   private FishShrimpN30i launch() throws Exception {
      // Headless.main runs on its own thread so this thread can poll for the MIDlet.
      new Thread(new Runnable() {
         public void run() {
            // The system class loader makes the MIDlet an instance of the same FishShrimpN30i
            // class this test uses, which the instanceof check and the cast rely on.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                  "--resizableDevice", "96", "65", "FishShrimpN30i"});
         }
      }).start();
      long end=System.currentTimeMillis()+20000;
      // Comparing with started skips the MIDlet left current by the previous launch, which would
      // otherwise pass the instanceof check at once.
      while (!(MIDletBridge.getCurrentMIDlet() instanceof FishShrimpN30i) || MIDletBridge.getCurrentMIDlet()==started) {
         assertTrue("MIDlet did not start", System.currentTimeMillis()<end);
         Thread.sleep(20);
      }
      started=(FishShrimpN30i) MIDletBridge.getCurrentMIDlet();
      canvas=started.canvas;
      return started;
   }

   private Object get(String name) throws Exception {
      Field f=FishShrimpN30i.GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(canvas);
   }

   /**
    * Works for byte, short or int fields through Number; a Boolean field would throw
    * ClassCastException.
    */
   private int num(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   /**
    * The value's type must fit the field: byte fields need a (byte) cast, because reflection will
    * not narrow an Integer and throws IllegalArgumentException.
    */
   private void set(String name, Object value) throws Exception {
      Field f=FishShrimpN30i.GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(canvas, value);
   }

   /**
    * Polls every 5 ms for up to 15 s, reading the field without synchronization while the game
    * thread writes it; the failure message shows the last value seen.
    */
   private void waitFor(String name, int value) throws Exception {
      long end=System.currentTimeMillis()+15000;
      while (num(name)!=value) {
         assertTrue(name+" never became "+value+", is "+num(name), System.currentTimeMillis()<end);
         Thread.sleep(5);
      }
   }

   /**
    * Each key is released right after it is pressed; throwAtOpponent calls keyPressed and
    * keyReleased separately to hold key 5.
    */
   private void press(int... keys) {
      for (int key : keys) {
         canvas.keyPressed(key);
         canvas.keyReleased(key);
      }
   }

   private FishShrimpN30i.HighScoreMenu scores() throws Exception {
      return (FishShrimpN30i.HighScoreMenu) get("scoreMenu");
   }

   /** Skips the splash and picks main-menu entry index (0 New game ... 6 Exit). */
   private void mainMenu(int index) throws Exception {
      // The state is asserted right away because key 5 leaves the splash within the call, without
      // waiting for the game loop.
      press(Canvas.KEY_NUM5);
      assertEquals(MENU, num("state"));
      // Counts DOWN presses from the first entry, so the selection must start at 0.
      for (int i=0;i<index;i++) press(DOWN);
      press(Canvas.KEY_NUM5);
   }

   /** New game, fish against a random opponent, up to the Ready screen. */
   private void toReady() throws Exception {
      mainMenu(0);
      press(Canvas.KEY_NUM5);
      waitFor("state", READY);
   }

   /** From Ready into the player's turn with calm wind, once key 5 is taken. */
   private void toPlayerTurn() throws Exception {
      press(Canvas.KEY_NUM1);
      assertEquals(PLAYER_TURN, num("state"));
      set("wind", 0);
      set("windTimer", 0);
      waitFor("tick", 5);
   }

   /** Holds key 5 until the meter reaches the calm-wind hitting power and releases it. */
   private void throwAtOpponent() throws Exception {
      canvas.keyPressed(Canvas.KEY_NUM5);
      waitFor("powerStep", 11);
      canvas.keyReleased(Canvas.KEY_NUM5);
      // fired shows that the release launched the throw.
      assertTrue((Boolean) get("fired"));
   }

   private String[] storedScores() throws Exception {
      RecordStore store=RecordStore.openRecordStore("FishShrimpN30i", false);
      String[] stored=new String[store.getNumRecords()];
      // Record IDs in a record store start at 1, so record i+1 holds the i-th stored score.
      for (int i=0;i<stored.length;i++) stored[i]=new String(store.getRecord(i+1));
      store.closeRecordStore();
      return stored;
   }

   @Test
   public void startShowsSplashThenTitleMenu() throws Exception {
      assertEquals(SPLASH, num("state"));
      waitFor("state", MENU);
      assertEquals(1, num("menuId"));
      assertTrue(((MenuDialog) get("menu")).isShowing());
   }

   @Test
   public void newGamePicksCharacterLoadsAndWaitsReady() throws Exception {
      mainMenu(0);
      assertEquals(MODE_SELECT, num("state"));
      press(Canvas.KEY_NUM6);
      assertEquals(1, num("playerChoice"));
      press(Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
      waitFor("state", READY);
      assertEquals(6, num("leftHalfWidth"));
      assertEquals(36, num("leftLife"));
      assertEquals(36, num("rightLife"));
      press(Canvas.KEY_NUM5);
      assertEquals(PLAYER_TURN, num("state"));
   }

   @Test
   public void playerThrowHitsScoresAndPassesTurn() throws Exception {
      toReady();
      toPlayerTurn();
      throwAtOpponent();
      waitFor("state", OPPONENT_TURN);
      // Each hit frame after the first takes 4 life and scores the hit frames before it, on easy.
      int frames=(36-num("leftLife")+2)/4;
      assertTrue("no hit", frames>0);
      assertEquals(1+(frames-1)*frames/2, num("score"));
      // hitCount is cleared once the turn passes to the opponent.
      assertEquals(0, num("hitCount"));
   }

   @Test
   public void idlePlayerTurnHurriesThenTimesOut() throws Exception {
      toReady();
      toPlayerTurn();
      set("tick", 95);
      waitFor("state", OPPONENT_TURN);
      assertEquals(36, num("leftLife"));
      assertEquals(0, num("score"));
   }

   @Test
   public void veryHardOpponentAimsAndHits() throws Exception {
      mainMenu(3);
      // Three DOWN presses pick the fourth mode entry, which gameModeStepsDifficulty shows sets
      // difficulty 1.
      press(DOWN, DOWN, DOWN, Canvas.KEY_NUM5);
      assertEquals(1, num("difficulty"));
      press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
      waitFor("state", READY);
      toPlayerTurn();
      set("tick", 101);
      waitFor("state", OPPONENT_TURN);
      set("wind", 0);
      waitFor("tick", 12);
      int power=num("power");
      waitFor("state", PLAYER_TURN);
      assertTrue("power "+power, power==200||power==205);
      assertTrue("opponent missed", num("rightLife")<36);
   }

   @Test
   public void wonRoundAddsBonusRaisesDifficultyAndNextRoundPlays() throws Exception {
      toReady();
      toPlayerTurn();
      set("leftLife", (byte) 1);
      throwAtOpponent();
      waitFor("state", ROUND_END);
      assertEquals(0, num("roundWinner"));
      assertEquals(1, num("roundCount"));
      int score=num("score");
      // Key 5 is ignored on the round-end screen until tick reaches 32, so the state must not
      // change yet.
      press(Canvas.KEY_NUM5);
      assertEquals(ROUND_END, num("state"));
      waitFor("tick", 32);
      press(Canvas.KEY_NUM5);
      // A won round adds a 100-point bonus and steps difficulty from 5 to 3.
      assertEquals(score+100, num("score"));
      assertEquals(3, num("difficulty"));
      waitFor("state", READY);
      assertEquals(36, num("leftLife"));
      // Holding key 5 on the Ready screen for two ticks must not fire, which shows that no power
      // is left over from the last round.
      canvas.keyPressed(Canvas.KEY_NUM5);
      waitFor("tick", 2);
      canvas.keyReleased(Canvas.KEY_NUM5);
      assertFalse("last round's power fired a shot", (Boolean) get("fired"));
      toPlayerTurn();
      throwAtOpponent();
      waitFor("state", OPPONENT_TURN);
      assertTrue("first throw of the next round was lost", num("leftLife")<36);
   }

   @Test
   public void lostRoundRecordsScoreAndReturnsToSelect() throws Exception {
      toReady();
      toPlayerTurn();
      set("score", 77);
      set("difficulty", (byte) 2);
      set("rightLife", (byte) 0);
      set("tick", 101);
      waitFor("state", ROUND_END);
      assertEquals(1, num("roundWinner"));
      assertEquals(5, num("difficulty"));
      assertEquals("77", storedScores()[0]);
      waitFor("tick", 32);
      press(Canvas.KEY_NUM5);
      assertEquals(MODE_SELECT, num("state"));
      assertEquals(0, num("score"));
      press(Canvas.KEY_NUM5);
      waitFor("state", READY);
      toPlayerTurn();
      set("score", 50);
      set("rightLife", (byte) 0);
      set("tick", 101);
      waitFor("state", ROUND_END);
      // The stored table holds 77 and 50 ahead of the empty placeholder entries, so the third
      // record is a placeholder.
      press(LEFT_SOFT, UP, UP, Canvas.KEY_NUM5);
      assertEquals(MENU, num("state"));
      assertEquals(" - - - ", storedScores()[2]);
   }

   @Test
   public void highScoresStayAfterRestart() throws Exception {
      midlet.new HighScoreMenu().addScore(120);
      // The record store manager is kept across the exit and handed to the relaunched emulator, so
      // the memory records written before exit are read again.
      RecordStoreManager store=MIDletBridge.getRecordStoreManager();
      canvas.exitApp();
      midlet=launch();
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
      mainMenu(2);
      FishShrimpN30i.HighScoreMenu page=scores();
      assertTrue(page.isVisible());
      assertEquals("1. 120 Point", page.lines[0]);
      assertEquals("2.  - - - ", page.lines[1]);
   }

   @Test
   public void scoreTableRanksTopFiveAndDropsTheLowest() throws Exception {
      FishShrimpN30i.HighScoreMenu table=midlet.new HighScoreMenu();
      table.loadScores();
      // An empty table shows the placeholder text in place of a score.
      assertEquals(" - - - ", table.scores[0][1]);
      int[] added={30,50,0,40,10,20,60};
      // Seven scores go in but only the five highest are stored in descending order, so 10 and 0
      // are dropped.
      for (int i=0;i<added.length;i++) table.addScore(added[i]);
      String[] stored=storedScores();
      assertEquals(5, stored.length);
      assertEquals("60,50,40,30,20", String.join(",", stored));
      FishShrimpN30i.HighScoreMenu reloaded=midlet.new HighScoreMenu();
      reloaded.loadScores();
      assertEquals("20", reloaded.scores[4][1]);
   }

   @Test
   public void instructionsScrollAndClose() throws Exception {
      mainMenu(1);
      FishShrimpN30i.HighScoreMenu page=scores();
      assertTrue(page.isVisible());
      assertEquals("Instructions", page.title.trim());
      // Key 8 and DOWN each scroll down one line and key 2 scrolls up one, giving a net of 2.
      press(Canvas.KEY_NUM8, DOWN, Canvas.KEY_NUM8, Canvas.KEY_NUM2);
      assertEquals(2, page.topIndex);
      press(UP, UP, UP);
      assertEquals(0, page.topIndex);
      // Forty DOWN presses stop at the last line instead of scrolling past it.
      for (int i=0;i<40;i++) press(DOWN);
      assertEquals(page.lines.length-1, page.topIndex);
      press(Canvas.KEY_NUM5);
      assertFalse(page.isVisible());
      // Closing the page returns to the main menu with Instructions still selected.
      assertEquals(1, num("selection"));
   }

   @Test
   public void creditsShowAndCloseWithSoftKey() throws Exception {
      mainMenu(5);
      FishShrimpN30i.HighScoreMenu page=scores();
      assertTrue(page.isVisible());
      assertEquals(" Coralsoft:", page.lines[0]);
      press(RIGHT_SOFT);
      assertFalse(page.isVisible());
      assertEquals(MENU, num("state"));
   }

   @Test
   public void settingsToggleSoundAndVibrate() throws Exception {
      mainMenu(4);
      assertEquals(2, num("menuId"));
      press(Canvas.KEY_NUM5);
      assertFalse((Boolean) get("soundOn"));
      // Toggling changes which label index the slot points at, so the menu shows the other label.
      assertEquals(1, ((byte[]) get("slotOptions"))[0]);
      press(DOWN, Canvas.KEY_NUM5);
      assertFalse((Boolean) get("vibrateOn"));
      assertEquals(3, ((byte[]) get("slotOptions"))[1]);
      press(UP, Canvas.KEY_NUM5);
      assertTrue((Boolean) get("soundOn"));
      press(RIGHT_SOFT);
      assertEquals(1, num("menuId"));
      // Going back returns to the main menu with Settings still selected.
      assertEquals(4, num("selection"));
   }

   @Test
   public void gameModeStepsDifficulty() throws Exception {
      // The mode entries from top to bottom give difficulties 5, 3, 2 and 1, where 1 is the very
      // hard level.
      byte[] levels={5,3,2,1};
      for (int i=0;i<levels.length;i++) {
         mainMenu(3);
         assertEquals(4, num("menuId"));
         for (int j=0;j<i;j++) press(DOWN);
         press(Canvas.KEY_NUM5);
         assertEquals(levels[i], num("difficulty"));
         assertEquals(1, num("menuId"));
         press(RIGHT_SOFT);
      }
   }

   @Test
   public void wonRoundsStepDifficultyUpToVeryHard() throws Exception {
      toReady();
      // Each won round steps difficulty 5, 3, 2, 1, and it then stays at 1.
      byte[] steps={3,2,1,1};
      for (int i=0;i<steps.length;i++) {
         set("roundWinner", (byte) 0);
         set("tick", 31);
         set("state", ROUND_END);
         press(Canvas.KEY_NUM5);
         assertEquals(steps[i], num("difficulty"));
         waitFor("state", READY);
      }
   }

   @Test
   public void inGameMenuPausesTogglesAndLeaves() throws Exception {
      toReady();
      toPlayerTurn();
      press(LEFT_SOFT);
      assertTrue((Boolean) get("paused"));
      assertEquals(3, num("menuId"));
      // The first pause-menu entry leaves the game paused, so tick must not move during the 300 ms
      // sleep.
      press(Canvas.KEY_NUM5);
      assertTrue((Boolean) get("paused"));
      int tick=num("tick");
      Thread.sleep(300);
      assertEquals(tick, num("tick"));
      press(LEFT_SOFT, DOWN, Canvas.KEY_NUM5);
      assertFalse((Boolean) get("paused"));
      // The third and fourth entries toggle sound and vibrate, and slot 3 then points at label
      // index 1.
      press(LEFT_SOFT, DOWN, DOWN, Canvas.KEY_NUM5, DOWN, Canvas.KEY_NUM5);
      assertFalse((Boolean) get("soundOn"));
      assertFalse((Boolean) get("vibrateOn"));
      assertEquals(1, ((byte[]) get("slotOptions"))[3]);
      set("score", 42);
      // The next entry quits to the main menu and stores the current score.
      press(DOWN, Canvas.KEY_NUM5);
      assertEquals(MENU, num("state"));
      assertFalse(((MenuDialog) get("menu")).isShowing());
      assertEquals("42", storedScores()[0]);
      press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
      assertEquals(MODE_SELECT, num("state"));
      press(RIGHT_SOFT, UP, UP, UP, UP, UP, Canvas.KEY_NUM5);
      assertEquals(MODE_SELECT, num("state"));
      assertEquals(0, num("score"));
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      mainMenu(0);
      // From mode select, the left soft key opens the menu and UP moves to its last entry, Exit.
      press(LEFT_SOFT, UP, Canvas.KEY_NUM5);
      assertNull(MIDletBridge.getMIDletContext(midlet));
   }
}
