import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: plays LegendMidlet with the phone keys the way a player does (a new game, the
 * opening scene, walking, battle commands). Fields are read with Phone.get.
 */
final class Play {
    private Play() {
    }

    // Keys the run loop reads as held (walking, battle menu rows) must stay down for a few frames.
    static void hold(int key, long ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(ms);
        d.keyReleased(key);
        Phone.idle();
    }

    // Sets a field of the canvas, for a test's fixture (a worn-down party, a fixed dice).
    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Phone.current(), value);
    }

    static int menuState() {
        return (Integer) Phone.get("menuState");
    }

    static Hero hero(int i) {
        return ((Hero[]) Phone.get("heroes"))[i];
    }

    static Enemy enemy(int i) {
        return ((Enemy[]) Phone.get("enemies"))[i];
    }

    static int mapX() {
        return hero(0).sprite.getX() + (Integer) Phone.get("cameraX");
    }

    static int mapY() {
        return hero(0).sprite.getY() + (Integer) Phone.get("cameraY");
    }

    static boolean scriptRunning() {
        return GameCanvas.scriptRunning || ((CursorAnimator) Phone.get("dialog")).active;
    }

    // Paid start, music off, main menu "new game", story scroll, then FIRE through the opening
    // script of scene 2.
    static void newGame() throws Exception {
        Phone.startPaid();
        Phone.waitFor("music prompt", 10000, () -> GameCanvas.phase == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("title", 10000, () -> GameCanvas.phase == 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("map of scene 2", 60000, () -> GameCanvas.phase == 0 && GameCanvas.mode == 2);
        fireThroughScript();
    }

    // Presses FIRE until the running script has ended and no dialog is open.
    static void fireThroughScript() throws Exception {
        for (int i = 0; i < 200 && (scriptRunning() || (Integer) Phone.get("slideWidth") > 0); i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(250);
        }
        Phone.waitFor("the script to end", 10000, () -> !scriptRunning());
    }

    // New game, talk to the village chief, take the east exit into the forest (scene 7), watch
    // its opening script and come back to the forest.
    static void toForest() throws Exception {
        newGame();
        hold(Phone.RIGHT, 400);
        hold(Phone.UP, 120);
        Phone.press(Phone.FIRE);
        fireThroughScript();
        for (int i = 0; i < 20 && GameCanvas.mode != 7; i++) {
            hold(Phone.RIGHT, 400);
        }
        Phone.waitFor("the forest", 10000, () -> GameCanvas.mode == 7 && GameCanvas.phase == 0);
        fireThroughScript();
        // 拉姆's opening script walks the hero back to the village; after the hunter the forest's
        // plot waits for 拉姆, so the second visit runs no script.
        Phone.waitFor("the village", 10000, () -> GameCanvas.mode == 2 && GameCanvas.phase == 0);
        Phone.walkUntil(Phone.LEFT, "the hunter's column", () -> mapX() <= 240);
        Phone.walkUntil(Phone.DOWN, "the hunter's row", () -> mapY() >= 296);
        hold(Phone.DOWN, 300);
        Phone.press(Phone.FIRE); // 猎人's script gives the rabbit meat; then the exits open
        fireThroughScript();
        Phone.walkUntil(Phone.UP, "the exit row", () -> mapY() <= 224);
        Phone.walkUntil(Phone.RIGHT, "the forest again", () -> GameCanvas.mode == 7);
        Phone.waitFor("the forest again", 10000, () -> GameCanvas.mode == 7 && GameCanvas.phase == 0);
    }

    // Walks back and forth until a random battle has faded in and waits for the command menu.
    static void walkIntoBattle() throws Exception {
        for (int i = 0; i < 60 && GameCanvas.phase != 1; i++) {
            hold(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, 300);
        }
        Phone.waitFor("the command menu", 20000, () -> GameCanvas.phase == 1 && menuState() == 9 && !(Boolean) Phone.get("fading"));
    }

    // At the command popup of the active hero, picks row 0 attack, 1 magic or 2 item. A menu
    // state 9 may last a single frame when no hero is left to command: false once the battle ended.
    static boolean command(int row) throws Exception {
        Phone.waitFor("the command popup", 60000, () -> menuState() == 11 || menuState() == 12 || menuState() == 9
                && (Integer) Phone.get("panelOffset") >= (Short) Phone.get("panelWidth"));
        if (menuState() != 9) {
            return false;
        }
        while ((Integer) Phone.get("popupRow") != row) {
            hold(Phone.DOWN, 80);
        }
        Phone.press(Phone.FIRE);
        return true;
    }

    // Every hero attacks the first enemy left until the battle is won (11) or lost (12).
    static void fightToEnd() throws Exception {
        while (command(0)) {
            Phone.waitFor("the target cursor", 5000, () -> menuState() == 4);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the command to close", 5000, () -> menuState() != 4);
        }
    }

    // Walks hero 0 to the map point (x first, then y; steps are 4 px, so the point must lie on
    // the hero's 4-px grid); a battle on the way is won.
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0, stuck = 0; stuck < 5 && i < 300; i++) {
            if (GameCanvas.phase == 1 || (Boolean) Phone.get("fading")) {
                Phone.waitFor("the command menu", 20000, () -> menuState() == 9 && !(Boolean) Phone.get("fading"));
                fightToEnd();
                collectResult();
                continue;
            }
            int dx = x - mapX();
            int dy = y - mapY();
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                return;
            }
            int before = mapX() * 10000 + mapY();
            int d = Math.abs(dx) >= 4 ? dx : dy;
            int key = Math.abs(dx) >= 4 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            hold(key, Math.max(50, Math.min(400, Math.abs(d) * 8)));
            stuck = before == mapX() * 10000 + mapY() ? stuck + 1 : 0;
        }
        throw new AssertionError("blocked at " + mapX() + "," + mapY() + " on the way to " + x + "," + y);
    }

    // FIRE through the result panels until the map is back.
    static void collectResult() throws Exception {
        for (int i = 0; i < 100 && GameCanvas.phase == 1; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(200);
        }
        Phone.waitFor("the map", 10000, () -> GameCanvas.phase == 0 && !(Boolean) Phone.get("fading"));
    }
}
