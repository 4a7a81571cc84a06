/*
 * Walks the game's menu tree with real key presses in the headless host and checks the state word,
 * cursor, soft-key labels, menu block and record store after each move. Every test begins at
 * Host.toMainMenu, which wipes the store, so a test sees only records it wrote itself; restart
 * starts the MIDlet again on the same store to show what survives. go presses a key and waits for
 * both the state word MENU | screen and the wave, and cursor presses DOWN until the wanted item is
 * selected, so no key is sent while a screen is still being uncovered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu tree (main menu and history, options, language, help, about, reset, exit). */
public class MenuTest {
    /**
     * Key codes handed straight to keyPressed and keyReleased through Host.press.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT_SOFT = -7, LEFT_SOFT = -6;

    /** Presses a key, waits for the screen it leads to and for the wave to uncover it. */
    private static void go(GameScreen s, int key, int screen) throws InterruptedException {
        Host.press(s, key);
        Host.waitFor(s, Host.MENU | screen);
        // The wave's position is the high 16 bits of scrollY; fire acts only once it reaches 320,
        // so each move waits for that, at most 200 × 25 ms = 5 s.
        for (int i = 0; i < 200 && (GameScreen.scrollY >> 16) < 320; i++) {
            Thread.sleep(25);
        }
    }

    /** Moves the cursor down n items from the top of the current list. */
    private static void cursor(GameScreen s, int n) throws InterruptedException {
        // Presses DOWN until selectedItem equals n, whatever item the list starts on; there is no
        // bound, so an n the list lacks never returns.
        while (s.selectedItem != n) {
            Host.press(s, DOWN);
        }
    }

    /** A restart on the same store, answering the sound prompt, up to the main menu. */
    private static GameData restart(GameData game) throws Exception {
        // Host.restart keeps the store, so the language prompt (32) is skipped and the sound
        // prompt (56) comes first; RIGHT_SOFT answers it as Host.toMainMenu does.
        game = Host.restart(game);
        Host.waitFor(game.screen, Host.MENU | 56);
        go(game.screen, RIGHT_SOFT, 140);
        return game;
    }

    @Test
    public void mainMenuOffersContinueOnlyWhileAGameIsSuspended() throws Exception {
        GameData game = Host.toMainMenu();
        // Without a suspended game the main menu has 5 items led by text 1216; a 5-byte RSGAME
        // record led by 121 gives 6 items led by text 1215 after the restart.
        assertEquals(5, game.screen.menuBlock[2]);
        assertEquals(1216, game.screen.menuBlock[4]);
        game.writeRecord("RSGAME", new byte[] {121, 0, 0, 0, 0});
        game = restart(game);
        assertEquals(6, game.screen.menuBlock[2]);
        assertEquals(1215, game.screen.menuBlock[4]);
    }

