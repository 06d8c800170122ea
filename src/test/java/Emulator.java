import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives GameCanvas through
 * its own key and pointer handlers.
 */
final class Emulator {

   static void start() throws Exception {
      Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main", "--propertiesjad", "game.jad"});
      waitFor("the canvas", () -> GameCanvas.instance != null);
   }

   static GameCanvas canvas() {
      return GameCanvas.instance;
   }

   static Screen screen() {
      return GameCanvas.instance.currentScreen;
   }

   /** Waits up to 30 s for the condition; the game loop runs in its own thread. */
   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         Boolean ok;
         try {
            ok = condition.call();
         } catch (RuntimeException e) {
            ok = false;
         }
         if (ok) {
            return;
         }
         Thread.sleep(20);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   static void waitScreen(int type) throws Exception {
      waitFor("screen type " + type, () -> GameCanvas.screenState == 6 && screen() != null && screen().type == type);
   }

   /** A key press and release, with time for the game loop to take it. */
   static void key(int code) throws Exception {
      canvas().keyPressed(code);
      Thread.sleep(150);
      canvas().keyReleased(code);
      Thread.sleep(30);
   }

   static void keys(int... codes) throws Exception {
      for (int code : codes) {
         key(code);
      }
   }

   /** A cheat code: '#', the digits and '*', sent straight after each other. */
   static void cheat(String code) throws Exception {
      canvas().keyPressed('#');
      for (int i = 0; i < code.length(); ++i) {
         canvas().keyPressed(code.charAt(i));
      }
      canvas().keyPressed('*');
      canvas().keyReleased('*');
      Thread.sleep(150);
   }

   /** A tap: menus take it at their next paint. */
   static void tap(int x, int y) throws Exception {
      canvas().pointerPressed(x, y);
      canvas().pointerReleased(x, y);
      Thread.sleep(200);
   }

   /** First start: English from the language list, then sound off, to the main menu. */
   static void toMainMenu() throws Exception {
      start();
      waitScreen(0);
      key('5');
      waitScreen(1);
      key(-7);
      waitScreen(2);
   }
}
