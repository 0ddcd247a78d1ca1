import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a player runs it: GameMIDlet started once on MicroEmulator's headless device, its
 * frame loop stopped so that a test steps the frames, and the device's key codes pressed.
 */
final class Phone {
    /**
     * The device's codes for the soft keys, arrows and fire; digit keys are pressed as their
     * characters, such as '0'.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /**
     * Started once, when the class is first used, and shared by every test class.
     */
    static MissionGame game = start();

    /**
     * Starts GameMIDlet as MicroEmulator does, and returns its canvas.
     */
    static MissionGame start() {
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        // Headless.main returns before the MIDlet has shown its canvas, so this waits for it.
        while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MissionGame)) {
            Thread.yield();
        }
        MissionGame game = (MissionGame) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // This stops the game's own frame loop, so frames alone steps the game.
        game.setActive(false);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
            // serviceRepaints paints before the next frame, so each step is both updated and
            // drawn.
            game.repaint();
            game.serviceRepaints();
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
            // 110 ms keeps each press past the 100 ms MissionScene needs between presses.
            Thread.sleep(110);
        } catch (InterruptedException e) {
        }
        game.keyPressed(key);
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    /**
     * From the title, through the main menu's Load Game, the mission list and the difficulty, to
     * the briefing of mission (0 to 6), as far as it is unlocked, at difficulty (0 to 4).
     */
    static void loadMission(int mission, int difficulty) {
        game.missionStart = 0;
        game.setMode((byte) MissionGame.mode_title);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        frames(1);
        // The list opens on the last unlocked mission and moves only back from it, so mission must
        // not be above unlockedMission.
        for (int i = MissionScene.scrollLine; i > mission; i--) {
            press(UP);
        }
        press(FIRE);
        frames(1);
        while (MissionScene.difficultyIndex != difficulty) {
            press(MissionScene.difficultyIndex > difficulty ? UP : DOWN);
        }
        press(FIRE);
        // The result is not checked; callers assert the state they expect.
        until(1, 5);
    }

    /**
     * From the briefing through the dialogue and the hint map into play.
     */
    static void toPlay() {
        press(SOFT_LEFT);
        frames(1);
        // FIRE until the dialogue (state 3) is over.
        while (MissionScene.prevState == 3) {
            press(FIRE);
        }
        until(2, 60);
        // 150 frames let the hint map's camera settle before FIRE starts play (state 4).
        frames(150);
        press(FIRE);
        until(4, 5);
    }

    /**
     * Moves actor with its box to x, y.
     */
    static void place(Actor actor, int x, int y) {
        // The box moves by the offset from the old position, so posX and posY are set last: posX
        // 100 with left 92 placed at 30 gives left 22.
        actor.left += x - actor.posX;
        actor.right += x - actor.posX;
        actor.top += y - actor.posY;
        actor.bottom += y - actor.posY;
        actor.posX = (short) x;
        actor.posY = (short) y;
    }

    /**
     * Points the camera at actor, within the map, as the hint map does.
     */
    static void look(Actor actor) {
        // 88 and 104 are half of the 176 x 208 screen; the camera stays between 0 and clampMaxX or
        // clampMaxY.
        MissionScene.cameraX = Math.max(0, Math.min(MissionScene.clampMaxX, actor.posX - 88));
        MissionScene.cameraY = Math.max(0, Math.min(MissionScene.clampMaxY, actor.posY - 104));
    }

    /**
     * Steps frames until the mission scene is in state, at most limit frames.
     */
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit && MissionScene.prevState != state; i++) {
            frames(1);
        }
        return MissionScene.prevState == state;
    }
}
