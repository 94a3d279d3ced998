/*
 * Runs a full-screen store-style screen that is entered from a CareerScreen or an OverlayScene: it
 * shows a two-item menu, a three-row slot list and popups, and it spends or adds career money
 * through GameCanvas. setPreviousScene must run before start, because start, handleKeys, update
 * and paint all branch on which owning scene was recorded. start sets the static state, and
 * handleKeys turns presses into menu moves, transitions or a pendingKey. update consumes that key,
 * advances transitionPhase once the canvas rectangle animation finishes, and moves subState to
 * pendingState. paint draws whatever state and subState are current, and leaveScene hands control
 * back and restores the saved soft-key codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends BaseScreen{
	/**
	 * Both arrays are indexed by slot 0 to 2, which matches the three rows paint draws and the
	 * wraparound of selectedSlot in handleKeys.
	 */
	public static boolean[] checked = new boolean[3];
	public static boolean[] unlocked = new boolean[3];

	private static boolean firstLaunch = true;
	private static boolean muted = false;

	/**
	 * Created lazily by openPopup and reused; it is animated by update and drawn at
	 * popupAnimX/popupAnimY while a filled popup is open.
	 */
	private PopupMenu popup;
	private int popupAnimX;
	private int popupAnimY;

	/**
	 * Popup geometry and text position, all recomputed by each openPopup call and read by paint.
	 */
	private boolean popupFilled;
	private int popupInset;
	private int popupTop;
	private int popupWidth;
	private int popupHeight;
	private int popupTextX;
	private int popupTextY;
	private boolean popupOpen;
	/**
	 * Soft-key code recorded by matchesKey while a popup is open; takePendingKey returns it once
	 * and resets it to 0, which means no key.
	 */
	private int pendingKey;
	/**
	 * Canvas rectangle captured when a popup opens, so closePopup can animate back to it.
	 */
	private int savedRectX;
	private int savedRectW;
	private int savedRectY;
	private int savedRectH;
	/**
	 * Shared counter: incrementCounter adds one, and addSlot subtracts one when the value is
	 * already stored.
	 */
	private static int incDcr = 0;  //count +1, -1
	private static boolean exitRequested = false;
	private static boolean bonus = false;
	private static boolean busy = false;
	/**
	 * Read by leaveScene to choose the CareerScreen state to return to, and by update in subState
	 * 1 to choose between going back to the menu (0) and leaving.
	 */
	private static byte selectionMode;

	private CareerScreen menuScene;
	private OverlayScene overlayScene;
	/**
	 * Id of the composed money dialog while one is held; -1 means none is held.
	 */
	private int moneyTextId = -1;
	/**
	 * Position for the store menu and its tween, set to 30,120 by start in states 0 and 4.
	 */
	private int menuX;
	private int menuY;

	/**
	 * Static, so getState and getSubState report the state of the most recently started instance
	 * to other code.
	 */
	private static int state;
	private static int subState;
	private static int pendingState;
	private static boolean inputLocked;
	private static boolean keysHeld;

	/**
	 * Two slots; a negative value marks a free slot.
	 */
	private static byte[] slotIds = {(byte) -1, (byte) -1};

	/**
	 * Set to 4 only by start(4); in subState 3 it makes the back key leave the screen instead of
	 * returning to the menu.
	 */
	private static int transitionKind;
	private int selectedSlot;

	/**
	 * pendingSave is checked and cleared by leaveScene in state 2, which then rebuilds the upgrade
	 * menu.
	 */
	public static boolean pendingRefresh;
	public static boolean pendingSave;

	public static void setKeysHeld(boolean value){
		GameScene.keysHeld = value;
	}

	public static boolean isKeysHeld(){
		return keysHeld;
	}

	public static boolean isInputLocked(){
		return inputLocked;
	}

	public static void setInputLocked(boolean value) {
		inputLocked = value;
	}

	public static int slotCount(){
		return slotIds.length;
	}

	public static byte getSlot(int index){
		return slotIds[index];
	}

	public static void setSlot(int index, byte value){
		slotIds[index] = value;
	}

	/**
	 * Scans in index order and stops at the first slot that either equals value, which decrements
	 * the counter, or is free, which stores value. A duplicate that sits after a free slot is
	 * therefore not seen, and when both slots are full and differ nothing changes.
	 */
	public static void addSlot(byte value){
		for (int i = 0; i < slotIds.length; i++){
			if (slotIds[i] == value){
				incDcr--;
				break;
			} else if (slotIds[i] < 0){
				slotIds[i] = value;
				break;
			}
		}
	}

	/**
	 * Linear search over both slots, with no special handling for negative values.
	 */
	public static boolean hasSlot(byte value){
		for (int i = 0; i < slotIds.length; i++){
			if (slotIds[i] == value){
				return true;
			}
		}
		return false;
	}

	protected GameScene(GameCanvas canvas){
		super(canvas);
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static void setFirstLaunch(boolean value) {
		GameScene.firstLaunch = value;
	}

	public static boolean isMuted() {
		return muted;
	}

	public static void setMuted(boolean value){
		GameScene.muted = value;
	}

	public static void incrementCounter(){
		incDcr += 1;
	}

	public static void setCounter(int value){
		incDcr = value;
	}

	public static int getCounter(){
		return incDcr;
	}

	public static void requestExit(){
		exitRequested = true;
	}

	public static boolean isExitRequested(){
		return exitRequested;
	}

	public static boolean isBonus() {
		return bonus;
	}

	public static void setBonus(boolean value){
		GameScene.bonus = value;
	}

	public static void setSelectionMode(byte mode){
		selectionMode = mode;
	}
	public static void setBusy(boolean b) {
	    busy = b;
	}
	public static boolean isBusy() {
	    return busy;
	}

	/**
	 * Soft-key codes saved by setPreviousScene and written back to GameCanvas by leaveScene.
	 */
	private int savedRightSoftkeyCode;
	private int savedLeftSoftkeyCode;
	/**
	 * Two-item menu buffer built once by startSession; the selected index plus 2 gives the
	 * subState chosen in handleKeys.
	 */
	private short[] storeMenu;

	/**
	 * Keeps exactly one of menuScene and overlayScene, chosen by the runtime type, and remembers
	 * the canvas soft-key bits so leaveScene can put them back.
	 */
	public final void setPreviousScene(BaseScreen current){
		// Both are cleared first so that at most one owner is recorded, and none is recorded when
		// the type matches neither class.
		this.menuScene = null;
		this.overlayScene = null;

		if (current instanceof CareerScreen){
			this.menuScene = (CareerScreen)current;
		}else if (current instanceof OverlayScene){
			this.overlayScene = (OverlayScene)current;
		} else {
			System.out.println("Error! Scene type unknown! [setCurrentScene()]");
		}

		savedRightSoftkeyCode = GameCanvas.rightSoftkeyCode;
		savedLeftSoftkeyCode = GameCanvas.leftSoftkeyCode;
	}
	/**
	 * Prefers the menu scene when both are set; returns null when neither is, so callers such as
	 * destroy must only run after setPreviousScene.
	 */
	public final BaseScreen getPreviousScene(){
		if (this.menuScene != null) {
			return this.menuScene;
		} else if (this.overlayScene != null) {
			return this.overlayScene;
		} else {
			System.out.println("Error! No scene found! [restoreScene()]");
			return null;
		}
	}

	// sprite pairs per slot: checked, unchecked
	private static int[] iconIds = new int[]{326,327,324,325,328,329};
	/**
	 * Rewritten by paint on every frame that draws the slot list, with the top of the first row;
	 * it holds 90 until then.
	 */
	public static int startY = 90;
	/**
	 * Starts at -1. beginTransitionOut sets 2; update moves 2 to 0 and then 0 to 1, each step only
	 * after the rectangle animation has finished.
	 */
	private static byte transitionPhase = -1;

	/**
	 * Resets transitionKind and subState, applies the entry action for newState and then
	 * recomputes the soft-key mask from the resulting state.
	 */
	public final void start(final int newState) {
		transitionKind = 0;
		state = newState;
		subState = 0;

		switch (newState) {
			case 0:
				// From a menu scene the store menu opens directly; from an overlay the screen goes
				// straight to the slot list, subState 3, through a transition.
				if (this.menuScene != null) {
					startSession(false);
				} else if (this.overlayScene != null) {
					subState = 3;
					beginTransitionOut(3);
				}
				this.menuX = 30;
				this.menuY = 120;
				break;
			case 1:
				exitRequested = false;
				break;
			case 2:
				showPrompt(1, 279, 2);

				break;
			case 3:
				showPrompt(1, 280, 1);
				break;
			case 4:
				// Behaves like the overlay path of case 0 but keeps state 0 and marks
				// transitionKind 4, so updateKeyMask below uses the state 0 mask.
				transitionKind = 4;
				state = 0;
				subState = 3;
				beginTransitionOut(3);
				this.menuX = 30;
				this.menuY = 120;
				break;
			case 5:
				// Sets the busy flag before saving settings and showing the message.
				setBusy(true);
				app.saveSettings();
				showMessage(1, 281);
				break;
			case 100:
				// Reopens the menu without resetting the stored selection.
				startSession(true);
				break;
		}
		updateKeyMask();
	}

	/**
	 * Hands control back to the owning scene depending on the current state, then restores the
	 * soft-key bits saved in setPreviousScene and closes the popup through the canvas.
	 */
	private void leaveScene(){
		// Each state returns to a different place; states 3 and 5 only restore keys and close the
		// shop below.
		switch (state) {
			case 0:
				app.collapseRect(200);

				if (this.menuScene != null) {
					// Mode 1 goes to CareerScreen state 20 and lays out title 95, mode 2 goes to
					// 17, and any other value goes to 6.
					switch (selectionMode) {
						case 1:
							this.menuScene.changeState((byte) 20);
							this.menuScene.layoutTitle(95);
							break;
						case 2:
							this.menuScene.changeState((byte) 17);
							break;
						default:
							this.menuScene.changeState((byte) 6);
							break;
					}
				}
				break;
			case 1:
				if (!exitRequested) {
					app.collapseRect(200);
				}
				break;
			case 2:
				if (!exitRequested) {
					app.collapseRect(200);
					// Only the menu-scene path is taken here, since menuScene is dereferenced
					// without a null check.
					menuScene.buildMainMenu();
				}

				if (pendingSave) {
					pendingSave = false;
					menuScene.buildUpgradeMenu();
				}
				break;
		}

		// Restored before the shop closes, so the owning scene gets back the soft keys it had when
		// setPreviousScene ran.
		GameCanvas.rightSoftkeyCode = savedRightSoftkeyCode;
		GameCanvas.leftSoftkeyCode = savedLeftSoftkeyCode;

		// Flags 0x60000 are ORed into the overlay's existing flags on every exit except from state
		// 5.
		if (this.overlayScene != null && state != 5) {
			overlayScene.applyFlags(0x60000 | overlayScene.flags);
		}
		this.app.closeShop();
	}

	/**
	 * Each matched action returns at once, so one call performs at most one menu or slot action;
	 * key masks are tested in a fixed order and the first match wins.
	 */
	public final void handleKeys(final int keys, final int soft) {

		// A press that hits either popup key closes the popup and still falls through to the state
		// handling below with pendingKey set for update.
		if(popupOpen) {

            if (matchesKey(keys, soft, GameCanvas.rightSoftkeyCode)) {
                closePopup();
            } else if (matchesKey(keys, soft, GameCanvas.leftSoftkeyCode)) {
                closePopup();
            }
        }

        switch (state) {
            case 0:
                // While the rectangle is still animating in state 0, presses are ignored entirely.
                if (!GameCanvas.isRectAnimationDone()) {
                	return;
				}

                switch (subState) {
                    case 0:
                        if (keyMatches(keys, soft, 0, 68)) {
                            leaveScene();
                            return;
                        }
                        if (keyMatches(keys, soft, 8196, 0)) {

                            GameCanvas.menuPrevious(storeMenu);
                            CareerScreen.resetTween(this.menuX, this.menuY);
                            menuScene.highlightSelection(storeMenu);
                            return;
                        }
                        if (keyMatches(keys, soft, 16640, 0)) {

                            GameCanvas.menuNext(storeMenu);
                            CareerScreen.resetTween(this.menuX, this.menuY);
                            menuScene.highlightSelection(storeMenu);
                            return;
                        }

                        if (keyMatches(keys, soft, 4128, 16)) {

							// The menu has two items, so selection 0 enters subState 2 and
							// selection 1 enters subState 3.
							beginTransitionOut(GameCanvas.getMenuSelection(storeMenu) + 2);
                            return;
                        }
                        break;
                    case 3:
                        // Slot keys act only when no popup is open; popup replies are handled in
                        // update through pendingKey.
                        if (!popupOpen){

                            if (keyMatches(keys, soft, 0, 68)) {

                                if (menuScene != null) {
                                    // When entered through start(4), back leaves the screen;
                                    // otherwise it transitions back to the store menu.
                                    if (transitionKind == 4) {
                                        leaveScene();
                                        return;
                                    }
                                    beginTransitionOut(0);
                                    return;
                                }

                                if (overlayScene != null) {
                                    leaveScene();
                                    return;
                                }
                                break;
                            }

                            if (keyMatches(keys, soft, 16640, 0)) {

                                // Down wraps from slot 2 to 0, and up below wraps from 0 to 2,
                                // keeping selectedSlot in the range 0 to 2.
                                if (++this.selectedSlot >= 3) {
                                    this.selectedSlot = 0;
                                }
                                selectSlot(this.selectedSlot);
                                return;
                            }

                            if (keyMatches(keys, soft, 8196, 0)) {

                                if (--this.selectedSlot < 0) {
                                    this.selectedSlot = 2;
                                }
                                selectSlot(this.selectedSlot);
                                return;
                            }

                            if (keyMatches(keys, soft, 4128, 16)) {

                                // An unlocked slot toggles its checked flag; the prompt text is
                                // chosen from the value before the toggle.
                                if (unlocked[this.selectedSlot]) {
                                    if (checked[this.selectedSlot]) {
                                        showPrompt(1, 269, 2);
                                    } else {
                                        showPrompt(1, 270, 2);
                                    }
                                    checked[this.selectedSlot] = !checked[this.selectedSlot];
                                    return;
                                }

                                // A locked slot with at least 40000 money shows message 266, whose
                                // key mode 0 sets codes 256 and 128, the codes update checks in
                                // subState 3 to buy it; otherwise prompt 280 is shown.
                                if (GameCanvas.getCareerMoney() >= 40000) {
                                    showMessage(1, 266);
                                    return;
                                }
                                showPrompt(1, 280, 1);
                            }
                        }
                        break;
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 5:
                // Leaving from state 5 also sets up a wrapped text 145 popup on the canvas and its
                // soft keys.
                if (keyMatches(keys, soft, 0, 68)) {
                    leaveScene();
                    app.wrapText(86, 145);
                    app.setupPopup(true, 145, GameCanvas.wrappedLineCount(), 1);

                    GameCanvas.setSoftkeyCodes(256, 128);

                    return;
                }

                if (keyMatches(keys, soft, 0, 16)) {

                    GameCanvas.queueScreen(0, 20);
                    return;
                }
                break;
        }
	}

	public final void onTap(final int x, final int y) {
	}

	public final void onKeyReleased(final int key){

	}

	public final void pause(){

	}

	public final void resume() {

	}

	/**
	 * Draws the background for state and subState first, then any open popup on top, then the
	 * overlay brackets and soft keys last.
	 */
	public final void paint(final Graphics gr) {

		switch (state){
			case 0:
				switch (subState){
					case 0:
						menuScene.drawMenuBackdrop(gr);
						Gfx.drawFrame(gr, 260, 0, 0, 58);

						app.drawMenu(gr, this.menuX, this.menuY, storeMenu, true);

						// The left and right arrows use the pressed image while their hold timers
						// are positive; the right one is the same region drawn with transform 3.
						if (this.app.leftHeldTimer > 0) {
							gr.drawRegion(this.app.pressedArrow, 0, 0, 30, 30, 0, 31, 115, Graphics.BOTTOM | Graphics.LEFT);
						} else {
							gr.drawRegion(this.app.normalArrow, 0, 0, 30, 30, 0, 31, 115, Graphics.BOTTOM | Graphics.LEFT);
						}

						// same arrow, rotated 180 degrees
						if (this.app.rightHeldTimer > 0) {
							gr.drawRegion(this.app.pressedArrow, 0, 0, 30, 30, 3, 31, 180, Graphics.BOTTOM | Graphics.LEFT);
						} else {
							gr.drawRegion(this.app.normalArrow, 0, 0, 30, 30, 3, 31, 180, Graphics.BOTTOM | Graphics.LEFT);
						}
						break;
					case 1:
						{
							this.app.drawScanlines(gr, true);

							break;
						}
					case 2:
						{
							menuScene.drawCarBackdrop(gr);
							menuScene.drawBandFull(gr, true, false, false, transitionPhase);
							// The two right-aligned texts appear only in the steady phase, after
							// the transition has settled.
							if (transitionPhase == 1) {
								final int textRight = this.app.getWidth() - 4;
								this.app.drawText(45, 1, textRight, 12, Graphics.TOP | Graphics.RIGHT);
								this.app.drawText(51, 1, textRight, 12 + GameCanvas.lineHeight(3), Graphics.TOP | Graphics.RIGHT);
							}

							break;
						}
					case 3:{
						// With a popup open, the slot list is replaced by a black screen and the
						// popup alone is shown.
						if (this.popupOpen) {
							Gfx.setColor(gr, 0);
							gr.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
							break;
						}
						else {
							if (this.menuScene != null) {
								Gfx.drawFrame(gr, 262, 0, 0, 0);
							} else {
								this.overlayScene.paint(gr);
								this.app.drawScanlines(gr, true);
							}
						}

						// Height of the title line, the font 2 line height plus 2, used to offset
						// text in each row and to size the overlay header.
						int titleHeight = GameCanvas.lineHeight(2) + 2;
						final int drawWidth = this.app.getWidth() - 8 - 8;

						int gap;
						int drawY;
						if (this.menuScene != null) {
							int spacing = this.app.getHeight() - 70 - GameCanvas.softkeyBarHeight();
							// The three 52-pixel rows take 156 pixels, and the leftover height is
							// split into four equal gaps; e.g. a height of 320 with a 30-pixel bar
							// leaves 220, so 64 is left over, gap is 16 and the first row
							// starts at 86.
							gap = (spacing - 156) / 4;
							drawY = gap + 70;
						} else {
							gap = 13;
							// The shift binds looser than the subtraction, so this is (height -
							// 208 - titleHeight) / 2, which centres the 208-pixel box; e.g. height
							// 320 with titleHeight 3 gives 54.
							drawY = this.app.getHeight() - 208 - titleHeight >> 1;

							int headerWidth = GameCanvas.measureText(258, 3) + 8;
							gr.setColor(0x0F5555);
							gr.drawRect(4, drawY - titleHeight - 1, headerWidth, titleHeight);
							gr.setColor(0x0F3333);
							gr.fillRect(5, drawY - titleHeight, headerWidth - 1, titleHeight - 1);
							this.app.drawText(258, 3, 8, drawY - 1, Graphics.BOTTOM | Graphics.LEFT);

							gr.setColor(0x555555);
							gr.fillRect(4, drawY, drawWidth + 9, 208);

							drawY += 13;
						}
						// The first row's top is published before the loop advances drawY.
						startY = drawY;

						for (int i = 0; i < 3; i++) {
							gr.setColor(0x666666);
							gr.fillRect(9, drawY + 1, drawWidth - 2, 50);

							gr.setColor(0x000000);
							gr.drawRect(8, drawY, drawWidth - 1, 51);

							gr.setColor(0x0F5555);
							gr.fillRect(9, drawY + 1, 50, 50);
							gr.setColor(0x0F3333);
							gr.fillRect(11, drawY + 1 + 2, 46, 46);

							// Each slot has two sprites, checked and unchecked; for slot 1,
							// checked gives index 2 and id 324, and unchecked gives index 3 and id
							// 325.
							int iconIndex = (i << 1) + (checked[i] ? 0 : 1);
							int halfWidth = Gfx.frameWidth(iconIds[iconIndex], 0) >> 1;
							int halfHeight = Gfx.frameHeight(iconIds[iconIndex], 0) >> 1;
							// Centres the icon in the 50-pixel square: x 33 and y drawY+25 minus
							// half of the frame size.
							Gfx.drawFrame(gr, iconIds[iconIndex], 0, 33 - halfWidth, drawY + 25 - halfHeight);

							this.app.drawText(i + 259, 2, 61, drawY + 2, Graphics.TOP | Graphics.LEFT);
							GameCanvas.drawSlot(i, 1, 61, drawY + 2 + titleHeight, 20);

							// The status label is anchored bottom-right inside the row: 2 pixels
							// in from its right edge and 50 below its top.
							int labelX = drawWidth + 8 - 2;
							int labelY = drawY + 50;
							if (unlocked[i]) {
								this.app.drawText((checked[i] ? 267 : 268), 0, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
							} else {
								this.app.drawText(265, 0, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
							}

							// Steps one 52-pixel row plus one gap, matching the spacing selectSlot
							// uses for the highlight.
							drawY += gap + 52;
						}
						break;
					}
					case 4:{
						Gfx.setColor(gr, 0);
						gr.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
						break;
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 5:
			{
				Gfx.setColor(gr, 0);
				gr.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
				break;
			}
		}

        if(this.popupOpen){
            if(this.popupFilled){
                gr.setColor(0x323232);
                gr.fillRect(this.popupInset, this.popupTop, this.popupWidth, this.popupHeight);
                gr.setColor(0x818883);
                gr.drawRect(this.popupInset, this.popupTop, this.popupWidth - 1, this.popupHeight - 1);
                this.popup.draw(gr, this.popupAnimX, this.popupAnimY);
            }else{
                Gfx.setColor(gr, 0x6e);
                gr.fillRect(this.popupInset + 1, this.popupTop + 1, this.popupWidth - 2, this.popupHeight - 2);
                Gfx.setColor(gr, 0x70);
                gr.drawRect(this.popupInset + 1, this.popupTop + 1, this.popupWidth - 3, this.popupHeight - 3);
            }

            // Filled popups use font 1 with anchor 20; the other style uses font 0 with anchor 3.
            int font = 0;
            int anchor = 3;
            if(this.popupFilled){
                font = 1;
                anchor = 20;
            }
            GameCanvas.drawWrapped(font, this.popupTextX, this.popupTextY,anchor);
        }

		if (this.overlayScene != null) {

			// The bracket overlay is drawn only when the owner is an OverlayScene.
			GameCanvas.drawBrackets(gr);
		}
		this.app.drawSoftkeys(gr);
	}

	/**
	 * The store menu is created once and reused; it is zeroed only for a fresh session, so a
	 * restored session keeps its values.
	 */
	private void startSession(final boolean restored) {
		if (storeMenu == null) {
			short[] buffer = GameCanvas.createMenu(2);
			GameCanvas.addMenuItem(buffer, 257);
			GameCanvas.addMenuItem(buffer, 258);
			storeMenu = buffer;
		}

		if (!restored) {
			GameCanvas.setMenuSelection(storeMenu, (short) 0);
		}

		// Uses the same 30,120 position that start assigns to menuX/menuY.
		CareerScreen.resetTween(30, 120);
		this.menuScene.highlightSelection(storeMenu);
	}

	private void showMessage(final int anchor, final int textId) {
		openPopup(anchor, true, textId, -1, 0);
	}

	private void showPrompt(final int anchor, final int textId, final int keyMode){
		openPopup(anchor, true, textId, -1, keyMode);
	}

	/**
	 * The popup spans the screen width minus 8 on each side; its height is the sprite height plus
	 * 2, or the wrapped text height if that is larger.
	 */
	private void openPopup(int anchor, boolean fillBg, int textId, int reserved, int keyMode) {
		this.popupFilled = true;
		this.popupInset = 8;
		this.popupWidth = this.app.getWidth() - this.popupInset - this.popupInset;

		if (this.popup == null) {
	  		this.popup = new PopupMenu();
		}
		this.popup.play(281, true, true);

		this.popupHeight = Gfx.frameHeight(281, 0) + (2);
		this.popupAnimX = this.popupInset + 1;
		// Text begins 2 pixels to the right of the sprite frame.
		this.popupTextX = this.popupAnimX + Gfx.frameWidth(281, 0) + (2);

		// For a width of 240, popupWidth is 224 and popupAnimX is 9; with a 30-pixel frame, textX
		// is 41 and the wrap width is 8+224-2-41, which is 189.
		int wrapWidth = (this.popupInset + this.popupWidth - 2) - this.popupTextX;
		// The wrapped text height (lines times the font 1 line height, plus 4) replaces the
		// sprite-based height only when it is taller.
		int measuredHeight = this.app.wrapText(textId, wrapWidth) * GameCanvas.lineHeight(1) + 4;

		if (measuredHeight > this.popupHeight) {
			this.popupHeight = measuredHeight;
		}

		// Anchor bit 1 centres the popup above the soft-key bar and bit 32 places it 2 pixels
		// above the bar; with neither bit set, popupTop keeps its previous value.
		if ((anchor & 1) != 0) {
			this.popupTop = (this.app.getCenterY() - (this.popupHeight / 2)) - GameCanvas.softkeyBarHeight();
		} else if ((anchor & 32) != 0) {
		    this.popupTop = (this.app.getHeight() - GameCanvas.softkeyBarHeight() - 2) - this.popupHeight;
		}

		this.popupAnimY = this.popupTop + 1;
		this.popupTextY = this.popupAnimY + (2);

		this.app.wrapText(textId, wrapWidth);

		this.popupOpen = true;
		// Any reply key from an earlier popup is discarded, so update only sees presses made for
		// this one.
		this.pendingKey = 0;
		// The current rectangle is saved before it is animated to the popup bounds, so closePopup
		// can return to it.
		this.savedRectX = GameCanvas.getRectX();
		this.savedRectY = GameCanvas.getRectY();
		this.savedRectW = GameCanvas.getRectWidth();
		this.savedRectH = GameCanvas.getRectHeight();

		GameCanvas.animateRectTo(this.popupInset, this.popupTop, (this.popupInset + this.popupWidth), (this.popupTop + this.popupHeight), 200);

		// Key mode 1 sets codes 4 and 0, mode 0 sets 256 and 128, mode 2 sets 0 and 8; any other
		// mode leaves the soft keys unchanged.
		if (keyMode == 1) {
			GameCanvas.setSoftkeyCodes(4, 0);
		} else if (keyMode == 0) {
			GameCanvas.setSoftkeyCodes(256, 128);
		} else if (keyMode == 2) {
			GameCanvas.setSoftkeyCodes(0, 8);
		}
	}

	/**
	 * Returns the rectangle to its pre-popup bounds and recomputes the soft keys from the current
	 * state.
	 */
	private void closePopup() {
		this.popupOpen = false;

	    GameCanvas.animateRectTo(this.savedRectX, this.savedRectY,
	    	(this.savedRectX + this.savedRectW), (this.savedRectY + this.savedRectH), 200);
		updateKeyMask();
	}

	/**
	 * Soft keys 8 and 16 also match activation mask 4128; on a match the soft key is stored as
	 * pendingKey for update.
	 */
	private boolean matchesKey(int keys, int soft, int softKey) {
		int activationMask;
		if (softKey == 8 || softKey == 16) {
			activationMask = 4128;
		} else {
			activationMask = 0;
		}

	    if (keyMatches(keys, soft, activationMask, softKey)) {
			this.pendingKey = softKey;
			return true;
	    }
	    return false;
	}

	private int takePendingKey() {
	    int key = this.pendingKey;
	    this.pendingKey = 0;
	    return key;
	}

	/**
	 * Passes two soft-key codes per state to the canvas; state 1, and any state not listed, passes
	 * 0 and 0.
	 */
	private void updateKeyMask() {
		int clearMask = 0;
		int setMask = 0;

		if (state == 0) {
			setMask = 16;
			clearMask = 4;
		} else if (state == 1) {
			setMask = 0;
			clearMask = 0;
		} else if (state == 2) {
			setMask = 8;
			clearMask = 0;
		} else if (state == 3) {
			setMask = 0;
			clearMask = 256;
		} else if (state == 5) {
			setMask = 16;
			clearMask = 4;
		}

		GameCanvas.setSoftkeyCodes(clearMask, setMask);
	}

	/**
	 * Runs the normal exit first, then destroys the owning scene recorded by setPreviousScene.
	 */
	public final void destroy(){

		leaveScene();
		getPreviousScene().destroy();
	}

	public static int getState(){
		return state;
	}

	public static int getSubState(){
		return subState;
	}

	/**
	 * Phase 2 means waiting for the canvas to be ready; update then moves pendingState
	 * into subState.
	 */
	private void beginTransitionOut(final int targetState) {
		System.out.println("SceneMTX.stateTransitionOut()");

		// Collapses the rectangle so update can wait for the collapse to finish before entering
		// targetState.
		this.app.collapseRect(200);

		transitionPhase = 2;
		pendingState = targetState;
		// The key mask comes from state, not from targetState, so it stays the same as before the
		// transition.
		updateKeyMask();
	}

	public final void update(final int delta) {

		// Only state 0 uses transitions; every other state just consumes pendingKey.
		if (state == 0) {
			final int centerX = this.app.getWidth() >> 1;

			// Phase 2 enters the pending substate once, phase 0 does the one-time focus setup, and
			// phase 1 is steady; each step waits for GameCanvas.isRectAnimationDone.
			if (transitionPhase == 2) {
				if (GameCanvas.isRectAnimationDone()) {
					System.out.println("SceneMTX.stateTransitionIn()");

					subState = pendingState;
					transitionPhase = 0;

					if (state == 0) {
						switch (subState) {
							case 0:
								CareerScreen.resetTween(this.menuX, this.menuY);
								this.menuScene.highlightSelection(this.storeMenu);
								this.app.collapseRect(200);
								break;
							default:
								// Here subState already equals pendingState; each value opens its
								// own entry popup or sets up the slot list.
								if (pendingState == 1) {
									showMessage(1, 274);
									break;
								}

								if (pendingState == 2) {
									// Car 7's image, stat bars and title are loaded before the
									// prompt, or the message if bonus is false, is shown at the
									// bottom.
									menuScene.loadCarImage(7);
									menuScene.updateStatBars(7);
									menuScene.layoutTitle(257);

									if(bonus){
									    showPrompt(32, 273, 1);
									} else {
									    showMessage(32, 271);
									}
									break;
								}

								if (pendingState == 3) {
									int titleHeight = GameCanvas.lineHeight(2) + 2;
									int listTop;
									if (this.menuScene != null) {
										// Same first-row top as paint; for height 320 with a
										// 30-pixel bar, this gives 86.
										listTop = (this.app.getHeight() - 70 - GameCanvas.softkeyBarHeight() - 156) / 4 + 70;
									} else {
										listTop = 13 + (this.app.getHeight() - (208 + titleHeight) >> 1);
									}

									// The rectangle shrinks to a point at the centre of the first
									// 52-pixel row; phase 0 then calls selectSlot(0) to expand it
									// to the row.
									int focusY = listTop + 26;

									GameCanvas.animateRectTo(centerX, focusY, centerX, focusY, 400);
									this.selectedSlot = 0;

									// Width left for row text once the margins, the 50-pixel icon
									// square and padding are removed; a 240-pixel screen leaves
									// 168.
									int textWidth = this.app.getWidth() - 8 - 8 - 50 - 2 - 2 - 2;
									for (int i = 0; i < 3; i++) {
										GameCanvas.wrapTextSlot(i, i + 262, 1, textWidth);
									}
									break;
								}

								if (pendingState == 4) {

								    showMessage(1, 272);
								}
								break;
						}
					}
				}

			} else if (transitionPhase == 0 && GameCanvas.isRectAnimationDone()) {

				switch (subState) {
					case 0:
						CareerScreen.resetTween(this.menuX, this.menuY);
						this.menuScene.highlightSelection(this.storeMenu);
						break;
					case 3:
						this.selectSlot(0);
						break;
				}
				// Moving to phase 1 makes this one-time setup run only once per transition.
				transitionPhase = 1;
			}

			switch (subState) {
				case 0:
					break;
				case 1:{
					// Confirming runs trySpend(2), which costs 40000, and on success adds 40000,
					// saves, and shows a message composed with the current money.
					int keyCode = this.takePendingKey();
					if (keyCode == 128) {
						boolean var8 = false;

						if (this.trySpend(2)) {
						    GameCanvas.addMoney(40000);
							this.app.saveCareer();
							this.menuScene.refreshMoney();
							var8 = true;
						}

						if (var8) {
							// The next dialog index is recorded before the scratch dialog is
							// filled, so the same id can be released when the screen exits.
							this.moneyTextId = GameCanvas.dialogCount();
							Dialog dialog = GameCanvas.scratchDialog();
							GameCanvas.appendDialog(dialog, GameCanvas.dialogFor(275));
							this.app.appendNumber(dialog, GameCanvas.getCareerMoney());
							GameCanvas.appendDialog(dialog, GameCanvas.dialogFor(276));
							this.showPrompt(1, this.moneyTextId, 2);
						}

					} else if (keyCode == 256 || keyCode == 8) {

						if (selectionMode == 0){
							this.beginTransitionOut(0);
						} else{
							this.leaveScene();
						}

						 // The money message text is released on exit and the id reset to -1, so it
						 // is never released twice.
						 if (this.moneyTextId != -1) {
						    GameCanvas.releaseDialog(this.moneyTextId);
				            this.moneyTextId = -1;
				        }
					}
					break;
				}
				case 2: {
					int keyCode = this.takePendingKey();
					if (keyCode == 128) {

						// The 120000 check matches the price trySpend(1) takes in subState 4, so
						// that step is reached only when the car is affordable.
						if (GameCanvas.getCareerMoney() >= 120000) {
							this.beginTransitionOut(4);
						} else {
							this.showPrompt(1, 280, 1);
						}

					} else if (keyCode == 256 || keyCode == 4) {
						this.beginTransitionOut(0);
				    }
					break;
				}
				case 3: {
					int keyCode = this.takePendingKey();
					if (keyCode == 128) {

						// After a successful spend, a locked slot becomes unlocked and checked; an
						// already unlocked slot is left as it is.
						if (this.trySpend(3)) {
							if (!unlocked[this.selectedSlot]) {

								unlocked[this.selectedSlot] = true;
								checked[this.selectedSlot] = true;
							}
						}
					}
					break;
					}
				case 4: {
					int keyCode = this.takePendingKey();
					if (keyCode == 128) {

						// On a successful purchase car 7 is bought, selected and saved, and the
						// bonus flag is set and persisted through settings.
						if (this.trySpend(1)) {
							this.app.purchaseCar((byte) 7, false);
							GameCanvas.setCareerCar((byte) 7);
							this.app.setSelectedCar(7);
							this.app.saveCareer();

							bonus = true;

							this.app.saveSettings();
						}
						// Whether or not the purchase succeeds, the screen returns to subState 2.
						this.beginTransitionOut(2);
					} else if (keyCode == 256 || keyCode == 4) {
						this.beginTransitionOut(2);
					}
					break;
				}
			}
		} else if (state == 1) {
			int keyCode = this.takePendingKey();
			if (keyCode == 128) {

				// trySpend(0) costs 40000; on success 5000 is added, both career and settings are
				// saved, and state 2 is started.
				if (this.trySpend(0)) {
					GameCanvas.addMoney(5000);
					this.menuScene.refreshMoney();
					this.app.saveCareer();
					this.app.saveSettings();
					this.start(2);
				}
			} else if (keyCode == 256) {
				this.leaveScene();
			} else if (!this.popupOpen && keyCode == 0) {
				this.showMessage(1, 277);
			}
		} else if (state == 2) {
			int keyCode = this.takePendingKey();

			 if (keyCode == 8) {
			    this.leaveScene();
			}
		} else if (state == 3) {
			int keyCode = this.takePendingKey();
			// Confirming moves straight into state 0, substate 1 through the transition, without
			// calling start, so the key mask is not recomputed here.
			if (keyCode == 128) {
				// Sets the transition fields directly so that update enters subState 1 once the
				// collapse finishes.
				this.app.collapseRect(200);
				transitionPhase = 2;
				pendingState = 1;
				subState = 1;
				state = 0;

			} else if (keyCode == 256) {
				this.leaveScene();
			}
		}

		// The rectangle animation advances after the state logic, so isRectAnimationDone checks
		// see the previous frame's progress.
		GameCanvas.updateRect(delta);

		// Only a filled popup has a sprite to animate.
		if (this.popupOpen && this.popupFilled) {
			this.popup.update(delta);
		}
	}

	/**
	 * Uses the same row layout as paint. With gap 16 and listTop 86, index 2 gives drawY 86 +
	 * 68*2, which is 222, so the rectangle spans x 8 to 8+drawWidth and y 222 to 274.
	 */
	public final void selectSlot(int index) {
		int titleHeight = GameCanvas.lineHeight(2) + 2;

		int drawWidth = this.app.getWidth() - 8 - 8;
		int gap;
		int listTop;
		if (this.menuScene != null) {
			gap = (this.app.getHeight() - 70 - GameCanvas.softkeyBarHeight() - 156) / 4;
			listTop = gap + 70;
		} else {
			gap = 13;
			listTop = (this.app.getHeight() - 208 - titleHeight >> 1) + 13;
		}

		int drawY = listTop + (gap + 52) * index;
		GameCanvas.animateRectTo(8, drawY, (8 + drawWidth), (drawY + 52), 400);
		this.selectedSlot = index;
	}

	/**
	 * Type 1 costs 120000 and every other type costs 40000; money is deducted only when the
	 * balance covers the full price, otherwise nothing changes and false is returned.
	 */
	private boolean trySpend(final int type) {
		int price = 40000;
		if (type == 1) {
			price = 120000;
		}

		if (GameCanvas.getCareerMoney() >= price) {
			GameCanvas.spendMoney(price);
			return true;
		}

	    return false;
	}
}
