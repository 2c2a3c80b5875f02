/*
 * Runs the front-end pages chosen by pageId: splash (1), intro (2), main menu (3), level select
 * (6), scrolling text (7) and confirmation prompt (9). setPage loads sprites and works out layout
 * for a page. onKeyDown and onKeyUp change selection or state. render draws one frame and advances
 * every animation. nextAction holds the page number to switch to, and getNextAction returns it.
 * Most vertical positions are fixed point with 5 fractional bits, so 32 units equal one pixel.
 * Layout constants are read from a byte table once, when the class loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	public final static int inset 		= GameCanvas.readTableByte(5);
	public final static int sideMargin = GameCanvas.readTableByte(6);
	public final static int doubleInset = inset + inset;
	public final static int doubleSideMargin = sideMargin + sideMargin;
	public final static int yOffset 	= GameCanvas.readTableByte(7);
	public final static int edgeInset 	= GameCanvas.readTableByte(8); //top and bottom margin
	public final static int spanA 		= GameCanvas.readTableByte(9); // text height
	public final static int spanB 		= GameCanvas.readTableByte(10); // gap between lines
	public final static int spanTotal 	= spanA + spanB;
	public final static int borderInset = GameCanvas.readTableByte(11);
	public final static int headerGap 	= GameCanvas.readTableByte(1);
	public final static int footerGap 	= GameCanvas.readTableByte(4);
	public final static int footerPad 	= GameCanvas.readTableByte(13);
	public final static int headerPad 	= GameCanvas.readTableByte(14);
	/**
	 * Packs three table bytes as 0xRRGGBB, so bytes 16, 32 and 48 give 0x102030.
	 */
	public final static int backgroundColor = (GameCanvas.readTableByte(15) << 16)
			+ (GameCanvas.readTableByte(16) << 8) + GameCanvas.readTableByte(17);
	public final static int lineHeight = GameCanvas.readTableByte(2); // font height
	public final static int itemSpacing = GameCanvas.readTableByte(3);
	/**
	 * The table byte counts tenths of a second, so a byte of 15 gives a 1500 ms splash wait.
	 */
	public final static long splashDelayMs = GameCanvas.readTableByte(18) * 100;
	public final static long fadeDelayMs = GameCanvas.readTableByte(19) * 100;
	/**
	 * The shift by 5 converts the table value to fixed point.
	 */
	public final static int topPos = GameCanvas.readTableByte(0) << 5; // default header target y on the intro page
	public final static int bottomOffset = GameCanvas.readTableByte(12);
	public final static int screenWidth = AssetStore.display.getWidth();
	public final static int screenHeight = AssetStore.display.getHeight();
	/**
	 * Already in fixed point; when it is zero, the intro header target stays at topPos.
	 */
	public final static int baseOffset = GameCanvas.readTableByte(28) << 5;
	/**
	 * Static, so the main menu's setPage can tell it follows the intro and start the header where
	 * the intro left it.
	 */
	public static boolean introPlaying = false;
	/**
	 * Static, so the last chosen menu item survives when a new MenuScreen is built; it is written
	 * when the exit slide finishes.
	 */
	public static int savedSelection = 0;
	/**
	 * Read at frameCounter and frameCounter + 2, modulo 8, to give the x and y wobble of the menu
	 * highlight.
	 */
	public final static int knightMoves[] = { 1, 2, 2, 1, -1, -2, -2, -1 };
	/**
	 * Key codes that must be released in this exact order on pages 3 and 4.
	 */
	public final static int cheatSequence[] = { 42, 54, 57, 54, 57, 42 };
	/**
	 * One text line in fixed point; the scroll target moves this far on each frame that up or down
	 * is held.
	 */
	public final static int scrollStep = spanTotal * 32;
	/**
	 * Up and down arrow indicators for the scrolling text page.
	 */
	public Sprite spritesPrimary[] = new Sprite[2];
	/**
	 * What each slot holds depends on the page; on level select, slot 1 holds a newly loaded image
	 * that render moves into slot 0.
	 */
	public Sprite spriteSlots[] = new Sprite[2];
	public Sprite font;
	public Sprite greyFont;
	private String[] labels;
	private int[] labelWidths;
	private boolean[] labelEnabled;
	/**
	 * Fixed-point list scroll, changed in menu state 2 to keep the selected item visible.
	 */
	public int scrollOffset;
	/**
	 * Menu and text pages use 0 for sliding in, 2 for idle, 1 for sliding out and 3 for finished
	 * (menu only).
	 */
	public int state;
	// positions are fixed point with 5 fractional bits
	public int currentPosA;
	public int currentPosB;
	public int targetPosA;
	public int targetPosB;
	public int targetPosC;
	/**
	 * Fixed-point slide offset added to the list y and to each item gap; it shrinks to 0 on entry
	 * and grows on exit.
	 */
	public int selectorPos;
	/**
	 * Pixel y of the first menu item when it is at rest.
	 */
	public int selectorOffset;
	public int cheatIndex;
	public boolean cheatActivated;
	public int scrollX;
	public int scrollY;
	public boolean upHeld;
	public boolean downHeld;
	public int maxScroll;
	public String[] itemTexts;
	public int[] itemOffsets;
	public int frameStep;
	public int selectedIndex;
	public int scrollTarget;
	public Sprite headerSprite;
	public Sprite footerSprite;
	public Sprite overlaySprite;
	public static boolean cheatDone;
	/**
	 * Top and bottom pixel of the selected label, recorded while labels are drawn and used by the
	 * next frame's highlight and scroll.
	 */
	public int selectedLeft;
	public int selectedRight;
	public int frameCounter = 0;
	public int nextAction = 0;
	public int cursorIndex;
	public int pageId;
	public String hintLeft;
	public String hintRight;
	public String resourcePath = "/k11.hex";
	public static long nextTimeMs;
	public boolean blinkState;
	/**
	 * Static and shared by all pages, so a delay armed on one page holds back rendering on the
	 * next.
	 */
	public static boolean waitingDelay;
	public String titleText;
	public String subtitleText;

	public MenuScreen(int page) {
		scrollOffset = 0;
		selectedIndex = 0;
		cursorIndex = 0;
		selectedLeft = 1000;
		targetPosC = topPos;
		cheatIndex = 0;
		cheatActivated = false;
		scrollX = 0;
		scrollY = 0;
		scrollTarget = 0;
		// Initial per-frame step for the accelerating exit slide of the text page.
		frameStep = 32;
		upHeld = false;
		downHeld = false;
		setPage(page);
	}

	public final int getListEnd() {
		// Bottom of the content band minus edgeInset, because getContentBottom returns a height
		// and not a y value.
		return getContentTop() + getContentBottom() - edgeInset;
	}

	public final int getHiddenY() {
		return (screenHeight + bottomOffset) << 5;
	}

	public final int getOffscreenY() {
		// Fixed-point y that puts the header fully above the screen, bottomOffset further up.
		return (0 - headerSprite.height - bottomOffset) << 5;
	}

	public final int getFooterY() {
		return screenHeight - footerSprite.height - footerPad;
	}

	public final int getContentBottom() {
		// Height of the band between header and footer, not a coordinate.
		return getFooterY() - getContentTop() - headerPad;
	}

	public final int getContentTop() {
		return headerGap + headerSprite.height + headerPad;
	}

	public final int getListStart() {
		return getContentTop() + edgeInset;
	}

	public final void setPage(int page) {
		pageId = page;
		scrollOffset = 0;
		titleText = AssetStore.getText(9);
		subtitleText = AssetStore.getText(10);

		switch (page) {
		case 1: // splash
			// Falls back to another image when the first one loads with no frames.
			footerSprite = Sprite.load("/k50.hex");
			if (footerSprite.frames == null) {
				footerSprite = Sprite.load("/k14.hex");
			}
			break;
		case 2: // intro
			introPlaying = true;
			headerSprite = Sprite.load("/k16.hex");
			footerSprite = Sprite.load("/k14.hex");
			overlaySprite = Sprite.load("/k12.hex");
			spriteSlots[0] = Sprite.loadCached(resourcePath, 64);
			// The header and footer both start at the screen bottom and ease up to their targets.
			currentPosB = screenHeight << 5;
			targetPosB = getFooterY() << 5;
			if (baseOffset != 0) {
				// Puts the header's bottom baseOffset above the footer's rest position. For
				// example, footer y 280 gives 8960; with header height 20 (640) and baseOffset
				// 320, the target is 8000, or 250 px.
				targetPosC = targetPosB - baseOffset - (headerSprite.height << 5);
			}
			targetPosA = targetPosC;
			currentPosA = screenHeight << 5;
			break;
		case 3: { // main menu
			state = 0;

			if (spriteSlots[0] == null) {
				spriteSlots[0] = Sprite.loadCached(resourcePath, 80);
			}
			// Called after each cached background load.
			AssetStore.flush();

			if (spriteSlots[1] == null) {
				spriteSlots[1] = Sprite.loadCached(resourcePath, 320);
			}
			AssetStore.flush();

			selectedIndex = savedSelection;
			int first = 0;
			int last = 4;
			labels = new String[last - first + 1];
			labelWidths = new int[last - first + 1];
			labelEnabled = new boolean[last - first + 1];

			font = AssetStore.currentFont;
			greyFont = Sprite.loadCached("/k13.hex", 512);
			headerSprite = Sprite.load("/k16.hex");
			footerSprite = Sprite.load("/k14.hex");

			for (int i = first; i <= last; i++) {
				labels[i] = AssetStore.getText(i + first);
				// Width comes from drawText called with a null Graphics, used here only to
				// measure.
				labelWidths[i] = AssetStore.textUtil.drawText(null, labels[i], 0, 0);
				labelEnabled[i] = true;
			}

			// With fewer than two levels, items 0 and 2 are greyed out and FIRE ignores them.
			if (AssetStore.levelCount < 2) {
				labelEnabled[0] = false;
			}
			if (page == 3 && AssetStore.levelCount < 2) {
				labelEnabled[2] = false;
			}

			// Full list height including both edge insets. For example, 5 items, lineHeight 12,
			// itemSpacing 4 and edgeInset 2 give 5*16-4+4 = 80. When that fits, the list is
			// centred in the band.
			int listHeight = labels.length * (lineHeight + itemSpacing) - itemSpacing + edgeInset + edgeInset;
			if (listHeight < getContentBottom()) {
				selectorOffset = getListStart() + (getContentBottom() - listHeight) / 2;
			}
			else {
				selectorOffset = getListStart();
			}

			// The + and - bind before <<, so the whole pixel sum is shifted; the list starts
			// pushed down so that the entry slide brings it up into place.
			selectorPos = screenHeight - selectorOffset + yOffset << 5;

			targetPosA = headerGap << 5;
			targetPosB = getFooterY() << 5;

			// After the intro, the header continues from the intro's resting y and the footer is
			// already placed; otherwise both slide in from off-screen, and the header target is
			// one pixel lower.
			if (introPlaying) {
				currentPosA = targetPosC;
				currentPosB = getFooterY() << 5;
			}
			else {
				currentPosA = getOffscreenY();
				currentPosB = getHiddenY();
				targetPosA += 32;
			}

			introPlaying = false;
			break;
		}
		case 9: // confirmation prompt
			GameCanvas.setFrameDelay(200);
			spriteSlots[1] = Sprite.loadCached(resourcePath, 320);
			labels = new String[2];
			labels[0] = AssetStore.getText(15);
			labels[1] = AssetStore.getText(16);
			itemTexts = AssetStore.textUtil.wrap(AssetStore.getText(17), screenWidth);
			itemOffsets = new int[itemTexts.length];

			for (int i = 0; i < itemTexts.length; i++) {
				// Halves the free width to centre each wrapped line.
				itemOffsets[i] = (screenWidth - AssetStore.textUtil.drawText(null, itemTexts[i], 0, 0)) >> 1;
			}
			break;
		case 6: // level select
			GameCanvas.setFrameDelay(200);
			// Level numbers run from 1 to levelCount - 1.
			cursorIndex = 1;
			spriteSlots[0] = Sprite.loadNumbered(1, 64);
			spriteSlots[1] = null;
			hintLeft = AssetStore.getText(12);
			hintRight = AssetStore.getText(13);
			break;
		case 7: { // scrolling text page
			state = 0;
			spritesPrimary[0] = Sprite.load("/k15.hex");
			spritesPrimary[1] = Sprite.loadCached("/k15.hex", 1024);
			spriteSlots[1] = Sprite.loadCached(resourcePath, 320);

			if (page == 7) {
				String score = AssetStore.getText(19);
				// Swaps numbers inside text 19 before wrapping; see replaceLabel for which match
				// is replaced.
				score = replaceLabel(score, "2500", "2000");
				score = replaceLabel(score, "5000", "4000");
				itemTexts = AssetStore.textUtil.wrap(score, screenWidth);
			}

			itemOffsets = new int[itemTexts.length];
			for (int i = 0; i < itemTexts.length; i++) {
				itemOffsets[i] = (screenWidth - AssetStore.textUtil.drawText(null, itemTexts[i], 0, 0)) / 2;
			}

			// Text height minus visible height. With 10 lines, spanTotal 14, spanB 2 and a 200 px
			// window, this is -62 px. Negative means the text fits, so scrollY becomes 31 px to
			// centre it and scrolling is turned off.
			maxScroll = (itemTexts.length * spanTotal - spanB
					- (screenHeight - borderInset - borderInset)) << 5;
			// The text starts one screen width to the right and slides in.
			scrollX = screenWidth << 5;

			if (maxScroll < 0) {
				scrollY = 0 - (maxScroll >> 1);
				maxScroll = 0;
			}
			else {
				scrollY = 0;
			}
			break;
		}
		}
	}

	/**
	 * Only the text page tracks held keys; onKeyUp clears them.
	 */
	public final void onKeyDown(int key, int action) {
		switch (pageId) {
		case 7:
			switch (action) {
			case Canvas.UP:
				upHeld = true;
				break;
			case Canvas.DOWN:
				downHeld = true;
				break;
			}
			break;
		}
	}

	public final boolean isConfirmKey(int key, int action) {
		// The right soft key is excluded even if the device reports FIRE for it.
		return (key == GameCanvas.leftSoftKey || action == Canvas.FIRE)
				&& key != GameCanvas.rightSoftKey;
	}

	public final boolean isBackKey(int key, int action) {
		// The right soft key or the RIGHT direction; level select uses this to step forward.
		return key == GameCanvas.rightSoftKey || action == Canvas.RIGHT;
	}

	public final void onKeyUp(int key, int action) {
		switch (pageId) {
		case 2:
			if (action == Canvas.FIRE) {
				nextAction = 3;
			}
			break;

		case 3:
		case 4:
			if (!cheatDone) {
				// Compares each released key to the next expected code. A wrong key resets
				// progress to 0 even if it matches the first code. cheatDone is static, so the
				// sequence works once while the class stays loaded.
				if (cheatSequence[cheatIndex] == key) {
					cheatIndex++;
					if (cheatIndex == cheatSequence.length) {
						cheatDone = true;
						cheatActivated = true;
					}
				}
				else {
					cheatIndex = 0;
				}
			}

			switch (action) {
			case Canvas.UP:
				if (state == 2 || state == 0) {
					// Selection moves only while entering or idle, clamped with no wrap-around.
					selectedIndex = Math.max(selectedIndex - 1, 0);
				}
				break;
			case Canvas.DOWN:
				if (state == 2 || state == 0) {
					selectedIndex = Math.min(selectedIndex + 1, labels.length - 1);
				}
				break;
			case Canvas.FIRE:
				// Greyed items ignore FIRE.
				if (labelEnabled[selectedIndex]) {
					state = 1;
					if (selectorPos == 0) {
						// The exit slide grows selectorPos by a quarter of itself, so zero would
						// never grow; 32 is one pixel.
						selectorPos = 32;
					}
					targetPosA = getOffscreenY();
					targetPosB = getHiddenY();
				}
				break;
			}
			break;

		case 6: {
			if (isConfirmKey(key, action)) {
				nextAction = 3;
			}
			else {
				boolean changed = false;

				if (action == Canvas.LEFT) {
					changed = true;
					cursorIndex--;
					// Wraps both ways within 1 to levelCount - 1. For example, with levelCount 4,
					// LEFT from 1 goes to 3.
					if (cursorIndex < 1) {
						cursorIndex = AssetStore.levelCount - 1;
					}
				}

				if (isBackKey(key, action)) {
					changed = true;
					cursorIndex++;
					if (cursorIndex >= AssetStore.levelCount) {
						cursorIndex = 1;
					}
				}

				if (changed) {
					// Image numbers cycle 1 to 10. The image is loaded into slot 1 and moved to
					// slot 0 at the next render.
					spriteSlots[1] = Sprite.loadNumbered(1 + (cursorIndex - 1) % 10, 64);
					AssetStore.flush();
				}
			}
			break;
		}
		case 7:
			switch (action) {
			case Canvas.UP:
				upHeld = false;
				break;
			case Canvas.DOWN:
				downHeld = false;
				break;
			case Canvas.FIRE:
				if (state == 2) {
					state = 1;
				}
				break;
			}
			break;
		case 9:
			if (isConfirmKey(key, action)) {
				// Resets progress before moving to page 5.
				resetProgress();
				nextAction = 5;
			}
			if (isBackKey(key, action)) {
				nextAction = 3;
			}
			break;
		}
	}

	public final void render(Graphics graphics) {
		switch (pageId) {
		case 1:
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			footerSprite.drawFrame(graphics, 0, (screenWidth - footerSprite.width) / 2,
					(screenHeight - footerSprite.height) / 2);
			// Arms the shared delay, so page 2's first render waits splashDelayMs.
			nextAction = 2;
			waitingDelay = true;
			nextTimeMs = System.currentTimeMillis() + splashDelayMs;
			break;
		case 2:
		case 3: {
			// Draws nothing until the armed delay passes.
			if (waitingDelay && System.currentTimeMillis() < nextTimeMs) {
				return;
			}
			waitingDelay = false;

			if (pageId == 2) {
				spriteSlots[0].drawFrame(graphics, 0, 0, 0);
				if (overlaySprite.frames != null) {
					overlaySprite.drawFrame(graphics, 0, 0, 0);
				}
			}
			else {
				spriteSlots[1].drawFrame(graphics, 0, 0, 0);

				switch (state) {
				case 0:
					if (selectorPos >> 5 > 0) {
						// Each frame removes a quarter, so 3200 becomes 2400, then 1800, until the
						// pixel part reaches 0 and the menu goes idle.
						selectorPos -= selectorPos / 4;
					}
					else {
						state = 2;
					}
					break;
				case 1:
					// Grows by a quarter each frame until the list is pushed past the screen
					// bottom.
					if (selectorPos >> 5 < screenHeight - selectorOffset - (scrollOffset >> 5) + yOffset) {
						selectorPos += selectorPos / 4;
					}
					else {
						state = 3;
					}
					break;
				case 2:
					// keep the selected item inside the visible list area
					if (selectedLeft < getListStart()) {
						// - binds before <<. With the item 10 px above the list start, 320/5 = 64
						// units, so the list scrolls 2 px this frame.
						scrollOffset += (getListStart() - selectedLeft << 5) / 5;
					}
					if (selectedRight > getListEnd()) {
						scrollOffset -= (selectedRight - getListEnd() << 5) / 5;
					}
					break;
				case 3:
					if (pageId == 3) {
						savedSelection = selectedIndex;
						switch (selectedIndex) {
						case 0:
							nextAction = 5;
							break;
						case 1:
							nextAction = 9;
							if (AssetStore.levelCount < 2) {
								nextAction = 5;
							}
							break;
						case 2:
							nextAction = 6;
							break;
						case 3:
							nextAction = 7;
							break;
						case 4:
							// Item 4 leaves the application.
							AssetStore.exitApp();
							break;
						}
						// - binds before >>, so this is half of screenHeight minus font height.
						int centerY = screenHeight - AssetStore.currentFont.height >> 1;
						AssetStore.textUtil.drawText(graphics, titleText, 10000, centerY - (lineHeight >> 1));
						// Adds the score line only when the next page is 5.
						if (nextAction == 5) {
							AssetStore.textUtil.drawText(graphics,
									new StringBuffer().append(subtitleText).append(" ")
											.append(AssetStore.highScore).toString(),
									10000, centerY + (lineHeight >> 1));
						}
					}
					break;
				}

				// Every later item also adds selectorPos, so the gaps widen while sliding and
				// close up when it reaches 0.
				int itemY = selectorPos + (selectorOffset << 5) + scrollOffset;
				graphics.setClip(0, getContentTop(), screenWidth, getContentBottom());
				// the highlight wobbles around the selected item
				int wobbleX = knightMoves[frameCounter % knightMoves.length];
				int wobbleY = knightMoves[(frameCounter + knightMoves.length / 4) % knightMoves.length];
				int highlightY = selectedLeft - sideMargin - wobbleY;
				if (highlightY < screenHeight) {
					// Clips to a box around the last recorded selected item, enlarged by the
					// wobble, draws the slot 0 image through it, then restores the content clip.
					graphics.clipRect(inset - wobbleX, highlightY, screenWidth - doubleInset + wobbleX + wobbleX,
							lineHeight + doubleSideMargin + wobbleY + wobbleY);
					spriteSlots[0].drawFrame(graphics, 0, 0, 0);
					graphics.setClip(0, getContentTop(), screenWidth, getContentBottom());
				}
				for (int i = 0; i < labels.length; i++) {
					String label = labels[i];
					int labelY = itemY >> 5;
					if (selectedIndex == i) {
						selectedLeft = labelY;
						selectedRight = labelY + lineHeight;
					}
					// Sets the shared AssetStore.currentFont; after the loop it keeps whichever
					// font the last label used.
					AssetStore.currentFont = labelEnabled[i] ? font : greyFont;
					AssetStore.textUtil.drawText(graphics, label, (screenWidth - labelWidths[i]) / 2, labelY);
					itemY += selectorPos + (lineHeight + itemSpacing << 5);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}

			// Eases a fifth of the remaining distance each frame; integer division stops moving
			// once fewer than 5 units remain.
			currentPosA += (targetPosA - currentPosA) / 5;
			currentPosB += (targetPosB - currentPosB) / 5;
			headerSprite.drawFrame(graphics, 0, (screenWidth - headerSprite.width) / 2, currentPosA >> 5);
			footerSprite.drawFrame(graphics, 0, (screenWidth - footerSprite.width) / 2, currentPosB >> 5);

			if (pageId == 2) {
				// The intro ends when the header and footer reach their targets in whole pixels;
				// then the fade delay is armed before page 3.
				if (currentPosA >> 5 == targetPosA >> 5 && currentPosB >> 5 == targetPosB >> 5) {
					nextAction = 3;
					waitingDelay = true;
					nextTimeMs = System.currentTimeMillis() + fadeDelayMs;
				}
			}

			// The cheat shows as one frame of full white.
			if (cheatActivated) {
				cheatActivated = false;
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			return;
		}
		case 9: {
			spriteSlots[1].drawFrame(graphics, 0, 0, 0);
			// - binds before >>, so the text block is centred vertically.
			int textY = screenHeight - spanTotal * itemTexts.length >> 1;
			for (int i = 0; i < itemTexts.length; i++) {
				AssetStore.textUtil.drawText(graphics, itemTexts[i], itemOffsets[i], textY);
				textY += spanTotal;
			}
			// The soft-key labels appear on every other frame.
			if (blinkState) {
				AssetStore.textUtil.drawText(graphics, labels[0], 1, screenHeight - lineHeight - 1);
				AssetStore.textUtil.drawText(graphics, labels[1],
						screenWidth - AssetStore.textUtil.drawText(null, labels[1], 0, 0) - 1,
					screenHeight - lineHeight - 1);
			}
			blinkState = !blinkState;
			break;
		}
		case 6: {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int spriteY = (screenHeight - spriteSlots[0].height) / 2;
			if (spriteSlots[1] != null) {
				// Moves a newly loaded level image into slot 0.
				spriteSlots[0] = spriteSlots[1];
				spriteSlots[1] = null;
			}
			spriteSlots[0].drawFrame(graphics, 0, (screenWidth - spriteSlots[0].width) / 2, spriteY);
			int textY = screenHeight - lineHeight - footerGap;
			// The hints show on odd frameCounter values.
			if ((frameCounter & 1) == 1) {
				AssetStore.textUtil.drawText(graphics, hintLeft, 1, screenHeight - lineHeight - 1);
				AssetStore.textUtil.drawText(graphics, hintRight,
						screenWidth - AssetStore.textUtil.drawText(null, hintRight, 0, 0) - 1,
					screenHeight - lineHeight - 1);
			}
			break;
		}
		case 7: {
			spriteSlots[1].drawFrame(graphics, 0, 0, 0);

			switch (state) {
			case 0:
				if (scrollX >> 5 > 0) {
					// Slides in by a fifth of the remaining offset until the pixel part reaches 0.
					scrollX -= scrollX / 5;
				}
				else {
					state = 2;
				}
				break;
			case 1:
				if (scrollX < screenWidth << 5) {
					scrollX += frameStep;
					// The step grows by 33 each frame, so the exit speeds up; page 3 follows once
					// the text is off the right edge.
					frameStep += 33;
				}
				else {
					nextAction = 3;
				}
				break;
			case 2:
				if (maxScroll > 0) {
					if (scrollY < scrollTarget) {
						// The +3 rounds up, so the ease always reaches the target. A gap of 5
						// moves 2, and a gap of 1 moves 1.
						scrollY = scrollY + (scrollTarget - scrollY + 3) / 4;
					}

					if (scrollY > scrollTarget) {
						scrollY = scrollY - (scrollY - scrollTarget + 3) / 4;
					}
				}
				break;
			}

			graphics.setClip(0, borderInset, screenWidth,
					screenHeight - borderInset * 2);

			int line = 0;
			int textY = scrollY >> 5;
			int textX = scrollX >> 5;

			graphics.translate(0, borderInset);
			while (textY < screenHeight - borderInset - borderInset
					&& line < itemTexts.length) {
				// Lines wholly above the window are skipped; the loop stops at the window bottom
				// or the last line.
				if (textY + spanA >= 0) {
					AssetStore.textUtil.drawText(graphics, itemTexts[line],
						itemOffsets[line] + textX, textY);
				}
				textY += spanTotal;
				line++;
			}
			graphics.translate(0, -borderInset);

			graphics.setClip(0, 0, screenWidth, screenHeight);

			if (state != 2 || maxScroll <= 0) {
				break;
			}

			if (upHeld) {
				// The target is clamped to the range -maxScroll to 0.
				scrollTarget = Math.min(scrollTarget + scrollStep, 0);
			}

			if (downHeld) {
				scrollTarget = Math.max(scrollTarget - scrollStep, -maxScroll);
			}

			// The arrows show only when frameCounter mod 8 is 4 to 7.
			if ((frameCounter & 7) <= 3) {
				break;
			}

			// The up arrow shows when not at the top, and the down arrow when more text lies
			// below.
			if (scrollTarget >> 5 < 0) {
				spritesPrimary[0].drawFrame(graphics, 0, (screenWidth -
						spritesPrimary[0].width) / 2, 3);
			}

			if (scrollTarget > -maxScroll) {
				spritesPrimary[1].drawFrame(graphics, 0,
					(screenWidth - spritesPrimary[0].width) / 2, screenHeight
						- 3 - spritesPrimary[0].height);
			}
			break;
		}
		}
	}

	public final int getNextAction() {
		return nextAction;
	}

	public final String replaceLabel(String text, String target, String replacement) {
		int index = text.indexOf(target);
		// Only the first match is replaced, and a match at index 0 is left unchanged.
		if (index > 0) {
			text = new StringBuffer(text).delete(index, index + target.length())
					.insert(index, replacement).toString();
		}
		return text;
	}

	public final void resetProgress() {
		// Setting levelCount to 1 also greys out menu items 0 and 2 the next time the menu loads.
		AssetStore.levelCount = 1;
		AssetStore.persist();
	}
}
