/*
 * Draws layout-driven screens at a fixed 176-pixel width. drawPanel and drawPanelAt fetch a row of
 * (kind, argument) pairs from Game and hand it to drawBox. drawBox runs layoutRow twice over the
 * shared heights box: first a measuring pass that sums natural heights, then a drawing pass that
 * either gives the spare height to weighted elements or centers the content. layoutElement handles
 * one element: it draws unless measuring and writes back the cursor for the next sibling, and kind
 * 29 recurses into a nested row. initLayout must run once bitmapMetrics is loaded, before anything
 * reads animLoops, animPhase, itemHeight or the arrow meters. drawScrolled keeps per-slot state so
 * it can draw over-wide text as two offset copies inside a narrowed area.
 */
package unnamed;

public final class GameGraphics {

	private static byte[] buffer;
	private static int frameCounter = 0;
	private static short bitMask = 0;
	private static short[][] cellTiles;
	private static short[][] cellFlags;
	public static int screenState;
	public static int screenPhase;
	public static int screenCounter;
	public static Dialog activeDialog;
	private static Meter statusMeter;
	private static TextLabel backBuffer = new TextLabel();
	private static TextLabel[] buyList;
	private static short[] bannerTiles;
	private static Object[] cacheObjects;
	private static Bitmap[] fontImages;
	private static byte[] bitmapMetrics;
	private static short[] iconIds;
	private static TextLabel activeButton;
	private static short[] lineStarts;
	private static short[] lineEnds;
	/**
	 * Per-slot state for drawScrolled, two slots: the last text id, a label reference cleared on
	 * change, the measured text width (anchorX) and the horizontal offset (anchorWidth); anchorY
	 * is only ever zeroed here.
	 */
	private static int[] lastIds = new int[2];
	private static TextLabel[] labels = new TextLabel[2];
	private static int[] anchorX = new int[2];
	private static int[] anchorY = new int[2];
	private static int[] anchorWidth = new int[2];

	/**
	 * Set by initLayout from bitmapMetrics: animLoops serves as the line height, and animPhase is
	 * how many such lines fit in 132 pixels.
	 */
	private static int animDelay2;
	private static int animPhase;
	private static int animLoops;
	private static int animTotal;
	public static int listLength;
	public static int levelCount;
	public static int itemHeight;
	// layout box: x, y, width, height, element argument
	private static int[] heights = new int[6];
	/**
	 * Written by setSlotWidth; values are truncated to short and the slot index must be 0 to 10.
	 */
	private static short[] commandQueue = new short[11];
	public static Meter leftArrow;
	public static Meter rightArrow;

