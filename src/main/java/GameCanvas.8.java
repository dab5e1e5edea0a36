import javax.microedition.lcdui.Image;

/** Game canvas: holds the shared game state and loads the fonts and images. */
public final class GameCanvas extends BaseCanvas
implements GameConstants, DisplayConstants, Runnable {

    private static GameState font;
    private static GameState fontHighlight;
    private static String primaryText;
    private static String secondaryText;
    private static int pendingAction = 0;
    public static int screenState = 0;
    public static int gameMode = 0;

    private static int[] aField;
    private static int[] cField;
    private static int[] tileRow;
    private static int[] tileRowState;
    private static int[] levelData;
    private static int currentTile;
    private static int[] tileStrip;
    private static int activeCount = 0;
    private static int[] viewState;
    private static int[] selBuffer;
    private static byte[][] shapeSelect;
    private static int[][] shapePointed;
    private static byte[][] availability;
    private static byte[][] effectMap;
    private static byte[][] shapeDrawn;
    private static byte[][] occupancy;
    private static byte[][] visibility;
    private static byte[][] terrainMap;
    private static short[][] plannedMoves;
    private static short[][] predictedMoves;
    private static byte[][] ownerMap;
    private static byte[][] markerMap;
    private static int[] scoreTable;
    private static short[] rowOffsets;
    private static short[] colOffsets;
    private static byte[] freeTiles;

    private static int selectedUnit;
    private static int stateTimer = 0;
    private static int subState = 0;
    private static int idleTicks = 0;

    private static int messageScroll = 0;
    private static int messageTop = 40;

    private static Image[] images;
    private static Image backBufferI1;
    private static Image backBufferMain;
    private static GameSceneState mapContext;
    private static GameSceneState previewContext;
    private static GameSceneState screenContext;
    private static Image backBufferI;

    // ── view / asset bootstrap ─────────────────────────────────────────────

    /** Clamps the view offsets to the level bounds and scrolls the view in steps of 6. */
    private static void setupView() {
        int num_2 = getMoveCost(selectedUnit);
        int n2 = viewState[0];
        int n3 = viewState[1];
        // When viewState[2] is negative it is set to 0 and the upper bound is not checked in the
        // same pass.
        if (viewState[2] < 0) {
            viewState[2] = 0;
        } else if (viewState[2] >= levelData[16] - num_2) {
            viewState[2] = levelData[16] - num_2;
        }
        if (viewState[3] < 0) {
            viewState[3] = 0;
        } else if (viewState[3] >= levelData[17] - num_2) {
            viewState[3] = levelData[17] - num_2;
        }
        int n4 = viewState[1] - (viewState[2] + viewState[3]);
        if (n4 > 0) {
            // Shifts by the overshoot rounded up to a multiple of 6, so the view always moves in
            // whole steps of 6; an overshoot of 7 moves it by 12.
            viewState[1] -= (n4 + 5) / 6 * 6;
        } else {
            // The far edge of the view (offsets plus twice the unit size) is checked against a
            // window 32 units wide; a positive excess scrolls forward, with the same 6-step
            // rounding.
            final int n6 = viewState[2] + viewState[3] + (num_2 << 1) - (viewState[1] + 32);
            if (n6 > 0) {
                viewState[1] += (n6 + 5) / 6 * 6;
            }
        }
        final int n8 = viewState[0] - (levelData[17] + viewState[2] - viewState[3] - num_2);
        if (n8 > 0) {
            viewState[0] -= (n8 + 5) / 6 * 6;
        } else {
            // Same check on the other axis with a window of 16 units.
            final int n10 = levelData[17] + viewState[2] - viewState[3] + num_2 - (viewState[0] + 16);
            if (n10 > 0) {
                viewState[0] += (n10 + 5) / 6 * 6;
            }
        }
        // When neither view offset changed, renderScreen gets 24 instead of 40.
        if (n2 == viewState[0] && n3 == viewState[1]) {
            renderScreen(24);
            return;
        }
        renderScreen(40);
    }

    /** Copies the low flag bits 0x4, 0x10, 0x20, 0x40 and 0x100 to high bits and clears the originals. */
    private static int remapFlags(int n) {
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
        // 0x174 is exactly the five source bits (0x4|0x10|0x20|0x40|0x100), so only those are
        // cleared; other bits, including any high bits already set, pass through unchanged.
        return n & ~0x174;
    }

    /** Runs one step of the start-up sequence per call. */
    private void stepInit() {
        // Post-increment: each call runs one step and advances, and once gameMode passes 4 further
        // calls fall to default and do nothing. The steps must run in this order, since later ones
        // use what earlier ones create.
        switch (gameMode++) {
            case 0: {
                backBufferI = Image.createImage(240, 320);
                backBufferI1 = Image.createImage(240, 224);
                backBufferMain = Image.createImage(120, 120);
                mapContext = new GameSceneState(null, backBufferI1.getGraphics());
                previewContext = new GameSceneState(null, backBufferMain.getGraphics());
                return;
            }
            case 1: {
                font = new GameState("sim_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()©}[]<>;:,.'\"?/-=_+\\|`~¡¿ÀÈÉÍÜßàáâäçèéêìíîñóôöùúûü", -1, DisplayConstants.FONT_STYLE);
                fontHighlight = new GameState("sim_font_HL", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()©}[]<>;:,.'\"?/-=_+\\|`~¡¿ÀÈÉÍÜßàáâäçèéêìíîñóôöùúûü", -1, DisplayConstants.FONT_STYLE);
                GameState.wrapWidth = 240;
                // Needs backBufferI from step 0; running this step first would fail on a null
                // image.
                screenContext = new GameSceneState(this, backBufferI.getGraphics());
                GameState.defaultContext = screenContext;
                return;
            }
            case 2: {
                aField = new int[200];
                cField = new int[200];

                levelData = new int[160];
                viewState = new int[80];
                selBuffer = new int[30];
                tileRow = new int[17];
                tileRowState = new int[17];
                for (int i = 0; i < tileRow.length; ++i) {
                    tileRow[i] = 93;
                }
                tileStrip = new int[33];
                for (int i = 0; i < tileStrip.length; ++i) {
                    tileStrip[i] = 93;
                }
                currentTile = 93;

                shapeSelect = new byte[60][60];
                shapePointed = new int[60][60];
                rowOffsets = new short[60];
                colOffsets = new short[60];
                // Holds 900 bytes, one per cell of a 30 by 30 grid.
                freeTiles = new byte[30 * 30];
                availability = new byte[10][10];
                effectMap = new byte[10][10];
                shapeDrawn = new byte[10][10];
                occupancy = new byte[10][10];
                visibility = new byte[10][10];
                terrainMap = new byte[10][10];
                plannedMoves = new short[10][10];
                predictedMoves = new short[10][10];
                ownerMap = new byte[10][10];
                markerMap = new byte[10][10];
                return;
            }
            case 3: {
                images = new Image[30];
                try {
                    // If loading fails, images[28] stays null, so any code that draws it must
                    // allow for that.
                    images[28] = Image.createImage("/ea_splash.png");
                } catch (Throwable e) {
                    // a missing splash image is ignored
                }
                return;
            }
            case 4: {
                primaryText = "";
                secondaryText = "";
                messageTop = 216;
                messageScroll = 0;
                initData();
                resetData();
                loadResources();
                if (isZeroInt(8)) {
                    applyOptions();
                }
                // This runs after the options step, so a successful resume check sets screenState
                // to 17 and that value is the one kept.
                if (checkResume()) {
                    screenState = 17;
                }
                break;
            }

            default:
                break;
        }
    }

}
