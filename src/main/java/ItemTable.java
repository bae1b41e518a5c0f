import javax.microedition.lcdui.Graphics;

/**
 * The item database (filled from /file/1.txt by DamageCalc.parse), the fusion generator and the
 * battle drops lying on the map.
 *
 * An item row is 18 shorts: [0] level (the fusion key; -2 and -4 are the fusion-only set pools,
 * 0 the dragon-bone weapon and gold), [1..14] 力量 智力 体力 攻击 防御 血量 血量上限 魔法 魔法上限
 * 敏捷 火抗 电抗 冰抗 毒抗, [15] gold amount (gold only), [16] type (1 weapon, 2 hands, 3 head,
 * 4 body, 5 feet, -1 one-hero supply, -2 party supply, -3 gold), [17] rarity
 * (0 plain, 4..11 set id, -1 dragon bone, -2 supplies and materials).
 */
final class ItemTable {
    /** Map position of the drops: hero 0's position when the last battle was won. */
    static int originX;
    static int originY;

    GameCanvas game;
    String[][] names = new String[350][2]; // name, description
    short[][] stats = new short[350][18];

    /** Row of each of the 6 drop slots (null = empty) and its name / description. */
    short[][] dropStats = new short[6][];
    String[][] dropTexts = new String[6][];

    /** Row and texts of the last item made by fuse. */
    short[] fusedStats;
    String[] fusedTexts;

    ItemTable(GameCanvas game) {
        this.game = game;
    }

    /**
     * Fusion: picks a random piece of equipment (type 1..5) of this level into fusedStats / fusedTexts.
     */
    void fuse(short level) {
        int row = randomRow(level, level, 1, 5);
        fusedStats = stats[row];
        fusedTexts = names[row];
    }

    /**
     * Victory outside a script: the old drops go and 1..3 new ones are laid out. Each is gold
     * ((stage + 1) * 10 + 0..9) on a roll of 0-3, a supply or plain item of level 1..stage on 4-6,
     * and equipment of the highest level not above the stage on 7-9.
     */
    void layOutDrops(int stage) {
        int top = 1;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i][16] >= 1 && stats[i][0] <= stage && stats[i][0] > top) {
                top = stats[i][0];
            }
        }
        int count = 1 + Math.abs(game.random.nextInt() % 3);
        for (int slot = 0; slot < 6; slot++) {
            removeDrop((byte) slot);
            if (slot >= count) {
                continue;
            }
            int roll = Math.abs(game.random.nextInt() % 10);
            int row;
            if (roll <= 3) {
                row = randomRow(Short.MIN_VALUE, Short.MAX_VALUE, -3, -3);
                dropStats[slot] = stats[row].clone();
                dropStats[slot][15] = (short) ((stage + 1) * 10 + Math.abs(game.random.nextInt() % 10));
            } else {
                if (roll <= 6) {
                    row = randomRow(1, Math.max(stage, 1), -2, 0);
                } else {
                    row = randomRow(top, top, 1, 5);
                }
                dropStats[slot] = stats[row];
            }
            dropTexts[slot] = names[row];
        }
    }

    /**
     * A random row whose level and type lie in the given ranges; there must be one. Unused rows
     * are all 0 (level 0, type 0), so no range used here takes them.
     */
    private int randomRow(int minLevel, int maxLevel, int minType, int maxType) {
        int found = 0;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i][0] >= minLevel && stats[i][0] <= maxLevel
                    && stats[i][16] >= minType && stats[i][16] <= maxType) {
                found++;
            }
        }
        int pick = Math.abs(game.random.nextInt() % found);
        for (int i = 0; i < stats.length; i++) {
            if (stats[i][0] >= minLevel && stats[i][0] <= maxLevel
                    && stats[i][16] >= minType && stats[i][16] <= maxType && pick-- == 0) {
                return i;
            }
        }
        return 0;
    }

    /** True when the slot holds a drop and its box overlaps the box (x, y, size). */
    boolean hitTest(byte slot, int x, int y, int size, int itemX, int itemY, int itemSize) {
        return dropStats[slot] != null && x < itemX + itemSize && itemX < x + size
                && y < itemY + itemSize && itemY < y + size;
    }

    void removeDrop(byte slot) {
        dropStats[slot] = null;
        dropTexts[slot] = null;
    }

    /** Draws the drops, slot n at (x0 + 4n, y0 + 2n) on the map, each in a 16x16 cell. */
    void drawItems(Graphics g, int x0, int y0, int camX, int camY) {
        for (int slot = 0; slot < 6; slot++) {
            if (dropStats[slot] != null) {
                drawDrop(g, slot, x0 + (slot << 2) - camX, y0 + (slot << 1) - camY);
            }
        }
    }

    /** Draws again, above the actors, the drops that overlap the screen box (x, y, size). */
    void drawItemsAt(int x, int y, int size, int camX, int camY, Graphics g) {
        for (int slot = 0; slot < 6; slot++) {
            int itemX = originX + (slot << 2) - camX;
            int itemY = originY + (slot << 1) - camY;
            if (hitTest((byte) slot, x, y, size, itemX, itemY, 16)) {
                drawDrop(g, slot, itemX, itemY);
            }
        }
    }

    /** Gold is a yellow square, anything else a square in its rarity colour. */
    private void drawDrop(Graphics g, int slot, int x, int y) {
        if (dropStats[slot][16] == -3) {
            g.setColor(0xFFD800);
        } else {
            GameCanvas.setRarityColor(dropStats[slot][17], g);
        }
        g.fillRect(x + 3, y + 3, 10, 10);
        g.setColor(0);
        g.drawRect(x + 3, y + 3, 10, 10);
    }
}
