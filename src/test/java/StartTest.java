import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** Job 1: the canvas opens at the music prompt; -6 turns the music on (the menu track plays) and leads to the title. */
public class StartTest {
    @Test
    public void startShowsMusicPromptThenTitle() throws Exception {
        Phone.start(LegendMidlet.class);
        assertTrue(Phone.current() instanceof GameCanvas);
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        assertEquals((byte) 0, Phone.get("soundOn"));
        assertEquals(Player.STARTED, ((Player) Phone.get(Phone.get("soundPlayer"), "player")).getState());
    }
}
