package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class UnitType {
    public  String  idleFrames;
    public  String  walkFrames;
    public  String  moveFrames;
    public  String  attackFrames;
    public  String  hurtFrames;
    public  String  deathFrames;
    public  String  specialFrames;
    public  int     bodyWidth;
    public  int     bodyHeight;
    public  int     extra;
    public  int[]   dxSteps;
    public  int[]   dySteps;
    public  int[]   arcTable;
    public  int[]   offsetTable;
    public  int     speed;
    public  int     attackDelay;
    public  int     sightRange;
    public  int     chaseRange;
    public  int     health;
    public  int     points;
    public  int     power;
    public  int     collisionWidth;
    public  int     collisionHeight;
    public  boolean flying;
    public  boolean canShoot;
    public  int     chance;
    public  int     priority;

    /** A single zero-value step — default for most movement tables. */
    public static final int[] ZERO_STEPS  = new int[]{0};
    /** Sine-wave step pattern. */
    public static final int[] SINE_STEPS  = new int[]{0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3};

    public Image  image;
    public int[]  frameMap;

    private final String imageName;
    private static final Vector registry = new Vector();

    // =========================================================================
    // Constructor / registry
    // =========================================================================

    public UnitType(String imageName) {
        this.imageName = imageName;
        registry.addElement(this);
    }

    public static void clearImageCache() {
        int size = registry.size();
        for (int i = 0; i < size; i++) {
            UnitType unitType = (UnitType) registry.elementAt(i);
            unitType.image = null;
        }
    }

    /** Lazy-load the sprite image. */
    public final Image getImage() {
        if (this.image == null) {
            this.image = GameScreen.getInstance().loadImage(imageName);
        }
        return this.image;
    }

    /** Half the sprite width. */
    public final int getHalfWidth() {
        return getImage().getWidth() / 2;
    }

    // =========================================================================
    // Factory / preset methods - one per unit type
    // =========================================================================

    /** Parses a multi-line string into a frameIndex→gridCell lookup array. */
    private static int[] parseIndexMap(String s) {
        StringBuffer buffer = new StringBuffer(s);
        int[] indexMap = new int[48];
        int row = 0;
        while (0 < buffer.length()) {
            String line = GameScreen.readLine(buffer);
            for (int col = 0; col < line.length(); col++) {
                indexMap[line.charAt(col) - 48] = (row * 100) + col;
            }
            row++;
        }
        return indexMap;
    }

    private static UnitType applyDefaults(UnitType unitType) {
        unitType.idleFrames   = "0";
        unitType.walkFrames   = "0121";
        unitType.moveFrames   = unitType.walkFrames;
        unitType.attackFrames = "0AAA";
        unitType.hurtFrames   = "0RRR";
        unitType.deathFrames  = "0RRRRRRRRR";
        unitType.specialFrames = "";
        unitType.arcTable     = singleStep(-25);
        unitType.offsetTable  = parseSteps("0,50,30,10,0,0,0,-10,-30,-50");
        unitType.bodyWidth    = 20;
        unitType.bodyHeight   = 15;
        unitType.sightRange  = 160;
        unitType.chaseRange  = 140;
        unitType.collisionWidth  = 35;
        unitType.collisionHeight = 35;
        unitType.dxSteps      = ZERO_STEPS;
        unitType.dySteps      = ZERO_STEPS;
        unitType.health       = 10;
        unitType.speed        = 100;
        unitType.attackDelay  = 10;
        unitType.flying       = true;
        unitType.canShoot     = false;
        unitType.points       = 0;
        unitType.power        = 0;
        unitType.chance       = 50;
        unitType.priority     = 50;
        return unitType;
    }

    public static UnitType presetBasic(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.chance        = 5;
        unitType.walkFrames    = "01221";
        unitType.attackFrames  = "0ABC";
        unitType.specialFrames = "0ABCCBAABCCBA";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.speed         = 150;
        unitType.attackDelay   = 13;
        unitType.sightRange   = 250;
        unitType.bodyWidth     = 35;
        unitType.bodyHeight    = 33;
        return unitType;
    }

    public static UnitType presetFast(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.chance        = 9;
        // walkFrames inherited from applyDefaults ("0121")
        unitType.attackFrames  = "0AB";
        unitType.specialFrames = "0C0C0C0C";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.speed         = 80;
        unitType.attackDelay   = 9;
        unitType.sightRange   = 250;
        unitType.bodyWidth     = 56;
        unitType.bodyHeight    = 56;
        return unitType;
    }

    public static UnitType presetHeavy(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("012\nABC\nRST\nFGH");
        unitType.chance        = 25;
        // walkFrames inherited from applyDefaults ("0121")
        unitType.attackFrames  = "0ABC";
        unitType.specialFrames = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC";
        unitType.deathFrames   = "0RRRSSSTTT";
        unitType.speed         = 70;
        unitType.attackDelay   = 6;
        unitType.sightRange = 250;
        unitType.bodyWidth     = 36;
        unitType.bodyHeight    = 35;
        return unitType;
    }

    public static UnitType presetFlyer(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("021\nAR");
        unitType.speed         = 30;
        unitType.collisionWidth  = 21;
        unitType.collisionHeight = 21;
        unitType.sightRange   = 200;
        unitType.chaseRange  = 175;
        unitType.bodyWidth     = 13;
        unitType.bodyHeight    = 13;
        unitType.health        = 22;
        unitType.points        = 100;
        unitType.priority      = 65;
        return unitType;
    }

    /** Same frame layout as presetFlyer with a higher speed. */
    public static UnitType presetFlyerFast(UnitType unitType) {
        presetFlyer(unitType);
        unitType.speed       = 90;
        unitType.attackDelay = 8;
        unitType.chance      = 0;
        unitType.bodyWidth     = 30;
        unitType.bodyHeight    = 25;
        return unitType;
    }

    public static UnitType presetShooter(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap      = parseIndexMap("012\nAR");
        unitType.collisionWidth  = 22;
        unitType.collisionHeight = 24;
        unitType.points        = 200;
        unitType.speed         = 45;
        unitType.attackDelay   = 15;
        unitType.health        = 29;
        unitType.priority      = 70;
        return unitType;
    }

    /** Variant of presetShooter with different speed, delay and health. */
    public static UnitType presetShooterFast(UnitType unitType) {
        presetShooter(unitType);
        unitType.speed         = 75;
        unitType.attackDelay   = 7;
        unitType.chance        = 0;
        unitType.bodyWidth     = 30;
        unitType.bodyHeight    = 30;
        unitType.health        = 18;
        return unitType;
    }

    public static UnitType presetTurret(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012\nAR");
        unitType.sightRange      = 420;
        unitType.collisionWidth  = 30;
        unitType.collisionHeight = 31;
        unitType.bodyHeight      = 25;
        unitType.chaseRange      = 150;
        unitType.attackFrames    = "00AAA00";
        unitType.hurtFrames      = "0RRR";
        unitType.health          = 20;
        unitType.speed           = 30;
        unitType.points          = 150;
        return unitType;
    }

    public static UnitType presetSpitter(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("120\nAR");
        unitType.collisionWidth  = 38;
        unitType.collisionHeight = 18;
        unitType.chaseRange     = 190;
        unitType.sightRange      = 210;
        unitType.walkFrames      = "012";
        unitType.attackFrames    = "02AA";
        unitType.hurtFrames      = "0RRR";
        unitType.speed           = 40;
        unitType.attackDelay     = 15;
        unitType.health          = 19;
        unitType.priority        = 55;
        unitType.points          = 200;
        return unitType;
    }

    public static UnitType presetCrawler(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("0A\nBR");
        unitType.collisionWidth  = 24;
        unitType.collisionHeight = 35;
        unitType.bodyWidth       = 17;
        unitType.bodyHeight      = 11;
        unitType.chaseRange     = 10;
        unitType.sightRange      = 150;
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0ABB";
        unitType.hurtFrames      = "0RRR";
        unitType.arcTable        = SINE_STEPS;
        unitType.offsetTable     = SINE_STEPS;
        unitType.health          = 25;
        unitType.speed           = 60;
        unitType.attackDelay     = 14;
        unitType.canShoot        = true;
        unitType.points          = 300;
        return unitType;
    }

    /** Faster variant of the crawler. */
    public static UnitType presetCrawlerFast(UnitType unitType) {
        presetCrawler(unitType);
        unitType.speed         = 120;
        unitType.attackDelay   = 17;
        unitType.chance        = 0;
        unitType.bodyWidth     = 20;
        unitType.bodyHeight    = 20;
        return unitType;
    }

    public static UnitType presetRunner(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01R");
        unitType.collisionWidth  = 28;
        unitType.collisionHeight = 28;
        unitType.power           = 130;
        unitType.bodyWidth       = 14;
        unitType.bodyHeight      = 12;
        unitType.chaseRange     = 165;
        unitType.sightRange      = 180;
        unitType.idleFrames      = "0011";
        unitType.walkFrames      = "0011";
        unitType.attackFrames    = "0011";
        unitType.hurtFrames      = "0RRR";
        unitType.dxSteps         = parseSteps("20,20,-20,-20");
        unitType.dySteps         = parseSteps("-20,-20,20,20");
        unitType.health          = 24;
        unitType.speed           = 43;
        unitType.attackDelay     = 10;
        unitType.canShoot        = true;
        unitType.points          = 200;
        return unitType;
    }

    public static UnitType presetBouncer(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("0R");
        unitType.collisionWidth  = 25;
        unitType.collisionHeight = 25;
        unitType.bodyWidth       = 15;
        unitType.bodyHeight      = 15;
        unitType.chaseRange     = 170;
        unitType.sightRange      = 180;
        unitType.power           = 55;
        unitType.idleFrames      = "0";
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0000";
        unitType.hurtFrames      = "0RRR";
        unitType.dxSteps         = parseSteps("20,20,-20,-20");
        unitType.speed           = 75;
        unitType.attackDelay     = 20;
        unitType.health          = 29;
        unitType.priority      = 70;
        unitType.canShoot        = true;
        unitType.points          = 350;
        return unitType;
    }

    public static UnitType presetSlime(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("R210");
        unitType.collisionWidth  = 12;
        unitType.collisionHeight = 12;
        unitType.power           = 160;
        unitType.bodyWidth       = 16;
        unitType.bodyHeight      = 12;
        unitType.chaseRange     = 170;
        unitType.sightRange      = 180;
        unitType.idleFrames      = "0121";
        unitType.walkFrames      = "0121";
        unitType.attackFrames    = "0022";
        unitType.hurtFrames      = "0RRR";
        unitType.dxSteps         = parseSteps("40,40,-40,-40");
        unitType.dySteps         = parseSteps("-10,-10,10,10");
        unitType.priority      = 65;
        unitType.health          = 33;
        unitType.speed           = 20;
        unitType.attackDelay     = 7;
        unitType.canShoot        = true;
        unitType.flying          = true;
        unitType.points          = 50;
        return unitType;
    }

    /** Variant of presetSlime. */
    public static UnitType presetSlimeBig(UnitType unitType) {
        presetSlime(unitType);
        unitType.bodyWidth     = 18;
        unitType.bodyHeight    = 14;
        unitType.speed         = 40;
        unitType.priority      = 70;
        unitType.attackDelay   = 15;
        unitType.points        = 150;
        return unitType;
    }

    public static UnitType presetGuard(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012R");
        unitType.collisionWidth  = 21;
        unitType.collisionHeight = 18;
        unitType.bodyWidth       = 14;
        unitType.bodyHeight      = 11;
        unitType.walkFrames      = "012";
        unitType.attackFrames    = "0222";
        unitType.hurtFrames      = "0RRR";
        unitType.priority        = 75;
        unitType.attackDelay     = 10;
        unitType.speed           = 30;
        unitType.health          = 21;
        unitType.points          = 150;
        return unitType;
    }

    /** Large unit with very high sight/chase range and a long death animation. */
    public static UnitType presetBoss(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("012R");
        unitType.collisionWidth  = 47;
        unitType.collisionHeight = 53;
        unitType.bodyWidth       = 23;
        unitType.bodyHeight      = 13;
        unitType.sightRange      = 666;
        unitType.chaseRange     = 270;
        setAllFrames(unitType, "0");
        unitType.walkFrames      = "01210";
        unitType.deathFrames     = "RRRRRRRRRRRR";
        unitType.attackFrames    = "R";
        unitType.attackDelay     = 15;
        unitType.speed           = 300;
        unitType.health          = 50;
        unitType.points          = 5000;
        return unitType;
    }

    public static UnitType presetStatue(UnitType unitType) {
        applyDefaults(unitType);
        unitType.flying           = false;
        unitType.collisionWidth  = 16;
        unitType.collisionHeight = 20;
        return unitType;
    }

    public static UnitType presetSpring(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("0\n1");
        unitType.collisionWidth  = 20;
        unitType.collisionHeight = 10;
        unitType.bodyWidth       = 33;
        unitType.sightRange      = 13;
        unitType.power           = 200;
        unitType.bodyHeight      = 0;
        unitType.walkFrames      = "0";
        unitType.attackFrames    = "0";
        unitType.hurtFrames      = "1";
        unitType.deathFrames     = "111";
        unitType.arcTable        = singleStep(0);
        unitType.offsetTable     = repeatSteps("-20", 3);
        unitType.flying          = true;
        unitType.canShoot        = true;
        unitType.attackDelay     = 13;
        unitType.speed           = 5;
        return unitType;
    }

    /** Variant of presetSpring with a wider sight range. */
    public static UnitType presetSpringFast(UnitType unitType) {
        presetSpring(unitType);
        unitType.sightRange      = 200;
        unitType.bodyWidth       = 100;
        unitType.bodyHeight      = 0;
        unitType.walkFrames      = "0";
        unitType.attackFrames    = unitType.walkFrames;
        unitType.hurtFrames      = unitType.walkFrames;
        unitType.deathFrames     = unitType.walkFrames;
        unitType.attackDelay     = 100;
        unitType.speed           = 500;
        return unitType;
    }

    public static UnitType presetRoller(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.collisionWidth  = 22;
        unitType.collisionHeight = 22;
        unitType.bodyWidth        = 100;
        unitType.power            = 130;
        unitType.sightRange      = 130;
        unitType.bodyHeight       = 0;
        unitType.walkFrames       = "01A";
        unitType.hurtFrames       = unitType.walkFrames;
        unitType.attackFrames     = unitType.walkFrames;
        unitType.deathFrames      = unitType.walkFrames;
        unitType.arcTable         = SINE_STEPS;
        unitType.offsetTable      = SINE_STEPS;
        unitType.flying           = false;
        unitType.canShoot         = true;
        unitType.attackDelay      = 75;
        unitType.speed            = 500;
        return unitType;
    }

    private static UnitType presetSeeker(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.bodyWidth        = 33;
        unitType.collisionWidth  = 16;
        unitType.collisionHeight = 16;
        unitType.walkFrames       = "01";
        unitType.hurtFrames       = "0";
        unitType.attackFrames     = "AAA";
        unitType.deathFrames      = "AAA";
        unitType.bodyHeight       = 0;
        unitType.extra            = 0;
        unitType.arcTable         = ZERO_STEPS;
        unitType.offsetTable      = ZERO_STEPS;
        unitType.flying           = false;
        unitType.attackDelay      = 15;
        unitType.speed            = 5;
        return unitType;
    }

    public static UnitType presetSeekerFast(UnitType unitType) {
        presetSeeker(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.collisionWidth  = 16;
        unitType.collisionHeight = 15;
        unitType.flying         = true;
        unitType.attackDelay    = 12;
        unitType.speed          = 100;
        return unitType;
    }

    public static UnitType presetSeekerBoss(UnitType unitType) {
        presetSeekerFast(unitType);
        unitType.extra      = -66;
        unitType.chaseRange = 66;
        unitType.sightRange = 108;
        unitType.attackDelay = 9;
        unitType.speed          = 100;
        unitType.bodyWidth       = 0;
        unitType.bodyHeight      = 0;
        unitType.arcTable        = ZERO_STEPS;
        unitType.offsetTable     = ZERO_STEPS;
        unitType.flying          = true;
        unitType.power = 700;
        return unitType;
    }

    public static UnitType presetDrone(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.collisionWidth  = 12;
        unitType.collisionHeight = 12;
        unitType.bodyWidth        = 10;
        unitType.bodyHeight       = 13;
        unitType.power            = 100;
        unitType.walkFrames       = "A10";
        unitType.hurtFrames       = "0";
        unitType.attackFrames     = "AAA";
        unitType.deathFrames      = "AAA";
        unitType.arcTable         = SINE_STEPS;
        unitType.offsetTable      = SINE_STEPS;
        unitType.flying           = false;
        unitType.attackDelay      = 7;
        unitType.speed            = 5;
        return unitType;
    }

    public static UnitType presetDroneFast(UnitType unitType) {
        applyDefaults(unitType);
        unitType.frameMap        = parseIndexMap("01A");
        unitType.bodyWidth  = 53;
        unitType.bodyHeight = 20;
        unitType.collisionWidth = 12;
        unitType.collisionHeight = 12;
        unitType.power      = 300;
        unitType.walkFrames = "A10";
        unitType.hurtFrames = "0";
        unitType.attackFrames = "AAA";
        unitType.deathFrames = "AAA";
        unitType.arcTable    = SINE_STEPS;
        unitType.offsetTable = SINE_STEPS;
        unitType.flying   = false;
        unitType.attackDelay = 7;
        unitType.speed = 5;
        return unitType;
    }

    /** Base pickup - single frame, no speed or attack delay. */
    public static UnitType presetPickup(UnitType unitType) {
        applyDefaults(unitType);
        setAllFrames(unitType, "0");
        unitType.frameMap        = parseIndexMap("012");
        unitType.collisionWidth  = 12;
        unitType.collisionHeight = 12;
        unitType.bodyWidth       = 0;
        unitType.bodyHeight      = 0;
        unitType.extra           = 10;
        unitType.arcTable = ZERO_STEPS;
        unitType.offsetTable = SINE_STEPS;
        unitType.chaseRange = -1;
        unitType.sightRange = -1;
        unitType.health          = 0;
        unitType.flying          = true;
        unitType.attackDelay     = 0;
        unitType.speed           = 0;
        unitType.points          = 35;
        return unitType;
    }

    public static UnitType presetPickupBig(UnitType unitType) {
        presetPickup(unitType);
        setAllFrames(unitType, "1");
        unitType.points = 100;
        return unitType;
    }

    public static UnitType presetPickupHuge(UnitType unitType) {
        presetPickup(unitType);
        setAllFrames(unitType, "2");
        unitType.points = 1000;
        return unitType;
    }

    private static void setAllFrames(UnitType unitType, String idleFrames) {
        unitType.idleFrames = idleFrames;
        unitType.walkFrames = unitType.idleFrames;
        unitType.attackFrames = unitType.idleFrames;
        unitType.hurtFrames = unitType.idleFrames;
        unitType.deathFrames = unitType.idleFrames;
        unitType.specialFrames = unitType.idleFrames;
    }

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
        int commaCount = 1;
        for (int k = 0; k < s.length(); k++) {
            if (',' == s.charAt(k)) {
                commaCount++;
            }
        }

        int stepCount = commaCount;
        int[] steps;
        steps = new int[stepCount];

        int stepIndex = 0;
        int currentValue = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('-' == c) {
                negativeSign = 1;
            } else if (' ' != c) {
                if (',' == c) {
                    steps[stepIndex] = currentValue * (negativeSign != 0 ? -1 : 1);
                    currentValue = 0;
                    stepIndex++;
                    negativeSign = 0;
                } else {
                    if (!Character.isDigit(c)) {
                        return null;
                    }
                    currentValue = (currentValue * 10) + Character.digit(c, 10);
                }
            }
        }
        steps[stepIndex] = currentValue * (negativeSign != 0 ? -1 : 1);
        return steps;
    }

    private static int[] singleStep(int value) {
        int[] steps = new int[1];
        steps[0] = value;
        return steps;
    }
}
