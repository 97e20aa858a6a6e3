/*
 * Runs a small side-scrolling brawler on a 128x112 canvas through a single instance. A game thread
 * calls updateFrame and then repaints about every 66 ms, and both updating and drawing switch on
 * the negative state code. During play, a script for each level, read from a resource, is consumed
 * token by token. The tokens set the scroll limits, spawn enemies, enemy shots and pickups, and
 * wait on the player's position or on a kill count. Enemies and their shots, pickups, the player's
 * shots and floating score numbers each live in a Vector; updateWorld steps them and drawUnits
 * orders and draws them. Every change of difficulty rebuilds the unit types from presets and
 * scales them. Unlocks, the saved game, the sound option and high scores are written with Data
 * streams into named records. prepareResources (initGame) runs before showGame, and run() calls
 * initGame itself if loading has not finished.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.screen.ScreenManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyStates, pressValue, idleValue, graphics, textLines, lineCount and secretActivated are not
 * declared here, so they come from GameCanvasBase or above; the thread started in startLoop runs
 * this object's run().
 */
public final class GameScreen extends GameCanvasBase
{

    /**
     * Mode selector shared by updateFrame and renderFrame: -1 play, -2 menu, -3 splash, -4
     * character select, -6 pause menu, -7 text page, -9 continue prompt, -10 grace period after a
     * continue, -11 wait after a loss, -13 high scores, -14 end-of-run summary.
     */
    private int state;
    /**
     * The layout values below derive from the small font and the 112-pixel screen height; with a
     * 12-pixel font the soft-key bar is 14 high, menuY is 112-14-36 = 62 and textHeight is 84.
     */
    private final int fontHeight = GameCanvasBase.smallFont.getHeight();
    private final int softKeyBarHeight = fontHeight + 2;
    private final int rowHeight = fontHeight;
    private final int itemHeight = fontHeight;
    private final int menuY = 112 - softKeyBarHeight - 3 * itemHeight;
    private final int textHeight = 112 - softKeyBarHeight * 2;
    /**
     * dirX/dirY give the offset for a keypad-style direction 1..9 with y growing downward: 4 is
     * left, 6 right, 8 up, 2 down, 7/9 the upper and 1/3 the lower diagonals, and 5 and 0 have no
     * offset. Enemies multiply them by chaseRange to get their slot around the player.
     */
    private final int dirX[] = {
        0, -1, 0, 1, -1, 0, 1, -1, 
        0, 1
    };
    private final int dirY[] = {
        0, 1, 1, 1, 0, 0, 0, -1, 
        -1, -1
    };
    /**
     * Each menu holds textLines indices that double as action ids for runMenuAction. setMenu and
     * getSoftKeys compare these arrays by reference, so they identify which menu is open. Slot 0
     * of the options and pause menus is rewritten between 5 and 6 as sound is toggled.
     */
    private final int mainMenuItems[] = {
        3, 4, 8, 30
    };
    private final int optionsMenuItems[] = {
        5, 7, 2
    };
    private final int pauseMenuItems[] = {
        5, 8, 9, 2
    };
    private final int difficultyMenuItems[] = {
        10, 11, 12
    };
    private final int continueMenuItems[] = {
        34, 35
    };
    /**
     * Soft-key pairs are textLines indices for the left and right labels, and -1 hides a label. In
     * menus, the right soft key also runs the action of entry [1], so 1 exits from the main menu
     * and 2 goes back or resumes elsewhere.
     */
    private final int mainSoftKeys[] = {
        0, 1
    };
    private final int menuSoftKeys[] = {
        0, 2
    };
    private final int okSoftKeys[] = {
        0, -1
    };
    private final int continueSoftKeys[] = {
        27, 28
    };
    /**
     * scrollX is the camera's left edge in world pixels, clamped by updateWorld to the level width
     * and to the script's minScrollX/maxScrollX window.
     */
    private int scrollX;
    private int minScrollX;
    private int maxScrollX;
    private int levelWidth;
    /**
     * Vertical offset added when drawing the map and units, set by computeLevelOffset.
     */
    private int offsetY;
    /**
     * Level tiles as [row][column] indices into the tile sheet; loadLevelMap always builds 8 rows.
     */
    private byte levelMap[][];
    /**
     * Per-level lookup tables built from the script header; 'e'/'b' tokens index enemyTypes and
     * 't' tokens index shotTypes, both from 1.
     */
    private UnitType enemyTypes[];
    private UnitType shotTypes[];
    /**
     * The rest of the current level's script; processScriptToken removes tokens from the front and
     * puts back a token that cannot run yet.
     */
    private StringBuffer script;
    private Unit player;
    /**
     * Enemies also holds the shots enemies fire (archer arrows, boss fireballs and rocks), which
     * updateUnit sends to updateProjectile. The player's own shots go into projectiles instead.
     */
    private final Vector enemies = new Vector(30);
    private final Vector projectiles = new Vector(30);
    private final Vector pickups = new Vector(30);
    /**
     * Each entry is int[3]: world x, screen y and the number to show; drawHud moves it up and
     * removes it.
     */
    private final Vector damageNumbers = new Vector(30);
    private final Vector drawList = new Vector(30);
    /**
     * The unit spawned by a 'b' token; updateBoss drives it and checkHitEnemies halves the damage
     * it takes.
     */
    private Unit bossTarget;
    /**
     * Slots 1..9 around the player, each claimed by at most one enemy through assignNeighbor; the
     * shown code never uses index 0 or 5.
     */
    private final Unit neighbors[] = new Unit[10];
    private Image splashImage;
    private Image goImage;
    private Sprite uiSprite;
    private Sprite arrowSprite;
    private Image shadowImage;
    /**
     * One flag character per tile of the sheet: 'X' blocks movement and 'o' is drawn in front of
     * units.
     */
    private char tileFlags[];
    /**
     * A UnitType used as the tile descriptor: its width/height give the tile size and its image is
     * the current tile sheet.
     */
    private UnitType tileInfo;
    private UnitType knightType;
    private UnitType amazonType;
    private UnitType wizardType;
    private UnitType archerType;
    private UnitType gnomeType;
    private UnitType orcType;
    private UnitType wolfType;
    private UnitType ghoulType;
    private UnitType gargoyleType;
    private UnitType beholderType;
    private UnitType batType;
    private UnitType batAltType;
    private UnitType spiderType;
    private UnitType arrowType;
    private UnitType arrowAltType;
    private UnitType shockType;
    private UnitType rockType;
    private UnitType rockAltType;
    private UnitType fireballType;
    private UnitType demonType;
    private UnitType fireballAltType;
    private UnitType miscsType;
    private UnitType miscsAltType;
    private UnitType miscsAlt2Type;
    private UnitType orcAltType;
    private UnitType gnomeAltType;
    private UnitType ghoulAltType;
    /**
     * Tap-gesture machine driven by keyPressed/keyReleased: 0 idle, 2 direction held, 3 direction
     * released quickly, 4 same direction pressed again quickly (dash), 5 fire held. inputTicks
     * rises by 2 per game frame.
     */
    private int inputState;
    private int inputTicks;
    private boolean inputLeft;
    /**
     * Character-select slide counter, see updateCharacterSelect.
     */
    private int slideTicks;
    /**
     * The enemy whose health bar drawHud shows at the top right.
     */
    private Unit focusUnit;
    /**
     * Kills since the last 'k' script token was met; that token subtracts its target from this
     * count.
     */
    private int killCount;
    private int score;
    private int menuIndex;
    private int currentMenu[];
    private byte menuMap[][];
    private byte charMap[][];
    private int pageIndex;
    private int textScroll;
    private int maxTextScroll;
    private int bgScroll;
    private int bgScrollDir;
    /**
     * Selectable heroes. initGame adds the three starting heroes first, and saveUnlocks writes
     * only the entries after them.
     */
    private final Vector unlockedUnits = new Vector();
    /**
     * Level ids hold the world in the tens digit and the stage in the units digit, starting at 11;
     * see nextLevelId.
     */
    private int levelId;
    /**
     * Set to 12 by a 'G' token and counted down in updateGame; drawGame shows the go image while
     * blinkTimer % 4 is at least 2.
     */
    private int blinkTimer;
    /**
     * 0 means no message; setMessage starts it at 1, and tickMessage clears it on reaching 15 and
     * then acts on messageId.
     */
    private int messageTimer;
    private int messageId;
    private int difficulty;
    private boolean soundOn;
    private int animFrame;
    /**
     * Keeps the knight's special to a single pair of shocks per use.
     */
    private boolean specialUsed;
    /**
     * Rage from 0 to 100, filled by addRage; at 100, a held fire key triggers the special.
     */
    private int rage;
    /**
     * {hero name, level id, score, difficulty} for the level last entered, or null; the same
     * layout is stored under TW_GAME.
     */
    private Object savedGame[];
    /**
     * Score price of a continue, set by setDifficulty.
     */
    private int targetScore;
    private String gameOverLines[];
    /**
     * The static initializer runs the private constructor, which only sets defaults; images, types
     * and saved data load later in initGame.
     */
    private static final GameScreen instance = new GameScreen();
    private boolean loaded;
    private final Hashtable imageCache;
    private int splashIndex;
    private int splashColor;
    /**
     * Written by getCompanionFor and read by showSummary.
     */
    private UnitType companion;
    private boolean running;
    private long splashStart;
    private long graceStart;
    private long loseStart;
    private String summaryLines[];
    /**
     * Object[]{name, Integer} entries, at most one per name after recordScore, kept in descending
     * score order by sortScores.
     */
    private Vector highScores;
    /**
     * Flipped on each drawUnit call for the player during the grace period, so the player is drawn
     * every other call.
     */
    private boolean toggle;
    private String deathLines[];
    private int fadeValue;
    private int fadeStep;
    private final Hashtable spriteCache;
    /**
     * Map drawing state cached by setLevelData for drawMap; the loop counters below are fields
     * too.
     */
    private byte levelData[][];
    private int tileW;
    private int tileH;
    private int levelCols;
    private int levelRows;
    private Image tileSheet;
    private int tilesPerRow;
    private int originX;
    private int drawX;
    private int drawY;
    private int tileCol;
    private int tileRow;
    private byte tileIndex;
    /**
     * Reused by readNumber to collect digits without a new buffer each call.
     */
    private final StringBuffer numBuffer = new StringBuffer();

    public static GameScreen getInstance()
    {
        return instance;
    }

    /** First startup step: loads the game's data, so run() finds it loaded. */
    public static void prepareResources()
    {
        instance.initGame();
    }

    /** Second startup step: hands on to the MIDlet, which shows the screen and starts its loop. */
    public static void showGame()
    {
        ScreenManager.instance.startMain();
    }

    /** Run once on exit: stops the loop and tells the host the MIDlet is destroyed. */
    public static void shutdown()
    {
        instance.stop();
        ScreenManager.midlet.notifyDestroyed();
    }

    /**
     * Starting in splash state -3 with splashStart -1 makes updateSplash stamp the start time on
     * its first call.
     */
    private GameScreen()
    {
        state = -3;
        targetScore = 5000;
        loaded = false;
        highScores = new Vector();
        fadeValue = 0;
        fadeStep = 20;
        spriteCache = new Hashtable();
        bgScrollDir = 1;
        splashColor = 0xffffff;
        imageCache = new Hashtable();
        soundOn = true;
        splashStart = -1L;
    }

    /**
     * Order matters here. Unit types must exist before setDifficulty applies presets to them, the
     * player needs knightType, and textLines must load before loadUnlocks, loadGame and any name
     * lookup.
     */
    private boolean initGame()
    {
        // Ten key slots, one per key code that GameCanvasBase tracks; updateFrame ages all ten
        // every frame.
        keyStates = new byte[10];
        for(int i = 0; i < 10; i++)
            keyStates[i] = 0;

        loadImages();
        createUnitTypes();
        setDifficulty(2);
        menuMap = loadLevelMap("levelmenu");
        charMap = loadLevelMap("levelchar");
        player = new Unit(knightType);
        new Unit(tileInfo);
        // getUnitByName matches stored names against entries 19-21 and 31-33 of this table, so it
        // has to be loaded before the saved records are read.
        textLines = loadLines("/text.txt");
        gameOverLines = (new String[] {
            textLines[29]
        });
        // The three starting heroes occupy indices 0-2, which saveUnlocks depends on when it skips
        // them.
        unlockedUnits.addElement(knightType);
        unlockedUnits.addElement(amazonType);
        unlockedUnits.addElement(wizardType);
        loadUnlocks();
        state = -3;
        loadSoundOption();
        rage = 0;
        loadScores();
        loadGame();
        loaded = true;
        return true;
    }

