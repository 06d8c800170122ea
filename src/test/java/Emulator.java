import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives GameCanvas through
 * its own key and pointer handlers.
 */
final class Emulator {

   static void start(String... options) throws Exception {
      // Static state outlives the MIDlet in this JVM, so it is cleared first; otherwise the waits
      // below could pass on the previous run's canvas.
      GameCanvas.instance = null;
      GameCanvas.screenState = -1;
      String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main", "--propertiesjad", "game.jad"};
      String[] all = new String[options.length + args.length];
      // Caller options go before the fixed arguments.
      System.arraycopy(options, 0, all, 0, options.length);
      System.arraycopy(args, 0, all, options.length, args.length);
      Headless.main(all);
      waitFor("the canvas", () -> GameCanvas.instance != null);
   }

   /** The game thread ends when the MIDlet does. */
   static boolean ended() {
      return !GameCanvas.gameThread.isAlive();
   }

   /** A private int of GameCanvas, for what no other member shows. */
   static int field(String name) throws Exception {
      java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(GameCanvas.instance);
   }

   /** The top of row index of a menu with the header image, where a tap lands on it. */
   static int rowY(int index) {
      // Rows start 10 pixels below the header image, moved by the scroll offset; the result is the
      // row's middle, so the tap lands inside it.
      int top = GameCanvas.images[1].getHeight() + 10 + screen().scrollOffset;
      for (int i = 0; i < index; ++i) {
         top += ((Widget) screen().items.elementAt(i)).height;
      }
      return top + ((Widget) screen().items.elementAt(index)).height / 2;
   }

   /** Opens row index of the current menu by taps: the first focuses it, unless it was already. */
   static void open(int index) throws Exception {
      Screen menu = screen();
      tap(40, rowY(index));
      // If the first tap already opened a new screen, a second tap would hit a row there.
      if (screen() == menu) {
         tap(40, rowY(index));
      }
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
      // screen() is checked for null because the canvas can be between screens.
      waitFor("screen type " + type, () -> GameCanvas.screenState == 6 && screen() != null && screen().type == type);
   }

   /**
    * A key press, held until the game loop has taken it, then released. Scrolling screens repeat a
    * held key every frame, so there it is held for about one frame.
    */
   static void key(int code) throws Exception {
      canvas().keyPressed(code);
      java.lang.reflect.Field pending = GameCanvas.class.getDeclaredField("inputPending");
      pending.setAccessible(true);
      long start = System.currentTimeMillis();
      // This gives the loop up to 10 s to take the key.
      while (pending.getBoolean(canvas()) && System.currentTimeMillis() < start + 10000) {
         Screen screen = screen();
         // On these screens the key is released after about 60 ms even while still pending, so it
         // does not repeat.
         if (screen != null && (screen.mode == 2 || screen.type == 10) && System.currentTimeMillis() > start + 60) {
            break;
         }
         Thread.sleep(5);
      }
      canvas().keyReleased(code);
      // This gives the game loop time to see the release before the next key.
      Thread.sleep(60);
   }

   static void keys(int... codes) throws Exception {
      for (int code : codes) {
         key(code);
      }
   }

   /** A cheat code: '#', the digits and '*', sent straight after each other. */
   static void cheat(String code) throws Exception {
      // No release is sent between presses, so the code arrives as one unbroken sequence.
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
