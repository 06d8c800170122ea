import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

   /**
    * The first start asks for the language, then loads and asks about sound; after an exit, a
    * second start keeps the saved language and goes straight to loading.
    */
   @Test
   public void firstStartAsksTheLanguageAndTheSecondDoesNot() throws Exception {
      // An empty home makes this a first start; user.home is set before the emulator so the file
      // stores land there.
      File home = new File("target/home");
      deleteAll(home);
      System.setProperty("user.home", home.getAbsolutePath());
      Emulator.start("--rms", "file");
      Emulator.waitScreen(0);
      // The language screen has two rows: down then fire picks Czech.
      assertEquals(2, Emulator.screen().items.size());
      Emulator.key('8');
      Emulator.key('5');
      Emulator.waitScreen(1);
      assertEquals("Nová hra", GameCanvas.strings[1]);
      Emulator.key(-7);
      Emulator.waitScreen(2);
      // Exit: the confirm, then the exit screen with the buy offer, whose right key ends the MIDlet.
      Emulator.keys('2', '5');
      Emulator.waitScreen(-1);
      Emulator.key(-6);
      Emulator.waitScreen(91);
      Emulator.key(-7);
      Emulator.waitFor("the end", Emulator::ended);

      // The high scores come from their store, as the second start finds it.
      RecordStore store = RecordStore.openRecordStore("Slot_3", false);
      // Big-endian ints: 0, 0, 1, 0 reads as 256, then 90, 80, 70 and 60.
      byte[] scores = {0, 0, 1, 0, 0, 0, 0, 90, 0, 0, 0, 80, 0, 0, 0, 70, 0, 0, 0, 60};
      store.setRecord(1, scores, 0, scores.length);
      store.closeRecordStore();

      Emulator.start("--rms", "file");
      Emulator.waitScreen(1);
      assertEquals("Nová hra", GameCanvas.strings[1]);
      Emulator.key(-7);
      Emulator.waitScreen(2);
      Emulator.open(4);
      Emulator.waitScreen(7);
      java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("scores");
      field.setAccessible(true);
      assertEquals("[256, 90, 80, 70, 60]", field.get(Emulator.canvas()).toString());
   }

   /**
    * Children go first, since a directory must be empty to delete; a missing path just does
    * nothing.
    */
   static void deleteAll(File file) {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            deleteAll(child);
         }
      }
      file.delete();
   }
}