	/**
	 * State for the kind 27 list: listTop is the total row count, menuCol the row height that
	 * divides the list height, firstRow the first visible row, menuPage the visible row count from
	 * the last draw, and focusRow the focused row, or -1 to leave scrolling alone.
	 */
	private static int listTop;
	private static int menuCol;
	private static int firstRow;
	private static int menuPage;
	private static int focusRow;
	/**
	 * First line shown by the kind 28 text box.
	 */
	public static int caretIndex;
	private static short[] pendingText;
	private static int activeKind = 0;
	private static int[] centerSprites =
	{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	public static Bounds clipRegion;

	public static void drawScrolled(int slot, int textId, int subId,
			int x, int y, int maxWidth, int extra) {
		// The slot is reset when the id changes, or when the measured width differs, such as the
		// same id drawn with another subId.
		if (lastIds[slot] != textId || anchorX[slot] != textWidthById(textId, subId)) {
			if (slot < 2) {
				anchorY[slot] = 0;
				lastIds[slot] = textId;
				labels[slot] = null;
				if (textId != -1) {
					anchorX[slot] = textWidthById(textId, subId);
					anchorWidth[slot] = 0;
				}
			}
		}
		// Text that fits is drawn once at the box midpoint, and the scroll offset plays no part.
		if (anchorX[slot] <= maxWidth) {
			drawTextById(textId, subId, x + (maxWidth >> 1), y, 17);
			return;
		}
		// Saved so that the area narrowed to the text box can be put back afterwards by passing
		// these values to drawOutline.
		int clipX = clipRegion.getX();
		int clipY = clipRegion.getY();
		int clipWidth = clipRegion.getWidth();
		int clipHeight = clipRegion.getHeight();
		drawOutline(x, clipY, maxWidth, clipHeight);
		// Two copies are drawn, the second shifted right by the text width plus 20, so the tail of
		// one is followed by the head of the next with a 20-pixel gap.
		drawTextById(textId, subId, x - anchorWidth[slot], y, 20);
		drawTextById(textId, subId, x - anchorWidth[slot] + anchorX[slot] + 20,
				y, 20);
		drawOutline(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawPanel(int layoutId) {
		drawBox(layoutId, 0, 0, 176, 205);
	}

	public static void drawPanelAt(int layoutId, int y) {
		// The height shrinks by y so the panel still ends at 205.
		drawBox(layoutId, 0, y, 176, 205 - y);
	}

	public static void initLayout() {
		// bitmapMetrics must already be loaded; bitmapMetrics[1] is a divisor below, so a 0 there
		// throws ArithmeticException.
		animLoops = bitmapMetrics[1];
		animTotal = 158;
		listLength = 126;
		// 158 * 17 / 20 is 134 in integer arithmetic, so this is 134 minus the scrollbar width.
		animDelay2 = animTotal * 17 / 20 - getScrollbarWidth();
		levelCount = 140;
		// With bitmapMetrics[1] of 12, animPhase is 11 lines.
		animPhase = 132 / bitmapMetrics[1];
		itemHeight = bitmapMetrics[0] + 2;
		// The meters only exist after this call, so highlightFirst, highlightSecond and
		// updateSlots throw NullPointerException if called earlier.
		leftArrow = new Meter();
		rightArrow = new Meter();
		leftArrow.set(224, 4);
		rightArrow.set(226, 4);
	}

	public static void highlightFirst() {
		leftArrow.set(223, 16);
	}

	public static void highlightSecond() {
		rightArrow.set(225, 16);
	}

	public static void updateSlots(int value) {
		leftArrow.setValue(value);
		rightArrow.setValue(value);
		// A meter that is not full after the new value goes back to its base id, with 20 instead
		// of the 4 used at init.
		if (!leftArrow.isFull()) {
			leftArrow.set(224, 20);
		}
		if (!rightArrow.isFull()) {
			rightArrow.set(226, 20);
		}
	}

	public static void setSlotWidth(int slot, int width) {
		commandQueue[slot] = (short) width;
	}

	private static void drawBox(int layoutId, int offsetX, int pos, int width, int length) {
		// heights is static scratch space: every layoutRow and layoutElement call, nested ones
		// included, reads and overwrites it.
		short[] layout = Game.getLayoutRow(layoutId);
		int[] box = heights;
		int start = pos;
		int contentSize = 0;
		box[0] = 0;
		box[1] = start;
		box[2] = 176;
		box[3] = contentSize;
		// After the measuring pass, box[3] holds the summed natural height; weighted elements
		// (kinds 22 and 27, and rows containing them) measure as 0.
		layoutRow(true, layout, box);
		box[0] = 0;
		box[2] = 176;
		contentSize = box[3];
		// With a weighted element, the box starts at pos and its height is the spare space those
		// elements split; otherwise content keeps its natural height and is centered, so length
		// 205 and content 105 give y = pos + 50 (the shift applies to the whole difference).
		if (totalMeasure(layout) != 0) {
			box[1] = start;
			box[3] = length - contentSize;
		} else {
			box[1] = start + (length - contentSize >> 1);
			box[3] = contentSize;
		}
		layoutRow(false, layout, box);
	}

	// pairs holds (element kind, argument); weighted elements share the remaining height
	private static void layoutRow(boolean measureOnly, short[] pairs, int[] box) {
		// The incoming box is the origin; each layoutElement call overwrites box[0..3] with the
		// cursor for the next element, so siblings stack downward and inherit insets from earlier
		// frame kinds.
		int originX = box[0];
		int originY = box[1];
		int originW = box[2];
		int originH = box[3];
		int sumSpan = 0;
		int sumWeight = 0;
		int index = 0;
		// Pairs are read two at a time, so the array must have an even length.
		while (index < pairs.length) {
			int key = pairs[index];
			int value = pairs[index + 1];
			box[4] = value;
			layoutElement(true, key, box);
			int span = box[3];
			// Weights: kind 22 uses its argument, kind 27 counts 1, kind 29 the total of its
			// nested row, and every other kind 0.
			int weight = measureItem(key, value);
			sumWeight += weight;
			sumSpan += span;
			index += 2;
		}
		if (!measureOnly) {
			int fill = originH;
			// fill is the full height the row may use: the spare space plus the natural heights.
			if (sumWeight > 0) {
				fill = originH + sumSpan;
			}
			box[0] = originX;
			box[1] = originY;
			box[2] = originW;
			int used = 0;
			index = 0;
			while (index < pairs.length) {
				int key = pairs[index];
				int value = pairs[index + 1];
				box[4] = value;
				int weight = measureItem(key, value);
				if (weight != 0) {
					// The spare height is split by weight: originH 60 with weights 1 and 2 gives
					// 20 and 40; integer division can leave a few pixels unassigned.
					box[3] = originH * weight / sumWeight;
					layoutElement(measureOnly, key, box);
				} else {
					// Unweighted elements get whatever is left of fill; only kinds that read their
					// height, such as fills, frames and kinds 17, 19, 22 and 27, make use of it.
					box[3] = fill - used;
					layoutElement(measureOnly, key, box);
				}
				// used grows by each element's reported advance, not by the height handed to it.
				used += box[3];
				index += 2;
			}
		}
		// Measuring reports the natural height; drawing reports spare plus natural height, which
		// kind 29 takes as its advance.
		if (measureOnly) {
			box[3] = sumSpan;
		} else {
			box[3] = originH + sumSpan;
		}
	}

	private static int measureItem(int kind, int value) {
		int n = 0;
		if (kind == 22) {
			return value;
		}
		if (kind == 27) {
			n = 1;
		} else if (kind == 29) {
			short[] sub = Game.getLayoutRow(value);
			n = totalMeasure(sub);
		}
		return n;
	}

	/**
	 * A nonzero total tells drawBox that the row has weighted elements.
	 */
	private static int totalMeasure(short[] pairs) {
		int total = 0;
		int index = 0;
		while (index < pairs.length) {
			int weight = measureItem(pairs[index], pairs[index + 1]);
			total += weight;
			index += 2;
		}
		return total;
	}

	/**
	 * Reads x, y, width, height and the argument from box, then writes back the next x, next y,
	 * next width and the advance in box[3].
	 */
	private static void layoutElement(boolean measureOnly, int kind, int[] box) {
		int x = box[0];
		int y = box[1];
		int width = box[2];
		int height = box[3];
		int arg = box[4];
		int advance = 0;
		switch (kind) {
		case 0:
			if (!measureOnly) {
				setColor(0);
				fillRegion(x, y, width, height);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			// Kind 4 ignores the given width: 158 pixels centered in 176, so x becomes 9.
			if (kind == 4) {
				width = animTotal;
				x = 176 - width >> 1;
			}
			if (!measureOnly) {
				// On subScreen 0, kinds 1 to 3 are widened by 10 and shifted 7 pixels left.
				if (TownController.subScreen == 0 && kind != 4) {
					drawButton(x - 7, y, width + 10, height, arg, kind);
				} else {
					drawButton(x, y, width, height, arg, kind);
				}
			}
			// Later siblings are inset 4 on each side and start 21 lower; the advance of 25
			// reserves 4 more below.
			x += 4;
			y += 21;
			width -= 8;
			advance = 25;
			break;
		case 5:
			if (!measureOnly) {
				int top = y;
				int left = x;
				// drawOutline gets the full 176 by 220 screen, then four 6-pixel color 77 bars are
				// drawn along the box edges; the advance stays 0.
				drawOutline(0, 0, 176, 220);
				setColor(77);
				drawRegion(left, top, width, 6);
				drawRegion(left, top + height - 6, width, 6);
				drawRegion(left, top + 6, 6, height - 12);
				drawRegion(left + width - 6, top + 6, 6, height - 12);
			}
			break;
		case 6:
			if (!measureOnly) {
				drawFrame(x, y, width, height);
			}
			// Padding of 8 on every side; the advance of 16 covers top and bottom.
			x += 8;
			y += 8;
			width -= 16;
			advance = 16;
			break;
		case 7:
			if (!measureOnly) {
				drawBorder(x, y, width, height);
			}
			x += 4;
			y += 4;
			width -= 8;
			advance = 8;
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14: {
			TextLabel label;
			// A null label draws nothing. Text kinds never advance the cursor, so a following
			// element such as kind 15 supplies the line height.
			if (!measureOnly && (label = getLabel(arg)) != null) {
				int textX;
				if (TownController.screenMode == 10) {
					textX = x - 4;
				} else if (TownController.subScreen == 9) {
					textX = x - 10;
				} else if (TownController.subScreen == 1) {
					textX = x - 5;
				} else {
					textX = x;
				}
				int textY = y + 1;
				int align = 20;
				// Kinds 10 and 13 align to the right edge with anchor 24, 11 and 14 to the
				// midpoint with 17, and 9 and 12 stay left with 20; kinds 12 to 14 pass style 1
				// instead of 0.
				if (kind == 10 || kind == 13) {
					if (TownController.screenMode == 10) {
						textX += width + 10;
					} else if (TownController.subScreen == 9) {
						textX += width + 18;
					} else if (TownController.subScreen == 1) {
						textX += width + 11;
					} else {
						textX += width;
					}
					align = 24;
				} else if (kind == 11 || kind == 14) {
					textX += width >> 1;
					align = 17;
				}
				drawTextAligned(label,
						(kind == 12 || kind == 13 || kind == 14) ? 1 : 0, textX,
						textY, align);
			}
			break;
		}
		case 15:
			advance = itemHeight;
			y += advance;
			break;
		case 16:
		case 17: {
			// The natural height is line count times line height: arg 3, iconIds[0] of 5 and
			// animLoops 12 give 60. When drawing, kind 17 uses the height handed to it instead.
			int defAdvance = Math.max(arg, iconIds[0]) * animLoops;
			if (!measureOnly) {
				advance = defAdvance;
				if (kind == 17) {
					advance = height;
				}
				if (TownController.screenMode == 9) {
					drawTextLines(1, x + (width >> 1), y + (advance >> 1) + 13);
				} else if (TownController.screenMode == 10) {
					if (y == 190) {
						drawTextLines(1, x + (width >> 1), y + (advance >> 1) + 2);
					} else if (y == 181) {
						drawTextLines(1, x + (width >> 1), y + (advance >> 1) + 4);
					}
				} else if (activeKind == 11 || activeKind == 12) {
					drawTextLines(1, x + (width >> 1), y + (advance >> 1) + 2);
				} else {
					drawTextLines(1, x + (width >> 1), y + (advance >> 1));
				}
			} else {
				advance = defAdvance;
			}
			y += advance;
			break;
		}
		case 18:
			advance = 1;
			if (!measureOnly) {
				// A one-pixel rule in color arg, starting 1 pixel in from the left and ending 2
				// short of the right edge.
				int markX = x + 1;
				int markWidth = width - 3;
				setColor(arg);
				drawRegion(markX, y, markWidth, 1);
			}
			y++;
			break;
		case 19: {
			int nextY = y + 3;
			// The footer runs to y 202 whatever height it is given: a 3-pixel color 77 strip, then
			// a color 76 fill. The cursor then resets to x 0 and width 176.
			int fHeight = 202 - nextY;
			if (!measureOnly) {
				setColor(77);
				drawRegion(0, y, 176, 3);
				setColor(76);
				drawRegion(0, nextY, 176, fHeight);
				y = nextY;
				advance = height - fHeight;
			} else {
				advance = height;
				y = nextY;
			}
			x = 0;
			width = 176;
			break;
		}
		case 20:
			if (!measureOnly) {
				int rowH = itemHeight + 2;
				setColor(77);
				drawRegion(0, y, 176, 1);
				drawRegion(0, y + rowH - 1, 176, 1);
				setColor(1);
				drawRegion(0, y + 1, 176, rowH - 2);
				// The two sprites sit 22 pixels inside and 3 pixels past the right edge; the bar
				// does not advance the cursor.
				int xA = x + width - 25 + 3;
				int xB = x + width + 3;
				int yIcon = y + 4;
				drawSprite(295, 0, xA, yIcon);
				drawSprite(294, 0, xB, yIcon);
			}
			break;
		case 21: {
			int rowH = itemHeight + 8;
			if (!measureOnly) {
				// The frame is 4/5 of the width and centered, so a width of 160 gives 128 at x +
				// 16.
				int iconW = (width << 2) / 5;
				int iconX;
				drawFrame(iconX = x + (width - iconW >> 1), y, iconW, rowH);
				drawTextAligned(getLabel(arg), 0, iconX + (iconW >> 1),
						y + (rowH >> 1) + 2, 3);
			}
			advance = rowH;
			y += rowH;
			break;
		}
		case 22:
			// A spacer: when drawing it advances by its share of the spare height; when measuring
			// it counts 0.
			if (!measureOnly) {
				advance = height;
				y += height;
			}
			break;
		case 23:
			// Kind 23 insets all sides by arg; 24 insets only horizontally; 25 moves down by arg
			// but reserves twice arg; 26 moves and reserves arg alone.
			x += arg;
			width -= arg << 1;
			y += arg;
			advance = arg << 1;
			break;
		case 24:
			x += arg;
			width -= arg << 1;
			break;
		case 25:
			y += arg;
			advance = arg << 1;
			break;
		case 26:
			advance = arg;
			y += arg;
			break;
		case 27:
			if (!measureOnly) {
				int sel = arg;
				int py = y;
				int px = x;
				// The scrollbar width comes off the right; list kind 7 gets its frame 14 pixels
				// wider and its scrollbar shifted 10 right.
				int inner = width - getScrollbarWidth();
				int tx = px + 2;
				int ty = py + 2;
				int listW;
				if (sel == 7) {
					listW = inner - 2 - 1 + 14;
				} else {
					listW = inner - 2 - 1;
				}
				int listH = height - 2 - 1;
				if (sel == 7) {
					drawFrame(px, py, inner + 14, height);
				} else {
					drawFrame(px, py, inner, height);
				}
				int visibleRows = listH / menuCol;
				int topRow = listTop;
				menuPage = visibleRows;
				// Keeps the focused row visible: with 5 visible rows, firstRow 0 and focus 7,
				// firstRow becomes 3 so rows 3 to 7 show.
				if (focusRow != -1) {
					int focus = focusRow;
					int first = firstRow;
					if (focus < first) {
						first = focus;
					} else if (focus >= first + visibleRows) {
						first = Math.max(0, focus - visibleRows + 1);
					}
					firstRow = first;
				}
				if (sel == 7) {
					drawScrollbar(px + inner + 7 + 3, py, height, firstRow,
							visibleRows, topRow, true);
				} else {
					drawScrollbar(px + inner, py, height, firstRow, visibleRows,
							topRow, true);
				}
				int clipX = clipRegion.getX();
				int clipY = clipRegion.getY();
				int clipWidth = clipRegion.getWidth();
				int clipHeight = clipRegion.getHeight();
				// Drawing is confined to the list interior until the saved values are restored
				// below.
				drawOutline(tx, ty, listW, listH);
				switch (sel) {
				case 0 : {
					int h = listH;
					int w = listW;
					int y0 = ty;
					int x0 = tx;
					int cx = x0 + (w >> 1);
					int yy = y0;
					int row = firstRow;
					int focus = focusRow;
					// Rows are 15 pixels high; drawing stops at the interior bottom or after
					// listTop rows.
					while (yy < y0 + h && row < listTop) {
						short itemId = Game.session.getCharacterId(row);
						int dy = 3;
						int mark = -1;
						int iconKind;
						// The selected row uses variant 0, sits 2 pixels higher and gets marker
						// color 75; on the focused row, marker 82 overrides it.
						if (row == Game.session.getSelectedRow()) {
							iconKind = 0;
							dy = 1;
							mark = 75;
						} else {
							iconKind = 1;
						}
						if (row == focus) {
							mark = 82;
						}
						if (mark != -1) {
							drawRows(x0, yy, w, 15, y0 + h, mark, row);
						}
						drawTextById(itemId, iconKind, cx, yy + dy, 17);
						yy += 15;
						row++;
						drawSelectionBar(x0, yy, w);
					}
				}
					break;
				case 1 : {
					int h = listH;
					int w = listW;
					int y0 = ty;
					int x0 = tx;
					int cx = x0 + (w >> 1);
					int yy = y0;
					int row = firstRow;
					int focus = focusRow;
					while (yy < y0 + h && row < listTop) {
						short label = Game.session.getIconAt(row);
						int dy = 3;
						int mark = -1;
						int iconKind;
						// As in case 0, but a row counts as selected when findSlotOf(0, row) finds
						// it.
						if (Game.session.findSlotOf(0, row) != -1) {
							iconKind = 0;
							dy = 1;
							mark = 75;
						} else {
							iconKind = 1;
						}
						if (row == focus) {
							mark = 82;
						}
						if (mark != -1) {
							drawRows(x0, yy, w, 15, y0 + h, mark, row);
						}
						drawTextById(label, iconKind, cx, yy + dy, 17);
						yy += 15;
						row++;
						drawSelectionBar(x0, yy, w);
					}
				}
					break;
				case 2 :
				case 4 :
				case 8 : {
					int h = listH;
					int w = listW;
					int y0 = ty;
					int x0 = tx;
					int textX = tx + 3;
					int actualH = 229;
					// Sprite 229's frame size serves as the icon width and height, and yOff
					// centers it in the 38-pixel row.
					int iconWidth = getFrameHeight(actualH, 0);
					int iconHeight = iconWidth;
					int yOff = 19 - (iconHeight >> 1);
					// A 1-pixel color 75 separator follows the icon after a 6-pixel gap; text
					// starts 3 pixels after it, and textRight is the width left for it.
					int stripX = x0 + iconWidth + 6;
					int stripW = stripX + 3;
					int textRight = x0 + w - stripW - 3;
					setColor(75);
					drawRegion(stripX, y0, 1, h);
					int rowY = y0;
					int rowIdx = 0;
					int row = firstRow;
					while (rowY < y0 + h && row < listTop) {
						int cur = row;
						int flag = 0;
						int textId;
						int iconId;
						int flagValue;
						if (sel == 2) {
							iconId = 229;
							textId = 523;
							int count = Game.session.getSlotCount();
							int firstLocked = Game.getFirstVisible();
							int baseIdx = Game.getLastVisible();
							int cntA = 0;
							int cntB = 0;
							int idx = 0;
							int pick = -1;
							// Display row cur is mapped to a slot by scanning in order: a locked
							// pinned slot is taken when it is the cur-th such slot, a locked
							// unpinned one when it is the (cur - getLastVisible())-th and cur has
							// reached that value, and an unlocked slot ends the scan only when cur
							// is at least getFirstVisible(). If nothing matches, pick stays -1.
							while (idx < count) {
								if (Game.isSlotLocked(idx) || cur < firstLocked) {
									if (Game.isSlotLocked(idx)) {
										if (Game.isSlotPinned(idx)) {
											if (cntA == cur) {
												pick = idx;
												break;
											}
											++cntA;
										} else if (cntB == cur - baseIdx && cur >= baseIdx) {
											pick = idx;
											break;
										} else {
											++cntB;
										}
									}
								} else {
									pick = idx;
									break;
								}
								++idx;
							}
							// Locked pinned slots use sprite frame 1 and locked unpinned ones
							// frame 0, both with their own label; anything else shows text 523
							// with frame 2.
							if (Game.isSlotLocked(pick)) {
								textId = Game.session.getLabelWidth(pick);
								if (Game.isSlotPinned(pick)) {
									iconId = 229;
									flagValue = 1;
								} else {
									flagValue = 0;
								}
							} else {
								textId = 523;
								iconId = 229;
								flagValue = 2;
							}
						} else if (sel == 8) {
							int slotIdx = Game.session.findSlotIndex(cur);
							textId = Game.session.getLabelWidth(slotIdx);
							iconId = 255;
							// A row with no slot shows sprite 87 instead of 255.
							if (slotIdx == -1) {
								iconId = 87;
							}
							flagValue = 0;
						} else {
							int nextSlot = Game.session.getNextSlot(cur);
							textId = Game.session.getLabelWidth(nextSlot);
							iconId = 229;
							if (Game.session.isSlotActive(cur)) {
								flagValue = 1;
							} else {
								flagValue = 0;
							}
						}
						flag = flagValue;
						// rowIdx is the cache slot for each visible row; the text offset differs
						// by list kind.
						if (sel == 2) {
							drawCachedText(rowIdx, textId, 1, textRight, stripW,
									rowY + 19 + 1, 6);
						} else if (sel == 8) {
							drawCachedText(rowIdx, textId, 1, textRight, stripW,
									rowY + 19 + 3, 6);
						} else {
							drawCachedText(rowIdx, textId, 1, textRight, stripW,
									rowY + 19 + 5, 6);
						}
						drawSprite(iconId, flag, textX, rowY + yOff);
						++rowIdx;
						rowY += 38;
						row++;
						drawSelectionBar(x0, rowY, w);
					}
				}
					break;
				case 3 :
					TownController.drawBars(tx, ty, listW, listH);
					break;
				case 5 :
				case 6 :
				case 9 :
					TownController.drawInventory(tx, ty, listW, listH, sel);
					break;
				case 7 :
					TownController.drawList(tx, ty, listW, listH);
					break;
				default :
					break;
				}
				drawOutline(clipX, clipY, clipWidth, clipHeight);
				advance = height;
				y += height;
			}
			break;
		case 28: {
			// The height is clamped to between 5 and animPhase lines, plus 16 of padding: line
			// height 12, 20 lines and animPhase 11 give 148.
			int rowsH = bitmapMetrics[1]
					* Math.max(5, Math.min(iconIds[0], animPhase)) + 16;
			if (measureOnly) {
				box[3] = rowsH;
			} else {
				int x1 = box[0];
				int w1 = box[2] - getScrollbarWidth();
				int y1 = box[1];
				int x2 = x1 + 8;
				int y2 = y1 + 8;
				int x3 = x1 + w1;
				drawFrame(x1, y1, w1, rowsH);
				int scrollOff = caretIndex;
				int visible = animPhase;
				RenderState.setFill(cacheObjects[1]);
				// iconIds[0] holds the line count, so lines start at index caretIndex + 1 and at
				// most animPhase of them are drawn.
				int lineCount = Math.min(iconIds[0] - scrollOff, visible);
				drawLines(activeButton, iconIds, scrollOff + 1, lineCount, x2,
						y2, 20);
				drawScrollbar(x3, y1, rowsH, caretIndex, animPhase, iconIds[0],
						true);
			}
			// When drawing, the advance is the height handed in, not rowsH.
			advance = box[3];
			y += advance;
			break;
		}
		case 29: {
			short[] sub = Game.getLayoutRow(arg);
			// The nested row runs on the same box, so its final cursor and total height become
			// this element's output.
			layoutRow(measureOnly, sub, box);
			advance = box[3];
			y += advance;
			break;
		}
		case 30: {
			int x0 = x;
			int textWidth = width - 8 - 15;
			int lineCount = 4;
			int boxHeight = 8 + 4 * animLoops;
			// The box is sized from the longest text over all rows, so its height stays the same
			// as focus moves. It holds at least 4 lines, otherwise the wrapped line count plus a
			// title line: 5 wrapped lines at animLoops 12 give 6 lines and 8 + 72 = 80.
			for (int r = 0; r < Game.session.getMaxRows(); r++) {
				short[] wrapBuffer = new short[10];
				short[] lines;
				if ((lines = wrapText(loadLabel(Game.session.getRowCell(r)),
						wrapBuffer, textWidth))[0] + 1 > lineCount) {
					lineCount = lines[0] + 1;
					boxHeight = 8 + lineCount * animLoops;
				}
			}
			if (!measureOnly) {
				drawBorder(x0, y, width, boxHeight);
				int textX = x0 + 4;
				int titleY = y + 4;
				int bodyY = titleY + animLoops;
				drawTextById(621, 1, textX, titleY, 20);
				// Only the focused row's text is drawn, below title 621.
				drawCachedText(0, Game.session.getRowCell(focusRow), 1, textWidth,
						textX, bodyY, 20);
			}
			advance = boxHeight;
			y += boxHeight;
			break;
		}
		case 31:
		case 33:
		case 36: {
			int rowCount;
			// Kind 36 lists the selected character's slots plus a title row; 31 and 33 always show
			// 5 slots plus the title.
			if (kind == 36) {
				rowCount = Game.session
						.countSlots(TownController.getSelectedCharacterId()) + 1;
			} else {
				rowCount = 6;
			}
			int boxHeight = 8 + rowCount * animLoops;
			if (!measureOnly) {
				int row = 0;
				int slotCount = 5;
				if (kind == 36) {
					row = TownController.getSelectedCharacterId();
					slotCount = Game.session.countSlots(row);
				}
				drawBorder(x, y, width, boxHeight);
				int ix = x + 4;
				int iy = y + 4;
				int ex = ix + 12;
				int ry = iy + animLoops + 2;
				int underlineOff = animLoops - 2;
				int halfWidth = width >> 1;
				int titleId = 543;
				if (kind == 31) {
					titleId = 644;
				}
				drawTextById(titleId, 1, ix, iy, 20);
				nextTextBuffer();
				int rowY = ry;
				for (int slot = 0; slot < slotCount; slot++) {
					TextLabel rowLabel = nextTextBuffer();
					appendInt(slot + 1);
					appendTextId(10);
					drawTextAligned(rowLabel, 1, ix, rowY, 20);
					int entry = Game.session.getSlotEntry(row, slot);
					// For kind 36, entries that are not visible count as empty; empty slots get a
					// 1-pixel underline instead of text.
					if (kind == 36 && !Game.session
							.isSlotVisible(row, entry))
						entry = -1;
					if (entry != -1)
						drawTextById(Game.session.getIconAt(entry), 1, ex,
								rowY, 20);
					else {
						setColor(0);
						drawRegion(ex, rowY + underlineOff, width - halfWidth,
								1);
					}
					rowY += animLoops;
				}
			}
			advance = boxHeight;
			y += boxHeight;
			break;
		}
		case 32:
			// Delegated kinds report their own advance, while the cursor moves by a fixed 41, 51
			// or 18 pixels, or by the advance for kind 34.
			advance = TownController.drawHeader(measureOnly, x, y + 1, width);
			y += 41;
			break;
		case 34:
			advance = TownController.drawStatRow(measureOnly, x, y, width, arg);
			y += advance;
			break;
		case 35:
			advance = TownController.drawDetail(measureOnly, x, y, width);
			y += 51;
			break;
		case 38:
			advance = TownController.drawSlotRow(measureOnly, x, y, width);
			y += 18;
			break;
		// Unlisted kinds, such as 8 and 37, leave the cursor unchanged with an advance of 0.
		default:
			break;
		}
		box[0] = x;
		box[1] = y;
		box[2] = width;
		box[3] = advance;
	}
}
