/*
 * Builds one MissionGame on the first startApp, in title mode at 176 by 208 pixels, and shows it;
 * pause and destroy are passed on to the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game on its title screen.
 */
public final class GameMIDlet extends MIDlet {
    private MissionGame game;

    protected void startApp() {
        // startApp runs again after each pause, so the game is built only once and keeps its
        // state.
        if (game == null) {
            game = new MissionGame(this, (byte) MissionGame.mode_title, (short) 176, (short) 208);
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
        game.screens[game.currentMode].onPause();
    }

    protected void destroyApp(boolean unconditional) {
        game.setActive(false);
        Settings.stopSound();
    }
}
