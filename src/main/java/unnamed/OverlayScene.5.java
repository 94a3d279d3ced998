package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
	private static final int[] scratch = new int[4];
	private static int baseSpeed = 36;
	private static int focusIndex = 0;
	private static int focusColumn = 0;
	private static int alertX = 0;
	private static int accelDelay = 0;
	public static int score2 = 0;
	private static final short[] keyCodes = {175, 174, 173, 172, 180, 176, 177, 178, 179};
	private static int frameTick = 0;
	private int bandHeight;
	public static int score = 0;
	private int offsetY2;
	private int offsetX;
	private int lastDistance = 0;
	private PopupMenu focusButton;
	private static short[] ghostBuffer;
	private static final int[][] colorTable = {
			{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
			{9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
			{12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
			{3245269, 3047631, 2849995, 2652357, 2520256, 2256568}
	};
	private int labelWidthShift;
	private PopupMenu infoPopup;
	private PopupMenu menuButtonC;
	private static int panelWidth;
	private static int gameState;
	private static int overlayFlags;
	private int elapsed = 0;
	private int animOffset;
	private int[][] animFrames;
	private static final short[] cardIdsC = {67, 66, 65, 64, 63, 62, 61, 60};
	private int cellRows;
	private int bonusState;
	private int cellHeight2;
	private int selectedIndex;
	private short[] menuItems;
	private short[] menuIcons;
	private int infoKind;
	private int gameMode;
	private byte keyStateA;
	private int cursorTarget;
	private int minX;
	private int endPosition;
	private int minY;
	private Actor player;
	private Actor[] pieces;
	private int activeCount;
	private int[][] eventQueue;
	private TrackSpline gameTimer;
	private int[] tileWidths;
	private int[] pendingRows;
	private short[] tileIds;
	private byte[] tileKinds;
	private short[] keyFlags;
	private boolean[] checkpointHit;
	private int lastColumnState = -1;
	private int lastRowState = -1;
	private byte gearIndex = -1;
	private boolean paused = false;
	private Image backgroundImage2;
	private Image backgroundImage4;
	private Image arrowImage;
	private int[] columnHeights;
	private int lastSpawnColor;
	private int fxTarget;
	private short[] frameTableA;
	private short[] frameTableB;
	private Image spriteSheetA;
	private Image spriteSheetB;
	private static Clock clock = new Clock();

	private void updateBoard() {
		TrackSpline timer = this.gameTimer;
		int trackPos = this.player.getPosition();
		final int BEHIND_OFFSET = 52428;
		final int AHEAD_SPAN = 655360;
		// The window starts BEHIND_OFFSET behind the player and ends AHEAD_SPAN past that start.
		// ptId1 is the point at its rear edge and ptId2 the point at its front.
		int cy1 = timer.wrapDistance(trackPos - BEHIND_OFFSET);
		int cy2 = timer.wrapDistance(trackPos - BEHIND_OFFSET + AHEAD_SPAN);
		int h1 = timer.findSegment(cy1);
		int h2 = timer.findSegment(cy2);
		int ptId1 = timer.getPointId(h1);
		int ptId2 = timer.getPointId(h2);
		boolean needResort = false;

		// Handle ptId1 change
		if (ptId1 != this.lastRowState) {
			int oldPt = this.lastRowState;
			Actor[] actors = this.pieces;
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				short pathSeg = actor.getSegmentIndex();
				if (!actor.isActive() || !actor.hasFlag(16)) continue;
				if (pathSeg < 0) continue;
				if (this.tileIds[pathSeg] == oldPt) {
					actor.deactivate();
				}
			}
			// Free slots carry [9] = -1, so scanning with oldPt = -1 would match every free slot
			// and push activeCount below the real count. This guard also skips the scan on the
			// first call, when lastRowState still holds its initial -1.
			if (oldPt >= 0) {
				int[][] listData = this.eventQueue;
				int cnt = this.activeCount;
				// The scan covers exactly 100 slots, and the sort below compares slot i with i + 1
				// up to 99, so eventQueue must hold at least 100 rows. A freed slot gets [0] = -1,
				// [9] = -1 and sort key [2] = 0, and activeCount drops by one for each slot freed.
				for (int idx = 0; idx < 100; idx++) {
					int[] node;
					if ((node = listData[idx])[9] == oldPt) {
						node[0] = -1;
						node[2] = 0;
						node[9] = -1;
						cnt--;
					}
				}
				this.activeCount = cnt;
			}
			needResort = true;
		}
		// Stored even when unchanged. The initial -1 makes the first call treat both points as
		// changed, unless getPointId returns -1.
		this.lastRowState = ptId1;

		// Handle ptId2 change
		if (ptId2 != this.lastColumnState) {
			int oldPt = ptId2;

			// spawn the segment's actors
			GameCanvas app = this.app;
			int tileLen = this.tileWidths.length;
			// tileIds, tileKinds, pendingRows and checkpointHit are indexed in parallel with
			// tileWidths, so each must be at least as long.
			for (int i = 0; i < tileLen; i++) {
				if (this.tileIds[i] != oldPt) continue;
				byte kind = this.tileKinds[i];
				if ((app.getKindFlags(kind) & 16) != 0) continue;
				byte kind2 = this.tileKinds[i];
				// Skips only when the kind is 4 or 5 and this tile has already spawned, so those
				// two kinds appear once. Other kinds spawn again every time their point comes into
				// range.
				if (!(kind2 != 4 && kind2 != 5 || !this.checkpointHit[i])) continue;
				{
					Actor actor = this.acquireVehicle(this.tileKinds[i], -1, this.pendingRows[i], this.tileWidths[i]);
					// A null actor leaves checkpointHit unset, so a kind 4 or 5 tile stays
					// eligible the next time its point comes into range.
					if (actor == null) continue;
					actor.setSegmentIndex((short) i);
					this.checkpointHit[i] = true;
				}
			}

			// spawn items
			int ptSeg = ptId2;
			int laneOffset = FixedMath.multiply(91749, 68812);
			int sideOffset = FixedMath.multiply(91749, 98304);
			int segStartDist = this.gameTimer.getDistanceById(ptSeg);
			// keyStateA is used as the point count. For the last point the next id wraps to 0,
			// whose distance is smaller, so segLength comes out negative.
			int segEndDist = this.gameTimer.getDistanceById((ptSeg + 1) % this.keyStateA);
			int segLength = segEndDist - segStartDist;
			// For the wrapping segment the length runs to the end of the track instead. Example:
			// total 1000, start 900 and point 0 at 0 give -900, which is replaced by 1000 - 900 =
			// 100.
			if (segLength < 0) segLength = this.gameTimer.getTotalLength() - segStartDist;
			// Example with segLength = 0x40000: the quarter is 0x10000, so posA = start + 0x10000,
			// pt34 = start + 0x20000 (the midpoint) and posD = start + 0x30000.
			int segQuarter = segLength >> 2;
			int segHalf = segLength >> 1;
			int pt34 = segStartDist + segHalf;
			int posA = segStartDist + segQuarter;
			int posD = pt34 + segQuarter;
			int itemFlags = this.keyFlags[ptSeg];
			if ((itemFlags & (1 << 0)) != 0) {
				// Point parity swaps the side of each item, so consecutive segments alternate left
				// and right.
				if ((ptSeg & 1) == 0) {
					this.pushEvent(231, true, posA, -laneOffset, ptSeg);
					this.pushEvent(231, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(231, true, posA, laneOffset, ptSeg);
					this.pushEvent(231, true, posD, -laneOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 12)) != 0) {
				int startPos = segStartDist;
				this.pushEvent(236, true, startPos, sideOffset, ptSeg);
				this.pushEvent(236, true, startPos, -sideOffset, ptSeg);
				int midPos = segStartDist + segHalf;
				this.pushEvent(236, true, midPos, sideOffset, ptSeg);
				this.pushEvent(236, true, midPos, -sideOffset, ptSeg);
			}
			if ((itemFlags & (1 << 1)) != 0) {
				int ctrlVariant = this.app.getEnvironment();
				boolean d = true;
				switch (ctrlVariant) {
					case 0:
					case 1: {
						int firstKind = 216;
						int secondKind = 217;
						this.pushEvent(216, d, segStartDist, sideOffset, ptSeg);
						this.pushEvent(217, d, posA, -sideOffset, ptSeg);
						if ((ptSeg & 1) != 0) {
							firstKind = 217;
							secondKind = 216;
						}
						this.pushEvent(firstKind, d, segStartDist + segHalf, sideOffset, ptSeg);
						this.pushEvent(secondKind, d, posD, -sideOffset, ptSeg);
						break;
					}
					case 2: {
						int outerKind = 223;
						int innerKind = 224;
						this.pushEvent(outerKind, d, segStartDist, sideOffset, ptSeg);
						this.pushEvent(innerKind, d, posA, -sideOffset, ptSeg);
						this.pushEvent(innerKind, d, segStartDist + segHalf, sideOffset, ptSeg);
						this.pushEvent(outerKind, d, posD, -sideOffset, ptSeg);
						break;
					}
				}
			}
			if ((itemFlags & (1 << 2)) != 0) {
				this.pushEvent(222, true, posA, -laneOffset, ptSeg);
				this.pushEvent(222, true, posD, laneOffset, ptSeg);
			}
			if ((itemFlags & (1 << 4)) != 0) {
				if ((ptSeg & 1) != 0) {
					this.pushEvent(222, true, posA, -laneOffset, ptSeg);
					this.pushEvent(222, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(222, true, posA, laneOffset, ptSeg);
					this.pushEvent(222, true, posD, -laneOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 5)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(233, true, posA, -sideOffset, ptSeg);
					this.pushEvent(234, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(233, true, posA, sideOffset, ptSeg);
					this.pushEvent(234, true, posD, -sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 6)) != 0) {
				int midPos = segStartDist + segHalf;
				this.pushEvent(238, true, midPos, -laneOffset, ptSeg);
				this.pushEvent(238, true, midPos, laneOffset, ptSeg);
			}
			if ((itemFlags & (1 << 7)) != 0) {
				// The three positions sit 78643 before the quarter, half and three-quarter points.
				// Environments outside 0 to 3 push nothing for this flag.
				int posB = segStartDist + segQuarter - 78643;
				int posC = segStartDist + segHalf - 78643;
				int posE = segStartDist + segHalf + segQuarter - 78643;
				switch (this.app.getEnvironment()) {
					case 0:
					case 2: {
						this.addEventSet(230, 230, posB, posC, posE, -laneOffset, laneOffset, ptSeg);
						break;
					}
					case 1: {
						this.addEventSet(237, 237, posB, posC, posE, -laneOffset, laneOffset, ptSeg);
						break;
					}
					case 3: {
						int yTarget = -laneOffset;
						if ((ptSeg & 1) == 0) yTarget = laneOffset;
						this.pushEvent(232, true, segStartDist, yTarget, ptSeg);
						this.pushEvent(232, true, pt34, yTarget, ptSeg);
						this.pushEvent(232, true, posA, yTarget, ptSeg);
						this.pushEvent(232, true, posD, yTarget, ptSeg);
						break;
					}
				}
			}
			if ((itemFlags & (1 << 8)) != 0) {
				if (this.app.getEnvironment() == 3) {
					this.pushEvent(235, true, segStartDist, -laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist, laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist + 0x10000, -laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist + 0x10000, laneOffset, ptSeg);
				} else {
					int pos = segStartDist;
					int evenKind = 220;
					int oddKind = 221;
					if (this.app.getEnvironment() == 2) {
						evenKind = 227;
						oddKind = 228;
					}
					// Pushes eight pairs spaced 0x10000 apart, starting one step past the segment
					// start and alternating evenKind and oddKind. The last pair always lands at
					// start + 0x80000, whatever the segment length.
					for (int step = 0; step < 8; step++) {
						pos += 0x10000;
						if ((step & 1) == 0) {
							this.pushEvent(evenKind, true, pos, -laneOffset, ptSeg);
							this.pushEvent(evenKind, true, pos, laneOffset, ptSeg);
						} else {
							this.pushEvent(oddKind, true, pos, -laneOffset, ptSeg);
							this.pushEvent(oddKind, true, pos, laneOffset, ptSeg);
						}
					}
				}
			}
			if ((itemFlags & (1 << 13)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(225, true, posA, -sideOffset, ptSeg);
				} else {
					this.pushEvent(225, true, posA, sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 14)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(223, true, posA, -sideOffset, ptSeg);
					this.pushEvent(229, true, posA, sideOffset, ptSeg);
					this.pushEvent(229, true, posD, -sideOffset, ptSeg);
					this.pushEvent(224, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(224, true, posA, sideOffset, ptSeg);
					this.pushEvent(229, true, posA, -sideOffset, ptSeg);
					this.pushEvent(229, true, posD, sideOffset, ptSeg);
					this.pushEvent(223, true, posD, -sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 9)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(226, true, posA, -sideOffset, ptSeg);
					this.pushEvent(226, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(226, true, posA, sideOffset, ptSeg);
					this.pushEvent(226, true, posD, -sideOffset, ptSeg);
				}
			}
			// lowKind and highKind stay 210 for any environment outside 0 to 3. These are the only
			// events here pushed with false.
			if ((itemFlags & (1 << 10)) != 0) {
				int lowKind = 210;
				int highKind = 210;
				switch (this.app.getEnvironment()) {
					case 0:
						lowKind = 249;
						highKind = 250;
						break;
					case 1:
						lowKind = 255;
						highKind = 256;
						break;
					case 2:
						lowKind = 251;
						highKind = 252;
						break;
					case 3:
						lowKind = 253;
						highKind = 254;
						break;
				}
				this.pushEvent(lowKind, false, segStartDist, -sideOffset, ptSeg);
				this.pushEvent(highKind, false, segStartDist, sideOffset, ptSeg);
				this.pushEvent(lowKind, false, segStartDist + segHalf, -sideOffset, ptSeg);
				this.pushEvent(highKind, false, segStartDist + segHalf, sideOffset, ptSeg);
			}
			if ((itemFlags & (1 << 11)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(259, true, posA, -laneOffset, ptSeg);
					this.pushEvent(259, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(259, true, posA, laneOffset, ptSeg);
					this.pushEvent(259, true, posD, -laneOffset, ptSeg);
				}
			}

			// event 215 at the target position inside this segment
			int shootDist = -1;
			// Event 215 goes at cursorTarget when this is point minX, the mode is 0 or 2 and the
			// player state is non-negative. Otherwise it goes at endPosition when this is point
			// minY and endPosition is not the full track length. A value of -1 means no event.
			if (this.minX == ptId2 && (this.gameMode == 0 || this.gameMode == 2) && this.player.getState() >= 0) {
				shootDist = this.cursorTarget;
			} else if (this.minY == ptId2 && this.endPosition != this.gameTimer.getTotalLength()) {
				shootDist = this.endPosition;
			}
			if (shootDist != -1) {
				this.pushEvent(215, true, shootDist, 0, ptId2);
			}

			needResort = true;
		}
		this.lastColumnState = ptId2;

		// Re-sort event queue if anything changed
		if (needResort) {
			int[][] eq = this.eventQueue;
			boolean sorted = false;
			while (!sorted) {
				sorted = true;
				final int eventQueueEnd = 99;
				for (int i = 0; i < eventQueueEnd; i++) {
					int[] ea = eq[i];
					int[] eb = eq[i + 1];
					if (ea[2] <= eb[2]) continue;
					int[] tmp = ea;
					eq[i] = eb;
					eq[i + 1] = tmp;
					sorted = false;
				}
			}
		}
	}

	public final void paint(Graphics graphics) {
		switch (gameState) {
			case 0: {
				this.app.drawBackground(graphics, loadingImage, frameTick);
				this.drawLoading(graphics);
				break;
			}
			case 2: {
				this.drawLoading(graphics);
				break;
			}
			case 3: {
				this.paintScene(graphics);
				this.addFlags(2097152);
				break;
			}
			case 4:
			case 7:
			case 11: {
				this.paintScene(graphics);
				if (overlayFlags == 0) {
					// Draw the band and its button
					paused = true;
					Graphics gfx = graphics;
					OverlayScene intro = this;
					// In gameMode 7 the band is offset down by offsetX, otherwise across. The >>
					// 16 takes the integer part of 16.16 values.
					final int innerX = gameMode == 7 ? 0 : intro.offsetY2 >> 16;
					final int innerY = intro.gameMode == 7 ? intro.offsetX >> 16 : 0;
					final int shadowXOffset = intro.labelWidthShift >> 16;
					final int bandX = intro.gameMode == 7 ? 0 : intro.offsetX >> 16;
					final int bandY = intro.gameMode == 7 ? intro.offsetX >> 16 : 0;
					int h = intro.bandHeight;
					Palette.setColor(gfx, 0);
					gfx.fillRect(bandX, bandY, panelWidth, h);
					intro.focusButton.draw(gfx, innerX, innerY);
					if (intro.bonusState == 2) {
						// The gauge is centred in the band when infoKind is 210. Otherwise it sits
						// 3 pixels past the label width.
						int gaugeX = intro.infoKind == 210 ? bandX + (panelWidth >> 1) : bandX + shadowXOffset + 3;
						int cy = bandY + (h >> 1);
						GameCanvas.drawGauge(1, gaugeX, cy, intro.infoKind == 210 ? 3 : 6,
								intro.cellHeight2 * intro.cellRows, intro.cellHeight2);
					}
				}
				this.addFlags(2097152);
				break;
			}
			case 5: {
				this.paintScene(graphics);
				this.drawHorizon(graphics);
				break;
			}
			case 6: {
				this.paintScene(graphics);
				if (this.gearIndex != -1) {
					this.drawHorizon(graphics);
				}
				if (gameMode == 7 && fxTarget != -1 && overlayFlags == 0) {
					Graphics gfx = graphics;
					OverlayScene intro = this;
					GameCanvas app = this.app;
					int h1 = GameCanvas.getLineCount(0) * GameCanvas.getFontHeight(1) + 8;
					final int MINIMUM_BAR_HEIGHT = 35;
					// The bar is as tall as the wrapped text plus 8, and never less than 35. The
					// height is kept in elapsed.
					int h3 = h1 > MINIMUM_BAR_HEIGHT ? h1 : MINIMUM_BAR_HEIGHT;
					intro.elapsed = h3;
					Palette.setColor(gfx, 0);
					int iy = (intro.lastSpawnColor >> 16) + 28;
					int barX = 0;
					gfx.fillRect(barX, iy, ((Displayable) app).getWidth(), h3);
					int textX = app.getCenterX();
					int textY = iy + (h3 >> 1);
					GameCanvas.drawWrappedText(0, 1, textX, textY, 3);
				}
				break;
			}
			case 8:
			case 9:
			case 10:
			case 12: {
				this.paintScene(graphics);
				this.drawBackdrop(graphics);
				break;
			}
			case 13: {
				GameCanvas app = this.app;
				Graphics gfx1 = graphics;
				OverlayScene intro = this;
				int[][] creditLines = intro.animFrames;
				int lineH;
				int fontId;
				lineH = GameCanvas.getFontHeight(fontId = app.getMenuFont());
				int popupX = app.getCenterX() - 72;
				int popupY = app.getCenterY() - (app.getPopupHeight() >> 1);
				intro.paintScene(gfx1);
				intro.paintHud(gfx1);
				app.shadeScreen(gfx1, true);
				app.drawSoftkeys(gfx1);
				app.drawPopup(gfx1, 130, popupX, popupY);
				int textX1 = app.getPopupX() + app.getPopupWidth() - 5;
				int x3 = app.getPopupX() + 5;
				int titleY = app.getPopupTextY();
				app.drawText(intro.animOffset, 2, app.getCenterX(), titleY - 2, 17);
				int y = titleY + (lineH << 1);
				int lineCount = creditLines.length;
				Dialog buffer = GameCanvas.obtainBuffer();
				// Each row of animFrames holds a label id and a value. The label is drawn on the
				// left and the formatted value right-aligned at textX1. For labels 73 and 155, a
				// value of -1 prints text 79 instead of a number.
				for (int line = 0; line < lineCount; line++) {
					int rowY = y;
					app.drawText(creditLines[line][0], fontId, x3, rowY, 20);
					switch (creditLines[line][0]) {
						case 158:
							app.appendTime(creditLines[line][1], buffer);
							break;
						case 73:
						case 155:
							if (creditLines[line][1] == -1) {
								GameCanvas.appendText(buffer, 79);
							} else {
								app.appendValue(creditLines[line][1], 1, buffer);
							}
							break;
						case 153:
							app.appendTime(creditLines[line][1], buffer);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							app.appendNumber(creditLines[line][1], false, buffer);
							GameCanvas.appendString(buffer, " ");
							GameCanvas.appendSuffix(buffer, 92);
							break;
						default:
							app.appendNumber(creditLines[line][1], false, buffer);
							break;
					}
					GameCanvas.drawBuffer(buffer, fontId, textX1, rowY, 24);
					y += lineH;
				}
				// One buffer serves all rows and is released once, after the loop.
				GameCanvas.releaseBuffer(buffer);
				break;
			}
			case 14: {
				GameCanvas app = this.app;
				int st = 7;
				Graphics gfx = graphics;
				OverlayScene intro = this;
				intro.paintScene(gfx);
				intro.paintHud(gfx);
				app.shadeScreen(gfx, true);
				app.drawSoftkeys(gfx);
				intro.drawHeader(gfx, st);
				break;
			}
		}
		// States 0, 13 and 14 draw their own full screen, so only the other states get the
		// backdrop and HUD on top.
		if (gameState != 0 && gameState != 13 && gameState != 14) {
			this.drawBackdrop(graphics);
			this.paintHud(graphics);
		}
		paused = false;
		// Any overlay is drawn last, over a shaded scene, so it stays above whatever the state
		// drew.
		if (overlayFlags != 0) {
			this.app.shadeScreen(graphics, true);
			this.app.drawSoftkeys(graphics);
			Graphics gfx = graphics;
			OverlayScene scene = this;
			switch (overlayFlags) {
				default: {
					break;
				}
				case 1: {
					Graphics gfx2 = gfx;
					OverlayScene intro = scene;
					GameCanvas app = intro.app;
					short[] items = intro.menuItems;
					app.drawAnchoredPopup(gfx2, 23, app.getCenterX(), app.getCenterY(), 3);
					int menuFont = app.getMenuFont();
					int textX = app.getPopupX() + 4;
					int itemY = app.getPopupTextY();
					{
						int highlightX = app.getPopupX();
						int highlightY = itemY - 2;
						int highlightW = app.getPopupWidth() - 2;
						// The highlight bar moves down one menu-font line for each step of
						// selectedIndex.
						app.drawHighlight(gfx2, highlightX, highlightY + intro.selectedIndex * GameCanvas.getFontHeight(menuFont), highlightW);
					}
					for (int i = 0; i < items.length; i++) {
						int ty = 0;
						int curFont = menuFont;
						if (i == intro.selectedIndex) {
							// The selected row uses font 3 and sits one pixel higher. Rows still
							// advance by the menu font height, so they stay aligned with the
							// highlight.
							curFont = 3;
							ty = -1;
						}
						intro.app.drawText(items[i], curFont, textX, itemY + ty, 20);
						itemY += GameCanvas.getFontHeight(menuFont);
					}
					if (app.leftArrowHighlight > 0) {
						// drawRegion copies the 30x30 region at 0,0 with transform 0, anchored
						// BOTTOM|LEFT (36). Sheet B is used while the highlight counter is
						// positive.
						gfx2.drawRegion(intro.spriteSheetB, 0, 0, 30, 30, 0, 105, 118, 36);
					} else {
						gfx2.drawRegion(intro.spriteSheetA, 0, 0, 30, 30, 0, 105, 118, 36);
					}
					int ls3 = 3;
					if (app.rightArrowHighlight > 0) {
						// Transform 3 is Sprite.TRANS_ROT180, so the right arrow is the left
						// arrow's region turned half a turn.
						gfx2.drawRegion(intro.spriteSheetB, 0, 0, 30, 30, ls3, 105, 233, 36);
						break;
					}
					gfx2.drawRegion(intro.spriteSheetA, 0, 0, 30, 30, ls3, 105, 233, 36);
					break;
				}
				case 3: {
					Graphics gfx6 = gfx;
					scene.app.drawInfoPanel(gfx6);
					break;
				}
				case 5: {
					Graphics gfx7 = gfx;
					OverlayScene intro7 = scene;
					int st = 14;
					intro7.drawHeader(gfx7, st);
					break;
				}
				case 6: {
					Graphics gfx8 = gfx;
					OverlayScene intro8 = scene;
					int st = 8;
					intro8.drawHeader(gfx8, st);
					break;
				}
				case 4: {
					Graphics gfx2 = gfx;
					OverlayScene intro = scene;
					GameCanvas app = intro.app;
					short[] menuItems = intro.menuIcons;
					int topX = app.getCenterX() - (app.getPopupWidth() >> 1);
					int topY = app.getCenterY() - (app.getPopupHeight() >> 1);
					app.drawPopup(gfx2, 22, topX, topY);
					int menuFont = app.getMenuFont();
					int textX = app.getPopupX() + 4;
					int valueX = textX + app.getPopupInnerWidth() - 8;
					int itemY = app.getPopupTextY();
					{
						int highlightX = app.getPopupX();
						int highlightY = itemY - 2;
						int highlightW = app.getPopupWidth() - 2;
						app.drawHighlight(gfx2, highlightX, highlightY + intro.selectedIndex * GameCanvas.getFontHeight(menuFont), highlightW);
					}
					for (int i = 0; i < menuItems.length; i++) {
						int ty = 0;
						int curFont = menuFont;
						if (i == intro.selectedIndex) {
							curFont = 3;
							ty = -1;
						}
						app.drawText(menuItems[i], curFont, textX, itemY + ty, 20);
						int val = -1;
						// Toggle items 61, 62 and 63 show text 66 when their setting is on and 67
						// when it is off, right-aligned at valueX.
						if (menuItems[i] == 61) {
							val = app.getAudio().isEnabled() ? 66 : 67;
						} else if (menuItems[i] == 62) {
							val = GameCanvas.isMusicOn() ? 66 : 67;
						} else if (menuItems[i] == 63) {
							val = GameCanvas.isVibrationOn() ? 66 : 67;
						}
						if (val != -1) {
							app.drawText(val, 1, valueX, itemY, 24);
						}
						itemY += GameCanvas.getFontHeight(menuFont);
					}
					if (app.leftArrowHighlight > 0) {
						gfx2.drawRegion(intro.spriteSheetB, 0, 0, 30, 30, 0, 105, 128, 36);
					} else {
						gfx2.drawRegion(intro.spriteSheetA, 0, 0, 30, 30, 0, 105, 128, 36);
					}
					int ls3 = 3;
					if (app.rightArrowHighlight > 0) {
						gfx2.drawRegion(intro.spriteSheetB, 0, 0, 30, 30, ls3, 105, 223, 36);
						break;
					}
					gfx2.drawRegion(intro.spriteSheetA, 0, 0, 30, 30, ls3, 105, 223, 36);
					break;
				}
				case 2: {
					scene.app.drawInfoPanel(gfx);
					break;
				}
			}
		}
		clearFlags(-1);
	}
}
