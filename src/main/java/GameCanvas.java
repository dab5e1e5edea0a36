import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable 
{
    private static GameState gameStateA;
    private static GameState gameStateB;
    private static String hintText;
    private static String statusText;
    private static Random random;
    private static int cursorPos = 0;
    private static int focusIndex;

    public static int screenId = 0;
    public static int lastScreen = -1;
    public static int gameMode2 = 0;
    private static int[] settings;
    private static int[] currentValues;
    private static int[] extraSettings;
    private static int[] colBuffer;
    private static int[] boardSize;
    private static String cityName;
    private static char[] charBuffer;

    private static int bonusCount;
    private static int[] mapParams;
    private static int currentHp;
    private static int counter;
    private static String hintText2;
    public static boolean isRunning = false;
    private static int lastAction = -1;
    private static int frameIndex = 0;
    private static int focusSlot = 0;
    private static int clickCount = 0;
    private static int[] objectState;
    private static int[] bonuses;
    private static byte[][] cellKinds;
    private static int[][] cellValues;
    private static byte[][] tileFlags;
    private static byte[][] influenceA;
    private static byte[][] maskC;
    private static byte[][] influenceB;
    private static byte[][] tileData;
    private static byte[][] maskF;
    private static short[][] density;
    private static short[][] shadowB;
    private static byte[][] edgeA;
    private static byte[][] blocks;
    private static int[] choices;
    private static String[] choiceLabels;
    private static String detailText;
    private static int cellCount;
    private static int[] currentList;
    private static String[] itemNames;
    private static int[] pairBuffer = new int[4];
    private static int[] pairBuffer2 = new int[4];
    private static short[] actionCounts;
    private static short[] actionTally;
    private static byte[] byteBuffer;
    private static int selectedItem;
    private static int cursorY;
    private static int frame = 0;
    private static int gridOffset = 0;
    private static int lastTick = 0;
    private static int listOffset = 0;
    private static int cursor;
    private static int cursor2;
    private static int cursorX;
    private static int lastKey = -1;
    private static int currentKeys = 0;
    private static int gestureCount = 0;
    private static int cursorMargin;
    private static boolean dirtyFlag;
    private static boolean needsRepaint;
    private static String statusText2 = "";

    private static int progressDone = 0;

    private static int progressTotal = 40;
    private static Image[] images;
    private static Image backBuffer;
    private static Image cursorImage;
    public static Image loadingImage;
    private static GameSceneState backPainter;
    private static GameSceneState miniPainter;
    private static String lastMessage;

    private static long lastTickTime = 0L;
    private static int animFrame = 0;
    private static int animPhase = 0;

    private static int dragX = 0;
    private static int dragY = 0;
    public static int difficulty = 0;
    private static boolean fastMove;
    private static boolean autoMode;
    private static boolean debugMode;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static boolean forceRetarget;
    private static boolean forceSpawn;
    private static boolean forceMove;
    public static Sim simulator;
    public static boolean isRunning2;
    private static GameSceneState hud;
    private static byte[] byteBuf = new byte[12];
    private static final String[] strings = new String[280];
    private static long lastTickTime2 = System.currentTimeMillis();
    private static boolean infoShown;
    private static boolean confirmed;
    private static boolean fullScreen;
    private static boolean hasItemB;
    private static boolean hasMoreItems;
    private static String altText;
    private static boolean dirty = false;
    private static int gameMode;
    private static int pendingMode;
    private static int popupType = 0;
    private static int popupIndex = 0;
    private static int currentStep = 1;
    private static String currentKey = null;

    private static long lastUpdate = 0L;
    private static Image backImage;
    private static final Vector eventQueue = new Vector(4);
    private static boolean debugFlag = false;
    public static boolean gameOver = false;
    private static int baseMode = 0;

    public GameCanvas(Sim sim) {
        random = new Random();
        simulator = sim;
    }


    private static void loadStrings() {
        InputStream inputStream = simulator.getClass().getResourceAsStream("/strings.bin");
        // The table holds five string sets of 281 offsets each (5 × 281 = 1405). Each set reads
        // 280 strings, and its 281st offset marks where the last string ends.
        int[] offsets = new int[1405];
        try {
            // offset table: 16-bit little-endian entries
            for (int i = 0; i < 1405; i++) {
                int b1 = inputStream.read();
                int b2 = inputStream.read();
                // Each offset is 16-bit little-endian. Bytes 0x34 then 0x12 give 0x1234. A
                // string's length is the difference between neighbouring offsets.
                offsets[i] = (b2 << 8) + b1;
            }

            int set;
            if (Sim.stringSet == 0) {
                // A stringSet of 0 means "follow difficulty", so difficulty 0 and 1 both use set
                // 0.
                set = difficulty > 0 ? difficulty - 1 : 0;
            } else {
                set = Sim.stringSet - 1;
            }

            // skip the string sets before the selected one
            int l;
            // l runs across the whole table, so the gap between one set's last offset and the next
            // set's first offset is skipped too.
            for (l = 0; l < 281 * set; l++) {
                inputStream.skip(offsets[l + 1] - offsets[l]);
            }

            for (int i = 0; i < 280; l++) {
                byte[] bytes = new byte[offsets[l + 1] - offsets[l]];
                inputStream.read(bytes);
                strings[i] = new String(bytes);
                // string 190 carries a '%' placeholder for the application version
                if (i == 190) {
                    int q = strings[190].indexOf('%');
                    strings[190] = strings[190].substring(0, q) + ((MIDlet) simulator).getAppProperty("MIDlet-Version") + strings[190].substring(q + 1);
                }

                // i only advances here, so the i == 190 check above sees the string just read. l
                // advances in the loop header, once per string.
                i++;
            }
            inputStream.close();
        } catch (IOException e) {
        }
    }

    private static String[] decodeStrings(short[] stringIndices) {
        String[] decodedStrings = new String[stringIndices.length];
        for (int i = 0; i < stringIndices.length; i++) {
            decodedStrings[i] = new String(GameSceneState.decode(strings[stringIndices[i]], 211));
        }
        return decodedStrings;
    }

    private static void parseItemList(String inputString) {
        // The count is one more than the number of '|' separators, so an empty string yields one
        // empty item. "a|b|c" gives 3 items and a cursorMargin of 60.
        int count = 1;
        int pos = -1;
        while ((pos = inputString.indexOf('|', pos + 1)) != -1)
            count++;

        currentList = new int[count];
        itemNames = new String[count];

        pos = 0;
        for (int i = 0; i < count; i++) {
            // Only the last item runs to the end of the string; the others end at the next '|'.
            int newPos = i < count - 1 ? inputString.indexOf('|', pos) : inputString.length();
            currentList[i] = -1;
            itemNames[i] = inputString.substring(pos, newPos);
            pos = newPos + 1;
        }
        cursorMargin = 20 * count;
    }

    private static String buildMenuLabel(int type, int value) {
        String prefix = "|";
        int scaledValue = 0;

        switch (type) {
            case 1:
                // Indexes past the end of the table are clamped to its last row. Types 1 and 2
                // negate the table entry.
                scaledValue = -GameConstants.penaltyTable[Math.min(value, GameConstants.penaltyTable.length - 1)][0];
                break;
            case 2:
                scaledValue = -GameConstants.penaltyTable[Math.min(value, GameConstants.penaltyTable.length - 1)][0];
                break;
            case 4:
                scaledValue = GameConstants.bonusTable[Math.min(value, GameConstants.bonusTable.length - 1)][0];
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

        // scaledValue only picks the sign marker, and zero counts as "+". The number itself is
        // never appended. An unlisted type yields "|+" with no label.
        String formattedValue = scaledValue < 0 ? prefix + "_" : prefix + "+";

        switch (type) {
            case 1:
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

    private static void refreshView(int x) {
        if (settings[1] == 0)
            Renderer.trigger(x);
    }

    private static void loadScratchpad() {
        try {
            RecordStore recordStore;
            // A new store is seeded with the current byteBuf, so record 1 exists on the next load.
            if ((recordStore = RecordStore.openRecordStore("scratchpad", true)).getNumRecords() == 0) {
                recordStore.closeRecordStore();
                savePersonalData();
                return;
            }
            byteBuf = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void savePersonalData() {
        try {
            RecordStore recordStore;
            // The store holds a single record: add it when the store is empty, otherwise overwrite
            // record 1.
            if ((recordStore = RecordStore.openRecordStore("scratchpad", true)).getNumRecords() == 0)
                recordStore.addRecord(byteBuf, 0, byteBuf.length);
            else
                recordStore.setRecord(1, byteBuf, 0, byteBuf.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //random value smaller than x.
    private static int randomBelow(int x) {
        // The unsigned shift clears the sign bit, so the result falls in [0, x). x must be
        // positive, or this throws ArithmeticException.
        return (random.nextInt() >>> 1) % x;
    }

    private static int wholeTurns(int x) {
        // Division truncates toward zero: 725 gives 2 and -10 gives 0.
        return x / 360;
    }

    private static int monthFromTime(long x) {
        // This returns 1..12 for non-negative x. For example, 400/30 = 13, and 13 % 12 + 1 = 2. A
        // negative x can give 0 or less.
        return (int) (x / 30L % 12L + 1L);
    }


    private static int getSlotA(int slot) {
        // Slots are records of 10 ints starting at index 16, so the 16 slots fill indices 16..175,
        // and index 176 is kept separately.
        return currentValues[16 + 10 * slot];
    }

    private static int getSlotB(int slot) {
        return currentValues[17 + 10 * slot];
    }

    private static int getSlotC(int slot) {
        return currentValues[18 + 10 * slot];
    }

    private static int getSlotD(int slot) {
        return currentValues[19 + 10 * slot];
    }

    private static int getSlotE(int slot) {
        return currentValues[20 + 10 * slot];
    }

    private static int getSlotF(int slot) {
        return currentValues[21 + 10 * slot];
    }

    private static int getSlotG(int slot) {
        return currentValues[22 + 10 * slot];
    }

    private static int getSlotH(int slot) {
        return currentValues[23 + 10 * slot];
    }

    private static int getSlotI(int slot) {
        return currentValues[24 + 10 * slot];
    }

    private static int getSlotJ(int slot) {
        return currentValues[25 + 10 * slot];
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            // A slot counts as active when its first field is non-zero.
            if (getSlotA(i) != 0) count++;
        }
        return count;
    }

    private static boolean hasSlotValue(int value) {
        for (int i = 0; i < 16; i++) {
            if (getSlotA(i) == value) return true;
        }
        return false;
    }

    private static boolean hasSlotKind(int kind) {
        for (int i = 0; i < 16; i++) {
            if (getSlotI(i) == kind) return true;
        }
        return false;
    }

    private static void copyValuesToBackup() {
        // currentValues must be at least as long as settings.
        System.arraycopy(settings, 0, currentValues, 0, settings.length);
        System.arraycopy(extraSettings, 0, colBuffer, 0, extraSettings.length);
        currentValues[176] = settings[176];
    }

    private static void removeSlot(int slot) {
        // Slots after this one shift down by one. When slot is 0 this reads up to index 185, so
        // currentValues needs at least 186 entries and colBuffer at least 17. Index 176 is not
        // part of the shift, so it is cleared on its own.
        System.arraycopy(currentValues, 16 + 10 * (slot + 1), currentValues, 16 + 10 * slot, 10 * (16 - slot));
        System.arraycopy(colBuffer, slot + 1, colBuffer, slot, 16 - slot);
        currentValues[176] = 0;
    }

    private static void restoreValues() {
        // Only the slot region 16..175 and index 176 are copied back. Indices 0..15 of settings
        // stay as they are.
        System.arraycopy(currentValues, 16, settings, 16, 160);
        System.arraycopy(colBuffer, 0, extraSettings, 0, extraSettings.length);
        settings[176] = currentValues[176];
    }

    private static void setDefaults() {
        settings[0] = 100;
        settings[6] = 1;
        settings[7] = 722160;
    }

    private static void resetValues() {
        for (int i = 0; i < 200; i++) {
            // Indices 1, 2, 4, 9, 12 and 13 survive a reset. settings needs at least 200 entries.
            switch (i) {
                case 1:
                case 2:
                case 4:
                case 9:
                case 12:
                case 13:
                    break;
                default:
                    settings[i] = 0;
                    break;
            }
        }
        setDefaults();
    }

    private static int getRowA(int row) {
        // Rows are 4-int records starting at index 18.
        return boardSize[18 + 4 * row];
    }

    private static int getRowB(int row) {
        return boardSize[19 + 4 * row];
    }

    private static int getRowC(int row) {
        return boardSize[20 + 4 * row];
    }

    private static int getRowD(int row) {
        return boardSize[21 + 4 * row];
    }

    /**
     * Ops 0..5 mean ==, >=, <=, >, < and !=. Any other op yields false.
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

    private static int speedForLevel(int level) {
        if (level == 1)
            return 800;
        else if (level == 2)
            return 400;
        // Every level other than 1 and 2, including 0, gets 100.
        return 100;
    }

    private static int defaultDelayFor(int type) {
        if (type == 0)
            return 14;
        else
            return 100;
    }

    private static boolean isInRange14To19(int value) {
        return 14 <= value && value <= 19;
    }

    private static boolean isInRange20To25(int value) {
        return 20 <= value && value <= 25;
    }

    private static boolean isInRange20To31(int value) {
        return 20 <= value && value <= 31;
    }

    private static boolean isInRange14To31(int value) {
        return 14 <= value && value <= 31;
    }

    private static boolean isInGroupC(int value) {
        // Together with isInGroupD, this splits 17..31 into alternating runs of three.
        return (23 <= value && value <= 25) || (17 <= value && value <= 19) || (29 <= value && value <= 31);
    }

    private static boolean isInGroupD(int value) {
        return (20 <= value && value <= 22) || (26 <= value && value <= 28);
    }

    private static boolean isInRange33To54(int value) {
        // 50 and 51 are excluded.
        return (33 <= value && value <= 49) || (52 <= value && value <= 54);
    }

    private static boolean isInRange33To35(int value) {
        return 33 <= value && value <= 35;
    }

    private static boolean isInRange36To54(int value) {
        return 36 <= value && value <= 54;
    }

    private static boolean isNotPrintable(int value) {
        // True for 4 and for every value above 32.
        return value == 4 || value > 32;
    }

    private static boolean isInRange5To13(int value) {
        return 5 <= value && value <= 13;
    }

    private static int getMatchingIndex() {
        // Arrays inherit Object.equals, so this is true only when currentList is the same array
        // object as presetList.
        return currentList.equals(GameConstants.presetList) ? 12 : 0;
    }

    private static int charClass(int ch) {
        // The result is the side length of the object's square footprint. Codes up to 32 take 1,
        // '1' takes 4, '0', '2' and '3' take 3, and anything else takes 2.
        if (ch <= 32) return 1;
        if (ch == 49) return 4;
        if (ch == 48 || ch == 50 || ch == 51) return 3;
        return 2;
    }

    private static int withFlagBit31(int val) {
        // Setting bit 31 makes the int negative, so a flagged value fails any plain >= 0 test.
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
        return val & 0xFF;
    }

    private static int withLowByte(int val, int low) {
        return (val & ~0xFF) | (low & 0xFF);
    }

    private static int nibbleAt8(int val) {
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

    /**
     * Fields go in bits 0-7, 8-11, 12-17, 18-21 and 22-27, and the inputs are not masked.
     * packFields(5,1,2,3,4) = 5 + 256 + 8192 + 786432 + 16777216 = 17572101.
     */
    private static int packFields(int low, int b1, int b2, int b3, int b4) {
        return low | (b1 << 8) | (b2 << 12) | (b3 << 18) | (b4 << 22);
    }

    private static int lowByteCopy(int val) {
        return lowByte(val);
    }

    private static int withLowByteCopy(int val, int low) {
        return withLowByte(val, low);
    }

    private static int unsignedLow(int val) {
        return val & 0xFF;
    }

    private static int secondByte(int val) {
        return (val >>> 8) & 0xFF;
    }

    /**
     * The high part is not masked, and low must stay below 256. packTwoBytes(3, 5) = 3 + 1280 =
     * 1283.
     */
    private static int packTwoBytes(int low, int high) {
        return low | (high << 8);
    }

    private static void initLayout() {
        gameOver = false;
        for (int i = 0; i < 80; i++)
            objectState[i] = 0;
        // This rounds down to a multiple of 6, the tile size used by the tileXxxAt helpers. For a
        // 64×64 board: (64+64-16)/2 = 56, 56/6 = 9, 9*6 = 54, so objectState[1] ends at 50.
        objectState[0] = objectState[1] = (boardSize[16] + boardSize[17] - 16) / 2 / 6 * 6;
        objectState[1] -= 4;
        objectState[2] = boardSize[16] / 2;
        objectState[3] = boardSize[17] / 2;
        objectState[4] = 1;
        if (gameMode == 0) {
            objectState[5] = settings[7];
        } else {
            objectState[5] = 722160;
        }
        objectState[7] = boardSize[1];
        objectState[9] = objectState[8] = 7;
        objectState[11] = objectState[10] = objectState[12] = 100;
        objectState[26] = objectState[41] = -1;
        settings[8] = 0;
        for (int y = 0; y < boardSize[17]; y++)
            for (int x = 0; x < boardSize[16]; x++) {
                byte objectKind;
                // Cells holding 32 are skipped. This includes the extra cells of a larger object,
                // which are blanked below before the row-major scan reaches them.
                if ((objectKind = cellKinds[y][x]) == 32) continue;
                int objectAttributes = cellValues[y][x];
                int objectSize = charClass(objectKind);
                // Bit 0x80 from the cell data is moved to bit 29, the bit that hasFlagBit29 tests.
                if ((objectAttributes & 0x80) != 0)
                    cellValues[y][x] = objectAttributes & ~0x80 | 0x20000000;
                // larger objects: the other covered cells point back to the origin cell
                if (objectSize > 1)
                    for (int dy = 0; dy < objectSize; dy++)
                        for (int dx = 0; dx < objectSize; dx++)
                            if (dy != 0 || dx != 0) {
                                // The whole footprint must lie inside the grid, or this indexes
                                // past the arrays.
                                cellKinds[y + dy][x + dx] = 32;
                                // The covered cell stores its origin as x in the low byte and y in
                                // the next byte, so both must be below 256.
                                cellValues[y + dy][x + dx] = packTwoBytes(x, y);
                            }
            }

        // Field J of every slot in settings is cleared.
        for (int i = 0; i < 16; i++)
            settings[25 + 10 * i] = 0;
    }

    private static void shuffleBucketFlags() {
        // The count of ones is the bucket count minus the two reserved counts, floored at 0.
        bonuses[3] = Math.max(0, bonuses[1] - (bonuses[11] + bonuses[13]));
        for (int i = 0; i < bonuses[1]; i++)
            byteBuffer[i] = (byte) (i < bonuses[3] ? 1 : 0);
        // This is only reached when bonuses[3] > 0, which implies bonuses[1] > 0, so randomBelow
        // never gets zero. byteBuffer must hold at least bonuses[1] entries.
        if (bonuses[3] > 0)
            for (int i = 0; i < bonuses[1]; i++) {
                int x = randomBelow(bonuses[1]);
                int y = randomBelow(bonuses[1]);
                byte t = byteBuffer[x];
                byteBuffer[x] = byteBuffer[y];
                byteBuffer[y] = t;
            }
    }

    private static int tileGroupAt(int x, int y) {
        return maskC[y / 6][x / 6];
    }

    private static int tileIncomeAt(int x, int y) {
        // Income is density in units of 500 minus the tile's flags, floored at 0. Density 2600
        // with flags 3 gives 5 - 3 = 2.
        return Math.max(0, density[y / 6][x / 6] / 500 - tileFlags[y / 6][x / 6]);
    }

    private static int tileValueScore(int x, int y) {
        // All terms use integer division, and the last term never goes below zero.
        return tileData[y / 6][x / 6] / 10 - objectState[13] / 25 + Math.max(0, (objectState[6] - bonuses[17]) / 10000);
    }

}
