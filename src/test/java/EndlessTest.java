import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class EndlessTest {
    private GameData game;

    @After
    public void end() {
        // The statics of GameScreen are shared, so no game may go on running into the next test.
        game.destroyApp(true);
    }

    @Test
    public void enteringPlayStartsTheLoopingMusicOfTheWorldAndPauseStopsIt() throws Exception {
        game = Host.toMainMenu();
        GameScreen s = toLevel55();
        Player music = null;
        // The loader thread enters play, then creates the player.
        for (int i = 0; i < 80 && music == null; i++) {
            Thread.sleep(25);
            music = player(s, GameScreen.musicTracks[GameScreen.flagBits[1]]);
        }
        Thread.sleep(100);
        assertEquals(Player.STARTED, music.getState());
        Host.press(s, -7);
        Host.waitFor(s, Host.MENU | 168);
        assertEquals(Player.PREFETCHED, music.getState());
    }

    @Test
    public void enteringPlayWithSoundOffCreatesNoPlayer() throws Exception {
        game = Host.start();
        Host.waitFor(game.screen, Host.MENU | 32);
        Host.press(game.screen, -5);
        Host.waitFor(game.screen, Host.MENU | 56);
        Host.press(game.screen, -6);
        Host.waitFor(game.screen, Host.MENU | 140);
        GameScreen s = toLevel55();
        play(s);
        Object[] players = (Object[]) field(s, "players");
        for (int i = 0; i < players.length; i++) {
            assertNull(players[i]);
        }
    }

    @Test
    public void theTrackOfAnotherWorldFreesTheSlotOfTheOneBefore() throws Exception {
        game = Host.toMainMenu();
        GameScreen s = game.screen;
        Method m = GameScreen.class.getDeclaredMethod("playClipWith", int.class, int.class, int.class, boolean.class);
        m.setAccessible(true);
        for (int id = 128; id <= 132; id++) {
            m.invoke(s, 0, id, -1, false);
        }
        assertNull(player(s, 131));
        assertNotNull(player(s, 132));
    }

    @Test
    public void aSoundThatCannotBeLoadedStaysSilentAndPlayGoesOn() throws Exception {
        GameScreen.musicTracks[4] = 127;
        try {
            game = Host.toMainMenu();
            GameScreen s = toLevel55();
            play(s);
            assertNull(player(s, 127));
            long t = GameScreen.elapsedMillis;
            Thread.sleep(300);
            assertTrue(GameScreen.elapsedMillis > t);
        } finally {
            GameScreen.musicTracks[4] = 132;
        }
    }

    @Test
    public void debugCodeThenStarCyclesTheLanguageAndHashShowsTheNextMessage() throws Exception {
        game = Host.toMainMenu();
        GameScreen s = toLevel55();
        play(s);
        typeCode(s, '9');
        assertTrue(GameScreen.debugMode);
        Host.press(s, '*');
        Thread.sleep(100);
        assertEquals(1, game.readRecord(2)[0]);
        Host.press(s, '#');
        Thread.sleep(100);
        // Level 55 has no dialog of its own, so the first message is that of chest 0 (type 0).
        assertEquals(1097, GameScreen.dialogs[GameScreen.currentDialog + 3]);
        typeCode(s, '9');
        assertFalse(GameScreen.debugMode);
    }

    @Test
    public void eachNewEndlessMinuteShowsMessage1102RaisesTheLiquidAndRescalesTheWeights() throws Exception {
        game = Host.toMainMenu();
        play(toLevel55());
        int speed = GameScreen.liquid[3];
        GameScreen.elapsedMillis = 59900;
        for (int i = 0; i < 40 && GameScreen.clockMinutes == 0; i++) {
            Thread.sleep(25);
        }
        assertEquals(1, GameScreen.clockMinutes);
        assertEquals(speed + 5, GameScreen.liquid[3]);
        // Table 217 takes shape 0 from 100 at minute 0 to 50 at minute 10.
        assertEquals(95, GameScreen.pieceWeights[3]);
        assertEquals(1102, GameScreen.dialogs[GameScreen.currentDialog + 3]);
    }

    @Test
    public void theClimbingCameraScrollsTheBoardAndTheSpawnerPlacesAPlatformAndAWalker() throws Exception {
        game = Host.toMainMenu();
        GameScreen s = toLevel55();
        play(s);
        s.stopThread();
        Thread.sleep(300);
        // The walker stands on a row of stones 22 rows up, in minute 2, when a second may join it.
        for (int c = 0; c < 14; c++) {
            GameScreen.boardCells[22 * 14 + c] = 0x31;
        }
        int[] a = GameScreen.walkers;
        a[0] = 1;
        a[1] = 7 * 4352;
        a[2] = 22 * 4352;
        GameScreen.elapsedMillis = 120000;
        GameScreen.clockMinutes = 2;
        s.startThread();
        for (int i = 0; i < 400 && ((a[22] & 1) == 0 || GameScreen.baseY != 22 * 4352 - 17920); i++) {
            Thread.sleep(25);
        }
        // The camera follows it to 17920 under its feet, past levelCounter (17 rows): the board
        // moves up a row. On the way the spawner placed a platform and dropped a walker onto it.
        assertEquals(22 * 4352 - 17920, GameScreen.baseY);
        assertEquals(4352, GameScreen.mapTick);
        assertEquals(1, GameScreen.platforms[0] & 1);
        assertEquals(1, a[22] & 1);
        assertEquals(GameScreen.platforms[1] + 4352, a[23]);
    }

    @Test
    public void theRunEndsWhenTheLiquidCoversTheViewWithOutcome1072ARecordAndTheInitials() throws Exception {
        game = Host.toMainMenu();
        GameScreen s = toLevel55();
        play(s);
        GameScreen.elapsedMillis = 30000;
        GameScreen.liquid[2] = GameScreen.baseY + 81920;
        for (int i = 0; i < 200 && (GameScreen.gameState != 1024 || GameScreen.subState < 10); i++) {
            Thread.sleep(25);
        }
        assertEquals(0x802, GameScreen.flagBits[0] & 0x806);
        assertEquals(game.getText(1072), new String(GameScreen.textLines[7]));
        for (int i = 0; i < 60 && s.stateFlags != (Host.MENU | 8); i++) {
            Host.press(s, -5);
        }
        Host.waitFor(s, Host.MENU | 8);
        assertEquals(30, GameScreen.bestRecords[(55 << 1) + 1]);
    }

    /** Main menu: "Play" (the first item while no game is suspended), left to level 55, fire. */
    private GameScreen toLevel55() throws Exception {
        GameScreen s = game.screen;
        Host.press(s, -5);
        Host.waitFor(s, Host.MENU | 28);
        Host.press(s, -3);
        Thread.sleep(500);
        assertEquals(55, GameScreen.currentLevel);
        // Fire acts only once the wave has uncovered the screen.
        for (int i = 0; i < 40 && s.stateFlags == (Host.MENU | 28); i++) {
            Host.press(s, -5);
        }
        Host.waitFor(s, 0x20003000);
        return s;
    }

    /** Closes the intro panel. */
    private static void play(GameScreen s) throws Exception {
        for (int i = 0; i < 40 && GameScreen.gameState != 128; i++) {
            Host.press(s, -5);
        }
        assertEquals(128, GameScreen.gameState);
    }

    /** Code 7-8-3-8-3-n, after an arrow that empties the code buffer. */
    private static void typeCode(GameScreen s, char n) throws Exception {
        int[] keys = {-3, '7', '8', '3', '8', '3', n};
        for (int i = 0; i < keys.length; i++) {
            Host.press(s, keys[i]);
        }
        Thread.sleep(100);
    }

    /** The player of a sound id, or null when none holds it. */
    private static Player player(GameScreen s, int soundId) throws Exception {
        short[] ids = (short[]) field(s, "slotSoundIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == soundId) {
                return ((Player[]) field(s, "players"))[i];
            }
        }
        return null;
    }

    private static Object field(GameScreen s, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }
}
