import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 22: a saved slot comes back from the main menu's "continue" and from the system tab. The
 * in-memory record store does not outlive the MIDlet, so a restart is stood in for by the
 * reload (phase 10 builds every hero, the bag and the tables anew before reading the record).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadTest {
    @BeforeClass
    public static void startOnMap() throws Exception {
        SaveTest.toMap();
    }

    @Test
    public void a_continueLoadsTheSavedSlotButNotAnEmptyOne() throws Exception {
        SaveTest.walk(Phone.RIGHT, 300);
        SaveTest.openSystemTab();
        SaveTest.hold(Phone.DOWN, "downHeld");
        SaveTest.save(); // slot 2
        String saved = state();
        // Settings page, "返回标题", then the main menu's "continue".
        SaveTest.hold(Phone.RIGHT, "keyRight");
        SaveTest.hold(Phone.RIGHT, "keyRight");
        SaveTest.hold(Phone.DOWN, "downHeld");
        Phone.press(Phone.FIRE);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE);
        SaveTest.hold(Phone.DOWN, "downHeld");
        Phone.press(Phone.FIRE);
        assertEquals(14, GameCanvas.phase);
        GameCanvas game = (GameCanvas) Phone.current();
        SaveTest.hold(Phone.DOWN, "downHeld"); // slot 3 holds no save
        assertEquals(2, game.systemCursor);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(14, GameCanvas.phase);
        assertFalse(game.confirmOpen);
        // Arm a load of slot 2, back out of the list, come back: FIRE must ask again.
        SaveTest.hold(Phone.UP, "keyUp");
        Phone.press(Phone.FIRE);
        SaveTest.hold(Phone.DOWN, "downHeld");
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.FIRE);
        assertEquals(14, GameCanvas.phase);
        Phone.press(Phone.FIRE);
        assertTrue(game.confirmOpen);
        SaveTest.hold(Phone.DOWN, "downHeld");
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("map after loading", 20000, () -> GameCanvas.phase == 0);
        assertEquals(saved, state());
        assertFalse(GameCanvas.scriptRunning);
    }

    @Test
    public void b_systemTabLoadRestoresEveryPartOfTheRecord() throws Exception {
        GameCanvas game = (GameCanvas) Phone.current();
        HeroEquipScreen bag = (HeroEquipScreen) Phone.get("bag");
        // A state a new game does not have: grown dragon weapon, levels, skills, equipment with a
        // skill bonus, flags, gold.
        bag.itemNames[0] = "龙骨剑";
        bag.gold = 345;
        GameCanvas.flags[5] = 3;
        ((boolean[]) Phone.get("attributeFlags"))[4] = true;
        Hero hero = game.heroes[1];
        hero.baseStats[0] += 5;
        hero.skillIds[1] = 3;
        hero.skillLevels[1] = 2;
        hero.skillScopes[1] = 1;
        hero.skillLabels[1] = game.skillTable.skillNames[3][0];
        hero.equipNames[0] = "手斧";
        hero.equipmentStats[0][16] = 3;
        SaveTest.openSystemTab();
        assertEquals(1, game.systemCursor); // the cursor stays on slot 2, which was loaded
        SaveTest.save();
        String saved = state();
        SaveTest.hold(Phone.RIGHT, "keyRight"); // load page, slot 1
        SaveTest.hold(Phone.DOWN, "downHeld");
        SaveTest.save();
        Phone.waitFor("map after loading", 20000, () -> GameCanvas.phase == 0 && game.heroes[1] != hero);
        assertEquals(saved, state());
        assertEquals("冰尖柱+1技能等级  ", game.heroes[1].equipSkills[0]);
    }

    // What the record holds: scene, position, gold, flags, bag, stats/levels, equipment, skills.
    static String state() {
        GameCanvas game = (GameCanvas) Phone.current();
        HeroEquipScreen bag = (HeroEquipScreen) Phone.get("bag");
        StringBuilder s = new StringBuilder();
        s.append(GameCanvas.mode).append(' ').append(Phone.get("cameraX")).append(',').append(Phone.get("cameraY"))
                .append(' ').append(game.heroes[0].sprite.getX()).append(',').append(game.heroes[0].sprite.getY())
                .append(" gold ").append(bag.gold).append(' ').append(Arrays.toString(GameCanvas.flags))
                .append(Arrays.toString((boolean[]) Phone.get("attributeFlags")))
                .append(Arrays.toString(bag.itemNames));
        for (int k = 0; k < 25; k++) {
            s.append(Arrays.toString(bag.itemGrid[k]));
        }
        for (Hero h : game.heroes) {
            s.append('\n').append(Arrays.toString(Arrays.copyOf(h.baseStats, 17))).append(Arrays.toString(h.equipNames));
            for (short[] e : h.equipmentStats) {
                for (int col : new int[] {15, 3, 0, 9, 4, 21, 6, 8, 16, 17, 18}) {
                    s.append(e[col]).append(',');
                }
            }
            s.append(Arrays.toString(h.skillIds)).append(Arrays.toString(h.skillLevels)).append(Arrays.toString(h.skillScopes));
            for (int j = 0; j < 30; j++) {
                s.append(h.skillIds[j] == -1 ? "" : h.skillLabels[j]);
            }
        }
        return s.toString();
    }
}
