import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the static synchronized methods lock on the class, while the
 * synchronized hideNotify and showNotify lock on this instance.
 */
public final class MainCanvas extends BaseCanvas implements GameConstants, GameListener, Runnable {
    private static GameState gameData;
    private static String topLine;
    private static String bottomLine;
    private static int tick = 0;
    private static int timer;
    public static int screenState = 0;
    public static int subState = 0;
    private static int[] settings;
    private static String title;
    private static int level;
    private static int index;
    public static boolean resumed = false;
    private static int[] stats;
    private static byte[][] shFrame;
    private static byte[][] staticImages;
    private static String statusText;
    private static String[] textLines;
    private static short[] offsetsX;
    private static short[] offsetsY;
    private static int viewOffset;
    private static int savedViewOffset;
    private static int step = 0;
    private static int pauseReason = 0;
    private static int pauseTimer;
    private static int delay;
    private static int lastAction = -1;
    private static int actionTime = 0;
    private static int repeatCount = 0;
    private static int counterMark = 0;
    private static int starPresses = 0;
    private static boolean wind;
    private static boolean swapped;
    private static boolean debug;
    private static boolean force;
    private static boolean spawn;
    private static boolean noMove;
    public static Sim simulator;
    public static boolean destroyRequested;
    private static final String[] messageTexts = new String[280];
    private static int select;
    private static final Vector eventQueue = new Vector(4);
    private static int counter = 0;

    /**
     * Only modes 0 and 1 record the current counter; any other mode leaves counterMark unchanged.
     */
    private static synchronized void restoreMode(int mode) {
        if (mode == 0 || mode == 1) {
            counterMark = counter;
        }
    }

    public final synchronized void hideNotify() {
        // Clears pending input first so that keys held when the canvas was hidden don't fire after
        // it returns.
        resetInput();
        pauseGame();
    }

    public final synchronized void showNotify() {
        resetInput();
        // The game resumes only while Sim.active is set; otherwise showing the canvas just clears
        // input.
        if (Sim.active) {
            resumeGame();
        }
    }

    public static synchronized void pauseGame() {
        resetInput();
        // State 7 becomes 11 before the save check below, so a game paused here is still inside
        // the 7..11 range and gets saved.
        if (screenState == 7) {
            screenState = 11;
            pauseReason = 1;
            dispatchCommand(1);
            pauseTimer = 0;
        }
        // Saves only when settings[13] is 0, select is not 2 and the screen is in states 7 to 11.
        if (settings[13] == 0 && select != 2 && (screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11)) {
            restoreValues();
            saveGameState();
        }
    }

    public static synchronized void resumeGame() {
        resetInput();
        resumed = true;
        if (subState == 5) {
            renderScreen(31);
        }
    }

    public static synchronized void requestDestroy() {
        destroyRequested = true;
    }

    private static synchronized void quitMidlet() {
        ((MIDlet) simulator).notifyDestroyed();
    }

    /**
     * Uses the same save condition as pauseGame but leaves the screen state alone.
     */
    public static synchronized void refreshState() {
        if (settings[13] == 0 && select != 2 && (screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11)) {
            restoreValues();
            saveGameState();
        }
    }

    private static void resetInput() {
        counterMark = 0;
        counter = 0;
        lastAction = -1;
        actionTime = 0;
        repeatCount = 0;
        eventQueue.removeAllElements();
    }

    /**
     * kind must be 0 or 1, and index must be within 0..279 to fit messageTexts.
     */
    private static void setLine(int kind, int index) {
        if (kind == 0) {
            topLine = new StringBuffer().append(messageTexts[index]).append("").toString();
        } else if (kind == 1) {
            bottomLine = new StringBuffer().append("").append(messageTexts[index]).toString();
        }
    }

    private static void toggleSwap() {
        swapped = !swapped;
        // Entering swap mode stores viewOffset, and leaving it restores that value, so view
        // changes made while swapped are dropped.
        if (swapped) {
            savedViewOffset = viewOffset;
        } else {
            viewOffset = savedViewOffset;
        }
        updateView();
    }

    public final void keyRepeated(int keyCode) {
        // Repeats never queue events; in states 0 and 6 they only wait 30 ms and clear input.
        if (screenState == 0 || screenState == 6) {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
            resetInput();
        }
    }

    public final void keyPressed(int keyCode) {
        // States 0 and 6 take no keys and clear any queued input.
        if (screenState != 0 && screenState != 6) {
            int action;
            if ((action = mapKey(keyCode)) != 0) {
                // At most four events are held; further presses are dropped until the queue
                // drains.
                if (eventQueue.size() < 4) {
                    eventQueue.addElement(new KeyInput(this, action, 0));
                }
                if (screenState == 7) {
                    // Debug cheats, armed by pressing * twice
                    if (Sim.cheatsEnabled && debug && select != 2) {
                        switch (action) {
                            case 1:
                                force = !force;
                                break;
                            case 2:
                                spawn = !spawn;
                                break;
                            case 4:
                                noMove = !noMove;
                                break;
                            case 5:
                                force = false;
                                spawn = false;
                                noMove = false;
                                if (select == 0) {
                                    applyFocus(0);
                                }
                                break;
                            case 6:
                                stats[7] += 100000;
                                break;
                        }
                        // Each arming allows only one cheat action, because any key in this block
                        // disarms it.
                        debug = false;
                    }
                    if (action == 23) {
                        wind = !wind;
                        renderScreen(24);
                    } else if (action == 11) {
                        toggleSwap();
                        renderScreen(25);
                    }
                    if (Sim.cheatsEnabled) {
                        // Two * presses in a row toggle debug; any other key between them restarts
                        // the count.
                        if (action == 10) {
                            starPresses++;
                            if (starPresses == 2) {
                                debug = !debug;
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
        if (screenState != 0 && screenState != 6) {
            int action;
            // Releases follow the same four-event cap, so a release can be lost even when its
            // press was queued.
            if ((action = mapKey(keyCode)) != 0 && eventQueue.size() < 4) {
                eventQueue.addElement(new KeyInput(this, action, 1));
            }
        } else {
            resetInput();
        }
    }

    // Maps a key code to an internal action code, 0 for none
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case 7:
                return 22;
            case -6:
            case 6:
                return 21;
            case 35: // #
                return 11;
            case 42: // *
                return 10;
            case 48: //NUM_0
                return 23;
            case 49: //NUM_1
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            // Keys without a fixed code fall back to the device's game action, and unmapped keys
            // return 0, which keyPressed ignores.
            default:
                switch (super.getGameAction(keyCode)) {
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
