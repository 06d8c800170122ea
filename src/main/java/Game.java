import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level in play. The map's plots each take exactly one of 13 piece types; the player moves a
 * cursor, chooses a piece and builds it on the plot under the cursor. A built plot earns 1-3 stars
 * by its wrong tries, and the level is won when its goal holds. Events run the level's triggers
 * and its tutorial through Updater. The statics are the screen figures and drawing helpers that
 * the menus share.
 */
public final class Game {

   /**
    * Set on construction and on every restart; indexOf reads tries through current, so it must be
    * the game in play.
    */
   static Game current;
   static Game animationHandler;
   static Graphics graphics;
   static int screenWidth;
   static int centerY;
   static int panelWidth;
   static int panelCenterX;
   static int mapWidth;
   static int mapHeight;
   static String[] helpLines;
   static int helpKey;
   /**
    * The 4x4 footprint of each piece type, row by row: a square, two bars, a corner, the long bar,
    * the block, T, S, Z, L, J, P and the cross. No two are alike, so a plot fits one type only.
    */
   static final byte[][] tileShapes = new byte[][]{
      {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0},
      {0, 1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0},
      {0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}};

   TileMap map;
   Marker[] areas;
   short[][] regionCells;
   byte[] regionStates;
   byte[] baseCounts;
   byte[] activeCounts;
   /**
    * One Cell per piece type, indexed by type.
    */
   Cell[] cells = new Cell[13];
   short[] tileWeights = new short[13];
   byte[] stars;
   byte[] order;
   int orderCount;
   int completedLevels;
   int selectedTile = -1;
   String title;
   int dialogX;
   int dialogY;
   int playState;
   int turnCount;
   byte[] completedFlags;
   byte[] unlockedFlags;
   int[] tickCounts;
   int[] frameCounts;
   /**
    * Three bytes, read as they stand from the level block.
    */
   byte[] offsets = new byte[3];
   int score;
   int time;

   private final GameCanvas canvas;
   private final Random random = new Random();
   private StateSnapshot snapshot;
   private Requirement goal;
   private LevelFile[] triggers;
   private boolean special;
   private int phase;
   private String[] texts;
   // Per plot: wrong tries, and the piece type built on it.
   private byte[] tries;
   private byte[] types;
   private byte[] choices;
   private int choice;
   private int cursorX;
   private int cursorY;
   private int lastPlot;
   private boolean dialog;
   // The left soft key that closed a message, till it is up.
   private boolean closing;
   // Texts waiting for the dialog, shown one after the other.
   private Vector queue = new Vector();
   private boolean won;
   private boolean leaving;
   private Cell building;
   private int heldAction;
   private int heldFrames;
   private int frames;
   private int pressX;
   private int pressY;
   private boolean dragged;

   Game(GameCanvas canvas) {
      this.canvas = canvas;
      current = this;
      animationHandler = this;
   }

   /**
    * Screen figures for the menus and the map: the panel spans the screen less a 4-pixel margin
    * each side, and its centre is taken inside the 4-pixel frame that drawDialog translates by.
    */
   static void setViewport(int width, int height) {
      screenWidth = width;
      centerY = height >> 1;
      panelWidth = width - 8;
      // This parses as (panelWidth - 8) >> 1: a 240-wide screen gives a panel of 232 and a centre
      // of 112.
      panelCenterX = panelWidth - 8 >> 1;
      TileMap.setViewSize(width, height);
   }

   static void fillRect(int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * A framed panel: white ones carry the score line in play, blue ones the menus and dialogs.
    */
   static void drawPanel(int x, int y, int width, int height, boolean white) {
      // 16777215 is white, 10007760 is 0x98B4D0 and 17014 is the frame colour 0x004276, the
      // colours of the generated art.
      fillRect(x, y, width, height, white ? 16777215 : 10007760);
      graphics.setColor(17014);
      graphics.drawRect(x, y, width - 1, height - 1);
   }

   /**
    * The soft-key bar: a strip with a dark top edge.
    */
   static void drawBar(int x, int y, int width, int height, int color) {
      fillRect(x, y, width, height, color);
      fillRect(x, y, width, 1, 17014);
   }

   static void drawBox(int x, int y, int width, int height) {
      drawPanel(x, y, width, height, true);
   }

   /**
    * Undoes drawDialog's translate and clip.
    */
   static void restoreView() {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, centerY << 1);
   }

