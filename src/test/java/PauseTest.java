/*
 * Checks pausing, saving, continuing and the question asked before a save is overwritten, by
 * pressing keys in the headless host and reading the state word, gameState, saveData and the
 * RSGAME record. key presses and then settle waits until no wave or flash runs and the state
 * word's top four bits are 2 again, so each press lands on a screen that accepts it. play reaches
 * level 0 in play (gameState 128) from the main menu, and saveAndQuit and restartToMenu build on
 * the same helpers; Host.restart keeps the store, so a save written before it can be continued
 * after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Pause, save and quit, continue, and the overwrite question. */
public class PauseTest {
    /**
     * State word while a level runs; menu screens read Host.MENU | id instead.
     */
    private static final int GAME = 0x20003000;

    @Test
    public void aSoftKeyPausesIntoMenu168AndResumeShowsTheSameLevelBehindTheContinueMessage() throws Exception {
        GameScreen s = play(Host.toMainMenu());
        key(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        // Pausing fills saveData at once; its lead byte 121 is the one the start-up check accepts.
        byte[] saved = s.saveData;
        assertEquals(121, saved[0]);
        assertEquals(1, s.stackDepth);
        key(s, -5);
        Host.waitFor(s, GAME);
        // 129 is play (128) with bit 0x1, the continue message, set; while it shows the pause key
        // is ignored, and fire clears it back to 128.
        assertEquals(129, GameScreen.gameState);
        // Pausing while the continue message shows does nothing more.
        key(s, -6);
        assertEquals(GAME, s.stateFlags);
        key(s, -5);
        assertEquals(128, GameScreen.gameState);
        key(s, -6);
        Host.waitFor(s, Host.MENU | 168);
        // Item 4 leaves for the main menu, which then offers no Continue.
        settle(s);
        // Four DOWN presses from the first item reach item 4, which quits without saving: saveData
        // returns to null and the main menu to 5 items.
        for (int i = 0; i < 4; i++) {
            key(s, -2);
        }
        key(s, -5);
        Host.waitFor(s, Host.MENU | 140);
        assertEquals(5, s.menuBlock[2]);
        assertEquals(1216, s.menuBlock[4]);
        assertNull(s.saveData);
    }

    @Test
    public void hidingTheGamePausesItAndHelpReturnsToThePauseMenu() throws Exception {
        GameScreen s = play(Host.toMainMenu());
        // hideNotify followed by showNotify pauses the game just as the soft key does, filling
        // saveData.
        s.hideNotify();
        s.showNotify();
        Host.waitFor(s, Host.MENU | 168);
        assertNotNull(s.saveData);
        settle(s);
        // Three DOWN presses reach item 3, help (92); four RIGHT_SOFT presses run through its
        // pages and back to the pause menu with item 3 still selected.
        key(s, -2);
        key(s, -2);
        key(s, -2);
        key(s, -5);
        Host.waitFor(s, Host.MENU | 92);
        for (int i = 0; i < 4; i++) {
            key(s, -7);
        }
        Host.waitFor(s, Host.MENU | 168);
        assertEquals(3, s.selectedItem);
    }

    @Test
    public void saveAndQuitWritesTheStoreAndContinueAfterARestartBringsBackBoardAndScore() throws Exception {
        GameData g = Host.toMainMenu();
        GameScreen s = play(g);
        // Holding DOWN for 2.5 s lets pieces drop so the board differs from its start, and the
        // score in flagBits[10] is raised by 4321 to make it recognisable.
        s.keyPressed(-2);
        Thread.sleep(2500);
        s.keyReleased(-2);
        GameScreen.flagBits[10] += 4321;
        key(s, -6);
        Host.waitFor(s, Host.MENU | 168);
        int score = GameScreen.flagBits[10];
        int[] board = GameScreen.boardCells.clone();
        saveAndQuit(s);
        // The store holds exactly the bytes of saveData, and the main menu opens on item 0, which
        // is now Continue.
        assertArrayEquals(s.saveData, GameData.readRecord("RSGAME"));
        assertEquals(0, s.selectedItem);

        g = Host.restart(g);
        s = g.screen;
        Host.waitFor(s, Host.MENU | 56);
        key(s, -7);
        Host.waitFor(s, Host.MENU | 140);
        settle(s);
        // Fire on Continue restores the same score and the same board cells.
        key(s, -5);
        Host.waitFor(s, GAME);
        assertEquals(score, GameScreen.flagBits[10]);
        assertArrayEquals(board, GameScreen.boardCells);
        // The continued game is no longer a suspended one.
        assertNull(s.saveData);
        assertNull(GameData.readRecord("RSGAME"));
    }

    @Test
    public void anUnreadableSaveIsDeletedAndNotOfferedAgain() throws Exception {
        GameData g = Host.toMainMenu();
        // A record led by 7 fails the start-up check: it is deleted and no save is offered.
        g.writeRecord("RSGAME", new byte[] {7, 0, 0, 0, 0});
        g = restartToMenu(g);
        assertNull(g.screen.saveData);
        assertNull(GameData.readRecord("RSGAME"));

        // Led by 121 this one passes at start, so Continue is offered, but fire on it deletes the
        // record and starts the level afresh in its intro (gameState 64).
        g.writeRecord("RSGAME", new byte[] {121, 0, 0, 0, 0, 1});
        g = restartToMenu(g);
        GameScreen s = g.screen;
        key(s, -5);
        Host.waitFor(s, GAME);
        assertNull(s.saveData);
        assertNull(GameData.readRecord("RSGAME"));
        assertEquals(64, GameScreen.gameState);
    }

    @Test
    public void startingALevelOverASuspendedGameAsksScreen12First() throws Exception {
        GameScreen s = play(Host.toMainMenu());
        key(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        saveAndQuit(s);
        // After save and quit the cursor is on Continue, so one DOWN reaches Play.
        key(s, -2);
        key(s, -5);
        Host.waitFor(s, Host.MENU | 28);
        settle(s);
        key(s, -5);
        Host.waitFor(s, Host.MENU | 12);
        // LEFT_SOFT on question 12 returns to level select and keeps the save; RIGHT_SOFT then
        // starts the level, deletes the save and enters the intro (64).
        key(s, -6);
        Host.waitFor(s, Host.MENU | 28);
        assertNotNull(GameData.readRecord("RSGAME"));
        settle(s);
        key(s, -5);
        Host.waitFor(s, Host.MENU | 12);
        key(s, -7);
        Host.waitFor(s, GAME);
        assertNull(GameData.readRecord("RSGAME"));
        assertEquals(64, GameScreen.gameState);
    }

    @Test
    public void aGameWrittenByWriteReadsBackEqualThroughReadState() throws Exception {
        GameScreen s = play(Host.toMainMenu());
        s.keyPressed(-2);
        Thread.sleep(1500);
        s.keyReleased(-2);
        key(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        // The game thread is stopped so nothing changes between the two writes.
        s.stopThread();
        Thread.sleep(200);
        byte[] written = write(s);
        // Shapes of another length than the loaded ones are taken from the save.
        int[] shapes = GameScreen.shapeTable;
        // shapeTable and cellGrid[12] are set to one 24-long array, whose length differs from the
        // loaded table, so readState must take the shapes from the save.
        GameScreen.shapeTable = GameScreen.cellGrid[12] = new int[24];
        Method read = GameScreen.class.getDeclaredMethod("readState", DataInputStream.class);
        read.setAccessible(true);
        read.invoke(s, new DataInputStream(new ByteArrayInputStream(written)));
        assertArrayEquals(shapes, GameScreen.shapeTable);
        byte[] again = write(s);
        // readState adds the continue message, bit 0x1 of the game state (bytes 16-19).
        assertEquals(1, again[19] - written[19]);
        // Byte 19 is the low byte of the big-endian gameState int, so that bit adds exactly 1
        // there; once it is copied back both writes must match byte for byte.
        again[19] = written[19];
        assertArrayEquals(written, again);
    }

    /** From the main menu: Play, level 0 from level select, the intro panel closed. */
    private static GameScreen play(GameData g) throws Exception {
        GameScreen s = g.screen;
        key(s, -5);
        Host.waitFor(s, Host.MENU | 28);
        settle(s);
        key(s, -5);
        Host.waitFor(s, GAME);
        // Fire is repeated, up to 40 times, until the intro panel closes and gameState reads 128.
        for (int i = 0; i < 40 && GameScreen.gameState != 128; i++) {
            key(s, -5);
        }
        assertEquals(128, GameScreen.gameState);
        return s;
    }

    private static void saveAndQuit(GameScreen s) throws Exception {
        // One UP wraps from the pause menu's first item to its last, save and quit, which writes
        // RSGAME and shows the main menu (140).
        settle(s);
        key(s, -1);
        key(s, -5);
        Host.waitFor(s, Host.MENU | 140);
        settle(s);
    }

    private static GameData restartToMenu(GameData g) throws Exception {
        g = Host.restart(g);
        // The store is kept, so the sound prompt (56) comes first; RIGHT_SOFT answers it.
        Host.waitFor(g.screen, Host.MENU | 56);
        key(g.screen, -7);
        Host.waitFor(g.screen, Host.MENU | 140);
        settle(g.screen);
        return g;
    }

    /** Presses a key, then waits until no wave or flash is running. */
    private static void key(GameScreen s, int code) throws Exception {
        Host.press(s, code);
        settle(s);
    }

    private static void settle(GameScreen s) throws Exception {
        // Loops at most 100 × 50 ms while the wave (high 16 bits of scrollY) is below 320,
        // blinkPhase is non-zero or the state word's top four bits are not 2, as in 0x20002000 >>>
        // 28 = 2; a further 150 ms follows either way.
        for (int i = 0; i < 100 && ((GameScreen.scrollY >> 16) < 320 || GameScreen.blinkPhase != 0
                || (s.stateFlags >>> 28) != 2); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    private static byte[] write(GameScreen s) throws Exception {
        // write is private, so it is reached through reflection and its output collected in
        // memory.
        Method m = GameScreen.class.getDeclaredMethod("write", DataOutputStream.class);
        m.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.invoke(s, new DataOutputStream(out));
        return out.toByteArray();
    }
}
