/*
 * Runs the game inside MicroEmulator for the tests and gives them reflective access to GameCanvas.
 * The constructor takes the Common object of a Headless emulator and sets it up once. start then
 * loads the MIDlet, and after that every get, set, call, tile or intOf by name goes to that
 * start's GameCanvas class. Keys go in through the display access, just like the host's own key
 * events. waitFor polls any condition until it holds or 30 seconds pass.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet in MicroEmulator's headless device, as Headless --rms memory does, sends
 * keys the way the host does, and reads the game's statics from the classes the MIDlet class
 * loader made. Each start makes a new class loader, so its static game state is fresh.
 */
public class GameHarness {
    /**
     * MIDP key codes for arrows, select and soft keys, the same ones InputHandler maps. Digit keys
     * are sent as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Common common;
    private Class<?> canvas;

    public GameHarness() throws Exception {
        // Headless keeps its Common in a private field; reading it lets the harness set up and
        // start MIDlets itself.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        common = (Common) f.get(new Headless());
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("Shrek2a");
        // The arguments are the ones a command line would give: memory records, then the MIDlet
        // class name.
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts (or, after stop, restarts) the MIDlet; the memory record store is kept. */
    public GameHarness start() throws Exception {
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // Waits until GameCanvas's static instance is set, so later reads find a live canvas.
        waitFor("the canvas", () -> get("instance") != null);
        return this;
    }

    public void stop() throws Exception {
        Object instance = get("instance");
        // The loop thread is taken before quit so it can be joined afterwards. The join waits at
        // most five seconds and does not fail if the loop is still running.
        Thread thread = (Thread) instance.getClass().getField("thread").get(instance);
        call("quit", instance);
        if (thread != null) {
            thread.join(5000);
        }
    }

    /** Ends the MIDlet and starts it again, as a player would; saved records stay. */
    public GameHarness restart() throws Exception {
        stop();
        return toMenu();
    }

    /** Starts and waits for the main menu. */
    public GameHarness toMenu() throws Exception {
        start();
        awaitMenu("the main menu", 0);
        return this;
    }

    /** Waits until the menu of the given kind is shown (0 main, 1 pause, 2 exit, 3 new game). */
    public void awaitMenu(String what, int kind) throws Exception {
        waitFor(what, () -> intOf("gameState") == 2 && intOf("menuKind") == kind);
    }

    //--------------------------------------------------------------------------------

    public void press(int key) throws Exception {
        // The key stays down for 30 ms, then 120 ms pass before the next press can start.
        hold(key, 30);
        Thread.sleep(120);
    }

    public void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Taps a direction steps times, each time waiting until the hero has reached a new tile. */
    public void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Final copies of the start tile for the lambda. A step counts once the tile has
            // changed and the hero's state is no longer 3.
            final int x = heroX();
            final int y = heroY();
            press(key);
            waitFor("a step", () -> (heroX() != x || heroY() != y) && intOf(hero(), "state") != 3);
        }
    }

    /** Waits until play runs with no script pending and the hero idle. */
    public void idle() throws Exception {
        waitFor("play", () -> intOf("gameState") == 6 && intOf("actionTop") < 0 && intOf(hero(), "state") < 3);
    }

    /** From the main menu, goes to a level the way Continue goes to the hub, and waits for play. */
    public void enter(int level) throws Exception {
        set("currentLevel", level);
        call("setState", 3);
        waitFor("level " + level, () -> intOf("currentLevel") == level && intOf("gameState") == 6);
        idle();
    }

    /** Puts the hero on a tile, facing down, while play waits for input. */
    public void place(int x, int y) throws Exception {
        // Direction 2 is passed as the third argument; the 200 ms sleep lets the loop run some
        // ticks after the move before the test goes on.
        hero().getClass().getMethod("place", int.class, int.class, int.class).invoke(hero(), x, y, 2);
        Thread.sleep(200);
    }

    //--------------------------------------------------------------------------------

    public Object get(String name) throws Exception {
        return get(canvas, null, name);
    }

    public Object get(Object target, String name) throws Exception {
        // Looks the field up on the object's own runtime class, so an instance field of the hero
        // or the panel can be read.
        return get(target.getClass(), target, name);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, private ones included,
        // and not inherited ones. A wrong name throws NoSuchFieldException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, null, name, value);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public int intOf(String name) throws Exception {
        // Field.get boxes primitives; the cast to Number lets byte, short, int and long fields all
        // read as int.
        return ((Number) get(name)).intValue();
    }

    public int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public Object hero() throws Exception {
        return get("player");
    }

    public int heroX() throws Exception {
        return intOf(hero(), "tileX");
    }

    public int heroY() throws Exception {
        return intOf(hero(), "tileY");
    }

    /** Calls a static GameCanvas method (or an instance one, given the object first). */
    public Object call(String name, Object... args) throws Exception {
        Object target = null;
        // A GameCanvas object in first place becomes the receiver; otherwise the target stays null
        // and the method is called as a static.
        if (args.length > 0 && args[0] != null && args[0].getClass() == canvas) {
            target = args[0];
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            args = rest;
        }
        for (Method m : canvas.getDeclaredMethods()) {
            // Methods match by name and argument count only, and the first match wins.
            // Method.invoke unboxes Integer arguments for int parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int tile(int x, int y) throws Exception {
        // getTile's result is read as a Number, like the field readers.
        return ((Number) call("getTile", x, y)).intValue();
    }

    //--------------------------------------------------------------------------------

    public interface Check {
        /**
         * throws Exception lets the lambdas use the reflective readers directly.
         */
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        // The deadline is 30 seconds from now, and the check runs every 20 ms. On timeout the
        // message includes gameState, to show where the game was stuck.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + get("gameState") + ")");
            }
            Thread.sleep(20);
        }
    }
}