   /**
    * Draws a footprint as squares of size with gap between them, from x, y. Filled squares take
    * color and, unless it is -1, an outline; hollow ones are drawn in color. Blinking ones show
    * in the first half of each second only, so the map under them stays readable.
    */
   final void drawCell(byte[] shape, int x, int y, int color, int outline, boolean blink, boolean fill, int size, int gap) {
      // There are 18 updates a second (time is frames / 18), so squares show in frames 0-8 and
      // hide in 9-17.
      if(blink && this.frames % 18 >= 9) {
         return;
      }

      for(int i = 0; i < 16; ++i) {
         if(shape[i] == 1) {
            // Index i is column i % 4, row i / 4: i 6 lands two squares right and one down.
            int cx = x + i % 4 * (size + gap);
            int cy = y + i / 4 * (size + gap);
            graphics.setColor(color);
            if(fill) {
               graphics.fillRect(cx, cy, size, size);
               if(outline != -1) {
                  graphics.setColor(outline);
                  graphics.drawRect(cx, cy, size - 1, size - 1);
               }
            } else {
               graphics.drawRect(cx, cy, size - 1, size - 1);
            }
         }
      }
   }

   final int nextInt(int n) {
      return this.random.nextInt(n);
   }

   /**
    * Loads the level behind GameCanvas's loading bar, which goes once the level stands.
    */
   final void setSize(int width, int height) {
      setViewport(width, height);
      GameCanvas.setProgress(51200);
      this.restart(true);
      GameCanvas.setProgress(-1);
   }

   /**
    * The level's own part of its map block: tutorial flag, piece weights, goal, star table, event
    * offsets and triggers.
    */
   final void readExtras(DataInputStream in) throws IOException {
      // The field order must stay as MakeResources.level writes the extras.
      this.special = in.readByte() == 1;
      for(int i = 0; i < 13; ++i) {
         this.tileWeights[i] = in.readShort();
      }

      this.goal = new Requirement(this, in.readByte());
      this.goal.minLevel = in.readByte();
      this.goal.minStars = in.readByte();
      this.goal.minRating = in.readByte();
      this.goal.pairs = readBytes(in);
      this.goal.extra = readBytes(in);
      this.goal.conditions = readBytes(in);
      this.snapshot = new StateSnapshot(this);
      // Fills the snapshot's own star table; readFully throws on a short block.
      in.readFully(this.snapshot.stateC);
      in.readFully(this.offsets);
      // The count is read unsigned, so up to 255 triggers.
      this.triggers = new LevelFile[in.readUnsignedByte()];
      for(int i = 0; i < this.triggers.length; ++i) {
         this.triggers[i] = GameCanvas.readLevelData(in, new LevelFile(this));
      }
   }

   private static byte[] readBytes(DataInputStream in) throws IOException {
      byte[] bytes = new byte[in.readUnsignedByte()];
      in.readFully(bytes);
      return bytes;
   }

