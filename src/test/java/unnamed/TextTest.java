/*
 * Calls GameCanvasBase's text and resource code with the game loop stopped. drawWrappedText is
 * checked through lineCount, lineStarts and lineEnds, with expected heights in multiples of the
 * small font's height. loadLines and readLine are checked on UTF-16LE bytes that are put straight
 * into resourceCache, and loadResource and loadImage are checked for caching.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Word wrap, the UTF-16LE text format, and resource loading with its cache. */
public class TextTest extends Host {
    private Font font;
    private int line;

    @Before
    public void stopped() throws Exception {
        stopLoop();
        font = (Font) get(hostClass("unnamed.GameCanvasBase"), "smallFont");
        // Every expected height below is a multiple of this line height.
        line = font.getHeight();
        set("graphics", Image.createImage(128, 112).getGraphics());
        call("setFont", font);
    }

    /**
     * Sums the width of each character, so that a column can be sized to fit a given prefix
     * exactly.
     */
    private int width(String text) {
        int w = 0;
        for (char c : text.toCharArray()) w += font.charWidth(c);
        return w;
    }

    /** Wraps the text and returns its lines followed by the drawn height. */
    private String[] wrap(String text, int width, int maxHeight, int startLine, boolean drop) throws Exception {
        int height = (Integer) call("drawWrappedText", text, 0, 0, width, maxHeight, startLine, drop, 20);
        int count = (Integer) get("lineCount");
        int[] starts = (int[]) get("lineStarts");
        int[] ends = (int[]) get("lineEnds");
        String[] lines = new String[count + 1];
        // lineEnds holds the index of each line's last character, which is why one is added to it
        // here.
        for (int i = 0; i < count; i++) lines[i] = text.substring(starts[i], ends[i] + 1);
        // The height goes last, so that one array comparison checks both the lines and the height.
        lines[count] = Integer.toString(height);
        return lines;
    }

    @Test
    public void wrapBreaksAtSpacesCutsLongWordsAndFollowsNewlines() throws Exception {
        // The column fits "ab c" but not "ab cd", so the break falls at the space, and the space
        // is in neither line.
        assertArrayEquals("soft break", new String[] {"ab", "cd", "" + 2 * line}, wrap("ab cd", width("ab c"), 100, 0, false));
        assertArrayEquals("cut mid-word", new String[] {"abc", "def", "" + 2 * line}, wrap("abcdef", width("abc"), 100, 0, false));
        // Eight characters at three per line give 3, 3 and 2, which is three lines of height.
        assertArrayEquals("cut twice, after a call that left other break points", new String[] {"aaa", "aaa", "aa", "" + 3 * line}, wrap("aaaaaaaa", width("aaa"), 100, 0, false));
        assertArrayEquals("\\n", new String[] {"ab", "cd", "" + 2 * line}, wrap("ab\ncd", 120, 100, 0, false));
        assertArrayEquals("\\n second", new String[] {"a", "b", "" + 2 * line}, wrap("a\nb", 120, 100, 0, false));
    }

    @Test
    public void overflowIsNegatedOrDroppedAndNegativeStartCountsFromTheEnd() throws Exception {
        String five = "ab\ncd\nef\ngh\nij";
        // Allowing two and a half lines for five lines of text means overflow: the height comes
        // back negated, as two whole lines.
        String[] cut = wrap(five, 120, 2 * line + line / 2, 0, false);
        assertEquals("two whole lines fit", "" + -2 * line, cut[2]);
        // With drop set, the overflowing text returns 0 instead.
        String[] dropped = wrap(five, 120, 2 * line + line / 2, 0, true);
        assertEquals("dropped", "0", dropped[dropped.length - 1]);
        // A startLine of -1 still records all three lines, but the height covers only the last
        // one.
        String[] last = wrap("ab\ncd\nef", 120, 100, -1, false);
        assertEquals(4, last.length);
        assertEquals("only the last line is drawn", "" + line, last[3]);
    }

    @Test
    public void textFormatUnescapesAndSplitsOnCrLf() throws Exception {
        Hashtable<Object, Object> cache = (Hashtable<Object, Object>) get(hostClass("unnamed.GameCanvasBase"), "resourceCache");
        // The text starts with a BOM, uses CRLF between lines, and contains the escapes \n and \\,
        // which loadLines turns into a newline and a single backslash.
        cache.put("/format.txt", "\uFEFFa\\nb\r\nc\\\\d\r\ne".getBytes("UTF-16LE"));
        assertArrayEquals(new String[] {"a\nb", "c\\d", "e"}, (String[]) call("loadLines", "/format.txt"));
        StringBuffer flags = new StringBuffer("ab\r\n\r\ncd");
        // readLine consumes the first line and then skips the empty one, so "cd" is all that
        // remains in the buffer.
        assertEquals("ab", call("readLine", flags));
        assertEquals("blank lines skipped", "cd", flags.toString());
    }

    @Test
    public void resourcesAreCachedAndMissingOnesAreNot() throws Exception {
        Class<?> base = hostClass("unnamed.GameCanvasBase");
        Hashtable<?, ?> cache = (Hashtable<?, ?>) get(base, "resourceCache");
        // The cache is cleared so that the first load has to read the resource itself.
        cache.clear();
        byte[] text = (byte[]) callOn(base, "loadResource", "/text.txt");
        assertSame(text, callOn(base, "loadResource", "/text.txt"));
        // 0xff is the first byte of a UTF-16LE byte order mark.
        assertEquals((byte) 0xff, text[0]);
        assertNull(callOn(base, "loadResource", "/missing.txt"));
        assertFalse(cache.containsKey("/missing.txt"));
        assertNull(callOn(base, "loadResource", (Object) null));
        // Images are cached as well, so a second load returns the same object.
        assertSame(call("loadImage", "go"), call("loadImage", "go"));
        assertNull(call("loadImage", "missing"));
    }
}
