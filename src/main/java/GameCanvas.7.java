import java.util.Random;

/**
 * All shown state is static and shared. runTurn moves the board forward one row per call.
 */
public final class GameCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable {
    private static GameState gameStateA;
    private static GameState highlightFont;
    private static String hintText;
    private static String statusText;
    private static int[] settings;
    private static int[] currentValues;
    private static int[] extraSettings;
    private static int[] colBuffer;
    private static int[] boardSize;
    private static int frameIndex;
    private static int selectedIndex = -1;
    private static int scrollOffset = 0;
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
    private static int cellCount;
    private static short[] actionCounts;
    private static short[] actionTally;
    private static byte[] byteBuffer;
    private static int selectedItem;
    private static int cursor2;
    private static int[] objectState;
    private static int[] bonuses;
    private static Random random;
    private static int stateCode;
    private static int gridOffset = 0;
    private static int lastTick = 0;
    private static int focusIndex;
    private static int focusOffset;
    public static int screenId = 0;
    private static int lastKey = -1;
    private static int currentKeys = 0;
    private static long lastTickTime = 0L;
    private static int animFrame = 0;
    private static int animPhase = 0;
    /**
     * runTurn clears each force flag only when its event actually starts.
     */
    private static boolean forceSpawn;
    private static boolean forceMove;
    private static boolean forceRetarget;
    private static long lastTickTime2 = System.currentTimeMillis();
    private static int warningMode;
    /**
     * This is set when a sweep starts below. While it is true, runTurn starts no further sweep.
     */
    public static boolean gameOver = false;
    private static int turnCounter = 0;

