/*
 * Tests the rules the scenes rely on, largely by direct calls: GameFont wrapping and measuring,
 * that the dialogue pages show every word of a mission's text, stopping at walls and turning,
 * enemy destruction, the mission score tally, shell blasts, and RecordStore's create, add, write
 * and read. The tally tests rebuild the expected medal, health and time bonuses from the scene's
 * own fields, each multiplied by scoreScale and shifted right by 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: text wrapping, the dialogue, driving and hits, the score tally and
 * the stores.
 */
public class RulesTest {
    @Test
    public void wrapBreaksAfterSpacesAndAtNewLinesKeepingWhatItTook() {
        // A line breaks after a space and keeps that space: the width of "aaa b" fits "aaa " but
        // not "aaa bbb". Each newline breaks, so two in a row give an empty line. A word wider
        // than the width is cut at the width, so "abcde" becomes "abc" and "de".
        GameFont font = MissionGame.playerDefault;
        assertArrayEquals(new String[] { "aaa ", "bbb" }, font.wrap("aaa bbb".toCharArray(), font.measure("aaa b")));
        assertArrayEquals(new String[] { "a", "", "b" }, font.wrap("a\n\nb".toCharArray(), 100));
        assertArrayEquals(new String[] { "abc", "de" }, font.wrap("abcde".toCharArray(), font.measure("abc")));
        // measure is additive over characters, which is what lets wrap sum them.
        assertEquals(font.measure("ab") + font.measure("c"), font.measure("abc"));
    }

    @Test
    public void dialogueShowsEveryWordOfEachLongLine() {
        Phone.game.unlockedMission = 1;
        Phone.loadMission(1, 2);
        // Each line of this text is taken to have two leading characters before its words and to
        // end with a newline. For example, "xyHi\nzwOk\n" yields "HiOk", which must equal the
        // concatenated pages.
        String text = MissionScene.missionDialogues[1];
        StringBuffer shown = new StringBuffer();
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(1);
        for (int last = -1; MissionScene.prevState == 3; Phone.press(Phone.FIRE)) {
            if (MissionScene.scrollLine != last) {
                last = MissionScene.scrollLine;
                // speakerIsGuide selects which of the two line arrays is on screen, and a page is
                // read only when scrollLine changes.
                String[] lines = MissionScene.speakerIsGuide ? MissionScene.textLines : MissionScene.textLinesAlt;
                // As drawDialogue shows them: a page of lines; the rest comes as a line of its own.
                for (int i = 0; i < Math.min(lines.length, MissionScene.linesPerPage); i++) {
                    shown.append(lines[i]);
                }
            }
        }
        StringBuffer words = new StringBuffer();
        for (int at = 0; at < text.length(); at = text.indexOf('\n', at) + 1) {
            words.append(text.substring(at + 2, text.indexOf('\n', at)));
        }
        assertEquals(words.toString(), shown.toString());
    }

