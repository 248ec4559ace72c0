import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows one GameCanvas, which runs the game.
 */
public final class Game extends MIDlet {
    /**
     * Null until the first startApp; once set, it marks that the canvas has been made and shown.
     */
    Display display;

    protected void startApp() {
        // startApp is called again after a pause; the canvas is made only the first time.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.display.setCurrent(new GameCanvas(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
