/*
 * Runs a turn-based throwing game between two characters as a MIDlet. The constructor builds a
 * GameCanvas and starts its thread, whose run loop calls update about once per frameDelay
 * milliseconds. update switches on the state field to one draw method that paints into an
 * off-screen buffer, and paint only copies that buffer to the screen. keyPressed and keyReleased
 * move the game through splash, menu, mode select, loading, ready, alternating player and opponent
 * turns, and round end; the MenuDialog overlay and the HighScoreMenu screen take keys first while
 * they are shown. Shot flight, wind, lives, hit count and score are GameCanvas fields that the
 * turn methods share and nextTurn resets. HighScoreMenu keeps five ranked scores in a record
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the Display and the canvas. The GameCanvas constructor fills in screenWidth and
 * screenHeight, and both inner classes read them for layout.
 */
public class FishShrimpN30i extends MIDlet {
   /**
    * GameCanvas.exitApp uses this self reference to call destroyApp and notifyDestroyed.
    */
   FishShrimpN30i midlet=this;

   Display display=null;

   //Main app Canvas
   GameCanvas canvas=null;

   private int screenWidth,screenHeight;

   /**
    * The canvas thread starts here, before startApp makes the canvas current, so the game loop can
    * already be filling the buffer before the canvas is shown.
    */
   public FishShrimpN30i() {
      display = Display.getDisplay(this);
      canvas=new GameCanvas(this);
      new Thread(canvas).start();
   }

   public void pauseApp() {}

   public void destroyApp(boolean unconditional) {}

   /**
    * Showing the canvas is the only lifecycle work. The loop thread is never stopped or restarted
    * by pauseApp or startApp.
    */
   public void startApp() {
      display.setCurrent(canvas);
   }

   //HighScoreMenu
   class HighScoreMenu { 
      String title;
      String[] lines;
      /**
       * Index of the first line drawn. drawScreen shows this line and the three after it.
       */
      int topIndex=0;
      /**
       * One row per slot: element 0 is the rank text and element 1 is either a score in decimal
       * digits or emptyScore.
       */
      String[][] scores;
      String emptyScore=" - - - ";
      /**
       * addScore uses this in place of an empty slot. At -1 it sorts below every score of zero or
       * more, so empty slots always sink to the end of the table.
       */
      int emptyValue=-1;
      String recordName="FishShrimpN30i";
      /**
       * Reopened on every load and save instead of being held open between calls.
       */
      RecordStore recordStore=null;
      byte slotCount=5;
      boolean visible;
      
      /**
       * Starts every slot empty so the table can be drawn before any record has been stored.
       */
      public HighScoreMenu() {
         //Initialise scores to empty values:
         scores=new String[slotCount][2];
         for (int i=0;i<scores.length;i++) {
            scores[i][0]=Integer.toString(i+1);
            scores[i][1]=emptyScore;
         }
      }

      public void setVisible(boolean visible) {
         this.visible=visible;
      }
      
      public boolean isVisible() {
         return visible;
      }
      
  /**
   * For the "High scores" title it reloads the store and builds one line per slot, such as "1. 120
   * Point" or "3.  - - - ". For any other title the caller's lines are shown as given. Scrolling
   * restarts at the top either way.
   */
  private void showScreen(String title, String[] lines) {
    this.title = title;
    this.topIndex = 0;
    if (title.equals("High scores")) {
       loadScores();
       String[] line=new String[slotCount];
       for (int i=0;i<scores.length;i++) {
          if (scores[i][1].equals(emptyScore)) {
             line[i]=scores[i][0]+". "+scores[i][1];
          } else {
             line[i]=scores[i][0]+". "+scores[i][1]+" Point";
          }
       }
       this.lines = line;
    } else {
       this.lines = lines;
    }
  }

