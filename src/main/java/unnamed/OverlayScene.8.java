package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that draws the race HUD on top of the scene: progress bar, dashboard, standings panels,
 * lap and position counters, and message boxes.
 */
final class OverlayScene extends BaseScreen
{

        /**
         * Runs in two phases. It first derives the draw bits from game state, then draws each
         * element whose bit is set, and at the end clears dirtyFlags. Every derivation must come
         * before the draw that tests its bit, since bits set later in this method take effect only
         * on the next paint.
         */
        private final void paintHud(Graphics graphics)
        {
            if(hasFlags(16))
            {
                // 0x400a0 is 0x40000 | 0x80 | 0x20, so the dashboard bit also turns on the speed
                // readout (128), the needle (32) and the final overlay pass (0x40000).
                addFlags(0x400a0);
                boolean flag = menuIndex > 0;
                if(flag)
                {
                    addFlags(1024);
                    addFlags(8);
                }
            }
            if(hasFlags(32))
            {
                // The needle bit also brings in the overlay sprite 303, which is drawn over it.
                addFlags(64);
            }
            if(overlayFlags != 0)
            {
                addFlags(0x40000);
            }
            if(hasFlags(flagMask2) || hasFlags(0) || hasFlags(0x80000) || overlayFlags != 0)
            {
                addFlags(0x20000);
            }
            // In game states 3 and 4, or while overlayFlags is set, the top bar shows without
            // re-enabling the flagMask2 bits.
            if(hasFlags(0x20000) && gameState != 3 && gameState != 4 && overlayFlags == 0)
            {
                addFlags(flagMask2);
                addFlags(0);
            }
            // 43008 is 0x800 | 0x2000 | 0x8000. Clearing these each frame before 0x800 and 0x8000
            // are re-derived just below keeps an alert or banner from staying on after its
            // condition has ended.
            clearFlags(43008);
            if(activeSlot >= 0)
            {
                addFlags(2048);
            }
            // The combo banner is suppressed while cooldown runs, so it never shares the screen
            // with the lap result box drawn under the same centre area.
            if(comboCount > 0 && cooldown <= 0)
            {
                addFlags(0x8000);
            }
            if(hasFlags(1) && !paused)
            {
                // Track progress bar with a marker for every car
                Graphics g = graphics;
                OverlayScene w = this;
                App a0 = w.app;
                byte megIndex = w.direction;
                // Bar length in pixels, from its left end at comboCounter to its right end at
                // accelDelay.
                int sp2 = accelDelay - comboCounter;
                Gfx.setColor(g, 0);
                g.fillRect(0, driftTimer - 275, ((Displayable) a0).getWidth() - hudOffsetX, a0.getHeight() - driftTimer - 16);
                Gfx.setColor(g, 4);
                g.drawLine(0, driftTimer - 275, panelWidth, driftTimer - 275);
                Gfx.setColor(g, 81);
                g.drawLine(comboCounter, bottomY - 275, comboCounter + sp2, bottomY - 275);
                g.drawLine(comboCounter, bottomY - 2 - 275, comboCounter, bottomY + 2 - 275);
                g.drawLine(comboCounter + sp2, bottomY - 2 - 275, comboCounter + sp2, bottomY + 2 - 275);
                int trackLength;
                // p is the full race distance. It is one lap's length multiplied by the lap count
                // when direction is positive, so a car's progress spans all laps on one bar.
                int p = trackLength = megIndex == 1 ? w.selectionFlags : w.gameTimer.getLength();
                if(megIndex > 0)
                {
                    // Tick spacing splits the bar into one segment per lap, so direction - 1 inner
                    // ticks are drawn. For example, a bar length of 98 with 3 laps gives spacing
                    // 33 and ticks at +33 and +66.
                    int x00 = (sp2 + 1) / megIndex;
                    int x0 = comboCounter + x00;
                    for(int j = 0; j < megIndex - 1; j++)
                    {
                        g.fillRect(x0, bottomY - 275, 1, 2);
                        x0 += x00;
                    }

                    p *= megIndex;
                }
                int alx = 0;
                int al = w.cars.length;
                for(int j = 0; j < al; j++)
                {
                    Actor a1;
                    if((a1 = w.cars[j]).isActive() && !a1.isFinished() && (a1.hasFlag(8) || a1.hasFlag(4) || a1.isPlayer()))
                    {
                        int a = a1.trackPosition();
                        if(megIndex > 0)
                        {
                            // Completed laps are added as whole track lengths. For example, lap 2
                            // on a 1000-unit track adds 2000 to the position within the lap.
                            a += FixedMath.mul(a1.lap() << 16, trackLength);
                        }
                        // progress is the car's fraction of the full distance. A car at the finish
                        // maps to 1.0, which lands at the bar's right end.
                        int progress = FixedMath.div(a, p);
                        // Cars without bit 0x8000000 are pinned to the bar's left end instead of
                        // being placed by progress.
                        int x = comboCounter + (a1.hasFlag(0x8000000) ? FixedMath.mul(sp2 << 16, progress) >> 16 : 0);
                        if(a1.isPlayer())
                        {
                            // The player's position is kept and its marker is drawn after the
                            // loop, so it sits on top of every other car. If no car qualifies as
                            // player, it stays at x = 0.
                            alx = x;
                        } else
                        {
                            if(a1.hasFlag(4))
                            {
                                // Cars with bit 4 turn red below 150 health.
                                if(a1.getHealth() < 150)
                                {
                                    g.setColor(0xff0000);
                                } else
                                {
                                    g.setColor(0x6aed2);
                                }
                            } else
                            {
                                Gfx.setColor(g, 90);
                            }
                            g.fillRect(x, bottomY - 2 - 275, 2, 2);
                        }
                    }
                }

                Gfx.setColor(g, 106);
                g.drawLine(alx, bottomY - 5 - 1 - 275, alx, bottomY - 1 - 275);
                // Four rows, each widening by one pixel per side, form an arrowhead above the
                // player's marker line.
                for(int a1 = 0; a1 < 4; a1++)
                {
                    g.drawLine(alx - a1, bottomY - 5 - 1 - a1 - 275, alx + a1, bottomY - 5 - 1 - a1 - 275);
                }

            }
            if(hasFlags(0x20000))
            {
                Graphics g = graphics;
                BaseScreen w = this;
                Gfx.setColor(g, 0);
                g.fillRect(0, 0 + topBarHeight, ((Displayable) (w.app)).getWidth(), 16);
                Gfx.setColor(g, 103);
                Gfx.setColor(g, 88);
            }
            if(hasFlags(0x200000))
            {
                drawBackdrop(graphics);
            }
            if(hasFlags(16))
            {
                Graphics g = graphics;
                OverlayScene w = this;
                int y = screenBounds[1];
                g.setColor(0, 0, 0);
                g.fillRect(143, y + 25, 20, 7);
                if(bonusCount > 0)
                {
                    g.drawImage(w.hudImage, 0, 240, 0);
                    // The counters here (bonusCount, score2, score, buildFlashTimer) drop by one
                    // per paint. Each highlighted image therefore stays up for that many frames
                    // and then falls back to its normal image.
                    bonusCount--;
                } else
                {
                    g.drawImage(w.iconPlayA, 0, 240, 0);
                }
                if(score2 > 0)
                {
                    g.drawImage(w.iconHornB, 120, 240, 0);
                    score2--;
                } else
                {
                    g.drawImage(w.coinImage, 120, 240, 0);
                }
                if(score > 0)
                {
                    g.drawImage(w.iconFastA, 200, 280, 0);
                    score--;
                } else
                {
                    g.drawImage(w.groundImage, 200, 280, 0);
                }
                if(buildFlashTimer > 0)
                {
                    g.drawImage(w.arrowImage, 0, 280, 0);
                    buildFlashTimer--;
                } else
                {
                    g.drawImage(w.backgroundImage4, 0, 280, 0);
                }
                Gfx.drawSprite(g, 302, 0, 160, y);
                if(w.hasFlags(32))
                {
                    // Needle angle grows with the speed above the current gear's base
                    int timeN = 0;
                    int time;
                    // The needle only moves once speed passes the current gear's base value. The
                    // excess is scaled by that gear's delta and clamped so the angle never sweeps
                    // past angleBase + angleRange * 72089.
                    if((time = w.player.getSpeed()) > w.baseTable[w.player.getGear()])
                    {
                        timeN = FixedMath.mul(time - w.baseTable[w.player.getGear()], w.deltaTable[w.player.getGear()]);
                    }
                    if(timeN > 72089)
                    {
                        timeN = 72089;
                    }
                    int angle;
                    int x1 = FixedMath.cos(angle = angleBase + FixedMath.mul(angleRange, timeN));
                    int y1 = FixedMath.sin(angle);
                    // Adding 32768 before the shift rounds the fixed-point offset to the nearest
                    // pixel rather than truncating it. angleScale is 20 << 16, so the needle is
                    // about 20 pixels long.
                    int dx = FixedMath.mul(x1, angleScale) + 32768 >> 16;
                    int dy = FixedMath.mul(y1, angleScale) + 32768 >> 16;
                    Gfx.setColor(g, 81);
                    int cx = 160 + hudOffsetX;
                    int cy = y + hudOffsetY;
                    g.drawLine(cx, cy, cx + dx, cy + dy);
                }
                if(w.hasFlags(64))
                {
                    Gfx.drawSprite(g, 303, 0, 160, y);
                }
                if(w.hasFlags(128))
                {
                    Dialog b1 = App.obtainBuffer();
                    w.app.appendInt(b1, w.player.getSpeed() >> 12);
                    App.drawText(b1, 5, 160 + iconOffsetX, y + iconOffsetY, 24);
                    App.releaseBuffer(b1);
                }
                if(w.hasFlags(1024))
                {
                    int g8;
                    // Energy maps to a sprite frame. Energy of 100 << 16 gives 10 - 1 = frame 9,
                    // and anything below 10 << 16 gives a negative frame and draws nothing.
                    if((g8 = (FixedMath.mul(655360, FixedMath.div(w.energy, 6553600)) >> 16) - 1) >= 0)
                    {
                        Gfx.drawSprite(g, 286, g8, 160, y);
                    }
                }
            }
            if(hasFlags(8))
            {
                Graphics g = graphics;
                OverlayScene w = this;
                App a0;
                int width = ((Displayable) (a0 = w.app)).getWidth();
                int height = a0.getHeight();
                // pulseTimer counts from 1 to 21 and then restarts. The banner shows only for
                // values 11 to 20, so it blinks roughly half the time, and only while energy is
                // above 50 << 16.
                if(pulseTimer > 20)
                {
                    pulseTimer = 0;
                } else if(pulseTimer >= 10 && pulseTimer > 10 && w.energy > 3276800)
                {
                    // Anchor 36 is BOTTOM | LEFT, so the banner's bottom edge sits at height - 30,
                    // centred by the - 40 offset on its 80-pixel width.
                    g.drawRegion(w.bannerImage, 0, 0, 80, 30, 0, width / 2 - 40, height - 30, 36);
                }
                pulseTimer++;
                // Three frames of the sheet cover energy bands: above 10 << 16 up to 50 << 16, up
                // to 80 << 16, and everything above that. At 10 << 16 or below, no icon is drawn.
                if(w.energy > 655360)
                {
                    if(w.energy < 3276800)
                    {
                        g.drawRegion(w.iconRangeSheet, 0, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    } else
                    if(w.energy < 5242880)
                    {
                        g.drawRegion(w.iconRangeSheet, 10, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    } else
                    {
                        g.drawRegion(w.iconRangeSheet, 20, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    }
                }
                // Puts the clip back to the whole display so later elements are not cut to an
                // earlier region.
                g.setClip(0, 0, ((Displayable) w.app).getWidth(), w.app.getHeight());
            }
            if(gameState == 6 && menuIndex2 >= 0)
            {
                switch(gameMode)
                {
                    case 5:
                    {
                        Graphics g = graphics;
                        OverlayScene w = this;
                        App a0 = w.app;
                        int bff = Gfx.spriteWidth(297, 0);
                        int bgH = Gfx.spriteWidth(287, 0);
                        int bgY = App.fontHeight(0);
                        int left = panelWidth - 123 - 1;
                        int listHeadH = bgY + 3;
                        int listLineH = bgY + 2;
                        int rowY = listHeadH + 2;
                        int leftSlotX = left + bgH;
                        int rightSlotX = panelWidth - 1;
                        int leftBoxX = leftSlotX + 1 + bff;
                        int rightBoxX;
                        int fillW = (rightBoxX = rightSlotX - 1 - bgH) - leftBoxX - bff - 2;
                        int X = left + 3;
                        int Y1 = rightBoxX - (bff << 1) + 5;
                        int textY = rowY + 1;
                        int isSelf;
                        // A positive distance swaps which slot gets sprite 288 and which gets 287.
                        boolean flag = (isSelf = w.pieces[1].getDistance()) > 0;
                        // Everything in this panel is drawn 40 pixels lower. The translate must be
                        // undone before the break, or every later element would be shifted too.
                        g.translate(0, 40);
                        Gfx.setColor(g, 122);
                        g.drawRect(leftBoxX - bff - 1, rowY - 1, bff + 1, listLineH + 1);
                        g.drawRect(rightBoxX - bff - 1, rowY - 1, bff + 1, listLineH + 1);
                        g.drawRect(left - 1, 0, 124, rowY + listLineH);
                        g.fillRect(left, rowY - 1, 123, 1);
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 1, 123, listHeadH);
                        Gfx.setColor(g, 0);
                        g.fillRect(leftBoxX + 1, rowY, fillW, listLineH);
                        Gfx.drawSprite(g, 288, 0, flag ? leftSlotX : rightSlotX, rowY);
                        Gfx.drawSprite(g, 287, 0, flag ? rightSlotX : leftSlotX, rowY);
                        Gfx.drawSprite(g, 297, 0, leftBoxX, rowY);
                        Gfx.drawSprite(g, 296, 0, rightBoxX, rowY);
                        Dialog c1 = App.obtainBuffer();
                        a0.drawLocalized(89, 1, X, 2, 20);
                        a0.appendNumber(50, false, c1);
                        App.appendString(c1, " ");
                        App.appendChar(c1, 248);
                        App.drawText(c1, 1, Y1, 2, 24);
                        a0.appendNumber(FixedMath.mul(isSelf, 71670) >> 16, false, c1);
                        App.appendString(c1, " ");
                        App.appendChar(c1, 248);
                        App.drawText(c1, 0, Y1, textY, 24);
                        App.releaseBuffer(c1);
                        g.translate(0, -40);
                        break;
                    }

                    case 2:
                    {
                        Graphics g = graphics;
                        OverlayScene w = this;
                        int bff = Gfx.spriteWidth(298, 0);
                        int bgH = Gfx.spriteWidth(287, 0);
                        int bgY = App.fontHeight(0);
                        int panelW = bff + bgH + 1;
                        int left = panelWidth - panelW - 1;
                        int padY = bgY + 3;
                        int listLineH = bgY + 2;
                        int slotX;
                        int markX = (slotX = panelWidth - 1) - bgH - 1;
                        int X0 = padY + 2 + 28;
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 29, panelW, padY);
                        Actor obs[];
                        int juice = (obs = w.obstacles).length;
                        for(int j = 0; j < juice; j++)
                        {
                            int I2 = X0 + j * (listLineH + 1);
                            int I0;
                            int I1;
                            // Rows from suspendCount onward are drawn as empty slots. Filled rows
                            // read obstacles from the end of the array, so row 0 shows the last
                            // element.
                            if(j >= w.suspendCount)
                            {
                                I0 = 298;
                                I1 = 290;
                            } else
                            {
                                switch(j)
                                {
                                    case 1:
                                        I0 = 292;
                                        break;

                                    case 2:
                                        I0 = 293;
                                        break;

                                    case 3:
                                        I0 = 294;
                                        break;

                                    case 4:
                                        I0 = 295;
                                        break;

                                    default:
                                        I0 = 291;
                                        break;
                                }
                                if(obs[juice - 1 - j] == w.player)
                                {
                                    I1 = 288;
                                } else
                                {
                                    I1 = 287;
                                }
                            }
                            Gfx.drawSprite(g, I0, 0, markX, I2);
                            Gfx.drawSprite(g, I1, 0, slotX, I2);
                            // Only the player's row gets the side marker and the outline box.
                            if(I1 == 288)
                            {
                                Gfx.drawSprite(g, 299, 0, left - 2, I2 + (listLineH >> 1) + 1);
                                Gfx.setColor(g, 118);
                                g.drawRect(markX - bff, I2, bff - 1, listLineH - 1);
                            }
                            Gfx.setColor(g, 122);
                            g.fillRect(left, I2 + listLineH, panelW, 1);
                        }

                        g.fillRect(left - 1, X0, 1, juice * (listLineH + 1));
                        g.fillRect(markX, X0, 1, juice * (listLineH + 1));
                        g.fillRect(slotX, X0, 1, juice * (listLineH + 1));
                        g.drawRect(left - 1, 28, panelW + 1, padY + 1);
                        // Setting 256 here makes the lap counter further down draw in this same
                        // frame, because its test comes after this switch.
                        w.addFlags(256);
                        break;
                    }

                    case 3:
                    {
                        Graphics g = graphics;
                        OverlayScene w = this;
                        App a0 = w.app;
                        int bff = Gfx.spriteWidth(298, 0);
                        int bgH = Gfx.spriteWidth(287, 0);
                        int bgY = App.fontHeight(0);
                        int panelW = bff + bgH + 1;
                        int left = panelWidth - panelW - 1;
                        int padY = bgY + 3;
                        int listLineH = bgY + 2;
                        int slotX;
                        int markX = (slotX = panelWidth - 1) - bgH - 1;
                        int X0 = padY + 2;
                        int textX = panelWidth - 2;
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 29, panelW, padY);
                        int juice = w.checkpointSpeed;
                        for(int j = 0; j < juice; j++)
                        {
                            int I2 = X0 + j * (listLineH + 1) + 28;
                            int I0;
                            int I1;
                            // The last attemptCount rows are drawn as empty slots, and the rows
                            // before them as used.
                            if(j >= juice - w.attemptCount)
                            {
                                I0 = 298;
                                I1 = 290;
                            } else
                            {
                                switch(j)
                                {
                                    case 1:
                                        I0 = 292;
                                        break;

                                    case 2:
                                        I0 = 293;
                                        break;

                                    case 3:
                                        I0 = 294;
                                        break;

                                    case 4:
                                        I0 = 295;
                                        break;

                                    default:
                                        I0 = 291;
                                        break;
                                }
                                I1 = 289;
                            }
                            Gfx.drawSprite(g, I0, 0, markX, I2);
                            Gfx.drawSprite(g, I1, 0, slotX, I2);
                            Gfx.setColor(g, 122);
                            g.fillRect(left, I2 + listLineH, panelW, 1);
                        }

                        g.fillRect(left - 1, X0 + 28, 1, juice * (listLineH + 1));
                        g.fillRect(markX, X0 + 28, 1, juice * (listLineH + 1));
                        g.fillRect(slotX, X0 + 28, 1, juice * (listLineH + 1));
                        g.drawRect(left - 1, 28, panelW + 1, padY + 1);
                        Dialog c1 = App.obtainBuffer();
                        a0.formatTime(w.crashCooldown, 1, c1);
                        App.drawText(c1, 1, textX, 30, 24);
                        App.releaseBuffer(c1);
                        break;
                    }

                    case 4:
                    {
                        Graphics g = graphics;
                        OverlayScene w = this;
                        App a0 = w.app;
                        int bgY = App.fontHeight(0);
                        int bgX0 = panelWidth - 108 - 1;
                        int bgY0 = bgY + 3;
                        int bgY1 = bgY + 2;
                        int r = bgY0 + 2 + 48;
                        int X;
                        int fillW = (X = bgX0 + Gfx.spriteWidth(297, 0) + 1) - 1;
                        int cw1 = X + 54 - 3 - 2;
                        int y0 = panelWidth - 3;
                        int cw0 = r + 1;
                        Gfx.setColor(g, 120);
                        g.fillRect(bgX0, 49, 108, bgY0);
                        Gfx.drawSprite(g, 297, 0, X - 1, r);
                        if(w.selectionFlags2 > 0 && (w.selectionFlags2 & 0xff) > 100)
                        {
                            Gfx.setColor(g, 81);
                        } else
                        {
                            Gfx.setColor(g, 122);
                        }
                        g.drawRect(bgX0 - 1, 48, 109, r - 48 + bgY1);
                        g.fillRect(bgX0 - 1, r - 1, 109, 1);
                        g.fillRect(X - 1, r, 1, bgY1);
                        Gfx.setColor(g, 0);
                        g.fillRect(X, r, fillW, bgY1);
                        Dialog c1 = App.obtainBuffer();
                        a0.drawLocalized(89, 1, cw1, 50, 24);
                        a0.formatValue(a0.bestValue(), c1);
                        App.drawText(c1, 1, y0, 50, 24);
                        a0.drawLocalized(90, 0, cw1, cw0, 24);
                        App.drawText(w.backgroundImage, 0, y0, cw0, 24);
                        App.releaseBuffer(c1);
                        break;
                    }

                    default:
                        break;
                }
            }
            if(hasFlags(256))
            {
                // Lap counter
                OverlayScene w = this;
                App a0 = w.app;
                int cv;
                // A lap of -1 shows as 1. Otherwise the shown value is one more than the completed
                // laps, capped at direction. With 3 laps, completed laps 0, 2 and 3 show 1, 3 and
                // 3.
                if((cv = w.player.lap()) + 1 == 0)
                {
                    cv = 1;
                } else if(cv + 1 <= w.direction)
                {
                    cv++;
                }
                Dialog aid1;
                App.appendString(aid1 = App.obtainBuffer(), " ");
                a0.appendInt(aid1, cv);
                App.appendString(aid1, "/");
                a0.appendInt(aid1, w.direction);
                int hh = App.stringWidth(87, 1);
                // In mode 2 the counter is placed relative to the right edge, and in every other
                // mode at gridCols.
                int x = w.gameMode == 2 ? panelWidth - cancelButtonX : gridCols;
                a0.drawLocalized(87, 1, x, 18, 20);
                App.drawText(aid1, 1, x + hh, 18, 20);
                App.releaseBuffer(aid1);
            }
            if(hasFlags(512))
            {
                // Race position
                OverlayScene w = this;
                App a0 = w.app;
                int cv = w.player.getRank() + 1;
                int hh = w.obstacles.length;
                Dialog aid1;
                App.appendString(aid1 = App.obtainBuffer(), " ");
                a0.appendInt(aid1, cv);
                App.appendString(aid1, "/");
                a0.appendInt(aid1, hh);
                App.stringWidth(87, 1);
                a0.drawLocalized(88, 1, ((Displayable) w.app).getWidth() / 2 - 2, 18, 24);
                App.drawText(aid1, 1, ((Displayable) w.app).getWidth() / 2 + 2, 18, 20);
                App.releaseBuffer(aid1);
            }
            if(hasFlags(0x80000))
            {
                App a0 = app;
                Dialog aid1;
                App.appendLocalized(aid1 = App.obtainBuffer(), 35);
                aid1.append(" ");
                a0.appendInt(aid1, subState);
                aid1.append("/");
                a0.appendInt(aid1, 7);
                App.drawText(aid1, 1, gridCols, gridRows, 20);
                App.releaseBuffer(aid1);
            }
            if(hasFlags(2048))
            {
                Graphics g = graphics;
                OverlayScene w = this;
                if(flag2 && (w.alertDelay <= 0 || w.alertTimer > 150))
                {
                    int aid = w.alertFlip ? 202 : 201;
                    int cv = Gfx.spriteWidth(200, 0);
                    Gfx.drawSprite(g, 200, 0, alertX, maxSpeed);
                    // cv << 15 is half the base sprite's width in fixed point. alertAmplitude
                    // scales how far the overlay sprite is shifted from the base sprite.
                    Gfx.drawSprite(g, aid, 0, alertX + (FixedMath.mul(cv << 15, w.alertAmplitude) >> 16), maxSpeed);
                }
            }
            if(hasFlags(0x8000))
            {
                Graphics g = graphics;
                OverlayScene w = this;
                App a0 = w.app;
                Dialog aid1 = w.backgroundLayer;
                int cv = App.fontHeight(1);
                int hh = App.textWidth(aid1);
                int fW = hh + 12;
                // The box is at least 90 pixels wide, or text width plus 6 pixels of padding on
                // each side. It is centred horizontally and vertically on y = 65.
                int fX = 90 <= fW ? fW : 90;
                int fH = cv + 2;
                int fY = a0.getWidth() - fX >> 1;
                int fZ = 65 - (fH >> 1);
                Gfx.setColor(g, 108);
                g.fillRect(fY, fZ, fX, fH);
                Gfx.setColor(g, 0);
                g.fillRect(fY, fZ - 1, fX, 1);
                g.fillRect(fY, fZ + fH, fX, 1);
                App.drawText(aid1, 1, fY + (fX - hh >> 1), fZ + 1, 20);
            }
            if(badgeValue != 0 && gameState == 6)
            {
                OverlayScene w = this;
                App a0 = w.app;
                Dialog aid1 = App.obtainBuffer();
                Dialog aid2 = null;
                // anchorY picks the text form: a plain number, a localized template filled with
                // the number, or the number with a leading "+".
                switch(w.anchorY)
                {
                    case 0:
                        a0.appendInt(aid1, w.anchorX);
                        aid2 = aid1;
                        break;

                    case 1:
                    {
                        App.appendLocalized(aid1, 240);
                        int cv = w.anchorX;
                        aid2 = aid1.format(new Dialog[] {
                            new Dialog((new StringBuffer()).append("").append(cv).toString())
                        });
                        break;
                    }

                    case 2:
                        App.setText(aid1, "+");
                        a0.appendInt(aid1, w.anchorX);
                        aid2 = aid1;
                        break;

                    default:
                        break;
                }
                // anchorSpeed is in fixed point, and the shift turns it into a whole-pixel y.
                App.drawText(aid2, 4, ((Displayable) a0).getWidth() >> 1, w.anchorSpeed >> 16, 17);
                App.releaseBuffer(aid1);
            }
            if(cooldown > 0)
            {
                // Lap result box: lap line above, time line below
                Graphics g = graphics;
                OverlayScene w = this;
                App a0 = w.app;
                Actor racer = w.player;
                Dialog lapLine = App.obtainBuffer();
                Dialog timeLine = App.obtainBuffer();
                Dialog timeText = App.obtainBuffer();
                a0.formatTime(w.lastPos, 1, timeText);
                int lap;
                // On the final lap the special string 71 replaces the lap label. Past the last
                // lap, string 85 replaces the number.
                if((lap = racer.lap() + 1) == w.direction)
                {
                    App.appendLocalized(lapLine, 71);
                }
                else
                {
                    App.appendLocalized(lapLine, 87);
                    App.appendString(lapLine, " ");
                    if(lap < w.direction)
                    {
                        a0.appendInt(lapLine, lap);
                    }
                    else
                    {
                        App.appendLocalized(lapLine, 85);
                    }
                }
                App.appendLocalized(timeLine, 69);
                App.appendBuffer(timeLine, timeText);
                int centerY = gridStep;
                int fontH = App.fontHeight(1);
                int lapWidth = App.textWidth(lapLine);
                int timeWidth = App.textWidth(timeLine);
                int textWidth = (lapWidth > timeWidth ? lapWidth : timeWidth) + 12;
                int lineH = fontH + 2;
                // Two text lines plus a one-pixel divider, at least 80 pixels wide, centred
                // horizontally and centred vertically on gridStep.
                int boxW = 80 > textWidth ? 80 : textWidth;
                int boxH = lineH + 1 + lineH;
                int boxX = ((Displayable) a0).getWidth() - boxW >> 1;
                int boxY = centerY - (boxH >> 1);
                Gfx.setColor(g, 88);
                g.fillRect(boxX, boxY, boxW, lineH);
                Gfx.setColor(g, 108);
                g.fillRect(boxX, boxY + lineH + 1, boxW, lineH);
                Gfx.setColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + lineH, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                App.drawText(lapLine, 1, boxX + (boxW - lapWidth >> 1), boxY + 1, 20);
                // The time line is anchored by its baseline at the box bottom, unlike the lap line
                // above, which is anchored by its top.
                App.drawText(timeLine, 1, boxX + (boxW - timeWidth >> 1), boxY + boxH - 1, 68);
                App.releaseBuffer(lapLine);
                App.releaseBuffer(timeLine);
                App.releaseBuffer(timeText);
            }
            if(hasFlags(0x40000))
            {
                this.app.paintOverlay(graphics);
            }
            // Reset after all drawing so the next paint starts with no pending dirty bits.
            dirtyFlags = 0;
        }



