/**
 * The game's data tables. Tables named *_IDS hold the commands of a list (-1 is text, not
 * selectable), *_TEXTS the string ids of its labels. Items are the build tools 0..21 (22 stands
 * for the reward items); kinds are the tile kinds of the map.
 */
public interface GameConstants {
    // tile kind of each item
    byte[] itemKinds = {0, 20, 14, 26, 33, 34, 35, 2, 36, 37, 38, 39, 40, 41, 42, 47, 44, 45, 46, 48, 50, 51, 54};
    // build cost of each item
    int[] itemCosts = {1, 10, 5, 20, 100, 100, 100, 10, 150, 3000, 2000, 500, 500, 1500, 1500, 2500, 400, 300, 1000, 5000, 3000, 8000};
    // the build menu: items of its 8 groups, group 7 the reward items, and the group names
    int[][] buildGroups = {{0}, {1, 3}, {2, 18, 20, 21}, {4, 5, 6}, {16, 17, 15}, {11, 12, 13, 14}, {7, 8, 9, 10, 19}, {22}};
    /**
     * One label per group of buildGroups, in the same order.
     */
    short[] buildGroupTexts = {34, 35, 36, 37, 38, 39, 40, 41};
    // name of each tile kind
    short[] kindNameIds = {0, 1, 2, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 6, 6, 6, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 0,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};

    // the in-game menu (screen 10) and the titles of its entries; the tutorial renames entry 1
    int[] IN_GAME_MENU_IDS = {0, 1, 2, 3, 4, 5};
    short[] IN_GAME_MENU_TEXTS = {42, 43, 44, 45, 46, 47};
    /**
     * Differs from IN_GAME_MENU_TEXTS only at entry 1.
     */
    short[] TUTORIAL_MENU_TEXTS = {42, 48, 44, 45, 46, 47};

    // budget: tax rate and the three fundings, cityState[9..12]
    int[] BUDGET_IDS = {10, 11, 12, 13};
    short[] BUDGET_TEXTS = {49, 50, 51, 52};
    // statistics
    int[] STATS_IDS = {-1, -1, -1, -1};
    short[] STATS_TEXTS = {53, 54, 55, 56};
    /**
     * A separate array with the same values, so a write to STATS_TEXTS leaves this one as it is.
     */
    short[] STATS_TEXTS_DEFAULT = {53, 54, 55, 56};
    // a map view: the minimap with a cursor
    int[] MAP_VIEW_IDS = {-1};
    short[] MAP_VIEW_TEXTS = {93};
    int[] EXTRA_IDS = {80, 81, 82, 83, 84};
    short[] EXTRA_TEXTS = {180, 181, 182, 183, 184};
    int[] HELP_IDS = {209, 210, 211, 212, 213, 214, 215};
    short[] HELP_TEXTS = {203, 204, 97, 148, 205, 206, 149};
    // quit without saving, "no" preselected
    int[] QUIT_IDS = {-1, -1, 23, -2};
    short[] QUIT_TEXTS = {60, 61, 102, 103};
    int[] END_IDS = {-1};
    short[] END_TEXTS = {62};
    // discard a reward item: entry 3 becomes its command, entry 1 its name
    int[] CONFIRM_IDS = {-1, -1, -1, 49, -2};
    short[] CONFIRM_TEXTS = {63, 93, 93, 102, 103};
    int[] WARNING_IDS = {-1, -1, -1, 171, 170};
    short[] WARNING_TEXTS = {64, 65, 66, 102, 103};
    int[] MAIN_MENU_IDS = {172, 168, 167, 204, 205, 206, 166};
    short[] MAIN_MENU_TEXTS = {67, 68, 69, 70, 71, 72, 73};
    int[] DIFFICULTY_IDS = {217, 218, 219, 220, 221};
    short[] DIFFICULTY_TEXTS = {74, 75, 76, 77, 78};
    int[] TEXT_IDS = {-1};
    int[] RESULT_IDS = {-1};
    int[] BRIEFING_IDS = {173};
    int[] presetList = {};

    // tutorial steps: the one item allowed, the actions that end the step and its texts
    int[] TUTORIAL_ITEMS = {1, 4, 5, 6, 20, 2, 16, 11};
    /**
     * The tutorial arrays are indexed by step and must all keep eight entries.
     */
    int[] TUTORIAL_STEP_ACTIONS = {4, 1, 1, 1, 1, 3, 1, 1};
    short[] TUTORIAL_POPUP_TEXTS = {81, 82, 83, 84, 85, 86, 87, 88};
    short[] TUTORIAL_DONE_TEXTS = {89, 90, 91, 92, 104, 105, 106, 107};
    short[] TUTORIAL_TEXTS = {81, 82, 83, 84, 85, 86, 87, 88};

    // population of a zone by its level
    int[] LEVEL_WEIGHTS = {0, 100, 250, 500, 800, 1200};
    // spreads by distance in blocks: police and fire cover, pollution; roads, rails and industry by level
    int[][] COVER_SPREADS = {{2, 1}, {4, 2, 1}, {6, 3, 1}, {10, 8, 6, 4, 2}, {12, 10, 8, 6, 4, 2}, {16, 14, 12, 10, 8, 6, 4}};
    /**
     * The first two rows are negative and lower pollution.
     */
    int[][] POLLUTION_SPREADS = {{-10, -6, -3}, {-2, -1}, {40, 24, 12, 4}, {16, 8, 4}, {8, 4}, {20, 10, 4}, {30, 16, 6}};
    int[][] ROAD_POLLUTION_SPREADS = {{0}, {1}, {2, 1}};
    int[][] RAIL_POLLUTION_SPREADS = {{1}, {2, 1}, {3, 1}};
    /**
     * The inner rows go by level 0 to 4, and level 0 adds nothing.
     */
    int[][][] INDUSTRY_POLLUTION_SPREADS = {
        {{0}, {2, 1}, {4, 2}, {6, 3, 1}, {8, 4, 2}},
        {{0}, {3, 1}, {6, 3}, {9, 4, 2}, {12, 6, 3}}};
}