    /**
     * Record layout: an int count followed by that many UTF names. A name with no matching type is
     * skipped, and a read error keeps the units added up to that point.
     */
    private void loadUnlocks()
    {
        byte loadData[];
        if((loadData = readRecord("TW_UNLOCKS")) == null)
            return;
        DataInputStream dataInputStream;
        dataInputStream = new DataInputStream(new ByteArrayInputStream(loadData));
        try
        {
            int i;
            int count = dataInputStream.readInt();
            for(i = 0; i < count; i++)
            {
                UnitType unitType;
                // No contains check is made here; enterLevel does one before it adds a new unlock.
                if((unitType = getUnitByName(dataInputStream.readUTF())) != null)
                    unlockedUnits.addElement(unitType);
            }
            dataInputStream.close();
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * Only unlocks past the three starting heroes are written; if writing throws, the bytes
     * produced up to that point are still stored.
     */
    private void saveUnlocks()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        int count = unlockedUnits.size() - 3;
        try
        {
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(count);
            for(int i = 0; i < count; i++)
                dataoutputstream.writeUTF(getUnitName((UnitType)unlockedUnits.elementAt(i + 3)));

            dataoutputstream.close();
        }
        catch(IOException ioexception) { }
        writeRecord("TW_UNLOCKS", bytearrayoutputstream.toByteArray());
    }

    /**
     * Reads the layout saveGame writes: UTF hero name, then level id, score and difficulty as
     * ints. On a read error savedGame keeps its earlier value.
     */
    private void loadGame()
    {
        byte loadData[];
        if((loadData = readRecord("TW_GAME")) == null)
            return;
        try
        {
            DataInputStream dataInputStream;
            String unitName = (dataInputStream = new DataInputStream(new ByteArrayInputStream(loadData))).readUTF();
            Integer levelNum = new Integer(dataInputStream.readInt());
            Integer savedScore = new Integer(dataInputStream.readInt());
            Integer savedDiff = new Integer(dataInputStream.readInt());
            savedGame = (new Object[] {
                unitName, levelNum, savedScore, savedDiff
            });
            dataInputStream.close();
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * A null argument deletes the record, so on the next start runMenuAction sends Start straight
     * to the difficulty menu.
     */
    private void saveGame(Object gameData[])
    {
        if(gameData == null)
        {
            deleteRecord("TW_GAME");
            return;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF((String)gameData[0]);
            dataoutputstream.writeInt(((Integer)gameData[1]).intValue());
            dataoutputstream.writeInt(((Integer)gameData[2]).intValue());
            dataoutputstream.writeInt(((Integer)gameData[3]).intValue());
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            return;
        }
        writeRecord("TW_GAME", bytearrayoutputstream.toByteArray());
    }

    /**
     * Several types share an asset name but are distinct objects that the code tells apart by
     * reference. For example, arrowType is the archer's arrow aimed at the player, and
     * arrowAltType is the amazon special's arrow aimed at enemies.
     */
    private void createUnitTypes()
    {
        tileInfo = new UnitType(null);
        knightType = new UnitType("knight");
        amazonType = new UnitType("amazon");
        wizardType = new UnitType("wizard");
        archerType = new UnitType("archer");
        arrowType = new UnitType("arrow");
        arrowAltType = new UnitType("arrow");
        shockType = new UnitType("shock");
        rockType = new UnitType("rock");
        rockAltType = new UnitType("rock");
        fireballType = new UnitType("fireball");
        gnomeType = new UnitType("gnome");
        orcType = new UnitType("orc");
        wolfType = new UnitType("wolf");
        ghoulType = new UnitType("ghoul");
        gargoyleType = new UnitType("gargoyle");
        beholderType = new UnitType("beholder");
        batType = new UnitType("bat");
        batAltType = new UnitType("bat");
        spiderType = new UnitType("spider");
        demonType = new UnitType("demon");
        fireballAltType = new UnitType("fireball");
        miscsType = new UnitType("miscs");
        miscsAltType = new UnitType("miscs");
        miscsAlt2Type = new UnitType("miscs");
        orcAltType = new UnitType("orc");
        gnomeAltType = new UnitType("gnome");
        ghoulAltType = new UnitType("ghoul");
    }

    /**
     * targetScore becomes 2500 on easy (1), 5000 on normal (2) and 7500 on hard (3). Only the
     * non-hero types pass through scaleForDifficulty, so heroes keep their preset stats on every
     * difficulty.
     */
    private void setDifficulty(int diff)
    {
        difficulty = diff;
        targetScore = 5000;
        if(diff == 1)
            targetScore /= 2;
        else
        if(diff == 3)
            targetScore = 7500;
        // The presets are applied again on every difficulty change. Each starts from the defaults,
        // so the fields are reset before scaling instead of being scaled repeatedly.
        tileInfo = UnitType.presetTiles(tileInfo);
        knightType = UnitType.presetKnight(knightType);
        amazonType = UnitType.presetAmazon(amazonType);
        wizardType = UnitType.presetWizard(wizardType);
        archerType = scaleForDifficulty(UnitType.presetArcher(archerType));
        arrowType = scaleForDifficulty(UnitType.presetArrow(arrowType));
        arrowAltType = scaleForDifficulty(UnitType.presetArrowAlt(arrowAltType));
        shockType = scaleForDifficulty(UnitType.presetShock(shockType));
        rockType = scaleForDifficulty(UnitType.presetRock(rockType));
        rockAltType = scaleForDifficulty(UnitType.presetRockAlt(rockAltType));
        fireballType = scaleForDifficulty(UnitType.presetFireball(fireballType));
        gnomeType = scaleForDifficulty(UnitType.presetGnome(gnomeType));
        orcType = scaleForDifficulty(UnitType.presetOrc(orcType));
        wolfType = scaleForDifficulty(UnitType.presetWolf(wolfType));
        ghoulType = scaleForDifficulty(UnitType.presetGhoul(ghoulType));
        gargoyleType = scaleForDifficulty(UnitType.presetGargoyle(gargoyleType));
        beholderType = scaleForDifficulty(UnitType.presetBeholder(beholderType));
        batType = scaleForDifficulty(UnitType.presetBat(batType));
        batAltType = scaleForDifficulty(UnitType.presetBatAlt(batAltType));
        spiderType = scaleForDifficulty(UnitType.presetSpider(spiderType));
        demonType = scaleForDifficulty(UnitType.presetDemon(demonType));
        fireballAltType = scaleForDifficulty(UnitType.presetFireballAlt(fireballAltType));
        miscsType = scaleForDifficulty(UnitType.presetPickup(miscsType));
        miscsAltType = scaleForDifficulty(UnitType.presetPickupBig(miscsAltType));
        miscsAlt2Type = scaleForDifficulty(UnitType.presetPickupHuge(miscsAlt2Type));
        orcAltType = scaleForDifficulty(UnitType.presetOrcAlt(orcAltType));
        gnomeAltType = scaleForDifficulty(UnitType.presetGnomeAlt(gnomeAltType));
        ghoulAltType = scaleForDifficulty(UnitType.presetGhoulAlt(ghoulAltType));
    }

    /**
     * Only a stored string exactly equal to "false" turns sound off, so a missing record means
     * sound on. Item 5 is shown while sound is on, and selecting it turns sound off.
     */
    private void loadSoundOption()
    {
        soundOn = true;
        String sound;
        if((sound = readString("TW_SOUND")) != null && sound.equals("false"))
            soundOn = false;
        int soundItem = 6;
        if(soundOn)
            soundItem = 5;
        optionsMenuItems[0] = soundItem;
        pauseMenuItems[0] = soundItem;
    }

    /**
     * Other scaled fields follow the same integer rounding. points 100 gives 50 on easy and 150 on
     * hard; attackChance 50 gives 38 on easy and 55 on hard; rageGain 7 drops to 4 on easy and to
     * 5 on hard.
     */
    private UnitType scaleForDifficulty(UnitType ut)
    {
        switch(difficulty)
        {
        case 1:
            // Integer scaling rounds down; e.g. maxHp 30 is 18 on easy, 42 on hard.
            ut.maxHp = ut.maxHp * 10 / 16;
            ut.attackDamage = ut.attackDamage * 10 / 14;
            ut.attackChance = ut.attackChance * 10 / 13;
            ut.points /= 2;
            ut.rageGain = ut.rageGain * 10 / 16;
            break;

        case 2:
        default:
            break;

        case 3:
            ut.maxHp = ut.maxHp * 14 / 10;
            ut.attackDamage = ut.attackDamage * 13 / 10;
            ut.attackChance = ut.attackChance * 11 / 10;
            ut.points = ut.points * 15 / 10;
            ut.rageGain = ut.rageGain * 10 / 14;
            break;
        }
        return ut;
    }

    /**
     * Images are cached by name and loaded from /res_s40m/<name>.png. Any failure other than
     * running out of memory returns null, and updateSplash relies on that null to detect the last
     * splash image.
     */
    public final Image loadImage(String name)
    {
        if(imageCache.containsKey(name))
            return (Image)imageCache.get(name);
        Image image;
        try
        {
            image = Image.createImage(new StringBuffer().append("/res_s40m/").append(name).append(".png").toString());
            imageCache.put(name, image);
        }
        catch(OutOfMemoryError _ex)
        {
            // With nothing cached there is nothing to free, so the load gives up; after
            // clearCaches the retry sees an empty cache, so this recursion goes at most one level
            // deep.
            if(imageCache.size() <= 0)
                return null;
            // free every cache and retry once there is something to release
            clearCaches();
            image = loadImage(name);
        }
        catch(Throwable _ex)
        {
            return null;
        }
        return image;
    }

    /**
     * Clears every image and sprite cache and asks for a collection. getSprite and loadImage
     * rebuild entries on demand, and fields such as splashImage keep their own references.
     */
    private void clearCaches()
    {
        imageCache.clear();
        spriteCache.clear();
        UnitType.clearImageCache();
        GameCanvasBase.resourceCache.clear();
        System.gc();
    }

    /**
     * These images are held only by the fields below once the caches are cleared at the end.
     */
    private void loadImages()
    {
        splashIndex = 0;
        splashColor = 0xffffff;
        splashImage = loadImage(new StringBuffer().append("splash").append(splashIndex).toString());
        goImage = loadImage("go");
        Image softImage = loadImage("soft");
        uiSprite = new Sprite(softImage, softImage.getWidth(), softImage.getHeight());
        Image arrowsImage = loadImage("arrows");
        arrowSprite = new Sprite(arrowsImage, 10, 15);
        shadowImage = loadImage("shadow");
        clearCaches();
    }

    /**
     * Centres a map shorter than the screen vertically and keeps a taller map aligned to the
     * bottom. Eight rows of 12 pixels give (112-96)/2 = 8, while eight rows of 16 give -16, which
     * shifts the top 16 pixels off screen.
     */
    private void computeLevelOffset(byte map[][])
    {
        offsetY = 112 - map.length * tileInfo.height;
        if(offsetY > 0)
            offsetY /= 2;
    }

    /**
     * The castle tileset reloads only when the main menu is entered from a state other than -2, so
     * moving between menus keeps the current tiles. The pause menu sets -6, which makes action 2
     * resume play and keeps drawMenuFrame from drawing the scrolling background.
     */
    private void setMenu(int menuItems[])
    {
        computeLevelOffset(menuMap);
        if(mainMenuItems == menuItems && -2 != state)
            loadTileset(menuMap, "castle");
        if(pauseMenuItems == menuItems)
            state = -6;
        else
            state = -2;
        currentMenu = menuItems;
        menuIndex = 0;
    }

    /**
     * The image must load before loadTileFlags, which sizes the flag table from the sheet's
     * dimensions. Level scripts pass a null map because enterLevel loads the level map afterwards.
     */
    private void loadTileset(byte map[][], String tilesetName)
    {
        tileInfo.image = loadImage((new StringBuffer()).append("tile_").append(tilesetName).toString());
        tileFlags = loadTileFlags((new StringBuffer()).append("tile_").append(tilesetName).toString());
        if(map != null)
            setLevelData(map);
    }

    /**
     * drawWrappedText is called here with a scroll of -1, and only the lineCount it leaves is
     * used, to bound scrolling in updateTextPage.
     */
    private void showTextPage(int page)
    {
        state = -7;
        pageIndex = page;
        textScroll = 0;
        graphics.setClip(0, 0, 128, 112);
        setFont(GameCanvasBase.smallFont);
        drawWrappedText(textLines[pageIndex], 0, 0, 120, textHeight, -1, false, 20);
        maxTextScroll = lineCount - 1;
    }

    /**
     * The hero sits at map column 4 of the centred character map. Its y is 56 - offsetY so that
     * drawUnit, which adds offsetY, places it at screen height 56.
     */
    private void showCharacterSelect()
    {
        setLevelData(charMap);
        computeLevelOffset(charMap);
        state = -4;
        menuIndex = 0;
        player.type = (UnitType)unlockedUnits.elementAt(0);
        player.setState(0);
        player.setX(originX + tileInfo.width * 4);
        player.setY(56 - offsetY);
    }

    /**
     * A message shows for 14 frames; when it expires, tickMessage handles message 14 as the end of
     * the level.
     */
    private void setMessage(int msgId)
    {
        messageId = msgId;
        messageTimer = 1;
    }

    private Unit getEnemy(int idx)
    {
        return (Unit)enemies.elementAt(idx);
    }

    /**
     * Caches are cleared first to free memory for the new tileset. If no script section exists for
     * the id (such as -1 after the last level), the run counts as complete: the hero's companion
     * is unlocked, the summary is shown and the saved game is deleted. The caller sets the
     * difficulty types, since only the field is assigned here.
     */
    private void enterLevel(int levelIndex, int startScore, int diff)
    {
        clearCaches();
        levelId = levelIndex;
        score = startScore;
        difficulty = diff;
        boolean validLevel;
        if(!(validLevel = loadLevelScript(levelIndex)))
        {
            currentMenu = mainMenuItems;
            menuIndex = 0;
            UnitType unitType;
            if((unitType = getCompanionFor(player.type)) != null)
            {
                if(!unlockedUnits.contains(unitType))
                    unlockedUnits.addElement(unitType);
                saveUnlocks();
            }
            showSummary();
            savedGame = null;
            saveGame(savedGame);
            return;
        }
        // loadLevelScript has already loaded this level's tileset, which setLevelData needs for
        // the tile size and sheet.
        levelMap = loadLevelMap((new StringBuffer()).append("level").append(levelIndex).toString());
        setLevelData(levelMap);
        computeLevelOffset(levelMap);
        // The checkpoint stores the score at level start, so continuing from the menu replays this
        // level with that score.
        savedGame = (new Object[] {
            getUnitName(player.type), new Integer(levelIndex), new Integer(startScore), new Integer(diff)
        });
        saveGame(savedGame);
        scrollX = 0;
        levelWidth = tileInfo.width * levelMap[0].length;
        minScrollX = 0;
        maxScrollX = levelWidth;
        // The player starts 2 tiles in and 6 tiles down, at full health and facing right.
        player.setX(tileInfo.width * 2);
        player.setY(tileInfo.height * 6);
        player.hp = player.type.maxHp;
        player.facingLeft = false;
        player.setState(0);
        enemies.removeAllElements();
        pickups.removeAllElements();
        projectiles.removeAllElements();
        damageNumbers.removeAllElements();
        killCount = 0;
        state = -1;
        focusUnit = null;
        rage = 0;
        messageTimer = 0;
    }

    /**
     * Only the three starting heroes have a companion, and the result is also stored for
     * showSummary, so any other hero ends with no unlock and a two-line summary.
     */
    private UnitType getCompanionFor(UnitType unitType)
    {
        companion = null;
        if(unitType == knightType)
            companion = orcAltType;
        else
        if(unitType == amazonType)
            companion = gnomeAltType;
        else
        if(unitType == wizardType)
            companion = ghoulAltType;
        return companion;
    }

    /**
     * Skips projectiles and pickups; returns null when no damageable enemy remains.
     */
    private Unit findFirstEnemy()
    {
        int count = enemies.size();
        for(int i = 0; i < count; i++)
        {
            Unit unit;
            if(isDamageable((unit = (Unit)enemies.elementAt(i)).type))
                return unit;
        }
        return null;
    }

    /**
     * Player states: 0 idle, 1 walk, 3 attack, 4 hurt, 5 dying, 6 dash, 7 special. Fire (key 4)
     * starts an attack from any state except dying and special. After a switch into dash or
     * special, the method calls itself so the new state acts in the same frame.
     */
    private void updatePlayer()
    {
        if(keyStates[4] > pressValue && player.hp > 0 && player.state != 5 && player.state != 7)
            player.setState(3);
        switch(player.state)
        {
        case 0:
        case 1:
            if(4 == inputState)
            {
                player.facingLeft = inputLeft;
                player.setState(6);
                updatePlayer();
                return;
            }
            // Fire held for 10 ticks, which is 5 game frames at 2 ticks each, with full rage
            // starts the special and spends the rage. drawHud drains the rage bar over those
            // ticks.
            if(5 == inputState && 10 <= inputTicks && 100 == rage)
            {
                specialUsed = false;
                rage = 0;
                player.setState(7);
                inputState = 0;
                inputTicks = 0;
                updatePlayer();
                return;
            }
            // Each pressed direction overwrites flag, so flag reflects only the last key checked
            // in the order up, down, right, left. The unit goes idle when no key is pressed or
            // that last move was blocked.
            boolean flag = true;
            if(keyStates[0] > idleValue)
                flag = !startAction(player, 8);
            if(keyStates[1] > idleValue)
                flag = !startAction(player, 2);
            if(keyStates[3] > idleValue)
                flag = !startAction(player, 6);
            if(keyStates[2] > idleValue)
                flag = !startAction(player, 4);
            if(flag)
                player.setState(0);
            break;

        case 3:
            attackNearby(false);
            if(isAnimDone(player))
                player.setState(0);
            break;

        case 4:
            if(isAnimDone(player))
                player.setState(0);
            break;

        case 5:
            if(isAnimDone(player))
            {
                // Moving back one frame keeps advanceFrame from wrapping: the frame rises again to
                // the last death frame, which then stays on screen.
                player.frame--;
                // At or above the target score the player may buy a continue. updateContinuePrompt
                // then subtracts targetScore from the score.
                if(score >= targetScore)
                {
                    deathLines = (new String[] {
                        textLines[23], (new StringBuffer()).append(textLines[24]).append(' ').append(Integer.toString(score)).toString(), textLines[25], (new StringBuffer()).append('(').append(textLines[26]).append(' ').append(Integer.toString(targetScore)).append(')').toString()
                    });
                    state = -9;
                } else
                {
                    startLossWait();
                }
            } else
            {
                updateDeath(player);
            }
            break;

        case 6:
            // A dash moves at twice the walk speed for as long as inputState stays 4, which lasts
            // until another key event resets it.
            if(4 == inputState)
            {
                tryMove(player, 2 * (player.facingLeft ? -1 : 1) * player.type.speedX, 0);
                break;
            }
            player.setState(0);
            break;

        case 7:
            attackNearby(false);
            // The knight turns around on frames 3, 6, 9 and 12, and on its first special frame
            // launches one shock on each side.
            if(player.type == knightType)
            {
                int frame;
                if(3 == (frame = player.frame) || 6 == frame || 9 == frame || 12 == frame)
                    player.facingLeft = !player.facingLeft;
                if(!specialUsed)
                {
                    specialUsed = true;
                    Unit shock;
                    (shock = spawnUnit(player.getX() + (player.type.width / 2) * (player.facingLeft ? -1 : 1), player.getY(), shockType)).facingLeft = player.x > shock.x;
                    projectiles.addElement(shock);
                    (shock = spawnUnit(player.getX() + (player.type.width / 2) * (player.facingLeft ? 1 : -1), player.getY(), shockType)).facingLeft = player.x > shock.x;
                    projectiles.addElement(shock);
                }
            } else
            if(player.type == amazonType)
            {
                // The amazon fires an arrow on every special frame, at a random height around the
                // player's y.
                Unit arrow;
                (arrow = spawnUnit(player.getX() + (player.type.width / 2) * (player.facingLeft ? -1 : 1), player.getY() - 10 + GameCanvasBase.nextRandom(5) * 4, arrowAltType)).facingLeft = player.x > arrow.x;
                projectiles.addElement(arrow);
            } else
            if(player.type == wizardType)
            {
                // The wizard spawns a fireball every special frame at a random spot around the
                // player and turns around on frames 3, 6, 9 and 12.
                int frame;
                if(3 == (frame = player.frame) || 6 == frame || 9 == frame || 12 == frame)
                    player.facingLeft = !player.facingLeft;
                Unit fireball;
                (fireball = spawnUnit(player.getX() + GameCanvasBase.nextRandom(42) * (GameCanvasBase.nextRandom(2) != 0 ? -1 : 1), player.getY() - GameCanvasBase.nextRandom(28), fireballType)).z = player.z - 112 - GameCanvasBase.nextRandom(112);
                fireball.facingLeft = player.x > fireball.x;
                projectiles.addElement(fireball);
            }
            if(isAnimDone(player))
                player.setState(0);
            break;
        }
        // secretActivated is set outside this class; it skips to the next level and is then
        // cleared.
        if(secretActivated)
        {
            enterLevel(nextLevelId(levelId), score, difficulty);
            secretActivated = false;
        }
        if(player.type.bobbing)
            updateBob(player);
    }

    /**
     * Sends each unit in enemies to its behaviour by type: enemy shots, pickups, archers, and all
     * other enemies through the general AI.
     */
    private void updateUnit(Unit unit)
    {
        if(isProjectileType(unit.type))
            updateProjectile(unit);
        else
        if(isPickupType(unit.type))
            updatePickup(unit);
        else
        if(unit.type == archerType)
            updateArcher(unit);
        else
            updateEnemyAi(unit);
        if(unit.type.bobbing)
            updateBob(unit);
    }

    private boolean isProjectileType(UnitType unittype)
    {
        if(unittype == arrowType || unittype == arrowAltType || unittype == rockType || unittype == rockAltType || unittype == fireballType || unittype == fireballAltType || unittype == shockType)
            return true;
        else
            return false;
    }

    private boolean isPickupType(UnitType unittype)
    {
        if(unittype == miscsType || unittype == miscsAltType || unittype == miscsAlt2Type)
            return true;
        else
            return false;
    }

    /**
     * Moves enemy-fired shots. State 0 becomes flying on the first tick. A shot within range of
     * the player damages them and plays its hit animation before removal. A blocked shot switches
     * to its death animation, and one past the screen edge is removed. removeUnit awards no score
     * for shots, because they are not damageable.
     */
    private void updateProjectile(Unit unit)
    {
        switch(unit.state)
        {
        case 0:
            unit.setState(1);
            break;

        case 1:
            unit.x += unit.type.speedX * (unit.facingLeft ? -1 : 1);
            unit.y += unit.type.speedY;
            // The boss's falling rocks move in z by vertSpeed and burst on reaching the ground.
            if(unit.type == rockAltType)
            {
                unit.z += unit.type.vertSpeed;
                if(unit.z < 0)
                {
                    unit.setState(5);
                    unit.z = 0;
                }
            }
            if(isInRange(unit, player))
            {
                damagePlayer(unit.type.attackDamage, true, unit);
                unit.setState(3);
                break;
            }
            if(!canMoveTo(unit))
            {
                unit.setState(5);
                break;
            }
            if(unit.facingLeft && unit.getX() < scrollX || !unit.facingLeft && unit.getX() > scrollX + 128)
            {
                removeUnit(unit);
                break;
            }
            break;

        case 3:
            if(isAnimDone(unit))
                removeUnit(unit);
            break;

        default:
            updateGeneric(unit);
            break;
        }
    }

    /**
     * Moves the player's shots and tests for enemy hits on every tick, whatever the shot's state.
     */
    private void updatePlayerShot(Unit unit)
    {
        checkHitEnemies(unit);
        switch(unit.state)
        {
        case 0:
            unit.setState(1);
            break;

        case 1:
            unit.x += unit.type.speedX * (unit.facingLeft ? -1 : 1);
            // An amazon arrow that starts above the player's mid-height climbs 20 per tick, and
            // one that starts lower descends 20 per tick.
            if(unit.type == arrowAltType)
            {
                int dy = 20;
                if(unit.y < player.y - player.type.height / 2)
                    dy = -20;
                unit.y += dy;
            } else
            {
                unit.y += unit.type.speedY;
            }
            if(!canMoveTo(unit))
            {
                // Shocks and amazon arrows keep flying through walls; other shots break on them.
                if(unit.type == shockType || unit.type == arrowAltType)
                    break;
                unit.setState(5);
                break;
            }
            if(unit.facingLeft && unit.getX() < scrollX || !unit.facingLeft && unit.getX() > scrollX + 128)
                removeProjectile(unit);
            break;

        case 3:
            unit.setState(1);
            break;

        default:
            updateRanged(unit);
            break;
        }
    }

    /**
     * Shared handling for attack, hurt and dying states of enemies, enemy shots and pickups.
     */
    private void updateGeneric(Unit unit)
    {
        switch(unit.state)
        {
        default:
            break;

        case 3:
            attackStep(unit);
            checkHitPlayer(unit);
            break;

        case 4:
            // A hurt unit that is on screen is shoved one step away from the player: a unit on the
            // player's right takes action 6 (right). It then faces the player again, and state is
            // forced back to 4 because startAction set it to walk.
            if(unit.getX() - scrollX < 128 - unit.type.width / 2)
            {
                startAction(unit, unit.x > player.x ? 6 : 4);
                unit.facingLeft = unit.x > player.x;
                unit.state = 4;
            }
            if(isAnimDone(unit))
                unit.setState(0);
            break;

        case 5:
            if(isAnimDone(unit))
            {
                // Pickups also end through this dying state after updatePickup triggers them. The
                // plain pickup heals by its points (a full heal on easy) up to maxHp, and the
                // others add their points to the score with a floating number.
                if(isPickupType(unit.type))
                {
                    Unit pickup = unit;
                    pickups.removeElement(pickup);
                    if(pickup.type == miscsType)
                    {
                        if(difficulty == 1)
                            player.hp = player.type.maxHp;
                        else
                            player.hp += pickup.type.points;
                        if(player.hp > player.type.maxHp)
                            player.hp = player.type.maxHp;
                    } else
                    {
                        score += pickup.type.points;
                        damageNumbers.addElement(new int[] {
                            pickup.getX(), pickup.getY() - pickup.type.height - pickup.getZ() + offsetY, pickup.type.points
                        });
                    }
                } else
                {
                    removeUnit(unit);
                }
            } else
            {
                updateDeath(unit);
            }
            break;
        }
    }

    /**
     * Hurt and dying handling for the player's shots. Shocks and amazon arrows return to flying
     * instead of being removed, so the only way they leave is off screen in updatePlayerShot.
     */
    private void updateRanged(Unit unit)
    {
        switch(unit.state)
        {
        default:
            break;

        case 3:
            attackStep(unit);
            checkHitEnemies(unit);
            break;

        case 4:
            if(isAnimDone(unit))
            {
                if(unit.type == shockType || unit.type == arrowAltType)
                {
                    unit.setState(1);
                    break;
                }
                unit.setState(0);
            }
            break;

        case 5:
            if(isAnimDone(unit))
            {
                if(unit.type == shockType || unit.type == arrowAltType)
                {
                    unit.setState(1);
                    break;
                }
                removeProjectile(unit);
            } else
            {
                updateDeath(unit);
            }
            break;
        }
    }

    /**
     * Only idle or walking units bob. A table value of 2 puts z at baseHeight + 10.
     */
    private void updateBob(Unit unit)
    {
        if(1 == unit.state || 0 == unit.state)
        {
            int count = UnitType.SINE_STEPS.length;
            int wave = UnitType.SINE_STEPS[(animFrame + unit.seed) % count];
            unit.z = unit.type.baseHeight + wave * 5;
        }
    }

    /**
     * Pickups float between z 0 and 100, reversing once they pass either bound, and are collected
     * when the player comes within 64.
     */
    private void updatePickup(Unit unit)
    {
        if(unit.state != 1 && unit.state != 0)
        {
            updateGeneric(unit);
            return;
        }
        unit.z += unit.type.vertSpeed * unit.bobDir;
        if(unit.z > 100 || unit.z < 0)
            unit.bobDir *= -1;
        if(unit.distanceTo(player.x, player.y) < 64)
            unit.setState(5);
    }

    /**
     * Idle or walking enemies claim a slot beside the player through pickDirection. Outside
     * sightRange they walk to that slot; for example, chaseRange 30 in slot 6 targets
     * (player.x+30, player.y). Inside it, a unit in a side slot attacks with attackChance percent
     * odds and otherwise steps. A unit with no slot (0) heads to the player's own position.
     */
    private void updateEnemyAi(Unit unit)
    {
        switch(unit.state)
        {
        default:
            updateGeneric(unit);
            break;

        case 0:
        case 1:
            int direction = pickDirection(unit);
            // Without a boss, the HUD bar follows the enemy in the slot on the side the player
            // faces.
            if(null == bossTarget)
                if(4 == direction && player.facingLeft || 6 == direction && !player.facingLeft)
                    focusUnit = unit;
            if(unit.type.sightRange > unit.distanceTo(player.x, player.y))
            {
                if(4 == direction || 6 == direction)
                {
                    if(GameCanvasBase.nextRandom(100) < unit.type.attackChance)
                    {
                        unit.setState(3);
                        updateUnit(unit);
                    } else
                    {
                        if(1 == unit.state)
                            moveTowardAttack(unit, direction);
                    }
                } else
                if(1 == unit.state)
                    moveTowardAttack(unit, direction);
            } else
            {
                int targetY = player.y + dirY[direction] * unit.type.chaseRange;
                moveTowardPoint(unit, player.x + dirX[direction] * unit.type.chaseRange, targetY);
            }
            break;
        }
        unit.facingLeft = player.x < unit.x;
    }

    /**
     * With moveChance percent odds, the unit steps one speedX away from the player horizontally
     * while moving toward the slot row; otherwise it goes idle.
     */
    private void moveTowardAttack(Unit unit, int attackDir)
    {
        if(GameCanvasBase.nextRandom(100) < unit.type.moveChance)
        {
            int targetY = player.y + dirY[attackDir] * unit.type.chaseRange;
            moveTowardPoint(unit, unit.x + unit.type.speedX * (player.x >= unit.x ? -1 : 1), targetY);
        } else
        {
            unit.setState(0);
        }
    }

    /**
     * Archers first line up with the player to within their own height, then close to sightRange
     * horizontally, then shoot with attackChance percent odds. The arrow leaves on attack frame 4
     * and goes into enemies, where updateProjectile moves it.
     */
    private void updateArcher(Unit unit)
    {
        switch(unit.state)
        {
        default:
            updateGeneric(unit);
            break;

        case 0:
        case 1:
            if(Math.abs(unit.y - player.y) > unit.type.height)
            {
                startAction(unit, unit.y < player.y ? 2 : 8);
                break;
            }
            if(Math.abs(unit.x - player.x) > unit.type.sightRange)
            {
                startAction(unit, unit.x < player.x ? 6 : 4);
                break;
            }
            if(GameCanvasBase.nextRandom(100) < unit.type.attackChance)
            {
                unit.facingLeft = player.x < unit.x;
                unit.setState(3);
                break;
            }
            unit.setState(0);
            break;

        case 3:
            if(isAnimDone(unit))
                unit.setState(0);
            if(4 == unit.frame)
            {
                Unit arrow = spawnUnit(unit.getX() + (unit.type.width / 2) * (unit.facingLeft ? -1 : 1), unit.getY(), arrowType);
                arrow.facingLeft = player.x < arrow.x;
                enemies.addElement(arrow);
            }
            break;
        }
        unit.facingLeft = player.x < unit.x;
    }

    /**
     * The player cannot be hit while hurt or during the special. This runs on every attack frame,
     * so damage can land on each frame the player is in range.
     */
    private void checkHitPlayer(Unit unit)
    {
        if(unit.type.sightRange >= unit.distanceTo(player.x, player.y) && player.state != 4 && player.state != 7)
            damagePlayer(unit.type.attackDamage, true, unit);
    }

    /**
     * A target is hit only if it is on the side the shot faces: (shot.x <= target.x) XOR
     * facingLeft. Hurt and dying targets are skipped. enemies also contains enemy shots, so the
     * player's shots can destroy them. Damage 15 to the boss becomes 7.
     */
    private void checkHitEnemies(Unit unit)
    {
        for(int i = 0; i < enemies.size(); i++)
        {
            Unit target;
            if((target = (Unit)enemies.elementAt(i)).state != 4 && target.state != 5 && unit.type.sightRange >= unit.distanceTo(target.x, target.y) && 4 != target.state && unit.x <= target.x ^ unit.facingLeft)
            {
                int damage = unit.type.attackDamage;
                if(target == bossTarget)
                    damage /= 2;
                applyDamage(target, damage, true);
            }
        }
    }

    /**
     * Damage is ignored during the grace period and while dying. A lethal hit shows message 15. A
     * non-lethal hit from a known attacker knocks the player 50 away from it, if that spot is
     * free.
     */
    private void damagePlayer(int damage, boolean interrupt, Unit attacker)
    {
        if(state == -10 || player.state == 5)
            return;
        if(applyDamage(player, damage, interrupt))
        {
            setMessage(15);
        } else
        if(attacker != null)
            tryMove(player, 50 * (player.x > attacker.x ? 1 : -1), 0);
    }

    /**
     * Returns true when the hit kills. hp may end below zero, and interrupt=false leaves the
     * current state untouched on a non-lethal hit.
     */
    private static boolean applyDamage(Unit unit, int damage, boolean interrupt)
    {
        unit.hp -= damage;
        if(unit.hp > 0)
        {
            if(interrupt)
                unit.setState(4);
            return false;
        } else
        {
            unit.setState(5);
            return true;
        }
    }

    private int distanceToNeighbor(Unit unit, int dirIndex)
    {
        return unit.distanceTo(player.x + dirX[dirIndex] * unit.type.chaseRange, player.y + dirY[dirIndex] * unit.type.chaseRange);
    }

    /**
     * The unit gives up any slot it held. An existing holder that is closer to the slot point
     * keeps it, and 0 is returned; otherwise the unit takes the slot and its index is returned.
     */
    private int assignNeighbor(Unit unit, int dirIndex)
    {
        Unit holder;
        if((holder = neighbors[dirIndex]) != unit)
        {
            clearNeighbor(unit);
            if(holder != null)
            {
                if(distanceToNeighbor(holder, dirIndex) < distanceToNeighbor(unit, dirIndex))
                    return 0;
                neighbors[dirIndex] = unit;
            }
        }
        neighbors[dirIndex] = unit;
        return dirIndex;
    }

    private void clearNeighbor(Unit unit)
    {
        for(int i = 1; i <= 9; i++)
            if(neighbors[i] == unit)
                neighbors[i] = null;
    }

    /**
     * First tries the side slot facing the player (4 when the unit is left of the player, 6 when
     * right). If a closer unit holds it, the unit picks an upper or lower diagonal according to
     * whether it is above that holder. The diagonal is on its own side when the far side slot is
     * taken, and on the far side when that slot is free. The result can be 0.
     */
    private int pickDirection(Unit unit)
    {
        int fromLeft = unit.x < player.x ? 1 : 0;
        int choice;
        if(0 < (choice = assignNeighbor(unit, fromLeft != 0 ? 4 : 6)))
            return choice;
        // This is reached only after assignNeighbor returned 0, which happens only when the side
        // slot has a holder, so the lookup has a unit to read.
        choice = unit.y < neighbors[fromLeft != 0 ? 4 : 6].y ? 1 : 0;
        if(neighbors[fromLeft != 0 ? 6 : 4] != null)
            return assignNeighbor(unit, fromLeft != 0 ? choice != 0 ? 7 : 1 : choice != 0 ? 9 : 3);
        else
            return assignNeighbor(unit, fromLeft != 0 ? choice != 0 ? 9 : 3 : choice != 0 ? 7 : 1);
    }

    private boolean isDamageable(UnitType unitType)
    {
        if(!isPickupType(unitType) && !isProjectileType(unitType))
            return true;
        else
            return false;
    }

    /**
     * Removing a damageable unit counts a kill, adds its points and a floating number, and frees
     * its slot. Shots are only removed. The HUD focus moves to the next damageable enemy.
     */
    private void removeUnit(Unit unit)
    {
        enemies.removeElement(unit);
        if(focusUnit == unit)
        {
            focusUnit = findFirstEnemy();
        }
        if(bossTarget == unit)
            bossTarget = null;
        if(isDamageable(unit.type))
        {
            clearNeighbor(unit);
            killCount++;
            score += unit.type.points;
            damageNumbers.addElement(new int[] {
                unit.getX(), unit.getY() + offsetY - unit.type.height - unit.getZ(), unit.type.points
            });
        }
    }

    private void removeProjectile(Unit unit)
    {
        projectiles.removeElement(unit);
    }

    /**
     * The right soft key pauses. Otherwise every script token that can run now is processed until
     * one blocks or the script ends, then the world steps.
     */
    private void updateGame()
    {
        if(isSoftKeyPressed(false))
        {
            setMenu(pauseMenuItems);
            return;
        }
        while(processScriptToken()) ;
        updateWorld();
        inputTicks += 2;
        if(0 < blinkTimer)
            blinkTimer--;
        // animFrame wraps at the bob table length, and updateBob adds unit.seed before the
        // modulo as well.
        animFrame = (animFrame + 1) % UnitType.SINE_STEPS.length;
        tickMessage();
    }

    /**
     * The camera eases toward the player with two fifth-steps. For player x 300 and scrollX 200,
     * the first gives 200 + (-18/5) = 197 and the second 197 + 93/5 = 215. clampInt swaps reversed
     * bounds, so a level narrower than the screen still clamps.
     */
    private void updateWorld()
    {
        updatePlayer();
        advanceFrame(player);
        int playerX = player.getX();
        scrollX += (playerX + 10 - 128 - scrollX) / 5;
        scrollX += (playerX - 10 - scrollX) / 5;
        scrollX = clampInt(scrollX, 0, levelWidth - 128);
        scrollX = clampInt(scrollX, minScrollX, maxScrollX - 128);
        if(scrollX < 0)
            scrollX = 0;
        Unit unit;
        // Enemies are walked backwards because updates remove the current unit or append new
        // shots. Appended units sit past the starting index, so they first move on the next frame.
        for(int i = enemies.size() - 1; 0 <= i; i--)
        {
            unit = getEnemy(i);
            if(bossTarget == unit)
                updateBoss(bossTarget);
            else
                updateUnit(unit);
            advanceFrame(unit);
        }

        for(int i = pickups.size() - 1; 0 <= i; i--)
        {
            unit = (Unit)pickups.elementAt(i);
            updatePickup(unit);
            advanceFrame(unit);
        }

        for(int i = 0; i < projectiles.size(); i++)
        {
            if(isProjectileType((unit = (Unit)projectiles.elementAt(i)).type))
                updatePlayerShot(unit);
            if(unit.type.bobbing)
                updateBob(unit);
            advanceFrame(unit);
        }

    }

    /**
     * Message 14 moves to the next level only when it expires during play or the grace period.
     */
    private void tickMessage()
    {
        if(messageTimer == 0)
            return;
        if(++messageTimer >= 15)
        {
            messageTimer = 0;
            if(state == -1 || state == -10)
                switch(messageId)
                {
                default:
                    break;

                case 14:
                    enterLevel(nextLevelId(levelId), score, difficulty);
                    break;
                }
        }
    }

    public final void startLoop()
    {
        (new Thread(this)).start();
    }

    /**
     * Each frame gets a 66 ms budget. Any time left is slept, with at least 1 ms so other threads
     * run, and an interrupt ends the loop.
     */
    public final void run()
    {
        if(!loaded)
            if(!initGame())
                return;
        running = true;
        while(running) 
        {
            long frameStart = System.currentTimeMillis();
            updateFrame();
            repaint();
            serviceRepaints();
            long sleepTime;
            if((sleepTime = 66L - (System.currentTimeMillis() - frameStart)) < 1L)
                sleepTime = 1L;
            try
            {
                Thread.sleep(sleepTime);
            }
            catch(InterruptedException _ex)
            {
                break;
            }
        }
        stop();
    }

    public final void stop()
    {
        running = false;
    }

    public final void showNotify() { }

    /**
     * Leaving the screen during play opens the pause menu.
     */
    public final void hideNotify()
    {
        if(state == -1)
            setMenu(pauseMenuItems);
    }

    /**
     * Before the update, a key slot with bit 0 set gains 4, so 1 becomes 5. After the update,
     * values above 3 keep only bit 1 and the rest keep bits 0-1, so 5 becomes 0 and 7 becomes 2.
     */
    private void updateFrame()
    {
        for(int i = 0; i < 10; i++)
            keyStates[i] += (keyStates[i] & 1) << 2;

        if(state == -1)
            updateGame();
        else
        if(-2 == state || -6 == state)
            updateMenuNav();
        else
        if(-7 == state)
            updateTextPage();
        else
        if(-4 == state)
            updateCharacterSelect();
        else
        if(state == -9)
            updateContinuePrompt();
        else
        if(state == -10)
            updateGracePeriod();
        else
        if(state == -11)
            updateLossWait();
        else
        if(state == -13)
            updateHighScores();
        else
        if(state == -14)
            updateSummary();
        else
        if(-3 == state)
            updateSplash();
        for(int i = 0; i < 10; i++)
            if(keyStates[i] > 3)
                keyStates[i] &= 2;
            else
                keyStates[i] &= 3;

    }

    /**
     * Each splash shows for 3 seconds. keyPressed sets splashStart to 0, which ends the current
     * splash at once. When the next image fails to load, the index steps back and the main menu
     * opens.
     */
    private void updateSplash()
    {
        if(splashStart == -1L)
            splashStart = System.currentTimeMillis();
        if(System.currentTimeMillis() - splashStart > 3000L)
        {
            splashStart = System.currentTimeMillis();
            splashIndex++;
            splashColor = 0;
            splashImage = loadImage(new StringBuffer().append("splash").append(splashIndex).toString());
            if(splashImage == null)
            {
                splashIndex--;
                setMenu(mainMenuItems);
            }
        }
    }

    private void updateHighScores()
    {
        if(keyStates[4] > pressValue || isSoftKeyPressed(true) || isSoftKeyPressed(false))
            setMenu(mainMenuItems);
    }

    /**
     * For 3 seconds after a continue, play runs while damagePlayer ignores hits and drawUnit
     * blinks the player.
     */
    private void updateGracePeriod()
    {
        updateGame();
        if(System.currentTimeMillis() - graceStart > 3000L)
            state = -1;
    }

    /**
     * Up and down wrap around: with 4 items, up from 0 gives (0+4-1)%4 = 3. Fire or the left soft
     * key runs the highlighted item, and the right soft key runs the menu's back action.
     */
    private void updateMenuNav()
    {
        int count = currentMenu.length;
        if(keyStates[0] > pressValue)
            menuIndex = (menuIndex + count - 1) % count;
        if(keyStates[1] > pressValue)
            menuIndex = (menuIndex + 1) % count;
        if(keyStates[4] > pressValue || isSoftKeyPressed(true))
            runMenuAction(currentMenu[menuIndex]);
        if(isSoftKeyPressed(false))
            runMenuAction(getSoftKeys(currentMenu)[1]);
    }

    private boolean isSoftKeyPressed(boolean left)
    {
        // Key 5 is the left soft key (105) and key 6 the right one (106).
        if(keyStates[5] > pressValue && left)
            return true;
        if(keyStates[6] > pressValue && !left)
            return true;
        else
            return false;
    }

    /**
     * Action ids are the same textLines indices that the menu arrays hold.
     */
    private void runMenuAction(int actionId)
    {
        switch(actionId)
        {
        default:
            break;

        case 2:
            // Back resumes play from the pause menu and returns to the main menu from anywhere
            // else.
            if(-6 == state)
                state = -1;
            else
                setMenu(mainMenuItems);
            break;

        case 1:
            Main.getInstance().destroyApp(false);
            break;

        case 3:
            // Start offers Continue/New game only while a checkpoint exists.
            if(savedGame != null)
                setMenu(continueMenuItems);
            else
                setMenu(difficultyMenuItems);
            break;

        case 4:
            setMenu(optionsMenuItems);
            break;

        case 5:
            // Item 5 turns sound off and swaps in item 6, which turns it back on.
            setSound(false);
            optionsMenuItems[0] = 6;
            pauseMenuItems[0] = 6;
            break;

        case 6:
            setSound(true);
            optionsMenuItems[0] = 5;
            pauseMenuItems[0] = 5;
            break;

        case 7:
            showTextPage(22);
            break;

        case 8:
            showTextPage(13);
            break;

        case 9:
            setMenu(mainMenuItems);
            break;

        case 10:
            setDifficulty(1);
            showCharacterSelect();
            break;

        case 11:
            setDifficulty(2);
            showCharacterSelect();
            break;

        case 12:
            setDifficulty(3);
            showCharacterSelect();
            break;

        case 30:
            showHighScores();
            break;

        case 35:
            setMenu(difficultyMenuItems);
            break;

        // The saved difficulty is applied before entering so the types are rescaled for it; the
        // hero name must match one of the textLines names that getUnitByName knows.
        case 34:
            String unitName = (String)savedGame[0];
            player.type = getUnitByName(unitName);
            int levelNum = ((Integer)savedGame[1]).intValue();
            int savedScore = ((Integer)savedGame[2]).intValue();
            int savedDiff = ((Integer)savedGame[3]).intValue();
            setDifficulty(savedDiff);
            enterLevel(levelNum, savedScore, savedDiff);
            break;
        }
    }

    private void setSound(boolean on)
    {
        soundOn = on;
        writeString("TW_SOUND", String.valueOf(on));
    }

    /**
     * Up stops at 0, and down stops at maxTextScroll minus the visible rows. With textHeight 84
     * and font 12, 84/15 = 5 rows fit, so 12 lines stop at 6. For short text the bound is
     * negative, clampInt swaps it, and the scroll stays 0. Leaving returns to the menu that opened
     * the page.
     */
    private void updateTextPage()
    {
        if(keyStates[0] > pressValue)
            textScroll = clampInt(textScroll - 1, 0, maxTextScroll);
        if(keyStates[1] > pressValue)
            textScroll = clampInt(textScroll + 1, 0, maxTextScroll - textHeight / (fontHeight + 3));
        if(keyStates[4] > pressValue || isSoftKeyPressed(true) || isSoftKeyPressed(false))
        {
            setMenu(currentMenu);
        }
    }

    /**
     * With 16-pixel tiles, slideLength is 16*2*10/40 = 8 ticks. Adding size before the modulo
     * keeps a leftward step from index 0 at the last unit.
     */
    private void updateCharacterSelect()
    {
        if(player.state == 1)
        {
            int dir = player.facingLeft ? -1 : 1;
            int slideLength = tileInfo.width * 2 * 10 / 40;
            player.move(dir * 40, 0);
            // The carousel slides slideLength ticks out, then the next unit comes in from the other
            // side as slideTicks counts up from -slideLength to 0.
            if(slideLength < ++slideTicks)
            {
                menuIndex = (menuIndex + unlockedUnits.size() + dir) % unlockedUnits.size();
                player.type = (UnitType)unlockedUnits.elementAt(menuIndex);
                player.setX(originX + tileInfo.width * 4 - dir * tileInfo.width * 2);
                slideTicks = -slideLength;
            } else
            if(0 == slideTicks)
                player.setState(0);
        } else
        if(0 == player.state)
            if(keyStates[2] > idleValue)
            {
                player.facingLeft = true;
                player.setState(1);
            } else
            if(keyStates[3] > idleValue)
            {
                player.facingLeft = false;
                player.setState(1);
            } else
            if(keyStates[4] > pressValue || isSoftKeyPressed(true))
                enterLevel(11, 0, difficulty);
            else
            if(isSoftKeyPressed(false))
                setMenu(mainMenuItems);
        advanceFrame(player);
    }

    /**
     * The left soft key pays targetScore for a full heal and a 3-second grace period, and the
     * right soft key gives up.
     */
    private void updateContinuePrompt()
    {
        tickMessage();
        if(keyStates[5] > pressValue)
        {
            player.hp = player.type.maxHp;
            player.setState(0);
            state = -10;
            score -= targetScore;
            graceStart = System.currentTimeMillis();
        }else
        if(keyStates[6] > pressValue)
            startLossWait();
    }

    /**
     * Giving up deletes the checkpoint, so the next Start offers no continue.
     */
    private void startLossWait()
    {
        savedGame = null;
        saveGame(savedGame);
        loseStart = System.currentTimeMillis();
        state = -11;
    }

    /**
     * Two seconds after a loss, the score is recorded; recordScore changes the state, so this
     * happens once.
     */
    private void updateLossWait()
    {
        if(System.currentTimeMillis() - loseStart > 2000L)
            recordScore(getUnitName(player.type), new Integer(score));
    }

    private void showSummary()
    {
        summaryLines = buildSummary(companion);
        state = -14;
    }

    private void updateSummary()
    {
        if(keyStates[4] > pressValue || isSoftKeyPressed(true) || isSoftKeyPressed(false))
            recordScore(getUnitName(player.type), new Integer(score));
    }

    private void showHighScores()
    {
        loadTileset(menuMap, "castle");
        state = -13;
    }

    /**
     * Keeps one entry per hero name and raises it only when the new score is higher, then
     * re-sorts, saves and opens the high-score screen over the castle tiles.
     */
    private void recordScore(String unitName, Integer value)
    {
        int i;
        for(i = 0; i < highScores.size() && !((Object[])highScores.elementAt(i))[0].equals(unitName); i++) ;
        if(i < highScores.size())
        {
            Object entry[];
            if(value.intValue() > ((Integer)(entry = (Object[])highScores.elementAt(i))[1]).intValue())
                entry[1] = value;
        } else
        {
            highScores.addElement(new Object[] {
                unitName, value
            });
        }
        sortScores();
        saveScores();
        loadTileset(menuMap, "castle");
        state = -13;
    }

    /**
     * Builds a new descending list by insertion; a score goes after entries it does not strictly
     * exceed. For example, [A 300, B 500, C 300] becomes [B 500, A 300, C 300].
     */
    private void sortScores()
    {
        Vector vector = new Vector();
        for(int i = 0; i < highScores.size(); i++)
        {
            Object scoreEntry[] = (Object[])highScores.elementAt(i);
            Integer entryScore = (Integer)scoreEntry[1];
            int j;
            for(j = 0; j < vector.size(); j++)
            {
                Integer otherScore = (Integer)((Object[])vector.elementAt(j))[1];
                if(entryScore.intValue() > otherScore.intValue())
                    break;
            }

            if(j < vector.size())
                vector.insertElementAt(scoreEntry, j);
            else
                vector.addElement(scoreEntry);
        }

        highScores = vector;
    }

    /**
     * Layout: an int count, then a UTF name and an int score for each entry; if writing throws,
     * the bytes written so far are still stored.
     */
    private void saveScores()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int size = highScores.size();
            dataoutputstream.writeInt(size);
            for(int i = 0; i < size; i++)
            {
                Object scoreEntry[] = (Object[])highScores.elementAt(i);
                dataoutputstream.writeUTF((String)scoreEntry[0]);
                dataoutputstream.writeInt(((Integer)scoreEntry[1]).intValue());
            }

            dataoutputstream.close();
        }
        catch(IOException ioexception) { }
        writeRecord("TW_HS", bytearrayoutputstream.toByteArray());
    }

    /**
     * Entries are appended in stored order without sorting, since saveScores writes them sorted. A
     * read error keeps the entries read up to that point.
     */
    private void loadScores()
    {
        byte loadData[];
        if((loadData = readRecord("TW_HS")) == null)
            return;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(loadData);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            int size = datainputstream.readInt();
            for(int i = 0; i < size; i++)
            {
                String unitName = datainputstream.readUTF();
                Integer value = new Integer(datainputstream.readInt());
                Object scoreEntry[] = (new Object[] {
                    unitName, value
                });
                highScores.addElement(scoreEntry);
            }

        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    public final void paint(Graphics g)
    {
        renderFrame(g);
    }

    /**
     * A white loading screen is shown until initGame finishes. After that the screen is cleared
     * black and the mode's view is drawn.
     */
    private void renderFrame(Graphics g)
    {
        graphics = g;
        if(!loaded)
        {
            drawRect(0, 0, 128, 112, 0xffffff, true);
            g.setColor(0);
            g.setFont(GameCanvasBase.smallFont);
            // Anchor 17 is TOP|HCENTER.
            g.drawString("l o a d i n g . . .", 64, 64 - fontHeight, 17);
            return;
        }
        drawRect(0, 0, 128, 112, 0, true);
        if(-1 == state)
        {
            drawGame();
        } else
        if(-2 == state || -6 == state)
        {
            drawMenu(currentMenu, menuIndex);
        } else
        if(-7 == state)
            drawText(textLines[pageIndex]);
        else
        if(-4 == state)
            drawCharacterSelect();
        else
        if(state == -9)
            drawDeath();
        else
        if(state == -10)
            drawGame();
        else
        if(state == -11)
            drawLose();
        else
        if(state == -13)
            drawHighScores();
        else
        if(state == -14)
            drawSummary();
        else
        if(-3 == state)
            drawSplash();
    }

    /**
     * Tiles not flagged 'o' go behind the units and 'o' tiles in front of them. Counting
     * blinkTimer down from 12, the go image shows at 11, 10, 7, 6, 3 and 2.
     */
    private void drawGame()
    {
        drawMap(scrollX, false, 0);
        drawUnits();
        drawMap(scrollX, true, 0);
        drawHud();
        if(2 <= blinkTimer % 4)
            graphics.drawImage(goImage, 128 - goImage.getWidth() - 5, 23, 20);
        if(messageTimer > 0)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(textLines[messageId], 64, 56, 17);
        }
        uiSprite.setFrame(0);
        uiSprite.setPos(108, 102);
        uiSprite.transform = 0;
        uiSprite.draw(graphics);
    }

    private void drawLose()
    {
        drawGame();
        drawTextLines(gameOverLines);
        drawSoftKeys(okSoftKeys);
    }

    private void drawSummary()
    {
        drawGame();
        drawTextLines(summaryLines);
        drawSoftKeys(okSoftKeys);
    }

    /**
     * With a companion, two extra lines name the unlocked unit.
     */
    private String[] buildSummary(UnitType companion)
    {
        if(companion == null)
            return (new String[] {
                textLines[36], (new StringBuffer()).append(textLines[24]).append(' ').append(Integer.toString(score)).toString()
            });
        else
            return (new String[] {
                textLines[36], (new StringBuffer()).append(textLines[24]).append(' ').append(Integer.toString(score)).toString(), textLines[37], getUnitName(companion)
            });
    }

    /**
     * Shows a heading and at most the top three entries.
     */
    private void drawHighScores()
    {
        int rowCount;
        if((rowCount = highScores.size()) > 3)
            rowCount = 3;
        drawMenuFrame(rowCount + 1);
        graphics.setFont(GameCanvasBase.smallFont);
        setMenuClip(rowCount + 1, 0);
        drawMenuItem(textLines[30], false);
        for(int i = 0; i < rowCount; i++)
        {
            setMenuClip(rowCount + 1, i + 1);
            Object entry[] = (Object[])highScores.elementAt(i);
            drawMenuItem((new StringBuffer()).append(entry[0]).append(": ").append(entry[1]).toString(), false);
        }

        drawSoftKeys(okSoftKeys);
    }

    private void drawDeath()
    {
        drawGame();
        drawTextLines(deathLines);
        drawSoftKeys(continueSoftKeys);
    }

    private void drawTextLines(String lines[])
    {
        drawMenuBox(lines.length);
        for(int i = 0; i < lines.length; i++)
        {
            setMenuClip(lines.length, i);
            drawMenuItem(lines[i], false);
        }

    }

    /**
     * Rebuilds the drawing list each frame from the player, enemies, pickups and player shots.
     */
    private void drawUnits()
    {
        drawList.removeAllElements();
        drawList.addElement(player);
        int count = enemies.size();
        for(int i = 0; i < count; i++)
            drawList.addElement(enemies.elementAt(i));

        count = pickups.size();
        for(int i = 0; i < count; i++)
            drawList.addElement(pickups.elementAt(i));

        count = projectiles.size();
        for(int i = 0; i < count; i++)
            drawList.addElement(projectiles.elementAt(i));

        // bounded gnome sort into drawing order
        int pos = 0;
        int steps = 0;
        // The sort moves forward while each following unit precedes the one before it, and
        // otherwise swaps and steps back. It stops after 100 steps, so a long or heavily shuffled
        // list may be drawn partly unsorted.
        while(pos < drawList.size() - 1 && steps++ <= 100) 
            if(((Unit)drawList.elementAt(pos + 1)).precedes((Unit)drawList.elementAt(pos)))
            {
                pos++;
            } else
            {
                Object swap = drawList.elementAt(pos);
                drawList.setElementAt(drawList.elementAt(pos + 1), pos);
                drawList.setElementAt(swap, pos + 1);
                pos += pos > 0 ? -1 : 1;
            }
        for(int i = 0; i < drawList.size(); i++)
        {
            Unit unit;
            // The animation string holds digit characters. Each digit picks a frameMap entry
            // that packs the sprite row *100 plus the column; e.g. 203 means row 2, column 3.
            int cell = (unit = (Unit)drawList.elementAt(i)).type.frameMap[getAnimChar(unit) - '0'];
            drawUnit(unit, scrollX, cell / 100, cell % 100);
        }

    }

    /**
     * Reversed bounds are swapped first: clampInt(-3, 10, 0) returns 0 and clampInt(5, 10, 0)
     * returns 5.
     */
    private static int clampInt(int toClamp, int min, int max)
    {
        if(min > max)
        {
            int temp = min;
            min = max;
            max = temp;
        }
        if(toClamp < min)
            return min;
        if(toClamp > max)
            return max;
        else
            return toClamp;
    }

    /**
     * The text colour runs as a triangle wave in steps of 20: 0, 20 … 240, then 260 is capped to
     * 255, and it comes back down through 235.
     */
    private void drawSplash()
    {
        drawRect(0, 0, 128, 112, splashColor, true);
        graphics.drawImage(splashImage, 64, 56, 3);
        fadeValue += fadeStep;
        if(fadeValue > 255)
        {
            fadeValue = 255;
            fadeStep *= -1;
        } else
        if(fadeValue < 0)
        {
            fadeValue = 0;
            fadeStep *= -1;
        }
        graphics.setColor(fadeValue, fadeValue, fadeValue);
        graphics.setFont(GameCanvasBase.smallFont);
        int y = 112 - GameCanvasBase.smallFont.getHeight() - 2;
        graphics.drawString(textLines[38], 64, y, 17);
    }

    private void drawMenu(int items[], int selectedIndex)
    {
        drawMenuFrame(items.length);
        graphics.setFont(GameCanvasBase.smallFont);
        for(int i = 0; i < items.length; i++)
        {
            setMenuClip(items.length, i);
            drawMenuItem(textLines[items[i]], i == selectedIndex);
        }

        drawSoftKeys(getSoftKeys(items));
    }

    private int[] getSoftKeys(int items[])
    {
        if(mainMenuItems == items)
            return mainSoftKeys;
        else
            return menuSoftKeys;
    }

    /**
     * Outside the pause menu, the menu map scrolls one pixel per frame and reverses at either end
     * of its width minus the screen.
     */
    private void drawMenuFrame(int rowCount)
    {
        if(-6 != state)
        {
            bgScroll += bgScrollDir;
            if(bgScroll >= menuMap[0].length * tileInfo.width - 128 || bgScroll <= 0)
                bgScrollDir = -bgScrollDir;
            drawMap(bgScroll, false, 0);
        }
        drawMenuBox(rowCount);
    }

    /**
     * Frames the rows with a 4-pixel margin around the clip that setMenuClip sets for row 0.
     */
    private void drawMenuBox(int rowCount)
    {
        setMenuClip(rowCount, 0);
        int x = graphics.getClipX() - 4;
        int y = graphics.getClipY() - 4;
        int w = graphics.getClipWidth() + 8;
        int h = rowCount * rowHeight + 8;
        drawRect(x, y, w, h, 0, true);
        drawRect(x, y, w, h, 0xb0c17e, false);
        drawRect(x + 2, y + 2, w - 4, h - 4, 0x333b1d, false);
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the corners of the
     * bar.
     */
    private void drawSoftKeys(int softIndexes[])
    {
        drawRect(0, 112 - softKeyBarHeight, 128, softKeyBarHeight, 0, true);
        graphics.setColor(0xb0c17e);
        int softLeftIndex = softIndexes[0];
        int softRightIndex = softIndexes[1];
        if(softLeftIndex >= 0)
            graphics.drawString(textLines[softLeftIndex], 1, 111, 36);
        if(softRightIndex >= 0)
            graphics.drawString(textLines[softRightIndex], 127, 111, 40);
    }

    /**
     * Rows are centred vertically, then moved up 5. With 4 rows of 12, row 0 starts at (112-48)/2
     * - 5 = 27.
     */
    private void setMenuClip(int totalRows, int rowOffset)
    {
        graphics.setClip(5, (112 - totalRows * rowHeight) / 2 + rowOffset * rowHeight - 5, 118, rowHeight);
    }

    private void drawMenuItem(String text, boolean selected)
    {
        int y = graphics.getClipY() + (rowHeight - graphics.getFont().getHeight()) / 2;
        int x = graphics.getClipX() + graphics.getClipWidth() / 2;
        graphics.setColor(selected ? 0xff0000 : 0xb0c17e);
        graphics.drawString(text, x, y, 17);
    }

    private void drawText(String text)
    {
        graphics.setColor(0xb0c17e);
        setFont(GameCanvasBase.smallFont);
        int y = (112 - textHeight) / 2;
        // A negative result from drawWrappedText shows the down arrow; the up arrow appears once
        // the text is scrolled.
        int height = drawWrappedText(text, 4, y, 120, textHeight, textScroll, false, 20);
        graphics.setClip(0, 0, 128, 112);
        int upY = y - 9;
        drawSoftKeys(okSoftKeys);
        int downY = y + textHeight + 5;
        if(0 < textScroll)
            drawIcon(71, upY, 8);
        if(height < 0)
            drawIcon(56, downY, 2);
    }

    /**
     * Directions 8 and 2 use the soft-key sprite and 4 and 6 the arrow sprite. Direction 8 and any
     * direction other than 2 and 4 take transform 4.
     */
    private void drawIcon(int x, int y, int direction)
    {
        int transform = 0;
        Sprite sprite = uiSprite;
        if(direction == 8)
            transform = 4;
        else
        if(direction == 2)
            sprite = uiSprite;
        else
        if(direction == 4)
            sprite = arrowSprite;
        else
        {
            sprite = arrowSprite;
            transform = 4;
        }
        graphics.setClip(0, 0, 128, 112);
        sprite.transform = transform;
        sprite.setPos(x, y);
        sprite.draw(graphics);
    }

    /**
     * The unit is moved first and moved back if canMoveTo rejects the new spot, so a unit never
     * stays in a rejected spot.
     */
    private boolean tryMove(Unit unit, int dx, int dy)
    {
        unit.move(dx, dy);
        if(canMoveTo(unit))
        {
            return true;
        } else
        {
            unit.move(-dx, -dy);
            return false;
        }
    }

    /**
     * Actions 8 and 2 move up and down by speedY; 4 and 6 set facing and move by speedX. The walk
     * state is set even when the move fails. Other ids return false.
     */
    private boolean startAction(Unit unit, int actionType)
    {
        unit.state = 1;
        switch(actionType)
        {
        default:
            break;

        case 2:
        case 8:
            return tryMove(unit, 0, (8 == actionType ? -1 : 1) * unit.type.speedY);

        case 4:
        case 6:
            unit.facingLeft = 4 == actionType;
            return tryMove(unit, (unit.facingLeft ? -1 : 1) * unit.type.speedX, 0);
        }
        return false;
    }

    /**
     * Each axis steps by at most the speed and is tried on its own, so a blocked x still lets y
     * move. With speedX 3, a target 10 away gives a step of 3.
     */
    private void moveTowardPoint(Unit unit, int destX, int destY)
    {
        UnitType type;
        int dx = clampInt(destX - unit.x, -(type = unit.type).speedX, type.speedX);
        if(0 != dx)
        {
            unit.state = 1;
            tryMove(unit, dx, 0);
        }
        int dy = clampInt(destY - unit.y, -type.speedY, type.speedY);
        if(0 != dy)
        {
            unit.state = 1;
            tryMove(unit, 0, dy);
        }
    }

    /**
     * Dying units follow the type's arc and offset tables by frame, modulo their lengths, moving x
     * along their facing and shifting z.
     */
    private void updateDeath(Unit unit)
    {
        UnitType type = unit.type;
        int arcIndex = unit.frame % type.arcTable.length;
        int offsetIndex = unit.frame % type.offsetTable.length;
        int dx = (unit.facingLeft ? -1 : 1) * type.arcTable[arcIndex];
        tryMove(unit, dx, 0);
        int dz = type.offsetTable[offsetIndex];
        unit.z += dz;
    }

    /**
     * Attack moves come from the dxSteps and dySteps tables by frame, modulo their lengths. The dx
     * step follows the facing, the dy step changes z, and the unit returns to idle after the last
     * frame.
     */
    private void attackStep(Unit unit)
    {
        UnitType type = unit.type;
        int dxIndex = unit.frame % type.dxSteps.length;
        int dyIndex = unit.frame % type.dySteps.length;
        int dx = (unit.facingLeft ? -1 : 1) * type.dxSteps[dxIndex];
        tryMove(unit, dx, 0);
        int dz = type.dySteps[dyIndex];
        unit.z += dz;
        if(isAnimDone(unit))
            unit.setState(0);
    }

    /**
     * The boss decides only when idle. In sight and in a side slot, a first roll under
     * attackChance is needed to attack at all; a second roll under it picks the rock rain (7),
     * otherwise the fireball attack (3). Out of sight it walks.
     */
    private void updateBoss(Unit boss)
    {
        switch(boss.state)
        {
        case 0:
        {
            int direction = pickDirection(boss);
            if(null == bossTarget && (4 == direction && player.facingLeft || 6 == direction && !player.facingLeft))
                focusUnit = boss;
            if(boss.distanceTo(player.x, player.y) < boss.type.sightRange)
            {
                if(4 != direction && 6 != direction || GameCanvasBase.nextRandom(100) >= boss.type.attackChance)
                    break;
                if(GameCanvasBase.nextRandom(100) < boss.type.attackChance)
                {
                    boss.setState(7);
                    break;
                }
                boss.setState(3);
                break;
            }
            boss.setState(1);
            break;
        }

        case 1:
        {
            boolean moved;
            // It first lines up vertically and keeps doing so while still speedY or more away.
            // Then, if out of sight range, it closes horizontally and goes idle when blocked.
            if((moved = startAction(boss, boss.y > player.y ? 8 : 2)) && Math.abs(boss.y - player.y) >= boss.type.speedY)
                break;
            if(boss.distanceTo(player.x, player.y) >= boss.type.sightRange)
            {
                if(!startAction(boss, boss.x > player.x ? 4 : 6))
                    boss.setState(0);
                break;
            }
            boss.setState(0);
            break;
        }

        case 3:
        {
            if(isAnimDone(boss))
                boss.setState(0);
            // During the fireball attack it also strikes in melee within chaseRange, and it adds a
            // fireball to enemies on every attack frame.
            if(boss.distanceTo(player.x, player.y) < boss.type.chaseRange)
                checkHitPlayer(boss);
            Unit fireball;
            (fireball = spawnUnit(boss.getX() + (boss.type.width / 3) * (boss.facingLeft ? -1 : 1), boss.getY() - boss.type.height / 3 + GameCanvasBase.nextRandom(20), fireballAltType)).facingLeft = boss.facingLeft;
            enemies.addElement(fireball);
            break;
        }

        case 7:
        {
            if(isAnimDone(boss))
                boss.setState(0);
            // Each rock-rain frame drops a rock at a random spot around the player; rocks burst on
            // reaching the ground in updateProjectile.
            Unit rock = spawnUnit(player.getX() + 50 - GameCanvasBase.nextRandom(100), player.getY() + 20 - GameCanvasBase.nextRandom(40), rockAltType);
            rock.z -= GameCanvasBase.nextRandom(100);
            enemies.addElement(rock);
            break;
        }

        default:
            updateGeneric(boss);
            break;
        }
        boss.facingLeft = player.x < boss.x;
    }

    /**
     * Melee hits every enemy within the player's sightRange by Manhattan distance on the faced
     * side, skipping hurt, dying or special-state targets and those higher than 1.5× the player's
     * height. Both callers pass false, so enemy shots can be knocked down too. Rage grows only
     * from damageable targets outside the special.
     */
    private int attackNearby(boolean skipProjectiles)
    {
        // 0: nothing hit, 1: only hurt, 3: only killed, 2: both
        int result = 0;
        for(int i = 0; i < enemies.size(); i++)
        {
            Unit target;
            if((target = getEnemy(i)).state != 7 && player.type.sightRange >= Math.abs(player.x - target.x) + Math.abs(player.y - target.y) && player.x <= target.x ^ player.facingLeft && 4 != target.state && 5 != target.state && (isDamageable(target.type) || isProjectileType(target.type) && !skipProjectiles) && target.getZ() < player.type.height * 3 / 2)
            {
                if(player.state != 7 && isDamageable(target.type))
                    addRage();
                target.hp -= player.type.attackDamage;
                if(0 < target.hp)
                {
                    target.setState(4);
                    if(0 != result && 1 != result)
                        result = 2;
                    else
                        result = 1;
                } else
                {
                    target.setState(5);
                    if(0 != result && 3 != result)
                        result = 2;
                    else
                        result = 3;
                }
            }
        }
        return result;
    }

    /**
     * Rage is capped at 100.
     */
    private void addRage()
    {
        rage += player.type.rageGain;
        if(rage > 100)
            rage = 100;
    }

    /**
     * States without a frame string, such as 2, give 0, so isAnimDone reports them finished at
     * once.
     */
    private static int getAnimLength(Unit unit)
    {
        switch(unit.state)
        {
        default:
            break;

        case 0:
            return unit.type.idleFrames.length();

        case 1:
            return unit.type.walkFrames.length();

        case 3:
            return unit.type.attackFrames.length();

        case 4:
            return unit.type.hurtFrames.length();

        case 5:
            return unit.type.deathFrames.length();

        case 6:
            return unit.type.dashFrames.length();

        case 7:
            return unit.type.specialFrames.length();
        }
        return 0;
    }

    /**
     * For a 4-frame animation, frames run 0..3 and frame 3 counts as done.
     */
    private boolean isAnimDone(Unit unit)
    {
        if(getAnimLength(unit) <= unit.frame + 1)
            return true;
        else
            return false;
    }

    /**
     * A finished animation starts again from frame 0 on the next call.
     */
    private void advanceFrame(Unit unit)
    {
        if(isAnimDone(unit))
        {
            unit.frame = 0;
            return;
        } else
        {
            unit.frame++;
            return;
        }
    }

    /**
     * A chaseRange of -1 on either unit turns this check off.
     */
    private static boolean isInRange(Unit unit, Unit target)
    {
        if(unit == target)
            return false;
        if(unit.type.chaseRange == -1 || target.type.chaseRange == -1)
            return false;
        if(unit.distanceTo(target.x, target.y) < 100)
            return true;
        else
            return false;
    }

    /**
     * Rejects positions within 5 pixels of the level edges. For the player, it also enforces the
     * script scroll window, with a right limit of at least 128. It then probes the tile under the
     * unit and those a quarter-width to each side on the same row for 'X' flags.
     */
    private boolean canMoveTo(Unit unit)
    {
        int unitX = unit.getX();
        int unitY = unit.getY();
        if(unitX < 5 || unitX > levelWidth - 5)
            return false;
        if(unitY < 5 || unitY > tileInfo.height * levelMap.length - 5)
            return false;
        if(unit == player)
        {
            int maxScrollLimit;
            if((maxScrollLimit = maxScrollX - 5) < 128)
                maxScrollLimit = 128;
            if(unitX < minScrollX + 5 || unitX > maxScrollLimit)
                return false;
        }
        int tileX = unitX / tileInfo.width;
        int rowIndex = unitY / tileInfo.height;
        if(isWall(levelMap[rowIndex][tileX]))
            return false;
        int maxTileX = levelMap[0].length - 1;
        int nextTileX = clampInt((unitX + unit.type.width / 4) / tileInfo.width, 0, maxTileX);
        if(isWall(levelMap[rowIndex][nextTileX]))
            return false;
        int prevTileX = clampInt((unitX - unit.type.width / 4) / tileInfo.width, 0, maxTileX);
        if(isWall(levelMap[rowIndex][prevTileX]))
            return false;
        // A move that would bring the unit within 100 of the player is refused, unless either side
        // has chaseRange -1. isInRange returns false when a unit is checked against itself.
        if(!isInRange(unit, player))
            return true;
        else
            return false;
    }

    /**
     * The unit is anchored at its bottom centre (x, y+offsetY) and raised by z. A flipped sprite
     * is placed one width to the right. Dying units flicker after frame 3 by skipping even frames.
     */
    private void drawUnit(Unit unit, int cameraX, int row, int col)
    {
        // the player blinks while invulnerable after continuing
        if(unit == player && state == -10 && (toggle = !toggle))
            return;
        if(5 == unit.state && 3 < unit.frame && 0 == unit.frame % 2)
            return;
        int u_w = unit.type.width;
        int u_h = unit.type.height;
        int screenX = unit.getX() - cameraX;
        int screenY = unit.getY() + offsetY;
        int drawX = screenX - u_w / 2;
        int drawY = screenY - u_h - unit.getZ();
        graphics.setClip(0, 0, 128, 112);
        if(unit.type.hasShadow)
        {
            int shadowYOff = unit.state == 5 ? 5 : 1;
            graphics.drawImage(shadowImage, screenX, screenY - shadowYOff, 3);
        }
        Sprite sprite = getSprite(unit.type);
        // This assumes getHalfWidth() divided by width gives the frames per sprite row; row and col
        // come from the frameMap entry.
        sprite.setFrame(row * (unit.type.getHalfWidth() / u_w) + col);
        sprite.transform = unit.facingLeft ? 4 : 0;
        sprite.setPos(unit.facingLeft ? drawX + u_w : drawX, drawY);
        sprite.draw(graphics);
        // Melee frames of the player's attack or special draw a weapon effect in front of the
        // hero.
        if(unit == player)
        {
            int shockWidth = shockType.getHalfWidth();
            int iconX = screenX + (unit.facingLeft ? -shockWidth / 2 : shockWidth / 5);
            if(unit.type == knightType)
            {
                if((unit.state == 3 || unit.state == 7) && unit.frame > 2)
                {
                    drawSlash(iconX, drawY);
                    return;
                }
            }else if(unit.type == amazonType)
            {
                if(unit.state == 3 && unit.frame > 1)
                {
                    drawSlash(iconX, drawY);
                    return;
                }
            }else if(unit.type == wizardType && unit.state == 3 && unit.frame > 2)
                drawSlash(iconX, drawY);
        }
    }

    /**
     * Sprites are built lazily for each type; clearCaches drops them and they rebuild on the next
     * draw.
     */
    private Sprite getSprite(UnitType ut)
    {
        Sprite sprite;
        if((sprite = (Sprite)spriteCache.get(ut)) == null)
        {
            sprite = new Sprite(ut.getImage(), ut.width, ut.height);
            spriteCache.put(ut, sprite);
        }
        return sprite;
    }

    /**
     * Uses a random frame from nextRandom(3) so the effect flickers.
     */
    private void drawSlash(int baseX, int baseY)
    {
        if(player.facingLeft)
        {
            getSprite(shockType).transform = 4;
            getSprite(shockType).setPos(baseX + shockType.width, baseY);
        } else
        {
            getSprite(shockType).transform = 0;
            getSprite(shockType).setPos(baseX, baseY);
        }
        getSprite(shockType).setFrame(GameCanvasBase.nextRandom(3));
        getSprite(shockType).draw(graphics);
    }

    /**
     * originX centres a map narrower than the screen and is negative for wider maps.
     */
    private void setLevelData(byte mapData[][])
    {
        levelData = mapData;
        tileW = tileInfo.width;
        tileH = tileInfo.height;
        levelCols = mapData[0].length;
        levelRows = mapData.length;
        tileSheet = tileInfo.getImage();
        tilesPerRow = tileSheet.getWidth() / tileW;
        originX = (128 - mapData[0].length * tileInfo.width) / 2;
    }

    /**
     * Draws the visible columns plus one. Each tile is clipped to its cell and the sheet is
     * shifted so that tile lands in it; with 8 tiles per sheet row, tile 19 comes from column 3 of
     * row 2.
     */
    private void drawMap(int cameraX, boolean invertDrawFlag, int rowOffset)
    {
        int startCol = cameraX / tileW;
        int endCol = startCol + 128 / tileW + 1;
        if(endCol >= levelCols)
            endCol = levelCols - 1;
        // tiles flagged 'o' are drawn in the foreground pass, all others in the background pass
        int drawFlag = !invertDrawFlag ? 1 : 0;
        for(tileCol = startCol; tileCol <= endCol; tileCol++)
        {
            for(tileRow = 0; tileRow < levelRows; tileRow++)
            {
                tileIndex = levelData[tileRow][tileCol % levelCols];
                if(((tileFlags[tileIndex] == 'o' ? 1 : 0) ^ drawFlag) != 0)
                {
                    drawX = tileCol * tileW - cameraX + rowOffset;
                    drawY = tileRow * tileH + offsetY;
                    graphics.setClip(drawX, drawY, tileW, tileH);
                    graphics.drawImage(tileSheet, drawX - tileIndex % tilesPerRow * tileW, drawY - tileIndex / tilesPerRow * tileH, 20);
                }
            }
        }
    }

    private boolean isWall(byte tileIndex)
    {
        if(tileFlags[tileIndex] == 'X')
            return true;
        else
            return false;
    }

    /**
     * The clip is one pixel larger because drawRect's outline covers w+1 by h+1 pixels.
     */
    private void drawRect(int x, int y, int w, int h, int color, 
            boolean fill)
    {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        if(fill)
            graphics.fillRect(x, y, w, h);
        else
            graphics.drawRect(x, y, w, h);
    }

    /**
     * Health and rage bars fill from the left. The focus enemy's bar is at most 42 wide,
     * right-aligned at 118, and fills from the right. With no focus, the next damageable enemy is
     * picked for the next frame.
     */
    private void drawHud()
    {
        drawBar(10, 5, 42, 6, player.hp * 100 / player.type.maxHp, 0x00ff00, true);
        int displayedRage;
        if(100 == rage)
            displayedRage = 5 == inputState ? 100 - inputTicks * 100 / 10 : rage;
        else
            displayedRage = rage;
        drawBar(10, 17, 42, 6, displayedRage, 0xffffff, true);
        if(focusUnit != null)
        {
            int focusBarW = Math.min(focusUnit.type.maxHp, 42);
            int focusHpPercent = focusUnit.hp * 100;
            // A zero maxHp would divide by zero, so the raw value is kept instead.
            if(focusUnit.type.maxHp != 0)
                focusHpPercent /= focusUnit.type.maxHp;
            drawBar(118 - focusBarW, 5, focusBarW, 6, focusHpPercent, 0x00ff00, false);
        } else
        {
            focusUnit = findFirstEnemy();
        }
        graphics.setClip(0, 0, 128, 112);
        graphics.setFont(GameCanvasBase.smallFont);
        graphics.setColor(0);
        // Drawing the score in black one pixel lower right first gives it a shadow.
        String scoreStr = Integer.toString(score);
        graphics.drawString(scoreStr, 118, 17, 24);
        graphics.setColor(0xffffff);
        graphics.drawString(scoreStr, 117, 16, 24);
        graphics.setColor(0xffff00);
        int damageCount = damageNumbers.size();
        // Floating numbers rise 3 pixels per frame and are dropped once above -20; one starting at
        // y 50 lasts 24 frames.
        for(int i = 0; i < damageCount; i++)
        {
            int numData[];
            graphics.drawString(Integer.toString((numData = (int[])damageNumbers.elementAt(i))[2]), numData[0] - scrollX, numData[1], 20);
            numData[1] -= 3;
            if(numData[1] < -20)
            {
                damageNumbers.removeElementAt(i);
                i--;
                damageCount = damageNumbers.size();
            }
        }

    }

    /**
     * The fill is w*percent/100 clamped to the bar, with the rest drawn red; 50% of 42 fills 21.
     */
    private void drawBar(int x, int y, int w, int h, int fillPercent, 
            int fillColor, boolean clipLeft)
    {
        int fillWidth = clampInt(w * fillPercent / 100, 0, w);
        drawRect(x + (clipLeft ? fillWidth : 0), y, w - fillWidth, h, 0xff0000, true);
        drawRect(x + (clipLeft ? 0 : w - fillWidth), y, fillWidth, h, fillColor, true);
        drawRect(x, y, w, h, 0, false);
    }

    /**
     * Past the end of the state's frame string it returns '0', which selects frameMap[0].
     */
    private static char getAnimChar(Unit unit)
    {
        String animStr = unit.type.idleFrames;
        switch(unit.state)
        {
        case 0:
            animStr = unit.type.idleFrames;
            break;

        case 1:
            animStr = unit.type.walkFrames;
            break;

        case 3:
            animStr = unit.type.attackFrames;
            break;

        case 4:
            animStr = unit.type.hurtFrames;
            break;

        case 5:
            animStr = unit.type.deathFrames;
            break;

        case 6:
            animStr = unit.type.dashFrames;
            break;

        case 7:
            animStr = unit.type.specialFrames;
            break;

        case 2:
        default:
            break;
        }
        if(unit.frame < animStr.length())
            return animStr.charAt(unit.frame);
        else
            return '0';
    }

    /**
     * Spawned units start at full health, idle, and facing the player.
     */
    private Unit spawnUnit(int x, int y, UnitType type)
    {
        Unit newUnit = new Unit(type);
        // The z field is then reset to the base height.
        newUnit.setX(x);
        newUnit.setY(y);
        newUnit.z = type.baseHeight;
        newUnit.hp = newUnit.type.maxHp;
        newUnit.setState(0);
        newUnit.facingLeft = newUnit.x >= player.x;
        // The random seed offsets each unit into SINE_STEPS so that bobbing units do not move in
        // step.
        if(type.bobbing)
            newUnit.seed = GameCanvasBase.nextRandom(UnitType.SINE_STEPS.length);
        return newUnit;
    }

    /**
     * Left is key code -3 or keypad 4, and right is -4 or keypad 6.
     */
    private static boolean isMoveKey(int key, boolean left)
    {
        if(left)
        {
            if(-3 != key && Canvas.KEY_NUM4 != key)
                return false;
            else
                return true;
        }
        if(-4 != key && Canvas.KEY_NUM6 != key)
            return false;
        else
            return true;
    }

    /**
     * Any key skips the current splash. A tap-and-tap on one direction makes a dash: press (2),
     * release within 4 ticks (3), then press again within 4 ticks (4). Pressing fire (-5 or keypad
     * 5) holds state 5, and any other key resets the machine.
     */
    public final void keyPressed(int key)
    {
        super.keyPressed(key);
        if(state == -3)
        {
            splashStart = 0L;
            return;
        }
        if(0 == inputState)
            if(isMoveKey(key, true))
            {
                inputState = 2;
                inputTicks = 0;
                inputLeft = true;
                return;
            }
        if(0 == inputState)
            if(isMoveKey(key, false))
            {
                inputState = 2;
                inputTicks = 0;
                inputLeft = false;
                return;
            }
        if(0 == inputState)
            if(-5 == key || Canvas.KEY_NUM5 == key)
            {
                inputState = 5;
                inputTicks = 0;
                return;
            }
        if(3 == inputState && 4 >= inputTicks)
            if(isMoveKey(key, inputLeft))
            {
                inputState = 4;
                inputTicks = 0;
                return;
            }
        inputState = 0;
        inputTicks = 0;
    }

    /**
     * Only a quick release of the held direction moves the tap machine on; any other release,
     * including fire, resets it and so cancels a pending special.
     */
    public final void keyReleased(int key)
    {
        super.keyReleased(key);
        if(2 == inputState)
            if(isMoveKey(key, inputLeft))
                if(4 >= inputTicks)
                {
                    inputState = 3;
                    inputTicks = 0;
                    return;
                }
        inputState = 0;
        inputTicks = 0;
    }

    /**
     * The flag file has one line per sheet row and one character per tile column; a 128-pixel
     * sheet of 16-pixel tiles needs 8 characters per line.
     */
    private char[] loadTileFlags(String flagPath)
    {
        StringBuffer flagSourceBuffer = readTextResource((new StringBuffer()).append("/res_s40m/").append(flagPath).append(".txt").toString());
        int tileColCount = tileInfo.getImage().getWidth() / tileInfo.width;
        int tileRowCount = tileInfo.getImage().getHeight() / tileInfo.height;
        char tileFlags[] = new char[tileColCount * tileRowCount];
        for(int rowIndex = 0; rowIndex < tileRowCount; rowIndex++)
        {
            String row = readLine(flagSourceBuffer);
            for(int col = 0; col < tileColCount; col++)
                tileFlags[rowIndex * tileColCount + col] = row.charAt(col);

        }

        return tileFlags;
    }

    /**
     * Sections of the script file are separated by '#'. A section is a tileset letter, enemy
     * letters up to 'T', shot letters up to 'E', then commands. World w, stage s lies after
     * (w-1)*3 + s-1 separators, so id 23 skips 5. A missing section returns false.
     */
    private boolean loadLevelScript(int levelIdx)
    {
        if(levelIdx == -1)
            return false;
        StringBuffer rawTextBuffer;
        if((rawTextBuffer = readTextResource("/levels_s40/script.scr")) == null)
            return false;
        String fullScript = rawTextBuffer.toString();
        int levelStart = (levelIdx / 10 - 1) * 3 + levelIdx % 10 - 1;
        int searchIndex = 0;
        for(int i = 0; i < levelStart; i++)
            if((searchIndex = fullScript.indexOf('#', searchIndex) + 1) < 1)
                return false;

        int sectionEnd;
        if((sectionEnd = fullScript.indexOf('#', searchIndex)) < 0)
            return false;
        // The section keeps its closing '#', which becomes the script's last command.
        StringBuffer scriptEntryBuffer = new StringBuffer(fullScript.substring(searchIndex, sectionEnd + 1));
        char tileType = readChar(scriptEntryBuffer);
        String tileSetName = null;
        if(tileType == 'f')
            tileSetName = "forest";
        else
        if(tileType == 'v')
            tileSetName = "village";
        else
        if(tileType == 's')
            tileSetName = "ship";
        else
        if(tileType == 'c')
            tileSetName = "castle";
        else
        if(tileType == 'h')
            tileSetName = "hell";
        loadTileset(null, tileSetName);
        parseEnemyLayout(scriptEntryBuffer);
        parseShotLayout(scriptEntryBuffer);
        script = scriptEntryBuffer;
        // script shares this buffer, so this drops the 'E' that ends the shot list.
        readChar(scriptEntryBuffer);
        return true;
    }

    /**
     * The names compared are the localized textLines entries that getUnitName produces, so saved
     * names only resolve with the same text file.
     */
    private UnitType getUnitByName(String name)
    {
        if(name.equals(textLines[31]))
            return orcAltType;
        if(name.equals(textLines[32]))
            return gnomeAltType;
        if(name.equals(textLines[33]))
            return ghoulAltType;
        if(name.equals(textLines[19]))
            return knightType;
        if(name.equals(textLines[20]))
            return amazonType;
        if(name.equals(textLines[21]))
            return wizardType;
        else
            return null;
    }

    /**
     * Map format: a width byte, one skipped byte, then 8 rows of width tile bytes. A missing
     * resource or a read error gives null.
     */
    private static byte[][] loadLevelMap(String mapName)
    {
        InputStream fileInputStream;
        if((fileInputStream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/levels_s40/").append(mapName).append(".map").toString())) == null)
            return null;
        DataInputStream dataInputStream = new DataInputStream(fileInputStream);
        try
        {
            byte map[][];
            try
            {
                byte mapWidth = dataInputStream.readByte();
                dataInputStream.readByte();
                map = new byte[8][mapWidth];
                for(int row = 0; row < 8; row++)
                    dataInputStream.read(map[row]);

            }
            finally
            {
                dataInputStream.close();
            }
            return map;
        }
        catch(IOException _ex)
        {
            return null;
        }
    }

    /**
     * The count is the number of characters before the first 'T'. An unknown letter reuses entry
     * 0.
     */
    private void parseEnemyLayout(StringBuffer bufferRef)
    {
        int totalEnemyTypes = bufferRef.toString().indexOf('T');
        enemyTypes = new UnitType[totalEnemyTypes];
        for(int i = 0; i < totalEnemyTypes; i++)
        {
            char enemyChar;
            if((enemyChar = readChar(bufferRef)) == 'a')
                enemyTypes[i] = archerType;
            else
            if(enemyChar == 'g')
                enemyTypes[i] = gnomeType;
            else
            if(enemyChar == 'w')
                enemyTypes[i] = wolfType;
            else
            if(enemyChar == 'h')
                enemyTypes[i] = ghoulType;
            else
            if(enemyChar == 'y')
                enemyTypes[i] = gargoyleType;
            else
            if(enemyChar == 'B')
                enemyTypes[i] = beholderType;
            else
            if(enemyChar == 'b')
                enemyTypes[i] = batType;
            else
            if(enemyChar == 'p')
                enemyTypes[i] = batAltType;
            else
            if(enemyChar == 's')
                enemyTypes[i] = spiderType;
            else
            if(enemyChar == 'o')
                enemyTypes[i] = orcType;
            else
            if(enemyChar == 'd')
                enemyTypes[i] = demonType;
            else
                enemyTypes[i] = enemyTypes[0];
        }

    }

    /**
     * The first character removed is the 'T' left by parseEnemyLayout; unknown shot letters become
     * rocks.
     */
    private void parseShotLayout(StringBuffer bufferRef)
    {
        readChar(bufferRef);
        int totalShots = bufferRef.toString().indexOf('E');
        shotTypes = new UnitType[totalShots];
        for(int i = 0; i < totalShots; i++)
        {
            char shotChar;
            if((shotChar = readChar(bufferRef)) == 'a')
                shotTypes[i] = arrowType;
            else
            if(shotChar == 's')
                shotTypes[i] = shockType;
            else
            if(shotChar == 'r')
                shotTypes[i] = rockType;
            else
            if(shotChar == 'f')
                shotTypes[i] = fireballType;
            else
                shotTypes[i] = rockType;
        }

    }

    /**
     * Removes and parses the leading digits. The script must have a digit at this point, since
     * Integer.parseInt throws NumberFormatException on an empty string.
     */
    private int readNumber(StringBuffer scriptBuffer)
    {
        numBuffer.setLength(0);
        int pos = 0;
        int length = scriptBuffer.length();
        while(pos < length) 
        {
            char digitChar;
            if(!Character.isDigit(digitChar = scriptBuffer.charAt(pos)))
                break;
            numBuffer.append(digitChar);
            pos++;
        }
        scriptBuffer.delete(0, numBuffer.length());
        return Integer.parseInt(numBuffer.toString());
    }

    // Runs one level script command; a command that cannot run yet is pushed back and false is returned.
    private boolean processScriptToken()
    {
        if(0 == script.length())
            return false;
        char scriptChar = readChar(script);
        boolean flag = true;
        switch(scriptChar)
        {
        case 'r':
            // 'r' sets the right scroll limit in tiles.
            maxScrollX = readNumber(script) * tileInfo.width;
            break;

        case 'l':
        {
            // 'l' sets the left limit, but never more than 64 pixels behind the camera, and drops
            // pickups left of it.
            int leftLimit;
            if((leftLimit = readNumber(script) * tileInfo.width) > scrollX - 64)
                leftLimit = scrollX - 64;
            minScrollX = leftLimit;
            for(int i = 0; i < pickups.size(); i++)
            {
                Unit unit;
                if((unit = (Unit)pickups.elementAt(i)).getX() < leftLimit)
                {
                    pickups.removeElementAt(i);
                    i--;
                }
            }

            break;
        }

        case 'G':
            blinkTimer = 12;
            break;

        case 'w':
        {
            // 'w' waits until the player reaches the given column; for "w40" with 16-pixel tiles,
            // it blocks until x is at least 640. A blocked wait puts the number back, and the
            // letter follows below.
            int waitColumn = readNumber(script);
            if(!(flag = player.getX() >= waitColumn * tileInfo.width))
                script.insert(0, Integer.toString(waitColumn));
            break;
        }

        case 'p':
        case 'g':
        case 'd':
        {
            int spawnY = readNumber(script) * tileInfo.height;
            int spawnX;
            // Pickups appear one tile past the right edge of the screen, capped at the last
            // column; with scrollX 0 and 16-pixel tiles that is x 144.
            if((spawnX = scrollX + (128 / tileInfo.width + 1) * tileInfo.width) >= levelMap[0].length * tileInfo.width)
                spawnX = (levelMap[0].length - 1) * tileInfo.width;
            int groundY = findGroundY(spawnX, spawnY);
            UnitType pickupType = miscsType;
            if(scriptChar == 'g')
                pickupType = miscsAltType;
            else
            if(scriptChar == 'd')
                pickupType = miscsAlt2Type;
            Unit piece;
            (piece = spawnUnit(spawnX, groundY, pickupType)).z = GameCanvasBase.nextRandom(100);
            pickups.addElement(piece);
            break;
        }

        case 'e':
        case 'b':
        case 't':
        {
            UnitType unitType;
            // 'e', 'b' and 't' read a table index from 1, a side letter and a row. Only 'r' spawns
            // past the right edge, capped two tiles before the map's end; any other letter spawns
            // half a tile behind the camera, or one tile in when that would be negative.
            if(scriptChar == 't')
                unitType = shotTypes[readNumber(script) - 1];
            else
                unitType = enemyTypes[readNumber(script) - 1];
            char directionChar = readChar(script);
            int startY = readNumber(script) * tileInfo.height + tileInfo.height / 2;
            int startX;
            if((startX = scrollX - tileInfo.width / 2) < 0)
                startX = tileInfo.width;
            if('r' == directionChar && (startX = scrollX + (128 / tileInfo.width + 1) * tileInfo.width) >= (levelMap[0].length - 1) * tileInfo.width)
                startX = (levelMap[0].length - 2) * tileInfo.width;
            Unit enemy = spawnUnit(startX, findGroundY(startX, startY), unitType);
            enemies.addElement(enemy);
            if(1 == enemies.size() && isPickupType(unitType))
                focusUnit = enemy;
            if(scriptChar == 'b')
            {
                bossTarget = enemy;
                focusUnit = bossTarget;
            }
            break;
        }

        case 'k':
        {
            int killTarget;
            // 'k' waits for that many kills since the last 'k' and spends them.
            if(flag = (killTarget = readNumber(script)) <= killCount)
                killCount -= killTarget;
            else
                script.insert(0, Integer.toString(killTarget));
            break;
        }

        // '#' ends the level; tickMessage moves to the next level when the message expires.
        case '#':
            setMessage(14);
            break;

        // An unknown character is put back, so script processing stops at it on every frame.
        default:
            flag = false;
            break;
        }
        if(!flag)
            script.insert(0, scriptChar);
        return flag;
    }

    /**
     * If the requested cell is a wall, the column is scanned upward from the bottom row to the
     * lowest non-wall row; the result is that row's centre.
     */
    private int findGroundY(int x, int startY)
    {
        int col = x / tileInfo.width;
        int row = startY / tileInfo.height;
        if(isWall(levelMap[row][col]))
            for(row = levelMap.length - 1; isWall(levelMap[row][col]); row--) ;
        return row * tileInfo.height + tileInfo.height / 2;
    }

    /**
     * The character map is drawn unscrolled at originX, with the selection arrows two tiles to
     * either side of the hero's column 4.
     */
    private void drawCharacterSelect()
    {
        drawMap(0, false, originX);
        int cell = player.type.frameMap[getAnimChar(player) - '0'];
        drawUnit(player, 0, cell / 100, cell % 100);
        drawMap(0, true, originX);
        graphics.setClip(0, 0, 128, 112);
        int arrowY = player.getY() - 20 + offsetY;
        int arrowOffset = 2 * tileInfo.width;
        drawIcon(originX + tileInfo.width * 4 - arrowOffset, arrowY, 4);
        drawIcon(originX + tileInfo.width * 4 + arrowOffset, arrowY, 6);
        int statsY;
        if((statsY = offsetY) < 0)
            statsY = 0;
        drawStats(statsY);
        drawSoftKeys(menuSoftKeys);
    }

    /**
     * Bar values: power (maxHp + 2*attackDamage)*90/200, so 100 and 10 give 54%; speed (speedX +
     * speedY)*75/100; rage rageGain*350/100. Anchor 68 is BASELINE|LEFT.
     */
    private void drawStats(int offsetY)
    {
        graphics.setClip(0, 0, 128, 112);
        graphics.setColor(0xffffff);
        graphics.setFont(GameCanvasBase.smallFont);
        int centerX = originX;
        graphics.drawString(getUnitName(player.type), centerX + tileInfo.width * 4, 1 + offsetY, 17);
        int baseY = menuY;
        int halfItem = itemHeight / 2;
        int barH = itemHeight / 3;
        UnitType ut = player.type;
        graphics.drawString(textLines[16], 12, baseY + halfItem, 68);
        graphics.drawString(textLines[17], 12, (baseY += itemHeight) + halfItem, 68);
        graphics.drawString(textLines[18], 12, (baseY += itemHeight) + halfItem, 68);
        int barY = menuY + itemHeight / 2 - barH;
        drawBar(63, barY, 51, barH, (ut.maxHp + ut.attackDamage * 2) * 90 / 200, 0x00ff00, true);
        drawBar(63, barY += itemHeight, 51, barH, (ut.speedX + ut.speedY) * 75 / 100, 0x00ff00, true);
        drawBar(63, barY += itemHeight, 51, barH, ut.rageGain * 350 / 100, 0x00ff00, true);
    }

    /**
     * Types other than the six heroes and companions get "unknown", which getUnitByName does not
     * resolve.
     */
    private String getUnitName(UnitType ut)
    {
        if(knightType == ut)
            return textLines[19];
        if(amazonType == ut)
            return textLines[20];
        if(wizardType == ut)
            return textLines[21];
        if(ut == orcAltType)
            return textLines[31];
        if(ut == gnomeAltType)
            return textLines[32];
        if(ut == ghoulAltType)
            return textLines[33];
        else
            return "unknown";
    }

    /**
     * Removes and returns the first character; the buffer must not be empty.
     */
    private static char readChar(StringBuffer scriptBuffer)
    {
        char readChar = scriptBuffer.charAt(0);
        scriptBuffer.deleteCharAt(0);
        return readChar;
    }

    /**
     * Reads up to a CR or LF, then skips the whole run of line breaks, so blank lines vanish:
     * "ab\r\n\r\ncd" returns "ab" and leaves "cd".
     */
    public static String readLine(StringBuffer textSourceBuffer)
    {
        StringBuffer accumulator = new StringBuffer();
        while(0 < textSourceBuffer.length()) 
        {
            char lineChar;
            if('\r' == (lineChar = textSourceBuffer.charAt(0)) || '\n' == lineChar)
                break;
            textSourceBuffer.deleteCharAt(0);
            accumulator.append(lineChar);
        }
        while(0 < textSourceBuffer.length()) 
        {
            char leadingChar;
            if('\r' != (leadingChar = textSourceBuffer.charAt(0)) && '\n' != leadingChar)
                break;
            textSourceBuffer.deleteCharAt(0);
        }
        return accumulator.toString();
    }

    /**
     * Bytes are decoded with the platform's default encoding.
     */
    private static StringBuffer readTextResource(String resourcePath)
    {
        return new StringBuffer(new String(GameCanvasBase.loadResource(resourcePath)));
    }

    // Reads a UTF-16LE text resource (skipping its 2-byte header) into lines, unescaping \n and \\.
    private static String[] loadLines(String linesPath)
    {
        byte rawData[];
        int rawSize = (rawData = GameCanvasBase.loadResource(linesPath)).length / 2;
        char charBuffer[] = new char[rawSize + 2];
        int offsetBuffer[] = new int[rawSize + 2];
        int charIndex = 0;
        int lineCount = 0;
        offsetBuffer[lineCount++] = 0;
        // Byte pairs are read low byte first, starting after the header. Only a CR LF pair ends a
        // line; it is removed from the text and the line start is recorded, so "A\r\nB" gives
        // lines "A" and "B". A lone LF stays in the text.
        for(int i = 2; i < rawSize * 2; i += 2)
        {
            int charCode = (0xff & rawData[i]) + ((0xff & rawData[i + 1]) << 8);
            charBuffer[charIndex++] = (char)charCode;
            if(charIndex > 1)
                if(charBuffer[charIndex - 2] == '\\')
                {
                    if(charBuffer[charIndex - 1] == 'n')
                    {
                        charBuffer[charIndex - 2] = '\n';
                        charIndex--;
                    } else
                    if(charBuffer[charIndex - 1] == '\\')
                        charIndex--;
                } else
                if(charBuffer[charIndex - 2] == '\r' && charBuffer[charIndex - 1] == '\n')
                    offsetBuffer[lineCount++] = charIndex -= 2;
        }

        offsetBuffer[lineCount] = charIndex;
        String lines[] = new String[lineCount];
        for(int line = 0; line < lineCount; line++)
        {
            lines[line] = "";
            for(int pos = offsetBuffer[line]; pos < offsetBuffer[line + 1]; pos++)
                lines[line] = (new StringBuffer()).append(lines[line]).append(charBuffer[pos]).toString();

        }

        return lines;
    }

    /**
     * Each world has three stages: 12 → 13, 13 → 21, and after 43 the result is -1, which makes
     * enterLevel finish the run.
     */
    private static int nextLevelId(int currentId)
    {
        int world = currentId / 10;
        int levelStep = currentId % 10;
        if(levelStep < 3)
            levelStep++;
        else
        if(world >= 4)
            return -1;
        else
        {
            world++;
            levelStep = 1;
        }
        return world * 10 + levelStep;
    }
}
