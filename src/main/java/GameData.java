import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It starts GameScreen and serves it the resources (one file per id in the jar root:
 * /id.png, /id.ints, /id.bytes, /id.font), the texts of the chosen language (/text_code.txt), the
 * numbered records and settings of the store "GAMEDATA", and random numbers.
 */
public class GameData extends MIDlet {
    private static final String STORE = "GAMEDATA";
    // Record 1 of GameData holds the settings, one byte each.
    private static final int SETTINGS_RECORD = 1;
    private static final Random RND = new Random();

    GameScreen screen;
    // Gate of the music (clip type 0): setting 1.
    public boolean suspendRequested;
    // Gate of the other clip types: setting 0.
    public boolean running;
    private final Hashtable texts = new Hashtable();
    private byte[] settings;

    protected void startApp() {
        if (screen != null) {
            screen.startThread();
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        try {
            screen = new GameScreen(this);
        } catch (IOException e) {
            notifyDestroyed();
            return;
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.applyState(0x1000);
        screen.startThread();
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.silence();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopThread();
            screen.releaseAllSounds();
        }
        notifyDestroyed();
    }

    // ---- resources

    private static InputStream resource(String name) {
        return GameData.class.getResourceAsStream(name);
    }

    /** The whole named resource, or null when it is absent. */
    public static byte[] readResource(String name) {
        InputStream in = resource(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Tokens of a text resource: words separated by white space or commas, '#' to the line end is a comment. */
    private static String[] tokens(String name) {
        byte[] raw = readResource(name);
        return raw == null ? null : tokenize(utf8(raw));
    }

    private static String[] tokenize(String s) {
        java.util.Vector v = new java.util.Vector();
        StringBuffer tok = new StringBuffer();
        boolean comment = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == '\n') {
                comment = false;
            }
            if (comment) {
                continue;
            }
            if (c == '#' || c <= ' ' || c == ',') {
                comment = c == '#';
                if (tok.length() > 0) {
                    v.addElement(tok.toString());
                    tok.setLength(0);
                }
            } else {
                tok.append(c);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    private static int parseInt(String t) {
        boolean neg = t.startsWith("-");
        String u = neg ? t.substring(1) : t;
        long v = u.startsWith("0x") || u.startsWith("0X") ? Long.parseLong(u.substring(2), 16) : Long.parseLong(u);
        return (int) (neg ? -v : v);
    }

    private static String utf8(byte[] raw) {
        try {
            return new String(raw, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(raw);
        }
    }

    /** Resource id as a flat int array (/id.ints); an empty file gives int[0]. */
    public static int[] loadInts(int id) {
        String[] t = tokens("/" + id + ".ints");
        if (t == null) {
            return null;
        }
        int[] out = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            out[i] = parseInt(t[i]);
        }
        return out;
    }

    /** Raw bytes of resource id: an image (/id.png), a byte table (/id.bytes) or a word stream (/id.ints, big-endian). */
    public static byte[] readBytes(int id) {
        byte[] raw = readResource("/" + id + ".png");
        if (raw != null) {
            return raw;
        }
        String[] t = tokens("/" + id + ".bytes");
        if (t != null) {
            raw = new byte[t.length];
            for (int i = 0; i < t.length; i++) {
                raw[i] = (byte) parseInt(t[i]);
            }
            return raw;
        }
        int[] words = loadInts(id);
        if (words == null) {
            return null;
        }
        raw = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++) {
            raw[4 * i] = (byte) (words[i] >> 24);
            raw[4 * i + 1] = (byte) (words[i] >> 16);
            raw[4 * i + 2] = (byte) (words[i] >> 8);
            raw[4 * i + 3] = (byte) words[i];
        }
        return raw;
    }

    public static Image readImage(int id) throws IOException {
        byte[] raw = readResource("/" + id + ".png");
        if (raw == null) {
            throw new IOException("no image " + id);
        }
        return Image.createImage(raw, 0, raw.length);
    }

    /**
     * A stream over a font resource (/id.font: image id, descent and line height; the glyphs on
     * one line; then x, y, width and advance of each glyph), in the layout GameScreen.loadFont reads.
     * A missing font gives an empty stream, whose first read throws an IOException.
     */
    public static DataInputStream openStream(int id) {
        byte[] raw = readResource("/" + id + ".font");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (raw != null) {
                writeFont(utf8(raw), new DataOutputStream(bytes));
            }
        } catch (IOException e) {
        }
        return new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void writeFont(String s, DataOutputStream out) throws IOException {
        String[] lines = new String[3];
        int n = 0;
        int pos = 0;
        // The first two lines that are not comments are the header and the glyph string.
        while (n < 2) {
            int end = s.indexOf('\n', pos);
            String line = s.substring(pos, end);
            pos = end + 1;
            if (!line.startsWith("#")) {
                lines[n++] = line;
            }
        }
        String[] head = tokenize(lines[0]);
        out.writeInt(parseInt(head[0]));
        out.writeByte(parseInt(head[1]));
        out.writeByte(parseInt(head[2]));
        out.writeUTF(lines[1]);
        String[] m = tokenize(s.substring(pos));
        for (int i = 0; i < m.length; i++) {
            out.writeByte(parseInt(m[i]));
        }
    }

    /** Uniform in [0, n) for n >= 1. */
    public static int random(int n) {
        return (RND.nextInt() >>> 1) % n;
    }

    public static void finishLoading() {
    }

    public static void setDisplayMode(int mode) {
    }

    /** Packed sound bytes: none, the sounds are plain resources named by soundResourceName. */
    public static byte[] loadPackedSound(int soundId) {
        return null;
    }

    public static int packedSoundFormat() {
        return 0;
    }

    public static String soundResourceName(int soundId, String ext) {
        return "/" + soundId + "." + ext;
    }

    // ---- texts

    /** Loads the default texts and the settings. */
    public void open() throws IOException {
        setLanguage("en");
        settings = readRecord(SETTINGS_RECORD);
        if (settings == null) {
            settings = new byte[] {1, 1, 1, 1, 1, 1};
        }
        applySettings();
    }

    public void setLanguage(String code) {
        byte[] raw = readResource("/text_" + code + ".txt");
        if (raw == null) {
            return;
        }
        texts.clear();
        String s = utf8(raw);
        int pos = 0;
        while (pos < s.length()) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(pos, end);
            pos = end + 1;
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                texts.put(Integer.valueOf(line.substring(0, eq).trim()), unescape(line.substring(eq + 1)));
            }
        }
    }

    /** "\n" in a text file stands for a line break. */
    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }

