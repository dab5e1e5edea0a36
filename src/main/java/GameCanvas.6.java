import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * All state is static. tileTypes and tileProps are indexed [y][x], with levelItems[16] columns and
 * levelItems[17] rows. settings[7] is the balance every cost is deducted from.
 */
public final class GameCanvas extends BaseCanvas implements GameConstants, CommandListener, Runnable {
    private static GameState current;
    private static GameState snapshot;
    private static int option = 0;
    private static int selectedSlot;
    public static int screenState = 0;
    public static int menuState = 0;
    private static int[] progress;
    private static int[] choices;
    private static int[] slotBonus;
    private static int[] levelItems;
    private static char[] charBuffer;
    private static int bonusCount;
    private static int[] eventTextIds;
    private static int counter;
    private static String hintText;
    private static int lastEventId = -1;
    private static int textWidth = 0;
    private static int focusSlot = 0;
    private static int clickCount = 0;
    private static int[] settings;
    private static int[] objectState;
    private static byte[][] tileTypes;
    private static int[][] tileProps;
    private static byte[][] influenceA;
    private static byte[][] influenceB;
    private static short[][] density;
    private static short[][] shadowB;
    private static int[] turnBuffer;
    private static short[] actionCounts;
    private static int selectedItem;
    private static int animFrame = 0;
    private static int animCount;
    private static Image[] iconImages;
    private static boolean debugMode;
    private static GameSceneState scene;
    private static final String[] strings = new String[280];
    private static boolean dirty = false;
    private static int gameMode;
    private static int actionType = 0;
    private static int actionDelay = 0;
    private static int currentStep = 1;
    private static long startTime = 0L;
    private static int delay = 0;
    
