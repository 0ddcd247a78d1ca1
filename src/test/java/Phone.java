import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a player runs it: GameMIDlet started once on MicroEmulator's headless device, its
 * frame loop stopped so that a test steps the frames, and the device's key codes pressed.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final MissionGame game = start();

    private static MissionGame start() {
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        while (!(display.getCurrent() instanceof MissionGame)) {
            Thread.yield();
        }
        MissionGame game = (MissionGame) display.getCurrent();
        game.view.setActive(false);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
        }
    }

    /**
     * Presses and holds key for a frame, then lets it go; a press comes at least 100 ms after the
     * last, as MissionScene wants.
     */
    static void press(int key) {
        hold(key);
        frames(1);
        release(key);
    }

    static void hold(int key) {
        try {
            Thread.sleep(110);
        } catch (InterruptedException e) {
        }
        game.keyPressed(key);
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    /**
     * Steps frames until the mission scene is in state, at most limit frames.
     */
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit && MissionScene.prevState != state; i++) {
            game.frame();
        }
        return MissionScene.prevState == state;
    }
}
