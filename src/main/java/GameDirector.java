/**
 * The actors: the walkers that the player's pieces lead to the blocks. GameScreen hands it its
 * lists and calls it every tick.
 *
 * An actor is a 22-int record: [0] flags (1 live, 4 unit, 8 saved, 0x400 in the air, 0x8000 and
 * 0x10000 a piece locked near it), [1] x, [2] y, [4] look, [5] (colour variant + 1) << 8, [6] the
 * action running (0 none), [7] ms since it started, [8] the look the action hides, [16]-[19] the
 * flight set by knockAway. A walker at cell n stands at x = wrapColumn(n), y = columnToPixel(n):
 * between cells n - 1 and n, the cells that hold it, and it is drawn on top of them. Its route,
 * routes[record], lists the cells it walks to, ended by -1.
 */
public final class GameDirector {
    static GameScreen screen;
    static int[] walkers;
    static int[] blockList;
    static int[] flagBits;
    static int[] liquid;
    static int[] chestList;
    static int[] boardCells;
    static int[][] routes;

    // One cell is 17 pixels of 256 units; a walker steps 218 units a tick, about a cell a second.
    private static final int CELL = 4352;
    private static final int SPEED = 218;
    // 194 holds the frame images, 195 the image lengths and the animations.
    private static int[] anim;

    static void init() {
        anim = GameData.loadInts(195);
        byte[] frames = GameData.readBytes(194);
        screen.initImages(anim[0]);
        for (int i = 0, off = 0; i < anim[0]; off += anim[1 + i++]) {
            GameScreen.loadImage(i, frames, off, anim[1 + i]);
            screen.advanceTick();
        }
    }

    /** Moves the live walkers one tick, then ends the level when enough are saved or too many lost. */
    static void update(long elapsed) {
        int[] a = walkers;
        // The results count the units (flag 4).
        flagBits[9] = 0;
        for (int o = 0; o < a.length; o += 22) {
            updateEntity(elapsed, a, o);
            flagBits[9] += a[o] >> 2 & 1;
            // A piece that locked near a standing walker pushes it away.
            boolean pushed = (a[o] & 0x18000) != 0;
            a[o] &= ~0x18000;
            // Saved walkers stay where they are.
            if ((a[o] & 9) != 1) {
                continue;
            }
            int[] route = routes[o / 22];
            if ((a[o] & 0x400) != 0) {
                fly(a, o, route);
                continue;
            }
            if (drowned(a[o + 2])) {
                lose(a, o, route);
                continue;
            }
            if (pushed) {
                GameScreen.knockAway(a, o);
                clear(route);
                continue;
            }
            if (a[o + 1] % CELL == 0 && (a[o + 2] - GameScreen.mapTick) % CELL == 0) {
                int n = GameScreen.cellIndexOf(a[o + 2], a[o + 1]);
                if (!holds(n, a[o + 2])) {
                    fall(a, o, route);
                    continue;
                }
                if (atBlock(n)) {
                    a[o] |= 8;
                    a[o + 4] = 20;
                    a[o + 5] = 1 << 8;
                    GameScreen.bonusCounter++;
                    continue;
                }
                int slot = screen.findPowerUpSlot(n, true);
                if (slot >= 0) {
                    screen.collectPowerUp(slot);
                }
                // The chest it reaches opens where it stands and is never hit again.
                slot = screen.findChestSlot(n, true);
                if (slot >= 0) {
                    chestList[slot] |= 0x38;
                    chestList[slot + 13] = chestList[slot + 1];
                    chestList[slot + 14] = chestList[slot + 2];
                }
                screen.steerToward(o, false);
            } else if (route[0] < 0) {
                // Between cells with nowhere to go, as a walker just spawned above the view.
                fall(a, o, route);
                continue;
            }
            if (route[0] >= 0) {
                a[o + 1] += step(GameScreen.wrapColumn(route[0]) - a[o + 1]);
                a[o + 2] += step(GameScreen.columnToPixel(route[0]) - a[o + 2]);
            }
        }
        checkEnd(a);
    }

    private static int step(int d) {
        return d > SPEED ? SPEED : d < -SPEED ? -SPEED : d;
    }

    private static void clear(int[] route) {
        for (int i = 0; i < route.length; i++) {
            route[i] = -1;
        }
    }

    /** Below the floor, or cell n or n - 1 is taken by a piece or a ledge. */
    private static boolean holds(int n, int y) {
        return y < GameScreen.mapTick || solid(n) || n % 14 != 0 && solid(n - 1);
    }

    /** Held at y, x by the cells under it, with the cells it stands in, the row above them, free. */
    private static boolean standsAt(int y, int x) {
        int n = GameScreen.cellIndexOf(y, x);
        return holds(n, y) && !solid(n + 14) && (n % 14 == 0 || !solid(n + 13));
    }

    private static boolean solid(int cell) {
        return !isWall(cell) && boardCells[cell] != 0 || GameScreen.isInActiveZone(cell);
    }

    private static boolean atBlock(int n) {
        for (int i = 0; i < blockList.length; i += 4) {
            if ((blockList[i] & 1) != 0 && GameScreen.cellIndexOf(blockList[i + 2], blockList[i + 1]) == n) {
                return true;
            }
        }
        return false;
    }

    /** The liquid is over the cells a walker at y stands on, as isWalkable tests a cell. */
    private static boolean drowned(int y) {
        return liquid.length != 0 && y + CELL < liquid[2];
    }