    private static void refreshCell(int x, int y) {
        // Out-of-grid coordinates are ignored, so callers may pass the neighbours of edge cells.
        if (x < 0 || x > levelItems[16] - 1 || y < 0 || y > levelItems[17] - 1) {
            return;
        }
        byte tile;
        int vertical;
        int horizontal;
        if (isInRange20To31(tile = tileTypes[y][x])) {
            // An axis counts as connected if either neighbour on it is anywhere in 20 to 31, so
            // the four groups join one another.
            vertical = (((y > 0 && isInRange20To31(tileTypes[y - 1][x])) || (y < levelItems[17] - 1 && isInRange20To31(tileTypes[y + 1][x]))) ? 1 : 0);
            horizontal = (((x > 0 && isInRange20To31(tileTypes[y][x - 1])) || (x < levelItems[16] - 1 && isInRange20To31(tileTypes[y][x + 1]))) ? 1 : 0);
            // Each group of three is ordered as follows. The first type means no horizontal
            // neighbour (vertical only, or isolated), the second means horizontal only, and the
            // third means both.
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
        else if (isInRange14To19(tile)) {
            // This uses the same scheme with two groups, 14 to 16 and 17 to 19.
            vertical = (((y > 0 && isInRange14To19(tileTypes[y - 1][x])) || (y < levelItems[17] - 1 && isInRange14To19(tileTypes[y + 1][x]))) ? 1 : 0);
            horizontal = (((x > 0 && isInRange14To19(tileTypes[y][x - 1])) || (x < levelItems[16] - 1 && isInRange14To19(tileTypes[y][x + 1]))) ? 1 : 0);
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
        // Tiles outside 14 to 31 are written back unchanged.
        tileTypes[y][x] = (byte)tile;
    }
    
    private static byte tileKindFor(final int kind, final int x, final int y) {
        if (kind == 1) {
            // Kinds 1, 2 and 3 return the first type of a group, picking a different group on
            // water (13). refreshCell sets the final shape afterwards.
            return (byte)(((GameCanvas.tileTypes[y][x] == 13) ? 23 : 20));
        }
        if (kind == 2) {
            return (byte)(((GameCanvas.tileTypes[y][x] == 13) ? 17 : 14));
        }
        if (kind == 3) {
            return (byte)(((GameCanvas.tileTypes[y][x] == 13) ? 29 : 26));
        }
        if (kind == 7) {
            return (byte)(3 + randomBelow(2));
        }
        if (kind == 4) {
            // At settings[6] of 10000 or more, rolls 0 and 1 of randomBelow(16) give types 53 and
            // 52 instead of 33.
            if (GameCanvas.settings[6] >= 10000) {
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
        return GameConstants.kindTiles[kind];
    }
    
    private static void clearCell(final int x, final int y) {
        // The four neighbours are reshaped afterwards so they drop their link to this cell.
        if (isOnWater(tileTypes[y][x])) {
            tileTypes[y][x] = 13;
        }
        else {
            tileTypes[y][x] = 0;
        }
        tileProps[y][x] = 0;
        refreshCell(x, y - 1);
        refreshCell(x, y + 1);
        refreshCell(x - 1, y);
        refreshCell(x + 1, y);
    }
    
    private static boolean placeTile(int kind, int x, int y) {
        // The footprint side is taken from the kind as passed, before a slot kind (40 and up) is
        // rewritten to 22 below.
        final int size = getMoveCost(kind);
        int slot = 0;
        if (isUnavailable(kind)) {
            return false;
        }
        int cost;
        if (kind == 0) {
            final int clickedX = x;
            final int clickedY = y;
            byte tile;
            if ((tile = tileTypes[y][x]) == 32) {
                // A type 32 cell belongs to a larger block. Its props hold the origin, with x in
                // the low byte and y in the second byte, so demolition always acts on the block
                // origin.
                x = unsignedLow(tileProps[clickedY][clickedX]);
                y = secondByte(tileProps[clickedY][clickedX]);
                tile = tileTypes[y][x];
            }
            // Empty ground, water, and blocks whose origin has bit 29 cannot be demolished.
            if (tile == 0 || tile == 13 || hasFlagBit29(tileProps[y][x])) {
                return false;
            }
            final int blockSize = charClass(tile);
            // Demolition costs 1 for a single cell and the block area otherwise, so a 3x3 block
            // costs 9.
            cost = ((blockSize == 1) ? 1 : (blockSize * blockSize));
            // With a balance of exactly zero, demolition is free and cannot fail on cost.
            if (settings[7] == 0) {
                cost = 0;
            }
            if (settings[7] < cost) {
                return false;
            }
            if (blockSize == 1) {
                if (isInRange14To31(tile)) {
                    clearCell(x, y);
                }
                else {
                    tileTypes[y][x] = 0;
                }
                tileProps[y][x] = 0;
            }
            else {
                refreshView(8);
                for (int i = 0; i < blockSize; ++i) {
                    for (int j = 0; j < blockSize; ++j) {
                        // The removed block leaves type 1 on every cell except the clicked one,
                        // which becomes 0.
                        tileTypes[y + i][x + j] = (byte)((y + i == clickedY && x + j == clickedX) ? 0 : 1);
                        tileProps[y + i][x + j] = 0;
                    }
                }
            }
        }
        else {
            int props;
            if (kind >= 40) {
                slot = kind - 40;
                props = packFields(GameConstants.kindTiles[slotKind(slot)], slotVariant(slot), slotLevel(slot), slotStyle(slot), slotExtra(slot));
                kind = 22;
                cost = slotCost(slot);
            }
            else {
                props = 0;
                cost = GameConstants.buildCosts[kind];
            }
            // Each occupied cell in the footprint adds 1. For kinds 1, 2, 3 and 19, each water
            // cell first doubles the running cost, so a cost of 5 on one water cell becomes 11.
            for (int k = 0; k < size; ++k) {
                for (int l = 0; l < size; ++l) {
                    byte tile;
                    // A footprint overlapping a building with bit 29 is refused.
                    if (isBuilding(tile = tileTypes[y + k][x + l]) && hasFlagBit29(tileProps[y + k][x + l])) {
                        return false;
                    }
                    // Kinds 1, 2, 3 and 19 may go on anything up to 13, including water. Every
                    // other kind is refused on 13 and above, and kind 7 is also refused on types
                    // 2, 3 and 4.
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
            if (settings[7] < cost) {
                return false;
            }
            byte newTile;
            // Types 33 to 54 get bit 31 set in their props.
            if (isInRange33To54(newTile = tileKindFor(kind, x, y))) {
                props = withFlagBit31(props);
            }
            if (size == 1) {
                tileTypes[y][x] = newTile;
                tileProps[y][x] = props;
            }
            else {
                refreshView(7);
                for (int n = 0; n < size; ++n) {
                    for (int n2 = 0; n2 < size; ++n2) {
                        // The top-left cell is the origin and keeps the real type and props. Every
                        // other cell becomes type 32 with the origin's coordinates packed into its
                        // props.
                        if (n == 0 && n2 == 0) {
                            tileTypes[y + n][x + n2] = newTile;
                            tileProps[y + n][x + n2] = props;
                        }
                        else {
                            // Other cells of a large block point back to its origin cell
                            tileTypes[y + n][x + n2] = 32;
                            tileProps[y + n][x + n2] = packTwoBytes(x, y);
                        }
                    }
                }
            }
            // Neighbours are reshaped to link to the new cell. The new cell is then reshaped from
            // the group-start type tileKindFor gave it.
            if (kind == 1 || kind == 2 || kind == 3) {
                refreshCell(x, y - 1);
                refreshCell(x, y + 1);
                refreshCell(x - 1, y);
                refreshCell(x + 1, y);
                refreshCell(x, y);
            }
            // A placed slot item either uses up its slot and clears the selection, or writes
            // levelItems[0] into offset 9 of the slot record.
            if (kind == 22) {
                if (slotUsesLeft(slot) == 0) {
                    removeSlot(slot);
                    selectedItem = 0;
                }
                else {
                    choices[25 + 10 * slot] = levelItems[0];
                }
            }
        }
        // Every refusal returns before this line, so a false result never charges the balance.
        settings[7] -= cost;
        if (GameCanvas.gameMode == 2) {
            // In mode 2, every stepLimits[actionDelay]-th successful action sets actionType 4,
            // redraws, and blocks the calling thread for 500 ms before returning.
            if (currentStep == GameConstants.stepLimits[actionDelay]) {
                currentStep = 1;
                actionType = 4;
                GameCanvas.dirty = true;
                startTime = System.currentTimeMillis();
                scene.redraw(true);
                while (System.currentTimeMillis() < startTime + 500L) {}
            }
            else {
                ++currentStep;
            }
        }
        return true;
    }
    
    private static int adjacentCount(final int x, final int y) {
        if (!isInRange14To31(tileTypes[y][x])) {
            return 0;
        }
        // The result is 0 for cells outside 14 to 31. Otherwise it is 1 plus the orthogonal
        // neighbours in that range, so at most 5.
        int count = 1;
        if (y - 1 >= 0 && isInRange14To31(tileTypes[y - 1][x])) {
            ++count;
        }
        if (y + 1 <= levelItems[17] - 1 && isInRange14To31(tileTypes[y + 1][x])) {
            ++count;
        }
        if (x - 1 >= 0 && isInRange14To31(tileTypes[y][x - 1])) {
            ++count;
        }
        if (x + 1 <= levelItems[16] - 1 && isInRange14To31(tileTypes[y][x + 1])) {
            ++count;
        }
        return count;
    }
    
    private static boolean isCrowded(final int x, final int y) {
        final int adjacentCount;
        // A cell is crowded if it has a count of three or more, or a count of two or more with an
        // in-grid neighbour at three or more.
        if ((adjacentCount = adjacentCount(x, y)) < 3 && (adjacentCount < 2 || ((y - 1 < 0 || adjacentCount(x, y - 1) < 3) && (y + 1 > levelItems[17] - 1 || adjacentCount(x, y + 1) < 3) && (x - 1 < 0 || adjacentCount(x - 1, y) < 3) && (x + 1 > levelItems[16] - 1 || adjacentCount(x + 1, y) < 3)))) {
            return false;
        }
        return true;
    }
    
    private static boolean hasCrowdedNeighbor(final int x, final int y, final int size) {
        // This scans the ring of cells touching the sides of a size-by-size footprint at (x, y).
        // The diagonal corners are not included.
        for (int i = 0; i < size; ++i) {
            if (y - 1 >= 0 && isCrowded(x + i, y - 1)) {
                return true;
            }
            if (y + size <= levelItems[17] - 1 && isCrowded(x + i, y + size)) {
                return true;
            }
            if (x - 1 >= 0 && isCrowded(x - 1, y + i)) {
                return true;
            }
            if (x + size <= levelItems[16] - 1 && isCrowded(x + size, y + i)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean hasNeighborInRange(final int x, final int y, final int size) {
        for (int i = 0; i < size; ++i) {
            if (y - 1 >= 0 && isInRange5To13(tileTypes[y - 1][x + i])) {
                return true;
            }
            if (y + size <= levelItems[17] - 1 && isInRange5To13(tileTypes[y + size][x + i])) {
                return true;
            }
            if (x - 1 >= 0 && isInRange5To13(tileTypes[y + i][x - 1])) {
                return true;
            }
            if (x + size <= levelItems[16] - 1 && isInRange5To13(tileTypes[y + i][x + size])) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean hasFlag30At(final int x, final int y) {
        if (x < 0 || y < 0 || x >= levelItems[16] || y >= levelItems[17]) {
            return false;
        }
        int props;
        if (hasFlagBit30(props = tileProps[y][x])) {
            return true;
        }
        // For a type 32 cell, bit 30 on the block origin counts too.
        if (tileTypes[y][x] == 32 && hasFlagBit30(tileProps[secondByte(props)][unsignedLow(props)])) {
            return true;
        }
        return false;
    }
    
    private static boolean hasActiveNeighbor(final int x, final int y) {
        // The footprint side comes from the type at (x, y), so (x, y) must be a block origin.
        final int charClass = charClass(tileTypes[y][x]);
        for (int i = 0; i < charClass; ++i) {
            if (y - 1 >= 0 && hasFlag30At(x + i, y - 1)) {
                return true;
            }
            if (y + charClass <= levelItems[17] - 1 && hasFlag30At(x + i, y + charClass)) {
                return true;
            }
            if (x - 1 >= 0 && hasFlag30At(x - 1, y + i)) {
                return true;
            }
            if (x + charClass <= levelItems[16] - 1 && hasFlag30At(x + charClass, y + i)) {
                return true;
            }
        }
        return false;
    }
    
    private static void removeBlock(final int x, final int y) {
        final int charClass = charClass(tileTypes[y][x]);
        for (int i = 0; i < charClass; ++i) {
            for (int j = 0; j < charClass; ++j) {
                if (isInRange14To31(tileTypes[y + i][x + j])) {
                    clearCell(x + j, y + i);
                }
                else {
                    tileTypes[y + i][x + j] = 1;
                }
                tileProps[y + i][x + j] = 0;
            }
        }
        // This pairs with the increment in damageArea made when a building first gains bit 29.
        --objectState[4];
    }
    
    private static void damageArea(final int left, final int top, final int width, final int height) {
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int x = left + j;
                int y = top + i;
                if (x < 0 || y < 0 || x >= levelItems[16] || y >= levelItems[17]) {
                    continue;
                }
                byte tile = tileTypes[y][x];
                int props = tileProps[y][x];
                if (tile == 2 || tile == 3) {
                    tileTypes[y][x] = 1;
                    tileProps[y][x] = 0;
                }
                else if (isInRange14To31(tile)) {
                    clearCell(x, y);
                }
                else {
                    if (tile == 32) {
                        // This follows type 32 to the block origin. x and y are recomputed from
                        // the loop counters on each pass, so the jump does not disturb the scan.
                        x = unsignedLow(props);
                        y = secondByte(props);
                        tile = tileTypes[y][x];
                        props = tileProps[y][x];
                    }
                    // Checking bit 29 first counts each building once, even if several of its
                    // cells lie in the area.
                    if (!hasFlagBit29(props) && isBuilding(tile)) {
                        tileProps[y][x] = withFlagBit29(tileProps[y][x]);
                        ++objectState[4];
                    }
                }
            }
        }
    }
    
    private static int rollCost(final int level) {
        // Level 3 gives 12 plus randomBelow(2).
        return 6 + (level << 1) + randomBelow(2);
    }
    
    private static void updateTurn(final int eventId) {
        if (eventId > 0) {
            // A repeated event id is ignored. A new one either starts the hint or is appended
            // after " -- " while the text is under 100 characters. Otherwise it is dropped but
            // still becomes lastEventId.
            if (GameCanvas.lastEventId != eventId) {
                if (GameCanvas.hintText == null) {
                    GameCanvas.hintText = GameCanvas.strings[eventTextIds[eventId]];
                    focusSlot = 219;
                    clickCount = 2;
                }
                else if (GameCanvas.hintText.length() < 100) {
                    GameCanvas.hintText = new StringBuffer().append(GameCanvas.hintText).append(" -- ").append(GameCanvas.strings[eventTextIds[eventId]]).toString();
                    clickCount = 1;
                }
                GameCanvas.lastEventId = eventId;
                GameCanvas.textWidth = scene.fontMetrics.textWidth(GameCanvas.hintText);
                return;
            }
        }
        else {
            objectState[25] = 0;
            // progress[6] is the divisor and must not be 0. A levelItems[2] of 1 with progress[6]
            // of 2 gives 50, which is below the 60 needed to earn points.
            objectState[24] = Math.min(200, levelItems[2] * 100 / progress[6]);
            if (objectState[24] >= 60) {
                progress[5] = Math.min(76249, progress[5] + objectState[24]);
                // The threshold is 25 * L * (L + 11): 300 at L 1 and 650 at L 2.
                final int nextLevelPoints = 25 * progress[6] * (progress[6] + 11);
                if (progress[5] >= nextLevelPoints) {
                    objectState[25] = ++progress[6];
                }
            }
            int highScoreTiles = 0;
            for (int i = objectState[29] - 1; i >= 0; --i) {
                for (int j = objectState[28] - 1; j >= 0; --j) {
                    if (tileValueScore(j, i) >= 6) {
                        ++highScoreTiles;
                    }
                }
            }
            // The result is clamped to 0..100, and levelItems[13] must not be 0. With settings[6]
            // 50, objectState[4] 0, four high-scoring tiles and levelItems[13] 100, it is
            // 50*10*6/100 = 30.
            objectState[27] = Math.max(0, Math.min(100, settings[6] * ((objectState[4] > 0) ? 8 : 10) * Math.max(1, 10 - highScoreTiles) / levelItems[13]));
            if (GameCanvas.debugMode) {
                objectState[27] = 100;
                levelItems[12] = 100;
            }
            // A new slot needs fewer than 16 active ones, must pass both percentage rolls, and
            // requires that levelItems[3] is not already held.
            if ((objectState[26] = countActiveSlots()) < 16 && randomBelow(100) < levelItems[12] && randomBelow(100) < objectState[27] && !hasSlotValue(levelItems[3])) {
                // Records are 10 ints each, starting at offset 16. Offsets 8 and 9 of the copied
                // record are overwritten next, so the copy must come first.
                System.arraycopy(levelItems, 3, GameCanvas.choices, 16 + 10 * objectState[26], 10);
                GameCanvas.choices[24 + 10 * objectState[26]] = levelItems[0];
                GameCanvas.choices[25 + 10 * objectState[26]] = 0;
                GameCanvas.slotBonus[objectState[26]] = GameCanvas.bonusCount;
            }
            else {
                // -1 marks that no slot was added this turn.
                objectState[26] = -1;
            }
            progress[7] = settings[5];
            progress[8] = levelItems[0];
            writeIntAt(0, 0);
            GameCanvas.turnBuffer = null;
            // Icons 21 and 22 are loaded once, from "/21.png" and "/22.png". A load error is
            // swallowed.
            if (GameCanvas.iconImages[21] == null) {
                try {
                    for (int k = 21; k < 23; ++k) {
                        GameCanvas.iconImages[k] = Image.createImage(new StringBuffer().append("/").append(k).append(".png").toString());
                    }
                }
                catch (IOException ex) {}
            }
            GameCanvas.screenState = 12;
            dispatchCommand(222);
        }
    }
    
}
