import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int baseSize = 128;
    /**
     * This one flag is shared by every scripted move and by camera following. Whichever clears it
     * first unpauses.
     */
    public static boolean paused = false;
    private String[] textLines = null;
    private String[] pageLines = null;
    private int textIndex = 0;
    private int textOffset = 0;
    private int textTimer = 0;
    private int textPage = 0;
    public boolean ready;
    private int menuIndex;
    private String[] menuItems;
    public int phase;
    private int menuCount;
    private static int frameCounter = 0;
    private int scrollOffset;
    private String[] infoLines;
    private int infoIndex;
    static int musicId = -1;
    static int soundId = -1;
    private static int cueTicks = 0;
    private iApp app;
    private Thread gameThread;
    static boolean keyAction = false;
    static boolean keyBack = false;
    static boolean keySelect = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    private static boolean pendingKey = false;
    private static boolean repeatKey = false;
    private static boolean busy = false;
    private int actorSlots;          // number of creature slots on the current map
    private static int effectCount;  // number of effect slots
    private static int imageCount = 0;
    private static String[] imageNames = new String[100];
    private static Image[] imageCache = new Image[100];
    private Actor player;            // the player avatar actor
    private Actor[] actors;
    private boolean bossMovingRight;
    private Effect[] effects;
    private MapObject[] mapObjects;
    private Image backgroundImage;
    private Backdrop backdrop;
    private int mapIndex;
    public static int gameMode = 0;
    private static Image frameImage = null;
    private static Image[] iconImages = null;
    private static Image[] fontImages = null;
    private Image cursorImage;
    private Image[] arrowImages;
    private boolean isPaused;
    private boolean menuOpen;
    static int fadeAlpha = 0;
    private int lastDirection;
    private boolean autoWalking;
    private int followTargetX;
    private int followTargetY;
    private int followStep;
    private boolean npcMovesPanel;
    private int historyCount;
    private boolean riding;
    private Panel currentPanel;
    private int triggerStep;
    private int lastEventIndex;
    private boolean dirty;
    private int playerTileIndex;
    private int mapWidth;
    private int tileWidth;
    private int tileHeight;
    GameData gameData;
    private boolean eventBlocking;
    /**
     * Each row is [linkKey, waitTicks] for a chaser that is dead and waiting to respawn. null
     * means no rows.
     */
    private int[][] actorLinks;
    static Image[] tileImages = null;
    static Image[] objectImages = null;
    /**
     * Each row is [type, a, b, c], indexed by stepCount.
     */
    private int[][] cueTable;
    private int clockTick;
    private boolean showingHelp;
    private boolean highlighting;
    private boolean cutsceneActive;
    private int highlightId;
    private int highlightValue;
    private boolean waiting;
    private int waitLimit;
    private boolean cursorActive;
    private int activeCueType;
    private boolean scriptMode;
    private boolean countingSteps;
    private int stepCount;
    private boolean cameraFollowing;
    private int cameraTargetCol;
    private int cameraTargetRow;
    private final String[] characterNames;
    private boolean animDone;
    public int chapter;
    private Image cgImage;
    private int[] extraValues;
    private Panel cgSprite;
    private int cgTarget;
    private int choiceMenuId;
    private int choiceCursor;
    private String[] menuOptions;
    private String menuTitle;
    Actor2[] actorList;
    /**
     * Entry [n][0] is 0 when unchecked, 1 when the goal is unmet and 2 when it is met.
     */
    private int[][] actorCounters;
    public int[][] flagTable;

    /**
     * This runs one frame of world logic in order: effects, actor animation and movement, chasers,
     * then either the cue script or normal input, then camera follow and the wait timer. Any
     * exception drops the rest of the frame, leaving it partly applied, and the next frame runs
     * again.
     */
    private void updateEntities() {
        try {
            int i;
            //更新特效
            for (i = 0; i < effectCount; i++) {
                if (this.effects[i] != null && this.effects[i].active) {
                    Effect effect = this.effects[i];
                    if (effect.active) {
                        effect.sprite.update();
                    }
                }
            }
            //更新生物
            for (i = 0; i < this.actorSlots; i++) {
                if (this.actors[i] != null) {
                    if (this.actors[i].alive) {
                        // Locked actors keep their current frame but still move below.
                        if (!this.actors[i].locked) {
                            //会播放最后一帧的动画
                            if (this.actors[i].type == 71) {
                                if (this.actors[i].sprite.frame != this.actors[i].sprite.frameCount() - 1) {
                                    this.actors[i].update();
                                }
                            } else if (this.actors[i].type == 72) {
                                // At the last frame, type 72 picks animation 0 when randomRange
                                // returns 0 and animation 1 otherwise, then restarts at frame 0
                                // without an update this frame.
                                if (this.actors[i].sprite.frame == this.actors[i].sprite.frameCount() - 1) {
                                    if (ImageLoader.randomRange(0, 2) == 0) {
                                        this.actors[i].setAnim(0);
                                    } else {
                                        this.actors[i].setAnim(1);
                                    }
                                    this.actors[i].sprite.frame = 0;
                                } else {
                                    this.actors[i].update();
                                }
                            } else if (this.actors[i].type == 73 && this.actors[i].sprite.frame == this.actors[i].sprite.frameCount() - 1) {
                                if (ImageLoader.randomRange(0, 5) == 2) {
                                    this.actors[i].setAnim(1);
                                } else {
                                    this.actors[i].setAnim(0);
                                }
                                this.actors[i].sprite.frame = 0;
                            } else {
                                this.actors[i].update();
                            }
                        }



                        if (this.actors[i].moving) {
                            if (!this.actors[i].stopped) {
                                Actor actor = this.actors[i];
                                if (actor.moveDir == 0) {
                                    // Scripted moves go 4 pixels a frame. They stop on the first
                                    // frame when the distance from targetY/targetX reaches
                                    // moveRange. Example: targetY 100, moveRange 32 gives eight
                                    // steps up to 68, and the stop happens on the ninth frame. A
                                    // moveRange that is not a multiple of 4 overshoots: 30 still
                                    // takes eight steps, which is 32 pixels.
                                    if (Math.abs(actor.posY - actor.targetY) >= actor.moveRange) {
                                        actor.moving = false;
                                        // Ending any scripted move clears the global paused flag,
                                        // even if other actors are still moving.
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                        // With npcMovesPanel set, the animation goes to
                                        // currentPanel instead of the actor. The position still
                                        // changes on the actor.
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_STAND_UP);
                                        } else {
                                            this.currentPanel.setAnim(0);
                                        }
                                    } else {
                                        actor.posY -= 4;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(0);
                                        } else {
                                            this.currentPanel.setAnim(0);
                                        }
                                        // renderActor is called for the player with the actor's
                                        // direction code on every 4-pixel step.
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 0);
                                        }
                                    }
                                }
                                if (actor.moveDir == 1) {
                                    if (Math.abs(actor.posY - actor.targetY) >= actor.moveRange) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_STAND_DOWN);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_DOWN);
                                        }
                                    } else {
                                        actor.posY += 4;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_WALK_DOWN);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_DOWN);
                                        }
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 1);
                                        }
                                    }
                                }
                                if (actor.moveDir == 2) {
                                    if (Math.abs(actor.posX - actor.targetX) >= actor.moveRange) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_STAND_LEFT);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_LEFT);
                                        }
                                    } else {
                                        actor.posX -= 4;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_WALK_LEFT);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_LEFT);
                                        }
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 2);
                                        }
                                    }
                                }
                                if (actor.moveDir == 3) {
                                    if (Math.abs(actor.posX - actor.targetX) >= actor.moveRange) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_STAND_RIGHT);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_RIGHT);
                                        }
                                    } else {
                                        actor.posX += 4;
                                        if (!this.npcMovesPanel) {
                                            actor.setAnim(Actor.ANIM_WALK_RIGHT);
                                        } else {
                                            this.currentPanel.setAnim(Actor.ANIM_WALK_RIGHT);
                                        }
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 3);
                                        }
                                    }
                                }
                            } else {
                                Actor actor = this.actors[i];
                                if (actor.moveDir == 0) {
                                    if (Math.abs(actor.posY - actor.targetY) < actor.moveRange) {
                                        actor.posY -= 4;
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 0);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                    }
                                }
                                if (actor.moveDir == 1) {
                                    if (Math.abs(actor.posY - actor.targetY) < actor.moveRange) {
                                        actor.posY += 4;
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 1);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                    }
                                }
                                if (actor.moveDir == 2) {
                                    if (Math.abs(actor.posX - actor.targetX) < actor.moveRange) {
                                        actor.posX -= 4;
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 2);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                    }
                                }
                                if (actor.moveDir == 3) {
                                    if (Math.abs(actor.posX - actor.targetX) < actor.moveRange) {
                                        actor.posX += 4;
                                        if (actor.pushesPlayer) {
                                            renderActor(this.player, 3);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.targetX = 0;
                                        actor.targetY = 0;
                                        actor.moveRange = 0;
                                    }
                                }
                            }
                        }


                        if (this.phase == 0) {
                            // bossMovingRight is shared by types 69 and 70, so only one of them
                            // moves at a time. Each wrap rerolls which one moves next. Example:
                            // from x 400, moving 6 a frame, type 69 passes below 0 after 67 frames
                            // (at -2).
                            if (this.actors[i].type == 69 && this.bossMovingRight) {
                                this.actors[i].posX -= 6;
                                if (this.actors[i].posX < 0) {
                                    this.bossMovingRight = ImageLoader.randomRange(0, 1) == 0;
                                    this.actors[i].posX = 400;
                                }
                            }
                            if (this.actors[i].type == 70 && !this.bossMovingRight) {
                                this.actors[i].posX += 6;
                                if (this.actors[i].posX > 400) {
                                    this.bossMovingRight = ImageLoader.randomRange(0, 1) == 0;
                                    this.actors[i].posX = -62;
                                }
                            }
                        }
                        // The x change continues every frame while state stays 2 or 3. setAnim is
                        // called on every frame past the threshold, not once.
                        if (this.phase == 4 && this.actors[i].type == 100) {
                            if (this.actors[i].state == 2) {
                                this.actors[i].posX -= 3;
                                if (this.actors[i].posX < 112) {
                                    this.actors[i].setAnim(3);
                                }
                            }
                            if (this.actors[i].state == 3) {
                                this.actors[i].posX += 3;
                                if (this.actors[i].posX > 400) {
                                    this.actors[i].setAnim(2);
                                }
                            }
                        }
                    }
                    //追击英雄
                    if (this.actors[i].type == 63 && !this.eventBlocking && !this.countingSteps) {
                        Actor a = this.actors[i];
                        // This is the squared pixel distance to the player. Comparing it with 2500
                        // avoids a square root: 2500 is a 50-pixel radius.
                        int tuCss = ((a.posX - this.player.posX) * (a.posX - this.player.posX)) + ((a.posY - this.player.posY) * (a.posY - this.player.posY));
                        if (a.type == 63) {
                            if (a.alive) {
                                // On contact, unless riding, the chaser records (linkKey,
                                // waitTicks) in actorLinks, dies, blocks further events and saves
                                // the hero position. The list is grown by one row through a
                                // temporary copy, and only the first two ints of each row are
                                // kept.
                                if (a.collides(this.player.posX - (this.player.width >> 1), this.player.posY - (this.player.height >> 1), this.player, 0) && !this.riding) {
                                    int linkId = a.linkKey;
                                    int actual_dur = a.waitTicks;
                                    if (this.actorLinks != null) {
                                        int[][] simpleData = new int[this.actorLinks.length][2];
                                        for (int j = 0; j < simpleData.length; j++) {
                                            System.arraycopy(this.actorLinks[j], 0, simpleData[j], 0, 2);
                                        }
                                        this.actorLinks = null;
                                        this.actorLinks = new int[simpleData.length + 1][2];
                                        for (int j2 = 0; j2 < simpleData.length; j2++) {
                                            System.arraycopy(simpleData[j2], 0, this.actorLinks[j2], 0, 2);
                                        }
                                        this.actorLinks[simpleData.length][0] = linkId;
                                        this.actorLinks[simpleData.length][1] = actual_dur;
                                    } else {
                                        this.actorLinks = new int[1][2];
                                        this.actorLinks[0][0] = linkId;
                                        this.actorLinks[0][1] = actual_dur;
                                    }
                                    a.alive = false;
                                    this.eventBlocking = true;
                                    saveHeroPosition();
                                }
                                // When farther than 50 pixels, or while the player rides, the
                                // chaser patrols at speed 2. Mode 1 turns between facings 2 and 3
                                // when blocked, and mode 2 between 0 and 1. cueTicks == 1 resets
                                // the starting facing.
                                if (tuCss >= 2500 || this.riding) {
                                    a.speedX = 2;
                                    a.speedY = 2;
                                    if (a.patrolMode == 1) {
                                        if (cueTicks == 1) {
                                            a.facing = 2;
                                        }
                                        if (!isAreaFree(a)) {
                                            if (a.facing == 2) {
                                                a.facing = 3;
                                            } else if (a.facing == 3) {
                                                a.facing = 2;
                                            }
                                        } else {
                                            a.interact();
                                        }
                                    } else if (a.patrolMode == 2) {
                                        if (cueTicks == 1) {
                                            a.facing = 0;
                                        }
                                        if (!isAreaFree(a)) {
                                            if (a.facing == 0) {
                                                a.facing = 1;
                                            } else if (a.facing == 1) {
                                                a.facing = 0;
                                            }
                                        } else {
                                            a.interact();
                                        }
                                    }
                                    // These leash checks override patrol facing when the chaser
                                    // drifts more than 30 pixels from home. They run in order, so
                                    // a vertical correction wins over a horizontal one.
                                    if (a.posX > a.homeX + 30) {
                                        a.facing = 2;
                                    }
                                    if (a.posX < a.homeX - 30) {
                                        a.facing = 3;
                                    }
                                    if (a.posY > a.homeY + 30) {
                                        a.facing = 0;
                                    }
                                    if (a.posY < a.homeY - 30) {
                                        a.facing = 1;
                                    }
                                } else {
                                    // Within 50 pixels and not riding, it chases at speed 5.
                                    // interact is called only when isAreaFree reports the area
                                    // free.
                                    a.speedX = 5;
                                    a.speedY = 5;
                                    a.chase(this.player);
                                    if (isAreaFree(a)) {
                                        a.interact();
                                    }
                                }
                            } else {
                                // A dead chaser counts up one tick per frame. The new count is
                                // mirrored into the first actorLinks row with the same key.
                                a.waitTicks++;
                                int linkId2 = a.linkKey;
                                int actual_dur2 = a.waitTicks;
                                if (this.actorLinks != null) {
                                    for (int j3 = 0; j3 < this.actorLinks.length; j3++) {
                                        if (this.actorLinks[j3][0] == linkId2) {
                                            this.actorLinks[j3][1] = actual_dur2;
                                            break;
                                        }
                                    }
                                }
                                // It respawns at home on the frame waitTicks first exceeds 300,
                                // counting from whatever value it held at contact. Its actorLinks
                                // row is then removed.
                                if (a.waitTicks > 300) {
                                    a.waitTicks = 0;
                                    a.alive = true;
                                    a.posX = a.homeX;
                                    a.posY = a.homeY;
                                    int linkId3 = a.linkKey;
                                    if (this.actorLinks != null) {
                                        boolean found = false;
                                        int index = 0;
                                        for (int k = 0; k < this.actorLinks.length; k++) {
                                            if (this.actorLinks[k][0] == linkId3) {
                                                found = true;
                                                index = k;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            // actorLinks is set to null rather than left as an
                                            // empty array. Every reader here treats null as "no
                                            // links".
                                            if (this.actorLinks.length == 1) {
                                                this.actorLinks = null;
                                            } else {
                                                // Rows before index keep their place, and rows after
                                                // it shift up by one. Example: removing index 1 from
                                                // three rows keeps rows 0 and 2.
                                                int[][] temp3 = new int[this.actorLinks.length - 1][2];
                                                for (int k2 = 0; k2 < temp3.length; k2++) {
                                                    if (k2 < index) {
                                                        System.arraycopy(this.actorLinks[k2], 0, temp3[k2], 0, 2);
                                                    } else if (k2 >= index) {
                                                        System.arraycopy(this.actorLinks[k2 + 1], 0, temp3[k2], 0, 2);
                                                    }
                                                }
                                                this.actorLinks = null;
                                                this.actorLinks = new int[temp3.length][2];
                                                for (int k3 = 0; k3 < this.actorLinks.length; k3++) {
                                                    System.arraycopy(temp3[k3], 0, this.actorLinks[k3], 0, 2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //如果有事件
            if (this.dirty && !this.autoWalking) {
                // no command string is set here, so the next line throws and the frame ends in the catch below
                String sceneCommand = null;
                String typeStr = sceneCommand.substring(0, 2);
                int typeNum = Integer.parseInt(sceneCommand.substring(2));
                if (typeStr.equals("go")) {
                    initPosition(typeNum / 100, typeNum % 100);
                    this.dirty = false;
                }
                if (typeStr.equals("to")) {
                    enterScene(typeNum / 10000, (typeNum % 10000) / 100, typeNum % 100);
                    this.dirty = false;
                }
                if (typeStr.equals("mm")) {
                }
            }

            //若正在记录步数

            if (this.countingSteps) {
                if (keyUp) {
                    this.player.setDir((byte) 0);
                    renderAnimFrame(0);
                } else if (keyDown) {
                    this.player.setDir((byte) 1);
                    renderAnimFrame(1);
                } else if (keyLeft) {
                    this.player.setDir((byte) 2);
                    renderAnimFrame(2);
                } else if (keyRight) {
                    this.player.setDir((byte) 3);
                    renderAnimFrame(3);
                }


                // Only the cue row whose index equals stepCount runs, so the table is walked in
                // order one row at a time. Each row is read as [type, a, b, c]. A row keeps
                // running every frame until something advances stepCount. Once stepCount reaches
                // the table length, no cue runs. Setting animDone stops cue processing entirely.
                if (!this.animDone) {
                    for (int i4 = 0; i4 < this.cueTable.length; i4++) {
                        if (this.stepCount == i4) {
                            switch (this.cueTable[i4][0]) {
                                case 0:
                                    int targetType = this.cueTable[i4][1];
                                    for (int i5 = 0; i5 < this.actorSlots; i5++) {
                                        if (this.actors[i5] != null && this.actors[i5].type == targetType) {
                                            this.actors[i5].forced = true;
                                            this.actors[i5].setState(0);
                                        }
                                    }
                                    startDialog(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3]);
                                    break;
                                case 1:
                                    activateSpriteType(this.cueTable[i4][1], this.cueTable[i4][2], true);
                                    break;
                                case 2:
                                    int targetPosX = this.cueTable[i4][1];
                                    int targetPosY = this.cueTable[i4][2];
                                    if (!this.cameraFollowing) {
                                        this.cameraFollowing = true;
                                        // The target is given in pixels and stored as a 16-pixel
                                        // tile. Example: (100, 50) becomes column 6, row 3. The
                                        // player walks there at speed 4 in phase 0 and 16
                                        // otherwise.
                                        this.cameraTargetCol = targetPosX / 16;
                                        this.cameraTargetRow = targetPosY / 16;
                                        if (this.phase == 0) {
                                            this.player.speedX = 4;
                                            this.player.speedY = 4;
                                        } else {
                                            this.player.speedX = 16;
                                            this.player.speedY = 16;
                                        }
                                        paused = true;
                                        break;
                                    }
                                    break;
                                case 3:
                                    int tempT = this.cueTable[i4][1];
                                    // The waiting guard makes the wait start once, even though
                                    // this row runs every frame until the wait ends.
                                    if (!this.waiting) {
                                        this.waiting = true;
                                        this.waitLimit = tempT;
                                        this.clockTick = 0;
                                        break;
                                    }
                                    break;
                                case 4:
                                    initPosition(this.cueTable[i4][1], this.cueTable[i4][2]);
                                    break;
                                case 5:
                                    int targetType1 = this.cueTable[i4][1];
                                    int targetAnim = this.cueTable[i4][2];
                                    for (int i6 = 0; i6 < this.actorSlots; i6++) {
                                        if (this.actors[i6] != null && this.actors[i6].type == targetType1) {
                                            this.actors[i6].setAnim(targetAnim);
                                        }
                                    }
                                    // Cue types 5, 14, 16, 23 and 32 advance the script
                                    // themselves. Most others wait for a move, wait, camera or
                                    // animation to finish elsewhere.
                                    if (this.countingSteps) {
                                        this.stepCount++;
                                    }
                                    break;
                                case 6:
                                    this.showingHelp = false;
                                    // -2 selects a reward from actorList[b].rewards[c], read as
                                    // [kind, id, amount]. Kind 0 adds money to pendingCount, 1
                                    // only shows a message, 2 adds an item, 3 adds equipment, and
                                    // 5 names a character with amount as a 1-based index. Other
                                    // kinds do nothing.
                                    if (this.cueTable[i4][1] != -2) {
                                        showMessage(ImageLoader.loadText("/say/ts.say", this.cueTable[i4][1]));
                                        break;
                                    } else {
                                        if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] == 0) {
                                            this.gameData.pendingCount += this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2];
                                            showMessage(new StringBuffer("得到").append(this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2]).append("钱").toString());
                                            break;
                                        } else if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] == 1) {
                                            showMessage(new StringBuffer("得到").append(this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2]).append("经验").toString());
                                            break;
                                        } else if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] == 2) {
                                            ItemDrop di = new ItemDrop(this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][1], this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2]);
                                            this.gameData.table.addItem(di.id, di.count);
                                            showMessage(new StringBuffer("得到").append(di.count).append("个").append(di.name).toString());
                                            break;
                                        } else if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] == 3) {
                                            Channel mi = new Channel(this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][1], 0, this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2]);
                                            this.gameData.table.addEquipment(mi.id, 0, mi.count);
                                            showMessage(new StringBuffer("得到").append(mi.count).append("个").append(mi.name).toString());
                                            break;
                                        } else if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] != 4) {
                                            if (this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][0] == 5) {
                                                // The amount is 1-based here, so amount 1 names
                                                // characterNames[0].
                                                showMessage(new StringBuffer("找到").append(this.characterNames[this.actorList[this.cueTable[i4][2]].rewards[this.cueTable[i4][3]][2] - 1]).toString());
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                case 7:
                                    startMoveGroup(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3], true);
                                    break;
                                case 8:
                                    setActorFlag(this.cueTable[i4][1], this.cueTable[i4][2]);
                                    break;
                                case 9:
                                    focusActor(this.cueTable[i4][1]);
                                    break;
                                case 10:
                                    runStepAction(this.cueTable[i4][1]);
                                    break;
                                case 11:
                                    moveActor(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3]);
                                    break;
                                case 12:
                                    int tempT1 = this.cueTable[i4][1];
                                    int tempT4 = this.cueTable[i4][3];
                                    int tttanId = this.cueTable[i4][2];
                                    // Type 10 or 16 starts fully faded at 255 and type 13 at 0.
                                    // The three values are handed on through extraValues, which
                                    // must hold at least three entries.
                                    if (tempT1 == 10 || tempT1 == 16) {
                                        fadeAlpha = 255;
                                    }
                                    if (tempT1 == 13) {
                                        fadeAlpha = 0;
                                    }
                                    this.animDone = true;
                                    this.extraValues[0] = tempT1;
                                    this.extraValues[1] = tttanId;
                                    this.extraValues[2] = tempT4;
                                    this.cgSprite = null;
                                    this.isPaused = false;
                                    break;
                                case 13:
                                    this.choiceMenuId = this.cueTable[i4][1];
                                    this.choiceCursor = 0;
                                    this.menuOptions = null;
                                    this.menuTitle = null;
                                    // Menu ids other than 0 and 1 leave both title and options
                                    // null before entering state 40.
                                    switch (this.choiceMenuId) {
                                        case 0:
                                            this.menuTitle = "选择";
                                            this.menuOptions = new String[4];
                                            this.menuOptions[0] = "一块钱";
                                            this.menuOptions[1] = "一块一角钱";
                                            this.menuOptions[2] = "一块二角钱";
                                            this.menuOptions[3] = "二块钱";
                                            break;
                                        case 1:
                                            this.menuTitle = "是否帮酒鬼醒酒？";
                                            this.menuOptions = new String[2];
                                            this.menuOptions[0] = "是";
                                            this.menuOptions[1] = "否";
                                            break;
                                    }
                                    changeState(40);
                                    break;
                                case 14:
                                    this.stepCount++;
                                    break;
                                case 15:
                                    int targetId = this.cueTable[i4][1];
                                    int targetResult = this.cueTable[i4][2];
                                    this.cgTarget = targetId;
                                    this.animDone = true;
                                    this.extraValues[0] = targetResult;
                                    this.extraValues[1] = 0;
                                    this.extraValues[2] = 0;
                                    changeState(29);
                                    break;
                                case 16:
                                    this.highlighting = true;
                                    if (this.countingSteps) {
                                        this.stepCount++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 17:
                                    advanceCue();
                                    break;
                                case 18:
                                    moveToNpc(1);
                                    this.showingHelp = true;
                                    showMessage(ImageLoader.loadText("/say/help.say", this.cueTable[i4][1]));
                                    break;
                                case 19:
                                    moveToNpc(this.cueTable[i4][1]);
                                    moveToNpcAndCount(this.cueTable[i4][1]);
                                    break;
                                case 20:
                                    startMoveGroupWithDir(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3]);
                                    break;
                                case 21:
                                    startSlideGroup(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3], false);
                                    break;
                                case 22:
                                    if (this.chapter == 1) {
                                        fadeAlpha = 255;
                                        this.cgImage = ImageLoader.loadImage("/cg/cg0.png");
                                    }
                                    this.cutsceneActive = true;
                                    break;
                                case 23:
                                    this.cutsceneActive = false;
                                    if (this.countingSteps) {
                                        this.stepCount++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 24:
                                    startDialog(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3]);
                                    break;
                                case 25:
                                    advanceIfIdle();
                                    break;
                                case 30:
                                    startMoveGroup(this.cueTable[i4][1], this.cueTable[i4][2], this.cueTable[i4][3], false);
                                    break;
                                case 31:
                                    activateSpriteType(this.cueTable[i4][1], this.cueTable[i4][2], false);
                                    break;
                                case 32:
                                    int tempId = this.cueTable[i4][1];
                                    int tempId1 = this.cueTable[i4][2];
                                    this.highlighting = true;
                                    this.highlightId = tempId;
                                    this.highlightValue = tempId1;
                                    if (this.countingSteps) {
                                        this.stepCount++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 33:
                                    advanceCue();
                                    break;
                                case 34:
                                    this.showingHelp = true;
                                    showMessage(ImageLoader.loadText("/say/rw.say", this.cueTable[i4][1]));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // 对所有生物进行循环
                for (i = 0; i < this.actorSlots; i++) {
                    if (this.actors[i] != null && this.actors[i].alive) {
                        if (this.actors[i].locked) {
                            Actor actor = this.actors[i];
                            if (actor.pendingAnim != null && actor.pendingAnim.done) {
                                actor.locked = false;
                                this.cursorActive = false;
                                this.activeCueType = 0;
                                if (actor.countsSteps && this.countingSteps) {
                                    this.stepCount++;
                                }
                                actor.pendingAnim = null;
                            }
                        }
                        if (this.actors[i].type == 71) {
                            if (this.actors[i].sprite.frame == this.actors[i].sprite.frameCount() - 1) {
                                continue;
                            }
                        } else if (this.actors[i].type == 72 && this.actors[i].sprite.frame == this.actors[i].sprite.frameCount() - 1) {
                            if (ImageLoader.randomRange(0, 2) == 0) {
                                this.actors[i].setAnim(0);
                            } else {
                                this.actors[i].setAnim(1);
                            }
                            this.actors[i].sprite.frame = 0;
                            continue;
                        }
                        this.actors[i].update();
                    }
                }

            } else {
                //正常模式
                checkTriggers();
                if (this.player != null) {
                    // While eventBlocking is set, input, the actors[0] sync and NPC checks are all
                    // skipped.
                    if (!this.eventBlocking) {
                        if (this.riding) {
                            this.currentPanel.update();
                        }
                        // actors[0] mirrors the player before and after input handling, so it
                        // follows any movement this frame.
                        this.actors[0].posX = this.player.posX;
                        this.actors[0].posY = this.player.posY;
                        if (this.autoWalking) {
                            // Auto-walk ends once the player has covered followStep tiles along
                            // its facing, with both axes measured in tileWidth. Example:
                            // followStep 3 with tileWidth 16 ends after 48 pixels.
                            if (this.player.facing == 0 && Math.abs(this.player.posY - this.followTargetY) >= this.followStep * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.followTargetX = 0;
                                this.followTargetY = 0;
                                this.followStep = 0;
                                clearKeys();
                            }
                            if (this.player.facing == 1 && Math.abs(this.player.posY - this.followTargetY) >= this.followStep * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.followTargetX = 0;
                                this.followTargetY = 0;
                                this.followStep = 0;
                                clearKeys();
                            }
                            if (this.player.facing == 2 && Math.abs(this.player.posX - this.followTargetX) >= this.followStep * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.followTargetX = 0;
                                this.followTargetY = 0;
                                this.followStep = 0;
                                clearKeys();
                            }
                            if (this.player.facing == 3 && Math.abs(this.player.posX - this.followTargetX) >= this.followStep * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.followTargetX = 0;
                                this.followTargetY = 0;
                                this.followStep = 0;
                                clearKeys();
                            }
                        }
                        this.dirty = false;
                        this.lastEventIndex = -1;
                        // This is a row-major tile index. Example: tiles 16x16, mapWidth 20,
                        // position (40, 35) gives row 2, column 2, index 42.
                        this.playerTileIndex = (this.player.posY / this.tileHeight) * this.mapWidth + (this.player.posX / this.tileWidth);
                        this.triggerStep = 0;
                        this.lastDirection = this.player.facing;
                        // Key priority is action, back, busy, up, down, left, right, select, then
                        // idle. busy only throws the keys away.
                        if (keyAction) {
                            clearKeys();
                            changeState(14);
                        } else if (keyBack) {
                            clearKeys();
                            changeState(12);
                        } else if (busy) {
                            clearKeys();
                        } else if (keyUp) {
                            this.player.setDir((byte) 0);
                            if (!this.riding) {
                                this.actors[0].setAnim(0);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    renderAnimFrame(0);
                                    // The history shifts first so that slot 0 can take the newest
                                    // position.
                                    shiftPositionHistory();
                                    this.player.lastX[0] = this.player.posX;
                                    this.player.lastY[0] = this.player.posY;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.currentPanel.facing != this.player.facing) {
                                    this.currentPanel.setAnim(this.player.facing);
                                }
                                // While riding, the player moves at speed 8 only when checkPortal
                                // allows it.
                                if (checkPortal()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    renderAnimFrame(0);
                                }
                            }
                        } else if (keyDown) {
                            this.player.setDir((byte) 1);
                            if (!this.riding) {
                                this.actors[0].setAnim(Actor.ANIM_WALK_DOWN);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    renderAnimFrame(1);
                                    shiftPositionHistory();
                                    this.player.lastX[0] = this.player.posX;
                                    this.player.lastY[0] = this.player.posY;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.currentPanel.facing != this.player.facing) {
                                    this.currentPanel.setAnim(this.player.facing);
                                }
                                if (checkPortal()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    renderAnimFrame(1);
                                }
                            }
                        } else if (keyLeft) {
                            this.player.setDir((byte) 2);
                            if (!this.riding) {
                                this.actors[0].setAnim(Actor.ANIM_WALK_LEFT);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    renderAnimFrame(2);
                                    shiftPositionHistory();
                                    this.player.lastX[0] = this.player.posX;
                                    this.player.lastY[0] = this.player.posY;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.currentPanel.facing != this.player.facing) {
                                    this.currentPanel.setAnim(this.player.facing);
                                }
                                if (checkPortal()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    renderAnimFrame(2);
                                }
                            }
                        } else if (keyRight) {
                            this.player.setDir((byte) 3);
                            if (!this.riding) {
                                this.actors[0].setAnim(Actor.ANIM_WALK_RIGHT);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    renderAnimFrame(3);
                                    shiftPositionHistory();
                                    this.player.lastX[0] = this.player.posX;
                                    this.player.lastY[0] = this.player.posY;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.currentPanel.facing != this.player.facing) {
                                    this.currentPanel.setAnim(this.player.facing);
                                }
                                if (checkPortal()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    renderAnimFrame(3);
                                }
                            }
                        } else if (keySelect) {//当前动作
                            clearKeys();
                            if (this.player.actionPending) {
                                if (this.player.actionId == 65) {
                                    // The action on actor type 65 fires only once its target is
                                    // not already in state 1.
                                    if (this.actors[this.player.actionTarget].state != 1) {
                                        this.actors[this.player.actionTarget].setAnim(1);
                                        markSlotFilled(this.phase, this.player.actionTarget);
                                        changeState(28);
                                    }
                                } else if (this.player.actionId != 63 && this.player.actionId != 64 && this.player.actionId != 68 && this.player.actionId != 1 && this.player.actionId != 2 && this.player.actionId != 3 && this.player.actionId != 4 && this.player.actionId > 0 && this.player.actionId <= 52) {
                                    // A unit matched by findUnit starts a script only if it is not
                                    // done. An actionId with no unit falls back to a plain dialog.
                                    int tempZh = findUnit(this.player.actionId);
                                    if (tempZh != -1) {
                                        rebuildUnits();
                                        if (!this.actorList[tempZh].done) {
                                            // A nonzero counter becomes 2 when the unit's goal is
                                            // met and 1 otherwise. Only unit indices 0, 2, 3 and 5
                                            // are checked. Index 3 also removes one item of the
                                            // unit's kind when met.
                                            if (this.actorCounters[tempZh][0] != 0) {
                                                switch (tempZh) {
                                                    case 0:
                                                        if (this.actorList[tempZh].progress >= this.actorList[tempZh].target) {
                                                            this.actorCounters[tempZh][0] = 2;
                                                            break;
                                                        } else {
                                                            this.actorCounters[tempZh][0] = 1;

                                                            break;
                                                        }
                                                    case 2:
                                                        if (this.actorList[tempZh].kind == this.phase && this.actorList[tempZh].target == this.player.actionId) {
                                                            this.actorCounters[tempZh][0] = 2;
                                                            break;
                                                        } else {
                                                            this.actorCounters[tempZh][0] = 1;
                                                            break;
                                                        }
                                                    case 3:
                                                        if (this.actorList[tempZh].progress >= this.actorList[tempZh].target) {
                                                            this.gameData.table.removeItem(this.gameData.table.indexOf(this.actorList[tempZh].kind), 1);
                                                            this.actorCounters[tempZh][0] = 2;
                                                            break;
                                                        } else {
                                                            this.actorCounters[tempZh][0] = 1;
                                                            break;
                                                        }
                                                    case 5:
                                                        if (this.actorList[tempZh].progress >= this.actorList[tempZh].target) {
                                                            this.actorCounters[tempZh][0] = 2;
                                                            break;
                                                        } else {
                                                            this.actorCounters[tempZh][0] = 1;
                                                            break;
                                                        }

                                                }
                                            }
                                            rebuildUnits();
                                            int tt[][] = this.actorList[tempZh].steps;
                                            this.isPaused = false;
                                            clearPendingMove();
                                            this.riding = false;
                                            this.scriptMode = true;
                                            resetSceneFlags();
                                            // The unit's step table becomes the cue script.
                                            // stepCount 0 makes row 0 run on the next frame.
                                            copyGrid(tt);
                                            this.countingSteps = true;
                                            this.stepCount = 0;
                                        }
                                    } else {
                                        startDialog(this.player.actionId, 0, 0);
                                    }
                                }
                            }
                        } else if (!this.riding) {
                            this.actors[0].setAnim(this.player.facing + 4);
                        } else if (this.currentPanel.facing != this.player.facing) {
                            this.currentPanel.setAnim(this.player.facing);
                        }
                        this.actors[0].posX = this.player.posX;
                        this.actors[0].posY = this.player.posY;
                        checkNpcContact();
                        checkNpcTalk();
                    }
                }
            }

            refreshView();
            // Camera following fakes key presses that the next frame's input code reads. It
            // finishes the column first, then the row. On arrival it clears keys, resets the
            // camera and advances the script.
            if (this.cameraFollowing) {
                int x = this.cameraTargetCol;
                int y = this.cameraTargetRow;
                if (x > this.player.posX / this.tileWidth) {
                    keyRight = true;
                } else if (x < this.player.posX / this.tileWidth) {
                    keyLeft = true;
                } else {
                    keyRight = false;
                    keyLeft = false;
                    // Rows are measured with tileWidth here as well, so a tile size other than 16
                    // moves the arrival point.
                    if (y > this.player.posY / this.tileWidth) {
                        keyDown = true;
                    } else if (y < this.player.posY / this.tileWidth) {
                        keyUp = true;
                    } else {
                        clearKeys();
                        resetCamera();
                        if (this.countingSteps) {
                            this.stepCount++;
                        }
                    }
                }
            }
            // The wait ends on the first check where clockTick is greater than waitLimit. Example:
            // a limit of 30 ends at 31.
            if (this.waiting && this.clockTick > this.waitLimit) {
                if (this.countingSteps) {
                    this.stepCount++;

                }
                this.clockTick = 0;
                this.waiting = false;
                this.waitLimit = 0;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
