/*
 * Level 3 is reached by key presses through Host and then checked in one of two ways: by polling
 * while the game loop runs, or, after rules() stops the loop, by calling GameDirector.update by
 * hand in 50 ms ticks so each step is deterministic. Stones are written straight into
 * GameScreen.boardCells, and positions are compared in CELL units, with row r of the board at y =
 * r * CELL.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The walkers of level 3: three on stones in row 3 (columns 1-3), two to save, the block at
 * column 12 of row 3, a ledge under row 3. Rule tests stop the game loop and tick GameDirector.
 */
public class ActorTest {
    /**
     * The same 17 × 256 units per cell that GameDirector uses.
     */
    private static final int CELL = 4352;
    private GameScreen s;

    @Test
    public void everyLookTheGameWritesIsDrawnFromTheLoadedFrames() throws Exception {
        s = Host.toMainMenu().screen;
        Image img = Image.createImage(240, 320);
        int[] px = new int[60];
        int[] looks = {5, 8, 9, 10, 11, 15, 20, 24, 30, 66, 67, 78, 86};
        for (int i = 0; i < looks.length; i++) {
            // The graphics are reset and filled black for each look, so any non-black pixel in the
            // sampled column came from that look's frame.
            GameScreen.screenGraphics = img.getGraphics();
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
            GameDirector.drawTileAt(looks[i], 4, 119 << 8, GameScreen.baseY + (113 << 8));
            // A one-pixel column of 60 pixels at x 120 from y 150 is sampled, and at least 14 of
            // them must be non-black.
            img.getRGB(px, 0, 1, 120, 150, 1, 60);
            int drawn = 0;
            for (int k = 0; k < px.length; k++) {
                drawn += (px[k] & 0xffffff) != 0 ? 1 : 0;
            }
            assertTrue("look " + looks[i], drawn >= 14);
        }
    }

    @Test
    public void introFiguresLookAroundNowAndThen() throws Exception {
        start();
        assertEquals(2 * 22, GameScreen.pickupList.length);
        waitUntil(new Check() { boolean ok() { return GameDirector.getEntityState(GameScreen.pickupList, 0) == 30; } });
        final int[] p = GameScreen.pickupList;
        // Slot 8 holds the look hidden by the running action 30; when the action ends,
        // setEntityState(0) puts it back into slot 4.
        int look = p[8];
        assertEquals(30, p[4]);
        waitUntil(new Check() { boolean ok() { return GameDirector.getEntityState(p, 0) == 0; } });
        assertEquals(look, p[4]);
        assertTrue("" + look, look == 67 || look == 78 || look == 86);
    }

    @Test
    public void walkersLedToTheBlockWinTheLevelAndTheResultsCountThem() throws Exception {
        play();
        s.stopThread();
        Thread.sleep(300);
        // Stones in row 3, columns 7-12, join the walkers' stones to the block, so record 2
        // (column 3) is routed through cells 46-54, which are columns 4-12 of row 3, ended by -1.
        fill(3, 7, 12);
        tick(1);
        assertArrayEquals(new int[] {46, 47, 48, 49, 50, 51, 52, 53, 54, -1}, head(GameScreen.routes[2], 10));
        for (int i = 0; i < 400 && (GameScreen.flagBits[0] & 2) == 0; i++) {
            tick(1);
        }
        // 0x22 is won (0x20) plus level over (0x02); the mask 0x3e ignores the other bits.
        assertEquals(0x22, GameScreen.flagBits[0] & 0x3e);
        int[] a = GameScreen.walkers;
        assertEquals(12 * CELL, a[2 * 22 + 1]);
        // Look 20 is the one update writes when a walker reaches the block.
        assertEquals(20, a[2 * 22 + 4]);
        // On the way they took the pickup above column 9 and opened the chest above column 5.
        assertEquals(0, GameScreen.powerUps[0] & 1);
        assertEquals(0x10, GameScreen.chestList[0] & 0x10);
        assertEquals(2, GameScreen.bonusCounter);
        s.startThread();
        waitUntil(new Check() { boolean ok() { return GameScreen.gameState == 1024 && GameScreen.subState == 20; } });
        // The third walker may still arrive during the level-over pause.
        assertTrue(saved() >= 2);
    }

    @Test
    public void theLiquidTakesTheWalkersAndTheLevelIsLost() throws Exception {
        play();
        // A walker in row 3 stands at y = 3 * CELL, and 3 * CELL + CELL < 4 * CELL + 1, so
        // drowned() holds for all three.
        GameScreen.liquid[2] = 4 * CELL + 1;
        waitUntil(new Check() { boolean ok() { return GameScreen.gameState == 1024 && GameScreen.subState == 20; } });
        assertEquals(0x0a, GameScreen.flagBits[0] & 0x3e);
        assertEquals(0, saved());
        // The results are headed by text 1062, the loss of the walkers.
        assertEquals(s.profile.getText(1062), new String(GameScreen.textLines[7]));
        assertEquals("Walkers lost", s.profile.getText(1062));
    }

