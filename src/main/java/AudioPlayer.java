import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The forge master's screen of sub-state 42. It lists the equipment in the party's inventory and
 * forges the chosen piece to its next grade for the piece's price in gold. update handles the key
 * latches; the back key closes the screen by setting GameCanvas.screenResult to 1.
 */
public final class AudioPlayer {
    private static final int ROWS = 6;

    private GameCanvas game;
    private Image[] frames;
    private Image icons;

    // cursor is the row within the visible window and scrollOffset the first entry shown
    private int cursor = 0;
    private int scrollOffset = 0;
    // the result of the last forging, shown until a key is pressed; null when none
    private String message = null;

    AudioPlayer(GameCanvas game, Image[] frames, Image icons) {
        this.game = game;
        this.frames = frames;
        this.icons = icons;
    }

    public final void draw(Graphics g) {
        Channel[] list = game.gameData.table.equipment;
        ImageLoader.resetClip(g);
        ImageLoader.drawTiledPanel(g, frames, 16639936, 60, 28, 120, 34);
        g.setColor(0);
        g.drawString("锻造", 120, 36, 17);

        ImageLoader.drawTiledPanel(g, frames, 16639936, 20, 66, 200, ROWS * 25 + 20);
        if (list == null) {
            g.setColor(0);
            g.drawString("没有装备", 120, 140, 17);
        } else {
            for (int i = 0; i < ROWS && scrollOffset + i < list.length; i++) {
                Channel piece = list[scrollOffset + i];
                int y = 76 + i * 25;
                ImageLoader.resetClip(g);
                if (i == cursor) {
                    ImageLoader.drawBox(g, 28, y, 184, 25, 13480053, 13480053, 12342546, 9126164);
                }
                // icon cell slot + weaponType of the 15 px strip, as in EquipmentScreen
                g.setClip(34, y + 5, 15, 15);
                g.drawImage(icons, 34 - (piece.slot + piece.weaponType) * 15, y + 5, 0);
                ImageLoader.resetClip(g);
                // "真-" marks a forged piece, as in EquipmentScreen; the grade follows the name
                String name = piece.grade > 0 ? "真-" + piece.name + "+" + piece.grade : piece.name;
                if (i == cursor) {
                    ImageLoader.drawOutlinedText(g, name, 56, y + 5, 7546642, 16777215, 20);
                    ImageLoader.drawOutlinedText(g, piece.price + "两", 206, y + 5, 7546642, 16777215, 24);
                } else {
                    g.setColor(0);
                    g.drawString(name, 56, y + 5, 20);
                    g.drawString(piece.price + "两", 206, y + 5, 24);
                }
            }
        }

        ImageLoader.drawTiledPanel(g, frames, 16639936, 20, 250, 200, 40);
        g.setColor(0);
        g.drawString("金钱：" + game.gameData.money + "两", 30, 262, 20);

        BattleScreen.drawMessage(g, frames, message);
    }

    public final void update() {
        if (message != null) {
            if (BattleScreen.dismissPressed()) {
                message = null;
            }
            return;
        }
        ChannelTable table = game.gameData.table;
        if (GameCanvas.keyUp) {
            GameCanvas.clearKeys();
            cursor--;
            if (cursor < 0) {
                cursor = 0;
                if (scrollOffset > 0) scrollOffset--;
            }
        }
        if (GameCanvas.keyDown) {
            GameCanvas.clearKeys();
            if (table.equipment != null && scrollOffset + cursor < table.equipment.length - 1) {
                cursor++;
                if (cursor > ROWS - 1) {
                    cursor = ROWS - 1;
                    scrollOffset++;
                }
            }
        }
        if (GameCanvas.keySelect || GameCanvas.keyAction) {
            GameCanvas.clearKeys();
            if (table.equipment != null) forge(table, scrollOffset + cursor);
        }
        if (GameCanvas.keyBack) {
            GameCanvas.clearKeys();
            GameCanvas.screenResult = 1;
        }
    }

    /**
     * Forges one piece of the equipment in row to its next grade for its price, or refuses when the
     * gold is short.
     */
    private void forge(ChannelTable table, int row) {
        Channel piece = table.equipment[row];
        if (game.gameData.money < piece.price) {
            message = "金钱不足";
            return;
        }
        // One piece of the stack leaves it and comes back one grade higher.
        game.gameData.money -= piece.price;
        table.removeEquipment(row, 1);
        table.addItem(piece.itemId, piece.grade + 1, 1);
        message = "锻造成功";
        // Merging into an existing entry shortens the list; keep the cursor on an entry.
        if (scrollOffset + cursor > table.equipment.length - 1) {
            if (scrollOffset > 0) scrollOffset--;
            else cursor--;
        }
    }

    /** Drops the screen's images; they belong to GameCanvas. */
    public final void release() {
        frames = null;
        icons = null;
    }
}
