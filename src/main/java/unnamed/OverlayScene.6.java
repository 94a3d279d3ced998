package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
    private static final int[] scratchPoint = new int[4];

    private static Clock clock = new Clock();

    private static int tickCount;

    private static int stepCounter;

    private static int sceneFlags;

    private static int viewHeight;

    private static int speedCap = 50;
    private static int tickBase;
    private static int baseTicks;

    private static int speedStep = 1310720;

    public static int bonusCount = 0;

    public static int score2 = 0;

    private static short[] cosTable;
    private static short[] rowOffsets;
    private static short[] laneTable;

    /**
     * Used as track rows per unit of distance: 64.0 / 10.0 gives 6.4, so the 10.0 units of track
     * projected in paintScene come to 64 rows. That matches the 64-row flat view and the row limit
     * of 63 below.
     */
    private static final int maxAccel = FixedMath.divide(4194304, 655360);

    private static int baseAngle;
    private static int deltaAngle;

    /**
     * These nine-entry tables are indexed by the cameraAngle frame, 0..8; -1 marks a frame with no
     * code.
     */
    private static final short[] cardIdsA = new short[]{195, 194, 193, 192, 190, 196, 197, 198, 199};

    private static final short[] boostCodes = new short[]{-1, 164, 163, 162, 161, 165, 166, 167, -1};

    private static final short[] keyCodes = new short[]{175, 174, 173, 172, 180, 176, 177, 178, 179};

    private static final short[] steerLeftCodes = new short[]{155, 154, 153, 152, 160, 156, 157, 158, 159};

    private static final short[] steerRightCodes = new short[]{184, 183, 182, 181, 189, 185, 186, 187, 188};

    private static final short[] cardIdsC = new short[]{67, 66, 65, 64, 63, 62, 61, 60};

    /**
     * Four palettes of six sky bands, nearest band first, stored as 0xRRGGBB.
     */
    private static final int[][] colorTable = new int[][]{
        {8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
        {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
        {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
        {3245269, 3047631, 2849995, 2652357, 2520256, 2256568},
    };

    private int cursor;

    private Image carImage;
    private Image iconFastA;
    private Image arrowImage;
    private Image overlayImage;
    private int[] columnHeights;
    private int[] rowHeights;
    private int[] rowCounts;
    private int[] colorTable2;
    private int columnCount;
    private int cameraX;
    private int[] curveValues;
    private int[] curveTable;

    private Image bgImage;
    private int bgOffset = 0;
    private Image midImage;
    private int midOffset = 0;

    private int lastDistance = 0;
    private int drawIndex = 0;
    private int nearestRival = 0;
    private int nearestRivalIndex = 0;

    private int[] curveAngles = null;

    private PopupMenu buttonLeft;

    private short[] frameTableA;

    private short[] frameTableB;

    private int cameraAngle;

    private int elapsedMs;

    private int progress;

    private int distance = 0;

    private boolean flagEnabled = false;

    private int hudX = 0;
    private int hudY = 0;

    private PopupMenu hudSprite;

    private PopupMenu leftSkidAlert;

    private PopupMenu menuButtonC;

    private PopupMenu brakeAlert;

    private PopupMenu boostSprite;

    private PopupMenu boostAlert;

    private PopupMenu exhaustSprite;

    private PopupMenu engineSound;

    private PopupMenu extraSprite;

    private short lastChoice;

    private short lastKey;

    private static int panelWidth;

    private static int cameraOffset;

    private static int gameState;

    private boolean lost = false;

    private int maxY;
    private int lookahead;

    private int[] cameraShake = new int[]{0, 0, 0};

    private Actor player;
    private int[][] eventQueue;
    private Actor[] cars;
    private Actor[] obstacles;

    private Actor frontCar;
    private Actor nearRival;
    private Actor backCarA;
    private Actor backCarB;

    private TrackSpline gameTimer;

    private int[] offsetBuf = new int[2];

    private void paintScene(Graphics fg) {
        GameCanvas canvas = this.app;

        fg.setClip(0, 0, panelWidth, viewHeight);

        updateTrackPosition();

        {
            Image bgTile = bgImage;
            int bgTileWidth = bgTile.getWidth();
            int bgTileHeight = bgTile.getHeight();

            // The backdrop bottom moves 32 px per unit of cameraX above 1.0. For example, cameraX
            // of 1.5 (98304) adds 16, putting it at viewHeight - 48.
            int bgY = viewHeight - 64 + (FixedMath.multiply(cameraX - 65536, 2097152) + 32768 >> 16);

            int maxRoadLen = 0;
            int[] heights = colorTable2;

            for (int i = 0; i < columnCount; i++) {
                if (heights[i] > maxRoadLen) {
                    maxRoadLen = heights[i];
                }
            }

            // Anchor 36 is BOTTOM | LEFT, so this keeps the backdrop bottom no higher than the top
            // of the tallest road column, and no gap opens between them.
            if (bgY < viewHeight - maxRoadLen) {
                bgY = viewHeight - maxRoadLen;
            }

            int remaining = bgY - bgTileHeight;

            // sky bands above the background, each twice as tall as the one below
            if (remaining > 0) {
                byte palette = app.getPalette();
                // getPalette must return 0..3, the rows of colorTable. Each entry is 0xRRGGBB.
                int[] stripColors = colorTable[palette];

                int bgWidth = panelWidth;
                int stripHeight = 3;
                int offset = remaining - 3;

                for (int i = 0; i < stripColors.length; i++) {
                    fg.setColor(stripColors[i] >> 16 & 0xFF, stripColors[i] >> 8 & 0xFF, stripColors[i] & 0xFF);
                    fg.fillRect(0, offset, bgWidth, stripHeight);

                    stripHeight <<= 1;
                    offset -= stripHeight;
                }

                // After six bands of 3, 6, 12, 24, 48 and 96 rows, the last colour fills another
                // 192 rows to cover the top.
                fg.fillRect(0, offset, bgWidth, stripHeight);
            }

            int tileOffset = (bgOffset >> 16) - cameraShake[0];

            // The scroll offset is taken modulo the tile width. The two drawRegion calls then wrap
            // the tile once, covering exactly its own width.
            while (tileOffset < 0) {
                tileOffset += bgTileWidth;
            }
            while (tileOffset >= bgTileWidth) {
                tileOffset -= bgTileWidth;
            }
            fg.drawRegion(bgTile, tileOffset, 0, bgTileWidth - tileOffset, bgTileHeight, 0, 0, bgY, 36);

            if (tileOffset > 0) {
                fg.drawRegion(bgTile, 0, 0, tileOffset, bgTileHeight, 0, bgTileWidth - tileOffset, bgY, 36);
            }

            Image rockTile = midImage;
            int rockWidth = rockTile.getWidth();
            int rockHeight = rockTile.getHeight();
            int rockOffset = (midOffset >> 16) - cameraShake[0];

            while (rockOffset < 0) {
                rockOffset += rockWidth;
            }
            while (rockOffset >= rockWidth) {
                rockOffset -= rockWidth;
            }

            int offX = 0;

            // The middle layer repeats until it reaches panelWidth, whatever its own width.
            do {
                fg.drawRegion(rockTile, rockOffset, 0, rockWidth - rockOffset, rockHeight, 0, offX, bgY, 36);
                offX += rockWidth - rockOffset;
                rockOffset = 0;
            } while (offX < panelWidth);
        }

        // Until elapsedMs reaches cursor, the road is one flat column of 64 rows with no curve
        // projection.
        if (elapsedMs < cursor) {
            rowCounts[0] = 64;
            colorTable2[0] = 12 + (progress + 32768 >> 16);

            columnCount = 1;
        } else {
            // split the visible track ahead into segments and project them to screen rows
            TrackSpline spline = gameTimer;
            int trackLength = spline.getTotalLength();
            int total = spline.getPointCount();
            int segStart = distance;
            int segment = spline.findSegment(player.getDistance());

            int remaining = 655360;
            int scale = 65536;
            int scaleBase = cameraX - 65536;
            int count = 0;

            int segLength;
            // This is the distance to the next spline point. Past the last point it runs to the
            // lap end, and a negative result means the point lies across the lap boundary, so one
            // track length is added back.
            int next = segment + 1;
            if (next == total) {
                segLength = trackLength - segStart;
            } else {
                segLength = spline.getCumulativeLength(next) - segStart;
                if (segLength < 0) {
                    segLength += trackLength;
                }
            }

            int[] segmentLengths = columnHeights;
            int[] segmentScales = rowHeights;
            int[] curve = curveTable;

            // Cuts the 10.0 units of track ahead (655360 in 16.16) at each spline point. Each
            // segment that fits whole is recorded, and the leftover becomes one final partial
            // segment, so columnHeights and rowHeights need room for every point in that span plus
            // one.
            while (segLength <= remaining) {
                segmentLengths[count] = segLength;
                segmentScales[count] = scale;
                count++;

                remaining -= segLength;
                segStart += segLength;

                // On wrapping to point 0, segStart drops by one lap so it stays comparable with
                // getCumulativeLength.
                if (++segment >= total) {
                    segment -= total;
                    segStart -= trackLength;
                }

                next = segment + 1;
                if (next == total) {
                    segLength = trackLength - segStart;
                } else {
                    segLength = spline.getCumulativeLength(next) - segStart;
                    if (segLength < 0) {
                        segLength += trackLength;
                    }
                }

                // Only the first segment keeps scale 1.0; later ones take curve[segment] relative
                // to cameraX - 1.0.
                scale = curve[segment] - scaleBase;
            }
            segmentLengths[count] = remaining;
            segmentScales[count] = scale;
            count++;

            columnCount = count;

            int acc = 0;
            int[] widths = rowCounts;
            int[] out = colorTable2;

            // widths holds each segment's rows rounded to nearest (+0.5, then >>16). out holds the
            // running screen height above the bottom, with each segment's rows weighted by its
            // scale. Rounding per segment can leave the row total a little off 64.
            for (int idx = 0; idx < count; idx++) {
                int segScale = segmentScales[idx];
                int projected = FixedMath.multiply(segmentLengths[idx], maxAccel);

                widths[idx] = projected + 32768 >> 16;

                acc += FixedMath.multiply(projected, segScale);
                out[idx] = acc + 32768 >> 16;
            }
        }

        {
            int baseDistance = distance;
            Actor[] carPool = cars;
            int bestDistance = -1;
            int bestIndex = -1;
            int limit = curveAngles[0];

            // Takes the car with the largest wrapped distance not beyond curveAngles[0]. On ties
            // the later index wins, and -1 remains when none is in range. The pool must hold at
            // least 20 cars.
            for (int i = 0; i < 20; ++i) {
                int d = wrapDistance(baseDistance, carPool[i].getDistance());
                if (d <= limit && d >= bestDistance) {
                    bestDistance = d;
                    bestIndex = i;
                }
            }

            lastDistance = bestIndex;

            // drawIndex starts equal to lastDistance. The merge count below is lastDistance -
            // drawIndex, and when the two are still equal it becomes the whole pool.
            drawIndex = lastDistance;

            baseDistance = distance;
            int[][] eventPool = eventQueue;
            bestDistance = -1;
            bestIndex = -1;
            limit = curveAngles[0];

            // Same search over the 100 event rows, keyed on field 2.
            for (int i = 0; i < 100; ++i) {
                int d = wrapDistance(baseDistance, eventPool[i][2]);
                if (d <= limit && d >= bestDistance) {
                    bestDistance = d;
                    bestIndex = i;
                }
            }

            nearestRivalIndex = bestIndex;

            nearestRival = nearestRivalIndex;
        }

        {
            int halfRoad = FixedMath.multiply(player.getSpeed(), cosTable[32] << 15) + 32768;
            // 52428 is about 0.8 in 16.16, so the road shifts by 0.8 of halfRoad in pixels.
            int shift = FixedMath.multiply(halfRoad, 52428) >> 16;
            int roadX = cameraShake[0] - shift + cameraOffset;

            int rowStart = 0;
            int row = 0;

            int[] angles = curveAngles;
            int[] heights = colorTable2;
            int[] widths = rowCounts;
            int trackLength = gameTimer.getTotalLength();
            Image carImage = this.carImage;
            int dist = distance;
            int distScaled = FixedMath.multiply(dist, 78643);
            int[] values = curveValues;

            // walk the columns far to near, stepping screen rows and track rows together
            for (int col = columnCount - 1; col >= 0; col--) {
                int width = widths[col];

                if (width > 0) {
                    int angle = angles[row];
                    int nextAngle = 0;

                    // curveAngles holds 64 entries. nextAngle reads row + 1 only while row < 63
                    // and is 0 past the end.
                    if (row < 63) {
                        nextAngle = angles[row + 1];
                    }

                    int height = heights[col];

                    int cover = 0;

                    // Because the loop runs downward and overwrites on each taller match, cover
                    // ends as the height of the lowest-indexed earlier column taller than this
                    // one, or 0 when there is none.
                    if (col > 0) {
                        for (int k = col - 1; k >= 0; k--) {
                            if (heights[k] > heights[col]) {
                                cover = heights[k];
                            }
                        }
                    }

                    // row is reset to the column's first track row so stepping drift does not
                    // carry into the next column. angle and nextAngle above were read at the row
                    // where the previous column stopped.
                    row = rowStart;

                    int prevHeight = 0;
                    if (col > 0) {
                        prevHeight = heights[col - 1];
                    }

                    int rise = height - prevHeight;
                    int err = width;
                    int width2 = width << 1;
                    int rise2 = rise << 1;
                    int yPos = viewHeight - height;
                    int yEnd = yPos + rise;

                    // Steps track rows (width) against screen lines (rise) with an error term that
                    // starts at width, half of width2, so steps split at midpoints. When the
                    // column is taller than it is deep, every screen line is drawn and the row
                    // advances on overflow. Otherwise the row advances each pass and a line is
                    // drawn only on overflow.
                    if (rise > 0) {
                        if (width < rise) {
                            for (; yPos < yEnd; yPos++) {
                                drawStrip(fg, carImage, row, yPos, nextAngle, roadX, trackLength, distScaled, values);

                                if ((err += width2) >= rise2) {
                                    if (drawIndex >= 0) {
                                        updateParticles(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (nearestRival >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    err -= rise2;
                                    row++;
                                    angle = nextAngle;
                                    if (row < 63) {
                                        nextAngle = angles[row + 1];
                                    } else {
                                        nextAngle = 0;
                                    }
                                }
                            }
                        } else {
                            while (yPos < yEnd) {
                                // In the shallow case the row moves on every pass, so it is held
                                // at the last entry of rowOffsets.
                                if (row >= rowOffsets.length) {
                                    row = rowOffsets.length - 1;
                                }
                                if ((err += rise2) > width2) {
                                    drawStrip(fg, carImage, row, yPos, nextAngle, roadX, trackLength, distScaled, values);
                                    yPos++;
                                    err -= width2;
                                }
                                if (drawIndex >= 0) {
                                    updateParticles(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                }
                                if (nearestRival >= 0) {
                                    scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                }
                                row++;
                                angle = nextAngle;
                                if (row < 63) {
                                    nextAngle = angles[row + 1];
                                } else {
                                    nextAngle = 0;
                                }
                            }
                        }
                    } else if (rise < 0) {
                        int fall = -rise;
                        int fall2 = fall << 1;

                        if (width < fall) {
                            for (; yPos > yEnd; yPos--) {
                                if ((err += width2) >= fall2) {
                                    if (drawIndex >= 0) {
                                        updateParticles(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (nearestRival >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    err -= fall2;
                                    row++;
                                    angle = nextAngle;
                                    if (row < 63) {
                                        nextAngle = angles[row + 1];
                                    } else {
                                        nextAngle = 0;
                                    }
                                }
                            }
                        } else {
                            while (yPos > yEnd) {
                                if ((err += fall2) > width2) {
                                    if (drawIndex >= 0) {
                                        updateParticles(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (nearestRival >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    yPos--;
                                    err -= width2;
                                }
                                row++;
                                angle = nextAngle;
                                if (row < 63) {
                                    nextAngle = angles[row + 1];
                                } else {
                                    nextAngle = 0;
                                }
                            }
                        }
                    } else if (rise == 0) {
                        int rowEnd = row + width;
                        for (; row < rowEnd; row++) {
                            nextAngle = 0;
                            if (row < 63) {
                                nextAngle = angles[row + 1];
                            }
                        }

                        if (drawIndex >= 0) {
                            updateParticles(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                        }
                        if (nearestRival >= 0) {
                            scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                        }
                    }

                    rowStart += width;
                }
            }
        }

        // draw cars and track events back to front, merged by depth
        int carsLeft = 0;
        int carIndex = lastDistance;
        int eventsLeft = 0;
        int eventIndex = nearestRivalIndex;
        int clipLane = 0;
        Actor[] carPool = cars;

        fg.setClip(0, 0, panelWidth, viewHeight);

        if (lastDistance >= 0) {
            carsLeft = lastDistance - drawIndex;
            if (carsLeft <= 0) {
                carsLeft += carPool.length;
            }
        }

        if (nearestRivalIndex >= 0) {
            eventsLeft = nearestRivalIndex - nearestRival;
            if (eventsLeft <= 0) {
                eventsLeft += 100;
            }
        }

        // Both lists walk downward from the farthest in-range index, wrapping at the start. When
        // both have entries left, the car goes first only if its order is above the event's depth;
        // on equal values the event is drawn first.
        while (carsLeft > 0 || eventsLeft > 0) {
            Actor selectedRival = null;
            int selectedRivalIndex = -1;

            boolean pickCar = true;

            if (carsLeft > 0 && eventsLeft > 0) {
                int eventOrder = eventQueue[eventIndex][6];

                if (carPool[carIndex].getOrder() <= eventOrder) {
                    pickCar = false;
                }
            } else if (eventsLeft > 0) {
                pickCar = false;
            }

            if (pickCar) {
                selectedRival = carPool[carIndex];
                carsLeft--;
                if (--carIndex < 0) {
                    carIndex += carPool.length;
                }
            } else {
                selectedRivalIndex = eventIndex;
                eventsLeft--;
                if (--eventIndex < 0) {
                    eventIndex += 100;
                }
            }

            if (selectedRival != null) {
                // The clip is reset only when the lane changes, and it stays in force for events
                // drawn after this car.
                if (clipLane != selectedRival.getLane()) {
                    clipLane = selectedRival.getLane();
                    fg.setClip(0, 0, panelWidth, viewHeight - clipLane);
                }
                if (pickCar && selectedRival.isOnScreen() && selectedRival.isDrawable()) {
                    if (selectedRival.getKind() == 0) {
                        int screenX = selectedRival.getScreenX();
                        int screenY = selectedRival.getScreenY();

                        // When grounded, a code other than lastChoice or lastKey is replaced by
                        // one of them, chosen by the sign of maxY - lookahead. Once that animation
                        // stops, the matching held code, 69 or 70, is shown.
                        if (player.isGrounded()) {
                            int code = buttonLeft.code;
                            if (code != 69 && code != 70) {
                                if (code != lastChoice && code != lastKey) {
                                    int direction = FixedMath.sign(maxY - lookahead);
                                    int unusedFrame = 0;
                                    short choice;
                                    if (direction < 0) {
                                        choice = lastChoice;
                                    } else {
                                        choice = lastKey;
                                    }
                                    buttonLeft.show(choice, true, false);
                                } else if (!buttonLeft.active) {
                                    int settled;
                                    if (code == lastChoice) {
                                        settled = 69;
                                    } else {
                                        settled = 70;
                                    }
                                    buttonLeft.show(settled, true, false);
                                }
                            }
                            buttonLeft.draw(fg, screenX, screenY);
                        } else {
                            // cameraAngle indexes the nine-entry code tables, so it must be 0..8.
                            // Frames 0 and 8 get no engineSound code and no boostAlert code.
                            int frame = cameraAngle;

                            // An active hudSprite is drawn exactly once. It goes here, beneath the
                            // car, when flagEnabled is set and level is below 3; otherwise the
                            // matching check after the car draws it on top.
                            if (hudSprite.active && flagEnabled && hudSprite.level < 3) {
                                hudSprite.draw(fg, hudX, hudY);
                            }

                            buttonLeft.show(frameTableA[frame], false, true);
                            buttonLeft.draw(fg, screenX, screenY);

                            if (frame != 0 && frame != 8) {
                                engineSound.show(frameTableB[frame], false, true);
                                if (player.isBoosting()) {
                                    engineSound.draw(fg, screenX, screenY);
                                }
                            }

                            short boostCode = boostCodes[frame];
                            if (boostCode == -1) {
                                boostAlert.active = false;
                            } else {
                                boostAlert.show(boostCode, false, true);
                                boostAlert.draw(fg, screenX, screenY);
                            }

                            if (brakeAlert.active) {
                                short brakeCode = cardIdsA[frame];
                                if (brakeCode == -1) {
                                    brakeAlert.active = false;
                                } else {
                                    brakeAlert.show(brakeCode, false, true);
                                    brakeAlert.draw(fg, screenX, screenY);
                                }
                            }

                            if (boostSprite.active) {
                                boostSprite.draw(fg, screenX, screenY);
                            }

                            if (exhaustSprite.active) {
                                short exhaustCode = cardIdsA[frame];
                                exhaustSprite.show(exhaustCode, false, true);
                                exhaustSprite.draw(fg, screenX, screenY);
                            }

                            if (extraSprite != null && extraSprite.active) {
                                extraSprite.show(keyCodes[frame], false, true);
                                extraSprite.draw(fg, screenX, screenY);
                            }

                            short leftCode;
                            if (leftSkidAlert.active && (leftCode = steerLeftCodes[frame]) > -1) {
                                leftSkidAlert.show(leftCode, false, true);
                                leftSkidAlert.draw(fg, screenX, screenY);
                            }

                            short rightCode;
                            if (menuButtonC.active && (rightCode = steerRightCodes[frame]) > -1) {
                                menuButtonC.show(rightCode, false, true);
                                menuButtonC.draw(fg, screenX, screenY);
                            }

                            if (hudSprite.active && !flagEnabled || hudSprite.level >= 3 && hudSprite.active) {
                                hudSprite.draw(fg, hudX, hudY);
                            }
                        }
                    } else {
                        Actor r4 = selectedRival;
                        GameCanvas r5 = app;

                        if (r4.hasFlag(1)) {
                            int typ = r4.getSpriteId();
                            int frameIndex = getSpeedTier(r4.getOrder());

                            short frameSet;
                            if (r4.getKind() != 7 && r4.getKind() != 9) {
                                frameSet = r5.getSpriteFrame(typ);
                            } else {
                                frameSet = r5.getAltSpriteFrame(typ);
                            }
                            Gfx.drawCell(fg, frameSet, frameIndex, r4.getScreenX(), r4.getScreenY());

                            PopupMenu attached = r4.getSprite();

                            if (attached != null) {
                                int unusedOffset = 0;
                                if (typ == 8) {
                                    // cardIdsC has eight entries, so getSpeedTier must give 0..7
                                    // here. offsetBuf receives the cell's attach offset.
                                    attached.show(cardIdsC[frameIndex], false, true);
                                    Gfx.measureCell(offsetBuf, frameSet, frameIndex, 0);
                                    attached.draw(fg, r4.getScreenX() + offsetBuf[0], r4.getScreenY() + offsetBuf[1]);
                                }
                            }
                        } else {
                            boolean mir = r4.isMirrored();
                            Gfx.drawCell(fg, GameCanvas.getIconCode(r4.getKind(), mir), getSpeedTier(r4.getOrder()), r4.getScreenX(), r4.getScreenY());
                        }
                    }
                }
            } else if (selectedRivalIndex != -1) {
                int[] event = eventQueue[selectedRivalIndex];
                int typ = event[0];
                int mode = event[1];
                int depth = event[6];
                int step = event[4];
                int posX = event[7];
                int posY = event[8];
                int flip = event[3];

                if (typ >= 0) {
                    if (mode == 1) {
                        // step << 16 turns the integer step into 16.16, so the angle grows by
                        // deltaAngle per step.
                        int finalAngle = baseAngle + FixedMath.multiply(step << 16, deltaAngle);
                        Gfx.drawRotated(fg, typ, 0, posX, posY, finalAngle, finalAngle, flip > 0);
                    } else {
                        // Depth picks one of eight frames, far to near. For example, a depth of
                        // 5.5 (360448) lies between 5.0 and 6.0 and gives frame 3.
                        int dist = depth;
                        Gfx.drawCell(fg, typ,
                                depth > 537591 ? 0
                                : dist > 458752 ? 1
                                : dist > 393216 ? 2
                                : dist > 327680 ? 3 : dist > 262144 ? 4 : dist > 196608 ? 5 : dist > 65536 ? 6 : 7, posX, posY);
                    }
                }
            }
        }

        if (gameState == 6) {
            if (GameCanvas.isFlagOn()) {
                if (backCarA != null && Math.abs(backCarA.getLateral()) < 602932) {
                    drawSprite(fg, backCarA);
                }

                // backCarB uses half the lateral window that backCarA, frontCar and nearRival use.
                if (backCarB != null && Math.abs(backCarB.getLateral()) < 301466) {
                    drawSprite(fg, backCarB);
                }
            }

            if (frontCar != null && Math.abs(frontCar.getLateral()) < 602932 && frontCar.hasFlag(2097152)
                    && frontCar.getProgress() < frontCar.getMaxProgress()) {
                computeAnchor(scratchPoint, frontCar);
                frontCar.drawAt(fg, scratchPoint[0], scratchPoint[1]);
            }

            if (nearRival != null && Math.abs(nearRival.getLateral()) < 602932 && nearRival.hasFlag(2097152)
                    && nearRival.getProgress() < nearRival.getMaxProgress()) {
                computeTarget(scratchPoint, nearRival);
                nearRival.drawAt(fg, scratchPoint[0], scratchPoint[1]);
            }
        }

        // Restores the full canvas clip so that later drawing is not cut to the play view.
        fg.setClip(0, 0, ((Displayable) canvas).getWidth(), canvas.getHeight());
    }
}
