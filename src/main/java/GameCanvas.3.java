import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements GameConstants, CommandListener, Runnable {
	private static GameState gameStateA;
	private static GameState highlightFont;
	private static int stateCode = 0;
	public static int screenState = 0;
	private static int[] settings;
	private static int[] extraSettings;
	private static int[] mapInfo;
	private static char[] charBuffer;
	private static int bonusCount;
	private static int mapParams[];
	private static int counter;
	public static boolean isRunning = false;
	private static int activeIndex = -1;
	private static int[] objectState;
	private static int[] bonuses;
	private static byte[][] cellKinds;
	private static int[][] cellValues;
	private static int cellCount;
	private static int animTick = 0;
	private static int lastTickTime = 0;
	private static int lastKey = -1;
	private static int currentKeys = 0;
	private static String statusMessage = "";
	private static int loadProgress = 0;
	private static int progressTotal = 40;
	private static GameSceneState backPainter;
	private static GameSceneState miniPainter;
	private static String lastMessage;
	private static int animFrame = 0;
	private static int animPhase = 0;
	public static int difficulty = 0;
	private static GameSceneState renderer;
	private static final String[] strings = new String[280];
	private static int gameMode;
	private static int currentStep = 1;
	
	/**
	 * Writes 200 settings then 17 extra settings as ints, 868 bytes, to record 1; loadPersonalData
	 * reads them in the same order.
	 */
	private static boolean savePersonalData() {
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		boolean status = true;
		if (settings[7] == 0) setDefaults();
		// The record always stores settings[0] as 0; in memory it becomes 100 afterwards, whether
		// or not the write succeeded.
		settings[0] = 0;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int index = 0; index < 200; index++) {
				dataOut.writeInt(settings[index]);
			}
			for (int index = 0; index < 17; index++) {
				dataOut.writeInt(extraSettings[index]);
			}
			// Record store errors are caught here and leave the returned status true.
			try {
				byte[] data = byteOut.toByteArray();
				RecordStore store;
				// A new store's first record gets ID 1, so later saves overwrite it in place.
				if ((store = RecordStore.openRecordStore("personal_data", true)).getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length); 
				store.closeRecordStore();
			} catch (Exception ex) {}
				dataOut.close();
				byteOut.close();
				writeIntAt(8, 100);
				saveScratchpad();
		} catch (Exception ex) {
			try {
				if (dataOut != null)
					dataOut.close(); 
				if (byteOut != null)
					byteOut.close(); 
			} catch (Exception ex2) {}
				status = false;
		}
		settings[0] = 100;
		return status;
	}
	
	private static boolean loadPersonalData() {
		byte[] data = null;
		boolean status = true;
		try {
			RecordStore store = RecordStore.openRecordStore("personal_data", false);
			data = store.getRecord(1);
		} catch (Exception ex) {
			status = false;
		}
		// A missing store or record returns false; a short record keeps the unread settings as
		// they were and still returns true.
		if (data == null) return false;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			for (int index = 0; index < 200; index++) {
				settings[index] = dataIn.readInt();
			}
			for (int index = 0; index < 17; index++) {
				extraSettings[index] = dataIn.readInt();
			}
		} catch (Exception ex) {}
		if (settings[6] < 1) settings[6] = 1;		
		difficulty = settings[9];
		return status;
	}
	
	/**
	 * Layout: 60 rows of 60 kind bytes, 3600 cell ints, 160 map ints, 80 object ints, bonusCount,
	 * 33 map params, counter; 19100 bytes. loadGameState must read in this order.
	 */
	private static synchronized boolean saveGameState() {
		DataOutputStream dataOut = null;
		ByteArrayOutputStream byteOut = null;
		int savedValue = mapInfo[0];
		boolean result;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int index = 0; index < 60; index++)
				dataOut.write(cellKinds[index], 0, 60);
			
			for (int row = 0; row < 60; row++) {
				for (int col = 0; col < 60; col++) 
					dataOut.writeInt(cellValues[row][col]);
				}
			for (int index = 0; index < 160; index++)
				dataOut.writeInt(mapInfo[index]);
			
			for (int index = 0; index < 80; index++)
				dataOut.writeInt(objectState[index]);
			
			dataOut.writeInt(bonusCount);
			for (int index = 0; index < 33; index++)
				dataOut.writeInt(mapParams[index]);
			
			dataOut.writeInt(counter);
			try {
				byte[] data = byteOut.toByteArray();
				RecordStore store;
				if ((store = RecordStore.openRecordStore((gameMode == 0) ? "scenario" : "freeplay", true)).getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length); 
				store.closeRecordStore();
			} catch (Exception ex) {}
				dataOut.close();
				byteOut.close();
				// Scenario writes mapInfo[0] at offset 0, free play at offset 4.
				writeIntAt((gameMode == 0) ? 0 : 4, savedValue);
				// Every game save also saves personal data, and its result is returned.
				result = savePersonalData();
				saveScratchpad();
		} catch (Exception ex) {
			try {
				if (dataOut != null)
					dataOut.close(); 
				if (byteOut != null)
					byteOut.close(); 
			} catch (Exception ex2) {}
				result = false;
		}
		mapInfo[0] = savedValue;
		return result;
	}
	
	private static boolean loadGameState() {
		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		boolean status = true;
		// 333 progress steps: 60 + 160 + 80 + 33 records read below
		loadProgress = 0;
		progressTotal = 333;
		screenState = 0;
		renderScreen(31);
		renderer.refresh(true);
		try {
			RecordStore store = RecordStore.openRecordStore((gameMode == 0) ? "scenario" : "freeplay", false);
			byte[] data = store.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			// Kind rows give no progress steps; each cellValues row counts as one.
			for (int index = 0; index < 60; index++)
				dataIn.readFully(cellKinds[index]);	
			
			for (int index = 0; index < 60; index++) {
				for (int col = 0; col < 60; col++)
					cellValues[index][col] = dataIn.readInt(); 
				loadProgress++;
				renderScreen(31);
				renderer.refresh(true);
			} 
			for (int index = 0; index < 160; index++) {
				mapInfo[index] = dataIn.readInt();
				loadProgress++;
				renderScreen(31);
				renderer.refresh(true);
			} 
			for (int index = 0; index < 80; index++) {
				objectState[index] = dataIn.readInt();
				loadProgress++;
				renderScreen(31);
				renderer.refresh(true);
			} 
			bonusCount = dataIn.readInt();
			for (int index = 0; index < 33; index++) {
				mapParams[index] = dataIn.readInt();
				loadProgress++;
				renderScreen(31);
				renderer.refresh(true);
			} 
			counter = dataIn.readInt();
			resetMap();
			statusMessage = "";
		} catch (Exception ex) {
			statusMessage = "error|" + ex.toString();
			status = false;
		} 
		try {
			if (dataIn != null) dataIn.close();
			if (byteIn != null) byteIn.close();
		} catch (Exception ex) {}
		if (statusMessage.length() > 0) {
			renderScreen(31);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {}
			statusMessage = "";
			renderScreen(31);
		}
		return status;
	}
	
	private static int getSizeForLevel(int level) {
		switch (level) {
			case 2: return 14;
			case 3: return 42;
			case 4: return 84;
		}
		return 0;
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		// Anchor 20 is TOP | LEFT.
		if (backImage != null) graphics.drawImage(backImage, 0, 0, 20);
	}
	
	private static Image backImage;
	
	// Draws the digits of value right to left, starting at x
	private static void drawNumber(GameSceneState painter, int x, int y, int value) {
		Image numberImage = getImage(3);
		do {
			// Digit d sits at x = d * 12 in the strip. The do-while draws one 0 for zero; 305 at x
			// 100 draws 5 at 100, 0 at 88, 3 at 76.
			painter.drawRegion(numberImage, x, y, value % 10 * 12, 0, 12, 24);
			value /= 10;
			x -= 12;
		} while (value > 0);
	}
	
	private static void paintMap() {
		GameSceneState painter;
		painter = backPainter;
		painter.setColor(0);
		painter.fillRect(0, 0, 240, 224);
		int rows = mapInfo[17];
		int cols = mapInfo[16];
		int originX = (objectState[0] + objectState[1] >> 1) - (rows >> 1) + 1;
		int originY = (objectState[1] - objectState[0] >> 1) + (rows >> 1) - 1;
		for (int r = -2; r < 34; r++) {
			// c starts at -7 or -6 by row, so c and r always have opposite parity and each screen
			// row covers every other diamond column.
			for (int c = (r - 1) % 2 - 6; c < 16; c += 2) {
				// Subtracting 1 for negatives turns Java's truncating division into floor, so c =
				// -3 gives -2, not -1; the r term in tileY rounds up instead.
				int tileX = originX + (c - ((c < 0) ? 1 : 0)) / 2 + (r - ((r < 0) ? 1 : 0)) / 2;
				int tileY = originY - (c - ((c < 0) ? 1 : 0)) / 2 + (r + ((r < 0) ? 0 : 1)) / 2;
				if (tileX < 0 || tileX > cols - 1 || tileY < 0 || tileY > rows - 1) continue;
				int kind = cellKinds[tileY][tileX];
				int value = cellValues[tileY][tileX];
				int size = charClass(kind);
				if (kind == 32) { // part of a larger object: draw it only from its anchor cell
					int ux = unsignedLow(value);
					int uy = secondByte(value);
					kind = cellKinds[uy][ux];
					value = cellValues[uy][ux];
					size = charClass(kind);
					// A multi-cell object is drawn once, from the continuation cell in its anchor
					// column and bottom row (uy + size - 1).
					if (ux != tileX || uy + size - 1 != tileY) continue;
				} else {
					// Anchor cells of objects larger than one cell are skipped, since their
					// continuation cell draws them.
					if (size > 1) continue;
				}
				int px = c * 15;
				// Tiles are 30 by 14 pixels; py is the sprite's bottom edge, so each sprite is
				// drawn at py minus its own height.
				int py = (r + size + 1) * 7;
				if (hasFlagBit29(value)) {
					switch (size) {
						case 1:
							// Flagged cells alternate two frames 30 * size wide, picked by
							// animFrame; each size has its own sheet and height.
							painter.drawRegion(getImage(12), px, py - 26, animFrame % 2 * size * 30, 0, 30 * size, 26);
							break;
						case 2:
							painter.drawRegion(getImage(25), px, py - 44, animFrame % 2 * size * 30, 0, 30 * size, 44);
							break;
						case 3:
							painter.drawRegion(getImage(26), px, py - 62, animFrame % 2 * size * 30, 0, 30 * size, 62);
							break;
						case 4:
							painter.drawRegion(getImage(27), px, py - 79, animFrame % 2 * size * 30, 0, 30 * size, 79);
							break;
					}
					continue;
				}
				if (size == 1) {
					// Single-cell sprites are also culled to within one row and column of the
					// screen.
					if (r < -1 || r > 32 || c < -1 || c > 16) continue;
					if (kind <= 13) {
						// Sheet 5 is a grid of 7 tiles per row, 30 by 24 each; kind 9 reads from x
						// 60, y 24.
						painter.drawRegion(getImage(5), px, py - 24, kind % 7 * 30, kind / 7 * 24, 30, 24);
					} else {
						if (kind <= 31) {
							// Kinds 14 to 31 come three per 30-pixel column, 14 pixels apart; kind
							// 20 reads from x 60, y 0.
							int h = (kind - 14) / 3 * 30;
							int off = (kind - 14) % 3 * 14;
							int n;
							if (isInGroupD(kind) && (n = lowByteCopy(value)) > 0) {
								// Animated variants cycle three columns, starting at column 0 for
								// kinds 20 to 25 and column 3 otherwise, and move down 42 pixels
								// per step of n.
								h = ((isInRange20To25(kind) ? 0 : 3) + animPhase % 3) * 30;
								off += 42 * n;
							}
							painter.drawRegion(getImage(6), px, py - 14, h, off, 30, 14);
						}
					}
					continue;
				}
				int ux = lowNibble(value);
				int uy = midNibble(value);
				if (kind == 33) {
					// These frame tables hold source y and height, indexed by the two nibbles of
					// value.
					int h = CommandListener.kind33Frames[uy][ux][1];
					painter.drawRegion(getImage(7), px, py - h, 0, CommandListener.kind33Frames[uy][ux][0], size * 30, h);
				} else {
					if (kind == 34) {
						int h = CommandListener.kind34Frames[uy][ux][1];
						painter.drawRegion(getImage(8), px, py - h, 0, CommandListener.kind34Frames[uy][ux][0], size * 30, h);
					} else {
						if (kind == 35) {
							int h = CommandListener.kind35Frames[uy][ux][1];
							painter.drawRegion(getImage(9), px, py - h, 0, CommandListener.kind35Frames[uy][ux][0], size * 30, h);
						} else {
							// Kind 54 keeps the kind to draw in the low byte of its value.
							if (kind == 54) kind = lowByte(value);
							// objectFrames rows hold source x, source y and height, starting at
							// kind 36; kinds below 48 use sheet 10.
							int h = CommandListener.objectFrames[kind - 36][2];
							painter.drawRegion(getImage((kind < 48) ? 10 : 11), px, py - h, 
								CommandListener.objectFrames[kind - 36][0], CommandListener.objectFrames[kind - 36][1], size * 30, h);
						}
					}
				}
				if (hasFlagBit31(value)) 
					painter.drawImage(getImage(13), px + 30 * (size - 1) / 2, py - 7 * (1 + size));
			} 
		}
		if (objectState[26] != -1) {
			int px = (objectState[31] - objectState[32] + rows - objectState[0] - 1) * 15;
			int py = (objectState[31] + objectState[32] - objectState[1]) * 7;
			painter.drawRegion(getImage(14), px, py - 49, objectState[26] * 30, 0, 30, 70);
		} 
		if (objectState[33] > 0) {
			int px = (objectState[35] - objectState[36] + rows - objectState[0] - 1) * 15;
			int py = (objectState[35] + objectState[36] - objectState[1]) * 7;
			// Types 0 to 3 cycle three 64-wide frames; 4 and 5 use a 2 by 2 grid of 110 by 70
			// frames, type 4 shifted 46 pixels left; higher types draw one fixed frame.
			if (objectState[37] <= 3) {
				painter.drawRegion(getImage(15), px, py - 31, CommandListener.effectFrames[objectState[37]][0] + objectState[34] % 3 * 64, 
					CommandListener.effectFrames[objectState[37]][1], 64, 52);
			} else {
				if (objectState[37] <= 5) {
					painter.drawRegion(getImage((objectState[37] == 5) ? 17 : 18), px - ((objectState[37] == 4) ? 46 : 0), py - 31, 
						CommandListener.effectFrames[objectState[37]][0] + objectState[34] % 4 % 2 * 110, 
						CommandListener.effectFrames[objectState[37]][1] + objectState[34] % 4 / 2 * 70, 110, 70);
				} else {
					painter.drawRegion(getImage(16), px, py - 31, CommandListener.effectFrames[objectState[37]][0], 
						CommandListener.effectFrames[objectState[37]][1], 64, 52);
				} 
			} 
		} 
		if (objectState[41] != -1) {
			int px = (objectState[39] - objectState[40] + rows - objectState[0] - 1) * 15;
			int py = (objectState[39] + objectState[40] - objectState[1]) * 7;
			// Type 4 alternates columns 2 and 3 with objectState[38]; other types use column 0.
			painter.drawRegion(getImage(19), px, py - 57, ((objectState[41] == 4) ? (2 + objectState[38] % 2) : 0) * 30, 0, 30, 64);
		} 
	}
	
	private static void paintMinimap(int action) {
		GameSceneState mini; mini = miniPainter;
		mini.setColor(4145087);
		mini.fillRect(0, 0, 120, 120);
		// Cells are 2 by 2 pixels, so this centers the map in the 120-pixel square: a 40-column
		// map starts at x 20.
		mini.translate((60 - mapInfo[16]) / 1, (60 - mapInfo[17]) / 1);
		// Any action other than 80, 81, 83 or 84 uses caption 182.
		lastMessage = (action == 83) ? strings[183] : ((action == 84) ? strings[184] : ((action == 80) ? strings[180] : ((action == 81) ? strings[181] : strings[182])));
		for (int row = 0; row < mapInfo[17]; row++) {
			for (int col = 0; col < mapInfo[16]; col++) {
				if (action == 83) {
					int v;
					// Six color bands of width 2; 10 and above get the last color.
					if ((v = tileValueScore(col, row)) < 2) mini.setColor(12566463);
					else if (v < 4) mini.setColor(10485567);
					else if (v < 6) mini.setColor(12582719);
					else if (v < 8) mini.setColor(16777055);
					else if (v < 10) mini.setColor(16760639);
					else mini.setColor(16727871);
				} else {
					if (action == 84) {
						int v;
						if ((v = tileIncomeAt(col, row)) < 2) mini.setColor(12566463);
						else if (v < 4) mini.setColor(10485567);
						else if (v < 6) mini.setColor(12582719);
						else if (v < 8) mini.setColor(16777055);
						else if (v < 10) mini.setColor(16760639);
						else mini.setColor(16727871);
					} else {
						byte kind = cellKinds[row][col];
						int value = cellValues[row][col];
						if (kind == 32) {
							int ux = unsignedLow(value);
							int uy = secondByte(value);
							kind = cellKinds[uy][ux];
							value = cellValues[uy][ux];
						}
						if (action == 80 && kind == 33) {
							int lv;
							if ((lv = lowNibble(value)) < 1) mini.setColor(10485567);
							else if (lv < 2) mini.setColor(12582719);
							else if (lv < 3) mini.setColor(16777055);
							else if (lv < 4) mini.setColor(16760639);
							else mini.setColor(16727871);
						} else {
							if (action == 81 && kind == 34) {
								int lv;
								if ((lv = lowNibble(value)) < 1) mini.setColor(12566463);
								else if (lv < 2) mini.setColor(10485567);
								else if (lv < 3) mini.setColor(12582719);
								else if (lv < 4) mini.setColor(16777055);
								else if (lv < 5) mini.setColor(16760639);
								else mini.setColor(16727871);
							} else {
								if (action == 82 && kind == 35) {
									int lv;
									if ((lv = lowNibble(value)) < 1) mini.setColor(12566463);
									else if (lv < 2) mini.setColor(10485567);
									else if (lv < 3) mini.setColor(16777055);
									else if (lv < 4) mini.setColor(16760639);
									else mini.setColor(16727871);
								} else {
									// Cells outside the chosen overlay color kinds 5 to 13 apart
									// from all others.
									if (isInRange5To13(kind)) {
										mini.setColor(18943);
									} else {
										mini.setColor(12566463);
									}
								}
							}
						}
					} 
				} 
				mini.fillRect(col << 1, row << 1, 2, 2);
			} 
		}
	}
}
