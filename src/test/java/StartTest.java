import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenReachesMainMenu() throws Exception {
        GameData game = Host.start();
        GameScreen s = game.screen;
        Host.waitFor(s, 0x20002000 | 32);
        Host.press(s, -5);
        Host.waitFor(s, 0x20002000 | 56);
        Host.press(s, -7);
        Host.waitFor(s, 0x20002000 | 140);
        assertEquals(1, game.getSetting(1));
        assertEquals(0, game.readRecord(2)[0]);
    }
}
