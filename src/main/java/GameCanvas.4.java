import javax.microedition.lcdui.Image;

/**
 * All state is static. Painting also writes shared fields, such as cursorPos, downHeld, fireHeld,
 * infoShown, cursor and charBuffer.
 */
public final class GameCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable {

    // ── Fonts ────────────────────────────────────────────────────────────
    private static GameState gameStateA;
    private static GameState highlightFont;           // font for highlighted list items

    // ── Soft-key labels ──────────────────────────────────────────────────
    private static String hintText;                   // left soft-key label
    private static String statusText;                 // right soft-key label

    private static int cursorPos = 0;
    public  static int screenState = 0;
    public  static int lastScreen = -1;
    private static int[] settings;
    private static int[] extraSettings;
    private static int[] colBuffer;
    private static int[] unitTypes;
    private static int[] boardSize;
    private static String cityName;
    private static char[] charBuffer;
    private static int gameState;
    private static String hintText2;
    public  static boolean isRunning = false;
    private static int counter = -1;
    private static int focusSlot = 0;
    private static int[] objectState;
    private static int[] bonuses;
    private static byte[][] cellKinds;
    private static int[][] cellValues;
    private static int[] choices;
    private static String detailText;
    private static int[] currentList;
    private static String[] itemNames;
    /**
     * Four entries, one per row of the upgrade popup.
     */
    private static int[] pairBuffer = new int[4];
    private static int[] pairBuffer2 = new int[4];
    private static short[] actionCounts;
    private static int selectedItem;
    private static int frame = 0;
    private static int gridOffset = 0;
    private static int lastTick = 0;
    private static int listOffset = 0;
    private static int cursor;                        // highlighted item index
    private static int cursor2;                       // first visible list row
    private static int cursorX;                       // vertical scroll offset of text pages
    private static int pendingIndex = -1;
    private static int cursorMargin;
    private static boolean dirtyFlag;
    private static boolean needsRepaint;
    private static String statusText2 = "";
    private static int progressDone = 0;              // loading steps done
    /**
     * Divisor of the loading bar width; it must not be 0.
     */
    private static int progressTotal = 40;            // loading steps in total
    private static Image backBuffer;
    private static Image cursorImage;
    public  static Image loadingImage;                // splash image from /loading.png
    private static String lastMessage;
    private static boolean fastMove;
    private static boolean autoMode;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static GameSceneState renderer;
    /**
     * Indexes up to 279 are read during painting.
     */
    private static final String[] strings = new String[280];
    private static boolean infoShown;
    private static boolean confirmed;
    private static boolean fullScreen;
    private static boolean hasItemB;
    private static boolean hasMoreItems;
    private static String altText;
    private static int gameMode;
    private static int popupType = 0;
    private static int popupIndex = 0;
    private static int currentStep = 1;
    private static String currentKey = null;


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
        GameSceneState gfx = renderer;
        String label = null;          // text for the info popup
        // Text measuring in cases 3 and 13 uses the font that was active when this method was
        // entered, not gameStateA.
        GameState font = gfx.activeFont; // font active before this call, used for text measuring
        gfx.activeFont = gameStateA;

