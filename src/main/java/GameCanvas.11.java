import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as a Runnable. Many fields are static, so their values outlive any one
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int viewWidth = 128;
    public static boolean paused = false;
    private String[] dialogLines = null;
    private String[] choiceLines = null;
    private int helpPageIndex = 0;
    private int helpState = 0;
    private int hoverIndex = 0;
    public int coins;
    private static int cueTicks = 0;
    private Thread gameThread;
    static boolean keyBack = false;
    static boolean keySelect = false;
    static boolean cancelPressed = false;
    static boolean keyDown = false;
    static boolean demoMode = false;
    private static boolean anyKeyHeld = false;
    private static boolean keyRepeat = false;
    private static boolean busy = false;
    private int actorCount;
    private static int chapterIndex = 0;
    private static Image[] imageCache = new Image[100];
    private Actor player;
    private Actor[] actors;
    private Effect2[] triggers;
    private Backdrop hud;
    public static int chapter = 0;
    private boolean isPaused;
    private boolean exitPending;
    static int pendingAction = 0;
    private int hoverRow;
    private int lastDirection;
    private boolean inputLocked;
    private int tileWidth;
    HeroEquipment gameData;
    private BattleScreen2 battle;
    private boolean eventBlocking;
    private boolean randomBattle;
    private boolean altMode;
    private int fadeTick;
    private boolean scriptedBattle;
    private static boolean bonusUnlocked = false;
    private static Image[] menuIcons = null;
    private static Image[] bgImages = null;
    static Image[] backgroundImages = null;
    static Image[] battleFrames = null;
    static Image[] backdropImages = null;
    private boolean[][] sceneFlags;
    /**
     * Rows of four ints parsed by loadCartoonData; stepCount indexes the current row.
     */
    private int[][] cueTable;
    private boolean cueBusy;
    private boolean cueWaiting;
    private boolean cursorActive;
    private int activeCueType;
    private boolean skipAdvance;
    private boolean countingSteps;
    private int stepCount;
    private int animStep;
    private boolean secondCueWaiting;
    public int chapter2;
    Actor2[] actorList;
    private int[][] actorCounters;

    /**
     * Builds a battle from the equipped heroes and an enemy list of (type, level) rows, then
     * switches to scene 46. Any exception is printed and the scene is left unchanged.
     */
    private void buildStage() {
        try {
            repaintAndWait();
            loadTileSetImages();
            // actorCount_C counts the non-negative ids in equippedIds. The second pass copies them
            // in the same order into an array of exactly that size.
            int actorCount_C=0, actorCount_i=0;
            repaintAndWait();
            if(scriptedBattle) {
                for(int i=0; i<gameData.equippedIds.length; i++)
                    if(gameData.equippedIds[i] >= 0) actorCount_C++;
            }
            else {
                for(int i=0; i<gameData.equippedIds.length; i++)
                    if(gameData.equippedIds[i] >= 0) actorCount_C++;
            }
            int[] actorCount_S = new int[actorCount_C];
            if(scriptedBattle) {
                for(int i=0; i<gameData.equippedIds.length; i++)
                    if(gameData.equippedIds[i] >= 0) actorCount_S[actorCount_i++] = gameData.equippedIds[i];
            }
            else
                for(int i=0; i<gameData.equippedIds.length; i++)
                    if(gameData.equippedIds[i] >= 0) actorCount_S[actorCount_i++] = gameData.equippedIds[i];
            repaintAndWait();
            // each row: enemy type, enemy level
            int[][] enemyInfo = null;
            // Scripted battles take a fixed enemy list keyed by chapter2. Other battles draw a
            // random list keyed by coins.
            if(scriptedBattle) {
                switch(chapter2) {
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
                // If coins matches no case, enemyInfo stays null. enemyInfo.length at the setup
                // call then throws, the catch only prints it, and setScene(46) is not reached. The
                // same holds for a chapter2 without a scripted case.
                int round;
                switch(coins) {
                    case 1:
                        round = Math.abs(Util.randomInt(1, 2));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            // A drawn type that is neither of the two tested values keeps its
                            // level at the array default 0. Only the 28–30 case has a final else
                            // that covers every other type.
                            enemyInfo[j][0] = Math.abs(Util.randomInt(0, 1)); if(enemyInfo[j][0] == 0) enemyInfo[j][1] = Math.abs(Util.randomInt(4, 7)); else if(enemyInfo[j][0] == 1) enemyInfo[j][1] = Math.abs(Util.randomInt(6, 8));
                        }
                        break;
                    case 3:
                        round = Math.abs(Util.randomInt(2, 3));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(3, 4));
                            if(enemyInfo[j][0] == 3) enemyInfo[j][1] = Math.abs(Util.randomInt(11, 13)); else if(enemyInfo[j][0] == 4) enemyInfo[j][1] = Math.abs(Util.randomInt(13, 15));
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(5, 6));
                            if(enemyInfo[j][0] == 5) enemyInfo[j][1] = Math.abs(Util.randomInt(20, 23)); else if(enemyInfo[j][0] == 6) enemyInfo[j][1] = Math.abs(Util.randomInt(22, 25));
                        }
                        break;
                    case 13:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(7, 8));
                            if(enemyInfo[j][0] == 7) enemyInfo[j][1] = Math.abs(Util.randomInt(28, 31)); else if(enemyInfo[j][0] == 8) enemyInfo[j][1] = Math.abs(Util.randomInt(30, 33));
                        }
                        break;
                    case 14:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = 9;
                            enemyInfo[j][1] = Math.abs(Util.randomInt(38, 40));
                        }
                        break;
                    case 19:
                    case 20:
                    case 21:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = 10;
                            enemyInfo[j][1] = Math.abs(Util.randomInt(44, 48));
                        }
                        break;
                    case 22:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = 11;
                            enemyInfo[j][1] = Math.abs(Util.randomInt(51, 53));
                        }
                        break;
                    case 24:
                    case 25:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(12, 13));
                            if(enemyInfo[j][0] == 12) enemyInfo[j][1] = Math.abs(Util.randomInt(53, 55)); else if(enemyInfo[j][0] == 13) enemyInfo[j][1] = Math.abs(Util.randomInt(56, 58));
                        }
                        break;
                    case 27:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = 14;
                            enemyInfo[j][1] = Math.abs(Util.randomInt(57, 59));
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // These coin values always give five enemies; the others draw the group
                        // size.
                        round = 5;
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(15, 17));
                            if(enemyInfo[j][0] == 15) enemyInfo[j][1] = Math.abs(Util.randomInt(59, 62)); else if(enemyInfo[j][0] == 16) enemyInfo[j][1] = Math.abs(Util.randomInt(62, 64)); else enemyInfo[j][1] = Math.abs(Util.randomInt(64, 67));
                        }
                        break;
                    case 31:
                        round = Math.abs(Util.randomInt(3, 4));
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = 18;
                            enemyInfo[j][1] = Math.abs(Util.randomInt(66, 68));
                        }
                        break;
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        round = 5;
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(19, 20));
                            if(enemyInfo[j][0] == 19) enemyInfo[j][1] = Math.abs(Util.randomInt(68, 70)); else if(enemyInfo[j][0] == 20) enemyInfo[j][1] = Math.abs(Util.randomInt(70, 73));
                        }
                        break;
                    case 38:
                    case 39:
                    case 40:
                        round = 5;
                        enemyInfo = new int[round][2];
                        for(int j=0; j<round; j++) {
                            enemyInfo[j][0] = Math.abs(Util.randomInt(21, 22));
                            if(enemyInfo[j][0] == 21) enemyInfo[j][1] = Math.abs(Util.randomInt(75, 78)); else if(enemyInfo[j][0] == 22) enemyInfo[j][1] = Math.abs(Util.randomInt(77, 80));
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
            battle = new BattleScreen2(this, actorCount_S, enemyInfo, randomBattle, altMode);
            eventBlocking = false;
            fadeTick = 0;
            repaintAndWait();
            // setup gets the hero and enemy counts after construction, so both arrays must already
            // hold their final lengths.
            battle.setup(gameData, actorCount_S.length, enemyInfo.length);
            repaintAndWait();
            // Coin values not listed in any group keep imgType 1.
            int imgType = 1;
            if(coins == 1 || coins == 2 || coins == 10 || coins == 11 || coins == 12 || coins == 38 || coins == 39 || coins == 40) {
                imgType = 1;
            }
            else {
                if(coins == 3 || coins == 4 || coins == 13 || coins == 14 || coins == 19 || coins == 20 || coins == 21 || coins == 22 || coins == 27 || coins == 28 || coins == 29 || coins == 30 || coins == 31)
                    imgType = 2;
                else {
                    if(coins == 24 || coins == 25 || coins == 33 || coins == 34 || coins == 35 || coins == 36 || coins == 37) {
                        imgType = 3;
                    }
                }
            }
            repaintAndWait();
            // Images are loaded after setup and before initActors, and the alive flags are
            // refreshed last.
            battle.loadImages(imgType);
            repaintAndWait();
            battle.initActors();
            repaintAndWait();
            battle.refreshHeroAlive();
            battle.refreshEnemyAlive();
            repaintAndWait();
            setScene(46);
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
        if(menuIcons == null) {
            menuIcons = new Image[12];
            for(int i=0; i<menuIcons.length; ++i) {
                menuIcons[i] = Util.loadImage("/ui/k"+i+".png");
            }
        }
        if(bgImages == null) {
            bgImages = new Image[4];
            for(int i=0; i<bgImages.length; ++i) {
                bgImages[i] = Util.loadImage("/ui/kkk"+i+".png");
            }
        }
        if(battleFrames == null) {
            battleFrames = new Image[4];
            for(int i=0; i<battleFrames.length; ++i) {
                battleFrames[i] = Util.loadImage("/ui/btk"+i+".png");
            }
        }
        if(backgroundImages == null) {
            backgroundImages = new Image[2];
            for(int i=0; i<backgroundImages.length; ++i) {
                backgroundImages[i] = Util.loadImage("/ui/back"+i+".png");
            }
        }
        if(backdropImages == null) {
            backdropImages = new Image[2];
            for(int i=0; i<backdropImages.length; ++i) {
                backdropImages[i] = Util.loadImage("/ui/backb"+i+".png");
            }
        }
    }

    /**
     * Marks a flag in sceneFlags[row] chosen by how many kind-65 actors come up to lastIndex.
     */
    private void markSlotFilled(int row, int lastIndex) {
        int count=0;
        for(int i=0; i<lastIndex+1; i++) {
            if(actors[i] != null) {
                if(actors[i].kind == 65) {
                    count++;
                }
            }
        }
        // count is the number of kind-65 actors at indices 0..lastIndex inclusive. Example: such
        // actors at 2 and 5 with lastIndex 5 give count 2, which sets flag index 1. With count 0
        // the index is -1 and the write throws. lastIndex must be below actors.length.
        if(sceneFlags[row] != null)
            sceneFlags[row][(count-1)] = true;
    }

    /**
     * Clears the first wait flag. stepCount advances only while a cartoon is counting steps.
     */
    private void advanceCue() {
        cueWaiting = false;
        if(countingSteps) {
            stepCount++;
            cueTicks=0;
        }
    }

    /**
     * Same as advanceCue for the second wait flag, but it resets animStep instead of cueTicks.
     */
    private void advanceSecondCue() {
        secondCueWaiting = false;
        if(countingSteps) {
            stepCount++;
            animStep = 0;
        }
    }

    /**
     * Starts a cue on every actor of kind a_type that has not started one, all with the same
     * a_param. cueStarted keeps a later call from restarting an actor.
     */
    private void activateSpriteType(int a_type, int a_param, boolean b) {

        if(!cursorActive) {
            cursorActive = true;
        }
        for(int i=0; i<actorCount; i++) {
            if(actors[i] != null) {
                if(actors[i].kind == a_type && !actors[i].cueStarted) {
                    actors[i].cueStarted = true;
                    activeCueType = a_type;
                    actors[i].blocking = b;
                    actors[i].startCue(a_param);
                    // a non-blocking cue counts as done right away
                    if(!b) {
                        // Several matching non-blocking actors advance stepCount once each.
                        if(countingSteps) stepCount++;
                    }
                }
            }
        }
    }

    private void resetCounting() {
        countingSteps = false;
        stepCount = 0;
    }

    /**
     * Loads the step table for one cartoon. Input is locked, the pending move is dropped, and each
     * actor's cue state is cleared before parsing, so no old cue carries over.
     */
    private void loadCartoonData(int cartoonId) {
        isPaused = true;
        clearPendingMove();
        inputLocked = false;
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
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Counting is turned on again even when parsing failed. stepCount then starts at 0 against
        // whatever cueTable holds.
        countingSteps = true;
        skipAdvance = false;
        stepCount = 0;
    }

    /**
     * Ends the current cartoon step. Action 0 only stops counting. Action 1 saves the hero and
     * moves to scene 7. Action 2 queues a scripted battle. Action 3 advances by chapter. Action 4
     * updates a counter from the current table row.
     */
    private void runStepAction(int action) {
        cueBusy = false;
        resetAnim();
        // Every kind-88 actor is unboarded, whatever the action.
        for(int i=0; i<actorCount; i++) {
            if(actors[i] != null) {
                if(actors[i].kind == 88){
                    actors[i].boarded = false;
                }
            }
        }
        if(action == 0) {
            countingSteps = false;
            paused = false;
            stepCount = 0;
        }
        else if(action == 1) {
            saveHeroPosition();
            cueWaiting = false;
            inputLocked = false;
            countingSteps = false;
            paused = false;
            stepCount = 0;
            if(!skipAdvance) {
                // Chapter 3 jumps straight to 5 here, the same as in action 3.
                if(chapter2 == 3) chapter2 = 5;
                else
                    chapter2++;
            }
            setScene(7);
        }
        else if(action == 2) {
            cueWaiting = false;
            countingSteps = false;
            paused = false;
            stepCount = 0;
            // bonusUnlocked is decided from chapter2 before it is incremented. buildStage reads it
            // later to set altMode to its inverse.
            if(chapter2 == 38 || chapter2 == 45 || chapter2 == 46) bonusUnlocked = true;
            else bonusUnlocked = false;
            // Makes the next buildStage take enemies from the fixed chapter2 table instead of
            // drawing them by coins.
            scriptedBattle = true;
            if(!skipAdvance) {
                chapter2++;
            }
            eventBlocking = true;
        }
        else if(action == 3) {
            for(int i=0; i<actorCount; i++) {
                if(actors[i] != null) {
                    if(actors[i].kind == 88){
                        actors[i].boarded = false;
                    }
                }
            }
            inputLocked = false;
            countingSteps = false;
            paused = false;
            stepCount = 0;
            // Every early return in this block skips the skipAdvance reset at the end. They are
            // only reached when skipAdvance is already false, so nothing is lost.
            if(!skipAdvance) {
                if(chapter2 == 1) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    // loadCartoonData turns countingSteps back on, so the cartoon for the new
                    // chapter2 starts counting from step 0 despite the reset above.
                    loadCartoonData(chapter2);
                    enterScene(1, 8, 6);
                    return;
                }
                else if(chapter2 == 3 || chapter2 == 8 || chapter2 == 9 || chapter2 == 10 || chapter2 == 12 || chapter2 == 13) {
                    cueWaiting = false;
                    inputLocked = false;
                    countingSteps = false;
                    paused = false;
                    stepCount = 0;
                    player.pose = 1;
                    if(!skipAdvance) {
                        if(chapter2 == 3) chapter2 = 5;
                        else {
                            if(chapter2 == 12) {
                                // The new item is upgraded to the level of item 0, and exitPending
                                // is raised for chapters 12 and 13 only.
                                gameData.addItem(3);
                                gameData.upgrade(3, gameData.getLevel(0));
                                exitPending = true;
                            }
                            if(chapter2 == 13) {
                                gameData.addItem(2);
                                gameData.upgrade(2, gameData.getLevel(0));
                                exitPending = true;
                            }
                            chapter2++;
                        }
                    }
                    return;
                }
                else if(chapter2 == 6) {
                    chapter2++;
                    gameData.addItem(1);
                    gameData.upgrade(1, gameData.getLevel(0));
                    lastDirection = 1;
                    loadCartoonData(chapter2);
                    enterScene(3, 10, 16);
                    return;
                }
                else if(chapter2 == 16) {
                    chapter2++;
                    cueWaiting = false;
                    hoverRow = 1;
                    setScene(43);
                    return;
                }
                else if(chapter2 == 18) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    loadCartoonData(chapter2);
                    enterScene(6, 8, 6);
                    return;
                }
                else if(chapter2 == 21) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    loadCartoonData(chapter2);
                    enterScene(14, 8, 6);
                    return;
                }
                else if(chapter2 == 23) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(8, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 27) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(16, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 28) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(15, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 29) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(16, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 34) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(26, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 36) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 37) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(27, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 39) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(6, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 40) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(7, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 49) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(1, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 50) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 51) {
                    chapter2++;
                    cueWaiting = false;
                    lastDirection = 1;
                    enterScene(2, 8, 6);
                    loadCartoonData(chapter2);
                    return;
                }
                else if(chapter2 == 52) {
                    chapter2++;
                    cueWaiting = false;
                    hoverRow = 2;
                    setScene(43);
                    return;
                }
            }
        }
        else if(action == 4) {
            // Reads cueTable[stepCount] before stepCount is cleared below, so this order must be
            // kept. Column 2 indexes actorCounters and actorList. Column 3 chooses the update: 0
            // adds one and 2 sets the counter to maxCount. Any other value changes nothing but
            // still rebuilds. Example: counter 4 with mode 0 stores 5 through putKeyValue.
            if(cueTable[stepCount][3] == 0) {
                actorCounters[cueTable[stepCount][2]][0]++;
                putKeyValue(cueTable[stepCount][2], actorCounters[cueTable[stepCount][2]][0]);
            }
            else if(cueTable[stepCount][3] == 2) {
                actorCounters[cueTable[stepCount][2]][0] = actorList[cueTable[stepCount][2]].maxCount;
                putKeyValue(cueTable[stepCount][2], actorCounters[cueTable[stepCount][2]][0]);
            }
            rebuildUnits();
            saveHeroPosition();
            cueWaiting = false;
            inputLocked = false;
            countingSteps = false;
            paused = false;
            stepCount = 0;
        }
        // skipAdvance applies to a single step only.
        skipAdvance = false;
    }
}
