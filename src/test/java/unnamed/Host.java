package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts unnamed.Main in MicroEmulator's headless host, in this JVM, and drives the running game:
 * keys through the host's DisplayAccess, state read from the host's GameScreen by reflection
 * (the host loads the game's classes in a class loader of its own).
 */
public abstract class Host {
    protected static DisplayAccess display;
    protected static Displayable game;

    @BeforeClass
    public static void startHost() throws Exception {
        // Static state survives between test classes, so the emulator starts once per JVM and
        // later classes reuse the running game.
        if (game != null) return;
        Headless.main(new String[] {"unnamed.Main"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("the game screen", () -> display.getCurrent() != null);
        game = display.getCurrent();
    }

    public interface Check { boolean ok() throws Exception; }

    /** Polls until the check holds, failing after 15 s. */
    protected static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, then waits until a frame of the game has read it (no key may be held). */
    protected static void tap(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        delivered();
        // This is the game's own array, not a copy. A frame zeroes an entry once it has read it,
        // so all zeros means the tap was consumed.
        byte[] keys = (byte[]) get("keyStates");
        waitFor("key " + key + " read", () -> {
            for (byte k : keys) if (k != 0) return false;
            return true;
        });
    }

    /** Taps a key and waits until the game's state is the one given. */
    protected static void tapTo(int key, int state) throws Exception {
        tap(key);
        waitFor("state " + state, () -> state() == state);
    }

    /** Waits until the host has handed the game the key events sent so far. */
    protected static void delivered() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs on the host's event thread after the key events already queued, so the
        // countdown marks them delivered.
        display.getDisplay().callSerially(done::countDown);
        if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("events not delivered");
    }

    protected static int state() throws Exception {
        return (Integer) get("state");
    }

    protected static Object get(String name) throws Exception {
        return get(game, name);
    }

    /** A field of an object, or, given a Class, a static field of it. */
    protected static Object get(Object target, String name) throws Exception {
        return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
    }

    protected static void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    /** Sets a field of an object, or, given a Class, a static field of it. */
    protected static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks the superclasses so inherited private fields are found. A subclass field hides a
        // same-named one above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the game (or, given a Class, a static one of a host class) by name. */
    protected static Object callOn(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only. With overloads of equal count, the one
                // found first wins, and getDeclaredMethods has no fixed order.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // An exception thrown by the method arrives wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static Object call(String name, Object... args) throws Exception {
        return callOn(game, name, args);
    }

    /** A class as the host loaded it. */
    protected static Class<?> hostClass(String name) throws Exception {
        // Loading through the test's own class loader would give separate classes whose statics
        // are not the running game's.
        return game.getClass().getClassLoader().loadClass(name);
    }

    /** The host's screen as ARGB pixels, row by row, {@link #SCREEN_W} wide. */
    protected static int[] screen() {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] pixels = new int[SCREEN_W * 112];
        // Reads 112 rows of 128 pixels from the top of the paintable area. The tests assume this
        // screen size throughout.
        device.getDisplayImage().getRGB(pixels, 0, SCREEN_W, 0, device.getDisplayPaintable().y, SCREEN_W, 112);
        return pixels;
    }

    protected static final int SCREEN_W = 128;

    /** Counts the pixels of a colour (RGB) in a band of rows of the screen. */
    protected static int count(int rgb, int fromY, int toY) {
        int[] pixels = screen();
        int n = 0;
        // Alpha is masked off so only RGB is compared. toY is exclusive and may be at most 112.
        for (int i = fromY * SCREEN_W; i < toY * SCREEN_W; i++) if ((pixels[i] & 0xffffff) == rgb) n++;
        return n;
    }

    /** Skips the splash and waits for the main menu. */
    protected static void toMainMenu() throws Exception {
        // Fire leaves the splash. State -2 is the main menu.
        tapTo(-5, -2);
    }

    /** From the main menu with no saved game: Play, the difficulty at that index, then character select. */
    protected static void newGame(int difficultyIndex) throws Exception {
        tap(-5);
        // Each down moves the difficulty highlight one place.
        for (int i = 0; i < difficultyIndex; i++) tap(-2);
        tapTo(-5, -4);
    }

    /** From the start to level 11 as the knight, at the difficulty of that index. */
    protected static void playLevelEleven(int difficultyIndex) throws Exception {
        toMainMenu();
        newGame(difficultyIndex);
        // Fire on character select with the default knight starts level 11 in play, state -1.
        tapTo(-5, -1);
    }

    /** Taps a character-select key and waits until the player has slid to the named type and stopped. */
    protected static void slideTo(int key, String type) throws Exception {
        Object player = get("player");
        tap(key);
        // The type changes before the slide ends, so the test also waits for the player's state to
        // return to 0.
        waitFor(type, () -> get(player, "type") == get(type) && intOf(player, "state") == 0);
    }

    /** In play: the pause menu's third item, back to the main menu. */
    protected static void quitToMainMenu() throws Exception {
        // 106 opens the pause menu, state -6. Two downs reach its third item.
        tapTo(106, -6);
        tap(-2);
        tap(-2);
        tapTo(-5, -2);
    }

    /** In play: '#', then '*' three times. */
    protected static void secret() throws Exception {
        // In play, this sequence ends the current level, as FinishTest relies on.
        tap('#');
        tap('*');
        tap('*');
        tap('*');
    }

    /**
     * Stops the game's loop, so a test can call the game's rules on its own thread. It waits for the
     * loop's first frame first: run() sets running, so a stop() before it would be undone.
     */
    protected static void stopLoop() throws Exception {
        waitFor("a first frame", () -> (Long) get("splashStart") != -1L);
        call("stop");
        byte[] keys = (byte[]) get("keyStates");
        do {
            // With the loop stopped, nothing clears keyStates. A 1 in entry 9 that survives 200 ms
            // shows no frame ran after stop(). It is rewritten because a last frame may still
            // clear it.
            keys[9] = 1;
            Thread.sleep(200);
        } while (keys[9] != 1);
    }

    protected static int intOf(Object target, String name) throws Exception {
        return (Integer) get(target, name);
    }
}
