import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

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
    int offsetY;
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
    private static final int[] bitMasks =
            {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
                    16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    private int[] keyMap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, '*', '0', '#', -11};

    long keyBits;
    long frameKeyBits;
    long pendingKeyBits;
    private int codeBuffer;
    private int[] cellValues;
    private int cursorPos;
    public int pressedKeys;
    protected int frameCounter;
    boolean needsRedraw;

    static final String[] nameTable =
            {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};

    /**
     * Parallel to nameTable; "bin" has no MIME type.
     */
    static final String[] labels =
            {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};

    private Player[] players;
    private InputStream[] soundStreams;
    private int[] mimeIndexes;
    private short[] shortData;
    private short[] tileFlags;
    private boolean[] loadedFlags;
    private int pendingCommand;
    private int loadedSoundBytes;
    private int idleLimit;
    private int menuOffset;
    public int[] flags;
    public int currentScreenId;
    public int screenArg;
    public int[] commandQueue;
    public int[] historyArgs;
    public int itemCount;
    public int[] codeData;
    public int[] palette;

    static final Image[] titleImages;
    static final int[] textX;
    static final int[] textY;
    static final int[] textWidth;
    static final int[] textHeight;
    static char[][] textChars;
    static int[][] textLineStarts;
    static int[][] textLineWidths;
    static Image backgroundImage2;
    static String currentText;
    static byte[] resourceBuffer;
    static int textCount;
    static int textCursor;
    static int textLimit;
    public static boolean paused2;
    public static int gameMode;
    static boolean dirty;
    static boolean redrawAll;
    static boolean busy;
    static long startTime;
    static long lastTime;
    static long elapsedTime;
    static int dirY;
    static int animTick;
    static int shapeQ;
    static int shapeR;
    static int shapeS;
    static int shapeT;
    static int shapeU;
    static int delayCounter;
    static int selectedIndex;
    static int flashTimer;
    static int heightBuffer;
    static int downRepeat;
    static int componentMask;
    static int maxRow;
    static int flashCountdown;
    static int mapHeight;
    static int scrollTarget;
    static int dwellCounter;
    static int progressScore;
    static int cursorX;
    static int cursorY;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static int moveSpeed;
    static int moveStep;
    static int waitTicks;
    static final int[] statusValues;
    static int boardX;
    static int boardY;
    static int boardWidth;
    static int boardHeight;
    static int rowCount;
    static int columnCount;
    static final char[] scoreDigits;
    static final char[] timeDigits;
    static int[] rowOffsets;
    static int[] columnOffsets;
    static final int[] bubbleX;
    static final int[] bubbleY;
    static final int[] bubbleSpeedX;
    static final int[] bubbleSpeedY;
    static final int[] bubbleState;
    static int[] mapCells;
    static int[] mapFlags;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[][] spriteFrames;
    static int[] enemyX;
    static int[] enemyY;
    static int[][] enemyPaths;
    static int[] itemX;
    static int[] itemY;
    static int[][] itemFrames;
    static int[][] animSequences;
    static int[] animLengths;
    static int[][] animDelays;
    static int[] animCounts;
    static int[][] tileLayers;
    static final Image[] tileImages;
    static int[] iconResourceIds;
    public static Image[] iconImages;
    static final int[] buttonResourceIds;
    static final int[] buttonPressedResourceIds;
    public static int[] buttonStates;
    public static final int[] frameResourceIds;
    static byte[] saveData;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static int[] particleLife;
    static int[] particleType;
    static int[] particleFrame;
    static int[] particleColor;
    static final int[] singleOption;
    static final int[] yesNoOptions;
    static final int[] soundOptions;
    static final int[] confirmOptions;
    static final int[] exitOptions;
    static final int[] levelOptions;
    static final int[] retryOptions;
    public static int[] playerStats;
    public static int[] enemyStats;
    public static int[] levelScores;
    public static int[] levelTimes;
    public static int[] levelStars;
    public static int[] unlockedLevels;
    public static int[] highScores;
    public static int[] bonusValues;
    public static int[] comboValues;
    public static int[] stageValues;
    public static int[] rewardValues;
    public static int[] penaltyValues;
    public static int[] limitValues;
    public static int[][] levelTables;
    public static int[] levelOrder;
    static Graphics bufferGraphics;
    public static int[] pointerPosition;
    static final int[] cornerSigns;
    public static int[] shakeX;
    public static int[] shakeY;
    public static int[] scrollOffset;
    public static int[] scrollLimits;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean soundOn;
    public static Image[] images;
    public static Image backgroundImage;
    public static final String[] languageCodes;
    public static int[] spriteOffsets;
    public static String languageName;
    public static byte[] levelData2;
    public static boolean forceUpdate;
    public static int languageIndex;
    public static int menuIndex;
    public static int menuCount;
    static Image[] images2;
    static int maxFixedValue;
    static int effectX;
    static int effectY;
    static int selectedRow;
    static int selectedColumn;
    static int effectTimer;
    static byte effectType;
    static int effectFrame;
    static byte effectDirection;
    static int hoverRow;
    static int hoverColumn;
    static int hoverX;
    static int hoverY;
    static int highlightColor;
    static int[] chainCells;
    static byte[] chainRows;
    static byte[] chainColumns;
    static byte[] chainTypes;
    static int[] fallX;
    static int[] fallY;
    static int[] fallSpeed;
    static byte[] fallTypes;
    static byte chainLength;
    static char[] singleChar;
    static byte fallCount;
    static byte[] matchRows;
    static byte[] matchColumns;
    public static int[] enemyTable;
    public static Image overlayImage;

    static {
        byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0,
                0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        titleImages = new Image[3];
        textX = new int[16];
        textY = new int[16];
        textWidth = new int[16];
        textHeight = new int[16];
        textChars = new char[16][];
        textLineStarts = new int[16][];
        textLineWidths = new int[16][];
        statusValues = new int[6];
        scoreDigits = new char[7];
        timeDigits = new char[8];
        bubbleX = new int[9];
        bubbleY = new int[9];
        bubbleSpeedX = new int[9];
        bubbleSpeedY = new int[9];
        bubbleState = new int[9];
        mapCells = new int[808];
        tileImages = new Image[14];
        iconResourceIds = new int[]{158, 159, 145, 151, 152, 153, 154, -1, 146, 147, 148, 149, 150, 160, 161, 162, 163, 164, 165,
                166, 156, 157, -1, -1};
        iconImages = new Image[24];
        buttonResourceIds = new int[]{135, 136, 137, 138, 139};
        buttonPressedResourceIds = new int[]{140, 141, 142, 143, 144};
        frameResourceIds = new int[]{128, 129, 130, 131, 132};
        singleOption = new int[]{2};
        yesNoOptions = new int[]{0, 1};
        soundOptions = new int[]{1, 2};
        confirmOptions = new int[]{0, 1};
        exitOptions = new int[]{0, 2};
        levelOptions = new int[]{2, 3, 4, 5};
        retryOptions = new int[]{0, 1};
        (new int[1])[0] = 0;
        int[] pairOneTwo = {1, 2};
        int[] pairZeroOne = {0, 1};
        pointerPosition = new int[2];
        // Four (x, y) sign pairs: (1,1), (1,-1), (-1,-1), (-1,1).
        cornerSigns = new int[]{1, 1, 1, -1, -1, -1, -1, 1};
        shakeX = new int[16];
        shakeY = new int[16];
        scrollOffset = new int[2];
        languageCodes = new String[]{"en", "fr", "it", "de", "es"};
        images2 = new Image[39];
        // Equals 320 << 16.
        maxFixedValue = 20971520;
        // -1 means no cell is selected or hovered.
        selectedRow = -1;
        selectedColumn = -1;
        hoverRow = -1;
        hoverColumn = -1;
        // Equals 0xFFFF0000.
        highlightColor = -65536;
        singleChar = new char[1];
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
            drawScene(g, this.stateFlags);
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
        cursorPos = 0;
        // cursorPos ends at 10, the number of codes keyPressed compares against.
        cellValues = new int[10];
        // 秘籍按键序列：每个十六进制位对应一个数字键
        cellValues[(cursorPos++)] = 7878704;
        cellValues[(cursorPos++)] = 7878705;
        cellValues[(cursorPos++)] = 7878706;
        cellValues[(cursorPos++)] = 7878707;
        cellValues[(cursorPos++)] = 7878708;
        cellValues[(cursorPos++)] = 7878709;
        cellValues[(cursorPos++)] = 7878710;
        cellValues[(cursorPos++)] = 7878711;
        cellValues[(cursorPos++)] = 7878712;
        cellValues[(cursorPos++)] = 7878713;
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
        setStateBits(0x20000000);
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
        // int holds the last eight keys. Any other key empties the buffer. A match with code i
        // sets bit i of pressedKeys and restarts the buffer.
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

        int key = codeBuffer & ~0;
        for (int i = 0; i < cursorPos; i++) {
            if (cellValues[i] == key) {
                pressedKeys |= 1 << i;
                codeBuffer = 0;
                break;
            }
        }

        int individualKeyBit = keyMask(keyCode);
        keyBits |= (long) individualKeyBit;
        pendingKeyBits |= (long) individualKeyBit;
        // Clearing the release bit keeps a key held when it is released and pressed again within
        // one tick.
        frameKeyBits &= (long) ~individualKeyBit;
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int bit = keyMask(keyCode);
        frameKeyBits |= (long) bit;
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
        this.profile = gameData;
        this.players = new Player[5];
        this.shortData = new short[5];
        this.loadedFlags = new boolean[5];
        this.tileFlags = new short[5];
        this.soundStreams = new InputStream[5];
        this.mimeIndexes = new int[5];
    }

    private void playClip(int type, int soundId) {
        playClipWith(type, soundId, 1, false);
    }

    /**
     * Uses idleLimit as the volume, so setIdleLimit(0) mutes every clip played this way.
     */
    private void playClipWith(int type, int soundId, int loops, boolean releaseOnEnd) {
        playClipWith(type, soundId, loops, releaseOnEnd, this.idleLimit);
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
            this.loadedFlags[slot] = releaseOnEnd;
            // One loop counter is shared by all slots; playerUpdate counts it down for slots
            // released on end. -1 is the MMAPI value for endless looping.
            this.menuOffset = loops;
            this.players[slot].setLoopCount(loops);
            // A volume of 100 or more leaves the player's current level.
            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) this.players[slot]).getControl("VolumeControl")).setLevel(volume);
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
            this.tileFlags[slot] = ((short) (this.tileFlags[slot] + 1));
        } catch (Exception e) {
        }
    }

    public final void stopAllSounds() {
        this.menuOffset = 0;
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

    public final void setIdleLimit(int limit) {
        this.idleLimit = limit;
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
            if ((slot != -1) && (this.loadedFlags[slot])) {
                // A clip looping with count -1 is not released at end of media.
                if ((event.equals("endOfMedia")) && (this.menuOffset == -1)) {
                    return;
                }
                if (--this.menuOffset <= 0) {
                    this.loadedFlags[slot] = false;
                    releasePlayerFor(this.shortData[slot]);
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
                if ((bytes = GameData.loadRecordBytes(soundId)) != null) {
                    formatIndex = GameData.recordLength() - 3;
                } else {
                    // 按扩展名依次尝试读取资源
                    formatIndex = 0;
                    // The first extension found wins, in nameTable order; its index selects the
                    // MIME type from labels.
                    while (formatIndex < nameTable.length) {
                        if ((bytes = GameData.readResource(GameData.recordName(soundId, nameTable[formatIndex]))) != null) {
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
                // Index 6 ("bin") has no entry in labels; its bytes are played as a tone sequence
                // through ToneControl.
                if (this.mimeIndexes[emptyIdx] == 6) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int b;
                    while ((b = stream.read()) != -1) {
                        out.write(b);
                    }
                    this.players[emptyIdx] = Manager.createPlayer("device://tone");
                    this.players[emptyIdx].realize();
                    ToneControl toneControl = (ToneControl) ((Controllable) this.players[emptyIdx]).getControl("ToneControl");
                    toneControl.setSequence(out.toByteArray());
                } else {
                    this.players[emptyIdx] = Manager.createPlayer(stream, labels[this.mimeIndexes[emptyIdx]]);
                }
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }
            this.soundStreams[emptyIdx] = stream;
            this.players[emptyIdx].addPlayerListener(this);
        }
        this.shortData[emptyIdx] = ((short) soundId);
        this.tileFlags[emptyIdx] = 0;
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
    }

    public final void releaseAllSounds() {
        for (int i = 0; i < this.shortData.length; i++) {
            // Id 0 marks an empty slot.
            if (this.shortData[i] != 0) {
                releasePlayerFor(this.shortData[i]);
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
            if (this.shortData[i] == soundCode) {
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
                            if (this.tileFlags[i] < count) {
                                slot = i;
                                count = this.tileFlags[i];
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
        this.commandQueue = new int[8];
        this.historyArgs = new int[8];
    }

    private void initGame() {
        initScreen();
        this.codeData = GameData.loadCodeData(221);
        leaveState();
        this.needsRedraw = true;
    }

    /**
     * Writes a four-int button entry into slot 0 (palette[4..7]) or, if palette[5] is already set,
     * into slot 1 (palette[8..11]). palette[2] counts pushes. An entry whose second value is 2
     * ends up in slot 1, and one with value 1 in slot 0. Pushing (1027,2,0,0x80000) alone first
     * lands in slot 0 with palette[5]==2 and is then swapped into slot 1.
     */
    private void pushQueue(int a, int b, int c, int d) {
        int k = 4;
        if (this.palette[5] != 0) {
            k += 4;
        }
        this.palette[(k++)] = a;
        this.palette[(k++)] = b;
        this.palette[(k++)] = c;
        this.palette[k] = d;
        this.palette[2] += 1;
        // The swap exchanges both slots whole, so the empty slot moves along with the filled one.
        if ((this.palette[9] == 1) || (this.palette[5] == 2)) {
            int[] swap = new int[4];
            System.arraycopy(this.palette, 4, swap, 0, 4);
            System.arraycopy(this.palette, 8, this.palette, 4, 4);
            System.arraycopy(swap, 0, this.palette, 8, 4);
        }
    }

    /**
     * The first call allocates 12 ints; later calls zero them in place. pushQueue needs this to
     * have run.
     */
    private void clearQueue() {
        if (this.palette == null) {
            this.palette = new int[12];
            return;
        }
        for (int i = 0; i < this.palette.length; i++) {
            this.palette[i] = 0;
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
        // keyNum 0 reads palette[7] and keyNum 1 reads palette[11].
        if ((funcArg = this.palette[(4 + keyNum * 4 + 3)]) == 0) {
            return false;
        }
        handleKeyAction(funcArg);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private int openScreen(int screenId, int init) {
        int arg = enterScreen(screenId);
        this.screenArg = init;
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
        this.flags = extractBlock(screenId);
        // openScreen overwrites screenArg after this returns.
        this.screenArg = this.flags[3];
        int nextScreenId = this.flags[1];
        int funcArg = this.flags[2];
        // Bit 0x1000 of flags[1] keeps the screen out of the commandQueue history.
        if ((nextScreenId & 0x1000) == 0) {
            this.commandQueue[(this.itemCount++)] = screenId;
        }
        if ((nextScreenId & 0xF00) == 256) {
            switch (nextScreenId & 0xFF) {
                case 3:
                    pushQueue(1027, 2, 0, 0x80000);
                    break;
                default:
                    // With a previous screen in history, both entries are pushed. The first screen
                    // gets only the 1029 entry.
                    if (this.itemCount > 1) {
                        pushQueue(1029, 1, 0, 0x100000);
                        pushQueue(1027, 2, 0, 0x80000);
                    } else {
                        pushQueue(1029, 1, 0, 0x100000);
                    }
                    break;
            }
        } else if ((nextScreenId & 0xF00) == 512) {
            // Pushes two consecutive entries from the block. For example, funcArg 1 reads
            // flags[8..11] and flags[12..15].
            int j = 4 + funcArg * 4;
            pushQueue(this.flags[j + 0], this.flags[(j + 1)], this.flags[(j + 2)], this.flags[(j + 3)]);
            pushQueue(this.flags[(j + 4 + 0)], this.flags[(j + 4 + 1)], this.flags[(j + 4 + 2)], this.flags[(j + 4 + 3)]);
        }
        if ((this.stateFlags & 0xF0000000) == 536870912) {
            this.needsRedraw = true;
        }
        return screenId;
    }
}
