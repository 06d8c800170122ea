import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest {

   /**
    * The first start asks for the language, then loads and asks about sound; after an exit, a
    * second start keeps the saved language and goes straight to loading.
    */
   @Test
   public void firstStartAsksTheLanguageAndTheSecondDoesNot() throws Exception {
      File home = new File("target/home");
      deleteAll(home);
      System.setProperty("user.home", home.getAbsolutePath());
      Emulator.start("--rms", "file");
      Emulator.waitScreen(0);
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

      Emulator.start("--rms", "file");
      Emulator.waitFor("loading", () -> GameCanvas.screenState >= 0);
      Emulator.waitScreen(1);
      assertEquals("Nová hra", GameCanvas.strings[1]);
   }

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
