import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int mode;
    public int viewY;
    int offsetX;
    int offsetY;
    private long lastTickTime;
    long lastTime;
    public int score;
    protected int frameCounter;
    static final int[] digitWidths;
    static boolean dirty;
    static long lastEventHigh;
    static int dropStreak;
    static int[] boardCells;
    public static int[] colorLookup;
    public static int[] ballSpeeds;
    static int[][] colliders;
    static byte[] levelData;
    public static int[] enemyTable;
    static final int[] directionTable;
    public static Image backgroundImage;
    public static final String[] labelNames;

    // Looks for a board cell marked as touched (0x200) under the piece and clears the run of its colour.
    private int resolveContact(int[] piece, int offset, int[] shapes) {
        int hit = -1;
        int color = -1;
        int size = getBoardWidth(piece, offset, shapes);
        // origin is shifted by size-1 rows. The loops below then scan a (size+2) by (size+2)
        // block, which is the piece's grid plus a one-cell border, from its lowest index upward
        // and left to right. The first flagged cell wins.
        int origin = getOriginIndex(piece, offset) + (size - 1) * 14;
        int row = size;
        search: while (row >= -1) {
            int col = -1;
            while (true) {
                if (col > size) {
                    row--;
                    continue search;
                }
                int cell;
                if ((cell = origin - row * 14 + col) >= 0 && cell < boardCells.length && (boardCells[cell] & 0x200) != 0) {
                    hit = cell;
                    break;
                }
                col++;
            }
            break;
        }
        if (hit == -1) {
            return 0;
        }
        // 0xFF000000 is returned whenever a flagged cell is found and not rejected, including when
        // releaseZone takes it instead of a clear.
        int result = -16777216;
        if (!releaseZone(hit)) {
            // dx is the hit's column relative to origin, and hit+14 shifts the row by one to fit
            // the border row. Example: size 3, origin 50, hit 23 gives dx 1 and shapeIndex 1 + (3
            // - 2) * 3 = 4.
            int dx = -(origin % 14 - (hit + 14) % 14);
            int shapeIndex = dx + (origin / 14 - (hit + 14) / 14) * size;
            int shapeCell = getCell(piece, offset, shapeIndex, shapes);
            int hitCol = hit % 14;
            if ((boardCells[hit] & 0xf) != 2 && (boardCells[hit] & 0xf) != 3) {
                if ((boardCells[hit] & 0xf0) != 32 && (boardCells[hit] & 0xf0) != 48) {
                    if ((shapeCell & 0xff) != 2 && (shapeCell & 0xff) != 32 && (shapeCell & 0xff) != 3 && (shapeCell & 0xff) != 48) {
                        // Contact against a half whose neighbour is a 2/3 half or an active zone
                        // is discarded. Its flag byte is cleared, and 0 means nothing was removed.
                        if (((boardCells[hit] & 0xf) == 1 || (boardCells[hit] & 0xf0) == 16) && hit > 0 && hitCol > 0 && ((boardCells[hit - 1] & 0xf)
                                == 3 || (boardCells[hit - 1] & 0xf0) == 48 || (boardCells[hit - 1] & 0xf) == 2
                                || (boardCells[hit - 1] & 0xf0) == 32 || isInActiveZone(hit - 1))) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                        if (((boardCells[hit] & 0xf) == 4 || (boardCells[hit] & 0xf0) == 64) && hit > 0 && hitCol > 0 && ((boardCells[hit + 1] & 0xf)
                                == 3 || (boardCells[hit + 1] & 0xf0) == 48 || (boardCells[hit + 1] & 0xf) == 2
                                || (boardCells[hit + 1] & 0xf0) == 32 || isInActiveZone(hit + 1))) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                        // Byte 3 holds the colour of the low-nibble half and byte 2 the colour of
                        // the high-nibble half. The colour follows whichever half was struck.
                        if ((boardCells[hit] & 0xf) != 1 && (boardCells[hit] & 0xf) != 4) {
                            if ((boardCells[hit] & 0xf0) == 16 || (boardCells[hit] & 0xf0) == 64) {
                                color = boardCells[hit] >> 16 & 0xff;
                            }
                        } else {
                            color = boardCells[hit] >> 24 & 0xff;
                        }
                    } else if ((boardCells[hit] & 0xf) != 0) {
                        color = boardCells[hit] >> 24 & 0xff;
                    } else {
                        color = boardCells[hit] >> 16 & 0xff;
                    }
                } else {
                    if (dx > 0 && ((shapeCell & 0xff) == 2 || (shapeCell & 0xff) == 32)) {
                        int neighbour = getCell(piece, offset, shapeIndex - 1, shapes);
                        if (hit > 0 && hitCol < 14 && ((neighbour & 0xf) == 4 || (neighbour & 0xf0) == 64 || (neighbour & 0xf0) == 16
                                || (neighbour & 0xf) == 1)) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                    } else if (dx < size - 1 && ((shapeCell & 0xff) == 3 || (shapeCell & 0xff) == 48)) {
                        int neighbour = getCell(piece, offset, shapeIndex + 1, shapes);
                        if (hit > 0 && hitCol > 0 && ((neighbour & 0xf) == 1 || (neighbour & 0xf0) == 16 || (neighbour & 0xf0) == 64
                                || (neighbour & 0xf) == 4)) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                    }
                    color = boardCells[hit] >> 16 & 0xff;
                }
            } else {
                if (dx > 0 && ((shapeCell & 0xff) == 2 || (shapeCell & 0xff) == 32)) {
                    int neighbour = getCell(piece, offset, shapeIndex - 1, shapes);
                    if (hit > 0 && hitCol < 14 && ((neighbour & 0xf) == 4 || (neighbour & 0xf0) == 64 || (neighbour & 0xf0) == 16
                            || (neighbour & 0xf) == 1)) {
                        boardCells[hit] &= ~0xff00;
                        return 0;
                    }
                } else if (dx < size - 1 && ((shapeCell & 0xff) == 3 || (shapeCell & 0xff) == 48)) {
                    int neighbour = getCell(piece, offset, shapeIndex + 1, shapes);
                    if (hit > 0 && hitCol > 0 && ((neighbour & 0xf) == 1 || (neighbour & 0xf0) == 16 || (neighbour & 0xf0) == 64
                            || (neighbour & 0xf) == 4)) {
                        boardCells[hit] &= ~0xff00;
                        return 0;
                    }
                }
                color = boardCells[hit] >> 24 & 0xff;
            }
            // 15 lets the first cell be entered from every side.
            showPoints(clearConnected(hit, color, 15), cellScreenX(hit), cellScreenY(hit));
        }
        return result;
    }

    // Recursively clears the cells of the given colour connected to index and returns the points earned.
    private int clearConnected(int index, int color, int directions) {
        int points = 0;
        if (index >= 0 && index < boardCells.length) {
            // These edge flags stop index-1 and index+1 from wrapping onto the previous or next
            // row of the 14-wide board. Vertical steps need no flag because the range check at the
            // top discards them.
            int leftEdge = index % 14 == 0 ? 1 : 0;
            int rightEdge = (index + 1) % 14 == 0 ? 1 : 0;
            if (isSameColorStone(boardCells[index])) {
                if ((boardCells[index] >> 24 & 0xff) == color) {
                    // The stone is zeroed before recursing so the neighbours' calls can't walk
                    // back into it and recurse without end.
                    boardCells[index] = 0;
                    points = 10 + clearConnected(index + 14, color, 1) + clearConnected(index - 14, color, 2);
                    if (leftEdge == 0) {
                        points += clearConnected(index - 1, color, 4);
                    }
                    if (rightEdge == 0) {
                        points += clearConnected(index + 1, color, 8);
                    }
                }
            } else if ((boardCells[index] & 0xf) != 0 && (boardCells[index] >> 24 & 0xff) == color
                    || (boardCells[index] & 0xf0) != 0 && (boardCells[index] >> 16 & 0xff) == color) {
                // Example: 0x0A0B0021 becomes 0x0B0A0012. The colour bytes and the two nibbles
                // trade places, and the flag byte 0xff00 stays put, so the checks below only ever
                // look at the low nibble and byte 3.
                if ((boardCells[index] >> 16 & 0xff) == color && (boardCells[index] & 0xf0) != 0) {
                    // swap the two halves of the cell so the matching half sits in the high byte
                    boardCells[index] = boardCells[index] & 0xff00 | boardCells[index] << 8 & ~0xffffff | boardCells[index] >> 8 & 0xff0000
                            | boardCells[index] >> 4 & 0xf | boardCells[index] << 4 & 0xf0;
                }
                if ((boardCells[index] >> 24 & 0xff) == color) {
                    points = 5;
                    // Each half joins two sides: 1 joins left and top, 2 left and bottom, 3 bottom
                    // and right, 4 top and right. Coming in through one joined side continues the
                    // walk out of the other.
                    if ((boardCells[index] & 0xf) == 1) {
                        if ((directions & 8) == 8) {
                            // The mask keeps byte 2, the flag byte and the high nibble. It drops
                            // byte 3 and the low nibble, so only the matched half is removed.
                            boardCells[index] &= 0xff00f0;
                            points = 5 + clearConnected(index - 14, color, 2);
                        }
                        if ((directions & 1) == 1) {
                            boardCells[index] &= 0xff00f0;
                            if (leftEdge == 0) {
                                points += clearConnected(index - 1, color, 4);
                            }
                        }
                    } else if ((boardCells[index] & 0xf) == 2) {
                        if ((directions & 2) == 2) {
                            boardCells[index] &= 0xff00f0;
                            if (leftEdge == 0) {
                                points = 5 + clearConnected(index - 1, color, 4);
                            }
                        }
                        if ((directions & 8) == 8) {
                            boardCells[index] &= 0xff00f0;
                            points += clearConnected(index + 14, color, 1);
                        }
                    } else if ((boardCells[index] & 0xf) == 3) {
                        if ((directions & 2) == 2) {
                            boardCells[index] &= 0xff00f0;
                            if (rightEdge == 0) {
                                points = 5 + clearConnected(index + 1, color, 8);
                            }
                        }
                        if ((directions & 4) == 4) {
                            boardCells[index] &= 0xff00f0;
                            points += clearConnected(index + 14, color, 1);
                        }
                    } else if ((boardCells[index] & 0xf) == 4) {
                        if ((directions & 4) == 4) {
                            boardCells[index] &= 0xff00f0;
                            points = 5 + clearConnected(index - 14, color, 2);
                        }
                        if ((directions & 1) == 1) {
                            boardCells[index] &= 0xff00f0;
                            if (rightEdge == 0) {
                                points += clearConnected(index + 1, color, 8);
                            }
                        }
                    }
                }
            }
            return points;
        }
        return 0;
    }

    private static boolean matchesShape(int cell, int shape) {
        // This matches a single half in either nibble with the other nibble empty. Example: shape
        // 2 matches 0x02 or 0x20.
        if ((cell & 0xff) != shape && (cell & 0xff) != shape << 4) {
            return false;
        }
        return true;
    }

    private boolean isSameColorStone(int cell) {
        if ((cell >> 24 & 0xff) == (cell >> 16 & 0xff) && isStoneCell(cell)) {
            return true;
        }
        return false;
    }

    private static void stepFall(int[] piece, int offset) {
        int previousY = piece[offset + 3];
        piece[offset + 3] = piece[offset + 2];
        // Position is kept as current and previous y, so the velocity is their difference.
        // Example: a difference of 1000 gives (180 * 1000 >> 8) - 102 = 601 before limitSpeed.
        piece[offset + 2] += limitSpeed((180 * (piece[offset + 2] - previousY) >> 8) - 102, -4351);
    }

    private static void stopRising(int[] piece, int offset) {
        int delta;
        int correction;
        if ((delta = piece[offset + 2] - piece[offset + 3]) < 0) {
            // Only a negative delta is changed. Moving the previous y by 340/256 of delta flips
            // and shrinks the velocity. Example: delta -768 gives correction -1020 and a new
            // difference of +252.
            correction = delta * 340 >> 8;
        } else {
            correction = 0;
        }
        piece[offset + 3] += correction;
        dropStreak = 0;
    }

    /**
     * Probes a position without moving the piece. All three slots must be restored, and both
     * checks run with push/mark false, so the board is left untouched.
     */
    private boolean collidesAt(int[] piece, int offset, int x, int y, int[] shapes, boolean exact) {
        int oldX = piece[offset + 1];
        int oldY = piece[offset + 2];
        int oldPreviousY = piece[offset + 3];
        piece[offset + 1] = x;
        piece[offset + 2] = y;
        piece[offset + 3] = y;
        boolean outside = exceedsBounds(piece, offset, false, shapes);
        int contacts = collideCells(piece, offset, false, shapes, exact);
        piece[offset + 1] = oldX;
        piece[offset + 2] = oldY;
        piece[offset + 3] = oldPreviousY;
        // A non-short-circuit | still ends with the same result, because neither call has side
        // effects here.
        return outside | contacts != 0;
    }

    private boolean exceedsBounds(int[] piece, int offset, boolean push, int[] shapes) {
        boolean outside = false;
        // 4352 is one 17-pixel cell in 8.8 fixed point, and 60928 is 14 cells. The test uses the
        // filled extent, so empty margins may hang over either edge.
        int left = piece[offset + 1] + getWeightNorth(piece, offset, shapes) * 4352;
        int width = getWeightSouth(piece, offset, shapes) * 4352;
        int overLeft = 0 - left;
        if (0 < overLeft) {
            if (push) {
                piece[offset + 1] += overLeft;
            }
            outside = true;
        } else {
            int overRight = left + width - 60928;
            if (0 < overRight) {
                if (push) {
                    piece[offset + 1] -= overRight;
                }
                outside = true;
            }
        }
        return outside;
    }

    private int collideCells(int[] piece, int offset, boolean mark, int[] shapes, boolean exact) {
        int contacts = 0;
        int rows = getWeightWest(piece, offset, shapes);
        int cols = getWeightSouth(piece, offset, shapes);
        int size = getBoardWidth(piece, offset, shapes);
        // This starts at the bottom filled row and leftmost filled column of the grid. Each row
        // step below rewinds cols and moves up one grid row while y grows by a cell.
        int shapeIndex = getWeightNorth(piece, offset, shapes) + size * (size - getWeightEast(piece, offset, shapes) - 1);
        int y = piece[offset + 2] + (getWeightEast(piece, offset, shapes) * 17 << 8);
        int row = 0;
        while (row < rows) {
            int x = piece[offset + 1] + (getWeightNorth(piece, offset, shapes) * 17 << 8);
            int cellY = y;
            if (!exact) {
                // This snaps y down to its cell boundary, then to half a pixel under the next one.
                // Example: y 10000 gives 8704 + 4352 - 128 = 12928.
                cellY = y + ((y / 17 >> 8) * 4352 - y) + 4352 - 128;
            }
            int col = 0;
            while (col < cols) {
                contacts |= collideWithBoard(getCell(piece, offset, shapeIndex, shapes), x, cellY, mark);
                col++;
                shapeIndex++;
                x += 4352;
            }
            row++;
            shapeIndex -= cols + size;
            y += 4352;
        }
        return contacts;
    }

    /**
     * Grids start 24 ints into the shape record, size*size per rotation, so size must match the
     * stride computeMargins used.
     */
    private int getCell(int[] piece, int offset, int index, int[] shapes) {
        int shapeBase = piece[offset + 7];
        int rotation = piece[offset + 8];
        int size = getBoardWidth(piece, offset, shapes);
        return shapes[shapeBase + 24 + rotation * size * size + index];
    }

    /**
     * An off-grid position overlaps up to a 2x2 block of board cells, so each of them is tested.
     */
    private int collideWithBoard(int cell, int x, int y, boolean mark) {
        int contacts = 0;
        int index = cellIndex(y, x);
        int spansRows = y == decodeX(index) ? 0 : 1;
        int spansCols = x == decodeY(index) ? 0 : 1;
        int current = index;
        int row = 0;
        while (row < 1 + spansRows) {
            int col = 0;
            while (col < 1 + spansCols) {
                if ((cell & 0xff) != 0 && current < boardCells.length) {
                    int hit = 0;
                    if (current < 0 && current >= -14) {
                        // row just above the board collides as a solid stone
                        int result = collideCell(cell, x, y + 4352, 49, decodeY(current), decodeX(current + 14));
                        contacts |= result;
                        if (mark) {
                            // The virtual row above index 0 records its mark on the matching cell
                            // of the first board row.
                            boardCells[current + 14] |= result;
                        }
                    } else if (current >= 0) {
                        int cellX = decodeY(current);
                        int cellY = decodeX(current);
                        // Active-zone cells collide as solid stone 49 even when empty.
                        if (isInActiveZone(current)) {
                            hit = collideCell(cell, x, y, 49, cellX, cellY);
                            contacts |= hit;
                        } else if ((boardCells[current] & 0xff) != 0) {
                            hit = collideCell(cell, x, y, boardCells[current], cellX, cellY);
                            contacts |= hit;
                        }
                        if (mark) {
                            boardCells[current] |= hit;
                        }
                    }
                }
                col++;
                current++;
            }
            row++;
            // The inner loop advanced 1+spansCols, so adding 13-spansCols makes a full row step of
            // 14.
            current += 13 - spansCols;
        }
        return contacts;
    }

    public static boolean isInActiveZone(int index) {
        for (int i = 0; i < enemyTable.length; i += 8) {
            if ((enemyTable[i + 0] & 1) != 0) {
                // Zones are 8-int records. Bit 1 of slot 0 makes a zone active. The zone covers
                // slot5 consecutive indices starting at column slot3 of row slot4-1, and it may
                // run past a row end. Example: 2, 3, 4 covers 30 to 33.
                int start = enemyTable[i + 3] + 14 * enemyTable[i + 4] - 14;
                int length = enemyTable[i + 5];
                if (index >= start && index < start + length) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only active zones without bit 8 can be released. The first one containing index loses bit 1.
     */
    private static boolean releaseZone(int index) {
        boolean released = false;
        for (int i = 0; i < enemyTable.length; i += 8) {
            if ((enemyTable[i + 0] & 1) != 0 && (enemyTable[i + 0] & 8) == 0) {
                int start = enemyTable[i + 3] + 14 * enemyTable[i + 4] - 14;
                int length = enemyTable[i + 5];
                if (index >= start && index < start + length) {
                    enemyTable[i + 0] &= ~1;
                    return true;
                }
            }
        }
        return released;
    }

    private int collideCell(int moving, int x, int y, int other, int otherX, int otherY) {
        int result = 0;
        int dx = x - otherX;
        // 4480 is one cell plus 128, so the horizontal overlap test is half a pixel wider than the
        // vertical one.
        int overlapX = 4480 - abs(dx);
        if (0 < overlapX) {
            int dy = y - otherY;
            int overlapY = 4352 - abs(dy);
            if (0 < overlapY) {
                // Only the axis with the smaller overlap is kept, signed toward moving's side.
                if (overlapX < overlapY) {
                    if (dx < 0) {
                        overlapX *= -1;
                        overlapY = 0;
                    } else {
                        overlapY = 0;
                    }
                } else if (dy < 0) {
                    overlapX = 0;
                    overlapY *= -1;
                } else {
                    overlapX = 0;
                }
                // Stone against stone is always the 0x100 contact. The other cases can also yield
                // 0x200, which resolveContact searches for.
                if (isStoneCell(moving) && isStoneCell(other)) {
                    result = 256;
                } else if (isStoneCell(moving)) {
                    result = stoneAgainstSlope(overlapX, overlapY, other, otherX, otherY, x, y);
                } else if (isStoneCell(other)) {
                    result = slopeAgainstStone(overlapX, overlapY, moving, x, y, otherX, otherY);
                } else {
                    result = slopeAgainstSlope(overlapX, overlapY, moving, x, y, other, otherX, otherY);
                }
            }
        }
        return result;
    }

    /**
     * A stone pairs 1 with 3 or 2 with 4 in its two nibbles.
     */
    static boolean isStoneCell(int cell) {
        if ((cell & 0xff) != 19 && (cell & 0xff) != 49 && (cell & 0xff) != 36 && (cell & 0xff) != 66) {
            return false;
        }
        return true;
    }

    /**
     * The slope direction is taken from the high nibble when it is set, otherwise the low one. It
     * must be 1 to 4 to index directionTable.
     */
    private static int stoneAgainstSlope(int overlapX, int overlapY, int slope, int slopeX, int slopeY, int stoneX, int stoneY) {
        int direction = (slope >> 4 & 0xf) != 0 ? slope >> 4 & 0xf : slope & 0xf;
        int dirX = directionTable[direction - 1 << 1];
        int dirY = directionTable[(direction - 1 << 1) + 1];
        int normalX = dirX * 182;
        int normalY = dirY * 182;
        int distance;
        // 2176 is half a cell. distance is measured from the slope's face toward the stone, and a
        // negative value means they interpenetrate.
        if ((distance = fixedMul(stoneX - dirX * 2176 - slopeX, normalX) + fixedMul(stoneY - dirY * 2176 - slopeY, normalY)) < 0) {
            int pushX = -fixedMul(normalX, -distance);
            int pushY = -fixedMul(normalY, -distance);
            int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
            // An overlap shorter than the push out of the slope gives 0x100, otherwise 0x200.
            if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                return 256;
            }
            return 512;
        }
        return 0;
    }

    private static int slopeAgainstStone(int overlapX, int overlapY, int slope, int slopeX, int slopeY, int stoneX, int stoneY) {
        int direction = (slope >> 4 & 0xf) != 0 ? slope >> 4 & 0xf : slope & 0xf;
        int dirX = directionTable[direction - 1 << 1];
        int dirY = directionTable[(direction - 1 << 1) + 1];
        int normalX = dirX * 182;
        int normalY = dirY * 182;
        int distance;
        if ((distance = fixedMul(stoneX - dirX * 2176 - slopeX, normalX) + fixedMul(stoneY - dirY * 2176 - slopeY, normalY)) < 0) {
            int pushX = -fixedMul(normalX, -distance);
            int pushY = -fixedMul(normalY, -distance);
            int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
            if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                return 256;
            }
            return 512;
        }
        return 0;
    }

    private int slopeAgainstSlope(int overlapX, int overlapY, int first, int firstX, int firstY, int second, int secondX, int secondY) {
        int firstDirection = (first >> 4 & 0xf) != 0 ? first >> 4 & 0xf : first & 0xf;
        int firstDirX = directionTable[firstDirection - 1 << 1];
        int firstDirY = directionTable[(firstDirection - 1 << 1) + 1];
        int firstNormalX = firstDirX * 182;
        int firstNormalY = firstDirY * 182;
        int secondDirection = (second >> 4 & 0xf) != 0 ? second >> 4 & 0xf : second & 0xf;
        int secondDirX = directionTable[secondDirection - 1 << 1];
        int secondDirY = directionTable[(secondDirection - 1 << 1) + 1];
        int secondNormalX = secondDirX * 182;
        int secondNormalY = secondDirY * 182;
        int toSecondX;
        int toSecondY;
        // Opposed slopes are compared centre to centre. Other pairs use a point half a cell along
        // the first slope's direction.
        if (secondDirX == -firstDirX && secondDirY == -firstDirY) {
            toSecondX = secondX - firstX;
            toSecondY = secondY - firstY;
        } else {
            toSecondX = secondX - firstDirX * 2176 - firstX;
            toSecondY = secondY - firstDirY * 2176 - firstY;
        }
        int firstDistance;
        if ((firstDistance = fixedMul(toSecondX, firstNormalX) + fixedMul(toSecondY, firstNormalY)) < 0) {
            int toFirstX;
            int toFirstY;
            if (secondDirX == -firstDirX && secondDirY == -firstDirY) {
                toFirstX = firstX - secondX;
                toFirstY = firstY - secondY;
            } else {
                toFirstX = firstX - secondDirX * 2176 - secondX;
                toFirstY = firstY - secondDirY * 2176 - secondY;
            }
            int secondDistance;
            if ((secondDistance = fixedMul(toFirstX, secondNormalX) + fixedMul(toFirstY, secondNormalY)) < 0) {
                int firstPushX = fixedMul(firstNormalX, -firstDistance);
                int firstPushY = fixedMul(firstNormalY, -firstDistance);
                int secondPushX = fixedMul(secondNormalX, -secondDistance);
                int secondPushY = fixedMul(secondNormalY, -secondDistance);
                int pushX;
                int pushY;
                // Only the squared length of the chosen push is used, so its sign has no effect.
                if (fixedMul(firstPushX, firstPushX) + fixedMul(firstPushY, firstPushY)
                        < fixedMul(secondPushX, secondPushX) + fixedMul(secondPushY, secondPushY)) {
                    pushX = -firstPushX;
                    pushY = -firstPushY;
                } else {
                    pushX = secondPushX;
                    pushY = secondPushY;
                }
                int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
                if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                    return 256;
                }
                return 512;
            }
        }
        return 0;
    }

    // Stores the empty margins and the filled extent of each of the four rotations.
    private void computeMargins(int[] shape, int offset) {
        for (int rotation = 0; rotation < 4; rotation++) {
            int top = findTopMargin(shape, offset, rotation);
            int bottom = findBottomMargin(shape, offset, rotation);
            int left = findLeftMargin(shape, offset, rotation);
            int right = findRightMargin(shape, offset, rotation);
            // Per rotation, four slots hold the left margin, bottom margin, filled width and
            // filled height. An empty grid gives negative extents, so collideCells then checks no
            // cells.
            shape[offset + (rotation << 2) + 8 + 0] = left;
            shape[offset + (rotation << 2) + 8 + 1] = bottom;
            shape[offset + (rotation << 2) + 8 + 2] = shape[offset + 7] - (left + right);
            shape[offset + (rotation << 2) + 8 + 3] = shape[offset + 7] - (top + bottom);
        }
    }

    /**
     * Despite the names, North reads slot 0 (left margin), East slot 1 (bottom margin), South slot
     * 2 (width) and West slot 3 (height).
     */
    private static int getWeightNorth(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 0];
    }

    private static int getWeightEast(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 1];
    }

    private static int getWeightSouth(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 2];
    }

    private static int getWeightWest(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 3];
    }

    private static int findLeftMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int col;
        for (col = 0; col < size; col++) {
            for (int row = 0; row < size; row++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    return col;
                }
            }
        }
        return col;
    }

    private static int findRightMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int col;
        scan:
        for (col = size - 1; col > -1; col--) {
            for (int row = 0; row < size; row++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    break scan;
                }
            }
        }
        // Example: size 4 with column 2 as the last filled column gives 1. An empty grid gives
        // size.
        return size - col - 1;
    }

    private static int findBottomMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int row;
        scan:
        for (row = size - 1; row > -1; row--) {
            for (int col = 0; col < size; col++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    break scan;
                }
            }
        }
        return size - row - 1;
    }

    private static int findTopMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int row;
        for (row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    return row;
                }
            }
        }
        return row;
    }
}
