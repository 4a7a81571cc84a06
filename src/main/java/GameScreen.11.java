import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameData resources;
    public int mode;
    public int viewY;
    int lapCount;
    private Thread gameThread;
    private long lastTickTime;
    protected long elapsedTime;
    private int extraState;
    /**
     * bitMasks[i] equals 1 << i for i from 0 to 25.
     */
    private static final int[] bitMasks = {
        1,
        2,
        4,
        8,
        16,
        32,
        64,
        128,
        256,
        512,
        1024,
        2048,
        4096,
        8192,
        16384,
        32768,
        65536,
        131072,
        262144,
        524288,
        1048576,
        2097152,
        4194304,
        8388608,
        16777216,
        33554432
    };
    public int commandFlags;
    protected int frameCounter;
    private InputStream[] streams;
    public int stage;
    static int currentLevel;
    static long elapsedMillis;
    static long bonusTimer;
    static int pressedKeys;
    static int cameraShift;
    static int delayCounter;
    static int bonus;
    static int lives;
    static int cameraX;
    static int cameraY;
    static int cameraMinY;
    static int selectedIndex;
    static final int[] levelRewards;
    static final char[] charSet;
    static int[][] gridA;
    static int[] durations;
    static int[] itemY;
    static int[][] animationMatrix;
    static int[] pathPriority;
    static final Image[] buttonImages;
    public static Image[] icons;
    public static int[] auxData;
    public static int[] enemyTable;
    public static int[] chestList;
    public static int[] bulletState;
    public static int[] stage14Data;
    public static int[] drawQueue;
    public static int[][] cellGrid;
    public static int[] chunkSizes;
    public static int[] spriteY;
    static final int[] directionTable;
    public static int[] directionOffsets;
    public static int[] directionSteps;
    public static int[] directionLimits;
    public static int[] directionFlags;
    public static int gameWidth;
    public static int gameHeight;
    public static boolean soundOn;
    public static final String[] languageCodes;
    public static String languageName;
    static Image[] dialogImages;
    static int goldCount;
    static int progressScore;
    static int timeLimit;
    static int dwellCounter;
    static int[] blockedCells;
    static byte[] alphaBytes;
    static byte[] redBytes;
    static byte[] greenBytes;
    static int[] rowCounts;
    static int[] selectionCache;
    static byte[] blueBytes;
    static byte checksumByte;
    static char[] checksumChars;
    static byte seedByte;
    static byte[] saveBytes;
    static byte[] loadBytes;

    // Evalúa las condiciones de cada bloque del script y, si se cumplen, ejecuta sus acciones
    private void applyScript() {
        if (stage14Data.length == 0)
            return;
        int chunkBase = 0;
        int chunkId = 917504;

        do {
            boolean flag = false;
            int capacity = 0;
            int count = 0;
            
            if ((stage14Data[chunkBase + 0] & 1) != 0) {
                capacity = stage14Data[chunkBase + 1];
                int index = 3;
                
                while (index < 3 + capacity) {
                    int op = stage14Data[chunkBase + index];
                    
                    // A word with either low bit set is a logical operator and takes one word.
                    // Anything else is a five-word condition: op, cellRef, offset, value0, value1.
                    if ((op & 3) != 0) {
                        // Operators get the sign bit so the evaluator can tell them apart from the
                        // 0/1 condition results stored beside them.
                        directionOffsets[count++] = op | -2147483648;
                        ++index;
                    } else {
                        boolean ok;
                        int indicesInChunk = stage14Data[chunkBase + index + 1];
                        int idx = sumChunk(indicesInChunk);
                        int chunkOffsetCondition;
                        switch (op & 2044) {
                            case 4:
                                int expect = stage14Data[chunkBase + index + 3];
                                chunkOffsetCondition = stage14Data[chunkBase + index + 4];
                                // Masked test: the cell at the base index, ANDed with the mask in
                                // word 4, must equal word 3 exactly. Word 2 is not used here.
                                ok = (cellGrid[indicesInChunk >> 16 & '\uffff'][idx + 0] & chunkOffsetCondition) == expect;
                                break;
                            default:
                                int chunkOffset = stage14Data[chunkBase + index + 2];
                                directionLimits[0] = stage14Data[chunkBase + index + 3];
                                directionLimits[1] = stage14Data[chunkBase + index + 4];
                                // Bit 4096 passes value0 through scaleFrame and bit 8192 passes
                                // both values through applyScale17. Actions use the same bits, so
                                // the two paths must stay identical.
                                if ((op & 4096) != 0)
                                    scaleFrame(directionLimits, 0);

                                if ((op & 8192) != 0) {
                                    applyScale17(directionLimits, 0);
                                    applyScale17(directionLimits, 1);
                                }
                                ok = evalCondition(op, cellGrid[indicesInChunk >> 16 & '\uffff'][idx + chunkOffset], directionLimits[0]) ? true : false;
                                // Bit 16384 also compares the next cell against value1, and both
                                // tests must hold.
                                if ((op & 16384) != 0)
                                    ok = ok & evalCondition(op, cellGrid[indicesInChunk >> 16 & '\uffff'][idx + chunkOffset + 1], directionLimits[1]);
                                break;
                        } directionOffsets[count++] = ok ? 1 : 0;
                        int n3 = 5;
                        index += n3;
                    }
                }
                
                int stackOps = count;
                int[] calc1 = directionOffsets;
                int[] calc2 = directionSteps;
                
                // With one result, that result decides. With three, a trailing operator word equal
                // to 0x80000002 gives OR and anything else gives AND.
                if (stackOps == 1) {
                    flag = calc1[0] == 1 ? true : false;
                } else if (stackOps == 3) {
                    if (calc1[2] == -2147483646) {
                        flag = (calc1[0] | calc1[1]) == 1 ? true : false;
                    } else {
                        flag = (calc1[0] & calc1[1]) == 1 ? true : false;
                    }

                } else {
                    // General case: the tokens are read as postfix. Each pass folds every
                    // value-value-operator triple into one value in the other buffer and copies
                    // other tokens across. The buffers then swap until one value remains.
                    while (stackOps != 0) {
                        if (stackOps == 1) {
                            flag = calc1[0] == 1;
                            stackOps = 0;
                        } else {
                            int readPos = 0;
                            int writePos = 0;
                            
                            while (readPos < stackOps) {
                                int product;
                                int left = calc1[readPos + 0];
                                int right = calc1[readPos + 0 + 1];
                                int operator = calc1[readPos + 0 + 2];
                                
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
                                    
                                    calc2[writePos++] = product;
                                    readPos += 3;
                                } else {
                                    do {
                                        int[] target = calc2;
                                        int source = readPos;
                                        readPos = source + 1;
                                        if (((target[writePos++] = calc1[source]) & 128) != 128) continue;
                                        break;
                                    } while (readPos < stackOps);
                                }
                            }
                            
                            stackOps = writePos;
                            int[] arr = calc1;
                            calc1 = calc2;
                            calc2 = arr;
                        }
                    }
                }
                if (flag) {
                    
                    // The enabled bit is cleared before the actions run, so a one-shot chunk fires
                    // once even if an action changes the cells it tests.
                    if ((stage14Data[chunkBase + 0] & 2) != 0)
                        stage14Data[chunkBase + 0] &= -2;
                    
                    // Actions start right after the condition words and are five words each: type,
                    // cellRef, offset, value0, value1.
                    int k = chunkBase + 3 + stage14Data[chunkBase + 1];
                    
                    for (int end = k + stage14Data[chunkBase + 2]; k < end; k += 5) {
                        
                        int actionType = stage14Data[k + 0];
                        int cellRef = stage14Data[k + 1];
                        int actionOffset = stage14Data[k + 2];
                        directionLimits[0] = stage14Data[k + 3];
                        directionLimits[1] = stage14Data[k + 4];
                        
                        int actionIdx = sumChunk(cellRef);
                        
                        switch (actionType & 2044) {
                            case 256: {
                                if ((actionType & 4096) != 0) {
                                    scaleFrame(directionLimits, 0);
                                }

                                if ((actionType & 8192) != 0) {
                                    applyScale17(directionLimits, 0);
                                    applyScale17(directionLimits, 1);
                                }

                                // Row is cellRef's high 16 bits. Column is sumChunk(cellRef) plus
                                // the offset.
                                cellGrid[cellRef >> 16 & '\uffff'][actionIdx + actionOffset] = directionLimits[0];

                                if ((actionType & 16384) != 0) {
                                    cellGrid[cellRef >> 16 & '\uffff'][actionIdx + actionOffset + 1] = directionLimits[1];
                                }
                                break;
                            }
                            case 512: {
                                // Type 512 first clears the value1 bits at the base cell, then
                                // sets the value0 bits. Reversing the order would wipe bits that
                                // were just set.
                                cellGrid[cellRef >> 16 & '\uffff'][actionIdx + 0] &= ~directionLimits[1];
                                cellGrid[cellRef >> 16 & '\uffff'][actionIdx + 0] |= directionLimits[0];
                                break;
                            }
                            case 1024: {
                                activateItem(actionIdx);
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
            chunkBase += chunkLength(currentId, stage14Data, chunkBase);
        } while (chunkBase < stage14Data.length);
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
        directionFlags = new int[0x80];
    }
    /**
     * soundOn serves here as the burst-running flag and gameWidth/gameHeight as the burst origin.
     * A new burst is refused while one is still alive.
     */
    private static boolean startParticles(int x, int y, int colorA, int colorB) {
        if (soundOn) {
            return false;
        } else {
            soundOn = true;
            gameWidth = x;
            gameHeight = y;

            for(int i = 0; i < 128; i += 8) {
            	directionFlags[i + 6] = 0;
            	directionFlags[i + 7] = 0;
                int angle = GameData.randomInt(180) + 90;
                directionFlags[i + 4] = (sine(angle) << 6) + sine(angle) * GameData.randomInt(32);
                directionFlags[i + 5] = (cosine(angle) << 7) + cosine(angle) * GameData.randomInt(64);
                directionFlags[i + 2] = 0;
                // A constant 0.5 pixel per tick downward acceleration in 16.16.
                directionFlags[i + 3] = 32768;
                // i >> 3 is the particle number, so odd particles take colorA and even ones
                // colorB.
                directionFlags[i + 1] = (i >> 3 & 1) == 1 ? colorA : colorB;
                // + binds before << and & before |, so this is the alive bit plus a lifetime of 10
                // + randomInt(5) in bits 8-15, with the frame starting at 0.
                directionFlags[i + 0] = 0x80000000 | 10 + GameData.randomInt(5) << 8 & '\uff00';
            }

            return true;
        }
    }
    
    private static void updateParticles() {
        if (soundOn) {
            // The flag is cleared and set again only if some particle is still alive, so it turns
            // off by itself after the last one expires.
            soundOn = false;

            for(int i = 0; i < 0x80; i += 8) {
                if ((directionFlags[i + 0] & -2147483648) != 0) {
                    soundOn = true;
                    directionFlags[i + 6] += directionFlags[i + 4];
                    directionFlags[i + 7] += directionFlags[i + 5];
                    directionFlags[i + 4] += directionFlags[i + 2];
                    directionFlags[i + 5] += directionFlags[i + 3];
                    byte frame = (byte)(directionFlags[i + 0] & 255);
                    byte lifetime = (byte)((directionFlags[i + 0] & '\uff00') >> 8);
                    ++frame;
                    // A particle lives until its frame passes its lifetime. With lifetime 10 it
                    // fades on frames 7 to 10 and dies on frame 11.
                    if (frame > lifetime) {
                        directionFlags[i + 0] &= 2147483647;
                    } else {
                        if (frame >= lifetime - 3) {
                            int alpha = (directionFlags[i + 1] & -16777216) >> 24;
                            alpha >>= 1;
                            directionFlags[i + 1] &= 16777215;
                            directionFlags[i + 1] |= alpha << 24;
                        }

                        directionFlags[i + 0] &= -256;
                        directionFlags[i + 0] |= frame;
                    }
                }
            }
        }

    }

    private static void drawParticles(Graphics g) {
    	if (soundOn) {
    		g.setClip(0, 0, 240, 320);
    		for(int i = 0; i < 128; i += 8) {
    			if ((directionFlags[i + 0] & -2147483648) != 0) {
    				g.setColor(directionFlags[i + 1]);
    				// Positions are 16.16, so >> 16 gives whole pixels relative to the origin.
    				g.drawRect(gameWidth + (directionFlags[i + 6] >> 16), gameHeight + (directionFlags[i + 7] >> 16), 1, 1);
    			}
    		}
    	}
    }

    /**
     * Sprite layout from base: +3 frame width, +4 frame height, +5 rows, +6 columns, +7 current
     * frame, +8/+9 anchor offset, +10 image index.
     */
    private static void initSprite(int[] sprite, int base, int imageIndex, int rows, int columns, int offsetX, int offsetY) {
        Image image = icons[imageIndex];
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
        this.drawSpriteFrame(graphics, sprite, base, x, y, sprite[base + 7]);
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
        consumed = executeCommand(words[pos], words, pos + 1);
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

    private void bindController(GameData data) throws IOException {
    	loadData(data);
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
     * rowCounts holds two ints per level: best lives and best time in seconds. greenBytes holds
     * six bytes per level, three taken from saveBytes and three from loadBytes.
     */
    private void updateProgress(boolean success) {
        prepareRecords();
        int currentBestLives = rowCounts[currentLevel << 1];
        int currentBestTime = rowCounts[(currentLevel << 1) + 1];
        int offset = currentLevel * 6;
        seedByte = 0;

        if (success) {
            if (lives > currentBestLives) {
            	rowCounts[currentLevel << 1] = lives;
                // seedByte bit 1 marks a lives record and bit 2 a time record. Either one selects
                // message 8 instead of 28.
                seedByte |= 1; // Flag para nuevo record de vida
                
                if (saveBytes[0] != -1) {
                    greenBytes[offset + 0] = saveBytes[0];
                    greenBytes[offset + 1] = saveBytes[1];
                    greenBytes[offset + 2] = saveBytes[2];
                }
            }

            int timeSeconds = (int)elapsedMillis / 1000;
            // En los niveles 51-55 un tiempo mayor es mejor
            boolean isBonusPhase = currentLevel >= 51 && currentLevel <= 55;
            
            // A stored time of 0 means no record yet. Ties never count as a record.
            if (currentBestTime == 0 || 
               (isBonusPhase && timeSeconds > currentBestTime) || 
               (!isBonusPhase && timeSeconds < currentBestTime)) {
                
            	rowCounts[(currentLevel << 1) + 1] = timeSeconds;
                seedByte |= 2; // Flag para nuevo record de tiempo
                
                if (loadBytes[0] != -1) {
                    greenBytes[offset + 3] = loadBytes[0];
                    greenBytes[offset + 4] = loadBytes[1];
                    greenBytes[offset + 5] = loadBytes[2];
                }
            }
            
            int nextLevel = wrapIndex(currentLevel, 1, 56);
            
            if (setUnlockedCheck(nextLevel)) {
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
        
        if (seedByte != 0) {
            showMessage(8);
        } else {
            showMessage(28);
        }
    }

    private String getText() {
        int textId = 1103 + currentLevel;
        return getString(textId);
    }

    private String getLevelLabel() {
        String template = getString(1055);
        // Shown 1-based: level 0 reads "1".
        String number = "" + (currentLevel + 1);
        return replaceToken(template, "%N", number);
    }

    private boolean hasSavedData() {
        return resources.recordLength(5) != 0;
    }

    private void saveSetting(int language) {
    	resources.setLanguage(languageCodes[language]);
        byte[] data = new byte[1];
        data[0] = (byte)language;
        resources.writeRecord(2, data, false);
    }

    private int readSettingByte() {
        byte[] data = resources.readRecord(2);
        // -1 means the setting was never saved.
        return data == null ? -1 : data[0];
    }

    private void restoreState(GameData data) throws IOException {
    	bindController(data);
    }

    private static void loadHudImages() throws IOException {
    	dialogImages[4] = GameData.readImage(173);
    	dialogImages[5] = GameData.readImage(174);
    	dialogImages[9] = GameData.readImage(176);
    	dialogImages[10] = GameData.readImage(175);
    	dialogImages[11] = GameData.readImage(177);
    	dialogImages[31] = GameData.readImage(178);
    	dialogImages[32] = GameData.readImage(179);
    }

    private void loadGameImages() throws IOException {
    	dialogImages[7] = GameData.readImage(180);
    	dialogImages[8] = GameData.readImage(181);
    	++frameCounter;
    	dialogImages[12] = GameData.readImage(184);
    	dialogImages[13] = GameData.readImage(183);
    	++frameCounter;
    	buttonImages[7] = this.loadImage(182);
    	dialogImages[14] = GameData.readImage(185);
    	++frameCounter;
    	dialogImages[15] = GameData.readImage(186);
    	++frameCounter;
    	dialogImages[16] = GameData.readImage(187);
    	++frameCounter;
    	dialogImages[17] = GameData.readImage(188);
    	++frameCounter;
    	dialogImages[18] = GameData.readImage(189);
    	++frameCounter;
    	dialogImages[19] = GameData.readImage(190);
    	++frameCounter;
    	dialogImages[20] = GameData.readImage(191);
    	++frameCounter;

        for(int i = 0; i < 5; ++i) {
        	dialogImages[33 + i] = createFilledImage(56, 56, 0);
        	++frameCounter;
        }

        this.loadImages();
        ++frameCounter;
        selectionCache = GameData.readInts(208);
        blueBytes = GameData.readBytes(207);
        ++frameCounter;
    }

    private void changeState(int state) throws IOException {
        switch(state) {
        case -1:
            frameCounter = 0;
            resources.open();
            languageName = "RSGAME";
            frameCounter += 0;
            initState();
            frameCounter += 0;
            loadRecord();
            this.loadText(220);
            frameCounter += 0;
            loadHudImages();
            setBorderImages(dialogImages[9], dialogImages[10], dialogImages[11]);
            frameCounter = 0;
            this.waitFor(20L);
            return;
        case 1:
            frameCounter = 0;
            this.loadGameImages();
            dialogImages[1] = GameData.readImage(133);
            ++frameCounter;
            dialogImages[2] = GameData.readImage(134);
            ++frameCounter;
            dialogImages[0] = dialogImages[1];
            // Top offset that centers the image vertically, in 16.16: a 200-pixel-high image gives
            // 60 << 16.
            goldCount = 320 - dialogImages[0].getHeight() >> 1 << 16;
            dialogImages[3] = createFilledImage(240, 320, -1);
            ++frameCounter;
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centered at x 120 and
            // placed at the vertical centering offset.
            dialogImages[3].getGraphics().drawImage(dialogImages[2], 120, 320 - dialogImages[2].getHeight() >> 1, 17);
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
            blockedCells = GameData.readInts(213);
            redBytes = GameData.readBytes(211);
            ++frameCounter;
            alphaBytes = GameData.readBytes(212);
            ++frameCounter;
            GameData.finishLoading();
            readSavedState();
            elapsedTime = 0L;
            return;
        case 2:
            frameCounter = 0;
            // blockedCells stores an (offset, length) pair per level into alphaBytes. redBytes is
            // always processed in full first.
            this.loadAll(redBytes, alphaBytes, blockedCells[currentLevel << 1], blockedCells[(currentLevel << 1) + 1], false);
            return;
        case 3:
            prepareLevel();
            startLevel();
            return;
        case 4:
            saveRecord();
            scheduleTransition(140);
            return;
        case 5:
            saveProgress();
            // Finishing a level ending in 9 that just unlocked its successor leads to transition
            // 132 instead of 28.
            if (currentLevel > 0 && currentLevel % 10 == 9 && (dwellCounter & '\uffff') != 0) {
                scheduleTransition(132);
                return;
            }

            scheduleTransition(28);
            break;
        default:
            break;
        }

    }

    private void loadAll(byte[] first, byte[] second, int offset, int length, boolean flag) {
        processBlock(first, 0, first.length);
        processBlock(second, offset, length);
        refreshAll(flag);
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
     * Record layout: marker 0x79, level, progressScore, timeLimit as big-endian ints, then
     * greenBytes, rowCounts, saveBytes and loadBytes. Any reader must follow this order.
     * Exceptions are dropped, so the caller never sees a failed save.
     */
    private void saveProgress() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(0x79);
            writeInt(stream, currentLevel);
            writeInt(stream, progressScore);
            writeInt(stream, timeLimit);
            stream.write(greenBytes, 0, greenBytes.length);
            byte[] tmp = intsToBytes(rowCounts);
            stream.write(tmp, 0, tmp.length);
            stream.write(saveBytes, 0, saveBytes.length);
            stream.write(loadBytes, 0, loadBytes.length);
            stream.close();
            tmp = stream.toByteArray();
            resources.writeRecord(0, tmp, true);
        } catch (Exception e) {
        }
    }

    private static void writeInt(OutputStream stream, int value) throws IOException {
        stream.write(value >> 24 & 255);
        stream.write(value >> 16 & 255);
        stream.write(value >> 8 & 255);
        stream.write(value & 255);
    }

    private static int readInt2(byte[] data, int pos) {
        // Big-endian. + is used, which matches | because the four bytes never overlap.
        return ((data[pos++] & 255) << 24) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 8) + (data[pos] & 255);
    }
}
