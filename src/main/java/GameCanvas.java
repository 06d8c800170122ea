/*
 * Runs the whole MIDlet on a canvas with its own game thread. It shows the splash and loading
 * sequence, builds the menu screens, and each frame either passes input to the current Screen or
 * updates and renders the running Game. screenState chooses what paint draws and what the loop
 * updates. currentScreen, game and the key fields are shared between the loop, the input callbacks
 * and paint. Saved data lives in four record stores of one record each: settings, level scores,
 * saved-game records and the five best totals. Static helpers cover image-resource parsing, small
 * array utilities, number formatting, and level logic that Game relies on, such as requirement
 * checks and flood-filled map regions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is the body of the game thread. It runs gameLoop twice, the first time only when no settings
 * exist yet, and destroys the MIDlet after the second loop ends. Key callbacks store keyMask and
 * keyAction and raise inputPending for the loop to handle; in state 7 they also forward keys
 * straight to the game.
 */
public final class GameCanvas extends Canvas implements Runnable {

   private Main midlet;
   public static GameCanvas instance;
   public static Thread gameThread;
   static Graphics graphics;
   private Game game;
   /**
    * Set by addBuyButton from an application property; in demo mode only levels 0 and 1 stay
    * playable, as initScreens and endGame enforce.
    */
   private boolean demoMode = false;
   /**
    * SaveRecord entries parsed from record store 2 by loadRecords; saveRecord rewrites the whole
    * list, and the game menu's load entry hands it to Game.start.
    */
   private Vector records = new Vector();
   /**
    * Five Integer totals, highest first; loadScores fills it from store 3, insertScore keeps it at
    * five entries, and the stats screen paints it.
    */
   private Vector scores = new Vector();
   /**
    * Values 0 to 4 step through the splash sequence, 5 and 8 draw the loading background, 6 shows
    * currentScreen and 7 runs the game; -1 means nothing has been drawn yet.
    */
   static byte screenState = -1;
   /**
    * Ends the current gameLoop; set when a language is picked, when the exit screen times out or
    * is declined, and after openUrl.
    */
   private boolean exitRequested;
   /**
    * Slots are filled from the "/i" resource in stream order; slots 0 and 1 are reused for splash
    * images and the header image, which several layouts measure.
    */
   public static Image[] images = new Image[26];
   /**
    * Incremented once for each splash step that is not state 1 or 3.
    */
   private static byte frameCounter = -1;
   /**
    * Characters typed between a '#' key press and a '*' key press collect here; keyPressed
    * compares them with fixed codes that toggle the flags below.
    */
   private StringBuffer cheatBuffer = new StringBuffer(10);
   private boolean cheatArmed;
   private static boolean debugFlag = false;
   private static boolean unlockAllFlag = false;
   private static boolean unlockHelpFlag = false;
   /**
    * At 18 frames per second, frameDelay is 1000 / 18 = 55 ms of integer division, the frame
    * budget gameLoop sleeps toward.
    */
   private static int fpsTarget = 18;
   private static int frameDelay = 1000 / fpsTarget;
   /**
    * 75 bytes from store 1: for each of the 13 levels, 5 bytes at level * 5 (rating byte, then
    * big-endian int score); the total score int at 65..68, and at 69 a flag set once level 12 has
    * been recorded.
    */
   private byte[] saveData;
   static boolean soundOn;
   protected static boolean vibrationOn = true;
   /**
    * keyToBit gives one bit per key in keyMask; keyToAction gives a direction or fire value in
    * keyAction. keyReleased sets both back to 0.
    */
   private int keyMask;
   private int keyAction;
   /**
    * Raised by keyPressed; gameLoop consumes it, and keeps it raised on scrollable screens so a
    * held key repeats each frame.
    */
   private boolean inputPending = false;
   /**
    * Null while the game draws itself in state 7; paint in state 6 relies on it being set.
    */
   Screen currentScreen;
   private Screen previousScreen;
   private Screen mainMenu;
   private Screen helpScreen;
   private Screen optionsScreen;
   Screen gameMenu;
   private Screen warnScreen;
   private Screen statsScreen;
   private Screen levelListScreen;
   private Widget playButton;
   private Widget continueButton;
   private Widget optionsButton;
   private Widget infoButton;
   private Widget creditsButton;
   private Widget scoresButton;
   private Widget resumeButton;
   private Widget volumeSlider;
   private Widget vibrationToggle;
   private Widget languageSlider;
   Widget backdropWidget;
   Widget arrowWidget;
   static Widget buyWidget;
   /**
    * Indexes localeCodes, fontSizes and the "/l<n>" language resource, so it must stay below
    * languageCount.
    */
   private static byte languageIndex = 0;
   private byte languageCount = 0;
   /**
    * One font size byte per language, read from "/li" and applied by initScreens.
    */
   private byte[] fontSizes;
   public static String[] strings;
   private static String adName;
   private static String projectName;
   private Widget helpButton;
   public Indicator leftArrowSprite;
   public Indicator rightArrowSprite;
   private Widget loadWidget;
   private Widget restartButton;
   private Widget exitButton;
   /**
    * progressMax is set to 102400 / 512 = 200 pixels in run. progressWidth is the filled part, and
    * onAction uses the value -2 to tell gameLoop that a level should start.
    */
   private static boolean progressVisible = false;
   private static short progressWidth;
   private static short progressMax;
   /**
    * The level to play, clamped to 0..12 when a level starts; endGame uses it to move the list
    * focus past the level just played.
    */
   public static int selectedLevel = 0;
   /**
    * Turns languageIndex into the suffix of the per-locale URL and label property names.
    */
   private static final String[] localeCodes = new String[]{"en-GB", "cs-CZ", "de-DE", "fr-FR", "it-IT", "es-ES"};
   private int timeoutStart;
   /**
    * Appended to the credits text only while debugFlag is on.
    */
   private static final String buildTag = "~||SE_M600 07-07-2010 16:53".toUpperCase() + "|Owner".toUpperCase() + "|ACMEGAMES";
   /**
    * Record store names by index: 0 settings, 1 level scores (saveData), 2 saved-game records, 3
    * top five totals.
    */
   private static final String[] recordNames = new String[]{"Common", "Slot_1", "Slot_2", "Slot_3"};
   /**
    * Raised by recordScore only the first time a score for level 12 is recorded.
    */
   public boolean newTopScore;
   /**
    * Help screen state: page 0..12, pixel scroll within the page, pages unlocked so far, and the
    * scroll limit and visible height that paint computes.
    */
   private int helpPage;
   private int scrollOffset;
   private int unlockedCount;
   private int maxScroll;
   private int listHeight;
   /**
    * Pointer state: the last anchor point, the scroll offset at touch-down, and whether the drag
    * was turned into key presses.
    */
   private boolean dragging;
   private int pointerX;
   private int pointerY;
   private int dragStartY;
   private boolean dragMoved;
   /**
    * A short tap stored by pointerReleased; paint on the help screen consumes it to hit the page
    * arrows.
    */
   int tapX;
   int tapY;
   boolean tapPending;
   /**
    * Cell counter for floodFill, reset before each pass of buildRegions.
    */
   private int floodCount;
   /**
    * (dx, dy) pairs for the four neighbours: right, left, down, up.
    */
   static final byte[] neighbourDeltas = new byte[]{1, 0, -1, 0, 0, 1, 0, -1};


   /**
    * Parses store 2 into records. Each entry is a type byte, an index byte, a short length and
    * that many data bytes, read until the stream runs out; on a read error the entries parsed so
    * far stay in the list.
    */
   private void loadRecords() {
      records.removeAllElements();

      try {
         byte[] data;
         // A missing or empty record leaves the list empty.
         if((data = readRecord(2, null)) == null || data.length <= 0) {
            return;
         }

         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         while(dis.available() > 0) {
            SaveRecord rec;
            (rec = new SaveRecord()).type = dis.readByte();
            rec.index = dis.readByte();
            rec.data = new byte[dis.readShort()];
            dis.read(rec.data);
            records.addElement(rec);
         }
      } catch (Exception e) {
      }

   }

   /**
    * The list holds entries of one type only: if the first stored entry has another type, all of
    * them are dropped first. The new entry then replaces position index and every entry after it
    * is removed. For example, with three entries of type 1, saveRecord(1, 1, d) leaves two. If
    * index is at or past the end, the entry is appended, so its position can be lower than its
    * stored index. The whole list is then written back to store 2.
    */
   public final void saveRecord(int type, int index, byte[] data) {
      this.loadRecords();
      SaveRecord r;
      if(records.size() > 0 && (r = (SaveRecord)records.elementAt(0)).type != type) {
         records.removeAllElements();
      }

      (r = new SaveRecord()).type = (byte)type;
      r.index = (byte)index;
      r.data = data;
      if(records.size() != 0 && records.size() > r.index) {
         records.setElementAt(r, index);

         for(int i = records.size() - 1; i > index; --i) {
            records.removeElementAt(i);
         }
      } else {
         records.addElement(r);
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(out);

         for(int i = 0; i < this.records.size(); ++i) {
            r = ((SaveRecord)this.records.elementAt(i));
            dos.writeByte(r.type);
            dos.writeByte(r.index);
            dos.writeShort(r.data.length);
            dos.write(r.data);
         }

         dos.close();
         out.close();
         writeRecord(2, out.toByteArray());
      } catch (Exception e) {
      }

   }

   public GameCanvas(Main m) {
      this.midlet = m;
      // Main.instance is set here, before run starts.
      Main.instance = m;
   }

