/*
 * Growable text in which count marks the used prefix of chars. setLength pads new room with
 * spaces, and every append goes through it. withArgs builds a new text, replacing each "%digit"
 * with that argument, or with nothing when the argument is missing.
 */
package unnamed;

/** Mutable text (char[] + length); templates fill "%0".."%9" slots with argument texts. */
public class Drawable {
	char[] chars;
	int count;

	public Drawable() {
		this(16);
	}

	public Drawable(int capacity) {
		chars = new char[capacity < 1 ? 1 : capacity];
	}

	public Drawable(String s) {
		this(s.length() + 8);
		s.getChars(0, count = s.length(), chars, 0);
	}

	public int length() {
		return count;
	}

	public void setLength(int n) {
		if (n > chars.length) {
			// Grows to n + 16 so that a run of appends does not reallocate each time; only the
			// first count chars are copied.
			char[] c = new char[n + 16];
			System.arraycopy(chars, 0, c, 0, count);
			chars = c;
		}
		for (int i = count; i < n; i++) {
			chars[i] = ' ';
		}
		count = n;
	}

	public char charAt(int i) {
		return chars[i];
	}

	public void setCharAt(int i, char c) {
		chars[i] = c;
	}

	public Drawable append(Drawable t) {
		if (t != null) {
			int n = count, m = t.count;
			setLength(n + m);
			System.arraycopy(t.chars, 0, chars, n, m);
		}
		return this;
	}

	void append(char[] c, int off, int len) {
		int n = count;
		setLength(n + len);
		System.arraycopy(c, off, chars, n, len);
	}

	public Drawable copy() {
		return new Drawable(count).append(this);
	}

	public Drawable withArg(Drawable a) {
		return withArgs(new Drawable[] {a});
	}

	public Drawable withText(String s) {
		return withArg(new Drawable(s));
	}

	/**
	 * Leaves this text unchanged; "a%1b" with arguments {x, y} gives "ayb", and a '%' not followed
	 * by a digit is copied as is.
	 */
	public Drawable withArgs(Drawable[] a) {
		Drawable r = new Drawable(count + 16);
		for (int i = 0; i < count; i++) {
			char c = chars[i];
			int k = i + 1 < count ? chars[i + 1] - '0' : -1;
			if (c == '%' && k >= 0 && k <= 9) {
				if (a != null && k < a.length) {
					r.append(a[k]);
				}
				i++;
			} else {
				r.append(chars, i, 1);
			}
		}
		return r;
	}

	public String toString() {
		return new String(chars, 0, count);
	}
}