  /**
   * Paints a full-screen page. It draws a blue rule under a centred title, up to four text lines,
   * a scrollbar on the right edge and a Back label in the bottom corner.
   */
  public void drawScreen(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(136, 160, 224);
    Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(titleFont);
    g.fillRect(0, 3, screenWidth, 2);
    
    int titleWidth = 0;
    // Trimming before padding keeps the title from growing by two spaces on every frame, because
    // this method stores the padded text back into title.
    title=" "+title.trim()+" ";
    // The title width is taken as the sum of single-character widths. It is used both to centre
    // the title and to size the white gap cut into the rule behind it.
    for (int i=0; i< title.length(); i++) {
      titleWidth+=titleFont.stringWidth(title.substring(i, i+1));
    }
        
    int xTitle = screenWidth / 2 - titleWidth / 2;
    g.setColor(0xFFFFFF);
    g.fillRect(xTitle, 3, titleWidth, 2);
        
    g.setColor(0);
    g.drawString(title, xTitle, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int yOffset = 14;
    // Lines are 12 pixels apart starting at y 14. Indexes past the end of lines are skipped, so
    // short lists leave blank rows.
    for (int i=topIndex; i< topIndex+4; i++) {
      if (i < lines.length) {
        g.drawString(lines[i], 0, yOffset+((i-topIndex)*12), Graphics.TOP | Graphics.LEFT);
      }
    }

    int barWidth = 2;        
    int x = screenWidth-2;
    int verticalScrollbarY = 13;
    int verticalScrollbarHeight = screenHeight - 12-10;
    // The mark moves in proportion to topIndex over the track height. With the 27 instruction
    // lines and topIndex 9, it sits 9/27, a third of the way, down the track.
    int cursor = verticalScrollbarY + topIndex*verticalScrollbarHeight / lines.length;
    // The mark's height is the screen height divided by the line count, so it grows as the list
    // gets shorter.
    int cursorMarkHeight = screenHeight / lines.length; 

    g.setColor(136, 160, 224);
    // The track is drawn at a fixed 44 pixels tall, while the cursor position uses the computed
    // track height.
    g.fillRect(x, verticalScrollbarY-1, barWidth, 44);
    g.setColor(0, 0, 255);
    g.fillRect(x, cursor, barWidth, cursorMarkHeight); //Moving mark
    g.setColor(0xFFFFFF);
    //Top and bottom edges of mark
    g.fillRect(x, cursor -1 , barWidth, 1);
    g.fillRect(x, cursor + cursorMarkHeight , barWidth, 1);
    
       // A white box is cleared behind the Back label, which is drawn at a fixed position.
       g.fillRect(screenWidth - 30, screenHeight - 12, 40, 12);
       g.setColor(0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString("Back", 70, 55, Graphics.TOP | Graphics.LEFT);
}


      //scroll up text
      public void scrollUp() {
         // Clamped at zero so the first line cannot scroll below the top.
         topIndex--;
         if (topIndex < 0) {
            topIndex = 0;
         }
      }
      //scroll down text
      public void scrollDown() {
         // Scrolling stops once the last line becomes the top line.
         topIndex++;
         if (topIndex >= lines.length - 1) {
            topIndex = lines.length - 1;
         }
      }
      
      /**
       * Copies records 1 to slotCount into rows 0 to slotCount-1. An exception, such as a record
       * that does not exist yet on first run, ends the loop silently and leaves the remaining rows
       * as they were. The store is closed either way.
       */
      public void loadScores() {
         try {
            recordStore=RecordStore.openRecordStore(recordName,true);
            for (int i=0;i<scores.length;i++) {            
               scores[i][0]=Integer.toString(i+1);//Make sure numbers are ok
               scores[i][1]=new String(recordStore.getRecord(i+1));
            }
         } catch (Exception e) {
         }
         try {
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }
  
      /**
       * Merges newScore into the stored table in descending order and writes the table back. The
       * lowest entry drops off when all five slots are filled.
       */
      public void addScore(int newScore) {
         int stored;
         int carried=newScore;
         int[] values=new int[slotCount];
         loadScores();
         for (int i=0;i<scores.length;i++) {
            // Empty slots become emptyValue so the merge below can compare them as numbers.
            if (scores[i][1].equals(emptyScore)) {
               values[i]=emptyValue;
            } else {
               values[i]=Integer.parseInt(scores[i][1]);
            }
         }
         // Carries the smaller value down the list like an insertion. For stored [50,30,-1,-1,-1]
         // and new 40: slot 0 keeps 50 and carries 40; slot 1 takes 40 and carries 30; slot 2
         // takes 30 and carries -1. The result is [50,40,30,-1,-1].
         for (int i=0;i<values.length;i++) {
            stored=values[i];
            values[i]=Math.max(carried, stored);
            carried=Math.min(carried, stored);
         }
         for (int i=0;i<values.length;i++) {
            // Any -1 left after the merge is turned back into emptyScore text.
            scores[i][1]=values[i]==emptyValue?emptyScore:(""+values[i]);
         }
         saveScores();
      }
      
      /**
       * Writes slot i to record id i. Ids below the store's next free id already exist and are
       * overwritten; the rest are added in order. On a new store all five are added and get ids 1
       * to 5.
       */
      public void saveScores() {
         try {
            recordStore=RecordStore.openRecordStore(recordName,true);
            int nextID=recordStore.getNextRecordID();
            for (int i=1;i<=slotCount;i++) {
               if (i>=nextID)
                  recordStore.addRecord(scores[i-1][1].getBytes(), 0, scores[i-1][1].getBytes().length);
               else
                  recordStore.setRecord(i, scores[i-1][1].getBytes(), 0, scores[i-1][1].getBytes().length);
            }
            recordStore.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
            try {
               recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
         }                              
      }
   }
 	   
   /**
    * Static nested canvas that runs the game loop on its own thread. Because it is static, it
    * reaches the MIDlet's screen size and exit methods only through owner.
    */
   static class GameCanvas extends FullCanvas implements Runnable {
	   
      //GameCanvas Globals:
      
      //states
      private static final int SPLASH=0;
      private static final int MENU=1;
      private static final int MODE_SELECT=6;
      private static final int LOADING=7;

      private static final int READY=2;

      private static final int PLAYER_TURN=3;
      private static final int OPPONENT_TURN=4;

      private static final int ROUND_END=5;

      
      /**
       * Frame lengths in milliseconds: menus, mode select and turn changes, a shot in flight, and
       * the frame in which a hit lands.
       */
      private int menuFrameDelay=150,titleFrameDelay=80,aimFrameDelay=40,hitRectFrameDelay=300;
      
      private int frameDelay=menuFrameDelay;
      
      /**
       * LEFT is the player's side and RIGHT the opponent's side. They serve as roundWinner values
       * and as the digit in the select-frame file names.
       */
      private byte LEFT=0,RIGHT=1;
      /**
       * The chosen character's number becomes the first character of each sprite file name loaded
       * in drawLoading.
       */
      private byte FISH=0,SHRIMP=1;
      
      //Images=====================================================================
      Image ldcLogo;
      Image logo;
      Image pressHint;
      Image digits;
      Image winImage;
      Image loseImage;
      /**
       * Entries 0 and 1 are the left character's two frames and entries 2 and 3 the right
       * character's, used only on the mode select screen.
       */
      Image[] selectFrames;
      Image fieldImage;
      /**
       * Filled by drawLoading. Index 0 and 1 are idle frames, 2 is charging, 3 is throwing, 4 is
       * being hit, and 5 and 6 are round-end poses.
       */
      Image[] playerSprites;
      Image[] opponentSprites;
      Image shotImage;
      Image dialogBox;
      
      //Backbuffer.
      Image buffer;
      /**
       * Every draw method paints here. paint copies the finished image to the screen in one call.
       */
      Graphics bufferGraphics;

      //Menu globals
      private MenuDialog menu;
      private byte selection;
      private byte optionCount;
      /**
       * One layout per menuId. Each number indexes menuItems and -1 ends the list. Id 1 is the
       * main menu, 2 is settings, 3 is the in-game menu and 4 is game mode; id 0 has no items.
       */
      private byte[][] menuLayouts={{-1},{4,5,6,17,7,8,9,-1},{0,2,13,-1},{10,11,12,0,2,13,9,-1},{14,15,16,18,13,-1}};
      /**
       * Working copy of the current layout, including its -1 end mark. setMenuScreen and
       * handleMenuAction overwrite the sound and vibrate slots so each shows the current setting.
       */
      private byte[] slotOptions=new byte[] {-1, -1, -1, -1, -1, -1, -1, -1,-1,-1}; // to hold the updated indices for the menu
      /**
       * Labels indexed by the numbers in menuLayouts. handleMenuAction switches on the same
       * numbers.
       */
      private String[] menuItems=new String[] {"Sound on","Sound off","Vibrate on","Vibrate off","New game","Instructions","High scores","Settings","Credits","Exit","Pause","Resume","Restart","Back to menu","Easy","Normal","Hard","Game mode","Very Hard"};

      //High scores menu
      private HighScoreMenu scoreMenu;

      private String[] creditLines={" Coralsoft:","  eng.coralsoft.example"," Reefnet:","  www.reefnet.","  example"};

      private String[] instructionLines={"The fish and ","shrimp are ","throwing sea ","squirts ate"
            + "ach ","other again."
      ,"You can select to ","be fish or the ","shrimp with keys 4","and 6 and "
      ,"confirming with ","key 5. " 
      ,"Press key 5 to ","throw sea squirt at","your enemy. ","The longer you ","press the key the "
      ,"stronger the ","power level. ","But be careful the ","wind direction at ","the top can either"
      ,"help or resist the","throw. ","When your enemy's ","strength at the top ","becomes zero you"
      ,"win the game."};
      
      /**
       * Id of the layout last loaded into slotOptions. The soft-key handling and "Back to menu"
       * branch on it.
       */
      private int spare=0,menuId=0;

      /**
       * Counted up to 15 by run. drawSplash leaves the splash when it reaches 15.
       */
      private int splashTicks;
      private int state;
      /**
       * While paused, shot flight, turn timers and the round-end animation stop advancing, but
       * frames are still drawn.
       */
      private boolean soundOn=true,vibrateOn=true,paused;
      
      //Sound rsrc
      private Sound splashSound,selectSound,shotSound,hitSound,winSound;
      /**
       * Raw sound data handed unchanged to the Sound objects built in the constructor.
       */
      byte[] splashSoundData={2,74,58,64,4,0,-87,28,-59,24,97,-122,26,97,-86,26,-119,-58,28,98,-55,-64,-116,20,114,6,32,97,-122,24,105,-122,-96,113,-121,24,-78,112,43,2,-48,49,5,26,97,-90,28,97,-56,28,-126,-56,-80,-117,10,-64,-100,8,-63,70,-96,105,-122,-104,114,7,40,114,43,34,-62,44,43,3,16,49,3,80,48,-61,12,38,-62,-84,38,-126,108,81,-90,16,97,-90,44,-101,12,48,-86,9,-96,-85,20,113,-117,42,-61,12,42,-125,76,48,-61,12,42,-62,108,34,-62,12,42,-62,108};
      byte[] selectSoundData={2,74,58,64,4,0,57,28,-59,24,73,-122,24,97,-122,26,97,-58,44,-118,20,113,11,34,-126,104,81,-94,16,97,-90,28,98,-56,-80,-118,20,113,6,-112,97};
      byte[] shotSoundData={2,74,58,64,4,0,39,32,-59,21,97,56,17,-126,78,49,68,-40,69,-119,57,3,80,56,-61,76,52,-126,8,32,64};
      byte[] hitSoundData={2,74,58,64,4,0,37,34,-61,76,56,-59,17,98,78,49,68,88,77,-124,88,77,-123,88,105,6,-112,65,4,8};
      byte[] winSoundData={2,74,58,-128,64,1,-110,77,-88,-126,-48,39,0,0,0,0,65,39,32,0};
      
      Random random=new Random();
      
      /**
       * Shot position in screen pixels, launch power, and frames since the throw.
       */
      int shotX,shotY,power,shotTicks;
      /**
       * Half of sprite 0's size minus one for each side. The hit tests compare shot positions
       * against these.
       */
      int leftHalfWidth,leftHalfHeight;
      int rightHalfWidth,rightHalfHeight;
      /**
       * wind stays within -5 to 5. windTimer counts frames between wind changes.
       */
      int wind,windTimer;
      /**
       * Shared frame counter. Each state resets and reads it in its own way: blink phase, loading
       * step, turn timeout, AI timing and round-end animation.
       */
      int tick;
      /**
       * While charging, powerStep swings between -1 and 21, and launch power is 150 + 5 *
       * powerStep.
       */
      int powerStep;
      int score;
      
      /**
       * Holds LEFT or RIGHT, set by nextTurn when a life total reaches zero.
       */
      byte roundWinner;
      /**
       * leftLife is reduced by the player's hits and rightLife by the opponent's. Both start at
       * 36.
       */
      byte rightLife,leftLife;
      /**
       * hitCount rises by 2 for each frame a shot overlaps its target, and its half is drawn as
       * the hit number.
       */
      byte difficulty,hitCount,roundCount;
      byte playerChoice,opponentChoice;
      
      /**
       * charging is true while key 5 is held; fired is true once the shot is released; powerRising
       * gives the power meter's direction; hit marks the current shot as having landed.
       */
      boolean charging,fired,powerRising,hit;

      //Difficulty levels, lower is harder
      private byte easyLevel=5;
      private byte normalLevel=3;
      private byte hardLevel=2;
      private byte veryHardLevel=1;
      
      String title="Fish vs Shrimp";
      
      private final FishShrimpN30i owner;
      
      /**
       * Loads the shared images, then sets up the buffer, menus, score screen and sounds. It ends
       * in SPLASH on easy difficulty.
       */
      public GameCanvas(FishShrimpN30i owner) {
         this.owner = owner;

         // The screen size must be stored before the buffer is created, because the buffer and
         // every layout use it.
         owner.screenWidth=getWidth(); 
         owner.screenHeight=getHeight();
         
         // One missing image aborts the rest of this block and leaves the later images null. Only
         // the printed message reports it.
         try {
            ldcLogo=Image.createImage("/ldc.png");
            logo=Image.createImage("/logo.png");
            pressHint=Image.createImage("/press.png");
            dialogBox=Image.createImage("/box.png");            

            //Start Character Globals=====================================================================
            playerSprites=new Image[7];
            opponentSprites=new Image[7];
            
            //LEFT CHARACTER
            digits=Image.createImage("/num.png");
            selectFrames=new Image[4];
            // LEFT concatenates as "0", so these load "/0L_0.png" and "/0L_1.png"; the loop below
            // loads "/1R_0.png" and "/1R_1.png".
            for (int i=0;i<2;i++)
               selectFrames[i]=Image.createImage("/"+LEFT+"L_"+i+".png");
            winImage=Image.createImage("/win.png");
            loseImage=Image.createImage("/lose.png");
            //RIGHT CHARACTER
            for (int i=2;i<4;i++)
               selectFrames[i]=Image.createImage("/"+RIGHT+"R_"+(i-2)+".png");
            
            fieldImage=Image.createImage("/field.png");
            shotImage=Image.createImage("/dot.png"); //For sea squirt
         } catch (IOException e) {
            System.out.println("Image load error");
         }
         //End Character Globals=====================================================================
         
         //Prepare double buffering.
         buffer=Image.createImage(owner.screenWidth,owner.screenHeight);
         bufferGraphics=buffer.getGraphics();
         
         // The main layout is prepared and shown under the game title at start-up, so the menu is
         // ready when the splash ends.
         menu=new MenuDialog(menuItems);
         setMenuScreen(1);

         menu.show(title); 
         
         //Init scoreBoard
         scoreMenu=owner.new HighScoreMenu();
         
         // Each Sound is built once here and reused by playSound.
         splashSound=new Sound(splashSoundData,1);
         selectSound=new Sound(selectSoundData,1);
         shotSound=new Sound(shotSoundData,1);
         hitSound=new Sound(hitSoundData,1);
         winSound=new Sound(winSoundData,1);
         
         state=SPLASH;
         difficulty=easyLevel;
      }
	   
      /**
       * Called once per frame by run, and once more after each menu action. The MENU and
       * MODE_SELECT branches also reset frameDelay for that screen.
       */
      public synchronized void update() {
         switch(state) {
            case SPLASH: drawSplash(); break;
            case MENU: 
               frameDelay=menuFrameDelay;
               drawMenu(); 
               break;

            case READY: 
               drawReady(); 
               break;
               
            case PLAYER_TURN: 
               drawPlayerTurn(); 
               break;
            case OPPONENT_TURN: 
               drawOpponentTurn(); 
               break;
               
            case ROUND_END: 
               drawRoundEnd(); 
               break;
               
            case MODE_SELECT:
               frameDelay=titleFrameDelay;
               drawModeSelect(); 
               break;
            case LOADING: 
               drawLoading(); 
               break;
         }
         repaint();
      }

      /**
       * The logo is painted only on the first frame and then released, because nothing clears the
       * buffer during the splash and its pixels stay there. The text is redrawn every frame.
       */
      public void drawSplash() {
         String poweredBy="Powered by";
         String company="Coralsoft";
         if (ldcLogo!=null)
            bufferGraphics.drawImage(ldcLogo, (owner.screenWidth-ldcLogo.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
         Font f=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         bufferGraphics.setFont(f);
         bufferGraphics.setColor(136, 160, 224);
            bufferGraphics.drawString(poweredBy,owner.screenWidth-f.stringWidth(poweredBy) >> 1, 35, Graphics.TOP | Graphics.LEFT);
         bufferGraphics.drawString(company,owner.screenWidth-f.stringWidth(company) >> 1, 49, Graphics.TOP | Graphics.LEFT);
         // state is set to MENU before the sound call because playSound does nothing while in
         // SPLASH.
         if (splashTicks==15) {
            state=MENU;
            playSound(0); //Splash sound
         } else ldcLogo=null;
         System.gc();
      }
      
      /**
       * Draws the score or text page when it is visible. Otherwise it draws the title logo with
       * either the menu or a blinking hint.
       */
      public void drawMenu() {
         if (scoreMenu.isVisible())
            scoreMenu.drawScreen(bufferGraphics);
         else {
            bufferGraphics.drawImage(logo, 0,0, Graphics.TOP | Graphics.LEFT); 
            if (menu.isShowing()) {
               menu.draw(bufferGraphics, selection, optionCount, slotOptions);
            } else {
               tick++;
               // Both conditions hold only when tick mod 12 is 0 or 1. For example, tick 6 fails
               // the second test because 6 mod 4 is 2. The hint therefore shows for 2 frames in
               // every 12.
               if ((tick % 6<2)&&((tick % 4)<=1)) {
                  bufferGraphics.drawImage(pressHint,owner.screenWidth/2,owner.screenHeight-10, Graphics.VCENTER|Graphics.HCENTER);
               }
            }
         }
      }
      
      /**
       * Shows both characters side by side and animates the one currently chosen. Keys 4 and 6 in
       * keyPressed switch playerChoice.
       */
      public void drawModeSelect() {
         tick++;
         if (tick>1000) tick=0;
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         bufferGraphics.setColor(0xffffff);
         bufferGraphics.drawImage(dialogBox, (owner.screenWidth-dialogBox.getWidth()) / 2, (owner.screenHeight-dialogBox.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         if (playerChoice==FISH) {
            // Frames alternate every three ticks: tick mod 6 from 0 to 2 shows the first frame and
            // 3 to 5 the second.
            if ((tick % 6>=0)&&((tick % 6)<=2)) {
               bufferGraphics.drawImage(selectFrames[0],(owner.screenWidth>>1)-20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
            }else {
               bufferGraphics.drawImage(selectFrames[1],(owner.screenWidth>>1)-20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
            }
            bufferGraphics.drawImage(selectFrames[2],(owner.screenWidth>>1)+20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
         }else {
            bufferGraphics.drawImage(selectFrames[0],(owner.screenWidth>>1)-20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
            if ((tick % 6>=0)&&((tick % 6)<=2)) {
               bufferGraphics.drawImage(selectFrames[2],(owner.screenWidth>>1)+20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
            }else {
               bufferGraphics.drawImage(selectFrames[3],(owner.screenWidth>>1)+20,owner.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
         drawPauseOverlay();
         if (menu.isShowing()) {
            menu.draw(bufferGraphics, selection, optionCount, slotOptions);
         }
      }
      
      /**
       * Loads one group of character sprites per frame while a progress bar fills, then starts the
       * round. tick is its step counter.
       */
      public void drawLoading() {
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         
         bufferGraphics.setColor(0x738ec6);
         bufferGraphics.fillRect((owner.screenWidth>>1)-40+4,(owner.screenHeight>>1)-3,74,6);
         bufferGraphics.setColor(0xffffff);
         bufferGraphics.fillRect((owner.screenWidth>>1)-40+5,(owner.screenHeight>>1)-3+1,72,4);
         bufferGraphics.setColor(0x1818a5);
         // The bar grows 8 pixels per step, reaching 72 pixels, the full inner width, at step 9.
         bufferGraphics.fillRect((owner.screenWidth>>1)-40+5,(owner.screenHeight>>1)-3+1,tick*8,4);
         
         // Step 0 drops the previous round's sprites and step 1 only draws. Steps 2 to 6 load
         // sprites 0 to 4 from names such as "/0L_2.png" for the player and "/1R_2.png" for the
         // opponent.
         switch (tick) {
            case 0:
               for (byte i=0;i<playerSprites.length;i++)
                  playerSprites[i]=null;
               for (byte i=0;i<opponentSprites.length;i++)
                  opponentSprites[i]=null;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               try {
                  playerSprites[tick-2]=Image.createImage("/"+playerChoice+"L_"+(tick-2)+".png");
                  opponentSprites[tick-2]=Image.createImage("/"+opponentChoice+"R_"+(tick-2)+".png");
               } catch(IOException e) {
                  System.out.println("Image char loading error");
               }
               // The hit box sizes are taken from sprite 0, which exists from step 2 onward, so
               // later steps only recompute the same values.
               leftHalfWidth=playerSprites[0].getWidth() / 2 - 1;
               leftHalfHeight=playerSprites[0].getHeight() / 2 - 1;
               rightHalfWidth=opponentSprites[0].getWidth() / 2 - 1;
               rightHalfHeight=opponentSprites[0].getHeight() / 2 - 1;
               break;
            // Steps 7 and 8 fill the round-end poses at indexes 5 and 6 from "/<choice>0.png" and
            // "/<choice>1.png".
            case 7:
               try {
                  playerSprites[tick-2]=Image.createImage("/"+playerChoice+"0.png");
                  opponentSprites[tick-2]=Image.createImage("/"+opponentChoice+"0.png");
               } catch(IOException e) {
                  System.out.println("Image load error");
               }
               break;
            case 8:
               try {
                  playerSprites[tick-2]=Image.createImage("/"+playerChoice+"1.png");
                  opponentSprites[tick-2]=Image.createImage("/"+opponentChoice+"1.png");
               } catch(IOException e) {
                  System.out.println("Image load error");
               }
               break;
            // Step 9 hands over to READY. Every sprite the turn and round-end screens use has been
            // loaded by this point.
            case 9:
               startRound();
               break;
            default:
               break;
         }
         tick++;
      }
      
      /**
       * Static screen with both characters and a "Ready" box. In READY any key passes to
       * PLAYER_TURN.
       */
      public void drawReady() {
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         bufferGraphics.setColor(0x000000);
         drawHealthBars();
         bufferGraphics.drawImage(playerSprites[0],7,53, Graphics.VCENTER | Graphics.HCENTER);
         bufferGraphics.drawImage(opponentSprites[0],88,53, Graphics.VCENTER | Graphics.HCENTER);
         bufferGraphics.setColor(0x000000);
              bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
         bufferGraphics.drawImage(dialogBox, (owner.screenWidth-dialogBox.getWidth()) / 2, (owner.screenHeight-dialogBox.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         String str="Ready";
         Font curFont=bufferGraphics.getFont();
         bufferGraphics.drawString(str,owner.screenWidth-curFont.stringWidth(str) >> 1, 25, Graphics.TOP | Graphics.LEFT);
         drawPauseOverlay();
         if (menu.isShowing()) {
            menu.draw(bufferGraphics, selection, optionCount, slotOptions);
         }
      }
      

      /**
       * Each life point is one pixel of bar. rightLife's bar ends at x 39 and grows leftward;
       * leftLife's bar starts at x 56 and grows rightward.
       */
      public void drawHealthBars() {
         bufferGraphics.setColor(0xfb0b1c);
         bufferGraphics.fillRect(39-rightLife,2,rightLife,2); //Right
         bufferGraphics.fillRect(56,2,leftLife,2); //Left
      }
      
      
      /**
       * Two pixels per wind step, drawn out from the middle. For example, wind -3 fills x 41 to
       * 46, and wind 2 fills x 48 to 51.
       */
      public void drawWindIndicator() {
         bufferGraphics.setColor(0xdc06fc);
         if (wind<0)
            bufferGraphics.fillRect(47+(wind*2),9,(-wind*2),2);
         else if (wind>0)
            bufferGraphics.fillRect(48,9,(wind*2),2);
      }
      
      
      
      /**
       * One frame of the player's turn: wind drift, the charging meter, shot flight with hit
       * testing, the idle timeout, and the sprites for both sides.
       */
      public void drawPlayerTurn() {
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         drawHealthBars();
         // windTimer only counts before the throw. The change fires when the counter was already
         // 40, then resets, so wind shifts by one step about every 41 frames.
         if ((!fired)&&(windTimer++>=40)&&!paused) {
            if (randomInRange(0,2)==0) {
               wind++;
               if (wind>5) wind=5;
            } else {
               wind--;
               if (wind<-5) wind=-5;
            }
            windTimer=0;
         }
         drawWindIndicator();
         // powerStep climbs to 21, then falls to -1, then climbs again, so holding key 5 longer
         // cycles the power. The meter is drawn powerStep pixels wide.
         if (charging) {
            if (powerRising) {
               powerStep++;
               if (powerStep>20) powerRising=false; 
            }else {
               powerStep--;
               if (powerStep<0) powerRising=true; 
            }
            power=150+(5*powerStep);
            bufferGraphics.setColor(0x06f9fc);
            bufferGraphics.drawRect(0,40,22,3);
            bufferGraphics.setColor(0xfb0b30);
            bufferGraphics.fillRect(1,41,(power-150) / 5,2); 
         } 
         if (fired) {
            frameDelay=aimFrameDelay;
            if (!paused) shotTicks++; //Don't progress on pause
            // The path is a parabola plus wind drift. For power 200, shotTicks 10 and wind 0: x is
            // 7 + 2000/100 = 27, and y is 53 - (2000 - 500)/50 = 23.
            shotX=power * shotTicks;
            shotY=shotX - (5 * shotTicks * shotTicks);
            shotX=7 + (shotX / 100) + (shotTicks * wind / 5);
            shotY=53 - (shotY / 50);
             // Strict bounds around the opponent's centre at (88, 53). Every frame the shot stays
             // inside counts as another hit.
             if (
                  (   //Vertical hit
                  ((shotY>53-rightHalfHeight) 
                  && (shotY<53+rightHalfHeight)
                  )
                  //Horizontal hit
                  && ((shotX>88-rightHalfWidth) 
                     && (shotX<88+rightHalfWidth)
                     )
                  )
             ) {
                frameDelay=hitRectFrameDelay;
                // Points equal the hit frames so far, counting the first as 1, times (6 -
                // difficulty). On easy, three hit frames give 1 + 1 + 2 = 4 points.
                if (hitCount>0)
                   score+=(hitCount>>1)*(6-difficulty);
                else score+=1*(6-difficulty); //(How many sea squirts at the same time)
                //Hit
                hit=true;
                if (hitCount<2) vibrate(); //First hit only
                // Damage per hit frame follows hitCount after the increment: 2 for the first
                // frame, then 4 for every frame after that.
                hitCount+=2; //Increase damage
                //Increase hits number
                drawNumber(86,37,Integer.toString(hitCount>>1));
                if (hitCount<4) {
                   leftLife-=hitCount;
                } else {
                   leftLife-=4; //Max dmg
                }
             }
            bufferGraphics.drawImage(shotImage,shotX,shotY, Graphics.VCENTER | Graphics.HCENTER);
            //Shot left the screen
            if ((shotX>=owner.screenWidth)||(shotY>=owner.screenHeight-7)) {
               nextTurn();
            }
         }else {
            // With no throw, "Hurry up" shows from tick 80 to 90, and past 100 the turn passes as
            // a miss.
            if (!paused) tick++;
            if ((tick>=80)&&(tick<=90)) {
               drawHurryUp();
            }else if (tick > 100) {
               //Time out, miss
               nextTurn();
            }
         }
         if (fired) {
            bufferGraphics.drawImage(playerSprites[3],7,53, Graphics.VCENTER | Graphics.HCENTER);
         }else if (charging)
            bufferGraphics.drawImage(playerSprites[2],7,53, Graphics.VCENTER | Graphics.HCENTER);//Draw stuff for left holding
         else {
            if ((tick % 10>=2)&&((tick % 10)<=5)) {
               bufferGraphics.drawImage(playerSprites[1],7,53, Graphics.VCENTER | Graphics.HCENTER);
            }else {
                  bufferGraphics.drawImage(playerSprites[0],7,53, Graphics.VCENTER | Graphics.HCENTER);
            }

         }
         if (fired) {
            if (hit)
               bufferGraphics.drawImage(opponentSprites[4],88,53, Graphics.VCENTER | Graphics.HCENTER);
            else
               bufferGraphics.drawImage(opponentSprites[0],88,53, Graphics.VCENTER | Graphics.HCENTER);
         }else {
            if ((tick % 10>=6)&&((tick % 10)<=9)) {
               bufferGraphics.drawImage(opponentSprites[1],88,53, Graphics.VCENTER | Graphics.HCENTER);
            }else {
               bufferGraphics.drawImage(opponentSprites[0],88,53, Graphics.VCENTER | Graphics.HCENTER);
            }

         }
         // The projectile waits at the player's hand until charging starts.
         if (!charging&&!fired) {
            bufferGraphics.drawImage(shotImage, 7, 43, Graphics.VCENTER | Graphics.HCENTER);
         }
         drawPauseOverlay();
         if (menu.isShowing()) {
            menu.draw(bufferGraphics, selection, optionCount, slotOptions);
         }
      }
      
      /**
       * Called when a shot ends or a turn times out. The life checks run first, so a finished
       * round goes to ROUND_END instead of swapping turns.
       */
      public void nextTurn() {
         frameDelay=titleFrameDelay;
         hitCount=0;
         hit=false;
         tick=0;
         
         // leftLife is the side the player hits, so its reaching zero gives the round to LEFT, the
         // player.
         if (leftLife<=0) {
            //Player won
            roundWinner=LEFT;
            roundCount++;
            state=ROUND_END;
            playSound(3);
         } else if (rightLife<=0) {
            //Opponent won
            roundWinner=RIGHT;
            //Reset round count
            roundCount=0;
            // A lost round resets difficulty and the round streak, and records the score before
            // ROUND_END is shown.
            difficulty=easyLevel; //reset difficulty
            scoreMenu.addScore(score);
            playSound(2);
            state=ROUND_END;
         }else if (state==PLAYER_TURN) {
            charging=powerRising=false;
            powerStep=0;
            power=0;
            shotY=shotX=0;
            fired=false;
            shotTicks=0;
            shotY=0;
            hit=false;
            state=OPPONENT_TURN;
         } else if (state==OPPONENT_TURN) {
            charging=powerRising=false;
            powerStep=0;
            power=0;
            shotY=shotX=0;
            fired=false;
            shotTicks=0;
            shotY=0;
            hit=false;
            state=PLAYER_TURN;
         }
      }
      
      /**
       * Opponent's turn on a fixed timeline. It idles until tick 10, picks its power at tick 10,
       * and flies the shot from tick 15. Its sprites follow the same timeline.
       */
      public void drawOpponentTurn() {
         clearScreen();
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         drawHealthBars();
         drawWindIndicator();
         // The spread centre is 11 + 2 * wind, and the range is [centre - difficulty, centre +
         // difficulty). With wind 0: easy gives powerStep 6 to 15, and very hard always gives 11.
         if (tick==10) {
            switch (wind) {
               case -5:
                  powerStep=randomInRange(1-difficulty,1+difficulty);
                  break;
               case -4:
                  powerStep=randomInRange(3-difficulty,3+difficulty);
                  break;
               case -3:
                  powerStep=randomInRange(5-difficulty,5+difficulty);
                  break;
               case -2:
                  powerStep=randomInRange(7-difficulty,7+difficulty);
                  break;
               case -1:
                  powerStep=randomInRange(9-difficulty,9+difficulty);
                  break;
               case 0:
                  powerStep=randomInRange(11-difficulty,11+difficulty);
                  break;
               case 1:
                  powerStep=randomInRange(13-difficulty,13+difficulty);
                  break;
               case 2:
                  powerStep=randomInRange(15-difficulty,15+difficulty);
                  break;
               case 3:
                  powerStep=randomInRange(17-difficulty,17+difficulty);
                  break;
               case 4:
                  powerStep=randomInRange(19-difficulty,19+difficulty);
                  break;
               case 5:
                  powerStep=randomInRange(21-difficulty,21+difficulty);
                  break;
            }
            power=150+(5*powerStep);
         } else if (tick>=15) {
            frameDelay=aimFrameDelay;
            if (!paused) shotTicks++;  //Don't progress on pause
            shotX=power * shotTicks;
            shotY=shotX - (5 * shotTicks * shotTicks);
            // Mirror of the player's path starting from x 91. Negating wind twice keeps the drift
            // in the same screen direction as for the player, so positive wind pushes this shot
            // back toward its thrower.
            shotX=91 - ((shotX / 100) + (shotTicks * (-wind) / 5));
            shotY=53 - (shotY / 50);
            
            if (
                  (   //Vertical hit
                  ((shotY>53-leftHalfHeight) 
                  && (shotY<53+leftHalfHeight)
                  )
                  //Horizontal hit
                  && ((shotX>7-leftHalfWidth) 
                     && (shotX<7+leftHalfWidth)
                     )
                  )
             ) {
                frameDelay=hitRectFrameDelay;
                //Hit
                hit=true;
                // Damage is taken before hitCount rises. The first overlapping frame therefore
                // removes nothing, the next 2, and every later frame 4.
                if (hitCount<4) {
                   rightLife-=hitCount;
                } else {
                   rightLife-=4; //Max dmg
                }
                if (hitCount<2) vibrate(); //First hit only
                hitCount+=2; //(How many sea squirts at the same time)
                //Increase hits number
                drawNumber(8,38,Integer.toString(hitCount>>1));
             }
            bufferGraphics.drawImage(shotImage,shotX,shotY, Graphics.VCENTER | Graphics.HCENTER);
            if ((shotX>=owner.screenWidth)||(shotY>=owner.screenHeight-7)) {
               nextTurn();
            }
         }
            // tick keeps advancing during the flight, so the throwing sprite stays chosen for as
            // long as the shot is in the air.
            if (!paused) tick++;
            if (hit) {
               bufferGraphics.drawImage(playerSprites[4],7,53, Graphics.VCENTER | Graphics.HCENTER);
            }else if ((tick % 10>=2)&&((tick % 10)<=5))
               bufferGraphics.drawImage(playerSprites[1],7,53, Graphics.VCENTER | Graphics.HCENTER);
            else
                  bufferGraphics.drawImage(playerSprites[0],7,53, Graphics.VCENTER | Graphics.HCENTER);
            if (tick>=10&&tick<15) {
               bufferGraphics.drawImage(opponentSprites[2],88,53, Graphics.VCENTER | Graphics.HCENTER);
            }else if (tick>=15) {
               bufferGraphics.drawImage(opponentSprites[3],88,53, Graphics.VCENTER | Graphics.HCENTER);
            }else if ((tick % 10>=6)&&((tick % 10)<=9)) {
                  bufferGraphics.drawImage(opponentSprites[1],88,53, Graphics.VCENTER | Graphics.HCENTER);
            }else
               bufferGraphics.drawImage(opponentSprites[0],88,53, Graphics.VCENTER | Graphics.HCENTER);
            // hit is cleared every frame, so the player's hurt sprite shows only on frames where
            // the shot overlaps.
            hit=false;
            if (tick<=10) {
               bufferGraphics.drawImage(shotImage, 88, 43, Graphics.VCENTER | Graphics.HCENTER);
            }
            
         drawPauseOverlay();
         if (menu.isShowing()) {
            menu.draw(bufferGraphics, selection, optionCount, slotOptions);
         }
      }
      
      /**
       * Draws decimal digits from a strip image of 3-pixel-wide glyphs, using a 3x5 clip per
       * digit. For "25" at x 86: digit 2 is clipped at x 86 with the strip drawn at 80, and digit
       * 5 is clipped at x 90 with the strip drawn at 75.
       */
      private void drawNumber(int x, int y, String number) {
         int len=number.length();
         int wid=3;
         int hgt=5;
         
         int index=0;
         for (int i=0;i<len;i++) {
            index=Integer.parseInt(number.substring(i, i+1));
            bufferGraphics.setClip(x+i*(wid+1),y,wid,hgt);
            //Shift the digit strip so only the wanted digit shows through the clip
            bufferGraphics.drawImage(digits, x+((i) * (wid+1))-(index * wid), y, Graphics.TOP | Graphics.LEFT);
         }
         //Restore Clip
         bufferGraphics.setClip(0,0,owner.screenWidth,owner.screenHeight);
      }
      
      /**
       * The winning side's pose alternates every few frames. The score, plus the win label and
       * round count or the lose label, bob up and down.
       */
      public void drawRoundEnd() {
         clearScreen();
         bufferGraphics.drawImage(fieldImage,0,0, Graphics.TOP | Graphics.LEFT);
         drawHealthBars();
         if (!paused) tick++;
         // Wrapping to 50 instead of 0 keeps tick above the 30-frame wait that keyPressed needs
         // before accepting a key.
         if (tick>1000) tick=50;
         if (roundWinner==LEFT) {
            if ((tick % 10>=7)){
               bufferGraphics.drawImage(playerSprites[5],20,6, Graphics.TOP | Graphics.LEFT);
            }else
               bufferGraphics.drawImage(playerSprites[6],20,6, Graphics.TOP | Graphics.LEFT);
            // The text y runs from 24 to 41 and repeats every 18 frames. The label below is 8
            // frames out of phase.
            drawNumber(78,(tick % 18)+24,Integer.toString(score));
            bufferGraphics.drawImage(winImage,78,((tick+8) % 18)+24, Graphics.TOP | Graphics.LEFT);
            drawNumber(89,((tick+8) % 18)+24,Integer.toString(roundCount));
         } else {
            if ((tick % 10>=7)){
               bufferGraphics.drawImage(opponentSprites[6],20,6, Graphics.TOP | Graphics.LEFT);
            }else
               bufferGraphics.drawImage(opponentSprites[5],20,6, Graphics.TOP | Graphics.LEFT);
            drawNumber(79,(tick % 18)+24,Integer.toString(score));
            bufferGraphics.drawImage(loseImage,77,((tick+8) % 18)+24, Graphics.TOP | Graphics.LEFT);
         }
         drawPauseOverlay();
         if (menu.isShowing()) {
            menu.draw(bufferGraphics, selection, optionCount, slotOptions);
         }
      }
      
      /**
       * Drawing happens only in the buffer, so a repaint request shows exactly the last completed
       * frame.
       */
      public void paint(Graphics g) {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      /**
       * Handles keys in order: splash skip, opening the menu, the score screen, pausing, menu
       * selection and navigation, then the key action for the current state. Each earlier case
       * returns before the later ones.
       */
      public void keyPressed(int keyCode) {
        getGameAction(keyCode);
        // Any key stops the sound currently playing and any vibration, except on the splash, where
        // playSound returns early.
        playSound(-1); //Stop
        if (state == SPLASH) {
          state = MENU;
          playSound(0);
          return;
        }
        if ((state == MENU) && !menu.isShowing()) {
          menu.setActive(true);
          return;
        }
        // While the text page is shown it takes every key: 8 or -2 and 2 or -1 scroll, and the
        // confirm and soft keys close it.
        if (state == MENU && scoreMenu.isVisible()) {
          switch(keyCode) {
          case Canvas.KEY_NUM8:
          case -2: 
            scoreMenu.scrollDown(); 
            break;
          case Canvas.KEY_NUM2:
          case -1: 
            scoreMenu.scrollUp(); 
            break;
          case -5:
          case -6:
          case -7:
          case 32:
          case Canvas.KEY_NUM5:
            scoreMenu.setVisible(false);
            break;
          }
          return;
        }
        // A soft key in any screen without an open menu pauses the game and opens the current
        // layout.
        if (((state == MENU) || (state == MODE_SELECT) || (state == READY)||(state==PLAYER_TURN)||(state==OPPONENT_TURN)||(state==ROUND_END))&&
                !menu.isShowing() && ((keyCode == -6)||(keyCode==-7))) {
            paused=true;
            menu.setActive(true);
          return;
        }
        // Key 5 or -6 runs the highlighted item and unpauses. The other soft key closes the main
        // or in-game menu; in settings or game mode it acts as "Back to menu".
        if ((((state == MENU) || (state == MODE_SELECT) || (state == READY)||(state==PLAYER_TURN)||(state==OPPONENT_TURN)||(state==ROUND_END))&&
                menu.isShowing()) && ((keyCode == -6)||(keyCode==-7)||keyCode==Canvas.KEY_NUM5))
         {
           if ((keyCode==Canvas.KEY_NUM5)||(keyCode==-6))
              {
              paused=false;
              handleMenuAction(slotOptions[selection]);
              }
           else if ((menuId == 1) || (menuId == 3)) {
              paused=false;
              menu.setActive(false);
           }
           else handleMenuAction(13); //Back to menu
           return;
        }
       // Selection moves down and wraps from the last item to the first. The branch below moves it
       // up and wraps from the first to the last.
       if((((state == MENU) || (state == MODE_SELECT) || (state == READY)||(state==PLAYER_TURN)||(state==OPPONENT_TURN)||(state==ROUND_END))&&
                menu.isShowing()) && ((keyCode ==Canvas.KEY_NUM8)||(keyCode==-2))) {
          selection++;
          if (selection >= optionCount) {
            selection = 0;
          }
          return;
        }
        if ((((state == MENU) || (state == MODE_SELECT) || (state == READY)||(state==PLAYER_TURN)||(state==OPPONENT_TURN)||(state==ROUND_END))&&
                menu.isShowing()) && ((keyCode ==Canvas.KEY_NUM2)||(keyCode==-1))) {
          selection--;
          if (selection < 0) {
            selection = (byte)(optionCount-1);
          }
          return;
       }
        //An open menu ignores all other keys
        if (((state == MENU) || (state == MODE_SELECT) || (state == READY)||(state==PLAYER_TURN)||(state==OPPONENT_TURN)||(state==ROUND_END))&&
                menu.isShowing()) {
          return;
        }
       if (paused) return;
        switch( state ) {
          case PLAYER_TURN:
            // The first 4 frames of a turn ignore key 5, and a shot already in flight cannot be
            // restarted.
            if ((tick<4)||fired) return;
            switch (keyCode) {
                  case Canvas.KEY_NUM5:
                     charging=true;
                     fired=false;
                     powerRising=true;
                     powerStep=0;
                     break;
             }
             break;
             
          case MODE_SELECT:
             switch (keyCode) {
               case Canvas.KEY_NUM4:
                  playerChoice=FISH;
                  break;
               case Canvas.KEY_NUM5:
                tick=0;
                // Yields 0 or 1, so the opponent is picked at random and can be the same character
                // as the player.
                opponentChoice=Byte.parseByte(""+randomInRange(0,2));
                state=LOADING;
                break;
               case Canvas.KEY_NUM6:
                  playerChoice=SHRIMP;
                  break;
            }
             break;
          case READY:
             state=PLAYER_TURN;
             break;
          case ROUND_END:
             // Waits 30 frames after the round ends before taking a key.
             if (tick<=30) return; 
             tick=0;
             if (roundWinner==LEFT) { //Level won
                score+=100;
                // Each won round adds 100 points and moves difficulty one step harder, from 5 to 3
                // to 2 to 1. It stays at 1.
                if (difficulty==easyLevel)
                   difficulty=normalLevel;
                else if (difficulty==normalLevel)
                   difficulty=hardLevel;
                else if (difficulty==hardLevel)
                   difficulty=veryHardLevel;
                else difficulty=veryHardLevel; //Nothing above very hard
                opponentChoice=Byte.parseByte(""+randomInRange(0,2));
                state=LOADING;
                playSound(1);
             }else {//Lost level, back to mode select
                // A lost round returns to character selection with the score reset.
                startNewGame();
             }
             break;
        }
      }
      /**
       * Releasing key 5 fires the shot, but only after tick 2 and once powerStep is at least 1.
       * Power is frozen at its value on the frame before release.
       */
      public void keyReleased(int keyCode) {
         if (state == PLAYER_TURN) {
            if ((tick<2)||(powerStep<1)) return;
            switch (keyCode) {
                  case Canvas.KEY_NUM5:
                     charging=false;
                     fired=true;
                     playSound(4);
                     break;
             }
            return;
         }
      }

  /**
   * Loads the page contents first, then makes the page visible, so drawMenu never shows a stale
   * page.
   */
  private void showScreen(String title, String[] lines) {
     scoreMenu.showScreen(title,lines);
    scoreMenu.setVisible(true);
    }

    /**
     * Copies the layout for id into slotOptions and replaces the sound and vibrate slots with the
     * label for the current setting. optionCount excludes the end mark; for layout 3 it is 7. The
     * selection goes back to the top.
     */
    public void setMenuScreen(int id) {
      this.menuId = id;
      for (int i = 0; i < slotOptions.length; i++) {
         slotOptions[i]=-1; 
      }
        
            this.optionCount = (byte)menuLayouts[id].length;
            this.optionCount--; //Skip 1 place for delimiter
                  
              System.arraycopy(menuLayouts[id], 0, this.slotOptions, 0, menuLayouts[id].length);
              // Layout 0 has no items, so nothing more is set up for it.
              if (optionCount<=0) return;
            // Slot 0 of settings and slot 3 of the in-game menu hold the sound entry. Slot 1 and
            // slot 4 hold the vibrate entry.
            if (soundOn) {
               if (menuId==2) 
                  this.slotOptions[0]=0; 
               else if (menuId==3) 
                  this.slotOptions[3]=0; 
            } else { //Sound off
               if (menuId==2) 
                  this.slotOptions[0]=1; 
               else if (menuId==3) 
                  this.slotOptions[3]=1; 
            }
            if (vibrateOn) {
               if (menuId==2) 
                  this.slotOptions[1]=2; 
               else if (menuId==3) 
                  this.slotOptions[4]=2; 
            } else { //Vibrate off
               if (menuId==2) 
                  this.slotOptions[1]=3; 
               else if (menuId==3) 
                  this.slotOptions[4]=3; 
            }
            
        this.selection = 0;
    }
    
    /**
     * Runs the menuItems entry with the given index, then calls update at once so the result is
     * drawn without waiting for the next frame.
     */
    void handleMenuAction(int option) {
       switch (option) {
           // Each toggle entry shows the current setting, so picking it flips the flag. The slot
           // then shows the opposite label: picking "Sound on" turns sound off and shows "Sound
           // off".
           case 0: //Sound off
              soundOn=false;
              if (menuId==2) 
                 slotOptions[0]=1; 
              else if (menuId==3) 
                 slotOptions[3]=1; 
              break;
           case 1: //Sound on
              soundOn=true;
              if (menuId==2) 
                 slotOptions[0]=0; 
              else if (menuId==3) 
                 slotOptions[3]=0; 
              break;
           case 2: //Vibrate off
              vibrateOn=false;
              if (menuId==2) 
                 slotOptions[1]=3; 
              else if (menuId==3) 
                 slotOptions[4]=3; 
              break;
           case 3: //Vibrate on
              vibrateOn=true;
              if (menuId==2) 
                 slotOptions[1]=2; 
              else if (menuId==3) 
                 slotOptions[4]=2; 
              break;
           case 4: //New game
              startNewGame();
              break;
           case 5: //Instructions
              showScreen( "Instructions", instructionLines);
              break;
           case 6: //High scores
              showScreen( "High scores", null);
              break;
           case 7: //Settings
              menu.show("Settings");
              setMenuScreen(2);
              break;
           case 8: //Credits
              showScreen( "Credits", creditLines);
              break;
           case 9: //Exit
              menu.setActive(false);
              exitApp();
              break;
           case 10: //Pause
              menu.setActive(false);
              paused=true;
              break;
           case 11: //Resume
              menu.setActive(false);
              paused=false;
              break;
           case 12: //Restart
              startNewGame();
              break;
           // Always ends in the main menu state. The branch picks which item is highlighted and
           // whether the menu stays open.
           case 13: //BACK TO MENU
              switch (menuId) {
                 case 2: //Settings menu
                    menu.show(title);
                    setMenuScreen(1);
                    // Position 4 of layout 1 is the Settings item, so returning from settings
                    // highlights it. Position 3, used below, is Game mode.
                    selection=4; //Settings item selected
                    break;
                 case 3: //In-game menu
                    // Leaving a game from the in-game menu records a non-zero score first,
                    // unless a lost round has already recorded it. The menu is then closed so
                    // the title screen shows.
                    if ((score>0)&&!((state==ROUND_END)&&(roundWinner==RIGHT)))
                       scoreMenu.addScore(score);
                    menu.show(title);
                    setMenuScreen(1);
                    menu.setActive(false);
                    paused=false;
                    break;
                 case 4: //Game mode menu
                    menu.show(title);
                    setMenuScreen(1);
                    selection = 3;
                    break;
              }
              state=MENU;
              break;
           case 14: //Easy
              setDifficulty(easyLevel);
              break;
           case 15: //Normal
              setDifficulty(normalLevel);
              break;
           case 16: //Hard
              setDifficulty(hardLevel);
              break;
           case 17: //Game mode
              menu.show("Game mode");
              setMenuScreen(4);
              break;
           case 18: //Very hard
              setDifficulty(veryHardLevel);
              break;
        }
        update();
    }

        /**
         * After picking a level the main menu is reloaded under the game title.
         */
        private void setDifficulty(byte level) {
              difficulty=level;
              menu.show(title);
              setMenuScreen(1);
        }
    
    /**
     * Prepares the in-game menu hidden, so a soft key during play opens it. Selection starts at
     * character select.
     */
    public void startNewGame() {
       score=0;
          menu.show(title);
          setMenuScreen(3);
          state=MODE_SELECT;
            menu.setActive(false);
          playSound(1);
         
    }
    
    /**
     * Both life totals reset to 36 pixels of bar, wind resets to calm, the last round's shot is
     * cleared, and the round waits in READY for a key.
     */
    public void startRound() {
       rightLife=leftLife=36;
       wind=0;
       tick=0;
       fired=false;
       shotTicks=0;
       powerStep=0;
       power=0;
             menu.setActive(false);
        state=READY;
    }
    
    /**
     * Drawn over the frame after the scene, and before any open menu, which is drawn last.
     */
    public void drawPauseOverlay() {
        if( paused ) {
          bufferGraphics.drawImage(dialogBox, (owner.screenWidth>>1), (owner.screenHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
          bufferGraphics.setColor(0,0,0);
                  bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
          bufferGraphics.drawString("Pause", 33,25, Graphics.TOP | Graphics.LEFT);
        }
    } 
    
    /**
     * Shown from the player-turn timeout check only.
     */
    public void drawHurryUp() {
          bufferGraphics.setColor(0,0,0);
          bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
          bufferGraphics.drawImage(dialogBox, (owner.screenWidth-dialogBox.getWidth()) / 2, (owner.screenHeight-dialogBox.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
          String str="Hurry up";
          Font curFont=bufferGraphics.getFont();
          bufferGraphics.drawString(str,owner.screenWidth-curFont.stringWidth(str) >> 1, 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The opponent turn and round-end screens call this before drawing the field.
     */
    public void clearScreen() { 
        bufferGraphics.setColor(255,255,255);
        bufferGraphics.fillRect(0,0,owner.screenWidth,owner.screenHeight);
    }
    
      /**
       * Returns a value from min up to but not including max. randomInRange(0,2) gives 0 or 1.
       */
      private int randomInRange(int min, int max) {
         return (Math.abs(random.nextInt()) % (max-min))+min;
      }
      
        /**
         * Vibrates only when enabled. An IllegalStateException is swallowed so the game carries
         * on.
         */
        public void vibrate() {
                if (vibrateOn) {
                   try {
                      DeviceControl.startVibra(50, 300L);
                   } catch(IllegalStateException e) {
                   }
                }
            }
   
    /**
     * Fixed-rate loop. It sleeps frameDelay minus the time update took, but never under 25 ms.
     * With frameDelay 150 and update taking 40 ms it sleeps 110 ms; with 40 and 30 ms it sleeps 25
     * ms.
     */
    public void run() {
       long start=0L,timeTook=0L,sleep=0L;
       while(true) {
          start=System.currentTimeMillis();
          update();
          timeTook=System.currentTimeMillis()-start;
          sleep=(frameDelay-timeTook);
          sleepFrame(sleep<25?25:sleep);
          // Stops counting at 15, the value drawSplash waits for.
          if (splashTicks<15)
          splashTicks++;
       }
      }
      
      public void sleepFrame(long sleep) {
        try {
          Thread.sleep(sleep); 
        } catch(InterruptedException e) {}
      }
         
      /**
       * Runs the MIDlet's own cleanup and then tells the platform the MIDlet has ended.
       */
      public void exitApp() {
        owner.midlet.destroyApp(false); 
        owner.midlet.notifyDestroyed(); 
      }
			/**
			 * Allocates size bytes and fills them with one read from the named resource. Any
			 * exception is printed, and the array as it stands is returned.
			 */
			private byte[] loadSoundData(String fileName, int size) {
		    byte[] data = null;
		    try {
				final InputStream stream = getClass().getResourceAsStream("/" + fileName);
				data = new byte[size];
				stream.read(data, 0, size);
				stream.close();
		    }
		    catch (Exception e) {
				System.out.println("sound file read error " + e);
		    }
		    return data;
		}
		
			/**
			 * Index 0 to 4 chooses which prebuilt Sound to play. Any other index, such as -1, only
			 * stops the current sounds.
			 */
			private void playSound(int soundIndex) {
				// Nothing happens with sound disabled or during the splash, so vibration is not
				// stopped in those cases either.
				if(!(soundOn&&state!=SPLASH))
					return;
				if(splashSound.getState()==Sound.SOUND_PLAYING)splashSound.stop();
				if(selectSound.getState()==Sound.SOUND_PLAYING)selectSound.stop();
				if(shotSound.getState()==Sound.SOUND_PLAYING)shotSound.stop();
				if(hitSound.getState()==Sound.SOUND_PLAYING)hitSound.stop();
				if(winSound.getState()==Sound.SOUND_PLAYING)winSound.stop();
				switch( soundIndex ) {
				case 0:
					splashSound.play(1);
					break;
				case 1:
					selectSound.play(1);
					break;
				case 2:
					shotSound.play(1);
					break;
				case 3:
					hitSound.play(1);
					break;
				case 4:
					winSound.play(1);
					break;
				}
				// Vibration stops on every call that gets past the early return, so a new sound
				// cuts short a vibration started in the same frame.
				DeviceControl.stopVibra();
			}
   }   
   
}