   /**
    * Sleeps and ignores interruption.
    */
   private static void pause(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   /**
    * The first gameLoop runs only when no settings exist yet and shows the language list; picking
    * a language sets exitRequested and ends it. The second gameLoop, after the sound question,
    * runs the rest of the session. When it returns, the MIDlet is destroyed.
    */
   public final void run() {
      this.setFullScreenMode(true);
      pause(250);
      // Must be set before anything calls the static repaintNow or setProgress.
      instance = this;
      Game.setViewport(240, 320);
      // 102400 / 512 = 200, the progress bar width in pixels at full value.
      progressMax = (short)(102400 / 512);
      if(recordExists(0)) {
         loadSettings(0);
         // "/li" starts with a language count byte and one font size byte per language; on a first
         // launch one flag image per language follows.
         DataInputStream in = new DataInputStream(Main.openResource("/li"));

         try {
            this.languageCount = in.readByte();
            this.fontSizes = new byte[this.languageCount];
            in.readFully(this.fontSizes);
            in.close();
         } catch (Exception e) {
         }
      } else {
         Screen languageList = new Screen(0, 0, 240, 320, -1);
         DataInputStream in = new DataInputStream(Main.openResource("/li"));

         try {
            this.languageCount = in.readByte();
            this.fontSizes = new byte[this.languageCount];
            in.readFully(this.fontSizes);
         } catch (Exception e) {
         }

         for(int i = 0; i < this.languageCount; ++i) {
            // Images are read with load true, so flag images marked to be skipped in bulk passes
            // still load.
            languageList.add(new Widget((byte)3, readImage(in, 0, true)));
         }

         try {
            in.close();
         } catch (Exception e) {
         }

         languageList.leftWidget = new Widget((byte)-1, null);
         languageList.type = 0;
         languageList.listener = this;
         languageList.layout();
         // Subtraction binds tighter than the shift, so this is (320 - contentHeight) / 2; content
         // 200 pixels high gets an offset of 60.
         languageList.scrollOffset = 320 - languageList.contentHeight >> 1;
         screenState = 6;
         this.currentScreen = languageList;
         this.gameLoop();
      }

      // Cleared because the language loop ended by raising it.
      exitRequested = false;
      this.initScreens();
      images[0] = null;
      Screen soundQuestion;
      (soundQuestion = new Screen(0, 150, 240, 170, -1)).add(new Widget((byte)0, 7));
      soundQuestion.leftWidget = new Widget((byte)3, images[2]);
      soundQuestion.rightWidget = new Widget((byte)3, images[3]);
      soundQuestion.leftWidget.target = this.mainMenu;
      soundQuestion.rightWidget.target = this.mainMenu;
      soundQuestion.type = 1;
      soundQuestion.listener = this;
      soundQuestion.layout();
      currentScreen = soundQuestion;
      screenState = 6;
      this.gameLoop();

      try {
         // Each call has its own catch so that notifyDestroyed still runs if destroyApp throws.
         this.midlet.destroyApp(true);
      } catch (Exception e) {
      }

      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Loads all resources while the splash sequence and progress bar are shown, restores or creates
    * the four record stores, then builds every screen. loadAppInfo must run first because the
    * screens take their labels from strings.
    */
   private void initScreens() {
      repaintNow();
      this.loadAppInfo();
      // languageIndex comes from the saved settings or the language list, so it must be set before
      // this point.
      Util.setFontSize(this.fontSizes[languageIndex]);
      repaintNow();
      // The header image sits at stream position 3 (index + 2 in loadImage) and is read with load
      // true, so it is there before the bulk pass.
      images[1] = loadImage(1);
      DataInputStream in = new DataInputStream(Main.openResource("/i"));
      screenState = -1;
      // The "/i" stream starts with three splash images at positions 0..2; slot i of images sits
      // at position i + 2.
      images[0] = readImage(in, 0, false);

      // splash sequence: states 1 and 3 are shown without waiting
      for(int step = 0; step < 5; ++step) {
         ++screenState;
         repaintNow();
         int start = (int)System.currentTimeMillis();
         if(screenState != 1 && screenState != 3) {
            if(step != 4) {
               while((int)System.currentTimeMillis() < start + 2000) {
                  pause(100);
               }
            }

            if(screenState < 3) {
               images[0] = readImage(in, 0, false);
            }

            ++frameCounter;
         }
      }

      images[1] = null;
      // Reads positions 3..27 in order into slots 1..25. An image whose flag bit 1 is set comes
      // back null here and must be fetched with loadImage.
      images[1] = readImage(in, 0, false);
      setProgress(0);

      for(int i = 2; i < 26; ++i) {
         images[i] = readImage(in, 0, false);
         // Progress runs up to 25 * 2363 = 59075 of 102400, about 58% of the bar.
         setProgress(i * 2363);
      }

      try {
         in.close();
      } catch (Exception e) {
      }

      // Slot 21 is read again with load true so it is filled even if the bulk pass skipped it.
      images[21] = loadImage(21);
      images[19] = null;
      // Missing stores get defaults: current settings, 75 zero score bytes, 20 zero bytes for five
      // top totals, and an empty saved-game record.
      if(!recordExists(0)) {
         saveSettings(0);
      } else {
         loadSettings(0);
      }

      if(!recordExists(1)) {
         writeRecord(1, new byte[75]);
      }

      if(!recordExists(3)) {
         writeRecord(3, new byte[20]);
      }

      if(!recordExists(2)) {
         writeRecord(2, new byte[0]);
      }

      // The sprite sheets must be loaded before the two Indicator sprites are made; unloadUnused
      // runs only after they exist.
      SpriteSheet.loadAll();
      this.leftArrowSprite = new Indicator(15);
      this.rightArrowSprite = new Indicator(34);
      SpriteSheet.unloadUnused();
      // 81920 and 97280 put the bar at 80% and 95%.
      setProgress(81920);
      SoundPlayer.loadData();
      setProgress(97280);
      this.backdropWidget = new Widget((byte)3, images[2]);
      this.arrowWidget = new Widget((byte)3, images[4]);
      this.optionsScreen = new Screen(0, 0, 240, 320, 1);
      this.createOptions();
      this.optionsScreen.leftWidget = this.backdropWidget;
      this.optionsScreen.rightWidget = this.arrowWidget;
      this.optionsScreen.type = 6;
      this.optionsScreen.listener = this;
      this.optionsScreen.layout();
      this.statsScreen = new Screen(0, 0, 240, 320, 1);
      this.statsScreen.rightWidget = this.arrowWidget;
      this.statsScreen.type = 7;
      this.statsScreen.listener = this;
      this.statsScreen.layout();
      this.levelListScreen = new Screen(0, 0, 240, 320, 1);
      this.refreshLevels();
      this.levelListScreen.leftWidget = this.backdropWidget;
      this.levelListScreen.rightWidget = this.arrowWidget;
      this.levelListScreen.type = 8;
      this.levelListScreen.listener = this;
      this.levelListScreen.anchor = 4;
      this.levelListScreen.layout();
      this.playButton = new Widget((byte)0, 1);
      this.continueButton = new Widget((byte)0, 2);
      this.optionsButton = new Widget((byte)0, 3);
      this.helpButton = new Widget((byte)0, 129);
      this.infoButton = new Widget((byte)0, 4);
      this.creditsButton = new Widget((byte)0, 5);
      this.scoresButton = new Widget((byte)0, 22);
      this.helpScreen = new Screen(0, 0, 240, 320, -1);
      this.helpScreen.listener = this;
      this.helpScreen.type = 10;
      this.helpScreen.rightWidget = this.arrowWidget;
      this.helpScreen.layout();
      this.helpButton.target = this.helpScreen;
      this.mainMenu = new Screen(0, 0, 240, 320, 1);
      this.mainMenu.anchor = 4;
      // Continue is enabled only once level 0 has a score.
      if(this.countCompleted() != -1) {
         this.continueButton.setChecked(true);
      } else {
         this.continueButton.setChecked(false);
      }

      this.mainMenu.add(this.continueButton);
      this.mainMenu.add(this.playButton);
      this.mainMenu.add(this.helpButton);
      this.mainMenu.add(this.optionsButton);
      this.mainMenu.add(this.scoresButton);
      this.mainMenu.add(this.infoButton);
      this.mainMenu.add(this.creditsButton);
      this.addBuyButton();
      // Demo mode only keeps progress up to level 1; a later saved level sends continue back to
      // the start.
      if(demoMode && selectedLevel > 1) {
         selectedLevel = 0;
         this.continueButton.setChecked(false);
      }

      this.exitButton = new Widget((byte)0, 6);
      // Exit confirmation: its left widget has action 1, which opens the exit screen through
      // onAction; the right widget returns to the main menu.
      this.exitButton.target = this.createMenuScreen(0, 0, 240, 320, 1, 14, this.mainMenu, this.mainMenu);
      this.exitButton.target.leftWidget.action = 1;
      this.exitButton.target.leftWidget.target = this.exitButton.target;
      this.mainMenu.add(this.exitButton);
      this.mainMenu.leftWidget = this.backdropWidget;
      this.mainMenu.type = 2;
      this.mainMenu.listener = this;
      this.mainMenu.layout();
      this.createGameMenu();
      this.createWarnScreen();
      this.loadScores();
      setProgress(102400);
      // Full progress is drawn once, then the bar is hidden.
      setProgress(-1);
   }

   /**
    * Reads the project name, advert name and main string table from the language resource
    * "/l<languageIndex>". On failure the earlier values stay in place.
    */
   private void loadAppInfo() {
      try {
         DataInputStream in = new DataInputStream(Main.openResource("/l" + languageIndex));
         projectName = in.readUTF() + " " + this.midlet.getAppProperty("MIDlet-Version");
         adName = in.readUTF();
         strings = readStringTable(in);
         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Returns string table number index + 1 of the current language file. It skips the two header
    * strings and the main table, then index more tables; returns null on any read failure.
    */
   public final String[] loadStrings(int index) {
      DataInputStream in = null;

      try {
         in = new DataInputStream(Main.openResource("/l" + languageIndex));
         in.readUTF();
         in.readUTF();
         readStringTable(in);

         for(int i = 0; i < index; ++i) {
            readStringTable(in);
         }

         return readStringTable(in);
      } catch (Exception e) {
         return null;
      } finally {
         try {
            in.close();
         } catch (IOException e) {
         }

      }
   }

   /**
    * Format: a short count, count UTF strings, then a short checksum equal to the 16-bit sum of
    * the first characters of the non-empty strings. For "Ab", "" and "Cd" the checksum is 65 + 67
    * = 132. A mismatch yields null; on a read error the partly filled array is returned.
    */
   private static String[] readStringTable(DataInputStream in) {
      String[] table = null;

      try {
         short count;
         table = new String[count = in.readShort()];
         short checksum = 0;

         for(int i = 0; i < count; ++i) {
            table[i] = in.readUTF();
            if(table[i].length() > 0) {
               checksum = (short)(checksum + table[i].charAt(0));
            }
         }

         if(checksum != in.readShort()) {
            table = null;
         }
      } catch (Exception e) {
      }

      return table;
   }

   /**
    * The demo property compared with a fixed value selects full mode (label from getLabel) or demo
    * mode (label from string 194). In both modes the buy button is added only if the current
    * locale's URL property is non-empty and the buy setup property contains "menu".
    */
   private void addBuyButton() {
      String demoValue;
      if((demoValue = this.midlet.getAppProperty("C2M-Demo")) != null && demoValue.equals("HU7DJT8DME")) {
         demoMode = false;
         String buyUrl;
         String buySetup;
         if((buyUrl = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && buyUrl.length() > 0 && (buySetup = this.midlet.getAppProperty("C2M-BuySetup")) != null && buySetup.indexOf("menu") >= 0) {
            String label = this.getLabel();
            buyWidget = new Widget((byte)0, label);
            buyWidget.fontId = 33;
            this.mainMenu.add(buyWidget);
         }
      } else {
         demoMode = true;
         String buyUrl;
         String buySetup;
         if((buyUrl = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && buyUrl.length() > 0 && (buySetup = this.midlet.getAppProperty("C2M-BuySetup")) != null && buySetup.indexOf("menu") >= 0) {
            buyWidget = new Widget((byte)0, 194);
            buyWidget.fontId = 33;
            this.mainMenu.add(buyWidget);
         }
      }

   }

   /**
    * Uses the locale's label property, upper-cased, or strings[23] when it is absent or empty.
    */
   private String getLabel() {
      String label;
      if((label = this.midlet.getAppProperty("C2M-Label-" + localeCodes[languageIndex])) != null && label.length() != 0) {
         if(label.indexOf("\\u") >= 0) {
            // decode \\uXXXX escapes written into the application property
            StringBuffer buf = new StringBuffer(label);
            int index = 0;
            char[] hex = new char[4];

            do {
               if(buf.charAt(index++) == 92 && buf.charAt(index) == 117) {
                  buf.getChars(index + 1, index + 1 + 4, hex, 0);
                  buf.setCharAt(index - 1, (char)Integer.parseInt(new String(hex), 16));
                  buf.delete(index, index + 1 + 4);
               }
            } while(index < buf.length());

            return buf.toString().toUpperCase();
         } else {
            return label.toUpperCase();
         }
      } else {
         return strings[23];
      }
   }

   /**
    * If there is no buy URL, or the buy setup property lacks "exit", the loop is simply ended and
    * the current screen is kept. Otherwise it builds screen type 91, which offers the buy link on
    * the left and exit on the right and closes by itself after 5000 ms in gameLoop.
    */
   private Screen createExitScreen() {
      String demoValue = this.midlet.getAppProperty("C2M-Demo");
      String buyUrl   = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]);
      String buySetup = this.midlet.getAppProperty("C2M-BuySetup");

      if (buyUrl == null || buyUrl.length() <= 0
              || buySetup == null || buySetup.indexOf("exit") < 0) {
         this.exitRequested = true;
         return this.currentScreen;
      }

      // Demo builds show strings[194]; full builds replace it with the locale label.
      String label = strings[194];
      if (demoValue != null && demoValue.equals("HU7DJT8DME")) {
         label = this.getLabel();
      }

      Screen exitScreen = new Screen(0, 0, 240, 320 + 4, -1);
      Widget leftWidget  = new Widget((byte)1, label);
      Widget rightWidget = new Widget((byte)1, strings[6]);
      exitScreen.leftWidget  = leftWidget;
      exitScreen.rightWidget = rightWidget;
      exitScreen.leftWidget.target = exitScreen;
      exitScreen.listener = this;
      exitScreen.type = 91;
      exitScreen.layout();
      leftWidget.fontId = 1;
      rightWidget.fontId = 1;

      try {
         DataInputStream in;
         // Skips one image and reads the second image of "/i" into slot 0, which drawBackground
         // centres for type 91.
         skipImages(in = new DataInputStream(Main.openResource("/i")), 1);
         images[0] = readImage(in, 0, false);
         in.close();
      } catch (Exception e) {
      }

      // gameLoop compares the clock against this start to end the exit screen after 5 seconds.
      this.timeoutStart = (int)System.currentTimeMillis();
      return exitScreen;
   }

   /**
    * Screen type 31 shown by hideNotify; gameLoop closes it on fire or the 5 key and returns to
    * previousScreen.
    */
   private void createWarnScreen() {
      this.warnScreen = new Screen(0, 0, 240, 320, 1);
      String[] warnStr = Util.wrapText(strings[29], 224, 0);
      this.warnScreen.add((byte)2, warnStr);
      this.warnScreen.type = 31;
      this.warnScreen.listener = this;
      this.warnScreen.layout();
   }

   /**
    * Rebuilt on every language change, so the option labels follow the current strings. The first
    * entry of the shared Widget.TALLY_MARKS array is overwritten, so every user of that array sees
    * the new label.
    */
   private void createOptions() {
      String[] labels;
      (labels = Widget.TALLY_MARKS)[0] = strings[21];
      this.volumeSlider = new Widget((byte)4, labels);
      this.volumeSlider.setId(16);
      this.optionsScreen.add(this.volumeSlider);
      // Option index 1 means vibration on, matching how onSliderChanged reads option != 0.
      this.vibrationToggle = new Widget((byte)4, new int[]{21, 20});
      this.vibrationToggle.setId(17);
      this.vibrationToggle.valueIndex = (byte)(vibrationOn?1:0);
      this.optionsScreen.add(this.vibrationToggle);
      // One option per language; the slider value is the language index that onSliderChanged
      // applies.
      int[] options = new int[this.languageCount];

      for(int i = 1; i < this.languageCount; ++i) {
         options[i] = 0;
      }

      this.languageSlider = new Widget((byte)4, options);
      this.languageSlider.valueIndex = languageIndex;
      this.languageSlider.setId(18);
      this.optionsScreen.add(this.languageSlider);
   }

   /**
    * Builds a confirmation screen around wrapped string stringId: the left image widget leads to
    * target1 and the right one to target2. Callers set leftWidget.action afterwards to choose what
    * confirming does.
    */
   private Screen createMenuScreen(int x, int y, int w, int h, int type, int stringId, Screen target1, Screen target2) {
      Screen menuScreen = new Screen(0, 0, 240, 320, 1);
      String[] lines = Util.wrapText(strings[stringId], 208, 0);
      menuScreen.add(new Widget((byte)2, lines));
      Widget leftArrow  = new Widget((byte)3, images[2]);
      Widget rightArrow = new Widget((byte)3, images[3]);
      leftArrow.target  = target1;
      rightArrow.target = target2;
      menuScreen.leftWidget  = leftArrow;
      menuScreen.rightWidget = rightArrow;
      menuScreen.listener = this;
      menuScreen.type = -1;
      menuScreen.layout();
      int imgHeight = 0;
      if (images[1] != null) imgHeight = images[1].getHeight();
      // Centres the text in the space below the header: a 60-pixel header and 100 pixels of
      // content give (320 - 60 - 100 - 21 - 20) >> 1 = 59.
      if (imgHeight > 0) menuScreen.scrollOffset = 320 - imgHeight - menuScreen.contentHeight - 21 - 20 >> 1;
      else menuScreen.scrollOffset = 320 - menuScreen.contentHeight - 21 >> 1;
      return menuScreen;
   }

   /**
    * Info type 3 shows adName and, when a buy URL exists, one of two buy texts chosen by the demo
    * property. Type 4 shows the project name and version, plus buildTag when debugFlag is on. Type
    * 11 shows strings[111]. A screenId of -1 gives a screen 10 pixels lower and 310 high.
    */
   private Screen createInfoScreen(Screen parent, byte infoType, int screenId) {
      Screen infoScreen;
      if(screenId == -1) {
         infoScreen = new Screen(0, 10, 240, 310, screenId);
      } else {
         infoScreen = new Screen(0, 0, 240, 320, screenId);
      }

      Util.setFont(0, 0);
      String text = "";
      if(infoType == 3) {
         text = adName;
         String demoValue = this.midlet.getAppProperty("C2M-Demo");
         String buyUrl;
         if((buyUrl = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && buyUrl.length() > 0) {
            if(demoValue != null && demoValue.equals("HU7DJT8DME")) {
               text = text + "||" + strings[193];
            } else {
               text = text + "||" + strings[195];
            }
         }
      } else if(infoType == 4) {
         text = projectName;
         if(debugFlag) {
            text = text + buildTag;
         }
      } else if(infoType == 11) {
         text = strings[111];
      }

      infoScreen.add((byte)2, Util.wrapText(text, 208, 0));
      infoScreen.wraps = false;
      infoScreen.rightWidget = new Widget((byte)3, images[4]);
      infoScreen.rightWidget.target = parent;
      infoScreen.listener = this;
      // The type lets pointerDragged scroll types 3, 4 and 11 by finger, and mode 2 lets gameLoop
      // repeat held keys on it.
      infoScreen.type = infoType;
      infoScreen.mode = 2;
      infoScreen.layout();
      infoScreen.scrollOffset = 0;
      return infoScreen;
   }

   /**
    * Record layout: a flags byte; bit 128 ends the read with null; bit 2 adds a count byte of
    * extra blocks; bit 1 without load skips the main data and the blocks and returns null.
    * Otherwise it reads the main data (short length), then copies block number index (1-based)
    * over the data from offset 41 and skips the other blocks. Any error returns null with the
    * stream position undefined.
    */
   public static Image readImage(DataInputStream input, int index, boolean load) {
      byte count = 0;

      try {
         byte flags;
         if(((flags = input.readByte()) & 128) != 0) {
            return null;
         } else {
            if((flags & 2) != 0) {
               count = input.readByte();
            }

            if((flags & 1) != 0 && !load) {
               input.skipBytes(input.readUnsignedShort());

               for(int i = 0; i < count; ++i) {
                  input.skipBytes(input.readUnsignedShort());
               }

               return null;
            } else {
               byte[] data = new byte[input.readShort()];
               input.readFully(data);

               // optional palette blocks; only the requested one is copied in
               for(int i = 0; i < count; ++i) {
                  if(index == i + 1) {
                     input.readFully(data, 41, input.readUnsignedShort());
                  } else {
                     input.skipBytes(input.readUnsignedShort());
                  }
               }

               return Image.createImage(data, 0, data.length);
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Moves past count image records using the same layout as readImage, whatever flag bit 1 says;
    * errors inside one record are ignored.
    */
   public static void skipImages(DataInputStream input, int count) {
      if(count <= 0) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         byte blocks = 0;

         try {
            byte flags;
            if(((flags = input.readByte()) & 128) == 0) {
               if((flags & 2) != 0) {
                  blocks = input.readByte();
               }

               input.skipBytes(input.readUnsignedShort());

               for(int j = 0; j < blocks; ++j) {
                  input.skipBytes(input.readUnsignedShort());
               }
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Each frame: handle a pending key, update the game or start a requested level, repaint
    * synchronously, check the exit-screen timeout, then sleep what is left of frameDelay.
    */
   private void gameLoop() {
      while(!exitRequested) {
         long frameStart = System.currentTimeMillis();
         if(inputPending) {
            if(currentScreen != null) {
               // The 8192 bit comes from the 5 key or its letter keys, so both fire and 5 dismiss
               // the warning; menu music restarts only when no game is running.
               if(this.currentScreen.type == 31 && (this.keyAction == 8 || this.keyMask == 8192)) {
                  if(this.game == null) {
                     SoundPlayer.play(2, -1);
                  }

                  this.currentScreen = this.previousScreen;
                  // While the play state is 336 the game is paused until the warning is
                  // dismissed; it is switched back here.
                  if(this.game != null && this.game.playState == 336) {
                     this.game.playState = 32;
                  }
               } else if(screenState == 6 && this.currentScreen == this.helpScreen) {
                  // On the help screen, left and right step through 13 entries with wrap-around; up
                  // and down scroll the text 7 pixels, clamped to 0..maxScroll.
                  if(this.keyAction == 64) {
                     --this.helpPage;
                     if(this.helpPage < 0) {
                        this.helpPage = 12;
                     }

                     this.scrollOffset = 0;
                  } else if(this.keyAction == 128) {
                     ++this.helpPage;
                     if(this.helpPage == 13) {
                        this.helpPage = 0;
                     }

                     this.scrollOffset = 0;
                  } else if(this.keyAction == 16) {
                     this.scrollOffset -= 7;
                     if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }
                  } else if(this.keyAction == 32) {
                     this.scrollOffset += 7;
                     if(this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                     }
                  } else {
                     this.currentScreen.handleInput(this.keyMask, this.keyAction);
                  }
               } else {
                  this.currentScreen.handleInput(this.keyMask, this.keyAction);
               }
            } else if(screenState == 7 && this.keyMask == 2 && this.game.isBusy()) {
               this.returnToGameMenu();
            }

            // keep repeating on scrollable screens while a key is held
            if(screenState == 6 && currentScreen.mode == 2 || currentScreen == helpScreen) {
               inputPending = keyAction != 64 && keyAction != 128;
            } else {
               inputPending = false;
            }
         }

         switch(screenState) {
         case 7:
            this.game.update();
            break;
         case 8:
            // onAction case 8 signals a start with progressWidth -2; setProgress(0) below resets
            // it, so this branch runs once per request. The focused list entry, clamped to 0..12,
            // becomes selectedLevel.
            if(progressWidth == -2 && this.game == null) {
               int level = this.levelListScreen.focusIndex;
               images[1] = null;
               screenState = 8;
               setProgress(0);
               SoundPlayer.stop();
               selectedLevel = level;
               if(level < 0) {
                  selectedLevel = 0;
               } else if(level >= 13) {
                  selectedLevel = 12;
               }

               this.game = new Game(instance);

               try {
                  this.game.setSize(240, 320);
                  // State 7 and a null screen are set only if setSize does not throw.
                  screenState = 7;
                  this.currentScreen = null;
               } catch (Throwable e) {
               }

               SoundPlayer.play(this.game.nextInt(2), 1);
            }
            break;
         default:
            break;
         }

         repaintNow();
         // Exit screen type 91 closes itself 5000 ms after createExitScreen started the timer.
         if(screenState == 6 && currentScreen != null && currentScreen.type == 91 && (int)System.currentTimeMillis() >= this.timeoutStart + 5000) {
            this.exitRequested = true;
         }

         long frameEnd = System.currentTimeMillis();
         int wait;
         // A frame that took 20 ms sleeps 55 - 20 = 35 ms; slower frames do not sleep.
         if(fpsTarget > 0 && (wait = (int)(frameDelay - (frameEnd - frameStart))) > 0) {
            pause(wait);
         }
      }

   }

   /**
    * Width of text in the digit strip in images[9], which holds 12 glyphs of equal width, with
    * each '.' 6 pixels narrower. A 120-pixel strip gives 10 per glyph, so "1.000" measures 50 - 6
    * = 44.
    */
   static int textWidth(String str) {
      int width = images[9].getWidth() / 12 * str.length();

      for(int i = 0; i < str.length(); ++i) {
         if(str.charAt(i) == 46) {
            width -= 6;
         }
      }

      return width;
   }

   final void returnToGameMenu() {
      this.gameMenu.layout();
      this.currentScreen = this.gameMenu;
      screenState = 6;
      SoundPlayer.stop();
   }

   /**
    * If the canvas comes back while the loading bar is up and a game exists, the loading state is
    * restored.
    */
   public final void showNotify() {
      if(progressVisible && this.game != null) {
         screenState = 8;
      }

   }

   /**
    * On going to the background, sound stops, a running game falls back to its game menu,
    * and the current screen is swapped for the warning screen so it can be restored later.
    */
   public final void hideNotify() {
      if(this.currentScreen != null && this.currentScreen.equals(this.warnScreen)) {
         return;
      }

      try {
         if(soundOn) {
            SoundPlayer.stop();
         }
      } catch (Exception e) {
      }

      if(this.game != null) {
         this.currentScreen = this.gameMenu;
         this.currentScreen.layout();
         screenState = 6;
         // Play is held until the warning is dismissed.
         this.game.playState = 336;
      }

      // Type 0 is the language list, which is never replaced by the warning; otherwise the screen
      // is kept in previousScreen for gameLoop to restore.
      if(this.currentScreen != null && this.currentScreen.type != 0 && this.currentScreen != null && !this.currentScreen.equals(this.warnScreen)) {
         this.previousScreen = this.currentScreen;
         this.currentScreen = this.warnScreen;
         if(images[1] == null) {
            // Without a header image the text sits just above the vertical centre; with one it
            // starts 40 pixels down.
            this.warnScreen.scrollOffset = 160 - Util.lineHeight(1);
            return;
         }

         this.warnScreen.scrollOffset = 40;
      }
   }

   /**
    * Builds the in-game menu: continue, load, restart, options, info, quit (confirm, then back to the
    * main menu) and exit (confirm, then the exit screen).
    */
   private void createGameMenu() {
      this.gameMenu = new Screen(0, 0, 240, 320, 1);
      this.resumeButton = new Widget((byte)0, 2);
      this.gameMenu.add(this.resumeButton);
      this.loadWidget = new Widget((byte)0, 158);
      this.gameMenu.add(this.loadWidget);
      this.restartButton = new Widget((byte)0, 19);
      this.gameMenu.add(this.restartButton);
      this.gameMenu.add(this.optionsButton);
      this.gameMenu.add(this.infoButton);
      Widget quitWidget;
      (quitWidget = new Widget((byte)0, 28)).target = this.createMenuScreen(0, 0, 240, 320, 1, 15, this.mainMenu, this.gameMenu);
      quitWidget.target.leftWidget.action = 3;
      this.gameMenu.add(quitWidget);
      Widget exitGameWidget;
      (exitGameWidget = new Widget((byte)0, 6)).target = this.createMenuScreen(0, 0, 240, 320, 1, 110, this.gameMenu, this.gameMenu);
      exitGameWidget.target.leftWidget.action = 1;
      exitGameWidget.target.leftWidget.target = exitGameWidget.target;
      this.gameMenu.add(exitGameWidget);
      // Centres both confirmations within their height, keeping 19 pixels for the soft-key bar.
      quitWidget.target.scrollOffset = quitWidget.target.height - quitWidget.target.contentHeight - 19 >> 1;
      exitGameWidget.target.scrollOffset = exitGameWidget.target.height - exitGameWidget.target.contentHeight - 19 >> 1;
      this.gameMenu.leftWidget = this.backdropWidget;
      this.gameMenu.rightWidget = this.arrowWidget;
      this.gameMenu.type = 5;
      this.gameMenu.listener = this;
      this.gameMenu.anchor = 4;
      this.gameMenu.layout();
   }

   /**
    * Draws according to screenState, then the progress bar on top while it is visible. Also stores
    * g in the static graphics field for the other drawing helpers, so they only work during a
    * paint.
    */
   public final void paint(Graphics g) {
      graphics = g;
      Util.graphics = g;
      switch(screenState) {
      case 0:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(images[0], 120, 160, 3);
         break;
      case 2:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(images[0], 120, 160, 3);
         break;
      case 4:
         graphics.setColor(6066371);
         graphics.fillRect(0, 0, 240, 320);
         // Anchor 17 is HCENTER|TOP: the last splash image hangs from the top centre; 3 above
         // centres on both axes.
         graphics.drawImage(images[0], 120, 0, 17);
         break;
      case 5:
      case 8:
         this.drawBackground(images[1] != null);
         break;
      case 6:
         if(this.currentScreen.type == 7) {
            this.drawBackground(false);
            int space;
            // space is the room below the header. Over 130 pixels, rows are one line height apart
            // and start two lines below the header; otherwise rows are tighter. A 100-pixel header
            // leaves 199, so the roomy layout is used.
            int rowStep = (space = 299 - images[1].getHeight()) > 130 ? Util.lineHeight(1) : Util.lineSpacing(1) - 2;
            int y = images[1].getHeight() + (space > 130 ? Util.lineHeight(1) << 1 : rowStep * 3 / 2);
            if(space > 130) {
               Util.drawText(1, strings[22], 120, y - 8, 33);
            } else {
               Util.drawText(1, strings[22], 120, y - 8 - 2, 3);
            }

            // Ranks 1..5 with scores right-aligned at x 180 (anchor 24, RIGHT|TOP) and rank
            // numbers left-aligned at x 60.
            for(int rank = 1; rank < 6; ++rank) {
               Util.drawText(1, formatNumber(((Integer)this.scores.elementAt(rank - 1)).intValue()), 180, y, 24);
               Util.drawText(1, new StringBuffer().append(rank).append(".").toString(), 60, y, 20);
               y += rowStep;
            }
         } else if(this.currentScreen.type == 10) {
            this.drawBackground(true);
            int titleLine = Util.lineSpacing(1);
            int textLine = Util.lineSpacing(0);
            int y = images[1].getHeight() + titleLine * 2;
            // Shows "title n / 13" for the current help page.
            Util.drawText(33, new StringBuffer().append(strings[129]).append(" ").append(this.helpPage + 1).append(" / ").append(13).toString(), 120, y - 2 * titleLine, 17);
            // The same sprite is drawn twice: frame 0 at the right edge and frame 1 at the left.
            this.leftArrowSprite.setFrameLooping(0);
            this.leftArrowSprite.moveTo(227, y - 4);
            this.leftArrowSprite.setFrameLooping(1);
            this.leftArrowSprite.moveTo(5, y - 4);
            // A tap within 15 pixels of the right arrow becomes the 6 key and near the left arrow
            // the 4 key, which keyToAction maps to next and previous page; the offsets allow for
            // the current translation.
            if(this.tapPending) {
               int dx = Math.abs(graphics.getTranslateX() + 240 - 13 - this.tapX);
               int dy = Math.abs(graphics.getTranslateY() + y - 4 - this.tapY);
               if(dx <= 15 && dy <= 15) {
                  this.keyPressed(54);
               } else if(Math.abs(graphics.getTranslateX() + 5 - this.tapX) <= 15 && dy <= 15) {
                  this.keyPressed(52);
               }

               this.tapPending = false;
            }

            // Each page uses two strings: title 132 + 2p and body 133 + 2p, so page 3 uses 138 and
            // 139.
            int entry = this.helpPage << 1;
            Util.drawText(1, strings[entry + 132], 18, y - titleLine - 4, 20);
            y += 6;
            this.listHeight = 296 - y;
            // Locked pages show a sprite in the middle of the text area instead of the body.
            if(this.helpPage < this.unlockedCount) {
               // The wrapped body is cached in Game.helpLines under the key -100 - page, so it is
               // rewrapped only when the page changes.
               if(Game.helpLines == null || Game.helpKey != -100 - this.helpPage) {
                  Game.helpLines = Util.wrapText(strings[entry + 133], 204, 0);
                  Game.helpKey = -100 - this.helpPage;
               }

               // 30 lines of 15 pixels in a 200-pixel area give a maxScroll of 450 - 200 = 250;
               // shorter text gives 0 and no arrows.
               this.maxScroll = Game.helpLines.length * textLine - this.listHeight;
               if(this.maxScroll < 0) {
                  this.maxScroll = 0;
               }

               graphics.setClip(0, y, 240, this.listHeight);

               // Drawing starts at the first line the scroll reaches and stops after the first
               // line below the clip.
               for(int line = this.scrollOffset / textLine; line < Game.helpLines.length; ++line) {
                  int lineY = y + line * textLine - this.scrollOffset;
                  Util.drawText(0, Game.helpLines[line], 18, lineY, 20);
                  if(lineY > y + this.listHeight) {
                     break;
                  }
               }

               graphics.setClip(0, 0, 240, 320);
               if(this.maxScroll > 0) {
                  this.drawArrows(this.scrollOffset > 0, this.scrollOffset < this.maxScroll);
               }
            } else {
               this.rightArrowSprite.setFrameLooping(0);
               this.rightArrowSprite.moveTo(120, y + this.listHeight / 2 + 5);
            }
         } else {
            this.drawBackground(false);
         }

         this.currentScreen.paint(graphics);
         // The DEMO mark goes top-right (anchor 24) only on screens that show the header image.
         if(demoMode && this.currentScreen != null && this.currentScreen.imageIndex == 1 && images[1] != null) {
            Util.drawText(1, "DEMO", 236, -1, 24);
         }
         break;
      case 7:
         this.game.render();
         break;
      default:
         break;
      }

      if(progressVisible) {
         graphics.setColor(0);
         // The bar is 10 pixels high, 16 above the bottom, with a black 200-pixel track under the
         // filled part.
         graphics.fillRect(20, 320 - 10 - 6, progressMax, 10);
         graphics.setColor(3562369);
         graphics.fillRect(20, 320 - 10 - 6, progressWidth, 10);
      }

   }

   /**
    * Strict comparisons leave points on the rectangle's edges outside.
    */
   public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
      return px > rx && px < rx + rw && py > ry && py < ry + rh;
   }

   /**
    * Scroll hints at the bottom centre: frame 2 when content lies above, frame 3 when more lies
    * below.
    */
   public final void drawArrows(boolean up, boolean down) {
      if(up) {
         this.leftArrowSprite.setFrameLooping(2);
         this.leftArrowSprite.moveTo(120, 306);
      }

      if(down) {
         this.leftArrowSprite.setFrameLooping(3);
         this.leftArrowSprite.moveTo(120, 315);
      }

   }

   /**
    * The language list (type 0) draws a 15-pixel band at its focused row 10 pixels below its
    * offset, plus a small marker made of lines at the bottom left. The exit screen (type 91) draws
    * a plain white page. Every other screen draws the panel with a band that depends on the
    * screen, then the header and the soft-key bar, except in state 8.
    */
   private void drawBackground(boolean header) {
      if(this.currentScreen.type == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(7902901);
         graphics.fillRect(0, this.currentScreen.scrollOffset + this.currentScreen.focusIndex * 15 + 10, 240, 15);
         graphics.setColor(7902901);

         for(int i = 0; i < 7; ++i) {
            graphics.drawLine(9 - i, 310, 9 - i, 317 - i);
            graphics.drawLine(i + 9, 310, i + 9, 317 - i);
         }
         return;
      }

      if(this.currentScreen.type == 91) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(10007760);
         graphics.fillRect(0, 320 - 20, 240, 20);
         graphics.drawImage(images[0], 120, 160, 3);
         return;
      }

      Game.graphics = graphics;
      Game.drawPanel(0, 0, 240, 320, false);
      if(this.currentScreen != null && (this.currentScreen == this.mainMenu || this.currentScreen == this.levelListScreen || this.currentScreen == this.gameMenu || this.currentScreen == this.optionsScreen) && screenState != 8) {
         graphics.setColor(7902901);
         // Menu screens get a stripe two thirds of the panel width with a 4-pixel edge.
         graphics.fillRect(4, 4, (Game.panelWidth << 1) / 3, 307);
         graphics.setColor(17014);
         graphics.fillRect((Game.panelWidth << 1) / 3, 4, 4, 307);
      } else if(this.currentScreen == this.helpScreen) {
         int top = images[1].getHeight() - 1;
         int height = Util.lineSpacing(1) << 1;
         graphics.setColor(7902901);
         graphics.fillRect(3, top, 234, height);
         graphics.setColor(17014);
         graphics.fillRect(3, top + height, 234, 4);
      } else if(this.currentScreen == this.statsScreen) {
         int top = images[1].getHeight() - 1;
         int height = 320 - top - 21;
         graphics.setColor(7902901);
         graphics.fillRect(40, top, 160, height);
         graphics.setColor(17014);
         graphics.fillRect(40, top, 4, height);
         graphics.fillRect(196, top, 4, height);
      }

      if(header) {
         graphics.drawImage(images[1], 120, 0, 17);
      }

      if(screenState != 8) {
         Game.drawBar(4, 297, Game.panelWidth, 19, 16777215);
      }

   }

   /**
    * value runs from 0 to 102400 and any negative value hides the bar; 51200 fills 200 * 51200 /
    * 102400 = 100 pixels.
    */
   public static void setProgress(int value) {
      if(value >= 0) {
         progressVisible = true;
         progressWidth = (short)(progressMax * value / 102400);
      } else {
         progressVisible = false;
      }

      repaintNow();
   }

   /**
    * Paints at once through the instance that run stored, so the loading steps show while the game
    * thread is busy.
    */
   public static void repaintNow() {
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * '#' arms the cheat buffer, the keys that follow are stored as characters, and '*' compares
    * the text with fixed codes and disarms it. Each code toggles one flag or calls game.cheat
    * during play. The key is then handled as normal input either way.
    */
   public final void keyPressed(int keyCode) {
      if(keyCode == 42 && this.cheatArmed) {
         String code = this.cheatBuffer.toString();
         if(code.equals("28453")) {
            debugFlag = !debugFlag;
         } else if(code.equals("946")) {
            if(this.game != null && screenState == 7) {
               this.game.cheat();
            }
         } else if(code.equals("874842")) {
            unlockHelpFlag = !unlockHelpFlag;
         } else if(code.equals("865625")) {
            unlockAllFlag = !unlockAllFlag;
            // Toggling the level unlock rebuilds the level list straight away.
            this.refreshLevels();
            this.levelListScreen.layout();
         }

         this.cheatArmed = false;
         this.cheatBuffer.setLength(0);
      } else if(this.cheatArmed) {
         this.cheatBuffer.append((char)keyCode);
      } else if(keyCode == 35 && !this.cheatArmed) {
         this.cheatArmed = true;
      }

      this.keyMask = keyToBit(keyCode);
      this.keyAction = this.keyToAction(keyCode);
      this.inputPending = true;
      // In play, keys go to the game at once, except the left soft key while the game is busy,
      // which gameLoop turns into opening the game menu.
      if(screenState == 7 && (this.keyMask != 2 || !this.game.isBusy())) {
         this.game.onKeyDown(this.keyMask, this.keyAction);
      }

   }

   public final void keyReleased(int keyCode) {
      if(screenState == 7) {
         this.game.onKeyUp(keyToBit(keyCode), this.keyToAction(keyCode));
      }

      // Clearing both fields stops the key repeat that gameLoop keeps on scrollable screens.
      keyMask = 0;
      this.keyAction = 0;
   }

   /**
    * First handles the widget by the type of the screen it sits on, then acts on w.action, which
    * confirmation screens set. Branches that switch to a whole new flow return early and skip the
    * action step.
    */
   public final void onAction(Screen scr, Widget w) {
      switch(scr.type) {
      case 0:
         // The focused row is the language; raising exitRequested ends the first-launch loop in
         // run.
         languageIndex = (byte)scr.focusIndex;
         scr.close();
         this.exitRequested = true;
         break;
      case 1:
         if(w.equals(scr.leftWidget)) {
            scr.close();
            soundOn = true;
            SoundPlayer.play(2, -1);
            // Volume 0..100 in steps of 25 becomes a slider index, so 75 gives 3.
            this.volumeSlider.valueIndex = (byte)(SoundPlayer.getVolume() / 25);
            break;
         }

         if(w.equals(scr.rightWidget)) {
            scr.close();
            soundOn = false;
         }
         break;
      case 2:
         if(w.equals(this.scoresButton)) {
            this.currentScreen = this.statsScreen;
            this.statsScreen.items.removeAllElements();
            this.statsScreen.layout();
            break;
         }

         if(w.equals(this.continueButton)) {
            this.currentScreen = this.levelListScreen;
            break;
         }

         if(w.equals(this.infoButton)) {
            this.currentScreen = this.createInfoScreen(this.mainMenu, (byte)3, 1);
            break;
         }

         if(w.equals(this.creditsButton)) {
            this.currentScreen = this.createInfoScreen(this.mainMenu, (byte)4, 1);
            break;
         }

         if(w.equals(this.optionsButton)) {
            // The language slider gets setChecked(true) when options open from the main menu and
            // setChecked(false) from the game menu.
            this.languageSlider.setChecked(true);
            this.optionsScreen.layout();
            this.currentScreen = this.optionsScreen;
            break;
         }

         if(w.equals(this.playButton)) {
            // With no progress, Play goes straight to the level list; otherwise a confirmation
            // whose action 6 wipes progress comes first.
            if(this.countCompleted() == -1) {
               this.currentScreen = this.levelListScreen;
               break;
            }

            Screen confirm;
            (confirm = this.createMenuScreen(0, 0, 240, 320, 1, 108, this.mainMenu, this.mainMenu)).leftWidget.action = 6;
            this.currentScreen = confirm;
            return;
         }

         if(w.equals(buyWidget)) {
            // The buy confirmation has no left target and uses action 7 to open the URL.
            this.currentScreen = this.createMenuScreen(0, 0, 240, 320, 1, 196, null, this.mainMenu);
            this.currentScreen.leftWidget.target = this.currentScreen;
            this.currentScreen.leftWidget.action = 7;
         }
         break;
      case 5:
         // Resume and the back arrow continue play: the screen is cleared to black, the map view
         // is clamped and scrolled again, and music restarts.
         if(!w.equals(this.resumeButton) && !w.equals(this.arrowWidget)) {
            if(w.equals(this.loadWidget)) {
               screenState = 7;
               this.currentScreen = null;
               this.loadRecords();
               // Reloads the saved records from store 2 so the game starts from what is stored.
               this.game.start(this.records);
               break;
            }

            if(w.equals(this.restartButton)) {
               this.currentScreen = this.createMenuScreen(0, 0, 240, 320, 1, 14, this.gameMenu, this.gameMenu);
               this.currentScreen.leftWidget.action = 5;
               // Action 5 restarts the level after confirming; the text is centred with 19 pixels
               // kept for the soft-key bar.
               this.currentScreen.scrollOffset = this.currentScreen.height - this.currentScreen.contentHeight - 19 >> 1;
               break;
            }

            if(w.equals(this.infoButton)) {
               this.currentScreen = this.createInfoScreen(this.gameMenu, (byte)3, -1);
               break;
            }

            if(w.equals(this.optionsButton)) {
               this.languageSlider.setChecked(false);
               this.optionsScreen.layout();
               this.currentScreen = this.optionsScreen;
            }
            break;
         }

         screenState = 7;
         this.currentScreen = null;

         try {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if(this.game.map != null) {
               this.game.map.clampToMap();
               this.game.map.scrollToTarget();
            }
         } catch (Throwable e) {
         }

         SoundPlayer.play(this.game.nextInt(2), 1);
         break;
      case 6:
         if(w.equals(this.arrowWidget)) {
            // Leaving options saves the settings, then goes back to the game menu if a game is
            // running.
            saveSettings(0);
            if(this.game != null) {
               this.currentScreen = this.gameMenu;
               break;
            }

            this.currentScreen = this.mainMenu;
            break;
         }

         Widget slider;
         (slider = (Widget)scr.items.elementAt(scr.focusIndex)).cycleOption(16384);
         this.onSliderChanged(slider, slider.valueIndex);
         break;
      case 7:
         if(w.equals(scr.rightWidget)) {
            this.currentScreen = this.mainMenu;
         }
         break;
      case 8:
         if(w.equals(scr.rightWidget)) {
            this.currentScreen = this.mainMenu;
            break;
         }

         screenState = 8;
         // Picking a level shows the loading state; gameLoop sees the -2 and starts the level.
         progressWidth = -2;
         break;
      case 10:
         if(w.equals(scr.rightWidget)) {
            this.currentScreen = this.mainMenu;
         }
         break;
      case 90:
         if(w.equals(scr.rightWidget)) {
            this.currentScreen = this.mainMenu;
            break;
         }

         // The demo-end screen (type 90) opens the buy URL on the left or returns to the main menu
         // on the right; the exit screen (type 91) does the same but exits on the right.
         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      case 91:
         if(w.equals(scr.rightWidget)) {
            this.exitRequested = true;
            break;
         }

         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      default:
         break;
      }

      switch(w.action) {
      case 1:
         this.currentScreen = this.createExitScreen();
         return;
      case 3:
         // Action 3 ends the game and returns to menu music; the quit confirmation's left widget
         // has already led to the main menu.
         this.game.finish(true, true);
         this.game = null;
         SoundPlayer.stop();
         SoundPlayer.play(2, -1);
         return;
      case 5:
         this.currentScreen = null;
         screenState = 7;
         this.game.restart(true);
         return;
      case 6:
         // Action 6 wipes progress, disables continue and opens the rebuilt level list.
         this.resetProgress();
         this.continueButton.setChecked(false);
         this.refreshLevels();
         this.levelListScreen.layout();
         this.currentScreen = this.levelListScreen;
         this.mainMenu.layout();
         return;
      case 7:
         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      default:
         break;
      }

   }

   /**
    * Deletes and recreates the score and saved-game stores and clears the copies in memory; the
    * top five totals in store 3 are kept.
    */
   private void resetProgress() {
      try {
         RecordStore.deleteRecordStore(recordNames[2]);
      } catch (Exception e) {
      }

      try {
         RecordStore.deleteRecordStore(recordNames[1]);
      } catch (Exception e) {
      }

      writeRecord(1, new byte[75]);
      writeRecord(2, new byte[0]);
      fillBytes(this.saveData, 0);
      this.records.removeAllElements();
   }

   /**
    * Lists the completed levels plus the next one: with levels 0..4 done, entries 0..5; with none
    * done, only level 0; with the unlock flag, all 13. Each entry shows string level + 160,
    * images[18] and its {rating, score}, or null when the level has no score.
    */
   private void refreshLevels() {
      this.levelListScreen.items.removeAllElements();
      int last;
      if((last = this.countCompleted()) != -1) {
         ++last;
      } else {
         last = 0;
      }

      if(unlockAllFlag) {
         last = 12;
      }

      for(int level = 0; level <= last && level < 13; ++level) {
         int[] score = this.getLevelScore(level);
         Widget entry;
         (entry = new Widget((byte)5, level + 160, images[18], score)).height = entry.computeHeight();
         this.levelListScreen.add(entry);
      }

   }

   /**
    * Applies an options change. Volume steps are 25 per option and 0 turns sound off; the
    * vibration toggle switches vibration; the language slider reloads strings and rebuilds every
    * screen that shows text.
    */
   public final void onSliderChanged(Widget w, int option) {
      if(w.equals(this.volumeSlider)) {
         boolean wasOn = soundOn;
         if(option > 0) {
            SoundPlayer.setVolume(option * 25);
            soundOn = true;
         } else {
            soundOn = false;
         }

         // Music starts only when sound turns on outside a game, and stops when sound turns off.
         if(soundOn && !wasOn) {
            if(this.game == null) {
               SoundPlayer.play(2, -1);
            }
         } else if(!soundOn && wasOn) {
            SoundPlayer.stop();
         }
      }

      if(w.equals(this.vibrationToggle)) {
         if(vibrationOn = option != 0) {
            // Vibrates for 750 ms as feedback when switched on; 0 stops it.
            Main.vibrate(750);
         } else {
            Main.vibrate(0);
         }
      }

      if(w.equals(this.languageSlider)) {
         try {
            languageIndex = (byte)option;
            // The volume is saved because rebuilding the options makes a new slider.
            byte volume = this.volumeSlider.valueIndex;
            this.loadAppInfo();
            this.optionsScreen.items.removeAllElements();
            this.createOptions();
            this.createWarnScreen();
            this.createGameMenu();
            this.exitButton.target = this.createMenuScreen(0, 0, 240, 320, 1, 14, this.mainMenu, this.mainMenu);
            this.exitButton.target.leftWidget.action = 1;
            this.exitButton.target.leftWidget.target = this.exitButton.target;
            this.volumeSlider.valueIndex = volume;
            // drop the trailing widgets (buy button, if present, and exit) and add them again
            Vector menuWidgets;
            Widget secondLast;
            // The menu ends in [buy,] exit; the last one or two widgets are removed so
            // addBuyButton and the exit entry can be added again in the new language.
            if((secondLast = (Widget)(menuWidgets = this.mainMenu.items).elementAt(menuWidgets.size() - 2)).equals(buyWidget)) {
               menuWidgets.removeElementAt(menuWidgets.size() - 1);
            }

            menuWidgets.removeElementAt(menuWidgets.size() - 1);
            this.addBuyButton();
            this.mainMenu.add(this.exitButton);
         } catch (Exception e) {
         }
      }

   }

   /**
    * The loop is ended whether or not the platform request succeeded.
    */
   private void openUrl(String url) {
      try {
         this.midlet.platformRequest(url);
      } catch (Exception e) {
      }

      this.exitRequested = true;
   }

   /**
    * Opening with create true makes an empty store if none exists; only a store with at least one
    * record counts.
    */
   private static boolean recordExists(int index) {
      try {
         RecordStore store = RecordStore.openRecordStore(recordNames[index], true);
         boolean exists = store.getNumRecords() > 0;
         store.closeRecordStore();
         return exists;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Settings layout: language byte, volume byte, sound mode byte, vibration boolean. loadSettings
    * must read in the same order. The slot argument is ignored.
    */
   private static void saveSettings(int slot) {
      byte[] data = null;

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream(150);
         DataOutputStream dos = new DataOutputStream(out);
         dos.writeByte(languageIndex);
         dos.writeByte(SoundPlayer.getVolume());
         dos.writeByte(SoundPlayer.mode);
         dos.writeBoolean(vibrationOn);
         dos.close();
         out.close();
         data = out.toByteArray();
      } catch (Exception e) {
      }

      if(data != null) {
         writeRecord(0, data);
      }

   }

   /**
    * A missing record leaves the 150-byte buffer zeroed, so the fields read as zero and false.
    * Fields are read in the order saveSettings wrote them.
    */
   private static void loadSettings(int slot) {
      byte[] data = new byte[150];
      readRecord(0, data);

      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         languageIndex = in.readByte();
         SoundPlayer.setVolume(in.readByte());
         SoundPlayer.mode = in.readByte();
         vibrationOn = in.readBoolean();
      } catch (Exception e) {
      }

   }

   /**
    * Each store holds one record with id 1: the first write adds it and later writes overwrite it.
    */
   private static void writeRecord(int index, byte[] data) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordNames[index], true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }

   }

   /**
    * With a buffer, copies record 1 into it and returns null; without one, returns a new copy.
    * Errors return null and leave the buffer as it was.
    */
   private static byte[] readRecord(int index, byte[] buffer) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordNames[index], true);
         if(buffer != null) {
            store.getRecord(1, buffer, 0);
            return null;
         }

         return store.getRecord(1);
      } catch (Exception e) {
         return null;
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Soft keys (-6, -7) have no action. MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to
    * 16, 64, 128, 32 and 8, and keypad 2, 4, 6, 8 and 5 give the same values when the device
    * reports no game action.
    */
   private int keyToAction(int keyCode) {
      if(keyCode != -6 && keyCode != -7) {
         int action = 0;

         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         switch(action) {
         case 1:
            return 16;
         case 2:
            return 64;
         case 5:
            return 128;
         case 6:
            return 32;
         case 8:
            return 8;
         default:
            switch(keyCode) {
            case 50:
               return 16;
            case 52:
               return 64;
            case 53:
               return 8;
            case 54:
               return 128;
            case 56:
               return 32;
            default:
               return 0;
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * One bit per key: each digit shares its bit with an upper- and lower-case letter, so '5', 'F'
    * and 'f' all give 8192. The soft keys give 2 and 4.
    */
   private static int keyToBit(int keyCode) {
      switch(keyCode) {
      case -7:
         return 4;
      case -6:
         return 2;
      case 35:
      case 66:
      case 98:
         return 262144;
      case 42:
      case 90:
      case 122:
         return 524288;
      case 48:
         return 256;
      case 49:
      case 69:
      case 101:
         return 512;
      case 50:
      case 82:
      case 114:
         return 1024;
      case 51:
      case 84:
      case 116:
         return 2048;
      case 52:
      case 68:
      case 100:
         return 4096;
      case 53:
      case 70:
      case 102:
         return 8192;
      case 54:
      case 71:
      case 103:
         return 16384;
      case 55:
      case 88:
      case 120:
         return 32768;
      case 56:
      case 67:
      case 99:
         return 65536;
      case 57:
      case 86:
      case 118:
         return 131072;
      default:
         return 0;
      }
   }

   /**
    * Stores rating and score for level as 5 bytes at level * 5 (level 2 uses bytes 10..14),
    * recomputes the total at 65 and saves store 1. Once level 12 has been recorded, every new
    * total is offered to the top five. Returns true when the level gets rating 3 for the first
    * time.
    */
   public final boolean recordScore(int level, int score, int rating) {
      this.newTopScore = false;
      ByteArrayOutputStream entryOut = new ByteArrayOutputStream(5);
      DataOutputStream entryDos = new DataOutputStream(entryOut);

      try {
         entryDos.writeByte(rating);
         entryDos.writeInt(score);
         entryDos.close();
         entryOut.close();
         byte[] entry = entryOut.toByteArray();
         int completedBefore = this.countCompleted();
         // Read before the overwrite so the return value compares with the old rating.
         int[] previous = this.getLevelScore(level);
         System.arraycopy(entry, 0, this.saveData, level * 5, 5);
         int total = this.totalScore();
         ByteArrayOutputStream totalOut = new ByteArrayOutputStream(5);
         DataOutputStream totalDos;
         (totalDos = new DataOutputStream(totalOut)).writeInt(total);
         totalDos.close();
         totalOut.close();
         System.arraycopy(totalOut.toByteArray(), 0, this.saveData, 65, 4);
         if(level == 12 && this.saveData[69] == 0) {
            this.saveData[69] = 1;
            this.newTopScore = true;
         }

         writeRecord(1, this.saveData);
         if(this.saveData[69] == 1 && this.insertScore(total)) {
            this.saveScores();
         }

         // The continue button changes only when nothing had been completed before this score.
         if(completedBefore == -1) {
            if(this.countCompleted() != -1) {
               this.continueButton.setChecked(true);
            } else {
               this.continueButton.setChecked(false);
            }
         }

         this.refreshLevels();
         this.mainMenu.layout();
         return rating == 3 && (previous == null || previous[0] != 3);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Inserts before the first smaller entry and trims the list to five; equal scores do not move
    * ahead. [500, 300, 200, 0, 0] with 250 becomes [500, 300, 250, 200, 0].
    */
   private boolean insertScore(int score) {
      boolean inserted = false;

      try {
         for(int i = 0; i < 5; ++i) {
            if(score > ((Integer)this.scores.elementAt(i)).intValue()) {
               this.scores.insertElementAt(new Integer(score), i);
               inserted = true;
               break;
            }
         }

         while(this.scores.size() > 5) {
            this.scores.removeElement(this.scores.lastElement());
         }
      } catch (Exception e) {
      }

      return inserted;
   }

   /**
    * Writes the five totals as 20 bytes, the size loadScores reads back.
    */
   private void saveScores() {
      ByteArrayOutputStream out = new ByteArrayOutputStream(20);

      try {
         DataOutputStream dos = new DataOutputStream(out);

         for(int i = 0; i < 5; ++i) {
            dos.writeInt(((Integer)this.scores.elementAt(i)).intValue());
         }

         dos.close();
         out.close();
         writeRecord(3, out.toByteArray());
      } catch (Exception e) {
      }

   }

   /**
    * Returns {rating, score} for levels within the completed prefix and null past it or on error.
    */
   public final int[] getLevelScore(int level) {
      try {
         if(this.countCompleted() < level) {
            return null;
         } else {
            int[] result = new int[2];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.saveData));

            for(int i = 0; i < level; ++i) {
               in.skip(5L);
            }

            result[0] = in.readByte();
            result[1] = in.readInt();
            in.close();
            return result;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the last level of the run of scored levels from level 0, where a zero rating byte
    * ends the run: ratings 3, 2, 0 give 1; no scores give -1; all scored gives 12. saveData is
    * loaded the first time it is needed.
    */
   private int countCompleted() {
      if(this.saveData == null) {
         this.loadScores();
      }

      int offset = 0;

      for(int level = 0; level < 13; ++level) {
         if(this.saveData[offset] == 0) {
            return level - 1;
         }

         offset += 5;
      }

      return 12;
   }

   /**
    * Store 1 fills saveData; store 3 gives the five totals, and if reading them fails the list
    * becomes five zeros.
    */
   private void loadScores() {
      if(this.saveData == null) {
         this.saveData = new byte[75];
      }

      readRecord(1, this.saveData);
      byte[] scoreData = new byte[20];
      readRecord(3, scoreData);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(scoreData));
      this.scores.removeAllElements();

      try {
         this.scores.addElement(new Integer(in.readInt()));
         this.scores.addElement(new Integer(in.readInt()));
         this.scores.addElement(new Integer(in.readInt()));
         this.scores.addElement(new Integer(in.readInt()));
         this.scores.addElement(new Integer(in.readInt()));
      } catch (Exception e) {
         this.scores.removeAllElements();

         for(int i = 0; i < 5; ++i) {
            this.scores.addElement(new Integer(0));
         }
      }

   }

   /**
    * Counts levels with rating 3; that many help pages are unlocked, or all 13 while the cheat
    * flag is set.
    */
   public final void countUnlocked() {
      this.helpPage = 0;
      this.scrollOffset = 0;
      this.unlockedCount = 0;

      for(int level = 0; level < 13; ++level) {
         int[] score;
         // Only levels within the completed prefix can count.
         if((score = this.getLevelScore(level)) != null && score[0] == 3) {
            ++this.unlockedCount;
         }
      }

      if(unlockHelpFlag) {
         this.unlockedCount = 13;
      }

   }

   /**
    * Reads image slot index from stream position index + 2 with load true, opening "/i" anew each
    * call.
    */
   public static Image loadImage(int index) {
      DataInputStream in = null;

      try {
         in = new DataInputStream(Main.openResource("/i"));
         skipImages(in, index + 2);
         return readImage(in, 0, true);
      } catch (Exception e) {
         return null;
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }

      }
   }

   public final void ensureHeaderImage() {
      if(images[1] == null) {
         images[1] = loadImage(1);
      }

   }

   public final int totalScore() {
      int total = 0;

      for(int level = 0; level < 13; ++level) {
         int[] score;
         if((score = this.getLevelScore(level)) != null) {
            total += score[1];
         }
      }

      return total;
   }

   /**
    * On the warning screen any touch acts as the 5 key and dismisses it. A touch in the bottom
    * strip (y 296..319) presses the left soft key in its left quarter and the right one in its
    * right quarter. Touches above y 295 start a drag.
    */
   public final void pointerPressed(int x, int y) {
      if(this.currentScreen != null && this.currentScreen.type == 31) {
         this.keyPressed(53);
         return;
      }

      this.dragging = false;
      if(y > 295 && y < 320) {
         if(x < 60) {
            this.keyPressed(-6);
         } else if(x > 180) {
            this.keyPressed(-7);
         }
      }

      if(y < 295) {
         this.dragging = true;
         if(screenState == 7) {
            this.game.onPointerDown(x, y);
            return;
         }

         this.pointerX = x;
         this.pointerY = y;
         if(this.currentScreen != null) {
            // The help screen scrolls by its own field, so its offset is remembered instead of the
            // screen's.
            this.dragStartY = this.currentScreen.scrollOffset;
            if(this.currentScreen.type == 10) {
               this.dragStartY = this.scrollOffset;
            }
         }

         this.dragMoved = false;
      }
   }

   public final void pointerReleased(int x, int y) {
      if(y < 295) {
         if(screenState == 7) {
            this.game.onPointerUp(x, y);
            return;
         }

         // Moving less than 4 pixels on both axes, with no drag turned into keys, counts as a tap
         // for paint to handle.
         if(Math.abs(x - this.pointerX) < 4 && Math.abs(y - this.pointerY) < 4 && !this.dragMoved) {
            this.tapX = x;
            this.tapY = y;
            this.tapPending = true;
         }

         // Releases all four direction keys the drag may have pressed.
         if(this.dragMoved) {
            this.keyReleased(50);
            this.keyReleased(52);
            this.keyReleased(54);
            this.keyReleased(56);
         }
      }

   }

   public final void pointerDragged(int x, int y) {
      if(screenState == 7 && this.dragging) {
         this.game.onPointerDrag(x, y);
      } else {
         int dx = x - this.pointerX;
         int dy = y - this.pointerY;
         // Text screens scroll with the finger; the help screen scrolls inversely, clamped; other
         // screens turn each 20-pixel move into a keypad direction press.
         if(this.currentScreen != null && (this.currentScreen.type == 4 || this.currentScreen.type == 3 || this.currentScreen.type == 11)) {
            this.currentScreen.scrollOffset = this.dragStartY + dy;
            this.currentScreen.clampScroll();
         } else if(this.currentScreen != null && this.currentScreen.type == 10) {
            this.scrollOffset = this.dragStartY - dy;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
            } else if(this.scrollOffset > this.maxScroll) {
               this.scrollOffset = this.maxScroll;
            }
         } else if(dx > 20 && this.currentScreen != this.optionsScreen) {
            this.dragMoved = true;
            this.keyReleased(52);
            this.keyPressed(54);
            this.pointerX = x;
            this.pointerY = y;
         } else if(dx < -20 && this.currentScreen != this.optionsScreen) {
            this.dragMoved = true;
            this.keyReleased(54);
            this.keyPressed(52);
            this.pointerX = x;
            this.pointerY = y;
         } else if(dy > 20) {
            this.dragMoved = true;
            this.keyReleased(50);
            this.keyPressed(56);
            this.pointerX = x;
            this.pointerY = y;
         } else if(dy < -20) {
            this.dragMoved = true;
            this.keyReleased(56);
            this.keyPressed(50);
            this.pointerX = x;
            this.pointerY = y;
         }

      }
   }

   /**
    * Returns a new array one longer with value at the end.
    */
   public static byte[] appendByte(byte[] source, byte value) {
      byte[] result = new byte[source.length + 1];
      System.arraycopy(source, 0, result, 0, source.length);
      result[source.length] = value;
      return result;
   }

   /**
    * Sorts in place with a bubble sort, ascending, until a pass makes no swap.
    */
   public static void sortBytes(byte[] values) {
      boolean swapped = true;
      while(swapped) {
         swapped = false;

         for(int i = 0; i < values.length - 1; ++i) {
            if(values[i] > values[i + 1]) {
               swapped = true;
               byte tmp = values[i];
               values[i] = values[i + 1];
               values[i + 1] = tmp;
            }
         }
      }

   }

   private static void sortShorts(short[] values) {
      boolean swapped = true;
      while(swapped) {
         swapped = false;

         for(int i = 0; i < values.length - 1; ++i) {
            if(values[i] > values[i + 1]) {
               swapped = true;
               short tmp = values[i];
               values[i] = values[i + 1];
               values[i + 1] = tmp;
            }
         }
      }

   }

   /**
    * Every element equal to value becomes -1.
    */
   public static void replaceByte(byte[] values, byte value) {
      for(int i = 0; i < values.length; ++i) {
         if(values[i] == value) {
            values[i] = -1;
         }
      }

   }

   /**
    * Shifts the later elements left over each match; the array length stays the same, so the last
    * slot keeps its old value, and a match in the last slot is left in place.
    */
   public static void removeObject(Object[] removeObject, Object object) {
      for(int i = 0; i < removeObject.length; ++i) {
         if(removeObject[i] == object && i < removeObject.length - 1) {
            for(int j = i; j < removeObject.length - 1; ++j) {
               removeObject[j] = removeObject[j + 1];
            }
         }
      }

   }

   /**
    * Shifts matches out and returns a copy of the first length elements. {1, 2, 3, 2, 4} without
    * 2: the first shift gives {1, 3, 2, 4, 4}, the second gives {1, 3, 4, 4, 4}, and the result is
    * {1, 3, 4}.
    */
   public static byte[] removeBytes(byte[] removeFrom, byte remove) {
      int length = removeFrom.length;

      for(int i = 0; i < removeFrom.length; ++i) {
         if(removeFrom[i] == remove) {
            --length;
            if(i < removeFrom.length - 1) {
               for(int j = i; j < removeFrom.length - 1; ++j) {
                  removeFrom[j] = removeFrom[j + 1];
               }
            }
         }
      }

      byte[] result = new byte[length];
      System.arraycopy(removeFrom, 0, result, 0, length);
      return result;
   }

   /**
    * Splits the cell indices in mapCells[index] by map row (cell / mapWidth), rows ascending, each
    * row's cells sorted. With mapWidth 10, {23, 5, 21, 7} becomes [[5, 7], [21, 23]]. Row numbers
    * are held as bytes.
    */
   public static short[][] groupShorts(int index, short[][] mapCells) {
      short[] source = mapCells[index];
      int rowCount = 0;
      Vector rows = new Vector();

      for(int i = 0; i < source.length; ++i) {
         short cell = source[i];
         Integer row = new Integer(cell / Game.mapWidth);
         if(!rows.contains(row)) {
            ++rowCount;
            rows.addElement(row);
         }
      }

      byte[] rowValues = new byte[rowCount];

      for(int i = 0; i < rowCount; ++i) {
         rowValues[i] = ((Integer)rows.elementAt(i)).byteValue();
      }

      sortBytes(rowValues);
      short[][] rowCells = new short[rowCount][];

      for(int r = 0; r < rowCount; ++r) {
         int count = 0;

         for(int i = 0; i < source.length; ++i) {
            short cell = source[i];
            if(cell / Game.mapWidth == rowValues[r]) {
               ++count;
            }
         }

         rowCells[r] = new short[count];
         int n = 0;

         for(int i = 0; i < source.length; ++i) {
            short cell = source[i];
            if(cell / Game.mapWidth == rowValues[r]) {
               rowCells[r][n++] = cell;
            }
         }

         sortShorts(rowCells[r]);
      }

      return rowCells;
   }

   /**
    * Puts a '.' before every third digit from the right; going from the end keeps the earlier
    * insert positions valid. 1234567 becomes "1.234.567".
    */
   static String formatNumber(int number) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(number);
      int length = buffer.length();

      // thousands separator
      for(int i = buffer.length() - 1; i > 0; --i) {
         if((length - i) % 3 == 0) {
            buffer.insert(i, '.');
         }
      }

      return buffer.toString();
   }

   /**
    * For each (type, needed) pair it counts what is missing, from activeCounts or baseCounts
    * depending on req.isTypeZero. Types below 13 add weight times missing to the cost, and any
    * other type turns the cost into "?". It then draws one icon per missing item from the right,
    * 19 pixels apart.
    */
   final void drawHud(Graphics g, Requirement req) {
      int missingTotal = 0;
      int cost = 0;
      int hasUnknown = 0;

      for(int i = 0; i < req.pairs.length; i += 2) {
         byte type = req.pairs[i];
         byte needed = req.pairs[i + 1];
         int have = this.game.countOf(type, !req.isTypeZero() ? this.game.activeCounts : this.game.baseCounts);
         int missing;
         if(type < 13) {
            missing = needed - have < 0 ? 0 : needed - have;
            cost += this.game.tileWeights[type] * missing;
         } else {
            hasUnknown = 1;
            missing = needed - have < 0 ? 0 : needed - have;
         }

         missingTotal += missing;
      }

      Image costPanel = images[14];
      Image basePanel = images[13];
      int costWidth = costPanel.getWidth();
      int iconOffset = images[12].getWidth() + 26;
      g.drawImage(costPanel, 240 - costPanel.getWidth(), 320 - basePanel.getHeight(), 36);
      Util.setFont(1, 65);
      Util.drawText(new StringBuffer().append(strings[74]).append(" ~").append(hasUnknown != 0 ? "?" : formatNumber(cost)).append("~").toString(), 240 - costWidth + 6, 320 - basePanel.getHeight() - costPanel.getHeight() / 2, 6);
      int barWidth;
      // 18 pixels per missing item plus 40, never narrower than the cost panel: 2 missing gives
      // 76.
      if((barWidth = missingTotal * 18 + 40) < costWidth) {
         barWidth = costWidth;
      }

      g.drawImage(images[13], 240 - barWidth, 320, 36);
      g.setColor(2509681);
      g.fillRect(240 - barWidth + 6, 320 - basePanel.getHeight(), barWidth, basePanel.getHeight());
      g.setColor(10007760);
      g.fillRect(240 - barWidth + 6, 320 - basePanel.getHeight() + 2, barWidth, basePanel.getHeight());
      int drawn = 0;
      byte lastType = -1;

      for(int i = 0; i < req.pairs.length; i += 2) {
         byte type = req.pairs[i];
         int missing;
         if((missing = req.pairs[i + 1] - this.game.countOf(type, !req.isTypeZero() ? this.game.activeCounts : this.game.baseCounts)) > 0) {
            for(int j = 0; j < missing; ++j) {
               int x = 240 - iconOffset - drawn * 19 + 7;
               if(type < 13) {
                  // Shapes with fewer rows are drawn lower, 4 pixels per empty row, so they line
                  // up on the bottom edge.
                  this.game.drawCell(Game.tileShapes[type], x, 299 + (4 - this.game.cells[type].maxY << 2), 2509681, -1, false, true, 3, 1);
                  lastType = type;
               } else {
                  Util.drawText(2, "?", x, 299, 20);
               }

               ++drawn;
            }
         }
      }

      // When exactly one known-type icon was drawn, that type becomes the selected tile; otherwise
      // the selection is cleared.
      if(drawn == 1 && lastType != -1) {
         this.game.selectedTile = lastType;
         return;
      }

      this.game.selectedTile = -1;
   }

   /**
    * Type 0 first needs every pair in baseCounts; types 1 and 2 skip that; other types fail. Then,
    * where not -1, it checks the minimum completed levels, the minimum stars and that some ordered
    * entry reaches minRating. Next the extra (index, needed) pairs are checked against stars, and
    * last every pair in activeCounts.
    */
   final boolean checkRequirements(Requirement req) {
      switch(req.type) {
      case 0:
         for(int i = 0; i < req.pairs.length; i += 2) {
            byte type = req.pairs[i];
            byte needed = req.pairs[i + 1];
            if(this.game.countOf(type, this.game.baseCounts) < needed) {
               return false;
            }
         }
         break;
      case 1:
      case 2:
         break;
      default:
         return false;
      }

      if(req.minLevel != -1 && req.minLevel > this.game.completedLevels) {
         return false;
      }

      if(req.minStars != -1 && req.minStars > this.game.getStarCount()) {
         return false;
      }

      if(req.minRating != -1) {
         int found = 0;

         for(int i = 0; i < this.game.orderCount; ++i) {
            if(this.game.stars[this.game.order[i]] >= req.minRating) {
               found = 1;
               break;
            }
         }

         if(found == 0) {
            return false;
         }
      }

      byte[] extra;
      if((extra = req.extra) != null && extra.length > 1) {
         for(int i = 0; i < extra.length; i += 2) {
            byte index = extra[i];
            byte needed = extra[i + 1];
            if(this.game.stars[index] < needed) {
               return false;
            }
         }
      }

      for(int i = 0; i < req.pairs.length; i += 2) {
         byte type = req.pairs[i];
         byte needed = req.pairs[i + 1];
         if(this.game.countOf(type, this.game.activeCounts) < needed) {
            return false;
         }
      }

      return true;
   }

   /**
    * Draws a 110-pixel panel centred on Game.centerY with the game title and a button image with
    * label. The button centre is stored in game.dialogX/dialogY in screen coordinates, adding the
    * translation, and restoreView undoes the translate.
    */
   final void drawDialog() {
      int width = Game.panelWidth;
      int x = (Game.screenWidth - width) / 2;
      int y = Game.centerY - 55;
      int lineHeight = Util.lineHeight(1);
      Game.drawPanel(x, y, width, 110, false);
      graphics.translate(x + 4, y + 4);
      Game.drawBox(0, 0, width - 8, 102);
      Util.drawText(2, this.game.title, Game.panelCenterX, lineHeight, 3);
      Util.setFont(1, 33);
      int buttonY = 110 - lineHeight - 16;
      graphics.drawImage(images[16], Game.panelCenterX, buttonY, 3);
      this.game.dialogX = Game.panelCenterX;
      this.game.dialogY = buttonY + graphics.getTranslateY();
      Util.drawText(0, strings[93], Game.panelCenterX, buttonY, 3);
      Game.restoreView();
   }

   /**
    * Writes the arrays back to back with no lengths, so the reader must know each size.
    */
   static void writeByteArrays(DataOutputStream dos, byte[][] arrays) throws IOException {
      for(int i = 0; i < arrays.length; ++i) {
         dos.write(arrays[i]);
      }
   }

   /**
    * The length goes out as one byte, so it must fit in a byte for readIntArray to read it back.
    */
   static void writeIntArray(DataOutputStream stream, int[] array) throws IOException {
      stream.write(array.length);

      for(int i = 0; i < array.length; ++i) {
         stream.writeInt(array[i]);
      }
   }

   /**
    * A length that differs from the given array gets a new array, so callers must use the returned
    * one.
    */
   static int[] readIntArray(DataInputStream stream, int[] array) throws IOException {
      byte count;
      if((count = stream.readByte()) != array.length) {
         array = new int[count];
      }

      for(int i = 0; i < array.length; ++i) {
         array[i] = stream.readInt();
      }

      return array;
   }

   static void fillBytes(byte[] array, int value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = (byte)value;
      }

   }

   /**
    * Sets every cell of each row to -1.
    */
   static void fillRows(byte[][] grid, int value) {
      for(int i = 0; i < grid.length; ++i) {
         for(int j = 0; j < grid[i].length; ++j) {
            grid[i][j] = -1;
         }
      }

   }

   /**
    * Layout: conditions and altConditions, each with an unsigned short length, three
    * optionConditions and three altOptionConditions arrays the same way, then minLevel, maxLevel,
    * minCount and maxCount bytes.
    */
   public static LevelFile readLevelData(DataInputStream stream, LevelFile dest) throws IOException {
      dest.conditions = new byte[stream.readUnsignedShort()];
      stream.readFully(dest.conditions);
      dest.altConditions = new byte[stream.readUnsignedShort()];
      stream.readFully(dest.altConditions);
      dest.optionConditions = new byte[3][];

      for(int i = 0; i < 3; ++i) {
         dest.optionConditions[i] = new byte[stream.readUnsignedShort()];
         stream.readFully(dest.optionConditions[i]);
      }

      dest.altOptionConditions = new byte[3][];

      for(int j = 0; j < 3; ++j) {
         dest.altOptionConditions[j] = new byte[stream.readUnsignedShort()];
         stream.readFully(dest.altOptionConditions[j]);
      }

      dest.minLevel = stream.readByte();
      dest.maxLevel = stream.readByte();
      dest.minCount = stream.readByte();
      dest.maxCount = stream.readByte();
      return dest;
   }

   /**
    * For each area marker it turns the pixel position into a 40-pixel tile, so (85, 130) gives (2,
    * 3). It then flood-fills the connected cells that share that tile twice: once to count them,
    * once to store them as x + y * mapWidth in an array of exactly that size. It also resets both
    * count arrays to 13 zeros and derives each tile shape's bounds.
    */
   final void buildRegions() {
      int count;
      int[][] positions = new int[count = this.game.areas.length][2];

      for(int i = 0; i < count; ++i) {
         Marker area = Marker.markers[i];
         positions[i][0] = area.x / 40;
         positions[i][1] = area.y / 40;
      }

      byte[][] marks = new byte[Game.mapWidth][Game.mapHeight];
      this.game.regionCells = new short[count][];
      this.game.regionStates = new byte[count];
      this.game.baseCounts = new byte[13];
      this.game.activeCounts = new byte[13];

      // first pass counts the connected cells, second pass records them
      for(int i = 0; i < count; ++i) {
         int x = positions[i][0];
         int y = positions[i][1];
         this.floodCount = 0;
         int tile = this.game.map.tileAt(x, y);
         this.floodFill(x, y, marks, tile, (byte)1, null);
         this.game.regionCells[i] = new short[this.floodCount];
         this.floodCount = 0;
         // The second pass uses mark 2 so it revisits the cells the counting pass marked 1.
         this.floodFill(x, y, marks, tile, (byte)2, this.game.regionCells[i]);
      }

      for(int i = 0; i < 13; ++i) {
         Cell shape = this.game.cells[i];
         byte[] pattern = Game.tileShapes[i];
         int maxX = 0;
         int maxY = 0;

         // Patterns are 4x4 and row-major: filled cells j = 5, 6 and 9 give maxX 2, maxY 2, and
         // firstX and firstY of 1 from the first filled cell.
         for(int j = 0; j < 16; ++j) {
            int col = j % 4;
            int row = j / 4;
            if(pattern[j] == 1) {
               if(col > maxX) {
                  maxX = col;
               }

               if(row > maxY) {
                  maxY = row;
               }

               if(shape.firstX == -1) {
                  shape.firstX = (byte)col;
               }

               if(shape.firstY == -1) {
                  shape.firstY = (byte)row;
               }
            }
         }

         this.game.cells[i].maxX = (byte)maxX;
         this.game.cells[i].maxY = (byte)maxY;
      }
   }

   /**
    * Depth-first over the four neighbours; a cell is entered only if it holds the same tile and
    * does not yet carry this pass's mark. With cells given, it records each index in visit order.
    */
   private void floodFill(int x, int y, byte[][] marks, int tile, byte mark, short[] cells) {
      if(cells != null) {
         cells[this.floodCount] = (short)(x + y * Game.mapWidth);
      }

      ++this.floodCount;
      marks[x][y] = mark;

      for(int i = 0; i < 8; i += 2) {
         int nx = x + neighbourDeltas[i];
         int ny = y + neighbourDeltas[i + 1];
         if(nx >= 0 && nx < Game.mapWidth && ny >= 0 && ny < Game.mapHeight && marks[nx][ny] != mark && this.game.map.tileAt(nx, ny) == tile) {
            this.floodFill(nx, ny, marks, tile, mark, cells);
         }
      }
   }

   /**
    * In demo mode after a level above 0, progress is wiped and screen type 90 is shown with the
    * buy option. Otherwise the lists are rebuilt, then the level list opens focused past the level
    * played, or the main menu or info screen type 11 opens. For selectedLevel 3 with 6 entries the
    * focus moves 4 times.
    */
   final void endGame(boolean showLevels, boolean showInfo) {
      SoundPlayer.stop();
      this.game.finish(true, true);
      if(selectedLevel >= 1 && demoMode) {
         selectedLevel = 0;
         this.resetProgress();
         this.refreshLevels();
         this.levelListScreen.layout();
         this.continueButton.setChecked(false);
         this.mainMenu.layout();
         SoundPlayer.play(2, -1);
         screenState = 6;
         Screen demoEnd = new Screen(0, 0, 240, 320, 1);
         String text = strings[197];
         Util.setFont(0, 0);
         demoEnd.add((byte)2, Util.wrapText(text, 224, 0));
         demoEnd.wraps = false;
         demoEnd.mode = 2;
         demoEnd.leftWidget = new Widget((byte)1, strings[194]);
         demoEnd.rightWidget = new Widget((byte)3, images[4]);
         demoEnd.listener = this;
         demoEnd.type = 90;
         demoEnd.layout();
         // Centres the text between the header and the soft-key bar with 10 more pixels of margin.
         demoEnd.scrollOffset = 320 - images[1].getHeight() - demoEnd.contentHeight - 21 - 10 >> 1;
         this.currentScreen = demoEnd;
         this.game = null;
         return;
      }

      this.refreshLevels();
      this.levelListScreen.layout();
      this.mainMenu.layout();
      if(showLevels) {
         screenState = 6;
         this.currentScreen = this.levelListScreen;
         int steps;
         if((steps = selectedLevel + 1) >= this.currentScreen.items.size()) {
            steps = this.currentScreen.items.size() - 1;
         }

         for(int i = 0; i < steps; ++i) {
            this.currentScreen.moveFocus(false);
         }
      } else {
         screenState = 6;
         this.currentScreen = this.mainMenu;
         if(showInfo) {
            this.currentScreen = this.createInfoScreen(this.mainMenu, (byte)11, 1);
         }
      }

      this.game = null;
      SoundPlayer.play(2, -1);
   }
}
