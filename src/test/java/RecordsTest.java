/*
 * Drives the game end to end through Host key presses and polls GameScreen's static fields to
 * check level wins, record entry, level unlocking and saving across a restart, and calls the
 * private updateProgress by reflection to test the record rules directly. Each test boots its own
 * instance into the game field, which end destroys afterwards. GameScreen's statics outlive an
 * instance, so the restart test clears them first to prove the values come back from the saved
 * record. Menu key presses are preceded by settle or ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {
    private static final int GAME = 0x20003000;
    /**
     * Replaced by Host.restart, so end always destroys the latest instance; it stays null if a
     * test fails before booting.
     */
    private GameData game;

    @After
    public void end() {
        if (game != null) {
            game.destroyApp(true);
        }
    }

    @Test
    public void wonLevelTalliesTakesInitialsUnlocksTheNextAndKeepsItAllAfterARestart() throws Exception {
        GameScreen s = toLevelSelect();
        winLevel(s);
        waitUntil(() -> GameScreen.gameState == 512);
        // The tally checked against the saved score below is lives plus flagBits[10] and
        // flagBits[11].
        int total = GameScreen.lives + GameScreen.flagBits[10] + GameScreen.flagBits[11];
        assertTrue(GameScreen.flagBits[11] > 0);
        // Fire is pressed repeatedly until the results give way to state 8.
        while (GameScreen.gameState != 8) {
            Host.press(s, -5);
        }
        Host.waitFor(s, Host.MENU | 8);
        // Bit 1 marks a score record and bit 2 a time record (see updateProgress below), so 3
        // means both were set.
        assertEquals(3, GameScreen.slotMask);
        // Records sit in pairs per level: score at 2 * level and time at 2 * level + 1.
        assertEquals(total, GameScreen.bestRecords[0]);
        settle(s);
        // Slot 0 starts empty (symbol 33): right gives symbol 0, fire and "next" move on, and
        // leaving slot 2 copies the score initials to the time record, which ends on slot 5.
        int[] keys = {-4, -5, -4, -4, -7, -5, -7};
        for (int i = 0; i < keys.length; i++) {
            Host.press(s, keys[i]);
            settle(s);
        }
        // Back on level select, the win has unlocked level 1 and moved the selection to it.
        ready(s, Host.MENU | 28);
        waitUntil(() -> GameScreen.currentLevel == 1);
        // Clearing these means the asserts after the restart can only pass if the values were
        // reloaded from storage.
        GameScreen.bestRecords = null;
        GameScreen.recordInitials = null;
        GameScreen.unlockedLevelsLow = 0;
        game = Host.restart(game);
        Host.waitFor(game.screen, Host.MENU | 56);
        Host.press(game.screen, -7);
        Host.waitFor(game.screen, Host.MENU | 140);
        // Record 0 holds 803 bytes.
        assertEquals(803, game.readRecord(0).length);
        assertEquals(total, GameScreen.bestRecords[0]);
        assertTrue(GameScreen.bestRecords[1] > 0);
        byte[] initials = {24, 26, 26, 24, 26, 26};
        for (int i = 0; i < 6; i++) {
            assertEquals(initials[i], GameScreen.recordInitials[i]);
        }
        assertEquals(26, GameScreen.timeInitials[2]);
        // Bits 0 and 1 are set: level 0 and the newly won level 1.
        assertEquals(3, GameScreen.unlockedLevelsLow);
    }

    @Test
    public void levelSelectSlidesIgnoresFireOnALockedLevelGoesBackAndStartsAnOpenLevel() throws Exception {
        GameScreen s = toLevelSelect();
        Host.press(s, -3);
        settle(s);
        Host.press(s, -3);
        settle(s);
        // Two presses from level 0 wrap round to level 54.
        assertEquals(54, GameScreen.currentLevel);
        Host.press(s, -5);
        Thread.sleep(300);
        // Fire on the locked level is ignored, so after 300 ms the screen is still level select.
        assertEquals(Host.MENU | 28, s.stateFlags);
        Host.press(s, -4);
        settle(s);
        Host.press(s, -4);
        settle(s);
        Host.press(s, -6);
        Host.waitFor(s, Host.MENU | 140);
        settle(s);
        Host.press(s, -5);
        ready(s, Host.MENU | 28);
        Host.press(s, -7);
        Host.waitFor(s, GAME);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void unlockCodeOnLevelSelectOpensEveryLevelAndSavesRecordZero() throws Exception {
        GameScreen s = toLevelSelect();
        Host.press(s, -4);
        settle(s);
        Host.press(s, '7');
        Host.press(s, '8');
        Host.press(s, '3');
        Host.press(s, '8');
        Host.press(s, '3');
        Host.press(s, '8');
        // readRecord is checked for null first, since record 0 may not exist until the code is
        // saved.
        waitUntil(() -> game.readRecord(0) != null && game.readRecord(0)[5] == -1);
        byte[] record = game.readRecord(0);
        // Byte 4 stores the selected level, 1 after the single right press; the eight bytes after
        // it are all set.
        assertEquals(1, record[4]);
        for (int i = 5; i < 13; i++) {
            assertEquals(-1, record[i]);
        }
    }

    @Test
    public void winningTheLastLevelOfAWorldShowsWorldCompleteThenLevelSelect() throws Exception {
        GameScreen s = toLevelSelect();
        // Code 8 opens the shipped level 9, whose stream is level 0's.
        Host.press(s, -1);
        for (char c : "783838".toCharArray()) {
            Host.press(s, c);
        }
        // Polling waits for bit 9 of the low unlock mask.
        waitUntil(() -> (GameScreen.unlockedLevelsLow & 1 << 9) != 0);
        GameScreen.currentLevel = 9;
        winLevel(s);
        while (GameScreen.gameState != 8) {
            Host.press(s, -5);
        }
        Host.waitFor(s, Host.MENU | 8);
        settle(s);
        // Right soft is pressed for as long as screen 8 stays up.
        while (s.stateFlags == (Host.MENU | 8)) {
            Host.press(s, -7);
        }
        // Screen 132 comes between the result and level select; the selection then moves on to
        // level 10.
        ready(s, Host.MENU | 132);
        Host.press(s, -7);
        ready(s, Host.MENU | 28);
        waitUntil(() -> GameScreen.currentLevel == 10);
    }

    @Test
    public void aBetterScoreOrTimeIsARecordATieIsNot() throws Exception {
        stoppedGame();
        GameScreen.currentLevel = 3;
        GameScreen.bestRecords[6] = 100;
        GameScreen.bestRecords[7] = 50;
        GameScreen.lives = 100;
        GameScreen.elapsedMillis = 50999;
        // 50999 ms ties the 50 record, so time is compared in whole seconds rounded down; equal
        // lives are no record either.
        assertEquals(0, updateProgress(true));
        GameScreen.lives = 101;
        assertEquals(1, updateProgress(true));
        GameScreen.elapsedMillis = 49000;
        // Lives 101 now tie the record set by the previous call, so only the time bit is set: 49
        // beats 50.
        assertEquals(2, updateProgress(true));
        GameScreen.lives = 500;
        GameScreen.elapsedMillis = 1000;
        // A lost level sets no bit and leaves 101 and 49 untouched despite far better numbers.
        assertEquals(0, updateProgress(false));
        assertEquals(101, GameScreen.bestRecords[6]);
        assertEquals(49, GameScreen.bestRecords[7]);
    }

    @Test
    public void onLevels51To55ALongerTimeIsTheRecord() throws Exception {
        stoppedGame();
        GameScreen.lives = 0;
        for (int level = 50; level <= 51; level++) {
            GameScreen.currentLevel = level;
            GameScreen.bestRecords[2 * level + 1] = 50;
            GameScreen.elapsedMillis = 60000;
            // At level 50 a 60 s time does not beat 50 s, at level 51 it does.
            assertEquals(level == 51 ? 2 : 0, updateProgress(true));
        }
    }

    @Test
    public void aWinUnlocksTheNextLevelAndEveryTenthLevelAlsoAnEndlessOne() throws Exception {
        stoppedGame();
        GameScreen.currentLevel = 9;
        updateProgress(true);
        assertEquals(1 | 1 << 10, GameScreen.unlockedLevelsLow);
        assertEquals(1 << 23 | 1 << 22, GameScreen.unlockedLevelsHigh);
        // Level 9's win sets dwellCounter to 10 << 16 | 20.
        assertEquals(10 << 16 | 20, GameScreen.dwellCounter);
        GameScreen.currentLevel = 10;
        updateProgress(false);
        // A lost level unlocks nothing.
        assertEquals(1 | 1 << 10, GameScreen.unlockedLevelsLow);
        GameScreen.currentLevel = 49;
        updateProgress(true);
        assertEquals(1 << 23 | 1 << 22 | 1 << 18, GameScreen.unlockedLevelsHigh);
    }

    private GameScreen toLevelSelect() throws Exception {
        game = Host.toMainMenu();
        settle(game.screen);
        Host.press(game.screen, -5);
        ready(game.screen, Host.MENU | 28);
        return game.screen;
    }

    /** A booted game whose loop is stopped, so the test alone drives GameScreen. */
    private void stoppedGame() throws Exception {
        game = Host.toMainMenu();
        // The 200 ms pause gives the loop time to stop before the test writes GameScreen's
        // statics.
        game.screen.stopThread();
        Thread.sleep(200);
    }

    /** Runs the private updateProgress and returns the record mask it left. */
    private int updateProgress(boolean success) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("updateProgress", boolean.class);
        m.setAccessible(true);
        m.invoke(game.screen, success);
        // slotMask is read straight after the call, so it reflects only that run.
        return GameScreen.slotMask;
    }

    /** Starts the selected level and wins it by its script: stones into columns 6 and 7 of row 0. */
    private static void winLevel(GameScreen s) throws Exception {
        Host.press(s, -5);
        Host.waitFor(s, GAME);
        // While in state 64, fire is pressed only once subState reaches 4, until state 128 is
        // reached.
        while (GameScreen.gameState != 128) {
            if (GameScreen.gameState == 64 && GameScreen.subState >= 4) {
                Host.press(s, -5);
            }
            Thread.sleep(25);
        }
        for (int c = 6; c <= 7; c++) {
            // The lambdas below need an effectively final copy of the loop variable.
            final int column = c;
            // Each stone drops only after the piece's low bit is set.
            waitUntil(() -> (GameScreen.currentPiece[0] & 1) != 0);
            if (column == 7) {
                Host.press(s, -4);
            }
            // Down is held until row 0's cell in that column turns to stone, then released.
            s.keyPressed(-2);
            waitUntil(() -> GameScreen.isStoneCell(GameScreen.boardCells[column]));
            s.keyReleased(-2);
        }
    }

    private static void ready(GameScreen s, int state) throws Exception {
        Host.waitFor(s, state);
        settle(s);
    }

    /** Waits for the wave and the tile slide to end, before which the menus take no key. */
    private static void settle(GameScreen s) throws Exception {
        // The high 16 bits of scrollY must reach 320; slideOffset is ignored except on screens 8
        // and 28.
        waitUntil(() -> GameScreen.scrollY >> 16 >= 320 && GameScreen.blinkPhase == 0
                && (GameScreen.slideOffset == 0 || s.currentScreenId != 8 && s.currentScreenId != 28));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 400 polls of 25 ms, about 10 seconds, and the assert then fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