    @Test
    public void codeOneMakesUnitsAndCodeTwoSavesEveryWalker() throws Exception {
        play();
        code('1');
        // Code 1 turns the walkers into units: record 2 must show flags live (1) and unit (4)
        // together.
        waitUntil(new Check() { boolean ok() { return GameScreen.walkers[4] == 66; } });
        assertEquals(5, GameScreen.walkers[44] & 5);
        code('2');
        waitUntil(new Check() { boolean ok() { return GameScreen.gameState >= 256; } });
        assertEquals(0x22, GameScreen.flagBits[0] & 0x3e);
        assertEquals(3, saved());
        // Results row 16 counts and draws the units.
        assertEquals(3, GameScreen.flagBits[9]);
    }

    @Test
    public void aPieceLockingNearTheWalkersKnocksThemAwayAndTheyLandOnCells() throws Exception {
        play();
        // The key is held until walker 0 is knocked away, which means look 15 and in the air; once
        // it lands, fly ends action 15, and look 8 comes back.
        s.keyPressed(-2);
        waitUntil(new Check() { boolean ok() { return GameScreen.walkers[4] == 15 && (GameScreen.walkers[0] & 0x400) != 0; } });
        s.keyReleased(-2);
        s.stopThread();
        Thread.sleep(300);
        tick(60);
        int[] a = GameScreen.walkers;
        assertEquals(8, a[4]);
        assertEquals(0, a[0] & 0x400);
        assertEquals(0, a[1] % CELL);
        assertEquals(0, a[2] % CELL);
    }

    @Test
    public void aWalkerFallingBesideAColumnLandsOnTheLedgeWithItsOwnCellsFree() throws Exception {
        rules();
        // A column at board column 9, rows 3-6, sits beside the walker's nearest edge at 10 *
        // CELL. There the row-3 cell to its left is taken, standsAt fails, and fly tries the other
        // edge, 11 * CELL.
        for (int row = 3; row <= 6; row++) {
            fill(row, 9, 9);
        }
        int[] a = GameScreen.walkers;
        a[0] |= 0x400;
        a[1] = 10 * CELL + 500;
        a[2] = 5 * CELL + 100;
        // -64 is the pull that fall() uses; per tick the speed is capped at 1 - CELL.
        a[17] = -64;
        a[18] = a[19] = 0;
        tick(40);
        assertEquals(1, a[0] & 0x401);
        assertEquals(11 * CELL, a[1]);
        assertEquals(2 * CELL, a[2]);
    }

    @Test
    public void anUnreachableBlockLeadsToTheHighestCellFoundOnTheWay() throws Exception {
        rules();
        // Moving the block down to y 8 * CELL makes it unreachable. The route then climbs 46, 60,
        // 61, 75 (row 3 col 4, row 4 cols 4-5, row 5 col 5), so the walker ends at x = y = 5 *
        // CELL.
        GameScreen.blockList[2] = 8 * CELL;
        fill(4, 3, 5);
        fill(5, 4, 6);
        tick(1);
        assertArrayEquals(new int[] {46, 60, 61, 75, -1}, head(GameScreen.routes[2], 5));
        tick(200);
        assertEquals(5 * CELL, GameScreen.walkers[44 + 1]);
        assertEquals(5 * CELL, GameScreen.walkers[44 + 2]);
        assertEquals(0, GameScreen.flagBits[0] & 2);
    }

    @Test
    public void aWalkerWithNothingUnderItFallsOntoTheLedge() throws Exception {
        rules();
        // Cells 42 and 43 are row 3, columns 0 and 1, the stones under walker 0. The first tick
        // sets it flying (0x401), and within 20 ticks it is back on the ledge at 2 * CELL.
        GameScreen.boardCells[3 * 14] = GameScreen.boardCells[3 * 14 + 1] = 0;
        tick(1);
        assertEquals(0x401, GameScreen.walkers[0] & 0x401);
        tick(20);
        assertEquals(1, GameScreen.walkers[0] & 0x401);
        assertEquals(2 * CELL, GameScreen.walkers[2]);
    }

