/**
 * Runs a tank mission game as a frame-driven state machine over shared static data. runFrame
 * applies a requested state by calling enterState once whenever state differs from prevState,
 * spreads the mission's sprite loading over several frames, then dispatches to one run method per
 * state; drawTo renders from the same prevState and shows a loading bar while loadRemaining is 0
 * or more. In play, input sets the player's action, then the camera, actor wake-up, enemy
 * direction weighting, projectiles, pickups, y-sorting and reload advance in that order each
 * frame. Key flags set by onKeyPress are read by the run methods, which often clear them all with
 * onKeyRelease(-9999) so that one press acts only once. Briefing, dialogue, score, menus,
 * cutscenes and credits reuse scrollLine, subStep and stateTimer as their own counters.
 */
public final class MissionScene implements GameState {

    /**
     * Wrap width in pixels for briefing and dialogue text; enterState sets it from the host's
     * briefing or dialogue width before any text is wrapped.
     */
    public static short textWidth;
    /**
     * Labels for difficultyIndex 0 to 4, drawn by drawDifficulty; the five entries match
     * difficultyCount.
     */
    public static final String[] difficultyNames = {
            " Beginner",
            " Easy",
            " Normal",
            " Hard",
            " Expert"
    };
    /**
     * Briefing text per playable mission, indexed by missionIndex 0 to 6 and wrapped into
     * textLines when the briefing state is entered.
     */
    public static final String[] missionObjectives = {
            "Flee from Fenrir\ufffds Base via the Main Path.\n",
            "Destroy the Gateway.\n",
            "Rescue The Allied Force\n",
            "Shield The Allied Force from Attack.\n",
            "Defeat the Sub Lute of Fenrir's Camp.\n",
            "Defeat the Two Colonels.\n",
            "Destroy the three gateways and defeat Fenrir.\n"
    };
    /**
     * Bottom-bar hint for the map view, indexed by missionIndex; the fixed text "Destroy it." is
     * drawn instead while showFullHint is false.
     */
    public static final String[] missionHints = {
            "Reach Here!",
            "Destroy this gateway.",
            "Go here and rescue!",
            "Lead The Allied Force there.",
            "Destroy it.",
            "Destroy them.",
            "Destroy it."
    };
    /**
     * Level select entries; only the first missionIndex + 1 of them can be chosen.
     */
    public static final String[] missionTitles = {
            "1. An Assault",
            "2. Rush Hour",
            "3. Rescue",
            "4. Candle in the Wind",
            "5. Exploration",
            "6. Counterattack",
            "7. Evolution"
    };
    /**
     * Scripted exchange per mission: every line starts with a two-character speaker tag, "G:" or
     * "H:", and ends in a newline. nextDialogueLine walks an entry with scrollLine as a character
     * offset and may splice extra tagged breaks into it, so an entry stays split for later runs.
     */
    public static final String[] missionDialogues = {
            "H:We were too radical.\nH:The squad shouldn't be sacrificed.\nG:It's not the time to mourn.\nG:Flee from Fenrir's base.\nG:The main path is blocked.\nG:Good luck.\n",
            "G:Well done!\nG:Get in touch with the allies now.\nH:They are far away.\nH:Is there any shortcut?\nG:Clear the way and destroy the gateway which is situated in the Southwest.\n",
            "H:I received abnormal signals from an unknown party.\nH:Nik, please investigate.\nG:Copy.\nG:The Allied Force is blockaded by Fenrir\ufffds squad in the desert.\nH:Where are they? I need to save them!\nG:There are loads of tanks there.\nG:They cannot be cleared with one's own effort.\nH:I cannot stand! No one should be sacrificed again!\nG:Okay. They are located at the end tip of the desert.\nG:Good luck!\n",
            "H:The porthole of The Allied Force are malfunctioned.\nG:I'll call auxiliaries.\nG:Shield it from further attacks.\n",
            "G:You should flee now.\nG:The auxiliaries will not come in time.\nH:No! My squad and The Allied Force are sacrificed.\nH:I must wreak my anger and revenge on Fenrir!\nG:This is suicide!\nH:I\ufffd'll be cautious.\nH:I may start an assault from the backyard of their base.\nG:Fine. You may visit their base across the river for further information.\n",
            "G:Ulf, The Central Warfare recalls you.\nG:You must report for duty.\nH:Fenrir is hiding somewhere else.\nH:Nik, I cannot go with you.\nG:Ulf, you are in danger.\nH:I will take care.\nH:Where is their weakest spot now?\nG:Their munition warehouse was on fire.\nG:Soldiers are now in chaos.\nG:Try your best to slip into the base.\n",
            "H:Fenrir is not at their base.\nH:I defeated two colonels.\nG:Great! From the information, Fenrir fled a day before your attack. He's now situated another base.\nH:Where can I find it? My tank is exhausted.\nG:Destroy the three gateways there.\nG:You will find the underground base unlocked.\nH:Cool! I will destroy the three gateways.\nG:Wait...there's another squad from Central Warfare attacking that base.\nG:It helps!\nH:Excellent! I will attack it from the backyard while the squad is attacking the base.\nG:I hope we can meet again at Central Warfare.\n"
    };
    /**
     * Wrapped lines for the current screen: briefing, credits section, cutscene caption, or in
     * dialogue the "G:" speaker's box. enterState resets it to null on every state change.
     */
    public static String[] textLines;
    /**
     * In dialogue, the wrapped lines of the "H:" speaker, drawn in the lower box; null until that
     * speaker first talks.
     */
    public static String[] textLinesAlt;
    /**
     * Pause menu entries in the order runMenu's switch uses; the game-over menu reuses entries 1
     * and 4.
     */
    public static final String[] pauseMenuItems = {
            "Resume",
            "Restart",
            "Hint",
            "Settings",
            "Back to Title"
    };
    public static String soundLabel;
    public static String vibrationLabel;
    /**
     * General cursor reused per state: first visible briefing line, character offset into the
     * dialogue, selected menu or level row, score row, name letter position, or the offset of the
     * current credits section.
     */
    public static int scrollLine;
    /**
     * True while the current dialogue line carries the "G:" tag; it picks which box receives the
     * text and where the speaker arrow is drawn.
     */
    public static boolean speakerIsGuide;
    /**
     * Lines shown per page in briefing and dialogue, and the window height of the level select
     * list; runCredits overwrites it with the length of the longest wrapped credits line.
     */
    public static byte linesPerPage;
    /**
     * Health bar pixels per health point, scaled by 1024. With an 80 px bar and maxHealth 200 this
     * is 80 * 1024 / 200 = 409, so 100 health draws 409 * 100 >> 10 = 39 px. runDifficulty
     * recomputes it after changing maxHealth.
     */
    public static int healthBarScale = (MissionGame.spriteWidths[439] << 10) / Actor.maxHealth;
    /**
     * Reload bar growth per frame, scaled by 16, for a 100-frame reload at weaponLevel 0; the next
     * two are the same for 60 and 30 frames.
     */
    public static final int reloadStepSlow = (MissionGame.spriteWidths[438] << 4) / 100;
    public static final int reloadStepMid = (MissionGame.spriteWidths[438] << 4) / 60;
    public static final int reloadStepFast = (MissionGame.spriteWidths[438] << 4) / 30;
    /**
     * Out-parameter for MissionGame.advanceFrame: element 0 receives the new frame and element 1
     * the new tick, which callers copy back into their own arrays.
     */
    public static final byte[] tmpPair = new byte[2];
    private MissionGame host;
    /**
     * Frames since the current state started; enterState resets it, and so does the end of
     * loading. tickTimer wraps it to 100 instead of letting it overflow.
     */
    public static short stateTimer;
    /**
     * Set by onPause in the three cutscene states; runFrame then skips all work until keyFire is
     * set, and drawPrompts shows the continue banner.
     */
    public static boolean waitingForContinue;
    /**
     * State whose run and draw methods are active. The value -1 forces enterState on the next
     * runFrame even if state is unchanged.
     */
    public static byte prevState;
    /**
     * Requested next state; run methods write it and runFrame applies it at the start of the next
     * frame, or at once where a run method calls runFrame itself.
     */
    public static byte state;
    public static byte difficultyIndex = 0;
    public static byte difficultyCount = 5;
    /**
     * Resources still to load for missionIndex. Positive means loading is in progress, 0 means all
     * are loaded and the "Finished" bar shows for 11 frames, and -1 means idle.
     */
    public static short loadRemaining;
    /**
     * First resource id not yet loaded, so loading resumes where the previous frame stopped.
     */
    public static short nextResource;
    /**
     * Phase counter inside the current state, used by map panning, score counting, credits and the
     * cutscenes.
     */
    public static byte subStep;
    /**
     * Allows skipping the credits and cutscenes, and shows the skip prompt in cutscenes.
     */
    public static boolean skipAllowed;
    /**
     * Ground layer of the current map: per-cell tile index (negative for none), per-tile flag and
     * per-tile sprite id. loadMap assigns the shared MissionGame arrays themselves to these
     * fields.
     */
    public static byte[] tileMap;
    public static byte[] tileFlags;
    public static short[] tileTypes;
    /**
     * Object layer of the current map, copied from the shared tables because spawnActors
     * overwrites its spawn markers with -1.
     */
    public static byte[] mapTiles;
    public static byte[] mapTileFlags;
    public static short[] mapTileIds;
    /**
     * One byte per map cell: 1 stops projectiles in advanceProjectile, and loadMap marks some
     * ground tiles as 2.
     */
    public static byte[] collisionMap;
    public static int mapWidthPx;
    public static int mapHeightPx;
    /**
     * Current map index: 0 to 6 are playable missions, 7 the prologue, 8 the epilogue, 9 the
     * finale and 10 the credits. In level select it holds the highest unlocked mission.
     */
    public static byte missionIndex;
    public static byte selectedMission;
    public short totalScore;
    public short timeBonus;
    /**
     * Per-mission time limit in seconds; runScore pays one point per second left, scaled by
     * scoreScale / 16.
     */
    public final short[] missionTimeLimits = {120, 600, 600, 720, 720, 720, 900};
    public short healthBonus;
    public short medalScore;
    public short scoreTarget;
    /**
     * Score multiplier in sixteenths, set by runDifficulty: 8 (half) at Beginner up to 96 (six
     * times) at Expert.
     */
    public static int scoreScale = 8;
    /**
     * Frames spent in play; six of them count as one second in the time bonus and the time
     * display.
     */
    public int elapsedTicks;
    /**
     * Kill tallies per enemy kind, cleared by startLevel and read by runScore and drawScore.
     */
    public static byte lightTankKills;
    public static byte turretKills;
    public static byte commanderKills;
    public static byte bossKills;
    public static byte mediumTankKills;
    public static byte smallKills;
    /**
     * Five indexes into the 27-character alphabet used by name entry; 26 is the space.
     */
    public static final byte[] nameLetters = new byte[5];
    public static String playerName = "";
    public static int reloadBarWidth;
    public static short reloadTimer;
    public static byte reloadBlink;
    public static byte weaponLevel;
    public int healthBarWidth;
    /**
     * Actors grouped by kind: index 0 is the player, then allies, the chaser block (type 20),
     * light tanks, medium tanks, commanders, boss, turrets and structures, each starting at its
     * *Start field. Holds the same objects as allActors.
     */
    public static Actor[] actors;
    public static int allyStart;
    public static byte allyCount;
    public static int lightTankStart;
    public static byte lightTankCount;
    public static int mediumTankStart;
    public static byte mediumTankCount;
    public static int commanderStart;
    public static byte commanderCount;
    public static int bossStart;
    public static byte bossCount;
    public static int chaserStart;
    public static byte chaserCount;
    public static int turretStart;
    public static byte turretCount;
    public static int structureStart;
    public static byte structureCount;
    /**
     * Spawn-order number of the last type-52 structure placed; used as an index into actors.
     */
    public static short gatewayIndex;
    /**
     * Pickup pool of 10 slots in parallel arrays; a negative pickupType marks a free slot.
     */
    public static short[] pickupType = new short[10];
    public static int[] pickupX = new int[10];
    public static int[] pickupY = new int[10];
    public static short[] pickupFrame = new short[10];
    public static short[] pickupTick = new short[10];
    public static boolean[] pickupVisible = new boolean[10];
    /**
     * Every actor in one array, kept nearly sorted by posY so that drawing and hit tests can go
     * from top to bottom.
     */
    public static Actor[] allActors;
    public static short scrollDeltaX = 0;
    public static short scrollDeltaY = 0;
    /**
     * Speed per projectile kind in tenths of a movement step: each 10 accumulated gives one step
     * of about 3 px.
     */
    public static final byte[] projectileSpeeds = {40, 40, 15, 20, 20, 30};
    /**
     * Signed health change per projectile kind, passed unchanged to Actor.hit.
     */
    public static final byte[] projectileDamage = {-5, -10, -5, -10, -15, -10, -10};
    /**
     * Projectile pool of 20 slots in parallel arrays; a negative projectileKind marks a free slot.
     */
    public static final byte[] projectileKind = new byte[20];
    public static final boolean[] projectileEnemyFired = new boolean[20];
    public static final int[] projectileX = new int[20];
    public static final int[] projectileY = new int[20];
    public static final short[] projectileDirection = new short[20];
    public static final short[] projectileAccum = new short[20];
    public static final short[] projectileSprite = new short[20];
    public static final short[] projectileFrame = new short[20];
    public static final short[] projectileTick = new short[20];
    public static final boolean[] projectileFlipped = new boolean[20];
    public static final boolean[] projectileExploding = new boolean[20];
    /**
     * Decorative plane crossing the view; planeDir is its flight direction while planeActive is
     * true and an idle countdown otherwise.
     */
    public static boolean planeActive;
    public static int planeX;
    public static int planeY;
    public static byte planeDir;
    public static short planeSprite;
    /**
     * Vertical HUD offset. It is set to -20 after the briefing and raised by 1 per play frame, so
     * the health HUD slides down and the reload gauge slides up into place.
     */
    public static byte hudOffset;
    /**
     * Blink countdowns: the bar is hidden on odd values, so 4 gives two hidden frames out of four;
     * the draw methods count them down.
     */
    public static byte healthBlink;
    public static boolean screenShake = false;
    /**
     * Camera position used for drawing, offset by one pixel while screenShake is on.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Largest camera position that keeps the 176 x 208 view inside the map.
     */
    public static int clampMaxX;
    public static int clampMaxY;
    /**
     * True when the map view shows the mission's own hint; for mission 5 it is cleared once either
     * commander is gone.
     */
    public static boolean showFullHint;
    /**
     * Map view camera target; runMap moves the camera toward it by up to 10 px per axis each
     * frame.
     */
    public static int cameraGoalX;
    public static int cameraGoalY;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Camera position from before the map view, restored when it closes.
     */
    public static int savedCameraX = 0;
    public static int savedCameraY = 0;
    /**
     * Map cell at the top-left of the view (18 px cells), the origin of the tile drawing windows.
     */
    public static int tileCol = 0;
    public static int tileRow = 0;
    /**
     * Direction the camera leads in (0 up, 3 right, 6 down, 9 left), set from the player's
     * movement.
     */
    public static int scrollDirection;
    /**
     * Scratch pen position and tile window shared by the drawing methods.
     */
    public static int penX = 0;
    public static int penY = 0;
    public static int tileIndexBase = 0;
    public static int tileStartCol = 0;
    public static int tileStartRow = 0;
    public static int tileEndCol = 0;
    public static int tileEndRow = 0;
    /**
     * Key flags: set by onKeyPress, cleared one at a time by onKeyRelease or all together with
     * -9999.
     */
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keyOk;
    public static boolean keyBack;
    public static boolean key1;
    public static boolean key3;
    public static boolean key0;
    public static boolean key7;
    public static boolean key9;
    /**
     * Time in milliseconds before which onKeyPress ignores every key.
     */
    public static long nextInputTime;
    /**
     * Working weights for one enemy: 0 to 3 move up, right, down, left; 4 to 15 aim at angle step
     * 0 to 11; 16 is the idle entry steerActor starts from. They are copied from
     * directionWeightsBase before each enemy is weighted.
     */
    public static final byte[] directionWeights = new byte[21];
    public static final byte[] directionWeightsBase = new byte[21];

    public MissionScene(MissionGame host) {
        this.host = host;
    }

    /**
     * Chooses the first state from host.missionStart: 0 opens the difficulty screen, 1 opens level
     * select with missionIndex set to the unlocked mission, and other values keep the current
     * state. prevState -1 makes the next runFrame run enterState, and loadRemaining -1 hides the
     * loading bar.
     */
    @Override
    public final void update() {
        prevState = -1;
        loadRemaining = -1;
        switch (host.missionStart) {
            case 0:
                state = 19;
                break;
            case 1:
                missionIndex = host.unlockedMission;
                state = 13;
                break;
            default:
                break;
        }
        // Clears every key flag so a key held from the previous screen does not act here.
        onKeyRelease(-9999);
    }

    /**
     * From play, switches to the pause menu and runs one frame at once so enterState sets it up.
     * In the three cutscene states, stops the sound and waits for the continue key.
     */
    @Override
    public final void onPause() {
        switch (state) {
            case 4:
                state = 10;
                runFrame();
                break;
            case 15:
            case 16:
            case 17:
                waitingForContinue = true;
                Settings.stopSound();
                break;
            default:
                break;
        }
        onKeyRelease(-9999);
    }

    @Override
    public final void onEnter() {
    }

