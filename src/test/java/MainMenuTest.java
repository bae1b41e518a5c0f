/*
 * Drives a paid start through the music prompt (phase 5), the title (8) and the main menu (9),
 * into help (13) and about (12) and back, then picks exit and waits for the MIDlet to end. Each
 * step waits on the static phase or on a byte field of the canvas read by reflection, so the test
 * follows the game loop's own timing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 2 (paid), 3, 4 and 5: any key opens the main menu; about, help and exit. */
public class MainMenuTest {
    @Test
    public void menuAboutHelpAndExit() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        // SOFT_RIGHT answers the music prompt, as in the other tests' music-off start.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.DOWN);
        Phone.waitFor("main menu", 5000, () -> GameCanvas.phase == 9);

        // five rows: up from the first wraps to the last (help), left goes back to about
        Phone.hold(Phone.UP, "keyUp");
        // selectedIndex is a byte field, so the boxed Byte is cast before comparing; 4 is the last
        // of the five rows.
        Phone.waitFor("help row", 2000, () -> (byte) Phone.get("selectedIndex") == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("help", 2000, () -> GameCanvas.phase == 13);
        Phone.hold(Phone.RIGHT, "keyRight");
        Phone.waitFor("second help page", 2000, () -> (byte) Phone.get("itemCursor") == 1);
        Phone.hold(Phone.LEFT, "keyLeft");
        Phone.waitFor("first help page", 2000, () -> (byte) Phone.get("itemCursor") == 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menu again", 2000, () -> GameCanvas.phase == 9);

        // From help (row 4) LEFT moves to about (row 3).
        Phone.hold(Phone.LEFT, "keyLeft");
        Phone.waitFor("about row", 2000, () -> (byte) Phone.get("selectedIndex") == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("about", 2000, () -> GameCanvas.phase == 12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menu again", 2000, () -> GameCanvas.phase == 9);

        // From about (row 3) UP moves to exit (row 2); the phase is checked before FIRE ends the
        // MIDlet.
        Phone.hold(Phone.UP, "keyUp");
        Phone.waitFor("exit row", 2000, () -> (byte) Phone.get("selectedIndex") == 2);
        assertEquals(9, GameCanvas.phase);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, Phone::ended);
    }
}
