import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 16-20: the board and the five-tab bag, played with the keys from the map of a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
    static GameCanvas game;
    static HeroEquipScreen bag;
    static Hero[] heroes;

    @BeforeClass
    public static void newGameOnMap() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE, Phone.FIRE); // menu, new game
        Phone.waitFor("map", 30000, () -> GameCanvas.phase == 0);
        fireThroughScript();
        game = (GameCanvas) Phone.current();
        bag = (HeroEquipScreen) Phone.get("bag");
        heroes = game.heroes;
    }

    static void fireThroughScript() throws Exception {
        for (int i = 0; i < 300 && GameCanvas.scriptRunning; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(50);
        }
        assertFalse(GameCanvas.scriptRunning);
    }

    // Puts items in the bag the way the new game does (addItemByName).
    static void give(String name, int count) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("addItemByName", String.class, int.class);
        m.setAccessible(true);
        m.invoke(game, name, count);
    }

    static int slot(String name) {
        for (int i = 0; i < 25; i++) {
            if (name.equals(bag.itemNames[i])) {
                return i;
            }
        }
        return -1;
    }

    static int count(String name) {
        return slot(name) < 0 ? 0 : bag.itemGrid[slot(name)][19];
    }

    // Holds a key down until the condition holds (the game loop polls held arrows).
    static void holdUntil(int key, BooleanSupplier until) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        d.keyPressed(key);
        try {
            Phone.idle();
            Phone.waitFor("key " + key, 8000, until);
        } finally {
            d.keyReleased(key);
            Phone.idle();
        }
    }

    // One arrow step in a menu: held until the loop has taken it.
    static void hold(int key, int times) throws Exception {
        String flag = key == Phone.UP ? "keyUp" : key == Phone.DOWN ? "downHeld" : key == Phone.LEFT ? "keyLeft" : "keyRight";
        for (int i = 0; i < times; i++) {
            holdUntil(key, () -> !(Boolean) Phone.get(flag));
        }
    }

    // From the map: board open, row `tab`, FIRE.
    static void openTab(int tab) throws Exception {
        if (GameCanvas.phase == 3) {
            Phone.press(Phone.SOFT_RIGHT); // left behind by a failed test
        }
        if (!(Boolean) Phone.get("boardOpen")) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        for (int i = 0; i < 5 && game.direction != tab; i++) {
            hold(Phone.DOWN, 1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.phase);
        assertEquals(tab, bag.tab);
    }

    static void waitMessage() throws Exception {
        Phone.waitFor("result message", 5000, () -> game.itemMenuState == 0);
    }

    // Tab 0: cursor to the item, FIRE, popup row (0 use, 1 fuse, 2 discard), FIRE.
    static void act(String item, int row) throws Exception {
        assertTrue(item, slot(item) >= 0);
        for (int i = 0; i < 25 && bag.listCursor + bag.pageStart != slot(item); i++) {
            hold(bag.listCursor + bag.pageStart < slot(item) ? Phone.DOWN : Phone.UP, 1);
        }
        assertEquals(slot(item), bag.listCursor + bag.pageStart);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.itemMenuState);
        hold(Phone.DOWN, row);
        Phone.press(Phone.FIRE);
    }

    static void use(String item, int hero) throws Exception {
        act(item, 0);
        hold(Phone.DOWN, hero);
        Phone.press(Phone.FIRE);
        waitMessage();
    }

    @Test
    public void job16BoardOpensTheChosenTab() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get("boardOpen"));
        Phone.waitFor("board drawn", 2000, () -> bag.boardWord != null);
        hold(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.phase);
        assertEquals(2, bag.tab);
        Phone.press(Phone.SOFT_RIGHT); // back to the map, board still open
        assertEquals(0, GameCanvas.phase);
        assertTrue((Boolean) Phone.get("boardOpen"));
        Phone.press(Phone.SOFT_RIGHT); // closes the board
        assertFalse((Boolean) Phone.get("boardOpen"));
        assertNull(bag.boardImage);
    }

    @Test
    public void job17UseAndDiscardItems() throws Exception {
        give("草药", 1);
        give("生命之泉", 1);
        give("经验之书", 1);
        give("木杖", 1);
        heroes[0].finalStats[5] = 10;
        heroes[2].finalStats[5] = 1;
        heroes[1].alive = false;
        heroes[1].finalStats[5] = 0;
        int stones = count("复活石");
        openTab(0);

        use("草药", 0); // 血量+30 on one hero
        assertEquals(40, heroes[0].finalStats[5]);
        assertEquals(0, count("草药"));
        use("复活石", 1);
        assertTrue(heroes[1].alive);
        assertEquals(heroes[1].finalStats[6], heroes[1].finalStats[5]);
        assertEquals(stones - 1, count("复活石"));
        use("生命之泉", 0); // 血量+100 on the whole party (up to 血量上限), and no number left for the next battle
        assertEquals(heroes[2].finalStats[6], heroes[2].finalStats[5]);
        assertEquals(0, game.addedAmount);
        use("经验之书", 1); // 经验+10: 德克 needs 8 for level 2
        assertEquals(2, heroes[1].baseStats[14]);

        act("木杖", 2);
        assertEquals(0, count("木杖"));
        waitMessage();
        act("龙骨刺", 2); // the dragon bone cannot be thrown away
        assertEquals(-9, game.itemMenuState);
        waitMessage();
        assertEquals(1, count("龙骨刺"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.phase);
    }

    @Test
    public void job18FuseMaterialsAndGrowTheDragonBone() throws Exception {
        give("兽皮", 2);
        give("经验之书", 1);
        int gold = bag.gold;
        openTab(0);
        act("兽皮", 1); // fuse: first pick, then the same stack again
        Phone.waitFor("second pick", 5000, () -> game.itemMenuState == 2);
        Phone.press(Phone.FIRE);
        assertEquals(-4, game.itemMenuState);
        assertEquals(gold - 4, bag.gold);
        assertEquals(0, count("兽皮"));
        short[] made = bag.itemGrid[slot(game.itemTable.fusedTexts[0])];
        assertTrue(made[15] >= 1 && made[15] <= 5);
        // 6 in 10: plain level 1 equipment; otherwise a piece of the set pools -2 / -4
        assertTrue(made[20] == 1 && made[21] == 0 || (made[20] == -2 || made[20] == -4) && made[21] >= 4);
        waitMessage();

        short[] bone = bag.itemGrid[slot("龙骨刺")].clone();
        use("经验之书", 0); // 莱昂 reaches level 2: the dragon bone in the bag grows
        short[] grown = bag.itemGrid[slot("龙骨刺")];
        assertEquals(bone[0] + 1, grown[0]);
        assertEquals(bone[3] + 3, grown[3]);
        assertEquals(bone[13] + 1, grown[13]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    // Tab 1, hero already chosen: part row, FIRE, down to the named entry, FIRE.
    static void equip(int part, String item) throws Exception {
        for (int i = 0; i < 5 && bag.selectedPart != part; i++) {
            hold(bag.selectedPart < part ? Phone.DOWN : Phone.UP, 1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, bag.detailMode);
        for (int i = 0; i < 25 && !item.equals(bag.filteredNames[bag.equipListTop + bag.equipListCursor]); i++) {
            hold(Phone.DOWN, 1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(0, bag.detailMode);
    }

    @Test
    public void job19EquipPerHeroWithStatsAndSetBonus() throws Exception {
        openTab(1);
        short attack = heroes[0].finalStats[3];
        int axes = count("手斧"); // 1, or 2 when the fusion made one
        equip(0, "手斧"); // 力量+1 攻击+4, and 莱昂 turns each 力量 into 2 攻击
        assertEquals("手斧", heroes[0].equipNames[0]);
        assertEquals(attack + 6, heroes[0].finalStats[3]);
        assertEquals(axes - 1, count("手斧"));
        equip(0, "龙骨刺"); // the axe goes back to the bag
        assertEquals(axes, count("手斧"));
        assertEquals(0, bag.equipHero);

        String[] set = {"守护之剑", "守护护手", "守护头盔", "守护铠甲", "守护之靴"};
        for (String piece : set) {
            give(piece, 1);
        }
        hold(Phone.RIGHT, 2);
        assertEquals(2, bag.selectedHero);
        for (int part = 0; part < 4; part++) {
            equip(part, set[part]);
        }
        short defense = heroes[2].finalStats[4];
        equip(4, set[4]); // 防御+15, and the full 守护 set adds 防御+200
        assertEquals(defense + 15 + 200, heroes[2].finalStats[4]);
        equip(0, "手斧"); // 守护之剑 (防御+5) off: the set bonus goes
        assertEquals(defense + 15 - 5, heroes[2].finalStats[4]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.phase);
    }

    @Test
    public void job20ProfileAndSkillPages() throws Exception {
        openTab(2);
        hold(Phone.RIGHT, 1);
        assertEquals(1, bag.selectedHero);
        Phone.waitFor("德克's page", 2000, () -> bag.headImage != null && bag.numberImage != null);
        hold(Phone.DOWN, 1);
        assertEquals(2, bag.infoPage);
        hold(Phone.UP, 1);
        Image screen = Image.createImage(176, 208); // each hero's stats page, drawn here too
        for (byte hero = 0; hero < 3; hero++) {
            bag.selectedHero = hero;
            bag.paint(screen.getGraphics());
        }
        Phone.press(Phone.SOFT_RIGHT);

        openTab(3);
        hold(Phone.RIGHT, 1);
        assertEquals(1, bag.selectedHero);
        assertEquals("雷电斩", heroes[1].skillLabels[0]);
        hold(Phone.DOWN, 1);
        assertEquals(1, skillCursor());
        bag.paint(screen.getGraphics());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.phase);
    }

    static int skillCursor() throws Exception {
        java.lang.reflect.Field f = HeroEquipScreen.class.getDeclaredField("skillCursor");
        f.setAccessible(true);
        return f.getInt(bag);
    }
}
