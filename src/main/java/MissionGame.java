/*
 * Drives a game canvas with ten numbered screens and holds the static tables everything else draws
 * from. Class initialisation reads sprite animation frames and sprite sizes from the /x resource
 * and stage data from /v. These go into fixed-size flat arrays addressed by running start indices,
 * and layout positions are then derived from the sprite sizes, so the reads must come first.
 * Construction loads high scores, the unlocked mission and difficulty from record stores, seeding
 * each store with defaults when it is absent, and then setMode builds and updates the first
 * screen. The static helpers draw, step and measure animation frames through the same start-index
 * arrays, sharing the playback state in animSegment and animTick and the result buffer
 * scratchInts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class MissionGame extends GameView {
	/**
	 * Each mode number is also an index into screens, which holds ten entries, so a mode outside 0
	 * to 9 makes setMode throw.
	 */
	public static final int mode_title = 0;
	public static final int mode_select1 = 1;
	public static final int mode_select2 = 2;
	public static final int mode_menu = 3;
	public static final int mode_load = 4;
	public static final int mode_game = 5;
	public static final int mode_gameover = 6;
	public static final int mode_highscore = 7;
	public static final int mode_mission = 8;
	public static final int mode_mission_title = 9;
	
	/**
	 * How MissionScene starts: 0 new game, 1 load game, 2 resume; 3 once a mission is left for the
	 * main menu, which then lists Resume.
	 */
	public byte missionStart;
	
	/**
	 * Per-character advance widths for the small font, indexed in the same order as smallCharset.
	 */
	public static final byte[] smallFontWidths = {
		 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,   5, 5, 5, 5, 5, 5, 5, 5, 5, 5,  5, 5, 5, 5, 5, 5, 5, 5, 5, 5,   5, 3, 5, 5, 1, 3, 4, 1, 7, 5,  5, 5, 5, 4, 5, 3, 5, 5,
		 5, 5, 5, 5, 5, 3, 5, 5,   5, 5, 5, 5, 5, 5, 2, 1, 1, 1, 5, 2, 2, 2, 7, 7, 7,  7, 4, 4
	};
	
	public static final char[] smallCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/ ".toCharArray();
	
	/**
	 * Per-character advance widths for the large font, indexed in the same order as largeCharset.
	 */
	public static final byte[] largeFontWidths = {
		7, 6, 6, 6, 5, 5, 6, 6, 2, 4, 7, 4, 8, 6, 6,   5, 6, 6, 5, 6, 6, 7, 9, 5, 6, 6,   5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 6, 2, 8, 5, 5, 5,   5, 4, 5, 4, 5, 7, 9, 5, 6, 5,   4, 5, 5, 7, 6, 6, 5, 5, 6, 6,   2, 2, 6, 2, 2, 2, 9, 3, 3, 4
	};

	public static final char[] largeCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890,.?!:;&() ".toCharArray();
	
	public static final short res_small_font = 1;
	
	public static final short res_menu_header = 446;
	
	public static final short res_soft_key_bar = 449;
	
	public static final short res_blinker = 460;
	
	/**
	 * Slot count for scores and names and the number of records kept in the HighScore store; names
	 * is built with exactly this many entries.
	 */
	private byte scores_num = 7;
	
	public short[] scores;
	public String[] names;
	
	/**
	 * Persisted as the single byte of record 1 in the Mission store; the default 0 is what a first
	 * run writes.
	 */
	public byte unlockedMission;
	public byte difficulty;
	/**
	 * Width and height for each of 468 sprite ids, filled from /x; most layout constants in the
	 * static block read them.
	 */
	public static final short[] spriteWidths = new short[468];
	public static final short[] spriteHeights = new short[468];
	/**
	 * Entries 0 to 90 inclusive, hence 91 slots; tanTable pairs entry i with entry 90 - i.
	 */
	public static final short[] sineTable = new short[91];
	public static final short[] resourceRanges = new short[208];
	public static final short[] resourceRangeStart = new short[12];
	public static final short[] resourceCount = new short[11];
	public static final byte[] flagTableP = new byte[11];
	public static final short[] frameOriginX = new short[135];
	public static final short[] frameWidth = new short[135];
	public static final short[] frameHeight = new short[135];
	/**
	 * One entry per animation frame plus a closing sentinel, so frameStartIndex[id + 1] -
	 * frameStartIndex[id] gives the segment count of frame id.
	 */
	public static final short[] frameStartIndex = new short[136];
	/**
	 * First piece index of each segment; the extra last slot holds the running total, so the next
	 * entry always ends a segment's range, the final segment included.
	 */
	public static final short[] pieceStart = new short[655];
	/**
	 * Same layout as pieceStart, but for the hitbox parts read per segment.
	 */
	public static final short[] partStartIndex = new short[655];
	/**
	 * Ticks a segment lasts before advanceFrame or advanceAnimation moves to a neighbouring
	 * segment.
	 */
	public static final byte[] segmentDuration = new byte[654];
	public static final byte[] partOffsetX = new byte[159];
	public static final byte[] partOffsetY = new byte[159];
	public static final byte[] partWidth = new byte[159];
	public static final byte[] partHeight = new byte[159];
	public static final byte[] frameAnchorX = new byte[135];
	public static final byte[] frameAnchorY = new byte[135];
	/**
	 * Five parallel arrays for sprite pieces, indexed by the running piece position that
	 * pieceStart points into.
	 */
	public static final byte[] pieceKind = new byte[1280];
	public static final short[] pieceSprite = new short[1280];
	public static final byte[] pieceX = new byte[1280];
	public static final byte[] pieceY = new byte[1280];
	public static final byte[] pieceFlip = new byte[1280];
	/**
	 * Entry levelIndx marks the first path point of that level in compositeKind, compositeSprite,
	 * compositeOffsetX and compositeOffsetY.
	 */
	public static final short[] levelStart = new short[119];
	public static final byte[] compositeKind = new byte[118];
	public static final short[] compositeSprite = new short[118];
	public static final byte[] compositeOffsetX = new byte[118];
	public static final byte[] compositeOffsetY = new byte[118];
	public static final short[] tileStart = new short[10];
	public static final byte[] tileCount = new byte[10];
	public static final byte[] tileKind = new byte[27];
	public static final boolean[] tileSolid = new boolean[27];
	public static final short[] tileIndex = new short[27];
	public static final byte[][] tileRows = new byte[6][];
	public static final short[][] tileRuns = new short[21][];
	public static final byte[][] tileRunCount = new byte[21][];
	public static final byte[][] tileFill = new byte[21][];
	public static final byte[] stageId = new byte[10];
	public static final short[] stageWidth = new short[10];
	public static final short[] stageHeight = new short[10];
	public static final short[] stageScrollX = new short[10];
	public static final short[] stageScrollY = new short[10];
	public static final byte[] stageFlag = new byte[10];
	public static final short[] stageTimer = new short[10];
	/**
	 * Current tick and segment for each frame id; advanceAnimation writes them and drawAnimated
	 * reads the segment, so every caller drawing an id this way shares one playback position.
	 */
	public static final byte[] animTick = new byte[135];
	public static final int[] animSegment = new int[135];
	/**
	 * Ticks added per advance; a tick count that reaches a segment's duration carries the surplus
	 * into the next segment.
	 */
	private static int animSpeed = 1;
	/**
	 * frameBounds returns this same array on each call, so its values must be copied before the
	 * next call overwrites them.
	 */
	public static final int[] scratchInts = new int[4];
	public static final GameFont playerDefault = new GameFont((short) 1, smallFontWidths, (byte) 9, smallCharset);
	public static final GameFont fontNormal = new GameFont((short) 3, largeFontWidths, (byte) 12, largeCharset);
	public static final GameFont fontSelected = new GameFont((short) 468, largeFontWidths, (byte) 12, largeCharset);
	public static final GameFont fontGrey = new GameFont((short) 469, largeFontWidths, (byte) 12, largeCharset);
	/**
	 * Filled in the static block from sineTable with 15 fractional bits, so a ratio of exactly 1
	 * is stored as 32768.
	 */
	public static final int[] tanTable = new int[90];
	public static final short briefingWidth;
	public static final short briefingHeight;
	public static final byte briefingLines;
	public static final int softKeyOffset;
	public static final int softKeyWidth;
	public static final int levelSelectLines;
	public static final int panelX;
	public static final int panelY;
	public static final int panelWidth;
	public static final int panelHeight;
	public static final int panelLines;
	public static final short dialogueWidth;
	public static final byte dialogueLines;
	public static final int guideArrowX;
	public static final int guideArrowY;
	public static final int heroArrowX;
	public static final int heroArrowY;
	public static final int finaleTextBottom;
	public static final int finaleTextTop;
	public static final byte[] missionStage;
	public static final short[] backgroundSprite;
	public static final byte[] mapCollision;
	public static final byte[] mapGround;
	public static final byte[] mapObjects;
	public static final short[] animatedTiles;
	/**
	 * Countdown lowered by tickCounter and refilled once it drops below zero.
	 */
	public static byte idleCounter;
	public static final byte[] playerBodyAnimations;
	public static final byte[] gunAnimations;
	public static final byte[] tankBodyAnimations;
	public static final byte[] heavyBodyAnimations;
	public static final byte[] firingAnimations;
	public static final byte[] heavyFiringAnimations;
	public static final byte[] chaserBodyAnimations;
	public static final byte[] turretFiringAnimations;
	public static final byte[] buildingAnimations;
	public static final byte[] bulletAnimations;
	public static final byte[] shellAnimations;
	public static final short[] explosionAnimations;
	public static final byte[] pickupAnimations;
	public static final int gaugeX;
	public static final int gaugeY;
	public static final int gaugeBarX;
	public static final int gaugeBarY;
	public static final int menuPanelX;
	public static final int menuCursorX;
	public static final int menuTextX;
	public static final int menuTitleX;
	public static final int menuValueX;
	public static final int[] menuItemY;
	public static final int menuPanelY;
	public static final int menuDividerY;
	/**
	 * playTone ignores requests whose priority is below this value and raises it to each accepted
	 * priority.
	 */
	public static byte soundPriority;
	public static byte effectPriority;
	public static byte musicPriority;
	
	static {
		// Must run before everything below: the layout values read spriteWidths and spriteHeights,
		// and tanTable reads sineTable, all of which this call fills.
		loadSpriteData();
		
		// Tile -1 with true reads every stage and the whole path section, so nothing is skipped.
		loadLevelData(-1, true);
		
		// fixed-point ratios of mirrored table entries
		for (int i = 0; i < tanTable.length; i++) {
			// For example, sine entries 8000 and 16000 give (8000 << 15) / 16000 = 16384, half of
			// the 32768 that stands for 1. The loop stops at 89, so the divisor index runs from 90
			// down to 1.
			tanTable[i] = (sineTable[i] << 15) / sineTable[90 - i];
		}
		
		playerDefault.attr = -1;
		fontNormal.attr = -1;
		fontSelected.attr = -1;
		fontGrey.attr = -1;
		
		scrollOffset = 0;
		scrollFlag = true;
		
		// For example, if sprite 462 is 10 wide, the width is 176 - 20 - 4 = 152.
		briefingWidth = (short) (176 - spriteWidths[462] * 2 - 4);
		briefingHeight = (short) (208 - spriteHeights[461] - spriteHeights[res_soft_key_bar] - 1 - spriteHeights[3]);
		// Each line takes the small font height plus 2 pixels; with a height of 9 and a
		// briefingHeight of 110, 110 / 11 gives 10 lines.
		briefingLines = (byte) (briefingHeight / (spriteHeights[res_small_font] + 2));
		// The shift takes a quarter of the soft key bar width, and softKeyWidth keeps the rest; a
		// width of 40 gives 10 and 30.
		softKeyOffset = spriteWidths[res_soft_key_bar] >> 2;
		softKeyWidth = spriteWidths[res_soft_key_bar] - softKeyOffset;
		// One row spans two stacked sprite heights plus 8 pixels; integer division drops any
		// partial row.
		levelSelectLines = (208 - spriteHeights[461] - spriteHeights[res_soft_key_bar] - 4) / (spriteHeights[3] + spriteHeights[4] + 8);
		panelX = spriteWidths[462] + 2;
		panelY = spriteHeights[461] + 2;
		panelWidth = 176 - panelX * 2;
		panelHeight = 208 - panelY - spriteHeights[res_soft_key_bar] - 1;
		// Panel lines are spaced by the small font height plus 5, a wider pitch than briefing
		// lines.
		panelLines = panelHeight / (spriteHeights[res_small_font] + 5);
		dialogueWidth = (short) (94 - spriteWidths[434]);
		// Integer division: a font height of 9 fits 3 lines in 27 pixels, and a height of 10 fits
		// only 2.
		dialogueLines = (byte) (27 / spriteHeights[res_small_font]);
		guideArrowX = 159 - spriteWidths[434] - 2;
		guideArrowY = 66 - spriteHeights[434] - 2;
		heroArrowX = 118 - spriteWidths[434] - 2;
		heroArrowY = 174 - spriteHeights[434] - 2;
		finaleTextBottom = 104 + spriteHeights[6] / 2;
		// Three small-font lines, each the font height plus 2, stacked upward from
		// finaleTextBottom.
		finaleTextTop = finaleTextBottom - (spriteHeights[res_small_font] + 2) * 3;

		missionStage = new byte[] { 0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9 };
		backgroundSprite = new short[] { 125, 162, 163, 163, 162, 163, 125, 125, 163, 125, 162 };
		mapCollision = new byte[] { 0, 1, 2, 2, 3, 4, 5, -1, -1, -1, -1 };
		mapGround = new byte[] { 0, 2, 4, 5, 7, 9, 11, 13, 15, 17, 19 };
		mapObjects = new byte[] { 1, 3, 6, 6, 8, 10, 12, 14, 16, 18, 20 };
		animatedTiles = new short[] { 10, 5, 4, 6, 7, 8, 9, 11, 12, 13, 2, 3 };
		idleCounter = 15;
		
		playerBodyAnimations = new byte[] { 58, 59, 60, 61, 62, 63, 64, 63, 62, 61, 60, 59 };
		gunAnimations = new byte[] { 65, 66, 67, 68, 69, 70, 71, 70, 69, 68, 67, 66 };
		tankBodyAnimations = new byte[] { 89, 90, 91, 92, 93, 94, 95, 94, 93, 92, 91, 90 };
		heavyBodyAnimations = new byte[] { 98, 99, 100, 101, 102, 103, 104, 103, 102, 101, 100, 99 };
		firingAnimations = new byte[] { 107, 108, 109, 110, 111, 112, 113, 112, 111, 110, 109, 108 };
		heavyFiringAnimations = new byte[] { 118, 119, 120, 121, 122, 123, 124, 123, 122, 121, 120, 119 };
		chaserBodyAnimations = new byte[] { 81, 82, -1, 83, -1, 84, 85, 84, -1, 83, -1, 82 };
		turretFiringAnimations = new byte[] { 49, 50, 51, 52, 53, 54, 55, 54, 53, 52, 51, 50 };
		buildingAnimations = new byte[] { 78, 77, 79 };
		bulletAnimations = new byte[] { 26, 27, 28, 29, 30, 31, 32, 31, 30, 29, 28, 27 };
		shellAnimations = new byte[] { 34, 35, 36, 37, 38, 39, 40, 39, 38, 37, 36, 35 };
		explosionAnimations = new short[] { 33, 41, 33, 33, 33, 33, 128 };
		pickupAnimations = new byte[] { 75, 76 };
		
		gaugeX = 176 - spriteWidths[437];
		gaugeY = 208 - spriteHeights[437];
		gaugeBarX = gaugeX + 10;
		gaugeBarY = 208 - spriteHeights[438] - 2;
		// Subtraction binds tighter than the shift, so this is (176 - width) / 2; a header 100
		// wide gives 38.
		menuPanelX = 176 - spriteWidths[res_menu_header] >> 1;
		menuCursorX = menuPanelX + 2;
		menuTextX = menuPanelX + 10;
		menuTitleX = menuPanelX + 18;
		menuValueX = menuPanelX + 80;
		menuItemY = new int[] { 71, 85, 99, 113, 127 };
		menuPanelY = 50 + spriteHeights[res_menu_header];
		menuDividerY = menuPanelY + 74;
		
		
		soundPriority = 0;
		effectPriority = 0;
		musicPriority = 1;
	}
	
	
	
	private static short globalTimer;
	private static short scrollOffset;
	private static boolean scrollFlag;

	
	
	public MissionGame(MIDlet midlet, byte startMode, short scrW, short scrH) {
		super(midlet, scrW, scrH);
		// scores and names must exist before loadHighScores, which overwrites or stores them slot
		// by slot.
		scores = new short[scores_num];
		names = new String[] { "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous" };
		
		// Set before loadDifficulty, so a first run seeds the DiffLv store with 1 rather than 0.
		difficulty = 1;
		loadHighScores();
		loadMission();
		loadDifficulty();
		// Ten slots, one per mode constant; setMode fills a slot when its mode is entered.
		screens = new GameState[10];
		frameMillis = 100;
		// Comes last because setMode already calls update on the screen it builds, and all saved
		// data must be loaded by then.
		setMode(startMode);
		setActive(true);
	}
	
	public final synchronized void setMode(byte mode) {
		currentMode = mode;
		// screens are only rebuilt while missionStart is not 2
		if(missionStart != 2) {
			switch(mode) {
			case mode_title :
			case mode_select1 :
			case mode_select2 :
			case mode_menu :
			case mode_load :
			case mode_game :
			case mode_gameover :
			case mode_highscore :
				// A new ModeScreen is built on every entry, so returning to a mode starts from a
				// fresh screen rather than the earlier one.
				screens[mode] = new ModeScreen(this);
				break;
			case mode_mission :
			case mode_mission_title :
				// Entering either 8 or 9 replaces both slots with one new MissionScene, so both
				// modes update the same object.
				screens[mode_mission] = new MissionScene(this);
				screens[mode_mission_title] = screens[mode_mission];
				break;
			}
		}
		// Runs even when missionStart is 2, so it then reuses whatever screen was built earlier for this
		// mode.
		screens[mode].update();
	}
	
	private void loadMission() {
		try {
			if(RecordStore.exists("Mission")) {
				// Only the first byte of record 1 is read; an empty or missing record raises an
				// exception that the catch absorbs, keeping the default.
				unlockedMission = RecordStore.read("Mission", 1)[0];
			} else {
				RecordStore.create("Mission");
				// Adding the current value creates record 1, which saveMission later overwrites in
				// place.
				RecordStore.add("Mission", new byte[] { unlockedMission });
			}
		} catch (Exception e) {
			
		}
	}
	
	public static void saveMission(byte mission) {
		try {
			// Only the store changes; the unlockedMission field of an instance is not updated
			// here, and any failure is swallowed.
			RecordStore.write("Mission", 1, new byte[] { mission });
		} catch (Exception e) {
			
		}
	}
	
	private void loadDifficulty() {
		try {
			if(RecordStore.exists("DiffLv")) {
				difficulty = RecordStore.read("DiffLv", 1)[0];
			} else {
				RecordStore.create("DiffLv");
				RecordStore.add("DiffLv", new byte[] { difficulty });
			}
		} catch (Exception e) {
			
		}
	}
	
	public final void setDifficulty(byte difficulty) {
		// The field is set before the write, so a failed write still changes the in-memory
		// difficulty for this session.
		this.difficulty = difficulty;
		try {
			RecordStore.write("DiffLv", 1, new byte[] { difficulty });
		} catch (Exception e) {
			
		}
	}
	
	private void loadHighScores() {
		if(RecordStore.exists("HighScore")) {
			for(int i = 0; i < scores_num; i++) {
				try {
					// Record i + 1 holds slot i as a UTF name followed by a short score; a record
					// that fails to read leaves that slot at its defaults of Anonymous and 0.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStore.read("HighScore", i + 1)));
					names[i] = dis.readUTF();
					scores[i] = dis.readShort();
				} catch (Exception e) {
					
				}
			}
		} else {
			RecordStore.create("HighScore");
			// A first run writes the default slots in order, so records 1 to 7 match slots 0 to 6
			// for later writes by setHighScore.
			for(int i = 0; i < scores_num; i++) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(names[i]);
					dos.writeShort(scores[i]);
					RecordStore.add("HighScore", baos.toByteArray());
					baos.close();
					dos.flush();
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	public final boolean isHighScore(byte mission, short score) {
		// Strictly greater: equalling the stored score for that mission does not count, and
		// mission must be 0 to 6.
		if(score > scores[mission]) {
			return true;
		}
		return false;
	}
	
	public final void setHighScore(byte mission, String name, short score) {
		names[mission] = name;
		scores[mission] = score;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(names[mission]);
			dos.writeShort(scores[mission]);
			// Overwrites record mission + 1, the numbering loadHighScores uses, with the same
			// name-then-score layout.
			RecordStore.write("HighScore", mission + 1, baos.toByteArray());
			baos.close();
			dos.flush();
		} catch (Exception e) {
			
		}
	}
	
	private static void loadSpriteData() {
		// Every read below is sequential, so the order of the loops is the resource's format;
		// changing one loop shifts every later field.
		DataInputStream dio = RecordStore.openResource("/x");
		try {
			short segmentIndx = 0;
			short pieceIndx = 0;
			short partIndx = 0;
			
			for(int i = 0; i < 135; i++) {
				frameOriginX[i] = dio.readShort();
				frameWidth[i] = dio.readShort();
				frameHeight[i] = dio.readShort();
				frameAnchorX[i] = dio.readByte();
				frameAnchorY[i] = dio.readByte();
				short segments = dio.readShort();
				frameStartIndex[i] = segmentIndx;
				short parts = 0, pieces = 0;
				// Each segment records its duration, its hitbox parts and its sprite pieces, appended
				// to flat arrays with running start indices.
				for(int seg = 0; seg < segments; seg++) {
					// Indexes start at segmentIndx, the running total of earlier frames' segments,
					// so frame i's segments follow frame i - 1's without gaps.
					segmentDuration[segmentIndx + seg] = dio.readByte();
					partStartIndex[segmentIndx + seg] = partIndx;
					parts = dio.readShort();
					for(int pt = 0; pt < parts; pt++) {
						partOffsetX[partIndx + pt] = dio.readByte();
						partOffsetY[partIndx + pt] = dio.readByte();
						partWidth[partIndx + pt] = dio.readByte();
				        partHeight[partIndx + pt] = dio.readByte();
					}
					partIndx += parts;
					pieces = dio.readShort();
					pieceStart[segmentIndx + seg] = pieceIndx;
					for(int s = 0; s < pieces; s++) {
						pieceKind[pieceIndx + s] = dio.readByte();
						pieceSprite[pieceIndx + s] = dio.readShort();
						pieceX[pieceIndx + s] = dio.readByte();
						pieceY[pieceIndx + s] = dio.readByte();
						pieceFlip[pieceIndx + s] = dio.readByte();
					}
					pieceIndx += pieces;
				}
				segmentIndx += segments;
			}
			// Closing sentinels let range lookups use the next entry as the end bound for the last
			// frame and segment; 654 is the total segment count the arrays are sized for.
			frameStartIndex[135] = segmentIndx;
			pieceStart[654] = pieceIndx;
			partStartIndex[654] = partIndx;
			
			for (int i = 0; i < 468; i++) {
				spriteWidths[i] = dio.readShort();
			}
			
			for (int i = 0; i < 468; i++) {
				spriteHeights[i] = dio.readShort();
			}
			
			for (int i = 0; i < sineTable.length; i++) {
				sineTable[i] = dio.readShort();
			}
			
			for (int i = 0; i < resourceRanges.length; i++) {
				resourceRanges[i] = dio.readShort();
			}
			
			for (int i = 0; i < resourceRangeStart.length; i++) {
				resourceRangeStart[i] = dio.readShort();
			}
			
			for (int i = 0; i < resourceCount.length; i++) {
				resourceCount[i] = dio.readShort();
			}
			
			for (int i = 0; i < flagTableP.length; i++) {
				flagTableP[i] = dio.readByte();
			}
			
			dio.close();
		} catch (Exception e) {
			
		}
	}
	
	private static void loadLevelData(int tile, boolean tilePathsToo) {
		DataInputStream dis = RecordStore.openResource("/v");
		try {
			// The first int is read and dropped; the second is the byte length of the path
			// section, followed by one byte length per stage.
			dis.readInt();
			int dataLength = dis.readInt();
			int[] dataLengthTile = new int[10];
			for(int i = 0; i < 10; i++) {
				dataLengthTile[i] = dis.readInt();
			}
			
			if(!tilePathsToo) {
				// Without tile paths the whole path section is skipped by its stored length,
				// leaving levelStart and the composite arrays untouched.
				dis.skip(dataLength);
			} else {
				int levelPathPointIndx = 0;
				int pi = 0;
				for(int levelIndx = 0; levelIndx < 118; levelIndx++) {
					// Start index for this level, after which pi path points are appended; a level
					// with pi 0 gets the same start as the next one.
					levelStart[levelIndx] = (short) levelPathPointIndx;
					pi = dis.readShort();
					for(int i = 0; i < pi; i++) {
						compositeKind[levelPathPointIndx + i] = dis.readByte();
						compositeSprite[levelPathPointIndx + i] = dis.readShort();
						compositeOffsetX[levelPathPointIndx + i] = dis.readByte();
						compositeOffsetY[levelPathPointIndx + i] = dis.readByte();
					}
					levelPathPointIndx += pi;
				}
				levelStart[118] = 118;
			}
			
			// Running position in the tile arrays; when one stage is loaded alone, skipped stages
			// add nothing, so its entries start at 0.
			short tilesIndx = 0;
			int cr;
			for(int levelIndx = 0; levelIndx < 10; levelIndx++) {
				if(tile != -1 && tile != levelIndx) {
					// Skipping by the stored byte length keeps the stream aligned on the next
					// stage.
					dis.skip(dataLengthTile[levelIndx]);
					continue;
				}
				stageId[levelIndx] = dis.readByte();
				stageWidth[levelIndx] = dis.readShort();
				stageHeight[levelIndx] = dis.readShort();
				stageScrollX[levelIndx] = dis.readShort();
				stageScrollY[levelIndx] = dis.readShort();
				stageFlag[levelIndx] = dis.readByte();
				stageTimer[levelIndx] = dis.readShort();
				
				int w = stageWidth[levelIndx];
				int h = stageHeight[levelIndx];
				// Cell count of the stage grid; each decoder below keeps reading until z cells are
				// filled.
				int z = w * h;
				
				tileStart[levelIndx] = tilesIndx;
				int tc = dis.readShort();
				tileCount[levelIndx] = (byte) tc;
				for(int i = 0; i < tc; i++) {
					byte kind = tileKind[tilesIndx + i] = dis.readByte();
					boolean solid = tileSolid[tilesIndx + i] = dis.readByte() == 1;
					int tId = tileIndex[tilesIndx + i] = dis.readShort();
					
					if(kind == 2) {
						// For example, bytes 3 then -2 produce 1, 1, 1, 0, 0; a zero byte adds no
						// cells.
						tileRows[tId] = new byte[z];
						// run-length: the sign gives the value (1 or 0), the magnitude the run length
						cr = 0;
						do {
							byte b = dis.readByte();
							boolean signMarker = b >= 0;
							int count = signMarker ? b : -b;
							for(int j = 0; j < count; j++) {
								tileRows[tId][cr++] = (byte) (signMarker ? 1 : 0);
							}
						} while(cr < z);
					}
					if(kind == 0 && solid) {
						int runs = dis.readShort();
						tileRunCount[tId] = new byte[runs];
						tileRuns[tId] = new short[runs];
						for(int r = 0; r < runs; r++) {
							tileRunCount[tId][r] = dis.readByte();
							tileRuns[tId][r] = dis.readShort();
						}
						// negative: run of empty cells, positive: one value, zero: counted run of one value
						cr = 0;
						// For example, -3 writes three -1 cells, 5 writes one cell of 4, and 0, 4,
						// 2 writes four cells of 1; each stored value is one above the value kept.
						tileFill[tId] = new byte[z];
						do {
							byte num = dis.readByte();
							if(num < 0) {
								int amount = num * -1;
								for(int r = 0; r < amount; r++) {
									tileFill[tId][cr++] = -1;
								}
							} else if(num > 0) {
								tileFill[tId][cr++] = (byte) (num - 1);
							} else {
								int amount = dis.readByte();
								byte dir = (byte) (dis.readByte() - 1);
								for(int r = 0; r < amount; r++) {
									tileFill[tId][cr++] = dir;
								}
							}
						} while(cr < z);
					}
				}
				
				tilesIndx += tc;
				// A single requested stage ends the read here, leaving later stage data unread.
				if(levelIndx == tile) break;
			}
			
			dis.close();
		} catch (Exception e) {
			
		}
	}
	
	public static void drawAnimated(Canvas2D g, int id, int x, int y, int flip) {
		// Draws frame id at the segment advanceAnimation last stored, not one chosen by the
		// caller.
		drawAnimationFrame(g, id, animSegment[id], x, y, flip);
	}
	
	/**
	 * transform 0 draws as is, 1 mirrors horizontally and 2 mirrors vertically. Anchors and
	 * offsets are reflected inside the frame box, and the per-piece flip is combined with XOR.
	 */
	public static void drawAnimationFrame(Canvas2D g, int id, int subId, int x, int y, int transform) {
		// For example, with w 20, anchorX 5 becomes 14 when mirrored, so the anchor stays at the
		// same spot of the flipped image.
		int w = frameWidth[id];
		int h = frameHeight[id];
		int tx = 0;
		int ty = 0;
		int anchorX = frameAnchorX[id];
		int anchorY = frameAnchorY[id];
		if(transform == 1) {
			anchorX = w - anchorX - 1;
		} else if(transform == 2) {
			anchorY = h - anchorY - 1;
		}
		int sc = frameStartIndex[id];
		// subId picks a segment; its pieces run from its pieceStart up to the next segment's
		// start, exclusive.
		int cs = pieceStart[sc + subId];
		int css = pieceStart[sc + subId + 1];
		for(int i = cs; i < css; i++) {
			int spriteId = pieceSprite[i];
			int sw = spriteWidths[spriteId];
			int sh = spriteHeights[spriteId];
			if(transform == 0) {
				tx = pieceX[i];
				ty = pieceY[i];
			} else if(transform == 1) {
				// Mirroring moves a piece's right edge to where its left edge was: w 20, pieceX 3
				// and sprite width 5 give tx 12.
				tx = w - pieceX[i] - sw;
				ty = pieceY[i];
			} else if(transform == 2) {
				tx = pieceX[i];
				ty = h - pieceY[i] - sh;
			}
			// Each piece is offset so that the frame's anchor lands at x, y.
			g.drawSpriteRegion(spriteId, tx - anchorX + x, ty - anchorY + y, sw, sh, 0, 0, pieceFlip[i] ^ transform);
		}
	}
	
	public static boolean isLastFrame(int id, int segment, int frame) {
		int offs = frameStartIndex[id];
		int count = frameStartIndex[id + 1] - offs;
		byte cs = segmentDuration[offs + segment];
		// True only on the final segment of frame id once frame reaches its duration minus 1; with
		// duration 4 that is frame 3 of the last segment.
		if(segment == count - 1 && frame >= cs - 1) return true;
		return false;
	}
	
	public static void advanceFrame(int id, int segment, int frame, boolean forward, byte[] ret) {
		int offs = frameStartIndex[id];
		int count = frameStartIndex[id + 1] - offs;
		byte cs = segmentDuration[offs + segment];
		// For example, with animSpeed 1, duration 3 and frame 2, the frame becomes 0 and the
		// segment changes; with frame 1 it just becomes 2.
		if(frame + animSpeed >= cs) {
			frame += animSpeed - cs;
			// forward true steps the segment index down by one with wraparound, since adding count
			// - 1 modulo count subtracts one, and false steps up; with count 4, segment 0 goes to
			// 3 or 1.
			segment = (segment + (forward ? count - 1 : 1)) % count;
		} else {
			frame += animSpeed;
		}
		// Results go to ret, which needs at least two slots; the caller's own segment and frame
		// values are not changed.
		ret[0] = (byte) segment;
		ret[1] = (byte) frame;
	}
	
	public static int[] frameBounds(int id, int segment, int frame, int x, int y, int transform) {
		// The segment's hitbox parts lie between its partStartIndex and the next one, and frame
		// then selects a part within that range.
		int elementId = partStartIndex[frameStartIndex[id] + segment];
		int elementN = partStartIndex[frameStartIndex[id] + segment + 1];
		int p = elementId + frame;
		// A segment with no parts yields a 1 by 1 box with its corner at x, y.
		if(elementId == elementN) {
			scratchInts[0] = x;
			scratchInts[1] = y;
			scratchInts[2] = x + 1;
			scratchInts[3] = y + 1;
		} else {
			if(transform == 0) {
				scratchInts[0] = x - frameAnchorX[id] + partOffsetX[p];
				scratchInts[1] = y - frameAnchorY[id] + partOffsetY[p];
			} else if(transform == 1) {
				// Mirrored horizontally, offset and anchor are reflected about x: anchor 5, offset
				// 2 and width 4 at x 100 give a box from 99 to 103 instead of 97 to 101.
				scratchInts[0] = x - partWidth[p] + frameAnchorX[id] - partOffsetX[p];
				scratchInts[1] = y - frameAnchorY[id] + partOffsetY[p];
			} else if(transform == 2) {
				scratchInts[0] = x - frameAnchorX[id] + partOffsetX[p];
				scratchInts[1] = y - partHeight[p] + frameAnchorY[id] - partOffsetY[p];
			}
			scratchInts[2] = scratchInts[0] + partWidth[p];
			scratchInts[3] = scratchInts[1] + partHeight[p];
		}
		return scratchInts;
	}
	
	/**
	 * Same stepping rule as advanceFrame, but the segment and tick for id are kept in animSegment
	 * and animTick rather than returned.
	 */
	public static void advanceAnimation(int id, boolean forward) {
		int cc = animSegment[id];
		int ca = animTick[id];
		int offs = frameStartIndex[id];
		int count = frameStartIndex[id + 1] - offs;
		byte cs = segmentDuration[offs + cc];
		if(ca + animSpeed >= cs) {
			ca += animSpeed - cs;
			cc = (cc + (forward ? count - 1 : 1)) % count;
		} else {
			ca += animSpeed;
		}
		animSegment[id] = cc;
		animTick[id] = (byte) ca;
	}
	
	public static void drawClock(Canvas2D g, int rx, int ry) {
		// The blinker sprite is drawn only during the first half of each scroll cycle, while
		// updateTimer keeps scrollFlag set.
		if(scrollFlag) {
			g.drawSprite(res_blinker, rx + 2, ry + 12);
		}
		// Shows a 10 by 18 window of sprite 455, moved right by scrollOffset with the source
		// shifted left by the same amount.
		g.drawSpriteWindow(455, rx + scrollOffset, ry, 10, 18, -scrollOffset, 0);
		g.reset();
	}
	
	public static void updateTimer() {
		// Each call moves the scroll by 3; with sprite 455 30 wide, scrollFlag holds for offsets
		// below 15, and the offset and globalTimer return to 0 on reaching 30.
		globalTimer++;
		scrollOffset += 3;
		scrollFlag = scrollOffset < spriteWidths[455] >> 1;
		if(scrollOffset >= spriteWidths[455]) {
			scrollOffset = 0;
			globalTimer = 0;
		}
	}
	
	public static void tickCounter() {
		// Counts down once per call; on passing below zero it reloads with random(8) plus 4.
		idleCounter--;
		if(idleCounter < 0) {
			idleCounter = (byte) (random(8) + 4);
		}
	}
	
	public static void playTone(byte tone, boolean loop, byte priority) {
		// Equal priority passes; a request is dropped only when its priority is below the level
		// already reached.
		if(priority < soundPriority) return;
		soundPriority = priority;
		Settings.playSound(tone, loop);
	}
	
	public static int abs(int x) {
		// Negating Integer.MIN_VALUE overflows, so that input comes back negative.
		return x >= 0 ? x : -x;
	}
	
	public static int max(int a, int b) {
		// On a tie, max returns a and min returns b.
		return a >= b ? a : b;
	}
	
	public static int min(int a, int b) {
		return a >= b ? b : a;
	}
}
