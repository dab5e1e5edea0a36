import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable {

    private static Layer primaryLayer;
    private static Layer secondaryLayer;
    private static String titleText;
    private static Random random;
    private static int focusIndex;
    public static int screenState = 0;
    public static int previousScreenState = -1;
    private static int[] settings;
    private static int[] boardSize;
    private static char[] charBuffer;
    private static int mapFlags;
    private static int[] mapParams;
    private static int currentHp;
    private static int scrollOffset;
    private static String hintText2;
    public static boolean paused = false;
    private static int lastAction = -1;
    private static int listOffset = 0;
    private static int menuIndex = 0;
    private static int[] objectState;
    private static int[] bonuses;
    private static byte[][] cellKinds;
    private static int[][] cellValues;
    private static byte[][] frameData;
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
    private static int itemCount;
    private static int[] currentList;
    private static int[] primaryStats = new int[4];
    private static int[] secondaryStats = new int[4];
    private static short[] actionCounts;
    private static short[] actionTally;
    private static byte[] byteBuffer;
    private static int selectedItem;
    private static int cursorY;
    private static int frame = 0;
    private static int lastTick = 0;
    private static String statusText2 = "";
    private static int progressDone = 0;
    private static int progressTotal = 40;
    private static Image[] iconImages;
    public static Sim simulator;
    private static Renderer renderer;
    private static byte[] byteBuf = new byte[12];
    private static final String[] strings = new String[280];
    private static int gameMode;
    private static int popupIndex = 0;
    private static int gameStep = 1;
    private static boolean debugFlag = false;

    /**
     * Result is clamped to 0..3.
     */
    private static int threatLevel(int col, int row) { return Math.min(3, Math.max(0, edgeA[row / 6][col / 6] / 3 - tileIncomeAt(col, row) - tileValueScore(col, row))); }
    private static int densityLevel(int col, int row) {
        int c = col / 6, r = row / 6, v = density[r][c];
        if (c > 0) v += density[r][c - 1];
        if (r > 0) v += density[r - 1][c];
        if (c < bonuses[28] - 1) v += density[r][c + 1];
        if (r < bonuses[29] - 1) v += density[r + 1][c];
        // Sums the block and its four neighbours. For example, 8000 + 6000 + 6000 = 20000 gives
        // level 2.
        if (v < 10000) return 0;
        if (v < 20000) return 1;
        if (v < 30000) return 2;
        return 3;
    }

    private static void spreadInfluence(int row, int col, int[] values) {
        int startRow = row / 6;
        int startCol = col / 6;
        // Offsets run up to 3 blocks each way, cut at the edges of the 10 x 10 block grid; values
        // is indexed by Manhattan distance, so entries past its length are skipped.
        for (int r = Math.max(-3, -startRow); r <= Math.min(3, 10 - startRow - 1); r++)
            for (int c = Math.max(-3, -startCol); c <= Math.min(3, 10 - startCol - 1); c++) {
                int dist = Math.abs(r) + Math.abs(c);
                if (dist < values.length) {
                    // influenceA is indexed [col][row], unlike the [row][col] block grids. The
                    // spread is scaled by objectState[10] percent: values[dist] = 20 at 50 adds
                    // 10.
                    int value = influenceA[startCol + c][startRow + r] + values[dist] * objectState[10] / 100;
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    influenceA[startCol + c][startRow + r] = (byte) value;
                }
            }
    }
    private static void spreadInfluenceB(int row, int col, int[] values) {
        int startRow = row / 6;
        int startCol = col / 6;
        for (int r = Math.max(-3, -startRow); r <= Math.min(3, 10 - startRow - 1); r++)
            for (int c = Math.max(-3, -startCol); c <= Math.min(3, 10 - startCol - 1); c++) {
                int dist = Math.abs(r) + Math.abs(c);
                if (dist < values.length) {
                    int value = influenceB[startCol + c][startRow + r] + values[dist] * objectState[11] / 100;
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    influenceB[startCol + c][startRow + r] = (byte) value;
                }
            }
    }
    private static void spreadThreat(int row, int col, int[] values) {
        int startRow = row / 6;
        int startCol = col / 6;
        int endRow = Math.min(2, 10 - startRow - 1);
        int endCol = Math.min(2, 10 - startCol - 1);
        // Same spread as spreadInfluence but with a radius of 2 blocks and no percentage scaling.
        for (int r = Math.max(-2, -startRow); r <= endRow; r++)
            for (int c = Math.max(-2, -startCol); c <= endCol; c++) {
                int dist = Math.abs(r) + Math.abs(c);
                if (dist < values.length) {
                    int value = maskF[startCol + c][startRow + r] + values[dist];
                    if (value > 127) value = 127;
                    else if (value < -128) value = -128;
                    maskF[startCol + c][startRow + r] = (byte) value;
                }
            }
    }
    private static void addWeight(int col, int row, int weight) {
        int value = shadowB[row / 6][col / 6] + weight;
        // Only the upper short limit is clamped.
        if (value > 32767) value = 32767;
        shadowB[row / 6][col / 6] = (short) value;
    }
    private static void addBlock(int col, int row, int block) {
        int value = blocks[row / 6][col / 6] + block;
        if (value > 127) value = 127;
        blocks[row / 6][col / 6] = (byte) value;
    }
    private static void resetMap() {
        lastTick = 0;
        frame = 0;
        cursorY = 0;
        selectedItem = 0;
        hintText2 = null;
        lastAction = -1;
        for (int i = 0; i < 30; i++)
            bonuses[i] = 0;
        // Grid size in 6-cell blocks, set after the clearing loop that would zero it. A 12 x 12
        // board gives 2 x 2 blocks, which bounds the neighbour checks in densityLevel.
        bonuses[28] = boardSize[16] / 6;
        bonuses[29] = boardSize[17] / 6;
        for (int col = 9; col >= 0; col--) {
            for (int row = 9; row >= 0; row--) {
                byte[] destRow = frameData[col];
                byte[] move = influenceA[col];
                byte[] hp = maskC[col];
                byte[] spell = influenceB[col];
                byte[] icon = tileData[col];
                byte[] message = maskF[col];
                byte[] background = edgeA[col];
                blocks[col][row] = 0;
                background[row] = 0;
                message[row] = 0;
                icon[row] = 0;
                spell[row] = 0;
                hp[row] = 0;
                move[row] = 0;
                destRow[row] = 0;
                density[col][row] = 0;
                shadowB[col][row] = 0;
            }
        }
        for (int row = 59; row >= 0; row--)
            actionTally[row] = actionCounts[row] = 0;
        for (int i = 899; i >= 0; i--)
            byteBuffer[i] = 0;
        bonuses[4] = 0;
        for (int row = 0; row < boardSize[17]; row++) {
            for (int col = 0; col < boardSize[16]; col++) {
                byte b = cellKinds[row][col];
                int w = cellValues[row][col];
                // Cell kinds index actionCounts directly, so every kind in the map must lie in
                // 0..59.
                actionCounts[b]++;
                if (isInRange33To54(b))
                    bonuses[1]++;
                if (hasFlagBit29(w))
                    bonuses[4]++;
            }
        }
        shuffleBucketFlags();
        bonuses[0] = 0;
        // Turns are run until bonuses[0] drops back to zero; runTurn must eventually clear it or
        // this never returns.
        do
            runTurn(false);
        while (bonuses[0] != 0);
        // debugFlag skips this reset for one map load only, since it is cleared right after.
        if (gameMode == 0 && !debugFlag)
            objectState[6] = 20000;
        debugFlag = false;
    }
    private static int getMoveCost(int cell) {
        // Cells from 40 up cost 2; negative tileKinds entries cost 1.
        if (cell >= 40) return 2;
        byte bearing = tileKinds[cell];
        return bearing >= 0 ? charClass(bearing) : 1;
    }
    private static int getBonus(int icon) {
        if (icon == 10) return 10;
        if (icon == 3 || icon == 14 || icon == 13) return 20;
        if (icon == 15) return 50;
        return 0;
    }
    private static boolean isUnavailable(int icon) {
        // In mode 2 only the current popup option and navigation icons 29-31 can be picked.
        if (gameMode == 2) {
            if (icon != popupOptions[popupIndex]
                    && (icon < 29 || icon > 31))
                return true;
            return false;
        }
        if (icon == 22) {
            if (countActiveSlots() == 0)
                return true;
            return false;
        }
        if (icon >= 40) {
            icon -= 40;
            // Slot entries are available when objectState[7] covers getSlotB and the slot is not
            // kind 1 tied to the current boardSize[0].
            if (objectState[7] >= getSlotB(icon)
                    && (getSlotD(icon) != 1 || boardSize[0] != getSlotJ(icon)))
                return false;
            return true;
        }
        if (icon > 22 || icon == 0)
            return false;
        // Other icons need objectState[7] to cover the unit cost and objectState[13] to cover the
        // getBonus amount.
        if (objectState[7] >= unitCosts[icon] && objectState[13] >= getBonus(icon))
            return false;
        return true;
    }
    // Grid of 8 columns with 21-pixel cells; rows start one cell down.
    private static int gridRowY(int index) {
        // Index 9 gives y = (1 + 1) * 21 = 42, and gridColX gives x = 1 * 21 = 21.
        return (index / 8 + 1) * 21;
    }
    private static int gridColX(int index) {
        return index % 8 * 21;
    }
    // With more than one row, every eighth cell and the last cell hold navigation entries.
    private static boolean buildLayout() {
        int active = countActiveSlots();
        if (active == 0)
            return false;
        // With more than 8 slots each row holds 7 slots plus one navigation cell, hence (active +
        // 6) / 7. For example, 10 slots give 2 rows, a list of 12, slots at 0-6 and 8-10, 30 at 7
        // and 29 at 11.
        int rows = active <= 8 ? 1 : (active + 6) / 7;
        currentList = new int[rows >= 2 ? active + rows : active];
        int j = 0;
        for (int i = 0; i < currentList.length; i++)
            if (rows >= 2 && i % 8 == 7)
                currentList[i] = i / 8 == 0 ? 30 : (i / 8 == rows - 1 ? 29 : 31);
            else if (rows >= 2 && i == currentList.length - 1)
                currentList[i] = 29;
            else {
                // Cells left after all slots are placed are filled with 28; slot entries are 40 +
                // slot number, which isUnavailable decodes.
                currentList[i] = j < active ? 40 + j : 28;
                j++;
            }
        return true;
    }

    // Buffering and image resources
    private static void writeIntAt(int pos, int i) {
        // Big-endian into the 12-byte buffer, so pos must be 0 to 8.
        byteBuf[pos + 0] = (byte) ((i >> 24) & 0xff);
        byteBuf[pos + 1] = (byte) ((i >> 16) & 0xff);
        byteBuf[pos + 2] = (byte) ((i >> 8) & 0xff);
        byteBuf[pos + 3] = (byte) ((i >> 0) & 0xff);
    }
    private static boolean isZeroInt(int pos) {
        // Zero only when all four bytes are zero; sign extension of the bytes cannot cancel a set
        // bit.
        return (int) ((byteBuf[pos + 0] << 24 | byteBuf[pos + 1] << 16 | byteBuf[pos + 2] << 8 | byteBuf[pos + 3] << 0) & 0xffffffff) == 0;
    }
    private static Image getImage(int index) {
        return iconImages[index];
    }
    private static boolean loadImages() {
        progressDone = 0;
        progressTotal = 30;
        for (int i = 0; i < 28; i++) {
            // Collecting before each image load leaves the most heap for the decode.
            System.gc();
            try {
                // A failed load leaves that slot of iconImages unchanged and does not stop the
                // rest.
                iconImages[i] = Image.createImage("/" + i + ".png");
            } catch (Throwable e) {
            }
            if (screenState != 19) {
                progressDone++;
                renderScreen(31);
                renderer.present(true);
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
    private static boolean loadMap(int type, int index) {
        boolean ok = true;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            if (type == 1) {
                is = simulator.getClass().getResourceAsStream("/maplist.bin");
                int count = (dis = new DataInputStream(is)).readInt();
                int[] mapIds = new int[count];
                String[] mapNames = new String[count];
                focusIndex = count;
                currentHp = 0;
                for (int i = 0; i < focusIndex; i++) {
                    mapIds[i] = dis.readInt();
                    int s = dis.readInt();
                    mapNames[i] = strings[s];
                    if ((settings[10] & 1 << i) != 0)
                        currentHp++;
                }
                // Offers up to 5 maps plus one per set bit of settings[10], capped at the list
                // size. For example, a list of 8 with 2 bits set gives 7 choices.
                int minimum = Math.min(5, focusIndex);
                minimum += currentHp;
                if (minimum > focusIndex)
                    minimum = focusIndex;
                choices = new int[minimum];
                choiceLabels = new String[minimum];
                System.arraycopy(mapIds, 0, choices, 0, minimum);
                System.arraycopy(mapNames, 0, choiceLabels, 0, minimum);
            } else {
                String map = "000" + index;
                // Index is zero-padded to three digits: 7 becomes "/map007.dat".
                map = "/map" + map.substring(map.length() - 3, map.length());
                is = simulator.getClass().getResourceAsStream(map + ".dat");
                int n = (dis = new DataInputStream(is)).readInt();
                // Type 2 reads only the detail string index; any other type other than 1 loads the
                // full map.
                if (type == 2) {
                    detailText = strings[n];
                } else {
                    for (int i = 0; i < 60; i++) {
                        dis.readFully(cellKinds[i]);
                        // Progress is drawn only while screenState is 0; reading continues either
                        // way.
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        renderScreen(31);
                        renderer.present(true);
                    }
                    for (int y = 0; y < 60; y++) {
                        for (int x = 0; x < 60; x++)
                            cellValues[y][x] = dis.readByte();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (y % 2 == 0) {
                            renderScreen(31);
                            renderer.present(true);
                        }
                    }
                    for (int i = 0; i < 160; i++) {
                        boardSize[i] = dis.readInt();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (i % 2 == 0) {
                            renderScreen(31);
                            renderer.present(true);
                        }
                    }
                    mapFlags = dis.readInt();
                    for (int i = 0; i < 33; i++) {
                        mapParams[i] = dis.readInt();
                        if (screenState != 0)
                            continue;
                        progressDone++;
                        if (i % 2 == 0) {
                            renderScreen(31);
                            renderer.present(true);
                        }
                    }
                    initLayout();
                    resetMap();
                }
                statusText2 = "";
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
        // A failed list load leaves choices null.
        if (type == 1 && !ok)
            choices = null;
        return ok;
    }
    /**
     * A blank 12 x 12 map with no cells set.
     */
    private static void initNewMap() {
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++) {
                cellValues[y][x] = 0;
                cellKinds[y][x] = 0;
            }
        boardSize[16] = 12;
        boardSize[17] = 12;
        boardSize[2] = 1;
        settings[4] = 1;
        boardSize[1] = 10000;
        mapParams[0] = 0x105;
        popupIndex = 0;
        gameStep = 1;
        initLayout();
        resetMap();
    }
    private static void buildRandomMap() {
        int size = 0;
        try {
            InputStream is = simulator.getClass().getResourceAsStream("/maplist.bin");
            DataInputStream dis = new DataInputStream(is);
            size = dis.readInt();
            dis.close();
            is.close();
        } catch (IOException e) {
        }
        progressDone = 0;
        progressTotal = 493;
        // Setting screenState to 0 makes loadMap draw its progress too.
        screenState = 0;
        renderScreen(31);
        renderer.present(true);
        loadMap(1, settings[6]);
        loadMap(3, choices[randomBelow(size) % choices.length]);
        int width = boardSize[16], height = boardSize[17];
        // Conversion reads original kinds from this copy because applyTileRule and the loop below
        // overwrite cellKinds while neighbouring cells are still being examined.
        byte[][] temp = new byte[height][width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(cellKinds[y], 0, temp[y], 0, width);
            progressDone++;
            renderScreen(31);
            renderer.present(true);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte t = temp[y][x];
                cellValues[y][x] = 0;
                // Kind 32 and kinds above 32 become open ground, chosen at random between 0 and 2.
                if (t == 32 || isInRange33To35(t) || isInRange36To54(t) || t > 54) {
                    t = (byte) (randomBelow(2) == 0 ? 0 : 2);
                } else if (isInRange14To31(t)) {
                    // applyTileRule writes cellKinds itself, so the kind is read back from there
                    // rather than kept from temp.
                    applyTileRule(x, y);
                    t = cellKinds[y][x];
                } else if (t == 3 || t == 4 || t == 36) {
                    t = 2;
                } else if (t == 1) {
                    t = 0;
                }
                cellKinds[y][x] = t;
            }
            progressDone++;
            renderScreen(31);
            renderer.present(true);
        }
        fixTileEdges(width, height);
        boardSize[2] = 1;
        settings[4] = 0;
        boardSize[1] = 30000;
        mapParams[0] = 0x5d;
        initLayout();
        resetMap();
    }
    /**
     * Works in place in row-major order, so a cell changed here is already seen by the cells after
     * it; only kinds 0 and 2 are rewritten, and later rules override earlier ones.
     */
    private static void fixTileEdges(int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int t = cellKinds[y][x];
                // Neighbours outside the board read as -1 so they match no kind.
                byte up = y > 0 ? cellKinds[y - 1][x] : (byte) -1;
                byte down = y < height - 1 ? cellKinds[y + 1][x] : (byte) -1;
                byte left = x > 0 ? cellKinds[y][x - 1] : (byte) -1;
                byte right = x < width - 1 ? cellKinds[y][x + 1] : (byte) -1;
                if (t == 0 || t == 2) {
                    if (!isInRange5To13(left) && right == 13 && (up == 5 && down == 5 || up == 13 && down == 5 || up == 13 && down == 12 || up == 5 && down == 12)) {
                        t = 5;
                    }
                    if (!isInRange5To13(up) && down == 13 && (left == 7 && !isInRange5To13(right) || left == 6 && right == 7 || left == 7 && right == 7 || left == 7 && right == 8 || left == 13 && right == 7)) {
                        t = 7;
                    }
                    if (!isInRange5To13(up) && down == 9 && left == 13 && !isInRange5To13(right)) {
                        t = 8;
                    }
                    if (left == 13 && !isInRange5To13(right) && (up == 9 && down == 13 || up == 9 && down == 9 || up == 9 && down == 10)) {
                        t = 9;
                    }
                    if (up == 13 && !isInRange5To13(down) && (left == 12 && right == 13 || left == 11 && right == 11)) {
                        t = 11;
                    }
                    if (up == 13 && !isInRange5To13(down) && !isInRange5To13(left) && right == 11 || up == 5 && !isInRange5To13(down) && !isInRange5To13(left) && right == 11) {
                        t = 12;
                    }
                    // This runs after the shape rules, so it only turns plain 0 cells touching
                    // kind 13 into 2.
                    if ((up == 13 || down == 13 || left == 13 || right == 13) && t == 0) {
                        t = 2;
                    }
                    cellKinds[y][x] = (byte) t;
                }
            }
            progressDone++;
            renderScreen(31);
            // The total matches the rows drawn per map: 60 + 60 + 160 + 33 = 313 in loadMap, plus
            // 60 rows each for the copy, convert and edge passes (313 + 180 = 493).
            renderer.present(true);
        }
    }
}
