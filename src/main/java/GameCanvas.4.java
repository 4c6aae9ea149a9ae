import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int bannerY = 73;
	public static int bannerHeight = 314;
	public static final int[] cursorOffsetsX = {9, 10, 10, 9, 7};
	public static final int[] shipOffsetsY = {-4, -7, -5, -4, -5};
	public static int gameMode;
	public static long frameTick = 0L;
	public static long lastBlinkTime = 0L;
	public static int blinkCounter = 0;
	public static int gameMode2;
	public static int commandCode;
	public static int lastState;
	public static final int[] shipLengths = { 2, 3, 3, 4, 5 };
	public static int bestMoves = 0;
	public static int cursorCol3 = 0;
	public static int misses = 0;
	public static int hits = 0;
	public static int selectedIndex = 0;
	public static int level = 0;
	public static int comboMultiplier = 1;
	public static int bonusPoints = 0;
	public static int aiPointsTotal = 0;
	public static int bestLsScore = 0;
	public static int bestGsScore = 0;
	public static int bonusTimer = 0;
	public static int bonusCount = 0;
	public static int comboCount = 0;
	public static int difficulty = 1;
	public static int baseColumn = 0;
	public static short coins;
	public static short failStreak;
	public static Image boardImage;
	public static Graphics screenGraphics;
	public static int[] enemyShipX;
	public static int[] enemyShipY;
	public static int[] enemyShipHits;
	public static boolean[] shipVertical;
	public static int[] altPieceX;
	public static int[] altPieceY;
	public static int[] altSpriteCount;
	public static boolean[] altPieceFlips;
	public static short[][] boardA = new short[10][10];
	public static short[][] boardB = new short[10][10];
	public static int[] playerShotX = new int[17];
	public static int[] playerShotY = new int[17];
	public static int playerShotCount = 0;
	public static int[] aiShotX = new int[17];
	public static int[] aiShotY = new int[17];
	public static int aiShotCount = 0;
	public static String[] messages = new String[5];
	public static int keyFlags = 0;
	public static boolean blinkOn = false;
	public static int animStage = 0;
	public static int demoPhase = 0;
	public static int playerIcon = 0;
	public static int aiIcon = 0;
	public static boolean canMoveUp = false;
	public static int[] ammo = new int[6];
	public static int[] aiAmmo = new int[6];
	public static boolean advancedMode = true;
	public static String playerName;
	public static String opponentName;
	public static StringBuffer textBuffer = new StringBuffer(8);
	public static int messageLength = 0;
	public static String[][] labelTable = { new String[7], new String[1], new String[4], new String[3], new String[2], new String[5] };
	public static String[] strings = new String[54];
	public static boolean gameOver = false;
	public static boolean introPlaying = false;
	public static boolean drawBackground = true;
	public static String[] currentItems;
	public static boolean hasSavedGame = false;
	public static int cursorColumn = 0;
	public static boolean inResultScreen = false;
	public static boolean hasOpponent = false;
	public static int activeBoard = 0;
	public static int aiPhase;
	public static int aiAmmoLeft;
	public static int difficulty2 = 0;
	public static boolean awaitingP2 = false;
	public static boolean awaitingP1 = false;
	public static boolean flagThree = false;
	public static boolean flagFour = false;
	public static boolean flagFive = false;
	public static boolean flagSix = false;
	public static boolean flagSeven = false;
	public static boolean flagEight = false;
	public static RecordStore recordStore = null;
	public static boolean isSaving = false;
	public static int lastAction = 0;
	public static int maxHealth = 100;
	public static int hitBonus = 0;
	public static int recordIndex = 1;
	public static int bestLcScore = 0;
	public static int bestLocalScore = 0;
	public static short[][] displayBoard = new short[10][10];
	public static short[][] enemyMissGrid = new short[10][10];
	public static boolean aiTargetingMode = true;
	public static int progressPercent = 0;
	public static boolean nameEntered = false;
	private static int storedValue;

	private static void processInput() {
		// When none of these three bits is set, the keys are treated as navigation or back. When
		// any one of them is set, the key acts as a selection.
		if ((keyFlags & 0x2000) == 0 && (keyFlags & 0x8000) == 0 && (keyFlags & 0x100) == 0) {
			if ((keyFlags & 0x1) != 0 || (keyFlags & 0x20) != 0) {
				if (animStage == 6) {
					if (hasOpponent) {
						cursorColumn = 10;
					} else if (advancedMode && awaitingP2 && cursorColumn < bestLocalScore) {
						cursorColumn++;
					} else if (!advancedMode && awaitingP1 && cursorColumn < bestLcScore) {
						cursorColumn++;
					} else if (advancedMode && flagThree && cursorColumn != bestLocalScore + 1) {
						cursorColumn = bestLocalScore + 1;
					} else if (!advancedMode && flagFour && cursorColumn != bestLcScore + 1) {
						cursorColumn = bestLcScore + 1;
					}
					demoPhase = 1;
				} else {
					// This moves the menu selection up and wraps from the first item to the last.
					// With 4 items, 0 becomes 3.
					demoPhase = (demoPhase > 0 ? demoPhase : currentItems.length) - 1;
				}
				keyFlags = 0;
			} else if ((keyFlags & 0x2) != 0 || (keyFlags & 0x800) != 0) {
				if (animStage == 6) {
					if (hasOpponent) {
						cursorColumn = 9;
					} else if (cursorColumn >= 0) {
						cursorColumn--;
					}
					demoPhase = 1;
				} else {
					// This moves the menu selection down and wraps from the last item back to 0.
					demoPhase = demoPhase < currentItems.length - 1 ? demoPhase + 1 : 0;
				}
				keyFlags = 0;
			} else {
				if ((keyFlags & 0x4000) == 0 || animStage == 0 || gameMode == 13) {
					return;
				}
				blinkCounter = 0;
				drawBackground = true;
				if (inResultScreen) {
					if (animStage == 5) {
						animStage = 3;
					} else {
						inResultScreen = false;
						animStage = 0;
						setPlayerNames("", strings[3]);
					}
					gameMode2 = 6;
				} else {
					switch (animStage) {
					case 1:
						animStage = 6;
						break;
					case 2:
						if ((flagSix && hasOpponent && !advancedMode) || (flagFive && hasOpponent && advancedMode)) {
							if (activeBoard != 0) {
								textBuffer = new StringBuffer(playerName);
								messageLength = textBuffer.length();
								setScreen(9);
							} else {
								animStage = 6;
							}
						} else if (!hasOpponent && advancedMode && (flagThree || awaitingP2)) {
							animStage = 6;
						} else if (!hasOpponent && !advancedMode && (flagFour || awaitingP1)) {
							animStage = 6;
						} else if (hasOpponent && activeBoard == 1) {
							textBuffer = new StringBuffer(playerName);
							messageLength = textBuffer.length();
							setScreen(9);
						} else {
							animStage = 4;
						}
						activeBoard = 0;
						break;
					case 3:
						animStage = 0;
						setPlayerNames("", strings[3]);
						break;
					case 4:
						animStage = 0;
						setPlayerNames("", strings[3]);
						break;
					case 5:
						animStage = 3;
						break;
					case 6:
						animStage = 4;
						setPlayerNames(strings[4], strings[3]);
						break;
					}
				}
				demoPhase = 0;
				keyFlags = 0;
			}
		} else {
			if (animStage == 2) {
				textBuffer.delete(0, textBuffer.length());
				// This condition comes down to hasOpponent && activeBoard != 0. It means the
				// second player is choosing an icon, and that player cannot pick the same icon as
				// the first player.
				if (hasOpponent && (!hasOpponent || activeBoard != 0)) {
					if (demoPhase == playerIcon) {
						hasSavedGame = true;
						messages[0] = strings[53];
						setScreen(5);
						return;
					}
					aiIcon = demoPhase;
					textBuffer.append(labelTable[2][aiIcon]);
				} else {
					playerIcon = demoPhase;
					textBuffer.append(labelTable[2][playerIcon]);
				}
				messageLength = textBuffer.length();
				setScreen(9);
				demoPhase = 0;
			} else if (animStage == 6 && isAtLimit()) {
				setScreen(14);
			} else if (animStage != 8 && (animStage != 6 || isAtLimit())) {
				switch (demoPhase) {
				case 0:
					switch (animStage) {
					case 0:
						animStage = 4;
						hasOpponent = false;
						setPlayerNames(strings[4], strings[3]);
						break;
					case 3:
						blinkOn = !blinkOn;
						if (!blinkOn) {
							stopMusicLater();
						} else if (inResultScreen) {
							playMusicLater(9);
						} else {
							playMusicLater(5);
						}
						break;
					case 4:
						advancedMode = false;
						// A cursor value of -1 starts a new game and 9 loads the saved one. The
						// choice between them depends on canMoveUp and whether there is an
						// opponent.
						cursorColumn = !canMoveUp && !hasOpponent ? -1 : 9;
						if ((hasOpponent && flagSix) || (!hasOpponent && (flagFour || awaitingP1))) {
							animStage = 6;
						} else {
							activeBoard = 0;
							animStage = 2;
						}
						demoPhase = 0;
						break;
					case 5:
						loadText(0);
						setPlayerNames(strings[4], strings[3]);
						animStage = 3;
						demoPhase = 0;
						break;
					}
					break;
				case 1:
					switch (animStage) {
					case 0:
						animStage = 4;
						setPlayerNames(strings[4], strings[3]);
						hasOpponent = true;
						demoPhase = 0;
						break;
					case 3:
						animStage = 5;
						demoPhase = 0;
						break;
					case 4:
						if (introPlaying) {
							commandCode = gameMode;
							messages[0] = strings[51];
							nameEntered = true;
							setScreen(5);
							break;
						}
						advancedMode = true;
						cursorColumn = !canMoveUp && !hasOpponent ? -1 : 9;
						if ((hasOpponent && flagFive) || (!hasOpponent && (flagThree || awaitingP2))) {
							animStage = 6;
						} else {
							activeBoard = 0;
							animStage = 2;
						}
						demoPhase = 0;
						break;
					case 5:
						loadText(1);
						animStage = 3;
						setPlayerNames(strings[4], strings[3]);
						demoPhase = 0;
						break;
					}
					break;
				case 2:
					switch (animStage) {
					case 0:
						animStage = 3;
						setPlayerNames(strings[4], strings[3]);
						demoPhase = 0;
						break;
					case 5:
						loadText(2);
						animStage = 3;
						setPlayerNames(strings[4], strings[3]);
						demoPhase = 0;
						break;
					}
					break;
				case 3:
					switch (animStage) {
					case 0:
						setScreen(12);
						break;
					case 5:
						loadText(3);
						setPlayerNames(strings[4], strings[3]);
						animStage = 3;
						demoPhase = 0;
						break;
					}
					break;
				case 4:
					switch (animStage) {
					case 0:
						setScreen(7);
						break;
					case 5:
						loadText(4);
						setPlayerNames(strings[4], strings[3]);
						animStage = 3;
						demoPhase = 0;
						break;
					}
					break;
				case 5:
					switch (animStage) {
					case 0:
						setScreen(8);
						break;
					}
					break;
				case 6:
					messages[0] = strings[19];
					setScreen(10);
					break;
				}
			} else if ((cursorColumn == -1 && !hasOpponent) || (cursorColumn == 9 && hasOpponent)) {
				if (cursorColumn == -1) {
					cursorColumn = 0;
				}
				activeBoard = 0;
				animStage = 2;
				flagEight = false;
			} else {
				gameOver = true;
				flagEight = true;
				animStage = 0;
				setScreen(0);
			}
			// This check comes after the branch above has already handled the key, so screen 11
			// replaces whatever screen that branch set.
			if (gameMode == 13) {
				setScreen(11);
			}
			drawBackground = true;
			blinkCounter = 0;
			keyFlags = 0;
		}
	}

	private static boolean isAtLimit() {
		if (hasOpponent) {
			if ((advancedMode && flagFive) || (!advancedMode && flagSix)) {
				return cursorColumn == 9;
			}
		} else if (advancedMode && flagThree) {
			return cursorColumn < bestLocalScore + 1;
		} else if (!advancedMode && flagFour) {
			return cursorColumn < bestLcScore + 1;
		}
		return false;
	}

	/**
	 * Despite the parameter names, xPos is the first board index and yPos is the second. A
	 * vertical ship extends along the first index. The ship is written only if every cell it needs
	 * is in range and equals -1, so a failed attempt leaves the board unchanged. Placing a
	 * length-3 ship at 8 fails because 8+3-1 = 10 is off the board.
	 */
	private static boolean placeShip(short[][] board, int[] x, int[] y, boolean[] shipVertical2, int xPos, int yPos, int[] shipLengths, short shipId, boolean isVertical) {
		boolean validPlacement = false;
		int current;
		if (isVertical) {
			current = xPos;
			validPlacement = xPos + shipLengths[shipId] - 1 < 10;
			while (validPlacement && current < xPos + shipLengths[shipId]) {
				validPlacement &= (board[current][yPos] == -1);
				current++;
			}
			if (validPlacement) {
				for (int i = xPos; i < xPos + shipLengths[shipId]; i++) {
					board[i][yPos] = shipId;
				}
			}
		} else {
			current = yPos;
			validPlacement = yPos + shipLengths[shipId] - 1 < 10;
			while (validPlacement && current < yPos + shipLengths[shipId]) {
				validPlacement &= (board[xPos][current] == -1);
				current++;
			}
			if (validPlacement) {
				for (int i = yPos; i < yPos + shipLengths[shipId]; i++) {
					board[xPos][i] = shipId;
				}
			}
		}
		if (validPlacement) {
			x[shipId] = xPos;
			y[shipId] = yPos;
			shipVertical2[shipId] = isVertical;
		}
		return validPlacement;
	}

	private static void clearShip(short[][] board, int x, int y, boolean shipVertical) {
		// The ship length is looked up from the id stored at (x,y), so (x,y) has to be the start
		// cell of a placed ship. If that cell holds -1, the lookup throws.
		int length = shipLengths[board[x][y]];
		if (shipVertical) {
			for (int i = x; i < x + length; i++) {
				board[i][y] = -1;
			}
		} else {
			for (int i = y; i < y + length; i++) {
				board[x][i] = -1;
			}
		}
	}

	/**
	 * Opening with create set to false works as an existence test. The store is closed right away
	 * so that no handle stays open.
	 */
	private static boolean recordStoreExists(String recordName) {
		boolean exists = false;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			exists = true;
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		}
		return exists;
	}

	/**
	 * Each flag records whether the store with that name exists: LS and LC hold summaries, GS, GC,
	 * GSM and GCM hold saved games, and Op is checked as well.
	 */
	private static void checkSaveFiles() {
		awaitingP2 = recordStoreExists("LS");
		awaitingP1 = recordStoreExists("LC");
		flagThree = recordStoreExists("GS");
		flagFour = recordStoreExists("GC");
		flagFive = recordStoreExists("GSM");
		flagSix = recordStoreExists("GCM");
		flagSeven = recordStoreExists("Op");
		System.gc();
	}

	/**
	 * Each cell is written as one byte, so a board value outside -128..127 would not survive the
	 * round trip; the -1 used for empty cells is stored as the byte 0xFF. The record holds
	 * board.length squared bytes, which is 100 for a 10x10 board, and it assumes the board is
	 * square.
	 */
	private static void saveBoard(short[][] board) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[board.length * board.length];
		int idx = 0;
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board.length; y++) {
				data[idx++] = (byte) board[x][y];
				// Every field written adds one step to lastAction, and progress is that count
				// divided by maxHealth. For example, 270 steps against a maxHealth of 540 give 50
				// percent. The total can go above 100 if maxHealth is less than the number of
				// fields actually saved.
				progressPercent = 100 * ++lastAction / maxHealth;
			}
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveIntArray(int[] arr) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			data[i] = (byte) arr[i];
			progressPercent = 100 * ++lastAction / maxHealth;
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveInt(int value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = Integer.toString(value).getBytes();
		progressPercent = 100 * ++lastAction / maxHealth;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveBoolean(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[1];
		data[0] = (byte) (value ? 1 : 0);
		progressPercent = 100 * ++lastAction / maxHealth;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveBooleanArray(boolean[] arr) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			data[i] = (byte) (arr[i] ? 1 : 0);
			progressPercent = 100 * ++lastAction / maxHealth;
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveString(String str) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = str.getBytes();
		progressPercent = 100 * ++lastAction / maxHealth;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void deleteSave() {
		String recordName;
		if (advancedMode) {
			if (hasOpponent) {
				recordName = "GSM";
			} else {
				recordName = "GS";
			}
		} else if (hasOpponent) {
			recordName = "GCM";
		} else {
			recordName = "GC";
		}
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		}
	}

	// The first record marks whether a save is in progress
	private static void saveHeaderFlag(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[1];
		data[0] = value ? (byte) 1 : (byte) 0;
		// The header flag is always record 1, because RecordStore IDs start at 1 in a new store.
		// It is set to true before any data is written and to false after the last write, so if
		// the save is interrupted the stored flag stays true.
		if (recordStore.getNumRecords() > 0) {
			recordStore.setRecord(1, data, 0, data.length);
		} else {
			recordStore.addRecord(data, 0, data.length);
		}
	}

	public static void saveSummary(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		// Any existing summary is removed by deleting the whole store and recreating it. Just
		// clearing records would not work, because the header has to be record 1 and new IDs keep
		// counting up from the highest one used.
		recordStore = RecordStore.openRecordStore(recordName, true);
		if (recordStore.getNumRecords() > 0) {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(recordName);
			recordStore = RecordStore.openRecordStore(recordName, true);
		}
		// The records here are read back by position through recordIndex, so if you change the
		// order or the set of fields, the reader has to change in the same way.
		saveHeaderFlag(true);
		saveInt(difficulty2);
		saveInt(playerIcon);
		saveString(playerName);
		saveInt(bestMoves);
		if (hasOpponent) {
			saveInt(aiPointsTotal);
			saveInt(aiIcon);
			saveString(opponentName);
		} else {
			saveBoard(enemyMissGrid);
		}
		saveHeaderFlag(false);
		recordStore.closeRecordStore();
	}

	/**
	 * The store is not emptied here, so these records follow the summary records that saveSummary
	 * just wrote into the same store. The final saveHeaderFlag(false) again overwrites record 1.
	 */
	public static void saveGame(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		recordStore = RecordStore.openRecordStore(recordName, true);
		saveHeaderFlag(true);
		saveBoard(boardA);
		saveBoard(boardB);
		saveIntArray(enemyShipX);
		saveIntArray(enemyShipY);
		saveIntArray(altPieceX);
		saveIntArray(altPieceY);
		saveIntArray(altSpriteCount);
		saveIntArray(enemyShipHits);
		saveBooleanArray(shipVertical);
		saveBooleanArray(altPieceFlips);
		saveIntArray(playerShotX);
		saveIntArray(playerShotY);
		saveIntArray(aiShotX);
		saveIntArray(aiShotY);
		saveInt(playerShotCount);
		saveInt(aiShotCount);
		saveInt(lastState);
		saveInt(activeBoard);
		saveInt(cursorCol3);
		saveInt(misses);
		saveInt(hits);
		saveInt(selectedIndex);
		saveInt(level);
		saveInt(comboMultiplier);
		saveInt(bonusPoints);
		saveInt(bestLsScore);
		saveInt(bestGsScore);
		saveInt(bonusTimer);
		saveInt(bonusCount);
		saveInt(comboCount);
		saveInt(difficulty);
		saveInt(baseColumn);
		saveInt(failStreak);
		saveInt(coins);
		// The fields saved depend on hasOpponent and advancedMode, and those same two flags decide
		// which store name and which maxHealth total are used. A loader needs the same flag values
		// to know which records are present.
		if (!hasOpponent) {
			saveBoard(displayBoard);
			saveBoolean(aiTargetingMode);
		}
		if (advancedMode) {
			saveIntArray(ammo);
			saveIntArray(aiAmmo);
			saveInt(aiAmmoLeft);
			saveInt(aiPhase);
		}
		saveHeaderFlag(false);
		recordStore.closeRecordStore();
	}

	/**
	 * The save runs on its own thread so the UI can keep drawing progressPercent. Other code can
	 * poll isSaving, which goes back to false when the thread ends, whether the save worked or
	 * failed.
	 */
	private static void startSaveThread() {
		isSaving = true;
		lastAction = 0;
		new Thread() {
			public final void run() {
				System.gc();
				try {
					// When hitBonus is 0, only a high score is saved, and only if the new score
					// beats the stored best. When hitBonus is 1, the summary and the full game
					// state are both written to the same store.
					switch (hitBonus) {
					case 0:
						if (advancedMode) {
							if (bestLocalScore < difficulty2) {
								bestLocalScore = difficulty2;
								saveSummary("LS");
							}
							saveLevelScore(1);
						} else {
							if (bestLcScore < difficulty2) {
								bestLcScore = difficulty2;
								saveSummary("LC");
							}
							saveLevelScore(0);
						}
						break;
					case 1:
						String recordName;
						if (advancedMode) {
							if (hasOpponent) {
								maxHealth = 350;
								recordName = "GSM";
							} else {
								maxHealth = 540;
								recordName = "GS";
							}
						} else if (hasOpponent) {
							maxHealth = 336;
							recordName = "GCM";
						} else {
							maxHealth = 526;
							recordName = "GC";
						}
						saveSummary(recordName);
						saveGame(recordName);
					}
				} catch (RecordStoreFullException rsfe) {
					// In this one state the game-over flag is cleared and the command is reset to
					// 0. In every other state the current gameMode is kept as the screen to return
					// to after the message.
					if (gameMode == 3 && gameMode2 == 9) {
						gameOver = false;
						commandCode = 0;
					} else {
						commandCode = gameMode;
					}
					messages[0] = "Memory full. Game could not be saved.";
					setScreen(5);
				} catch (RecordStoreNotFoundException rsnfe) {
				} catch (RecordStoreException e) {
				}
				// This runs on every path, including the failures that are ignored, so the
				// progress display always ends at 100 percent.
				progressPercent = 100;
				isSaving = false;
			}
		}.start();
	}

	/**
	 * Integers are stored as decimal text, not raw bytes, which is why they are parsed with
	 * parseInt. If the record at the current position is not an integer record, this throws
	 * NumberFormatException.
	 */
	private static int readInt2() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return Integer.parseInt(new String(data, 0, len));
	}

	private static boolean readBoolean() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return data[0] == 1;
	}

	private static String readString() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return new String(data, 0, len);
	}

	/**
	 * Each byte is sign-extended, so stored values keep their range of -128..127. The array length
	 * comes from the record length, not from the array that was originally saved.
	 */
	private static int[] readIntArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		int[] result = new int[len];
		for (int i = 0; i < len; i++) {
			result[i] = data[i];
		}
		recordIndex++;
		return result;
	}
}
