import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int gameState;
    public Profile profile;
    public int viewWidth;
    public int viewHeight;
    int keyStates;
    private Thread gameThread;
    protected long animationTime;
    boolean running;
    private int targetScreen;
    private int previousScreen;
    private int transitionStep;
    public int score;
    protected int frameCounter;
    private int menuIndex;
    private int menuOffset;
    private int menuSize;
    private int menuTop;
    public int[] flags;
    public int currentScreenId;
    public int animFrame;
    public int[] commandQueue;
    public int itemCount;
    public int[] menuValues;
    static char[][] textBuffer;
    static int levelCount;
    static int currentLevel;
    public static boolean paused2;
    static long startTime;
    static int textIndex;
    static int animTick;
    static int textLength;
    static int textOffset;
    static int lineCount;
    static int lineHeight;
    static int scrollLine;
    static int textX;
    static int textY;
    static int textColor;
    static final int[] screenTable;
    static int[] layoutTable;
    static int[][] tileGrid;
    static int[][] tileGridBackup;
    public static final int[] musicTracks;
    public static int[] spriteX;
    public static int[] spriteY;
    static final int[] frameOffsets;
    public static int[] spriteFrames;
    public static int[] spriteFlags;
    public static Image[] images;
    public static final String[] labelNames;
    public static String levelText;
    public static byte[] levelData2;
    public static boolean forceUpdate;
    public static int accumulatedTime;
    public static int pendingKeysLow;
    public static int pendingKeysHigh;
    static Image[] images2;
    static int goldCount;
    static int scrollSpeed;
    static int scrollTarget;
    static int lastSoundA;
    static int lastSoundB;
    static int cursorCell;
    static byte difficulty;
    static int slideOffset;
    static byte blinkPhase;
    static int lastButton;
    static int nextScreen;
    static int progressScore;
    static int timeLimit;
    static int dwellCounter;
    static int[] blockedCells;
    static byte[] levelBytes;
    static byte[] redBytes;
    static byte[] cellMap;
    static int[] rowCounts;
    static int[] cachedTiles;
    static byte checksumByte;
    static byte slotMask;
    static byte[] paletteA;
    static byte[] paletteB;
    public static int[] levelScores;
    public static Image bufferImage;

    // -----------------------------------------------------------------------
    //  Lifecycle and state dispatcher
    // -----------------------------------------------------------------------

    private void readSavedState() {
        paletteA = new byte[3];
        paletteB = new byte[3];
        cellMap = new byte[336];
        rowCounts = new int[112];
        boolean ok = false;
        byte[] store = profile.readSlot(0);
        frameCounter++;
        if (store != null) {
            try {
                int ver;
                // Slot 0 layout: version byte 121, three ints at offsets 1, 5 and 9, then 336
                // cellMap bytes at 13, 112 rowCounts ints (448 bytes) at 349, paletteA at 797 and
                // paletteB at 800, so a complete record is at least 803 bytes long.
                if ((ver = store[0] & 255) == 121) {
                    currentLevel = readInt2(store, 1);
                    progressScore = readInt2(store, 5);
                    timeLimit = readInt2(store, 9);
                    int pos = 13;
                    frameCounter++;
                    System.arraycopy(store, pos, cellMap, 0, cellMap.length);
                    frameCounter++;
                    bytesToIntArray(rowCounts, store, pos + cellMap.length);
                    pos = pos + cellMap.length + (rowCounts.length << 2);
                    frameCounter++;
                    System.arraycopy(store, pos, paletteA, 0, 3);
                    pos += 3;
                    frameCounter++;
                    System.arraycopy(store, pos, paletteB, 0, 3);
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
        levelData2 = Profile.readRecord(levelText);
        if (levelData2 != null) {
            int ver = levelData2[0] & 255;
            if (ver != 121)
                deleteSaveData();
        }
    }

    private void saveRecord() {
        if (levelData2 != null)
            profile.writeRecord(levelText, levelData2);
    }

    private void restoreProgress() {
        boolean ok = false;
        try {
            if (levelData2 != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(levelData2);
                DataInputStream dis = new DataInputStream(bais);
                // Skips the version byte that buildSaveData writes first. The read order here must
                // match the write order there.
                dis.read();
                currentLevel = dis.readInt();
                // currentLevel has to be read before loadAll, because loadAll takes the two
                // blockedCells entries at indexes currentLevel * 2 and currentLevel * 2 + 1.
                resetState(8);
                loadAll(redBytes, levelBytes, blockedCells[currentLevel << 1],
                        blockedCells[(currentLevel << 1) + 1], false);
                readState(dis);
                dis.close();
                ok = true;
            }
        } catch (Exception e) { /* fall through */ }
        // If restoring fails, the stored record is also deleted, so the same broken data is not
        // offered again through hasSaveData.
        if (!ok) {
            resetState(8);
            deleteSaveData();
        }
    }

    private void buildSaveData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The header is the version byte 121 plus a 4-byte big-endian currentLevel, 5 bytes in
            // all, and writeState follows it. If writing throws, levelData2 keeps its previous
            // contents.
            dos.write(121);
            dos.writeInt(currentLevel);
            writeState(dos);
            baos.close();
            levelData2 = baos.toByteArray();
        } catch (Exception e) { /* ignore */ }
    }

    private static void deleteSaveData() {
        // The in-memory copy is cleared first, so hasSaveData reports false even when deleting the
        // record store throws.
        levelData2 = null;
        try {
            RecordStore.deleteRecordStore(levelText);
        } catch (Exception e) { /* ignore */ }
    }

    private void resetProgress() {
        // In cellMap and in both palettes, -1 marks an empty slot.
        for (int i = 0; i < cellMap.length; i++)
            cellMap[i] = -1;
        for (int i = 0; i < 3; i++) {
            paletteA[i] = -1;
            paletteB[i] = -1;
        }
        for (int i = 0; i < rowCounts.length; i++)
            rowCounts[i] = 0;
        currentLevel = 0;
        progressScore = 1;
        // These values are shifted by 16 like the other fixed-point values here: 128 << 16 is
        // 128.0, and -(1 << 16) is -1.0, whose low 16 bits are zero. That passes the (dwellCounter
        // & 65535) == 0 check in handleKeyAction.
        timeLimit = 128 << 16;
        dwellCounter = -(1 << 16);
        profile.setScreen(0, null, true);
    }

    private static boolean hasSaveData() {
        return levelData2 != null;
    }

    private void onStateChange() {
        int mode = gameState & 0xF000;
        resetStack();
        if (mode == (3 << 12)) {
            if (!isMessageShowing()) {
                stopGame();
                buildSaveData();
                queueScreen(168);
            }
        } else
            queueScreen(140);
    }

    private boolean handleBack() {
        // While the top nibble is 1 (0x10000000), back is not consumed and false is returned to
        // the caller.
        if ((gameState & 0xF0000000) == 268435456)
            return false;
        if ((gameState & 0xF000) == (3 << 12)) {
            stopGame();
            buildSaveData();
            queueScreen(168);
        }
        redraw();
        return true;
    }

    private void drawDialog(Graphics g, int mode) {
        int textId = mode >= 9 ? 1001 : 1000;
        String text = getText(textId);
        int w = measureString(text) + 12;
        // The box is centred on the 240-pixel width. Text 100 pixels wide gives w = 112 and x =
        // 64. Anchor 17 is HCENTER | TOP.
        drawFilledBox(g, (240 - w) >> 1, 151, w, getFontHeight() + 8, -12889709);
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
                if (images2[0] == null)
                    break;
                // In mode 8 the scene is rendered into images2[3] off-screen and then copied,
                // anchor 20 being TOP | LEFT. Other modes draw images2[0] centred at the integer
                // part of goldCount.
                if ((state & 4095) == 8) {
                    drawScene(images2[3].getGraphics());
                    g.drawImage(images2[3], 0, 0, 20);
                    drawWaves(g, goldCount >> 16, 0);
                } else
                    g.drawImage(images2[0], 120, goldCount >> 16, 17);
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
    private synchronized void advanceTime(long dt, int state, long press, long hold) {
        // Time arrives in whatever steps the caller gives, but the game runs only in 50 ms ticks.
        // Shorter steps only collect key bits, so a key seen between ticks is still delivered.
        accumulatedTime += (int) dt;
        if (accumulatedTime < 50) {
            pendingKeysLow |= (int) press;
            pendingKeysHigh |= (int) hold;
            return;
        }
        press |= pendingKeysLow;
        hold |= pendingKeysHigh;
        pendingKeysLow = 0;
        pendingKeysHigh = 0;
        int ticks = 0;
        forceUpdate = true;
        do {
            accumulatedTime -= 50;
            // At most two ticks are processed per call. Any further whole ticks only use up time.
            // forceUpdate is cleared by handleCommand and handleKeyAction, and if that happens the
            // second tick is dropped. Example: 170 ms runs up to two ticks, skips the third and
            // carries 20 ms forward.
            if (ticks == 0 || (forceUpdate && ticks < 2)) {
                processInput(50L, state, press, hold);
                // The hold bits reach only the first processed tick, while the press bits are
                // passed to both.
                hold = 0L;
            }
            ticks++;
        } while (accumulatedTime >= 50);
    }

    /**
     * Runs one tick, dispatching on the layer and mode bits of the state.
     */
    private void processInput(long dt, int state, long press, long hold) {
        if (!isMessageShowing())
            ++animTick;

        int layerBits = state & -268435456;
        int layer = state & 61440;
        int mode = state & 4095;

        // Bit 512 of score toggles paused2, and score is cleared so the toggle fires only once.
        if ((score & 512) != 0) {
            paused2 = !paused2;
            score = 0;
        }
        if (paused2 && (hold & 1024L) != 0L) {
            // Steps to the next label set and wraps around. With 3 labels, index 2 goes to 0, and
            // a setting byte of -1 gives 0.
            int nextLanguage = (readSettingByte() + 1) % labelNames.length;
            setLanguage(nextLanguage);
            if (layer == (2 << 12))
                setupMenu();
        }

        if (layer == (3 << 12)) {
            switch (layerBits | mode) {
                case 536870912:
                    if (score != 0) {
                        setStatus(score, true);
                        score = 0;
                    }
                    update(dt, press, hold);
                    return;
                case 0:
                    score = 0;
                    frameCounter = 0;
                    resetChannels();
                    if (hasSaveData()) {
                        goToScreen(3);
                        return;
                    }
                    clearTextBuffers();
                    resetState(8);
                    goToScreen(2);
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
                case 536870912: {
                    int lang = readSettingByte();
                    // A negative setting byte means no language has been applied, so screen 32 is
                    // queued instead.
                    if (lang < 0) {
                        queueScreen(32);
                        return;
                    }
                    setLanguage(lang);
                    queueScreen(56);
                    return;
                }
                case 0:
                    goToScreen(-1);
                    return;
                case 2:
                    frameCounter = 0;
                    goToScreen(1);
                    return;
                case 536870914:
                    // The screen moves on after 3000 ms or on any hold bit.
                    if (animationTime > 3000L || hold != 0L) {
                        animationTime = 0L;
                        enterState(4);
                    }
                    return;
                case 4:
                    images2[0] = images2[2];
                    // The image starts fully above the screen, at -height in 16.16 fixed point.
                    // The target is half the spare height, so a 200-pixel image settles at y = 60
                    // and ends up vertically centred.
                    goldCount = -(images2[0].getHeight() << 16);
                    int pad = 320 - images2[0].getHeight();
                    scrollTarget = (pad >> 1) << 16;
                    scrollSpeed = 65536;
                    animationTime = 0L;
                    refreshView();
                    return;
                case 8:
                    resetScroll();
                    refreshView();
                    return;
                case 536870916:
                    scrollSpeed += 2048;
                    goldCount += scrollSpeed * 50;
                    if (goldCount > scrollTarget) {
                        int oldV = scrollSpeed;
                        // Each overshoot bounces back at 71/256 of the speed. For example, 131072
                        // (2.0) becomes -36352.
                        scrollSpeed = -(scrollSpeed * 71 >> 8);
                        goldCount = scrollTarget;
                        if (oldV != 0 && scrollSpeed == 0)
                            animationTime = 0L;
                        // Settling is checked only after the target is crossed. The image stops
                        // once it moves less than one pixel per 50 ms tick, which means
                        // |scrollSpeed| < 1311.
                        if (abs(scrollSpeed * 50) < 65536) {
                            scrollSpeed = 0;
                            goldCount = scrollTarget;
                            if (animationTime > 3000L || hold != 0L) {
                                animationTime = 0L;
                                enterState(8);
                            }
                        }
                    }
                    return;
                case 536870920:
                    update(dt, press, hold);
                    updateScroll();
                    boolean done = isScrollDone();
                    if (done && readGameState() == 4) {
                        drawScene(images2[3].getGraphics());
                        onStateChange();
                    }
                    return;
                default:
                    onEvent(dt, state, press, hold);
                    return;
            }
        }

        if (layer == (2 << 12)) {
            switch (layerBits) {
                case 0:
                    resetAll();
                    if (mode == 9) {
                        goToScreen(4);
                        return;
                    } else if (mode == 10) {
                        goToScreen(5);
                        return;
                    }
                    images2[0] = null;
                    images2[1] = null;
                    images2[2] = null;
                    setupMenu();
                    refreshView();
                    return;
                case 268435456:
                    frameCounter++;
                    return;
                case 536870912:
                    // Bits 16 and 64 are copied to 65536 and 131072, so a test of either bit of a
                    // pair sees the same key. The masks 65552 and 131136 in smoothAxis are these
                    // pairs combined.
                    if ((press & 16L) != 0L)
                        press |= 65536L;
                    if ((press & 64L) != 0L)
                        press |= 131072L;
                    processInput2(dt, state, press, hold);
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
        goldCount = 320 << 16;
    }

    private static boolean isScrollDone() {
        return (goldCount >> 16) >= 320;
    }

    private static boolean updateScroll() {
        // Speed grows away from zero in its own direction, and movement uses a factor of 80, not
        // the 50 used when scrolling in. At the top the scroll is clamped to 0 and bounces at
        // 70/256 of its speed.
        scrollSpeed += scrollSpeed < 0 ? -4096 : 4096;
        goldCount -= scrollSpeed * 80;
        if (goldCount < 0) {
            scrollSpeed = -(scrollSpeed * 70 >> 8);
            goldCount = 0;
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
                stopPlayback();
            startSound(0, musicTracks[tileLevel(currentLevel, blockedCells, levelBytes)],
                    -1, false);
        }
        applyMode(state);
    }

    private void handleKeyAction(int key) {
        int screenId = flags[1] & 255;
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
                    changeState(12288);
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
                checksumByte--;
                int cell = base + checksumByte;
                // Each level has six cellMap bytes, starting at currentLevel * 6. A stored byte is
                // cursorCell + 24, and an empty slot shows as cursor 33.
                cursorCell = cellMap[cell] != -1 ? cellMap[cell] - 24 : 33;
                break;
            }
            case 1073741839:
                copyPalette();
                break;
            case 1073741840:
                changeState(12288);
                break;
            case 1073741841:
                deleteSaveData();
                changeState(12288);
                break;
            case 1073741843:
                setLanguage(animFrame);
                if (itemCount - 1 <= 0) {
                    queueScreen(56);
                } else {
                    animationTime = 0L;
                    lastButton = 524288;
                    blinkPhase = 2;
                    resetScroll();
                }
                break;
            case 1073741844:
                profile.setSetting(1, 1);
                changeState(4098);
                break;
            case 1073741845:
                profile.setSetting(1, 0);
                profile.setSetting(0, 0);
                changeState(4098);
                break;
            case 1073741846:
                nextScreen = 0;
                resetStack();
                enterState(9);
                break;
            case 1073741847:
                scheduleTransition(28);
                break;
        }
    }

    private void copyPalette() {
        int base = currentLevel * 6;
        if ((slotMask & 1) != 0) {
            paletteA[0] = cellMap[base + 0];
            paletteA[1] = cellMap[base + 1];
            paletteA[2] = cellMap[base + 2];
        }
        if ((slotMask & 2) != 0) {
            paletteB[0] = cellMap[base + 3];
            paletteB[1] = cellMap[base + 4];
            paletteB[2] = cellMap[base + 5];
        }
        enterState(10);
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
                startChannel(ch1, 1, 0, snd1);
            if (snd2 != -1)
                startChannel(ch2, 2, 0, snd2);
            lastSoundA = snd1;
            lastSoundB = snd2;
        }
    }

    private void resetChannels() {
        // With both set to -1, the next updateChannels call restarts any pair that has a new sound
        // that is neither 0 nor -1. A sound of -1 leaves its channel off.
        lastSoundA = lastSoundB = -1;
        clearInput();
    }

    // -----------------------------------------------------------------------
    //  Menu setup and selection update methods
    // -----------------------------------------------------------------------

    private void setupMenu() {
        int screenId = flags[1] & 255;
        int ch1 = -1, snd1 = -1;
        int ch2 = -1, snd2 = -1;

        if ((flags[1] & 256) != 0) {
            ch1 = 1029;
            snd1 = 1048576;
            if (itemCount > 1) {
                ch2 = 1027;
                snd2 = 524288;
            }
        }

        if (screenId == 18) {
            if (!hasSaveData() && flags[2] == 6) {
                // Removes the four-int entry at flags[4..7] by shifting later entries down. The
                // count in flags[2] drops from 6 to 5, so the duplicated tail falls out of range.
                for (int i = 8; i < flags.length; i++)
                    flags[i - 4] = flags[i];
                flags[2]--;
            }
        } else if (screenId == 20) {
            animFrame = readSettingByte();
            if (animFrame < 0)
                animFrame = 0;
        } else if (screenId == 3) {
            if (currentScreenId == 132) {
                ch1 = 1028;
                snd1 = 1073741847;
                String hintText;
                if (currentLevel >= 49) {
                    hintText = getText(1015);
                } else {
                    // Names are chosen by level modulo 9. For example, level 10 uses texts 1008
                    // and 1009.
                    int lvl1 = currentLevel % 9;
                    int lvl2 = (currentLevel + 1) % 9;
                    String prefix = getText(1013);
                    String rep1 = replaceToken(prefix, "%A", getText(1007 + lvl1));
                    String rep2 = replaceToken(rep1, "%B", getText(1007 + lvl2));
                    hintText = rep2;
                }
                layoutText(0, hintText, 210);
            } else if ((flags[5] & 1) != 0) {
                setTextFromId(0, flags[4], 210);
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
                for (int i = 0; i < itemCount; i++) {
                    if (commandQueue[i] == 168) {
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
            checksumByte = 2;
            if ((slotMask & 2) != 0)
                checksumByte = 5;
            while (checksumByte > getSlotLimit() && cellMap[base + checksumByte] == -1)
                checksumByte--;
            cursorCell = cellMap[base + checksumByte] != -1
                    ? cellMap[base + checksumByte] - 24 : 33;
            if (checksumByte == getSlotBase()) {
                ch1 = 1030;
                snd1 = 1073741839;
            } else {
                ch1 = 1029;
                snd1 = 1073741837;
            }
            if (checksumByte != getSlotLimit()) {
                ch2 = 1027;
                snd2 = 1073741838;
            }
        } else if (screenId == 16) {
            checksumByte = -1;
        }

        // -1 means no pending selection. A value set by handleKeyAction is used once, as the
        // initial animFrame.
        if (nextScreen != -1) {
            animFrame = nextScreen;
            nextScreen = -1;
        }
        cachedTiles = new int[5];
        for (int i = 0; i < 5; i++)
            cachedTiles[i] = -1;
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

    private int smoothAxis(int val, int min, long press, long hold) {
        if (difficulty < 0) {
            // A slide runs from ±256 back to 0 in steps of 64, which takes four calls. New
            // movement is accepted only once the slide has finished.
            slideOffset -= 64;
            if (slideOffset == 0)
                difficulty = 0;
        } else if (difficulty > 0) {
            slideOffset += 64;
            if (slideOffset == 0)
                difficulty = 0;
        }

        if (difficulty == 0) {
            if ((hold & 65552L) != 0L || (press & 65552L) != 0L) {
                val = wrapIndex(val, -1, min);
                slideOffset = 256;
                difficulty = -1;
            } else if ((hold & 131136L) != 0L || (press & 131136L) != 0L) {
                val = wrapIndex(val, 1, min);
                slideOffset = -256;
                difficulty = 1;
            } else if ((hold & 1048608L) != 0L)
                return -1;
        }

        return val;
    }

    private static void advanceCursor() {
        checksumByte++;
        int base = currentLevel * 6;
        int cell = base + checksumByte;

        // Both slot groups in use: fill an empty second group from the first
        if (slotMask == 3 && checksumByte == 3 && cellMap[cell] == -1 && paletteA[0] == -1) {
            // With both groups in use, moving onto an empty slot 3 while paletteA is unset copies
            // slots 0..2 into 3..5 and jumps the cursor to slot 5.
            cellMap[cell] = cellMap[cell - 3];
            cellMap[cell + 1] = cellMap[cell - 2];
            cellMap[cell + 2] = cellMap[cell - 1];
            cell += 2;
            checksumByte += 2;
        }

        if (cellMap[cell] != -1) {
            cursorCell = cellMap[cell] - 24;
            cellMap[cell] = (byte) (cursorCell + 24);
        }
    }

}
