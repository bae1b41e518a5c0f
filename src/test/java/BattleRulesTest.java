/*
 * Each test builds its own objects, with no shared setup: DamageFormula.calculate on fixed
 * numbers, GameCanvas's private calcDodgeChance through reflection, the pool that
 * BattleData.loadStage builds, and ItemTable's drop boxes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The rules the battle jobs rest on: damage and hit chance, the weighted enemy pool, the drop box. */
public class BattleRulesTest {
    @Test
    public void damageIsAttackLessHalfDefenceScaledByLevelsAndAtLeastOne() {
        // The first two calls share their first two arguments and differ only in the last two, so
        // the drop from 16 to 12 comes from those alone; the last two calls expect the floor of 1.
        assertEquals(16, DamageFormula.calculate((short) 20, (short) 10, (short) 6, (short) 4));
        assertEquals(12, DamageFormula.calculate((short) 20, (short) 10, (short) 4, (short) 8));
        assertEquals(1, DamageFormula.calculate((short) 3, (short) 40, (short) 1, (short) 1));
        assertEquals(1, DamageFormula.calculate((short) 9, (short) 2, (short) 1, (short) 30));
    }

    @Test
    public void dodgeChanceWeighsAgilityAgainstLevelPlusEvasionAtMost75() throws Exception {
        // The method is invoked with a null receiver, so it must be static; assertEquals(13,
        // Object) compares boxed Integers, so it passes only while the method returns int.
        Method chance = GameCanvas.class.getDeclaredMethod("calcDodgeChance", int.class, int.class, int.class);
        chance.setAccessible(true);
        assertEquals(13, chance.invoke(null, 20, 3, 5));
        assertEquals(0, chance.invoke(null, 0, 0, 1));
        assertEquals(75, chance.invoke(null, 200, 0, 1));
    }

    @Test
    public void stagePoolRepeatsEachKindByItsWeight() {
        BattleData data = new BattleData();
        data.loadStage(0);
        assertArrayEquals(new String[] {"草原鼠", "绿史莱姆", "毒蘑菇"}, data.names);
        // The ten weights repeat kinds 1, 2 and 3 by weight (four, four, two), so totalWeight is
        // the array length.
        assertArrayEquals(new short[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3}, data.weights);
        assertEquals(10, data.totalWeight());
        assertArrayEquals(new short[] {2, 22, 8, 3, 2, 3}, data.stats[2]);
        data.loadStage(1);
        assertEquals(9, data.totalWeight());
    }

    @Test
    public void dropIsPickedWhereItsBoxMeetsTheHeroBox() {
        // With a null source every drop slot starts empty, and hitTest on an empty slot is false
        // whatever the boxes.
        ItemTable table = new ItemTable(null);
        assertFalse(table.hitTest((byte) 0, 10, 10, 15, 20, 20, 16));
        table.dropStats[0] = new short[18];
        assertTrue(table.hitTest((byte) 0, 10, 10, 15, 20, 20, 16));
        assertFalse(table.hitTest((byte) 0, 10, 10, 15, 25, 40, 16));
        table.removeDrop((byte) 0);
        assertFalse(table.hitTest((byte) 0, 10, 10, 15, 20, 20, 16));
    }
}
