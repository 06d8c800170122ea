/*
 * Plays the first two levels in one shared emulator, in name order, with each test starting where
 * the one before it stopped. Progress carries over between tests: the build in d_ is the
 * checkpoint that e_ loads, the win in f_ unlocks the second level for h_, and the cheat runs in
 * i_ to k_ set up the wins that later tests start from. The helpers turn level-list focus, map
 * cells and in-game menu entries into key presses and taps, then wait on GameCanvas.screenState,
 * which is 7 during play. Game.current is read again on each call because a new level replaces it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels played in one emulator. The first level has three plots: a square at (1, 1), a bar of
 * two at (6, 1) and a block at (1, 6); the block is held back until the first build.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.toMainMenu();
   }

   /**
    * Read fresh each time, because starting or loading a level replaces the current Game.
    */
   static Game game() {
      return Game.current;
   }

   /**
    * Expects the level list, screen 8; '8' steps focus down to the wanted row and fire starts that
    * level, and the wait lasts until play state 7 has a loaded map.
    */
   static void startLevel(int focus) throws Exception {
      Emulator.waitScreen(8);
      while (Emulator.screen().focusIndex != focus) {
         Emulator.key('8');
      }
      Emulator.key('5');
      Emulator.waitFor("the level", () -> GameCanvas.screenState == 7 && game() != null && game().map != null);
   }

   static void closeDialogs() throws Exception {
      // Fires at most 12 times, and stops as soon as the game leaves play or reports busy, which
      // in these tests happens once no dialog is left open.
      for (int i = 0; i < 12 && GameCanvas.screenState == 7 && !game().isBusy(); ++i) {
         Emulator.key('5');
      }
   }

   static void tapCell(int x, int y) throws Exception {
      // Cells are 40 pixels and the tap lands at the centre, shifted by the map scroll; cell (1,
      // 1) with no scroll is tapped at (60, 60).
      Emulator.tap(x * 40 + 20 - game().map.offsetX, y * 40 + 20 - game().map.offsetY);
   }

   /** Opens entry index of the in-game menu, from play or from the menu itself. */
   static void menuItem(int index) throws Exception {
      // From play, the left soft key opens the in-game menu, screen 5; when the menu is already
      // open this step is skipped.
      if (GameCanvas.screenState == 7) {
         Emulator.key(-6);
      }
      Emulator.waitScreen(5);
      while (Emulator.screen().focusIndex != index) {
         Emulator.key('8');
      }
      Emulator.key('5');
   }

   @Test
   public void a_theLevelListStartsTheLevelWithItsTutorial() throws Exception {
      Emulator.open(1);
      startLevel(0);
      assertEquals("Welcome, builder!", game().title);
      assertFalse(game().isBusy());
      assertEquals(3, game().areas.length);
   }

   @Test
   public void b_dialogsCloseByTheirButtonFireAndTheLeftKeyWhichOpensNoMenu() throws Exception {
      Thread.sleep(100);
      Emulator.tap(game().dialogX, game().dialogY);
      assertEquals("5 builds a piece.", game().title);
      Emulator.key('5');
      assertEquals("Fill every plot!", game().title);
      // Closing the last dialog with the left key leaves the game in play, state 7, instead of
      // opening the menu.
      Emulator.key(-6);
      assertEquals(7, GameCanvas.screenState);
      assertTrue(game().isBusy());
   }

   @Test
   public void c_aBlockedPieceIsAWrongTryAndTheHintComesOnce() throws Exception {
      // Keys 3, 3 choose the block; eight down brings the cursor onto its plot.
      Emulator.keys('3', '3', '8', '8', '8', '8', '8');
      // Moving the cursor down to row 6 scrolls the map, so offsetY is above zero.
      assertTrue(game().map.offsetY > 0);
      Emulator.key('5');
      // Plot 2 stays unbuilt, and Game.indexOf for plot 2 rises with each wrong try on it: 1 here,
      // 2 after the next try.
      assertEquals(0, game().regionStates[2]);
      assertEquals(1, Game.indexOf((byte) 2));
      assertEquals("It does not fit!", game().title);
      // The first fire closes the hint; the second repeats the try, which counts again but opens
      // no dialog.
      Emulator.key('5');
      Emulator.key('5');
      assertEquals(2, Game.indexOf((byte) 2));
      assertTrue(game().isBusy());
   }

   @Test
   public void d_aTapMovesTheCursorAndASecondBuildsTheFittingPiece() throws Exception {
      // From the block, one more '3' wraps the choice around the three pieces to the square.
      Emulator.key('3');
      tapCell(1, 1);
      tapCell(1, 1);
      assertEquals(1, game().regionStates[0]);
      assertEquals(3, game().stars[0]);
      // The square earns 10 points a star, so three stars with no wrong tries give 30.
      assertEquals(30, game().score);
      assertEquals(4, game().map.tileAt(1, 1));
      // The build frees the block and moves the tutorial on.
      assertEquals("A new piece is free!", game().title);
      closeDialogs();
      // A wrong piece on a free plot, and any piece on a built one, are wrong tries.
      Emulator.keys('6', '6', '6', '6', '6', '5');
      assertEquals(0, game().regionStates[1]);
      assertEquals(1, Game.indexOf((byte) 1));
      // Back on the built square, another build counts as a wrong try: orderCount stays 1 and plot
      // 0 drops from 3 stars to 2.
      Emulator.keys('4', '4', '4', '4', '4', '5');
      assertEquals(1, game().orderCount);
      assertEquals(1, Game.indexOf((byte) 0));
      assertEquals(2, game().stars[0]);
   }

   @Test
   public void e_loadGoesBackToTheLastBuild() throws Exception {
      // Entry 1 loads the checkpoint of the last build, clearing the wrong tries made after it and
      // restoring the 3 stars.
      menuItem(1);
      Emulator.waitFor("play", () -> GameCanvas.screenState == 7);
      assertEquals(1, game().orderCount);
      assertEquals(0, Game.indexOf((byte) 0));
      assertEquals(0, Game.indexOf((byte) 1));
      assertEquals(3, game().stars[0]);
      assertEquals(4, game().map.tileAt(1, 1));
      assertEquals(30, game().score);
      // The tutorial step of the checkpoint shows again and goes on.
      assertEquals("Well built!", game().title);
      Emulator.key('5');
      assertEquals("1 and 3: a piece.", game().title);
      closeDialogs();
   }

   @Test
   public void f_theGoalWaitsForEveryPieceThenTheLastBuildWins() throws Exception {
      // Five rights reach the bar plot; '3' chooses the next piece, the bar, and '5' builds it.
      Emulator.keys('6', '6', '6', '6', '6', '3', '5');
      assertEquals(1, game().regionStates[1]);
      Thread.sleep(100);
      // One piece is missing: the goal bar hands it to the cursor.
      assertEquals(5, game().selectedTile);
      assertTrue(game().isBusy());
      // Five lefts and five downs bring the cursor from (6, 1) to the block plot at (1, 6).
      Emulator.keys('4', '4', '4', '4', '4', '8', '8', '8', '8', '8', '5');
      // The tutorial's last step comes before the win.
      assertEquals("You did it!", game().title);
      closeDialogs();
      Emulator.waitScreen(8);
      // The list now has a second row, the next level, and focus lands on it.
      assertEquals(2, Emulator.screen().items.size());
      assertEquals(1, Emulator.screen().focusIndex);
      int[] score = Emulator.canvas().getLevelScore(0);
      assertEquals(3, score[0]);
      // The block had two wrong tries before it was built: two stars.
      assertEquals(10 * 3 + 20 * 3 + 40 * 2, score[1]);
   }

   @Test
   public void g_continueShowsAndThreeStarsUnlockAHelpEntry() throws Exception {
      Emulator.key(-7);
      Emulator.waitScreen(2);
      // With progress saved, row 0 of the main menu now shows.
      assertTrue(((Widget) Emulator.screen().items.elementAt(0)).isVisible());
      Game.helpLines = null;
      Emulator.open(2);
      Emulator.waitScreen(10);
      Emulator.waitFor("the first entry", () -> Game.helpKey == -100 && Game.helpLines != null);
      // '6' stays on entry 1, because it is the only entry open to step to.
      Emulator.key('6');
      Thread.sleep(200);
      assertEquals(-100, Game.helpKey);
      Emulator.key(-7);
      Emulator.waitScreen(2);
   }

   @Test
   public void h_inGameMenuContinuesRestartsAndHidesTheLanguage() throws Exception {
      Emulator.open(0);
      // Row 0 of the main menu leads to the level list with the second level focused at row 1.
      startLevel(1);
      closeDialogs();
      // A wrong try on the second level, which entry 0 of the menu (continue) must keep.
      Emulator.keys('3', '5');
      assertEquals(1, Game.indexOf((byte) 0));
      closeDialogs();
      menuItem(0);
      Emulator.waitFor("play", () -> GameCanvas.screenState == 7);
      assertEquals(1, Game.indexOf((byte) 0));
      // In the background the level drops to its menu behind the warning, and is held till then.
      Emulator.canvas().hideNotify();
      Emulator.waitScreen(31);
      // The level was dropped to its menu while in the background, and playState records it as 336
      // behind the warning; after fire and the return to screen 5 it reads 32.
      assertEquals(336, game().playState);
      Emulator.key('5');
      Emulator.waitScreen(5);
      assertEquals(32, game().playState);
      menuItem(3);
      Emulator.waitScreen(6);
      // Options opened from inside a level hide the language row.
      assertFalse(((Widget) Emulator.screen().items.elementAt(2)).isVisible());
      Emulator.key(-7);
      menuItem(4);
      Emulator.waitScreen(3);
      Emulator.key(-7);
      // Entry 2 (restart) first asks for confirmation; the left key confirms, and both the try
      // count and the builds go back to 0.
      menuItem(2);
      Emulator.waitScreen(-1);
      Emulator.key(-6);
      Emulator.waitFor("play", () -> GameCanvas.screenState == 7);
      assertEquals(0, Game.indexOf((byte) 0));
      assertEquals(0, game().orderCount);
   }

   @Test
   public void i_theCheatBuildsAllAndTheDemoEndsAfterTheSecondLevel() throws Exception {
      Emulator.cheat("946");
      // The cheat builds every plot, so orderCount equals the number of plots.
      assertEquals(game().areas.length, game().orderCount);
      closeDialogs();
      // The second level's win leads to screen 90 instead of the level list, and the saved
      // progress is gone: no score for level 0, and Continue is hidden again.
      Emulator.waitScreen(90);
      assertNull(Emulator.canvas().getLevelScore(0));
      Emulator.key(-7);
      Emulator.waitScreen(2);
      assertFalse(((Widget) Emulator.screen().items.elementAt(0)).isVisible());
   }

   @Test
   public void j_newGameWithProgressAsksThenWipes() throws Exception {
      Emulator.open(1);
      startLevel(0);
      // Wins the first level once more so that a new game has progress to warn about.
      Emulator.cheat("946");
      closeDialogs();
      Emulator.waitScreen(8);
      Emulator.key(-7);
      Emulator.waitScreen(2);
      Emulator.open(1);
      // With progress present, a new game asks first; the left key confirms and the level list is
      // reset to one row with no score.
      Emulator.waitScreen(-1);
      Emulator.key(-6);
      Emulator.waitScreen(8);
      assertEquals(1, Emulator.screen().items.size());
      assertNull(Emulator.canvas().getLevelScore(0));
   }

   @Test
   public void k_theWinNeedsTheGoalsRequirementsAndItsConditions() throws Exception {
      startLevel(0);
      closeDialogs();
      // The goal field is private, so reflection is used to reach it; the Requirement is edited in
      // place and stays in effect for this level's later cheats.
      java.lang.reflect.Field field = Game.class.getDeclaredField("goal");
      field.setAccessible(true);
      Requirement goal = (Requirement) field.get(game());
      // Every plot built meets the requirements, but condition 13 never holds.
      byte[] conditions = goal.conditions;
      // Condition 13 never holds, so building every plot does not win.
      goal.conditions = new byte[]{13};
      Emulator.cheat("946");
      closeDialogs();
      assertNotEquals(GameCanvas.strings[24], game().title);
      // The conditions hold, but no three plots give ten stars.
      goal.conditions = conditions;
      // The original conditions come back, but with 10 stars as the minimum three plots fall
      // short.
      goal.minStars = 10;
      Emulator.cheat("946");
      closeDialogs();
      assertNotEquals(GameCanvas.strings[24], game().title);
      // A minimum of -1 removes the star bar, so this third build-all wins and the level list
      // returns.
      goal.minStars = -1;
      Emulator.cheat("946");
      closeDialogs();
      Emulator.waitScreen(8);
   }

   @Test
   public void l_loadOfTheWinningBuildWinsAgain() throws Exception {
      startLevel(0);
      closeDialogs();
      // Entry 1 loads the last build, which is the winning one, so the win repeats and the list
      // comes back.
      menuItem(1);
      closeDialogs();
      Emulator.waitScreen(8);
   }

   @Test
   public void m_quitLeavesTheLevelAndExitOffersTheBuyScreen() throws Exception {
      startLevel(0);
      closeDialogs();
      // Entry 5 (quit) asks, then returns to the main menu with its image still loaded.
      menuItem(5);
      Emulator.waitScreen(-1);
      Emulator.key(-6);
      Emulator.waitScreen(2);
      assertNotNull(GameCanvas.images[1]);
      Emulator.open(0);
      startLevel(0);
      closeDialogs();
      // Entry 6 (exit) asks, then shows screen 91 instead of ending the MIDlet.
      menuItem(6);
      Emulator.waitScreen(-1);
      Emulator.key(-6);
      Emulator.waitScreen(91);
   }
}
