import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int lastKeyCode;
    public int lastGameAction;
    long frameStartTime;
    long lastFrameTime;
    private InputStream[] soundStreams;
    private boolean[] loadedFlags;
    public int[] flags;
    final static Image[] digitImages;
    final static int[] digitWidths;
    static char[][] textLines;
    static int[][] bonusData;
    static boolean dirty;
    static long elapsedMillis;
    static long bonusTimer;
    // Screen state bits
    static int bonusPoints;
    static int pressedKeys;
    static int animTick;
    // Frame counter, advanced on every draw
    static int dirY;
    static int baseY;
    static int cameraY;
    static int selectedIndex;
    static int cursorRow;
    static int comboCount;
    static int mapTick;
    static int clockMinutes;
    static final int[] levelRewards;
    // Reusable scratch char buffer for formatting numbers
    static final char[] digitBuffer;
    static final char[] charSet;
    static int[] boardCells;
    static final int[] frameOffsets2;
    static final int[] activePiece;
    static final int[] deathState;
    static final int[] pieceCurrent;
    static int[] cellXPositions;
    public static int[] colorLookup;
    public static int[] ballSpeeds;
    static int[] colors;
    static int[] durations;
    static int[][] collisionMatrix;
    static final Image[] buttonImages;
    public static Image[] sprites;
    public static int[] palette;
    static int[] counters;
    static int[] pickupList;
    // Active enemies table, 22 ints per record
    public static int[] activeEnemies;
    // Block list, 4 ints per record: flags, x, y, frame
    public static int[] blockList;
    public static int[] flagBits;
    public static int[] groundLevel;
    /**
     * Records of 9 ints; bit 256 of the first marks one already drawn.
     */
    public static int[] entityRecords;
    public static int[] obstacles;
    /**
     * Records of 8 ints: flags, x, y, run length at 5, slide progress at 7.
     */
    public static int[] enemyTable;
    /**
     * Records of 16 ints, with the animation state at 11.
     */
    public static int[] chestList;
    /**
     * Records of 6 ints: flags, x, y.
     */
    public static int[] bulletState;
    /**
     * Records of 7 ints; entry 6 packs a cellGrid reference.
     */
    public static int[] drawQueue;
    public static int[][] cellGrid;
    static Graphics currentGraphics;
    static byte settingFlags;
    static byte settingLevel;

    private void drawScene(Graphics g)
    {
        // True on ticks 8 to 15 of every 16, so anything flagged 2 shows half the time.
        boolean blink = (animTick & 8) != 0;
        boolean mode = (flagBits[0] & 2048) != 0;
        int fontHeight = getFontHeight();
        currentGraphics = g;
        dirY++;
        // All coordinates below assume a 240x320 screen.
        g.setClip(0, 0, 240, 320);
        // Bit 0 is masked off, so an odd state draws exactly like the even one below it; bit 0
        // itself only gates the chest animation further down. Each case is a single value, so a
        // state with two of the bits 2 to 2048 set matches no case and only the message overlay is
        // drawn.
        switch(bonusPoints & -2)
        {
            case 2:
            case 4:
                baseY = 0;
                for(int fi = 0; fi < entityRecords.length; fi += 9)
                {
                    // Bit 256 is set once a record is drawn, so each record is drawn in at most
                    // one frame until that bit is cleared.
                    if((entityRecords[fi + 0] & 1) != 0 && (entityRecords[fi + 0] & 256) == 0)
                    {
                        drawEntity(g, entityRecords, fi, obstacles);
                        g.setColor(-16777216);
                        drawEntityOutline(g, entityRecords, fi, obstacles);
                        entityRecords[fi + 0] |= 256;
                    }
                }
                break;
            case 8:
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            {
                int skyHeight;
                // The sky height is baseY >> 11. sprites[22] is centred as (240 - width) >> 1 and
                // skipped once it would start below the screen.
                if((skyHeight = baseY >> 11) < 320)
                {
                    g.drawImage(sprites[22], 240 - sprites[22].getWidth() >> 1, skyHeight, 20);
                }
                // Clamped so the fill never runs past the 320-pixel screen.
                if(skyHeight > 320)
                {
                    skyHeight = 320;
                }
                g.setColor(palette[flagBits[1]]);
                g.fillRect(0, 0, 240, skyHeight);
                g.setClip(0, 0, 240, 320);
                for(int bi = 0; bi < blockList.length; bi += 4)
                {
                    if((blockList[bi + 0] & 1) != 0 && ((blockList[bi + 0] & 2) == 0 || blink))
                    {
                        int pos = positionIndex(blockList[bi + 2], blockList[bi + 1]);
                        int sx = screenX(pos);
                        int sy = screenY(pos);
                        g.drawImage(sprites[20], sx, sy + 8, 3);
                    }
                }
                // Rows are 17 pixels tall, with 14 columns at x = 1, 18 ... 222. The scroll (baseY
                // - mapTick) >> 8 sets the bottom row's y through its remainder mod 17 and the
                // first cell through its quotient. Scroll 40 gives tileY 319 and tileIndex 14.
                // Rows are drawn bottom-up until one would lie wholly above the screen.
                int tileY = 320 + (baseY - mapTick >> 8) % 17 - 7;
                int tileIndex = (baseY - mapTick >> 8) / 17 * 14 - 14;
                while(tileY > -17)
                {
                    for(int tileX = 1; tileX < 239; tileX += 17, tileIndex++)
                    {
                        // A negative tileIndex is a row before the start of boardCells, so those
                        // cells are skipped rather than read.
                        if(tileIndex >= 0 && boardCells[tileIndex] != 0)
                        {
                            drawTile(g, -1, obstacles, boardCells[tileIndex], tileX, tileY, 2);
                        }
                    }
                    tileY -= 17;
                }
                g.setColor(-16777216);
                // This must use the same origin as the tile loop, or the outlines would not sit on
                // the tiles.
                int gridY = 320 + (baseY - mapTick >> 8) % 17 - 7;
                int gridIndex = (baseY - mapTick >> 8) / 17 * 14 - 14;
                drawCellGrid(g, boardCells, gridIndex, 14, gridY, -17, -17, 1, 239, 17);
                for(int ei = 0; ei < enemyTable.length; ei += 8)
                {
                    if((enemyTable[ei + 0] & 1) != 0)
                    {
                        int x = decodeX(enemyTable[ei + 1]);
                        int y = decodeY(enemyTable[ei + 2]);
                        if((enemyTable[ei + 0] & 4) != 0)
                        {
                            // Flag 4 pushes the enemy sideways by (65536 - t) * 240 >> 16 pixels,
                            // with t taken from entry 7. That is 240 at t = 0, 120 at 32768 and
                            // none at 65536. Enemies right of x 120 move right, the rest left.
                            x += ((65536 - enemyTable[ei + 7]) * 240 >> 16) * (x > 120 ? 1 : -1);
                        }
                        if((enemyTable[ei + 0] & 2) == 0 || blink)
                        {
                            int count = enemyTable[ei + 5];
                            // Flag 8 runs are cut from sprites[13] through clip windows, working
                            // right to left: a 22-pixel right cap, then count - 2 middle pieces of
                            // 17, then a 19-pixel left cap. A count of 1 shows one 22-pixel piece.
                            if((enemyTable[ei + 0] & 8) != 0)
                            {
                                if(count != 1)
                                {
                                    int px = x + 17 * (count - 1);
                                    g.setClip(px, y, 22, 18);
                                    g.drawImage(sprites[13], px - 2, y, 20);
                                    px -= 17;
                                    for(int k = 0; k < count - 2; k++)
                                    {
                                        g.setClip(px, y, 17, 18);
                                        g.drawImage(sprites[13], px - 2, y, 20);
                                        px -= 17;
                                    }
                                    g.setClip(px - 2, y, 19, 18);
                                    g.drawImage(sprites[13], px - 2, y, 20);
                                }
                                else
                                {
                                    g.setClip(x - 2, y, 22, 18);
                                    g.drawImage(sprites[13], x - 2, y, 20);
                                }
                            }
                            else if(count != 1)
                            {
                                // Without flag 8, sprites[14] holds the left cap, middle and right
                                // cap side by side, 17 pixels each. Shifting the image by 0, 17 or
                                // 34 brings the wanted part under the 17-pixel clip.
                                g.setClip(x, y, 17, 17);
                                g.drawImage(sprites[14], x, y, 20);
                                x += 17;
                                for(int k = 0; k < count - 2; k++)
                                {
                                    g.setClip(x, y, 17, 17);
                                    g.drawImage(sprites[14], x - 17, y, 20);
                                    x += 17;
                                }
                                g.setClip(x, y, 17, 17);
                                g.drawImage(sprites[14], x - 34, y, 20);
                            }
                            else
                            {
                                // A run of 1 joins the left 8 pixels of the strip with 9 pixels
                                // near its right end. Anchor 24 (TOP|RIGHT) puts the image's right
                                // edge at x + 18, so this holds whatever the image width is.
                                g.setClip(x, y, 8, 17);
                                g.drawImage(sprites[14], x, y, 20);
                                g.setClip(x + 8, y, 9, 17);
                                g.drawImage(sprites[14], x + 17 + 1, y, 24);
                            }
                        }
                    }
                }
                for(int bi = 0; bi < blockList.length; bi += 4)
                {
                    if((blockList[bi + 0] & 1) != 0)
                    {
                        int x = decodeX(blockList[bi + 1]);
                        int y = decodeY(blockList[bi + 2]);
                        int frame = blockList[bi + 3];
                        if((blockList[bi + 0] & 2) == 0 || blink)
                        {
                            drawSpriteFrame(g, counters, 0, x, y, frame);
                            int bob = bounceOffset((animTick >> 1) % 6 - 3);
                            if((blockList[bi + 0] & 32) != 0)
                            {
                                g.setClip(x + bob - 17 - 9 - 4, y + 3, 9, 10);
                                g.drawImage(sprites[21], x + bob - 17 - 9 - 4 - 9, y + 3, 20);
                            }
                            if((blockList[bi + 0] & 64) != 0)
                            {
                                g.setClip(x - bob + 17 + 5, y + 3, 9, 10);
                                g.drawImage(sprites[21], x - bob + 17 + 5, y + 3, 20);
                            }
                            if((blockList[bi + 0] & 16) != 0)
                            {
                                drawSprite(g, counters, 11, x + 8, y - 50);
                            }
                            // Marker for a block that is below the visible area
                            if((blockList[bi + 0] & 8) != 0 && blockList[bi + 2] >= baseY + (320 - (getSpriteHeight(counters, 0) >> 1) << 8))
                            {
                                g.setClip(0, 0, 240, 320);
                                int markerY = isSpriteVisible(counters, 0, x, y) ? y + 17 + 58 : 58;
                                g.drawImage(sprites[0], x, markerY, 17);
                            }
                        }
                    }
                }
                if(bonusPoints != 16)
                {
                    g.setClip(0, 0, 240, 320);
                    Image pieceImage = buttonImages[0];
                    boolean hidden;
                    // A HUD item is hidden when the screen is not dirty, a drawQueue record is
                    // selected and that record carries the item's bit. The bits are 19 here, 20
                    // ground, 21 enemy count, 22 score, 23 frameOffsets2, 25 time and 26 clock.
                    // Hidden items still draw in the blink half, so they flash. selectedIndex is a
                    // record offset into drawQueue, -1 for none.
                    if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 524288) != 0) || blink)
                    {
                        g.drawImage(pieceImage, 1, 2, 20);
                        if((activePiece[0] & 1) != 0)
                        {
                            int frame = lookupFrame(activePiece, 0, obstacles);
                            if(isVisible(activePiece[7], obstacles))
                            {
                                g.setClip(5, 6, 24, 24);
                                g.drawImage(sprites[19], 5 - getOwner(activePiece[7], obstacles) * 24, 6, 20);
                                g.setClip(0, 0, 240, 320);
                            }
                            else
                            {
                                drawEntityBody(g, activePiece, 0, obstacles, frame, 5 + (frame == 1 ? ballSpeeds[1] >> 1 : 0), 6 + (frame == 1 ? ballSpeeds[1] >> 1 : 0), 1);
                            }
                        }
                    }
                    Image groundImage = buttonImages[4];
                    boolean groundHidden;
                    if(!(groundHidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 1048576) != 0) || blink)
                    {
                        g.drawImage(groundImage, 35, 2, 20);
                        if((groundLevel[0] & 1) != 0 && groundLevel[2] > cameraY - 2176 && (animTick & 7) > 3)
                        {
                            // Right-aligned to x 83 and centred in the 32-pixel bar starting at y
                            // 2; it shows on ticks 4 to 7 of every 8.
                            g.drawImage(buttonImages[9], 85 - buttonImages[9].getWidth() - 2, 2 + (32 - buttonImages[9].getHeight() >> 1), 20);
                        }
                    }
                    if(!groundHidden || blink)
                    {
                        // buttonImages[12] is two rows of 26x26 frames, so half its height is one
                        // row, and the frame is then centred in the 32-pixel bar. A height of 52
                        // gives offsetY 3.
                        int offsetY = 32 - (buttonImages[12].getHeight() >> 1) >> 1;
                        g.setClip(37, 2 + offsetY, 26, 26);
                        int frame = 0;
                        if(groundLevel != null && (groundLevel[0] & 16) != 0)
                        {
                            // Changes every 8 draws and cycles through 16 frames: the column comes
                            // from bits 0 to 2, the row from bit 3.
                            frame = dirY >> 3 & 15;
                        }
                        g.drawImage(buttonImages[12], 37 - (frame & 7) * 26, 2 + offsetY - ((frame >> 3 & 1) * 26), 20);
                        g.setClip(0, 0, 240, 320);
                    }
                    Image enemyImage = buttonImages[isFlagEnabled() ? 2 : 3];
                    if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 2097152) != 0) || blink)
                    {
                        g.drawImage(enemyImage, 87, 2, 20);
                        int alive = 0;
                        for(int ai = 0; ai < activeEnemies.length; ai += 22)
                        {
                            if((activeEnemies[ai + 0] & 1) != 0)
                            {
                                alive++;
                            }
                        }
                        // The count is written as one character, so only 0 to 9 come out as
                        // digits.
                        digitBuffer[0] = (char)(48 + alive);
                        drawStyledChars(g, digitBuffer, 0, 1, 125, 1 + (enemyImage.getHeight() >> 1) - (fontHeight >> 1), 24);
                    }
                    if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 4194304) != 0) || blink)
                    {
                        g.drawImage(buttonImages[1], 159, 2, 20);
                        toDigits7(flagBits[10]);
                        // Centred in the 80-pixel slot that starts at x 159.
                        drawStyledChars(g, digitBuffer, 0, 7, 159 + (80 - measureChars(digitBuffer, 0, 7) >> 1), 12 - (fontHeight >> 1), 20);
                    }
                }
                else
                {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(sprites[6], 239, 2, 24);
                }
                if(bonusPoints != 16)
                {
                    g.setClip(0, 0, 240, 320);
                    int timeX = 179 - levelRewards[2];
                    boolean hidden;
                    if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 33554432) != 0) || blink)
                    {
                        g.drawImage(buttonImages[5], timeX, 26, 20);
                        // elapsedMillis is cut to int before dividing, giving whole seconds.
                        int length = formatTime((int)elapsedMillis / 1000);
                        drawStyledChars(g, charSet, 0, length, timeX + 30, 36 - (fontHeight >> 1), 17);
                    }
                    if(mode)
                    {
                        int clockX = 1 + levelRewards[4];
                        if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 67108864) != 0) || blink)
                        {
                            g.drawImage(buttonImages[6], clockX, 36, 20);
                            // Two digits; any value of 10 or more shows as "10".
                            if(clockMinutes < 10)
                            {
                                digitBuffer[0] = 48;
                                digitBuffer[1] = (char)(48 + clockMinutes);
                            }
                            else
                            {
                                digitBuffer[0] = 49;
                                digitBuffer[1] = 48;
                            }
                            drawStyledChars(g, digitBuffer, 0, 2, clockX + 42 - 4, 46 - (fontHeight >> 1), 24);
                        }
                    }
                }
                if((frameOffsets2[0] & 1) != 0)
                {
                    if((!mode || clockMinutes < 5) && (deathState[0] & 1) != 0 && !isStanding(frameOffsets2, 0) && getOwner(deathState[7], obstacles) != 0)
                    {
                        g.setColor(colors[flagBits[1]]);
                        drawEntityOutline(g, deathState, 0, obstacles);
                    }
                    boolean hidden;
                    if(!(hidden = !dirty && selectedIndex != -1 && (drawQueue[selectedIndex + 0] & 8388608) != 0) || blink)
                    {
                        drawEntity(g, frameOffsets2, 0, obstacles);
                        if(getOwner(frameOffsets2[7], obstacles) != 0)
                        {
                            g.setColor(-16777216);
                            drawEntityOutline(g, frameOffsets2, 0, obstacles);
                        }
                    }
                }
                if((pieceCurrent[0] & 1) != 0)
                {
                    drawEntity(g, pieceCurrent, 0, cellXPositions);
                    g.setColor(-16777216);
                    drawEntityOutline(g, pieceCurrent, 0, cellXPositions);
                }
                for(int si = 0; si < bulletState.length; si += 6)
                {
                    if((bulletState[si + 0] & 1) != 0)
                    {
                        int x = decodeX(bulletState[si + 1]);
                        int y = decodeY(bulletState[si + 2]);
                        if((bulletState[si + 0] & 2) == 0 || blink)
                        {
                            drawSprite(g, counters, 22, x, y);
                        }
                    }
                }
                g.setClip(0, 0, 240, 320);
                // Reused below as the y of the most recently placed element
                int lastY;
                // Everything below where raw y 0 lands is filled grey under a black line; nothing
                // is filled once that point is off the bottom.
                if((lastY = decodeY(0) + 1) < 320)
                {
                    g.setColor(-12303309);
                    g.fillRect(0, lastY, 240, 320 - lastY);
                    g.setColor(-16777216);
                    g.drawLine(0, lastY, 240, lastY);
                }
                // pathIndex advances with every 22-int enemy record, drawn or not, so row i of
                // collisionMatrix always belongs to enemy record i.
                int pathIndex = 0;
                int ei = 0;
                while(ei < activeEnemies.length)
                {
                    int type;
                    if((activeEnemies[ei + 0] & 1) != 0 && ((type = EnemyManager.getSpriteType(activeEnemies, ei)) == 8 || type == 9 || type == 10 || type == 11))
                    {
                        int direction = 0;
                        int step = -1;
                        // Each path starts at the enemy's own position index plus 14, the number
                        // of cells per row in the tile loop above. positionIndex takes y before x,
                        // as at the block markers.
                        int from = 14 + positionIndex(activeEnemies[ei + 2], activeEnemies[ei + 1]);
                        int to = collisionMatrix[pathIndex][0];
                        // A collisionMatrix row is a list of position indices ended by -1. step
                        // starts at -1, so the first test reads entry 0; each pass draws one
                        // segment, then moves from and to one entry along the row.
                        while(collisionMatrix[pathIndex][step + 1] != -1)
                        {
                            int fromX = screenX(from);
                            lastY = screenY(from);
                            int toX = screenX(to);
                            int toY = screenY(to);
                            int previous = direction;
                            // Each segment is a red line with a black line one pixel off it.
                            // direction becomes 1 for down (including equal y), 2 for up, 8 for
                            // right and 4 for left, and is compared with the previous segment's
                            // value to pick the joint.
                            if(fromX == toX)
                            {
                                g.setColor(-65536);
                                g.drawLine(fromX, lastY, toX, toY);
                                g.setColor(-16777216);
                                g.drawLine(fromX + 1, lastY, toX + 1, toY);
                                if(lastY > toY)
                                {
                                    direction = 2;
                                }
                                else
                                {
                                    direction = 1;
                                }
                            }
                            else
                            {
                                g.setColor(-65536);
                                g.drawLine(fromX - 1, lastY, toX, toY);
                                g.setColor(-16777216);
                                g.drawLine(fromX, lastY + 1, toX, toY + 1);
                                if(fromX < toX)
                                {
                                    direction = 8;
                                }
                                else
                                {
                                    direction = 4;
                                }
                            }
                            // Two vertical segments in a row, or a vertical first segment, get a
                            // vertical piece of sprites[5]. Two horizontal ones, or a horizontal
                            // first one, get a horizontal piece. A turn gets one 7x7 corner of
                            // sprites[4], where the extra -7 shift selects its second row.
                            if(previous != 0 && (previous & 3) == 0 || (direction & 3) == 0)
                            {
                                if(previous != 0 && (previous & 12) == 0 || (direction & 12) == 0)
                                {
                                    if(previous == 1 && direction == 8 || previous == 4 && direction == 2)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3 - 7, 20);
                                    }
                                    else if(previous == 1 && direction == 4 || previous == 8 && direction == 2)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3, 20);
                                    }
                                    else if(previous == 2 && direction == 8 || previous == 4 && direction == 1)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3, 20);
                                    }
                                    else if(previous == 2 && direction == 4 || previous == 8 && direction == 1)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3 - 7, 20);
                                    }
                                }
                                else
                                {
                                    g.setClip(fromX, lastY - 2, 5, 5);
                                    g.drawImage(sprites[5], fromX, lastY - 2, 20);
                                }
                            }
                            else
                            {
                                g.setClip(fromX - 2, lastY, 5, 5);
                                g.drawImage(sprites[5], fromX - 2, lastY - 5, 20);
                            }
                            g.setClip(0, 0, 240, 320);
                            step++;
                            from = collisionMatrix[pathIndex][step];
                            to = collisionMatrix[pathIndex][step + 1];
                        }
                    }
                    ei += 22;
                    pathIndex++;
                }
                for(int ai = 0; ai < activeEnemies.length; ai += 22)
                {
                    if((activeEnemies[ai + 0] & 1) != 0 && ((activeEnemies[ai + 0] & 2) == 0 || blink))
                    {
                        EnemyManager.playEffect(activeEnemies[ai + 4], (activeEnemies[ai + 5] >> 8) - 1, activeEnemies[ai + 1], activeEnemies[ai + 2]);
                    }
                }
                for(int ci = 0; ci < chestList.length; ci += 16)
                {
                    if((chestList[ci + 0] & 1) != 0)
                    {
                        int x = decodeX(chestList[ci + 1]);
                        lastY = decodeY(chestList[ci + 2]);
                        if((chestList[ci + 0] & 2) == 0 || blink)
                        {
                            drawSprite(g, chestList, ci, x, lastY);
                            // Drawing also animates: chests in state 1 or 3 step one frame every
                            // 32 draws, only while bonusPoints bit 0 is clear, so the rate follows
                            // the draw rate.
                            if((bonusPoints & 1) == 0 && (dirY & 31) == 0 && (chestList[ci + 11] == 1 || chestList[ci + 11] == 3))
                            {
                                advanceFrame(chestList, ci);
                            }
                        }
                    }
                }
                drawParticles(g);
                drawFloatingScores(g);
                // The length test comes first, since groundLevel may be empty.
                if(groundLevel.length != 0 && ((groundLevel[0] & 2) == 0 || blink))
                {
                    lastY = decodeY(groundLevel[2]);
                    drawStatusLine(g, lastY, flagBits[1]);
                }
                if(bonusPoints == 32)
                {
                    for(int qi = 0; qi < drawQueue.length; qi += 7)
                    {
                        if((drawQueue[qi + 0] & 1) != 0)
                        {
                            int boxWidth = comboCount;
                            int boxHeight = cursorRow;
                            int margin = scrollMargin(0, boxHeight - 6, false);
                            int scale = levelRewards[1];
                            int slideMask = 30720;
                            // Flag 16 runs the progress backwards, so the box shrinks and slides
                            // out while levelRewards[1] rises.
                            if((drawQueue[qi + 0] & 16) != 0)
                            {
                                scale = 65536 - levelRewards[1];
                                slideMask = 491520;
                            }
                            if((drawQueue[qi + 0] & 1024) != 0)
                            {
                                boxWidth = boxWidth * scale >> 16;
                                boxHeight = boxHeight * scale >> 16;
                            }
                            int boxX;
                            if((drawQueue[qi + 0] & 268435456) != 0)
                            {
                                int cell = sumChunk(drawQueue[qi + 6]);
                                // drawQueue entry 6 holds the cellGrid row in its high 16 bits.
                                // Cells whose entry at cell + 1 is below 30464 put the box on the
                                // left edge; others put it flush right with a 1-pixel margin. The
                                // box sits 32 pixels above the cell.
                                if(cellGrid[drawQueue[qi + 6] >> 16 & 0xffff][cell + 1] < 30464)
                                {
                                    boxX = 1;
                                }
                                else
                                {
                                    boxX = 240 - boxWidth - 1;
                                }
                                lastY = decodeY(cellGrid[drawQueue[qi + 6] >> 16 & 0xffff][cell + 2]) - 32;
                            }
                            else
                            {
                                boxX = 240 - boxWidth >> 1;
                                if((drawQueue[qi + 0] & 256) != 0)
                                {
                                    // Otherwise the box is centred across, either just under the
                                    // top bar (flag 256) or 2 pixels from the bottom. Using the
                                    // full cursorRow keeps a scaled box centred on the same line.
                                    lastY = 36 + (cursorRow >> 1) - (boxHeight >> 1);
                                }
                                else
                                {
                                    lastY = 320 - (cursorRow >> 1) - (boxHeight >> 1) - 2;
                                }
                            }
                            // slideMask picks which direction bits count: bits 11 to 14 (30720)
                            // while opening, bits 15 to 18 (491520) once flag 16 marks closing.
                            // Each test mask holds one bit from each group: 34816 left, 69632
                            // right, 139264 up, 278528 down.
                            if(((drawQueue[qi + 0] & slideMask) & 34816) != 0)
                            {
                                // The offset is 240 * (65535 - scale) >> 16. That is 239 at scale
                                // 0, 119 at 32768, and -1 at 65536, because >> rounds a negative
                                // product down.
                                boxX -= 240 * (65536 - scale - 1) >> 16;
                            }
                            else if(((drawQueue[qi + 0] & slideMask) & 69632) != 0)
                            {
                                boxX += 240 * (65536 - scale - 1) >> 16;
                            }
                            if(((drawQueue[qi + 0] & slideMask) & 139264) != 0)
                            {
                                lastY -= 320 * (65536 - scale - 1) >> 16;
                            }
                            else if(((drawQueue[qi + 0] & slideMask) & 278528) != 0)
                            {
                                lastY += 320 * (65536 - scale - 1) >> 16;
                            }
                            // 56 is bits 3 to 5: any of them draws the box, and only bit 5 adds
                            // text.
                            if((drawQueue[qi + 0] & 56) != 0)
                            {
                                drawBox(g, boxX, lastY, boxWidth, boxHeight, 1, -12227650);
                                if((drawQueue[qi + 0] & 32) != 0)
                                {
                                    drawRichText(0, g, boxX + 2, lastY + margin + 2, boxHeight - (margin << 1) - 6, 1, false);
                                }
                            }
                        }
                    }
                }
                if((bonusPoints & 64) != 0)
                {
                    int scale = levelRewards[1];
                    // Order matters: any value of 2 or more first forces full size, then bit 256
                    // overrides it with the closing scale.
                    if(pressedKeys >= 2)
                    {
                        scale = 65536;
                    }
                    if((pressedKeys & 256) != 0)
                    {
                        scale = 65536 - levelRewards[1];
                    }
                    // Six lines plus 36. Fully open with fontHeight 16, this gives 132, and panelY
                    // = 190 - 66 - (130 - 66) = 60. Every scale keeps the panel centred on y 126.
                    int fullHeight = fontHeight * 6 + 24 + 12;
                    int panelWidth = 224 * scale >> 16;
                    int panelHeight = fullHeight * scale >> 16;
                    int panelY;
                    // If starting at 60 would run past 320, the panel is centred on the screen
                    // instead.
                    if(60 + fullHeight > 320)
                    {
                        panelY = 320 - panelHeight >> 1;
                    }
                    else
                    {
                        panelY = 190 - (panelHeight >> 1) - (130 - (fullHeight >> 1));
                    }
                    drawBox(g, 240 - panelWidth >> 1, panelY, panelWidth, panelHeight, 0, -12889709);
                    int titleHeight = (8 + fontHeight * 3) * scale >> 16;
                    int titleWidth = 208 * scale >> 16;
                    int titleX = 240 - titleWidth >> 1;
                    panelY += 8;
                    drawBox(g, titleX, panelY, titleWidth, titleHeight, 1, -12227650);
                    if((pressedKeys & 254) != 0)
                    {
                        g.setClip(0, 0, 240, 320);
                        // The title height is split between texts 1 and 2 by their line counts, so
                        // together they need at least one line.
                        int lines = bonusData[1].length + bonusData[2].length;
                        int firstHeight = (titleHeight - 8) / lines * bonusData[1].length;
                        int secondHeight = (titleHeight - 8) / lines * bonusData[2].length;
                        drawRichText(1, g, titleX + 4, panelY + 4, firstHeight, 3, false);
                        drawRichText(2, g, titleX + 4, panelY + 4 + firstHeight, secondHeight, 3, false);
                    }
                    int rowWidth = 216 * scale >> 16;
                    lastY = panelY + (titleHeight + 4);
                    int rowHeight = (8 + fontHeight * 3) * scale >> 16;
                    int rowX;
                    if((pressedKeys & 144) != 0)
                    {
                        // 65536 - (65536 - levelRewards[1]) - 1 equals levelRewards[1] - 1. Bits
                        // 16 or 128 move the row left as levelRewards[1] falls; bits 8 or 64 move
                        // it right as it rises.
                        rowX = titleX - (240 * (65536 - levelRewards[1] - 1) >> 16);
                    }
                    else if((pressedKeys & 72) != 0)
                    {
                        rowX = titleX + (240 * (65536 - (65536 - levelRewards[1]) - 1) >> 16);
                    }
                    else
                    {
                        rowX = 240 - rowWidth >> 1;
                    }
                    drawBox(g, rowX, lastY, rowWidth, rowHeight, 1, -12227650);
                    if((pressedKeys & 140) != 0)
                    {
                        if(mode)
                        {
                            rowX += rowWidth - digitWidths[3] >> 1;
                            drawRichText(3, g, rowX, lastY, rowHeight, 1, false);
                        }
                        else
                        {
                            // pickupList holds 22-int records, so length / 22 is the record count.
                            drawNumberGroup(g, rowX, lastY, rowWidth, rowHeight, 3, pickupList.length / 22, 1, pickupList);
                        }
                    }
                    if((pressedKeys & 112) != 0)
                    {
                        drawRichText(4, g, rowX + (rowWidth - digitWidths[4] >> 1), lastY, rowHeight, 1, false);
                    }
                }
                if((bonusPoints & 3584) != 0)
                {
                    int scale = levelRewards[1];
                    if((bonusPoints & 1024) != 0)
                    {
                        scale = 65536;
                    }
                    if((bonusPoints & 2048) != 0)
                    {
                        scale = 65536 - levelRewards[1];
                    }
                    // Nine lines plus 40 of padding, then 8 more for the border: 192 at fontHeight
                    // 16.
                    int contentHeight = fontHeight * 9 + 8 + 8;
                    contentHeight += 8;
                    contentHeight += 8;
                    contentHeight += 8;
                    int fullHeight;
                    int panelHeight = (fullHeight = contentHeight + 8) * scale >> 16;
                    int panelY;
                    // lastY is the last y set earlier in this frame, not the panel's own. When
                    // that plus the full height passes 320 the panel is centred; otherwise (352 -
                    // h) >> 1 puts it 16 pixels below centre.
                    if(lastY + fullHeight > 320)
                    {
                        panelY = 320 - panelHeight >> 1;
                    }
                    else
                    {
                        panelY = 352 - panelHeight >> 1;
                    }
                    int panelWidth = 224 * scale >> 16;
                    drawBox(g, 240 - panelWidth >> 1, panelY, panelWidth, panelHeight, 0, -12889709);
                    panelY += 8;
                    // drawRow returns the height it used; rows stack with 4-pixel gaps.
                    int secondY = panelY + drawRow(g, panelY, 208, 3, fontHeight, 0, scale);
                    secondY += 4;
                    int thirdY = secondY + drawRow(g, secondY, 216, 3, fontHeight, 1, scale);
                    thirdY += 4;
                    drawRow(g, thirdY, 216, 3, fontHeight, 2, scale);
                }
                break;
            }
            default:
                break;
        }
        // Drawn in every state, after the scene. The box height follows the line count of text 14
        // even when text 15 is shown, which happens once bonusTimer reaches 20000.
        if(isMessageShowing())
        {
            g.setClip(0, 0, 240, 320);
            int boxHeight = getFontHeight() * bonusData[14].length + 8;
            int boxY = 320 - boxHeight - 2;
            drawBox(g, 8, boxY, 224, boxHeight, 1, -12227650);
            g.setClip(0, 0, 240, 320);
            boxY += 4;
            boxHeight -= 8;
            if(bonusTimer < 20000L)
            {
                drawRichText(14, g, 12, boxY, boxHeight, 3, false);
                return;
            }
            drawRichText(15, g, 12, boxY, boxHeight, 3, false);
        }
    }
}
