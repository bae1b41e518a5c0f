/*
 * Checks the unpaid game: with music declined, keys on the title neither leave phase 8 nor start
 * payment or registration, and the right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2 unpaid: the activation prompt stays, -6 sends nothing that succeeds, -7 ends the MIDlet. */
public class TitleGateTest {
    @Test
    public void unpaidTitleStaysAndRightSoftKeyExits() throws Exception {
        Phone.start(LegendMidlet.class);
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        // None of these keys may leave the title or move payStep within the next half second.
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE, Phone.DOWN);
        Thread.sleep(500);
        assertEquals(8, GameCanvas.phase);
        assertEquals(0, InputHandler.payStep);
        assertEquals(false, Phone.get("registered"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to end", 5000, Phone::ended);
    }
}
