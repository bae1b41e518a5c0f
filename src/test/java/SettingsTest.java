import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * Job 23 (with the -7 answer of job 1's music prompt): music chosen off plays no menu track and no
 * scene track; the settings row turns it on (the scene's track plays) and off (the player stops);
 * the role switch cycles roleIndex 0, 1, 2 and reloads the hero's map picture each time.
 */
public class SettingsTest {
    private static Player player() {
        return (Player) Phone.get(Phone.get("soundPlayer"), "player");
    }

    @Test
    public void musicOffOnAndRoleSwitch() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        assertNull(player());
        // New game; FIRE pages the opening script of scene 2 until it ends.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the map after the opening script", 30000, () -> {
            if (GameCanvas.phase == 0 && !(Boolean) Phone.get("scriptRunning")) {
                return true;
            }
            try {
                Phone.press(Phone.FIRE);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return false;
        });
        assertNull(player());
        // Board, left to tab 4 (system), FIRE; left to the settings page; row 0 is music.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.hold(Phone.LEFT, "keyLeft");
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.LEFT, "keyLeft");
        Phone.press(Phone.FIRE);
        assertEquals((byte) 0, Phone.get("soundOn"));
        Player on = player();
        assertEquals(Player.STARTED, on.getState());
        Phone.press(Phone.FIRE);
        assertEquals((byte) 1, Phone.get("soundOn"));
        assertEquals(Player.PREFETCHED, on.getState());
        // Row 2 switches the role.
        Phone.hold(Phone.DOWN, "downHeld");
        Phone.hold(Phone.DOWN, "downHeld");
        Object hero = ((Object[]) Phone.get("heroes"))[0];
        for (int role : new int[] {1, 2, 0}) {
            Object picture = Phone.get(hero, "sceneImage");
            Phone.press(Phone.FIRE);
            assertEquals((byte) role, Phone.get("roleIndex"));
            assertNotSame(picture, Phone.get(hero, "sceneImage"));
        }
        // Music stays off.
        assertEquals(Player.PREFETCHED, player().getState());
    }
}