    public String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    // ---- records

    private RecordStore store(boolean create) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, create);
            // Record n of GameData is record id n + 1 of the store; an empty record is an absent one.
            while (rs.getNumRecords() < 6) {
                rs.addRecord(new byte[0], 0, 0);
            }
            return rs;
        } catch (Exception e) {
            return null;
        }
    }

    /** Numbered record, or null when absent. */
    public byte[] readRecord(int n) {
        RecordStore rs = store(true);
        try {
            byte[] data = rs.getRecord(n + 1);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Stores record n; null clears it. */
    public void writeRecord(int n, byte[] data, boolean flag) {
        RecordStore rs = store(true);
        try {
            rs.setRecord(n + 1, data == null ? new byte[0] : data, 0, data == null ? 0 : data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    public int recordLength(int n) {
        byte[] data = readRecord(n);
        return data == null ? 0 : data.length;
    }

    private static void close(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Record 1 of the RMS store, or null when the store is absent or empty. */
    public static byte[] readRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                close(rs);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets or adds record 1 of the store, creating it if needed. */
    public void writeRecord(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                close(rs);
            }
        } catch (Exception e) {
        }
    }

    // ---- settings

    public int getSetting(int k) {
        return settings[k];
    }

    public void setSetting(int k, int v) {
        settings[k] = (byte) v;
        writeRecord(SETTINGS_RECORD, settings, false);
        applySettings();
    }

    private void applySettings() {
        suspendRequested = settings[1] != 0;
        running = settings[0] != 0;
    }

    public void reset() {
    }
}
