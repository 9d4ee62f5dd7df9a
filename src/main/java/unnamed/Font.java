/*
 * Static text engine: createFont parses a glyph table, and setFont picks the font that every
 * measuring and drawing call uses, so it must come first. layoutText splits a Drawable into line
 * ranges that drawTextLines passes to drawRange. drawRange places glyphs from the sheet on
 * GameGraphics.graphics. readHeader sets the number of string sets and the builtin strings before
 * load reads and caches a langN table per set. Records are kept one per RecordStore named "r" plus
 * the key.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Text engine: bitmap fonts (fntN.png + fntN.rff), string tables (hdr + langN), records. */
public class Font {
	// a font: glyph sheet, line metrics, sorted char codes and per-glyph x, y, w, h, dy, advance
	private Image sheet;
	private int lineHeight, descent, advance;
	/**
	 * Sorted ascending, since glyph finds codes by binary search; the other arrays are indexed in
	 * parallel.
	 */
	private char[] codes;
	private short[] gx, gy;
	private byte[] gw, gh, gdy, gadv;

	private static Font font;
	private static int setCount, textSet, style;
	/**
	 * Builtin string ids -2..3 are stored at index id + 2.
	 */
	private static String[] builtins = new String[6];
	/**
	 * Per-set string tables, null until table first loads them.
	 */
	private static char[][][] tables = new char[1][][];

	public static void setFont(Object f) {
		font = (Font) f;
	}

