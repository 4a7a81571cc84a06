import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public int screenWidth;
	public int screenHeight;
	int keyStates;
	private Thread gameThread;
	private long lastTickTime;
	long lastTime;
	protected int frameCounter;
	static final String[] texts;
	private InputStream[] soundStreams;
	private boolean[] soundLoaded;
	public int menuIndex;
	public int[] settings;
	static final int[] rowOffsets;
	static final int[] colorTable;
	static int[][] levelData;
	static boolean dirty;
	static boolean fastMode;
	static long elapsedTime;
	static long idleTime;
	static int gameMode;
	static int subMode;
	static int stateTimer;
	static int stateValue;
	static int cameraShift;
	static int baseY;
	static int cameraOverrideY;
	static int focusY;
	static int cameraMinY;
	static int currentDialog;
	static int dialogTimer;
	static int dialogHeight;
	static int dialogWidth;
	static int hitCount;
	static int levelCounter;
	static int mapTick;
	static int pathRowOffset;
	static int searchStamp;
	static int[] boardCells;
	static int[] lineStarts;
	static final int[] trackedItem;
	static final int[] spawnTable;
	static int[] scorePopups;
	static int[] openHeap;
	static int[][] visitStamps;
	static int[] nodeX;
	static int[] nodeY;
	static int[][] pathParentX;
	static int[][] pathParentY;
	static int[] nodeScore;
	static int[][] pathCost;
	static int[] nodeHeuristic;
	static int[][] enemyPaths;
	public static Image[] images;
	static byte[] resourceData;
	public static int[] activeEnemies;
	public static int[] blockList;
	public static int[] levelState;
	public static int[] groundLevel;
	public static int[] bonusItems;
	public static int[] particles;
	public static int[] effects;
	public static int[] dialogs;
	public static int[][] objectTables;
	public static String statusText;
	public static byte[] saveData;
	static byte languageIndex;
	static char[] textChars;

	private void updateEntity(int[] sprite, int spriteIndex, int[] spriteData) {
		blendSpriteColors(sprite, spriteIndex, spriteData);
		int baseCell = cellBase(sprite, spriteIndex)
				+ (getWeightWest(sprite, spriteIndex, spriteData) - 1
						+ getWeightEast(sprite, spriteIndex, spriteData)) * 14;
		int depth = decodeX(baseCell);
		if (depth > hitCount) {
			hitCount = depth;
		}
		if (groundLevel != null && groundLevel.length > 0
				&& decodeX(baseCell) < groundLevel[2] - 4352) {
			cameraShift += 17;
		}
	}

	/**
	 * Stamps the sprite's current frame into boardCells, which are 14 cells per row; each cell
	 * holds up to two 4-bit layers, with colour bytes in bits 24-31 and 16-23. A nibble that finds
	 * both layers taken is dropped.
	 */
	private static void blendSpriteColors(int[] sprite, int spriteIndex, int[] spriteData) {
		int aliasIndex = sprite[spriteIndex + 8];
		int dataOffset = sprite[spriteIndex + 7];
		int colorBase = sprite[spriteIndex + 6] & 0xffff;
		int size = spriteData[dataOffset + 7];
		// Frames of size*size entries follow a 24-entry header; e.g. size 4, aliasIndex 2 starts
		// at dataOffset + 24 + 32.
		int pixelBase = dataOffset + 24 + aliasIndex * (size * size);
		// Sprite row 0 lands size-1 rows past cellBase and the last row on cellBase itself; e.g.
		// size 3 puts row 0 at base + 28.
		int originIndex = cellBase(sprite, spriteIndex) + (size - 1) * 14;
		boolean paletteFlip = (sprite[spriteIndex + 0] & 8) != 0;

		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				int target = originIndex - row * 14 + col;
				int pixel = spriteData[pixelBase + col + row * size];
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
								? ((pixel >> 8) & 0xff0000)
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
		sprite[spriteIndex + 0] &= ~9;
	}

	/**
	 * Flag 0x800 leaves the scroll limit open; otherwise it is the greatest block y plus 81920,
	 * which scrollCamera subtracts again for its upper bound.
	 */
	private static void computeScrollLimit() {
		if ((levelState[0] & 0x800) != 0) {
			levelState[3] = 0x7fffffff;
			return;
		}
		int maxY = 0;

		for (int index = 0; index < blockList.length; index += 4) {
			if (blockList[index + 2] > maxY) {
				maxY = blockList[index + 2];
			}
		}
		levelState[3] = maxY + 81920;
	}

	private void scrollCamera(long heldKeys) {
		int oldBase = baseY;
		boolean freezeHeight = false;

		// With flag 0x800 the lower bound follows mapTick once it has started.
		if ((levelState[0] & 0x800) != 0 && mapTick > 0) {
			cameraMinY = mapTick - 21760;
		} else {
			cameraMinY = levelState[5];
		}
		if (gameMode != 16 && gameMode != 8) {
			int targetY;
			if ((gameMode & 0x20) != 0 && dialogs[currentDialog + 1] == 0) {
				targetY = dialogs[currentDialog + 2];
			} else if ((gameMode & 0x48) == 0 && (levelState[0] & 0x80) == 0) {
				focusY = 0;
				// A single enemy record, 22 ints, is followed directly; otherwise the smallest y
				// among active enemies that are not type 21 is used.
				if (activeEnemies.length != 0) {
					if (activeEnemies.length != 22
							&& (levelState[0] & 8) == 0) {
						focusY = levelState[3];
						for (int index = 0; index < activeEnemies.length; index += 22) {
							int enemyY;
							if ((activeEnemies[index + 0] & 1) != 0
									&& activeEnemies[index + 4] != 21
									&& (enemyY = activeEnemies[index + 2]) < focusY) {
								focusY = enemyY;
							}
						}
					} else {
						focusY = activeEnemies[2];
					}
				}
				int candidate = 0;
				// Scans back from the row past focusY to the first occupied or active cell;
				// leaving the board falls back to baseY.
				for (int index = toIndex(focusY + 4352, 0); index >= 0; index--) {
					if (index >= boardCells.length || index < 0) {
						candidate = baseY;
						focusY = baseY;
						break;
					}
					if (boardCells[index] != 0 || isInActiveZone(index)) {
						candidate = decodeX(index) + 4352;
						break;
					}
				}
				int lowest = min(focusY, candidate);
				int itemLimit = candidate;
				// A tracked item further up than the lowest point holds the camera at half steps
				// instead of full ones.
				if ((trackedItem[0] & 1) != 0 && (itemLimit = trackedItem[2]) < lowest) {
					freezeHeight = true;
				}
				targetY = min(lowest, itemLimit) - 17920;
			} else {
				targetY = levelState[4];
			}
			if (fastMode || gameMode > 128) {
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
		if (gameMode == 16) {
			if (baseY < min(cameraMinY, -512)) {
				baseY = min(cameraMinY, -512);
			}
		} else if (baseY < cameraMinY) {
			baseY = cameraMinY;
		}
		int maxBase;
		if ((levelState[0] & 0x800) != 0) {
			if (gameMode == 16) {
				maxBase = levelCounter;
			} else {
				maxBase = baseY;
			}
		} else {
			maxBase = (levelState != null && levelState.length > 0 ? levelState[3] : 0) - 81920;
		}
		if (baseY < cameraMinY) {
			baseY = cameraMinY;
		}
		// The upper clamp runs last, so it wins when cameraMinY exceeds maxBase.
		if (baseY > maxBase) {
			baseY = maxBase;
		}
		// Shifts at most one row per call.
		if ((levelState[0] & 0x800) != 0 && baseY > levelCounter) {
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
		if (groundLevel[2] < lowestVisible) {
			groundLevel[2] = lowestVisible;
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
				int lowestX = decodeX(startX + (startY + pathRowOffset) * 14);
				int place = -1;
				for (int entry = 0; entry < resultPath.length; entry++) {
					int coordX;
					if (resultPath[entry] != -1
							&& (coordX = decodeX(resultPath[entry])) > lowestX) {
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
	 * Picks a target block for the enemy at enemyOffset and plans a route in a 20-row window
	 * placed so the start sits on row 10.
	 */
	public final void steerToward(int enemyOffset, boolean raiseStart) {
		int startX = toCellX(activeEnemies[enemyOffset + 1]);
		int startY = toCellY(activeEnemies[enemyOffset + 2]);
		int targetX = startX;
		int targetY = startY;
		if (blockList == null || blockList.length == 0
				|| (levelState[0] & 0x2800) != 0) {
			// Without usable blocks, or under flags 0x2800, the enemy heads nine rows further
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
				int cellIndex = toIndex(blockList[index + 2],
						blockList[index + 1]);
				// Travel is the signed sum of both differences; the closest block wins, preferring
				// one whose cell is walkable.
				int travel = (blockList[index + 1] - activeEnemies[enemyOffset + 1])
						+ (blockList[index + 2] - activeEnemies[enemyOffset + 2]);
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
			targetX = toCellX(blockList[closestIndex + 1]);
			targetY = toCellY(blockList[closestIndex + 2]);
			// Records the chosen block's offset in the enemy record.
			activeEnemies[enemyOffset + 14] = closestIndex;
		}
		int pathIndex = enemyOffset / 22;
		if (raiseStart) {
			startY++;
		}
		// raiseStart shifts the window one row, which also moves the target one row closer within
		// it.
		pathRowOffset = startY - 10;
		findPath(startX, 10, targetX, 10 + (targetY - startY),
				enemyPaths[pathIndex]);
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
		if (groundLevel.length > 0
				&& decodeX(index) + 4352 < groundLevel[2]) {
			return false;
		}
		if (World.isWall(index) || World.isWall(index - 1)) {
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
			angle = Utils.random(30) + 300;
			direction = -1;
		} else {
			angle = Utils.random(30) + 30;
			direction = 1;
		}
		int velocityX = (cosDeg(angle) << 7) + cosDeg(angle) * (Utils.random(32) + 1);
		int velocityY = (sinDeg(angle) << 8) + sinDeg(angle) * (Utils.random(64) + 1);
		entity[offset + 18] = velocityX >> 8;
		entity[offset + 19] = velocityY >> 8;
		entity[offset + 17] = -64;
		entity[offset + 16] = entity[offset + 2];
		entity[offset + 0] |= 0x400;
		World.setAnimation(entity, offset, 15);
		return direction;
	}

	private static boolean isSpecialStage() {
		if ((levelState[0] & 0x4000) != 0) {
			return true;
		}
		return false;
	}

	// Awards points scaled by the number of active enemies and spawns a floating score
	public static void addScorePopup(int points, int x, int y) {
		if (points == 0) {
			return;
		}
		int activeCount = 0;
		for (int index = 0; index < activeEnemies.length; index += 22) {
			if ((activeEnemies[index + 0] & 1) != 0) {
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
			int angle = Utils.random(180) + 90;
			int velocityX = (cosDeg(angle) << 6) + cosDeg(angle) * Utils.random(32);
			int velocityY = (sinDeg(angle) << 7) + sinDeg(angle) * Utils.random(64);
			scorePopups[(slot << 3) + 6] = velocityX;
			scorePopups[(slot << 3) + 7] = velocityY;
			scorePopups[(slot << 3) + 5] = 32768;
		}
		levelState[10] += value;
	}

	private static void drawScorePopups(Graphics graphics) {
		for (int slot = 0; slot < 16; slot++) {
			if (scorePopups[(slot << 3) + 1] != 0) {
				int x = scorePopups[(slot << 3) + 2] >> 16;
				int y = scorePopups[(slot << 3) + 3] >> 16;
				String text = new StringBuffer().append(scorePopups[(slot << 3) + 0]).append("").toString();
				for (int pos = 0; pos < text.length(); pos++) {
					int digit = text.charAt(pos) - 48;
					// images[3] is a strip of 9-pixel digits; clipping to one glyph and shifting
					// the strip by digit * 9 draws that digit. Anchor 20 is TOP | LEFT.
					graphics.setClip(x, y, 9, 10);
					graphics.drawImage(images[3], x - digit * 9, y, 20);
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
					objectTables[dialogs[index + 5] >> 16 & 0xffff][lowWord(dialogs[index + 5]) + 0] &= ~2;
				}
			}
		}
		// Dialogs with flag 0x1000000 fall back to mode 128 when not allowed.
		if ((dialogs[dialog + 0] & 0x1000000) != 0 && !isDialogAllowed()) {
			gameMode = 128;
			subMode = 0;
			currentDialog = -1;
			return;
		}
		currentDialog = dialog;
		layoutDialogText();
		resetTextScroll(0);
		dialogs[dialog + 0] |= 5;
		dirty = true;
		dialogTimer = 0;
		startTransition(6553);
		showPrompt(32, 0);
	}

	private void layoutDialogText() {
		String text = getText(dialogs[currentDialog + 3]);
		if ((dialogs[currentDialog + 0] & 0x20000000) != 0) {
			// Fit-to-text dialogs are capped at 238 wide, 4 of which are padding.
			dialogWidth = min(textWidth(text) + 4, 238);
		} else {
			dialogWidth = 238;
		}
		wrapText(0, text, dialogWidth - 4);
		int lineHeight = lineHeight();
		if ((dialogs[currentDialog + 0] & 0x20000000) != 0) {
			dialogHeight = lineHeight * lineCount(0) + 6;
			return;
		}
		dialogHeight = lineHeight * 5 + 6;
	}

	/**
	 * Dialog flags step 4, then 8 (only when bits 0x7c00 ask for an opening transition), then 0x20
	 * shown, then 0x10 closing, then 0x40 finished, ending with 0x80.
	 */
	private void updateDialogs(long elapsed, long keysPressed, long keysReleased) {
		if ((gameMode & 0x20) == 0) {
			return;
		}
		for (int index = 0; index < dialogs.length; index += 7) {
			if ((dialogs[index + 0] & 1) != 0) {
				switch (subMode) {
					case 1:
						if (idleTime > 5000L) {
							showPrompt(32, 2);
							break;
						}
						if ((keysReleased & 0x100020L) != 0L) {
							dialogs[index + 0] &= ~0x20;
							dialogs[index + 0] |= 0x10;
							startTransition(6553);
							subMode = 0;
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
							if (updateTransition(elapsed)) {
								dialogs[index + 0] &= ~8;
								dialogs[index + 0] |= 0x20;
								if (dialogs[index + 5] != 0) {
									objectTables[dialogs[index + 5] >> 16 & 0xffff][lowWord(dialogs[index + 5]) + 0] |= 2;
								}
							}
							break;
						}
						if ((dialogs[index + 0] & 0x20) != 0) {
							if ((keysPressed & 0x80100L) != 0L) {
								scrollTextUp(0);
								idleTime = 0L;
							}
							if ((keysPressed & 0x40004L) != 0L) {
								scrollTextDown(0);
								idleTime = 0L;
							}
							dialogTimer = (int) (dialogTimer + elapsed);
							// Dialogs with flags 0x90000000 also close on their own after 800 ms;
							// others wait for the confirm key.
							if ((keysReleased & 0x100020L) == 0L
									&& ((dialogs[index + 0] & 0x90000000) == 0 || dialogTimer <= 800)) {
								if (idleTime > 10000L) {
									showPrompt(32, 1);
								}
								break;
							}
							dialogs[index + 0] &= ~0x20;
							dialogs[index + 0] |= 0x10;
							startTransition(6553);
							break;
						}
						if ((dialogs[index + 0] & 0x10) != 0) {
							if (updateTransition(elapsed)) {
								dialogs[index + 0] &= ~0x10;
								dialogs[index + 0] |= 0x40;
								// Chain straight into the follow-up dialog, if any
								if (dialogs[index + 4] != 0) {
									dialogs[index + 0] &= ~0x40;
									dialogs[index + 0] &= ~1;
									dialogs[index + 0] |= 0x80;
									if (dialogs[index + 5] != 0) {
										objectTables[dialogs[index + 5] >> 16 & 0xffff][lowWord(dialogs[index + 5]) + 0] &= ~2;
									}
									startDialog(lowWord(dialogs[index + 4]));
								}
							}
							break;
						}
						if ((dialogs[index + 0] & 0x40) != 0 && !dirty) {
							dialogs[index + 0] &= ~0x40;
							dialogs[index + 0] &= ~1;
							dialogs[index + 0] |= 0x80;
							if (dialogs[index + 5] != 0) {
								objectTables[dialogs[index + 5] >> 16 & 0xffff][lowWord(dialogs[index + 5]) + 0] &= ~2;
							}
							currentDialog = -1;
							gameMode = 128;
							subMode = 0;
						}
						break;
				}
			}
		}
	}
}
