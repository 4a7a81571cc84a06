/*
 * Checks that a first start stores setting 1 and record 2 byte 0, and that a restart opens on
 * screen 56.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenReachesMainMenuAndASecondStartSkipsTheLanguage() throws Exception {
        GameData game = Host.toMainMenu();
        assertEquals(1, game.getSetting(1));
        assertEquals(0, game.readRecord(2)[0]);
        game = Host.restart(game);
        Host.waitFor(game.screen, Host.MENU | 56);
    }
}
