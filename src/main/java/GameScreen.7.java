import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose state lives mostly in static int arrays with fixed strides: enemyTable 8,
 * chestList 16, bulletState 6, blockList 4 and activeEnemies 22 ints per entry, with drawQueue
 * written in 7-int slots. The board is 14 cells wide, so index = row * 14 + column.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int score;
    public int animFrame;
    int paintCounter;
    int frameCounter;
    public int viewY;
    protected int mode;
    static final String[] labels;
    private InputStream[] soundStreams;
    private boolean[] soundFlags;
    public int offsetX;
    static final int[] digitWidths;
    static int[][] animationFrames;
    static Image fontImage;
    static String dataPath;
    public static boolean running;
    static long elapsedMillis;
    static int bonusPoints;
    static int animTick;
    static int dirY;
    static int cameraShift;
    static int delayCounter;
    static int bonus;
    static int flashTimer;
    static int baseY;
    static int mapHeight;
    static int clockMinutes;
    static int bonusCounter;
    static int activeCount;
    static int minColumn;
    static int minRow;
    static int maxRow;
    static int maxColumn;
    static int heightBuffer;
    static int floorLimit;
    static final char[] charSet;
    static int[] boardCells;
    /**
     * Group marks per board cell, indexed like boardCells. The low 16 bits mark a whole cell and
     * bits 16 to 30 mark only its 0xFF00000F half.
     */
    static int[] pathCosts;
    static final int[] frameOffsets2;
    static final int[] activePiece;
    static final int[] heldPiece;
    static final int[] deathState;
    static final int[] pieceCurrent;
    static int[] cellXPositions;
    static int[][] enemyData;
    public static Image[] sprites;
    static byte[] levelData;
    static int[] counters;
    static final int[] shapeO;
    static final int[] shapeP;
    static final int[] shapeQ;
    static final int[] shapeR;
    static final int[] shapeS;
    static final int[] shapeT;
    static final int[] shapeU;
    public static int[] activeEnemies;
    public static int[] blockList;
    public static int[] flagBits;
    public static int[] groundLevel;
    public static int[] obstacles;
    public static int[] enemyTable;
    public static int[] chestList;
    public static int[] bulletState;
    public static int[] drawQueue;
    public static int[][] cellGrid;
    public static Image backgroundImage;
    public static final String[] labelNames;

    private void updateDrawList(long elapsedTime) {
        int spawnY = baseY + 86272;
        int gap = GameData.random(3) + 2;
        spawnIntoList(bulletState, 6, 40960, 7 + (GameData.random(2) - 1), spawnY);
        spawnIntoList(chestList, 16, 81920, 14 - gap, spawnY);
        // 17408 is 4 * 4352, so enemyTable entries stop spawning 17408 below the limit used for
        // the other two lists.
        spawnY -= 17408;
        int count = spawnIntoList(enemyTable, 8, 122880, 14 - gap, spawnY);

        for (int i = 0; i < enemyTable.length; i += 8) {
            if ((enemyTable[i + 0] & 1) != 0) {
                int targetCellX = enemyTable[i + 1], targetCellY = enemyTable[i + 2];
                enemyTable[i + 3] = snapX(targetCellX);
                enemyTable[i + 4] = snapY(targetCellY);

                // The cell is rebuilt from the snapped column [3] and row [4].
                int cell = enemyTable[i + 4] * 14 + enemyTable[i + 3];
                enemyTable[i + 1] = decodeY(cell);
                enemyTable[i + 2] = decodeX(cell);
                if ((enemyTable[i + 0] & 4) != 0 && stepTimer(enemyTable, i + 6)) {
                    // Bit 4 is cleared before a free slot is looked for. If activeEnemies is full,
                    // this entry spawns nothing and is not re-armed.
                    enemyTable[i + 0] &= ~4;
                    int count2 = 0;

                    for (int j = 0; j < activeEnemies.length; j += 22) {
                        if ((activeEnemies[j + 0] & 1) != 0) {
                            count2++;
                        }
                    }
                    // Allows clockMinutes / 2 + 1 live entries. Example: clockMinutes 6 lets a
                    // spawn happen while 3 or fewer are active, giving at most 4.
                    if (count2 <= clockMinutes >> 1) {
                        for (int j = 0; j < activeEnemies.length; j += 22) {
                            if ((activeEnemies[j + 0] & 1) == 0) {
                                activeEnemies[j + 0] = 1;
                                activeEnemies[j + 1] = enemyTable[i + 1] + 4352;
                                activeEnemies[j + 2] = baseY + 86272;
                                activeEnemies[j + 5] = ((GameData.random(5) + 1) << 8);
                                activeEnemies[j + 3] = 256;
                                activeEnemies[j + 4] = 8;
                                break;
                            }
                        }
                    }
                }
            }

            // count is -1 when nothing spawned, so only a newly placed entry gets the timer. Bit 4
            // is set after this frame's check, so the countdown starts next frame.
            if (i == count) {
                setTimer(enemyTable, i + 6, 6553);
                enemyTable[i + 0] |= 4;
            }
        }
    }

    // Places a new entry behind the furthest one; returns its offset or -1 when none was placed.
    private static int spawnIntoList(int[] list, int size, int startY, int startColumn, int maxY) {
        int id = -1;
        // Spacing shrinks as clockMinutes grows. Example: size 16 with list length 64 gives 16 *
        // 18 / 64 = 4, and clockMinutes 5 gives 18 - 14 * 5 / 10 = 11. It is 18 at clockMinutes 0
        // and 4 at 10.
        int delta = 18 - (18 - (size * 18) / list.length) * (clockMinutes) / 10;
        int furthest = 0;

        // Inactive slots also count here, because their last y stays in the array. A furthest of 0
        // is treated as an empty list.
        for (int i = 0; i < list.length; i += size) {
            if (list[i + 2] > furthest) {
                furthest = list[i + 2];
            }
        }
        int column = GameData.random(10) + 2;
        int v;

        if (furthest == 0) {
            v = startY;
            column = startColumn;
        } else {
            v = furthest + delta * (4352);
        }

        // Nothing is placed past maxY, and nothing is placed when every slot has bit 0 set.
        if (v <= maxY) {
            for (int i = 0; i < list.length; i += size) {
                if ((list[i + 0] & 1) == 0) {
                    list[i + 0] |= 1;
                    list[i + 1] = randomPosition(column);
                    list[i + 2] = v;
                    return i;
                }
            }
            return id;
        }

        return id;
    }

    private void updateWeights() {
        for (int i = 0; i < blockList.length; i += 4) {
            int cell = cellIndexOf(blockList[i + 2], blockList[i + 1]);
            // Bit 6 is set when this cell is not stone and bit 5 when cell - 1 is not stone. At
            // column 0, cell - 1 is the last cell of the previous row, and cell must be at least
            // 1.
            if (isStoneCell(boardCells[cell])) {
                blockList[i + 0] &= ~(1 << 6);
            } else {
                blockList[i + 0] |= (1 << 6);
            }
            if (isStoneCell(boardCells[cell - 1])) {
                blockList[i + 0] &= ~(1 << 5);
            } else {
                blockList[i + 0] |= (1 << 5);
            }
            // Bit 2 is set only when both cells are stone.
            if ((blockList[i + 0] & (3 << 5)) == 0) {
                blockList[i + 0] |= 1 << 2;
            } else {
                blockList[i + 0] &= ~(1 << 2);
            }
        }
    }

    private void enqueueEffect(int i) {
        // Always the last 7-int slot of drawQueue, so each call overwrites the previous one before
        // activateItem.
        int id = drawQueue.length - 7;
        // 30464 is 7 * 4352. An x below it picks one value and any other x picks the other.
        int side = chestList[i + 1] < 30464 ? 34816 : 69632;
        drawQueue[id + 0] = 0x70000401 | side;
        drawQueue[id + 1] = -1;
        drawQueue[id + 2] = -1;
        drawQueue[id + 3] = 1097 + chestList[i + 11];
        drawQueue[id + 4] = 0;
        drawQueue[id + 5] = 0;
        // i is a multiple of 16, so i / 16 is the chest slot number.
        drawQueue[id + 6] = 0x80000 | i / 16;
        activateItem(id);
    }

    private void updateEnemyStates() {
        for (int i = 0; i < chestList.length; i += 16) {
            if ((chestList[i + 0] & 1) == 0) {
                continue;
            } else if (chestList[i + 2] <= groundLevel[2]) {
                chestList[i + 0] &= ~(1);
            }

            if ((chestList[i + 0] & (1 << 5)) != 0) {
                int v = (chestList[i + 1] + chestList[i + 13]) >> 1;
                int v2 = (chestList[i + 2] + chestList[i + 14]) >> 1;

                // Each frame halves the distance to the target [13], [14], then snaps once the
                // midpoint shares the same >> 8 value. Example: x 1000 to 1200 goes to 1100, then
                // 1150 equals 1100 >> 8, so x snaps to 1200.
                if (((chestList[i + 1] >> 8 == v >> 8) && (chestList[i + 2] >> 8 == v2 >> 8))) {
                    // 0x28 clears bits 3 and 5.
                    chestList[i + 0] &= ~0x28;
                    chestList[i + 1] = chestList[i + 13];
                    chestList[i + 2] = chestList[i + 14];
                    enqueueEffect(i);
                } else {
                    chestList[i + 1] = v;
                    chestList[i + 2] = v2;
                }
            }
            int[] activeShape = null;
            int mask = 0;

            switch (chestList[i + 11]) {
                case 0:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        activeShape = shapeQ;
                        mask = 3;
                    } else {
                        if ((chestList[i + 0] & (3 << 6)) == 0) {
                            chestList[i + 0] |= (1 << 6);
                        }
                        if ((chestList[i + 0] & (1 << 6)) != 0) {
                            activeShape = shapeR;
                            mask = 15;
                            if (GameData.random(32) > 16) {
                                chestList[i + 0] &= ~(1 << 6);
                                chestList[i + 0] |= 1 << 7;
                            }
                        }
                        // A switch from bit 6 to bit 7 is seen by this block in the same pass.
                        // That can flip the entry straight back to bit 6 and overrides the shapeR
                        // choice.
                        if ((chestList[i + 0] & (1 << 7)) != 0) {
                            activeShape = shapeS;
                            mask = 7;
                            if (GameData.random(32) > 8) {
                                chestList[i + 0] &= ~(1 << 7);
                                chestList[i + 0] |= (1 << 6);
                            }
                        }
                    }
                    break;

                case 2:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        activeShape = shapeT;
                        mask = 3;
                        // Checked before this frame's advance, so frame 5 is shown for one full
                        // step before the reset to 0.
                        if (chestList[i + 7] == 5) {
                            chestList[i + 0] &= ~(1 << 3);
                            chestList[i + 7] = 0;
                        }
                    } else {
                        activeShape = shapeU;
                        mask = 31;
                    }
                    break;

                case 4:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        activeShape = shapeO;
                    } else {
                        activeShape = shapeP;
                    }
                    mask = 31;
                    break;

                default:
                    break;
            }

            // advance to the next frame of the active animation sequence
            if (activeShape != null && (dirY & mask) == 0) {
                // First match wins. The last element, or a frame not in the sequence, restarts at
                // element 0. The masks are 2^n - 1, so an advance happens once every mask + 1
                // values of dirY.
                boolean b = false;
                for (int j = 0; j < activeShape.length - 1; j++) {
                    if (chestList[i + 7] == activeShape[j]) {
                        chestList[i + 7] = activeShape[j + 1];
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    chestList[i + 7] = activeShape[0];
                }
            }
        }
    }

    final int findEnemySlot(int cellIndex, boolean t) {
        int slot = -1;

        for (int a = 0; a < chestList.length; a += 16) {
            int targetCell = 0;

            // Only active chests with bits 3 to 5 all clear can be hit. The cell 14 further on is
            // checked too.
            if ((chestList[a + 0] & (1 << 0)) != 0 && (chestList[a + 0] & (7 << 3)) == 0) {
                targetCell = cellIndexOf(chestList[a + 2], chestList[a + 1]);
                if (matchesCell(cellIndex, targetCell, t) || matchesCell(cellIndex + 14, targetCell, t)) {
                    slot = a;
                    break;
                }
            }
        }

        return slot;
    }

    private void tickCounters() {
        for (int i = 0; i < blockList.length; i += 4) {
            // Above 128 every block's weight is forced to 1.
            if (bonusPoints > 128) {
                blockList[i + 3] = 1;
            } else if ((blockList[i + 0] & (1 << 2)) != 0) {
                if ((animTick & ((1 << 4) - 1)) == 0) {
                    blockList[i + 3] = getWeightEast(counters, 0, blockList[i + 3]);
                }
                if ((animTick & ((1 << 3) - 1)) == 0) {
                    // This runs once per qualifying block, so several bit-2 blocks advance
                    // counters 11 more than once in a tick.
                    advanceFrame(counters, 11);
                }
            }
        }
        advanceFrame(counters, 22);
    }

    final int findBulletSlot(int cellIndex, boolean t) {
        int slot = -1;

        for (int a = 0; a < bulletState.length; a += 6) {
            int targetCell = 0;

            if ((bulletState[a + 0] & (1 << 0)) != 0) {
                targetCell = cellIndexOf(bulletState[a + 2], bulletState[a + 1]);
                if (matchesCell(cellIndex, targetCell, t) || matchesCell(cellIndex + 14, targetCell, t)) {
                    slot = a;
                    break;
                }
            }
        }

        return slot;
    }

    // True when cellIndex is the target cell or one of its left/upper neighbours (right ones too when wide).
    private static boolean matchesCell(int cellIndex, int targetCell, boolean wide) {
        if (cellIndex != targetCell && cellIndex != targetCell - 1 && cellIndex != targetCell - 14
                && cellIndex != targetCell - 1 - 14 && (!wide || cellIndex != targetCell + 1)
                && (!wide || cellIndex != targetCell + 1 - 14)) {
            return false;
        }
        return true;
    }

    final void fireBullet(int index) {
        int actionX = cellX(bulletState[index + 1]);
        int actionY = cellY(bulletState[index + 2]);
        int v3 = 200;

        switch (bulletState[index + 3]) {
            case 0:
                v3 += 300;
                break;
            case 1:
                initEntity(activePiece, 8, 0);
                break;
            case 2:
                delayCounter = 4;
                System.arraycopy(frameOffsets2, 0, activePiece, 0, 9);
                break;
            case 3: {
                int toId;
                if ((toId = bulletState[index + 5]) != -1) {
                    int slot = sumChunk(toId);
                    if ((bulletState[index + 0] & (1 << 5)) != 0) {
                        cellGrid[toId >> 16 & 0xFFFF][0 + slot] &= ~1;
                        // This break leaves the switch. A bullet with bit 5 clears the cell bit
                        // and one without sets it.
                        break;
                    }
                    cellGrid[toId >> 16 & 0xFFFF][0 + slot] |= 1;
                }
                break;
            }
            case 4:
                flagBits[0] |= 1 << 9;
                bonus = 40;
                break;
            default:
                break;
        }

        addFloatingScore(v3, actionX, actionY);
        int toId = bulletState[index + 4];
        if (toId != -1) {
            activateItem(sumChunk(toId));
        }
        // findBulletSlot checks only bit 0, so a fired bullet is never matched again.
        bulletState[index + 0] &= ~1;
        bulletState[index + 0] |= 1 << 3;
        queueBulletDraw(index);
    }

    private void queueBulletDraw(int i) {
        int id = drawQueue.length - 7;

        if (bulletState[i + 3] == 5) {
            drawQueue[id + 0] = 69121;
            // Post-increment: the first call uses the current bonusCounter.
            drawQueue[id + 3] = 1084 + bonusCounter++;
        } else {
            int side = bulletState[i + 1] < 30464 ? 34816 : 69632;
            drawQueue[id + 0] = 0x70000401 | side;
            drawQueue[id + 3] = 1079 + bulletState[i + 3];
        }

        drawQueue[id + 1] = -1;
        drawQueue[id + 2] = -1;
        drawQueue[id + 4] = 0;
        drawQueue[id + 5] = 0;
        drawQueue[id + 6] = 0xa0000 | (i / 6);
        activateItem(id);
    }

    private void tryPlacePiece() {
        if ((pieceCurrent[0 + 0] & (1 << 0)) != 0) {
            // A step that returns true, or that clears bit 0, ends the piece and triggers a board
            // rescan.
            if (stepEntity(pieceCurrent, 0, cellXPositions, false) || (pieceCurrent[0 + 0] & (1 << 0)) == 0) {
                resetCells(pieceCurrent);
                resetCells(cellXPositions);
                clearBlockFlags();

                placeGroups();
            }
        }
    }

    private static void clearVisitMarks() {
        for (int i = 0; i < boardCells.length; i++) {
            // pathCosts must be at least as long as boardCells.
            pathCosts[i] = 0;
        }
    }

    private void placeGroups() {
        clearVisitMarks();

        int visitedGroup = 1;
        int rowLimit = (flagBits[0] & (1 << 11)) != 0 ? 38 : 84;

        for (int i = 0; i < boardCells.length; i++) {
            if ((boardCells[i] & 0xFF) != 0 && pathCosts[i] == 0) {
                minColumn = 14;
                maxColumn = 0;
                maxRow = 0;
                minRow = rowLimit;

                // floodFill writes the shared min/max fields, which is why they are reset just
                // above before every group. 15 allows entry from all four sides.
                int groupResult = floodFill(i, (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3), (0), visitedGroup);

                // Only a group with a zero count is lifted off the board.
                if (groupResult == 0) {
                    int range = max((maxColumn) - (minColumn) + 1, (maxRow) - (minRow) + 1);
                    int placementBase = maxRow * 14 + minColumn;
                    // 24 header ints plus a square of range cells. Example: columns 3..5 and rows
                    // 10..11 give range 3 and 24 + 9 * 4 = 60 ints. The buffer only ever grows.
                    int groupArrayLen = (6 * 4) + (range * range * 4);

                    if (cellXPositions.length < groupArrayLen) {
                        cellXPositions = new int[(groupArrayLen)];
                    } else {
                        resetCells(cellXPositions);
                    }

                    cellXPositions[0 + 0] |= (1 << 0);
                    cellXPositions[1] = (0);
                    cellXPositions[2] = (0);
                    cellXPositions[3] = (0);
                    cellXPositions[4] = (0);
                    cellXPositions[5] = -1;
                    cellXPositions[6] = -1;
                    cellXPositions[7] = range;

                    // move the group's cells from the board into the piece buffer
                    int m = (6 * 4);
                    for (int y = 0; y < range; y++) {
                        for (int x = 0; x < range; x++) {
                            // Rows are walked from maxRow toward lower rows. When range exceeds
                            // the group's width, columns past 13 spill into the next row. Cells
                            // there are copied only if they carry this group's mark.
                            int region = (maxRow - y) * 14 + (minColumn + x);

                            if (region >= 0) {
                                if ((pathCosts[region] & 0xFFFF) == visitedGroup) {
                                    // A whole-cell mark moves bits 0xFF00F0 and a half mark moves
                                    // bits 0xFF00000F. A board cell keeps whatever part was not
                                    // moved.
                                    cellXPositions[m] |= (boardCells[region] & 0xFF00F0);
                                    boardCells[region] &= ~0xFFFFF0;
                                }
                                if (
                                        (pathCosts[region] & (0x7FFF << 16)) == (visitedGroup << 16)) {
                                    cellXPositions[m] |= (boardCells[region] & ~0xFFFFF0);
                                    boardCells[region] &= (0xFF00F0);
                                }
                            }
                            ++m;
                        }
                    }

                    int my = findTopMargin(cellXPositions, (0), 0);
                    int wY = findBottomMargin(cellXPositions, (0), 0);
                    int x = findLeftMargin(cellXPositions, (0), 0);
                    int wX = findRightMargin(cellXPositions, (0), 0);
                    int h = (range) - (my + wY);
                    int w = (range) - (x + wX);

                    if (w < 0 || h < 0) {
                        resetCells(cellXPositions);
                    } else {
                        cellXPositions[8] = x;
                        cellXPositions[9] = wY;
                        cellXPositions[10] = w;
                        cellXPositions[11] = h;

                        resetCells(pieceCurrent);
                        pieceCurrent[0] |= (1 << 0) | (1 << 3);
                        pieceCurrent[1] = decodeY(placementBase);
                        // The position is taken from the bottom row and offset by range - 1 steps
                        // of 4352.
                        pieceCurrent[2] = decodeX(placementBase) - ((range - 1) * 4352);
                        pieceCurrent[3] = pieceCurrent[2];
                        pieceCurrent[6] = (3 << 18);

                        // On false the scan stops for this frame and the lifted group stays in
                        // pieceCurrent. On true the buffers are reset and scanning goes on.
                        if (!stepEntity(pieceCurrent, 0, cellXPositions, true)) {
                            return;
                        }
                        resetCells(cellXPositions);
                        resetCells(pieceCurrent);
                    }
                }
                // Each started group gets its own number, so marks from groups earlier in this
                // pass never match.
                visitedGroup += 1;
            }
        }
    }

    // Marks the cells connected to cellIndex with the group number and widens the group's bounds.
    private int floodFill(int cellIndex, int fromDirection, int extra, int group) {
        int count = 0;
        if (cellIndex >= 0 && cellIndex < boardCells.length) {
            // A cell already marked for this group in either half stops the fill. Without this
            // check the recursion would never end.
            if ((pathCosts[cellIndex] & 0xFFFF) != group && (pathCosts[cellIndex] & (0x7FFF << 16)) != (group << 16)) {
                if (boardCells[cellIndex] == 0) {
                    return 0;
                }
                if (!isEmptyCell(cellIndex)) {
                    // Count cells in the first row, or cells where isInActiveZone holds for the
                    // cell or the cell 14 before it. A nonzero total keeps the group on the board.
                    count++;
                }
                int column = cellIndex % 14;
                int row = cellIndex / 14;

                if (column < minColumn) {
                    minColumn = column;
                }
                if (column > maxColumn) {
                    maxColumn = column;
                }
                if (row > maxRow) {
                    maxRow = row;
                }
                if (row < minRow) {
                    minRow = row;
                }

                if (isStoneCell(boardCells[cellIndex])) {
                    // Stone cells take both marks and spread to all four sides. The column checks
                    // stop the left and right moves from wrapping into the next row.
                    pathCosts[cellIndex] = group << 16 | group;
                    count += floodFill(cellIndex + 14, 1, extra, group);
                    count += floodFill(cellIndex - 14, 2, extra, group);

                    if (column > 0) {
                        count += floodFill(cellIndex - 1, 4, extra, group);
                    }
                    if (column < 13) {
                        count += floodFill(cellIndex + 1, 8, extra, group);
                    }
                } else {
                    int mark = group << 16;
                    if ((boardCells[cellIndex] & 0xF0) != 0) {
                        // Swaps byte 3 with byte 2 and the two nibbles of the low byte, keeping
                        // byte 1, so the half this fill follows always sits in 0xFF00000F.
                        // Example: 0x12345678 becomes 0x34125687.
                        boardCells[cellIndex] = boardCells[cellIndex] & 0xFF00 | boardCells[cellIndex] << 8 & ~0xFFFFFF
                                | boardCells[cellIndex] >> 8 & 0xFF0000 | boardCells[cellIndex] >> 4 & 0xF
                                | boardCells[cellIndex] << 4 & 0xF0;
                    }
                    int cell;
                    if ((cell = boardCells[cellIndex]) != 0) {
                        if (matchesColor(cell, 1)) {
                            // A non-stone cell passes the fill on through two sides only, and only
                            // when it is entered from one of its allowed sides. Otherwise it stays
                            // unmarked and can still be reached later from another side.
                            if ((fromDirection & 8) == 8) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex - 14, 2, extra, group);
                            }
                            if ((fromDirection & 1) == 1) {
                                pathCosts[cellIndex] |= mark;
                                if (column > 0) {
                                    count += floodFill(cellIndex - 1, 4, extra, group);
                                }
                            }
                        } else if (matchesColor(cell, 2)) {
                            if ((fromDirection & 2) == 2) {
                                pathCosts[cellIndex] |= mark;
                                if (column > 0) {
                                    count += floodFill(cellIndex - 1, 4, extra, group);
                                }
                            }
                            if ((fromDirection & 8) == 8) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex + 14, 1, extra, group);
                            }
                        } else if (matchesColor(cell, 3)) {
                            if ((fromDirection & 2) == 2) {
                                pathCosts[cellIndex] |= mark;
                                if (column < 13) {
                                    count += floodFill(cellIndex + 1, 8, extra, group);
                                }
                            }
                            if ((fromDirection & 4) == 4) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex + 14, 1, extra, group);
                            }
                        } else if (matchesColor(cell, 4)) {
                            if ((fromDirection & 4) == 4) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex - 14, 2, extra, group);
                            }
                            if ((fromDirection & 1) == 1) {
                                pathCosts[cellIndex] |= mark;
                                if (column < 13) {
                                    count += floodFill(cellIndex + 1, 8, extra, group);
                                }
                            }
                        }
                    }
                }
                return count;
            }
            return 0;
        }
        // An index outside the board returns 1. Any group that runs off the top or bottom
        // therefore gets a nonzero count, and placeGroups leaves it in place.
        return 1;
    }

    private static boolean isEmptyCell(int cellIndex) {
        boolean isEmpty = false;
        if (cellIndex < 14) {
            isEmpty = false;
        } else if (isInActiveZone(cellIndex) || isInActiveZone(cellIndex - 14)) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }
        return isEmpty;
    }

    private static void resetLapState() {
        if (groundLevel.length > 0) {
            groundLevel[3] = 0;
            groundLevel[0] &= ~(1 << 2);
            if (groundLevel[2] >= baseY + (544 * 16)) {
                // -17 steps of 256 move groundLevel[2] back by 4352 over 17 calls of
                // updatePlayerMotion.
                cameraShift = -17;
            } else {
                cameraShift = 0;
            }
        }
    }

    private static void updatePlayerMotion(long elapsedTimeMs) {
        if (groundLevel.length == 0) {
            return;
        }

        // groundLevel[4] is in 1/256 seconds. Example: 512 gives 2000 ms. Bit 0 is never cleared
        // here.
        if (elapsedMillis > ((groundLevel[4] * 1000) >> 8)) {
            groundLevel[0] |= 1 << 0;
        }
        // Bit 4 is set again only when something moved this call.
        groundLevel[0] &= ~(1 << 4);
        if ((groundLevel[0] & (1 << 0)) != 0 && groundLevel[3] > 0) {
            if ((groundLevel[0] & (1 << 2)) != 0 && groundLevel[3] > 0) {
                if ((groundLevel[0] & (1 << 3)) != 0) {
                    groundLevel[2] += (1088);
                    if (groundLevel[2] > mapHeight) {
                        groundLevel[0] &= ~((1 << 3) | (1 << 4));
                    } else {
                        groundLevel[0] |= (1 << 4);
                    }
                } else {
                    // mapHeight runs ahead until it is more than 4352 past groundLevel[2]. Then
                    // groundLevel[2] chases it by 1088 per call.
                    if (!(mapHeight > groundLevel[2] + 4352)) {
                        // Example: speed 256 over 50 ms adds 256 * 17 * 50 / 1000 = 217. The long
                        // division keeps the product from overflowing int.
                        mapHeight = (int) (mapHeight + groundLevel[3] * 17 * elapsedTimeMs / 1000L);
                    } else {
                        groundLevel[0] |= (1 << 3) | (1 << 4);
                    }
                }
            } else {
                groundLevel[2] = (int) (groundLevel[2] + groundLevel[3] * 17 * elapsedTimeMs / 1000L);
                mapHeight = groundLevel[2];
                groundLevel[0] |= (1 << 3) | (1 << 4);
            }
        }
        if (cameraShift > 0) {
            groundLevel[2] += (1 << 8);
            cameraShift--;
            groundLevel[0] |= (1 << 4);
            mapHeight = groundLevel[2];
        } else if (cameraShift < 0) {
            groundLevel[2] -= (1 << 8);
            cameraShift++;
            groundLevel[0] |= (1 << 4);
            mapHeight = groundLevel[2];
        }
    }

    private void updateAll(long time, long delta) {
        applyInput(time, delta);
        tickPlayer();

        if ((frameOffsets2[0] & (1 << 0)) != 0) {
            if (stepEntity(frameOffsets2, 0, obstacles, false)) {
                resetCells(frameOffsets2);
                resetCells(deathState);
                placeGroups();
            }
            // Acts only while bit 0 of frameOffsets2 is still set after the step above.
            advancePiece(deathState, 0, frameOffsets2, 0, obstacles);
        }
    }

    // Copies the piece and drops the copy to the lowest position where it still fits.
    private void advancePiece(int[] pieceList, int id, int[] piece, int j, int[] objList) {
        if ((piece[0] & (1 << 0)) != 0) {
            System.arraycopy(piece, j, pieceList, id, 9);
            snapToGrid(pieceList, id, pieceList[2 + id]);

            boolean canMove = false;

            // y steps down by 2176, half of 4352, until tryMove returns true or y reaches baseY -
            // 13056 (3 * 4352). Then one step is undone, even when the limit ended the loop.
            while (!canMove && pieceList[id + 2] > (baseY - 96 * 136)) {
                canMove = tryMove(pieceList, id, pieceList[(id + 1)], pieceList[(id + 2)], objList, false);

                if (!canMove) {
                    pieceList[id + 2] -= (544 << 2);
                }
            }

            pieceList[id + 2] += ((544 << 2));
            snapToGrid(pieceList, id, pieceList[id + 2]);
        }
    }
}
