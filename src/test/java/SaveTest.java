import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 21: saving in the bag's system tab to slots 1-3, and overwriting a used slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void startOnMap() throws Exception {
        toMap();
        openSystemTab();
    }

    @Test
    public void a_savesToSlotsOneToThreeAndListShowsRoleAndTime() throws Exception {
        GameCanvas game = (GameCanvas) Phone.current();
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(slot, game.systemCursor);
            save();
            assertEquals(1, store(slot).getNumRecords());
            assertEquals(game.roleIndex, ((byte[]) Phone.get("slotHeads"))[slot]);
            assertTrue(((String[]) Phone.get("slotDetails"))[slot].contains("月"));
            hold(Phone.DOWN, "downHeld");
        }
        assertEquals("no fourth slot", 0, game.systemCursor);
    }

    @Test
    public void b_overwriteReplacesRecordOne() throws Exception {
        byte[] first = store(0).getRecord(1);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // leave the tab, close the board
        walk(Phone.RIGHT, 300);
        openSystemTab();
        save();
        assertEquals(1, store(0).getNumRecords());
        assertFalse(Arrays.equals(first, store(0).getRecord(1)));
    }

    // --- helpers, also used by LoadTest ---

    static RecordStore store(int slot) {
        return ((GameData) Phone.get("gameData")).saveStores[slot];
    }

    // Paid start, new game, FIRE through the story and the opening script until the map is free.
    static void toMap() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 5000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("opening script", 60000, () -> {
            if (GameCanvas.phase == 0 && !GameCanvas.scriptRunning) {
                return true;
            }
            try {
                if (GameCanvas.phase == 0) {
                    Phone.press(Phone.FIRE);
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return false;
        });
        Phone.waitFor("dialog closed", 5000, () -> !((CursorAnimator) Phone.get("dialog")).active);
    }

    // Map: -7 opens the board, UP moves its cursor from entry 0 to 4, FIRE opens the bag there.
    static void openSystemTab() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        if ((byte) Phone.get("direction") != 4) {
            hold(Phone.UP, "keyUp");
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.phase);
    }

    // FIRE opens the confirm panel, DOWN picks its second row, FIRE arms, FIRE saves / loads.
    static void save() throws Exception {
        Phone.press(Phone.FIRE);
        hold(Phone.DOWN, "downHeld");
        Phone.press(Phone.FIRE, Phone.FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
    }

    // Arrow keys are read by the game loop: keep the key down until the loop has taken it.
    static void hold(int key, String flag) throws Exception {
        display().keyPressed(key);
        Phone.idle();
        Phone.waitFor(flag + " taken", 5000, () -> !(boolean) Phone.get(flag));
        display().keyReleased(key);
        Phone.idle();
    }

    static void walk(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Phone.idle();
    }
}
