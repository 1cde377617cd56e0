import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false; // 暂停标志
    private int timer = 0;
    public boolean isPlaying;
    private int answerCount;
    private String[] currentAnswers;
    public int coins; // 当前场景编号
    private int lifeLimit;
    private static int frame = 0;
    static int sceneId = -1;
    static int currentScene = -1;
    private Thread gameThread;
    static boolean keyBack = false; // 返回键状态
    static boolean keySelect = false; // 确认键状态
    static boolean keyDown = false;
    private static boolean gameStarted = false;
    private static boolean busy = false;
    private int actorTotal; // 当前地图的角色数
    private static int actorCount; // 当前地图的入口数
    private static int chapterIndex = 0;
    private static String[] dialogTexts = new String[100];
    private Actor player; // 主角
    private Actor[] actors; // 当前地图的角色
    private boolean bossMovingRight;
    private Effect[] effects; // 当前地图的入口
    private Effect2[] triggers;
    private Backdrop hud;
    private static Image[] mapTiles = null; // 地图瓦片
    private Image backgroundImage;
    private Image overlayImage;
    private PSprite backSprite;
    private int lastDirection;
    private boolean entryBlocked;
    private int camX; // 地图摄像机X坐标
    private int camY; // 地图摄像机Y坐标
    private int mapWidth; // 地图宽度（瓦片数）
    private int mapHeight; // 地图高度（瓦片数）
    private int tileWidth; // 瓦片宽度
    private int tileHeight; // 瓦片高度
    private int[][] baseLayer; // 地图数据
    private boolean cameraReset; // 摄像头归位标识
    private int[][] actorLinks;
    static Image[] battleFrames = null;
    private int battleIndex;
    private boolean countingSteps; // 走路数标志
    private int stepCount; // 走动步数计数器
    public int chapter2; //章节

    /**
     * 添加新NPC，已有同编号且未激活的NPC时替换它
     */
    private void addNpc(int actorId, int direction, int x,
            int y) {
        // Only ids 1 to 4 get a sprite; any other id builds the Actor with a null sprite.
        PSprite sprite = null;
        Actor npc;
        if (actorId == 1) {
            sprite = new PSprite("/npc/litia.sprite",
                    "/npc/litia.png");
        }
        if (actorId == 2) {
            sprite = new PSprite("/npc/yanyu.sprite",
                    "/npc/yanyu.png");
        }
        if (actorId == 3) {
            sprite = new PSprite("/npc/liume.sprite",
                    "/npc/liume.png");
        }
        if (actorId == 4) {
            sprite = new PSprite("/npc/liuba.sprite",
                    "/npc/liuba.png");
        }
        npc = new Actor(actorId, sprite);
        npc.x = x;
        npc.y = y;
        npc.homeX = x;
        npc.homeY = y;
        npc.setDirection(direction);
        npc.active = true;
        // 查找并添加NPC
        int added = 0;
        // The first inactive actor with the same id is replaced in place; otherwise the NPC is
        // appended.
        for (int i = 0; i < actorTotal; i++) {
            if (actors[i].id == actorId) {
                if (!actors[i].active) {
                    actors[i] = npc;
                    actors[i].index = actorTotal;
                    added = 1;
                    break;
                }
            }
        }
        if (added == 0) {
            npc.index = actorTotal;
            // Appending needs a free slot in actors, since the index is not checked against the
            // array length.
            actors[actorTotal++] = npc;
        }
    }

    /**
     * 角色移动
     */
    private void walkTiles(int dx, int dy) {
        int i;

        // There is one animation frame per speed step, so the frame count is the ceiling of
        // dx*tileWidth/speedX; 3 tiles of 16 pixels at speed 4 is 12 frames. speedX and speedY
        // must be positive or the loops never end. The horizontal move finishes before the
        // vertical one.
        for (i = 0; i < (dx * tileWidth);
                i += player.speedX) {
            renderAnimFrame(3);
        }

        for (i = 0; i < (dy * tileHeight);
                i += player.speedY) {
            renderAnimFrame(1);
        }
    }

    private void walkTilesPadded(int dx, int dy) {
        int i;

        // Walks 8 pixels past the tile distance; at speed 4 that is two extra frames.
        for (i = 0;
                i < ((dx * tileWidth) + 8);
                i += player.speedX) {
            renderAnimFrame(3);
        }

        for (i = 0;
                i < ((dy * tileHeight) + 8);
                i += player.speedY) {
            renderAnimFrame(1);
        }
    }

    /**
     * 角色移动（逐帧）
     */
    private void stepTiles(int dx, int dy) {
        int i;

        // dx and dy count one-pixel calls to renderFrame, not tiles, so the player lands on an
        // exact pixel. x is walked first, then y, and negative values do nothing.
        for (i = 0; i < dx; i++) {
            renderFrame(3);
        }

        for (i = 0; i < dy; i++) {
            renderFrame(1);
        }
    }

    /**
     * 检查主角能否向前移动
     */
    private boolean canPlayerMove() {
        // Position is the sprite centre. Subtracting half the width and height gives the top-left
        // corner, and one speed step in the facing direction gives the box to test.
        int x = player.x - (player.width >> 1);
        int y = player.y - (player.height >> 1);
        switch (player.direction) {
            case 0: {
                y = y - player.speedY;
                break;
            }
            case 1: {
                y = y + player.speedY;
                break;
            }
            case 2: {
                x = x - player.speedX;
                break;
            }
            case 3: {
                x = x + player.speedX;
                break;
            }
            default:
                break;
        }
        // 检查角色是否在地图内
        if ((x < 0)
                || (y < 16)
                || ((x + player.width) >= (mapWidth * tileWidth))
                || ((y + player.height) >= (mapHeight * tileHeight))) {
            return false;
        }

        // 附加碰撞检测.
        if (!isWalkable((x + (player.width >> 1)) / tileWidth, y / tileHeight)
                || !isWalkable((x + (player.width >> 1)) / tileWidth, (y + player.height) / tileHeight)
                || !isWalkable(x / tileWidth, (y + (player.height >> 1)) / tileHeight)
                || !isWalkable((x + player.width) / tileWidth, (y + (player.height >> 1)) / tileHeight)) {
            return false;
        }
        if (!isWalkable(x / tileWidth, y / tileHeight)
                || !isWalkable((x + player.width) / tileWidth, y / tileHeight)
                || !isWalkable((x + player.width) / tileWidth, (y + player.height) / tileHeight)
                || !isWalkable(x / tileWidth, (y + player.height) / tileHeight)
                || !isWalkable((x + (player.width >> 1)) / tileWidth, (y + (player.height >> 1)) / tileHeight)) {
            return false;
        }

        // 检查角色是否触碰NPC或敌人
        boolean canMove = true;

        // Ids 2, 3, 4 and 88 never block here; 88 is handled in the second loop. The 20-tile
        // distance test is a cheap filter run before collides.
        for (int i = 0; i < actorTotal; i++) {
            if ((actors[i] != null) && actors[i].active && (isOnScreen(actors[i]))) {
                if (actors[i].id == 2) {
                    continue;
                }
                if (actors[i].id == 3) {
                    continue;
                }
                if (actors[i].id == 4) {
                    continue;
                }
                if (actors[i].id == 88) {
                    continue;
                }
                int xx = Math.abs(actors[i].x - player.x);
                int yy = Math.abs(actors[i].y - player.y);
                xx /= tileWidth;
                yy /= tileHeight;
                if ((actors[i].index != player.index)
                        && (xx < 20) && (yy < 20)) {

                    if (actors[i].collides(x, y, player, 0)
                            || actors[i].collides(x, y, player, 2)) {
                        canMove = false;
                    }

                    if (!canMove) {

                        // Colliding actors with ids of 4 or less, or id 73, stop movement.
                        // Touching id 65 returns true at once, so later actors and the id 88 loop
                        // are not checked. Other colliding ids do not block.
                        if (actors[i].id <= 4) {

                            return false;

                        } else if (actors[i].id == 73) {
                            return false;
                        } else if (actors[i].id == 65) {
                            return true;
                        }
                    }
                }
            }
        }

        boolean canMove2 = true;
        for (int i = 0; i < actorTotal; i++) {
            if ((actors[i] != null) && actors[i].active && (isOnScreen(actors[i]))) {
                if (actors[i].id == 88) {
                    Math.abs(actors[i].x - player.x);
                    Math.abs(actors[i].y - player.y);
                    if ((actors[i].index != player.index)) {
                        if (actors[i].collides(x, y, player, 0)) {
                            canMove2 = false;
                        }
                        if (!canMove2) {
                            // 只在特定章节和场景下触发剧情
                            if (actors[i].id == 88) {

                                // Touching an id 88 actor loads a cutscene only on these chapter
                                // and scene pairs, and the move then goes ahead. On other pairs id
                                // 88 does not block either.
                                if ((chapter2 == 20 && coins == 13)
                                        || (chapter2 == 21 && coins == 14)
                                        || (chapter2 == 26 && coins == 21)
                                        || (chapter2 == 32 && coins == 25)
                                        || (chapter2 == 36 && coins == 27)
                                        || (chapter2 == 42 && coins == 30)
                                        || (chapter2 == 48 && coins == 40)) {
                                    loadCartoonData(chapter2);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reaching here means no blocking actor was touched, even if actors of other ids collided.
        return true; // 可以移动
    }

    /**
     * Only the map bounds decide the result, because both the collision branch and the end of the
     * loop return true. The useful work is the side effect: touching an id 88 actor on one of the
     * listed chapter and scene pairs loads that chapter's cutscene. The method stops at the first
     * colliding id 88 actor.
     */
    private boolean checkPortal() {
        int playerX = player.x - (player.width >> 1);
        int playerY = player.y - (player.height >> 1);
        switch (player.direction) {
            case 0: {
                playerY = playerY - player.speedY;
                break;
            }
            case 1: {
                playerY = playerY + player.speedY;
                break;
            }
            case 2: {
                playerX = playerX - player.speedX;
                break;
            }
            case 3: {
                playerX = playerX + player.speedX;
                break;
            }
            default:
                break;
        }

        if ((playerX < 0) || (playerY < 16)
                || ((playerX + player.width) >= (mapWidth * tileWidth))
                || ((playerY + player.height) >= (mapHeight * tileHeight))) {
            return false;
        }

        boolean move = true;
        for (int i = 0; i < actorTotal; i++) {
            if ((actors[i] != null) && actors[i].active && (isOnScreen(actors[i]))) {
                if (actors[i].id == 88) {
                    Math.abs(actors[i].x - player.x);
                    Math.abs(actors[i].y - player.y);
                    if ((actors[i].index != player.index)) {
                        if (actors[i].collides(playerX, playerY, player, 0)) {
                            move = false;
                        }
                        if (!move) {
                            // 只在特定章节和场景下触发剧情
                            if (((chapter2 == 20 && coins == 13)
                                    || (chapter2 == 21 && coins == 14)
                                    || (chapter2 == 26 && coins == 21)
                                    || (chapter2 == 32 && coins == 25)
                                    || (chapter2 == 36 && coins == 27)
                                    || (chapter2 == 42 && coins == 30)
                                    || (chapter2 == 48 && coins == 40))
                                    && actors[i].id == 88) {
                                loadCartoonData(chapter2);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return true; // 可以移动
    }

    /**
     * 场景切换事件
     */
    private void checkTriggers() {
        int playerX = 0;
        int playerY = 0;
        // Entrances are handled only while coins is 70. Each effect is tested against collision
        // modes 0 and 2 to 8 in that order. The first hit sets the matching state 1 to 8, and no
        // hit resets it to 0.
        if (coins == 70) {
            if (player != null) {
                playerX = player.x - (player.width >> 1);
                playerY = player.y - (player.height >> 1);

            }
            // The loop bound actorCount is static and must not exceed effects.length.
            for (int i = 0; i < actorCount; i++) {
                if (effects[i].active) {
                    if (effects[i].collides(playerX, playerY, player, 0)) {
                        effects[i].setState(1);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 2;
                            // Each entrance opens only once chapter2 is above its threshold; below
                            // it only a message is queued.
                            if (chapter2 > 0) {
                                enterScene(3, 21, 17);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 2)) {
                        effects[i].setState(2);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 13) {
                                // Chapter 14 also loads its cutscene before entering scene 10.
                                if (chapter2 == 14) {
                                    loadCartoonData(chapter2);
                                }
                                enterScene(10, 21, 27);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 3)) {
                        effects[i].setState(3);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 19) {
                                enterScene(13, 8, 28);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 4)) {
                        effects[i].setState(4);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 24) {
                                enterScene(15, 7, 21);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 5)) {
                        effects[i].setState(5);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 41) {
                                enterScene(28, 4, 26);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 6)) {
                        effects[i].setState(6);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 30) {
                                enterScene(22, 21, 27);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 7)) {
                        effects[i].setState(7);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 43) {
                                enterScene(31, 20, 22);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 8)) {
                        effects[i].setState(8);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter2 > 47) {
                                enterScene(38, 3, 3);
                            } else {
                                setPendingScene("现在不是进去的时候");
                            }
                        }
                    } else {
                        effects[i].setState(0);
                    }
                }
            }
        }
    }

    /**
     * 检查角色面前是否有门，满足条件时切换场景
     */
    private boolean checkNpcTalk() {
        int facingX = player.x - (player.width >> 1);
        int facingY = player.y - (player.height >> 1);
        switch (player.direction) {
            case 0: {
                facingY = facingY - player.speedY;
                break;
            }
            case 1: {
                facingY = facingY + player.speedY;
                break;
            }
            case 2: {
                facingX = facingX - player.speedX;
                break;
            }
            case 3: {
                facingX = facingX + player.speedX;
                break;
            }
            default:
                break;
        }


        boolean canMove = true;

        for (int i = 0; i < actorTotal; i++) {
            if ((actors[i] != null) && actors[i].active && (isOnScreen(actors[i]))) {
                if (actors[i].id == 2) {
                    continue;
                }
                if (actors[i].id == 3) {
                    continue;
                }
                if (actors[i].id == 4) {
                    continue;
                }
                // 计算角色和主角之间的距离（以 tile 为单位）
                int x = Math.abs(actors[i].x - player.x) / tileWidth;
                int y = Math.abs(actors[i].y - player.y) / tileHeight;

                // 只对附近的其他角色做判断
                if ((actors[i].index != player.index)
                        && (x < 20) && (y < 20)) {

                    if (actors[i].collides(facingX, facingY, player, 0)
                            || actors[i].collides(facingX, facingY, player, 2)) {
                        canMove = false;
                    }

                    if (!canMove) {

                        if (actors[i].id > 0) {
                            if (actors[i].id == 64) {
                                // A door opens once chapter2 has reached its requiredChapter. The
                                // listed chapter, scene and target triples load a cutscene before
                                // enterScene is called.
                                if (actors[i].requiredChapter <= chapter2) {
                                    if (chapter2 == 5 && coins == 1
                                            && actors[i].targetScene == 2) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 9 && coins == 3
                                            && actors[i].targetScene == 4) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 10 && coins == 4
                                            && actors[i].targetScene == 5) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 11 && coins == 5
                                            && actors[i].targetScene == 4) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 13 && coins == 4
                                            && actors[i].targetScene == 6) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 15 && coins == 11
                                            && actors[i].targetScene == 12) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 23 && coins == 4
                                            && actors[i].targetScene == 6) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 25 && coins == 15
                                            && actors[i].targetScene == 17) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 31 && coins == 22
                                            && actors[i].targetScene == 23) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 34 && coins == 22
                                            && actors[i].targetScene == 23) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 44 && coins == 31
                                            && actors[i].targetScene == 32) {
                                        loadCartoonData(chapter2);
                                    }
                                    if (chapter2 == 45 && coins == 31
                                            && actors[i].targetScene == 33) {
                                        loadCartoonData(chapter2);
                                    }

                                    enterScene(actors[i].targetScene, actors[i].targetX,
                                            actors[i].targetY);
                                } else {
                                    // Below the required chapter, entryBlocked is set and a
                                    // message is queued instead. The message is chosen by the
                                    // current scene and the door's target.
                                    entryBlocked = true;
                                    if (coins == 1 && actors[i].targetScene == 0) {
                                        setPendingScene("师傅找你有事！");
                                    } else if (coins == 6 && actors[i].targetScene == 9) {
                                        setPendingScene("禁止入内！");
                                    } else {
                                        setPendingScene("还有任务未完成！");
                                    }

                                }
                                // actorLinks is cleared whether or not the door opened.
                                actorLinks = null;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }

        return true;

    }

    /**
     * 检查角色是否触碰NPC或敌人
     */
    private boolean checkNpcContact() {
        int checkX = player.x - (player.width >> 1);
        int checkY = player.y - (player.height >> 1);
        switch (player.direction) {
            case 0: {
                checkY = checkY - player.speedY;
                break;
            }
            case 1: {
                checkY = checkY + player.speedY;
                break;
            }
            case 2: {
                checkX = checkX - player.speedX;
                break;
            }
            case 3: {
                checkX = checkX + player.speedX;
                break;
            }
            default:
                break;
        }

        boolean canMove = true;

        for (int i = 0; i < actorTotal; i++) {

            // 如果超出画面,不计算
            if ((actors[i] != null) && actors[i].active && (isOnScreen(actors[i]))) {
                if (actors[i].id == 88) {
                    continue;
                }
                if (actors[i].id == 1) {
                    continue;
                }
                if (actors[i].id == 2) {
                    continue;
                }
                if (actors[i].id == 3) {
                    continue;
                }
                if (actors[i].id == 4) {
                    continue;
                }

                int xx = (Math.abs(actors[i].x - player.x)) / tileWidth;
                int yy = (Math.abs(actors[i].y - player.y)) / tileHeight;
                //要距离小于20才准备检测

                if ((actors[i].index != player.index)
                        && (xx < 20) && (yy < 20)) {

                    if (actors[i].collides(checkX, checkY, player, 0)) { // 判断角色面前是否有障碍物
                        canMove = false;
                    }

                    if (!canMove) {
                        // For id 65, touchedIndex is the actor's slot i, and its battleIndex is
                        // copied for the battle.
                        if (actors[i].id == 65) {
                            player.touching = true;
                            player.touchedId = actors[i].id;
                            player.touchedIndex = i;
                            battleIndex = actors[i].battleIndex;
                            actors[i].touching = true;
                            actors[i].face(0);
                        } else if ((actors[i].id == 33) || (actors[i].id == 34)
                                || (actors[i].id == 35)) {
                            player.touching = true;
                            player.touchedId = actors[i].id;
                            // Ids 33 to 35 map to touchedIndex 0 to 2, for example 34 - 32 - 1 =
                            // 1.
                            player.touchedIndex = actors[i].id - 32 - 1;
                            actors[i].touching = true;
                            actors[i].face(0);
                        } else if (actors[i].id == 32) {
                            player.touching = true;
                            player.touchedId = actors[i].id;
                            player.touchedIndex = 0;
                            actors[i].touching = true;
                            actors[i].face(0);
                        } else if ((actors[i].id != 63) && (actors[i].id != 64)
                                && (actors[i].id != 68) && (actors[i].id != 1)
                                && (actors[i].id != 2) && (actors[i].id != 3)
                                && (actors[i].id != 4)
                                && (actors[i].id > 0)
                                && (actors[i].id <= 52)) {
                            // Other ids from 5 to 52 record the touch but leave touchedIndex
                            // unchanged.
                            player.touching = true;
                            player.touchedId = actors[i].id;
                            actors[i].touching = true;
                            actors[i].face(0);
                        }
                        return false; // 停止移动
                    } else {
                        // Each in-range actor that does not collide clears the touch fields.
                        player.touching = false;
                        actors[i].touching = false;
                        player.touchedIndex = 0;
                        player.touchedId = 0;
                    }
                }
            } // 画面内
        }

        // 可以移动
        return true;
    }

    /**
     * 检查角色是否可以移动
     */
    private boolean isAreaFree(Actor actor) {
        // Uses the same box and tile samples as canPlayerMove, for any actor. It rejects only y <
        // 0 at the top and ignores other actors.
        int x = actor.x - (actor.width >> 1);
        int y = actor.y - (actor.height >> 1);
        int w = actor.width;
        int h = actor.height;
        switch (actor.direction) {
            case 0: {
                y = y - actor.speedY;
                break;
            }
            case 1: {
                y = y + actor.speedY;
                break;
            }
            case 2: {
                x = x - actor.speedX;
                break;
            }
            case 3: {
                x = x + actor.speedX;
                break;
            }
            default:
                break;
        }

        // 检查角色是否超出地图范围.
        if ((x < 0)
                || (y < 0)
                || ((x + w) >= (mapWidth * tileWidth))
                || ((y + h) >= (mapHeight * tileHeight))) {
            return false;
        }

        // 全方位判定.
        if (!isWalkable((x + (w >> 1)) / tileWidth, y / tileHeight)
                || !isWalkable((x + (w >> 1)) / tileWidth, (y + h) / tileHeight)
                || !isWalkable(x / tileWidth, (y + (h >> 1)) / tileHeight)
                || !isWalkable((x + w) / tileWidth, (y + (h >> 1)) / tileHeight)) {
            return false;
        }
        if (!isWalkable(x / tileWidth, y / tileHeight)
                || !isWalkable((x + w) / tileWidth, y / tileHeight)
                || !isWalkable((x + w) / tileWidth, (y + h) / tileHeight)
                || !isWalkable(x / tileWidth, (y + h) / tileHeight)
                || !isWalkable((x + (w >> 1)) / tileWidth, (y + (h >> 1)) / tileHeight)) {
            return false;
        }

        return true;
    } // 检查角色是否可以移动

    /**
     * 判定某角色是否在画面内
     */
    private boolean isOnScreen(Actor actor) {
        // The horizontal extent uses frameWidth and the vertical one uses height. viewMargin
        // widens only the bottom edge of the 240 by 320 screen.
        if ((actor != null)
                && (actor.x + (actor.frameWidth / 2) > -camX)
                && (actor.y + (actor.height / 2) > -camY)
                && (actor.x - (actor.frameWidth / 2) < (-camX + 240))
                && (actor.y - (actor.height / 2) < (-camY + 320 + actor.viewMargin))) {
            return true;
        }

        return false;
    } // 判定某角色是否在画面内

    /**
     * 检查地图上的某点是否可通行
     */
    private boolean isWalkable(int x, int y) {
        // Tiles outside the map count as not walkable, and a tile value of 0 blocks. baseLayer is
        // indexed [column][row].
        return (((x >= 0)
                && (x < mapWidth)
                && (y >= 0)
                && (y < mapHeight))
                && (baseLayer[x][y] != 0) && (baseLayer[x][y] != 0));
    } // 检查地图上的某点是否可通行

    /**
     * 初始化主角位置
     */
    private void initPosition(int x, int y) {
        // Camera and player must both start at the origin for the replayed walk to end in the same
        // place every time.
        camY = camX = 0;
        player.x = player.y = 0;
        player.screenX = player.screenY = 0;
        cameraReset = true;

        // The spawn point is reached by replaying walk steps from the origin, so the camera ends
        // up scrolled exactly as if the player had walked there. The number of steps is the
        // ceiling of x/speedX: x=10 at speed 4 takes three steps.
        for (int i = 0; i < x; i += player.speedX) {
            renderAnimFrame(3);
        }
        for (int i = 0; i < y; i += player.speedY) {
            renderAnimFrame(1);
        }

        paused = false;
        player.direction = 1;
        // Each placement counts as one step while step counting is on.
        if (countingSteps) {
            stepCount++;
        }
    } // 初始化

    private void moveToNpc(int actorId) {
        int newX = 0;
        int newY = 0;
        camY = 0;
        camX = 0;
        player.x = 0;
        player.y = 0;
        player.screenX = 0;
        player.screenY = 0;

        // There is no break, so if several actors share the id the last one found wins. If none
        // matches, the player stays at 0,0.
        for (int i = 0; i < actorTotal; i++) {
            if (actors[i] != null) {
                if (actors[i].id == actorId) {
                    newX = actors[i].x;
                    newY = actors[i].y;
                }
            }
        }
        stepTiles(newX, newY); //把主角移到该角色的坐标（主角默认面向下）
        paused = false;
        player.direction = 1;
    }

    private void moveToNpcAndCount(int actorId) {
        int newX = 0;
        int newY = 0;
        camY = 0;
        camX = 0;
        player.x = 0;
        player.y = 0;
        player.screenX = 0;
        player.screenY = 0;
        // Unlike moveToNpc, this sets cameraReset and counts a step.
        cameraReset = true;

        for (int i = 0; i < actorTotal; i++) {
            if (actors[i] != null) {
                if (actors[i].id == actorId) {
                    newX = actors[i].x;
                    newY = actors[i].y;
                }
            }
        }
        stepTiles(newX, newY); //把主角移到该角色的坐标（主角默认面向下）
        paused = false;
        player.direction = 1;
        if (countingSteps) {
            stepCount++;
        }
    }

    private void renderFrame(int direction) {
        // This makes the same decision as renderAnimFrame but moves one pixel per call.
        if (isInView(direction)) {
            if (scrollCamera(direction, 1, 1)) {//检测摄像机是否可以运动
                player.followStep(direction); //摄像机随之移动
            } else {
                player.stepInBounds(direction, 0, 0, 240, 320); //摄像机不能动 身体运动
            }
        } else {
            player.stepInBounds(direction, 0, 0, 240, 320);
        }
    }

    private void renderAnimFrame(int direction) {
        if (isInView(direction)) {
            if (scrollCamera(direction, player.speedX, player.speedY)) {
                player.follow(direction);
            } else {
                player.moveInBounds(direction, 0, 0, 240, 320);
            }
        } else {
            player.moveInBounds(direction, 0, 0, 240, 320);
        }
    }

    /**
     * 判断是否处在画面中央
     */
    private boolean isInView(int direction) {
        int playerX = player.screenX;
        // Vertical centring is shifted by 30 pixels, so the player counts as centred at screenY
        // 190 rather than 160.
        int playerY = player.screenY - 30;

        // Directions are 0 up, 1 down, 2 left, 3 right. The camera only follows once the player
        // has reached the centre in the direction of travel. Before that, the sprite itself walks
        // toward the centre. Any other direction returns true.
        if (direction == 3) {
            if (playerX < (240 >> 1)) {
                return false;
            } else {
                return true;
            }
        }
        if (direction == 2) {
            if (playerX > (240 >> 1)) {
                return false;
            } else {
                return true;
            }
        }

        if (direction == 1) {
            if (playerY < (320 >> 1)) {
                return false;
            } else {
                return true;
            }
        }

        if (direction == 0) {
            if (playerY > (320 >> 1)) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    } // 判断是否处在画面中央

    /**
     * 摄像头运动
     */
    private boolean scrollCamera(int direction, int xOffset, int yOffset) {
        // camX and camY are never positive, and world pixel -camX sits at the screen's left edge.
        // Returning false tells the caller that the camera is at its limit, so the player sprite
        // moves on screen instead. Directions other than 0 to 3 return true without moving the
        // camera.
        switch (direction) {
            case 0: {
                if (camY < 0) {
                    camY = camY + yOffset;
                    if (camY > 0) {
                        camY = 0;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                // Scrolling down continues while camY is above its lower limit 320 -
                // mapHeight*tileHeight; subtracting yOffset on both sides cancels out. The clamp
                // stops the last step from showing past the map bottom. For example, 30 rows of 16
                // pixels give a limit of -160. A map shorter than 320 pixels has a positive limit,
                // so it never scrolls down.
                if ((camY - yOffset) > (320 - (mapHeight * tileHeight) - yOffset)) {
                    camY = camY - yOffset;
                    if (camY < (320 - (mapHeight * tileHeight))) {
                        camY = (320 - (mapHeight * tileHeight));
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if (camX < 0) {
                    camX = camX + xOffset;
                    if (camX > 0) {
                        camX = 0;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if ((camX - xOffset) > (240 - (mapWidth * tileWidth) - xOffset)) {
                    camX = camX - xOffset;
                    if (camX < (240 - (mapWidth * tileWidth))) {
                        camX = (240 - (mapWidth * tileWidth));
                    }
                    return true;
                }
                return false;
            }
            default:
                return true;
        }
    }
}
