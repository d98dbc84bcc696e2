import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet once in MicroEmulator (headless), presses keys the way
 * the emulator's keypad does and reads which screen (state) the canvas shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--resizableDevice", "320", "240", "Fighter"});
        }
        long end = System.currentTimeMillis() + 20000;
        while (canvas() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        try {
            return display().getCurrent();
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(String name) throws Exception {
        return field(canvas(), name);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(String name, Object value) throws Exception {
        setField(canvas(), name, value);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Calls one of the canvas's own methods, found by its name and number of arguments. */
    static Object call(String name, Object[] args) throws Exception {
        Method[] methods = canvas().getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Draws with one of the canvas's paint methods into an image of the screen; its pixels. */
    static int[] draw(String method) throws Exception {
        Class image = canvas().getClass().getClassLoader().loadClass("javax.microedition.lcdui.Image");
        Object screen = image.getMethod("createImage", new Class[]{int.class, int.class}).invoke(null, new Object[]{Integer.valueOf(320), Integer.valueOf(240)});
        call(method, new Object[]{image.getMethod("getGraphics", new Class[0]).invoke(screen, new Object[0])});
        int[] pixels = new int[320 * 240];
        image.getMethod("getRGB", new Class[]{int[].class, int.class, int.class, int.class, int.class, int.class, int.class})
                .invoke(screen, new Object[]{pixels, Integer.valueOf(0), Integer.valueOf(320), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(320), Integer.valueOf(240)});
        return pixels;
    }

    /** A script command as the chapter loader gives it: its tokens, the opcode first. */
    static Object command(String[] tokens) throws Exception {
        Class list = canvas().getClass().getClassLoader().loadClass("LineList");
        Object command = list.newInstance();
        for (int i = 0; i < tokens.length; i++) {
            list.getMethod("add", new Class[]{Object.class}).invoke(command, new Object[]{tokens[i]});
        }
        return command;
    }

    /** Runs script commands the way a scene's setup steps a script: until it ends. */
    static void runScript(String[][] lines) throws Exception {
        Object script = command(new String[0]);
        for (int i = 0; i < lines.length; i++) {
            script.getClass().getMethod("add", new Class[]{Object.class}).invoke(script, new Object[]{command(lines[i])});
        }
        set("scriptLines", script);
        set("scriptLine", Integer.valueOf(0));
        set("scriptMode", Integer.valueOf(3));
        while (((Integer) get("scriptMode")).intValue() != 5) {
            call("stepScript", new Object[0]);
        }
    }

    /** Sets the billing stand-in's answer, in the game's own class loader. */
    static void setPaid(boolean paid) throws Exception {
        Object session = canvas().getClass().getClassLoader().loadClass("BattleSessions").getMethod("current").invoke(null);
        session.getClass().getMethod("setPaid", new Class[]{boolean.class}).invoke(session, new Object[]{Boolean.valueOf(paid)});
    }

    /** Mode select from the main menu, past the tutorial question (no). */
    static void toModeSelect() throws Exception {
        press(FIRE);
        waitFor(28, 10000);
        press(RIGHT_SOFT);
        waitFor(22, 10000);
        Thread.sleep(1500);
    }

    /** Versus from the main menu, at the AI level (0 to 2), to the player's fighter select. */
    static void toFighterSelect(int level) throws Exception {
        toModeSelect();
        press(FIRE);
        waitFor(34, 10000);
        Thread.sleep(1500);
        // The cursor starts on the entry that mode select had (versus: the second).
        for (int i = 0; i < 3 && ((Integer) get("heroIndex")).intValue() != level; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(23, 10000);
        Thread.sleep(1500);
    }

    /** Versus from the main menu: the AI level (0 to 2) and two picks. */
    static void toVersusFight(int level) throws Exception {
        toFighterSelect(level);
        press(FIRE);
        Thread.sleep(1500);
        press(FIRE);
        waitFor(3, 20000);
    }

    /** Story from the main menu: the first entry of mode select. */
    static void toStory() throws Exception {
        toModeSelect();
        press(LEFT);
        press(FIRE);
    }

    /**
     * The story's first entry: its purchase, paid, and the first fighter; true when the fight
     * shows.
     */
    static boolean buyStory() throws Exception {
        toStory();
        if (!waitFor(36, 10000) || !waitFor(42, 20000)) {
            return false;
        }
        press(FIRE);
        waitFor(25, 10000);
        Thread.sleep(1500);
        press(FIRE);
        return waitFor(3, 30000);
    }

    /** Attacks (select) and the skill on key 8 ('b', once it has stock) while the fight runs. */
    static void fight() throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (state() == 3 && System.currentTimeMillis() < end) {
            press(FIRE);
            press('b');
        }
    }

    /** Runs the fight's time out, each round, until the fight leaves the screen. */
    static void endOnTime() throws Exception {
        for (int i = 0; i < 300 && state() == 3; i++) {
            set("timeLeft", Integer.valueOf(0));
            Thread.sleep(200);
        }
    }

    /**
     * From the start, with the billing stand-in set to paid, ends the trial fight on time;
     * true when the success screen leads back to the main menu.
     */
    static boolean buyFullVersion() throws Exception {
        toMainMenu();
        setPaid(true);
        toVersusFight(1);
        endOnTime();
        if (!waitFor(42, 30000)) {
            return false;
        }
        press(FIRE);
        return waitFor(2, 10000);
    }

    /** The main menu, past the logo, the volume screen (music on), the opening and the cover. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(1, 20000);
        press(FIRE);
        waitFor(16, 30000);
        Thread.sleep(2000);
        press(FIRE);
        waitFor(2, 10000);
    }

    static int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    /** Presses and releases a key, then gives the game loop a few frames. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(60);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    /** Waits until the canvas shows the state; false if it does not within the time. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
