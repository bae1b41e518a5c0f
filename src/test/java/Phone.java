import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless emulator in this JVM (system class loader,
 * record stores in memory) and presses its keys the way the emulator does.
 */
public final class Phone {
    // MIDP key codes of the emulator's default phone (Canvas.getKeyCode gives the same).
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // The MIDlet of the last start().
    public static MIDlet midlet;

    // Records to put in the next start()'s record stores, by store name.
    private static final Map<String, List<byte[]>> stores = new LinkedHashMap<>();

    private Phone() {
    }

    // Queues records for store `name` (record ids 1, 2, ...); written when the next start() runs.
    public static void store(String name, byte[]... records) {
        stores.computeIfAbsent(name, k -> new ArrayList<>()).addAll(List.of(records));
    }

    // Starts LegendMidlet paid: record 1 of "pay_pl" is registered, payStep 4 (test code only).
    public static void startPaid() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeByte(4);
        store("pay_pl", bytes.toByteArray());
        start(LegendMidlet.class);
    }

    // Starts a fresh emulator with the MIDlet and returns once its first Displayable is current.
    public static MIDlet start(Class<? extends MIDlet> midletClass) throws Exception {
        Logger.setLocationEnabled(false);
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> args = new ArrayList<>(List.of("--appclassloader", "system", "--rms", "memory", midletClass.getName()));
        emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // initParams made a new, empty in-memory record store manager: fill it before the MIDlet runs.
        for (Map.Entry<String, List<byte[]>> e : stores.entrySet()) {
            RecordStore rs = emulator.getRecordStoreManager().openRecordStore(e.getKey(), true);
            for (byte[] r : e.getValue()) {
                rs.addRecord(r, 0, r.length);
            }
            rs.closeRecordStore();
        }
        stores.clear();
        // startApp runs on its own thread, so a MIDlet that blocks there does not block the test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread starter = new Thread(() -> emulator.initMIDlet(true), "phone-start");
        starter.setDaemon(true);
        starter.start();
        midlet = null;
        waitFor("the MIDlet to show a Displayable", 10000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != before && midletClass.isInstance(m) && display(m) != null && display(m).getCurrent() != null) {
                midlet = m;
            }
            return midlet != null;
        });
        return midlet;
    }

    private static DisplayAccess display(MIDlet m) {
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        return access == null ? null : access.getDisplayAccess();
    }

    // The Displayable the MIDlet has made current.
    public static Displayable current() {
        return display(midlet).getCurrent();
    }

    // True once the MIDlet has called notifyDestroyed (the emulator dropped its context).
    public static boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    // Presses and releases a key on the current Displayable; returns after both events were handled.
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess d = display(midlet);
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        idle();
    }

    // Holds an arrow down (the map walks while it is held) until the condition holds, then releases it.
    public static void walkUntil(int keyCode, String what, BooleanSupplier until) throws InterruptedException {
        DisplayAccess d = display(midlet);
        d.keyPressed(keyCode);
        try {
            waitFor(what, 10000, until);
        } finally {
            d.keyReleased(keyCode);
            idle();
        }
    }

    // Presses the keys one after the other.
    public static void press(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) {
            press(k);
        }
    }

    // Waits until the emulator's event thread has handled every event queued so far
    // (an ended MIDlet's display drops the call, so that ends the wait too).
    public static void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        try {
            Display.getDisplay(midlet).callSerially(done::countDown);
        } catch (NullPointerException e) {
            // the key ended the MIDlet: its display is gone
        }
        waitFor("the event thread", 10000, () -> done.getCount() == 0 || ended());
    }

    // A field of the current Displayable (static or not, any access), read by reflection.
    public static Object get(String name) {
        return get(current(), name);
    }

    // Holds a key until the game loop has taken the flag keyPressed set (flag: a boolean field
    // of the canvas, e.g. "keyLeft"), then releases it; the loop reads arrows from such flags.
    public static void hold(int keyCode, String flag) throws InterruptedException {
        DisplayAccess d = display(midlet);
        d.keyPressed(keyCode);
        idle();
        waitFor(flag + " taken", 5000, () -> !(Boolean) get(flag));
        d.keyReleased(keyCode);
        idle();
    }

    // A field of any object (any access), read by reflection.
    public static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Polls the condition every 10 ms; fails the test if it does not hold within timeoutMs.
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
