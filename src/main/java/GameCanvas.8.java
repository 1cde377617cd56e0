import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private int x = 128;
    public static boolean paused = false;
    private String[] dialogLines3 = null;
    private String[] choiceLines = null;
    private int hoverIndex = 0;
    private int tileWidth = 0;
    private int animFrame = 0;
    private int frameCounter = 0;
    public boolean musicOn;
    public int coins;
    private int frameCounter2;
    private static int frame = 0;
    private String[] dialogLines2;
    private int dialogId;
    static int previousScene = -1;
    static int currentScene = -1;
    private static int cueTicks = 0;
    private iApp app;
    private Thread gameThread;

    // 键盘
    static boolean keyAction = false;// 确认键
    static boolean keyBack = false;// 取消键
    static boolean keySelect = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    private static boolean clickActive = false;
    private static boolean autoSwitchScene = false;
    private int actorCount;
    private static int effectCount;
    private static int cacheCount = 0;// 缓存
    private static String[] cacheKeys = new String[100];
    private static Image[] imageCache = new Image[100];
    private Actor player;
    private Actor[] actors;
    private boolean isPaused;
    private Effect[] effects;
    private Effect2[] triggers;
    private Backdrop hud;
    private int cameraX;
    private static Image[] mapTiles = null;
    private static Image cloudImage = null;
    private static Image[] borderImages = null;
    private Image backgroundImage;
    private Image overlayImage;
    private Sprite backSprite;
    private boolean dialogActive;
    private boolean exitPending;
    private int dialogMode;
    static int pendingAction = 0;
    private int hoverRow;
    private int lastDirection;
    private boolean followActive;
    private int followTargetX;
    private int followTargetY;
    private int followStep;
    private boolean directedMove;
    private int historyCount;
    private boolean directedMovePending;
    private Sprite currentPanel;
    private String mapName;
    private Vector messages;
    private Vector eventQueue;
    private int linesPerPage;
    private boolean canScroll;
    private boolean canScrollOptions;
    private int countA;
    private int countB;
    private boolean newGamePending;
    private int idleTicks;

    // 背景音乐
    private static Player musicPlayer;
    private int volume;
    private boolean hasSave;
    HeroEquipment gameData;
    private int[][] actorLinks;
    private static Image[] menuIcons = null;
    private static Image[] bgImages = null;
    static Image[] battleFrames = null;
    static Image[] backdropImages = null;
    private boolean[][] sceneFlags;
    private boolean countingSteps;
    private int stepCount;
    private String pendingScene;
    public int chapter;
    private int viewOffset;
    public int[][] extraRecords;

    /**
     * A step is counted only when no actor is still moving.
     */
    private void advanceIfIdle() {
        boolean moving = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].moving) {
                moving = true;
            }
        }
        if (moving == false) {
            stepCount++;
        }
    }

    private void saveHeroPosition() {
        HeroEquipment.defaultSlots[0] = actors[0].posX;
        HeroEquipment.defaultSlots[1] = actors[0].posY;
        HeroEquipment.defaultSlots[2] = actors[0].direction;
    }

    private void clearPendingMove() {
        followActive = false;
        followTargetX = 0;
        followTargetY = 0;
        followStep = 0;
    }

    /**
     * Presses a direction key in code: 0 up, 1 down, 2 left, 3 right. The player's current
     * position is recorded as the follow target.
     */
    private void flagPlayerMove(int index, int extra) {
        followTargetX = player.posX;
        followTargetY = player.posY;
        followStep = 1;
        paused = true;
        followActive = true;// 行走中
        if (index == 0) {
            keyUp = true;
        }
        if (index == 1) {
            keyDown = true;
        }
        if (index == 2) {
            keyLeft = true;
        }
        if (index == 3) {
            keyRight = true;
        }
    }

    /**
     * Only actors of the given type that are not already moving start; an actor mid-move keeps its
     * current target. paused stays set while the move runs. When steps are counted, each started
     * actor adds one.
     */
    private void startMoveGroup(int type, int px, int py, boolean flip) {
        directedMove = false;
        directedMovePending = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = false;
                    actors[i].startX = actors[i].posX;
                    actors[i].startY = actors[i].posY;
                    actors[i].reversed = flip;
                    paused = true;
                    actors[i].targetX = px;
                    actors[i].targetY = py;
                    actors[i].moving = true; // 移动中
                    if (countingSteps) {
                        stepCount++;
                    }
                }
            }
        }
    }

    private void startMoveGroupWithDir(int type, int px, int py) {
        directedMove = true;

        directedMovePending = true;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = false;
                    actors[i].startX = actors[i].posX;// 移动开始位置
                    actors[i].startY = actors[i].posY;// 移动开始位置
                    // moveToNpc runs for each matching actor, before the target is set.
                    moveToNpc(type);
                    actors[i].targetX = px;//移动目标位置
                    actors[i].targetY = py;//移动目标位置
                    actors[i].reversed = true;//移动方向
                    paused = true;
                    actors[i].moving = true; // 移动中
                    if (countingSteps) {
                        stepCount++;
                    }
                }
            }
        }
    }

    private void startSlideGroup(int type, int px, int py, boolean flag) {
        directedMove = false;
        directedMovePending = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = true;
                    actors[i].startX = actors[i].posX;
                    actors[i].startY = actors[i].posY;
                    actors[i].reversed = false;
                    actors[i].targetX = px;
                    actors[i].targetY = py;
                    paused = true;
                    actors[i].moving = true; // 移动中
                    if (countingSteps) {
                        stepCount++;
                    }
                }
            }
        }
    }

    /**
     * mode 1 disables, mode 0 enables, and any other mode changes nothing. A step is still counted
     * in every case.
     */
    private void setActorFlag(int type, int mode) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].type == type) {
                if (mode == 1) {
                    actors[i].enabled = false;
                }
                if (mode == 0) {
                    actors[i].enabled = true;
                }
            }
        }
        if (countingSteps) {
            stepCount++;
        }
    }

    /**
     * side 0 to 3 is up, down, left, right, matching the key order in flagPlayerMove. The camera
     * scrolls only when the actor is at or past the centre of the 240x320 screen in the direction
     * of travel. Otherwise the actor moves within the screen bounds.
     */
    private void renderActor(Actor actor, int side) {
        actor.stepX = 4;
        actor.stepY = 4;
        int px = actor.screenX;
        // The check uses a point 30 pixels above the actor's screen position.
        int py = actor.screenY - 30;

        boolean visible;

        if (side == 3) {
            visible = px >= 120;
        } else if (side == 2) {
            visible = px <= 120;
        } else if (side == 1) {
            visible = py >= 160;
        } else if (side == 0) {
            visible = py <= 160;
        } else {
            visible = true;
        }

        if (visible) {
            if (scrollCamera(side, actor.stepX, actor.stepY)) {
                actor.moveScrolled(side);
            } else {
                actor.moveWithin(side, 0, 0, 240, 320);
            }
        } else {
            actor.moveWithin(side, 0, 0, 240, 320);
        }
    }

    private void shiftPositionHistory() {
        if (historyCount > 0) {
            player.trailX[1] = player.trailX[0];
            player.trailY[1] = player.trailY[0];
        }
        if (historyCount >= 2) {
            player.trailX[2] = player.trailX[1];
            player.trailY[2] = player.trailY[1];
        }
        if (historyCount >= 3) {
            player.trailX[3] = player.trailX[2];
            player.trailY[3] = player.trailY[2];
        }
        // historyCount reaches at most 11 before resetting, so trailX and trailY must hold at
        // least 12 entries.
        if (historyCount >= 4) {
            player.trailX[4] = player.trailX[3];
            player.trailY[4] = player.trailY[3];
        }
        if (historyCount >= 5) {
            player.trailX[5] = player.trailX[4];
            player.trailY[5] = player.trailY[4];
        }
        if (historyCount >= 6) {
            player.trailX[6] = player.trailX[5];
            player.trailY[6] = player.trailY[5];
        }
        if (historyCount >= 7) {
            player.trailX[7] = player.trailX[6];
            player.trailY[7] = player.trailY[6];
        }
        if (historyCount >= 8) {
            player.trailX[8] = player.trailX[7];
            player.trailY[8] = player.trailY[7];
        }
        if (historyCount >= 9) {
            player.trailX[9] = player.trailX[8];
            player.trailY[9] = player.trailY[8];
        }
        if (historyCount >= 10) {
            player.trailX[10] = player.trailX[9];
            player.trailY[10] = player.trailY[9];
        }
        if (historyCount >= 11) {
            player.trailX[11] = player.trailX[10];
            player.trailY[11] = player.trailY[10];
            historyCount = 0;
        }
    }

    /**
     * The name is stored first, because it is only read once the scene has switched to 27.
     */
    private void setPendingScene(String mapName) {
        pendingScene = mapName;
        setScene2(27);
    }

    private void loadSceneObjects() {

        addNpc(1, HeroEquipment.defaultSlots[2], HeroEquipment.defaultSlots[0], HeroEquipment.defaultSlots[1]);

        currentPanel = new Sprite("/spr/fei.sprite", "/spr/fei.png");

        for (int i = 1; i < gameData.activeIds.length; i++) {
            if (gameData.activeIds[i] != 0) {
                addNpc(gameData.activeIds[i] + 1, 1, HeroEquipment.defaultSlots[0], HeroEquipment.defaultSlots[1]);
            }
        }
        // Pixel position divided by 16 gives the tile, e.g. 200/16 = 12. This is the inverse of
        // the shift in enterScene.
        animFrame = HeroEquipment.defaultSlots[0] / 16;
        frameCounter = HeroEquipment.defaultSlots[1] / 16;

        int flagIndex = 0;
        for (int s = 0; s < messages.size(); s++) {
            String name = (String) messages.elementAt(s);
            int[] fields = (int[]) eventQueue.elementAt(s);

            int posX;
            int posY;
            int dir;

            // Field 0 selects the record kind (0 to 4); other values add nothing. A position is
            // fields[1]*128+fields[2], e.g. 2*128+5 = 261.
            if (fields[0] == 0) {
                posX = fields[1] * 128 + fields[2];
                posY = fields[3] * 128 + fields[4];
                dir = fields[5];
                Actor actor = new Actor(new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"));
                actor.posX = posX;
                actor.posY = posY;
                actor.setAction(dir);
                actor.enabled = true;
                actor.index = actorCount;
                actors[actorCount++] = actor;
            }

            if (fields[0] == 1) {
                dir = fields[5];
                posX = fields[1] * 128 + fields[2];
                posY = fields[3] * 128 + fields[4];
                Effect effect = new Effect(
                        new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"),
                        dir
                );
                effect.x = posX;
                effect.y = posY;
                effect.setAction(dir);
                effect.active = true;
                effects[effectCount++] = effect;
            }

            if (fields[0] == 2) {
                // sceneFlags is indexed by map number and by how many kind-2 records came before,
                // so reordering records in the file shifts which flag each one reads.
                if (sceneFlags[coins][flagIndex]) {
                    addSceneActor(name, fields[1] * 128 + fields[2], fields[3] * 128 + fields[4], 1, fields[6]);
                } else {
                    addSceneActor(name, fields[1] * 128 + fields[2], fields[3] * 128 + fields[4], 0, fields[6]);
                }
                flagIndex++;
            }

            if (fields[0] == 3) {
                posX = fields[1] * 128 + fields[2];
                posY = fields[3] * 128 + fields[4];
                dir = fields[5];
                int num1 = fields[7];
                int num2 = fields[8] * 128 + fields[9];
                int num3 = fields[10] * 128 + fields[11];
                int type = fields[6];

                Actor actor = new Actor(new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"));
                actor.type = 64;
                actor.posX = posX;
                actor.posY = posY;
                actor.destMap = num1;
                actor.destX = num2;
                actor.destY = num3;
                actor.setAction(dir);
                actor.enabled = true;
                actor.kind = type;
                actor.index = actorCount;
                actors[actorCount++] = actor;
            }

            // In kind-4 records, type 63 goes through addNpcActor so actorLinks can apply, and
            // type 1 is skipped entirely.
            if (fields[0] == 4) {
                if (fields[6] == 63) {
                    addNpcActor(name, fields[1] * 128 + fields[2], fields[3] * 128 + fields[4], fields[5], fields[6], fields[7]);
                } else if (fields[6] != 1) {
                    posX = fields[1] * 128 + fields[2];
                    posY = fields[3] * 128 + fields[4];
                    dir = fields[5];
                    int type = fields[6];
                    int status = fields[7];

                    Sprite sprite;
                    if (type == 18) {
                        sprite = new Sprite("/battle/act/xiaohunhun1.sprite", "/battle/act/xiaohunhun1.png");
                    } else if (type == 53) {
                        sprite = new Sprite("/battle/act/baishe.sprite", "/battle/act/baishe.png");
                    } else if (type == 54) {
                        sprite = new Sprite("/battle/act/xuanshe.sprite", "/battle/act/xuanshe.png");
                    } else {
                        sprite = new Sprite("/npc/" + name + ".sprite", "/npc/" + name + ".png");
                    }
                    Actor actor = new Actor(type, sprite);
                    actor.posX = posX;
                    actor.posY = posY;
                    actor.homeX = posX;
                    actor.homeY = posY;
                    actor.setAction(dir);
                    if (status == 0) {
                        actor.enabled = true;
                    } else {
                        actor.enabled = false;
                    }
                    actor.index = actorCount;
                    actors[actorCount++] = actor;
                }
            }
        }
    }

    /**
     * Loading order matters. parseSceneFile sets mapName, which loadMap needs for every map but
     * 70. loadSceneObjects must run before the hero is placed from animFrame and frameCounter.
     */
    private void loadMapScene() {
        try {
            if (exitPending) {
                exitPending = false;
            }

            pendingAction = 0;
            dialogMode = 0;
            currentScene = 11;

            // Every actor and effect is cleared before the new scene's objects are added, because
            // both arrays are filled from index 0 by their counters.
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            actorCount = 0;

            for (int i = 0; i < effects.length; i++) {
                effects[i] = null;
            }
            effectCount = 0;
            repaintAndWait();

            if (newGamePending) {
                newGamePending = false;
                initBoard();
            }

            mapTiles = new Image[3];
            if (mapTiles[0] == null) {
                mapTiles[0] = ImageLoader.load("/ui/b0.png");
            }
            if (mapTiles[1] == null) {
                mapTiles[1] = ImageLoader.load("/ui/b1.png");
            }
            if (mapTiles[2] == null) {
                mapTiles[2] = ImageLoader.load("/ui/bn.png");
            }

            loadTileSetImages();
            repaintAndWait();

            String mapDir = "/map/";
            mapName = null;
            repaintAndWait();
            messages = new Vector();
            eventQueue = new Vector();

            // Map 70 uses the world files. Other numbers are zero-padded to two digits, e.g. 7
            // gives map07.scene and 12 gives map12.scene.
            if (coins == 70) {
                parseSceneFile(mapDir + "world.scene");
            } else if (coins > 9) {
                parseSceneFile(mapDir + "map" + coins + ".scene");
            } else {
                parseSceneFile(mapDir + "map0" + coins + ".scene");
            }

            if (menuIcons == null) {
                menuIcons = new Image[12];
                for (int i = 0; i < menuIcons.length; i++) {
                    menuIcons[i] = ImageLoader.load("/ui/k" + i + ".png");
                }
            }

            if (coins == 0 && bgImages == null) {
                bgImages = new Image[4];
                for (int i = 0; i < bgImages.length; i++) {
                    bgImages[i] = ImageLoader.load("/ui/kkk" + i + ".png");
                }
            }

            repaintAndWait();

            if (coins == 70) {
                loadMap(mapDir + "world.map");
            } else {
                loadMap(mapDir + mapName + ".map");
            }

            repaintAndWait();

            if (coins == 3 || coins == 4) {
                cloudImage = ImageLoader.load("/scene/cloud.png");
            }

            loadSceneObjects();
            repaintAndWait();
            int startX = animFrame;
            int startY = frameCounter;

            player = new Actor(0);
            if (countingSteps) {
                walkTiles(startX, startY);
            } else {
                walkTilesPadded(startX, startY);
            }
            // actors[0] is the first actor added in loadSceneObjects. It takes its final position
            // from player, and saveHeroPosition reads it back from index 0.
            actors[0].posX = player.posX;
            actors[0].posY = player.posY;
            actors[0].setAction(lastDirection);
            player.facing = lastDirection;
            // Directions 4 to 7 fold onto facings 0 to 3, e.g. 6 becomes 2.
            if (player.facing > 3) {
                player.facing -= 4;
            }
            repaintAndWait();

            // Every trail slot starts at the player's position so followers begin stacked on the
            // hero.
            for (int i = 0; i < player.trailX.length; i++) {
                player.trailX[i] = player.posX;
                player.trailY[i] = player.posY;
            }
            if (coins != 0) {
                viewOffset = 0;
            } else {
                viewOffset = 160;
            }
            mapName = null;
            repaintAndWait();
            resetCamera();
            repaintAndWait();
            resetScene();
            repaintAndWait();

            paused = false;

            setScene(8);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the scene file one byte at a time. Text before the first '<' becomes mapName, and a
     * '*' throws away what was gathered so far. Each '<' starts a record: a 5-byte name, then 12
     * bytes of fields.
     */
    private void parseSceneFile(String path) {
        StringBuffer sb = new StringBuffer();
        byte oneByte[] = new byte[1];
        byte nameBytes[] = new byte[5];
        byte dataBytes[] = new byte[12];
        int values[] = new int[12];

        try {
            InputStream in = getClass().getResourceAsStream(path);
            boolean flag = true;
            int len = in.available();
            sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                in.read(oneByte);
                if (new String(oneByte).equals("<")) {
                    if (flag) {
                        mapName = sb.toString();
                    }

                    in.read(nameBytes);
                    // Skips the counter past the name bytes, so the loop bound from available()
                    // still matches the bytes consumed.
                    i += 5;
                    messages.addElement(new String(nameBytes));
                    flag = false;
                    sb = new StringBuffer();
                    in.read(dataBytes);
                    for (int j = 0; j < dataBytes.length; j++) {
                        // The bytes are signed, so each field ranges from -128 to 127. Coordinates
                        // are therefore built from two fields: a block times 128 plus an offset.
                        values[j] = dataBytes[j];
                    }
                    i += 12;
                    eventQueue.addElement(values);
                    // Fresh arrays are needed for each record because the Vectors keep references.
                    // Reusing them would make every stored record hold the last one's data.
                    nameBytes = new byte[5];
                    dataBytes = new byte[12];
                    values = new int[12];
                }
                if (flag) {
                    if (new String(oneByte).equals("*")) {
                        sb = new StringBuffer();
                    } else {
                        sb.append(new String(oneByte));
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enterScene(int coinValue, int tileX, int tileY) {
        setScene(7);
        coins = coinValue;

        // Tile to pixel: tileX << 4 = tileX*16, e.g. tile 5 gives 80. loadSceneObjects divides by
        // 16 to get the tile back.
        HeroEquipment.defaultSlots[0] = tileX << 4;
        HeroEquipment.defaultSlots[1] = tileY << 4;
    }

    private void handleInput() {
        playMusic(0);
        if (currentScene == 4) {
            if (keyLeft) {
                clearKeys();
                if (cameraX == 0) {
                    frameCounter2--;
                    if (frameCounter2 < 0) {
                        frameCounter2 = MenuData.items.length - 1;
                    }
                }
            }
            if (keyRight) {
                clearKeys();
                if (cameraX == 0) {
                    frameCounter2++;
                    if (frameCounter2 > MenuData.items.length - 1) {
                        frameCounter2 = 0;
                    }
                }
            }
            // cameraX tracks the exit prompt: 0 is no prompt, 1 is asking, 2 is confirmed. Back at
            // 1 confirms, and back at 2 closes the application.
            if (keyBack) {
                clearKeys();
                if (cameraX == 2) {
                    try {
                        if (musicOn) {
                            musicPlayer.stop();
                            musicPlayer.deallocate();
                            musicPlayer.close();
                        }
                        app.destroyApp(false);
                    } catch (Exception e) {
                    }
                }

                if (cameraX == 1) {
                    cameraX = 2;
                }
            }
            if ((keySelect) || (keyAction)) {
                clearKeys();
                // frameCounter2 is the menu entry. Left and right move it only while cameraX is 0,
                // and it wraps at both ends, e.g. left from 0 gives MenuData.items.length - 1.
                switch (frameCounter2) {
                    case 0:// 新游戏
                        hoverRow = 0;
                        newGamePending = true;
                        setScene(7);
                        break;
                    case 1:// 读取游戏
                        if (hasSave) {
                            animFrame = 0;
                            frameCounter = 0;
                            newGame();
                            loadGame();
                            clearSlots();
                            setScene(7);
                        }
                        break;
                    case 2:
                        initScrollState();
                        currentScene = 1;
                        break;
                    case 3:
                        canScrollOptions = false;
                        if ((choiceLines.length - 1) / linesPerPage > 0) {
                            canScrollOptions = true;
                            countA = 0;
                        } else {
                            canScrollOptions = false;
                            countA = 0;
                        }
                        currentScene = 2;
                        break;
                    case 4:// 更多游戏
                        try {
                            ((MIDlet) app).platformRequest("http://portal.example/go/more");
                            app.destroyApp(false);
                        } catch (Exception e) {
                        }
                        break;
                    case 5:// 音量设置
                        currentScene = 3;
                        break;
                    case 6:// 退出游戏
                        // Choosing exit toggles the prompt between 0 and 1. The final exit happens
                        // only once cameraX is 2.
                        if (cameraX == 0) {
                            cameraX = 1;
                            return;
                        } else if (cameraX == 1) {
                            cameraX = 0;
                            return;
                        } else if (cameraX == 2) {
                            try {
                                if (musicOn) {
                                    musicPlayer.stop();
                                    musicPlayer.deallocate();
                                    musicPlayer.close();
                                }
                                ((MIDlet) app).platformRequest("http://portal.example/go/more");
                                app.destroyApp(false);
                            } catch (Exception e) {
                            }
                            break;
                        }
                }
            }
        }
        if (currentScene == 1 && canScroll && keyAction) {
            clearKeys();
            countB++;
            // (length - 1) / linesPerPage is the last page index, e.g. 25 lines at 10 per page
            // gives 2, so pages 0 to 2 cycle. linesPerPage must be non-zero.
            if (countB > (dialogLines3.length - 1) / linesPerPage) {
                countB = 0;
            }
        }
        if (currentScene == 1 && keyBack) {
            clearKeys();
            currentScene = 4;
        }
        if (currentScene == 2 && canScrollOptions && keyAction) {
            clearKeys();
            countA++;
            if (countA > (choiceLines.length - 1) / linesPerPage) {
                countA = 0;
            }
        }
        if (currentScene == 2 && keyBack) {
            clearKeys();
            currentScene = 4;
        }
        if (currentScene == 3) {
            playMusic(0);
            if (keyBack) {
                clearKeys();
                currentScene = 4;
            }
            if ((keyAction) || (keySelect)) {
                clearKeys();
                if (musicOn) {
                    musicOn = false;
                } else {
                    musicOn = true;
                }
            }
            // Volume moves in steps of 5 and is held within 0 to 100. Below 10, a left press sets
            // it to 0, e.g. 5 becomes 0.
            if (keyRight) {
                clearKeys();
                if (volume < 100) {
                    volume += 5;
                } else {
                    volume = 100;
                }
            }
            if (keyLeft) {
                clearKeys();
                if (volume >= 10) {
                    volume -= 5;
                } else {
                    volume = 0;
                }
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished. Calling this between loading
     * steps keeps the screen updated during a long load.
     */
    private int repaintAndWait() {
        frame++;
        repaint();
        serviceRepaints();
        return frame;
    }

    private void initScrollState() {
        canScroll = false;
        countB = 0;
        // More than one page of text is needed before scrolling is enabled, e.g. 10 lines at 10
        // per page gives 0, so no scrolling.
        if ((dialogLines3.length - 1) / linesPerPage > 0) {
            canScroll = true;
        } else {
            canScroll = false;
        }
    }

    private static void loadTileSetImages() {
        // A new array is made on every call, so these images are reloaded each time a map loads.
        borderImages = new Image[3];
        for (int i = 0; i < borderImages.length; i++) {
            if (borderImages[i] == null) {
                borderImages[i] = ImageLoader.load("/ui/ts" + i + ".png");
            }
        }
    }

    private static void clearImageCache() {
        // Dropping the old references before System.gc() lets the cached images be collected
        // before the new arrays are allocated.
        cacheKeys = null;
        imageCache = null;
        System.gc();
        cacheKeys = new String[100];
        imageCache = new Image[100];
        cacheCount = 0;
    }

    /**
     * Linear lookup by path. The arrays hold 100 entries, so at most 100 distinct paths can be
     * loaded between calls to clearImageCache, or the store throws ArrayIndexOutOfBoundsException.
     */
    public static Image getCachedImage(String path) {
        int slot = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (path.compareTo(cacheKeys[i]) == 0) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            cacheKeys[cacheCount] = path;
            imageCache[cacheCount] = ImageLoader.load(path);
            cacheCount++;
            return imageCache[cacheCount - 1];
        } else {
            return imageCache[slot];
        }
    }

    private void addNpcActor(String name, int px, int py, int dir, int type, int variant) {
        Actor actor = new Actor(new Sprite("/npc/" + name + ".sprite", "/npc/" + name + ".png"));
        actor.type = type;
        actor.posX = px;
        actor.posY = py;
        actor.homeX = px;
        actor.homeY = py;
        actor.variant = variant;
        actor.setAction(dir);
        actor.index = actorCount;
        actors[actorCount++] = actor;
        actor.enabled = true;
        actor.state = 0;

        // actorLinks rows are {actor index, state}. The first row whose index matches disables the
        // actor and sets its state. Indices follow load order, so adding records earlier in the
        // scene file shifts which actor a row hits.
        if (actorLinks != null) {
            for (int i = 0; i < actorLinks.length; i++) {
                if (actorLinks[i][0] == actor.index) {
                    actor.enabled = false;
                    actor.state = actorLinks[i][1];
                    break;
                }
            }
        }
    }

    private void addSceneActor(String name, int px, int py, int dir, int extra) {
        Actor actor = new Actor(new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"));
        // Scene actors are type 65, and kind-3 records use 64, so the two can be told apart by
        // type.
        actor.type = 65;
        actor.posX = px;
        actor.posY = py;
        actor.param = extra;
        actor.setAction(dir);
        actor.enabled = true;
        actor.index = actorCount;
        actors[actorCount++] = actor;
    }

}