   /**
    * Builds level GameCanvas.selectedLevel from its map; a fresh start also runs the level-started
    * event and the first tutorial step.
    */
   final void restart(boolean fresh) {
      this.release();
      current = this;
      animationHandler = this;
      // Every per-play field is reset, so this serves both a new level and a retry.
      this.dialog = this.won = this.leaving = false;
      this.queue.removeAllElements();
      this.building = null;
      this.phase = this.turnCount = this.frames = this.time = this.score = this.choice = 0;
      this.heldAction = 0;
      this.completedFlags = new byte[8];
      this.tickCounts = new int[8];
      this.frameCounts = new int[8];
      this.completedLevels = 0;
      for(int level = 0; level < 13; ++level) {
         // Only levels with a stored score count as completed.
         if(this.canvas.getLevelScore(level) != null) {
            ++this.completedLevels;
         }
      }

      this.texts = this.canvas.loadStrings(GameCanvas.selectedLevel);
      for(int i = 0; i < 13; ++i) {
         this.cells[i] = new Cell(i);
      }

      SpriteSheet.unloadUnused();
      // The triggers, goal and snapshot used below must have been read by the time the map stands.
      this.map = new TileMap(GameCanvas.selectedLevel, this);
      mapWidth = this.map.getMapWidth();
      mapHeight = this.map.getMapHeight();
      this.areas = Marker.markers;
      this.canvas.buildRegions();
      int plots = this.areas.length;
      // Per-plot arrays, one entry per marker.
      this.stars = new byte[plots];
      this.tries = new byte[plots];
      this.types = new byte[plots];
      this.order = new byte[plots];
      this.orderCount = 0;
      this.unlockedFlags = new byte[this.triggers.length];
      // The goal's piece types are the choice; a type of 13 or more lets every type be chosen.
      this.choices = new byte[0];
      for(int i = 0; i < this.goal.pairs.length; i += 2) {
         if(this.goal.pairs[i] >= 13) {
            this.choices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
            break;
         }

         // Each pair adds its type once; a wildcard met later drops what was gathered.
         this.choices = GameCanvas.appendByte(this.choices, this.goal.pairs[i]);
      }

      // Markers are pixel positions, 40 per cell. The cursor starts on the first plot's first
      // cell, so no enter event fires for it.
      this.cursorX = this.areas[0].x / 40;
      this.cursorY = this.areas[0].y / 40;
      this.lastPlot = this.plotAt(this.cursorX, this.cursorY);
      this.map.setTarget(this.cursorX * 40, this.cursorY * 40);
      this.redraw();
      // 32 is the in-play state that input, update and isBusy check.
      this.playState = 32;
      if(fresh) {
         if(this.special) {
            // Shown before event 0, so the step comes first and the start hint queues behind it.
            this.showDialog(this.stepText());
         }

         this.event(0);
      }
   }

   /**
    * Back to the last checkpoint of this level, or a fresh start when it has none.
    */
   final void start(Vector records) {
      SaveRecord last = null;
      // Records come in save order; the last one for this level is the latest checkpoint.
      for(int i = 0; i < records.size(); ++i) {
         SaveRecord record = (SaveRecord)records.elementAt(i);
         if(record.type == GameCanvas.selectedLevel) {
            last = record;
         }
      }

      this.restart(last == null);
      if(last == null) {
         return;
      }

      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(last.data));
         byte[] saved = new byte[this.stars.length];
         // The read order mirrors saveCheckpoint's write order.
         in.readFully(this.order);
         in.readFully(this.types);
         in.readFully(this.tries);
         // Stars are read aside: restart left every star at 0, so setValue below sees each as
         // changed and repaints the plot's tiles.
         in.readFully(saved);
         in.readFully(this.regionStates);
         in.readFully(this.baseCounts);
         in.readFully(this.activeCounts);
         in.readFully(this.completedFlags);
         in.readFully(this.unlockedFlags);
         int[] figures = GameCanvas.readIntArray(in, new int[6]);
         this.tickCounts = GameCanvas.readIntArray(in, this.tickCounts);
         this.orderCount = figures[0];
         this.turnCount = figures[1];
         this.frames = figures[2];
         // time is derived again at 18 frames a second.
         this.time = this.frames / 18;
         this.phase = figures[3];
         this.special = figures[4] == 1;
         this.choice = figures[5];
         for(int i = 0; i < this.triggers.length; ++i) {
            // Triggers that already fired stay off.
            this.triggers[i].disabled = this.unlockedFlags[i] != 0;
         }

