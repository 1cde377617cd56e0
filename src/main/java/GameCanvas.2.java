import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas laid out for a fixed 240 x 320 screen. In paint, gameState picks the screen and
 * macrophage picks the sub-screen within state 3.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean active = false;
    /**
     * Lines of the about text, paged by countA and linesPerPage.
     */
    private String[] vSize = null;
    public boolean soundOn;
    public int mapW;
    private int item;
    /**
     * At -1 no paint case matches, so only the overlay, soft key images and blanking are drawn.
     */
    static int gameState = -1;
    static int macrophage = -1;
    private static int tick = 0;
    static boolean moveRight = false;
    static boolean cameraFollow = false;
    static boolean moveLeft = false;
    private Effect2[] triggers;
    private Image backgroundImage;
    private Backdrop hud;
    private int cameraX;
    public static Font font;
    private static Image effectImage = null;
    private static Image[] mapTile = null;
    private Image leftKeyImage;
    private Image rightKeyImage;
    private boolean blankScreen;
    private static int mode;
    private int showText;
    private Image portrait;
    private static boolean dialogOpen = false;
    private int linesPerPage;
    private boolean flag;
    private int countA;
    private int maxW;
    private int mapH;
    private int maxH;
    private int volume;
    HeroEquipment gameData;
    private BattleScreen2 battle;
    public static int counter = 0;

    protected final void paint(Graphics g) {
        g.setFont(font);
        // While the pause screen is up, the return skips everything else: the state screen, the
        // overlay, the soft key images and the blanking below.
        if (dialogOpen) {
            Graphics g2 = g;
            g.setColor(0);
            g2.fillRect(0, 0, 240, 320);
            g2.setColor(16777215);
            g2.drawString("游戏暂停", 120, 160, 17);
            g2.drawString("5键继续", 120, 290, 17);
            return;
        }

        Graphics g3;
        GameCanvas gameCanvas;
        Backdrop backdrop;
        switch (gameState) {
            case 0:
                g3 = g;
                backdrop = this.hud;
                Graphics g4 = g3;
                Backdrop backdrop2 = backdrop;
                g4.setColor(0);
                g4.fillRect(0, 0, 240, backdrop2.height);
                // Layers 0 and 1 draw the same styles with different column positions (x 50, 120,
                // 190 against 35, 88, 139). For style 2 they also use a different frame threshold
                // (14 against 9).
                if (backdrop2.layer == 0) {
                    switch (backdrop2.style) {
                        case 0:
                            g4.drawImage(backdrop2.images[0], backdrop2.width / 2, backdrop2.height / 2, 17);
                            g4.drawImage(backdrop2.images[1], backdrop2.width / 2 + 15, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 - backdrop2.images[1].getHeight() - 10, 17);
                            break;
                        case 1:
                            g4.drawImage(backdrop2.images[0], backdrop2.width / 2, backdrop2.height / 2, 17);
                            g4.drawImage(backdrop2.images[1], backdrop2.width / 2 + 15, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 - backdrop2.images[1].getHeight() - 10, 17);
                            g4.drawImage(backdrop2.images[2], backdrop2.width / 2, backdrop2.height - backdrop2.images[2].getHeight(), 17);
                            g4.drawImage(backdrop2.images[3], 0, backdrop2.height - backdrop2.images[3].getHeight(), 0);
                            g4.drawImage(backdrop2.images[4], backdrop2.width - backdrop2.images[4].getWidth(), backdrop2.height - backdrop2.images[4].getHeight(), 0);
                            break;
                        case 2:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            // Before frame 14 the three figures sit at their normal height; from
                            // then on they are drawn 15 pixels lower.
                            if (backdrop2.frame < 14) {
                                g4.drawImage(backdrop2.images[0], 50, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                                g4.drawImage(backdrop2.images[6], 120, backdrop2.height / 2 - backdrop2.images[6].getHeight() / 2 - 4, 17);
                                g4.drawImage(backdrop2.images[7], 190, backdrop2.height / 2 - backdrop2.images[7].getHeight() / 2 - 4, 17);
                                break;
                            } else {
                                g4.drawImage(backdrop2.images[0], 50, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 + 15, 17);
                                g4.drawImage(backdrop2.images[6], 120, backdrop2.height / 2 - backdrop2.images[6].getHeight() / 2 - 4 + 15, 17);
                                g4.drawImage(backdrop2.images[7], 190, backdrop2.height / 2 - backdrop2.images[7].getHeight() / 2 - 4 + 15, 17);
                                break;
                            }
                        case 3:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            // frame % 3 cycles through images 8, 9 and 10. Example: frame 7
                            // selects images[9].
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 50, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 120, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 190, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 4:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 50, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            // Only frame values above 0 keep this figure at normal height. Frame 0
                            // or below drops it by 15 pixels.
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[0], 120, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[0], 120, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 + 15, 17);
                            }
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 190, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 5:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[12], 50, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[12], 50, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2 + 15, 17);
                            }
                            g4.drawImage(backdrop2.images[0], 120, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 190, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 6:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[12], 50, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[0], 120, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[13], 190, backdrop2.height / 2 - backdrop2.images[13].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[13], 190, backdrop2.height / 2 - backdrop2.images[13].getHeight() / 2 + 15, 17);
                            }
                            break;
                    }
                }
                if (backdrop2.layer == 1) {
                    switch (backdrop2.style) {
                        case 0:
                            g4.drawImage(backdrop2.images[0], backdrop2.width / 2, backdrop2.height / 2 - 23, 17);
                            g4.drawImage(backdrop2.images[1], backdrop2.width / 2, 0, 17);
                            break;
                        case 1:
                            g4.drawImage(backdrop2.images[0], backdrop2.width / 2, backdrop2.height / 2 - 23, 17);
                            g4.drawImage(backdrop2.images[1], backdrop2.width / 2, 0, 17);
                            g4.drawImage(backdrop2.images[2], backdrop2.width / 2, backdrop2.height - backdrop2.images[2].getHeight(), 17);
                            g4.drawImage(backdrop2.images[3], 0, backdrop2.height - backdrop2.images[3].getHeight(), 0);
                            g4.drawImage(backdrop2.images[4], backdrop2.width - backdrop2.images[4].getWidth(), backdrop2.height - backdrop2.images[4].getHeight(), 0);
                            break;
                        case 2:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            // Layer 1 lowers the figures from frame 9 instead of 14.
                            if (backdrop2.frame < 9) {
                                g4.drawImage(backdrop2.images[0], 35, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                                g4.drawImage(backdrop2.images[6], 88, backdrop2.height / 2 - backdrop2.images[6].getHeight() / 2 - 4, 17);
                                g4.drawImage(backdrop2.images[7], 139, backdrop2.height / 2 - backdrop2.images[7].getHeight() / 2 - 4, 17);
                                break;
                            } else {
                                g4.drawImage(backdrop2.images[0], 35, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 + 15, 17);
                                g4.drawImage(backdrop2.images[6], 88, backdrop2.height / 2 - backdrop2.images[6].getHeight() / 2 - 4 + 15, 17);
                                g4.drawImage(backdrop2.images[7], 139, backdrop2.height / 2 - backdrop2.images[7].getHeight() / 2 - 4 + 15, 17);
                                break;
                            }
                        case 3:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 35, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 88, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 139, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 4:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 35, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[0], 88, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[0], 88, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2 + 15, 17);
                            }
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 139, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 5:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[12], 35, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[12], 35, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2 + 15, 17);
                            }
                            g4.drawImage(backdrop2.images[0], 88, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[8 + backdrop2.frame % 3], 139, backdrop2.height / 2 - backdrop2.images[8 + backdrop2.frame % 3].getHeight() / 2, 17);
                            break;
                        case 6:
                            g4.drawImage(backdrop2.images[5], backdrop2.width / 2, backdrop2.height / 2 - backdrop2.images[5].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[12], 35, backdrop2.height / 2 - backdrop2.images[12].getHeight() / 2, 17);
                            g4.drawImage(backdrop2.images[0], 88, backdrop2.height / 2 - backdrop2.images[0].getHeight() / 2, 17);
                            if (backdrop2.frame > 0) {
                                g4.drawImage(backdrop2.images[13], 139, backdrop2.height / 2 - backdrop2.images[13].getHeight() / 2, 17);
                            } else {
                                g4.drawImage(backdrop2.images[13], 139, backdrop2.height / 2 - backdrop2.images[13].getHeight() / 2 + 15, 17);
                            }
                            break;
                    }
                }
                break;
            case 1:
                g3 = g;
                String question = "开启音乐吗？";
                String hint = "（关闭音乐游戏更加流畅）";
                g3.setColor(0);
                g3.fillRect(0, 0, 240, 320);
                g3.setColor(16777215);
                g3.drawString(question, 120, 149, 17);
                g3.drawString(hint, 120, 171, 17);
                g3.setColor(16777215);
                // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, so these labels sit in the
                // bottom corners above the soft keys.
                g3.drawString("是", 0, 320, 36);
                g3.drawString("否", 240, 320, 40);
                break;
            case 2:
            case 5:
            case 7:
            case 43:
            case 45:
                drawProgress(g);
                break;
            case 3:
                g3 = g;
                GameCanvas gameCanvas2 = this;
                if (macrophage == 4) {
                    g3.drawImage(mapTile[0], 0, 0, 0);
                    // Both arrows are placed from the width of MENU7[1], not the selected item, so
                    // they stay put as the selection changes. tick % 2 shifts each one outward by
                    // a pixel on alternate ticks.
                    g3.drawImage(mapTile[1], (240 - font.stringWidth(OptionMenu.MENU7[1])) / 2 - tick % 2 - 17, 292, 0);
                    g3.drawImage(mapTile[2], (240 + font.stringWidth(OptionMenu.MENU7[1])) / 2 + tick % 2 + 10, 292, 0);
                    ImageLoader.drawText(g3, OptionMenu.MENU7[gameCanvas2.item], 120, 290, -1, 13435085, 17);
                    if (gameCanvas2.item == 4) {
                        g3.setColor(16711680);
                        // Item 4 is drawn a second time in plain red over the text that drawText
                        // drew.
                        g3.drawString(OptionMenu.MENU7[gameCanvas2.item], 120, 290, 17);
                    }
                    // A cameraX above 0 puts a dialog over the menu. cameraX - 1 picks which one:
                    // 0 for the exit confirmation, 1 for the backgroundImage panel.
                    if (gameCanvas2.cameraX > 0) {
                        Image image2 = gameCanvas2.backgroundImage;
                        int i = gameCanvas2.cameraX - 1;
                        Image image3 = image2;
                        Graphics g5 = g3;
                        g3.setColor(0);
                        g5.fillRect(0, 0, 240, 320);
                        if (i == 0) {
                            g5.setColor(-1);
                            g5.drawString("确定退出", 120, 149, 17);
                            g5.setColor(16711680);
                            // In this dialog the left corner label is "否" and the right one "是",
                            // the reverse of the music prompt in state 1. Key handling has to
                            // match each layout.
                            g5.drawString("否", 0, 320, 36);
                            g5.setColor(65280);
                            g5.drawString("是", 240, 320, 40);
                        }
                        if (i == 1) {
                            g5.drawImage(image3, 120, 160 - image3.getHeight() / 2, 17);
                            g5.setColor(65280);
                            g5.drawString("确定", 0, 320, 36);
                            g5.setColor(16711680);
                            g5.drawString("退出", 240, 320, 40);
                        }
                    }
                }
                if (macrophage == 1) {
                    gameCanvas2.drawHelpScreen(g3);
                }
                if (macrophage == 2) {
                    g3.setColor(0);
                    g3.fillRect(0, 0, 240, 320);
                    drawBackground(g3, 0, 0, 240, 320, 16098334);
                    g3.setColor(2820611);
                    g3.drawString("关于", 120, 10, 17);
                    if (gameCanvas2.vSize != null) {
                        // full pages show linesPerPage lines, the last page only the remainder
                        if (gameCanvas2.countA < gameCanvas2.vSize.length / gameCanvas2.linesPerPage) {
                            for (int i2 = 0 + gameCanvas2.countA * gameCanvas2.linesPerPage; i2 < 0 + gameCanvas2.countA * gameCanvas2.linesPerPage + gameCanvas2.linesPerPage; i2++) {
                                // Lines sit 22 pixels apart from y 32, counted from the first line
                                // of the current page.
                                g3.drawString(gameCanvas2.vSize[i2], 10, 32 + (i2 - gameCanvas2.countA * gameCanvas2.linesPerPage) * 22, 0);
                            }
                        } else {
                            for (int i2 = 0 + gameCanvas2.countA * gameCanvas2.linesPerPage; i2 < 0 + gameCanvas2.countA * gameCanvas2.linesPerPage + gameCanvas2.vSize.length % gameCanvas2.linesPerPage; i2++) {
                                g3.drawString(gameCanvas2.vSize[i2], 10, 32 + (i2 - gameCanvas2.countA * gameCanvas2.linesPerPage) * 22, 0);
                            }
                        }
                    }
                    if (gameCanvas2.flag) {
                        g3.setColor(16777215);
                        g3.drawString("翻页", 10, 298, 0);
                    }
                    g3.setColor(16777215);
                    g3.drawString("返回", 230, 298, 24);
                }
                if (macrophage == 3) {
                    g3.setColor(0);
                    g3.fillRect(0, 0, 240, 320);
                    drawBackground(g3, 0, 0, 240, 320, 16772290);
                    g3.setColor(2820611);
                    if (gameCanvas2.soundOn) {
                        g3.drawString(new StringBuffer(String.valueOf(OptionMenu.MENU2[0])).append("开").toString(), 120, 60, 17);
                    } else {
                        g3.drawString(new StringBuffer(String.valueOf(OptionMenu.MENU2[0])).append("关").toString(), 120, 60, 17);
                    }
                    g3.setColor(2820611);
                    g3.drawString("音量", 120, 138, 17);
                    g3.drawRect(80, 160, 80, 20);
                    g3.setColor(16711680);
                    // The clip width scales the bar by volume out of 100. Example: volume 50 gives
                    // 78 * 50 / 100 = 39 pixels of the 78-pixel interior.
                    g3.setClip(81, 161, 78 * gameCanvas2.volume / 100, 18);
                    g3.fillRect(81, 161, 78, 18);
                }
                break;
            case 8:
                paint2(g);
                break;
            case 44:
                g3 = g;
                gameCanvas = this;
                g3.setColor(0);
                g3.fillRect(0, 0, 240, 320);
                g3.setClip(0, 30, 240, 260);
                // As showText grows, the portrait moves up. The clip keeps it within the band from
                // y 30 to y 290.
                g3.drawImage(gameCanvas.portrait, 0, 280 - gameCanvas.showText, 0);
                ImageLoader.drawOverlay(g3);
                g3.setColor(16711680);
                // tick / 4 % 2 makes the prompt blink: shown for 4 ticks, hidden for the next 4.
                if (tick / 4 % 2 == 0) {
                    g3.drawString("按0键跳过", 120, 298, 17);
                }
                break;
            case 46:
                g3 = g;
                battle.paint(g3);
                break;
            case 47:
                drawProgress(g);
                break;
        }
        ImageLoader.drawOverlay(g);
        // Soft key images are left out when macrophage is 12. Otherwise they sit 4 pixels in from
        // the bottom corners.
        if (macrophage != 12) {
            if (leftKeyImage != null) {
                g.drawImage(leftKeyImage, 4, 320 - leftKeyImage.getHeight() - 4, 0);
            }
            if (rightKeyImage != null) {
                g.drawImage(rightKeyImage, 240 - rightKeyImage.getWidth() - 4, 320 - rightKeyImage.getHeight() - 4, 0);
            }
        }
        // covers the whole screen in black, except in the progress states
        if (blankScreen && (gameState != 7) && (gameState != 2) && (gameState != 43) && (gameState != 45) && (gameState != 5)) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    private void loadGameTables() {
        int i;
        // Each row of num is keyed by its first column. Tables are loaded and refreshed once per
        // row, and rebuildSlots runs once after all rows.
        for (i = 0; i < this.gameData.num.length; ++i) {
            this.gameData.loadTables(this.gameData.num[i][0]);
            this.gameData.refreshSlots(this.gameData.num[i][0]);
        }
        this.gameData.rebuildSlots();
        ChannelTable channelTable;
        (channelTable = this.gameData.table).channels = null;
        if (channelTable.rows != null) {
            channelTable.channels = new Channel[channelTable.rows.length];

            for (i = 0; i < channelTable.channels.length; ++i) {
                // Each Channel takes the first three columns of its row.
                channelTable.channels[i] = new Channel(channelTable.rows[i][0], channelTable.rows[i][1], channelTable.rows[i][2]);
            }
        }

        // This runs whether or not rows was null.
        this.gameData.table.buildChannels();
    }

    private void animateSprites() {
        // Sprites move only on maps 3 and 4. Any other mapW leaves triggers untouched.
        if (this.mapW == 3 || this.mapW == 4) {
            for (int i = 0; i < mode; ++i) {
                // Only sprites of kind 4 or 5 pass this test, so of the branches below only the
                // kind 4 and kind 5 ones take effect here.
                if (this.triggers[i] != null && (this.triggers[i].kind == 4 || this.triggers[i].kind == 5)) {
                    Effect2 fx = this.triggers[i];
                    // maxW * maxH is the horizontal extent the sprites wrap across, the same range
                    // spawnSprites draws startX from.
                    int mapArea = this.maxW * this.maxH;
                    Effect2 sprite = fx;
                    if (fx.kind == 0 || sprite.kind == 1) {
                        sprite.speed = ImageLoader.randomBelow(2);
                        sprite.x += sprite.speed;
                        sprite.y = sprite.y;
                        if (sprite.y > mapArea) {
                            sprite.y = -ImageLoader.randomRange(1, 10);
                        }
                    }

                    if (sprite.kind == 2 || sprite.kind == 3) {
                        sprite.y = sprite.y;
                        if (sprite.y < 0) {
                            sprite.y = ImageLoader.randomRange(mapArea - 10, mapArea);
                        }
                    }

                    if (sprite.kind == 4) {
                        sprite.x += sprite.speed;
                        // Kind 4 drifts right and restarts at x 0 with a new speed once it is more
                        // than half its image width past the right edge. Example: mapArea 240 with
                        // a 40-pixel image wraps when x exceeds 260.
                        if (sprite.x > mapArea + sprite.image.getWidth() / 2) {
                            sprite.x = 0;
                            sprite.speed = ImageLoader.randomRange(1, 2);
                        }
                    }

                    if (sprite.kind == 5) {
                        sprite.x -= sprite.speed;
                        // Kind 5 is the mirror case: it drifts left and reappears at mapArea once
                        // half its image has passed x 0.
                        if (sprite.x < 0 - sprite.image.getWidth() / 2) {
                            sprite.x = mapArea;
                            sprite.speed = ImageLoader.randomRange(1, 2);
                        }
                    }
                }
            }
        }
    }

    private void clearSprites() {
        // Empties every slot and resets mode, so the next spawnSprites fills from index 0.
        for (int i = 0; i < this.triggers.length; ++i) {
            this.triggers[i] = null;
        }

        mode = 0;
    }

    private void spawnSprites() {
        if (this.mapW == 3 || this.mapW == 4) {
            for (int i = 0; i < 3; ++i) {
                int kind = ImageLoader.randomRange(4, 5);
                int startX = ImageLoader.randomRange(0, this.maxW * this.maxH);
                // Each of the three sprites gets its own horizontal band, centred at one sixth,
                // three sixths and five sixths of mapH * maxH. Example: mapH 20 and maxH 16 give
                // 320, so y is 53, 159 and 266. This holds only if mode is 0 on entry, as
                // clearSprites leaves it. Otherwise the bands shift and triggers needs room past
                // index mode + 2.
                int startY = mode * this.mapH * this.maxH / 3 + this.mapH * this.maxH / 6;
                int speed = ImageLoader.randomRange(1, 2);
                int y = startY;
                int x = startX;
                int kindCopy = kind;
                GameCanvas game = this;
                Effect2 sprite;
                (sprite = new Effect2(kindCopy, speed, effectImage)).x = x;
                sprite.y = y;
                game.triggers[mode] = sprite;
                // mode is also the count of live sprites that animateSprites walks. It is static,
                // so all instances share it.
                mode += 1;
            }

        }
    }

}
