/*
 * Plays single missions as a player would: Phone.loadMission reaches the briefing and Phone.toPlay
 * reaches play. The tests then read MissionScene's static state to check play, pickups, enemy AI,
 * winning, losing and the pause menu. Actors are moved with Phone.place and the camera with
 * Phone.look instead of driving, and Phone.until waits for a scene state, returning false if the
 * frame limit runs out first. flying reports whether any of the 20 projectile slots holds a given
 * kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A mission as a player plays it: its start, play, winning, losing and the pause menu.
 */
public class MissionTest {
    @Test
    public void missionStartsWithLoadingBriefingDialogueAndHintMap() {
        // The briefing, state 1, already has its text lines. SOFT_RIGHT leaves it for the menu,
        // while SOFT_LEFT on a fresh load enters the dialogue, state 3.
        Phone.loadMission(0, 2);
        assertEquals(1, MissionScene.prevState);
        assertNotNull(MissionScene.textLines);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MissionGame.mode_menu, Phone.game.currentMode);
        Phone.loadMission(0, 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(1);
        assertEquals(3, MissionScene.prevState);
        String[] first = MissionScene.textLines;
        // Each FIRE must move the dialogue on: either textLines is replaced or the second line
        // array, textLinesAlt, is in use.
        Phone.press(Phone.FIRE);
        assertTrue(MissionScene.textLines != first || MissionScene.textLinesAlt != null);
        while (MissionScene.prevState == 3) {
            Phone.press(Phone.FIRE);
        }
        Phone.frames(1);
        // Loading is still running just after the dialogue ends, which is why state 2 is awaited
        // over up to 60 frames. After 100 more frames the camera has reached its goal, and FIRE
        // moves to state 4.
        assertTrue(MissionScene.loadRemaining > 0);
        assertTrue(Phone.until(2, 60));
        Phone.frames(100);
        assertEquals(MissionScene.cameraGoalX, MissionScene.cameraX);
        assertEquals(MissionScene.cameraGoalY, MissionScene.cameraY);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(4, 3));
    }

    @Test
    public void playDrivesTurnsTheTurretAndFires() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        // Holding LEFT for ten frames must lower posX. The '3' key advances angle one step out of
        // twelve, so 11 wraps to 0. FIRE puts a kind 0 projectile in flight, and the plane is then
        // awaited for up to 2000 frames.
        Actor player = MissionScene.actors[0];
        int x = player.posX;
        Phone.hold(Phone.LEFT);
        Phone.frames(10);
        Phone.release(Phone.LEFT);

        assertTrue(player.posX < x);
        int angle = player.angle;
        Phone.press('3');
        Phone.frames(1);
        assertEquals((angle + 1) % 12, player.angle);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertTrue(flying(0));
        for (int i = 0; i < 2000 && !MissionScene.planeActive; i++) {
            Phone.frames(1);
        }
        assertTrue("the plane passes", MissionScene.planeActive);
    }

    @Test
    public void shellEmptiesTheReloadGaugeThatRefills() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        // At weaponLevel 0, '0' fires a kind 1 projectile. The reload bar drops below a tenth of
        // sprite 438's width, and reloadTimer starts above 90.
        MissionScene.weaponLevel = 0;
        Phone.press('0');
        Phone.frames(1);
        assertTrue(flying(1));
        assertTrue(MissionScene.reloadBarWidth < MissionGame.spriteWidths[438] / 10);
        assertTrue(MissionScene.reloadTimer > 90);
        // While the gauge refills, 0 fires nothing.
        int timer = MissionScene.reloadTimer;
        Phone.press('0');
        // A press costs one frame, so the timer drops by exactly one. By 100 frames later it has
        // reached 0 and the bar is back to sprite 438's full width.
        assertEquals(timer - 1, MissionScene.reloadTimer);
        Phone.frames(100);
        assertEquals(0, MissionScene.reloadTimer);
        assertEquals(MissionGame.spriteWidths[438], MissionScene.reloadBarWidth);
    }

    @Test
    public void pickupsRepairAndRaiseTheWeaponLevel() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Actor player = MissionScene.actors[0];
        // hit adds a signed amount, so -100 lowers health by 100.
        player.hit((short) -100);
        assertEquals(Actor.maxHealth - 100, player.health);
        // Both pickups are spawned on the player and are collected within a single frame: kind 0
        // adds Actor.repairAmount and kind 1 raises weaponLevel to 1.
        MissionScene.spawnPickup((byte) 0, player.posX, player.posY);
        MissionScene.spawnPickup((byte) 1, player.posX, player.posY);
        Phone.frames(1);
        assertEquals(Actor.maxHealth - 100 + Actor.repairAmount, player.health);
        assertEquals(1, MissionScene.weaponLevel);
        // The bar width is healthBarScale times health, shifted right by 10. For example, a scale
        // of 1024 makes the width equal the health.
        assertEquals(MissionScene.healthBarScale * player.health >> 10, ((MissionScene) Phone.game.screens[MissionGame.mode_mission]).healthBarWidth);
        Phone.press('0');
        // At weapon level 1, a '0' press leaves reloadTimer at 59 after its frame, less than the
        // more than 90 seen at level 0.
        assertEquals(59, MissionScene.reloadTimer);
    }

    @Test
    public void enemiesWakeNearTheViewAimAndFire() {
        // Mission 0 is played at difficulty 4 with LEFT held. Within 300 frames, some actor other
        // than the player must reach aiState 1, and some enemy-fired projectile of kind 2 or above
        // must be in flight.
        Phone.loadMission(0, 4);
        Phone.toPlay();
        boolean awake = false;
        boolean fired = false;
        Phone.hold(Phone.LEFT);
        for (int frame = 0; frame < 300 && !fired; frame++) {
            Phone.frames(1);
            for (int i = 1; i < MissionScene.allActors.length; i++) {
                awake |= MissionScene.allActors[i].aiState == 1;
            }
            for (int i = 0; i < 20; i++) {
                fired |= MissionScene.projectileKind[i] >= 2 && MissionScene.projectileEnemyFired[i];
            }
        }
        Phone.release(Phone.LEFT);
        assertTrue(awake);
        assertTrue(fired);
    }

    @Test
    public void eachMissionIsWonByItsObjectiveAndUnlocksTheNext() {
        // Wins missions 0 to 6 in turn. Each is unlocked only up to itself and its score is
        // cleared, so the win sets a new high score. The target is the gateway in mission 1, the
        // boss in mission 6 and the commanders elsewhere, two of them in mission 5.
        for (int mission = 0; mission < 7; mission++) {
            Phone.game.unlockedMission = (byte) mission;
            Phone.game.scores[mission] = 0;
            Phone.loadMission(mission, 2);
            Phone.toPlay();
            Actor[] actors = MissionScene.actors;
            int target = mission == 1 ? MissionScene.gatewayIndex : mission == 6 ? MissionScene.bossStart : MissionScene.commanderStart;
            // Missions 0, 2 and 3 are won by placing the player at fixed cells, with the first
            // ally also placed in mission 3. The others are won by destroying each target.
            switch (mission) {
                case 0:
                    Phone.place(actors[0], 30, 180);
                    break;
                case 2:
                    Phone.place(actors[0], 740, 860);
                    break;
                case 3:
                    Phone.place(actors[0], 830, 60);
                    Phone.place(actors[MissionScene.allyStart], 860, 150);
                    break;
                default:
                    // The targets wake once the player comes near them.
                    for (int i = target; i < target + (mission == 5 ? 2 : 1); i++) {
                        Phone.place(actors[0], actors[i].posX, actors[i].posY + 40);
                        Phone.look(actors[i]);
                        Phone.frames(2);
                        actors[i].hit((short) -1000);
                    }
                    break;
            }
            // State 6 follows the objective, and state 7 follows within 60 frames. Running out
            // state 7 with FIRE raises unlockedMission by one, but not past 6, and leaves state 14
            // with the score not yet stored.
            assertTrue("mission " + mission, Phone.until(6, 3));
            assertTrue(Phone.until(7, 60));
            while (MissionScene.prevState == 7) {
                Phone.press(Phone.FIRE);
            }
            assertEquals(mission < 6 ? mission + 1 : 6, Phone.game.unlockedMission);
            assertEquals(14, MissionScene.prevState);
            assertTrue(Phone.game.scores[mission] == 0);
            // DOWN then FIRE in state 14 stores the score under the name BAAAA.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals("BAAAA", Phone.game.names[mission]);
            assertTrue(Phone.game.scores[mission] > 0);
            Phone.frames(2);
            // Two frames later, mission 3 is in state 16, mission 6 in state 17, and every other
            // mission is at the next briefing.
            assertEquals(mission == 3 ? 16 : mission == 6 ? 17 : 1, MissionScene.prevState);
            if (mission == 3) {
                // The epilogue's script runs to its end, then mission 5 begins.
                assertTrue(Phone.until(1, 1000));
                assertEquals(4, MissionScene.missionIndex);
            }
        }
    }

    @Test
    public void losingShowsMissionFailedThenRestartsOrLeaves() {
        // Mission 3 is lost by destroying the ally, giving state 8; after 25 frames, FIRE restarts
        // the same mission at its briefing. When the player is destroyed instead, DOWN then FIRE
        // leaves for the menu.
        Phone.loadMission(3, 2);
        Phone.toPlay();
        Actor ally = MissionScene.actors[MissionScene.allyStart];
        Phone.place(MissionScene.actors[0], ally.posX, ally.posY - 40);
        Phone.look(ally);
        Phone.frames(2);
        ally.hit((short) -10000);
        assertTrue(Phone.until(8, 3));
        Phone.frames(25);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(1, 3));
        assertEquals(3, MissionScene.missionIndex);
        Phone.toPlay();
        MissionScene.actors[0].hit((short) -10000);
        assertTrue(Phone.until(8, 3));
        Phone.frames(25);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_menu, Phone.game.currentMode);
    }

    @Test
    public void pauseMenuResumesRestartsHintsSetsAndLeaves() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        // SOFT_RIGHT opens the pause menu, state 10, and FIRE on its first item returns to play.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(10, 2));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(4, 2));
        // Play reloads the mission's sprites first.
        Phone.frames(30);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(1);
        // The third item shows state 18 and FIRE returns to 10. The fourth opens state 12, from
        // which SOFT_RIGHT returns to 10. The second restarts at the briefing.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(18, 2));
        Phone.frames(100);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(10, 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(12, 2));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(10, 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(1, 3));
        Phone.toPlay();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(1);
        // The fifth item leaves for the menu and sets missionStart to 3.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_menu, Phone.game.currentMode);
        assertEquals(3, Phone.game.missionStart);
    }

    @Test
    public void okInPlayLeavesForTheMenuAndResumeContinues() {
        Phone.loadMission(0, 2);
        Phone.toPlay();
        Phone.frames(20);
        // SOFT_LEFT in play goes straight to mode_menu. The menu's third item then resumes the
        // same scene, with mission 0 and the player still at x 400, rather than reloading it.
        Phone.place(MissionScene.actors[0], 400, 190);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MissionGame.mode_menu, Phone.game.currentMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MissionGame.mode_mission, Phone.game.currentMode);
        assertTrue(Phone.until(4, 40));
        assertEquals(400, MissionScene.actors[0].posX);
        assertEquals(0, MissionScene.missionIndex);
    }

    /**
     * Returns true as soon as any of the 20 slots holds kind, and false when none does.
     */
    private static boolean flying(int kind) {
        for (int i = 0; i < 20; i++) {
            if (MissionScene.projectileKind[i] == kind) {
                return true;
            }
        }
        return false;
    }
}