    @Test
    public void cursorWrapsAndBackReturnsAlongTheHistoryWithTheCursorItHad() throws Exception {
        GameScreen s = Host.toMainMenu().screen;
        // UP on the first item wraps to the last, item 4; its right soft key (slot 4) shows 1029
        // and the left one (slot 8) is empty.
        go(s, UP, 140);
        assertEquals(4, s.selectedItem);
        assertEquals(1029, s.softKeys[4]);
        assertEquals(0, s.softKeys[8]);
        // With slot 8 empty the left soft key does nothing: the screen stays 140 and the history
        // keeps depth 1.
        Host.press(s, LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(Host.MENU | 140, s.stateFlags);
        assertEquals(1, s.stackDepth);
        cursor(s, 1);
        Host.press(s, FIRE);
        // Fire first starts a flash (blinkPhase non-zero) while the state word still reads 140;
        // the options screen 196 follows only when the flash ends.
        assertTrue(GameScreen.blinkPhase != 0 && s.stateFlags == (Host.MENU | 140));
        Host.waitFor(s, Host.MENU | 196);
        go(s, DOWN, 196);
        cursor(s, 3);
        go(s, FIRE, 32);
        assertEquals(1027, s.softKeys[8]);
        go(s, LEFT_SOFT, 196);
        // Back restores the cursor each screen had in the history: 3 on the options, then 1 on the
        // main menu, with the depth back at 1.
        assertEquals(3, s.selectedItem);
        go(s, LEFT_SOFT, 140);
        assertEquals(1, s.selectedItem);
        assertEquals(1, s.stackDepth);
    }

    @Test
    public void optionTogglesAreStoredGateTheSoundAndSurviveARestart() throws Exception {
        GameData game = Host.toMainMenu();
        GameScreen s = game.screen;
        cursor(s, 1);
        go(s, FIRE, 196);
        go(s, FIRE, 196);
        cursor(s, 1);
        go(s, FIRE, 196);
        cursor(s, 2);
        go(s, FIRE, 196);
        assertFalse(game.suspendRequested);
        assertFalse(game.running);
        // The settings are read at the sound prompt, before it is answered, so the zeros in
        // settings 0, 1 and 5 come from the store the toggles wrote.
        game = Host.restart(game);
        Host.waitFor(game.screen, Host.MENU | 56);
        assertEquals(0, game.getSetting(0));
        assertEquals(0, game.getSetting(1));
        assertEquals(0, game.getSetting(5));
        assertFalse(game.suspendRequested);
    }

    @Test
    public void choosingALanguageStoresItSwitchesTheTextsAndKeepsThemNextStart() throws Exception {
        GameData game = Host.toMainMenu();
        GameScreen s = game.screen;
        cursor(s, 1);
        go(s, FIRE, 196);
        cursor(s, 3);
        go(s, FIRE, 32);
        assertEquals(0, s.selectedItem);
        cursor(s, 3);
        // Item 3 returns to the options, stores 3 in byte 0 of record 2 and switches the texts at
        // once; after the restart 1204 reads from the new language too, so the choice is taken
        // from the store on start.
        go(s, FIRE, 196);
        assertEquals(3, game.readRecord(2)[0]);
        assertEquals("Optionen", game.getText(1201));
        game = restart(game);
        assertEquals("Sprache", game.getText(1204));
    }

    @Test
    public void helpPagesScrollAndLeadBackToTheMenuTheyCameFrom() throws Exception {
        GameScreen s = Host.toMainMenu().screen;
        cursor(s, 3);
        go(s, FIRE, 92);
        s.keyPressed(DOWN);
        Thread.sleep(500);
        s.keyReleased(DOWN);
        assertTrue(GameScreen.scrollPos[0] > 0);
        // RIGHT_SOFT steps forward through help pages 100, 108 and 116 and from the last back to
        // where help was opened; LEFT_SOFT steps one page back.
        go(s, RIGHT_SOFT, 100);
        go(s, RIGHT_SOFT, 108);
        go(s, LEFT_SOFT, 100);
        go(s, RIGHT_SOFT, 108);
        go(s, RIGHT_SOFT, 116);
        go(s, RIGHT_SOFT, 140);
        assertEquals(3, s.selectedItem);
        cursor(s, 0);
        go(s, FIRE, 28);
        Host.press(s, FIRE);
        Host.waitFor(s, 0x20003000);
        // The soft keys are live once the level's first tick has run.
        for (int i = 0; i < 400 && !s.needsRedraw; i++) {
            Thread.sleep(25);
        }
        // From play RIGHT_SOFT opens menu 168; help entered from there returns to 168, again with
        // item 3 selected.
        go(s, RIGHT_SOFT, 168);
        cursor(s, 3);
        go(s, FIRE, 92);
        go(s, RIGHT_SOFT, 100);
        go(s, RIGHT_SOFT, 108);
        go(s, RIGHT_SOFT, 116);
        go(s, RIGHT_SOFT, 168);
        assertEquals(3, s.selectedItem);
    }

    @Test
    public void aboutPageHasOnlyBack() throws Exception {
        GameScreen s = Host.toMainMenu().screen;
        cursor(s, 2);
        go(s, FIRE, 84);
        assertEquals(0, s.softKeys[4]);
        assertEquals(1027, s.softKeys[8]);
        go(s, LEFT_SOFT, 140);
        assertEquals(2, s.selectedItem);
    }

    @Test
    public void resetProgressClearsRecordZeroAndTheSuspendedGame() throws Exception {
        GameData game = Host.toMainMenu();
        // Lead byte 121 and bytes 5 to 12 all 0xFF; after the restart unlockedLevelsLow reads -1,
        // every bit set, so the unlock masks are read from those bytes.
        byte[] progress = new byte[803];
        progress[0] = 121;
        for (int i = 5; i < 13; i++) {
            progress[i] = -1;
        }
        game.writeRecord(0, progress, true);
        game.writeRecord("RSGAME", new byte[] {121, 0, 0, 0, 0});
        game = restart(game);
        GameScreen s = game.screen;
        assertEquals(-1, GameScreen.unlockedLevelsLow);
        // With a save present Continue heads the list, which moves the options from item 1 to item
        // 2.
        cursor(s, 2);
        go(s, FIRE, 196);
        cursor(s, 4);
        // Option 4 asks on screen 0: the left soft key answers no and returns to the options; the
        // right one goes on to screen 20 and then the main menu, by which time both records are
        // deleted and Continue is gone.
        go(s, FIRE, 0);
        go(s, LEFT_SOFT, 196);
        go(s, FIRE, 0);
        go(s, RIGHT_SOFT, 20);
        go(s, RIGHT_SOFT, 140);
        assertNull(game.readRecord(0));
        assertNull(GameData.readRecord("RSGAME"));
        assertEquals(5, s.menuBlock[2]);
        game = restart(game);
        // With record 0 deleted the start-up masks remain: bit 0 of the low one and bit 23 of the
        // high one.
        assertEquals(1, GameScreen.unlockedLevelsLow);
        assertEquals(1 << 23, GameScreen.unlockedLevelsHigh);
    }

    @Test
    public void exitEndsTheMidletAndNoGoesBack() throws Exception {
        GameData game = Host.toMainMenu();
        GameScreen s = game.screen;
        // UP wraps to item 4, which asks on screen 124; the left soft key goes back, the right one
        // ends the MIDlet, seen as the bridge no longer returning this game as current.
        go(s, UP, 140);
        go(s, FIRE, 124);
        go(s, LEFT_SOFT, 140);
        go(s, FIRE, 124);
        Host.press(s, RIGHT_SOFT);
        Thread.sleep(500);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
