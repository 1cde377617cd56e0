/*
 * Draws and drives a four-tab party menu (hero details, an equipment bag, consumable items and a
 * quest log), reading and writing game.gameData and the quest data held by game. paint draws the
 * shared frame, tab strip and money, then hands off to one drawer chosen by state. update reads
 * the static GameCanvas key flags, usually clears them once it acts, and moves state and the
 * sub-state fields mode, subMode, confirmState, confirmPhase and questPage. Both sides share the
 * cursor fields (rowIndex, scrollOffset, selectedSlot, cursor, targetIndex) and a scrolling ticker
 * (scrollText, textIndex, textOffset, timer) that the drawers advance on each paint. After most
 * moves, update calls resetSelection and then loads the newly selected entry's description into
 * scrollText, so the ticker follows the cursor, while equipping, selling and item use are passed
 * on to gameData and its table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipmentScreen {
    /**
     * Layout of the hero tab's slot and skill rows: rows start at slotX + 25 and are slotSpacing
     * pixels apart, so the four equipment slots sit at y 85, 113, 141 and 169, and skill rows are
     * shifted 15 px lower.
     */
    private int slotX = 50;
    private int slotY = 85;
    private int slotSpacing = 28;
    /**
     * bottomY + 1 is the top of the 20 px ticker strip on hero pages 3 and 4 and on the opened
     * quest page.
     */
    private int bottomY = 208;

    /**
     * Menu origin and size: panelX and panelY place every tab-relative element, clipWidth is both
     * the backdrop width and the ticker clip width, and panelHeight sets the backdrop height and
     * the y of the two corner icons.
     */
    private int panelX = 34;
    private int panelY = 56;
    private int clipWidth = 166;
    private int panelHeight = 177;

    /**
     * Labels for the bag and item option menus, drawn as text by drawOptionMenu. Index 0 leads to
     * the target or use step and index 1 to the sell step, and the menu cursor is clamped to this
     * array's bounds.
     */
    private static final String[] equipActions = {"装备使用", "淘汰出售"};
    /**
     * The hero menu draws its labels from the iconImages[2] strip, so this array sets the number
     * of rows in that menu and the range over which its cursor wraps.
     */
    private static final String[] detailActions = {"更换装备", "查看技能"};

    /**
     * Outcome of the bag's equip check: set to true in the target step and read by drawBagList to
     * pick the result message. Both are put back to false only when a result is dismissed.
     */
    private boolean canEquip = false;
    private boolean levelOk = false;

    /**
     * Cursor position in the current list. rowIndex is the visible row and scrollOffset is the
     * index of the first visible entry, so the selected entry is rowIndex + scrollOffset, or one
     * less in the candidate popup, whose row 0 is not a candidate.
     */
    private int rowIndex = 0;
    private int scrollOffset = 0;

    /**
     * Shared images: uiImages supplies frame pieces, arrows and corner icons, iconImages supplies
     * label and bar strips and digit images, and slotIcon is a horizontal strip of 15 px wide
     * icons picked by index.
     */
    private Image[] uiImages = null;
    private Image[] iconImages = null;
    private Image slotIcon = null;

    /**
     * Highlighted row for drawListRow and drawSlotRow. On hero page 3 it is also the equipment
     * slot (0 to 3) passed to listCandidates, equip and the preview calls.
     */
    private int selectedSlot = 0;
    /**
     * Index into gameData.activeIds for the hero shown; every stat read goes through
     * activeIds[heroIndex], not heroIndex itself.
     */
    private int heroIndex = 0;

    /**
     * Ticker and animation state. timer counts paints before the ticker starts moving and also
     * serves as the growing width of result popups. pulse cycles from 0 to 10 to push the
     * hero-switch arrows outward, textIndex is the ticker line shown, and textOffset is its upward
     * shift from 0 to -20.
     */
    private int timer = 0;
    private int pulse = 0;
    private int textIndex = 0;
    private int textOffset = 0;

    // sub-state of the hero tab: 0 overview, 1 menu, 2 attributes, 3 equipment slots, 4 skills
    private int mode = 0;
    // sub-state of the equipment and item tabs: 0 list, 1 menu, 2 target, 3 sell, 4 result
    private int subMode = 0;
    /**
     * Highlighted entry in the option menus; it wraps in the hero menu and is clamped in the bag
     * and item menus.
     */
    private int cursor = 0;

    /**
     * Target picker state: targetIndex is the position in activeIds that receives an item or
     * equipment, and targetSide says whether the highlight sits on the upper (0) or lower (1) of
     * the two visible names.
     */
    private int targetSide = 0;
    private int targetIndex = 0;

    /**
     * Stage of the hero slot page: 0 slot list, 1 candidate popup, 2 stat-change preview, 3 apply
     * on the next update. questPage is 0 for the quest list and 1 for the opened text.
     */
    private int confirmState = 0;
    private int questPage = 0;

    // selected tab: 0 hero, 1 equipment, 2 items, 3 quests
    private int state = 0;
    /**
     * Number of units to sell in sub-state 3, kept between 1 and the owned count.
     */
    private int quantity = 0;

    /**
     * questCursor is the quest-list row (0 header, 1 and 2 records) and questScroll is the record
     * index shown in the first record row.
     */
    private int questCursor = 0;
    private int questScroll = 0;

    /**
     * descLines holds the wrapped text of the opened quest page. scrollText holds the ticker lines
     * and may be null, which the hero-page and quest drawers check before drawing.
     */
    private String[] descLines = null;
    private String[] scrollText = null;

    /**
     * Item chosen from the item list, kept so drawItemList can decide whether to show the target
     * list and which result to draw.
     */
    private ItemDrop selectedEntry;
    private GameCanvas game;

    /**
     * headImage caches the current hero's portrait and is dropped when the overview changes hero,
     * so the next paint reloads it. scrollTile is the scrollbar thumb and iconK is the frame
     * behind each list icon.
     */
    private Image headImage = null;
    private Image scrollTile;
    private Image iconK;

    /**
     * Stage of the item result: 0 waits to confirm use on the picked target, 1 shows a finished
     * result until dismissed, 2 shows the revive-required message.
     */
    private int confirmPhase = 0;

    /**
     * Starts on the hero tab at row 0. The image arrays are stored as given and read by fixed
     * index in every drawer, so they must hold every index used below.
     */
    EquipmentScreen(GameCanvas game, Image[] uiImages, Image[] iconImages, Image slotIcon) {
        this.game = game;
        rowIndex = 0;
        scrollOffset = 0;
        selectedSlot = 0;

        this.uiImages = uiImages;
        this.slotIcon = slotIcon;
        this.iconImages = iconImages;
        // The scrollbar thumb and the list-icon frame are loaded here from resources rather than
        // passed in.
        this.scrollTile = ImageLoader.loadImage("/ui/scrolltile.png");
        this.iconK = ImageLoader.loadImage("/ui/iconk.png");
    }

    /**
     * Draws a horizontal bar from a two-image set: img[0] as the left cap and, transformed, as the
     * right cap, with img[1] tiled every 16 px between them. Width is clamped to 32..240. For
     * width 176 the loop places tiles at x + 16 through x + 160, and the right cap lands at x +
     * 160.
     */
    private static void drawTiledBar(Graphics g, Image[] img, int x, int y, int width, int height) {
        int w = width;
        if (w < 32) w = 32;
        else if (w > 240) w = 240;

        for (int i = 1; i < w / 16; i++) {
            g.drawImage(img[1], x + i * 16, y, 0);
        }
        // Anchor 20 is TOP|LEFT. The caps are drawn after the tiles so they sit on top wherever
        // they overlap at the ends.
        g.drawImage(img[0], x, y, 20);
        ImageLoader.drawTransformed(g, img[0], (byte) 2, x + w - 16, y);
    }

    /**
     * Draws a framed box whose height is clamped to 16..320 but whose horizontal layout uses a
     * fixed 154 px: 14 top tiles of uiImages[11] every 10 px, 8 bottom tiles every 16 px, side
     * tiles every 16 px of height, and the four corners. For height 60 the side tiles sit at y +
     * 16 and y + 32, and the bottom row sits at y + 44.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        int height = h;
        if (height <= 16) height = 16;
        else if (height > 320) height = 320;
        g.setColor(16639936);
        // The background fill is 150 px wide and 4 px shorter than the requested height, inset 2
        // px so the edge tiles cover its border.
        g.fillRect(x + 2, y + 2, 150, h - 4);

        for (int i = 1; i < 15; i++)
            g.drawImage(uiImages[11], x + i * 10, y, 0);
        for (int i = 1; i < 9; i++)
            ImageLoader.drawTransformed(g, uiImages[1], (byte) 3, x + i * 16, y + height - 16);

        // The loop runs for height / 16 rows; i << 4 is i * 16, so the first side tile starts just
        // below the top corner.
        for (int i = 1; i < height / 16; i++) {
            g.drawImage(uiImages[2], x, y + (i << 4), 20);
            ImageLoader.drawTransformed(g, uiImages[2], (byte) 2, x + 154 - 16, y + (i << 4));
        }

        // Corners come last so they overlap the ends of the edge tiles; the top-right corner sits
        // at x + 130 and the bottom-right one at x + 138.
        g.drawImage(uiImages[10], x, y, 20);
        ImageLoader.drawTransformed(g, uiImages[10], (byte) 2, x + 154 - 24, y);
        ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x, y + height - 16);
        ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x + 154 - 16, y + height - 16);
    }

    /**
     * Draws a framed box with edges tiled from uiImages[1] and uiImages[2] and corners from
     * uiImages[0], with width clamped to 32..240 and height to 32..320 for the tiles. For
     * drawFrame(45, 102, 150, 115) the horizontal tiles run from x + 16 to x + 128, the side tiles
     * from y + 16 to y + 96, the bottom row sits at y + 99 and the right corners at x + 134.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        int width = w;
        int height = h;
        if (width < 32) width = 32;
        else if (width > 240) width = 240;
        if (height <= 32) height = 32;
        else if (height > 320) height = 320;
        g.setColor(16639936);
        // The fill is inset 2 px on every side so the frame pieces drawn after it cover its edge.
        g.fillRect(x + 2, y + 2, w - 4, h - 4);

        for (int i = 1; i < width / 16; i++) {
            g.drawImage(uiImages[1], x + i * 16, y, 0);
            if (height == 16) ImageLoader.drawTransformed(g, uiImages[1], (byte) 3, x + i * 16, y + 8);
            else ImageLoader.drawTransformed(g, uiImages[1], (byte) 3, x + i * 16, y + height - 16);
        }
        for (int i = 1; i < height / 16; i++) {
            g.drawImage(uiImages[2], x, y + (i << 4), 20);
            ImageLoader.drawTransformed(g, uiImages[2], (byte) 2, x + width - 16, y + (i << 4));
        }

        g.drawImage(uiImages[0], x, y, 20);
        ImageLoader.drawTransformed(g, uiImages[0], (byte) 2, x + width - 16, y);

        if (height == 16) {
            ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x, y + 8);
            ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x + width - 16, y + 8);
            return;
        }
        ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x, y + height - 16);
        ImageLoader.drawTransformed(g, uiImages[0], (byte) 3, x + width - 16, y + height - 16);
    }

    // draws frame "idx" of a vertical strip image
    private static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int idx) {
        // Example: idx 2 with h 13 draws the strip 26 px higher, so only its third frame falls
        // inside the clip window. The clip is then reset for later drawing.
        g.setClip(x, y, w, h);
        g.drawImage(img, x, y - idx * h, 0);
        ImageLoader.resetClip(g);
    }

    /**
     * Draws the shared menu chrome and then the selected tab. The background and backdrop bars are
     * skipped when GameCanvas has not loaded their images, while the tab frames and corner icons
     * are drawn in every case.
     */
    public final void paint(Graphics g) {
        int panelWidth = this.clipWidth;
        int panelH = this.panelHeight;
        int x = this.panelX;
        int y = this.panelY;
        if (GameCanvas.backgroundImages != null) {
            drawTiledBar(g, GameCanvas.backgroundImages, x, y, 176, 208);
        }
        if (GameCanvas.backdropImages != null) {
            drawTiledBar(g, GameCanvas.backdropImages, x + 6, y + 26, panelWidth, panelH);
        }
        // Four tab headers at a 41 px pitch; each label is frame i of the tabFrames[2] strip, 25
        // by 13 px, inset 8 px into its tab.
        for (int i = 0; i < 4; i++) {
            g.drawImage(GameCanvas.tabFrames[0], x + 6 + i * 41, y + 26 - 21, 0);
            drawClipped(g, GameCanvas.tabFrames[2], x + 6 + i * 41 + 8, y + 26 - 21 + 3, 25, 13, i);
        }

        // The selected tab is drawn again over its plain header, using tabFrames[1] and a 28 by 15
        // label from tabFrames[3], so it differs from the other three.
        g.drawImage(GameCanvas.tabFrames[1], x + 6 + state * 41, y + 26 - 21, 0);
        drawClipped(g, GameCanvas.tabFrames[3], x + 6 + state * 41 + 7, y + 26 - 21 + 3, 28, 15, state);
        ImageLoader.drawOutlinedText(g, "金钱", x + 55, y + 184, 9922103, -1, 0);
        // Money is drawn with the iconImages[10] digit image after being turned into a string by
        // concatenation.
        ImageLoader.drawNumber(g, game.gameData.money + "", iconImages[10], x + 120, y + 189, 24);
        // The corner icons use MIDP anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), so their
        // bottoms rest at y + panelH + 27, at the left and right inner edges.
        g.drawImage(uiImages[6], x + 5, y + panelH + 27, 36);
        g.drawImage(uiImages[7], x + 176 - 5, y + panelH + 27, 40);

        ImageLoader.resetClip(g);
        // Only one tab's content is drawn per paint, on top of the chrome. The tab drawers also
        // advance the ticker, so the ticker moves only on the tab being shown.
        switch (state) {
            case 0:
                drawHeroInfo(g);
                return;
            case 1:
                drawBagList(g);
                return;
            case 2:
                drawItemList(g);
                return;
            case 3:
                drawQuestPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the hero overview for activeIds[heroIndex]: portrait, name, level, four gauges and
     * four combat stats, then the overlay for the current mode. Modes 3 and 4 repaint the
     * background bar over the overview before drawing their own pages.
     */
    private void drawHeroInfo(Graphics g) {
        ImageLoader.resetClip(g);

        int x = this.panelX;
        int y = this.panelY;
        int infoX = x + 12;
        int statsY = y + 43;
        g.setColor(13273163);
        g.fillRoundRect(infoX, statsY, 153, 66, 4, 4);
        // The portrait is loaded lazily by hero id and cached until update clears headImage.
        if (headImage == null)
            headImage = ImageLoader.loadImage("/head/" + game.gameData.activeIds[heroIndex] + ".png");
        g.setColor(6373174);
        g.fillRoundRect(infoX, statsY, 64, 64, 4, 4);
        g.drawImage(headImage, infoX, statsY, 0);

        int nameX = x + 22;
        int nameY = y + 32;
        // The name is row id of a strip of 13 px rows in iconImages[1], cut 53 px wide.
        ImageLoader.drawRegion(g, iconImages[1], nameX, nameY - 3, 0, game.gameData.activeIds[heroIndex] * 13, 53, 13, 20);

        // The upper arrow (top half of uiImages[5]) is drawn only when heroIndex is not 0; the
        // lower arrow (bottom half) is drawn whenever the party holds more than one hero.
        if (heroIndex != 0) {
            ImageLoader.drawRegion(g, uiImages[5], x + 13, y + 44, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() / 2, 36);
        }
        if (game.gameData.activeIds.length > 1) {
            ImageLoader.drawRegion(g, uiImages[5], x + 13, y + 108, 0, uiImages[5].getHeight() / 2, uiImages[5].getWidth(), uiImages[5].getHeight() / 2, 20);
        }

        g.drawImage(iconImages[6], nameX + 60, nameY - 2, 0);
        // The level is drawn with the iconImages[9] digits after the iconImages[6] label.
        ImageLoader.drawNumber(g, game.gameData.getLevel(game.gameData.activeIds[heroIndex]) + "", iconImages[9], nameX + 80, nameY - 2, 20);

        // iconImages[0] is a strip of eight equal labels, with row k at height * k / 8. Rows 0 to
        // 3 sit beside the hp, mana, rage and experience gauges, and rows 4 to 7 sit in the stat
        // panel. iconImages[7] holds five bar rows: row 0 is drawn full width as the empty bar,
        // and rows 1 to 4 are the cropped fills.
        ImageLoader.drawRegion(g, iconImages[0], x + 83, y + 50, 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 49, 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() / 5, 20);
        // The fill is row 1 of the five-row bar strip, cropped to width * hp / maxHp; a 40 px bar
        // at 30 of 60 hp is 20 px wide. calcMaxHp must not return 0 here, or the integer division
        // throws.
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 49, 0, iconImages[7].getHeight() / 5,
                iconImages[7].getWidth() * game.gameData.getHp(game.gameData.activeIds[heroIndex]) / game.gameData.calcMaxHp(game.gameData.activeIds[heroIndex]), iconImages[7].getHeight() / 5, 20);
        ImageLoader.drawNumber(g, game.gameData.getHp(game.gameData.activeIds[heroIndex]) + "/", iconImages[10], x + 140, y + 54, 24);
        ImageLoader.drawNumber(g, game.gameData.calcMaxHp(game.gameData.activeIds[heroIndex]) + "", iconImages[10], x + 140, y + 54, 20);

        ImageLoader.drawRegion(g, iconImages[0], x + 83, y + 64, 0, iconImages[0].getHeight() / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 63, 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() / 5, 20);
        // Mana uses fill row 2, cropped to width * mana / calcMaxMana, which also needs a non-zero
        // maximum.
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 63, 0, (iconImages[7].getHeight() << 1) / 5,
                iconImages[7].getWidth() * game.gameData.getMana(game.gameData.activeIds[heroIndex]) / game.gameData.calcMaxMana(game.gameData.activeIds[heroIndex]), iconImages[7].getHeight() / 5, 20);
        ImageLoader.drawNumber(g, game.gameData.getMana(game.gameData.activeIds[heroIndex]) + "/", iconImages[10], x + 140, y + 69, 24);
        ImageLoader.drawNumber(g, game.gameData.calcMaxMana(game.gameData.activeIds[heroIndex]) + "", iconImages[10], x + 140, y + 69, 20);

        ImageLoader.drawRegion(g, iconImages[0], x + 83, y + 78, 0, (iconImages[0].getHeight() << 1) / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 77, 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() / 5, 20);
        // Rage has a fixed maximum of 100, so a 40 px bar at rage 25 is 10 px wide, and the text
        // reads value/100.
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 77, 0, iconImages[7].getHeight() * 3 / 5, iconImages[7].getWidth() * game.gameData.getRage(game.gameData.activeIds[heroIndex]) / 100,
                iconImages[7].getHeight() / 5, 20);
        ImageLoader.drawNumber(g, game.gameData.getRage(game.gameData.activeIds[heroIndex]) + "/", iconImages[10], x + 140, y + 83, 24);
        ImageLoader.drawNumber(g, "100", iconImages[10], x + 140, y + 83, 20);

        ImageLoader.drawRegion(g, iconImages[0], x + 83, y + 92, 0, iconImages[0].getHeight() * 3 / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 91, 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() / 5, 20);
        // The experience fill is row 4, scaled by getExpNeeded, which must also be non-zero.
        ImageLoader.drawRegion(g, iconImages[7], x + 109, y + 91, 0, (iconImages[7].getHeight() << 2) / 5,
                iconImages[7].getWidth() * game.gameData.getExp(game.gameData.activeIds[heroIndex]) / game.gameData.getExpNeeded(game.gameData.activeIds[heroIndex]), iconImages[7].getHeight() / 5, 20);
        ImageLoader.drawNumber(g, game.gameData.getExp(game.gameData.activeIds[heroIndex]) + "/", iconImages[10], x + 140, y + 97, 24);
        ImageLoader.drawNumber(g, game.gameData.getExpNeeded(game.gameData.activeIds[heroIndex]) + "", iconImages[10], x + 140, y + 97, 20);

        // Lower panel framing the four combat stats, split into two columns by a vertical line at
        // x + 88.
        drawPanel(g, x + 11, y + 120, 154, 60, 16639936);

        g.setColor(14595152);
        g.drawLine(x + 88, y + 133, x + 88, y + 133 + 41);

        // Column 1 shows maximum damage and defense, and column 2 shows crit and dodge. Values sit
        // 27 px right of the first column's labels and 29 px right of the second's.
        int col1X = x + 30;
        int col1Val = x + 57;
        int col2X = x + 95;
        int col2Val = x + 124;
        int firstRow = y + 139;
        int secondRow = y + 153;

        ImageLoader.drawRegion(g, iconImages[0], col1X, firstRow, 0, (iconImages[0].getHeight() << 2) / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        // The overview shows only maximum damage here, while the attributes popup shows minimum
        // and maximum together.
        ImageLoader.drawNumber(g, game.gameData.calcMaxDamage(game.gameData.activeIds[heroIndex]) + "", iconImages[10], col1Val, firstRow + 2, 20);

        ImageLoader.drawRegion(g, iconImages[0], col1X, secondRow, 0, iconImages[0].getHeight() * 5 / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawNumber(g, game.gameData.calcDefense(game.gameData.activeIds[heroIndex]) + "", iconImages[10], col1Val, secondRow + 2, 20);

        ImageLoader.drawRegion(g, iconImages[0], col2X, firstRow, 0, iconImages[0].getHeight() * 6 / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawNumber(g, game.gameData.calcCrit(game.gameData.activeIds[heroIndex]) + "", iconImages[10], col2Val, firstRow + 2, 20);

        ImageLoader.drawRegion(g, iconImages[0], col2X, secondRow, 0, iconImages[0].getHeight() * 7 / 8, iconImages[0].getWidth(), iconImages[0].getHeight() / 8, 20);
        ImageLoader.drawNumber(g, game.gameData.calcDodge(game.gameData.activeIds[heroIndex]) + "", iconImages[10], col2Val, secondRow + 2, 20);
        // Mode 0 draws nothing more. Mode 1 overlays the two-row hero menu, and mode 2 overlays
        // the attributes popup with absolute values and hero-switch arrows.
        switch (mode) {
            case 1:
                drawImageMenu(g, iconImages[2], detailActions.length, cursor);
                return;
            case 2:
                drawAttributes(g, true,
                        game.gameData.calcMinDamage(game.gameData.activeIds[heroIndex]) + "/" + game.gameData.calcMaxDamage(game.gameData.activeIds[heroIndex])
                        , game.gameData.calcMaxHp(game.gameData.activeIds[heroIndex]) + ""
                        , game.gameData.calcMaxMana(game.gameData.activeIds[heroIndex]) + ""
                        , game.gameData.calcDefense(game.gameData.activeIds[heroIndex]) + ""
                        , game.gameData.calcCrit(game.gameData.activeIds[heroIndex]) + ""
                        , game.gameData.calcDodge(game.gameData.activeIds[heroIndex]) + ""
                );
                return;
            case 3: {
                // Repainting the background bar covers the overview, leaving a page of four
                // equipment slots with the hero's name strip at the top.
                drawTiledBar(g, GameCanvas.backgroundImages, this.panelX, this.panelY, 176, 208);
                // Here the name strip is sliced into quarters, with row id starting at height * id
                // / 4.
                ImageLoader.drawRegion(g, iconImages[1], 120, this.panelY + 10, 0, iconImages[1].getHeight() * game.gameData.activeIds[heroIndex] / 4, iconImages[1].getWidth(), iconImages[1].getHeight() / 4, 17);

                if (game.gameData.activeIds.length > 1) {
                    // pulse rises to 10 and wraps to 0, one step per paint, moving the left arrow
                    // (left half of uiImages[9]) and the right arrow (right half) outward by that
                    // many pixels. For a 60 px name strip at pulse 4, the left arrow is placed at
                    // 90 - 2 - 4 = 84.
                    pulse++;
                    if (pulse > 10) pulse = 0;
                    ImageLoader.drawRegion(g, uiImages[9], (240 - iconImages[1].getWidth()) / 2 - 2 - pulse, this.panelY + 12, 0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 24);
                    ImageLoader.drawRegion(g, uiImages[9], (240 + iconImages[1].getWidth()) / 2 + 2 + pulse, this.panelY + 12, uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
                }
                // Slot 0 takes its icon from the hero's weapon type (0 + type); slots 1 to 3 use
                // fixed icons 4, 5 and 6. equippedPieces is indexed through indexOf on the hero id,
                // while heroSkills is indexed by the id itself.
                for (int i = 0; i < 4; i++) {
                    // Slots are drawn only once gameData.equippedPieces exists; each slot row
                    // shows that piece's name.
                    if (game.gameData.equippedPieces != null) {
                        if (i == 0)
                            drawSlotRow(g, slotX + 25, slotY + i * slotSpacing, i, game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][i].name, slotIcon,
                                    i + game.gameData.getWeaponType(game.gameData.activeIds[heroIndex]), null);
                        if (i == 1)
                            drawSlotRow(g, slotX + 25, slotY + i * slotSpacing, i, game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][i].name, slotIcon, 4, null);
                        if (i == 2)
                            drawSlotRow(g, slotX + 25, slotY + i * slotSpacing, i, game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][i].name, slotIcon, 5, null);
                        if (i == 3)
                            drawSlotRow(g, slotX + 25, slotY + i * slotSpacing, i, game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][i].name, slotIcon, 6, null);
                    }
                }
                int tickerY = bottomY + 1;

                // Lower panel behind the ticker strip.
                drawPanel(g, x + 11, y + 141, 154, 40, 16639936);

                // The corner icons are redrawn because the background bar has just painted over
                // them.
                g.drawImage(uiImages[6], this.panelX + 5, this.panelY + panelHeight + 27, 36);
                g.drawImage(uiImages[7], this.panelX + 176 - 5, this.panelY + panelHeight + 27, 40);
                if (confirmState == 0 && scrollText != null) {
                    g.setClip(this.panelX, tickerY, clipWidth, 20);
                    g.setColor(0);
                    g.drawString(scrollText[textIndex], 120, tickerY + textOffset, 17);
                    if (textIndex < scrollText.length - 1) {
                        g.drawString(scrollText[textIndex + 1], 120, tickerY + 20 + textOffset, 17);
                    } else if (textIndex == scrollText.length - 1) {
                        g.drawString(scrollText[0], 120, tickerY + 20 + textOffset, 17);
                    }
                    timer++;
                    if (timer > 20) {
                        textOffset--;
                        if (textOffset < -20) {
                            textIndex++;
                            timer = 0;
                            textOffset = 0;
                            if (textIndex > scrollText.length - 1) {
                                textIndex = 0;
                            }
                        }
                    }
                }
                if (confirmState == 1) {
                    try {
                        // The popup holds up to three candidates plus the unequip row. With five
                        // candidates rows is 4, so the frame is 4 * 25 + 15 = 115 px tall, its top
                        // at 103 and its first row at 108.
                        int rows = 0;
                        if (game.gameData.candidatePairs != null) {
                            rows = game.gameData.candidates.length > 3 ? 3 : game.gameData.candidates.length;
                        }
                        // The extra row is the unequip entry, present even with no candidates, so
                        // the popup has at least one row.
                        rows++;
                        ImageLoader.resetClip(g);
                        int boxH = rows * 25 + 15;
                        // Rows start 5 px inside a frame centred on y 160. With two rows boxH is
                        // 65, the frame top is 128 and the first row is at 133.
                        int startY = 160 - boxH / 2 + 5;
                        drawFrame(g, 45, 160 - boxH / 2, 150, boxH, 16639936);
                        // Highlight box behind the row at rowIndex; that row's text is drawn
                        // outlined and the rest in plain black.
                        ImageLoader.drawBox(g, 75, startY + 25 * rowIndex, 90, 25, 16639936, 13480053, 12342546, 9126164);
                        for (int i = 0; i < rows; i++) {
                            if (i == 0) {
                                if (rowIndex != i) {
                                    g.setColor(0);
                                    g.drawString("卸下", 120, startY + 25 * i + 5, 17);
                                } else {
                                    ImageLoader.drawOutlinedText(g, "卸下", 120, startY + 25 * i + 5, 7546642, 16777215, 17);
                                }
                            } else if (rowIndex != i) {
                                g.setColor(0);
                                // Visible row i shows candidates[i - 1 + scrollOffset], so at
                                // scroll 0 row 1 is candidates[0].
                                g.drawString(game.gameData.candidates[i - 1 + scrollOffset].name, 120, startY + 25 * i + 5, 17);
                            } else {
                                ImageLoader.drawOutlinedText(g, game.gameData.candidates[i - 1 + scrollOffset].name, 120, startY + 25 * i + 5, 7546642, 16777215, 17);
                            }
                        }
                        return;
                    } catch (Exception ex) {
                        System.out.println("展开装备出错" + ex);
                        return;
                    }
                }
                if (confirmState == 2) {
                    try {
                        // The preview needs the candidate list; without it nothing is drawn over
                        // the slot page.
                        if (game.gameData.candidatePairs == null)
                            return;
                        // Each delta is the stat previewed with the highlighted candidate in
                        // selectedSlot, minus the current stat. The pair's two values go in the
                        // same argument positions that the bag tab fills with an entry's itemId
                        // and grade. A preview of 120 against a current 100 shows "+20".
                        int attackMinDelta = game.gameData.previewMinDamage(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcMinDamage(game.gameData.activeIds[heroIndex]);

                        int attackMaxDelta = game.gameData.previewMaxDamage(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcMaxDamage(game.gameData.activeIds[heroIndex]);

                        int hpDelta = game.gameData.previewMaxHp(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcMaxHp(game.gameData.activeIds[heroIndex]);

                        int manaDelta = game.gameData.previewMaxMana(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcMaxMana(game.gameData.activeIds[heroIndex]);

                        int defenseDelta = game.gameData.previewDefense(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcDefense(game.gameData.activeIds[heroIndex]);

                        int critDelta = game.gameData.previewCrit(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcCrit(game.gameData.activeIds[heroIndex]);

                        int dodgeDelta = game.gameData.previewDodge(
                                game.gameData.activeIds[heroIndex],
                                selectedSlot,
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]
                        ) - game.gameData.calcDodge(game.gameData.activeIds[heroIndex]);

                        // Drawn without hero arrows, because this stage accepts only confirm and
                        // back.
                        drawAttributes(g, false,
                                formatSigned(attackMinDelta) + "/" + formatSigned(attackMaxDelta),
                                formatSigned(hpDelta),
                                formatSigned(manaDelta),
                                formatSigned(defenseDelta),
                                formatSigned(critDelta),
                                formatSigned(dodgeDelta)
                        );
                        return;
                    } catch (Exception ex) {
                        System.out.println("装备属性变化出错" + ex);
                        return;
                    }
                }
                return;
            }
            // Skills page: the same backdrop, name strip, lower panel and ticker as the slot page,
            // with up to three skill rows.
            case 4:
                try {
                    // Skills come from heroSkills for this hero's id. At most three rows are
                    // shown, starting at scrollOffset.
                    int listlen = game.gameData.heroSkills[game.gameData.activeIds[heroIndex]].length;
                    int visible = listlen > 3 ? 3 : listlen;
                    drawTiledBar(g, GameCanvas.backgroundImages, this.panelX, this.panelY, 176, 208);
                    ImageLoader.drawRegion(g, iconImages[1], 120, this.panelY + 10, 0, iconImages[1].getHeight() * game.gameData.activeIds[heroIndex] / 4, iconImages[1].getWidth(), iconImages[1].getHeight() / 4, 17);
                    int tickerY = bottomY + 1;

                    drawPanel(g, x + 11, y + 141, 154, 40, 16639936);

                    g.drawImage(uiImages[6], this.panelX + 5, this.panelY + panelHeight + 27, 36);
                    g.drawImage(uiImages[7], this.panelX + 176 - 5, this.panelY + panelHeight + 27, 40);

                    if (game.gameData.activeIds.length > 1) {
                        pulse++;
                        if (pulse > 10) pulse = 0;
                        ImageLoader.drawRegion(g, uiImages[9], (240 - iconImages[1].getWidth()) / 2 - 2 - pulse, this.panelY + 12, 0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 24);
                        ImageLoader.drawRegion(g, uiImages[9], (240 + iconImages[1].getWidth()) / 2 + 2 + pulse, this.panelY + 12, uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
                    }
                    for (int i = 0; i < 3; i++) {
                        // Three empty row frames are drawn first, so unused rows still show their
                        // boxes when a hero has fewer than three skills.
                        ImageLoader.drawBox(g, slotX + 25, slotY + 15 + i * slotSpacing, 20, 26, 13534542, 9129483, 9129483, 9129483);
                        ImageLoader.drawBox(g, slotX + 25 + 16 + 4 + 2, slotY + 15 + i * slotSpacing, 79, 26, 13534542, 9129483, 9129483, 9129483);
                    }
                    for (int i = 0; i < visible; i++) {
                        // Skills with costType 1 use icon 10. Others use element + 8, so element 0 gives
                        // icon 8.
                        if (game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][i + scrollOffset].costType == 1) {
                            drawSlotRow(g, slotX + 25, slotY + 15 + i * slotSpacing, i, game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][i + scrollOffset].name, slotIcon, 10, null);
                        } else {
                            drawSlotRow(g, slotX + 25, slotY + 15 + i * slotSpacing, i, game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][i + scrollOffset].name, slotIcon,
                                    game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][i + scrollOffset].element + 8, null);
                        }
                    }

                    // The upper arrow appears only when scrolled past the first skill; the lower
                    // arrow is drawn regardless of how many skills remain.
                    if (scrollOffset > 0)
                        ImageLoader.drawRegion(g, uiImages[5], 120, slotY + 15, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 33);

                    ImageLoader.drawRegion(g, uiImages[5], 120, slotY + 15 + 3 * slotSpacing, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 17);
                    // This page has no popup to pause for, so its ticker runs whenever scrollText
                    // is set.
                    if (scrollText != null) {
                        g.setClip(this.panelX, tickerY, clipWidth, 20);
                        g.setColor(0);
                        g.drawString(scrollText[textIndex], 120, tickerY + textOffset, 17);
                        if (textIndex < scrollText.length - 1) {
                            g.drawString(scrollText[textIndex + 1], 120, tickerY + 20 + textOffset, 17);
                        } else if (textIndex == scrollText.length - 1) {
                            g.drawString(scrollText[0], 120, tickerY + 20 + textOffset, 17);
                        }
                        timer++;
                        if (timer > 20) {
                            textOffset--;
                            if (textOffset < -20) {
                                textIndex++;
                                timer = 0;
                                textOffset = 0;
                                if (textIndex > scrollText.length - 1) {
                                    textIndex = 0;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception on the skills page is printed and the rest of the page is
                    // skipped for this paint.
                    System.out.println("查看技能出错" + ex);
                }
                return;
            default:
                return;
        }
    }

    /**
     * 5 gives "+5", 0 gives "+0" and -3 gives "-3", since the minus sign already comes with the
     * number.
     */
    private static String formatSigned(int value) {
        return value >= 0 ? "+" + value : value + "";
    }

    /**
     * Draws a centred popup of seven rows: the hero name strip, then attack, hp, mana, defense,
     * crit and dodge, each label at x 70 and its value at x 170. Row height is the width of one
     * CJK glyph plus 3. With a 12 px glyph the height is 15, boxH is 140, the frame top is 90 and
     * the first row is at 95.
     */
    private void drawAttributes(Graphics g, boolean showArrows, String attack, String hp, String mana, String defense, String crit, String dodge) {
        int height = GameCanvas.font.stringWidth("笑") + 3;
        int boxH = height * 7 + 35;
        int startY = 160 - boxH / 2 + 5;
        ImageLoader.resetClip(g);
        drawFrame(g, 60, 160 - boxH / 2, 120, boxH, 16639936);

        Image heroicon = iconImages[1];
        // The hero name is quarter row id of iconImages[1], placed at x 120 on the first row.
        ImageLoader.drawRegion(g, heroicon, 120, startY, 0, game.gameData.activeIds[heroIndex] * heroicon.getHeight() / 4, heroicon.getWidth(), heroicon.getHeight() / 4, 17);

        // Arrows at 92 - pulse and 148 + pulse mark that left and right switch hero, which mode 2
        // handles.
        if (showArrows) {
            pulse++;
            if (pulse > 10) pulse = 0;
            ImageLoader.drawRegion(g, uiImages[9], 92 - pulse, startY + 5, 0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 24);
            ImageLoader.drawRegion(g, uiImages[9], 148 + pulse, startY + 5, uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
        }
        // Each label is drawn 3 px below its row top and each number 9 px below, with rows
        // starting 18 px under the name.
        ImageLoader.drawOutlinedText(g, "攻击", 70, startY + 18 + 3, 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, attack, iconImages[9], 170, startY + 18 + 9, 24);

        ImageLoader.drawOutlinedText(g, "生命", 70, startY + 18 + 3 + height, 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, hp, iconImages[9], 170, startY + 18 + 9 + height, 24);

        ImageLoader.drawOutlinedText(g, "真气", 70, startY + 18 + 3 + (height << 1), 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, mana, iconImages[9], 170, startY + 18 + 9 + (height << 1), 24);

        ImageLoader.drawOutlinedText(g, "防御", 70, startY + 18 + 3 + height * 3, 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, defense, iconImages[9], 170, startY + 18 + 9 + height * 3, 24);

        ImageLoader.drawOutlinedText(g, "暴击", 70, startY + 18 + 3 + (height << 2), 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, crit, iconImages[9], 170, startY + 18 + 9 + (height << 2), 24);

        ImageLoader.drawOutlinedText(g, "闪避", 70, startY + 18 + 3 + height * 5, 7546642, 16777215, 20);
        ImageLoader.drawNumber(g, dodge, iconImages[9], 170, startY + 18 + 9 + height * 5, 24);
    }

    /**
     * Draws one row of the bag or item list: a highlight bar when the row equals selectedSlot, the
     * iconK frame, frame iconIdx of the icon strip, the label and an optional value. Horizontal
     * positions are fixed between 50 and 155, so only y places the row.
     */
    private void drawListRow(Graphics g, int x, int y, int row, String label, Image icon, int iconIdx, String value) {
        ImageLoader.resetClip(g);
        if (selectedSlot == row) {
            g.setColor(15781951);
            g.fillRect(50, y - 1, 135, 21);
        }
        g.drawImage(iconK, 55, y, 20);
        g.setClip(57, y + 2, 15, 15);
        // The strip is shifted left by iconIdx * 15 inside a 15 by 15 clip, so iconIdx 3 draws it
        // 45 px left and shows its fourth icon.
        g.drawImage(icon, 57 - iconIdx * 15, y + 2, 0);
        ImageLoader.resetClip(g);
        g.setColor(0);
        // The label is centred vertically in the 19 px row; with a 13 px font it sits 3 px below
        // y.
        g.drawString(label, 80, y + (19 - GameCanvas.font.getHeight()) / 2, 20);
        if (value != null) {
            ImageLoader.resetClip(g);
            g.setColor(16777215);
            g.drawString(value + "", 155, y + (19 - GameCanvas.font.getHeight()) / 2, 20);
            // Restores a full 240 by 320 clip after drawing the value.
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the equipment tab: ticker panel, scrollbar, up to four rows from scrollOffset, the
     * ticker and thumb, then the popups for the current sub-state. Entries with a grade above 0
     * get the "真-" prefix, each row's icon index is slot + weaponType, and the owned count is
     * shown as the value.
     */
    private void drawBagList(Graphics g) {
        drawPanel(g, 45, 196, 154, 40, 16639936);

        // Scrollbar track of 8 by 85 px at (185, 94), with arrow halves of uiImages[5] at its top
        // and bottom.
        g.setColor(6373431);
        g.fillRect(185, 94, 8, 85);
        g.setColor(7360533);
        g.drawRect(185, 94, 8, 85);

        ImageLoader.drawRegion(g, uiImages[5], 185, 94, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 36);
        ImageLoader.drawRegion(g, uiImages[5], 185, 179, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

        if (game.gameData.table.equipment != null) {
            // At most four rows are drawn, fewer when the table is shorter, and row i shows entry
            // scrollOffset + i.
            for (int i = 0; i < 4 && i < game.gameData.table.equipment.length; i++) {
                if (game.gameData.table.equipment[scrollOffset + i].grade > 0) {
                    drawListRow(g, 55, 95 + i * 22, i, "真-" + game.gameData.table.equipment[scrollOffset + i].name, slotIcon,
                            game.gameData.table.equipment[scrollOffset + i].slot + game.gameData.table.equipment[scrollOffset + i].weaponType,
                            game.gameData.table.equipment[scrollOffset + i].count + "");
                } else {
                    drawListRow(g, 55, 95 + i * 22, i, game.gameData.table.equipment[scrollOffset + i].name, slotIcon,
                            game.gameData.table.equipment[scrollOffset + i].slot + game.gameData.table.equipment[scrollOffset + i].weaponType,
                            game.gameData.table.equipment[scrollOffset + i].count + "");
                }
            }
            g.setClip(34, 206, clipWidth, 20);

            g.setColor(0);
            g.drawString(scrollText[textIndex], 120, 206 + textOffset, 17);

            if (textIndex < scrollText.length - 1)
                g.drawString(scrollText[textIndex + 1], 120, 226 + textOffset, 17);
            else if (textIndex == scrollText.length - 1) g.drawString(scrollText[0], 120, 226 + textOffset, 17);

            ImageLoader.resetClip(g);
            if (game.gameData.table.equipment.length > 4) {
                // Thumb top = 94 + position * (85 - thumb height) / (entries - 1). With 9 entries
                // and a 10 px thumb, entry 8 puts it at 94 + 8 * 75 / 8 = 169, ending at the track
                // bottom, 179. It is drawn only with more than four entries, which also keeps the
                // divisor above zero.
                g.drawImage(scrollTile, 185, 94 + (selectedSlot + scrollOffset) * (85 - scrollTile.getHeight()) / (game.gameData.table.equipment.length - 1), 20);
            }
        }
        // The ticker advances only in the list sub-state, so it halts while a menu or popup is
        // open.
        if (subMode == 0 && game.gameData.table.equipment != null) {
            timer++;
            if (timer > 20) {
                textOffset--;
                if (textOffset < -20) {
                    textIndex++;
                    timer = 0;
                    textOffset = 0;
                    if (textIndex > scrollText.length - 1) textIndex = 0;
                }
            }
        }
        ImageLoader.resetClip(g);
        // The option menu stays under the target and result popups, which are drawn after it.
        if (subMode == 1 || subMode == 2 || subMode == 4) drawOptionMenu(g, equipActions.length, cursor, equipActions);

        if (subMode == 3) drawPriceBox(g);

        if (subMode == 2 || subMode == 4) drawPlayerSelect(g);

        // Result popup: timer is zeroed on entering this sub-state and grows by 10 per paint, and
        // the frame is timer + 40 wide, centred on x 120. After three paints timer is 30, so the
        // frame is 70 wide from x 85; after fourteen it reaches 140 and is then held at 136.
        if (subMode == 4) {
            // The checks run in order, so the weapon-type refusal "不能使用" is shown even when the
            // level is also too low.
            if (!canEquip) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                ImageLoader.resetClip(g);
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
                return;
            }
            // Level refusal, shown when the item fits the hero but levelOk was not set.
            if (!levelOk) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                ImageLoader.resetClip(g);
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setColor(0);
                g.drawString("使用级别不够", 120, 150, 17);
                return;
            }
            // Success message, shown only when both checks passed and equip was called.
            if (canEquip && levelOk) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                ImageLoader.resetClip(g);
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setColor(0);
                g.drawString("装备成功", 120, 150, 17);
            }
        }
    }

    /**
     * Draws the items tab with the same panel, scrollbar, ticker and thumb as the equipment tab,
     * but picks icons by category and keys the target, sell and result popups to selectedEntry.
     */
    private void drawItemList(Graphics g) {
        drawPanel(g, 45, 196, 154, 40, 16639936);

        g.setColor(6373431);
        g.fillRect(185, 94, 8, 85);
        g.setColor(7360533);
        g.drawRect(185, 94, 8, 85);

        ImageLoader.drawRegion(g, uiImages[5], 185, 94, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 36);
        ImageLoader.drawRegion(g, uiImages[5], 185, 179, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

        if (game.gameData.table.items != null) {
            for (int i = 0; i < 4 && i < game.gameData.table.items.length; i++) {
                // Category 5 items use icon 13 + (itemId - 12), so itemId 12 gives 13 and 14 gives 15.
                // Category 4 uses 16, and every other category uses 7.
                if (game.gameData.table.items[scrollOffset + i].category == 5) {
                    drawListRow(g, 55, 95 + i * 22, i, game.gameData.table.items[scrollOffset + i].name, slotIcon, 13 + (game.gameData.table.items[scrollOffset + i].itemId - 12),
                            game.gameData.table.items[scrollOffset + i].count + "");
                } else if (game.gameData.table.items[scrollOffset + i].category == 4) {
                    drawListRow(g, 55, 95 + i * 22, i, game.gameData.table.items[scrollOffset + i].name, slotIcon, 16,
                            game.gameData.table.items[scrollOffset + i].count + "");
                } else {
                    drawListRow(g, 55, 95 + i * 22, i, game.gameData.table.items[scrollOffset + i].name, slotIcon, 7,
                            game.gameData.table.items[scrollOffset + i].count + "");
                }
            }
            g.setClip(34, 206, clipWidth, 20);

            g.setColor(0);
            g.drawString(scrollText[textIndex], 120, 206 + textOffset, 17);

            if (textIndex < scrollText.length - 1)
                g.drawString(scrollText[textIndex + 1], 120, 226 + textOffset, 17);
            else if (textIndex == scrollText.length - 1) g.drawString(scrollText[0], 120, 226 + textOffset, 17);

            ImageLoader.resetClip(g);

            if (game.gameData.table.items.length > 4) {
                g.drawImage(scrollTile, 185, 94 + (selectedSlot + scrollOffset) * (85 - scrollTile.getHeight()) / (game.gameData.table.items.length - 1), 20);
            }
        }
        if (subMode == 0 && game.gameData.table.items != null) {
            timer++;
            if (timer > 20) {
                textOffset--;
                if (textOffset < -20) {
                    textIndex++;
                    timer = 0;
                    textOffset = 0;
                    if (textIndex > scrollText.length - 1) textIndex = 0;
                }
            }
        }
        g.setClip(0, 0, 240, 320);

        if (subMode == 1 || subMode == 2 || subMode == 4) drawOptionMenu(g, equipActions.length, cursor, equipActions);
        // Category 5 entries skip the target list because the result step refuses them anyway.
        if ((subMode == 2 || subMode == 4) && selectedEntry.category != 5) drawPlayerSelect(g);

        if (subMode == 3) drawPriceBox(g);

        // Result step: a refusal for blocked categories; otherwise the gauges of the affected
        // heroes, plus the revive message in phase 2.
        if (subMode == 4 && selectedEntry != null) {
            // These categories reach sub-state 4 straight from the menu and always show the refusal.
            if (selectedEntry.category == 2 || selectedEntry.category == 3) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                ImageLoader.resetClip(g);
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
                return;
            }
            if (selectedEntry.category == 5 || selectedEntry.category == 10) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                ImageLoader.resetClip(g);
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
                return;
            }
            // targetAll 0 shows only the picked hero's gauges; any other value shows one row per
            // party member.
            if (selectedEntry.targetAll == 0) {
                drawStatBars(g, 1, targetIndex);
            } else {
                drawStatBars(g, game.gameData.activeIds.length, 0);
            }

            // The revive-required text is clipped to the frame's inner width, so while the frame
            // grows the long message shows only the part that fits.
            if (confirmPhase == 2) {
                if (timer >= 136) timer = 136;
                else timer += 10;

                int w = timer + 40;
                drawFrame(g, 120 - w / 2, 145, w, 30, 16639936);
                g.setClip(120 - w / 2 + 5, 145, w - 10, 30);
                g.setColor(0);
                g.drawString("需要复活后方可使用", 120, 150, 17);
            }
        }
    }

    /**
     * Draws the quest tab. Page 0 is a list under two header strips; page 1 shows the opened
     * entry's wrapped text and, for a record, its ticker.
     */
    private void drawQuestPanel(Graphics g) {
        // Page 0 lists a header row (questCursor 0) and up to two records, at questScroll and
        // questScroll + 1. Page 1 shows the chosen text.
        switch (questPage) {
            case 0:
                // iconImages[8] holds two 49 by 13 headers, row 0 at source y 0 and row 1 at y 13.
                ImageLoader.drawRegion(g, iconImages[8], panelX + 20, panelY + 40, 0, 0, 49, 13, 20);
                g.setColor(14005628);
                g.drawLine(panelX + 20, panelY + 56, panelX + 20 + 133, panelY + 56);

                // Row 0 is the current-quest entry, drawn in the cursor colour when questCursor is
                // 0.
                if (questCursor == 0) g.setColor(16711680);
                else g.setColor(0);

                g.drawString("当前任务", panelX + 35, panelY + 60, 0);
                ImageLoader.drawRegion(g, iconImages[8], panelX + 20, panelY + 90, 0, 13, 49, 13, 20);
                g.setColor(14005628);
                g.drawLine(panelX + 20, panelY + 106, panelX + 20 + 133, panelY + 106);
                // The up indicator uses source column 10 when questScroll is above 0 and column 0
                // at the top, so its look shows whether scrolling up is possible.
                if (questScroll != 0) {
                    ImageLoader.drawRegion(g, iconImages[5], panelX + 20, panelY + 120, 10, 0, 10, 9, 20);
                } else {
                    ImageLoader.drawRegion(g, iconImages[5], panelX + 20, panelY + 120, 0, 0, 10, 9, 20);
                }
                if (game.questRecords != null) {
                    // The down indicator switches to column 0 when questScroll equals the record
                    // count - 2, the last start that still fills both record rows. With 5 records
                    // that start is 3, showing records 3 and 4.
                    if (questScroll != game.questRecords.length - 1 - 1) {
                        ImageLoader.drawRegion(g, iconImages[5], panelX + 20, panelY + 140, 10, 9, 10, 9, 20);
                    } else {
                        ImageLoader.drawRegion(g, iconImages[5], panelX + 20, panelY + 140, 0, 9, 10, 9, 20);
                    }
                    // Colour per record: the cursor colour for the selected row, one colour for
                    // quests whose done flag is false and another for finished ones. Records index
                    // game.quests through their element 0.
                    if (game.questRecords.length >= 2) {
                        for (int i = 0; i < 2; i++) {
                            if (questCursor == i + 1) {
                                g.setColor(16711680);
                            } else if (!game.quests[game.questRecords[i + questScroll][0]].done) {
                                g.setColor(0);
                            } else {
                                g.setColor(65280);
                            }
                            g.drawString(game.quests[game.questRecords[i + questScroll][0]].title, panelX + 35, panelY + 115 + i * 25, 0);
                        }
                        return;
                    }
                    // With a single record, only record 0 is listed, in the first row.
                    if (questCursor == 1) {
                        g.setColor(16711680);
                    } else if (!game.quests[game.questRecords[0][0]].done) {
                        g.setColor(0);
                    } else {
                        g.setColor(65280);
                    }
                    g.drawString(game.quests[game.questRecords[0][0]].title, panelX + 35, panelY + 115, 0);
                    return;
                }
                return;
            // Page 1: the header strip matches the opened row (row 0 for the current-quest entry,
            // row 1 for records), followed by descLines at 25 px spacing.
            case 1: {
                int tickerY = bottomY + 1;
                ImageLoader.resetClip(g);
                if (questCursor == 0) {
                    ImageLoader.drawRegion(g, iconImages[8], panelX + 20, panelY + 40, 0, 0, 49, 13, 20);
                    g.setColor(14005628);
                    g.drawLine(panelX + 20, panelY + 56, panelX + 20 + 133, panelY + 56);
                } else {
                    ImageLoader.drawRegion(g, iconImages[8], panelX + 20, panelY + 40, 0, 13, 49, 13, 20);
                    g.setColor(14005628);
                    g.drawLine(panelX + 20, panelY + 56, panelX + 20 + 133, panelY + 56);
                }
                g.setColor(0);
                for (int i = 0; i < descLines.length; i++) {
                    g.drawString(descLines[i], panelX + 29, panelY + 60 + i * 25, 0);
                }
                // Only a record page runs the ticker, whose lines update fetched with
                // game.getQuestLines.
                if (questCursor != 0) {
                    g.setClip(panelX, tickerY, clipWidth, 20);
                    g.setColor(0);
                    if (scrollText != null) {
                        g.drawString(scrollText[textIndex], 120, tickerY + textOffset, 17);

                        if (textIndex < scrollText.length - 1)
                            g.drawString(scrollText[textIndex + 1], 120, tickerY + 20 + textOffset, 17);
                        else if (textIndex == scrollText.length - 1)
                            g.drawString(scrollText[0], 120, tickerY + 20 + textOffset, 17);
                    }
                    timer++;
                    if (timer > 20) {
                        textOffset--;
                        if (textOffset < -20) {
                            textIndex++;
                            timer = 0;
                            textOffset = 0;
                            if (textIndex > scrollText.length - 1) {
                                textIndex = 0;
                            }
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws a centred frame with gauges for count heroes: one row for activeIds[index] when count
     * is 1, otherwise rows for activeIds[0] to count - 1. Each row has a name-strip slice and
     * three 52 by 4 outlines for hp, mana and rage, with fills up to 51 px.
     */
    private void drawStatBars(Graphics g, int count, int index) {
        // Row height is one name-strip slice plus 3 px. With a 60 px strip rowH is 18, and three
        // heroes give boxH 74, a frame top of 123 and the first row at 133.
        int rowH = iconImages[1].getHeight() / 4 + 3;
        int boxH = rowH * count + 20;
        int top = 160 - boxH / 2 + 10;
        drawFrame(g, 45, 160 - boxH / 2, 150, boxH, 16639936);
        if (count == 1) {
            ImageLoader.drawRegion(g, iconImages[1], 60, top, 0, iconImages[1].getHeight() * game.gameData.activeIds[index] / 4, iconImages[1].getWidth(), iconImages[1].getHeight() / 4, 20);
            g.setColor(0);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top, 52, 4);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top + 7, 52, 4);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top + 14, 52, 4);
            g.setColor(16711680);
            // Fill width is 51 * current / maximum; hp 40 of 80 gives 25 px after integer
            // division, and the maximum must not be 0. Rage uses the fixed maximum of 100.
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1, 51 * game.gameData.getHp(game.gameData.activeIds[index]) / game.gameData.calcMaxHp(game.gameData.activeIds[index]), 3);
            g.setColor(255);
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1 + 7, 51 * game.gameData.getMana(game.gameData.activeIds[index]) / game.gameData.calcMaxMana(game.gameData.activeIds[index]), 3);
            g.setColor(65280);
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1 + 14, 51 * game.gameData.getRage(game.gameData.activeIds[index]) / 100, 3);
            return;
        }
        for (int i = 0; i < count; i++) {
            ImageLoader.drawRegion(g, iconImages[1], 60, top + rowH * i, 0, iconImages[1].getHeight() * game.gameData.activeIds[i] / 4, iconImages[1].getWidth(),
                    iconImages[1].getHeight() / 4, 20);
            g.setColor(0);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top + rowH * i, 52, 4);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top + 7 + rowH * i, 52, 4);
            g.drawRect(60 + iconImages[1].getWidth() + 10, top + 14 + rowH * i, 52, 4);
            g.setColor(16711680);
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1 + rowH * i, 51 * game.gameData.getHp(game.gameData.activeIds[i]) / game.gameData.calcMaxHp(game.gameData.activeIds[i]), 3);
            g.setColor(255);
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1 + 7 + rowH * i, 51 * game.gameData.getMana(game.gameData.activeIds[i]) / game.gameData.calcMaxMana(game.gameData.activeIds[i]),
                    3);
            g.setColor(65280);
            g.fillRect(61 + iconImages[1].getWidth() + 10, top + 1 + 14 + rowH * i, 51 * game.gameData.getRage(game.gameData.activeIds[i]) / 100, 3);
        }
    }

    /**
     * Shows two consecutive party names with a highlight box on one. Side 0 highlights targetIndex
     * on top with the next hero below; side 1 highlights targetIndex below with the previous hero
     * above. With three heroes, two downs give side 1 at index 2 (heroes 1 and 2 shown), and an up
     * then gives side 0 at index 1, still showing heroes 1 and 2.
     */
    private void drawPlayerSelect(Graphics g) {
        drawFrame(g, 45, 105, 150, 110, 16639936);

        g.setColor(0);
        // The "选择人物" title heads the box; names come from gameData.names, indexed by hero id.
        g.drawString("选择人物", 120, 110, 17);
        if (targetSide == 0) {
            ImageLoader.drawBox(g, 70, 133, 100, 25, 13480053, 13480053, 12342546, 9126164);

            ImageLoader.drawOutlinedText(g, game.gameData.names[game.gameData.activeIds[targetIndex]], 120, 138, 7546642, 16777215, 17);

            if (game.gameData.activeIds.length > 1) {
                g.setColor(0);
                g.drawString(game.gameData.names[game.gameData.activeIds[targetIndex + 1]], 120, 165, 17);
                return;
            }
        } else if (targetSide == 1) {
            ImageLoader.drawBox(g, 70, 160, 100, 25, 13480053, 13480053, 12342546, 9126164);

            g.setColor(0);
            g.drawString(game.gameData.names[game.gameData.activeIds[targetIndex - 1]], 120, 138, 17);

            ImageLoader.drawOutlinedText(g, game.gameData.names[game.gameData.activeIds[targetIndex]], 120, 165, 7546642, 16777215, 17);
        }
    }

    /**
     * Sell popup for the entry at rowIndex + scrollOffset: name, quantity over owned count, unit
     * price and total, for items (state 2) or equipment (state 1). The total shown is price *
     * quantity, while the sale credits half of it.
     */
    private void drawPriceBox(Graphics g) {
        ImageLoader.resetClip(g);

        drawFrame(g, 60, 93, 120, 125, 16639936);

        if (state == 2) {
            ImageLoader.drawBox(g, 70, 110, 100, 27, 13534542, 9129483, 9129483, 9129483);

            ImageLoader.drawOutlinedText(g, game.gameData.table.items[rowIndex + scrollOffset].name, 120, 113, 7546642, 16777215, 17);

            ImageLoader.drawBox(g, 70, 137, 100, 27, 13534542, 9129483, 9129483, 9129483);

            ImageLoader.drawOutlinedText(g, quantity + "/" + findItemCount(rowIndex + scrollOffset), 117, 140, 7546642, 16777215, 24);

            // The up indicator appears only when quantity is above 1; the other half of
            // uiImages[5] is drawn in every case.
            if (quantity > 1)
                ImageLoader.drawRegion(g, uiImages[5], 77, 143, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

            ImageLoader.drawRegion(g, uiImages[5], 120, 143, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

            // unit price
            ImageLoader.drawBox(g, 130, 140, 35, 20, 16639936, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, game.gameData.table.items[rowIndex + scrollOffset].price + "", 160, 142, 7546642, 16777215, 24);

            ImageLoader.drawBox(g, 70, 164, 100, 27, 13534542, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
            ImageLoader.drawOutlinedText(g, game.gameData.table.items[rowIndex + scrollOffset].price * quantity + "", 165, 167, 7546642, 16777215, 24);
            return;
        }
        if (state == 1) {
            ImageLoader.drawBox(g, 70, 110, 100, 27, 13534542, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, game.gameData.table.equipment[rowIndex + scrollOffset].name, 120, 113, 7546642, 16777215, 17);
            ImageLoader.drawBox(g, 70, 137, 100, 27, 13534542, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, quantity + "/" + findEquipmentCount(rowIndex + scrollOffset), 117, 140, 7546642, 16777215, 24);
            if (quantity > 1)
                ImageLoader.drawRegion(g, uiImages[5], 77, 143, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

            ImageLoader.drawRegion(g, uiImages[5], 120, 143, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);

            // unit price
            ImageLoader.drawBox(g, 130, 140, 35, 20, 16639936, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, game.gameData.table.equipment[rowIndex + scrollOffset].price + "", 160, 142, 7546642, 16777215, 24);

            ImageLoader.drawBox(g, 70, 164, 100, 27, 13534542, 9129483, 9129483, 9129483);
            ImageLoader.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
            ImageLoader.drawOutlinedText(g, game.gameData.table.equipment[rowIndex + scrollOffset].price * quantity + "", 165, 167, 7546642, 16777215, 24);
        }
    }

    /**
     * Returns the count held by the first entry with the same itemId and grade. The entry at row
     * matches itself, so the search stops at row or at an earlier duplicate.
     */
    private int findEquipmentCount(int row) {
        int itemId = game.gameData.table.equipment[row].itemId;
        int grade = game.gameData.table.equipment[row].grade;
        int cnt = 0;

        if (game.gameData.table.equipment != null) {
            for (int i = 0; i < game.gameData.table.equipment.length; i++) {
                if (game.gameData.table.equipment[i].itemId == itemId && game.gameData.table.equipment[i].grade == grade) {
                    return game.gameData.table.equipment[i].count;
                }
            }
            return cnt;
        }
        return cnt;
    }

    /**
     * Works like findEquipmentCount but matches itemId alone, so grades are not compared for
     * items.
     */
    private int findItemCount(int row) {
        int itemId = game.gameData.table.items[row].itemId;
        int cnt = 0;

        if (game.gameData.table.items != null) {
            for (int i = 0; i < game.gameData.table.items.length; i++) {
                if (game.gameData.table.items[i].itemId == itemId) {
                    return game.gameData.table.items[i].count;
                }
            }
            return cnt;
        }
        return cnt;
    }

    /**
     * Draws a hero-page row: a 19 by 26 icon box and a 79 by 26 label box with the label centred
     * at x + 60. The two branches differ only in the fill colour, which marks the row equal to
     * selectedSlot.
     */
    private void drawSlotRow(Graphics g, int x, int y, int row, String label, Image icon, int iconIdx, String value) {
        if (selectedSlot != row) {
            ImageLoader.resetClip(g);
            ImageLoader.drawBox(g, x, y, 19, 26, 13534542, 9129483, 9129483, 9129483);
            g.setClip(x + 2, y + 2, 15, 22);
            // Icon frame iconIdx shows through a 15 by 22 clip, with the strip shifted iconIdx *
            // 15 px left.
            g.drawImage(icon, x + 2 - iconIdx * 15, y + 4, 0);
            ImageLoader.resetClip(g);
            ImageLoader.drawBox(g, x + 15 + 4 + 2, y, 79, 26, 13534542, 9129483, 9129483, 9129483);
            g.setColor(0);
            g.drawString(label, x + 15 + 4 + 2 + 39, y + 2, 17);
            return;
        }
        ImageLoader.resetClip(g);
        ImageLoader.drawBox(g, x, y, 19, 26, 15781951, 9129483, 9129483, 9129483);
        g.setClip(x + 2, y + 2, 15, 22);
        g.drawImage(icon, x + 2 - iconIdx * 15, y + 4, 0);
        ImageLoader.resetClip(g);
        ImageLoader.drawBox(g, x + 15 + 4 + 2, y, 79, 26, 15781951, 9129483, 9129483, 9129483);
        g.setColor(0);
        g.drawString(label, x + 15 + 4 + 2 + 39, y + 2, 17);
    }

    // menu whose labels are horizontal strips of one image
    private void drawImageMenu(Graphics g, Image lbl, int len, int active) {
        int h = 25 * len + 15;
        int y = 160 - h / 2 + 5;
        drawFrame(g, 65, 160 - h / 2, 110, h, 16639936);

        for (int i = 0; i < len; i++) {
            ImageLoader.resetClip(g);
            if (active != i) {
                g.drawImage(iconImages[3], 120, y + 25 * i + 5, 17);
            } else {
                g.drawImage(iconImages[4], 120, y + 25 * i + 5, 17);
            }
            ImageLoader.drawRegion(g, lbl, 120, y + 25 * i + 8, 0, lbl.getHeight() * i / len, lbl.getWidth(), lbl.getHeight() / len, 17);
        }
    }

    private void drawOptionMenu(Graphics g, int len, int active, String[] labels) {
        // Same geometry as drawImageMenu. The selected label is drawn outlined on a box, and the
        // others in plain black.
        final int h = len * 25 + 15;
        final int y = 160 - h / 2 + 5;
        // This menu is 150 px wide at x 45, wider than the 110 px image menu.
        drawFrame(g, 45, 160 - h / 2, 150, h, 16639936);
        // The highlight box and the outlined active label are drawn first; the loop then adds only
        // the inactive labels.
        ImageLoader.drawBox(g, 70, y + 25 * active, 100, 25, 13480053, 13480053, 12342546, 9126164);
        ImageLoader.drawOutlinedText(g, labels[active], 120, y + 25 * active + 5, 7546642, 16777215, 17);
        for (int i = 0; i < len; ++i) {
            if (active != i) {
                g.setColor(0);
                g.drawString(labels[i], 120, y + 25 * i + 5, 17);
            }
        }
    }

    /**
     * Handles one update of input for the current tab and sub-state. Each handler tests the static
     * GameCanvas key flags, clears them when it acts so the press is not handled twice, and sets
     * the next state. Leaving the screen is done by setting GameCanvas.currentScene to 11.
     */
    public final void update() {
        switch (state) {
            case 0:
                switch (mode) {
                    case 0:
                        // Up and down step through the party with wraparound; dropping headImage
                        // makes the next paint load the new portrait.
                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = game.gameData.activeIds.length - 1;
                            }
                            headImage = null;
                        }
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            heroIndex++;
                            if (heroIndex > game.gameData.activeIds.length - 1) {
                                heroIndex = 0;
                            }
                            headImage = null;
                        }
                        // Left and right move through the tab cycle hero, equipment, items,
                        // quests: left from here opens quests and right opens equipment.
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            resetSelection();
                            // The quest tab's ticker starts with GameText.tips[0].
                            scrollText = ImageLoader.wrapText(GameText.tips[0], 80);
                            selectedSlot = 0;
                            questCursor = 0;
                            questScroll = 0;
                            state = 3;
                        }
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            resetSelection();
                            if (game.gameData.table.equipment != null) {
                                // The bag list starts at row 0, so its ticker shows the first
                                // entry's description; with no equipment table the ticker stays
                                // empty.
                                scrollText = ImageLoader.wrapText(game.gameData.table.equipment[0].description, 80);
                            }
                            selectedSlot = 0;
                            state = 1;
                        }
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            GameCanvas.clearKeys();
                            // Confirm opens the hero menu; cursor is not reset here.
                            mode = 1;
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            resetSelection();
                            GameCanvas.currentScene = 11;
                            return;
                        }
                        return;
                    // Hero menu: up and down wrap over the detail actions, back returns to the
                    // overview, and confirm opens the slot page (cursor 0) or the skills page
                    // (cursor 1).
                    case 1:
                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            --cursor;
                            if (cursor < 0) {
                                cursor = detailActions.length - 1;
                            }
                        }
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            ++cursor;
                            if (cursor > detailActions.length - 1) {
                                cursor = 0;
                            }
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            resetSelection();
                            cursor = 0;
                            mode = 0;
                        }
                        // Without a confirm key the handler ends here, after back has already set
                        // mode 0.
                        if (!GameCanvas.keySelect && !GameCanvas.keyAction) {
                            return;
                        }
                        clearKeys();
                        if (cursor == 0) {
                            mode = 3;
                            resetSelection();
                            selectedSlot = 0;
                            confirmState = 0;
                            // itemId -1 marks an empty slot, the same value passed to equip to
                            // unequip, so an empty slot leaves the ticker blank.
                            if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                            }
                            return;
                        }
                        if (cursor == 1) {
                            mode = 4;
                            resetSelection();
                            selectedSlot = 0;
                            scrollText = null;
                            // rowIndex and scrollOffset are zero after resetSelection, so this
                            // reads the hero's first skill and needs a non-empty heroSkills row.
                            scrollText = ImageLoader.wrapText(game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][rowIndex + scrollOffset].description, 80);
                            return;
                        }
                        return;
                    // Left and right change hero; any of select, action or back returns to the
                    // hero menu with cursor 0.
                    case 2:
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = game.gameData.activeIds.length - 1;
                            }
                        }
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            ++heroIndex;
                            if (heroIndex > game.gameData.activeIds.length - 1) {
                                heroIndex = 0;
                            }
                        }
                        if (!GameCanvas.keySelect && !GameCanvas.keyAction && !GameCanvas.keyBack) {
                            return;
                        }
                        clearKeys();
                        cursor = 0;
                        mode = 1;
                        return;
                    // Slot page: left and right change hero, up and down cycle the slot through 0
                    // to 3, and each move restarts the ticker with the slot's description.
                    // resetSelection leaves selectedSlot alone, so changing hero keeps the same
                    // slot highlighted.
                    case 3:
                        switch (confirmState) {
                            case 0:
                                if (GameCanvas.keyLeft) {
                                    GameCanvas.clearKeys();
                                    --heroIndex;
                                    if (heroIndex < 0) {
                                        heroIndex = game.gameData.activeIds.length - 1;
                                    }
                                    resetSelection();
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                if (GameCanvas.keyRight) {
                                    GameCanvas.clearKeys();
                                    ++heroIndex;
                                    if (heroIndex > game.gameData.activeIds.length - 1) {
                                        heroIndex = 0;
                                    }
                                    resetSelection();
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                if (GameCanvas.keyUp) {
                                    GameCanvas.clearKeys();
                                    --selectedSlot;
                                    if (selectedSlot < 0) {
                                        selectedSlot = 3;
                                    }
                                    resetSelection();
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                if (GameCanvas.keyDown) {
                                    GameCanvas.clearKeys();
                                    ++selectedSlot;
                                    if (selectedSlot > 3) {
                                        selectedSlot = 0;
                                    }
                                    resetSelection();
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                // listCandidates is called for this slot and hero before the
                                // popup, which then reads gameData.candidates and candidatePairs;
                                // the popup opens with the cursor on the unequip row.
                                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                                    clearKeys();
                                    game.gameData.listCandidates(selectedSlot, game.gameData.activeIds[heroIndex]);
                                    rowIndex = 0;
                                    scrollOffset = 0;
                                    confirmState = 1;
                                }
                                // Back returns to the hero menu.
                                if (GameCanvas.keyBack) {
                                    clearKeys();
                                    resetSelection();
                                    mode = 1;
                                }
                                return;
                            case 1:
                                // Up moves the cursor within rows 2 and 3. From rows 0 and 1 it
                                // first scrolls the list back, and only at scroll 0 does it land
                                // on row 0. From row 1 at scroll 2, presses give scroll 1, then
                                // scroll 0, then row 0.
                                if (GameCanvas.keyUp) {
                                    clearKeys();
                                    if (rowIndex != 0 && rowIndex != 1) {
                                        --rowIndex;
                                    } else if (scrollOffset == 0) {
                                        rowIndex = 0;
                                    } else {
                                        --scrollOffset;
                                    }
                                }
                                if (GameCanvas.keyDown) {
                                    clearKeys();
                                    int len = 0;
                                    if (game.gameData.candidatePairs != null) {
                                        len = game.gameData.candidates.length > 3 ? 3 : game.gameData.candidates.length;
                                    }
                                    // len is the number of candidate rows shown (at most 3), and
                                    // row len is the last of them because row 0 is the extra
                                    // unequip entry. Past it the list scrolls while rowIndex +
                                    // scrollOffset is below candidatePairs.length. With candidatePairs
                                    // null the cursor stays on row 0.
                                    if (rowIndex >= len) {
                                        rowIndex = len;
                                        if (game.gameData.candidatePairs != null) {
                                            if (rowIndex + scrollOffset < game.gameData.candidatePairs.length) {
                                                ++scrollOffset;
                                            }
                                        } else {
                                            rowIndex = 0;
                                        }
                                    } else {
                                        ++rowIndex;
                                    }
                                }
                                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                                    clearKeys();
                                    // Row 0 at scroll 0 is unequip: equip gets -1 and -1, the page
                                    // returns to slot 0, and the ticker shows that slot's piece if
                                    // it has one. Any other position opens the stat preview.
                                    if (rowIndex == 0 && scrollOffset == 0) {
                                        confirmState = 0;
                                        game.gameData.equip(game.gameData.activeIds[heroIndex], selectedSlot, -1, -1);
                                        selectedSlot = 0;
                                        rowIndex = 0;
                                        scrollOffset = 0;
                                        scrollText = null;
                                        if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                            scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                        }
                                    } else {
                                        confirmState = 2;
                                    }
                                }
                                // Back closes the popup and restores the ticker for the selected
                                // slot.
                                if (GameCanvas.keyBack) {
                                    clearKeys();
                                    confirmState = 0;
                                    scrollText = null;
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                return;
                            case 2:
                                // Confirm moves to stage 3, which equips on the next update
                                // without waiting for a key. Back closes the preview and returns
                                // to the slot list.
                                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                                    clearKeys();
                                    confirmState = 3;
                                }
                                if (GameCanvas.keyBack) {
                                    clearKeys();
                                    confirmState = 0;
                                    resetSelection();
                                    if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                        scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                    }
                                }
                                return;
                            case 3:
                                // Candidate rows are offset by one because row 0 of the popup is
                                // the unequip entry. Visible row r at scroll s therefore reads
                                // candidatePairs[r + s - 1]; for example, row 2 at scroll 1 applies
                                // candidate 2.
                                game.gameData.equip(game.gameData.activeIds[heroIndex], selectedSlot, game.gameData.candidatePairs[rowIndex + scrollOffset - 1][0],
                                        game.gameData.candidatePairs[rowIndex + scrollOffset - 1][1]);
                                // selectedSlot survives resetSelection, so the ticker then
                                // describes the piece just placed in that slot.
                                resetSelection();
                                if (game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].itemId != -1) {
                                    scrollText = ImageLoader.wrapText(game.gameData.equippedPieces[game.gameData.indexOf(game.gameData.activeIds[heroIndex])][selectedSlot].description, 80);
                                }
                                confirmState = 0;
                                return;
                            default:
                                return;
                        }
                    // Skills page: up and down move over the skills, copy rowIndex into
                    // selectedSlot for the highlight, and restart the ticker with the skill's
                    // description.
                    case 4:
                        try {
                            if (GameCanvas.keyUp) {
                                clearKeys();
                                if (rowIndex == 0) {
                                    if (scrollOffset == 0) {
                                        rowIndex = 0;
                                    } else {
                                        --scrollOffset;
                                    }
                                } else {
                                    --rowIndex;
                                }
                                selectedSlot = rowIndex;
                                scrollText = null;
                                textIndex = 0;
                                textOffset = 0;
                                timer = 0;
                                scrollText = ImageLoader.wrapText(game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][rowIndex + scrollOffset].description, 80);
                            }
                            if (GameCanvas.keyDown) {
                                clearKeys();
                                int len = game.gameData.heroSkills[game.gameData.activeIds[heroIndex]].length;
                                int visible = len > 3 ? 3 : len;
                                // Down scrolls once the last visible row is reached, while
                                // rowIndex + scrollOffset is below len - 1. With five skills,
                                // presses give rows 0 to 2 and then scroll 1 and 2, stopping on
                                // the fifth skill.
                                if (rowIndex >= visible - 1) {
                                    rowIndex = visible - 1;
                                    if (rowIndex + scrollOffset < len - 1) {
                                        ++scrollOffset;
                                    }
                                } else {
                                    ++rowIndex;
                                }
                                selectedSlot = rowIndex;
                                scrollText = null;
                                textIndex = 0;
                                textOffset = 0;
                                timer = 0;
                                scrollText = ImageLoader.wrapText(game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][rowIndex + scrollOffset].description, 80);
                            }
                            // Left and right change hero and restart on that hero's first skill.
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                                --heroIndex;
                                if (heroIndex < 0) {
                                    heroIndex = game.gameData.activeIds.length - 1;
                                }
                                resetSelection();
                                selectedSlot = 0;
                                scrollText = null;
                                scrollText = ImageLoader.wrapText(game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][rowIndex + scrollOffset].description, 80);
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                                ++heroIndex;
                                if (heroIndex > game.gameData.activeIds.length - 1) {
                                    heroIndex = 0;
                                }
                                resetSelection();
                                selectedSlot = 0;
                                scrollText = null;
                                scrollText = ImageLoader.wrapText(game.gameData.heroSkills[game.gameData.activeIds[heroIndex]][rowIndex + scrollOffset].description, 80);
                            }
                            if (GameCanvas.keyBack) {
                                clearKeys();
                                resetSelection();
                                mode = 1;
                                return;
                            }
                            return;
                        } catch (Exception ex) {
                            // A failing heroSkills lookup drops the rest of the key handling for
                            // this update.
                            System.out.println("运行技能出错" + ex);
                            return;
                        }
                    default:
                        return;
                }
            // Equipment tab. With no equipment table, the only actions handled are switching tabs,
            // leaving the screen and, in sub-state 4, returning to the list on confirm.
            case 1:
                if (game.gameData.table.equipment == null) {
                    switch (subMode) {
                        case 0:
                            if (GameCanvas.keyLeft) {
                                clearKeys();
                                resetSelection();
                                selectedSlot = 0;
                                state = 0;
                            }
                            if (GameCanvas.keyRight) {
                                clearKeys();
                                resetSelection();
                                if (game.gameData.table.items != null) {
                                    scrollText = ImageLoader.wrapText(game.gameData.table.items[0].description, 80);
                                }
                                selectedSlot = 0;
                                state = 2;
                            }
                            if (GameCanvas.keyBack) {
                                clearKeys();
                                resetSelection();
                                GameCanvas.currentScene = 11;
                            }
                            return;
                        case 4:
                            if (GameCanvas.keySelect || GameCanvas.keyAction) {
                                clearKeys();
                                resetSelection();
                                subMode = 0;
                            }
                            return;
                        default:
                            return;
                    }
                }
                // Equipment list: up moves the cursor and scrolls back at the top row; down moves
                // it and scrolls at the last visible row.
                switch (subMode) {
                    case 0:
                        if (GameCanvas.keyUp) {
                            clearKeys();
                            --rowIndex;
                            if (rowIndex < 0) {
                                rowIndex = 0;
                                if (scrollOffset > 0) {
                                    --scrollOffset;
                                }
                            }
                            textIndex = 0;
                            textOffset = 0;
                            timer = 0;
                            scrollText = ImageLoader.wrapText(game.gameData.table.equipment[rowIndex + scrollOffset].description, 80);
                            selectedSlot = rowIndex;
                        }
                        if (GameCanvas.keyDown) {
                            clearKeys();
                            ++rowIndex;
                            // len is min(4, entries), and scrolling stops at entries - 4. With six
                            // entries, down reaches row 3 and then scrolls to 1 and 2, showing
                            // entries 2 to 5.
                            int len = 4 >= game.gameData.table.equipment.length ? game.gameData.table.equipment.length : 4;
                            if (rowIndex > len - 1) {
                                rowIndex = len - 1;
                                if (game.gameData.table.equipment.length > 4 && scrollOffset < game.gameData.table.equipment.length - 4) {
                                    ++scrollOffset;
                                }
                            }
                            textIndex = 0;
                            textOffset = 0;
                            timer = 0;
                            scrollText = ImageLoader.wrapText(game.gameData.table.equipment[rowIndex + scrollOffset].description, 80);
                            selectedSlot = rowIndex;
                        }
                        // Confirm opens the option menu on its first action and restarts the
                        // ticker.
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            clearKeys();
                            subMode = 1;
                            cursor = 0;
                            textIndex = 0;
                            textOffset = 0;
                            timer = 0;
                        }
                        if (GameCanvas.keyLeft) {
                            clearKeys();
                            resetSelection();
                            selectedSlot = 0;
                            state = 0;
                        }
                        if (GameCanvas.keyRight) {
                            clearKeys();
                            resetSelection();
                            if (game.gameData.table.items != null) {
                                scrollText = ImageLoader.wrapText(game.gameData.table.items[0].description, 80);
                            }
                            selectedSlot = 0;
                            state = 2;
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            resetSelection();
                            GameCanvas.currentScene = 11;
                        }
                        return;
                    // Option menu: the cursor is clamped to 0..1. Confirm on 0 opens the target
                    // picker at the first hero; confirm on 1 opens the sell popup at quantity 1.
                    case 1:
                        if (GameCanvas.keyUp) {
                            clearKeys();
                            --cursor;
                            if (cursor <= 0) {
                                cursor = 0;
                            }
                        }
                        if (GameCanvas.keyDown) {
                            clearKeys();
                            ++cursor;
                            if (cursor >= equipActions.length - 1) {
                                cursor = equipActions.length - 1;
                            }
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            subMode = 0;
                        }
                        if (cursor == 0) {
                            if (GameCanvas.keySelect || GameCanvas.keyAction) {
                                clearKeys();
                                subMode = 2;
                                targetSide = 0;
                                targetIndex = 0;
                            }
                            return;
                        }
                        if (cursor == 1 && (GameCanvas.keySelect || GameCanvas.keyAction)) {
                            clearKeys();
                            quantity = 1;
                            subMode = 3;
                        }
                        return;
                    case 2:
                        // Up moves the target back and puts the highlight on the top row. Down,
                        // only with more than one hero, moves it forward and puts the highlight on
                        // the bottom row, stopping at the last hero.
                        if (GameCanvas.keyUp) {
                            clearKeys();
                            targetSide = 0;
                            --targetIndex;
                            if (targetIndex <= 0) {
                                targetIndex = 0;
                            }
                        }
                        if (GameCanvas.keyDown) {
                            clearKeys();
                            if (game.gameData.activeIds.length > 1) {
                                targetSide = 1;
                                ++targetIndex;
                                if (targetIndex > game.gameData.activeIds.length - 1) {
                                    targetIndex = game.gameData.activeIds.length - 1;
                                }
                            }
                        }
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            clearKeys();
                            // levelOk needs the target's level to reach requiredLevel. canEquip
                            // holds for any slot other than 0, while slot 0 needs the target's
                            // weapon type to match the entry's weaponType. equip is called with
                            // the entry's slot, itemId and grade only when both hold.
                            if (game.gameData.getLevel(game.gameData.activeIds[targetIndex]) >= game.gameData.table.equipment[rowIndex + scrollOffset].requiredLevel) {
                                levelOk = true;
                            }
                            if (game.gameData.table.equipment[rowIndex + scrollOffset].slot != 0) {
                                canEquip = true;
                            } else if (game.gameData.getWeaponType(game.gameData.activeIds[targetIndex]) == game.gameData.table.equipment[rowIndex + scrollOffset].weaponType) {
                                canEquip = true;
                            }
                            if (levelOk && canEquip) {
                                game.gameData.equip(game.gameData.activeIds[targetIndex], game.gameData.table.equipment[rowIndex + scrollOffset].slot,
                                        game.gameData.table.equipment[rowIndex + scrollOffset].itemId, game.gameData.table.equipment[rowIndex + scrollOffset].grade);
                            }
                            // The list returns to its first entry, and the result popup starts
                            // from timer 0, so it grows from its narrowest width.
                            selectedSlot = 0;
                            resetSelection();
                            if (game.gameData.table.equipment != null) {
                                // The ticker shows the first entry's description, wrapped with the
                                // argument 100.
                                scrollText = ImageLoader.wrapText(game.gameData.table.equipment[0].description, 100);
                            }
                            subMode = 4;
                            timer = 0;
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            subMode = 0;
                        }
                        return;
                    case 3:
                        // Up and down keep quantity between 1 and the owned count; down does
                        // nothing when only one is owned.
                        if (GameCanvas.keyUp) {
                            --quantity;
                            if (quantity <= 1) {
                                quantity = 1;
                            }
                        }
                        if (GameCanvas.keyDown && findEquipmentCount(rowIndex + scrollOffset) > 1) {
                            ++quantity;
                            if (quantity > findEquipmentCount(rowIndex + scrollOffset)) {
                                quantity = findEquipmentCount(rowIndex + scrollOffset);
                            }
                        }
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            clearKeys();
                            subMode = 0;
                            // The sale credits half the total, rounded down: price 30 times 3
                            // gives 45, and price 25 times 1 gives 12.
                            game.gameData.money += game.gameData.table.equipment[rowIndex + scrollOffset].price * quantity / 2;
                            // removeEquipment takes the entry index and the number of units.
                            // resetSelection then puts the cursor on entry 0, which the ticker
                            // reads.
                            game.gameData.table.removeEquipment(rowIndex + scrollOffset, quantity);
                            selectedSlot = 0;
                            resetSelection();
                            scrollText = ImageLoader.wrapText(game.gameData.table.equipment[rowIndex + scrollOffset].description, 80);
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            subMode = 0;
                        }
                        return;
                    case 4:
                        // Dismissing a result resets both check flags, so the next attempt starts
                        // from false.
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            selectedSlot = 0;
                            clearKeys();
                            resetSelection();
                            scrollText = ImageLoader.wrapText(game.gameData.table.equipment[0].description, 80);
                            levelOk = false;
                            canEquip = false;
                            subMode = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                updateItems();
                return;
            // Quest tab, page 0. Up scrolls the records back first and only then moves the cursor
            // toward the header.
            case 3:
                switch (questPage) {
                    case 0:
                        if (GameCanvas.keyUp) {
                            GameCanvas.clearKeys();
                            if (questScroll > 0) {
                                questScroll--;
                            } else if (questCursor > 0) {
                                questCursor--;
                            }
                            resetSelection();
                        }
                        // Down moves the cursor to row 2 and then scrolls while questCursor +
                        // questScroll is below the record count. With four records scrolling stops
                        // at 2, so the last row shows record 3. With one record the cursor stops
                        // at row 1; with no records it returns to the header.
                        if (GameCanvas.keyDown) {
                            GameCanvas.clearKeys();
                            if (game.questRecords == null) {
                                questCursor = 0;
                                questScroll = 0;
                            } else if (game.questRecords.length >= 2) {
                                if (questCursor < 2) {
                                    questCursor++;
                                } else if (questCursor + questScroll < game.questRecords.length) {
                                    questScroll++;
                                }
                            } else if (questCursor <= 0) {
                                questCursor++;
                            }
                            resetSelection();
                        }
                        // Left opens the items tab and right the hero tab, completing the tab
                        // cycle.
                        if (GameCanvas.keyLeft) {
                            GameCanvas.clearKeys();
                            resetSelection();
                            if (game.gameData.table.items != null) {
                                scrollText = ImageLoader.wrapText(game.gameData.table.items[0].description, 80);
                            }
                            selectedSlot = 0;
                            state = 2;
                        }
                        if (GameCanvas.keyRight) {
                            GameCanvas.clearKeys();
                            resetSelection();
                            selectedSlot = 0;
                            state = 0;
                        }
                        if (GameCanvas.keySelect || GameCanvas.keyAction) {
                            GameCanvas.clearKeys();
                            questPage = 1;
                            // Row 0 is the header, whose text is read from "/say/rw.say" at
                            // game.sayIndex. Other rows open record questCursor - 1 + questScroll
                            // for both ticker lines and description, wrapped at 115.
                            if (questCursor > 0) {
                                scrollText = game.getQuestLines(game.questRecords[questCursor - 1 + questScroll][0]);
                                descLines = ImageLoader.wrapText(game.quests[game.questRecords[questCursor - 1 + questScroll][0]].description, 115);
                            } else {
                                descLines = ImageLoader.wrapText(ImageLoader.loadText("/say/rw.say", game.sayIndex), 115);
                            }
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            resetSelection();
                            GameCanvas.currentScene = 11;
                            return;
                        }
                        return;
                    // Page 1 closes on select or back; the action key is not checked here.
                    case 1:
                        if (!GameCanvas.keySelect && !GameCanvas.keyBack) {
                            return;
                        }
                        GameCanvas.clearKeys();
                        questPage = 0;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Items tab input. With no item table it only switches tabs, leaves the screen, or drops a
     * result straight back to the list without a key.
     */
    private void updateItems() {
        if (game.gameData.table.items == null) {
            switch (subMode) {
                case 0:
                    if (GameCanvas.keyLeft) {
                        clearKeys();
                        resetSelection();
                        if (game.gameData.table.equipment != null) {
                            scrollText = ImageLoader.wrapText(game.gameData.table.equipment[0].description, 80);
                        }
                        selectedSlot = 0;
                        state = 1;
                    }
                    if (GameCanvas.keyRight) {
                        clearKeys();
                        resetSelection();
                        scrollText = ImageLoader.wrapText(GameText.tips[0], 80);
                        selectedSlot = 0;
                        questCursor = 0;
                        questScroll = 0;
                        state = 3;
                    }
                    if (GameCanvas.keyBack) {
                        clearKeys();
                        resetSelection();
                        GameCanvas.currentScene = 11;
                        return;
                    }
                    return;
                case 4:
                    resetSelection();
                    subMode = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // The list moves as on the equipment tab; confirm records the chosen entry in
        // selectedEntry for the drawing code and opens the menu.
        switch (subMode) {
            case 0:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    rowIndex--;
                    if (rowIndex < 0) {
                        rowIndex = 0;
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    textIndex = 0;
                    textOffset = 0;
                    timer = 0;
                    scrollText = ImageLoader.wrapText(game.gameData.table.items[rowIndex + scrollOffset].description, 80);
                    selectedSlot = rowIndex;
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    rowIndex++;
                    int len = 4 >= game.gameData.table.items.length ? game.gameData.table.items.length : 4;
                    if (rowIndex > len - 1) {
                        rowIndex = len - 1;
                        if (game.gameData.table.items.length > 4 && scrollOffset < game.gameData.table.items.length - 4) {
                            scrollOffset++;
                        }
                    }
                    textIndex = 0;
                    textOffset = 0;
                    timer = 0;
                    scrollText = ImageLoader.wrapText(game.gameData.table.items[rowIndex + scrollOffset].description, 80);
                    selectedSlot = rowIndex;
                }
                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                    clearKeys();
                    subMode = 1;
                    cursor = 0;
                    textIndex = 0;
                    textOffset = 0;
                    timer = 0;
                    selectedEntry = null;
                    selectedEntry = game.gameData.table.items[rowIndex + scrollOffset];
                }
                // Left opens the equipment tab and right the quest tab.
                if (GameCanvas.keyLeft) {
                    clearKeys();
                    resetSelection();
                    if (game.gameData.table.equipment != null) {
                        scrollText = ImageLoader.wrapText(game.gameData.table.equipment[0].description, 80);
                    }
                    state = 1;
                }
                if (GameCanvas.keyRight) {
                    clearKeys();
                    resetSelection();
                    questCursor = 0;
                    selectedSlot = 0;
                    scrollText = ImageLoader.wrapText(GameText.tips[0], 80);
                    state = 3;
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    resetSelection();
                    GameCanvas.currentScene = 11;
                    selectedEntry = null;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    cursor--;
                    if (cursor <= 0) {
                        cursor = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    cursor++;
                    if (cursor >= equipActions.length - 1) {
                        cursor = equipActions.length - 1;
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    subMode = 0;
                }
                // Use action: categories 2, 3, 5 and 10 are refused, party-wide items are used at
                // once, and other items go to the target picker.
                if (cursor == 0) {
                    if (!GameCanvas.keySelect && !GameCanvas.keyAction) {
                        break;
                    }
                    clearKeys();
                    // Categories 2, 3, 5 and 10 go straight to the result with confirmPhase 1. That
                    // phase only shows the refusal and returns to the list on the next confirm.
                    if (game.gameData.table.items[rowIndex + scrollOffset].category == 2) {
                        subMode = 4;
                        confirmPhase = 1;
                    } else if (game.gameData.table.items[rowIndex + scrollOffset].category == 3) {
                        subMode = 4;
                        confirmPhase = 1;
                    } else if (game.gameData.table.items[rowIndex + scrollOffset].category == 5) {
                        subMode = 4;
                        confirmPhase = 1;
                    } else if (game.gameData.table.items[rowIndex + scrollOffset].category == 10) {
                        subMode = 4;
                        confirmPhase = 1;
                    } else if (game.gameData.table.items[rowIndex + scrollOffset].targetAll != 0) {
                        // Party-wide items are applied to each position in activeIds, and one unit
                        // is removed before any result is shown; the row and scroll are passed
                        // separately to applyItemEffect.
                        subMode = 4;
                        for (int i = 0; i < game.gameData.activeIds.length; i++) {
                            game.gameData.applyItemEffect(i, rowIndex, scrollOffset);
                        }
                        game.gameData.table.removeItem(rowIndex + scrollOffset, 1);
                        resetSelection();
                        selectedSlot = 0;
                        if (game.gameData.table.items != null) {
                            scrollText = ImageLoader.wrapText(game.gameData.table.items[rowIndex + scrollOffset].description, 80);
                        }
                        // The item is used already: phase 1 shows the result until dismissed.
                        confirmPhase = 1;
                    } else {
                        subMode = 2;
                    }
                    // If the target picker comes next, it starts at the first hero on the top row.
                    targetSide = 0;
                    targetIndex = 0;
                    return;
                }
                // Category 10 items cannot be sold; the menu stays open.
                if (cursor == 1 && (GameCanvas.keySelect || GameCanvas.keyAction)) {
                    clearKeys();
                    if (game.gameData.table.items[rowIndex + scrollOffset].category != 10) {
                        quantity = 1;
                        subMode = 3;
                        return;
                    }
                }
                break;
            // Same target navigation as on the equipment tab. Confirm opens the result at phase 0
            // to show the target's gauges before use, and back returns to the menu.
            case 2:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    targetSide = 0;
                    targetIndex--;
                    if (targetIndex <= 0) {
                        targetIndex = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    if (game.gameData.activeIds.length > 1) {
                        targetSide = 1;
                        targetIndex++;
                        if (targetIndex > game.gameData.activeIds.length - 1) {
                            targetIndex = game.gameData.activeIds.length - 1;
                        }
                    }
                }
                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                    clearKeys();
                    confirmPhase = 0;
                    subMode = 4;
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    subMode = 0;
                    return;
                }
                break;
            case 3:
                // Sell popup with the same quantity rules and half-price credit as on the
                // equipment tab, with the owned count matched by itemId only.
                if (GameCanvas.keyUp) {
                    quantity--;
                    if (quantity <= 1) {
                        quantity = 1;
                    }
                }
                if (GameCanvas.keyDown && findItemCount(rowIndex + scrollOffset) > 1) {
                    quantity++;
                    if (quantity > findItemCount(rowIndex + scrollOffset)) {
                        quantity = findItemCount(rowIndex + scrollOffset);
                    }
                }
                if (GameCanvas.keySelect || GameCanvas.keyAction) {
                    clearKeys();
                    subMode = 0;
                    game.gameData.money += game.gameData.table.items[rowIndex + scrollOffset].price * quantity / 2;
                    game.gameData.table.removeItem(rowIndex + scrollOffset, quantity);
                    resetSelection();
                    selectedSlot = 0;
                    scrollText = ImageLoader.wrapText(game.gameData.table.items[rowIndex + scrollOffset].description, 80);
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    subMode = 0;
                    return;
                }
                break;
            case 4:
                // Phase 0 waits for a decision: back returns to the target picker, or to the menu
                // for party-wide items, while confirm uses the item.
                if (confirmPhase == 0) {
                    if (!GameCanvas.keySelect && !GameCanvas.keyAction) {
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            if (game.gameData.table.items[rowIndex + scrollOffset].targetAll == 0) {
                                subMode = 2;
                                return;
                            }
                            subMode = 1;
                            return;
                        }
                        break;
                    }
                    GameCanvas.clearKeys();
                    if (game.gameData.table.items[rowIndex + scrollOffset].targetAll != 0) {
                        for (int i = 0; i < game.gameData.activeIds.length; i++) {
                            game.gameData.applyItemEffect(i, rowIndex, scrollOffset);
                        }
                        // The ticker is reloaded only when removeItem returns true and an item
                        // table remains.
                        if (game.gameData.table.removeItem(rowIndex + scrollOffset, 1) && game.gameData.table.items != null) {
                            scrollText = ImageLoader.wrapText(game.gameData.table.items[rowIndex + scrollOffset].description, 80);
                        }
                    } else if (game.gameData.getHp(game.gameData.activeIds[targetIndex]) > 0) {
                        // A living target (hp above 0) takes the item directly.
                        game.gameData.applyItemEffect(targetIndex, rowIndex, scrollOffset);
                        game.gameData.table.removeItem(rowIndex + scrollOffset, 1);
                    } else {
                        // a fallen hero can only take items that both heal and revive
                        if (game.gameData.table.items[rowIndex + scrollOffset].primaryValue <= 0 || game.gameData.table.items[rowIndex + scrollOffset].secondaryValue <= 0) {
                            confirmPhase = 2;
                            return;
                        }
                        game.gameData.applyItemEffect(targetIndex, rowIndex, scrollOffset);
                        game.gameData.table.removeItem(rowIndex + scrollOffset, 1);
                    }
                    // After use the list is reset, and phase 1 keeps the gauges on screen until
                    // dismissed.
                    resetSelection();
                    if (game.gameData.table.items != null) {
                        scrollText = ImageLoader.wrapText(game.gameData.table.items[0].description, 80);
                    }
                    confirmPhase = 1;
                    return;
                }
                // Dismissing compacts the item table, reloads the first entry's description and
                // clears the equip flags shared with the equipment tab.
                if (confirmPhase == 1) {
                    if (!GameCanvas.keySelect && !GameCanvas.keyAction) {
                        break;
                    }
                    clearKeys();
                    confirmPhase = 0;
                    resetSelection();
                    selectedSlot = 0;
                    game.gameData.table.compact();
                    if (game.gameData.table.items != null) {
                        scrollText = ImageLoader.wrapText(game.gameData.table.items[0].description, 80);
                    }
                    levelOk = false;
                    canEquip = false;
                    subMode = 0;
                    return;
                }
                // Dismissing the revive message returns to phase 0, where back leads to the target
                // picker.
                if (confirmPhase == 2 && (GameCanvas.keySelect || GameCanvas.keyAction)) {
                    clearKeys();
                    confirmPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets each of the seven key flags this screen reads to false directly.
     */
    private static void clearKeys() {
        GameCanvas.keySelect = false;
        GameCanvas.keyUp = false;
        GameCanvas.keyDown = false;
        GameCanvas.keyAction = false;
        GameCanvas.keyBack = false;
        GameCanvas.keyLeft = false;
        GameCanvas.keyRight = false;
    }

    /**
     * Restarts the ticker, moves the list cursor to the first entry and clears scrollText.
     * selectedSlot, cursor, heroIndex and the sub-state fields are left unchanged, so callers set
     * those themselves.
     */
    private void resetSelection() {
        textIndex = 0;
        textOffset = 0;
        timer = 0;
        rowIndex = 0;
        scrollOffset = 0;
        scrollText = null;
    }
}
