import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Canvas de Tablero y Juego
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * nTop and nLines are public and mutable, so any class can change them; nothing in this class
     * reads them.
     */
    public static int nTop = 73;
    public static int nLines = 314;
    /**
     * The five STAR_*, FLAG_* and STEP_SIZES tables run in parallel, so an index from 0 to 4 picks
     * the same column in each; any index outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] STAR_OFFSET_Y = {6, 5, 5, 2, 1};
    public static final int[] FLAG_OFFSET_X = {-5, -7, -6, -13, -7};
    public static final int[] STAR_OFFSET_X = {9, 10, 10, 9, 7};
    public static final int[] FLAG_OFFSET_Y = {-4, -7, -5, -4, -5};
    public static final int[] STEP_SIZES = {12, 10, 8, 6, 4};
    public static int currentScreen;
    public static boolean paused = false;
    public static long frameCount = 0L;
    public static long lastFrameTime = 0L;
    /**
     * Target frame length in milliseconds for run(); 40 ms gives about 25 frames per second, and a
     * smaller value speeds up every animation that counts frames.
     */
    public static int frameDelay = 40;
    public static int stepCounter = 0;
    public static int menuState;
    public static int menuIndex;
    public static int nextScreen;
    public static int turnCounter1;
    public static int baseScore1 = 0;
    public static int score1 = 0;
    public static int scoreDelta1 = 0;
    public static int extraScore1 = 0;
    public static int extraCount1 = 0;
    public static int penalty1 = 0;
    public static int roundCount = 0;
    public static int baseScore2 = 0;
    public static int turnCounter2 = 0;
    public static int score2 = 0;
    public static int scoreDelta2 = 0;
    public static int extraScore2 = 0;
    public static int penalty2 = 0;
    public static Graphics gameGraphics;
    public static boolean levelCleared;
    public static boolean levelPerfect;
    public static boolean matchCleared;
    public static boolean matchPerfect;
    public static int tries1 = 5;
    public static int tries2 = 5;
    public static boolean keepTries = false;
    public static long tickCount = 0L;
    public static String[] messages = new String[5];
    /**
     * Bit set of the keys held down, built by keyPressed/keyReleased through keyToMask; paint()
     * clears it to 0 once a screen has used a key, so one press is not acted on in two frames.
     */
    public static int keyState = 0;
    public static boolean redrawBoard = false;
    public static boolean confirmAnswer = false;
    public static int menuMode = 0;
    public static int menuCursor = 0;
    public static int player1Frame = 0;
    public static int player2Frame = 0;
    public static int[] player1Marks = new int[6];
    public static int player1Step = 0;
    public static int[] player2Marks = new int[6];
    public static boolean localMode = true;
    public static String player1Name;
    public static String player2Name;
    public static StringBuffer nameInput = new StringBuffer(8);
    public static long savedTime;
    public static String[][] menuTexts = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static String[] helpText = new String[1];
    public static String[] texts = new String[54];
    public static boolean namesEntered = false;
    public static boolean firstLoad = true;
    public static boolean demoMode = false;
    public static long gameStartTime;
    public static Image splashImage;
    public static Image splashImage2;
    public static long splashStartTime;
    public static int infoPage = 0;
    public static boolean firstTry = true;
    public static boolean showIntro = true;
    public static boolean enteringSecondName = false;
    public static boolean showPlayerMenu = false;
    /**
     * These labels are built during class initialisation, before any text can be loaded into
     * texts, so texts[29] is still null here and StringBuffer.append(null) writes "null"; reassign
     * them after loading if the label must show the real text.
     */
    public static String player1Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 1").toString();
    public static String player2Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 2").toString();
    public static boolean twoPlayers = false;
    public static int currentPlayer = 0;
    public static boolean sharedTurn = false;
    public static int player2Remaining;
    public static int player1Remaining;
    public static int level = 0;
    public static boolean localIntroDone = false;
    public static boolean remoteIntroDone = false;
    public static boolean showSetupPrompt = false;
    public static int sequenceStep = 0;
    public static int player2Step;
    public static int loadProgress = 0;
    public static boolean gameRunning = false;
    public static boolean answered = false;
    public static boolean demoNoticeShown = false;
    private static boolean musicStarted = false;
    public static int scrollLine = 0;
    public static boolean textDrawn = false;
    public static int lineCount = 0;
    public static String scrollText = "";
    public static int textTop;
    public static boolean scrollActive = false;
    private static Image[] images;
    private static int[][][] spriteData;
    private static int textStartY;
    private static int lineHeight;

    /**
     * Draws one frame and also runs that screen's input and screen changes, so the logic advances
     * only as fast as repaints arrive from run().
     */
    public final void paint(Graphics graphics) {
        // While paused, only the picture and the texts[11] message are drawn; any key resumes
        // play. The picture is drawn again before resuming so that no message text is left behind.
        if (paused) {
            graphics.setClip(0, 0, 208, 208);
            try {
                drawPicture(graphics, 9, 0, 0, 0);
            } catch (Exception e) {
                graphics.fillRect(0, 0, 208, 208);
            }
            scrollLine = 0;
            drawMessage(graphics, texts[11]);
            if (keyState != 0) {
                try {
                    drawPicture(graphics, 9, 0, 0, 0);
                } catch (Exception e) {
                    graphics.fillRect(0, 0, 208, 208);
                }
                keyState = 0;
                paused = false;
                textDrawn = false;
                drawSoftKeys(graphics);
                setPaused(false);
            }
            return;
        }
        // The display area is treated as a fixed 208x208 square in all coordinates below, and 104
        // is its horizontal centre.
        graphics.setClip(0, 0, 208, 208);
        int i;
        switch (currentScreen) {
            case 0:
                // loadProgress reaching 100 means loading has finished. It is reset first so the
                // next visit to screen 0 starts loading again. The target screen then depends on
                // whether names exist and whether this is the first load.
                if (loadProgress == 100) {
                    loadProgress = 0;
                    if (!namesEntered) {
                        if (firstLoad) {
                            firstLoad = false;
                            if (showSetupPrompt) {
                                setScreen(11);
                                break;
                            }
                            setScreen(13);
                            break;
                        }
                        setScreen(2);
                        break;
                    }
                    // The intro sequence restarts only on level 0 in single-player mode, and only
                    // if the intro for the current local or remote mode has not yet run.
                    if (level == 0 && !twoPlayers
                            && (localMode && !localIntroDone || !localMode && !remoteIntroDone)) {
                        sequenceStep = 0;
                        resetIntro();
                    }
                    setScreen(1);
                    break;
                }
                // The splash shows for at least 3000 ms, measured from splashStartTime by frame
                // time, before any loading starts. Each frame performs one loading step and
                // returns the new progress. Exceptions are ignored, so a loader that keeps failing
                // leaves the screen on 0.
                if (lastFrameTime - splashStartTime >= 3000L) {
                    if (loadProgress > 0) {
                        drawLoadingText(graphics, texts[16]);
                    }
                    try {
                        if (!namesEntered) {
                            loadProgress = loadMenuResources();
                        } else {
                            loadProgress = loadGameResources();
                        }
                    } catch (Exception e) {}
                } else {
                    graphics.setColor(0);// Color del relleno
                    graphics.fillRect(0, 0, 208, 208);//Relleno
                }
                if (firstLoad) {
                    // The second splash image takes over at 40% progress, but only if it was
                    // loaded; otherwise the first one stays.
                    if (loadProgress >= 40 && splashImage2 != null) {
                        graphics.drawImage(splashImage2, (208 - splashImage2.getWidth()) / 2, 72, 0);
                    } else {
                        graphics.drawImage(splashImage, (208 - splashImage.getWidth()) / 2, 72, 0);
                    }
                }
                break;
            case 1:
                {
                    // Mostrar fondo del tablero
                    drawBackground(graphics, 0, 0, false);
                    // A backslash appears to act as a line break for drawWrappedText; the runs of
                    // backslashes place the level title and the two names on fixed rows, and the
                    // frames drawn at lineHeight*4 and *9 line up with those rows.
                    String s = !twoPlayers
                            ? new StringBuffer().append("\\\\").append(texts[37]).append(" ").append(level + 1)
                            .append("\\\\\\").toString() : "\\\\\\\\\\";
                    drawSoftKeys(graphics);
                    drawFrame(graphics, 12, player1Frame, 104 - spriteData[12][0][3] / 2, 18 + lineHeight * 4 - 4 + 0);
                    drawFrame(graphics, 12, player2Frame, 104 - spriteData[12][0][3] / 2, 18 + lineHeight * 9 - 4 + 0);
                    drawWrappedText(graphics, 0,
                            new StringBuffer().append(s).append(player1Name).append("\\\\ ").append(texts[12])
                            .append("\\\\\\ ").append(player2Name).toString(), 104, 20, 202, 1, false);
                    // Bit 0x8000 is key -7, 0x2000 is key -5 and 0x100 is key '5'; any of them
                    // starts the game.
                    if ((keyState & 0x8000) != 0 || (keyState & 0x2000) != 0 || (keyState & 0x100) != 0) {
                        keyState = 0;
                        setScreen(3);
                    }
                    loadProgress = 0;
                    break;
                }
            case 2:
            case 13:
                drawMainMenu(graphics);
                i = 0;
                keyState = i;
                break;
            case 3:
                drawGame(graphics);
                break;
            case 10:
                drawBoard(graphics);
                // falls through: screen 10 shares the message handling of screen 5
            case 5:
                // While the message is shown in menuMode 2 or after the demo notice, only the
                // strip at the bottom left is redrawn, which clears the old soft-key label before
                // new text is drawn.
                if (menuMode == 2 || demoMode && demoNoticeShown) {
                    graphics.setClip(4, 192, 104, 208);
                    drawPicture(graphics, 9, 0, 0, 0);
                    graphics.setClip(0, 0, 208, 208);
                }
                drawMessage(graphics, messages[0]);
                if (demoMode && demoNoticeShown) {
                    setSoftKeys("", texts[3]);
                }
                drawSoftKeys(graphics);
                if ((keyState & 0x2000) != 0 || (keyState & 0x8000) != 0 || (keyState & 0x100) != 0) {
                    if (enteringSecondName && showPlayerMenu) {
                        showPlayerMenu = false;
                        setScreen(2);
                        setSoftKeys(texts[4], texts[3]);
                        menuMode = 2;
                    } else if (demoMode && !demoNoticeShown) {
                        nextScreen = 4;
                        messages[0] = texts[49];
                        setSoftKeys("", texts[3]);
                        drawSoftKeys(graphics);
                        demoNoticeShown = true;
                    } else {
                        int i1;
                        if (demoMode && demoNoticeShown) {
                            // Screen 5 goes to whatever nextScreen the caller chose; screen 10
                            // always goes to 4.
                            i1 = currentScreen == 5 ? nextScreen : 4;
                            setScreen(i1);
                        } else if (!demoMode) {
                            i1 = currentScreen == 5 ? nextScreen : 4;
                            setScreen(i1);
                        }
                    }
                    i = 0;
                    keyState = i;
                    break;
                }
                // Only screen 10 accepts key -6 (0x4000) as a way back to the main menu.
                if (currentScreen != 10 || (keyState & 0x4000) == 0) {
                    break;
                }
                setScreen(2);
                i = 0;
                keyState = i;
                break;
            case 6:
                drawTitleBackground(graphics);
                // frameCount % 10 is never negative here, so the text blinks: it is visible for 5
                // frames and hidden for 5.
                if (frameCount % 10L >= 0L && frameCount % 10L <= 4L) {
                    graphics.setColor(16777215);
                    drawWrappedText(graphics, 0, texts[11], 104, 208 - lineHeight * 2, 202, 1, false);
                }
                if (keyState != 0) {
                    setScreen(2);
                    i = 0;
                    keyState = i;
                }
                break;
            case 7:
                drawScrollText(graphics, 4);
                break;
            case 8:
                drawScrollText(graphics, 4);
                break;
            case 9:
                drawBoard(graphics);
                // The name entry screen stays blank for the first 4 steps counted by stepCounter.
                if (stepCounter > 4) {
                    if (twoPlayers) {
                        drawText(graphics, 0, currentPlayer == 0 ? player1Label : player2Label, 104, 62, 17);
                    }
                    drawInputField(graphics);
                    drawSoftKeys(graphics);
                    if (frameCount % 10L >= 0L && frameCount % 10L <= 4L) {
                        drawWrappedText(graphics, 0, texts[13], 104, 104 - lineHeight * 3, 90, 17, false);
                    }
                    if (nameInput.length() > 0 && ((keyState & 0x2000) != 0 || (keyState & 0x8000) != 0)) {
                        int i1;
                        // Names shorter than 3 characters are rejected with the texts[34] message,
                        // and nextScreen = 9 brings the player back to this entry screen.
                        if (nameInput.length() >= 3) {
                            // This condition reduces to twoPlayers && currentPlayer != 0, so the
                            // second name is stored only when player 2 is entering it.
                            if (twoPlayers && (!twoPlayers || currentPlayer != 0)) {
                                player2Name = nameInput.toString();
                            } else {
                                player1Name = nameInput.toString();
                            }
                            // After player 1's name in a two-player game, the menu comes back for
                            // player 2. Only after the last name do namesEntered and screen 0
                            // trigger the game resource load.
                            if (twoPlayers && currentPlayer == 0) {
                                enteringSecondName = true;
                                currentPlayer = 1;
                                setScreen(2);
                                setSoftKeys(texts[4], texts[3]);
                                menuMode = 2;
                            } else {
                                enteringSecondName = false;
                                namesEntered = true;
                                i1 = 0;
                                setScreen(i1);
                            }
                        } else {
                            messages[0] = texts[34];
                            nextScreen = 9;
                            setSoftKeys("", texts[3]);
                            i1 = 5;
                            setScreen(i1);
                        }
                    }
                    keyState = 0;
                }
                drawBox(graphics, 10, 26, 44, 156, 122);
                break;
            case 11:
                drawTitleBackground(graphics);
                // Setting answered and re-entering screen 11 refreshes the soft keys; the next
                // frame then takes the else branch and moves on to screen 6.
                if (!answered) {
                    drawMessage(graphics, texts[14]);
                    boolean z;
                    if ((keyState & 0x8000) != 0) {
                        z = true;
                        confirmAnswer = z;
                        answered = true;
                        setScreen(11);
                    } else if ((keyState & 0x4000) != 0) {
                        z = false;
                        confirmAnswer = z;
                        answered = true;
                        setScreen(11);
                    }
                    drawSoftKeys(graphics);
                } else {
                    answered = false;
                    setScreen(6);
                }
                i = 0;
                keyState = i;
                break;
            case 12:
                drawInfoPage(graphics, infoPage);
                drawSoftKeys(graphics);
                // Keys -7 and -5 move forward through the two info pages; key -6 steps back from
                // page 1 to page 0, or from page 0 to the menu.
                if ((keyState & 0x8000) == 0 && (keyState & 0x2000) == 0) {
                    if ((keyState & 0x4000) != 0) {
                        if (infoPage == 1) {
                            infoPage = 0;
                        } else {
                            setScreen(2);
                        }
                        i = 0;
                        keyState = i;
                    }
                    break;
                }
                if (infoPage != 1) {
                    infoPage = 1;
                } else {
                    infoPage = 0;
                    setScreen(2);
                }
                i = 0;
                keyState = i;
                break;
            case 14:
                drawMessage(graphics, texts[46]);
                if ((keyState & 0x8000) != 0) {
                    menuMode = 8;
                    // Assigning currentScreen directly skips the setup in setScreen(2), so the
                    // menu keeps the menuMode chosen here: 8 for yes, 6 for no.
                    currentScreen = 2;
                    break;
                }
                if ((keyState & 0x4000) != 0) {
                    menuMode = 6;
                    currentScreen = 2;
                }
                i = 0;
                keyState = i;
                break;
            default:
                break;
        }
        if (demoMode && currentScreen != 7 && currentScreen != 8 && currentScreen != 12 && frameCount % 10L >= 0L
                && frameCount % 10L <= 4L) {
            drawText(graphics, 0, texts[48], 205, 30, 24);
        }
    }

    /**
     * Bit 0 of i selects centred text at x=104; otherwise the text starts at the left margin x=5.
     * i1 is the number of whole lines that fit above the footer. For example, lineHeight 12 gives
     * (208-5)/12 - 1 = 15.
     */
    private static void drawScrollText(Graphics graphics, int i) {
        textTop = 5;
        int i1 = (208 - textTop) / lineHeight - 1;
        int i2;
        // Up (key -1) or '2' scrolls back one page and stops at line 0; down (key -2) or '8'
        // scrolls forward one page, but only while more than a page of lines remains.
        if ((keyState & 1) == 0 && (keyState & 0x20) == 0) {
            if ((keyState & 2) != 0 || (keyState & 0x800) != 0) {
                keyState = 0;
                textDrawn = false;
                if (lineCount - scrollLine > i1) {
                    i2 = scrollLine + i1;
                    scrollLine = i2;
                }
            }
        } else {
            keyState = 0;
            textDrawn = false;
            scrollLine -= i1;
            if (scrollLine <= 0) {
                i2 = 0;
                scrollLine = i2;
            }
        }
        // textDrawn caches the page, so the text is redrawn only after it scrolls or on first
        // entry, not on every frame.
        if (!textDrawn) {
            if (currentScreen == 7 || currentScreen == 8) {
                textDrawn = true;
                drawScrollBackground(graphics, 0, 0, 208, i1 * lineHeight + textTop, false, true);
            }
            Graphics graphics1;
            int i3;
            String text;
            int i4;
            if ((i & 1) != 0) {
                graphics1 = graphics;
                i3 = 0;
                text = GameCanvas.scrollText;
                i4 = 104;
            } else {
                graphics1 = graphics;
                i3 = 0;
                text = GameCanvas.scrollText;
                i4 = 5;
            }
            // The text block moves up lineHeight pixels for each line scrolled, so lines above
            // textTop fall outside the visible area.
            drawTextBlock(graphics1, i3, text, i4, textTop + scrollLine * -lineHeight, 196, i);
            if (currentScreen == 7 || currentScreen == 8) {
                drawScrollBackground(graphics, 0, 0, 208, i1 * lineHeight + textTop, true, false);
            }
            graphics.setColor(11792);// Color del relleno
            graphics.fillRect(0, i1 * lineHeight + textTop, 208, 208);//Relleno
            if (scrollLine > 0) {
                // The "$" and "&" arrows show that there are more lines above or below, placed at
                // the centre minus or plus a width derived from fontValue.
                drawText(graphics, 0, "$", 104 - fontValue(fontIndex(36) - 3), 199, 1);
            }
            if (lineCount - scrollLine > i1) {
                drawText(graphics, 0, "&", 104 + fontValue(fontIndex(38) + 3), 199, 1);
            }
        }
        drawSoftKeys(graphics);
        if ((currentScreen == 7 || currentScreen == 8) && (keyState & 0x4000) != 0) {
            setScreen(2);
            keyState = 0;
        }
        if ((keyState & 0x4000) != 0 || (keyState & 0x80) != 0 || (keyState & 0x2000) != 0
                || (keyState & 0x8000) != 0 || (keyState & 0x200) != 0 || (keyState & 0x100) != 0) {
            scrollActive = false;
        }
    }

    /**
     * Sets the screen immediately and runs its one-time setup. Most cases end by setting the two
     * soft-key labels in s and s1, while early returns leave the current labels unchanged.
     */
    public static void setScreen(int screen) {
        currentScreen = screen;
        String s;
        String[] textTable;
        int i;
        String[] keyTexts;
        int i1;
        String s1;
        switch (screen) {
            case 0:
                musicStarted = false;
                loadProgress = 0;
                // Screen 0 clears the game only when names already exist, meaning it is reloading
                // game resources rather than menu resources.
                if (namesEntered) {
                    clearGame();
                    return;
                }
                return;
            case 1:
                resetBoard();
                resetPlayers();
                resetScores();
                setSoftKeys("", GameCanvas.texts[3]);
                gameStartTime = System.currentTimeMillis();
                System.gc();
                return;
            case 2:
                stepCounter = 0;
                if (showPlayerMenu) {
                    menuMode = 2;
                    setSoftKeys(GameCanvas.texts[4], GameCanvas.texts[3]);
                    nextScreen = 0;
                } else {
                    menuMode = 0;
                    setSoftKeys("", GameCanvas.texts[3]);
                }
                menuCursor = 0;
                resetMenu();
                if (!musicStarted) {
                    playSound(5);
                    musicStarted = true;
                }
                System.gc();
                return;
            case 3:
                if (menuState == 0) {
                    setSoftKeys("", GameCanvas.texts[3]);
                } else {
                    setMenuState(menuState);
                }
                resetBoard();
                return;
            case 5:
                s = "";
                keyTexts = GameCanvas.texts;
                i1 = 3;
                s1 = keyTexts[i1];
                break;
            case 6:
                playSound(5);
                musicStarted = true;
                splashImage = null;
                splashImage2 = null;
                System.gc();
                return;
            case 7:
            case 8:
                {
                    String appProperty;
                    // getAppProperty returns null if the attribute is missing from the descriptor,
                    // so the jar size line is simply left out.
                    String s2 = (appProperty = cMIDlet.instance.getAppProperty("MIDlet-Jar-Size")) != null
                            ? new StringBuffer().append("\\Jar Size: ").append(appProperty).toString() : "";
                    scrollText = screen == 8
                            ? new StringBuffer().append(cMIDlet.instance.getAppProperty("MIDlet-Name"))
                            .append("\\version: ").append(cMIDlet.instance.getAppProperty("MIDlet-Version"))
                            .append(s2).append("\\\\").append(GameCanvas.texts[47])
                            .append("\\\\Sample Games Studio:\\\\Alex Example, Robin Sample, Casey Placeholder, Jordan Demo, Taylor Mock")
                            .toString() : helpText[0];
                    scrollLine = 0;
                    textDrawn = false;
                    scrollActive = false;
                    // Passing a null Graphics only counts the wrapped lines; the count limits how
                    // far drawScrollText can scroll.
                    lineCount = drawWrappedText(null, 0, scrollText, 5, textStartY, 196, 4, false);
                    s = GameCanvas.texts[4];
                    s1 = "";
                    break;
                }
            case 9:
                // Screen 9 changes the soft keys only when text has been typed; an empty field
                // keeps the previous labels.
                if (nameInput.length() > 0) {
                    textTable = GameCanvas.texts;
                    i = 2;
                    s = textTable[i];
                    keyTexts = GameCanvas.texts;
                    i1 = 3;
                    s1 = keyTexts[i1];
                    break;
                }
                return;
            case 10:
            case 11:
                s = GameCanvas.texts[6];
                keyTexts = GameCanvas.texts;
                i1 = 7;
                s1 = keyTexts[i1];
                break;
            case 12:
                setPlayerReady(0, false);
                setPlayerReady(1, false);
                textTable = GameCanvas.texts;
                i = 4;
                s = textTable[i];
                keyTexts = GameCanvas.texts;
                i1 = 3;
                s1 = keyTexts[i1];
                break;
            case 13:
                menuMode = 5;
                menuCursor = 0;
                showIntro = true;
                stepCounter = 0;
                s = "";
                keyTexts = GameCanvas.texts;
                i1 = 3;
                s1 = keyTexts[i1];
                break;
            default:
                return;
        }
        setSoftKeys(s, s1);
    }

    /**
     * The previous state is kept so that leaving state 4 does not trigger a full board redraw in
     * two-player mode.
     */
    private static void setMenuState(int state) {
        int previous = menuState;
        menuState = state;
        int i;
        switch (state) {
            case 0:
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 2:
                currentPlayer = 0;
                player1Step = 0;
                // A player who has cleared every mark with none remaining gets the texts[20] soft
                // key, but only in local mode.
                if (!sharedTurn && isCleared(player1Marks) && player1Remaining <= 0) {
                    setSoftKeys(GameCanvas.texts[10], localMode ? GameCanvas.texts[20] : "");
                    break;
                }
                if (twoPlayers && sharedTurn) {
                    setSoftKeys(GameCanvas.texts[10], GameCanvas.texts[3]);
                    break;
                }
                setSoftKeys(GameCanvas.texts[10], "");
                break;
            case 3:
                currentPlayer = 1;
                player2Step = 0;
                if (twoPlayers) {
                    if (!sharedTurn && isCleared(player2Marks) && player2Remaining <= 0) {
                        setSoftKeys(GameCanvas.texts[10], localMode ? GameCanvas.texts[20] : "");
                        break;
                    }
                    if (sharedTurn) {
                        setSoftKeys(GameCanvas.texts[10], GameCanvas.texts[3]);
                        break;
                    }
                    setSoftKeys(GameCanvas.texts[10], "");
                    break;
                }
                setSoftKeys("", "");
                break;
            case 4:
                if (nextScreen == 0 || nextScreen == 8) {
                    clearGame();
                    gameRunning = false;
                }
                // Sound 8 plays unless the match or the level was both cleared and perfect.
                if ((!matchPerfect || !matchCleared) && (!levelPerfect || !levelCleared)) {
                    playSound(8);
                }
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 6:
                playSound(9);
                stepCounter = 0;
                menuCursor = 0;
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 7:
                setSoftKeys(GameCanvas.texts[6], GameCanvas.texts[7]);
                break;
            case 8:
                {
                    String[] textTable;
                    int i1;
                    if (twoPlayers) {
                        textTable = GameCanvas.texts;
                        i1 = 4;
                    } else {
                        textTable = GameCanvas.texts;
                        i1 = 9;
                    }
                    setSoftKeys(textTable[i1], GameCanvas.texts[3]);
                    redrawBoard = true;
                    break;
                }
            case 9:
                i = 0;
                loadProgress = i;
                break;
            case 10:
                {
                    // The round delta is taken before the penalty is applied. The base score only
                    // ever rises: with score 50, penalty 5 and base 40, the base becomes 45, while
                    // score 40 and penalty 5 leave it at 40.
                    scoreDelta1 = score1 - baseScore1;
                    int i1;
                    if ((i1 = score1 - penalty1) > baseScore1) {
                        baseScore1 = i1;
                        score1 = i1;
                    }
                    roundCount++;
                    if (twoPlayers) {
                        scoreDelta2 = score2 - baseScore2;
                        int i2;
                        if ((i2 = score2 - penalty2) > baseScore2) {
                            baseScore2 = i2;
                            score2 = i2;
                        }
                        turnCounter2 = 0;
                    }
                    turnCounter1 = 0;
                    setSoftKeys("", GameCanvas.texts[3]);
                    break;
                }
            case 11:
                setSoftKeys(GameCanvas.texts[6], GameCanvas.texts[7]);
                break;
            case 13:
                i = 0;
                loadProgress = i;
                break;
            default:
                break;
        }
        // When the turn is shared, currentPlayer is switched so the other player's panel is drawn,
        // then switched back before the status line. Both switches must stay in step, or the wrong
        // player ends up active.
        if (menuState == 3 || menuState == 2) {
            if (twoPlayers) {
                if (sharedTurn) {
                    // draw the other player's panel, then switch back
                    int i1;
                    if (currentPlayer == 0) {
                        i1 = 1;
                        currentPlayer = i1;
                    } else if (currentPlayer == 1) {
                        i1 = 0;
                        currentPlayer = i1;
                    }
                    drawPlayerPanel(gameGraphics);
                    int i2;
                    if (currentPlayer == 0) {
                        i2 = 1;
                        currentPlayer = i2;
                    } else if (currentPlayer == 1) {
                        i2 = 0;
                        currentPlayer = i2;
                    }
                    drawStatus(gameGraphics, false);
                }
                if (previous != 4) {
                    redrawBoard = true;
                }
            } else {
                redrawBoard = true;
            }
            // Unless keepTries is set, entering either player's turn resets both try counters to
            // 5.
            if (!keepTries) {
                tries1 = 5;
                tries2 = 5;
                firstTry = true;
            }
        }
    }

    // Maps a key code to its bit in keyState
    private static int keyToMask(int i) {
        // Negative codes are the device's direction and soft keys as used by this game; 35, 42 and
        // 48-57 are '#', '*' and '0'-'9'. Unknown keys return 0, so they never set a bit.
        switch (i) {
            case -7:
                return 32768;
            case -6:
                return 16384;
            case -5:
                return 8192;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 131072;
            case 42:
                return 262144;
            case 48:
                return 65536;
            case 49:
                return 16;
            case 50:
                return 32;
            case 51:
                return 64;
            case 52:
                return 128;
            case 53:
                return 256;
            case 54:
                return 512;
            case 55:
                return 1024;
            case 56:
                return 2048;
            case 57:
                return 4096;
            default:
                return 0;
        }
    }

    public final void keyReleased(int i) {
        keyState &= ~keyToMask(i);
    }

    public final void keyPressed(int i) {
        keyState |= keyToMask(i);
    }

    public final void showNotify() {}

    /**
     * Any interruption pauses the game, and paint() then shows the resume message until a key is
     * pressed.
     */
    public final void hideNotify() {
        System.gc();
        setPaused(true);
        paused = true;
    }

    public final void run() {
        // Busy-waits with yield until frameDelay has passed since the last frame. Reaching screen
        // 4 ends the loop, saves state and destroys the MIDlet.
        while (currentScreen != 4) {
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() < lastFrameTime + frameDelay) {
                Thread.yield();
            }
            lastFrameTime = System.currentTimeMillis();
            frameCount += 1L;
            tickCount += 1L;
        }
        saveState();
        cMIDlet.instance.destroyApp(true);
        clearGame();
    }

    private static void unloadImage(int i) {
        images[i] = null;
        System.gc();
    }
}
