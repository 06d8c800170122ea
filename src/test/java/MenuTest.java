/*
 * Tests the menus outside a level by driving one shared emulator with key presses, taps and
 * pointer events, and checking the screen, focus and stored values after each one. The tests run
 * in name order because they share state: settings saved in b_, help text cleared and cheats typed
 * later all stay for the tests that follow. Each test leaves the emulator on screen 2, the main
 * menu, so the next test can open a row by its index. Key '8' moves focus down, '2' moves it up,
 * '5' fires, and -7 leaves a screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus outside a level, in one emulator; each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   /**
    * Runs once for the whole class, so every test goes on from the screen and state the test
    * before it left behind.
    */
   @BeforeClass
   public static void start() throws Exception {
      Emulator.toMainMenu();
   }

   /**
    * Reads the focused row of the current screen each time it is called, so it always reflects the
    * latest key or tap.
    */
   static Widget focused() {
      return (Widget) Emulator.screen().items.elementAt(Emulator.screen().focusIndex);
   }

   @Test
   public void a_mainMenuMovesWithWrapTapsAndSoftKeys() throws Exception {
      // With no saved progress yet, row 0 is hidden and focus starts on row 1.
      assertFalse(((Widget) Emulator.screen().items.elementAt(0)).isVisible());
      assertEquals(1, Emulator.screen().focusIndex);
      Emulator.key('8');
      assertEquals(2, Emulator.screen().focusIndex);
      // Up from the first visible row skips the hidden "Continue" and wraps to the last row.
      Emulator.keys('2', '2');
      assertEquals(Emulator.screen().items.size() - 1, Emulator.screen().focusIndex);
      Emulator.key('8');
      assertEquals(1, Emulator.screen().focusIndex);
      // A tap on a row focuses it, a second tap opens it.
      Emulator.tap(40, Emulator.rowY(3));
      assertEquals(3, Emulator.screen().focusIndex);
      Emulator.tap(40, Emulator.rowY(3));
      // Row 3 leads to the same screen 6 that test b_ reaches with open(3).
      Emulator.waitScreen(6);
      // The bottom bar's right third is the right soft key.
      Emulator.tap(220, 310);
      Emulator.waitScreen(2);
   }

   @Test
   public void b_optionsChangeVolumeVibrationAndLanguageAndAreSaved() throws Exception {
      Emulator.open(3);
      Emulator.waitScreen(6);
      assertEquals(0, Emulator.screen().focusIndex);
      // On the first row, '6' turns sound on at volume 25, and '4' turns it off again; each right
      // step adds 25, so the later two steps give 50.
      Emulator.key('6');
      assertTrue(GameCanvas.soundOn);
      assertEquals(25, SoundPlayer.getVolume());
      Emulator.key('4');
      assertFalse(GameCanvas.soundOn);
      // '8' moves to the vibration row, and '6' switches vibration off.
      Emulator.keys('8', '6');
      assertFalse(GameCanvas.vibrationOn);
      // The third row is the language: strings reload at once, with entry 0 holding the language
      // name and entry 1 the new-game label.
      Emulator.keys('8', '6');
      assertEquals("Nová hra", GameCanvas.strings[1]);
      assertEquals("Čeština", GameCanvas.strings[0]);
      Emulator.key('4');
      assertEquals("New game", GameCanvas.strings[1]);
      // Two ups go back to the volume row, and two rights raise it from 0 to 25 and then 50.
      Emulator.keys('2', '2', '6', '6');
      assertEquals(50, SoundPlayer.getVolume());
      Emulator.key(-7);
      Emulator.waitScreen(2);
      RecordStore store = RecordStore.openRecordStore("Common", false);
      // Leaving the options screen stores the settings as record 1 of "Common"; its second byte is
      // the volume of 50 just set.
      assertArrayEquals(new byte[]{0, 50, 0, 0}, store.getRecord(1));
      store.closeRecordStore();
   }

   @Test
   public void e_helpIsLockedUntilTheCheatThenStepsAndScrolls() throws Exception {
      // The field is static and outlives earlier screens, so it is cleared here to show whether
      // this visit loads any text.
      Game.helpLines = null;
      Emulator.open(2);
      Emulator.waitScreen(10);
      // Gives the help screen time to load before the null check.
      Thread.sleep(200);
      // No entry is unlocked yet: the lock shows instead of the text.
      assertNull(Game.helpLines);
      // The cheat is typed on the help screen; it only takes effect once the screen is reopened.
      Emulator.cheat("874842");
      Emulator.key(-7);
      Emulator.waitScreen(2);
      Emulator.open(2);
      Emulator.waitScreen(10);
      // Entry n shows as helpKey -99 - n: entry 1 is -100, entry 2 is -101, and two lefts from
      // entry 2 wrap through 1 to 13, which is -112.
      Emulator.waitFor("entry 1", () -> Game.helpKey == -100);
      Emulator.key('6');
      Emulator.waitFor("entry 2", () -> Game.helpKey == -101);
      Emulator.keys('4', '4');
      Emulator.waitFor("entry 13", () -> Game.helpKey == -112);
      // The arrows take taps: the right one steps on, with wrap.
      int y = GameCanvas.images[1].getHeight() + 2 * Util.lineSpacing(1) - 4;
      Emulator.tap(227, y);
      Emulator.waitFor("entry 1 again", () -> Game.helpKey == -100);
      // The first entry is longer than the screen: down and dragging scroll it.
      assertTrue(Emulator.field("maxScroll") > 0);
      Emulator.key('8');
      int scrolled = Emulator.field("scrollOffset");
      assertTrue(scrolled > 0);
      Emulator.canvas().pointerPressed(100, 200);
      Emulator.canvas().pointerDragged(100, 170);
      // The drag from y 200 to 170 moves 30 pixels up, and the offset grows by the same 30.
      assertEquals(scrolled + 30, Emulator.field("scrollOffset"));
      Emulator.canvas().pointerReleased(100, 170);
      Emulator.key(-7);
      Emulator.waitScreen(2);
   }

   @Test
   public void f_infoAndCreditsScrollAndTheCheatAddsTheBuildTag() throws Exception {
      Emulator.open(5);
      Emulator.waitScreen(3);
      Emulator.key('8');
      int scrolled = Emulator.screen().scrollOffset;
      // On this screen the offset runs negative as the text scrolls, so a 40-pixel drag up lowers
      // it by 40.
      assertTrue(scrolled < 0);
      Emulator.canvas().pointerPressed(100, 200);
      Emulator.canvas().pointerDragged(100, 160);
      assertEquals(scrolled - 40, Emulator.screen().scrollOffset);
      Emulator.canvas().pointerReleased(100, 160);
      Emulator.key(-7);
      Emulator.waitScreen(2);

      Emulator.open(6);
      Emulator.waitScreen(4);
      // The height is measured before the cheat so that the reopened screen can be compared with
      // it.
      int plain = Emulator.screen().contentHeight;
      Emulator.cheat("28453");
      Emulator.key(-7);
      Emulator.waitScreen(2);
      Emulator.open(6);
      Emulator.waitScreen(4);
      assertTrue(Emulator.screen().contentHeight > plain);
      Emulator.key(-7);
      Emulator.waitScreen(2);
   }

   @Test
   public void g_theWarningStandsInFrontAfterTheBackground() throws Exception {
      // Going to the background brings up warning screen 31; after showNotify, fire dismisses it
      // back to the main menu.
      Emulator.canvas().hideNotify();
      Emulator.waitScreen(31);
      Emulator.canvas().showNotify();
      Emulator.key('5');
      Emulator.waitScreen(2);
   }

   @Test
   public void h_theLevelCheatShowsAllLevels() throws Exception {
      Emulator.open(4);
      Emulator.waitScreen(7);
      // The cheat is typed on screen 7; the level list opened afterwards shows all 13 rows instead
      // of only the unlocked ones.
      Emulator.cheat("865625");
      Emulator.key(-7);
      Emulator.waitScreen(2);
      Emulator.open(1);
      Emulator.waitScreen(8);
      assertEquals(13, Emulator.screen().items.size());
      Emulator.key(-7);
      Emulator.waitScreen(2);
   }

   @Test
   public void i_menuPartsScrollOneTallRowMeasureNoImageAndHoldTheirFrame() throws Exception {
      // A text screen whose text is one tall row still scrolls down.
      String[] lines = new String[40];
      java.util.Arrays.fill(lines, "line");
      // A 240 by 320 screen holds a single row of 40 lines, which is taller than the screen.
      Screen text = new Screen(0, 0, 240, 320, -1);
      text.add(new Widget((byte)2, lines));
      text.mode = 2;
      text.layout();
      text.moveFocus(false);
      // Moving focus down with only one row still scrolls the text, by 7 pixels in the negative
      // direction.
      assertEquals(-7, text.scrollOffset);
      // An image row with no image takes no room.
      assertEquals(0, new Widget((byte)3, (Object)null).textWidth);
      // setFrameOnce(3, 1) leaves subFrame at 1.
      Indicator arrows = new Indicator(15);
      arrows.setFrameOnce(3, 1);
      assertEquals(1, arrows.subFrame);
   }
}
