/*
 * Ties the MIDlet lifecycle to GameCanvas: startApp shows the single canvas and starts its loop
 * thread, and pauseApp and destroyApp stop it, so the loop runs only while the MIDlet is active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, makes it current and runs its loop thread while active.
 */
public class Shrek2a extends MIDlet {
    private GameCanvas canvas;

    //--------------------------------------------------------------------------------

    public void startApp() {
        // startApp runs again after a pause, so the canvas is made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    //--------------------------------------------------------------------------------

    public void pauseApp() {
        canvas.stopThread();
    }

    //--------------------------------------------------------------------------------

    public void destroyApp(boolean unconditional) {
        // destroyApp can arrive before any startApp, while canvas is still null.
        if (canvas != null) {
            canvas.stopThread();
        }
    }
}
