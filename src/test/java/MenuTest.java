/*
 * Drives GameMIDlet from its title screen through the shared Phone harness: each test presses
 * device keys, steps frames by hand and checks MissionGame's mode or MissionScene's static fields.
 * toTitle puts the game back on the title before every test. All tests share one game instance and
 * the scene's static state, so each test sets the fields it depends on. The exit test starts a new
 * MIDlet when it ends so that later tests still have a running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The title, the main menu and what it opens, played on the keys from the MIDlet's start.
 */
public class MenuTest {
    /**
     * JUnit builds a new MenuTest for each test, so this field picks up whatever Phone.game holds
     * at that moment, including the game that exitEndsTheMidlet starts again.
     */
    private final MissionGame game = Phone.game;

    @Before
    public void toTitle() {
        // missionStart is cleared before setMode, as Phone.loadMission also does, because leaving
        // a mission through the pause menu sets it (MissionTest expects 3). One frame is then
        // stepped so the title is in place before the first key.
        game.missionStart = 0;
        game.setMode((byte) MissionGame.mode_title);
        Phone.frames(1);
    }

    @Test
    public void titleKeyOpensMainMenu() {
        // press steps exactly one frame, so FIRE has to switch the title's ModeScreen to mode_menu
        // within that frame.
        assertTrue(game.screens[game.currentMode] instanceof ModeScreen);
        assertEquals(MissionGame.mode_title, game.currentMode);
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_menu, game.currentMode);
    }

    @Test
    public void newGameGoesThroughDifficultyAndPrologueToMissionOne() {
        // FIRE opens the menu and SOFT_LEFT on its first item enters mode_mission. In state 19,
        // DOWN then SOFT_LEFT moves on, and by state 15 the game's difficulty and
        // MissionScene.difficultyIndex must agree.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MissionGame.mode_mission, game.currentMode);
        assertTrue(Phone.until(19, 3));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.until(15, 3));
        assertEquals(game.difficulty, MissionScene.difficultyIndex);
        // After 60 frames of state 15, the '0' key leads to mission 0's briefing (state 1) within
        // 40 frames.
        Phone.frames(60);
        Phone.press('0');
        assertTrue(Phone.until(1, 40));
        assertEquals(0, MissionScene.missionIndex);
    }

    @Test
    public void prologueRunsToItsEndWithoutSkipping() {
        // Title, first menu item and state 19 are each passed with FIRE, without DOWN, and no key
        // follows after state 15.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(15, 3));
        boolean allyLost = false;
        // The loop runs for at most 2000 frames and stops at state 1. It records whether the first
        // ally ever reached aiState 8 during state 15, and both asserts must hold.
        for (int i = 0; i < 2000 && MissionScene.prevState != 1; i++) {
            Phone.frames(1);
            allyLost |= MissionScene.prevState == 15 && MissionScene.actors[MissionScene.allyStart].aiState == 8;
        }
        assertTrue(allyLost);
        assertEquals(1, MissionScene.prevState);
        assertEquals(0, MissionScene.missionIndex);
    }

    @Test
    public void loadGameListsOnlyTheUnlockedMissions() {
        // With unlockedMission 2, the list opened by the second menu item (state 13) starts its
        // cursor, scrollLine, on mission 2. DOWN leaves it there, so missions above 2 cannot be
        // reached.
        game.unlockedMission = 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(13, 3));
        assertEquals(2, MissionScene.scrollLine);
        Phone.press(Phone.DOWN);
        assertEquals(2, MissionScene.scrollLine);
        // UP selects mission 1, and FIRE in state 19 leads to its briefing.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(19, 3));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(1, 3));
        assertEquals(1, MissionScene.missionIndex);
    }

    @Test
    public void highScoresListEachMissionAndBackReturns() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_highscore, game.currentMode);
        // A 176 by 208 image gives drawTo a real Graphics. Fourteen DOWN presses, each followed by
        // a draw, exercise painting at every scroll position reached, and SOFT_RIGHT then returns
        // to mode_menu.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 208);
        game.canvas2D.graphics = screen.getGraphics();
        for (int i = 0; i < 14; i++) {
            Phone.press(Phone.DOWN);
            game.screens[game.currentMode].drawTo(game.canvas2D);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MissionGame.mode_menu, game.currentMode);
    }

    @Test
    public void progressDifficultyAndScoresSurviveARestart() {
        // Stores difficulty 3, unlocked mission 4 and a score for slot 2, then constructs a second
        // MissionGame that is given none of them, so its constructor must read all three back.
        // setActive(false) keeps its frame loop from running beside the shared game's.
        game.setDifficulty((byte) 3);
        MissionGame.saveMission((byte) 4);
        game.setHighScore((byte) 2, "ABC  ", (short) 321);
        MissionGame restarted = new MissionGame(game.midlet, (byte) MissionGame.mode_title, (short) 176, (short) 208);
        restarted.setActive(false);
        assertEquals(3, restarted.difficulty);
        assertEquals(4, restarted.unlockedMission);
        assertEquals("ABC  ", restarted.names[2]);
        assertEquals(321, restarted.scores[2]);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndKeepThem() throws Exception {
        // From play, SOFT_RIGHT and three DOWN presses open state 12. FIRE toggles sound, and
        // after DOWN it toggles vibration. Record 1 of the Settings store keeps one byte for each,
        // with 1 meaning on. The last FIRE, then UP and FIRE, toggle both back for the tests that
        // follow.
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(1);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(12, 2));
        boolean sound = Settings.isSoundOn();
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Settings.isSoundOn());
        Phone.press(Phone.DOWN);
        boolean vibration = Settings.isVibrationOn();
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, Settings.isVibrationOn());
        byte[] stored = RecordStore.read("Settings", 1);
        assertEquals(!sound, stored[0] == 1);
        assertEquals(!vibration, stored[1] == 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(sound, Settings.isSoundOn());
    }

    @Test
    public void scenesStartTheirTracks() {
        // Sound is switched on first. Placing the player at 30,180 in mission 0 leads to state 6
        // and, two frames later, track 1. Destroying the player in a second run leads to state 8
        // and track 2.
        Settings.setSoundOn(true);
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Phone.place(MissionScene.actors[0], 30, 180);
        assertTrue(Phone.until(6, 3));
        Phone.frames(2);
        assertEquals(1, Settings.currentTrack());
        Phone.loadMission(0, 2);
        Phone.toPlay();
        MissionScene.actors[0].hit((short) -10000);
        assertTrue(Phone.until(8, 3));
        Phone.frames(2);
        assertEquals(2, Settings.currentTrack());
    }

    @Test
    public void finaleLeadsToTheCreditsAndThenTheMainMenu() {
        game.unlockedMission = 6;
        // A high score of Short.MAX_VALUE cannot be beaten; RulesTest shows that a score that does
        // not beat the stored one skips name entry.
        game.scores[6] = Short.MAX_VALUE;
        Phone.loadMission(6, 2);
        Phone.toPlay();
        // Placing the player 40 px below the boss and pointing the camera at it for two frames
        // comes before the hit, as MissionTest does for targets that wake only near the player.
        Actor boss = MissionScene.actors[MissionScene.bossStart];
        Phone.place(MissionScene.actors[0], boss.posX, boss.posY + 40);
        Phone.look(boss);
        Phone.frames(2);
        boss.hit((short) -10000);
        // FIRE runs out state 7, which is followed by state 17, then state 11 within 2000 frames.
        // In state 11 the player actor moves on its own (posX changes over 40 frames with no key
        // held), and the scene finally hands the game back to mode_menu.
        assertTrue(Phone.until(7, 80));
        while (MissionScene.prevState == 7) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.until(17, 2));
        assertTrue(Phone.until(11, 2000));
        int x = MissionScene.actors[0].posX;
        Phone.frames(40);
        assertTrue(MissionScene.actors[0].posX != x);
        for (int i = 0; i < 2000 && game.currentMode == MissionGame.mode_mission; i++) {
            Phone.frames(1);
        }
        assertEquals(MissionGame.mode_menu, game.currentMode);
    }

    @Test
    public void exitEndsTheMidlet() {
        // Exit is the fifth menu item. FIRE is held and game.frame() is stepped directly, and the
        // MIDlet has ended within that one frame.
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        // The frame that exits is not painted.
        Phone.hold(Phone.FIRE);
        game.frame();
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        // A new GameMIDlet is started and stored so that the remaining tests have a running game.
        Phone.game = Phone.start();
    }
}
