import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	public GameData resources;
	public int mode;
	public int coins;
	int lapTicks;
	int lapCount;
    private Thread gameThread;
	private long lastTickTime;
	protected long animationTime;
	boolean paused;
	boolean needsRepaint;
	boolean loaded;
	private int frameCount;
	public int score;
	protected int frameCounter;
	static final String skeys[];
	private Player[] players;
	private InputStream[] soundStreams;
	private short[] shortData;
	public int[] flags;
	public int animFrame;
	public int[] commandQueue;
	public int[] cellSpans;
	public int itemCount;
	public int[] codeData;
	static final Image[] digitImages;
	static final int[] digitWidths;
	static final int[] heights;
	static final int[] tileStartsAlt;
	static final int[] scrollPos;
	static char[][] textLines;
	static int[][] enemyData;
	static int[][] bonusData;
	static Image fontImage;
	static String dataPath;
	static byte[] dataBuffer;
	static int fontHeight;
	static int fontDescent;
    public static int screenWidth;
	static int bonusPoints;
	static int pressedKeys;
	static int animTick;
	static int dirY;
	static int cameraShift;
	static int delayCounter;
	static int bonus;
	static int lives;
	static int columnIndex;
	static int downRepeat;
	static int activeCount;
	static int mapHeight;
	static int mapTick;
	static final int rub[];
	static int[] boardCells;
	static int[] pathCosts;
	static final int frameOffsets2[];
	static final int activePiece[];
    public static int[] ballSpeeds;
    public static int[][] animFrames;
    static int[] colors;
    static int[] bgTiles;
    static int[][] animationFrames;
    static int[] durations;
    static int[] itemY;
    static int[][] pathParentX;
    static int[][] colliders;
    static int[] pathPriority;
    static int[][] hitBoxes;
    static int[] aiState;
    static int[][] effects;
    static int keyMap[];
    public static Image[] sprites;
    
    public static int[]palette;
    static byte[] levelData;
    static int[] counters;
    static int[] menuData;
    static int[] itemData;
    static int[] musicIds;
    static int[] cellFlags;
    static int[] rewardTable;
    public static int[] activeEnemies, blockList, flagBits, groundLevel, entityRecords,
			obstacles, spriteOffsets, auxData, enemyTable, chestList, bulletState,
			stage14Data, drawQueue;
    public static int[][] chunkTables;
    public static int[] chunkSizes;
    public static Image[] extraImages;

	/**
	 * Acts only with at least two entries: lowers the count by two and passes the entry now at
	 * that index to calcOffset.
	 */
	private void popStack()
	{
		if (itemCount > 1) {
			itemCount--;
			itemCount--;
		    calcOffset(commandQueue[itemCount], cellSpans[itemCount]);
		}
	}

	private void resetStack()
	{
        itemCount = 0;
	}

	// The high bits select the command, the low 16 bits carry its argument
	private void dispatchCommand(int command)
	{
        // Exactly one command bit may be set above bit 15; a command carrying two such bits
        // matches no case and is ignored.
        switch (command & 0xffff0000) {
        case 0x10000:
            queueAction(4098);
            break;
        case 0x20000:
            queueAction(command & 0xffff);
            break;
		case 0x40000:
		{
			switchScene(command & 0xffff);
			break;
		}
        case 0x80000:
            popStack();
            break;
        case 0x100000:
            // An argument of 0 keeps the current animFrame.
            if ((command & 0xffff) > 0) {
                animFrame = command & 0xffff;
            }
            selectItem(animFrame);
            break;
        case 0x200000:
            lapTicks = 0;
            queueAction(12288);
            break;
        case 0x400000:
            queueAction(12288);
            break;
        case 0x800000:
            nextLevel();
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
		            stopPlayback();
				}
	            resources.reset();
		        resetStack();
				onStateChange();
				break;
			}
        case 0x4000000:
			{
				// This command takes its index from bits 8 to 15 only.
				int index = (command & 0xff00) >> 8;
				resources.setValue(index, resources.getValue(index));
				break;
			}
        }
	}

	private void selectItem(int index)
	{
		// With bit 0x1000 of flags[1] set, the current entry's cell span is left unchanged.
		if ((flags[1] & 0x1000) == 0) {
			cellSpans[itemCount - 1] = index;
		}
        // flags holds 4 header ints, then 4 per item with the action last: item 2 reads flags[15].
        handleKeyAction(flags[4 + index * 4 + 3]);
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

	private void handleAction(long timestamp, int action, long elapsed, long timeLeft)
	{
		if (action == 4097) {
			switchScene(-1);
			finishAction();
			return;
		}
		// Past 4000 of animationTime with time left, this action only changes state; otherwise it
		// falls through to execution.
		if (action == 536875012) {
			if (animationTime > 4000L && timeLeft > 0L) {
				onStateChange();
				return;
			}
		} else if ((action & 0xf000) == 8192 || action == 536875009) {
			if ((action & 0xf0000000) == 0)
				finishAction();
			return;
		}
		// Bits 12 to 15 equal to 3 with the top 4 bits clear open the dialog first; the 12288
		// queued by dispatchCommand is such an action.
		if ((action & 0xf000f000) == 12288)
			openDialog(43, 2, 0, 262284);
		executeAction(action);
	}

	private void runScript(GameData data)
	{
		executeScript(data);
	}

	private void runScriptChecked(GameData data)
			throws IOException
	{
		runScript(data);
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

	private static void setBorderImages(Image img1, Image img2, Image img3)
	{
		digitImages[0] = img1;
		digitImages[1] = img2;
		digitImages[2] = img3;
	}

    private void runScriptSafe(GameData data)
			 throws IOException
	{
		runScriptChecked(data);
	}

	private void setTextFromId(int index, int id, int width)
	{
		layoutText(index, getText(id), width);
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
					if (lineIndex != -1 && ((pass == 0 ? lineWidth : bonusData[index][lineIndex])
							+ wordWidth + spaceWidth <= width)) {
						if (pass == 1)
							bonusData[index][lineIndex] += spaceWidth;
						else
							lineWidth += spaceWidth;
					} else {
						lineIndex++;
						lineWidth = 0;
					}
	                if (pass == 1) {
	                	bonusData[index][lineIndex] += wordWidth;
						enemyData[index][lineIndex + 1] = pos;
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
				bonusData[index] = new int[lineIndex + 1];
				enemyData[index] = new int[lineIndex + 2];
				enemyData[index][0] = -1;
			}
		}

		// Replace ~ tilde chars with whitespace
		for (int pos = 0; pos < textLines[index].length; pos++)
			if (textLines[index][pos] == '~')
				textLines[index][pos] = ' ';
		// Looks at the break char ending each line: an '_' break becomes a visible '-', a trailing
		// space becomes '_', and the loop below then turns every remaining '_' into '|'.
		for (int line = 0; line < bonusData[index].length; line++) {
			int start = enemyData[index][line] + 1;
			int len = enemyData[index][line + 1] - enemyData[index][line];
			if (textLines[index][start + len - 1] == '_')
				textLines[index][start + len - 1] = '-';
			if (textLines[index][start + len - 1] == ' ')
				textLines[index][start + len - 1] = '_';
		}

		for (int pos = 0; pos < textLines[index].length; pos++)
			if (textLines[index][pos] == '_')
				textLines[index][pos] = '|';

		digitWidths[index] = width;
		heights[index] = getFontHeight() * bonusData[index].length;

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
		tileStartsAlt[index] = height;
		
		int lineHeight = getFontHeight();

		graphics.clipRect(x, y, digitWidths[index], height);
        // Text shorter than the box is centred vertically; longer text starts at the top and moves
        // up by the scroll offset.
        int lineY = y + max((height - heights[index]) >> 1, 0) - scrollPos[index];
		for (int line = 0; line < bonusData[index].length; line++) {
			if ((lineY > y - lineHeight) && (lineY < y + height)) {
				int start = enemyData[index][line] + 1;
				int len = enemyData[index][line + 1] - enemyData[index][line];
				int lineX = x;
				switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
				case Graphics.HCENTER:
					lineX += (digitWidths[index] - measureChars(textLines[index], start, len))
							>> 1;
					break;
				case Graphics.RIGHT:
					lineX += digitWidths[index] - measureChars(textLines[index], start, len);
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
			int imgHeight = digitImages[2].getHeight();
			int imgWidth = digitImages[2].getWidth();
			graphics.setClip(x + (digitWidths[index] >> 1) - (imgWidth >> 1), y - (imgHeight >> 1),
					imgWidth, imgHeight >> 1);
			graphics.drawImage(digitImages[2], x + (digitWidths[index] >> 1), y - (imgHeight >> 1),
					Graphics.HCENTER | Graphics.TOP);

			graphics.setClip(x + (digitWidths[index] >> 1) - (imgWidth >> 1), y + height, imgWidth,
					imgHeight >> 1);
			graphics.drawImage(digitImages[2], x + (digitWidths[index] >> 1),
					(y + height) - (imgHeight >> 1), Graphics.HCENTER | Graphics.TOP);
			// Arrows move further out to clear the border halves.
			arrowGap = 6;
		}

		if (hasMoreLines(index, height)) {
			drawScrollArrow(index, graphics, x + (digitWidths[index] >> 1), y - arrowGap, 1);
			drawScrollArrow(index, graphics, x + (digitWidths[index] >> 1), y + height + arrowGap, 0);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static boolean hasMoreLines(int index, int height)
	{
		if (height < heights[index])
			return true;
		return false;
	}

	private int scrollMargin(int index, int height, boolean bordered)
	{
		int margin = 0;
		// Half the border image plus 3 when bordered, otherwise arrow height plus 1 and only when
		// the text overflows.
		if (bordered)
			margin = (digitImages[2].getHeight() >> 1) + 3;
		else if (hasMoreLines(index, height))
			margin = digitImages[0].getHeight() + 1;
		return margin;
	}
	
	private static int getLineCount(int index)
	{
		if (bonusData[index] != null)
			return bonusData[index].length;
		return 0;
	}

	private static void drawScrollArrow(int index, Graphics graphics, int x, int y, int direction)
	{
		// The down arrow is hidden when everything fits or the view is at the bottom; the up arrow
		// when everything fits or the view is at the top.
		if ((direction == 0) && ((heights[index] < tileStartsAlt[index])
				|| (tileStartsAlt[index] + scrollPos[index]) == heights[index])) {
			return;
		}
		if ((direction == 1) && ((heights[index] < tileStartsAlt[index])
				|| (scrollPos[index] == 0))) {
			return;
		}

		int width = digitImages[0].getWidth();
		int height = digitImages[0].getHeight();
		// Flips every 512 ms; the arrow image holds two frames side by side and the clip shows
		// half its width.
		int blink = ((int)(System.currentTimeMillis()) >> 9) & 1;
		int clipLeft = x - (width >> 2);
		int clipTop = y - ((direction == 1) ? height : 0);

		// Расчет координат для "мерцания"
		// Часть изображения видима, часть невидима
		graphics.setClip(clipLeft, clipTop, (width >> 1), height);
		graphics.drawImage(digitImages[0 + direction], clipLeft - (blink * (width >> 1)),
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
		if ((scrollPos[index] += 4) > max(0, heights[index] + 1 - tileStartsAlt[index]))
			scrollPos[index] = max(0, heights[index] - tileStartsAlt[index]);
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
			enemyData[i] = null;
			bonusData[i] = null;
		}
	}

	/**
	 * Font stream: int image id, byte descent, byte line height, UTF string of glyphs, then 4
	 * bytes per glyph (source x, source y, cell width, advance). An IOException leaves the font
	 * fields as far as they were read.
	 */
	private void loadFont(int id)
	{
		try {
			DataInputStream stream = openResource(id);
			int imageId = stream.readInt();
			fontDescent = stream.readByte();
			fontHeight = stream.readByte();
			dataPath = stream.readUTF();
			dataBuffer = new byte[dataPath.length() << 2];
			stream.readFully(dataBuffer);
			fontImage = loadImage(imageId);
		} catch (IOException ioe) {}
	}

	private static char getFontChar(int index)
	{
		return dataPath.charAt(index);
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
			if ((charIndex = dataPath.indexOf(cs[pos])) != -1) {
				int srcX = dataBuffer[(charIndex << 2) + 0] & 0xff;
				int srcY = dataBuffer[(charIndex << 2) + 1] & 0xff;
				int charWidth = dataBuffer[(charIndex << 2) + 2] & 0xff;
				int advance = dataBuffer[(charIndex << 2) + 3] & 0xff;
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
		if (dataPath == null)
			return 0;
		int width = 0;
		int end = start + length;
		for (int pos = start; pos < end; pos++) {
			int charIndex = dataPath.indexOf(cs[pos]);
			width += (charIndex == -1 ? (byte) 0 : dataBuffer[(charIndex << 2) + 3]);
		}
		return width;
	}

	private static int measureChar(char c)
	{
		int charIndex;
		if ((charIndex = dataPath.indexOf(c)) == -1)
			return 0;
		return dataBuffer[(charIndex << 2) + 3];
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
        runScriptSafe(data);
        // The screen is registered with GameDirector only after the script ran without throwing.
        GameDirector.screen = this;
	}

	public final void advanceTick()
	{
		frameCounter++;
	}

	/**
	 * Appends the next record from source to chunkTables[type] and returns its length in ints; the
	 * header carries the type in its high 16 bits. The steps below edit the last fixed-size
	 * record, so they rely on each type's record length matching chunkSizes.
	 */
	private int appendChunk(int header, int[] source, int offset)
	{
        int type = header >> 0x10 & 0xffff;
		int added = chunkLength(header, source, offset);
		int[] target = chunkTables[type];
		if (added != 0) {
			target = new int[chunkTables[type].length + added];
			System.arraycopy(chunkTables[type], 0, target, 0, chunkTables[type].length);
			System.arraycopy(source, offset, target, chunkTables[type].length, added);
			chunkTables[type] = target;
		}

		switch (type) {
        case 1:
            entityRecords = target;
            // Fields are addressed from the table end, so this is the 9-int record just appended.
            // Fields 4 and 5 combine as field5 * 14 + field4.
            int key = entityRecords[((entityRecords.length - 9) + 5)] * 14 + entityRecords[((entityRecords.length - 9) + 4)];
            entityRecords[((entityRecords.length - 9) + 1)] = decodeY(key);
            entityRecords[((entityRecords.length - 9) + 2)] = decodeX(key);
            entityRecords[((entityRecords.length - 9) + 3)] = entityRecords[((entityRecords.length - 9) + 2)];
            int count = entityRecords[((entityRecords.length - 9) + 6)];
            // Field 6 is itself a chunk header; field 7 gets the int length of that many records
            // of its type.
            entityRecords[((entityRecords.length - 9) + 7)] = sumChunk(count);
            break;
		case 2:
			{
				auxData = target;
				break;
			}
        case 5:
            drawQueue = target;
            scaleFrame(drawQueue, (drawQueue.length - 7) + 1);
            break;
		case 6:
			{
				blockList = target;
				scaleFrame(blockList, (blockList.length - 4) + 1);
				break;
			}
        case 7:
            activeEnemies = target;
            scaleFrame(activeEnemies, activeEnemies.length - 22 + 1);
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
					chunkTables[type] = target;
					break;
				}
		case 10:
			{
				bulletState = target;
				scaleFrame(bulletState, (bulletState.length - 6) + 1);
				break;
			}
        case 11:
            enemyTable = target;
            key = enemyTable[((enemyTable.length - 8) + 4)] * 14 + enemyTable[((enemyTable.length - 8) + 3)];
            enemyTable[((enemyTable.length - 8) + 1)] = decodeY(key);
            enemyTable[((enemyTable.length - 8) + 2)] = decodeX(key);
            break;
		case 12:
			{
				obstacles = target;
				clearLowNibbles(obstacles, obstacles.length - added);
				rotateFrame(obstacles, obstacles.length - added);
				updateMargins(obstacles, obstacles.length - added);
				break;
			}
		case 13:
			{
				spriteOffsets = target;
				break;
			}
		case 14:
			{
				stage14Data = target;
				break;
			}
		case 15:
			{
				groundLevel = target;
				scaleFrame(groundLevel, (groundLevel.length - 5) + 1);
				// Multiplies by 307/256, about 1.2: 100 becomes 119.
				groundLevel[groundLevel.length - 5 + 3] = groundLevel[groundLevel.length - 5 + 3]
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
			total += chunkLength(header, chunkTables[(header >> 0x10) & 0xffff], total);
		return total;
	}

	private static void clearLowNibbles(int[] values, int index)
	{
		// A value with a nonzero high nibble and a zero low nibble is replaced by the high nibble
		// alone: 0x30 becomes 3.
		int size = values[index + 7] * values[index + 7];
		for (int pos = index; pos < index + size; pos++)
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

    private void loadResources(int initialPoints)
	{	
		itemData = GameData.loadInts(205);
		frameCounter++;
		menuData = GameData.loadInts(204);
		frameCounter++;
		musicIds = GameData.loadInts(203);
		frameCounter++;
		levelData = loadBytes(206);
		prepareData();
		prepareScreen();
		GameDirector.init();
		loadTables();
		loadMaps();
		resetLevel(initialPoints);
	}

	private void resetLevel(int points)
	{
		clearMap();
		frameCounter++;
		clearEntities();
		frameCounter++;
		clearEffects();
		frameCounter++;
		clearTimers();
		frameCounter++;
		bonusPoints = points;
		pressedKeys = 0;
		counters[18] = 0;
		boardCells = null;
		bgTiles = null;
		animationFrames = (int[][]) null;
		durations = null;
		itemY = null;
		pathParentX = (int[][]) null;
		colliders = (int[][]) null;
		pathPriority = null;
		hitBoxes = (int[][]) null;
		aiState = null;
		effects = (int[][]) null;
	}

	private static void loadTables()
	{
		ballSpeeds = GameData.loadInts(214);
		colors = GameData.loadInts(215);
		palette = GameData.loadInts(216);
		cellFlags = GameData.loadInts(218);
		rewardTable = GameData.loadInts(217);
		// Each row has 24 entries, every nonzero one equal to ballSpeeds[i]; ballSpeeds needs at
		// least 3 entries.
		animFrames = new int[3][24];
		for (int i = 0; i < 3; i++) {
			int value = ballSpeeds[i];
			animFrames[i] = new int[] { 0, 0, value, value, 0, value, 0, 0, value, 0, 0, value, 0, 0,
					value, 0, value, value, value, 0, value, value, 0, value };
		}
	}

	private Image[] loadSprites()
	{
		for (int i = 0; i < 24; i++) {
			// A keyMap entry of -1 leaves that sprite slot untouched.
			if (keyMap[i] != -1) {
				sprites[i] = loadImage(keyMap[i]);
				frameCounter++;
			}
		}
		return sprites;
	}
	
}
