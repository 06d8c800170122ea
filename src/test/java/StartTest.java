import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

   @Test
   public void firstStartReachesTheMainMenu() throws Exception {
      Emulator.start();
      Emulator.waitScreen(0);
      assertEquals(2, Emulator.screen().items.size());
      Emulator.key('5');
      Emulator.waitScreen(1);
      Emulator.key(-7);
      Emulator.waitScreen(2);
      assertEquals("New game", GameCanvas.strings[1]);
   }
}
