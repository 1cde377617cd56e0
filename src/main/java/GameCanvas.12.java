import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * 游戏画布
 * 
 */
public final class GameCanvas extends Canvas implements Runnable {

    // =========================================================
    //  字段
    // =========================================================
    public static boolean paused = false;

    private int idleTicks = 0;

    private int hoverIndex = 0;

    public boolean musicOn;

    private String[] dialogLines;

    public int coins;

    static int sceneId = -1;

    /** 当前场景 */
    static int currentScene = -1;

    /** 场景内tick计数 */
    private static int cueTicks = 0;

    private iApp app;

    static boolean keyBack = false;

    static boolean cancelPressed = false;

    static boolean keyDown = false;

    static boolean demoMode = false;

    static boolean cameraFollow = false;

    private static boolean anyKeyHeld = false;

    private static boolean busy = false;

    /** Actor槽位数 */
    private int actorSlots;

    private static int actorCount;

    private static int chapterIndex = 0;

    private static String[] dialogTexts = new String[100];

    private static Image[] imageCache = new Image[100];

    /** 玩家（主角）Actor */
    private Actor player;

    /** Actor数组 */
    private Actor[] actors;

    public static int chapter = 0;

    /** 渐变遮罩的透明度 */
    static int pendingAction = 0;

    /** 剧情文字行 */
    private String[] hintTexts;

    /** 剧情文字行索引 */
    private int pressRow;

    private int lastDirection;

    /** 屏幕X偏移 */
    private int camX;

    /** 屏幕Y偏移 */
    private int camY;

    /** 瓦片大小 */
    private int tileSize;

    /** 存档数据 */
    HeroEquipment gameData;

    private AudioPlayer audioPlayer;

    private BattleScreen battleScreen;

    private EquipmentScreen battleUI;

    private static Image[] menuIcons = null;

    /** UI图片缓存 */
    private static Image[] uiImages = null;

    /** u_0.png */
    private static Image uiFrame = null;

    static Image[] battleFrames = null;

    static Image[] backdropImages = null;

    /** 战斗状态 */
    private BattleState battleState;

    /** 战斗编号 */
    private int battleIndex;

    /** 战斗状态计时 */
    private int battleTimer;

    /** 状态表 [n][4] */
    private int[][] cueTable;

    /** 是否在统计步数 */
    private boolean countingSteps;

    /** 步数计数 */
    private int stepCount;

    /** 是否使用中心相机 */
    private boolean cameraFollowing;

    /** 目标列 */
    private int cameraTargetCol;

    /** 目标行 */
    private int cameraTargetRow;

    private String hintText;

    private String noticeText;

    private int cursorSel;

    /** 分行后的文字 */
    private String[] textLines;

    /** 待显示文字 */
    private String pendingScene;

    /**
     * 转场动画当前帧或阶段
     */
    private int animStep;

    private boolean animDone;

    /** 为1时播放开场剧情文字 */
    public int chapter2;

    private Image cgImage;

    /** 特效坐标参数 */
    private int[] extraValues;

    /** 特效精灵 */
    private Sprite cgSprite;

    /** 面板位移 */
    private int panelOffset;

    /** 剧情段落编号 */
    private int storyIndex;

    Actor2[] actorList;

    /** 任务数据表 */
    private int[][] actorCounters;

    /** 存档额外键值表 */
    public int[][] extraRecords;

    // =========================================================
    //  方法
    // =========================================================

    // --- 相机结束恢复 ---
    private void resetCamera() {
        // Puts back the normal step of 4 after a focus that set 16. The target is cleared so the
        // next focusActor picks a new one.
        cameraFollowing = false;
        cameraTargetCol = 0;
        cameraTargetRow = 0;
        player.stepX = 4;
        player.stepY = 4;
    }

    // --- 镜头聚焦到指定Actor ---
    private void focusActor(int actorId) {
        // Only the first call while the camera is not yet following picks a target. Later calls do
        // nothing until resetCamera clears cameraFollowing. If no actor has the id, the previous
        // target is kept, yet following, the faster step and the pause still switch on.
        if (!cameraFollowing) {
            for (int index = 0; index < actorSlots; index++) {
                if (actors[index] != null && actors[index].id == actorId) {
                    // The target is in tiles, found by integer division. With x = 100 and tileSize
                    // = 16 the column is 6.
                    cameraTargetCol = actors[index].x / tileSize;
                    cameraTargetRow = actors[index].y / tileSize;
                    break;
                }
            }
            cameraFollowing = true;
            // The player steps 16 per move while the camera is focused. resetCamera puts this back
            // to 4 but does not clear paused.
            player.stepX = 16;
            player.stepY = 16;
            paused = true;
        }
    }

