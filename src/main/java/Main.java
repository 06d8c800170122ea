import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It creates the game canvas and its thread once, and hands pause and resume
 * to the canvas.
 */
public class Main extends MIDlet {

    private Display display;
    private GameCanvas canvas;
    public static Main instance;

    @Override
    public void startApp() {
        // Only the first start builds the display, canvas and game thread. Later resumes reuse
        // them, so the thread is never started twice.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            GameCanvas.gameThread = new Thread(canvas);
            GameCanvas.gameThread.start();
        } else {
            // On resume the canvas is notified only if it is still the screen being shown.
            if (display.getCurrent().equals(canvas)) {
                canvas.showNotify();
            }
        }
    }

    @Override
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }

    }

    @Override
    protected void destroyApp(boolean unconditional) {
        System.gc();
        this.notifyDestroyed();
    }

    public static InputStream openResource(String resource) {
        // Relies on the static instance being set before any resource is loaded.
        return instance.getClass().getResourceAsStream(resource);
    }

    /**
     * This method checks if vibration should be activated.
     * 
     * @param timeMillis Time in milliseconds for vibration
     */
    public static void vibrate(int timeMillis) {
        // With vibration off, positive durations are dropped. vibrate(0) still goes through, so a
        // running vibration can always be stopped.
        if (!GameCanvas.vibrationOn && (timeMillis > 0)){
            return;
        }
        if (timeMillis > 0) {
            instance.display.vibrate(timeMillis);
        } else {
            instance.display.vibrate(0);
        }
    }
}
