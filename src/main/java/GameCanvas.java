/*
 * Runs a tile-based city simulation on a 240 by 320 canvas. It loads strings, images and 60 by 60
 * maps from resources, advances the board one row per runTurn call, and draws the isometric view,
 * menus and text pages into an off-screen image that paint copies. All state is static and shared
 * by one loop: run first finishes the staged set-up in runInitStage, then on each tick takes one
 * queued key, acts on it by screenState, and runs timed turns. dispatchCommand turns menu ids into
 * screens, renderScreen redraws the layers its flag bits pick, and record stores keep progress and
 * saved games.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable 
{
    /**
     * Font for normal text. renderScreen sets it as the active font on entry and after each
     * highlighted row, so the highlight font never stays active by mistake.
     */
    private static GameState plainFont;
    /**
     * Same glyph list as plainFont but loaded from the highlight resource; drawn for the row under
     * the cursor and for a budget value while it is being edited.
     */
    private static GameState highlightFont;
    /**
     * Soft-key captions drawn at the bottom left and bottom right of every screen except the
     * splash and loading pages. setKeyLabel fills them from strings, and run sets them again each
     * time the screen changes.
     */
    private static String leftKeyLabel;
    private static String rightKeyLabel;
    /**
     * Shared random source for the simulation, map generation and event rolls; every draw goes
     * through randomBelow.
     */
    private static Random random;
    /**
     * Row of the level list last highlighted on screen 2. Command 171 puts the cursor back on it
     * when the list is rebuilt, so returning to the list keeps the earlier choice.
     */
    private static int levelCursor = 0;
    /**
     * Number of entries in maplist.bin, set whenever the level list is read. The result summary
     * compares completedLevelCount with it.
     */
    private static int mapCount;

    /**
     * Current screen id. renderScreen and the key handler in run switch on it, and a change
     * against lastScreen makes run drop input and set the soft keys. 0 is loading, 7 the map view,
     * 8 to 11 the panels over the map, and 17 and 18 the splash pages.
     */
    public static int screenState = 0;
    /**
     * Screen that run last set up; -1 until the first tick. dispatchCommand redraws at once only
     * when screenState already equals it, since otherwise run redraws the new screen anyway.
     */
    public static int lastScreen = -1;
    /**
     * Counts the start-up steps runInitStage has finished; run loops until it reaches 5, and
     * resumeGame redraws only after that.
     */
    public static int initStage = 0;
    /**
     * 200 ints kept across games in the personal_data record. Indices 16 to 175 hold 16 item
     * slots. Among the low indices, 1 and 2 gate sound and Renderer.alert, 4 blocks random events,
     * 5 holds points, 6 the counter of the rank formula, 7 a saved time, 9 the difficulty and 10
     * the completion bits.
     */
    private static int[] personalData;
    /**
     * Working copy of personalData used during play. raiseEvent adds slot items here and
     * removeItemSlot drops them; only commitWorkingItems copies the slots back, so changes made
     * without a commit are lost on the next copyToWorkingData.
     */
    private static int[] workingData;
    /**
     * String index of each slot item's name, 16 slots plus one spare entry; saved after
     * personalData and mirrored by workingItemNameIds during play.
     */
    private static int[] itemNameIds;
    private static int[] workingItemNameIds;
    /**
     * 160 ints read from the map file. Index 0 is the map index, 1 the starting value of
     * cityState[7], 2 a divisor used in scoring and growth, 16 and 17 the used board width and
     * height, and from 18 on the event table of four ints per row.
     */
    private static int[] mapInfo;
    /**
     * Scratch text for pages built in dispatchCommand and on the splash screens; pageChars holds
     * the same text after wrapping.
     */
    private static String pageText;
    private static char[] pageChars;

    /**
     * String index of the name given to a slot item earned on this map. It comes from the map file
     * and is saved with the game.
     */
    private static int rewardNameId;
    /**
     * String index of the ticker text for each event row; raiseEvent looks up the row index here.
     */
    private static int[] eventTextIds;
    /**
     * Number of set bits of personalData[10] among the listed maps, counted while the level list
     * is read.
     */
    private static int completedLevelCount;
    /**
     * Index in the level list of the level being played. It is saved with the game and gives the
     * completion bit that command 222 sets.
     */
    private static int activeLevelIndex;
    /**
     * Ticker text that scrolls across the strip at y 50; null when nothing is shown.
     */
    private static String newsText;
    /**
     * Set by resumeGame and consumed by run on its next tick, which then forgets the held and
     * previous key masks.
     */
    public static boolean clearKeysRequested = false;
    /**
     * Event row last put on the ticker, so the same event is not added twice in a row; -1 after a
     * reset.
     */
    private static int lastNewsEvent = -1;
    /**
     * Pixel width of newsText. run compares newsX with it to tell when the text has fully left the
     * strip.
     */
    private static int newsWidth = 0;
    /**
     * Left offset of the ticker text inside the strip; starts at 219 and moves 6 px left every 150
     * ms.
     */
    private static int newsX = 0;
    /**
     * Full crossings the ticker text still makes before it is dropped.
     */
    private static int newsPassesLeft = 0;
    /**
     * 80 ints of per-game state, saved with the board. 0 and 1 are the view offsets, 2 and 3 the
     * cursor column and row, 4 the speed, 5 the time, 6 and 7 the two totals on the status bar, 8
     * to 12 rates, 13 a counter, 14 to 25 zone totals and trends, 26 to 41 the three moving
     * events, and 42 a one-shot flag.
     */
    private static int[] cityState;
    /**
     * 30 per-pass counters rebuilt from the board and not saved. Index 0 is the row being
     * processed, 28 and 29 the board size in 6-cell blocks. Accumulators such as 2, 6, 8, 10, 12,
     * 15, 18, 21 and 23 are filled during a pass and copied to the index just below at the end of
     * it.
     */
    private static int[] simStats;
    /**
     * Tile kind per cell, indexed [row][col]. The array is always 60 by 60, but only mapInfo[17]
     * rows and mapInfo[16] columns are used. Kind 32 marks a cell covered by a larger object.
     */
    private static byte[][] cellKinds;
    /**
     * Packed per-cell data: level and land value nibbles for zones, traffic in the low byte for
     * networks, effect fields for kind 54, the anchor position for kind 32, and flag bits 29, 30
     * and 31.
     */
    private static int[][] cellValues;
    /**
     * Each influence grid has one entry per 6 by 6 block of the board, 10 by 10 in all. The next
     * grids collect a pass while it runs and are copied over the current ones after the last row,
     * so readers always see a complete pass.
     */
    private static byte[][] policeCover;
    private static byte[][] nextPoliceCover;
    private static byte[][] fireCover;
    private static byte[][] nextFireCover;
    private static byte[][] pollution;
    private static byte[][] nextPollution;
    private static short[][] density;
    private static short[][] nextDensity;
    private static byte[][] amenity;
    private static byte[][] nextAmenity;
    /**
     * Map indices offered in the level list. null forces loadMapData(1, ...) to read the list
     * again before it is shown; the result summary and a change of difficulty both set it to null.
     */
    private static int[] levelMapIds;
    /**
     * Names of the offered maps, parallel to levelMapIds.
     */
    private static String[] levelNames;
    /**
     * Briefing text of the chosen map, or the fixed free-play or tutorial text.
     */
    private static String briefingText;
    /**
     * Index in levelMapIds chosen on screen 2; command 173 loads that map.
     */
    private static int levelIndex;
    /**
     * Command ids of the visible list, parallel to menuLabels; -1 marks a hidden entry. Several
     * cases assign shared constant arrays here. Comparisons use equals, which for arrays is
     * identity, so they test which constant array is installed, not its contents.
     */
    private static int[] currentList;
    /**
     * Text of each row of currentList; text pages keep their whole wrapped text in entry 0.
     */
    private static String[] menuLabels;
    /**
     * Tiles per zone kind and their share of the total, filled by command 2 for the statistics
     * popup.
     */
    private static int[] zoneCounts = new int[4];
    private static int[] zonePercents = new int[4];
    /**
     * Count of cells of each kind from the last full pass. runTurn reads it for growth rules and
     * finances; nextKindCounts collects the pass in progress.
     */
    private static short[] kindCounts;
    private static short[] nextKindCounts;
    /**
     * One flag per needsPower cell, in board order. pickUnpoweredBuildings shuffles it each pass,
     * and runTurn sets bit 31 on the cells whose flag is 1.
     */
    private static byte[] unpoweredFlags;
    /**
     * Tool applied at the cursor: 0 clears, 1 to 21 are build items, and 40 and up are item slots
     * (slot = item - 40).
     */
    private static int selectedItem;
    /**
     * selectedItem as it was when query mode started, restored on leaving it.
     */
    private static int savedItem;
    /**
     * Highlighted row among the eight tool groups on screen 8; groupOffset is added when indexing
     * the group tables.
     */
    private static int groupCursor = 0;
    private static int groupOffset = 0;
    /**
     * Highlighted icon of the in-game menu on screens 10 and 11; menuOffset is added when indexing
     * the menu tables.
     */
    private static int menuCursor = 0;
    private static int menuOffset = 0;
    /**
     * Highlighted index in currentList. On screen 9 it is an index into the icon grid, and cursor
     * % 8 gives the row in the panel.
     */
    private static int cursor;
    /**
     * First visible row of a list. Some screens move it by one row, others by a page of seven.
     */
    private static int listTop;
    /**
     * Vertical offset of a text page, 0 at the top and lowered by 20 per step down.
     */
    private static int scrollY;
    /**
     * Action code of the key to handle this tick, -1 for none; run fills it from new presses and
     * from repeats.
     */
    private static int lastKey = -1;
    /**
     * Key masks of this tick and the last one, one bit per action code; a press is a bit set now
     * but not before.
     */
    private static int currentKeys = 0;
    private static int previousKeys = 0;
    /**
     * Height in pixels of the current text page or list. It bounds how far scrollY may go, 20 px
     * per list row.
     */
    private static int pageHeight;
    /**
     * While true, up, down, left and right change the budget value under the cursor instead of
     * moving the cursor.
     */
    private static boolean editingBudget;
    /**
     * Set by every renderScreen call; run presents the image once at the end of the tick and
     * clears it.
     */
    private static boolean needsRepaint;
    /**
     * When not empty it replaces the panel's content; it also carries the text of the message
     * screens 13, 16 and 27 to 29.
     */
    private static String messageText = "";

    /**
     * Loading-bar counters; renderScreen draws a bar 200 * progressDone / progressTotal px wide,
     * so progressTotal must not be 0.
     */
    private static int progressDone = 0;

    private static int progressTotal = 40;
    /**
     * Images by resource number: entry i holds /i.png for 0 to 27, 28 a splash image and 29 an
     * optional extra one.
     */
    private static Image[] images;
    /**
     * Off-screen image of the map view, 240 by 224, blitted at y 72; paintMap draws into it
     * through mapPainter.
     */
    private static Image mapImage;
    /**
     * 120 by 120 overview drawn by paintMinimap and shown in the map-view popup.
     */
    private static Image minimapImage;
    public static Image loadingImage;
    /**
     * Painters bound to mapImage and minimapImage; screenPainter draws into screenImage.
     */
    private static GameSceneState mapPainter;
    private static GameSceneState minimapPainter;
    /**
     * Caption of the current minimap mode, drawn in the strip next to the menu entry name.
     */
    private static String mapViewCaption;

    /**
     * Time of the last animation step; runTurn steps animFrame through 0 and 1 and animPhase
     * through 0, 1 and 2 once a second.
     */
    private static long lastAnimTime = 0L;
    private static int animFrame = 0;
    private static int animPhase = 0;

    /**
     * Snapshot of heldKeys taken at each press or release, so a key that goes down and up between
     * two ticks is still seen once.
     */
    private static int latchedKeys = 0;
    /**
     * Consecutive * presses on the map; two in a row toggle cheatsArmed.
     */
    private static int starPresses = 0;
    /**
     * Chosen difficulty, 1 to 5, or 0 before one is chosen. It is saved as personalData[9] and
     * picks the string set in loadStrings.
     */
    public static int difficulty = 0;
    /**
     * Map-screen toggles: fastMove makes cursor steps 6 cells long, and queryMode shows the kind
     * under the cursor instead of placing.
     */
    private static boolean fastMove;
    private static boolean queryMode;
    /**
     * Armed by two * presses; the next key on the map then acts as a cheat key and disarms it.
     */
    private static boolean cheatsArmed;
    /**
     * Markers for the highlighted level on screen 2: an item was earned there, and the level is
     * completed.
     */
    private static boolean levelRewardHeld;
    private static boolean levelCompleted;
    /**
     * Start the sweep, wander and track events on the next eligible call; each is cleared when its
     * event starts.
     */
    private static boolean forceSweep;
    private static boolean forceWander;
    private static boolean forceTrack;
    /**
     * The MIDlet that owns this canvas; used for resources, application properties, platform
     * requests and exit.
     */
    public static Sim midlet;
    /**
     * Set by requestDestroy for the owner to read; run's loop goes on while loopRunning is true.
     */
    public static boolean destroyRequested;
    public static boolean loopRunning;
    /**
     * Painter bound to screenImage; every screen is drawn through it and shown with present.
     */
    private static GameSceneState screenPainter;
    /**
     * Twelve bytes kept in the scratchpad store: a big-endian int at 0 for the scenario save and
     * at 4 for the free-play save, holding the saved map index, and at 8 a mark that personal data
     * was written. A zero int means no save.
     */
    private static byte[] saveMarks = new byte[12];
    /**
     * The 280 texts of the chosen string set; most labels and messages are indices into this
     * array.
     */
    private static final String[] strings = new String[280];
    /**
     * Clock value read once at the start of each tick; time checks in the tick and in runTurn use
     * it so they agree with each other.
     */
    private static long tickTime = System.currentTimeMillis();
    /**
     * True when the strip showed a menu or group name on the last redraw; the ticker waits until
     * it is cleared.
     */
    private static boolean stripLabelShown;
    /**
     * True once the save question was shown, so repeating the save command runs the save itself.
     */
    private static boolean saveConfirmed;
    /**
     * Track where a text page came from, so the back key returns to the options or help list on
     * screen 11.
     */
    private static boolean fromOptions;
    private static boolean inHelp;
    /**
     * Whether the cursor can pick rows of the current list; false for text pages and summaries.
     */
    private static boolean listSelectable;
    /**
     * Title shown in the strip while an options or help page is open on screen 11.
     */
    private static String titleText;
    /**
     * Asks run to rebuild soft keys and redraw although the screen id did not change.
     */
    private static boolean screenDirty = false;
    /**
     * 0 is a scenario saved in the "scenario" store, 1 free play on a generated map saved in
     * "freeplay", 2 the tutorial, which pauses and quitting never save.
     */
    private static int gameMode;
    /**
     * Mode chosen by the player, kept while the tutorial runs first and restored when it ends or
     * is left.
     */
    private static int modeAfterTutorial;
    /**
     * Tutorial popup state: 0 none, 1 intro, 3 step text, 4 step done, 5 finish. tutorialStep
     * picks the current item and texts, and stepActions counts placements within the step.
     */
    private static int tutorialPhase = 0;
    private static int tutorialStep = 0;
    private static int stepActions = 1;
    private static String tutorialText = null;

    /**
     * Time the current tutorial step was completed; placeTile waits 500 ms from it.
     */
    private static long stepDoneTime = 0L;
    /**
     * 240 by 320 image that renderScreen draws into and paint copies to the display.
     */
    private static Image screenImage;
    /**
     * Pending key events from keyPressed and keyReleased, at most four; run handles one per tick,
     * in arrival order.
     */
    private static final Vector eventQueue = new Vector(4);
    /**
     * Set by command 172 so the resetSimulation inside loadGameState keeps the saved cityState[6].
     */
    private static boolean continuingGame = false;
    /**
     * This is set when a sweep starts in runTurn. While it is true, runTurn starts no further sweep.
     */
    public static boolean sweepStarted = false;
    /**
     * One bit per action code for keys currently down, updated from the event queue.
     */
    private static int heldKeys = 0;

    /**
     * Only seeds the random source and stores the MIDlet; everything else is created in
     * runInitStage once run starts.
     */
    public GameCanvas(Sim sim) {
        random = new Random();
        midlet = sim;
    }


    /**
     * Reads strings.bin: 1405 little-endian 16-bit offsets, then the text bytes of five sets of
     * 281 entries. Entry l spans offsets[l+1] - offsets[l] bytes, so a whole set can be skipped
     * using only the differences. The set is Sim.stringSet - 1 when that is nonzero, else
     * difficulty - 1 floored at 0; difficulty 3 skips 2 * 281 = 562 entries. An IOException stops
     * the reading and leaves the later strings as they were.
     */
    private static void loadStrings() {
        DataInputStream inputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/strings.bin"));
        int[] offsets = new int[1405];
        try {
            // offset table: 16-bit little-endian entries
            for (int i = 0; i < 1405; i++) {
                int b1 = inputStream.read();
                int b2 = inputStream.read();
                offsets[i] = (b2 << 8) + b1;
            }

            int set;
            if (Sim.stringSet == 0) {
                set = difficulty > 0 ? difficulty - 1 : 0;
            } else {
                set = Sim.stringSet - 1;
            }

            // skip the string sets before the selected one
            int l;
            for (l = 0; l < 281 * set; l++) {
                inputStream.skipBytes(offsets[l + 1] - offsets[l]);
            }

            // l keeps counting from where the skip stopped, so entry l belongs to the selected
            // set. Only 280 of its 281 entries are read, but the skip above counts all 281 per
            // set.
            for (int i = 0; i < 280; l++) {
                byte[] bytes = new byte[offsets[l + 1] - offsets[l]];
                inputStream.readFully(bytes);
                // new String(bytes) decodes with the platform's default encoding.
                strings[i] = new String(bytes);
                // string 190 carries a '%' placeholder for the application version
                if (i == 190) {
                    int q = strings[190].indexOf('%');
                    // getAppProperty returns null when the attribute is missing, and the
                    // concatenation would then put the text null into the string.
                    strings[190] = strings[190].substring(0, q) + midlet.getAppProperty("MIDlet-Version") + strings[190].substring(q + 1);
                }

                i++;
            }
            inputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Looks up each index in strings and wraps it to 211 px, the width of the list panels. The
     * array is new each call, so callers may overwrite entries such as menuLabels[0] without
     * touching other lists.
     */
    private static String[] getTexts(short[] stringIndices) {
        String[] decodedStrings = new String[stringIndices.length];
        for (int i = 0; i < stringIndices.length; i++) {
            decodedStrings[i] = new String(GameSceneState.wrap(strings[stringIndices[i]], 211));
        }
        return decodedStrings;
    }

    private static void setTextRows(String inputString) {
        // The count is one more than the number of '|' separators, so an empty string yields one
        // empty item. "a|b|c" gives 3 items and a pageHeight of 60.
        int count = 1;
        int pos = -1;
        while ((pos = inputString.indexOf('|', pos + 1)) != -1)
            count++;

        // Every row starts as id -1, hidden and not selectable; command 20 later overwrites the
        // last two ids to make its answers selectable.
        currentList = new int[count];
        menuLabels = new String[count];

        pos = 0;
        for (int i = 0; i < count; i++) {
            int newPos = i < count - 1 ? inputString.indexOf('|', pos) : inputString.length();
            currentList[i] = -1;
            menuLabels[i] = inputString.substring(pos, newPos);
            pos = newPos + 1;
        }
        pageHeight = 20 * count;
    }

    /**
     * Builds one '|'-prefixed line for a packed effect: '+' or '_' by the sign of the scaled
     * amount, then the effect's name. Only the sign is used, never the magnitude. Types 1 and 2
     * negate the first entry of the COVER_SPREADS row the amount picks, type 4 takes the
     * POLLUTION_SPREADS entry the same way, and types 3 and 5 to 9 use the raw amount. Type 0 or
     * any type above 9 gives '+' with no name.
     */
    private static String effectLabel(int type, int value) {
        String prefix = "|";
        int scaledValue = 0;

        switch (type) {
            case 1:
                // The amount picks the row, clamped to the last row, so a large amount reads the
                // widest spread instead of throwing.
                scaledValue = -GameConstants.COVER_SPREADS[Math.min(value, GameConstants.COVER_SPREADS.length - 1)][0];
                break;
            case 2:
                scaledValue = -GameConstants.COVER_SPREADS[Math.min(value, GameConstants.COVER_SPREADS.length - 1)][0];
                break;
            case 4:
                scaledValue = GameConstants.POLLUTION_SPREADS[Math.min(value, GameConstants.POLLUTION_SPREADS.length - 1)][0];
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                scaledValue = value;
                break;
        }

        String formattedValue = scaledValue < 0 ? prefix + "_" : prefix + "+";

        switch (type) {
            case 1:
                // Types 1 and 4 share their names with the minimap modes 84 and 83, strings[184]
                // and strings[183].
                formattedValue += strings[184];
                break;
            case 2:
                formattedValue += strings[239];
                break;
            case 3:
                formattedValue += strings[240];
                break;
            case 4:
                formattedValue += strings[183];
                break;
            case 5:
                formattedValue += strings[241];
                break;
            case 6:
                formattedValue += strings[242];
                break;
            case 7:
                formattedValue += strings[243];
                break;
            case 8:
                formattedValue += strings[244];
                break;
            case 9:
                formattedValue += strings[245];
                break;
        }

        return formattedValue;
    }

    private static void playSound(int x) {
        // Sound plays only while personalData[1] is 0; command 30 flips it and plays a sound when
        // it turns back on.
        if (personalData[1] == 0)
            Renderer.trigger(x);
    }

    /**
     * Reads saveMarks from record 1 of the scratchpad store, creating the store when it is
     * missing. Any exception leaves saveMarks as it was, all zero on a first start.
     */
    private static void loadScratchpad() {
        try {
            RecordStore recordStore;
            // A new store is seeded with the current saveMarks, so record 1 exists on the next load.
            if ((recordStore = RecordStore.openRecordStore("scratchpad", true)).getNumRecords() == 0) {
                recordStore.closeRecordStore();
                saveScratchpad();
                return;
            }
            // The stored record replaces saveMarks entirely, so its length is whatever was last
            // written, 12 bytes from saveScratchpad.
            saveMarks = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes all 12 bytes of saveMarks as record 1, adding the record to an empty store. Errors
     * are swallowed after a try to close, so callers do not learn whether the marks were stored.
     */
    public static void saveScratchpad() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("scratchpad", true)).getNumRecords() == 0)
                recordStore.addRecord(saveMarks, 0, saveMarks.length);
            else
                recordStore.setRecord(1, saveMarks, 0, saveMarks.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // The close sits in its own try because recordStore is still null when openRecordStore
            // itself threw.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    //random value smaller than x.
    private static int randomBelow(int x) {
        // The unsigned shift drops the sign bit, so the remainder is never negative. x must be
        // positive, since x = 0 throws ArithmeticException. For x = 4 the result is 0, 1, 2 or 3.
        return (random.nextInt() >>> 1) % x;
    }

    private static int yearFromTime(int x) {
        // Time in cityState[5] counts 360 units per year and 30 per month, so yearFromTime(725) is
        // 2.
        return x / 360;
    }

    private static int monthFromTime(long x) {
        // Gives a month of 1 to 12: x = 395 falls in 30-unit month 13, 13 % 12 = 1, plus 1 gives
        // 2.
        return (int) (x / 30L % 12L + 1L);
    }


    /**
     * Each of the 16 item slots is 10 ints in workingData from index 16: item id, cost, base item,
     * use type, two pairs of effect type and amount, the map it was earned on and the map it was
     * used on. Slot 3 starts at 16 + 30 = 46.
     */
    private static int getSlotItemId(int slot) {
        return workingData[16 + 10 * slot];
    }

    private static int getSlotCost(int slot) {
        return workingData[17 + 10 * slot];
    }

    /**
     * The base item is an ordinary item number; its itemKinds entry gives the tile kind drawn and
     * its icon stands for the slot item.
     */
    private static int getSlotBaseItem(int slot) {
        return workingData[18 + 10 * slot];
    }

    /**
     * Use type 0 items are consumed when placed; use type 1 items stay, but cannot be placed twice
     * on the same map.
     */
    private static int getSlotUseType(int slot) {
        return workingData[19 + 10 * slot];
    }

    private static int getSlotEffect1Type(int slot) {
        return workingData[20 + 10 * slot];
    }

    private static int getSlotEffect1Amount(int slot) {
        return workingData[21 + 10 * slot];
    }

    private static int getSlotEffect2Type(int slot) {
        return workingData[22 + 10 * slot];
    }

    private static int getSlotEffect2Amount(int slot) {
        return workingData[23 + 10 * slot];
    }

    /**
     * raiseEvent writes mapInfo[0] of the map where the item was granted; hasItemFromLevel reads
     * it for the marker on screen 2.
     */
    private static int getSlotLevelEarned(int slot) {
        return workingData[24 + 10 * slot];
    }

    /**
     * placeTile writes mapInfo[0] here when a use-type-1 item is placed, and isUnavailable then
     * blocks the item on that map. The result summary clears it for use-type-1 slots, and
     * initMapState clears the saved copies in personalData.
     */
    private static int getSlotLevelUsed(int slot) {
        return workingData[25 + 10 * slot];
    }

    /**
     * Counts slots with a nonzero id. removeItemSlot shifts later slots down and raiseEvent fills
     * the slot at this count, so the used slots are the first ones.
     */
    private static int countRewardItems() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (getSlotItemId(i) != 0) count++;
        }
        return count;
    }

    /**
     * raiseEvent calls this with mapInfo[3] so an item id already held is not granted again.
     */
    private static boolean hasItemId(int value) {
        for (int i = 0; i < 16; i++) {
            if (getSlotItemId(i) == value) return true;
        }
        return false;
    }

    private static boolean hasItemFromLevel(int kind) {
        // Compares the earned-on field with a map index, as taken from levelMapIds for the
        // highlighted row.
        for (int i = 0; i < 16; i++) {
            if (getSlotLevelEarned(i) == kind) return true;
        }
        return false;
    }

    /**
     * Starts a game's working copy from the saved data; called when a new game is chosen and at
     * start-up, so items earned but never committed disappear.
     */
    private static void copyToWorkingData() {
        // workingData must be at least as long as personalData.
        System.arraycopy(personalData, 0, workingData, 0, personalData.length);
        System.arraycopy(itemNameIds, 0, workingItemNameIds, 0, itemNameIds.length);
        workingData[176] = personalData[176];
    }

    private static void removeItemSlot(int slot) {
        // Slots after this one shift down by one. When slot is 0 this reads up to index 185, so
        // workingData needs at least 186 entries and workingItemNameIds at least 17. Index 176 is not
        // part of the shift, so it is cleared on its own.
        System.arraycopy(workingData, 16 + 10 * (slot + 1), workingData, 16 + 10 * slot, 10 * (16 - slot));
        System.arraycopy(workingItemNameIds, slot + 1, workingItemNameIds, slot, 16 - slot);
        workingData[176] = 0;
    }

    private static void commitWorkingItems() {
        // Only the slot region 16..175 and index 176 are copied back. Indices 0..15 of personalData
        // stay as they are.
        System.arraycopy(workingData, 16, personalData, 16, 160);
        System.arraycopy(workingItemNameIds, 0, itemNameIds, 0, itemNameIds.length);
        personalData[176] = workingData[176];
    }

    private static void setDefaults() {
        // personalData[7] is the time a scenario starts from in initMapState; savePersonalData
        // calls this when it finds 0 there.
        personalData[0] = 100;
        personalData[6] = 1;
        personalData[7] = 722160;
    }

    private static void resetValues() {
        for (int i = 0; i < 200; i++) {
            // Indices 1, 2, 4, 9, 12 and 13 survive a reset. personalData needs at least 200 entries.
            switch (i) {
                case 1:
                case 2:
                case 4:
                case 9:
                case 12:
                case 13:
                    break;
                default:
                    personalData[i] = 0;
                    break;
            }
        }
        setDefaults();
    }

    /**
     * Each event row is four ints in mapInfo from index 18: the month it is checked in, a
     * statistic id that runTurn turns into a value, a threshold, and a compareWithOp operator. Row
     * 2 starts at 26, and row 32 ends at 149.
     */
    private static int getEventMonth(int row) {
        return mapInfo[18 + 4 * row];
    }

    private static int getEventStat(int row) {
        return mapInfo[19 + 4 * row];
    }

    private static int getEventThreshold(int row) {
        return mapInfo[20 + 4 * row];
    }

    private static int getEventOp(int row) {
        return mapInfo[21 + 4 * row];
    }

    /**
     * Operators 0 to 5 are ==, >=, <=, >, < and !=; any other operator never matches, so such an
     * event row never fires.
     */
    private static boolean compareWithOp(int value, int target, int type) {
        if (type == 0)
            return value == target;
        if (type == 1)
            return value >= target;
        if (type == 2)
            return value <= target;
        if (type == 3)
            return value > target;
        if (type == 4)
            return value < target;
        if (type == 5) return value != target;
        return false;
    }

    private static int turnDelayForSpeed(int level) {
        // Milliseconds between automatic turns for the speed in cityState[4]: 1 gives 800, 2 gives
        // 400, and 3 or any other value 100. Speed 0 is never passed here, since run skips turns
        // then.
        if (level == 1)
            return 800;
        else if (level == 2)
            return 400;
        return 100;
    }

    private static int budgetMax(int type) {
        // Upper bound of a budget row: row 0, stored in cityState[9], goes up to 14 and rows 1 to
        // 3, cityState[10] to [12], up to 100.
        if (type == 0)
            return 14;
        else
            return 100;
    }

    /**
     * Kinds 14 to 31 form three network groups of six: 14 to 19, 20 to 25 and 26 to 31. In each
     * group the first three are land shapes and the last three the same shapes on water.
     */
    private static boolean isPowerLine(int value) {
        return 14 <= value && value <= 19;
    }

    private static boolean isRoad(int value) {
        return 20 <= value && value <= 25;
    }

    /**
     * reshapeNetworkTile uses this so roads and rails join each other while power lines join only
     * power lines.
     */
    private static boolean isRoadOrRail(int value) {
        return 20 <= value && value <= 31;
    }

    /**
     * Any network kind; networkLinkCount counts links across all three groups.
     */
    private static boolean isNetworkTile(int value) {
        return 14 <= value && value <= 31;
    }

    private static boolean isNetworkOnWater(int value) {
        // Together with isRoadOrRailOnLand, this splits 17..31 into alternating runs of three.
        return (23 <= value && value <= 25) || (17 <= value && value <= 19) || (29 <= value && value <= 31);
    }

    /**
     * Network cells on land that carry traffic; paintMap draws moving frames for them when their
     * traffic level is above 0.
     */
    private static boolean isRoadOrRailOnLand(int value) {
        return (20 <= value && value <= 22) || (26 <= value && value <= 28);
    }

    /**
     * Kinds counted into simStats[1] as demand and given bit 31 when placed; kinds 50 and 51 are
     * outside both ranges.
     */
    private static boolean needsPower(int value) {
        return (33 <= value && value <= 49) || (52 <= value && value <= 54);
    }

    private static boolean isZone(int value) {
        // The three kinds with growth levels; runTurn grows them, pays income from them and may
        // start a bit-29 state on them.
        return 33 <= value && value <= 35;
    }

    /**
     * Kinds 36 to 54; the statistics count them together in the fourth column.
     */
    private static boolean isBuilding(int value) {
        return 36 <= value && value <= 54;
    }

    private static boolean isFlammable(int value) {
        // Kind 4 and every kind from 33 up. Covered cells, kind 32, do not qualify, so callers
        // look up the anchor first.
        return value == 4 || value > 32;
    }

    private static boolean isWaterOrShore(int value) {
        // Water and shore kinds; kind 13 is open water, where networks take their water shapes.
        return 5 <= value && value <= 13;
    }

    private static int listRowOffset() {
        // Shifts popup rows down by 12 rows for the presetList array only; since equals compares
        // identity, a copy of that array would not shift.
        return currentList.equals(GameConstants.presetList) ? 12 : 0;
    }

    private static int footprintSize(int ch) {
        // Side length in cells of a kind's footprint: 1 up to kind 32, 4 for 49, 3 for 48, 50 and
        // 51, and 2 for every other kind.
        if (ch <= 32) return 1;
        if (ch == 49) return 4;
        if (ch == 48 || ch == 50 || ch == 51) return 3;
        return 2;
    }

    private static int withFlagBit31(int val) {
        // Flag bits in cellValues: bit 31 is set on placed needsPower cells and by the unpowered
        // pick, bit 29 is the state damageArea and runTurn start and burnDown ends, and bit 30
        // marks a bit-29 cell that touchesSpreadingFire looks for around its neighbours.
        return val | 0x80000000;
    }

    private static int clearFlagBit31(int val) {
        return val & 0x7fffffff;
    }

    private static boolean hasFlagBit31(int val) {
        return (val & 0x80000000) != 0;
    }

    private static int withFlagBit29(int val) {
        return val | 0x20000000;
    }

    private static int withFlagBit30(int val) {
        return val | 0x40000000;
    }

    private static boolean hasFlagBit29(int val) {
        return (val & 0x20000000) != 0;
    }

    private static boolean hasFlagBit30(int val) {
        return (val & 0x40000000) != 0;
    }

    private static int lowNibble(int val) {
        // Bits 0 to 3 hold a zone's level and bits 4 to 7 its land value. The setters mask the new
        // value to four bits, so neighbouring fields stay intact: withMidNibble(0x25, 3) gives
        // 0x35.
        return val & 0x0F;
    }

    private static int withLowNibble(int val, int low) {
        return (val & ~0x0F) | (low & 0x0F);
    }

    private static int midNibble(int val) {
        return (val & 0xF0) >>> 4;
    }

    private static int withMidNibble(int val, int mid) {
        return (val & ~0xF0) | ((mid & 0x0F) << 4);
    }

    private static int lowByte(int val) {
        // The low byte also holds a network tile's traffic level and, on kind 54, the kind
        // paintMap draws.
        return val & 0xFF;
    }

    private static int withLowByte(int val, int low) {
        return (val & ~0xFF) | (low & 0xFF);
    }

    private static int nibbleAt8(int val) {
        // Kind 54 cells pack two effects: a type in bits 8 to 11 and an amount in 12 to 17, then a
        // type in 18 to 21 and an amount in 22 to 27, clear of flag bits 29 to 31.
        return (val >>> 8) & 0x0F;
    }

    private static int sixBitsAt12(int val) {
        return (val >>> 12) & 0x3F;
    }

    private static int nibbleAt18(int val) {
        return (val >>> 18) & 0x0F;
    }

    private static int sixBitsAt22(int val) {
        return (val >>> 22) & 0x3F;
    }

    private static int packFields(int low, int b1, int b2, int b3, int b4) {
        // Inverse of lowByte and the four effect readers. Nothing is masked, so inputs must
        // already fit their widths: low 54 with type 1 and amount 3 gives 54 + 256 + 12288 =
        // 12598.
        return low | (b1 << 8) | (b2 << 12) | (b3 << 18) | (b4 << 22);
    }

    private static int trafficOf(int val) {
        return lowByte(val);
    }

    private static int withTraffic(int val, int low) {
        return withLowByte(val, low);
    }

    private static int anchorX(int val) {
        // Covered cells keep their anchor's column in the low byte and row in the next, as
        // packTwoBytes writes them; both fit easily, the board being at most 60 wide.
        return val & 0xFF;
    }

    private static int anchorY(int val) {
        return (val >>> 8) & 0xFF;
    }

    private static int packTwoBytes(int low, int high) {
        return low | (high << 8);
    }

    private static void initMapState() {
        // Prepares a freshly loaded or generated board. It resets cityState with a centred view
        // and starting values, moves the stored flag bit, and marks the covered cells of every
        // large object. It must run before resetSimulation, which counts the kinds this step
        // rewrites to 32.
        sweepStarted = false;
        for (int i = 0; i < 80; i++)
            cityState[i] = 0;
        // This rounds down to a multiple of 6, the block size of fireCoverAt, crimeAt and
        // pollutionAt. For a 64×64 board: (64+64-16)/2 = 56, 56/6 = 9, 9*6 = 54, so cityState[1]
        // ends at 50.
        cityState[0] = cityState[1] = (mapInfo[16] + mapInfo[17] - 16) / 2 / 6 * 6;
        cityState[1] -= 4;
        // The cursor starts at the board centre, 30 and 30 on a 60 by 60 board and 6 and 6 on the
        // tutorial board.
        cityState[2] = mapInfo[16] / 2;
        cityState[3] = mapInfo[17] / 2;
        // Speed 1, so turns come every 800 ms until the player changes it.
        cityState[4] = 1;
        if (gameMode == 0) {
            // A scenario continues from personalData[7], the time stored when the last scenario
            // ended; free play and the tutorial always start from the same fixed time.
            cityState[5] = personalData[7];
        } else {
            cityState[5] = 722160;
        }
        // The map sets the amount available for building; placeTile deducts costs from
        // cityState[7].
        cityState[7] = mapInfo[1];
        cityState[9] = cityState[8] = 7;
        // Rows 1 to 3 of the budget start at 100 percent, and cityState[8] and [9] at 7.
        cityState[11] = cityState[10] = cityState[12] = 100;
        // -1 marks the track and wander events as idle; the sweep is idle when cityState[33] is 0,
        // which the clearing loop already set.
        cityState[26] = cityState[41] = -1;
        personalData[8] = 0;
        for (int y = 0; y < mapInfo[17]; y++)
            for (int x = 0; x < mapInfo[16]; x++) {
                byte objectKind;
                if ((objectKind = cellKinds[y][x]) == 32) continue;
                int objectAttributes = cellValues[y][x];
                int objectSize = footprintSize(objectKind);
                // Map files store the bit-29 flag at bit 7, because cell values are read as single
                // bytes; it is moved up to bit 29 here.
                if ((objectAttributes & 0x80) != 0)
                    cellValues[y][x] = objectAttributes & ~0x80 | 0x20000000;
                // larger objects: the other covered cells point back to the origin cell
                if (objectSize > 1)
                    for (int dy = 0; dy < objectSize; dy++)
                        for (int dx = 0; dx < objectSize; dx++)
                            if (dy != 0 || dx != 0) {
                                cellKinds[y + dy][x + dx] = 32;
                                cellValues[y + dy][x + dx] = packTwoBytes(x, y);
                            }
            }

        // Field J of every slot in personalData is cleared.
        for (int i = 0; i < 16; i++)
            personalData[25 + 10 * i] = 0;
    }

    private static void pickUnpoweredBuildings() {
        // Chooses which needsPower cells run flagged this pass. The shortfall, demand simStats[1]
        // minus capacity simStats[11] plus simStats[13], is spread at random: with 10 such cells
        // and capacity 7, the first 3 of 10 flags are set to 1, then 10 random swaps scatter them.
        simStats[3] = Math.max(0, simStats[1] - (simStats[11] + simStats[13]));
        for (int i = 0; i < simStats[1]; i++)
            unpoweredFlags[i] = (byte) (i < simStats[3] ? 1 : 0);
        // This is only reached when simStats[3] > 0, which implies simStats[1] > 0, so randomBelow
        // never gets zero. unpoweredFlags must hold at least simStats[1] entries.
        if (simStats[3] > 0)
            for (int i = 0; i < simStats[1]; i++) {
                // x and y may be equal, which simply leaves that swap without effect.
                int x = randomBelow(simStats[1]);
                int y = randomBelow(simStats[1]);
                byte t = unpoweredFlags[x];
                unpoweredFlags[x] = unpoweredFlags[y];
                unpoweredFlags[y] = t;
            }
    }

    private static int fireCoverAt(int x, int y) {
        // Every block reader divides by 6, so cells 0 to 5 share block 0; coordinates must lie on
        // the board.
        return fireCover[y / 6][x / 6];
    }

    private static int crimeAt(int x, int y) {
        // Crime is density in units of 500 minus the police cover, floored at 0. Density 2600
        // with cover 3 gives 5 - 3 = 2.
        return Math.max(0, density[y / 6][x / 6] / 500 - policeCover[y / 6][x / 6]);
    }

    private static int pollutionAt(int x, int y) {
        // Block pollution in tens, lowered by one per 25 of cityState[13] and raised by one per
        // full 10000 that cityState[6] exceeds simStats[17]. With 45, 50 and an excess of 25000 it
        // is 4 - 2 + 2 = 4. The result can be negative.
        return pollution[y / 6][x / 6] / 10 - cityState[13] / 25 + Math.max(0, (cityState[6] - simStats[17]) / 10000);
    }

    /**
     * Clamped to 0 to 3 so it fits the mid nibble and the frame tables: amenity 12, crime 1 and
     * pollution 0 give 12 / 3 - 1 = 3.
     */
    private static int landValueAt(int col, int row) { return Math.min(3, Math.max(0, amenity[row / 6][col / 6] / 3 - crimeAt(col, row) - pollutionAt(col, row))); }
    private static int trafficLevel(int col, int row) {
        // Adds the block's density to that of its four neighbours, skipping neighbours beyond
        // simStats[28] and simStats[29], and maps the sum to 0 to 3 in steps of 10000. 8000 + 4000
        // + 3000 = 15000 gives level 1.
        int c = col / 6, r = row / 6, v = density[r][c];
        if (c > 0) v += density[r][c - 1];
        if (r > 0) v += density[r - 1][c];
        if (c < simStats[28] - 1) v += density[r][c + 1];
        if (r < simStats[29] - 1) v += density[r + 1][c];
        if (v < 10000) return 0;
        if (v < 20000) return 1;
        if (v < 30000) return 2;
        return 3;
    }

    private static void spreadPoliceCover(int col, int row, int[] values) {
        // Adds values[d] to every block within 3 blocks whose Manhattan distance d is below
        // values.length, scaled by cityState[10]. The area is clipped to the 10 by 10 grid, not to
        // the used board, and results saturate at the byte range instead of wrapping.
        int startCol = col / 6;
        int startRow = row / 6;
        // The limits keep startCol + c and startRow + r inside 0 to 9: at block column 1 the loop
        // starts at -1, at column 9 it stops at 0.
        for (int c = Math.max(-3, -startCol); c <= Math.min(3, 10 - startCol - 1); c++)
            for (int r = Math.max(-3, -startRow); r <= Math.min(3, 10 - startRow - 1); r++) {
                int dist = Math.abs(c) + Math.abs(r);
                if (dist < values.length) {
                    // The spread is scaled by cityState[10] percent: values[dist] = 20 at 50
                    // adds 10.
                    int value = nextPoliceCover[startRow + r][startCol + c] + values[dist] * cityState[10] / 100;
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    nextPoliceCover[startRow + r][startCol + c] = (byte) value;
                }
            }
    }
    private static void spreadFireCover(int col, int row, int[] values) {
        // Same spread as spreadPoliceCover, scaled by cityState[11] instead of cityState[10];
        // kinds 40, 42 and 43 and effect type 2 call it.
        int startCol = col / 6;
        int startRow = row / 6;
        for (int c = Math.max(-3, -startCol); c <= Math.min(3, 10 - startCol - 1); c++)
            for (int r = Math.max(-3, -startRow); r <= Math.min(3, 10 - startRow - 1); r++) {
                int dist = Math.abs(c) + Math.abs(r);
                if (dist < values.length) {
                    int value = nextFireCover[startRow + r][startCol + c] + values[dist] * cityState[11] / 100;
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    nextFireCover[startRow + r][startCol + c] = (byte) value;
                }
            }
    }
    private static void spreadPollution(int col, int row, int[] values) {
        // Unscaled, so negative entries in a spread table lower pollution by the same amount; the
        // byte clamp also applies downward.
        int startCol = col / 6;
        int startRow = row / 6;
        int endCol = Math.min(2, 10 - startCol - 1);
        int endRow = Math.min(2, 10 - startRow - 1);
        // Same spread as spreadPoliceCover but with a radius of 2 blocks and no percentage scaling.
        for (int c = Math.max(-2, -startCol); c <= endCol; c++)
            for (int r = Math.max(-2, -startRow); r <= endRow; r++) {
                int dist = Math.abs(c) + Math.abs(r);
                if (dist < values.length) {
                    int value = nextPollution[startRow + r][startCol + c] + values[dist];
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    nextPollution[startRow + r][startCol + c] = (byte) value;
                }
            }
    }
    private static void addDensity(int col, int row, int weight) {
        // Saturates at 32767, so a crowded block cannot wrap negative and flip trafficLevel or
        // crimeAt.
        int value = nextDensity[row / 6][col / 6] + weight;
        if (value > 32767) value = 32767;
        nextDensity[row / 6][col / 6] = (short) value;
    }
    private static void addAmenity(int col, int row, int amount) {
        // Saturates at 127; water cells add 1 each, and kinds 36, 38 and 54 add 6.
        int value = nextAmenity[row / 6][col / 6] + amount;
        if (value > 127) value = 127;
        nextAmenity[row / 6][col / 6] = (byte) value;
    }
    private static void resetSimulation() {
        // Clears per-pass statistics and influence grids, recounts kinds from the board and runs
        // one silent pass to rebuild the grids. Every map load, map generation and game load ends
        // here, after initMapState wherever that applies.
        menuCursor = 0;
        groupCursor = 0;
        savedItem = 0;
        selectedItem = 0;
        newsText = null;
        lastNewsEvent = -1;
        // Clearing all 30 entries also sets simStats[0] to 0, so the silent pass starts at the top
        // row.
        for (int i = 0; i < 30; i++)
            simStats[i] = 0;
        // Grid size in 6-cell blocks, set after the clearing loop that would zero it. A 12 x 12
        // board gives 2 x 2 blocks, which bounds the neighbour checks in trafficLevel.
        simStats[28] = mapInfo[16] / 6;
        simStats[29] = mapInfo[17] / 6;
        // All 10 by 10 entries are cleared whatever the board size, because the spreads can write
        // anywhere in that grid.
        for (int col = 9; col >= 0; col--) {
            for (int row = 9; row >= 0; row--) {
                nextAmenity[col][row] = 0;
                amenity[col][row] = 0;
                nextPollution[col][row] = 0;
                pollution[col][row] = 0;
                nextFireCover[col][row] = 0;
                fireCover[col][row] = 0;
                nextPoliceCover[col][row] = 0;
                policeCover[col][row] = 0;
                density[col][row] = 0;
                nextDensity[col][row] = 0;
            }
        }
        for (int row = 59; row >= 0; row--)
            nextKindCounts[row] = kindCounts[row] = 0;
        // unpoweredFlags has 900 entries, one per possible needsPower cell it can flag.
        for (int i = 899; i >= 0; i--)
            unpoweredFlags[i] = 0;
        simStats[4] = 0;
        for (int row = 0; row < mapInfo[17]; row++) {
            for (int col = 0; col < mapInfo[16]; col++) {
                byte b = cellKinds[row][col];
                int w = cellValues[row][col];
                // Cell kinds index kindCounts directly, so every kind in the map must lie in
                // 0..59.
                kindCounts[b]++;
                if (needsPower(b))
                    simStats[1]++;
                // simStats[4] counts cells that start with bit 29; burnDown lowers it and
                // damageArea and runTurn raise it.
                if (hasFlagBit29(w))
                    simStats[4]++;
            }
        }
        pickUnpoweredBuildings();
        // With animate false runTurn never returns early, so the loop below makes exactly
        // mapInfo[17] calls, one per row: 12 on the tutorial board, 60 on a full board.
        simStats[0] = 0;
        // Turns are run until simStats[0] drops back to zero; runTurn must eventually clear it or
        // this never returns.
        do
            runTurn(false);
        while (simStats[0] != 0);
        // continuingGame skips this reset for one map load only, since it is cleared right after.
        if (gameMode == 0 && !continuingGame)
            cityState[6] = 20000;
        continuingGame = false;
    }
    private static int itemFootprint(int item) {
        // Items from 40 up take 2; negative itemKinds entries take 1.
        if (item >= 40) return 2;
        // Items 0 to 39 take the footprint of the kind itemKinds maps them to; slot items are
        // placed as 2 by 2 whatever their base item.
        byte kind = itemKinds[item];
        return kind >= 0 ? footprintSize(kind) : 1;
    }
    private static int unlockRequirement(int icon) {
        // Minimum cityState[13] for a build icon: 10 for icon 10, 20 for icons 3, 13 and 14, 50
        // for icon 15, otherwise none. cityState[13] grows once a year by the count of kind 53.
        if (icon == 10) return 10;
        if (icon == 3 || icon == 14 || icon == 13) return 20;
        if (icon == 15) return 50;
        return 0;
    }
    private static boolean isUnavailable(int icon) {
        // Decides whether a tool can be used now. A true result makes the panels draw the icon
        // from image 1, makes placeTile refuse, and lets the info box explain why.
        if (gameMode == 2) {
            // In the tutorial only the current step's item and the navigation icons 29 to 31 can
            // be used, whatever the costs.
            if (icon != TUTORIAL_ITEMS[tutorialStep]
                    && (icon < 29 || icon > 31))
                return true;
            return false;
        }
        if (icon == 22) {
            // Icon 22 opens the item grid, which needs at least one held item.
            if (countRewardItems() == 0)
                return true;
            return false;
        }
        if (icon >= 40) {
            // Slot items are checked with the slot's own cost and use type rather than the tables.
            icon -= 40;
            // Slot entries are available when cityState[7] covers getSlotCost and the slot is not
            // kind 1 tied to the current mapInfo[0].
            if (cityState[7] >= getSlotCost(icon)
                    && (getSlotUseType(icon) != 1 || mapInfo[0] != getSlotLevelUsed(icon)))
                return false;
            return true;
        }
        // Icon 0 and the ids from 23 to 39 have no cost check and are always usable.
        if (icon > 22 || icon == 0)
            return false;
        // Other icons need cityState[7] to cover the item cost and cityState[13] to cover the
        // unlockRequirement amount.
        if (cityState[7] >= itemCosts[icon] && cityState[13] >= unlockRequirement(icon))
            return false;
        return true;
    }
    // Grid of 8 columns with 21-pixel cells; rows start one cell down.
    private static int iconSourceY(int index) {
        // Index 9 gives y = (1 + 1) * 21 = 42, and iconSourceX gives x = 1 * 21 = 21.
        return (index / 8 + 1) * 21;
    }
    /**
     * Icons sit in an 8-wide grid of 21-pixel cells, so index 9 is at x 21; only iconSourceY adds
     * the one-cell offset.
     */
    private static int iconSourceX(int index) {
        return index % 8 * 21;
    }
    // With more than one row, every eighth cell and the last cell hold navigation entries.
    private static boolean buildRewardGrid() {
        // Fills currentList with the held slot items as ids 40 and up, plus navigation cells when
        // more than one row is needed. Returns false with no items, and the caller then plays a
        // refusal sound.
        int active = countRewardItems();
        if (active == 0)
            return false;
        // Rows hold seven items plus one navigation cell. 10 items give (10 + 6) / 7 = 2 rows and
        // 12 entries: items at 0 to 6, id 30 at 7, items at 8 to 10 and id 29 at 11.
        int rows = active <= 8 ? 1 : (active + 6) / 7;
        currentList = new int[rows >= 2 ? active + rows : active];
        int j = 0;
        // Navigation ids: 30 ends the first row, 29 the last and 31 the rows between. In the key
        // handler 30 and 31 move to the next row and 29 returns the cursor to 0.
        for (int i = 0; i < currentList.length; i++)
            if (rows >= 2 && i % 8 == 7)
                currentList[i] = i / 8 == 0 ? 30 : (i / 8 == rows - 1 ? 29 : 31);
            else if (rows >= 2 && i == currentList.length - 1)
                currentList[i] = 29;
            else {
                // 28 fills a position when items run out; the grid draws icon 28 there and the key
                // handler refuses it.
                currentList[i] = j < active ? 40 + j : 28;
                j++;
            }
        return true;
    }

    // Buffering and image resources
    private static void writeIntAt(int pos, int i) {
        // Stores i big-endian at saveMarks[pos] to saveMarks[pos + 3]. It changes memory only;
        // saveScratchpad makes it persistent.
        saveMarks[pos + 0] = (byte) ((i >> 24) & 0xff);
        saveMarks[pos + 1] = (byte) ((i >> 16) & 0xff);
        saveMarks[pos + 2] = (byte) ((i >> 8) & 0xff);
        saveMarks[pos + 3] = (byte) ((i >> 0) & 0xff);
    }
    private static boolean isZeroInt(int pos) {
        // Each byte is sign-extended before the OR, so any nonzero byte leaves bits set; the
        // result is zero exactly when all four bytes are zero.
        return (saveMarks[pos + 0] << 24 | saveMarks[pos + 1] << 16 | saveMarks[pos + 2] << 8 | saveMarks[pos + 3] << 0) == 0;
    }
    private static Image getImage(int index) {
        return images[index];
    }
    /**
     * Loads /0.png to /27.png into images, running the garbage collector before each one, and
     * advances the loading bar unless screenState is 19. It always returns true.
     */
    private static boolean loadImages() {
        progressDone = 0;
        // 28 steps against a total of 30, so the bar stops short of full here.
        progressTotal = 30;
        for (int i = 0; i < 28; i++) {
            System.gc();
            try {
                // A failed load leaves that slot of images unchanged and does not stop the
                // rest.
                images[i] = Image.createImage("/" + i + ".png");
            } catch (Throwable e) {
            }
            if (screenState != 19) {
                progressDone++;
                renderScreen(31);
                screenPainter.present(true);
            }
        }
        return true;
    }
    private static boolean loadImagesChecked() {
        if (!loadImages())
            return false;
        return true;
    }

    // Map lifecycle and random generation
    private static boolean loadMapData(int type, int index) {
        // Type 1 reads the level list from maplist.bin, type 2 only the briefing string index at
        // the head of a map file, and type 3 the whole map followed by initMapState and
        // resetSimulation. Returns false on an I/O error; the streams are closed either way.
        boolean ok = true;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            if (type == 1) {
                is = midlet.getClass().getResourceAsStream("/maplist.bin");
                // maplist.bin holds a count, then for each map its index and the string index of
                // its name.
                int count = (dis = new DataInputStream(is)).readInt();
                int[] mapIds = new int[count];
                String[] mapNames = new String[count];
                mapCount = count;
                completedLevelCount = 0;
                for (int i = 0; i < mapCount; i++) {
                    mapIds[i] = dis.readInt();
                    int s = dis.readInt();
                    mapNames[i] = strings[s];
                    // Bit i of personalData[10] marks the i-th map of the list as completed, so
                    // the list order must not change between releases of the data.
                    if ((personalData[10] & 1 << i) != 0)
                        completedLevelCount++;
                }
                // Offers up to 5 maps plus one per set bit of personalData[10], capped at the list
                // size. For example, a list of 8 with 2 bits set gives 7 choices.
                int minimum = Math.min(5, mapCount);
                // completedLevelCount adds one map per completed level, so finishing levels opens
                // new ones at the end of the list.
                minimum += completedLevelCount;
                if (minimum > mapCount)
                    minimum = mapCount;
                levelMapIds = new int[minimum];
                levelNames = new String[minimum];
                System.arraycopy(mapIds, 0, levelMapIds, 0, minimum);
                System.arraycopy(mapNames, 0, levelNames, 0, minimum);
            } else {
                // Pads index to three digits: 7 gives "0007", whose last three characters make
                // /map007.dat.
                String map = "000" + index;
                map = "/map" + map.substring(map.length() - 3, map.length());
                is = midlet.getClass().getResourceAsStream(map + ".dat");
                // The first int of every map file is the string index of its briefing; type 2
                // stops right after it.
                int n = (dis = new DataInputStream(is)).readInt();
                if (type == 2) {
                    briefingText = strings[n];
                } else {
                    // Every file stores a full 60 by 60 board whatever mapInfo[16] and [17] say;
                    // the loading bar moves only while the loading screen, state 0, is up.
                    for (int i = 0; i < 60; i++) {
                        dis.readFully(cellKinds[i]);
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        renderScreen(31);
                        screenPainter.present(true);
                    }
                    // Cell values are stored one signed byte per cell and widened to int here;
                    // initMapState then moves bit 7 to bit 29.
                    for (int y = 0; y < 60; y++) {
                        for (int x = 0; x < 60; x++)
                            cellValues[y][x] = dis.readByte();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (y % 2 == 0) {
                            renderScreen(31);
                            screenPainter.present(true);
                        }
                    }
                    for (int i = 0; i < 160; i++) {
                        mapInfo[i] = dis.readInt();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (i % 2 == 0) {
                            renderScreen(31);
                            screenPainter.present(true);
                        }
                    }
                    // rewardNameId names the slot item raiseEvent may grant when this map is
                    // completed.
                    rewardNameId = dis.readInt();
                    for (int i = 0; i < 33; i++) {
                        eventTextIds[i] = dis.readInt();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (i % 2 == 0) {
                            renderScreen(31);
                            screenPainter.present(true);
                        }
                    }
                    initMapState();
                    resetSimulation();
                }
                // Clears any loading message so the next panel shows its list instead.
                messageText = "";
            }
        } catch (IOException exc) {
            ok = false;
        }
        try {
            if (dis != null)
                dis.close();
            if (is != null)
                is.close();
        } catch (Exception e) {
        }
        // A failed list load leaves levelMapIds null.
        if (type == 1 && !ok)
            levelMapIds = null;
        return ok;
    }
    /**
     * Sets up the tutorial's empty 12 by 12 board with 10000 to spend. personalData[4] = 1 keeps
     * bit-29 starts and moving events from triggering; command 23 and the end of the tutorial set
     * it back to 0.
     */
    private static void initTutorialMap() {
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++) {
                cellValues[y][x] = 0;
                cellKinds[y][x] = 0;
            }
        mapInfo[16] = 12;
        mapInfo[17] = 12;
        mapInfo[2] = 1;
        personalData[4] = 1;
        mapInfo[1] = 10000;
        eventTextIds[0] = 0x105;
        // The tutorial always starts at step 0 with its action counter at 1.
        tutorialStep = 0;
        stepActions = 1;
        initMapState();
        resetSimulation();
    }
    /**
     * Creates a free-play board from a random map of the level list: objects, zones and buildings
     * become kind 0 or 2 at random, networks stay and are reshaped, and shore kinds are tidied. It
     * ends like a loaded map, through initMapState and resetSimulation, with 30000 to spend.
     */
    private static void buildRandomMap() {
        int size = 0;
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/maplist.bin");
            DataInputStream dis = new DataInputStream(is);
            // Only the count at the head of maplist.bin is read, for the random pick.
            size = dis.readInt();
            dis.close();
            is.close();
        } catch (IOException e) {
        }
        progressDone = 0;
        progressTotal = 493;
        // Setting screenState to 0 makes loadMapData draw its progress too.
        screenState = 0;
        renderScreen(31);
        screenPainter.present(true);
        loadMapData(1, personalData[6]);
        // randomBelow(size) needs a positive size; the modulo keeps the pick inside the offered
        // list, which can be shorter than the full count.
        loadMapData(3, levelMapIds[randomBelow(size) % levelMapIds.length]);
        int width = mapInfo[16], height = mapInfo[17];
        // Conversion reads original kinds from this copy because reshapeNetworkTile and the loop below
        // overwrite cellKinds while neighbouring cells are still being examined.
        byte[][] temp = new byte[height][width];
        // Each copied row advances the loading bar, one of the 60 extra rows in the 493 total.
        for (int y = 0; y < height; y++) {
            System.arraycopy(cellKinds[y], 0, temp[y], 0, width);
            progressDone++;
            renderScreen(31);
            screenPainter.present(true);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte t = temp[y][x];
                cellValues[y][x] = 0;
                // Covered cells, zones, buildings and any kind above 54 become bare kind 0 or kind
                // 2 with even odds.
                if (t == 32 || isZone(t) || isBuilding(t) || t > 54) {
                    t = (byte) (randomBelow(2) == 0 ? 0 : 2);
                } else if (isNetworkTile(t)) {
                    // reshapeNetworkTile writes cellKinds itself, so the kind is read back from there
                    // rather than kept from temp.
                    reshapeNetworkTile(x, y);
                    // reshapeNetworkTile has just written the shape into cellKinds; reading it
                    // back keeps the final write below from undoing it.
                    t = cellKinds[y][x];
                } else if (t == 3 || t == 4 || t == 36) {
                    // Kinds 3, 4 and 36 become kind 2, and kind 1 becomes kind 0.
                    t = 2;
                } else if (t == 1) {
                    t = 0;
                }
                cellKinds[y][x] = t;
            }
            progressDone++;
            renderScreen(31);
            screenPainter.present(true);
        }
        fixShorelines(width, height);
        // mapInfo[2] = 1 makes the scoring and growth divisors in runTurn as small as they can be.
        mapInfo[2] = 1;
        personalData[4] = 0;
        mapInfo[1] = 30000;
        eventTextIds[0] = 0x5d;
        initMapState();
        resetSimulation();
    }
    /**
     * Retypes cells of kind 0 or 2 that border open water, kind 13, into shore kinds 5, 7, 8, 9,
     * 11 or 12 by fixed neighbour patterns, then turns any remaining kind 0 next to 13 into kind
     * 2. Off-board neighbours read as -1, which matches no pattern and is not water. Later rules
     * override earlier ones, and the scan runs top to bottom, so a cell already sees its retyped
     * upper and left neighbours.
     */
    private static void fixShorelines(int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int t = cellKinds[y][x];
                byte up = y > 0 ? cellKinds[y - 1][x] : (byte) -1;
                byte down = y < height - 1 ? cellKinds[y + 1][x] : (byte) -1;
                byte left = x > 0 ? cellKinds[y][x - 1] : (byte) -1;
                byte right = x < width - 1 ? cellKinds[y][x + 1] : (byte) -1;
                if (t == 0 || t == 2) {
                    if (!isWaterOrShore(left) && right == 13 && (up == 5 && down == 5 || up == 13 && down == 5 || up == 13 && down == 12 || up == 5 && down == 12)) {
                        t = 5;
                    }
                    if (!isWaterOrShore(up) && down == 13 && (left == 7 && !isWaterOrShore(right) || left == 6 && right == 7 || left == 7 && right == 7 || left == 7 && right == 8 || left == 13 && right == 7)) {
                        t = 7;
                    }
                    if (!isWaterOrShore(up) && down == 9 && left == 13 && !isWaterOrShore(right)) {
                        t = 8;
                    }
                    if (left == 13 && !isWaterOrShore(right) && (up == 9 && down == 13 || up == 9 && down == 9 || up == 9 && down == 10)) {
                        t = 9;
                    }
                    if (up == 13 && !isWaterOrShore(down) && (left == 12 && right == 13 || left == 11 && right == 11)) {
                        t = 11;
                    }
                    if (up == 13 && !isWaterOrShore(down) && !isWaterOrShore(left) && right == 11 || up == 5 && !isWaterOrShore(down) && !isWaterOrShore(left) && right == 11) {
                        t = 12;
                    }
                    if ((up == 13 || down == 13 || left == 13 || right == 13) && t == 0) {
                        t = 2;
                    }
                    cellKinds[y][x] = (byte) t;
                }
            }
            progressDone++;
            renderScreen(31);
            // The total matches the rows drawn per map: 60 + 60 + 160 + 33 = 313 in loadMapData, plus
            // 60 rows each for the copy, convert and edge passes (313 + 180 = 493).
            screenPainter.present(true);
        }
    }

	/**
	 * Writes the 200 ints of personalData then the 17 of itemNameIds, 868 bytes, to record 1;
	 * loadPersonalData reads them in the same order.
	 */
	private static boolean savePersonalData() {
		// The record is 868 bytes, 217 big-endian ints from DataOutputStream.
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		boolean status = true;
		// A zero time means the defaults were never set, so they are restored before saving.
		if (personalData[7] == 0) setDefaults();
		// The record always stores personalData[0] as 0; in memory it becomes 100 afterwards, whether
		// or not the write succeeded.
		personalData[0] = 0;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int index = 0; index < 200; index++) {
				dataOut.writeInt(personalData[index]);
			}
			for (int index = 0; index < 17; index++) {
				dataOut.writeInt(itemNameIds[index]);
			}
			// A record store error closes the store, returns false and leaves the mark at offset 8 as
			// it was.
			RecordStore store = null;
			try {
				byte[] data = byteOut.toByteArray();
				if ((store = RecordStore.openRecordStore("personal_data", true)).getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length); 
				store.closeRecordStore();
			} catch (Exception ex) {
				status = false;
				try {
					store.closeRecordStore();
				} catch (Exception ex2) {}
			}
				dataOut.close();
				byteOut.close();
				// The mark at offset 8 is what runInitStage checks to tell whether personal data
				// was ever saved.
				if (status)
					writeIntAt(8, 100);
				// saveMarks is written even when the store write failed, so other marks changed
				// earlier in memory are still kept.
				saveScratchpad();
		} catch (Exception ex) {
			try {
				if (dataOut != null)
					dataOut.close(); 
				if (byteOut != null)
					byteOut.close(); 
			} catch (Exception ex2) {}
				status = false;
		}
		personalData[0] = 100;
		return status;
	}
	
	/**
	 * Reads record 1 of personal_data back into personalData and itemNameIds. Returns false when
	 * the store or record is missing, and then leaves both arrays as they were.
	 */
	private static boolean loadPersonalData() {
		byte[] data = null;
		boolean status = true;
		try {
			RecordStore store = RecordStore.openRecordStore("personal_data", false);
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ex) {
			status = false;
		}
		// A missing store or record returns false; a short record keeps the unread values as
		// they were and still returns true.
		if (data == null) return false;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			for (int index = 0; index < 200; index++) {
				personalData[index] = dataIn.readInt();
			}
			for (int index = 0; index < 17; index++) {
				itemNameIds[index] = dataIn.readInt();
			}
		} catch (Exception ex) {}
		// The counter at index 6 must stay at least 1, since raiseEvent divides by it.
		if (personalData[6] < 1) personalData[6] = 1;		
		// difficulty also selects the string set, so loadStrings must run after this, as
		// loadResources does.
		difficulty = personalData[9];
		return status;
	}
	
	/**
	 * Layout: 60 rows of 60 kind bytes, 3600 cell ints, 160 map ints, 80 object ints, rewardNameId,
	 * 33 eventTextIds, activeLevelIndex; 19100 bytes. loadGameState must read in this order.
	 */
	private static synchronized boolean saveGameState() {
		DataOutputStream dataOut = null;
		ByteArrayOutputStream byteOut = null;
		// mapInfo[0] is captured first and written back at the end; the save mark records this
		// value, the index of the saved map.
		int savedValue = mapInfo[0];
		boolean result;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int index = 0; index < 60; index++)
				dataOut.write(cellKinds[index], 0, 60);
			
			for (int row = 0; row < 60; row++) {
				for (int col = 0; col < 60; col++) 
					dataOut.writeInt(cellValues[row][col]);
				}
			for (int index = 0; index < 160; index++)
				dataOut.writeInt(mapInfo[index]);
			
			for (int index = 0; index < 80; index++)
				dataOut.writeInt(cityState[index]);
			
			dataOut.writeInt(rewardNameId);
			for (int index = 0; index < 33; index++)
				dataOut.writeInt(eventTextIds[index]);
			
			dataOut.writeInt(activeLevelIndex);
			RecordStore store = null;
			boolean stored = true;
			try {
				byte[] data = byteOut.toByteArray();
				// Mode 0 saves to the scenario store and every other mode to freeplay; pauseGame
				// and saveIfPlaying never save in mode 2.
				if ((store = RecordStore.openRecordStore((gameMode == 0) ? "scenario" : "freeplay", true)).getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length); 
				store.closeRecordStore();
			} catch (Exception ex) {
				stored = false;
				try {
					store.closeRecordStore();
				} catch (Exception ex2) {}
			}
				dataOut.close();
				byteOut.close();
				// Scenario writes mapInfo[0] at offset 0, free play at offset 4, once the game is
				// stored.
				if (stored)
					writeIntAt((gameMode == 0) ? 0 : 4, savedValue);
				// Every game save also saves personal data; true only when both are stored.
				result = savePersonalData() && stored;
				// Called again here so the mark at offset 0 or 4 is stored even when
				// savePersonalData failed before reaching its own call.
				saveScratchpad();
		} catch (Exception ex) {
			try {
				if (dataOut != null)
					dataOut.close(); 
				if (byteOut != null)
					byteOut.close(); 
			} catch (Exception ex2) {}
				result = false;
		}
		mapInfo[0] = savedValue;
		return result;
	}
	
	private static boolean loadGameState() {
		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		boolean status = true;
		// 333 progress steps: 60 + 160 + 80 + 33 records read below
		progressDone = 0;
		// gameMode must already be set, because it picks the store read below.
		progressTotal = 333;
		screenState = 0;
		renderScreen(31);
		screenPainter.present(true);
		try {
			RecordStore store = RecordStore.openRecordStore((gameMode == 0) ? "scenario" : "freeplay", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			// cellKinds rows are read without a progress step, which is why the total is 333 and
			// not 393.
			for (int index = 0; index < 60; index++)
				dataIn.readFully(cellKinds[index]);	
			
			for (int index = 0; index < 60; index++) {
				for (int col = 0; col < 60; col++)
					cellValues[index][col] = dataIn.readInt(); 
				progressDone++;
				renderScreen(31);
				screenPainter.present(true);
			} 
			for (int index = 0; index < 160; index++) {
				mapInfo[index] = dataIn.readInt();
				progressDone++;
				renderScreen(31);
				screenPainter.present(true);
			} 
			for (int index = 0; index < 80; index++) {
				cityState[index] = dataIn.readInt();
				progressDone++;
				renderScreen(31);
				screenPainter.present(true);
			} 
			rewardNameId = dataIn.readInt();
			for (int index = 0; index < 33; index++) {
				eventTextIds[index] = dataIn.readInt();
				progressDone++;
				renderScreen(31);
				screenPainter.present(true);
			} 
			activeLevelIndex = dataIn.readInt();
			// resetSimulation rebuilds the statistics and grids that are not saved;
			// continuingGame, set by command 172, keeps the saved cityState[6].
			resetSimulation();
			messageText = "";
		} catch (Exception ex) {
			messageText = "error|" + ex.toString();
			status = false;
		} 
		try {
			if (dataIn != null) dataIn.close();
			if (byteIn != null) byteIn.close();
		} catch (Exception ex) {}
		// An error message stays on the panel for one second, then the panel is redrawn without
		// it.
		if (messageText.length() > 0) {
			renderScreen(31);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {}
			messageText = "";
			renderScreen(31);
		}
		return status;
	}
	
	private static int cursorSourceY(int level) {
		// Cursor sprites for footprints 1 to 4 are stacked in image 20 with heights 14, 28, 42 and
		// 56, so each starts at the sum of those above it: 0, 14, 42 and 84.
		switch (level) {
			case 2: return 14;
			case 3: return 42;
			case 4: return 84;
		}
		return 0;
	}

	public final void paint(Graphics graphics) {
		// Copies the finished off-screen image; all drawing happens in renderScreen, so repaints
		// between ticks show the last complete frame.
		graphics.setClip(0, 0, 240, 320);
		if (screenImage != null) graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	
	// Draws the digits of value right to left, starting at x
	private static void drawNumber(GameSceneState painter, int x, int y, int value) {
		// Digits sit side by side in image 3, 12 px wide each, so digit d is taken from x 12d.
		// Zero still draws one digit. 305 at x 226 draws 5 at 226, 0 at 214 and 3 at 202.
		Image numberImage = getImage(3);
		do {
			painter.drawRegion(numberImage, x, y, value % 10 * 12, 0, 12, 24);
			value /= 10;
			x -= 12;
		} while (value > 0);
	}
	
	/**
	 * Draws the isometric board into mapImage. Each cell is a 30 by 14 diamond; screen columns c
	 * step by two, and even half-rows r use odd c from -7 while odd half-rows use even c from -6,
	 * so the diamonds interlock. Half-rows are drawn top to bottom for back-to-front order, and a
	 * large object is drawn only once, at the covered cell in its anchor's column and last row.
	 * The moving events are drawn last.
	 */
	private static void paintMap() {
		GameSceneState painter;
		painter = mapPainter;
		painter.setColor(0);
		painter.fillRect(0, 0, 240, 224);
		int rows = mapInfo[17];
		int cols = mapInfo[16];
		// Board column and row at the view origin, derived from the view offsets cityState[0] and
		// [1]; tileX and tileY step from here by half a cell per screen column and half-row.
		int originX = (cityState[0] + cityState[1] >> 1) - (rows >> 1) + 1;
		int originY = (cityState[1] - cityState[0] >> 1) + (rows >> 1) - 1;
		for (int r = -2; r < 34; r++) {
			for (int c = (r - 1) % 2 - 6; c < 16; c += 2) {
				// The (c < 0 ? 1 : 0) terms make Java's truncating division round down for
				// negative values, so c = -1 maps to -1 rather than 0. The r term of tileY instead
				// rounds up, (r + 1) / 2 for r from 0.
				int tileX = originX + (c - ((c < 0) ? 1 : 0)) / 2 + (r - ((r < 0) ? 1 : 0)) / 2;
				int tileY = originY - (c - ((c < 0) ? 1 : 0)) / 2 + (r + ((r < 0) ? 0 : 1)) / 2;
				// Positions off the board are skipped, so the view can scroll past the board's
				// corners.
				if (tileX < 0 || tileX > cols - 1 || tileY < 0 || tileY > rows - 1) continue;
				int kind = cellKinds[tileY][tileX];
				int value = cellValues[tileY][tileX];
				int size = footprintSize(kind);
				if (kind == 32) { // part of a larger object: draw it only from its anchor cell
					int ux = anchorX(value);
					int uy = anchorY(value);
					kind = cellKinds[uy][ux];
					value = cellValues[uy][ux];
					size = footprintSize(kind);
					// Large objects are skipped at every covered cell except the one in the
					// anchor's column and last row, so each is drawn once, after the cells behind
					// it.
					if (ux != tileX || uy + size - 1 != tileY) continue;
				} else {
					if (size > 1) continue;
				}
				int px = c * 15;
				// py is the bottom edge of the object; each sprite is drawn upward from it by its
				// own height.
				int py = (r + size + 1) * 7;
				// Bit-29 cells show a two-frame animation chosen by footprint size instead of
				// their usual image.
				if (hasFlagBit29(value)) {
					switch (size) {
						case 1:
							painter.drawRegion(getImage(12), px, py - 26, animFrame % 2 * size * 30, 0, 30 * size, 26);
							break;
						case 2:
							painter.drawRegion(getImage(25), px, py - 44, animFrame % 2 * size * 30, 0, 30 * size, 44);
							break;
						case 3:
							painter.drawRegion(getImage(26), px, py - 62, animFrame % 2 * size * 30, 0, 30 * size, 62);
							break;
						case 4:
							painter.drawRegion(getImage(27), px, py - 79, animFrame % 2 * size * 30, 0, 30 * size, 79);
							break;
					}
					continue;
				}
				if (size == 1) {
					// This tighter bound applies to single cells only; large objects are drawn
					// wherever their drawing cell falls.
					if (r < -1 || r > 32 || c < -1 || c > 16) continue;
					// Kinds 0 to 13 come from image 5, seven 30 by 24 tiles per row.
					if (kind <= 13) {
						painter.drawRegion(getImage(5), px, py - 24, kind % 7 * 30, kind / 7 * 24, 30, 24);
					} else {
						if (kind <= 31) {
							// Network kinds take their column from the group of three and their
							// row from the shape. Land roads and rails with traffic switch to
							// animated columns, 0 to 2 for roads and 3 to 5 for rails, and move 42
							// px down per traffic level.
							int h = (kind - 14) / 3 * 30;
							int off = (kind - 14) % 3 * 14;
							int n;
							if (isRoadOrRailOnLand(kind) && (n = trafficOf(value)) > 0) {
								h = ((isRoad(kind) ? 0 : 3) + animPhase % 3) * 30;
								off += 42 * n;
							}
							painter.drawRegion(getImage(6), px, py - 14, h, off, 30, 14);
						}
					}
					continue;
				}
				// Zone frames are chosen by level in the low nibble and land value in the mid
				// nibble.
				int ux = lowNibble(value);
				int uy = midNibble(value);
				if (kind == 33) {
					int h = GameListener.kind33Frames[uy][ux][1];
					painter.drawRegion(getImage(7), px, py - h, 0, GameListener.kind33Frames[uy][ux][0], size * 30, h);
				} else {
					if (kind == 34) {
						int h = GameListener.kind34Frames[uy][ux][1];
						painter.drawRegion(getImage(8), px, py - h, 0, GameListener.kind34Frames[uy][ux][0], size * 30, h);
					} else {
						if (kind == 35) {
							int h = GameListener.kind35Frames[uy][ux][1];
							painter.drawRegion(getImage(9), px, py - h, 0, GameListener.kind35Frames[uy][ux][0], size * 30, h);
						} else {
							// Kind 54 draws the kind kept in its low byte, which placeTile took
							// from the slot's base item.
							if (kind == 54) kind = lowByte(value);
							// objectFrames rows start at kind 36; kinds below 48 use image 10 and
							// the rest image 11.
							int h = GameListener.objectFrames[kind - 36][2];
							painter.drawRegion(getImage((kind < 48) ? 10 : 11), px, py - h, 
								GameListener.objectFrames[kind - 36][0], GameListener.objectFrames[kind - 36][1], size * 30, h);
						}
					}
				}
				// Cells still carrying bit 31 get the image-13 marker centred above them.
				if (hasFlagBit31(value)) 
					painter.drawImage(getImage(13), px + 30 * (size - 1) / 2, py - 7 * (1 + size));
			} 
		}
		// Track event sprite at cityState[31], [32] with frame cityState[26]; the screen position
		// uses the same column-minus-row and column-plus-row mapping as the cursor.
		if (cityState[26] != -1) {
			int px = (cityState[31] - cityState[32] + rows - cityState[0] - 1) * 15;
			int py = (cityState[31] + cityState[32] - cityState[1]) * 7;
			painter.drawRegion(getImage(14), px, py - 49, cityState[26] * 30, 0, 30, 70);
		} 
		// Sweep sprite. States 0 to 3 take three frames from image 15 by cityState[34]; pause
		// states 4 and 5 take a 2 by 2 grid of 110 by 70 frames from image 18 or 17, shifted 46 px
		// left in state 4; states 6 and up use image 16.
		if (cityState[33] > 0) {
			int px = (cityState[35] - cityState[36] + rows - cityState[0] - 1) * 15;
			int py = (cityState[35] + cityState[36] - cityState[1]) * 7;
			if (cityState[37] <= 3) {
				painter.drawRegion(getImage(15), px, py - 31, GameListener.effectFrames[cityState[37]][0] + cityState[34] % 3 * 64, 
					GameListener.effectFrames[cityState[37]][1], 64, 52);
			} else {
				if (cityState[37] <= 5) {
					painter.drawRegion(getImage((cityState[37] == 5) ? 17 : 18), px - ((cityState[37] == 4) ? 46 : 0), py - 31, 
						GameListener.effectFrames[cityState[37]][0] + cityState[34] % 4 % 2 * 110, 
						GameListener.effectFrames[cityState[37]][1] + cityState[34] % 4 / 2 * 70, 110, 70);
				} else {
					painter.drawRegion(getImage(16), px, py - 31, GameListener.effectFrames[cityState[37]][0], 
						GameListener.effectFrames[cityState[37]][1], 64, 52);
				} 
			} 
		} 
		if (cityState[41] != -1) {
			int px = (cityState[39] - cityState[40] + rows - cityState[0] - 1) * 15;
			int py = (cityState[39] + cityState[40] - cityState[1]) * 7;
			// Type 4 alternates columns 2 and 3 with cityState[38]; other types use column 0.
			painter.drawRegion(getImage(19), px, py - 57, ((cityState[41] == 4) ? (2 + cityState[38] % 2) : 0) * 30, 0, 30, 64);
		} 
	}
	
	/**
	 * Draws a 2 px per cell overview into minimapImage, centred by offsetting 60 minus the board
	 * size. Action 83 colours by pollutionAt, 84 by crimeAt, 80 to 82 by the level of zone kinds
	 * 33 to 35, and everything else as water or land. It also sets mapViewCaption for the strip.
	 */
	private static void paintMinimap(int action) {
		GameSceneState mini; mini = minimapPainter;
		mini.setColor(4145087);
		mini.fillRect(0, 0, 120, 120);
		mini.translate(60 - mapInfo[16], 60 - mapInfo[17]);
		mapViewCaption = (action == 83) ? strings[183] : ((action == 84) ? strings[184] : ((action == 80) ? strings[180] : ((action == 81) ? strings[181] : strings[182])));
		for (int row = 0; row < mapInfo[17]; row++) {
			for (int col = 0; col < mapInfo[16]; col++) {
				// Pollution and crime share one six-band colour scale, changing every 2 units from
				// 2 to 10.
				if (action == 83) {
					int v;
					if ((v = pollutionAt(col, row)) < 2) mini.setColor(12566463);
					else if (v < 4) mini.setColor(10485567);
					else if (v < 6) mini.setColor(12582719);
					else if (v < 8) mini.setColor(16777055);
					else if (v < 10) mini.setColor(16760639);
					else mini.setColor(16727871);
				} else {
					if (action == 84) {
						int v;
						if ((v = crimeAt(col, row)) < 2) mini.setColor(12566463);
						else if (v < 4) mini.setColor(10485567);
						else if (v < 6) mini.setColor(12582719);
						else if (v < 8) mini.setColor(16777055);
						else if (v < 10) mini.setColor(16760639);
						else mini.setColor(16727871);
					} else {
						byte kind = cellKinds[row][col];
						int value = cellValues[row][col];
						// Covered cells take the kind and value of their anchor, so a large zone
						// is coloured as a whole.
						if (kind == 32) {
							int ux = anchorX(value);
							int uy = anchorY(value);
							kind = cellKinds[uy][ux];
							value = cellValues[uy][ux];
						}
						// Zone modes colour only their own kind, in five or six bands by level;
						// any other cell falls through to the water or land colour.
						if (action == 80 && kind == 33) {
							int lv;
							if ((lv = lowNibble(value)) < 1) mini.setColor(10485567);
							else if (lv < 2) mini.setColor(12582719);
							else if (lv < 3) mini.setColor(16777055);
							else if (lv < 4) mini.setColor(16760639);
							else mini.setColor(16727871);
						} else {
							if (action == 81 && kind == 34) {
								int lv;
								if ((lv = lowNibble(value)) < 1) mini.setColor(12566463);
								else if (lv < 2) mini.setColor(10485567);
								else if (lv < 3) mini.setColor(12582719);
								else if (lv < 4) mini.setColor(16777055);
								else if (lv < 5) mini.setColor(16760639);
								else mini.setColor(16727871);
							} else {
								if (action == 82 && kind == 35) {
									int lv;
									if ((lv = lowNibble(value)) < 1) mini.setColor(12566463);
									else if (lv < 2) mini.setColor(10485567);
									else if (lv < 3) mini.setColor(16777055);
									else if (lv < 4) mini.setColor(16760639);
									else mini.setColor(16727871);
								} else {
									if (isWaterOrShore(kind)) {
										mini.setColor(18943);
									} else {
										mini.setColor(12566463);
									}
								}
							}
						}
					} 
				} 
				// Cell (col, row) covers the 2 by 2 pixels at (2col, 2row); a 12 by 12 board fills
				// 24 by 24 px at the centre.
				mini.fillRect(col << 1, row << 1, 2, 2);
			} 
		}
	}


    /*
     * Draws the current screen. On the map and menu screens (7 to 11) the flags pick the layers to redraw:
     * 0x01 — status bar at the top and the current tool icon
     * 0x02 — text strip at y=50
     * 0x04 — left tool panel and its list popup
     * 0x08 — info popup box
     * 0x10 — back-buffer blit to screen at y=72
     * 0x20 — repaint the back buffer before the blit
     */
    private static void renderScreen(int flags) {
        // Each flag bit redraws one layer, so callers combine them: 31 draws everything but
        // repaints no map, 47 repaints the map with all overlays, 41 repaints the map with the
        // status bar and box, 24 draws the box and blit, 2 the strip only.
        GameSceneState gfx = screenPainter;
        String label = null;          // text for the info popup
        // Text measuring in cases 3 and 13 uses the font that was active when this method was
        // entered, not plainFont.
        GameState font = gfx.activeFont; // font active before this call, used for text measuring
        gfx.activeFont = plainFont;

        // The map screens 7 to 11 honour the flags; the other screens are always drawn in full.
        switch (screenState) {
            case 0: // loading screen
                gfx.setColor(0);
                gfx.setClip(0, 0, 240, 320);
                gfx.fillRect(0, 0, 240, 320);
                if (lastScreen != -1) {
                    try {
                        loadingImage = Image.createImage("/loading.png");
                        gfx.drawImage(loadingImage, 120 - (loadingImage.getWidth() >> 1), 104);
                    } catch (Exception ex) {
                    }
                    gfx.setColor(13421772);
                    gfx.drawRect(18, 136, 204, 24);
                    gfx.setColor(16776960);
                    // The bar is 200 * progressDone / progressTotal px wide: 156 of 313 gives 99
                    // px.
                    gfx.fillRect(20, 138, 200 * progressDone / progressTotal, 20);
                } else {
                    try {
                        loadingImage = Image.createImage("/loading.png");
                        gfx.drawImage(loadingImage, 120 - (loadingImage.getWidth() >> 1), 104);
                    } catch (Exception ex) {
                    }
                    gfx.setColor(13421772);
                    gfx.drawRect(18, 136, 204, 24);
                    gfx.setColor(16776960);
                    gfx.fillRect(20, 138, 200 * progressDone / progressTotal, 20);
                }
                break;

            case 1:
            case 2:
            case 3: // detail text page
            case 4:
            case 5:
            case 12:
            case 14:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            {
                gfx.setClip(0, 100, 240, 194);
                gfx.setColor(2359466);
                gfx.fillRect(0, 100, 240, 194);
                // A non-empty messageText replaces the whole panel content.
                if (messageText.length() > 0) {
                    gfx.drawString(messageText, 120, 197, 12);
                } else if (screenState != 6) {
                    // States 12, 15, 20 to 26 and 31 show menuLabels[0] as one text page scrolled
                    // by scrollY. The other states here show a list. The same state set is tested
                    // at 681.
                    if ((screenState < 20 || screenState > 26) && screenState != 15 && screenState != 31 && screenState != 12) {
                        if (screenState == 3) {
                            gfx.drawString(new String(font.wrapText(briefingText, 220)), 120, 197, 12);
                            gfx.restoreClip();
                        } else {
                            int itemCount = currentList.length;
                            int menuY;
                            if (itemCount < 8) {
                                // Short lists are centred vertically: with fewer than 8 rows the
                                // list starts 10 px lower per missing row, so 5 rows start 30 px
                                // lower.
                                menuY = (8 - itemCount) * 10;
                            } else {
                                menuY = 0;
                            }
                            gfx.setClip(0, 114, 240, 194);
                            // Draws from one row before listTop to one past the 8-row window; the
                            // clip starting at y 114 hides what falls outside.
                            int endIdx = Math.min(itemCount, listTop + 8 + 1);
                            for (int i = Math.max(0, listTop - 1); i < endIdx; i++) {
                                if (i == cursor) {
                                    // On screen 2, drawing the highlighted row also records
                                    // levelCursor and the two flags shown as icons in the soft-key
                                    // bar. levelCompleted tests bit cursor of personalData[10]; cursor 3
                                    // tests 8.
                                    if (screenState == 2) {
                                        levelCursor = cursor;
                                        levelRewardHeld = hasItemFromLevel(levelMapIds[cursor]);
                                        levelCompleted = (personalData[10] & 1 << cursor) != 0;
                                    }
                                    gfx.activeFont = highlightFont;
                                }
                                gfx.drawString(menuLabels[i], 120, 114 + (i - listTop) * 20 + menuY, 4);
                                gfx.activeFont = plainFont;

                            }
                            gfx.restoreClip();
                        }
                    } else {
                        gfx.setClip(19, 114, 240, 194);
                        gfx.drawText(menuLabels[0], 19, 114 + scrollY);
                        gfx.restoreClip();
                    }
                }

                // frame around the text panel
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(1579057);
                gfx.drawRect(7, 107, 226, 179);
                gfx.setColor(7171498);
                gfx.drawRect(6, 106, 228, 181);
                gfx.drawRect(0, 100, 240, 193);
                gfx.setColor(11974314);
                gfx.drawRect(5, 105, 230, 183);
                gfx.drawRect(4, 104, 232, 185);
                gfx.drawRect(1, 101, 238, 191);
                gfx.setColor(16777215);
                gfx.drawRect(2, 102, 236, 189);
                gfx.drawRect(3, 103, 234, 187);
                gfx.drawImage(getImage(21), 0, 0);
                break;
            }

            case 7: // main map view
                stripLabelShown = false;
                saveConfirmed = false;
                // falls through
            case 8: // tool panel
            case 9: // item list of a tool group
            case 10:
            case 11:
                // 0x10 blits mapImage and 0x20 repaints it first; either bit alone leads to the
                // blit.
                if ((flags & 0x30) != 0) {
                    if ((flags & 0x20) != 0) {
                        paintMap();
                    }
                    gfx.drawImage(mapImage, 0, 72);
                    if (screenState == 7) {
                        int footprint = itemFootprint(selectedItem);
                        // cityState[2] and [3] are the cursor column and row (they index
                        // cellKinds[row][col]). Screen x uses their difference and y their sum.
                        // Example: col 5, row 3, view 0/0, mapInfo[17] 10, size 1 gives x 11
                        // (165 px) and y 8 (72 + 56 = 128 px).
                        int cursorTileX = cityState[2] - cityState[3] - cityState[0] + mapInfo[17] - footprint;
                        int cursorTileY = cityState[2] + cityState[3] - cityState[1];
                        // The cursor region grows with the value from itemFootprint: size 2 takes a
                        // 60 by 28 region.
                        gfx.drawRegion(getImage(20), cursorTileX * 15, 72 + cursorTileY * 7, 0, cursorSourceY(footprint), footprint * 30, footprint * 14);
                        // In query mode the box names the kind under the cursor. Kinds 50, 51 and
                        // 46 add their capacity, matching the 50, 100 and 10 runTurn adds to
                        // simStats[12], and kinds from 54 list their effects.
                        if (queryMode) {
                            byte kind = cellKinds[cityState[3]][cityState[2]];
                            int value = cellValues[cityState[3]][cityState[2]];
                            // Kind 32 redirects to another cell, whose row and column are packed
                            // in this value (anchorY, anchorX). That cell's kind and value
                            // are used, with one level of redirection only.
                            if (kind == 32) {
                                kind = cellKinds[anchorY(value)][anchorX(value)];
                                value = cellValues[anchorY(value)][anchorX(value)];
                            }
                            label = strings[GameConstants.kindNameIds[kind]];
                            if (kind == 50 || kind == 51 || kind == 46) {
                                int megawatts = 10;
                                if (kind == 50) {
                                    megawatts = 50;
                                } else if (kind == 51) {
                                    megawatts = 100;
                                }
                                label = new StringBuffer().append(label).append(strings[247]).append(Integer.toString(megawatts)).append(strings[249]).toString();
                            }
                            // Kinds 54 and up pack two effects in the value, read by
                            // nibbleAt8/sixBitsAt12 and nibbleAt18/sixBitsAt22. An effect whose
                            // type is zero adds nothing.
                            if (kind >= 54) {
                                String effectText = "";
                                for (int c = 0; c < 2; c++) {
                                    int effectType;
                                    if ((effectType = c == 0 ? nibbleAt8(value) : nibbleAt18(value)) != 0) {
                                        int effectAmount = c == 0 ? sixBitsAt12(value) : sixBitsAt22(value);
                                        effectText = new StringBuffer().append(effectText).append(effectLabel(effectType, effectAmount)).toString();
                                    }
                                }
                                // effectText starts as this literal and is only replaced when an
                                // effect is appended, so the identity test is true exactly when
                                // nothing was added.
                                if (effectText == "") {
                                    effectText = strings[246];
                                }
                                label = new StringBuffer().append(label).append(effectText).toString();
                            }
                        }
                        if (fastMove) {
                            int btnY;
                            if (queryMode) {
                                // True when the cursor's half-row offset in the 32-row view is
                                // below 16. In query mode the info box then goes to the bottom,
                                // and the fast-move icon moves to the top so the two do not
                                // overlap.
                                boolean inLowerHalf = screenState == 7 && cityState[2] + cityState[3] - cityState[1] < 16;
                                btnY = (inLowerHalf) ? 72 : 262;
                            } else {
                                btnY = 262;
                            }
                            gfx.drawImage(getImage(4), 208, btnY);
                        }
                    }
                }
                // Status bar: year and month from cityState[5] at the left, then cityState[6] and
                // cityState[7], all drawn right-aligned by drawNumber.
                if ((flags & 1) != 0) {
                    gfx.setColor(0);
                    gfx.fillRect(40, 0, 200, 24);
                    gfx.setColor(1269513);
                    gfx.fillRect(40, 24, 200, 24);
                    gfx.setColor(0);
                    gfx.drawRect(0, 0, 40, 47);
                    gfx.setColor(7566195);
                    gfx.drawRect(1, 1, 38, 45);
                    gfx.setColor(9737364);
                    gfx.fillRect(2, 2, 37, 44);
                    gfx.drawRegion(getImage(24), 45, 26, 35, 0, 10, 18);
                    gfx.drawRegion(getImage(24), 131, 2, 10, 0, 25, 18);
                    gfx.drawRegion(getImage(24), 91, 2, 0, 0, 10, 18);
                    gfx.setColor(6579300);
                    gfx.fillRect(42, 0, 1, 24);
                    gfx.drawRect(42, 25, 200, 24);
                    gfx.drawRect(22, 49, 240, 22);
                    gfx.fillRect(0, 50, 21, 1);
                    gfx.setColor(13684687);
                    gfx.drawRect(40, 0, 199, 47);
                    gfx.drawRect(40, 0, 199, 23);
                    gfx.fillRect(128, 0, 1, 23);
                    gfx.drawRect(0, 48, 239, 23);
                    gfx.setColor(10526880);
                    gfx.drawRect(41, 0, 199, 48);
                    gfx.drawRect(41, 24, 199, 24);
                    gfx.fillRect(129, 1, 1, 22);
                    gfx.drawRect(21, 48, 239, 23);
                    gfx.fillRect(0, 49, 21, 1);
                    gfx.setColor(13684687);
                    gfx.fillRect(239, 0, 1, 72);
                    gfx.drawImage(getImage(2), 1, 15);
                    drawNumber(gfx, 79, 0, yearFromTime(cityState[5]) % 10000);
                    drawNumber(gfx, 115, 0, monthFromTime(cityState[5]));
                    drawNumber(gfx, 226, 0, cityState[6]);
                    drawNumber(gfx, 226, 24, cityState[7]);
                    // Trend bars for cityState[23], [24] and [25], each kept in -10 to 10:
                    // positive values rise up to y 16, negative ones hang down from y 32, 1 px per
                    // unit.
                    gfx.setColor(16711680);
                    if (cityState[23] > 0) {
                        gfx.fillRect(8, 6 + (10 - cityState[23]), 4, cityState[23]);
                    } else if (cityState[23] < 0) {
                        gfx.fillRect(8, 32, 4, -cityState[23]);
                    }
                    gfx.setColor(255);
                    if (cityState[24] > 0) {
                        gfx.fillRect(18, 6 + (10 - cityState[24]), 4, cityState[24]);
                    } else if (cityState[24] < 0) {
                        gfx.fillRect(18, 32, 4, -cityState[24]);
                    }
                    gfx.setColor(16776960);
                    if (cityState[25] > 0) {
                        gfx.fillRect(28, 6 + (10 - cityState[25]), 4, cityState[25]);
                    } else if (cityState[25] < 0) {
                        gfx.fillRect(28, 32, 4, -cityState[25]);
                    }
                    // The tool box shows the query icon, or else the selected tool's icon; slot
                    // items use their base item's icon, from image 1 when unavailable.
                    if (queryMode) {
                        gfx.drawRegion(getImage(0), 0, 51, 105, 84, 21, 21);
                    } else {
                        int slotKind;
                        if ((slotKind = selectedItem) >= 40) {
                            slotKind = getSlotBaseItem(slotKind - 40);
                        }
                        if (isUnavailable(selectedItem)) {
                            gfx.drawRegion(getImage(1), 0, 51, iconSourceX(slotKind), iconSourceY(slotKind), 21, 21);
                        } else {
                            gfx.drawRegion(getImage(0), 0, 51, iconSourceX(slotKind), iconSourceY(slotKind), 21, 21);
                        }
                    }
                    gfx.setColor(16777164);
                    gfx.drawRect(0, 51, 21, 20);
                    gfx.drawRect(1, 52, 19, 18);
                }
                if ((flags & 2) != 0) {
                    gfx.setClip(23, 50, 216, 21);
                    gfx.setColor(88);
                    gfx.fillRect(23, 50, 216, 21);
                    // On the in-game menu the strip names the highlighted entry. With the map-view
                    // list the caption from paintMinimap follows, placed 11 px per character after
                    // the name.
                    if (screenState == 11 && strings[GameConstants.IN_GAME_MENU_TEXTS[menuCursor + menuOffset]] != null) {
                        if (currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                            String menuLabel = strings[GameConstants.IN_GAME_MENU_TEXTS[menuCursor + menuOffset]];
                            gfx.drawString(menuLabel, 24, 50, 0);
                            gfx.drawText(mapViewCaption, 24 + 11 * menuLabel.length(), 50);
                        } else {
                            if (fromOptions || inHelp) {
                                gfx.drawString(titleText, 24, 50, 0);
                            } else if (gameMode == 2) {
                                gfx.drawString(strings[GameConstants.TUTORIAL_MENU_TEXTS[menuCursor + menuOffset]], 24, 50, 0);
                            } else {
                                gfx.drawString(strings[GameConstants.IN_GAME_MENU_TEXTS[menuCursor + menuOffset]], 24, 50, 0);
                            }
                        }
                        stripLabelShown = true;
                    } else if (screenState == 9 && strings[GameConstants.buildGroupTexts[groupCursor + groupOffset]] != null) {
                        gfx.drawString(strings[GameConstants.buildGroupTexts[groupCursor + groupOffset]], 24, 50, 0);
                        stripLabelShown = true;
                    } else if (!stripLabelShown && newsText != null) {
                        gfx.drawText(newsText, 21 + newsX, 50);
                    } else {
                        stripLabelShown = false;
                    }
                    gfx.restoreClip();
                }
                if ((flags & 4) != 0) {
                    switch (screenState) {
                        case 8:
                            // Screen 8 draws the eight group icons from image 0, column 0.
                            // Single-item groups are checked for availability and framed when that
                            // item is selected.
                            for (int i = 0; i < 8; i++) {
                                if (GameConstants.buildGroups[i].length == 1) {
                                    if (isUnavailable(GameConstants.buildGroups[i][0])) {
                                        gfx.drawRegion(getImage(1), 0, 72 + 21 * i, 0, 21 * i, 21, 21);
                                    } else if (GameConstants.buildGroups[i][0] == selectedItem) {
                                        gfx.drawRegion(getImage(0), 0, 72 + 21 * i, 0, 21 * i, 21, 21);
                                        gfx.setColor(16777164);
                                        gfx.drawRect(0, 72 + 21 * i, 21, 20);
                                        gfx.drawRect(1, 72 + 21 * i + 1, 19, 18);
                                    } else {
                                        gfx.drawRegion(getImage(0), 0, 72 + 21 * i, 0, 21 * i, 21, 21);
                                    }
                                } else {
                                    gfx.drawRegion(getImage(0), 0, 72 + 21 * i, 0, 21 * i, 21, 21);
                                }
                            }
                            gfx.drawRegion(getImage(20), 0, 72 + groupCursor * 21, 60, 0, 21, 21);
                            // The label adds the price for single-item groups, except group 7,
                            // whose entries have their own prices.
                            label = strings[GameConstants.buildGroupTexts[groupCursor + groupOffset]];
                            if (GameConstants.buildGroups[groupCursor + groupOffset].length == 1 && groupCursor + groupOffset != 7) {
                                label = new StringBuffer().append(label).append("|$").append(GameConstants.itemCosts[GameConstants.buildGroups[groupCursor + groupOffset][0]]).toString();

                            }
                            break;
                        case 9: {
                            int itemId;
                            // Screen 9 shows the page of eight entries holding cursor; the page
                            // starting at 16 is the third. Entries past the list draw icon 28, and
                            // slot items draw icon 22.
                            int pageBase = cursor / 8 << 3;
                            for (int i = 0; i < 8; i++) {
                                if (pageBase >= currentList.length) {
                                    gfx.drawRegion(getImage(0), 0, 72 + 21 * i, iconSourceX(28), iconSourceY(28), 21, 21);

                                } else {
                                    itemId = currentList[pageBase];
                                    if (itemId >= 40) {
                                        itemId = 22;
                                    }
                                    if (isUnavailable(currentList[pageBase])) {
                                        gfx.drawRegion(getImage(1), 0, 72 + 21 * i, iconSourceX(itemId), iconSourceY(itemId), 21, 21);
                                    } else {
                                        gfx.drawRegion(getImage(0), 0, 72 + 21 * i, iconSourceX(itemId), iconSourceY(itemId), 21, 21);
                                        if (currentList[pageBase] == selectedItem) {
                                            gfx.setColor(16777164);
                                            gfx.drawRect(0, 72 + 21 * i, 20, 20);
                                            gfx.drawRect(1, 72 + 21 * i + 1, 18, 18);
                                        }
                                    }
                                }
                                pageBase++;
                            }
                            gfx.drawRegion(getImage(20), 0, 72 + cursor % 8 * 21, 60, 0, 21, 21);
                            if (cursor < currentList.length) {
                                itemId = currentList[cursor + listTop];
                                if (itemId < 22) {
                                    // Ids under 22 take their name through itemKinds and then
                                    // kindNameIds, and their cost from itemCosts.
                                    label = new StringBuffer().append(strings[GameConstants.kindNameIds[GameConstants.itemKinds[itemId]]]).append("|$").append(Integer.toString(GameConstants.itemCosts[itemId])).toString();

                                } else if (itemId >= 40) {
                                    int slot = itemId - 40;
                                    // Slot items show their stored name, their own cost and their
                                    // effect lines built by effectLabel.
                                    label = new StringBuffer().append(strings[workingItemNameIds[slot]]).append("|$").append(Integer.toString(getSlotCost(slot))).toString();

                                    String effectText = "";
                                    for (int w = 0; w < 2; w++) {
                                        int effectType;
                                        if ((effectType = w == 0 ? getSlotEffect1Type(slot) : getSlotEffect2Type(slot)) != 0) {
                                            int effectAmount = w == 0 ? getSlotEffect1Amount(slot) : getSlotEffect2Amount(slot);
                                            effectText = new StringBuffer().append(effectText).append(effectLabel(effectType, effectAmount)).toString();

                                        }
                                    }
                                    if (effectText == "") {
                                        effectText = strings[246];

                                    }
                                    label = new StringBuffer().append(label).append(effectText).toString();

                                } else if (itemId == 29 || itemId == 30 || itemId == 31) {
                                    label = strings[134];

                                }
                            }
                            break;
                        }
                        case 10:
                        case 11: // same panel, 11 also shows a list popup
                            int popupW ;
                            int popupH ;
                            gfx.activeFont = plainFont;
                            // Screens 10 and 11 draw the eight menu icons as one 168 px strip from
                            // image 0 with the cursor frame over the chosen one; screen 10 only
                            // labels it.
                            gfx.drawRegion(getImage(0), 0, 72, 105, 0, 21, 168);
                            gfx.drawRegion(getImage(20), 0, 72 + menuCursor * 21, 60, 0, 21, 21);
                            if (screenState == 10) {
                                if (menuCursor == 1 && gameMode == 2) {
                                    label = strings[GameConstants.TUTORIAL_MENU_TEXTS[menuCursor + menuOffset]];
                                } else {
                                    label = strings[GameConstants.IN_GAME_MENU_TEXTS[menuCursor + menuOffset]];
                                }
                            } else {
                                if (currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                    popupW = 130;
                                    popupH = 120;
                                } else {
                                    popupW = 218;
                                    // At most 7 rows of 20 px are shown. Example: 10 names with
                                    // listTop at 5 give 5 rows, 100 px. The statistics list adds 60
                                    // px for its summary line.
                                    popupH = Math.min(menuLabels.length - listTop, 7) * 20;
                                    if (currentList.equals(GameConstants.STATS_IDS)) {
                                        popupH += 60;
                                    }
                                }
                                gfx.setClip(0, 0, 240, 320);
                                gfx.setColor(2359466);
                                gfx.fillRect(21, 74, popupW, popupH + 4);
                                gfx.setColor(7171498);
                                gfx.drawRect(22, 73, popupW - 1, popupH + 5);
                                gfx.setColor(16777215);
                                gfx.drawRect(21, 72, popupW - 1, popupH + 7);
                                if (currentList.equals(GameConstants.STATS_IDS)) {
                                    for (int i = 0; i < 4; i++) {
                                        gfx.drawText(menuLabels[i], 25, 76 + i * 20);
                                        gfx.drawText(Integer.toString(zoneCounts[i]), 97, 76 + i * 20);
                                        gfx.drawString(new StringBuffer().append(Integer.toString(zonePercents[i])).append("%").toString(), 236, 76 + i * 20, 2);
                                    }
                                    // Summary line: capacity simStats[11] and demand simStats[1]
                                    // as a share of it, capped at 100 and guarded against a zero
                                    // capacity; 30 needing cells over 50 gives 60%.
                                    gfx.drawText(new StringBuffer().append(strings[247]).append("|  ").append(Integer.toString(simStats[11])).append(strings[249]).append(strings[248]).append(Integer.toString(Math.min(100, simStats[1] * 100 / Math.max(1, simStats[11])))).append("%").toString(), 25, 136);
                                } else {
                                    gfx.setClip(21, 74, 218, popupH + 4);
                                    for (int i = Math.max(0, listTop); i < menuLabels.length; i++) {
                                        gfx.drawText(menuLabels[i], 25, 76 + (i - listTop + listRowOffset()) * 20 + scrollY);
                                    }
                                    gfx.restoreClip();
                                }
                                if (listSelectable) {
                                    gfx.activeFont = highlightFont;
                                    // A cursor past the last label is reset to 0 before drawing,
                                    // so a shorter list installed after it cannot throw here.
                                    if (cursor >= menuLabels.length) {
                                        cursor = 0;
                                    }
                                    gfx.drawText(menuLabels[cursor], 25, 76 + (cursor - listTop + listRowOffset()) * 20);
                                    gfx.activeFont = plainFont;

                                }
                                if (currentList.equals(GameConstants.BUDGET_IDS)) {
                                    for (int i = 0; i < 4; i++) {
                                        // The percentage is highlighted only while editingBudget is
                                        // set.
                                        if (i == cursor && editingBudget) {
                                            gfx.activeFont = highlightFont;
                                        }
                                        // Budget rows show cityState[9] to [12] right-aligned.
                                        gfx.drawString(new StringBuffer().append(Integer.toString(cityState[i + 9])).append("%").toString(), 236, 76 + i * 20, 2);
                                        gfx.activeFont = plainFont;
                                    }
                                } else if (currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                    gfx.drawImage(minimapImage, 25, 76);
                                    gfx.setColor(0);
                                    // Each cell moves the marker 2 px, offset by 60 -
                                    // mapInfo[16]. Example: mapInfo[16] 40 and column 5 give x
                                    // = 25 + 20 + 10 = 55. The four arms leave the 2 by 2 centre
                                    // empty.
                                    int mapX = 25 + (60 - mapInfo[16]) + (cityState[2] << 1);
                                    // Uses mapInfo[16] for the vertical offset too, which matches
                                    // the minimap's own offset only on square boards.
                                    int mapY = 76 + (60 - mapInfo[16]) + (cityState[3] << 1);
                                    gfx.fillRect(mapX - 4, mapY, 4, 2);
                                    gfx.fillRect(mapX + 2, mapY, 4, 2);
                                    gfx.fillRect(mapX, mapY - 4, 2, 4);
                                    gfx.fillRect(mapX, mapY + 2, 2, 4);
                                }
                            }
                            gfx.activeFont = plainFont;
                            break;

                        default:
                            break;

                    }
                }
                // The info box is drawn when a label was set by one of the layers above, or while
                // a tutorial popup is open on the map.
                if ((flags & 8) != 0 && (label != null || (tutorialPhase != 0 && screenState == 7))) {
                    int popupY;
                    int popupH;
                    // Types 1, 3, 4 and 5 wrap their text to 211 px and size the box to the text
                    // height plus 8. tutorialStep selects the building string for types 3 and 4.
                    if (tutorialPhase == 1) {
                        tutorialText = new String(plainFont.wrapText(strings[262],211));
                        popupH = plainFont.textHeight(plainFont.wrapText(strings[262],211)) + 8;
                        popupY = 72;
                    } else if (tutorialPhase == 3) {
                        tutorialText = new String(plainFont.wrapText(strings[GameConstants.TUTORIAL_POPUP_TEXTS[tutorialStep]],211));
                        popupH = plainFont.textHeight(plainFont.wrapText(strings[GameConstants.TUTORIAL_POPUP_TEXTS[tutorialStep]],211)) + 8;
                        popupY = 72;
                    } else if (tutorialPhase == 4) {
                        tutorialText = new String(plainFont.wrapText(strings[GameConstants.TUTORIAL_DONE_TEXTS[tutorialStep]],211));
                        popupH = plainFont.textHeight(plainFont.wrapText(strings[GameConstants.TUTORIAL_DONE_TEXTS[tutorialStep]],211)) + 8;
                        popupY = 72;
                    } else if (tutorialPhase == 5) {
                        tutorialText = new String(plainFont.wrapText(strings[279],211));
                        popupH = plainFont.textHeight(plainFont.wrapText(strings[279],211)) + 8;
                        popupY = 72;
                    } else {
                        boolean inLowerHalf = screenState == 7 && cityState[2] + cityState[3] - cityState[1] < 16;
                        popupY = (inLowerHalf) ? 168 : 72;
                        popupH = 128;
                    }
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(2359466);
                    gfx.fillRect(21, popupY, 218, popupH);
                    gfx.setColor(7171498);
                    gfx.drawRect(22, popupY + 1, 217, popupH - 1);
                    gfx.setColor(16777215);
                    gfx.drawRect(21, popupY, 217, popupH - 1);
                    int lineSplit;
                    if (tutorialPhase != 0 && screenState == 7) {
                        gfx.drawText(tutorialText, 25, 76);
                    } else {
                        // the label splits into two lines at '|' or else where it no longer fits
                        int wrapStart;
                        if ((wrapStart = label.indexOf(124)) >= 0) {
                            lineSplit = wrapStart + 1;
                        } else {
                            wrapStart = lineSplit = plainFont.lineBreak(label, 0, label.length(), 210);
                        }
                        gfx.drawText(label.substring(0, wrapStart), 25, 4 + popupY);
                        gfx.drawText(label.substring(lineSplit, label.length()), 25, 24 + popupY);
                    }
                    // Below the label the box explains why something cannot be used: on screen 9
                    // in group 7 the slot's use-type text and reason, on screens 8 and 9 otherwise
                    // strings[217] or strings[218].
                    if (screenState != 8 && (screenState != 9 || groupCursor + groupOffset == 7)) {
                        if (screenState == 9 && groupCursor + groupOffset == 7) {
                            int itemIdx;
                            if (!isUnavailable(itemIdx = currentList[cursor + listTop])) {
                                if (itemIdx >= 40) {
                                    if (getSlotUseType(itemIdx -= 40) == 0) {
                                        gfx.drawText(strings[225], 25, 84 + popupY);
                                    } else if (getSlotUseType(itemIdx) == 1) {
                                        gfx.drawText(strings[224], 25, 84 + popupY);
                                    }
                                }
                            } else if (isUnavailable(itemIdx) && itemIdx >= 40) {
                                if (getSlotUseType(itemIdx -= 40) == 0) {
                                    gfx.drawText(strings[225], 25, 84 + popupY);
                                } else if (getSlotUseType(itemIdx) == 1) {
                                    gfx.drawText(strings[224], 25, 84 + popupY);
                                }
                                // A use-type-1 item already placed on this map shows strings[220];
                                // otherwise a shortfall of cityState[7] shows strings[218].
                                if (getSlotUseType(itemIdx) == 1 && mapInfo[0] == getSlotLevelUsed(itemIdx)) {
                                    gfx.drawText(strings[220], 25, 104 + popupY);
                                } else if (cityState[7] < getSlotCost(itemIdx)) {
                                    gfx.drawText(strings[218], 25, 104 + popupY);
                                }
                            }
                        }
                    } else {
                        int actionIdx;
                        if (isUnavailable(actionIdx = GameConstants.buildGroups[groupCursor + groupOffset][cursor + listTop]) && actionIdx != 22) {
                            // strings[217] is shown when cityState[13] is below unlockRequirement, or in
                            // game mode 2 for single targets and on screen 9. Otherwise
                            // strings[218] is shown when cityState[7] is below the cost.
                            if (cityState[13] < unlockRequirement(actionIdx) || (gameMode == 2 && GameConstants.buildGroups[groupCursor + groupOffset].length == 1) || (gameMode == 2 && screenState == 9)) {
                                gfx.drawText(strings[217], 25, 104 + popupY);
                            } else if (cityState[7] < GameConstants.itemCosts[actionIdx]) {
                                gfx.drawText(strings[218], 25, 104 + popupY);
                            }
                        }
                    }
                }
                break;


            case 13: // message centred on a black screen
            {
                gfx.translate(0, 0);
                gfx.setClip(0, 0, 240, 320);

                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);

                int lineSplit;
                if ((lineSplit = font.lineBreak(messageText, 0, messageText.length(), 240)) >= messageText.length()) {
                    // fits on one line, center it
                    int textW = font.textWidth(messageText);
                    int startX = (240 - textW) / 2;
                    // 294 is where the soft-key bar begins, so the text is centred in the area
                    // above it.
                    int startY = (294 - font.lineHeight) / 2;
                    gfx.drawText(messageText, startX, startY);
                } else {
                    // text wraps: center two lines vertically
                    final int totalH = font.lineHeight << 1;
                    final int startY = (294 - totalH) / 2;
                    gfx.drawText(messageText.substring(0, lineSplit), 0, startY);
                    gfx.drawText(messageText.substring(lineSplit, messageText.length()), 0, startY + font.lineHeight);
                }
            }
            break;

            case 17: // black page with an image and a text at the bottom
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // First splash page: image 28 with strings[256] wrapped to 240 px and set 8 px
                // above the bottom edge.
                gfx.drawImage(getImage(28), 49, 117);
                pageChars = plainFont.wrapText(strings[256], 240);
                pageText = new String(pageChars);
                pageHeight = plainFont.textHeight(pageChars);
                gfx.drawString(pageText, 120, 320 - pageHeight - 8, 12);
                break;

            case 18: // black page with two images and a text at the bottom
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // Second splash page: images 21 and 28 with strings[257] at the bottom; image 29
                // is added when Sim.helpEnabled is set.
                gfx.drawImage(getImage(21), 0, 0);
                gfx.drawImage(getImage(28), 0, 100);
                pageChars = plainFont.wrapText(strings[257], 240);
                pageText = new String(pageChars);
                pageHeight = plainFont.textHeight(pageChars);
                gfx.fillRect(0, 320 - pageHeight - 8 - 4, 240, pageHeight + 4);
                gfx.drawString(pageText, 120, 320 - pageHeight - 8, 4);
                if (Sim.helpEnabled) {
                    gfx.drawImage(getImage(29), 2, 320 - pageHeight - 8 - getImage(29).getHeight() - 6);
                }
                break;

            default:
                break;
        }
        if (screenState != 17 && screenState != 18 && screenState != 0) { // soft-key bar, not on intro and loading screens
            gfx.translate(0, 0);
            gfx.setClip(0, 0, 240, 320);
            gfx.activeFont = plainFont;
            gfx.setColor(16777215);
            // The soft-key bar is redrawn on every screen that shows it, and the clip is then
            // narrowed to keep later drawing off it.
            gfx.drawRect(0, 294, 240, 26);
            gfx.setColor(198);
            gfx.fillRect(0, 295, 240, 26);
            gfx.drawString(leftKeyLabel, 2, 298, 0);
            gfx.drawString(rightKeyLabel, 238, 298, 2);
            gfx.setClip(0, 0, 240, 294);
        }
        // scroll arrows and markers in the soft-key bar
        if ((screenState < 20 || screenState > 26) && screenState != 15 && screenState != 31 && screenState != 12) {
            if (screenState != 14 && screenState != 2 && screenState != 4) {
                if (screenState == 11) {
                    if (listSelectable && currentList.equals(GameConstants.BUDGET_IDS)) {
                        if (editingBudget) {
                            if (cityState[cursor + 9] > 0) {
                                gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                                gfx.drawRegion(getImage(23), 106, 302, 12, 0, 6, 12);
                            }
                            if (cityState[cursor + 9] < budgetMax(cursor)) {
                                gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                                gfx.drawRegion(getImage(23), 127, 302, 18, 0, 6, 12);
                            }
                        }
                    } else if (!listSelectable) {
                        // On screen 11 without a list, the down arrow shows once scrollY passes
                        // 140 - pageHeight and the up arrow while scrollY is negative. Text
                        // pages use 160 at 721.
                        if (scrollY > 140 - pageHeight) {
                            gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                        }
                        if (scrollY < 0) {
                            gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                        }
                    }
                }
            } else {
                // More rows lie below when the 8-row window ends before the list end, and above
                // when listTop > 0.
                if (8 + listTop < currentList.length) {
                    gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                }
                if (listTop > 0) {
                    gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                }
                if (screenState == 2) {
                    if (levelRewardHeld) {
                        gfx.drawRegion(getImage(22), 92, 300, 0, 0, 16, 16);
                    }
                    if (levelCompleted) {
                        gfx.drawRegion(getImage(22), 132, 300, 16, 0, 18, 16);
                    }
                }
            }
        } else {
            if (scrollY > 160 - pageHeight) {
                gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
            }
            if (scrollY < 0) {
                gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
            }
        }
        // Showing the frame is left to run, which presents once at the end of the tick when this
        // is set.
        needsRepaint = true;
    }

    // Dispatches a menu command and sets up the screen that follows it.
    private static void dispatchCommand(int command) {
        // Every command starts from a clean page: scroll, height and message are cleared and the
        // list counts as selectable. keepSelection = 1 keeps cursor and listTop; otherwise both
        // return to 0 at the end.
        int keepSelection = 0;
        boolean wasFromOptions = fromOptions;
        fromOptions = false;
        inHelp = false;
        // Cases that set this to false raise screenDirty at the end.
        listSelectable = true;
        scrollY = 0;
        pageHeight = 0;
        messageText = "";
        switch (command) {
            // -2 is back: text pages 20 to 26 go to the help list, the briefing back into the
            // start flow, an option page back to options, other in-game screens to the in-game
            // menu, and screens 2, 4, 5, 14, 15 and 31 to the main menu.
            case -2:
                saveConfirmed = false;
                if (screenState != 5 && screenState != 2 && screenState != 4 && screenState != 14 && screenState != 15 && screenState != 31) {
                    if (screenState >= 20 && screenState <= 26 || screenState == 15 || screenState == 31) {
                        dispatchCommand(205);
                        break;
                    }
                    if (screenState == 3) {
                        dispatchCommand(171);
                        break;
                    }
                    playSound(5);
                    if (wasFromOptions) {
                        dispatchCommand(3);
                        break;
                    }
                    screenState = 10;
                    break;
                }
                dispatchCommand(170);
                break;
            case 0:
                // currentList takes the shared GAME_MENU_IDS array itself, so the writes below change
                // it for every later user. That is why both branches must set all four entries.
                currentList = GameConstants.BUDGET_IDS;
                if (gameMode == 2) {
                    currentList[0] = -1;
                    currentList[1] = -1;
                    currentList[2] = -1;
                    currentList[3] = -1;
                    listSelectable = false;
                } else {
                    currentList[0] = 10;
                    currentList[1] = 11;
                    currentList[2] = 12;
                    currentList[3] = 13;
                }
                menuLabels = getTexts(GameConstants.BUDGET_TEXTS);
                if (difficulty == 3) {
                    // The label starts with yearFromTime + 1. Difficulty 3 uses a plain space
                    // instead of the possessive.
                    menuLabels[0] = new StringBuffer().append(Integer.toString(yearFromTime(cityState[5]) + 1)).append(" ").append(menuLabels[0])
                            .toString();
                } else {
                    menuLabels[0] = new StringBuffer().append(Integer.toString(yearFromTime(cityState[5]) + 1)).append("'s ").append(menuLabels[0])
                            .toString();
                }
                editingBudget = false;
                break;
            // The map menu copies MAP_MENU_IDS, so the tutorial can hide entries 1 to 3 without
            // changing the shared array; entry 2 shows the personalData[13] state.
            case 1:
                {
                    menuLabels = getTexts(BaseCanvas.MAP_MENU_TEXTS);
                    menuLabels[2] = new StringBuffer().append(menuLabels[2]).append(personalData[13] == 0 ? strings[177] : strings[178]).toString();
                    currentList = new int[BaseCanvas.MAP_MENU_IDS.length];
                    System.arraycopy(BaseCanvas.MAP_MENU_IDS, 0, currentList, 0, BaseCanvas.MAP_MENU_IDS.length);
                    if (gameMode == 2) {
                        currentList[0] = 23;
                        currentList[1] = -1;
                        currentList[2] = -1;
                        currentList[3] = -1;
                        menuLabels[0] = strings[151];
                        menuLabels[1] = strings[93];
                        menuLabels[2] = strings[93];
                        menuLabels[3] = strings[93];
                    }
                    break;
                }
            case 2:
                {
                    // Counts the map's tiles of each zone kind, and of the other buildings
                    int[] counts = {0, 0, 0, 0};
                    for (int row = 0; row < mapInfo[17]; row++) {
                        for (int col = 0; col < mapInfo[16]; col++) {
                            byte tile;
                            if (isZone(tile = cellKinds[row][col])) {
                                // counts has four cells and cell 3 is for other tiles, so
                                // isZone must only accept values whose tile - 33 falls in
                                // 0..3.
                                counts[tile - 33]++;
                            } else if (isBuilding(tile)) {
                                counts[3]++;
                            }
                        }
                    }
                    int total = counts[0] + counts[1] + counts[2] + counts[3];
                    for (int idx = 0; idx < 4; idx++) {
                        // STATS_TEXTS is restored from its defaults before each use.
                        GameConstants.STATS_TEXTS[idx] = GameConstants.STATS_TEXTS_DEFAULT[idx];
                    }
                    currentList = GameConstants.STATS_IDS;
                    menuLabels = getTexts(GameConstants.STATS_TEXTS);
                    for (int idx = 0; idx < 4; idx++) {
                        zoneCounts[idx] = counts[idx];
                        zonePercents[idx] = total == 0 ? 0 : counts[idx] * 100 / total;
                    }
                    pageHeight = 20 * currentList.length;
                    listSelectable = false;
                    break;
                }
            case 3:
                {
                    // Options page: entry 2 shows the speed, entry 3 the sound state, and entry 4
                    // the personalData[2] state when its id is 29.
                    currentList = BaseCanvas.OPTIONS_IDS;
                    menuLabels = getTexts(BaseCanvas.OPTIONS_TEXTS);
                    // cityState[4] values 0..3 map to strings 167 down to 164. Any other
                    // value leaves the label as loaded.
                    switch (cityState[4]) {
                        case 0:
                            menuLabels[2] = new StringBuffer().append(strings[148]).append(": ").append(strings[167]).toString();
                            break;
                        case 1:
                            menuLabels[2] = new StringBuffer().append(strings[148]).append(": ").append(strings[166]).toString();
                            break;
                        case 2:
                            menuLabels[2] = new StringBuffer().append(strings[148]).append(": ").append(strings[165]).toString();
                            break;
                        case 3:
                            menuLabels[2] = new StringBuffer().append(strings[148]).append(": ").append(strings[164]).toString();
                            break;
                        default:
                            break;
                    }
                    menuLabels[3] = new StringBuffer().append(menuLabels[3]).append(strings[personalData[1] == 0 ? 177 : 178]).toString();
                    if (currentList[4] == 29) {
                        menuLabels[4] = new StringBuffer().append(menuLabels[4]).append(strings[personalData[2] == 0 ? 177 : 178]).toString();
                    }
                    break;
                }
            case 4:
                currentList = GameConstants.HELP_IDS;
                menuLabels = getTexts(GameConstants.HELP_TEXTS);
                break;
            case 5:
                currentList = GameConstants.EXTRA_IDS;
                menuLabels = getTexts(GameConstants.EXTRA_TEXTS);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                // Commands 10 to 13 are the budget rows; picking one switches between moving the
                // cursor and editing that row's value.
                editingBudget = !editingBudget;
                keepSelection = 1;
                break;
            case 20:
            case 21:
                {
                    // With no save in this mode there is nothing to overwrite, so the question is
                    // skipped.
                    if (isZeroInt(gameMode == 0 ? 0 : 4)) {
                        saveConfirmed = true;
                    }
                    // The first pass only shows the question and rewrites the last two ids of the
                    // current menu: the first becomes back (-2), the second repeats this command.
                    // Since saveConfirmed is then true, picking that entry runs the save branch below.
                    // Back clears saveConfirmed again.
                    if (!saveConfirmed) {
                        // Asks for confirmation first, then repeats this command
                        pageText = strings[250];
                        if (gameMode == 0) {
                            pageText = new StringBuffer().append(pageText).append(strings[237]).toString();
                        } else if (gameMode == 1) {
                            pageText = new StringBuffer().append(pageText).append(strings[235]).toString();
                        }
                        pageText = new StringBuffer().append(pageText).append(strings[251]).append("|").append(strings[103]).append("|")
                                .append(strings[102]).toString();
                        pageChars = GameSceneState.wrap(pageText, 211);
                        pageText = new String(pageChars);
                        setTextRows(pageText);
                        // saveConfirmed stays true until back clears it.
                        currentList[currentList.length - 2] = -2;
                        currentList[currentList.length - 1] = command;
                        saveConfirmed = true;
                        break;
                    }
                    // Soft keys are blanked and the end page is drawn and shown before the slow
                    // save starts.
                    setKeyLabel(0, 93);
                    setKeyLabel(1, 93);
                    currentList = GameConstants.END_IDS;
                    menuLabels = getTexts(GameConstants.END_TEXTS);
                    listSelectable = false;
                    renderScreen(31);
                    screenPainter.present(true);
                    // Working items are committed first, so the personal data written by
                    // saveGameState includes them.
                    commitWorkingItems();
                    saveGameState();
                    // Command 20 goes back to the map after saving and command 21 to the main
                    // menu.
                    if (command == 20) {
                        screenState = 7;
                        break;
                    }
                    dispatchCommand(170);
                    break;
                }
            case 22:
                currentList = GameConstants.QUIT_IDS;
                menuLabels = getTexts(GameConstants.QUIT_TEXTS);
                cursor = 3;
                listTop = 0;
                keepSelection = 1;
                break;
            case 23:
                // Leaving the tutorial restores the chosen mode and disasters, as finishing it does.
                if (gameMode == 2) {
                    gameMode = modeAfterTutorial;
                    personalData[4] = 0;
                }
                dispatchCommand(170);
                break;
            case 25:
                // Cycles cityState[4] through 0, 1, 2, 3 and back to 0.
                cityState[4] = ++cityState[4] % 4;
                switch (cityState[4]) {
                    case 0:
                        menuLabels[cursor] = new StringBuffer().append(strings[148]).append(": ").append(strings[167]).toString();
                        break;
                    case 1:
                        menuLabels[cursor] = new StringBuffer().append(strings[148]).append(": ").append(strings[166]).toString();
                        break;
                    case 2:
                        menuLabels[cursor] = new StringBuffer().append(strings[148]).append(": ").append(strings[165]).toString();
                        break;
                    case 3:
                        menuLabels[cursor] = new StringBuffer().append(strings[148]).append(": ").append(strings[164]).toString();
                        break;
                    default:
                        break;
                }
                keepSelection = 1;
                break;
            case 26:
                {
                    // Commands 26, 27, 29 and 30 each flip one personalData flag, relabel the row
                    // in place and save personal data at once.
                    personalData[12] = personalData[12] == 0 ? 1 : 0;
                    menuLabels[cursor] = new StringBuffer().append(strings[259]).append(strings[personalData[12] == 0 ? 177 : 178]).toString();
                    keepSelection = 1;
                    savePersonalData();
                    break;
                }
            case 27:
                {
                    personalData[13] = personalData[13] == 0 ? 1 : 0;
                    menuLabels[cursor] = new StringBuffer().append(strings[234]).append(strings[personalData[13] == 0 ? 177 : 178]).toString();
                    keepSelection = 1;
                    savePersonalData();
                    break;
                }
            case 28:
                {
                    // The points still needed for the next rank: 25 * L * (L + 11) - personalData[5],
                    // where L is personalData[6]. For example, L = 2 and personalData[5] = 400 gives 650 - 400
                    // = 250. The line is only added below rank 50.
                    int needed = 25 * personalData[6] * (personalData[6] + 11) - personalData[5];
                    pageText = new StringBuffer().append(strings[185]).append(personalData[6]).append(".").toString();
                    if (personalData[6] < 50) {
                        pageText = new StringBuffer().append(pageText).append("|").append(strings[192]).append(needed).append(strings[193])
                                .append(" ").append(strings[194]).toString();
                    }
                    pageText = new String(GameSceneState.wrap(pageText, 211));
                    fromOptions = true;
                    listSelectable = false;
                    titleText = strings[191];
                    setTextRows(pageText);
                    break;
                }
            case 29:
                {
                    personalData[2] = personalData[2] == 0 ? 1 : 0;
                    menuLabels[cursor] = new StringBuffer().append(strings[161]).append(strings[personalData[2] == 0 ? 177 : 178]).toString();
                    // Feedback is given only when the value turns 0, the state labelled with
                    // strings[177]; case 30 follows the same rule for sound.
                    if (personalData[2] == 0) {
                        Renderer.alert(300);
                    }
                    keepSelection = 1;
                    savePersonalData();
                    break;
                }
            case 30:
                {
                    personalData[1] = personalData[1] == 0 ? 1 : 0;
                    menuLabels[cursor] = new StringBuffer().append(strings[160]).append(personalData[1] == 0 ? strings[177] : strings[178]).toString();
                    if (personalData[1] == 0) {
                        playSound(4);
                    }
                    keepSelection = 1;
                    savePersonalData();
                    break;
                }
            // Briefing page: the tutorial step's text, or the current map's briefing, read for a
            // scenario when none is cached, or the fixed free-play text.
            case 31:
                if (gameMode == 2) {
                    pageText = new String(GameSceneState.wrap(strings[GameConstants.TUTORIAL_TEXTS[tutorialStep]], 210));
                } else {
                    if (briefingText == null) {
                        if (gameMode == 0) {
                            loadMapData(1, 0);
                            loadMapData(2, mapInfo[0]);
                        } else {
                            briefingText = strings[238];
                        }
                    }
                    pageText = new String(GameSceneState.wrap(briefingText, 210));
                }
                fromOptions = true;
                listSelectable = false;
                titleText = strings[159];
                setTextRows(pageText);
                break;
            case 32:
                {
                    fromOptions = true;
                    titleText = strings[162];
                    int itemCount;
                    // Lists the held slot items as commands 33 and up, followed by a back entry
                    // whose text depends on whether any item is held.
                    currentList = new int[(itemCount = countRewardItems()) + 1];
                    menuLabels = new String[itemCount + 1];
                    for (int idx = 0; idx < itemCount; idx++) {
                        currentList[idx] = 33 + idx;
                        menuLabels[idx] = strings[workingItemNameIds[idx]];
                    }
                    currentList[itemCount] = -2;
                    menuLabels[itemCount] = strings[itemCount == 0 ? 189 : 179];
                    break;
                }
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                {
                    // The label is read before menuLabels is replaced. currentList[3] maps the item
                    // command to its use command, e.g. 35 becomes 51, which reaches removeItemSlot(2).
                    // The write goes into the shared CONFIRM_IDS array.
                    String label = menuLabels[cursor];
                    currentList = GameConstants.CONFIRM_IDS;
                    menuLabels = getTexts(GameConstants.CONFIRM_TEXTS);
                    currentList[3] = 49 + (command - 33);
                    menuLabels[1] = new StringBuffer().append(label).append("?").toString();
                    cursor = 4;
                    listTop = 0;
                    keepSelection = 1;
                    break;
                }
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                // Commands 49..64 give item indexes 0..15. The slots shift down, so a held item
                // is let go, as when a placed item is used up.
                removeItemSlot(command - 49);
                if (selectedItem >= 40) {
                    selectedItem = 0;
                }
                screenState = 7;
                playSound(4);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
                // The minimap is painted before the popup that shows minimapImage is drawn.
                paintMinimap(command);
                currentList = GameConstants.MAP_VIEW_IDS;
                menuLabels = getTexts(GameConstants.MAP_VIEW_TEXTS);
                listSelectable = false;
                break;
            case 166:
                // A successful platform request quits the MIDlet. A refused connection clears
                // Sim.updateUrl, so the text page below is shown instead.
                if (Sim.updateUrl != null) {
                    try {
                        if (midlet.platformRequest(Sim.updateUrl)) {
                            quitMidlet();
                        }
                    } catch (ConnectionNotFoundException e) {
                        Sim.updateUrl = null;
                    }
                }
                if (Sim.updateUrl == null) {
                    pageChars = GameSceneState.wrap(strings[Sim.carrier == Sim.carrierDefault ? 254 : 255], 211);
                    pageText = new String(pageChars);
                    screenState = 31;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                }
                break;
            case 167:
            case 168:
                // copyToWorkingData runs before gameMode is set. Command 168 starts mode 0 and 167 mode 1.
                // An occupied slot leads to the overwrite warning (169) when personalData[12] is set.
                copyToWorkingData();
                gameMode = command == 168 ? 0 : 1;
                if (personalData[12] != 0 && !isZeroInt(gameMode == 0 ? 0 : 4)) {
                    dispatchCommand(169);
                    break;
                }
                dispatchCommand(171);
                break;
            case 169:
                currentList = GameConstants.WARNING_IDS;
                menuLabels = getTexts(GameConstants.WARNING_TEXTS);
                screenState = 5;
                break;
            case 170:
                if (Sim.carrier == Sim.carrierNoExit) {
                    // This carrier's main menu goes without its last entry
                    currentList = new int[GameConstants.MAIN_MENU_IDS.length - 1];
                    short[] textIds = new short[GameConstants.MAIN_MENU_TEXTS.length - 1];
                    System.arraycopy(GameConstants.MAIN_MENU_IDS, 0, currentList, 0, currentList.length);
                    System.arraycopy(GameConstants.MAIN_MENU_TEXTS, 0, textIds, 0, textIds.length);
                    menuLabels = getTexts(textIds);
                } else {
                    currentList = GameConstants.MAIN_MENU_IDS;
                    menuLabels = getTexts(GameConstants.MAIN_MENU_TEXTS);
                }
                screenState = 1;
                break;
            case 171:
                // With personalData[12] at 0 the tutorial runs first. The chosen mode is kept in
                // modeAfterTutorial, and the level list is skipped in favour of the first level command.
                if (personalData[12] == 0) {
                    modeAfterTutorial = gameMode;
                    gameMode = 2;
                    dispatchCommand(174);
                    break;
                }
                // The loading message stays up while the level list may be read from maplist.bin.
                messageText = strings[188];
                setKeyLabel(0, 93);
                setKeyLabel(1, 93);
                renderScreen(31);
                screenPainter.present(true);
                if (gameMode == 0) {
                    listTop = 0;
                    cursor = 0;
                    keepSelection = 1;
                    // A list that cannot be read returns to the main menu.
                    if (levelMapIds == null && !loadMapData(1, personalData[6])) {
                        dispatchCommand(170);
                        break;
                    }
                    cursor = levelCursor;
                    // This keeps the chosen level three rows below the top, or four when it is the
                    // last one. For example, with 10 levels and levelCursor 9, listTop is 5;
                    // with levelCursor 2 it is max(0, -1) = 0.
                    int visibleAbove = levelCursor == levelMapIds.length - 1 ? 4 : 3;
                    listTop = Math.max(0, cursor - visibleAbove);
                    messageText = "";
                    currentList = new int[levelMapIds.length];
                    menuLabels = new String[levelMapIds.length];
                    for (int idx = 0; idx < levelMapIds.length; idx++) {
                        // Level rows map to commands 174 and up, and the command range ends at
                        // 203, so at most 30 levels can be chosen.
                        currentList[idx] = 174 + idx;
                        menuLabels[idx] = levelNames[idx];
                    }
                    screenState = 2;
                    break;
                }
                dispatchCommand(174);
                break;
            case 172:
                // continuingGame makes the resetSimulation inside loadGameState keep the saved
                // cityState[6].
                continuingGame = true;
                setKeyLabel(0, 93);
                setKeyLabel(1, 93);
                // Only a game whose save mark is set continues; an erase or a finished level
                // clears it.
                if (!isZeroInt(gameMode == 0 ? 0 : 4) && loadGameState()) {
                    // Screen 6 is passed through by run to set up the map screen; for a scenario
                    // the level list and the briefing are read again for the saved map.
                    screenState = 6;
                    if (gameMode == 0) {
                        loadMapData(1, 0);
                        loadMapData(2, mapInfo[0]);
                        break;
                    }
                    briefingText = strings[238];
                    break;
                }
                dispatchCommand(170);
                break;
            case 173:
                progressDone = 0;
                // 313 matches the progress steps of a type-3 map load.
                progressTotal = 313;
                screenState = 0;
                renderScreen(31);
                screenPainter.present(true);
                if (loadMapData(3, levelMapIds[levelIndex])) {
                    screenState = 6;
                    break;
                }
                dispatchCommand(170);
                break;
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
                switch (gameMode) {
                    case 0:
                        // levelIndex is what command 173 loads once the briefing is confirmed.
                        levelIndex = command - 174;
                        activeLevelIndex = levelIndex;
                        if (loadMapData(2, levelMapIds[levelIndex])) {
                            currentList = GameConstants.BRIEFING_IDS;
                            screenState = 3;
                            break;
                        }
                        dispatchCommand(170);
                        break;
                    case 1:
                        briefingText = strings[238];
                        screenState = 3;
                        break;
                    case 2:
                        // The tutorial briefing is wrapped here to 220 px, the width the briefing
                        // screen uses.
                        briefingText = new String(GameSceneState.wrap(strings[261], 220));
                        screenState = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 204:
                {
                    int count;
                    // One preference entry is left out when Sim.extendedSettings is off and
                    // Sim.profile is nonzero.
                    int[] ids = new int[count = !Sim.extendedSettings && Sim.profile != 0 ? BaseCanvas.PREFS_TEXTS.length - 1 : BaseCanvas.PREFS_TEXTS.length];
                    String[] texts = new String[count];
                    for (int idx = 0; idx < count; idx++) {
                        ids[idx] = BaseCanvas.PREFS_IDS[idx];
                        texts[idx] = strings[BaseCanvas.PREFS_TEXTS[idx]];
                    }
                    currentList = ids;
                    menuLabels = texts;
                    // idx follows label positions. Label 0 always gets the sound state. Label 1
                    // gets the vibration state only when its id is 29; otherwise the personalData[12]
                    // and personalData[13] states move up one place. The list needs at least three
                    // labels, or four when id 29 is present.
                    int idx = 0;
                    menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[personalData[1] == 0 ? 177 : 178]).toString();
                    if (currentList[1] == 29) {
                        idx++;
                        menuLabels[1] = new StringBuffer().append(menuLabels[1]).append(strings[personalData[2] == 0 ? 177 : 178]).toString();
                    }
                    idx++;
                    menuLabels[idx] = new StringBuffer().append(menuLabels[idx]).append(strings[personalData[12] == 0 ? 177 : 178]).toString();
                    idx++;
                    menuLabels[idx] = new StringBuffer().append(menuLabels[idx]).append(strings[personalData[13] == 0 ? 177 : 178]).toString();
                    screenState = 4;
                    break;
                }
            case 205:
                currentList = GameConstants.HELP_IDS;
                menuLabels = getTexts(GameConstants.HELP_TEXTS);
                screenState = 14;
                break;
            case 206:
                pageChars = GameSceneState.wrap(strings[190], 211);
                pageText = new String(pageChars);
                currentList = GameConstants.TEXT_IDS;
                menuLabels = new String[]{pageText};
                pageHeight = GameSceneState.textHeight(pageChars);
                screenState = 15;
                break;
            case 207:
                {
                    // Same points-needed formula as command 28, shown as a message on screen 28
                    // instead of a page.
                    int needed = 25 * personalData[6] * (personalData[6] + 11) - personalData[5];
                    messageText = new StringBuffer().append(strings[185]).append(Integer.toString(personalData[6])).append(".").toString();
                    if (personalData[6] < 50) {
                        messageText = new StringBuffer().append(messageText).append("|").append(strings[192]).append(Integer.toString(needed))
                                .append(strings[193]).toString();
                        messageText = new StringBuffer().append(messageText).append("|").append(strings[194]).toString();
                    }
                    screenState = 28;
                    break;
                }
            case 208:
                // Screen 27 asks for confirmation; in run, key 21 there erases the progress and
                // key 22 returns to the preferences.
                messageText = strings[216];
                screenState = 27;
                break;
            case 209:
                // Commands 209 to 215 each show one help text: opened from the in-game menu,
                // screen 11, it becomes a popup titled in the strip, otherwise a page of its own
                // on screens 20 to 26.
                pageChars = GameSceneState.wrap(strings[208], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 20;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[203];
                setTextRows(pageText);
                break;
            case 210:
                pageChars = GameSceneState.wrap(strings[209], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 21;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[204];
                setTextRows(pageText);
                break;
            case 211:
                pageChars = GameSceneState.wrap(strings[210], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 22;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[97];
                setTextRows(pageText);
                break;
            case 212:
                pageChars = GameSceneState.wrap(strings[211], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 23;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[148];
                setTextRows(pageText);
                break;
            case 213:
                pageChars = GameSceneState.wrap(strings[212], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 24;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[205];
                setTextRows(pageText);
                break;
            case 214:
                pageChars = GameSceneState.wrap(strings[213], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 25;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[206];
                setTextRows(pageText);
                break;
            case 215:
                pageChars = GameSceneState.wrap(strings[214], 211);
                pageText = new String(pageChars);
                if (screenState != 11) {
                    screenState = 26;
                    currentList = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{pageText};
                    pageHeight = GameSceneState.textHeight(pageChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                listSelectable = false;
                titleText = strings[149];
                setTextRows(pageText);
                break;
            case 216:
                // Difficulty list on screen 30; commands 217 to 221 apply the choice.
                currentList = GameConstants.DIFFICULTY_IDS;
                menuLabels = getTexts(GameConstants.DIFFICULTY_TEXTS);
                screenState = 30;
                break;
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
                // Commands 217..221 give difficulty 1..5. Only a real change clears levelMapIds,
                // forcing a reload, and reloads the strings before saving.
                if (personalData[9] != command - 217 + 1) {
                    messageText = strings[188];
                    setKeyLabel(0, 93);
                    setKeyLabel(1, 93);
                    renderScreen(31);
                    screenPainter.present(true);
                    difficulty = command - 217 + 1;
                    personalData[9] = difficulty;
                    levelMapIds = null;
                    loadStrings();
                    savePersonalData();
                }
                // screenState is set to 1 first, so the main menu built below starts from that
                // screen.
                screenState = 1;
                dispatchCommand(170);
                break;
            case 222:
                {
                    // Builds the end-of-level summary text
                    currentList = GameConstants.RESULT_IDS;
                    menuLabels[0] = "";
                    // The score line and the rank or points-needed lines appear only when
                    // simStats[24] reaches 60.
                    if (simStats[24] >= 60) {
                        // The score comes from raiseEvent's simStats[24]; a step of the
                        // personalData[6] counter gained there is in simStats[25].
                        menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(Integer.toString(simStats[24])).append(strings[187]).toString();
                        if (simStats[25] > 0) {
                            menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[185]).append(Integer.toString(simStats[25]))
                                    .append(".|").toString();
                        } else if (personalData[6] < 50) {
                            int needed = 25 * personalData[6] * (personalData[6] + 11) - personalData[5];
                            menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[192]).append(Integer.toString(needed))
                                    .append(strings[193]).append(" ").append(strings[194]).toString();
                        }
                    }
                    // A negative simStats[26] means no item was gained, so the item lines are
                    // skipped.
                    if (simStats[26] >= 0) {
                        menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[143]).append(strings[workingItemNameIds[simStats[26]]]).append("|").toString();
                        if (getSlotUseType(simStats[26]) == 0) {
                            menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[225]).append("|").toString();
                        } else if (getSlotUseType(simStats[26]) == 1) {
                            menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[224]).append("|").toString();
                        }
                    }
                    // personalData[10] holds one completion bit per level. activeLevelIndex comes from
                    // commands 174..203, so it is 0..29 and fits in an int. Only a first
                    // completion sets the bit and reloads the level list, and that happens before
                    // completedLevelCount is compared.
                    if ((personalData[10] & 1 << activeLevelIndex) == 0) {
                        personalData[10] |= 1 << activeLevelIndex;
                        loadMapData(1, personalData[6]);
                        // Text 233 is added only while completedLevelCount + 5 <= mapCount.
                        if (completedLevelCount + 5 <= mapCount) {
                            menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[233]).toString();
                        }
                    }
                    // personalData[14] is a one-time flag: the all-levels-completed opening 252 is shown
                    // once, and later summaries get the 142/144 framing.
                    if (completedLevelCount == mapCount && personalData[14] == 0) {
                        menuLabels[0] = new StringBuffer().append(strings[252]).append(menuLabels[0]).toString();
                        personalData[14] = 1;
                    } else {
                        menuLabels[0] = new StringBuffer().append(strings[142]).append(menuLabels[0]).toString();
                        menuLabels[0] = new StringBuffer().append(menuLabels[0]).append(strings[144]).toString();
                    }
                    // Slots of state 1 have their attribute at workingData[25 + 10 * slot] cleared, e.g.
                    // slot 3 clears workingData[55]. The stride is 10 per slot across 16 slots.
                    for (int slot = 0; slot < 16; slot++) {
                        if (getSlotUseType(slot) == 1) {
                            workingData[25 + 10 * slot] = 0;
                        }
                    }
                    // The summary is wrapped to 211 px and its height stored for scrolling on
                    // screen 12.
                    pageChars = GameSceneState.wrap(menuLabels[0], 211);
                    menuLabels[0] = new String(pageChars);
                    pageHeight = GameSceneState.textHeight(pageChars);
                    // Both are saved because personalData[10], personalData[14] and workingData may have changed
                    // above.
                    commitWorkingItems();
                    savePersonalData();
                    break;
                }
            case 223:
                // Screen 29 lets key 21 go back to the map and key 22 go to the main menu.
                messageText = new StringBuffer().append(strings[222]).append(strings[223]).append(strings[138]).append("?").toString();
                screenState = 29;
                break;
            default:
                break;
        }
        if (keepSelection == 0) {
            listTop = 0;
            cursor = 0;
        }
        // Skips hidden entries
        while (cursor < currentList.length - 1 && currentList[cursor] == -1 && !currentList.equals(GameConstants.END_IDS)) {
            cursor++;
        }
        if (!listSelectable) {
            screenDirty = true;
        }
        // When the screen did not change run will not redraw it, so the new content is drawn here.
        if (lastScreen == screenState) {
            renderScreen(31);
        }
    }

    /**
     * Sets a network cell's shape from its orthogonal neighbours of the same family, roads and
     * rails together, power lines alone, keeping its group of three. No horizontal neighbour gives
     * the group's first kind, horizontal only the second, both axes the third. A road with
     * neighbours to the left and above becomes 22. Off-board positions and non-network cells are
     * left alone.
     */
    private static void reshapeNetworkTile(int x, int y) {
        if (x < 0 || x > mapInfo[16] - 1 || y < 0 || y > mapInfo[17] - 1) {
            return;
        }
        byte tile;
        int vertical;
        int horizontal;
        if (isRoadOrRail(tile = cellKinds[y][x])) {
            vertical = (((y > 0 && isRoadOrRail(cellKinds[y - 1][x])) || (y < mapInfo[17] - 1 && isRoadOrRail(cellKinds[y + 1][x]))) ? 1 : 0);
            horizontal = (((x > 0 && isRoadOrRail(cellKinds[y][x - 1])) || (x < mapInfo[16] - 1 && isRoadOrRail(cellKinds[y][x + 1]))) ? 1 : 0);
            if (tile <= 22) {
                if (vertical == 0 || horizontal == 0) {
                    tile = (byte) ((horizontal == 0) ? 20 : 21);
                }
                else {
                    tile = 22;
                }
            }
            else if (tile <= 25) {
                if (vertical == 0 || horizontal == 0) {
                    tile = (byte) ((horizontal == 0) ? 23 : 24);
                }
                else {
                    tile = 25;
                }
            }
            else if (tile <= 28) {
                if (vertical == 0 || horizontal == 0) {
                    tile = (byte) ((horizontal == 0) ? 26 : 27);
                }
                else {
                    tile = 28;
                }
            }
            else if (vertical == 0 || horizontal == 0) {
                tile = (byte) ((horizontal == 0) ? 29 : 30);
            }
            else {
                tile = 31;
            }
        }
        else if (isPowerLine(tile)) {
            vertical = (((y > 0 && isPowerLine(cellKinds[y - 1][x])) || (y < mapInfo[17] - 1 && isPowerLine(cellKinds[y + 1][x]))) ? 1 : 0);
            horizontal = (((x > 0 && isPowerLine(cellKinds[y][x - 1])) || (x < mapInfo[16] - 1 && isPowerLine(cellKinds[y][x + 1]))) ? 1 : 0);
            if (tile <= 16) {
                if (vertical == 0 || horizontal == 0) {
                    tile = (byte) ((horizontal == 0) ? 14 : 15);
                }
                else {
                    tile = 16;
                }
            }
            else if (vertical == 0 || horizontal == 0) {
                tile = (byte) ((horizontal == 0) ? 17 : 18);
            }
            else {
                tile = 19;
            }
        }
        cellKinds[y][x] = tile;
    }
    
    /**
     * Turns a tool item into the tile kind it places; the network items pick their water group
     * when the cell is open water.
     */
    private static byte kindForItem(final int kind, final int x, final int y) {
        if (kind == 1) {
            // Kinds 1, 2 and 3 return the first type of a group, picking a different group on
            // water (13). reshapeNetworkTile sets the final shape afterwards.
            return (byte) (cellKinds[y][x] == 13 ? 23 : 20);
        }
        if (kind == 2) {
            return (byte) (cellKinds[y][x] == 13 ? 17 : 14);
        }
        if (kind == 3) {
            return (byte) (cellKinds[y][x] == 13 ? 29 : 26);
        }
        if (kind == 7) {
            // Item 7 places kind 3 or kind 4 with even odds.
            return (byte)(3 + randomBelow(2));
        }
        if (kind == 4) {
            // At cityState[6] of 10000 or more, rolls 0 and 1 of randomBelow(16) give types 53 and
            // 52 instead of 33.
            if (cityState[6] >= 10000) {
                final int roll;
                if ((roll = randomBelow(16)) == 0) {
                    return 53;
                }
                if (roll == 1) {
                    return 52;
                }
            }
            return 33;
        }
        return GameConstants.itemKinds[kind];
    }
    
    /**
     * Empties one cell, restoring open water under a water network, then reshapes the four
     * neighbours so their links drop the removed cell. The cell itself must lie on the board;
     * reshapeNetworkTile skips neighbours that do not.
     */
    private static void clearCell(final int x, final int y) {
        if (isNetworkOnWater(cellKinds[y][x])) {
            cellKinds[y][x] = 13;
        }
        else {
            cellKinds[y][x] = 0;
        }
        cellValues[y][x] = 0;
        reshapeNetworkTile(x, y - 1);
        reshapeNetworkTile(x, y + 1);
        reshapeNetworkTile(x - 1, y);
        reshapeNetworkTile(x + 1, y);
    }
    
    /**
     * Applies the selected tool at (x, y): item 0 clears, others build. Returns false and charges
     * nothing when the tool is unavailable, a cell is blocked or cityState[7] cannot cover the
     * cost; on success the cost is deducted once at the end.
     */
    private static boolean placeTile(int kind, int x, int y) {
        final int size = itemFootprint(kind);
        int slot = 0;
        if (isUnavailable(kind)) {
            return false;
        }
        int cost;
        // Clearing a covered cell acts on its anchor, the object's top-left cell.
        if (kind == 0) {
            final int clickedX = x;
            final int clickedY = y;
            byte tile;
            if ((tile = cellKinds[y][x]) == 32) {
                x = anchorX(cellValues[clickedY][clickedX]);
                y = anchorY(cellValues[clickedY][clickedX]);
                tile = cellKinds[y][x];
            }
            // Empty land, open water and bit-29 cells cannot be cleared.
            if (tile == 0 || tile == 13 || hasFlagBit29(cellValues[y][x])) {
                return false;
            }
            final int blockSize = footprintSize(tile);
            // Clearing costs 1 for a single cell or the area for a large object, 9 for a 3 by 3.
            cost = ((blockSize == 1) ? 1 : (blockSize * blockSize));
            // With cityState[7] at 0 clearing is free, so it is never refused for cost then.
            if (cityState[7] == 0) {
                cost = 0;
            }
            if (cityState[7] < cost) {
                return false;
            }
            if (blockSize == 1) {
                if (isNetworkTile(tile)) {
                    clearCell(x, y);
                }
                else {
                    cellKinds[y][x] = 0;
                }
                cellValues[y][x] = 0;
            }
            else {
                playSound(8);
                for (int i = 0; i < blockSize; ++i) {
                    for (int j = 0; j < blockSize; ++j) {
                        // A cleared large object leaves kind 1 on its cells, except the clicked
                        // one, which becomes empty land.
                        cellKinds[y + i][x + j] = (byte)((y + i == clickedY && x + j == clickedX) ? 0 : 1);
                        cellValues[y + i][x + j] = 0;
                    }
                }
            }
        }
        else {
            int props;
            if (kind >= 40) {
                slot = kind - 40;
                // Slot items pack their base item's kind and both effects into the cell value and
                // are placed as item 22; the footprint was already taken from the slot id.
                props = packFields(GameConstants.itemKinds[getSlotBaseItem(slot)], getSlotEffect1Type(slot), getSlotEffect1Amount(slot), getSlotEffect2Type(slot), getSlotEffect2Amount(slot));
                kind = 22;
                cost = getSlotCost(slot);
            }
            else {
                props = 0;
                cost = GameConstants.itemCosts[kind];
            }
            // Each covered cell is checked. Network items and item 19 go only on kinds up to 13
            // and double the cost per open-water cell; item 7 refuses kinds 2 to 4; other items
            // refuse 13 and up. Each non-empty cell adds 1, so a 2 by 2 item costing 100 over two
            // kind-2 cells costs 102.
            for (int k = 0; k < size; ++k) {
                for (int l = 0; l < size; ++l) {
                    byte tile;
                    if (isFlammable(tile = cellKinds[y + k][x + l]) && hasFlagBit29(cellValues[y + k][x + l])) {
                        return false;
                    }
                    if (kind == 1 || kind == 2 || kind == 3 || kind == 19) {
                        if (tile > 13) {
                            return false;
                        }
                        // Building on water costs double
                        if (tile == 13) {
                            cost = (cost << 1);
                        }
                    }
                    else if (kind == 7 && (tile == 2 || tile == 3 || tile == 4)) {
                        return false;
                    }
                    else if (tile >= 13) {
                        return false;
                    }
                    if (tile != 0) {
                        ++cost;
                    }
                }
            }
            if (cityState[7] < cost) {
                return false;
            }
            byte newTile;
            // Kinds that need power start with bit 31 set and stay flagged until a pass clears it.
            if (needsPower(newTile = kindForItem(kind, x, y))) {
                props = withFlagBit31(props);
            }
            if (size == 1) {
                cellKinds[y][x] = newTile;
                cellValues[y][x] = props;
            }
            else {
                playSound(7);
                for (int dy = 0; dy < size; ++dy) {
                    for (int dx = 0; dx < size; ++dx) {
                        if (dy == 0 && dx == 0) {
                            cellKinds[y + dy][x + dx] = newTile;
                            cellValues[y + dy][x + dx] = props;
                        }
                        else {
                            // Other cells of a large block point back to its origin cell
                            cellKinds[y + dy][x + dx] = 32;
                            cellValues[y + dy][x + dx] = packTwoBytes(x, y);
                        }
                    }
                }
            }
            // Neighbours are reshaped to link to the new cell. The new cell is then reshaped from
            // the group-start type kindForItem gave it.
            if (kind == 1 || kind == 2 || kind == 3) {
                reshapeNetworkTile(x, y - 1);
                reshapeNetworkTile(x, y + 1);
                reshapeNetworkTile(x - 1, y);
                reshapeNetworkTile(x + 1, y);
                reshapeNetworkTile(x, y);
            }
            // A placed slot item either uses up its slot and clears the selection, or writes
            // mapInfo[0] into offset 9 of the slot record.
            if (kind == 22) {
                if (getSlotUseType(slot) == 0) {
                    removeItemSlot(slot);
                    selectedItem = 0;
                }
                else {
                    workingData[25 + 10 * slot] = mapInfo[0];
                }
            }
        }
        // The deduction happens only after every check has passed.
        cityState[7] -= cost;
        if (gameMode == 2) {
            // In mode 2, every TUTORIAL_STEP_ACTIONS[tutorialStep]-th successful action sets tutorialPhase 4,
            // redraws, and blocks the calling thread for 500 ms before returning.
            if (stepActions == GameConstants.TUTORIAL_STEP_ACTIONS[tutorialStep]) {
                stepActions = 1;
                tutorialPhase = 4;
                screenDirty = true;
                stepDoneTime = System.currentTimeMillis();
                screenPainter.present(true);
                while (System.currentTimeMillis() < stepDoneTime + 500L) {}
            }
            else {
                ++stepActions;
            }
        }
        return true;
    }
    
    /**
     * 1 for the cell itself plus each orthogonal network neighbour of any family; 0 if the cell is
     * not a network tile.
     */
    private static int networkLinkCount(final int x, final int y) {
        if (!isNetworkTile(cellKinds[y][x])) {
            return 0;
        }
        int count = 1;
        if (y - 1 >= 0 && isNetworkTile(cellKinds[y - 1][x])) {
            ++count;
        }
        if (y + 1 <= mapInfo[17] - 1 && isNetworkTile(cellKinds[y + 1][x])) {
            ++count;
        }
        if (x - 1 >= 0 && isNetworkTile(cellKinds[y][x - 1])) {
            ++count;
        }
        if (x + 1 <= mapInfo[16] - 1 && isNetworkTile(cellKinds[y][x + 1])) {
            ++count;
        }
        return count;
    }
    
    /**
     * True for a network cell with at least three links, or with two beside a neighbour that has
     * three. In a straight line of three, the middle has 3 and the ends 2 beside it, so all pass;
     * an isolated pair has 2 each and fails.
     */
    private static boolean isLinkedNetworkCell(final int x, final int y) {
        final int networkLinkCount;
        if ((networkLinkCount = networkLinkCount(x, y)) < 3 && (networkLinkCount < 2 || ((y - 1 < 0 || networkLinkCount(x, y - 1) < 3) && (y + 1 > mapInfo[17] - 1 || networkLinkCount(x, y + 1) < 3) && (x - 1 < 0 || networkLinkCount(x - 1, y) < 3) && (x + 1 > mapInfo[16] - 1 || networkLinkCount(x + 1, y) < 3)))) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks the cells just outside each side of a size by size footprint for a linked network
     * cell, skipping sides at the board edge.
     */
    private static boolean hasNetworkAccess(final int x, final int y, final int size) {
        for (int i = 0; i < size; ++i) {
            if (y - 1 >= 0 && isLinkedNetworkCell(x + i, y - 1)) {
                return true;
            }
            if (y + size <= mapInfo[17] - 1 && isLinkedNetworkCell(x + i, y + size)) {
                return true;
            }
            if (x - 1 >= 0 && isLinkedNetworkCell(x - 1, y + i)) {
                return true;
            }
            if (x + size <= mapInfo[16] - 1 && isLinkedNetworkCell(x + size, y + i)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same perimeter scan as hasNetworkAccess, looking for water or shore kinds; kind 44 uses it
     * to choose its larger capacity.
     */
    private static boolean touchesWater(final int x, final int y, final int size) {
        for (int i = 0; i < size; ++i) {
            if (y - 1 >= 0 && isWaterOrShore(cellKinds[y - 1][x + i])) {
                return true;
            }
            if (y + size <= mapInfo[17] - 1 && isWaterOrShore(cellKinds[y + size][x + i])) {
                return true;
            }
            if (x - 1 >= 0 && isWaterOrShore(cellKinds[y + i][x - 1])) {
                return true;
            }
            if (x + size <= mapInfo[16] - 1 && isWaterOrShore(cellKinds[y + i][x + size])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when the cell, or the anchor of a covered cell, carries bit 30; off-board positions
     * give false.
     */
    private static boolean isFireSpreadingAt(final int x, final int y) {
        if (x < 0 || y < 0 || x >= mapInfo[16] || y >= mapInfo[17]) {
            return false;
        }
        int props;
        if (hasFlagBit30(props = cellValues[y][x])) {
            return true;
        }
        if (cellKinds[y][x] == 32 && hasFlagBit30(cellValues[anchorY(props)][anchorX(props)])) {
            return true;
        }
        return false;
    }
    
    /**
     * Scans the perimeter of the footprint of the cell's own kind; a covered cell counts as size
     * 1.
     */
    private static boolean touchesSpreadingFire(final int x, final int y) {
        final int footprintSize = footprintSize(cellKinds[y][x]);
        for (int i = 0; i < footprintSize; ++i) {
            if (y - 1 >= 0 && isFireSpreadingAt(x + i, y - 1)) {
                return true;
            }
            if (y + footprintSize <= mapInfo[17] - 1 && isFireSpreadingAt(x + i, y + footprintSize)) {
                return true;
            }
            if (x - 1 >= 0 && isFireSpreadingAt(x - 1, y + i)) {
                return true;
            }
            if (x + footprintSize <= mapInfo[16] - 1 && isFireSpreadingAt(x + footprintSize, y + i)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the footprint with kind 1, clearing network cells so their neighbours reshape, and
     * lowers the bit-29 count simStats[4]. It is called at the cell holding bit 29, which for a
     * large object is its anchor.
     */
    private static void burnDown(final int x, final int y) {
        final int footprintSize = footprintSize(cellKinds[y][x]);
        for (int i = 0; i < footprintSize; ++i) {
            for (int j = 0; j < footprintSize; ++j) {
                if (isNetworkTile(cellKinds[y + i][x + j])) {
                    clearCell(x + j, y + i);
                }
                else {
                    cellKinds[y + i][x + j] = 1;
                }
                cellValues[y + i][x + j] = 0;
            }
        }
        --simStats[4];
    }
    
    /**
     * Damages a width by height rectangle clipped to the board: kinds 2 and 3 become 1, network
     * cells are cleared, and any flammable object not yet marked gets bit 29 and raises
     * simStats[4]. Covered cells act on their anchor.
     */
    private static void damageArea(final int left, final int top, final int width, final int height) {
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int x = left + j;
                int y = top + i;
                if (x < 0 || y < 0 || x >= mapInfo[16] || y >= mapInfo[17]) {
                    continue;
                }
                byte tile = cellKinds[y][x];
                int props = cellValues[y][x];
                if (tile == 2 || tile == 3) {
                    cellKinds[y][x] = 1;
                    cellValues[y][x] = 0;
                }
                else if (isNetworkTile(tile)) {
                    clearCell(x, y);
                }
                else {
                    if (tile == 32) {
                        x = anchorX(props);
                        y = anchorY(props);
                        tile = cellKinds[y][x];
                        props = cellValues[y][x];
                    }
                    if (!hasFlagBit29(props) && isFlammable(tile)) {
                        cellValues[y][x] = withFlagBit29(cellValues[y][x]);
                        ++simStats[4];
                    }
                }
            }
        }
    }
    
    private static int randomTurnState(final int level) {
        // Gives sweep state 6 to 13: 6 or 7 from state 0, 8 or 9 from 1, 10 or 11 from 2, 12 or 13
        // from 3. The next step maps these to 2 or 3 after a move along cityState[36] and to 0 or
        // 1 after one along cityState[35], so every turn changes axis.
        return 6 + (level << 1) + randomBelow(2);
    }
    
    private static void raiseEvent(final int eventId) {
        // Rows above 0 feed the ticker. Row 0, or any id up to 0, ends the level: it scores, may
        // grant a slot item, records the time and map, clears the scenario save mark and shows the
        // summary through command 222. runTurn checks row 0 only in scenario mode.
        if (eventId > 0) {
            // A repeated event id is ignored. A new one either starts the hint or is appended
            // after " -- " while the text is under 100 characters. Otherwise it is dropped but
            // still becomes lastNewsEvent.
            if (lastNewsEvent != eventId) {
                if (newsText == null) {
                    newsText = strings[eventTextIds[eventId]];
                    newsX = 219;
                    newsPassesLeft = 2;
                }
                else if (newsText.length() < 100) {
                    newsText = new StringBuffer().append(newsText).append(" -- ").append(strings[eventTextIds[eventId]]).toString();
                    newsPassesLeft = 1;
                }
                lastNewsEvent = eventId;
                // The width is measured again after each change, since the ticker's end test in
                // run depends on it.
                newsWidth = screenPainter.activeFont.textWidth(newsText);
                return;
            }
        }
        else {
            simStats[25] = 0;
            // personalData[6] is the divisor and must not be 0. A mapInfo[2] of 1 with personalData[6]
            // of 2 gives 50, which is below the 60 needed to earn points.
            simStats[24] = Math.min(200, mapInfo[2] * 100 / personalData[6]);
            if (simStats[24] >= 60) {
                // Points are capped at 76249, one below 25 * 50 * 61 = 76250, the threshold at
                // counter 50, so the counter never passes 50.
                personalData[5] = Math.min(76249, personalData[5] + simStats[24]);
                final int nextLevelPoints = 25 * personalData[6] * (personalData[6] + 11);
                if (personalData[5] >= nextLevelPoints) {
                    // At most one step per level end, even when the points pass several
                    // thresholds.
                    simStats[25] = ++personalData[6];
                }
            }
            int highScoreTiles = 0;
            for (int i = simStats[29] - 1; i >= 0; --i) {
                for (int j = simStats[28] - 1; j >= 0; --j) {
                    if (pollutionAt(j, i) >= 6) {
                        ++highScoreTiles;
                    }
                }
            }
            // The result is clamped to 0..100, and mapInfo[13] must not be 0. With cityState[6]
            // 50, simStats[4] 0, four high-scoring tiles and mapInfo[13] 100, it is
            // 50*10*6/100 = 30.
            simStats[27] = Math.max(0, Math.min(100, cityState[6] * ((simStats[4] > 0) ? 8 : 10) * Math.max(1, 10 - highScoreTiles) / mapInfo[13]));
            if (cheatsArmed) {
                simStats[27] = 100;
                mapInfo[12] = 100;
            }
            // A new slot needs fewer than 16 active ones, must pass both percentage rolls, and
            // requires that mapInfo[3] is not already held.
            if ((simStats[26] = countRewardItems()) < 16 && randomBelow(100) < mapInfo[12] && randomBelow(100) < simStats[27] && !hasItemId(mapInfo[3])) {
                // The slot is filled from mapInfo[3] to [12]: id, cost, base item, use type and
                // effects; the earned map and a cleared used field then overwrite the last two.
                System.arraycopy(mapInfo, 3, workingData, 16 + 10 * simStats[26], 10);
                workingData[24 + 10 * simStats[26]] = mapInfo[0];
                workingData[25 + 10 * simStats[26]] = 0;
                workingItemNameIds[simStats[26]] = rewardNameId;
            }
            else {
                simStats[26] = -1;
            }
            // The end time is kept so the next scenario continues from it, through initMapState.
            personalData[7] = cityState[5];
            personalData[8] = mapInfo[0];
            writeIntAt(0, 0);
            // The level list is read again next time, since completion bits can change the offered
            // maps.
            levelMapIds = null;
            // Images 21 and 22 are needed by the panel screens and the level-list markers; they
            // are loaded here if missing.
            if (images[21] == null) {
                try {
                    for (int k = 21; k < 23; ++k) {
                        images[k] = Image.createImage(new StringBuffer().append("/").append(k).append(".png").toString());
                    }
                }
                catch (IOException ex) {}
            }
            screenState = 12;
            dispatchCommand(222);
        }
    }

    // Advances the simulation by one board row (simStats[0]); totals are published once the last row is done.
    private static void runTurn(final boolean animate) {
        // Processes row simStats[0]. With animate true it also advances time, checks monthly
        // events and yearly finances, grows zones, spreads bit-29 states, moves the three events
        // and redraws. Accumulators are cleared at row 0 and published after the last row, so
        // readers see only whole passes.
        int focusCol = -1;
        int focusRow = -1;
        // The time before this row's advance; comparing it with the new time detects month and
        // year changes.
        final int elapsedMinutes = cityState[5];
        if (animate) {
            // Each row adds 120 / mapInfo[17] with integer division, so a pass adds about 120.
            // Forty rows add 3 each; fifty rows add 2 each, 100 in all. mapInfo[17] must not be
            // zero.
            cityState[5] += 120 / mapInfo[17];
            if (monthFromTime(elapsedMinutes) != monthFromTime(cityState[5])) {
                int incomeTiles = 0;
                int valuableTiles = 0;
                // Samples one cell per 6 by 6 block, its top-left, counting blocks with
                // pollutionAt of 8 or more into valuableTiles and crimeAt of 8 or more into
                // incomeTiles.
                for (int row = 0; row < mapInfo[17]; row += 6) {
                    for (int col = 0; col < mapInfo[16]; col += 6) {
                        if (pollutionAt(col, row) >= 8) {
                            ++valuableTiles;
                        }
                        if (crimeAt(col, row) >= 8) {
                            ++incomeTiles;
                        }
                    }
                }
                // Scripted events due this month
                if (gameMode != 2) {
                    int month;
                    // Rows are read up to the first with month 0. Scenarios start at row 0, the
                    // level goal handled by raiseEvent, and free play at row 1, so it never ends
                    // that way.
                    for (int index = gameMode == 0 ? 0 : 1; index < 33 && (month = getEventMonth(index)) != 0; index++) {
                        if (month == monthFromTime(cityState[5])) {
                            int value;
                            // The row's statistic id chooses the value compared; unknown ids skip
                            // the row.
                            switch (getEventStat(index)) {
                                case 20: {
                                    // Average of simStats[5], [7] and [9] per zone cell, with a
                                    // divisor of at least 1.
                                    value = (simStats[5] + simStats[7] + simStats[9]) / Math.max(1, kindCounts[33] + kindCounts[34] + kindCounts[35]);
                                    break;
                                }
                                case 4: {
                                    value = incomeTiles;
                                    break;
                                }
                                case 3: {
                                    value = valuableTiles;
                                    break;
                                }
                                case 14: {
                                    value = Math.max(0, cityState[6] - (simStats[14] + simStats[16]));
                                    break;
                                }
                                case 19: {
                                    value = Math.max(0, cityState[6] - (simStats[17] + simStats[19]));
                                    break;
                                }
                                case 16: {
                                    value = kindCounts[38];
                                    break;
                                }
                                case 15: {
                                    value = kindCounts[37];
                                    break;
                                }
                                case 6: {
                                    value = cityState[13];
                                    break;
                                }
                                case 13: {
                                    value = simStats[14] + simStats[16];
                                    break;
                                }
                                case 18: {
                                    value = simStats[17] + simStats[19];
                                    break;
                                }
                                case 17: {
                                    value = kindCounts[36];
                                    break;
                                }
                                case 11: {
                                    value = simStats[11] + simStats[13];
                                    break;
                                }
                                case 1: {
                                    value = cityState[6];
                                    break;
                                }
                                case 0: {
                                    value = cityState[7];
                                    break;
                                }
                                case 2: {
                                    value = simStats[4];
                                    break;
                                }
                                case 10: {
                                    value = cityState[9];
                                    break;
                                }
                                case 7: {
                                    // cityState[23..25] are held in -10 to 10 at pass end, so
                                    // these values run 0 to 20.
                                    value = cityState[23] + 10;
                                    break;
                                }
                                case 8: {
                                    value = cityState[24] + 10;
                                    break;
                                }
                                case 9: {
                                    value = cityState[25] + 10;
                                    break;
                                }
                                case 12: {
                                    value = simStats[3];
                                    break;
                                }
                                default:
                                    continue;
                            }
                            if (compareWithOp(value, getEventThreshold(index), getEventOp(index))) {
                                raiseEvent(index);
                                if (screenState == 12) {
                                    // Returning here skips the rest of the row and leaves
                                    // simStats[0] unchanged, so the same row runs again on the next
                                    // call, although cityState[5] has already advanced.
                                    return;
                                }
                                // Only the first matching row fires in a month.
                                break;
                            }
                        }
                    }
                }
            }
            // Periodic income and upkeep
            if (yearFromTime(elapsedMinutes) != yearFromTime(cityState[5])) {
                // The multiplier is clamped to 1 to 12. For example, personalData[6] = 5 and
                // mapInfo[2] = 10 give 5. mapInfo[2] must not be zero.
                final int max = Math.max(1, Math.min(12, personalData[6] * 10 / mapInfo[2]));
                // Income comes from every zone cell with a level above 0, at the rate and
                // multiplier computed above.
                for (int row = 0; row < mapInfo[17]; ++row) {
                    for (int col = 0; col < mapInfo[16]; ++col) {
                        if (isZone(cellKinds[row][col])) {
                            final int value = cellValues[row][col];
                            final int lowNibble = lowNibble(value);
                            final int midNibble = midNibble(value);
                            if (lowNibble > 0) {
                                // Only cells with a nonzero low nibble pay. For example, nibbles 2
                                // and 1, cityState[8] = 5 and max 5 give 160 * 3 * 5 * 5 / 1000
                                // = 12.
                                cityState[7] += 160 * (lowNibble + midNibble) * cityState[8] * max / 1000;
                            }
                        }
                    }
                }
                // This is copied after the income loop, so this period's income uses the previous
                // cityState[8]. The new rate applies from the next period.
                cityState[8] = cityState[9];
                // Each term divides on its own and truncates, so cityState[15] below 150 costs
                // nothing in its term.
                cityState[7] += simStats[20] - simStats[22] - simStats[5] * 201 / 100 - simStats[9] * 2010 / 100 - simStats[7] * 402 / 100 - (100 * kindCounts[39] + 250 * kindCounts[41] + 300 * kindCounts[43]) * cityState[10] / 100 - (100 * kindCounts[40] + 250 * kindCounts[42] + 300 * kindCounts[43]) * cityState[11] / 100 - (cityState[14] / 800 + cityState[15] / 150 + cityState[16] / 300) - (cityState[14] / 1000 + cityState[15] / 600 + cityState[16] / 200);
                // Spending may exceed income, but the balance is floored at 0 instead of going
                // negative.
                cityState[7] = Math.max(0, cityState[7]);
                // cityState[13] grows by the count of kind 53 each year; a kind-54 effect of type
                // 3 also adds to kindCounts[53] during a pass.
                cityState[13] += kindCounts[53];
            }
        }
        // At the first row of a pass every accumulator and next grid is cleared.
        if (simStats[0] == 0) {
            for (int index = 59; index >= 0; --index) {
                nextKindCounts[index] = 0;
            }
            simStats[23] = 0;
            simStats[21] = 0;
            simStats[18] = 0;
            simStats[15] = 0;
            simStats[12] = 0;
            simStats[10] = 0;
            simStats[8] = 0;
            simStats[6] = 0;
            simStats[2] = 0;
            cityState[19] = 0;
            cityState[18] = 0;
            cityState[17] = 0;
            // Only the simStats[29] by simStats[28] area is cleared. The pass-end copy moves 10
            // entries per row, so each row needs at least 10.
            for (int row = simStats[29] - 1; row >= 0; --row) {
                for (int col = simStats[28] - 1; col >= 0; --col) {
                    nextPoliceCover[row][col] = 0;
                    nextFireCover[row][col] = 0;
                    nextPollution[row][col] = 0;
                    nextAmenity[row][col] = 0;
                    nextDensity[row][col] = 0;
                }
            }
        }
        // landValue is recomputed at every sixth column and reused for the five after it. Column 0
        // always recomputes, so no value carries over from the previous row.
        int landValue = 0;
        for (int col = 0; col < mapInfo[16]; ++col) {
            // kind is read fresh for each column; clearCell below may change it for the later
            // checks.
            byte kind = cellKinds[simStats[0]][col];
            boolean flagged;
            if (needsPower(kind)) {
                if (animate) {
                    // simStats[2] is this cell's ordinal among kinds 33 to 54 in the current pass.
                    // unpoweredFlags is read only below last pass's count, simStats[1].
                    if (simStats[2] < simStats[1] && unpoweredFlags[simStats[2]] != 0) {
                        cellValues[simStats[0]][col] = withFlagBit31(cellValues[simStats[0]][col]);
                    }
                    else if (simStats[1] != 0 && simStats[11] + simStats[13] > 0) {
                        cellValues[simStats[0]][col] = clearFlagBit31(cellValues[simStats[0]][col]);
                    }
                }
                // Bit 31 marks a cell as flagged. A flagged cell is left out of nextKindCounts, stops
                // growth in kinds 33 to 35, and stops influence spreading for kinds 39 to 43.
                flagged = hasFlagBit31(cellValues[simStats[0]][col]);
                if (!flagged) {
                    // Flagged cells are left out of the kind counts, so growth rules that need a
                    // kind ignore flagged copies of it.
                    ++nextKindCounts[kind];
                }
                ++simStats[2];
            }
            else {
                flagged = false;
                ++nextKindCounts[kind];
            }
            if (col % 6 == 0) {
                landValue = landValueAt(col, simStats[0]);
            }
            switch (kind) {
                case 2:
                case 3:
                case 4:
                    // Kinds 2 to 4 spread POLLUTION_SPREADS[1], and water kinds raise amenity by 1
                    // per cell.
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[1]);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    addAmenity(col, simStats[0], 1);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31: {
                    int level;
                    if (isRoad(kind)) {
                        // Roads cap their level at 2 for both the pollution row and the stored
                        // traffic value.
                        level = Math.min(2, trafficLevel(col, simStats[0]));
                        spreadPollution(col, simStats[0], GameConstants.ROAD_POLLUTION_SPREADS[level]);
                        ++simStats[6];
                    }
                    else {
                        // Kinds 26 to 31 use one below the density level. Only levels 1 and 2 add
                        // to simStats[21], by 30 and 50.
                        level = Math.max(0, trafficLevel(col, simStats[0]) - 1);
                        spreadPollution(col, simStats[0], GameConstants.RAIL_POLLUTION_SPREADS[level]);
                        ++simStats[10];
                        simStats[21] += ((level == 1) ? 30 : ((level == 2) ? 50 : 0));
                    }
                    // The level is stored as traffic in the low byte, which paintMap uses to
                    // choose animated frames.
                    cellValues[simStats[0]][col] = withTraffic(cellValues[simStats[0]][col], level);
                }
                // fall through
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    // Kinds 20 to 31 fall through to here. This guard keeps them out of simStats[8]
                    // while still letting them relocate.
                    if (isPowerLine(kind)) {
                        ++simStats[8];
                    }
                    // The first roll passes with probability 3 * (100 - cityState[12]) over the
                    // summed counts, then a 1 in 10 roll follows. For example, a sum of 600 and
                    // cityState[12] = 50 give 150/600 * 10% = 2.5%. Cells with bit 29 never
                    // move.
                    if (animate && cityState[12] < 100 && simStats[5] + simStats[9] + simStats[7] > 0 && randomBelow(simStats[5] + simStats[9] + simStats[7]) < 3 * (100 - cityState[12])
                            && !hasFlagBit29(cellValues[simStats[0]][col]) && randomBelow(10) == 1) {
                        clearCell(col, simStats[0]);
                        // The kind is re-read so the flagging checks below see the new kind.
                        // nextKindCounts was already counted under the old one.
                        kind = cellKinds[simStats[0]][col];
                    }
                    break;
                case 33: {
                    // The stored level is changed only in animated calls; silent passes still add
                    // nothing for zones to density or the weight totals.
                    int level = lowNibble(cellValues[simStats[0]][col]);
                    if (animate) {
                        adjust: {
                            // Growth needs an unflagged cell and simStats[14] + simStats[16] of at
                            // least cityState[6]. Otherwise the level falls by one.
                            if (!flagged && simStats[14] + simStats[16] >= cityState[6]) {
                                if (level == 0) {
                                    level++;
                                }
                                else {
                                    // Level 1 advances only when kinds 34 and 35 both exist and
                                    // hasNetworkAccess succeeds. Higher levels need two percentage
                                    // rolls, 2 * kindCounts[35] * 100 / kindCounts[33] and the
                                    // same with kindCounts[34]. For example, counts of 100, 20
                                    // and 30 give 60% and 40%. kindCounts[33] is tested for zero
                                    // first, so neither division sees zero. At cityState[6] of
                                    // 30000 or more, kind 37 must also exist. Any failure drops
                                    // the level half the time.
                                    if (level == 1) {
                                        if (kindCounts[34] == 0 || kindCounts[35] == 0 || !hasNetworkAccess(col, simStats[0], footprintSize(33))) {
                                            break adjust;
                                        }
                                    }
                                    else if (kindCounts[33] == 0 || randomBelow(100) >= (kindCounts[35] << 1) * 100 / kindCounts[33]
                                            || randomBelow(100) >= (kindCounts[34] << 1) * 100 / kindCounts[33] || cityState[6] >= 30000 && kindCounts[37] == 0
                                            || !hasNetworkAccess(col, simStats[0], footprintSize(33))) {
                                        if (randomBelow(2) == 0) {
                                            level--;
                                        }
                                        break adjust;
                                    }
                                    // Growth chance in percent is max(0, 14 - cityState[8]) *
                                    // 100 over a divisor of at least 1. For example,
                                    // cityState[8] = 9 and a divisor of 14 give 500 / 14 = 35%.
                                    // At cityState[8] of 14 or above, the level never grows
                                    // here.
                                    if (randomBelow(100) < Math.max(0, 14 - cityState[8]) * 100
                                            / Math.max(1, 7 + pollutionAt(col, simStats[0]) + crimeAt(col, simStats[0]) + (mapInfo[2] - personalData[6]))) {
                                        level++;
                                    }
                                }
                            }
                            else {
                                level--;
                            }
                        }
                        if (level < 0) {
                            level = 0;
                        }
                        if (level > 5) {
                            level = 5;
                        }
                        cellValues[simStats[0]][col] = withLowNibble(cellValues[simStats[0]][col], level);
                        cellValues[simStats[0]][col] = withMidNibble(cellValues[simStats[0]][col], landValue);
                        // cityState[17] to [19] sum the level weights of kinds 33, 34 and 35; at
                        // pass end they become cityState[14] to [16], whose sum is cityState[6].
                        cityState[17] += GameConstants.LEVEL_WEIGHTS[level];
                        addDensity(col, simStats[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 34: {
                    int level = lowNibble(cellValues[simStats[0]][col]);
                    if (animate) {
                        if (!flagged && simStats[14] + simStats[16] >= cityState[6]) {
                            // Kind 34 grows only if kind 35 exists and cityState[14] is at least
                            // cityState[15] + cityState[16]. Kind 35 below follows the same
                            // rule with kind 34.
                            if (kindCounts[35] != 0 && cityState[14] - (cityState[16] + cityState[15]) >= 0) {
                                if (level == 0) {
                                    level++;
                                }
                                else if (!hasNetworkAccess(col, simStats[0], footprintSize(34))) {
                                    if (randomBelow(2) == 0) {
                                        level--;
                                    }
                                }
                                else {
                                    level++;
                                }
                            }
                            else if (randomBelow(2) == 0) {
                                level--;
                            }
                        }
                        else {
                            level--;
                        }
                        if (level < 0) {
                            level = 0;
                        }
                        if (level > 5) {
                            level = 5;
                        }
                        cellValues[simStats[0]][col] = withLowNibble(cellValues[simStats[0]][col], level);
                        cellValues[simStats[0]][col] = withMidNibble(cellValues[simStats[0]][col], landValue);
                        cityState[18] += GameConstants.LEVEL_WEIGHTS[level];
                        addDensity(col, simStats[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 35: {
                    int level = lowNibble(cellValues[simStats[0]][col]);
                    if (animate) {
                        if (!flagged && simStats[14] + simStats[16] >= cityState[6]) {
                            if (kindCounts[34] != 0 && cityState[14] - (cityState[16] + cityState[15]) >= 0) {
                                if (level == 0) {
                                    level++;
                                }
                                else if (!hasNetworkAccess(col, simStats[0], footprintSize(35))) {
                                    if (randomBelow(2) == 0) {
                                        level--;
                                    }
                                }
                                else {
                                    level++;
                                }
                            }
                            else if (randomBelow(2) == 0) {
                                level--;
                            }
                        }
                        else {
                            level--;
                        }
                        if (level < 0) {
                            level = 0;
                        }
                        // Kind 35 tops out at level 4; kinds 33 and 34 at 5.
                        if (level > 4) {
                            level = 4;
                        }
                        cellValues[simStats[0]][col] = withLowNibble(cellValues[simStats[0]][col], level);
                        // Kind 35 stores landValue capped at 1, which also picks the row of
                        // INDUSTRY_POLLUTION_SPREADS.
                        cellValues[simStats[0]][col] = withMidNibble(cellValues[simStats[0]][col], Math.min(1, landValue));
                        cityState[19] += GameConstants.LEVEL_WEIGHTS[level];
                        spreadPollution(col, simStats[0], GameConstants.INDUSTRY_POLLUTION_SPREADS[Math.min(1, landValue)][level]);
                        addDensity(col, simStats[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 36:
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[0]);
                    addAmenity(col, simStats[0], 6);
                    break;
                case 37:
                    simStats[21] += 100;
                    break;
                case 38:
                    simStats[21] += 200;
                    addAmenity(col, simStats[0], 6);
                    break;
                case 39:
                case 41:
                    if (!flagged) {
                        spreadPoliceCover(col, simStats[0], GameConstants.COVER_SPREADS[kind == 39 ? 3 : 5]);
                    }
                    break;
                case 40:
                case 42:
                    if (!flagged) {
                        spreadFireCover(col, simStats[0], GameConstants.COVER_SPREADS[kind == 40 ? 3 : 5]);
                    }
                    break;
                case 43:
                    if (!flagged) {
                        spreadPoliceCover(col, simStats[0], GameConstants.COVER_SPREADS[4]);
                        spreadFireCover(col, simStats[0], GameConstants.COVER_SPREADS[4]);
                    }
                    break;
                case 44:
                    // If touchesWater fails, kind 44 falls through and counts like kind 45.
                    if (touchesWater(col, simStats[0], footprintSize(44))) {
                        // simStats[15] sums the capacity that becomes simStats[14], the value
                        // zones need to reach cityState[6] before they grow.
                        simStats[15] += 150000;
                        break;
                    }
                    // fall through
                case 45:
                    simStats[15] += 50000;
                    break;
                case 46:
                    // Kind 46 adds capacity only while cityState[6] is positive.
                    if (cityState[6] > 0) {
                        simStats[12] += 10;
                    }
                    simStats[18] += 50000;
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[3]);
                    break;
                case 47:
                    simStats[18] += 150000;
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[4]);
                    break;
                case 48:
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[5]);
                    break;
                case 49:
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[6]);
                    break;
                case 50:
                    simStats[12] += 50;
                    spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[2]);
                    break;
                case 51:
                    simStats[12] += 100;
                    break;
                case 54:
                    addAmenity(col, simStats[0], 6);
                    // Two packed effects per cell: type and amount for each
                    for (int part = 0; part < 2; ++part) {
                        final int packed = cellValues[simStats[0]][col];
                        final int effect = (part == 0) ? nibbleAt8(packed) : nibbleAt18(packed);
                        final int amount = (part == 0) ? sixBitsAt12(packed) : sixBitsAt22(packed);
                        switch (effect) {
                            case 1:
                                spreadPoliceCover(col, simStats[0], GameConstants.COVER_SPREADS[Math.min(amount, GameConstants.COVER_SPREADS.length - 1)]);
                                break;
                            case 2:
                                spreadFireCover(col, simStats[0], GameConstants.COVER_SPREADS[Math.min(amount, GameConstants.COVER_SPREADS.length - 1)]);
                                break;
                            case 3:
                                // This adds to the published count, not to nextKindCounts. The
                                // pass-end copy replaces kindCounts[53] with nextKindCounts[53], so
                                // the amount only counts until then.
                                kindCounts[53] += amount;
                                break;
                            case 4:
                                spreadPollution(col, simStats[0], GameConstants.POLLUTION_SPREADS[Math.min(amount, GameConstants.POLLUTION_SPREADS.length - 1)]);
                                break;
                            case 5:
                                simStats[12] += amount;
                                break;
                            case 6:
                                simStats[15] += amount * 10000;
                                break;
                            case 7:
                                simStats[21] += amount * 100;
                                break;
                            case 8:
                                simStats[18] += amount * 10000;
                                break;
                            case 9:
                                simStats[23] += amount * 100;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            if (animate) {
                final int zoneCells = kindCounts[33] + kindCounts[34] + kindCounts[35];
                // This only starts while simStats[4] is zero. Each eligible cell has a 1 in 16 *
                // zoneCells chance, so 50 zone cells give 1 in 800. The chosen cell becomes the view
                // focus.
                if (personalData[4] == 0 && zoneCells > 0 && isZone(kind) && simStats[4] == 0 && !flagged && randomBelow(16 * zoneCells) == 0 && fireCoverAt(col, simStats[0]) < 5) {
                    cellValues[simStats[0]][col] = withFlagBit29(cellValues[simStats[0]][col]);
                    ++simStats[4];
                    focusCol = col;
                    focusRow = simStats[0];
                }
                else if (simStats[4] != 0 && isFlammable(kind)) {
                    if (hasFlagBit29(cellValues[simStats[0]][col])) {
                        cellValues[simStats[0]][col] = withFlagBit30(cellValues[simStats[0]][col]);
                        // A processed bit-29 cell gets bit 30, so its neighbours can catch it,
                        // then burns down with chance 30% plus 3% per unit of fire cover: cover 5
                        // gives 45%.
                        if (randomBelow(100) < fireCoverAt(col, simStats[0]) * 3 + 30) {
                            burnDown(col, simStats[0]);
                        }
                    }
                    else if (personalData[4] == 0 && touchesSpreadingFire(col, simStats[0]) && randomBelow(2) == 0) {
                        cellValues[simStats[0]][col] = withFlagBit29(cellValues[simStats[0]][col]);
                        ++simStats[4];
                    }
                }
            }
        }
        // Track event: it runs on even rows of animated calls, or when forced while the other two
        // events are idle.
        if ((animate && simStats[0] % 2 == 0) || (forceTrack && cityState[33] == 0 && cityState[41] == -1)) {
            if (cityState[26] != -1) {
                final int dx = cityState[29] - cityState[27];
                final int dy = cityState[30] - cityState[28];
                // Steps one cell along the longer axis and interpolates the other: from (0, 0) to
                // (6, 3), x = 4 gives y = 3 * 4 / 6 = 2. The event ends when it reaches the end
                // coordinate.
                if (Math.abs(dx) > Math.abs(dy)) {
                    cityState[31] += ((dx > 0) ? 1 : -1);
                    cityState[32] = cityState[28] + dy * (cityState[31] - cityState[27]) / dx;
                    if (cityState[31] == cityState[29]) {
                        cityState[26] = -1;
                    }
                }
                else {
                    cityState[32] += ((dy > 0) ? 1 : -1);
                    cityState[31] = cityState[27] + dx * (cityState[32] - cityState[28]) / dy;
                    if (cityState[32] == cityState[30]) {
                        cityState[26] = -1;
                    }
                }
                if (cityState[26] != -1) {
                    // While moving, cityState[26] cycles 0, 1, 2 and is never -1, since -1 means
                    // idle.
                    if (++cityState[26] >= 3) {
                        cityState[26] = 0;
                    }
                    damageArea(cityState[31], cityState[32], 3, 3);
                }
            }
            else {
                // Starts only in the call where the month changes to 9, with one chance in 32, and
                // never while personalData[4] is set.
                final boolean triggered = personalData[4] == 0 && monthFromTime(cityState[5]) == 9 && monthFromTime(elapsedMinutes) != monthFromTime(cityState[5]) && randomBelow(32) == 0;
                if (triggered || forceTrack) {
                    // Start and end points stay 3 short of the far edges, so each 3 by 3 damage
                    // area starts on the board.
                    cityState[27] = cityState[31] = randomBelow(mapInfo[16] - 3);
                    cityState[28] = cityState[32] = randomBelow(mapInfo[17] - 3);
                    cityState[29] = randomBelow(mapInfo[16] - 3);
                    cityState[30] = randomBelow(mapInfo[17] - 3);
                    // A zero-length path is rejected because the stepping code divides by dx or
                    // dy. With start and end different, the longer-axis delta is never zero.
                    // forceTrack stays set in that case, so a forced move retries on the next call.
                    if (cityState[27] != cityState[29] || cityState[28] != cityState[30]) {
                        if (personalData[2] == 0) {
                            Renderer.alert(50);
                        }
                        cityState[26] = 1;
                        forceTrack = false;
                        focusCol = cityState[31];
                        focusRow = cityState[32];
                        damageArea(cityState[31], cityState[32], 3, 3);
                    }
                }
            }
        }
        // Only one moving event runs at a time. This one waits on cityState[26] and
        // cityState[41], and the next waits on cityState[26] and cityState[33].
        if (((animate && simStats[0] % 2 == 0) || forceSweep) && cityState[26] == -1 && cityState[41] == -1) {
            if (cityState[33] > 0) {
                if (--cityState[33] == 0) {
                    // When the countdown ends, cityState[34] switches from step counter to end
                    // time. It is then used below as a cooldown of more than 360 before another
                    // sweep.
                    cityState[34] = cityState[5];
                }
                else {
                    boolean turn = false;
                    // States 0 and 1 lower and raise cityState[36], and 2 and 3 do the same for
                    // cityState[35]. They turn after 10 steps or at an edge. States 4 and 5 are
                    // pauses entered from 1 and 3, and states 6 to 13 map back to 0 to 3.
                    if (cityState[37] <= 3 && ++cityState[34] >= 10) {
                        turn = true;
                    }
                    switch (cityState[37]) {
                        case 0: {
                            if (cityState[36] > 0) {
                                --cityState[36];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 1: {
                            if (turn && cityState[36] + 4 <= mapInfo[17] - 1) {
                                cityState[37] = 4;
                                cityState[34] = 0;
                                turn = false;
                                break;
                            }
                            // This keeps cityState[36] at most mapInfo[17] - 3, so the 2x2
                            // marker stays on the board.
                            if (cityState[36] < mapInfo[17] - 2 - 1) {
                                ++cityState[36];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 2: {
                            if (cityState[35] > 0) {
                                --cityState[35];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 3: {
                            if (turn && cityState[35] + 4 <= mapInfo[16] - 1) {
                                cityState[37] = 5;
                                cityState[34] = 0;
                                turn = false;
                                break;
                            }
                            if (cityState[35] < mapInfo[16] - 2 - 1) {
                                ++cityState[35];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 4:
                        case 5: {
                            // Pauses last four steps; on the third the cell four beyond the
                            // position along the state's axis is damaged.
                            if (++cityState[34] >= 4) {
                                cityState[37] = ((cityState[37] == 4) ? 1 : 3);
                                turn = true;
                                break;
                            }
                            if (cityState[34] == 3) {
                                damageArea(cityState[35] + ((cityState[37] == 5) ? 4 : 0), cityState[36] + ((cityState[37] == 4) ? 4 : 0), 1, 1);
                                break;
                            }
                            break;
                        }
                        case 6:
                        case 8: {
                            cityState[37] = 2;
                            break;
                        }
                        case 7:
                        case 9: {
                            cityState[37] = 3;
                            break;
                        }
                        case 10:
                        case 12: {
                            cityState[37] = 0;
                            break;
                        }
                        case 11:
                        case 13: {
                            cityState[37] = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    if (turn) {
                        cityState[37] = randomTurnState(cityState[37]);
                        cityState[34] = 0;
                    }
                    // Every moving step damages the 2 by 2 area at the position.
                    damageArea(cityState[35], cityState[36], 2, 2);
                }
            }
            else if ((personalData[4] == 0 && randomBelow(2) == 0 && cityState[5] - cityState[34] > 360) || forceSweep) {
                // Starts with one chance in two once more than 360 time units, one year, have
                // passed since the last sweep ended, and at least ten blocks have pollution 8 or
                // more; the scan stops at ten.
                int found = 0;
                if (!forceSweep) {
                    for (int row = simStats[29] - 1; row >= 0; --row) {
                        for (int col = simStats[28] - 1; col >= 0; --col) {
                            if (pollutionAt(col, row) >= 8 && ++found >= 10) {
                                row = -1;
                                break;
                            }
                        }
                    }
                }
                else {
                    found = 10;
                }
                // Once sweepStarted is true, found is pinned below 10, so no further sweep starts,
                // forced or not. forceSweep then stays set.
                if (sweepStarted) {
                    found = 9;
                }
                if (found >= 10) {
                    if (personalData[2] == 0) {
                        Renderer.alert(50);
                    }
                    // The sweep runs for 40 steps.
                    cityState[33] = 40;
                    cityState[34] = 0;
                    forceSweep = false;
                    focusCol = (cityState[35] = randomBelow(mapInfo[16] - 2));
                    focusRow = (cityState[36] = randomBelow(mapInfo[17] - 2));
                    cityState[37] = randomBelow(4);
                    damageArea(cityState[35], cityState[36], 2, 2);
                    sweepStarted = true;
                }
            }
        }
        if (((animate && simStats[0] % 2 == 0) || forceWander) && cityState[26] == -1 && cityState[33] == 0) {
            if (cityState[41] != -1) {
                boolean turn = false;
                ++cityState[38];
                // Wander: it ends when the counter reaches 64, and every eighth count it enters
                // pause state 4.
                if (cityState[41] != 4) {
                    if (cityState[38] >= 64) {
                        cityState[41] = -1;
                    }
                    else if (cityState[38] % 8 == 0) {
                        cityState[41] = 4;
                    }
                }
                if (cityState[41] == 0) {
                    if (cityState[40] > 0) {
                        --cityState[40];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (cityState[41] == 1) {
                    // cityState[40] stays at most mapInfo[17] - 2, and cityState[39] at most
                    // mapInfo[16] - 2.
                    if (cityState[40] < mapInfo[17] - 1 - 1) {
                        ++cityState[40];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (cityState[41] == 2) {
                    if (cityState[39] > 0) {
                        --cityState[39];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (cityState[41] == 3) {
                    if (cityState[39] < mapInfo[16] - 1 - 1) {
                        ++cityState[39];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (cityState[41] == 4) {
                    // In the pause, the next step damages the cell under the event and the one
                    // after rewinds the counter by two and picks a new direction, leaving the
                    // counter at the multiple of 8 where the pause began.
                    if (cityState[38] % 8 == 1) {
                        damageArea(cityState[39], cityState[40], 1, 1);
                    }
                    else if (cityState[38] % 8 >= 2) {
                        cityState[38] -= 2;
                        turn = true;
                    }
                }
                if (turn) {
                    cityState[41] = randomBelow(4);
                }
            }
            else {
                // The chance in percent is mapInfo[15] over the whole turns since personalData[7],
                // with a divisor of at least 1. For example, 50 over 5 gives 10%.
                final boolean triggered = personalData[4] == 0 && monthFromTime(cityState[5]) == 6 && monthFromTime(elapsedMinutes) != monthFromTime(cityState[5]) && randomBelow(100) < mapInfo[15] / Math.max(1, yearFromTime(cityState[5] - personalData[7]));
                if (triggered || forceWander) {
                    if (personalData[2] == 0) {
                        Renderer.alert(50);
                    }
                    focusCol = (cityState[39] = randomBelow(mapInfo[16] - 1));
                    focusRow = (cityState[40] = randomBelow(mapInfo[17] - 1));
                    cityState[41] = randomBelow(4);
                    cityState[38] = 0;
                    forceWander = false;
                }
            }
        }
        // Last row done: publish this pass's totals
        if (++simStats[0] > mapInfo[17] - 1) {
            // Published counts and grids are swapped in together, so readers always see one
            // complete pass.
            System.arraycopy(nextKindCounts, 0, kindCounts, 0, 60);
            // cityState[17..19] only grow in animated calls, so they are published only then. A
            // non-animated pass keeps the previous values.
            if (animate) {
                cityState[14] = cityState[17];
                cityState[15] = cityState[18];
                cityState[16] = cityState[19];
                cityState[6] = cityState[14] + cityState[15] + cityState[16];
            }
            // Each pass total replaces the value readers use during the next pass.
            simStats[1] = simStats[2];
            simStats[5] = simStats[6];
            simStats[7] = simStats[8];
            simStats[9] = simStats[10];
            simStats[11] = simStats[12];
            simStats[14] = simStats[15];
            simStats[17] = simStats[18];
            simStats[20] = simStats[21];
            simStats[22] = simStats[23];
            for (int row = simStats[29] - 1; row >= 0; --row) {
                System.arraycopy(nextPoliceCover[row], 0, policeCover[row], 0, 10);
                System.arraycopy(nextFireCover[row], 0, fireCover[row], 0, 10);
                System.arraycopy(nextPollution[row], 0, pollution[row], 0, 10);
                System.arraycopy(nextDensity[row], 0, density[row], 0, 10);
                System.arraycopy(nextAmenity[row], 0, amenity[row], 0, 10);
            }
            // A fresh unpowered pick uses the new demand and capacity.
            pickUnpoweredBuildings();
            // cityState[23] moves one step toward +10 when kinds 34 and 35 together at least match
            // kind 33, otherwise toward -10.
            if (kindCounts[34] + kindCounts[35] >= kindCounts[33]) {
                if (cityState[23] < 10) {
                    ++cityState[23];
                }
            }
            else if (cityState[23] > -10) {
                --cityState[23];
            }
            // Both trends fall when cityState[15] + cityState[16] exceeds cityState[14].
            // Otherwise each rises when its own share is at least the other, so equal shares raise
            // both.
            if (cityState[15] + cityState[16] > cityState[14]) {
                if (cityState[24] > -10) {
                    --cityState[24];
                }
            }
            else if (cityState[16] >= cityState[15] && cityState[24] < 10) {
                ++cityState[24];
            }
            if (cityState[15] + cityState[16] > cityState[14]) {
                if (cityState[25] > -10) {
                    --cityState[25];
                }
            }
            else if (cityState[15] >= cityState[16] && cityState[25] < 10) {
                ++cityState[25];
            }
            // Back to row 0 for the next pass.
            simStats[0] = 0;
        }
        if (animate) {
            // A new event or a new bit-29 start moves the cursor to it and scrolls the view there.
            if (focusCol >= 0) {
                cityState[2] = focusCol;
                cityState[3] = focusRow;
                scrollToCursor();
            }
            // The time here is tickTime, which run() reads from the clock at the start of
            // each tick before it runs a turn, so the one-second step follows the tick's time.
            final long now = tickTime;
            if (now < lastAnimTime) {
                lastAnimTime = 0L;
            }
            // Once a second both animation counters step and the map is fully redrawn. Otherwise
            // the full redraw happens at pass start, while no key is held or after a focus change,
            // and every sixth row only the status bar, box and map are redrawn.
            if (now - lastAnimTime >= 1000L) {
                lastAnimTime = now;
                if (++animFrame >= 2) {
                    animFrame = 0;
                }
                if (++animPhase >= 3) {
                    animPhase = 0;
                }
                renderScreen(47);
            }
            else if (simStats[0] == 0 || heldKeys == 0 || focusCol >= 0) {
                renderScreen(47);
            }
            else if (simStats[0] % 6 == 0) {
                renderScreen(41);
            }
        }
    }

    // ── view / asset bootstrap ─────────────────────────────────────────────

    /** Clamps the view offsets to the level bounds and scrolls the view in steps of 6. */
    private static void scrollToCursor() {
        // Keeps the cursor on the board for the current footprint and moves the view in whole
        // steps of 6 so the cursor stays visible, then redraws.
        int footprint = itemFootprint(selectedItem);
        int oldView0 = cityState[0];
        int oldView1 = cityState[1];
        // When cityState[2] is negative it is set to 0 and the upper bound is not checked in the
        // same pass.
        if (cityState[2] < 0) {
            cityState[2] = 0;
        } else if (cityState[2] >= mapInfo[16] - footprint) {
            cityState[2] = mapInfo[16] - footprint;
        }
        if (cityState[3] < 0) {
            cityState[3] = 0;
        } else if (cityState[3] >= mapInfo[17] - footprint) {
            cityState[3] = mapInfo[17] - footprint;
        }
        // The view shows 32 half-rows: col + row - cityState[1] must stay within 0 and 32 - 2 *
        // footprint. A cursor at 10 + 12 = 22 with cityState[1] at 30 is 8 above, so cityState[1]
        // drops by 12 to 18.
        int overshoot1 = cityState[1] - (cityState[2] + cityState[3]);
        if (overshoot1 > 0) {
            cityState[1] -= (overshoot1 + 5) / 6 * 6;
        } else {
            final int excess1 = cityState[2] + cityState[3] + (footprint << 1) - (cityState[1] + 32);
            if (excess1 > 0) {
                cityState[1] += (excess1 + 5) / 6 * 6;
            }
        }
        // Horizontally the cursor spans mapInfo[17] + col - row - footprint to the same plus
        // footprint, which must stay within the 16 columns from cityState[0].
        final int overshoot0 = cityState[0] - (mapInfo[17] + cityState[2] - cityState[3] - footprint);
        if (overshoot0 > 0) {
            cityState[0] -= (overshoot0 + 5) / 6 * 6;
        } else {
            final int excess0 = mapInfo[17] + cityState[2] - cityState[3] + footprint - (cityState[0] + 16);
            if (excess0 > 0) {
                cityState[0] += (excess0 + 5) / 6 * 6;
            }
        }
        // An unchanged view redraws only the box and the blit; a moved one repaints the map.
        if (oldView0 == cityState[0] && oldView1 == cityState[1]) {
            renderScreen(24);
            return;
        }
        renderScreen(40);
    }

    /** Copies the low flag bits 0x4, 0x10, 0x20, 0x40 and 0x100 to high bits and clears the originals. */
    private static int keypadToDirections(int n) {
        // Keys 2, 4, 6 and 8 become up, left, right and down, actions 17, 16, 18 and 19, and key 5
        // becomes 20; 0x4 becomes 0x20000 and the original bit is cleared.
        if ((n & 0x4) != 0x0) {
            n |= 0x20000;
        }
        if ((n & 0x10) != 0x0) {
            n |= 0x10000;
        }
        if ((n & 0x40) != 0x0) {
            n |= 0x40000;
        }
        if ((n & 0x100) != 0x0) {
            n |= 0x80000;
        }
        if ((n & 0x20) != 0x0) {
            n |= 0x100000;
        }
        return n & ~0x174;
    }

    /** Loads the personal data, the strings of its language, and the working copy of the slots. */
    private static void loadResources() {
        // Personal data goes first, since it sets difficulty, which picks the string set loaded
        // next.
        loadPersonalData();
        loadStrings();
        copyToWorkingData();
    }

    /** Runs one step of the start-up sequence per call. */
    private void runInitStage() {
        // Post-increment: each call runs one step and advances, and once initStage passes 4 further
        // calls fall to default and do nothing. The steps must run in this order, since later ones
        // use what earlier ones create.
        switch (initStage++) {
            // Off-screen images and the painters for the map and minimap are created first; later
            // steps draw into them.
            case 0: {
                screenImage = Image.createImage(240, 320);
                mapImage = Image.createImage(240, 224);
                minimapImage = Image.createImage(120, 120);
                mapPainter = new GameSceneState(null, mapImage.getGraphics());
                minimapPainter = new GameSceneState(null, minimapImage.getGraphics());
                return;
            }
            case 1: {
                // Both fonts cover the same character list; the highlight font is used for the row
                // under the cursor.
                plainFont = new GameState("sim_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()©}[]<>;:,.'\"?/-=_+\\|`~¡¿ÀÈÉÍÜßàáâäçèéêìíîñóôöùúûü", -1, GameListener.FONT_STYLE);
                highlightFont = new GameState("sim_font_HL", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()©}[]<>;:,.'\"?/-=_+\\|`~¡¿ÀÈÉÍÜßàáâäçèéêìíîñóôöùúûü", -1, GameListener.FONT_STYLE);
                GameState.wrapWidth = 240;
                // Needs screenImage from step 0; running this step first would fail on a null
                // image.
                screenPainter = new GameSceneState(this, screenImage.getGraphics());
                GameState.defaultContext = screenPainter;
                return;
            }
            case 2: {
                personalData = new int[200];
                workingData = new int[200];

                mapInfo = new int[160];
                cityState = new int[80];
                simStats = new int[30];
                itemNameIds = new int[17];
                workingItemNameIds = new int[17];
                for (int i = 0; i < itemNameIds.length; ++i) {
                    // Names default to string 93, the same index used for blanked soft keys.
                    itemNameIds[i] = 93;
                }
                eventTextIds = new int[33];
                for (int i = 0; i < eventTextIds.length; ++i) {
                    eventTextIds[i] = 93;
                }
                rewardNameId = 93;

                cellKinds = new byte[60][60];
                cellValues = new int[60][60];
                kindCounts = new short[60];
                nextKindCounts = new short[60];
                unpoweredFlags = new byte[30 * 30];
                policeCover = new byte[10][10];
                nextPoliceCover = new byte[10][10];
                fireCover = new byte[10][10];
                nextFireCover = new byte[10][10];
                pollution = new byte[10][10];
                nextPollution = new byte[10][10];
                density = new short[10][10];
                nextDensity = new short[10][10];
                amenity = new byte[10][10];
                nextAmenity = new byte[10][10];
                return;
            }
            case 3: {
                images = new Image[30];
                try {
                    images[28] = Image.createImage("/ea_splash.png");
                } catch (Throwable e) {
                    // a missing splash image is ignored
                }
                return;
            }
            case 4: {
                leftKeyLabel = "";
                rightKeyLabel = "";
                progressTotal = 216;
                progressDone = 0;
                // The scratchpad must be read before isZeroInt(8) checks whether personal data was
                // ever saved.
                loadScratchpad();
                resetValues();
                loadResources();
                // A first start writes the defaults, so later loads find a record.
                if (isZeroInt(8)) {
                    savePersonalData();
                }
                if (loadImagesChecked()) {
                    // Screen 17 starts the splash sequence in run.
                    screenState = 17;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Finishes the staged set-up until initStage reaches 5, then handles one key event, one key
     * and one automatic turn per tick. This repeats until loopRunning is cleared.
     */
    public final void run() {
        // Timers for the last automatic turn, the last key repeat, the start of a held key and the
        // last ticker step; they live across ticks of the loop below.
        long lastTurnTime = 0L;
        long lastRepeatTime = 0L;
        long holdStart = 0L;
        long lastScrollTime = 0L;
        // finish the staged initialisation before entering the main loop
        while (initStage < 5) {
            runInitStage();
        }
        // The first splash stays 4 s unless a select key ends it.
        long splashDeadline = System.currentTimeMillis() + 4000L;
        while (loopRunning) {
            tickTime = System.currentTimeMillis();
            // A one-shot request to forget all held and previous keys. clearKeysRequested is cleared so it
            // fires only once.
            if (clearKeysRequested) {
                currentKeys = 0;
                previousKeys = 0;
                clearKeysRequested = false;
            }
            // A message left on the main menu is cleared on its first tick there.
            if (screenState == 1 && messageText.length() > 0) {
                messageText = "";
                renderScreen(31);
            } else if (screenState != 17 && screenState != 18 || lastScreen != screenState
                    || tickTime <= splashDeadline) {
                // cityState[42] is set before dispatching, so command 223 fires once per game
                // and not on every tick it stays on screen 7.
                if (screenState == 7 && cityState[7] == 0 && cityState[42] == 0 && gameMode != 2) {
                    cityState[42] = 1;
                    dispatchCommand(223);
                }
            } else {
                // splash screens: show the second one, then leave after its delay
                images[28] = null;
                if (screenState == 17) {
                    try {
                        images[21] = Image.createImage("/21.png");
                        images[28] = Image.createImage("/sim_splash.png");
                        if (Sim.hasExtraSplash) {
                            images[29] = Image.createImage("/E.png");
                        }
                    } catch (Throwable localT) {
                    }
                    // The second splash gets its own 4 s.
                    screenState = 18;
                    splashDeadline = tickTime + 4000L;
                } else {
                    if (Sim.hasExtraSplash) {
                        images[29] = null;
                    }
                    screenState = 0;
                    // A first start without a chosen difficulty opens the difficulty list;
                    // otherwise the main menu.
                    if (difficulty == 0 && Sim.welcomeEnabled && Sim.startCount == 0) {
                        dispatchCommand(216);
                    } else {
                        dispatchCommand(170);
                    }
                }
                renderScreen(31);
                screenPainter.present(true);
            }

            // On a new or dirty screen, input is dropped and the soft keys are set for that screen
            // before a full redraw.
            if (lastScreen != screenState || screenDirty) {
                resetInput();
                switch (lastScreen = screenState) {
                    case 1:
                        setKeyLabel(0, 95);
                        setKeyLabel(1, 96);
                        playSound(3);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                        if (!listSelectable) {
                            setKeyLabel(0, 93);
                        } else {
                            setKeyLabel(0, 95);
                        }
                        setKeyLabel(1, 99);
                        break;
                    // Screen 6 is a one-tick set-up: it clears cheat and force flags, restarts the
                    // turn timer and moves to 7, which the next tick labels.
                    case 6:
                        forceSweep = false;
                        forceWander = false;
                        forceTrack = false;
                        cheatsArmed = false;
                        fastMove = false;
                        queryMode = false;
                        lastTurnTime = tickTime;
                        screenState = 7;
                        break;
                    case 7:
                        if (tutorialPhase != 0) {
                            setKeyLabel(0, 94);
                            setKeyLabel(1, 93);
                        } else {
                            setKeyLabel(0, 97);
                            setKeyLabel(1, 98);
                        }
                        scrollToCursor();
                        break;
                    case 8:
                        setKeyLabel(0, 100);
                        setKeyLabel(1, 98);
                        break;
                    case 10:
                        setKeyLabel(0, 97);
                        setKeyLabel(1, 100);
                        break;
                    case 12:
                        setKeyLabel(0, 94);
                        setKeyLabel(1, 93);
                        break;
                    case 13:
                        setKeyLabel(0, 93);
                        setKeyLabel(1, 96);
                        break;
                    case 14:
                        setKeyLabel(0, 95);
                        setKeyLabel(1, 99);
                        break;
                    case 15:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 28:
                    case 31:
                        setKeyLabel(0, 93);
                        setKeyLabel(1, 99);
                        break;
                    case 16:
                    case 27:
                    case 29:
                        setKeyLabel(0, 102);
                        setKeyLabel(1, 103);
                        break;
                    case 30:
                        setKeyLabel(0, 95);
                        setKeyLabel(1, difficulty == 0 ? 96 : 99);
                        break;
                    default:
                        break;
                }

                // screenDirty is cleared only after the labels are set, so a rebuild requested during
                // dispatch is not lost.
                screenDirty = false;
                renderScreen(47);
            }

            // Only one queued key event is handled per tick. A press sets bit keyIndex in heldKeys
            // and a release clears it, so keyIndex must be 0..31. latchHeldKeys sees the action
            // before the event leaves the queue.
            if (!eventQueue.isEmpty()) {
                KeyInput keyEvent = (KeyInput) eventQueue.firstElement();

                if (keyEvent.action == 0) {
                    heldKeys |= 1 << keyEvent.keyIndex;
                } else {
                    heldKeys &= ~(1 << keyEvent.keyIndex);
                }
                latchHeldKeys(keyEvent.action);
                eventQueue.removeElementAt(0);
            }

            // lastKey stays -1 unless a press or a repeat is found below.
            lastKey = -1;
            previousKeys = currentKeys;
            currentKeys = heldKeys;
            // Off the map, a key that went down and up between ticks is still seen once through
            // the latched mask, with keypad digits turned into arrows.
            if (currentKeys == 0 && latchedKeys != 0 && screenState != 7) {
                currentKeys = keypadToDirections(latchedKeys);
                latchedKeys = 0;
            }

            // Bit 20 held during a move places the selected item on each cell passed, but only for
            // items whose itemFootprint is 1.
            boolean paintHeld = (currentKeys & 0x100000) != 0;
            if (currentKeys != 0) {
                long now = tickTime;
                // previousKeys holds the previous tick's key mask, so this keeps only keys that
                // went down since the last tick. Holding a key never produces a second press here.
                int pressed = currentKeys & ~previousKeys;
                // previousKeys and currentKeys are compared bit by bit, so only keys that went
                // down since the last tick count as pressed.
                if (pressed != 0) {
                    // the lowest newly pressed key wins
                    for (int bit = 0; bit < 32; bit++) {
                        if ((pressed & 1 << bit) != 0) {
                            lastKey = bit;
                            break;
                        }
                    }
                    holdStart = 0L;
                } else if ((currentKeys & 0xf0000) != 0) {
                    // held direction keys repeat
                    if (holdStart != 0L && now >= holdStart + 2000L ? now >= lastRepeatTime + 500L
                            : now >= lastRepeatTime + 1000L) {
                        // Repeats start 1 s after the press and come every second, then every 500
                        // ms once holdStart is 2 s old: a press at 0 repeats at 1000, 2000, 3000
                        // and 3500. With several directions held, up wins, then down, left and
                        // right.
                        if ((currentKeys & 0x20000) != 0) {
                            lastKey = 17;
                        } else if ((currentKeys & 0x80000) != 0) {
                            lastKey = 19;
                        } else if ((currentKeys & 0x10000) != 0) {
                            lastKey = 16;
                        } else if ((currentKeys & 0x40000) != 0) {
                            lastKey = 18;
                        }

                        if (holdStart == 0L) {
                            holdStart = now;
                        }
                    }
                } else {
                    holdStart = 0L;
                }

                if (lastKey != -1) {
                    lastRepeatTime = now;
                }
            } else {
                holdStart = 0L;
            }

            if (lastKey >= 0) {
                switch (screenState) {
                    case 1:
                        // On the main menu key 22 asks to exit through screen 16, select keys
                        // dispatch the row, and up and down wrap around the list.
                        if (lastKey == 22) {
                            messageText = strings[195];
                            screenState = 16;
                            break;
                        }
                        if (lastKey != 21 && lastKey != 20 && lastKey != 5) {
                            if (lastKey == 17) {
                                if (cursor > 0) {
                                    cursor--;
                                } else if (cursor == 0) {
                                    cursor = currentList.length - 1;
                                }
                                renderScreen(31);
                                break;
                            }
                            if (lastKey == 19) {
                                if (cursor < currentList.length - 1) {
                                    cursor++;
                                } else if (cursor == currentList.length - 1) {
                                    cursor = 0;
                                }
                                renderScreen(31);
                            }
                            break;
                        }
                        dispatchCommand(currentList[cursor]);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 30:
                    case 31:
                        // This block handles back, navigation and, except on screen 12, key 20;
                        // keys 21 and 5, and key 20 on screen 12, take the select path after it,
                        // where screen 12 goes on to command 171.
                        if (lastKey != 21 && (screenState != 12 || lastKey != 20) && lastKey != 5) {
                            if (lastKey == 22) {
                                if (screenState == 3 && (gameMode == 2 || gameMode == 1)) {
                                    dispatchCommand(170);
                                    break;
                                }
                                if (screenState == 11 && !currentList.equals(GameConstants.BUDGET_IDS)) {
                                    if (currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                        // screenDirty forces the soft-key labels to be rebuilt on the
                                        // next tick, even though screenState stays 11.
                                        screenState = 11;
                                        screenDirty = true;
                                        dispatchCommand(5);
                                        break;
                                    }
                                    if (fromOptions) {
                                        screenState = 11;
                                        screenDirty = true;
                                        dispatchCommand(3);
                                        break;
                                    }
                                    if (inHelp) {
                                        screenState = 11;
                                        screenDirty = true;
                                        dispatchCommand(4);
                                        break;
                                    }
                                    dispatchCommand(-2);
                                    break;
                                }
                                if (screenState == 30) {
                                    if (difficulty == 0) {
                                        messageText = strings[195];
                                        screenState = 16;
                                        break;
                                    }
                                    dispatchCommand(204);
                                    break;
                                }
                                if (screenState != 12) {
                                    dispatchCommand(-2);
                                }
                                break;
                            }
                            // Navigation keys; key 20 and key 5 fall through to the select
                            // handling below.
                            if (lastKey != 20 && lastKey != 5) {
                                if (lastKey == 16) {
                                    if (screenState == 11 && currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                        if (cityState[2] > 0) {
                                            cityState[2]--;
                                            scrollToCursor();
                                            renderScreen(4);
                                        }
                                        break;
                                    }
                                    // The left and right keys step the setting under the cursor by
                                    // 5, clamped to 0..budgetMax(cursor). Up and down step
                                    // it by 1. This applies only while editingBudget is set.
                                    if (currentList.equals(GameConstants.BUDGET_IDS) && editingBudget
                                            && cityState[cursor + 9] > 0) {
                                        cityState[cursor + 9] -= 5;
                                        if (cityState[cursor + 9] < 0) {
                                            cityState[cursor + 9] = 0;
                                        }
                                        renderScreen(4);
                                    }
                                    break;
                                }
                                if (lastKey == 18) {
                                    if (screenState == 11 && currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                        if (cityState[2] < mapInfo[16] - itemFootprint(selectedItem)) {
                                            cityState[2]++;
                                            scrollToCursor();
                                            renderScreen(4);
                                        }
                                        break;
                                    }
                                    if (currentList.equals(GameConstants.BUDGET_IDS) && editingBudget
                                            && cityState[cursor + 9] < budgetMax(cursor)) {
                                        cityState[cursor + 9] += 5;
                                        if (cityState[cursor + 9] > budgetMax(cursor)) {
                                            cityState[cursor + 9] = budgetMax(cursor);
                                        }
                                        renderScreen(4);
                                    }
                                    break;
                                }
                                if (lastKey == 17) {
                                    moveUp: {
                                        if (screenState == 11 && currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                            if (cityState[3] > 0) {
                                                cityState[3]--;
                                                scrollToCursor();
                                            }
                                        } else if (currentList.equals(GameConstants.BUDGET_IDS) && editingBudget) {
                                            if (cityState[cursor + 9] < budgetMax(cursor)) {
                                                cityState[cursor + 9]++;
                                            }
                                        } else if (screenState >= 20 && screenState <= 26 || screenState == 15
                                                || screenState == 31 || screenState == 12) {
                                            // Up and down on text screens scroll by 20 per step.
                                            // scrollY stays in the range from about 160 -
                                            // pageHeight up to 0; it is about 140 - pageHeight
                                            // for screen 11 without more items.
                                            if (scrollY < 0) {
                                                scrollY += 20;
                                            }
                                        } else if (screenState == 11 && !listSelectable) {
                                            if (scrollY < 0) {
                                                scrollY += 20;
                                            }
                                        } else if (cursor != 0) {
                                            for (int i = cursor - 1; i >= 0; i--) {
                                                if (currentList[i] != -1) {
                                                    cursor = i;
                                                    // listTop is the first visible row. Screens 2, 14
                                                    // and 4 scroll one row at a time; the others move a
                                                    // whole page of 7.
                                                    if (listTop > 0 && cursor < listTop) {
                                                        if (screenState != 2 && screenState != 14 && screenState != 4) {
                                                            listTop -= 7;
                                                        } else {
                                                            listTop--;
                                                        }
                                                    }
                                                    break moveUp;
                                                }
                                            }
                                            cursor = currentList.length - 1;
                                        } else {
                                            // wrap to the end of the list
                                            cursor = currentList.length - 1;
                                            if (screenState != 2 && screenState != 14 && screenState != 4) {
                                                if (screenState == 11 && gameMode == 2) {
                                                    while (currentList[cursor] == -1) {
                                                        cursor--;
                                                    }
                                                }
                                                if (listTop == 0) {
                                                    listTop = currentList.length / 7 * 7;
                                                    renderScreen(31);
                                                } else {
                                                    listTop += 7;
                                                }
                                                if (listTop > cursor) {
                                                    listTop = 0;
                                                }
                                            } else {
                                                // Screens 2, 14 and 4 show the last rows. For a list
                                                // of 12 this gives cursor 11 and listTop 4.
                                                listTop = cursor - 7;
                                                if (listTop < 0) {
                                                    listTop = 0;
                                                }
                                            }
                                        }
                                    }
                                    renderScreen(15);
                                    break;
                                }
                                if (lastKey == 19) {
                                    if (screenState == 11 && currentList.equals(GameConstants.MAP_VIEW_IDS)) {
                                        if (cityState[3] < mapInfo[17] - itemFootprint(selectedItem)) {
                                            cityState[3]++;
                                            scrollToCursor();
                                        }
                                    } else if (currentList.equals(GameConstants.BUDGET_IDS) && editingBudget) {
                                        if (cityState[cursor + 9] > 0) {
                                            cityState[cursor + 9]--;
                                        }
                                    } else if (screenState >= 20 && screenState <= 26 || screenState == 15
                                            || screenState == 31 || screenState == 12) {
                                        if (scrollY > 160 - pageHeight) {
                                            scrollY -= 20;
                                        }
                                    } else if (screenState == 11 && !listSelectable) {
                                        if (scrollY > 140 - pageHeight) {
                                            scrollY -= 20;
                                        }
                                    } else if (cursor != currentList.length - 1) {
                                        for (int i = cursor + 1; i < currentList.length; i++) {
                                            if (currentList[i] != -1) {
                                                cursor = i;
                                                if (screenState != 2 && screenState != 14 && screenState != 4) {
                                                    // The view pages on once the cursor passes the 7th
                                                    // visible row (listTop + 6). Screens 2, 14 and 4
                                                    // instead scroll one row, keeping listTop at most
                                                    // length - 8.
                                                    if (listTop < currentList.length - 7 && cursor > listTop + 6) {
                                                        listTop += 7;
                                                        renderScreen(31);
                                                    }
                                                    break;
                                                }
                                                if (listTop < currentList.length - 8 && cursor > listTop + 8 - 2) {
                                                    listTop++;
                                                }
                                                break;
                                            }
                                        }
                                    } else if (listSelectable) {
                                        cursor = 0;
                                        listTop = 0;
                                        while (currentList[cursor] == -1 && cursor < currentList.length - 1) {
                                            cursor++;
                                        }
                                    }
                                    renderScreen(15);
                                }
                                break;
                            }
                            // Confirming the briefing generates the free-play map or the tutorial
                            // board at once and opens the map.
                            if (screenState == 3 && gameMode == 1) {
                                buildRandomMap();
                                screenState = 7;
                                break;
                            }
                            if (screenState == 3 && gameMode == 2) {
                                initTutorialMap();
                                tutorialPhase = 1;
                                screenState = 7;
                                break;
                            }
                            // Text pages and lists that cannot be picked ignore select.
                            if (screenState >= 20 && screenState <= 26 || screenState == 15 || screenState == 31
                                    || screenState == 12 || !listSelectable) {
                                break;
                            }
                            dispatchCommand(currentList[cursor]);
                            break;
                        }
                        if (screenState == 3 && gameMode == 1) {
                            buildRandomMap();
                            screenState = 7;
                            break;
                        }
                        if (screenState == 3 && gameMode == 2) {
                            initTutorialMap();
                            tutorialPhase = 1;
                            screenState = 7;
                            break;
                        }
                        if (screenState == 12) {
                            dispatchCommand(171);
                            break;
                        }
                        if (screenState >= 20 && screenState <= 26 || screenState == 15 || screenState == 31
                                || !listSelectable) {
                            break;
                        }
                        dispatchCommand(currentList[cursor]);
                        break;

                    case 7:
                        // Outside the tutorial popups, keys move the cursor, open the panels,
                        // place the tool or clear.
                        if (tutorialPhase == 0) {
                            // Key 21 opens the tool panel and key 22 the in-game menu; query mode
                            // is left first so selectedItem is restored.
                            if (lastKey == 21) {
                                cursor = 0;
                                listTop = 0;
                                screenState = 8;
                                if (queryMode) {
                                    toggleQueryMode();
                                }
                            } else if (lastKey == 22) {
                                screenState = 10;
                                if (queryMode) {
                                    toggleQueryMode();
                                }
                            } else if (lastKey == 3 || lastKey == 17) {
                                // Keys 1 to 9 move like a keypad and 16 to 19 like arrows.
                                // cityState[3] is bounded by mapInfo[17] and cityState[2] by
                                // mapInfo[16], each minus the item cost. With fastMove set, each
                                // step is 6 and is clamped at the edges.
                                if (cityState[3] > 0) {
                                    if (fastMove) {
                                        cityState[3] = Math.max(0, cityState[3] - 6);
                                    } else {
                                        cityState[3]--;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 7 || lastKey == 19) {
                                if (cityState[3] < mapInfo[17] - itemFootprint(selectedItem)) {
                                    if (fastMove) {
                                        cityState[3] = Math.min(mapInfo[17] - itemFootprint(selectedItem),
                                                cityState[3] + 6);
                                    } else {
                                        cityState[3]++;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 1 || lastKey == 16) {
                                if (cityState[2] > 0) {
                                    if (fastMove) {
                                        cityState[2] = Math.max(0, cityState[2] - 6);
                                    } else {
                                        cityState[2]--;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 9 || lastKey == 18) {
                                if (cityState[2] < mapInfo[16] - itemFootprint(selectedItem)) {
                                    if (fastMove) {
                                        cityState[2] = Math.min(mapInfo[16] - itemFootprint(selectedItem),
                                                cityState[2] + 6);
                                    } else {
                                        cityState[2]++;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 6) {
                                if (cityState[2] < mapInfo[16] - itemFootprint(selectedItem)
                                        && cityState[3] > 0) {
                                    if (fastMove) {
                                        cityState[2] = Math.min(mapInfo[16] - itemFootprint(selectedItem),
                                                cityState[2] + 6);
                                        cityState[3] = Math.max(0, cityState[3] - 6);
                                    } else {
                                        cityState[2]++;
                                        cityState[3]--;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 4) {
                                if (cityState[2] > 0
                                        && cityState[3] < mapInfo[17] - itemFootprint(selectedItem)) {
                                    if (fastMove) {
                                        cityState[2] = Math.max(0, cityState[2] - 6);
                                        cityState[3] = Math.min(mapInfo[17] - itemFootprint(selectedItem),
                                                cityState[3] + 6);
                                    } else {
                                        cityState[2]--;
                                        cityState[3]++;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 2) {
                                if (cityState[2] > 0 && cityState[3] > 0
                                        && cityState[2] <= mapInfo[16] - itemFootprint(selectedItem)) {
                                    if (fastMove) {
                                        cityState[2] = Math.max(0, cityState[2] - 6);
                                        cityState[3] = Math.max(0, cityState[3] - 6);
                                    } else {
                                        cityState[2]--;
                                        cityState[3]--;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 8) {
                                if (cityState[3] < mapInfo[17] - itemFootprint(selectedItem)
                                        && cityState[2] < mapInfo[16] - itemFootprint(selectedItem)) {
                                    if (fastMove) {
                                        cityState[2] = Math.min(mapInfo[16] - itemFootprint(selectedItem),
                                                cityState[2] + 6);
                                        cityState[3] = Math.min(mapInfo[17] - itemFootprint(selectedItem),
                                                cityState[3] + 6);
                                    } else {
                                        cityState[2]++;
                                        cityState[3]++;
                                    }
                                    scrollToCursor();
                                    if (paintHeld && itemFootprint(selectedItem) == 1) {
                                        placeTile(selectedItem, cityState[2], cityState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 20 || lastKey == 5) {
                                // Entry to this branch requires tutorialPhase 0, so only the
                                // placement branch below acts on a select key here.
                                if (tutorialPhase == 3) {
                                    tutorialPhase = 0;
                                } else if (tutorialPhase == 4) {
                                    tutorialPhase = 3;
                                    tutorialStep++;
                                } else if (!queryMode) {
                                    // A refused placement gives playSound(9) instead of a
                                    // redraw.
                                    if (placeTile(selectedItem, cityState[2], cityState[3])) {
                                        renderScreen(47);
                                    } else {
                                        playSound(9);
                                    }
                                }
                            } else if (lastKey == 10 && !queryMode) {
                                if (placeTile(0, cityState[2], cityState[3])) {
                                    renderScreen(47);
                                } else {
                                    playSound(9);
                                }
                            }
                            break;
                        }
                        // While a tutorial popup is up only key 21 acts: phase 1 goes to 3, 3
                        // closes the popup, 4 moves to the next step or to 5 after step 7, and 5
                        // ends the tutorial.
                        if (lastKey == 21) {
                            if (tutorialPhase == 1) {
                                tutorialPhase = 3;
                            } else if (tutorialPhase == 3) {
                                tutorialPhase = 0;
                                screenDirty = true;
                            } else if (tutorialPhase == 4) {
                                if (tutorialStep == 7) {
                                    tutorialPhase = 5;
                                } else {
                                    tutorialStep++;
                                    tutorialPhase = 3;
                                }
                            } else if (tutorialPhase == 5) {
                                tutorialPhase = 0;
                                // personalData is written before savePersonalData, so the
                                // finished sequence and the adopted mode are what gets stored.
                                personalData[12] = 1;
                                personalData[4] = 0;
                                gameMode = modeAfterTutorial;
                                savePersonalData();
                                screenState = 1;
                                if (isZeroInt(gameMode == 0 ? 0 : 4)) {
                                    dispatchCommand(171);
                                } else {
                                    dispatchCommand(169);
                                }
                            }
                            if (tutorialPhase != 0) {
                                renderScreen(24);
                            }
                        }
                        break;

                    case 8:
                        if (lastKey == 21) {
                            screenState = 7;
                            break;
                        }
                        if (lastKey == 22) {
                            screenState = 10;
                            break;
                        }
                        if (lastKey == 17) {
                            // The group cursor wraps around the eight groups.
                            if (groupCursor > 0) {
                                groupCursor--;
                            } else if (groupCursor == 0) {
                                groupCursor = 7;
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey == 19) {
                            if (groupCursor < 7) {
                                groupCursor++;
                            } else if (groupCursor == 7) {
                                groupCursor = 0;
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey != 20 && lastKey != 5) {
                            break;
                        }
                        // A group with more than one item opens the item grid on screen 9. Group 7
                        // opens it only if buildRewardGrid succeeds. A single item is picked directly
                        // unless it is unavailable.
                        if (GameConstants.buildGroups[groupCursor + groupOffset].length > 1) {
                            currentList = GameConstants.buildGroups[groupCursor + groupOffset];
                            cursor = 0;
                            screenState = 9;
                            break;
                        }
                        if (groupCursor + groupOffset == 7) {
                            if (buildRewardGrid()) {
                                cursor = 0;
                                listTop = 0;
                                screenState = 9;
                                break;
                            }
                            playSound(9);
                            break;
                        }
                        if (isUnavailable(GameConstants.buildGroups[groupCursor + groupOffset][0])) {
                            playSound(9);
                            break;
                        }
                        selectedItem = GameConstants.buildGroups[groupCursor + groupOffset][0];
                        scrollToCursor();
                        screenState = 7;
                        break;

                    case 9: {
                        if (lastKey == 21) {
                            cursor = 0;
                            listTop = 0;
                            screenState = 8;
                            break;
                        }
                        if (lastKey == 22) {
                            screenState = 10;
                            break;
                        }
                        if (lastKey == 17) {
                            // Up and down step within the page of eight shown in the panel,
                            // wrapping inside it; left and right jump by a page.
                            if (cursor % 8 > 0) {
                                cursor--;
                            } else if (cursor % 8 == 0) {
                                cursor += 7;
                                if (cursor > currentList.length - 1) {
                                    cursor = currentList.length - 1;
                                }
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey == 19) {
                            if (cursor % 8 < 7 && cursor < currentList.length - 1) {
                                cursor++;
                            } else if (cursor % 8 == 7) {
                                cursor -= 7;
                            } else if (cursor == currentList.length - 1) {
                                cursor -= cursor % 8;
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey == 16) {
                            if ((cursor + listTop) / 8 > 0) {
                                cursor -= 8;
                                renderScreen(15);
                            }
                            break;
                        }
                        if (lastKey == 18) {
                            if (cursor / 8 < (currentList.length - 1) / 8) {
                                cursor += 8;
                                if (cursor > currentList.length - 1) {
                                    cursor = currentList.length - 1;
                                }
                                renderScreen(15);
                            }
                            break;
                        }
                        if (lastKey != 20 && lastKey != 5) {
                            break;
                        }
                        int item;
                        // A cursor past the list reads as filler 28, which is refused below.
                        if (cursor + listTop < currentList.length) {
                            item = currentList[cursor + listTop];
                        } else {
                            item = 28;
                        }
                        if (item == 29) {
                            if ((cursor + listTop) / 8 > 0) {
                                cursor -= 8 + (cursor - 8);
                                renderScreen(31);
                            }
                            break;
                        }
                        if (item != 30 && item != 31) {
                            if (item != 28 && !isUnavailable(item)) {
                                selectedItem = item;
                                scrollToCursor();
                                screenState = 7;
                                break;
                            }
                            playSound(9);
                            break;
                        }
                        if (cursor / 8 < (currentList.length - 1) / 8) {
                            cursor++;
                            renderScreen(15);
                        }
                        break;
                    }

                    case 10:
                        if (lastKey == 21) {
                            cursor = 0;
                            listTop = 0;
                            screenState = 8;
                            break;
                        }
                        if (lastKey == 22) {
                            screenState = 7;
                            break;
                        }
                        if (lastKey != 20 && lastKey != 5) {
                            if (lastKey == 17) {
                                if (menuCursor > 0) {
                                    menuCursor--;
                                } else if (menuCursor == 0) {
                                    menuCursor = GameConstants.IN_GAME_MENU_IDS.length - 1;
                                }
                                renderScreen(15);
                                break;
                            }
                            if (lastKey == 19) {
                                if (menuCursor < GameConstants.IN_GAME_MENU_IDS.length - 1) {
                                    menuCursor++;
                                } else if (menuCursor == GameConstants.IN_GAME_MENU_IDS.length - 1) {
                                    menuCursor = 0;
                                }
                                renderScreen(15);
                            }
                            break;
                        }
                        // The in-game menu runs the command under menuCursor from screen 11.
                        playSound(6);
                        screenState = 11;
                        // screenState is set to 11 before dispatching, so the command starts from
                        // that screen. menuOffset shifts the visible index into IN_GAME_MENU_IDS.
                        dispatchCommand(GameConstants.IN_GAME_MENU_IDS[menuCursor + menuOffset]);
                        break;

                    case 13:
                        if (lastKey != 22 && lastKey != 20 && lastKey != 5) {
                            break;
                        }
                        // Screen 13 leaves the application on select or key 22.
                        quitMidlet();
                        break;

                    case 16:
                        if (lastKey == 21) {
                            quitMidlet();
                            break;
                        }
                        if (lastKey == 22) {
                            if (difficulty == 0 && Sim.welcomeEnabled && Sim.startCount == 0) {
                                dispatchCommand(216);
                                break;
                            }
                            dispatchCommand(170);
                        }
                        break;

                    case 17:
                    case 18:
                        // a select key ends the splash at once
                        if (lastKey != 20 && lastKey != 5) {
                            resetInput();
                            break;
                        }
                        splashDeadline = 0L;
                        break;

                    case 27:
                        // Erase: resets personal data except the preserved indices, clears the
                        // scenario and free-play marks, writes the current board to this mode's
                        // store, and returns to the main menu.
                        if (lastKey == 21) {
                            messageText = strings[232];
                            setKeyLabel(0, 93);
                            setKeyLabel(1, 93);
                            renderScreen(31);
                            screenPainter.present(true);
                            resetValues();
                            saveMarks[0] = 0;
                            saveMarks[1] = 0;
                            saveMarks[2] = 0;
                            levelMapIds = null;
                            saveGameState();
                            writeIntAt(0, 0);
                            writeIntAt(4, 0);
                            saveScratchpad();
                            dispatchCommand(170);
                            break;
                        }
                        if (lastKey == 22) {
                            dispatchCommand(204);
                        }
                        break;

                    case 28:
                        if (lastKey == 22) {
                            dispatchCommand(204);
                        }
                        break;

                    case 29:
                        if (lastKey == 21) {
                            screenState = 7;
                            break;
                        }
                        if (lastKey == 22) {
                            dispatchCommand(170);
                        }
                        break;

                    default:
                        break;
                }

                resetInput();
            }

            // Automatic turns run only on the map screen, once per interval of the current speed.
            if (screenState == 7 && cityState[4] != 0) {
                long now = tickTime;
                if (now < lastTurnTime) {
                    lastTurnTime = 0L;
                }
                // cityState[4] selects the turn interval. When it is 0 no automatic turns run.
                if (now - lastTurnTime >= turnDelayForSpeed(cityState[4])) {
                    lastTurnTime = now;
                    runTurn(true);
                }
            }

            long now = tickTime;
            if (now < lastScrollTime) {
                lastScrollTime = 0L;
            }
            if (now - lastScrollTime >= 150L) {
                lastScrollTime = now;
                // scroll the ticker text; drop it after its last pass
                if (newsText != null) {
                    // Each 150 ms pass shifts the ticker 6 left. Once newsX drops below
                    // -newsWidth it restarts at 219 and one pass is used up. With newsWidth 100
                    // a pass takes 54 steps (219 - 6*54 = -105), about 8.1 s. The text is dropped
                    // when newsPassesLeft reaches zero.
                    if ((newsX -= 6) < -newsWidth) {
                        newsX = 219;
                        if (--newsPassesLeft <= 0) {
                            newsText = null;
                        }
                    }
                    renderScreen(2);
                }
            }
            // All redraws of a tick are shown with one present.
            if (needsRepaint) {
                screenPainter.present(true);
                needsRepaint = false;
            }
            try {
                // The 50 ms sleep sets the tick length, so every time check here is only as fine
                // as about 50 ms.
                Thread.sleep(50L);
            } catch (Exception localException1) {
            }
        }
    }

    /**
     * A press or a release (action 0 or 1) latches heldKeys; any other action leaves latchedKeys
     * unchanged.
     */
    private static synchronized void latchHeldKeys(int action) {
        // Only presses and releases latch; the snapshot is taken before run removes the event from
        // the queue.
        if (action == 0 || action == 1) {
            latchedKeys = heldKeys;
        }
    }

    /**
     * Losing visibility drops input and pauses, which may save the game.
     */
    public final synchronized void hideNotify() {
        resetInput();
        pauseGame();
    }

    /**
     * The game resumes only while Sim.active is set.
     */
    public final synchronized void showNotify() {
        resetInput();
        if (Sim.active) {
            resumeGame();
        }
    }

    public static synchronized void pauseGame() {
        // The map screen becomes the in-game menu showing command 1's list; automatic turns stop,
        // since they run only on screen 7.
        resetInput();
        if (screenState == 7) {
            screenState = 11;
            menuCursor = 1;
            dispatchCommand(1);
            cursor = 0;
        }
        // Saves only when personalData[13] is 0, gameMode is not 2 and the screen is in states 7 to 11.
        if (personalData[13] == 0 && gameMode != 2 && (screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11)) {
            commitWorkingItems();
            saveGameState();
        }
    }

    public static synchronized void resumeGame() {
        // clearKeysRequested makes run forget keys recorded before the pause; the redraw waits
        // until start-up is complete.
        resetInput();
        clearKeysRequested = true;
        if (initStage == 5) {
            renderScreen(31);
        }
    }

    public static synchronized void requestDestroy() {
        destroyRequested = true;
    }

    private static synchronized void quitMidlet() {
        midlet.notifyDestroyed();
    }

    public static synchronized void saveIfPlaying() {
        // Same save rule as pauseGame, without changing the screen.
        if (personalData[13] == 0 && gameMode != 2 && (screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11)) {
            commitWorkingItems();
            saveGameState();
        }
    }

    private static void resetInput() {
        // Drops every key state and queued event, so a key held across a screen change does not
        // act on the new screen.
        latchedKeys = 0;
        heldKeys = 0;
        lastKey = -1;
        currentKeys = 0;
        previousKeys = 0;
        eventQueue.removeAllElements();
    }

    /**
     * kind must be 0 or 1, and index must be within 0..279 to fit strings.
     */
    private static void setKeyLabel(int kind, int index) {
        // Copies the text so the label does not share the strings entry.
        if (kind == 0) {
            leftKeyLabel = new StringBuffer().append(strings[index]).toString();
        } else if (kind == 1) {
            rightKeyLabel = new StringBuffer().append(strings[index]).toString();
        }
    }

    private static void toggleQueryMode() {
        // Called on leaving the map for a panel too, so selectedItem is restored there.
        queryMode = !queryMode;
        // Entering query mode stores selectedItem, and leaving it restores that value, so view
        // changes made in it are dropped.
        if (queryMode) {
            savedItem = selectedItem;
        } else {
            selectedItem = savedItem;
        }
        scrollToCursor();
    }

    public final void keyRepeated(int keyCode) {
        // Platform repeats are ignored except during loading and set-up, where they wait 30 ms and
        // drop input; run makes its own repeats from held keys.
        if (screenState == 0 || screenState == 6) {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
            resetInput();
        }
    }

    public final void keyPressed(int keyCode) {
        // Queues a press for run, up to four pending events. On the map it also handles toggles
        // that act at once: key 0 switches fast movement, # switches query mode, and with cheats
        // enabled two * presses arm one cheat key.
        if (screenState != 0 && screenState != 6) {
            int action;
            if ((action = mapKey(keyCode)) != 0) {
                if (eventQueue.size() < 4) {
                    eventQueue.addElement(new KeyInput(this, action, 0));
                }
                if (screenState == 7) {
                    // Debug cheats, armed by pressing * twice
                    if (Sim.cheatsEnabled && cheatsArmed && gameMode != 2) {
                        switch (action) {
                            case 1:
                                forceSweep = !forceSweep;
                                break;
                            case 2:
                                forceWander = !forceWander;
                                break;
                            case 4:
                                forceTrack = !forceTrack;
                                break;
                            case 5:
                                forceSweep = false;
                                forceWander = false;
                                forceTrack = false;
                                if (gameMode == 0) {
                                    raiseEvent(0);
                                }
                                break;
                            case 6:
                                cityState[7] += 100000;
                                break;
                        }
                        cheatsArmed = false;
                    }
                    if (action == 23) {
                        fastMove = !fastMove;
                        renderScreen(24);
                    } else if (action == 11) {
                        toggleQueryMode();
                        renderScreen(25);
                    }
                    if (Sim.cheatsEnabled) {
                        // Two * presses in a row toggle cheatsArmed; any other key between them restarts
                        // the count.
                        if (action == 10) {
                            starPresses++;
                            if (starPresses == 2) {
                                cheatsArmed = !cheatsArmed;
                                starPresses = 0;
                            }
                        } else {
                            starPresses = 0;
                        }
                    }
                }
            }
        } else {
            resetInput();
        }
    }

    public final void keyReleased(int keyCode) {
        // Queues a release so run can clear the held bit; events past four pending are dropped.
        if (screenState != 0 && screenState != 6) {
            int action;
            if ((action = mapKey(keyCode)) != 0 && eventQueue.size() < 4) {
                eventQueue.addElement(new KeyInput(this, action, 1));
            }
        } else {
            resetInput();
        }
    }

    // Maps a key code to an internal action code, 0 for none
    private int mapKey(int keyCode) {
        // Both -6 and 6 map to 21, and -7 and 7 to 22. Other keys fall back to game actions. Every
        // code returned is below 32, because run uses it as a bit index in heldKeys.
        switch (keyCode) {
            case -7:
            case 7:
                return 22;
            case -6:
            case 6:
                return 21;
            case Canvas.KEY_POUND:
                return 11;
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_NUM0:
                return 23;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 17;
                    case Canvas.LEFT:
                        return 16;
                    case Canvas.RIGHT:
                        return 18;
                    case Canvas.DOWN:
                        return 19;
                    case Canvas.FIRE:
                        return 20;
                    default:
                        return 0;
                }
        }
    }
}