    // --- 场景初始化 ---
    private void setScene2(int sceneCode) {
        // cueTicks is zeroed before the scene work. currentScene is assigned only after the
        // switch, so code inside a case still sees the previous scene. Codes not listed only reset
        // cueTicks and set currentScene.
        cueTicks = 0;
        switch (sceneCode) {
            case 11:
                paused = false;
                break;
            case 12:
                // The images are released before the shared UI images are reloaded for this
                // screen.
                releaseImages();
                loadUiImages();
                if (uiFrame == null) {
                    uiFrame = ImageLoader.loadImage("/u_0.png");
                }
                // The static image arrays load once and are kept across scene changes. The slot
                // order here fixes which image each index holds.
                if (uiImages == null) {
                    uiImages = new Image[11];
                    uiImages[0] = ImageLoader.loadImage("/ui/sma.png");
                    uiImages[1] = ImageLoader.loadImage("/battle/r_name.png");
                    uiImages[2] = ImageLoader.loadImage("/ui/zi_a.png");
                    uiImages[3] = ImageLoader.loadImage("/ui/a0.png");
                    uiImages[4] = ImageLoader.loadImage("/ui/a1.png");
                    uiImages[5] = ImageLoader.loadImage("/ui/jiantou.png");
                    uiImages[6] = ImageLoader.loadImage("/ui/ui_lv.png");
                    uiImages[7] = ImageLoader.loadImage("/ui/shu_hm.png");
                    uiImages[8] = ImageLoader.loadImage("/ui/renwu.png");
                    uiImages[9] = ImageLoader.loadImage("/ui/b_num.png");
                    uiImages[10] = ImageLoader.loadImage("/ui/b_num2.png");
                }
                battleUI = new EquipmentScreen(this, menuIcons, uiImages, uiFrame);
                break;
            case 13:
                hoverIndex = 0;
                dialogLines = null;
                break;
            case 14:
                checkSave();
                loadMenuAssets();
                break;
            case 17:
                cursorSel = 0;
                hintText = "\u542c\u542c\u770b";
                noticeText = "\u6211\u5df2\u7ecf\u77e5\u9053\u4e86";
                break;
            case 27:
                textLines = null;
                if (pendingScene != null) {
                    // pendingScene is wrapped at width 144 and then cleared, so each text is shown
                    // once. With no pending text, textLines stays null.
                    textLines = ImageLoader.wrapText(pendingScene, 144);
                }
                pendingScene = null;
                paused = false;
                break;
            case 28: // 战斗初始化
                loadUiImages();
                battleTimer = 0;
                battleState = null;
                // Each battle starts from a new BattleState built from battleIndex, with its timer
                // at 0.
                battleState = new BattleState(battleIndex);
                break;
            case 29: // 读取剧情对话
                pressRow = 0;
                hintTexts = null;
                hintTexts = ImageLoader.wrapText(
                        ImageLoader.readText("/say/story" + (storyIndex + 1) + ".say", 0), 220);
                break;
            case 30:
                loadUiImages();
                if (uiFrame == null) {
                    uiFrame = ImageLoader.loadImage("/u_0.png");
                }
                battleScreen = new BattleScreen(this, menuIcons, uiFrame, player.battleData);
                break;
            case 31:
                textLines = null;
                if (pendingScene != null) {
                    textLines = ImageLoader.wrapText(pendingScene, 144);
                }
                pendingScene = null;
                break;
            case 40:
                loadUiImages();
                paused = false;
                break;
            case 42:
                loadUiImages();
                if (uiFrame == null) {
                    uiFrame = ImageLoader.loadImage("/u_0.png");
                }
                audioPlayer = new AudioPlayer(this, menuIcons, uiFrame);
                break;
        }
        currentScene = sceneCode;
    }

