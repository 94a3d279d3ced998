package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
	private static final int[] scratch = new int[4];
	private static int groundY = 36;
	private static int focusIndex;
	private static int edgeOffset;
	private static int driftTimer;
	private static int curveCounter;
	private static int maxSpeed = 75;
	private static int focusColumn;
	private static int gridStep = 50;
	private static int accelDelay;
	private static int bottomLimit;
	private static int bottomY;
	private static int alertX;
	private static int angleScale = 1310720;
	private boolean introPlayed;
	public static int buildFlashTimer = 0;
	public static int score2 = 0;
	private static short[] cosTable;
	private static short[] rowOffsets;
	private static short[] ghostBuffer;
	private static final int shiftScale = FixedMath.div(65536, FixedMath.mul(131, 64 << 16));
	private static int baseAngle;
	private static final short[] cardIdsA = {195, 194, 193, 192, 190, 196, 197, 198, 199};
	private static final short[] boostCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
	private static final short[] keyCodes = {175, 174, 173, 172, 180, 176, 177, 178, 179};
	private static final int[][] colorTable = {
		{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
		{9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
		{12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
		{3245269, 3047631, 2849995, 2652357, 2520256, 2256568},
	};
	private Image carImage;
	private Image skyImage;
	private Image hillsImage;
	private int[] pixelBuffer;
	private Image roadImage;
	private Image hudImage;
	private Image panelImage;
	private int[] rowBuffer;
	private int tickAccum;
	private int[] curveValues;
	private int baseLevel;
	private int eventCount;
	private Image bgImage;
	private int bgOffset = 0;
	private Image midImage;
	private int midOffset = 0;
	private int accumulator = 0;
	private int eventCursor = 0;
	private int[] curveAngles = null;
	private int cameraAngle;
	private int distance = 0;
	private int trackIdx = 0;
	private static int cameraOffset;
	private int gameMode;
	private byte flags;
	private int endPosition;
	private int trackAngle;
	private int lookahead;
	private Actor player;
	private Actor[] pieces;
	private int[][] eventQueue;
	private Actor[] cars;
	private Actor[] obstacles;
	private Actor frontCar;
	private Actor rearCar;
	private Actor leftCarA;
	private Actor leftCarB;
	private int lastTouchZone;
	private byte direction;
	private int cooldown;
	private int lastPos;
	private TrackSpline gameTimer;
	private int elapsedB;
	private int angle;
	private short attemptCount;
	private short totalDistance;
	private byte countdownTimer = -1;
	private Widget confirmButton;
	private int phaseTimer;
	private static final int[] angleOffsetA = {-29491, -9830, 29491, 9830};
	private static final int[] angleOffsetB = {-9830, -9830, 9830, 9830};
	private static final int[] angleOffsetC = {-22937, -16384, 22937, 16384};
	private int shakeTimer;
	private boolean active;
	private int maxBusy;
	private int fp;
	private int cameraMode;
	private boolean lookaheadDone;
	private int checkpointSpeed;
	private int busyCount;
	private int suspendCount;
	public int flagMask2;
	private Dialog backgroundLayer;
	private int comboCount;
	private int badgeValue;
	private boolean active2;
	private int nextState;

	private final int randomDelayMs() {
		// A random value between 1500 and 10000, scaled by fp.
		return FixedMath.mul(app.randomBetween(1500, 10000), fp);
	}

	private final int scaledRandom(int min, int max) {
		return FixedMath.mul(app.randomBetween(min, max), fp);
	}

	private void updateVehicles(int delta) {
		Actor nearestAhead = null;
		Actor nearestBehind = null;
		Actor nearestLapAhead = null;
		Actor nearestLapBehind = null;
		
		int nA = Integer.MAX_VALUE;
		int nB = Integer.MIN_VALUE;
		int nC = Integer.MAX_VALUE;
		int nD = Integer.MIN_VALUE;
		
		lookaheadDone = false;
		
		for (int i = 0; i < pieces.length; ++i) {
			Actor v = pieces[i];
			if (!v.isActive()) {
				continue;
			}
			
			int oldStart = v.getPosition();
			
			// Once the player has finished, other actors more than 0.8 units behind are frozen and
			// skip update and all per-frame bookkeeping.
			if (!(player.isFinished() && v != player && v.getDistanceToPlayer() < -52428)) {
				v.update(delta);
				
				if (!v.isActive()) {
					continue;
				}
				
				int newStart = v.getPosition();
				
				if (direction > 0 && v.isRacer() && !v.isFinished()) {
					boolean tc = false;
					// Bit 1 of flags is a looped track, where a drop in position means the start
					// line was crossed. Bit 2 counts reaching endPosition as the crossing.
					if ((flags & 1) != 0 && oldStart > newStart) {
						tc = true;
					} else {
						if ((flags & 2) != 0 && newStart >= endPosition) {
							tc = true;
						}
					}
					
					if (tc) {
						v.completeLap();
						int pos = v.getLap();
						boolean isPlayer = v == player;
						
						if (gameMode == 2 && pos > 0) {
							Actor[] byPos = obstacles;
							int idx = byPos.length - pos;
							if (v.getRank() == idx - 1 && idx < byPos.length) {
								Actor elim = byPos[pos - 1];
								if (elim.isPlayer()) {
									nextState = 2;
									updateState();
								} else {
									elim.eliminate();
									if (this.suspendCount > 1) {
										Dialog dlg = GameCanvas.obtainText();
										app.appendNumber(dlg, suspendCount);
										GameCanvas.appendString(dlg, " ");
										GameCanvas.appendText(dlg, 239);
										attachActor(dlg);
										GameCanvas.releaseText(dlg);
									}
								}
							}
						}
						
						int lap = pos + 1;
						
						// Keeps the shown lap within 1..direction.
						if (lap == 0) {
							lap = 1;
						} else if (lap > direction) {
							lap = direction;
						}
						
						if ((gameMode != 0 && gameMode != 2) || pos > 0) {
							v.setTotalTime(v.getTotalTime() + v.getLapTime());
						}
						
						if (pos >= direction) {
							v.finish();
						}
						
						if (isPlayer && pos != 0) {
							// A value of -1 means no lap has been recorded yet. After that only a
							// faster lap replaces it.
							if (lastTouchZone == -1 || v.getLapTime() < lastTouchZone) {
								lastTouchZone = v.getLapTime();
							}
							
							if (gameMode == 0 || gameMode == 2) {
								cooldown = (lap == direction) ? 1000 : 1500;
								lastPos = v.getLapTime();
							}
							
							if (v.isFinished()) {
								badgeValue = 0;
								resetAll();
								switch (gameMode) {
								case 0:
								case 1:
									if (player.getRank() != 0) {
										nextState = 2;
									} else {
										nextState = 1;
									}
									break;
									
								case 2:
									nextState = 1;
									break;
									
								case 4:
									if (totalDistance < app.getTargetScore()) {
										nextState = 2;
										updateState();
									} else {
										nextState = 1;
										updateState();
									}
									break;
									
								case 6:
									if (player.getRank() == 0) {
										nextState = 1;
										updateState();
									} else {
										nextState = 2;
										updateState();
									}
									break;
								}
							}
						}
						
						if (pos > 0) {
							v.resetLapTime();
						}
					}
				}
				
				if (oldStart > newStart || (flags & 2) != 0) {
					v.resetSegment();
				}
				
				if (!v.isPlayer()) {
					int diff = v.getDistanceToPlayer();
					// Other actors are drawn only within 10 units either side of the player.
					v.setVisible(Math.abs(diff) < 655360);
					
					if (v.hasFlag(4)) {
						// The null checks let the first candidate win even when diff equals the
						// MAX_VALUE or MIN_VALUE sentinel.
						if (diff >= 0 && (diff < nA || nearestAhead == null)) {
							nearestAhead = v;
							nA = diff;
						} else if (diff < 0 && (diff > nB || nearestBehind == null)) {
							nearestBehind = v;
							nB = diff;
						}
					}
					
					if (v.isRacer()) {
						if (diff >= 0 && (diff < nC || nearestLapAhead == null)) {
							nearestLapAhead = v;
							nC = diff;
						} else if (diff < 0 && (diff > nD || nearestLapBehind == null)) {
							nearestLapBehind = v;
							nD = diff;
						}
					}
					
					if (v.hasFlag(1)) {
						if (diff > 0) {
							if (Math.abs(diff - 655360) < 131072) {
								lookaheadDone = true;
							}
						} else {
							diff += 458752;
							Math.abs(diff);
						}
					}
				}
				
				if (v.isPlayer()) {
					updateSteering(delta);
					if (gameMode == 3 && attemptCount == checkpointSpeed && comboCount == 0) {
						nextState = 1;
					}
				}
				
				v.setHit(false);
			}
		}
		
		frontCar = nearestAhead;
		rearCar = nearestBehind;
		leftCarA = nearestLapAhead;
		leftCarB = nearestLapBehind;
	}

	public final void enterBusy() {
		++busyCount;
	}

	public final void exitBusy() {
		--busyCount;
	}

	public final void enterSuspend() {
		++suspendCount;
	}

	public final void exitSuspend() {
		--suspendCount;
	}

	public final void clearActive() {
		active = false;
	}

	private void updateSteering(int delta) {
		Actor p = player;
		int[] vec = gameTimer.getVectors(p.getDistance());
		trackAngle = FixedMath.normalizeAngle(FixedMath.atan2(vec[0], vec[2]));
		int targetAngle = elapsedB;
		if (active2) {
			targetAngle = 51472;
			if (p.getSteerDirection() > 0) {
				targetAngle = -targetAngle;
			}
		}
		
		int delta2 = targetAngle - angle;
		// The turn rate is slower while already turned and not forced; a centred or forced turn
		// uses the faster rate.
		int rate = (angle != 0 && !active2) ? 80 : 200;
		
		if (delta2 < 0) {
			rate = -rate;
		}
		
		int step = FixedMath.mul(rate, delta << 16);
		
		// Clamps the step so angle never overshoots targetAngle, whichever way it is turning.
		if ((rate > 0 && step > delta2) || (rate < 0 && step < delta2)) {
			step = delta2;
		}
		
		angle += step;
		int combined = angle + p.getHeadingOffset();
		lookahead = FixedMath.normalizeAngle(trackAngle + combined);
		
		if (nextState == 0) {
			cameraAngle = getDistanceTier(FixedMath.normalizeAngle(trackAngle - lookahead));
		}
	}

	// Sums the track curvature over the next ten units ahead of the current position.
	private int integrateCurve() {
		int total = 0;
		int remaining = 655360;
		int trackPos = distance;
		int ts = trackIdx;
		int maxIdx = gameTimer.getPointCount();
		int segLen = gameTimer.getCumulativeLength(ts + 1) - trackPos;
		int trackTotalLen = gameTimer.getTotalLength();
		
		// A negative length means the segment end lies past the lap start, so one track length is
		// added to wrap it.
		if (segLen < 0) {
			segLen += trackTotalLen;
		}
		
		int segIntegral;
		
		while (segLen < remaining) {
			segIntegral = gameTimer.getCumulativeLength(ts + 1) - trackPos;
			
			if (segIntegral < 0) {
				segIntegral += trackTotalLen;
			}
			
			int curvature = gameTimer.getPointAttrib1(ts);
			remaining -= segIntegral;
			// Shifting the 16.16 length right by 11 keeps curvature times length inside int range.
			// The total carries five fractional bits, not sixteen.
			total += curvature * (segIntegral >> 11);
			trackPos += segIntegral;
			
			// Past the last point the index and position wrap back to the track start, so the sum
			// can run across the start line.
			if (++ts > maxIdx) {
				ts -= maxIdx;
				trackPos -= gameTimer.getTotalLength();
			}
			
			segLen = gameTimer.getCumulativeLength(ts + 1) - trackPos;
			
			if (segLen < 0) {
				segLen += trackTotalLen;
			}
		}
		
		total += gameTimer.getPointAttrib1(ts) * (remaining >> 11);
		return total;
	}

	private void fillSampleHeights() {
		int avg = baseLevel;
		int raw = FixedMath.mul(player.getLateralOffset(), cosTable[32] << 15) + 32768;
		int curveFactor = FixedMath.mul(raw, 52428) >> 16;
		int base1 = cameraOffset * curveFactor;
		
		for (int i = 0; i < 64; ++i) {
			int contrib = 0;
			if (curveFactor != 0) {
				// The curve contribution tapers linearly, with a weight of 64 on row 0 and 1 on
				// row 63.
				contrib = FixedMath.mul((64 - i) * base1, shiftScale) >> 16;
			}
			
			curveValues[i] = (avg >> 4) + contrib;
			// avg/4 + avg/8 + avg/2 is about 7/8 of avg, so each row decays the level. With 64,
			// the shifts give 16 + 8 + 32 = 56.
			avg = (avg >> 2) + (avg >> 3) + (avg >> 1);
		}
	}

	private void drawHorizon(Graphics g) {
		int topLimit = -(Gfx.getHeight(203, 0) << 16);
		int baseY = groundY << 16;
		// Over 1250 units of phaseTimer the button slides from one image height above the top of
		// the screen to groundY.
		int trigVal = FixedMath.interpolate(0, 1250, phaseTimer);
		int clampVal = baseY - topLimit;
		int newY = topLimit + FixedMath.mul(trigVal, clampVal);
		int oldCy = cameraOffset;
		int screenY = newY >> 16;
		
		confirmButton.draw(g, oldCy, screenY + 32);
	}

	private void computeBounds(Actor v, int[] out) {
		int cx = gameTimer.getOffset(v.getDistance());
		int cy = v.getLateralOffset();
		int[] bb = null;
		
		if (!v.hasFlag(1)) {
			switch (v.getBodyType()) {
			default:
				bb = angleOffsetC;
				break;
				
			case 10:
			case 15:
				bb = angleOffsetA;
				break;
				
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
				bb = angleOffsetB;
				break;
			}
		} else {
			bb = app.getBounds(v.getModelId());
		}
		
		// Indices 1 and 3 of the box are along the track and 0 and 2 are lateral. Any table
		// returned by getBounds must use the same order.
		out[1] = cx + bb[1];
		out[3] = cx + bb[3];
		out[2] = cy + bb[2];
		out[0] = cy + bb[0];
	}

	private void addEventSet(int idx, int idx2, int scoreA, int scoreB, int scoreC, int pts1, int pts2, int delayBase) {
		// Six events alternate between idx and idx2 at three start times, swapping the two
		// durations at each time.
		pushEvent(idx, true, scoreA, pts1, delayBase);
		pushEvent(idx2, true, scoreA, pts2, delayBase);
		pushEvent(idx2, true, scoreB, pts1, delayBase);
		pushEvent(idx, true, scoreB, pts2, delayBase);
		pushEvent(idx, true, scoreC, pts1, delayBase);
		pushEvent(idx2, true, scoreC, pts2, delayBase);
	}

	private void pushEvent(int track, boolean active1, int startAt, int duration, int delayBase) {
		if (this.eventCount >= 100) {
			return;
		}
		
		// Events fill the queue from slot 99 downward, so the first event lands in slot 99 and the
		// second in 98. Once 100 are stored, further events are dropped without notice.
		int idx = 99 - this.eventCount;
		int[] evt = eventQueue[idx];
		
		evt[0] = track;
		evt[1] = active1 ? 1 : 0;
		evt[2] = startAt;
		evt[3] = duration;
		evt[4] = 0;
		evt[5] = 0;
		evt[6] = 0;
		evt[7] = 0;
		evt[8] = 0;
		evt[9] = delayBase;
		
		++this.eventCount;
	}

	private void scanEvents(int item, int playerIdx, int baseDamage, int rangeStart, int rangeEnd, int circuitIdx, int refPos, int[] trackWidths) {
		int i = eventCursor;
		int baseIdx = i;
		int[][] queue = eventQueue;
		int[] evt = queue[i];
		int ts = cosTable[item] << 15;
		int off = trackWidths[item];
		int diff = wrapDistance(refPos, evt[2]);
		
		// An event at or beyond curveAngles[0] ends the scan before anything is written, and the
		// cursor stays where it was.
		if (diff >= curveAngles[0]) {
			eventCursor = i;
			return;
		}
		
		// Walks backward from eventCursor while the wrapped distance stays in (rangeStart,
		// rangeEnd]. The index wraps from 0 back to 99, and the loop stops after one full lap so a
		// queue where every event is in range cannot loop forever.
		while (diff > rangeStart && diff <= rangeEnd) {
			int width = evt[3];
			int scaled = FixedMath.mul(width, ts);
			int offset = FixedMath.mul(scaled, 52428) >> 16;
			
			evt[7] = baseDamage + offset + off;
			evt[8] = playerIdx;
			evt[6] = diff;
			evt[5] = circuitIdx;
			evt[4] = item;
			
			if (--i < 0) {
				i += 100;
			}
			
			if (baseIdx == i) {
				break;
			}
			
			evt = queue[i];
			diff = wrapDistance(refPos, evt[2]);
		}
		
		eventCursor = i;
	}

	private void sortRankedByPosition() {
		Actor[] arr = cars;
		int n = arr.length;
		boolean done = false;
		
		// Each pass settles the largest remaining entry at the end, so the bound shrinks. A pass
		// with no swaps ends the sort.
		for (int limit = n - 1; !done; --limit) {
			done = true;
			for (int i = 0; i < limit; ++i) {
				int p1 = arr[i].getPosition();
				int p2 = arr[i + 1].getPosition();
				if (p2 < p1) {
					Actor t = arr[i];
					arr[i] = arr[i + 1];
					arr[i + 1] = t;
					done = false;
				}
			}
		}
	}

	private void sortOrderedByPlace() {
		Actor[] arr = obstacles;
		int n = arr.length;
		boolean done = false;
		
		for (int limit = n - 1; !done; --limit) {
			done = true;
			for (int i = 0; i < limit; ++i) {
				int p1 = arr[i].getPosition();
				int p2 = arr[i + 1].getPosition();
				int pl1 = arr[i].getLap();
				int pl2 = arr[i + 1].getLap();
				boolean swap = false;
				
				// On looped tracks the lap is compared first and position breaks ties.
				if ((flags & 1) != 0) {
					if (pl2 < pl1) {
						swap = true;
					} else if (pl1 == pl2) {
						if (p2 < p1) {
							swap = true;
						}
					}
				} else {
					if (p2 < p1) {
						swap = true;
					}
				}
				
				if (swap) {
					Actor t = arr[i];
					arr[i] = arr[i + 1];
					arr[i + 1] = t;
					done = false;
				}
			}
		}
		
		// Ranks run from n-1 to 0 in array order, so after the ascending sort the furthest actor
		// gets rank 0. flagMask2 is raised only when the player's rank changes.
		int prevLast = player.getRank();
		
		for (int j = 0; j < n; ++j) {
			arr[j].setRank(n - j - 1);
		}
		
		if (prevLast != player.getRank()) {
			addFlags(flagMask2);
		}
	}

	private void updateTrackPosition() {
		TrackSpline ln = gameTimer;
		// The reference point trails the player by 0.8 units and wraps to the track end when that
		// goes negative.
		distance = player.getPosition() - 52428;
		if (distance < 0) {
			distance += ln.getTotalLength();
		}
		trackIdx = player.getSegmentIndex();
	}

	private void advanceScroll(int delta) {
		bgOffset += delta;
		int wFull = bgImage.getWidth() << 16;
		
		// Loops instead of one subtraction so deltas larger than a whole image width still end in
		// [0, width).
		while (bgOffset < 0) {
			bgOffset += wFull;
		}
		
		while (bgOffset >= wFull) {
			bgOffset -= wFull;
		}
		
		// 20480 * 4 is 1.25 in 16.16, so the middle layer moves 1.25 times as far as the
		// background.
		int amt = FixedMath.mul(delta, 20480 * 4);
		midOffset += amt;
		int wHalf = midImage.getWidth() << 16;
		
		while (midOffset < 0) {
			midOffset += wHalf;
		}
		
		while (midOffset >= wHalf) {
			midOffset -= wHalf;
		}
	}

	private void setZoomTarget(int targetZoom) {
		if (shakeTimer > 0) {
			return;
		}
		
		Math.min(65536, Math.max(0, targetZoom));
		shakeTimer = 32768;
	}

	private Actor acquireVehicle(int type, int id, int mode, int start) {
		Actor ca = null;
		int slot = -1;
		
		for (int i = 0; i < pieces.length; ++i) {
			if (!pieces[i].isActive()) {
				slot = i;
				break;
			}
		}
		
		// Limited types are refused once busyCount reaches maxBusy, even if a slot is free.
		// enterBusy and exitBusy must stay paired for this to hold.
		if (Actor.isLimitedType(type) && this.busyCount >= maxBusy) {
			return null;
		}
		
		if (slot != -1 && pieces[slot].spawn(type)) {
			ca = pieces[slot];
			
			if (id != -1) {
				ca.setId(id);
			}
			
			if (ca.isPlayer()) {
				ca.setModel(app.getPlayerModel());
				ca.setPalette(app.getPlayerPalette());
				ca.setPerformance(app.getPlayerPerformance());
				ca.setHandling(app.getPlayerHandling());
			} else if (ca.hasFlag(1)) {
				int type2 = ca.getModelId();
				ca.setModel(app.getModel(type2));
				ca.setPalette(app.getPalette(type2));
				ca.setPerformance(app.getPerformance(type2));
				ca.setHandling(app.getHandling(type2));
			}
			
			ca.placeAt(mode, start);
			
			switch (type) {
			case 4:
				break;
				
			case 5:
				ca.setStatus((short) 1);
				break;
				
			// Only types 4 and 5 go on to the game-mode-3 camera change; every other type returns
			// here.
			default:
				return ca;
			}
			
			if (this.gameMode == 3) {
				cameraMode |= 3;
			}
		}
		
		// Null when no slot is free or spawn refuses the type.
		return ca;
	}
}
