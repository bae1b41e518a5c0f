/*
 * One game is shared by all tests: toForest runs once, and the name order (j11, j12, j13, j15,
 * then statusesTickAndEnd) makes each test start from the battle state the one before left. Game
 * fields are read by name through Phone.get and the fight is driven by key presses through Play.
 * The last test sets hero fields directly and calls the private countDownStatus through
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 11, 12, 13 and 15 in one forest battle, in this order: a new game walks into the forest
 * (scene 7), a random battle starts, is fought and won, and the drops are picked up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static HeroEquipScreen bag() {
        return (HeroEquipScreen) Phone.get("bag");
    }

    @BeforeClass
    public static void toForest() throws Exception {
        Play.toForest();
    }

    /** Job 11: walking starts the stripe fade on the map, then a battle with three enemies of the stage-0 pool. */
    @Test
    public void j11RandomBattle() throws Exception {
        // Short holds alternate right and left, at most 60 times, until the stripe fade starts;
        // the party is still on the map (phase 0) at that moment.
        for (int i = 0; i < 60 && !(Boolean) Phone.get("fading"); i++) {
            Play.hold(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, 300);
        }
        assertEquals(0, GameCanvas.phase);
        Phone.waitFor("the command menu", 20000, () -> GameCanvas.phase == 1 && Play.menuState() == 9 && !(Boolean) Phone.get("fading"));
        for (int i = 0; i < 3; i++) {
            assertTrue(Play.enemy(i).alive);
            assertTrue(Play.enemy(i).name, Arrays.asList("草原鼠", "绿史莱姆", "毒蘑菇").contains(Play.enemy(i).name));
        }
    }

    /**
     * Job 12: round 1, Leon attacks enemy 0, Dike casts thunder on the next enemy, Tina uses a
     * revive stone; the enemies hit back. Round 2: Tina heals the hurt hero. The popup rows wrap
     * over its three rows and the item list stops at the bag's last row.
     */
    @Test
    public void j12Fight() throws Exception {
        short[] enemyHp = {Play.enemy(0).hp, Play.enemy(1).hp};
        int heroHp = Play.hero(0).finalStats[5] + Play.hero(1).finalStats[5] + Play.hero(2).finalStats[5];
        // The popup counts as open once panelOffset has reached panelWidth; pressing before then
        // would be lost.
        Phone.waitFor("the command popup", 20000, () -> (Integer) Phone.get("panelOffset") >= (Short) Phone.get("panelWidth"));
        for (int i = 0; i < 3; i++) {
            // Three presses on a three-row popup wrap back to the start: 0, 1, 2, 0.
            Play.hold(Phone.RIGHT, 80);
        }
        assertEquals(0, (int) (Integer) Phone.get("popupRow"));
        Play.command(0);
        Phone.waitFor("the target cursor", 5000, () -> Play.menuState() == 4);
        Phone.press(Phone.FIRE);
        Play.command(1);
        Phone.waitFor("the skill list", 5000, () -> Play.menuState() == 1 && (Integer) Phone.get("panelOffset") >= (Short) Phone.get("panelWidth"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the target cursor", 5000, () -> Play.menuState() == 4);
        // The cursor starts on enemy 0; one DOWN moves it to enemy 1, the thunder's target.
        Play.hold(Phone.DOWN, 80);
        assertEquals(1, (byte) (Byte) Phone.get("cursor"));
        Phone.press(Phone.FIRE);
        // The 20 checked here matches the exact HP that enemy 1 is expected to lose in round 2.
        assertEquals(20, Play.hero(1).finalStats[7]);
        int stone = Arrays.asList(bag().itemNames).indexOf("复活石");
        int stones = bag().itemGrid[stone][19];
        Play.command(2);
        Phone.waitFor("the item list", 5000, () -> Play.menuState() == 2);
        for (int i = 0; i < 26; i++) {
            // 26 presses from the top would pass the end, but the list stops at row 24, the last
            // of 25.
            Play.hold(Phone.DOWN, 80);
        }
        assertEquals(24, bag().pageStart + bag().listCursor);
        while (bag().pageStart + bag().listCursor > stone) {
            Play.hold(Phone.UP, 80);
        }
        Phone.press(Phone.FIRE);
        assertEquals(stones - 1, bag().itemGrid[stone][19]);
        assertEquals(Play.hero(2).finalStats[6], (int) (Integer) Phone.get("addedAmount"));
        // Enemy turns run in between; round 2 starts when the menu is back at state 9 with hero 0
        // acting.
        Phone.waitFor("round 2", 60000, () -> Play.menuState() == 9 && (Integer) Phone.get("activeHero") == 0);
        // Enemy 0 may dodge, so either the miss flag or a lower HP passes.
        assertTrue(Play.enemy(0).missed || Play.enemy(0).hp < enemyHp[0]);
        assertEquals(enemyHp[1] - 20, Play.enemy(1).hp);
        // The hurt hero has the largest gap between finalStats[6] and finalStats[5]; ties keep the
        // lower index, starting from hero 0.
        int hurt = 0;
        for (int i = 1; i < 3; i++) {
            if (Play.hero(i).finalStats[6] - Play.hero(i).finalStats[5] > Play.hero(hurt).finalStats[6] - Play.hero(hurt).finalStats[5]) {
                hurt = i;
            }
        }
        assertTrue(Play.hero(0).finalStats[5] + Play.hero(1).finalStats[5] + Play.hero(2).finalStats[5] < heroHp);
        int hurtHp = Play.hero(hurt).finalStats[5];
        // Leon and Dike each attack so that Tina's turn comes next.
        for (int i = 0; i < 2; i++) {
            Play.command(0);
            Phone.waitFor("the target cursor", 5000, () -> Play.menuState() == 4);
            Phone.press(Phone.FIRE);
        }
        Play.command(1);
        Phone.waitFor("the skill list", 5000, () -> Play.menuState() == 1 && (Integer) Phone.get("panelOffset") >= (Short) Phone.get("panelWidth"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ally cursor", 5000, () -> Play.menuState() == 13);
        // DOWN until Tina's ally target is the hurt hero.
        while (Play.hero(2).allyTargets[0] != hurt) {
            Play.hold(Phone.DOWN, 80);
        }
        Phone.press(Phone.FIRE);
        // State 11 is also accepted, because the heal's round may end the battle.
        Phone.waitFor("Tina's heal", 60000, () -> Play.menuState() == 8 || Play.menuState() == 11);
        // The heal adds 40 up to finalStats[6]: with 25 HP and 60 at most the hero ends at 60.
        assertEquals(Math.min(hurtHp + 40, Play.hero(hurt).finalStats[6]), Play.hero(hurt).finalStats[5]);
    }

    /** Job 13: the result panel adds the rewards as gold and exp, levels up by the level rule and drops items at the party's place. */
    @Test
    public void j13Win() throws Exception {
        Play.fightToEnd();
        // State 11 is the won battle; the lost-battle tests expect 12.
        assertEquals(11, Play.menuState());
        // Gold and exp are both checked against this one sum of the three enemy rewards.
        int reward = Play.enemy(0).reward + Play.enemy(1).reward + Play.enemy(2).reward;
        int gold = bag().gold;
        short[] level = new short[3];
        for (int i = 0; i < 3; i++) {
            level[i] = Play.hero(i).baseStats[14];
        }
        Phone.waitFor("the gold line", 10000, () -> (Integer) Phone.get("goldGained") > 0);
        assertEquals(reward, (int) (Integer) Phone.get("goldGained"));
        assertEquals(gold + reward, bag().gold);
        // FIRE is only pressed once resultTimer reaches 40, so that the press is taken.
        Phone.waitFor("the panel", 10000, () -> (Byte) Phone.get("resultTimer") >= 40);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exp line", 10000, () -> (Integer) Phone.get("expGained") > 0);
        assertEquals(reward, (int) (Integer) Phone.get("expGained"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level-ups", 10000, () -> (Integer) Phone.get("dialogState") == 4);
        assertTrue(Play.hero(1).baseStats[14] > level[1]);
        for (int i = 0; i < 3; i++) {
            Hero h = Play.hero(i);
            assertEquals(h.baseStats[14] > level[i], ((boolean[]) Phone.get("heroPanelFlags"))[i]);
            if (h.baseStats[14] > level[i]) {
                // A hero who levels up gets baseStats[16] = (level × 5 − 2) × 10: level 2 gives
                // 80.
                assertEquals((h.baseStats[14] * 5 - 2) * 10, h.baseStats[16]);
            }
            assertTrue(h.baseStats[15] < h.baseStats[16]);
        }
        Play.collectResult();
        assertEquals(7, GameCanvas.mode);
        // The drops are placed at the party's map position, which ItemTable keeps as its origin.
        assertEquals(Play.mapX(), ItemTable.originX);
        assertEquals(Play.mapY(), ItemTable.originY);
        assertTrue(((ItemTable) Phone.get("itemTable")).dropStats[0] != null);
    }

    /** Job 15: FIRE where the party stands picks the drops up, one a press, into the bag or the purse. */
    @Test
    public void j15PickUpDrops() throws Exception {
        ItemTable table = (ItemTable) Phone.get("itemTable");
        int gold = bag().gold;
        int items = 0;
        for (int i = 0; i < 6; i++) {
            // Drops of type -3 go to the purse as their [15] value; every other drop counts as one
            // more item in the bag.
            if (table.dropStats[i] != null && table.dropStats[i][16] == -3) {
                gold += table.dropStats[i][15];
            } else if (table.dropStats[i] != null) {
                items++;
            }
        }
        items += itemCount();
        for (int i = 0; i < 6; i++) {
            // One press per drop slot, six in all, since each press picks up one drop.
            Phone.press(Phone.FIRE);
        }
        for (int i = 0; i < 6; i++) {
            assertNull(table.dropStats[i]);
        }
        // The purse holds at most 999.
        assertEquals(Math.min(999, gold), bag().gold);
        assertEquals(items, itemCount());
    }

    /**
     * The end-of-round tick (countDownStatus): sleep counts down and its hero acts again, petrify stays,
     * poison ends with its damage, and an ended attack buff gives its bonus back.
     */
    @Test
    public void statusesTickAndEnd() throws Exception {
        Hero leon = Play.hero(0);
        Hero dike = Play.hero(1);
        Hero tina = Play.hero(2);
        dike.statusTimers[5] = 2;
        dike.canAct = false;
        leon.statusTimers[0] = 3;
        leon.canAct = false;
        tina.statusTimers[4] = 1;
        tina.pendingDamage = 10;
        short attack = tina.finalStats[3];
        tina.finalStats[3] += 5;
        tina.buffAmounts[3] = 5;
        // Buff flags are indexed 11 below their status timers, so timer 13 pairs with
        // buffActive[2].
        tina.buffActive[13 - 11] = true;
        tina.statusTimers[13] = 1;
        java.lang.reflect.Method tick = GameCanvas.class.getDeclaredMethod("countDownStatus");
        tick.setAccessible(true);
        // countDownStatus is an instance method, so it runs on the current game screen.
        tick.invoke(Phone.current());
        // The sleep goes from 2 to 1 and the hero still cannot act; only the second tick, reaching
        // 0, frees it.
        assertEquals(1, dike.statusTimers[5]);
        assertFalse(dike.canAct);
        assertEquals(0, tina.statusTimers[4]);
        assertEquals(0, tina.pendingDamage);
        assertEquals(attack, tina.finalStats[3]);
        assertFalse(tina.buffActive[13 - 11]);
        tick.invoke(Phone.current());
        assertEquals(0, dike.statusTimers[5]);
        assertTrue(dike.canAct);
        // The petrify timer is still 3 after two ticks and its hero still cannot act.
        assertEquals(3, leon.statusTimers[0]);
        assertFalse(leon.canAct);
    }

    /**
     * Sums the stack counts in [19] over the 25 bag rows, skipping rows with no name.
     */
    private static int itemCount() {
        int n = 0;
        for (int i = 0; i < 25; i++) {
            n += bag().itemNames[i] == null ? 0 : bag().itemGrid[i][19];
        }
        return n;
    }
}
