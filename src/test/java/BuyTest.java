import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyTest {

   /** The buy entry of the main menu asks first, then opens the buy address and ends. */
   @Test
   public void buyAsksThenOpensTheAddressAndEnds() throws Exception {
      Emulator.toMainMenu();
      int buy = Emulator.screen().items.indexOf(GameCanvas.buyWidget);
      // The buy entry must be the second-to-last row of the main menu.
      assertEquals(Emulator.screen().items.size() - 2, buy);
      Emulator.open(buy);
      Emulator.waitScreen(-1);
      // Key -6 answers the question shown on screen type -1.
      Emulator.key(-6);
      Emulator.waitFor("the end", Emulator::ended);
   }
}
