import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: a party that falls in a random battle gets the game-over screen, and -7 leads back to the menu. */
public class GameOverTest {
    @Test
    public void lostBattleEndsTheGame() throws Exception {
        Play.toForest();
        // A party worn down to 1 HP: every enemy hit is a knock-out.
        for (int i = 0; i < 3; i++) {
            Play.hero(i).finalStats[5] = 1;
        }
        Play.walkIntoBattle();
        Play.fightToEnd();
        assertEquals(12, Play.menuState());
        Phone.waitFor("the game-over screen", 5000, () -> (Integer) Phone.get("gameOverTimer") >= 20);
        assertEquals(1, GameCanvas.phase);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.phase);
    }
}
