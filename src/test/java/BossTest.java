import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/**
 * Job 14: the story battle against 亚特 (the back hill's opening script, BAT) is lost and the
 * story goes on with the script's next line.
 */
public class BossTest {
    @Test
    public void lostBossBattleContinuesTheStory() throws Exception {
        Play.newGame();
        Phone.walkUntil(Phone.UP, "the chief's row", () -> Play.mapY() <= 208);
        Phone.walkUntil(Phone.RIGHT, "the chief", () -> Play.mapX() >= 112);
        Phone.press(Phone.FIRE); // 村长's plot opens the back hill
        Play.fireThroughScript();
        Phone.walkUntil(Phone.DOWN, "the exit row", () -> Play.mapY() >= 224);
        Phone.walkUntil(Phone.LEFT, "the back hill", () -> GameCanvas.mode == 8);
        for (int i = 0; i < 40 && GameCanvas.phase != 1; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        assertEquals("亚特", Play.enemy(1).name);
        // A party worn down to 1 HP, and dice that always roll 9: every enemy with a skill casts it.
        for (int i = 0; i < 3; i++) {
            Play.hero(i).finalStats[5] = 1;
        }
        Play.set("random", new Random() {
            public int nextInt() {
                return 9;
            }
        });
        Play.fightToEnd();
        assertEquals(12, Play.menuState());
        Phone.waitFor("the map", 20000, () -> GameCanvas.phase == 0);
        Play.set("random", new Random());
        for (int i = 0; i < 3; i++) {
            assertTrue(Play.hero(i).alive);
        }
        Phone.waitFor("the line after BAT", 10000, () -> ((CursorAnimator) Phone.get("dialog")).active);
        assertEquals(3, (int) (Integer) Phone.get("scriptLine"));
    }
}
