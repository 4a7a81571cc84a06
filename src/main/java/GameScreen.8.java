import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements PlayerListener,
Runnable,
CommandListener {
    public int viewWidth;
    public int viewHeight;
    int x1;
    int y1;
    long startTime;
    long lastTime;
    long pauseTime;
    public int state;
    protected int subState;
    static final String[] texts;
    public int selection;
    static byte[] resourceData;
    static boolean soundOn;
    static boolean gameOver;
    static boolean paused;
    static int gameMode;
    static int scrollY;
    static int repeatCount;
    static int leftRepeat;
    static int rightRepeat;
    static int dropBoost;
    static int landCounter;
    static int spawnBaseY;
    static int eventIndex;
    static int fallSpeed;
    static int slideTargetX;
    static final char[] NUM_CHARS;
    static int[] spriteMap;
    static final int[] currentPiece;
    static final int[] nextPiece;
    static final int[] tempPiece;
    static final int[] ghostPiece;
    static final int[] rowBuffer;
    public static int[] shapeOffsets;
    static int[] lineFlags;
    static int[] lineTimers;
    static final Image[] images;
    static int[] spriteFrames;
    public static int[] actors;
    public static int[] effects;
    public static int[] gameFlags;
    public static int[] groundLevel;
    public static int[] obstacles;
    public static int[] spriteOffsets;
    public static int[] auxData;
    public static int[] drawQueue;
    static Graphics currentGraphics;
    public static int[] spriteY;
    public static String levelText;
    static byte stage;

    private boolean updatePiece(int[] piece, int base, int[] shapes, boolean silent) {
        int step;
        int stopAtTarget;
        boolean handled = false;
        int dropping = (piece[base + 0] & 8) != 0 ? 1 : 0;
        int startY = piece[base + 2];
        // special is set when the top nibble of the shape's word 3 is 1, since getOwner subtracts
        // one.
        int special = GameScreen.getOwner(piece[base + 7], obstacles) == 0 ? 1 : 0;
        if ((piece[base + 0] & 0x10) != 0 && (piece[base + 0] & 0x60) != 0) {
            // Slide step is the gap between y and target y rounded down to whole pixels (multiples
            // of 256), then held between 256 and 1088, a quarter cell. A drop uses 2176, half a
            // cell. For a gap of 3000 the step is 1088.
            step = abs(piece[base + 2] - piece[base + 3]) & -256;
            if (step > 1088) {
                step = 1088;
            }
            if (step <= 0) {
                step = 256;
            }
            if (dropping != 0) {
                step = 2176;
            }
            // Overshoot clamping is skipped on the first step of a slide, which is marked by
            // 0x400. A step of at most 2176 toward a target one cell (4352) away cannot pass it on
            // that step anyway.
            stopAtTarget = (piece[base + 0] & 0x400) == 0 ? 1 : 0;
            if ((piece[base + 0] & 0x40) != 0) {
                int overshoot = piece[base + 1] + step > slideTargetX ? 1 : 0;
                stopAtTarget &= overshoot;
                if (stopAtTarget != 0) {
                    step = slideTargetX - piece[base + 1];
                }
                piece[base + 1] = piece[base + 1] + step;
            } else if ((piece[base + 0] & 0x20) != 0) {
                int overshoot = piece[base + 1] - step < slideTargetX ? 1 : 0;
                stopAtTarget &= overshoot;
                if (stopAtTarget != 0) {
                    step = piece[base + 1] - slideTargetX;
                }
                piece[base + 1] = piece[base + 1] - step;
            }
            piece[base + 2] = piece[base + 2] - step;
            piece[base + 3] = piece[base + 3] - step;
            // The slide ends when x is clamped onto slideTargetX or when its pixel position equals
            // cellOf(x) * 17. Clearing 0x10, 0x20 and 0x40 then stops further slide steps.
            if (stopAtTarget != 0 || piece[base + 1] >> 8 == GameScreen.cellOf(piece[base + 1]) * 17) {
                alignToRow(piece, base, piece[base + 2]);
                piece[base + 0] = piece[base + 0] & 0xFFFFFF8F;
            }
            // 0x400 is cleared after every slide step, so only the first step is exempt from
            // clamping.
            piece[base + 0] = piece[base + 0] & 0xFFFFFBFF;
        } else {
            if (dropping != 0) {
                piece[base + 2] = piece[base + 2] - 2176;
                piece[base + 3] = piece[base + 3] - 2176;
            } else {
                stepFall(piece, base);
                if (yToScreen(piece[base + 2]) >= 80) {
                    gameFlags[0] = gameFlags[0] | 0x1000;
                }
            }
            // 8704 is two cells and 47872 is eleven. scrollY moves by 34 pixels, two cells of 17
            // pixels.
            if (special != 0 && piece[base + 2] < groundLevel[2] - 8704) {
                spawnBurst(xToScreen(piece[base + 1]) + 17, yToScreen(piece[base + 2]) - 17, pieceColor(piece, base, shapes), -2445744);
                scrollY = scrollY - 34;
                handled = true;
            } else {
                if (piece[base + 2] < groundLevel[2] - 47872) {
                    scrollY = scrollY + 34;
                    handled = true;
                } else {
                    boolean touching = touchesGround(piece, base, true, shapes);
                    int collision = collisionFlags(piece, base, true, shapes, false);
                    // A 0x200 collision ends any slide and snaps the piece to a row. Only this
                    // branch considers new slides and captures.
                    if ((collision & 0x200) != 0) {
                        piece[base + 0] = piece[base + 0] & 0xFFFFFF8F;
                        snapToRow(piece, base);
                        if (piece[base + 2] <= piece[base + 3]) {
                            checkSlide(piece, base, shapes);
                            // When checkSlide picked a direction, 0x10 is added so the next update
                            // moves the piece sideways.
                            if ((piece[base + 0] & 0x60) != 0) {
                                piece[base + 0] = piece[base + 0] | 0x10;
                            } else if (isPathClear(piece, base, collision, shapes)) {
                                int captureColor = findCaptureTarget(piece, base, shapes);
                                if (captureColor != 0) {
                                    if (!silent) {
                                        spawnBurst(xToScreen(piece[base + 1]) + offsetColumns(piece, base, shapes) * 17 + halfOffset(piece, base, shapes) * 8, yToScreen(piece[base + 2]) - offsetRows(piece, base, shapes) * 17, pieceColor(piece, base, shapes), captureColor);
                                    }
                                    handled = true;
                                } else if (!touching && dropping == 0) {
                                    onLanded(piece, base);
                                }
                                // Effect entries are 4 ints wide. Only in game mode 128 is word 3
                                // of each entry cleared, together with spriteFrames[18].
                                for (int k = 0; k < effects.length; k += 4) {
                                    if (gameMode != 128) continue;
                                    spriteFrames[18] = 0;
                                    effects[k + 3] = 0;
                                }
                            } else if (!touching && dropping == 0) {
                                onLanded(piece, base);
                            }
                        } else {
                            // When y is greater than target y, the target is reset to y + 128
                            // (half a pixel) instead of snapping on.
                            piece[base + 3] = piece[base + 2] + 128;
                        }
                    } else if ((collision & 0x100) != 0 || touching) {
                        snapToRow(piece, base);
                        if (piece[base + 2] <= piece[base + 3]) {
                            if (!touching && dropping == 0) {
                                onLanded(piece, base);
                            }
                        } else {
                            piece[base + 3] = piece[base + 2] + 128;
                        }
                    }
                }
            }
        }
        // A piece that moved less than 17 units this update counts as resting. A dropping piece
        // locks on the first such update; otherwise it takes three in a row (landCounter above 2).
        // A sliding piece never locks here.
        if (abs(piece[base + 2] - startY) < 17) {
            landCounter = landCounter + 1;
            if (dropping != 0 && (piece[base + 0] & 0x10) == 0 || dropping == 0 && (piece[base + 0] & 0x10) == 0 && landCounter > 2) {
                int screenX = xToScreen(piece[base + 1]) + offsetColumns(piece, base, shapes) * 17 + halfOffset(piece, base, shapes) * 8;
                int screenY = yToScreen(piece[base + 2]) - offsetRows(piece, base, shapes) * 17;
                if (!silent) {
                    addEffect(5, screenX, screenY - 32);
                }
                if (special != 0) {
                    spawnBurst(screenX, screenY - 17, pieceColor(piece, base, shapes), -2445744);
                    if (piece[base + 2] < groundLevel[2]) {
                        scrollY = scrollY - 34;
                    }
                    handled = true;
                }
                if (!handled) {
                    lockPiece(piece, base, shapes);
                    handled = true;
                    // actors standing close to the landed piece are pushed away from it
                    for (int k = 0; k < actors.length; k += 22) {
                        if ((actors[k + 0] & 1) == 0) continue;
                        int actorType = GameDirector.typeOf(actors, k);
                        // Actor entries are 22 ints wide and bit 1 marks them active. Only actors
                        // within 30720 units (120 pixels) horizontally and 17408 (four cells)
                        // vertically are affected.
                        if (abs(actors[k + 1] - piece[base + 1]) >= 30720 || abs(actors[k + 2] - piece[base + 2]) >= 17408) continue;
                        // Type 0 actors lose their 0x1b000 bits and get 0x10000 when left of the
                        // piece or 0x8000 when right of it. An actor at exactly the piece's x is
                        // untouched.
                        if (actorType == 0) {
                            if (actors[k + 1] < piece[base + 1]) {
                                actors[k + 0] = actors[k + 0] & ~0x1b000;
                                actors[k + 0] = actors[k + 0] | 0x10000;
                            } else if (actors[k + 1] > piece[base + 1]) {
                                actors[k + 0] = actors[k + 0] & ~0x1b000;
                                actors[k + 0] = actors[k + 0] | 0x8000;
                            }
                        } else if (actorType != 28 && actorType != 24 && actorType != 22) {
                            if ((actorType == 29 || actorType == 25 || actorType == 23) && piece[base + 1] < actors[k + 1]) {
                                actors[k + 0] = actors[k + 0] | 0x4000;
                                actors[k + 0] = actors[k + 0] | 0x1000;
                            }
                        } else if (piece[base + 1] > actors[k + 1]) {
                            actors[k + 0] = actors[k + 0] | 0x4000;
                            actors[k + 0] = actors[k + 0] | 0x2000;
                        }
                    }
                }
            }
        } else {
            // Any real movement restarts the resting count.
            landCounter = 0;
        }
        return handled;
    }

    private static boolean isSliding(int[] piece, int base) {
        if ((piece[base + 0] & 0x10) == 0) return false;
        return true;
    }

    private void handleInput(long held, long pressed) {
        if ((GameScreen.currentPiece[0] & 1) == 0) return;
        if ((held & 65552) != 0) {
            // Auto-repeat: the counter drops once per update while the key is held, and a move
            // happens only below zero. A fresh press moves at once (0 to -1). After a move the
            // counter restarts at 4, so a held key moves every fifth update. Releasing the key
            // resets it to 0.
            leftRepeat = leftRepeat - 1;
            // The target is the cell boundary one cell (4352 units) to the left, so a piece off
            // the grid is snapped onto it.
            int targetX = GameScreen.cellOf(GameScreen.currentPiece[1] - 4352) * 17 << 8;
            // The move is tested at the target cell, one pixel left of the current x and one pixel
            // right of the target. Partial overlaps at either edge therefore also block it.
            boolean blocked = collides(GameScreen.currentPiece, 0, targetX, GameScreen.currentPiece[2], obstacles, true) | collides(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] - 256, GameScreen.currentPiece[2], obstacles, true) | collides(GameScreen.currentPiece, 0, targetX + 256, GameScreen.currentPiece[2], obstacles, true);
            boolean blockedBelow = true;
            int rowY = GameScreen.rowTop(toRowIndex(GameScreen.currentPiece[3]));
            // When y is below this row top and target y is above it, the move is also tried at the
            // row top. If it fits there, y and target y are shifted onto that row.
            if (GameScreen.currentPiece[3] > rowY && GameScreen.currentPiece[2] < rowY) {
                blockedBelow = collides(GameScreen.currentPiece, 0, targetX, rowY, obstacles, true) | collides(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] - 256, rowY, obstacles, true) | collides(GameScreen.currentPiece, 0, targetX + 256, rowY, obstacles, true);
            }
            if ((!blocked || !blockedBelow) && leftRepeat < 0) {
                GameScreen.currentPiece[1] = targetX;
                if (!blockedBelow) {
                    int shift = rowY - GameScreen.currentPiece[2];
                    GameScreen.currentPiece[2] = GameScreen.currentPiece[2] + shift;
                    GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + shift;
                }
                leftRepeat = 4;
                rightRepeat = 0;
                // Clearing 0x10, 0x20 and 0x40 cancels any slide in progress.
                GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
            }
        } else {
            leftRepeat = 0;
        }
        if ((held & 131136) != 0) {
            rightRepeat = rightRepeat - 1;
            int targetX = GameScreen.cellOf(GameScreen.currentPiece[1] + 4352) * 17 << 8;
            boolean blocked = collides(GameScreen.currentPiece, 0, targetX, GameScreen.currentPiece[2], obstacles, true) | collides(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] + 256, GameScreen.currentPiece[2], obstacles, true) | collides(GameScreen.currentPiece, 0, targetX - 256, GameScreen.currentPiece[2], obstacles, true);
            boolean blockedBelow = true;
            int rowY = GameScreen.rowTop(toRowIndex(GameScreen.currentPiece[3]));
            if (GameScreen.currentPiece[3] > rowY && GameScreen.currentPiece[2] < rowY) {
                blockedBelow = collides(GameScreen.currentPiece, 0, targetX, rowY, obstacles, true) | collides(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] + 256, rowY, obstacles, true) | collides(GameScreen.currentPiece, 0, targetX - 256, rowY, obstacles, true);
            }
            if ((!blocked || !blockedBelow) && rightRepeat < 0) {
                GameScreen.currentPiece[1] = targetX;
                if (!blockedBelow) {
                    int shift = rowY - GameScreen.currentPiece[2];
                    GameScreen.currentPiece[2] = GameScreen.currentPiece[2] + shift;
                    GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + shift;
                }
                rightRepeat = 4;
                leftRepeat = 0;
                GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
            }
        } else {
            rightRepeat = 0;
        }
        // Rotation needs a new press, no slide in progress and a shape whose word 3 top byte is
        // 0xFF. setupPiece leaves rotation unset for other shapes.
        if ((pressed & 1310756) != 0 && !isSliding(currentPiece, 0) && !isVisible(currentPiece[7], obstacles)) {
            // Rotation is tried on a 9-int copy, so a rejected turn leaves the current piece
            // untouched.
            System.arraycopy(GameScreen.currentPiece, 0, GameScreen.tempPiece, 0, 9);
            int oldRotation = GameScreen.tempPiece[8];
            GameScreen.tempPiece[8] = GameScreen.tempPiece[8] + 1 & 3;
            int pivotX = obstacles[GameScreen.tempPiece[7] + 5];
            int pivotY = obstacles[GameScreen.tempPiece[7] + 6];
            if (pivotX != -1) {
                // keep the pivot cell in place while rotating
                int size = lookupFrame(GameScreen.tempPiece, 0, obstacles);
                // The pivot is first turned by the old rotation to find where it sits now, then
                // turned one more quarter. With size 3 and pivot (0, 0) at rotation 0, it moves to
                // (2, 0), giving shiftX of -2 cells = -8704.
                GameScreen.rotateOffset(pivotX, pivotY, oldRotation, size);
                int fromX = spriteY[0];
                int fromY = spriteY[1];
                GameScreen.rotateOffset(fromX, fromY, 1, size);
                int toX = spriteY[0];
                int toY = spriteY[1];
                int shiftX = (fromX - toX) * 17 << 8;
                int shiftY = -((fromY - toY) * 17 << 8);
                GameScreen.tempPiece[1] = GameScreen.tempPiece[1] + shiftX;
                GameScreen.tempPiece[2] = GameScreen.tempPiece[2] + shiftY;
                GameScreen.tempPiece[3] = GameScreen.tempPiece[3] + shiftY;
            }
            byte accepted = 1;
            touchesGround(GameScreen.tempPiece, 0, true, obstacles);
            if (collides(GameScreen.tempPiece, 0, GameScreen.tempPiece[1], GameScreen.tempPiece[2], obstacles, false)) {
                accepted = 0;
            }
            if (accepted != 0) {
                System.arraycopy(GameScreen.tempPiece, 0, GameScreen.currentPiece, 0, 9);
            }
            leftRepeat = 0;
            rightRepeat = 0;
            // The repeat counters and slide bits are reset even when the turn is rejected.
            GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
        }
        // Falling is not advanced during a slide or while target y is not greater than y.
        if (isSliding(currentPiece, 0)) return;
        if (GameScreen.currentPiece[3] <= GameScreen.currentPiece[2]) return;
        if ((held & 524544) != 0) {
            if (dropBoost < 4) {
                dropBoost = dropBoost + 1;
            }
            // Soft drop ramps up: with dropBoost 1 to 4, the target advances 544, 725, 1088 and
            // then 2176 units per update.
            GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + (2176 / (4 - dropBoost + 1));
        } else {
            GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + (GameScreen.fallSpeed * 54);
        }
        // dropBoost resets only after the key is released and the early returns above are passed.
        // It therefore survives a slide.
        if ((held & 524544) != 0) return;
        dropBoost = 0;
    }

    /**
     * Turns (x, y) one quarter at a time to (size - 1 - y, x) within a size by size frame. Zero or
     * negative turns return the point unchanged. The result goes into the shared spriteY and must
     * be read before the next call.
     */
    private static int[] rotateOffset(int x, int y, int turns, int size) {
        int rotatedX = 0;
        int rotatedY = 0;
        int turn = 0;
        while (turn < turns) {
            rotatedX = size - 1 - y;
            rotatedY = x;
            x = rotatedX;
            y = rotatedY;
            ++turn;
        }
        spriteY[0] = x;
        spriteY[1] = y;
        return spriteY;
    }

    /**
     * Clears bits 8 to 15 of every board cell. The low byte compared by checkSlide and
     * isCompatible is kept, and so are the upper 16 bits.
     */
    private static void clearBoardMarks() {
        int i = 0;
        while (i < GameScreen.spriteMap.length) {
            GameScreen.spriteMap[i] = GameScreen.spriteMap[i] & 0xFFFF00FF;
            ++i;
        }
    }

    /**
     * A piece spawns only when none is active, the game is neither over nor paused, gameFlags bit
     * 0x80 is clear, and at least one shape exists. In game mode 32 it also waits for the
     * 0x40000000 bit of the current drawQueue event.
     */
    private void spawnPiece() {
        if ((GameScreen.currentPiece[0] & 1) != 0) return;
        if (GameScreen.gameOver) return;
        if (GameScreen.paused) return;
        if (GameScreen.gameMode == 32) {
            if ((GameScreen.drawQueue[eventIndex + 0] & 0x40000000) == 0) return;
        }
        if ((GameScreen.gameFlags[0] & 0x80) != 0) return;
        if (countEntries() == 0) return;
        // Before the first spawn nothing is queued, so a piece is chosen directly.
        if ((GameScreen.nextPiece[0] & 1) == 0) {
            chooseNextPiece(GameScreen.currentPiece);
        } else {
            System.arraycopy(GameScreen.nextPiece, 0, GameScreen.currentPiece, 0, 9);
        }
        GameScreen.gameFlags[0] = GameScreen.gameFlags[0] & 0xFFFFEFFF;
        int size = lookupFrame(GameScreen.currentPiece, 0, obstacles);
        // The spawn is 320 pixels (81920 units) above spawnBaseY. Target y is set equal to y, so
        // no fall is pending.
        GameScreen.currentPiece[2] = GameScreen.spawnBaseY + 81920;
        // Centres the frame on the 14-column board: size 4 gives column (14 - 4) >> 1 = 5, which
        // is x = 21760.
        GameScreen.currentPiece[1] = (14 - size >> 1) * 17 * 256;
        GameScreen.currentPiece[3] = GameScreen.currentPiece[2];
        GameScreen.clearBoardMarks();
        // A piece that does not fit at spawn sets gameFlags bits 0x2 and 0x4 and removes both the
        // current and the ghost piece.
        if (collides(GameScreen.currentPiece, 0, GameScreen.currentPiece[1], GameScreen.currentPiece[2], obstacles, false)) {
            GameScreen.gameFlags[0] = GameScreen.gameFlags[0] | 6;
            clearPiece(GameScreen.currentPiece);
            clearPiece(GameScreen.ghostPiece);
            return;
        }
        // While repeatCount is positive, the queued piece is rebuilt with the same id and
        // rotation, so the same piece comes again.
        if (GameScreen.repeatCount > 0) {
            setupPiece(GameScreen.nextPiece, GameScreen.nextPiece[6] & 65535, GameScreen.nextPiece[8]);
            GameScreen.repeatCount = GameScreen.repeatCount - 1;
            return;
        }
        chooseNextPiece(GameScreen.nextPiece);
    }

    private void chooseNextPiece(int[] piece) {
        int pieceId = -1;
        int rotation = 0;
        if (auxData != null && auxData.length != 0) {
            // scripted sequences take precedence over random choice
            for (int i = 0; i < auxData.length; i += entryLength(131072, auxData, i)) {
                if ((auxData[i + 0] & 1) == 0) continue;
                int position = auxData[i + 1];
                int count = auxData[i + 2];
                if (position < count) {
                    int entry = auxData[i + 3 + (position << 1)];
                    rotation = auxData[i + 3 + (position << 1) + 1];
                    pieceId = entry & 65535;
                    auxData[i + 1] = auxData[i + 1] + 1;
                    // After the last pair the entry deactivates and rewinds, so later calls move
                    // on to later entries or the random choice.
                    if (auxData[i + 1] >= count) {
                        auxData[i + 0] &= 0xFFFFFFFE;
                        auxData[i + 1] = 0;
                    }
                }
                break;
            }
        }
        if (pieceId == -1) {
            if (spriteOffsets != null && spriteOffsets.length != 0) {
                // weighted choice: pairs of (piece id, weight in percent)
                int roll = Tools.random(100);
                // spriteOffsets[1] holds the pair count; the pairs start at index 2.
                int entries = spriteOffsets[1];
                int chosen = 0;
                int total = 0;
                for (int i = 0; i < entries; ++i) {
                    int weight = spriteOffsets[2 + (i << 1) + 1];
                    // Both bounds are inclusive, so a roll equal to a boundary goes to the earlier
                    // entry. Weights 30 and 70 map rolls 0 to 30 to the first entry and 31 upward
                    // to the second. A roll that matches nothing picks entry 0.
                    if (roll >= total && roll <= total + weight) {
                        chosen = i;
                        break;
                    }
                    total += weight;
                }
                pieceId = spriteOffsets[2 + (chosen << 1)] & 65535;
            } else {
                int entryCount = countEntries();
                pieceId = Tools.random(entryCount);
            }
            // Rotation is random only for pieces that are not scripted.
            rotation = Tools.random(4);
        }
        setupPiece(piece, pieceId, rotation);
    }

    private void setupPiece(int[] piece, int pieceId, int rotation) {
        int shape = shapeOffsets[pieceId];
        clearPiece(piece);
        piece[0] = piece[0] | 1;
        // The id sits in the low 16 bits above a 786432 base, which spawnPiece reads back with &
        // 65535.
        piece[6] = 786432 + pieceId;
        piece[7] = shape;
        if (isVisible(shape, obstacles)) {
            return;
        }
        piece[8] = rotation;
    }

    private static boolean isVisible(int shape, int[] shapes) {
        // True unless the top byte of the shape's word 3 is 0xFF.
        if ((shapes[shape + 3] & 0xFF000000) == -16777216) return false;
        return true;
    }

    private static int getOwner(int shape, int[] shapes) {
        // Top nibble minus one, so a zero nibble gives -1 and a nibble of 1 gives 0.
        return (shapes[shape + 3] >> 28 & 0xF) - 1;
    }

    private static int countEntries() {
        int count = 0;
        int offset = 0;
        // obstacles is a packed run of entries, each 24 header ints plus size * size * 4 cell
        // ints, with size at offset 7. Size 3 takes 60 ints. The walk stops once offset reaches or
        // passes the end.
        while (offset < GameScreen.obstacles.length) {
            int size = GameScreen.obstacles[offset + 7];
            offset += 24 + size * size * 4;
            ++count;
        }
        return count;
    }

    /**
     * Walks the same layout to the start of the given entry; index 0 gives 0.
     */
    private static int entryOffset(int index) {
        int offset = 0;
        int i = 0;
        while (i < index) {
            int size = GameScreen.obstacles[offset + 7];
            offset += 24 + size * size * 4;
            ++i;
        }
        return offset;
    }

    /**
     * Rounds y down to a cell boundary and moves target y by the same shift. Integer division
     * truncates toward zero, so negative y is offset by one cell first: -100 gives -4352 and 5000
     * gives 4352.
     */
    private static void alignToRow(int[] piece, int base, int y) {
        int rowY;
        if (y < 0) {
            rowY = (y + 4352 >> 8) / 17 * 4352 - 4352;
        } else {
            rowY = (y >> 8) / 17 * 4352;
        }
        int shift = rowY - piece[base + 2];
        piece[base + 2] = piece[base + 2] + shift;
        piece[base + 3] = piece[base + 3] + shift;
    }

    private static void snapToRow(int[] piece, int base) {
        // Dividing by 17 and then shifting by 8 gives whole cells truncated toward zero: 5000
        // gives cell 1, a shift of -648.
        int shift = (piece[base + 2] / 17 >> 8) * 4352 - piece[base + 2];
        // When y is not above target y, the piece goes to the next boundary instead, so 5000
        // becomes 8704. Values from -16 to 0 end at the cell-0 boundary.
        if (piece[base + 2] <= piece[base + 3] && (piece[base + 2] > 0 || piece[base + 2] <= -17)) {
            shift += 4352;
        }
        piece[base + 2] = piece[base + 2] + shift;
        piece[base + 3] = piece[base + 3] + shift;
    }

    /**
     * A slide toward a side is allowed when the piece fits one cell over and one cell down there,
     * and also at the half-cell point on the way. Right is refused if any overlapping cell pairs
     * board 4 with piece 2 in either nibble. Left is refused if board 1 meets piece 3.
     */
    private void checkSlide(int[] piece, int base, int[] shapes) {
        int size = lookupFrame(piece, base, shapes);
        // Frame row r maps to board index topIndex - r * 14, so row size - 1 lands on baseIndex.
        int topIndex = baseIndex(piece, base) + (size - 1) * 14;
        boolean slideLeft = false;
        boolean slideRight = false;
        if (!collides(piece, base, piece[base + 1] + 4352, piece[base + 2] - 4352, shapes, true) && !collides(piece, base, piece[base + 1] + 2176, piece[base + 2] - 2176, shapes, true)) {
            slideRight = true;
            block0:
            for (int row = size - 1; row >= 0; --row) {
                for (int col = 0; col < size; ++col) {
                    int boardIndex = topIndex - row * 14 + col;
                    int cellIndex;
                    int cell;
                    if ((cellIndex = col + row * size) < 0 || boardIndex < 0 || (cell = getCell(piece, base, cellIndex, shapes)) == 0) continue;
                    int boardLow = spriteMap[boardIndex] & 0xF;
                    int boardHigh = spriteMap[boardIndex] >> 4 & 0xF;
                    int cellLow = cell & 0xF;
                    int cellHigh = cell >> 4 & 0xF;
                    if (boardLow == 0 && boardHigh == 0 || cellLow == 0 && cellHigh == 0) continue;
                    if (boardLow == 4 && boardHigh == 0 && cellLow == 2 && cellHigh == 0 || boardLow == 4 && boardHigh == 0 && cellLow == 0 && cellHigh == 2 || boardLow == 0 && boardHigh == 4 && cellLow == 2 && cellHigh == 0 || boardLow == 0 && boardHigh == 4 && cellLow == 0 && cellHigh == 2) {
                        slideRight = false;
                        break block0;
                    }
                }
            }
        }
        if (!collides(piece, base, piece[base + 1] - 4352, piece[base + 2] - 4352, shapes, true) && !collides(piece, base, piece[base + 1] - 2176, piece[base + 2] - 2176, shapes, true)) {
            slideLeft = true;
            block2:
            for (int row = size - 1; row >= 0; --row) {
                for (int col = 0; col < size; ++col) {
                    int boardIndex = topIndex - row * 14 + col;
                    int cellIndex;
                    int cell;
                    if ((cellIndex = row * size + col) < 0 || boardIndex < 0 || (cell = getCell(piece, base, cellIndex, shapes)) == 0) continue;
                    int boardLow = spriteMap[boardIndex] & 0xF;
                    int boardHigh = spriteMap[boardIndex] >> 4 & 0xF;
                    int cellLow = cell & 0xF;
                    int cellHigh = cell >> 4 & 0xF;
                    if (boardLow == 0 && boardHigh == 0 || cellLow == 0 && cellHigh == 0) continue;
                    if (boardLow == 1 && boardHigh == 0 && cellLow == 3 && cellHigh == 0 || boardLow == 1 && boardHigh == 0 && cellLow == 0 && cellHigh == 3 || boardLow == 0 && boardHigh == 1 && cellLow == 3 && cellHigh == 0 || boardLow == 0 && boardHigh == 1 && cellLow == 0 && cellHigh == 3) {
                        slideLeft = false;
                        break block2;
                    }
                }
            }
        }
        // 0x20 = slide left, 0x40 = slide right, 0x400 = first step of the slide
        int slideFlags = 0;
        if (slideLeft) {
            slideFlags = 1056;
            slideTargetX = piece[base + 1] - 4352;
        }
        // When both sides are open, right wins because it overwrites the flags and the target.
        if (slideRight) {
            slideFlags = 1088;
            slideTargetX = piece[base + 1] + 4352;
        }
        piece[base + 0] = piece[base + 0] | slideFlags;
    }

    /**
     * A 0x100 collision or a matching pair from hasOverlap returns false, which skips the capture
     * check.
     */
    private boolean isPathClear(int[] piece, int base, int collision, int[] shapes) {
        if ((collision & 0x100) != 0) {
            return false;
        }
        if (hasOverlap(piece, base, shapes)) return false;
        return true;
    }

    private boolean hasOverlap(int[] piece, int base, int[] shapes) {
        int size = lookupFrame(piece, base, shapes);
        int topIndex = baseIndex(piece, base) + (size - 1) * 14;
        boolean overlap = false;
        for (int row = size - 1; row >= 0; --row) {
            for (int col = 0; col < size; ++col) {
                int boardIndex = topIndex - row * 14 + col;
                int cellIndex = col + row * size;
                if (cellIndex < 0 || boardIndex < 0) continue;
                int cell = getCell(piece, base, cellIndex, shapes);
                if ((spriteMap[boardIndex] & 0xFF) == 0 || (cell & 0xFF) == 0) continue;
                overlap = isCompatible(spriteMap[boardIndex], cell);
            }
        }
        return overlap;
    }

    /**
     * True when each value has one nibble set and the other zero, and the set values pair 1 with 3
     * or 2 with 4 in either order.
     */
    private static boolean isCompatible(int boardCell, int pieceCell) {
        int boardLow = boardCell & 0xF;
        int boardHigh = boardCell >> 4 & 0xF;
        int cellLow = pieceCell & 0xF;
        int cellHigh = pieceCell >> 4 & 0xF;
        boolean matches;
        if (boardLow == 1 && boardHigh == 0 && cellLow == 3 && cellHigh == 0 || boardLow == 1 && boardHigh == 0 && cellLow == 0 && cellHigh == 3
                || boardLow == 0 && boardHigh == 1 && cellLow == 3 && cellHigh == 0 || boardLow == 0 && boardHigh == 1 && cellLow == 0 && cellHigh == 3
                || boardLow == 2 && boardHigh == 0 && cellLow == 4 && cellHigh == 0 || boardLow == 2 && boardHigh == 0 && cellLow == 0 && cellHigh == 4
                || boardLow == 0 && boardHigh == 2 && cellLow == 4 && cellHigh == 0 || boardLow == 0 && boardHigh == 2 && cellLow == 0 && cellHigh == 4
                || boardLow == 3 && boardHigh == 0 && cellLow == 1 && cellHigh == 0 || boardLow == 3 && boardHigh == 0 && cellLow == 0 && cellHigh == 1
                || boardLow == 0 && boardHigh == 3 && cellLow == 1 && cellHigh == 0 || boardLow == 0 && boardHigh == 3 && cellLow == 0 && cellHigh == 1
                || boardLow == 4 && boardHigh == 0 && cellLow == 2 && cellHigh == 0 || boardLow == 4 && boardHigh == 0 && cellLow == 0 && cellHigh == 2
                || boardLow == 0 && boardHigh == 4 && cellLow == 2 && cellHigh == 0 || boardLow == 0 && boardHigh == 4 && cellLow == 0 && cellHigh == 2) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }
}
