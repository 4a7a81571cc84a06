import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public int viewWidth;
	public int viewHeight;
	int viewX;
	int viewY;
	private Thread gameThread;
	private long lastFrameTime;
	public int frameCounter;
	protected int keyStates;
	public int frameRate;
	public int[] layerData;
	public int[] layerOffsets;
	public int[] layerFlags;
	static char[][] textLines;
	static int[][] lineData;
	static int[][] frameData;
	public static boolean paused2;
	public static int screenWidth;
	static boolean paused3;
	static boolean fastMode;
	static long elapsedMillis;
	static long lastEventHigh;
	static long bonusTimer;
	static int bonusPoints;
	static int pressedKeys;
	static int animTick;
	static int dirY;
	static int cameraShift;
	static int lives;
	static int payoutUnit;
	static int columnIndex;
	static int downRepeat;
	static int levelIndex;
	static int baseY;
	static int selectedIndex;
	static int scrollX;
	static int scrollY;
	static int targetX;
	static int targetY;
	static int hitCount;
	static int comboCount;
	static int clockMinutes;
	static int bonusCounter;
	static int spawnCount;
	static final int[] levelRewards;
	static int spawnTimer;
	static int spawnIndex;
	static int shotCount;
	static int shotTimer;
	static int[] boardCells;
	static final int[] frameOffsets2;
	static final int[] activePiece;
	static final int[] deathState;
	public static int[][] levelTables;
	static int[][] animTables;
	public static Image[] spriteImages;
	static byte[] rawData;
	static int[] pickupList;
	static int[] monsterList;
	static int[] cellFlags;
	static int[] rewardTable;
	public static int[] activeEnemies;
	public static int[] flagBits;
	public static int[] groundLevel;
	public static int[] entityRecords;
	public static int[] effectList;
	public static int[] spriteOffsets;
	public static int[] scriptData;
	public static int[] chestList;
	public static int[] bulletState;
	public static int[] drawQueue;

	private void showStartScreen() {
		levelUnifiedIntro(14, new StringBuffer()
				.append(getLevelLabel())
				.append("\n")
				.append(getLevelTitle())
				.append("\n")
				.append(getText(1031)).toString(),
				216);
		levelUnifiedIntro(15,
				getText(1047), 216);
		bonusPoints |= 0x01;
		bonusTimer = 0;
	}

	private void endRound() {
		bonusPoints &= ~0x01;
		updateChannels(1189, 1073741836,
				1189, 1073741836);
		columnIndex = 4;
		downRepeat = 4;
		if (selectedIndex != -1) {
			updateItemLabel();
		}
		paused3 = false;
	}

	private static boolean isMessageShowing() {
		if ((bonusPoints & 0x01) != 0) {
			return true;
		}
		return false;
	}

	private static int getGameState() {
		return bonusPoints;
	}

	private void setState(int state, int value) {
		switch (state) {
		case 32:
			switch (value) {
			case 1:
				levelUnifiedIntro(0,
						getText(1047), 234);
				break;

			case 2:
				updateItemLabel();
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
			clearArray(frameOffsets2);
			clearArray(activePiece);
			clearArray(deathState);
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

			for (int idx = 0; idx < activeEnemies.length; idx += 22) {
				activeEnemies[idx + 0] &= ~0x01;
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

		// Every transition restarts the per-state clock, animTick and dirY. Writing bonusPoints
		// also clears the message bit 0x01.
		lastEventHigh = 0;
		animTick = 0;
		dirY = 0;
		// bonusPoints is the state and pressedKeys the sub-state; the update switch dispatches on
		// both.
		bonusPoints = state;
		pressedKeys = value;
	}

	private void showMenuText() {
		levelUnifiedIntro(4,
				getText(1047), 208);
		levelUnifiedIntro(1, getLevelLabel(), 200);
		levelUnifiedIntro(2, getLevelTitle(), 200);

		if ((flagBits[0] & 0x0800) != 0) {
			levelUnifiedIntro(3,
					getText(1073), 208);
		} else {
			levelUnifiedIntro(3,
					getText(1074), 208);
			createPickups();
		}
	}

	/**
	 * Fires actions only for bits newly set in row state compared with the row at pressedKeys.
	 * This relies on setState storing the new value into pressedKeys after this runs.
	 */
	private void applyStateChange(int index, int state, int y) {
		// Bits 0x0c00 mark a blocking row. They are left out of the edge test and only restart the
		// timer.
		int flags = cellFlags[state + index]
				& ~0x0c00;
		int prevFlags = cellFlags[pressedKeys + index]
				& ~0x0c00;
		boolean changed = (cellFlags[state + index] & 0x0c00) != 0;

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
		int flags = cellFlags[state + index]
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
			levelUnifiedIntro(7, getText(textId), y);
		}

		if ((flags & 0x0004) != 0) {
			levelUnifiedIntro(7, getText(textId), y);
		}

		if ((flags & 0x0001) != 0) {
			levelUnifiedIntro(5, getLevelLabel(), y);
			levelUnifiedIntro(6, getLevelTitle(), y);
		}

		if ((flags & 0x0100) != 0) {
			levelUnifiedIntro(13,
					getText(1047), y);
		}

		if ((flags & 0x0008) != 0) {
			if ((flagBits[0] & 0x0800) != 0) {
				levelUnifiedIntro(8, getText(1073), y);
			} else {
				levelUnifiedIntro(8, getText(1074), y);
			}
		}

		if ((flags & 0x0008) != 0) {
			levelUnifiedIntro(9, getText(1075), y);
		}

		if ((flags & 0x0020) != 0) {
			levelUnifiedIntro(10, getText(1076), y);
		}

		if ((flags & 0x0040) != 0) {
			levelUnifiedIntro(11, getText(1077), y);
		}

		if ((flags & 0x0080) != 0) {
			levelUnifiedIntro(12, getText(1078), y);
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
		// activeEnemies.
		if ((flagBits[0] & 0x0800) != 0) {
			total = bonusCounter;
		} else {
			for (int idx = 0; idx < activeEnemies.length; idx += 22) {
				if ((activeEnemies[idx + 0] & 0x0008) != 0) {
					++total;
				}
			}
		}

		return total;
	}

	private static void createPickups() {
		// A count of 0 means one pickup per activeEnemies record.
		int count = flagBits[8];
		if (count == 0) {
			count = activeEnemies.length / 22;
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

		for (int idx = 0; idx < activeEnemies.length; idx += 22) {
			activeEnemies[idx + 4] = 24;

			if ((activeEnemies[idx + 0] & 0x0004) != 0) {
				activeEnemies[idx + 4] = type;
				activeEnemies[idx + 0] |= 0x01;
				activeEnemies[idx + 5] = (GameData.random(5) + 1) << 8;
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
		for (int idx = 0; idx < activeEnemies.length; idx += 22) {
			GameDirector.updateEntity(elapsed, activeEnemies, idx);

			if (GameDirector.getEntityState(activeEnemies, idx) != 0) {
				continue;
			}

			if (activeEnemies[idx + 7] > (1000 + GameData.random(1000))) {
				GameDirector.setEntityState(activeEnemies, idx, flag ? 5 : 30);
			}
		}
	}

	private void processTimers(long elapsed) {
		int step = 0;

		if (paused2 && (elapsed & (1 << 10)) != 0) {
			if (isMessageShowing()) {
				showStartScreen();
			}

			if ((bonusPoints & 0x0400) != 0) {
				drawStateMessages(0, pressedKeys, 200);
				drawStateMessages(1, pressedKeys, 208);
				drawStateMessages(2, pressedKeys, 208);
			}

			if ((bonusPoints & 0x0040) != 0) {
				showMenuText();
			}

			if (selectedIndex != -1) {
				updateItemLabel();
			}
		}

		// refreshes one entry per call, cycling through items, chests, bullets and the script
		if (paused2 && (elapsed & (1 << 11)) != 0) {
			// Stops one entry short because the last 7-int slot of drawQueue belongs to the script
			// that resetScript rebuilds.
			for (int offset = 0; offset < (drawQueue.length - 7); offset += 7) {
				// screenWidth is a round-robin cursor here. step counts entries across all three
				// lists, and the cursor wraps to 0 after the script slot.
				if (screenWidth == step) {
					activateItem(offset);
					++screenWidth;
					return;
				}

				++step;
			}

			for (int offset = 0; offset < chestList.length; offset += 16) {
				if (screenWidth == step) {
					openChest(offset);
					++screenWidth;
					return;
				}

				++step;
			}

			for (int offset = 0; offset < bulletState.length; offset += 6) {
				if (screenWidth == step) {
					updateBullet(offset);
					++screenWidth;
					return;
				}

				++step;
			}

			if (screenWidth == step) {
				resetScript();
				screenWidth = 0;
				return;
			}
		}
	}

	private void update(long elapsed, long tick, long keys) {
		int index = 0;

		processTimers(keys);

		if (isMessageShowing()) {
			// bonusTimer is in ms. The prompt is redrawn once between 10 s and 20 s, then jumped
			// to 20001 so it is not repeated; after 25 s the cycle restarts.
			bonusTimer += elapsed;

			if ((keys & 0x100020L) != 0) {
				endRound();
			}

			if ((bonusTimer > 10000L)
					&& (bonusTimer < 20000L)) {
				levelUnifiedIntro(0, getText(1047), 224);
				bonusTimer = 20001L;
			}

			if (bonusTimer > 25000L) {
				bonusTimer = 0;
			}

			// While the message shows, all other updates are skipped.
			return;
		}

		lastEventHigh += elapsed;

		switch (bonusPoints) {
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
			if ((drawQueue[selectedIndex + 0] & 0x40000000) == 0) {
				if ((drawQueue[selectedIndex + 0] & 0x8000020) == 0x8000020) {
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
			updateAll(tick, keys);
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
			if (pressedKeys >= 4 && pressedKeys <= 128
					&& (keys & 0x100020L) != 0) {
				setState(64, 256);
			}

			switch (pressedKeys) {
			case 1:
				if (advanceTimer(elapsed)) {
					setState(64, 2);
				}
				break;

			case 2:
				if (lastEventHigh > 500 || (keys & 0x100020L) != 0) {
					setState(64, 4);
				}
				break;

			case 4:
				tickTraps(elapsed);

				if (lastEventHigh > 10000) {
					setState(64, 8);
				}
				break;

			case 8:
			case 16:
			case 64:
				// Steps 8, 16 and 64 double into the next sub-state once the timer settles.
				if (advanceTimer(elapsed)) {
					setState(64, pressedKeys << 1);
				}
				break;

			case 32:
				if (lastEventHigh > 5000) {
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
			resetPlayerShot();
			updatePlayerMotion(elapsed);
			GameDirector.update(elapsed);
			updatePhysics(elapsed);

			if (lastEventHigh > 1000) {
				if ((flagBits[0] & 0x0830) != 0) {
				}

				setValue(1, -1);
				setState(512, 0);
			}
			break;

		case 512:
		case 1024:
		case 2048:
			resetPlayerShot();
			updatePlayerMotion(elapsed);
			updatePhysics(elapsed);
			decayCounters();

			boolean unitsReady = (flagBits[0] & 0x0030) != 0;
			boolean menuShown = (flagBits[0] & 0x0800) != 0;

			tickTraps(elapsed);
			tickUnits(elapsed, unitsReady);

			if ((bonusPoints & 0x0200) != 0) {
				if (advanceTimer(elapsed) || checkKeyEvent(keys)) {
					setState(1024, 0);
				}
			} else if ((bonusPoints & 0x0800) != 0) {
				if (advanceTimer(elapsed) || checkKeyEvent(keys)) {
					updateProgress((menuShown || unitsReady));
					setState(8, 0);
				}
			} else {
				boolean blocked = (pressedKeys == 0)
						|| (((cellFlags[pressedKeys + 0]
								| cellFlags[pressedKeys + 1] | cellFlags[pressedKeys + 2]) & 0x0c00) != 0);

				// Each cellFlags row holds five ints: three line flags, then the action (bit 31 is
				// the key-trigger flag), then the delay. That is why a row number is multiplied by
				// 5 to get its offset.
				int action = cellFlags[pressedKeys + 3] & (Integer.MAX_VALUE);
				int delay = cellFlags[pressedKeys + 4];
				boolean hasTrigger = (cellFlags[pressedKeys + 3] & (1 << 31)) != 0;

				if (hasTrigger && (keys & 0x100020L) != 0) {
					setState(2048, 0);
				} else if (!blocked && delay < 0) {
					// A delay of -1 pays out flagBits[10] and -2 pays out flagBits[11]. These are
					// the totals that computeUnit divided on the 0x0040 and 0x0080 edges.
					switch (delay) {
					case -1:
						if (claimReward(keys, 10)) {
							setState(1024, action * 5);
						}
						break;

					case -2:
						if (claimReward(keys, 11)) {
							setState(1024, action * 5);
						}
						break;

					default:
						break;
					}
				} else if ((blocked && (advanceTimer(elapsed) || checkKeyEvent(keys)))
						|| (!blocked && delay > 0 && lastEventHigh > delay)
						|| ((keys & 0x100020L) != 0)) {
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
		updateEnemyStates();
		refreshRound();
		updateItems(elapsed, tick, keys);
		scrollCamera(tick);
		updateFloatingScores();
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
				bonusPoints = 128;
			}
		}
	}

	private void applyQueuedActions() {
		if ((flagBits[0] & 0x0400) != 0) {
			switch (flagBits[7]) {
			case 2:
				for (int idx = 0; idx < activeEnemies.length; idx += 22) {
					if ((activeEnemies[idx + 0] & 0x01) != 0) {
						activeEnemies[idx + 0] |= 0x0004;
						activeEnemies[idx + 4] = 66;
						activeEnemies[idx + 5] = 1 << 8;
					}
				}
				break;

			case 4:
				for (int idx = 0; idx < activeEnemies.length; idx += 22) {
					if ((activeEnemies[idx + 0] & 0x01) != 0) {
						activeEnemies[idx + 0] |= 0x0008;
						activeEnemies[idx + 4] = 20;
						activeEnemies[idx + 5] = 1 << 8;
						++bonusCounter;
					}
				}
				break;

			case 8:
				if (groundLevel != null && groundLevel.length > 0) {
					cameraShift = -(groundLevel[2] / 17);
				}
				break;

			case 16:
				if (groundLevel != null && groundLevel.length > 0) {
					groundLevel[0] |= 0x0004;
					groundLevel[3] = 0;
				}
				break;

			case 32:
				for (int idx = 0; idx < chestList.length; idx += 16) {
					chestList[idx + 0] &= ~0x01;
				}
				break;

			case 64:
				for (int idx = 0; idx < bulletState.length; idx += 6) {
					if ((bulletState[idx + 0] & 0x01) != 0) {
						fireBullet(idx);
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
		setTimer(levelRewards, 0, time);
	}

	private boolean advanceTimer(long elapsed) {
		return stepTimer(levelRewards, 0);
	}

	private boolean checkKeyEvent(long keys) {
		return checkKeyPress(levelRewards, 0, keys);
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
			levelRewards[3] = 0;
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
		levelRewards[index + 1] += (int) elapsed;

		if (levelRewards[index + 1] < 0) {
			if (levelRewards[index] > -limit) {
				--levelRewards[index];
			}
		} else if (levelRewards[index + 1] < threshold) {
			if (levelRewards[index] < 0) {
				++levelRewards[index];
			}
		} else {
			levelRewards[index + 1] = -resetValue;
		}
	}

	private static void resetCounters() {
		levelRewards[3] = 5000;
		levelRewards[5] = 5000;
	}

	private static void decayCounters() {
		// Unlike stepValue, this decrement has no -limit floor.
		levelRewards[2] -= 2;
		levelRewards[4] -= 2;
	}

	private void updateClock(long elapsed) {
		if ((flagBits[0] & 0x0800) != 0) {
			updateEnemies(elapsed);

			final int minutes = (int) (elapsedMillis / 60000);

			// Runs once per new whole minute and stops after clockMinutes reaches 10.
			if (clockMinutes != minutes && clockMinutes < 10) {
				clockMinutes = minutes;
				resetScript();
				groundLevel[3] += 0x05;

				// scales each matching reward between its start and end value over ten minutes
				for (int rewardIndex = 0; rewardIndex < rewardTable.length; rewardIndex += 3) {
					for (int spriteIndex = 0; spriteIndex < spriteOffsets[1]; ++spriteIndex) {
						final int spriteId = spriteOffsets[2 + (spriteIndex << 1)];
						final int spriteValue;

						if (((spriteValue = spriteOffsets[2 + (spriteIndex << 1) + 1]) > 0)
								&& spriteId == rewardTable[rewardIndex]) {
							int scaled = rewardTable[rewardIndex + 1]
									+ ((rewardTable[rewardIndex + 2] - rewardTable[rewardIndex + 1])
											* clockMinutes / 10);

							spriteOffsets[2 + (spriteIndex << 1) + 1] = scaled;
						}
					}
				}
			}
		}
	}

	private void resetScript() {
		final int base = drawQueue.length - 7;

		// Rebuilds the reserved last slot of drawQueue before activating it.
		drawQueue[base + 0] = -536801791;
		drawQueue[base + 1] = 30 << 10;
		drawQueue[base + 2] = baseY;
		drawQueue[base + 3] = 1102;
		drawQueue[base + 4] = 0;
		drawQueue[base + 5] = 0;
		drawQueue[base + 6] = 0;

		activateItem(base);
	}

}