    @Test
    public void aWalkerSpawnedAboveTheViewComesDownOntoItsPlatform() throws Exception {
        rules();
        int[] a = GameScreen.walkers;
        a[1] = 10 * CELL;
        // 86272 = 81920 + CELL, one cell above the piece spawn height. With an empty route, update
        // drops the walker, and it lands on the ledge.
        a[2] = GameScreen.baseY + 86272;
        tick(80);
        assertEquals(1, a[0] & 0x401);
        assertEquals(10 * CELL, a[1]);
        assertEquals(2 * CELL, a[2]);
    }

    @Test
    public void theLiquidTakesTheWalkersItCoversAndTheLevelIsLostWhenTooFewAreLeft() throws Exception {
        rules();
        int[] a = GameScreen.walkers;
        a[2] = 2 * CELL;
        // Only the walker moved to 2 * CELL drowns (2 * CELL + CELL < 3 * CELL + 1); the others at
        // 3 * CELL stay. With two left the level goes on, but once flagBits[8] = 0 all three are
        // needed, so it is lost (0x0a).
        GameScreen.liquid[2] = 3 * CELL + 1;
        tick(1);
        assertEquals(0, a[0] & 1);
        assertEquals(1, a[22] & 1);
        assertEquals(0, GameScreen.flagBits[0] & 2);
        GameScreen.flagBits[8] = 0;
        tick(1);
        assertEquals(0x0a, GameScreen.flagBits[0] & 0x3e);
    }

    @Test
    public void withNoCountGivenEveryWalkerMustBeSaved() throws Exception {
        rules();
        GameScreen.flagBits[8] = 0;
        int[] a = GameScreen.walkers;
        fill(3, 11, 12);
        // Walkers 0 and 1 are put on the block's column and saved in one tick. With flagBits[8] =
        // 0, all three must be saved, so the level only ends after record 2 follows.
        a[1] = a[22 + 1] = 12 * CELL;
        tick(1);
        assertEquals(8, a[22] & 8);
        assertEquals(0, GameScreen.flagBits[0] & 2);
        a[44 + 1] = 12 * CELL;
        tick(1);
        assertEquals(0x22, GameScreen.flagBits[0] & 0x3e);
    }

    private abstract static class Check {
        abstract boolean ok();
    }

    private static void waitUntil(Check c) throws InterruptedException {
        // The check is polled up to 600 times, 50 ms apart (about 30 s), and the final assert
        // reports a timeout.
        for (int i = 0; i < 600 && !c.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.ok());
    }

    /** Level 3 up to its intro panel. */
    private void start() throws Exception {
        s = Host.toMainMenu().screen;
        Host.press(s, -5);
        Host.waitFor(s, Host.MENU | 28);
        Host.press(s, -2);
        for (char c : "783838".toCharArray()) {
            Host.press(s, c);
        }
        // The level selection is stepped toward level 3 with keys -4 and -3, 400 ms apart, for up
        // to 20 tries.
        for (int i = 0; i < 20 && GameScreen.currentLevel != 3; i++) {
            Host.press(s, GameScreen.currentLevel < 3 ? -4 : -3);
            Thread.sleep(400);
        }
        Host.press(s, -5);
        waitUntil(new Check() { boolean ok() { return GameScreen.gameState == 64; } });
    }

    /** Level 3 in play. */
    private void play() throws Exception {
        start();
        // -5 is pressed every 200 ms until state 128, the level in play.
        for (int i = 0; i < 40 && GameScreen.gameState != 128; i++) {
            Host.press(s, -5);
            Thread.sleep(200);
        }
    }

    /** Level 3 in play with the game loop stopped and no piece falling. */
    private void rules() throws Exception {
        play();
        s.stopThread();
        Thread.sleep(300);
    }

    private void code(char n) throws InterruptedException {
        Host.press(s, -3);
        for (char c : ("78383" + n).toCharArray()) {
            Host.press(s, c);
        }
    }

    private static void fill(int row, int from, int to) {
        for (int c = from; c <= to; c++) {
            // Any non-zero value inside the board makes the cell solid for GameDirector; 0x31
            // serves as a stone.
            GameScreen.boardCells[row * 14 + c] = 0x31;
        }
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each call advances the action clocks by 50 ms and moves walkers at most 218 units.
            GameDirector.update(50);
        }
    }

    /** What the results row 0x20 counts. */
    private static int saved() {
        int n = 0;
        for (int o = 0; o < GameScreen.walkers.length; o += 22) {
            // Flag 8 shifted down gives 1 for a saved walker and 0 otherwise.
            n += (GameScreen.walkers[o] & 8) >> 3;
        }
        return n;
    }

    private static int[] head(int[] a, int n) {
        int[] h = new int[n];
        // n must not be larger than the route's length.
        System.arraycopy(a, 0, h, 0, n);
        return h;
    }
}
