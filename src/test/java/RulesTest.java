import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Faults in the rules that the jobs rest on, one test each, grouped by the part they are in. */
public class RulesTest {
    private static final int FIRE = -5, DOWN = -2, RIGHT = -4, RIGHT_SOFT = -7;

    private static void go(GameScreen s, int key, int screen) throws InterruptedException {
        Host.press(s, key);
        Host.waitFor(s, Host.MENU | screen);
        for (int i = 0; i < 200 && (GameScreen.scrollY >> 16) < 320; i++) {
            Thread.sleep(25);
        }
    }

    /** From a first start into level 0 (the first item of the main menu is "Play" then). */
    private static GameScreen toGame() throws Exception {
        GameScreen s = Host.toMainMenu().screen;
        go(s, FIRE, 28);
        Host.press(s, FIRE);
        Host.waitFor(s, 0x20003000);
        // The soft keys are live once the level's first tick has run.
        for (int i = 0; i < 400 && !s.needsRedraw; i++) {
            Thread.sleep(25);
        }
        return s;
    }

    /** Level 0, paused, so the loop leaves the level's tables alone while a test calls into them. */
    private static GameScreen toPausedGame() throws Exception {
        GameScreen s = toGame();
        go(s, RIGHT_SOFT, 168);
        return s;
    }

    /** Calls a private method of GameScreen that the program reaches only with data it does not ship yet. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- menus

    @Test
    public void pauseOnAnInterruptionStartsAFreshHistory() throws Exception {
        GameScreen s = toGame();
        s.hideNotify();
        s.showNotify();
        Host.waitFor(s, Host.MENU | 168);
        assertEquals(1, s.stackDepth);
    }

    @Test
    public void textScrollsToItsEndAndNotOnePixelPast() throws Throwable {
        GameScreen s = Host.toMainMenu().screen;
        while (s.selectedItem != 3) {
            Host.press(s, DOWN);
        }
        go(s, FIRE, 92);
        // Four steps of 4 px, as four ticks of a held down key: 250 px of text in a 235 px box.
        for (int i = 0; i < 4; i++) {
            call(null, "scrollDown", 0);
        }
        assertEquals(GameScreen.textHeights[0] - GameScreen.visibleHeights[0], GameScreen.scrollPos[0]);
    }

    @Test
    public void saveAndQuitLeavesTheMainMenuNoLeftSoftKey() throws Exception {
        GameScreen s = toPausedGame();
        Host.press(s, -1);
        go(s, FIRE, 140);
        // The right soft key (slot 0) selects; the left one (slot 1) has nothing to go back to.
        assertEquals(0x100000, s.softKeys[7]);
        assertEquals(0, s.softKeys[11]);
    }

    // ---- level select

    @Test
    public void openLevelWithoutDataStaysLocked() throws Exception {
        GameData game = Host.toMainMenu();
        byte[] progress = new byte[803];
        progress[0] = 121;
        progress[4] = 32;
        for (int i = 5; i < 13; i++) {
            progress[i] = -1;
        }
        game.writeRecord(0, progress, true);
        game = Host.restart(game);
        GameScreen s = game.screen;
        Host.waitFor(s, Host.MENU | 56);
        go(s, RIGHT_SOFT, 140);
        go(s, FIRE, 28);
        Thread.sleep(300);
        assertEquals(32, GameScreen.currentLevel);
        assertNotEquals(0x40000001, s.softKeys[7]);
    }

    // ---- results panel

    @Test
    public void unitsRowLaysOutItsOwnText() throws Throwable {
        GameScreen s = toPausedGame();
        GameScreen.resultRows = new int[] {0x10};
        GameScreen.lineWidths[9] = null;
        call(s, "drawStateMessages", 0, 0, 208);
        assertNotNull(GameScreen.lineWidths[9]);
    }

    @Test
    public void rowSlidInFromTheLeftComesToRestCentred() throws Throwable {
        GameScreen s = toPausedGame();
        GameScreen.resultRows = new int[] {0x400 | 0x100};
        GameScreen.subState = 0;
        GameScreen.timers[1] = 65536;
        Image image = Image.createImage(240, 60);
        try {
            call(s, "drawRow", image.getGraphics(), 10, 216, 10, 3, 0, 65536);
        } catch (NullPointerException e) {
            // The row's text was never laid out; the box is drawn before it.
        }
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, 30, 240, 1);
        assertEquals(row[239], row[4]);
        assertNotEquals(row[239], row[120]);
    }

    // ---- shapes and board

    @Test
    public void shapeHeaderKeepsItsColourAndTheGridIsNormalised() throws Throwable {
        int[] shape = new int[24 + 4 * 4];
        shape[3] = 0xFF3366A0;
        shape[7] = 2;
        shape[24] = 0x30;
        call(null, "clearLowNibbles", shape, 0);
        assertEquals(0xFF3366A0, shape[3]);
        assertEquals(3, shape[24]);
    }

    @Test
    public void contactOnTheLastBoardCellDoesNotReadPastTheBoard() throws Throwable {
        GameScreen s = toPausedGame();
        int last = GameScreen.boardCells.length - 1;
        GameScreen.boardCells[last] = 5 << 24 | 0x200 | 4;
        int[] piece = new int[9];
        piece[1] = 13 * 4352;
        piece[2] = GameScreen.mapTick + last / 14 * 4352;
        call(s, "resolveContact", piece, 0, GameScreen.shapeTable);
    }

    // ---- actors

    @Test
    public void walkerWithNoActiveBlockKeepsItsTarget() throws Throwable {
        GameScreen s = toPausedGame();
        GameScreen.walkers = new int[22];
        GameScreen.walkers[1] = 3 * 4352;
        GameScreen.walkers[2] = 5 * 4352;
        GameScreen.routes = new int[1][84];
        GameScreen.blockList[0] &= ~1;
        s.steerToward(0, false);
        assertEquals(0, GameScreen.walkers[14]);
    }

    // ---- liquid

    @Test
    public void codeThreeBringsTheLiquidToTheFloorLine() throws Exception {
        GameScreen s = toGame();
        for (int i = 0; i < 40 && GameScreen.gameState != 128; i++) {
            Host.press(s, FIRE);
        }
        GameScreen.liquid[2] = -4352;
        int[] code = {RIGHT, '7', '8', '3', '8', '3', '3'};
        for (int i = 0; i < code.length; i++) {
            Host.press(s, code[i]);
        }
        for (int i = 0; i < 200 && (GameScreen.liquid[2] == -4352 || GameScreen.cameraShift != 0); i++) {
            Thread.sleep(25);
        }
        assertEquals(0, GameScreen.liquid[2]);
    }

    // ---- debug mode

    @Test
    public void debugPreviewWrapsAfterALevelWithMoreMessages() throws Exception {
        GameScreen s = toGame();
        int[] code = {RIGHT, '7', '8', '3', '8', '3', '9'};
        for (int i = 0; i < code.length; i++) {
            Host.press(s, code[i]);
        }
        try {
            GameScreen.debugCursor = 5;
            Host.press(s, '#');
            Thread.sleep(200);
            assertEquals(0, GameScreen.debugCursor);
        } finally {
            GameScreen.debugMode = false;
            GameScreen.debugCursor = 0;
        }
    }
}
