/*
 * Provides a base game canvas that tracks key presses in a byte array, draws word-wrapped shadowed
 * text, and keeps byte arrays or strings in record stores that each hold one record. keyPressed
 * and keyReleased update keyStates, and a '#' followed by '*' presses sets secretActivated.
 * drawWrappedText needs graphics assigned and setFont called first, since it reads the font and
 * line height that setFont stores. Resources are read from the class path once and kept in a
 * static cache shared by every instance.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvasBase extends Canvas implements Runnable {

    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Maps resource paths to loaded byte arrays. Nothing here removes entries, so a loaded
     * resource stays in memory.
     */
    public static final Hashtable resourceCache = new Hashtable();
    /**
     * Allocated elsewhere. The key handlers write indexes 0 to 9, so it needs at least 10 entries.
     * A press stores 3 and a release clears the 2 bit, leaving 1, which matches pressValue and
     * idleValue.
     */
    public byte[] keyStates;
    public byte pressValue = 3;
    public byte idleValue = 1;
    public Graphics graphics = null;
    public String[] textLines;
    /**
     * Set by drawWrappedText to the number of laid-out lines, or cut down to the last drawn line
     * when the text is truncated.
     */
    public int lineCount;
    public boolean secretActivated = false;
    private int starCount = 0;
    private Font font = null;
    private int lineHeight = 0;
    /**
     * Inclusive first and last character indexes of each laid-out line. Text needing more than 100
     * lines runs past the end of these arrays.
     */
    private final int[] lineStarts = new int[100];
    private final int[] lineEnds = new int[100];
    private static final Random random = new Random();
    /**
     * True after '#' until any key other than '*' is pressed. starCount counts the stars pressed
     * since then.
     */
    private boolean starPending = false;

    /**
     * Draws word-wrapped, shadowed text. Returns the drawn height, negated when
     * the text did not fit into maxHeight and was cut off.
     */
    public final int drawWrappedText(String text, int x, int y, int width,
                                     int maxHeight, int startLine, boolean dropOverflow, int anchor) {
        // Rules: setFont must run first, since font and lineHeight come from it. At most 100 lines
        // fit in lineStarts and lineEnds. A lineEnds entry of -2 means the line has no break point
        // yet.
        this.lineCount = 0;
        int currentPos = 0;
        this.lineStarts[0] = 0;
        this.lineEnds[0] = -2;
        int textLength;

        // Layout stops once the lines from startLine onward exceed maxHeight. A negative startLine
        // disables that check, because lines counted from the end need the whole text laid out.
        for (int currentLineWidth = 0; currentPos < (textLength = text.length())
                && ((this.lineCount - startLine) * this.lineHeight <= maxHeight || startLine < 0); ) {
            char currentChar = text.charAt(currentPos);
            int charWidth = this.font.charWidth(currentChar);
            // A space or newline marks the character before it as the current line's last, which
            // is its preferred break.
            if (currentChar == ' ' || currentChar == '\n') {
                this.lineEnds[this.lineCount] = currentPos - 1;
            }

            if (currentChar == '\n') {
                // An oversized width forces a break at the newline, and the next line then starts
                // just past it.
                charWidth = width + 1;
            }

            if (currentLineWidth + charWidth > width) {
                // When no space was seen, this makes a hard break. The current character is not
                // consumed, so it is measured again at width 0 as the first character of the new
                // line.
                if (this.lineEnds[this.lineCount] == -2) {
                    this.lineEnds[this.lineCount] = currentPos - 1;
                    this.lineStarts[++this.lineCount] = currentPos;
                    this.lineEnds[this.lineCount] = -2;
                } else {
                    ++this.lineCount;
                    // Restarts after the break point, skipping the space. With each character 1
                    // wide and width 3, "ab cd" breaks after the space, lineEnds[0] is 1, and the
                    // next line starts at 3, giving "ab" and "cd".
                    currentPos = this.lineStarts[this.lineCount] = this.lineEnds[this.lineCount - 1] + 2;
                    this.lineEnds[this.lineCount] = -2;
                }

                currentLineWidth = 0;
            } else {
                currentLineWidth += charWidth;
                ++currentPos;
            }
        }

        // Closes the unfinished last line. A text ending right at a break adds no empty line.
        if (currentPos > this.lineStarts[this.lineCount]) {
            this.lineEnds[this.lineCount++] = currentPos - 1;
        }

        if (startLine < 0) {
            startLine += this.lineCount;
        }

        int truncated = 0;
        if ((this.lineCount - startLine) * this.lineHeight > maxHeight) {
            if (dropOverflow) {
                return 0;
            }

            // Keeps only the lines that fit. With maxHeight 50 and lineHeight 12, 4 lines are
            // drawn and -48 is returned.
            this.lineCount = maxHeight / this.lineHeight + startLine;
            truncated = -1;
        }

        for (int lineIndex = startLine; lineIndex < this.lineCount; ++lineIndex) {
            int savedColor = this.graphics.getColor();
            // Draws a black copy offset by one pixel right and down, then the text in the caller's
            // colour on top.
            this.graphics.setColor(0);
            this.graphics.drawString(
                    text.substring(this.lineStarts[lineIndex], this.lineEnds[lineIndex] + 1),
                    x + 1,
                    1 + y + this.lineHeight * (lineIndex - startLine),
                    anchor
            );
            this.graphics.setColor(savedColor);
            this.graphics.drawString(
                    text.substring(this.lineStarts[lineIndex], this.lineEnds[lineIndex] + 1),
                    x,
                    y + this.lineHeight * (lineIndex - startLine),
                    anchor
            );
        }

        int totalHeight = (this.lineCount - startLine) * this.lineHeight;
        return truncated == -1 ? -totalHeight : totalHeight;
    }

    public static int nextRandom(int range) {
        // The remainder keeps the result below range in size. A range of 0 throws
        // ArithmeticException.
        return Math.abs(random.nextInt()) % range;
    }

    public final void setFont(Font font) {
        // graphics starts as null, so it must be assigned before this is called.
        this.graphics.setFont(font);
        this.font = font;
        this.lineHeight = font.getHeight();
    }

    public void keyPressed(int keyCode) {
        // Negative codes are the device's direction and select keys
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                this.keyStates[4] = 3;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                this.keyStates[3] = 3;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                this.keyStates[2] = 3;
                break;
            // Falls through, so 7 also sets index 1. Likewise 1 sets indexes 2 and 0, while 3 and
            // 9 set two indexes explicitly.
            case Canvas.KEY_NUM7:
                this.keyStates[2] = 3;
            case -2:
            case Canvas.KEY_NUM8:
                this.keyStates[1] = 3;
                break;
            case Canvas.KEY_NUM1:
                this.keyStates[2] = 3;
            case -1:
            case Canvas.KEY_NUM2:
                this.keyStates[0] = 3;
                break;
            case Canvas.KEY_STAR:
                this.keyStates[7] = 3;
                break;
            case Canvas.KEY_NUM0:
                this.keyStates[9] = 3;
                break;
            case Canvas.KEY_NUM3:
                this.keyStates[3] = 3;
                this.keyStates[0] = 3;
                break;
            case Canvas.KEY_NUM9:
                this.keyStates[3] = 3;
                this.keyStates[1] = 3;
                break;
            // Codes 105 and 106 map to indexes 5 and 6.
            case 105:
                this.keyStates[5] = 3;
                break;
            case 106:
                this.keyStates[6] = 3;
                break;
            default:
                break;
        }

        // '#' followed by three '*' presses activates the secret
        if (keyCode == Canvas.KEY_POUND) {
            this.starPending = true;
            this.starCount = 0;
            return;
        }

        // '*' also set keyStates[7] above. The third star after '#' sets the flag, and later stars
        // leave it set.
        if (this.starPending && keyCode == Canvas.KEY_STAR) {
            ++this.starCount;
            if (this.starCount == 3) {
                this.secretActivated = true;
            }
        } else {
            this.starPending = false;
        }
    }

    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // Clears only the 2 bit, so a pressed value of 3 becomes 1.
                this.keyStates[4] &= ~2;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                this.keyStates[3] &= ~2;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                this.keyStates[2] &= ~2;
                break;
            case Canvas.KEY_NUM7:
                this.keyStates[2] &= ~2;
            case -2:
            case Canvas.KEY_NUM8:
                this.keyStates[1] &= ~2;
                break;
            case Canvas.KEY_NUM1:
                this.keyStates[2] &= ~2;
            case -1:
            case Canvas.KEY_NUM2:
                this.keyStates[0] &= ~2;
                break;
            case Canvas.KEY_POUND:
                this.keyStates[8] &= ~2;
                break;
            case Canvas.KEY_STAR:
                this.keyStates[7] &= ~2;
                break;
            case Canvas.KEY_NUM0:
                this.keyStates[9] &= ~2;
                break;
            case Canvas.KEY_NUM3:
                this.keyStates[3] &= ~2;
                this.keyStates[0] &= ~2;
                break;
            case Canvas.KEY_NUM9:
                this.keyStates[3] &= ~2;
                this.keyStates[1] &= ~2;
                break;
            case 105:
                this.keyStates[5] &= ~2;
                break;
            case 106:
                this.keyStates[6] &= ~2;
                break;
            default:
                break;
        }

    }

    public void paint(Graphics g) {
    }

    public void run() {
    }

    public final byte[] readRecord(String name) {
        if (!recordExists(name)) {
            // Returns null when no store has this name, and also when opening or reading it fails.
            return null;
        } else {
            byte[] data = null;
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore(name, false);
                // Each store holds a single record. writeRecord adds it to a new store and
                // replaces it after that, so the data is always record 1.
                data = rs.getRecord(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            closeStore(rs);
            return data;
        }
    }

    public final void writeRecord(String name, byte[] data) {
        RecordStore rs = null;

        // The record is replaced in place, so a failed write leaves the old data. A new store gets
        // this record as id 1.
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        closeStore(rs);
    }

    private static void closeStore(RecordStore rs) {
        try {
            // getName throws when rs is null or not open. In that case the close is skipped and
            // the exception is printed.
            rs.getName();
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final void deleteRecord(String name) {
        if (recordExists(name)) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public final String readString(String name) {
        byte[] data = readRecord(name);
        // A missing store gives an empty string. Both directions use the platform default
        // character encoding.
        return data == null ? "" : new String(data);
    }

    public final void writeString(String name, String value) {
        writeRecord(name, value.getBytes());
    }

    private static boolean recordExists(String name) {
        String[] records = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite owns no stores.
        if (records == null) {
            return false;
        } else {
            for (int i = 0; i < records.length; ++i) {
                if (records[i].equals(name)) {
                    return true;
                }
            }

            return false;
        }
    }

    public static byte[] loadResource(String path) {
        try {
            if (path == null) {
                return null;
            }

            // Hits return the same cached array instance, not a copy.
            if (resourceCache.containsKey(path)) {
                return (byte[]) resourceCache.get(path);
            }

            // Probe the size by skipping; large resources are measured by reading them fully
            InputStream probeStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (probeStream == null) {
                return null;
            }

            // A skip returning less than 32768 is taken as the size, so a 1000-byte resource gives
            // 1000. An empty or unreadable resource returns null and is not cached.
            int size = (int) probeStream.skip(32768L);
            probeStream.close();
            if (size < 1) {
                return null;
            }

            int totalSize;
            // A full 32768 skip may mean a larger resource, so the stream is read to its end in
            // 4096-byte chunks to count its bytes.
            if (size == 32768) {
                totalSize = 0;
                byte[] buffer = new byte[4096];
                InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);

                int bytesRead;
                while ((bytesRead = stream.read(buffer, 0, 4096)) != -1) {
                    totalSize += bytesRead;
                }

                stream.close();
                size = totalSize;
            }

            // Earlier streams are already consumed, so this third open reads the data into an
            // array of the measured size.
            probeStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte[] result = new byte[size];

            totalSize = 0;

            while (true) {
                int bytesRead = probeStream.read(result, totalSize, result.length - totalSize);
                totalSize += bytesRead;
                // The loop ends on end of stream or once the array is full, and the array is
                // cached either way.
                if (bytesRead == -1 || totalSize >= result.length) {
                    probeStream.close();
                    resourceCache.put(path, result);
                    return result;
                }
            }
        } catch (Exception ex) {
            // Any failure returns null without caching, so a later call tries to load the resource
            // again.
            return null;
        }
    }
}
