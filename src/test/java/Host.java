import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameData in MicroEmulator's headless host, with the record store in memory, and drives it. */
final class Host {
    private Host() {
    }

    static GameData start() throws Exception {
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "GameData"};
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof GameData && ((GameData) m).screen != null) {
                return (GameData) m;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Waits until the state word equals state. */
    static void waitFor(GameScreen s, int state) throws InterruptedException {
        for (int i = 0; i < 400 && s.stateFlags != state; i++) {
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