    /**
     * Runs one frame of the current state, loading resources first when needed.
     */
    @Override
    public final void runFrame() {
        // Setup runs first, so every run method sees its state already entered.
        if (state != prevState) {
            enterState(state);
        }
        // While waiting, the frame does nothing until the fire key is down; that press is then
        // consumed so it does not also act in the state.
        if (waitingForContinue) {
            if (!keyFire) {
                return;
            }
            waitingForContinue = false;
            onKeyRelease(-9999);
        }
        // Loading: resourceRanges holds [first, last] id pairs, and resourceRangeStart gives each
        // mission's slice of them. Ids are loaded in order from nextResource on. With pairs (10,
        // 20) and (40, 45) and nextResource 18, this frame loads 18, 19, 20 and then 40 to 45.
        if (loadRemaining > 0) {
            byte loaded = 0;
            for (int i = MissionGame.resourceRangeStart[missionIndex]; i < MissionGame.resourceRangeStart[missionIndex + 1]; i += 2) {
                if (MissionGame.resourceRanges[i + 1] >= nextResource) {
                    // Starting at max(first, nextResource) skips ids loaded in earlier frames.
                    for (int id = MissionGame.max(MissionGame.resourceRanges[i], nextResource); id <= MissionGame.resourceRanges[i + 1]; id++) {
                        host.canvas2D.loadSprite(id);
                        nextResource = (short) (id + 1);
                        loadRemaining--;
                        // At most 30 resources per frame
                        if (++loaded >= 30) {
                            return;
                        }
                    }
                }
            }
            // A loading frame does no game work, even when its last id has just been loaded.
            return;
        }
        // All loaded: the "Finished" bar stays for 11 frames, then loadRemaining drops to -1 and
        // stateTimer restarts, so the state's own timing begins after loading.
        if (loadRemaining == 0) {
            tickTimer();
            if (stateTimer > 10) {
                loadRemaining--;
                stateTimer = 0;
                return;
            }
        } else {
            // Idle: run the active state's frame.
            switch (prevState) {
                case 0:
                    startLevel();
                    return;
                case 1:
                    runIntro();
                    return;
                case 2:
                case 18:
                    runMap();
                    return;
                case 3:
                    runDialogue();
                    return;
                case 4:
                    runPlay();
                    // Play time stops counting at Integer.MAX_VALUE instead of wrapping.
                    if (elapsedTicks < Integer.MAX_VALUE) {
                        elapsedTicks++;
                        return;
                    }
                    break;
                case 6:
                    runCutscene();
                    return;
                case 7:
                    runScore();
                    return;
                case 8:
                    runGameOver();
                    return;
                case 10:
                    runMenu();
                    return;
                case 11:
                    runCredits();
                    return;
                case 12:
                    runOptions();
                    return;
                case 13:
                    runLevelSelect();
                    return;
                case 14:
                    runNameEntry();
                    return;
                case 15:
                    runPrologue();
                    return;
                case 16:
                    runEpilogue();
                    return;
                case 17:
                    runFinale();
                    return;
                case 19:
                    runDifficulty();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Begins a new round.
     */
    private void startLevel() {
        // Entered through state 0. Clears the kill tallies, builds the map before the actors
        // because spawnActors reads the object layer loadMap copies, empties both pools, places
        // the camera, wakes actors near it, fills the health bar and reload gauge, and hands over
        // to the briefing (state 1).
        elapsedTicks = 0;
        lightTankKills = 0;
        turretKills = 0;
        commanderKills = 0;
        bossKills = 0;
        mediumTankKills = 0;
        smallKills = 0;
        loadMap(missionIndex);
        spawnActors(missionIndex);
        // A kind of -1 frees the slot for spawnProjectile and makes the update and draw loops skip
        // it.
        for (int i = 0; i < projectileKind.length; i++) {
            projectileKind[i] = -1;
        }
        for (int i = 0; i < pickupType.length; i++) {
            pickupType[i] = -1;
        }
        // Needs loadMap's clamp limits and the player actor from spawnActors.
        centerOnPlayerLayout();
        updateActors();
        refreshHealthBar();
        // A full gauge with reloadTimer 0 lets action 5 be used at once.
        reloadBarWidth = MissionGame.spriteWidths[438];
        reloadTimer = 0;
        tickTimer();
        state = 1;
    }

    /**
     * Briefing: Up and Down scroll by one line within 0 to textLines.length - linesPerPage, Back
     * leaves for the title menu, and OK or fire starts the dialogue with the HUD placed 20 px out
     * of view.
     */
    private void runIntro() {
        MissionGame.updateTimer();
        tickTimer();
        if (scrollLine > 0 && keyUp) {
            scrollLine--;
        }
        if (scrollLine < textLines.length - linesPerPage && keyDown) {
            scrollLine++;
        }
        if (keyBack) {
            stateTimer = 0;
            returnToMenu();
        }
        if (keyOk || keyFire) {
            // runPlay raises hudOffset by 1 per frame, so the HUD slides in over 20 frames.
            hudOffset = -20;
            state = 3;
        }
    }

    /**
     * Map view of the objective, entered as state 2 after the dialogue or as 18 from the pause
     * menu. The camera travels to cameraGoalX/Y, and on missions 3 and 5 then shuttles between two
     * points. Any key leaves once the camera has first arrived (stateTimer above 0) or has moved
     * more than 150 px from where it started.
     */
    private void runMap() {
        if ((keyUp || keyDown || keyLeft || keyRight || keyFire || keyOk || key1 || key3 || key0 || key7 || key9)
                && (stateTimer > 0 || MissionGame.abs(cameraX - savedCameraX) > 150 || MissionGame.abs(cameraY - savedCameraY) > 150)) {
            // Restores the play camera; entered as state 2 it returns to play, as 18 to the pause
            // menu.
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            state = prevState == 2 ? (byte) 4 : (byte) 10;
        }
        if (cameraX != cameraGoalX || cameraY != cameraGoalY) {
            // Steps 10 px per axis and lands exactly on the goal when closer. From 100 toward a
            // goal of 125: 110, 120, 125.
            cameraX = cameraX + 10 < cameraGoalX ? cameraX + 10 : cameraX - 10 > cameraGoalX ? cameraX - 10 : cameraGoalX;
            cameraY = cameraY + 10 < cameraGoalY ? cameraY + 10 : cameraY - 10 > cameraGoalY ? cameraY - 10 : cameraGoalY;
            // The timer stays at 0 until the camera first arrives, which is what holds off leaving
            // by key unless the camera has moved far.
            if (stateTimer > 0) {
                tickTimer();
            }
        } else {
            tickTimer();
        }
        // Pan between the two points of interest
        if (missionIndex == 3 || missionIndex == 5 && showFullHint) {
            // Cycle: subStep 0 waits to arrive at the first point, 1 waits 30 frames and aims at
            // the second point, 2 waits to arrive there, and 3 waits 30 frames and aims back at
            // the first ally (mission 3) or first commander (mission 5).
            switch (subStep) {
                case 0:
                case 2:
                    if (cameraX == cameraGoalX && cameraY == cameraGoalY) {
                        subStep++;
                        // Restarts the wait at 0 to 2 frames, taken from the current timer.
                        stateTimer = (short) (stateTimer % 6 / 2);
                    }
                    break;
                case 1:
                    if (stateTimer > 30) {
                        // Mission 3's second point is a fixed map position; mission 5's is the
                        // second commander.
                        short targetX = missionIndex == 3 ? (short) 882 : actors[commanderStart + 1].posX;
                        short targetY = missionIndex == 3 ? (short) 36 : actors[commanderStart + 1].posY;
                        // The goal moves only when the target lies left of the view or more than
                        // 132 px (176 - 44) right of its left edge, and then puts the target 44 px
                        // inside the nearer edge. Target 882 with the camera at 600: 282 > 132, so
                        // the goal is 882 + 44 - 176 = 750, clamped to clampMaxX. Vertically the
                        // margin is 52 of 208.
                        if (targetX < cameraX) {
                            cameraGoalX = MissionGame.min(MissionGame.max(0, targetX - 44), clampMaxX);
                        } else if (targetX - cameraX > 132) {
                            cameraGoalX = MissionGame.min(MissionGame.max(0, targetX + 44 - 176), clampMaxX);
                        }
                        if (targetY < cameraY) {
                            cameraGoalY = MissionGame.min(MissionGame.max(0, targetY - 52), clampMaxY);
                        } else if (targetY - cameraY > 156) {
                            cameraGoalY = MissionGame.min(MissionGame.max(0, targetY + 52 - 208), clampMaxY);
                        }
                        subStep++;
                    }
                    break;
                case 3:
                    if (stateTimer > 30) {
                        int focus = missionIndex == 3 ? allyStart : commanderStart;
                        short targetX = actors[focus].posX;
                        short targetY = actors[focus].posY;
                        if (targetX < cameraX) {
                            cameraGoalX = MissionGame.min(MissionGame.max(0, targetX - 44), clampMaxX);
                        } else if (targetX - cameraX > 132) {
                            cameraGoalX = MissionGame.min(MissionGame.max(0, targetX + 44 - 176), clampMaxX);
                        }
                        if (targetY < cameraY) {
                            cameraGoalY = MissionGame.min(MissionGame.max(0, targetY - 52), clampMaxY);
                        } else if (targetY - cameraY > 156) {
                            cameraGoalY = MissionGame.min(MissionGame.max(0, targetY + 52 - 208), clampMaxY);
                        }
                        subStep = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // The map view updates the tile window and wakes nearby actors but moves no actors.
        tileCol = cameraX / 18;
        tileRow = cameraY / 18;
        drawX = cameraX;
        drawY = cameraY;
        updateActors();
        MissionGame.tickCounter();
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
    }

    /**
     * Any key shows the next line; once scrollLine has passed the end of the mission's dialogue,
     * the map view (state 2) follows. The world keeps animating behind the text.
     */
    private void runDialogue() {
        MissionGame.tickCounter();
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        if (keyUp || keyDown || keyLeft || keyRight || keyFire || keyOk || key1 || key3 || key0 || key7 || key9) {
            onKeyRelease(-9999);
            // scrollLine is a character offset, so this holds while lines remain.
            if (scrollLine < missionDialogues[missionIndex].length()) {
                nextDialogueLine();
                onKeyRelease(-9999);
            } else {
                state = 2;
            }
        }
        tickTimer();
    }

    /**
     * Shows the line starting at scrollLine in its speaker's box, leaving the other box as it was,
     * and moves scrollLine past the line's newline.
     */
    private static void nextDialogueLine() {
        speakerIsGuide = missionDialogues[missionIndex].startsWith("G:", scrollLine);
        // Skips the two-character tag and stops before the newline.
        String line = missionDialogues[missionIndex].substring(scrollLine + 2, missionDialogues[missionIndex].indexOf("\n", scrollLine));
        String[] wrapped;
        if (speakerIsGuide) {
            textLines = MissionGame.playerDefault.wrap(line.toCharArray(), textWidth);
            wrapped = textLines;
        } else {
            textLinesAlt = MissionGame.playerDefault.wrap(line.toCharArray(), textWidth);
            wrapped = textLinesAlt;
        }
        // Move what does not fit into a new line of the same speaker
        if (wrapped.length > linesPerPage) {
            // Counts the characters of the lines that fit and inserts a newline plus the same tag
            // after them, so the rest becomes the next line of the same speaker. With linesPerPage
            // 3 and wrapped lengths 20, 18, 19 and 10, the break goes 57 characters after the tag.
            // The change is written into missionDialogues itself.
            int shown = 0;
            for (int i = 0; i < linesPerPage; i++) {
                shown += wrapped[i].length();
            }
            missionDialogues[missionIndex] = missionDialogues[missionIndex].substring(0, shown + scrollLine + 2)
                    + (speakerIsGuide ? "\nG:" : "\nH:") + missionDialogues[missionIndex].substring(shown + scrollLine + 2);
        }
        // After a split this newline is the inserted one, so the overflow is shown by the next
        // call.
        scrollLine = missionDialogues[missionIndex].indexOf("\n", scrollLine) + 1;
    }

    /**
     * One play frame. Pause, win and loss checks come before any movement and leave at once; then
     * the player acts, the camera follows, actors wake or park, enemies choose actions, every
     * actor updates, and projectiles, pickups, y-order and reload advance.
     */
    private void runPlay() {
        // While the HUD slides in, OK is ignored; afterwards OK ends the mission and returns to
        // the title menu with missionStart 3.
        if (hudOffset < 0) {
            hudOffset++;
        } else if (keyOk) {
            host.missionStart = 3;
            returnToMenu();
        }
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        updatePlane();
        if (keyBack) {
            onKeyRelease(-9999);
            state = 10;
            return;
        }
        if (isLevelComplete()) {
            onKeyRelease(-9999);
            state = 6;
            return;
        }
        if (isPlayerDown()) {
            onKeyRelease(-9999);
            state = 8;
            return;
        }
        // New input is taken only when the player actor reports ready.
        if (actors[0].ready) {
            setPlayerAction();
        }
        actors[0].update();
        // The camera follows after the player moved this frame, and updateActors then uses the new
        // camera.
        followPlayer();
        updateActors();
        // Enemy AI only chooses actions; the loop after it applies them through update.
        updateEnemyAi();
        for (int i = 1; i < actors.length; i++) {
            actors[i].update();
        }
        updateProjectiles();
        updatePickups();
        // Sorting last leaves allActors in y order for drawing and for the next frame's early
        // exits in the hit tests.
        sortActors();
        tickReload();
        MissionGame.tickCounter();
        tickTimer();
    }

    /**
     * Mission complete: track 1 is started, the player and every ready enemy idle, explosions play
     * out and pickups keep animating. After more than 40 frames, once track 1 is current or sound
     * is off, the score screen (state 7) follows.
     */
    private void runCutscene() {
        followPlayer();
        // Restarts the track only when another one is current, or on the first frame.
        if (Settings.isSoundOn() && (Settings.currentTrack() != 1 || stateTimer == 0)) {
            MissionGame.playTone((byte) 1, false, MissionGame.musicPriority);
        }
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        // Everyone idles facing the player's direction; the player keeps its own.
        actors[0].setAction((byte) -1, actors[0].direction);
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].typeId != 0 && allActors[i].subType != 4 && allActors[i].ready) {
                allActors[i].setAction((byte) -1, actors[0].direction);
            }
            allActors[i].update();
        }
        // Only exploding projectiles advance; a projectile still in flight stays where it is.
        for (int i = 0; i < projectileKind.length; i++) {
            if (projectileKind[i] >= 0 && projectileExploding[i]) {
                if (MissionGame.isLastFrame(projectileSprite[i], projectileFrame[i], projectileTick[i])) {
                    projectileKind[i] = -1;
                } else {
                    MissionGame.advanceFrame(projectileSprite[i], projectileFrame[i], projectileTick[i], false, tmpPair);
                    projectileFrame[i] = tmpPair[0];
                    projectileTick[i] = tmpPair[1];
                }
            }
        }
        updatePickups();
        MissionGame.tickCounter();
        stateTimer++;
        if (stateTimer > 40 && (!Settings.isSoundOn() || Settings.currentTrack() == 1)) {
            state = 7;
        }
    }

    /**
     * Runs the medals/bonus score counting animation.
     */
    private void runScore() {
        tickTimer();
        // Outside the row-start phase, OK or fire jumps the count to its target.
        if ((keyOk || keyFire) && subStep > 0 && subStep < 4) {
            totalScore = scoreTarget;
        }
        // Points added every other frame while counting: 10 * scoreScale / 16, so 20 at Normal
        // (scoreScale 32).
        int scoreStep = 10 * scoreScale >> 4;
        switch (subStep) {
            case 0:
                // Medal rows 0 to 5 weigh kills 1, 5, 10, 10, 50 and 250, times scoreScale / 16.
                // For example, at Normal (32), 3 light tanks give 3 * 5 * 32 >> 4 = 30.
                switch (scrollLine) {
                    case 0:
                        scoreTarget = (short) (smallKills * 1 * scoreScale >> 4);
                        break;
                    case 1:
                        scoreTarget = (short) (totalScore + (lightTankKills * 5 * scoreScale >> 4));
                        break;
                    case 2:
                        scoreTarget = (short) (totalScore + (mediumTankKills * 10 * scoreScale >> 4));
                        break;
                    case 3:
                        scoreTarget = (short) (totalScore + (turretKills * 10 * scoreScale >> 4));
                        break;
                    case 4:
                        scoreTarget = (short) (totalScore + (commanderKills * 50 * scoreScale >> 4));
                        break;
                    case 5:
                        scoreTarget = (short) (totalScore + (bossKills * 250 * scoreScale >> 4));
                        break;
                    default:
                        break;
                }
                // Normally counting starts (subStep 1). With a key held, each row completes at
                // once; the last row then goes on through subStep 1, which sets the health target.
                if (!keyOk && !keyFire) {
                    subStep = 1;
                    break;
                }
                totalScore = scoreTarget;
                if (scrollLine == 5) {
                    medalScore = totalScore;
                    subStep = 1;
                    break;
                }
                scrollLine++;
                break;
            case 1:
                if (keyOk || keyFire) {
                    totalScore = scoreTarget;
                }
                if (scoreTarget == totalScore) {
                    if (scrollLine == 5) {
                        medalScore = totalScore;
                        subStep = 2;
                        // Health bonus target: health percent times scoreScale / 16 on top of the
                        // medal total. With 150 of 200 health at Normal, 75 * 32 >> 4 = 150.
                        scoreTarget = (short) ((actors[0].health * 100 / Actor.maxHealth * scoreScale >> 4) + totalScore);
                        break;
                    }
                    subStep = 0;
                    scrollLine++;
                    break;
                }
                if ((stateTimer & 1) == 1) {
                    totalScore = (short) MissionGame.min(totalScore + scoreStep, scoreTarget);
                    medalScore = totalScore;
                }
                break;
            case 2:
                if (keyOk || keyFire) {
                    totalScore = scoreTarget;
                }
                if (scoreTarget == totalScore) {
                    healthBonus = (short) (totalScore - medalScore);
                    subStep = 3;
                    // Time bonus target: seconds left under the limit (elapsedTicks / 6 is seconds
                    // used; never below 0) times scoreScale / 16. With a 600 s limit and 1800
                    // ticks (300 s), 300 * 32 >> 4 = 600 at Normal.
                    scoreTarget = (short) ((MissionGame.max(missionTimeLimits[missionIndex] - elapsedTicks / 6, 0) * scoreScale >> 4) + totalScore);
                    break;
                }
                if ((stateTimer & 1) == 1) {
                    totalScore = (short) MissionGame.min(totalScore + scoreStep, scoreTarget);
                    healthBonus = (short) (totalScore - medalScore);
                }
                break;
            case 3:
                if (!keyOk && !keyFire) {
                    if ((stateTimer & 1) == 1) {
                        totalScore = (short) MissionGame.min(totalScore + scoreStep, scoreTarget);
                        timeBonus = (short) (totalScore - medalScore - healthBonus);
                    }
                    break;
                }
                subStep = 4;
                totalScore = scoreTarget;
                timeBonus = (short) (totalScore - medalScore - healthBonus);
                break;
            case 4: {
                if (!keyOk && !keyFire) {
                    break;
                }
                // Confirming unlocks and saves the next mission, never beyond 6, and only when it
                // was not unlocked yet.
                byte nextMission = (byte) (missionIndex + 1);
                if (host.unlockedMission < nextMission && nextMission <= 6) {
                    host.unlockedMission = nextMission;
                    MissionGame.saveMission(nextMission);
                }
                // A high score goes to name entry first; otherwise mission 3 leads to the
                // epilogue, 6 to the finale and any other to the next mission through state 0,
                // where enterState adds 1 to missionIndex because the previous state is 7.
                state = host.isHighScore(missionIndex, totalScore)
                        ? (byte) 14
                        : missionIndex == 3 ? (byte) 16 : missionIndex == 6 ? (byte) 17 : (byte) 0;
                // Enters the next state in this same frame; the return skips the key clearing
                // below.
                runFrame();
                return;
            }
            default:
                break;
        }
        onKeyRelease(-9999);
    }

    /**
     * Mission failed: track 2 plays, and after more than 20 frames, with track 2 current or sound
     * off, Up and Down pick Restart or Back to Title. The world keeps animating with idle enemies.
     */
    private void runGameOver() {
        if (Settings.isSoundOn() && (Settings.currentTrack() != 2 || stateTimer == 0)) {
            MissionGame.playTone((byte) 2, false, MissionGame.musicPriority);
        }
        if (stateTimer > 20 && (!Settings.isSoundOn() || Settings.currentTrack() == 2)) {
            if (keyDown && scrollLine < 1) {
                scrollLine++;
            } else if (keyUp && scrollLine > 0) {
                scrollLine--;
            } else if (keyOk || keyFire) {
                switch (scrollLine) {
                    case 0:
                        // State 0 entered from state 8 keeps missionIndex, so the same mission
                        // restarts.
                        state = 0;
                        break;
                    case 1:
                        returnToMenu();
                        break;
                    default:
                        break;
                }
            }
        }
        // Keys are cleared every frame here, so each press moves the cursor by at most one row.
        onKeyRelease(-9999);
        followPlayer();
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].typeId != 0 && allActors[i].subType != 4 && allActors[i].ready) {
                allActors[i].setAction((byte) -1, actors[0].direction);
            }
            allActors[i].update();
        }
        for (int i = 0; i < projectileKind.length; i++) {
            if (projectileKind[i] >= 0 && projectileExploding[i]) {
                if (MissionGame.isLastFrame(projectileSprite[i], projectileFrame[i], projectileTick[i])) {
                    projectileKind[i] = -1;
                } else {
                    MissionGame.advanceFrame(projectileSprite[i], projectileFrame[i], projectileTick[i], false, tmpPair);
                    projectileFrame[i] = tmpPair[0];
                    projectileTick[i] = tmpPair[1];
                }
            }
        }
        updatePickups();
        MissionGame.tickCounter();
        tickTimer();
    }

    /**
     * Pause menu, rows as in pauseMenuItems. Restart enters state 0, which keeps missionIndex when
     * coming from the menu; Hint opens the map view as state 18, which returns here; Settings
     * opens options, whose Back also returns here.
     */
    private void runMenu() {
        if (keyDown && scrollLine < pauseMenuItems.length - 1) {
            scrollLine++;
        } else if (keyUp && scrollLine > 0) {
            scrollLine--;
        } else if (keyBack) {
            state = 4;
        } else if (keyOk || keyFire) {
            switch (scrollLine) {
                case 0:
                    state = 4;
                    break;
                case 1:
                    state = 0;
                    break;
                case 2:
                    state = 18;
                    break;
                case 3:
                    state = 12;
                    break;
                case 4:
                    // missionStart 3 is the same value runPlay sets when OK ends a mission.
                    host.missionStart = 3;
                    returnToMenu();
                    break;
                default:
                    break;
            }
        }
        onKeyRelease(-9999);
    }