         for(int i = 0; i < this.orderCount; ++i) {
            setValue(this, this.order[i], saved[this.order[i]]);
         }
      } catch (IOException e) {
      }

      // The restored tutorial step shows as the first does after a start, and a state whose goal
      // holds wins as a build does.
      if(this.special) {
         this.showDialog(this.stepText());
      }

      this.event(5);
      this.checkGoal();
   }

   /**
    * The state after each build, written with GameCanvas's helpers: the plot arrays, the counts and
    * flags as raw bytes (their lengths come with the level), then the figures and event counts.
    */
   private void saveCheckpoint() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(out);
         // Written in the order start reads them back; changing one means changing both.
         GameCanvas.writeByteArrays(dos, new byte[][]{this.order, this.types, this.tries, this.stars, this.regionStates, this.baseCounts, this.activeCounts, this.completedFlags, this.unlockedFlags});
         GameCanvas.writeIntArray(dos, new int[]{this.orderCount, this.turnCount, this.frames, this.phase, this.special ? 1 : 0, this.choice});
         GameCanvas.writeIntArray(dos, this.tickCounts);
         dos.close();
         // Runs only after a build, so orderCount is at least 1 here.
         this.canvas.saveRecord(GameCanvas.selectedLevel, this.orderCount - 1, out.toByteArray());
      } catch (IOException e) {
      }
   }

   /**
    * Releases the sprites and tile images of the level; the menus then get their header back.
    */
   final void finish(boolean release, boolean header) {
      if(release) {
         this.release();
         SpriteSheet.unloadUnused();
         TileMap.clearImages();
      }

      if(header) {
         this.canvas.ensureHeaderImage();
      }
   }

   private void release() {
      for(int i = 0; i < 13; ++i) {
         if(this.cells[i] != null) {
            this.cells[i].initialize();
         }
      }
   }

   final boolean isBusy() {
      // False while a message is up or while the key that closed one is still held.
      return this.playState == 32 && !this.dialog && !this.closing;
   }

   /**
    * Runs event e: Updater fires its triggers and re-applies the stars, then the event counts as
    * happened for the triggers' flag conditions.
    */
   private void event(int e) {
      new Updater(this, e, this.snapshot).run();
      // e must be 0-7: 0 start, 1 entering a plot, 2 a new choice, 3 a build, 4 a wrong try, 5 a
      // restore, 6 a closed message, 7 the win.
      this.completedFlags[e] = 1;
      // Rebuilt from scratch each event: weights 10, 20 and 40 with 3, 2 and 3 stars give 30 + 40
      // + 120 = 190.
      this.score = 0;
      for(int i = 0; i < this.orderCount; ++i) {
         this.score += this.tileWeights[this.types[this.order[i]]] * this.stars[this.order[i]];
      }
   }

   static LevelFile[] getTriggers(Game game) {
      return game.triggers;
   }

   /**
    * Fires trigger i once: a disabled or unavailable trigger does nothing.
    */
   static boolean fire(Game game, int i, boolean silent) {
      LevelFile trigger = game.triggers[i];
      if(trigger.disabled || !trigger.isAvailable()) {
         return false;
      }

      // Flagged as well, so a checkpoint keeps it fired.
      trigger.disabled = true;
      game.unlockedFlags[i] = 1;
      if(!silent) {
         // Trigger i's text is entry i of the level's table.
         game.showDialog(game.texts[i]);
      }

      return true;
   }

   /**
    * The plot's row in the star table: its wrong tries, 4 and more sharing the last.
    */
   static int indexOf(byte plot) {
      // Five rows: 0-3 tries, and 4 or more.
      return current.tries[plot] > 4 ? 4 : current.tries[plot];
   }

   static void setValue(Game game, byte plot, int value) {
      if(value < 1) {
         value = 1;
      } else if(value > 3) {
         value = 3;
      }

      // Only a change rewrites the tiles.
      if(game.stars[plot] != value) {
         game.stars[plot] = (byte)value;
         short[] plotCells = game.regionCells[plot];
         for(int i = 0; i < plotCells.length; ++i) {
            // Cells are stored as x + y * mapWidth.
            game.map.setTile(plotCells[i] % mapWidth, plotCells[i] / mapWidth, value);
         }

         game.redraw();
      }
   }

   static boolean isSpecial(Game game) {
      return game.special;
   }

   static int getPhase(Game game) {
      return game.phase;
   }

   /**
    * The next tutorial step; past the last one the tutorial is over.
    */
   static void advance(Game game) {
      ++game.phase;
      // The step past the last text ends the tutorial without a message.
      if(game.stepText() == null) {
         game.special = false;
         return;
      }

      game.showDialog(game.stepText());
   }

   // Tutorial steps follow the triggers' hints in the level's texts.
   private String stepText() {
      // Step p comes after the hints: with three triggers, step 0 is at index 3.
      int index = this.triggers.length + this.phase;
      return index < this.texts.length ? this.texts[index] : null;
   }

   private void showDialog(String text) {
      // One message at a time; later ones wait in order.
      if(this.dialog) {
         this.queue.addElement(text);
         return;
      }

      this.title = text;
      this.dialog = true;
   }

   /**
    * Closing the win dialog leaves the level at the next update; closing a tutorial step moves on,
    * but for the steps that wait for a build (1) or the goal (4).
    */
   private void closeDialog() {
      this.dialog = false;
      // Compared by reference: the title is the very string object given to showDialog, and an
      // equal copy would not match.
      if(this.won && this.title == GameCanvas.strings[24]) {
         this.leaving = true;
         return;
      }

      boolean tutorial = this.special && this.title == this.stepText();
      // Event 6 runs before the step advances, so its triggers see the step that was closed.
      this.event(6);
      if(tutorial && this.phase != 1 && this.phase != 4) {
         advance(this);
      }

      // A queued message shows only after the current one closes.
      if(!this.queue.isEmpty()) {
         String next = (String)this.queue.elementAt(0);
         this.queue.removeElementAt(0);
         this.showDialog(next);
      }
   }

   final int getLevel() {
      return this.completedLevels;
   }

   final boolean hasItem(int type) {
      return this.activeCounts[type] > 0;
   }

   final int getCount() {
      return this.orderCount;
   }

   final int getStarCount() {
      int sum = 0;
      for(int i = 0; i < this.orderCount; ++i) {
         sum += this.stars[this.order[i]];
      }

      return sum;
   }

   /**
    * counts[type]; a type of 13 or more stands for any type, so all counts are summed.
    */
   final int countOf(int type, byte[] counts) {
      if(type < 13) {
         return counts[type];
      }

      int sum = 0;
      for(int i = 0; i < 13; ++i) {
         sum += counts[i];
      }

      return sum;
   }

   private int plotAt(int x, int y) {
      // The cell numbering of regionCells, x + y * mapWidth; -1 means no plot there.
      int cell = x + y * mapWidth;
      for(int plot = 0; plot < this.regionCells.length; ++plot) {
         for(int i = 0; i < this.regionCells[plot].length; ++i) {
            if(this.regionCells[plot][i] == cell) {
               return plot;
            }
         }
      }

      return -1;
   }

   /**
    * A type fits when its footprint, with its first cell on the plot's first cell, covers the
    * plot's cells exactly.
    */
   private boolean fits(int type, int plot) {
      short first = GameCanvas.groupShorts(plot, this.regionCells)[0][0];
      // The footprint is placed so that its first square lies on the plot's first stored cell.
      int originX = first % mapWidth - this.cells[type].firstX;
      int originY = first / mapWidth - this.cells[type].firstY;
      int covered = 0;
      for(int i = 0; i < 16; ++i) {
         if(tileShapes[type][i] == 1) {
            int x = originX + i % 4;
            int y = originY + i / 4;
            // Every square must be inside the map and on this plot.
            if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight || this.plotAt(x, y) != plot) {
               return false;
            }

            ++covered;
         }
      }

      // With every square on the plot and as many squares as the plot has cells, the cover is
      // exact: a 3-cell plot fits only a 3-square piece lying over it.
      return covered == this.regionCells[plot].length;
   }

   private int chosen() {
      // selectedTile, when set, overrides the choice.
      return this.selectedTile != -1 ? this.selectedTile : this.choices[this.choice];
   }

   /**
    * Fire on a plot: a fitting piece that no live trigger blocks builds a free plot; anything else
    * is a wrong try on that plot.
    */
   private void build() {
      int plot = this.plotAt(this.cursorX, this.cursorY);
      if(plot < 0) {
         return;
      }

      int type = this.chosen();
      boolean blocked = false;
      for(int i = 0; i < this.triggers.length; ++i) {
         // Every trigger is asked; any one that blocks is enough.
         blocked |= this.triggers[i].isBlockedBy(type);
      }

      // Counts every try, right or wrong.
      ++this.turnCount;
      // A built plot, a blocked piece or a piece that does not fit is a wrong try on this plot.
      if(this.regionStates[plot] == 0 && !blocked && this.fits(type, plot)) {
         this.place(plot, type);
         this.checkGoal();
         return;
      }

      ++this.tries[plot];
      Main.vibrate(200);
      this.event(4);
   }

   private void place(int plot, int type) {
      this.regionStates[plot] = 1;
      this.types[plot] = (byte)type;
      // order keeps the build order; saves and scores walk its first orderCount entries.
      this.order[this.orderCount++] = (byte)plot;
      ++this.activeCounts[type];
      // Only first-try builds count in baseCounts.
      if(this.tries[plot] == 0) {
         ++this.baseCounts[type];
      }

      // The star table row is the plot's tries: a plot built at the second try gets stateC[1].
      setValue(this, (byte)plot, this.snapshot.stateC[indexOf((byte)plot)]);
      // The piece's build animation plays over the plot; onAnimationEnd ends it.
      short first = GameCanvas.groupShorts(plot, this.regionCells)[0][0];
      this.building = this.cells[type];
      // The sprite's origin is the footprint's top-left cell, stepped back from the plot's first
      // cell, in map pixels.
      this.building.x = (first % mapWidth - this.building.firstX) * 40;
      this.building.y = (first / mapWidth - this.building.firstY) * 40;
      this.building.setFrameLooping(0);
      // Event 3 runs before the save, so its triggers' effects go into the checkpoint.
      this.event(3);
      this.saveCheckpoint();
   }

   private void checkGoal() {
      // won blocks a second win, so event 7 runs once.
      if(!this.won && this.canvas.checkRequirements(this.goal) && this.goal.checkConditions()) {
         this.won = true;
         this.event(7);
         this.showDialog(GameCanvas.strings[24]);
      }
   }

   /**
    * Code 946: every free plot gets its fitting piece.
    */
   final void cheat() {
      for(int plot = 0; plot < this.regionStates.length; ++plot) {
         // Stops at the first fitting type, since place marks the plot built.
         for(int type = 0; type < 13 && this.regionStates[plot] == 0; ++type) {
            if(this.fits(type, plot)) {
               this.place(plot, type);
            }
         }
      }

      this.checkGoal();
   }

   final void onAnimationEnd(Indicator indicator, int sprite) {
      if(indicator == this.building) {
         this.building = null;
      }
   }

   private void redraw() {
      this.map.clampToMap();
      this.map.scrollToTarget();
   }

   private void moveCursor(int x, int y) {
      // Cells outside the map are ignored.
      if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
         return;
      }

      int steps = Math.abs(x - this.cursorX) + Math.abs(y - this.cursorY);
      this.cursorX = x;
      this.cursorY = y;
      this.map.setTarget(x * 40, y * 40);
      // The ring buffer scrolls one tile at a time; a longer jump draws it anew.
      if(steps > 1) {
         this.redraw();
      } else {
         this.map.scrollToTarget();
      }

      int plot = this.plotAt(x, y);
      // Fires on entering a different plot. Moving onto grass only forgets the last plot, so
      // coming back fires again.
      if(plot != this.lastPlot) {
         this.lastPlot = plot;
         if(plot >= 0) {
            this.event(1);
         }
      }
   }

   private void step(int action) {
      // 16 up, 32 down, 64 left, 128 right.
      if(action == 16) {
         this.moveCursor(this.cursorX, this.cursorY - 1);
      } else if(action == 32) {
         this.moveCursor(this.cursorX, this.cursorY + 1);
      } else if(action == 64) {
         this.moveCursor(this.cursorX - 1, this.cursorY);
      } else if(action == 128) {
         this.moveCursor(this.cursorX + 1, this.cursorY);
      }
   }

   final void onKeyDown(int keyMask, int keyAction) {
      if(this.playState != 32) {
         return;
      }

      // gameLoop asks isBusy() again for the same key: the left soft key that closes a message
      // keeps the game as it was, so that it does not open the in-game menu as well.
      this.closing = this.dialog && keyMask == 2;
      if(this.dialog) {
         // Only keyAction 8 or the left soft key closes a message; other keys do nothing while one
         // is up.
         if(keyAction == 8 || keyMask == 2) {
            this.closeDialog();
         }

         return;
      }

      if(keyAction == 8) {
         this.build();
      } else if(keyMask == 512 || keyMask == 2048) {
         // Keys 1 and 3 step back and forth through the goal's piece types.
         this.choice = (this.choice + (keyMask == 2048 ? 1 : this.choices.length - 1)) % this.choices.length;
         this.event(2);
      } else {
         // Any other key is kept as a direction to repeat; step ignores anything that is not a
         // direction.
         this.heldAction = keyAction;
         this.heldFrames = 0;
         this.step(keyAction);
      }
   }

   final void onKeyUp(int keyMask, int keyAction) {
      this.heldAction = 0;
      this.closing = false;
   }

   final void onPointerDown(int x, int y) {
      this.pressX = x;
      this.pressY = y;
      this.dragged = false;
   }

   /**
    * Dragging moves the cursor a cell for every 20 pixels, the way GameCanvas turns drags into keys.
    */
   final void onPointerDrag(int x, int y) {
      if(this.dialog) {
         return;
      }

      int dx = x - this.pressX;
      int dy = y - this.pressY;
      // Each 20 pixels moved resets the press point, so a long drag keeps stepping. The larger
      // axis wins, and a drag to the right moves the cursor right.
      if(Math.abs(dx) > 20 || Math.abs(dy) > 20) {
         this.dragged = true;
         this.pressX = x;
         this.pressY = y;
         if(Math.abs(dx) > Math.abs(dy)) {
            this.step(dx > 0 ? 128 : 64);
         } else {
            this.step(dy > 0 ? 32 : 16);
         }
      }
   }

   /**
    * A tap on the dialog's button closes it; a tap on the cursor builds there, elsewhere it moves
    * the cursor to the tapped cell.
    */
   final void onPointerUp(int x, int y) {
      // A drag already moved the cursor, so its release does nothing more.
      if(this.dragged || this.playState != 32) {
         return;
      }

      if(this.dialog) {
         // The hit area reaches the image's full width and height on either side of dialogX,
         // dialogY.
         if(Math.abs(x - this.dialogX) <= GameCanvas.images[16].getWidth() && Math.abs(y - this.dialogY) <= GameCanvas.images[16].getHeight()) {
            this.closeDialog();
         }

         return;
      }

      // Screen pixels become map pixels, then cells of 40.
      int cellX = (x + this.map.offsetX) / 40;
      int cellY = (y + this.map.offsetY) / 40;
      if(cellX == this.cursorX && cellY == this.cursorY) {
         this.build();
      } else {
         this.moveCursor(cellX, cellY);
      }
   }

   final void update() {
      if(this.leaving) {
         // The win dialog was closed: the result is recorded and the level list comes back.
         int stars = this.getStarCount();
         // The rating is the average of the stars, rounded: 7 stars on 3 plots give (7 + 1) / 3 =
         // 2, then it is clamped to 1-3.
         int rating = (stars + (this.orderCount >> 1)) / this.orderCount;
         this.canvas.recordScore(GameCanvas.selectedLevel, this.score, rating < 1 ? 1 : (rating > 3 ? 3 : rating));
         // Levels 0-11 go on to the next; level 12 is the last.
         this.canvas.endGame(GameCanvas.selectedLevel < 12, GameCanvas.selectedLevel == 12);
         return;
      }

      if(this.playState != 32) {
         return;
      }

      if(this.building != null) {
         this.building.update();
      }

      if(!this.dialog) {
         // Play time stops while a message is up.
         ++this.frames;
         this.time = this.frames / 18;
         // A held direction key repeats after a third of a second.
         if(this.heldAction != 0 && ++this.heldFrames > 6 && (this.heldFrames & 1) == 0) {
            this.step(this.heldAction);
         }
      }
   }

   final void render() {
      Graphics g = GameCanvas.graphics;
      graphics = g;
      g.setClip(0, 0, screenWidth, centerY << 1);
      this.map.paint(g);
      if(this.building != null) {
         // The sprite is drawn at its map position less the scroll.
         this.building.moveTo(-this.map.offsetX, -this.map.offsetY);
      }

      int x = this.cursorX * 40 - this.map.offsetX;
      int y = this.cursorY * 40 - this.map.offsetY;
      int type = this.chosen();
      // The chosen piece blinks where it would go, its first cell on the cursor.
      this.drawCell(tileShapes[type], x - this.cells[type].firstX * 40, y - this.cells[type].firstY * 40, 7902901, 16777215, true, true, 40, 0);
      g.setColor(16777215);
      // Two rectangles make a 2-pixel white frame inside the cell.
      g.drawRect(x, y, 39, 39);
      g.drawRect(x + 1, y + 1, 37, 37);
      int line = Util.lineHeight(1);
      // The top bar is one text line tall plus 2 pixels.
      drawPanel(0, 0, screenWidth, line + 2, true);
      // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
      Util.drawText(1, GameCanvas.strings[160 + GameCanvas.selectedLevel], 4, 2, 20);
      Util.drawText(1, GameCanvas.formatNumber(this.score), screenWidth - 4, 2, 24);
      this.canvas.drawHud(g, this.goal);
      if(this.dialog) {
         this.canvas.drawDialog();
      }
   }
}