    // --- 移动Actor到目标像素位置 ---
    private void moveActor(int actorId, int x, int y) {
        // Every actor with this id is moved, not just the first one.
        for (int index = 0; index < actorSlots; index++) {
            if (actors[index] != null && actors[index].id == actorId) {
                actors[index].x = x;
                actors[index].y = y;
            }
        }
        // While counting is on, a step is counted once per call, even when no actor matched.
        if (countingSteps) {
            stepCount++;
        }
    }

    // --- 转场动画，参数 type 决定动画效果 ---
    /**
     * type:
     * 0=无 1=黑屏 2=白屏 3=镜头左右震动 4/9=面板位移 5=黑白闪烁 6=saoba特效
     * 7=flash特效 8/11/12/15=effect特效 10/13=黑色渐变 14=开场剧情文字
     * 16=白色渐变 17/18=面板动画 19=面板复位
     */
    private void paintTransition(Graphics g, int type) {
        ImageLoader.resetGraphics(g);

        switch (type) {
            case 0: // 无特效
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                break;
            case 3: // 左右震动
                // animStep must start even (resetAnim sets 0). The 12 frames then give six −2 and
                // six +2 moves, so camX ends where it began.
                if (animStep % 2 == 0) {
                    camX -= 2;
                } else {
                    camX += 2;
                }
                animStep++;
                if (animStep > 11) {
                    advanceSecondCue();
                    // Returning straight after advancing skips the rest of this frame's drawing
                    // for the finished effect.
                    return;
                }
                break;
            case 4: // 面板位移
                // coins picks which range the panel moves in. When it is non-zero the offset goes
                // up by 5 until it reaches 50, taking 10 frames from 0. Otherwise it goes down by
                // 4 until it reaches 108, taking 15 frames from 168.
                if (coins != 0) {
                    panelOffset += 5;
                    if (panelOffset >= 50) {
                        advanceSecondCue();
                        return;
                    }
                    break;
                }
                panelOffset -= 4;
                if (panelOffset <= 108) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 5: // 黑白闪烁
                if (animStep % 2 == 0) {
                    g.setColor(0);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(0, 0, 240, 320);
                // Eleven frames are drawn, animStep 0 to 10, starting and ending on black.
                animStep++;
                if (animStep > 10) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 6: // saoba特效
                // cgSprite is shared by every sprite effect and is created only when null. A
                // sprite left over from an effect that did not finish would be painted here with
                // its old action, so each effect sets it back to null after advancing.
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/saoba.sprite", "/battle/act/saoba.png");
                    cgSprite.setAction(0);
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                cgSprite.paint(g, 120, 180);
                cgSprite.update();
                animStep++;
                // This effect ends after a fixed 12 frames. Cases 7, 8, 11, 12 and 15 end instead
                // when the sprite reports finished.
                if (animStep > 11) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 7: // flash特效
                if (cgSprite == null) {
                    cgSprite = new Sprite("/spr/flash.sprite", "/spr/flash.png");
                }
                // extraValues must have at least three entries. Indexes 1 and 2 are map
                // coordinates and are shifted by the camera offset.
                cgSprite.paint(g, camX + extraValues[1], camY + extraValues[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 8: // effect特效（椭圆阴影 + sprite）
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
                    cgSprite.setAction(11);
                }
                // 绘制椭圆阴影
                g.setColor(0);
                // The shadow is a 48 × 12 ellipse centred on the effect point: left edge at x −
                // 24, top edge at y − 6.
                g.fillArc(camX + extraValues[1] - 24, camY + extraValues[2] - 6, 48, 12, 0, 360);
                cgSprite.paint(g, camX + extraValues[1], camY + extraValues[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 9: // 面板位移（反向）
                // This is the reverse of case 4. From 50 the offset reaches 0 in 10 frames (5
                // each). From 108 it reaches 168 in 15 frames (4 each).
                if (coins != 0) {
                    panelOffset -= 5;
                    if (panelOffset <= 0) {
                        advanceSecondCue();
                        return;
                    }
                    break;
                }
                panelOffset += 4;
                if (panelOffset >= 168) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 10: // 黑色渐变，透明度递减
                drawColorBands(g, 0, 0, 0, 240, 320);
                // The value moves 10 per frame and is not clamped. From 255 it ends at −5 after 26
                // frames.
                pendingAction -= 10;
                if (pendingAction <= 0) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 11: // effect特效 动作16
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
                    cgSprite.setAction(16);
                }
                cgSprite.paint(g, camX + extraValues[1], camY + extraValues[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 12: // effect特效 动作22
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
                    cgSprite.setAction(22);
                }
                cgSprite.paint(g, camX + extraValues[1], camY + extraValues[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 13: // 黑色渐变，透明度递增
                drawColorBands(g, 0, 0, 0, 240, 320);
                // From 0 this ends at 260 after 26 frames, because the overshoot is kept.
                pendingAction += 10;
                if (pendingAction >= 255) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 14: // 开场剧情文字
                // When chapter2 is not 1, this case draws nothing and never calls
                // advanceSecondCue, so the cue stays on this transition.
                if (chapter2 == 1) {
                    // 第1幕
                    if (animStep == 0 || animStep == 1 || animStep == 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP. With x = 120 the text is
                        // centred on the 240-pixel-wide screen.
                        g.drawString("\u674e\u5929\u653e\uff01", 120, 138, 17);
                        drawColorBands(g, 0, 0, 0, 240, 320);
                        if (animStep == 0) {
                            // The fade in adds 15 per frame from 0. It hits 255 exactly after 17
                            // frames (15 × 17), and the following frame clamps the value and
                            // advances.
                            if (pendingAction < 255) {
                                pendingAction += 15;
                            } else {
                                pendingAction = 255;
                                // cueTicks is zeroed when the fade in completes, so the hold of
                                // more than 20 ticks counts from full brightness, not from the
                                // start of the page.
                                cueTicks = 0;
                                animStep++;
                            }
                        }
                        if (animStep == 1 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 2) {
                            if (pendingAction > 0) {
                                pendingAction -= 15;
                            } else {
                                pendingAction = 0;
                                animStep++;
                            }
                        }
                    }

                    if (animStep == 3 || animStep == 4 || animStep == 5) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u4e00\u4e2a\u53ef\u6015\u7684\u540d\u5b57\uff0c", 120, 138, 17);
                        g.drawString("\u6781\u5177\u66b4\u529b\u503e\u5411\u3002", 120, 160, 17);
                        drawColorBands(g, 0, 0, 0, 240, 320);
                        if (animStep == 3) {
                            if (pendingAction < 255) {
                                pendingAction += 15;
                            } else {
                                pendingAction = 255;
                                cueTicks = 0;
                                animStep++;
                            }
                        }
                        if (animStep == 4 && cueTicks > 20) {
                            animStep++;
                        }
                        if(animStep == 5) {
                            if(pendingAction > 0) {
                                pendingAction -= 15;
                            } else {
                                pendingAction = 0;
                                animStep++;
                            }
                        }
                    }

                    if (animStep == 6 || animStep == 7 || animStep == 8) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u5728\u5b66\u6821\u4e2d\u5f88\u591a\u4eba\u770b\u5230", 120, 138, 17);
                        g.drawString("\u4ed6\u90fd\u4f1a\u8eb2\u5f97\u8fdc\u8fdc\u7684\u3002", 120, 160, 17);
                        drawColorBands(g, 0, 0, 0, 240, 320);
                        if (animStep == 6) {
                            if (pendingAction < 255) {
                                pendingAction += 15;
                            } else {
                                // 渐变结束，切换到下一段
                                pendingAction = 255;
                                animStep++;
                                cueTicks = 0;
                            }
                        }
                        if (animStep == 7 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 8) {
                            if (pendingAction > 0) {
                                pendingAction -= 15;
                            } else {
                                pendingAction = 0;
                                animStep++;
                            }
                        }
                    }

                    if (animStep == 9 || animStep == 10 || animStep == 11) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u4ed6\u81ea\u5df1\u5012\u662f\u65e0\u6240\u8c13\uff0c", 120, 138, 17);
                        g.drawString("\u53cd\u6b63\u4e5f\u603b\u662f\u4e00\u4e2a\u4eba\uff0c", 120, 160, 17);
                        g.drawString("\u81ea\u7531\u81ea\u5728\u60ef\u4e86\u3002", 120, 182, 17);
                        drawColorBands(g, 0, 0, 0, 240, 320);
                        if (animStep == 9) {
                            if (pendingAction < 255) {
                                pendingAction += 15;
                            } else {
                                pendingAction = 255;
                                cueTicks = 0;
                                animStep++;
                            }
                        }
                        if (animStep == 10 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 11) {
                            if (pendingAction > 0) {
                                pendingAction -= 15;
                            } else {
                                pendingAction = 0;
                                animStep++;
                            }
                        }
                    }

                    if (animStep == 12 || animStep == 13 || animStep == 14) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u8bdd\u8bf4\u8fd9\u5929\u662f\u4ed6\u4e00\u4e2a", 120, 138, 17);
                        g.drawString("\u6708\u6765\u7b2c\u4e00\u6b21\u6765\u4e0a\u5b66", 120, 160, 17);
                        g.drawString("......", 120, 182, 17);
                        drawColorBands(g, 0, 0, 0, 240, 320);
                        if (animStep == 12) {
                            if (pendingAction < 255) {
                                pendingAction += 15;
                            } else {
                                // 渐变结束，切换到下一段
                                pendingAction = 255;
                                animStep++;
                                cueTicks = 0;
                            }
                        }
                        if (animStep == 13 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 14) {
                            if (pendingAction > 0) {
                                pendingAction -= 15;
                            } else {
                                pendingAction = 0;
                                // Only the last page ends the whole transition. The earlier pages
                                // move animStep into the next page's range.
                                advanceSecondCue();
                                return;
                            }
                        }
                    }
                }
                break;
            case 15: // 黑屏上的effect特效 动作1
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
                    cgSprite.setAction(1);
                }
                // Unlike the other sprite effects, these coordinates are used without camX/camY,
                // so extraValues[1] and [2] are screen positions here.
                cgSprite.paint(g, extraValues[1], extraValues[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 16: // 白色渐变，透明度递减
                drawColorBands(g, 0xFFFFFF, 0, 0, 240, 320);
                pendingAction -= 10;
                if (pendingAction <= 0) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 17: // 面板动画
                // The offset is forced back to 50 on every frame of this panel animation.
                panelOffset = 50;
                {
                    int[] params = new int[8];
                    params[0] = 3;
                    params[3] = 240; params[4] = 320;
                    params[6] = 3; params[7] = 20;
                    // drawPanel returning false is what ends the animation. The unset params
                    // entries stay 0.
                    if (!PanelPainter.drawPanel(g, true, true,
                            params[0], params[1], params[2],
                            params[3], params[4], params[5],
                            params[6], params[7])) {
                        advanceSecondCue();
                    }
                }
                break;
            case 18: // 面板动画
                {
                    int[] params = new int[8];
                    params[0] = 3;
                    params[3] = 240; params[4] = 320;
                    params[6] = 3; params[7] = 20;
                    if (!PanelPainter.drawPanel(g, true, false,
                            params[0], params[1], params[2],
                            params[3], params[4], params[5],
                            params[6], params[7])) {
                        advanceSecondCue();
                    }
                }
                break;
            case 19: // 面板复位
                panelOffset = 50;
                // This lasts one frame: reset, advance, then draw nothing.
                advanceSecondCue();
                break;
        }
    }

    // --- 重置动画状态 ---
    private void resetAnim() {
        // cgSprite and pendingAction are not touched here, so a running effect sprite or fade
        // level carries over.
        cgImage = null;
        animStep = 0;
        animDone = false;
    }

    // --- 按剧情段落推进 ---
    private void advanceStage() {
        switch (storyIndex) {
            case 0:
                resetAnim();
                stepCount++;
                // This sets the scene number directly instead of calling setScene2, so cueTicks is
                // not reset and paused is not changed. storyIndex values other than 0 and 1 do
                // nothing.
                currentScene = 11;
                return;
            case 1:
                idleTicks = 0;
                lastDirection = 1;
                resetAnim();
                setScene(48);
                break;
        }
    }

    // --- 查找与当前位置匹配的未完成任务 ---
    private int findUnit(int id) {
        // Returns the first unfinished task whose meeting point matches coins and the given slot,
        // and whose stage is still below the stage count for its taskId. Returns −1 when there is
        // no list or no match.
        if (actorList == null) {
            return -1;
        }
        for (int index = 0; index < actorList.length; index++) {
            if (actorList[index].done) {
                continue; // 已完成
            }
            // A type 5 task that is not yet found is matched at its target. Every other unfinished
            // task is matched at its giver.
            if (actorList[index].found || actorList[index].type != 5) {
                if (actorList[index].giver == coins
                        && actorList[index].giverSlot == id
                        && actorList[index].stage < MenuData.stages[actorList[index].taskId].length) {
                    return index;
                }
            }
            else if (actorList[index].target == coins
                    && actorList[index].targetSlot == id
                    && actorList[index].stage < MenuData.stages[actorList[index].taskId].length) {
                return index;
            }
        }
        return -1;
    }

    // --- 复制每行前4列到状态表 ---
    private void copyGrid(int[][] grid) {
        // Every grid row must have at least 4 columns. Extra columns are dropped and the row count
        // is kept.
        cueTable = new int[grid.length][4];
        for (int row = 0; row < cueTable.length; row++) {
            for (int col = 0; col < cueTable[row].length; col++) {
                cueTable[row][col] = grid[row][col];
            }
        }
    }

    // --- 保存进度后重建任务数组 ---
    private void rebuildUnits() {
        // Progress is written back into column 2 before actorList is replaced, otherwise it would
        // be lost. The old list must be at least as long as actorCounters.
        for (int index = 0; index < actorCounters.length; index++) {
            if (actorList != null && actorList[index] != null) {
                actorCounters[index][2] = actorList[index].progress;
            }
        }
        actorList = new Actor2[actorCounters.length];
        for (int index = 0; index < actorCounters.length; index++) {
            actorList[index] = new Actor2(index, actorCounters[index][0], actorCounters[index][2]);
            // The returned lines are discarded. The call is made because it refreshes progress for
            // item and equipment tasks.
            describeUnit(index);
        }
    }

    // --- 设置存档额外值 key=value ---
    private void putKeyValue(int key, int value) {
        // This inserts or updates a key. With no table a one-row table is created. An existing key
        // updates the first matching row. A new key grows the table by exactly one row, appended
        // at the end.
        if (extraRecords == null) {
            extraRecords = new int[1][2];
            extraRecords[0][0] = key;
            extraRecords[0][1] = value;
            return;
        }
        boolean found = false;
        for (int row = 0; row < extraRecords.length; row++) {
            if (extraRecords[row][0] == key) {
                extraRecords[row][1] = value;
                found = true;
                break;
            }
        }
        if (!found) {
            int[][] copy = new int[extraRecords.length][2];
            for (int row = 0; row < copy.length; row++) {
                System.arraycopy(extraRecords[row], 0, copy[row], 0, extraRecords[row].length);
            }
            extraRecords = new int[copy.length + 1][2];
            for (int row = 0; row < copy.length; row++) {
                System.arraycopy(copy[row], 0, extraRecords[row], 0, copy[row].length);
            }
            extraRecords[copy.length][0] = key;
            extraRecords[copy.length][1] = value;
        }
    }

    public final String[] describeUnit(int index) {
        String[] lines = null;
        // Finished tasks get the fixed text. Types not handled below, such as 4, return null.
        if (!actorList[index].done) {
            switch (actorList[index].type) {
                case 0:
                    // Type 0 shows gameData.pendingCount, not the task's own progress.
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(gameData.pendingCount).append("\u94b1").toString(), 80);
                    break;
                case 1:
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6740").append(actorList[index].progress).append("\u4e2a").toString(), 80);
                    break;
                case 2:
                    // Types 2 and 3 overwrite progress with the current item or equipment count,
                    // and use 0 when the table or the entry is missing.
                    if (gameData.table.items != null) {
                        if (gameData.table.indexOfItem(actorList[index].target) >= 0) {
                            actorList[index].progress = gameData.table.items[gameData.table.indexOfItem(actorList[index].target)].count;
                        } else {
                            actorList[index].progress = 0;
                        }
                    } else {
                        actorList[index].progress = 0;
                    }
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(actorList[index].progress).append("\u4e2a").toString(), 80);
                    break;
                case 3:
                    if (gameData.table.equipment != null) {
                        if (gameData.table.indexOfEquipment(actorList[index].target, 0) >= 0) {
                            actorList[index].progress = gameData.table.equipment[gameData.table.indexOfEquipment(actorList[index].target, 0)].amount;
                        } else {
                            actorList[index].progress = 0;
                        }
                    } else {
                        actorList[index].progress = 0;
                    }
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(actorList[index].progress).append("\u4e2a").toString(), 80);
                    break;
                case 5:
                    lines = ImageLoader.wrapText("\u672a\u627e\u5230", 80);
                    break;
            }
        } else {
            lines = ImageLoader.wrapText("\u5df2\u5b8c\u6210", 80);
        }
        return lines;
    }
}
