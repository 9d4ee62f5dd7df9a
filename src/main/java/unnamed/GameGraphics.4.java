/*
 * Provides fixed-point math, CRC-32 palette recolouring for indexed PNGs, and the text layer that
 * loads six fonts and composes, lays out and draws localized strings. Text lookups flow through
 * getTextSlot, which either returns one of ten composed slots or fills the next of ten rotating
 * scratch cells; the concat, set and store methods write composed results back into those slots
 * for later lookup by negative id. Number and time formatting appends to the string chosen by
 * nextBuffer. initTextCache must run before initResources, whose resetScreen call resets the
 * per-slot layout caches. buildCrcTable must run before any palette recolouring.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

// Text, font and fixed-point math helpers.
public final class GameGraphics {

	private static byte[] byteData;
	private static int frameCounter = 0;

	private static short bitMask = 0;

	private static short[][] cellTiles;
	private static short[][] cellFlags;

	public static Callback activeScreen;

	public static int cursorX2;
	public static int cursorX3;

	private static boolean paused;

	public static Animation currentMenu;

	public static int selectedIndex;

	public static boolean pauseFlag;

	public static boolean musicEnabled;
	public static boolean flagTwo;

	public static boolean downHeld;
	
	public static boolean dirty;

	public static int goldCount;

	private static int frameCount;

	private static Animation activeDialog;

	private static short[] bannerTiles;

	// arccos values for inputs at the bottom of the fixed-point range
	private static final int[] cosineTable = new int[] {
		205525, 205375, 205260, 205163, 205077,
	};

	// arccos values for inputs at the top of the fixed-point range
	private static final int[] cosineTableUpper = new int[] {
		270, 512, 627, 724, 809,
	};

	private static final int[] sqrtTable;
	/**
	 * Last entry of sqrtTable; sqrtFixed uses it as the scaling threshold and as the lower
	 * bisection bound.
	 */
	private static final int sqrtTableLast = GameGraphics.sqrtTable[GameGraphics.SQRT_TABLE_SIZE - 1];

	/**
	 * Null until buildCrcTable runs; loadPngWithPalette reads it to rewrite the palette chunk
	 * checksum.
	 */
	private static int[] crcTable;

	/**
	 * Paired by index with fontFileNames: entry i is the data file for the glyph image at the same
	 * index, giving font ids 0 to 5.
	 */
	private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff", "fnt4.rff", "fnt5.rff"};
	private static String[] fontFileNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png", "fnt4.png", "fnt5.png"};

	/**
	 * Font objects indexed by font id, created in initResources; every draw or width call selects
	 * one of them first.
	 */
	private static Object[] cacheObjects;
	private static TileSet[] fontImages;
	private static int headerInfo;
	private static byte[] glyphAdvance;
	private static byte[] bitmapMetrics;
	/**
	 * Next scratch cell in cellObjects that getTextSlot will overwrite, cycling 0 to 9.
	 */
	private static int bufferIndex;
	public static Drawable[] cellObjects;
	/**
	 * Composed text slots, addressed by text ids -12 to -3 (slot = id + 12).
	 */
	private static Drawable[] effectSlots = new Drawable[10];
	private static Drawable[] buttonSlots = new Drawable[2];
	private static Drawable[] effectSlots2 = new Drawable[3];
	private static Drawable currentString;
	public static Drawable[] entityList;
	/**
	 * Index of the current entry in entityList (25 entries); nextBuffer increments it before use.
	 */
	private static int bufferCursor;
	/**
	 * Line layout of activeButton; element 0 holds the line count and later elements are read by
	 * drawLines from offset 1.
	 */
	private static short[] iconIds;
	private static Drawable activeButton;
	private static short[][] tileRows;
	private static Drawable[] animFrames;
	/**
	 * Per-slot cache key for drawCachedText: the last id drawn in each of the 20 slots, with
	 * bufferShort holding the matching width; -1 forces a re-layout.
	 */
	private static short[] ambientRow;
	private static short[] bufferShort;
	/**
	 * State for two scrolling labels: anchorY counts elapsed ms, anchorWidth is the current scroll
	 * offset and anchorX is the label's full text width.
	 */
	private static int[] lastIds = new int[2];
	private static Drawable[] labels = new Drawable[2];
	private static int[] anchorX = new int[2];
	private static int[] anchorY = new int[2];
	private static int[] anchorWidth = new int[2];
	private static int[] sequenceValues = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	public static Callback currentCallback;
	public static int damageTotal;
	public static final short[] shortValues;
	private static String[] resourceNames;
	private static int textMode;
	public static Painter painter;

	private static int hypot(int a, int b) {
		// Squares are summed in long so they cannot overflow, then shifted down 16 bits to stay in
		// fixed point; for a = b = 65536 the sum becomes 131072 and the root is about 92682.
		return sqrtFixed((int)(((long)(a)*a + (long)b*b) >> 16));
	}

	private static int trigReduce(int angle) {
		// Shifts an angle outside ±205887 by whole multiples of 411775, at least one; for example
		// 500000 becomes 88225, and 300000 becomes -111775.
		if (angle > 205887) {
			angle -= Math.max(1, angle / 411775) * 411775;
		} else if (angle < -205887) {
			angle += Math.max(1, -angle / 411775) * 411775;
		}
		return angle;
	}

	// Fixed-point arccosine.
	private static int cosine(int lv) {
		// Inputs are fixed-point in [-65536, 65536]. The five values nearest each end come from
		// the tables; for example lv = -65535 reads cosineTable[0] and lv = 65535 reads
		// cosineTableUpper[0].
		if (lv <= -65536) {
			return 205887;
		} else if (65535 + lv < cosineTable.length) {
			return cosineTable[65535 + lv];
		} else if (lv >= 65536) {
			return 0;
		} else if (65535 - lv < cosineTableUpper.length) {
			return cosineTableUpper[65535 - lv];
		}

		long p0 = (long)(lv)*(long)(lv);
		long p1 = 4294967296L;
		int threshold = 46661;
		long half = 32768L;
		// Beyond ±46661 the series converges poorly, so the result is rebuilt from the arccosine
		// of sqrt(1 - x²), offset from 102944. That argument is always below the threshold: lv =
		// 46662 recurses with about 46017, so the recursion stops after one level.
		if (lv > threshold) {
			return 102944 - cosine(sqrtFixed((int)((p1 - p0 + half) >> 16)));
		}
		if (lv < -threshold) {
			return 102944 + cosine(sqrtFixed((int)((p1 - p0 + half) >> 16)));
		}

		// pi/2 - (x + x^3/6 + 3x^5/40 + 5x^7/112)
		int p2 = (int)((p0 + half) >> 16);
		int lv3 = -lv;
		int t1 = multiplyFixed(lv, p2);
		int sum = lv3 - multiplyFixed(10923, t1);
		int t2 = multiplyFixed(t1, p2);
		return sum - multiplyFixed(4915, t2) - multiplyFixed(2926, multiplyFixed(t2, p2)) + 102944;
	}

	private static int atan2Fixed(int com, int row) {
		// Axis cases are answered directly, which also keeps the divisions below off zero.
		if (com == 0) {
			return row < 0 ? 205887 : 0;
		} else if (row == 0) {
			return com < 0 ? -102944 : 102944;
		}

		// Angle from the arccosine of |row| / r, then moved into the right quadrant.
		int rr = hypot(com, row);
		int lv7 = row < 0 ? -row : row;
		int angle = cosine(rr > 0 ? divideFixed(lv7, rr) : lv7);

		// The arccosine gives a value for the magnitude only; the sign pair of com and row then
		// picks which of the three adjustments applies. Both positive keeps the raw value.
		if (com < 0 && row < 0) {
			angle -= 205887;
		} else if (com < 0 && row > 0) {
			angle = -angle;
		} else if (com > 0 && row < 0) {
			angle = 205887 - angle;
		}
		return angle;
	}

	private static int sqrtFixed(int val) {
		// Negative inputs yield 0, and small inputs are answered straight from the table.
		if (val < 0) {
			return 0;
		} else if (val < SQRT_TABLE_SIZE) {
			return sqrtTable[val];
		}

		int v = val;
		// Small values are multiplied by 4 and large ones divided by 4 before the search, and the
		// result is halved or doubled at the end, since sqrt(4v) = 2·sqrt(v).
		if (val < sqrtTableLast) {
			v = val<<2;
		} else if (val > 4194304) {
			v = val>>2;
		}

		int g;
		// Near 65536 (one) a single averaging step of v and one is close enough, so bisection is
		// skipped.
		if (v > 65200 && v < 65800) {
			g = v + 65536 >> 1;
		} else {
			int hi;
			// The upper bound v/8 + 2^17 is capped at 2^23. Thirteen halvings of the interval
			// between it and sqrtTableLast give the root to within the interval width over 8192.
			if ((hi = (v >> 3) + (1<<17)) > (1<<23)) {
				hi = 1<<23;
			}
			int lo = sqrtTableLast;
			g = hi + lo >> 1;
			// bisection on the fixed-point square
			for (int it = 0; it < 13; it++) {
				if (multiplyFixed(g, g) > v) {
					hi = g;
				} else {
					lo = g;
				}
				g = hi + lo >> 1;
			}
		}
		if (val < sqrtTableLast) {
			return g >> 1;
		} else if (val > 4194304) {
			return g << 1;
		} else {
			return g;
		}
	}

	public static int smoothStep(int from, int to, int t) {
		// Returns 3y² − 2y³ for y = (t − from)/(to − from), clamped to 0 and 65536 outside the
		// range; for from 0, to 100 and t 50, y = 32768, sq = 16384, and the result is −16384 +
		// 49152 = 32768.
		if (t < from) {
			return 0;
		} else if (t >= to) {
			return 65536;
		}
		int y = divideFixed(t - from, to - from);
		int sq = multiplyFixed(y, y);
		return -2*multiplyFixed(sq, y) + sq*3;
	}

	private static int scaleInRange(int from, int to, int amount) {
		// Scales the span by the fixed-point amount and keeps the step within [0, delta]; from 10,
		// to 20 and amount 32768 give 15.
		int delta = to - from;
		int product = multiplyFixed(amount, delta);
		return from + clamp(product, 0, delta);
	}

	public static void buildCrcTable() {
		// Standard reflected CRC-32 table, the checksum PNG chunks carry, one entry per byte
		// value.
		crcTable = new int[256];
		for (int i = 0; i <= 255; i++) {
			int n = i;
			for (int j = 8; j > 0; j--) {
				if ((n & 1) == 1) {
					n = n >>> 1 ^ 0xedb88320;
				} else {
					n = n >>> 1;
				}
			}
			crcTable[i] = n;
		}
	}

	public static TileSet loadImage(int r) {
		// Any failure while loading, including an error, is reported as a null image.
		try {
			return loadImageFile(resourceNames[r], "");
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean resourceExists(int r) {
		return openResource(resourceNames[r]);
	}

	private static int readInt32(byte[] b, int offset) {
		// Big-endian read, matching PNG length and chunk-type fields.
		return ((b[offset] & 255) << 24)
			| ((b[offset + 1] & 255) << 16)
			| ((b[offset + 2] & 255) << 8)
			| ((b[offset + 3] & 255) << 0);
	}

	// Loads an indexed PNG and replaces palette colours before decoding it.
	private static TileSet loadPngWithPalette(int r, int[] sourceColors, int[] destColors) {
		// Returns null unless the bytes are a PNG whose IHDR is the first chunk with bit depth 4
		// or 8 and colour type 3 (indexed); decoding failures also give null.
		TileSet image = null;
		byte[] bytes = loadResource(resourceNames[r]);
		// PNG signature check
		if ((bytes[0] & 255) == 137
				&& (bytes[1] & 255) == 80
				&& (bytes[2] & 255) == 78
				&& (bytes[3] & 255) == 71
				&& (bytes[4] & 255) == 13
				&& (bytes[5] & 255) == 10
				&& (bytes[6] & 255) == 26
				&& (bytes[7] & 255) == 10) {
			// The IHDR chunk holds bit depth and colour type.
			int offset = 8;
			int length = readInt32(bytes, offset);
			offset += 4;
			int chunkType = readInt32(bytes, offset);
			int paletteOffset = 0;
			int paletteLength = 0;
			int bitDepth = 0;
			int colorType = 0;
			if (length > 0 && chunkType == 1229472850) {
				// Offsets 24 and 25 follow the 8-byte signature, the IHDR length and type fields,
				// and the 4-byte width and height.
				bitDepth = bytes[24];
				colorType = bytes[25];
			}
			if (bitDepth == 4 || bitDepth == 8) {
				if (colorType == 3) {
					// Walk chunks to find the palette (PLTE).
					offset = 8;
					// Each step skips the length field, the type, the data and the 4-byte CRC.
					do {
						length = readInt32(bytes, offset);
						int chunkType2 = readInt32(bytes, offset + 4);
						if (chunkType2 == 1347179589) {
							paletteOffset = offset;
							paletteLength = length;
							break;
						}
					} while ((offset += length + 4 + 4 + 4) < bytes.length);
					// Replace each palette entry matching a source colour; 0xFF00FF sources are skipped.
					for (int i = 0; i < sourceColors.length; i++) {
						// Sources are applied in order over the whole palette, so every entry
						// matching a source is rewritten. An entry rewritten to a colour that a
						// later source matches is rewritten again.
						if (sourceColors[i] != 0xFF00FF) {
							int srcR = sourceColors[i] >> 16 & 255;
							int srcG = sourceColors[i] >> 8 & 255;
							int srcB = sourceColors[i] & 255;
							int pos = paletteOffset + 4 + 4;
							for (int c = 0; c < paletteLength / 3; c++) {
								int palR = bytes[pos] & 255;
								int palG = bytes[pos + 1] & 255;
								int palB = bytes[pos + 2] & 255;
								if (palR == srcR && palG == srcG && palB == srcB) {
									int dstR = destColors[i] >> 16 & 255;
									int dstG = destColors[i] >> 8 & 255;
									int dstB = destColors[i] & 255;
									bytes[pos] = (byte)dstR;
									bytes[pos + 1] = (byte)dstG;
									bytes[pos + 2] = (byte)dstB;
								}
								pos += 3;
							}
						}
					}
					// Recompute the palette chunk's CRC over its type and data.
					if (paletteOffset > 0) {
						// The CRC covers the 4 type bytes plus the data and is stored big-endian
						// right after the data, so the modified chunk still passes the decoder's
						// check.
						int crcAccum = -1;
						int crcLen = paletteLength + 4;
						int crcStart = paletteOffset + 4;
						for (int k = crcStart; k < crcStart + crcLen; k++) {
							int idx = 0xff & bytes[k] ^ crcAccum & 0xff;
							crcAccum = crcAccum >>> 8 ^ crcTable[idx];
						}
						int crc = ~crcAccum;
						int finalCrcOffset = paletteOffset + 4 + 4 + paletteLength;
						// The byte cast keeps only the low 8 bits, so the sign extension of the
						// shift does not reach the stored byte.
						bytes[finalCrcOffset] = (byte)((crc & ~0xffffff) >> 24);
						bytes[finalCrcOffset + 1] = (byte)(crc >>> 16 & 255);
						bytes[finalCrcOffset + 2] = (byte)(crc >>> 8 & 255);
						bytes[finalCrcOffset + 3] = (byte)(crc & 255);
					}
					try {
						if ((image = Font.createImage(bytes, 0, bytes.length)) == null) {
							image = null;
						}
					} catch (Exception e) {
						image = null;
					}
				} else {
					image = null;
				}
			} else {
				image = null;
			}
		} else {
			image = null;
		}
		return image;
	}

	public static Drawable numberToText(int i) {
		return new Drawable(Integer.toString(i));
	}

	private static short[] layoutLines(Drawable tree, short[] line_breaks, int firstline_offset) {
		// The fixed 124 is passed through unchanged as the fourth layout argument.
		return Font.layoutText(tree, line_breaks, firstline_offset, (short) 124);
	}

	private static void drawLines(Drawable tree, short[] line_y_offsets, int offset, int line_count, int abs_x, int abs_y, int entwined_layout) {
		Font.drawTextLines(tree, line_y_offsets, offset, line_count, abs_x, abs_y, entwined_layout);
	}

	public static Drawable makeText(String str) {
		return new Drawable(str);
	}

	public static void initResources() {
		// Header first, then six glyph images, then the fonts built from image and data pairs;
		// fonts need their images already loaded.
		headerInfo = Font.readHeader(loadResource("hdr"));
		int textSet = Font.validateTextSet(0 + Game.textSet);
		int save = (textSet < 0) ? 0 : textSet;
		cacheObjects = new Object[6];
		fontImages = new TileSet[6];
		for (int i2 = 0; i2 < 6; i2++) {
			fontImages[i2] = loadImageFile(fontFileNames[i2], "");
		}
		for (int i2 = 0; i2 < 6; i2++) {
			cacheObjects[i2] = Font.createFont(fontImages[i2], loadResource(fontDataFiles[i2]));
		}
		collectGarbage();
		// The screen is reset with the value clamped to 0, while Game.textSet keeps the raw
		// result.
		resetScreen(save);
		// keeps the value as returned, before clamping
		Game.textSet = textSet;
		glyphAdvance = new byte[6];
		bitmapMetrics = new byte[6];
		// Caches each font's advance and line height as bytes; looping downward leaves font 0
		// selected when the method returns.
		for (int i = 6; --i >= 0; ) {
			Font.setFont(cacheObjects[i]);
			glyphAdvance[i] = (byte)Font.getGlyphAdvance();
			bitmapMetrics[i] = (byte)Font.getLineHeight();
		}
	}

	private static void resetScreen(int scrw) {
		Game.textSet = scrw;
		Font.setTextSet(scrw);
		Font.setStyle(1);
		// Filling the cache keys with -1 forces every cached slot to re-layout in the new text
		// set; these arrays come from initTextCache.
		fillShorts(ambientRow, -1);
		fillShorts(bufferShort, -1);
		clearObjects(animFrames, null);
		activeButton = null;
		fillInts(lastIds, -1);
		clearObjects(labels, null);
	}

	public static void drawTextById(int id, int fontId, int x, int y, int styleFlags) {
		// Id -1 means "no text" and draws nothing.
		if (id == -1) {
			return;
		}
		Drawable text = getTextSlot(id);
		Font.setFont(cacheObjects[fontId]);
		drawTextAligned(text, fontId, x, y, styleFlags);
	}

	public static void drawTextAligned(Drawable id, int fontId, int x, int y, int styleFlags) {
		if (id != null) {
			Font.setFont(cacheObjects[fontId]);
			// Flag 2 centres vertically: y moves up by half of line height minus descent and the
			// flag is swapped for 16. With line height 14 and descent 2, y drops by 6.
			if ((styleFlags & 2) != 0) {
				y -= (Font.getLineHeight() - Font.getDescent()) >> 1;
				styleFlags = styleFlags ^ 2 | 16;
			}
			Font.drawText(id, x, y, styleFlags);
		}
	}

	// Ids below -2 address the composed-text slots; others are loaded into the next scratch cell.
	public static Drawable getTextSlot(int id) {
		// Ids -12 to -3 map to slots 0 to 9 and are returned as stored, without copying.
		if (id < -2) {
			return effectSlots[id - -12];
		}
		// A scratch cell is reused after ten more lookups, so callers that keep text longer copy
		// it, as layoutMenuText and drawCachedText do. Ids above 3 load from the string table; ids
		// from -2 to 3 copy a built-in string.
		Drawable result = cellObjects[bufferIndex];
		bufferIndex = (bufferIndex + 1) % 10;
		if (id > 3) {
			Font.loadString(id, result);
		} else {
			Font.copyString(Font.getBuiltinStrings(), id, result);
		}
		return result;
	}

	public static int textWidthById(int id, int fontId) {
		Font.setFont(cacheObjects[fontId]);
		return Font.getTextWidth(getTextSlot(id));
	}

	public static int textWidth(Drawable compiled, int fontId) {
		Font.setFont(cacheObjects[fontId]);
		return Font.getTextWidth(compiled);
	}

	public static void concatSlot(int slot, int id1, int id2) {
		// Converts the text id (-12 to -3) to its slot index, as getTextSlot does.
		slot -= -12;
		effectSlots[slot] = getTextSlot(id1).withArg(getTextSlot(id2));
	}

	public static void joinSlots(int a, int b, int id1, int id2) {
		// Template 377 is filled with the two texts; the result lands in slot 0, readable as id
		// -12.
		Drawable text1 = getTextSlot(377);
		buttonSlots[0] = getTextSlot(id1);
		buttonSlots[1] = getTextSlot(id2);
		effectSlots[0] = text1.withArgs(buttonSlots);
	}

	public static void setSlot(int slot, int templateId, Drawable leaf) {
		effectSlots[slot - -12] = getTextSlot(templateId).withArg(leaf);
	}

	public static void concatPair(int a, int templateId, Drawable left, Drawable right) {
		// Always uses template 170 and writes slot 2, readable as id -10.
		Drawable template = getTextSlot(170);
		buttonSlots[0] = left;
		buttonSlots[1] = right;
		effectSlots[2] = template.withArgs(buttonSlots);
	}

	public static void concatTriple(int unused, int templateId, Drawable first, Drawable second, Drawable third) {
		Drawable template = getTextSlot(templateId);
		effectSlots2[0] = first;
		effectSlots2[1] = second;
		effectSlots2[2] = third;
		// Result goes to slot 1, readable as id -11.
		effectSlots[1] = template.withArgs(effectSlots2);
	}

	public static void storeSlot(int slot, Drawable compiledText) {
		effectSlots[slot - -12] = compiledText;
	}

	// Takes the next of the 25 scratch strings and clears it.
	public static Drawable nextBuffer() {
		// The cursor moves before use and wraps at 25; the chosen string becomes the target of the
		// append methods.
		if (++bufferCursor >= 25) {
			bufferCursor = 0;
		}
		Drawable bufText = entityList[bufferCursor];
		currentString = bufText;
		bufText.setLength(0);
		return bufText;
	}

	public static void appendTextId(int id) {
		Drawable newText = getTextSlot(id);
		currentString.append(newText);
	}

	public static void appendString(Drawable addition) {
		currentString.append(addition);
	}

	public static void appendInt(int value) {
	        int length = currentString.length();

	        // Zero is handled separately because the digit loop only starts writing at the first
	        // non-zero digit.
	        if (value == 0) {
	            currentString.setLength(length + 1);
	            currentString.setCharAt(length, '0');
	            return;
	        }

	        if (value < 0) {
	            currentString.setLength(length + 1);
	            currentString.setCharAt(length++, '-');
	            value = -value;
	        }

	        boolean leadingZero = false;
	        // Divides from 10^9 downward; after the first non-zero digit every digit is written,
	        // so 1205 yields 1, 2, 0, 5.
	        for (int div = 1000000000; div > 0; div /= 10) {
	            int rem = value / div;
	            if (rem != 0 || leadingZero) {
	                leadingZero = true;
	                currentString.setLength(length + 1);
	                currentString.setCharAt(length++, (char)('0' + rem));
	            }
	            value -= rem * div;
	        }
	}

	public static void appendGroupedInt(int value) {
		// Digits go into a fresh scratch buffer so the separator text can be inserted, then both
		// the cursor and the caller's string are restored.
		int saveBufCursor = bufferCursor;
		Drawable saveString = currentString; // holds currentString ref

		Drawable newBuf = nextBuffer();
		int absVal = Math.abs(value);
		int length = currentString.length();

		if (absVal == 0) {
			currentString.setLength(length + 1);
			currentString.setCharAt(length, '0');
		} else {
			if (absVal < 0) {
				currentString.setLength(length + 1);
				currentString.setCharAt(length++, '-');
				absVal = -absVal;
			}
			boolean leadingZero = false;
			for (int div = 1000000000; div > 0; div /= 10) {
				int rem = absVal / div;
				if (rem != 0 || leadingZero) {
					leadingZero = true;
					currentString.setLength(length + 1);
					currentString.setCharAt(length++, (char)('0' + rem));
					// group separator after billions, millions and thousands
					if (div == 1000000000 || div == 1000000 || div == 1000) {
						currentString.append(getTextSlot(12));
						length = currentString.length();
					}
				}
				absVal -= rem * div;
			}
		}
		// Template 11 wraps the digits, and a leading "-" is added for negative input because the
		// digits were built from the absolute value.
		Drawable retBut = getTextSlot(11).withArg(newBuf);
		if (value < 0) {
			saveString.append(makeText("-"));
		}
		saveString.append(retBut);

		currentString = saveString;
		bufferCursor = saveBufCursor;
	}

	public static void appendTime(int seconds) {
		int lTime = seconds;
		// Writes mm:ss with two minute digits; 125 becomes 02:05.
		int minutes = lTime / 60;
		int secs = lTime % 60;
		int i = currentString.length();
		currentString.setLength(i + 5);
		currentString.setCharAt(i + 0, (char)('0' + minutes / 10));
		currentString.setCharAt(i + 1, (char)('0' + minutes % 10));
		currentString.setCharAt(i + 2, ':');
		currentString.setCharAt(i + 3, (char)('0' + secs / 10));
		currentString.setCharAt(i + 4, (char)('0' + secs % 10));
		return;
	}

	public static void initTextCache() {
		// Each layout array keeps its line count in element 0, so a fresh array reads as zero
		// lines. The 20 slots back drawCachedText.
		iconIds = new short[255];
		iconIds[0] = 0;
		tileRows = new short[20][10];
		for (int i = 0; i < 20; i++) {
			tileRows[i][0] = 0;
		}
		animFrames = new Drawable[20];
		ambientRow = new short[20];
		bufferShort = new short[20];
	}

	// Returns the line count after layout so callers can position the rows vertically.
	public static int layoutMenuText(int id, int numRows, int width) {
		// Font 1 is selected even when id is -1, in which case no lines are laid out.
		Font.setFont(cacheObjects[1]);
		if (id == -1) {
			return 0;
		}
		// Copied so later getTextSlot calls cannot overwrite the scratch cell this text lives in.
		activeButton = getTextSlot(id).copy();
		if (id == 71) {
			// Id 71 is filled with the application's version property.
			activeButton = activeButton.withText(SDKMIDlet.a("MIDlet-Version"));
		}
		if (textMode == 0) {
			if (TownController.isSpecialMode() && Game.gameState == 60) {
				if (id == 947) {
					Drawable[] daddArgs = new Drawable[2];
					daddArgs[0] = Game.profile.getPrimaryText();
					daddArgs[1] = Game.profile.getSecondaryText();
					activeButton = activeButton.withArgs(daddArgs);
				} else if (id == 948) {
					activeButton = activeButton.withArg(Game.profile.getPrimaryText());
				} else if (id == 949) {
					activeButton = activeButton.withArg(Game.profile.getSecondaryText());
				}
			}
			if (TownController.isTypeMode()) {
				// With no current callback, type 8 is assumed. Types 8, 9, 11 and 12 pick label
				// texts 943, 944, 942 and 945; any other type leaves the template unfilled.
				int cls = (currentCallback != null) ? currentCallback.getType() : 8;
				if (id == 808 || id == 809) {
					Drawable[] daddArgs = new Drawable[2];
					// Ids 808 and 809 take two arguments: the type label and damageTotal as a
					// number.
					daddArgs[1] = numberToText(damageTotal);
					switch (cls) {
						case 8:
							daddArgs[0] = getTextSlot(943);
							activeButton = activeButton.withArgs(daddArgs);
							break;
						case 9:
							daddArgs[0] = getTextSlot(944);
							activeButton = activeButton.withArgs(daddArgs);
							break;
						case 11:
							daddArgs[0] = getTextSlot(942);
							activeButton = activeButton.withArgs(daddArgs);
							break;
						case 12:
							daddArgs[0] = getTextSlot(945);
							activeButton = activeButton.withArgs(daddArgs);
							break;
						default:
							break;
					}
				} else if (id == 813 || id == 814 || id == 815 || id == 816 || id == 817 || id == 818) {
					switch (cls) {
						case 8:
							activeButton = activeButton.withArg(getTextSlot(943));
							break;
						case 9:
							activeButton = activeButton.withArg(getTextSlot(944));
							break;
						case 11:
							activeButton = activeButton.withArg(getTextSlot(942));
							break;
						case 12:
							activeButton = activeButton.withArg(getTextSlot(945));
							break;
						default:
							break;
					}
				}
			}
		}
		iconIds = layoutLines(activeButton, iconIds, width);
		return iconIds[0];
	}

	private static void drawSelectedText(int unused, int x, int y) {
		// Shifts y up by half the block height so the laid-out lines centre on y.
		int biy = y - ((Font.getLineHeight() * iconIds[0]) >> 1);
		Font.setFont(cacheObjects[1]);
		drawLines(activeButton, iconIds, 1, iconIds[0], x, biy, 17);
	}

	// Re-lays out the slot's text only when its id or width changed.
	public static void drawCachedText(int slot, int id, int fontId, int width, int x, int y, int flags) {
		// The text is laid out again only when the id or width differs from the slot's key. Id -1
		// updates the key without replacing the stored text.
		if (id != ambientRow[slot] || width != bufferShort[slot]) {
			Font.setFont(cacheObjects[fontId]);
			ambientRow[slot] = (short)id;
			bufferShort[slot] = (short)width;
			if (id != -1) {
				animFrames[slot] = getTextSlot(id).copy();
				tileRows[slot] = layoutLines(animFrames[slot], tileRows[slot], width);
			}
			ambientRow[slot] = (short)id;
			bufferShort[slot] = (short)width;
		}
		if ((flags & 2) > 0) {
			// Flag 2 centres the whole block: y moves up by half of line height times the line
			// count, then the flag is swapped for 16.
			y -= (Font.getLineHeight() * tileRows[slot][0]) >> 1;
			flags = (flags ^ 2) | 16;
		}
		Font.setFont(cacheObjects[fontId]);
		drawLines(animFrames[slot], tileRows[slot], 1, tileRows[slot][0], x, y, flags);
	}

	public static void drawCachedTextAt(int id, int fontId, int uk, int sx, int sy) {
		// The third argument is the left x, the fourth the y and the fifth the available width.
		drawFittedText(getTextSlot(id), fontId, uk, sx, sy, 17);
	}

	// Centres the text if it fits; otherwise clips it and draws text 7 at the right edge.
	private static void drawFittedText(Drawable std, int fontId, int dx, int dy, int maxw, int startx) {
		// If the text fits, it is centred in the width. Otherwise the clip is narrowed by text 7's
		// width, the text is drawn from the left edge, the clip is restored, and text 7 is drawn
		// against the right edge. With maxw 100 and text 7 width 12, the text is clipped to 88.
		if (textWidth(std, fontId) <= maxw) {
			drawTextAligned(std, fontId, dx + (maxw >> 1), dy, 17);
			return;
		}
		int ux = painter.getClipX();
		int uy = painter.getClipY();
		int uw = painter.getClipWidth();
		int uk = painter.getClipHeight();
		setClip(dx, uy, maxw - textWidthById(7, fontId), uk);
		drawTextAligned(std, fontId, dx, dy, 20);
		setClip(ux, uy, uw, uk);
		drawTextById(7, fontId, dx + maxw, dy, 24);
	}

	public static void clearCache() {
		for (int i = 0; i < 2; i++) {
			lastIds[i] = -1;
			labels[i] = null;
		}
	}

	private static void setCache(int slot, int fontId, Drawable std) {
		// Only slots 0 and 1 exist. The timer and offset restart at 0, and the full width is
		// stored as the scroll distance.
		if (slot < 2) {
			anchorY[slot] = 0;
			lastIds[slot] = -1;
			labels[slot] = std;
			if (std != null) {
				anchorX[slot] = textWidth(std, fontId);
				anchorWidth[slot] = 0;
			}
		}
	}

	// Scrolls each label after a 1500 ms pause and wraps once it has passed by.
	public static void updateScroll(int dt) {
		// anchorY accumulates ms; after 1500 the offset is elapsed × 20 / 1024, about 19.5 px per
		// second. Once the offset reaches width + 20, the offset and timer are both rewound by one
		// period. For width 80 and 5200 ms past the pause, the offset 101 becomes 1 and the timer
		// drops from 6700 to 1580.
		for (int i2 = 0; i2 < 2; i2++) {
			if (lastIds[i2] != -1 || labels[i2] != null) {
				anchorY[i2] += dt;
				if (anchorY[i2] > 1500) {
					long longDelta = anchorY[i2] - 1500;
					anchorWidth[i2] = (int)((longDelta * 20L) >> 10);
					int limit = anchorX[i2] + 20;
					if (anchorWidth[i2] >= limit) {
						anchorWidth[i2] -= limit;
						anchorY[i2] -= (limit << 10) / 20;
					}
				}
			}
		}
	}
}
