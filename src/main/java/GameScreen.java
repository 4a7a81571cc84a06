import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// 游戏运行主屏幕：游戏循环、声音播放、按键输入与界面切换。
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    // 状态字高四位：可响应按键的状态
    static final int STATE_FLAG_REDRAW = 0x20000000;

    // 游戏画布尺寸常量
    private static final int GAME_WIDTH = 240;
    private static final int GAME_HEIGHT = 320;

    int stateFlags;
    public GameData profile;
    public int viewWidth;
    public int viewHeight;
    int lapTicks;
    int previousState;
    private Thread gameThread;
    private long lastTickTime;
    protected long animationTime;
    boolean paused;
    boolean needsRepaint;
    boolean hidden;
    private int startCode;

    /**
     * Entry i equals 1 << i, one entry per keyMap position (26).
     */
    /**
     * bitMasks[i] equals 1 << i for i from 0 to 25.
     */
    /**
     * Single-bit masks for bits 0 to 25.
     */
    private static final int[] bitMasks =
            {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
                    16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    private int[] keyMap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, '*', '0', '#', -11};

    long keyBits;
    long frameKeyBits;
    long pendingKeyBits;
    private int codeBuffer;
    private int[] codes;
    private int codeCount;
    public int score;
    protected int frameCounter;
    boolean needsRedraw;

    static final String[] soundExtensions =
            {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};

    /**
     * Parallel to soundExtensions; "bin" has no MIME type.
     */
    static final String[] mimeTypes =
            {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};

    private Player[] players;
    private InputStream[] soundStreams;
    private int[] mimeIndexes;
    private short[] slotSoundIds;
    private short[] playCounts;
    private boolean[] releaseOnEndFlags;
    private int pendingCommand;
    private int loadedSoundBytes;
    private int volume;
    private int loopsLeft;
    public int[] menuBlock;
    public int currentScreenId;
    public int selectedItem;
    public int[] screenStack;
    public int[] selectionStack;
    public int stackDepth;
    public int[] codeData;
    public int[] softKeys;

    static final Image[] scrollImages;
    static final int[] textWidths;
    static final int[] textHeights;
    static final int[] visibleHeights;
    static final int[] scrollPos;
    static char[][] textLines;
    static int[][] lineBreaks;
    static int[][] lineWidths;
    static Image fontImage;
    static String fontChars;
    static byte[] fontGlyphs;
    static int fontHeight;
    static int fontDescent;
    static int currentLevel;
    public static boolean debugMode;
    public static int debugCursor;
    static boolean paused3;
    static boolean dirty;
    static boolean fastMode;
    static long elapsedMillis;
    static long stateTime;
    static long messageTimer;
    // Screen state bits
    static int gameState;
    static int subState;
    static int animTick;
    // Frame counter, advanced on every draw
    static int drawTick;
    static int cameraShift;
    static int delayCounter;
    static int bonus;
    static int lives;
    static int payoutUnit;
    static int leftRepeat;
    static int rightRepeat;
    static int dropBoost;
    static int landCounter;
    static int baseY;
    static int cameraOverrideY;
    static int focusY;
    static int mapHeight;
    static int cameraMinY;
    static int currentDialog;
    static int dialogTimer;
    static int dialogHeight;
    static int dialogWidth;
    static int stackTop;
    static int levelCounter;
    static int mapTick;
    static int clockMinutes;
    static int bonusCounter;
    static int slideTargetX;
    static final int[] timers;
    static int minColumn;
    static int minRow;
    static int maxRow;
    static int maxColumn;
    static int pathRowOffset;
    static int searchStamp;
    // Reusable scratch char buffer for formatting numbers
    static final char[] digitBuffer;
    static final char[] charSet;
    static int[] boardCells;
    /**
     * Group marks per board cell, indexed like boardCells. The low 16 bits mark a whole cell and
     * bits 16 to 30 mark only its 0xFF00000F half.
     */
    static int[] pathCosts;
    static final int[] currentPiece;
    static final int[] activePiece;
    static final int[] tempPiece;
    static final int[] ghostPiece;
    static final int[] liftedGroup;
    static int[] liftedGroupShape;
    static int[] scorePopups;
    public static int[] shapeOffsets;
    public static int[] cellSizes;
    public static int[][] animFrames;
    static int[] colors;
    static int[] openHeap;
    static int[][] visitStamps;
    static int[] nodeX;
    static int[] nodeY;
    static int[][] pathParentX;
    static int[][] pathParentY;
    static int[] nodeScore;
    static int[][] pathCost;
    static int[] nodeHeuristic;
    static int[][] routes;
    static final Image[] hudImages;
    static int[] iconResourceIds;
    public static Image[] sprites;
    static final int[] iconIdA;
    static final int[] iconIdB;
    public static int[] skyColors;
    public static final int[] musicTracks;
    static byte[] rawBytes;
    static int[] counters;
    static int[] look49Offsets;
    static int[] look61Offsets;
    static int[] railLengths;
    static int[] pickupList;
    static int[] monsterList;
    static int[] resultRows;
    static int[] rewardTable;
    static final int[] chest4Open;
    static final int[] chest4Closed;
    static final int[] chest0Open;
    static final int[] chest0IdleA;
    static final int[] chest0IdleB;
    static final int[] chest2Open;
    static final int[] chest2Closed;
    // Walkers table, 22 ints per record
    public static int[] walkers;
    // Block list, 4 ints per record: flags, x, y, frame
    public static int[] blockList;
    public static int[] flagBits;
    public static int[] liquid;
    /**
     * Records of 9 ints; bit 256 of the first marks one already drawn.
     */
    public static int[] entityRecords;
    public static int[] shapeTable;
    public static int[] pieceWeights;
    public static int[] pieceOrder;
    /**
     * Records of 8 ints: flags, x, y, run length at 5, slide progress at 7.
     */
    public static int[] platforms;
    /**
     * Records of 16 ints, with the animation state at 11.
     */
    public static int[] chestList;
    /**
     * Records of 6 ints: flags, x, y.
     */
    public static int[] powerUps;
    public static int[] scriptData;
    /**
     * Records of 7 ints; entry 6 packs a cellGrid reference.
     */
    public static int[] dialogs;
    public static int[][] cellGrid;
    public static int[] chunkSizes;
    static Graphics screenGraphics;
    public static int[] spriteY;
    static final int[] directionTable;
    public static int[] scriptTokens;
    public static int[] foldedTokens;
    public static int[] scriptOperands;
    public static int[] particles;
    public static int burstX;
    public static int burstY;
    public static boolean burstActive;
    public static Image[] effectImages;
    public static Image logoImage;
    public static final String[] languageCodes;
    public static int[] backgroundColors;
    public static String saveRecordName;
    public static byte[] saveData;
    public static boolean forceUpdate;
    public static int accumulatedTime;
    public static int pendingHeldKeys;
    public static int pendingNewKeys;
    static Image[] images;
    static int scrollY;
    static int scrollSpeed;
    static int scrollTarget;
    static int lastSoundA;
    static int lastSoundB;
    static int cursorCell;
    static byte slideDirection;
    static int slideOffset;
    static byte blinkPhase;
    static int lastButton;
    static int nextScreen;
    static int unlockedLevelsLow;
    static int unlockedLevelsHigh;
    static int dwellCounter;
    static int[] levelOffsets;
    static byte[] levelBytes;
    static byte[] commonLevelBytes;
    static byte[] recordInitials;
    static int[] bestRecords;
    static int[] cachedTileIds;
    static int[] symbolOffsets;
    static byte[] symbolBytes;
    static byte letterIndex;
    static char[] charBuffer;
    static byte slotMask;
    static byte[] livesInitials;
    static byte[] timeInitials;
    public static int[] pixelBuffer;
    public static Image backgroundImage;

    static {
        scrollImages = new Image[3];
        textWidths = new int[16];
        textHeights = new int[16];
        visibleHeights = new int[16];
        scrollPos = new int[16];
        textLines = new char[16][];
        lineBreaks = new int[16][];
        lineWidths = new int[16][];
        timers = new int[6];
        digitBuffer = new char[7];
        charSet = new char[8];
        currentPiece = new int[9];
        activePiece = new int[9];
        tempPiece = new int[9];
        ghostPiece = new int[9];
        liftedGroup = new int[9];
        liftedGroupShape = new int[808];
        hudImages = new Image[14];
        iconResourceIds = new int[]{158, 159, 145, 151, 152, 153, 154, -1, 146, 147, 148, 149, 150, 160, 161, 162, 163, 164, 165,
                166, 156, 157, -1, -1};
        sprites = new Image[24];
        iconIdA = new int[]{135, 136, 137, 138, 139};
        iconIdB = new int[]{140, 141, 142, 143, 144};
        musicTracks = new int[]{128, 129, 130, 131, 132};
        chest4Open = new int[]{2};
        chest4Closed = new int[]{0, 1};
        chest0Open = new int[]{1, 2};
        chest0IdleA = new int[]{0, 1};
        chest0IdleB = new int[]{0, 2};
        chest2Open = new int[]{2, 3, 4, 5};
        chest2Closed = new int[]{0, 1};
        spriteY = new int[2];
        // Four (x, y) sign pairs: (1,1), (1,-1), (-1,-1), (-1,1).
        directionTable = new int[]{1, 1, 1, -1, -1, -1, -1, 1};
        scriptTokens = new int[16];
        foldedTokens = new int[16];
        scriptOperands = new int[2];
        languageCodes = new String[]{"en", "fr", "it", "de", "es"};
        images = new Image[39];
        // Equals 320 << 16.
        scrollY = 20971520;
        // -1 means no cell is selected or hovered.
        lastSoundA = -1;
        lastSoundB = -1;
        lastButton = -1;
        nextScreen = -1;
        // Equals 0xFFFF0000.
        dwellCounter = -65536;
        charBuffer = new char[1];
    }

    /**
     * Always reports the fixed game height of 320, not the device's.
     */
    public final int getHeight() {
        return GAME_HEIGHT;
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        setViewport(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void flushFrame() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Drawing errors are swallowed so paint never throws.
        try {
            paintState(g, this.stateFlags);
        } catch (Exception e) {
        }
    }

    /**
     * Only the size is stored; x and y are ignored.
     */
    private void setViewport(int x, int y, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    private void initScreen() {
        enterFullScreen();
        GameData.setDisplayMode(1);
        codeCount = 0;
        // codeCount ends at 10, the number of codes keyPressed compares against.
        codes = new int[10];
        // 秘籍按键序列：每个十六进制位对应一个数字键
        codes[(codeCount++)] = 7878704;
        codes[(codeCount++)] = 7878705;
        codes[(codeCount++)] = 7878706;
        codes[(codeCount++)] = 7878707;
        codes[(codeCount++)] = 7878708;
        codes[(codeCount++)] = 7878709;
        codes[(codeCount++)] = 7878710;
        codes[(codeCount++)] = 7878711;
        codes[(codeCount++)] = 7878712;
        codes[(codeCount++)] = 7878713;
    }

    final void startThread() {
        // At most one loop thread exists; priority 1 is Thread.MIN_PRIORITY.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(1);
            this.gameThread.start();
        }
    }

    public final void stopThread() {
        // The loop sees null and exits after its current tick.
        this.gameThread = null;
    }

    /**
     * The same Runnable serves the loop thread and short-lived loader threads. Only the thread
     * stored in gameThread runs the loop.
     */
    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            runLoop();
        } else {
            // 后台加载线程
            this.needsRepaint = false;
            try {
                // An IOException from changeState is ignored, and the loader still goes on to
                // enable input.
                changeState(this.startCode);
            } catch (IOException e) {
            }
            this.frameCounter = 101;
            this.startCode = 0;
            restartState();
        }
    }

    private boolean handleActionKeys(long keys) {
        // Bit 0x4000 is bitMasks[14], set by keyMap entry -7. Bit 0x8000 is bitMasks[15], set by
        // -6.
        if (((keys & 0x4000L) != 0L) && (this.needsRedraw)) {
            return handleButton(0);
        }
        if (((keys & 0x8000L) != 0L) && (this.needsRedraw)) {
            return handleButton(1);
        }
        return false;
    }

    /**
     * Runs one tick per iteration until stopThread clears gameThread. Releases recorded in
     * frameKeyBits are removed from keyBits before the tick reads them. Keys pressed since the
     * last tick are taken once from pendingKeyBits, so a press and release between two ticks is
     * still seen as new.
     */
    private final void runLoop() {
        this.lastTickTime = System.currentTimeMillis();
        while (this.gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = (int) (now - this.lastTickTime);
            this.lastTickTime = now;
            this.animationTime += elapsed;
            this.keyBits &= ~this.frameKeyBits;
            this.frameKeyBits = 0L;
            // needsRepaint is set by hideNotify. handleBack is retried every tick until it returns
            // true, and no logic runs on that tick.
            if ((this.needsRepaint) && (handleBack())) {
                this.needsRepaint = false;
            } else {
                // A negative step or one of 500 ms or more skips game logic for that tick but
                // still repaints.
                if ((elapsed >= 0L) && (elapsed < 500L)) {
                    try {
                        long heldKeys = this.keyBits;
                        long newKeys = this.pendingKeyBits;
                        this.pendingKeyBits = 0L;
                        // A handled soft button skips both advanceTime and the repaint for this
                        // tick.
                        if (handleActionKeys(newKeys)) {
                            continue;
                        }
                        if (!this.hidden) {
                            advanceTime(elapsed, this.stateFlags, heldKeys, newKeys);
                        }
                    } catch (Exception e) {
                        // An exception in game logic drops this tick and its repaint; the loop
                        // keeps running.
                        continue;
                    }
                }
                if (!this.hidden) {
                    flushFrame();
                }
            }
        }
    }

    private static void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    private void resetFrameTimer() {
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * needsRedraw changes only when the state carries a top nibble: true for 0x2, false for any
     * other nonzero nibble.
     */
    private void updateStateFlag(int state) {
        if ((state & 0xF0000000) != 0) {
            this.needsRedraw = ((state & 0xF0000000) == STATE_FLAG_REDRAW);
        }
    }

    /**
     * leaveState runs before the switch. The top nibble is always dropped, so soft buttons stay
     * off until a later setStateBits.
     */
    public final void applyState(int state) {
        leaveState();
        this.previousState = this.stateFlags;
        this.stateFlags = (state & 0xFFFFFFF);
        handleCommand(this.previousState, this.stateFlags);
    }

    /**
     * Keeps bits 12..31 and replaces bits 0..11. applyState then drops the top nibble.
     */
    private void applyLowBits(int bits) {
        applyState((this.stateFlags & 0xFFFFF000) | bits);
    }

    /**
     * Keeps the low 28 bits and replaces the top nibble, so 0x10000000 followed by 0x20000000
     * leaves only 0x2 set. Unlike applyState, it does not call leaveState.
     */
    private final void setStateBits(int bits) {
        this.previousState = this.stateFlags;
        this.stateFlags = ((this.stateFlags & 0xFFFFFFF) | bits);
        handleCommand(this.previousState, this.stateFlags);
    }

    // 清除输入并设置可响应按键的状态标志
    private void restartState() {
        clearInputs();
        setStateBits(STATE_FLAG_REDRAW);
    }

    private void handleSystemEvent(int event) {
        switch (event) {
            case 4096:
                startGameThread(-1);
                break;
            case 4098:
                startGameThread(-5);
                this.animationTime = 0L;
                break;
            case 4100:
                startGameThread(-2);
                break;
            case 16384:
                break;
            // 536875008 is 0x20001000 and 536875010 is 0x20001002, that is, states 0x1000 and
            // 0x1002 with the 0x2 nibble set.
            case 536875008:
                applyState(4098);
                break;
            case 536875010:
                applyState(4100);
                break;
            default:
        }
    }

    /**
     * Some key codes appear twice in keyMap ('0', '*', '#', -11), so their mask has two bits. For
     * example, '*' gives 1024 | 4194304. An unmapped code gives 0.
     */
    private int keyMask(int keyCode) {
        int mask = 0;
        int[] map = this.keyMap;
        int[] bitTable = bitMasks;
        for (int i = map.length - 1; i >= 0; i--) {
            if (keyCode == map[i]) {
                mask |= bitTable[i];
            }
        }
        return mask;
    }

    public final void keyPressed(int keyCode) {
        int digit = 0;

        // Keypad keys become digits 0..11, and each then adds one hex digit to codeBuffer, so the
        // int holds the last eight keys. Any other key empties the buffer. A match of the last six
        // with code i sets bit i of score and restarts the buffer.
        switch (keyCode) {
            case '0':
                digit = 0;
                break;
            case '1':
                digit = 1;
                break;
            case '2':
                digit = 2;
                break;
            case '3':
                digit = 3;
                break;
            case '4':
                digit = 4;
                break;
            case '5':
                digit = 5;
                break;
            case '6':
                digit = 6;
                break;
            case '7':
                digit = 7;
                break;
            case '8':
                digit = 8;
                break;
            case '9':
                digit = 9;
                break;
            case '*':
                digit = 10;
                break;
            case '#':
                digit = 11;
                break;
            default:
                codeBuffer = 0;
                break;
        }

        // 记录最近按下的数字键序列，与秘籍码比较
        codeBuffer = (codeBuffer << 4) | digit;

        int key = codeBuffer & 0xFFFFFF;
        for (int i = 0; i < codeCount; i++) {
            if (codes[i] == key) {
                score |= 1 << i;
                codeBuffer = 0;
                break;
            }
        }

        int individualKeyBit = keyMask(keyCode);
        keyBits |= individualKeyBit;
        pendingKeyBits |= individualKeyBit;
        // Clearing the release bit keeps a key held when it is released and pressed again within
        // one tick.
        frameKeyBits &= ~individualKeyBit;
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int bit = keyMask(keyCode);
        frameKeyBits |= bit;
    }

    private void clearInputs() {
        this.frameKeyBits = 0L;
        this.pendingKeyBits = 0L;
        this.keyBits = 0L;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    private void shutdown() {
        this.paused = false;
        this.needsRedraw = false;
        this.profile.destroyApp(true);
    }

    public final void showNotify() {
        this.hidden = false;
    }

    /**
     * Only the first hide silences sound and asks for handleBack on return. While hidden, the loop
     * skips logic and repaint.
     */
    public final void hideNotify() {
        if (!this.hidden) {
            this.hidden = true;
            silence();
            this.needsRepaint = true;
        }
    }

    /**
     * Sets the 0x1 nibble first, so soft buttons stay off until the loader calls restartState. The
     * loader runs at priority 5, while the loop thread runs at 1.
     */
    private void startGameThread(int code) {
        this.startCode = code;
        this.frameCounter = 0;
        setStateBits(0x10000000);
        Thread gameThread;
        (gameThread = new Thread(this)).setPriority(5);
        gameThread.start();
    }

    private String lookupText(int key) {
        return this.profile.getText(key);
    }

    private void unpause() {
        this.paused = false;
    }

    private void bindProfile(GameData gameData) {
        this.profile = gameData;
        this.players = new Player[5];
        this.slotSoundIds = new short[5];
        this.releaseOnEndFlags = new boolean[5];
        this.playCounts = new short[5];
        this.soundStreams = new InputStream[5];
        this.mimeIndexes = new int[5];
    }

    private void playClip(int type, int soundId) {
        playClipWith(type, soundId, 1, false);
    }

    /**
     * Plays at the set volume, so setVolume(0) mutes every clip played this way.
     */
    private void playClipWith(int type, int soundId, int loops, boolean releaseOnEnd) {
        playClipWith(type, soundId, loops, releaseOnEnd, this.volume);
    }

    private void playClipWith(int type, int soundId, int loops, boolean releaseOnEnd,
                              int volume) {
        // Type 0 needs suspendRequested, type 1 and up need running, and a negative type needs
        // either one. A hidden screen or a volume of 0 or less also skips playback.
        if (((type == 0) && (!this.profile.suspendRequested)) || ((type >= 1) && (!this.profile.running)) ||
                ((!this.profile.suspendRequested) && (!this.profile.running)) || (this.hidden) || (volume <= 0)) {
            return;
        }
        // Any failure, including a sound that cannot be loaded, is swallowed and the clip stays
        // silent.
        try {
            int slot = preparePlayer(soundId);
            this.releaseOnEndFlags[slot] = releaseOnEnd;
            // One loop counter is shared by all slots; playerUpdate counts it down for slots
            // released on end. -1 is the MMAPI value for endless looping.
            this.loopsLeft = loops;
            this.players[slot].setLoopCount(loops);
            // A volume of 100 or more leaves the player's current level.
            if (volume < 100) {
                try {
                    ((VolumeControl) this.players[slot].getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {
                }
            }
            try {
                // Rewinds a reused player so it starts from the beginning.
                this.players[slot].setMediaTime(0L);
            } catch (Exception e) {
            }
            this.players[slot].start();
            // Play count per slot, the key prefetchPlayer uses to pick which player to release.
            this.playCounts[slot] = ((short) (this.playCounts[slot] + 1));
        } catch (Exception e) {
        }
    }

    public final void stopAllSounds() {
        this.loopsLeft = 0;
        for (int i = 0; i < 5; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
    }

    public final void silence() {
        stopAllSounds();
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final void playerUpdate(Player player, String event, Object extra) {
        int slot;
        if ((slot = indexOfPlayer(player)) != -1) {
            if (event.equals("started")) {
            }
        }
        // These are the MMAPI event names for end of media, stop, device loss and close.
        if ((event.equals("endOfMedia")) || (event.equals("stopped")) || (event.equals("deviceUnavailable")) ||
                (event.equals("closed"))) {
            if ((slot != -1) && (this.releaseOnEndFlags[slot])) {
                // A clip looping with count -1 is not released at end of media.
                if ((event.equals("endOfMedia")) && (this.loopsLeft == -1)) {
                    return;
                }
                if (--this.loopsLeft <= 0) {
                    this.releaseOnEndFlags[slot] = false;
                    releasePlayerFor(this.slotSoundIds[slot]);
                }
            }
        }
    }

    /**
     * Reuses the slot already holding soundId, else the first slot with id 0, so sound id 0 cannot
     * be played. If all five slots hold other ids, the slot is -1 and the array access throws,
     * which playClipWith swallows.
     */
    private int preparePlayer(int soundId) throws IOException {
        int emptyIdx;

        if ((emptyIdx = indexOfSound(soundId)) == -1) {
            emptyIdx = findFreeSlot();
        }

        if (this.players[emptyIdx] == null) {
            InputStream stream;
            if ((stream = this.soundStreams[emptyIdx]) == null) {
                byte[] bytes;
                int formatIndex;
                if ((bytes = GameData.loadPackedSound(soundId)) != null) {
                    formatIndex = GameData.packedSoundFormat() - 3;
                } else {
                    // 按扩展名依次尝试读取资源
                    formatIndex = 0;
                    // The first extension found wins, in soundExtensions order; its index selects the
                    // MIME type from mimeTypes.
                    while (formatIndex < soundExtensions.length) {
                        if ((bytes = GameData.readResource(GameData.soundResourceName(soundId, soundExtensions[formatIndex]))) != null) {
                            break;
                        }
                        formatIndex++;
                    }
                    if (bytes == null) {
                        throw new IOException();
                    }
                }
                int length = bytes.length;
                stream = new ByteArrayInputStream(bytes);
                this.mimeIndexes[emptyIdx] = formatIndex;
                this.loadedSoundBytes += length;
            }
            // ByteArrayInputStream.reset returns to the start, so the cached stream can be read
            // again after an earlier player consumed it.
            stream.reset();
            try {
                // Index 6 ("bin") has no entry in mimeTypes; its bytes are played as a tone sequence
                // through ToneControl.
                if (this.mimeIndexes[emptyIdx] == 6) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int b;
                    while ((b = stream.read()) != -1) {
                        out.write(b);
                    }
                    this.players[emptyIdx] = Manager.createPlayer("device://tone");
                    this.players[emptyIdx].realize();
                    ToneControl toneControl = (ToneControl) this.players[emptyIdx].getControl("ToneControl");
                    toneControl.setSequence(out.toByteArray());
                } else {
                    this.players[emptyIdx] = Manager.createPlayer(stream, mimeTypes[this.mimeIndexes[emptyIdx]]);
                }
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }
            this.soundStreams[emptyIdx] = stream;
            this.players[emptyIdx].addPlayerListener(this);
        }
        this.slotSoundIds[emptyIdx] = ((short) soundId);
        this.playCounts[emptyIdx] = 0;
        prefetchPlayer(emptyIdx);
        // Loading time is not counted as a frame step, so the next tick does not see a long gap.
        resetFrameTimer();
        return emptyIdx;
    }

    private void releasePlayerFor(int soundCode) {
        int slot;
        if ((slot = indexOfSound(soundCode)) != -1) {
            try {
                releasePlayerAt(slot);
            } catch (Exception e) {
            }
        }
    }

    private void releasePlayerAt(int index) {
        deallocatePlayer(index);
        // The slot is emptied and its bytes leave the 80 KB count; a later play loads it anew.
        if (this.players[index] != null) {
            this.players[index].close();
            this.players[index] = null;
        }
        ByteArrayInputStream stream;
        if ((stream = (ByteArrayInputStream) this.soundStreams[index]) != null) {
            stream.reset();
            this.loadedSoundBytes -= stream.available();
            this.soundStreams[index] = null;
        }
        this.slotSoundIds[index] = 0;
    }

    public final void releaseAllSounds() {
        for (int i = 0; i < this.slotSoundIds.length; i++) {
            // Id 0 marks an empty slot.
            if (this.slotSoundIds[i] != 0) {
                releasePlayerFor(this.slotSoundIds[i]);
            }
        }
    }

    private final int indexOfPlayer(Player player) {
        for (int i = 0; i < 5; i++) {
            if (this.players[i] == player) {
                return i;
            }
        }
        return -1;
    }

    private final int indexOfSound(int soundCode) {
        for (int i = 0; i < 5; i++) {
            if (this.slotSoundIds[i] == soundCode) {
                return i;
            }
        }
        return -1;
    }

    private final int findFreeSlot() {
        return indexOfSound(0);
    }

    // PREFETCHED(300) 或 STARTED(400)
    private static boolean isReadyState(int state) {
        if ((state == 300) || (state == 400)) {
            return true;
        }
        return false;
    }

    private void prefetchPlayer(int index) {
        // Players already prefetched or started need nothing released.
        if (isReadyState(this.players[index].getState())) {
            return;
        }
        // 释放使用次数最少的播放器，直到有空余或总数据量不超限
        while ((this.pendingCommand >= 1) || (this.loadedSoundBytes > 81920)) {
            // Only other slots are candidates. Over the byte limit, any loaded player qualifies.
            // The strict comparison keeps the lowest index among equal play counts.
            int slot = -1;
            int count = Integer.MAX_VALUE;
            for (int i = 0; i < 5; i++) {
                int state;
                if (index != i) {
                    if (this.players[i] != null) {
                        if (((state = this.players[i].getState()) == 300) || (state == 400) ||
                                (this.loadedSoundBytes > 81920)) {
                            if (this.playCounts[i] < count) {
                                slot = i;
                                count = this.playCounts[i];
                            }
                        }
                    }
                }
            }
            if (slot == -1) {
                break;
            }
            releasePlayerAt(slot);
        }
        try {
            this.players[index].prefetch();
            // Counts prefetched players; deallocatePlayer decrements it.
            this.pendingCommand += 1;
        } catch (Exception e) {
        }
    }

    private void deallocatePlayer(int index) {
        Player player;
        if ((player = this.players[index]) != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                boolean prefetched = isReadyState(player.getState());
                player.deallocate();
                // Decrements only when deallocate actually left the prefetched or started state,
                // matching the increment after prefetch.
                if ((prefetched) && (!isReadyState(player.getState()))) {
                    this.pendingCommand -= 1;
                }
            } catch (Exception e) {
            }
        }
    }

    private void bindGameData(GameData gameData) {
        bindProfile(gameData);
        this.screenStack = new int[8];
        this.selectionStack = new int[8];
    }

    private void initGame() {
        initScreen();
        this.codeData = GameData.loadInts(221);
        leaveState();
        this.needsRedraw = true;
    }

    /**
     * Writes a four-int button entry into slot 0 (softKeys[4..7]) or, if softKeys[5] is already set,
     * into slot 1 (softKeys[8..11]). softKeys[2] counts pushes. An entry whose second value is 2
     * ends up in slot 1, and one with value 1 in slot 0. Pushing (1027,2,0,0x80000) alone first
     * lands in slot 0 with softKeys[5]==2 and is then swapped into slot 1.
     */
    private void pushSoftKey(int a, int b, int c, int d) {
        int k = 4;
        if (this.softKeys[5] != 0) {
            k += 4;
        }
        this.softKeys[(k++)] = a;
        this.softKeys[(k++)] = b;
        this.softKeys[(k++)] = c;
        this.softKeys[k] = d;
        this.softKeys[2] += 1;
        // The swap exchanges both slots whole, so the empty slot moves along with the filled one.
        if ((this.softKeys[9] == 1) || (this.softKeys[5] == 2)) {
            int[] swap = new int[4];
            System.arraycopy(this.softKeys, 4, swap, 0, 4);
            System.arraycopy(this.softKeys, 8, this.softKeys, 4, 4);
            System.arraycopy(swap, 0, this.softKeys, 8, 4);
        }
    }

    /**
     * The first call allocates 12 ints; later calls zero them in place. pushSoftKey needs this to
     * have run.
     */
    private void clearSoftKeys() {
        if (this.softKeys == null) {
            this.softKeys = new int[12];
            return;
        }
        for (int i = 0; i < this.softKeys.length; i++) {
            this.softKeys[i] = 0;
        }
    }

    /**
     * keyNum 0 reads slot 0 and keyNum 1 reads slot 1. Entry field 3 is the action passed to
     * handleKeyAction. A zero there means no binding, and returning false lets the key reach
     * advanceTime.
     */
    private boolean handleButton(int keyNum) {
        // Buttons act only while the top nibble of stateFlags is 0x2. So nothing fires during
        // loading (0x1) or after applyState, which clears that nibble.
        if ((this.stateFlags & 0xF0000000) != STATE_FLAG_REDRAW) return false;
        int funcArg;
        // keyNum 0 reads softKeys[7] and keyNum 1 reads softKeys[11].
        if ((funcArg = this.softKeys[(4 + keyNum * 4 + 3)]) == 0) {
            return false;
        }
        handleKeyAction(funcArg);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private int openScreen(int screenId, int init) {
        int arg = enterScreen(screenId);
        this.selectedItem = init;
        return arg;
    }

    /**
     * All key sets are cleared so a key held on the old screen does not act on the new one. A
     * screen already in the 0x2000 state is only left; otherwise channels are reset first.
     */
    private int enterScreen(int screenId) {
        this.pendingKeyBits = 0L;
        this.frameKeyBits = 0L;
        this.keyBits = 0L;
        if ((this.stateFlags & 0xF000) != 8192) {
            resetChannels();
            // screenId is ORed into the low bits; ids of 0x1000 or more would change the 0x2000
            // field.
            applyState(0x2000 | screenId);
        } else {
            leaveState();
            applyState(0x2000 | screenId);
        }
        this.currentScreenId = screenId;
        this.menuBlock = extractBlock(screenId);
        // openScreen overwrites selectedItem after this returns.
        this.selectedItem = this.menuBlock[3];
        int nextScreenId = this.menuBlock[1];
        int funcArg = this.menuBlock[2];
        // Bit 0x1000 of menuBlock[1] keeps the screen out of the screenStack history.
        if ((nextScreenId & 0x1000) == 0) {
            this.screenStack[(this.stackDepth++)] = screenId;
        }
        if ((nextScreenId & 0xF00) == 256) {
            switch (nextScreenId & 0xFF) {
                case 3:
                    pushSoftKey(1027, 2, 0, 0x80000);
                    break;
                default:
                    // With a previous screen in history, both entries are pushed. The first screen
                    // gets only the 1029 entry.
                    if (this.stackDepth > 1) {
                        pushSoftKey(1029, 1, 0, 0x100000);
                        pushSoftKey(1027, 2, 0, 0x80000);
                    } else {
                        pushSoftKey(1029, 1, 0, 0x100000);
                    }
                    break;
            }
        } else if ((nextScreenId & 0xF00) == 512) {
            // Pushes two consecutive entries from the block. For example, funcArg 1 reads
            // menuBlock[8..11] and menuBlock[12..15].
            int j = 4 + funcArg * 4;
            pushSoftKey(this.menuBlock[j + 0], this.menuBlock[(j + 1)], this.menuBlock[(j + 2)], this.menuBlock[(j + 3)]);
            pushSoftKey(this.menuBlock[(j + 4 + 0)], this.menuBlock[(j + 4 + 1)], this.menuBlock[(j + 4 + 2)], this.menuBlock[(j + 4 + 3)]);
        }
        if ((this.stateFlags & 0xF0000000) == STATE_FLAG_REDRAW) {
            this.needsRedraw = true;
        }
        return screenId;
    }


	/**
	 * Acts only with at least two entries: lowers the count by two and passes the entry now at
	 * that index to calcOffset.
	 */
	private void popStack()
	{
		if (stackDepth > 1) {
			stackDepth--;
			stackDepth--;
		    openScreen(screenStack[stackDepth], selectionStack[stackDepth]);
		}
	}

	private void resetStack()
	{
        stackDepth = 0;
	}

	// The high bits select the command, the low 16 bits carry its argument
	private void dispatchCommand(int command)
	{
        // Exactly one command bit may be set above bit 15; a command carrying two such bits
        // matches no case and is ignored.
        switch (command & 0xffff0000) {
        case 0x10000:
            applyState(4098);
            break;
        case 0x20000:
            applyState(command & 0xffff);
            break;
		case 0x40000:
		{
			enterScreen(command & 0xffff);
			break;
		}
        case 0x80000:
            popStack();
            break;
        case 0x100000:
            // An argument of 0 keeps the current selectedItem.
            if ((command & 0xffff) > 0) {
                selectedItem = command & 0xffff;
            }
            selectItem(selectedItem);
            break;
        case 0x200000:
            lapTicks = 0;
            applyState(12288);
            break;
        case 0x400000:
            applyState(12288);
            break;
        case 0x800000:
            shutdown();
            break;
        case 0x1000000:
            if (!hasSaveData() && !paused)
                handleKeyAction(2097152);
            else
				handleKeyAction(-1);
            break;
		case 1 << 25:
			{
				if (paused) {
		            initRound();
				}
	            profile.reset();
	            // Leaving without saving drops the game suspended by the pause.
	            deleteSaveData();
		        resetStack();
				onStateChange();
				break;
			}
        case 0x4000000:
			{
				// This command takes its index from bits 8 to 15 only.
				int index = (command & 0xff00) >> 8;
				profile.setSetting(index, profile.getSetting(index));
				break;
			}
        }
	}

	private void selectItem(int index)
	{
		// With bit 0x1000 of menuBlock[1] set, the current entry's selection is left unchanged.
		if ((menuBlock[1] & 0x1000) == 0) {
			selectionStack[stackDepth - 1] = index;
		}
        // menuBlock holds 4 header ints, then 4 per item with the action last: item 2 reads menuBlock[15].
        handleKeyAction(menuBlock[4 + index * 4 + 3]);
	}

	/**
	 * Copies one block: 4 header ints plus 4 per entry (count at pos+2), plus 8 more when flag
	 * 0x200 is set at pos+1. Count 3 gives 16 ints, or 24 with the flag. Near the end of codeData
	 * the copy is shortened and the rest stays 0.
	 */
	private int[] extractBlock(int pos)
	{
        int count;
        int size = (count = codeData[pos + 2]) * 4 + 4;
        if ((codeData[pos + 1] & 0x200) != 0)
            size += 8;
        int[] is = new int[size];
        System.arraycopy(codeData, pos, is, 0, min(size, codeData.length - pos));
        return is;
    }

	private void handleAction(long dt, int action, long heldKeys, long newKeys)
	{
		if (action == 4097) {
			enterScreen(-1);
			restartState();
			return;
		}
		// Past 4000 of animationTime with a new key, this action only changes state; otherwise it
		// falls through to execution.
		if (action == 536875012) {
			if (animationTime > 4000L && newKeys > 0L) {
				onStateChange();
				return;
			}
		} else if ((action & 0xf000) == 8192 || action == 536875009) {
			if ((action & 0xf0000000) == 0)
				restartState();
			return;
		}
		// Bits 12 to 15 equal to 3 with the top 4 bits clear open the dialog first; the 12288
		// queued by dispatchCommand is such an action.
		if ((action & 0xf000f000) == 12288)
			pushSoftKey(43, 2, 0, 262284);
		executeAction(action);
	}

	private void bindData(GameData data)
	{
		bindGameData(data);
	}

	private void bindDataChecked(GameData data)
			throws IOException
	{
		bindData(data);
	}

    private static int abs(int i)
	{
		if (i < 0)
			return -i;
		return i;
	}

	private static int min(int i, int j)
	{
		if (i < j)
			return i;
		return j;
	}

	private static int max(int i, int j)
	{
		if (i > j)
			return i;
		return j;
	}

	private static void setScrollImages(Image downArrow, Image upArrow, Image cap)
	{
		scrollImages[0] = downArrow;
		scrollImages[1] = upArrow;
		scrollImages[2] = cap;
	}

    private void bindDataSafe(GameData data)
			 throws IOException
	{
		bindDataChecked(data);
	}

	private void setTextFromId(int index, int id, int width)
	{
		layoutText(index, lookupText(id), width);
	}

	private void layoutText(int index, String text, int width)
	{
		textLines[index] = text.toCharArray();
		int spaceWidth = measureChar(' ');
		// Pass 0 only counts lines so the arrays can be sized; pass 1 repeats the same fit test
		// against the stored widths and fills in widths and breaks. Both passes must take
		// identical decisions or pass 1 indexes past the arrays.
		for (int pass = 0; pass < 2; pass++) {
			int lineIndex = -1;
			int lineWidth = 0;
			int wordWidth = 0;
			for (int pos = 0; pos < textLines[index].length; pos++) {
				if (textLines[index][pos] != ' ' && textLines[index][pos] != '\n')
					wordWidth += measureChar(textLines[index][pos]);
				if (pos == textLines[index].length - 1 || (textLines[index][pos] == ' ')
						|| (textLines[index][pos] == '\n') || (textLines[index][pos] == '_')) {
					if (lineIndex != -1 && ((pass == 0 ? lineWidth : lineWidths[index][lineIndex])
							+ wordWidth + spaceWidth <= width)) {
						if (pass == 1)
							lineWidths[index][lineIndex] += spaceWidth;
						else
							lineWidth += spaceWidth;
					} else {
						lineIndex++;
						lineWidth = 0;
					}
	                if (pass == 1) {
	                	lineWidths[index][lineIndex] += wordWidth;
						lineBreaks[index][lineIndex + 1] = pos;
	                } else {
	                    lineWidth += wordWidth;
					}
					// A newline ends the line after the word it closes, so the next word always
					// starts a new line.
					if (textLines[index][pos] == '\n') {
						lineIndex++;
						lineWidth = 0;
					}
					wordWidth = 0;
				}
			}

			if (pass == 0) {
				lineWidths[index] = new int[lineIndex + 1];
				lineBreaks[index] = new int[lineIndex + 2];
				lineBreaks[index][0] = -1;
			}
		}

		// Replace ~ tilde chars with whitespace
		for (int pos = 0; pos < textLines[index].length; pos++)
			if (textLines[index][pos] == '~')
				textLines[index][pos] = ' ';
		// Looks at the break char ending each line: an '_' break becomes a visible '-', a trailing
		// space becomes '_', and the loop below then turns every remaining '_' into '|'.
		for (int line = 0; line < lineWidths[index].length; line++) {
			int start = lineBreaks[index][line] + 1;
			int len = lineBreaks[index][line + 1] - lineBreaks[index][line];
			if (textLines[index][start + len - 1] == '_')
				textLines[index][start + len - 1] = '-';
			if (textLines[index][start + len - 1] == ' ')
				textLines[index][start + len - 1] = '_';
		}

		for (int pos = 0; pos < textLines[index].length; pos++)
			if (textLines[index][pos] == '_')
				textLines[index][pos] = '|';

		textWidths[index] = width;
		textHeights[index] = getFontHeight() * lineWidths[index].length;

		resetScroll(index);
	}

	private void drawScrollable(int index, Graphics graphics, int x, int y, int height,
			int align, boolean bordered)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// Remembers the visible height so scrollDown and drawScrollArrow can find the bottom.
		visibleHeights[index] = height;
		
		int lineHeight = getFontHeight();

		graphics.clipRect(x, y, textWidths[index], height);
        // Text shorter than the box is centred vertically; longer text starts at the top and moves
        // up by the scroll offset.
        int lineY = y + max((height - textHeights[index]) >> 1, 0) - scrollPos[index];
		for (int line = 0; line < lineWidths[index].length; line++) {
			if ((lineY > y - lineHeight) && (lineY < y + height)) {
				int start = lineBreaks[index][line] + 1;
				int len = lineBreaks[index][line + 1] - lineBreaks[index][line];
				int lineX = x;
				switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
				case Graphics.HCENTER:
					lineX += (textWidths[index] - measureChars(textLines[index], start, len))
							>> 1;
					break;
				case Graphics.RIGHT:
					lineX += textWidths[index] - measureChars(textLines[index], start, len);
					break;
				}
				drawStyledChars(graphics, textLines[index], start, len, lineX, lineY,
						Graphics.TOP | Graphics.LEFT);
			}
			lineY += lineHeight;
		}

		int arrowGap = 1;
		// The border image is split: its upper half is clipped to sit above the box, its lower
		// half below it.
		if (bordered) {
			int imgHeight = scrollImages[2].getHeight();
			int imgWidth = scrollImages[2].getWidth();
			graphics.setClip(x + (textWidths[index] >> 1) - (imgWidth >> 1), y - (imgHeight >> 1),
					imgWidth, imgHeight >> 1);
			graphics.drawImage(scrollImages[2], x + (textWidths[index] >> 1), y - (imgHeight >> 1),
					Graphics.HCENTER | Graphics.TOP);

			graphics.setClip(x + (textWidths[index] >> 1) - (imgWidth >> 1), y + height, imgWidth,
					imgHeight >> 1);
			graphics.drawImage(scrollImages[2], x + (textWidths[index] >> 1),
					(y + height) - (imgHeight >> 1), Graphics.HCENTER | Graphics.TOP);
			// Arrows move further out to clear the border halves.
			arrowGap = 6;
		}

		if (hasMoreLines(index, height)) {
			drawScrollArrow(index, graphics, x + (textWidths[index] >> 1), y - arrowGap, 1);
			drawScrollArrow(index, graphics, x + (textWidths[index] >> 1), y + height + arrowGap, 0);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static boolean hasMoreLines(int index, int height)
	{
		if (height < textHeights[index])
			return true;
		return false;
	}

	private int scrollMargin(int index, int height, boolean bordered)
	{
		int margin = 0;
		// Half the border image plus 3 when bordered, otherwise arrow height plus 1 and only when
		// the text overflows.
		if (bordered)
			margin = (scrollImages[2].getHeight() >> 1) + 3;
		else if (hasMoreLines(index, height))
			margin = scrollImages[0].getHeight() + 1;
		return margin;
	}
	
	private static int getLineCount(int index)
	{
		if (lineWidths[index] != null)
			return lineWidths[index].length;
		return 0;
	}

	private static void drawScrollArrow(int index, Graphics graphics, int x, int y, int direction)
	{
		// The down arrow is hidden when everything fits or the view is at the bottom; the up arrow
		// when everything fits or the view is at the top.
		if ((direction == 0) && ((textHeights[index] < visibleHeights[index])
				|| (visibleHeights[index] + scrollPos[index]) == textHeights[index])) {
			return;
		}
		if ((direction == 1) && ((textHeights[index] < visibleHeights[index])
				|| (scrollPos[index] == 0))) {
			return;
		}

		int width = scrollImages[0].getWidth();
		int height = scrollImages[0].getHeight();
		// Flips every 512 ms; the arrow image holds two frames side by side and the clip shows
		// half its width.
		int blink = ((int)(System.currentTimeMillis()) >> 9) & 1;
		int clipLeft = x - (width >> 2);
		int clipTop = y - ((direction == 1) ? height : 0);

		// Расчет координат для "мерцания"
		// Часть изображения видима, часть невидима
		graphics.setClip(clipLeft, clipTop, (width >> 1), height);
		graphics.drawImage(scrollImages[0 + direction], clipLeft - (blink * (width >> 1)),
				clipTop, Graphics.TOP | Graphics.LEFT);
	}

	private static void resetScroll(int index)
	{
		scrollPos[index] = 0;
	}

	private static void scrollUp(int index)
	{
		if ((scrollPos[index] -= 4) < 0)
			scrollPos[index] = 0;
	}

	private static void scrollDown(int index)
	{
		// Moves 4 pixels and clamps to contentHeight - visibleHeight, never below 0; 40 px of text
		// in a 30 px box gives a limit of 10.
		if ((scrollPos[index] += 4) > max(0, textHeights[index] - visibleHeights[index]))
			scrollPos[index] = max(0, textHeights[index] - visibleHeights[index]);
	}

	private void scrollByKeys(int index, long keys)
	{
		if ((keys & 0x40004L) != 0L)
			scrollUp(index);
		if ((keys & 0x80100L) != 0L)
			scrollDown(index);
	}

	private static void clearTextBuffers()
	{
		for (int i = 0; i < 16; i++) {
			textLines[i] = null;
			lineBreaks[i] = null;
			lineWidths[i] = null;
		}
	}

	/**
	 * Font stream: int image id, byte descent, byte line height, UTF string of glyphs, then 4
	 * bytes per glyph (source x, source y, cell width, advance). An IOException leaves the font
	 * fields as far as they were read.
	 */
	private void loadFont(int id)
	{
		DataInputStream stream = openResource(id);
		try {
			int imageId = stream.readInt();
			fontDescent = stream.readByte();
			fontHeight = stream.readByte();
			fontChars = stream.readUTF();
			fontGlyphs = new byte[fontChars.length() << 2];
			stream.readFully(fontGlyphs);
			fontImage = loadImage(imageId);
		} catch (IOException ioe) {}
		try {
			stream.close();
		} catch (IOException ioe) {}
	}

	private static char getFontChar(int index)
	{
		return fontChars.charAt(index);
	}

	private void drawChars(Graphics graphics, char[] cs, int x, int y, int anchor)
	{
		drawStyledChars(graphics, cs, 0, cs.length, x, y, anchor);
	}

	private void drawStyledChars(Graphics graphics, char[] cs, int start, int length, int x,
			int y, int anchor)
	{
		if (cs == null)
			return;
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) {
		case Graphics.VCENTER:
			y -= getFontHeight() >> 1;
			break;
		case Graphics.BOTTOM:
			y -= getFontHeight();
			break;
		case Graphics.BASELINE:
			y -= getFontDescent();
			break;
		}
		switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
		case Graphics.HCENTER:
			x -= measureChars(cs, start, length) >> 1;
			break;
		case Graphics.RIGHT:
			x -= measureChars(cs, start, length);
			break;
		}
		if (fontImage == null)
			return;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int end = start + length;
		for (int pos = start; pos < end; pos++) {
			int charIndex;
			// Characters absent from the glyph string are skipped and take no space.
			if ((charIndex = fontChars.indexOf(cs[pos])) != -1) {
				int srcX = fontGlyphs[(charIndex << 2) + 0] & 0xff;
				int srcY = fontGlyphs[(charIndex << 2) + 1] & 0xff;
				int charWidth = fontGlyphs[(charIndex << 2) + 2] & 0xff;
				int advance = fontGlyphs[(charIndex << 2) + 3] & 0xff;
				// Clips to the glyph cell and draws the whole sheet offset so the glyph at (srcX,
				// srcY) lands on (x, y); the caller's clip is restored after each glyph.
				graphics.clipRect(x, y, charWidth, fontHeight);
				graphics
						.drawImage(fontImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				x += advance;
			}
		}

	}

	private void drawString(Graphics graphics, String string, int x, int y, int anchor)
	{
		if (string == null)
			return;
		drawChars(graphics, string.toCharArray(), x, y, anchor);
	}

	private static int measureChars(char[] cs, int start, int length)
	{
		// Measures 0 before a font is loaded.
		if (fontChars == null)
			return 0;
		int width = 0;
		int end = start + length;
		for (int pos = start; pos < end; pos++) {
			int charIndex = fontChars.indexOf(cs[pos]);
			width += (charIndex == -1 ? (byte) 0 : fontGlyphs[(charIndex << 2) + 3]);
		}
		return width;
	}

	private static int measureChar(char c)
	{
		int charIndex;
		if ((charIndex = fontChars.indexOf(c)) == -1)
			return 0;
		return fontGlyphs[(charIndex << 2) + 3];
	}

	private int measureString(String text)
	{
		char[] chars;
		return measureChars(chars = text.toCharArray(), 0, chars.length);
	}

	private static int getFontHeight()
	{
		return fontHeight;
	}

	private static int getFontDescent()
	{
		return fontDescent;
	}

	private void bindController(GameData data)
			throws IOException
	{
        bindDataSafe(data);
        // The screen is registered with GameDirector only after the binding ran without throwing.
        GameDirector.screen = this;
	}

	public final void advanceTick()
	{
		frameCounter++;
	}

	/**
	 * Appends the next record from source to cellGrid[type] and returns its length in ints; the
	 * header carries the type in its high 16 bits. The steps below edit the last fixed-size
	 * record, so they rely on each type's record length matching chunkSizes.
	 */
	private int appendChunk(int header, int[] source, int offset)
	{
        int type = header >> 0x10 & 0xffff;
		int added = chunkLength(header, source, offset);
		int[] target = cellGrid[type];
		if (added != 0) {
			target = new int[cellGrid[type].length + added];
			System.arraycopy(cellGrid[type], 0, target, 0, cellGrid[type].length);
			System.arraycopy(source, offset, target, cellGrid[type].length, added);
			cellGrid[type] = target;
		}

		switch (type) {
        case 1:
            entityRecords = target;
            // Fields are addressed from the table end, so this is the 9-int record just appended.
            // Fields 4 and 5 combine as field5 * 14 + field4.
            int key = entityRecords[((entityRecords.length - 9) + 5)] * 14 + entityRecords[((entityRecords.length - 9) + 4)];
            entityRecords[((entityRecords.length - 9) + 1)] = wrapColumn(key);
            entityRecords[((entityRecords.length - 9) + 2)] = columnToPixel(key);
            entityRecords[((entityRecords.length - 9) + 3)] = entityRecords[((entityRecords.length - 9) + 2)];
            int count = entityRecords[((entityRecords.length - 9) + 6)];
            // Field 6 is itself a chunk header; field 7 gets the int length of that many records
            // of its type.
            entityRecords[((entityRecords.length - 9) + 7)] = sumChunk(count);
            break;
		case 2:
			{
				pieceOrder = target;
				break;
			}
        case 5:
            dialogs = target;
            scaleFrame(dialogs, (dialogs.length - 7) + 1);
            break;
		case 6:
			{
				blockList = target;
				scaleFrame(blockList, (blockList.length - 4) + 1);
				break;
			}
        case 7:
            walkers = target;
            scaleFrame(walkers, walkers.length - 22 + 1);
            break;
        case 8:
            chestList = target;
            scaleFrame(chestList, (chestList.length - 16) + 1);
            break;
			case 9:
				{
					// Indexes 4 to 6 count from the table start, not from the new record.
					target[4] = scaleHeight(target[4]);
					target[5] = scaleHeight(target[5]);
					target[6] = scaleHeight(target[6]);
					flagBits = target;
					cellGrid[type] = target;
					break;
				}
		case 10:
			{
				powerUps = target;
				scaleFrame(powerUps, (powerUps.length - 6) + 1);
				break;
			}
        case 11:
            platforms = target;
            key = platforms[((platforms.length - 8) + 4)] * 14 + platforms[((platforms.length - 8) + 3)];
            platforms[((platforms.length - 8) + 1)] = wrapColumn(key);
            platforms[((platforms.length - 8) + 2)] = columnToPixel(key);
            break;
		case 12:
			{
				shapeTable = target;
				clearLowNibbles(shapeTable, shapeTable.length - added);
				rotateFrame(shapeTable, shapeTable.length - added);
				computeMargins(shapeTable, shapeTable.length - added);
				break;
			}
		case 13:
			{
				pieceWeights = target;
				break;
			}
		case 14:
			{
				scriptData = target;
				break;
			}
		case 15:
			{
				liquid = target;
				scaleFrame(liquid, (liquid.length - 5) + 1);
				// Multiplies by 307/256, about 1.2: 100 becomes 119.
				liquid[liquid.length - 5 + 3] = liquid[liquid.length - 5 + 3]
						* 307 >> 8;
				break;
			}
		}

		return added;
	}

	/**
	 * Int length of one record. Most types use chunkSizes; type 2 is 3 + 2n, type 12 is 24 +
	 * 4*side*side (side 3 gives 60), type 13 is 2 + 2n, type 14 is 3 + a + b, with counts read
	 * from the record itself.
	 */
	private static int chunkLength(int header, int[] source, int offset)
	{
		int type = header >> 0x10 & 0xffff;
		int length = chunkSizes[type];
		switch (type) {
		case 2:
			length = 3 + (source[offset + 2] << 1);
			break;
		case 12:
			length = 24 + (source[offset + 7] * source[offset + 7] << 2);
			break;
        case 13:
			length = 2 + (source[offset + 1] << 1);
			break;
		case 14:
			length = 3 + source[offset + 1] + source[offset + 2];
			break;
		}
		return length;
	}

	private void scaleFrame(int[] values, int index)
	{
		values[index] = scaleWidth(values[index]);
		values[index + 1] = scaleHeight(values[index + 1]);
	}

	private static int scaleWidth(int value)
	{
		// 4352/256 is exactly 17, so 10 becomes 170; the product overflows once value exceeds
		// about 493000.
		return value * 4352 >> 8;
	}

	private static int scaleHeight(int value)
	{
		return value * 4352 >> 8;
	}

	private static void applyScale17(int[] values, int index)
	{
		values[index] = 17 * values[index];
	}

	/**
	 * Low 16 bits give the record count, high 16 bits the type; walks the records one by one
	 * because their lengths vary, returning the summed int length.
	 */
	protected final int sumChunk(int header)
	{
		int total = 0;
		for (int i = 0; i < (header & 0xffff); i++)
			total += chunkLength(header, cellGrid[(header >> 0x10) & 0xffff], total);
		return total;
	}

	private static void clearLowNibbles(int[] values, int index)
	{
		// A value with a nonzero high nibble and a zero low nibble is replaced by the high nibble
		// alone: 0x30 becomes 3.
		int size = values[index + 7] * values[index + 7];
		for (int pos = index + 24; pos < index + 24 + size; pos++)
			if (((values[pos] >> 4) & 0xf) != 0 && (values[pos] & 0xf) == 0)
				values[pos] = (values[pos] >> 4) & 0xf;
	}

	/**
	 * After its 24-int header a type 12 record holds a side*side grid and room for three more.
	 * Each is filled with the previous one turned a quarter turn clockwise: row r, column c goes
	 * to row c, column side-1-r.
	 */
	private static void rotateFrame(int[] values, int index)
	{
		int side, cells = (side = values[index + 7]) * side;
		int src, dst = (src = index + 24) + cells;
		for (int layer = 0; layer < 3; layer++) {
			for (int row = 0; row < side; row++) {
				for (int col = 0; col < side; col++) {
					int target = col * side + (side - row - 1);
					values[dst + target] = values[src + (row * side + col)];
					// Each nonzero nibble n becomes n+1, or 1 when that exceeds 4, so stored
					// values turn with the grid.
					if (((values[dst + target] >> 4) & 0xf) > 0) {
						int hi = (values[dst + target] >> 4) & 0xf;
						if (++hi > 4)
							hi = 1;
						values[dst + target] = (hi << 4) | (values[dst + target] & 0xf);
					}
					if ((values[dst + target] & 0xf) > 0) {
						int lo = values[dst + target] & 0xf;
						if (++lo > 4)
							lo = 1;
						values[dst + target] = (values[dst + target] & 0xf0) | lo;
                    }
                }
			}

			src += cells;
			dst += cells;
        }
    }

	private static int lookupFrame(int[] values, int index, int[] table)
	{
		return table[values[index + 7] + 7];
	}

    private void loadResources(int initialState)
	{	
		look61Offsets = GameData.loadInts(205);
		frameCounter++;
		look49Offsets = GameData.loadInts(204);
		frameCounter++;
		railLengths = GameData.loadInts(203);
		frameCounter++;
		rawBytes = readResource(206);
		prepareData();
		initMenuGraphics();
		GameDirector.init();
		loadTables();
		loadMaps();
		resetLevel(initialState);
	}

	private void resetLevel(int state)
	{
		resetLists();
		frameCounter++;
		initShapeTable();
		frameCounter++;
		initParticles();
		frameCounter++;
		resetGame();
		frameCounter++;
		gameState = state;
		subState = 0;
		counters[18] = 0;
		boardCells = null;
		openHeap = null;
		visitStamps = null;
		nodeX = null;
		nodeY = null;
		pathParentX = null;
		pathParentY = null;
		nodeScore = null;
		pathCost = null;
		nodeHeuristic = null;
		routes = null;
	}

	private static void loadTables()
	{
		cellSizes = GameData.loadInts(214);
		colors = GameData.loadInts(215);
		skyColors = GameData.loadInts(216);
		resultRows = GameData.loadInts(218);
		rewardTable = GameData.loadInts(217);
		// Each row has 24 entries, every nonzero one equal to cellSizes[i]; cellSizes needs at
		// least 3 entries.
		animFrames = new int[3][24];
		for (int i = 0; i < 3; i++) {
			int value = cellSizes[i];
			animFrames[i] = new int[] { 0, 0, value, value, 0, value, 0, 0, value, 0, 0, value, 0, 0,
					value, 0, value, value, value, 0, value, value, 0, value };
		}
	}

	private Image[] loadSprites()
	{
		for (int i = 0; i < 24; i++) {
			// A iconResourceIds entry of -1 leaves that sprite slot untouched.
			if (iconResourceIds[i] != -1) {
				sprites[i] = loadImage(iconResourceIds[i]);
				frameCounter++;
			}
		}
		return sprites;
	}


    private void prepareData() {
        sprites = loadSprites();
        // If any load throws, the remaining images in this block are skipped and frameCounter
        // stops counting them.
        try {
            hudImages[8] = loadImage(171);
            frameCounter++;
            hudImages[9] = loadImage(167);
            frameCounter++;
            hudImages[10] = loadImage(168);
            frameCounter++;
            hudImages[11] = loadImage(170);
            frameCounter++;
            hudImages[12] = loadImage(169);
            frameCounter++;
            hudImages[13] = loadImage(172);
            frameCounter++;
        } catch (Exception ex) {
            // images that fail to load stay null
        }
        hudImages[0] = createFilledImage(32, 32, 14548923);
        Graphics panelGraphics = hudImages[0].getGraphics();
        frameCounter++;
        drawBorderedPanel(panelGraphics, 0, 0, 32, 32, 0, -16777216);
        frameCounter++;
        hudImages[1] = createFilledImage(80, 22, 14548923);
        Graphics barGraphics = hudImages[1].getGraphics();
        drawBorderedPanel(barGraphics, 0, 0, 80, 22, 0, -12889709);
        frameCounter++;
        hudImages[2] = createFilledImage(42, 32, 14548923);
        Graphics iconGraphics = hudImages[2].getGraphics();
        drawBorderedPanel(iconGraphics, 0, 0, 42, 32, 0, -12889709);
        // Subtraction binds before the shift, so the icon is centred vertically: a 20-pixel-high
        // image is drawn at y 6. Slots 10 and 11 must have loaded, since their heights are read
        // here.
        iconGraphics.drawImage(hudImages[10], 2, 32 - hudImages[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        hudImages[3] = createFilledImage(42, 32, 14548923);
        Graphics alertGraphics = hudImages[3].getGraphics();
        drawBorderedPanel(alertGraphics, 0, 0, 42, 32, 0, -65536);
        alertGraphics.drawImage(hudImages[10], 2, 32 - hudImages[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        frameCounter++;
        hudImages[4] = createFilledImage(50, 32, 14548923);
        Graphics wideGraphics = hudImages[4].getGraphics();
        drawBorderedPanel(wideGraphics, 0, 0, 50, 32, 0, -12889709);
        frameCounter++;
        hudImages[5] = createFilledImage(60, 22, 14548923);
        Graphics smallBarGraphics = hudImages[5].getGraphics();
        drawBorderedPanel(smallBarGraphics, 0, 0, 60, 22, 0, -12889709);
        frameCounter++;
        hudImages[6] = createFilledImage(42, 22, 14548923);
        Graphics smallIconGraphics = hudImages[6].getGraphics();
        drawBorderedPanel(smallIconGraphics, 0, 0, 42, 22, 0, -12889709);
        smallIconGraphics.drawImage(hudImages[11], 4, 22 - hudImages[11].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        frameCounter++;
    }

    /**
     * The field order here is the save format.
     */
    private void write(DataOutputStream dos) throws Exception {
        dos.writeLong(stateTime);
        dos.writeLong(elapsedMillis);
        dos.writeInt(gameState);
        dos.writeInt(subState);
        dos.writeInt(animTick);
        dos.writeInt(drawTick);
        dos.writeInt(cameraShift);
        dos.writeInt(delayCounter);
        dos.writeInt(bonus);
        dos.writeInt(lives);
        dos.writeInt(payoutUnit);
        dos.writeInt(dropBoost);
        dos.writeInt(baseY);
        dos.writeInt(cameraOverrideY);
        dos.writeInt(focusY);
        dos.writeInt(mapHeight);
        dos.writeInt(cameraMinY);
        dos.writeInt(currentDialog);
        dos.writeInt(dialogTimer);
        dos.writeInt(dialogHeight);
        dos.writeInt(dialogWidth);
        dos.writeInt(stackTop);
        dos.writeInt(levelCounter);
        dos.writeInt(mapTick);
        dos.writeInt(clockMinutes);
        dos.writeInt(bonusCounter);
        dos.writeInt(slideTargetX);
        writeArray(dos, timers);
        writeArray(dos, boardCells);
        writeArray(dos, currentPiece);
        writeArray(dos, activePiece);
        writeArray(dos, ghostPiece);
        writeArray(dos, scorePopups);
        writeArray(dos, counters);
        writeArray(dos, pickupList);
        writeArray(dos, monsterList);

        // Null slots, such as cellGrid[3] after resetLists, write a single 0.
        for (int j = 0; j < cellGrid.length; j++)
            writeArray(dos, cellGrid[j]);
    }

    // Sparse format: length, count of non-zero entries, then (index, value) pairs.
    private static void writeArray(DataOutputStream dos, int[] values) throws IOException {
        if (values == null || values.length == 0) {
            dos.writeInt(0);
            return;
        }
        // Example: {0, 5, 0, 7} is written as 4, 2, 1, 5, 3, 7.
        dos.writeInt(values.length);
        int nonZero = 0;
        for (int k = 0; k < values.length; k++) {
            if (values[k] != 0) {
                nonZero++;
            }
        }
        dos.writeInt(nonZero);
        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                dos.writeInt(index);
                dos.writeInt(values[index]);
            }
        }
    }

    /**
     * Reads fields in exactly the order write emits them. Adding, removing or reordering a field
     * means changing both methods, or every later value is misread.
     */
    private void readState(DataInputStream dis) throws Exception {
        stateTime = dis.readLong();
        elapsedMillis = dis.readLong();
        gameState = dis.readInt();
        subState = dis.readInt();
        animTick = dis.readInt();
        drawTick = dis.readInt();
        cameraShift = dis.readInt();
        delayCounter = dis.readInt();
        bonus = dis.readInt();
        lives = dis.readInt();
        payoutUnit = dis.readInt();
        dropBoost = dis.readInt();
        baseY = dis.readInt();
        cameraOverrideY = dis.readInt();
        focusY = dis.readInt();
        mapHeight = dis.readInt();
        cameraMinY = dis.readInt();
        currentDialog = dis.readInt();
        dialogTimer = dis.readInt();
        dialogHeight = dis.readInt();
        dialogWidth = dis.readInt();
        stackTop = dis.readInt();
        levelCounter = dis.readInt();
        mapTick = dis.readInt();
        clockMinutes = dis.readInt();
        bonusCounter = dis.readInt();
        slideTargetX = dis.readInt();
        // timers, currentPiece, activePiece and ghostPiece are final, so the returned array
        // is dropped. They are restored only when the stored length equals their current length.
        readArray(dis, timers);
        boardCells = readArray(dis, boardCells);
        readArray(dis, currentPiece);
        readArray(dis, activePiece);
        readArray(dis, ghostPiece);
        scorePopups = readArray(dis, scorePopups);
        counters = readArray(dis, counters);
        pickupList = readArray(dis, pickupList);
        monsterList = readArray(dis, monsterList);

        // Expects cellGrid to have the same number of slots (16 from resetLists) as when it was
        // written.
        for (int j = 0; j < cellGrid.length; j++)
            cellGrid[j] = readArray(dis, cellGrid[j]);

        // readArray may have replaced any slot with a new array, so each named alias is re-pointed
        // at its slot. The slot numbers must match resetLists.
        blockList = cellGrid[6];
        walkers = cellGrid[7];
        flagBits = cellGrid[9];
        liquid = cellGrid[15];
        entityRecords = cellGrid[1];
        pieceWeights = cellGrid[13];
        pieceOrder = cellGrid[2];
        platforms = cellGrid[11];
        chestList = cellGrid[8];
        powerUps = cellGrid[10];
        scriptData = cellGrid[14];
        dialogs = cellGrid[5];
        shapeTable = cellGrid[12];

        if ((gameState & 0x400) != 0) {
            drawStateMessages(0, subState, 200);
            drawStateMessages(1, subState, 208);
            drawStateMessages(2, subState, 208);
        }

        if ((gameState & 0x40) != 0)
            showMenuText();

        showStartScreen();
    }

    /**
     * Inverse of writeArray. A stored length of 0 returns the passed array untouched, so a slot
     * saved as null or empty keeps whatever it held before the load. The array is reused only when
     * its length matches; otherwise a new one is allocated and the caller must keep the return
     * value.
     */
    private static int[] readArray(DataInputStream dis, int[] values) throws IOException {
        int length = dis.readInt();
        if (length == 0)
            return values;
        if (values == null || values.length != length)
            values = new int[length];
        int k = 0;
        for (int remaining = dis.readInt(); remaining > 0; remaining--) {
            int index = dis.readInt();
            // writeArray emits indices in ascending order, and this loop relies on that: every gap
            // since the previous index is zeroed before the value lands.
            for (; k < index; k++)
                values[k] = 0;
            values[k++] = dis.readInt();
        }
        // Clears the tail after the last non-zero entry, which matters when an existing array is
        // reused.
        for (; k < values.length; k++)
            values[k] = 0;
        return values;
    }

    public final void drawActorFrame(int frame, int worldX, int worldY, int offsetX, int offsetY, boolean inactive, int look, int animStep) {
        int x1 = toGridX(worldX) + offsetX;
        int y1 = toScreenX(worldY) + offsetY;
        drawFrame(screenGraphics, frame, x1, y1, inactive);
        int x2 = -1;
        int y2 = -1;

        int x3 = -1;
        int y3 = -1;

        if (look == 55) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            // (320 - y2) >> 3 is one eighth of the distance to y 320, so animStep 0 to 8
            // extends the line from y2 to about 320; looks 57 and 58 run the other way. Example:
            // y2 = 160 gives steps of 20, and animStep 3 ends at 220.
            y3 = y2 + ((320 - y2 >> 3) * animStep);
        } else if (look == 56) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * animStep);
        } else if (look == 57) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * (8 - animStep));
        } else if (look == 58) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2 >> 3) * (8 - animStep));
        } else if (look == 54) {
            x2 = x1 + 33;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (look == 59) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (look == 49) {
            // look49Offsets holds an x, y pair per animation index.
            x2 = x1 + look49Offsets[animStep << 1];
            y2 = y1 + look49Offsets[(animStep << 1) + 1];
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (look == 61) {
            x2 = x1 + look61Offsets[animStep << 1];
            y2 = y1 + look61Offsets[(animStep << 1) + 1];
            x3 = x2;
            y3 = y2 + ((320 - y2));
        } else if (look == 62) {
            x2 = x1 + 39;
            y2 = y1 + 3;
            x3 = x2 + animStep;
            y3 = y2 + ((320 - y2));
        } else if (look == 64) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            x3 = x2 - animStep;
            y3 = y2 + ((320 - y2));
        } else if (look == 63) {
            x2 = x1 + 39;
            y2 = y1 + 3;
            // A railLengths value of 128 gives (1280 >> 8) + 10 = 15 pixels.
            int railWidth = ((railLengths[animStep] * 10) >> 8) + 10;
            x3 = x2 + railWidth;
            y3 = y2;
            // Integer division runs first, so the step is truncated: y2 = 100 gives 11 per step,
            // and animStep 5 adds 165.
            int railHeight = (320 - y2) / 20 * (20 - animStep);
            y3 += railHeight;
            drawOverlay(screenGraphics, x3, y3, railLengths[animStep] > 0);
        } else if (look == 65) {
            x2 = x1 + 3;
            y2 = y1 + 3;
            int railWidth = -(((railLengths[animStep] * 10) >> 8) + 10);
            x3 = x2 + railWidth;
            y3 = y2;
            int railHeight = (320 - y2) / 20 * (20 - animStep);
            y3 += railHeight;
            drawOverlay(screenGraphics, x3, y3, railLengths[animStep] < 0);
        }

        // -1 means no branch matched, and those menus get only the sprite. A real x2 of -1 also
        // skips the line.
        if (x2 != -1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawLine(x2, y2, x3, y3);
        }
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // Leaves the clip at the box bounds; callers drawing outside it must reset the clip.
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);

        g.setColor(8635883);
        g.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawBorderedPanel(Graphics g, int x, int y, int width, int height, int ribbonType, int color) {
        Image ribbonImage = ribbonType == 0 ? hudImages[7] : hudImages[8];
        if (ribbonImage == null)
            return;

        int imgSize = ribbonImage.getWidth() >> 1;
        // Nothing is drawn when the ribbon image is missing or the panel is not larger than one
        // corner.
        if (width <= imgSize || height <= imgSize) {
            return;
        }

        g.setClip(x, y, width, height);

        g.setColor(color);
        if (ribbonType == 0) {
            // Style 0 insets the fill by half a corner, and by at least 1 pixel.
            int pixel = imgSize == 1 ? 1 : imgSize >> 1;
            g.fillRect(x + pixel, y + pixel, width - (pixel << 1), height - (pixel << 1));
        } else if (ribbonType == 1) {
            g.fillRect(x, y + imgSize, width, height - (imgSize << 1));
            g.fillRect(x + imgSize, y, width - (imgSize << 1), height);
        }

        // Top-left
        g.setClip(x, y, imgSize, imgSize);
        g.drawImage(ribbonImage, x, y, Graphics.TOP | Graphics.LEFT);

        // Top-right
        g.setClip(x + width - imgSize, y, imgSize, imgSize);
        // Drawing the image imgSize further left puts its right half inside the corner clip; the
        // bottom corners shift up the same way.
        g.drawImage(ribbonImage, x + width - (imgSize << 1), y, Graphics.TOP | Graphics.LEFT);

        // Bottom-left
        g.setClip(x, y + height - imgSize, imgSize, imgSize);
        g.drawImage(ribbonImage, x, y + height - (imgSize << 1), Graphics.TOP | Graphics.LEFT);

        // Bottom-right
        g.setClip(x + width - imgSize, y + height - imgSize, imgSize, imgSize);
        g.drawImage(ribbonImage, x + width - (imgSize << 1), y + height - (imgSize << 1),
                Graphics.TOP | Graphics.LEFT);

        // Reset clip
        g.setClip(x, y, width, height);

        // Border colors
        int outerColor = ribbonType == 0 ? -8139277 : -16050092;
        int mid1Color = -13218158;
        int mid2Color = -8139277;

        g.setColor(outerColor);
        if (ribbonType == 0) {
            // Style 0
            g.fillRect(x + imgSize, y,
                    width - (imgSize << 1), imgSize >> 1);
            g.fillRect(x, y + imgSize,
                    imgSize >> 1, height - (imgSize << 1));
            g.fillRect(x + width - (imgSize >> 1), y + imgSize,
                    imgSize >> 1, height - (imgSize << 1));
            g.fillRect(x + imgSize, y + height - (imgSize >> 1),
                    width - (imgSize << 1), imgSize >> 1);
        } else if (ribbonType == 1) {
            // Style 1 aesthetics
            g.drawLine(x + width - 1, y + imgSize, x + width - 1, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 1, x + width - imgSize, y + height - 1);

            g.setColor(mid1Color);
            g.drawLine(x + imgSize, y, x + width - imgSize, y);
            g.drawLine(x, y + imgSize, x, y + height - imgSize);
            g.drawLine(x + width - 2, y + imgSize, x + width - 2, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 2, x + width - imgSize, y + height - 2);

            g.setColor(mid2Color);
            g.drawLine(x + imgSize, y + 1, x + width - imgSize, y + 1);
            g.drawLine(x + 1, y + imgSize, x + 1, y + height - imgSize);
            g.drawLine(x + width - 3, y + imgSize, x + width - 3, y + height - imgSize);
            g.drawLine(x + imgSize, y + height - 3, x + width - imgSize, y + height - 3);
        }
    }

    private static void allocateGrids() {
        int iHeight;
        if ((flagBits[0] & 0x800) != 0)
            iHeight = 38;
        else
            iHeight = 84;

        // 14 cells per unit of height: 532 cells at 38, 1176 at 84.
        boardCells = new int[14 * iHeight];
        pathCosts = new int[14 * iHeight];
        // (iHeight - 21) rows of 4352 units each: 84 gives 63 * 4352 = 274176, and 38 gives 17 *
        // 4352 = 73984.
        levelCounter = (iHeight - 18 - 3) * 4352;
    }

    private static void resetGame() {
        scorePopups = new int[128];
        stackTop = -1;
        currentDialog = -1;
        searchStamp = 10;
        // -512 is two pixels in 8-bit fixed point; baseY starts there too.
        cameraMinY = -512;
        baseY = cameraMinY;
        cameraOverrideY = -1;
        mapTick = 0;
        debugCursor = 0;
        delayCounter = 0;
        bonus = 0;
        lives = 0;
        elapsedMillis = 0L;
        clockMinutes = 0;
        bonusCounter = 0;
        // timers is final, so it is cleared in place.
        for (int k = 0; k < timers.length; k++)
            timers[k] = 0;
        clearArray(currentPiece);
        clearArray(activePiece);
        clearArray(ghostPiece);
        clearArray(liftedGroupShape);
        clearArray(liftedGroup);
        dirty = true;
        fastMode = false;
    }

    public static void clearArray(int[] values) {
        // Null is a no-op, so arrays not yet allocated can be passed.
        if (values == null)
            return;
        for (int i = values.length - 1; i >= 0; i--)
            values[i] = 0;
    }

    private static void resetLists() {
        // All aliases start as one shared zero-length array.
        blockList = walkers = flagBits = liquid = entityRecords = pieceWeights = pieceOrder = platforms = chestList = powerUps = scriptData = dialogs = new int[0];
        // cellGrid is created once; slot 12 is not reset here and is set by initShapeTable.
        if (cellGrid == null)
            cellGrid = new int[16][];
        cellGrid[6] = blockList;
        cellGrid[7] = walkers;
        cellGrid[9] = flagBits;
        cellGrid[15] = liquid;
        cellGrid[1] = entityRecords;
        cellGrid[13] = pieceWeights;
        cellGrid[2] = pieceOrder;
        cellGrid[11] = platforms;
        cellGrid[8] = chestList;
        cellGrid[10] = powerUps;
        cellGrid[3] = null;
        cellGrid[14] = scriptData;
        cellGrid[5] = dialogs;
        if (chunkSizes == null) {
            chunkSizes = new int[16];
        }
        // Record length of each cellGrid slot. Loops elsewhere step by the same values (7 for
        // dialogs, 16 for chestList, 6 for powerUps, 9 for entityRecords, 22 per walker), so
        // both must change together.
        chunkSizes[6] = 4;
        chunkSizes[7] = 22;
        chunkSizes[9] = 12;
        chunkSizes[15] = 5;
        chunkSizes[1] = 9;
        chunkSizes[13] = 2;
        chunkSizes[2] = 3;
        chunkSizes[11] = 8;
        chunkSizes[8] = 16;
        chunkSizes[10] = 6;
        chunkSizes[3] = 0;
        chunkSizes[14] = 3;
        chunkSizes[5] = 7;
    }


    private static void initShapeTable() {
        shapeTable = new int[0];
        cellGrid[12] = shapeTable;
        chunkSizes[12] = 24;
    }

    private void initMenuGraphics() {
        counters = new int[44];
        // counters holds 44 ints, with records at 0 (set by loadIcons), 11 and 22.
        initSprite(counters, 11, 1, 1, 2, 4, 20);
        frameCounter++;
        initSprite(counters, 22, 2, 1, 8, 13, 15);
        frameCounter++;
    }

    private void setupLevel(boolean preview) {
        shapeOffsets = new int[countEntries()];
        for (int k = 0; k < shapeOffsets.length; k++) {
            shapeOffsets[k] = entryOffset(k);
            // Each shape entry is a 24-int header with its side length at offset 7, followed
            // by side * side * 4 cells; the multiply runs before the shift. A side of 3 gives 36
            // cells.
            int end = shapeOffsets[k] + 24 + (shapeTable[shapeOffsets[k] + 7] * shapeTable[shapeOffsets[k] + 7] << 2);

            for (int cell = shapeOffsets[k] + 24; cell < end; cell++) {
                // Tags each cell with its entry index: bits 24 and up when the low nibble is set,
                // bits 16 to 23 when the next nibble is. The tag is ORed in, so k must stay below
                // 256 to keep the two fields apart.
                if ((shapeTable[cell] & 0xf) != 0)
                    shapeTable[cell] |= k << 24;
                if ((shapeTable[cell] & 0xf0) != 0)
                    shapeTable[cell] |= k << 16;
            }
        }
        allocateGrids();
        computeScrollLimit();
        baseY = flagBits[4];
        if (gameState != 2)
            setState(8, 0);
        if (!preview) {
            // Arrays cannot grow, so dialogs is copied into one that is one 7-int record longer,
            // with the new record all zeros. cellGrid[5] is re-pointed so saves see it.
            int[] larger = new int[dialogs.length + 7];
            System.arraycopy(dialogs, 0, larger, 0, dialogs.length);

            dialogs = larger;
            cellGrid[5] = dialogs;
            flagBits[0] |= 0x4000;
            chooseNextPiece(activePiece);
            loadIcons(flagBits[1]);

            allocateTables();
            for (int chest = 0; chest < chestList.length; chest += 16)
                initSprite(chestList, chest, chestList[chest + 11] + 8, rawBytes[(chestList[chest + 11] << 2) + 0], rawBytes[(chestList[chest + 11] << 2) + 1], rawBytes[(chestList[chest + 11] << 2) + 2], rawBytes[(chestList[chest + 11] << 2) + 3]);
            if (liquid != null && liquid.length != 0) {
                mapHeight = liquid[2];
                cameraShift = 0;
            }

            for (int entry = 0; entry < dialogs.length; entry += 7) {
                if ((dialogs[entry + 0] & 1) != 0)
                    startDialog(entry);
            }

            if ((flagBits[0] & 0x2000) != 0) {
                // 78 ints hold 13 records of 6, matching chunkSizes[10].
                powerUps = new int[78];
                cellGrid[10] = powerUps;
                int column = GameData.random(10) + 2;
                int row = 1;
                int step = 2;

                // A start of 6 to 8 is moved 4 to the left.
                if (column >= 6 && column <= 8)
                    column -= 4;

                int powerUp;
                for (powerUp = 0; powerUp < powerUps.length; powerUp += 6) {
                    powerUps[powerUp + 0] |= 0x1;
                    powerUps[powerUp + 3] = 5;
                    powerUps[powerUp + 4] = -1;
                    // The column zigzags by 2, bouncing off 12 (back to 10) and below 2 (back to
                    // 4). Each record sits 4 rows below the last: rows 1, 5, up to 49.
                    column += step;
                    if (column > 12) {
                        column = 10;
                        step = -2;
                    }
                    if (column < 2) {
                        column = 4;
                        step = 2;
                    }
                    powerUps[powerUp + 1] = columnX(column);
                    powerUps[powerUp + 2] = columnXScroll(row);
                    row += 4;
                }

                blockList[0] |= 0x1;
                // After the loop powerUp is 78, so powerUp - 6 is the last record.
                blockList[1] = powerUps[powerUp - 6 + 1];
                // 226304 is 52 cells of 4352 (17 << 8) each; the base then sits two cells (8704)
                // below it.
                blockList[2] += 226304;
                // Runs again because blockList[2] changed above.
                computeScrollLimit();
                baseY = blockList[2] - 8704;
                flagBits[4] = blockList[2] - 8704;
            }
        }
        // These copies run last, so GameDirector gets the arrays replaced above, such as powerUps.
        GameDirector.walkers = walkers;
        GameDirector.blockList = blockList;
        GameDirector.flagBits = flagBits;
        GameDirector.liquid = liquid;
        GameDirector.chestList = chestList;
        GameDirector.boardCells = boardCells;
        GameDirector.routes = routes;
    }


    private void loadIcons(int index) {
        sprites[23] = loadImage(iconIdB[index]);
        sprites[22] = loadImage(iconIdA[index]);
        // sprites[23] must be loaded first, since its size sets the sprite's: a 64-wide image
        // gives 16.
        initSprite(counters, 0, 23, 1, 2, sprites[23].getWidth() >> 2, sprites[23].getHeight() + 1);
    }

    private static void allocateTables() {
        openHeap = new int[282];
        visitStamps = new int[15][21];
        nodeX = new int[282];
        nodeY = new int[282];
        pathParentX = new int[15][21];
        pathParentY = new int[15][21];
        nodeScore = new int[282];
        pathCost = new int[15][21];
        nodeHeuristic = new int[282];
        // One row of 84 per 22-int walkers record, so this must run after walkers is
        // loaded. Every entry starts at -1 rather than 0.
        routes = new int[walkers.length / 22][84];
        for (int k = 0; k < routes.length; k++) {
            for (int j = 0; j < routes[k].length; j++)
                routes[k][j] = -1;
        }
    }

    private void initRound() {
        animTick = 0;
        drawTick = 0;
        updateChannels(1189, 1073741836, 1189, 1073741836);
        for (int k = 0; k < entityRecords.length; k += 9)
            stampPiece(entityRecords, k, shapeTable);

        if ((flagBits[0] & 0x800) != 0)
            updateDrawList(0L);
        syncPauseFlag();
        placeGroups();
        setState(64, 1);
    }

    private void refreshFlags() {
        syncPauseFlag();
    }

    private void syncPauseFlag() {
        // Bit 0x100 of flagBits[0] mirrors hasSavedData(), and the mask 0xfffffeff clears only
        // that bit. flagBits needs at least one element, which the empty array from resetLists
        // lacks.
        if (hasSavedData())
            flagBits[0] |= 0x100;
        else
            flagBits[0] &= 0xfffffeff;
    }

    // World coordinates are 8-bit fixed point; a cell is 17 pixels and a row holds 14 cells.
    final static int cellIndexOf(final int x, final int y) {
        // Division happens before the shift, so it truncates toward zero: an x just below mapTick
        // gives column 0, not -1. Example: x = mapTick + 13056 and y = 8704 give column 3, row 2,
        // index 3 * 14 + 2 = 44.
        return (((x - mapTick) / 17) >> 8) * 14 + ((y / 17) >> 8);
    }

    private static int entryCell(int[] input, int entryOffset) {
        return cellIndexOf(input[entryOffset + 2], input[entryOffset + 1]);
    }

    private static int columnX(int column) {
        return (column << 8) * 17;
    }

    private static int columnXScroll(int column) {
        return (column << 8) * 17 + mapTick;
    }

    private static int cellColumn(int stateCellY) {
        return ((stateCellY - mapTick) / 17) >> 8;
    }

    final static int cellRow(int stateCellX) {
        return (stateCellX / 17) >> 8;
    }

    final static int toGridX(int stateCellY) {
        return 1 + (stateCellY >> 8);
    }

    /**
     * Inverse of toGridX: toGridX(cellToPixel(s)) == s.
     */
    private static int cellToPixel(int state) {
        return (state - 1) << 8;
    }

    // Converts a world coordinate into a screen coordinate relative to the scrolling base.
    final static int toScreenX(int stateCellX) {
        // Subtraction binds before the shift. A coordinate equal to baseY maps to 313, and each
        // further 256 units lowers the result by one pixel. cellToScreenX is the inverse.
        return ((baseY - stateCellX) >> 8) + 320 - 7;
    }

    private static int cellToScreenX(int stateCX) {
        return baseY - ((stateCX + 7 - 320) << 8);
    }

    private static int pixelToGridX(int screenCX) {
        return toGridX(wrapColumn(screenCX));
    }

    private static int pixelToScreenX(int pixelCX) {
        return toScreenX(columnToPixel(pixelCX)) - 17;
    }

    static int wrapColumn(int x) {
        if (x < 0)
            x += 14;
        // Only one 14 is added, so -14 to -1 wrap (-3 becomes column 11, giving 47872) while lower
        // inputs stay negative. The shift applies after the multiply: (x % 14 * 17) << 8.
        return x % 14 * 17 << 8;
    }

    final static int columnToPixel(int stateCX) {
        // Dividing by 14 keeps the column part of a cellIndexOf index and returns that column's
        // edge with mapTick added back. Index 44 gives 3 * 17 << 8 = 13056, plus mapTick.
        return (stateCX / 14 * 17 << 8) + mapTick;
    }

    private static int rowToPixel(int grid) {
        return (grid * 17 << 8) + mapTick;
    }

    private static int shapeColor(int[] piece, int base, int[] shapes) {
        return shapes[piece[base + 7] + 3];
    }


    private void drawScene(Graphics g)
    {
        // True on ticks 8 to 15 of every 16, so anything flagged 2 shows half the time.
        boolean blink = (animTick & 8) != 0;
        boolean mode = (flagBits[0] & 2048) != 0;
        int fontHeight = getFontHeight();
        screenGraphics = g;
        drawTick++;
        // All coordinates below assume a 240x320 screen.
        g.setClip(0, 0, 240, 320);
        // Bit 0 is masked off, so an odd state draws exactly like the even one below it; bit 0
        // itself only gates the chest animation further down. Each case is a single value, so a
        // state with two of the bits 2 to 2048 set matches no case and only the message overlay is
        // drawn.
        switch(gameState & -2)
        {
            case 2:
            case 4:
                baseY = 0;
                for(int fi = 0; fi < entityRecords.length; fi += 9)
                {
                    // Bit 256 is set once a record is drawn, so each record is drawn in at most
                    // one frame until that bit is cleared.
                    if((entityRecords[fi + 0] & 1) != 0 && (entityRecords[fi + 0] & 256) == 0)
                    {
                        drawEntity(g, entityRecords, fi, shapeTable);
                        g.setColor(-16777216);
                        drawEntityOutline(g, entityRecords, fi, shapeTable);
                        entityRecords[fi + 0] |= 256;
                    }
                }
                break;
            case 8:
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            {
                int skyHeight;
                // The sky height is baseY >> 11. sprites[22] is centred as (240 - width) >> 1 and
                // skipped once it would start below the screen.
                if((skyHeight = baseY >> 11) < 320)
                {
                    g.drawImage(sprites[22], 240 - sprites[22].getWidth() >> 1, skyHeight, 20);
                }
                // Clamped so the fill never runs past the 320-pixel screen.
                if(skyHeight > 320)
                {
                    skyHeight = 320;
                }
                g.setColor(skyColors[flagBits[1]]);
                g.fillRect(0, 0, 240, skyHeight);
                g.setClip(0, 0, 240, 320);
                for(int bi = 0; bi < blockList.length; bi += 4)
                {
                    if((blockList[bi + 0] & 1) != 0 && ((blockList[bi + 0] & 2) == 0 || blink))
                    {
                        int pos = cellIndexOf(blockList[bi + 2], blockList[bi + 1]);
                        int sx = pixelToGridX(pos);
                        int sy = pixelToScreenX(pos);
                        g.drawImage(sprites[20], sx, sy + 8, 3);
                    }
                }
                // Rows are 17 pixels tall, with 14 columns at x = 1, 18 ... 222. The scroll (baseY
                // - mapTick) >> 8 sets the bottom row's y through its remainder mod 17 and the
                // first cell through its quotient. Scroll 40 gives tileY 319 and tileIndex 14.
                // Rows are drawn bottom-up until one would lie wholly above the screen.
                int tileY = 320 + (baseY - mapTick >> 8) % 17 - 7;
                int tileIndex = (baseY - mapTick >> 8) / 17 * 14 - 14;
                while(tileY > -17)
                {
                    for(int tileX = 1; tileX < 239; tileX += 17, tileIndex++)
                    {
                        // A negative tileIndex is a row before the start of boardCells, so those
                        // cells are skipped rather than read.
                        if(tileIndex >= 0 && boardCells[tileIndex] != 0)
                        {
                            drawTile(g, -1, shapeTable, boardCells[tileIndex], tileX, tileY, 2);
                        }
                    }
                    tileY -= 17;
                }
                g.setColor(-16777216);
                // This must use the same origin as the tile loop, or the outlines would not sit on
                // the tiles.
                int gridY = 320 + (baseY - mapTick >> 8) % 17 - 7;
                int gridIndex = (baseY - mapTick >> 8) / 17 * 14 - 14;
                drawGridLines(g, boardCells, gridIndex, 14, gridY, -17, -17, 1, 239, 17);
                for(int ei = 0; ei < platforms.length; ei += 8)
                {
                    if((platforms[ei + 0] & 1) != 0)
                    {
                        int x = toGridX(platforms[ei + 1]);
                        int y = toScreenX(platforms[ei + 2]);
                        if((platforms[ei + 0] & 4) != 0)
                        {
                            // Flag 4 pushes the platform sideways by (65536 - t) * 240 >> 16 pixels,
                            // with t taken from entry 7. That is 240 at t = 0, 120 at 32768 and
                            // none at 65536. Platforms right of x 120 move right, the rest left.
                            x += ((65536 - platforms[ei + 7]) * 240 >> 16) * (x > 120 ? 1 : -1);
                        }
                        if((platforms[ei + 0] & 2) == 0 || blink)
                        {
                            int count = platforms[ei + 5];
                            // Flag 8 runs are cut from sprites[13] through clip windows, working
                            // right to left: a 22-pixel right cap, then count - 2 middle pieces of
                            // 17, then a 19-pixel left cap. A count of 1 shows one 22-pixel piece.
                            if((platforms[ei + 0] & 8) != 0)
                            {
                                if(count != 1)
                                {
                                    int px = x + 17 * (count - 1);
                                    g.setClip(px, y, 22, 18);
                                    g.drawImage(sprites[13], px - 2, y, 20);
                                    px -= 17;
                                    for(int k = 0; k < count - 2; k++)
                                    {
                                        g.setClip(px, y, 17, 18);
                                        g.drawImage(sprites[13], px - 2, y, 20);
                                        px -= 17;
                                    }
                                    g.setClip(px - 2, y, 19, 18);
                                    g.drawImage(sprites[13], px - 2, y, 20);
                                }
                                else
                                {
                                    g.setClip(x - 2, y, 22, 18);
                                    g.drawImage(sprites[13], x - 2, y, 20);
                                }
                            }
                            else if(count != 1)
                            {
                                // Without flag 8, sprites[14] holds the left cap, middle and right
                                // cap side by side, 17 pixels each. Shifting the image by 0, 17 or
                                // 34 brings the wanted part under the 17-pixel clip.
                                g.setClip(x, y, 17, 17);
                                g.drawImage(sprites[14], x, y, 20);
                                x += 17;
                                for(int k = 0; k < count - 2; k++)
                                {
                                    g.setClip(x, y, 17, 17);
                                    g.drawImage(sprites[14], x - 17, y, 20);
                                    x += 17;
                                }
                                g.setClip(x, y, 17, 17);
                                g.drawImage(sprites[14], x - 34, y, 20);
                            }
                            else
                            {
                                // A run of 1 joins the left 8 pixels of the strip with 9 pixels
                                // near its right end. Anchor 24 (TOP|RIGHT) puts the image's right
                                // edge at x + 18, so this holds whatever the image width is.
                                g.setClip(x, y, 8, 17);
                                g.drawImage(sprites[14], x, y, 20);
                                g.setClip(x + 8, y, 9, 17);
                                g.drawImage(sprites[14], x + 17 + 1, y, 24);
                            }
                        }
                    }
                }
                for(int bi = 0; bi < blockList.length; bi += 4)
                {
                    if((blockList[bi + 0] & 1) != 0)
                    {
                        int x = toGridX(blockList[bi + 1]);
                        int y = toScreenX(blockList[bi + 2]);
                        int frame = blockList[bi + 3];
                        if((blockList[bi + 0] & 2) == 0 || blink)
                        {
                            drawSprite(g, counters, 0, x, y, frame);
                            int bob = abs((animTick >> 1) % 6 - 3);
                            if((blockList[bi + 0] & 32) != 0)
                            {
                                g.setClip(x + bob - 17 - 9 - 4, y + 3, 9, 10);
                                g.drawImage(sprites[21], x + bob - 17 - 9 - 4 - 9, y + 3, 20);
                            }
                            if((blockList[bi + 0] & 64) != 0)
                            {
                                g.setClip(x - bob + 17 + 5, y + 3, 9, 10);
                                g.drawImage(sprites[21], x - bob + 17 + 5, y + 3, 20);
                            }
                            if((blockList[bi + 0] & 16) != 0)
                            {
                                drawSprite(g, counters, 11, x + 8, y - 50);
                            }
                            // Marker for a block that is below the visible area
                            if((blockList[bi + 0] & 8) != 0 && blockList[bi + 2] >= baseY + (320 - (getSpriteHeight(counters, 0) >> 1) << 8))
                            {
                                g.setClip(0, 0, 240, 320);
                                int markerY = isSpriteVisible(counters, 0, x, y) ? y + 17 + 58 : 58;
                                g.drawImage(sprites[0], x, markerY, 17);
                            }
                        }
                    }
                }
                if(gameState != 16)
                {
                    g.setClip(0, 0, 240, 320);
                    Image pieceImage = hudImages[0];
                    boolean hidden;
                    // A HUD item is hidden when the screen is not dirty, a dialogs record is
                    // selected and that record carries the item's bit. The bits are 19 here, 20
                    // ground, 21 walker count, 22 score, 23 currentPiece, 25 time and 26 clock.
                    // Hidden items still draw in the blink half, so they flash. currentDialog is a
                    // record offset into dialogs, -1 for none.
                    if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 524288) != 0) || blink)
                    {
                        g.drawImage(pieceImage, 1, 2, 20);
                        if((activePiece[0] & 1) != 0)
                        {
                            int frame = lookupFrame(activePiece, 0, shapeTable);
                            if(isVisible(activePiece[7], shapeTable))
                            {
                                g.setClip(5, 6, 24, 24);
                                g.drawImage(sprites[19], 5 - getOwner(activePiece[7], shapeTable) * 24, 6, 20);
                                g.setClip(0, 0, 240, 320);
                            }
                            else
                            {
                                drawEntityBody(g, activePiece, 0, shapeTable, frame, 5 + (frame == 1 ? cellSizes[1] >> 1 : 0), 6 + (frame == 1 ? cellSizes[1] >> 1 : 0), 1);
                            }
                        }
                    }
                    Image groundImage = hudImages[4];
                    boolean groundHidden;
                    if(!(groundHidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 1048576) != 0) || blink)
                    {
                        g.drawImage(groundImage, 35, 2, 20);
                        if(liquid.length != 0 && (liquid[0] & 1) != 0 && liquid[2] > focusY - 2176 && (animTick & 7) > 3)
                        {
                            // Right-aligned to x 83 and centred in the 32-pixel bar starting at y
                            // 2; it shows on ticks 4 to 7 of every 8.
                            g.drawImage(hudImages[9], 85 - hudImages[9].getWidth() - 2, 2 + (32 - hudImages[9].getHeight() >> 1), 20);
                        }
                    }
                    if(!groundHidden || blink)
                    {
                        // hudImages[12] is two rows of 26x26 frames, so half its height is one
                        // row, and the frame is then centred in the 32-pixel bar. A height of 52
                        // gives offsetY 3.
                        int offsetY = 32 - (hudImages[12].getHeight() >> 1) >> 1;
                        g.setClip(37, 2 + offsetY, 26, 26);
                        int frame = 0;
                        if(liquid != null && liquid.length != 0 && (liquid[0] & 16) != 0)
                        {
                            // Changes every 8 draws and cycles through 16 frames: the column comes
                            // from bits 0 to 2, the row from bit 3.
                            frame = drawTick >> 3 & 15;
                        }
                        g.drawImage(hudImages[12], 37 - (frame & 7) * 26, 2 + offsetY - ((frame >> 3 & 1) * 26), 20);
                        g.setClip(0, 0, 240, 320);
                    }
                    Image walkerImage = hudImages[isSpecialStage() ? 2 : 3];
                    if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 2097152) != 0) || blink)
                    {
                        g.drawImage(walkerImage, 87, 2, 20);
                        int alive = 0;
                        for(int walker = 0; walker < walkers.length; walker += 22)
                        {
                            if((walkers[walker + 0] & 1) != 0)
                            {
                                alive++;
                            }
                        }
                        // The count is written as one character, so only 0 to 9 come out as
                        // digits.
                        digitBuffer[0] = (char)(48 + alive);
                        drawStyledChars(g, digitBuffer, 0, 1, 125, 1 + (walkerImage.getHeight() >> 1) - (fontHeight >> 1), 24);
                    }
                    if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 4194304) != 0) || blink)
                    {
                        g.drawImage(hudImages[1], 159, 2, 20);
                        toDigits7(flagBits[10]);
                        // Centred in the 80-pixel slot that starts at x 159.
                        drawStyledChars(g, digitBuffer, 0, 7, 159 + (80 - measureChars(digitBuffer, 0, 7) >> 1), 12 - (fontHeight >> 1), 20);
                    }
                }
                else
                {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(sprites[6], 239, 2, 24);
                }
                if(gameState != 16)
                {
                    g.setClip(0, 0, 240, 320);
                    int timeX = 179 - timers[2];
                    boolean hidden;
                    if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 33554432) != 0) || blink)
                    {
                        g.drawImage(hudImages[5], timeX, 26, 20);
                        // elapsedMillis is cut to int before dividing, giving whole seconds.
                        int length = formatTime((int)elapsedMillis / 1000);
                        drawStyledChars(g, charSet, 0, length, timeX + 30, 36 - (fontHeight >> 1), 17);
                    }
                    if(mode)
                    {
                        int clockX = 1 + timers[4];
                        if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 67108864) != 0) || blink)
                        {
                            g.drawImage(hudImages[6], clockX, 36, 20);
                            // Two digits; any value of 10 or more shows as "10".
                            if(clockMinutes < 10)
                            {
                                digitBuffer[0] = 48;
                                digitBuffer[1] = (char)(48 + clockMinutes);
                            }
                            else
                            {
                                digitBuffer[0] = 49;
                                digitBuffer[1] = 48;
                            }
                            drawStyledChars(g, digitBuffer, 0, 2, clockX + 42 - 4, 46 - (fontHeight >> 1), 24);
                        }
                    }
                }
                if((currentPiece[0] & 1) != 0)
                {
                    if((!mode || clockMinutes < 5) && (ghostPiece[0] & 1) != 0 && !isSliding(currentPiece, 0) && getOwner(ghostPiece[7], shapeTable) != 0)
                    {
                        g.setColor(colors[flagBits[1]]);
                        drawEntityOutline(g, ghostPiece, 0, shapeTable);
                    }
                    boolean hidden;
                    if(!(hidden = !dirty && currentDialog != -1 && (dialogs[currentDialog + 0] & 8388608) != 0) || blink)
                    {
                        drawEntity(g, currentPiece, 0, shapeTable);
                        if(getOwner(currentPiece[7], shapeTable) != 0)
                        {
                            g.setColor(-16777216);
                            drawEntityOutline(g, currentPiece, 0, shapeTable);
                        }
                    }
                }
                if((liftedGroup[0] & 1) != 0)
                {
                    drawEntity(g, liftedGroup, 0, liftedGroupShape);
                    g.setColor(-16777216);
                    drawEntityOutline(g, liftedGroup, 0, liftedGroupShape);
                }
                for(int si = 0; si < powerUps.length; si += 6)
                {
                    if((powerUps[si + 0] & 1) != 0)
                    {
                        int x = toGridX(powerUps[si + 1]);
                        int y = toScreenX(powerUps[si + 2]);
                        if((powerUps[si + 0] & 2) == 0 || blink)
                        {
                            drawSprite(g, counters, 22, x, y);
                        }
                    }
                }
                g.setClip(0, 0, 240, 320);
                // Reused below as the y of the most recently placed element
                int lastY;
                // Everything below where raw y 0 lands is filled grey under a black line; nothing
                // is filled once that point is off the bottom.
                if((lastY = toScreenX(0) + 1) < 320)
                {
                    g.setColor(-12303309);
                    g.fillRect(0, lastY, 240, 320 - lastY);
                    g.setColor(-16777216);
                    g.drawLine(0, lastY, 240, lastY);
                }
                // pathIndex advances with every 22-int walker record, drawn or not, so row i of
                // routes always belongs to walker record i.
                int pathIndex = 0;
                int ei = 0;
                while(ei < walkers.length)
                {
                    int type;
                    if((walkers[ei + 0] & 1) != 0 && ((type = GameDirector.getSpriteType(walkers, ei)) == 8 || type == 9 || type == 10 || type == 11))
                    {
                        int direction = 0;
                        int step = -1;
                        // Each path starts at the walker's own position index plus 14, the number
                        // of cells per row in the tile loop above. positionIndex takes y before x,
                        // as at the block markers.
                        int from = 14 + cellIndexOf(walkers[ei + 2], walkers[ei + 1]);
                        int to = routes[pathIndex][0];
                        // A route is a list of position indices ended by -1. step
                        // starts at -1, so the first test reads entry 0; each pass draws one
                        // segment, then moves from and to one entry along the row.
                        while(routes[pathIndex][step + 1] != -1)
                        {
                            int fromX = pixelToGridX(from);
                            lastY = pixelToScreenX(from);
                            int toX = pixelToGridX(to);
                            int toY = pixelToScreenX(to);
                            int previous = direction;
                            // Each segment is a red line with a black line one pixel off it.
                            // direction becomes 1 for down (including equal y), 2 for up, 8 for
                            // right and 4 for left, and is compared with the previous segment's
                            // value to pick the joint.
                            if(fromX == toX)
                            {
                                g.setColor(-65536);
                                g.drawLine(fromX, lastY, toX, toY);
                                g.setColor(-16777216);
                                g.drawLine(fromX + 1, lastY, toX + 1, toY);
                                if(lastY > toY)
                                {
                                    direction = 2;
                                }
                                else
                                {
                                    direction = 1;
                                }
                            }
                            else
                            {
                                g.setColor(-65536);
                                g.drawLine(fromX - 1, lastY, toX, toY);
                                g.setColor(-16777216);
                                g.drawLine(fromX, lastY + 1, toX, toY + 1);
                                if(fromX < toX)
                                {
                                    direction = 8;
                                }
                                else
                                {
                                    direction = 4;
                                }
                            }
                            // Two vertical segments in a row, or a vertical first segment, get a
                            // vertical piece of sprites[5]. Two horizontal ones, or a horizontal
                            // first one, get a horizontal piece. A turn gets one 7x7 corner of
                            // sprites[4], where the extra -7 shift selects its second row.
                            if(previous != 0 && (previous & 3) == 0 || (direction & 3) == 0)
                            {
                                if(previous != 0 && (previous & 12) == 0 || (direction & 12) == 0)
                                {
                                    if(previous == 1 && direction == 8 || previous == 4 && direction == 2)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3 - 7, 20);
                                    }
                                    else if(previous == 1 && direction == 4 || previous == 8 && direction == 2)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3, 20);
                                    }
                                    else if(previous == 2 && direction == 8 || previous == 4 && direction == 1)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3, 20);
                                    }
                                    else if(previous == 2 && direction == 4 || previous == 8 && direction == 1)
                                    {
                                        g.setClip(fromX - 3, lastY - 3, 7, 7);
                                        g.drawImage(sprites[4], fromX - 3, lastY - 3 - 7, 20);
                                    }
                                }
                                else
                                {
                                    g.setClip(fromX, lastY - 2, 5, 5);
                                    g.drawImage(sprites[5], fromX, lastY - 2, 20);
                                }
                            }
                            else
                            {
                                g.setClip(fromX - 2, lastY, 5, 5);
                                g.drawImage(sprites[5], fromX - 2, lastY - 5, 20);
                            }
                            g.setClip(0, 0, 240, 320);
                            step++;
                            from = routes[pathIndex][step];
                            to = routes[pathIndex][step + 1];
                        }
                    }
                    ei += 22;
                    pathIndex++;
                }
                for(int walker = 0; walker < walkers.length; walker += 22)
                {
                    if((walkers[walker + 0] & 1) != 0 && ((walkers[walker + 0] & 2) == 0 || blink))
                    {
                        GameDirector.playEffect(walkers[walker + 4], (walkers[walker + 5] >> 8) - 1, walkers[walker + 1], walkers[walker + 2]);
                    }
                }
                for(int ci = 0; ci < chestList.length; ci += 16)
                {
                    if((chestList[ci + 0] & 1) != 0)
                    {
                        int x = toGridX(chestList[ci + 1]);
                        lastY = toScreenX(chestList[ci + 2]);
                        if((chestList[ci + 0] & 2) == 0 || blink)
                        {
                            drawSprite(g, chestList, ci, x, lastY);
                            // Drawing also animates: chests in state 1 or 3 step one frame every
                            // 32 draws, only while gameState bit 0 is clear, so the rate follows
                            // the draw rate.
                            if((gameState & 1) == 0 && (drawTick & 31) == 0 && (chestList[ci + 11] == 1 || chestList[ci + 11] == 3))
                            {
                                advanceFrame(chestList, ci);
                            }
                        }
                    }
                }
                drawParticles(g);
                drawScorePopups(g);
                // The length test comes first, since liquid may be empty.
                if(liquid.length != 0 && ((liquid[0] & 2) == 0 || blink))
                {
                    lastY = toScreenX(liquid[2]);
                    drawWaves(g, lastY, flagBits[1]);
                }
                if(gameState == 32)
                {
                    for(int qi = 0; qi < dialogs.length; qi += 7)
                    {
                        if((dialogs[qi + 0] & 1) != 0)
                        {
                            int boxWidth = dialogWidth;
                            int boxHeight = dialogHeight;
                            int margin = scrollMargin(0, boxHeight - 6, false);
                            int scale = timers[1];
                            int slideMask = 30720;
                            // Flag 16 runs the progress backwards, so the box shrinks and slides
                            // out while timers[1] rises.
                            if((dialogs[qi + 0] & 16) != 0)
                            {
                                scale = 65536 - timers[1];
                                slideMask = 491520;
                            }
                            if((dialogs[qi + 0] & 1024) != 0)
                            {
                                boxWidth = boxWidth * scale >> 16;
                                boxHeight = boxHeight * scale >> 16;
                            }
                            int boxX;
                            if((dialogs[qi + 0] & 268435456) != 0)
                            {
                                int cell = sumChunk(dialogs[qi + 6]);
                                // dialogs entry 6 holds the cellGrid row in its high 16 bits.
                                // Cells whose entry at cell + 1 is below 30464 put the box on the
                                // left edge; others put it flush right with a 1-pixel margin. The
                                // box sits 32 pixels above the cell.
                                if(cellGrid[dialogs[qi + 6] >> 16 & 0xffff][cell + 1] < 30464)
                                {
                                    boxX = 1;
                                }
                                else
                                {
                                    boxX = 240 - boxWidth - 1;
                                }
                                lastY = toScreenX(cellGrid[dialogs[qi + 6] >> 16 & 0xffff][cell + 2]) - 32;
                            }
                            else
                            {
                                boxX = 240 - boxWidth >> 1;
                                if((dialogs[qi + 0] & 256) != 0)
                                {
                                    // Otherwise the box is centred across, either just under the
                                    // top bar (flag 256) or 2 pixels from the bottom. Using the
                                    // full dialogHeight keeps a scaled box centred on the same line.
                                    lastY = 36 + (dialogHeight >> 1) - (boxHeight >> 1);
                                }
                                else
                                {
                                    lastY = 320 - (dialogHeight >> 1) - (boxHeight >> 1) - 2;
                                }
                            }
                            // slideMask picks which direction bits count: bits 11 to 14 (30720)
                            // while opening, bits 15 to 18 (491520) once flag 16 marks closing.
                            // Each test mask holds one bit from each group: 34816 left, 69632
                            // right, 139264 up, 278528 down.
                            if(((dialogs[qi + 0] & slideMask) & 34816) != 0)
                            {
                                // The offset is 240 * (65535 - scale) >> 16. That is 239 at scale
                                // 0, 119 at 32768, and -1 at 65536, because >> rounds a negative
                                // product down.
                                boxX -= 240 * (65536 - scale - 1) >> 16;
                            }
                            else if(((dialogs[qi + 0] & slideMask) & 69632) != 0)
                            {
                                boxX += 240 * (65536 - scale - 1) >> 16;
                            }
                            if(((dialogs[qi + 0] & slideMask) & 139264) != 0)
                            {
                                lastY -= 320 * (65536 - scale - 1) >> 16;
                            }
                            else if(((dialogs[qi + 0] & slideMask) & 278528) != 0)
                            {
                                lastY += 320 * (65536 - scale - 1) >> 16;
                            }
                            // 56 is bits 3 to 5: any of them draws the box, and only bit 5 adds
                            // text.
                            if((dialogs[qi + 0] & 56) != 0)
                            {
                                drawBorderedPanel(g, boxX, lastY, boxWidth, boxHeight, 1, -12227650);
                                if((dialogs[qi + 0] & 32) != 0)
                                {
                                    drawScrollable(0, g, boxX + 2, lastY + margin + 2, boxHeight - (margin << 1) - 6, 1, false);
                                }
                            }
                        }
                    }
                }
                if((gameState & 64) != 0)
                {
                    int scale = timers[1];
                    // Order matters: any value of 2 or more first forces full size, then bit 256
                    // overrides it with the closing scale.
                    if(subState >= 2)
                    {
                        scale = 65536;
                    }
                    if((subState & 256) != 0)
                    {
                        scale = 65536 - timers[1];
                    }
                    // Six lines plus 36. Fully open with fontHeight 16, this gives 132, and panelY
                    // = 190 - 66 - (130 - 66) = 60. Every scale keeps the panel centred on y 126.
                    int fullHeight = fontHeight * 6 + 24 + 12;
                    int panelWidth = 224 * scale >> 16;
                    int panelHeight = fullHeight * scale >> 16;
                    int panelY;
                    // If starting at 60 would run past 320, the panel is centred on the screen
                    // instead.
                    if(60 + fullHeight > 320)
                    {
                        panelY = 320 - panelHeight >> 1;
                    }
                    else
                    {
                        panelY = 190 - (panelHeight >> 1) - (130 - (fullHeight >> 1));
                    }
                    drawBorderedPanel(g, 240 - panelWidth >> 1, panelY, panelWidth, panelHeight, 0, -12889709);
                    int titleHeight = (8 + fontHeight * 3) * scale >> 16;
                    int titleWidth = 208 * scale >> 16;
                    int titleX = 240 - titleWidth >> 1;
                    panelY += 8;
                    drawBorderedPanel(g, titleX, panelY, titleWidth, titleHeight, 1, -12227650);
                    if((subState & 254) != 0)
                    {
                        g.setClip(0, 0, 240, 320);
                        // The title height is split between texts 1 and 2 by their line counts, so
                        // together they need at least one line.
                        int lines = lineWidths[1].length + lineWidths[2].length;
                        int firstHeight = (titleHeight - 8) / lines * lineWidths[1].length;
                        int secondHeight = (titleHeight - 8) / lines * lineWidths[2].length;
                        drawScrollable(1, g, titleX + 4, panelY + 4, firstHeight, 3, false);
                        drawScrollable(2, g, titleX + 4, panelY + 4 + firstHeight, secondHeight, 3, false);
                    }
                    int rowWidth = 216 * scale >> 16;
                    lastY = panelY + (titleHeight + 4);
                    int rowHeight = (8 + fontHeight * 3) * scale >> 16;
                    int rowX;
                    if((subState & 144) != 0)
                    {
                        // 65536 - (65536 - timers[1]) - 1 equals timers[1] - 1. Bits
                        // 16 or 128 move the row left as timers[1] falls; bits 8 or 64 move
                        // it right as it rises.
                        rowX = titleX - (240 * (65536 - timers[1] - 1) >> 16);
                    }
                    else if((subState & 72) != 0)
                    {
                        rowX = titleX + (240 * (65536 - (65536 - timers[1]) - 1) >> 16);
                    }
                    else
                    {
                        rowX = 240 - rowWidth >> 1;
                    }
                    drawBorderedPanel(g, rowX, lastY, rowWidth, rowHeight, 1, -12227650);
                    if((subState & 140) != 0)
                    {
                        if(mode)
                        {
                            rowX += rowWidth - textWidths[3] >> 1;
                            drawScrollable(3, g, rowX, lastY, rowHeight, 1, false);
                        }
                        else
                        {
                            // pickupList holds 22-int records, so length / 22 is the record count.
                            drawNumberGroup(g, rowX, lastY, rowWidth, rowHeight, 3, pickupList.length / 22, 1, pickupList);
                        }
                    }
                    if((subState & 112) != 0)
                    {
                        drawScrollable(4, g, rowX + (rowWidth - textWidths[4] >> 1), lastY, rowHeight, 1, false);
                    }
                }
                if((gameState & 3584) != 0)
                {
                    int scale = timers[1];
                    if((gameState & 1024) != 0)
                    {
                        scale = 65536;
                    }
                    if((gameState & 2048) != 0)
                    {
                        scale = 65536 - timers[1];
                    }
                    // Nine lines plus 40 of padding, then 8 more for the border: 192 at fontHeight
                    // 16.
                    int contentHeight = fontHeight * 9 + 8 + 8;
                    contentHeight += 8;
                    contentHeight += 8;
                    contentHeight += 8;
                    int fullHeight;
                    int panelHeight = (fullHeight = contentHeight + 8) * scale >> 16;
                    int panelY;
                    // lastY is the last y set earlier in this frame, not the panel's own. When
                    // that plus the full height passes 320 the panel is centred; otherwise (352 -
                    // h) >> 1 puts it 16 pixels below centre.
                    if(lastY + fullHeight > 320)
                    {
                        panelY = 320 - panelHeight >> 1;
                    }
                    else
                    {
                        panelY = 352 - panelHeight >> 1;
                    }
                    int panelWidth = 224 * scale >> 16;
                    drawBorderedPanel(g, 240 - panelWidth >> 1, panelY, panelWidth, panelHeight, 0, -12889709);
                    panelY += 8;
                    // drawRow returns the height it used; rows stack with 4-pixel gaps.
                    int secondY = panelY + drawRow(g, panelY, 208, 3, fontHeight, 0, scale);
                    secondY += 4;
                    int thirdY = secondY + drawRow(g, secondY, 216, 3, fontHeight, 1, scale);
                    thirdY += 4;
                    drawRow(g, thirdY, 216, 3, fontHeight, 2, scale);
                }
                break;
            }
            default:
                break;
        }
        // Drawn in every state, after the scene. The box height follows the line count of text 14
        // even when text 15 is shown, which happens once messageTimer reaches 20000.
        if(isMessageShowing())
        {
            g.setClip(0, 0, 240, 320);
            int boxHeight = getFontHeight() * lineWidths[14].length + 8;
            int boxY = 320 - boxHeight - 2;
            drawBorderedPanel(g, 8, boxY, 224, boxHeight, 1, -12227650);
            g.setClip(0, 0, 240, 320);
            boxY += 4;
            boxHeight -= 8;
            if(messageTimer < 20000L)
            {
                drawScrollable(14, g, 12, boxY, boxHeight, 3, false);
                return;
            }
            drawScrollable(15, g, 12, boxY, boxHeight, 3, false);
        }
    }


   /**
    * scale is 16.16 fixed point, so 65536 keeps full size and 32768 halves the box, which stays
    * centred on the 240-pixel width. Returns the box height whether or not anything is drawn.
    */
   private int drawRow(Graphics gfx, int y, int width, int lineHeight, int lineCount, int row, int scale) {
      int boxWidth = width * scale >> 16;
      int boxX = 240 - boxWidth >> 1;
      int boxHeight = (8 + lineCount * lineHeight) * scale >> 16;
      // Bits 2048 and 1024 use the unscaled size and an x taken from timers[1].
      if ((resultRows[subState + row] & 2048) != 0) {
         boxX = (240 - width >> 1) + (240 * (timers[1] - 1) >> 16);
         boxHeight = 8 + lineCount * lineHeight;
         boxWidth = width;
      }

      if ((resultRows[subState + row] & 1024) != 0) {
         boxX = (240 - width >> 1) - (240 * (65535 - timers[1]) >> 16);
         boxHeight = 8 + lineCount * lineHeight;
         boxWidth = width;
      }

      if (resultRows[subState + row] != 0) {
         drawBorderedPanel(gfx, boxX, y, boxWidth, boxHeight, 1, -12227650);
         this.drawBadge(gfx, boxX, y, boxWidth, boxHeight, lineCount, row);
      }

      return boxHeight;
   }

   private void drawBadge(Graphics gfx, int x, int y, int w, int h, int lineCount, int row) {
      // Masking with -3073 clears the 1024 and 2048 position bits, so they move the box without
      // changing which badge is drawn.
      switch(resultRows[subState + row] & -3073) {
      case 1:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         int totalLines = lineWidths[5].length + lineWidths[6].length;
         // Text height is shared per line with integer division. With h=68 and 3+2 lines, each
         // line gets 12, giving 36 and 24, and leftover pixels stay unused.
         int firstHeight = (h - 8) / totalLines * lineWidths[5].length;
         int secondHeight = (h - 8) / totalLines * lineWidths[6].length;
         drawScrollable(5, gfx, x + 4, y + 4, firstHeight, 3, false);
         drawScrollable(6, gfx, x + 4, y + 4 + firstHeight, secondHeight, 3, false);
         break;
      case 2:
      case 4:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         drawNumberGroup(gfx, x, y, w, h, 7, 5, 1, monsterList);
         break;
      case 8:
         // With bit 2048 of flagBits[0] set, text 8 fills the whole box instead of the pickup
         // group.
         if ((flagBits[0] & 2048) != 0) {
            drawScrollable(8, gfx, x, y, h, 1, false);
            break;
         }

         drawNumberGroup(gfx, x, y, w, h, 8, pickupList.length / 22, 1, pickupList);
         break;
      case 16:
         drawNumberGroup(gfx, x, y, w, h, 9, flagBits[9], 4, walkers);
         break;
      case 32:
         int itemCount = this.countVisibleItems();
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         int lines = lineWidths[10].length + 1;
         int textHeight = (h - 8) / lines * lineWidths[10].length;
         int valueHeight = (h - 8) / lines * 1;
         drawScrollable(10, gfx, x + 4, y + 4, textHeight, 3, false);
         if (itemCount == 0) {
            drawString(gfx, "0", x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         } else {
            // hudImages[13] is a strip of 6 frames. The clip shows one frame, the image is shifted
            // left by frame*frameWidth, and the frame advances every 4 ticks.
            int frameWidth = hudImages[13].getWidth() / 6;
            int frameHeight = hudImages[13].getHeight();
            int centerY = y + 4 + textHeight + (valueHeight >> 1);
            int iconX = x + (w >> 1) - (w >> 2) - (frameWidth >> 1);
            gfx.setClip(iconX, centerY - (frameHeight >> 1), frameWidth, frameHeight);
            // Anchor 6 is VCENTER|LEFT.
            gfx.drawImage(hudImages[13], iconX - (animTick >> 2) % 6 * frameWidth, centerY, 6);
            gfx.setClip(0, 0, 240, 320);
            drawString(gfx, "" + itemCount, x + (w >> 1) + (w >> 2), centerY, 3);
         }
         break;
      case 64:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         lines = lineWidths[11].length + 1;
         textHeight = (h - 8) / lines * lineWidths[11].length;
         valueHeight = (h - 8) / lines;
         drawScrollable(11, gfx, x + 4, y + 4, textHeight, 3, false);
         drawStyledChars(gfx, toDigits7(lives), 0, 7, x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         break;
      case 128:
         gfx.setColor(-1);
         gfx.setClip(0, 0, 240, 320);
         lines = lineWidths[12].length + 1;
         textHeight = (h - 8) / lines * lineWidths[12].length;
         valueHeight = (h - 8) / lines;
         drawScrollable(12, gfx, x + 4, y + 4, textHeight, 3, false);
         drawStyledChars(gfx, toDigits7(flagBits[11]), 0, 7, x + (w >> 1), y + 4 + textHeight + (valueHeight >> 1), 3);
         break;
      case 256:
         drawScrollable(13, gfx, x + (w - textWidths[13] >> 1), y + 4, h - 8, 1, false);
      }

   }

   /**
    * Items are 22-int records, and field 0 must share a bit with mask. Fields 1 and 2 of every
    * drawn record are overwritten with world coordinates from the badge layout.
    */
   private void drawNumberGroup(Graphics gfx, int x, int y, int w, int h, int textId, int count, int mask, int[] items) {
      int centerX = x + (w >> 1);
      gfx.setColor(-1);
      gfx.setClip(0, 0, 240, 320);
      int lines = lineWidths[textId].length + 1;
      int textHeight = (h - 8) / lines * lineWidths[textId].length;
      int valueHeight = (h - 8) / lines * 1;
      drawScrollable(textId, gfx, x + 4, y + 4, textHeight, 3, false);
      if (count == 0) {
         drawString(gfx, "0", centerX, y + 4 + textHeight + (valueHeight >> 1), 3);
      } else if (count <= 5) {
         // Up to 5 items are spread evenly. With w=120 and count=3, spacing is 30, so items sit at
         // x+30, x+60 and x+90.
         int spacing = w / (count + 1);
         int itemX = x + spacing;
         int itemY = y + h - 4 - 4;

         for(int idx = 0; idx < items.length; idx += 22) {
            if ((items[idx + 0] & mask) != 0) {
               items[idx + 1] = cellToPixel(itemX);
               items[idx + 2] = cellToScreenX(itemY);
               GameDirector.drawTileAt(items[idx + 4], (items[idx + 5] >> 8) - 1, items[idx + 1], items[idx + 2]);
               itemX += spacing;
            }
         }
      } else {
         // Above 5 items, only the first match is drawn, on the left, with "x count" on the right.
         drawString(gfx, "x " + count, centerX + (w >> 2), y + 4 + textHeight + (valueHeight >> 1), 3);
         int itemX = centerX - (w >> 2);
         int itemY = y + h - 4 - 4;

         for(int idx = 0; idx < items.length; idx += 22) {
            if ((items[idx + 0] & mask) != 0) {
               items[idx + 1] = cellToPixel(itemX);
               items[idx + 2] = cellToScreenX(itemY);
               GameDirector.drawTileAt(items[idx + 4], (items[idx + 5] >> 8) - 1, items[idx + 1], items[idx + 2]);
               break;
            }
         }
      }

   }

   /**
    * Zero-padded to 7 digits, so 1234 becomes "0001234". Output is right only for 0..9,999,999.
    * The returned array is the shared digitBuffer, which the next call overwrites.
    */
   private static char[] toDigits7(int n) {
      int divisor = 1000000;

      for(int i = 0; i < 7; ++i) {
         int digit = n / divisor;
         digitBuffer[i] = (char)(digit + 48);
         n -= digit * divisor;
         divisor /= 10;
      }

      return digitBuffer;
   }

   private void drawMinimap(Graphics gfx, Image spriteLeft, Image spriteRight) {
      int tileSize = flagBits[6];

      int ri;
      for( ri = 0; ri < entityRecords.length; ri += 9) {
         if ((entityRecords[ri + 0] & 1) != 0) {
            gfx.setColor(shapeColor(entityRecords, ri, shapeTable));
            int size = lookupFrame(entityRecords, ri, shapeTable);
            // World units map to minimap pixels as /17 then *4>>8. For example, 43520 / 17 = 2560,
            // and 2560*4>>8 = 40.
            int sx = entityRecords[ri + 1] / 17;
            sx = sx * 4 >> 8;
            // Y is flipped against flagBits[6] and offset by 56, the minimap height, so larger
            // world y is drawn higher.
            int sy = (tileSize - entityRecords[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy;
            // Raises the entity by its height so its world position is its bottom edge, as
            // drawEntity does with size*17.
            sy -= size * 4;
            //drawing tiles region
            boolean doClip = (shapeTable[entityRecords[ri + 7] + 0] & 30) != 0;
            if (doClip == true) {
               gfx.setClip(sx, sy, 8, 8);
            }
            drawEntityBody(gfx, entityRecords, ri, shapeTable, size, sx, sy, 0);
            if (doClip == true) {
               // Restores the 56x56 minimap clip, so this method expects that clip on entry.
               gfx.setClip(0, 0, 56, 56);
            }
            //drawing outlines region
            gfx.setColor(-16777216);
            // The black outline is drawn after the fill so it stays on top.
            drawEntityOutlineBody(gfx, entityRecords, ri, shapeTable, size, sx, sy, 4);
         }
      }

      for(ri = 0; ri < walkers.length; ri += 22) {
         if ((walkers[ri + 0] & 1) != 0) {
            int sx = walkers[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - walkers[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy + 1;
            // Anchor 33 is HCENTER|BOTTOM, so markers stand on their map point.
            gfx.drawImage(spriteLeft, sx, sy, 33);
         }
      }

      for(ri = 0; ri < blockList.length; ri += 4) {
         if ((blockList[ri + 0] & 1) != 0) {
            int sx = blockList[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - blockList[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy + 1;
            gfx.drawImage(spriteRight, sx, sy, 33);
         }
      }

      for(ri = 0; ri < platforms.length; ri += 8) {
         if ((platforms[ri + 0] & 1) != 0) {
            int sx = platforms[ri + 1] / 17;
            sx = sx * 4 >> 8;
            int sy = (tileSize - platforms[ri + 2]) / 17;
            sy = sy * 4 >> 8;
            sy = 56 + sy;
            int width = platforms[ri + 5];
            if ((platforms[ri + 0] & 8) != 0) {
               gfx.setColor(-5031409);
            } else {
               gfx.setColor(-7895194);
            }

            // A coloured line one pixel below a black line. Bit 8 of the record picks the colour.
            gfx.drawLine(sx, sy + 1, sx + width * 4, sy + 1);
            gfx.setColor(-16777216);
            gfx.drawLine(sx, sy, sx + width * 4, sy);
         }
      }

   }

   private void drawEntity(Graphics gfx, int[] table, int entityIdx, int[] tileMap) {
      int size = lookupFrame(table, entityIdx, tileMap);
      int worldX = table[entityIdx + 1];
      int worldY = table[entityIdx + 2];
      int screenX = toGridX(worldX);
      int screenY = toScreenX(worldY);
      // Moves up by the entity height in 17-pixel cells, so the world point is the bottom edge.
      screenY -= size * 17;
      this.drawEntityBody(gfx, table, entityIdx, tileMap, size, screenX, screenY, 2);
   }

  private void drawEntityBody(Graphics gfx, int[] table, int entityIdx, int[] tileMap,
                            int size, int startX, int startY, int colorOffset) {
    int tileIdx = 0;
    
    int tileMapIndex = table[entityIdx + 7];
    // Cell data starts 24 ints past the record. Field 8 picks a size*size block, so size 3 with
    // field 8 = 2 starts at +24+18.
    int spriteIdx = tileMapIndex + 24 + table[entityIdx + 8] * size * size;
    int x = startX;
    int y = startY;
    
    for(int rowIdx = 0; rowIdx < size; ++rowIdx) {
        for(int colIdx = 0; colIdx < size; ++colIdx) {
            // Cells of zero or less are empty and leave their step blank.
            if (tileMap[spriteIdx + tileIdx] > 0) {
                drawTile(gfx, tileMapIndex, tileMap, tileMap[spriteIdx + tileIdx], x, y, colorOffset);
            }
            
            x += cellSizes[colorOffset];
            ++tileIdx;
        }
        
        y += cellSizes[colorOffset];
        x = startX;
    }
}

   /**
    * Cells are row-major with width entries per row. Rows are walked from topPx while y >
    * bottomPx, so yStep must be negative or the loops never end. Negative indices stand for rows
    * before the grid and are skipped.
    */
   private static void drawGridLines(Graphics gfx, int[] gridData, int startIdx, int width,
                                   int topPx, int bottomPx, int yStep, int leftPx,
                                   int rightPx, int cellSize) {
    gfx.setColor(-16777216);
    
    // First pass: Draw diagonal grid lines
    int currentIdx = startIdx;
    for(int y = topPx; y > bottomPx; y += yStep) {
        for(int x = leftPx; x < rightPx; x += cellSize) {
            if (currentIdx >= 0 && gridData[currentIdx] != 0) {
                int cellValue = gridData[currentIdx];
                int alpha1 = cellValue >> 24 & 255;
                int alpha2 = cellValue >> 16 & 255;
                
                if (alpha1 != alpha2) {
                    int topLeftPattern = cellValue & 15;
                    int bottomRightPattern = cellValue & 240;
                    
                    // Check for specific diagonal patterns
                    boolean isDiagonalPattern = (topLeftPattern == 1) || (topLeftPattern == 3) || 
                                              (bottomRightPattern == 16) || (bottomRightPattern == 48);
                    
                    if (isDiagonalPattern) {
                        gfx.drawLine(x, y, x + cellSize, y + cellSize);
                    } else {
                        gfx.drawLine(x, y + cellSize, x + cellSize, y);
                    }
                }
                
                // Check complete tile patterns
                int maskedPattern = cellValue & ~0xff00;
                if (maskedPattern == 1 || maskedPattern == 16 || 
                    maskedPattern == 3 || maskedPattern == 48) {
                    gfx.drawLine(x, y, x + cellSize, y + cellSize);
                } else if (maskedPattern == 2 || maskedPattern == 32 || 
                          maskedPattern == 4 || maskedPattern == 64) {
                    gfx.drawLine(x, y + cellSize, x + cellSize, y);
                }
            }
            
            ++currentIdx;
        }
    }
    
    // Second pass: Draw horizontal lines
    currentIdx = startIdx;
    for(int y = topPx; y > bottomPx; y += yStep) {
        int lineLength = 0;
        int x = leftPx;
        
        for(; x < rightPx; x += cellSize) {
            if (currentIdx >= 0) {
                int currentCell = gridData[currentIdx];
                // Compares the half facing the previous data row with that row's facing half.
                // Edges that differ are merged into one run of cellSize steps and drawn when the
                // run ends.
                int aboveCell = currentIdx - width >= 0 ? gridData[currentIdx - width] : 0;
                
                int currentAlpha = -1;
                int aboveAlpha = -1;
                
                // Check current cell
                if ((currentCell & 15) == 1 || (currentCell & 15) == 4) {
                    currentAlpha = currentCell >> 24 & 255;
                }
                
                if ((currentCell & 240) == 16 || (currentCell & 240) == 64) {
                    currentAlpha = currentCell >> 16 & 255;
                }
                
                // Check above cell
                if ((aboveCell & 15) == 2 || (aboveCell & 15) == 3) {
                    aboveAlpha = aboveCell >> 24 & 255;
                }
                
                if ((aboveCell & 240) == 32 || (aboveCell & 240) == 48) {
                    aboveAlpha = aboveCell >> 16 & 255;
                }
                
                if (currentAlpha != aboveAlpha) {
                    lineLength += cellSize;
                } else if (lineLength != 0) {
                    gfx.drawLine(x - lineLength, y + cellSize, x, y + cellSize);
                    lineLength = 0;
                }
            }
            
            ++currentIdx;
        }
        
        // Flushes a run that reaches the last column.
        if (lineLength != 0) {
            gfx.drawLine(x - lineLength, y + cellSize, x, y + cellSize);
        }
    }
    
    // Third pass: Draw vertical lines
    int horizontalOffset = 0;
    int x = leftPx;
    while (x < rightPx) {
        int lineLength = 0;
        int cellIdx = startIdx + horizontalOffset;
        int y = topPx;
        
        while (y > bottomPx) {
            if (cellIdx >= 0) {
                int currentCell = gridData[cellIdx];
                // The first column has no left neighbour, so any left-facing half there gets a
                // grid-edge line.
                int leftCell = cellIdx - 1 >= 0 && x != leftPx ? gridData[cellIdx - 1] : 0;
                
                int currentAlpha = -1;
                int leftAlpha = -1;
                
                // Check current cell
                if ((currentCell & 15) == 1 || (currentCell & 15) == 2) {
                    currentAlpha = currentCell >> 24 & 255;
                }
                
                if ((currentCell & 240) == 16 || (currentCell & 240) == 32) {
                    currentAlpha = currentCell >> 16 & 255;
                }
                
                // Check left cell
                if ((leftCell & 15) == 3 || (leftCell & 15) == 4) {
                    leftAlpha = leftCell >> 24 & 255;
                }
                
                if ((leftCell & 240) == 48 || (leftCell & 240) == 64) {
                    leftAlpha = leftCell >> 16 & 255;
                }
                
                if (currentAlpha != leftAlpha) {
                    lineLength += cellSize;
                } else if (lineLength != 0) {
                    gfx.drawLine(x, y + cellSize, x, y + lineLength + cellSize);
                    lineLength = 0;
                }
                
                // Check border condition
                if ((x + cellSize - leftPx >= width * cellSize) && 
                    ((currentCell & 15) == 3 || (currentCell & 15) == 4 || 
                     (currentCell & 240) == 48 || (currentCell & 240) == 64)) {
                    gfx.drawLine(x + cellSize, y, x + cellSize, y + cellSize);
                }
            }
            
            y += yStep;
            cellIdx += width;
        }
        
        if (lineLength != 0) {
            gfx.drawLine(x, y + cellSize, x, y + lineLength + cellSize);
        }
        
        x += cellSize;
        ++horizontalOffset;
    }
}

   private void drawEntityOutline(Graphics gfx, int[] table, int entityIdx, int[] tileMap) {
      int size = lookupFrame(table, entityIdx, tileMap);
      int worldX = table[entityIdx + 1];
      int worldY = table[entityIdx + 2];
      int screenX = toGridX(worldX);
      int screenY = toScreenX(worldY);
      screenY -= size * 17;
      this.drawEntityOutlineBody(gfx, table, entityIdx, tileMap, size, screenX, screenY, 17);
   }

  private void drawEntityOutlineBody(Graphics gfx, int[] table, int entityIdx, int[] tileMap,
                                   int size, int startX, int startY, int cellSize) {
    int pixelIdx = 0;
    
    // Get entity's tile map index and calculate sprite index
    int tileIdx = table[entityIdx + 7];
    int spriteIdx = tileIdx + 24 + table[entityIdx + 8] * size * size;
    
    // Start position
    int x = startX;
    int y = startY;
    
    for(int row = 0; row < size; ++row) {
        for(int col = 0; col < size; ++col) {
            // Default adjacent pixel values (none)
            int upPixel = 0;
            int downPixel = 0;
            int leftPixel = 0;
            int rightPixel = 0;
            
            // Get adjacent pixel values if within bounds
            if (row > 0) {
                upPixel = tileMap[spriteIdx + (pixelIdx - size)];
            }
            
            if (row < size - 1) {
                downPixel = tileMap[spriteIdx + (pixelIdx + size)];
            }
            
            if (col > 0) {
                leftPixel = tileMap[spriteIdx + (pixelIdx - 1)];
            }
            
            if (col < size - 1) {
                rightPixel = tileMap[spriteIdx + (pixelIdx + 1)];
            }
            
            // Draw the cell edges for this pixel
            drawCellEdges(gfx, tileMap[spriteIdx + pixelIdx], x, y, cellSize, 
                         upPixel, downPixel, leftPixel, rightPixel);
            
            // Move to next cell in row
            x += cellSize;
            ++pixelIdx;
        }
        
        // Move to next row
        y += cellSize;
        x = startX;
    }
}

   private void drawTile(Graphics gfx, int firstTileIdx, int[] pixelData, int tileRef,
                       int startX, int startY, int scaleIndex) {
    int topLeftIdx = firstTileIdx;
    int bottomRightIdx = firstTileIdx;
    
    // If first index is invalid, find indices through color lookup
    if (firstTileIdx == -1 || pixelData[firstTileIdx + 3] == 0) {
        topLeftIdx = shapeOffsets[tileRef >> 24 & 255];
        bottomRightIdx = shapeOffsets[tileRef >> 16 & 255];
        pixelData = shapeTable;
    }
    
    // Opaque tile
    if ((pixelData[topLeftIdx + 3] & -16777216) == -16777216) {
        // Solid color tile
        if (topLeftIdx == bottomRightIdx && 
            ((tileRef & 255) == 49 || (tileRef & 255) == 19 || 
             (tileRef & 255) == 36 || (tileRef & 255) == 66)) {
            gfx.setColor(pixelData[topLeftIdx + 3]);
            gfx.fillRect(startX, startY, cellSizes[scaleIndex], cellSizes[scaleIndex]);
        } else {
            // Triangle-filled tile
            if ((tileRef & 15) != 0) {
                // Moves the first colour byte from bits 24-31 down to bits 16-23 and keeps the
                // first shape nibble, so each fillMeshTriangle call gets one shape in bits 0-3 and
                // its colour index in bits 16-23.
                fillMeshTriangle(gfx, startX, startY, tileRef >> 8 & 16711680 | tileRef & 15, 
                               scaleIndex, pixelData[topLeftIdx + 3]);
            }
            
            if ((tileRef & 240) != 0) {
                fillMeshTriangle(gfx, startX, startY, tileRef >> 4 & 15 | tileRef & 16711680, 
                               scaleIndex, pixelData[bottomRightIdx + 3]);
            }
        }
    }
    // Transparent tile
    else if ((tileRef & 255) == 36) {
        // Pattern images for specific values
        if (pixelData[topLeftIdx + 3] == 286331153) {
            gfx.drawImage(sprites[18], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 572662306) {
            gfx.drawImage(sprites[17], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 858993459) {
            gfx.drawImage(sprites[16], startX, startY, 20);
        } else if (pixelData[topLeftIdx + 3] == 1145324612) {
            gfx.drawImage(sprites[15], startX, startY, 20);
        }
    }
}

   private void drawCellEdges(Graphics gfx, int cell, int x, int y, int size, int up, int down, int left, int right) {
      int firstShape = cell & 15;
      int secondShape = cell >> 4 & 15;
      int firstColor = cell >> 24 & 255;
      int secondColor = cell >> 16 & 255;
      // True when both shapes are set or both are zero. An all-zero cell draws nothing. A cell
      // with only one shape set goes to the else branch.
      if ((firstShape == 0 || secondShape != 0) && (firstShape != 0 || secondShape == 0)) {
         if (firstShape != 0 && firstShape != 0) {
            // Two halves of one colour form a full square, so only its outer sides are outlined
            // and the diagonal is left out.
            if (firstColor == secondColor) {
               if (!this.hasEdgeTop(up, firstColor)) {
                  gfx.drawLine(x, y, x + size, y);
               }

               if (!this.hasEdgeBottom(down, firstColor)) {
                  gfx.drawLine(x, y + size, x + size, y + size);
               }

               if (!this.hasEdgeRight(right, firstColor)) {
                  gfx.drawLine(x + size, y, x + size, y + size);
               }

               if (!this.hasEdgeLeft(left, firstColor)) {
                  gfx.drawLine(x, y, x, y + size);
               }
            } else {
               this.drawEdgeSide(gfx, firstShape, x, y, size, up, down, left, right, firstColor);
               this.drawEdgeSide(gfx, secondShape, x, y, size, up, down, left, right, secondColor);
            }
         }
      } else {
         this.drawEdgeSide(gfx, firstShape != 0 ? firstShape : secondShape, x, y, size, up, down, left, right, firstShape != 0 ? firstColor : secondColor);
      }

   }

   /**
    * Each shape is a right triangle with its diagonal. Shape 1 is lower-left, 2 upper-left, 3
    * upper-right and 4 lower-right. A straight side is skipped when the neighbour has a matching
    * side in the same colour.
    */
   private void drawEdgeSide(Graphics gfx, int shape, int x, int y, int size, int up, int down, int left, int right, int color) {
      if (shape == 1) {
         gfx.drawLine(x, y, x + size, y + size);
         if (!this.hasEdgeLeft(left, color)) {
            gfx.drawLine(x, y, x, y + size);
         }

         if (!this.hasEdgeBottom(down, color)) {
            gfx.drawLine(x, y + size, x + size, y + size);
         }
      } else if (shape == 2) {
         gfx.drawLine(x, y + size, x + size, y);
         if (!this.hasEdgeLeft(left, color)) {
            gfx.drawLine(x, y, x, y + size);
         }

         if (!this.hasEdgeTop(up, color)) {
            gfx.drawLine(x, y, x + size, y);
         }
      } else if (shape == 3) {
         gfx.drawLine(x, y, x + size, y + size);
         if (!this.hasEdgeRight(right, color)) {
            gfx.drawLine(x + size, y, x + size, y + size);
         }

         if (!this.hasEdgeTop(up, color)) {
            gfx.drawLine(x, y, x + size, y);
         }
      } else if (shape == 4) {
         gfx.drawLine(x, y + size, x + size, y);
         if (!this.hasEdgeRight(right, color)) {
            gfx.drawLine(x + size, y, x + size, y + size);
         }

         if (!this.hasEdgeBottom(down, color)) {
            gfx.drawLine(x, y + size, x + size, y + size);
         }
      }

   }

   private static boolean matchesCell(int cell, int shape, int color) {
      // A cell matches if either half has the shape with that colour: nibble 0 goes with bits
      // 24-31, nibble 1 with bits 16-23.
      return (cell & 15) == shape && (cell >> 24 & 255) == color || (cell >> 4 & 15) == shape && (cell >> 16 & 255) == color;
   }

   /**
    * The neighbour below joins along its top side, which only shapes 2 and 3 have. The other three
    * checks follow the same pairing of opposite sides.
    */
   private boolean hasEdgeBottom(int neighbor, int color) {
      return matchesCell(neighbor, 2, color) || matchesCell(neighbor, 3, color);
   }

   private boolean hasEdgeRight(int neighbor, int color) {
      return matchesCell(neighbor, 1, color) || matchesCell(neighbor, 2, color);
   }

   private boolean hasEdgeLeft(int neighbor, int color) {
      return matchesCell(neighbor, 3, color) || matchesCell(neighbor, 4, color);
   }

   private boolean hasEdgeTop(int neighbor, int color) {
      return matchesCell(neighbor, 1, color) || matchesCell(neighbor, 4, color);
   }

   /**
    * Bubble sort of whole 9-int records, ascending by field 1 + field 2. Strict < keeps ties in
    * order. Zero or one record leaves the array unchanged.
    */
   private static void sortEntityRecords() {
      for(int pass = 0; pass < entityRecords.length - 9; pass += 9) {
         for(int rec = 0; rec < entityRecords.length - 9 - pass; rec += 9) {
            if (entityRecords[rec + 9 + 1] + entityRecords[rec + 9 + 2] < entityRecords[rec + 1] + entityRecords[rec + 2]) {
               for(int field = 0; field < 9; ++field) {
                  int tmp = entityRecords[rec + field];
                  entityRecords[rec + field] = entityRecords[rec + field + 9];
                  entityRecords[rec + field + 9] = tmp;
               }
            }
         }
      }

   }


	private void showStartScreen() {
		layoutText(14, new StringBuffer()
				.append(getLevelLabel())
				.append("\n")
				.append(getText())
				.append("\n")
				.append(lookupText(1031)).toString(),
				216);
		layoutText(15,
				lookupText(1047), 216);
		gameState |= 0x01;
		messageTimer = 0;
	}

	private void endRound() {
		gameState &= ~0x01;
		updateChannels(1189, 1073741836,
				1189, 1073741836);
		leftRepeat = 4;
		rightRepeat = 4;
		if (currentDialog != -1) {
			layoutDialogText();
		}
		paused3 = false;
	}

	private static boolean isMessageShowing() {
		if ((gameState & 0x01) != 0) {
			return true;
		}
		return false;
	}

	private static int getGameState() {
		return gameState;
	}

	private void setState(int state, int value) {
		switch (state) {
		case 32:
			switch (value) {
			case 1:
				layoutText(0,
						lookupText(1047), 234);
				break;

			case 2:
				layoutDialogText();
				// Stores sub-state 0 rather than 2.
				value = 0;
				break;

			default:
				break;
			}
			break;

		case 64:
			showMenuText();

			switch (value) {
			case 1:
				resetTimer(6553);
				break;

			case 8:
				resetTimer(6553);
				break;

			case 16:
				resetTimer(6553);
				break;

			case 64:
				resetTimer(6553);
				break;

			case 128:
				resetTimer(6553);
				break;

			case 256:
				resetTimer(6553);
				break;

			default:
				break;
			}
			break;

		case 128:
			pickupList = null;
			monsterList = null;
			flagBits[0] |= 0x0081;
			break;

		case 256:
			clearArray(currentPiece);
			clearArray(activePiece);
			clearArray(ghostPiece);
			flagBits[11] = 0;

			// the board is 14 cells wide; each stone cell scores for itself and its stone or edge neighbours
			for (int idx = 0; idx < boardCells.length; ++idx) {
				boolean leftEdge = (idx % 14) == 0;
				boolean rightEdge = ((idx + 1) % 14) == 0;
				int count = 0;

				if (isStoneCell(boardCells[idx])) {
					++count;
					if (idx < 14) {
						++count;
					} else if (isStoneCell(boardCells[idx - 14])) {
						++count;
					}

					if (leftEdge) {
						++count;
					} else if (isStoneCell(boardCells[idx - 1])) {
						++count;
					}

					if (rightEdge) {
						++count;
					} else if (isStoneCell(boardCells[idx + 1])) {
						++count;
					}

					if (idx < (boardCells.length - 14)
							&& isStoneCell(boardCells[idx + 14])) {
						++count;
					}
				}

				flagBits[11] += count * 10;
			}
			break;

		case 512:
		case 2048:
			resetTimer(6553);

			if (pickupList != null) {
				for (int idx = 0; idx < pickupList.length; idx += 22) {
					pickupList[idx + 0] &= ~0x01;
				}
			}

			if (monsterList != null) {
				for (int idx = 0; idx < monsterList.length; idx += 22) {
					monsterList[idx + 0] &= ~0x01;
				}
			}

			for (int idx = 0; idx < walkers.length; idx += 22) {
				walkers[idx + 0] &= ~0x01;
			}
			break;

		case 1024:
			applyStateChange(0, value, 200);
			applyStateChange(1, value, 208);
			applyStateChange(2, value, 208);
			break;

		default:
			break;
		}

		// Every transition restarts stateTime, animTick and drawTick. Writing gameState
		// also clears the message bit 0x01.
		stateTime = 0;
		animTick = 0;
		drawTick = 0;
		// The update switch dispatches on both gameState and subState.
		gameState = state;
		subState = value;
	}

	private void showMenuText() {
		layoutText(4,
				lookupText(1047), 208);
		layoutText(1, getLevelLabel(), 200);
		layoutText(2, getText(), 200);

		if ((flagBits[0] & 0x0800) != 0) {
			layoutText(3,
					lookupText(1073), 208);
		} else {
			layoutText(3,
					lookupText(1074), 208);
			createPickups();
		}
	}

	/**
	 * Fires actions only for bits newly set in row state compared with the row at subState.
	 * This relies on setState storing the new value into subState after this runs.
	 */
	private void applyStateChange(int index, int state, int y) {
		// Bits 0x0c00 mark a blocking row. They are left out of the edge test and only restart the
		// timer.
		int flags = resultRows[state + index]
				& ~0x0c00;
		int prevFlags = resultRows[subState + index]
				& ~0x0c00;
		boolean changed = (resultRows[state + index] & 0x0c00) != 0;

		if ((flags & 0x0002) != 0 && (prevFlags & 0x0002) == 0) {
			createMonsterList(0);
		}

		if ((flags & 0x0004) != 0
				&& (prevFlags & 0x0004) == 0) {
			createMonsterList(GameData.random(3));
		}

		if ((flags & 0x0008) != 0
				&& (prevFlags & 0x0008) == 0
				&& (flagBits[0] & 0x0800) == 0) {
			createPickups();
		}

		if ((flags & 0x0030) != 0 && (prevFlags & 0x0030) == 0) {
			updateUnits();
		}

		if ((flags & 0x0040) != 0
				&& (prevFlags & 0x0040) == 0) {
			computeUnit(10);
		}

		if ((flags & 0x0080) != 0
				&& (prevFlags & 0x0080) == 0) {
			computeUnit(11);
		}

		drawStateMessages(index, state, y);

		if (changed) {
			resetTimer(6553);
		}
	}

	private void drawStateMessages(int index, int state, int y) {
		int flags = resultRows[state + index]
				& ~0x0c00;
		int textId = -1;

		if ((flagBits[0] & 0x0004) != 0) {
			textId = 1059;
		} else if ((flagBits[0] & 0x0800) != 0) {
			textId = 1072;
		} else if ((flagBits[0] & 0x0008) != 0) {
			textId = 1062;
		} else if ((flagBits[0] & 0x0010) != 0) {
			textId = 1065;
		} else if ((flagBits[0] & 0x0020) != 0) {
			textId = 1068;
		} else if ((flagBits[0] & 0x0002) != 0) {
			textId = 1071;
		}

		if ((flags & 0x0002) != 0) {
			layoutText(7, lookupText(textId), y);
		}

		if ((flags & 0x0004) != 0) {
			layoutText(7, lookupText(textId), y);
		}

		if ((flags & 0x0001) != 0) {
			layoutText(5, getLevelLabel(), y);
			layoutText(6, getText(), y);
		}

		if ((flags & 0x0100) != 0) {
			layoutText(13,
					lookupText(1047), y);
		}

		if ((flags & 0x0008) != 0) {
			if ((flagBits[0] & 0x0800) != 0) {
				layoutText(8, lookupText(1073), y);
			} else {
				layoutText(8, lookupText(1074), y);
			}
		}

		if ((flags & 0x0010) != 0) {
			layoutText(9, lookupText(1075), y);
		}

		if ((flags & 0x0020) != 0) {
			layoutText(10, lookupText(1076), y);
		}

		if ((flags & 0x0040) != 0) {
			layoutText(11, lookupText(1077), y);
		}

		if ((flags & 0x0080) != 0) {
			layoutText(12, lookupText(1078), y);
		}
	}

	private static void createMonsterList(int count) {
		int type = 24;

		if ((flagBits[0] & 0x0004) != 0) {
			type = 67;
		} else if ((flagBits[0] & 0x0008) != 0) {
			type = 78;
		} else if ((flagBits[0] & 0x0010) != 0) {
			type = 86;
		} else if ((flagBits[0] & 0x0020) != 0) {
			type = 66;
		} else if ((flagBits[0] & 0x0002) != 0) {
			type = 24;
		}

		// Always five records of 22 ints. Word 4 is the type, word 5 is a random step shifted left
		// by 8, and word 3 is 256.
		monsterList = new int[110];

		for (int idx = 0; idx < monsterList.length; idx += 22) {
			monsterList[idx + 0] |= 0x01;
			monsterList[idx + 4] = type;
			monsterList[idx + 5] = (GameData.random(5) + 1) << 8;
			monsterList[idx + 3] = 256;
		}

		bonusCounter = count;
	}

	private static int countVisibleItems() {
		int total = 0;

		// With 0x0800 set, the tally comes from bonusCounter instead of counting bit 0x0008 in
		// walkers.
		if ((flagBits[0] & 0x0800) != 0) {
			total = bonusCounter;
		} else {
			for (int idx = 0; idx < walkers.length; idx += 22) {
				if ((walkers[idx + 0] & 0x0008) != 0) {
					++total;
				}
			}
		}

		return total;
	}

	private static void createPickups() {
		// A count of 0 means one pickup per walkers record.
		int count = flagBits[8];
		if (count == 0) {
			count = walkers.length / 22;
		}

		pickupList = new int[22 * count];

		for (int idx = 0; idx < pickupList.length; idx += 22) {
			pickupList[idx + 0] |= 0x01;
			pickupList[idx + 4] = (GameData.random(10) == 9) ? 86
					: (GameData.random(10) == 8) ? 78
							: 67;
			pickupList[idx + 5] = (GameData.random(5) + 1) << 8;
			pickupList[idx + 3] = 256;
		}
	}

	private static void updateUnits() {
		int type = (flagBits[0] & 0x0010) != 0 ? 86
				: 66;

		for (int idx = 0; idx < walkers.length; idx += 22) {
			walkers[idx + 4] = 24;

			if ((walkers[idx + 0] & 0x0004) != 0) {
				walkers[idx + 4] = type;
				walkers[idx + 0] |= 0x01;
				walkers[idx + 5] = (GameData.random(5) + 1) << 8;
			}
		}
	}

	private static void tickTraps(long elapsed) {
		if (pickupList != null) {
			for (int idx = 0; idx < pickupList.length; idx += 22) {
				GameDirector.updateEntity(elapsed, pickupList, idx);

				if (GameDirector.getEntityState(pickupList, idx) != 0) {
					continue;
				}

				// An idle entity gets state 30 once word 7 passes a threshold redrawn each frame
				// between 1000 and 1000 plus the random range.
				if (pickupList[idx + 7] > (1000 + GameData.random(1000))) {
					GameDirector.setEntityState(pickupList, idx, 30);
				}
			}
		}

		if (monsterList != null) {
			for (int idx = 0; idx < monsterList.length; idx += 22) {
				GameDirector.updateEntity(elapsed, monsterList, idx);

				if (GameDirector.getEntityState(monsterList, idx) != 0) {
					continue;
				}

				if (monsterList[idx + 7] > (1000 + GameData.random(1000))) {
					GameDirector.setEntityState(monsterList, idx, 30);
				}
			}
		}
	}

	private static void tickUnits(long elapsed, boolean flag) {
		for (int idx = 0; idx < walkers.length; idx += 22) {
			GameDirector.updateEntity(elapsed, walkers, idx);

			if (GameDirector.getEntityState(walkers, idx) != 0) {
				continue;
			}

			if (walkers[idx + 7] > (1000 + GameData.random(1000))) {
				GameDirector.setEntityState(walkers, idx, flag ? 5 : 30);
			}
		}
	}

	private void processTimers(long newKeys) {
		int step = 0;

		if (debugMode && (newKeys & (1 << 10)) != 0) {
			if (isMessageShowing()) {
				showStartScreen();
			}

			if ((gameState & 0x0400) != 0) {
				drawStateMessages(0, subState, 200);
				drawStateMessages(1, subState, 208);
				drawStateMessages(2, subState, 208);
			}

			if ((gameState & 0x0040) != 0) {
				showMenuText();
			}

			if (currentDialog != -1) {
				layoutDialogText();
			}
		}

		// refreshes one entry per call, cycling through items, chests, power-ups and the script
		if (debugMode && (newKeys & (1 << 11)) != 0) {
			// Stops one entry short because the last 7-int slot of dialogs belongs to the script
			// that resetScript rebuilds.
			for (int offset = 0; offset < (dialogs.length - 7); offset += 7) {
				// debugCursor is a round-robin cursor. step counts entries across all three
				// lists, and the cursor wraps to 0 after the script slot.
				if (debugCursor == step) {
					startDialog(offset);
					++debugCursor;
					return;
				}

				++step;
			}

			for (int offset = 0; offset < chestList.length; offset += 16) {
				if (debugCursor == step) {
					enqueueEffect(offset);
					++debugCursor;
					return;
				}

				++step;
			}

			for (int offset = 0; offset < powerUps.length; offset += 6) {
				if (debugCursor == step) {
					showPowerUpDialog(offset);
					++debugCursor;
					return;
				}

				++step;
			}

			if (debugCursor >= step) {
				resetScript();
				debugCursor = 0;
				return;
			}
		}
	}

	private void update(long elapsed, long heldKeys, long newKeys) {
		int index = 0;

		processTimers(newKeys);

		if (isMessageShowing()) {
			// messageTimer is in ms. The prompt is redrawn once between 10 s and 20 s, then jumped
			// to 20001 so it is not repeated; after 25 s the cycle restarts.
			messageTimer += elapsed;

			if ((newKeys & 0x100020L) != 0) {
				endRound();
			}

			if ((messageTimer > 10000L)
					&& (messageTimer < 20000L)) {
				layoutText(0, lookupText(1047), 224);
				messageTimer = 20001L;
			}

			if (messageTimer > 25000L) {
				messageTimer = 0;
			}

			// While the message shows, all other updates are skipped.
			return;
		}

		stateTime += elapsed;

		switch (gameState) {
		case 2:
			int found = 0;
			int i = 0;
			for (i = 0; i < entityRecords.length; i += 9) {
				if ((entityRecords[i + 0] & 0x01) == 0) {
					entityRecords[i + 0] |= 0x01;
					++found;
					// Marks at most six records per frame. i reaches the end only when the loop
					// finishes without breaking, and only then does state 4 follow.
					if (found > 5) {
						break;
					}
				}
			}

			if (i == entityRecords.length) {
				setState(4, 0);
			}
			break;

		case 32:
			// Once bit 0x40000000 of the selected entry is set, state 32 runs the full state-128
			// update below.
			if ((dialogs[currentDialog + 0] & 0x40000000) == 0) {
				if ((dialogs[currentDialog + 0] & 0x8000020) == 0x8000020) {
					GameDirector.update(elapsed);
				}

				applyScript();
				break;
			}
			// falls through

		case 128:
			elapsedMillis += elapsed;
			updatePhysics(elapsed);
			updateClock(elapsed);
			tryPlacePiece();
			updatePlayerMotion(elapsed);
			updateAll(heldKeys, newKeys);
			GameDirector.update(elapsed);
			applyQueuedActions();
			applyScript();

			if ((flagBits[0] & 0x0002) != 0) {
				setState(256, 0);
			}

			// setState(128) sets 0x0080, so the bit lasts for exactly one frame of state 128.
			flagBits[0] &= ~0x0080;
			break;

		case 64:
			// In sub-states 4..128 a key skips to 256, whose timer end moves to state 128.
			if (subState >= 4 && subState <= 128
					&& (newKeys & 0x100020L) != 0) {
				setState(64, 256);
			}

			switch (subState) {
			case 1:
				if (advanceTimer(elapsed)) {
					setState(64, 2);
				}
				break;

			case 2:
				if (stateTime > 500 || (newKeys & 0x100020L) != 0) {
					setState(64, 4);
				}
				break;

			case 4:
				tickTraps(elapsed);

				if (stateTime > 10000) {
					setState(64, 8);
				}
				break;

			case 8:
			case 16:
			case 64:
				// Steps 8, 16 and 64 double into the next sub-state once the timer settles.
				if (advanceTimer(elapsed)) {
					setState(64, subState << 1);
				}
				break;

			case 32:
				if (stateTime > 5000) {
					setState(64, 64);
				}
				break;

			case 128:
				if (advanceTimer(elapsed)) {
					setState(64, 4);
				}
				break;

			case 256:
				if (advanceTimer(elapsed)) {
					setState(128, 0);
				}
				break;

			default:
				break;
			}
			break;

		case 256:
			resetLapState();
			updatePlayerMotion(elapsed);
			GameDirector.update(elapsed);
			updatePhysics(elapsed);

			if (stateTime > 1000) {
				if ((flagBits[0] & 0x0830) != 0) {
				}

				setValue(1, -1);
				setState(512, 0);
			}
			break;

		case 512:
		case 1024:
		case 2048:
			resetLapState();
			updatePlayerMotion(elapsed);
			updatePhysics(elapsed);
			decayCounters();

			boolean unitsReady = (flagBits[0] & 0x0030) != 0;
			boolean menuShown = (flagBits[0] & 0x0800) != 0;

			tickTraps(elapsed);
			tickUnits(elapsed, unitsReady);

			if ((gameState & 0x0200) != 0) {
				if (advanceTimer(elapsed) || checkKeyEvent(newKeys)) {
					setState(1024, 0);
				}
			} else if ((gameState & 0x0800) != 0) {
				if (advanceTimer(elapsed) || checkKeyEvent(newKeys)) {
					updateProgress((menuShown || unitsReady));
					setState(8, 0);
				}
			} else {
				boolean blocked = (subState == 0)
						|| (((resultRows[subState + 0]
								| resultRows[subState + 1] | resultRows[subState + 2]) & 0x0c00) != 0);

				// Each resultRows row holds five ints: three line flags, then the action (bit 31 is
				// the key-trigger flag), then the delay. That is why a row number is multiplied by
				// 5 to get its offset.
				int action = resultRows[subState + 3] & (Integer.MAX_VALUE);
				int delay = resultRows[subState + 4];
				boolean hasTrigger = (resultRows[subState + 3] & (1 << 31)) != 0;

				if (hasTrigger && (newKeys & 0x100020L) != 0) {
					setState(2048, 0);
				} else if (!blocked && delay < 0) {
					// A delay of -1 pays out flagBits[10] and -2 pays out flagBits[11]. These are
					// the totals that computeUnit divided on the 0x0040 and 0x0080 edges.
					switch (delay) {
					case -1:
						if (claimReward(newKeys, 10)) {
							setState(1024, action * 5);
						}
						break;

					case -2:
						if (claimReward(newKeys, 11)) {
							setState(1024, action * 5);
						}
						break;

					default:
						break;
					}
				} else if ((blocked && (advanceTimer(elapsed) || checkKeyEvent(newKeys)))
						|| (!blocked && delay > 0 && stateTime > delay)
						|| ((newKeys & 0x100020L) != 0)) {
					switch (action) {
					case 65536:
						if (unitsReady) {
							setState(1024, 25);
						} else if (flagBits[9] == 0) {
							if (countVisibleItems() == 0) {
								setState(1024, 120);
							} else {
								setState(1024, 160);
							}
						} else {
							setState(1024, 25);
						}
						break;

					case 65537:
						if (countVisibleItems() != 0) {
							setState(1024, 35);
						} else {
							setState(1024, 55);
						}
						break;

					case 65538:
						if (unitsReady) {
							setState(1024, 50);
						} else {
							setState(1024, 115);
						}
						break;

					case 65540:
						if (menuShown) {
							setState(1024, 165);
						} else {
							setState(1024, 20);
						}
						break;

					default:
						setState(1024, action * 5);
						break;
					}
				}
			}
			break;

		default:
			break;
		}

		updateWeights();
		updateChests();
		tickCounters();
		updateDialogs(elapsed, heldKeys, newKeys);
		scrollCamera(heldKeys);
		updateScorePopups();
		updateParticles();
	}

	private static void computeUnit(int index) {
		payoutUnit = flagBits[index] / 10;
	}

	/**
	 * Any key pays everything left at once. Otherwise animTick 11..19 pays one unit per call, 20
	 * pays the rest, and only a later call reports done. Example: 253 gives a unit of 25, nine
	 * payments total 225, and tick 20 pays 28.
	 */
	private static boolean claimReward(long keys, int index) {
		boolean claimed = false;

		if (keys != 0) {
			lives += flagBits[index];
			flagBits[index] = 0;
			claimed = true;
		} else if ((animTick > 10) && (animTick < 20)) {
			lives += payoutUnit;
			flagBits[index] -= payoutUnit;
		} else if (animTick == 20) {
			lives += flagBits[index];
			flagBits[index] = 0;
		} else if (animTick > 20) {
			claimed = true;
		}

		return claimed;
	}

	/**
	 * A status of -1 keeps the queued status. Setting bit 0x0400 makes applyQueuedActions run it
	 * once and then clear the bit.
	 */
	private static void setStatus(int status, boolean flag) {
		if (status != -1) {
			flagBits[7] = status;
		}

		if (flag) {
			flagBits[0] |= 0x0400;
			if (status == 1) {
				// Writes the state directly, without setState's resets.
				gameState = 128;
			}
		}
	}

	private void applyQueuedActions() {
		if ((flagBits[0] & 0x0400) != 0) {
			switch (flagBits[7]) {
			case 2:
				for (int idx = 0; idx < walkers.length; idx += 22) {
					if ((walkers[idx + 0] & 0x01) != 0) {
						walkers[idx + 0] |= 0x0004;
						walkers[idx + 4] = 66;
						walkers[idx + 5] = 1 << 8;
					}
				}
				break;

			case 4:
				for (int idx = 0; idx < walkers.length; idx += 22) {
					if ((walkers[idx + 0] & 0x01) != 0) {
						walkers[idx + 0] |= 0x0008;
						walkers[idx + 4] = 20;
						walkers[idx + 5] = 1 << 8;
						++bonusCounter;
					}
				}
				break;

			case 8:
				if (liquid != null && liquid.length > 0) {
					cameraShift = -((liquid[2] - mapTick) / 256);
				}
				break;

			case 16:
				if (liquid != null && liquid.length > 0) {
					liquid[0] |= 0x0004;
					liquid[3] = 0;
				}
				break;

			case 32:
				for (int idx = 0; idx < chestList.length; idx += 16) {
					chestList[idx + 0] &= ~0x01;
				}
				break;

			case 64:
				for (int idx = 0; idx < powerUps.length; idx += 6) {
					if ((powerUps[idx + 0] & 0x01) != 0) {
						collectPowerUp(idx);
					}
				}
				break;

			case 128:
				setState(16, 0);
				break;

			default:
				break;
			}

			flagBits[0] &= ~0x0400;
		}
	}

	private void resetTimer(int time) {
		setTimer(timers, 0, time);
	}

	private boolean advanceTimer(long elapsed) {
		return stepTimer(timers, 0);
	}

	private boolean checkKeyEvent(long keys) {
		return checkKeyPress(timers, 0, keys);
	}

	private static boolean checkKeyPress(int[] values, int index, long keys) {
		boolean pressed = false;

		if ((keys & 0x100020L) != 0) {
			// Puts the timer straight into its rest state (velocity 0, value 1<<16), so a key
			// press counts the same as the timer settling.
			values[index + 0] = 0;
			values[index + 1] = 1 << 16;
			pressed = true;
		}

		return pressed;
	}

	private static void setTimer(int[] values, int index, int time) {
		values[index + 0] = 0;
		values[index + 1] = time;
	}

	// accelerates the value up to 1<<16 and bounces it back with damping; true once it comes to rest
	private static boolean stepTimer(int[] values, int index) {
		values[index + 0] += 6144;
		values[index + 1] += ((values[index + 0] * 50) >> 8);

		if (values[index + 1] > (1 << 16)) {
			values[index + 0] = -((values[index + 0] * 70) >> 8);
			values[index + 1] = (1 << 16);

			if (abs(values[index + 0] * 50) < (1 << 16)) {
				values[index + 0] = 0;
				values[index + 1] = (1 << 16);
				return true;
			}
		}

		return false;
	}

	private void updatePhysics(long elapsed) {
		if (fastMode) {
			// Holding the counter at 0 keeps slot 2 in its recovery phase, so it never falls.
			timers[3] = 0;
		}

		stepValue(elapsed, 2, 50000, 10000, 61);
		stepValue(elapsed, 4, 50000, 10000, 43);
	}

	/**
	 * Counter cycle: for resetValue ms (counter below zero) the value drops by 1 per call, down to
	 * -limit. For threshold ms it climbs back toward 0, then the counter restarts at -resetValue.
	 */
	private static void stepValue(long elapsed, int index, int resetValue,
			int threshold, int limit) {
		timers[index + 1] += elapsed;

		if (timers[index + 1] < 0) {
			if (timers[index] > -limit) {
				--timers[index];
			}
		} else if (timers[index + 1] < threshold) {
			if (timers[index] < 0) {
				++timers[index];
			}
		} else {
			timers[index + 1] = -resetValue;
		}
	}

	private static void resetCounters() {
		timers[3] = 5000;
		timers[5] = 5000;
	}

	private static void decayCounters() {
		// Unlike stepValue, this decrement has no -limit floor.
		timers[2] -= 2;
		timers[4] -= 2;
	}

	private void updateClock(long elapsed) {
		if ((flagBits[0] & 0x0800) != 0) {
			updateDrawList(elapsed);

			final int minutes = (int) (elapsedMillis / 60000);

			// Runs once per new whole minute and stops after clockMinutes reaches 10.
			if (clockMinutes != minutes && clockMinutes < 10) {
				clockMinutes = minutes;
				resetScript();
				liquid[3] += 0x05;

				// scales each matching reward between its start and end value over ten minutes
				for (int rewardIndex = 0; rewardIndex < rewardTable.length; rewardIndex += 3) {
					for (int spriteIndex = 0; spriteIndex < pieceWeights[1]; ++spriteIndex) {
						final int spriteId = pieceWeights[2 + (spriteIndex << 1)];
						final int spriteValue;

						if (((spriteValue = pieceWeights[2 + (spriteIndex << 1) + 1]) > 0)
								&& spriteId == rewardTable[rewardIndex]) {
							int scaled = rewardTable[rewardIndex + 1]
									+ ((rewardTable[rewardIndex + 2] - rewardTable[rewardIndex + 1])
											* clockMinutes / 10);

							pieceWeights[2 + (spriteIndex << 1) + 1] = scaled;
						}
					}
				}
			}
		}
	}

	private void resetScript() {
		final int base = dialogs.length - 7;

		// Rebuilds the reserved last slot of dialogs before activating it.
		dialogs[base + 0] = -536801791;
		dialogs[base + 1] = 30 << 10;
		dialogs[base + 2] = baseY;
		dialogs[base + 3] = 1102;
		dialogs[base + 4] = 0;
		dialogs[base + 5] = 0;
		dialogs[base + 6] = 0;

		startDialog(base);
	}


    private void updateDrawList(long elapsedTime) {
        int spawnY = baseY + 86272;
        int gap = GameData.random(3) + 2;
        spawnIntoList(powerUps, 6, 40960, 7 + (GameData.random(2) - 1), spawnY);
        spawnIntoList(chestList, 16, 81920, 14 - gap, spawnY);
        // 17408 is 4 * 4352, so platforms entries stop spawning 17408 below the limit used for
        // the other two lists.
        spawnY -= 17408;
        int count = spawnIntoList(platforms, 8, 122880, 14 - gap, spawnY);

        for (int i = 0; i < platforms.length; i += 8) {
            if ((platforms[i + 0] & 1) != 0) {
                int targetCellX = platforms[i + 1], targetCellY = platforms[i + 2];
                platforms[i + 3] = cellRow(targetCellX);
                platforms[i + 4] = cellColumn(targetCellY);

                // The cell is rebuilt from the snapped column [3] and row [4].
                int cell = platforms[i + 4] * 14 + platforms[i + 3];
                platforms[i + 1] = wrapColumn(cell);
                platforms[i + 2] = columnToPixel(cell);
                if ((platforms[i + 0] & 4) != 0 && stepTimer(platforms, i + 6)) {
                    // Bit 4 is cleared before a free slot is looked for. If walkers is full,
                    // this entry spawns nothing and is not re-armed.
                    platforms[i + 0] &= ~4;
                    int count2 = 0;

                    for (int j = 0; j < walkers.length; j += 22) {
                        if ((walkers[j + 0] & 1) != 0) {
                            count2++;
                        }
                    }
                    // Allows clockMinutes / 2 + 1 live entries. Example: clockMinutes 6 lets a
                    // spawn happen while 3 or fewer are active, giving at most 4.
                    if (count2 <= clockMinutes >> 1) {
                        for (int j = 0; j < walkers.length; j += 22) {
                            if ((walkers[j + 0] & 1) == 0) {
                                walkers[j + 0] = 1;
                                walkers[j + 1] = platforms[i + 1] + 4352;
                                walkers[j + 2] = baseY + 86272;
                                walkers[j + 5] = ((GameData.random(5) + 1) << 8);
                                walkers[j + 3] = 256;
                                walkers[j + 4] = 8;
                                break;
                            }
                        }
                    }
                }
            }

            // count is -1 when nothing spawned, so only a newly placed entry gets the timer. Bit 4
            // is set after this frame's check, so the countdown starts next frame.
            if (i == count) {
                setTimer(platforms, i + 6, 6553);
                platforms[i + 0] |= 4;
            }
        }
    }

    // Places a new entry behind the furthest one; returns its offset or -1 when none was placed.
    private static int spawnIntoList(int[] list, int size, int startY, int startColumn, int maxY) {
        int id = -1;
        // Spacing shrinks as clockMinutes grows. Example: size 16 with list length 64 gives 16 *
        // 18 / 64 = 4, and clockMinutes 5 gives 18 - 14 * 5 / 10 = 11. It is 18 at clockMinutes 0
        // and 4 at 10.
        int delta = 18 - (18 - (size * 18) / list.length) * (clockMinutes) / 10;
        int furthest = 0;

        // Inactive slots also count here, because their last y stays in the array. A furthest of 0
        // is treated as an empty list.
        for (int i = 0; i < list.length; i += size) {
            if (list[i + 2] > furthest) {
                furthest = list[i + 2];
            }
        }
        int column = GameData.random(10) + 2;
        int v;

        if (furthest == 0) {
            v = startY;
            column = startColumn;
        } else {
            v = furthest + delta * (4352);
        }

        // Nothing is placed past maxY, and nothing is placed when every slot has bit 0 set.
        if (v <= maxY) {
            for (int i = 0; i < list.length; i += size) {
                if ((list[i + 0] & 1) == 0) {
                    list[i + 0] |= 1;
                    list[i + 1] = columnX(column);
                    list[i + 2] = v;
                    return i;
                }
            }
            return id;
        }

        return id;
    }

    private void updateWeights() {
        for (int i = 0; i < blockList.length; i += 4) {
            int cell = cellIndexOf(blockList[i + 2], blockList[i + 1]);
            // Bit 6 is set when this cell is not stone and bit 5 when cell - 1 is not stone. At
            // column 0, cell - 1 is the last cell of the previous row, and cell must be at least
            // 1.
            if (isStoneCell(boardCells[cell])) {
                blockList[i + 0] &= ~(1 << 6);
            } else {
                blockList[i + 0] |= (1 << 6);
            }
            if (isStoneCell(boardCells[cell - 1])) {
                blockList[i + 0] &= ~(1 << 5);
            } else {
                blockList[i + 0] |= (1 << 5);
            }
            // Bit 2 is set only when both cells are stone.
            if ((blockList[i + 0] & (3 << 5)) == 0) {
                blockList[i + 0] |= 1 << 2;
            } else {
                blockList[i + 0] &= ~(1 << 2);
            }
        }
    }

    private void enqueueEffect(int i) {
        // Always the last 7-int slot of dialogs, so each call overwrites the previous one before
        // activateItem.
        int id = dialogs.length - 7;
        // 30464 is 7 * 4352. An x below it picks one value and any other x picks the other.
        int side = chestList[i + 1] < 30464 ? 34816 : 69632;
        dialogs[id + 0] = 0x70000401 | side;
        dialogs[id + 1] = -1;
        dialogs[id + 2] = -1;
        dialogs[id + 3] = 1097 + chestList[i + 11];
        dialogs[id + 4] = 0;
        dialogs[id + 5] = 0;
        // i is a multiple of 16, so i / 16 is the chest slot number.
        dialogs[id + 6] = 0x80000 | i / 16;
        startDialog(id);
    }

    private void updateChests() {
        for (int i = 0; i < chestList.length; i += 16) {
            if ((chestList[i + 0] & 1) == 0) {
                continue;
            } else if (liquid.length != 0 && chestList[i + 2] <= liquid[2]) {
                chestList[i + 0] &= ~(1);
            }

            if ((chestList[i + 0] & (1 << 5)) != 0) {
                int v = (chestList[i + 1] + chestList[i + 13]) >> 1;
                int v2 = (chestList[i + 2] + chestList[i + 14]) >> 1;

                // Each frame halves the distance to the target [13], [14], then snaps once the
                // midpoint shares the same >> 8 value. Example: x 1000 to 1200 goes to 1100, then
                // 1150 equals 1100 >> 8, so x snaps to 1200.
                if (((chestList[i + 1] >> 8 == v >> 8) && (chestList[i + 2] >> 8 == v2 >> 8))) {
                    // 0x28 clears bits 3 and 5.
                    chestList[i + 0] &= ~0x28;
                    chestList[i + 1] = chestList[i + 13];
                    chestList[i + 2] = chestList[i + 14];
                    enqueueEffect(i);
                } else {
                    chestList[i + 1] = v;
                    chestList[i + 2] = v2;
                }
            }
            int[] frames = null;
            int mask = 0;

            switch (chestList[i + 11]) {
                case 0:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        frames = chest0Open;
                        mask = 3;
                    } else {
                        if ((chestList[i + 0] & (3 << 6)) == 0) {
                            chestList[i + 0] |= (1 << 6);
                        }
                        if ((chestList[i + 0] & (1 << 6)) != 0) {
                            frames = chest0IdleA;
                            mask = 15;
                            if (GameData.random(32) > 16) {
                                chestList[i + 0] &= ~(1 << 6);
                                chestList[i + 0] |= 1 << 7;
                            }
                        }
                        // A switch from bit 6 to bit 7 is seen by this block in the same pass.
                        // That can flip the entry straight back to bit 6 and overrides the chest0IdleA
                        // choice.
                        if ((chestList[i + 0] & (1 << 7)) != 0) {
                            frames = chest0IdleB;
                            mask = 7;
                            if (GameData.random(32) > 8) {
                                chestList[i + 0] &= ~(1 << 7);
                                chestList[i + 0] |= (1 << 6);
                            }
                        }
                    }
                    break;

                case 2:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        frames = chest2Open;
                        mask = 3;
                        // Checked before this frame's advance, so frame 5 is shown for one full
                        // step before the reset to 0.
                        if (chestList[i + 7] == 5) {
                            chestList[i + 0] &= ~(1 << 3);
                            chestList[i + 7] = 0;
                        }
                    } else {
                        frames = chest2Closed;
                        mask = 31;
                    }
                    break;

                case 4:
                    if ((chestList[i + 0] & (1 << 3)) != 0) {
                        frames = chest4Open;
                    } else {
                        frames = chest4Closed;
                    }
                    mask = 31;
                    break;

                default:
                    break;
            }

            // advance to the next frame of the active animation sequence
            if (frames != null && (drawTick & mask) == 0) {
                // First match wins. The last element, or a frame not in the sequence, restarts at
                // element 0. The masks are 2^n - 1, so an advance happens once every mask + 1
                // values of drawTick.
                boolean advanced = false;
                for (int j = 0; j < frames.length - 1; j++) {
                    if (chestList[i + 7] == frames[j]) {
                        chestList[i + 7] = frames[j + 1];
                        advanced = true;
                        break;
                    }
                }
                if (!advanced) {
                    chestList[i + 7] = frames[0];
                }
            }
        }
    }

    final int findChestSlot(int cellIndex, boolean t) {
        int slot = -1;

        for (int a = 0; a < chestList.length; a += 16) {
            int targetCell = 0;

            // Only active chests with bits 3 to 5 all clear can be hit. The cell 14 further on is
            // checked too.
            if ((chestList[a + 0] & (1 << 0)) != 0 && (chestList[a + 0] & (7 << 3)) == 0) {
                targetCell = cellIndexOf(chestList[a + 2], chestList[a + 1]);
                if (matchesCell(cellIndex, targetCell, t) || matchesCell(cellIndex + 14, targetCell, t)) {
                    slot = a;
                    break;
                }
            }
        }

        return slot;
    }

    private void tickCounters() {
        for (int i = 0; i < blockList.length; i += 4) {
            // Above 128 every block's weight is forced to 1.
            if (gameState > 128) {
                blockList[i + 3] = 1;
            } else if ((blockList[i + 0] & (1 << 2)) != 0) {
                if ((animTick & ((1 << 4) - 1)) == 0) {
                    blockList[i + 3] = nextFrame(counters, 0, blockList[i + 3]);
                }
                if ((animTick & ((1 << 3) - 1)) == 0) {
                    // This runs once per qualifying block, so several bit-2 blocks advance
                    // counters 11 more than once in a tick.
                    advanceFrame(counters, 11);
                }
            }
        }
        advanceFrame(counters, 22);
    }

    final int findPowerUpSlot(int cellIndex, boolean t) {
        int slot = -1;

        for (int a = 0; a < powerUps.length; a += 6) {
            int targetCell = 0;

            if ((powerUps[a + 0] & (1 << 0)) != 0) {
                targetCell = cellIndexOf(powerUps[a + 2], powerUps[a + 1]);
                if (matchesCell(cellIndex, targetCell, t) || matchesCell(cellIndex + 14, targetCell, t)) {
                    slot = a;
                    break;
                }
            }
        }

        return slot;
    }

    // True when cellIndex is the target cell or one of its left/upper neighbours (right ones too when wide).
    private static boolean matchesCell(int cellIndex, int targetCell, boolean wide) {
        if (cellIndex != targetCell && cellIndex != targetCell - 1 && cellIndex != targetCell - 14
                && cellIndex != targetCell - 1 - 14 && (!wide || cellIndex != targetCell + 1)
                && (!wide || cellIndex != targetCell + 1 - 14)) {
            return false;
        }
        return true;
    }

    final void collectPowerUp(int index) {
        int actionX = toGridX(powerUps[index + 1]);
        int actionY = toScreenX(powerUps[index + 2]);
        int v3 = 200;

        switch (powerUps[index + 3]) {
            case 0:
                v3 += 300;
                break;
            case 1:
                setupPiece(activePiece, 8, 0);
                break;
            case 2:
                delayCounter = 4;
                System.arraycopy(currentPiece, 0, activePiece, 0, 9);
                break;
            case 3: {
                int toId;
                if ((toId = powerUps[index + 5]) != -1) {
                    int slot = sumChunk(toId);
                    if ((powerUps[index + 0] & (1 << 5)) != 0) {
                        cellGrid[toId >> 16 & 0xFFFF][0 + slot] &= ~1;
                        // This break leaves the switch. A power-up with bit 5 clears the cell bit
                        // and one without sets it.
                        break;
                    }
                    cellGrid[toId >> 16 & 0xFFFF][0 + slot] |= 1;
                }
                break;
            }
            case 4:
                flagBits[0] |= 1 << 9;
                bonus = 40;
                break;
            default:
                break;
        }

        addScorePopup(v3, actionX, actionY);
        int toId = powerUps[index + 4];
        if (toId != -1) {
            startDialog(sumChunk(toId));
        }
        // findPowerUpSlot checks only bit 0, so a collected power-up is never matched again.
        powerUps[index + 0] &= ~1;
        powerUps[index + 0] |= 1 << 3;
        showPowerUpDialog(index);
    }

    private void showPowerUpDialog(int i) {
        int id = dialogs.length - 7;

        if (powerUps[i + 3] == 5) {
            dialogs[id + 0] = 69121;
            // Post-increment: the first call uses the current bonusCounter.
            dialogs[id + 3] = 1084 + bonusCounter++;
        } else {
            int side = powerUps[i + 1] < 30464 ? 34816 : 69632;
            dialogs[id + 0] = 0x70000401 | side;
            dialogs[id + 3] = 1079 + powerUps[i + 3];
        }

        dialogs[id + 1] = -1;
        dialogs[id + 2] = -1;
        dialogs[id + 4] = 0;
        dialogs[id + 5] = 0;
        dialogs[id + 6] = 0xa0000 | (i / 6);
        startDialog(id);
    }

    private void tryPlacePiece() {
        if ((liftedGroup[0 + 0] & (1 << 0)) != 0) {
            // A step that returns true, or that clears bit 0, ends the piece and triggers a board
            // rescan.
            if (updatePiece(liftedGroup, 0, liftedGroupShape, false) || (liftedGroup[0 + 0] & (1 << 0)) == 0) {
                clearArray(liftedGroup);
                clearArray(liftedGroupShape);
                clearBoardMarks();

                placeGroups();
            }
        }
    }

    private static void clearVisitMarks() {
        for (int i = 0; i < boardCells.length; i++) {
            // pathCosts must be at least as long as boardCells.
            pathCosts[i] = 0;
        }
    }

    private void placeGroups() {
        clearVisitMarks();

        int visitedGroup = 1;
        int rowLimit = (flagBits[0] & (1 << 11)) != 0 ? 38 : 84;

        for (int i = 0; i < boardCells.length; i++) {
            if ((boardCells[i] & 0xFF) != 0 && pathCosts[i] == 0) {
                minColumn = 14;
                maxColumn = 0;
                maxRow = 0;
                minRow = rowLimit;

                // floodFill writes the shared min/max fields, which is why they are reset just
                // above before every group. 15 allows entry from all four sides.
                int groupResult = floodFill(i, (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3), (0), visitedGroup);

                // Only a group with a zero count is lifted off the board.
                if (groupResult == 0) {
                    int range = max((maxColumn) - (minColumn) + 1, (maxRow) - (minRow) + 1);
                    int placementBase = maxRow * 14 + minColumn;
                    // 24 header ints plus a square of range cells. Example: columns 3..5 and rows
                    // 10..11 give range 3 and 24 + 9 * 4 = 60 ints. The buffer only ever grows.
                    int groupArrayLen = (6 * 4) + (range * range * 4);

                    if (liftedGroupShape.length < groupArrayLen) {
                        liftedGroupShape = new int[(groupArrayLen)];
                    } else {
                        clearArray(liftedGroupShape);
                    }

                    liftedGroupShape[0 + 0] |= (1 << 0);
                    liftedGroupShape[1] = (0);
                    liftedGroupShape[2] = (0);
                    liftedGroupShape[3] = (0);
                    liftedGroupShape[4] = (0);
                    liftedGroupShape[5] = -1;
                    liftedGroupShape[6] = -1;
                    liftedGroupShape[7] = range;

                    // move the group's cells from the board into the piece buffer
                    int m = (6 * 4);
                    for (int y = 0; y < range; y++) {
                        for (int x = 0; x < range; x++) {
                            // Rows are walked from maxRow toward lower rows. When range exceeds
                            // the group's width, columns past 13 spill into the next row. Cells
                            // there are copied only if they carry this group's mark.
                            int region = (maxRow - y) * 14 + (minColumn + x);

                            if (region >= 0) {
                                if ((pathCosts[region] & 0xFFFF) == visitedGroup) {
                                    // A whole-cell mark moves bits 0xFF00F0 and a half mark moves
                                    // bits 0xFF00000F. A board cell keeps whatever part was not
                                    // moved.
                                    liftedGroupShape[m] |= (boardCells[region] & 0xFF00F0);
                                    boardCells[region] &= ~0xFFFFF0;
                                }
                                if (
                                        (pathCosts[region] & (0x7FFF << 16)) == (visitedGroup << 16)) {
                                    liftedGroupShape[m] |= (boardCells[region] & ~0xFFFFF0);
                                    boardCells[region] &= (0xFF00F0);
                                }
                            }
                            ++m;
                        }
                    }

                    int my = findTopMargin(liftedGroupShape, (0), 0);
                    int wY = findBottomMargin(liftedGroupShape, (0), 0);
                    int x = findLeftMargin(liftedGroupShape, (0), 0);
                    int wX = findRightMargin(liftedGroupShape, (0), 0);
                    int h = (range) - (my + wY);
                    int w = (range) - (x + wX);

                    if (w < 0 || h < 0) {
                        clearArray(liftedGroupShape);
                    } else {
                        liftedGroupShape[8] = x;
                        liftedGroupShape[9] = wY;
                        liftedGroupShape[10] = w;
                        liftedGroupShape[11] = h;

                        clearArray(liftedGroup);
                        liftedGroup[0] |= (1 << 0) | (1 << 3);
                        liftedGroup[1] = wrapColumn(placementBase);
                        // The position is taken from the bottom row and offset by range - 1 steps
                        // of 4352.
                        liftedGroup[2] = columnToPixel(placementBase) - ((range - 1) * 4352);
                        liftedGroup[3] = liftedGroup[2];
                        liftedGroup[6] = (3 << 18);

                        // On false the scan stops for this frame and the lifted group stays in
                        // liftedGroup. On true the buffers are reset and scanning goes on.
                        if (!updatePiece(liftedGroup, 0, liftedGroupShape, true)) {
                            return;
                        }
                        clearArray(liftedGroupShape);
                        clearArray(liftedGroup);
                    }
                }
                // Each started group gets its own number, so marks from groups earlier in this
                // pass never match.
                visitedGroup += 1;
            }
        }
    }

    // Marks the cells connected to cellIndex with the group number and widens the group's bounds.
    private int floodFill(int cellIndex, int fromDirection, int extra, int group) {
        int count = 0;
        if (cellIndex >= 0 && cellIndex < boardCells.length) {
            // A cell already marked for this group in either half stops the fill. Without this
            // check the recursion would never end.
            if ((pathCosts[cellIndex] & 0xFFFF) != group && (pathCosts[cellIndex] & (0x7FFF << 16)) != (group << 16)) {
                if (boardCells[cellIndex] == 0) {
                    return 0;
                }
                if (!isEmptyCell(cellIndex)) {
                    // Count cells in the first row, or cells where isInActiveZone holds for the
                    // cell or the cell 14 before it. A nonzero total keeps the group on the board.
                    count++;
                }
                int column = cellIndex % 14;
                int row = cellIndex / 14;

                if (column < minColumn) {
                    minColumn = column;
                }
                if (column > maxColumn) {
                    maxColumn = column;
                }
                if (row > maxRow) {
                    maxRow = row;
                }
                if (row < minRow) {
                    minRow = row;
                }

                if (isStoneCell(boardCells[cellIndex])) {
                    // Stone cells take both marks and spread to all four sides. The column checks
                    // stop the left and right moves from wrapping into the next row.
                    pathCosts[cellIndex] = group << 16 | group;
                    count += floodFill(cellIndex + 14, 1, extra, group);
                    count += floodFill(cellIndex - 14, 2, extra, group);

                    if (column > 0) {
                        count += floodFill(cellIndex - 1, 4, extra, group);
                    }
                    if (column < 13) {
                        count += floodFill(cellIndex + 1, 8, extra, group);
                    }
                } else {
                    int mark = group << 16;
                    if ((boardCells[cellIndex] & 0xF0) != 0) {
                        // Swaps byte 3 with byte 2 and the two nibbles of the low byte, keeping
                        // byte 1, so the half this fill follows always sits in 0xFF00000F.
                        // Example: 0x12345678 becomes 0x34125687.
                        boardCells[cellIndex] = boardCells[cellIndex] & 0xFF00 | boardCells[cellIndex] << 8 & ~0xFFFFFF
                                | boardCells[cellIndex] >> 8 & 0xFF0000 | boardCells[cellIndex] >> 4 & 0xF
                                | boardCells[cellIndex] << 4 & 0xF0;
                    }
                    int cell;
                    if ((cell = boardCells[cellIndex]) != 0) {
                        if (matchesShape(cell, 1)) {
                            // A non-stone cell passes the fill on through two sides only, and only
                            // when it is entered from one of its allowed sides. Otherwise it stays
                            // unmarked and can still be reached later from another side.
                            if ((fromDirection & 8) == 8) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex - 14, 2, extra, group);
                            }
                            if ((fromDirection & 1) == 1) {
                                pathCosts[cellIndex] |= mark;
                                if (column > 0) {
                                    count += floodFill(cellIndex - 1, 4, extra, group);
                                }
                            }
                        } else if (matchesShape(cell, 2)) {
                            if ((fromDirection & 2) == 2) {
                                pathCosts[cellIndex] |= mark;
                                if (column > 0) {
                                    count += floodFill(cellIndex - 1, 4, extra, group);
                                }
                            }
                            if ((fromDirection & 8) == 8) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex + 14, 1, extra, group);
                            }
                        } else if (matchesShape(cell, 3)) {
                            if ((fromDirection & 2) == 2) {
                                pathCosts[cellIndex] |= mark;
                                if (column < 13) {
                                    count += floodFill(cellIndex + 1, 8, extra, group);
                                }
                            }
                            if ((fromDirection & 4) == 4) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex + 14, 1, extra, group);
                            }
                        } else if (matchesShape(cell, 4)) {
                            if ((fromDirection & 4) == 4) {
                                pathCosts[cellIndex] |= mark;
                                count += floodFill(cellIndex - 14, 2, extra, group);
                            }
                            if ((fromDirection & 1) == 1) {
                                pathCosts[cellIndex] |= mark;
                                if (column < 13) {
                                    count += floodFill(cellIndex + 1, 8, extra, group);
                                }
                            }
                        }
                    }
                }
                return count;
            }
            return 0;
        }
        // An index outside the board returns 1. Any group that runs off the top or bottom
        // therefore gets a nonzero count, and placeGroups leaves it in place.
        return 1;
    }

    private static boolean isEmptyCell(int cellIndex) {
        boolean isEmpty = false;
        if (cellIndex < 14) {
            isEmpty = false;
        } else if (isInActiveZone(cellIndex) || isInActiveZone(cellIndex - 14)) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }
        return isEmpty;
    }

    private static void resetLapState() {
        if (liquid.length > 0) {
            liquid[3] = 0;
            liquid[0] &= ~(1 << 2);
            if (liquid[2] >= baseY + (544 * 16)) {
                // -17 steps of 256 move liquid[2] back by 4352 over 17 calls of
                // updatePlayerMotion.
                cameraShift = -17;
            } else {
                cameraShift = 0;
            }
        }
    }

    private static void updatePlayerMotion(long elapsedTimeMs) {
        if (liquid.length == 0) {
            return;
        }

        // liquid[4] is in 1/256 seconds. Example: 512 gives 2000 ms. Bit 0 is never cleared
        // here.
        if (elapsedMillis > ((liquid[4] * 1000) >> 8)) {
            liquid[0] |= 1 << 0;
        }
        // Bit 4 is set again only when something moved this call.
        liquid[0] &= ~(1 << 4);
        if ((liquid[0] & (1 << 0)) != 0 && liquid[3] > 0) {
            if ((liquid[0] & (1 << 2)) != 0 && liquid[3] > 0) {
                if ((liquid[0] & (1 << 3)) != 0) {
                    liquid[2] += (1088);
                    if (liquid[2] > mapHeight) {
                        liquid[0] &= ~((1 << 3) | (1 << 4));
                    } else {
                        liquid[0] |= (1 << 4);
                    }
                } else {
                    // mapHeight runs ahead until it is more than 4352 past liquid[2]. Then
                    // liquid[2] chases it by 1088 per call.
                    if (!(mapHeight > liquid[2] + 4352)) {
                        // Example: speed 256 over 50 ms adds 256 * 17 * 50 / 1000 = 217. The long
                        // division keeps the product from overflowing int.
                        mapHeight = (int) (mapHeight + liquid[3] * 17 * elapsedTimeMs / 1000L);
                    } else {
                        liquid[0] |= (1 << 3) | (1 << 4);
                    }
                }
            } else {
                liquid[2] = (int) (liquid[2] + liquid[3] * 17 * elapsedTimeMs / 1000L);
                mapHeight = liquid[2];
                liquid[0] |= (1 << 3) | (1 << 4);
            }
        }
        if (cameraShift > 0) {
            liquid[2] += (1 << 8);
            cameraShift--;
            liquid[0] |= (1 << 4);
            mapHeight = liquid[2];
        } else if (cameraShift < 0) {
            liquid[2] -= (1 << 8);
            cameraShift++;
            liquid[0] |= (1 << 4);
            mapHeight = liquid[2];
        }
    }

    private void updateAll(long heldKeys, long newKeys) {
        handleInput(heldKeys, newKeys);
        spawnPiece();

        if ((currentPiece[0] & (1 << 0)) != 0) {
            if (updatePiece(currentPiece, 0, shapeTable, false)) {
                clearArray(currentPiece);
                clearArray(ghostPiece);
                placeGroups();
            }
            // Acts only while bit 0 of currentPiece is still set after the step above.
            advancePiece(ghostPiece, 0, currentPiece, 0, shapeTable);
        }
    }

    // Copies the piece and drops the copy to the lowest position where it still fits.
    private void advancePiece(int[] pieceList, int id, int[] piece, int j, int[] objList) {
        if ((piece[0] & (1 << 0)) != 0) {
            System.arraycopy(piece, j, pieceList, id, 9);
            alignToRow(pieceList, id, pieceList[2 + id]);

            boolean canMove = false;

            // y steps down by 2176, half of 4352, until tryMove returns true or y reaches baseY -
            // 13056 (3 * 4352). Then one step is undone, even when the limit ended the loop.
            while (!canMove && pieceList[id + 2] > (baseY - 96 * 136)) {
                canMove = collidesAt(pieceList, id, pieceList[(id + 1)], pieceList[(id + 2)], objList, false);

                if (!canMove) {
                    pieceList[id + 2] -= (544 << 2);
                }
            }

            pieceList[id + 2] += ((544 << 2));
            alignToRow(pieceList, id, pieceList[id + 2]);
        }
    }


    private boolean updatePiece(int[] piece, int base, int[] shapes, boolean silent) {
        int step;
        int stopAtTarget;
        boolean handled = false;
        int dropping = (piece[base + 0] & 8) != 0 ? 1 : 0;
        int startY = piece[base + 2];
        // special is set when the top nibble of the shape's word 3 is 1, since getOwner subtracts
        // one.
        int special = GameScreen.getOwner(piece[base + 7], shapeTable) == 0 ? 1 : 0;
        if ((piece[base + 0] & 0x10) != 0 && (piece[base + 0] & 0x60) != 0) {
            // Slide step is the gap between y and target y rounded down to whole pixels (multiples
            // of 256), then held between 256 and 1088, a quarter cell. A drop uses 2176, half a
            // cell. For a gap of 3000 the step is 1088.
            step = abs(piece[base + 2] - piece[base + 3]) & -256;
            if (step > 1088) {
                step = 1088;
            }
            if (step <= 0) {
                step = 256;
            }
            if (dropping != 0) {
                step = 2176;
            }
            // Overshoot clamping is skipped on the first step of a slide, which is marked by
            // 0x400. A step of at most 2176 toward a target one cell (4352) away cannot pass it on
            // that step anyway.
            stopAtTarget = (piece[base + 0] & 0x400) == 0 ? 1 : 0;
            if ((piece[base + 0] & 0x40) != 0) {
                int overshoot = piece[base + 1] + step > slideTargetX ? 1 : 0;
                stopAtTarget &= overshoot;
                if (stopAtTarget != 0) {
                    step = slideTargetX - piece[base + 1];
                }
                piece[base + 1] = piece[base + 1] + step;
            } else if ((piece[base + 0] & 0x20) != 0) {
                int overshoot = piece[base + 1] - step < slideTargetX ? 1 : 0;
                stopAtTarget &= overshoot;
                if (stopAtTarget != 0) {
                    step = piece[base + 1] - slideTargetX;
                }
                piece[base + 1] = piece[base + 1] - step;
            }
            piece[base + 2] = piece[base + 2] - step;
            piece[base + 3] = piece[base + 3] - step;
            // The slide ends when x is clamped onto slideTargetX or when its pixel position equals
            // cellOf(x) * 17. Clearing 0x10, 0x20 and 0x40 then stops further slide steps.
            if (stopAtTarget != 0 || piece[base + 1] >> 8 == GameScreen.cellRow(piece[base + 1]) * 17) {
                alignToRow(piece, base, piece[base + 2]);
                piece[base + 0] = piece[base + 0] & 0xFFFFFF8F;
            }
            // 0x400 is cleared after every slide step, so only the first step is exempt from
            // clamping.
            piece[base + 0] = piece[base + 0] & 0xFFFFFBFF;
        } else {
            if (dropping != 0) {
                piece[base + 2] = piece[base + 2] - 2176;
                piece[base + 3] = piece[base + 3] - 2176;
            } else {
                stepFall(piece, base);
                if (toScreenX(piece[base + 2]) >= 80) {
                    flagBits[0] = flagBits[0] | 0x1000;
                }
            }
            // 8704 is two cells and 47872 is eleven. cameraShift moves by 34 pixels, two cells of 17
            // pixels.
            if (special != 0 && piece[base + 2] < liquid[2] - 8704) {
                startParticles(toGridX(piece[base + 1]) + 17, toScreenX(piece[base + 2]) - 17, shapeColor(piece, base, shapes), -2445744);
                cameraShift = cameraShift - 34;
                handled = true;
            } else {
                if (piece[base + 2] < liquid[2] - 47872) {
                    cameraShift = cameraShift + 34;
                    handled = true;
                } else {
                    boolean touching = exceedsBounds(piece, base, true, shapes);
                    int collision = collideCells(piece, base, true, shapes, false);
                    // A 0x200 collision ends any slide and snaps the piece to a row. Only this
                    // branch considers new slides and captures.
                    if ((collision & 0x200) != 0) {
                        piece[base + 0] = piece[base + 0] & 0xFFFFFF8F;
                        snapToRow(piece, base);
                        if (piece[base + 2] <= piece[base + 3]) {
                            checkSlide(piece, base, shapes);
                            // When checkSlide picked a direction, 0x10 is added so the next update
                            // moves the piece sideways.
                            if ((piece[base + 0] & 0x60) != 0) {
                                piece[base + 0] = piece[base + 0] | 0x10;
                            } else if (isPathClear(piece, base, collision, shapes)) {
                                int captureColor = resolveContact(piece, base, shapes);
                                if (captureColor != 0) {
                                    if (!silent) {
                                        startParticles(toGridX(piece[base + 1]) + getWeightNorth(piece, base, shapes) * 17 + getWeightSouth(piece, base, shapes) * 8, toScreenX(piece[base + 2]) - getWeightEast(piece, base, shapes) * 17, shapeColor(piece, base, shapes), captureColor);
                                    }
                                    handled = true;
                                } else if (!touching && dropping == 0) {
                                    stopRising(piece, base);
                                }
                                // Effect entries are 4 ints wide. Only in game mode 128 is word 3
                                // of each entry cleared, together with counters[18].
                                for (int k = 0; k < blockList.length; k += 4) {
                                    if (gameState != 128) continue;
                                    counters[18] = 0;
                                    blockList[k + 3] = 0;
                                }
                            } else if (!touching && dropping == 0) {
                                stopRising(piece, base);
                            }
                        } else {
                            // When y is greater than target y, the target is reset to y + 128
                            // (half a pixel) instead of snapping on.
                            piece[base + 3] = piece[base + 2] + 128;
                        }
                    } else if ((collision & 0x100) != 0 || touching) {
                        snapToRow(piece, base);
                        if (piece[base + 2] <= piece[base + 3]) {
                            if (!touching && dropping == 0) {
                                stopRising(piece, base);
                            }
                        } else {
                            piece[base + 3] = piece[base + 2] + 128;
                        }
                    }
                }
            }
        }
        // A piece that moved less than 17 units this update counts as resting. A dropping piece
        // locks on the first such update; otherwise it takes three in a row (landCounter above 2).
        // A sliding piece never locks here.
        if (abs(piece[base + 2] - startY) < 17) {
            landCounter = landCounter + 1;
            if (dropping != 0 && (piece[base + 0] & 0x10) == 0 || dropping == 0 && (piece[base + 0] & 0x10) == 0 && landCounter > 2) {
                int screenX = toGridX(piece[base + 1]) + getWeightNorth(piece, base, shapes) * 17 + getWeightSouth(piece, base, shapes) * 8;
                int screenY = toScreenX(piece[base + 2]) - getWeightEast(piece, base, shapes) * 17;
                if (!silent) {
                    addScorePopup(5, screenX, screenY - 32);
                }
                if (special != 0) {
                    startParticles(screenX, screenY - 17, shapeColor(piece, base, shapes), -2445744);
                    if (piece[base + 2] < liquid[2]) {
                        cameraShift = cameraShift - 34;
                    }
                    handled = true;
                }
                if (!handled) {
                    landPiece(piece, base, shapes);
                    handled = true;
                    // walkers standing close to the landed piece are pushed away from it
                    for (int k = 0; k < walkers.length; k += 22) {
                        if ((walkers[k + 0] & 1) == 0) continue;
                        int actorType = GameDirector.typeOf(walkers, k);
                        // Actor entries are 22 ints wide and bit 1 marks them active. Only walkers
                        // within 30720 units (120 pixels) horizontally and 17408 (four cells)
                        // vertically are affected.
                        if (abs(walkers[k + 1] - piece[base + 1]) >= 30720 || abs(walkers[k + 2] - piece[base + 2]) >= 17408) continue;
                        // Type 0 walkers lose their 0x1b000 bits and get 0x10000 when left of the
                        // piece or 0x8000 when right of it. An actor at exactly the piece's x is
                        // untouched.
                        if (actorType == 0) {
                            if (walkers[k + 1] < piece[base + 1]) {
                                walkers[k + 0] = walkers[k + 0] & ~0x1b000;
                                walkers[k + 0] = walkers[k + 0] | 0x10000;
                            } else if (walkers[k + 1] > piece[base + 1]) {
                                walkers[k + 0] = walkers[k + 0] & ~0x1b000;
                                walkers[k + 0] = walkers[k + 0] | 0x8000;
                            }
                        } else if (actorType != 28 && actorType != 24 && actorType != 22) {
                            if ((actorType == 29 || actorType == 25 || actorType == 23) && piece[base + 1] < walkers[k + 1]) {
                                walkers[k + 0] = walkers[k + 0] | 0x4000;
                                walkers[k + 0] = walkers[k + 0] | 0x1000;
                            }
                        } else if (piece[base + 1] > walkers[k + 1]) {
                            walkers[k + 0] = walkers[k + 0] | 0x4000;
                            walkers[k + 0] = walkers[k + 0] | 0x2000;
                        }
                    }
                }
            }
        } else {
            // Any real movement restarts the resting count.
            landCounter = 0;
        }
        return handled;
    }

    private static boolean isSliding(int[] piece, int base) {
        if ((piece[base + 0] & 0x10) == 0) return false;
        return true;
    }

    private void handleInput(long held, long pressed) {
        if ((GameScreen.currentPiece[0] & 1) == 0) return;
        if ((held & 65552) != 0) {
            // Auto-repeat: the counter drops once per update while the key is held, and a move
            // happens only below zero. A fresh press moves at once (0 to -1). After a move the
            // counter restarts at 4, so a held key moves every fifth update. Releasing the key
            // resets it to 0.
            leftRepeat = leftRepeat - 1;
            // The target is the cell boundary one cell (4352 units) to the left, so a piece off
            // the grid is snapped onto it.
            int targetX = GameScreen.cellRow(GameScreen.currentPiece[1] - 4352) * 17 << 8;
            // The move is tested at the target cell, one pixel left of the current x and one pixel
            // right of the target. Partial overlaps at either edge therefore also block it.
            boolean blocked = collidesAt(GameScreen.currentPiece, 0, targetX, GameScreen.currentPiece[2], shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] - 256, GameScreen.currentPiece[2], shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, targetX + 256, GameScreen.currentPiece[2], shapeTable, true);
            boolean blockedBelow = true;
            int rowY = GameScreen.rowToPixel(cellColumn(GameScreen.currentPiece[3]));
            // When y is below this row top and target y is above it, the move is also tried at the
            // row top. If it fits there, y and target y are shifted onto that row.
            if (GameScreen.currentPiece[3] > rowY && GameScreen.currentPiece[2] < rowY) {
                blockedBelow = collidesAt(GameScreen.currentPiece, 0, targetX, rowY, shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] - 256, rowY, shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, targetX + 256, rowY, shapeTable, true);
            }
            if ((!blocked || !blockedBelow) && leftRepeat < 0) {
                GameScreen.currentPiece[1] = targetX;
                if (!blockedBelow) {
                    int shift = rowY - GameScreen.currentPiece[2];
                    GameScreen.currentPiece[2] = GameScreen.currentPiece[2] + shift;
                    GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + shift;
                }
                leftRepeat = 4;
                rightRepeat = 0;
                // Clearing 0x10, 0x20 and 0x40 cancels any slide in progress.
                GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
            }
        } else {
            leftRepeat = 0;
        }
        if ((held & 131136) != 0) {
            rightRepeat = rightRepeat - 1;
            int targetX = GameScreen.cellRow(GameScreen.currentPiece[1] + 4352) * 17 << 8;
            boolean blocked = collidesAt(GameScreen.currentPiece, 0, targetX, GameScreen.currentPiece[2], shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] + 256, GameScreen.currentPiece[2], shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, targetX - 256, GameScreen.currentPiece[2], shapeTable, true);
            boolean blockedBelow = true;
            int rowY = GameScreen.rowToPixel(cellColumn(GameScreen.currentPiece[3]));
            if (GameScreen.currentPiece[3] > rowY && GameScreen.currentPiece[2] < rowY) {
                blockedBelow = collidesAt(GameScreen.currentPiece, 0, targetX, rowY, shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, GameScreen.currentPiece[1] + 256, rowY, shapeTable, true) | collidesAt(GameScreen.currentPiece, 0, targetX - 256, rowY, shapeTable, true);
            }
            if ((!blocked || !blockedBelow) && rightRepeat < 0) {
                GameScreen.currentPiece[1] = targetX;
                if (!blockedBelow) {
                    int shift = rowY - GameScreen.currentPiece[2];
                    GameScreen.currentPiece[2] = GameScreen.currentPiece[2] + shift;
                    GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + shift;
                }
                rightRepeat = 4;
                leftRepeat = 0;
                GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
            }
        } else {
            rightRepeat = 0;
        }
        // Rotation needs a new press, no slide in progress and a shape whose word 3 top byte is
        // 0xFF. setupPiece leaves rotation unset for other shapes.
        if ((pressed & 1310756) != 0 && !isSliding(currentPiece, 0) && !isVisible(currentPiece[7], shapeTable)) {
            // Rotation is tried on a 9-int copy, so a rejected turn leaves the current piece
            // untouched.
            System.arraycopy(GameScreen.currentPiece, 0, GameScreen.tempPiece, 0, 9);
            int oldRotation = GameScreen.tempPiece[8];
            GameScreen.tempPiece[8] = GameScreen.tempPiece[8] + 1 & 3;
            int pivotX = shapeTable[GameScreen.tempPiece[7] + 5];
            int pivotY = shapeTable[GameScreen.tempPiece[7] + 6];
            if (pivotX != -1) {
                // keep the pivot cell in place while rotating
                int size = lookupFrame(GameScreen.tempPiece, 0, shapeTable);
                // The pivot is first turned by the old rotation to find where it sits now, then
                // turned one more quarter. With size 3 and pivot (0, 0) at rotation 0, it moves to
                // (2, 0), giving shiftX of -2 cells = -8704.
                GameScreen.rotateOffset(pivotX, pivotY, oldRotation, size);
                int fromX = spriteY[0];
                int fromY = spriteY[1];
                GameScreen.rotateOffset(fromX, fromY, 1, size);
                int toX = spriteY[0];
                int toY = spriteY[1];
                int shiftX = (fromX - toX) * 17 << 8;
                int shiftY = -((fromY - toY) * 17 << 8);
                GameScreen.tempPiece[1] = GameScreen.tempPiece[1] + shiftX;
                GameScreen.tempPiece[2] = GameScreen.tempPiece[2] + shiftY;
                GameScreen.tempPiece[3] = GameScreen.tempPiece[3] + shiftY;
            }
            byte accepted = 1;
            exceedsBounds(GameScreen.tempPiece, 0, true, shapeTable);
            if (collidesAt(GameScreen.tempPiece, 0, GameScreen.tempPiece[1], GameScreen.tempPiece[2], shapeTable, false)) {
                accepted = 0;
            }
            if (accepted != 0) {
                System.arraycopy(GameScreen.tempPiece, 0, GameScreen.currentPiece, 0, 9);
            }
            leftRepeat = 0;
            rightRepeat = 0;
            // The repeat counters and slide bits are reset even when the turn is rejected.
            GameScreen.currentPiece[0] = GameScreen.currentPiece[0] & 0xFFFFFF8F;
        }
        // Falling is not advanced during a slide or while target y is not greater than y.
        if (isSliding(currentPiece, 0)) return;
        if (GameScreen.currentPiece[3] <= GameScreen.currentPiece[2]) return;
        if ((held & 524544) != 0) {
            if (dropBoost < 4) {
                dropBoost = dropBoost + 1;
            }
            // Soft drop ramps up: with dropBoost 1 to 4, the target advances 544, 725, 1088 and
            // then 2176 units per update.
            GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + (2176 / (4 - dropBoost + 1));
        } else {
            GameScreen.currentPiece[3] = GameScreen.currentPiece[3] + (GameScreen.clockMinutes * 54);
        }
        // dropBoost resets only after the key is released and the early returns above are passed.
        // It therefore survives a slide.
        if ((held & 524544) != 0) return;
        dropBoost = 0;
    }

    /**
     * Turns (x, y) one quarter at a time to (size - 1 - y, x) within a size by size frame. Zero or
     * negative turns return the point unchanged. The result goes into the shared spriteY and must
     * be read before the next call.
     */
    private static int[] rotateOffset(int x, int y, int turns, int size) {
        int rotatedX = 0;
        int rotatedY = 0;
        int turn = 0;
        while (turn < turns) {
            rotatedX = size - 1 - y;
            rotatedY = x;
            x = rotatedX;
            y = rotatedY;
            ++turn;
        }
        spriteY[0] = x;
        spriteY[1] = y;
        return spriteY;
    }

    /**
     * Clears bits 8 to 15 of every board cell. The low byte compared by checkSlide and
     * isCompatible is kept, and so are the upper 16 bits.
     */
    private static void clearBoardMarks() {
        int i = 0;
        while (i < GameScreen.boardCells.length) {
            GameScreen.boardCells[i] = GameScreen.boardCells[i] & 0xFFFF00FF;
            ++i;
        }
    }

    /**
     * A piece spawns only when none is active, the game is neither over nor fastMode, flagBits bit
     * 0x80 is clear, and at least one shape exists. In game mode 32 it also waits for the
     * 0x40000000 bit of the current dialogs event.
     */
    private void spawnPiece() {
        if ((GameScreen.currentPiece[0] & 1) != 0) return;
        if (GameScreen.dirty) return;
        if (GameScreen.fastMode) return;
        if (GameScreen.gameState == 32) {
            if ((GameScreen.dialogs[currentDialog + 0] & 0x40000000) == 0) return;
        }
        if ((GameScreen.flagBits[0] & 0x80) != 0) return;
        if (countEntries() == 0) return;
        // Before the first spawn nothing is queued, so a piece is chosen directly.
        if ((GameScreen.activePiece[0] & 1) == 0) {
            chooseNextPiece(GameScreen.currentPiece);
        } else {
            System.arraycopy(GameScreen.activePiece, 0, GameScreen.currentPiece, 0, 9);
        }
        GameScreen.flagBits[0] = GameScreen.flagBits[0] & 0xFFFFEFFF;
        int size = lookupFrame(GameScreen.currentPiece, 0, shapeTable);
        // The spawn is 320 pixels (81920 units) above baseY. Target y is set equal to y, so
        // no fall is pending.
        GameScreen.currentPiece[2] = GameScreen.baseY + 81920;
        // Centres the frame on the 14-column board: size 4 gives column (14 - 4) >> 1 = 5, which
        // is x = 21760.
        GameScreen.currentPiece[1] = (14 - size >> 1) * 17 * 256;
        GameScreen.currentPiece[3] = GameScreen.currentPiece[2];
        GameScreen.clearBoardMarks();
        // A piece that does not fit at spawn sets flagBits bits 0x2 and 0x4 and removes both the
        // current and the ghost piece.
        if (collidesAt(GameScreen.currentPiece, 0, GameScreen.currentPiece[1], GameScreen.currentPiece[2], shapeTable, false)) {
            GameScreen.flagBits[0] = GameScreen.flagBits[0] | 6;
            clearArray(GameScreen.currentPiece);
            clearArray(GameScreen.ghostPiece);
            return;
        }
        // While delayCounter is positive, the queued piece is rebuilt with the same id and
        // rotation, so the same piece comes again.
        if (GameScreen.delayCounter > 0) {
            setupPiece(GameScreen.activePiece, GameScreen.activePiece[6] & 65535, GameScreen.activePiece[8]);
            GameScreen.delayCounter = GameScreen.delayCounter - 1;
            return;
        }
        chooseNextPiece(GameScreen.activePiece);
    }

    private void chooseNextPiece(int[] piece) {
        int pieceId = -1;
        int rotation = 0;
        if (pieceOrder != null && pieceOrder.length != 0) {
            // scripted sequences take precedence over random choice
            for (int i = 0; i < pieceOrder.length; i += chunkLength(131072, pieceOrder, i)) {
                if ((pieceOrder[i + 0] & 1) == 0) continue;
                int position = pieceOrder[i + 1];
                int count = pieceOrder[i + 2];
                if (position < count) {
                    int entry = pieceOrder[i + 3 + (position << 1)];
                    rotation = pieceOrder[i + 3 + (position << 1) + 1];
                    pieceId = entry & 65535;
                    pieceOrder[i + 1] = pieceOrder[i + 1] + 1;
                    // After the last pair the entry deactivates and rewinds, so later calls move
                    // on to later entries or the random choice.
                    if (pieceOrder[i + 1] >= count) {
                        pieceOrder[i + 0] &= 0xFFFFFFFE;
                        pieceOrder[i + 1] = 0;
                    }
                }
                break;
            }
        }
        if (pieceId == -1) {
            if (pieceWeights != null && pieceWeights.length != 0) {
                // weighted choice: pairs of (piece id, weight in percent)
                int roll = GameData.random(100);
                // pieceWeights[1] holds the pair count; the pairs start at index 2.
                int entries = pieceWeights[1];
                int chosen = 0;
                int total = 0;
                for (int i = 0; i < entries; ++i) {
                    int weight = pieceWeights[2 + (i << 1) + 1];
                    // Both bounds are inclusive, so a roll equal to a boundary goes to the earlier
                    // entry. Weights 30 and 70 map rolls 0 to 30 to the first entry and 31 upward
                    // to the second. A roll that matches nothing picks entry 0.
                    if (roll >= total && roll <= total + weight) {
                        chosen = i;
                        break;
                    }
                    total += weight;
                }
                pieceId = pieceWeights[2 + (chosen << 1)] & 65535;
            } else {
                int entryCount = countEntries();
                pieceId = GameData.random(entryCount);
            }
            // Rotation is random only for pieces that are not scripted.
            rotation = GameData.random(4);
        }
        setupPiece(piece, pieceId, rotation);
    }

    private void setupPiece(int[] piece, int pieceId, int rotation) {
        int shape = shapeOffsets[pieceId];
        clearArray(piece);
        piece[0] = piece[0] | 1;
        // The id sits in the low 16 bits above a 786432 base, which spawnPiece reads back with &
        // 65535.
        piece[6] = 786432 + pieceId;
        piece[7] = shape;
        if (isVisible(shape, shapeTable)) {
            return;
        }
        piece[8] = rotation;
    }

    private static boolean isVisible(int shape, int[] shapes) {
        // True unless the top byte of the shape's word 3 is 0xFF.
        if ((shapes[shape + 3] & 0xFF000000) == -16777216) return false;
        return true;
    }

    private static int getOwner(int shape, int[] shapes) {
        // Top nibble minus one, so a zero nibble gives -1 and a nibble of 1 gives 0.
        return (shapes[shape + 3] >> 28 & 0xF) - 1;
    }

    private static int countEntries() {
        int count = 0;
        int offset = 0;
        // shapeTable is a packed run of entries, each 24 header ints plus size * size * 4 cell
        // ints, with size at offset 7. Size 3 takes 60 ints. The walk stops once offset reaches or
        // passes the end.
        while (offset < GameScreen.shapeTable.length) {
            int size = GameScreen.shapeTable[offset + 7];
            offset += 24 + size * size * 4;
            ++count;
        }
        return count;
    }

    /**
     * Walks the same layout to the start of the given entry; index 0 gives 0.
     */
    private static int entryOffset(int index) {
        int offset = 0;
        int i = 0;
        while (i < index) {
            int size = GameScreen.shapeTable[offset + 7];
            offset += 24 + size * size * 4;
            ++i;
        }
        return offset;
    }

    /**
     * Rounds y down to a cell boundary and moves target y by the same shift. Integer division
     * truncates toward zero, so negative y is offset by one cell first: -100 gives -4352 and 5000
     * gives 4352.
     */
    private static void alignToRow(int[] piece, int base, int y) {
        int rowY;
        if (y < 0) {
            rowY = (y + 4352 >> 8) / 17 * 4352 - 4352;
        } else {
            rowY = (y >> 8) / 17 * 4352;
        }
        int shift = rowY - piece[base + 2];
        piece[base + 2] = piece[base + 2] + shift;
        piece[base + 3] = piece[base + 3] + shift;
    }

    private static void snapToRow(int[] piece, int base) {
        // Dividing by 17 and then shifting by 8 gives whole cells truncated toward zero: 5000
        // gives cell 1, a shift of -648.
        int shift = (piece[base + 2] / 17 >> 8) * 4352 - piece[base + 2];
        // When y is not above target y, the piece goes to the next boundary instead, so 5000
        // becomes 8704. Values from -16 to 0 end at the cell-0 boundary.
        if (piece[base + 2] <= piece[base + 3] && (piece[base + 2] > 0 || piece[base + 2] <= -17)) {
            shift += 4352;
        }
        piece[base + 2] = piece[base + 2] + shift;
        piece[base + 3] = piece[base + 3] + shift;
    }

    /**
     * A slide toward a side is allowed when the piece fits one cell over and one cell down there,
     * and also at the half-cell point on the way. Right is refused if any overlapping cell pairs
     * board 4 with piece 2 in either nibble. Left is refused if board 1 meets piece 3.
     */
    private void checkSlide(int[] piece, int base, int[] shapes) {
        int size = lookupFrame(piece, base, shapes);
        // Frame row r maps to board index topIndex - r * 14, so row size - 1 lands on baseIndex.
        int topIndex = entryCell(piece, base) + (size - 1) * 14;
        boolean slideLeft = false;
        boolean slideRight = false;
        if (!collidesAt(piece, base, piece[base + 1] + 4352, piece[base + 2] - 4352, shapes, true) && !collidesAt(piece, base, piece[base + 1] + 2176, piece[base + 2] - 2176, shapes, true)) {
            slideRight = true;
            block0:
            for (int row = size - 1; row >= 0; --row) {
                for (int col = 0; col < size; ++col) {
                    int boardIndex = topIndex - row * 14 + col;
                    int cellIndex;
                    int cell;
                    if ((cellIndex = col + row * size) < 0 || boardIndex < 0 || (cell = getCell(piece, base, cellIndex, shapes)) == 0) continue;
                    int boardLow = boardCells[boardIndex] & 0xF;
                    int boardHigh = boardCells[boardIndex] >> 4 & 0xF;
                    int cellLow = cell & 0xF;
                    int cellHigh = cell >> 4 & 0xF;
                    if (boardLow == 0 && boardHigh == 0 || cellLow == 0 && cellHigh == 0) continue;
                    if (boardLow == 4 && boardHigh == 0 && cellLow == 2 && cellHigh == 0 || boardLow == 4 && boardHigh == 0 && cellLow == 0 && cellHigh == 2 || boardLow == 0 && boardHigh == 4 && cellLow == 2 && cellHigh == 0 || boardLow == 0 && boardHigh == 4 && cellLow == 0 && cellHigh == 2) {
                        slideRight = false;
                        break block0;
                    }
                }
            }
        }
        if (!collidesAt(piece, base, piece[base + 1] - 4352, piece[base + 2] - 4352, shapes, true) && !collidesAt(piece, base, piece[base + 1] - 2176, piece[base + 2] - 2176, shapes, true)) {
            slideLeft = true;
            block2:
            for (int row = size - 1; row >= 0; --row) {
                for (int col = 0; col < size; ++col) {
                    int boardIndex = topIndex - row * 14 + col;
                    int cellIndex;
                    int cell;
                    if ((cellIndex = row * size + col) < 0 || boardIndex < 0 || (cell = getCell(piece, base, cellIndex, shapes)) == 0) continue;
                    int boardLow = boardCells[boardIndex] & 0xF;
                    int boardHigh = boardCells[boardIndex] >> 4 & 0xF;
                    int cellLow = cell & 0xF;
                    int cellHigh = cell >> 4 & 0xF;
                    if (boardLow == 0 && boardHigh == 0 || cellLow == 0 && cellHigh == 0) continue;
                    if (boardLow == 1 && boardHigh == 0 && cellLow == 3 && cellHigh == 0 || boardLow == 1 && boardHigh == 0 && cellLow == 0 && cellHigh == 3 || boardLow == 0 && boardHigh == 1 && cellLow == 3 && cellHigh == 0 || boardLow == 0 && boardHigh == 1 && cellLow == 0 && cellHigh == 3) {
                        slideLeft = false;
                        break block2;
                    }
                }
            }
        }
        // 0x20 = slide left, 0x40 = slide right, 0x400 = first step of the slide
        int slideFlags = 0;
        if (slideLeft) {
            slideFlags = 1056;
            slideTargetX = piece[base + 1] - 4352;
        }
        // When both sides are open, right wins because it overwrites the flags and the target.
        if (slideRight) {
            slideFlags = 1088;
            slideTargetX = piece[base + 1] + 4352;
        }
        piece[base + 0] = piece[base + 0] | slideFlags;
    }

    /**
     * A 0x100 collision or a matching pair from hasOverlap returns false, which skips the capture
     * check.
     */
    private boolean isPathClear(int[] piece, int base, int collision, int[] shapes) {
        if ((collision & 0x100) != 0) {
            return false;
        }
        if (hasOverlap(piece, base, shapes)) return false;
        return true;
    }

    private boolean hasOverlap(int[] piece, int base, int[] shapes) {
        int size = lookupFrame(piece, base, shapes);
        int topIndex = entryCell(piece, base) + (size - 1) * 14;
        boolean overlap = false;
        for (int row = size - 1; row >= 0; --row) {
            for (int col = 0; col < size; ++col) {
                int boardIndex = topIndex - row * 14 + col;
                int cellIndex = col + row * size;
                if (cellIndex < 0 || boardIndex < 0) continue;
                int cell = getCell(piece, base, cellIndex, shapes);
                if ((boardCells[boardIndex] & 0xFF) == 0 || (cell & 0xFF) == 0) continue;
                overlap |= isCompatible(boardCells[boardIndex], cell);
            }
        }
        return overlap;
    }

    /**
     * True when each value has one nibble set and the other zero, and the set values pair 1 with 3
     * or 2 with 4 in either order.
     */
    private static boolean isCompatible(int boardCell, int pieceCell) {
        int boardLow = boardCell & 0xF;
        int boardHigh = boardCell >> 4 & 0xF;
        int cellLow = pieceCell & 0xF;
        int cellHigh = pieceCell >> 4 & 0xF;
        boolean matches;
        if (boardLow == 1 && boardHigh == 0 && cellLow == 3 && cellHigh == 0 || boardLow == 1 && boardHigh == 0 && cellLow == 0 && cellHigh == 3
                || boardLow == 0 && boardHigh == 1 && cellLow == 3 && cellHigh == 0 || boardLow == 0 && boardHigh == 1 && cellLow == 0 && cellHigh == 3
                || boardLow == 2 && boardHigh == 0 && cellLow == 4 && cellHigh == 0 || boardLow == 2 && boardHigh == 0 && cellLow == 0 && cellHigh == 4
                || boardLow == 0 && boardHigh == 2 && cellLow == 4 && cellHigh == 0 || boardLow == 0 && boardHigh == 2 && cellLow == 0 && cellHigh == 4
                || boardLow == 3 && boardHigh == 0 && cellLow == 1 && cellHigh == 0 || boardLow == 3 && boardHigh == 0 && cellLow == 0 && cellHigh == 1
                || boardLow == 0 && boardHigh == 3 && cellLow == 1 && cellHigh == 0 || boardLow == 0 && boardHigh == 3 && cellLow == 0 && cellHigh == 1
                || boardLow == 4 && boardHigh == 0 && cellLow == 2 && cellHigh == 0 || boardLow == 4 && boardHigh == 0 && cellLow == 0 && cellHigh == 2
                || boardLow == 0 && boardHigh == 4 && cellLow == 2 && cellHigh == 0 || boardLow == 0 && boardHigh == 4 && cellLow == 0 && cellHigh == 2) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }


    // Looks for a board cell marked as touched (0x200) under the piece and clears the run of its colour.
    private int resolveContact(int[] piece, int offset, int[] shapes) {
        int hit = -1;
        int color = -1;
        int size = lookupFrame(piece, offset, shapes);
        // origin is shifted by size-1 rows. The loops below then scan a (size+2) by (size+2)
        // block, which is the piece's grid plus a one-cell border, from its lowest index upward
        // and left to right. The first flagged cell wins.
        int origin = entryCell(piece, offset) + (size - 1) * 14;
        int row = size;
        search: while (row >= -1) {
            int col = -1;
            while (true) {
                if (col > size) {
                    row--;
                    continue search;
                }
                int cell;
                if ((cell = origin - row * 14 + col) >= 0 && cell < boardCells.length && (boardCells[cell] & 0x200) != 0) {
                    hit = cell;
                    break;
                }
                col++;
            }
            break;
        }
        if (hit == -1) {
            return 0;
        }
        // 0xFF000000 is returned whenever a flagged cell is found and not rejected, including when
        // releaseZone takes it instead of a clear.
        int result = -16777216;
        if (!releaseZone(hit)) {
            // dx is the hit's column relative to origin, and hit+14 shifts the row by one to fit
            // the border row. Example: size 3, origin 50, hit 23 gives dx 1 and shapeIndex 1 + (3
            // - 2) * 3 = 4.
            int dx = -(origin % 14 - (hit + 14) % 14);
            int shapeIndex = dx + (origin / 14 - (hit + 14) / 14) * size;
            int shapeCell = getCell(piece, offset, shapeIndex, shapes);
            int hitCol = hit % 14;
            if ((boardCells[hit] & 0xf) != 2 && (boardCells[hit] & 0xf) != 3) {
                if ((boardCells[hit] & 0xf0) != 32 && (boardCells[hit] & 0xf0) != 48) {
                    if ((shapeCell & 0xff) != 2 && (shapeCell & 0xff) != 32 && (shapeCell & 0xff) != 3 && (shapeCell & 0xff) != 48) {
                        // Contact against a half whose neighbour is a 2/3 half or an active zone
                        // is discarded. Its flag byte is cleared, and 0 means nothing was removed.
                        if (((boardCells[hit] & 0xf) == 1 || (boardCells[hit] & 0xf0) == 16) && hit > 0 && hitCol > 0 && ((boardCells[hit - 1] & 0xf)
                                == 3 || (boardCells[hit - 1] & 0xf0) == 48 || (boardCells[hit - 1] & 0xf) == 2
                                || (boardCells[hit - 1] & 0xf0) == 32 || isInActiveZone(hit - 1))) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                        if (((boardCells[hit] & 0xf) == 4 || (boardCells[hit] & 0xf0) == 64) && hit > 0 && hitCol < 13 && ((boardCells[hit + 1] & 0xf)
                                == 3 || (boardCells[hit + 1] & 0xf0) == 48 || (boardCells[hit + 1] & 0xf) == 2
                                || (boardCells[hit + 1] & 0xf0) == 32 || isInActiveZone(hit + 1))) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                        // Byte 3 holds the colour of the low-nibble half and byte 2 the colour of
                        // the high-nibble half. The colour follows whichever half was struck.
                        if ((boardCells[hit] & 0xf) != 1 && (boardCells[hit] & 0xf) != 4) {
                            if ((boardCells[hit] & 0xf0) == 16 || (boardCells[hit] & 0xf0) == 64) {
                                color = boardCells[hit] >> 16 & 0xff;
                            }
                        } else {
                            color = boardCells[hit] >> 24 & 0xff;
                        }
                    } else if ((boardCells[hit] & 0xf) != 0) {
                        color = boardCells[hit] >> 24 & 0xff;
                    } else {
                        color = boardCells[hit] >> 16 & 0xff;
                    }
                } else {
                    if (dx > 0 && ((shapeCell & 0xff) == 2 || (shapeCell & 0xff) == 32)) {
                        int neighbour = getCell(piece, offset, shapeIndex - 1, shapes);
                        if (hit > 0 && hitCol < 14 && ((neighbour & 0xf) == 4 || (neighbour & 0xf0) == 64 || (neighbour & 0xf0) == 16
                                || (neighbour & 0xf) == 1)) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                    } else if (dx < size - 1 && ((shapeCell & 0xff) == 3 || (shapeCell & 0xff) == 48)) {
                        int neighbour = getCell(piece, offset, shapeIndex + 1, shapes);
                        if (hit > 0 && hitCol > 0 && ((neighbour & 0xf) == 1 || (neighbour & 0xf0) == 16 || (neighbour & 0xf0) == 64
                                || (neighbour & 0xf) == 4)) {
                            boardCells[hit] &= ~0xff00;
                            return 0;
                        }
                    }
                    color = boardCells[hit] >> 16 & 0xff;
                }
            } else {
                if (dx > 0 && ((shapeCell & 0xff) == 2 || (shapeCell & 0xff) == 32)) {
                    int neighbour = getCell(piece, offset, shapeIndex - 1, shapes);
                    if (hit > 0 && hitCol < 14 && ((neighbour & 0xf) == 4 || (neighbour & 0xf0) == 64 || (neighbour & 0xf0) == 16
                            || (neighbour & 0xf) == 1)) {
                        boardCells[hit] &= ~0xff00;
                        return 0;
                    }
                } else if (dx < size - 1 && ((shapeCell & 0xff) == 3 || (shapeCell & 0xff) == 48)) {
                    int neighbour = getCell(piece, offset, shapeIndex + 1, shapes);
                    if (hit > 0 && hitCol > 0 && ((neighbour & 0xf) == 1 || (neighbour & 0xf0) == 16 || (neighbour & 0xf0) == 64
                            || (neighbour & 0xf) == 4)) {
                        boardCells[hit] &= ~0xff00;
                        return 0;
                    }
                }
                color = boardCells[hit] >> 24 & 0xff;
            }
            // 15 lets the first cell be entered from every side.
            addScorePopup(clearConnected(hit, color, 15), pixelToGridX(hit), pixelToScreenX(hit));
        }
        return result;
    }

    // Recursively clears the cells of the given colour connected to index and returns the points earned.
    private int clearConnected(int index, int color, int directions) {
        int points = 0;
        if (index >= 0 && index < boardCells.length) {
            // These edge flags stop index-1 and index+1 from wrapping onto the previous or next
            // row of the 14-wide board. Vertical steps need no flag because the range check at the
            // top discards them.
            int leftEdge = index % 14 == 0 ? 1 : 0;
            int rightEdge = (index + 1) % 14 == 0 ? 1 : 0;
            if (isSameColorStone(boardCells[index])) {
                if ((boardCells[index] >> 24 & 0xff) == color) {
                    // The stone is zeroed before recursing so the neighbours' calls can't walk
                    // back into it and recurse without end.
                    boardCells[index] = 0;
                    points = 10 + clearConnected(index + 14, color, 1) + clearConnected(index - 14, color, 2);
                    if (leftEdge == 0) {
                        points += clearConnected(index - 1, color, 4);
                    }
                    if (rightEdge == 0) {
                        points += clearConnected(index + 1, color, 8);
                    }
                }
            } else if ((boardCells[index] & 0xf) != 0 && (boardCells[index] >> 24 & 0xff) == color
                    || (boardCells[index] & 0xf0) != 0 && (boardCells[index] >> 16 & 0xff) == color) {
                // Example: 0x0A0B0021 becomes 0x0B0A0012. The colour bytes and the two nibbles
                // trade places, and the flag byte 0xff00 stays put, so the checks below only ever
                // look at the low nibble and byte 3.
                if ((boardCells[index] >> 16 & 0xff) == color && (boardCells[index] & 0xf0) != 0) {
                    // swap the two halves of the cell so the matching half sits in the high byte
                    boardCells[index] = boardCells[index] & 0xff00 | boardCells[index] << 8 & ~0xffffff | boardCells[index] >> 8 & 0xff0000
                            | boardCells[index] >> 4 & 0xf | boardCells[index] << 4 & 0xf0;
                }
                if ((boardCells[index] >> 24 & 0xff) == color) {
                    points = 5;
                    // Each half joins two sides: 1 joins left and top, 2 left and bottom, 3 bottom
                    // and right, 4 top and right. Coming in through one joined side continues the
                    // walk out of the other.
                    if ((boardCells[index] & 0xf) == 1) {
                        if ((directions & 8) == 8) {
                            // The mask keeps byte 2, the flag byte and the high nibble. It drops
                            // byte 3 and the low nibble, so only the matched half is removed.
                            boardCells[index] &= 0xff00f0;
                            points = 5 + clearConnected(index - 14, color, 2);
                        }
                        if ((directions & 1) == 1) {
                            boardCells[index] &= 0xff00f0;
                            if (leftEdge == 0) {
                                points += clearConnected(index - 1, color, 4);
                            }
                        }
                    } else if ((boardCells[index] & 0xf) == 2) {
                        if ((directions & 2) == 2) {
                            boardCells[index] &= 0xff00f0;
                            if (leftEdge == 0) {
                                points = 5 + clearConnected(index - 1, color, 4);
                            }
                        }
                        if ((directions & 8) == 8) {
                            boardCells[index] &= 0xff00f0;
                            points += clearConnected(index + 14, color, 1);
                        }
                    } else if ((boardCells[index] & 0xf) == 3) {
                        if ((directions & 2) == 2) {
                            boardCells[index] &= 0xff00f0;
                            if (rightEdge == 0) {
                                points = 5 + clearConnected(index + 1, color, 8);
                            }
                        }
                        if ((directions & 4) == 4) {
                            boardCells[index] &= 0xff00f0;
                            points += clearConnected(index + 14, color, 1);
                        }
                    } else if ((boardCells[index] & 0xf) == 4) {
                        if ((directions & 4) == 4) {
                            boardCells[index] &= 0xff00f0;
                            points = 5 + clearConnected(index - 14, color, 2);
                        }
                        if ((directions & 1) == 1) {
                            boardCells[index] &= 0xff00f0;
                            if (rightEdge == 0) {
                                points += clearConnected(index + 1, color, 8);
                            }
                        }
                    }
                }
            }
            return points;
        }
        return 0;
    }

    private static boolean matchesShape(int cell, int shape) {
        // This matches a single half in either nibble with the other nibble empty. Example: shape
        // 2 matches 0x02 or 0x20.
        if ((cell & 0xff) != shape && (cell & 0xff) != shape << 4) {
            return false;
        }
        return true;
    }

    private boolean isSameColorStone(int cell) {
        if ((cell >> 24 & 0xff) == (cell >> 16 & 0xff) && isStoneCell(cell)) {
            return true;
        }
        return false;
    }

    private static void stepFall(int[] piece, int offset) {
        int previousY = piece[offset + 3];
        piece[offset + 3] = piece[offset + 2];
        // Position is kept as current and previous y, so the velocity is their difference.
        // Example: a difference of 1000 gives (180 * 1000 >> 8) - 102 = 601 before limitSpeed.
        piece[offset + 2] += max((180 * (piece[offset + 2] - previousY) >> 8) - 102, -4351);
    }

    private static void stopRising(int[] piece, int offset) {
        int delta;
        int correction;
        if ((delta = piece[offset + 2] - piece[offset + 3]) < 0) {
            // Only a negative delta is changed. Moving the previous y by 340/256 of delta flips
            // and shrinks the velocity. Example: delta -768 gives correction -1020 and a new
            // difference of +252.
            correction = delta * 340 >> 8;
        } else {
            correction = 0;
        }
        piece[offset + 3] += correction;
        dropBoost = 0;
    }

    /**
     * Probes a position without moving the piece. All three slots must be restored, and both
     * checks run with push/mark false, so the board is left untouched.
     */
    private boolean collidesAt(int[] piece, int offset, int x, int y, int[] shapes, boolean exact) {
        int oldX = piece[offset + 1];
        int oldY = piece[offset + 2];
        int oldPreviousY = piece[offset + 3];
        piece[offset + 1] = x;
        piece[offset + 2] = y;
        piece[offset + 3] = y;
        boolean outside = exceedsBounds(piece, offset, false, shapes);
        int contacts = collideCells(piece, offset, false, shapes, exact);
        piece[offset + 1] = oldX;
        piece[offset + 2] = oldY;
        piece[offset + 3] = oldPreviousY;
        // A non-short-circuit | still ends with the same result, because neither call has side
        // effects here.
        return outside | contacts != 0;
    }

    private boolean exceedsBounds(int[] piece, int offset, boolean push, int[] shapes) {
        boolean outside = false;
        // 4352 is one 17-pixel cell in 8.8 fixed point, and 60928 is 14 cells. The test uses the
        // filled extent, so empty margins may hang over either edge.
        int left = piece[offset + 1] + getWeightNorth(piece, offset, shapes) * 4352;
        int width = getWeightSouth(piece, offset, shapes) * 4352;
        int overLeft = 0 - left;
        if (0 < overLeft) {
            if (push) {
                piece[offset + 1] += overLeft;
            }
            outside = true;
        } else {
            int overRight = left + width - 60928;
            if (0 < overRight) {
                if (push) {
                    piece[offset + 1] -= overRight;
                }
                outside = true;
            }
        }
        return outside;
    }

    private int collideCells(int[] piece, int offset, boolean mark, int[] shapes, boolean exact) {
        int contacts = 0;
        int rows = getWeightWest(piece, offset, shapes);
        int cols = getWeightSouth(piece, offset, shapes);
        int size = lookupFrame(piece, offset, shapes);
        // This starts at the bottom filled row and leftmost filled column of the grid. Each row
        // step below rewinds cols and moves up one grid row while y grows by a cell.
        int shapeIndex = getWeightNorth(piece, offset, shapes) + size * (size - getWeightEast(piece, offset, shapes) - 1);
        int y = piece[offset + 2] + (getWeightEast(piece, offset, shapes) * 17 << 8);
        int row = 0;
        while (row < rows) {
            int x = piece[offset + 1] + (getWeightNorth(piece, offset, shapes) * 17 << 8);
            int cellY = y;
            if (!exact) {
                // This snaps y down to its cell boundary, then to half a pixel under the next one.
                // Example: y 10000 gives 8704 + 4352 - 128 = 12928.
                cellY = y + ((y / 17 >> 8) * 4352 - y) + 4352 - 128;
            }
            int col = 0;
            while (col < cols) {
                contacts |= collideWithBoard(getCell(piece, offset, shapeIndex, shapes), x, cellY, mark);
                col++;
                shapeIndex++;
                x += 4352;
            }
            row++;
            shapeIndex -= cols + size;
            y += 4352;
        }
        return contacts;
    }

    /**
     * Grids start 24 ints into the shape record, size*size per rotation, so size must match the
     * stride computeMargins used.
     */
    private int getCell(int[] piece, int offset, int index, int[] shapes) {
        int shapeBase = piece[offset + 7];
        int rotation = piece[offset + 8];
        int size = lookupFrame(piece, offset, shapes);
        return shapes[shapeBase + 24 + rotation * size * size + index];
    }

    /**
     * An off-grid position overlaps up to a 2x2 block of board cells, so each of them is tested.
     */
    private int collideWithBoard(int cell, int x, int y, boolean mark) {
        int contacts = 0;
        int index = cellIndexOf(y, x);
        int spansRows = y == columnToPixel(index) ? 0 : 1;
        int spansCols = x == wrapColumn(index) ? 0 : 1;
        int current = index;
        int row = 0;
        while (row < 1 + spansRows) {
            int col = 0;
            while (col < 1 + spansCols) {
                if ((cell & 0xff) != 0 && current < boardCells.length) {
                    int hit = 0;
                    if (current < 0 && current >= -14) {
                        // row just above the board collides as a solid stone
                        int result = collideCell(cell, x, y + 4352, 49, wrapColumn(current), columnToPixel(current + 14));
                        contacts |= result;
                        if (mark) {
                            // The virtual row above index 0 records its mark on the matching cell
                            // of the first board row.
                            boardCells[current + 14] |= result;
                        }
                    } else if (current >= 0) {
                        int cellX = wrapColumn(current);
                        int cellY = columnToPixel(current);
                        // Active-zone cells collide as solid stone 49 even when empty.
                        if (isInActiveZone(current)) {
                            hit = collideCell(cell, x, y, 49, cellX, cellY);
                            contacts |= hit;
                        } else if ((boardCells[current] & 0xff) != 0) {
                            hit = collideCell(cell, x, y, boardCells[current], cellX, cellY);
                            contacts |= hit;
                        }
                        if (mark) {
                            boardCells[current] |= hit;
                        }
                    }
                }
                col++;
                current++;
            }
            row++;
            // The inner loop advanced 1+spansCols, so adding 13-spansCols makes a full row step of
            // 14.
            current += 13 - spansCols;
        }
        return contacts;
    }

    public static boolean isInActiveZone(int index) {
        for (int i = 0; i < platforms.length; i += 8) {
            if ((platforms[i + 0] & 1) != 0) {
                // Zones are 8-int records. Bit 1 of slot 0 makes a zone active. The zone covers
                // slot5 consecutive indices starting at column slot3 of row slot4-1, and it may
                // run past a row end. Example: 2, 3, 4 covers 30 to 33.
                int start = platforms[i + 3] + 14 * platforms[i + 4] - 14;
                int length = platforms[i + 5];
                if (index >= start && index < start + length) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only active zones without bit 8 can be released. The first one containing index loses bit 1.
     */
    private static boolean releaseZone(int index) {
        boolean released = false;
        for (int i = 0; i < platforms.length; i += 8) {
            if ((platforms[i + 0] & 1) != 0 && (platforms[i + 0] & 8) == 0) {
                int start = platforms[i + 3] + 14 * platforms[i + 4] - 14;
                int length = platforms[i + 5];
                if (index >= start && index < start + length) {
                    platforms[i + 0] &= ~1;
                    return true;
                }
            }
        }
        return released;
    }

    private int collideCell(int moving, int x, int y, int other, int otherX, int otherY) {
        int result = 0;
        int dx = x - otherX;
        // 4480 is one cell plus 128, so the horizontal overlap test is half a pixel wider than the
        // vertical one.
        int overlapX = 4480 - abs(dx);
        if (0 < overlapX) {
            int dy = y - otherY;
            int overlapY = 4352 - abs(dy);
            if (0 < overlapY) {
                // Only the axis with the smaller overlap is kept, signed toward moving's side.
                if (overlapX < overlapY) {
                    if (dx < 0) {
                        overlapX *= -1;
                        overlapY = 0;
                    } else {
                        overlapY = 0;
                    }
                } else if (dy < 0) {
                    overlapX = 0;
                    overlapY *= -1;
                } else {
                    overlapX = 0;
                }
                // Stone against stone is always the 0x100 contact. The other cases can also yield
                // 0x200, which resolveContact searches for.
                if (isStoneCell(moving) && isStoneCell(other)) {
                    result = 256;
                } else if (isStoneCell(moving)) {
                    result = stoneAgainstSlope(overlapX, overlapY, other, otherX, otherY, x, y);
                } else if (isStoneCell(other)) {
                    result = slopeAgainstStone(overlapX, overlapY, moving, x, y, otherX, otherY);
                } else {
                    result = slopeAgainstSlope(overlapX, overlapY, moving, x, y, other, otherX, otherY);
                }
            }
        }
        return result;
    }

    /**
     * A stone pairs 1 with 3 or 2 with 4 in its two nibbles.
     */
    static boolean isStoneCell(int cell) {
        if ((cell & 0xff) != 19 && (cell & 0xff) != 49 && (cell & 0xff) != 36 && (cell & 0xff) != 66) {
            return false;
        }
        return true;
    }

    /**
     * The slope direction is taken from the high nibble when it is set, otherwise the low one. It
     * must be 1 to 4 to index directionTable.
     */
    private static int stoneAgainstSlope(int overlapX, int overlapY, int slope, int slopeX, int slopeY, int stoneX, int stoneY) {
        int direction = (slope >> 4 & 0xf) != 0 ? slope >> 4 & 0xf : slope & 0xf;
        int dirX = directionTable[direction - 1 << 1];
        int dirY = directionTable[(direction - 1 << 1) + 1];
        int normalX = dirX * 182;
        int normalY = dirY * 182;
        int distance;
        // 2176 is half a cell. distance is measured from the slope's face toward the stone, and a
        // negative value means they interpenetrate.
        if ((distance = fixedMul(stoneX - dirX * 2176 - slopeX, normalX) + fixedMul(stoneY - dirY * 2176 - slopeY, normalY)) < 0) {
            int pushX = -fixedMul(normalX, -distance);
            int pushY = -fixedMul(normalY, -distance);
            int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
            // An overlap shorter than the push out of the slope gives 0x100, otherwise 0x200.
            if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                return 256;
            }
            return 512;
        }
        return 0;
    }

    private static int slopeAgainstStone(int overlapX, int overlapY, int slope, int slopeX, int slopeY, int stoneX, int stoneY) {
        int direction = (slope >> 4 & 0xf) != 0 ? slope >> 4 & 0xf : slope & 0xf;
        int dirX = directionTable[direction - 1 << 1];
        int dirY = directionTable[(direction - 1 << 1) + 1];
        int normalX = dirX * 182;
        int normalY = dirY * 182;
        int distance;
        if ((distance = fixedMul(stoneX - dirX * 2176 - slopeX, normalX) + fixedMul(stoneY - dirY * 2176 - slopeY, normalY)) < 0) {
            int pushX = -fixedMul(normalX, -distance);
            int pushY = -fixedMul(normalY, -distance);
            int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
            if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                return 256;
            }
            return 512;
        }
        return 0;
    }

    private int slopeAgainstSlope(int overlapX, int overlapY, int first, int firstX, int firstY, int second, int secondX, int secondY) {
        int firstDirection = (first >> 4 & 0xf) != 0 ? first >> 4 & 0xf : first & 0xf;
        int firstDirX = directionTable[firstDirection - 1 << 1];
        int firstDirY = directionTable[(firstDirection - 1 << 1) + 1];
        int firstNormalX = firstDirX * 182;
        int firstNormalY = firstDirY * 182;
        int secondDirection = (second >> 4 & 0xf) != 0 ? second >> 4 & 0xf : second & 0xf;
        int secondDirX = directionTable[secondDirection - 1 << 1];
        int secondDirY = directionTable[(secondDirection - 1 << 1) + 1];
        int secondNormalX = secondDirX * 182;
        int secondNormalY = secondDirY * 182;
        int toSecondX;
        int toSecondY;
        // Opposed slopes are compared centre to centre. Other pairs use a point half a cell along
        // the first slope's direction.
        if (secondDirX == -firstDirX && secondDirY == -firstDirY) {
            toSecondX = secondX - firstX;
            toSecondY = secondY - firstY;
        } else {
            toSecondX = secondX - firstDirX * 2176 - firstX;
            toSecondY = secondY - firstDirY * 2176 - firstY;
        }
        int firstDistance;
        if ((firstDistance = fixedMul(toSecondX, firstNormalX) + fixedMul(toSecondY, firstNormalY)) < 0) {
            int toFirstX;
            int toFirstY;
            if (secondDirX == -firstDirX && secondDirY == -firstDirY) {
                toFirstX = firstX - secondX;
                toFirstY = firstY - secondY;
            } else {
                toFirstX = firstX - secondDirX * 2176 - secondX;
                toFirstY = firstY - secondDirY * 2176 - secondY;
            }
            int secondDistance;
            if ((secondDistance = fixedMul(toFirstX, secondNormalX) + fixedMul(toFirstY, secondNormalY)) < 0) {
                int firstPushX = fixedMul(firstNormalX, -firstDistance);
                int firstPushY = fixedMul(firstNormalY, -firstDistance);
                int secondPushX = fixedMul(secondNormalX, -secondDistance);
                int secondPushY = fixedMul(secondNormalY, -secondDistance);
                int pushX;
                int pushY;
                // Only the squared length of the chosen push is used, so its sign has no effect.
                if (fixedMul(firstPushX, firstPushX) + fixedMul(firstPushY, firstPushY)
                        < fixedMul(secondPushX, secondPushX) + fixedMul(secondPushY, secondPushY)) {
                    pushX = -firstPushX;
                    pushY = -firstPushY;
                } else {
                    pushX = secondPushX;
                    pushY = secondPushY;
                }
                int push = fixedMul(pushX, pushX) + fixedMul(pushY, pushY);
                if (fixedMul(overlapX, overlapX) + fixedMul(overlapY, overlapY) < push) {
                    return 256;
                }
                return 512;
            }
        }
        return 0;
    }

    // Stores the empty margins and the filled extent of each of the four rotations.
    private void computeMargins(int[] shape, int offset) {
        for (int rotation = 0; rotation < 4; rotation++) {
            int top = findTopMargin(shape, offset, rotation);
            int bottom = findBottomMargin(shape, offset, rotation);
            int left = findLeftMargin(shape, offset, rotation);
            int right = findRightMargin(shape, offset, rotation);
            // Per rotation, four slots hold the left margin, bottom margin, filled width and
            // filled height. An empty grid gives negative extents, so collideCells then checks no
            // cells.
            shape[offset + (rotation << 2) + 8 + 0] = left;
            shape[offset + (rotation << 2) + 8 + 1] = bottom;
            shape[offset + (rotation << 2) + 8 + 2] = shape[offset + 7] - (left + right);
            shape[offset + (rotation << 2) + 8 + 3] = shape[offset + 7] - (top + bottom);
        }
    }

    /**
     * Despite the names, North reads slot 0 (left margin), East slot 1 (bottom margin), South slot
     * 2 (width) and West slot 3 (height).
     */
    private static int getWeightNorth(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 0];
    }

    private static int getWeightEast(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 1];
    }

    private static int getWeightSouth(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 2];
    }

    private static int getWeightWest(int[] piece, int offset, int[] shapes) {
        return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 3];
    }

    private static int findLeftMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int col;
        for (col = 0; col < size; col++) {
            for (int row = 0; row < size; row++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    return col;
                }
            }
        }
        return col;
    }

    private static int findRightMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int col;
        scan:
        for (col = size - 1; col > -1; col--) {
            for (int row = 0; row < size; row++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    break scan;
                }
            }
        }
        // Example: size 4 with column 2 as the last filled column gives 1. An empty grid gives
        // size.
        return size - col - 1;
    }

    private static int findBottomMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int row;
        scan:
        for (row = size - 1; row > -1; row--) {
            for (int col = 0; col < size; col++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    break scan;
                }
            }
        }
        return size - row - 1;
    }

    private static int findTopMargin(int[] shape, int offset, int rotation) {
        int size = shape[offset + 7];
        int base = 24 + rotation * size * size;
        int row;
        for (row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (shape[offset + base + (row * size + col)] != 0) {
                    return row;
                }
            }
        }
        return row;
    }


	private void landPiece(int[] piece, int base, int[] shapes) {
		stampPiece(piece, base, shapes);
		int baseCell = entryCell(piece, base)
				+ (getWeightWest(piece, base, shapes) - 1
						+ getWeightEast(piece, base, shapes)) * 14;
		int depth = columnToPixel(baseCell);
		if (depth > stackTop) {
			stackTop = depth;
		}
		if (liquid != null && liquid.length > 0
				&& columnToPixel(baseCell) < liquid[2] - 4352) {
			cameraShift += 17;
		}
	}

	/**
	 * Stamps the piece's current frame into boardCells, which are 14 cells per row; each cell
	 * holds up to two 4-bit layers, with colour bytes in bits 24-31 and 16-23. A nibble that finds
	 * both layers taken is dropped.
	 */
	private static void stampPiece(int[] piece, int base, int[] shapes) {
		int aliasIndex = piece[base + 8];
		int dataOffset = piece[base + 7];
		int colorBase = piece[base + 6] & 0xffff;
		int size = shapes[dataOffset + 7];
		// Frames of size*size entries follow a 24-entry header; e.g. size 4, aliasIndex 2 starts
		// at dataOffset + 24 + 32.
		int pixelBase = dataOffset + 24 + aliasIndex * (size * size);
		// Sprite row 0 lands size-1 rows past cellBase and the last row on cellBase itself; e.g.
		// size 3 puts row 0 at base + 28.
		int originIndex = entryCell(piece, base) + (size - 1) * 14;
		boolean paletteFlip = (piece[base + 0] & 8) != 0;

		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				int target = originIndex - row * 14 + col;
				int pixel = shapes[pixelBase + col + row * size];
				if (target < 0 || pixel == 0) {
					continue;
				}
				// Each board cell holds two layers: low nibble and the nibble above it
				if ((pixel & 0xf) != 0) {
					if ((boardCells[target] & 0xf) == 0) {
						boardCells[target] |= pixel & 0xf;
						boardCells[target] |= paletteFlip
								? (pixel & 0xff000000)
								: (colorBase << 24);
					} else if ((boardCells[target] & 0xf0) == 0) {
						boardCells[target] |= (pixel << 4) & 0xf0;
						boardCells[target] |= paletteFlip
								? ((pixel >> 8) & 0xff0000)
								: (colorBase << 16);
					}
				}
				if ((pixel & 0xf0) != 0) {
					if ((boardCells[target] & 0xf) == 0) {
						boardCells[target] |= (pixel >> 4) & 0xf;
						boardCells[target] |= paletteFlip
								? ((pixel << 8) & 0xff000000)
								: (colorBase << 24);
					} else if ((boardCells[target] & 0xf0) == 0) {
						boardCells[target] |= pixel & 0xf0;
						boardCells[target] |= paletteFlip
								? (pixel & 0xff0000)
								: (colorBase << 16);
					}
				}
			}
		}
		// Clears flags 1 and 8 once the frame is written.
		piece[base + 0] &= ~9;
	}

	/**
	 * Flag 0x800 leaves the scroll limit open; otherwise it is the greatest block y plus 81920,
	 * which scrollCamera subtracts again for its upper bound.
	 */
	private static void computeScrollLimit() {
		if ((flagBits[0] & 0x800) != 0) {
			flagBits[3] = 0x7fffffff;
			return;
		}
		int maxY = 0;

		for (int index = 0; index < blockList.length; index += 4) {
			if (blockList[index + 2] > maxY) {
				maxY = blockList[index + 2];
			}
		}
		flagBits[3] = maxY + 81920;
	}

	private void scrollCamera(long heldKeys) {
		int oldBase = baseY;
		boolean freezeHeight = false;

		// With flag 0x800 the lower bound follows mapTick once it has started.
		if ((flagBits[0] & 0x800) != 0 && mapTick > 0) {
			cameraMinY = mapTick - 21760;
		} else {
			cameraMinY = flagBits[5];
		}
		if (gameState != 16 && gameState != 8) {
			int targetY;
			if ((gameState & 0x20) != 0 && dialogs[currentDialog + 1] == 0) {
				targetY = dialogs[currentDialog + 2];
			} else if ((gameState & 0x48) == 0 && (flagBits[0] & 0x80) == 0) {
				focusY = 0;
				// A single walker record, 22 ints, is followed directly; otherwise the smallest y
				// among active walkers that are not type 21 is used.
				if (walkers.length != 0) {
					if (walkers.length != 22
							&& (flagBits[0] & 8) == 0) {
						focusY = flagBits[3];
						for (int index = 0; index < walkers.length; index += 22) {
							int walkerY;
							if ((walkers[index + 0] & 1) != 0
									&& walkers[index + 4] != 21
									&& (walkerY = walkers[index + 2]) < focusY) {
								focusY = walkerY;
							}
						}
					} else {
						focusY = walkers[2];
					}
				}
				int candidate = 0;
				// Scans back from the row past focusY to the first occupied or active cell;
				// leaving the board falls back to baseY.
				for (int index = cellIndexOf(focusY + 4352, 0); index >= 0; index--) {
					if (index >= boardCells.length || index < 0) {
						candidate = baseY;
						focusY = baseY;
						break;
					}
					if (boardCells[index] != 0 || isInActiveZone(index)) {
						candidate = columnToPixel(index) + 4352;
						break;
					}
				}
				int lowest = min(focusY, candidate);
				int itemLimit = candidate;
				// A tracked item further up than the lowest point holds the camera at half steps
				// instead of full ones.
				if ((currentPiece[0] & 1) != 0 && (itemLimit = currentPiece[2]) < lowest) {
					freezeHeight = true;
				}
				targetY = min(lowest, itemLimit) - 17920;
			} else {
				targetY = flagBits[4];
			}
			if (fastMode || gameState > 128) {
				if (cameraOverrideY == -1) {
					cameraOverrideY = focusY - 54272;
				}
				targetY = cameraOverrideY;
			}
			// The camera moves at most 2176 per call; e.g. baseY 0 toward 10000 gives 2176, or
			// 5000 when height is frozen.
			if (abs(targetY - baseY) < 2176) {
				baseY = targetY;
			} else if (freezeHeight) {
				baseY = (baseY + targetY) >> 1;
			} else if (targetY < baseY) {
				baseY -= 2176;
			} else {
				baseY += 2176;
			}
		} else {
			// In modes 16 and 8 the held keys scroll the camera directly.
			if ((heldKeys & 0x40004L) != 0L) {
				baseY += 2176;
			}
			if ((heldKeys & 0x80100L) != 0L) {
				baseY -= 2176;
			}
		}
		if (gameState == 16) {
			if (baseY < min(cameraMinY, -512)) {
				baseY = min(cameraMinY, -512);
			}
		} else if (baseY < cameraMinY) {
			baseY = cameraMinY;
		}
		int maxBase;
		if ((flagBits[0] & 0x800) != 0) {
			if (gameState == 16) {
				maxBase = levelCounter;
			} else {
				maxBase = baseY;
			}
		} else {
			maxBase = (flagBits != null && flagBits.length > 0 ? flagBits[3] : 0) - 81920;
		}
		if (baseY < cameraMinY) {
			baseY = cameraMinY;
		}
		// The upper clamp runs last, so it wins when cameraMinY exceeds maxBase.
		if (baseY > maxBase) {
			baseY = maxBase;
		}
		// Shifts at most one row per call.
		if ((flagBits[0] & 0x800) != 0 && baseY > levelCounter) {
			shiftTrackRows();
		}
		// The board is redrawn only when baseY crosses a 512-unit band.
		if ((baseY >> 9) != (oldBase >> 9)) {
			dirty = true;
		} else {
			dirty = false;
		}
	}

	/**
	 * Moves the board up one 14-cell row and advances both counters by one row height; the last
	 * row keeps its old contents.
	 */
	private static void shiftTrackRows() {
		levelCounter += 4352;
		mapTick += 4352;
		for (int cell = 14; cell < boardCells.length; cell++) {
			boardCells[cell - 14] = boardCells[cell];
		}
		int lowestVisible = mapTick + 21760 + 26112;
		if (liquid[2] < lowestVisible) {
			liquid[2] = lowestVisible;
		}
	}

	// A* search over the 14x20 grid; fills resultPath with cell indices of the route
	private void findPath(int startX, int startY, int targetX, int targetY,
			int[] resultPath) {
		int nodeCount = 0;
		int bestX = -1;
		int bestY = -1;
		int bestVal = 0x40000000;

		if (startX == targetX && startY == targetY) {
			return;
		}
		if (targetY > 19) {
			targetY = 19;
		}
		if (targetY < 0) {
			targetY = 0;
		}
		// Reset well before the counter could overflow; restarting at 10 keeps the zeroed grid
		// distinct from both new stamps.
		if (searchStamp > 1000000) {
			for (int x = 0; x < 14; x++) {
				for (int y = 0; y < 20; y++) {
					visitStamps[x][y] = 0;
				}
			}
			searchStamp = 10;
		}
		searchStamp += 2;
		int openStamp = searchStamp - 1;
		pathCost[startX][startY] = 0;
		int heapSize = 1;
		openHeap[1] = 1;
		nodeX[1] = startX;
		nodeY[1] = startY;
		// openHeap is a 1-based min-heap of node ids ordered by nodeScore; node ids only grow
		// during one search, so the node arrays must hold every push.
		while (heapSize != 0) {
			int cellX = nodeX[openHeap[1]];
			int cellY = nodeY[openHeap[1]];
			visitStamps[cellX][cellY] = searchStamp;
			heapSize--;
			openHeap[1] = openHeap[heapSize + 1];
			int index = 1;
			while (true) {
				int parent = index;
				if ((index << 1) + 1 <= heapSize) {
					if (nodeScore[openHeap[parent]] >= nodeScore[openHeap[parent << 1]]) {
						index = parent << 1;
					}
					if (nodeScore[openHeap[index]] >= nodeScore[openHeap[(parent << 1) + 1]]) {
						index = (parent << 1) + 1;
					}
				} else if (parent << 1 <= heapSize
						&& nodeScore[openHeap[parent]] >= nodeScore[openHeap[parent << 1]]) {
					index = parent << 1;
				}
				if (parent == index) {
					break;
				}
				int swap = openHeap[parent];
				openHeap[parent] = openHeap[index];
				openHeap[index] = swap;
			}
			for (int x = cellX - 1; x <= cellX + 1; x++) {
				for (int y = cellY - 1; y <= cellY + 1; y++) {
					// Only the four orthogonal neighbours pass; the cell itself is already closed.
					if ((y == cellY || x == cellX) && x != -1 && y != -1
							&& x != 14 && y != 20
							&& visitStamps[x][y] != searchStamp
							&& getCellCost(x, y) != 1) {
						if (visitStamps[x][y] != openStamp) {
							nodeCount++;
							int slot = heapSize + 1;
							openHeap[slot] = nodeCount;
							nodeX[nodeCount] = x;
							nodeY[nodeCount] = y;
							int cost;
							if (abs(x - cellX) == 1 && abs(y - cellY) == 1) {
								cost = 14;
							} else {
								cost = 10;
							}
							pathCost[x][y] = pathCost[cellX][cellY] + cost;
							// Vertical distance weighs 14 times horizontal, so the search closes
							// rows before columns.
							nodeHeuristic[openHeap[slot]] = 4 * abs(x - targetX)
									+ 56 * abs(y - targetY);
							nodeScore[openHeap[slot]] = pathCost[x][y]
									+ nodeHeuristic[openHeap[slot]];
							pathParentX[x][y] = cellX;
							pathParentY[x][y] = cellY;
							// Remembers the node with the smallest heuristic as the fallback goal.
							if (nodeHeuristic[openHeap[slot]] < bestVal) {
								bestVal = nodeHeuristic[openHeap[slot]];
								bestX = x;
								bestY = y;
							}
							for (; slot != 1
									&& nodeScore[openHeap[slot]] <= nodeScore[openHeap[slot >> 1]]; slot >>= 1) {
								int swap = openHeap[slot >> 1];
								openHeap[slot >> 1] = openHeap[slot];
								openHeap[slot] = swap;
							}
							heapSize++;
							visitStamps[x][y] = openStamp;
						} else {
							int cost;
							if (abs(x - cellX) == 1 && abs(y - cellY) == 1) {
								cost = 14;
							} else {
								cost = 10;
							}
							int newCost = pathCost[cellX][cellY] + cost;
							if (newCost < pathCost[x][y]) {
								pathParentX[x][y] = cellX;
								pathParentY[x][y] = cellY;
								pathCost[x][y] = newCost;
								for (int entry = 1; entry <= heapSize; entry++) {
									if (nodeX[openHeap[entry]] == x
											&& nodeY[openHeap[entry]] == y) {
										nodeScore[openHeap[entry]] = pathCost[x][y]
												+ nodeHeuristic[openHeap[entry]];
										for (int up = entry; up != 1
												&& nodeScore[openHeap[up]] < nodeScore[openHeap[up >> 1]]; up >>= 1) {
											int swap = openHeap[up >> 1];
											openHeap[up >> 1] = openHeap[up];
											openHeap[up] = swap;
										}
										break;
									}
								}
							}
						}
					}
				}
			}
			// Stops as soon as the target is opened, not when it is closed.
			if (visitStamps[targetX][targetY] == openStamp) {
				break;
			}
		}
		// Target unreachable: head for the closest cell found instead
		if (heapSize == 0) {
			targetX = bestX;
			targetY = bestY;
		}
		// The first walk counts edges back to the start so the path can be written front to back
		// into slots 0..steps; later slots become -1.
		int steps = -1;
		if (targetX != -1 && targetY != -1) {
			int x = targetX;
			int y = targetY;
			do {
				int parentX = pathParentX[x][y];
				y = pathParentY[x][y];
				x = parentX;
				steps++;
			} while (x != startX || y != startY);
			for (int far = resultPath.length - 1; far > steps; far--) {
				resultPath[far] = -1;
			}
			x = targetX;
			y = targetY;
			int parentX;
			do {
				// Converts the window row back to a board index; e.g. pathRowOffset 5, x 3, y 10
				// gives 213.
				int cell = x + (y + pathRowOffset) * 14;
				resultPath[steps--] = cell;
				parentX = pathParentX[x][y];
				y = pathParentY[x][y];
				x = parentX;
			} while (parentX != startX || y != startY);
			if (heapSize == 0) {
				// On a fallback path, keeps entries only up to the one with the greatest decodeX
				// beyond the start's; if none qualifies, place stays -1 and the whole path is
				// cleared.
				int lowestX = columnToPixel(startX + (startY + pathRowOffset) * 14);
				int place = -1;
				for (int entry = 0; entry < resultPath.length; entry++) {
					int coordX;
					if (resultPath[entry] != -1
							&& (coordX = columnToPixel(resultPath[entry])) > lowestX) {
						lowestX = coordX;
						place = entry;
					}
				}
				for (int entry = place + 1; entry < resultPath.length; entry++) {
					resultPath[entry] = -1;
				}
				return;
			}
		} else {
			for (int far = resultPath.length - 1; far > -1; far--) {
				resultPath[far] = -1;
			}
		}
	}

	/**
	 * Picks a target block for the walker at walkerOffset and plans a route in a 20-row window
	 * placed so the start sits on row 10.
	 */
	public final void steerToward(int walkerOffset, boolean raiseStart) {
		int startX = cellRow(walkers[walkerOffset + 1]);
		int startY = cellColumn(walkers[walkerOffset + 2]);
		int targetX = startX;
		int targetY = startY;
		if (blockList == null || blockList.length == 0
				|| (flagBits[0] & 0x2800) != 0) {
			// Without usable blocks, or under flags 0x2800, the walker heads nine rows further
			// along.
			targetY = startY + 9;
		} else {
			int closestIndex = -1;
			int closestDistance = Integer.MAX_VALUE;
			int fallbackIndex = -1;
			for (int index = 0; index < blockList.length; index += 4) {
				if ((blockList[index + 0] & 1) == 0) {
					continue;
				}
				int cellIndex = cellIndexOf(blockList[index + 2],
						blockList[index + 1]);
				// Travel is the signed sum of both differences; the closest block wins, preferring
				// one whose cell is walkable.
				int travel = (blockList[index + 1] - walkers[walkerOffset + 1])
						+ (blockList[index + 2] - walkers[walkerOffset + 2]);
				if (travel < closestDistance) {
					closestDistance = travel;
					fallbackIndex = index;
					if (isWalkable(cellIndex)) {
						closestIndex = index;
					}
				}
			}
			if (closestIndex == -1) {
				closestIndex = fallbackIndex;
			}
			if (closestIndex == -1) {
				targetY = startY + 9;
			} else {
			targetX = cellRow(blockList[closestIndex + 1]);
			targetY = cellColumn(blockList[closestIndex + 2]);
			// Records the chosen block's offset in the walker record.
			walkers[walkerOffset + 14] = closestIndex;
			}
		}
		int pathIndex = walkerOffset / 22;
		if (raiseStart) {
			startY++;
		}
		// raiseStart shifts the window one row, which also moves the target one row closer within
		// it.
		pathRowOffset = startY - 10;
		findPath(startX, 10, targetX, 10 + (targetY - startY),
				routes[pathIndex]);
	}

	private int getCellCost(int x, int y) {
		return isWalkable(x + (y + pathRowOffset) * 14) ? 0 : 1;
	}

	/**
	 * A cell is walkable only if it and its left neighbour are stone and not walls, so the first
	 * row and the first column are excluded.
	 */
	private boolean isWalkable(int index) {
		if (index < 14) {
			return false;
		}
		if (liquid.length > 0
				&& columnToPixel(index) + 4352 < liquid[2]) {
			return false;
		}
		if (GameDirector.isWall(index) || GameDirector.isWall(index - 1)) {
			return false;
		}
		if (index % 14 == 0) {
			return false;
		}
		return isStoneCell(boardCells[index])
				&& isStoneCell(boardCells[index - 1]);
	}

	/**
	 * Launches the entity at 300-329 degrees with direction -1 when x is at least 30464, otherwise
	 * at 30-59 degrees, storing its current y in slot 16.
	 */
	public static int knockAway(int[] entity, int offset) {
		int angle;
		int direction;
		if (entity[offset + 1] >= 30464) {
			angle = GameData.random(30) + 300;
			direction = -1;
		} else {
			angle = GameData.random(30) + 30;
			direction = 1;
		}
		int velocityX = (sine(angle) << 7) + sine(angle) * (GameData.random(32) + 1);
		int velocityY = (cosine(angle) << 8) + cosine(angle) * (GameData.random(64) + 1);
		entity[offset + 18] = velocityX >> 8;
		entity[offset + 19] = velocityY >> 8;
		entity[offset + 17] = -64;
		entity[offset + 16] = entity[offset + 2];
		entity[offset + 0] |= 0x400;
		GameDirector.setAnimation(entity, offset, 15);
		return direction;
	}

	private static boolean isSpecialStage() {
		if ((flagBits[0] & 0x4000) != 0) {
			return true;
		}
		return false;
	}

	// Awards points scaled by the number of active walkers and spawns a floating score
	public static void addScorePopup(int points, int x, int y) {
		if (points == 0) {
			return;
		}
		int activeCount = 0;
		for (int index = 0; index < walkers.length; index += 22) {
			if ((walkers[index + 0] & 1) != 0) {
				activeCount++;
			}
		}
		int value = points * (10 * activeCount);
		int slot;
		for (slot = 0; slot < 16 && scorePopups[(slot << 3) + 1] != 0; slot++) {}
		// When all 16 slots are busy no popup shows, but the score is still added.
		if (slot != 16) {
			scorePopups[(slot << 3) + 1] = 16;
			scorePopups[(slot << 3) + 0] = value;
			scorePopups[(slot << 3) + 2] = x << 16;
			scorePopups[(slot << 3) + 3] = y << 16;
			int angle = GameData.random(180) + 90;
			int velocityX = (sine(angle) << 6) + sine(angle) * GameData.random(32);
			int velocityY = (cosine(angle) << 7) + cosine(angle) * GameData.random(64);
			scorePopups[(slot << 3) + 6] = velocityX;
			scorePopups[(slot << 3) + 7] = velocityY;
			scorePopups[(slot << 3) + 5] = 32768;
		}
		flagBits[10] += value;
	}

	private static void drawScorePopups(Graphics graphics) {
		for (int slot = 0; slot < 16; slot++) {
			if (scorePopups[(slot << 3) + 1] != 0) {
				int x = scorePopups[(slot << 3) + 2] >> 16;
				int y = scorePopups[(slot << 3) + 3] >> 16;
				String text = new StringBuffer().append(scorePopups[(slot << 3) + 0]).append("").toString();
				for (int pos = 0; pos < text.length(); pos++) {
					int digit = text.charAt(pos) - 48;
					// sprites[3] is a strip of 9-pixel digits; clipping to one glyph and shifting
					// the strip by digit * 9 draws that digit. Anchor 20 is TOP | LEFT.
					graphics.setClip(x, y, 9, 10);
					graphics.drawImage(sprites[3], x - digit * 9, y, 20);
					x += 9;
				}
			}
		}
	}

	private static void updateScorePopups() {
		for (int slot = 0; slot < 16; slot++) {
			if (scorePopups[(slot << 3) + 1] != 0) {
				scorePopups[(slot << 3) + 1]--;
				scorePopups[(slot << 3) + 2] += scorePopups[(slot << 3) + 6];
				scorePopups[(slot << 3) + 3] += scorePopups[(slot << 3) + 7];
				scorePopups[(slot << 3) + 6] += scorePopups[(slot << 3) + 4];
				scorePopups[(slot << 3) + 7] += scorePopups[(slot << 3) + 5];
			}
		}
	}

	/**
	 * Closes every open dialog first, clearing flag 2 on its linked object; slot 5 packs the table
	 * index in its high 16 bits and the entry offset in its low word.
	 */
	public final void startDialog(int dialog) {
		for (int index = 0; index < dialogs.length; index += 7) {
			if ((dialogs[index + 0] & 1) != 0) {
				dialogs[index + 0] &= ~0xfd;
				if (dialogs[index + 5] != 0) {
					cellGrid[dialogs[index + 5] >> 16 & 0xffff][sumChunk(dialogs[index + 5]) + 0] &= ~2;
				}
			}
		}
		// Dialogs with flag 0x1000000 fall back to mode 128 when not allowed.
		if ((dialogs[dialog + 0] & 0x1000000) != 0 && !isDialogAllowed()) {
			gameState = 128;
			subState = 0;
			currentDialog = -1;
			return;
		}
		currentDialog = dialog;
		layoutDialogText();
		resetScroll(0);
		dialogs[dialog + 0] |= 5;
		dirty = true;
		dialogTimer = 0;
		resetTimer(6553);
		setState(32, 0);
	}

	private void layoutDialogText() {
		String text = lookupText(dialogs[currentDialog + 3]);
		if ((dialogs[currentDialog + 0] & 0x20000000) != 0) {
			// Fit-to-text dialogs are capped at 238 wide, 4 of which are padding.
			dialogWidth = min(measureString(text) + 4, 238);
		} else {
			dialogWidth = 238;
		}
		layoutText(0, text, dialogWidth - 4);
		int lineHeight = getFontHeight();
		if ((dialogs[currentDialog + 0] & 0x20000000) != 0) {
			dialogHeight = lineHeight * getLineCount(0) + 6;
			return;
		}
		dialogHeight = lineHeight * 5 + 6;
	}

	/**
	 * Dialog flags step 4, then 8 (only when bits 0x7c00 ask for an opening transition), then 0x20
	 * shown, then 0x10 closing, then 0x40 finished, ending with 0x80.
	 */
	private void updateDialogs(long elapsed, long heldKeys, long newKeys) {
		if ((gameState & 0x20) == 0) {
			return;
		}
		for (int index = 0; index < dialogs.length; index += 7) {
			if ((dialogs[index + 0] & 1) != 0) {
				switch (subState) {
					case 1:
						if (stateTime > 5000L) {
							setState(32, 2);
							break;
						}
						if ((newKeys & 0x100020L) != 0L) {
							dialogs[index + 0] &= ~0x20;
							dialogs[index + 0] |= 0x10;
							resetTimer(6553);
							subState = 0;
						}
						break;
					default:
						if ((dialogs[index + 0] & 4) != 0) {
							// Waits until the camera has stopped moving before showing the dialog.
							if (!dirty) {
								dialogs[index + 0] &= ~4;
								if ((dialogs[index + 0] & 0x7c00) != 0) {
									dialogs[index + 0] |= 8;
									break;
								}
								dialogs[index + 0] |= 0x20;
							}
							break;
						}
						if ((dialogs[index + 0] & 8) != 0) {
							if (advanceTimer(elapsed)) {
								dialogs[index + 0] &= ~8;
								dialogs[index + 0] |= 0x20;
								if (dialogs[index + 5] != 0) {
									cellGrid[dialogs[index + 5] >> 16 & 0xffff][sumChunk(dialogs[index + 5]) + 0] |= 2;
								}
							}
							break;
						}
						if ((dialogs[index + 0] & 0x20) != 0) {
							if ((heldKeys & 0x80100L) != 0L) {
								scrollDown(0);
								stateTime = 0L;
							}
							if ((heldKeys & 0x40004L) != 0L) {
								scrollUp(0);
								stateTime = 0L;
							}
							dialogTimer = (int) (dialogTimer + elapsed);
							// Dialogs with flags 0x90000000 also close on their own after 800 ms;
							// others wait for the confirm key.
							if ((newKeys & 0x100020L) == 0L
									&& ((dialogs[index + 0] & 0x90000000) == 0 || dialogTimer <= 800)) {
								if (stateTime > 10000L) {
									setState(32, 1);
								}
								break;
							}
							dialogs[index + 0] &= ~0x20;
							dialogs[index + 0] |= 0x10;
							resetTimer(6553);
							break;
						}
						if ((dialogs[index + 0] & 0x10) != 0) {
							if (advanceTimer(elapsed)) {
								dialogs[index + 0] &= ~0x10;
								dialogs[index + 0] |= 0x40;
								// Chain straight into the follow-up dialog, if any
								if (dialogs[index + 4] != 0) {
									dialogs[index + 0] &= ~0x40;
									dialogs[index + 0] &= ~1;
									dialogs[index + 0] |= 0x80;
									if (dialogs[index + 5] != 0) {
										cellGrid[dialogs[index + 5] >> 16 & 0xffff][sumChunk(dialogs[index + 5]) + 0] &= ~2;
									}
									startDialog(sumChunk(dialogs[index + 4]));
								}
							}
							break;
						}
						if ((dialogs[index + 0] & 0x40) != 0 && !dirty) {
							dialogs[index + 0] &= ~0x40;
							dialogs[index + 0] &= ~1;
							dialogs[index + 0] |= 0x80;
							if (dialogs[index + 5] != 0) {
								cellGrid[dialogs[index + 5] >> 16 & 0xffff][sumChunk(dialogs[index + 5]) + 0] &= ~2;
							}
							currentDialog = -1;
							gameState = 128;
							subState = 0;
						}
						break;
				}
			}
		}
	}


    // Evalúa las condiciones de cada bloque del script y, si se cumplen, ejecuta sus acciones
    private void applyScript() {
        if (scriptData.length == 0)
            return;
        int chunkBase = 0;
        int chunkId = 917504;

        do {
            boolean conditionMet = false;
            int capacity = 0;
            int count = 0;
            
            if ((scriptData[chunkBase + 0] & 1) != 0) {
                capacity = scriptData[chunkBase + 1];
                int index = 3;
                
                while (index < 3 + capacity) {
                    int op = scriptData[chunkBase + index];
                    
                    // A word with either low bit set is a logical operator and takes one word.
                    // Anything else is a five-word condition: op, cellRef, offset, value0, value1.
                    if ((op & 3) != 0) {
                        // Operators get the sign bit so the evaluator can tell them apart from the
                        // 0/1 condition results stored beside them.
                        scriptTokens[count++] = op | -2147483648;
                        ++index;
                    } else {
                        boolean ok;
                        int indicesInChunk = scriptData[chunkBase + index + 1];
                        int idx = sumChunk(indicesInChunk);
                        int chunkOffsetCondition;
                        switch (op & 2044) {
                            case 4:
                                int expect = scriptData[chunkBase + index + 3];
                                chunkOffsetCondition = scriptData[chunkBase + index + 4];
                                // Masked test: the cell at the base index, ANDed with the mask in
                                // word 4, must equal word 3 exactly. Word 2 is not used here.
                                ok = (cellGrid[indicesInChunk >> 16 & 0xffff][idx + 0] & chunkOffsetCondition) == expect;
                                break;
                            default:
                                int chunkOffset = scriptData[chunkBase + index + 2];
                                scriptOperands[0] = scriptData[chunkBase + index + 3];
                                scriptOperands[1] = scriptData[chunkBase + index + 4];
                                // Bit 4096 passes value0 through scaleFrame and bit 8192 passes
                                // both values through applyScale17. Actions use the same bits, so
                                // the two paths must stay identical.
                                if ((op & 4096) != 0)
                                    scaleFrame(scriptOperands, 0);

                                if ((op & 8192) != 0) {
                                    applyScale17(scriptOperands, 0);
                                    applyScale17(scriptOperands, 1);
                                }
                                ok = evalCondition(op, cellGrid[indicesInChunk >> 16 & 0xffff][idx + chunkOffset], scriptOperands[0]);
                                // Bit 16384 also compares the next cell against value1, and both
                                // tests must hold.
                                if ((op & 16384) != 0)
                                    ok = ok & evalCondition(op, cellGrid[indicesInChunk >> 16 & 0xffff][idx + chunkOffset + 1], scriptOperands[1]);
                                break;
                        } scriptTokens[count++] = ok ? 1 : 0;
                        int n3 = 5;
                        index += n3;
                    }
                }
                
                int stackOps = count;
                int[] tokens = scriptTokens;
                int[] folded = foldedTokens;
                
                // With one result, that result decides. With three, a trailing operator word equal
                // to 0x80000002 gives OR and anything else gives AND.
                if (stackOps == 1) {
                    conditionMet = tokens[0] == 1;
                } else if (stackOps == 3) {
                    if (tokens[2] == -2147483646) {
                        conditionMet = (tokens[0] | tokens[1]) == 1;
                    } else {
                        conditionMet = (tokens[0] & tokens[1]) == 1;
                    }

                } else {
                    // General case: the tokens are read as postfix. Each pass folds every
                    // value-value-operator triple into one value in the other buffer and copies
                    // other tokens across. The buffers then swap until one value remains.
                    while (stackOps != 0) {
                        if (stackOps == 1) {
                            conditionMet = tokens[0] == 1;
                            stackOps = 0;
                        } else {
                            int readPos = 0;
                            int writePos = 0;
                            
                            while (readPos < stackOps) {
                                int product;
                                int left = tokens[readPos + 0];
                                int right = tokens[readPos + 0 + 1];
                                int operator = tokens[readPos + 0 + 2];
                                
                                if ((left & -2147483648) == 0 && (right & -2147483648) == 0 && (operator & -2147483648) == -2147483648) {
                                    product = 0;
                                    // Only an operator whose value without the sign bit is exactly
                                    // 1 (AND) or 2 (OR) combines. Any other operator yields 0.
                                    switch (operator & 2147483647) {
                                        case 1:
                                            product = left & right;
                                            break;
                                        case 2:
                                            product = left | right;
                                            break;
                                    }
                                    
                                    folded[writePos++] = product;
                                    readPos += 3;
                                } else {
                                    folded[writePos++] = tokens[readPos++];
                                }
                            }
                            
                            stackOps = writePos;
                            int[] spare = tokens;
                            tokens = folded;
                            folded = spare;
                        }
                    }
                }
                if (conditionMet) {
                    
                    // The enabled bit is cleared before the actions run, so a one-shot chunk fires
                    // once even if an action changes the cells it tests.
                    if ((scriptData[chunkBase + 0] & 2) != 0)
                        scriptData[chunkBase + 0] &= -2;
                    
                    // Actions start right after the condition words and are five words each: type,
                    // cellRef, offset, value0, value1.
                    int k = chunkBase + 3 + scriptData[chunkBase + 1];
                    
                    for (int end = k + scriptData[chunkBase + 2]; k < end; k += 5) {
                        
                        int actionType = scriptData[k + 0];
                        int cellRef = scriptData[k + 1];
                        int actionOffset = scriptData[k + 2];
                        scriptOperands[0] = scriptData[k + 3];
                        scriptOperands[1] = scriptData[k + 4];
                        
                        int actionIdx = sumChunk(cellRef);
                        
                        switch (actionType & 2044) {
                            case 256: {
                                if ((actionType & 4096) != 0) {
                                    scaleFrame(scriptOperands, 0);
                                }

                                if ((actionType & 8192) != 0) {
                                    applyScale17(scriptOperands, 0);
                                    applyScale17(scriptOperands, 1);
                                }

                                // Row is cellRef's high 16 bits. Column is sumChunk(cellRef) plus
                                // the offset.
                                cellGrid[cellRef >> 16 & 0xffff][actionIdx + actionOffset] = scriptOperands[0];

                                if ((actionType & 16384) != 0) {
                                    cellGrid[cellRef >> 16 & 0xffff][actionIdx + actionOffset + 1] = scriptOperands[1];
                                }
                                break;
                            }
                            case 512: {
                                // Type 512 first clears the value1 bits at the base cell, then
                                // sets the value0 bits. Reversing the order would wipe bits that
                                // were just set.
                                cellGrid[cellRef >> 16 & 0xffff][actionIdx + 0] &= ~scriptOperands[1];
                                cellGrid[cellRef >> 16 & 0xffff][actionIdx + 0] |= scriptOperands[0];
                                break;
                            }
                            case 1024: {
                                startDialog(actionIdx);
                                break;
                            }
                        }
                    }
                }

            }
            
            // The id passed to chunkLength advances once per chunk, disabled ones included, so it
            // stays in step with chunkBase. Skipping this for any chunk would misalign every later
            // chunk.
            int currentId = chunkId;
            chunkId = currentId + 1;
            chunkBase += chunkLength(currentId, scriptData, chunkBase);
        } while (chunkBase < scriptData.length);
    }

    /**
     * The comparator is chosen by the op bits masked with 0x7fc: 8 is ==, 16 is >, 32 is <, 64 is
     * >=, 128 is <=. Any other value fails.
     */
    private static boolean evalCondition(int op, int lhs, int rhs) {
        boolean ok = false;
        switch (op & 0x7fc) {
        case 8:
            ok = lhs == rhs;
            break;
        case 16:
            ok = lhs > rhs;
            break;
        case 32:
            ok = lhs < rhs;
            break;
        case 64:
            ok = lhs >= rhs;
            break;
        case 128:
            ok = lhs <= rhs;
            break;
        }
        return ok;
    }

    
    private static void initParticles() {
        // 16 particles of 8 ints each. [0] is the alive bit 31, lifetime in bits 8-15 and frame in
        // bits 0-7. [1] is ARGB color. [2],[3] are acceleration, [4],[5] velocity and [6],[7]
        // position, all 16.16 fixed point.
        particles = new int[0x80];
    }
    /**
     * burstActive tells that a burst is running, and burstX/burstY give its origin.
     * A new burst is refused while one is still alive.
     */
    private static boolean startParticles(int x, int y, int colorA, int colorB) {
        if (burstActive) {
            return false;
        } else {
            burstActive = true;
            burstX = x;
            burstY = y;

            for(int i = 0; i < 128; i += 8) {
            	particles[i + 6] = 0;
            	particles[i + 7] = 0;
                int angle = GameData.random(180) + 90;
                particles[i + 4] = (sine(angle) << 6) + sine(angle) * GameData.random(32);
                particles[i + 5] = (cosine(angle) << 7) + cosine(angle) * GameData.random(64);
                particles[i + 2] = 0;
                // A constant 0.5 pixel per tick downward acceleration in 16.16.
                particles[i + 3] = 32768;
                // i >> 3 is the particle number, so odd particles take colorA and even ones
                // colorB.
                particles[i + 1] = (i >> 3 & 1) == 1 ? colorA : colorB;
                // + binds before << and & before |, so this is the alive bit plus a lifetime of 10
                // + randomInt(5) in bits 8-15, with the frame starting at 0.
                particles[i + 0] = 0x80000000 | 10 + GameData.random(5) << 8 & 0xff00;
            }

            return true;
        }
    }
    
    private static void updateParticles() {
        if (burstActive) {
            // The flag is cleared and set again only if some particle is still alive, so it turns
            // off by itself after the last one expires.
            burstActive = false;

            for(int i = 0; i < 0x80; i += 8) {
                if ((particles[i + 0] & -2147483648) != 0) {
                    burstActive = true;
                    particles[i + 6] += particles[i + 4];
                    particles[i + 7] += particles[i + 5];
                    particles[i + 4] += particles[i + 2];
                    particles[i + 5] += particles[i + 3];
                    byte frame = (byte)(particles[i + 0] & 255);
                    byte lifetime = (byte)((particles[i + 0] & 0xff00) >> 8);
                    ++frame;
                    // A particle lives until its frame passes its lifetime. With lifetime 10 it
                    // fades on frames 7 to 10 and dies on frame 11.
                    if (frame > lifetime) {
                        particles[i + 0] &= 2147483647;
                    } else {
                        if (frame >= lifetime - 3) {
                            int alpha = (particles[i + 1] & -16777216) >> 24;
                            alpha >>= 1;
                            particles[i + 1] &= 16777215;
                            particles[i + 1] |= alpha << 24;
                        }

                        particles[i + 0] &= -256;
                        particles[i + 0] |= frame;
                    }
                }
            }
        }

    }

    private static void drawParticles(Graphics g) {
    	if (burstActive) {
    		g.setClip(0, 0, 240, 320);
    		for(int i = 0; i < 128; i += 8) {
    			if ((particles[i + 0] & -2147483648) != 0) {
    				g.setColor(particles[i + 1]);
    				// Positions are 16.16, so >> 16 gives whole pixels relative to the origin.
    				g.drawRect(burstX + (particles[i + 6] >> 16), burstY + (particles[i + 7] >> 16), 1, 1);
    			}
    		}
    	}
    }

    /**
     * Sprite layout from base: +3 frame width, +4 frame height, +5 rows, +6 columns, +7 current
     * frame, +8/+9 anchor offset, +10 image index.
     */
    private static void initSprite(int[] sprite, int base, int imageIndex, int rows, int columns, int offsetX, int offsetY) {
        Image image = sprites[imageIndex];
        sprite[base + 3] = image.getWidth() / columns;
        sprite[base + 4] = image.getHeight() / rows;
        sprite[base + 5] = rows;
        sprite[base + 6] = columns;
        sprite[base + 7] = 0;
        sprite[base + 8] = offsetX;
        sprite[base + 9] = offsetY;
        sprite[base + 10] = imageIndex;
    }

    private void drawSprite(Graphics graphics, int[] sprite, int base, int x, int y) {
        this.drawSprite(graphics, sprite, base, x, y, sprite[base + 7]);
    }

    /**
     * Subtracting the anchor gives the top-left corner. The sprite counts as visible unless it
     * lies wholly outside the 240x320 screen.
     */
    private static boolean isSpriteVisible(int[] sprite, int base, int x, int y) {
        x -= sprite[base + 8];
        y -= sprite[base + 9];
        if (y < -sprite[base + 4]) {
            return false;
        } else if (y > 320) {
            return false;
        } else if (x < -sprite[base + 3]) {
            return false;
        } else {
            return x <= 240;
        }
    }

    private static int getSpriteHeight(int[] sprite, int base) {
        return sprite[base + 4];
    }

    private static void advanceFrame(int[] sprite, int base) {
        // Frames wrap at rows*columns. The frame must already be below that count or it never
        // wraps.
        int frameCount = sprite[base + 5] * sprite[base + 6];
        ++sprite[base + 7];
        if (sprite[base + 7] == frameCount) {
            sprite[base + 7] = 0;
        }

    }

    private static int nextFrame(int[] sprite, int base, int frame) {
        int frameCount = sprite[base + 5] * sprite[base + 6];
        ++frame;
        if (frame == frameCount) {
            frame = 0;
        }

        return frame;
    }

    /**
     * Writes into the shared charSet and returns the length. Hours appear only when nonzero: 3725
     * gives "01:02:05" (8 chars) and 125 gives "02:05" (5).
     */
    private static int formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        int length = 0;
        if (hours > 0) {
            if (hours < 10) {
                charSet[length++] = '0';
                charSet[length++] = (char)(48 + hours);
            } else {
                charSet[length++] = (char)(48 + hours / 10);
                charSet[length++] = (char)(48 + hours % 10);
            }

            charSet[length++] = ':';
        }

        if (minutes < 10) {
            charSet[length++] = '0';
            charSet[length++] = (char)(48 + minutes);
        } else {
            charSet[length++] = (char)(48 + minutes / 10);
            charSet[length++] = (char)(48 + minutes % 10);
        }

        charSet[length++] = ':';
        if (seconds < 10) {
            charSet[length++] = '0';
            charSet[length++] = (char)(48 + seconds);
        } else {
            charSet[length++] = (char)(48 + seconds / 10);
            charSet[length++] = (char)(48 + seconds % 10);
        }

        return length;
    }

 // Seno en punto fijo (escala 1024) mediante serie de Taylor
 private static int sine(int angle) {
	        // The angle is folded into -180..180 first so the truncated series stays accurate.
	        while(angle > 180) {
	            angle -= 360;
	        }

	        while(angle < -180) {
	            angle += 360;
	        }

	        // Degrees to radians scaled by 1024: 143/8 is about 17.875, close to 1024*pi/180. For
	        // example, 90 gives 12870 >> 3 = 1608, about 1.5708*1024.
	        angle *= 143;
	        angle >>= 3;
	        int term = angle;
	        int sum = 0;
	        int sign = 1;

	        // Each pass turns term into the next power over its factorial (x, x^2/2, x^3/6, ...)
	        // and rescales by 1024. Odd n adds the odd terms with alternating sign.
	        for(int n = 1; n < 10; ++n) {
	            if ((n & 1) == 1) {
	                sum += term * sign;
	                sign = -sign;
	            }

	            term *= angle;
	            term /= n + 1;
	            term >>= 10;
	        }

	        return sum;
	    }

	    // Coseno en punto fijo (escala 1024) mediante serie de Taylor
	    private static int cosine(int angle) {
	        while(angle > 180) {
	            angle -= 360;
	        }

	        while(angle < -180) {
	            angle += 360;
	        }

	        angle *= 143;
	        angle >>= 3;
	        int term = angle;
	        int sum = 1024;
	        int sign = 1;

	        // Starts from 1.0 (1024). Even n adds x^2/2, x^4/24, ... with alternating sign.
	        for(int n = 1; n < 10; ++n) {
	            if ((n & 1) == 1) {
	                sign = -sign;
	            } else {
	                sum += term * sign;
	            }

	            term *= angle;
	            term /= n + 1;
	            term >>= 10;
	        }

	        return sum;
	    }

    /**
     * 8.8 fixed point: 384 (1.5) times 512 (2.0) gives 768 (3.0). The product must fit in an int
     * before the shift.
     */
    private static int fixedMul(int a, int b) {
        return a * b >> 8;
    }

    private void processBlock(byte[] data, int offset, int length) {
    int[] words = bytesToInts(data, offset, length);

    int consumed;
    // Each word is a command. executeCommand returns how many argument words it used, so pos skips
    // the command plus its arguments.
    for(int pos = 0; pos < words.length; pos += consumed + 1) {
        consumed = appendChunk(words[pos], words, pos + 1);
    }

    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258. length must be a multiple of 4, or the last step
     * writes past the array.
     */
    private static int[] bytesToInts(byte[] data, int offset, int length) {
        int[] words = new int[length >> 2];

    for(int pos = 0; pos < length; pos += 4) {
        words[pos >> 2] = ((data[offset + pos] & 255) << 24) + ((data[offset + pos + 1] & 255) << 16) + ((data[offset + pos + 2] & 255) << 8) + (data[offset + pos + 3] & 255);
    }

    return words;
}
     
    private static DataInputStream openResource(int id) {
    	return GameData.openStream(id);
    }

    public static byte[] readResource(int id) {
    	return GameData.readBytes(id);
    }

    private Image loadImage(int id) {
        byte[] bytes = readResource(id);
        return Image.createImage(bytes, 0, bytes.length);
    }

    private static Image createFilledImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
    
    /**
     * bestRecords holds two ints per level: best lives and best time in seconds. recordInitials holds
     * six bytes per level, three taken from livesInitials and three from timeInitials.
     */
    private void updateProgress(boolean success) {
        prepareRecords();
        int currentBestLives = bestRecords[currentLevel << 1];
        int currentBestTime = bestRecords[(currentLevel << 1) + 1];
        int offset = currentLevel * 6;
        slotMask = 0;

        if (success) {
            if (lives > currentBestLives) {
            	bestRecords[currentLevel << 1] = lives;
                // slotMask bit 1 marks a lives record and bit 2 a time record. Either one selects
                // message 8 instead of 28.
                slotMask |= 1; // Flag para nuevo record de vida
                
                if (livesInitials[0] != -1) {
                    recordInitials[offset + 0] = livesInitials[0];
                    recordInitials[offset + 1] = livesInitials[1];
                    recordInitials[offset + 2] = livesInitials[2];
                }
            }

            int timeSeconds = (int)elapsedMillis / 1000;
            // En los niveles 51-55 un tiempo mayor es mejor
            boolean isBonusPhase = currentLevel >= 51 && currentLevel <= 55;
            
            // A stored time of 0 means no record yet. Ties never count as a record.
            if (currentBestTime == 0 || 
               (isBonusPhase && timeSeconds > currentBestTime) || 
               (!isBonusPhase && timeSeconds < currentBestTime)) {
                
            	bestRecords[(currentLevel << 1) + 1] = timeSeconds;
                slotMask |= 2; // Flag para nuevo record de tiempo
                
                if (timeInitials[0] != -1) {
                    recordInitials[offset + 3] = timeInitials[0];
                    recordInitials[offset + 4] = timeInitials[1];
                    recordInitials[offset + 5] = timeInitials[2];
                }
            }
            
            int nextLevel = wrapIndex(currentLevel, 1, 56);
            
            if (isCellLocked(nextLevel)) {
            	setUnlocked(nextLevel);
                // High 16 bits hold the unlocked level and the low 16 bits hold 20. The low part
                // is what state 5 tests.
                dwellCounter = nextLevel << 16 | 20;
                
                if (nextLevel % 10 == 0) {
                	// Reaching level 10 also unlocks 54, level 20 unlocks 53, and so on.
                	setUnlocked(55 - nextLevel / 10);
                }
            }
        }
        
        resetStack();
        
        if (slotMask != 0) {
            enterScreen(8);
        } else {
            enterScreen(28);
        }
    }

    private String getText() {
        int textId = 1103 + currentLevel;
        return lookupText(textId);
    }

    private String getLevelLabel() {
        String template = lookupText(1055);
        // Shown 1-based: level 0 reads "1".
        String number = "" + (currentLevel + 1);
        return replaceToken(template, "%N", number);
    }

    private boolean hasSavedData() {
        return profile.recordLength(5) != 0;
    }

    private void saveSetting(int language) {
    	profile.setLanguage(languageCodes[language]);
        byte[] data = new byte[1];
        data[0] = (byte)language;
        profile.writeRecord(2, data, false);
    }

    private int readSettingByte() {
        byte[] data = profile.readRecord(2);
        // -1 means the setting was never saved.
        return data == null ? -1 : data[0];
    }

    private void bindScreen(GameData data) throws IOException {
    	bindController(data);
    }

    private static void loadHudImages() throws IOException {
    	images[4] = GameData.readImage(173);
    	images[5] = GameData.readImage(174);
    	images[9] = GameData.readImage(176);
    	images[10] = GameData.readImage(175);
    	images[11] = GameData.readImage(177);
    	images[31] = GameData.readImage(178);
    	images[32] = GameData.readImage(179);
    }

    private void loadGameImages() throws IOException {
    	images[7] = GameData.readImage(180);
    	images[8] = GameData.readImage(181);
    	++frameCounter;
    	images[12] = GameData.readImage(184);
    	images[13] = GameData.readImage(183);
    	++frameCounter;
    	hudImages[7] = this.loadImage(182);
    	images[14] = GameData.readImage(185);
    	++frameCounter;
    	images[15] = GameData.readImage(186);
    	++frameCounter;
    	images[16] = GameData.readImage(187);
    	++frameCounter;
    	images[17] = GameData.readImage(188);
    	++frameCounter;
    	images[18] = GameData.readImage(189);
    	++frameCounter;
    	images[19] = GameData.readImage(190);
    	++frameCounter;
    	images[20] = GameData.readImage(191);
    	++frameCounter;

        for(int i = 0; i < 5; ++i) {
        	images[33 + i] = createFilledImage(56, 56, 0);
        	++frameCounter;
        }

        this.loadImages();
        ++frameCounter;
        symbolOffsets = GameData.loadInts(208);
        symbolBytes = GameData.readBytes(207);
        ++frameCounter;
    }

    private void changeState(int state) throws IOException {
        switch(state) {
        case -1:
            frameCounter = 0;
            profile.open();
            saveRecordName = "RSGAME";
            frameCounter += 0;
            initGame();
            frameCounter += 0;
            loadRecord();
            this.loadFont(220);
            frameCounter += 0;
            loadHudImages();
            setScrollImages(images[9], images[10], images[11]);
            frameCounter = 0;
            sleepFor(20L);
            return;
        case 1:
            frameCounter = 0;
            this.loadGameImages();
            images[1] = GameData.readImage(133);
            ++frameCounter;
            images[2] = GameData.readImage(134);
            ++frameCounter;
            images[0] = images[1];
            // Top offset that centers the image vertically, in 16.16: a 200-pixel-high image gives
            // 60 << 16.
            scrollY = 320 - images[0].getHeight() >> 1 << 16;
            images[3] = createFilledImage(240, 320, -1);
            ++frameCounter;
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centered at x 120 and
            // placed at the vertical centering offset.
            images[3].getGraphics().drawImage(images[2], 120, 320 - images[2].getHeight() >> 1, 17);
            ++frameCounter;
            ++frameCounter;
            loadResources(2);
            byte[] firstBlock = GameData.readBytes(209);
            ++frameCounter;
            byte[] secondBlock = GameData.readBytes(210);
            ++frameCounter;
            this.loadAll(firstBlock, secondBlock, 0, secondBlock.length, false);
            ++frameCounter;
            sortEntityRecords();
            ++frameCounter;
            levelOffsets = GameData.loadInts(213);
            commonLevelBytes = GameData.readBytes(211);
            ++frameCounter;
            levelBytes = GameData.readBytes(212);
            ++frameCounter;
            GameData.finishLoading();
            readSavedState();
            animationTime = 0L;
            return;
        case 2:
            frameCounter = 0;
            // levelOffsets stores an (offset, length) pair per level into levelBytes. commonLevelBytes is
            // always processed in full first.
            this.loadAll(commonLevelBytes, levelBytes, levelOffsets[currentLevel << 1], levelOffsets[(currentLevel << 1) + 1], false);
            return;
        case 3:
            restoreProgress();
            refreshFlags();
            return;
        case 4:
            saveRecord();
            scheduleTransition(140);
            return;
        case 5:
            saveProgress();
            // Finishing a level ending in 9 that just unlocked its successor leads to transition
            // 132 instead of 28.
            if (currentLevel > 0 && currentLevel % 10 == 9 && (dwellCounter & 0xffff) != 0) {
                scheduleTransition(132);
                return;
            }

            scheduleTransition(28);
            break;
        default:
            break;
        }

    }

    private void loadAll(byte[] first, byte[] second, int offset, int length, boolean preview) {
        processBlock(first, 0, first.length);
        processBlock(second, offset, length);
        setupLevel(preview);
    }

    private static byte[] intsToBytes(int[] values) {
        byte[] bytes = new byte[values.length << 2];
        int pos = 0;

    for(int i = 0; i < values.length; ++i) {
        bytes[pos + 0] = (byte)(values[i] >> 24 & 255);
        bytes[pos + 1] = (byte)(values[i] >> 16 & 255);
        bytes[pos + 2] = (byte)(values[i] >> 8 & 255);
        bytes[pos + 3] = (byte)(values[i] & 255);
        pos += 4;
    }

    return bytes;
}

    /**
     * Fills values in place from offset. data needs values.length*4 bytes from there.
     */
    private static int[] bytesToIntArray(int[] values, byte[] data, int offset) {
        int pos = 0;

    for(int i = 0; i < values.length; ++i) {
        values[i] = (data[offset + pos + 0] & 255) << 24 | (data[offset + pos + 1] & 255) << 16 | (data[offset + pos + 2] & 255) << 8 | data[offset + pos + 3] & 255;
        pos += 4;
    }

    return values;
}

    /**
     * Record layout: marker 0x79, level, unlockedLevelsLow, unlockedLevelsHigh as big-endian ints, then
     * recordInitials, bestRecords, livesInitials and timeInitials. Any reader must follow this order.
     * Exceptions are dropped, so the caller never sees a failed save.
     */
    private void saveProgress() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(0x79);
            writeInt(stream, currentLevel);
            writeInt(stream, unlockedLevelsLow);
            writeInt(stream, unlockedLevelsHigh);
            stream.write(recordInitials, 0, recordInitials.length);
            byte[] tmp = intsToBytes(bestRecords);
            stream.write(tmp, 0, tmp.length);
            stream.write(livesInitials, 0, livesInitials.length);
            stream.write(timeInitials, 0, timeInitials.length);
            stream.close();
            tmp = stream.toByteArray();
            profile.writeRecord(0, tmp, true);
        } catch (Exception e) {
        }
    }

    private static void writeInt(OutputStream stream, int value) throws IOException {
        stream.write(value >> 24 & 255);
        stream.write(value >> 16 & 255);
        stream.write(value >> 8 & 255);
        stream.write(value & 255);
    }

    private static int readInt(byte[] data, int pos) {
        // Big-endian. + is used, which matches | because the four bytes never overlap.
        return ((data[pos++] & 255) << 24) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 8) + (data[pos] & 255);
    }


    // -----------------------------------------------------------------------
    //  Lifecycle and state dispatcher
    // -----------------------------------------------------------------------

    private void readSavedState() {
        livesInitials = new byte[3];
        timeInitials = new byte[3];
        recordInitials = new byte[336];
        bestRecords = new int[112];
        boolean ok = false;
        byte[] store = profile.readRecord(0);
        frameCounter++;
        if (store != null) {
            try {
                int ver;
                // Slot 0 layout: version byte 121, three ints at offsets 1, 5 and 9, then 336
                // recordInitials bytes at 13, 112 bestRecords ints (448 bytes) at 349, livesInitials at 797 and
                // timeInitials at 800, so a complete record is at least 803 bytes long.
                if ((ver = store[0] & 255) == 121) {
                    currentLevel = readInt(store, 1);
                    unlockedLevelsLow = readInt(store, 5);
                    unlockedLevelsHigh = readInt(store, 9);
                    int pos = 13;
                    frameCounter++;
                    System.arraycopy(store, pos, recordInitials, 0, recordInitials.length);
                    frameCounter++;
                    bytesToIntArray(bestRecords, store, pos + recordInitials.length);
                    pos = pos + recordInitials.length + (bestRecords.length << 2);
                    frameCounter++;
                    System.arraycopy(store, pos, livesInitials, 0, 3);
                    pos += 3;
                    frameCounter++;
                    System.arraycopy(store, pos, timeInitials, 0, 3);
                    ok = true;
                    frameCounter++;
                }
            } catch (Exception e) { /* corrupt */ }
        }
        // A short or corrupt record throws partway through, after some of the fields may already
        // have been overwritten. resetProgress rewrites every one of those fields, so nothing
        // half-loaded survives.
        if (!ok)
            resetProgress();
    }

    private void loadRecord() {
        saveData = GameData.readRecord(saveRecordName);
        if (saveData != null) {
            int ver = saveData[0] & 255;
            if (ver != 121)
                deleteSaveData();
        }
    }

    private void saveRecord() {
        if (saveData != null)
            profile.writeRecord(saveRecordName, saveData);
    }

    private void restoreProgress() {
        boolean ok = false;
        try {
            if (saveData != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
                DataInputStream dis = new DataInputStream(bais);
                // Skips the version byte that buildSaveData writes first. The read order here must
                // match the write order there.
                dis.read();
                currentLevel = dis.readInt();
                // currentLevel has to be read before loadAll, because loadAll takes the two
                // levelOffsets entries at indexes currentLevel * 2 and currentLevel * 2 + 1.
                resetLevel(8);
                loadAll(commonLevelBytes, levelBytes, levelOffsets[currentLevel << 1],
                        levelOffsets[(currentLevel << 1) + 1], false);
                readState(dis);
                dis.close();
                ok = true;
            }
        } catch (Exception e) { /* fall through */ }
        // If restoring fails, the stored record is also deleted, so the same broken data is not
        // offered again through hasSaveData.
        if (!ok) {
            resetLevel(8);
            deleteSaveData();
            // The level is loaded anew, so it starts as a new one.
            loadAll(commonLevelBytes, levelBytes, levelOffsets[currentLevel << 1], levelOffsets[(currentLevel << 1) + 1], false);
        }
    }

    private void buildSaveData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The header is the version byte 121 plus a 4-byte big-endian currentLevel, 5 bytes in
            // all, and writeState follows it. If writing throws, saveData keeps its previous
            // contents.
            dos.write(121);
            dos.writeInt(currentLevel);
            write(dos);
            baos.close();
            saveData = baos.toByteArray();
        } catch (Exception e) { /* ignore */ }
    }

    private static void deleteSaveData() {
        // The in-memory copy is cleared first, so hasSaveData reports false even when deleting the
        // record store throws.
        saveData = null;
        try {
            RecordStore.deleteRecordStore(saveRecordName);
        } catch (Exception e) { /* ignore */ }
    }

    private void resetProgress() {
        // In recordInitials and in both sets of last initials, -1 marks an empty slot.
        for (int i = 0; i < recordInitials.length; i++)
            recordInitials[i] = -1;
        for (int i = 0; i < 3; i++) {
            livesInitials[i] = -1;
            timeInitials[i] = -1;
        }
        for (int i = 0; i < bestRecords.length; i++)
            bestRecords[i] = 0;
        currentLevel = 0;
        unlockedLevelsLow = 1;
        // These values are shifted by 16 like the other fixed-point values here: 128 << 16 is
        // 128.0, and -(1 << 16) is -1.0, whose low 16 bits are zero. That passes the (dwellCounter
        // & 65535) == 0 check in handleKeyAction.
        unlockedLevelsHigh = 128 << 16;
        dwellCounter = -(1 << 16);
        profile.writeRecord(0, null, true);
    }

    private static boolean hasSaveData() {
        return saveData != null;
    }

    private void onStateChange() {
        int mode = stateFlags & 0xF000;
        resetStack();
        if (mode == (3 << 12)) {
            if (!isMessageShowing()) {
                stopAllSounds();
                buildSaveData();
                enterScreen(168);
            }
        } else
            enterScreen(140);
    }

    private boolean handleBack() {
        // While the top nibble is 1 (0x10000000), back is not consumed and false is returned to
        // the caller.
        if ((stateFlags & 0xF0000000) == 268435456)
            return false;
        if ((stateFlags & 0xF000) == (3 << 12)) {
            stopAllSounds();
            buildSaveData();
            resetStack();
            enterScreen(168);
        }
        flushFrame();
        return true;
    }

    private void drawDialog(Graphics g, int mode) {
        int textId = mode >= 9 ? 1001 : 1000;
        String text = lookupText(textId);
        int w = measureString(text) + 12;
        // The box is centred on the 240-pixel width. Text 100 pixels wide gives w = 112 and x =
        // 64. Anchor 17 is HCENTER | TOP.
        drawBox(g, (240 - w) >> 1, 151, w, getFontHeight() + 8, -12889709);
        g.setClip(0, 0, 240, 320);
        drawString(g, text, 120, 155, 17);
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Paints the screen that belongs to the given state.
     */
    private synchronized void paintState(Graphics g, int state) {
        // The top nibble and the 0xF000 nibble together pick the screen. For example, 536883200 is
        // 0x20003000, which is top nibble 2 and layer 3, and 268439552 is 0x10001000.
        switch (state & 0xF000F000) {
            case 536879104:
                drawScreen(g);
                break;
            case 536875008: {
                clearScreen(g);
                if (images[0] == null)
                    break;
                // In mode 8 the scene is rendered into images[3] off-screen and then copied,
                // anchor 20 being TOP | LEFT. Other modes draw images[0] centred at the integer
                // part of scrollY.
                if ((state & 4095) == 8) {
                    drawScene(images[3].getGraphics());
                    g.drawImage(images[3], 0, 0, 20);
                    drawWaves(g, scrollY >> 16, 0);
                } else
                    g.drawImage(images[0], 120, scrollY >> 16, 17);
                break;
            }
            case 4096:
            case 268443648:
                break;
            case 268439552:
            case 268447744:
                clearScreen(g);
                drawDialog(g, state & 4095);
                break;
            case 536883200:
                drawScene(g);
                break;
        }
    }

    /**
     * Accumulates elapsed time and runs the game in fixed 50 ms ticks,
     * collecting key bits between ticks.
     */
    private synchronized void advanceTime(long dt, int state, long heldKeys, long newKeys) {
        // Time arrives in whatever steps the caller gives, but the game runs only in 50 ms ticks.
        // Shorter steps only collect key bits, so a key seen between ticks is still delivered.
        accumulatedTime += dt;
        if (accumulatedTime < 50) {
            pendingHeldKeys |= heldKeys;
            pendingNewKeys |= newKeys;
            return;
        }
        heldKeys |= pendingHeldKeys;
        newKeys |= pendingNewKeys;
        pendingHeldKeys = 0;
        pendingNewKeys = 0;
        int ticks = 0;
        forceUpdate = true;
        do {
            accumulatedTime -= 50;
            // At most two ticks are processed per call. Any further whole ticks only use up time.
            // forceUpdate is cleared by handleCommand and handleKeyAction, and if that happens the
            // second tick is dropped. Example: 170 ms runs up to two ticks, skips the third and
            // carries 20 ms forward.
            if (ticks == 0 || (forceUpdate && ticks < 2)) {
                processInput(50L, state, heldKeys, newKeys);
                // The new keys reach only the first processed tick, while the held keys are
                // passed to both.
                newKeys = 0L;
            }
            ticks++;
        } while (accumulatedTime >= 50);
    }

    /**
     * Runs one tick, dispatching on the layer and mode bits of the state.
     */
    private void processInput(long dt, int state, long heldKeys, long newKeys) {
        if (!isMessageShowing())
            ++animTick;

        int layerBits = state & -268435456;
        int layer = state & 61440;
        int mode = state & 4095;

        // Bit 512 of score toggles debugMode, and score is cleared so the toggle fires only once.
        if ((score & 512) != 0) {
            debugMode = !debugMode;
            score = 0;
        }
        if (debugMode && (newKeys & 1024L) != 0L) {
            // Steps to the next language and wraps around. With 3 languages, index 2 goes to 0, and
            // a setting byte of -1 gives 0.
            int nextLanguage = (readSettingByte() + 1) % languageCodes.length;
            saveSetting(nextLanguage);
            if (layer == (2 << 12))
                setupMenu();
        }

        if (layer == (3 << 12)) {
            switch (layerBits | mode) {
                case STATE_FLAG_REDRAW:
                    if (score != 0) {
                        setStatus(score, true);
                        score = 0;
                    }
                    update(dt, heldKeys, newKeys);
                    return;
                case 0:
                    score = 0;
                    frameCounter = 0;
                    resetChannels();
                    if (hasSaveData()) {
                        startGameThread(3);
                        return;
                    }
                    clearTextBuffers();
                    resetLevel(8);
                    startGameThread(2);
                    return;
                case 268435456:
                    frameCounter++;
                    return;
                default:
                    return;
            }
        }

        if (layer == (1 << 12)) {
            switch (layerBits | mode) {
                case STATE_FLAG_REDRAW: {
                    int lang = readSettingByte();
                    // A negative setting byte means no language has been applied, so screen 32 is
                    // queued instead.
                    if (lang < 0) {
                        enterScreen(32);
                        return;
                    }
                    saveSetting(lang);
                    enterScreen(56);
                    return;
                }
                case 0:
                    startGameThread(-1);
                    return;
                case 2:
                    frameCounter = 0;
                    startGameThread(1);
                    return;
                case 536870914:
                    // The screen moves on after 3000 ms or on any new key.
                    if (animationTime > 3000L || newKeys != 0L) {
                        animationTime = 0L;
                        applyLowBits(4);
                    }
                    return;
                case 4:
                    images[0] = images[2];
                    // The image starts fully above the screen, at -height in 16.16 fixed point.
                    // The target is half the spare height, so a 200-pixel image settles at y = 60
                    // and ends up vertically centred.
                    scrollY = -(images[0].getHeight() << 16);
                    int pad = 320 - images[0].getHeight();
                    scrollTarget = (pad >> 1) << 16;
                    scrollSpeed = 65536;
                    animationTime = 0L;
                    restartState();
                    return;
                case 8:
                    resetScroll();
                    restartState();
                    return;
                case 536870916:
                    scrollSpeed += 2048;
                    scrollY += scrollSpeed * 50;
                    if (scrollY > scrollTarget) {
                        int oldV = scrollSpeed;
                        // Each overshoot bounces back at 71/256 of the speed. For example, 131072
                        // (2.0) becomes -36352.
                        scrollSpeed = -(scrollSpeed * 71 >> 8);
                        scrollY = scrollTarget;
                        if (oldV != 0 && scrollSpeed == 0)
                            animationTime = 0L;
                        // Settling is checked only after the target is crossed. The image stops
                        // once it moves less than one pixel per 50 ms tick, which means
                        // |scrollSpeed| < 1311.
                        if (abs(scrollSpeed * 50) < 65536) {
                            scrollSpeed = 0;
                            scrollY = scrollTarget;
                            if (animationTime > 3000L || newKeys != 0L) {
                                animationTime = 0L;
                                applyLowBits(8);
                            }
                        }
                    }
                    return;
                case 536870920:
                    update(dt, heldKeys, newKeys);
                    updateScroll();
                    boolean done = isScrollDone();
                    if (done && getGameState() == 4) {
                        drawScene(images[3].getGraphics());
                        onStateChange();
                    }
                    return;
                default:
                    handleAction(dt, state, heldKeys, newKeys);
                    return;
            }
        }

        if (layer == (2 << 12)) {
            switch (layerBits) {
                case 0:
                    resetAll();
                    if (mode == 9) {
                        startGameThread(4);
                        return;
                    } else if (mode == 10) {
                        startGameThread(5);
                        return;
                    }
                    images[0] = null;
                    images[1] = null;
                    images[2] = null;
                    setupMenu();
                    restartState();
                    return;
                case 268435456:
                    frameCounter++;
                    return;
                case STATE_FLAG_REDRAW:
                    // Bits 16 and 64 are copied to 65536 and 131072, so a test of either bit of a
                    // pair sees the same key. The masks 65552 and 131136 in smoothAxis are these
                    // pairs combined.
                    if ((heldKeys & 16L) != 0L)
                        heldKeys |= 65536L;
                    if ((heldKeys & 64L) != 0L)
                        heldKeys |= 131072L;
                    processMenuInput(dt, state, heldKeys, newKeys);
                    return;
                default:
                    return;
            }
        }
    }

    private static void resetScroll() {
        scrollSpeed = 0;
        // A y of 320 (the screen height) is exactly where isScrollDone turns true, so resetting
        // makes key handling possible at once.
        scrollY = 320 << 16;
    }

    private static boolean isScrollDone() {
        return (scrollY >> 16) >= 320;
    }

    private static boolean updateScroll() {
        // Speed grows away from zero in its own direction, and movement uses a factor of 80, not
        // the 50 used when scrolling in. At the top the scroll is clamped to 0 and bounces at
        // 70/256 of its speed.
        scrollSpeed += scrollSpeed < 0 ? -4096 : 4096;
        scrollY -= scrollSpeed * 80;
        if (scrollY < 0) {
            scrollSpeed = -(scrollSpeed * 70 >> 8);
            scrollY = 0;
            return true;
        }
        return false;
    }

    private void handleCommand(int prevState, int state) {
        // Clearing forceUpdate cancels the catch-up tick in advanceTime.
        forceUpdate = false;
        if (state == 536883200) {
            if (hasSaveData())
                startPlayback();
            else
                initRound();
            playClipWith(0, musicTracks[getTileLevel(currentLevel, levelOffsets, levelBytes)],
                    -1, false);
        }
        updateStateFlag(state);
    }

    private void handleKeyAction(int key) {
        int screenId = menuBlock[1] & 255;
        forceUpdate = false;
        // No key is acted on until the scroll has reached 320.
        if (!isScrollDone())
            return;
        // A key of 262144 | n carries a target screen in its low 12 bits, the same encoding that
        // scheduleTransition writes into lastButton. Keys without bit 0x40000000 are passed to
        // dispatchCommand, and the switch below still runs for every key.
        if ((key & -4096) == 262144) {
            if (screenId != 16 && blinkPhase == 0) {
                animationTime = 0L;
                lastButton = key;
                blinkPhase = 1;
            }
        } else if (key == 524288) {
            animationTime = 0L;
            lastButton = key;
            blinkPhase = 2;
            resetScroll();
        } else if ((key & 0x40000000) == 0)
            dispatchCommand(key);

        switch (key) {
            case 1073741825:
            case 1073741842:
                if (hasSaveData()) {
                    scheduleTransition(12);
                    return;
                }
                // Without save data, the game starts only when the low 16 bits of dwellCounter are
                // zero.
                if ((dwellCounter & 65535) == 0) {
                    applyState(12288);
                    return;
                }
                break;
            case 1073741827:
                // These toggles assume each setting is 0 or 1.
                profile.setSetting(0, 1 - profile.getSetting(0));
                break;
            case 1073741828:
                profile.setSetting(1, 1 - profile.getSetting(1));
                break;
            case 1073741830:
                profile.setSetting(5, 1 - profile.getSetting(5));
                break;
            case 1073741831:
                resetProgress();
                deleteSaveData();
                scheduleTransition(20);
                break;
            case 1073741832:
                nextScreen = hasSaveData() ? 4 : 3;
                resetStack();
                scheduleTransition(140);
                break;
            case 1073741833:
                nextScreen = 3;
                resetStack();
                scheduleTransition(168);
                break;
            case 1073741834:
                nextScreen = 0;
                resetStack();
                scheduleTransition(140);
                break;
            case 1073741835:
                nextScreen = hasSaveData() ? 1 : 0;
                resetStack();
                scheduleTransition(140);
                break;
            case 1073741836:
                onStateChange();
                break;
            case 1073741837:
                advanceCursor();
                break;
            case 1073741838: {
                int base = currentLevel * 6;
                letterIndex--;
                int cell = base + letterIndex;
                // Each level has six recordInitials bytes, starting at currentLevel * 6. A stored byte is
                // cursorCell + 24, and an empty slot shows as cursor 33.
                cursorCell = recordInitials[cell] != -1 ? recordInitials[cell] - 24 : 33;
                break;
            }
            case 1073741839:
                copyInitials();
                break;
            case 1073741840:
                applyState(12288);
                break;
            case 1073741841:
                deleteSaveData();
                applyState(12288);
                break;
            case 1073741843:
                saveSetting(selectedItem);
                if (stackDepth - 1 <= 0) {
                    enterScreen(56);
                } else {
                    animationTime = 0L;
                    lastButton = 524288;
                    blinkPhase = 2;
                    resetScroll();
                }
                break;
            case 1073741844:
                profile.setSetting(1, 1);
                applyState(4098);
                break;
            case 1073741845:
                profile.setSetting(1, 0);
                profile.setSetting(0, 0);
                applyState(4098);
                break;
            case 1073741846:
                nextScreen = 0;
                resetStack();
                applyLowBits(9);
                break;
            case 1073741847:
                scheduleTransition(28);
                break;
        }
    }

    private void copyInitials() {
        int base = currentLevel * 6;
        if ((slotMask & 1) != 0) {
            livesInitials[0] = recordInitials[base + 0];
            livesInitials[1] = recordInitials[base + 1];
            livesInitials[2] = recordInitials[base + 2];
        }
        if ((slotMask & 2) != 0) {
            timeInitials[0] = recordInitials[base + 3];
            timeInitials[1] = recordInitials[base + 4];
            timeInitials[2] = recordInitials[base + 5];
        }
        applyLowBits(10);
    }

    private void scheduleTransition(int key) {
        animationTime = 0L;
        lastButton = 262144 | key;
        blinkPhase = 2;
        resetScroll();
    }

    private void updateChannels(int ch1, int snd1, int ch2, int snd2) {
        boolean changed = false;
        if (snd1 != 0 && snd1 != lastSoundA)
            changed = true;
        if (snd2 != 0 && snd2 != lastSoundB)
            changed = true;
        if (changed) {
            resetChannels();
            if (snd1 != -1)
                pushSoftKey(ch1, 1, 0, snd1);
            if (snd2 != -1)
                pushSoftKey(ch2, 2, 0, snd2);
            lastSoundA = snd1;
            lastSoundB = snd2;
        }
    }

    private void resetChannels() {
        // With both set to -1, the next updateChannels call restarts any pair that has a new sound
        // that is neither 0 nor -1. A sound of -1 leaves its channel off.
        lastSoundA = lastSoundB = -1;
        clearSoftKeys();
    }

    // -----------------------------------------------------------------------
    //  Menu setup and selection update methods
    // -----------------------------------------------------------------------

    private void setupMenu() {
        int screenId = menuBlock[1] & 255;
        int ch1 = -1, snd1 = -1;
        int ch2 = -1, snd2 = -1;

        if ((menuBlock[1] & 256) != 0) {
            ch1 = 1029;
            snd1 = 1048576;
            if (stackDepth > 1) {
                ch2 = 1027;
                snd2 = 524288;
            }
        }

        if (screenId == 18) {
            if (!hasSaveData() && menuBlock[2] == 6) {
                // Removes the four-int entry at menuBlock[4..7] by shifting later entries down. The
                // count in menuBlock[2] drops from 6 to 5, so the duplicated tail falls out of range.
                for (int i = 8; i < menuBlock.length; i++)
                    menuBlock[i - 4] = menuBlock[i];
                menuBlock[2]--;
            }
        } else if (screenId == 20) {
            selectedItem = readSettingByte();
            if (selectedItem < 0)
                selectedItem = 0;
        } else if (screenId == 3) {
            if (currentScreenId == 132) {
                ch1 = 1028;
                snd1 = 1073741847;
                String hintText;
                if (currentLevel >= 49) {
                    hintText = lookupText(1015);
                } else {
                    // Names are chosen by level modulo 9. For example, level 10 uses texts 1008
                    // and 1009.
                    int lvl1 = currentLevel % 9;
                    int lvl2 = (currentLevel + 1) % 9;
                    String prefix = lookupText(1013);
                    String rep1 = replaceToken(prefix, "%A", lookupText(1007 + lvl1));
                    String rep2 = replaceToken(rep1, "%B", lookupText(1007 + lvl2));
                    hintText = rep2;
                }
                layoutText(0, hintText, 210);
            } else if ((menuBlock[5] & 1) != 0) {
                setTextFromId(0, menuBlock[4], 210);
            }
            if (currentScreenId == 92) {
                ch1 = 1028;
                snd1 = 262244;
                ch2 = 1027;
                snd2 = 524288;
            } else if (currentScreenId == 100) {
                ch1 = 1028;
                snd1 = 262252;
                ch2 = 1027;
                snd2 = 524288;
            } else if (currentScreenId == 108) {
                ch1 = 1028;
                snd1 = 262260;
                ch2 = 1027;
                snd2 = 524288;
            } else if (currentScreenId == 116) {
                snd1 = 1073741832;
                for (int i = 0; i < stackDepth; i++) {
                    if (screenStack[i] == 168) {
                        snd1 = 1073741833;
                        break;
                    }
                }
                ch1 = 1028;
                ch2 = 1027;
                snd2 = 524288;
            } else if (currentScreenId == 124) {
                ch1 = 1037;
                snd1 = 8388608;
                ch2 = 1038;
                snd2 = 524288;
            } else if (currentScreenId == 12) {
                ch1 = 1037;
                snd1 = 1073741841;
                ch2 = 1038;
                snd2 = 524288;
            } else if (currentScreenId == 0) {
                ch1 = 1037;
                snd1 = 1073741831;
                ch2 = 1038;
                snd2 = 524288;
            } else if (currentScreenId == 20) {
                ch1 = 1030;
                snd1 = 1073741834;
            } else if (currentScreenId == 84) {
                ch2 = 1027;
                snd2 = 524288;
            } else if (currentScreenId == 56) {
                ch1 = 1037;
                snd1 = 1073741844;
                ch2 = 1038;
                snd2 = 1073741845;
            }
        } else if (screenId == 17) {
            int base = currentLevel * 6;
            // The cursor starts at the last slot of the active group (2, or 5 when bit 1 of
            // slotMask is set). It then walks down over empty slots, but never below getSlotLimit,
            // which is 3 only when slotMask is exactly 2.
            letterIndex = 2;
            if ((slotMask & 2) != 0)
                letterIndex = 5;
            while (letterIndex > getSlotLimit() && recordInitials[base + letterIndex] == -1)
                letterIndex--;
            cursorCell = recordInitials[base + letterIndex] != -1
                    ? recordInitials[base + letterIndex] - 24 : 33;
            if (letterIndex == getSlotBase()) {
                ch1 = 1030;
                snd1 = 1073741839;
            } else {
                ch1 = 1029;
                snd1 = 1073741837;
            }
            if (letterIndex != getSlotLimit()) {
                ch2 = 1027;
                snd2 = 1073741838;
            }
        } else if (screenId == 16) {
            letterIndex = -1;
        }

        // -1 means no pending selection. A value set by handleKeyAction is used once, as the
        // initial selectedItem.
        if (nextScreen != -1) {
            selectedItem = nextScreen;
            nextScreen = -1;
        }
        cachedTileIds = new int[5];
        for (int i = 0; i < 5; i++)
            cachedTileIds[i] = -1;
        updateChannels(ch1, snd1, ch2, snd2);
    }

    private static byte getSlotLimit() {
        int i = 0;
        if (slotMask == 2)
            i = 3;
        return (byte) i;
    }

    private static byte getSlotBase() {
        int i = 2;
        if ((slotMask & 2) != 0)
            i = 5;
        return (byte) i;
    }

    private int smoothAxis(int val, int size, long heldKeys, long newKeys) {
        if (slideDirection < 0) {
            // A slide runs from ±256 back to 0 in steps of 64, which takes four calls. New
            // movement is accepted only once the slide has finished.
            slideOffset -= 64;
            if (slideOffset == 0)
                slideDirection = 0;
        } else if (slideDirection > 0) {
            slideOffset += 64;
            if (slideOffset == 0)
                slideDirection = 0;
        }

        if (slideDirection == 0) {
            if ((newKeys & 65552L) != 0L || (heldKeys & 65552L) != 0L) {
                val = wrapIndex(val, -1, size);
                slideOffset = 256;
                slideDirection = -1;
            } else if ((newKeys & 131136L) != 0L || (heldKeys & 131136L) != 0L) {
                val = wrapIndex(val, 1, size);
                slideOffset = -256;
                slideDirection = 1;
            } else if ((newKeys & 1048608L) != 0L)
                return -1;
        }

        return val;
    }

    private static void advanceCursor() {
        letterIndex++;
        int base = currentLevel * 6;
        int cell = base + letterIndex;

        // Both slot groups in use: fill an empty second group from the first
        if (slotMask == 3 && letterIndex == 3 && recordInitials[cell] == -1 && livesInitials[0] == -1) {
            // With both groups in use, moving onto an empty slot 3 while livesInitials is unset copies
            // slots 0..2 into 3..5 and jumps the cursor to slot 5.
            recordInitials[cell] = recordInitials[cell - 3];
            recordInitials[cell + 1] = recordInitials[cell - 2];
            recordInitials[cell + 2] = recordInitials[cell - 1];
            cell += 2;
            letterIndex += 2;
        }

        if (recordInitials[cell] != -1) {
            cursorCell = recordInitials[cell] - 24;
            recordInitials[cell] = (byte) (cursorCell + 24);
        }
    }


    private void processMenuInput(long dt, int state, long heldKeys, long newKeys) {
        int leftKey = 0;
        int rightKey = 0;
        int confirmKey = 0;
        int backKey = 0;
        // blinkPhase runs 0 (idle), then 1 (press shown), then 2 (scrolling out), then back to 0.
        // The command is dispatched only after the scroll finishes.
        if (blinkPhase == 1) {
            // The highlighted panel stays visible for more than 100 time units before the press is
            // acted on.
            if (animationTime > 0x64L) {
                // These three commands skip the scroll-out and are not dispatched here. The phase
                // just returns to idle.
                if (lastButton == 0x40000003 || lastButton == 0x40000004 || lastButton == 0x40000006) {
                    blinkPhase = 0;
                }
                else {
                    blinkPhase = 2;
                    resetScroll();
                }
            }
        } else if (blinkPhase == 2) {
            if (updateScroll()) {
                resetScroll(0);
                dispatchCommand(lastButton);
                blinkPhase = 0;
            }
        } else {
            // An unfinished scroll keeps running while the screen takes input.
            if( !isScrollDone() ) updateScroll();
                switch (menuBlock[1] & 0xFF) {
                default:
                    // A vertical move takes priority; confirm is checked only when nothing moved.
                    if( !navigateVertical( newKeys ) ) {
                        handleConfirm( newKeys );
                    }
                    break;

                case 17: {
                    int target = smoothAxis(cursorCell, 34, heldKeys, newKeys);
                    // Each level owns six recordInitials entries, shown three per group by drawDigitsRow.
                    // letterIndex picks the one being edited.
                    int idx = currentLevel * 6 + letterIndex;

                    if (target == -1) {
                        if (letterIndex == getSlotBase()) {
                            copyInitials();
                        } else {
                            advanceCursor();
                        }
                    } else {
                        cursorCell = target;
                        // The value is stored offset by 24, so cursor 0 is stored as 24. -1 stays
                        // reserved for an empty entry.
                        recordInitials[idx] = (byte) (cursorCell + 24);
                    }
                    
                    // softkey text and command ids
                    if (letterIndex == getSlotBase()) {
                          leftKey  = 0x406;
                        rightKey = 0x4000000F;
                    } else {
                          leftKey  = 0x405;
                        rightKey = 0x4000000D;
                    }

                    if( letterIndex != getSlotLimit() ) {
                        confirmKey = 0x403;
                        backKey  = 0x4000000E;
                        break;
                    }
                    // -1 hides the confirm and back keys once the last slot is reached.
                    confirmKey = -1;
                    backKey = -1;
                    break;
                }

                case 16: {
                    if ((dwellCounter & 0xFFFF) != 0) {
                        dwellCounter--;
                        if ((dwellCounter & 0xFFFF) == 0) {
                            // dwellCounter packs a cell number in its high 16 bits and a countdown
                            // in its low 16 bits. The level advances only when the high half
                            // equals currentLevel + 1, which is the right-hand tile of the row
                            // drawn by drawTileRow.
                            if (((currentLevel + 1) << 16) == (dwellCounter & 0xFFFF0000)) {
                                currentLevel = wrapIndex(currentLevel, 1, 56);
                                // drawTileRow scales -256 by 14592/65536, giving a row offset of
                                // -57 pixels.
                                slideOffset = -256;
                                slideDirection = 1;
                            }
                            // A high half of 0xFFFF shifts back to -1 in drawTileCell. That
                            // matches no cell, so no tile keeps the dissolving overlay.
                            dwellCounter = 0xFFFF0000;
                        }
                    } else {
                        int target = smoothAxis(currentLevel, 56, heldKeys, newKeys);
                        if (target == -1) {
                            // Confirming an unlocked cell acts as command 0x40000001 and ends the
                            // tick early, so the softkeys are not updated this tick.
                            if (!isCellLocked(currentLevel)) {
                                handleKeyAction(0x40000001);
                                return;
                            }
                        }
                        else {
                            currentLevel = target;
                        }
                    }
                    if ((score & 0x100) != 0) {
                        // All bits set marks every cell unlocked in both words. Cells whose
                        // levelOffsets entry is -1 still count as locked.
                        unlockedLevelsLow = -1;
                        unlockedLevelsHigh = -1;
                        saveProgress();
                        score = 0;
                    }
                    if (!isCellLocked(currentLevel)) {
                          leftKey = 0x3FC;
                        rightKey = 0x40000001;
                    } else {
                          leftKey = -1;
                        rightKey = -1;
                    }
                    confirmKey = 0x403;
                    backKey  = 0x4000000B;
                    break;
                }

                case 3: {
                    scrollByKeys(0, heldKeys);
                    break;
                }
                }
            }
        // Kinds other than 16 and 17 pass zeros here.
        updateChannels(leftKey, rightKey, confirmKey, backKey);
    }

    private boolean navigateVertical(long keys) {
        boolean moved = false;
        if ((keys & 0x40004L) != 0L) {
            // previous item, wrapping to the last
            if (selectedItem > 0) {
                selectedItem--;
            } else selectedItem = menuBlock[2] - 1;
            moved = true;
        } else if ((keys & 0x80100L) != 0L) {
            // next item, wrapping to the first
            if (selectedItem + 1 >= menuBlock[2]) {
                selectedItem = 0;
            } else
                selectedItem++;
            moved = true;
        }
        return moved;
    }

    private boolean handleConfirm(long keys) {
        boolean handled = false;
        if ((keys & 0x100020L) != 0L) {
            selectItem(selectedItem);
            handled = true;
        }
        return handled;
    }

    private static int getTileLevel(int index, int[] coords, byte[] data) {
        // coords holds two ints per tile: the data offset, which is -1 when the tile has none, and
        // the second value passed to loadAll.
        int value = coords[index << 1];
        int level = index / 10;
        // use the stored level when the tile has data, else derive it from the index
        if (value != -1)
            level = data[value + 4 + 4 + 4 + 3];
        return level;
    }

    private Image getTileSprite(int index, int[] coords, byte[] data) {
        return images[16 + getTileLevel(index, coords, data)];
    }

    private Image getCachedTile(int index, int[] coords, byte[] data) {
        // Slot images are reused by index modulo 4 on screen 28 and modulo 5 elsewhere. Up to four
        // consecutive unwrapped indexes therefore stay cached together, and a hit skips
        // re-rendering.
        int slot = index % ((currentScreenId == 28) ? 4 : 5);
        Image image = images[33 + slot];
        if (cachedTileIds[slot] == index)
            return image;

        Graphics graphics = image.getGraphics();
        // The base sprite goes down first, and the sprites loaded from the tile's bytes are drawn
        // over it.
        graphics.drawImage(getTileSprite(index, coords, data), 0, 0, Graphics.LEFT | Graphics.TOP);
        resetLevel(1);
        loadAll(commonLevelBytes, data, coords[index << 1], coords[(index << 1) + 1], true);
        drawMinimap(graphics, images[14], images[15]);
        cachedTileIds[slot] = index;
        return image;
    }

    /**
     * A cell counts as locked when its bit is clear or it has no data. Bits 0-31 live in
     * unlockedLevelsLow and 32-63 in unlockedLevelsHigh.
     */
    private static boolean isCellLocked(int index) {
        // indexes above 31 use the second bit set
        int flagsValue = unlockedLevelsLow;
        boolean missing = levelOffsets[index << 1] == -1;
        if (index > 31) {
            flagsValue = unlockedLevelsHigh;
            index -= 32;
        }
        boolean open = ((flagsValue >> index) & 1) == 0;
        return open || missing;
    }

    /**
     * Sets the bit that isCellLocked tests. index should be 0..63, since Java int shifts use only
     * the low five bits.
     */
    private static void setUnlocked(int index) {
        if (index < 32) {
            unlockedLevelsLow |= (1 << index);
            return;
        }
        unlockedLevelsHigh |= (1 << (index - 32));
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF1B2F56);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(1, 7, 239, 307);
        if (images[3] != null) {
            graphics.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (images[31] != null) {
            graphics.setClip(0, 0, 240, 320);
            drawTiledBackground(graphics);
        }
    }

    private static void drawTiledBackground(Graphics graphics) {
        int origin = 0;
        for (int x = origin; x < 240; x += images[31].getWidth()) {
            for (int y = images[32].getHeight() - 1; y < 320;
                    y += images[31].getHeight()) {
                graphics.drawImage(images[31], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Rows step up from y 42 and overlap by one pixel. images[32] must be taller than one
        // pixel, or the step is zero.
        for (int y = 42; y > 0; y -= images[32].getHeight() - 1) {
            for (int x = origin; x < 240; x += images[32].getWidth()) {
                graphics.drawImage(images[32], x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    private void drawScreen(Graphics graphics) {
        int first = menuBlock[0];
        int count = menuBlock[2];
        int kind = menuBlock[1] & 0xFF;

        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);

        // Distance from the first row's centre to the last.
        int rowSpan = (count - 1) * 36;

        if (first != -1) {
            // title and the line under it
            drawString(graphics, lookupText(first), 120, 21,
                    Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(1, 7, 239, 307);
            graphics.setColor(0xFF000000);
            graphics.drawLine(0, 42, 240, 42);
            graphics.setClip(0, 0, 240, 320);
        }
        // First line below the title rule.
        int startY = 42 + ((getFontHeight()) >> 1) + 2;

        switch (kind) {
            case 3: {
                int flagBits;
                if (((flagBits = menuBlock[5]) & 0x01) != 0) {
                    int option_x = scrollMargin(0, 255, true);
                    drawScrollable(0, graphics, 15, 42 + option_x + 2, (255) - (option_x << 1) - 2,
                            (1), true);
                }
                break;
            }
            
            case 16: {
                int y = drawLevelHeader(graphics, 20, startY, currentLevel);
                drawTileRow(graphics, y, 56, currentLevel, true, levelOffsets, levelBytes);
                y += 64;
                graphics.setClip(0, 0, 240, 320);
                drawString(graphics, lookupText(0x420), 120, y, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, lookupText(0x421), 80, y += getFontHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, lookupText(0x422), 160, y, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, "" + bestRecords[currentLevel << 1], 80, y += getFontHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                int timeX = formatTime(bestRecords[(currentLevel << 1) + 1]);
                drawStyledChars(graphics, charSet, 0, timeX, 160, y, Graphics.HCENTER
                        | Graphics.TOP);
                y += getFontHeight();
                drawDigitsRow(graphics, currentLevel * 6, 0, 80, y);
                drawDigitsRow(graphics, currentLevel * 6, 3, 160, y);
                break;
            }
            case 17: {
                int y = drawLevelHeader(graphics, 20, startY, currentLevel);
                drawTileRow(graphics, y, 34, cursorCell, false, symbolOffsets, symbolBytes);
                graphics.setClip(0, 0, 240, 320);
                drawString(graphics, lookupText(0x420), 120, y += 64,
                        Graphics.HCENTER | Graphics.TOP);
                if (slotMask == 3) {
                    drawString(graphics, lookupText(0x421), 80, y += getFontHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    drawString(graphics, lookupText(0x422), 160, y, Graphics.HCENTER | Graphics.TOP);
                    drawString(graphics, "" + bestRecords[currentLevel << 1], 80, y += getFontHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    int timeX = formatTime(bestRecords[(currentLevel << 1) + 1]);
                    drawStyledChars(graphics, charSet, 0, timeX, 160, y,
                            Graphics.HCENTER | Graphics.TOP);
                    y += getFontHeight();
                    drawDigitsRow(graphics, currentLevel * 6, 0, 80, y);
                    drawDigitsRow(graphics, currentLevel * 6, 3, 160, y);
                }
                else {
                    boolean isScore = (slotMask & 1) != 0;
                    drawString(graphics, lookupText(isScore ? 0x421 : 0x422), 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    if( isScore ) {
                        drawString(graphics, "" + bestRecords[currentLevel << 1], 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                        int timeX = formatTime(bestRecords[(currentLevel << 1) + 1]);
                        drawStyledChars(graphics, charSet, 0, timeX, 120, y += getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                    
                    drawDigitsRow(graphics, currentLevel * 6, isScore ? 0 : 3, 120, y += getFontHeight());
                }
                break;
            }

            default: { // menu list
                int rowY = 42;
                int rowAdvance = 36;
                // Centres the list in the 255-pixel area under the title line. With 3 items,
                // rowSpan is 72 and rows sit at 133, 169 and 205, around 169.
                rowY += (127 - (rowSpan >> 1));
                int index = 0;
                int slot = 4;
                while (index < count) {
                    graphics.setClip(0, 42, 240, 255);
                    // Each item takes four ints starting at menuBlock[4]: the text id first, then flag
                    // bits.
                    int itemId = menuBlock[slot + 0];
                    int itemFlags = menuBlock[slot + 1];

                    String label = lookupText(itemId);
                    String yesText = lookupText(1035);
                    String noText = lookupText(1036);
                    int keyIndex = -1;

                    // items that show the state of a setting
                    if ((itemFlags & 0x10) != 0)
                        keyIndex = 0;
                    else if ((itemFlags & 0x20) != 0)
                        keyIndex = 1;
                    else if ((itemFlags & 0x40) != 0)
                        keyIndex = 5;

                    if (keyIndex != -1) {
                        int val = profile.getSetting(keyIndex);
                        String text = (val == 1) ? yesText : noText;
                        // The %N in the label becomes the yes or no text, depending on whether the
                        // setting equals 1.
                        label = replaceToken(label, "%N", text);
                    }

                    // selection box
                    if (selectedItem == index)
                        drawPanel(graphics, 120, rowY, 160, 28, Graphics.HCENTER | Graphics.VCENTER, blinkPhase == 1);

                    drawString(graphics, label, 120, rowY, Graphics.HCENTER | Graphics.VCENTER);

                    rowY += rowAdvance;
                    index++;
                    slot += 4;
                }
                break; 
            }
        }

        if (softKeys[4] != 0) {
            graphics.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP | LEFT. This panel starts at x 160 and runs 8 pixels off screen, as
            // the left one starts at -8.
            drawPanel(graphics, 160, 296, 88, 40, 20, false);

            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, lookupText(softKeys[4]), 167, 319,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        if (softKeys[8] != 0) {
            graphics.setClip(0, 0, 240, 320);
            drawPanel(graphics, -8, 296, 88, 40, 20, false);

            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, lookupText(softKeys[8]), 73, 319, Graphics.BOTTOM
                    | Graphics.RIGHT);
        }

        // The high half of scrollY gives the wave line's y.
        drawWaves(graphics, scrollY >> 16, 0);
    }

    /**
     * Draws recordInitials entries value + y to value + y + 2, centred on x minus a step, x, and x plus a
     * step, where the step is the width of 'W' plus one. anchor is the vertical position. Level 2
     * with y 3 gives entries 15 to 17.
     */
    private void drawDigitsRow(Graphics graphics, int value, int y, int x, int anchor) {
        int charW = measureChar('W');
        int x0 = x - (charW + 1);

        drawChars(graphics, getDigitChars(value, y + 0), x0, anchor, Graphics.HCENTER | Graphics.TOP);
        int x1 = x0 + (charW + 1);
        drawChars(graphics, getDigitChars(value, y + 1), x1, anchor, Graphics.HCENTER | Graphics.TOP);
        drawChars(graphics, getDigitChars(value, y + 2), x1 + (charW + 1), anchor, Graphics.HCENTER | Graphics.TOP);
    }

    private char[] getDigitChars(int value, int index) {
        // Bit 7 of animationTime flips every 128 units, and on alternate phases the entry being
        // edited shows as a space. There is no blinking while scrolling.
        int blink = (((int) animationTime) >> 7) & 1;
        if (!isScrollDone()) blink = 0;
        // charBuffer is shared, so each result must be drawn before the next call.
        charBuffer[0] = (letterIndex == index && blink != 0) ? ' '
                : getGlyph(value + index);
        return charBuffer;
    }

    private char getGlyph(int index) {
        byte code;
        // -1 marks an empty entry, shown as '.'.
        if ((code = recordInitials[index]) != -1) return getFontChar(code);
        return '.';
    }

    private int drawLevelHeader(Graphics graphics, int value, int y, int level) {
        drawString(graphics, replaceToken(lookupText(0x41F), "%N",
                "" + (level + 1)), 120, y, Graphics.HCENTER
                | Graphics.VCENTER);
        y += getFontHeight();
        // Level name texts follow 0x44F in level order.
        drawString(graphics, lookupText(0x44F + level), 120, y, Graphics.HCENTER
                | Graphics.VCENTER);
        return y + getFontHeight();
    }

    private void drawTileRow(Graphics graphics, int y, int x, int anchor, boolean flag, int[] coords, byte[] data) {
        drawSideBorders(graphics, y + 28);
        int size = slideOffset * 14592 >> 16;
        int x0 = 20 - size;
        drawTileCell(graphics, x0, y, size, anchor, x, flag, coords, data);
        int x1 = x0 + 71;
        drawTileCell(graphics, x1, y, size, anchor + 1, x, flag, coords, data);
        drawTileCell(graphics, x1 + 71, y, size, anchor + 2, x, flag, coords, data);
        graphics.setClip(0, 0, 240, 320);
        drawSelectionBox(graphics, 20, y, false);
        drawSelectionBox(graphics, 91, y, true);
        drawSelectionBox(graphics, 162, y, false);
    }

    private void drawSideBorders(Graphics graphics, int y) {
        // The borders move one pixel inward during every other 256 units and hold still while
        // scrolling.
        int shift = (((int) animationTime) >> 8) & 1;
        if (!isScrollDone()) shift = 0;
        graphics.drawImage(images[7], 0 + shift, y,
                Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(images[8], 240 - shift, y,
                Graphics.VCENTER | Graphics.RIGHT);
    }

    private void drawSelectionBox(Graphics graphics, int x, int y, boolean flag) {
        // For non-negative times the border grows and shrinks through 3, 2, 1, 0, 1, 2 every 768
        // units. While scrolling it stays at 1.
        int pulse = abs((((int) animationTime) >> 7) % 6 - 3);
        if (!isScrollDone()) pulse = 1;

        if (flag) {
            graphics.setColor(0xFFFFFFBB);
            graphics.drawRect(x - 2 - pulse, y - 2 - pulse, 59 + (pulse << 1), 59 + (pulse << 1));
            graphics.drawRect(x - 1 - pulse, y - 1 - pulse, 57 + (pulse << 1), 57 + (pulse << 1));
            return;
        }
        graphics.setColor(0xFFAADDFF);
        graphics.drawRect(x - 2, y - 2, 59, 59);
    }

    private void drawTileCell(Graphics graphics, int x, int y, int shift, int index, int level, boolean flag, int[] coords, byte[] data) {
        graphics.setClip(x + shift, y, 56, 56);
        // The neighbour is drawn right-anchored. At x - 1 it ends just left of this tile; at x +
        // 113 it fills the slot to the right.
        int x2 = x - (shift < 0 ? 1 : -113);
        // The three cells show index - 1, index and index + 1, so the centre box holds the index
        // passed to drawTileRow.
        int cell = wrapIndex(index, -1, level);
        Image image;
        if (flag && isCellLocked(cell)) image = getTileSprite(cell, coords, data);
        else image = getCachedTile(cell, coords, data);
        graphics.drawImage(image, x, y, Graphics.LEFT
                | Graphics.TOP);

        boolean marked = isCellLocked(cell) || ((dwellCounter >> 16) == cell);
        if (flag && marked) {
            // Cells 51 and up use a different overlay image.
            Image overlay = (cell >= 51) ? images[13] : images[12];
            if ((dwellCounter & 0xFFFF) > 0) {
                // dissolve the overlay in 4x4 blocks
                for (int dx = 0; dx < 56; dx += 4) {
                    for (int dy = 0; dy < 56; dy += 4) {
                        // The larger the low half of dwellCounter, the more 4x4 blocks get drawn,
                        // so the overlay thins out as it counts down.
                        if (GameData.random(20) < (dwellCounter & 0xFFFF)) {
                            graphics.setClip(x + dx, y + dy, 4, 4);
                            graphics.drawImage(overlay, x
                                    + ((56 - overlay.getWidth()) >> 1), y
                                    + ((56 - overlay.getHeight()) >> 1),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            } else {
                graphics.drawImage(overlay, x
                        + ((56 - overlay.getWidth()) >> 1), y
                        + ((56 - overlay.getHeight()) >> 1),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        if (shift != 0) { // neighbouring tile while sliding
            int cell2 = wrapIndex(index, (shift < 0 ? -2 : 0), level);
            if (flag && isCellLocked(cell2)) image = getTileSprite(cell2, coords, data);
            else image = getCachedTile(cell2, coords, data);
            graphics.drawImage(image, x2, y, Graphics.RIGHT
                    | Graphics.TOP);
            
            if (flag && isCellLocked(cell2)) {
                Image overlay2 = (cell2 >= 51) ? images[13] : images[12];
                graphics.drawImage(overlay2, x2
                        - ((56 - overlay2.getWidth()) >> 1), y
                        + ((56 - overlay2.getHeight()) >> 1),
                        Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Wraps only once, so offset must lie within -size..size. For example, wrapIndex(0, -1, 56) is
     * 55 and wrapIndex(55, 1, 56) is 0.
     */
    private static int wrapIndex(int value, int offset, int size) {
        int result;
        if ((result = value + offset) < 0) result = size + result;
        if (result >= size) result -= size;
        return result;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, int anchor, boolean flag) {
        if (anchor == 0)
            anchor = Graphics.TOP | Graphics.LEFT;
        // 50 keeps the vertical anchor bits (TOP, VCENTER, BOTTOM) and 13 keeps the horizontal
        // ones (LEFT, HCENTER, RIGHT). Both switches turn x and y into the top-left corner.
        switch (anchor & 50) {
        case 2:
            y -= h >> 1;
            break;
        case 32:
            y -= h;
            break;
        default:
            break;
        }
        switch (anchor & 13) {
        case 1:
            x -= w >> 1;
            break;
        case 8:
            x -= w;
            break;
        default:
            break;
        }

        int imageIndex = flag ? 5 : 4;
        int height = images[imageIndex].getHeight();
        int width = images[imageIndex].getWidth();

        // The image is cut into a left edge, an 8-pixel column repeated across the width, and a
        // right edge of equal size.
        int edge = (width - 8) >> 1;

        int rightX = x + w - (8 + edge);
        int middle;
        // When h equals the image height, the top slice is the whole image. Otherwise the top and
        // bottom slices take half the image plus one row, and the rows between repeat image row
        // topH.
        int topH = (middle = h - height) == 0 ? height : (height >> 1) + 1;

        // The caller's clip is saved here and restored at the end, since every slice changes it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, edge + 8, topH);
        graphics.drawImage(images[imageIndex], x, y, Graphics.LEFT
                | Graphics.TOP);

        if (middle != 0) {
            for (int i = 0; i < middle; i++) {
                if (y + i < 320) {
                    graphics.setClip(x, y + topH + i, edge + 8, 1);
                    graphics.drawImage(images[imageIndex], x, y + i,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        graphics.setClip(x, y + topH + middle, edge + 8, topH);
        graphics.drawImage(images[imageIndex], x, y + middle, Graphics.LEFT
                | Graphics.TOP);

        for (int px = (x + (edge + (((w - (edge << 1)) % 8)))); px <= rightX; px += 8) {
            if (px < 0 || px > 240)
                continue;

            graphics.setClip(px, y, width - edge, topH);
            graphics.drawImage(images[imageIndex], px - edge, y, Graphics.LEFT
                    | Graphics.TOP);

            if (middle != 0) {
                for (int i = 0; i < middle; i++) {
                    if (y + i < 320) {
                        graphics.setClip(px, y + topH + i, width - edge, 1);
                        graphics.drawImage(images[imageIndex], px - edge, y
                                + i, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            if (y + topH + middle < 320) {
                graphics.setClip(px, y + topH + middle, width - edge, topH);
                graphics.drawImage(images[imageIndex], px - edge, y + middle,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawWaves(Graphics graphics, int y, int index) {
        // Wave images are optional, so nothing is drawn when loadImages did not build them.
        if(images[21] == null) return;
        
        if (y < 320) {
            // Clearing the low bit keeps the line on an even row.
            y &= -2;
            graphics.setClip(0, y, 240, 8);
            
            // Bobs the strip by 0 to 40 pixels in steps of 8, cycling every 20 animTick steps.
            int shift = abs(((animTick >> 1) % 10) - 5) * 8;

            for (int x = 0; x < 240; x += images[21
                    + (index << 1) + 1].getWidth())
                graphics.drawImage(images[21 + (index << 1) + 1], x, y - shift,
                        Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 240, 320);
            y += 8;
            for (int x = 0; x < 240; x += 16)
                graphics.drawImage(images[21 + (index << 1) + 0], x, y,
                        Graphics.LEFT | Graphics.TOP);
            // From 170 pixels below the tiled row down to the bottom, the screen is filled with
            // the set's colour.
            y += 170;
            graphics.setColor(backgroundColors[index]);
            graphics.fillRect(0, y, 240, 320
                    - y);
        }
    }

    private void loadImages() {
        backgroundColors = GameData.loadInts(192);

        try {
            loadBackground();
            for (int i = 0; i < 5; i++) {
                // Each of the five sets uses two slots: 21 + 2i for the tiled row and 22 + 2i for
                // the strip that drawWaves bobs.
                images[21 + (i << 1)] = createGradientImage(i);
                images[21 + (i << 1) + 1] = createTintedImage(i);
                frameCounter++;
            }
        } catch (Exception e) {
            // the wave images are optional
        }
        // Runs whether or not loading failed, so the source image and pixel buffer are always
        // dropped.
        releaseBackground();
    }

    /**
     * Replaces every occurrence. token must be non-empty and value must not contain token, or the
     * loop never ends.
     */
    private static String replaceToken(String text, String token, String value) {
        int found;
        do {
            if ((found = text.indexOf(token)) >= 0) {
                text = (new StringBuffer()).append(text.substring(0, found))
                        .append(value)
                        .append(text.substring(found + token.length()))
                        .toString();
            }
        } while (found >= 0);
        return text;
    }

    public GameScreen(GameData gameData) throws IOException {
        // false leaves key events delivered to the key callback methods as well as to polling.
        super(false);
        this.keyMap = new int[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                0x38, 0x39, 0x2A, 0x23, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8,
                42, 0x30, 0x23, -11 };

        this.volume = 100;
        bindScreen( gameData );
    }

    private static void loadBackground() throws IOException {
        backgroundImage = GameData.readImage(193);
        pixelBuffer = new int[max( 2720, backgroundImage.getHeight() * backgroundImage.getWidth() )];
    }

    private static void releaseBackground() {
        pixelBuffer = null;
        backgroundImage = null;
    }


    /**
     * pixelBuffer must hold at least 16 * 170 = 2720 ints.
     */
    private static Image createGradientImage(int index) {
        int pos = 0;
        int alpha = 85;
        for (int beginY = 0; beginY < 170; ++beginY) {
            for (int beginX = 0; beginX < 16; ++beginX) {
                // Alpha is ORed into the top byte, so it rises one step per 16-pixel row from 85
                // on the first row to 254 on row 169.
                pixelBuffer[pos++] = (alpha & 0xFF) << 24 | backgroundColors[index];
            }
            ++alpha;
        }
        return Image.createRGBImage(pixelBuffer, 16, 170, true);
    }

    private static Image createTintedImage(int index) {
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        // pixelBuffer must hold at least width * height ints.
        backgroundImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; ++i) {
            // Only fully opaque black pixels (0xFF000000) are tinted; all other pixels keep their
            // colour.
            if (pixelBuffer[i] != -16777216) continue;
            pixelBuffer[i] = 0x55000000 | backgroundColors[index];
        }
        return Image.createRGBImage(pixelBuffer, width, height, true);
    }

    public final void initImages(int count) {
        effectImages = new Image[count];
        logoImage = loadImage(155);
    }

    public static void loadImage(int index, byte[] data, int offset, int length) {
        effectImages[index] = Image.createImage(data, offset, length);
    }

    private static void drawFrame(Graphics graphics, int frame, int x, int y, boolean flip) {
        // Рисование изображения эффекта целиком, при необходимости с отражением по горизонтали
        int width = effectImages[frame].getWidth();
        int height = effectImages[frame].getHeight();
        // Transform 2 mirrors horizontally; anchor 20 is top-left.
        graphics.drawRegion(effectImages[frame], 0, 0, width, height, flip ? 2 : 0, x, y, 20);
    }

    private static void drawOverlay(Graphics graphics, int x, int y, boolean flip) {
        // Рисование логотипа; при отражении привязка к левому краю, иначе к правому
        graphics.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), flip ? 2 : 0, x, y, flip ? 20 : 24);
    }

    private void drawSprite(Graphics graphics, int[] sprite, int base, int x, int y, int index) {
        // Рисование кадра спрайта из листа кадров с учетом точки привязки, отражения и отсечения
        if (!this.isSpriteVisible(sprite, base, x, y)) {
            return;
        }
        Image image = sprites[sprite[base + 10]];
        int width = sprite[base + 3];
        int height = sprite[base + 4];
        // Frames are read row by row; with 4 columns and width 16, index 6 gives srcX 32 and srcY
        // one frame height down.
        int srcX = index % sprite[base + 6] * width;
        int srcY = index / sprite[base + 6] * height;
        // The sign bit of the first sprite word is the mirror flag.
        int transform = (sprite[base + 0] & Integer.MIN_VALUE) != 0 ? 2 : 0;
        int anchorX = sprite[base + 8];
        int anchorY = sprite[base + 9];
        if (transform != 0) {
            // The anchor is mirrored with the frame: width 24 and anchorX 5 give 19.
            anchorX = width - anchorX;
        }
        int drawX = x - anchorX;
        int drawY = y - anchorY;
        // The clip is left set to this frame after the call.
        graphics.setClip(drawX, drawY, width, height);
        graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    private static void fillMeshTriangle(Graphics graphics, int x, int y, int packed, int meshIndex, int color) {
        // Рисование закрашенного треугольника по координатам из таблицы; номер 0 означает отсутствие треугольника
        int triangle;
        if ((triangle = packed & 0xFFFF) == 0) {
            return;
        }
        --triangle;
        // Triangle numbers start at 1; triangle 3 reads six coordinates from offset 12.
        int offset = triangle * 6;
        graphics.setColor(color);
        graphics.fillTriangle(x + GameScreen.animFrames[meshIndex][offset + 0], y + GameScreen.animFrames[meshIndex][offset + 1], x + GameScreen.animFrames[meshIndex][offset + 2], y + GameScreen.animFrames[meshIndex][offset + 3], x + GameScreen.animFrames[meshIndex][offset + 4], y + GameScreen.animFrames[meshIndex][offset + 5]);
    }
    // Runs before every state change; the level music loops until it is stopped here, and the
    // soft keys of the state being left are dropped.
    private void leaveState() {
        stopAllSounds();
        resetChannels();
    }

    private void resetAll() {
    }

    // Runs when a suspended game has been restored and goes on: it is no longer suspended.
    private void startPlayback() {
        deleteSaveData();
    }

    // Fallback of handleAction: a loading state counts its ticks, as layers 2 and 3 do.
    private void executeAction(int state) {
        if ((state & 0xF0000000) == 0x10000000) {
            frameCounter++;
        }
    }

    private void loadMaps() {
    }

    private void prepareRecords() {
        if (bestRecords == null) {
            readSavedState();
        }
    }

    private void setValue(int key, int value) {
    }

    private boolean isDialogAllowed() {
        return true;
    }
}
