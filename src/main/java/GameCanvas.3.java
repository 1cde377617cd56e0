import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int listHeight = 128;
    public static boolean paused = false;
    private int hoverIndex = 0;
    public boolean musicOn;
    private int menuIndex;
    public int coins;
    private int cursorPos;
    private String[] dialogLines2;
    private int dialogId;
    static int sceneId = -1;
    static int currentScene = -1;
    private static int cueTicks = 0;
    static boolean keyBack = false;
    static boolean keyDown = false;
    static boolean keyFlag = false;
    private int maxActors;
    private static int actorCount;
    private Actor player;
    private Actor[] actors;
    private Effect[] effects;
    private Particle[] triggers;
    private Hud hud;
    public static Font font;
    public static int chapter = 0;
    private static Image cloudImage = null;
    private static Image[] cachedBorders = null;
    private Sprite backSprite;
    private Image[] bubbleImages;
    private boolean exitPending;
    private static int mode;
    private int dialogMode;
    private boolean selectedYes;
    private int offsetY;
    private int fadeLevel;
    static int pendingAction = 0;
    private Image titleImage;
    private Image bgImage;
    private String[] hintTexts;
    private int scrollY;
    private Image backIcon;
    private Image arrowImage;
    private int[] levelIcons;
    private String[] menuItems;
    private boolean playerTransformed;
    private Sprite currentPanel;
    private int camX;
    private int camY;
    private Image tilesetImage;
    private int layerCount;
    /**
     * offscreenGraphics has to render into mapBuffer and bufferGraphics into scrollBuffer. The
     * scrolling code copies between the two and depends on that pairing.
     */
    private Image mapBuffer;
    private Image scrollBuffer;
    private Graphics offscreenGraphics;
    private Graphics bufferGraphics;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Layers are indexed [layer][x][y]. A negative byte means an empty cell, so a tileset can use
     * at most tiles 0..127.
     */
    private byte[][][] layers;
    /**
     * This has the same shape as layers. The values 1, 2 and 3 select a transformed draw, and any
     * other value draws the tile unchanged.
     */
    private byte[][][] tileFlips;
    private int tileSize;
    /**
     * When this is true, the next paint rebuilds the whole map buffer instead of scrolling it by
     * one tile.
     */
    private boolean cameraReset;
    private int viewTilesX;
    private int viewTilesY;
    /**
     * These hold the top-left tile currently held in mapBuffer. The next paint compares them with
     * the camera to decide which edge to redraw.
     */
    private int lastTileX;
    private int lastTileY;
    private int[] dialogProgress;
    GameData gameData;
    private boolean eventBlocking;
    private int fadeTick;
    private OverlayScreen audioPlayer;
    private BattleScreen battleScreen;
    public static int counter = 0;
    private BattleView battleUI;
    private static Image[] menuIcons = null;
    private static Image rowIcon = null;
    private static Image[] dialogFrames = null;
    static Image[] menuButtons = null;
    static Image[] smallIcons = null;
    private BattleState battleState;
    private int battleTimer;
    private boolean spotlightMode;
    private boolean cutsceneActive;
    private int highlightA;
    private int highlightB;
    private boolean cursorActive;
    private int activeCueType;
    private boolean countingSteps;
    private int stepCount;
    private final String[] characterNames;
    private String hintText;
    private String noticeText;
    private int cursorSel;
    private String[] textLines;
    private boolean animDone;
    public int chapter2;
    private Image cgImage;
    private int[] extraValues;
    private Sprite cgSprite;
    private int letterboxHeight;
    private int optionIndex;
    private String[] menuOptions;
    private String menuTitle;
    PartyMember[] actorList;
    public int[][] extraRecords;

    /**
     * This draws one frame in a fixed layer order: map, effects, actors sorted by depth, icons,
     * particles, scene overlays, letterbox, dialog, cutscene, transition and flash. Any exception
     * is printed, ends the frame early, and does not reach the caller.
     */
    private void paint2(Graphics g2) {
        try {
            g2.setColor(0);
            // The whole 240x320 screen is cleared, because the map buffer does not cover areas
            // outside the map.
            g2.fillRect(0, 0, 240, 320);
            Graphics g = g2;
            GameCanvas canvas1 = this;
            if (canvas1.cameraReset) {
                // redraw every visible tile of every layer into the map buffer
                for (int layer = 0; layer < canvas1.layerCount; layer++) {
                    final Image tileset = canvas1.tilesetImage;
                    final int layerIdx = layer;
                    final Image image = tileset;
                    GameCanvas canvas2 = canvas1;
                    // This converts the negated camera offset to a tile. Example: camX -70 and
                    // tileSize 16 give startX 4. Integer division truncates toward zero.
                    final int startX = -canvas1.camX / canvas2.tileSize;
                    final int startY = -canvas2.camY / canvas2.tileSize;
                    // One extra tile in each direction covers the partly visible tile when the
                    // camera is not tile-aligned.
                    final int endX = startX + canvas2.viewTilesX + 1;
                    final int endY = startY + canvas2.viewTilesY + 1;
                    // Tiles are numbered row by row across the tileset. Example: a 128 px wide
                    // tileset with 16 px tiles has 8 per row. Tile 19 is then taken from srcX 48
                    // and srcY 32.
                    final int tilesPerRow = canvas2.tilesetImage.getWidth() / canvas2.tileSize;
                    for (int y = startY; y < endY; ++y) {
                        final int dstY = (y - startY) * canvas2.tileSize;
                        if (y >= 0 && y < canvas2.mapHeight) {
                            for (int x = startX; x < endX; ++x) {
                                if (x >= 0 && x < canvas2.mapWidth) {
                                    final int dstX = (x - startX) * canvas2.tileSize;
                                    final byte tileIdx = canvas2.layers[layerIdx][x][y];
                                    final byte flip = canvas2.tileFlips[layerIdx][x][y];
                                    if (tileIdx >= 0) {
                                        // The clip limits drawing to one cell. The whole tileset
                                        // is drawn offset so that only the wanted tile lands
                                        // inside the clip.
                                        canvas2.offscreenGraphics.setClip(dstX, dstY, canvas2.tileWidth, canvas2.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * canvas2.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * canvas2.tileSize;
                                        // For 1 the source row is measured from the bottom edge,
                                        // for 2 the column from the right edge, and for 3 both.
                                        // This matches an image drawn mirrored on that axis.
                                        // Example: tileset height 64, srcY 32 and tileSize 16
                                        // place the tile 16 px from the bottom.
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(canvas2.offscreenGraphics, image, (byte) 1, dstX - srcX, dstY - (image.getHeight() - srcY - canvas2.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(canvas2.offscreenGraphics, image, (byte) 2, dstX - (image.getWidth() - srcX - canvas2.tileSize), dstY - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(canvas2.offscreenGraphics, image, (byte) 3, dstX - (image.getWidth() - srcX - canvas2.tileSize), dstY - (image.getHeight() - srcY - canvas2.tileSize));
                                        } else {
                                            canvas2.offscreenGraphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The buffer's origin tile is recorded so the incremental path knows where it
                    // starts.
                    canvas2.lastTileX = startX;
                    canvas2.lastTileY = startY;
                }
                // Later frames take the one-tile scroll path until the flag is set again.
                canvas1.cameraReset = false;
            } else {
                // the camera moved by a tile: shift the buffer and draw only the new column or row
                final int startX = -canvas1.camX / canvas1.tileSize;
                final int startY = -canvas1.camY / canvas1.tileSize;
                final int viewW = canvas1.viewTilesX + 1;
                final int viewH = canvas1.viewTilesY + 1;
                final int endY = startY + viewH - 1;
                final int endX = startX + viewW - 1;
                final int tilesPerRow = canvas1.tilesetImage.getWidth() / canvas1.tileSize;
                // The last tile draw left a one-cell clip. The shift copies need the whole buffer.
                canvas1.offscreenGraphics.setClip(0, 0, canvas1.mapBuffer.getWidth(), canvas1.mapBuffer.getHeight());
                // Only one branch of this chain runs per frame, and each shifts the buffer by
                // exactly one tile. This relies on the camera moving at most one tile between
                // frames unless cameraReset is set. A horizontal move wins over a vertical one.
                // lastTileY is left unchanged, so the vertical shift is done on a later frame.
                if (canvas1.lastTileX < startX) {
                    for (int h = canvas1.viewTilesY; h >= 0; --h) {
                        final int bgY = h * canvas1.tileWidth;
                        // The view moved one tile right, so each row is shifted left by one tile.
                        // Each row goes through scrollBuffer so source and destination are never
                        // the same image. The fill clears scrollBuffer first, so the uncovered
                        // right edge starts blank.
                        canvas1.bufferGraphics.fillRect(0, 0, canvas1.scrollBuffer.getWidth(), canvas1.scrollBuffer.getHeight());
                        canvas1.bufferGraphics.drawImage(canvas1.mapBuffer, -canvas1.tileWidth, -bgY, 0);
                        canvas1.offscreenGraphics.drawImage(canvas1.scrollBuffer, 0, bgY, 0);
                    }
                    for (int layer2 = 0; layer2 < canvas1.layerCount; ++layer2) {
                        // The new column endX lands at buffer x viewTilesX * tileSize. Outside the
                        // map it is not drawn, and the blank strip from the shift remains.
                        if (endX >= 0 && endX < canvas1.mapWidth) {
                            for (int y2 = startY; y2 < startY + viewH; ++y2) {
                                if (y2 >= 0 && y2 < canvas1.mapHeight) {
                                    final int dstY2 = (y2 - startY) * canvas1.tileSize;
                                    final int dstX2 = (endX - startX) * canvas1.tileSize;
                                    final byte tileIdx2 = canvas1.layers[layer2][endX][y2];
                                    final byte flip2 = canvas1.tileFlips[layer2][endX][y2];
                                    if (tileIdx2 >= 0) {
                                        canvas1.offscreenGraphics.setClip(dstX2, dstY2, canvas1.tileWidth, canvas1.tileHeight);
                                        final int srcX2 = tileIdx2 % tilesPerRow * canvas1.tileSize;
                                        final int srcY2 = tileIdx2 / tilesPerRow * canvas1.tileSize;
                                        if (flip2 == 1) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 1, dstX2 - srcX2, dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else if (flip2 == 2) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 2, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - srcY2);
                                        } else if (flip2 == 3) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 3, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else {
                                            canvas1.offscreenGraphics.drawImage(canvas1.tilesetImage, dstX2 - srcX2, dstY2 - srcY2, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only lastTileX is updated. A pending vertical move is handled on a following
                    // frame.
                    canvas1.lastTileX = startX;
                } else if (canvas1.lastTileX > startX) {
                    for (int h = canvas1.viewTilesY; h >= 0; --h) {
                        canvas1.bufferGraphics.drawImage(canvas1.mapBuffer, 0, -(h * canvas1.tileSize), 0);
                        canvas1.offscreenGraphics.drawImage(canvas1.scrollBuffer, canvas1.tileWidth, h * canvas1.tileSize, 0);
                    }
                    for (int layer2 = 0; layer2 < canvas1.layerCount; ++layer2) {
                        if (startX >= 0 && startX < canvas1.mapWidth) {
                            for (int y2 = startY; y2 < startY + viewH; ++y2) {
                                if (y2 >= 0 && y2 < canvas1.mapHeight) {
                                    final int dstY2 = (y2 - startY) * canvas1.tileSize;
                                    final byte tileIdx2 = canvas1.layers[layer2][startX][y2];
                                    final byte flip2 = canvas1.tileFlips[layer2][startX][y2];
                                    if (tileIdx2 >= 0) {
                                        canvas1.offscreenGraphics.setClip(0, dstY2, canvas1.tileWidth, canvas1.tileHeight);
                                        final int srcX2 = tileIdx2 % tilesPerRow * canvas1.tileSize;
                                        final int srcY2 = tileIdx2 / tilesPerRow * canvas1.tileSize;
                                        if (flip2 == 1) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 1, 0 - srcX2, dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else if (flip2 == 2) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 2, 0 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - srcY2);
                                        } else if (flip2 == 3) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 3, 0 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else {
                                            canvas1.offscreenGraphics.drawImage(canvas1.tilesetImage, 0 - srcX2, dstY2 - srcY2, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    canvas1.lastTileX = startX;
                } else if (canvas1.lastTileY < startY) {
                    for (int h = 1; h <= canvas1.viewTilesY; ++h) {
                        canvas1.bufferGraphics.fillRect(0, 0, canvas1.scrollBuffer.getWidth(), canvas1.scrollBuffer.getHeight());
                        canvas1.bufferGraphics.drawImage(canvas1.mapBuffer, 0, -h * canvas1.tileHeight, 0);
                        canvas1.offscreenGraphics.drawImage(canvas1.scrollBuffer, 0, (h - 1) * canvas1.tileHeight, 0);
                    }
                    for (int layer2 = 0; layer2 < canvas1.layerCount; ++layer2) {
                        if (endY >= 0 && endY < canvas1.mapHeight) {
                            for (int x2 = startX; x2 < startX + viewW; ++x2) {
                                if (x2 >= 0 && x2 < canvas1.mapWidth) {
                                    final int dstY2 = (endY - startY) * canvas1.tileSize;
                                    final int dstX2 = (x2 - startX) * canvas1.tileSize;
                                    final byte tileIdx2 = canvas1.layers[layer2][x2][endY];
                                    final byte flip2 = canvas1.tileFlips[layer2][x2][endY];
                                    if (tileIdx2 >= 0) {
                                        canvas1.offscreenGraphics.setClip(dstX2, dstY2, canvas1.tileWidth, canvas1.tileHeight);
                                        final int srcX2 = tileIdx2 % tilesPerRow * canvas1.tileSize;
                                        final int srcY2 = tileIdx2 / tilesPerRow * canvas1.tileSize;
                                        if (flip2 == 1) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 1, dstX2 - srcX2, dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else if (flip2 == 2) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 2, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - srcY2);
                                        } else if (flip2 == 3) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 3, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), dstY2 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else {
                                            canvas1.offscreenGraphics.drawImage(canvas1.tilesetImage, dstX2 - srcX2, dstY2 - srcY2, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    canvas1.lastTileY = startY;
                } else if (canvas1.lastTileY > startY) {
                    // Moving up shifts every row down by one tile. h runs downward so each row is
                    // moved before the row above lands on it. The new top row startY is drawn at
                    // buffer y 0.
                    for (int h = canvas1.viewTilesY; h >= 0; --h) {
                        canvas1.bufferGraphics.fillRect(0, 0, canvas1.scrollBuffer.getWidth(), canvas1.scrollBuffer.getHeight());
                        canvas1.bufferGraphics.drawImage(canvas1.mapBuffer, 0, -(h * canvas1.tileSize), 0);
                        canvas1.offscreenGraphics.drawImage(canvas1.scrollBuffer, 0, (h + 1) * canvas1.tileSize, 0);
                    }
                    for (int layer2 = 0; layer2 < canvas1.layerCount; ++layer2) {
                        if (startY >= 0 && startY < canvas1.mapHeight) {
                            for (int x2 = startX; x2 < startX + viewW; ++x2) {
                                if (x2 >= 0 && x2 < canvas1.mapWidth) {
                                    final int dstX2 = (x2 - startX) * canvas1.tileSize;
                                    final byte tileIdx2 = canvas1.layers[layer2][x2][startY];
                                    final byte flip2 = canvas1.tileFlips[layer2][x2][startY];
                                    if (tileIdx2 >= 0) {
                                        canvas1.offscreenGraphics.setClip(dstX2, 0, canvas1.tileWidth, canvas1.tileHeight);
                                        final int srcX2 = tileIdx2 % tilesPerRow * canvas1.tileSize;
                                        final int srcY2 = tileIdx2 / tilesPerRow * canvas1.tileSize;
                                        if (flip2 == 1) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 1, dstX2 - srcX2, 0 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else if (flip2 == 2) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 2, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), 0 - srcY2);
                                        } else if (flip2 == 3) {
                                            ImageLoader.drawTransformed(canvas1.offscreenGraphics, canvas1.tilesetImage, (byte) 3, dstX2 - (canvas1.tilesetImage.getWidth() - srcX2 - canvas1.tileSize), 0 - (canvas1.tilesetImage.getHeight() - srcY2 - canvas1.tileSize));
                                        } else {
                                            canvas1.offscreenGraphics.drawImage(canvas1.tilesetImage, dstX2 - srcX2, 0 - srcY2, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    canvas1.lastTileY = startY;
                }
            }
            // This is the sub-tile remainder of the camera, because the buffer is only rebuilt in
            // whole tiles. Example: camX -70 with tileSize 16 gives -camX/16 = 4, so bufferX = -70
            // + 64 = -6, and the buffer is drawn 6 px left.
            final int bufferX = camX + -camX / tileSize * tileSize;
            final int bufferY = camY + -camY / tileSize * tileSize;
            g.drawImage(mapBuffer, bufferX, bufferY, 0);
            ImageLoader.resetClip(g);

            // effects must hold at least actorCount entries. Null slots are skipped.
            for (int i = 0; i < actorCount; ++i) {
                if (effects[i] != null) {
                    final Effect effect = effects[i];
                    // When coins is 70, every effect is drawn without culling. Otherwise the
                    // effect's centre plus or minus size/2 is tested against the 240x320 view in
                    // map coordinates.
                    final boolean inView = coins == 70 || (effect.x + effect.size / 2 > -camX && effect.y + effect.size / 2 > -camY
                            && effect.x - effect.size / 2 < -camX + 240 && effect.y - effect.size / 2 < -camY + 320);
                    if (inView && effects[i].visible) {
                        final Effect shown = effects[i];
                        if (shown.visible) {
                            shown.sprite.draw(g, shown.x + camX, shown.y + camY);
                        }
                    }
                }
            }

            int visibleCount = 0;
            final int[] order = new int[maxActors];
            final int[] depth = new int[maxActors];
            // actors must hold at least maxActors entries. order and depth are compacted so their
            // first visibleCount slots are the on-screen actors.
            for (int i = 0; i < depth.length; ++i) {
                if (isOnScreen(actors[i])) {
                    depth[visibleCount] = actors[i].y;
                    order[visibleCount] = i;
                    ++visibleCount;
                }
            }
            // sort by y so that actors further down are drawn on top
            for (int i = 0; i < visibleCount; ++i) {
                for (int k = i + 1; k < visibleCount; ++k) {
                    if (depth[i] > depth[k]) {
                        final int tmpDepth = depth[i];
                        depth[i] = depth[k];
                        depth[k] = tmpDepth;
                        final int tmpIndex = order[i];
                        order[i] = order[k];
                        order[k] = tmpIndex;
                    }
                }
            }

            // Indices 1 to activeIds.length - partyOffset are skipped as party slots. Example: 4
            // active ids skip indices 1..3. With exitPending only 1..2 are skipped, and index 3 is
            // drawn as an ordinary actor.
            int partyOffset = 1;
            if (exitPending) {
                partyOffset = 2;
            }

            for (int n = 0; n < visibleCount; ++n) {
                // Actors of type 63 are hidden while countingSteps is set.
                if (actors[order[n]] != null && actors[order[n]].visible && (!countingSteps || actors[order[n]].typeId != 63)) {
                    // When playerTransformed is set, slot 0 is not drawn here. It is drawn after
                    // the loop through currentPanel, on top of everything.
                    if (order[n] == 0) {
                        if (!playerTransformed) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                    } else if (order[n] != 0 && order[n] <= gameData.activeIds.length - partyOffset) {
                        // party members are not drawn on the map
                        if (gameData.activeIds[order[n]] != 0) {
                        }
                    } else if (actors[order[n]].typeId != 88) {
                        // Type 88 actors are never drawn in this loop.
                        actors[order[n]].draw(g, camX, camY);
                    }

                    // Together these conditions reduce to an enabled actor with typeId 5..62. The
                    // 64, 65, 68 and 127 tests are already excluded by the 1..63 range.
                    if (actors[order[n]].typeId != 63 && actors[order[n]].typeId != 64 && actors[order[n]].typeId != 68 && actors[order[n]].typeId != 1 && actors[order[n]].typeId != 2 && actors[order[n]].typeId != 3 && actors[order[n]].typeId != 4 && actors[order[n]].typeId != 65 && actors[order[n]].typeId != 127 && actors[order[n]].typeId > 0 && actors[order[n]].typeId <= 63 && actors[order[n]].enabled) {
                        // speakerId is 1-based into characterNames, and 0 draws no name panel.
                        if (player.speakerId != 0) {
                            int unitIndex;
                            // An actor with a unit entry shows its icon and name only while that
                            // unit is not defeated. An actor without a unit entry always shows
                            // them.
                            if ((unitIndex = findUnit(actors[order[n]].typeId)) != -1) {
                                if (!actorList[unitIndex].defeated) {
                                    actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                                    // The panel spans x 75..165. The name is centred on x 120 with
                                    // anchor 17, which is TOP|HCENTER.
                                    ImageLoader.drawTiledPanel(g, menuIcons, 16639936, 75, 0, 90, 30);
                                    ImageLoader.drawOutlinedText(g, characterNames[player.speakerId - 1], 120, 3, 5265275, 16777215, 17);
                                }
                            } else {
                                actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                                ImageLoader.drawTiledPanel(g, menuIcons, 16639936, 75, 0, 90, 30);
                                ImageLoader.drawOutlinedText(g, characterNames[player.speakerId - 1], 120, 3, 5265275, 16777215, 17);
                            }
                        }
                    } else {
                        int unitIndex;
                        // The icon is 6 for an active unit and 7 otherwise. It is skipped here for
                        // highlighted or flagged actors, which get their icon further down.
                        if (!actors[order[n]].highlighted && !actors[order[n]].flagged && (unitIndex = findUnit(actors[order[n]].typeId)) != -1 && !actorList[unitIndex].defeated) {
                            if (actorList[unitIndex].active) {
                                actors[order[n]].setIcon(6);
                            } else {
                                actors[order[n]].setIcon(7);
                            }
                            actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                        }
                    }

                    // Type 65 draws its icon 15 px above the actor instead of 35.
                    if (actors[order[n]].typeId == 65 && actors[order[n]].enabled) {
                        actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 15);
                    }

                    if (actors[order[n]].highlighted || actors[order[n]].flagged) {
                        actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                    }
                }
            }

            // The transformed player is drawn after all sorted actors, so it is on top regardless
            // of y. Its cue icon sits 16 px higher than the others.
            if (playerTransformed) {
                currentPanel.draw(g, camX + actors[0].x, camY + actors[0].y);
                if (cursorActive && activeCueType == actors[0].typeId) {
                    actors[0].drawIcon(g, actors[0].x + camX, actors[0].y + camY - 35 - 16);
                }
            }

            // Everything drawn so far is blacked out. Only the highlightA and highlightB types and
            // highlighted icons are redrawn, and a value of 0 or below disables either slot.
            if (spotlightMode) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                for (int n = 0; n < visibleCount; ++n) {
                    if (actors[order[n]] != null && actors[order[n]].visible) {
                        if (highlightA > 0 && actors[order[n]].typeId == highlightA) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                        if (highlightB > 0 && actors[order[n]].typeId == highlightB) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                        if (actors[order[n]].highlighted) {
                            actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                        }
                    }
                }
            }

            ImageLoader.resetClip(g2);
            // The particle count comes from the static mode field, and triggers must hold that
            // many entries. Types 0 to 3 are dots and rings centred on the particle, and types 4
            // and 5 are images centred the same way.
            for (int i = 0; i < mode; ++i) {
                if (triggers[i] != null) {
                    final Particle particle = triggers[i];
                    if (particle.type == 0) {
                        g2.setColor(16777215);
                        g2.fillRect(particle.x + camX - 1, particle.y + camY - 1, 2, 2);
                    }
                    if (particle.type == 1) {
                        g2.setColor(16777215);
                        g2.fillRect(particle.x + camX, particle.y + camY, 1, 1);
                    }
                    if (particle.type == 2) {
                        g2.setColor(11854331);
                        g2.drawArc(particle.x + camX - 1, particle.y + camY - 1, 3, 3, 0, 360);
                    }
                    if (particle.type == 3) {
                        g2.setColor(11854331);
                        g2.drawArc(particle.x + camX - 3, particle.y + camY - 3, 6, 6, 0, 360);
                    }
                    if (particle.type == 4 || particle.type == 5) {
                        g2.drawImage(particle.image, particle.x + camX - particle.image.getWidth() / 2,
                                particle.y + camY - particle.image.getHeight() / 2, 0);
                    }
                }
            }

            // coins also serves as an index into locationNames. 0 and 70 show no label.
            if (!countingSteps && coins != 0) {
                ImageLoader.resetClip(g2);
                g2.setColor(16777215);
                if (coins != 70) {
                    ImageLoader.drawOutlinedText(g2, locationNames[coins], 2, 2, 0, 16777215, 0);
                }
            }

            if (currentScene == 17) {
                g2.setClip(0, 0, 240, 320);
                drawMenuPanel(g2, 0, 256, 240, 65);
                g2.setColor(0);
                g2.drawString(hintText, 60, 266, 0);
                g2.drawString(noticeText, 60, 288, 0);
                // The selected option is drawn a second time in red over the black text.
                if (cursorSel == 0) {
                    g2.setColor(16711680);
                    g2.drawString(hintText, 60, 266, 0);
                }
                if (cursorSel == 1) {
                    g2.setColor(16711680);
                    g2.drawString(noticeText, 60, 288, 0);
                }
            }

            if (currentScene == 27) {
                ImageLoader.resetClip(g2);
                // Each line takes 22 px plus 10 px padding. Example: 3 lines give 76.
                final int boxHeight = textLines.length * 22 + 10;
                // the box widens over the first frames before its text appears
                if (cueTicks <= 0) {
                    // The widths 60, 120, 180 and 200 all stay centred on x 120. The text appears
                    // only from cueTicks 3.
                    drawFrame(g2, 90, 126, 60, boxHeight);
                } else if (cueTicks < 2) {
                    drawFrame(g2, 60, 126, 120, boxHeight);
                } else if (cueTicks < 3) {
                    drawFrame(g2, 30, 126, 180, boxHeight);
                } else {
                    drawFrame(g2, 20, 126, 200, boxHeight);
                    g2.setColor(0);
                    for (int i = 0; i < textLines.length; ++i) {
                        g2.drawString(textLines[i], 120, 131 + i * 22, 17);
                    }
                }
            }

            if (currentScene == 13) {
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);
                g2.setClip(0, 22, 240, 276);
                final String[] lines = null;
                for (int i = 0; i < lines.length; ++i) {
                    g2.setColor(16777215);
                    g2.drawString(lines[i], 0, (320 - listHeight) / 2 + 10 + i * 22 + hoverIndex, 0);
                }
                ImageLoader.resetClip(g2);
            }

            if (currentScene == 12) {
                battleUI.draw(g2);
            }

            if (currentScene == 42) {
                if (counter == 0) {
                    audioPlayer.draw(g2);
                }
            }

            if (currentScene == 30) {
                if (counter == 0) {
                    battleScreen.draw(g2);
                }
            }

            if (currentScene == 28) {
                // battleTimer indexes messages directly and must stay below its length.
                final String message = battleState.messages[battleTimer];
                ImageLoader.resetClip(g2);
                ImageLoader.drawFramedBox(g2, menuIcons, 5, 145, 230, 35, 16639936);
                g2.setColor(0);
                g2.drawString(message, 120, 150, 17);
            }

            if (currentScene == 14) {
                if (dialogMode == 0) {
                    // The shift binds looser than the minus, so this is (320 - height) / 2.
                    // Example: 4 items give 320 - 106 = 214, and the top is at 107. Buttons are 31
                    // px apart.
                    final int top = 320 - (menuItems.length * 31 - 18) >> 1;
                    g2.drawImage(titleImage, 120, 160, 3);
                    for (int i = 0; i < menuItems.length; ++i) {
                        if (menuIndex == i) {
                            g2.drawImage(menuButtons[3], 120, top + i * 31 - 3, 17);
                            // levelIcons needs an entry per menu item. The selected row uses
                            // source column 50 and the others use column 0, each 49x13.
                            ImageLoader.drawRegion(g2, bgImage, 95, top + i * 31, 50, levelIcons[i] * 13, 49, 13, 20);
                        } else {
                            g2.drawImage(menuButtons[2], 120, top + i * 31 - 3, 17);
                            ImageLoader.drawRegion(g2, bgImage, 95, top + i * 31, 0, levelIcons[i] * 13, 49, 13, 20);
                        }
                    }
                }

                if (dialogMode == 1) {
                    drawBox(g2, menuIcons, 20, 133, 200, 54, 16639936);
                    g2.setColor(6573098);
                    if (musicOn) {
                        g2.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, 17);
                    } else {
                        g2.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, 17);
                    }
                } else if (dialogMode == 2) {
                    // The shift applies to the whole difference, which centres backIcon on the
                    // 240x320 screen.
                    final int boxX = 240 - backIcon.getWidth() >> 1;
                    final int boxY = 320 - backIcon.getHeight() >> 1;
                    g2.drawImage(backIcon, boxX, boxY, 20);
                    for (int i = 0; i < 2; ++i) {
                        if (selectedYes) {
                            // arrowImage holds 20x20 frames. Columns 0 and 60 are used when
                            // selectedYes is set, and columns 20 and 40 otherwise.
                            ImageLoader.drawRegion(g2, arrowImage, boxX + 10, boxY + backIcon.getWidth() - 10, 0, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g2, arrowImage, boxX + backIcon.getWidth() - 10, boxY + backIcon.getWidth() - 10, 60, 0, 20, 20, 40);
                        } else {
                            ImageLoader.drawRegion(g2, arrowImage, boxX + 10, boxY + backIcon.getWidth() - 10, 20, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g2, arrowImage, boxX + backIcon.getWidth() - 10, boxY + backIcon.getWidth() - 10, 40, 0, 20, 20, 40);
                        }
                    }
                    g2.setColor(0);
                    g2.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 160 - font.getHeight(), 17);
                    g2.drawLine(boxX + 10, 162, boxX + backIcon.getWidth() - 20, 162);
                } else if (dialogMode == 3) {
                    final int boxX = 240 - backIcon.getWidth() >> 1;
                    final int boxY = 320 - backIcon.getHeight() >> 1;
                    g2.drawImage(backIcon, boxX, boxY, 20);
                    for (int i = 0; i < 2; ++i) {
                        if (selectedYes) {
                            ImageLoader.drawRegion(g2, arrowImage, boxX + 10, boxY + backIcon.getWidth() - 10, 0, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g2, arrowImage, boxX + backIcon.getWidth() - 10, boxY + backIcon.getWidth() - 10, 60, 0, 20, 20, 40);
                        } else {
                            ImageLoader.drawRegion(g2, arrowImage, boxX + 10, boxY + backIcon.getWidth() - 10, 20, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g2, arrowImage, boxX + backIcon.getWidth() - 10, boxY + backIcon.getWidth() - 10, 40, 0, 20, 20, 40);
                        }
                    }
                    g2.setColor(0);
                    g2.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 160 - font.getHeight(), 17);
                    g2.drawLine(boxX + 10, 162, boxX + backIcon.getWidth() - 20, 162);
                } else if (dialogMode == 4) {
                    drawBox(g2, menuIcons, 40, 80, 160, 160, 16639936);
                    // There is one row per active id, 28 px apart. The trailing label depends on
                    // whether findFighter finds the id.
                    for (int i = 0; i < gameData.activeIds.length; ++i) {
                        if (findFighter(gameData.activeIds[i]) != -1) {
                            drawItemRow(g2, 50, 105 + i * 28, i, gameData.names[gameData.activeIds[i + 0]], rowIcon,
                                    0 + gameData.getReqLevel(gameData.activeIds[i + 0]), "\u6218\u6597");
                        } else {
                            drawItemRow(g2, 50, 105 + i * 28, i, gameData.names[gameData.activeIds[i + 0]], rowIcon,
                                    0 + gameData.getReqLevel(gameData.activeIds[i + 0]), "\u5f85\u547d");
                        }
                    }

                    // fadeLevel grows by 30 per frame here and by 10 in the other notices. The cap
                    // is tested before adding, so it can exceed 136 for one frame, for example 130
                    // + 30 = 160, before it is clamped. The box is fadeLevel + 40 wide and centred
                    // on x 120.
                    if (offsetY == 1) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 30;
                        }
                        final int boxWidth = fadeLevel + 40;
                        ImageLoader.resetClip(g2);
                        drawBox(g2, menuIcons, 120 - boxWidth / 2, 145, boxWidth, 30, 16639936);
                        g2.setColor(6573098);
                        g2.drawString("\u961f\u4f0d\u4e0d\u80fd\u8d85\u8fc7\u4e09\u4eba", 120, 150, 17);
                    } else if (offsetY == 2) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 10;
                        }
                        ImageLoader.resetClip(g2);
                        drawBox(g2, menuIcons, 32, 145, 176, 30, 16639936);
                        g2.setColor(6573098);
                        g2.drawString("\u4e3b\u89d2\u4e0d\u80fd\u79bb\u961f", 120, 150, 17);
                    } else if (offsetY == 10) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 10;
                        }
                        ImageLoader.resetClip(g2);
                        drawBox(g2, menuIcons, 32, 145, 176, 30, 16639936);
                        g2.setColor(6573098);
                        g2.drawString("\u65e0\u6cd5\u51fa\u6218", 120, 150, 17);
                    }
                } else if (dialogMode == 10) {
                    drawBox(g2, menuIcons, 20, 140, 200, 40, 16639936);
                    g2.setColor(6573098);
                    g2.drawString("\u5b58\u6863\u6210\u529f", 120, 151, 17);
                } else if (dialogMode == 11) {
                    drawBox(g2, menuIcons, 20, 140, 200, 40, 16639936);
                    g2.setColor(6573098);
                    g2.drawString("\u6ca1\u6709\u5b58\u6863\uff01", 120, 151, 17);
                } else if (dialogMode == 5) {
                    drawHelpScreen(g2);
                } else if (dialogMode == 6) {
                    g2.setColor(0);
                    g2.fillRect(0, 0, 240, 320);
                    g2.setColor(16777215);
                    g2.drawString("\u662f\u5426\u9000\u51fa\uff08\u8bf7\u786e\u8ba4\u6e38\u620f\u4fdd\u5b58\uff09\uff1f", 120, 140, 17);
                    g2.drawString("\u662f", 5, 295, 0);
                    g2.drawString("\u5426", 235, 295, 24);
                }
            }

            if (currentScene == 40) {
                // The box is count * 25 + 40 high. Example: 3 options give 115, so top is 160 - 57
                // + 5 = 108. The title is at top + 5 and option i at top + 30 + 25i.
                final int count = menuOptions.length;
                final int selected = optionIndex;
                final String[] options = menuOptions;
                final int boxHeight = count * 25 + 15 + 25;
                final int top = 160 - boxHeight / 2 + 5;
                drawBox(g2, menuIcons, 20, 160 - boxHeight / 2, 200, boxHeight, 16639936);
                ImageLoader.drawGradientBar(g2, 54, top + 25 * selected + 25, 133, 25, 12419421, 12419421, 12342546, 9126164);
                ImageLoader.drawShadowedText(g2, options[selected], 120, top + 25 * selected + 5 + 25, 7546642, 16777215, 17);
                g2.setColor(6573098);
                g2.drawString(menuTitle, 120, top + 5, 17);
                for (int i = 0; i < count; ++i) {
                    // The selected option was already drawn over the gradient bar, so it is
                    // skipped here.
                    if (selected != i) {
                        g2.setColor(6573098);
                        g2.drawString(options[i], 120, top + 25 * i + 5 + 25, 17);
                    }
                }
            }

            if (currentScene == 29) {
                // This exception is caught below, so the rest of this frame is not drawn.
                if (hintTexts == null) {
                    throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
                }
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);
                g2.setClip(0, 0, 240, 260);
                g2.setColor(16777215);
                for (int i = 0; i < hintTexts.length; ++i) {
                    // Line i starts at y 260 + 22i and rises as scrollY grows. The clip hides
                    // anything below y 260.
                    g2.drawString(hintTexts[i], 120, 260 + i * 22 - scrollY, 17);
                }
                ImageLoader.resetClip(g2);
                g2.setColor(16711680);
                // The prompt is shown for 4 ticks and hidden for the next 4.
                if (cueTicks / 4 % 2 == 0) {
                    g2.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, 17);
                }
            }

            if (countingSteps) {
                ImageLoader.resetClip(g2);
                g2.setColor(0);
                g2.fillRect(0, 0, 240, letterboxHeight);
                g2.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            }

            if (currentScene == 10) {
                g2.setClip(0, 0, 240, 320);
                if (backSprite != null) {
                    // For dialogId 2 and 3 the sprite is drawn at x 240 instead of 0.
                    if (dialogId != 2 && dialogId != 3) {
                        backSprite.draw(g2, 0, 255);
                    } else {
                        backSprite.draw(g2, 240, 255);
                    }
                }

                ImageLoader.resetClip(g2);
                if (dialogId == 5 || dialogId == 6) {
                    g2.drawImage(bubbleImages[0], 240, 255, 40);
                } else if (dialogId == 45) {
                    g2.drawImage(bubbleImages[1], 190, 255, 40);
                    g2.drawImage(bubbleImages[0], 240, 255, 40);
                }

                if (coins != 0) {
                    drawMenuPanel(g2, 0, 255, 240, 65);
                    // 127 shows no name. Any other dialogId is 1-based into characterNames, with
                    // ids 1 and 4 placed on the right.
                    if (dialogId != 127) {
                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.drawOutlinedText(g2, characterNames[dialogId - 1], 165, 228, 16771228, 0, 0);
                        } else {
                            ImageLoader.drawOutlinedText(g2, characterNames[dialogId - 1], 5, 228, 16771228, 0, 0);
                        }
                    }
                } else {
                    ImageLoader.drawTiledPanel(g2, dialogFrames, 5071548, 0, 255, 240, 65);
                    if (dialogId != 127) {
                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.resetClip(g2);
                            g2.drawImage(dialogFrames[3], 160, 231, 0);
                        } else {
                            ImageLoader.resetClip(g2);
                            g2.drawImage(dialogFrames[3], 0, 231, 0);
                        }

                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.drawOutlinedText(g2, characterNames[dialogId - 1], 165, 234, 5265275, 16777215, 0);
                        } else {
                            ImageLoader.drawOutlinedText(g2, characterNames[dialogId - 1], 5, 234, 5265275, 16777215, 0);
                        }
                    }
                }

                final int textColor;
                // The text is white on the tiled frame used when coins is 0, and black on the menu
                // panel.
                if (coins == 0) {
                    textColor = 16777215;
                } else {
                    textColor = 0;
                }

                // Two lines are shown while a next line exists. dialogProgress holds a separate
                // value for each shown line.
                if (cursorPos < dialogLines2.length - 1) {
                    drawMarkedText(g2, dialogLines2[cursorPos], 20, 265, textColor, 16711680, dialogProgress[0]);
                    drawMarkedText(g2, dialogLines2[cursorPos + 1], 20, 287, textColor, 16711680, dialogProgress[1]);
                } else {
                    drawMarkedText(g2, dialogLines2[cursorPos], 20, 265, textColor, 16711680, dialogProgress[0]);
                }

                paused = false;
            }

            if (cutsceneActive) {
                ImageLoader.resetClip(g2);
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);
                if (chapter2 == 6) {
                    // The sprite is loaded on first use and advanced one frame per paint.
                    if (cgSprite == null) {
                        cgSprite = new Sprite("/cg/cg1.sprite", "/cg/cg1.png");
                    }
                    cgSprite.draw(g2, 120, 160);
                    cgSprite.nextFrame();
                } else {
                    g2.drawImage(cgImage, 120, 160, 3);
                }

                ImageLoader.drawOutlinedText(g2, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 235, 315, 14125633, 16777215, 40);
                paused = false;
                // The key is consumed either way. Only while countingSteps is set are the CG image
                // and sprite released and stepCount advanced.
                if (keyBack) {
                    clearKeys();
                    if (countingSteps) {
                        cgImage = null;
                        paused = true;
                        cgSprite = null;
                        ++stepCount;
                        fadeLevel = 0;
                    }
                }
            }

            if (animDone) {
                paintTransition(g2, extraValues[0]);
            }

            ImageLoader.resetClip(g2);
            if (eventBlocking) {
                // flash the screen, then switch scene
                ++fadeTick;
                g2.setColor(16777215);
                g2.fillRect(0, 0, 240, 320);
                // Odd ticks leave the screen white and even ticks black. The scene changes only
                // when fadeTick is exactly 11.
                if (fadeTick % 2 == 0) {
                    g2.setColor(0);
                    g2.fillRect(0, 0, 240, 320);
                }

                if (fadeTick == 11) {
                    setScene(45);
                }
            } else {
                // The counter is reset so the next flash starts from 0.
                fadeTick = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
