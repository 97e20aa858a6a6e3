package app.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Main;

/**
 * Static holder for the MIDlet, the queued screens and the startup and shutdown flags; the single
 * instance only carries start() and startMain().
 */
public class ScreenManager {

    // -------------------------------------------------------------------------
    // Static fields
    // -------------------------------------------------------------------------

    public static MIDlet  midlet;
    public static int     checksum     = 4739;
    public static GameState rootState;
    private static Stack  screenStack  = new Stack();
    public static ScreenManager instance = new ScreenManager();

    public static boolean started = false;
    public static boolean exited  = false;

    private static Displayable currentDisplayable;
    private static int          suspendDepth;
    private static boolean      displayed;

    // Shared scratch buffer used by skipFully
    private static byte[] buffer = new byte[32];

    // True when running on a Sony Ericsson device (needed in openUrl)
    private static boolean sonyEricsson;

    // -------------------------------------------------------------------------
    // Static initializer — detect platform, build Base64 reverse-lookup table
    // -------------------------------------------------------------------------

    static {
        String platform = System.getProperty("microedition.platform");
        // Checked once at class load. When set, openUrl exits the MIDlet after every platform
        // request.
        if (platform != null && platform.startsWith("SonyEricsson")) {
            sonyEricsson = true;
        }
    }

    // Base64 alphabet
    public static final char[] base64Chars = new char[64];
    /**
     * Indexed by char code, so 128 entries cover all of ASCII. A character above 127 must be
     * range-checked before lookup.
     */
    public static final byte[] base64Reverse = new byte[128];

    static {
        int index = 0;
        char c;
        for (c = 'A'; c <= 'Z'; c++) base64Chars[index++] = c;
        for (c = 'a'; c <= 'z'; c++) base64Chars[index++] = c;
        for (c = '0'; c <= '9'; c++) base64Chars[index++] = c;
        base64Chars[index++] = '+';
        base64Chars[index++] = '/';

        // Build reverse-lookup: table[char] = 6-bit value, -1 for invalid chars
        for (int i = 0; i < base64Reverse.length; i++) base64Reverse[i] = -1;
        // Runs after the -1 fill, so only the 64 alphabet characters get a value in 0..63, e.g.
        // 'A' → 0, 'a' → 26, '+' → 62.
        for (int i = 0; i < 64; i++) base64Reverse[base64Chars[i]] = (byte) i;
    }

    // -------------------------------------------------------------------------
    // Game lifecycle
    // -------------------------------------------------------------------------

    /** First startup step, called from start(). */
    public static void initGame() {
        GameScreen.prepareResources();
    }

    /** Second startup step, called from start(). */
    public static void loadGame() {
        GameScreen.showGame();
    }

    /** Shutdown, run at most once after the game has started. */
    public static synchronized void exit() {
        // destroyApp calls this directly and again from a new thread. Being synchronized and
        // checking the exited flag keeps GameScreen.shutdown to one run, and never before start().
        if (!started || exited) return;
        exited = true;
        GameScreen.shutdown();
    }

    // -------------------------------------------------------------------------
    // Display helpers
    // -------------------------------------------------------------------------

    /** Show a screen, optionally queuing it if a suspension is active. */
    public static void showScreen(Display display, Displayable displayable) {
        displayed = true;
        // While suspended the screen is only queued for popScreen to show later. displayed is set
        // in both cases.
        if (suspendDepth == 0) {
            currentDisplayable = displayable;
            Display.getDisplay(midlet).setCurrent(displayable);
        } else {
            screenStack.push(displayable);
        }
    }

    /** Reset the stack and clear the current displayable. */
    public static void reset() {
        // Drops every queued screen without showing any of them. The display keeps whatever it
        // currently shows.
        suspendDepth = 0;
        currentDisplayable = null;
        screenStack.removeAllElements();
    }

    /** Restore the previously queued screen. */
    public static void popScreen() {
        Display display = Display.getDisplay(midlet);
        currentDisplayable = null;
        // An empty stack leaves currentDisplayable null and only lowers the suspension depth.
        if (!screenStack.empty()) {
            currentDisplayable = (Displayable) screenStack.pop();
            // An Alert is shown over the entry beneath it, so this consumes two entries. Every
            // queued Alert needs a screen under it.
            if (currentDisplayable instanceof Alert) {
                Alert alert = (Alert) currentDisplayable;
                currentDisplayable = (Displayable) screenStack.pop();
                display.setCurrent(alert, currentDisplayable);
            } else {
                display.setCurrent(currentDisplayable);
            }
        }
        // Never goes below zero, so extra pops leave the depth at 0.
        if (suspendDepth > 0) suspendDepth--;
    }

    /**
     * Attempt to enter full-screen mode; skipped on the Nokia 6600.
     * Returns true if the call succeeded.
     */
    public static boolean enableFullScreen(Canvas canvas) {
        String platform = System.getProperty("microedition.platform");
        // Returning false here leaves the canvas in normal mode on that model.
        if (platform != null && platform.indexOf("Nokia6600") != -1) {
            return false;
        }
        // Catching Throwable also covers errors, such as the method being absent on the device,
        // not just exceptions.
        try {
            canvas.setFullScreenMode(true);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Open a URL through the MIDlet platform request mechanism. */
    public static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled. With the platform flag set, it exits regardless.
            if (midlet.platformRequest(url) || sonyEricsson) {
                midlet.notifyDestroyed();
            }
            // True means the request was accepted, whether or not the MIDlet exited. False only
            // when the call threw.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Show a modal error alert. */
    public static void showError(String message, Throwable cause) {
        Alert alert = new Alert("error", message, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
        alert.setTimeout(-2);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /** Open a DataInputStream over a ByteArrayInputStream slice. */
    public static DataInputStream openDataStream(byte[] bytes, int offset, int length) {
        // Only bytes[offset .. offset+length) are readable, even if the array is longer.
        return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
    }

    // -------------------------------------------------------------------------
    // Instance methods
    // -------------------------------------------------------------------------

    /** Called from Main.startApp(); initialises the game only once. */
    public void start() {
        // startApp can run again after a pause. The flag limits initGame and loadGame to the first
        // call, in that order.
        if (!started) {
            started = true;
            initGame();
            loadGame();
        }
    }

    /** Hands off to the Main MIDlet's game-start path. */
    public void startMain() {
        ((Main) midlet).startOnce();
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    /** Skip exactly {@code totalBytes} bytes from a DataInput, refilling a buffer. */
    public static final void skipFully(DataInput input, int totalBytes) throws IOException {
        // A zero or negative count skips nothing. readFully throws EOFException if the input ends
        // before totalBytes are read.
        int remaining = totalBytes;
        while (remaining > 0) {
            int chunk = Math.min(remaining, buffer.length);
            // Data lands in the shared 32-byte buffer and is discarded; e.g. 70 bytes are read as
            // 32, 32, 6.
            input.readFully(buffer, 0, chunk);
            remaining -= chunk;
        }
    }
}