        switch (screenState) {
            case 0: // loading screen
                gfx.setColor(0);
                gfx.setClip(0, 0, 240, 320);
                gfx.fillRect(0, 0, 240, 320);
                if (lastScreen != -1) {
                    try {
                        loadingImage = Image.createImage("/loading.png");
                        // Centres the image on x 120. Example: a width of 100 draws at x 70. If
                        // loading fails, the exception is swallowed and the bar is still drawn.
                        gfx.drawImage(loadingImage, 120 - (loadingImage.getWidth() >> 1), 104);
                    } catch (Exception ex) {
                    }
                    gfx.setColor(13421772);
                    gfx.drawRect(18, 136, 204, 24);
                    gfx.setColor(16776960);
                    // The multiplication comes before the division to keep precision. Example: 3
                    // of 40 steps gives 600 / 40 = 15 px. A progressTotal of 0 would throw
                    // ArithmeticException.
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
                // A non-empty statusText2 replaces the whole panel content.
                if (statusText2.length() > 0) {
                    gfx.drawString(statusText2, 120, 197, 12);
                } else if (screenState != 6) {
                    // States 12, 15, 20 to 26 and 31 show itemNames[0] as one text page scrolled
                    // by cursorX. The other states here show a list. The same state set is tested
                    // at 681.
                    if ((screenState < 20 || screenState > 26) && screenState != 15 && screenState != 31 && screenState != 12) {
                        if (screenState == 3) {
                            // The detail text is wrapped to 220 px with the entry font.
                            gfx.drawString(new String(font.wrapText(detailText, 220)), 120, 197, 12);
                            gfx.restoreClip();
                        } else {
                            int itemCount = currentList.length;
                            int menuY;
                            // Short lists are centred vertically. Example: 5 items leave 3 empty
                            // 20 px rows, so the list moves down 30 px.
                            if (itemCount < 8) {
                                menuY = (8 - itemCount) * 10;
                            } else {
                                menuY = 0;
                            }
                            gfx.setClip(0, 114, 240, 194);
                            // One extra row is drawn on each side of the 8-row window; the clip
                            // hides whatever falls outside it.
                            int endIdx = Math.min(itemCount, cursor2 + 8 + 1);
                            for (int i = Math.max(0, cursor2 - 1); i < endIdx; i++) {
                                if (i == cursor) {
                                    // On screen 2, drawing the highlighted row also records
                                    // cursorPos and the two flags shown as icons in the soft-key
                                    // bar. fireHeld tests bit cursor of settings[10]; cursor 3
                                    // tests 8.
                                    if (screenState == 2) {
                                        cursorPos = cursor;
                                        downHeld = hasSlotKind(choices[cursor]);
                                        fireHeld = (settings[10] & 1 << cursor) != 0;
                                    }
                                    // The highlight font applies to the cursor row only and is
                                    // reset after every row.
                                    gfx.activeFont = highlightFont;
                                }
                                gfx.drawString(itemNames[i], 120, 114 + (i - cursor2) * 20 + menuY, 4);
                                gfx.activeFont = gameStateA;

                            }
                            gfx.restoreClip();
                        }
                    } else {
                        gfx.setClip(19, 114, 240, 194);
                        gfx.drawText(itemNames[0], 19, 114 + cursorX);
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

            // Screen 7 clears both flags on every call, then shares the drawing of 8 to 11.
            case 7: // main map view
                infoShown = false;
                confirmed = false;
                // falls through
            case 8: // tool panel
            case 9: // item list of a tool group
            case 10:
            case 11:
                // 0x20 alone also blits, because either bit of 0x30 enters. 0x20 repaints the back
                // buffer first.
                if ((flags & 0x30) != 0) {
                    if ((flags & 0x20) != 0) {
                        paintMap();
                    }
                    gfx.drawImage(backBuffer, 0, 72);
                    if (screenState == 7) {
                        int terrMoveCost = getMoveCost(selectedItem);
                        // objectState[2] and [3] are the cursor column and row (they index
                        // cellKinds[row][col]). Screen x uses their difference and y their sum.
                        // Example: col 5, row 3, view 0/0, boardSize[17] 10, size 1 gives x 11
                        // (165 px) and y 8 (72 + 56 = 128 px).
                        int cursorTileX = objectState[2] - objectState[3] - objectState[0] + boardSize[17] - terrMoveCost;
                        int cursorTileY = objectState[2] + objectState[3] - objectState[1];
                        // The cursor region grows with the value from getMoveCost: size 2 takes a
                        // 60 by 28 region.
                        gfx.drawRegion(getImage(20), 0 + cursorTileX * 15, 72 + cursorTileY * 7 - 0, 0, getSizeForLevel(terrMoveCost), terrMoveCost * 30, terrMoveCost * 14);
                        if (autoMode) {
                            byte kind = cellKinds[objectState[3]][objectState[2]];
                            int value = cellValues[objectState[3]][objectState[2]];
                            // Kind 32 redirects to another cell, whose row and column are packed
                            // in this value (secondByte, unsignedLow). That cell's kind and value
                            // are used, with one level of redirection only.
                            if (kind == 32) {
                                kind = cellKinds[secondByte(value)][unsignedLow(value)];
                                value = cellValues[secondByte(value)][unsignedLow(value)];
                            }
                            label = strings[GameConstants.unitKinds[kind]];
                            if (kind == 50 || kind == 51 || kind == 46) {
                                int destroyCost = 10;
                                if (kind == 50) {
                                    destroyCost = 50;
                                } else if (kind == 51) {
                                    destroyCost = 100;
                                }
                                label = new StringBuffer().append(label).append(strings[247]).append(Integer.toString(destroyCost)).append(strings[249]).toString();
                            }
                            // Kinds 54 and up pack two slots in the value, read by
                            // nibbleAt8/sixBitsAt12 and nibbleAt18/sixBitsAt22. A slot whose count
                            // is zero adds nothing.
                            if (kind >= 54) {
                                String cargoStr = "";
                                for (int c = 0; c < 2; c++) {
                                    int pDelay;
                                    if ((pDelay = c == 0 ? nibbleAt8(value) : nibbleAt18(value)) != 0) {
                                        int cargoUnit = c == 0 ? sixBitsAt12(value) : sixBitsAt22(value);
                                        cargoStr = new StringBuffer().append(cargoStr).append(buildMenuLabel(pDelay, cargoUnit)).toString();
                                    }
                                }
                                // This is a reference comparison. It is true only when nothing was
                                // appended, because the untouched variable still holds the same
                                // interned literal; any appended result is a new object.
                                if (cargoStr == "") {
                                    cargoStr = strings[246];
                                }
                                label = new StringBuffer().append(label).append(cargoStr).toString();
                            }
                        }
                        if (fastMove) {
                            int btnY;
                            if (autoMode) {
                                // A cursor row sum under 16 puts the button at y 72; otherwise it
                                // goes to 262.
                                boolean inLowerHalf = screenState == 7 && objectState[2] + objectState[3] - objectState[1] < 16;
                                btnY = (inLowerHalf) ? 72 : 262;
                            } else {
                                btnY = 262;
                            }
                            gfx.drawImage(getImage(4), 208, btnY);
                        }
                    }
                }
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
                    // The modulo keeps at most four digits. Example: 12345 shows as 2345.
                    drawNumber(gfx, 79, 0, wholeTurns(objectState[5]) % 10000);
                    drawNumber(gfx, 115, 0, monthFromTime((long) objectState[5]));
                    drawNumber(gfx, 226, 0, objectState[6]);
                    drawNumber(gfx, 226, 24, objectState[7]);
                    gfx.setColor(16711680);
                    // Positive values grow upward, ending at y 16; 10 fills it from y 6. Negative
                    // values grow downward from y 32. Example: -3 covers y 32 to 35. The same rule
                    // applies to [24] and [25].
                    if (objectState[23] > 0) {
                        gfx.fillRect(8, 6 + (10 - objectState[23]), 4, objectState[23]);
                    } else if (objectState[23] < 0) {
                        gfx.fillRect(8, 32, 4, -objectState[23]);
                    }
                    gfx.setColor(255);
                    if (objectState[24] > 0) {
                        gfx.fillRect(18, 6 + (10 - objectState[24]), 4, objectState[24]);
                    } else if (objectState[24] < 0) {
                        gfx.fillRect(18, 32, 4, -objectState[24]);
                    }
                    gfx.setColor(16776960);
                    if (objectState[25] > 0) {
                        gfx.fillRect(28, 6 + (10 - objectState[25]), 4, objectState[25]);
                    } else if (objectState[25] < 0) {
                        gfx.fillRect(28, 32, 4, -objectState[25]);
                    }
                    if (autoMode) {
                        gfx.drawRegion(getImage(0), 0, 51, 105, 84, 21, 21);
                    } else {
                        int slotKind;
                        if ((slotKind = selectedItem) >= 40) {
                            slotKind = getSlotC(slotKind - 40);
                        }
                        // Unavailable items take the same region from image 1 instead of image 0.
                        if (isUnavailable(selectedItem)) {
                            gfx.drawRegion(getImage(1), 0, 51, getSlotY(slotKind), getSlotX(slotKind), 21, 21);
                        } else {
                            gfx.drawRegion(getImage(0), 0, 51, getSlotY(slotKind), getSlotX(slotKind), 21, 21);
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
                    if (screenState == 11 && strings[GameConstants.menuIds[lastTick + listOffset]] != null) {
                        if (currentList.equals(GameConstants.shopItems)) {
                            String menuLabel = strings[GameConstants.menuIds[lastTick + listOffset]];
                            gfx.drawString(menuLabel, 24, 50, 0);
                            // The appended message is placed 11 px per label character. Example: a
                            // 6-character label puts it at x = 24 + 66 = 90.
                            gfx.drawText(lastMessage, 24 + 11 * menuLabel.length(), 50);
                        } else {
                            if (fullScreen || hasItemB) {
                                gfx.drawString(altText, 24, 50, 0);
                            } else if (gameMode == 2) {
                                gfx.drawString(strings[GameConstants.altMenuIds[lastTick + listOffset]], 24, 50, 0);
                            } else {
                                gfx.drawString(strings[GameConstants.menuIds[lastTick + listOffset]], 24, 50, 0);
                            }
                        }
                        infoShown = true;
                    } else if (screenState == 9 && strings[GameConstants.actionLabelIds[frame + gridOffset]] != null) {
                        gfx.drawString(strings[GameConstants.actionLabelIds[frame + gridOffset]], 24, 50, 0);
                        infoShown = true;
                    } else if (!infoShown && hintText2 != null) {
                        gfx.drawText(hintText2, 21 + focusSlot, 50);
                    } else {
                        infoShown = false;
                    }
                    gfx.restoreClip();
                }
                if ((flags & 4) != 0) {
                    switch (screenState) {
                        case 8:
                            // Groups with a single target show it greyed when unavailable and
                            // framed when selected. Groups with several targets always draw plain.
                            for (int i = 0; i < 8; i++) {
                                if (GameConstants.actionTargets[i].length == 1) {
                                    if (isUnavailable(GameConstants.actionTargets[i][0])) {
                                        gfx.drawRegion(getImage(1), 0, 72 + 21 * i, 0, 21 * i, 21, 21);
                                    } else if (GameConstants.actionTargets[i][0] == selectedItem) {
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
                            gfx.drawRegion(getImage(20), 0, 72 + frame * 21, 60, 0, 21, 21);
                            label = strings[GameConstants.actionLabelIds[frame + gridOffset]];
                            // The '|' makes the cost the second line of the popup (see 567). Group
                            // 7 gets no cost.
                            if (GameConstants.actionTargets[frame + gridOffset].length == 1 && frame + gridOffset != 7) {
                                label = new StringBuffer().append(label).append("|$").append(GameConstants.actionCosts[GameConstants.actionTargets[frame + gridOffset][0]]).toString();

                            }
                            break;
                        case 9: {
                            int itemId;
                            // Integer division, then a shift, gives the first index of the 8-item
                            // page. Example: cursor 13 gives 8.
                            int pageBase = cursor / 8 << 3;
                            for (int i = 0; i < 8; i++) {
                                // Rows past the end of the list show the icon of slot 28.
                                if (pageBase >= currentList.length) {
                                    gfx.drawRegion(getImage(0), 0, 72 + 21 * i, getSlotY(28), getSlotX(28), 21, 21);

                                } else {
                                    itemId = currentList[pageBase];
                                    // Ids 40 and up are slots (id - 40) and share icon 22. The
                                    // same rule appears for selectedItem at 324 and for labels at
                                    // 424.
                                    if (itemId >= 40) {
                                        itemId = 22;
                                    }
                                    if (isUnavailable(currentList[pageBase])) {
                                        gfx.drawRegion(getImage(1), 0, 72 + 21 * i, getSlotY(itemId), getSlotX(itemId), 21, 21);
                                    } else {
                                        gfx.drawRegion(getImage(0), 0, 72 + 21 * i, getSlotY(itemId), getSlotX(itemId), 21, 21);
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
                                itemId = currentList[cursor + cursor2];
                                if (itemId < 22) {
                                    // Ids under 22 take their name through itemKinds and then
                                    // unitKinds, and their cost from actionCosts.
                                    label = new StringBuffer().append(strings[GameConstants.unitKinds[GameConstants.itemKinds[itemId]]]).append("|$").append(Integer.toString(GameConstants.actionCosts[itemId])).toString();

                                } else if (itemId >= 40) {
                                    int slot = itemId - 40;
                                    label = new StringBuffer().append(strings[unitTypes[slot]]).append("|$").append(Integer.toString(getSlotB(slot))).toString();

                                    String weaponStr = "";
                                    for (int w = 0; w < 2; w++) {
                                        int ammo;
                                        if ((ammo = w == 0 ? getSlotE(slot) : getSlotG(slot)) != 0) {
                                            int wType = w == 0 ? getSlotF(slot) : getSlotH(slot);
                                            weaponStr = new StringBuffer().append(weaponStr).append(buildMenuLabel(ammo, wType)).toString();

                                        }
                                    }
                                    // Reference comparison as above: it holds only when neither
                                    // slot added text, so the fallback string is then used.
                                    if (weaponStr == "") {
                                        weaponStr = strings[246];

                                    }
                                    label = new StringBuffer().append(label).append(weaponStr).toString();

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
                            gfx.activeFont = gameStateA;
                            // One 21 by 168 region covers all 8 menu rows of 21 px.
                            gfx.drawRegion(getImage(0), 0, 72, 105, 0, 21, 168);
                            gfx.drawRegion(getImage(20), 0, 72 + lastTick * 21, 60, 0, 21, 21);
                            if (screenState == 10) {
                                if (lastTick == 1 && gameMode == 2) {
                                    label = strings[GameConstants.altMenuIds[lastTick + listOffset]];
                                } else {
                                    label = strings[GameConstants.menuIds[lastTick + listOffset]];
                                }
                            } else {
                                // Arrays do not override equals, so these tests match only when
                                // currentList is the very same array object as the GameConstants
                                // list.
                                if (currentList.equals(GameConstants.shopItems)) {
                                    popupW = 130;
                                    popupH = 120;
                                } else {
                                    popupW = 218;
                                    // At most 7 rows of 20 px are shown. Example: 10 names with
                                    // cursor2 at 5 give 5 rows, 100 px. The upgrade list adds 60
                                    // px for its summary line.
                                    popupH = Math.min(itemNames.length - cursor2, 7) * 20;
                                    if (currentList.equals(GameConstants.upgradeItems)) {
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
                                if (currentList.equals(GameConstants.upgradeItems)) {
                                    for (int i = 0; i < 4; i++) {
                                        gfx.drawText(itemNames[i], 25, 76 + i * 20);
                                        gfx.drawText(Integer.toString(pairBuffer[i]), 97, 76 + i * 20);
                                        gfx.drawString(new StringBuffer().append(Integer.toString(pairBuffer2[i])).append("%").toString(), 236, 76 + i * 20, 2);
                                    }
                                    // The Math.max keeps the divisor at least 1, and the result is
                                    // capped at 100. Example: 30 of 40 gives 75%.
                                    gfx.drawText(new StringBuffer().append(strings[247]).append("|  ").append(Integer.toString(bonuses[11])).append(strings[249]).append(strings[248]).append(Integer.toString(Math.min(100, bonuses[1] * 100 / Math.max(1, bonuses[11])))).append("%").toString(), 25, 136);
                                } else {
                                    gfx.setClip(21, 74, 218, popupH + 4);
                                    for (int i = Math.max(0, cursor2); i < itemNames.length; i++) {
                                        gfx.drawText(itemNames[i], 25, 76 + (i - cursor2 + getMatchingIndex()) * 20 + cursorX);
                                    }
                                    gfx.restoreClip();
                                }
                                if (hasMoreItems) {
                                    gfx.activeFont = highlightFont;
                                    // A cursor beyond the names is reset to 0 here, during
                                    // painting.
                                    if (cursor >= itemNames.length) {
                                        cursor = 0;
                                    }
                                    gfx.drawText(itemNames[cursor], 25, 76 + (cursor - cursor2 + getMatchingIndex()) * 20);
                                    gfx.activeFont = gameStateA;

                                }
                                if (currentList.equals(GameConstants.defenseItems)) {
                                    for (int i = 0; i < 4; i++) {
                                        // The percentage is highlighted only while dirtyFlag is
                                        // set.
                                        if (i == cursor && dirtyFlag) {
                                            gfx.activeFont = highlightFont;
                                        }
                                        gfx.drawString(new StringBuffer().append(Integer.toString(objectState[i + 9])).append("%").toString(), 236, 76 + i * 20, 2);
                                        gfx.activeFont = gameStateA;
                                    }
                                } else if (currentList.equals(GameConstants.shopItems)) {
                                    gfx.drawImage(cursorImage, 25, 76);
                                    gfx.setColor(0);
                                    // Each cell moves the marker 2 px, offset by 60 -
                                    // boardSize[16]. Example: boardSize[16] 40 and column 5 give x
                                    // = 25 + 20 + 10 = 55. The four arms leave the 2 by 2 centre
                                    // empty.
                                    int mapX = 25 + (60 - boardSize[16]) / 1 + (objectState[2] << 1);
                                    int mapY = 76 + (60 - boardSize[16]) / 1 + (objectState[3] << 1);
                                    gfx.fillRect(mapX - 4, mapY, 4, 2);
                                    gfx.fillRect(mapX + 2, mapY, 4, 2);
                                    gfx.fillRect(mapX, mapY - 4, 2, 4);
                                    gfx.fillRect(mapX, mapY + 2, 2, 4);
                                }
                            }
                            gfx.activeFont = gameStateA;
                            break;

                        default:
                            break;

                    }
                }
                if ((flags & 8) != 0 && (label != null || (popupType != 0 && screenState == 7))) {
                    int popupY;
                    int popupH;
                    // Types 1, 3, 4 and 5 wrap their text to 211 px and size the box to the text
                    // height plus 8. popupIndex selects the building string for types 3 and 4.
                    if (popupType == 1) {
                        currentKey = new String(gameStateA.wrapText(strings[262],211));
                        popupH = gameStateA.textHeight(gameStateA.wrapText(strings[262],211)) + 8;
                        popupY = 72;
                    } else if (popupType == 3) {
                        currentKey = new String(gameStateA.wrapText(strings[GameConstants.buildingIds[popupIndex]],211));
                        popupH = gameStateA.textHeight(gameStateA.wrapText(strings[GameConstants.buildingIds[popupIndex]],211)) + 8;
                        popupY = 72;
                    } else if (popupType == 4) {
                        currentKey = new String(gameStateA.wrapText(strings[GameConstants.buildingAltIds[popupIndex]],211));
                        popupH = gameStateA.textHeight(gameStateA.wrapText(strings[GameConstants.buildingAltIds[popupIndex]],211)) + 8;
                        popupY = 72;
                    } else if (popupType == 5) {
                        currentKey = new String(gameStateA.wrapText(strings[279],211));
                        popupH = gameStateA.textHeight(gameStateA.wrapText(strings[279],211)) + 8;
                        popupY = 72;
                    } else {
                        // A cursor row sum under 16 puts the popup at y 168; otherwise it goes to
                        // 72. The popup is 128 px tall.
                        boolean inLowerHalf = screenState == 7 && objectState[2] + objectState[3] - objectState[1] < 16;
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
                    if (popupType != 0 && screenState == 7) {
                        gfx.drawText(currentKey, 25, 76);
                    } else {
                        // the label splits into two lines at '|' or else where it no longer fits
                        int wrapStart;
                        // 124 is the code of '|'. Text before it is line one and text after it is
                        // line two. Without a '|', lineBreak picks the split at 210 px. Only two
                        // lines are drawn, so anything past the second line's width is not
                        // wrapped.
                        if ((wrapStart = label.indexOf(124)) >= 0) {
                            lineSplit = wrapStart + 1;
                        } else {
                            wrapStart = lineSplit = gameStateA.lineBreak(label, 0, label.length(), 210);
                        }
                        gfx.drawText(label.substring(0, wrapStart), 25, 4 + popupY);
                        gfx.drawText(label.substring(lineSplit, label.length()), 25, 24 + popupY);
                    }
                    if (screenState != 8 && (screenState != 9 || frame + gridOffset == 7)) {
                        if (screenState == 9 && frame + gridOffset == 7) {
                            int itemIdx;
                            if (!isUnavailable(itemIdx = currentList[cursor + cursor2])) {
                                if (itemIdx >= 40) {
                                    // itemIdx becomes the slot index here, and the later getSlot
                                    // calls use that index.
                                    if (getSlotD(itemIdx -= 40) == 0) {
                                        gfx.drawText(strings[225], 25, 84 + popupY);
                                    } else if (getSlotD(itemIdx) == 1) {
                                        gfx.drawText(strings[224], 25, 84 + popupY);
                                    }
                                }
                            } else if (isUnavailable(itemIdx) && itemIdx >= 40) {
                                if (getSlotD(itemIdx -= 40) == 0) {
                                    gfx.drawText(strings[225], 25, 84 + popupY);
                                } else if (getSlotD(itemIdx) == 1) {
                                    gfx.drawText(strings[224], 25, 84 + popupY);
                                }
                                if (getSlotD(itemIdx) == 1 && boardSize[0] == getSlotJ(itemIdx)) {
                                    gfx.drawText(strings[220], 25, 104 + popupY);
                                } else if (objectState[7] < getSlotB(itemIdx)) {
                                    gfx.drawText(strings[218], 25, 104 + popupY);
                                }
                            }
                        }
                    } else {
                        int actionIdx;
                        // Id 22 never gets a reason line.
                        if (isUnavailable(actionIdx = GameConstants.actionTargets[frame + gridOffset][cursor + cursor2]) && actionIdx != 22) {
                            // strings[217] is shown when objectState[13] is below getBonus, or in
                            // game mode 2 for single targets and on screen 9. Otherwise
                            // strings[218] is shown when objectState[7] is below the cost.
                            if (objectState[13] < getBonus(actionIdx) || (gameMode == 2 && GameConstants.actionTargets[frame + gridOffset].length == 1) || (gameMode == 2 && screenState == 9)) {
                                gfx.drawText(strings[217], 25, 104 + popupY);
                            } else if (objectState[7] < GameConstants.actionCosts[actionIdx]) {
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
                // A break index at or past the end means the text fits on one line at 240 px. It
                // is centred in the 294 px above the soft-key bar; with a line height of 16 it
                // starts at y 139.
                if ((lineSplit = font.lineBreak(statusText2, 0, statusText2.length(), 240)) >= statusText2.length()) {
                    // fits on one line, center it
                    int textW = font.textWidth(statusText2);
                    int startX = (240 - textW) / 2;
                    int startY = (294 - font.lineHeight) / 2;
                    gfx.drawText(statusText2, startX, startY);
                } else {
                    // text wraps: center two lines vertically
                    final int totalH = font.lineHeight << 1;
                    final int startY = (294 - totalH) / 2;
                    gfx.drawText(statusText2.substring(0, lineSplit), 0, startY);
                    gfx.drawText(statusText2.substring(lineSplit, statusText2.length()), 0, startY + font.lineHeight);
                }
            }
            break;

            case 17: // black page with an image and a text at the bottom
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                gfx.drawImage(getImage(28), 49, 117);
                charBuffer = gameStateA.wrapText(strings[256], 240);
                cityName = new String(charBuffer);
                cursorMargin = gameStateA.textHeight(charBuffer);
                gfx.drawString(cityName, 120, 320 - cursorMargin - 8, 12);
                break;

            case 18: // black page with two images and a text at the bottom
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                gfx.drawImage(getImage(21), 0, 0);
                gfx.drawImage(getImage(28), 0, 100);
                charBuffer = gameStateA.wrapText(strings[257], 240);
                cityName = new String(charBuffer);
                cursorMargin = gameStateA.textHeight(charBuffer);
                // A black strip goes behind the text. The help image sits 6 px above that strip.
                gfx.fillRect(0, 320 - cursorMargin - 8 - 4, 240, cursorMargin + 4);
                gfx.drawString(cityName, 120, 320 - cursorMargin - 8, 4);
                if (Sim.helpEnabled) {
                    gfx.drawImage(getImage(29), 2, 320 - cursorMargin - 8 - getImage(29).getHeight() - 6);
                }
                break;

            default:
                break;
        }
        // The bar is 26 px high from y 294. The clip is then limited to the area above it.
        if (screenState != 17 && screenState != 18 && screenState != 0) { // soft-key bar, not on intro and loading screens
            gfx.translate(0, 0);
            gfx.setClip(0, 0, 240, 320);
            gfx.activeFont = gameStateA;
            gfx.setColor(16777215);
            gfx.drawRect(0, 294, 240, 26);
            gfx.setColor(198);
            gfx.fillRect(0, 295, 240, 26);
            gfx.drawString(hintText, 2, 298, 0);
            gfx.drawString(statusText, 238, 298, 2);
            gfx.setClip(0, 0, 240, 294);
        }
        // scroll arrows and markers in the soft-key bar
        if ((screenState < 20 || screenState > 26) && screenState != 15 && screenState != 31 && screenState != 12) {
            if (screenState != 14 && screenState != 2 && screenState != 4) {
                if (screenState == 11) {
                    if (hasMoreItems && currentList.equals(GameConstants.defenseItems)) {
                        if (dirtyFlag) {
                            if (objectState[cursor + 9] > 0) {
                                gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                                gfx.drawRegion(getImage(23), 106, 302, 12, 0, 6, 12);
                            }
                            if (objectState[cursor + 9] < defaultDelayFor(cursor)) {
                                gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                                gfx.drawRegion(getImage(23), 127, 302, 18, 0, 6, 12);
                            }
                        }
                    } else if (!hasMoreItems) {
                        // On screen 11 without a list, the down arrow shows once cursorX passes
                        // 140 - cursorMargin and the up arrow while cursorX is negative. Text
                        // pages use 160 at 721.
                        if (cursorX > 140 - cursorMargin) {
                            gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                        }
                        if (cursorX < 0) {
                            gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                        }
                    }
                }
            } else {
                // More rows lie below when the 8-row window ends before the list end, and above
                // when cursor2 > 0.
                if (8 + cursor2 < currentList.length) {
                    gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
                }
                if (cursor2 > 0) {
                    gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
                }
                if (screenState == 2) {
                    if (downHeld) {
                        gfx.drawRegion(getImage(22), 92, 300, 0, 0, 16, 16);
                    }
                    if (fireHeld) {
                        gfx.drawRegion(getImage(22), 132, 300, 16, 0, 18, 16);
                    }
                }
            }
        } else {
            if (cursorX > 160 - cursorMargin) {
                gfx.drawRegion(getImage(23), 114, 308, 0, 6, 12, 6);
            }
            if (cursorX < 0) {
                gfx.drawRegion(getImage(23), 114, 302, 0, 0, 12, 6);
            }
        }
        // Set on every call, whatever the screen state.
        needsRepaint = true;
    }
}
