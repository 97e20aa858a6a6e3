/*
 * Checks units after entering level 11. Positions are stored in tenths of a pixel, and distance
 * counts vertical distance at half weight. precedes orders the units in drawList, and setState
 * resets a unit's frame and height. The test also checks type frame maps and dxSteps. A hand-built
 * sprite sheet shows how a frame and its mirror are picked from the sheet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Units in tenths of a pixel, drawn in depth order; frame maps; mirrored sprite frames. */
public class UnitsTest extends Host {
    @Before
    public void inLevelEleven() throws Exception {
        stopLoop();
        call("enterLevel", 11, 0, 2);
        set("graphics", Image.createImage(128, 112).getGraphics());
    }

    /**
     * The unit is added to enemies so that drawUnits includes it in drawList.
     */
    private static Object unit(int x, int y) throws Exception {
        Object unit = call("spawnUnit", x, y, get("gnomeType"));
        ((Vector<Object>) get("enemies")).addElement(unit);
        return unit;
    }

    @Test
    public void positionsStatesAndDepthOrder() throws Exception {
        Object near = unit(50, 130);
        Object far = unit(60, 80);
        Object right = unit(70, 80);
        // The field x holds 50 pixels as 500 tenths, and getX gives back pixels.
        assertEquals(500, get(near, "x"));
        assertEquals(50, callOn(near, "getX"));
        // far sits at (600, 800) in tenths: dx is 10 and dy is 50, which is halved to 25, for a
        // distance of 35.
        assertEquals("vertical distance halved", 10 + 25, callOn(far, "distanceTo", 610, 850));
        // When a.precedes(b) is true, a comes later in drawList than b: near, at the greater y, is
        // drawn after far.
        assertTrue((Boolean) callOn(near, "precedes", far));
        assertTrue("same row: further right", (Boolean) callOn(right, "precedes", far));
        assertFalse((Boolean) callOn(far, "precedes", near));
        call("drawUnits");
        Vector<?> order = (Vector<?>) get("drawList");
        assertEquals("nearest drawn last", near, order.lastElement());
        assertTrue(order.indexOf(far) < order.indexOf(right) && order.indexOf(right) < order.indexOf(near));

        Object rock = call("spawnUnit", 50, 100, get("rockAltType"));
        set(rock, "frame", 2);
        // Entering state 1 resets frame from 2 to 0 and z to the rock type's height.
        callOn(rock, "setState", 1);
        assertEquals(0, get(rock, "frame"));
        assertEquals("height reset to the type's", 700, get(rock, "z"));
    }

    @Test
    public void framesMapToSheetCellsAndMirrorIntoTheRightHalf() throws Exception {
        int[] map = (int[]) get(get("knightType"), "frameMap");
        // frameMap is indexed by character code minus 48, so the characters '1', 'A' and 'T' map
        // to sheet cells 1, 100 and 202.
        assertEquals(1, map['1' - 48]);
        assertEquals(100, map['A' - 48]);
        assertEquals(202, map['T' - 48]);
        assertArrayEquals(new int[] {20, 20, -20, -20}, (int[]) get(get("gargoyleType"), "dxSteps"));

        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        int[] sheet = new int[4 * 2 * 2];
        // The sheet is 8 by 2 pixels, made of four 2-by-2 cells; i % 8 / 2 picks the cell column,
        // giving red, green, blue and yellow.
        for (int i = 0; i < sheet.length; i++) sheet[i] = 0xff000000 | colours[i % 8 / 2];
        Object sprite = hostClass("unnamed.Sprite").getConstructors()[0].newInstance(Image.createRGBImage(sheet, 8, 2, false), 2, 2);
        Image canvas = Image.createImage(10, 2);
        callOn(sprite, "setFrame", 1);
        callOn(sprite, "setPos", 4, 0);
        callOn(sprite, "draw", canvas.getGraphics());
        set(sprite, "transform", 4);
        callOn(sprite, "draw", canvas.getGraphics());
        int[] drawn = new int[10];
        canvas.getRGB(drawn, 0, 10, 0, 0, 10, 1);
        assertEquals("frame 1", 0x00ff00, drawn[4] & 0xffffff);
        assertEquals("its mirror, left of the anchor", 0x0000ff, drawn[2] & 0xffffff);
    }
}
