import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int lineGap = 73;
	public static int panelHeight = 314;
	public static final int[] cursorOffsetsX = {
		9, 10, 10, 9, 7
	};
	public static final int[] shipOffsetsY = {
		-4, -7, -5, -4, -5
	};
	public static final int[] bounceOffsets = {
		12, 10, 8, 6, 4
	};
	public static long frameTick = 0L;
	public static int cursorLimit = 40;
	public static int gameMode2;
	public static int hitCount;
	public static int commandCode;
	public static int lastState;
	public static final int[] shipLengths = {
		2, 3, 3, 4, 5
	};
	public static int turnCount = 0;
	public static int menuState = 0;
	public static int menuIndex = 0;
	public static int scrollOffset = 0;
	public static int comboMultiplier = 1;
	public static int bonusPoints = 0;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int bonusCount = 0;
	public static int difficulty = 1;
	public static int baseColumn = 0;
	public static short coins;
	public static short failStreak;
	public static Graphics mainGraphics;
	public static int boardX;
	public static int boardY;
	public static int[] enemyShipX;
	public static int[] enemyShipY;
	public static int[] enemyShipHits;
	public static boolean[] shipVertical;
	public static boolean soundOn;
	public static boolean autoPlace;
	public static short aiState;
	public static int[] altPieceX;
	public static int[] altPieceY;
	public static int[] altSpriteCount;
	public static boolean[] altPieceFlips;
	public static boolean allFilled;
	public static boolean flashOn;
	public static boolean hasSave;
	public static boolean allSunk;
	public static short[][] boardA = new short[10][10];
	public static short[][] boardB = new short[10][10];
	public static int[] playerShotX = new int[17];
	public static int[] playerShotY = new int[17];
	public static int playerShotCount = 0;
	public static int[] aiShotX = new int[17];
	public static int[] aiShotY = new int[17];
	public static int aiShotCount = 0;
	public static int[] fxX = new int[27];
	public static int[] fxY = new int[27];
	public static int fxCount = 0;
	public static int cursorRow = 0;
	public static int cursorCol = 0;
	public static boolean horizontal = true;
	public static int cursorCol2 = 5;
	public static int cursorMinX = 5;
	public static boolean hasPendingMove = false;
	public static boolean exitFlag = false;
	public static String[] messages = new String[5];
	public static int menuCount = 0;
	public static int keyFlags = 0;
	public static int menuX;
	public static int menuY;
	public static boolean confirmFlag = false;
	public static Display display;
	public static int animStage = 0;
	public static int demoPhase = 0;
	public static int[] ammo = new int[6];
	public static int playerAttackMode = 0;
	public static int[] aiAmmo = new int[6];
	public static int animStep = 0;
	public static boolean advancedMode = true;
	public static String playerName;
	public static String[] messageLines = new String[5];
	public static String[] helpLabels = new String[6];
	public static String[] statsTexts = new String[8];
	public static String[] strings = new String[54];
	public static boolean gameOver = false;
	public static boolean introPlaying = false;
	public static long lastFrameTime;
	public static boolean attackMode2 = false;
	public static boolean hintShown = false;
	public static short currentShipIndex = 1;
	public static boolean inResultScreen = false;
	public static boolean hasOpponent = false;
	public static int activeBoard = 0;
	public static boolean hasSaveData = false;
	public static boolean nameEntryDone = false;
	public static int aiSpecialDelay;
	public static int specialDelay;
	public static int difficulty2 = 0;
	public static boolean loadBusy = false;
	public static int loadMode = 0;
	public static int attackMode;
	public static int optionCount = 0;
	public static int[] optionIndices = new int[5];
	public static boolean[] rankUnlocked = new boolean[6];
	public static int progressPercent = 0;
	public static boolean downHeld = false;
	public static boolean helpShownA = false;
	public static boolean fireHeld = false;
	public static boolean tipShown = false;
	public static boolean backHeld = false;
	public static int aiPhase = 0;
	public static boolean musicStarted = false;
	private static boolean roundActive = false;

	/**
	 * Per-frame step of the state machine keyed by gameMode2. Each case draws its screen, consumes
	 * keyFlags and may change state through setMenuState or setScreen. keyFlags is cleared after
	 * an accepted key so one press acts only once.
	 */
	private static void renderState(Graphics graphics) {
		if (introPlaying) {
			// the demo ends after six minutes
			if (lastFrameTime + 360000L < System.currentTimeMillis()) {
				gameOver = false;
				commandCode = 0;
				messages[0] = strings[52];
				setScreen(5);
			}

			// The demo banner is drawn on ticks 0 to 4 of every 10, so it blinks at half duty.
			if (frameTick % 10L >= 0L && frameTick % 10L <= 4L) {
				drawFrame(graphics, 0, strings[48], 205, 30, 24);
			}
		}

		switch (gameMode2) {
		case 0:
			drawMap(graphics, menuX, menuY, true);
			if (hasOpponent && confirmFlag) {
				confirmFlag = animateShutter(activeBoard == 1);
			} else {
				if (hasOpponent && activeBoard == 1) {
					drawMarkers(graphics, playerShotX, playerShotY, playerShotCount);
				} else {
					drawMarkers(graphics, aiShotX, aiShotY, aiShotCount);
				}

				// The first three statsTexts entries are shown one per frame as dialogs before
				// placement starts. Each one goes through state 4 with commandCode 0, which
				// returns here and bumps currentShipIndex.
				if (aiPhase < 3 && (difficulty2 == 0 || hasOpponent)) {
					commandCode = 0;
					messages[0] = statsTexts[aiPhase];
					aiPhase++;
					setMenuState(4);
				} else if (countShips() == 5) {
					if (hitCount != 1) {
						if (hitCount == 3) {
							if (hasOpponent) {
								drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
								nameEntryDone = true;
								drawNameEntry(mainGraphics);
							}
							setMenuState(3);
							confirmFlag = true;
							hitCount = 1;
						} else if (hitCount == 2) {
							if (hasOpponent) {
								mainGraphics.translate(183, 106);
								drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
								mainGraphics.translate(-183, -106);
								nameEntryDone = true;
								drawNameEntry(mainGraphics);
							}
							setMenuState(2);
							confirmFlag = true;
							hitCount = 1;
						}
					} else if (aiPhase < 5 && difficulty2 == 0) {
						commandCode = 0;
						messages[0] = statsTexts[aiPhase];
						aiPhase++;
						setMenuState(4);
					} else if (currentShipIndex <= 5 && difficulty2 != 0 && advancedMode) {
						showUnlockMessage();
					} else {
						setPlayerNames(strings[8], strings[9]);
						// Confirm accepts any of the three key bits 0x8000, 0x2000 or 0x100. The
						// same set is used for the other confirm points below.
						if ((keyFlags & 0x8000) != 0 || (keyFlags & 0x2000) != 0
								|| (keyFlags & 0x100) != 0) {
							currentShipIndex = 1;
							// With two players, the first confirmation hands placement to board 1
							// and resets the cursor and aiState. A second confirmation ends
							// placement for both.
							if (hasOpponent && activeBoard == 0) {
								// the second player now places a fleet
								activeBoard = 1;
								cursorCol = 0;
								cursorRow = 0;
								horizontal = true;
								drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
								// The placement hints are replayed only when no game has been won
								// or lost yet, that is while coins and failStreak are both zero.
								if (failStreak == 0 && coins == 0) {
									aiPhase = 0;
								}
								aiState = 0;
								confirmFlag = true;
								setPlayerNames("", strings[3]);
							} else {
								if (hasOpponent) {
									drawSpriteFrame(mainGraphics, 19, 0, 183, 106);
								}
								endPlacement();
								setMenuState(1);
							}
							keyFlags = 0;
						} else if ((keyFlags & 0x4000) != 0) {
							aiState = 4;
							setMenuState(8);
							keyFlags = 0;
						}
					}
				} else {
					// The music starts once, on the first frame of placement while hitCount is 1.
					// The musicStarted latch stops it being requested again each frame.
					if (hitCount == 1 && !musicStarted) {
						musicStarted = true;
						playMusicLater(9);
					}

					drawShip(graphics, aiState);
					moveCursor();
					if ((keyFlags & 0x2000) != 0 || (keyFlags & 0x100) != 0
							|| (keyFlags & 0x8000) != 0) {
						// The second player's ship is drawn at the translated origin (183, 106).
						// The translation is undone right after so that later drawing is not
						// shifted.
						if (hasOpponent && activeBoard == 1) {
							if (placeShip(boardB, altPieceX, altPieceY, altPieceFlips,
									cursorRow, cursorCol, shipLengths, aiState, horizontal)) {
								mainGraphics.translate(183, 106);
								drawTileRow(mainGraphics, aiState, altPieceX[aiState],
										altPieceY[aiState], altPieceFlips[aiState], false);
								mainGraphics.translate(-183, -106);
								// aiState moves on to the next ship only when placeShip accepts
								// the position. A rejected press keeps the same ship under the
								// cursor.
								aiState++;
							}
						} else if (placeShip(boardA, enemyShipX, enemyShipY, shipVertical,
								cursorRow, cursorCol, shipLengths, aiState, horizontal)) {
							drawTileRow(mainGraphics, aiState, enemyShipX[aiState],
									enemyShipY[aiState], shipVertical[aiState], false);
							aiState++;
						}
						keyFlags = 0;
					}
				}
			}

			drawNameLabels(graphics);
			return;
		case 1:
			// State 1 is a single-frame transition. It fills the computer's board when there is no
			// second player, then goes to the first attack turn: state 2 when hasSave is set,
			// otherwise state 3.
			roundActive = false;
			menuX = 0;
			menuY = 0;
			if (!hasOpponent) {
				placeShipsRandomly();
			} else {
				nameEntryDone = true;
			}

			if (hasSave) {
				setMenuState(2);
				return;
			}
			setMenuState(3);
			confirmFlag = true;
			return;
		case 2:
			// State 2 is the player's (board A owner's) attack turn and state 3 is the opponent's.
			// The two cases mirror each other, with the boards, shot lists, ammo and delays
			// swapped.
			drawMap(graphics, menuX, menuY, !nameEntryDone);
			if (confirmFlag) {
				if (hasSaveData) {
					confirmFlag = animateShutter(false);
				} else {
					confirmFlag = animateShutter(!nameEntryDone);
				}
			} else if (nameEntryDone) {
				planTurn();
			} else if (hasSaveData) {
				drawMarkers(graphics, aiShotX, aiShotY, aiShotCount);
				try {
					// The fx cells flash on ticks 1 to 4 of every 10. The catch keeps an fx index
					// outside the 27-slot arrays from aborting the frame.
					if (frameTick % 10L > 0L && frameTick % 10L < 5L) {
						for (int k = 0; k < fxCount; k++) {
							drawCellMark(graphics, fxX[k], fxY[k], 0, 15597568);
						}
					}
				} catch (Exception e) {
				}

				if ((keyFlags & 0x2000) == 0 && (keyFlags & 0x8000) == 0) {
					adjustSlider(playerAttackMode);
				} else {
					fxCount = 0;
					drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
					drawNameEntry(mainGraphics);
					activeBoard = 1;
					drawShips(mainGraphics, true);
					activeBoard = 0;
					cursorMinX = 5;
					cursorCol2 = 5;
					hasSaveData = false;
					confirmFlag = true;
					String first;
					String second;
					// The second label (strings[20]) is offered only when special ammo remains and
					// the special cooldown has expired.
					if (advancedMode && hasShips(ammo) && specialDelay <= 0) {
						first = strings[10];
						second = strings[20];
					} else {
						first = strings[10];
						second = "";
					}
					setPlayerNames(first, second);
					keyFlags = 0;
				}
			} else if (!tipShown && advancedMode && (difficulty2 == 0 || hasOpponent)) {
				tipShown = true;
				commandCode = 2;
				messages[0] = statsTexts[6];
				setMenuState(4);
			} else {
				drawMarkers(graphics, playerShotX, playerShotY, playerShotCount);
				if (!hasPendingMove) {
					hasPendingMove = handleKeys();
					if (hasPendingMove) {
						setPlayerNames("", "");
						animStep = 10;
					}
					drawState(graphics, true);
				} else {
					// While a move is pending, adjustSlider2 animates it. The shot is resolved on
					// the frame where it returns false.
					hasPendingMove = adjustSlider2(graphics, cursorCol2, cursorMinX, playerAttackMode);
					if (!hasPendingMove) {
						String first;
						String second;
						if (advancedMode && hasShips(ammo) && specialDelay <= 0) {
							first = strings[10];
							second = strings[20];
						} else {
							first = strings[10];
							second = "";
						}
						setPlayerNames(first, second);
						mainGraphics.translate(183, 106);
						// shootArea draws against board B at the offset (183, 106), which is the
						// same origin used for the second board elsewhere.
						shootArea(mainGraphics, boardB, cursorCol2, cursorMinX, playerAttackMode);
						mainGraphics.translate(-183, -106);
						if (autoPlace && soundOn) {
							playMusicLater(11);
							// One message is built per option hit. menuCount is left pointing at
							// the last one, and state 4 then shows them from that index down to 0.
							for (int k = 0; k < optionCount; k++) {
								messages[k] = new StringBuffer().append(" ").append(strings[23])
										.append(messageLines[optionIndices[k]])
										.append(strings[24]).toString();
								menuCount++;
							}
							menuCount--;
							if (allShipsSunk()) {
								setMenuState(5);
								commandCode = 5;
								messages[0] = new StringBuffer().append(messages[0])
										.append(strings[25]).toString();
							} else if (playerAttackMode == 0) {
								commandCode = 2;
							} else {
								if (hasOpponent) {
									nameEntryDone = true;
								}
								commandCode = 3;
								attackMode2 = true;
							}
							setMenuState(4);
						}

						// After a plain shot, or a miss, the turn passes to the other side. A
						// special attack that hit keeps the turn through the dialog's commandCode.
						// specialDelay counts down only on normal shots.
						if ((!autoPlace || playerAttackMode != 0) && gameMode2 != 4) {
							if (playerAttackMode == 0) {
								specialDelay--;
							}
							// turnCount grows only when the state is still 2, that is when
							// setMenuState(4) has not already taken over.
							if (gameMode2 == 2) {
								turnCount++;
							}
							if (hasOpponent) {
								nameEntryDone = true;
							}
							setMenuState(3);
						}

						if (autoPlace) {
							autoPlace = false;
						}
					}
				}
			}

			if (advancedMode && !hasPendingMove && gameMode2 == 2 && !confirmFlag) {
				drawPlayerCard(graphics, playerAttackMode);
			}

			if ((keyFlags & 0x4000) != 0 && !hasPendingMove && gameMode2 == 2) {
				lastState = gameMode2;
				if (!confirmFlag) {
					setMenuState(6);
				}
				drawMap(graphics, menuX, menuY, false);
				keyFlags = 0;
			}

			if (!confirmFlag) {
				drawScorePanel(graphics, enemyShipHits);
			}

			drawNameLabels(graphics);
			return;
		case 3:
			drawMap(graphics, menuX, menuY, !nameEntryDone);
			if (confirmFlag) {
				if (hasSaveData) {
					confirmFlag = animateShutter(true);
				} else {
					confirmFlag = animateShutter(nameEntryDone);
				}
			} else if (nameEntryDone) {
				planTurn();
			} else if (hasSaveData) {
				drawMarkers(graphics, playerShotX, playerShotY, playerShotCount);
				try {
					if (frameTick % 10L > 0L && frameTick % 10L < 5L) {
						for (int k = 0; k < fxCount; k++) {
							drawCellMark(graphics, fxX[k], fxY[k], 0, 15597568);
						}
					}
				} catch (Exception e) {
				}

				if ((keyFlags & 0x2000) == 0 && (keyFlags & 0x8000) == 0) {
					adjustSlider(attackMode);
				} else {
					fxCount = 0;
					drawSpriteFrame(mainGraphics, 19, 0, 183, 106);
					drawNameEntry(mainGraphics);
					activeBoard = 0;
					drawShips(mainGraphics, true);
					activeBoard = 1;
					cursorMinX = 5;
					cursorCol2 = 5;
					hasSaveData = false;
					confirmFlag = true;
					if (hasOpponent) {
						adjustSlider(attackMode);
						confirmAttack();
					}
					String first;
					String second;
					if (advancedMode && hasShips(aiAmmo) && aiSpecialDelay <= 0) {
						first = strings[10];
						second = strings[20];
					} else {
						first = strings[10];
						second = "";
					}
					setPlayerNames(first, second);
					keyFlags = 0;
				}
			} else if (!backHeld && advancedMode && hasOpponent) {
				backHeld = true;
				commandCode = 3;
				messages[0] = statsTexts[6];
				setMenuState(4);
			} else if (!hasOpponent && !fireHeld) {
				commandCode = 3;
				messages[0] = statsTexts[7];
				fireHeld = true;
				setMenuState(4);
			} else {
				drawMarkers(graphics, aiShotX, aiShotY, aiShotCount);
				if (!hasPendingMove) {
					if (hasOpponent) {
						hasPendingMove = handleKeys();
						drawState(graphics, true);
					} else if (!exitFlag) {
						// The computer picks its target here. The exitFlag path skips
						// aiChooseTarget and starts the pending move on its own.
						aiChooseTarget();
					} else {
						exitFlag = false;
						hasPendingMove = true;
					}

					if (hasPendingMove) {
						setPlayerNames("", "");
						animStep = 10;
					}
				} else {
					hasPendingMove = adjustSlider2(graphics, boardX, boardY, attackMode);
					if (!hasPendingMove) {
						shootArea(mainGraphics, boardA, boardX, boardY, attackMode);
						if (hasOpponent) {
							String first;
							String second;
							if (advancedMode && hasShips(aiAmmo) && aiSpecialDelay <= 0) {
								first = strings[10];
								second = strings[20];
							} else {
								first = strings[10];
								second = "";
							}
							setPlayerNames(first, second);
						}

						if (flashOn && allFilled) {
							if (hasOpponent) {
								playMusicLater(11);
								for (int k = 0; k < optionCount; k++) {
									messages[k] = new StringBuffer().append(strings[23])
											.append(messageLines[optionIndices[k]])
											.append(strings[24]).toString();
									menuCount++;
								}
							} else {
								playMusicLater(10);
								for (int k = 0; k < optionCount; k++) {
									messages[k] = new StringBuffer().append(" ").append(strings[26])
											.append(messageLines[optionIndices[k]]).toString();
									// A rank suffix is appended only in single-player advanced
									// mode, and only for a slot whose rank is unlocked. toSlot
									// maps the option index into the 6-entry rank arrays.
									if (!hasOpponent && advancedMode && rankUnlocked[toSlot(optionIndices[k])]) {
										messages[k] = new StringBuffer().append(messages[k])
												.append(strings[31])
												.append(helpLabels[toSlot(optionIndices[k])])
												.toString();
									}
									menuCount++;
								}
							}
							menuCount--;
							if (allShipsSunk()) {
								commandCode = 5;
								if (hasOpponent) {
									messages[0] = new StringBuffer().append(messages[0])
											.append(strings[25]).toString();
								} else {
									messages[0] = new StringBuffer().append(messages[0])
											.append(strings[27]).toString();
								}
							} else if (attackMode == 0) {
								commandCode = 3;
							} else {
								if (hasOpponent) {
									nameEntryDone = true;
								}
								commandCode = 2;
								attackMode2 = true;
							}
							setMenuState(4);
						} else if (attackMode == 4 && !hasOpponent) {
							messages[0] = strings[28];
							commandCode = 2;
							setMenuState(4);
						} else if (attackMode == 5) {
							messages[0] = strings[32];
							commandCode = 2;
							setMenuState(4);
						}

						if ((!flashOn || attackMode != 0) && gameMode2 != 4) {
							if (attackMode == 0) {
								aiSpecialDelay--;
							}
							if (hasOpponent) {
								nameEntryDone = true;
							}
							setMenuState(2);
						}

						if (flashOn) {
							flashOn = false;
						}

						// In single-player, the computer's special ammo is spent after the shot
						// resolves. attackMode always drops back to 0 for the next turn.
						if (attackMode != 0) {
							if (!hasOpponent) {
								aiAmmo[attackMode]--;
							}
							attackMode = 0;
						}
					}
				}
			}

			if (advancedMode && hasOpponent && !hasPendingMove && gameMode2 == 3 && !confirmFlag) {
				drawPlayerCard(graphics, attackMode);
			}

			if ((keyFlags & 0x4000) != 0 && !hasPendingMove && gameMode2 == 3) {
				lastState = gameMode2;
				if (!confirmFlag) {
					setMenuState(6);
				}
				keyFlags = 0;
			}

			if (hasOpponent) {
				if (!confirmFlag) {
					drawScorePanel(graphics, altSpriteCount);
				}
			} else if (!confirmFlag) {
				drawScorePanel(graphics, enemyShipHits);
			}

			drawNameLabels(graphics);
			return;
		case 4:
			drawMap(graphics, menuX, menuY, false);
			// Messages are shown from messages[menuCount] down to messages[0], one per confirm. At
			// index 0, the state named by commandCode is entered.
			drawDialog(graphics, messages[menuCount]);
			if ((keyFlags & 0x2000) != 0 || (keyFlags & 0x8000) != 0
					|| (keyFlags & 0x100) != 0) {
				if (menuCount > 0) {
					menuCount--;
				} else {
					attackMode2 = false;
					menuCount = 0;
					optionCount = 0;
					// commandCode 0 means a placement hint was dismissed, so the placement hint
					// counter moves forward.
					if (commandCode == 0) {
						currentShipIndex++;
						hintShown = false;
					}

					setMenuState(commandCode);
					if (soundOn) {
						soundOn = false;
					}

					if (allFilled) {
						allFilled = false;
					}
				}
				keyFlags = 0;
			}

			drawNameLabels(graphics);
			return;
		case 5:
			if (allSunk) {
				// State 5 records the result once, then moves straight to the status screen (state
				// 10). A win adds a coin. A loss plays music and, with two players, adds to
				// failStreak.
				coins++;
			} else {
				playMusicLater(9);
				if (hasOpponent) {
					failStreak++;
				}
			}

			setMenuState(10);
			return;
		case 6:
			drawMap(graphics, menuX, menuY, false);
			drawHeader(graphics);
			drawNameLabels(graphics);
			return;
		case 7:
			drawDialog(graphics, messages[0]);
			drawNameLabels(graphics);
			if ((keyFlags & 0x4000) != 0) {
				setMenuState(6);
				keyFlags = 0;
				break;
			}
			if ((keyFlags & 0x8000) == 0 && (keyFlags & 0x2000) == 0) {
				return;
			}
			setMenuState(9);
			keyFlags = 0;
			break;
		case 8:
			drawMap(graphics, menuX, menuY, true);
			if (confirmFlag) {
				if (hasOpponent) {
					confirmFlag = animateShutter(activeBoard == 1);
				} else {
					confirmFlag = animateShutter(false);
				}
			} else {
				boolean[] flips;
				if (hasOpponent && activeBoard == 1) {
					drawMarkers(graphics, playerShotX, playerShotY, playerShotCount);
					cursorRow = altPieceX[aiState];
					cursorCol = altPieceY[aiState];
					flips = altPieceFlips;
				} else {
					drawMarkers(graphics, aiShotX, aiShotY, aiShotCount);
					cursorRow = enemyShipX[aiState];
					cursorCol = enemyShipY[aiState];
					flips = shipVertical;
				}

				horizontal = flips[aiState];
				drawShip(graphics, aiState);
				if (hitCount == 1 && !musicStarted) {
					playMusicLater(9);
					musicStarted = true;
				}

				if (!downHeld && activeBoard == 0) {
					commandCode = 8;
					messages[0] = statsTexts[5];
					aiPhase = 5;
					downHeld = true;
					setMenuState(4);
				} else if (!helpShownA && activeBoard == 1) {
					commandCode = 8;
					messages[0] = statsTexts[5];
					aiPhase = 5;
					helpShownA = true;
					setMenuState(4);
				} else if ((keyFlags & 4) != 0 || (keyFlags & 0x80) != 0) {
					aiState--;
					if (aiState < 0) {
						aiState = 4;
					}
					keyFlags = 0;
				} else if ((keyFlags & 8) != 0 || (keyFlags & 0x200) != 0) {
					aiState++;
					if (aiState > 4) {
						aiState = 0;
					}
					keyFlags = 0;
				} else if ((keyFlags & 0x2000) != 0 || (keyFlags & 0x100) != 0
						|| (keyFlags & 0x8000) != 0) {
					// an intact ship is lifted off the board to be placed again
					if (hasOpponent && activeBoard == 1) {
						// A ship can be lifted off the board only while its count still equals its
						// full length. Clearing the cells and setting the position to -1 marks the
						// ship unplaced for state 0.
						if (altSpriteCount[aiState] == shipLengths[aiState]) {
							clearShip(boardB, altPieceX[aiState], altPieceY[aiState],
									altPieceFlips[aiState]);
							altPieceX[aiState] = -1;
							altPieceY[aiState] = -1;
							setMenuState(0);
							drawSpriteFrame(mainGraphics, 19, 0, 183, 106);
							drawShips(mainGraphics, false);
						}
					} else if (enemyShipHits[aiState] == shipLengths[aiState]) {
						clearShip(boardA, enemyShipX[aiState], enemyShipY[aiState],
								shipVertical[aiState]);
						enemyShipX[aiState] = -1;
						enemyShipY[aiState] = -1;
						setMenuState(0);
						drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
						drawShips(mainGraphics, false);
					}

					if (hasOpponent || enemyShipHits[aiState] == shipLengths[aiState]) {
						drawNameEntry(mainGraphics);
					}
					keyFlags = 0;
				} else if ((keyFlags & 0x4000) != 0) {
					int nextState;
					if (hasOpponent && activeBoard == 1) {
						// Leaving edit mode refunds a special that was armed (mode 5) and resets
						// its cooldown, so no ammo is lost by editing.
						if (attackMode == 5) {
							aiAmmo[5]++;
							aiSpecialDelay = 0;
						}

						// If editing happened during placement (hitCount 1), the game returns to
						// placement. Otherwise it resumes the attack turn that was interrupted.
						if (hitCount == 1) {
							aiPhase = 5;
							nextState = 0;
						} else {
							fxCount = 0;
							if (hasOpponent) {
								drawSpriteFrame(mainGraphics, 19, 0, 183, 106);
							}
							nextState = 3;
						}
					} else {
						if (playerAttackMode == 5) {
							ammo[5]++;
							specialDelay = 0;
						}

						if (!hasOpponent && hitCount == 1) {
							aiPhase = 5;
							nextState = 1;
						} else if (hasOpponent && hitCount == 1) {
							aiPhase = 5;
							nextState = 0;
						} else {
							fxCount = 0;
							if (hasOpponent) {
								drawSpriteFrame(mainGraphics, 19, 0, 0, 0);
							}
							nextState = 2;
						}
					}

					setMenuState(nextState);
					confirmFlag = true;
					keyFlags = 0;
				}
			}

			drawNameLabels(graphics);
			return;
		case 9:
			if (introPlaying) {
				loadBusy = false;
				progressPercent = 100;
			} else {
				drawLoadingBar(graphics, strings[33]);
				// Loading starts only once, when progress is 0 and nothing is busy. The demo skips
				// straight to 100 percent.
				if (progressPercent == 0 && !loadBusy) {
					loadMode = 1;
					showNameDialog();
				}
			}

			if (progressPercent == 100 && !loadBusy) {
				if (demoPhase == 2) {
					gameOver = false;
					setScreen(0);
					return;
				}
				if (demoPhase == 3) {
					setScreen(4);
					return;
				}
			}
			return;
		case 10:
			drawStatus(graphics);
			drawNameLabels(graphics);
			if ((keyFlags & 0x100) == 0 && (keyFlags & 0x2000) == 0
					&& (keyFlags & 0x8000) == 0) {
				return;
			}

			// A single-player win below level 9 advances difficulty2 and resets the scoring fields
			// for the next level. A loss, or a win at level 9, deletes the save and returns to the
			// menu.
			if (!hasOpponent && allSunk && difficulty2 < 9) {
				if (!introPlaying) {
					difficulty2++;
				}

				bonusPoints = 0;
				baseColumn = 0;
				comboMultiplier = 1;
				difficulty = 1;
				loadMode = 0;
				showNameDialog();
				int nextScreen;
				if (introPlaying) {
					commandCode = 1;
					messages[0] = strings[49];
					nextScreen = 5;
				} else {
					nextScreen = 1;
				}
				setScreen(nextScreen);
			} else if (hasOpponent) {
				setMenuState(11);
			} else {
				deleteSave();
				gameOver = false;
				setScreen(0);
			}
			keyFlags = 0;
			break;
		case 11: {
			drawDialog(graphics, strings[35]);
			drawNameLabels(graphics);
			int nextScreen;
			// Key 0x4000 leaves for the main menu. A confirm key starts a new round with
			// difficulty2 raised.
			if ((keyFlags & 0x4000) != 0) {
				gameOver = false;
				nextScreen = 0;
			} else {
				if ((keyFlags & 0x8000) == 0 && (keyFlags & 0x2000) == 0
						&& (keyFlags & 0x100) == 0) {
					return;
				}
				difficulty2++;
				bonusPoints = 0;
				baseColumn = 0;
				comboMultiplier = 1;
				difficulty = 1;
				nextScreen = 1;
			}
			setScreen(nextScreen);
			keyFlags = 0;
			break;
		}
		case 12:
			// State 12 only sets flags for the result screen and draws nothing on this path.
			animStage = 3;
			inResultScreen = true;
			return;
		default:
			return;
		}
	}
}