        private int cursor;
        private Image backgroundImage2;
        private Image backgroundImage3;
        private Image backgroundImage4;
        private Image groundImage;
        private Image bannerImage;
        private Image iconPlayA;
        private Image coinImage;
        private Image iconFastA;
        private Image arrowImage;
        private Image iconRangeSheet;
        private Image hudImage;
        private Image iconHornB;
        private int columnCount;
        private static int hudOffsetX;
        private static int hudOffsetY;
        private static int iconOffsetX;
        private static int iconOffsetY;
        private static int maxSpeed = 75;
        private static int alertX;
        private static int gridStep = 50;
        private static int driftTimer;
        private static int bottomY;
        private static int comboCounter;
        private static int accelDelay;
        /**
         * angleScale is 20 << 16, the needle length in 16.16 form. angleBase and angleRange set
         * where the sweep starts and how far it travels.
         */
        private static int angleScale = 1310720;
        private static int angleBase = 212321;
        private static int angleRange = 154415;
        private int lastColumnState = -1;
        private int lastDistance = 0;
        private static final int[] scratch = new int[4];
        private static int panelWidth;
        private static int topBarHeight;
        private static int gameState;
        private static int overlayFlags;
        private static int subState;
        private int gameMode;
        private byte keyStateA;
        private int selectionFlags;
        private Actor player;
        private Actor pieces[];
        private Actor cars[];
        private Actor obstacles[];
        private int energy;
        private byte direction;
        private int cooldown;
        private int lastPos;
        private TrackSpline gameTimer;
        private int crashCooldown;
        private int baseTable[];
        private int deltaTable[];
        private short attemptCount;
        private int selectionFlags2;
        private Dialog backgroundImage;
        private int menuIndex;
        private int checkpointSpeed;
        private int suspendCount;
        private boolean paused = false;
        private int menuIndex2;
        private int screenBounds[] = new int[4];
        private static int gridCols;
        private static int gridRows;
        private static int cancelButtonX;
        private int dirtyFlags;
        public int flagMask2;
        private Dialog backgroundLayer;
        private int comboCount;
        private int badgeValue;
        private int anchorX;
        private int anchorSpeed;
        private int anchorY;
        private boolean flag2;
        private int activeSlot = -1;
        private int alertTimer;
        private int alertDelay;
        private int alertAmplitude;
        private boolean alertFlip;
        public static int score = 0;
        public static int buildFlashTimer = 0;
        private static int pulseTimer = 0;
        public static int bonusCount = 0;
        public static int score2 = 0;
        private static short ghostBuffer[];
        private static final short boostCodes[] = {
            -1, 164, 163, 162, 161, 165, 166, 167, -1
        };

}
