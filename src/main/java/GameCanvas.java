/*
 * Drives the game from a full-screen canvas: each paint renders the world and queues this object
 * on the display, whose run ticks the world and asks for another paint, so ticks and paints
 * alternate. Key presses, key releases and show or hide events are passed to the world.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    Game game;
    GameWorld world;
    public static int screenWidth;
    public static int screenHeight;

    public GameCanvas(Game game) {
        this.setFullScreenMode(true);
        this.game = game;
        // The screen size is stored before the world is built, so it is already set while
        // GameWorld's constructor runs.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.world = new GameWorld(this.game, this);
    }

    public final void run() {
        this.world.tick();
        this.repaint();
    }

    public static byte getNoneIndex() {
        return -1;
    }

    public final void paint(Graphics graphics) {
        Thread.yield();
        this.world.render(graphics);
        // schedules the next frame once this one has been painted
        this.game.display.callSerially(this);
    }

    public final void keyPressed(int keyCode) {
        this.world.keyDown(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.world.keyUp(keyCode);
    }

    protected final void showNotify() {
        GameWorld.resume();
    }

    protected final void hideNotify() {
        this.world.pause();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
}
