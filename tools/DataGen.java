import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DataGen: writes the game's two binary resources, x (animations, sprite sizes, tables) and v
 * (composite objects and the ten stages), in exactly the order MissionGame.loadSpriteData and
 * MissionGame.loadLevelData read them with DataInputStream. Not game code (Java 17).
 *
 * Run from the project root: java tools/DataGen.java src/main/resources
 */
public class DataGen {
    /**
     * These totals must match what loadSpriteData reads: animation ids 0..134, 654 segments,
     * sprite ids 0..467.
     */
    static final int ANIMS = 135, SEGMENTS = 654, SPRITES = 468;

    /**
     * Named animations: first id, last id, part (1: a hitbox part the size of the box), piece
     * sprite, box and piece size, then one duration per segment. Every other id is a spare of one
     * empty segment, and id 134 pads the segment total to 654.
     */
    static final int[][] ANIM = {
        { 2, 3, 0, 200, 24, 2, 2 },           // plane
        { 4, 13, 0, 140, 18, 3, 3 },          // animated map tiles, pieces 140..159, anchor 0,0
        { 26, 32, 1, 201, 4, 1 },             // bullet per heading
        { 33, 33, 0, 202, 12, 1, 1, 1 },      // small explosion
        { 34, 40, 1, 203, 6, 1 },             // shell per heading
        { 41, 41, 0, 204, 40, 2, 2, 2, 2 },   // shell blast
        { 42, 45, 1, 205, 5, 1 },             // enemy shots
        { 46, 46, 0, 206, 24, 2, 2, 2, 2 },   // actor explosion
        { 47, 47, 0, 207, 16, 1 },            // tank wreck
        { 48, 48, 0, 208, 20, 1 },            // rubble
        { 49, 55, 0, 209, 12, 10, 1, 30 },    // turret firing: aim, shot, cooldown
        { 57, 57, 1, 210, 18, 1 },            // turret base
        { 58, 64, 1, 211, 16, 2, 2 },         // player and ally body
        { 65, 71, 0, 212, 12, 1 },            // gun
        { 75, 75, 1, 213, 12, 3, 3 },         // repair pickup
        { 76, 76, 1, 214, 12, 3, 3 },         // weapon pickup
        { 77, 77, 1, 215, 32, 1 },            // building 51
        { 78, 78, 1, 216, 32, 1 },            // building 50
        { 79, 79, 1, 217, 34, 1 },            // gateway
        { 81, 85, 1, 218, 12, 1, 1 },         // chaser body
        { 89, 95, 1, 219, 16, 2, 2 },         // light and medium body
        { 98, 104, 1, 220, 20, 2, 2 },        // commander and boss body
        { 107, 113, 0, 221, 12, 1, 10 },      // gun firing: shot, cooldown
        { 118, 124, 0, 222, 14, 1, 10 },      // big gun firing
        { 128, 128, 0, 223, 16, 1, 1, 1 },    // explosion of kind 6
    };

    /** Interface sprites 434..467: width, height. */
    static final int[] UI = { 7, 7, 8, 8, 8, 8, 60, 14, 44, 6, 40, 6, 110, 14, 10, 10, 10, 10, 120, 16, 140, 30, 120, 20,
        120, 16, 16, 16, 60, 40, 60, 14, 30, 8, 30, 8, 30, 8, 30, 8, 16, 16, 30, 18, 8, 8, 40, 40, 40, 40, 40, 40, 6, 4,
        176, 30, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 };

