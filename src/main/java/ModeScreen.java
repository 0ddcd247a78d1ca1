/**
 * The title (mode_title), the high scores (mode_highscore) and, for the other modes MissionGame
 * builds it for, the main menu. A press is kept in key and handled once, by the next frame.
 */
public final class ModeScreen implements GameState {
    /**
     * Rows map to these through item(), so Resume (index 2) is reached only when rows() lists five
     * rows.
     */
    private static final String[] menuItems = {
            "New Game",
            "Load Game",
            "Resume",
            "High Scores",
            "Exit"
    };
    private final MissionGame host;
    /**
     * Copied from host.currentMode when built, so each instance serves only the mode that was
     * current at its construction.
     */
    private final byte mode;
    /**
     * The menu's cursor row, or the first high score line shown. Each mission has two lines:
     * its title, then its name and score.
     */
    private int row;
    /**
     * The last key pressed, 0 once handled.
     */
    private int key;

    public ModeScreen(MissionGame host) {
        this.host = host;
        mode = host.currentMode;
    }

    @Override
    public final void update() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void runFrame() {
        // The key is taken and cleared before it is handled, so a press arriving during this frame
        // waits for the next one; only the last press between two frames is seen.
        int k = key;
        key = 0;
        if (k == 0) {
            return;
        }
        // Up is the UP game action (1) or digit 2 (code 50); down is DOWN (6) or digit 8 (code
        // 56).
        boolean up = k == 1 || k == 50;
        boolean down = k == 6 || k == 56;
        switch (mode) {
            case MissionGame.mode_title:
                // Any key at all leaves the title.
                host.setMode((byte) MissionGame.mode_menu);
                break;
            case MissionGame.mode_highscore:
                // 22 is the right soft key as GameView maps it.
                if (k == 22) {
                    host.setMode((byte) MissionGame.mode_menu);
                } else if (up && row > 0) {
                    row--;
                } else if (down && row < 14 - MissionGame.panelLines) {
                    row++;
                }
                break;
            default:
                if (up && row > 0) {
                    row--;
                } else if (down && row < rows() - 1) {
                    row++;
                } else if (k == 20 || k == 53 || k == 21) {
                    int item = item(row);
                    if (item < 3) {
                        // MissionScene starts from host.missionStart: 0 new game, 1 load, 2 resume.
                        host.missionStart = (byte) item;
                        host.setMode((byte) MissionGame.mode_mission);
                    } else if (item == 3) {
                        host.setMode((byte) MissionGame.mode_highscore);
                    } else {
                        // The frame loop is stopped first, so run neither paints nor calls this
                        // screen again once the MIDlet is gone.
                        host.setActive(false);
                        host.midlet.notifyDestroyed();
                    }
                }
                break;
        }
    }

    /**
     * Resume is listed only while host.missionStart is 3, which MissionScene sets when play is left for
     * the menu.
     */
    private int rows() {
        return host.missionStart == 3 ? 5 : 4;
    }

    private int item(int i) {
        // Without Resume, rows 2 and 3 skip to items 3 and 4, so row 2 shows High Scores.
        return i < 2 || host.missionStart == 3 ? i : i + 1;
    }

    @Override
    public final void onKeyRelease(int keyCode) {
    }

    @Override
    public final void onKeyPress(int keyCode) {
        key = keyCode;
    }

    @Override
    public final void drawTo(Canvas2D g) {
        g.reset();
        g.setColor(2896396);
        g.fillRect(0, 0, 176, 208);
        switch (mode) {
            case MissionGame.mode_title:
                // Subtraction binds before the shift, so this centres the logo: a 100 px sprite
                // gives (176 - 100) >> 1 = 38.
                g.drawSprite(6, 176 - MissionGame.spriteWidths[6] >> 1, 50);
                MissionGame.playerDefault.draw(g, 88, 150, "Press any key", (byte) 1);
                break;
            case MissionGame.mode_highscore:
                g.setColor(2559499);
                g.fillRect(MissionGame.panelX, MissionGame.panelY, MissionGame.panelWidth, MissionGame.panelHeight);
                for (int i = row; i < 14 && i < row + MissionGame.panelLines; i++) {
                    // Each line is the small font's height plus 5 px below the previous one,
                    // counted from the first line shown.
                    int y = MissionGame.panelY + 2 + (i - row) * (MissionGame.spriteHeights[MissionGame.res_small_font] + 5);
                    if ((i & 1) == 0) {
                        MissionGame.playerDefault.draw(g, MissionGame.panelX + 2, y, MissionScene.missionTitles[i >> 1]);
                    } else {
                        MissionGame.playerDefault.draw(g, MissionGame.panelX + 12, y, host.names[i >> 1]);
                        MissionGame.playerDefault.draw(g, MissionGame.panelX + MissionGame.panelWidth - 2, y, String.valueOf(host.scores[i >> 1]), (byte) 2);
                    }
                }
                MissionScene.drawScrollBar(g, row, (byte) MissionGame.panelLines, 14);
                // The largest timer shows the soft key bar fully slid in.
                MissionScene.drawFrame(g, MissionGame.fontGrey, "High Scores", (byte) 0, (byte) 1, Short.MAX_VALUE);
                break;
            default:
                MissionScene.drawMenuPanel(g, false);
                MissionGame.fontGrey.draw(g, MissionGame.menuTitleX, 55, "Main Menu");
                for (int i = 0; i < rows(); i++) {
                    g.reset();
                    if (i == row) {
                        // Sprites 435 and 436 are among those Canvas2D keeps loaded, so the menu
                        // draws them without a loadSprite call.
                        g.drawSprite(436, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 2);
                        MissionGame.fontSelected.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i], menuItems[item(i)]);
                    } else {
                        g.drawSprite(435, MissionGame.menuCursorX, MissionGame.menuItemY[i] + 2);
                        MissionGame.fontNormal.draw(g, MissionGame.menuTextX, MissionGame.menuItemY[i], menuItems[item(i)]);
                    }
                }
                break;
        }
    }
}