    // Advances the simulation by one board row (bonuses[0]); totals are published once the last row is done.
    private static void runTurn(final boolean animate) {
        // -1 means there is nothing to focus. It is set when an event starts on a cell.
        int focusCol = -1;
        int focusRow = -1;
        // This is the time before this step. The month and turn boundary checks compare it with
        // the advanced value.
        final int elapsedMinutes = objectState[5];
        if (animate) {
            // Each row adds 120 / boardSize[17] with integer division, so a pass adds about 120.
            // Forty rows add 3 each; fifty rows add 2 each, 100 in all. boardSize[17] must not be
            // zero.
            objectState[5] += 120 / boardSize[17];
            if (monthFromTime(elapsedMinutes) != monthFromTime(objectState[5])) {
                int incomeTiles = 0;
                int valuableTiles = 0;
                // Only every sixth row and column is sampled, so these count coarse tiles.
                for (int row = 0; row < boardSize[17]; row += 6) {
                    for (int col = 0; col < boardSize[16]; col += 6) {
                        if (tileValueScore(col, row) >= 8) {
                            ++valuableTiles;
                        }
                        if (tileIncomeAt(col, row) >= 8) {
                            ++incomeTiles;
                        }
                    }
                }
                // Scripted events due this month
                if (warningMode != 2) {
                    int month;
                    for (int index = warningMode == 0 ? 0 : 1; index < 33 && (month = eventMonth(index)) != 0; index++) {
                        if (month == monthFromTime(objectState[5])) {
                            int value;
                            switch (eventStat(index)) {
                                case 20: {
                                    // Math.max keeps the divisor at least 1 when there are no
                                    // units.
                                    value = (bonuses[5] + bonuses[7] + bonuses[9]) / Math.max(1, actionCounts[33] + actionCounts[34] + actionCounts[35]);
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
                                    value = Math.max(0, objectState[6] - (bonuses[14] + bonuses[16]));
                                    break;
                                }
                                case 19: {
                                    value = Math.max(0, objectState[6] - (bonuses[17] + bonuses[19]));
                                    break;
                                }
                                case 16: {
                                    value = actionCounts[38];
                                    break;
                                }
                                case 15: {
                                    value = actionCounts[37];
                                    break;
                                }
                                case 6: {
                                    value = objectState[13];
                                    break;
                                }
                                case 13: {
                                    value = bonuses[14] + bonuses[16];
                                    break;
                                }
                                case 18: {
                                    value = bonuses[17] + bonuses[19];
                                    break;
                                }
                                case 17: {
                                    value = actionCounts[36];
                                    break;
                                }
                                case 11: {
                                    value = bonuses[11] + bonuses[13];
                                    break;
                                }
                                case 1: {
                                    value = objectState[6];
                                    break;
                                }
                                case 0: {
                                    value = objectState[7];
                                    break;
                                }
                                case 2: {
                                    value = bonuses[4];
                                    break;
                                }
                                case 10: {
                                    value = objectState[9];
                                    break;
                                }
                                case 7: {
                                    // objectState[23..25] are held in -10 to 10 at pass end, so
                                    // these values run 0 to 20.
                                    value = objectState[23] + 10;
                                    break;
                                }
                                case 8: {
                                    value = objectState[24] + 10;
                                    break;
                                }
                                case 9: {
                                    value = objectState[25] + 10;
                                    break;
                                }
                                case 12: {
                                    value = bonuses[3];
                                    break;
                                }
                                // Events with an unknown stat are skipped.
                                default:
                                    continue;
                            }
                            // The first event that passes fires and ends the search, so at most
                            // one fires per check.
                            if (compareWithOp(value, eventThreshold(index), eventOperator(index))) {
                                pressedKey(index);
                                if (screenId == 12) {
                                    // Returning here skips the rest of the row and leaves
                                    // bonuses[0] unchanged, so the same row runs again on the next
                                    // call, although objectState[5] has already advanced.
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Periodic income and upkeep
            if (wholeTurns(elapsedMinutes) != wholeTurns(objectState[5])) {
                // The multiplier is clamped to 1 to 12. For example, settings[6] = 5 and
                // boardSize[2] = 10 give 5. boardSize[2] must not be zero.
                final int max = Math.max(1, Math.min(12, settings[6] * 10 / boardSize[2]));
                for (int row = 0; row < boardSize[17]; ++row) {
                    for (int col = 0; col < boardSize[16]; ++col) {
                        if (isInRange33To35(cellKinds[row][col])) {
                            final int value = cellValues[row][col];
                            final int lowNibble = lowNibble(value);
                            final int midNibble = midNibble(value);
                            if (lowNibble > 0) {
                                // Only cells with a nonzero low nibble pay. For example, nibbles 2
                                // and 1, objectState[8] = 5 and max 5 give 160 * 3 * 5 * 5 / 1000
                                // = 12.
                                objectState[7] += 160 * (lowNibble + midNibble) * objectState[8] * max / 1000;
                            }
                        }
                    }
                }
                // This is copied after the income loop, so this period's income uses the previous
                // objectState[8]. The new rate applies from the next period.
                objectState[8] = objectState[9];
                // Each term divides on its own and truncates, so objectState[15] below 150 costs
                // nothing in its term.
                objectState[7] += bonuses[20] - bonuses[22] - bonuses[5] * 201 / 100 - bonuses[9] * 2010 / 100 - bonuses[7] * 402 / 100 - (100 * actionCounts[39] + 250 * actionCounts[41] + 300 * actionCounts[43]) * objectState[10] / 100 - (100 * actionCounts[40] + 250 * actionCounts[42] + 300 * actionCounts[43]) * objectState[11] / 100 - (objectState[14] / 800 + objectState[15] / 150 + objectState[16] / 300) - (objectState[14] / 1000 + objectState[15] / 600 + objectState[16] / 200);
                objectState[7] = Math.max(0, objectState[7]);
                objectState[13] += actionCounts[53];
            }
        }
        // A pass starts at row 0. Clear the working totals that the pass end publishes into their
        // paired fields.
        if (bonuses[0] == 0) {
            for (int index = 59; index >= 0; --index) {
                actionTally[index] = 0;
            }
            bonuses[23] = 0;
            bonuses[21] = 0;
            bonuses[18] = 0;
            bonuses[15] = 0;
            bonuses[12] = 0;
            bonuses[10] = 0;
            bonuses[8] = 0;
            bonuses[6] = 0;
            bonuses[2] = 0;
            objectState[19] = 0;
            objectState[18] = 0;
            objectState[17] = 0;
            // Only the bonuses[29] by bonuses[28] area is cleared. The pass-end copy moves 10
            // entries per row, so each row needs at least 10.
            for (int row = bonuses[29] - 1; row >= 0; --row) {
                for (int col = bonuses[28] - 1; col >= 0; --col) {
                    final byte[] influenceRow = influenceA[row];
                    final byte[] influenceBRow = influenceB[row];
                    final byte[] maskRow = maskF[row];
                    blocks[row][col] = (maskRow[col] = (influenceBRow[col] = (influenceRow[col] = 0)));
                    shadowB[row][col] = 0;
                }
            }
        }
        // threat is recomputed at every sixth column and reused for the five after it. Column 0
        // always recomputes, so no value carries over from the previous row.
        int threat = 0;
        for (int col = 0; col < boardSize[16]; ++col) {
            byte kind = cellKinds[bonuses[0]][col];
            boolean flagged;
            if (isInRange33To54(kind)) {
                if (animate) {
                    // bonuses[2] is this cell's ordinal among kinds 33 to 54 in the current pass.
                    // byteBuffer is read only below last pass's count, bonuses[1].
                    if (bonuses[2] < bonuses[1] && byteBuffer[bonuses[2]] != 0) {
                        cellValues[bonuses[0]][col] = withFlagBit31(cellValues[bonuses[0]][col]);
                    }
                    else if (bonuses[1] != 0 && bonuses[11] + bonuses[13] > 0) {
                        cellValues[bonuses[0]][col] = clearFlagBit31(cellValues[bonuses[0]][col]);
                    }
                }
                // Bit 31 marks a cell as flagged. A flagged cell is left out of actionTally, stops
                // growth in kinds 33 to 35, and stops influence spreading for kinds 39 to 43.
                flagged = hasFlagBit31(cellValues[bonuses[0]][col]);
                if (!flagged) {
                    // Kinds index a 60-entry tally, so every kind must lie in 0 to 59.
                    ++actionTally[kind];
                }
                ++bonuses[2];
            }
            else {
                flagged = false;
                ++actionTally[kind];
            }
            if (col % 6 == 0) {
                threat = threatLevel(col, bonuses[0]);
            }
            switch (kind) {
                case 2:
                case 3:
                case 4:
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[1]);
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
                    addBlock(col, bonuses[0], 1);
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
                    if (isInRange20To25(kind)) {
                        // Kinds 20 to 25 cap the level at 2.
                        level = Math.min(2, densityLevel(col, bonuses[0]));
                        spreadThreat(col, bonuses[0], GameConstants.LOW_THREAT_PATTERNS[level]);
                        ++bonuses[6];
                    }
                    else {
                        // Kinds 26 to 31 use one below the density level. Only levels 1 and 2 add
                        // to bonuses[21], by 30 and 50.
                        level = Math.max(0, densityLevel(col, bonuses[0]) - 1);
                        spreadThreat(col, bonuses[0], GameConstants.HIGH_THREAT_PATTERNS[level]);
                        ++bonuses[10];
                        bonuses[21] += ((level == 1) ? 30 : ((level == 2) ? 50 : 0));
                    }
                    cellValues[bonuses[0]][col] = withLowByteCopy(cellValues[bonuses[0]][col], level);
                }
                // fall through
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    // Kinds 20 to 31 fall through to here. This guard keeps them out of bonuses[8]
                    // while still letting them relocate.
                    if (isInRange14To19(kind)) {
                        ++bonuses[8];
                    }
                    // The first roll passes with probability 3 * (100 - objectState[12]) over the
                    // summed counts, then a 1 in 10 roll follows. For example, a sum of 600 and
                    // objectState[12] = 50 give 150/600 * 10% = 2.5%. Cells with bit 29 never
                    // move.
                    if (animate && objectState[12] < 100 && bonuses[5] + bonuses[9] + bonuses[7] > 0 && randomBelow(bonuses[5] + bonuses[9] + bonuses[7]) < 3 * (100 - objectState[12])
                            && !hasFlagBit29(cellValues[bonuses[0]][col]) && randomBelow(10) == 1) {
                        relocateCell(col, bonuses[0]);
                        // The kind is re-read so the flagging checks below see the new kind.
                        // actionTally was already counted under the old one.
                        kind = cellKinds[bonuses[0]][col];
                    }
                    break;
                case 33: {
                    int level = lowNibble(cellValues[bonuses[0]][col]);
                    // Without animate, the level is only read; nothing changes or accumulates.
                    if (animate) {
                        // Leaving this block early skips only the level change. Clamping, storing
                        // and weighting below still run.
                        adjust: {
                            // Growth needs an unflagged cell and bonuses[14] + bonuses[16] of at
                            // least objectState[6]. Otherwise the level falls by one.
                            if (!flagged && bonuses[14] + bonuses[16] >= objectState[6]) {
                                if (level == 0) {
                                    level++;
                                }
                                else {
                                    // Level 1 advances only when kinds 34 and 35 both exist and
                                    // tryPlaceAt succeeds. Higher levels need two percentage
                                    // rolls, 2 * actionCounts[35] * 100 / actionCounts[33] and the
                                    // same with actionCounts[34]. For example, counts of 100, 20
                                    // and 30 give 60% and 40%. actionCounts[33] is tested for zero
                                    // first, so neither division sees zero. At objectState[6] of
                                    // 30000 or more, kind 37 must also exist. Any failure drops
                                    // the level half the time.
                                    if (level == 1) {
                                        if (actionCounts[34] == 0 || actionCounts[35] == 0 || !tryPlaceAt(col, bonuses[0], charClass(33))) {
                                            break adjust;
                                        }
                                    }
                                    else if (actionCounts[33] == 0 || randomBelow(100) >= (actionCounts[35] << 1) * 100 / actionCounts[33]
                                            || randomBelow(100) >= (actionCounts[34] << 1) * 100 / actionCounts[33] || objectState[6] >= 30000 && actionCounts[37] == 0
                                            || !tryPlaceAt(col, bonuses[0], charClass(33))) {
                                        if (randomBelow(2) == 0) {
                                            level--;
                                        }
                                        break adjust;
                                    }
                                    // Growth chance in percent is max(0, 14 - objectState[8]) *
                                    // 100 over a divisor of at least 1. For example,
                                    // objectState[8] = 9 and a divisor of 14 give 500 / 14 = 35%.
                                    // At objectState[8] of 14 or above, the level never grows
                                    // here.
                                    if (randomBelow(100) < Math.max(0, 14 - objectState[8]) * 100
                                            / Math.max(1, 7 + tileValueScore(col, bonuses[0]) + tileIncomeAt(col, bonuses[0]) + (boardSize[2] - settings[6]))) {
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
                        // Kinds 33 and 34 range 0 to 5, and kind 35 is capped at 4. LEVEL_WEIGHTS
                        // needs an entry for each level.
                        if (level > 5) {
                            level = 5;
                        }
                        cellValues[bonuses[0]][col] = withLowNibble(cellValues[bonuses[0]][col], level);
                        cellValues[bonuses[0]][col] = withMidNibble(cellValues[bonuses[0]][col], threat);
                        objectState[17] += GameConstants.LEVEL_WEIGHTS[level];
                        addWeight(col, bonuses[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 34: {
                    int level = lowNibble(cellValues[bonuses[0]][col]);
                    if (animate) {
                        if (!flagged && bonuses[14] + bonuses[16] >= objectState[6]) {
                            // Kind 34 grows only if kind 35 exists and objectState[14] is at least
                            // objectState[15] + objectState[16]. Kind 35 below follows the same
                            // rule with kind 34.
                            if (actionCounts[35] != 0 && objectState[14] - (objectState[16] + objectState[15]) >= 0) {
                                if (level == 0) {
                                    level++;
                                }
                                else if (!tryPlaceAt(col, bonuses[0], charClass(34))) {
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
                        cellValues[bonuses[0]][col] = withLowNibble(cellValues[bonuses[0]][col], level);
                        cellValues[bonuses[0]][col] = withMidNibble(cellValues[bonuses[0]][col], threat);
                        objectState[18] += GameConstants.LEVEL_WEIGHTS[level];
                        addWeight(col, bonuses[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 35: {
                    int level = lowNibble(cellValues[bonuses[0]][col]);
                    if (animate) {
                        if (!flagged && bonuses[14] + bonuses[16] >= objectState[6]) {
                            if (actionCounts[34] != 0 && objectState[14] - (objectState[16] + objectState[15]) >= 0) {
                                if (level == 0) {
                                    level++;
                                }
                                else if (!tryPlaceAt(col, bonuses[0], charClass(35))) {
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
                        if (level > 4) {
                            level = 4;
                        }
                        cellValues[bonuses[0]][col] = withLowNibble(cellValues[bonuses[0]][col], level);
                        // Kind 35 stores threat capped at 1, which also picks the row of
                        // LEVEL_THREAT_PATTERNS.
                        cellValues[bonuses[0]][col] = withMidNibble(cellValues[bonuses[0]][col], Math.min(1, threat));
                        objectState[19] += GameConstants.LEVEL_WEIGHTS[level];
                        spreadThreat(col, bonuses[0], GameConstants.LEVEL_THREAT_PATTERNS[Math.min(1, threat)][level]);
                        addWeight(col, bonuses[0], GameConstants.LEVEL_WEIGHTS[level]);
                    }
                    break;
                }
                case 36:
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[0]);
                    addBlock(col, bonuses[0], 6);
                    break;
                case 37:
                    bonuses[21] += 100;
                    break;
                case 38:
                    bonuses[21] += 200;
                    addBlock(col, bonuses[0], 6);
                    break;
                case 39:
                case 41:
                    if (!flagged) {
                        spreadInfluence(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[kind == 39 ? 3 : 5]);
                    }
                    break;
                case 40:
                case 42:
                    if (!flagged) {
                        spreadInfluenceB(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[kind == 40 ? 3 : 5]);
                    }
                    break;
                case 43:
                    if (!flagged) {
                        spreadInfluence(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[4]);
                        spreadInfluenceB(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[4]);
                    }
                    break;
                case 44:
                    // If tryPlace fails, kind 44 falls through and counts like kind 45.
                    if (tryPlace(col, bonuses[0], charClass(44))) {
                        bonuses[15] += 150000;
                        break;
                    }
                    // fall through
                case 45:
                    bonuses[15] += 50000;
                    break;
                case 46:
                    if (objectState[6] > 0) {
                        bonuses[12] += 10;
                    }
                    bonuses[18] += 50000;
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[3]);
                    break;
                case 47:
                    bonuses[18] += 150000;
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[4]);
                    break;
                case 48:
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[5]);
                    break;
                case 49:
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[6]);
                    break;
                case 50:
                    bonuses[12] += 50;
                    spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[2]);
                    break;
                case 51:
                    bonuses[12] += 100;
                    break;
                case 54:
                    addBlock(col, bonuses[0], 6);
                    // Two packed effects per cell: type and amount for each
                    for (int part = 0; part < 2; ++part) {
                        final int packed = cellValues[bonuses[0]][col];
                        // The first effect comes from nibbleAt8 and sixBitsAt12, the second from
                        // nibbleAt18 and sixBitsAt22.
                        final int effect = (part == 0) ? nibbleAt8(packed) : nibbleAt18(packed);
                        final int amount = (part == 0) ? sixBitsAt12(packed) : sixBitsAt22(packed);
                        // Effects 0 and above 9 do nothing. Pattern amounts are clamped to the
                        // table's last index, and other amounts are used as is, so effect 6 with
                        // amount 3 adds 30000.
                        switch (effect) {
                            case 1:
                                spreadInfluence(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[Math.min(amount, GameConstants.INFLUENCE_PATTERNS.length - 1)]);
                                break;
                            case 2:
                                spreadInfluenceB(col, bonuses[0], GameConstants.INFLUENCE_PATTERNS[Math.min(amount, GameConstants.INFLUENCE_PATTERNS.length - 1)]);
                                break;
                            case 3:
                                // This adds to the published count, not to actionTally. The
                                // pass-end copy replaces actionCounts[53] with actionTally[53], so
                                // the amount only counts until then.
                                actionCounts[53] += amount;
                                break;
                            case 4:
                                spreadThreat(col, bonuses[0], GameConstants.THREAT_PATTERNS[Math.min(amount, GameConstants.THREAT_PATTERNS.length - 1)]);
                                break;
                            case 5:
                                bonuses[12] += amount;
                                break;
                            case 6:
                                bonuses[15] += amount * 10000;
                                break;
                            case 7:
                                bonuses[21] += amount * 100;
                                break;
                            case 8:
                                bonuses[18] += amount * 10000;
                                break;
                            case 9:
                                bonuses[23] += amount * 100;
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
                final int totalUnits = actionCounts[33] + actionCounts[34] + actionCounts[35];
                // This only starts while bonuses[4] is zero. Each eligible cell has a 1 in 16 *
                // totalUnits chance, so 50 units give 1 in 800. The chosen cell becomes the view
                // focus.
                if (settings[4] == 0 && totalUnits > 0 && isInRange33To35(kind) && bonuses[4] == 0 && !flagged && randomBelow(16 * totalUnits) == 0 && tileGroupAt(col, bonuses[0]) < 5) {
                    cellValues[bonuses[0]][col] = withFlagBit29(cellValues[bonuses[0]][col]);
                    ++bonuses[4];
                    focusCol = col;
                    focusRow = bonuses[0];
                }
                else if (bonuses[4] != 0 && isNotPrintable(kind)) {
                    if (hasFlagBit29(cellValues[bonuses[0]][col])) {
                        cellValues[bonuses[0]][col] = withFlagBit30(cellValues[bonuses[0]][col]);
                        if (randomBelow(100) < tileGroupAt(col, bonuses[0]) * 3 + 30) {
                            markTileVisited(col, bonuses[0]);
                        }
                    }
                    else if (settings[4] == 0 && isSafeToPlace(col, bonuses[0]) && randomBelow(2) == 0) {
                        cellValues[bonuses[0]][col] = withFlagBit29(cellValues[bonuses[0]][col]);
                        ++bonuses[4];
                    }
                }
            }
        }
        // This runs on even rows. A forced start waits until the other two moving events are idle.
        if ((animate && bonuses[0] % 2 == 0) || (forceMove && objectState[33] == 0 && objectState[41] == -1)) {
            if (objectState[26] != -1) {
                final int dx = objectState[29] - objectState[27];
                final int dy = objectState[30] - objectState[28];
                if (Math.abs(dx) > Math.abs(dy)) {
                    objectState[31] += ((dx > 0) ? 1 : -1);
                    // The marker steps one cell on the longer axis and interpolates the other with
                    // integer division. For example, from (2,3) to (8,6), x = 4 gives y = 3 + 3 *
                    // 2 / 6 = 4. The path ends when the longer-axis coordinate reaches the target.
                    objectState[32] = objectState[28] + dy * (objectState[31] - objectState[27]) / dx;
                    if (objectState[31] == objectState[29]) {
                        objectState[26] = -1;
                    }
                }
                else {
                    objectState[32] += ((dy > 0) ? 1 : -1);
                    objectState[31] = objectState[27] + dx * (objectState[32] - objectState[28]) / dy;
                    if (objectState[32] == objectState[30]) {
                        objectState[26] = -1;
                    }
                }
                if (objectState[26] != -1) {
                    // While moving, objectState[26] cycles 0, 1, 2 and is never -1, since -1 means
                    // idle.
                    if (++objectState[26] >= 3) {
                        objectState[26] = 0;
                    }
                    drawMarker(objectState[31], objectState[32], 3, 3);
                }
            }
            else {
                final boolean triggered = settings[4] == 0 && monthFromTime(objectState[5]) == 9 && monthFromTime(elapsedMinutes) != monthFromTime(objectState[5]) && randomBelow(32) == 0;
                if (triggered || forceMove) {
                    // Limits of size minus 3 keep the whole 3x3 marker inside the board.
                    objectState[27] = objectState[31] = randomBelow(boardSize[16] - 3);
                    objectState[28] = objectState[32] = randomBelow(boardSize[17] - 3);
                    objectState[29] = randomBelow(boardSize[16] - 3);
                    objectState[30] = randomBelow(boardSize[17] - 3);
                    // A zero-length path is rejected because the stepping code divides by dx or
                    // dy. With start and end different, the longer-axis delta is never zero.
                    // forceMove stays set in that case, so a forced move retries on the next call.
                    if (objectState[27] != objectState[29] || objectState[28] != objectState[30]) {
                        if (settings[2] == 0) {
                            Renderer.alert(50);
                        }
                        objectState[26] = 1;
                        forceMove = false;
                        focusCol = objectState[31];
                        focusRow = objectState[32];
                        drawMarker(objectState[31], objectState[32], 3, 3);
                    }
                }
            }
        }
        // Only one moving event runs at a time. This one waits on objectState[26] and
        // objectState[41], and the next waits on objectState[26] and objectState[33].
        if (((animate && bonuses[0] % 2 == 0) || forceRetarget) && objectState[26] == -1 && objectState[41] == -1) {
            if (objectState[33] > 0) {
                if (--objectState[33] == 0) {
                    // When the countdown ends, objectState[34] switches from step counter to end
                    // time. It is then used below as a cooldown of more than 360 before another
                    // sweep.
                    objectState[34] = objectState[5];
                }
                else {
                    boolean turn = false;
                    // States 0 and 1 lower and raise objectState[36], and 2 and 3 do the same for
                    // objectState[35]. They turn after 10 steps or at an edge. States 4 and 5 are
                    // pauses entered from 1 and 3, and states 6 to 13 map back to 0 to 3.
                    if (objectState[37] <= 3 && ++objectState[34] >= 10) {
                        turn = true;
                    }
                    switch (objectState[37]) {
                        case 0: {
                            if (objectState[36] > 0) {
                                --objectState[36];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 1: {
                            // With room for 4 more rows, a due turn becomes a pause in state 4
                            // instead. After 4 counts it returns to 1 and turns.
                            if (turn && objectState[36] + 4 <= boardSize[17] - 1) {
                                objectState[37] = 4;
                                objectState[34] = 0;
                                turn = false;
                                break;
                            }
                            // This keeps objectState[36] at most boardSize[17] - 3, so the 2x2
                            // marker stays on the board.
                            if (objectState[36] < boardSize[17] - 2 - 1) {
                                ++objectState[36];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 2: {
                            if (objectState[35] > 0) {
                                --objectState[35];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 3: {
                            if (turn && objectState[35] + 4 <= boardSize[16] - 1) {
                                objectState[37] = 5;
                                objectState[34] = 0;
                                turn = false;
                                break;
                            }
                            if (objectState[35] < boardSize[16] - 2 - 1) {
                                ++objectState[35];
                                break;
                            }
                            turn = true;
                            break;
                        }
                        case 4:
                        case 5: {
                            if (++objectState[34] >= 4) {
                                objectState[37] = ((objectState[37] == 4) ? 1 : 3);
                                turn = true;
                                break;
                            }
                            if (objectState[34] == 3) {
                                // On the third pause count, a 1x1 marker is drawn 4 cells ahead
                                // along the paused axis.
                                drawMarker(objectState[35] + ((objectState[37] == 5) ? 4 : 0), objectState[36] + ((objectState[37] == 4) ? 4 : 0), 1, 1);
                                break;
                            }
                            break;
                        }
                        case 6:
                        case 8: {
                            objectState[37] = 2;
                            break;
                        }
                        case 7:
                        case 9: {
                            objectState[37] = 3;
                            break;
                        }
                        case 10:
                        case 12: {
                            objectState[37] = 0;
                            break;
                        }
                        case 11:
                        case 13: {
                            objectState[37] = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    if (turn) {
                        objectState[37] = nextStep(objectState[37]);
                        objectState[34] = 0;
                    }
                    drawMarker(objectState[35], objectState[36], 2, 2);
                }
            }
            else if ((settings[4] == 0 && randomBelow(2) == 0 && objectState[5] - objectState[34] > 360) || forceRetarget) {
                int found = 0;
                if (!forceRetarget) {
                    for (int row = bonuses[29] - 1; row >= 0; --row) {
                        for (int col = bonuses[28] - 1; col >= 0; --col) {
                            if (tileValueScore(col, row) >= 8 && ++found >= 10) {
                                // Setting row to -1 and breaking leaves both loops once 10 tiles
                                // are found.
                                row = -1;
                                break;
                            }
                        }
                    }
                }
                else {
                    found = 10;
                }
                // Once gameOver is true, found is pinned below 10, so no further sweep starts,
                // forced or not. forceRetarget then stays set.
                if (gameOver) {
                    found = 9;
                }
                if (found >= 10) {
                    if (settings[2] == 0) {
                        Renderer.alert(50);
                    }
                    // The sweep lasts 40 steps, and the start leaves room for the 2x2 marker.
                    objectState[33] = 40;
                    objectState[34] = 0;
                    forceRetarget = false;
                    focusCol = (objectState[35] = randomBelow(boardSize[16] - 2));
                    focusRow = (objectState[36] = randomBelow(boardSize[17] - 2));
                    objectState[37] = randomBelow(4);
                    drawMarker(objectState[35], objectState[36], 2, 2);
                    gameOver = true;
                }
            }
        }
        if (((animate && bonuses[0] % 2 == 0) || forceSpawn) && objectState[26] == -1 && objectState[33] == 0) {
            if (objectState[41] != -1) {
                boolean turn = false;
                ++objectState[38];
                if (objectState[41] != 4) {
                    // The event ends after 64 counts and pauses in state 4 at every eighth count.
                    if (objectState[38] >= 64) {
                        objectState[41] = -1;
                    }
                    else if (objectState[38] % 8 == 0) {
                        objectState[41] = 4;
                    }
                }
                if (objectState[41] == 0) {
                    if (objectState[40] > 0) {
                        --objectState[40];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (objectState[41] == 1) {
                    // objectState[40] stays at most boardSize[17] - 2, and objectState[39] at most
                    // boardSize[16] - 2.
                    if (objectState[40] < boardSize[17] - 1 - 1) {
                        ++objectState[40];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (objectState[41] == 2) {
                    if (objectState[39] > 0) {
                        --objectState[39];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (objectState[41] == 3) {
                    if (objectState[39] < boardSize[16] - 1 - 1) {
                        ++objectState[39];
                    }
                    else {
                        turn = true;
                    }
                }
                else if (objectState[41] == 4) {
                    if (objectState[38] % 8 == 1) {
                        drawMarker(objectState[39], objectState[40], 1, 1);
                    }
                    else if (objectState[38] % 8 >= 2) {
                        // A pause takes three calls and gives two counts back, so only the
                        // entering call counts toward the 64 limit. The new direction is random
                        // and may repeat the old one.
                        objectState[38] -= 2;
                        turn = true;
                    }
                }
                if (turn) {
                    objectState[41] = randomBelow(4);
                }
            }
            else {
                // The chance in percent is boardSize[15] over the whole turns since settings[7],
                // with a divisor of at least 1. For example, 50 over 5 gives 10%.
                final boolean triggered = settings[4] == 0 && monthFromTime(objectState[5]) == 6 && monthFromTime(elapsedMinutes) != monthFromTime(objectState[5]) && randomBelow(100) < boardSize[15] / Math.max(1, wholeTurns(objectState[5] - settings[7]));
                if (triggered || forceSpawn) {
                    if (settings[2] == 0) {
                        Renderer.alert(50);
                    }
                    focusCol = (objectState[39] = randomBelow(boardSize[16] - 1));
                    focusRow = (objectState[40] = randomBelow(boardSize[17] - 1));
                    objectState[41] = randomBelow(4);
                    objectState[38] = 0;
                    forceSpawn = false;
                }
            }
        }
        // Last row done: publish this pass's totals
        if (++bonuses[0] > boardSize[17] - 1) {
            System.arraycopy(actionTally, 0, actionCounts, 0, 60);
            // objectState[17..19] only grow in animated calls, so they are published only then. A
            // non-animated pass keeps the previous values.
            if (animate) {
                objectState[14] = objectState[17];
                objectState[15] = objectState[18];
                objectState[16] = objectState[19];
                objectState[6] = objectState[14] + objectState[15] + objectState[16];
            }
            // Each working total moves into the field just before it, which the checks in later
            // passes read.
            bonuses[1] = bonuses[2];
            bonuses[5] = bonuses[6];
            bonuses[7] = bonuses[8];
            bonuses[9] = bonuses[10];
            bonuses[11] = bonuses[12];
            bonuses[14] = bonuses[15];
            bonuses[17] = bonuses[18];
            bonuses[20] = bonuses[21];
            bonuses[22] = bonuses[23];
            for (int row = bonuses[29] - 1; row >= 0; --row) {
                System.arraycopy(influenceA[row], 0, frameData[row], 0, 10);
                System.arraycopy(influenceB[row], 0, maskC[row], 0, 10);
                System.arraycopy(maskF[row], 0, tileData[row], 0, 10);
                System.arraycopy(shadowB[row], 0, density[row], 0, 10);
                System.arraycopy(blocks[row], 0, edgeA[row], 0, 10);
            }
            shuffleBucketFlags();
            if (actionCounts[34] + actionCounts[35] >= actionCounts[33]) {
                if (objectState[23] < 10) {
                    ++objectState[23];
                }
            }
            else if (objectState[23] > -10) {
                --objectState[23];
            }
            // Both trends fall when objectState[15] + objectState[16] exceeds objectState[14].
            // Otherwise each rises when its own share is at least the other, so equal shares raise
            // both.
            if (objectState[15] + objectState[16] > objectState[14]) {
                if (objectState[24] > -10) {
                    --objectState[24];
                }
            }
            else if (objectState[16] >= objectState[15] && objectState[24] < 10) {
                ++objectState[24];
            }
            if (objectState[15] + objectState[16] > objectState[14]) {
                if (objectState[25] > -10) {
                    --objectState[25];
                }
            }
            else if (objectState[15] >= objectState[16] && objectState[25] < 10) {
                ++objectState[25];
            }
            bonuses[0] = 0;
        }
        if (animate) {
            if (focusCol >= 0) {
                objectState[2] = focusCol;
                objectState[3] = focusRow;
                updateView();
            }
            // The time here is lastTickTime2, not a fresh clock reading, so the one-second step
            // follows that field.
            final long now = lastTickTime2;
            // If the stored time is ahead of now, restart from 0 so the next check fires at once.
            if (now < lastTickTime) {
                lastTickTime = 0L;
            }
            if (now - lastTickTime >= 1000L) {
                lastTickTime = now;
                if (++animFrame >= 2) {
                    animFrame = 0;
                }
                if (++animPhase >= 3) {
                    animPhase = 0;
                }
                renderScreen(47);
            }
            else if (bonuses[0] == 0 || turnCounter == 0 || focusCol >= 0) {
                renderScreen(47);
            }
            else if (bonuses[0] % 6 == 0) {
                renderScreen(41);
            }
        }
    }

}
