import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the bag: the item file, stacking and the full bag, fusion, equipment sums, sets. */
public class ItemRulesTest {
    static GameCanvas game;
    static HeroEquipScreen bag;
    static ItemTable items;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("map", 30000, () -> GameCanvas.phase == 0);
        game = (GameCanvas) Phone.current();
        bag = (HeroEquipScreen) Phone.get("bag");
        items = game.itemTable;
    }

    static int row(String name) {
        for (int i = 0; items.names[i][0] != null; i++) {
            if (items.names[i][0].equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void itemFileParsesIntoTheTable() throws Exception {
        String[][] names = new String[350][2];
        short[][] values = new short[350][18];
        InputStream in = GameCanvas.class.getResourceAsStream("/file/1.txt");
        in.skip(3); // the BOM, as the game skips it
        new DamageCalc().parse(new String(in.readAllBytes(), "UTF-8"), names, values);
        assertEquals("兔肉", names[0][0]);
        assertArrayEquals(new short[] {0, 2, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1}, values[1]); // 龙骨刺
        assertNotNull(names[135][0]);
        assertNull(names[136][0]);
        for (String named : new String[] {"龙骨刺", "龙骨剑", "龙神剑", "兔肉", "布甲", "手斧", "复活石", "经验之书"}) {
            row(named);
        }
        for (int i = 0; i < 136; i++) { // no type the bag's "use" does not know (it would eat the item)
            short type = values[i][16];
            assertTrue(names[i][0], type >= 1 && type <= 5 || type == -1 || type == -2 || type == -3);
        }
    }

    @Test
    public void itemsStackAndAFullBagTakesNothing() {
        bag.clearAllSlots();
        short[] axe = items.stats[row("手斧")];
        bag.receiveItem(axe, items.names[row("手斧")]);
        bag.receiveItem(axe, items.names[row("手斧")]);
        assertEquals(2, bag.itemGrid[0][19]);
        short[] strong = bag.itemGrid[0].clone();
        strong[3] = 9; // same name, other stats: a slot of its own
        bag.addItem("手斧", "", strong, (short) 1);
        assertEquals(1, bag.itemGrid[1][19]);
        for (int i = 2; i < 25; i++) {
            bag.addItem("物品" + i, "", strong, (short) 1);
        }
        String[] before = bag.itemNames.clone();
        bag.addItem("多余", "", strong, (short) 1);
        assertArrayEquals(before, bag.itemNames);
        bag.addItem("手斧", "", strong, (short) 1); // stacking still works in a full bag
        assertEquals(2, bag.itemGrid[1][19]);
        bag.clearAllSlots();
    }

    @Test
    public void fusionMakesEquipmentOfTheLevelAndRarityFollowsTheLevel() {
        for (int i = 0; i < 136; i++) { // every level two items can share, and the set pools
            if (items.stats[i][16] != -3) {
                items.fuse(items.stats[i][0]);
                assertEquals(items.stats[i][0], items.fusedStats[0]);
                assertTrue(items.fusedStats[16] >= 1 && items.fusedStats[16] <= 5);
            }
        }
        bag.clearAllSlots();
        for (int i = 0; i < 50; i++) {
            bag.receiveItem(items.stats[row("秘银剑")], items.names[row("秘银剑")]); // level 20: rarity 0..3, one skill
            bag.receiveItem(items.stats[row("狂战之斧")], items.names[row("狂战之斧")]); // a set piece keeps its set id
            bag.receiveItem(items.stats[row("木杖")], items.names[row("木杖")]); // below level 5: plain
            for (short[] slot : bag.itemGrid) {
                if (slot[19] != 0) {
                    boolean set = slot[20] == -4;
                    assertTrue(set ? slot[21] == 5 : slot[20] == 20 ? slot[21] >= 0 && slot[21] <= 3 : slot[21] == 0);
                    assertEquals(slot[20] == 20 ? 1 : 0, (slot[16] != 0 ? 1 : 0) + (slot[17] != 0 ? 1 : 0) + (slot[18] != 0 ? 1 : 0));
                }
            }
            bag.clearAllSlots();
        }
    }

    // Wears the bag row of each named item on hero h, then rebuilds the stats as equipping does.
    static Hero wear(int h, String... pieces) {
        Hero hero = game.heroes[h];
        bag.clearAllSlots();
        for (int part = 0; part < 5; part++) {
            hero.equipmentStats[part] = new short[22];
        }
        for (String piece : pieces) {
            bag.receiveItem(items.stats[row(piece)], items.names[row(piece)]);
            short[] worn = bag.itemGrid[0].clone();
            hero.equipmentStats[worn[15] - 1] = worn;
            bag.clearAllSlots();
        }
        hero.computeFinalStats();
        bag.checkSetBonus((byte) h);
        return hero;
    }

    @Test
    public void equipmentAddsToTheStatsWithTheHerosGrowth() {
        Hero leon = wear(0);
        short[] bare = leon.finalStats.clone();
        wear(0, "手斧", "布甲", "皮帽"); // 力量+1 攻击+4, 防御+2 血量上限+10, 防御+1
        assertEquals(bare[0] + 1, leon.finalStats[0]);
        assertEquals(bare[3] + 4 + 1 * 2, leon.finalStats[3]); // 莱昂: 2 攻击 per 力量
        assertEquals(bare[4] + 3, leon.finalStats[4]);
        assertEquals(bare[6] + 10, leon.finalStats[6]);
        wear(0, "铁盔"); // 体力+1 防御+3: 莱昂 gets 4 血量 per 体力
        assertEquals(bare[6] + 4, leon.finalStats[6]);
    }

    @Test
    public void aFullSetAddsItsBonus() {
        String[] set = {"狂战之斧", "狂战护手", "狂战头盔", "狂战铠甲", "狂战之靴"};
        Hero tina = wear(2, set);
        short[] bonus = tina.finalStats.clone();
        tina.computeFinalStats(); // the same gear without checkSetBonus
        assertEquals(bonus[3] - 150, tina.finalStats[3]); // 狂战: 攻击+150 敏捷+50
        assertEquals(bonus[9] - 50, tina.finalStats[9]);
        wear(2, set[0], set[1], set[2], set[3], "贤者之靴"); // one piece of another set: no bonus
        short[] mixed = tina.finalStats.clone();
        tina.computeFinalStats();
        assertArrayEquals(mixed, tina.finalStats);
        wear(2);
    }

    @Test
    public void theDragonBoneGrowsWhereverItIs() {
        bag.clearAllSlots();
        bag.receiveItem(items.stats[row("龙骨刺")], items.names[row("龙骨刺")]);
        bag.equipHero = -1;
        bag.upgradeEquip((byte) 8); // in the bag: 力量+1 攻击+3 and the new name
        assertEquals("龙骨剑", bag.itemNames[0]);
        assertEquals(3, bag.itemGrid[0][0]);
        assertEquals(11, bag.itemGrid[0][3]);
        game.heroes[1].equipmentStats[0] = bag.itemGrid[0].clone();
        game.heroes[1].equipNames[0] = "龙骨剑";
        bag.clearAllSlots();
        bag.equipHero = 1;
        bag.upgradeEquip((byte) 18); // worn: 力量+2 攻击+6
        assertEquals("龙神剑", game.heroes[1].equipNames[0]);
        assertEquals(5, game.heroes[1].equipmentStats[0][0]);
        assertTrue(game.weaponRenamed);
        game.weaponRenamed = false;
        bag.equipHero = -1; // fused away: nothing left to grow, and the empty bag slots must not break it
        bag.upgradeEquip((byte) 2);
    }
}
