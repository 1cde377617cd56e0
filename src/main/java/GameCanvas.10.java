import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that holds the key latches, loads tile maps, drives the music player and reads and writes
 * the single save record.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** While set, key presses are ignored. */
    public static boolean paused;

    private int textIndex;
    private String[] textLines;
    private int textLineCount;

    static int sceneId = -1;

    static int currentScene = -1;

    private static int cueTicks;

    private iApp app;

    /** Soft key / key 21 latch. */
    static boolean keyAction = false;

    /** Soft key / key 22 latch. */
    static boolean keyBack = false;

    /** Fire / key 5 latch. */
    static boolean keySelect = false;

    /** Up / key 2 latch. */
    static boolean cancelPressed = false;

    /** Down / key 8 latch. */
    static boolean keyDown = false;

    /** Left / key 4 latch. */
    static boolean demoMode = false;

    /** Right / key 6 latch. */
    static boolean cameraFollow = false;

    /** Any key currently being held. */
    private static boolean anyKeyHeld;

    /** Key 0 latch. */
    private static boolean keyZero;

    /** Key 9 latch. */
    private static boolean busy;

    private static Image[] cache = new Image[100];

    /** System font used for the user interface. */
    public static Font font;

    private int lastDirection;

    /** While open, only fire / key 5 is handled and closes it. */
    private static boolean dialogOpen = false;

    /** Turns music back on when the dialog is closed. */
    private static boolean dialogExitPending = false;

    private boolean extraFlag;

    private int idleTicks;

    private int camX;
    private int camY;

    /** Tile image of the current map. */
    private Image tileSheet;

    /** Number of image names read from the current map file. */
    private int mapNameCount;

    private Image mapBuffer;

    private Image rowBuffer;

    private Graphics offscreenGraphics;
    private Graphics bufferGraphics;

    /** Map size in tiles. */
    private int mapWidth;
    private int mapHeight;

    /** Tile width/height in pixels. */
    private int tileWidth;
    private int tileHeight;

    /** Number of sections read from the map file header. */
    private int layerCount;

    /**
     * First layerCount - 1 sections of data A, indexed [layer][x][y].
     */
    private byte[][][] layers;

    /**
     * Sections of data B, indexed [layer][x][y].
     */
    private byte[][][] mapLayerB;

    /**
     * Last section of data A, indexed [x][y].
     */
    private int[][] baseLayer;

    private boolean cameraReset;

    /** Tiles needed to cover the screen width/height. */
    private int visibleCols;
    private int visibleRows;

    private boolean primaryRowsEmpty;
    private boolean secondaryRowsEmpty;

    /** Whether a saved game exists. */
    private boolean saveExists;

    HeroEquipment gameData;

    static Image[] backdropImages = null;

    private boolean[][] sceneFlags;

    private boolean[] bonusFlags;

    public int chapter2;

    private boolean dialogOpen2;
    private boolean inputLocked;
    private boolean countingSteps;
    private int stepIndex;

    Actor2[] actorList;

    private int[][] actorCounters;

    public int[][] extraRecords;

    private void loadMap(String path) {
        // Any failure below is only printed; fields set before the failure keep their new values.
        this.cameraReset = true;
        this.layerCount = 0;
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] oneByte = new byte[1];
            String[] nameBuf = new String[6];
            int state = 0;
            InputStream in = this.getClass().getResourceAsStream(path);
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
            // The last name gets no layer of its own. layers and mapLayerB get layerCount - 1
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
            // Data A has one more section than data B; that extra last section becomes baseLayer.
            byte[][] rawA = new byte[this.layerCount][this.mapWidth * this.mapHeight];
            // 读取图层数据A
            for (int n = 0; n < rawA.length; n++)
                in.read(rawA[n]);
            byte[][] rawB = new byte[this.layerCount - 1][this.mapWidth * this.mapHeight];
            // 读取图层数据B
            for (int n = 0; n < rawB.length; n++)
                in.read(rawB[n]);
            in.close();
            this.layers = new byte[this.layerCount - 1][this.mapWidth][this.mapHeight];
            this.mapLayerB = new byte[this.layerCount - 1][this.mapWidth][this.mapHeight];
            this.baseLayer = new int[this.mapWidth][this.mapHeight];
            // The file stores rows with x varying fastest, while these arrays are indexed [x][y].
            for (int layer = 0; layer < this.layers.length; layer++) {
                int pos = 0;
                for (int y = 0; y < this.mapHeight; y++)
                    for (int x = 0; x < this.mapWidth; x++)
                        this.layers[layer][x][y] = rawA[layer][pos++];
            }
            for (int layer = 0; layer < this.mapLayerB.length; layer++) {
                int pos = 0;
                for (int y = 0; y < this.mapHeight; y++)
                    for (int x = 0; x < this.mapWidth; x++)
                        this.mapLayerB[layer][x][y] = rawB[layer][pos++];
            }
            // The last section of data A fills the base layer
            int pos = 0;
            for (int y = 0; y < this.mapHeight; y++)
                for (int x = 0; x < this.mapWidth; x++)
                    this.baseLayer[x][y] = rawA[this.layerCount - 1][pos++];
            this.camX = 0;
            this.camY = 0;
            // 刷新画面相关
            if (240 / this.tileWidth == 0)
                this.visibleCols = 240 / this.tileWidth;
            else
                this.visibleCols = 240 / this.tileWidth + 1;
            if (320 / this.tileHeight == 0)
                this.visibleRows = 320 / this.tileHeight;
            else
                this.visibleRows = 320 / this.tileHeight + 1;
            // The buffers are created on the first load only, and later maps reuse them at that
            // size. Their pixel size counts 16 pixels per tile: 16 columns give (16 + 1) * 16 =
            // 272 wide.
            if (this.mapBuffer == null)
                this.mapBuffer = Image.createImage((this.visibleCols + 1) << 4, (this.visibleRows + 1) << 4);
            if (this.rowBuffer == null)
                this.rowBuffer = Image.createImage((this.visibleCols + 1) << 4, this.tileHeight);
            this.offscreenGraphics = this.mapBuffer.getGraphics();
            this.bufferGraphics = this.rowBuffer.getGraphics();

            // Drops the previous tile sheet before the new one loads, so the two are not held at
            // once.
            this.unloadMap();
            this.mapNameCount = names.length;
            this.tileSheet = ImageLoader.loadImage(new StringBuffer().append("/map/").append(names[0]).
                    append(".png").toString());
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unloadMap() {
    	this.tileSheet = null;
    	this.mapNameCount = 0;
        System.gc();
    }

    public final void keyPressed(int code) {

        // While the dialog is open every other key is swallowed. The closing press clears all
        // latches so it is not also seen as fire.
        if (GameCanvas.dialogOpen) {
            if (code == 53 || code == -5) {
                GameCanvas.clearKeys();
                GameCanvas.dialogOpen = false;
                if (GameCanvas.dialogExitPending) {
                    // Only the flag is restored here; the music restarts when playMusic is next
                    // called.
                    this.musicOn = true;
                    GameCanvas.dialogExitPending = false;
                }
            }
            return;
        }

        if (GameCanvas.paused) return;

        // Set for every press, including keys that return early below.
        GameCanvas.anyKeyHeld = true;
        // 48 to 57, 42 and 35 are the standard Canvas codes for the digits, '*' and '#'. The
        // negative codes are device-specific game and soft keys.
        switch (code) {
            case 35:
                return;

            case 48:
                GameCanvas.keyZero = true;
                break;

            case 49:
                return;

            case 52:
            case -3:
                // Direction latches are not set while steps are counted, input is locked or the
                // second dialog is open, except in scene 40.
                if ((countingSteps || inputLocked || dialogOpen2) && currentScene != 40) break;
                GameCanvas.demoMode = true;
                break;

            case 50:
            case -1:
                if ((countingSteps || inputLocked || dialogOpen2) && currentScene != 40) break;
                GameCanvas.cancelPressed = true;
                break;

            case 51:
                return;

            case 53:
            case -5:
                GameCanvas.keySelect = true;
                break;

            case 54:
            case -4:
                if ((countingSteps || inputLocked || dialogOpen2) && currentScene != 40) break;
                GameCanvas.cameraFollow = true;
                break;

            case 56:
            case -2:
                if ((countingSteps || inputLocked || dialogOpen2) && currentScene != 40) break;
                GameCanvas.keyDown = true;
                break;

            case 42:
                return;

            case 55:
                return;

            case 57:
                GameCanvas.busy = true;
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
            case 35:
                break;

            case 48:
                GameCanvas.keyZero = false;
                break;

            case 49:
                break;

            case 52:
            case -3:
                GameCanvas.demoMode = false;
                break;

            case 50:
            case -1:
                GameCanvas.cancelPressed = false;
                break;

            case 51:
                break;

            case 53:
            case -5:
                GameCanvas.keySelect = false;
                break;

            case 54:
            case -4:
                GameCanvas.cameraFollow = false;
                break;

            case 56:
            case -2:
                GameCanvas.keyDown = false;
                break;

            case 42:
                break;

            case 55:
                break;

            case 57:
                GameCanvas.busy = false;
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
        GameCanvas.keyAction = GameCanvas.keyBack = GameCanvas.keySelect = GameCanvas.cancelPressed = GameCanvas.keyDown = GameCanvas.demoMode = GameCanvas.cameraFollow = GameCanvas.anyKeyHeld = GameCanvas.keyZero = GameCanvas.busy = false;
    }

    public int coins;
    public boolean musicOn;
    private static Player musicPlayer;
    private static int currentMusic = -1;
    private VolumeControl volumeControl;
    private int volume;

    // 音乐控制
    private void playMusic(int track) {
        // Fetched again on each call so the level applies to the current player.
        this.volumeControl = null;
        if (this.musicOn) {
            try {
                // Track 111 only stops the current player; no new one is created.
                if (track == 111 && GameCanvas.musicPlayer != null) {
                    // 400 and 300 are the Player STARTED and PREFETCHED states. stop() moves a
                    // started player back to PREFETCHED before it is closed.
                    if (GameCanvas.musicPlayer.getState() == 400) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.close();
                    }
                    if (GameCanvas.musicPlayer.getState() == 300) GameCanvas.musicPlayer.deallocate();
                    GameCanvas.currentMusic = -1;
                    return;
                }
                if (GameCanvas.musicPlayer != null) {
                    if (this.volumeControl == null)
                        this.volumeControl = (VolumeControl) ((Controllable) GameCanvas.musicPlayer).getControl(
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
                    if (GameCanvas.musicPlayer.getState() == 400) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.close();
                    }
                    if (GameCanvas.musicPlayer.getState() == 300) {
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
                if (GameCanvas.musicPlayer.getState() == 400) {
                    GameCanvas.musicPlayer.stop();
                    GameCanvas.musicPlayer.close();
                }
                if (GameCanvas.musicPlayer.getState() == 300) GameCanvas.musicPlayer.deallocate();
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
                this.gameData.equippedIds = new int[data.readInt()];
                for (int i = 0; i < this.gameData.equippedIds.length; i++)
                    this.gameData.equippedIds[i] = data.readInt();
                // defaultSlots has no length prefix in the record. Exactly three ints are read, so
                // defaultSlots must have length 3 when saved.
                HeroEquipment.defaultSlots = new int[3];
                for (int i = 0; i < HeroEquipment.defaultSlots.length; i++)
                    HeroEquipment.defaultSlots[i] = data.readInt();
                this.gameData.levels = new int[data.readInt()][];
                for (int i = 0; i < this.gameData.levels.length; i++) {
                    this.gameData.levels[i] = new int[data.readInt()];
                    for (int k = 0; k < this.gameData.levels[i].length; k++)
                        this.gameData.levels[i][k] = data.readInt();
                }
                this.gameData.slotState = new int[data.readInt()][];
                for (int i = 0; i < this.gameData.slotState.length; i++) {
                    this.gameData.slotState[i] = new int[data.readInt()];
                    for (int k = 0; k < this.gameData.slotState[i].length; k++)
                        this.gameData.slotState[i][k] = data.readInt();
                }
                // Both empty flags are stored ahead of both tables; each table's data follows only
                // when its flag is false.
                this.primaryRowsEmpty = data.readBoolean();
                this.secondaryRowsEmpty = data.readBoolean();
                if (!this.primaryRowsEmpty) {
                    this.gameData.table.primaryRows = new int[data.readInt()][];
                    for (int i = 0; i < this.gameData.table.primaryRows.length; i++) {
                        this.gameData.table.primaryRows[i] = new int[data.readInt()];
                        for (int k = 0; k < this.gameData.table.primaryRows[i].length; k++)
                            this.gameData.table.primaryRows[i][k] = data.readInt();
                    }
                }
                if (!this.secondaryRowsEmpty) {
                    this.gameData.table.secondaryRows = new int[data.readInt()][];
                    for (int i = 0; i < this.gameData.table.secondaryRows.length; i++) {
                        this.gameData.table.secondaryRows[i] = new int[data.readInt()];
                        for (int k = 0; k < this.gameData.table.secondaryRows[i].length; k++)
                            this.gameData.table.secondaryRows[i][k] = data.readInt();
                    }
                }
                // Fixed at 41 by 14 on both load and save.
                this.sceneFlags = new boolean[41][14];
                for (int i = 0; i < this.sceneFlags.length; i++)
                    for (int k = 0; k < this.sceneFlags[i].length; k++)
                        this.sceneFlags[i][k] = data.readBoolean();
                this.coins = data.readInt();
                this.gameData.attackBonus = data.readInt();
                this.gameData.defenseBonus = data.readInt();
                this.gameData.evadeBonus = data.readInt();
                this.gameData.healthBonus = data.readInt();
                this.gameData.pendingCount = data.readInt();
                this.gameData.maxSlots = data.readInt();
                this.chapter2 = data.readInt();
                this.extraFlag = data.readBoolean();
                // bonusFlags and actorCounters are read into the arrays already allocated, and
                // their lengths are not stored. Their sizes must equal those in use when the
                // record was written.
                for (int i = 0; i < this.bonusFlags.length; i++)
                    this.bonusFlags[i] = data.readBoolean();
                for (int i = 0; i < this.actorCounters.length; i++)
                    for (int k = 0; k < this.actorCounters[i].length; k++)
                        this.actorCounters[i][k] = data.readInt();
                int readInt;
                // A count of zero is how saveGame marks a null extraRecords, so a present but
                // empty array also loads back as null.
                if ((readInt = data.readInt()) != 0) {
                    this.extraRecords = new int[readInt][];
                    for (int i = 0; i < this.extraRecords.length; i++) {
                        this.extraRecords[i] = new int[data.readInt()];
                        for (int k = 0; k < this.extraRecords[i].length; k++)
                            this.extraRecords[i][k] = data.readInt();
                    }
                }
                else this.extraRecords = null;
                // Actor state is read after rebuildUnits and takes one int and one boolean per
                // non-null entry. rebuildUnits must therefore yield the same non-null actors, in
                // the same order, as at save time.
                this.rebuildUnits();
                if (this.actorList != null)
                    for (int i = 0; i < this.actorList.length; i++)
                        if (this.actorList[i] != null) {
                            Actor2 actor = this.actorList[i];
                            try {
                                actor.state = data.readInt();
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
        this.chapter2 = 0;
        this.stepIndex = 0;

        this.coins = 0;
        // 清空场景旗标
        this.sceneFlags = new boolean[41][14];
        for (int i = 0; i < this.sceneFlags.length; i++)
            for (int k = 0; k < this.sceneFlags[i].length; k++)
                this.sceneFlags[i][k] = false;
        // Only the scene flags and hero data are reset here; bonusFlags, actorCounters and
        // extraRecords keep what they held.
        this.gameData = new HeroEquipment();
        System.gc();
    }

    // 保存游戏资料
    private void saveGame() {
        try {
            // Runs before anything is serialised.
            this.saveHeroPosition();
            // The flags come from the null state so loadGame knows whether each table follows.
            if (this.gameData.table.primaryRows == null)
                this.primaryRowsEmpty = true;
            else this.primaryRowsEmpty = false;
            if (this.gameData.table.secondaryRows == null)
                this.secondaryRowsEmpty = true;
            else this.secondaryRowsEmpty = false;
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(this.gameData.activeIds.length);
            for (int i = 0; i < this.gameData.activeIds.length; i++)
                dataOut.writeInt(this.gameData.activeIds[i]);
            dataOut.writeInt(this.gameData.equippedIds.length);
            for (int i = 0; i < this.gameData.equippedIds.length; i++)
                dataOut.writeInt(this.gameData.equippedIds[i]);
            for (int i = 0; i < HeroEquipment.defaultSlots.length; i++)
                dataOut.writeInt(HeroEquipment.defaultSlots[i]);
            dataOut.writeInt(this.gameData.levels.length);
            for (int i = 0; i < this.gameData.levels.length; i++) {
                dataOut.writeInt(this.gameData.levels[i].length);
                for (int k = 0; k < this.gameData.levels[i].length; k++)
                    dataOut.writeInt(this.gameData.levels[i][k]);
            }
            dataOut.writeInt(this.gameData.slotState.length);
            for (int i = 0; i < this.gameData.slotState.length; i++) {
                dataOut.writeInt(this.gameData.slotState[i].length);
                for (int k = 0; k < this.gameData.slotState[i].length; k++)
                    dataOut.writeInt(this.gameData.slotState[i][k]);
            }
            dataOut.writeBoolean(this.primaryRowsEmpty);
            dataOut.writeBoolean(this.secondaryRowsEmpty);
            if (!this.primaryRowsEmpty) {
                dataOut.writeInt(this.gameData.table.primaryRows.length);
                for (int i = 0; i < this.gameData.table.primaryRows.length; i++) {
                    dataOut.writeInt(this.gameData.table.primaryRows[i].length);
                    for (int k = 0; k < this.gameData.table.primaryRows[i].length; k++)
                        dataOut.writeInt(this.gameData.table.primaryRows[i][k]);
                }
            }
            if (!this.secondaryRowsEmpty) {
                dataOut.writeInt(this.gameData.table.secondaryRows.length);
                for (int i = 0; i < this.gameData.table.secondaryRows.length; i++) {
                    dataOut.writeInt(this.gameData.table.secondaryRows[i].length);
                    for (int k = 0; k < this.gameData.table.secondaryRows[i].length; k++)
                        dataOut.writeInt(this.gameData.table.secondaryRows[i][k]);
                }
            }
            for (int i = 0; i < this.sceneFlags.length; i++)
                for (int k = 0; k < this.sceneFlags[i].length; k++)
                    dataOut.writeBoolean(this.sceneFlags[i][k]);
            dataOut.writeInt(this.coins);
            dataOut.writeInt(this.gameData.attackBonus);
            dataOut.writeInt(this.gameData.defenseBonus);
            dataOut.writeInt(this.gameData.evadeBonus);
            dataOut.writeInt(this.gameData.healthBonus);
            dataOut.writeInt(this.gameData.pendingCount);
            dataOut.writeInt(this.gameData.maxSlots);
            dataOut.writeInt(this.chapter2);
            dataOut.writeBoolean(this.extraFlag);
            for (int i = 0; i < this.bonusFlags.length; i++)
                dataOut.writeBoolean(this.bonusFlags[i]);
            for (int i = 0; i < this.actorCounters.length; i++)
                for (int k = 0; k < this.actorCounters[i].length; k++)
                    dataOut.writeInt(this.actorCounters[i][k]);
            if (this.extraRecords != null) {
                dataOut.writeInt(this.extraRecords.length);
                for (int i = 0; i < this.extraRecords.length; i++) {
                    dataOut.writeInt(this.extraRecords[i].length);
                    for (int k = 0; k < this.extraRecords[i].length; k++)
                        dataOut.writeInt(this.extraRecords[i][k]);
                }
            }
            else dataOut.writeInt(0);
            if (this.actorList != null)
                for (int i = 0; i < this.actorList.length; i++)
                    if (this.actorList[i] != null) {
                        Actor2 actor = this.actorList[i];
                        try {
                            dataOut.writeInt(actor.state);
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
            // On an exception saveExists keeps its previous value.
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            if (store.getNumRecords() > 0)
                this.saveExists = true;
            else this.saveExists = false;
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
        boolean flag = false;
        for (int n = 0; n < count; n++) {
            String ch;
            if ((ch = text.substring(n, n + 1)).equals("@"))
                flag = true;
            else {
                // Every character advances by the width of one fixed character, not its own, so
                // text sits on a fixed grid. With a width of 12, the third drawn character starts
                // at x + 24. Markers take no cell.
                graphics.drawString(ch, x + GameCanvas.font.charWidth('\u9676') * drawn.length(), y, 0);
                if (flag) {
                    // The marked character is drawn a second time, in red, over the first. A
                    // trailing '@' has no effect.
                    graphics.setColor(0xff0000);
                    graphics.drawString(ch, x + GameCanvas.font.charWidth('\u9676') * drawn.length(), y, 0);
                    graphics.setColor(color);
                    flag = false;
                }
                drawn = new StringBuffer(String.valueOf(drawn)).append(ch).toString();
            }
        }
        // Restores the caller's colour; the font stays set.
        graphics.setColor(oldColor);
    }
}