    /**
     * Runs the credits text scroller.
     */
    private void runCredits() {
        // The credit text is split into sections at blank lines. For each section: wait 80 frames
        // and wrap it (subStep 0), slide it in over 20 frames (1), hold 30 (2), slide it out over
        // 20 and move to the next section (3). After the last section, black bars close over 30
        // frames (4) and 30 frames later the title menu returns (5). The player drives right
        // underneath throughout.
        if (skipAllowed && (keyFire || keyOk)) {
            returnToMenu();
        }
        switch (subStep) {
            case 0:
                if (stateTimer > 80) {
                    skipAllowed = true;
                    stateTimer = 0;
                    subStep++;
                    textLines = MissionGame.fontGrey.wrap("Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                            .substring(scrollLine,
                                    "Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                                            .indexOf("\n\n", scrollLine)).toCharArray(), 176);
                    // linesPerPage is reused to hold the longest wrapped line's character count.
                    linesPerPage = 0;
                    for (int i = 0; i < textLines.length; i++) {
                        if (linesPerPage < textLines[i].length()) {
                            linesPerPage = (byte) textLines[i].length();
                        }
                    }
                }
                break;
            case 1:
                // A held key adds four timer steps to the usual one, so the slide runs five times
                // as fast.
                if (keyDown || keyRight || keyFire || keyFire) {
                    tickTimer();
                    tickTimer();
                    tickTimer();
                    tickTimer();
                }
                if (stateTimer > 20) {
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 2:
                if (stateTimer > 30) {
                    stateTimer = 0;
                    // Last section: the blank line found is the one ending the text (its index + 3
                    // reaches the length), so the closing bars follow instead of a slide-out.
                    if ("Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                            .indexOf("\n\n", scrollLine) + 3
                            >= "Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                            .length()) {
                        subStep = 4;
                        break;
                    }
                    subStep++;
                }
                break;
            case 3:
                if (stateTimer > 20) {
                    subStep = 0;
                    stateTimer = 0;
                    // Skips past the blank line to the next section's first character.
                    scrollLine = "Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                            .indexOf("\n\n", scrollLine) + 2;
                }
                break;
            case 4:
                if (stateTimer > 30) {
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 5:
                if (stateTimer > 30) {
                    returnToMenu();
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        updatePlane();
        actors[0].update();
        // Wrap the player back so the credits drive loops
        if (actors[0].posX > 616) {
            // 558 px is 31 cells, and the box edges move with the position; at posX 617 the player
            // reappears at 59.
            actors[0].posX -= 558;
            actors[0].left -= 558;
            actors[0].right -= 558;
        }
        followPlayer();
        MissionGame.tickCounter();
        tickTimer();
    }

    /**
     * Runs the options screen.
     */
    private void runOptions() {
        // Options: row 0 toggles sound and row 1 vibration; Back returns to the pause menu.
        if (keyDown) {
            scrollLine = 1;
        } else if (keyUp) {
            scrollLine = 0;
        } else if (keyBack) {
            state = 10;
        } else if (keyOk || keyFire) {
            if (scrollLine == 0) {
                if (Settings.isSoundOn()) {
                    Settings.setSoundOn(false);
                } else {
                    Settings.setSoundOn(true);
                }
            } else if (Settings.isVibrationOn()) {
                Settings.setVibrationOn(false);
            } else {
                Settings.setVibrationOn(true);
                // Turning vibration on also triggers one vibration.
                Settings.vibrate();
            }
        }
        // Labels are rebuilt every frame for drawOptions.
        soundLabel = Settings.isSoundOn() ? " On" : " Off";
        vibrationLabel = Settings.isVibrationOn() ? " On" : " Off";
        onKeyRelease(-9999);
    }

    /**
     * Runs the level selection list.
     */
    private void runLevelSelect() {
        // Level select: the cursor ranges over 0 to missionIndex, the highest unlocked mission.
        // Choosing stores selectedMission and opens the difficulty screen, whose confirmation
        // starts that mission through state 0.
        if (scrollLine > 0 && keyUp) {
            scrollLine--;
        } else if (scrollLine < missionIndex && keyDown) {
            scrollLine++;
        } else if (keyBack) {
            stateTimer = 0;
            returnToMenu();
        } else if (keyOk || keyFire) {
            selectedMission = (byte) scrollLine;
            state = 19;
        }
        onKeyRelease(-9999);
        MissionGame.tickCounter();
        tickTimer();
    }

    /**
     * Lets the player enter a name for a new high score.
     */
    private void runNameEntry() {
        // playerName is rebuilt from the five letters each frame. Up and Down cycle the letter
        // under the cursor through 27 characters with wrap-around (up from A gives the space, down
        // from the space gives A), Left and Right move among the five places, and OK or fire saves
        // the score under the name and continues as runScore would.
        playerName = "";
        for (int i = 0; i < 5; i++) {
            playerName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]);
        }
        if (!keyFire && !keyOk) {
            if (keyUp) {
                if (nameLetters[scrollLine] == 0) {
                    nameLetters[scrollLine] = 26;
                } else {
                    nameLetters[scrollLine]--;
                }
            } else if (keyDown) {
                if (nameLetters[scrollLine] == 26) {
                    nameLetters[scrollLine] = 0;
                } else {
                    nameLetters[scrollLine]++;
                }
            } else if (keyLeft && scrollLine > 0) {
                scrollLine--;
            } else if (keyRight && scrollLine + 1 < 5) {
                scrollLine++;
            }
        } else {
            host.setHighScore(missionIndex, playerName, totalScore);
            // State 0 entered from state 14 adds 1 to missionIndex.
            if (missionIndex == 3) {
                state = 16;
            } else if (missionIndex == 6) {
                state = 17;
            } else {
                state = 0;
            }
        }
        onKeyRelease(-9999);
        tickTimer();
    }

    /**
     * Runs the prologue cutscene.
     */
    private void runPrologue() {
        // Prologue on map 7, one subStep per scripted beat: scroll the intro text, show captions,
        // drive the squad down, pan to the boss, move the light tanks into place, let the allies
        // advance until the tanks fire, and close black bars. key0 skips once allowed; state 0
        // entered from here starts mission 0.
        if (skipAllowed && key0) {
            state = 0;
            onKeyRelease(-9999);
        }
        switch (subStep) {
            case 0: {
                // textTop is where the last intro line sits, scrolling up 1.6 px per frame from
                // 154. With 10 px font lines and 8 lines it starts at 154 + 12 * 7 = 238 and
                // reaches 26 at frame 133.
                int textTop = 154 + (MissionGame.spriteHeights[1] + 2) * (textLines.length - 1) - stateTimer * 16 / 10;
                // Skipping becomes possible after 20 frames of the scroll.
                skipAllowed = stateTimer > 20;
                if (keyDown || keyRight || keyFire || keyFire) {
                    tickTimer();
                    tickTimer();
                    tickTimer();
                    tickTimer();
                }
                if (textTop <= 26) {
                    skipAllowed = true;
                    textLines = MissionGame.playerDefault.wrap("Where are Fenrir\ufffds tanks? Everywhere is wicked-clean.".toCharArray(), 110);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            }
            case 1:
                if (stateTimer > 20) {
                    textLines = MissionGame.playerDefault.wrap("Watch out for the ambush. Nik, can you check it by satellite?".toCharArray(), 110);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 2:
                if (stateTimer > 20) {
                    textLines = MissionGame.playerDefault.wrap("There is no opponent tanks nearby...wait!".toCharArray(), 110);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 3:
                if (stateTimer > 20) {
                    textLines = MissionGame.playerDefault.wrap("There are unexplored dark spots shown!".toCharArray(), 110);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 4:
                // Until the player passes y 250, the player and all allies keep moving down while
                // the camera keeps the player 124 px below the top (208 - 54 - 30), 30 px above
                // the lower bar.
                if (actors[0].posY < 250) {
                    actors[0].setAction((byte) 1, (byte) 6);
                    for (int i = allyStart; i < allyStart + allyCount; i++) {
                        actors[i].setAction((byte) 1, (byte) 6);
                    }
                    cameraY = MissionGame.max(actors[0].posY + 30 - 208 + 54, 0);
                    break;
                }
                // Then, once stateTimer exceeds 20, everyone stops facing down.
                if (stateTimer > 20) {
                    actors[0].setAction((byte) -1, (byte) 6);
                    for (int i = allyStart; i < allyStart + allyCount; i++) {
                        actors[i].setAction((byte) -1, (byte) 6);
                    }
                    subStep++;
                }
                break;
            case 5:
                cameraY += 4;
                // Pans down 4 px per frame until the boss's bottom edge is above the lower bar at
                // 154.
                if (actors[bossStart].bottom - cameraY < 154) {
                    subStep++;
                }
                break;
            case 6:
                // Repeats action 1 toward direction 0 until the boss faces up, then idles it.
                if (actors[bossStart].direction != 0) {
                    actors[bossStart].setAction((byte) 1, (byte) 0);
                    break;
                }
                actors[bossStart].setAction((byte) -1, (byte) 0);
                stateTimer = 0;
                subStep++;
                break;
            case 7:
                // This beat indexes light tanks up to lightTankStart + 6, so map 7 needs at least
                // seven. They spread sideways until the first passes x 130, then turn, then stop.
                if (actors[lightTankStart].posX < 130) {
                    actors[lightTankStart].setAction((byte) 1, (byte) 3);
                    actors[lightTankStart + 2].setAction((byte) 1, (byte) 3);
                    actors[lightTankStart + 4].setAction((byte) 1, (byte) 3);
                    actors[lightTankStart + 1].setAction((byte) 1, (byte) 9);
                    actors[lightTankStart + 3].setAction((byte) 1, (byte) 9);
                    actors[lightTankStart + 6].setAction((byte) 1, (byte) 9);
                    break;
                }
                if (actors[lightTankStart].direction == 3) {
                    actors[lightTankStart].setAction((byte) 1, (byte) 6);
                    actors[lightTankStart + 2].setAction((byte) -1, (byte) 0);
                    actors[lightTankStart + 4].setAction((byte) 1, (byte) 0);
                    actors[lightTankStart + 1].setAction((byte) 1, (byte) 6);
                    actors[lightTankStart + 3].setAction((byte) -1, (byte) 0);
                    actors[lightTankStart + 6].setAction((byte) 1, (byte) 0);
                    actors[lightTankStart + 5].setAction((byte) 1, (byte) 0);
                    break;
                }
                actors[lightTankStart].setAction((byte) -1, (byte) 6);
                actors[lightTankStart + 4].setAction((byte) -1, (byte) 0);
                actors[lightTankStart + 1].setAction((byte) -1, (byte) 6);
                actors[lightTankStart + 6].setAction((byte) -1, (byte) 0);
                actors[lightTankStart + 5].setAction((byte) -1, (byte) 0);
                subStep++;
                break;
            case 8:
                cameraY -= 4;
                // Pans up until the first light tank's top is more than 64 px below the view's
                // top, 10 px under the upper bar.
                if (actors[lightTankStart].top - cameraY > 64) {
                    subStep++;
                }
                break;
            case 9:
                cameraY += 4;
                if (actors[bossStart].bottom - cameraY < 154) {
                    textLines = MissionGame.playerDefault.wrap("We shield you from Fenrir's attack, Ulf! Goodbye!".toCharArray(), 110);
                    stateTimer = 0;
                    subStep++;
                }
                break;
            case 10:
                if (stateTimer > 20) {
                    subStep++;
                }
                break;
            case 11:
                // Repeats action 1 toward direction 3 for the first two allies until the first
                // faces it, then stops both.
                actors[allyStart].setAction((byte) 1, (byte) 3);
                actors[allyStart + 1].setAction((byte) 1, (byte) 3);
                if (actors[allyStart].direction == 3) {
                    actors[allyStart].setAction((byte) -1, (byte) 3);
                    actors[allyStart + 1].setAction((byte) -1, (byte) 3);
                    subStep++;
                }
                break;
            case 12:
                actors[allyStart].setAction((byte) 1, (byte) 0);
                actors[allyStart + 1].setAction((byte) 1, (byte) 0);
                // Allies up to allyStart + 3 are used, so map 7 needs four; the third and fourth
                // start down once the first ally faces up.
                if (actors[allyStart].direction == 0) {
                    actors[allyStart + 2].setAction((byte) 1, (byte) 6);
                    actors[allyStart + 3].setAction((byte) 1, (byte) 6);
                }
                // When the first ally is within 40 px below the first light tank, the allies stop
                // and every light tank fires at its current angle.
                if (actors[allyStart].posY <= actors[lightTankStart].posY + 40) {
                    actors[allyStart].setAction((byte) -1, (byte) 0);
                    actors[allyStart + 1].setAction((byte) -1, (byte) 0);
                    actors[allyStart + 2].setAction((byte) -1, (byte) 0);
                    actors[allyStart + 3].setAction((byte) -1, (byte) 0);
                    textLines = MissionGame.playerDefault.wrap("No!".toCharArray(), 110);
                    for (int i = lightTankStart; i < lightTankStart + lightTankCount; i++) {
                        actors[i].setAction((byte) 2, actors[i].angle);
                    }
                    subStep++;
                }
                break;
            case 13:
                // Waits until the first ally's aiState becomes 8.
                if (actors[allyStart].aiState == 8) {
                    stateTimer = 0;
                    subStep++;
                }
                break;
            case 14:
                // 54 + 2t passes 104, the screen middle, at t = 26; drawPrologue grows both bars 2
                // px per frame, so they have met by then.
                if (54 + stateTimer * 2 > 104) {
                    state = 0;
                }
                break;
            default:
                break;
        }
        // Actors run only their own update here; no enemy AI chooses actions in cutscenes.
        for (int i = 0; i < allActors.length; i++) {
            allActors[i].update();
        }
        sortActors();
        updateProjectiles();
        tileCol = cameraX / 18;
        tileRow = cameraY / 18;
        drawX = cameraX;
        drawY = cameraY;
        for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
            MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
        }
        MissionGame.tickCounter();
        stateTimer++;
    }

    /**
     * Runs the epilogue cutscene.
     */
    private void runEpilogue() {
        // Epilogue on map 8: the camera pans left to the map edge, the boss fires, the camera
        // follows the shot to its explosion, two captions play, the player drives right to x 300
        // and black bars close. State 0 entered from here starts mission 4.
        if (skipAllowed && key0) {
            state = 0;
            onKeyRelease(-9999);
        }
        switch (subStep) {
            case 0:
                cameraX = MissionGame.max(0, cameraX - 10);
                if (cameraX == 0) {
                    // enterState cleared every projectile slot, so the boss's shot takes slot 0,
                    // which the next phases track.
                    actors[bossStart].setAction((byte) 2, (byte) 3);
                    subStep++;
                }
                break;
            case 1:
                if (projectileKind[0] > -1) {
                    // Centres the shot horizontally (x - 88), clamped to the map.
                    cameraX = MissionGame.min(mapWidthPx - 176, MissionGame.max(0, projectileX[0] - 88));
                }
                if (actors[bossStart].ready) {
                    actors[bossStart].setAction((byte) -1, (byte) 3);
                    // Skipping becomes possible once the boss is ready again.
                    skipAllowed = true;
                    subStep++;
                }
                break;
            case 2:
                cameraX = MissionGame.min(mapWidthPx - 176, MissionGame.max(0, projectileX[0] - 88));
                if (projectileExploding[0]) {
                    textLines = MissionGame.playerDefault.wrap("Gosh! My fellows! I must kill Fenrir!".toCharArray(), 110);
                    stateTimer = 0;
                    subStep++;
                }
                break;
            case 3:
                if (stateTimer > 20) {
                    textLines = MissionGame.playerDefault.wrap("It is the worse story. Come on! Flee now!".toCharArray(), 110);
                    stateTimer = 0;
                    subStep++;
                }
                break;
            case 4:
                if (stateTimer > 20) {
                    subStep++;
                }
                break;
            case 5:
                // Moves the player right with the camera at 4 px per frame, clamped to the map's
                // right edge.
                actors[0].setAction((byte) 1, (byte) 3);
                cameraX = MissionGame.min(cameraX + 4, mapWidthPx - 176);
                if (actors[0].posX >= 300) {
                    actors[0].setAction((byte) -1, (byte) 3);
                    stateTimer = 0;
                    subStep++;
                }
                break;
            case 6:
                if (54 + stateTimer * 2 > 104) {
                    state = 0;
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < allActors.length; i++) {
            allActors[i].update();
        }
        updateProjectiles();
        sortActors();
        tileCol = cameraX / 18;
        tileRow = cameraY / 18;
        drawX = cameraX;
        drawY = cameraY;
        MissionGame.tickCounter();
        stateTimer++;
    }

    /**
     * Runs the finale cutscene.
     */
    private void runFinale() {
        // Finale on map 9: the screen shakes while the boss is finished off, a caption holds, bars
        // close, the closing text scrolls up, and 80 frames after it has gone the credits (state
        // 11) start. key0 skips straight to the credits once allowed.
        if (skipAllowed && key0) {
            state = 11;
            onKeyRelease(-9999);
        }
        switch (subStep) {
            case 0:
                // Toggling each frame shifts drawing by one pixel every other frame.
                screenShake = !screenShake;
                if (stateTimer > 10) {
                    textLines = MissionGame.playerDefault.wrap("Ulf, you will be the hero of Central Warfare!".toCharArray(), 110);
                    // enterState set the boss's health to 1 before this -100 hit.
                    actors[bossStart].hit((short) -100);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 1:
                screenShake = !screenShake;
                if (stateTimer > 20) {
                    subStep++;
                    stateTimer = 0;
                    skipAllowed = true;
                    screenShake = false;
                }
                break;
            case 2:
                if (stateTimer > 40) {
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 3:
                if (54 + stateTimer * 2 > 104) {
                    // Wraps the closing text at 156 px for the scroll in subStep 4.
                    textLines = MissionGame.playerDefault.wrap("Fenrir\ufffds tank was exploded and his troops retreated.\n\nNik: Ulf, please answer me if you receive the signal...\n\nNobody could find Ulf and his tank...\n\n"
                            .toCharArray(), 156);
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 4:
                // The closing text scrolls at 0.6 px per frame until its bottom passes above
                // MissionGame.finaleTextTop.
                if (MissionGame.finaleTextBottom - stateTimer * 6 / 10 + textLines.length * (MissionGame.spriteHeights[MissionGame.res_small_font] + 2) < MissionGame.finaleTextTop) {
                    subStep++;
                    stateTimer = 0;
                }
                break;
            case 5:
                if (stateTimer > 80) {
                    state = 11;
                }
                break;
            default:
                break;
        }
        // Once the text scroll starts, the world is no longer updated.
        if (subStep < 4) {
            for (int i = 0; i < allActors.length; i++) {
                allActors[i].update();
            }
            for (int i = 0; i < MissionGame.animatedTiles.length; i++) {
                MissionGame.advanceAnimation(MissionGame.animatedTiles[i], false);
            }
            tileCol = cameraX / 18;
            tileRow = cameraY / 18;
            drawX = cameraX;
            drawY = cameraY;
            if (screenShake) {
                drawX++;
                drawY--;
            }
            MissionGame.tickCounter();
        }
        stateTimer++;
    }

    /**
     * Runs once per state change, before the new state's first frame: resets the timer, shake,
     * text and keys, releases loaded sprites and sets up the new state. Writing prevState at the
     * end keeps it from running again.
     */
    private void enterState(byte newState) {
        MissionGame.soundPriority = -1;
        stateTimer = 0;
        screenShake = false;
        textLines = null;
        textLinesAlt = null;
        onKeyRelease(-9999);
        // Sprites stay loaded when leaving the map view (state 2), which lets play start without
        // reloading; see state 4 below.
        if (prevState != 2) {
            host.canvas2D.unloadSprites();
        }
        boolean recolor = false;
        switch (newState) {
            case 0:
                totalScore = 0;
                healthBonus = 0;
                timeBonus = 0;
                medalScore = 0;
                // missionIndex for a new round: the chosen mission after the difficulty screen,
                // the next one after score or name entry, 0 after the prologue, 4 after the
                // epilogue; restarts from game over or the pause menu keep it.
                if (prevState == 19) {
                    missionIndex = selectedMission;
                } else if (prevState != 7 && prevState != 14) {
                    if (prevState == 15) {
                        missionIndex = 0;
                    } else if (prevState == 16) {
                        missionIndex = 4;
                    }
                } else {
                    missionIndex = (byte) (missionIndex + 1);
                }
                Settings.stopSound();
                break;
            case 1:
                // Briefing: wraps the current mission's objectives at the briefing width.
                textWidth = MissionGame.briefingWidth;
                linesPerPage = MissionGame.briefingLines;
                textLines = MissionGame.playerDefault.wrap(missionObjectives[missionIndex].toCharArray(), textWidth);
                scrollLine = 0;
                break;
            case 2:
            case 18:
                // Map view target per mission: a fixed exit point, the gateway, the first ally,
                // the first commander, a living commander, or the boss.
                showFullHint = true;
                switch (missionIndex) {
                    case 0:
                        cameraGoalX = 27;
                        cameraGoalY = 189;
                        break;
                    case 1:
                        cameraGoalX = actors[gatewayIndex].posX;
                        cameraGoalY = actors[gatewayIndex].posY;
                        break;
                    case 2:
                    case 3:
                        cameraGoalX = actors[allyStart].posX;
                        cameraGoalY = actors[allyStart].posY;
                        break;
                    case 4:
                        cameraGoalX = actors[commanderStart].posX;
                        cameraGoalY = actors[commanderStart].posY;
                        break;
                    case 5: {
                        int target = actors[commanderStart].health > 0 ? commanderStart : commanderStart + 1;
                        cameraGoalX = actors[target].posX;
                        cameraGoalY = actors[target].posY;
                        // Mission 5 shows its own hint and pans between both commanders only while
                        // both live.
                        showFullHint = actors[commanderStart].health > 0 && actors[commanderStart + 1].health > 0;
                        break;
                    }
                    case 6:
                        cameraGoalX = actors[bossStart].posX;
                        cameraGoalY = actors[bossStart].posY;
                        break;
                    default:
                        break;
                }
                // Subtracting half the view (88, 104) centres the target, clamped to the map.
                // Mission 0's point (27, 189) gives a goal of (0, 85).
                cameraGoalX = MissionGame.min(MissionGame.max(0, cameraGoalX - 88), clampMaxX);
                cameraGoalY = MissionGame.min(MissionGame.max(0, cameraGoalY - 104), clampMaxY);
                // The camera to return to when the map view closes.
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                // Starts loading the mission's resources; drawTo shows progress meanwhile.
                loadRemaining = MissionGame.resourceCount[missionIndex];
                nextResource = 0;
                subStep = 0;
                break;
            case 3:
                textWidth = MissionGame.dialogueWidth;
                linesPerPage = MissionGame.dialogueLines;
                scrollLine = 0;
                textLines = null;
                textLinesAlt = null;
                // Shows the first line at once, so a box is filled before any key is pressed.
                nextDialogueLine();
                onKeyRelease(-9999);
                break;
            case 4:
                healthBlink = 0;
                reloadBlink = 0;
                // Coming from the map view the resources are still loaded, since no unload
                // happened on that change.
                if (prevState != 2) {
                    loadRemaining = MissionGame.resourceCount[missionIndex];
                    nextResource = 0;
                }
                break;
            case 7:
                // The score screen starts with all totals at 0 on the first medal row.
                totalScore = 0;
                healthBonus = 0;
                timeBonus = 0;
                medalScore = 0;
                subStep = 0;
                scrollLine = 0;
                recolor = true;
                break;
            case 8:
                scrollLine = 0;
                recolor = true;
                break;
            case 10:
                scrollLine = 0;
                Settings.stopSound();
                recolor = true;
                // From options, stateTimer 10 stops drawTo from redrawing the world behind the
                // pause menu, which it does only while stateTimer is 0; runMenu never advances the
                // timer.
                if (prevState == 12) {
                    stateTimer = 10;
                }
                break;
            case 11:
                MissionGame.soundPriority = -1;
                MissionGame.playTone((byte) 3, true, MissionGame.musicPriority);
                textWidth = 10;
                // Index 10 is the credits map. loadMap and spawnActors read missionStage and the
                // other per-mission tables at this index.
                missionIndex = 10;
                loadMap(missionIndex);
                spawnActors(missionIndex);
                // The player starts driving right and the camera leads right from the map's
                // top-left corner.
                actors[0].setAction((byte) 1, (byte) 3);
                scrollDirection = actors[0].direction;
                cameraX = 0;
                cameraY = 0;
                scrollLine = 0;
                textLines = MissionGame.fontGrey.wrap("Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                        .substring(scrollLine,
                                "Publisher & Developer\nNorthwind Games\n\nGame Development\nAlex Mercer\nJordan Blake\nCasey Lund\nRiley Shaw\n\nGraphic Design\nMorgan Hale\nTaylor Quinn\n\nMusic\nDrew Ellis\n\nScript\nJamie Rowe\n\nThank You for Playing\n\nNorthwind Games (c) 2006\n\n"
                                        .indexOf("\n\n", scrollLine)).toCharArray(), 176);
                subStep = 0;
                skipAllowed = false;
                loadRemaining = MissionGame.resourceCount[missionIndex];
                nextResource = 0;
                recolor = true;
                break;
            case 12:
                scrollLine = 0;
                Settings.stopSound();
                recolor = true;
                break;
            case 13:
                // The level cursor starts on the highest unlocked mission.
                scrollLine = missionIndex;
                linesPerPage = (byte) MissionGame.levelSelectLines;
                recolor = true;
                break;
            case 14:
                for (int i = 0; i < nameLetters.length; i++) {
                    // Every letter starts as A.
                    nameLetters[i] = 0;
                }
                scrollLine = 0;
                break;
            case 15:
                Settings.stopSound();
                skipAllowed = false;
                // Prologue map 7: every actor gets AI state 1 and every ally starts with 1 health.
                missionIndex = 7;
                loadMap(missionIndex);
                spawnActors(missionIndex);
                for (int i = 0; i < projectileKind.length; i++) {
                    projectileKind[i] = -1;
                }
                // Camera x puts the player at the horizontal centre, 88 px.
                cameraX = actors[0].posX - 88;
                cameraY = 0;
                for (int i = 0; i < allActors.length; i++) {
                    allActors[i].setAi((byte) 1);
                }
                for (int i = allyStart; i < allyStart + allyCount; i++) {
                    actors[i].health = 1;
                }
                subStep = 0;
                textLines = MissionGame.playerDefault.wrap("The lieutenant of Central Warfare, Ulf led his squad to launch an assault at the militant dictator, Fenrir\ufffds base.\n\nThey were too radical and the squad was sacrificed in the bloodshed battle. Ulf had to accomplish all missions assigned by Central Warfare to atone for the fault made. Nik, an intelligencer would be his only camaraderie, providing campaign information..."
                        .toCharArray(), 132);
                loadRemaining = MissionGame.resourceCount[missionIndex];
                nextResource = 0;
                break;
            case 16:
                Settings.stopSound();
                skipAllowed = false;
                missionIndex = 8;
                loadMap(missionIndex);
                spawnActors(missionIndex);
                actors[allyStart].health = 1;
                cameraX = actors[0].posX - 88;
                // Puts the player's bottom edge 88 px below the view's top.
                cameraY = actors[0].bottom - 88;
                for (int i = 0; i < allActors.length; i++) {
                    allActors[i].setAi((byte) 1);
                }
                for (int i = 0; i < projectileKind.length; i++) {
                    projectileKind[i] = -1;
                }
                subStep = 0;
                loadRemaining = MissionGame.resourceCount[missionIndex];
                nextResource = 0;
                break;
            case 17:
                Settings.stopSound();
                skipAllowed = false;
                missionIndex = 9;
                loadMap(missionIndex);
                spawnActors(missionIndex);
                // Boss at 1 health for the finale's single hit; the first two turrets start
                // damaged by 25.
                actors[bossStart].health = 1;
                // Camera x centres the midpoint between the player and the boss.
                cameraX = (actors[0].posX + actors[bossStart].posX >> 1) - 88;
                cameraY = 0;
                for (int i = 0; i < allActors.length; i++) {
                    allActors[i].setAi((byte) 1);
                }
                subStep = 0;
                actors[turretStart].hit((short) -25);
                actors[turretStart + 1].hit((short) -25);
                loadRemaining = MissionGame.resourceCount[missionIndex];
                nextResource = 0;
                break;
            case 19:
                // The cursor starts on the stored difficulty.
                difficultyIndex = host.difficulty;
                recolor = true;
                break;
            default:
                break;
        }
        // States marked above get the same two recolor calls on sprites 468 and 469.
        if (recolor) {
            host.canvas2D.recolor(3, 468, 100, 255, 255, 0);
            host.canvas2D.recolor(3, 469, 100, 100, 100, 100);
        }
        // Marks the setup done so runFrame does not repeat it.
        prevState = newState;
    }

    /**
     * Runs the difficulty settings screen.
     */
    private void runDifficulty() {
        // Difficulty screen: Up and Down move within the five entries; confirming stores the
        // choice, applies its player health, grace period, score scale and animation timings, then
        // opens the prologue when missionStart is 0 or the selected mission when it is 1. For
        // other missionStart values the state stays as it is.
        if (keyBack) {
            stateTimer = 0;
            returnToMenu();
        } else {
            if (keyOk || keyFire) {
                host.setDifficulty(difficultyIndex);
                // Default segment lengths, overridden per difficulty. First, last and shot values:
                // Beginner and Easy 10, 30, 10; Normal 10, 30, 5; Hard 10, 20, 5; Expert 1, 20, 5.
                int firstPart = 10;
                int lastPart = 30;
                int shotPart = 10;
                switch (difficultyIndex) {
                    case 0:
                        Actor.maxHealth = 800;
                        Actor.gracePeriod = 500;
                        scoreScale = 8;
                        break;
                    case 1:
                        Actor.maxHealth = 400;
                        Actor.gracePeriod = 50;
                        scoreScale = 16;
                        break;
                    case 2:
                        Actor.maxHealth = 200;
                        Actor.gracePeriod = 50;
                        shotPart = 5;
                        scoreScale = 32;
                        break;
                    case 3:
                        Actor.maxHealth = 100;
                        Actor.gracePeriod = 50;
                        lastPart = 20;
                        shotPart = 5;
                        scoreScale = 48;
                        break;
                    case 4:
                        Actor.maxHealth = 50;
                        Actor.gracePeriod = 20;
                        firstPart = 1;
                        lastPart = 20;
                        shotPart = 5;
                        scoreScale = 96;
                        break;
                    default:
                        break;
                }
                // frameStartIndex[i + 1] - 1 is the last segment of animation i, since animation i
                // + 1 begins right after it. Animations 107 to 113 and 118 to 124 get shotPart as
                // their last segment; 49 to 55 get firstPart first and lastPart last.
                for (int i = 107; i <= 113; i++) {
                    MissionGame.segmentDuration[MissionGame.frameStartIndex[i + 1] - 1] = (byte) shotPart;
                }
                for (int i = 118; i <= 124; i++) {
                    MissionGame.segmentDuration[MissionGame.frameStartIndex[i + 1] - 1] = (byte) shotPart;
                }
                for (int i = 49; i <= 55; i++) {
                    MissionGame.segmentDuration[MissionGame.frameStartIndex[i]] = (byte) firstPart;
                    MissionGame.segmentDuration[MissionGame.frameStartIndex[i + 1] - 1] = (byte) lastPart;
                }
                // The bar scale and the repair amount depend on maxHealth, so they are refreshed
                // here; repair is one fifth, 40 at Normal.
                healthBarScale = (MissionGame.spriteWidths[439] << 10) / Actor.maxHealth;
                Actor.repairAmount = (short) (Actor.maxHealth / 5);
                if (host.missionStart == 0) {
                    state = 15;
                } else if (host.missionStart == 1) {
                    state = 0;
                }
                return;
            }
            if (keyUp && difficultyIndex > 0) {
                difficultyIndex--;
                onKeyRelease(-9999);
            } else if (keyDown && difficultyIndex < difficultyCount - 1) {
                difficultyIndex++;
                onKeyRelease(-9999);
            }
        }
        tickTimer();
    }

    /**
     * Recomputes the bar width and starts a 4-frame blink; called from startLevel, from hits on
     * the player and from repair pickups.
     */
    private void refreshHealthBar() {
        healthBlink = 4;
        healthBarWidth = healthBarScale * actors[0].health >> 10;
    }

    /**
     * Advances the reload gauge.
     */
    public static void tickReload() {
        // The reload bar grows back linearly over 100, 60 or 30 frames for weaponLevel 0, 1 or 2.
        // reloadStep* are width / frames scaled by 16. For a 40 px bar at level 0, step 6 and 50
        // frames left give 40 - 18 = 22 px.
        if (reloadTimer > 0) {
            reloadTimer--;
            switch (weaponLevel) {
                case 0:
                    reloadBarWidth = MissionGame.spriteWidths[438] - (reloadStepSlow * reloadTimer >> 4);
                    break;
                case 1:
                    reloadBarWidth = MissionGame.spriteWidths[438] - (reloadStepMid * reloadTimer >> 4);
                    break;
                case 2:
                    reloadBarWidth = MissionGame.spriteWidths[438] - (reloadStepFast * reloadTimer >> 4);
                    break;
                default:
                    break;
            }
            // A finished reload blinks the gauge with the same pattern as the health bar.
            if (reloadTimer == 0) {
                reloadBlink = 4;
            }
        }
    }

    /**
     * One bubble pass ordering the actors by y for drawing.
     */
    private static void sortActors() {
        // A single pass per frame: an actor can sink many places but rises only one, so the order
        // settles over a few frames after fast moves.
        for (int i = 1; i < allActors.length; i++) {
            if (allActors[i].posY < allActors[i - 1].posY) {
                Actor swap = allActors[i - 1];
                allActors[i - 1] = allActors[i];
                allActors[i] = swap;
                // Slot values stay with the array positions, not with the actors.
                short slot = allActors[i - 1].slot;
                allActors[i - 1].slot = allActors[i].slot;
                allActors[i].slot = slot;
            }
        }
    }

    /**
     * Arrow keys move (action 1) in one of the four main directions, checked left, right, up,
     * down, and set the camera lead. Otherwise 1 or 7 turns one angle step counter-clockwise
     * (action 4), 3 or 9 clockwise (action 3), fire fires at the current angle (action 2), 0 uses
     * action 5 once the reload is done, and no key idles.
     */
    private static void setPlayerAction() {
        if (keyLeft) {
            actors[0].setAction((byte) 1, (byte) 9);
            scrollDirection = 9;
            return;
        }
        if (keyRight) {
            actors[0].setAction((byte) 1, (byte) 3);
            scrollDirection = 3;
            return;
        }
        if (keyUp) {
            actors[0].setAction((byte) 1, (byte) 0);
            scrollDirection = 0;
            return;
        }
        if (keyDown) {
            actors[0].setAction((byte) 1, (byte) 6);
            scrollDirection = 6;
            return;
        }
        // Angle steps run 0 to 11 and wrap: 0 - 1 gives 11, and 11 + 1 gives 0.
        if (key1 || key7) {
            actors[0].setAction((byte) 4, (byte) (actors[0].angle == 0 ? 11 : actors[0].angle - 1));
        } else if (key3 || key9) {
            actors[0].setAction((byte) 3, (byte) (actors[0].angle == 11 ? 0 : actors[0].angle + 1));
        } else if (keyFire) {
            actors[0].setAction((byte) 2, actors[0].angle);
        } else if (key0 && reloadTimer == 0) {
            actors[0].setAction((byte) 5, actors[0].direction);
        } else {
            actors[0].setAction((byte) -1, actors[0].direction);
        }
    }

    /**
     * Places the camera at once with room ahead in the player's facing direction, clamped to the
     * map. Facing right, the player is 44 px from the left edge with 132 px ahead; facing up, 156
     * px from the top; facing down, 52 px from the top; facing left, 132 px from the left.
     */
    private static void centerOnPlayerLayout() {
        switch (actors[0].direction) {
            case 0:
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, actors[0].posY - 208 + 52));
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, actors[0].posX - 58));
                break;
            case 3:
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, actors[0].posX - 44));
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, actors[0].posY - 69));
                break;
            case 6:
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, actors[0].posY - 52));
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, actors[0].posX - 58));
                break;
            case 9:
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, actors[0].posX - 176 + 44));
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, actors[0].posY - 69));
                break;
            default:
                break;
        }
        tileCol = cameraX / 18;
        tileRow = cameraY / 18;
        drawX = cameraX;
        drawY = cameraY;
        // The camera leads in the facing direction until the player moves.
        scrollDirection = actors[0].direction;
    }

    /**
     * Moves the camera only along scrollDirection's axis, toward a point that keeps the player 58
     * px (horizontal) or 69 px (vertical) from the trailing edge. Moving in the lead direction is
     * limited to 6 px per frame; moving back toward the target happens at once.
     */
    private static void followPlayer() {
        switch (scrollDirection) {
            case 0:
                // Facing up, the target keeps the player 139 px from the top, 69 from the bottom.
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, MissionGame.max(cameraY - 6, actors[0].posY - 208 + 69)));
                break;
            case 3:
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, MissionGame.min(cameraX + 6, actors[0].posX - 58)));
                break;
            case 6:
                cameraY = MissionGame.max(0, MissionGame.min(clampMaxY, MissionGame.min(cameraY + 6, actors[0].posY - 69)));
                break;
            case 9:
                cameraX = MissionGame.max(0, MissionGame.min(clampMaxX, MissionGame.max(cameraX - 6, actors[0].posX - 176 + 58)));
                break;
            default:
                break;
        }
        tileCol = cameraX / 18;
        tileRow = cameraY / 18;
        drawX = cameraX;
        drawY = cameraY;
        // The shake offset applies only to drawing; the camera itself does not move.
        if (screenShake) {
            drawX++;
            drawY--;
        }
    }

    /**
     * Win rules per mission: reach an exit zone (0, 2), destroy the gateway (1), bring both the
     * player and the first ally into the zone (3), destroy all commanders (4, 5) or the boss (6).
     * Zones use open bounds and match the areas drawTo highlights in the map view; other indexes
     * never win.
     */
    private static boolean isLevelComplete() {
        switch (missionIndex) {
            case 0:
                return actors[0].posX > 0 && actors[0].posX < 54 && actors[0].posY > 126 && actors[0].posY < 252;
            case 1:
                return actors[gatewayIndex].health <= 0;
            case 2:
                return actors[0].posX > 720 && actors[0].posX < 810 && actors[0].posY > 828 && actors[0].posY < 918;
            case 3:
                return actors[0].posX > 810 && actors[0].posX < 882 && actors[0].posY > 36 && actors[0].posY < 180
                        && actors[allyStart].posX > 810 && actors[allyStart].posX < 882
                        && actors[allyStart].posY > 36 && actors[allyStart].posY < 180;
            case 4:
            case 5:
                // With no commanders on the map the loop is empty and the mission counts as won.
                for (int i = commanderStart; i < commanderStart + commanderCount; i++) {
                    if (actors[i].health > 0) {
                        return false;
                    }
                }
                return true;
            case 6:
                return actors[bossStart].health <= 0;
            default:
                return false;
        }
    }

    /**
     * Loss when the player's health is 0 or less, or in mission 3 when the first ally's is.
     */
    private static boolean isPlayerDown() {
        if (actors[0].health <= 0) {
            return true;
        }
        return missionIndex == 3 && actors[allyStart].health <= 0;
    }

    /**
     * Wakes or parks actors depending on whether they are near the view.
     */
    private static void updateActors() {
        // The view is 176 x 208 px; the margin extends it by 10 px on each side.
        int viewRight = cameraX + 176;
        int viewBottom = cameraY + 208;
        int minX = cameraX - 10;
        int minY = cameraY - 10;
        int maxX = viewRight + 10;
        int maxY = viewBottom + 10;
        for (int i = 0; i < allActors.length; i++) {
            // State -1 actors wake once their box is within 10 px of the view: active (0) if alive,
            // else 8.
            if (allActors[i].aiState == -1 && allActors[i].right > minX && allActors[i].left < maxX
                    && allActors[i].bottom > minY && allActors[i].top < maxY) {
                allActors[i].setAi(allActors[i].health > 0 ? (byte) 0 : (byte) 8);
            }
            // State-8 actors leaving that margin are parked. subType 3 and type 52 go to -1, the
            // rest to 9.
            if (allActors[i].aiState == 8 && (allActors[i].right < minX || allActors[i].left > maxX
                    || allActors[i].bottom < minY || allActors[i].top > maxY)) {
                allActors[i].setAi(allActors[i].subType == 3 || allActors[i].typeId == 52 ? (byte) -1 : (byte) 9);
            }
            // Actors in states 4 and 1 that are fully outside the margin go back to -1.
            if ((allActors[i].aiState == 4 || allActors[i].aiState == 1) && (allActors[i].bottom < minY || allActors[i].top > maxY
                    || allActors[i].right < minX || allActors[i].left > maxX)) {
                allActors[i].setAi((byte) -1);
            }
            // State-0 actors turn to 1 once their position is inside the view (framesInView set to -1)
            // and to -1 once fully outside the margin.
            if (allActors[i].aiState == 0) {
                if (allActors[i].posX > cameraX && allActors[i].posX < viewRight && allActors[i].posY > cameraY && allActors[i].posY < viewBottom) {
                    allActors[i].framesInView = -1;
                    allActors[i].setAi((byte) 1);
                } else if (allActors[i].right < minX || allActors[i].left > maxX || allActors[i].bottom < minY || allActors[i].top > maxY) {
                    allActors[i].setAi((byte) -1);
                }
            }
        }
    }

    /**
     * Chooses a move for every enemy by weighting the possible directions.
     */
    private void updateEnemyAi() {
        // For every ready actor other than the player and subType 4, fills directionWeights from
        // its type and its offset to the player, adds random and blocking adjustments to the four
        // moves, and lets steerActor act on the highest weight.
        for (int x = 0; x < allActors.length; x++) {
            byte range = 100;
            if (allActors[x].typeId != 0 && allActors[x].subType != 4 && allActors[x].ready) {
                System.arraycopy(directionWeightsBase, 0, directionWeights, 0, 21);
                int dx = actors[0].posX - allActors[x].posX;
                // dx and dy point from the actor to the player; type 30 aims 8 px lower.
                int dy = actors[0].posY - allActors[x].posY + (allActors[x].typeId == 30 ? 8 : 0);
                switch (allActors[x].typeId) {
                    case 10:
                        // Allies move only in mission 3, following the player once it is 50 px
                        // away on either axis, with a 15 px dead zone.
                        if (missionIndex == 3 && (MissionGame.abs(dx) >= 50 || MissionGame.abs(dy) >= 50)) {
                            if (dx > 15) {
                                directionWeights[1] = 3;
                            } else if (dx < -15) {
                                directionWeights[3] = 3;
                            }
                            if (dy < -15) {
                                directionWeights[0] = 3;
                            } else if (dy > 15) {
                                directionWeights[2] = 3;
                            }
                        }
                        break;
                    // The fall-through adds up the sight range: type 11 sees 100 px, 12 sees 105,
                    // 13 sees 115 and 14 sees 120. Type 30 aims at any range and never moves.
                    case 14:
                        range += 5;
                    case 13:
                        range += 10;
                    case 12:
                        range += 5;
                    case 11:
                    case 30: {
                        int angle = angleOf(dx, dy);
                        // Distance along the line of sight: dx scaled by 1024 and divided by the
                        // sine table entry. At angles 0 and 180 dx is 0 (straight up or down),
                        // so the length of dy is used.
                        int distance = angle != 0 && angle != 180 ? (dx << 10) / sinOf(angle) : MissionGame.abs(dy);
                        if (distance <= range || allActors[x].typeId == 30) {
                            // Half-width of the aiming cone in degrees. findAngleIndex takes a
                            // slope scaled by 32768, as angleOf uses it, so 262144 / distance is a
                            // slope of 8 / distance: the cone spans about 8 px either side at the
                            // player. Type 30 widens it by 5 degrees each way.
                            byte spread = findAngleIndex(262144 / distance);
                            int from = angle - spread - (allActors[x].typeId == 30 ? 5 : 0);
                            int to = angle + spread + (allActors[x].typeId == 30 ? 5 : 0);
                            // A cone crossing 0 or 360 degrees selects straight up (weight 4);
                            // otherwise the first listed angle inside the cone selects its aim
                            // weight 5 to 15, and a cone containing none of them adds no aim.
                            if (from >= 0 && to <= 360) {
                                if (27 >= from && 27 <= to) {
                                    directionWeights[5] = 6;
                                } else if (63 >= from && 63 <= to) {
                                    directionWeights[6] = 6;
                                } else if (90 >= from && 90 <= to) {
                                    directionWeights[7] = 6;
                                } else if (117 >= from && 117 <= to) {
                                    directionWeights[8] = 6;
                                } else if (153 >= from && 153 <= to) {
                                    directionWeights[9] = 6;
                                } else if (180 >= from && 180 <= to) {
                                    directionWeights[10] = 6;
                                } else if (207 >= from && 207 <= to) {
                                    directionWeights[11] = 6;
                                } else if (243 >= from && 243 <= to) {
                                    directionWeights[12] = 6;
                                } else if (270 >= from && 270 <= to) {
                                    directionWeights[13] = 6;
                                } else if (297 >= from && 297 <= to) {
                                    directionWeights[14] = 6;
                                } else if (333 >= from && 333 <= to) {
                                    directionWeights[15] = 6;
                                }
                            } else {
                                directionWeights[4] = 6;
                            }
                        }
                        if (allActors[x].typeId == 30) {
                            break;
                        }
                        // Closer than 42 px, one frame in two (random(2) == 0) the actor
                        // backs away. Otherwise it closes in, with a 5 px dead zone on each axis.
                        if (distance < 42 && GameView.random(2) == 0) {
                            if (dx > 5) {
                                directionWeights[3] = 3;
                            } else if (dx < -5) {
                                directionWeights[1] = 3;
                            }
                            if (dy < -5) {
                                directionWeights[2] = 3;
                            } else if (dy > 5) {
                                directionWeights[0] = 3;
                            }
                        } else {
                            if (dx > 5) {
                                directionWeights[1] = 3;
                            } else if (dx < -5) {
                                directionWeights[3] = 3;
                            }
                            if (dy < -5) {
                                directionWeights[0] = 3;
                            } else if (dy > 5) {
                                directionWeights[2] = 3;
                            }
                        }
                        break;
                    }
                    // Type 20: within 35 px on both axes it backs away with a 10 px dead zone;
                    // between 35 and 50 px it aims at one of eight angle steps chosen from the
                    // signs and ratio of dx and dy; farther away it closes in.
                    case 20:
                        if (MissionGame.abs(dx) < 50 && MissionGame.abs(dy) < 50) {
                            if (MissionGame.abs(dx) <= 35 && MissionGame.abs(dy) <= 35) {
                                if (dx > 10) {
                                    directionWeights[3] = 3;
                                } else if (dx < -10) {
                                    directionWeights[1] = 3;
                                }
                                if (dy > 10) {
                                    directionWeights[0] = 3;
                                } else if (dy < -10) {
                                    directionWeights[2] = 3;
                                }
                                break;
                            }
                            // |dx| at most half of |dy| counts as straight up or down, |dy| at
                            // most half of |dx| as straight sideways, anything else as a diagonal.
                            if (MissionGame.abs(dx) << 1 <= MissionGame.abs(dy)) {
                                if (dy < 0) {
                                    directionWeights[4] = 5;
                                } else {
                                    directionWeights[10] = 5;
                                }
                            } else if (MissionGame.abs(dy) << 1 <= MissionGame.abs(dx)) {
                                if (dx > 0) {
                                    directionWeights[7] = 5;
                                } else {
                                    directionWeights[13] = 5;
                                }
                            } else if (dx > 0 && dy < 0) {
                                directionWeights[5] = 5;
                            } else if (dx > 0 && dy > 0) {
                                directionWeights[9] = 5;
                            } else if (dx < 0 && dy > 0) {
                                directionWeights[11] = 5;
                            } else if (dx < 0 && dy < 0) {
                                directionWeights[15] = 5;
                            }
                            break;
                        }
                        if (dx > 10) {
                            directionWeights[1] = 3;
                        } else if (dx < -10) {
                            directionWeights[3] = 3;
                        }
                        if (dy > 10) {
                            directionWeights[2] = 3;
                        } else if (dy < -10) {
                            directionWeights[0] = 3;
                        }
                        break;
                    default:
                        break;
                }
                // Random bias: rolls 3 to 5 favour the vertical moves already weighted (+1, or +2
                // on 5), rolls 0 to 2 the horizontal ones (+1, or +2 on 2).
                int roll = GameView.random(6);
                if (roll > 2) {
                    if (directionWeights[0] != 0) {
                        directionWeights[0] += roll == 5 ? 2 : 1;
                    }
                    if (directionWeights[2] != 0) {
                        directionWeights[2] += roll == 5 ? 2 : 1;
                    }
                } else {
                    if (directionWeights[1] != 0) {
                        directionWeights[1] += roll == 2 ? 2 : 1;
                    }
                    if (directionWeights[3] != 0) {
                        directionWeights[3] += roll == 2 ? 2 : 1;
                    }
                }
                // A blocked direction gives its weight to the others
                if (directionWeights[0] > 0) {
                    // Each probe tests the actor's box pushed 5 px that way. A block zeroes the
                    // move and raises the other three by 1, which can give a zero-weight move a
                    // weight that the later probes then test.
                    if (allActors[x].probe((short) 0, allActors[x].left, allActors[x].top - 5, allActors[x].right, allActors[x].bottom)) {
                        directionWeights[0] = 0;
                        directionWeights[1]++;
                        directionWeights[2]++;
                        directionWeights[3]++;
                    } else {
                        directionWeights[0]++;
                    }
                }
                if (directionWeights[1] > 0) {
                    if (allActors[x].probe((short) 3, allActors[x].left, allActors[x].top, allActors[x].right + 5, allActors[x].bottom)) {
                        directionWeights[1] = 0;
                        directionWeights[0]++;
                        directionWeights[2]++;
                        directionWeights[3]++;
                    } else {
                        directionWeights[1]++;
                    }
                }
                if (directionWeights[2] > 0) {
                    if (allActors[x].probe((short) 6, allActors[x].left, allActors[x].top, allActors[x].right, allActors[x].bottom + 5)) {
                        directionWeights[0]++;
                        directionWeights[1]++;
                        directionWeights[2] = 0;
                        directionWeights[3]++;
                    } else {
                        directionWeights[2]++;
                    }
                }
                if (directionWeights[3] > 0) {
                    if (allActors[x].probe((short) 9, allActors[x].left - 5, allActors[x].top, allActors[x].right, allActors[x].bottom)) {
                        directionWeights[0]++;
                        directionWeights[1]++;
                        directionWeights[2]++;
                        directionWeights[3] = 0;
                    } else {
                        directionWeights[3]++;
                    }
                }
                // steerActor chooses among all 21 weights, including the aim and idle entries.
                steerActor(allActors[x]);
            }
        }
    }

    /**
     * For each live slot: a finished explosion frees it, otherwise its animation advances; a
     * flying projectile is hit-tested where it is, moved, and tested again; an exploding shell
     * toggles the shake.
     */
    private void updateProjectiles() {
        for (int i = 0; i < projectileKind.length; i++) {
            if (projectileKind[i] >= 0) {
                if (projectileExploding[i] && MissionGame.isLastFrame(projectileSprite[i], projectileFrame[i], projectileTick[i])) {
                    boolean wasShell = projectileKind[i] == 1;
                    projectileKind[i] = -1;
                    // Ending a shell explosion also ends the shake its frames toggled.
                    if (wasShell) {
                        screenShake = false;
                    }
                    continue;
                }
                MissionGame.advanceFrame(projectileSprite[i], projectileFrame[i], projectileTick[i], false, tmpPair);
                projectileFrame[i] = tmpPair[0];
                projectileTick[i] = tmpPair[1];
                if (!projectileExploding[i]) {
                    // The first test also covers leaving the map, leaving the view and walls;
                    // false means the projectile is still flying.
                    if (!advanceProjectile(i, false)) {
                        // Each 10 of accumulated speed is one step. At speed 15 the first frame
                        // reaches 15, makes one step and keeps 5; the next reaches 20 and makes
                        // two.
                        projectileAccum[i] += projectileSpeeds[projectileKind[i]];
                        while (projectileAccum[i] >= 10) {
                            projectileAccum[i] -= 10;
                            // Steps for the 12 directions, clockwise from up, each about 3 px
                            // long.
                            switch (projectileDirection[i]) {
                                case 0:
                                    projectileY[i] -= 3;
                                    break;
                                case 1:
                                    projectileX[i] += 1;
                                    projectileY[i] -= 2;
                                    break;
                                case 2:
                                    projectileX[i] += 2;
                                    projectileY[i] -= 1;
                                    break;
                                case 3:
                                    projectileX[i] += 3;
                                    break;
                                case 4:
                                    projectileX[i] += 2;
                                    projectileY[i] += 1;
                                    break;
                                case 5:
                                    projectileX[i] += 1;
                                    projectileY[i] += 2;
                                    break;
                                case 6:
                                    projectileY[i] += 3;
                                    break;
                                case 7:
                                    projectileX[i] -= 1;
                                    projectileY[i] += 2;
                                    break;
                                case 8:
                                    projectileX[i] -= 2;
                                    projectileY[i] += 1;
                                    break;
                                case 9:
                                    projectileX[i] -= 3;
                                    break;
                                case 10:
                                    projectileX[i] -= 2;
                                    projectileY[i] -= 1;
                                    break;
                                case 11:
                                    projectileX[i] -= 1;
                                    projectileY[i] -= 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Second test at the new position checks actors only.
                        advanceProjectile(i, true);
                    }
                    continue;
                }
                // The shell explosion shakes the screen while it plays
                if (projectileKind[i] == 1) {
                    screenShake = !screenShake;
                }
            }
        }
    }

    /**
     * Pickups animate every frame but can be collected only when within 10 px of the view and
     * overlapping the player's box. Type 0 repairs by Actor.repairAmount, type 1 raises
     * weaponLevel up to 2, and any collected pickup frees its slot.
     */
    private void updatePickups() {
        for (int i = 0; i < pickupType.length; i++) {
            if (pickupType[i] >= 0) {
                pickupVisible[i] = pickupX[i] > cameraX - 10 && pickupX[i] < cameraX + 176 + 10
                        && pickupY[i] > cameraY - 10 && pickupY[i] < cameraY + 208 + 10;
                MissionGame.advanceFrame(MissionGame.pickupAnimations[pickupType[i]], pickupFrame[i], pickupTick[i], false, tmpPair);
                pickupFrame[i] = tmpPair[0];
                pickupTick[i] = tmpPair[1];
                if (pickupVisible[i]) {
                    int[] bounds = MissionGame.frameBounds(MissionGame.pickupAnimations[pickupType[i]], pickupFrame[i], 0, pickupX[i], pickupY[i], 0);
                    if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], actors[0].left, actors[0].top, actors[0].right, actors[0].bottom)) {
                        switch (pickupType[i]) {
                            case 0:
                                actors[0].hit(Actor.repairAmount);
                                refreshHealthBar();
                                break;
                            case 1:
                                if (weaponLevel < 2) {
                                    weaponLevel++;
                                }
                                break;
                            default:
                                break;
                        }
                        pickupType[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Damages every solid actor other than the player and allies whose box overlaps a box of the
     * given half sizes around the projectile, using the projectile kind's damage.
     */
    private static void applySplashDamage(int index, int halfWidth, int halfHeight) {
        int left = projectileX[index] - halfWidth;
        int right = projectileX[index] + halfWidth;
        int top = projectileY[index] - halfHeight;
        int bottom = projectileY[index] + halfHeight;
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].typeId != 0 && allActors[i].typeId != 10 && allActors[i].solid) {
                // Actors are sorted by y, the rest lie out of reach
                if (MissionGame.abs(projectileY[index] - allActors[i].posY) > 50 && projectileY[index] < allActors[i].posY) {
                    return;
                }
                if (rectsOverlap(allActors[i].left, allActors[i].top, allActors[i].right, allActors[i].bottom, left, top, right, bottom)) {
                    allActors[i].hit(projectileDamage[projectileKind[index]]);
                }
            }
        }
    }

    /**
     * Returns true when the projectile stopped: removed, turned into an explosion, or hit an
     * actor. With moved false it first removes projectiles at or past the map border or more than
     * 10 px outside the view, and explodes those inside a wall cell (collisionMap 1).
     */
    private boolean advanceProjectile(int index, boolean moved) {
        if (!moved) {
            if (projectileX[index] <= 0 || projectileY[index] <= 0 || projectileX[index] >= mapWidthPx || projectileY[index] >= mapHeightPx) {
                projectileKind[index] = -1;
                return true;
            }
            if (projectileX[index] <= cameraX - 10 || projectileX[index] >= cameraX + 176 + 10
                    || projectileY[index] <= cameraY - 10 || projectileY[index] >= cameraY + 208 + 10) {
                projectileKind[index] = -1;
                return true;
            }
            // Cell index is row * stage width + column, with 18 px cells.
            int cell = projectileY[index] / 18 * MissionGame.stageWidth[MissionGame.missionStage[missionIndex]] + projectileX[index] / 18;
            if (collisionMap[cell] == 1) {
                expireProjectile(index);
                return true;
            }
        }
        int[] bounds = MissionGame.frameBounds(projectileSprite[index], projectileFrame[index], 0, projectileX[index], projectileY[index], projectileFlipped[index] ? 1 : 0);
        for (int i = 0; i < allActors.length; i++) {
            // Team filter: shots marked enemyFired can hit the player and allies, other shots can
            // hit every other actor, and subType 4 actors can be hit by any shot. Only solid
            // actors count.
            if ((!(allActors[i].typeId == 0 ^ allActors[i].typeId == 10 ^ projectileEnemyFired[index]) || allActors[i].subType == 4) && allActors[i].solid) {
                int distance = MissionGame.abs(projectileY[index] - allActors[i].posY);
                // Because allActors is sorted by y, the first candidate more than 25 px below ends
                // the search.
                if (distance > 25 && projectileY[index] < allActors[i].posY) {
                    return false;
                }
                if (distance < 25 && rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], allActors[i].left, allActors[i].top, allActors[i].right, allActors[i].bottom)) {
                    allActors[i].hit(projectileDamage[projectileKind[index]]);
                    if (allActors[i].typeId == 0) {
                        refreshHealthBar();
                    } else if (allActors[i].typeId == 20) {
                        // Type 20 records whether the shot travelled in directions 0 to 5, from
                        // straight up through the right side.
                        allActors[i].hitFlags[0] = projectileDirection[index] < 6;
                        allActors[i].hitFlags[2] = allActors[i].hitFlags[0];
                    }
                    expireProjectile(index);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Angle in degrees of the offset (x, y), clockwise from up with y growing downward: 0 up, 90
     * right, 180 down, 270 left; (0, 0) gives 180. Otherwise the slope |x| / |y| scaled by 32768
     * is matched in the tangent table and placed into its quadrant.
     */
    private static int angleOf(int x, int y) {
        if (x == 0) {
            if (y >= 0) {
                return 180;
            }
            return 0;
        }
        if (y == 0) {
            if (x >= 0) {
                return 90;
            }
            return 270;
        }
        byte slope = findAngleIndex(MissionGame.abs((x << 15) / y));
        if (y < 0) {
            if (x > 0) {
                return slope;
            }
            return 360 - slope;
        }
        if (x > 0) {
            return 180 - slope;
        }
        return 180 + slope;
    }

    /**
     * Picks the highest weight starting from idle entry 16: ties go to the lower index, and entry
     * 16 keeps any tie it is part of. 16 idles, 0 to 3 move, and 4 to 15 aim at angle step best -
     * 4.
     */
    private static void steerActor(Actor actor) {
        short best = 16;
        for (short i = 0; i < 21; i++) {
            if (directionWeights[i] > directionWeights[best]) {
                best = i;
            }
        }
        if (best == 16) {
            actor.setAction((byte) -1, actor.direction);
        } else if (best == 0) {
            actor.setAction((byte) 1, (byte) 0);
        } else if (best == 1) {
            actor.setAction((byte) 1, (byte) 3);
        } else if (best == 2) {
            actor.setAction((byte) 1, (byte) 6);
        } else if (best == 3) {
            actor.setAction((byte) 1, (byte) 9);
        } else {
            // Type 20, or an actor already at the heading, fires without turning.
            byte heading = (byte) (best - 4);
            if (actor.angle != heading && actor.typeId != 20) {
                // Turns the shorter way: action 4 (counter-clockwise) when the heading is below
                // the angle by at most 6 steps or above it by more than 6. From angle 10 to
                // heading 1 the XOR is false, so action 3 turns clockwise through 11 and 0.
                if ((actor.angle > heading) ^ (MissionGame.abs(heading - actor.angle) > 6)) {
                    actor.setAction((byte) 4, heading);
                } else {
                    actor.setAction((byte) 3, heading);
                }
            } else {
                actor.setAction((byte) 2, heading);
            }
        }
    }

    /**
     * Sets up map size, ground and object layers and collision for map index mission, with sizes
     * from the stage that mission uses. clampMax goes negative for a map smaller than the view,
     * which the camera clamps then turn into 0.
     */
    private static void loadMap(byte mission) {
        mapWidthPx = 18 * MissionGame.stageWidth[MissionGame.missionStage[mission]];
        mapHeightPx = 18 * MissionGame.stageHeight[MissionGame.missionStage[mission]];
        int cells = MissionGame.stageWidth[MissionGame.missionStage[mission]] * MissionGame.stageHeight[MissionGame.missionStage[mission]];
        // The ground layer arrays are shared with MissionGame, not copied.
        tileMap = MissionGame.tileFill[MissionGame.mapGround[mission]];
        tileFlags = MissionGame.tileRunCount[MissionGame.mapGround[mission]];
        tileTypes = MissionGame.tileRuns[MissionGame.mapGround[mission]];
        mapTiles = new byte[MissionGame.tileFill[MissionGame.mapObjects[mission]].length];
        System.arraycopy(MissionGame.tileFill[MissionGame.mapObjects[mission]], 0, mapTiles, 0, mapTiles.length);
        mapTileFlags = new byte[MissionGame.tileRunCount[MissionGame.mapObjects[mission]].length];
        System.arraycopy(MissionGame.tileRunCount[MissionGame.mapObjects[mission]], 0, mapTileFlags, 0, mapTileFlags.length);
        mapTileIds = new short[MissionGame.tileRuns[MissionGame.mapObjects[mission]].length];
        System.arraycopy(MissionGame.tileRuns[MissionGame.mapObjects[mission]], 0, mapTileIds, 0, mapTileIds.length);
        collisionMap = new byte[cells];
        // Only playable missions get collision; cutscene and credits maps stay all 0.
        if (mission < 7) {
            for (int i = 0; i < cells; i++) {
                collisionMap[i] = MissionGame.tileRows[MissionGame.mapCollision[mission]][i];
                byte tile;
                // Ground cells holding a static tile (flag 0) with sprite 75 to 79 or 29 are
                // marked 2.
                if ((tile = tileMap[i]) > 0 && tileFlags[tile] == 0
                        && (tileTypes[tile] >= 75 && tileTypes[tile] <= 79 || tileTypes[tile] == 29)) {
                    collisionMap[i] = 2;
                }
            }
        }
        clampMaxX = mapWidthPx - 176;
        clampMaxY = mapHeightPx - 208;
    }

    /**
     * Creates the actors placed on the map; the first pass only counts them.
     */
    private static void spawnActors(byte mission) {
        short rowY = 0;
        // Pass 0 only counts, so both arrays are allocated at the exact size; pass 1 builds the
        // actors, reusing the per-kind counts as cursors within each kind's block.
        allActors = null;
        for (byte pass = 0; pass < 2; pass++) {
            int rowStart = 0;
            structureCount = 0;
            turretCount = 0;
            chaserCount = 0;
            commanderCount = 0;
            mediumTankCount = 0;
            lightTankCount = 0;
            bossCount = 0;
            allyCount = 0;
            short spawned = 0;
            for (short row = 0; row < MissionGame.stageHeight[MissionGame.missionStage[mission]]; row++) {
                if (pass == 1) {
                    rowY = (short) (9 + row * 18);
                }
                for (short col = 0; col < MissionGame.stageWidth[MissionGame.missionStage[mission]]; col++) {
                    byte tile;
                    // Object tiles 66 to 117 are spawn markers; each actor is placed at its cell's
                    // centre, 9 + 18 * index.
                    if ((tile = mapTiles[rowStart + col]) > -1 && mapTileIds[tile] >= 66 && mapTileIds[tile] <= 117) {
                        short colX = (short) (9 + col * 18);
                        switch (mapTileIds[tile]) {
                            case 66:
                            case 67:
                            case 68:
                                if (pass == 1) {
                                    // Tiles 66 to 68 give type 50 with variant -1, 0 or 1.
                                    allActors[spawned] = actors[structureStart + structureCount] = new Actor(spawned, (byte) 50, colX, rowY, 0, mapTileIds[tile] - 67);
                                }
                                structureCount++;
                                break;
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                                if (pass == 1) {
                                    // Tiles 69 to 72 give type 30 facing angle step 0, 3, 6 or 9.
                                    allActors[spawned] = actors[turretStart + turretCount] = new Actor(spawned, (byte) 30, colX, rowY, (mapTileIds[tile] - 69) * 3, -1);
                                }
                                turretCount++;
                                break;
                            case 73:
                            case 74:
                            case 75:
                            case 76:
                                if (pass == 1) {
                                    allActors[spawned] = actors[allyStart + allyCount] = new Actor(spawned, (byte) 10, colX, rowY, (mapTileIds[tile] - 73) * 3, -1);
                                }
                                allyCount++;
                                break;
                            case 77:
                                if (pass == 1) {
                                    allActors[spawned] = actors[structureStart + structureCount] = new Actor(spawned, (byte) 52, colX, rowY, 0, -1);
                                }
                                // The spawn-order number equals the actor's allActors position at
                                // creation.
                                gatewayIndex = spawned;
                                structureCount++;
                                break;
                            case 78:
                            case 79:
                            case 80:
                            case 81:
                                if (pass == 1) {
                                    // The player marker fills index 0; the layout below reserves a
                                    // single place for it.
                                    allActors[spawned] = actors[0] = new Actor(spawned, (byte) 0, colX, rowY, (mapTileIds[tile] - 78) * 3, -1);
                                }
                                break;
                            case 82:
                            case 83:
                            case 84:
                                if (pass == 1) {
                                    allActors[spawned] = actors[structureStart + structureCount] = new Actor(spawned, (byte) 51, colX, rowY, 0, mapTileIds[tile] - 83);
                                }
                                structureCount++;
                                break;
                            case 85:
                            case 86:
                            case 87:
                            case 88:
                                if (pass == 1) {
                                    allActors[spawned] = actors[chaserStart + chaserCount] = new Actor(spawned, (byte) 20, colX, rowY, (mapTileIds[tile] - 85) * 3, -1);
                                }
                                chaserCount++;
                                break;
                            case 89:
                            case 90:
                            case 91:
                            case 92:
                            case 93:
                            case 94:
                            case 95:
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 100:
                                if (pass == 1) {
                                    // Tiles 89 to 100 encode angle and variant: (id - 89) / 3 * 3
                                    // gives 0, 3, 6 or 9, and (id - 89) % 3 - 1 gives -1, 0 or 1.
                                    // Tile 97 gives angle 6 and variant 1.
                                    allActors[spawned] = actors[lightTankStart + lightTankCount] = new Actor(spawned, (byte) 11, colX, rowY, (mapTileIds[tile] - 89) / 3 * 3,
                                            (mapTileIds[tile] - 89) % 3 - 1);
                                }
                                lightTankCount++;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 107:
                            case 108:
                            case 109:
                            case 110:
                            case 111:
                            case 112:
                                if (pass == 1) {
                                    allActors[spawned] = actors[mediumTankStart + mediumTankCount] = new Actor(spawned, (byte) 12, colX, rowY, (mapTileIds[tile] - 101) / 3 * 3,
                                            (mapTileIds[tile] - 101) % 3 - 1);
                                }
                                mediumTankCount++;
                                break;
                            case 113:
                            case 114:
                            case 115:
                            case 116:
                                if (pass == 1) {
                                    allActors[spawned] = actors[commanderStart + commanderCount] = new Actor(spawned, (byte) 13, colX, rowY, (mapTileIds[tile] - 113) / 3 * 3,
                                            (mapTileIds[tile] - 113) % 3 - 1);
                                }
                                commanderCount++;
                                break;
                            case 117:
                                if (pass == 1) {
                                    // The boss faces angle 3 on the epilogue map (missionIndex 8)
                                    // and 9 elsewhere; every caller sets missionIndex before
                                    // calling.
                                    allActors[spawned] = actors[bossStart + bossCount] = new Actor(spawned, (byte) 14, colX, rowY, missionIndex == 8 ? 3 : 9, -1);
                                }
                                bossCount++;
                                break;
                            default:
                                break;
                        }
                        spawned++;
                        if (pass == 1) {
                            // Markers are cleared so renderActors does not draw them as scenery.
                            mapTiles[rowStart + col] = -1;
                        }
                    }
                }
                rowStart += MissionGame.stageWidth[MissionGame.missionStage[mission]];
            }
            // Block layout after the player: allies, chasers, light tanks, medium tanks,
            // commanders, boss, turrets, structures.
            if (pass == 0) {
                allActors = new Actor[spawned];
                actors = new Actor[spawned];
                allyStart = 1;
                chaserStart = allyStart + allyCount;
                lightTankStart = chaserStart + chaserCount;
                mediumTankStart = lightTankStart + lightTankCount;
                commanderStart = mediumTankStart + mediumTankCount;
                bossStart = commanderStart + commanderCount;
                turretStart = bossStart + bossCount;
                structureStart = turretStart + turretCount;
            }
        }
    }

    /**
     * Wraps to 100 rather than overflowing, so thresholds such as > 80 stay passed.
     */
    private static void tickTimer() {
        stateTimer = stateTimer < 32767 ? (short) (stateTimer + 1) : (short) 100;
    }

    /**
     * Turns the projectile into its explosion.
     *
     * @param n index of projectile
     */
    private void expireProjectile(int n) {
        // The explosion animation comes from the projectile kind; a negative entry means there is
        // none and the slot is freed at once.
        projectileSprite[n] = MissionGame.explosionAnimations[projectileKind[n]];
        projectileExploding[n] = true;
        projectileFlipped[n] = false;
        if (projectileSprite[n] >= 0) {
            projectileFrame[n] = 0;
            projectileTick[n] = -1;
        } else {
            projectileKind[n] = -1;
        }
        // Shell (kind 1) explosions hit a 70 x 38 px area, play sound 4 and vibrate; a shell
        // without an explosion animation has already been freed and skips this.
        if (projectileKind[n] == 1) {
            applySplashDamage(n, 35, 19);
            MissionGame.playTone((byte) 4, false, MissionGame.effectPriority);
            Settings.vibrate();
        }
    }

    /**
     * Clears keys, restarts the menu music unless leaving level select or the difficulty screen,
     * and hands control to the host's menu mode.
     */
    private void returnToMenu() {
        onKeyRelease(-9999);
        if (prevState != 13 && prevState != 19) {
            MissionGame.soundPriority = -1;
            MissionGame.playTone((byte) 0, false, MissionGame.musicPriority);
        }
        host.setMode((byte) MissionGame.mode_menu);
    }

    /**
     * Moves the plane flying over the view, or counts down to the next one.
     */
    private static void updatePlane() {
        // Flights move 6 px along one axis and 3 px along the other each frame and end once 10 px
        // past the view's far edge.
        if (planeActive) {
            if (planeDir == 0) {
                planeX += 6;
                planeY -= 3;
                planeActive = planeX <= 186 + cameraX;
            } else if (planeDir == 1) {
                planeX += 3;
                planeY += 6;
                planeActive = planeY <= 218 + cameraY;
            } else if (planeDir == 2) {
                planeX -= 3;
                planeY += 6;
                planeActive = planeY <= 218 + cameraY;
            } else if (planeDir == 3) {
                planeX -= 6;
                planeY -= 3;
                planeActive = planeX >= -10 + cameraX;
            }
            if (planeActive) {
                return;
            }
            // After a flight, 30 idle frames pass before the next roll.
            planeDir = 30;
        } else {
            // planeDir serves both as flight direction and as idle countdown. Reaching 0 while
            // idle means "pick now".
            if (planeDir == 0) {
                // A roll of 0 to 3, one chance in eight, launches from the matching edge; higher
                // rolls become the countdown, so 20 waits 20 frames.
                planeDir = (byte) GameView.random(32);
                if (planeDir < 4) {
                    if (planeDir == 0) {
                        planeX = cameraX - 10;
                        planeY = cameraY + 198;
                        planeSprite = 2;
                    } else if (planeDir == 1) {
                        planeX = cameraX + 10;
                        planeY = cameraY - 10;
                        planeSprite = 3;
                    } else if (planeDir == 2) {
                        planeX = cameraX + 166;
                        planeY = cameraY - 10;
                        planeSprite = 3;
                    } else if (planeDir == 3) {
                        planeX = cameraX + 186;
                        planeY = cameraY + 198;
                        planeSprite = 2;
                    }
                    planeActive = true;
                }
                return;
            }
            planeDir--;
        }
    }

    /**
     * Draws from prevState, so a newly requested state is drawn only after runFrame has entered
     * it. While loadRemaining is 0 or more, only the loading screen is shown.
     */
    @Override
    public final void drawTo(Canvas2D g) {
        if (loadRemaining >= 0) {
            g.reset();
            penY = 104 - MissionGame.spriteHeights[1] - 3;
            g.setColor(0);
            g.fillRect(0, penY, 176, MissionGame.spriteHeights[1] + 17);
            penY += 2;
            // Percent loaded, which is also the bar length in pixels inside the 104 px frame: 30
            // of 120 loaded draws 25 px.
            int percent = (MissionGame.resourceCount[missionIndex] - loadRemaining) * 100 / MissionGame.resourceCount[missionIndex];
            MissionGame.playerDefault.draw(g, 88, penY, percent != 100 ? "Loading... " + percent + "%" : "Finished", (byte) 1);
            penY += MissionGame.spriteHeights[1] + 2;
            g.reset();
            g.setColor(2436119);
            g.drawRect(35, penY, 106, 10);
            g.setColor(4674321);
            g.drawRect(36, ++penY, 104, 8);
            penX = 38;
            penY += 2;
            g.setColor(8159026);
            g.drawLine(penX, penY, penX + percent, penY);
            g.setColor(6644535);
            g.drawLine(penX, ++penY, penX + percent, penY);
            g.drawLine(penX, ++penY, penX + percent, penY);
            g.setColor(4802604);
            g.drawLine(penX, ++penY, penX + percent, penY);
            g.setColor(3749922);
            g.drawLine(penX, ++penY, penX + percent, penY);
            return;
        }
        switch (prevState) {
            case 0:
                return;
            case 1:
                renderBriefing(g);
                return;
            case 2:
            case 18:
                renderTerrain(g);
                // Highlights appear once the camera has arrived: target actors in the hostile
                // style beneath the actors, fixed goal zones in the other style on top of them.
                if (cameraX == cameraGoalX && cameraY == cameraGoalY) {
                    g.reset();
                    switch (missionIndex) {
                        case 1:
                            drawHighlight(g, actors[gatewayIndex].left - 6, actors[gatewayIndex].top - 6,
                                    actors[gatewayIndex].right - actors[gatewayIndex].left + 12, actors[gatewayIndex].bottom - actors[gatewayIndex].top + 12, true);
                            break;
                        case 3:
                            drawHighlight(g, actors[allyStart].left - 6, actors[allyStart].top - 6,
                                    actors[allyStart].right - actors[allyStart].left + 12, actors[allyStart].bottom - actors[allyStart].top + 12, true);
                            break;
                        case 4:
                            drawHighlight(g, actors[commanderStart].left - 6, actors[commanderStart].top - 6,
                                    actors[commanderStart].right - actors[commanderStart].left + 12, actors[commanderStart].bottom - actors[commanderStart].top + 12, true);
                            break;
                        case 5:
                            drawHighlight(g, actors[commanderStart].left - 6, actors[commanderStart].top - 6,
                                    actors[commanderStart].right - actors[commanderStart].left + 12, actors[commanderStart].bottom - actors[commanderStart].top + 12, true);
                            drawHighlight(g, actors[commanderStart + 1].left - 6, actors[commanderStart + 1].top - 6,
                                    actors[commanderStart + 1].right - actors[commanderStart + 1].left + 12, actors[commanderStart + 1].bottom - actors[commanderStart + 1].top + 12, true);
                            break;
                        case 6:
                            drawHighlight(g, actors[bossStart].left - 6, actors[bossStart].top - 6,
                                    actors[bossStart].right - actors[bossStart].left + 12, actors[bossStart].bottom - actors[bossStart].top + 12, true);
                            break;
                        default:
                            break;
                    }
                }
                renderActors(g);
                renderPickups(g);
                renderProjectiles(g);
                renderPlane(g);
                if (cameraX == cameraGoalX && cameraY == cameraGoalY) {
                    g.reset();
                    switch (missionIndex) {
                        case 0:
                            drawHighlight(g, 0, 126, 54, 126, false);
                            break;
                        case 2:
                            drawHighlight(g, 720, 828, 90, 90, false);
                            break;
                        case 3:
                            drawHighlight(g, 810, 36, 72, 144, false);
                            break;
                        default:
                            break;
                    }
                    g.setColor(2559499);
                    g.fillRect(0, 196, 176, 12);
                    penY = 198;
                    String hint = showFullHint ? missionHints[missionIndex] : "Destroy it.";
                    MissionGame.playerDefault.draw(g, 88, penY, hint, (byte) 1);
                    // x just right of the centred hint text, 88 + width / 2 + 4; the arrow bobs 0
                    // to 2 px.
                    penX = 176 - (176 - MissionGame.playerDefault.measure(hint) >> 1) + 4;
                    g.reset();
                    g.drawSprite(434, penX, penY + 1 + stateTimer % 6 / 2);
                    return;
                }
                break;
            case 3:
                renderTerrain(g);
                renderActors(g);
                renderPickups(g);
                renderProjectiles(g);
                renderPlane(g);
                drawDialogue(g);
                return;
            case 4:
                renderTerrain(g);
                renderActors(g);
                renderPickups(g);
                renderProjectiles(g);
                renderPlane(g);
                drawHealthBar(g);
                drawReloadBar(g);
                return;
            case 6:
                renderTerrain(g);
                renderActors(g);
                renderProjectiles(g);
                renderPlane(g);
                drawHealthBar(g);
                drawReloadBar(g);
                if (stateTimer > 10) {
                    drawMissionComplete(g);
                    return;
                }
                break;
            case 7:
                drawScore(g);
                return;
            case 8:
                renderTerrain(g);
                renderActors(g);
                renderProjectiles(g);
                renderPlane(g);
                drawHealthBar(g);
                drawReloadBar(g);
                drawGameOver(g);
                return;
            case 10:
                // The world behind the pause menu is redrawn only while stateTimer is 0; see
                // enterState.
                if (stateTimer == 0) {
                    renderTerrain(g);
                    renderActors(g);
                    renderPickups(g);
                    renderProjectiles(g);
                    drawHealthBar(g);
                    drawReloadBar(g);
                }
                drawPauseMenu(g);
                return;
            case 11:
                renderTerrain(g);
                renderActors(g);
                renderPlane(g);
                drawCredits(g);
                return;
            case 12:
                drawOptions(g);
                return;
            case 13:
                drawLevelSelect(g);
                return;
            case 14:
                drawNameEntry(g);
                return;
            case 15:
                drawPrologue(g);
                return;
            case 16:
                drawEpilogue(g);
                return;
            case 17:
                drawFinale(g);
                return;
            case 19:
                drawDifficulty(g);
                break;
            default:
                break;
        }
    }

    /**
     * Briefing page: backdrop, portrait, title bar with the mission number, clock, scroll bar, and
     * linesPerPage lines starting at scrollLine.
     */
    private void renderBriefing(Canvas2D g) {
        g.setColor(7764272);
        g.fillRect(0, 0, 176, 208);
        drawBackdrop(g);
        g.drawSprite(448, 176 - MissionGame.spriteWidths[448] - 14, 193 - MissionGame.spriteHeights[448]);
        drawFrame(g, MissionGame.fontGrey, "", (byte) 1, (byte) 1, stateTimer);
        g.drawSprite(458, -1, 5);
        g.drawSprite(457, 139, 5);
        g.drawSprite(454, 41, 12);
        g.setColor(10795264);
        g.drawRect(43 + MissionGame.spriteWidths[454], 12, 37, 20);
        MissionGame.drawClock(g, 45 + MissionGame.spriteWidths[454], 13);
        drawScrollBar(g, scrollLine, linesPerPage, textLines.length);
        penY = MissionGame.spriteHeights[461] + 2;
        MissionGame.fontGrey.draw(g, 88, penY, "MISSION 0" + (missionIndex + 1), (byte) 1);
        penY += MissionGame.spriteHeights[3] + 4;
        for (int line = scrollLine; line < textLines.length && line < scrollLine + linesPerPage; line++) {
            MissionGame.playerDefault.draw(g, MissionGame.spriteWidths[462] + 2, penY, textLines[line]);
            penY += MissionGame.spriteHeights[1] + 2;
        }
    }

    /**
     * Upper box for the "G:" speaker and lower box for "H:", each showing at most linesPerPage
     * lines; a box stays hidden until its speaker has talked. The arrow marks the current speaker
     * and bobs 0 to 3 px with (stateTimer & 6) >> 1.
     */
    private static void drawDialogue(Canvas2D g) {
        g.reset();
        if (textLines != null) {
            g.drawSprite(457, 16, 34);
            g.setColor(9472);
            g.fillRect(57, 37, 102, 32);
            g.setColor(328965);
            g.drawRect(57, 37, 102, 32);
            for (int i = 0; i < MissionGame.min(textLines.length, linesPerPage); i++) {
                MissionGame.playerDefault.draw(g, 60, 40 + (MissionGame.spriteHeights[1] * i + i), textLines[i]);
            }
        }
        g.reset();
        if (textLinesAlt != null) {
            g.drawSprite(458, 121, 142);
            g.setColor(9472);
            g.fillRect(16, 145, 102, 32);
            g.setColor(328965);
            g.drawRect(16, 145, 102, 32);
            for (int i = 0; i < MissionGame.min(textLinesAlt.length, linesPerPage); i++) {
                MissionGame.playerDefault.draw(g, 19, 148 + (MissionGame.spriteHeights[1] * i + i), textLinesAlt[i]);
            }
        }
        g.reset();
        int bob = (stateTimer & 6) >> 1;
        if (speakerIsGuide) {
            g.drawSprite(434, MissionGame.guideArrowX, MissionGame.guideArrowY + bob);
        } else {
            g.drawSprite(434, MissionGame.heroArrowX, MissionGame.heroArrowY + bob);
        }
    }

    /**
     * Banner: sprite 444 drawn above the centre line and with transform 2 below it, with sprites
     * 445 and 443 over them.
     */
    private static void drawMissionComplete(Canvas2D g) {
        if (stateTimer > 10) {
            g.reset();
            g.drawSprite(444, 176 - MissionGame.spriteWidths[444] >> 1, 104 - MissionGame.spriteHeights[444]);
            g.drawSpriteTransformed(444, 176 - MissionGame.spriteWidths[444] >> 1, 104, 2);
            g.drawSprite(445, 176 - MissionGame.spriteWidths[445] >> 1, 104 - MissionGame.spriteHeights[445] - 3);
            g.drawSprite(443, 176 - MissionGame.spriteWidths[443] >> 1, 107);
        }
    }

    /**
     * Failure title after 10 frames; after 20, a two-row menu reusing the pause entries Restart
     * and Back to Title on rows 1 and 3, the selected one drawn with sprite 436 and the selected
     * font.
     */
    private void drawGameOver(Canvas2D g) {
        if (stateTimer > 10) {
            g.reset();
            g.setColor(0);
            g.fillRect(0, 30, 176, MissionGame.spriteHeights[3] + 4);
            MissionGame.fontGrey.draw(g, 88, 32, "MISSION FAILED", (byte) 1);
        }
        if (stateTimer > 20) {
            drawMenuPanel(g, false);
            g.reset();
            if (scrollLine == 0) {
                g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[1] + 2);
                MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[1], pauseMenuItems[1]);
                g.reset();
                g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[3] + 2);
                MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[3], pauseMenuItems[4]);
            } else {
                g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[1] + 2);
                MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[1], pauseMenuItems[1]);
                g.reset();
                g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[3] + 2);
                MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[3], pauseMenuItems[4]);
            }
        }
    }

    /**
     * Score sheet: medal counts in a two-column grid, then the medal, health and time bonuses
     * right-aligned at x 161, and the total near the bottom.
     */
    private void drawScore(Canvas2D g) {
        g.setColor(2896396);
        g.fillRect(0, 0, 176, 208);
        drawBackdrop(g);
        drawFrame(g, MissionGame.fontGrey, "MISSION 0" + (missionIndex + 1), (byte) 1, (byte) 0, stateTimer);
        penY = MissionGame.spriteHeights[461] + 2;
        MissionGame.playerDefault.draw(g, 15, penY, "Score:");
        penY += MissionGame.spriteHeights[1] + 3;
        // Medals are laid out in two columns
        boolean leftColumn = true;
        // Small kills always take the left column; each later medal takes the other column, and
        // completing a row moves down 20 px.
        if (smallKills > 0) {
            g.drawSprite(352, 15, penY);
            MissionGame.playerDefault.draw(g, 40, penY, "x " + smallKills);
            leftColumn = false;
        }
        if (lightTankKills > 0) {
            g.drawSprite(464, leftColumn ? 15 : 75, penY);
            MissionGame.playerDefault.draw(g, leftColumn ? 40 : 100, penY, "x " + lightTankKills);
            leftColumn = !leftColumn;
            if (leftColumn) {
                penY += 20;
            }
        }
        if (mediumTankKills > 0) {
            g.drawSprite(467, leftColumn ? 15 : 75, penY);
            MissionGame.playerDefault.draw(g, leftColumn ? 40 : 100, penY, "x " + mediumTankKills);
            leftColumn = !leftColumn;
            if (leftColumn) {
                penY += 20;
            }
        }
        if (turretKills > 0) {
            g.drawSprite(463, leftColumn ? 15 : 75, penY);
            MissionGame.playerDefault.draw(g, leftColumn ? 40 : 100, penY, "x " + turretKills);
            leftColumn = !leftColumn;
            if (leftColumn) {
                penY += 20;
            }
        }
        if (commanderKills > 0) {
            g.drawSprite(466, leftColumn ? 15 : 75, penY);
            MissionGame.playerDefault.draw(g, leftColumn ? 40 : 100, penY, "x " + commanderKills);
            leftColumn = !leftColumn;
            if (leftColumn) {
                penY += 20;
            }
        }
        if (bossKills > 0) {
            g.drawSprite(465, leftColumn ? 15 : 75, penY);
            MissionGame.playerDefault.draw(g, leftColumn ? 40 : 100, penY, "x " + bossKills);
            leftColumn = !leftColumn;
            if (leftColumn) {
                penY += 20;
            }
        }
        g.setColor(16777215);
        penX = 161;
        // A half-filled last row still takes its 20 px.
        penY += leftColumn ? 0 : 20;
        penY += 3;
        MissionGame.playerDefault.draw(g, penX, penY, "+" + medalScore, (byte) 2);
        penY += MissionGame.spriteHeights[1] + 3;
        MissionGame.playerDefault.draw(g, 15, penY, "Health: " + actors[0].health * 100 / Actor.maxHealth + "%");
        MissionGame.playerDefault.draw(g, penX, penY, "+" + healthBonus, (byte) 2);
        penY += MissionGame.spriteHeights[1] + 3;
        // Time used as minutes:seconds from elapsedTicks / 6, seconds without a leading zero.
        MissionGame.playerDefault.draw(g, 15, penY, "Time Used: " + elapsedTicks / 6 / 60 + ":" + elapsedTicks / 6 % 60);
        MissionGame.playerDefault.draw(g, penX, penY, "+" + timeBonus, (byte) 2);
        penY = 208 - MissionGame.spriteHeights[MissionGame.res_small_font] - MissionGame.spriteHeights[MissionGame.res_soft_key_bar] - 10;
        MissionGame.playerDefault.draw(g, 15, penY, "Total Scores:");
        MissionGame.playerDefault.draw(g, 161, penY, Integer.toString(totalScore), (byte) 2);
    }

    /**
     * Five letters 9 px apart starting at x 63, with the score below.
     */
    private void drawNameEntry(Canvas2D g) {
        g.setColor(2896396);
        g.fillRect(0, 0, 176, 208);
        drawFrame(g, MissionGame.fontGrey, "MISSION 0" + (missionIndex + 1), (byte) 1, (byte) 0, stateTimer);
        penY = MissionGame.spriteHeights[461] + 2;
        MissionGame.playerDefault.draw(g, 88, penY, "Your Name: ", (byte) 1);
        penY = 104;
        penX = 63;
        for (int i = 0; i < 5; i++) {
            // The selected letter blinks
            if (stateTimer % 4 != 0 || scrollLine != i) {
                // The selected letter is hidden one frame in four.
                MissionGame.playerDefault.draw(g, penX, penY, "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]));
            }
            penX += 9;
        }
        penY = 156;
        MissionGame.playerDefault.draw(g, 88, penY, "Score:        " + totalScore, (byte) 1);
    }

    /**
     * Scroll phase on black, otherwise the world; then the 54 px letterbox bars, the caption or
     * closing bars for the current subStep, and the prompts.
     */
    private void drawPrologue(Canvas2D g) {
        if (subStep == 0) {
            g.reset();
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // Lines start at y 154 and move up 1.6 px per frame; a line is drawn only while below
            // the top bar, and drawing stops past y 154.
            penY = 154 - stateTimer * 16 / 10;
            for (int i = 0; i < textLines.length; i++) {
                if (penY + MissionGame.spriteHeights[1] > 54) {
                    MissionGame.playerDefault.draw(g, 88, penY, textLines[i], (byte) 1);
                }
                penY += MissionGame.spriteHeights[1] + 2;
                if (penY > 154) {
                    break;
                }
            }
        } else {
            renderTerrain(g);
            renderActors(g);
            renderProjectiles(g);
        }
        g.reset();
        g.setColor(0);
        g.fillRect(0, 0, 176, 54);
        g.fillRect(0, 154, 176, 54);
        switch (subStep) {
            case 1:
                drawCaption(g, 458, textLines);
                break;
            case 2:
                drawCaption(g, 458, textLines);
                break;
            case 3:
                drawCaption(g, 457, textLines);
                break;
            case 4:
                drawCaption(g, 457, textLines);
                break;
            case 10:
                drawCaption(g, 459, textLines);
                break;
            case 13:
                drawCaption(g, 458, textLines);
                break;
            case 14:
                // Closing bars grow 2 px per frame each, from y 54 and from y 154 toward the
                // middle.
                g.fillRect(0, 54, 176, stateTimer << 1);
                g.fillRect(0, 154 - stateTimer * 2, 176, stateTimer << 1);
                break;
            default:
                break;
        }
        drawPrompts(g);
    }

    /**
     * The world inside the letterbox, captions in subSteps 3 and 4, closing bars in 6.
     */
    private void drawEpilogue(Canvas2D g) {
        renderTerrain(g);
        renderActors(g);
        renderProjectiles(g);
        g.reset();
        g.setColor(0);
        g.fillRect(0, 0, 176, 54);
        g.fillRect(0, 154, 176, 54);
        switch (subStep) {
            case 3:
                drawCaption(g, 458, textLines);
                break;
            case 4:
                drawCaption(g, 457, textLines);
                break;
            case 6:
                g.fillRect(0, 54, 176, stateTimer << 1);
                g.fillRect(0, 154 - stateTimer * 2, 176, stateTimer << 1);
                break;
            default:
                break;
        }
        drawPrompts(g);
    }

    /**
     * Up to subStep 3, the letterboxed world with caption or closing bars; in 4 the closing text
     * scrolls at 0.6 px per frame between finaleTextTop and finaleTextBottom, with sprite 6
     * clipped above the text area; in 5 the sprite shows alone while a black band covers from
     * finaleTextTop + 4 px per frame down to finaleTextBottom.
     */
    private void drawFinale(Canvas2D g) {
        if (subStep < 4) {
            renderTerrain(g);
            renderActors(g);
            renderProjectiles(g);
            g.reset();
            g.setColor(0);
            g.fillRect(0, 0, 176, 54);
            g.fillRect(0, 154, 176, 54);
        }
        switch (subStep) {
            case 1:
            case 2:
                drawCaption(g, 457, textLines);
                break;
            case 3:
                g.fillRect(0, 54, 176, stateTimer << 1);
                g.fillRect(0, 154 - stateTimer * 2, 176, stateTimer << 1);
                break;
            case 4:
                g.reset();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                penY = MissionGame.finaleTextBottom - stateTimer * 6 / 10;
                for (int i = 0; i < textLines.length; i++) {
                    if (penY + MissionGame.spriteHeights[MissionGame.res_small_font] > MissionGame.finaleTextTop) {
                        MissionGame.playerDefault.draw(g, 88, penY, textLines[i], (byte) 1);
                    }
                    penY += MissionGame.spriteHeights[1] + 2;
                    if (penY > MissionGame.finaleTextBottom) {
                        break;
                    }
                }
                g.setClip(0, 0, 176, MissionGame.finaleTextTop);
                g.drawSprite(6, 176 - MissionGame.spriteWidths[6] >> 1, 208 - MissionGame.spriteHeights[6] >> 1);
                g.reset();
                g.drawLine(0, MissionGame.finaleTextTop, 176, MissionGame.finaleTextTop);
                g.drawLine(0, MissionGame.finaleTextTop + 1, 176, MissionGame.finaleTextTop + 1);
                g.fillRect(0, MissionGame.finaleTextBottom, 176, 11);
                break;
            case 5:
                g.reset();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawSprite(6, 176 - MissionGame.spriteWidths[6] >> 1, 208 - MissionGame.spriteHeights[6] >> 1);
                penY = MissionGame.finaleTextTop + stateTimer * 4;
                if (penY < MissionGame.finaleTextBottom) {
                    g.fillRect(0, penY, 176, MissionGame.finaleTextBottom - penY);
                }
                break;
            default:
                break;
        }
        if (subStep < 4) {
            drawPrompts(g);
        }
    }

    /**
     * Portrait at (5, 159) in the lower bar, lines from x 60, one font height plus 2 px apart.
     */
    private static void drawCaption(Canvas2D g, int portrait, String[] lines) {
        g.drawSprite(portrait, 5, 159);
        penY = 161;
        for (int i = 0; i < lines.length; i++) {
            MissionGame.playerDefault.draw(g, 60, penY, lines[i]);
            penY += MissionGame.spriteHeights[1] + 2;
        }
    }

    /**
     * Skip prompt at the top right while skipping is allowed, and the continue banner across the
     * middle after a pause.
     */
    private static void drawPrompts(Canvas2D g) {
        if (skipAllowed) {
            MissionGame.playerDefault.draw(g, 174, 2, "Press '0' to Skip", (byte) 2);
        }
        if (waitingForContinue) {
            g.setColor(2559499);
            g.reset();
            g.fillRect(0, 97, 176, 12);
            MissionGame.playerDefault.draw(g, 88, 99, "Press 5 Key To Continue", (byte) 1);
        }
    }

    /**
     * Each row gets sprite 436 and the selected font when it is at scrollLine, else sprite 435 and
     * the normal font.
     */
    private void drawPauseMenu(Canvas2D g) {
        drawMenuPanel(g, true);
        MissionGame.fontGrey.draw(g, MissionGame.menuTitleX, 55, "Paused");
        for (int i = 0; i < pauseMenuItems.length; i++) {
            g.reset();
            if (i == scrollLine) {
                g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 2);
                MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i], pauseMenuItems[i]);
            } else {
                g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 2);
                MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i], pauseMenuItems[i]);
            }
        }
    }

    /**
     * Draws a shrinking frame around an area of the map.
     */
    private static void drawHighlight(Canvas2D g, int x, int y, int width, int height, boolean hostile) {
        // inset runs 9, 8, ..., 1 and back to 9, so the rectangle widens by 2 px each frame and
        // snaps back every 9 frames. Three rings 1 px apart, the outermost in its own colour;
        // positions are map coordinates shifted by the camera.
        int inset = 9 - stateTimer % 9;
        g.reset();
        for (int ring = 0; ring < 3; ring++) {
            if (ring == 0) {
                g.setColor(hostile ? 6291456 : 24576);
            } else {
                g.setColor(hostile ? 16715792 : 1113872);
            }
            g.drawRect(x + inset + ring - cameraX, y + inset + ring - cameraY, width - (ring + inset) * 2, height - (ring + inset) * 2);
        }
    }

    private static void drawCredits(Canvas2D g) {
        // slide reaches 176 after 20 frames, matching the 20-frame slide phases in runCredits.
        // Each section is centred vertically at (208 - lines * (height + 2) - 3) / 2, the 3
        // covering the heading's larger gap.
        int slide = MissionGame.min(176 * stateTimer / 20, 176);
        switch (subStep) {
            case 0:
                return;
            case 1:
                penY = 208 - textLines.length * (MissionGame.spriteHeights[3] + 2) - 3 >> 1;
                // The heading slides in from the right (x 264 to 88) and the other lines from the
                // left (x -88 to 88).
                penX = 264 - slide;
                MissionGame.fontNormal.draw(g, penX, penY, textLines[0], (byte) 1);
                penY += MissionGame.spriteHeights[3] + 5;
                penX = 88 - (176 - slide);
                for (int i = 1; i < textLines.length; i++) {
                    MissionGame.fontNormal.draw(g, penX, penY, textLines[i], (byte) 1);
                    penY += MissionGame.spriteHeights[3] + 2;
                }
                return;
            case 2:
                penY = 208 - textLines.length * (MissionGame.spriteHeights[3] + 2) - 3 >> 1;
                MissionGame.fontSelected.draw(g, 88, penY, textLines[0], (byte) 1);
                penY += MissionGame.spriteHeights[3] + 5;
                for (int i = 1; i < textLines.length; i++) {
                    MissionGame.fontGrey.draw(g, 88, penY, textLines[i], (byte) 1);
                    penY += MissionGame.spriteHeights[3] + 2;
                }
                return;
            case 3:
                penY = 208 - textLines.length * (MissionGame.spriteHeights[3] + 2) - 3 >> 1;
                // Slide-out: the heading to the left, the other lines to the right.
                penX = 88 - slide;
                MissionGame.fontNormal.draw(g, penX, penY, textLines[0], (byte) 1);
                penY += MissionGame.spriteHeights[3] + 5;
                penX = 88 + slide;
                for (int i = 1; i < textLines.length; i++) {
                    MissionGame.fontNormal.draw(g, penX, penY, textLines[i], (byte) 1);
                    penY += MissionGame.spriteHeights[3] + 2;
                }
                return;
            case 4:
                g.reset();
                g.setColor(0);
                // Bars grow to (t * 208 / 20) >> 3 px each: 39 px at t = 30.
                penY = stateTimer * 208 / 20 >> 3;
                g.fillRect(0, 0, 176, penY);
                g.fillRect(0, 208 - penY, 176, penY);
                penY = 208 - textLines.length * (MissionGame.spriteHeights[3] + 2) - 3 >> 1;
                MissionGame.fontSelected.draw(g, 88, penY, textLines[0], (byte) 1);
                penY += MissionGame.spriteHeights[3] + 5;
                for (int i = 1; i < textLines.length; i++) {
                    MissionGame.fontGrey.draw(g, 88, penY, textLines[i], (byte) 1);
                    penY += MissionGame.spriteHeights[3] + 2;
                }
                return;
            case 5:
                g.reset();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                penY = 208 - textLines.length * (MissionGame.spriteHeights[3] + 2) - 3 >> 1;
                MissionGame.fontSelected.draw(g, 88, penY, textLines[0], (byte) 1);
                penY += MissionGame.spriteHeights[3] + 5;
                for (int i = 1; i < textLines.length; i++) {
                    MissionGame.fontGrey.draw(g, 88, penY, textLines[i], (byte) 1);
                    penY += MissionGame.spriteHeights[3] + 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two rows, Sound and Vibration, with their On or Off labels; the row at scrollLine uses
     * sprite 436 and the selected font.
     */
    private void drawOptions(Canvas2D g) {
        drawMenuPanel(g, true);
        g.reset();
        if (scrollLine == 0) {
            g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[1] + 2);
            MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[1], "Sound");
            MissionGame.fontSelected.draw(g, MissionGame.menuValueX, MissionGame.menuItemY[1], soundLabel);
            g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[3] + 2);
            MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[3], "Vibration");
            MissionGame.fontNormal.draw(g, MissionGame.menuValueX, MissionGame.menuItemY[3], vibrationLabel);
        } else {
            g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[1] + 2);
            MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[1], "Sound");
            MissionGame.fontNormal.draw(g, MissionGame.menuValueX, MissionGame.menuItemY[1], soundLabel);
            g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[3] + 2);
            MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[3], "Vibration");
            MissionGame.fontSelected.draw(g, MissionGame.menuValueX, MissionGame.menuItemY[3], vibrationLabel);
        }
    }

    /**
     * Shows a window of linesPerPage titles around the cursor, clamped to the seven missions: with
     * 4 lines, cursor 6 shows 3 to 6 and cursor 1 shows 0 to 3. The cursor row uses the selected
     * font, unlocked rows the grey font and locked rows the normal font; sprite 4 joins each
     * unlocked row to the next, bobbing under the highest unlocked one.
     */
    private static void drawLevelSelect(Canvas2D g) {
        g.reset();
        g.setColor(2896396);
        g.fillRect(0, 0, 176, 208);
        penY = MissionGame.spriteHeights[461] + 4;
        for (int mission = MissionGame.min(7 - linesPerPage, MissionGame.max(0, scrollLine - linesPerPage / 2));
             mission < MissionGame.min(7, MissionGame.max(0, scrollLine - linesPerPage / 2) + linesPerPage); mission++) {
            (mission == scrollLine ? MissionGame.fontSelected : mission > missionIndex ? MissionGame.fontNormal : MissionGame.fontGrey)
                    .draw(g, 88, penY, missionTitles[mission], (byte) 1);
            penY += MissionGame.spriteHeights[3] + 4;
            if (mission < 6) {
                if (mission < missionIndex) {
                    g.drawSpriteTransformed(4, 176 - MissionGame.spriteWidths[4] >> 1, penY, 2);
                } else if (mission == missionIndex) {
                    g.drawSpriteTransformed(4, 176 - MissionGame.spriteWidths[4] >> 1, penY - (stateTimer & 2) + 2, 2);
                }
            }
            penY += MissionGame.spriteHeights[4] + 4;
        }
        drawFrame(g, MissionGame.fontGrey, "Load Game", (byte) 1, (byte) 1, stateTimer);
    }

    /**
     * Same panel as drawMenuPanel but 10 px lower, with one row per difficulty.
     */
    private static void drawDifficulty(Canvas2D g) {
        g.setColor(2896396);
        g.fillRect(0, 0, 176, 208);
        drawFrame(g, MissionGame.fontGrey, "Difficulty", (byte) 1, (byte) 1, stateTimer);
        g.reset();
        g.drawSprite(446, MissionGame.menuPanelX, 60);
        g.setColor(2559499);
        g.fillRect(MissionGame.menuPanelX, MissionGame.menuPanelY + 10, MissionGame.spriteWidths[446], 74);
        g.drawLine(MissionGame.menuPanelX + 1, MissionGame.menuDividerY + 10, MissionGame.menuPanelX + MissionGame.spriteWidths[446] - 1, MissionGame.menuDividerY + 10);
        g.drawLine(MissionGame.menuPanelX + 2, MissionGame.menuDividerY + 11, MissionGame.menuPanelX + MissionGame.spriteWidths[446] - 2, MissionGame.menuDividerY + 11);
        for (int i = 0; i < difficultyCount; i++) {
            g.reset();
            if (i == difficultyIndex) {
                g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 12);
                MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i] + 10, difficultyNames[i]);
            } else {
                g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 12);
                MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i] + 10, difficultyNames[i]);
            }
        }
    }

    /**
     * Panel sprite, body fill and divider, and the bottom soft-key bar with Select, plus Back when
     * showBack is true.
     */
    static void drawMenuPanel(Canvas2D g, boolean showBack) {
        g.reset();
        g.drawSprite(446, MissionGame.menuPanelX, 50);
        g.setColor(2559499);
        g.fillRect(MissionGame.menuPanelX, MissionGame.menuPanelY, MissionGame.spriteWidths[446], 74);
        g.drawLine(MissionGame.menuPanelX + 1, MissionGame.menuDividerY, MissionGame.menuPanelX + MissionGame.spriteWidths[446] - 1, MissionGame.menuDividerY);
        g.drawLine(MissionGame.menuPanelX + 2, MissionGame.menuDividerY + 1, MissionGame.menuPanelX + MissionGame.spriteWidths[446] - 2, MissionGame.menuDividerY + 1);
        g.fillRect(0, 196, 176, 12);
        MissionGame.playerDefault.draw(g, 3, 198, "Select");
        if (showBack) {
            MissionGame.playerDefault.draw(g, 173, 198, "Back", (byte) 2);
        }
    }

    /**
     * Draws the title bar and the sliding soft key bar.
     */
    public static void drawFrame(Canvas2D g, GameFont font, String title, byte leftKey, byte rightKey, short timer) {
        g.reset();
        g.drawSprite(461, 0, 0);
        font.draw(g, 88, 18, title, (byte) 1);
        g.reset();
        g.setColor(0);
        penY = 208 - MissionGame.spriteHeights[MissionGame.res_soft_key_bar] - 2;
        g.fillRect(0, penY - 1, 176, MissionGame.spriteHeights[MissionGame.res_soft_key_bar] + 1);
        // Both soft-key bars slide in 4 px per frame from their edges; leftKey and rightKey 1 or 2
        // choose one of two icons, other values none. With a 60 px bar the left one sits at x -40
        // at timer 5 and is fully in at timer 15.
        penX = MissionGame.min(0, (timer << 2) - MissionGame.spriteWidths[MissionGame.res_soft_key_bar]);
        g.drawSprite(MissionGame.res_soft_key_bar, penX, penY);
        if (leftKey == 1) {
            g.drawSprite(452, penX + (MissionGame.softKeyWidth - MissionGame.spriteWidths[452]) / 2, penY + 3);
        } else if (leftKey == 2) {
            g.drawSprite(453, penX + (MissionGame.softKeyWidth - MissionGame.spriteWidths[453]) / 2, penY + 3);
        }
        penX = 176 - MissionGame.min(MissionGame.spriteWidths[MissionGame.res_soft_key_bar], timer << 2);
        g.drawSpriteTransformed(MissionGame.res_soft_key_bar, penX, penY, 1);
        if (rightKey == 1) {
            g.drawSprite(450, penX + MissionGame.softKeyOffset + (MissionGame.softKeyWidth - MissionGame.spriteWidths[450]) / 2, penY + 3);
        } else if (rightKey == 2) {
            g.drawSprite(451, penX + MissionGame.softKeyOffset + (MissionGame.softKeyWidth - MissionGame.spriteWidths[451]) / 2, penY + 3);
        }
    }

    /**
     * Drawn only when total exceeds pageSize: a strip along the right edge, an up arrow unless
     * first is 0, and a down arrow while lines remain below the page.
     */
    public static void drawScrollBar(Canvas2D g, int first, byte pageSize, int total) {
        g.reset();
        if (total > pageSize) {
            g.setColor(9935156);
            g.fillRect(176 - MissionGame.spriteWidths[462] - 1, MissionGame.spriteHeights[461], MissionGame.spriteWidths[462] + 1,
                    208 - MissionGame.spriteHeights[461] - 1 - MissionGame.spriteHeights[MissionGame.res_soft_key_bar]);
            if (first != 0) {
                g.drawSprite(462, 176 - MissionGame.spriteWidths[462], MissionGame.spriteHeights[461] + 1);
            }
            if (first < total - pageSize) {
                g.drawSprite(456, 176 - MissionGame.spriteWidths[462], 208 - MissionGame.spriteHeights[MissionGame.res_soft_key_bar] - MissionGame.spriteHeights[456] - 2);
            }
        }
    }

    /**
     * Tiles sprite 447 over the screen below the title bar.
     */
    private static void drawBackdrop(Canvas2D g) {
        penX = 0;
        for (penY = MissionGame.spriteHeights[461]; penY < 208; penY += MissionGame.spriteHeights[447]) {
            while (penX < 176) {
                g.drawSprite(447, penX, penY);
                penX += MissionGame.spriteWidths[447];
            }
            penX = 0;
        }
    }

    private static void renderTerrain(Canvas2D g) {
        // Ground pass: the cell window reaches 3 columns left and 1 row above the view's top-left
        // cell, and 2 cells past the 10 x 12 cells the view spans, clamped to the map.
        tileStartCol = MissionGame.max(tileCol - 3, 0);
        tileStartRow = MissionGame.max(tileRow - 1, 0);
        tileEndCol = MissionGame.min(10 + tileCol + 2, MissionGame.stageWidth[MissionGame.missionStage[missionIndex]]);
        tileEndRow = MissionGame.min(12 + tileRow + 2, MissionGame.stageHeight[MissionGame.missionStage[missionIndex]]);
        tileIndexBase = tileStartRow * MissionGame.stageWidth[MissionGame.missionStage[missionIndex]];
        // Background sprite 125 means a flat fill; any other is tiled in steps of sprite 162's
        // size, starting at -(camera mod 36).
        if (MissionGame.backgroundSprite[missionIndex] == 125) {
            g.reset();
            g.setColor(7368816);
            g.fillRect(0, 0, 176, 208);
        } else {
            penX = -(drawX % 36);
            int startY = -(drawY % 36);
            g.reset();
            while (penX < 176) {
                for (penY = startY; penY < 208; penY += MissionGame.spriteHeights[162]) {
                    g.drawSprite(MissionGame.backgroundSprite[missionIndex], penX, penY);
                }
                penX += MissionGame.spriteWidths[162];
            }
        }
        int startX = tileStartCol * 18 - drawX;
        penY = tileStartRow * 18 - drawY;
        g.reset();
        for (int row = tileStartRow; row < tileEndRow; row++) {
            penX = startX;
            for (int col = tileStartCol; col < tileEndCol; col++) {
                byte tile;
                if ((tile = tileMap[tileIndexBase + col]) > -1) {
                    if (tileFlags[tile] == 0) {
                        // Static tiles left of or above the view's top-left cell are drawn only
                        // for sprite 125; animated tiles (flag 3) there only for ids 131 and up.
                        if (col >= tileCol && row >= tileRow || tileTypes[tile] == 125) {
                            g.drawSprite(tileTypes[tile], penX, penY);
                        }
                    } else if (tileFlags[tile] == 3 && (col >= tileCol && row >= tileRow || tileTypes[tile] >= 131)) {
                        MissionGame.drawAnimated(g, tileTypes[tile], penX, penY, 0);
                        g.reset();
                    }
                }
                penX += 18;
            }
            penY += 18;
            tileIndexBase += MissionGame.stageWidth[MissionGame.missionStage[missionIndex]];
        }
    }

    /**
     * Draws the actors interleaved with the object layer, row by row.
     */
    private static void renderActors(Canvas2D g) {
        // State-8 actors (other than type 30) are drawn first, beneath all scenery.
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].aiState == 8 && allActors[i].typeId != 30) {
                allActors[i].draw(g, drawX, drawY);
            }
        }
        // The object pass starts at the view's top-left cell and reaches 5 cells past the 10 x 12
        // view.
        tileStartCol = tileCol;
        tileStartRow = tileRow;
        tileEndCol = MissionGame.min(10 + tileStartCol + 5, MissionGame.stageWidth[MissionGame.missionStage[missionIndex]]);
        tileEndRow = MissionGame.min(12 + tileStartRow + 5, MissionGame.stageHeight[MissionGame.missionStage[missionIndex]]);
        tileIndexBase = tileStartRow * MissionGame.stageWidth[MissionGame.missionStage[missionIndex]];
        penY = tileStartRow * 18 - drawY;
        int startX = tileStartCol * 18 - drawX;
        int nextActor = 0;
        for (int row = tileStartRow; row < tileEndRow; row++) {
            penX = startX;
            // Before each object row, draws the actors whose screen y is above that row's top
            // edge, so objects in lower rows are drawn over them. This relies on allActors being
            // in y order; nextActor carries on where the previous row stopped.
            for (int i = nextActor; i < allActors.length && allActors[i].posY - drawY < penY; i++) {
                if (allActors[i].aiState != 8 || allActors[i].typeId == 30) {
                    g.reset();
                    allActors[i].draw(g, drawX, drawY);
                }
                nextActor++;
            }
            for (int col = tileStartCol; col < tileEndCol; col++) {
                byte tile;
                if ((tile = mapTiles[tileIndexBase + col]) > -1) {
                    g.reset();
                    // Flag 9 tiles are composites drawn with an offset and, by compositeKind, as a
                    // still sprite (0) or an animation (3); they are skipped when the offset
                    // origin lies past the screen's right or bottom edge.
                    if (mapTileFlags[tile] == 9) {
                        int x = penX + MissionGame.compositeOffsetX[mapTileIds[tile]];
                        int y = penY + MissionGame.compositeOffsetY[mapTileIds[tile]];
                        if (x <= 176 && y <= 208) {
                            if (MissionGame.compositeKind[mapTileIds[tile]] == 0) {
                                g.drawSprite(MissionGame.compositeSprite[mapTileIds[tile]], x, y);
                            } else if (MissionGame.compositeKind[mapTileIds[tile]] == 3) {
                                MissionGame.drawAnimated(g, MissionGame.compositeSprite[mapTileIds[tile]], x, y, 0);
                            }
                        }
                    } else {
                        g.drawSprite(mapTileIds[tile], penX, penY);
                    }
                }
                penX += 18;
            }
            penY += 18;
            tileIndexBase += MissionGame.stageWidth[MissionGame.missionStage[missionIndex]];
        }
        // Actors below the last object row are drawn last.
        for (int i = nextActor; i < allActors.length; i++) {
            allActors[i].draw(g, drawX, drawY);
        }
    }

    /**
     * Visible pickups at map position minus the camera; unlike other world sprites they do not
     * take the shake offset.
     */
    private static void renderPickups(Canvas2D g) {
        for (int i = 0; i < pickupType.length; i++) {
            if (pickupType[i] >= 0 && pickupVisible[i]) {
                MissionGame.drawAnimationFrame(g, MissionGame.pickupAnimations[pickupType[i]], pickupFrame[i], pickupX[i] - cameraX, pickupY[i] - cameraY, 0);
            }
        }
    }

    /**
     * Live slots with an animation, drawn flipped for directions 7 to 11.
     */
    private static void renderProjectiles(Canvas2D g) {
        for (int i = 0; i < projectileKind.length; i++) {
            if (projectileKind[i] >= 0 && projectileSprite[i] >= 0) {
                MissionGame.drawAnimationFrame(g, projectileSprite[i], projectileFrame[i], projectileX[i] - drawX, projectileY[i] - drawY, projectileFlipped[i] ? 1 : 0);
            }
        }
    }

    /**
     * Transform 2 for flight directions 0 and 1.
     */
    private static void renderPlane(Canvas2D g) {
        g.reset();
        if (planeActive) {
            MissionGame.drawAnimated(g, planeSprite, planeX - drawX, planeY - drawY, planeDir < 2 ? 2 : 0);
        }
    }

    /**
     * The HUD panel slides down with hudOffset; weapon icon for level 1 or for 2 and above; bar of
     * healthBarWidth, hidden on odd blink counts. The blink counts down here, once per drawn
     * frame.
     */
    private void drawHealthBar(Canvas2D g) {
        g.reset();
        g.drawSprite(440, 0, 0 + hudOffset);
        if (weaponLevel == 1) {
            g.drawSprite(441, 23, 2);
        } else if (weaponLevel >= 2) {
            g.drawSprite(442, 23, 2);
        }
        if (healthBlink > 0) {
            healthBlink--;
        }
        if ((healthBlink & 1) == 0) {
            g.drawSpriteRegion(439, 62, 4 + hudOffset, healthBarWidth, MissionGame.spriteHeights[439], 0, 0);
        }
    }

    /**
     * The gauge slides up with -hudOffset; the bar of reloadBarWidth follows the same blink rule
     * as the health bar.
     */
    private static void drawReloadBar(Canvas2D g) {
        g.reset();
        g.drawSprite(437, MissionGame.gaugeX, MissionGame.gaugeY - hudOffset);
        if (reloadBlink > 0) {
            reloadBlink--;
        }
        if ((reloadBlink & 1) == 0) {
            g.drawSpriteRegion(438, MissionGame.gaugeBarX, MissionGame.gaugeBarY - hudOffset, reloadBarWidth, MissionGame.spriteHeights[438], 0, 0);
        }
    }

    /**
     * Maps key codes to flags: 1 and 50 up, 2 and 52 left, 5 and 54 right, 6 and 56 down, 20 and
     * 53 fire, 21 OK, 22 Back, and 48, 49, 51, 55, 57 the number keys 0, 1, 3, 7 and 9 (character
     * codes '0' to '9').
     */
    @Override
    public final void onKeyPress(int keyCode) {
        // Key presses closer than 100 ms are ignored
        if (System.currentTimeMillis() >= nextInputTime) {
            switch (keyCode) {
                case 1:
                case 50:
                    keyUp = true;
                    break;
                case 2:
                case 52:
                    keyLeft = true;
                    break;
                case 5:
                case 54:
                    keyRight = true;
                    break;
                case 6:
                case 56:
                    keyDown = true;
                    break;
                case 20:
                case 53:
                    keyFire = true;
                    break;
                case 21:
                    keyOk = true;
                    break;
                case 22:
                    keyBack = true;
                    break;
                case 48:
                    key0 = true;
                    break;
                case 49:
                    key1 = true;
                    break;
                case 51:
                    key3 = true;
                    break;
                case 55:
                    key7 = true;
                    break;
                case 57:
                    key9 = true;
                    break;
                default:
                    break;
            }
            // Any accepted key, even an unmapped one, blocks all keys for the next 100 ms.
            nextInputTime = 100L + System.currentTimeMillis();
        }
    }

    /**
     * Releases one key, or all of them for -9999 and -9998.
     */
    @Override
    public final void onKeyRelease(int keyCode) {
        switch (keyCode) {
            case -9999:
            case -9998:
                keyUp = false;
                keyDown = false;
                keyLeft = false;
                keyRight = false;
                keyFire = false;
                keyOk = false;
                keyBack = false;
                key1 = false;
                key3 = false;
                key0 = false;
                key7 = false;
            // The bulk release falls through here so key9 is cleared as well.
            case 57:
                key9 = false;
                break;
            case 1:
            case 50:
                keyUp = false;
                return;
            case 2:
            case 52:
                keyLeft = false;
                return;
            case 5:
            case 54:
                keyRight = false;
                return;
            case 6:
            case 56:
                keyDown = false;
                return;
            case 20:
            case 53:
                keyFire = false;
                return;
            case 21:
                keyOk = false;
                return;
            case 22:
                keyBack = false;
                return;
            case 48:
                key0 = false;
                return;
            case 49:
                key1 = false;
                return;
            case 51:
                key3 = false;
                return;
            case 55:
                key7 = false;
                return;
            default:
                break;
        }
    }

    /**
     * Inclusive test on both axes: edges that only touch count as overlap, so spans [0, 10] and
     * [10, 20] overlap.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        boolean overlapX = false;
        boolean overlapY = false;
        // True when an end of either span lies within the other.
        if (left1 >= left2 && left1 <= right2 || right1 >= left2 && right1 <= right2 || left2 >= left1 && left2 <= right1 || right2 >= left1 && right2 <= right1) {
            overlapX = true;
        }
        if (top1 >= top2 && top1 <= bottom2 || bottom1 >= top2 && bottom1 <= bottom2 || top2 >= top1 && top2 <= bottom1 || bottom2 >= top1 && bottom2 <= bottom1) {
            overlapY = true;
        }
        return overlapX && overlapY;
    }

    /**
     * Takes the first free slot; with all 20 in use the shot is dropped.
     */
    public static void spawnProjectile(byte kind, int x, int y, short direction, boolean enemyFired) {
        for (int i = 0; i < projectileKind.length; i++) {
            if (projectileKind[i] < 0) {
                projectileKind[i] = kind;
                projectileX[i] = x;
                projectileY[i] = y;
                projectileDirection[i] = direction;
                // Directions 7 to 11 point left and are drawn flipped.
                projectileFlipped[i] = direction > 6;
                projectileEnemyFired[i] = enemyFired;
                projectileExploding[i] = false;
                switch (kind) {
                    case 0:
                        projectileSprite[i] = MissionGame.bulletAnimations[direction];
                        break;
                    case 1:
                        projectileSprite[i] = MissionGame.shellAnimations[direction];
                        break;
                    case 2:
                        projectileSprite[i] = 42;
                        break;
                    case 3:
                        projectileSprite[i] = 43;
                        break;
                    case 4:
                        projectileSprite[i] = 44;
                        break;
                    case 5:
                        projectileSprite[i] = 45;
                        break;
                    default:
                        break;
                }
                projectileFrame[i] = 0;
                projectileTick[i] = -1;
                projectileAccum[i] = 0;
                return;
            }
        }
    }

    /**
     * Takes the first of the 10 free slots; the pickup is dropped when all are taken.
     */
    public static void spawnPickup(byte type, int x, int y) {
        for (int i = 0; i < pickupType.length; i++) {
            if (pickupType[i] < 0) {
                pickupType[i] = type;
                pickupX[i] = x;
                pickupY[i] = y;
                pickupFrame[i] = 0;
                pickupTick[i] = -1;
                return;
            }
        }
    }

    /**
     * Returns the first index from 1 whose tanTable entry is at least target; past the table it
     * returns 0 for a zero target and 90 otherwise.
     */
    private static byte findAngleIndex(int target) {
        for (byte i = 1; i < MissionGame.tanTable.length; i++) {
            if (target <= MissionGame.tanTable[i]) {
                return i;
            }
        }
        if (target == 0) {
            return 0;
        }
        return 90;
    }

    /**
     * Any angle is folded into 0..360. The quarter table is mirrored, and the result is negated
     * from 180 on. Exactly 360 is not folded and uses -sineTable[0].
     */
    public static int sinOf(int angle) {
        while (angle > 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        // For example, 100 degrees reads sineTable[80] and 200 degrees gives -sineTable[20].
        if (angle < 90) {
            return MissionGame.sineTable[angle];
        }
        if (angle < 180) {
            return MissionGame.sineTable[180 - angle];
        }
        if (angle < 270) {
            return -MissionGame.sineTable[angle - 180];
        }
        return -MissionGame.sineTable[360 - angle];
    }
}
