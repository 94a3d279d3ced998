package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene whose state is switched through setScene. Many of its values are 16.16 fixed point, where
 * 65536 is 1.0.
 */
final class OverlayScene extends BaseScreen {
	/**
	 * Shared buffer. Each computeAnchor or computeTarget call overwrites the previous result.
	 */
	private static final int[] scratch = new int[4];
	private static int hudLeft;
	private static int hudTop;
	private static int hudRight;
	private static int hudBottom;
	private static int hudMargin = 75;
	private static int hudSpacing;
	private static int driftTimer;
	private static int barTop;
	private static int barHeight;
	private static int barWidth;
	/**
	 * 20.0 in 16.16.
	 */
	private static int speedCap = 1310720;
	private boolean active;
	public static int buildFlashTimer = 0;
	public static int bonusCount = 0;
	public static int score2 = 0;
	private static short[] cosTable;
	private static short[] lineTable;
	private static short[] spanTable;
	private static final short[] hudFrameIds = {175, 174, 173, 172, 180, 176, 177, 178, 179};
	private static final int[][] skyColors = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
			{9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
			{12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
			{3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
	private int stageTimer;
	private Image skyImage;
	private Image hillsImage;
	private Image roadImage;
	private Image hudImage;
	private Image gaugeImage;
	private Image needleImage;
	private Image flagImage;
	private int[] columnHeights;
	private int[] rowHeights;
	private int[] rowCounts;
	private int[] colorTable2;
	private int[] curveValues;
	private int baseLevel;
	private int activeCount;
	private PopupMenu pauseMenu;
	private short[] frameTableB;
	private int cellWidth;
	private int cellHeight;
	private int cellRowStart;
	private int cellBottom;
	private boolean layoutReady = false;
	private PopupMenu hudSprite;
	private PopupMenu leftSkidAlert;
	private PopupMenu menuButtonC;
	private PopupMenu boostSprite;
	private PopupMenu rightSkidAlert;
	private PopupMenu menuButtonB;
	private PopupMenu exhaustSprite;
	private PopupMenu engineSound;
	private PopupMenu extraSprite;
	private short messageId;
	private static int panelWidth;
	private static int gameState;
	private int pendingMode;
	private static int overlayFlags;
	private static int subState;
	private boolean countdownActive;
	private int gameMode;
	private byte keyStateA;
	private byte flags;
	private int cursorTarget;
	private int minX;
	private int endPosition;
	private int minY;
	private int maxY;
	private int lookahead;
	private Actor player;
	private Actor[] pieces;
	private int[][] eventQueue;
	private Actor[] cars;
	private Actor[] obstacles;
	private Actor trackedCar;
	private int energy;
	private boolean wasAirborne;
	private int lastTouchZone;
	private int bestCombo;
	private TrackSpline gameTimer;
	private HitZone[] hitZones;
	private boolean[] checkpointHit;
	private int crashCooldown;
	private int bonusAccum;
	private int elapsedB;
	private int angle;
	private int worldWidth;
	private int steerCenter;
	private int steerInput;
	private int steerMax;
	private int steerDamping;
	private int[] baseTable;
	private int[] deltaTable;
	private int chainCount;
	private short[] mapTiles;
	private Dialog[] actorList;
	private int offsetY;
	private int roundScore;
	private short attemptCount;
	private short distanceTotal;
	private Dialog backgroundImage;
	private int armorValue;
	private int hintTimer;
	private int cooldownTimer;
	private int frameCount;
	private byte gearIndex = -1;
	private PopupMenu confirmButton;
	private int phaseTimer;
	private static final int[] angleOffsetA = {-29491, -9830, 29491, 9830};
	private static final int[] angleOffsetB = {-9830, -9830, 9830, 9830};
	private static final int[] angleOffsetC = {-22937, -16384, 22937, 16384};
	private boolean dirty;
	/**
	 * Scale factors 0, 1.0, 1.2 and 1.4 in 16.16.
	 */
	private static final int[] scaleTable = {0, 65536, 78643, 91750};
	private int trackLength;
	private int trackWidth;
	private int gripFactor;
	private int cameraMode;
	private int crashTimerA;
	private int crashTimerB;
	private int bumpTimerA;
	private int bumpTimerB;
	private boolean introPlayed;
	private int idleTicks;
	private int[] nodeBounds = new int[4];
	private int[] edgeBounds = new int[4];
	public int flagMask2;
	private Dialog backgroundLayer;
	private int comboCount;
	private int phase;
	private int phaseDuration;
	private int phaseValue;
	private int phaseLimit;
	private int phaseAccel;
	private int phaseKind;
	private boolean active2;
	private int activeSlot = -1;
	private int driftAccum;
	private int nextState;
	private int fxTarget;
	private int lastSpawnColor;
	private int[][] animFrames;

	private final void clearTrackArea(Graphics graphics) {
		int top = driftTimer + 15;
		int height = canvas.getHeight() - top - 16;
		Gfx.setColor(graphics, 0);
		graphics.fillRect(0, top, canvas.getWidth(), height);
	}

	private final void reduceCooldown(int amount) {
		comboCount -= amount;
		// comboCount never drops below zero.
		if(comboCount < 0) {
			comboCount = 0;
		}
	}

	private final void startPhase(int phaseValue, int phaseKind) {
		this.phaseValue = phaseValue;
		this.phaseKind = phaseKind;
		// 85.0 in 16.16.
		phaseLimit = 5570560;
		phase = 1;
		phaseDuration = 300;
	}

	private final void resetPhase() {
		// Only a running phase is moved to phase 3. Phase 0 is left untouched.
		if(phase != 0) {
			phase = 3;
			phaseDuration = 400;
			phaseAccel = 0;
		}
	}

	private final void computeAnchor(int[] out, Actor actor) {
		out[0] = actor.getScreenX();
		int sx = actor.getModel();
		// The anchor sits 3 pixels above the top of the car sprite for the actor's model and speed
		// tier.
		out[1] = actor.getScreenY() - (Gfx.getSpriteHeight(canvas.getCarSprite(sx), getSpeedTier(actor.getSpeed())) + 3);
	}

	private final void drawSprite(Graphics graphics, Actor actor) {
		int[] pos = scratch;
		if(actor == trackedCar) computeTarget(pos, actor);
		else computeAnchor(pos, actor);
		int px = pos[0];
		int py = pos[1];
		Gfx.drawSprite(graphics, 204, 0, px, py);
		// The 1-based rank is drawn above the marker in every mode except 7.
		if(gameMode != 7) {
			int spriteId = actor.getRank() + 1;
			Dialog dialog = GameCanvas.obtainText();
			canvas.appendNumber(spriteId, false, dialog);
			GameCanvas.drawText(dialog, 1, px, py - 2, 33);
			GameCanvas.releaseText(dialog);
		}
	}

	private void computeTarget(int[] out, Actor actor) {
		int baseX = driftTimer - Gfx.getSpriteHeight(204, 0);
		int dy = actor.getLaneX() - player.getLaneX();
		// Scales the lane difference by cosTable[63] shifted left 15. Adding 32768 before the
		// shift by 16 rounds to the nearest whole pixel instead of truncating.
		int dx = FixedMath.mul(cosTable[63] << 15, dy) + 32768 >> 16;
		int index;
		// Centres the offset on half the panel width and clamps it to 0 .. panelWidth - 1.
		if((index = (panelWidth >> 1) + dx) < 0) index = 0;
		else if(index >= 0 + panelWidth) {
			index = 0 + panelWidth - 1;
		}
        // A car less than 0.8 track units (52428) behind the player is anchored over its sprite. A
        // car further back is pinned to the clamped edge position at baseX.
        if(player.getTrackPos() - actor.getTrackPos() < 52428) {
            computeAnchor(out, actor);
        } else {
            out[0] = index;
            out[1] = baseX;
        }
	}

	// Returns the index of the hit zone containing (x, y), or -1 if none does.
	private byte findZoneAt(int x, int y, int pointer) {
		// Only the first keyStateA zones are checked. Edges are inclusive, and on overlap the
		// lowest index wins.
		for(byte zone = 0; zone < keyStateA; zone++) {
			HitZone hitZone = hitZones[zone];
			if(x >= hitZone.left && x <= hitZone.right && y >= hitZone.top && y <= hitZone.bottom) {
				return zone;
			}
		}
		return -1;
	}

	private void resetPointer() {
		active2 = false;
		player.setControlled(true);
		activeSlot = 0;
	}

	private void finishRound() {
		resetPointer();
		int speed;
		// driftAccum >> 12 gives the score. For example, 1,000,000 >> 12 = 244, which passes the
		// 200 threshold. A smaller score ends any running phase instead.
		if((speed = driftAccum >> 12) > 200) {
			startPhase(speed, 2);
            if(speed > bestCombo) bestCombo = speed;
			offsetY += speed;
			if(speed > 100) {
				player.setBoosting(true);
				player.setBoostPower(FixedMath.mul(speed << 16, 111));
				active = true;
			}
			// Mode 7 at subState 5 ends the sequence right after the phase has started.
			if(gameMode == 7 && subState == 5) {
				finishSequence();
				return;
			}
		}
        else resetPhase();
    }

    public final Actor getFocusedSprite() {
		return player;
	}

	public final TrackSpline getLevelData() {
		return gameTimer;
	}

	public final void showNotice() {
		attemptCount++;
		Dialog dialog;
		GameCanvas.setText(dialog = GameCanvas.obtainText(), 141);
		GameCanvas.appendText(dialog, " ");
		GameCanvas.appendText(dialog, 142);
		attachActor(dialog);
		GameCanvas.releaseText(dialog);
	}

	private void setScene(int sceneId) {
		GameCanvas canvas = this.canvas;
		gameState = sceneId;
		switch (sceneId) {
			case 0: {
				GameCanvas.setCommands(0, 0);
				System.out.println("loading screen_1");
				OverlayScene scene = this;
				System.out.println("loading screen_6");
				scene.frameCount = -1;
				scene.loadPhase = 0;
				scene.cooldownTimer = 0;
				scene.hintTimer = 0;
				scene.curveValues = null;
				scene.columnHeights = null;
				scene.rowHeights = null;
				scene.colorTable2 = null;
				scene.rowCounts = null;
				// Pooled texts are released before their references are dropped, so each obtained
				// text goes back exactly once.
				if(scene.backgroundLayer != null) {
					GameCanvas.releaseText(scene.backgroundLayer);
					scene.backgroundLayer = null;
				}
				if(scene.backgroundImage != null) {
					GameCanvas.releaseText(scene.backgroundImage);
					scene.backgroundImage = null;
				}
				if(scene.actorList != null) {
					Dialog[] dialogs;
					int idx;
					for(idx = 0; idx < (dialogs = scene.actorList).length; ++idx) {
						if(dialogs[idx] != null) {
							GameCanvas.releaseText(scene.actorList[idx]);
						}
						scene.actorList[idx] = null;
					}
				}
				scene.canvas.setBusy(true);
				scene = this;
				GameCanvas gameCanvas = this.canvas;
				System.out.println("loading screen_7");
				// Layouts 0 to 6 pick a result row set. Any other value leaves mapTiles as it was.
				switch(scene.canvas.getResultLayout()) {
					case 0:
						scene.mapTiles = GameCanvas.resultRows0;
						break;
					case 1:
						scene.mapTiles = GameCanvas.resultRows1;
						break;
					case 2:
						scene.mapTiles = GameCanvas.resultRows2;
						break;
					case 3:
						scene.mapTiles = GameCanvas.resultRows3;
						break;
					case 4:
						scene.mapTiles = GameCanvas.resultRows4;
						break;
					case 5:
						scene.mapTiles = GameCanvas.resultRows5;
						break;
					case 6:
                        scene.mapTiles = GameCanvas.resultRows6;
                        break;
				}
				if(scene.mapTiles != null) {
					Dialog[] dialogs = new Dialog[scene.mapTiles.length];
					int tier;
					int slotA = GameCanvas.getBestLap(tier = gameCanvas.getTrackId());
					int slotB = GameCanvas.getBestTime(tier);
					int slotC = GameCanvas.getBestScore(tier);
					for(int idx = 0; idx < dialogs.length; ++idx) {
						dialogs[idx] = GameCanvas.obtainText();
						// Each row code chooses which best record the row shows. A value of zero
						// or less means no record, and text 79 is shown instead.
						switch(scene.mapTiles[idx]) {
							case 73: // 'I'
								if(slotA > 0) gameCanvas.formatTime(slotA, 1, dialogs[idx]);
								else GameCanvas.setText(dialogs[idx], 79);
								break;
							case 74: // 'J'
							case 78: // 'N'
								if(slotB > 0) gameCanvas.formatTime(slotB, 1, dialogs[idx]);
								else GameCanvas.setText(dialogs[idx], 79);
								break;
							case 75: // 'K'
								if(slotC > 0) {
									GameCanvas.setText(dialogs[idx], "");
									gameCanvas.appendScore(dialogs[idx], slotC);
								}
								else GameCanvas.setText(dialogs[idx], 79);
								break;
							case 76: // 'L'
								if(slotB > 0) gameCanvas.appendNumber(slotB, false, dialogs[idx]);
								else GameCanvas.setText(dialogs[idx], 79);
								break;
							case 77: // 'M'
								if(slotB > 0) gameCanvas.formatValue(slotB, dialogs[idx]);
								else GameCanvas.setText(dialogs[idx], 79);
								break;
						}
					}
					scene.actorList = dialogs;
				}
				// Mode 7 builds an empty menu. Other modes get three rows plus one per result row.
				if(scene.gameMode == 7) gameCanvas.initMenu(true, 145, 0, 1);
				else gameCanvas.initMenu(true, 145, 3 + scene.mapTiles.length, 1);
				System.out.println("loading screen_2");
				GameCanvas.finishLoading();
				System.out.println("loading screen_3");
				return;
			}
			case 1: {
				OverlayScene scene = this;
				GameCanvas.setCommands(0, 0);
				GameCanvas gameCanvas = scene.canvas;
				Actor[] pieces = scene.pieces;
				// Assumes pieces holds at least 20 entries.
				for(int idx = 0; idx < 20; ++idx) {
					if(pieces[idx].needsReset()) {
						pieces[idx].reset();
					}
				}
				int mode = scene.gameMode;
				scene.trackLength = gameCanvas.getTrackLength();
				scene.trackWidth = gameCanvas.getTrackWidth();
				scene.cameraMode = gameCanvas.getCameraMode();
				switch(mode) {
					case 4:
						scene.cameraMode = 3;
						break;
				}
				int[] ids;
				int count = (ids = gameCanvas.getOpponentIds()).length;
				// The first row starts one unit (65536) behind cursorTarget. With two or more
				// opponents it moves back a further 1.2 units (78643).
				int laneX = scene.cursorTarget - 65536;
				int lateralOffset = -26214;
				if(count != 1) {
					if(count > 1) {
						laneX -= 78643;
					}
					// The player sits at +0.4 lateral unless there is exactly one opponent. In
					// that case the player takes -0.4 and the opponent takes +0.4, so they start
					// side by side.
					lateralOffset = 26214;
				}
				scene.player = scene.acquireVehicle(0, -1, laneX, lateralOffset);
				// Flag bit 2 turns the player and every opponent into ghosts.
				if((scene.flags & 2) != 0) {
					scene.player.setGhost();
				}
				if(count > 0) {
					int[] lanes = new int[count];
					int[] types = new int[count];
					if(count > 1) {
						for(int idx = 0; idx < count; ++idx) {
							// -1 marks a grid slot as not yet taken by the probe below.
							lanes[idx] = -1;
						}
						int start = gameCanvas.getGridStart();
						final int endL = gameCanvas.getGridEnd();
						// Grid spacing in 16.16. Shifting the divisor left by 16 makes count - 1 a
						// fixed-point whole number. For example, with 3 opponents the slots sit at
						// start, start + span and endL.
						int span = FixedMath.div(endL - start, count - 1 << 16);
						for(int idx = 0; idx < count; ++idx) {
							// Picks a random grid slot, then probes forward and wraps to 0 until
							// it finds a free one. A free slot always exists because only idx of
							// the count slots are filled so far. Each opponent therefore gets
							// exactly one distinct slot.
							int pick = gameCanvas.random(0, count - 1);
							// probe forward (wrapping) for the next free grid slot
							while(lanes[pick] != -1) {
								if(++pick == count) {
									pick = 0;
								}
							}
							lanes[pick] = start;
							types[pick] = ids[idx];
							start += span;
						}
					}
					else {
						// A lone opponent always starts at the grid end.
						lanes[0] = gameCanvas.getGridEnd();
						types[0] = ids[0];
					}
					Actor piece = null;
					for(int idx = 0; idx < count; ++idx) {
						// Only the first three opponents get a vehicle here. Case 1 advances laneX
						// by 1.2, and case 2 reuses that row on the opposite side.
						switch(idx) {
							case 0:
								piece = scene.acquireVehicle(3, types[idx], laneX, count <= 1 ? 26214 : -26214);
								break;
							case 1:
								piece = scene.acquireVehicle(3, types[idx], laneX += 78643, 26214);
								break;
							case 2:
								piece = scene.acquireVehicle(3, types[idx], laneX, -26214);
								break;
							default:
								break;
						}
						if(piece != null) {
							piece.setStartPosition(lanes[idx]);
						}
						if((scene.flags & 2) != 0) {
							piece.setGhost();
						}
					}
					if(scene.obstacles == null) {
						scene.obstacles = new Actor[count + 1];
					}
				}
				TrackSpline spline = scene.gameTimer;
				scene.minX = spline.segmentStart(spline.segmentAt(scene.cursorTarget));
				scene.minY = spline.segmentStart(spline.segmentAt(scene.endPosition));
				if(scene.trackLength > 0) {
					// 1 / trackLength in 16.16. The trackLength > 0 guard keeps the division
					// defined; without a length the camera falls back to mode 3.
					scene.gripFactor = FixedMath.div(65536, scene.trackLength);
					scene.crashTimerA = scene.randomCrashTime();
					scene.bumpTimerA = scene.randomRange(786432, 5324800);
					scene.crashTimerB = scene.randomCrashTime();
					scene.bumpTimerB = scene.randomRange(786432, 5324800);
				}
				else scene.cameraMode = 3;

				scene.attemptCount = 0;
				int[][] eventQueue;
				if((eventQueue = scene.eventQueue) == null) {
					eventQueue = new int[100][10];
					scene.eventQueue = eventQueue;
				}
				// The queue is reused across rounds, so every one of the 100 slots is marked empty
				// again with -1 in fields 0 and 9.
				for(int idx = 0; idx < 100; ++idx) {
					eventQueue[idx][0] = -1;
					eventQueue[idx][9] = -1;
				}
				scene.activeCount = 0;
				if(scene.gameMode == 3) {
					scene.crashCooldown = scene.canvas.getTimeLimit() * 1000;
				}
				scene.updateBoard();
				overlayFlags = 0;
				subState = 0;
				scene.fxTarget = -1;
				scene.lastSpawnColor = -2293760;
				scene.nextState = 0;
				scene.gearIndex = -1;
				// 100.0 in 16.16.
				scene.energy = 6553600;
				scene.wasAirborne = false;
				scene.lastTouchZone = -1;
				scene.bestCombo = 0;
				GameCanvas.fill(scene.checkpointHit, false);
				scene.bonusAccum = 0;
				scene.elapsedB = 0;
				scene.angle = 0;
				scene.lookahead = 0;
				scene.chainCount = 0;
				scene.offsetY = 0;
				scene.armorValue = 0;
				scene.distanceTotal = 0;
				scene.canvas.formatValue(0, scene.backgroundImage);
				scene.roundScore = 0;
				scene.hudSprite.visible = false;
				scene.engineSound.setAnimation(scene.frameTableB[4], true, true);
				scene.extraSprite.visible = false;
				scene.leftSkidAlert.visible = false;
				scene.menuButtonC.visible = false;
				scene.exhaustSprite.visible = false;
				scene.stopAction();
				scene.resetPointer();
				scene = this;
				gameCanvas = scene.canvas;
				Actor player = scene.player;
				scene.worldWidth = gameCanvas.getWorldWidth();
				// 1 / worldWidth in 16.16, so worldWidth must not be zero.
				scene.steerCenter = FixedMath.div(65536, scene.worldWidth);
				scene.steerInput = gameCanvas.getSteerInput();
				scene.steerMax = gameCanvas.getSteerMax();
				scene.steerDamping = gameCanvas.getSteerDamping();
				// Scales steering input by about 0.7 (45875 / 65536).
				scene.steerInput = FixedMath.mul(scene.steerInput, 45875);
				// All cell sizes are multiples of steerMax / 32. With steerMax 3200, the unit is
				// 100, so the sizes come out as 100, 300, 700 and 1100.
				int cellUnit = scene.steerMax >> 5;
				scene.cellWidth = cellUnit;
				scene.cellHeight = scene.cellWidth + (cellUnit << 1);
				scene.cellRowStart = scene.cellHeight + (cellUnit << 2);
				scene.cellBottom = scene.cellRowStart + (cellUnit << 2);
				// The gear tables need at least two gears, because entries 0 and 1 are written
				// unconditionally. Entry i of baseTable holds the speed of gear i - 2.
				scene.baseTable = new int[gameCanvas.getGearCount()];
				scene.baseTable[0] = 0;
				scene.baseTable[1] = 0;
				for(int idx = 2; idx < scene.baseTable.length; ++idx) {
					scene.baseTable[idx] = player.getGearSpeed(idx - 2);
				}
				scene.deltaTable = new int[gameCanvas.getGearCount()];
				for(int idx = 0; idx < scene.deltaTable.length; ++idx) {
					// Reciprocal of each gear's speed span in 16.16. getGearSpeed(idx) must differ
					// from baseTable[idx], or the divisor is zero.
					scene.deltaTable[idx] = FixedMath.div(65536, player.getGearSpeed(idx) - scene.baseTable[idx]);
				}
				scene.updateVehicles(0);
				scene = this;
				int carIdx = 0;
				// cars is filled in reverse order of pieces. Racers are copied into obstacles in
				// that same order before both lists are sorted.
				for(int idx = 0; idx < scene.pieces.length; ++idx) {
					Actor car;
					scene.cars[idx] = car = scene.pieces[scene.pieces.length - idx - 1];
					if(scene.obstacles != null && car.isRacer()) {
						scene.obstacles[carIdx++] = car;
					}
				}
				scene.sortRankedByPosition();
				if(scene.obstacles != null) {
					scene.sortOrderedByPlace();
				}
				scene.lookahead = scene.maxY;
				scene.dirty = false;
				scene.idleTicks = 0;
				scene.comboCount = 0;
				scene.initLayout();
				scene.flagMask2 = 0;
				scene.addFlags(-1);
				scene.updateTimers(0);
				scene.resetAll();
				scene.player.prepare();
				scene.updateTrackPosition();
				scene.baseLevel = scene.integrateCurve();
				scene.fillSampleHeights();
				GameCanvas.finishLoading();
				// Once loading finishes, the scene moves straight to state 3, and the music starts
				// after that switch.
				scene.setScene(3);
				scene.canvas.playMusic(scene.mapDifficulty());
				break;
			}
			case 2:
				GameCanvas.setCommands(0, 8);
				break;
			case 3:
				GameCanvas.setCommands(1, 0);
				addFlags(262144);
				addFlags(131089);
				break;
			case 4: {
				OverlayScene scene = this;
				short[][][] layers;
				if((layers = this.canvas.getPages()) != null
						&& layers[0] != null) {
					scene.loadPage(layers[0]);
				}
				break;
			}
			case 5:
				GameCanvas.setCommands(1, 0);
				gearIndex = 0;
				phaseTimer = 0;
				confirmButton.setAnimation(203, true, false);
				break;
			case 6:
				if(GameScene.isFirstLaunch()) GameCanvas.setCommands(1, 2048);
				else GameCanvas.setCommands(1, 0);
				addFlags(131072);
				// Entering this state in mode 7 moves subState from 0 to 1.
				if(gameMode == 7 && subState == 0) changeSubState(1);
				break;
			case 7:
				GameCanvas.setCommands(0, 8);
				break;
			case 8:
				GameCanvas.setCommands(0, 0);
				updateAnimation(true);
				resetAll();
				break;
			case 9:
			case 10:
				updateAnimation(false);
				resetAll();
				break;
			case 11: {
				int index = 0;
				short[][] tiles;
				// Strip 1 is preferred. Otherwise nextState 1 uses strip 2, nextState 2 uses strip
				// 3, and anything else uses strip 0. If a page loads, the scene stays where it is.
				if((tiles = getStripData(1)) == null) {
					switch(nextState) {
						case 1:
							index = 2;
							break;
						case 2:
							index = 3;
							break;
					}
					tiles = getStripData(index);
				}
				if(tiles != null) {
					loadPage(tiles);
					break;
				}
				if(nextState == 2) {
					setScene(14);
					break;
				}
				if(!GameScene.isFirstLaunch() && GameScene.getCounter() >= 2 && !GameScene.isKeysHeld()) {
					GameScene.setInputLocked(true);
				}
				setPendingScene(15);
				break;
			}
			case 12:
				GameCanvas.startTransition();
				break;
			case 13: {
				OverlayScene scene = this;
				int count = 2 + scene.animFrames.length;
				scene.canvas.initMenu(true, 145, count, 1);
				GameCanvas.setCommands(0, 2);
				this.canvas.playMusic(5);
				break;
			}
			case 14:
				// On first launch or while busy, the menu is shown here; otherwise control passes
				// to screen 5.
				if(GameScene.isFirstLaunch() || GameScene.isBusy()) {
					this.canvas.setTitle(86, 145);
					this.canvas.initMenu(true, 145, GameCanvas.getMenuRows(), 1);
					GameCanvas.setCommands(256, 128);
				} else {
					this.canvas.showScreen(5);
				}
		}
	}

	private void setPendingScene(int mode) {
		this.pendingMode = mode;
		GameCanvas.startTransition();
	}

}