    @Test
    public void tanksStopAtWallsAndTurnStepByStep() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        // Holding RIGHT, direction is 10 after one frame and 3 after forty more, so the turn takes
        // several frames. The player ends at least 18 px inside the east map edge. probe returns
        // true with heading 3 and the box stretched 5 px east, and false with heading 9 and the
        // box stretched 5 px west.
        Actor player = MissionScene.actors[0];
        Phone.hold(Phone.RIGHT);
        Phone.frames(1);
        assertEquals(10, player.direction);
        Phone.frames(40);
        Phone.release(Phone.RIGHT);
        assertEquals(3, player.direction);
        assertTrue(player.right <= MissionScene.mapWidthPx - 18);
        assertTrue(player.probe((short) 3, player.left, player.top, player.right + 5, player.bottom));
        assertFalse(player.probe((short) 9, player.left - 5, player.top, player.right, player.bottom));
    }

    @Test
    public void destroyedEnemiesExplodeLeaveWrecksAndCountForTheScore() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Actor tank = MissionScene.actors[MissionScene.lightTankStart];
        Phone.place(MissionScene.actors[0], tank.posX + 60, tank.posY);
        Phone.look(tank);
        Phone.frames(2);
        // The two hits show that the tank starts with 10 health. At 0 it enters aiState 4, stops
        // being solid and is counted in lightTankKills; twelve frames later it is in aiState 8.
        tank.hit((short) -5);
        assertEquals(5, tank.health);
        assertTrue(tank.solid);
        tank.hit((short) -5);
        assertEquals(4, tank.aiState);
        assertFalse(tank.solid);
        assertEquals(1, MissionScene.lightTankKills);
        Phone.frames(12);
        assertEquals(8, tank.aiState);
        // The kill counters are set by hand. With scale 16 the medals come to 2 + 5 + 50 = 57. The
        // health bonus is the percentage of health left, so full health gives 100. The time bonus
        // is 120 minus elapsedTicks / 6, never below 0, so 300 ticks give 70 before scaling.
        MissionScene.smallKills = 2;
        MissionScene.commanderKills = 1;
        Phone.place(MissionScene.actors[0], 30, 180);
        assertTrue(Phone.until(7, 80));
        MissionScene scene = (MissionScene) Phone.game.screens[MissionGame.mode_mission];
        int ticks = scene.elapsedTicks;
        Phone.frames(1);
        // Waits until subStep reaches 3 and the counted-up totalScore meets scoreTarget.
        while (MissionScene.subStep < 3 || scene.totalScore != scene.scoreTarget) {
            Phone.frames(1);
        }
        int scale = MissionScene.scoreScale;
        int medals = (2 * scale >> 4) + (5 * scale >> 4) + (50 * scale >> 4);
        assertEquals(medals, scene.medalScore);
        assertEquals(MissionScene.actors[0].health * 100 / Actor.maxHealth * scale >> 4, scene.healthBonus);
        assertEquals(Math.max(120 - ticks / 6, 0) * scale >> 4, scene.timeBonus);
        assertEquals(medals + scene.healthBonus + scene.timeBonus, scene.totalScore);
    }

    @Test
    public void aPressOnTheLastMedalRowStillAddsTheHealthBonus() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Phone.place(MissionScene.actors[0], 30, 180);
        assertTrue(Phone.until(7, 80));
        MissionScene scene = (MissionScene) Phone.game.screens[MissionGame.mode_mission];
        int ticks = scene.elapsedTicks;
        Phone.frames(1);
        // FIRE is pressed while subStep is 0 and scrollLine is 5. With no kills, the total must
        // still equal the health bonus plus the time bonus.
        while (MissionScene.subStep != 0 || MissionScene.scrollLine != 5) {
            Phone.frames(1);
        }
        Phone.press(Phone.FIRE);
        while (MissionScene.subStep < 3 || scene.totalScore != scene.scoreTarget) {
            Phone.frames(1);
        }
        int scale = MissionScene.scoreScale;
        int health = MissionScene.actors[0].health * 100 / Actor.maxHealth * scale >> 4;
        assertEquals(health, scene.healthBonus);
        assertEquals(health + (Math.max(120 - ticks / 6, 0) * scale >> 4), scene.totalScore);
    }

    @Test
    public void aTieWithTheHighScoreSkipsNameEntry() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Phone.place(MissionScene.actors[0], 30, 180);
        assertTrue(Phone.until(7, 80));
        MissionScene scene = (MissionScene) Phone.game.screens[MissionGame.mode_mission];
        Phone.frames(1);
        while (MissionScene.subStep < 3 || scene.totalScore != scene.scoreTarget) {
            Phone.frames(1);
        }
        // Making mission 0's high score equal to the tally means two FIRE presses go straight to
        // mission 1's briefing, without state 14.
        Phone.game.scores[0] = scene.totalScore;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(1, MissionScene.prevState);
        assertEquals(1, MissionScene.missionIndex);
    }

    @Test
    public void shellBlastHitsEnemiesAroundItButNotThePlayer() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Actor player = MissionScene.actors[0];
        // The second light tank is used, with the player 40 px east of it. A kind 1 projectile
        // spawned 20 px east of the tank with heading 9, not marked as enemy fired, must bring the
        // tank to 0 health or below within 3 frames while the player's health stays the same.
        Actor tank = MissionScene.actors[MissionScene.lightTankStart + 1];
        Phone.place(player, tank.posX + 40, tank.posY);
        Phone.look(tank);
        Phone.frames(2);
        short health = player.health;
        MissionScene.spawnProjectile((byte) 1, tank.posX + 20, tank.posY, (short) 9, false);
        Phone.frames(3);
        assertTrue(tank.health <= 0);
        assertEquals(health, player.health);
    }

    @Test
    public void recordsAreKeptByNameAndId() throws Exception {
        // Creating the same store twice must not fail. The first record added gets id 1, and write
        // can replace it with data of a different length.
        RecordStore.create("Test");
        RecordStore.create("Test");
        assertTrue(RecordStore.exists("Test"));
        assertFalse(RecordStore.exists("Missing"));
        RecordStore.add("Test", new byte[] { 1 });
        RecordStore.write("Test", 1, new byte[] { 2, 3 });
        assertArrayEquals(new byte[] { 2, 3 }, RecordStore.read("Test", 1));
    }
}
