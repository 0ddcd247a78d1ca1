import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas the game runs on: a frame loop that runs the current screen every
 * frameMillis milliseconds and paints it through canvas2D, and the keys handed on to that screen.
 */
public abstract class GameView extends Canvas implements Runnable {
    private static final Random generator = new Random();
    public final MIDlet midlet;
    public GameState[] screens;
    public byte currentMode;
    /**
     * Milliseconds a frame.
     */
    public int frameMillis;
    public final Canvas2D canvas2D;
    private Thread loop;

    public GameView(MIDlet midlet, short width, short height) {
        this.midlet = midlet;
        setFullScreenMode(true);
        canvas2D = new Canvas2D(width, height);
        Settings.display = Display.getDisplay(midlet);
    }

    /**
     * A value from 0 to n - 1.
     */
    public static int random(int n) {
        // Shifting right by one clears the sign bit, so the remainder is never negative. n must be
        // positive.
        return (generator.nextInt() >>> 1) % n;
    }

    /**
     * Starts or stops the frame loop.
     */
    public final synchronized void setActive(boolean active) {
        // A replaced or cleared loop thread exits at its next check, because loop no longer names
        // it.
        loop = active ? new Thread(this) : null;
        if (active) {
            loop.start();
        }
    }

    public final void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frame();
            // A frame that stops the loop (Exit) is not painted: the MIDlet is gone.
            if (loop == Thread.currentThread()) {
                repaint();
                serviceRepaints();
            }
            // Only the remainder of frameMillis is slept. A slow frame starts the next one at once
            // without catching up.
            long wait = frameMillis - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame of the current screen's logic.
     */
    final synchronized void frame() {
        screens[currentMode].runFrame();
    }

    protected final void paint(Graphics g) {
        canvas2D.graphics = g;
        screens[currentMode].drawTo(canvas2D);
    }

    protected final void keyPressed(int keyCode) {
        screens[currentMode].onKeyPress(gameKey(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        screens[currentMode].onKeyRelease(gameKey(keyCode));
    }

    protected final void hideNotify() {
        screens[currentMode].onPause();
    }

    /**
     * Digits keep their codes 48 to 57, the soft keys become 21 (left) and 22 (right), FIRE 20 and
     * the other game actions their own values.
     */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        if (keyCode == -6 || keyCode == -7) {
            // -6 becomes 21 and -7 becomes 22.
            return 15 - keyCode;
        }
        try {
            int action = getGameAction(keyCode);
            return action == FIRE ? 20 : action;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
