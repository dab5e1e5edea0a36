import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Menus, splash screens and the game screen all run from one thread loop. State lives in static
 * fields, so every instance shares it.
 */
public final class GameCanvas extends BaseCanvas
        implements GameConstants, GameListener, Runnable {
    private static GameState gameStateA;
    private static GameState highlightFont;
    private static int cursorPos = 0;
    public static int screenState = 0;
    public static int lastScreen = -1;
    public static int gameMode2 = 0;
    private static int[] settings;
    private static int[] boardSize;
    private static char[] charBuffer;
    private static int bonusCount;
    private static String hintText2;
    public static boolean isRunning = false;
    private static int frameIndex = 0;
    private static int focusSlot = 0;
    private static int clickCount = 0;
    private static int[] objectState;
    private static byte[][] frameData;
    private static byte[][] tileData;
    private static int[] choices;
    private static int[] currentList;
    private static short[] actionCounts;
    private static short[] actionTally;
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
    private static Image[] iconImages;
    private static int dragX = 0;
    public static int difficulty = 0;
    private static boolean fastMove;
    private static boolean autoMode;
    private static boolean debugMode;
    private static boolean forceRetarget;
    private static boolean forceSpawn;
    private static boolean forceMove;
    public static boolean isRunning2;
    private static GameSceneState renderer;
    private static byte[] byteBuf = new byte[12];
    private static final String[] strings = new String[280];
    private static long lastTickTime2 = System.currentTimeMillis();
    private static boolean fullScreen;
    private static boolean hasItemB;
    private static boolean hasMoreItems;
    private static boolean dirty = false;
    private static int warningMode;
    private static int pendingMode;
    private static int warningPhase = 0;
    private static int warningIndex = 0;
    private static final Vector eventQueue = new Vector(4);
    private static int baseMode = 0;

    /**
     * Finishes the staged set-up until gameMode2 reaches 5, then handles one key event, one key
     * and one automatic turn per tick. This repeats until isRunning2 is cleared.
     */
    public final void run() {
        long lastTurnTime = 0L;
        long lastRepeatTime = 0L;
        long holdStart = 0L;
        long lastScrollTime = 0L;
        // finish the staged initialisation before entering the main loop
        while (gameMode2 < 5) {
            stepInit();
        }
        // The first splash screen stays up for 4 s unless a select key ends it sooner.
        long splashDeadline = System.currentTimeMillis() + 4000L;
        while (isRunning2) {
            lastTickTime2 = System.currentTimeMillis();
            // A one-shot request to forget all held and previous keys. isRunning is cleared so it
            // fires only once.
            if (isRunning) {
                currentKeys = 0;
                gestureCount = 0;
                isRunning = false;
            }
            // On screen 1 a pending status message is shown for a single tick, then the whole
            // screen is redrawn without it.
            if (screenState == 1 && statusText2.length() > 0) {
                statusText2 = "";
                renderScreen(31);
            } else if (screenState != 17 && screenState != 18 || lastScreen != screenState
                    || lastTickTime2 <= splashDeadline) {
                // objectState[42] is set before dispatching, so command 223 fires once per game
                // and not on every tick it stays on screen 7.
                if (screenState == 7 && objectState[7] == 0 && objectState[42] == 0 && warningMode != 2) {
                    objectState[42] = 1;
                    dispatchCommand(223);
                }
            } else {
                // splash screens: show the second one, then leave after its delay
                iconImages[28] = null;
                if (screenState == 17) {
                    // Image load failures are ignored. The splash still advances to screen 18 and
                    // keeps whatever slots did load.
                    try {
                        iconImages[21] = Image.createImage("/21.png");
                        iconImages[28] = Image.createImage("/sim_splash.png");
                        if (Sim.hasExtraSplash) {
                            iconImages[29] = Image.createImage("/E.png");
                        }
                    } catch (Throwable localT) {
                    }
                    screenState = 18;
                    // The second splash gets its own 4 s, counted from this tick rather than from
                    // the first deadline.
                    splashDeadline = lastTickTime2 + 4000L;
                } else {
                    if (Sim.hasExtraSplash) {
                        iconImages[29] = null;
                    }
                    screenState = 0;
                    // The welcome command is used only on a first start at difficulty 0 with the
                    // welcome enabled. Otherwise the main menu command is used.
                    if (difficulty == 0 && Sim.welcomeEnabled && Sim.startCount == 0) {
                        dispatchCommand(216);
                    } else {
                        dispatchCommand(170);
                    }
                }
                renderScreen(31);
                renderer.refresh(true);
            }

            if (lastScreen != screenState || dirty) {
                resetInput();
                // lastScreen is assigned here, so case 6 leaves lastScreen at 6 while moving
                // screenState to 7. Case 7 then runs on the next tick. That order is what sets up
                // the game screen's labels and view after the game options are cleared.
                switch (lastScreen = screenState) {
                    case 1:
                        setLine(0, 95);
                        setLine(1, 96);
                        refreshView(3);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                        if (!hasMoreItems) {
                            setLine(0, 93);
                        } else {
                            setLine(0, 95);
                        }
                        setLine(1, 99);
                        break;
                    case 6:
                        forceRetarget = false;
                        forceSpawn = false;
                        forceMove = false;
                        debugMode = false;
                        fastMove = false;
                        autoMode = false;
                        // Starting the turn clock at entry makes the first automatic turn wait a
                        // full interval rather than firing at once.
                        lastTurnTime = lastTickTime2;
                        screenState = 7;
                        break;
                    case 7:
                        if (warningPhase != 0) {
                            setLine(0, 94);
                            setLine(1, 93);
                        } else {
                            setLine(0, 97);
                            setLine(1, 98);
                        }
                        updateView();
                        break;
                    case 8:
                        setLine(0, 100);
                        setLine(1, 98);
                        break;
                    case 10:
                        setLine(0, 97);
                        setLine(1, 100);
                        break;
                    case 12:
                        setLine(0, 94);
                        setLine(1, 93);
                        break;
                    case 13:
                        setLine(0, 93);
                        setLine(1, 96);
                        break;
                    case 14:
                        setLine(0, 95);
                        setLine(1, 99);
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
                        setLine(0, 93);
                        setLine(1, 99);
                        break;
                    case 16:
                    case 27:
                    case 29:
                        setLine(0, 102);
                        setLine(1, 103);
                        break;
                    case 30:
                        setLine(0, 95);
                        setLine(1, difficulty == 0 ? 96 : 99);
                        break;
                    default:
                        break;
                }

                // dirty is cleared only after the labels are set, so a rebuild requested during
                // dispatch is not lost.
                dirty = false;
                renderScreen(47);
            }

            // Only one queued key event is handled per tick. A press sets bit keyIndex in baseMode
            // and a release clears it, so keyIndex must be 0..31. restoreMode sees the action
            // before the event leaves the queue.
            if (!eventQueue.isEmpty()) {
                KeyInput keyEvent = (KeyInput) eventQueue.firstElement();

                if (keyEvent.action == 0) {
                    baseMode |= 1 << keyEvent.keyIndex;
                    System.currentTimeMillis();
                } else {
                    baseMode &= ~(1 << keyEvent.keyIndex);
                }
                restoreMode(keyEvent.action);
                eventQueue.removeElementAt(0);
            }

            // lastKey is -1 unless this tick produced a press or a repeat.
            lastKey = -1;
            gestureCount = currentKeys;
            currentKeys = baseMode;
            // A pending drag becomes key flags only when no real key is held and the game screen
            // is not showing. It is consumed in a single tick.
            if (currentKeys == 0 && dragX != 0 && screenState != 7) {
                currentKeys = convertFlags(dragX);
                dragX = 0;
            }

            // Bit 20 held during a move places the selected item on each cell passed, but only for
            // items whose getMoveCost is 1.
            boolean paintHeld = (currentKeys & 0x100000) != 0;
            if (currentKeys != 0) {
                long now = lastTickTime2;
                // gestureCount holds the previous tick's key mask, so this keeps only keys that
                // went down since the last tick. Holding a key never produces a second press here.
                int pressed = currentKeys & ~gestureCount;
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
                    if (now >= holdStart + 2000L ? now >= lastRepeatTime + 500L
                            : now >= lastRepeatTime + 1000L) {
                        // Among held directions the order of preference is 17, 19, 16, then 18.
                        // Only one repeat is produced per interval.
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
                    // The time is stamped only when a key was produced. A fresh press therefore
                    // seeds the first repeat interval, and repeat checks that fire nothing do not
                    // push the next repeat back.
                    lastRepeatTime = now;
                }
            } else {
                holdStart = 0L;
            }

            if (lastKey >= 0) {
                System.currentTimeMillis();

                switch (screenState) {
                    case 1:
                        if (lastKey == 22) {
                            statusText2 = strings[195];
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
                        // Keys 21 and 5 always take the accept path below. Key 20 does so only on
                        // screen 12; on the other screens it reaches the matching block further
                        // down, which behaves the same except for screen 12's command 171.
                        if (lastKey != 21 && (screenState != 12 || lastKey != 20) && lastKey != 5) {
                            if (lastKey == 22) {
                                if (screenState == 3 && (warningMode == 2 || warningMode == 1)) {
                                    dispatchCommand(170);
                                    break;
                                }
                                // equals on an int array compares references, not contents. These
                                // checks only match when currentList is the very array held in
                                // GameConstants, not a copy with the same values.
                                if (screenState == 11 && !currentList.equals(GameConstants.SETTINGS_MENU)) {
                                    if (currentList.equals(GameConstants.LEVEL_SELECT)) {
                                        // dirty forces the soft-key labels to be rebuilt on the
                                        // next tick, even though screenState stays 11.
                                        screenState = 11;
                                        dirty = true;
                                        dispatchCommand(5);
                                        break;
                                    }
                                    if (fullScreen) {
                                        screenState = 11;
                                        dirty = true;
                                        dispatchCommand(3);
                                        break;
                                    }
                                    if (hasItemB) {
                                        screenState = 11;
                                        dirty = true;
                                        dispatchCommand(4);
                                        break;
                                    }
                                    dispatchCommand(-2);
                                    break;
                                }
                                if (screenState == 30) {
                                    if (difficulty == 0) {
                                        statusText2 = strings[195];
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
                            if (lastKey != 20 && lastKey != 5) {
                                if (lastKey == 16) {
                                    if (screenState == 11 && currentList.equals(GameConstants.LEVEL_SELECT)) {
                                        if (objectState[2] > 0) {
                                            objectState[2]--;
                                            updateView();
                                            renderScreen(4);
                                        }
                                        break;
                                    }
                                    // The left and right keys step the setting under the cursor by
                                    // 5, clamped to 0..defaultDelayFor(cursor). Up and down step
                                    // it by 1. This applies only while dirtyFlag is set.
                                    if (currentList.equals(GameConstants.SETTINGS_MENU) && dirtyFlag
                                            && objectState[cursor + 9] > 0) {
                                        objectState[cursor + 9] -= 5;
                                        if (objectState[cursor + 9] < 0) {
                                            objectState[cursor + 9] = 0;
                                        }
                                        renderScreen(4);
                                    }
                                    break;
                                }
                                if (lastKey == 18) {
                                    if (screenState == 11 && currentList.equals(GameConstants.LEVEL_SELECT)) {
                                        // The upper bound subtracts the selected item's cost, so
                                        // an item of that cost still fits inside the board at the
                                        // new position.
                                        if (objectState[2] < boardSize[16] - getMoveCost(selectedItem)) {
                                            objectState[2]++;
                                            updateView();
                                            renderScreen(4);
                                        }
                                        break;
                                    }
                                    if (currentList.equals(GameConstants.SETTINGS_MENU) && dirtyFlag
                                            && objectState[cursor + 9] < defaultDelayFor(cursor)) {
                                        objectState[cursor + 9] += 5;
                                        if (objectState[cursor + 9] > defaultDelayFor(cursor)) {
                                            objectState[cursor + 9] = defaultDelayFor(cursor);
                                        }
                                        renderScreen(4);
                                    }
                                    break;
                                }
                                if (lastKey == 17) {
                                    moveUp: {
                                        if (screenState == 11 && currentList.equals(GameConstants.LEVEL_SELECT)) {
                                            if (objectState[3] > 0) {
                                                objectState[3]--;
                                                updateView();
                                            }
                                        } else if (currentList.equals(GameConstants.SETTINGS_MENU) && dirtyFlag) {
                                            if (objectState[cursor + 9] < defaultDelayFor(cursor)) {
                                                objectState[cursor + 9]++;
                                            }
                                        } else if (screenState >= 20 && screenState <= 26 || screenState == 15
                                                || screenState == 31 || screenState == 12) {
                                            // Up and down on text screens scroll by 20 per step.
                                            // cursorX stays in the range from about 160 -
                                            // cursorMargin up to 0; it is about 140 - cursorMargin
                                            // for screen 11 without more items.
                                            if (cursorX < 0) {
                                                cursorX += 20;
                                            }
                                        } else if (screenState == 11 && !hasMoreItems) {
                                            if (cursorX < 0) {
                                                cursorX += 20;
                                            }
                                        } else if (cursor != 0) {
                                            // Entries equal to -1 are skipped. If none is found
                                            // above, the loop falls through and the cursor wraps
                                            // to the last entry. The labelled break is what skips
                                            // that wrap.
                                            for (int i = cursor - 1; i >= 0; i--) {
                                                if (currentList[i] != -1) {
                                                    cursor = i;
                                                    // cursor2 is the first visible row. Screens 2, 14
                                                    // and 4 scroll one row at a time; the others move a
                                                    // whole page of 7.
                                                    if (cursor2 > 0 && cursor < cursor2) {
                                                        if (screenState != 2 && screenState != 14 && screenState != 4) {
                                                            cursor2 -= 7;
                                                        } else {
                                                            cursor2--;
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
                                                if (screenState == 11 && warningMode == 2) {
                                                    while (currentList[cursor] == -1) {
                                                        cursor--;
                                                    }
                                                }
                                                if (cursor2 == 0) {
                                                    // With 16 entries the last page starts at 16 / 7 * 7
                                                    // = 14. If that lies past the cursor, the view goes
                                                    // back to the top.
                                                    cursor2 = currentList.length / 7 * 7;
                                                    renderScreen(31);
                                                } else {
                                                    cursor2 += 7;
                                                }
                                                if (cursor2 > cursor) {
                                                    cursor2 = 0;
                                                }
                                            } else {
                                                // Screens 2, 14 and 4 show the last rows. For a list
                                                // of 12 this gives cursor 11 and cursor2 4.
                                                cursor2 = cursor - 7;
                                                if (cursor2 < 0) {
                                                    cursor2 = 0;
                                                }
                                            }
                                        }
                                    }
                                    renderScreen(15);
                                    break;
                                }
                                if (lastKey == 19) {
                                    if (screenState == 11 && currentList.equals(GameConstants.LEVEL_SELECT)) {
                                        if (objectState[3] < boardSize[17] - getMoveCost(selectedItem)) {
                                            objectState[3]++;
                                            updateView();
                                        }
                                    } else if (currentList.equals(GameConstants.SETTINGS_MENU) && dirtyFlag) {
                                        if (objectState[cursor + 9] > 0) {
                                            objectState[cursor + 9]--;
                                        }
                                    } else if (screenState >= 20 && screenState <= 26 || screenState == 15
                                            || screenState == 31 || screenState == 12) {
                                        if (cursorX > 160 - cursorMargin) {
                                            cursorX -= 20;
                                        }
                                    } else if (screenState == 11 && !hasMoreItems) {
                                        if (cursorX > 140 - cursorMargin) {
                                            cursorX -= 20;
                                        }
                                    } else if (cursor != currentList.length - 1) {
                                        for (int i = cursor + 1; i < currentList.length; i++) {
                                            if (currentList[i] != -1) {
                                                cursor = i;
                                                if (screenState != 2 && screenState != 14 && screenState != 4) {
                                                    // The view pages on once the cursor passes the 7th
                                                    // visible row (cursor2 + 6). Screens 2, 14 and 4
                                                    // instead scroll one row, keeping cursor2 at most
                                                    // length - 8.
                                                    if (cursor2 < currentList.length - 7 && cursor > cursor2 + 6) {
                                                        cursor2 += 7;
                                                        renderScreen(31);
                                                    }
                                                    break;
                                                }
                                                if (cursor2 < currentList.length - 8 && cursor > cursor2 + 8 - 2) {
                                                    cursor2++;
                                                }
                                                break;
                                            }
                                        }
                                    } else if (hasMoreItems) {
                                        cursor = 0;
                                        cursor2 = 0;
                                        while (currentList[cursor] == -1 && cursor < currentList.length - 1) {
                                            cursor++;
                                        }
                                    }
                                    renderScreen(15);
                                }
                                break;
                            }
                            if (screenState == 3 && warningMode == 1) {
                                startGame();
                                screenState = 7;
                                break;
                            }
                            // Accepting here in mode 2 starts a new map with the guided sequence
                            // at phase 1.
                            if (screenState == 3 && warningMode == 2) {
                                initNewMap();
                                warningPhase = 1;
                                screenState = 7;
                                break;
                            }
                            if (screenState >= 20 && screenState <= 26 || screenState == 15 || screenState == 31
                                    || screenState == 12 || !hasMoreItems) {
                                break;
                            }
                            dispatchCommand(currentList[cursor]);
                            break;
                        }
                        if (screenState == 3 && warningMode == 1) {
                            startGame();
                            screenState = 7;
                            break;
                        }
                        if (screenState == 3 && warningMode == 2) {
                            initNewMap();
                            warningPhase = 1;
                            screenState = 7;
                            break;
                        }
                        if (screenState == 12) {
                            dispatchCommand(171);
                            break;
                        }
                        if (screenState >= 20 && screenState <= 26 || screenState == 15 || screenState == 31
                                || !hasMoreItems) {
                            break;
                        }
                        dispatchCommand(currentList[cursor]);
                        break;

                    case 7:
                        if (warningPhase == 0) {
                            if (lastKey == 21) {
                                cursor = 0;
                                cursor2 = 0;
                                screenState = 8;
                                if (autoMode) {
                                    toggleSwap();
                                }
                            } else if (lastKey == 22) {
                                screenState = 10;
                                if (autoMode) {
                                    toggleSwap();
                                }
                            } else if (lastKey == 3 || lastKey == 17) {
                                // Keys 1 to 9 move like a keypad and 16 to 19 like arrows.
                                // objectState[3] is bounded by boardSize[17] and objectState[2] by
                                // boardSize[16], each minus the item cost. With fastMove set, each
                                // step is 6 and is clamped at the edges.
                                if (objectState[3] > 0) {
                                    if (fastMove) {
                                        objectState[3] = Math.max(0, objectState[3] - 6);
                                    } else {
                                        objectState[3]--;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 7 || lastKey == 19) {
                                if (objectState[3] < boardSize[17] - getMoveCost(selectedItem)) {
                                    if (fastMove) {
                                        objectState[3] = Math.min(boardSize[17] - getMoveCost(selectedItem),
                                                objectState[3] + 6);
                                    } else {
                                        objectState[3]++;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 1 || lastKey == 16) {
                                if (objectState[2] > 0) {
                                    if (fastMove) {
                                        objectState[2] = Math.max(0, objectState[2] - 6);
                                    } else {
                                        objectState[2]--;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 9 || lastKey == 18) {
                                if (objectState[2] < boardSize[16] - getMoveCost(selectedItem)) {
                                    if (fastMove) {
                                        objectState[2] = Math.min(boardSize[16] - getMoveCost(selectedItem),
                                                objectState[2] + 6);
                                    } else {
                                        objectState[2]++;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 6) {
                                // The diagonal moves only when both coordinates can still move, so
                                // the cursor never slides along an edge.
                                if (objectState[2] < boardSize[16] - getMoveCost(selectedItem)
                                        && objectState[3] > 0) {
                                    if (fastMove) {
                                        objectState[2] = Math.min(boardSize[16] - getMoveCost(selectedItem),
                                                objectState[2] + 6);
                                        objectState[3] = Math.max(0, objectState[3] - 6);
                                    } else {
                                        objectState[2]++;
                                        objectState[3]--;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 4) {
                                if (objectState[2] > 0
                                        && objectState[3] < boardSize[17] - getMoveCost(selectedItem)) {
                                    if (fastMove) {
                                        objectState[2] = Math.max(0, objectState[2] - 6);
                                        objectState[3] = Math.min(boardSize[17] - getMoveCost(selectedItem),
                                                objectState[3] + 6);
                                    } else {
                                        objectState[2]--;
                                        objectState[3]++;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 2) {
                                if (objectState[2] > 0 && objectState[3] > 0
                                        && objectState[2] <= boardSize[16] - getMoveCost(selectedItem)) {
                                    if (fastMove) {
                                        objectState[2] = Math.max(0, objectState[2] - 6);
                                        objectState[3] = Math.max(0, objectState[3] - 6);
                                    } else {
                                        objectState[2]--;
                                        objectState[3]--;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 8) {
                                if (objectState[3] < boardSize[17] - getMoveCost(selectedItem)
                                        && objectState[2] < boardSize[16] - getMoveCost(selectedItem)) {
                                    if (fastMove) {
                                        objectState[2] = Math.min(boardSize[16] - getMoveCost(selectedItem),
                                                objectState[2] + 6);
                                        objectState[3] = Math.min(boardSize[17] - getMoveCost(selectedItem),
                                                objectState[3] + 6);
                                    } else {
                                        objectState[2]++;
                                        objectState[3]++;
                                    }
                                    updateView();
                                    if (paintHeld && getMoveCost(selectedItem) == 1) {
                                        addBlock(selectedItem, objectState[2], objectState[3]);
                                        renderScreen(47);
                                    }
                                }
                            } else if (lastKey == 20 || lastKey == 5) {
                                // Entry to this branch requires warningPhase 0, so only the
                                // placement branch below acts on a select key here.
                                if (warningPhase == 3) {
                                    warningPhase = 0;
                                } else if (warningPhase == 4) {
                                    warningPhase = 3;
                                    warningIndex++;
                                } else if (!autoMode) {
                                    // A refused placement gives refreshView(9) instead of a
                                    // redraw.
                                    if (addBlock(selectedItem, objectState[2], objectState[3])) {
                                        renderScreen(47);
                                    } else {
                                        refreshView(9);
                                    }
                                }
                            } else if (lastKey == 10 && !autoMode) {
                                // Key 10 always places item 0 at the cursor, whatever is selected.
                                if (addBlock(0, objectState[2], objectState[3])) {
                                    renderScreen(47);
                                } else {
                                    refreshView(9);
                                }
                            }
                            break;
                        }
                        // In the guided sequence only key 21 advances: 1 goes to 3, 3 goes to 0,
                        // and 4 goes to the next step. After step 7 it goes to the final phase 5.
                        if (lastKey == 21) {
                            if (warningPhase == 1) {
                                warningPhase = 3;
                            } else if (warningPhase == 3) {
                                warningPhase = 0;
                                dirty = true;
                            } else if (warningPhase == 4) {
                                if (warningIndex == 7) {
                                    warningPhase = 5;
                                } else {
                                    warningIndex++;
                                    warningPhase = 3;
                                }
                            } else if (warningPhase == 5) {
                                warningPhase = 0;
                                // The settings are written before savePersonalData, so the
                                // finished sequence and the adopted mode are what gets stored.
                                settings[12] = 1;
                                settings[4] = 0;
                                warningMode = pendingMode;
                                savePersonalData();
                                screenState = 1;
                                // Mode 0 checks slot 0 and other modes check slot 4, choosing
                                // between commands 171 and 169.
                                if (isZeroInt(warningMode == 0 ? 0 : 4)) {
                                    dispatchCommand(171);
                                } else {
                                    dispatchCommand(169);
                                }
                            }
                            if (warningPhase != 0) {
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
                        // The build menu has 8 entries, 0..7, and up and down wrap around.
                        if (lastKey == 17) {
                            if (frame > 0) {
                                frame--;
                            } else if (frame == 0) {
                                frame = 7;
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey == 19) {
                            if (frame < 7) {
                                frame++;
                            } else if (frame == 7) {
                                frame = 0;
                            }
                            renderScreen(15);
                            break;
                        }
                        if (lastKey != 20 && lastKey != 5) {
                            break;
                        }
                        // A group with more than one item opens the item grid on screen 9. Group 7
                        // opens it only if buildLayout succeeds. A single item is picked directly
                        // unless it is unavailable.
                        if (GameConstants.ITEM_GROUPS[frame + gridOffset].length > 1) {
                            currentList = GameConstants.ITEM_GROUPS[frame + gridOffset];
                            cursor = 0;
                            screenState = 9;
                            break;
                        }
                        if (frame + gridOffset == 7) {
                            if (buildLayout()) {
                                cursor = 0;
                                cursor2 = 0;
                                screenState = 9;
                                break;
                            }
                            refreshView(9);
                            break;
                        }
                        if (isUnavailable(GameConstants.ITEM_GROUPS[frame + gridOffset][0])) {
                            refreshView(9);
                            break;
                        }
                        selectedItem = GameConstants.ITEM_GROUPS[frame + gridOffset][0];
                        updateView();
                        screenState = 7;
                        break;

                    case 9: {
                        if (lastKey == 21) {
                            cursor = 0;
                            cursor2 = 0;
                            screenState = 8;
                            break;
                        }
                        if (lastKey == 22) {
                            screenState = 10;
                            break;
                        }
                        if (lastKey == 17) {
                            // The item grid is 8 wide. Left and right wrap within a row, and right
                            // on a short last row goes back to its first column. With 20 items,
                            // right at 19 gives 16.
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
                            if ((cursor + cursor2) / 8 > 0) {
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
                        // A position past the end of the list counts as item 28 and is refused.
                        if (cursor + cursor2 < currentList.length) {
                            item = currentList[cursor + cursor2];
                        } else {
                            item = 28;
                        }
                        if (item == 29) {
                            if ((cursor + cursor2) / 8 > 0) {
                                // This sets cursor to 0 for any starting value. For example 12 -
                                // (8 + 4) = 0.
                                cursor -= 8 + (cursor - 8);
                                renderScreen(31);
                            }
                            break;
                        }
                        if (item != 30 && item != 31) {
                            if (item != 28 && !isUnavailable(item)) {
                                selectedItem = item;
                                updateView();
                                screenState = 7;
                                break;
                            }
                            refreshView(9);
                            break;
                        }
                        // Items 30 and 31 only move the cursor one place, and only when it is not
                        // on the last row.
                        if (cursor / 8 < currentList.length / 8) {
                            cursor++;
                            renderScreen(15);
                        }
                        break;
                    }

                    case 10:
                        if (lastKey == 21) {
                            cursor = 0;
                            cursor2 = 0;
                            screenState = 8;
                            break;
                        }
                        if (lastKey == 22) {
                            screenState = 7;
                            break;
                        }
                        if (lastKey != 20 && lastKey != 5) {
                            if (lastKey == 17) {
                                // The action list wraps at both ends.
                                if (lastTick > 0) {
                                    lastTick--;
                                } else if (lastTick == 0) {
                                    lastTick = GameConstants.ACTION_COMMANDS.length - 1;
                                }
                                renderScreen(15);
                                break;
                            }
                            if (lastKey == 19) {
                                if (lastTick < GameConstants.ACTION_COMMANDS.length - 1) {
                                    lastTick++;
                                } else if (lastTick == GameConstants.ACTION_COMMANDS.length - 1) {
                                    lastTick = 0;
                                }
                                renderScreen(15);
                            }
                            break;
                        }
                        refreshView(6);
                        screenState = 11;
                        // screenState is set to 11 before dispatching, so the command starts from
                        // that screen. listOffset shifts the visible index into ACTION_COMMANDS.
                        dispatchCommand(GameConstants.ACTION_COMMANDS[lastTick + listOffset]);
                        break;

                    case 13:
                        if (lastKey != 22 && lastKey != 20 && lastKey != 5) {
                            break;
                        }
                        exitToMenu();
                        break;

                    case 16:
                        if (lastKey == 21) {
                            exitToMenu();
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
                        // A zero deadline lets the splash step on the next tick move straight on.
                        // Any other key just clears input and keeps the splash up.
                        splashDeadline = 0L;
                        break;

                    case 27:
                        if (lastKey == 21) {
                            statusText2 = strings[232];
                            setLine(0, 93);
                            setLine(1, 93);
                            renderScreen(31);
                            renderer.refresh(true);
                            // The status text is drawn and flushed first, so it shows while the
                            // stored data is being cleared and written.
                            resetValues();
                            byteBuf[0] = 0;
                            byteBuf[1] = 0;
                            byteBuf[2] = 0;
                            choices = null;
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

                // Input is cleared after every handled key, so one press acts only on the screen
                // that was current when it arrived.
                resetInput();
            }

            if (screenState == 7 && objectState[4] != 0) {
                long now = lastTickTime2;
                // If the clock goes backwards, the turn timer restarts from 0 and the next check
                // runs a turn rather than waiting.
                if (now < lastTurnTime) {
                    lastTurnTime = 0L;
                }
                // objectState[4] selects the turn interval. When it is 0 no automatic turns run.
                if (now - lastTurnTime >= speedForLevel(objectState[4])) {
                    lastTurnTime = now;
                    runTurn(true);
                }
            }

            long now = lastTickTime2;
            // Same guard for the ticker: a clock going backwards cannot freeze the scroll.
            if (now < lastScrollTime) {
                lastScrollTime = 0L;
            }
            if (now - lastScrollTime >= 150L) {
                lastScrollTime = now;
                // scroll the ticker text; drop it after its last pass
                if (hintText2 != null) {
                    // Each 150 ms pass shifts the ticker 6 left. Once focusSlot drops below
                    // -frameIndex it restarts at 219 and one pass is used up. With frameIndex 100
                    // a pass takes 54 steps (219 - 6*54 = -105), about 8.1 s. The text is dropped
                    // when clickCount reaches zero.
                    if ((focusSlot -= 6) < -frameIndex) {
                        focusSlot = 219;
                        if (--clickCount <= 0) {
                            hintText2 = null;
                        }
                    }
                    renderScreen(2);
                }
            }
            // Repaints requested during the tick are flushed once, here.
            if (needsRepaint) {
                renderer.refresh(true);
                needsRepaint = false;
            }
            // Each tick sleeps about 50 ms, so all timings above are only as fine as that step. An
            // interrupt is ignored and the loop continues.
            try {
                Thread.sleep(50L);
            } catch (Exception localException1) {
            }
        }
    }
}
