import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameData in MicroEmulator's headless host and drives it. The record store is kept in
 * files under user.home (target/home), so a restart keeps it and a fresh start wipes it.
 */
final class Host {
    static final int MENU = 0x20002000;
    private static GameData current;

    private Host() {
    }

    /** A first start, with an empty record store; the MIDlet of an earlier start is ended first. */
    static GameData start() throws Exception {
        if (current != null) {
            current.destroyApp(true);
            Thread.sleep(300);
        }
        wipe(new File(System.getProperty("user.home"), ".microemulator"));
        return launch();
    }

    /** Ends the MIDlet and starts it again on the same record store. */
    static GameData restart(GameData old) throws Exception {
        old.destroyApp(true);
        return launch();
    }

    /** A first start, answered English and sound on, up to the main menu. */
    static GameData toMainMenu() throws Exception {
        GameData game = start();
        GameScreen s = game.screen;
        waitFor(s, MENU | 32);
        press(s, -5);
        waitFor(s, MENU | 56);
        press(s, -7);
        waitFor(s, MENU | 140);
        return game;
    }

    private static void wipe(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
        }
        f.delete();
    }

    private static GameData launch() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--rms", "file", "--appclassloader", "system", "GameData"};
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != before && m instanceof GameData && ((GameData) m).screen != null) {
                current = (GameData) m;
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Waits until the state word equals state. */
    static void waitFor(GameScreen s, int state) throws InterruptedException {
        for (int i = 0; i < 1200 && s.stateFlags != state; i++) {
            Thread.sleep(25);
        }
        if (s.stateFlags != state) {
            throw new AssertionError("state 0x" + Integer.toHexString(s.stateFlags) + ", expected 0x" + Integer.toHexString(state));
        }
    }

    static void press(GameScreen s, int key) throws InterruptedException {
        s.keyPressed(key);
        Thread.sleep(80);
        s.keyReleased(key);
        Thread.sleep(80);
    }
}