	/**
	 * Format: unsigned bytes lineHeight, descent, advance, an unsigned short count, then per glyph
	 * a char code, shorts x and y, and bytes w, h, dy and advance. On a read error the font keeps
	 * no glyphs, falling back to height 10 and advance 4 if nothing was read.
	 */
	public static Object createFont(Image glyphs, byte[] rff) {
		Font f = new Font();
		f.sheet = glyphs;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
			f.lineHeight = in.readUnsignedByte();
			f.descent = in.readUnsignedByte();
			f.advance = in.readUnsignedByte();
			int n = in.readUnsignedShort();
			f.codes = new char[n];
			f.gx = new short[n];
			f.gy = new short[n];
			f.gw = new byte[n];
			f.gh = new byte[n];
			f.gdy = new byte[n];
			f.gadv = new byte[n];
			for (int i = 0; i < n; i++) {
				f.codes[i] = in.readChar();
				f.gx[i] = in.readShort();
				f.gy[i] = in.readShort();
				f.gw[i] = in.readByte();
				f.gh[i] = in.readByte();
				f.gdy[i] = in.readByte();
				f.gadv[i] = in.readByte();
			}
		} catch (Exception e) {
			if (f.lineHeight == 0) {
				f.lineHeight = 10;
				f.advance = 4;
			}
			f.codes = new char[0];
		}
		return f;
	}

	public static int getLineHeight() {
		return font.lineHeight;
	}

	public static int getDescent() {
		return font.descent;
	}

	public static int getGlyphAdvance() {
		return font.advance;
	}

	private static int glyph(char c) {
		char[] k = font.codes;
		int lo = 0, hi = k.length - 1;
		while (lo <= hi) {
			int m = (lo + hi) >> 1;
			if (k[m] == c) {
				return m;
			}
			if (k[m] < c) {
				lo = m + 1;
			} else {
				hi = m - 1;
			}
		}
		// A missing character is drawn as '?'; '|' or a missing '?' gives -1, which ends the
		// recursion.
		return c == '|' || c == '?' ? -1 : glyph('?');
	}

	private static int charWidth(char c) {
		if (c == '|') {
			return 0;
		}
		int g = glyph(c);
		// Unknown glyphs use the font advance; masking with 255 reads advances of 128..255 as
		// positive.
		return g < 0 ? font.advance : font.gadv[g] & 255;
	}

	public static int measureRange(Drawable text, int start, int count) {
		int w = 0;
		for (int i = start; i < start + count && i < text.count; i++) {
			w += charWidth(text.chars[i]);
		}
		return w;
	}

	public static int getTextWidth(Drawable text) {
		return measureRange(text, 0, text.count);
	}

	/**
	 * Result: r[0] is the line count, and line l (from 1) spans r[2l-1] to r[2l], end exclusive.
	 * With each character 4 wide and maxWidth 12, "ab cd" gives {2, 0, 2, 3, 5}.
	 */
	public static short[] layoutText(Drawable text, short[] reuse, int maxWidth, short breakChar) {
		short[] r = reuse;
		int lines = 0, i = 0, n = text.count;
		char[] c = text.chars;
		while (i < n) {
			int start = i, end = n, next = n, w = 0, space = -1;
			boolean wrap = false;
			for (int j = i; j < n; j++) {
				char ch = c[j];
				if (ch == breakChar || ch == '\n') {
					end = j;
					next = j + 1;
					break;
				}
				int cw = charWidth(ch);
				// A line breaks only before a non-space character with at least one character
				// already on it: at the last space after the line start, else in the middle of the
				// word.
				if (w + cw > maxWidth && j > start && ch != ' ') {
					end = next = space > start ? space : j;
					wrap = true;
					break;
				}
				if (ch == ' ') {
					space = j;
				}
				w += cw;
			}
			while (end > start && c[end - 1] == ' ') {
				end--;
			}
			// Index 2 + 2 * lines must fit; the array grows to 8 + 4 * lines, keeping the old
			// entries.
			if (r == null || r.length < 3 + 2 * lines) {
				short[] g = new short[8 + 4 * lines];
				if (r != null) {
					System.arraycopy(r, 0, g, 0, r.length);
				}
				r = g;
			}
			r[1 + 2 * lines] = (short) start;
			r[2 + 2 * lines] = (short) end;
			lines++;
			i = next;
			// Spaces at a wrap are skipped, while leading spaces after an explicit break are kept.
			while (wrap && i < n && c[i] == ' ') {
				i++;
			}
		}
		if (r == null) {
			r = new short[3];
		}
		r[0] = (short) lines;
		return r;
	}

	/**
	 * first is 1-based; lines outside 1..lines[0] are not drawn but still take their row.
	 */
	public static void drawTextLines(Drawable text, short[] lines, int first, int count, int x, int y, int anchor) {
		for (int k = 0; k < count; k++) {
			int l = first + k;
			if (l >= 1 && l <= lines[0]) {
				drawRange(text, lines[2 * l - 1], lines[2 * l] - lines[2 * l - 1], x, y + k * font.lineHeight, anchor);
			}
		}
	}

	public static void drawText(Drawable text, int x, int y, int anchor) {
		drawRange(text, 0, text.count, x, y, anchor);
	}

	private static void drawRange(Drawable text, int start, int count, int x, int y, int anchor) {
		Graphics g = GameGraphics.graphics;
		Font f = font;
		if (g == null || text == null) {
			return;
		}
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			int w = measureRange(text, start, count);
			x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.lineHeight;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= f.lineHeight - f.descent;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.lineHeight >> 1;
		}
		int cy = g.getClipY();
		// The line is skipped if it lies wholly outside the vertical clip or the font has no
		// sheet.
		if (y >= cy + g.getClipHeight() || y + f.lineHeight <= cy || f.sheet == null) {
			return;
		}
		int right = g.getClipX() + g.getClipWidth();
		for (int i = start; i < start + count && i < text.count && x < right; i++) {
			char c = text.chars[i];
			// Spaces only advance; glyphs of zero width are not drawn.
			int k = c == ' ' ? -1 : glyph(c);
			if (k >= 0 && f.gw[k] != 0) {
				g.drawRegion(f.sheet, f.gx[k], f.gy[k], f.gw[k], f.gh[k], 0, x, y + f.gdy[k], Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c);
		}
	}

	/**
	 * Format: a byte for the set count, a byte n, then n UTF strings; on an error the values read
	 * so far stay.
	 */
	public static int readHeader(byte[] hdr) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
			setCount = in.readUnsignedByte();
			int n = in.readUnsignedByte();
			builtins = new String[n];
			for (int i = 0; i < n; i++) {
				builtins[i] = in.readUTF();
			}
		} catch (Exception e) {
		}
		// At least one slot, so set 0 can load even without a header.
		tables = new char[setCount < 1 ? 1 : setCount][][];
		return setCount;
	}

	public static int validateTextSet(int set) {
		return set >= 0 && set < setCount ? set : -1;
	}

	public static void setTextSet(int set) {
		textSet = set;
	}

	public static void setStyle(int s) {
		style = s;
	}

	/**
	 * Out-of-range sets fall back to 0; the table (an unsigned short count, then per string an
	 * unsigned short length and its chars) is cached even when reading failed, so it is not read
	 * again.
	 */
	private static char[][] table(int set) {
		if (set < 0 || set >= tables.length) {
			set = 0;
		}
		if (tables[set] == null) {
			char[][] t = new char[0][];
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameGraphics.loadResource("lang" + set)));
				t = new char[in.readUnsignedShort()][];
				for (int i = 0; i < t.length; i++) {
					t[i] = new char[in.readUnsignedShort()];
					for (int j = 0; j < t[i].length; j++) {
						t[i][j] = in.readChar();
					}
				}
			} catch (Exception e) {
			}
			tables[set] = t;
		}
		return tables[set];
	}

	public static Drawable load(int set, int id, Drawable reuse) {
		Drawable r = reuse != null ? reuse : new Drawable();
		r.setLength(0);
		// Ids -2, -1, 1, 2 and 3 come from the builtins; other non-negative ids come from the
		// set's table, and unknown ids give empty text.
		if (id >= -2 && id <= 3 && id != 0) {
			copyString(builtins, id, r);
			return r;
		}
		char[][] t = table(set);
		if (id >= 0 && id < t.length) {
			r.append(t[id], 0, t[id].length);
		}
		return r;
	}

	public static Drawable loadString(int id, Drawable reuse) {
		return load(textSet, id, reuse);
	}

	public static Object getBuiltinStrings() {
		return builtins;
	}

	public static void copyString(Object table, int id, Drawable out) {
		String[] b = (String[]) table;
		out.setLength(0);
		if (id + 2 >= 0 && id + 2 < b.length && b[id + 2] != null) {
			out.append(new Drawable(b[id + 2]));
		}
	}

	public static void prepare(int mode) {
	}

	public static void release() {
	}

	public static Image createImage(byte[] data, int off, int len) {
		try {
			return Image.createImage(data, off, len);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Each key has its own store, and record 1 is overwritten when present; errors are ignored.
	 */
	public static void storeRecord(int key, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("r" + key, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when the store or record is missing or reading fails.
	 */
	public static byte[] loadRecord(int key) {
		try {
			RecordStore rs = RecordStore.openRecordStore("r" + key, false);
			byte[] d = rs.getRecord(1);
			rs.closeRecordStore();
			return d;
		} catch (Exception e) {
			return null;
		}
	}
}
