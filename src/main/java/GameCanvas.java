import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas  implements Runnable {
    private int centerX = 128;
    public static boolean paused = false;
    private String[] infoTexts = null;
    private String[] advTexts = null;
    private int textIndex = 0;
    private int lineIndex = 0;
    private int delayTimer = 0;
    private int frameCounter = 0;
    public boolean isReady;
    private int infoLine;
    private String[] storyTexts;
    public int phase;
    private int phaseTimer;
    private static int saveCursor = 0;
    private int loadCursor;
    private String[] sideTexts;
    private int sideIndex;
    static int touchOption = -1;
    static int touchDirection = -1;
    private static int inputDelay = 0;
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
    private static boolean cancelPressed = false;
    private static boolean keyOption = false;
    private static boolean keyBanRotate = false;

    private int lastKey;
    private static int pressedKey;
    private static int actorCount = 0;
    /**
     * Static with a fixed 100 slots each. They are shared by every canvas instance and never grow.
     */
    private static String[] cache = new String[100];
    private static Image[] imgCache = new Image[100];
    private Actor player;
    private Actor[] actors;
    private boolean bossMovingRight;
    private Effect[] effects;
    private Effect2[] triggers;
    private Image backBuffer;
    private Backdrop hud;
    private int scrollOffset;
    public static Font font;
    public static int charWidth = 0;
    private static Image[] mapTiles = null;
    private static Image mapTileSheet = null;
    private static Image[] borderImages = null;
    private static Image[] cornerImages = null;
    private Image backgroundImage;
    private Image overlayImage;
    private Image cursorImage;
    private Image cursorImage2;
    private GameSprite backSprite;
    private Image[] bubbleImages;
    private boolean menuPaused;
    private boolean delayedAction;
    private static int selectedItem;
    private int dialogMode;
    private boolean selectedYes;
    private int offsetX;
    private int offsetY;
    private int fadeLevel;
    private int cursor;
    static int pendingAction = 0;
    private Image titleImage;
    private Image bgImage;
    private String[] hintTexts;
    private int hoverRow;
    private int pressRow;
    private Image portrait;
    private int lastDirection;
    private Image coinIcon;
    private Image backIcon;
    private int[] levelIcons;
    private String[] menuItems;
    private static boolean eventPause = false;
    private static boolean dialogExitPending = false;
    private boolean dialogOpen;
    private boolean confirmOpen;
    private int followTargetX;
    private int followTargetY;
    private int followStep;
    private boolean followActive;
    private int historyCount;
    private boolean sceneVisible;
    private GameSprite currentPanel;
    private String mapName;
    private Vector messages;
    private Vector eventQueue;
    private int linesPerPage;
    private boolean canScroll;
    private boolean canScrollOptions;
    private int scrollLine;
    private int optionIndex;
    private boolean optionsVisible;
    private int saveSlot;
    private int lastEventIndex;
    private boolean saveConfirm;
    private int volumeLevel;
    private boolean nearPlatform;
    private int camX;
    private int camY;
    private Image battleEndImage;
    private int effectTimer;
    private boolean effectActive;

    // 离屏缓冲
    private Image offscreenImage;
    private Image offscreenImage2;
    private Graphics offscreenGraphics;
    private Graphics offscreenGraphics2;

    // 地图数据
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int layerCount;
    private byte[][][] tileLayers;
    private byte[][][] attributeLayers;
    private int[][] tileFlags;
    private int tileSize;
    private boolean cameraReset;
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;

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
    private boolean soundMuted;

    private int[] recordProgress;
    HeroEquipment gameData;
    private StoryScript storyState;
    private boolean eventBlocking;
    private boolean hasStoryTarget;
    private boolean altMode;
    private int fadeTick;
    private int[][] actorLinks;
    private boolean featureFlag;
    private static boolean battleEnabled = false;
    private BattleScreen battleScreen;
    private EquipmentScreen equipmentScreen;
    public static int counter = 0;
    private MiniGame miniGame;
    private static Image[] menuIcons = null;
    private static Image[] iconImages = null;
    private static Image iconSheet = null;
    private static Image[] bgImages = null;
    static Image[] backgroundImages = null;
    static Image[] battleFrames = null;
    static Image[] backdropImages = null;
    private BattleState battleState;
    private int battleIndex;
    private int battleTimer;
    private boolean[][] sceneFlags;
    private boolean[] bonusFlags;
    private int[][] cueTable;
    private int clockTick;
    private boolean clockRunning;
    private boolean cutscenePending;
    private boolean cutsceneActive;
    private int highlightCol;
    private int highlightRow;
    private boolean highlightVisible;
    private int objectIndex;
    private boolean cursorActive;
    private int activeCueType;
    private boolean confirmVisible;
    private boolean stepEventEnabled;
    private boolean countingSteps;
    private int stepCount;
    private boolean cameraFollowing;
    private int cameraTargetCol;
    private int cameraTargetRow;
    private final String[] characterNames;
    private String hintText;
    private String noticeText;
    private int pageIndex;
    private int cursorSel;
    private String[] textLines;
    private String pendingScene;
    private int animStep;
    private boolean animDone;
    public int chapterProgress;
    private Image cgImage;
    private int[] extraValues;
    private GameSprite cgSprite;
    private int cgX;
    private int cgY;
    private int cgWidth;
    private int cgHeight;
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

    Actor2[] actorList;
    private int[][] actorCounters;
    public int[][] extraRecords;


    //===================================游戏初始化====================================================================


    public GameCanvas(iApp app) {
        // 未使用的局部数据
        int[] dialogLayout = {0, 9, 24};
        int[] menuLayout = {0, 9, 28};
        isReady = false;
        infoLine = 0;
        storyTexts = null;
        phase = 0;
        phaseTimer = 0;
        int[] delayDurations = {0, 1, 2, 3, 4, 6};
        sideTexts = null;
        sideIndex = 0;
        this.app = null;
        gameThread = null;
        player = null;
        // Fixed capacities: 100 actors, 100 effects, 200 triggers. Nothing here enlarges these
        // arrays.
        actors = new Actor[100];
        bossMovingRight = false;
        effects = new Effect[100];
        triggers = new Effect2[200];
        backBuffer = null;
        hud = null;
        scrollOffset = 0;
        backgroundImage = null;
        overlayImage = null;
        cursorImage = null;
        cursorImage2 = null;
        backSprite = null;
        bubbleImages = null;
        menuPaused = false;
        delayedAction = false;
        dialogMode = -1;
        selectedYes = true;
        offsetX = 0;
        offsetY = 0;
        fadeLevel = 0;
        cursor = 0;
        hintTexts = null;
        int[] rndX = {40, 50, 30, 90, 80};
        int[] rndY = {145, 110, 180, 125, 165};
        hoverRow = 0;
        pressRow = 0;
        portrait = null;
        lastDirection = 0;
        // Seven entries, the same count as menuItems below.
        levelIcons = new int[]{6, 0, 1, 5, 8, 4, 7};
        menuItems = new String[]{"返回游戏", "保存进度", "读取进度", "音乐开关", "游戏帮助", "队伍调节", "退出游戏"};
        dialogOpen = false;
        confirmOpen = false;
        followTargetX = 0;
        followTargetY = 0;
        followStep = 0;
        followActive = false;
        historyCount = 0;
        sceneVisible = false;
        int[] eventSteps = {3, 7, 11};
        int[] targetWidths = {145, 155, 165, 135};
        int[] targetSizes = {145, 180, 215, 110};
        currentPanel = null;
        mapName = null;
        messages = null;
        eventQueue = null;
        linesPerPage = 11;
        canScroll = false;
        canScrollOptions = false;
        scrollLine = 0;
        optionIndex = 0;
        optionsVisible = false;
        // -1 sits below any array index, so the first real event index always differs from it.
        lastEventIndex = -1;
        volumeLevel = 0;
        nearPlatform = false;
        camX = 0;
        camY = 0;
        battleEndImage = null;
        effectTimer = 0;
        effectActive = false;
        offscreenImage = null;
        offscreenImage2 = null;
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
        soundMuted = false;
        recordProgress = null;
        eventBlocking = false;
        hasStoryTarget = true;
        altMode = true;
        fadeTick = 0;
        actorLinks = null;
        featureFlag = false;
        battleScreen = null;
        equipmentScreen = null;
        miniGame = null;
        battleState = null;
        battleIndex = 0;
        battleTimer = 0;
        sceneFlags = null;
        bonusFlags = null;
        cueTable = null;
        clockTick = 0;
        clockRunning = false;
        cutscenePending = false;
        cutsceneActive = false;
        // -1 on both axes lies outside any row or column index.
        highlightCol = -1;
        highlightRow = -1;
        highlightVisible = false;
        objectIndex = 0;
        cursorActive = false;
        activeCueType = 0;
        confirmVisible = false;
        stepEventEnabled = false;
        countingSteps = false;
        stepCount = 0;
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
        pendingScene = null;
        animStep = 0;
        animDone = false;
        chapterProgress = 0;
        cgImage = null;
        extraValues = new int[3];
        cgSprite = null;
        cgX = 0;
        cgY = 0;
        cgWidth = 0;
        cgHeight = 0;
        menuOptions = null;
        menuTitle = null;
        actorList = null;
        actorCounters = new int[][]{
                {0, 1, 0},
                {0, 4, 0},
                {0, 4, 0},
                {0, 11, 0},
                {0, 13, 0},
                {0, 15, 0},
        };
        extraRecords = null;

        // getWidth() and getHeight() report the full-screen area only after this call. It runs
        // before the first scene and before the game thread starts.
        setFullScreenMode(true);

        // The parameter is stored only here; this.app is null until this line.
        this.app = app;

        // Measured with a CJK character because every menu and name string is Chinese. Font and
        // charWidth are static, so each new canvas overwrites the values for all users.
        charWidth = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('笑');

        cursorImage = ImageLoader.loadImage("/ui/k6.png");
        cursorImage2 = ImageLoader.loadImage("/ui/k7.png");

        // Replaces the 0 assigned earlier in this constructor, so the game thread first sees 1.
        lastDirection = 1;

        bonusFlags = new boolean[4];
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = false;
        }

        // The first scene is set before the thread exists. Thread.start() makes these writes
        // visible to run(), so keep this call ahead of it.
        setScene(0);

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
        offscreenImage = null;
        offscreenImage2 = null;
        cornerImages = null;
        mapTiles = null;
        mapTileSheet = null;
    }


}
