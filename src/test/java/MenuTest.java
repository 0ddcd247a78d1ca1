import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The title, the main menu and what it opens, played on the keys from the MIDlet's start.
 */
public class MenuTest {
    private final MissionGame game = Phone.game;

    @Before
    public void toTitle() {
        game.mode = 0;
        game.setMode((byte) MissionGame.mode_title);
        Phone.frames(1);
    }

    @Test
    public void titleKeyOpensMainMenu() {
        assertTrue(game.screens[game.currentMode] instanceof ModeScreen);
        assertEquals(MissionGame.mode_title, game.currentMode);
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_select3, game.currentMode);
    }

    @Test
    public void newGameGoesThroughDifficultyAndPrologueToMissionOne() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MissionGame.mode_mission, game.currentMode);
        assertTrue(Phone.until(19, 3));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.until(15, 3));
        assertEquals(game.difficulty, MissionScene.difficultyIndex);
        Phone.frames(60);
        Phone.press('0');
        assertTrue(Phone.until(1, 40));
        assertEquals(0, MissionScene.missionIndex);
    }
}
