import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shop screen of sub-state 30, opened by the sellers 33-35. Shop 0 sells medicine into the
 * inventory's items, shops 1 and 2 sell armour and weapons into its equipment, each for the
 * party's gold. update handles the key latches; the back key closes the screen by setting
 * GameCanvas.screenResult to 1.
 */
public final class BattleScreen {
    /** The goods of each shop: item ids for shop 0, equipment ids for shops 1 and 2. */
    private static final int[][] GOODS = {
        {0, 1, 3, 4, 5},
        {2, 3, 4},
        {1},
    };
    private static final String[] TITLES = {"药品店", "防具店", "武器店"};

    private GameCanvas game;
    private Image[] frames;
    private Image icons;
    private int shop;

    // name, price, description and icon cell of each good, filled from the item tables
    private String[] names;
    private int[] prices;
    private String[] descriptions;
    private int[] iconIndex;

    private int cursor = 0;
    private String[] descLines;
    // the result of the last purchase, shown until a key is pressed; null when none
    private String message = null;

    BattleScreen(GameCanvas game, Image[] frames, Image icons, int shop) {
        this.game = game;
        this.frames = frames;
        this.icons = icons;
        this.shop = shop;
        int n = GOODS[shop].length;
        names = new String[n];
        prices = new int[n];
        descriptions = new String[n];
        iconIndex = new int[n];
        for (int i = 0; i < n; i++) {
            if (shop == 0) {
                ItemDrop item = new ItemDrop(GOODS[shop][i], 1);
                names[i] = item.name;
                prices[i] = item.price;
                descriptions[i] = item.description;
                // items use icon cell 7, as in the item list of EquipmentScreen
                iconIndex[i] = 7;
            } else {
                Channel piece = new Channel(GOODS[shop][i], 0, 1);
                names[i] = piece.name;
                prices[i] = piece.price;
                descriptions[i] = piece.description;
                iconIndex[i] = piece.slot + piece.weaponType;
            }
        }
        descLines = ImageLoader.wrapText(descriptions[0], 180);
    }

    public final void draw(Graphics g) {
        ImageLoader.resetClip(g);
        ImageLoader.drawTiledPanel(g, frames, 16639936, 60, 28, 120, 34);
        g.setColor(0);
        g.drawString(TITLES[shop], 120, 36, 17);

        int n = names.length;
        ImageLoader.drawTiledPanel(g, frames, 16639936, 20, 66, 200, n * 25 + 20);
        for (int i = 0; i < n; i++) {
            int y = 76 + i * 25;
            ImageLoader.resetClip(g);
            if (i == cursor) {
                ImageLoader.drawBox(g, 28, y, 184, 25, 13480053, 13480053, 12342546, 9126164);
            }
            // icon cells are 15 px wide in one strip
            g.setClip(34, y + 5, 15, 15);
            g.drawImage(icons, 34 - iconIndex[i] * 15, y + 5, 0);
            ImageLoader.resetClip(g);
            if (i == cursor) {
                ImageLoader.drawOutlinedText(g, names[i], 56, y + 5, 7546642, 16777215, 20);
                ImageLoader.drawOutlinedText(g, prices[i] + "两", 206, y + 5, 7546642, 16777215, 24);
            } else {
                g.setColor(0);
                g.drawString(names[i], 56, y + 5, 20);
                g.drawString(prices[i] + "两", 206, y + 5, 24);
            }
        }

        ImageLoader.drawTiledPanel(g, frames, 16639936, 20, 250, 200, 66);
        g.setColor(0);
        g.drawString("金钱：" + game.gameData.money + "两", 30, 258, 20);
        for (int i = 0; i < descLines.length && i < 2; i++) {
            g.drawString(descLines[i], 30, 258 + (i + 1) * (GameCanvas.font.getHeight() + 2), 20);
        }

        drawMessage(g, frames, message);
    }

    /** Draws a shown result over the screen; the forge shows its results the same way. */
    static void drawMessage(Graphics g, Image[] frames, String message) {
        if (message != null) {
            ImageLoader.drawTiledPanel(g, frames, 16639936, 40, 145, 160, 35);
            g.setColor(0);
            g.drawString(message, 120, 153, 17);
        }
    }

    /** Whether select, action or back was pressed to dismiss a shown result; clears the keys. */
    static boolean dismissPressed() {
        if (GameCanvas.keySelect || GameCanvas.keyAction || GameCanvas.keyBack) {
            GameCanvas.clearKeys();
            return true;
        }
        return false;
    }

    public final void update() {
        if (message != null) {
            if (dismissPressed()) {
                message = null;
            }
            return;
        }
        if (GameCanvas.keyUp) {
            GameCanvas.clearKeys();
            cursor--;
            if (cursor < 0) cursor = names.length - 1;
            descLines = ImageLoader.wrapText(descriptions[cursor], 180);
        }
        if (GameCanvas.keyDown) {
            GameCanvas.clearKeys();
            cursor++;
            if (cursor > names.length - 1) cursor = 0;
            descLines = ImageLoader.wrapText(descriptions[cursor], 180);
        }
        if (GameCanvas.keySelect || GameCanvas.keyAction) {
            GameCanvas.clearKeys();
            // One piece per press. Medicine goes to the items, armour and weapons to the
            // equipment at grade 0.
            if (game.gameData.money < prices[cursor]) {
                message = "金钱不足";
            } else {
                game.gameData.money -= prices[cursor];
                if (shop == 0) {
                    game.gameData.table.addItem(GOODS[shop][cursor], 1);
                } else {
                    game.gameData.table.addItem(GOODS[shop][cursor], 0, 1);
                }
                message = "购买成功";
            }
        }
        if (GameCanvas.keyBack) {
            GameCanvas.clearKeys();
            GameCanvas.screenResult = 1;
        }
    }

    /** Drops the screen's references; the images belong to GameCanvas. */
    public final void release() {
        frames = null;
        icons = null;
    }
}
