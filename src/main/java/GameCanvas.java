import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private int listHeight = 128;
    public static boolean paused = false;
    private String[] helpLines = null;
    private String[] aboutLines = null;

    private int idleTicks = 0;
    private int listScroll = 0;
    private int startTileX = 0;
    private int startTileY = 0;
    public boolean musicOn;
    private int menuIndex;

    private String[] listLines;
    public int currentMap;

    private int mainMenuIndex;
    private static int loadProgress = 0;
    private int speechLine;
    private String[] speechLines;
    private int dialogId;
    static int sceneId = -1;
    static int currentScene = -1;
    private static int cueTicks = 0;
    private iApp app;
    private Thread gameThread;

    // 按键状态
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean keyAction = false;
    static boolean keyBack = false;
    static boolean keySelect = false;
    private static boolean anyKeyHeld = false;

    /** Key 0 latch. */
    private static boolean keyZero;
    private static boolean keyNine = false;
    private int actorCount;
    private static int effectCount;
    private static int cacheCount = 0;    // 缓存
    private static String[] cacheKeys = new String[100];
    private static Image[] imageCache = new Image[100];
    private Actor player;
    private Actor[] actors;
    private boolean bossMovingRight;
    private Effect[] effects;
    private Effect2[] particles;
    private Image frameImage;
    private Backdrop introBackdrop;
    private int exitPromptStep;
    public static Font font;
    public static int charWidth = 0;
    private static Image[] mapTiles = null;
    private static Image cloudImage = null;
    private static Image[] borderImages = null;
    private static Image[] menuImages = null;
    private Image leftKeyImage;
    private Image rightKeyImage;
    private Image leftKeyIcon;
    private Image rightKeyIcon;
    private Sprite speakerSprite;
    private Image[] headImages;
    private boolean screenBlank;
    private boolean exitPending;
    private static int particleCount;
    private int menuMode;
    private boolean confirmYes;
    private int offsetX;
    private int partyNotice;
    private int fadeLevel;
    private int cursor;
    static int fadeAlpha = 0;
    private Image titleImage;
    private Image menuLabels;
    private String[] storyLines;
    private int storyTextId;
    private int storyTimer;
    private Image storyImage;
    private int lastDirection;
    private Image recordPanel;
    private Image confirmImage;
    private int[] menuLabelRows;
    private String[] menuItems;
    private static boolean suspended = false;
    private static boolean resumeMusic = false;
    private boolean inputLocked;
    private boolean autoWalking;
    private int walkOriginX;
    private int walkOriginY;
    private int walkLength;
    private boolean animateRide;
    private int historyCount;
    private boolean riding;
    private Sprite rideSprite;
    private String mapName;
    private Vector recordNames;
    private Vector recordFields;
    private int linesPerPage;
    private boolean canScrollHelp;
    private boolean canScrollAbout;
    private int aboutPage;
    private int helpPage;
    private boolean newGamePending;
    private int lastEventIndex;
    private boolean dirty;
    private int playerTileIndex;
    private boolean nearPlatform;
    private int camX;
    private int camY;
    private Image tilesetImage;

    /** Number of image names read from the current map file. */
    private int tileLayerCount;
    private boolean effectActive;
    /**
     * offscreenGraphics has to render into mapBuffer and bufferGraphics into scrollBuffer. The
     * scrolling code copies between the two and depends on that pairing.
     */
    private Image mapBuffer;
    private Image scrollBuffer;
    private Graphics offscreenGraphics;
    private Graphics bufferGraphics;

    // 地图数据
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int layerCount;
    /**
     * Layers are indexed [layer][x][y]. A negative byte means an empty cell, so a tileset can use
     * at most tiles 0..127.
     */
    private byte[][][] layers;
    /**
     * This has the same shape as layers. The values 1, 2 and 3 select a transformed draw, and any
     * other value draws the tile unchanged.
     */
    private byte[][][] tileFlips;    // 瓦片高度
    private int[][] baseLayer;
    private int tileSize;
    private boolean cameraReset;
    private int viewTilesX;
    private int viewTilesY;
    /**
     * These hold the top-left tile currently held in mapBuffer. The next paint compares them with
     * the camera to decide which edge to redraw.
     */
    private int lastTileX;
    private int lastTileY;

    // 音乐
    private static Player musicPlayer;
    /**
     * Static, so the value survives a new canvas being created. -1 is below every valid index.
     */
    private static int currentMusic = -1;
    private VolumeControl volumeControl;
    private int volume;
    private boolean volumeDirty;
    private boolean autoLowerVolume;
    private boolean hasSave;
    private int[] dialogProgress;
    HeroEquipment gameData;
    private boolean battleFlash;
    private boolean randomBattle;
    private boolean altMode;
    private int flashTick;
    private int[][] actorLinks;
    private boolean scriptedBattle;
    private static boolean bonusUnlocked = false;
    private BattleScreen shopScreen;
    private AudioPlayer forgeScreen;
    public static int screenResult = 0;
    private static Image[] panelTiles = null;

    /** UI图片缓存 */
    private static Image[] uiImages = null;

    /** u_0.png */
    private static Image iconStrip = null;
    private static Image[] bgImages = null;
    static Image[] backgroundImages = null;
    static Image[] tabFrames = null;
    static Image[] backdropImages = null;
    private BattleState chestLoot;
    private int chestId;
    private int rewardIndex;
    private boolean[][] sceneFlags;
    private boolean[] bonusFlags;
    private int[][] cueTable;
    private int clockTick;
    private boolean messageWaitsForKey;
    private boolean spotlight;
    private boolean cutsceneActive;
    private int spotlightTypeA;
    private int spotlightTypeB;
    private boolean waiting;
    private int waitLimit;
    private boolean cueRunning;
    private int activeCueType;
    private boolean skipAdvance;
    private boolean stepEventEnabled;
    private boolean scriptRunning;
    private int cueStep;
    private boolean cameraFollowing;
    private int cameraTargetCol;
    private int cameraTargetRow;
    private final String[] characterNames;
    private String hintText;
    private String noticeText;
    private int pageIndex;
    private int cursorSel;
    private String[] textLines;
    private String pendingMessage;
    private int animStep;
    private boolean transitionRunning;
    public int chapter;
    private Image cgImage;
    private int[] transitionArgs;
    private Sprite cgSprite;

    /** 面板位移 */
    private int letterboxHeight;

    /** 剧情段落编号 */
    private int storyIndex;
    private int choiceMenuId;
    private int promptIndex;
    private String[] menuOptions;
    private String menuTitle;

    /**
     * 41 entries, indices 0 to 40. "装备店" (9 and 18) and "刘邦大营" (23 and 32) each appear twice, so a
     * name cannot be mapped back to a unique index.
     */
    private static final String[] locationNames ={
    "现代场景", "地府", "阎王殿", "沛县野外", "沛县", "酒馆", "刘邦家", "刘若雨家", "小玉家", "装备店", "玄蛇洞一",
    "玄蛇洞二", "玄蛇洞三", "葫芦谷一", "葫芦谷二", "清风镇", "清风客栈", "张良家", "装备店", "清风后山一",
    "清风后山二", "清风后山三", "阿房宫郊外", "刘邦大营", "阿房宫城郊", "阿房宫宫殿", "项羽大营", "鸿门野外",
    "芒砀山一", "芒砀山二", "芒砀山三", "战场野外", "刘邦大营", "四象炎火阵中", "阵眼一", "阵眼二", "阵眼三",
    "阵眼四", "蚩尤洞一", "蚩尤洞二", "蚩尤洞三"
    };

    Actor2[] quests;
    private int[][] questStates;
    public int[][] questRecords;
    private BattleScreen2 battle;
    private EquipmentScreen statusScreen;
    private static Image[] menuButtons = null;
    private static Image[] battleImages = null;
    private static Image[] titleFrames = null;

    private boolean autoFace;
    private int menuScroll;

    private boolean entryBlocked;

    /**
     * scene constants
     */
    final static int SCENE_INTRO = 0;
    final static int SCENE_MUSIC_PROMPT = 1;
    final static int SCENE_LOAD_MENU = 2;
    final static int SCENE_MAIN_MENU = 3;
    final static int SUB_MENU_LIST = 4;
    final static int GAME_OVER = 5;
    final static int SCENE_OPOP = 6;
    final static int SCENE_LOAD_MAP = 7;
    private final static int SUB_WALK = 11;
    final static int SUB_DIALOG = 10;
    final static int SUB_SHOP = 30;
    final static int SUB_FORGE = 42;
    final static int SCENE_LOAD_STORY = 43;
    final static int SCENE_TEXT_SHOW = 44;
    final static int SCENE_PRELOAD_BATTLE_ASSETS = 45;
    final static int SCENE_BATTLE = 46;
    private boolean speechOpen;
    private int listIndex;
    private int triggerStep;

    private boolean extraFlag;

    private boolean itemRowsEmpty;
    private boolean equipmentRowsEmpty;
    private int stepIndex;
    /**
     * The rw.say entry of the current main task, announced by cue 34 and shown again by
     * EquipmentScreen.
     */
    int sayIndex;




    //===================================游戏初始化====================================================================


    public GameCanvas(iApp app) {
        musicOn = false;
        menuIndex = 0;
        listLines = null;
        currentMap = 0;
        mainMenuIndex = 0;
        speechLines = null;
        dialogId = 0;
        this.app = null;
        gameThread = null;
        player = null;
        // Fixed capacities: 100 actors, 100 effects, 200 particles. Nothing here enlarges these
        // arrays.
        actors = new Actor[100];
        bossMovingRight = false;
        effects = new Effect[100];
        particles = new Effect2[200];
        frameImage = null;
        introBackdrop = null;
        exitPromptStep = 0;
        leftKeyImage = null;
        rightKeyImage = null;
        leftKeyIcon = null;
        rightKeyIcon = null;
        speakerSprite = null;
        headImages = null;
        screenBlank = false;
        exitPending = false;
        menuMode = -1;
        confirmYes = true;
        offsetX = 0;
        partyNotice = 0;
        fadeLevel = 0;
        cursor = 0;
        storyLines = null;
        storyTextId = 0;
        storyTimer = 0;
        storyImage = null;
        lastDirection = 0;
        // Seven entries, the same count as menuItems below.
        menuLabelRows = new int[]{6, 0, 1, 5, 8, 4, 7};
        menuItems = new String[]{"返回游戏", "保存进度", "读取进度", "音乐开关", "游戏帮助", "队伍调节", "退出游戏"};
        inputLocked = false;
        autoWalking = false;
        walkOriginX = 0;
        walkOriginY = 0;
        walkLength = 0;
        animateRide = false;
        historyCount = 0;
        riding = false;
        rideSprite = null;
        mapName = null;
        recordNames = null;
        recordFields = null;
        linesPerPage = 11;
        canScrollHelp = false;
        canScrollAbout = false;
        aboutPage = 0;
        helpPage = 0;
        newGamePending = false;
        // -1 sits below any array index, so the first real event index always differs from it.
        lastEventIndex = -1;
        playerTileIndex = 0;
        nearPlatform = false;
        camX = 0;
        camY = 0;
        tilesetImage = null;
        tileLayerCount = 0;
        effectActive = false;
        mapBuffer = null;
        scrollBuffer = null;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        layerCount = 0;
        tileSize = 16;
        cameraReset = false;
        volumeControl = null;
        // VolumeControl levels run from 0 to 100, so 100 starts at full volume.
        volume = 100;
        volumeDirty = false;
        autoLowerVolume = false;
        hasSave = false;
        dialogProgress = null;
        battleFlash = false;
        randomBattle = true;
        altMode = true;
        flashTick = 0;
        actorLinks = null;
        scriptedBattle = false;
        shopScreen = null;
        forgeScreen = null;
        chestLoot = null;
        chestId = 0;
        rewardIndex = 0;
        sceneFlags = null;
        bonusFlags = null;
        cueTable = null;
        clockTick = 0;
        messageWaitsForKey = false;
        spotlight = false;
        cutsceneActive = false;
        // -1 on both axes lies outside any row or column index.
        spotlightTypeA = -1;
        spotlightTypeB = -1;
        waiting = false;
        waitLimit = 0;
        cueRunning = false;
        activeCueType = 0;
        skipAdvance = false;
        stepEventEnabled = false;
        scriptRunning = false;
        cueStep = 0;
        cameraFollowing = false;
        cameraTargetCol = 0;
        cameraTargetRow = 0;
        // 52 entries, indices 0 to 51. "村民" appears at both 19 and 48, so look names up by index
        // only.
        characterNames = new String[]{
                "李天放", "阎小玉", "刘若雨", "刘邦", "牛头", "马面", "阎王", "项羽", "虞姬", "范增", "张良", "蚩尤之魂",
                "学生甲", "学生乙", "小孩", "司机", "老者", "小混混", "小二", "村民", "秦军将领", "秦二世", "刘邦父",
                "小倩", "小虎子", "王大妈", "泰拳五虎", "泰拳四虎", "泰拳三虎", "泰拳二虎", "泰拳大虎", "锻造大师", "药品老板",
                "防具老板", "武器老板", "黑市商人", "妇女", "老太太", "王大叔", "宁采臣", "酒鬼", "老人", "武林宗师",
                "帮助", "牛头马面", "学生一起", "士兵", "书信", "村民", "???", "灵尊", "千年树妖"
        };
        hintText = null;
        noticeText = null;
        pageIndex = 0;
        cursorSel = 0;
        textLines = null;
        pendingMessage = null;
        animStep = 0;
        transitionRunning = false;
        chapter = 0;
        cgImage = null;
        transitionArgs = new int[3];
        cgSprite = null;
        letterboxHeight = 0;
        storyIndex = 0;
        choiceMenuId = 0;
        promptIndex = 0;
        menuOptions = null;
        menuTitle = null;
        quests = null;
        questStates = new int[][]{
                {0, 1, 0},
                {0, 4, 0},
                {0, 4, 0},
                {0, 11, 0},
                {0, 13, 0},
                {0, 15, 0},
        };
        questRecords = null;

        // getWidth() and getHeight() report the full-screen area only after this call. It runs
        // before the first scene and before the game thread starts.
        setFullScreenMode(true);

        // The parameter is stored only here; this.app is null until this line.
        this.app = app;

        // Measured with a CJK character because every menu and name string is Chinese. Font and
        // charWidth are static, so each new canvas overwrites the values for all users.
        charWidth = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('笑');

        leftKeyIcon = ImageLoader.loadImage("/ui/k6.png");
        rightKeyIcon = ImageLoader.loadImage("/ui/k7.png");

        // Replaces the 0 assigned earlier in this constructor, so the game thread first sees 1.
        lastDirection = 1;

        bonusFlags = new boolean[4];
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = false;
        }

        // The first scene is set before the thread exists. Thread.start() makes these writes
        // visible to run(), so keep this call ahead of it.
        setScene(SCENE_INTRO);

        gameThread = new Thread(this);
        // Started last, so run() begins only after every field above is set. Anything assigned
        // after start() could be read by the game thread before it is written.
        gameThread.start();
    }


    /**
     * Replaces gameData with a new HeroEquipment, dropping whatever the previous one held.
     */
    private void initDataStore() {
        gameData = new HeroEquipment();
    }


    /**
     * The static image arrays outlive any single canvas. Nulling them here is what lets their
     * images be collected; otherwise they stay reachable as long as the class is loaded.
     */
    private void releaseResources() {

        releaseAll();

        borderImages = null;
        mapBuffer = null;
        scrollBuffer = null;
        menuImages = null;
        mapTiles = null;
        cloudImage = null;
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        // While the pause screen is up, the return skips everything else: the state screen, the
        // overlay, the soft key images and the blanking below.
        if (suspended) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("游戏暂停", 120, 160, 17);
            g.drawString("5键继续", 120, 290, 17);
            return;
        }

        Backdrop backdrop;
        switch (sceneId) {
            case SCENE_INTRO:
                backdrop = this.introBackdrop;
                g.setColor(0);
                g.fillRect(0, 0, 240, backdrop.height);
                // Layouts 0 and 1 draw the same pages with different column positions (x 50, 120,
                // 190 against 35, 88, 139). For page 2 they also use a different frame threshold
                // (14 against 9).
                if (backdrop.layout == 0) {
                    switch (backdrop.page) {
                        case 0:
                            g.drawImage(backdrop.images[0], backdrop.width / 2, backdrop.height / 2, 17);
                            g.drawImage(backdrop.images[1], backdrop.width / 2 + 15, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 - backdrop.images[1].getHeight() - 10, 17);
                            break;
                        case 1:
                            g.drawImage(backdrop.images[0], backdrop.width / 2, backdrop.height / 2, 17);
                            g.drawImage(backdrop.images[1], backdrop.width / 2 + 15, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 - backdrop.images[1].getHeight() - 10, 17);
                            g.drawImage(backdrop.images[2], backdrop.width / 2, backdrop.height - backdrop.images[2].getHeight(), 17);
                            g.drawImage(backdrop.images[3], 0, backdrop.height - backdrop.images[3].getHeight(), 0);
                            g.drawImage(backdrop.images[4], backdrop.width - backdrop.images[4].getWidth(), backdrop.height - backdrop.images[4].getHeight(), 0);
                            break;
                        case 2:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            // Before frame 14 the three figures sit at their normal height; from
                            // then on they are drawn 15 pixels lower.
                            if (backdrop.frame < 14) {
                                g.drawImage(backdrop.images[0], 50, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                                g.drawImage(backdrop.images[6], 120, backdrop.height / 2 - backdrop.images[6].getHeight() / 2 - 4, 17);
                                g.drawImage(backdrop.images[7], 190, backdrop.height / 2 - backdrop.images[7].getHeight() / 2 - 4, 17);
                                break;
                            } else {
                                g.drawImage(backdrop.images[0], 50, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 + 15, 17);
                                g.drawImage(backdrop.images[6], 120, backdrop.height / 2 - backdrop.images[6].getHeight() / 2 - 4 + 15, 17);
                                g.drawImage(backdrop.images[7], 190, backdrop.height / 2 - backdrop.images[7].getHeight() / 2 - 4 + 15, 17);
                                break;
                            }
                        case 3:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            // frame % 3 cycles through images 8, 9 and 10. Example: frame 7
                            // selects images[9].
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 50, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 120, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 190, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 4:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 50, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            // Only frame values above 0 keep this figure at normal height. Frame 0
                            // or below drops it by 15 pixels.
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[0], 120, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[0], 120, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 + 15, 17);
                            }
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 190, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 5:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[12], 50, backdrop.height / 2 - backdrop.images[12].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[12], 50, backdrop.height / 2 - backdrop.images[12].getHeight() / 2 + 15, 17);
                            }
                            g.drawImage(backdrop.images[0], 120, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 190, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 6:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[12], 50, backdrop.height / 2 - backdrop.images[12].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[0], 120, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[13], 190, backdrop.height / 2 - backdrop.images[13].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[13], 190, backdrop.height / 2 - backdrop.images[13].getHeight() / 2 + 15, 17);
                            }
                            break;
                    }
                }
                if (backdrop.layout == 1) {
                    switch (backdrop.page) {
                        case 0:
                            g.drawImage(backdrop.images[0], backdrop.width / 2, backdrop.height / 2 - 23, 17);
                            g.drawImage(backdrop.images[1], backdrop.width / 2, 0, 17);
                            break;
                        case 1:
                            g.drawImage(backdrop.images[0], backdrop.width / 2, backdrop.height / 2 - 23, 17);
                            g.drawImage(backdrop.images[1], backdrop.width / 2, 0, 17);
                            g.drawImage(backdrop.images[2], backdrop.width / 2, backdrop.height - backdrop.images[2].getHeight(), 17);
                            g.drawImage(backdrop.images[3], 0, backdrop.height - backdrop.images[3].getHeight(), 0);
                            g.drawImage(backdrop.images[4], backdrop.width - backdrop.images[4].getWidth(), backdrop.height - backdrop.images[4].getHeight(), 0);
                            break;
                        case 2:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            // Layout 1 lowers the figures from frame 9 instead of 14.
                            if (backdrop.frame < 9) {
                                g.drawImage(backdrop.images[0], 35, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                                g.drawImage(backdrop.images[6], 88, backdrop.height / 2 - backdrop.images[6].getHeight() / 2 - 4, 17);
                                g.drawImage(backdrop.images[7], 139, backdrop.height / 2 - backdrop.images[7].getHeight() / 2 - 4, 17);
                                break;
                            } else {
                                g.drawImage(backdrop.images[0], 35, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 + 15, 17);
                                g.drawImage(backdrop.images[6], 88, backdrop.height / 2 - backdrop.images[6].getHeight() / 2 - 4 + 15, 17);
                                g.drawImage(backdrop.images[7], 139, backdrop.height / 2 - backdrop.images[7].getHeight() / 2 - 4 + 15, 17);
                                break;
                            }
                        case 3:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 35, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 88, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 139, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 4:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 35, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[0], 88, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[0], 88, backdrop.height / 2 - backdrop.images[0].getHeight() / 2 + 15, 17);
                            }
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 139, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 5:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[12], 35, backdrop.height / 2 - backdrop.images[12].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[12], 35, backdrop.height / 2 - backdrop.images[12].getHeight() / 2 + 15, 17);
                            }
                            g.drawImage(backdrop.images[0], 88, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[8 + backdrop.frame % 3], 139, backdrop.height / 2 - backdrop.images[8 + backdrop.frame % 3].getHeight() / 2, 17);
                            break;
                        case 6:
                            g.drawImage(backdrop.images[5], backdrop.width / 2, backdrop.height / 2 - backdrop.images[5].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[12], 35, backdrop.height / 2 - backdrop.images[12].getHeight() / 2, 17);
                            g.drawImage(backdrop.images[0], 88, backdrop.height / 2 - backdrop.images[0].getHeight() / 2, 17);
                            if (backdrop.frame > 0) {
                                g.drawImage(backdrop.images[13], 139, backdrop.height / 2 - backdrop.images[13].getHeight() / 2, 17);
                            } else {
                                g.drawImage(backdrop.images[13], 139, backdrop.height / 2 - backdrop.images[13].getHeight() / 2 + 15, 17);
                            }
                            break;
                    }
                }
                break;
            case SCENE_MUSIC_PROMPT:
                String question = "开启音乐吗？";
                String hint = "（关闭音乐游戏更加流畅）";
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(question, 120, 149, 17);
                g.drawString(hint, 120, 171, 17);
                g.setColor(16777215);
                // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, so these labels sit in the
                // bottom corners above the soft keys.
                g.drawString("是", 0, 320, 36);
                g.drawString("否", 240, 320, 40);
                break;
            case SCENE_LOAD_MENU:
            case GAME_OVER:
            case SCENE_LOAD_MAP:
            case SCENE_LOAD_STORY:
            case SCENE_PRELOAD_BATTLE_ASSETS:
                drawProgress(g);
                break;
            case SCENE_MAIN_MENU:
                if (currentScene == SUB_MENU_LIST) {
                    g.drawImage(menuImages[0], 0, 0, 0);
                    // Both arrows are placed from the width of MAIN_MENU[1], not the selected item, so
                    // they stay put as the selection changes. cueTicks % 2 shifts each one outward by
                    // a pixel on alternate ticks.
                    g.drawImage(menuImages[1], (240 - font.stringWidth(OptionMenu.MAIN_MENU[1])) / 2 - cueTicks % 2 - 17, 292, 0);
                    g.drawImage(menuImages[2], (240 + font.stringWidth(OptionMenu.MAIN_MENU[1])) / 2 + cueTicks % 2 + 10, 292, 0);
                    ImageLoader.drawOutlinedText(g, OptionMenu.MAIN_MENU[this.mainMenuIndex], 120, 290, -1, 13435085, 17);
                    if (this.mainMenuIndex == 4) {
                        g.setColor(16711680);
                        // Item 4 is drawn a second time in plain red over the text that
                        // drawOutlinedText drew.
                        g.drawString(OptionMenu.MAIN_MENU[this.mainMenuIndex], 120, 290, 17);
                    }
                    // A exitPromptStep above 0 puts a dialog over the menu. exitPromptStep - 1 picks which one:
                    // 0 for the exit confirmation, 1 for the frameImage panel.
                    if (this.exitPromptStep > 0) {
                        Image panelImage = this.frameImage;
                        int dialog = this.exitPromptStep - 1;
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        if (dialog == 0) {
                            g.setColor(-1);
                            g.drawString("确定退出", 120, 149, 17);
                            g.setColor(16711680);
                            // In this dialog the left corner label is "否" and the right one "是",
                            // the reverse of the music prompt in state 1. Key handling has to
                            // match each layout.
                            g.drawString("否", 0, 320, 36);
                            g.setColor(65280);
                            g.drawString("是", 240, 320, 40);
                        }
                        if (dialog == 1) {
                            g.drawImage(panelImage, 120, 160 - panelImage.getHeight() / 2, 17);
                            g.setColor(65280);
                            g.drawString("确定", 0, 320, 36);
                            g.setColor(16711680);
                            g.drawString("退出", 240, 320, 40);
                        }
                    }
                }
                if (currentScene == 1) {
                    this.drawHelpScreen(g);
                }
                if (currentScene == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawBackground(g, 0, 0, 240, 320, 16098334);
                    g.setColor(2820611);
                    g.drawString("关于", 120, 10, 17);
                    if (this.aboutLines != null) {
                        // full pages show linesPerPage lines, the last page only the remainder
                        if (this.aboutPage < this.aboutLines.length / this.linesPerPage) {
                            for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0 + this.aboutPage * this.linesPerPage + this.linesPerPage; i++) {
                                // Lines sit 22 pixels apart from y 32, counted from the first line
                                // of the current page.
                                g.drawString(this.aboutLines[i], 10, 32 + (i - this.aboutPage * this.linesPerPage) * 22, 0);
                            }
                        } else {
                            for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0 + this.aboutPage * this.linesPerPage + this.aboutLines.length % this.linesPerPage; i++) {
                                g.drawString(this.aboutLines[i], 10, 32 + (i - this.aboutPage * this.linesPerPage) * 22, 0);
                            }
                        }
                    }
                    if (this.canScrollAbout) {
                        g.setColor(16777215);
                        g.drawString("翻页", 10, 298, 0);
                    }
                    g.setColor(16777215);
                    g.drawString("返回", 230, 298, 24);
                }
                if (currentScene == 3) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawBackground(g, 0, 0, 240, 320, 16772290);
                    g.setColor(2820611);
                    if (this.musicOn) {
                        g.drawString(new StringBuffer(String.valueOf(OptionMenu.SETTINGS_MENU[0])).append("开").toString(), 120, 60, 17);
                    } else {
                        g.drawString(new StringBuffer(String.valueOf(OptionMenu.SETTINGS_MENU[0])).append("关").toString(), 120, 60, 17);
                    }
                    g.setColor(2820611);
                    g.drawString("音量", 120, 138, 17);
                    g.drawRect(80, 160, 80, 20);
                    g.setColor(16711680);
                    // The clip width scales the bar by volume out of 100. Example: volume 50 gives
                    // 78 * 50 / 100 = 39 pixels of the 78-pixel interior.
                    g.setClip(81, 161, 78 * this.volume / 100, 18);
                    g.fillRect(81, 161, 78, 18);
                }
                break;
            case 8:
                paintMap(g);
                break;
            case SCENE_TEXT_SHOW:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 30, 240, 260);
                // As storyTimer grows, storyImage moves up. The clip keeps it within the band from
                // y 30 to y 290.
                g.drawImage(this.storyImage, 0, 280 - this.storyTimer, 0);
                ImageLoader.resetClip(g);
                g.setColor(16711680);
                // cueTicks / 4 % 2 makes the prompt blink: shown for 4 ticks, hidden for the next 4.
                if (cueTicks / 4 % 2 == 0) {
                    g.drawString("按0键跳过", 120, 298, 17);
                }
                break;
            case SCENE_BATTLE:
                battle.paint(g);
                break;
            case 47:
                drawProgress(g);
                break;
        }
        ImageLoader.resetClip(g);
        // Soft key images are left out when currentScene is 12. Otherwise they sit 4 pixels in from
        // the bottom corners.
        if (currentScene != 12) {
            if (leftKeyImage != null) {
                g.drawImage(leftKeyImage, 4, 320 - leftKeyImage.getHeight() - 4, 0);
            }
            if (rightKeyImage != null) {
                g.drawImage(rightKeyImage, 240 - rightKeyImage.getWidth() - 4, 320 - rightKeyImage.getHeight() - 4, 0);
            }
        }
        // covers the whole screen in black, except in the progress states
        if (screenBlank && (sceneId != SCENE_LOAD_MAP) && (sceneId != SCENE_LOAD_MENU) && (sceneId != SCENE_LOAD_STORY) && (sceneId != SCENE_PRELOAD_BATTLE_ASSETS) && (sceneId != GAME_OVER)) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    private void loadGameTables() {
        int i;
        // Each row of num is keyed by its first column. Tables are loaded and refreshed once per
        // row, and rebuildSlots runs once after all rows.
        for (i = 0; i < this.gameData.slotState.length; ++i) {
            this.gameData.loadTables(this.gameData.slotState[i][0]);
            this.gameData.refreshSkills(this.gameData.slotState[i][0]);
        }
        this.gameData.rebuildSlots();
        ChannelTable channelTable;
        (channelTable = this.gameData.table).equipment = null;
        if (channelTable.equipmentRows != null) {
            channelTable.equipment = new Channel[channelTable.equipmentRows.length];

            for (i = 0; i < channelTable.equipment.length; ++i) {
                // Each Channel takes the first three columns of its row.
                channelTable.equipment[i] = new Channel(channelTable.equipmentRows[i][0], channelTable.equipmentRows[i][1], channelTable.equipmentRows[i][2]);
            }
        }

        // This runs whether or not rows was null.
        this.gameData.table.buildChannels();
    }

    private void animateSprites() {
        // Sprites move only on maps 3 and 4. Any other currentMap leaves particles untouched.
        if (this.currentMap == 3 || this.currentMap == 4) {
            for (int i = 0; i < particleCount; ++i) {
                // Only sprites of kind 4 or 5 pass this test, so of the branches below only the
                // kind 4 and kind 5 ones take effect here.
                if (this.particles[i] != null && (this.particles[i].kind == 4 || this.particles[i].kind == 5)) {
                    Effect2 sprite = this.particles[i];
                    // mapWidth * tileWidth is the horizontal extent the sprites wrap across, the same range
                    // spawnSprites draws startX from.
                    int mapPixelWidth = this.mapWidth * this.tileWidth;
                    if (sprite.kind == 0 || sprite.kind == 1) {
                        sprite.speed = ImageLoader.randomBelow(2);
                        sprite.x += sprite.speed;
                        sprite.y = sprite.y;
                        if (sprite.y > mapPixelWidth) {
                            sprite.y = -ImageLoader.randomRange(1, 10);
                        }
                    }

                    if (sprite.kind == 2 || sprite.kind == 3) {
                        sprite.y = sprite.y;
                        if (sprite.y < 0) {
                            sprite.y = ImageLoader.randomRange(mapPixelWidth - 10, mapPixelWidth);
                        }
                    }

                    if (sprite.kind == 4) {
                        sprite.x += sprite.speed;
                        // Kind 4 drifts right and restarts at x 0 with a new speed once it is more
                        // than half its image width past the right edge. Example: mapPixelWidth 240 with
                        // a 40-pixel image wraps when x exceeds 260.
                        if (sprite.x > mapPixelWidth + sprite.image.getWidth() / 2) {
                            sprite.x = 0;
                            sprite.speed = ImageLoader.randomRange(1, 2);
                        }
                    }

                    if (sprite.kind == 5) {
                        sprite.x -= sprite.speed;
                        // Kind 5 is the mirror case: it drifts left and reappears at mapPixelWidth once
                        // half its image has passed x 0.
                        if (sprite.x < 0 - sprite.image.getWidth() / 2) {
                            sprite.x = mapPixelWidth;
                            sprite.speed = ImageLoader.randomRange(1, 2);
                        }
                    }
                }
            }
        }
    }

    private void clearSprites() {
        // Empties every slot and resets particleCount, so the next spawnSprites fills from index 0.
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = null;
        }

        particleCount = 0;
    }

    private void spawnSprites() {
        if (this.currentMap == 3 || this.currentMap == 4) {
            for (int i = 0; i < 3; ++i) {
                int kind = ImageLoader.randomRange(4, 5);
                int startX = ImageLoader.randomRange(0, this.mapWidth * this.tileWidth);
                // Each of the three sprites gets its own horizontal band, centred at one sixth,
                // three sixths and five sixths of mapHeight * tileWidth. Example: mapHeight 20 and tileWidth 16 give
                // 320, so startY is 53, 159 and 266. This holds only if particleCount is 0 on entry, as
                // clearSprites leaves it. Otherwise the bands shift and particles needs room past
                // index particleCount + 2.
                int startY = particleCount * this.mapHeight * this.tileWidth / 3 + this.mapHeight * this.tileWidth / 6;
                int speed = ImageLoader.randomRange(1, 2);
                Effect2 sprite;
                (sprite = new Effect2(kind, speed, cloudImage)).x = startX;
                sprite.y = startY;
                this.particles[particleCount] = sprite;
                // particleCount is also the count of live sprites that animateSprites walks. It is static,
                // so all instances share it.
                particleCount += 1;
            }

        }
    }

    /**
     * This draws one frame in a fixed layer order: map, effects, actors sorted by depth, icons,
     * particles, scene overlays, letterbox, dialog, cutscene, transition and flash. Any exception
     * is printed, ends the frame early, and does not reach the caller.
     */
    private void paintMap(Graphics g) {
        try {
            g.setColor(0);
            // The whole 240x320 screen is cleared, because the map buffer does not cover areas
            // outside the map.
            g.fillRect(0, 0, 240, 320);
            if (this.cameraReset) {
                // redraw every visible tile of every layer into the map buffer
                for (int layer = 0; layer < this.tileLayerCount; layer++) {
                    final Image tileset = this.tilesetImage;
                    // This converts the negated camera offset to a tile. Example: camX -70 and
                    // tileSize 16 give startX 4. Integer division truncates toward zero.
                    final int startX = -this.camX / this.tileSize;
                    final int startY = -this.camY / this.tileSize;
                    // One extra tile in each direction covers the partly visible tile when the
                    // camera is not tile-aligned.
                    final int endX = startX + this.viewTilesX + 1;
                    final int endY = startY + this.viewTilesY + 1;
                    // Tiles are numbered row by row across the tileset. Example: a 128 px wide
                    // tileset with 16 px tiles has 8 per row. Tile 19 is then taken from srcX 48
                    // and srcY 32.
                    final int tilesPerRow = this.tilesetImage.getWidth() / this.tileSize;
                    for (int y = startY; y < endY; ++y) {
                        final int dstY = (y - startY) * this.tileSize;
                        if (y >= 0 && y < this.mapHeight) {
                            for (int x = startX; x < endX; ++x) {
                                if (x >= 0 && x < this.mapWidth) {
                                    final int dstX = (x - startX) * this.tileSize;
                                    final byte tileIdx = this.layers[layer][x][y];
                                    final byte flip = this.tileFlips[layer][x][y];
                                    if (tileIdx >= 0) {
                                        // The clip limits drawing to one cell. The whole tileset
                                        // is drawn offset so that only the wanted tile lands
                                        // inside the clip.
                                        this.offscreenGraphics.setClip(dstX, dstY, this.tileWidth, this.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * this.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * this.tileSize;
                                        // For 1 the source row is measured from the bottom edge,
                                        // for 2 the column from the right edge, and for 3 both.
                                        // This matches an tileset drawn mirrored on that axis.
                                        // Example: tileset height 64, srcY 32 and tileSize 16
                                        // place the tile 16 px from the bottom.
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, tileset, (byte) 1, dstX - srcX, dstY - (tileset.getHeight() - srcY - this.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, tileset, (byte) 2, dstX - (tileset.getWidth() - srcX - this.tileSize), dstY - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, tileset, (byte) 3, dstX - (tileset.getWidth() - srcX - this.tileSize), dstY - (tileset.getHeight() - srcY - this.tileSize));
                                        } else {
                                            this.offscreenGraphics.drawImage(tileset, dstX - srcX, dstY - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The buffer's origin tile is recorded so the incremental path knows where it
                    // starts.
                    this.lastTileX = startX;
                    this.lastTileY = startY;
                }
                // Later frames take the one-tile scroll path until the flag is set again.
                this.cameraReset = false;
            } else {
                // the camera moved by a tile: shift the buffer and draw only the new column or row
                final int startX = -this.camX / this.tileSize;
                final int startY = -this.camY / this.tileSize;
                final int viewW = this.viewTilesX + 1;
                final int viewH = this.viewTilesY + 1;
                final int endY = startY + viewH - 1;
                final int endX = startX + viewW - 1;
                final int tilesPerRow = this.tilesetImage.getWidth() / this.tileSize;
                // The last tile draw left a one-cell clip. The shift copies need the whole buffer.
                this.offscreenGraphics.setClip(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
                // Only one branch of this chain runs per frame, and each shifts the buffer by
                // exactly one tile. This relies on the camera moving at most one tile between
                // frames unless cameraReset is set. A horizontal move wins over a vertical one.
                // lastTileY is left unchanged, so the vertical shift is done on a later frame.
                if (this.lastTileX < startX) {
                    for (int h = this.viewTilesY; h >= 0; --h) {
                        final int bgY = h * this.tileWidth;
                        // The view moved one tile right, so each row is shifted left by one tile.
                        // Each row goes through scrollBuffer so source and destination are never
                        // the same image. The fill clears scrollBuffer first, so the uncovered
                        // right edge starts blank.
                        this.bufferGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                        this.bufferGraphics.drawImage(this.mapBuffer, -this.tileWidth, -bgY, 0);
                        this.offscreenGraphics.drawImage(this.scrollBuffer, 0, bgY, 0);
                    }
                    for (int layer = 0; layer < this.tileLayerCount; ++layer) {
                        // The new column endX lands at buffer x viewTilesX * tileSize. Outside the
                        // map it is not drawn, and the blank strip from the shift remains.
                        if (endX >= 0 && endX < this.mapWidth) {
                            for (int y = startY; y < startY + viewH; ++y) {
                                if (y >= 0 && y < this.mapHeight) {
                                    final int dstY = (y - startY) * this.tileSize;
                                    final int dstX = (endX - startX) * this.tileSize;
                                    final byte tileIdx = this.layers[layer][endX][y];
                                    final byte flip = this.tileFlips[layer][endX][y];
                                    if (tileIdx >= 0) {
                                        this.offscreenGraphics.setClip(dstX, dstY, this.tileWidth, this.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * this.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * this.tileSize;
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 1, dstX - srcX, dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 2, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 3, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else {
                                            this.offscreenGraphics.drawImage(this.tilesetImage, dstX - srcX, dstY - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only lastTileX is updated. A pending vertical move is handled on a following
                    // frame.
                    this.lastTileX = startX;
                } else if (this.lastTileX > startX) {
                    for (int h = this.viewTilesY; h >= 0; --h) {
                        this.bufferGraphics.drawImage(this.mapBuffer, 0, -(h * this.tileSize), 0);
                        this.offscreenGraphics.drawImage(this.scrollBuffer, this.tileWidth, h * this.tileSize, 0);
                    }
                    for (int layer = 0; layer < this.tileLayerCount; ++layer) {
                        if (startX >= 0 && startX < this.mapWidth) {
                            for (int y = startY; y < startY + viewH; ++y) {
                                if (y >= 0 && y < this.mapHeight) {
                                    final int dstY = (y - startY) * this.tileSize;
                                    final byte tileIdx = this.layers[layer][startX][y];
                                    final byte flip = this.tileFlips[layer][startX][y];
                                    if (tileIdx >= 0) {
                                        this.offscreenGraphics.setClip(0, dstY, this.tileWidth, this.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * this.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * this.tileSize;
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 1, 0 - srcX, dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 2, 0 - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 3, 0 - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else {
                                            this.offscreenGraphics.drawImage(this.tilesetImage, 0 - srcX, dstY - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.lastTileX = startX;
                } else if (this.lastTileY < startY) {
                    for (int h = 1; h <= this.viewTilesY; ++h) {
                        this.bufferGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                        this.bufferGraphics.drawImage(this.mapBuffer, 0, -h * this.tileHeight, 0);
                        this.offscreenGraphics.drawImage(this.scrollBuffer, 0, (h - 1) * this.tileHeight, 0);
                    }
                    for (int layer = 0; layer < this.tileLayerCount; ++layer) {
                        if (endY >= 0 && endY < this.mapHeight) {
                            for (int x = startX; x < startX + viewW; ++x) {
                                if (x >= 0 && x < this.mapWidth) {
                                    final int dstY = (endY - startY) * this.tileSize;
                                    final int dstX = (x - startX) * this.tileSize;
                                    final byte tileIdx = this.layers[layer][x][endY];
                                    final byte flip = this.tileFlips[layer][x][endY];
                                    if (tileIdx >= 0) {
                                        this.offscreenGraphics.setClip(dstX, dstY, this.tileWidth, this.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * this.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * this.tileSize;
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 1, dstX - srcX, dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 2, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 3, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), dstY - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else {
                                            this.offscreenGraphics.drawImage(this.tilesetImage, dstX - srcX, dstY - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.lastTileY = startY;
                } else if (this.lastTileY > startY) {
                    // Moving up shifts every row down by one tile. h runs downward so each row is
                    // moved before the row above lands on it. The new top row startY is drawn at
                    // buffer y 0.
                    for (int h = this.viewTilesY; h >= 0; --h) {
                        this.bufferGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                        this.bufferGraphics.drawImage(this.mapBuffer, 0, -(h * this.tileSize), 0);
                        this.offscreenGraphics.drawImage(this.scrollBuffer, 0, (h + 1) * this.tileSize, 0);
                    }
                    for (int layer = 0; layer < this.tileLayerCount; ++layer) {
                        if (startY >= 0 && startY < this.mapHeight) {
                            for (int x = startX; x < startX + viewW; ++x) {
                                if (x >= 0 && x < this.mapWidth) {
                                    final int dstX = (x - startX) * this.tileSize;
                                    final byte tileIdx = this.layers[layer][x][startY];
                                    final byte flip = this.tileFlips[layer][x][startY];
                                    if (tileIdx >= 0) {
                                        this.offscreenGraphics.setClip(dstX, 0, this.tileWidth, this.tileHeight);
                                        final int srcX = tileIdx % tilesPerRow * this.tileSize;
                                        final int srcY = tileIdx / tilesPerRow * this.tileSize;
                                        if (flip == 1) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 1, dstX - srcX, 0 - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else if (flip == 2) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 2, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), 0 - srcY);
                                        } else if (flip == 3) {
                                            ImageLoader.drawTransformed(this.offscreenGraphics, this.tilesetImage, (byte) 3, dstX - (this.tilesetImage.getWidth() - srcX - this.tileSize), 0 - (this.tilesetImage.getHeight() - srcY - this.tileSize));
                                        } else {
                                            this.offscreenGraphics.drawImage(this.tilesetImage, dstX - srcX, 0 - srcY, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.lastTileY = startY;
                }
            }
            // This is the sub-tile remainder of the camera, because the buffer is only rebuilt in
            // whole tiles. Example: camX -70 with tileSize 16 gives -camX/16 = 4, so bufferX = -70
            // + 64 = -6, and the buffer is drawn 6 px left.
            final int bufferX = camX + -camX / tileSize * tileSize;
            final int bufferY = camY + -camY / tileSize * tileSize;
            g.drawImage(mapBuffer, bufferX, bufferY, 0);
            ImageLoader.resetClip(g);

            // effects must hold at least effectCount entries. Null slots are skipped.
            for (int i = 0; i < effectCount; ++i) {
                if (effects[i] != null) {
                    final Effect effect = effects[i];
                    // When currentMap is 70, every effect is drawn without culling. Otherwise the
                    // effect's centre plus or minus size/2 is tested against the 240x320 view in
                    // map coordinates.
                    final boolean inView = currentMap == 70 || (effect.x + effect.size / 2 > -camX && effect.y + effect.size / 2 > -camY
                            && effect.x - effect.size / 2 < -camX + 240 && effect.y - effect.size / 2 < -camY + 320);
                    if (inView && effects[i].active) {
                        final Effect shown = effects[i];
                        if (shown.active) {
                            shown.sprite.draw(g, shown.x + camX, shown.y + camY);
                        }
                    }
                }
            }

            int visibleCount = 0;
            final int[] order = new int[actorCount];
            final int[] depth = new int[actorCount];
            // actors must hold at least actorCount entries. order and depth are compacted so their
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
                // Actors of type 63 are hidden while scriptRunning is set.
                if (actors[order[n]] != null && actors[order[n]].visible && (!scriptRunning || actors[order[n]].type != 63)) {
                    // When riding is set, slot 0 is not drawn here. It is drawn after
                    // the loop through rideSprite, on top of everything.
                    if (order[n] == 0) {
                        if (!riding) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                    } else if (order[n] != 0 && order[n] <= gameData.activeIds.length - partyOffset) {
                        // party members are not drawn on the map
                        if (gameData.activeIds[order[n]] != 0) {
                        }
                    } else if (actors[order[n]].type != 88) {
                        // Type 88 actors are never drawn in this loop.
                        actors[order[n]].draw(g, camX, camY);
                    }

                    // Together these conditions reduce to an enabled actor with type 5..62. The
                    // 64, 65, 68 and 127 tests are already excluded by the 1..63 range.
                    if (actors[order[n]].type != 63 && actors[order[n]].type != 64 && actors[order[n]].type != 68 && actors[order[n]].type != 1 && actors[order[n]].type != 2 && actors[order[n]].type != 3 && actors[order[n]].type != 4 && actors[order[n]].type != 65 && actors[order[n]].type != 127 && actors[order[n]].type > 0 && actors[order[n]].type <= 63 && actors[order[n]].visible) {
                        // touchedId is 1-based into characterNames: the touched actor shows its
                        // own name (a touched chest or chaser has none, and 0 draws no panel).
                        if (player.touchedId == actors[order[n]].type) {
                            int unitIndex;
                            // An actor with a unit entry shows its icon and name only while that
                            // unit is not defeated. An actor without a unit entry always shows
                            // them.
                            if ((unitIndex = findOpenQuest(actors[order[n]].type)) != -1) {
                                if (!quests[unitIndex].done) {
                                    actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                                    // The panel spans x 75..165. The name is centred on x 120 with
                                    // anchor 17, which is TOP|HCENTER.
                                    ImageLoader.drawTiledPanel(g, panelTiles, 16639936, 75, 0, 90, 30);
                                    ImageLoader.drawOutlinedText(g, characterNames[player.touchedId - 1], 120, 3, 5265275, 16777215, 17);
                                }
                            } else {
                                actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                                ImageLoader.drawTiledPanel(g, panelTiles, 16639936, 75, 0, 90, 30);
                                ImageLoader.drawOutlinedText(g, characterNames[player.touchedId - 1], 120, 3, 5265275, 16777215, 17);
                            }
                        }
                    } else {
                        int unitIndex;
                        // The icon is 6 for an active unit and 7 otherwise. It is skipped here for
                        // highlighted or flagged actors, which get their icon further down.
                        if (!actors[order[n]].locked && !actors[order[n]].touched && (unitIndex = findOpenQuest(actors[order[n]].type)) != -1 && !quests[unitIndex].done) {
                            if (quests[unitIndex].active) {
                                actors[order[n]].setIcon(6);
                            } else {
                                actors[order[n]].setIcon(7);
                            }
                            actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                        }
                    }

                    // Type 65 draws its icon 15 px above the actor instead of 35.
                    if (actors[order[n]].type == 65 && actors[order[n]].visible) {
                        actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 15);
                    }

                    if (actors[order[n]].locked || actors[order[n]].touched) {
                        actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                    }
                }
            }

            // The transformed player is drawn after all sorted actors, so it is on top regardless
            // of y. Its cue icon sits 16 px higher than the others.
            if (riding) {
                rideSprite.draw(g, camX + actors[0].x, camY + actors[0].y);
                if (cueRunning && activeCueType == actors[0].type) {
                    actors[0].drawIcon(g, actors[0].x + camX, actors[0].y + camY - 35 - 16);
                }
            }

            // Everything drawn so far is blacked out. Only the spotlightTypeA and spotlightTypeB types and
            // highlighted icons are redrawn, and a value of 0 or below disables either slot.
            if (spotlight) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                for (int n = 0; n < visibleCount; ++n) {
                    if (actors[order[n]] != null && actors[order[n]].visible) {
                        if (spotlightTypeA > 0 && actors[order[n]].type == spotlightTypeA) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                        if (spotlightTypeB > 0 && actors[order[n]].type == spotlightTypeB) {
                            actors[order[n]].draw(g, camX, camY);
                        }
                        if (actors[order[n]].locked) {
                            actors[order[n]].drawIcon(g, actors[order[n]].x + camX, actors[order[n]].y + camY - 35);
                        }
                    }
                }
            }

            ImageLoader.resetClip(g);
            // The particle count comes from the static particleCount field, and particles must hold that
            // many entries. Types 0 to 3 are dots and rings centred on the particle, and types 4
            // and 5 are images centred the same way.
            for (int i = 0; i < particleCount; ++i) {
                if (particles[i] != null) {
                    final Effect2 particle = particles[i];
                    if (particle.kind == 0) {
                        g.setColor(16777215);
                        g.fillRect(particle.x + camX - 1, particle.y + camY - 1, 2, 2);
                    }
                    if (particle.kind == 1) {
                        g.setColor(16777215);
                        g.fillRect(particle.x + camX, particle.y + camY, 1, 1);
                    }
                    if (particle.kind == 2) {
                        g.setColor(11854331);
                        g.drawArc(particle.x + camX - 1, particle.y + camY - 1, 3, 3, 0, 360);
                    }
                    if (particle.kind == 3) {
                        g.setColor(11854331);
                        g.drawArc(particle.x + camX - 3, particle.y + camY - 3, 6, 6, 0, 360);
                    }
                    if (particle.kind == 4 || particle.kind == 5) {
                        g.drawImage(particle.image, particle.x + camX - particle.image.getWidth() / 2,
                                particle.y + camY - particle.image.getHeight() / 2, 0);
                    }
                }
            }

            // currentMap also serves as an index into locationNames. 0 and 70 show no label.
            if (!scriptRunning && currentMap != 0) {
                ImageLoader.resetClip(g);
                g.setColor(16777215);
                if (currentMap != 70) {
                    ImageLoader.drawOutlinedText(g, locationNames[currentMap], 2, 2, 0, 16777215, 0);
                }
            }

            if (currentScene == 17) {
                g.setClip(0, 0, 240, 320);
                drawDialogPanel(g, 0, 256, 240, 65);
                g.setColor(0);
                g.drawString(hintText, 60, 266, 0);
                g.drawString(noticeText, 60, 288, 0);
                // The selected option is drawn a second time in red over the black text.
                if (cursorSel == 0) {
                    g.setColor(16711680);
                    g.drawString(hintText, 60, 266, 0);
                }
                if (cursorSel == 1) {
                    g.setColor(16711680);
                    g.drawString(noticeText, 60, 288, 0);
                }
            }

            if (currentScene == 27) {
                ImageLoader.resetClip(g);
                // Each line takes 22 px plus 10 px padding. Example: 3 lines give 76.
                final int boxHeight = textLines.length * 22 + 10;
                // the box widens over the first frames before its text appears
                if (cueTicks <= 0) {
                    // The widths 60, 120, 180 and 200 all stay centred on x 120. The text appears
                    // only from cueTicks 3.
                    drawFrame(g, 90, 126, 60, boxHeight);
                } else if (cueTicks < 2) {
                    drawFrame(g, 60, 126, 120, boxHeight);
                } else if (cueTicks < 3) {
                    drawFrame(g, 30, 126, 180, boxHeight);
                } else {
                    drawFrame(g, 20, 126, 200, boxHeight);
                    g.setColor(0);
                    for (int i = 0; i < textLines.length; ++i) {
                        g.drawString(textLines[i], 120, 131 + i * 22, 17);
                    }
                }
            }

            if (currentScene == 13) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 22, 240, 276);
                final String[] lines = listLines;
                for (int i = 0; i < lines.length; ++i) {
                    g.setColor(16777215);
                    g.drawString(lines[i], 0, (320 - listHeight) / 2 + 10 + i * 22 + listScroll, 0);
                }
                ImageLoader.resetClip(g);
            }

            if (currentScene == 12) {
                statusScreen.paint(g);
            }

            if (currentScene == SUB_FORGE) {
                if (screenResult == 0) {
                    forgeScreen.draw(g);
                }
            }

            if (currentScene == SUB_SHOP) {
                if (screenResult == 0) {
                    shopScreen.draw(g);
                }
            }

            if (currentScene == 28) {
                // rewardIndex indexes messages directly and must stay below its length.
                final String message = chestLoot.messages[rewardIndex];
                ImageLoader.resetClip(g);
                ImageLoader.drawTiledPanel(g, panelTiles, 16639936, 5, 145, 230, 35);
                g.setColor(0);
                g.drawString(message, 120, 150, 17);
            }

            if (currentScene == 14) {
                if (menuMode == 0) {
                    // The shift binds looser than the minus, so this is (320 - height) / 2.
                    // Example: 4 items give 320 - 106 = 214, and the top is at 107. Buttons are 31
                    // px apart.
                    final int top = 320 - (menuItems.length * 31 - 18) >> 1;
                    g.drawImage(titleImage, 120, 160, 3);
                    for (int i = 0; i < menuItems.length; ++i) {
                        if (menuIndex == i) {
                            g.drawImage(menuButtons[3], 120, top + i * 31 - 3, 17);
                            // menuLabelRows needs an entry per menu item. The selected row uses
                            // source column 50 and the others use column 0, each 49x13.
                            ImageLoader.drawRegion(g, menuLabels, 95, top + i * 31, 50, menuLabelRows[i] * 13, 49, 13, 20);
                        } else {
                            g.drawImage(menuButtons[2], 120, top + i * 31 - 3, 17);
                            ImageLoader.drawRegion(g, menuLabels, 95, top + i * 31, 0, menuLabelRows[i] * 13, 49, 13, 20);
                        }
                    }
                }

                if (menuMode == 1) {
                    drawFrame(g, panelTiles, 20, 133, 200, 54, 16639936);
                    g.setColor(6573098);
                    if (musicOn) {
                        g.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, 17);
                    } else {
                        g.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, 17);
                    }
                } else if (menuMode == 2) {
                    // The shift applies to the whole difference, which centres recordPanel on the
                    // 240x320 screen.
                    final int boxX = 240 - recordPanel.getWidth() >> 1;
                    final int boxY = 320 - recordPanel.getHeight() >> 1;
                    g.drawImage(recordPanel, boxX, boxY, 20);
                    for (int i = 0; i < 2; ++i) {
                        if (confirmYes) {
                            // confirmImage holds 20x20 frames. Columns 0 and 60 are used when
                            // confirmYes is set, and columns 20 and 40 otherwise.
                            ImageLoader.drawRegion(g, confirmImage, boxX + 10, boxY + recordPanel.getWidth() - 10, 0, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g, confirmImage, boxX + recordPanel.getWidth() - 10, boxY + recordPanel.getWidth() - 10, 60, 0, 20, 20, 40);
                        } else {
                            ImageLoader.drawRegion(g, confirmImage, boxX + 10, boxY + recordPanel.getWidth() - 10, 20, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g, confirmImage, boxX + recordPanel.getWidth() - 10, boxY + recordPanel.getWidth() - 10, 40, 0, 20, 20, 40);
                        }
                    }
                    g.setColor(0);
                    g.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 160 - font.getHeight(), 17);
                    g.drawLine(boxX + 10, 162, boxX + recordPanel.getWidth() - 20, 162);
                } else if (menuMode == 3) {
                    final int boxX = 240 - recordPanel.getWidth() >> 1;
                    final int boxY = 320 - recordPanel.getHeight() >> 1;
                    g.drawImage(recordPanel, boxX, boxY, 20);
                    for (int i = 0; i < 2; ++i) {
                        if (confirmYes) {
                            ImageLoader.drawRegion(g, confirmImage, boxX + 10, boxY + recordPanel.getWidth() - 10, 0, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g, confirmImage, boxX + recordPanel.getWidth() - 10, boxY + recordPanel.getWidth() - 10, 60, 0, 20, 20, 40);
                        } else {
                            ImageLoader.drawRegion(g, confirmImage, boxX + 10, boxY + recordPanel.getWidth() - 10, 20, 0, 20, 20, 36);
                            ImageLoader.drawRegion(g, confirmImage, boxX + recordPanel.getWidth() - 10, boxY + recordPanel.getWidth() - 10, 40, 0, 20, 20, 40);
                        }
                    }
                    g.setColor(0);
                    g.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 160 - font.getHeight(), 17);
                    g.drawLine(boxX + 10, 162, boxX + recordPanel.getWidth() - 20, 162);
                } else if (menuMode == 4) {
                    drawFrame(g, panelTiles, 40, 80, 160, 160, 16639936);
                    // There is one row per active id, 28 px apart. The trailing label depends on
                    // whether indexOfSlot finds the id.
                    for (int i = 0; i < gameData.activeIds.length; ++i) {
                        if (indexOfSlot(gameData.activeIds[i]) != -1) {
                            drawItemRow(g, 50, 105 + i * 28, i, gameData.names[gameData.activeIds[i + 0]], iconStrip,
                                    0 + gameData.getWeaponType(gameData.activeIds[i + 0]), "\u6218\u6597");
                        } else {
                            drawItemRow(g, 50, 105 + i * 28, i, gameData.names[gameData.activeIds[i + 0]], iconStrip,
                                    0 + gameData.getWeaponType(gameData.activeIds[i + 0]), "\u5f85\u547d");
                        }
                    }

                    // fadeLevel grows by 30 per frame here and by 10 in the other notices. The cap
                    // is tested before adding, so it can exceed 136 for one frame, for example 130
                    // + 30 = 160, before it is clamped. The box is fadeLevel + 40 wide and centred
                    // on x 120.
                    if (partyNotice == 1) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 30;
                        }
                        final int boxWidth = fadeLevel + 40;
                        ImageLoader.resetClip(g);
                        drawFrame(g, panelTiles, 120 - boxWidth / 2, 145, boxWidth, 30, 16639936);
                        g.setColor(6573098);
                        g.drawString("\u961f\u4f0d\u4e0d\u80fd\u8d85\u8fc7\u4e09\u4eba", 120, 150, 17);
                    } else if (partyNotice == 2) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 10;
                        }
                        ImageLoader.resetClip(g);
                        drawFrame(g, panelTiles, 32, 145, 176, 30, 16639936);
                        g.setColor(6573098);
                        g.drawString("\u4e3b\u89d2\u4e0d\u80fd\u79bb\u961f", 120, 150, 17);
                    } else if (partyNotice == 10) {
                        if (fadeLevel >= 136) {
                            fadeLevel = 136;
                        } else {
                            fadeLevel += 10;
                        }
                        ImageLoader.resetClip(g);
                        drawFrame(g, panelTiles, 32, 145, 176, 30, 16639936);
                        g.setColor(6573098);
                        g.drawString("\u65e0\u6cd5\u51fa\u6218", 120, 150, 17);
                    }
                } else if (menuMode == 10) {
                    drawFrame(g, panelTiles, 20, 140, 200, 40, 16639936);
                    g.setColor(6573098);
                    g.drawString("\u5b58\u6863\u6210\u529f", 120, 151, 17);
                } else if (menuMode == 11) {
                    drawFrame(g, panelTiles, 20, 140, 200, 40, 16639936);
                    g.setColor(6573098);
                    g.drawString("\u6ca1\u6709\u5b58\u6863\uff01", 120, 151, 17);
                } else if (menuMode == 5) {
                    drawHelpScreen(g);
                } else if (menuMode == 6) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("\u662f\u5426\u9000\u51fa\uff08\u8bf7\u786e\u8ba4\u6e38\u620f\u4fdd\u5b58\uff09\uff1f", 120, 140, 17);
                    g.drawString("\u662f", 5, 295, 0);
                    g.drawString("\u5426", 235, 295, 24);
                }
            }

            if (currentScene == 40) {
                // The box is count * 25 + 40 high. Example: 3 options give 115, so top is 160 - 57
                // + 5 = 108. The title is at top + 5 and option i at top + 30 + 25i.
                final int count = menuOptions.length;
                final int selected = promptIndex;
                final String[] options = menuOptions;
                final int boxHeight = count * 25 + 15 + 25;
                final int top = 160 - boxHeight / 2 + 5;
                drawFrame(g, panelTiles, 20, 160 - boxHeight / 2, 200, boxHeight, 16639936);
                ImageLoader.drawBox(g, 54, top + 25 * selected + 25, 133, 25, 12419421, 12419421, 12342546, 9126164);
                ImageLoader.drawOutlinedText(g, options[selected], 120, top + 25 * selected + 5 + 25, 7546642, 16777215, 17);
                g.setColor(6573098);
                g.drawString(menuTitle, 120, top + 5, 17);
                for (int i = 0; i < count; ++i) {
                    // The selected option was already drawn over the gradient bar, so it is
                    // skipped here.
                    if (selected != i) {
                        g.setColor(6573098);
                        g.drawString(options[i], 120, top + 25 * i + 5 + 25, 17);
                    }
                }
            }

            if (currentScene == 29) {
                // This exception is caught below, so the rest of this frame is not drawn.
                if (storyLines == null) {
                    throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 0, 240, 260);
                g.setColor(16777215);
                for (int i = 0; i < storyLines.length; ++i) {
                    // Line i starts at y 260 + 22i and rises as storyTimer grows. The clip hides
                    // anything below y 260.
                    g.drawString(storyLines[i], 120, 260 + i * 22 - storyTimer, 17);
                }
                ImageLoader.resetClip(g);
                g.setColor(16711680);
                // The prompt is shown for 4 ticks and hidden for the next 4.
                if (cueTicks / 4 % 2 == 0) {
                    g.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, 17);
                }
            }

            if (scriptRunning) {
                ImageLoader.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, letterboxHeight);
                g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            }

            if (currentScene == SUB_DIALOG) {
                g.setClip(0, 0, 240, 320);
                if (speakerSprite != null) {
                    // For dialogId 2 and 3 the sprite is drawn at x 240 instead of 0.
                    if (dialogId != 2 && dialogId != 3) {
                        speakerSprite.draw(g, 0, 255);
                    } else {
                        speakerSprite.draw(g, 240, 255);
                    }
                }

                ImageLoader.resetClip(g);
                if (dialogId == 5 || dialogId == 6) {
                    g.drawImage(headImages[0], 240, 255, 40);
                } else if (dialogId == 45) {
                    g.drawImage(headImages[1], 190, 255, 40);
                    g.drawImage(headImages[0], 240, 255, 40);
                }

                if (currentMap != 0) {
                    drawDialogPanel(g, 0, 255, 240, 65);
                    // 127 shows no name. Any other dialogId is 1-based into characterNames, with
                    // ids 1 and 4 placed on the right.
                    if (dialogId != 127) {
                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.drawOutlinedText(g, characterNames[dialogId - 1], 165, 228, 16771228, 0, 0);
                        } else {
                            ImageLoader.drawOutlinedText(g, characterNames[dialogId - 1], 5, 228, 16771228, 0, 0);
                        }
                    }
                } else {
                    ImageLoader.drawTiledPanel(g, bgImages, 5071548, 0, 255, 240, 65);
                    if (dialogId != 127) {
                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.resetClip(g);
                            g.drawImage(bgImages[3], 160, 231, 0);
                        } else {
                            ImageLoader.resetClip(g);
                            g.drawImage(bgImages[3], 0, 231, 0);
                        }

                        if (dialogId == 1 || dialogId == 4) {
                            ImageLoader.drawOutlinedText(g, characterNames[dialogId - 1], 165, 234, 5265275, 16777215, 0);
                        } else {
                            ImageLoader.drawOutlinedText(g, characterNames[dialogId - 1], 5, 234, 5265275, 16777215, 0);
                        }
                    }
                }

                final int textColor;
                // The text is white on the tiled frame used when currentMap is 0, and black on the menu
                // panel.
                if (currentMap == 0) {
                    textColor = 16777215;
                } else {
                    textColor = 0;
                }

                // Two lines are shown while a next line exists. dialogProgress holds a separate
                // value for each shown line.
                if (speechLine < speechLines.length - 1) {
                    drawMarkedText(g, speechLines[speechLine], 20, 265, textColor, 16711680, dialogProgress[0]);
                    drawMarkedText(g, speechLines[speechLine + 1], 20, 287, textColor, 16711680, dialogProgress[1]);
                } else {
                    drawMarkedText(g, speechLines[speechLine], 20, 265, textColor, 16711680, dialogProgress[0]);
                }

                paused = false;
            }

            if (cutsceneActive) {
                ImageLoader.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (chapter == 6) {
                    // The sprite is loaded on first use and advanced one frame per paint.
                    if (cgSprite == null) {
                        cgSprite = new Sprite("/cg/cg1.sprite", "/cg/cg1.png");
                    }
                    cgSprite.draw(g, 120, 160);
                    cgSprite.update();
                } else {
                    g.drawImage(cgImage, 120, 160, 3);
                }

                ImageLoader.drawOutlinedText(g, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 235, 315, 14125633, 16777215, 40);
                paused = false;
                // The key is consumed either way. Only while scriptRunning is set are the CG image
                // and sprite released and cueStep advanced.
                if (keyBack) {
                    clearKeys();
                    if (scriptRunning) {
                        cgImage = null;
                        paused = true;
                        cgSprite = null;
                        ++cueStep;
                        fadeLevel = 0;
                    }
                }
            }

            if (transitionRunning) {
                paintTransition(g, transitionArgs[0]);
            }

            ImageLoader.resetClip(g);
            if (battleFlash) {
                // flash the screen, then switch scene
                ++flashTick;
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                // Odd ticks leave the screen white and even ticks black. The scene changes only
                // when flashTick is exactly 11.
                if (flashTick % 2 == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }

                if (flashTick == 11) {
                    setScene(SCENE_PRELOAD_BATTLE_ASSETS);
                }
            } else {
                // The counter is reset so the next flash starts from 0.
                flashTick = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Draws one list row: icon box, name box and an optional value box. The row at the cursor gets
	 * the highlight colours.
	 */
	private void drawItemRow(Graphics g,int x,int posY,int index,String name,Image icons,int iconFrame,String value){

				if(cursor!=index){

					ImageLoader.resetClip(g);

					ImageLoader.drawBox(g,50,posY,19,26,3756386,3756386,11450269,3756386);

					// The 15x22 clip shows one 15-pixel frame of the icon strip. Shifting the
					// strip left by iconFrame*15 selects that frame: frame 2 draws it at x=22, so strip columns
					// 30..44 fall in the window.
					g.setClip(52,posY+2,15,22);

					g.drawImage(icons,52-iconFrame*15,posY+4,0);


					ImageLoader.resetClip(g);

					ImageLoader.drawBox(g,71,posY,79,26,3756386,3756386,11450269,3756386);
					g.setColor(16173168);//普通字体颜色
					g.drawString(name,70+40,posY+2,Graphics.TOP|Graphics.HCENTER);

					if(value!=null){

						ImageLoader.resetClip(g);

						ImageLoader.drawBox(g,152,posY,38,26,3756386,3756386,11450269,3756386);
						g.setColor(16777215);
						g.drawString(value,171,posY+2,Graphics.TOP|Graphics.HCENTER);
	

						// Puts the clip back to the full 240x320 screen after the value box.
						g.setClip(0,0,240,320);

					}


				}else{

					ImageLoader.resetClip(g);

					ImageLoader.drawBox(g,50,posY,19,26,12484957,12484957,3756386,11450269);

					g.setClip(52,posY+2,15,22);

					g.drawImage(icons,52-iconFrame*15,posY+4,0);


					ImageLoader.resetClip(g);

					ImageLoader.drawBox(g,71,posY,79,26,12484957,12484957,3756386,11450269);
					g.setColor(16772265);
					g.drawString(name,70+40,posY+2,Graphics.TOP|Graphics.HCENTER);

					if(value!=null){

						ImageLoader.resetClip(g);

						ImageLoader.drawBox(g,152,posY,38,26,12484957,12484957,3756386,11450269);
						g.setColor(16777215);
						g.drawString(value,171,posY+2,Graphics.TOP|Graphics.HCENTER);

						g.setClip(0,0,240,320);



					}
				}
	
	}

	private void resetOffsets() {
		this.fadeLevel = 0;
		this.offsetX = 0;
	}

	/**
	 * Edges are tiled in 16-pixel steps. For width 100, dx runs 1..5, so tiles sit at x+16..x+80
	 * and the right edge is at x+84.
	 */
	private static void drawFrame(Graphics g, Image border[], int x, int y, int width, int height, int insets) {

		// 边框尺寸被限制在屏幕范围内，底色仍按原始尺寸填充
		int frameWidth = width;
		int frameHeight = height;
		if(width < 32)
			frameWidth = 32;
		else if(width > 240)
			frameWidth = 240;

		if(height <= 32)
			frameHeight = 32;
		else
			if(height > 320)
				frameHeight = 320;

		// The fill uses the caller's width and height, not the clamped frame size, so it can reach
		// past the border.
		g.setColor(16639936);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		int dx, dy;
		for(dx = 1; dx < frameWidth / 16; dx++) {
			g.drawImage(border[1], x + dx * 16, y, 0);
			if(frameHeight == 16)
				ImageLoader.drawTransformed(g, border[1], (byte) 3, x + dx * 16, y + 8);
			else
				ImageLoader.drawTransformed(g, border[1], (byte) 3, x + dx * 16, y + frameHeight - 16);
		}

		for(dy = 1; dy < frameHeight / 16; dy++) {
			g.drawImage(border[2], x, y + (dy << 4), 20);
			ImageLoader.drawTransformed(g, border[2], (byte) 2, x + frameWidth - 16, y + (dy << 4));
		}

		// The corners are drawn after the edge tiles so they cover the tile ends.
		g.drawImage(border[0], x, y, 20);
		ImageLoader.drawTransformed(g, border[0], (byte) 2, x + frameWidth - 16, y);
		if(frameHeight == 16) {
			ImageLoader.drawTransformed(g, border[0], (byte) 1, x, y + 8);
			ImageLoader.drawTransformed(g, border[0], (byte) 3, x + frameWidth - 16, y + 8);
		} else {
			ImageLoader.drawTransformed(g, border[0], (byte) 1, x, y + frameHeight - 16);
			ImageLoader.drawTransformed(g, border[0], (byte) 3, x + frameWidth - 16, y + frameHeight - 16);
		}

	}

	/**
	 * partyNotice is the screen state. 0 is browsing; 1, 2 and 10 are messages that any select key
	 * closes back to 0.
	 */
	private void updatePartyScreen() {
		switch(this.partyNotice) {
			case 0:
				if(keyUp)
				{
					clearKeys();

					// The cursor stays within 0..activeIds.length-1. Each move reloads the
					// description text for the new row.
					cursor = cursor - 1;

					if(cursor < 0)
					cursor = 0;

					resetOffsets();
					ImageLoader.wrapText(HeroEquipment.descriptions[cursor], 80);

				}
				if(keyDown){
					clearKeys();
					
					cursor = cursor + 1;
					
					if(cursor > gameData.activeIds.length- 1){
						cursor = gameData.activeIds.length - 1;
				}
					resetOffsets();
					ImageLoader.wrapText(HeroEquipment.descriptions[cursor], 80);

				}
				if(keySelect || keyAction) {
					clearKeys();
					
					// 未装备则放入空槽，已装备则卸下（第一槽不可卸下）
					int index = cursor;
					int newState = -1;

					int slot = -1;
					if(this.indexOfSlot(this.gameData.activeIds[index]) != -1)
						slot = this.indexOfSlot(this.gameData.activeIds[index]);

					// Negative entries in fighterIds are empty slots. Three or more filled slots
					// means nothing more can be equipped, which gives state 1.
					int filled = 0;
					for(int i = 0; i < this.gameData.fighterIds.length; i++){

						if(this.gameData.fighterIds[i] >= 0)
							filled++;
					}

					if(slot == -1){
						if(filled >= 3){
							newState = 1;
						}
						else if(index == 1 && this.chapter == 18)
							newState = 10;
						else{
							// Equips into the first empty slot. If no slot is empty, newState stays
							// -1.
							for(int i = 0; i < this.gameData.fighterIds.length; i++){

								if(this.gameData.fighterIds[i] >= 0)
									continue;

								this.gameData.fighterIds[i] = this.gameData.activeIds[index];
								newState = 0;
								break;
							}
						}
					}
					else{

						// The item in slot 0 cannot be removed, which gives state 2.
						if(slot == 0)
							newState = 2;
						else{
							this.gameData.fighterIds[slot] = -1;
							newState = 0;
						}
					}

					partyNotice = newState;
				}
				if(keyBack) {
					clearKeys();

					menuMode = 0;
					return;
				}

				break;
			case 1:
				if(keySelect  || keyAction) {
					clearKeys();
					this.partyNotice = 0;
					return;
				}
				break;
			case 2:
				if(keySelect  || keyAction) {
					clearKeys();
					this.partyNotice = 0;
					return;
				}
				break;
			case 10:
				if( keySelect  || keyAction) {
					clearKeys();
					this.partyNotice = 0;
				}
				break;
			default:
				break;
		}
	}

	private void refillHp() {

		// Only items found in an equipped slot get their attack recomputed.
		for(int i = 0; i < this.gameData.activeIds.length; i++) {
			int slot;
			if((slot = this.indexOfSlot(this.gameData.activeIds[i])) != -1)
				this.gameData.setHp(slot, this.gameData.calcMaxHp(slot));
		}

	}

	/**
	 * Returns the first slot holding this id, or -1.
	 */
	private int indexOfSlot(int id) {
		for(int i = 0; i < this.gameData.fighterIds.length; i++)
			if(this.gameData.fighterIds[i] == id){
				return i;
			}

		return -1;
	}

	private void drawHelpScreen(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		drawBackground(g, 0, 0, 240, 320, 0xf5a41e);

		g.setColor(0x2b0a03);
		g.drawString("帮助", 120, 10, Graphics.TOP | Graphics.HCENTER);

		if(helpLines != null){
			// Pages before the last show linesPerPage lines. The last page shows the remainder: 11
			// lines at 4 per page show 4, 4, then 3.
			if (helpPage < helpLines.length/linesPerPage) {
				for(int i = 0 + helpPage*linesPerPage; i < 0 + helpPage*linesPerPage + linesPerPage; i ++) {
					g.drawString(helpLines[i], 120, (25+7) + (i - helpPage*linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
				}
			}else {
				for(int i = 0 + helpPage*linesPerPage; i < 0 + helpPage*linesPerPage + helpLines.length % linesPerPage; i ++) {
					g.drawString(helpLines[i], 120, (25+7) + (i - helpPage*linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
				}
			}

		}
		if(canScrollHelp) {
			g.setColor(0xffffff);
			g.drawString("翻页", 10, 298, 0);
		}
		g.setColor(0xffffff);
		g.drawString("返回", 230, 298, Graphics.TOP | Graphics.RIGHT);
	}

	
	// 画色带
	public static final void drawColorBands(Graphics g, int color,int x, int y, int width, int height) {
		
		int lineWidth = 240;
		
		int[] line = new int[lineWidth << 2];
		for (int i = 0; i < lineWidth; ++i) {
			int argb = color;
			
			// Shift binds looser than minus, so the alpha is (255 - fadeAlpha) << 24. A
			// fadeAlpha of 0 gives an opaque band.
			argb = argb | (128 - ((fadeAlpha-127)) << 24);
			
			line[i] = argb;
			line[i] = argb;
			line[i] = argb;
			line[i] = argb;
		}

		for (int row = y; row < y + height; ++row) {
			int rowHeight = y + height - (row - y);
			if (rowHeight > 1)
				rowHeight = 1;
			// Each row is drawn one pixel high from the same 240-pixel line.
			g.drawRGB(line, 0, 240, 0, row, 240, rowHeight, true);
		}
	}
	
	private static void drawProgress(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);		//当前绘画颜色
		// Multiplying before dividing keeps the integer precision: loadProgress 5 gives a 120-pixel bar.
		g.fillRect(0, 295, 240 * loadProgress / 10, 5);
	}

	/**
	 * Game loop thread body; it never returns. Two separate clocks run in it: clockTick steps every 100
	 * ms, while state updates and repaints run at most every 50 ms.
	 */
	public final void run() {
		long lastRepaint = 0L;
		long lastClock = 0L;
		while (true) {
			// Yields on every pass so the busy wait between time slices leaves room for other
			// threads.
			Thread.yield();

			try {
				// clockTick stays in 0..999; at one step per 100 ms it wraps about every 100 seconds.
				if (System.currentTimeMillis() - lastClock >= 100L) {
					lastClock = System.currentTimeMillis();
					this.clockTick++;
					if (this.clockTick > 999) {
						this.clockTick = 0;
					}
				}

				// One frame at most every 50 ms, about 20 per second; soft keys, state update,
				// repaint and cueTicks all advance only inside this gate.
				if (System.currentTimeMillis() - lastRepaint >= 50L) {
					lastRepaint = System.currentTimeMillis();
					// Choose the soft key images for the current screen
					switch (sceneId) {
					case SCENE_MAIN_MENU:
						if (currentScene == SUB_MENU_LIST) {
							this.leftKeyImage = null;
							this.rightKeyImage = null;
						}

						if (currentScene == 0) {
							this.leftKeyImage = null;
							this.rightKeyImage = null;
						}

						if (currentScene == 1) {
							this.leftKeyImage = null;
							this.rightKeyImage = this.rightKeyIcon;
						}

						if (currentScene == 2) {
							this.leftKeyImage = null;
							this.rightKeyImage = this.rightKeyIcon;
						}

						if (currentScene == 3) {
							this.leftKeyImage = this.leftKeyIcon;
							this.rightKeyImage = this.rightKeyIcon;
						}
						break;
					case 8:
						switch (currentScene) {
						case SUB_WALK:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
							break;
						case 12:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
							break;
						case 13:
							this.leftKeyImage = null;
							this.rightKeyImage = this.rightKeyIcon;
							break;
						case 14:
							switch (this.menuMode) {
							case 4:
								this.rightKeyImage = this.rightKeyIcon;
								break;
							default:
								this.leftKeyImage = null;
								this.rightKeyImage = null;
							}
							break;
						case 17:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
							break;
						case 27:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
							break;
						case 28:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
							break;
						case 40:
							this.leftKeyImage = null;
							this.rightKeyImage = null;
						}
						break;
					default:
						this.leftKeyImage = null;
						this.rightKeyImage = null;
					}

					// While paused, music 0 is requested and no state update runs, but the frame
					// is still repainted.
					if (suspended) {
						this.playMusic(0);
					} else {
						switch (sceneId) {
						case SCENE_INTRO:
							this.playMusic(3);
							this.introBackdrop.update();
							break;
						case SCENE_MUSIC_PROMPT:
							// Action starts with sound on, back starts with sound off; both lead
							// to state 2.
							if (keyAction) {
								clearKeys();
								this.musicOn = true;
								this.setScene(SCENE_LOAD_MENU);
							}

							if (keyBack) {
								clearKeys();
								this.musicOn = false;
								this.setScene(SCENE_LOAD_MENU);
							}
							break;
						// Loading state: it empties effect and actor slots, loads the menu images
						// and wraps help and about text at width 215, then enters state 3. The
						// repaintAndWait calls interleave these loads with redraws.
						case SCENE_LOAD_MENU:
							this.repaintAndWait();

							int index;
							for (index = 0; index < this.effects.length; ++index) {
								this.effects[index] = null;
							}

							effectCount = 0;

							for (index = 0; index < this.actors.length; ++index) {
								this.actors[index] = null;
							}

							this.actorCount = 0;
							this.repaintAndWait();
							(menuImages = new Image[3])[0] = ImageLoader.loadImage("/menu/m0.png");

							for (index = 1; index < menuImages.length; ++index) {
								menuImages[index] = ImageLoader.loadImage("/menu/m" + index + ".png");
							}

							this.repaintAndWait();
							this.repaintAndWait();
							this.repaintAndWait();
							this.repaintAndWait();
							this.repaintAndWait();
							this.helpLines = ImageLoader.wrapText(
									"5键对话，左软键系统菜单。右软键属性菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。",
									215);
							this.aboutLines = ImageLoader.wrapText(
									"产品名称：神鬼杀机-新修仙降魔录\n发行公司：示例游戏发行商\n客服电话：000-00000000\n客服邮箱：service@publisher.example",
									215);
							this.repaintAndWait();
							resetDialogs();
							this.repaintAndWait();
							// frameImage is loaded once and kept on later returns to this state.
							if (this.frameImage == null) {
								this.frameImage = ImageLoader.loadImage("/j/j11.png");
							}

							this.repaintAndWait();
							this.setScene(SCENE_MAIN_MENU);
							break;
						case SCENE_MAIN_MENU:
							this.handleInput();
							break;
						case SCENE_LOAD_MAP:
							this.loadMapScene();
							break;
						case 8:
							this.playMusic(1);
							switch (currentScene) {
							case SUB_DIALOG:
								if (!paused) {
									this.advanceDialog();
								}
								break;
							case SUB_WALK:
								this.updateEntities();
								break;
							case 12:
								this.statusScreen.update();
								break;
							case 13:
								if ((this.listLines.length - 1) * 22 > this.listHeight - 20) {
									this.listScroll -= 3;
									if (this.listScroll < -(this.listLines.length - 2) * 22) {
										this.listScroll = -(this.listLines.length - 2) * 22;
									}
								}
								break;
							case 14:
								if (this.menuMode == 0) {
									if (keyUp) {
										clearKeys();
										this.menuIndex--;
										// menuIndex wraps both ways over menuItems: up from 0 goes
										// to the last entry, down from the last goes to 0.
										if (this.menuIndex < 0) {
											this.menuIndex = this.menuItems.length - 1;
										}
									}

									if (keyDown) {
										clearKeys();
										this.menuIndex++;
										if (this.menuIndex > this.menuItems.length - 1) {
											this.menuIndex = 0;
										}
									}

									// Menu entries by index: 0 back to currentScene 11, 1 save confirm
									// (mode 2), 2 load confirm (mode 3), 3 toggle sound, 4 help
									// (mode 5), 5 mode 4, 6 quit confirm (mode 6). Confirm images
									// load lazily and are dropped when the dialog closes.
									if (keyAction || keySelect) {
										clearKeys();
										switch (this.menuIndex) {
										case 0:
											this.setSubScene(SUB_WALK);
											break;
										case 1:
											this.menuMode = 2;
											this.confirmYes = true;
											if (this.recordPanel == null) {
												this.recordPanel = ImageLoader.loadImage("/ui/recordback.png");
											}

											if (this.confirmImage == null) {
												this.confirmImage = ImageLoader.loadImage("/ui/confirm.png");
											}
											break;
										case 2:
											this.menuMode = 3;
											this.confirmYes = true;
											if (this.recordPanel == null) {
												this.recordPanel = ImageLoader.loadImage("/ui/recordback.png");
											}

											if (this.confirmImage == null) {
												this.confirmImage = ImageLoader.loadImage("/ui/confirm.png");
											}
											break;
										case 3:
											if (this.musicOn) {
												this.musicOn = false;
											} else {
												this.musicOn = true;
											}

											this.menuMode = 1;
											break;
										case 4:
											// Help text is wrapped at 220 here, against 215 in the
											// loading state.
											this.helpLines = ImageLoader.wrapText(
													"5键对话，左软键系统菜单。右软键属性菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。",
													220);
											this.initScrollState();
											this.menuMode = 5;
											break;
										case 5:
											this.menuMode = 4;
											this.cursor = 0;
											this.resetOffsets();
											ImageLoader.wrapText(HeroEquipment.descriptions[this.cursor], 80);
											break;
										case 6:
											this.menuMode = 6;
										}
									}
								} else if (this.menuMode == 1) {
									if (keySelect | keyAction) {
										clearKeys();
										this.menuMode = 0;
									}
								} else if (this.menuMode == 2) {
									if (keyLeft || keyRight) {
										clearKeys();
										this.confirmYes = !this.confirmYes;
									}

									if (keyAction || keySelect) {
										// After saving, mode 10 shows until any key returns to the
										// menu.
										if (this.confirmYes) {
											clearKeys();
											this.saveGame();
											this.checkSave();
											this.menuMode = 10;
											this.recordPanel = null;
											this.confirmImage = null;
										} else {
											clearKeys();
											this.menuMode = 0;
											this.recordPanel = null;
											this.confirmImage = null;
										}
									}
								} else if (this.menuMode == 3) {
									if (keyLeft || keyRight) {
										clearKeys();
										this.confirmYes = !this.confirmYes;
									}

									if (keyAction || keySelect) {
										if (this.confirmYes) {
											clearKeys();
											// Loading runs only when hasSave is set; otherwise
											// mode 11 shows until any key. The calls run in order
											// before the switch to state 7.
											if (this.hasSave) {
												this.loadGame();
												this.rebuildQuests();
												this.clearSprites();
            spawnSprites();
												this.loadGameTables();
												this.setScene(SCENE_LOAD_MAP);
											} else {
												this.menuMode = 11;
											}

											this.recordPanel = null;
											this.confirmImage = null;
										} else {
											clearKeys();
											this.menuMode = 0;
											this.recordPanel = null;
											this.confirmImage = null;
										}
									}
								} else if (this.menuMode == 4) {
									this.updatePartyScreen();
								} else if (this.menuMode == 10 || this.menuMode == 11) {
									if (anyKeyHeld) {
										clearKeys();
										this.menuMode = 0;
									}
								} else if (this.menuMode == 5) {
									if (this.canScrollHelp && keyAction) {
										clearKeys();
										++this.helpPage;
										// helpPage wraps to 0 after the last page. With 7 lines at
										// 3 per page, (7 - 1) / 3 = 2, so pages are 0..2 and page
										// 3 becomes 0. linesPerPage must not be zero.
										if (this.helpPage > (this.helpLines.length - 1) / this.linesPerPage) {
											this.helpPage = 0;
										}
									}

									if (keyBack) {
										clearKeys();
										this.menuMode = 0;
									}
								} else if (this.menuMode == 6) {
									// Quit drops text, player, counts and resources, then returns
									// to state 2, which reloads the menu assets.
									if (keyAction) {
										clearKeys();
										this.helpLines = null;
										this.aboutLines = null;
										this.storyLines = null;
										this.player = null;
										this.actorCount = 0;
										effectCount = 0;
										this.releaseResources();
										resetCounting();
										this.setScene(SCENE_LOAD_MENU);
									} else if (keyBack) {
										clearKeys();
										this.menuMode = 0;
									}
								}
								break;
							case 17:
								if (keyUp) {
									clearKeys();
									this.cursorSel--;
									// cursorSel toggles between 0 and 1. Only choice 1 advances
									// idleTicks and leaves to currentScene 11; choice 0 stays
									// here.
									if (this.cursorSel < 0) {
										this.cursorSel = 1;
									}
								}

								if (keyDown) {
									clearKeys();
									this.cursorSel++;
									if (this.cursorSel > 1) {
										this.cursorSel = 0;
									}
								}

								if (keySelect || keyAction) {
									clearKeys();
									if (this.cursorSel == 1) {
										++this.idleTicks;
										currentScene = SUB_WALK;
									}
								}
								break;
							case 27:
								this.updateMessageBox();
								break;
							case 28:
								if (keySelect) {
									clearKeys();
									// rewards[rewardIndex] holds a rewardTable row and an amount.
									// Row column 0 is the kind and column 1 the subtype. Kind 0
									// adds amount times 50, 150 or 200 to money for subtype
									// 0, 1 or 2; amount 3 with subtype 1 adds 450. Kind 1 with
									// subtype 15, and kind 3, add the amount to crystalCount. Other
									// kind 1 subtypes add an item, and kind 2 adds equipment. Any
									// other kind grants nothing but still consumes the entry.
									if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][0] == 0) {
										if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1] == 0) {
											this.gameData.money += this.chestLoot.rewards[this.rewardIndex][1] * 50;
										} else if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1] == 1) {
											this.gameData.money += this.chestLoot.rewards[this.rewardIndex][1] * 150;
										} else if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1] == 2) {
											this.gameData.money += this.chestLoot.rewards[this.rewardIndex][1] * 200;
										}
									} else if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][0] == 1) {
										if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1] == 15) {
											this.gameData.crystalCount += this.chestLoot.rewards[this.rewardIndex][1];
										} else {
											this.gameData.table.addItem(HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1], this.chestLoot.rewards[this.rewardIndex][1]);
										}
									} else if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][0] == 2) {
										this.gameData.table.addItem(HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][1], 0, this.chestLoot.rewards[this.rewardIndex][1]);
									} else if (HeroEquipment.rewardTable[this.chestLoot.rewards[this.rewardIndex][0]][0] == 3) {
										this.gameData.crystalCount += this.chestLoot.rewards[this.rewardIndex][1];
									}

									++this.rewardIndex;
									// Each select consumes one reward. Once rewardIndex passes
									// chestLoot.rewards.length - 1, control returns to currentScene
									// 11.
									if (this.rewardIndex > this.chestLoot.rewards.length - 1) {
										this.setSubScene(SUB_WALK);
									}
								}
								break;
							case 29:
								++this.storyTimer;
								// Auto-advance after lines × 22 + 100 frames; 5 lines give 210
								// frames, about 10.5 s at 50 ms. The skip key advances at once.
								if (this.storyTimer > this.storyLines.length * 22 + 100) {
									this.storyTimer = 0;
									this.advanceStage();
								}

								if (keyZero) {
									clearKeys();
									this.advanceStage();
								}
								break;
							case SUB_SHOP:
								// screenResult 0 means the screen is still running, and 1 means it
								// has finished. It is reset to 0 before release so the next screen
								// starts from 0.
								if (screenResult == 0) {
									this.shopScreen.update();
								} else if (screenResult == 1) {
									screenResult = 0;
									this.shopScreen.release();
									this.shopScreen = null;
									currentScene = SUB_WALK;
								}
								break;
							case 40:
								if (keyUp) {
									clearKeys();
									this.promptIndex--;
									// promptIndex clamps at both ends instead of wrapping, unlike
									// the menu.
									if (this.promptIndex < 0) {
										this.promptIndex = 0;
									}
								}

								if (keyDown) {
									clearKeys();
									this.promptIndex++;
									if (this.promptIndex > this.menuOptions.length - 1) {
										this.promptIndex = this.menuOptions.length - 1;
									}
								}

								if (keySelect || keyAction) {
									clearKeys();
									// Type 0: any option but the first adds 3, so cueStep rises
									// by 4 in total with the common step. Type 1: option 0 removes
									// one of quests[5].target and rises by 2 in total; option 1
									// decrements questStates[5][0].
									switch (this.choiceMenuId) {
									case 0:
										if (this.promptIndex != 0) {
											this.cueStep += 3;
										}
										break;
									case 1:
										if (this.promptIndex == 0) {
											this.gameData.table
													.removeItem(this.gameData.table.indexOf(this.quests[5].target), 1);
											++this.cueStep;
										} else if (this.promptIndex == 1) {
											--this.questStates[5][0];
										}
									}

									// Every answer clears the prompt, steps cueStep once more
									// and returns to currentScene 11.
									this.menuOptions = null;
									this.menuTitle = null;
									++this.cueStep;
									currentScene = SUB_WALK;
								}
								break;
							case SUB_FORGE:
								if (screenResult == 0) {
									this.forgeScreen.update();
								} else if (screenResult == 1) {
									screenResult = 0;
									this.forgeScreen.release();
									this.forgeScreen = null;
									this.setSubScene(SUB_WALK);
								}
							}
							break;
						case SCENE_LOAD_STORY:
							this.buildTextImage();
							break;
						case SCENE_TEXT_SHOW:
							this.storyTimer++;
							// storyTextId 0 starts the map, 1 loads the next chapter into state 8 /
							// currentScene 12, and 2 returns to state 2. Any other value only restarts
							// the timer.
							if (this.storyTimer > this.storyLines.length * 22 + 100) {
								this.storyTimer = 0;
								if (this.storyTextId == 0) {
									this.startMap();
								} else if (this.storyTextId == 1) {
									++this.chapter;
									this.loadCartoonData(this.chapter);
									this.enterScene(8, 12, 9);
								} else if (this.storyTextId == 2) {
									this.setScene(SCENE_LOAD_MENU);
								}
							}

							if (keyZero) {
								clearKeys();
								if (this.storyTextId == 0) {
									this.startMap();
								} else if (this.storyTextId == 1) {
									++this.chapter;
									this.loadCartoonData(this.chapter);
									this.enterScene(8, 12, 9);
								} else if (this.storyTextId == 2) {
									this.setScene(SCENE_LOAD_MENU);
								}
							}
							break;
						case SCENE_PRELOAD_BATTLE_ASSETS:
							this.startBattle();
							break;
						case SCENE_BATTLE:
							this.playMusic(2);
							if (currentScene == SUB_WALK) {
								this.battle.update();
							}
							break;
						case 47:
							// gameOver is read before battle is cleared. Both outcomes drop battle
							// images and actors.
							boolean gameOver = this.battle.gameOver;
							battleImages = null;
							this.battle.releaseImages();
							this.battle.releaseSprites();
							this.battle = null;
							// With the flag set, only story battles in chapters 39, 46 and 47
							// reload the chapter and continue in state 7; all others go to state
							// 2.
							if (gameOver) {
								if (this.scriptedBattle) {
									this.scriptedBattle = false;
									if (this.chapter == 39) {
										this.loadCartoonData(this.chapter);
										this.setScene(SCENE_LOAD_MAP);
										this.refillHp();
									} else if (this.chapter == 46) {
										this.loadCartoonData(this.chapter);
										this.setScene(SCENE_LOAD_MAP);
										this.refillHp();
									} else if (this.chapter == 47) {
										this.loadCartoonData(this.chapter);
										this.setScene(SCENE_LOAD_MAP);
										this.refillHp();
									} else {
										this.setScene(SCENE_LOAD_MENU);
									}
								} else {
									this.setScene(SCENE_LOAD_MENU);
								}
							} else if (this.scriptedBattle) {
								this.scriptedBattle = false;
								if (this.chapter == 3) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 6) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 8) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 12) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 16) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 27) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 33) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 39) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 43) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 46) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 47) {
									this.loadCartoonData(this.chapter);
								} else if (this.chapter == 49) {
									this.loadCartoonData(this.chapter);
								}

								this.setScene(SCENE_LOAD_MAP);
							} else {
								this.setScene(SCENE_LOAD_MAP);
							}
						}
					}

					// Repaint and the cueTicks wrap at 999 happen every frame, paused or not.
					this.repaint();
					if (++cueTicks > 999) {
						cueTicks = 0;
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Clears the title image references so they can be garbage collected.
	 */
	private void releaseMenuImages() {
		titleFrames = null;
		this.menuLabels = null;
		this.titleImage = null;
	}

	/**
	 * Also drops the sprite with the title images.
	 */
	private void releaseTitleScreen() {
		this.releaseMenuImages();
		this.speakerSprite = null;
	}

	private void startDialog(int id, int entry, int action) {
		// Dialogs are ignored while currentScene is 10.
		if (currentScene != SUB_DIALOG) {
			speechOpen = true;
			dialogProgress = new int[2];
			dialogProgress[0] = 0;
			dialogProgress[1] = 0;
			releaseTitleScreen();
			if (panelTiles == null) {
				panelTiles = new Image[12];
				for (int i = 0; i < panelTiles.length; i++) {
					panelTiles[i] = ImageLoader.loadImage("/ui/k" + (i) + ".png");
				}
			}
			speechLines = null;
			headImages = null;
			dialogId = id;
			if (dialogId == 1)
				speakerSprite = new Sprite("/spr/ep/litianfang.sprite", "/spr/ep/litianfang.png");
			else if (dialogId == 4)
				speakerSprite = new Sprite("/spr/ep/liubang.sprite", "/spr/ep/liubang.png");
			else if (dialogId == 2)
				speakerSprite = new Sprite("/spr/ep/yanxy.sprite", "/spr/ep/yanxy.png");
			else if (dialogId == 3)
				speakerSprite = new Sprite("/spr/ep/liury.sprite", "/spr/ep/liury.png");
			else
				speakerSprite = null;
			// Only these ids get a sprite, and speakerSprite is null for all others, so the animation
			// must be set only here.
			if (dialogId == 1 || dialogId == 4 || dialogId == 2 || dialogId == 3) {
				this.speakerSprite.setAction(action);
			}
			if (dialogId == 5) {
				headImages = new Image[1];
				headImages[0] = ImageLoader.loadImage("/head/niutou.png");
			} else if (dialogId == 6) {
				headImages = new Image[1];
				headImages[0] = ImageLoader.loadImage("/head/mamian.png");
			} else if (dialogId == 45) {
				headImages = new Image[2];
				headImages[0] = ImageLoader.loadImage("/head/mamian.png");
				headImages[1] = ImageLoader.loadImage("/head/niutou.png");
			} else {
				headImages = null;
			}
			// 对话 32~35 共用同一个文件
			if (id < 32 || id > 35)
				this.speechLines = ImageLoader.wrapText(ImageLoader.loadText("/say/" + (id) + ".say", entry),
						192);
			else
				this.speechLines = ImageLoader
						.wrapText(ImageLoader.loadText("/say/" + (32) + ".say", id - 32), 192);
			cueTicks = 0;
			speechLine = 0;
			paused = true;
			setSubScene(SUB_DIALOG);
		}
	}

	// 更新对话的情况
	private void advanceDialog() {
		try {
			if (speakerSprite != null)
				speakerSprite.update();
			// Typewriter effect: each call reveals one more character of the first line. The
			// second line only starts growing once the first is fully shown.
			if (dialogProgress[0] < speechLines[speechLine].length()) {
				dialogProgress[0]++;
			} else {
				dialogProgress[0] = speechLines[speechLine].length();
				if (speechLines.length > speechLine + 1)
					if (dialogProgress[0] == speechLines[speechLine].length()) {
						if (dialogProgress[1] < speechLines[speechLine + 1].length())
							dialogProgress[1]++;
						else
							dialogProgress[1] = speechLines[speechLine + 1].length();
					}
			}
			// True when the current page is the last: with 4 lines and speechLine 2, 3 >= 3. With 5
			// lines, the page at speechLine 2 is not last, and the next page at speechLine 4 shows
			// one line.
			if (speechLine + 1 >= speechLines.length - 1) {

				if (!keySelect && !keyAction)
					return;
				clearKeys();
				// The first press shows the whole page at once. Only a press on an already
				// complete page closes the dialog (last page) or turns the page (else branch).
				if (dialogProgress[0] < speechLines[speechLine].length()
						|| (speechLines.length > speechLine + 1 && dialogProgress[1] < speechLines[speechLine + 1].length())) {
					dialogProgress[0] = speechLines[speechLine].length();
					if (speechLines.length > speechLine + 1) {
						dialogProgress[1] = speechLines[speechLine + 1].length();
					}
				} else {
					cueTicks = 0;
					speechLine = 0;
					dialogProgress[0] = 0;
					dialogProgress[1] = 0;
					releaseDialogImages();
					for (int i = 0; i < actorCount; i++) {
						if (actors[i] == null)
							continue;
						actors[i].touched = false;
					}
					speechOpen = false;
					if (scriptRunning) {
						// After dialog 1 on a cue whose third field is 117, the script skips one
						// extra step if quests[0] is done.
						if (dialogId == 1 && cueTable[cueStep][2] == 117) {
							if (quests[0].done) {
								cueStep++;
								cueStep++;
							} else
								cueStep++;
						} else
							cueStep++;
					}
					// Dialog 32 goes on to SUB_FORGE, dialogs 33 to 35 go to SUB_SHOP, and
					// every other dialog returns to the main menu.
					if (dialogId == 32) {
						setSubScene(SUB_FORGE);
					} else if (dialogId == 33 || dialogId == 34 || dialogId == 35) {
						setSubScene(SUB_SHOP);
					} else
						setSubScene(SUB_WALK);
				}
			} else {
				if (!keySelect && !keyAction)
					return;
				clearKeys();
				if (dialogProgress[0] < speechLines[speechLine].length()
						|| (speechLines.length > speechLine + 1 && dialogProgress[1] < speechLines[speechLine + 1].length())) {
					dialogProgress[0] = speechLines[speechLine].length();
					if (speechLines.length > speechLine + 1) {
						dialogProgress[1] = speechLines[speechLine + 1].length();
					}
				} else {
					speechLine += 2;
					dialogProgress[0] = 0;
					dialogProgress[1] = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载菜单资源
	private void loadMenuAssets() {
		menuScroll = 0;
		menuIndex = 0;
		releaseTitleScreen();
		// Each asset is loaded only while still null, so repeat calls reuse what is cached.
		if (titleImage == null) {
			titleImage = ImageLoader.loadImage("/ui/menutxt.png");
		}
		if (menuLabels == null) {
			menuLabels = ImageLoader.loadImage("/ui/menuback.png");
		}
		if (menuButtons == null) {
			// Only slots 2 and 3 are loaded here; slots 0 and 1 stay null.
			menuButtons = new Image[4];
			menuButtons[2] = ImageLoader.loadImage("/ui/a0.png");
			menuButtons[3] = ImageLoader.loadImage("/ui/a1.png");
		}
		if (panelTiles == null) {
			panelTiles = new Image[12];
			for (int i = 0; i < panelTiles.length; i++) {
				panelTiles[i] = ImageLoader.loadImage("/ui/k" + (i) + ".png");
			}
		}
		if (iconStrip == null)
			iconStrip = ImageLoader.loadImage("/u_0.png");
	}

	/**
	 * 切换场景并重置该场景用到的状态
	 */
	protected final void setScene(int scene) {
		sceneId = scene;
		// serviceRepaints blocks until the pending paint finishes, so the screen is drawn with the
		// new sceneId before this scene's state is reset.
		repaint();
		serviceRepaints();
		// These counters restart for every scene, whatever its id.
		cueTicks = 0;
		loadProgress = 0;
		switch (scene) {
		case SCENE_INTRO:
			introBackdrop = new Backdrop(this, SCENE_INTRO);
			break;
		case SCENE_MUSIC_PROMPT:
			loadProgress = 0;
			titleFrames = null;
			break;
		case SCENE_LOAD_MENU:
			introBackdrop = null;
			fadeAlpha = 0;
			currentScene = SUB_MENU_LIST;
			helpLines = null;
			aboutLines = null;
			repaint();
			serviceRepaints();
			camX = 0;
			camY = 0;
			loadProgress = 0;
			actorCount = 0;
			effectCount = 0;
			resetState();
			player = null;
			releaseResources();
			clearImageCache();
			break;
		case SCENE_MAIN_MENU:
			exitPromptStep = 0;
			mainMenuIndex = 0;
			checkSave();
			currentScene = SUB_MENU_LIST;
			break;
		case GAME_OVER:
			storyLines = null;
			loadProgress = 0;
			player = null;
			actorCount = 0;
			effectCount = 0;
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		case SCENE_OPOP:
			currentScene = 0;
			break;
		case SCENE_LOAD_MAP:
			currentScene = 0;
			frameImage = null;
			storyImage = null;
			helpLines = null;
			aboutLines = null;
			storyLines = null;
			loadProgress = 0;
			player = null;
			actorCount = 0;
			effectCount = 0;
			resetState();
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		// Scene 8 and SCENE_BATTLE do nothing of their own and go straight to walking
		// through setSubScene.
		case 8:
			setSubScene(SUB_WALK);
			break;
		case SCENE_LOAD_STORY:
			storyImage = null;
			currentScene = 0;
			storyLines = null;
			loadProgress = 0;
			player = null;
			actorCount = 0;
			effectCount = 0;
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		case SCENE_TEXT_SHOW:
			storyTimer = 0;
			currentScene = 0;
			break;
		case SCENE_PRELOAD_BATTLE_ASSETS:
			helpLines = null;
			aboutLines = null;
			storyLines = null;
			player = null;
			actorCount = 0;
			effectCount = 0;
			unloadMap();
			releaseResources();
			clearImageCache();
			// actors must already be allocated here; each slot is cleared and the active count is
			// set to zero.
			for (int i = 0; i < actors.length; i++)
				actors[i] = null;
			actorCount = 0;
			repaint();
			serviceRepaints();
			break;
		case SCENE_BATTLE:
			setSubScene(SUB_WALK);
			break;
		default:
			break;
		}
	}

	// 初始化新游戏的数据
	private void initNewGame() {
		idleTicks = 0;
		chapter = 1;
		listIndex = 0;
		// 41 rows of 14 flags, all false for a new game.
		sceneFlags = new boolean[41][14];
		for (int i = 0; i < sceneFlags.length; i++) {
			for (int j = 0; j < sceneFlags[i].length; j++) {
				sceneFlags[i][j] = false;
			}
		}
		resetProgressFlags();
		autoFace = false;
		currentMap = 0;
		HeroEquipment.playerPosition[0] = 256;
		HeroEquipment.playerPosition[1] = 224;
		lastDirection = Actor.defaultDirection;
		// Slot 2 holds the actor's default direction, also kept in lastDirection.
		HeroEquipment.playerPosition[2] = lastDirection;
		loadCartoonData(chapter);
		transitionArgs[0] = 14;
		quests = null;
		questRecords = null;
		// Six counter rows, each holding 0, a row value, and 0.
		questStates = new int[][] { new int[] { 0, 1, 0 }, new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 },
				new int[] { 0, 11, 0 }, new int[] { 0, 13, 0 }, new int[] { 0, 15, 0 } };
		initDataStore();
		rebuildQuests();
	}

	// 把提示文字绘制到图片上
	private void buildTextImage() {
		repaintAndWait();
		// Row 0 initialises the data store before its text is built.
		if (storyTextId == 0)
			initDataStore();
		repaintAndWait();
		storyLines = ImageLoader.wrapText(MenuData.texts[storyTextId], 208);
		repaintAndWait();
		// One 22-pixel row per wrapped line, so 3 lines give a 240x66 image. Text is centred on x
		// = 120.
		storyImage = Image.createImage(240, storyLines.length * 22);
		repaintAndWait();
		Graphics g = storyImage.getGraphics();
		repaintAndWait();
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		for (int i = 0; i < storyLines.length; i++) {
			g.drawString(storyLines[i], 120, 0 + i * 22, Graphics.TOP | Graphics.HCENTER);
		}
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		setScene(SCENE_TEXT_SHOW);
	}

	/**
	 * 绘制对话框面板和说话人名牌
	 */
	private void drawDialogPanel(Graphics g, int x, int y, int width, int height) {
		if (panelTiles != null) {
			ImageLoader.drawTiledPanel(g, panelTiles, 16639936, x, y, 240, 65);
			// Dialog 127 gets the panel but no name plate.
			if (dialogId == 127)
				return;
			// Dialogs 1 and 4 put the 80x28 name plate at the right edge (x = 160). Others place
			// it at x.
			if (dialogId == 1 || dialogId == 4) {
				ImageLoader.resetClip(g);
				g.setColor(14453065);
				g.fillRoundRect(160, y - 30, 80, 28, 4, 4);
				g.setColor(10178304);
				g.drawRoundRect(160, y - 30, 80, 28, 6, 6);
				return;
			}

			ImageLoader.resetClip(g);
			g.setColor(14453065);
			g.fillRoundRect(x, y - 30, 80, 28, 4, 4);
			g.setColor(10178304);
			g.drawRoundRect(x, y - 30, 80, 28, 6, 6);
		}
	}

	/**
	 * 绘制边框，边框尺寸限制在屏幕范围内
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// Clamp the tiled border to between 32 and the 240x320 screen.
		int frameWidth = width;
		int frameHeight = height;
		if (width < 32)
			frameWidth = 32;
		else if (width > 240)
			frameWidth = 240;
		if (height <= 32)
			frameHeight = 32;
		else if (height > 320)
			frameHeight = 320;
		g.setColor(16098334);
		g.fillRect(x + 1, y + 0, width - 2, height - 0);
		// Tiling uses the clamped size in 16-pixel steps, so a width of 100 draws 6 tiles (96
		// pixels). The corners are drawn last so they cover the edge tile ends.
		for (int i = 0; i < frameWidth / 16; i++) {
			g.drawImage(borderImages[1], x + i * 16, y, 0);
			ImageLoader.drawTransformed(g, borderImages[1], (byte) 1, x + i * 16, y + frameHeight - 16);
		}
		for (int i = 0; i < frameHeight / 16; i++) {
			g.drawImage(borderImages[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
			ImageLoader.drawTransformed(g, borderImages[2], (byte) 2, x + frameWidth - 16, y + (i << 4));
		}
		g.drawImage(borderImages[0], x, y, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 2, x + frameWidth - 16, y);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 1, x + 0, y + frameHeight - 16);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 3, x + frameWidth - 16, y + frameHeight - 16);
	}

	/**
	 * 绘制全屏背景和边框
	 */
	private static void drawBackground(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
		// 15 tiles of 16 pixels cover the 240-pixel width and 20 cover the 320-pixel height. The
		// far edges sit at 224 and 304, one tile in from the screen edge.
		for (int i = 0; i < 15; i++) {
			g.drawImage(borderImages[1], 0 + i * 16, 0, 0);
			ImageLoader.drawTransformed(g, borderImages[1], (byte) 1, 0 + i * 16, 304);
		}
		for (int i = 0; i < 20; i++) {
			g.drawImage(borderImages[2], 0, 0 + (i << 4), Graphics.TOP | Graphics.LEFT);
			ImageLoader.drawTransformed(g, borderImages[2], (byte) 2, 224, 0 + (i << 4));
		}
		g.drawImage(borderImages[0], 0, 0, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 2, 224, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 1, 0, 304);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 3, 224, 304);
	}

	private void updateMessageBox() {
		if (messageWaitsForKey) {
			if (keySelect || keyAction) {
				clearKeys();
			} else
				return;
			if (scriptRunning) {
				// Each chapter applies its item changes once, before the step counter moves on.
				if (chapter == 24)
					gameData.removeHero(3);
				if (chapter == 30) {
					gameData.removeHero(2);
				}
				if (chapter == 31) {
					gameData.addHero(2);
					gameData.addHero(3);
				}
				if (chapter == 35) {
					gameData.removeHero(1);
					gameData.removeHero(3);
				}
				if (chapter == 41)
					gameData.addHero(1);
				if (chapter == 44)
					gameData.addHero(3);
				if (chapter == 47) {
					gameData.addHero(3);
					gameData.upgrade(3, gameData.getLevel(0));
				}
				cueStep++;
			}
			setSubScene(SUB_WALK);
			return;
		} else {
			// The cue lasts just over 30 ticks before the script moves on.
			if (cueTicks > 30) {
				if (!entryBlocked) {
					if (scriptRunning) {
						if (cueTable[cueStep][1] == 211) {
							gameData.removeHero(2);
							gameData.removeHero(3);
						}
						cueStep++;
					}
					if (chapter == 29 && !scriptRunning) {
						boolean allSet = true;
						// With an empty bonusFlags array, allSet stays true and the chapter 29
						// scene is entered.
						for (int i = 0; i < bonusFlags.length; i++)
							if (!bonusFlags[i])
								allSet = false;
						if (allSet) {
							loadCartoonData(chapter);
							enterScene(26, 10, 11);
						}
					}
					setSubScene(SUB_WALK);
				} else {
					entryBlocked = false;
					// The player steps back against their facing, swapping directions 2 and 3, and
					// 0 and 1.
					setSubScene(SUB_WALK);
					// 按玩家朝向的反方向退一步
					if (player.direction == 2)
						flagPlayerMove(3, 1);
					else if (player.direction == 3)
						flagPlayerMove(2, 1);
					else if (player.direction == 0)
						flagPlayerMove(1, 1);
					else if (player.direction == 1)
						flagPlayerMove(0, 1);
				}
			}
		}
	}

	protected final void hideNotify() {
		suspended = true;
		// Records that music was on when the canvas was hidden, before musicOn is cleared.
		if (musicOn) {
			resumeMusic = true;
		}
		musicOn = false;
	}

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
            for (i = 0; i < this.actorCount; i++) {
                if (this.actors[i] != null) {
                    if (this.actors[i].visible) {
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
                                        this.actors[i].setAction(0);
                                    } else {
                                        this.actors[i].setAction(1);
                                    }
                                    this.actors[i].sprite.frame = 0;
                                } else {
                                    this.actors[i].update();
                                }
                            } else if (this.actors[i].type == 73 && this.actors[i].sprite.frame == this.actors[i].sprite.frameCount() - 1) {
                                if (ImageLoader.randomRange(0, 5) == 2) {
                                    this.actors[i].setAction(1);
                                } else {
                                    this.actors[i].setAction(0);
                                }
                                this.actors[i].sprite.frame = 0;
                            } else {
                                this.actors[i].update();
                            }
                        }



                        if (this.actors[i].moving) {
                            if (!this.actors[i].sliding) {
                                Actor actor = this.actors[i];
                                if (actor.moveDir == 0) {
                                    // Scripted moves go 4 pixels a frame. They stop on the first
                                    // frame when the distance from moveOriginY/moveOriginX reaches
                                    // moveDistance. Example: moveOriginY 100, moveDistance 32 gives eight
                                    // steps up to 68, and the stop happens on the ninth frame. A
                                    // moveDistance that is not a multiple of 4 overshoots: 30 still
                                    // takes eight steps, which is 32 pixels.
                                    if (Math.abs(actor.y - actor.moveOriginY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        // Ending any scripted move clears the global paused flag,
                                        // even if other actors are still moving.
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                        // With animateRide set, the animation goes to
                                        // rideSprite instead of the actor. The position still
                                        // changes on the actor.
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_STAND_UP);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_UP);
                                        }
                                    } else {
                                        actor.y -= 4;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_WALK_UP);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_UP);
                                        }
                                        // stepActor is called for the player with the actor's
                                        // direction code on every 4-pixel step.
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 0);
                                        }
                                    }
                                }
                                if (actor.moveDir == 1) {
                                    if (Math.abs(actor.y - actor.moveOriginY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_STAND_DOWN);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_DOWN);
                                        }
                                    } else {
                                        actor.y += 4;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_WALK_DOWN);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_DOWN);
                                        }
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 1);
                                        }
                                    }
                                }
                                if (actor.moveDir == 2) {
                                    if (Math.abs(actor.x - actor.moveOriginX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_STAND_LEFT);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_LEFT);
                                        }
                                    } else {
                                        actor.x -= 4;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_WALK_LEFT);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_LEFT);
                                        }
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 2);
                                        }
                                    }
                                }
                                if (actor.moveDir == 3) {
                                    if (Math.abs(actor.x - actor.moveOriginX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_STAND_RIGHT);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_RIGHT);
                                        }
                                    } else {
                                        actor.x += 4;
                                        if (!this.animateRide) {
                                            actor.setAction(Actor.ANIM_WALK_RIGHT);
                                        } else {
                                            this.rideSprite.setAction(Actor.ANIM_WALK_RIGHT);
                                        }
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 3);
                                        }
                                    }
                                }
                            } else {
                                Actor actor = this.actors[i];
                                if (actor.moveDir == 0) {
                                    if (Math.abs(actor.y - actor.moveOriginY) < actor.moveDistance) {
                                        actor.y -= 4;
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 0);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                    }
                                }
                                if (actor.moveDir == 1) {
                                    if (Math.abs(actor.y - actor.moveOriginY) < actor.moveDistance) {
                                        actor.y += 4;
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 1);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                    }
                                }
                                if (actor.moveDir == 2) {
                                    if (Math.abs(actor.x - actor.moveOriginX) < actor.moveDistance) {
                                        actor.x -= 4;
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 2);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                    }
                                }
                                if (actor.moveDir == 3) {
                                    if (Math.abs(actor.x - actor.moveOriginX) < actor.moveDistance) {
                                        actor.x += 4;
                                        if (actor.pushesCamera) {
                                            stepActor(this.player, 3);
                                        }
                                    } else {
                                        actor.moving = false;
                                        paused = false;
                                        actor.moveOriginX = 0;
                                        actor.moveOriginY = 0;
                                        actor.moveDistance = 0;
                                    }
                                }
                            }
                        }


                        if (this.currentMap == 0) {
                            // bossMovingRight is shared by types 69 and 70, so only one of them
                            // moves at a time. Each wrap rerolls which one moves next. Example:
                            // from x 400, moving 6 a frame, type 69 passes below 0 after 67 frames
                            // (at -2).
                            if (this.actors[i].type == 69 && this.bossMovingRight) {
                                this.actors[i].x -= 6;
                                if (this.actors[i].x < 0) {
                                    this.bossMovingRight = ImageLoader.randomRange(0, 1) == 0;
                                    this.actors[i].x = 400;
                                }
                            }
                            if (this.actors[i].type == 70 && !this.bossMovingRight) {
                                this.actors[i].x += 6;
                                if (this.actors[i].x > 400) {
                                    this.bossMovingRight = ImageLoader.randomRange(0, 1) == 0;
                                    this.actors[i].x = -62;
                                }
                            }
                        }
                        // The x change continues every frame while state stays 2 or 3. setAction is
                        // called on every frame past the threshold, not once.
                        if (this.currentMap == 4 && this.actors[i].type == 100) {
                            if (this.actors[i].state == 2) {
                                this.actors[i].x -= 3;
                                if (this.actors[i].x < 112) {
                                    this.actors[i].setAction(3);
                                }
                            }
                            if (this.actors[i].state == 3) {
                                this.actors[i].x += 3;
                                if (this.actors[i].x > 400) {
                                    this.actors[i].setAction(2);
                                }
                            }
                        }
                    }
                    //追击英雄
                    if (this.actors[i].type == 63 && !this.battleFlash && !this.scriptRunning) {
                        Actor chaser = this.actors[i];
                        // This is the squared pixel distance to the player. Comparing it with 2500
                        // avoids a square root: 2500 is a 50-pixel radius.
                        int distanceSq = ((chaser.x - this.player.x) * (chaser.x - this.player.x)) + ((chaser.y - this.player.y) * (chaser.y - this.player.y));
                        if (chaser.type == 63) {
                            if (chaser.visible) {
                                // On contact, unless riding, the chaser records (index,
                                // waitTicks) in actorLinks, dies, blocks further events and saves
                                // the hero position. The list is grown by one row through a
                                // temporary copy, and only the first two ints of each row are
                                // kept.
                                if (chaser.collides(this.player.x - (this.player.width >> 1), this.player.y - (this.player.height >> 1), this.player, 0) && !this.riding) {
                                    int linkId = chaser.index;
                                    int waitTicks = chaser.waitTicks;
                                    if (this.actorLinks != null) {
                                        int[][] oldLinks = new int[this.actorLinks.length][2];
                                        for (int j = 0; j < oldLinks.length; j++) {
                                            System.arraycopy(this.actorLinks[j], 0, oldLinks[j], 0, 2);
                                        }
                                        this.actorLinks = null;
                                        this.actorLinks = new int[oldLinks.length + 1][2];
                                        for (int j = 0; j < oldLinks.length; j++) {
                                            System.arraycopy(oldLinks[j], 0, this.actorLinks[j], 0, 2);
                                        }
                                        this.actorLinks[oldLinks.length][0] = linkId;
                                        this.actorLinks[oldLinks.length][1] = waitTicks;
                                    } else {
                                        this.actorLinks = new int[1][2];
                                        this.actorLinks[0][0] = linkId;
                                        this.actorLinks[0][1] = waitTicks;
                                    }
                                    chaser.visible = false;
                                    this.battleFlash = true;
                                    saveHeroPosition();
                                }
                                // When farther than 50 pixels, or while the player rides, the
                                // chaser patrols at speed 2. Mode 1 turns between facings 2 and 3
                                // when blocked, and mode 2 between 0 and 1. cueTicks == 1 resets
                                // the starting facing.
                                if (distanceSq >= 2500 || this.riding) {
                                    chaser.speedX = 2;
                                    chaser.speedY = 2;
                                    if (chaser.patrolMode == 1) {
                                        if (cueTicks == 1) {
                                            chaser.direction = 2;
                                        }
                                        if (!isAreaFree(chaser)) {
                                            if (chaser.direction == 2) {
                                                chaser.direction = 3;
                                            } else if (chaser.direction == 3) {
                                                chaser.direction = 2;
                                            }
                                        } else {
                                            chaser.walk();
                                        }
                                    } else if (chaser.patrolMode == 2) {
                                        if (cueTicks == 1) {
                                            chaser.direction = 0;
                                        }
                                        if (!isAreaFree(chaser)) {
                                            if (chaser.direction == 0) {
                                                chaser.direction = 1;
                                            } else if (chaser.direction == 1) {
                                                chaser.direction = 0;
                                            }
                                        } else {
                                            chaser.walk();
                                        }
                                    }
                                    // These leash checks override patrol facing when the chaser
                                    // drifts more than 30 pixels from home. They run in order, so
                                    // a vertical correction wins over a horizontal one.
                                    if (chaser.x > chaser.homeX + 30) {
                                        chaser.direction = 2;
                                    }
                                    if (chaser.x < chaser.homeX - 30) {
                                        chaser.direction = 3;
                                    }
                                    if (chaser.y > chaser.homeY + 30) {
                                        chaser.direction = 0;
                                    }
                                    if (chaser.y < chaser.homeY - 30) {
                                        chaser.direction = 1;
                                    }
                                } else {
                                    // Within 50 pixels and not riding, it chases at speed 5.
                                    // walk is called only when isAreaFree reports the area
                                    // free.
                                    chaser.speedX = 5;
                                    chaser.speedY = 5;
                                    chaser.chase(this.player);
                                    if (isAreaFree(chaser)) {
                                        chaser.walk();
                                    }
                                }
                            } else {
                                // A dead chaser counts up one tick per frame. The new count is
                                // mirrored into the first actorLinks row with the same key.
                                chaser.waitTicks++;
                                int linkId = chaser.index;
                                int waitTicks = chaser.waitTicks;
                                if (this.actorLinks != null) {
                                    for (int j = 0; j < this.actorLinks.length; j++) {
                                        if (this.actorLinks[j][0] == linkId) {
                                            this.actorLinks[j][1] = waitTicks;
                                            break;
                                        }
                                    }
                                }
                                // It respawns at home on the frame waitTicks first exceeds 300,
                                // counting from whatever value it held at contact. Its actorLinks
                                // row is then removed.
                                if (chaser.waitTicks > 300) {
                                    chaser.waitTicks = 0;
                                    chaser.visible = true;
                                    chaser.x = chaser.homeX;
                                    chaser.y = chaser.homeY;
                                    int respawnLinkId = chaser.index;
                                    if (this.actorLinks != null) {
                                        boolean found = false;
                                        int index = 0;
                                        for (int k = 0; k < this.actorLinks.length; k++) {
                                            if (this.actorLinks[k][0] == respawnLinkId) {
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
                                                int[][] keptLinks = new int[this.actorLinks.length - 1][2];
                                                for (int k = 0; k < keptLinks.length; k++) {
                                                    if (k < index) {
                                                        System.arraycopy(this.actorLinks[k], 0, keptLinks[k], 0, 2);
                                                    } else if (k >= index) {
                                                        System.arraycopy(this.actorLinks[k + 1], 0, keptLinks[k], 0, 2);
                                                    }
                                                }
                                                this.actorLinks = null;
                                                this.actorLinks = new int[keptLinks.length][2];
                                                for (int k = 0; k < this.actorLinks.length; k++) {
                                                    System.arraycopy(keptLinks[k], 0, this.actorLinks[k], 0, 2);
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
                // Nothing queues a scene command, so dirty is never set; "mm" is the command that
                // does nothing.
                String sceneCommand = "mm0";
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

            if (this.scriptRunning) {
                if (keyUp) {
                    this.player.setDir((byte) 0);
                    stepPlayer(0);
                } else if (keyDown) {
                    this.player.setDir((byte) 1);
                    stepPlayer(1);
                } else if (keyLeft) {
                    this.player.setDir((byte) 2);
                    stepPlayer(2);
                } else if (keyRight) {
                    this.player.setDir((byte) 3);
                    stepPlayer(3);
                }


                // Only the cue row whose index equals cueStep runs, so the table is walked in
                // order one row at a time. Each row is read as [type, a, b, c]. A row keeps
                // running every frame until something advances cueStep. Once cueStep reaches
                // the table length, no cue runs. Setting transitionRunning stops cue processing entirely.
                if (!this.transitionRunning) {
                    for (int row = 0; row < this.cueTable.length; row++) {
                        if (this.cueStep == row) {
                            switch (this.cueTable[row][0]) {
                                case 0:
                                    int targetType = this.cueTable[row][1];
                                    for (int j = 0; j < this.actorCount; j++) {
                                        if (this.actors[j] != null && this.actors[j].type == targetType) {
                                            this.actors[j].touched = true;
                                            this.actors[j].setAction(0);
                                        }
                                    }
                                    startDialog(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3]);
                                    break;
                                case 1:
                                    startCueForType(this.cueTable[row][1], this.cueTable[row][2], true);
                                    break;
                                case 2:
                                    int targetPosX = this.cueTable[row][1];
                                    int targetPosY = this.cueTable[row][2];
                                    if (!this.cameraFollowing) {
                                        this.cameraFollowing = true;
                                        // The target is given in pixels and stored as a 16-pixel
                                        // tile. Example: (100, 50) becomes column 6, row 3. The
                                        // player walks there at speed 4 on map 0 and 16
                                        // otherwise.
                                        this.cameraTargetCol = targetPosX / 16;
                                        this.cameraTargetRow = targetPosY / 16;
                                        if (this.currentMap == 0) {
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
                                    int limit = this.cueTable[row][1];
                                    // The waiting guard makes the wait start once, even though
                                    // this row runs every frame until the wait ends.
                                    if (!this.waiting) {
                                        this.waiting = true;
                                        this.waitLimit = limit;
                                        this.clockTick = 0;
                                        break;
                                    }
                                    break;
                                case 4:
                                    initPosition(this.cueTable[row][1], this.cueTable[row][2]);
                                    break;
                                case 5:
                                    int animatedType = this.cueTable[row][1];
                                    int targetAnim = this.cueTable[row][2];
                                    for (int j = 0; j < this.actorCount; j++) {
                                        if (this.actors[j] != null && this.actors[j].type == animatedType) {
                                            this.actors[j].setAction(targetAnim);
                                        }
                                    }
                                    // Cue types 5, 14, 16, 23 and 32 advance the script
                                    // themselves. Most others wait for a move, wait, camera or
                                    // animation to finish elsewhere.
                                    if (this.scriptRunning) {
                                        this.cueStep++;
                                    }
                                    break;
                                case 6:
                                    this.messageWaitsForKey = false;
                                    // -2 selects a reward from quests[b].rewards[c], read as
                                    // [kind, id, amount]. Kind 0 adds money to money, 1
                                    // only shows a message, 2 adds an item, 3 adds equipment, and
                                    // 5 names a character with amount as a 1-based index. Other
                                    // kinds do nothing.
                                    if (this.cueTable[row][1] != -2) {
                                        showMessage(ImageLoader.loadText("/say/ts.say", this.cueTable[row][1]));
                                        break;
                                    } else {
                                        if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] == 0) {
                                            this.gameData.money += this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2];
                                            showMessage(new StringBuffer("得到").append(this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2]).append("钱").toString());
                                            break;
                                        } else if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] == 1) {
                                            showMessage(new StringBuffer("得到").append(this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2]).append("经验").toString());
                                            break;
                                        } else if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] == 2) {
                                            ItemDrop drop = new ItemDrop(this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][1], this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2]);
                                            this.gameData.table.addItem(drop.itemId, drop.count);
                                            showMessage(new StringBuffer("得到").append(drop.count).append("个").append(drop.name).toString());
                                            break;
                                        } else if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] == 3) {
                                            Channel equipment = new Channel(this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][1], 0, this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2]);
                                            this.gameData.table.addItem(equipment.itemId, 0, equipment.count);
                                            showMessage(new StringBuffer("得到").append(equipment.count).append("个").append(equipment.name).toString());
                                            break;
                                        } else if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] != 4) {
                                            if (this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][0] == 5) {
                                                // The amount is 1-based here, so amount 1 names
                                                // characterNames[0].
                                                showMessage(new StringBuffer("找到").append(this.characterNames[this.quests[this.cueTable[row][2]].rewards[this.cueTable[row][3]][2] - 1]).toString());
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                case 7:
                                    startMoveGroup(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3], true);
                                    break;
                                case 8:
                                    setActorFlag(this.cueTable[row][1], this.cueTable[row][2]);
                                    break;
                                case 9:
                                    focusActor(this.cueTable[row][1]);
                                    break;
                                case 10:
                                    runStepAction(this.cueTable[row][1]);
                                    break;
                                case 11:
                                    moveActor(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3]);
                                    break;
                                case 12:
                                    int transition = this.cueTable[row][1];
                                    int transitionY = this.cueTable[row][3];
                                    int transitionX = this.cueTable[row][2];
                                    // Type 10 or 16 starts fully faded at 255 and type 13 at 0.
                                    // The three values are handed on through transitionArgs, which
                                    // must hold at least three entries.
                                    if (transition == 10 || transition == 16) {
                                        fadeAlpha = 255;
                                    }
                                    if (transition == 13) {
                                        fadeAlpha = 0;
                                    }
                                    this.transitionRunning = true;
                                    this.transitionArgs[0] = transition;
                                    this.transitionArgs[1] = transitionX;
                                    this.transitionArgs[2] = transitionY;
                                    this.cgSprite = null;
                                    this.screenBlank = false;
                                    break;
                                case 13:
                                    this.choiceMenuId = this.cueTable[row][1];
                                    this.promptIndex = 0;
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
                                    setSubScene(40);
                                    break;
                                case 14:
                                    this.cueStep++;
                                    break;
                                case 15:
                                    int story = this.cueTable[row][1];
                                    int storyTransition = this.cueTable[row][2];
                                    this.storyIndex = story;
                                    this.transitionRunning = true;
                                    this.transitionArgs[0] = storyTransition;
                                    this.transitionArgs[1] = 0;
                                    this.transitionArgs[2] = 0;
                                    setSubScene(29);
                                    break;
                                case 16:
                                    this.spotlight = true;
                                    if (this.scriptRunning) {
                                        this.cueStep++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 17:
                                    advanceCue();
                                    break;
                                case 18:
                                    moveToNpc(1);
                                    this.messageWaitsForKey = true;
                                    showMessage(ImageLoader.loadText("/say/help.say", this.cueTable[row][1]));
                                    break;
                                case 19:
                                    moveToNpc(this.cueTable[row][1]);
                                    moveToNpcAndCount(this.cueTable[row][1]);
                                    break;
                                case 20:
                                    startMoveGroupWithDir(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3]);
                                    break;
                                case 21:
                                    startSlideGroup(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3], false);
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
                                    if (this.scriptRunning) {
                                        this.cueStep++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 24:
                                    startDialog(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3]);
                                    break;
                                case 25:
                                    advanceIfIdle();
                                    break;
                                case 30:
                                    startMoveGroup(this.cueTable[row][1], this.cueTable[row][2], this.cueTable[row][3], false);
                                    break;
                                case 31:
                                    startCueForType(this.cueTable[row][1], this.cueTable[row][2], false);
                                    break;
                                case 32:
                                    int typeA = this.cueTable[row][1];
                                    int typeB = this.cueTable[row][2];
                                    this.spotlight = true;
                                    this.spotlightTypeA = typeA;
                                    this.spotlightTypeB = typeB;
                                    if (this.scriptRunning) {
                                        this.cueStep++;
                                        cueTicks = 0;
                                        break;
                                    }
                                    break;
                                case 33:
                                    advanceCue();
                                    break;
                                case 34:
                                    this.messageWaitsForKey = true;
                                    this.sayIndex = this.cueTable[row][1];
                                    showMessage(ImageLoader.loadText("/say/rw.say", this.sayIndex));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // 对所有生物进行循环
                for (i = 0; i < this.actorCount; i++) {
                    if (this.actors[i] != null && this.actors[i].visible) {
                        if (this.actors[i].locked) {
                            Actor actor = this.actors[i];
                            if (actor.pendingAnim != null && actor.pendingAnim.done) {
                                actor.locked = false;
                                this.cueRunning = false;
                                this.activeCueType = 0;
                                if (actor.countsSteps && this.scriptRunning) {
                                    this.cueStep++;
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
                                this.actors[i].setAction(0);
                            } else {
                                this.actors[i].setAction(1);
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
                    // While battleFlash is set, input, the actors[0] sync and NPC checks are all
                    // skipped.
                    if (!this.battleFlash) {
                        if (this.riding) {
                            this.rideSprite.update();
                        }
                        // actors[0] mirrors the player before and after input handling, so it
                        // follows any movement this frame.
                        this.actors[0].x = this.player.x;
                        this.actors[0].y = this.player.y;
                        if (this.autoWalking) {
                            // Auto-walk ends once the player has covered walkLength tiles along
                            // its facing, with both axes measured in tileWidth. Example:
                            // walkLength 3 with tileWidth 16 ends after 48 pixels.
                            if (this.player.direction == 0 && Math.abs(this.player.y - this.walkOriginY) >= this.walkLength * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.walkOriginX = 0;
                                this.walkOriginY = 0;
                                this.walkLength = 0;
                                clearKeys();
                            }
                            if (this.player.direction == 1 && Math.abs(this.player.y - this.walkOriginY) >= this.walkLength * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.walkOriginX = 0;
                                this.walkOriginY = 0;
                                this.walkLength = 0;
                                clearKeys();
                            }
                            if (this.player.direction == 2 && Math.abs(this.player.x - this.walkOriginX) >= this.walkLength * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.walkOriginX = 0;
                                this.walkOriginY = 0;
                                this.walkLength = 0;
                                clearKeys();
                            }
                            if (this.player.direction == 3 && Math.abs(this.player.x - this.walkOriginX) >= this.walkLength * this.tileWidth) {
                                this.autoWalking = false;
                                paused = false;
                                this.walkOriginX = 0;
                                this.walkOriginY = 0;
                                this.walkLength = 0;
                                clearKeys();
                            }
                        }
                        this.dirty = false;
                        this.lastEventIndex = -1;
                        // This is a row-major tile index. Example: tiles 16x16, mapWidth 20,
                        // position (40, 35) gives row 2, column 2, index 42.
                        this.playerTileIndex = (this.player.y / this.tileHeight) * this.mapWidth + (this.player.x / this.tileWidth);
                        this.triggerStep = 0;
                        this.lastDirection = this.player.direction;
                        // Key priority is action, back, keyNine, up, down, left, right, select, then
                        // idle. keyNine only throws the keys away.
                        if (keyAction) {
                            clearKeys();
                            setSubScene(14);
                        } else if (keyBack) {
                            clearKeys();
                            setSubScene(12);
                        } else if (keyNine) {
                            clearKeys();
                        } else if (keyUp) {
                            this.player.setDir((byte) 0);
                            if (!this.riding) {
                                this.actors[0].setAction(Actor.ANIM_WALK_UP);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    stepPlayer(0);
                                    // The history shifts first so that slot 0 can take the newest
                                    // position.
                                    shiftPositionHistory();
                                    this.player.trailX[0] = this.player.x;
                                    this.player.trailY[0] = this.player.y;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.rideSprite.action != this.player.direction) {
                                    this.rideSprite.setAction(this.player.direction);
                                }
                                // While riding, the player moves at speed 8 only when checkCutsceneTrigger
                                // allows it.
                                if (checkCutsceneTrigger()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    stepPlayer(0);
                                }
                            }
                        } else if (keyDown) {
                            this.player.setDir((byte) 1);
                            if (!this.riding) {
                                this.actors[0].setAction(Actor.ANIM_WALK_DOWN);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    stepPlayer(1);
                                    shiftPositionHistory();
                                    this.player.trailX[0] = this.player.x;
                                    this.player.trailY[0] = this.player.y;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.rideSprite.action != this.player.direction) {
                                    this.rideSprite.setAction(this.player.direction);
                                }
                                if (checkCutsceneTrigger()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    stepPlayer(1);
                                }
                            }
                        } else if (keyLeft) {
                            this.player.setDir((byte) 2);
                            if (!this.riding) {
                                this.actors[0].setAction(Actor.ANIM_WALK_LEFT);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    stepPlayer(2);
                                    shiftPositionHistory();
                                    this.player.trailX[0] = this.player.x;
                                    this.player.trailY[0] = this.player.y;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.rideSprite.action != this.player.direction) {
                                    this.rideSprite.setAction(this.player.direction);
                                }
                                if (checkCutsceneTrigger()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    stepPlayer(2);
                                }
                            }
                        } else if (keyRight) {
                            this.player.setDir((byte) 3);
                            if (!this.riding) {
                                this.actors[0].setAction(Actor.ANIM_WALK_RIGHT);
                                if (canPlayerMove()) {
                                    this.player.speedX = 4;
                                    this.player.speedY = 4;
                                    stepPlayer(3);
                                    shiftPositionHistory();
                                    this.player.trailX[0] = this.player.x;
                                    this.player.trailY[0] = this.player.y;
                                    this.historyCount++;
                                }
                            } else {
                                if (this.rideSprite.action != this.player.direction) {
                                    this.rideSprite.setAction(this.player.direction);
                                }
                                if (checkCutsceneTrigger()) {
                                    this.player.speedX = 8;
                                    this.player.speedY = 8;
                                    stepPlayer(3);
                                }
                            }
                        } else if (keySelect) {//当前动作
                            clearKeys();
                            if (this.player.touched) {
                                if (this.player.touchedId == 65) {
                                    // The action on actor type 65 fires only once its target is
                                    // not already in state 1.
                                    if (this.actors[this.player.touchedIndex].state != 1) {
                                        this.actors[this.player.touchedIndex].setAction(1);
                                        markChestOpened(this.currentMap, this.player.touchedIndex);
                                        setSubScene(28);
                                    }
                                } else if (this.player.touchedId != 63 && this.player.touchedId != 64 && this.player.touchedId != 68 && this.player.touchedId != 1 && this.player.touchedId != 2 && this.player.touchedId != 3 && this.player.touchedId != 4 && this.player.touchedId > 0 && this.player.touchedId <= 52) {
                                    // A unit matched by findOpenQuest starts a script only if it is not
                                    // done. An touchedId with no unit falls back to a plain dialog.
                                    int unitIndex = findOpenQuest(this.player.touchedId);
                                    if (unitIndex != -1) {
                                        rebuildQuests();
                                        if (!this.quests[unitIndex].done) {
                                            // A nonzero counter becomes 2 when the unit's goal is
                                            // met and 1 otherwise. Only unit indices 0, 2, 3 and 5
                                            // are checked. Index 3 also removes one item of the
                                            // unit's kind when met.
                                            if (this.questStates[unitIndex][0] != 0) {
                                                switch (unitIndex) {
                                                    case 0:
                                                        if (this.quests[unitIndex].progress >= this.quests[unitIndex].targetSlot) {
                                                            this.questStates[unitIndex][0] = 2;
                                                            break;
                                                        } else {
                                                            this.questStates[unitIndex][0] = 1;

                                                            break;
                                                        }
                                                    case 2:
                                                        if (this.quests[unitIndex].target == this.currentMap && this.quests[unitIndex].targetSlot == this.player.touchedId) {
                                                            this.questStates[unitIndex][0] = 2;
                                                            break;
                                                        } else {
                                                            this.questStates[unitIndex][0] = 1;
                                                            break;
                                                        }
                                                    case 3:
                                                        if (this.quests[unitIndex].progress >= this.quests[unitIndex].targetSlot) {
                                                            this.gameData.table.removeItem(this.gameData.table.indexOf(this.quests[unitIndex].target), 1);
                                                            this.questStates[unitIndex][0] = 2;
                                                            break;
                                                        } else {
                                                            this.questStates[unitIndex][0] = 1;
                                                            break;
                                                        }
                                                    case 5:
                                                        if (this.quests[unitIndex].progress >= this.quests[unitIndex].targetSlot) {
                                                            this.questStates[unitIndex][0] = 2;
                                                            break;
                                                        } else {
                                                            this.questStates[unitIndex][0] = 1;
                                                            break;
                                                        }

                                                }
                                            }
                                            rebuildQuests();
                                            int steps[][] = this.quests[unitIndex].steps;
                                            this.screenBlank = false;
                                            clearPendingMove();
                                            this.riding = false;
                                            this.skipAdvance = true;
                                            resetActorCues();
                                            // The unit's step table becomes the cue script.
                                            // cueStep 0 makes row 0 run on the next frame.
                                            setCueTable(steps);
                                            this.scriptRunning = true;
                                            this.cueStep = 0;
                                        }
                                    } else {
                                        startDialog(this.player.touchedId, 0, 0);
                                    }
                                }
                            }
                        } else if (!this.riding) {
                            this.actors[0].setAction(this.player.direction + 4);
                        } else if (this.rideSprite.action != this.player.direction) {
                            this.rideSprite.setAction(this.player.direction);
                        }
                        this.actors[0].x = this.player.x;
                        this.actors[0].y = this.player.y;
                        checkNpcContact();
                        checkDoor();
                    }
                }
            }

            animateSprites();
            // Camera following fakes key presses that the next frame's input code reads. It
            // finishes the column first, then the row. On arrival it clears keys, resets the
            // camera and advances the script.
            if (this.cameraFollowing) {
                int targetCol = this.cameraTargetCol;
                int targetRow = this.cameraTargetRow;
                if (targetCol > this.player.x / this.tileWidth) {
                    keyRight = true;
                } else if (targetCol < this.player.x / this.tileWidth) {
                    keyLeft = true;
                } else {
                    keyRight = false;
                    keyLeft = false;
                    // Rows are measured with tileWidth here as well, so a tile size other than 16
                    // moves the arrival point.
                    if (targetRow > this.player.y / this.tileWidth) {
                        keyDown = true;
                    } else if (targetRow < this.player.y / this.tileWidth) {
                        keyUp = true;
                    } else {
                        clearKeys();
                        resetCamera();
                        if (this.scriptRunning) {
                            this.cueStep++;
                        }
                    }
                }
            }
            // The wait ends on the first check where clockTick is greater than waitLimit. Example:
            // a limit of 30 ends at 31.
            if (this.waiting && this.clockTick > this.waitLimit) {
                if (this.scriptRunning) {
                    this.cueStep++;

                }
                this.clockTick = 0;
                this.waiting = false;
                this.waitLimit = 0;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
            cueStep++;
        }
    }

    private void saveHeroPosition() {
        HeroEquipment.playerPosition[0] = actors[0].x;
        HeroEquipment.playerPosition[1] = actors[0].y;
        HeroEquipment.playerPosition[2] = actors[0].direction;
    }

    private void clearPendingMove() {
        autoWalking = false;
        walkOriginX = 0;
        walkOriginY = 0;
        walkLength = 0;
    }

    /**
     * Presses a direction key in code: 0 up, 1 down, 2 left, 3 right. The player's current
     * position is recorded as the follow target.
     */
    private void flagPlayerMove(int direction, int extra) {
        walkOriginX = player.x;
        walkOriginY = player.y;
        walkLength = 1;
        paused = true;
        autoWalking = true;// 行走中
        if (direction == 0) {
            keyUp = true;
        }
        if (direction == 1) {
            keyDown = true;
        }
        if (direction == 2) {
            keyLeft = true;
        }
        if (direction == 3) {
            keyRight = true;
        }
    }

    /**
     * Only actors of the given type that are not already moving start; an actor mid-move keeps its
     * current target. paused stays set while the move runs. When steps are counted, each started
     * actor adds one.
     */
    private void startMoveGroup(int type, int direction, int distance, boolean pushCamera) {
        animateRide = false;
        riding = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = false;
                    actors[i].moveOriginX = actors[i].x;
                    actors[i].moveOriginY = actors[i].y;
                    actors[i].pushesCamera = pushCamera;
                    paused = true;
                    actors[i].moveDir = direction;
                    actors[i].moveDistance = distance;
                    actors[i].moving = true; // 移动中
                    if (scriptRunning) {
                        cueStep++;
                    }
                }
            }
        }
    }

    private void startMoveGroupWithDir(int type, int direction, int distance) {
        animateRide = true;

        riding = true;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = false;
                    actors[i].moveOriginX = actors[i].x;// 移动开始位置
                    actors[i].moveOriginY = actors[i].y;// 移动开始位置
                    // moveToNpc runs for each matching actor, before the target is set.
                    moveToNpc(type);
                    actors[i].moveDir = direction;//移动目标位置
                    actors[i].moveDistance = distance;//移动目标位置
                    actors[i].pushesCamera = true;//移动方向
                    paused = true;
                    actors[i].moving = true; // 移动中
                    if (scriptRunning) {
                        cueStep++;
                    }
                }
            }
        }
    }

    private void startSlideGroup(int type, int direction, int distance, boolean flag) {
        animateRide = false;
        riding = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == type && actors[i].moving == false) {
                    actors[i].sliding = true;
                    actors[i].moveOriginX = actors[i].x;
                    actors[i].moveOriginY = actors[i].y;
                    actors[i].pushesCamera = false;
                    actors[i].moveDir = direction;
                    actors[i].moveDistance = distance;
                    paused = true;
                    actors[i].moving = true; // 移动中
                    if (scriptRunning) {
                        cueStep++;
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
                    actors[i].visible = false;
                }
                if (mode == 0) {
                    actors[i].visible = true;
                }
            }
        }
        if (scriptRunning) {
            cueStep++;
        }
    }

    /**
     * direction 0 to 3 is up, down, left, right, matching the key order in flagPlayerMove. The camera
     * scrolls only when the actor is at or past the centre of the 240x320 screen in the direction
     * of travel. Otherwise the actor moves within the screen bounds.
     */
    private void stepActor(Actor actor, int direction) {
        actor.speedX = 4;
        actor.speedY = 4;
        int px = actor.screenX;
        // The check uses a point 30 pixels above the actor's screen position.
        int py = actor.screenY - 30;

        boolean pastCentre;

        if (direction == 3) {
            pastCentre = px >= 120;
        } else if (direction == 2) {
            pastCentre = px <= 120;
        } else if (direction == 1) {
            pastCentre = py >= 160;
        } else if (direction == 0) {
            pastCentre = py <= 160;
        } else {
            pastCentre = true;
        }

        if (pastCentre) {
            if (scrollCamera(direction, actor.speedX, actor.speedY)) {
                actor.moveScrolled(direction);
            } else {
                actor.moveWithin(direction, 0, 0, 240, 320);
            }
        } else {
            actor.moveWithin(direction, 0, 0, 240, 320);
        }
    }

    private void shiftPositionHistory() {
        // Each slot takes the one before it, oldest first, so that no slot is overwritten before
        // it has been copied on.
        // historyCount reaches at most 11 before resetting, so trailX and trailY must hold at
        // least 12 entries.
        if (historyCount >= 11) {
            player.trailX[11] = player.trailX[10];
            player.trailY[11] = player.trailY[10];
        }
        if (historyCount >= 10) {
            player.trailX[10] = player.trailX[9];
            player.trailY[10] = player.trailY[9];
        }
        if (historyCount >= 9) {
            player.trailX[9] = player.trailX[8];
            player.trailY[9] = player.trailY[8];
        }
        if (historyCount >= 8) {
            player.trailX[8] = player.trailX[7];
            player.trailY[8] = player.trailY[7];
        }
        if (historyCount >= 7) {
            player.trailX[7] = player.trailX[6];
            player.trailY[7] = player.trailY[6];
        }
        if (historyCount >= 6) {
            player.trailX[6] = player.trailX[5];
            player.trailY[6] = player.trailY[5];
        }
        if (historyCount >= 5) {
            player.trailX[5] = player.trailX[4];
            player.trailY[5] = player.trailY[4];
        }
        if (historyCount >= 4) {
            player.trailX[4] = player.trailX[3];
            player.trailY[4] = player.trailY[3];
        }
        if (historyCount >= 3) {
            player.trailX[3] = player.trailX[2];
            player.trailY[3] = player.trailY[2];
        }
        if (historyCount >= 2) {
            player.trailX[2] = player.trailX[1];
            player.trailY[2] = player.trailY[1];
        }
        if (historyCount > 0) {
            player.trailX[1] = player.trailX[0];
            player.trailY[1] = player.trailY[0];
        }
        if (historyCount >= 11) {
            historyCount = 0;
        }
    }

    /**
     * The message is stored first, because it is only read once the scene has switched to 27.
     */
    private void showMessage(String message) {
        pendingMessage = message;
        setSubScene(27);
    }

    private void loadSceneObjects() {

        addNpc(1, HeroEquipment.playerPosition[2], HeroEquipment.playerPosition[0], HeroEquipment.playerPosition[1]);

        rideSprite = new Sprite("/spr/fei.sprite", "/spr/fei.png");

        for (int i = 1; i < gameData.activeIds.length; i++) {
            if (gameData.activeIds[i] != 0) {
                addNpc(gameData.activeIds[i] + 1, 1, HeroEquipment.playerPosition[0], HeroEquipment.playerPosition[1]);
            }
        }
        // Pixel position divided by 16 gives the tile, e.g. 200/16 = 12. This is the inverse of
        // the shift in enterScene.
        startTileX = HeroEquipment.playerPosition[0] / 16;
        startTileY = HeroEquipment.playerPosition[1] / 16;

        int flagIndex = 0;
        for (int s = 0; s < recordNames.size(); s++) {
            String name = (String) recordNames.elementAt(s);
            int[] fields = (int[]) recordFields.elementAt(s);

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
                actor.x = posX;
                actor.y = posY;
                actor.setAction(dir);
                actor.visible = true;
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
                if (sceneFlags[currentMap][flagIndex]) {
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
                int destMap = fields[7];
                int destX = fields[8] * 128 + fields[9];
                int destY = fields[10] * 128 + fields[11];
                int requiredChapter = fields[6];

                Actor actor = new Actor(new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"));
                actor.type = 64;
                actor.x = posX;
                actor.y = posY;
                actor.destMap = destMap;
                actor.destX = destX;
                actor.destY = destY;
                actor.setAction(dir);
                actor.visible = true;
                actor.requiredChapter = requiredChapter;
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
                    actor.x = posX;
                    actor.y = posY;
                    actor.homeX = posX;
                    actor.homeY = posY;
                    actor.setAction(dir);
                    if (status == 0) {
                        actor.visible = true;
                    } else {
                        actor.visible = false;
                    }
                    actor.index = actorCount;
                    actors[actorCount++] = actor;
                }
            }
        }
    }

    /**
     * Loading order matters. parseSceneFile sets mapName, which loadMap needs for every map but
     * 70. loadSceneObjects must run before the hero is placed from startTileX and startTileY.
     */
    private void loadMapScene() {
        try {
            if (exitPending) {
                exitPending = false;
            }

            fadeAlpha = 0;
            menuMode = 0;
            currentScene = SUB_WALK;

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
                initNewGame();
            }

            mapTiles = new Image[3];
            if (mapTiles[0] == null) {
                mapTiles[0] = ImageLoader.loadImage("/ui/b0.png");
            }
            if (mapTiles[1] == null) {
                mapTiles[1] = ImageLoader.loadImage("/ui/b1.png");
            }
            if (mapTiles[2] == null) {
                mapTiles[2] = ImageLoader.loadImage("/ui/bn.png");
            }

            loadBorderImages();
            repaintAndWait();

            String mapDir = "/map/";
            mapName = null;
            repaintAndWait();
            recordNames = new Vector();
            recordFields = new Vector();

            // Map 70 uses the world files. Other numbers are zero-padded to two digits, e.g. 7
            // gives map07.scene and 12 gives map12.scene.
            if (currentMap == 70) {
                parseSceneFile(mapDir + "world.scene");
            } else if (currentMap > 9) {
                parseSceneFile(mapDir + "map" + currentMap + ".scene");
            } else {
                parseSceneFile(mapDir + "map0" + currentMap + ".scene");
            }

            if (panelTiles == null) {
                panelTiles = new Image[12];
                for (int i = 0; i < panelTiles.length; i++) {
                    panelTiles[i] = ImageLoader.loadImage("/ui/k" + i + ".png");
                }
            }

            if (currentMap == 0 && bgImages == null) {
                bgImages = new Image[4];
                for (int i = 0; i < bgImages.length; i++) {
                    bgImages[i] = ImageLoader.loadImage("/ui/kkk" + i + ".png");
                }
            }

            repaintAndWait();

            if (currentMap == 70) {
                loadMap(mapDir + "world.map");
            } else {
                loadMap(mapDir + mapName + ".map");
            }

            repaintAndWait();

            if (currentMap == 3 || currentMap == 4) {
                cloudImage = ImageLoader.loadImage("/scene/cloud.png");
            }

            loadSceneObjects();
            repaintAndWait();
            int startX = startTileX;
            int startY = startTileY;

            player = new Actor(0);
            if (scriptRunning) {
                walkTiles(startX, startY);
            } else {
                walkTilesPadded(startX, startY);
            }
            // actors[0] is the first actor added in loadSceneObjects. It takes its final position
            // from player, and saveHeroPosition reads it back from index 0.
            actors[0].x = player.x;
            actors[0].y = player.y;
            actors[0].setAction(lastDirection);
            player.direction = lastDirection;
            // Directions 4 to 7 fold onto facings 0 to 3, e.g. 6 becomes 2.
            if (player.direction > 3) {
                player.direction -= 4;
            }
            repaintAndWait();

            // Every trail slot starts at the player's position so followers begin stacked on the
            // hero.
            for (int i = 0; i < player.trailX.length; i++) {
                player.trailX[i] = player.x;
                player.trailY[i] = player.y;
            }
            if (currentMap != 0) {
                letterboxHeight = 0;
            } else {
                letterboxHeight = 160;
            }
            mapName = null;
            repaintAndWait();
            resetCamera();
            repaintAndWait();
            clearSprites();
            spawnSprites();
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
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            boolean inHeader = true;
            int len = in.available();
            sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                in.read(oneByte);
                if (new String(oneByte).equals("<")) {
                    if (inHeader) {
                        mapName = sb.toString();
                    }

                    in.readFully(nameBytes);
                    // Skips the counter past the name bytes, so the loop bound from available()
                    // still matches the bytes consumed.
                    i += 5;
                    recordNames.addElement(new String(nameBytes));
                    inHeader = false;
                    sb = new StringBuffer();
                    in.readFully(dataBytes);
                    for (int j = 0; j < dataBytes.length; j++) {
                        // The bytes are signed, so each field ranges from -128 to 127. Coordinates
                        // are therefore built from two fields: a block times 128 plus an offset.
                        values[j] = dataBytes[j];
                    }
                    i += 12;
                    recordFields.addElement(values);
                    // Fresh arrays are needed for each record because the Vectors keep references.
                    // Reusing them would make every stored record hold the last one's data.
                    nameBytes = new byte[5];
                    dataBytes = new byte[12];
                    values = new int[12];
                }
                if (inHeader) {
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

    private void enterScene(int mapId, int tileX, int tileY) {
        setScene(SCENE_LOAD_MAP);
        currentMap = mapId;

        // Tile to pixel: tileX << 4 = tileX*16, e.g. tile 5 gives 80. loadSceneObjects divides by
        // 16 to get the tile back.
        HeroEquipment.playerPosition[0] = tileX << 4;
        HeroEquipment.playerPosition[1] = tileY << 4;
    }

    private void handleInput() {
        playMusic(0);
        if (currentScene == SUB_MENU_LIST) {
            if (keyLeft) {
                clearKeys();
                if (exitPromptStep == 0) {
                    mainMenuIndex--;
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = OptionMenu.MAIN_MENU.length - 1;
                    }
                }
            }
            if (keyRight) {
                clearKeys();
                if (exitPromptStep == 0) {
                    mainMenuIndex++;
                    if (mainMenuIndex > OptionMenu.MAIN_MENU.length - 1) {
                        mainMenuIndex = 0;
                    }
                }
            }
            // exitPromptStep tracks the exit prompt: 0 is no prompt, 1 is asking, 2 is confirmed. Back at
            // 1 confirms, and back at 2 closes the application.
            if (keyBack) {
                clearKeys();
                if (exitPromptStep == 2) {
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

                if (exitPromptStep == 1) {
                    exitPromptStep = 2;
                }
            }
            if ((keySelect) || (keyAction)) {
                clearKeys();
                // mainMenuIndex is the menu entry. Left and right move it only while exitPromptStep is 0,
                // and it wraps at both ends, e.g. left from 0 gives OptionMenu.MAIN_MENU.length - 1.
                switch (mainMenuIndex) {
                    case 0:// 新游戏
                        storyTextId = 0;
                        newGamePending = true;
                        setScene(SCENE_LOAD_MAP);
                        break;
                    case 1:// 读取游戏
                        if (hasSave) {
                            startTileX = 0;
                            startTileY = 0;
                            newGame();
                            loadGame();
                            loadGameTables();
                            setScene(SCENE_LOAD_MAP);
                        }
                        break;
                    case 2:
                        initScrollState();
                        currentScene = 1;
                        break;
                    case 3:
                        canScrollAbout = false;
                        if ((aboutLines.length - 1) / linesPerPage > 0) {
                            canScrollAbout = true;
                            aboutPage = 0;
                        } else {
                            canScrollAbout = false;
                            aboutPage = 0;
                        }
                        currentScene = 2;
                        break;
                    case 4:// 更多游戏
                        try {
                            app.platformRequest("http://portal.example/go/more");
                            app.destroyApp(false);
                        } catch (Exception e) {
                        }
                        break;
                    case 5:// 音量设置
                        currentScene = 3;
                        break;
                    case 6:// 退出游戏
                        // Choosing exit toggles the prompt between 0 and 1. The final exit happens
                        // only once exitPromptStep is 2.
                        if (exitPromptStep == 0) {
                            exitPromptStep = 1;
                            return;
                        } else if (exitPromptStep == 1) {
                            exitPromptStep = 0;
                            return;
                        } else if (exitPromptStep == 2) {
                            try {
                                if (musicOn) {
                                    musicPlayer.stop();
                                    musicPlayer.deallocate();
                                    musicPlayer.close();
                                }
                                app.platformRequest("http://portal.example/go/more");
                                app.destroyApp(false);
                            } catch (Exception e) {
                            }
                            break;
                        }
                }
            }
        }
        if (currentScene == 1 && canScrollHelp && keyAction) {
            clearKeys();
            helpPage++;
            // (length - 1) / linesPerPage is the last page index, e.g. 25 lines at 10 per page
            // gives 2, so pages 0 to 2 cycle. linesPerPage must be non-zero.
            if (helpPage > (helpLines.length - 1) / linesPerPage) {
                helpPage = 0;
            }
        }
        if (currentScene == 1 && keyBack) {
            clearKeys();
            currentScene = SUB_MENU_LIST;
        }
        if (currentScene == 2 && canScrollAbout && keyAction) {
            clearKeys();
            aboutPage++;
            if (aboutPage > (aboutLines.length - 1) / linesPerPage) {
                aboutPage = 0;
            }
        }
        if (currentScene == 2 && keyBack) {
            clearKeys();
            currentScene = SUB_MENU_LIST;
        }
        if (currentScene == 3) {
            playMusic(0);
            if (keyBack) {
                clearKeys();
                currentScene = SUB_MENU_LIST;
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
        loadProgress++;
        repaint();
        serviceRepaints();
        return loadProgress;
    }

    private void initScrollState() {
        canScrollHelp = false;
        helpPage = 0;
        // More than one page of text is needed before scrolling is enabled, e.g. 10 lines at 10
        // per page gives 0, so no scrolling.
        if ((helpLines.length - 1) / linesPerPage > 0) {
            canScrollHelp = true;
        } else {
            canScrollHelp = false;
        }
    }

    private static void loadBorderImages() {
        // A new array is made on every call, so these images are reloaded each time a map loads.
        borderImages = new Image[3];
        for (int i = 0; i < borderImages.length; i++) {
            if (borderImages[i] == null) {
                borderImages[i] = ImageLoader.loadImage("/ui/ts" + i + ".png");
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
            imageCache[cacheCount] = ImageLoader.loadImage(path);
            cacheCount++;
            return imageCache[cacheCount - 1];
        } else {
            return imageCache[slot];
        }
    }

    private void addNpcActor(String name, int px, int py, int dir, int type, int patrolMode) {
        Actor actor = new Actor(new Sprite("/npc/" + name + ".sprite", "/npc/" + name + ".png"));
        actor.type = type;
        actor.x = px;
        actor.y = py;
        actor.homeX = px;
        actor.homeY = py;
        actor.patrolMode = patrolMode;
        actor.setAction(dir);
        actor.index = actorCount;
        actors[actorCount++] = actor;
        actor.visible = true;
        actor.waitTicks = 0;

        // actorLinks rows are {actor index, state}. The first row whose index matches disables the
        // actor and sets its state. Indices follow load order, so adding records earlier in the
        // scene file shifts which actor a row hits.
        if (actorLinks != null) {
            for (int i = 0; i < actorLinks.length; i++) {
                if (actorLinks[i][0] == actor.index) {
                    actor.visible = false;
                    actor.waitTicks = actorLinks[i][1];
                    break;
                }
            }
        }
    }

    private void addSceneActor(String name, int px, int py, int dir, int chestId) {
        Actor actor = new Actor(new Sprite("/scene/" + name + ".sprite", "/scene/" + name + ".png"));
        // Scene actors are type 65, and kind-3 records use 64, so the two can be told apart by
        // type.
        actor.type = 65;
        actor.x = px;
        actor.y = py;
        actor.chestId = chestId;
        actor.setAction(dir);
        actor.visible = true;
        actor.index = actorCount;
        actors[actorCount++] = actor;
    } //章节

    /**
     * 添加新NPC，已有同编号且未激活的NPC时替换它
     */
    private void addNpc(int actorId, int direction, int x,
            int y) {
        // Only ids 1 to 4 get a sprite; any other id builds the Actor with a null sprite.
        Sprite sprite = null;
        Actor npc;
        if (actorId == 1) {
            sprite = new Sprite("/npc/litia.sprite",
                    "/npc/litia.png");
        }
        if (actorId == 2) {
            sprite = new Sprite("/npc/yanyu.sprite",
                    "/npc/yanyu.png");
        }
        if (actorId == 3) {
            sprite = new Sprite("/npc/liume.sprite",
                    "/npc/liume.png");
        }
        if (actorId == 4) {
            sprite = new Sprite("/npc/liuba.sprite",
                    "/npc/liuba.png");
        }
        npc = new Actor(actorId, sprite);
        npc.x = x;
        npc.y = y;
        npc.homeX = x;
        npc.homeY = y;
        npc.setAction(direction);
        npc.visible = true;
        // 查找并添加NPC
        int added = 0;
        // The first inactive actor with the same id is replaced in place; otherwise the NPC is
        // appended.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type == actorId) {
                if (!actors[i].visible) {
                    actors[i] = npc;
                    actors[i].index = i;
                    added = 1;
                    break;
                }
            }
        }
        if (added == 0) {
            npc.index = actorCount;
            // Appending needs a free slot in actors, since the index is not checked against the
            // array length.
            actors[actorCount++] = npc;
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
            stepPlayer(3);
        }

        for (i = 0; i < (dy * tileHeight);
                i += player.speedY) {
            stepPlayer(1);
        }
    }

    private void walkTilesPadded(int dx, int dy) {
        int i;

        // Walks 8 pixels past the tile distance; at speed 4 that is two extra frames.
        for (i = 0;
                i < ((dx * tileWidth) + 8);
                i += player.speedX) {
            stepPlayer(3);
        }

        for (i = 0;
                i < ((dy * tileHeight) + 8);
                i += player.speedY) {
            stepPlayer(1);
        }
    }

    /**
     * 角色移动（逐帧）
     */
    private void stepTiles(int dx, int dy) {
        int i;

        // dx and dy count one-pixel calls to stepPlayerPixel, not tiles, so the player lands on an
        // exact pixel. x is walked first, then y, and negative values do nothing.
        for (i = 0; i < dx; i++) {
            stepPlayerPixel(3);
        }

        for (i = 0; i < dy; i++) {
            stepPlayerPixel(1);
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
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && actors[i].visible && (isOnScreen(actors[i]))) {
                if (actors[i].type == 2) {
                    continue;
                }
                if (actors[i].type == 3) {
                    continue;
                }
                if (actors[i].type == 4) {
                    continue;
                }
                if (actors[i].type == 88) {
                    continue;
                }
                int distX = Math.abs(actors[i].x - player.x);
                int distY = Math.abs(actors[i].y - player.y);
                distX /= tileWidth;
                distY /= tileHeight;
                if ((actors[i].index != player.index)
                        && (distX < 20) && (distY < 20)) {

                    if (actors[i].collides(x, y, player, 0)
                            || actors[i].collides(x, y, player, 2)) {
                        canMove = false;
                    }

                    if (!canMove) {

                        // Colliding actors with ids of 4 or less, or id 73, stop movement.
                        // Touching id 65 returns true at once, so later actors and the id 88 loop
                        // are not checked. Other colliding ids do not block.
                        if (actors[i].type <= 4) {

                            return false;

                        } else if (actors[i].type == 73) {
                            return false;
                        } else if (actors[i].type == 65) {
                            return true;
                        }
                    }
                }
            }
        }

        boolean clearOfTrigger = true;
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && actors[i].visible && (isOnScreen(actors[i]))) {
                if (actors[i].type == 88) {
                    Math.abs(actors[i].x - player.x);
                    Math.abs(actors[i].y - player.y);
                    if ((actors[i].index != player.index)) {
                        if (actors[i].collides(x, y, player, 0)) {
                            clearOfTrigger = false;
                        }
                        if (!clearOfTrigger) {
                            // 只在特定章节和场景下触发剧情
                            if (actors[i].type == 88) {

                                // Touching an id 88 actor loads a cutscene only on these chapter
                                // and scene pairs, and the move then goes ahead. On other pairs id
                                // 88 does not block either.
                                if ((chapter == 20 && currentMap == 13)
                                        || (chapter == 21 && currentMap == 14)
                                        || (chapter == 26 && currentMap == 21)
                                        || (chapter == 32 && currentMap == 25)
                                        || (chapter == 36 && currentMap == 27)
                                        || (chapter == 42 && currentMap == 30)
                                        || (chapter == 48 && currentMap == 40)) {
                                    loadCartoonData(chapter);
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
     * listed chapter and map pairs loads that chapter's cutscene. The method stops at the first
     * colliding id 88 actor.
     */
    private boolean checkCutsceneTrigger() {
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

        boolean clearOfTrigger = true;
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && actors[i].visible && (isOnScreen(actors[i]))) {
                if (actors[i].type == 88) {
                    Math.abs(actors[i].x - player.x);
                    Math.abs(actors[i].y - player.y);
                    if ((actors[i].index != player.index)) {
                        if (actors[i].collides(playerX, playerY, player, 0)) {
                            clearOfTrigger = false;
                        }
                        if (!clearOfTrigger) {
                            // 只在特定章节和场景下触发剧情
                            if (((chapter == 20 && currentMap == 13)
                                    || (chapter == 21 && currentMap == 14)
                                    || (chapter == 26 && currentMap == 21)
                                    || (chapter == 32 && currentMap == 25)
                                    || (chapter == 36 && currentMap == 27)
                                    || (chapter == 42 && currentMap == 30)
                                    || (chapter == 48 && currentMap == 40))
                                    && actors[i].type == 88) {
                                loadCartoonData(chapter);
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
        // Entrances are handled only while currentMap is 70. Each effect is tested against collision
        // modes 0 and 2 to 8 in that order. The first hit sets the matching state 1 to 8, and no
        // hit resets it to 0.
        if (currentMap == 70) {
            if (player != null) {
                playerX = player.x - (player.width >> 1);
                playerY = player.y - (player.height >> 1);

            }
            // The loop bound effectCount is static and must not exceed effects.length.
            for (int i = 0; i < effectCount; i++) {
                if (effects[i].active) {
                    if (effects[i].collides(playerX, playerY, player, 0)) {
                        effects[i].setState(1);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 2;
                            // Each entrance opens only once chapter is above its threshold; below
                            // it only a message is queued.
                            if (chapter > 0) {
                                enterScene(3, 21, 17);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 2)) {
                        effects[i].setState(2);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 13) {
                                // Chapter 14 also loads its cutscene before entering scene 10.
                                if (chapter == 14) {
                                    loadCartoonData(chapter);
                                }
                                enterScene(10, 21, 27);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 3)) {
                        effects[i].setState(3);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 19) {
                                enterScene(13, 8, 28);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 4)) {
                        effects[i].setState(4);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 24) {
                                enterScene(15, 7, 21);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 5)) {
                        effects[i].setState(5);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 41) {
                                enterScene(28, 4, 26);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 6)) {
                        effects[i].setState(6);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 30) {
                                enterScene(22, 21, 27);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 7)) {
                        effects[i].setState(7);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 43) {
                                enterScene(31, 20, 22);
                            } else {
                                showMessage("现在不是进去的时候");
                            }
                        }
                    } else if (effects[i].collides(playerX, playerY, player, 8)) {
                        effects[i].setState(8);
                        if (keySelect == true) {
                            clearKeys();
                            lastDirection = 0;
                            if (chapter > 47) {
                                enterScene(38, 3, 3);
                            } else {
                                showMessage("现在不是进去的时候");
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
    private boolean checkDoor() {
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

        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && actors[i].visible && (isOnScreen(actors[i]))) {
                if (actors[i].type == 2) {
                    continue;
                }
                if (actors[i].type == 3) {
                    continue;
                }
                if (actors[i].type == 4) {
                    continue;
                }
                // 计算角色和主角之间的距离（以 tile 为单位）
                int distX = Math.abs(actors[i].x - player.x) / tileWidth;
                int distY = Math.abs(actors[i].y - player.y) / tileHeight;

                // 只对附近的其他角色做判断
                if ((actors[i].index != player.index)
                        && (distX < 20) && (distY < 20)) {

                    if (actors[i].collides(facingX, facingY, player, 0)
                            || actors[i].collides(facingX, facingY, player, 2)) {
                        canMove = false;
                    }

                    if (!canMove) {

                        if (actors[i].type > 0) {
                            if (actors[i].type == 64) {
                                // A door opens once chapter has reached its requiredChapter. The
                                // listed chapter, scene and target triples load a cutscene before
                                // enterScene is called.
                                if (actors[i].requiredChapter <= chapter) {
                                    if (chapter == 5 && currentMap == 1
                                            && actors[i].destMap == 2) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 9 && currentMap == 3
                                            && actors[i].destMap == 4) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 10 && currentMap == 4
                                            && actors[i].destMap == 5) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 11 && currentMap == 5
                                            && actors[i].destMap == 4) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 13 && currentMap == 4
                                            && actors[i].destMap == 6) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 15 && currentMap == 11
                                            && actors[i].destMap == 12) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 23 && currentMap == 4
                                            && actors[i].destMap == 6) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 25 && currentMap == 15
                                            && actors[i].destMap == 17) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 31 && currentMap == 22
                                            && actors[i].destMap == 23) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 34 && currentMap == 22
                                            && actors[i].destMap == 23) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 44 && currentMap == 31
                                            && actors[i].destMap == 32) {
                                        loadCartoonData(chapter);
                                    }
                                    if (chapter == 45 && currentMap == 31
                                            && actors[i].destMap == 33) {
                                        loadCartoonData(chapter);
                                    }

                                    enterScene(actors[i].destMap, actors[i].destX,
                                            actors[i].destY);
                                } else {
                                    // Below the required chapter, entryBlocked is set and a
                                    // message is queued instead. The message is chosen by the
                                    // current scene and the door's target.
                                    entryBlocked = true;
                                    if (currentMap == 1 && actors[i].destMap == 0) {
                                        showMessage("师傅找你有事！");
                                    } else if (currentMap == 6 && actors[i].destMap == 9) {
                                        showMessage("禁止入内！");
                                    } else {
                                        showMessage("还有任务未完成！");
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

        for (int i = 0; i < actorCount; i++) {

            // 如果超出画面,不计算
            if ((actors[i] != null) && actors[i].visible && (isOnScreen(actors[i]))) {
                if (actors[i].type == 88) {
                    continue;
                }
                if (actors[i].type == 1) {
                    continue;
                }
                if (actors[i].type == 2) {
                    continue;
                }
                if (actors[i].type == 3) {
                    continue;
                }
                if (actors[i].type == 4) {
                    continue;
                }

                int distX = (Math.abs(actors[i].x - player.x)) / tileWidth;
                int distY = (Math.abs(actors[i].y - player.y)) / tileHeight;
                //要距离小于20才准备检测

                if ((actors[i].index != player.index)
                        && (distX < 20) && (distY < 20)) {

                    if (actors[i].collides(checkX, checkY, player, 0)) { // 判断角色面前是否有障碍物
                        canMove = false;
                    }

                    if (!canMove) {
                        // For id 65, touchedIndex is the actor's slot i, and its chestId is
                        // copied for the battle. The chest only turns: its action stays 1 once
                        // opened, which is what keeps it from being opened again.
                        if (actors[i].type == 65) {
                            player.touched = true;
                            player.touchedId = actors[i].type;
                            player.touchedIndex = i;
                            chestId = actors[i].chestId;
                            actors[i].touched = true;
                            actors[i].setDir((byte) 0);
                        } else if ((actors[i].type == 33) || (actors[i].type == 34)
                                || (actors[i].type == 35)) {
                            player.touched = true;
                            player.touchedId = actors[i].type;
                            // Ids 33 to 35 map to touchedIndex 0 to 2, for example 34 - 32 - 1 =
                            // 1.
                            player.touchedIndex = actors[i].type - 32 - 1;
                            actors[i].touched = true;
                            actors[i].setAction(0);
                        } else if (actors[i].type == 32) {
                            player.touched = true;
                            player.touchedId = actors[i].type;
                            player.touchedIndex = 0;
                            actors[i].touched = true;
                            actors[i].setAction(0);
                        } else if ((actors[i].type != 63) && (actors[i].type != 64)
                                && (actors[i].type != 68) && (actors[i].type != 1)
                                && (actors[i].type != 2) && (actors[i].type != 3)
                                && (actors[i].type != 4)
                                && (actors[i].type > 0)
                                && (actors[i].type <= 52)) {
                            // Other ids from 5 to 52 record the touch but leave touchedIndex
                            // unchanged.
                            player.touched = true;
                            player.touchedId = actors[i].type;
                            actors[i].touched = true;
                            actors[i].setAction(0);
                        }
                        return false; // 停止移动
                    } else {
                        // Each in-range actor that does not collide clears the touch fields.
                        player.touched = false;
                        actors[i].touched = false;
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
            stepPlayer(3);
        }
        for (int i = 0; i < y; i += player.speedY) {
            stepPlayer(1);
        }

        paused = false;
        player.direction = 1;
        // Each placement counts as one step while step counting is on.
        if (scriptRunning) {
            cueStep++;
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
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == actorId) {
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

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == actorId) {
                    newX = actors[i].x;
                    newY = actors[i].y;
                }
            }
        }
        stepTiles(newX, newY); //把主角移到该角色的坐标（主角默认面向下）
        paused = false;
        player.direction = 1;
        if (scriptRunning) {
            cueStep++;
        }
    }

    private void stepPlayerPixel(int direction) {
        // This makes the same decision as stepPlayer but moves one pixel per call.
        if (isPastCentre(direction)) {
            if (scrollCamera(direction, 1, 1)) {//检测摄像机是否可以运动
                player.followStep(direction); //摄像机随之移动
            } else {
                player.stepInBounds(direction, 0, 0, 240, 320); //摄像机不能动 身体运动
            }
        } else {
            player.stepInBounds(direction, 0, 0, 240, 320);
        }
    }

    private void stepPlayer(int direction) {
        if (isPastCentre(direction)) {
            if (scrollCamera(direction, player.speedX, player.speedY)) {
                player.moveScrolled(direction);
            } else {
                player.moveWithin(direction, 0, 0, 240, 320);
            }
        } else {
            player.moveWithin(direction, 0, 0, 240, 320);
        }
    }

    /**
     * 判断是否处在画面中央
     */
    private boolean isPastCentre(int direction) {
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

    private void loadMap(String path) {
        // Any failure below is only printed; fields set before the failure keep their new values.
        this.cameraReset = true;
        this.layerCount = 0;
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] oneByte = new byte[1];
            String[] nameBuf = new String[6];
            int state = 0;
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Only half the available bytes are scanned for the header. If no '^' appears in that
            // range, the scan stops there and the dimensions are read from wherever the stream
            // then is.
            int total = in.available() / 2;
            // Header: names between '$' and '#', ended by '^'
            for (int n = 0; n < total; n++) {
                in.read(oneByte);
                if (new String(oneByte).equals("^"))
                    break;
                // '#' is checked before appending and '$' after, so neither lands in a name.
                // Characters outside a '$'...'#' pair are skipped.
                if (new String(oneByte).equals("#")) {
                    state = 0;
                    // nameBuf holds six names; a seventh '#' throws, and the catch below reports
                    // it.
                    nameBuf[this.layerCount++] = buffer.toString();
                    buffer = new StringBuffer();
                }
                if (state != 0)
                    buffer.append(new String(oneByte));
                if (new String(oneByte).equals("$")) {
                    state = 1;
                    buffer = new StringBuffer();
                }
            }
            // The last name gets no layer of its own. layers and tileFlips get layerCount - 1
            // sections, and only names[0] is used, for the tile sheet.
            String[] names = new String[this.layerCount - 1];
            for (int n = 0; n < names.length; n++)
                names[n] = nameBuf[n];
            // Each dimension is one unsigned byte, so at most 255. A -1 from a short file makes
            // the arrays below fail to allocate.
            this.mapWidth = in.read();
            this.mapHeight = in.read();
            this.tileWidth = in.read();
            this.tileHeight = in.read();
            // rawLayers has one more section than rawFlips; that extra last section becomes baseLayer.
            byte[][] rawLayers = new byte[this.layerCount][this.mapWidth * this.mapHeight];
            // 读取图层数据A
            for (int n = 0; n < rawLayers.length; n++)
                in.readFully(rawLayers[n]);
            byte[][] rawFlips = new byte[this.layerCount - 1][this.mapWidth * this.mapHeight];
            // 读取图层数据B
            for (int n = 0; n < rawFlips.length; n++)
                in.readFully(rawFlips[n]);
            in.close();
            this.layers = new byte[this.layerCount - 1][this.mapWidth][this.mapHeight];
            this.tileFlips = new byte[this.layerCount - 1][this.mapWidth][this.mapHeight];
            this.baseLayer = new int[this.mapWidth][this.mapHeight];
            // The file stores rows with x varying fastest, while these arrays are indexed [x][y].
            for (int layer = 0; layer < this.layers.length; layer++) {
                int pos = 0;
                for (int y = 0; y < this.mapHeight; y++)
                    for (int x = 0; x < this.mapWidth; x++)
                        this.layers[layer][x][y] = rawLayers[layer][pos++];
            }
            for (int layer = 0; layer < this.tileFlips.length; layer++) {
                int pos = 0;
                for (int y = 0; y < this.mapHeight; y++)
                    for (int x = 0; x < this.mapWidth; x++)
                        this.tileFlips[layer][x][y] = rawFlips[layer][pos++];
            }
            // The last section of rawLayers fills the base layer
            int pos = 0;
            for (int y = 0; y < this.mapHeight; y++)
                for (int x = 0; x < this.mapWidth; x++)
                    this.baseLayer[x][y] = rawLayers[this.layerCount - 1][pos++];
            this.camX = 0;
            this.camY = 0;
            // 刷新画面相关
            if (240 / this.tileWidth == 0)
                this.viewTilesX = 240 / this.tileWidth;
            else
                this.viewTilesX = 240 / this.tileWidth + 1;
            if (320 / this.tileHeight == 0)
                this.viewTilesY = 320 / this.tileHeight;
            else
                this.viewTilesY = 320 / this.tileHeight + 1;
            // The buffers are created on the first load only, and later maps reuse them at that
            // size. Their pixel size counts 16 pixels per tile: 16 columns give (16 + 1) * 16 =
            // 272 wide.
            if (this.mapBuffer == null)
                this.mapBuffer = Image.createImage((this.viewTilesX + 1) << 4, (this.viewTilesY + 1) << 4);
            if (this.scrollBuffer == null)
                this.scrollBuffer = Image.createImage((this.viewTilesX + 1) << 4, this.tileHeight);
            this.offscreenGraphics = this.mapBuffer.getGraphics();
            this.bufferGraphics = this.scrollBuffer.getGraphics();

            // Drops the previous tile sheet before the new one loads, so the two are not held at
            // once.
            this.unloadMap();
            this.tileLayerCount = names.length;
            this.tilesetImage = ImageLoader.loadImage(new StringBuffer().append("/map/").append(names[0]).
                    append(".png").toString());
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unloadMap() {
    	this.tilesetImage = null;
    	this.tileLayerCount = 0;
        System.gc();
    }

    public final void keyPressed(int code) {

        // While the dialog is open every other key is swallowed. The closing press clears all
        // latches so it is not also seen as fire.
        if (GameCanvas.suspended) {
            if (code == KEY_NUM5 || code == -5) {
                GameCanvas.clearKeys();
                GameCanvas.suspended = false;
                if (GameCanvas.resumeMusic) {
                    // Only the flag is restored here; the music restarts when playMusic is next
                    // called.
                    this.musicOn = true;
                    GameCanvas.resumeMusic = false;
                }
            }
            return;
        }

        if (GameCanvas.paused) return;

        // Set for every press, including keys that return early below.
        GameCanvas.anyKeyHeld = true;
        // KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND are the standard Canvas codes for the
        // digits, '*' and '#'. The negative codes are device-specific game and soft keys.
        switch (code) {
            case KEY_POUND:
                return;

            case KEY_NUM0:
                GameCanvas.keyZero = true;
                break;

            case KEY_NUM1:
                return;

            case KEY_NUM4:
            case -3:
                // Direction latches are not set while steps are counted, input is locked or the
                // second dialog is open, except in scene 40.
                if ((scriptRunning || inputLocked || speechOpen) && currentScene != 40) break;
                GameCanvas.keyLeft = true;
                break;

            case KEY_NUM2:
            case -1:
                if ((scriptRunning || inputLocked || speechOpen) && currentScene != 40) break;
                GameCanvas.keyUp = true;
                break;

            case KEY_NUM3:
                return;

            case KEY_NUM5:
            case -5:
                GameCanvas.keySelect = true;
                break;

            case KEY_NUM6:
            case -4:
                if ((scriptRunning || inputLocked || speechOpen) && currentScene != 40) break;
                GameCanvas.keyRight = true;
                break;

            case KEY_NUM8:
            case -2:
                if ((scriptRunning || inputLocked || speechOpen) && currentScene != 40) break;
                GameCanvas.keyDown = true;
                break;

            case KEY_STAR:
                return;

            case KEY_NUM7:
                return;

            case KEY_NUM9:
                GameCanvas.keyNine = true;
                break;

            case 22:
            case -7:
            case -11:
            case -22:
                GameCanvas.keyBack = true;
                break;

            case 21:
            case -6:
            case -21:
                GameCanvas.keyAction = true;
                break;

            default:
                break;
        }
    }

    public final void keyReleased(int code) {

        // Cleared on any release, even while another key is still held.
        GameCanvas.anyKeyHeld = false;
        // Releases skip the dialog, pause and lock checks, so a latch set earlier is always
        // cleared.
        switch (code) {
            case KEY_POUND:
                break;

            case KEY_NUM0:
                GameCanvas.keyZero = false;
                break;

            case KEY_NUM1:
                break;

            case KEY_NUM4:
            case -3:
                GameCanvas.keyLeft = false;
                break;

            case KEY_NUM2:
            case -1:
                GameCanvas.keyUp = false;
                break;

            case KEY_NUM3:
                break;

            case KEY_NUM5:
            case -5:
                GameCanvas.keySelect = false;
                break;

            case KEY_NUM6:
            case -4:
                GameCanvas.keyRight = false;
                break;

            case KEY_NUM8:
            case -2:
                GameCanvas.keyDown = false;
                break;

            case KEY_STAR:
                break;

            case KEY_NUM7:
                break;

            case KEY_NUM9:
                GameCanvas.keyNine = false;
                break;

            case 22:
            case -7:
            case -11:
            case -22:
                GameCanvas.keyBack = false;
                break;

            case 21:
            case -6:
            case -21:
                GameCanvas.keyAction = false;
                break;

            default:
                break;
        }
    }

    /**
     * Resets every latch at once, so a press does not carry over into the next state.
     */
    public static void clearKeys() {
        GameCanvas.keyAction = GameCanvas.keyBack = GameCanvas.keySelect = GameCanvas.keyUp = GameCanvas.keyDown = GameCanvas.keyLeft = GameCanvas.keyRight = GameCanvas.anyKeyHeld = GameCanvas.keyZero = GameCanvas.keyNine = false;
    }

    // 音乐控制
    private void playMusic(int track) {
        // Fetched again on each call so the level applies to the current player.
        this.volumeControl = null;
        if (this.musicOn) {
            try {
                // Track 111 only stops the current player; no new one is created.
                if (track == 111 && GameCanvas.musicPlayer != null) {
                    // stop() moves a STARTED player back to PREFETCHED before it is closed.
                    if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.close();
                    }
                    if (GameCanvas.musicPlayer.getState() == Player.PREFETCHED) {
                        GameCanvas.musicPlayer.deallocate();
                        GameCanvas.musicPlayer.close();
                    }
                    GameCanvas.currentMusic = -1;
                    return;
                }
                if (GameCanvas.musicPlayer != null) {
                    if (this.volumeControl == null)
                        this.volumeControl = (VolumeControl) GameCanvas.musicPlayer.getControl(
                                "VolumeControl");
                    if (this.volumeControl != null) this.volumeControl.setLevel(this.volume);
                }
            } catch (Exception ex) {
                System.out.println("e");
                ex.printStackTrace();
            }
            // Asking for the track already playing keeps it running instead of restarting it.
            if (GameCanvas.currentMusic == track) return;
            try {
                // The old player is released only when a track is recorded as playing.
                if (GameCanvas.musicPlayer != null && GameCanvas.currentMusic != -1) {
                    if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.close();
                    }
                    if (GameCanvas.musicPlayer.getState() == Player.PREFETCHED) {
                        GameCanvas.musicPlayer.deallocate();
                        GameCanvas.musicPlayer.close();
                    }
                }
                switch (track) {
                    case 0:
                        GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(
                                "/music/menu.mid"), "audio/midi");
                        break;

                    case 1:
                        GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(
                                "/music/game.mid"), "audio/midi");
                        break;

                    case 2:
                        GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(
                                "/music/battle.mid"), "audio/midi");
                        break;

                    case 3:
                        GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(
                                "/music/logo.mid"), "audio/midi");
                        break;
                }
                if (GameCanvas.musicPlayer != null) {
                    GameCanvas.musicPlayer.realize();
                    GameCanvas.musicPlayer.prefetch();
                    // Track 3 plays once; every other track loops until stopped.
                    if (track == 3)
                        GameCanvas.musicPlayer.setLoopCount(1);
                    else GameCanvas.musicPlayer.setLoopCount(-1);
                    GameCanvas.musicPlayer.start();
                }
                GameCanvas.currentMusic = track;
            } catch (Exception ex) {
                System.out.println("@@eeee@@");
                ex.printStackTrace();
                // Reset on failure so the next request for the same track tries again.
                GameCanvas.currentMusic = -1;
            }
        }
        else {
            try {
                // With music off, the player is released and dropped. currentMusic -1 forces a
                // fresh player when music is turned back on.
                if (GameCanvas.musicPlayer == null) return;
                if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
                    GameCanvas.musicPlayer.stop();
                    GameCanvas.musicPlayer.close();
                }
                if (GameCanvas.musicPlayer.getState() == Player.PREFETCHED) {
                    GameCanvas.musicPlayer.deallocate();
                    GameCanvas.musicPlayer.close();
                }
                GameCanvas.currentMusic = -1;
                GameCanvas.musicPlayer = null;
            } catch (Exception ex) {
                System.out.println("@@eee2@@");
                ex.printStackTrace();
            }
        }
    }

    // 读取存档
    private void loadGame() {
        // Any read failure, including a short record, is swallowed silently and leaves the fields
        // read so far in place.
        try {
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream data = new DataInputStream(input);
                // The record is a plain sequence with no field tags, so every read here must match
                // saveGame's writes in the same order and type. Adding or moving one field shifts
                // everything after it and makes older saves unreadable.
                this.gameData.activeIds = new int[data.readInt()];
                for (int i = 0; i < this.gameData.activeIds.length; i++)
                    this.gameData.activeIds[i] = data.readInt();
                this.gameData.fighterIds = new int[data.readInt()];
                for (int i = 0; i < this.gameData.fighterIds.length; i++)
                    this.gameData.fighterIds[i] = data.readInt();
                // playerPosition has no length prefix in the record. Exactly three ints are read, so
                // playerPosition must have length 3 when saved.
                HeroEquipment.playerPosition = new int[3];
                for (int i = 0; i < HeroEquipment.playerPosition.length; i++)
                    HeroEquipment.playerPosition[i] = data.readInt();
                this.gameData.skillLevels = new int[data.readInt()][];
                for (int i = 0; i < this.gameData.skillLevels.length; i++) {
                    this.gameData.skillLevels[i] = new int[data.readInt()];
                    for (int k = 0; k < this.gameData.skillLevels[i].length; k++)
                        this.gameData.skillLevels[i][k] = data.readInt();
                }
                this.gameData.slotState = new int[data.readInt()][];
                for (int i = 0; i < this.gameData.slotState.length; i++) {
                    this.gameData.slotState[i] = new int[data.readInt()];
                    for (int k = 0; k < this.gameData.slotState[i].length; k++)
                        this.gameData.slotState[i][k] = data.readInt();
                }
                // Both empty flags are stored ahead of both tables; each table's data follows only
                // when its flag is false.
                this.itemRowsEmpty = data.readBoolean();
                this.equipmentRowsEmpty = data.readBoolean();
                if (!this.itemRowsEmpty) {
                    this.gameData.table.itemRows = new int[data.readInt()][];
                    for (int i = 0; i < this.gameData.table.itemRows.length; i++) {
                        this.gameData.table.itemRows[i] = new int[data.readInt()];
                        for (int k = 0; k < this.gameData.table.itemRows[i].length; k++)
                            this.gameData.table.itemRows[i][k] = data.readInt();
                    }
                }
                if (!this.equipmentRowsEmpty) {
                    this.gameData.table.equipmentRows = new int[data.readInt()][];
                    for (int i = 0; i < this.gameData.table.equipmentRows.length; i++) {
                        this.gameData.table.equipmentRows[i] = new int[data.readInt()];
                        for (int k = 0; k < this.gameData.table.equipmentRows[i].length; k++)
                            this.gameData.table.equipmentRows[i][k] = data.readInt();
                    }
                }
                // Fixed at 41 by 14 on both load and save.
                this.sceneFlags = new boolean[41][14];
                for (int i = 0; i < this.sceneFlags.length; i++)
                    for (int k = 0; k < this.sceneFlags[i].length; k++)
                        this.sceneFlags[i][k] = data.readBoolean();
                this.currentMap = data.readInt();
                this.gameData.bonusMaxHp = data.readInt();
                this.gameData.bonusMaxMana = data.readInt();
                this.gameData.bonusDefense = data.readInt();
                this.gameData.bonusCrit = data.readInt();
                this.gameData.money = data.readInt();
                this.gameData.crystalCount = data.readInt();
                this.chapter = data.readInt();
                this.extraFlag = data.readBoolean();
                // bonusFlags and questStates are read into the arrays already allocated, and
                // their lengths are not stored. Their sizes must equal those in use when the
                // record was written.
                for (int i = 0; i < this.bonusFlags.length; i++)
                    this.bonusFlags[i] = data.readBoolean();
                for (int i = 0; i < this.questStates.length; i++)
                    for (int k = 0; k < this.questStates[i].length; k++)
                        this.questStates[i][k] = data.readInt();
                int extraRowCount;
                // A count of zero is how saveGame marks a null questRecords, so a present but
                // empty array also loads back as null.
                if ((extraRowCount = data.readInt()) != 0) {
                    this.questRecords = new int[extraRowCount][];
                    for (int i = 0; i < this.questRecords.length; i++) {
                        this.questRecords[i] = new int[data.readInt()];
                        for (int k = 0; k < this.questRecords[i].length; k++)
                            this.questRecords[i][k] = data.readInt();
                    }
                }
                else this.questRecords = null;
                // Actor state is read after rebuildQuests and takes one int and one boolean per
                // non-null entry. rebuildQuests must therefore yield the same non-null actors, in
                // the same order, as at save time.
                this.rebuildQuests();
                if (this.quests != null)
                    for (int i = 0; i < this.quests.length; i++)
                        if (this.quests[i] != null) {
                            Actor2 actor = this.quests[i];
                            try {
                                actor.stage = data.readInt();
                                actor.active = data.readBoolean();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                data.close();
                input.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // 新游戏
    private void newGame() {
        this.idleTicks = 0;
        this.lastDirection = 1;
        this.chapter = 0;
        this.stepIndex = 0;

        this.currentMap = 0;
        // 清空场景旗标
        this.sceneFlags = new boolean[41][14];
        for (int i = 0; i < this.sceneFlags.length; i++)
            for (int k = 0; k < this.sceneFlags[i].length; k++)
                this.sceneFlags[i][k] = false;
        // Only the scene flags and hero data are reset here; bonusFlags, questStates and
        // questRecords keep what they held.
        this.gameData = new HeroEquipment();
        System.gc();
    }

    // 保存游戏资料
    private void saveGame() {
        try {
            // Runs before anything is serialised.
            this.saveHeroPosition();
            // The flags come from the null state so loadGame knows whether each table follows.
            if (this.gameData.table.itemRows == null)
                this.itemRowsEmpty = true;
            else this.itemRowsEmpty = false;
            if (this.gameData.table.equipmentRows == null)
                this.equipmentRowsEmpty = true;
            else this.equipmentRowsEmpty = false;
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(this.gameData.activeIds.length);
            for (int i = 0; i < this.gameData.activeIds.length; i++)
                dataOut.writeInt(this.gameData.activeIds[i]);
            dataOut.writeInt(this.gameData.fighterIds.length);
            for (int i = 0; i < this.gameData.fighterIds.length; i++)
                dataOut.writeInt(this.gameData.fighterIds[i]);
            for (int i = 0; i < HeroEquipment.playerPosition.length; i++)
                dataOut.writeInt(HeroEquipment.playerPosition[i]);
            dataOut.writeInt(this.gameData.skillLevels.length);
            for (int i = 0; i < this.gameData.skillLevels.length; i++) {
                dataOut.writeInt(this.gameData.skillLevels[i].length);
                for (int k = 0; k < this.gameData.skillLevels[i].length; k++)
                    dataOut.writeInt(this.gameData.skillLevels[i][k]);
            }
            dataOut.writeInt(this.gameData.slotState.length);
            for (int i = 0; i < this.gameData.slotState.length; i++) {
                dataOut.writeInt(this.gameData.slotState[i].length);
                for (int k = 0; k < this.gameData.slotState[i].length; k++)
                    dataOut.writeInt(this.gameData.slotState[i][k]);
            }
            dataOut.writeBoolean(this.itemRowsEmpty);
            dataOut.writeBoolean(this.equipmentRowsEmpty);
            if (!this.itemRowsEmpty) {
                dataOut.writeInt(this.gameData.table.itemRows.length);
                for (int i = 0; i < this.gameData.table.itemRows.length; i++) {
                    dataOut.writeInt(this.gameData.table.itemRows[i].length);
                    for (int k = 0; k < this.gameData.table.itemRows[i].length; k++)
                        dataOut.writeInt(this.gameData.table.itemRows[i][k]);
                }
            }
            if (!this.equipmentRowsEmpty) {
                dataOut.writeInt(this.gameData.table.equipmentRows.length);
                for (int i = 0; i < this.gameData.table.equipmentRows.length; i++) {
                    dataOut.writeInt(this.gameData.table.equipmentRows[i].length);
                    for (int k = 0; k < this.gameData.table.equipmentRows[i].length; k++)
                        dataOut.writeInt(this.gameData.table.equipmentRows[i][k]);
                }
            }
            for (int i = 0; i < this.sceneFlags.length; i++)
                for (int k = 0; k < this.sceneFlags[i].length; k++)
                    dataOut.writeBoolean(this.sceneFlags[i][k]);
            dataOut.writeInt(this.currentMap);
            dataOut.writeInt(this.gameData.bonusMaxHp);
            dataOut.writeInt(this.gameData.bonusMaxMana);
            dataOut.writeInt(this.gameData.bonusDefense);
            dataOut.writeInt(this.gameData.bonusCrit);
            dataOut.writeInt(this.gameData.money);
            dataOut.writeInt(this.gameData.crystalCount);
            dataOut.writeInt(this.chapter);
            dataOut.writeBoolean(this.extraFlag);
            for (int i = 0; i < this.bonusFlags.length; i++)
                dataOut.writeBoolean(this.bonusFlags[i]);
            for (int i = 0; i < this.questStates.length; i++)
                for (int k = 0; k < this.questStates[i].length; k++)
                    dataOut.writeInt(this.questStates[i][k]);
            if (this.questRecords != null) {
                dataOut.writeInt(this.questRecords.length);
                for (int i = 0; i < this.questRecords.length; i++) {
                    dataOut.writeInt(this.questRecords[i].length);
                    for (int k = 0; k < this.questRecords[i].length; k++)
                        dataOut.writeInt(this.questRecords[i][k]);
                }
            }
            else dataOut.writeInt(0);
            if (this.quests != null)
                for (int i = 0; i < this.quests.length; i++)
                    if (this.quests[i] != null) {
                        Actor2 actor = this.quests[i];
                        try {
                            dataOut.writeInt(actor.stage);
                            dataOut.writeBoolean(actor.active);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
            // The record is written only after the whole buffer is built, so a failure partway
            // through leaves the previous save unchanged.
            byte[] array = byteOut.toByteArray();
            // The save always lives in record 1: it is overwritten if present and added otherwise.
            if (store.getNumRecords() > 0)
                store.setRecord(1, array, 0, array.length);
            else store.addRecord(array, 0, array.length);
            dataOut.close();
            byteOut.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // 读取记录资料
    private void checkSave() {
        try {
            // Opening with create set makes an empty store on first run, which counts as no save.
            // On an exception hasSave keeps its previous value.
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            if (store.getNumRecords() > 0)
                this.hasSave = true;
            else this.hasSave = false;
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Draws the first count characters of text; a character after '@' is drawn again in red.
    private static void drawMarkedText(Graphics graphics, String text, int x, int y, int color, int spacing, int count) {
        // count is clamped to 0..text.length(). '@' markers count toward it although they are not
        // drawn.
        if (count < 0) count = 0;
        if (count > text.length()) count = text.length();
        graphics.setFont(GameCanvas.font);
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        String drawn = "";
        boolean marked = false;
        for (int n = 0; n < count; n++) {
            String ch;
            if ((ch = text.substring(n, n + 1)).equals("@"))
                marked = true;
            else {
                // Every character advances by the width of one fixed character, not its own, so
                // text sits on a fixed grid. With a width of 12, the third drawn character starts
                // at x + 24. Markers take no cell.
                graphics.drawString(ch, x + GameCanvas.font.charWidth('\u9676') * drawn.length(), y, 0);
                if (marked) {
                    // The marked character is drawn a second time, in red, over the first. A
                    // trailing '@' has no effect.
                    graphics.setColor(0xff0000);
                    graphics.drawString(ch, x + GameCanvas.font.charWidth('\u9676') * drawn.length(), y, 0);
                    graphics.setColor(color);
                    marked = false;
                }
                drawn = new StringBuffer(String.valueOf(drawn)).append(ch).toString();
            }
        }
        // Restores the caller's colour; the font stays set.
        graphics.setColor(oldColor);
    }

    /**
     * Builds a battle from the equipped heroes and an enemy list of (type, level) rows, then
     * switches to scene 46. Any exception is printed and the scene is left unchanged.
     */
    private void startBattle() {
        try {
            repaintAndWait();
            loadBorderImages();
            // heroCount counts the non-negative ids in fighterIds. The second pass copies them
            // in the same order into an array of exactly that size.
            int heroCount=0, heroIndex=0;
            repaintAndWait();
            if(scriptedBattle) {
                for(int i=0; i<gameData.fighterIds.length; i++)
                    if(gameData.fighterIds[i] >= 0) heroCount++;
            }
            else {
                for(int i=0; i<gameData.fighterIds.length; i++)
                    if(gameData.fighterIds[i] >= 0) heroCount++;
            }
            int[] heroIds = new int[heroCount];
            if(scriptedBattle) {
                for(int i=0; i<gameData.fighterIds.length; i++)
                    if(gameData.fighterIds[i] >= 0) heroIds[heroIndex++] = gameData.fighterIds[i];
            }
            else
                for(int i=0; i<gameData.fighterIds.length; i++)
                    if(gameData.fighterIds[i] >= 0) heroIds[heroIndex++] = gameData.fighterIds[i];
            repaintAndWait();
            // each row: enemy type, enemy level
            int[][] enemyInfo = null;
            // Scripted battles take a fixed enemy list keyed by chapter. Other battles draw a
            // random list keyed by currentMap.
            if(scriptedBattle) {
                switch(chapter) {
                    case 3:
                        enemyInfo = new int[2][2];
                        enemyInfo[0][0] = 23; enemyInfo[0][1] = 1;
                        enemyInfo[1][0] = 24; enemyInfo[1][1] = 1;
                        break;
                    case 6:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 25; enemyInfo[0][1] = 10;
                        }
                        break;
                    case 8:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 26; enemyInfo[0][1] = 12;
                        }
                        break;
                    case 12:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 27; enemyInfo[0][1] = 17;
                        }
                        break;
                    case 16:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 28; enemyInfo[0][1] = 27;
                        }
                        break;
                    case 17:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 36; enemyInfo[0][1] = 38;
                        }
                        break;
                    case 18:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 37; enemyInfo[0][1] = 50;
                        }
                        break;
                    case 19:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 38; enemyInfo[0][1] = 60;
                        }
                        break;
                    case 20:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 39; enemyInfo[0][1] = 80;
                        }
                        break;
                    case 27:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 29; enemyInfo[0][1] = 50;
                        }
                        break;
                    case 33:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 30; enemyInfo[0][1] = 58;
                        }
                        break;
                    case 39:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 31; enemyInfo[0][1] = 150;
                        }
                        break;
                    case 43:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 32; enemyInfo[0][1] = 65;
                        }
                        break;
                    case 46:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 31; enemyInfo[0][1] = 150;
                        }
                        break;
                    case 47:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 33; enemyInfo[0][1] = 150;
                        }
                        break;
                    case 49:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 34; enemyInfo[0][1] = 88;
                        }
                        break;
                    case 160:
                        enemyInfo = new int[1][2];
                        for(int j=0; j<=0; j++) {
                            enemyInfo[0][0] = 35; enemyInfo[0][1] = 20;
                        }
                        break;
                }
            }
            else {
                // If currentMap matches no case, enemyInfo stays null. enemyInfo.length at the setup
                // call then throws, the catch only prints it, and setScene(46) is not reached. The
                // same holds for a chapter without a scripted case.
                int enemyCount;
                switch(currentMap) {
                    case 1:
                        enemyCount = Math.abs(ImageLoader.randomRange(1, 2));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            // A drawn type that is neither of the two tested values keeps its
                            // level at the array default 0. Only the 28–30 case has a final else
                            // that covers every other type.
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(0, 1)); if(enemyInfo[j][0] == 0) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(4, 7)); else if(enemyInfo[j][0] == 1) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(6, 8));
                        }
                        break;
                    case 3:
                        enemyCount = Math.abs(ImageLoader.randomRange(2, 3));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(3, 4));
                            if(enemyInfo[j][0] == 3) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(11, 13)); else if(enemyInfo[j][0] == 4) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(13, 15));
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(5, 6));
                            if(enemyInfo[j][0] == 5) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(20, 23)); else if(enemyInfo[j][0] == 6) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(22, 25));
                        }
                        break;
                    case 13:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(7, 8));
                            if(enemyInfo[j][0] == 7) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(28, 31)); else if(enemyInfo[j][0] == 8) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(30, 33));
                        }
                        break;
                    case 14:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = 9;
                            enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(38, 40));
                        }
                        break;
                    case 19:
                    case 20:
                    case 21:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = 10;
                            enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(44, 48));
                        }
                        break;
                    case 22:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = 11;
                            enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(51, 53));
                        }
                        break;
                    case 24:
                    case 25:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(12, 13));
                            if(enemyInfo[j][0] == 12) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(53, 55)); else if(enemyInfo[j][0] == 13) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(56, 58));
                        }
                        break;
                    case 27:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = 14;
                            enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(57, 59));
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // These map ids always give five enemies; the others draw the group
                        // size.
                        enemyCount = 5;
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(15, 17));
                            if(enemyInfo[j][0] == 15) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(59, 62)); else if(enemyInfo[j][0] == 16) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(62, 64)); else enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(64, 67));
                        }
                        break;
                    case 31:
                        enemyCount = Math.abs(ImageLoader.randomRange(3, 4));
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = 18;
                            enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(66, 68));
                        }
                        break;
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        enemyCount = 5;
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(19, 20));
                            if(enemyInfo[j][0] == 19) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(68, 70)); else if(enemyInfo[j][0] == 20) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(70, 73));
                        }
                        break;
                    case 38:
                    case 39:
                    case 40:
                        enemyCount = 5;
                        enemyInfo = new int[enemyCount][2];
                        for(int j=0; j<enemyCount; j++) {
                            enemyInfo[j][0] = Math.abs(ImageLoader.randomRange(21, 22));
                            if(enemyInfo[j][0] == 21) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(75, 78)); else if(enemyInfo[j][0] == 22) enemyInfo[j][1] = Math.abs(ImageLoader.randomRange(77, 80));
                        }
                        break;
                }
            }
            repaintAndWait();
            if(scriptedBattle) {
                randomBattle = false;
            }
            else {
                randomBattle = true;
            }
            if(bonusUnlocked) {
                altMode = false;
            }
            else {
                altMode = true;
            }
            // randomBattle and altMode are set just above as the inverses of scriptedBattle and
            // bonusUnlocked.
            battle = new BattleScreen2(this, heroIds, enemyInfo, randomBattle, altMode);
            battleFlash = false;
            flashTick = 0;
            repaintAndWait();
            // setup gets the hero and enemy counts after construction, so both arrays must already
            // hold their final lengths.
            battle.setup(gameData, heroIds.length, enemyInfo.length);
            repaintAndWait();
            // Coin values not listed in any group keep imgType 1.
            int imgType = 1;
            if(currentMap == 1 || currentMap == 2 || currentMap == 10 || currentMap == 11 || currentMap == 12 || currentMap == 38 || currentMap == 39 || currentMap == 40) {
                imgType = 1;
            }
            else {
                if(currentMap == 3 || currentMap == 4 || currentMap == 13 || currentMap == 14 || currentMap == 19 || currentMap == 20 || currentMap == 21 || currentMap == 22 || currentMap == 27 || currentMap == 28 || currentMap == 29 || currentMap == 30 || currentMap == 31)
                    imgType = 2;
                else {
                    if(currentMap == 24 || currentMap == 25 || currentMap == 33 || currentMap == 34 || currentMap == 35 || currentMap == 36 || currentMap == 37) {
                        imgType = 3;
                    }
                }
            }
            repaintAndWait();
            // Images are loaded after setup and before loadSprites, and the alive flags are
            // refreshed last.
            battle.loadImages(imgType);
            repaintAndWait();
            battle.loadSprites();
            repaintAndWait();
            battle.refreshHeroTurns();
            battle.refreshEnemyTurns();
            repaintAndWait();
            setScene(SCENE_BATTLE);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each group loads only while its static array is null, so later calls reuse the same arrays
     * for every instance. File names carry the index, e.g. /ui/k0.png up to /ui/k11.png.
     */
    private static void loadUiImages() {
        if(panelTiles == null) {
            panelTiles = new Image[12];
            for(int i=0; i<panelTiles.length; ++i) {
                panelTiles[i] = ImageLoader.loadImage("/ui/k"+i+".png");
            }
        }
        if(bgImages == null) {
            bgImages = new Image[4];
            for(int i=0; i<bgImages.length; ++i) {
                bgImages[i] = ImageLoader.loadImage("/ui/kkk"+i+".png");
            }
        }
        if(tabFrames == null) {
            tabFrames = new Image[4];
            for(int i=0; i<tabFrames.length; ++i) {
                tabFrames[i] = ImageLoader.loadImage("/ui/btk"+i+".png");
            }
        }
        if(backgroundImages == null) {
            backgroundImages = new Image[2];
            for(int i=0; i<backgroundImages.length; ++i) {
                backgroundImages[i] = ImageLoader.loadImage("/ui/back"+i+".png");
            }
        }
        if(backdropImages == null) {
            backdropImages = new Image[2];
            for(int i=0; i<backdropImages.length; ++i) {
                backdropImages[i] = ImageLoader.loadImage("/ui/backb"+i+".png");
            }
        }
    }

    /**
     * Marks a flag in sceneFlags[mapId] chosen by how many kind-65 actors come up to lastIndex.
     */
    private void markChestOpened(int mapId, int lastIndex) {
        int count=0;
        for(int i=0; i<lastIndex+1; i++) {
            if(actors[i] != null) {
                if(actors[i].type == 65) {
                    count++;
                }
            }
        }
        // count is the number of kind-65 actors at indices 0..lastIndex inclusive. Example: such
        // actors at 2 and 5 with lastIndex 5 give count 2, which sets flag index 1. With count 0
        // the index is -1 and the write throws. lastIndex must be below actors.length.
        if(sceneFlags[mapId] != null)
            sceneFlags[mapId][(count-1)] = true;
    }

    /**
     * Clears the first wait flag. cueStep advances only while a cartoon is counting steps.
     */
    private void advanceCue() {
        spotlight = false;
        if(scriptRunning) {
            cueStep++;
            cueTicks=0;
        }
    }

    /**
     * Same as advanceCue for the second wait flag, but it resets animStep instead of cueTicks.
     */
    private void advanceSecondCue() {
        transitionRunning = false;
        if(scriptRunning) {
            cueStep++;
            animStep = 0;
        }
    }

    /**
     * Starts a cue on every actor of kind type that has not started one, all with the same
     * action. cueStarted keeps a later call from restarting an actor.
     */
    private void startCueForType(int type, int action, boolean blocking) {

        if(!cueRunning) {
            cueRunning = true;
        }
        for(int i=0; i<actorCount; i++) {
            if(actors[i] != null) {
                if(actors[i].type == type && !actors[i].cueStarted) {
                    actors[i].cueStarted = true;
                    activeCueType = type;
                    actors[i].countsSteps = blocking;
                    actors[i].startCue(action);
                    // a non-blocking cue counts as done right away
                    if(!blocking) {
                        // Several matching non-blocking actors advance cueStep once each.
                        if(scriptRunning) cueStep++;
                    }
                }
            }
        }
    }

    private void resetCounting() {
        scriptRunning = false;
        cueStep = 0;
    }

    /**
     * Loads the step table for one cartoon. Input is locked, the pending move is dropped, and each
     * actor's cue state is cleared before parsing, so no old cue carries over.
     */
    private void loadCartoonData(int cartoonId) {
        screenBlank = true;
        clearPendingMove();
        inputLocked = false;
        resetActorCues();
        resetCounting();
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] bytes = new byte[1];
            int readingCount = 0;
            int readingCell = 0;
            int readingTable = 0;
            // A missing resource leaves inputStream null. The available() call then throws into
            // the catch below, and the old cueTable stays.
            InputStream inputStream = getClass().getResourceAsStream("/cartoon/cartoon"+cartoonId+"_data");
            int availableLength = inputStream.available();
            int row = 0;
            int col = 0;
            int rowCount = 0;

            // format: <count> then rows of "~v,v,v,v|"; each byte is stored shifted up by 10
            for(int n=0; n<availableLength; ++n) {
                inputStream.read(bytes);
                bytes[0] -= 10;
                // Each pass replaces bytes with a fresh array after it handles a marker, so the
                // later tests in the same pass no longer match that character. This is why "<",
                // ">", "~" and "|" never end up in the buffer.
                if(new String(bytes).equals(">")) {
                    readingCount = 0;
                    readingTable = 1;
                    try {
                        // If the count does not parse, rowCount stays 0, the table is allocated
                        // empty, and the first "|" throws. The outer catch only prints the trace.
                        rowCount = Integer.parseInt(buffer.toString());
                    }
                    catch(Exception e) {

                    }
                    cueTable = new int[rowCount][4];
                    buffer = new StringBuffer();
                    bytes = new byte[1];
                }
                if(readingCount != 0) {
                    buffer.append(new String(bytes));
                    bytes = new byte[1];
                }
                if(new String(bytes).equals("<")) {
                    readingCount = 1;
                    buffer = new StringBuffer();
                    bytes = new byte[1];
                }
                if(readingTable != 0) {
                    // "|" stores the last cell of the row and ends it. It is tested before the
                    // cell branch, so readingCell is already 0 and the bar is not appended.
                    // Parsing stops after row rowCount-1 even if more bytes follow.
                    if(new String(bytes).equals("|")) {
                        readingCell = 0;
                        cueTable[row][col] = Integer.parseInt(buffer.toString());
                        buffer = new StringBuffer();
                        col = 0;
                        if(row >= rowCount-1) {
                            break;
                        }
                        row++;
                    }
                    if(readingCell != 0) {
                        if(new String(bytes).equals(",")) {
                            cueTable[row][col++] = Integer.parseInt(buffer.toString());
                            buffer = new StringBuffer();
                        }
                        else buffer.append(new String(bytes));
                    }
                    // "~" starts a row. It is tested after the cell branch, so the tilde itself is
                    // never appended to a cell.
                    if(new String(bytes).equals("~")) {
                        readingCell = 1;
                        col = 0;
                        buffer = new StringBuffer();
                    }
                    bytes = new byte[1];
                }
            }
            inputStream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Counting is turned on again even when parsing failed. cueStep then starts at 0 against
        // whatever cueTable holds.
        scriptRunning = true;
        skipAdvance = false;
        cueStep = 0;
    }

    /**
     * Ends the current cartoon step. Action 0 only stops counting. Action 1 saves the hero and
     * moves to scene 7. Action 2 queues a scripted battle. Action 3 advances by chapter. Action 4
     * updates a counter from the current table row.
     */
    private void runStepAction(int action) {
        messageWaitsForKey = false;
        resetAnim();
        // Every kind-88 actor is unboarded, whatever the action.
        for(int i=0; i<actorCount; i++) {
            if(actors[i] != null) {
                if(actors[i].type == 88){
                    actors[i].visible = false;
                }
            }
        }
        if(action == 0) {
            scriptRunning = false;
            paused = false;
            cueStep = 0;
        }
        else if(action == 1) {
            saveHeroPosition();
            spotlight = false;
            inputLocked = false;
            scriptRunning = false;
            paused = false;
            cueStep = 0;
            if(!skipAdvance) {
                // Chapter 3 jumps straight to 5 here, the same as in action 3.
                if(chapter == 3) chapter = 5;
                else
                    chapter++;
            }
            setScene(SCENE_LOAD_MAP);
        }
        else if(action == 2) {
            spotlight = false;
            scriptRunning = false;
            paused = false;
            cueStep = 0;
            // bonusUnlocked is decided from chapter before it is incremented. startBattle reads it
            // later to set altMode to its inverse.
            if(chapter == 38 || chapter == 45 || chapter == 46) bonusUnlocked = true;
            else bonusUnlocked = false;
            // Makes the next startBattle take enemies from the fixed chapter table instead of
            // drawing them by currentMap.
            scriptedBattle = true;
            if(!skipAdvance) {
                chapter++;
            }
            battleFlash = true;
        }
        else if(action == 3) {
            for(int i=0; i<actorCount; i++) {
                if(actors[i] != null) {
                    if(actors[i].type == 88){
                        actors[i].visible = false;
                    }
                }
            }
            inputLocked = false;
            scriptRunning = false;
            paused = false;
            cueStep = 0;
            // Every early return in this block skips the skipAdvance reset at the end. They are
            // only reached when skipAdvance is already false, so nothing is lost.
            if(!skipAdvance) {
                if(chapter == 1) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    // loadCartoonData turns scriptRunning back on, so the cartoon for the new
                    // chapter starts counting from step 0 despite the reset above.
                    loadCartoonData(chapter);
                    enterScene(1, 8, 6);
                    return;
                }
                else if(chapter == 3 || chapter == 8 || chapter == 9 || chapter == 10 || chapter == 12 || chapter == 13) {
                    spotlight = false;
                    inputLocked = false;
                    scriptRunning = false;
                    paused = false;
                    cueStep = 0;
                    player.direction = 1;
                    if(!skipAdvance) {
                        if(chapter == 3) chapter = 5;
                        else {
                            if(chapter == 12) {
                                // The new item is upgraded to the level of item 0, and exitPending
                                // is raised for chapters 12 and 13 only.
                                gameData.addHero(3);
                                gameData.upgrade(3, gameData.getLevel(0));
                                exitPending = true;
                            }
                            if(chapter == 13) {
                                gameData.addHero(2);
                                gameData.upgrade(2, gameData.getLevel(0));
                                exitPending = true;
                            }
                            chapter++;
                        }
                    }
                    return;
                }
                else if(chapter == 6) {
                    chapter++;
                    gameData.addHero(1);
                    gameData.upgrade(1, gameData.getLevel(0));
                    lastDirection = 1;
                    loadCartoonData(chapter);
                    enterScene(3, 10, 16);
                    return;
                }
                else if(chapter == 16) {
                    chapter++;
                    spotlight = false;
                    storyTextId = 1;
                    setScene(SCENE_LOAD_STORY);
                    return;
                }
                else if(chapter == 18) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    loadCartoonData(chapter);
                    enterScene(6, 8, 6);
                    return;
                }
                else if(chapter == 21) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    loadCartoonData(chapter);
                    enterScene(14, 8, 6);
                    return;
                }
                else if(chapter == 23) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(8, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 27) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(16, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 28) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(15, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 29) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(16, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 34) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(26, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 36) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 37) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(27, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 39) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(6, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 40) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(7, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 49) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(1, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 50) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 51) {
                    chapter++;
                    spotlight = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter);
                    return;
                }
                else if(chapter == 52) {
                    chapter++;
                    spotlight = false;
                    storyTextId = 2;
                    setScene(SCENE_LOAD_STORY);
                    return;
                }
            }
        }
        else if(action == 4) {
            // Reads cueTable[cueStep] before cueStep is cleared below, so this order must be
            // kept. Column 2 indexes questStates and quests. Column 3 chooses the update: 0
            // adds one and 2 sets the counter to maxCount. Any other value changes nothing but
            // still rebuilds. Example: counter 4 with mode 0 stores 5 through putKeyValue.
            if(cueTable[cueStep][3] == 0) {
                questStates[cueTable[cueStep][2]][0]++;
                putKeyValue(cueTable[cueStep][2], questStates[cueTable[cueStep][2]][0]);
            }
            else if(cueTable[cueStep][3] == 2) {
                questStates[cueTable[cueStep][2]][0] = quests[cueTable[cueStep][2]].maxCount;
                putKeyValue(cueTable[cueStep][2], questStates[cueTable[cueStep][2]][0]);
            }
            rebuildQuests();
            saveHeroPosition();
            spotlight = false;
            inputLocked = false;
            scriptRunning = false;
            paused = false;
            cueStep = 0;
        }
        // skipAdvance applies to a single step only.
        skipAdvance = false;
    }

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
        player.speedX = 4;
        player.speedY = 4;
    }

    // --- 镜头聚焦到指定Actor ---
    private void focusActor(int actorId) {
        // Only the first call while the camera is not yet following picks a target. Later calls do
        // nothing until resetCamera clears cameraFollowing. If no actor has the id, the previous
        // target is kept, yet following, the faster step and the pause still switch on.
        if (!cameraFollowing) {
            for (int index = 0; index < actorCount; index++) {
                if (actors[index] != null && actors[index].type == actorId) {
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
            player.speedX = 16;
            player.speedY = 16;
            paused = true;
        }
    }

    // --- 场景初始化 ---
    private void setSubScene(int sceneCode) {
        // cueTicks is zeroed before the scene work. currentScene is assigned only after the
        // switch, so code inside a case still sees the previous scene. Codes not listed only reset
        // cueTicks and set currentScene.
        cueTicks = 0;
        switch (sceneCode) {
            case SUB_WALK:
                paused = false;
                break;
            case 12:
                // The images are released before the shared UI images are reloaded for this
                // screen.
                releaseMenuImages();
                loadUiImages();
                if (iconStrip == null) {
                    iconStrip = ImageLoader.loadImage("/u_0.png");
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
                statusScreen = new EquipmentScreen(this, panelTiles, uiImages, iconStrip);
                break;
            case 13:
                listScroll = 0;
                listLines = null;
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
                if (pendingMessage != null) {
                    // pendingMessage is wrapped at width 144 and then cleared, so each text is shown
                    // once. With no pending text, textLines stays null.
                    textLines = ImageLoader.wrapText(pendingMessage, 144);
                }
                pendingMessage = null;
                paused = false;
                break;
            case 28: // 战斗初始化
                loadUiImages();
                rewardIndex = 0;
                chestLoot = null;
                // Each battle starts from a new BattleState built from chestId, with its timer
                // at 0.
                chestLoot = new BattleState(chestId);
                break;
            case 29: // 读取剧情对话
                storyTimer = 0;
                storyLines = null;
                storyLines = ImageLoader.wrapText(
                        ImageLoader.loadText("/say/story" + (storyIndex + 1) + ".say", 0), 220);
                break;
            case SUB_SHOP:
                loadUiImages();
                if (iconStrip == null) {
                    iconStrip = ImageLoader.loadImage("/u_0.png");
                }
                shopScreen = new BattleScreen(this, panelTiles, iconStrip, player.touchedIndex);
                break;
            case 31:
                textLines = null;
                if (pendingMessage != null) {
                    textLines = ImageLoader.wrapText(pendingMessage, 144);
                }
                pendingMessage = null;
                break;
            case 40:
                loadUiImages();
                paused = false;
                break;
            case SUB_FORGE:
                loadUiImages();
                if (iconStrip == null) {
                    iconStrip = ImageLoader.loadImage("/u_0.png");
                }
                forgeScreen = new AudioPlayer(this, panelTiles, iconStrip);
                break;
        }
        currentScene = sceneCode;
    }

    // --- 移动Actor到目标像素位置 ---
    private void moveActor(int actorId, int x, int y) {
        // Every actor with this id is moved, not just the first one.
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && actors[index].type == actorId) {
                actors[index].x = x;
                actors[index].y = y;
            }
        }
        // While counting is on, a step is counted once per call, even when no actor matched.
        if (scriptRunning) {
            cueStep++;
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
        ImageLoader.resetClip(g);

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
                // currentMap picks which range the panel moves in. When it is non-zero the offset goes
                // up by 5 until it reaches 50, taking 10 frames from 0. Otherwise it goes down by
                // 4 until it reaches 108, taking 15 frames from 168.
                if (currentMap != 0) {
                    letterboxHeight += 5;
                    if (letterboxHeight >= 50) {
                        advanceSecondCue();
                        return;
                    }
                    break;
                }
                letterboxHeight -= 4;
                if (letterboxHeight <= 108) {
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
                cgSprite.draw(g, 120, 180);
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
                // transitionArgs must have at least three entries. Indexes 1 and 2 are map
                // coordinates and are shifted by the camera offset.
                cgSprite.draw(g, camX + transitionArgs[1], camY + transitionArgs[2]);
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
                g.fillArc(camX + transitionArgs[1] - 24, camY + transitionArgs[2] - 6, 48, 12, 0, 360);
                cgSprite.draw(g, camX + transitionArgs[1], camY + transitionArgs[2]);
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
                if (currentMap != 0) {
                    letterboxHeight -= 5;
                    if (letterboxHeight <= 0) {
                        advanceSecondCue();
                        return;
                    }
                    break;
                }
                letterboxHeight += 4;
                if (letterboxHeight >= 168) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 10: // 黑色渐变，透明度递减
                drawColorBands(g, 0, 0, 0, 240, 320);
                // The value moves 10 per frame and is not clamped. From 255 it ends at −5 after 26
                // frames.
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 11: // effect特效 动作16
                if (cgSprite == null) {
                    cgSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
                    cgSprite.setAction(16);
                }
                cgSprite.draw(g, camX + transitionArgs[1], camY + transitionArgs[2]);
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
                cgSprite.draw(g, camX + transitionArgs[1], camY + transitionArgs[2]);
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
                fadeAlpha += 10;
                if (fadeAlpha >= 255) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 14: // 开场剧情文字
                // When chapter is not 1, this case draws nothing and never calls
                // advanceSecondCue, so the cue stays on this transition.
                if (chapter == 1) {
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
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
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
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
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
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                cueTicks = 0;
                                animStep++;
                            }
                        }
                        if (animStep == 4 && cueTicks > 20) {
                            animStep++;
                        }
                        if(animStep == 5) {
                            if(fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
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
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                // 渐变结束，切换到下一段
                                fadeAlpha = 255;
                                animStep++;
                                cueTicks = 0;
                            }
                        }
                        if (animStep == 7 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 8) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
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
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                cueTicks = 0;
                                animStep++;
                            }
                        }
                        if (animStep == 10 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 11) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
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
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                // 渐变结束，切换到下一段
                                fadeAlpha = 255;
                                animStep++;
                                cueTicks = 0;
                            }
                        }
                        if (animStep == 13 && cueTicks > 20) {
                            animStep++;
                        }
                        if (animStep == 14) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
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
                // so transitionArgs[1] and [2] are screen positions here.
                cgSprite.draw(g, transitionArgs[1], transitionArgs[2]);
                cgSprite.update();
                if (cgSprite.finished) {
                    advanceSecondCue();
                    cgSprite = null;
                    return;
                }
                break;
            case 16: // 白色渐变，透明度递减
                drawColorBands(g, 0xFFFFFF, 0, 0, 240, 320);
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    advanceSecondCue();
                    return;
                }
                break;
            case 17: // 面板动画
                // The offset is forced back to 50 on every frame of this panel animation.
                letterboxHeight = 50;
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
                letterboxHeight = 50;
                // This lasts one frame: reset, advance, then draw nothing.
                advanceSecondCue();
                break;
        }
    }

    // --- 重置动画状态 ---
    private void resetAnim() {
        // cgSprite and fadeAlpha are not touched here, so a running effect sprite or fade
        // level carries over.
        cgImage = null;
        animStep = 0;
        transitionRunning = false;
    }

    // --- 按剧情段落推进 ---
    private void advanceStage() {
        switch (storyIndex) {
            case 0:
                resetAnim();
                cueStep++;
                // This sets the scene number directly instead of calling setSubScene, so cueTicks is
                // not reset and paused is not changed. storyIndex values other than 0 and 1 do
                // nothing.
                currentScene = SUB_WALK;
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
    private int findOpenQuest(int id) {
        // Returns the first unfinished task whose meeting point matches currentMap and the given slot,
        // and whose stage is still below the stage count for its taskId. Returns −1 when there is
        // no list or no match.
        if (quests == null) {
            return -1;
        }
        for (int index = 0; index < quests.length; index++) {
            if (quests[index].done) {
                continue; // 已完成
            }
            // A type 5 task that is not yet found is matched at its target. Every other unfinished
            // task is matched at its giver.
            if (quests[index].found || quests[index].type != 5) {
                if (quests[index].giver == currentMap
                        && quests[index].giverType == id
                        && quests[index].stage < MenuData.stages[quests[index].taskId].length) {
                    return index;
                }
            }
            else if (quests[index].target == currentMap
                    && quests[index].targetSlot == id
                    && quests[index].stage < MenuData.stages[quests[index].taskId].length) {
                return index;
            }
        }
        return -1;
    }

    // --- 复制每行前4列到状态表 ---
    private void setCueTable(int[][] grid) {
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
    private void rebuildQuests() {
        // Progress is written back into column 2 before quests is replaced, otherwise it would
        // be lost. The old list must be at least as long as questStates.
        for (int index = 0; index < questStates.length; index++) {
            if (quests != null && quests[index] != null) {
                questStates[index][2] = quests[index].progress;
            }
        }
        quests = new Actor2[questStates.length];
        for (int index = 0; index < questStates.length; index++) {
            quests[index] = new Actor2(index, questStates[index][0], questStates[index][2]);
            // The returned lines are discarded. The call is made because it refreshes progress for
            // item and equipment tasks.
            getQuestLines(index);
        }
    }

    // --- 设置存档额外值 key=value ---
    private void putKeyValue(int key, int value) {
        // This inserts or updates a key. With no table a one-row table is created. An existing key
        // updates the first matching row. A new key grows the table by exactly one row, appended
        // at the end.
        if (questRecords == null) {
            questRecords = new int[1][2];
            questRecords[0][0] = key;
            questRecords[0][1] = value;
            return;
        }
        boolean found = false;
        for (int row = 0; row < questRecords.length; row++) {
            if (questRecords[row][0] == key) {
                questRecords[row][1] = value;
                found = true;
                break;
            }
        }
        if (!found) {
            int[][] copy = new int[questRecords.length][2];
            for (int row = 0; row < copy.length; row++) {
                System.arraycopy(questRecords[row], 0, copy[row], 0, questRecords[row].length);
            }
            questRecords = new int[copy.length + 1][2];
            for (int row = 0; row < copy.length; row++) {
                System.arraycopy(copy[row], 0, questRecords[row], 0, copy[row].length);
            }
            questRecords[copy.length][0] = key;
            questRecords[copy.length][1] = value;
        }
    }

    public final String[] getQuestLines(int index) {
        String[] lines = null;
        // Finished tasks get the fixed text. Types not handled below, such as 4, return null.
        if (!quests[index].done) {
            switch (quests[index].type) {
                case 0:
                    // Type 0 shows gameData.money, not the task's own progress.
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(gameData.money).append("\u94b1").toString(), 80);
                    break;
                case 1:
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6740").append(quests[index].progress).append("\u4e2a").toString(), 80);
                    break;
                case 2:
                    // Types 2 and 3 overwrite progress with the current item or equipment count,
                    // and use 0 when the table or the entry is missing.
                    if (gameData.table.items != null) {
                        if (gameData.table.indexOf(quests[index].target) >= 0) {
                            quests[index].progress = gameData.table.items[gameData.table.indexOf(quests[index].target)].count;
                        } else {
                            quests[index].progress = 0;
                        }
                    } else {
                        quests[index].progress = 0;
                    }
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(quests[index].progress).append("\u4e2a").toString(), 80);
                    break;
                case 3:
                    if (gameData.table.equipment != null) {
                        if (gameData.table.indexOf(quests[index].target, 0) >= 0) {
                            quests[index].progress = gameData.table.equipment[gameData.table.indexOf(quests[index].target, 0)].count;
                        } else {
                            quests[index].progress = 0;
                        }
                    } else {
                        quests[index].progress = 0;
                    }
                    lines = ImageLoader.wrapText(new StringBuffer()
                            .append("\u5df2\u6709").append(quests[index].progress).append("\u4e2a").toString(), 80);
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
    /**
     * Drops the per-screen images and sprites that releaseResources does not null itself. Each of
     * them is loaded again by its user when it is found null.
     */
    private void releaseAll() {
        releaseTitleScreen();
        headImages = null;
        cgImage = null;
        cgSprite = null;
        rideSprite = null;
        panelTiles = null;
        bgImages = null;
        uiImages = null;
        iconStrip = null;
        cloudImage = null;
        menuButtons = null;
    }

    /**
     * The help, about and settings pages of the main menu draw their frames with borderImages,
     * which releaseResources drops, so they are loaded again here.
     */
    private void resetDialogs() {
        loadBorderImages();
    }

    /**
     * What follows the intro text of a new game: the map scene, which starts the new game.
     */
    private void startMap() {
        newGamePending = true;
        setScene(SCENE_LOAD_MAP);
    }

    /**
     * Clears the per-map state before a map or the title is loaded. The cue script (scriptRunning,
     * cueStep, cueTable) is kept, because a script can load the next map itself.
     */
    private void resetState() {
        clearPendingMove();
        cameraFollowing = false;
        battleFlash = false;
        flashTick = 0;
        speechOpen = false;
        waiting = false;
    }

    /**
     * Undoes what startDialog loaded; it loads them again for the next dialog.
     */
    private void releaseDialogImages() {
        speakerSprite = null;
        headImages = null;
    }

    /**
     * A new game starts with no bonus unlocked and no defeated chasers remembered.
     */
    private void resetProgressFlags() {
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = false;
        }
        actorLinks = null;
    }

    /**
     * Clears every actor's cue state, so no old cue carries over into a new script.
     */
    private void resetActorCues() {
        for(int j=0; j<actorCount; j++) {
            if(actors[j] != null) {
                actors[j].cueTick = 0;
                actors[j].cueFrame = 0;
                actors[j].cueMoving = false;
                actors[j].cueStepY = 0;
                actors[j].cueStepX = 0;
                actors[j].cueDone = false;
                actors[j].cueHidden = false;
            }
        }
    }

}
