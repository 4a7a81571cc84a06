import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameData resources;
    public int mode;
    public int viewY;
    int offsetX;
    int offsetY;
    private Thread gameThread;
    private long lastTickTime;
    protected long animationTime;
    boolean needsRepaint;

    /**
     * Single-bit masks for bits 0 to 25.
     */
    private static final int[] bitMasks = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40,
            0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000,
            0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000,
            0x800000, 0x1000000, 0x2000000 };

    private int[] keyMap;

    private int[] cellValues;

    public int score;

    protected int frameCounter;

    private Player[] players;

    private int pendingCommand;

    private int selectedCol;

    private int idleLimit;

    public int[] flags;
    public int currentScreenId;
    public int animFrame;
    public int[] fillLevel;
    static int currentLevel;
    static int menuTimer;
    static int menuStep;
    static int waveTick;
    static int loadStep;
    static int eventValue;
    static int gameFlags;
    static final char[] charSet;
    static int[] lookupTable;
    static int[] valueTable;
    static int[][] gridTable;
    public static int[] sharedValues;
    public static int[][] sharedTables;
    public static int[] backgroundColors;
    static Image[] images2;
    static int goldCount;
    static int cursorCell;
    static byte difficulty;
    static int slideOffset;
    static byte blinkPhase;
    static int lastButton;
    static int progressScore;
    static int timeLimit;
    static int dwellCounter;
    static int[] blockedCells;
    static byte[] levelBytes;
    static byte[] backupBytes;
    static byte[] cellMap;
    static int[] rowCounts;
    static int[] selectionCache;
    static int[] cachedTiles;
    static byte[] cellStates;
    static byte blinkCounter;
    static char[] charBuffer;
    static byte slotMask;
    public static int[] pixelBuffer;
    public static Image backgroundImage2;

    private void processInput2(long keys, int slot, long now, long delta) {
        int leftKey = 0;
        int rightKey = 0;
        int confirmKey = 0;
        int backKey = 0;
        // blinkPhase runs 0 (idle), then 1 (press shown), then 2 (scrolling out), then back to 0.
        // The command is dispatched only after the scroll finishes.
        if (blinkPhase == 1) {
            // The highlighted panel stays visible for more than 100 time units before the press is
            // acted on.
            if (animationTime > 0x64L) {
                // These three commands skip the scroll-out and are not dispatched here. The phase
                // just returns to idle.
                if (lastButton == 0x40000003 || lastButton == 0x40000004 || lastButton == 0x40000006) {
                    blinkPhase = 0;
                }
                else {
                    blinkPhase = 2;
                    startScroll();
                }
            }
        } else if (blinkPhase == 2) {
            if (updateScroll()) {
                resetScroll(0);
                dispatchCommand(lastButton);
                blinkPhase = 0;
            }
        } else {
            // An unfinished scroll keeps running while the screen takes input.
            if( !isScrollDone() ) updateScroll();
                switch (flags[1] & 0xFF) {
                default:
                    // A vertical move takes priority; confirm is checked only when nothing moved.
                    if( !navigateVertical( delta ) ) {
                        handleConfirm( delta );
                    }
                    break;

                case 17: {
                    int target = smoothAxis(cursorCell, 34, now, delta);
                    // Each level owns six cellMap entries, shown three per group by drawDigitsRow.
                    // blinkCounter picks the one being edited.
                    int idx = currentLevel * 6 + blinkCounter;

                    if (target == -1) {
                        if (blinkCounter == getSlotBase()) {
                            copyPalette();
                        } else {
                            advanceCursor();
                        }
                    } else {
                        cursorCell = target;
                        // The value is stored offset by 24, so cursor 0 is stored as 24. -1 stays
                        // reserved for an empty entry.
                        cellMap[idx] = (byte) (cursorCell + 24);
                    }
                    
                    // softkey text and command ids
                    if (blinkCounter == getSlotBase()) {
                          leftKey  = 0x406;
                        rightKey = 0x4000000F;
                    } else {
                          leftKey  = 0x405;
                        rightKey = 0x4000000D;
                    }

                    if( blinkCounter != getSlotLimit() ) {
                        confirmKey = 0x403;
                        backKey  = 0x4000000E;
                        break;
                    }
                    // -1 hides the confirm and back keys once the last slot is reached.
                    confirmKey = -1;
                    backKey = -1;
                    break;
                }

                case 16: {
                    if ((dwellCounter & 0xFFFF) != 0) {
                        dwellCounter--;
                        if ((dwellCounter & 0xFFFF) == 0) {
                            // dwellCounter packs a cell number in its high 16 bits and a countdown
                            // in its low 16 bits. The level advances only when the high half
                            // equals currentLevel + 1, which is the right-hand tile of the row
                            // drawn by drawTileRow.
                            if (((currentLevel + 1) << 16) == (dwellCounter & 0xFFFF0000)) {
                                currentLevel = wrapIndex(currentLevel, 1, 56);
                                // drawTileRow scales -256 by 14592/65536, giving a row offset of
                                // -57 pixels.
                                slideOffset = -256;
                                difficulty = 1;
                            }
                            // A high half of 0xFFFF shifts back to -1 in drawTileCell. That
                            // matches no cell, so no tile keeps the dissolving overlay.
                            dwellCounter = 0xFFFF0000;
                        }
                    } else {
                        int target = smoothAxis(currentLevel, 56, now, delta);
                        if (target == -1) {
                            // Confirming an unlocked cell acts as command 0x40000001 and ends the
                            // tick early, so the softkeys are not updated this tick.
                            if (!isCellLocked(currentLevel)) {
                                handleKeyAction(0x40000001);
                                return;
                            }
                        }
                        else {
                            currentLevel = target;
                        }
                    }
                    if ((score & 0x100) != 0) {
                        // All bits set marks every cell unlocked in both words. Cells whose
                        // blockedCells entry is -1 still count as locked.
                        progressScore = -1;
                        timeLimit = -1;
                        saveProgress();
                        score = 0;
                    }
                    if (!isCellLocked(currentLevel)) {
                          leftKey = 0x3FC;
                        rightKey = 0x40000001;
                    } else {
                          leftKey = -1;
                        rightKey = -1;
                    }
                    confirmKey = 0x403;
                    backKey  = 0x4000000B;
                    break;
                }

                case 3: {
                    scrollByKeys(0, now);
                    break;
                }
                }
            }
        // Kinds other than 16 and 17 pass zeros here.
        updateChannels(leftKey, rightKey, confirmKey, backKey);
    }

    private boolean navigateVertical(long keys) {
        boolean moved = false;
        if ((keys & 0x40004L) != 0L) {
            // previous item, wrapping to the last
            if (animFrame > 0) {
                animFrame--;
            } else animFrame = flags[2] - 1;
            moved = true;
        } else if ((keys & 0x80100L) != 0L) {
            // next item, wrapping to the first
            if (animFrame + 1 >= flags[2]) {
                animFrame = 0;
            } else
                animFrame++;
            moved = true;
        }
        return moved;
    }

    private boolean handleConfirm(long keys) {
        boolean handled = false;
        if ((keys & 0x100020L) != 0L) {
            selectItem(animFrame);
            handled = true;
        }
        return handled;
    }

    private static int getTileLevel(int index, int[] coords, byte[] data) {
        // coords holds two ints per tile: the data offset, which is -1 when the tile has none, and
        // the second value passed to loadAll.
        int value = coords[index << 1];
        int level = index / 10;
        // use the stored level when the tile has data, else derive it from the index
        if (value != -1)
            level = data[value + 4 + 4 + 4 + 3];
        return level;
    }

    private Image getTileSprite(int index, int[] coords, byte[] data) {
        return images2[16 + getTileLevel(index, coords, data)];
    }

    private Image getCachedTile(int index, int[] coords, byte[] data) {
        // Slot images are reused by index modulo 4 on screen 28 and modulo 5 elsewhere. Up to four
        // consecutive unwrapped indexes therefore stay cached together, and a hit skips
        // re-rendering.
        int slot = index % ((currentScreenId == 28) ? 4 : 5);
        Image image = images2[33 + slot];
        if (selectionCache[slot] == index)
            return image;

        Graphics graphics = image.getGraphics();
        // The base sprite goes down first, and the sprites loaded from the tile's bytes are drawn
        // over it.
        graphics.drawImage(getTileSprite(index, coords, data), 0, 0, Graphics.LEFT | Graphics.TOP);
        resetState(1);
        loadAll(backupBytes, data, coords[index << 1], coords[(index << 1) + 1], true);
        drawSprites(graphics, images2[14], images2[15]);
        selectionCache[slot] = index;
        return image;
    }

    /**
     * A cell counts as locked when its bit is clear or it has no data. Bits 0-31 live in
     * progressScore and 32-63 in timeLimit.
     */
    private static boolean isCellLocked(int index) {
        // indexes above 31 use the second bit set
        int flagsValue = progressScore;
        if (index > 31) {
            flagsValue = timeLimit;
            index -= 32;
        }
        boolean open = ((flagsValue >> index) & 1) == 0;
        boolean missing = blockedCells[index << 1] == -1;
        return open || missing;
    }

    /**
     * Sets the bit that isCellLocked tests. index should be 0..63, since Java int shifts use only
     * the low five bits.
     */
    private static void setUnlocked(int index) {
        if (index < 32) {
            progressScore |= (1 << index);
            return;
        }
        timeLimit |= (1 << (index - 32));
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF1B2F56);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(1, 7, 239, 307);
        if (images2[3] != null) {
            graphics.drawImage(images2[3], 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (images2[31] != null) {
            graphics.setClip(0, 0, 240, 320);
            drawTiledBackground(graphics);
        }
    }

    private static void drawTiledBackground(Graphics graphics) {
        int origin = 0;
        for (int x = origin; x < 240; x += images2[31].getWidth()) {
            for (int y = images2[32].getHeight() - 1; y < 320;
                    y += images2[31].getHeight()) {
                graphics.drawImage(images2[31], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Rows step up from y 42 and overlap by one pixel. images2[32] must be taller than one
        // pixel, or the step is zero.
        for (int y = 42; y > 0; y -= images2[32].getHeight() - 1) {
            for (int x = origin; x < 240; x += images2[32].getWidth()) {
                graphics.drawImage(images2[32], x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    private void drawScreen(Graphics graphics) {
        int first = flags[0];
        int count = flags[2];
        int kind = flags[1] & 0xFF;

        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);

        // Distance from the first row's centre to the last.
        int rowSpan = (count - 1) * 36;

        if (first != -1) {
            // title and the line under it
            drawString(graphics, getText(first), 120, 21,
                    Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(1, 7, 239, 307);
            graphics.setColor(0xFF000000);
            graphics.drawLine(0, 42, 240, 42);
            graphics.setClip(0, 0, 240, 320);
        }
        // First line below the title rule.
        int startY = 42 + ((getFontHeight()) >> 1) + 2;

        switch (kind) {
            case 3: {
                int flagBits;
                if (((flagBits = flags[5]) & 0x01) != 0) {
                    int option_x = scrollMargin(0, 255, true);
                    drawScrollable(0, graphics, 15, 42 + option_x + 2, (255) - (option_x << 1) - 2,
                            (1), true);
                }
                break;
            }
            
            case 16: {
                int y = drawLevelHeader(graphics, 20, startY, currentLevel);
                drawTileRow(graphics, y, 56, currentLevel, true, blockedCells, levelBytes);
                y += 64;
                graphics.setClip(0, 0, 240, 320);
                drawString(graphics, getText(0x420), 120, y, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, getText(0x421), 80, y += getFontHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, getText(0x422), 160, y, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, "" + rowCounts[currentLevel << 1], 80, y += getFontHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                int timeX = formatTime(rowCounts[(currentLevel << 1) + 1]);
                drawStyledChars(graphics, charSet, 0, timeX, 160, y, Graphics.HCENTER
                        | Graphics.TOP);
                y += getFontHeight();
                drawDigitsRow(graphics, currentLevel * 6, 0, 80, y);
                drawDigitsRow(graphics, currentLevel * 6, 3, 160, y);
                break;
            }
            case 17: {
                int y = drawLevelHeader(graphics, 20, startY, currentLevel);
                drawTileRow(graphics, y, 34, cursorCell, false, cachedTiles, cellStates);
                graphics.setClip(0, 0, 240, 320);
                drawString(graphics, getText(0x420), 120, y += 64,
                        Graphics.HCENTER | Graphics.TOP);
                if (slotMask == 3) {
                    drawString(graphics, getText(0x421), 80, y += getFontHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    drawString(graphics, getText(0x422), 160, y, Graphics.HCENTER | Graphics.TOP);
                    drawString(graphics, "" + rowCounts[currentLevel << 1], 80, y += getFontHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    int timeX = formatTime(rowCounts[(currentLevel << 1) + 1]);
                    drawStyledChars(graphics, charSet, 0, timeX, 160, y,
                            Graphics.HCENTER | Graphics.TOP);
                    y += getFontHeight();
                    drawDigitsRow(graphics, currentLevel * 6, 0, 80, y);
                    drawDigitsRow(graphics, currentLevel * 6, 3, 160, y);
                }
                else {
                    boolean isScore = (slotMask & 1) != 0;
                    drawString(graphics, getText(isScore ? 0x421 : 0x422), 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    if( isScore ) {
                        drawString(graphics, "" + rowCounts[currentLevel << 1], 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                        int timeX = formatTime(rowCounts[(currentLevel << 1) + 1]);
                        drawStyledChars(graphics, charSet, 0, timeX, 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                    
                    drawDigitsRow(graphics, currentLevel * 6, isScore ? 0 : 3, 120, y += getFontHeight());
                }
                break;
            }

            default: { // menu list
                int rowY = 42;
                int rowAdvance = 36;
                // Centres the list in the 255-pixel area under the title line. With 3 items,
                // rowSpan is 72 and rows sit at 133, 169 and 205, around 169.
                rowY += (127 - (rowSpan >> 1));
                int index = 0;
                int slot = 4;
                while (index < count) {
                    graphics.setClip(0, 42, 240, 255);
                    // Each item takes four ints starting at flags[4]: the text id first, then flag
                    // bits.
                    int itemId = flags[slot + 0];
                    int itemFlags = flags[slot + 1];

                    String label = getText(itemId);
                    String yesText = getText(1035);
                    String noText = getText(1036);
                    int keyIndex = -1;

                    // items that show the state of a setting
                    if ((itemFlags & 0x10) != 0)
                        keyIndex = 0;
                    else if ((itemFlags & 0x20) != 0)
                        keyIndex = 1;
                    else if ((itemFlags & 0x40) != 0)
                        keyIndex = 5;

                    if (keyIndex != -1) {
                        int val = resources.getSetting(keyIndex);
                        String text = (val == 1) ? yesText : noText;
                        // The %N in the label becomes the yes or no text, depending on whether the
                        // setting equals 1.
                        label = replaceToken(label, "%N", text);
                    }

                    // selection box
                    if (animFrame == index)
                        drawPanel(graphics, 120, rowY, 160, 28, Graphics.HCENTER | Graphics.VCENTER, blinkPhase == 1);

                    drawString(graphics, label, 120, rowY, Graphics.HCENTER | Graphics.VCENTER);

                    rowY += rowAdvance;
                    index++;
                    slot += 4;
                }
                break; 
            }
        }

        if (fillLevel[4] != 0) {
            graphics.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP | LEFT. This panel starts at x 160 and runs 8 pixels off screen, as
            // the left one starts at -8.
            drawPanel(graphics, 160, 296, 88, 40, 20, false);

            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, getText(fillLevel[4]), 167, 319,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        if (fillLevel[8] != 0) {
            graphics.setClip(0, 0, 240, 320);
            drawPanel(graphics, -8, 296, 88, 40, 20, false);

            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, getText(fillLevel[8]), 73, 319, Graphics.BOTTOM
                    | Graphics.RIGHT);
        }

        // The high half of goldCount gives the wave line's y.
        drawWaves(graphics, goldCount >> 16, 0);
    }

    /**
     * Draws cellMap entries value + y to value + y + 2, centred on x minus a step, x, and x plus a
     * step, where the step is the width of 'W' plus one. anchor is the vertical position. Level 2
     * with y 3 gives entries 15 to 17.
     */
    private void drawDigitsRow(Graphics graphics, int value, int y, int x, int anchor) {
        int charW = measureChar('W');
        int x0 = x - (charW + 1);

        drawChars(graphics, getDigitChars(value, y + 0), x0, anchor, Graphics.HCENTER | Graphics.TOP);
        int x1 = x0 + (charW + 1);
        drawChars(graphics, getDigitChars(value, y + 1), x1, anchor, Graphics.HCENTER | Graphics.TOP);
        drawChars(graphics, getDigitChars(value, y + 2), x1 + (charW + 1), anchor, Graphics.HCENTER | Graphics.TOP);
    }

    private char[] getDigitChars(int value, int index) {
        // Bit 7 of animationTime flips every 128 units, and on alternate phases the entry being
        // edited shows as a space. There is no blinking while scrolling.
        int blink = ((((int) animationTime) >> 7) & 1) == 1 ? 1 : 0;
        if (!isScrollDone()) blink = 0;
        // charBuffer is shared, so each result must be drawn before the next call.
        charBuffer[0] = (blinkCounter == index && blink != 0) ? ' '
                : getGlyph(value + index);
        return charBuffer;
    }

    private char getGlyph(int index) {
        byte code;
        // -1 marks an empty entry, shown as '.'.
        if ((code = cellMap[index]) != -1) return getFontChar(code);
        return '.';
    }

    private int drawLevelHeader(Graphics graphics, int value, int y, int level) {
        drawString(graphics, replaceToken(getText(0x41F), "%N",
                "" + (level + 1)), 120, y, Graphics.HCENTER
                | Graphics.VCENTER);
        y += getFontHeight();
        // Level name texts follow 0x44F in level order.
        drawString(graphics, getText(0x44F + level), 120, y, Graphics.HCENTER
                | Graphics.VCENTER);
        return y + getFontHeight();
    }

    private void drawTileRow(Graphics graphics, int y, int x, int anchor, boolean flag, int[] coords, byte[] data) {
        drawSideBorders(graphics, y + 28);
        int size = slideOffset * 14592 >> 16;
        int x0 = 20 - size;
        drawTileCell(graphics, x0, y, size, anchor, x, flag, coords, data);
        int x1 = x0 + 71;
        drawTileCell(graphics, x1, y, size, anchor + 1, x, flag, coords, data);
        drawTileCell(graphics, x1 + 71, y, size, anchor + 2, x, flag, coords, data);
        graphics.setClip(0, 0, 240, 320);
        drawSelectionBox(graphics, 20, y, false);
        drawSelectionBox(graphics, 91, y, true);
        drawSelectionBox(graphics, 162, y, false);
    }

    private void drawSideBorders(Graphics graphics, int y) {
        // The borders move one pixel inward during every other 256 units and hold still while
        // scrolling.
        int shift = (((int) animationTime) >> 8) & 1;
        if (!isScrollDone()) shift = 0;
        graphics.drawImage(images2[7], 0 + shift, y,
                Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(images2[8], 240 - shift, y,
                Graphics.VCENTER | Graphics.RIGHT);
    }

    private void drawSelectionBox(Graphics graphics, int x, int y, boolean flag) {
        // For non-negative times the border grows and shrinks through 3, 2, 1, 0, 1, 2 every 768
        // units. While scrolling it stays at 1.
        int pulse = abs((((int) animationTime) >> 7) % 6 - 3);
        if (!isScrollDone()) pulse = 1;

        if (flag) {
            graphics.setColor(0xFFFFFFBB);
            graphics.drawRect(x - 2 - pulse, y - 2 - pulse, 59 + (pulse << 1), 59 + (pulse << 1));
            graphics.drawRect(x - 1 - pulse, y - 1 - pulse, 57 + (pulse << 1), 57 + (pulse << 1));
            return;
        }
        graphics.setColor(0xFFAADDFF);
        graphics.drawRect(x - 2, y - 2, 59, 59);
    }

    private void drawTileCell(Graphics graphics, int x, int y, int shift, int index, int level, boolean flag, int[] coords, byte[] data) {
        graphics.setClip(x + shift, y, 56, 56);
        // The neighbour is drawn right-anchored. At x - 1 it ends just left of this tile; at x +
        // 113 it fills the slot to the right.
        int x2 = x - (shift < 0 ? 1 : -113);
        // The three cells show index - 1, index and index + 1, so the centre box holds the index
        // passed to drawTileRow.
        int cell = wrapIndex(index, -1, level);
        Image image;
        if (flag && isCellLocked(cell)) image = getTileSprite(cell, coords, data);
        else image = getCachedTile(cell, coords, data);
        graphics.drawImage(image, x, y, Graphics.LEFT
                | Graphics.TOP);

        boolean marked = isCellLocked(cell) || ((dwellCounter >> 16) == cell);
        if (flag && marked) {
            // Cells 51 and up use a different overlay image.
            Image overlay = (cell >= 51) ? images2[13] : images2[12];
            if ((dwellCounter & 0xFFFF) > 0) {
                // dissolve the overlay in 4x4 blocks
                for (int dx = 0; dx < 56; dx += 4) {
                    for (int dy = 0; dy < 56; dy += 4) {
                        // The larger the low half of dwellCounter, the more 4x4 blocks get drawn,
                        // so the overlay thins out as it counts down.
                        if (GameData.randomInt(20) < (dwellCounter & 0xFFFF)) {
                            graphics.setClip(x + dx, y + dy, 4, 4);
                            graphics.drawImage(overlay, x
                                    + ((56 - overlay.getWidth()) >> 1), y
                                    + ((56 - overlay.getHeight()) >> 1),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            } else {
                graphics.drawImage(overlay, x
                        + ((56 - overlay.getWidth()) >> 1), y
                        + ((56 - overlay.getHeight()) >> 1),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        if (shift != 0) { // neighbouring tile while sliding
            int cell2 = wrapIndex(index, (shift < 0 ? -2 : 0), level);
            if (flag && isCellLocked(cell2)) image = getTileSprite(cell2, coords, data);
            else image = getCachedTile(cell2, coords, data);
            graphics.drawImage(image, x2, y, Graphics.RIGHT
                    | Graphics.TOP);
            
            if (flag && isCellLocked(cell2)) {
                Image overlay2 = (cell2 >= 51) ? images2[13] : images2[12];
                graphics.drawImage(overlay2, x2
                        - ((56 - overlay2.getWidth()) >> 1), y
                        + ((56 - overlay2.getHeight()) >> 1),
                        Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Wraps only once, so offset must lie within -size..size. For example, wrapIndex(0, -1, 56) is
     * 55 and wrapIndex(55, 1, 56) is 0.
     */
    private static int wrapIndex(int value, int offset, int size) {
        int result;
        if ((result = value + offset) < 0) result = size + result;
        if (result >= size) result -= size;
        return result;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, int anchor, boolean flag) {
        if (anchor == 0)
            anchor = Graphics.TOP | Graphics.LEFT;
        // 50 keeps the vertical anchor bits (TOP, VCENTER, BOTTOM) and 13 keeps the horizontal
        // ones (LEFT, HCENTER, RIGHT). Both switches turn x and y into the top-left corner.
        switch (anchor & 50) {
        case 2:
            y -= h >> 1;
            break;
        case 32:
            y -= h;
            break;
        default:
            break;
        }
        switch (anchor & 13) {
        case 1:
            x -= w >> 1;
            break;
        case 8:
            x -= w;
            break;
        default:
            break;
        }

        int imageIndex = flag ? 5 : 4;
        int height = images2[imageIndex].getHeight();
        int width = images2[imageIndex].getWidth();

        // The image is cut into a left edge, an 8-pixel column repeated across the width, and a
        // right edge of equal size.
        int edge = (width - 8) >> 1;

        int rightX = x + w - (8 + edge);
        int middle;
        // When h equals the image height, the top slice is the whole image. Otherwise the top and
        // bottom slices take half the image plus one row, and the rows between repeat image row
        // topH.
        int topH = (middle = h - height) == 0 ? height : (height >> 1) + 1;

        // The caller's clip is saved here and restored at the end, since every slice changes it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, edge + 8, topH);
        graphics.drawImage(images2[imageIndex], x, y, Graphics.LEFT
                | Graphics.TOP);

        if (middle != 0) {
            for (int i = 0; i < middle; i++) {
                if (y + i < 320) {
                    graphics.setClip(x, y + topH + i, edge + 8, 1);
                    graphics.drawImage(images2[imageIndex], x, y + i,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        graphics.setClip(x, y + topH + middle, edge + 8, topH);
        graphics.drawImage(images2[imageIndex], x, y + middle, Graphics.LEFT
                | Graphics.TOP);

        for (int px = (x + (edge + (((w - (edge << 1)) % 8)))); px <= rightX; px += 8) {
            if (px < 0 || px > 240)
                continue;

            graphics.setClip(px, y, width - edge, topH);
            graphics.drawImage(images2[imageIndex], px - edge, y, Graphics.LEFT
                    | Graphics.TOP);

            if (middle != 0) {
                for (int i = 0; i < middle; i++) {
                    if (y + i < 320) {
                        graphics.setClip(px, y + topH + i, width - edge, 1);
                        graphics.drawImage(images2[imageIndex], px - edge, y
                                + i, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            if (y + topH + middle < 320) {
                graphics.setClip(px, y + topH + middle, width - edge, topH);
                graphics.drawImage(images2[imageIndex], px - edge, y + middle,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawWaves(Graphics gameCanvas2, int y, int index) {
        // Wave images are optional, so nothing is drawn when loadImages did not build them.
        if(images2[21] == null) return;
        
        if (y < 320) {
            // Clearing the low bit keeps the line on an even row.
            y &= -2;
            gameCanvas2.setClip(0, y, 240, 8);
            
            // Bobs the strip by 0 to 40 pixels in steps of 8, cycling every 20 waveTick steps.
            int shift = abs(((waveTick >> 1) % 10) - 5) * 8;

            for (int x = 0; x < 240; x += images2[21
                    + (index << 1) + 1].getWidth())
                gameCanvas2.drawImage(images2[21 + (index << 1) + 1], x, y - shift,
                        Graphics.LEFT | Graphics.TOP);
            gameCanvas2.setClip(0, 0, 240, 320);
            y += 8;
            for (int x = 0; x < 240; x += 16)
                gameCanvas2.drawImage(images2[21 + (index << 1) + 0], x, y,
                        Graphics.LEFT | Graphics.TOP);
            // From 170 pixels below the tiled row down to the bottom, the screen is filled with
            // the set's colour.
            y += 170;
            gameCanvas2.setColor(backgroundColors[index]);
            gameCanvas2.fillRect(0, y, 240, 320
                    - y);
        }
    }

    private void loadImages() {
        backgroundColors = GameData.loadIntArray(192);

        try {
            loadBackground();
            for (int i = 0; i < 5; i++) {
                // Each of the five sets uses two slots: 21 + 2i for the tiled row and 22 + 2i for
                // the strip that drawWaves bobs.
                images2[21 + (i << 1)] = createGradientImage(i);
                images2[21 + (i << 1) + 1] = createTintedImage(i);
                frameCounter++;
            }
        } catch (Exception e) {
            // the wave images are optional
        }
        // Runs whether or not loading failed, so the source image and pixel buffer are always
        // dropped.
        releaseBackground();
    }

    /**
     * Replaces every occurrence. token must be non-empty and value must not contain token, or the
     * loop never ends.
     */
    private static String replaceToken(String text, String token, String value) {
        int found;
        do {
            if ((found = text.indexOf(token)) >= 0) {
                text = (new StringBuffer()).append(text.substring(0, found))
                        .append(value)
                        .append(text.substring(found + token.length()))
                        .toString();
            }
        } while (found >= 0);
        return text;
    }

    public GameScreen(GameData resources1) throws IOException {
        // false leaves key events delivered to the key callback methods as well as to polling.
        super(false);
        this.keyMap = new int[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                0x38, 0x39, 0x2A, 0x23, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8,
                42, 0x30, 0x23, -11 };

        int[] sizes = { 8388608, 327680, 262144, 393216, 65536, 1048576,
                131072, 589824, 524288, 655360, 4194304, 16777216 };

        this.idleLimit = 100;
        restoreState( resources1 );
    }

    private static void loadBackground() throws IOException {
        backgroundImage2 = GameData.loadImage(193);
        pixelBuffer = new int[loadSpriteCount( 2720, backgroundImage2.getHeight() * backgroundImage2.getWidth() )];
    }

    private static void releaseBackground() {
        pixelBuffer = null;
        backgroundImage2 = null;
    }
}
