import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements GameConstants, CommandHandler, Runnable {
    private static GameImage titleImage;
    private static GameImage backgroundImage;
    private static String nameText;
    private static Random random;
    private static int lastSaveIndex = 0;
    private static int levelCount;
    public static int screenId = 0;
    public static int lastScreen = -1;
    private static int[] config;
    private static int[] attrs;
    private static int[] itemNames;
    private static int[] mapInfo;
    private static String text;
    private static char[] textChars;
    private static int completedCount;
    private static int selectedLevel;
    private static int pendingIndex = -1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int frameCount = 0;
    private static int[] gameState;
    private static int[] results;
    private static byte[][] tiles;
    private static byte[][] tilesBackup;
    private static int[] levelIds;
    private static String[] levelNames;
    private static String briefing;
    private static int levelIndex;
    private static int[] menuIds;
    private static String[] menuLabels;
    private static int[] tileCounts = new int[4];
    private static int[] tilePercents = new int[4];
    private static short[] labelIds;
    private static short[] hintIds;
    private static int offsetX;
    private static int offsetY;
    private static int timer = 0;
    private static int ticks = 0;
    private static int selected;
    private static int scrollTop;
    private static int scrollOffset;
    private static int pressedKey = -1;
    private static int textHeight;
    private static boolean expanded;
    private static String statusText = "";
    private static int progressDone = 0;
    private static int progressTotal = 40;
    public static int difficulty = 0;
    public static Sim midlet;
    private static GameSceneState hud;
    private static final String[] messageTexts = new String[280];
    private static boolean confirmed;
    private static boolean fromOptions;
    private static boolean inHelp;
    private static boolean keepLayout;
    private static String titleText;
    private static boolean layoutChanged = false;
    private static int gameMode;
    private static int savedMode;
    private static int tutorialStep = 0;
    private static boolean continued = false;

    // Dispatches a menu command and sets up the screen that follows it.
    private static void handleCommand(int command) {
        // A value of 0 resets the cursor and scroll after the switch; cases that set it to 1 keep
        // them.
        int keepSelection = 0;
        // Captured before the reset so that back can return to the options screen that opened a
        // text page.
        boolean wasFromOptions = fromOptions;
        fromOptions = false;
        inHelp = false;
        // Cases that set this to false raise layoutChanged at the end.
        keepLayout = true;
        scrollOffset = 0;
        textHeight = 0;
        statusText = "";
        switch (command) {
            // Back. The screens 5, 2, 4, 14, 15 and 31 return to the main menu. Help pages 20..26
            // return to the help list, and the briefing (3) returns to level selection. Anything
            // else returns to options, if opened from there, or to screen 10.
            case -2:
                confirmed = false;
                if (screenId != 5 && screenId != 2 && screenId != 4 && screenId != 14 && screenId != 15 && screenId != 31) {
                    if (screenId >= 20 && screenId <= 26 || screenId == 15 || screenId == 31) {
                        handleCommand(205);
                        break;
                    }
                    if (screenId == 3) {
                        handleCommand(171);
                        break;
                    }
                    playSound(5);
                    if (wasFromOptions) {
                        handleCommand(3);
                        break;
                    }
                    screenId = 10;
                    break;
                }
                handleCommand(170);
                break;
            case 0:
                // menuIds takes the shared GAME_MENU_IDS array itself, so the writes below change
                // it for every later user. That is why both branches must set all four entries.
                menuIds = GameConstants.GAME_MENU_IDS;
                if (gameMode == 2) {
                    menuIds[0] = -1;
                    menuIds[1] = -1;
                    menuIds[2] = -1;
                    menuIds[3] = -1;
                    keepLayout = false;
                } else {
                    menuIds[0] = 10;
                    menuIds[1] = 11;
                    menuIds[2] = 12;
                    menuIds[3] = 13;
                }
                menuLabels = getTexts(GameConstants.GAME_MENU_TEXTS);
                if (difficulty == 3) {
                    // Owner numbers are shown from 1. Difficulty 3 uses a plain space instead of
                    // the possessive.
                    menuLabels[0] = new StringBuffer().append(Integer.toString(ownerOf(gameState[5]) + 1)).append(" ").append(menuLabels[0])
                            .toString();
                } else {
                    menuLabels[0] = new StringBuffer().append(Integer.toString(ownerOf(gameState[5]) + 1)).append("'s ").append(menuLabels[0])
                            .toString();
                }
                expanded = false;
                break;
            case 1:
                {
                    menuLabels = getTexts(BaseCanvas.MAP_MENU_TEXTS);
                    StringBuffer buffer = new StringBuffer();
                    String[] labels = menuLabels;
                    // 177 is used while the config value is 0 and 178 otherwise, the same as for
                    // every toggle here.
                    labels[2] = buffer.append(labels[2]).append(config[13] == 0 ? messageTexts[177] : messageTexts[178]).toString();
                    // A copy is taken here so the tutorial edits below never reach MAP_MENU_IDS.
                    menuIds = new int[BaseCanvas.MAP_MENU_IDS.length];
                    System.arraycopy(BaseCanvas.MAP_MENU_IDS, 0, menuIds, 0, BaseCanvas.MAP_MENU_IDS.length);
                    if (gameMode == 2) {
                        menuIds[0] = 23;
                        menuIds[1] = -1;
                        menuIds[2] = -1;
                        menuIds[3] = -1;
                        menuLabels[0] = messageTexts[151];
                        menuLabels[1] = messageTexts[93];
                        menuLabels[2] = messageTexts[93];
                        menuLabels[3] = messageTexts[93];
                    }
                    break;
                }
            case 2:
                {
                    // Counts the map's tiles per owner
                    int[] counts = {0, 0, 0, 0};
                    for (int row = 0; row < mapInfo[17]; row++) {
                        for (int col = 0; col < mapInfo[16]; col++) {
                            byte tile;
                            if (isPlayerTile(tile = tiles[row][col])) {
                                // counts has four cells and cell 3 is for other tiles, so
                                // isPlayerTile must only accept values whose tile - 33 falls in
                                // 0..3.
                                counts[tile - 33]++;
                            } else if (isOtherTile(tile)) {
                                counts[3]++;
                            }
                        }
                    }
                    int total = counts[0] + counts[1] + counts[2] + counts[3];
                    for (int idx = 0; idx < 4; idx++) {
                        // STATS_TEXTS is shared and can be changed elsewhere, so it is reset from
                        // the defaults before labels are built from it.
                        GameConstants.STATS_TEXTS[idx] = GameConstants.STATS_TEXTS_DEFAULT[idx];
                    }
                    menuIds = GameConstants.STATS_IDS;
                    menuLabels = getTexts(GameConstants.STATS_TEXTS);
                    for (int idx = 0; idx < 4; idx++) {
                        tileCounts[idx] = counts[idx];
                        // Integer division truncates, so the percentages may not add up to 100.
                        // For example, counts {1,1,1,0} give 33 each, 99 in total. An empty map
                        // gives all zeros instead of dividing by zero.
                        tilePercents[idx] = total == 0 ? 0 : counts[idx] * 100 / total;
                    }
                    // Each entry takes 20 pixels of height, e.g. four entries give 80.
                    textHeight = 20 * menuIds.length;
                    keepLayout = false;
                    break;
                }
            case 3:
                {
                    menuIds = BaseCanvas.OPTIONS_IDS;
                    menuLabels = getTexts(BaseCanvas.OPTIONS_TEXTS);
                    // gameState[4] values 0..3 map to messageTexts 167 down to 164. Any other
                    // value leaves the label as loaded.
                    switch (gameState[4]) {
                        case 0:
                            menuLabels[2] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[167]).toString();
                            break;
                        case 1:
                            menuLabels[2] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[166]).toString();
                            break;
                        case 2:
                            menuLabels[2] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[165]).toString();
                            break;
                        case 3:
                            menuLabels[2] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[164]).toString();
                            break;
                        default:
                            break;
                    }
                    StringBuffer buffer = new StringBuffer();
                    String[] labels = menuLabels;
                    labels[3] = buffer.append(labels[3]).append(messageTexts[config[1] == 0 ? 177 : 178]).toString();
                    // Only when the fifth entry is the vibration toggle (29) does it get an on/off
                    // suffix.
                    if (menuIds[4] == 29) {
                        StringBuffer buffer1 = new StringBuffer();
                        String[] labels2 = menuLabels;
                        labels2[4] = buffer1.append(labels2[4]).append(messageTexts[config[2] == 0 ? 177 : 178]).toString();
                    }
                    break;
                }
            case 4:
                menuIds = GameConstants.HELP_IDS;
                menuLabels = getTexts(GameConstants.HELP_TEXTS);
                break;
            case 5:
                menuIds = GameConstants.EXTRA_IDS;
                menuLabels = getTexts(GameConstants.EXTRA_TEXTS);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                expanded = !expanded;
                keepSelection = 1;
                break;
            case 20:
            case 21:
                {
                    // Slot 0 belongs to mode 0 and slot 4 to the other modes. When the slot is
                    // empty there is nothing to overwrite, so no confirmation is asked.
                    if (isSlotEmpty(gameMode == 0 ? 0 : 4)) {
                        confirmed = true;
                    }
                    // The first pass only shows the question and rewrites the last two ids of the
                    // current menu: the first becomes back (-2), the second repeats this command.
                    // Since confirmed is then true, picking that entry runs the save branch below.
                    // Back clears confirmed again.
                    if (!confirmed) {
                        // Asks for confirmation first, then repeats this command
                        text = messageTexts[250];
                        if (gameMode == 0) {
                            text = new StringBuffer().append(text).append(messageTexts[237]).toString();
                        } else if (gameMode == 1) {
                            text = new StringBuffer().append(text).append(messageTexts[235]).toString();
                        }
                        text = new StringBuffer().append(text).append(messageTexts[251]).append("|").append(messageTexts[103]).append("|")
                                .append(messageTexts[102]).toString();
                        textChars = GameSceneState.wrap(text, 211);
                        text = new String(textChars);
                        showText(text);
                        // confirmed stays true until back clears it.
                        menuIds[menuIds.length - 2] = -2;
                        menuIds[menuIds.length - 1] = command;
                        confirmed = true;
                        break;
                    }
                    setSoftKey(0, 93);
                    setSoftKey(1, 93);
                    menuIds = GameConstants.END_IDS;
                    menuLabels = getTexts(GameConstants.END_TEXTS);
                    keepLayout = false;
                    invalidate(31);
                    hud.reset(true);
                    // Progress is saved before leaving, while the current state is still set.
                    saveProgress();
                    resetView();
                    // Command 20 returns to screen 7 and 21 returns to the main menu.
                    if (command == 20) {
                        screenId = 7;
                        break;
                    }
                    handleCommand(170);
                    break;
                }
            case 22:
                menuIds = GameConstants.SETTINGS_IDS;
                menuLabels = getTexts(GameConstants.SETTINGS_TEXTS);
                selected = 3;
                scrollTop = 0;
                keepSelection = 1;
                break;
            case 23:
                handleCommand(170);
                break;
            case 25:
                // Cycles gameState[4] through 0, 1, 2, 3 and back to 0.
                gameState[4] = ++gameState[4] % 4;
                switch (gameState[4]) {
                    case 0:
                        menuLabels[selected] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[167]).toString();
                        break;
                    case 1:
                        menuLabels[selected] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[166]).toString();
                        break;
                    case 2:
                        menuLabels[selected] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[165]).toString();
                        break;
                    case 3:
                        menuLabels[selected] = new StringBuffer().append(messageTexts[148]).append(": ").append(messageTexts[164]).toString();
                        break;
                    default:
                        break;
                }
                keepSelection = 1;
                break;
            case 26:
                {
                    config[12] = config[12] == 0 ? 1 : 0;
                    menuLabels[selected] = new StringBuffer().append(messageTexts[259]).append(messageTexts[config[12] == 0 ? 177 : 178]).toString();
                    keepSelection = 1;
                    saveSettings();
                    break;
                }
            case 27:
                {
                    config[13] = config[13] == 0 ? 1 : 0;
                    menuLabels[selected] = new StringBuffer().append(messageTexts[234]).append(messageTexts[config[13] == 0 ? 177 : 178]).toString();
                    keepSelection = 1;
                    saveSettings();
                    break;
                }
            case 28:
                {
                    // The points still needed for the next rank: 25 * L * (L + 11) - config[5],
                    // where L is config[6]. For example, L = 2 and config[5] = 400 gives 650 - 400
                    // = 250. The line is only added below rank 50.
                    int needed = 25 * config[6] * (config[6] + 11) - config[5];
                    text = new StringBuffer().append(messageTexts[185]).append(config[6]).append(".").toString();
                    if (config[6] < 50) {
                        text = new StringBuffer().append(text).append("|").append(messageTexts[192]).append(needed).append(messageTexts[193])
                                .append(" ").append(messageTexts[194]).toString();
                    }
                    text = new String(GameSceneState.wrap(text, 211));
                    fromOptions = true;
                    keepLayout = false;
                    titleText = messageTexts[191];
                    showText(text);
                    break;
                }
            case 29:
                {
                    config[2] = config[2] == 0 ? 1 : 0;
                    menuLabels[selected] = new StringBuffer().append(messageTexts[161]).append(messageTexts[config[2] == 0 ? 177 : 178]).toString();
                    // Feedback is given only when the value turns 0, the state labelled with
                    // messageTexts[177]; case 30 follows the same rule for sound.
                    if (config[2] == 0) {
                        Effects.vibrate(300);
                    }
                    keepSelection = 1;
                    saveSettings();
                    break;
                }
            case 30:
                {
                    config[1] = config[1] == 0 ? 1 : 0;
                    menuLabels[selected] = new StringBuffer().append(messageTexts[160]).append(config[1] == 0 ? messageTexts[177] : messageTexts[178]).toString();
                    if (config[1] == 0) {
                        playSound(4);
                    }
                    keepSelection = 1;
                    saveSettings();
                    break;
                }
            // The briefing loads lazily. Mode 0 reads it from the level data, the other modes use
            // fixed text, and the tutorial shows the text for its current step.
            case 31:
                if (gameMode == 2) {
                    text = new String(GameSceneState.wrap(messageTexts[GameConstants.TUTORIAL_TEXTS[tutorialStep]], 210));
                } else {
                    if (briefing == null) {
                        if (gameMode == 0) {
                            loadData(1, 0);
                            loadData(2, mapInfo[0]);
                        } else {
                            briefing = messageTexts[238];
                        }
                    }
                    text = new String(GameSceneState.wrap(briefing, 210));
                }
                fromOptions = true;
                keepLayout = false;
                titleText = messageTexts[159];
                showText(text);
                break;
            case 32:
                {
                    fromOptions = true;
                    titleText = messageTexts[162];
                    int itemCount;
                    // There is one entry per item plus a trailing back entry (-2). Item commands
                    // run from 33 upward, and only 33..48 are handled, which allows up to 16
                    // items. The back label is 189 when there are no items and 179 otherwise.
                    menuIds = new int[(itemCount = itemCount()) + 1];
                    menuLabels = new String[itemCount + 1];
                    for (int idx = 0; idx < itemCount; idx++) {
                        menuIds[idx] = 33 + idx;
                        menuLabels[idx] = messageTexts[itemNames[idx]];
                    }
                    menuIds[itemCount] = -2;
                    menuLabels[itemCount] = messageTexts[itemCount == 0 ? 189 : 179];
                    break;
                }
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                {
                    // The label is read before menuLabels is replaced. menuIds[3] maps the item
                    // command to its use command, e.g. 35 becomes 51, which reaches useItem(2).
                    // The write goes into the shared CONFIRM_IDS array.
                    String label = menuLabels[selected];
                    menuIds = GameConstants.CONFIRM_IDS;
                    menuLabels = getTexts(GameConstants.CONFIRM_TEXTS);
                    menuIds[3] = 49 + (command - 33);
                    menuLabels[1] = new StringBuffer().append(label).append("?").toString();
                    selected = 4;
                    scrollTop = 0;
                    keepSelection = 1;
                    break;
                }
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                // Commands 49..64 give item indexes 0..15.
                useItem(command - 49);
                screenId = 7;
                playSound(4);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
                openTopic(command);
                menuIds = GameConstants.TOPIC_IDS;
                menuLabels = getTexts(GameConstants.TOPIC_TEXTS);
                keepLayout = false;
                break;
            case 166:
                // platformRequest returning true means the MIDlet must exit before the request can
                // be served, so the app exits. If the request cannot be handled, the URL is
                // cleared so the fallback message below is shown.
                if (Sim.updateUrl != null) {
                    try {
                        if (((MIDlet) midlet).platformRequest(Sim.updateUrl)) {
                            exitApp();
                        }
                    } catch (ConnectionNotFoundException e) {
                        Sim.updateUrl = null;
                    }
                }
                if (Sim.updateUrl == null) {
                    // Text 254 is for the default carrier and 255 for the others.
                    textChars = GameSceneState.wrap(messageTexts[Sim.carrier == Sim.carrierDefault ? 254 : 255], 211);
                    text = new String(textChars);
                    screenId = 31;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                }
                break;
            case 167:
            case 168:
                // initGame runs before gameMode is set. Command 168 starts mode 0 and 167 mode 1.
                // An occupied slot leads to the overwrite warning (169) when config[12] is set.
                initGame();
                gameMode = command == 168 ? 0 : 1;
                if (config[12] != 0 && !isSlotEmpty(gameMode == 0 ? 0 : 4)) {
                    handleCommand(169);
                    break;
                }
                handleCommand(171);
                break;
            case 169:
                menuIds = GameConstants.WARNING_IDS;
                menuLabels = getTexts(GameConstants.WARNING_TEXTS);
                screenId = 5;
                break;
            case 170:
                if (Sim.carrier == Sim.carrierNoExit) {
                    // This carrier's main menu goes without its last entry
                    menuIds = new int[GameConstants.MAIN_MENU_IDS.length - 1];
                    short[] textIds = new short[GameConstants.MAIN_MENU_TEXTS.length - 1];
                    System.arraycopy(GameConstants.MAIN_MENU_IDS, 0, menuIds, 0, menuIds.length);
                    System.arraycopy(GameConstants.MAIN_MENU_TEXTS, 0, textIds, 0, textIds.length);
                    menuLabels = getTexts(textIds);
                } else {
                    menuIds = GameConstants.MAIN_MENU_IDS;
                    menuLabels = getTexts(GameConstants.MAIN_MENU_TEXTS);
                }
                screenId = 1;
                break;
            case 171:
                // With config[12] at 0 the tutorial runs first. The chosen mode is kept in
                // savedMode, and the level list is skipped in favour of the first level command.
                if (config[12] == 0) {
                    savedMode = gameMode;
                    gameMode = 2;
                    handleCommand(174);
                    break;
                }
                statusText = messageTexts[188];
                setSoftKey(0, 93);
                setSoftKey(1, 93);
                invalidate(31);
                hud.reset(true);
                if (gameMode == 0) {
                    scrollTop = 0;
                    selected = 0;
                    keepSelection = 1;
                    // The level list loads only once and stays until difficulty changes; if
                    // loading fails, the main menu is shown.
                    if (levelIds == null && !loadData(1, config[6])) {
                        handleCommand(170);
                        break;
                    }
                    selected = lastSaveIndex;
                    // This keeps the chosen level three rows below the top, or four when it is the
                    // last one. For example, with 10 levels and lastSaveIndex 9, scrollTop is 5;
                    // with lastSaveIndex 2 it is max(0, -1) = 0.
                    int visibleAbove = lastSaveIndex == levelIds.length - 1 ? 4 : 3;
                    scrollTop = Math.max(0, selected - visibleAbove);
                    statusText = "";
                    menuIds = new int[levelIds.length];
                    menuLabels = new String[levelIds.length];
                    for (int idx = 0; idx < levelIds.length; idx++) {
                        // Level entries send commands 174 + index. Only 174..203 are handled, so
                        // at most 30 levels can be picked.
                        menuIds[idx] = 174 + idx;
                        menuLabels[idx] = levelNames[idx];
                    }
                    screenId = 2;
                    break;
                }
                handleCommand(174);
                break;
            case 172:
                // Set before loading so the flag is already in place for any code the load
                // reaches.
                continued = true;
                setSoftKey(0, 93);
                setSoftKey(1, 93);
                if (loadSavedGame()) {
                    screenId = 6;
                    if (gameMode == 0) {
                        loadData(1, 0);
                        loadData(2, mapInfo[0]);
                        break;
                    }
                    briefing = messageTexts[238];
                    break;
                }
                handleCommand(170);
                break;
            case 173:
                progressDone = 0;
                // Screen 0 shows loading progress against 313 steps while the level at levelIndex
                // loads.
                progressTotal = 313;
                screenId = 0;
                invalidate(31);
                hud.reset(true);
                if (loadData(3, levelIds[levelIndex])) {
                    screenId = 6;
                    break;
                }
                handleCommand(170);
                break;
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
                switch (gameMode) {
                    case 0:
                        // Commands map to level indexes: 174 is level 0.
                        levelIndex = command - 174;
                        selectedLevel = levelIndex;
                        if (loadData(2, levelIds[levelIndex])) {
                            menuIds = GameConstants.BRIEFING_IDS;
                            screenId = 3;
                            break;
                        }
                        handleCommand(170);
                        break;
                    case 1:
                        briefing = messageTexts[238];
                        screenId = 3;
                        break;
                    case 2:
                        briefing = new String(GameSceneState.wrap(messageTexts[261], 220));
                        screenId = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 204:
                {
                    int count;
                    // The last preferences entry is dropped when extended settings are off on a
                    // nonzero profile. Only count entries are copied, so both arrays keep the same
                    // length.
                    int[] ids = new int[count = !Sim.extendedSettings && Sim.profile != 0 ? BaseCanvas.PREFS_TEXTS.length - 1 : BaseCanvas.PREFS_TEXTS.length];
                    String[] texts = new String[count];
                    for (int idx = 0; idx < count; idx++) {
                        ids[idx] = BaseCanvas.PREFS_IDS[idx];
                        texts[idx] = messageTexts[BaseCanvas.PREFS_TEXTS[idx]];
                    }
                    menuIds = ids;
                    menuLabels = texts;
                    // idx follows label positions. Label 0 always gets the sound state. Label 1
                    // gets the vibration state only when its id is 29; otherwise the config[12]
                    // and config[13] states move up one place. The list needs at least three
                    // labels, or four when id 29 is present.
                    int idx = 0;
                    StringBuffer buffer = new StringBuffer();
                    String[] labels = menuLabels;
                    labels[0] = buffer.append(labels[0]).append(messageTexts[config[1] == 0 ? 177 : 178]).toString();
                    if (menuIds[1] == 29) {
                        StringBuffer buffer1 = new StringBuffer();
                        String[] labels2 = menuLabels;
                        idx++;
                        labels2[1] = buffer1.append(labels2[1]).append(messageTexts[config[2] == 0 ? 177 : 178]).toString();
                    }
                    StringBuffer buffer1 = new StringBuffer();
                    String[] labels2 = menuLabels;
                    StringBuffer buffer2 = buffer1.append(labels2[++idx]);
                    labels2[idx] = buffer2.append(messageTexts[config[12] == 0 ? 177 : 178]).toString();
                    StringBuffer buffer3 = new StringBuffer();
                    String[] labels3 = menuLabels;
                    StringBuffer buffer4 = buffer3.append(labels3[++idx]);
                    labels3[idx] = buffer4.append(messageTexts[config[13] == 0 ? 177 : 178]).toString();
                    screenId = 4;
                    break;
                }
            case 205:
                menuIds = GameConstants.HELP_IDS;
                menuLabels = getTexts(GameConstants.HELP_TEXTS);
                screenId = 14;
                break;
            case 206:
                textChars = GameSceneState.wrap(messageTexts[190], 211);
                text = new String(textChars);
                menuIds = GameConstants.TEXT_IDS;
                menuLabels = new String[]{text};
                textHeight = GameSceneState.textHeight(textChars);
                screenId = 15;
                break;
            case 207:
                {
                    int needed = 25 * config[6] * (config[6] + 11) - config[5];
                    statusText = new StringBuffer().append(messageTexts[185]).append(Integer.toString(config[6])).append(".").toString();
                    if (config[6] < 50) {
                        statusText = new StringBuffer().append(statusText).append("|").append(messageTexts[192]).append(Integer.toString(needed))
                                .append(messageTexts[193]).toString();
                        statusText = new StringBuffer().append(statusText).append("|").append(messageTexts[194]).toString();
                    }
                    screenId = 28;
                    break;
                }
            case 208:
                statusText = messageTexts[216];
                screenId = 27;
                break;
            case 209:
                textChars = GameSceneState.wrap(messageTexts[208], 211);
                text = new String(textChars);
                // Help topics open as their own screens 20..26, but on screen 11 they are shown
                // inline with a title and keep the selection.
                if (screenId != 11) {
                    screenId = 20;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[203];
                showText(text);
                break;
            case 210:
                textChars = GameSceneState.wrap(messageTexts[209], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 21;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[204];
                showText(text);
                break;
            case 211:
                textChars = GameSceneState.wrap(messageTexts[210], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 22;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[97];
                showText(text);
                break;
            case 212:
                textChars = GameSceneState.wrap(messageTexts[211], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 23;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[148];
                showText(text);
                break;
            case 213:
                textChars = GameSceneState.wrap(messageTexts[212], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 24;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[205];
                showText(text);
                break;
            case 214:
                textChars = GameSceneState.wrap(messageTexts[213], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 25;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[206];
                showText(text);
                break;
            case 215:
                textChars = GameSceneState.wrap(messageTexts[214], 211);
                text = new String(textChars);
                if (screenId != 11) {
                    screenId = 26;
                    menuIds = GameConstants.TEXT_IDS;
                    menuLabels = new String[]{text};
                    textHeight = GameSceneState.textHeight(textChars);
                    break;
                }
                keepSelection = 1;
                inHelp = true;
                keepLayout = false;
                titleText = messageTexts[149];
                showText(text);
                break;
            case 216:
                menuIds = GameConstants.DIFFICULTY_IDS;
                menuLabels = getTexts(GameConstants.DIFFICULTY_TEXTS);
                screenId = 30;
                break;
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
                // Commands 217..221 give difficulty 1..5. Only a real change clears levelIds,
                // forcing a reload, and reloads the strings before saving.
                if (config[9] != command - 217 + 1) {
                    statusText = messageTexts[188];
                    setSoftKey(0, 93);
                    setSoftKey(1, 93);
                    invalidate(31);
                    hud.reset(true);
                    difficulty = command - 217 + 1;
                    config[9] = difficulty;
                    levelIds = null;
                    loadStrings();
                    saveSettings();
                }
                screenId = 1;
                handleCommand(170);
                break;
            case 222:
                {
                    // Builds the end-of-level summary text
                    menuIds = GameConstants.RESULT_IDS;
                    // The summary is built into label 0 of the current menuLabels array, which
                    // must hold at least one entry. Parts are joined with "|" and then wrapped to
                    // width 211.
                    menuLabels[0] = "";
                    // The score line and the rank or points-needed lines appear only when
                    // results[24] reaches 60.
                    if (results[24] >= 60) {
                        StringBuffer buffer = new StringBuffer();
                        String[] labels = menuLabels;
                        labels[0] = buffer.append(labels[0]).append(Integer.toString(results[24])).append(messageTexts[187]).toString();
                        if (results[25] > 0) {
                            StringBuffer buffer1 = new StringBuffer();
                            String[] labels2 = menuLabels;
                            labels2[0] = buffer1.append(labels2[0]).append(messageTexts[185]).append(Integer.toString(results[25]))
                                    .append(".|").toString();
                        } else if (config[6] < 50) {
                            int needed = 25 * config[6] * (config[6] + 11) - config[5];
                            StringBuffer buffer1 = new StringBuffer();
                            String[] labels2 = menuLabels;
                            labels2[0] = buffer1.append(labels2[0]).append(messageTexts[192]).append(Integer.toString(needed))
                                    .append(messageTexts[193]).append(" ").append(messageTexts[194]).toString();
                        }
                    }
                    // A negative results[26] means no item was gained, so the item lines are
                    // skipped.
                    if (results[26] >= 0) {
                        StringBuffer buffer = new StringBuffer();
                        String[] labels = menuLabels;
                        labels[0] = buffer.append(labels[0]).append(messageTexts[143]).append(messageTexts[itemNames[results[26]]]).append("|").toString();
                        if (getSlotState(results[26]) == 0) {
                            StringBuffer buffer1 = new StringBuffer();
                            String[] labels2 = menuLabels;
                            labels2[0] = buffer1.append(labels2[0]).append(messageTexts[225]).append("|").toString();
                        } else if (getSlotState(results[26]) == 1) {
                            StringBuffer buffer1 = new StringBuffer();
                            String[] labels2 = menuLabels;
                            labels2[0] = buffer1.append(labels2[0]).append(messageTexts[224]).append("|").toString();
                        }
                    }
                    // config[10] holds one completion bit per level. selectedLevel comes from
                    // commands 174..203, so it is 0..29 and fits in an int. Only a first
                    // completion sets the bit and reloads the level list, and that happens before
                    // completedCount is compared.
                    if ((config[10] & 1 << selectedLevel) == 0) {
                        config[10] |= 1 << selectedLevel;
                        loadData(1, config[6]);
                        // Text 233 is added only while completedCount + 5 <= levelCount.
                        if (completedCount + 5 <= levelCount) {
                            StringBuffer buffer = new StringBuffer();
                            String[] labels = menuLabels;
                            labels[0] = buffer.append(labels[0]).append(messageTexts[233]).toString();
                        }
                    }
                    // config[14] is a one-time flag: the all-levels-completed opening 252 is shown
                    // once, and later summaries get the 142/144 framing.
                    if (completedCount == levelCount && config[14] == 0) {
                        menuLabels[0] = new StringBuffer().append(messageTexts[252]).append(menuLabels[0]).toString();
                        config[14] = 1;
                    } else {
                        menuLabels[0] = new StringBuffer().append(messageTexts[142]).append(menuLabels[0]).toString();
                        StringBuffer buffer = new StringBuffer();
                        String[] labels = menuLabels;
                        labels[0] = buffer.append(labels[0]).append(messageTexts[144]).toString();
                    }
                    // Slots of state 1 have their attribute at attrs[25 + 10 * slot] cleared, e.g.
                    // slot 3 clears attrs[55]. The stride is 10 per slot across 16 slots.
                    for (int slot = 0; slot < 16; slot++) {
                        if (getSlotState(slot) == 1) {
                            attrs[25 + 10 * slot] = 0;
                        }
                    }
                    textChars = GameSceneState.wrap(menuLabels[0], 211);
                    menuLabels[0] = new String(textChars);
                    textHeight = GameSceneState.textHeight(textChars);
                    // Both are saved because config[10], config[14] and attrs may have changed
                    // above.
                    saveProgress();
                    saveSettings();
                    break;
                }
            case 223:
                statusText = new StringBuffer().append(messageTexts[222]).append(messageTexts[223]).append(messageTexts[138]).append("?").toString();
                screenId = 29;
                break;
            default:
                break;
        }
        if (keepSelection == 0) {
            scrollTop = 0;
            selected = 0;
        }
        // Skips hidden entries
        while (selected < menuIds.length - 1 && menuIds[selected] == -1 && !menuIds.equals(GameConstants.END_IDS)) {
            selected++;
        }
        if (!keepLayout) {
            layoutChanged = true;
        }
        // A screen that did not change still has to be redrawn.
        if (lastScreen == screenId) {
            invalidate(31);
        }
    }
}