    private static void fall(int[] a, int o, int[] route) {
        a[o] |= 0x400;
        a[o + 16] = a[o + 2];
        a[o + 17] = -64;
        a[o + 18] = 0;
        a[o + 19] = 0;
        clear(route);
    }

    /** One tick of flight; coming down through the bottom of a row where it stands, it lands there. */
    private static void fly(int[] a, int o, int[] route) {
        a[o + 1] += a[o + 18];
        if (a[o + 1] < 0 || a[o + 1] > 13 * CELL) {
            a[o + 1] = a[o + 1] < 0 ? 0 : 13 * CELL;
            a[o + 18] = 0;
        }
        int vy = a[o + 19];
        int y = a[o + 2] < GameScreen.mapTick ? GameScreen.mapTick - CELL
                : a[o + 2] - (a[o + 2] - GameScreen.mapTick) % CELL;
        a[o + 2] += vy;
        a[o + 19] = Math.max(vy + a[o + 17], 1 - CELL);
        if (drowned(a[o + 2])) {
            lose(a, o, route);
            return;
        }
        int x = (a[o + 1] + CELL / 2) / CELL * CELL;
        if (vy > 0 || a[o + 2] > y) {
            return;
        }
        // Held at the nearest edge but with its cells taken, as beside a column, it tries the edge
        // on its other side; where it cannot stand, it falls on.
        if (holds(GameScreen.cellIndexOf(y, x), y) && !standsAt(y, x)) {
            x += x > a[o + 1] ? -CELL : CELL;
        }
        if (x > 13 * CELL || !standsAt(y, x)) {
            return;
        }
        a[o + 1] = x;
        a[o + 2] = y;
        a[o] &= ~0x400;
        if (a[o + 6] == 15) {
            setEntityState(a, o, 0);
        }
    }

    private static void lose(int[] a, int o, int[] route) {
        a[o] &= ~0x401;
        for (int k = 6; k < 22; k++) {
            a[o + k] = 0;
        }
        clear(route);
    }

    /**
     * An endless run ends (0x02, outcome 1072) once the liquid line is at or above the piece spawn
     * height, baseY + 81920. Otherwise, not in endless mode, nor once the level is over: won (0x20)
     * when flagBits[8] walkers, or all when it is 0, are saved; lost (0x08) when too few are left
     * for that.
     */
    private static void checkEnd(int[] a) {
        if ((flagBits[0] & 0x802) == 0x800 && liquid[2] >= GameScreen.baseY + 81920) {
            flagBits[0] |= 0x02;
        }
        if ((flagBits[0] & 0x802) != 0 || a.length == 0) {
            return;
        }
        int records = a.length / 22;
        int saved = 0;
        int gone = 0;
        for (int o = 0; o < a.length; o += 22) {
            if ((a[o] & 8) != 0) {
                saved++;
            } else if ((a[o] & 1) == 0) {
                gone++;
            }
        }
        int need = flagBits[8] != 0 ? flagBits[8] : records;
        if (saved >= need) {
            flagBits[0] |= 0x22;
        } else if (records - gone < need) {
            flagBits[0] |= 0x0A;
        }
    }

    /** Advances the action clock; a timed action ends after its frames. */
    static void updateEntity(long elapsed, int[] list, int off) {
        list[off + 7] += (int) elapsed;
        int state = list[off + 6];
        if (state != 0 && state != 15) {
            int p = find(state);
            if (list[off + 7] >= anim[p + 1] * anim[p + 2]) {
                setEntityState(list, off, 0);
            }
        }
    }

    static int getEntityState(int[] list, int off) {
        return list[off + 6];
    }

    /** Starts action state (shown as that look), or with 0 ends it and brings the look back. */
    static void setEntityState(int[] list, int off, int state) {
        if (state == 0) {
            // A look written meanwhile (results, codes) is kept.
            if (list[off + 6] != 0 && list[off + 4] == list[off + 6]) {
                list[off + 4] = list[off + 8];
            }
        } else {
            if (list[off + 6] == 0 || list[off + 4] != list[off + 6]) {
                list[off + 8] = list[off + 4];
            }
            list[off + 4] = state;
        }
        list[off + 6] = state;
        list[off + 7] = 0;
    }

    static int typeOf(int[] list, int off) {
        return getEntityState(list, off);
    }

    /** The cells outside the board. */
    static boolean isWall(int cell) {
        return cell < 0 || cell >= boardCells.length;
    }

    static void setAnimation(int[] list, int off, int state) {
        setEntityState(list, off, state);
    }

    static int getSpriteType(int[] list, int off) {
        return list[off + 4];
    }

    static void playEffect(int look, int variant, int x, int y) {
        drawTileAt(look, variant, x, y);
    }

    /** Draws the frame of animation look due now, in colour variant, with its feet at world x, y. */
    static void drawTileAt(int look, int variant, int x, int y) {
        int p = find(look);
        if (p < 0) {
            return;
        }
        int frame = GameScreen.animTick * 50 / anim[p + 2] % anim[p + 1];
        int q = p + 4 + 4 * frame;
        screen.drawActorFrame(anim[q] + variant * anim[p + 3], x, y, anim[q + 1], anim[q + 2], anim[q + 3] != 0, look, frame);
    }

    private static int find(int look) {
        for (int p = 1 + anim[0]; p < anim.length; p += 4 + 4 * anim[p + 1]) {
            if (anim[p] == look) {
                return p;
            }
        }
        return -1;
    }
}
