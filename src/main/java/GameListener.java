import javax.microedition.lcdui.Font;

/**
 * Sprite frame tables of the map sheets and the style of the game's fonts. Zone frames are
 * {source y, height}, indexed [mid nibble][low nibble] of the cell value; object frames are
 * {source x, source y, height} from kind 36; effect frames are {source x, source y}.
 */
public interface GameListener {
    int FONT_STYLE = Font.STYLE_PLAIN;

    /**
     * Indexed [mid nibble][low nibble]: source y steps by 68 and height by 8, e.g. [1][2] is {544,
     * 44}.
     */
    int[][][] kind33Frames = {
        {{0, 28}, {68, 36}, {136, 44}, {204, 52}, {272, 60}, {340, 68}},
        {{408, 28}, {476, 36}, {544, 44}, {612, 52}, {680, 60}, {748, 68}},
        {{816, 28}, {884, 36}, {952, 44}, {1020, 52}, {1088, 60}, {1156, 68}},
        {{1224, 28}, {1292, 36}, {1360, 44}, {1428, 52}, {1496, 60}, {1564, 68}}};

    /**
     * The same array, not a copy: a change to one shows in both.
     */
    int[][][] kind34Frames = kind33Frames;

    int[][][] kind35Frames = {
        {{0, 28}, {68, 36}, {136, 44}, {204, 52}, {272, 60}},
        {{340, 28}, {408, 36}, {476, 44}, {544, 52}, {612, 60}}};

    /**
     * Indexed by kind minus 36, e.g. kind 40 is {0, 70, 46}. The 18 frames cover kinds 36 to 53.
     */
    int[][] objectFrames = {
        {0, 0, 36}, {60, 0, 56}, {120, 0, 50}, {180, 0, 46},
        {0, 70, 46}, {60, 70, 60}, {120, 70, 60}, {180, 70, 64},
        {0, 140, 40}, {60, 140, 66}, {120, 140, 60}, {180, 140, 54},
        {0, 0, 60}, {90, 0, 70}, {210, 0, 84}, {300, 0, 90}, {390, 0, 60}, {450, 0, 50}};

    int[][] effectFrames = {
        {0, 0}, {0, 52}, {0, 104}, {0, 156}, {0, 0}, {0, 0},
        {0, 0}, {64, 0}, {128, 0}, {192, 0}, {0, 52}, {64, 52}, {128, 52}, {192, 52}};
}
