import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas and ends the application when the game asks to quit.
 */
public class LegendMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp also runs when the MIDlet resumes, so the canvas is made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Called by the quit entries (main menu, title right soft key, system tab): ends the MIDlet.
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
