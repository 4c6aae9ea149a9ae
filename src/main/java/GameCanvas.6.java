import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int bannerY=73;
    public static int bannerHeight=(int)(208.0*1.51);
    public static final int[] cursorOffsetsX = {9,10,10,9,7};
    public static final int[] shipOffsetsY = {-4,-7,-5,-4,-5};
    public static final int[] bounceOffsets = {12,10,8,6,4};
    public static final int[] hitBonuses = {150,100,75,50,25};
    public static int gameMode;
    public static long frameTick = 0;
    public static int cursorLimit = 40;
    public static int blinkCounter = 0;
    public static int gameMode2;
    public static int hitCount;
    public static int commandCode;
    public static final int[] shipLengths = {2,3,3,4,5};


    public static int cursorCol3 = 0;
    public static int misses = 0;
    public static int hits = 0;
    public static int selectedIndex = 0;
    public static int level = 0;
    public static int comboMultiplier = 1;
    public static int bonusPoints = 0;
    public static int gamesPlayed = 0;
    public static int aiPointsTotal = 0;
    public static int bestGsScore = 0;
    public static int animStep2 = 0;
    public static int bonusTimer = 0;
    public static int bonusCount = 0;
    public static int comboCount = 0;
    public static int difficulty = 1;
    public static int baseColumn = 0;
    public static Image boardImage;
    public static Graphics screenGraphics;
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
    public static boolean allSunk;
    public static short[][] boardA = new short[10][10];
    public static short[][] boardB = new short[10][10];

            // The board is 10x10
            // cell values: -1 water, 0..4 index of the ship there, -100 missed shot, -101 hit ship cell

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
    public static int cursorMinX = 5;
    public static int cursorCol2 = 5;
    public static boolean exitFlag = false;
    public static String[] messages = new String[5];
    public static int keyFlags = 0;
    public static int menuX;
    public static int menuY;
    public static String leftName = "";
    public static String lastText = "";
    public static Display display;

    public static int cachedWidth = 0;
    public static int cachedHeight = 0;
    public static Image bannerImage;
    public static Image iconImage;
    public static int playerIcon = 0;
    public static int aiIcon = 0;
    public static int[] ammo = new int[6];
    public static int counter=0;
    public static int activePowerup;
    public static int[] aiAmmo = new int[6];
    public static boolean advancedMode = true;
    public static String playerName;
    public static String opponentName;
    public static StringBuffer textBuffer = new StringBuffer(8);
    public static String[]strings=new String[54];
    public static boolean fadeOut=false;
    public static boolean introPlaying=false;
    public static boolean needRedraw=true;
    public static boolean hasOpponent=false;
    public static int activeBoard=0;
    public static boolean hasSaveData=false;
    public static boolean nameEntryDone=false;

    public static final int[] difficultyChances = {60, 50, 40, 20, 10, 5, 0, 0, 0, 0};
    public static final int[] difficultyAccuracy = {15, 15, 10, 10, 5, 5, 0, 0, 0, 0};
    public static int aiPhase;
    public static int aiAmmoLeft;
    public static int difficulty2=0;
    public static boolean hideEnemyShips=false;
    public static short[][] displayBoard=new short[10][10];
    public static boolean aiTargetingMode=true;
    public static int attackMode;
    public static int optionCount=0;
    public static int[] optionIndices=new int[5];
    public static boolean[] rankUnlocked=new boolean[6];
    public static int progressPercent=0;
    public static int fadeLevel=35;
    public static Image frameImage;
    public static Image frameImage2;
    public static Graphics frameGraphics;
    public static Graphics frameGraphics2;
    public static boolean hasLeftName=false;
    public static boolean hasRightName=false;
    // scrolling
    public static int boardLeft=0;
    public static int scrollXTarget=0;
    public static int boardTop=0;
    public static int scrollYTarget=0;
    public static boolean[] enemyShipAlive;

    /**
     * Picks the AI's move for this turn. A powerup mode (attackMode 1..5) skips the normal shot
     * and sets aiPhase to 2; mode 0 makes either an aimed or a random shot.
     */
    private static void planTurn(){
        chooseAiPowerup();
        Random random=new Random(System.currentTimeMillis());
        if(attackMode>=1 && attackMode<=5) {
            if(attackMode==5){
                // Mode 5 places the remaining ships before the phase is set. It is the only
                // powerup mode that does extra work here.
                placeRemainingShips();
            }
            aiPhase=2;
        }
        if (attackMode==0){
            // a roll above the table value gives an aimed shot, otherwise a random one
            if(Math.abs(random.nextInt()%100)>(aiTargetingMode?difficultyChances:difficultyAccuracy)[difficulty2]){
                findMaxHeat(displayBoard);
                pickHottestCell();
            }else{
                pickRandomTarget();
            }
        }
        // Set on every path, so the caller always sees this turn as planned, even when attackMode
        // is outside 0..5.
        exitFlag = true;
    }

    // converts ship type index to ammo slot (0,1,2,3,4 -> 5,2,3,4,1)
    private static int toSlot(int type){
        switch (type){
            case 0:return 5;
            case 1:return 2;
            case 2:return 3;
            case 3:return 4;
            case 4:return 1;
        }
        return 0;
    }

    /**
     * Fires one shot at board[x][y]. x and y must be within 0..9, because there is no bounds check
     * and callers in shootArea can pass x-1 or y+1. The four ship arrays are chosen by gameMode2:
     * mode 2 uses the alt* set and every other mode uses the enemyShip* set.
     */
    private static void shootCell(Graphics g,short[][] board, int x, int y) {
        Object arr=null;
        Object arr2=null;
        Object arr3=null;
        Object arr4=null;
        if(gameMode2 == 2){
        	arr   =  altSpriteCount;
        	arr2   =  altPieceX;
        	arr3   =  altPieceY;
        	arr4  =  altPieceFlips;
        }else{
        	arr   =  enemyShipHits;
        	arr2   =  enemyShipX;
        	arr3   =  enemyShipY;
        	arr4  =  shipVertical;
        }
        int[] enemyShipHitsBoolean=(int[])arr;
        int[] enemyShipXint=(int[])arr2;
        int[] enemyShipYint=(int[])arr3;
        boolean[]enemyShipBoolean=(boolean[])arr4;
        short state;
        if (hasOpponent){
            // fxX and fxY hold 27 entries and are never bounded here. Whoever resets fxCount has
            // to do it before 27 shots have been recorded.
            fxX[fxCount]=x;
            fxY[fxCount]=y;
            fxCount++;
        }
        // Water (-1) becomes a miss (-100). Any miss resets the combo counters and multipliers
        // back to their starting values.
        if((state=board[x][y])==-1) {
            board[x][y] = -100;
            drawSpriteFrame(g, 14, 2, toScreenX(x, y) + 8, toScreenY(x, y) - 2);
            if (gameMode2== 3 && !hasOpponent) {
                fireAt(x, y);
            }
            level=0;
            comboMultiplier = 1;
            comboCount=0;
            difficulty=1;
        } else if(state >= 0 && state <= 4) {
            board[x][y] = -101;
            if (gameMode2== 2) {
                autoPlace=true;
                // playerShotX and playerShotY hold 17 entries, which is the sum of shipLengths
                // (2+3+3+4+5). Each ship cell can be hit only once, so the count cannot go past
                // 17.
                playerShotX[playerShotCount]=x;
                playerShotY[playerShotCount]=y;
                playerShotCount++;
                level++;
                baseColumn+=5;
                // The multiplier climbs only from the second consecutive hit onward, caps at 5,
                // and only while the plain bomb (counter 0) is selected. Any powerup resets it to
                // 1.
                if(comboMultiplier<5 && counter==0 && level>1 && advancedMode){
                    comboMultiplier++;
                }else if (counter !=0) {
                    comboMultiplier = 1;
                }
            }else{
                flashOn=true;
                aiShotX[aiShotCount]=x;
                aiShotY[aiShotCount]=y;
                aiShotCount++;
                comboCount++;
                bonusPoints+=5;
                if(difficulty<5 && attackMode==0 && comboCount>1 && advancedMode && hasOpponent){
                    difficulty++;
                }else if (attackMode != 0) {
                    difficulty = 1;
                }
                if(!hasOpponent) {
                    markSunk(x, y);
                }
            }
            // The hits array counts down the cells of each ship that are still intact. Reaching 0
            // means the ship has just been sunk.
            enemyShipHitsBoolean[state]--;
            if(enemyShipHitsBoolean[state]== 0){
                aiState=state;
                int slot=toSlot(state);
                if (gameMode2== 2){
                    soundOn =true;
                    aiAmmo[slot]=0;
                    // Sinking bonus is the flat value plus the per-hit value times the multiplier.
                    // For example, ship 0 with a multiplier of 3 gives 150 + 12*3 = 186.
                    hits=hits+hitBonuses[state]+ bounceOffsets[state]* comboMultiplier;
                    selectedIndex++;
                }else{
                    bonusCount++;
                    allFilled=true;
                    // rankUnlocked records whether the matching slot still had ammo left at the
                    // moment its ship sank. The slot is cleared right after.
                    rankUnlocked[slot]=(ammo[slot]>0);
                    ammo[slot]=0;
                    if(hasOpponent){
                        bestGsScore=bestGsScore+ hitBonuses[state]+ bounceOffsets[state]*difficulty;
                        bonusTimer=bonusTimer+ hitBonuses[state]+ bounceOffsets[state]*difficulty;
                    }else{
                        placeShip(state);
                    }
                }
                // optionIndices has 5 entries, one per ship. Each ship reaches 0 only once, so
                // optionCount stays at 5 or below.
                optionIndices[optionCount]=state;
                optionCount++;
                drawTileRow(g, state, enemyShipXint[state], enemyShipYint[state], enemyShipBoolean[state], false);
            } else {
                aiState=state;
                if (gameMode2== 2){
                    hits+= bounceOffsets[state]* comboMultiplier;
                    misses+= bounceOffsets[state]* comboMultiplier;
                } else if (gameMode2== 3){
                    bestGsScore+= bounceOffsets[state]*difficulty;
                    bonusTimer+= bounceOffsets[state]*difficulty;
                }
            }
        }
    }

    // applies a powerup at the given position, each powerup does a different pattern of shots
    private static void shootArea(Graphics g,short[][] board, int x, int y, int powerupType) {
        switch (powerupType) {
            case 0:
                shootCell(g,board, x, y);
                break;
            case 1:
                for (int i = x - 1; i <= x + 1; i++) {
                    for (int j = y - 1; j <= y + 1; j++) {
                        shootCell(g,board, i, j);
                    }
                }
                break;
            case 2:
                for (int row = 0; row <= x; row++) {
                    shootCell(g,board, row, y);
                }
                break;
            case 3:
                if (gameMode2 == 2) {
                    for (int col = 0; col <= y; col++) {
                        shootCell(g,board, x, col);
                    }
                } else {
                    // In mode 3 the line is shot from the far edge (9) back toward y, which
                    // mirrors mode 2, where it runs from 0 up to y.
                    for (int col = 9; col >= y; col--) {
                        shootCell(g,board, x, col);
                    }
                }
                break;
            case 4:
                // The scan only acts in mode 3 with an opponent. In every other case it does
                // nothing at all.
                if (gameMode2 == 3 && hasOpponent) {
                    markNearbyTypes(board, x, y);
                }else{
                    break;
                }
                for(int i=0;i<=4;i++){
                	if(enemyShipAlive[i]){
	                	int shipLength=shipLengths[i];
	                	int x2=enemyShipX[i];
	                	int y2=enemyShipY[i];
	                	for(int j=0;j<shipLength;j++){
	                		if(shipVertical[i]){
		                		// Cells already shot (-100, -101) keep their value. Every other
		                		// cell of a live ship is set to 100 in displayBoard, which marks
		                		// it as the hottest target.
		                		if(displayBoard[x2+j][y2]>-100){
		                			displayBoard[x2+j][y2]=100;
		                		}
	                		}else{
		                		if(displayBoard[x2][y2+j]>-100){
		                			displayBoard[x2][y2+j]=100;
		                		}
	                		}
	                	}
	                	// Once any ship is revealed, planTurn switches its roll to the
	                	// difficultyAccuracy table.
	                	aiTargetingMode=false;
                	}
                }

                break;
        }
    }

    private static boolean allShipsSunk() {
        int sunkOld=1;
        int sunkNew=1;
        // The loop stops early once both flags are 0. Each flag stays 1 only while every ship
        // checked so far in its set is sunk.
        for(int i=0;i<=4 && (sunkOld>0 || sunkNew>0);i++){
            sunkOld=(sunkOld>0?enemyShipHits[i]==0?1:0:0);
            sunkNew=(sunkNew>0?altSpriteCount[i]==0?1:0:0);
        }
        allSunk=(sunkNew>0);
        return sunkOld > 0 || sunkNew > 0 ;
    }

    private static boolean animateShutter(boolean up) {
        int var = 0;
        // Scales the vertical offset to the horizontal one by 106/183. For example, menuX = -90
        // gives -52.
        menuY=106*menuX/183;

        if(up) {
            menuX = menuX - 6;
            // The shutter moves 6 pixels per frame. It returns true while still moving and false
            // once it has been clamped at either end.
            if(menuX <= -183) {
                menuX = -183;
                menuY = -106;
                var =1;
            }
        } else {
            menuX = menuX + 6;
            if(menuX >= 0) {
                menuX = 0;
                menuY = 0;
                var =1;
            }
        }
        if(var != 0){
            cursorLimit=40;
            return false;
        }else{
            cursorLimit=0;
            return true;
        }
    }

    private static void drawMarks(Graphics g){
        for(int i=0;i<10;i++){
            for (int j=0;j<10;j++){
                if((hasOpponent || hideEnemyShips) && activeBoard==1){
                    if(boardB[i][j]==-100){
                        // The second board is drawn shifted by (183,106). The translate has to be
                        // undone right after so that the other cells are not offset.
                        g.translate(183,106);
                        drawSpriteFrame(g, 14, 2, toScreenX(i, j) + 8, toScreenY(i, j) - 2);
                        g.translate(-183,-106);
                    }
                }else if(boardA[i][j]==-100){
                    drawSpriteFrame(g, 14, 2, toScreenX(i, j) + 8, toScreenY(i, j) - 2);
                }
            }
        }
    }

    private static void drawLoadingBar(Graphics g,String progressText){
        g.setColor(0);
        g.fillRect(0,0,208,208);
        if(!fadeOut) {
            drawString(g,0,progressText, 104, 191,17 | 0x01);
        }
        g.setColor(0);
        g.drawRect(79, 201, fadeLevel + 2, 4);
        g.setColor(16730112);
        g.drawRect(80, 202, fadeLevel, 2);
        g.setColor(16777215);
        // The fill width is the percentage of fadeLevel. For example, 50% of 35 gives 17, minus 1,
        // so 16 pixels.
        g.fillRect(81, 203, progressPercent * fadeLevel / 100 - 1, 1);
    }

    private static void drawNameLabels(Graphics graphics) {
        if (hasLeftName) {
            if (gameMode==3||gameMode==1) { // these modes show the name on a pre-rendered image
                graphics.drawImage(frameImage,4,192,0);
            }else{
                drawString(graphics, 0, leftName, 35, 199, 17|0x01);
            }
        }
        if(hasRightName) {
            if(gameMode==3||gameMode==1) {
                graphics.drawImage(frameImage2, 141, 192, 0);
            }else{
                drawString(graphics, 0, lastText, 172, 199,17 | 0x01);
            }
        }
    }

    /**
     * In modes 1 and 3 the names are rendered once into offscreen frames, so they must be set
     * again whenever these images are replaced.
     */
    private static void setPlayerNames(String left,String right){
        if(left.length()>0){
            hasLeftName=true;
        }else{
            hasLeftName=false;
        }
        if(right.length()>0){
            hasRightName=true;
        }else{
            hasRightName=false;
        }
        if(gameMode==3||gameMode==1) {
            if(hasLeftName) {
                drawSpriteFrame(frameGraphics, 14, 1, 0, 0);
                drawString(frameGraphics, 1, left, (getFrameValue(14,1,3)/2), 6, 17 | 0x01);
            }
            if(hasRightName) {
                drawSpriteFrame(frameGraphics2, 14, 1, 0, 0);
                drawString(frameGraphics2, 1, right, (getFrameValue(14,1,3)/2), 6, 17 | 0x01);
            }
        }
        leftName=left;
        lastText=right;
    }

    private static void drawScorePanel(Graphics g, int enemyShipHits[]) {
        int panelHeight = getFrameValue(14,7,4);
        drawSpriteFrame(g, 14, 7, 2, 192-panelHeight-2);

        for(int i=0;i<5;i++){
            // Draws one marker per cell of each ship that has not been hit yet, with one row per
            // ship, spaced 11 pixels apart.
            for(int pX=0;pX<shipLengths[i]-enemyShipHits[i];pX++){
                drawSpriteFrame(g, 16, 0, 5+9*pX, 192-panelHeight-4+(i*11));
            }
        }

        drawSpriteFrame(g, 12, gameMode2==2 ? playerIcon : aiIcon, 208-(getFrameValue(12,0,3)+2), 1);

        String scoreText = "";
        if(gameMode2== 2) {
            scoreText = new String(""+hits);
        } else if(hasOpponent && gameMode2== 3) {
            scoreText = new String(""+bestGsScore);
        }
        drawString(g,0,scoreText,205, 20,24);

        if( introPlaying) {
            // frameTick % 10 falls in 0..4 for half of every 10 ticks, which makes the text blink.
            if((((frameTick % 10)>=0)&&(( frameTick % 10)<=4))){
                drawString(g, 0, strings[48], 205, 30, 24);
            }
        }
    }

    private static void drawHeader(Graphics g) {
        drawSprite(g, 9, 0, 0, 0);
        drawBlink(g, 29, 47);
    }

    private static void drawBlink(Graphics g, int x, int y) {
        if(gameMode == 2 || gameMode == 9 || gameMode == 13) {
            if(blinkCounter < 0 || blinkCounter > 4) {
                drawSpriteFrame(g, 9, 2, x, y);
            }

            if(blinkCounter > 10) {
                return;
            }

            ++blinkCounter;
        } else if (gameMode == 2 || gameMode == 3 || gameMode == 9) {
            drawSpriteFrame(g, 9, 2, x, y);
        }
    }

    private static void drawSubHeader(Graphics g){
        drawHeader(g);
        drawSprite(g, 9, 1, 19, 0);
    }

    private static void drawFramedPanel(Graphics g, int spriteId, int x, int y, int width, int height) {
        int frameWidth = getFrameValue(spriteId,0,3);
        int borderHeight= getFrameValue(spriteId,0,4);
        int frameHeight= getFrameValue(spriteId,4,4);
        int borderWidth= getFrameValue(spriteId,5,3);
        // The edge strips are rebuilt only when the size changes, because they are cached in the
        // shared bannerImage and iconImage.
        if(cachedWidth != width || cachedHeight != height || cachedWidth ==0||cachedHeight==0) {
            cachedWidth = width;
            cachedHeight = height;
            // Fills the space between the corners with 10-pixel tiles. For example, a width of 100
            // with 8-pixel corners gives 84, which is 8 tiles plus a last tile pulled back 6
            // pixels to cover the remaining 4.
            int tileCols = (width - frameWidth*2)/10;
            int colRemainder = (width - frameWidth*2) %10;
            int tileX = 0;
            int tileRows = (height - borderHeight*2) / 10;
            int rowRemainder = (height - borderHeight*2) %10;
            int tileY = 0;
            bannerImage = Image.createImage(borderWidth, height - borderHeight*2);
            iconImage = Image.createImage(width - frameWidth*2, frameHeight);
            Graphics leftSection = bannerImage.getGraphics();
            Graphics rightSection= iconImage.getGraphics();
            int tile;
            for(tile = 0; tile < tileCols; ++tile) {
                drawSpriteFrame(rightSection, spriteId, 4, tileX, 0);
                tileX += 10;
            }

            if(colRemainder != 0) {
                drawSpriteFrame(rightSection, spriteId, 4, tileX - (10 - colRemainder), 0);
            }

            for(tile = 0; tile < tileRows; ++tile) {
                drawSpriteFrame(leftSection, spriteId, 5, 0, tileY);
                tileY += 10;
            }

            if(rowRemainder != 0) {
                drawSpriteFrame(leftSection, spriteId, 5, 0, tileY - (10 - rowRemainder));
            }
        }
        drawSpriteFrame(g,spriteId,0, x,y);
        drawSpriteFrame(g,spriteId,1, x+width-frameWidth, y);
        drawSpriteFrame(g,spriteId,2, x+width-frameWidth, y+height-borderHeight);
        drawSpriteFrame(g,spriteId,3, x, y+height-borderHeight);
        g.drawImage(iconImage, x+frameWidth, y, 0);
        g.drawImage(iconImage, x+frameWidth, y+height-frameHeight, 0);
        g.drawImage(bannerImage, x, y+borderHeight, 0);
        g.drawImage(bannerImage, x+width-borderWidth, y+borderHeight, 0);
    }

    private static void updateScroll(){
        switch(gameMode2){
            case 2:
                scrollXTarget=interpolate(scrollXTarget, -toScreenX(cursorMinX,cursorCol2)+104);
                scrollYTarget=interpolate(scrollYTarget, -toScreenY(cursorMinX,cursorCol2)+104);
                break;
            case 0:
                scrollXTarget=interpolate(scrollXTarget, -toScreenX(cursorRow+3,cursorCol)+104);
                scrollYTarget=interpolate(scrollYTarget, -toScreenY(cursorRow,cursorCol+0)+104);
                break;
            case 8:
                scrollXTarget=interpolate(scrollXTarget, -toScreenX(cursorRow+3,cursorCol)+104);
                scrollYTarget=interpolate(scrollYTarget, -toScreenY(cursorRow,cursorCol+0)+104);
                break;
            case 3:
                scrollXTarget=interpolate(scrollXTarget, -toScreenX(boardX,boardY)+104);
                scrollYTarget=interpolate(scrollYTarget, -toScreenY(boardX,boardY)+104);
                break;
            default:
                return;
        }
        // Scroll targets are kept in fixed point with 10 fractional bits, so shifting right by 10
        // gives whole pixels.
        boardLeft=scrollXTarget>>10;
        boardTop=scrollYTarget>>10;
        // The horizontal offset is clamped to -135..0. The vertical one is forced to 0 by the two
        // tests together.
        if (boardLeft<=-135){
            boardLeft=-135;
        }
        if (boardLeft>=0){
            boardLeft=0;
        }
        if (boardTop<=0){
            boardTop=0;
        }
        if (boardTop>=0){
            boardTop=0;
        }
    }

    private static void drawMap(Graphics g, int screenX, int screenY,boolean doScroll){
        if(doScroll){updateScroll();}
        int newY=screenY+boardTop;
        // Space above the board is filled with black, except in the listed modes, where the board
        // is pinned to the top instead.
        if (newY>0){
            if(gameMode!=1 && gameMode2!=4 && (gameMode2!=2 || !hasSaveData) && advancedMode){
                g.setColor(0);
                g.fillRect(0,0,208,newY);
            }else{
                newY=0;
                boardTop=0;
            }
        }
        g.drawImage(boardImage,screenX+boardLeft,newY,0);
    }

    private static void drawShips(Graphics graphics,boolean none) {
        Object xSource = null;
        Object ySource = null;
        Object hitsSource = null;
        Object verticalSource = null;
        if((!hasOpponent && gameMode2 == 3)||(hasOpponent && activeBoard==1)) {
            // The translate is undone under the same condition at the end, so both tests must stay
            // identical.
            graphics.translate(183,106);
            xSource = altPieceX;
            ySource = altPieceY;
            hitsSource = altSpriteCount;
            verticalSource = altPieceFlips;
        } else {
            xSource = enemyShipX;
            ySource = enemyShipY;
            hitsSource = enemyShipHits;
            verticalSource = shipVertical;
        }

        int[] shipX = (int[])xSource;
        int[] shipY = (int[])ySource;
        int[] shipHits = (int[])hitsSource;
        boolean[] vertical = (boolean[])verticalSource;

        for(int ship = 0; ship <=4; ++ship) {
            // An X position of -1 marks a ship that has not been placed. With none set to true,
            // only sunk ships are drawn.
            if(shipX[ship] != -1 && (!none ||shipHits[ship] == 0)){
                drawTileRow(graphics, ship, shipX[ship], shipY[ship], vertical[ship], false);
            }
        }
        if((!hasOpponent && gameMode2 == 3)||(hasOpponent && activeBoard==1)) {
            graphics.translate(-183,-106);
        }
    }

    private static int countShips(){
        int count=0;
        Object source = null;
        if(hasOpponent && activeBoard==1) {
            source = altPieceX;

        } else {
            source = enemyShipX;
        }

        int[] shipX = (int[])source;

        for(int ship = 0; ship <=4; ++ship) {
            if(shipX[ship] != -1) {
                ++count;
            }
        }
        return count;
    }

    // handles the fire and powerup-switch keys; returns true when a shot is to be taken at the cursor
    private static boolean handleKeys(){
         boolean isPlaying= false;
         int ammoLen;int aiAmmount;short[][] targetBoard;
         if (keyFlags !=0) {
             Object ammoSource = null;
             if(gameMode2 == 2) {
                 ammoSource=ammo;
                 ammoLen=counter;
                 aiAmmount=aiAmmoLeft;
                 targetBoard=boardB;
             }else{
                 ammoSource=aiAmmo;
                 ammoLen=attackMode;
                 aiAmmount=aiPhase;
                 targetBoard=boardA;
             }
             int[] ammo = (int[])ammoSource;
             // ammoLen is the selected slot, from 0 to 5. Slot 0 is the plain bomb, which always
             // fires and is never decremented.
             adjustSlider(ammoLen);
             if((keyFlags & 8192)!=0 || (keyFlags & 256)!=0 ) {
                 // A powerup fires only once its cooldown (aiAmmoLeft or aiPhase) has run out. The
                 // plain bomb ignores the cooldown.
                 if (ammo[ammoLen] > 0 && (ammoLen == 0 || aiAmmount <= 0)) {
                     switch (ammoLen) {
                         case 0://regular bomb
                             short cell;
                             // The plain bomb refuses cells that have already been shot, so no
                             // turn is wasted.
                             if((cell = targetBoard[cursorMinX][cursorCol2]) != -101 && cell != -100) {
                                 isPlaying = true;
                             }
                             break;
                        case 1://bomb 3x3
                            isPlaying = true;
                         break;
                         case 2://cannon edge
                             cursorMinX = countFreeRows(targetBoard, cursorCol2);
                             boardX = cursorMinX;
                             isPlaying = true;
                         break;
                         case 3://cannon center
                             int size = findFreeSpan();
                             cursorCol2 = size;
                             if(gameMode2 == 3) {
                                 boardY = cursorCol2;
                             }

                             isPlaying = true;
                         break;
                         case 4: //megabomb scan
                             markNearbyTypes(targetBoard, cursorMinX,cursorCol2);
                             isPlaying=true;
                             break;
                         case 5: //quick reveal
                             aiState=0;
                             if(gameMode2==2) {
                                 drawShips(screenGraphics,false);
                                 hitCount=3;
                                 aiAmmoLeft=2;
                             }else{
                                 drawShips(screenGraphics,false);
                                 hitCount=2;
                                 aiPhase=2;
                             }
                             setMenuState(8);
                             drawMarks(screenGraphics);
                         break;
                     }
                     // Every powerup except the reveal starts a cooldown of 2 turns.
                     if (ammoLen!=0 && ammoLen!=5) {
                         if(gameMode2 == 2) {
                             aiAmmoLeft=2;
                         }else{
                             aiPhase=2;
                         }
                     }
                     if(ammoLen!=0) {
                         ammo[ammoLen]--;
                     }

                     if(gameMode2 == 2) {
                         activePowerup=ammoLen;
                     }
                 }
             } else {
                 // powerup switch key
                 if((keyFlags & 32768)==0 || !advancedMode) {
                     return isPlaying;
                 }
                 // While the cooldown is running, the selection goes back to the plain bomb and a
                 // message reports the turns left.
                 if (aiAmmount >0) {
                     if(gameMode2==2) {
                         counter=0;
                     }else{
                         attackMode = 0;
                     }
                     commandCode=gameMode2;
                     messages[0] = new StringBuffer().append(strings[21]).append(aiAmmount).append(strings[22]).toString();
                     setMenuState(4);
                 } else { // toggle
                     // Cycles through the slots until one has ammo. Slot 0 must always have ammo
                     // greater than 0, or this loop never ends when every slot is empty.
                     while(true) {
                         if(gameMode2 ==2) {
                             ammoLen = (ammoLen +1)%6;
                             counter=ammoLen;
                         } else {
                             ammoLen = (ammoLen +1)%6;
                             attackMode = ammoLen;
                         }
                         if(ammo[ammoLen] > 0) {
                             needRedraw = true;
                             cursorCol2 =5;
                             cursorMinX =5;
                             break;
                         }
                     }
                 }
             }
             keyFlags=0;
        }

        return isPlaying;
    }
    /**
     * Shows the name of the side whose turn it is, selected by gameMode2.
     */
    private static void showNameDialog(){
        messages[0] = new StringBuffer().append(strings[30]).append(": ").toString();
        if(gameMode2 ==2) {
            messages[0] = new StringBuffer().append(messages[0]).append(playerName).toString();
        } else {
            messages[0] = new StringBuffer().append(messages[0]).append(opponentName).toString();
        }
        commandCode=gameMode2;
        nameEntryDone=false;
        hasSaveData=true;
        setMenuState(4);
    }
}
