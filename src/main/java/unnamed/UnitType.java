/*
 * Describes each kind of unit: the tuning numbers, animation frame strings and movement step
 * tables used by game units, plus a lazily loaded sprite image. Every constructed type is added to
 * a static registry, so clearImageCache can drop all loaded images at once and getImage reloads
 * each on its next use. A preset fills a type in place by first calling applyDefaults or another
 * preset and then overriding fields, so the later assignments win. Small parsers turn compact
 * strings into the frame-cell map and the integer step tables the presets use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class UnitType {
    /**
     * Animation sequences, one character per step, written in the same characters that the presets
     * pass to parseIndexMap; several presets point more than one of these fields at a single
     * String.
     */
    public  String  idleFrames;
    public  String  walkFrames;
    public  String  dashFrames;
    public  String  attackFrames;
    public  String  hurtFrames;
    public  String  deathFrames;
    public  String  specialFrames;
    public  int     speedX;
    public  int     speedY;
    public  int     vertSpeed;
    /**
     * Per-step offset tables; most presets keep the one-entry ZERO_STEPS, while the flying presets
     * use four-entry tables such as 20,20,-20,-20 whose entries sum to zero.
     */
    public  int[]   dxSteps;
    public  int[]   dySteps;
    public  int[]   arcTable;
    public  int[]   offsetTable;
    /**
     * The Unit constructor copies this into Unit.hp, so a pickup's 0 gives its units 0 hp.
     */
    public  int     maxHp;
    public  int     attackDamage;
    public  int     sightRange;
    public  int     chaseRange;
    public  int     attackChance;
    public  int     points;
    /**
     * Starting height in tenths of a pixel: Unit.setState copies it into z and Unit.getZ divides
     * by 10, so the gargoyle's 130 becomes 13 pixels.
     */
    public  int     baseHeight;
    public  int     width;
    public  int     height;
    public  boolean hasShadow;
    public  boolean bobbing;
    public  int     rageGain;
    public  int     moveChance;

    /** A single zero-value step — default for most movement tables. */
    public static final int[] ZERO_STEPS  = new int[]{0};
    /** Sine-wave step pattern. */
    public static final int[] SINE_STEPS  = new int[]{0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3};

    /**
     * Null until getImage loads it, and null again after clearImageCache; no preset sets it.
     */
    public Image  image;
    /**
     * Built by parseIndexMap: indexed by a frame character minus '0', it holds row*100+column of
     * that frame's cell. presetTiles never assigns it.
     */
    public int[]  frameMap;

    /**
     * Passed unchanged to GameScreen.loadImage on every reload.
     */
    private final String imageName;
    /**
     * Holds every UnitType ever constructed; nothing here removes entries, so each type stays
     * reachable for clearImageCache.
     */
    private static final Vector registry = new Vector();

    // =========================================================================
    // Constructor / registry
    // =========================================================================

    public UnitType(String imageName) {
        this.imageName = imageName;
        // Registration happens before any preset runs, so a type is in the registry even while its
        // fields are still unset.
        registry.addElement(this);
    }

    public static void clearImageCache() {
        int size = registry.size();
        // Only the image references are dropped; each type's next getImage call loads its image
        // again.
        for (int i = 0; i < size; i++) {
            UnitType unitType = (UnitType) registry.elementAt(i);
            unitType.image = null;
        }
    }

    /** Lazy-load the sprite image. */
    public final Image getImage() {
        // The first call after construction or after clearImageCache fetches the image; later
        // calls return the cached one.
        if (this.image == null) {
            this.image = GameScreen.getInstance().loadImage(imageName);
        }
        return this.image;
    }

    /** Half the sprite width. */
    public final int getHalfWidth() {
        // Goes through getImage, so it can trigger a load; a 70-pixel-wide sheet gives 35, and odd
        // widths round down.
        return getImage().getWidth() / 2;
    }

    // =========================================================================
    // Factory / preset methods - one per unit type
    // =========================================================================

    /** Parses a multi-line string into a frameIndex→gridCell lookup array. */
    private static int[] parseIndexMap(String s) {
        StringBuffer buffer = new StringBuffer(s);
        // 48 slots cover characters from '0' (index 0) up to '_' (index 47); 'A' lands at 17 and
        // 'R' at 34, and any character outside that range throws ArrayIndexOutOfBoundsException.
        int[] indexMap = new int[48];
        int row = 0;
        // The loop ends only once readLine has consumed the whole buffer; each pass treats one
        // line as one row.
        while (0 < buffer.length()) {
            String line = GameScreen.readLine(buffer);
            for (int col = 0; col < line.length(); col++) {
                // Encodes the cell as row*100+column: in "012\nABC\nRST\nFGH", 'B' on row 1,
                // column 1 maps to 101 and 'T' to 202. A repeated character keeps its last
                // position, and characters never listed stay 0, the same value as '0' at row 0,
                // column 0.
                indexMap[line.charAt(col) - '0'] = (row * 100) + col;
            }
            row++;
        }
        return indexMap;
    }

    /**
     * Baseline every preset starts from; it leaves frameMap, image and vertSpeed alone, so
     * vertSpeed keeps its previous value, 0 on a fresh type.
     */
    private static UnitType applyDefaults(UnitType unitType) {
        unitType.idleFrames   = "0";
        unitType.walkFrames   = "0121";
        // Copies the current walkFrames reference, so a preset that later replaces walkFrames does
        // not change this: the knight walks with "01221" but keeps "0121" here.
        unitType.dashFrames   = unitType.walkFrames;
        unitType.attackFrames = "0AAA";
        unitType.hurtFrames   = "0RRR";
        unitType.deathFrames  = "0RRRRRRRRR";
        unitType.specialFrames = "";
        unitType.arcTable     = singleStep(-25);
        // Ten entries, 0,50,30,10,0,0,0,-10,-30,-50, whose sum is 0.
        unitType.offsetTable  = parseSteps("0,50,30,10,0,0,0,-10,-30,-50");
        unitType.speedX    = 20;
        unitType.speedY   = 15;
        unitType.sightRange  = 160;
        unitType.chaseRange  = 140;
        unitType.width  = 35;
        unitType.height = 35;
        // Shares the static ZERO_STEPS array with other types, so writing into an element would
        // change every type that holds it; the same holds for SINE_STEPS.
        unitType.dxSteps      = ZERO_STEPS;
        unitType.dySteps      = ZERO_STEPS;
        unitType.attackChance       = 10;
        unitType.maxHp        = 100;
        unitType.attackDamage  = 10;
        unitType.hasShadow       = true;
        unitType.bobbing     = false;
        unitType.points       = 0;
        unitType.baseHeight        = 0;
        unitType.rageGain       = 50;
        unitType.moveChance     = 50;
        return unitType;
    }

    public static UnitType presetKnight(UnitType unitType) {
        applyDefaults(unitType);
        // Four rows of three cells: 0-2 on row 0, A-C on row 1, R-T on row 2 and F-H on row 3.
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.rageGain        = 5;
        unitType.walkFrames    = "01221";
        unitType.attackFrames  = "0ABC";
        unitType.specialFrames = "0ABCCBAABCCBA";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.maxHp         = 150;
        unitType.attackDamage   = 13;
        unitType.sightRange   = 250;
        unitType.speedX     = 35;
        unitType.speedY    = 33;
        return unitType;
    }

    public static UnitType presetAmazon(UnitType unitType) {
        applyDefaults(unitType);
        // Same four-row layout as the knight; walkFrames keeps the default, so this type also
        // keeps the default dashFrames.
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.rageGain        = 9;
        // walkFrames inherited from applyDefaults ("0121")
        unitType.attackFrames  = "0AB";
        unitType.specialFrames = "0C0C0C0C";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.maxHp         = 80;
        unitType.attackDamage   = 9;
        unitType.sightRange   = 250;
        unitType.speedX     = 56;
        unitType.speedY    = 56;
        return unitType;
    }

    public static UnitType presetWizard(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.rageGain        = 25;
        // walkFrames inherited from applyDefaults ("0121")
        unitType.attackFrames  = "0ABC";
        // Thirty-two repeats of the single 'C' cell, which maps to 102 in this layout.
        unitType.specialFrames = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.maxHp         = 70;
        unitType.attackDamage   = 6;
        unitType.sightRange = 250;
        unitType.speedX     = 36;
        unitType.speedY    = 35;
        return unitType;
    }

    public static UnitType presetGnome(UnitType unitType) {
        applyDefaults(unitType);
        // Column order differs from the digits: '0' maps to 0, '2' to 1, '1' to 2, then 'A' to 100
        // and 'R' to 101.
        unitType.frameMap      = parseIndexMap("021\nAR");
        unitType.maxHp         = 30;
        unitType.width  = 21;
        unitType.height = 21;
        unitType.sightRange   = 200;
        unitType.chaseRange  = 175;
        unitType.speedX     = 13;
        unitType.speedY    = 13;
        unitType.attackChance        = 22;
        unitType.points        = 100;
        unitType.moveChance      = 65;
        return unitType;
    }

    /** Same frame layout as presetGnome with a higher speed. */
    public static UnitType presetGnomeAlt(UnitType unitType) {
        // presetGnome runs first, so these overrides land on top of it; rageGain 0 replaces the
        // default 50.
        presetGnome(unitType);
        unitType.maxHp       = 90;
        unitType.attackDamage = 8;
        unitType.rageGain      = 0;
        unitType.speedX     = 30;
        unitType.speedY    = 25;
        return unitType;
    }

    public static UnitType presetOrc(UnitType unitType) {
        applyDefaults(unitType);
        // Two rows: 0-2 on row 0, then 'A' at 100 and 'R' at 101.
        unitType.frameMap      = parseIndexMap("012\nAR");
        unitType.width  = 22;
        unitType.height = 24;
        unitType.points        = 200;
        unitType.maxHp         = 45;
        unitType.attackDamage   = 15;
        unitType.attackChance        = 29;
        unitType.moveChance      = 70;
        return unitType;
    }

    /** Variant of presetOrc with other health, damage, speed and attack chance. */
    public static UnitType presetOrcAlt(UnitType unitType) {
        // presetOrc runs first, so only the fields set below differ from the orc.
        presetOrc(unitType);
        unitType.maxHp         = 75;
        unitType.attackDamage   = 7;
        unitType.rageGain        = 0;
        unitType.speedX     = 30;
        unitType.speedY    = 30;
        unitType.attackChance        = 18;
        return unitType;
    }

    public static UnitType presetArcher(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012\nAR");
        unitType.sightRange      = 420;
        unitType.width  = 30;
        unitType.height = 31;
        unitType.speedY      = 25;
        unitType.chaseRange      = 150;
        // Seven steps, with the 'A' cell only in steps 2 to 4.
        unitType.attackFrames    = "00AAA00";
        unitType.hurtFrames      = "0RRR";
        unitType.attackChance          = 20;
        unitType.maxHp           = 30;
        unitType.points          = 150;
        return unitType;
    }

    public static UnitType presetWolf(UnitType unitType) {
        applyDefaults(unitType);
        // '1' maps to column 0, '2' to 1 and '0' to 2, so the default idle "0" shows the third
        // cell.
        unitType.frameMap        = parseIndexMap("120\nAR");
        unitType.width  = 38;
        unitType.height = 18;
        unitType.chaseRange     = 190;
        unitType.sightRange      = 210;
        unitType.walkFrames      = "012";
        unitType.attackFrames    = "02AA";
        unitType.hurtFrames      = "0RRR";
        unitType.maxHp           = 40;
        unitType.attackDamage     = 15;
        unitType.attackChance          = 19;
        unitType.moveChance        = 55;
        unitType.points          = 200;
        return unitType;
    }

    public static UnitType presetGhoul(UnitType unitType) {
        applyDefaults(unitType);
        // Two rows of two: '0' maps to 0, 'A' to 1, 'B' to 100 and 'R' to 101.
        unitType.frameMap        = parseIndexMap("0A\nBR");
        unitType.width  = 24;
        unitType.height = 35;
        unitType.speedX       = 17;
        unitType.speedY      = 11;
        unitType.chaseRange     = 10;
        unitType.sightRange      = 150;
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0ABB";
        unitType.hurtFrames      = "0RRR";
        // Both tables share the twelve-entry SINE_STEPS, which peaks at 6 and -6 and sums to 0.
        unitType.arcTable        = SINE_STEPS;
        unitType.offsetTable     = SINE_STEPS;
        unitType.attackChance          = 25;
        unitType.maxHp           = 60;
        unitType.attackDamage     = 14;
        unitType.bobbing        = true;
        unitType.points          = 300;
        return unitType;
    }

    /** Faster variant of the ghoul. */
    public static UnitType presetGhoulAlt(UnitType unitType) {
        // presetGhoul runs first, so the bobbing flag and sine tables carry over.
        presetGhoul(unitType);
        unitType.maxHp         = 120;
        unitType.attackDamage   = 17;
        unitType.rageGain        = 0;
        unitType.speedX     = 20;
        unitType.speedY    = 20;
        return unitType;
    }

    public static UnitType presetGargoyle(UnitType unitType) {
        applyDefaults(unitType);
        // One row: '0' at 0, '1' at 1, 'R' at 2.
        unitType.frameMap        = parseIndexMap("01R");
        unitType.width  = 28;
        unitType.height = 28;
        unitType.baseHeight           = 130;
        unitType.speedX       = 14;
        unitType.speedY      = 12;
        unitType.chaseRange     = 165;
        unitType.sightRange      = 180;
        unitType.idleFrames      = "0011";
        unitType.walkFrames      = "0011";
        unitType.attackFrames    = "0011";
        unitType.hurtFrames      = "0RRR";
        // The x and y tables run in opposite signs, 20,20,-20,-20 against -20,-20,20,20.
        unitType.dxSteps         = parseSteps("20,20,-20,-20");
        unitType.dySteps         = parseSteps("-20,-20,20,20");
        unitType.attackChance          = 24;
        unitType.maxHp           = 43;
        unitType.attackDamage     = 10;
        unitType.bobbing        = true;
        unitType.points          = 200;
        return unitType;
    }

    public static UnitType presetBeholder(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("0R");
        unitType.width  = 25;
        unitType.height = 25;
        unitType.speedX       = 15;
        unitType.speedY      = 15;
        unitType.chaseRange     = 170;
        unitType.sightRange      = 180;
        unitType.baseHeight           = 55;
        unitType.idleFrames      = "0";
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0000";
        unitType.hurtFrames      = "0RRR";
        // Only dxSteps is replaced; dySteps keeps the default ZERO_STEPS.
        unitType.dxSteps         = parseSteps("20,20,-20,-20");
        unitType.maxHp           = 75;
        unitType.attackDamage     = 20;
        unitType.attackChance          = 29;
        unitType.moveChance      = 70;
        unitType.bobbing        = true;
        unitType.points          = 350;
        return unitType;
    }

    public static UnitType presetBat(UnitType unitType) {
        applyDefaults(unitType);
        // '0' is the last cell here: 'R' maps to 0, '2' to 1, '1' to 2 and '0' to 3.
        unitType.frameMap        = parseIndexMap("R210");
        unitType.width  = 12;
        unitType.height = 12;
        unitType.baseHeight           = 160;
        unitType.speedX       = 16;
        unitType.speedY      = 12;
        unitType.chaseRange     = 170;
        unitType.sightRange      = 180;
        unitType.idleFrames      = "0121";
        unitType.walkFrames      = "0121";
        unitType.attackFrames    = "0022";
        unitType.hurtFrames      = "0RRR";
        unitType.dxSteps         = parseSteps("40,40,-40,-40");
        unitType.dySteps         = parseSteps("-10,-10,10,10");
        unitType.moveChance      = 65;
        unitType.attackChance          = 33;
        unitType.maxHp           = 20;
        unitType.attackDamage     = 7;
        unitType.bobbing        = true;
        unitType.hasShadow          = true;
        unitType.points          = 50;
        return unitType;
    }

    /** Variant of presetBat. */
    public static UnitType presetBatAlt(UnitType unitType) {
        // presetBat runs first, so its frames, step tables and height carry over.
        presetBat(unitType);
        unitType.speedX     = 18;
        unitType.speedY    = 14;
        unitType.maxHp         = 40;
        unitType.moveChance      = 70;
        unitType.attackDamage   = 15;
        unitType.points        = 150;
        return unitType;
    }

    public static UnitType presetSpider(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012R");
        unitType.width  = 21;
        unitType.height = 18;
        unitType.speedX       = 14;
        unitType.speedY      = 11;
        unitType.walkFrames      = "012";
        unitType.attackFrames    = "0222";
        unitType.hurtFrames      = "0RRR";
        unitType.moveChance        = 75;
        unitType.attackDamage     = 10;
        unitType.maxHp           = 30;
        unitType.attackChance          = 21;
        unitType.points          = 150;
        return unitType;
    }

    /** Large unit with very high sight/chase range and a long death animation. */
    public static UnitType presetDemon(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012R");
        unitType.width  = 47;
        unitType.height = 53;
        unitType.speedX       = 23;
        unitType.speedY      = 13;
        unitType.sightRange      = 666;
        unitType.chaseRange     = 270;
        // setAllFrames runs before the overrides below, so idle, hurt and special stay "0" while
        // walk, death and attack change.
        setAllFrames(unitType, "0");
        unitType.walkFrames      = "01210";
        unitType.deathFrames     = "RRRRRRRRRRRR";
        unitType.attackFrames    = "R";
        unitType.attackDamage     = 15;
        unitType.maxHp           = 300;
        unitType.attackChance          = 50;
        unitType.points          = 5000;
        return unitType;
    }

    public static UnitType presetTiles(UnitType unitType) {
        applyDefaults(unitType);
        // No frameMap is assigned, so it keeps the value it had before this preset ran.
        unitType.hasShadow           = false;
        unitType.width  = 16;
        unitType.height = 20;
        return unitType;
    }

    public static UnitType presetArrow(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("0\n1");
        unitType.width  = 20;
        unitType.height = 10;
        unitType.speedX       = 33;
        unitType.sightRange      = 13;
        unitType.baseHeight           = 200;
        unitType.speedY      = 0;
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0";
        unitType.hurtFrames      = "1";
        unitType.deathFrames     = "111";
        unitType.arcTable        = singleStep(0);
        // repeatSteps turns "-20" three times into "-20,-20,-20", giving three entries of -20.
        unitType.offsetTable     = repeatSteps("-20", 3);
        unitType.hasShadow          = true;
        unitType.bobbing        = true;
        unitType.attackDamage     = 13;
        unitType.maxHp           = 5;
        return unitType;
    }

    /** Variant of presetArrow with a wider sight range. */
    public static UnitType presetArrowAlt(UnitType unitType) {
        presetArrow(unitType);
        unitType.sightRange      = 200;
        unitType.speedX       = 100;
        unitType.speedY      = 0;
        unitType.walkFrames      = "0";
        // Walk, attack, hurt and death all point at the same "0" String.
        unitType.attackFrames    = unitType.walkFrames;
        unitType.hurtFrames      = unitType.walkFrames;
        unitType.deathFrames     = unitType.walkFrames;
        unitType.attackDamage     = 100;
        unitType.maxHp           = 500;
        return unitType;
    }

    public static UnitType presetShock(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.width  = 22;
        unitType.height = 22;
        unitType.speedX        = 100;
        unitType.baseHeight            = 130;
        unitType.sightRange      = 130;
        unitType.speedY       = 0;
        // All four sequences share "01A", which maps to cells 0, 1 and 2 of the one-row map.
        unitType.walkFrames       = "01A";
        unitType.hurtFrames       = unitType.walkFrames;
        unitType.attackFrames     = unitType.walkFrames;
        unitType.deathFrames      = unitType.walkFrames;
        unitType.arcTable         = SINE_STEPS;
        unitType.offsetTable      = SINE_STEPS;
        unitType.hasShadow           = false;
        unitType.bobbing         = true;
        unitType.attackDamage      = 75;
        unitType.maxHp            = 500;
        return unitType;
    }

    /**
     * Shared base for the rock presets; presetRock overrides some of its values.
     */
    private static UnitType presetRockBase(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.speedX        = 33;
        unitType.width  = 16;
        unitType.height = 16;
        unitType.walkFrames       = "01";
        unitType.hurtFrames       = "0";
        unitType.attackFrames     = "AAA";
        unitType.deathFrames      = "AAA";
        unitType.speedY       = 0;
        unitType.vertSpeed            = 0;
        unitType.arcTable         = ZERO_STEPS;
        unitType.offsetTable      = ZERO_STEPS;
        unitType.hasShadow           = false;
        unitType.attackDamage      = 15;
        unitType.maxHp            = 5;
        return unitType;
    }

    public static UnitType presetRock(UnitType unitType) {
        presetRockBase(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.width  = 16;
        unitType.height = 15;
        unitType.hasShadow         = true;
        unitType.attackDamage    = 12;
        unitType.maxHp          = 100;
        return unitType;
    }

    public static UnitType presetRockAlt(UnitType unitType) {
        presetRock(unitType);
        // baseHeight 700 below puts a new unit at a getZ of 70 pixels.
        unitType.vertSpeed      = -66;
        unitType.chaseRange = 66;
        unitType.sightRange = 108;
        unitType.attackDamage = 9;
        unitType.maxHp          = 100;
        unitType.speedX       = 0;
        unitType.speedY      = 0;
        unitType.arcTable        = ZERO_STEPS;
        unitType.offsetTable     = ZERO_STEPS;
        unitType.hasShadow          = true;
        unitType.baseHeight = 700;
        return unitType;
    }

    public static UnitType presetFireball(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.width  = 12;
        unitType.height = 12;
        unitType.speedX        = 10;
        unitType.speedY       = 13;
        unitType.baseHeight            = 100;
        unitType.walkFrames       = "A10";
        unitType.hurtFrames       = "0";
        unitType.attackFrames     = "AAA";
        unitType.deathFrames      = "AAA";
        unitType.arcTable         = SINE_STEPS;
        unitType.offsetTable      = SINE_STEPS;
        unitType.hasShadow           = false;
        unitType.attackDamage      = 7;
        unitType.maxHp            = 5;
        return unitType;
    }

    /**
     * Does not call presetFireball; it repeats that setup with speeds 53 and 20 and a baseHeight
     * of 300.
     */
    public static UnitType presetFireballAlt(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.speedX  = 53;
        unitType.speedY = 20;
        unitType.width = 12;
        unitType.height = 12;
        unitType.baseHeight      = 300;
        unitType.walkFrames = "A10";
        unitType.hurtFrames = "0";
        unitType.attackFrames = "AAA";
        unitType.deathFrames = "AAA";
        unitType.arcTable    = SINE_STEPS;
        unitType.offsetTable = SINE_STEPS;
        unitType.hasShadow   = false;
        unitType.attackDamage = 7;
        unitType.maxHp = 5;
        return unitType;
    }

    /** Base pickup - single frame, no health, speed or attack damage. */
    public static UnitType presetPickup(UnitType unitType) {
        applyDefaults(unitType);
        // setAllFrames must run after applyDefaults, or the default sequences would replace the
        // "0" frames.
        setAllFrames(unitType, "0");
        unitType.frameMap        = parseIndexMap("012");
        unitType.width  = 12;
        unitType.height = 12;
        unitType.speedX       = 0;
        unitType.speedY      = 0;
        unitType.vertSpeed           = 10;
        unitType.arcTable = ZERO_STEPS;
        unitType.offsetTable = SINE_STEPS;
        // Both ranges are set to -1.
        unitType.chaseRange = -1;
        unitType.sightRange = -1;
        unitType.attackChance          = 0;
        unitType.hasShadow          = true;
        unitType.attackDamage     = 0;
        unitType.maxHp           = 0;
        unitType.points          = 35;
        return unitType;
    }

    public static UnitType presetPickupBig(UnitType unitType) {
        presetPickup(unitType);
        // "1" picks cell 1 of the one-row "012" map set by presetPickup.
        setAllFrames(unitType, "1");
        unitType.points = 100;
        return unitType;
    }

    public static UnitType presetPickupHuge(UnitType unitType) {
        presetPickup(unitType);
        // "2" picks cell 2 of the same map.
        setAllFrames(unitType, "2");
        unitType.points = 1000;
        return unitType;
    }

    /**
     * Points six fields at one String; dashFrames is not among them, so it keeps whatever
     * applyDefaults gave it.
     */
    private static void setAllFrames(UnitType unitType, String idleFrames) {
        unitType.idleFrames = idleFrames;
        unitType.walkFrames = unitType.idleFrames;
        unitType.attackFrames = unitType.idleFrames;
        unitType.hurtFrames = unitType.idleFrames;
        unitType.deathFrames = unitType.idleFrames;
        unitType.specialFrames = unitType.idleFrames;
    }

    /**
     * A repeatCount of 1 or less returns the pattern alone; with 3 the pattern appears three
     * times, joined by commas.
     */
    private static int[] repeatSteps(String pattern, int repeatCount) {
        String combined = pattern;
        for (int k = 1; k < repeatCount; k++) {
            combined = combined.concat(",");
            combined = combined.concat(pattern);
        }
        return parseSteps(combined);
    }

    private static int[] parseSteps(String s) {
        int negativeSign = 0;
        // Starts at 1 because n commas separate n+1 values; an empty string gives a single slot
        // holding 0.
        int commaCount = 1;
        for (int k = 0; k < s.length(); k++) {
            if (',' == s.charAt(k)) {
                commaCount++;
            }
        }

        int[] steps = new int[commaCount];

        int stepIndex = 0;
        int currentValue = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('-' == c) {
                // A '-' anywhere in a value negates the whole value, so "2-0" reads as -20; the
                // flag resets only at a comma.
                negativeSign = 1;
            } else if (' ' != c) {
                // Spaces are skipped, so "20, -20" parses like "20,-20".
                if (',' == c) {
                    steps[stepIndex] = currentValue * (negativeSign != 0 ? -1 : 1);
                    currentValue = 0;
                    stepIndex++;
                    negativeSign = 0;
                } else {
                    if (!Character.isDigit(c)) {
                        // Any character other than a digit, '-', ',' or a space abandons the parse
                        // and returns null.
                        return null;
                    }
                    // Builds the value digit by digit: "50" gives 5, then 50.
                    currentValue = (currentValue * 10) + Character.digit(c, 10);
                }
            }
        }
        // The last value has no trailing comma, so it is stored here: "20,-20" yields {20, -20},
        // and a trailing comma leaves a final 0.
        steps[stepIndex] = currentValue * (negativeSign != 0 ? -1 : 1);
        return steps;
    }

    /**
     * Wraps one value in a one-entry table, the same shape as ZERO_STEPS.
     */
    private static int[] singleStep(int value) {
        int[] steps = new int[1];
        steps[0] = value;
        return steps;
    }
}
