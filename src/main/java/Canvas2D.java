import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on the Graphics of the current paint, and owns the sprites. No art exists: each sprite is
 * a blank placeholder of its size from MissionGame.spriteWidths and spriteHeights, transparent
 * with a one-pixel outline. The fonts and the interface sprites stay loaded; the others are loaded
 * by loadSprite and dropped by unloadSprites.
 */
public final class Canvas2D {
    private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
    /**
     * Slots 468 and 469 hold recoloured copies of sprite 3, made in the constructor. Every other
     * id is built by loadSprite.
     */
    private final Image[] sprites = new Image[470];
    private final int width;
    private final int height;
    Graphics graphics;

    public Canvas2D(int width, int height) {
        this.width = width;
        this.height = height;
        for (int id = 0; id < 468; id++) {
            if (permanent(id)) {
                loadSprite(id);
            }
        }
        // At 100 percent every visible pixel of sprite 3 becomes exactly yellow (468) or grey
        // (469), keeping its alpha.
        recolor(3, 468, 100, 255, 255, 0);
        recolor(3, 469, 100, 100, 100, 100);
    }

    private static boolean permanent(int id) {
        // Ids 434 and up, which include 468 and 469, survive unloadSprites.
        return id >= 434 || id == 1 || id == 3 || id == 4 || id == 6;
    }

    /**
     * Loads sprite id: a transparent box of its size with an outline in a colour of its own.
     */
    public void loadSprite(int id) {
        if (sprites[id] == null) {
            int w = MissionGame.spriteWidths[id];
            int h = MissionGame.spriteHeights[id];
            int[] argb = new int[w * h];
            // Opaque. Each channel ends between 0x40 and 0x7F, varying with id.
            int colour = 0xFF404040 | id * 0x9E3779 & 0x7F7F7F;
            for (int i = 0; i < argb.length; i++) {
                int x = i % w;
                int y = i / w;
                // Only the border is set. The inside stays 0, fully transparent.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    argb[i] = colour;
                }
            }
            sprites[id] = Image.createRGBImage(argb, w, h, true);
        }
    }

    /**
     * Drops what loadSprite loaded.
     */
    public void unloadSprites() {
        for (int id = 0; id < sprites.length; id++) {
            if (!permanent(id)) {
                sprites[id] = null;
            }
        }
    }

    /**
     * Makes sprite to a copy of sprite from whose visible pixels are blended percent of the way
     * toward the colour red, green, blue.
     */
    public void recolor(int from, int to, int percent, int red, int green, int blue) {
        // Sprite from must be loaded.
        Image source = sprites[from];
        int w = source.getWidth();
        int h = source.getHeight();
        int[] argb = new int[w * h];
        source.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // Fully transparent pixels are left as they are.
            if ((p >>> 24) != 0) {
                // Example: channel 64 moved 50 percent toward 255 gives 64 + 191 * 50 / 100 = 159.
                int r = (p >> 16 & 255) + ((red - (p >> 16 & 255)) * percent / 100);
                int g = (p >> 8 & 255) + ((green - (p >> 8 & 255)) * percent / 100);
                int b = (p & 255) + ((blue - (p & 255)) * percent / 100);
                argb[i] = (p & 0xFF000000) | r << 16 | g << 8 | b;
            }
        }
        sprites[to] = Image.createRGBImage(argb, w, h, true);
    }

    /**
     * The whole screen as the clip again.
     */
    public void reset() {
        graphics.setClip(0, 0, width, height);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawSprite(int id, int x, int y) {
        drawSpriteTransformed(id, x, y, 0);
    }

    /**
     * transform 0 draws as is, 1 mirrored left-right, 2 mirrored top-bottom, 3 both.
     */
    public void drawSpriteTransformed(int id, int x, int y, int transform) {
        // A sprite that is not loaded draws nothing.
        if (sprites[id] != null) {
            drawSpriteRegion(id, x, y, sprites[id].getWidth(), sprites[id].getHeight(), 0, 0, transform);
        }
    }

    public void drawSpriteRegion(int id, int x, int y, int w, int h, int srcX, int srcY) {
        drawSpriteRegion(id, x, y, w, h, srcX, srcY, 0);
    }

    /**
     * Draws the part w by h at srcX, srcY of sprite id at x, y; what lies outside the sprite is
     * left out.
     */
    public void drawSpriteRegion(int id, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        Image sprite = sprites[id];
        if (sprite != null) {
            w = Math.min(w, sprite.getWidth() - srcX);
            h = Math.min(h, sprite.getHeight() - srcY);
            if (w > 0 && h > 0) {
                // transform & 3 keeps the index inside the table.
                graphics.drawRegion(sprite, srcX, srcY, w, h, transforms[transform & 3], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws sprite id offset by dx, dy, seen only through the window w by h at x, y.
     */
    public void drawSpriteWindow(int id, int x, int y, int w, int h, int dx, int dy) {
        // clipRect narrows the current clip and leaves it narrowed for later drawing until reset.
        graphics.clipRect(x, y, w, h);
        drawSprite(id, x + dx, y + dy);
    }
}
