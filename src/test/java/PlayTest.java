/*
 * Drives single levels in the headless host and also calls GameScreen's private piece, board,
 * script and drawing methods through reflection on hand-built boards. Board cells live in
 * boardCells, 14 per row at index row * 14 + column, and piece positions are in CELL units. The
 * level tests go through level select with toLevelSelect, right, start and play, then wait on
 * gameState with waitUntil, and code types the debug codes. The direct tests clear the board with
 * board(), set up currentPiece with piece() and make their calls while holding the screen's
 * monitor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    /**
     * One board cell in position units: 4352 = 17 × 256, so column 6 starts at x = 26112.
     */
    private static final int CELL = 4352;
    private static final int GAME = 0x20003000;
    private GameData game;
    private GameScreen s;

    /**
     * Ends the MIDlet after each test; the null check covers a test that failed before any game
     * started.
     */
    @After
    public void end() {
        if (game != null) {
            game.destroyApp(true);
        }
    }

    @Test
    public void theRightSoftKeyStartsAnUnlockedLevelThroughItsIntroIntoPlay() throws Exception {
        toLevelSelect();
        // Level 1 is still locked, so fire leaves the state word on level select; code 8 unlocks
        // it and the right soft key then starts it.
        right(1);
        Host.press(s, -5);
        Thread.sleep(500);
        assertEquals(Host.MENU | 28, s.stateFlags);
        code(8);
        start(-7, 4);
        // Level 1 is world 1, with nine shape offsets and a stone 0x31 on row 1, column 6.
        assertEquals(1, GameScreen.flagBits[1]);
        assertEquals(9, GameScreen.shapeOffsets.length);
        assertEquals(0x31, GameScreen.boardCells[14 + 6]);
        Host.press(s, -5);
        waitUntil(128, 0);
    }

    @Test
    public void withASuspendedGameALevelFirstAsksScreen12AndYesStartsItAfresh() throws Exception {
        play(0);
        Host.press(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        Thread.sleep(1000);
        // select picks items by their action word in codeData rather than by position: first the
        // pause item that saves and leaves, then the main menu's Play.
        select(168, 0x40000016);
        Host.waitFor(s, Host.MENU | 140);
        Thread.sleep(1000);
        select(140, 0x0004001C);
        Host.waitFor(s, Host.MENU | 28);
        Thread.sleep(1500);
        Host.press(s, -5);
        Host.waitFor(s, Host.MENU | 12);
        Thread.sleep(1000);
        Host.press(s, -7);
        Host.waitFor(s, GAME);
        waitUntil(64, -1);
        // Right soft on question 12 starts the level at its intro and drops the suspended game.
        assertNull(GameScreen.saveData);
    }

    @Test
    public void theFirstPieceOfLevel1ClearsTheStonesUnderItWithAPopupAndTheNextMovesAndTurns() throws Exception {
        play(1);
        waitUntil(32, 0);
        while ((GameScreen.dialogs[GameScreen.currentDialog] & 0x20) == 0) {
            Thread.sleep(25);
        }
        Host.press(s, -5);
        waitUntil(128, 0);
        // DOWN is held until row 1, column 6 empties: the first piece lands and clears the stones
        // under it, row 0 columns 5 to 7 and that cell, for 800 points shown in popups 0 and 8.
        s.keyPressed(-2);
        for (int i = 0; i < 200 && GameScreen.boardCells[14 + 6] != 0; i++) {
            Thread.sleep(25);
        }
        s.keyReleased(-2);
        int[] b = GameScreen.boardCells;
        assertEquals("[0, 0, 0, 0]", Arrays.toString(new int[] {b[5], b[6], b[7], b[20]}));
        assertEquals(800, GameScreen.flagBits[10]);
        assertEquals(800, GameScreen.scorePopups[0] + GameScreen.scorePopups[8]);
        // The low half of currentPiece[6] is the shape, as piece() writes 0xC0000 + shape; shape 2
        // marks the next piece, which RIGHT moves one cell and UP turns to rotation 1.
        for (int i = 0; i < 200 && (GameScreen.currentPiece[6] & 0xFFFF) != 2; i++) {
            Thread.sleep(25);
        }
        int x = GameScreen.currentPiece[1];
        Host.press(s, -4);
        Host.press(s, -1);
        assertEquals(x + CELL, GameScreen.currentPiece[1]);
        assertEquals(1, GameScreen.currentPiece[8]);
    }

    @Test
    public void aStackUpToTheSpawnLosesTheLevelAndTheResultsLeadToLevelSelectStoringNothing() throws Exception {
        play(0);
        byte[] before = game.readRecord(0);
        // Column 6 is filled from row 0 to 17 with no active piece, just under row 18, the cell
        // whose stone blocks a spawn in aNewPieceThatDoesNotFitLosesTheLevel.
        synchronized (s) {
            GameScreen.currentPiece[0] = 0;
            for (int row = 0; row < 18; row++) {
                GameScreen.boardCells[row * 14 + 6] = 0x31;
            }
        }
        waitUntil(256, 0);
        // Losing sets bits 0x2 and 0x4 of flagBits[0] and leaves 0x10 clear; the results lead back
        // to level select without changing record 0 or unlocking level 1 (bit 1).
        assertEquals(6, GameScreen.flagBits[0] & 0x16);
        for (int i = 0; i < 100 && s.stateFlags != (Host.MENU | 28); i++) {
            Host.press(s, -5);
        }
        assertEquals(Host.MENU | 28, s.stateFlags);
        assertArrayEquals(before, game.readRecord(0));
        assertEquals(0, GameScreen.unlockedLevelsLow & 2);
    }

    @Test
    public void inGameCodesSkipTheIntroStopAndMoveTheLiquidFirePickupsAndRemoveChests() throws Exception {
        toLevelSelect();
        code(8);
        right(2);
        // A sub-state of -1 lets any intro sub-state end the wait, so code 0 can skip the intro
        // while it runs.
        start(-5, -1);
        code(0);
        waitUntil(128, 0);
        // Code 4 stops the liquid: bit 4 of liquid[0] is set and its speed, liquid[3], becomes 0.
        code(4);
        assertEquals(4, GameScreen.liquid[0] & 4);
        assertEquals(0, GameScreen.liquid[3]);
        // Code 6 fires both pickups, words 0 and 6 of powerUps, each reading 8 under mask 9, turns
        // the active piece into shape 8 and sets bit 0x200 of flagBits[0].
        code(6);
        assertEquals("[8, 8]", Arrays.toString(new int[] {GameScreen.powerUps[0] & 9, GameScreen.powerUps[6] & 9}));
        assertEquals(8, GameScreen.activePiece[6] & 0xFFFF);
        assertEquals(0x200, GameScreen.flagBits[0] & 0x200);
        // Code 5 clears bit 0 of the first chest's word and brings up dialog 0 (state 32).
        code(5);
        assertEquals(0, GameScreen.chestList[0] & 1);
        waitUntil(32, -1);
        assertEquals(0, GameScreen.currentDialog);
        // Last, back in play: the line it moves takes the walkers.
        for (int i = 0; i < 20 && GameScreen.gameState != 128; i++) {
            Host.press(s, -5);
            Thread.sleep(300);
        }
        // liquid[2] is the liquid's line; code 3 must move it.
        int line = GameScreen.liquid[2];
        code(3);
        assertNotEquals(line, GameScreen.liquid[2]);
    }

    @Test
    public void code7LooksUpAndDownAndCode0ReturnsToPlay() throws Exception {
        play(2);
        // Code 7 enters state 16. Held for a second, UP stops at 7 cells, 7 × 4352 = 30464 in
        // baseY; the longer DOWN hold ends at 0.
        code(7);
        waitUntil(16, 0);
        s.keyPressed(-1);
        Thread.sleep(1000);
        s.keyReleased(-1);
        assertEquals(7 * CELL, GameScreen.baseY);
        s.keyPressed(-2);
        Thread.sleep(1500);
        s.keyReleased(-2);
        assertEquals(0, GameScreen.baseY);
        code(0);
        waitUntil(128, 0);
    }

    @Test
    public void aPieceCollidesWithStonesAndWallsAndAMoveIntoTheWallLeavesItWhereItWas() throws Exception {
        play(0);
        synchronized (s) {
            // A stone at row 0, column 5: shape 0 at column 5 collides with it, at column 4 it
            // does not, and x = -CELL or 14 × CELL lies outside the 14 columns.
            board()[5] = 0x31;
            int[] p = piece(0, 4, 0, 0);
            assertTrue(collides(p, 5 * CELL, 0));
            assertFalse(collides(p, 4 * CELL, 0));
            assertTrue(collides(p, -CELL, 0));
            assertTrue(collides(p, 14 * CELL, 0));
            for (int col = 1; col >= 0; col--) {
                piece(0, col, 3, 0);
                // leftRepeat is zeroed so each call counts as a fresh press; input 0x10 moves
                // left, from column 1 to 0, and at column 0 the wall keeps x at 0.
                GameScreen.leftRepeat = 0;
                call("handleInput", 0x10L, 0x10L);
                assertEquals(0, p[1]);
            }
        }
    }

    @Test
    public void aStoneOnASlopeSlidesDownItsSideBeforeItLocks() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            // A slope 0x01 at row 0, column 8; shape 0 dropped from row 1 slides off it to column
            // 9 of row 0 as 0x31 (49), leaving row 1 empty and the slope in place.
            b[8] = 0x01;
            assertTrue(fall(piece(0, 8, 1, 0)));
            assertEquals("[1, 49, 0]", Arrays.toString(new int[] {b[8] & 0xFF, b[9] & 0xFF, b[14 + 8]}));
        }
    }

    @Test
    public void aSlopeStrikingStonesClearsTheirOneColouredRunWithAPopup() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            // Row 0 columns 5 to 7 and row 1 column 6 are plain 0x31, while row 1 column 7 carries
            // 0x05 in its top two bytes; the slope clears the plain run, and the tagged stone,
            // 84213809 = 0x05050031, stays, with byte 0xFF00 masked out of the check.
            b[5] = b[6] = b[7] = b[14 + 6] = 0x31;
            b[14 + 7] = 0x05050031;
            assertTrue(fall(piece(1, 6, 3, 2)));
            assertEquals("[0, 0, 0, 0, 84213809]", Arrays.toString(new int[] {b[5], b[6], b[7], b[20], b[21] & ~0xFF00}));
            assertEquals(16, GameScreen.scorePopups[1]);
        }
    }

    @Test
    public void aRestingPieceLocksIntoTheBoardWithItsColourTag() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            // Shape 5 from row 2 locks at row 0, column 3, as 0x31 tagged 0x05 in both top bytes,
            // and writes 16 into scorePopups[1].
            assertTrue(fall(piece(5, 3, 2, 0)));
            assertEquals(0x05050031, b[3] & ~0xFF00);
            assertEquals(16, GameScreen.scorePopups[1]);
        }
    }

    @Test
    public void aNewPieceThatDoesNotFitLosesTheLevel() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            // Clearing word 0 removes the active piece; spawnPiece on the empty board makes one
            // and sets no loss bits, while a stone at row 18, column 6 leaves the piece absent and
            // sets bits 0x2 and 0x4.
            piece(0, 6, 0, 0)[0] = 0;
            call("spawnPiece");
            assertEquals(1, GameScreen.currentPiece[0]);
            assertEquals(0, GameScreen.flagBits[0] & 6);
            GameScreen.currentPiece[0] = 0;
            b[18 * 14 + 6] = 0x31;
            call("spawnPiece");
            assertEquals(0, GameScreen.currentPiece[0]);
            assertEquals(6, GameScreen.flagBits[0] & 6);
        }
    }

    @Test
    public void aFittingHalfIsAnOverlapEvenWhenALaterPairDoesNotFit() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            // Slopes 0x01 at row 0 and 0x02 at row 1, both in column 0.
            b[0] = 0x01;
            b[14] = 0x02;
            // A 2×2 shape: cell 2 (a 3 on the slope 1 below) fits, cell 0 (a 1 on the slope 2) does not.
            int[] shapes = new int[24 + 4 * 4];
            shapes[7] = 2;
            shapes[24] = 1;
            shapes[24 + 2] = 3;
            int[] p = piece(0, 0, 0, 0);
            // p[7] is the shape's offset in the table passed in; 0 points hasOverlap at the start
            // of the hand-built table in place of the offset piece() stored.
            p[7] = 0;
            assertTrue((Boolean) call("hasOverlap", p, 0, shapes));
        }
    }

    @Test
    public void aFlaggedRecordStampsALoneHighHalfWithItsOwnColourInTheLowLayer() throws Exception {
        play(0);
        synchronized (s) {
            int[] b = board();
            int[] grid = new int[24 + 1];
            grid[7] = 1;
            // With flag 8 in record[0], cell 0x00AB0030 lands in board cell 0 as 0xAB000003: the
            // 0xAB byte moves to the top and the 0x30 half ends in the low byte as 0x03.
            grid[24] = 0x00AB0030;
            int[] record = new int[9];
            record[0] = 8;
            call("stampPiece", record, 0, grid);
            assertEquals(0xAB000003, b[0]);
        }
    }

    @Test
    public void aLevelWithoutLiquidDrawsItsHudAndKeepsItsChests() throws Exception {
        play(2);
        synchronized (s) {
            // liquid and cellGrid[15] become one empty array; drawing on a 240 × 320 image and
            // updating the chests must still run, and chest 0 keeps bit 0.
            GameScreen.liquid = GameScreen.cellGrid[15] = new int[0];
            call("drawScene", Image.createImage(240, 320).getGraphics());
            call("updateChests");
            assertEquals(1, GameScreen.chestList[0] & 1);
        }
    }

    @Test(timeout = 60000)
    public void aScriptChunkWithANestedConditionIsReducedAndFires() throws Exception {
        play(0);
        Host.press(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        // Three tests of word 1 == 17, then AND, AND: the first three words are no foldable triple.
        int c = 8, row = 14 << 16;
        GameScreen.scriptData = GameScreen.cellGrid[14] = new int[] {3, 17, 0, c, row, 1, 17, 0, c, row, 1, 17, 0, c, row, 1, 17, 0, 1, 1};
        call("applyScript");
        assertEquals(2, GameScreen.scriptData[0]);
    }

    private void toLevelSelect() throws Exception {
        game = Host.toMainMenu();
        s = game.screen;
        Host.press(s, -5);
        Host.waitFor(s, Host.MENU | 28);
        // The sleep lets level select's wave finish before the first key.
        Thread.sleep(1500);
    }

    /** Starts the level under the cursor with key; waits for the intro's given sub-state. */
    private void start(int key, int sub) throws Exception {
        // Presses key up to 20 times, 200 ms apart, until the state word leaves level select.
        for (int i = 0; i < 20 && s.stateFlags == (Host.MENU | 28); i++) {
            Host.press(s, key);
            Thread.sleep(200);
        }
        Host.waitFor(s, GAME);
        waitUntil(64, sub);
    }

    /** Moves the level-select cursor n levels to the right, each slide to its end. */
    private void right(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Host.press(s, -4);
            // The cursor must start on level 0: after step i it waits for level i + 1 and for the
            // slide to stop, at most 2.5 s per step.
            for (int j = 0; j < 100 && (GameScreen.currentLevel != i + 1 || GameScreen.slideDirection != 0); j++) {
                Thread.sleep(25);
            }
        }
    }

    /** The intro of level n, then fire: play (state 128). */
    private void play(int n) throws Exception {
        toLevelSelect();
        // Level 0 is unlocked on start, so only later levels need code 8.
        if (n > 0) {
            code(8);
        }
        right(n);
        start(-5, 4);
        Host.press(s, -5);
        waitUntil(128, 0);
    }

    private void code(int n) throws Exception {
        // UP empties the code buffer first; "78383" + n is then sent as char codes, so n = 8 gives
        // the keys 7, 8, 3, 8, 3, 8.
        Host.press(s, -1);
        for (char c : ("78383" + n).toCharArray()) {
            Host.press(s, c);
        }
        Thread.sleep(200);
    }

    /** Picks the item of screen id whose action is given, from the first item down. */
    private void select(int id, int action) throws Exception {
        // Item i's action word sits at codeData[id + 7 + 4 * i]; DOWN is pressed until it matches,
        // with no bound, from the first item on.
        for (int i = 0; s.codeData[id + 7 + 4 * i] != action; i++) {
            Host.press(s, -2);
        }
        Host.press(s, -5);
    }

    private static void waitUntil(int state, int sub) throws InterruptedException {
        // Waits at most 400 × 25 ms = 10 s, then checks only gameState.
        for (int i = 0; i < 400 && (GameScreen.gameState != state || GameScreen.subState < sub); i++) {
            Thread.sleep(25);
        }
        assertEquals(state, GameScreen.gameState);
    }

    /** An empty board, no popups, and nothing that holds the next spawn back. */
    private static int[] board() {
        GameScreen.dirty = false;
        // Clears bits 0x2, 0x4 and 0x80 of flagBits[0], the first two being the bits a lost level
        // sets.
        GameScreen.flagBits[0] &= ~0x86;
        Arrays.fill(GameScreen.scorePopups, 0);
        Arrays.fill(GameScreen.boardCells, 0);
        return GameScreen.boardCells;
    }

    private static int[] piece(int shape, int col, int row, int rotation) {
        int[] p = GameScreen.currentPiece;
        Arrays.fill(p, 0);
        // Word 0 marks the piece active; x and both y words are in CELL units, so column 6 gives
        // 26112; the low half of word 6 holds the shape and word 7 its offset from shapeOffsets.
        p[0] = 1;
        p[1] = col * CELL;
        p[2] = p[3] = row * CELL;
        p[6] = 0xC0000 + shape;
        p[7] = GameScreen.shapeOffsets[shape];
        p[8] = rotation;
        return p;
    }

    private boolean collides(int[] p, int x, int y) throws Exception {
        // Tests the piece at an explicit x and y against the loaded shapeTable, with the last flag
        // false.
        return (Boolean) call("collidesAt", p, 0, x, y, GameScreen.shapeTable, false);
    }

    /** Runs the piece step until the piece is locked or taken away. */
    private boolean fall(int[] p) throws Exception {
        // At most 200 steps; the loop ends at the first step updatePiece reports true.
        for (int i = 0; i < 200; i++) {
            if ((Boolean) call("updatePiece", p, 0, GameScreen.shapeTable, false)) {
                return true;
            }
        }
        return false;
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count, so overloads of equal
        // length are not told apart; int and long arguments are boxed here and unboxed by invoke.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(s, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