    // Sums of MissionGame.smallFontWidths and largeFontWidths (the font strips 1 and 3).
    static final int SMALL_FONT_WIDTH = 346, LARGE_FONT_WIDTH = 371;

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        Files.write(dir.resolve("x"), spriteData());
        Files.write(dir.resolve("v"), levelData());
    }

    static byte[] spriteData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] byId = new int[ANIMS][];
        // Every id from first to last shares its row; the rows for 4..13 give each tile its own
        // pieces, from 140 + (id - 4) * 2 (id 13: 158, 159).
        for (int[] row : ANIM) {
            for (int id = row[0]; id <= row[1]; id++) {
                byId[id] = row;
            }
        }
        int total = 0, segments = 0, parts = 0, pieces = 0;
        for (int id = 0; id < ANIMS; id++) {
            // A named row has length - 5 segments, a spare has 1; the spare id 134 later takes the
            // remainder.
            total += byId[id] == null ? 1 : byId[id].length - 5;
        }
        short[] w = new short[SPRITES], h = new short[SPRITES];
        for (int id = 0; id < SPRITES; id++) {
            // Sizes default to 16 for ids 200..433 and 18 otherwise; the animations and the lines
            // below override them.
            w[id] = h[id] = (short) (id >= 200 && id < 434 || id == 352 ? 16 : 18);
        }
        for (int id = 0; id < ANIMS; id++) {
            int[] a = byId[id];
            if (a == null) {
                // spare: empty box, empty segments (the last one pads the total)
                int n = id == ANIMS - 1 ? SEGMENTS - total + 1 : 1;
                // 8 bytes: three shorts, then two anchor bytes.
                out.write(new byte[8]); // originX, width, height, anchorX, anchorY
                out.writeShort(n);
                for (int s = 0; s < n; s++) {
                    // Each empty segment is 5 bytes: a duration byte and two zero counts.
                    out.write(new byte[] { 1, 0, 0, 0, 0 }); // duration 1, no part, no piece
                }
                segments += n;
                continue;
            }
            // Map tiles anchor at their corner, the rest at their centre: a 24 px plane anchors at
            // 12, 12.
            int size = a[4], anchor = id >= 4 && id <= 13 ? 0 : size / 2, n = a.length - 5;
            out.writeShort(0);
            out.writeShort(size);
            out.writeShort(size);
            out.writeByte(anchor);
            out.writeByte(anchor);
            out.writeShort(n);
            for (int s = 0; s < n; s++) {
                // A segment is a duration byte, a part count, the hitbox (0, 0, size, size) if
                // there is a part, a piece count of 1, then the piece; sizes must fit a byte.
                out.writeByte(a[5 + s]);
                out.writeShort(a[2]);
                if (a[2] == 1) {
                    out.write(new byte[] { 0, 0, (byte) size, (byte) size });
                }
                int sprite = id >= 4 && id <= 13 ? a[3] + (id - 4) * 2 + s : a[3];
                w[sprite] = h[sprite] = (short) size;
                out.writeShort(1);
                out.writeByte(0);
                out.writeShort(sprite);
                out.write(new byte[] { 0, 0, 0 });
                parts += a[2];
                pieces++;
            }
            segments += n;
        }
        // Generation stops, and no file is written, unless the segments total exactly 654 and the
        // parts and pieces stay within 159 and 1280.
        check(segments == SEGMENTS && parts <= 159 && pieces <= 1280, "animation totals");
        System.out.println("x: " + segments + " segments, " + parts + " parts, " + pieces + " pieces");
        // A font strip's width is the sum of its glyph widths.
        w[1] = SMALL_FONT_WIDTH;
        h[1] = 9;
        w[3] = LARGE_FONT_WIDTH;
        h[3] = 12;
        w[4] = 11;
        h[4] = 7;
        w[6] = 120;
        h[6] = 60;
        w[162] = h[162] = w[163] = h[163] = 36;
        // 68 values, 34 pairs, fill sprite ids 434..467, the last of the 468.
        for (int i = 0; i < UI.length / 2; i++) {
            w[434 + i] = (short) UI[2 * i];
            h[434 + i] = (short) UI[2 * i + 1];
        }
        // All 468 widths, then all 468 heights.
        for (short v : w) out.writeShort(v);
        for (short v : h) out.writeShort(v);
        // Sines for 0 to 90 degrees in 1024ths, 91 shorts; sin 30 degrees is 512.
        for (int i = 0; i <= 90; i++) {
            out.writeShort((int) Math.round(1024 * Math.sin(Math.toRadians(i))));
        }
        // Each mission's loading screen loads one range, sprite ids 0..433.
        for (int i = 0; i < 208; i++) {
            // Eleven pairs of 0 and 433, one for each of the eleven mission entries, then zeros up
            // to 208 shorts.
            out.writeShort(i < 22 && i % 2 == 1 ? 433 : 0);
        }
        for (int m = 0; m <= 11; m++) {
            // Twelve bounds, 0 to 22, two shorts apart.
            out.writeShort(2 * m);
        }
        for (int m = 0; m < 11; m++) {
            out.writeShort(434);
        }
        out.write(new byte[11]);
        return bytes.toByteArray();
    }

    // missionStage, mapCollision, mapGround, mapObjects as in MissionGame.
    static final int[] COMBO = { 0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * An entry of -1 has no collision layer.
     */
    static final int[] COLLISION = { 0, 1, 2, 2, 3, 4, 5, -1, -1, -1, -1 };
    static final int[] GROUND_LAYER = { 0, 2, 4, 5, 7, 9, 11, 13, 15, 17, 19 };
    static final int[] OBJECT_LAYER = { 1, 3, 6, 6, 8, 10, 12, 14, 16, 18, 20 };
    /** Ground of each mission: plain tile, its variant, wall tile. */
    static final int[][] GROUND = { { 7, 8, 30 }, { 9, 10, 31 }, { 9, 10, 30 }, { 11, 12, 30 }, { 7, 8, 32 },
        { 11, 12, 31 }, { 13, 14, 31 }, { 7, 8, 30 }, { 9, 10, 30 }, { 11, 12, 30 }, { 7, 8, 30 } };
    static final int WATER = 75;

    /*
     * Stages 0..9, each: {width, height}, wall rectangles (col0,row0,col1,row1 inclusive; stages
     * 0..5 also get a border of walls), water rectangles, animated ground cells (col,row), spawn
     * marks (col,row,id), scenery (col,row,id: a sprite, or 1000 + a composite object id).
     * Marks: 66-68 building 50, 69-72 turret, 73-76 ally, 77 gateway, 78-81 player, 82-84
     * building 51, 85-88 chaser, 89-100 light, 101-112 medium, 113-116 commander, 117 boss.
     */
    static final int[][][] STAGES = {
        { // 0, mission 0: from the east to x 0-54, y 126-252 in the west
            { 30, 20 },
            { 7, 1, 8, 5, 7, 15, 8, 18, 14, 5, 15, 8, 14, 12, 15, 15, 21, 1, 22, 6, 21, 14, 22, 18, 4, 4, 5, 5, 4, 15, 5, 16 },
            {},
            { 1, 8, 2, 12, 25, 9, 11, 2 },
            { 11, 3, 97, 18, 3, 71, 24, 4, 88, 3, 5, 71, 5, 10, 94, 18, 10, 99, 27, 10, 81, 11, 16, 89, 25, 16, 67, 17, 17, 84 },
            { 2, 2, 130, 27, 2, 1000, 11, 9, 131, 3, 17, 1001, 26, 13, 132 } },
        { // 1, mission 1: the gateway in the south-west, the last mark
            { 30, 24 },
            { 6, 4, 7, 9, 12, 1, 13, 6, 12, 14, 13, 18, 18, 8, 19, 13, 23, 13, 24, 17, 2, 12, 8, 13 },
            {},
            { 3, 3, 27, 21, 15, 9 },
            { 26, 3, 80, 20, 5, 98, 9, 6, 93, 16, 11, 111, 9, 16, 86, 16, 17, 72, 22, 17, 103, 7, 18, 70, 26, 19, 100, 4, 20, 77 },
            { 2, 6, 133, 27, 8, 1002, 20, 21, 134, 10, 10, 1003 } },
        { // 2, missions 2 and 3: start north-west, allies in the south-east, goal in the north-east
            { 50, 52 },
            { 10, 1, 11, 14, 10, 20, 11, 36, 10, 42, 11, 50, 20, 8, 29, 9, 20, 24, 21, 44, 28, 16, 29, 30, 28, 36, 35, 37,
                14, 46, 25, 47, 33, 4, 34, 12 },
            {},
            { 5, 20, 16, 28, 25, 20, 45, 40, 40, 25, 3, 49 },
            { 3, 3, 80, 16, 5, 98, 40, 6, 87, 6, 12, 96, 24, 14, 97, 44, 14, 107, 36, 20, 70, 34, 22, 112, 15, 24, 85, 33, 26, 83,
                6, 30, 89, 25, 30, 107, 43, 30, 108, 18, 32, 66, 16, 40, 93, 36, 44, 88, 5, 45, 68, 42, 47, 73, 31, 48, 70,
                40, 49, 73, 44, 49, 73 },
            { 2, 10, 135, 15, 15, 1004, 23, 38, 136, 47, 26, 1005, 7, 49, 137, 36, 9, 138, 30, 44, 1006 } },
        { // 3, mission 4: the commander north of the river
            { 32, 30 },
            { 10, 3, 11, 9, 20, 3, 21, 9, 4, 20, 6, 22, 24, 20, 26, 22, 14, 24, 17, 25 },
            { 1, 13, 4, 15, 8, 13, 22, 15, 26, 13, 30, 15 },
            { 5, 16, 26, 11, 15, 20 },
            { 3, 3, 84, 16, 5, 113, 26, 6, 110, 6, 7, 108, 28, 3, 67, 8, 11, 71, 15, 11, 95, 24, 11, 71, 6, 18, 90, 25, 18, 91,
                3, 26, 86, 28, 26, 88, 16, 27, 78 },
            { 2, 10, 139, 29, 10, 1007, 12, 18, 130, 19, 28, 1008 } },
        { // 4, mission 5: two commanders
            { 32, 32 },
            { 8, 8, 9, 16, 22, 8, 23, 16, 12, 20, 19, 21, 4, 24, 6, 25, 25, 24, 27, 25, 14, 4, 17, 5 },
            {},
            { 11, 12, 13, 12, 18, 12, 20, 12, 16, 24 },
            { 5, 4, 116, 26, 6, 114, 16, 9, 109, 12, 12, 67, 19, 12, 84, 4, 14, 101, 16, 15, 87, 27, 15, 111, 3, 19, 70,
                28, 19, 72, 12, 24, 90, 20, 26, 100, 10, 28, 86, 29, 28, 66, 16, 29, 78 },
            { 2, 2, 131, 29, 2, 1009, 3, 29, 132, 24, 18, 1010 } },
        { // 5, mission 6: the boss among three gateways
            { 32, 32 },
            { 6, 6, 7, 12, 24, 6, 25, 12, 11, 16, 20, 17, 4, 22, 6, 23, 25, 22, 27, 23 },
            {},
            { 2, 14, 29, 14, 16, 20 },
            { 16, 2, 77, 4, 3, 77, 27, 3, 77, 16, 5, 117, 12, 5, 71, 20, 5, 71, 8, 15, 108, 23, 15, 109, 4, 18, 94, 27, 18, 99,
                10, 25, 86, 22, 25, 88, 3, 28, 83, 16, 29, 78 },
            { 2, 10, 133, 29, 9, 1011, 9, 20, 134, 22, 28, 1012 } },
        { // 6, prologue: light tanks 0-3 on row 4, 4-6 on row 5, allies and player below, boss
            { 20, 22 },
            {},
            {},
            { 2, 12, 17, 15 },
            { 6, 4, 92, 10, 4, 98, 12, 4, 92, 16, 4, 98, 3, 5, 92, 5, 5, 95, 8, 5, 98, 5, 7, 75, 7, 7, 75, 9, 7, 80, 6, 8, 75,
                11, 8, 75, 13, 9, 117 },
            { 1, 1, 135, 18, 2, 1013, 1, 19, 136, 18, 18, 1014 } },
        { // 7, epilogue: the boss shoots the ally along row 8; the player drives along row 5
            { 26, 14 },
            {},
            {},
            { 3, 11, 20, 2 },
            { 6, 5, 79, 2, 8, 117, 14, 8, 76 },
            { 1, 1, 137, 10, 11, 1015, 22, 11, 138 } },
        { // 8, finale: player, boss and two turrets in the top rows
            { 14, 13 },
            {},
            {},
            { 1, 10, 12, 10 },
            { 5, 3, 71, 3, 5, 79, 7, 5, 117, 9, 7, 72 },
            { 12, 1, 139, 1, 11, 1016 } },
        { // 9, credits: the player drives east along row 6; what stands at column c also stands at
          // c + 31, so the 558 px wrap is seamless
            { 45, 12 },
            {},
            {},
            { 5, 2, 20, 9, 36, 2 },
            { 2, 6, 79 },
            { 8, 2, 130, 39, 2, 130, 2, 10, 1017, 33, 10, 1017 } },
    };

    static byte[] levelData() throws IOException {
        ByteArrayOutputStream composites = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(composites);
        // 118 composite objects of one entry each, with sprite 164 + id % 36, so ids 164..199
        // repeat.
        for (int id = 0; id < 118; id++) {
            // one entry each: a plain scenery sprite at offset 0,0
            c.writeShort(1);
            c.writeByte(0);
            c.writeShort(164 + id % 36);
            c.writeShort(0);
        }
        byte[][] stages = new byte[10][];
        for (int s = 0; s < 10; s++) {
            stages[s] = stage(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The sizes come first, the composites then each stage, so the reader can locate every
        // block.
        out.writeInt(0);
        out.writeInt(composites.size());
        for (byte[] b : stages) out.writeInt(b.length);
        composites.writeTo(out);
        for (byte[] b : stages) out.write(b);
        return bytes.toByteArray();
    }

    static byte[] stage(int s) throws IOException {
        int[][] d = STAGES[s];
        int w = d[0][0], h = d[0][1];
        byte[] wall = new byte[w * h];
        boolean[] water = new boolean[w * h];
        if (s < 6) {
            // Four rectangles: the top and bottom rows, then the left and right columns.
            fill(wall, w, new int[] { 0, 0, w - 1, 0, 0, h - 1, w - 1, h - 1, 0, 0, 0, h - 1, w - 1, 0, w - 1, h - 1 });
        }
        fill(wall, w, d[1]);
        byte[] wet = new byte[w * h];
        fill(wet, w, d[2]);
        int[] objects = new int[w * h];
        java.util.Arrays.fill(objects, -1);
        for (int i = 0; i < d[4].length; i += 3) {
            int cell = d[4][i + 1] * w + d[4][i];
            // A mark must stand on a cell with no wall, water or other mark; the message names the
            // stage and the mark's index.
            check(wall[cell] == 0 && wet[cell] == 0 && objects[cell] < 0, "mark on a free cell " + s + ":" + i / 3);
            objects[cell] = d[4][i + 2];
        }
        for (int i = 0; i < d[5].length; i += 3) {
            int id = d[5][i + 2], cell = d[5][i + 1] * w + d[5][i];
            // Scenery must not use the mark ids 66..117, and must not share a cell.
            check(objects[cell] < 0 && (id < 66 || id > 117), "scenery on a free cell " + s + ":" + i / 3);
            // A composite gets flag 9 in the high bits: 1003 becomes 9 << 16 | 3.
            objects[cell] = id >= 1000 ? 9 << 16 | id - 1000 : id;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(s);
        out.writeShort(w);
        out.writeShort(h);
        out.write(new byte[7]); // scrollX, scrollY, flag, timer
        int layers = 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(body);
        int lastCollision = -1, lastObjects = -1;
        // One collision layer per entry that changes it, a ground layer always, and an object
        // layer when it changes; stage 2 serves missions 2 and 3, so it has 1 + 2 + 1 = 4 layers.
        for (int m = 0; m < 11; m++) {
            if (COMBO[m] != s) continue;
            if (COLLISION[m] >= 0 && COLLISION[m] != lastCollision) {
                l.write(new byte[] { 2, 1 });
                l.writeShort(lastCollision = COLLISION[m]);
                for (int i = 0; i < wall.length;) {
                    int n = run(wall, i);
                    // Positive n is n wall cells, negative n is n free cells.
                    l.writeByte(wall[i] == 1 ? n : -n);
                    i += n;
                }
                layers++;
            }
            int[] g = GROUND[m], ground = new int[w * h];
            for (int i = 0; i < ground.length; i++) {
                int col = i % w, row = i / w;
                // col % 31 repeats the variant pattern every 31 columns, as the credits' wrap
                // needs; cell 0, 0 is a variant.
                ground[i] = wall[i] == 1 ? g[2] : wet[i] == 1 ? WATER : ((col % 31) * 7 + row * 13) % 11 == 0 ? g[1] : g[0];
            }
            for (int i = 0; i < d[3].length; i += 2) {
                // Flag 3 with ids 4..13, the animated tiles: 1, 8 gives 4 + 9 = 13.
                ground[d[3][i + 1] * w + d[3][i]] = 3 << 16 | 4 + (d[3][i] + d[3][i + 1]) % 10;
            }
            layer(l, GROUND_LAYER[m], ground);
            layers++;
            if (OBJECT_LAYER[m] != lastObjects) {
                layer(l, lastObjects = OBJECT_LAYER[m], objects);
                layers++;
            }
        }
        out.writeShort(layers);
        body.writeTo(out);
        return bytes.toByteArray();
    }

    /** A kind 0 layer: palette of (flag, id), then the cells as empty runs, single cells and runs. */
    static void layer(DataOutputStream out, int id, int[] cells) throws IOException {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for (int v : cells) {
            // Palette indexes follow first appearance; -1 cells are empty and not in it.
            if (v >= 0) palette.putIfAbsent(v, palette.size());
        }
        // Index + 1 must stay within a positive byte.
        check(palette.size() < 127, "palette size");
        out.write(new byte[] { 0, 1 });
        out.writeShort(id);
        out.writeShort(palette.size());
        for (int v : palette.keySet()) {
            out.writeByte(v >> 16);
            out.writeShort(v & 0xFFFF);
        }
        for (int i = 0; i < cells.length;) {
            int n = run(cells, i);
            // Negative n is n empty cells, a positive byte is one cell (index + 1), and 0, n,
            // index + 1 is a run; a run of two costs less as two single cells, so each is written
            // alone.
            if (cells[i] < 0) {
                out.writeByte(-n);
            } else if (n < 3) {
                n = 1;
                out.writeByte(palette.get(cells[i]) + 1);
            } else {
                out.write(new byte[] { 0, (byte) n, (byte) (palette.get(cells[i]) + 1) });
            }
            i += n;
        }
    }

    static int run(byte[] a, int i) {
        int n = 1;
        while (i + n < a.length && a[i + n] == a[i] && n < 127) n++;
        return n;
    }

    static int run(int[] a, int i) {
        int n = 1;
        while (i + n < a.length && a[i + n] == a[i] && n < 127) n++;
        return n;
    }

    /**
     * Four ints per rectangle, both corners inclusive.
     */
    static void fill(byte[] grid, int w, int[] rects) {
        for (int i = 0; i < rects.length; i += 4) {
            for (int row = rects[i + 1]; row <= rects[i + 3]; row++) {
                for (int col = rects[i]; col <= rects[i + 2]; col++) {
                    grid[row * w + col] = 1;
                }
            }
        }
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }
}
