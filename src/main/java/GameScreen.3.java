import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Engine engine;
    public int viewX;
    public int viewY;
    int pointerX;
    int pointerY;
    private Thread gameThread;
    long startTime;
    long lastFrameTime;
    long frameDuration;
    public int screenState;
    protected int loadProgress;
    static final String[] texts;
    private short[] shortData;
    private boolean[] keyFlags;
    public int selectedItem;
    public int[] commandQueue;
    static final int[] frameTable;
    public static int tickCount;
    static boolean paused3;
    static boolean dirty;
    static boolean fastMode;
    static long elapsedMillis;
    static long lastEventHigh;
    static int bonusPoints;
    static int pressedKeys;
    static int animTick;
    static int dirY;
    static int cameraShift;
    static int delayCounter;
    static int bonus;
    static int lives;
    static int payoutUnit;
    static int activeCount;
    static int baseY;
    static int cameraX;
    static int cameraY;
    static int mapHeight;
    static int cameraMinY;
    static int selectedIndex;
    static int hitCount;
    static int cursorRow;
    static int comboCount;
    static int levelIndex;
    static int levelCounter;
    static int mapTick;
    static int clockMinutes;
    static int bonusCounter;
    static int floorLimit;
    static final int[] levelRewards;
    static int levelTimer;
    static int frameDelay;
    static int[] boardCells;
    static int[] pathCosts;
    static final int[] frameOffsets2;
    static final int[] activePiece;
    static final int[] rowOffsets;
    static final int[] deathState;
    static final int[] pieceCurrent;
    static int[] pieceNext;
    static int[] cellYPositions;
    public static int[] animationFrames;
    public static int[] layerData;
    static int[] pathQueue;
    static int[] cellStates;
    static int[][] colliders;
    static int[] durations;
    static int[] itemY;
    static int[][] pathParentX;
    static int[][] pathParentY;
    static int[] pathPriority;
    static int[][] hitBoxes;
    static int[] aiState;
    static int[][] effects;
    static final Image[] hudImages;
    public static Image[] sprites;
    static final int[] iconIdA;
    static final int[] iconIdB;
    static byte[] rawBytes;
    static int[] counters;
    static int[] menuData;
    static int[] itemData;
    static int[] musicIds;
    static int[] pickupList;
    static int[] monsterList;
    public static int[] activeEnemies;
    public static int[] blockList;
    public static int[] flagBits;
    public static int[] groundLevel;
    public static int[] entityRecords;
    public static int[] obstacles;
    public static int[] spriteOffsets;
    public static int[] auxData;
    public static int[] enemyTable;
    public static int[] chestList;
    public static int[] bulletState;
    public static int[] stage14Data;
    public static int[] drawQueue;
    public static int[][] cellGrid;
    public static int[] chunkSizes;
    static Graphics screenGraphics;
    public static byte[] levelBytes;
    static char[] digitChars;

    private void loadHudImages() {
        sprites = loadSprites();
        // If any load throws, the remaining images in this block are skipped and loadProgress
        // stops counting them.
        try {
            hudImages[8] = loadImage(171);
            loadProgress++;
            hudImages[9] = loadImage(167);
            loadProgress++;
            hudImages[10] = loadImage(168);
            loadProgress++;
            hudImages[11] = loadImage(170);
            loadProgress++;
            hudImages[12] = loadImage(169);
            loadProgress++;
            hudImages[13] = loadImage(172);
            loadProgress++;
        } catch (Exception ex) {
            // images that fail to load stay null
        }
        hudImages[0] = createImage(32, 32, 14548923);
        Graphics panelGraphics = hudImages[0].getGraphics();
        loadProgress++;
        drawBorderedPanel(panelGraphics, 0, 0, 32, 32, 0, -16777216);
        loadProgress++;
        hudImages[1] = createImage(80, 22, 14548923);
        Graphics barGraphics = hudImages[1].getGraphics();
        drawBorderedPanel(barGraphics, 0, 0, 80, 22, 0, -12889709);
        loadProgress++;
        hudImages[2] = createImage(42, 32, 14548923);
        Graphics iconGraphics = hudImages[2].getGraphics();
        drawBorderedPanel(iconGraphics, 0, 0, 42, 32, 0, -12889709);
        // Subtraction binds before the shift, so the icon is centred vertically: a 20-pixel-high
        // image is drawn at y 6. Slots 10 and 11 must have loaded, since their heights are read
        // here.
        iconGraphics.drawImage(hudImages[10], 2, 32 - hudImages[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        hudImages[3] = createImage(42, 32, 14548923);
        Graphics alertGraphics = hudImages[3].getGraphics();
        drawBorderedPanel(alertGraphics, 0, 0, 42, 32, 0, -65536);
        alertGraphics.drawImage(hudImages[10], 2, 32 - hudImages[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        loadProgress++;
        hudImages[4] = createImage(50, 32, 14548923);
        Graphics wideGraphics = hudImages[4].getGraphics();
        drawBorderedPanel(wideGraphics, 0, 0, 50, 32, 0, -12889709);
        loadProgress++;
        hudImages[5] = createImage(60, 22, 14548923);
        Graphics smallBarGraphics = hudImages[5].getGraphics();
        drawBorderedPanel(smallBarGraphics, 0, 0, 60, 22, 0, -12889709);
        loadProgress++;
        hudImages[6] = createImage(42, 22, 14548923);
        Graphics smallIconGraphics = hudImages[6].getGraphics();
        drawBorderedPanel(smallIconGraphics, 0, 0, 42, 22, 0, -12889709);
        smallIconGraphics.drawImage(hudImages[11], 4, 22 - hudImages[11].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        loadProgress++;
    }

    /**
     * The field order here is the save format.
     */
    private void write(DataOutputStream dos) throws Exception {
        dos.writeLong(lastEventHigh);
        dos.writeLong(elapsedMillis);
        dos.writeInt(bonusPoints);
        dos.writeInt(pressedKeys);
        dos.writeInt(animTick);
        dos.writeInt(dirY);
        dos.writeInt(cameraShift);
        dos.writeInt(delayCounter);
        dos.writeInt(bonus);
        dos.writeInt(lives);
        dos.writeInt(payoutUnit);
        dos.writeInt(activeCount);
        dos.writeInt(baseY);
        dos.writeInt(cameraX);
        dos.writeInt(cameraY);
        dos.writeInt(mapHeight);
        dos.writeInt(cameraMinY);
        dos.writeInt(selectedIndex);
        dos.writeInt(hitCount);
        dos.writeInt(cursorRow);
        dos.writeInt(comboCount);
        dos.writeInt(levelIndex);
        dos.writeInt(levelCounter);
        dos.writeInt(mapTick);
        dos.writeInt(clockMinutes);
        dos.writeInt(bonusCounter);
        dos.writeInt(floorLimit);
        writeArray(dos, levelRewards);
        writeArray(dos, boardCells);
        writeArray(dos, frameOffsets2);
        writeArray(dos, activePiece);
        writeArray(dos, deathState);
        writeArray(dos, cellYPositions);
        writeArray(dos, counters);
        writeArray(dos, pickupList);
        writeArray(dos, monsterList);

        // Null slots, such as cellGrid[3] after resetLists, write a single 0.
        for (int j = 0; j < cellGrid.length; j++)
            writeArray(dos, cellGrid[j]);
    }

    // Sparse format: length, count of non-zero entries, then (index, value) pairs.
    private static void writeArray(DataOutputStream dos, int[] aint) throws IOException {
        if (aint == null || aint.length == 0) {
            dos.writeInt(0);
            return;
        }
        // Example: {0, 5, 0, 7} is written as 4, 2, 1, 5, 3, 7.
        dos.writeInt(aint.length);
        int nonZero = 0;
        for (int k = 0; k < aint.length; k++) {
            if (aint[k] != 0) {
                nonZero++;
            }
        }
        dos.writeInt(nonZero);
        for (int index = 0; index < aint.length; index++) {
            if (aint[index] != 0) {
                dos.writeInt(index);
                dos.writeInt(aint[index]);
            }
        }
    }

    /**
     * Reads fields in exactly the order write emits them. Adding, removing or reordering a field
     * means changing both methods, or every later value is misread.
     */
    private void readState(DataInputStream dis) throws Exception {
        lastEventHigh = dis.readLong();
        elapsedMillis = dis.readLong();
        bonusPoints = dis.readInt();
        pressedKeys = dis.readInt();
        animTick = dis.readInt();
        dirY = dis.readInt();
        cameraShift = dis.readInt();
        delayCounter = dis.readInt();
        bonus = dis.readInt();
        lives = dis.readInt();
        payoutUnit = dis.readInt();
        activeCount = dis.readInt();
        baseY = dis.readInt();
        cameraX = dis.readInt();
        cameraY = dis.readInt();
        mapHeight = dis.readInt();
        cameraMinY = dis.readInt();
        selectedIndex = dis.readInt();
        hitCount = dis.readInt();
        cursorRow = dis.readInt();
        comboCount = dis.readInt();
        levelIndex = dis.readInt();
        levelCounter = dis.readInt();
        mapTick = dis.readInt();
        clockMinutes = dis.readInt();
        bonusCounter = dis.readInt();
        floorLimit = dis.readInt();
        // levelRewards, frameOffsets2, activePiece and deathState are final, so the returned array
        // is dropped. They are restored only when the stored length equals their current length.
        readArray(dis, levelRewards);
        boardCells = readArray(dis, boardCells);
        readArray(dis, frameOffsets2);
        readArray(dis, activePiece);
        readArray(dis, deathState);
        cellYPositions = readArray(dis, cellYPositions);
        counters = readArray(dis, counters);
        pickupList = readArray(dis, pickupList);
        monsterList = readArray(dis, monsterList);

        // Expects cellGrid to have the same number of slots (16 from resetLists) as when it was
        // written.
        for (int j = 0; j < cellGrid.length; j++)
            cellGrid[j] = readArray(dis, cellGrid[j]);

        // readArray may have replaced any slot with a new array, so each named alias is re-pointed
        // at its slot. The slot numbers must match resetLists.
        blockList = cellGrid[6];
        activeEnemies = cellGrid[7];
        flagBits = cellGrid[9];
        groundLevel = cellGrid[15];
        entityRecords = cellGrid[1];
        spriteOffsets = cellGrid[13];
        auxData = cellGrid[2];
        enemyTable = cellGrid[11];
        chestList = cellGrid[8];
        bulletState = cellGrid[10];
        stage14Data = cellGrid[14];
        drawQueue = cellGrid[5];

        if ((bonusPoints & 0x400) != 0) {
            drawStateMessages(0, pressedKeys, 200);
            drawStateMessages(1, pressedKeys, 208);
            drawStateMessages(2, pressedKeys, 208);
        }

        if ((bonusPoints & 0x40) != 0)
            showMenuText();

        showStartScreen();
    }

    /**
     * Inverse of writeArray. A stored length of 0 returns the passed array untouched, so a slot
     * saved as null or empty keeps whatever it held before the load. The array is reused only when
     * its length matches; otherwise a new one is allocated and the caller must keep the return
     * value.
     */
    private static int[] readArray(DataInputStream dis, int[] aint) throws IOException {
        int length = dis.readInt();
        if (length == 0)
            return aint;
        if (aint == null || aint.length != length)
            aint = new int[length];
        int k = 0;
        for (int remaining = dis.readInt(); remaining > 0; remaining--) {
            int index = dis.readInt();
            // writeArray emits indices in ascending order, and this loop relies on that: every gap
            // since the previous index is zeroed before the value lands.
            for (; k < index; k++)
                aint[k] = 0;
            aint[k++] = dis.readInt();
        }
        // Clears the tail after the last non-zero entry, which matters when an existing array is
        // reused.
        for (; k < aint.length; k++)
            aint[k] = 0;
        return aint;
    }

    public final void drawMenuItem(int frame, int worldX, int worldY, int offsetX, int offsetY, boolean inactive, int whichMenu, int whichAnimation) {
        int x1 = toGridX(worldX) + offsetX;
        int y1 = toScreenX(worldY) + offsetY;
        drawSprite(screenGraphics, frame, x1, y1, inactive);
        int x2 = -1;
        int y2 = -1;

        int x3 = -1;
        int y3 = -1;

        if (whichMenu == 55) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            // (320 - y2) >> 3 is one eighth of the distance to y 320, so whichAnimation 0 to 8
            // extends the line from y2 to about 320; menus 57 and 58 run the other way. Example:
            // y2 = 160 gives steps of 20, and whichAnimation 3 ends at 220.
            y3 = y2 + ((320 - y2 >> 3) * whichAnimation);
        } else if (whichMenu == 56) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * whichAnimation);
        } else if (whichMenu == 57) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * (8 - whichAnimation));
        } else if (whichMenu == 58) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * (8 - whichAnimation));
        } else if (whichMenu == 54) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 59) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 49) {
            // menuData holds an x, y pair per animation index.
            x2 = x1 + menuData[whichAnimation << 1];
            y2 = y1 + menuData[(whichAnimation << 1) + 1];
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 61) {
            x2 = x1 + itemData[whichAnimation << 1];
            y2 = y1 + itemData[(whichAnimation << 1) + 1];
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 62) {
            x2 = x1 + 39;
            y2 = y1 + 3;
            x3 = x2 + whichAnimation;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 64) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2 - whichAnimation;
            y3 = y2 + ((320 - y2));
        } else if (whichMenu == 63) {
            x2 = x1 + 39;
            y2 = y1 + 3;
            // A musicIds value of 128 gives (1280 >> 8) + 10 = 15 pixels.
            int railWidth = ((musicIds[whichAnimation] * 10) >> 8) + 10;
            x3 = x2 + railWidth;
            y3 = y2;
            // Integer division runs first, so the step is truncated: y2 = 100 gives 11 per step,
            // and whichAnimation 5 adds 165.
            int railHeight = (320 - y2) / 20 * (20 - whichAnimation);
            y3 += railHeight;
            drawOverlay(screenGraphics, x3, y3, musicIds[whichAnimation] > 0);
        } else if (whichMenu == 65) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            int railWidth = -(((musicIds[whichAnimation] * 10) >> 8) + 10);
            x3 = x2 + railWidth;
            y3 = y2;
            int railHeight = (320 - y2) / 20 * (20 - whichAnimation);
            y3 += railHeight;
            drawOverlay(screenGraphics, x3, y3, musicIds[whichAnimation] < 0);
        }

        // -1 means no branch matched, and those menus get only the sprite. A real x2 of -1 also
        // skips the line.
        if (x2 != -1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawLine(x2, y2, x3, y3);
        }
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // Leaves the clip at the box bounds; callers drawing outside it must reset the clip.
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);

        g.setColor(8635883);
        g.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawBorderedPanel(Graphics g, int x, int y, int width, int height, int ribbonType, int color) {
        Image ribbonImage = ribbonType == 0 ? hudImages[7] : hudImages[8];
        if (ribbonImage == null)
            return;

        int imgSize = ribbonImage.getWidth() >> 1;
        // Nothing is drawn when the ribbon image is missing or the panel is not larger than one
        // corner.
        if (width <= imgSize || height <= imgSize) {
            return;
        }

        g.setClip(x, y, width, height);

        g.setColor(color);
        if (ribbonType == 0) {
            // Style 0 insets the fill by half a corner, and by at least 1 pixel.
            int pixel = imgSize == 1 ? 1 : imgSize >> 1;
            g.fillRect(x + pixel, y + pixel, width - (pixel << 1), height - (pixel << 1));
        } else if (ribbonType == 1) {
            g.fillRect(x, y + imgSize, width, height - (imgSize << 1));
            g.fillRect(x + imgSize, y, width - (imgSize << 1), height);
        }

        // Top-left
        g.setClip(x, y, imgSize, imgSize);
        g.drawImage(ribbonImage, x, y, Graphics.TOP | Graphics.LEFT);

        // Top-right
        g.setClip(x + width - imgSize, y, imgSize, imgSize);
        // Drawing the image imgSize further left puts its right half inside the corner clip; the
        // bottom corners shift up the same way.
        g.drawImage(ribbonImage, x + width - (imgSize << 1), y, Graphics.TOP | Graphics.LEFT);

        // Bottom-left
        g.setClip(x, y + height - imgSize, imgSize, imgSize);
        g.drawImage(ribbonImage, x, y + height - (imgSize << 1), Graphics.TOP | Graphics.LEFT);

        // Bottom-right
        g.setClip(x + width - imgSize, y + height - imgSize, imgSize, imgSize);
        g.drawImage(ribbonImage, x + width - (imgSize << 1), y + height - (imgSize << 1),
                Graphics.TOP | Graphics.LEFT);

        // Reset clip
        g.setClip(x, y, width, height);

        // Border colors
        int outerColor = ribbonType == 0 ? -8139277 : -16050092;
        int mid1Color = -13218158;
        int mid2Color = -8139277;

        g.setColor(outerColor);
        if (ribbonType == 0) {
            // Style 0
            g.fillRect(x + imgSize, y,
                    width - (imgSize << 1), imgSize >> 1);
            g.fillRect(x, y + imgSize,
                    imgSize >> 1, height - (imgSize << 1));
            g.fillRect(x + width - (imgSize >> 1), y + imgSize,
                    imgSize >> 1, height - (imgSize << 1));
            g.fillRect(x + imgSize, y + height - (imgSize >> 1),
                    width - (imgSize << 1), imgSize >> 1);
        } else if (ribbonType == 1) {
            // Style 1 aesthetics
            g.drawLine(x + width - 1, y + imgSize, x + width - 1, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 1, x + width - imgSize, y + height - 1);

            g.setColor(mid1Color);
            g.drawLine(x + imgSize, y, x + width - imgSize, y);
            g.drawLine(x, y + imgSize, x, y + height - imgSize);
            g.drawLine(x + width - 2, y + imgSize, x + width - 2, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 2, x + width - imgSize, y + height - 2);

            g.setColor(mid2Color);
            g.drawLine(x + imgSize, y + 1, x + width - imgSize, y + 1);
            g.drawLine(x + 1, y + imgSize, x + 1, y + height - imgSize);
            g.drawLine(x + width - 3, y + imgSize, x + width - 3, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 3, x + width - imgSize, y + height - 3);
        }
    }

    private static void allocateGrids() {
        int iHeight;
        if ((flagBits[0] & 0x800) != 0)
            iHeight = 38;
        else
            iHeight = 84;

        // 14 cells per unit of height: 532 cells at 38, 1176 at 84.
        boardCells = new int[14 * iHeight];
        pathCosts = new int[14 * iHeight];
        // (iHeight - 21) rows of 4352 units each: 84 gives 63 * 4352 = 274176, and 38 gives 17 *
        // 4352 = 73984.
        levelCounter = (iHeight - 18 - 3) * 4352;
    }

    private static void resetGame() {
        cellYPositions = new int[128];
        levelIndex = -1;
        selectedIndex = -1;
        frameDelay = 10;
        // -512 is two pixels in 8-bit fixed point; baseY starts there too.
        cameraMinY = -512;
        baseY = cameraMinY;
        cameraX = -1;
        mapTick = 0;
        tickCount = 0;
        delayCounter = 0;
        bonus = 0;
        lives = 0;
        elapsedMillis = 0L;
        clockMinutes = 0;
        bonusCounter = 0;
        // levelRewards is final, so it is cleared in place.
        for (int k = 0; k < levelRewards.length; k++)
            levelRewards[k] = 0;
        clearArray(frameOffsets2);
        clearArray(activePiece);
        clearArray(deathState);
        clearArray(pieceNext);
        clearArray(pieceCurrent);
        dirty = true;
        fastMode = false;
    }

    public static void clearArray(int[] aint) {
        // Null is a no-op, so arrays not yet allocated can be passed.
        if (aint == null)
            return;
        for (int i = aint.length - 1; i >= 0; i--)
            aint[i] = 0;
    }

    private static void resetLists() {
        // All aliases start as one shared zero-length array.
        blockList = activeEnemies = flagBits = groundLevel = entityRecords = spriteOffsets = auxData = enemyTable = chestList = bulletState = stage14Data = drawQueue = new int[0];
        // cellGrid is created once; slot 12 is not reset here and is set by initObstacles.
        if (cellGrid == null)
            cellGrid = new int[16][];
        cellGrid[6] = blockList;
        cellGrid[7] = activeEnemies;
        cellGrid[9] = flagBits;
        cellGrid[15] = groundLevel;
        cellGrid[1] = entityRecords;
        cellGrid[13] = spriteOffsets;
        cellGrid[2] = auxData;
        cellGrid[11] = enemyTable;
        cellGrid[8] = chestList;
        cellGrid[10] = bulletState;
        cellGrid[3] = null;
        cellGrid[14] = stage14Data;
        cellGrid[5] = drawQueue;
        if (chunkSizes == null) {
            chunkSizes = new int[16];
        }
        // Record length of each cellGrid slot. Loops elsewhere step by the same values (7 for
        // drawQueue, 16 for chestList, 6 for bulletState, 9 for entityRecords, 22 per enemy), so
        // both must change together.
        chunkSizes[6] = 4;
        chunkSizes[7] = 22;
        chunkSizes[9] = 12;
        chunkSizes[15] = 5;
        chunkSizes[1] = 9;
        chunkSizes[13] = 2;
        chunkSizes[2] = 3;
        chunkSizes[11] = 8;
        chunkSizes[8] = 16;
        chunkSizes[10] = 6;
        chunkSizes[3] = 0;
        chunkSizes[14] = 3;
        chunkSizes[5] = 7;
    }


    private static void initObstacles() {
        obstacles = new int[0];
        cellGrid[12] = obstacles;
        chunkSizes[12] = 24;
    }

    private void initMenuGraphics() {
        counters = new int[44];
        // counters holds 44 ints, with records at 0 (set by loadIcons), 11 and 22.
        initSprite(counters, 11, 1, 1, 2, 4, 20);
        loadProgress++;
        initSprite(counters, 22, 2, 1, 8, 13, 15);
        loadProgress++;
    }

    private void setupLevel(boolean flag) {
        animationFrames = new int[entryCount()];
        for (int k = 0; k < animationFrames.length; k++) {
            animationFrames[k] = entryOffset(k);
            // Each obstacles entry is a 24-int header with its side length at offset 7, followed
            // by side * side * 4 cells; the multiply runs before the shift. A side of 3 gives 36
            // cells.
            int end = animationFrames[k] + 24 + (obstacles[animationFrames[k] + 7] * obstacles[animationFrames[k] + 7] << 2);

            for (int cell = animationFrames[k] + 24; cell < end; cell++) {
                // Tags each cell with its entry index: bits 24 and up when the low nibble is set,
                // bits 16 to 23 when the next nibble is. The tag is ORed in, so k must stay below
                // 256 to keep the two fields apart.
                if ((obstacles[cell] & 0xf) != 0)
                    obstacles[cell] |= k << 24;
                if ((obstacles[cell] & 0xf0) != 0)
                    obstacles[cell] |= k << 16;
            }
        }
        allocateGrids();
        computeScrollLimit();
        baseY = flagBits[4];
        if (bonusPoints != 2)
            setState(8, 0);
        if (!flag) {
            // Arrays cannot grow, so drawQueue is copied into one that is one 7-int record longer,
            // with the new record all zeros. cellGrid[5] is re-pointed so saves see it.
            int[] ai = new int[drawQueue.length + 7];
            System.arraycopy(drawQueue, 0, ai, 0, drawQueue.length);

            drawQueue = ai;
            cellGrid[5] = drawQueue;
            flagBits[0] |= 0x4000;
            initPiece(activePiece);
            loadIcons(flagBits[1]);

            allocateTables();
            for (int i1 = 0; i1 < chestList.length; i1 += 16)
                initSprite(chestList, i1, chestList[i1 + 11] + 8, rawBytes[(chestList[i1 + 11] << 2) + 0], rawBytes[(chestList[i1 + 11] << 2) + 1], rawBytes[(chestList[i1 + 11] << 2) + 2], rawBytes[(chestList[i1 + 11] << 2) + 3]);
            if (groundLevel != null && groundLevel.length != 0) {
                mapHeight = groundLevel[2];
                cameraShift = 0;
            }

            for (int k1 = 0; k1 < drawQueue.length; k1 += 7) {
                if ((drawQueue[k1 + 0] & 1) != 0)
                    activateItem(k1);
            }

            if ((flagBits[0] & 0x2000) != 0) {
                // 78 ints hold 13 records of 6, matching chunkSizes[10].
                bulletState = new int[78];
                cellGrid[10] = bulletState;
                int column = Engine.random(10) + 2;
                int row = 1;
                int step = 2;

                // A start of 6 to 8 is moved 4 to the left.
                if (column >= 6 && column <= 8)
                    column -= 4;

                int j1;
                for (j1 = 0; j1 < bulletState.length; j1 += 6) {
                    bulletState[j1 + 0] |= 0x1;
                    bulletState[j1 + 3] = 5;
                    bulletState[j1 + 4] = -1;
                    // The column zigzags by 2, bouncing off 12 (back to 10) and below 2 (back to
                    // 4). Each record sits 4 rows below the last: rows 1, 5, up to 49.
                    column += step;
                    if (column > 12) {
                        column = 10;
                        step = -2;
                    }
                    if (column < 2) {
                        column = 4;
                        step = 2;
                    }
                    bulletState[j1 + 1] = columnX(column);
                    bulletState[j1 + 2] = columnXScroll(row);
                    row += 4;
                }

                blockList[0] |= 0x1;
                // After the loop j1 is 78, so j1 - 6 is the last record.
                blockList[1] = bulletState[j1 - 6 + 1];
                // 226304 is 52 cells of 4352 (17 << 8) each; the base then sits two cells (8704)
                // below it.
                blockList[2] += 226304;
                // Runs again because blockList[2] changed above.
                computeScrollLimit();
                baseY = blockList[2] - 8704;
                flagBits[4] = blockList[2] - 8704;
            }
        }
        // These copies run last, so World gets the arrays replaced above, such as bulletState.
        World.activeEnemies = activeEnemies;
        World.blockList = blockList;
        World.flagBits = flagBits;
        World.groundLevel = groundLevel;
        World.chestList = chestList;
        World.boardCells = boardCells;
        World.effects = effects;
    }


    private void loadIcons(int index) {
        sprites[23] = loadImage(iconIdB[index]);
        sprites[22] = loadImage(iconIdA[index]);
        // sprites[23] must be loaded first, since its size sets the sprite's: a 64-wide image
        // gives 16.
        initSprite(counters, 0, 23, 1, 2, sprites[23].getWidth() >> 2, sprites[23].getHeight() + 1);
    }

    private static void allocateTables() {
        cellStates = new int[282];
        colliders = new int[15][21];
        durations = new int[282];
        itemY = new int[282];
        pathParentX = new int[15][21];
        pathParentY = new int[15][21];
        pathPriority = new int[282];
        hitBoxes = new int[15][21];
        aiState = new int[282];
        // One row of 84 per 22-int activeEnemies record, so this must run after activeEnemies is
        // loaded. Every entry starts at -1 rather than 0.
        effects = new int[activeEnemies.length / 22][84];
        for (int k = 0; k < effects.length; k++) {
            for (int j = 0; j < effects[k].length; j++)
                effects[k][j] = -1;
        }
    }

    private void initRound() {
        animTick = 0;
        dirY = 0;
        updateChannels(1189, 1073741836, 1189, 1073741836);
        for (int k = 0; k < entityRecords.length; k += 9)
            blendSpriteColors(entityRecords, k, obstacles);

        if ((flagBits[0] & 0x800) != 0)
            updateEnemies(0L);
        syncPauseFlag();
        placeGroups();
        setState(64, 1);
    }

    private void refreshFlags() {
        syncPauseFlag();
    }

    private void syncPauseFlag() {
        // Bit 0x100 of flagBits[0] mirrors hasSavedData(), and the mask 0xfffffeff clears only
        // that bit. flagBits needs at least one element, which the empty array from resetLists
        // lacks.
        if (hasSavedData())
            flagBits[0] |= 0x100;
        else
            flagBits[0] &= 0xfffffeff;
    }

    // World coordinates are 8-bit fixed point; a cell is 17 pixels and a row holds 14 cells.
    final static int cellIndexOf(final int x, final int y) {
        // Division happens before the shift, so it truncates toward zero: an x just below mapTick
        // gives column 0, not -1. Example: x = mapTick + 13056 and y = 8704 give column 3, row 2,
        // index 3 * 14 + 2 = 44.
        return (((x - mapTick) / 17) >> 8) * 14 + ((y / 17) >> 8);
    }

    private static int entryCell(int[] input, int entryOffset) {
        return cellIndexOf(input[entryOffset + 2], input[entryOffset + 1]);
    }

    private static int columnX(int column) {
        return (column << 8) * 17;
    }

    private static int columnXScroll(int column) {
        return (column << 8) * 17 + mapTick;
    }

    private static int cellColumn(int stateCellY) {
        return ((stateCellY - mapTick) / 17) >> 8;
    }

    final static int cellRow(int stateCellX) {
        return (stateCellX / 17) >> 8;
    }

    final static int toGridX(int stateCellY) {
        return 1 + (stateCellY >> 8);
    }

    /**
     * Inverse of toGridX: toGridX(cellToPixel(s)) == s.
     */
    private static int cellToPixel(int state) {
        return (state - 1) << 8;
    }

    // Converts a world coordinate into a screen coordinate relative to the scrolling base.
    final static int toScreenX(int stateCellX) {
        // Subtraction binds before the shift. A coordinate equal to baseY maps to 313, and each
        // further 256 units lowers the result by one pixel. cellToScreenX is the inverse.
        return ((baseY - stateCellX) >> 8) + 320 - 7;
    }

    private static int cellToScreenX(int stateCX) {
        return baseY - ((stateCX + 7 - 320) << 8);
    }

    private static int pixelToGridX(int screenCX) {
        return toGridX(wrapColumn(screenCX));
    }

    private static int pixelToScreenX(int pixelCX) {
        return toScreenX(columnToPixel(pixelCX)) - 17;
    }

    static int wrapColumn(int x) {
        if (x < 0)
            x += 14;
        // Only one 14 is added, so -14 to -1 wrap (-3 becomes column 11, giving 47872) while lower
        // inputs stay negative. The shift applies after the multiply: (x % 14 * 17) << 8.
        return x % 14 * 17 << 8;
    }

    final static int columnToPixel(int stateCX) {
        // Dividing by 14 keeps the column part of a cellIndexOf index and returns that column's
        // edge with mapTick added back. Index 44 gives 3 * 17 << 8 = 13056, plus mapTick.
        return (stateCX / 14 * 17 << 8) + mapTick;
    }

    private static int rowToPixel(int grid) {
        return (grid * 17 << 8) + mapTick;
    }

    private static int spriteFrameValue(int[] ai, int i, int[] ai1) {
        return ai1[ai[i + 7] + 3];
    }


}
