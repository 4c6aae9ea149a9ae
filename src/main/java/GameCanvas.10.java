import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {
    private static short[] cellXs;
    private static short[] cellYs;
    private static short[] altWidths;
    private static short[] altOffsets;
    private static short[] altCodes;
    public static int bonusPoints = 0;
    public static int pendingCount = 0;
    private static Image[] cellImages = null;
    public static short[][] boardB = new short[10][10];
    private static String[] imageNames;
    private static Image[] frameImages;
    private static int[][][] animations;
    private static int[] animationIds;
    private static int[] animationFrames;
    private static int[] animationRepeats;
    private static String lastName;
    private static boolean frameFlip;
    private static int baseLineHeight;
    private static int baseline;
    private static int frameRot;
    private static int capitalOffset;
    private static int lineHeight;
    public static String lastText = "";
    public static StringBuffer textBuffer = new StringBuffer(8);
    public static int anchorX = 73;
    public static int anchorY = 314;
    public static final int[] stepWidths = {9, 10, 10, 9, 7};
    public static final int[] stepOffsets = {-4, -7, -5, -4, -5};
    public static final int[] stepSizes = {12, 10, 8, 6, 4};
    public static int gameMode;
    public static int counter;
    public static long timestamp;
    public static String[][] textTable = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static Object lock = new Object();
    public static int firstVisibleLine = 0;
    public static boolean linesReady = false;
    public static int listLength = 0;
    public static String cachedText = "";
    public static int cachedWidth2;
    public static boolean eventActive = false;
    public static boolean modifierFlag = false;
    public static short boardShortA = 0;
    public static int boardIndexA = 0;
    public static short boardShortB = 0;
    public static int altScanIndex = 0;
    public static int boardIndexC = 0;
    public static int boardIndexD = 0;
    public static int boardIndexE = 0;
    public static int boardIndexF = 0;
    public static int boardIndexG;
    public static int boardIndexH = 0;
    public static int boardIndexI = 0;
    public static int backslashPos = 0;
    public static int boardIndexK = 0;
    public static String boardLabel = "";
    public static boolean boardReady = true;
    public static int boardCountA = 0;
    public static int boardCountC = 0;
    public static int boardCountD = 0;
    public static int boardCountE = 0;
    public static int savedClipHeight = 0;
    public static int boardCountF;
    public static int boardCountG = 0;
    public static int boardCountH = 0;
    public static int boardCountI = 0;
    public static int boardCountJ = 0;
    public static int boardCountK;
    public static boolean boardLocked = false;
    public static int boardSlotA = 0;
    public static int boardSlotB = 0;
    public static int boardSlotC;

    private static void loadSprites(String name) throws Exception {
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        // Fixed table of 300 sprite slots indexed by ref. Every slot starts at frame 0 with repeat
        // -1.
        animationIds = new int[300];
        animationFrames = new int[300];
        animationRepeats = new int[300];
        for (int i = 0; i < animationFrames.length; i++) {
            animationFrames[i] = 0;
            animationRepeats[i] = -1;
        }

        // The first string is a path prefix. startAnimation joins it with each image name when
        // loading.
        lastName = stream.readUTF();

        int imageCount = stream.readShort();

        imageNames = new String[imageCount];
        frameImages = new Image[imageCount];
        for (int i = 0; i < imageNames.length; i++) {
            imageNames[i] = stream.readUTF();
        }
        // This short is read and dropped to stay aligned with the file layout.
        stream.readShort();
        int aniCount = stream.readShort();
        animations = new int[aniCount][][];

        for (int i = 0; i < animations.length; i++) {
            final int frameCount = stream.readShort();
            // Each frame holds five shorts: image index, x shift, y shift, clip width and clip
            // height.
            animations[i] = new int[frameCount][5];
            for (int j = 0; j < animations[i].length; j++) {
                for (int k = 0; k < 5; k++) {
                    animations[i][j][k] = stream.readShort();
                }
            }
        }

        stream.close();
    }

    private static void startAnimation(int ref, int aniId, int loopCount)
            throws Exception {
        for (int i = 0; i < animations[aniId].length; i++) {
            // An image index of -1 marks a frame without an image. Images load lazily, once each,
            // and are shared by every frame that uses them.
            if ((animations[aniId][i][0] != -1)
                    && (frameImages[animations[aniId][i][0]] == null)) {
                try {
                    frameImages[animations[aniId][i][0]] = Image.createImage(lastName
                    + imageNames[animations[aniId][i][0]]);
                } catch (Exception e) {
                    throw new Exception("Loading img: " + imageNames[animations[ref][i][0]]);
                }
            }
        }
        // Restarts slot ref at frame 0 with the given animation and repeat count.
        animationFrames[ref] = 0;
        animationIds[ref] = aniId;
        animationRepeats[ref] = loopCount;
    }

    private static boolean animateSprite(Graphics g, int ref, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Once the frame index runs past the last frame it wraps to 0, and one repeat is used up.
        // A negative repeat count never reaches 0, so it loops for good.
        if (animationFrames[ref] >= animations[animationIds[ref]].length) {
            animationFrames[ref] = 0;
            if (animationRepeats[ref] > 0) {
                animationRepeats[ref] -= 1;
            }
        }
        // A repeat count of 0 means the animation has finished: nothing is drawn and the caller
        // gets false.
        if (animationRepeats[ref] == 0) {
            return false;
        }
        int col = 0;
        int row = 0;
        int[] frame = animations[animationIds[ref]][animationFrames[ref]];

        int modX = frame[1];
        int modY = frame[2];

        // The clip is narrowed to the frame's width and height, so only one cell of a sheet image
        // shows. The image is shifted back by frame[1] and frame[2] to bring that cell under the
        // clip.
        g.setClip(x, y, frame[3], frame[4]);

        g.drawImage(frameImages[frame[0]], x - modX, y - modY, 0);
        animationFrames[ref] += 1;

        // The caller's clip is put back so later drawing is not cut to this frame.
        g.setClip(cx, cy, cw, ch);
        return true;
    }

    private static void drawSpriteFrame(Graphics g, int ref, int frameIndex, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int col = 0;
        int row = 0;
        int[] frame = animations[animationIds[ref]][frameIndex];

        int modX = frame[1];
        int modY = frame[2];

        g.setClip(x, y, frame[3], frame[4]);

        g.drawImage(frameImages[frame[0]],
                x - modX,
                y - modY, 0);

        g.setClip(cx, cy, cw, ch);
    }

    private static void drawSprite(Graphics g, int ref, int frameIndex, int x, int y) {
        g.drawImage(frameImages[animations[animationIds[ref]][frameIndex][0]], x, y, 0);
    }

    private static int getFrameValue(int ref, int frameIndex, int datumIndex) {
        return animations[animationIds[ref]][frameIndex][datumIndex];
    }

    private static boolean isModifierChar(int keyCode) {
        modifierFlag = false;
        // The switch adds 32 to the glyph index to get back the character code. The four codes
        // checked count as accent marks.
        switch (keyCode + 32) {
            case 94:
                return modifierFlag = true;

            case 96:
                return modifierFlag = true;

            case 168:
                return modifierFlag = true;

            case 180:
                return modifierFlag = true;
        }
        return modifierFlag;
    }

    private static short getCharWidth(int keyCode) {
        boardShortA = 0;
        // Codes inside the glyph table read their width directly. Codes outside it, negative ones
        // included, are looked up among the extra glyphs by character code. A code in neither
        // table gets 0.
        if ((keyCode >= cellYs.length) || (keyCode < 0)) {
            keyCode += 32;
            for (boardIndexA = 0; boardIndexA < altCodes.length; boardIndexA++) {
                if (altCodes[boardIndexA] == keyCode) {
                    return altWidths[boardIndexA];
                }
            }
        } else {
            boardShortA = cellYs[keyCode];
        }
        return boardShortA;
    }

    private static short getCharOffset(int keyCode) {
        boardShortB = 0;
        // Same lookup as getCharWidth, but it returns the glyph's x position in the font image.
        if ((keyCode >= cellXs.length) || (keyCode < 0)) {
            keyCode += 32;
            for (altScanIndex = 0; altScanIndex < altCodes.length; altScanIndex++) {
                if (altCodes[altScanIndex] == keyCode) {
                    return altOffsets[altScanIndex];
                }
            }
        } else {
            boardShortB = cellXs[keyCode];
        }
        return boardShortB;
    }

    private static int drawWrappedText(Graphics g, int fontImgId, String text, int x, int width, int y, int anchor, boolean extra) {
        if (g == null) {
            // With no Graphics, nothing is drawn and only the line count is returned.
            return layoutText(g, fontImgId, text, x, width, y, anchor);
        }
        if (!extra) {
            layoutText(g, fontImgId, text, x, width, y, anchor);
        } else {
            // The scrolling list lays out its text just once, on the first call, and stores the
            // count and parameters. Further calls only redraw until eventActive is cleared.
            if (!eventActive) {
                eventActive = true;
                firstVisibleLine = 0;
                linesReady = false;
                listLength = layoutText(null, fontImgId, text, x, width, y, anchor);
                cachedText = text;
                cachedWidth2 = width;
            }
            drawList(g, anchor);
        }
        return 0;
    }

    /**
     * Breaks text into lines that fit the width, at spaces or at backslashes,
     * draws them when a Graphics is given and returns the number of lines.
     */
    private static int layoutText(Graphics g, int fontImgId, String text, int x, int fontYOffset, int width, int align) {
        boardIndexC = 0;
        boardIndexD = 0;
        boardIndexE = 0;
        boardIndexF = 0;

        boardIndexH = 0;
        boardIndexI = 0;
        backslashPos = 0;
        boardIndexK = 0;
        boardLabel = "";
        boardReady = true;

        boardCountA = 0;
        // boardIndexD is where the current line starts and boardIndexE is the last space seen.
        // boardIndexF is the width so far and boardIndexC is the line count.
        while (boardCountA < text.length()) {
            boardIndexG = text.charAt(boardCountA);
            // A line closes on a backslash, when the width is used up, or at the last character.
            if ((boardIndexF < width) && (boardIndexG != '\\') &&
                    (boardCountA != text.length() - 1)) {
                if (boardIndexG == ' ') {
                    boardIndexE = boardCountA;
                }
                boardIndexG = normalizeChar(boardIndexG);
                if (!isModifierChar(boardIndexG)) {
                    boardIndexF += getCharWidth(boardIndexG);
                }
                boardCountA++;
            } else {
                boardLabel = "";
                if (boardIndexG == '\\') {
                    // A backslash forces a break. It is left out of both lines.
                    boardLabel = text.substring(boardIndexD, boardCountA);
                    boardIndexD = boardCountA + 1;
                } else if ((boardIndexF >= width) && (boardIndexE < boardIndexD)) {
                    // no space on this line: the word runs on to the next space or backslash
                    boardIndexH = text.length();
                    boardIndexI = text.indexOf(" ", boardIndexD);
                    backslashPos = text.indexOf("\\", boardIndexD);
                    if (boardIndexI == -1) {
                        boardIndexI = boardIndexH;
                    }
                    if (backslashPos == -1) {
                        backslashPos = boardIndexH;
                    }
                    boardIndexK = backslashPos < boardIndexI ? backslashPos : boardIndexI;
                    boardIndexK = boardIndexK < boardIndexH ? boardIndexK : boardIndexH;
                    boardLabel = text.substring(boardIndexD, boardIndexK);
                    boardIndexD = boardIndexK;
                } else if (boardIndexF >= width) {
                    // The line breaks at the last space, and the space itself is skipped.
                    boardLabel = text.substring(boardIndexD, boardIndexE);
                    boardIndexD = boardIndexE + 1;
                } else {
                    // The last character still belongs to this line, so the end bound is one past
                    // it.
                    boardLabel = text.substring(boardIndexD, boardCountA + 1);
                    boardIndexD = boardCountA + 1;
                }

                if (g != null) {
                    if ((gameMode == 7) || (gameMode == 8)) {
                        // In modes 7 and 8 only lines from firstVisibleLine through the window
                        // height are drawn. The number of visible lines is (208 - cachedWidth2) /
                        // lineHeight.
                        boardReady = (boardIndexC > firstVisibleLine - 1)
                                && (boardIndexC < firstVisibleLine + (208 - cachedWidth2) / lineHeight - 1);
                    }
                    if (boardReady) {
                        if ((boardLabel.length() != 0) && (boardLabel.charAt(0) == ' ')) {
                            // A leading space left from a word break is dropped before drawing.
                            boardLabel = boardLabel.substring(1, boardLabel.length());
                        }
                        drawString(g, fontImgId, boardLabel, x, fontYOffset + boardIndexC * lineHeight, align);
                    }
                }
                boardIndexF = 0;
                // Scanning resumes at the start of the next line. This is also why the width count
                // is reset.
                boardCountA = boardIndexD;

                boardIndexC += 1;
            }
        }
        return boardIndexC;
    }

    private static void drawString(Graphics g, int fontImgId, String text, int x, int y, int align) {
        boardCountC = g.getClipX();
        boardCountD = g.getClipY();
        boardCountE = g.getClipWidth();
        savedClipHeight = g.getClipHeight();

        boardCountG = x;
        boardCountH = 0;
        boardCountI = 0;

        boardCountH = measureText(text);
        // The align bits are checked in order: 4 means left, then 8 means right, then 1 means
        // centred on x. With none of them set, the text starts at x.
        boardCountG = (align & 4) != 0 ? (x) : ((align & 8) != 0 ? x - boardCountH : ((align & 1) != 0 ? x - boardCountH / 2 : x));
        boardLocked = false;
        for (boardCountJ = 0;
                boardCountJ < text.length();
                boardCountJ++) {
            boardCountF = normalizeChar(text.charAt(boardCountJ));
            boardCountI = getCharWidth(boardCountF);
            boardLocked = isModifierChar(boardCountF);

            // y is taken as the baseline, so glyphs are raised by the font baseline.
            boardCountK = y - baseline;

            // accents sit on the following letter and take no width of their own
            if (boardLocked) {
                boardCountK += (Character.isLowerCase(text.charAt(boardCountJ + 1)) ? frameRot : capitalOffset);
            }

            if (boardCountF != 0) {
                // The clip shows one glyph's width from the shared font image. It starts one pixel
                // above to leave room for the glyph's top row.
                g.setClip(boardCountG, boardCountK - 1, boardCountI, baseLineHeight);
                g.drawImage(cellImages[fontImgId], boardCountG - getCharOffset(boardCountF), boardCountK, 0);
            }
            if (!boardLocked) {
                boardCountG += boardCountI;
            }
        }
        g.setClip(boardCountC, boardCountD, boardCountE, savedClipHeight);
    }

    private static int measureText(String text) {
        boardSlotA = 0;
        boardSlotB = 0;
        for (boardSlotC = 0; boardSlotC < text.length(); boardSlotC++) {
            boardSlotB = normalizeChar(text.charAt(boardSlotC));
            if (!isModifierChar(boardSlotB)) {
                boardSlotA += getCharWidth(boardSlotB);
            }
        }
        return boardSlotA;
    }

    /**
     * Maps a character to its glyph index; lower case folds to upper case
     * unless the font has lower case glyphs.
     */
    private static int normalizeChar(int keyCode) {
        // Codes 32 to 90 pass through unchanged. Lower case 97 to 122 folds onto upper case only
        // when frameFlip is set.
        if (!((keyCode >= 32) && (keyCode <= 90))) {
            if ((keyCode > 96)
                    && (keyCode < 123)
                    && (!frameFlip)) {
                keyCode -= 32;
            }
        }
        // Glyph index 0 is the space character, code 32.
        return keyCode - 32;
    }

    private static void loadFont() {
        try {
            DataInputStream stream = new DataInputStream(new String().getClass().getResourceAsStream("/font.bin"));
            // A 0 in the first int means the font has no lower case glyphs.
            frameFlip = stream.readInt() == 0;
            baseLineHeight = stream.readInt();
            baseline = stream.readInt();
            frameRot = stream.readInt();
            capitalOffset = stream.readInt();
            lineHeight = stream.readInt();

            int length = stream.readInt();

            cellYs = new short[length];
            for (int i = 0; i < length; i++) {
                cellYs[i] = (short) stream.readInt();
            }

            short position = 0;

            cellXs = new short[length];
            // cellXs holds running x positions. Index 1 starts at 0 and each later glyph starts
            // where the one before it ends. Index 0 is set to 18 directly.
            cellXs[0] = 18;
            cellXs[1] = 0;

            for (int i = 2; i < cellYs.length; i++) {
                // For example, widths 0, 5 and 6 at indices 0 to 2 give x = 5 for index 2.
                position = (short) (position + cellYs[i - 1]);
                cellXs[i] = position;
            }

            length = stream.readInt();

            altWidths = new short[length];
            altOffsets = new short[length];
            altCodes = new short[length];

            for (int i = 0; i < length; i++) {
                // Each extra glyph is three ints: character code, width and x position.
                altCodes[i] = (short) stream.readInt();
                altWidths[i] = (short) stream.readInt();
                altOffsets[i] = (short) stream.readInt();
            }

            stream.close();

            // There are two font images, picked by fontImgId; both use the same glyph metrics.
            cellImages = new Image[2];
            cellImages[0] = Image.createImage("/font.png");
            cellImages[1] = Image.createImage("/font2.png");
        } catch (Exception e) {
            // the font stays unloaded
        }
    }

    /**
     * Moves a 10-bit fixed-point value a third of the way towards b,
     * snapping to b once close enough.
     */
    private static int interpolate(int a, int b) {
        b <<= 10;
        // b arrives as a whole number and is shifted into the same 10-bit fixed point as a. The
        // step (b - a) << 10 / 3072 is a third of the gap; for example a = 0 and b = 3 << 10 gives
        // 1024.
        int result = a + ((b - a << 10) / 3072);
        // Snap only when the whole parts already match and the gap is under 2560, which is 2.5
        // units in this scale. This stops the value from creeping towards b forever.
        if (((result >> 10 == b >> 10) && (result - b > -2560)) && (result - b < 2560)) {
            result = b;
        }
        return result;
    }
}
