/*
 * Resolves named resources to byte data, tracks key input for a frame loop, and forwards drawing
 * calls to the current drawing target. loadHeader must run before any lookup: it builds the CRC
 * table and reads an index from head.bfc that maps a 16-bit key to an archive number, byte offset
 * and length. A name is hashed with crcOf, and seekEntry positions the one shared dataStream at
 * that entry. readInto and the typed readers then consume it, while currentSlot mirrors the stream
 * position so a later seek in the same archive can skip forward instead of reopening. Key events
 * set bits in pending masks that waitFrame folds into per-frame held state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * GameGraphics - Implements canvas and user interface tasks.
 */
public final class GameGraphics {

private static byte[] buffer;

private static short bitMask = 0;

private static short[][] cellTiles;

private static short[][] cellFlags;

public static int selectedIndex;

private static int cacheLimit;
private static int bottomIconId;

private static Animation activeLayer;

private static int elapsedMillis;

private static int[] keyBitMasks;

private static byte[] glyphAdvance;

private static Drawable[] effectSlots = new Drawable[10];
private static Drawable[] effectSlots2 = new Drawable[3];

private static short[][] tileRows;

private static Drawable[] labels = new Drawable[2];
private static int[] anchorX = new int[2];
private static int[] anchorWidth = new int[2];

public static Animation cursorSprite;
private static short[] activeMenu;
private static short[] aiState;

private static int[] centerSprites = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
        30 };
public static Drawable cursorBuffer;

private static MenuController currentTask = null;
private static boolean inputActive = false;

public static short[] cursorTable;

private static int frameDelay;

public static boolean debugMode;
public static boolean canvasReady;
public static Canvas canvas;

private static DataInputStream dataStream;

/**
 * Length in bytes of the entry last located by seekEntry; loadEntry sizes its buffer from it.
 */
private static int entrySize;
/**
 * Byte offset of dataStream within the open archive, advanced by every read so seekEntry can
 * compute a forward skip.
 */
private static int currentSlot;
/**
 * Archive number of the open stream; -1 after loadHeader and after a close.
 */
private static int openEntry;
/**
 * The next five arrays are parallel, one slot per index entry: key, an extra byte, offset
 * (decodeTable), archive number (decodeBuf) and length (decodeOffsets).
 */
private static short[] entryKeys;
private static byte[] compressedBuf;
private static int[] decodeTable;
private static byte[] decodeBuf;
private static int[] decodeOffsets;
private static int decodeBits;

// Polynomial used to build crcTable2
private static int crcPolynomial;
private static int[] crcTable2;

// Key groups held in the current frame
private static int decodeFlag;
// Key groups held in the previous frame
private static int decodeCount;
// Key groups pressed since the last frame
public static int decodeMode;
// Key groups released since the last frame
private static int decodeState;

// Lookup for game controller key values
private static int[][] bitFlagPairs;

public static Bounds defaultScene;
public static Bounds clipRegion;

public static void playForwarded(int sound) {
    if (!canvasReady) {
        return;
    }

    SoundManager.instance.play(sound);
}


/**
 * Must run before crcOf, which reads crcTable2.
 */
public static void loadHeader() {
    openEntry = -1;
    currentSlot = 0;

    for (int c = 0; c < 256; c++) {
        int crc = 0;
        int high = c << 8;

        // Processes the byte most significant bit first, masking to 16 bits each step; for c = 0
        // nothing is ever XORed in, so entry 0 is 0.
        for (int bit = 0; bit < 8; bit++) {
            crc = ((crc ^ high) & 0x8000) != 0 ? crc << 1 ^ crcPolynomial : crc << 1;
            high <<= 1;
            crc &= 0xffff;
        }

        crcTable2[c] = crc;
    }

    try {
        // The index is an unsigned short count followed by 11 bytes per entry; any read failure is
        // swallowed, leaving whatever was read so far.
        dataStream = new DataInputStream("/head.bfc".getClass().getResourceAsStream("/head.bfc"));
        decodeBits = dataStream.readUnsignedShort();

        entryKeys = new short[decodeBits];
        compressedBuf = new byte[decodeBits];
        decodeTable = new int[decodeBits];
        decodeBuf = new byte[decodeBits];
        decodeOffsets = new int[decodeBits];

        for (int i = 0; i < decodeBits; i++) {
            entryKeys[i] = (short)dataStream.readUnsignedShort();
            compressedBuf[i] = dataStream.readByte();
            // Three big-endian bytes form a 24-bit value, e.g. 0x01 0x02 0x03 gives 66051.
            decodeTable[i] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
            decodeBuf[i] = (byte)dataStream.readUnsignedByte();
            decodeOffsets[i] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
            // Only a side effect; seekEntry overwrites entrySize before any read uses it.
            entrySize = decodeOffsets[i];
        }
    } catch (Exception e) {
    }
}

/**
 * Starts from 0xFFFF and feeds each char as two bytes, high then low, through crcTable2; the
 * result is narrowed to short so it compares equal to the keys stored in entryKeys.
 */
private static short crcOf(String key) {
    int crc = 65535;

    for (int i = 0; i < key.length(); ++i) {
        char c = key.charAt(i);
        // The byte casts followed by & 0xff keep every table index within 0..255.
        byte tmp = (byte)(crc >> 8);

        tmp = (byte)(tmp ^ (byte)(c >> 8));

        int mid = (crc << 8 ^ crcTable2[tmp & 0xff]) & 0xffff;
        short low = (byte)(mid >> 8);

        low = (byte)(low ^ (byte)c);

        crc = (mid << 8 ^ crcTable2[low & 0xff]) & 0xffff;
    }

    return (short)crc;
}

// Reads up to 2048 bytes; a shorter stream yields a shorter array.
private static byte[] readChunk(String name) {
    // openResource tries the archive index first, then a plain classpath file.
    if (!(openResource(name))) {
        return null;
    }

    byte[] tmp = new byte[2048];
    int count = 0;

    try {
        // Reading stops at an exception, normally end of stream: a 300-byte stream fails at count
        // 300 and yields a 300-byte copy, while longer streams return only their first 2048 bytes.
        for (count = 0; count < 2048; ++count) {
            tmp[count] = dataStream.readByte();
        }
    } catch (Exception e) {
        byte[] c = new byte[count];

        for (int i = 0; i < count; ++i) {
            c[i] = tmp[i];
        }

        return c;
    }

    return tmp;
}

/**
 * Tries the indexed archives first and falls back to readChunk for names not in the index.
 */
private static byte[] loadResource(String key) {
    short crc = crcOf(key);
    byte[] data = loadEntry(crc);

    if (data == null) {
        return readChunk(key);
    }

    return data;
}

/**
 * Returns null only when the key is absent from the index.
 */
private static byte[] loadEntry(short key) {
    if (!(seekEntry(key))) {
        return null;
    }

    byte[] tmp = new byte[entrySize];

    readInto(tmp, 0, entrySize);
    return tmp;
}

public static byte[] loadBytes(String key) {
    return loadEntry(crcOf(key));
}

private static boolean openResource(String key) {
    if (seekEntry(crcOf(key))) {
        return true;
    }

    try {
        // Looked up as "/" + key on the classpath; a null stream means no such file.
        InputStream is = key.getClass().getResourceAsStream("/" + key);

        if (is == null) {
            return false;
        }

        dataStream = new DataInputStream(is);

        return true;
    } catch (Exception e) {
    }

    return false;
}

private static boolean seekEntry(short key) {
    int i;
    int index = -1;

    // Linear search, so with duplicate keys the first entry wins.
    for (i = 0; i < decodeBits; ++i) {
        if (entryKeys[i] == key) {
            index = i;
            break;
        }
    }

    i = index;

    if (index == -1) {
        return false;
    }

    entrySize = decodeOffsets[i];

    // The open stream is reused only when it is the same archive and the target lies at or after
    // the current position. For example, at slot 100 of archive 3, an entry at offset 250 skips
    // 150 bytes; an entry at offset 50 forces a reopen, since the stream cannot move back.
    if ((openEntry == decodeBuf[i]) && (currentSlot <= decodeTable[i])) {
        int skip = decodeTable[i] - currentSlot;

        currentSlot += skip;

        try {
            while (skip > 0) {
                // skip may skip fewer bytes than asked, so it repeats until the gap is consumed.
                skip = (int)(skip - dataStream.skip(skip));
            }
        } catch (Exception e) {
        }

        return true;
    }

    try {
        if (dataStream != null) {
            try {
                dataStream.close();
                openEntry = -1;
            } catch (Exception e) {
            }

            dataStream = null;
        }

        dataStream = new DataInputStream(canvas.getClass().getResourceAsStream("/" + decodeBuf[i] + ".bfc"));
        dataStream.skip(decodeTable[i]);

        openEntry = decodeBuf[i];
        currentSlot = decodeTable[i];
        return true;
    } catch (Exception e) {
    }

    return false;
}

private static byte[] readInto(byte[] into, int offset, int length) {
    // currentSlot advances by the requested length before reading; the loop repeats because read
    // may return fewer bytes than asked.
    currentSlot += length;

    try {
        while (length > 0) {
            int r = dataStream.read(into, offset, length);
            length -= r;
            offset += r;
        }

        return into;
    } catch (Exception e) {
    }
    return null;
}

public static short readShortValue() {
    // Each typed reader advances currentSlot by its width and returns -1 on failure; only
    // readUnsignedByteValue cannot also return -1 as data.
    currentSlot += 2;

    try {
        return dataStream.readShort();
    } catch (Exception e) {
    }

    return -1;
}

public static int readUnsignedByteValue() {
    currentSlot++;

    try {
        return dataStream.readUnsignedByte();
    } catch (Exception e) {
    }
    return -1;
}

public static byte readByteValue() {
    currentSlot++;

    try {
        return dataStream.readByte();
    } catch (Exception e) {
    }

    return -1;
}

public static int readIntValue() {
    currentSlot += 4;

    try {
        return dataStream.readInt();
    } catch (Exception e) {
    }

    return -1;
}

public static void storeResource(byte[] data, String name) {
    // The record id is the absolute value of the short hash, widened to int, so it lies in
    // 0..32768; names hashing to h and -h share a record.
    Font.storeRecord(Math.abs(crcOf(name)), data);
}


public static byte[] loadRaw(String name) {
    return Font.loadRecord(Math.abs(crcOf(name)));
}

//Process all key presses; apply game delay.
private static void waitFrame() {
    try {
        Thread.sleep(5L);
    } catch (Exception e) { }

    decodeCount = decodeFlag;
    decodeFlag = decodeMode;
    decodeMode &= ~decodeState;
    decodeState = 0;
}

/**
 * Maps a key code to the bit of the first group listing it; unlisted codes all share bit 20
 * (1048576).
 */
private static int keyGroupMask(int keyCode) {
    for (int group = 0; group < bitFlagPairs.length; ++group) {
        for (int k = 0; k < bitFlagPairs[group].length; ++k) {
            if (keyCode == bitFlagPairs[group][k]) {
                return (1 << group);
            }
        }
    }

    return (1048576);
}

//Set game controller KeyValue temporarily depressed.
public static void pressKey(int code) {
    // The key goes to currentTask only in frame-delay state 2 outside debug mode; a result of 1
    // refreshes inputActive.
    if (frameDelay == 2 && !debugMode) {
        if (currentTask.handleKey(code) == 1) {
            inputActive = currentTask.isActive();
        }
    }

    decodeMode |= keyGroupMask(code);
}

public static void releaseKey(int key) {
    decodeState |= keyGroupMask(key);
}

/**
 * Takes a group bit mask, not an index; it tests only the current frame.
 */
private static boolean isHeld(int idx) {
    if ((decodeFlag & idx) > 0) {
        return true;
    }

    return false;
}

/**
 * True for exactly one frame: held now but not in the previous frame.
 */
public static boolean isPressed(int idx) {
    if ((decodeFlag & idx) > 0 && (decodeCount & idx) == 0) {
        return true;
    }

    return false;
}

private static boolean isReleased(int idx) {
    if ((decodeCount & idx) > 0 && (decodeFlag & idx) == 0) {
        return true;
    }

    return false;
}

public static void resetKeys() {
    // Clears all four masks so no stale press or release edge survives.
    decodeFlag = decodeCount = decodeMode = decodeState = 0;
}

/* System drawing operations begin here */

public static void setScene(TileSet img) {

    // Null restores defaultScene; otherwise drawing targets the TileSet's own graphics after
    // prepare and refresh.
    if (img == null) {
        clipRegion = defaultScene;
        return;
    }

    clipRegion = img.getGraphics();
    img.prepare();
    img.refresh();
}

public static void showFrame(int frameId) {
    clipRegion.showFrame(frameId);
}

public static void drawRegion(int srcX, int srcY, int w, int h) {
    clipRegion.drawRegion(srcX, srcY, w, h);
}

public static void fillRegion(int destX, int destY, int w, int h) {
    clipRegion.fillRegion(destX, destY, w, h);
}

public static void drawSprite(TileSet _canvas, int destX, int destY) {
    clipRegion.drawSprite(_canvas, destX, destY, 0);
}

public static void drawOutline(int destX, int destY, int w, int h) {
    clipRegion.drawOutline(destX, destY, w, h);
}

public static int getFrameWidth() {
    return clipRegion.getFrameWidth();
}

public static int getFrameHeight() {
    return clipRegion.getFrameHeight();
}

public static int getOriginX() {
    return clipRegion.getOriginX();
}

public static int getOriginY() {
    return clipRegion.getOriginY();
}

private static void drawTile(TileSet _image, int _cellWidth, int _startOfTileRegion, int canvasTop, int pixelX, int pixelY, int _scale) {
    clipRegion.drawTile(_image, _cellWidth, _startOfTileRegion, canvasTop, pixelX, pixelY, _scale, 20);
}

/**
 * Only the image name is looked up in the index; returns null when it is absent, and otherwise
 * pauses 10 ms after decoding.
 */
private static TileSet loadImage(String imgName, String alphaName) {
    short image = crcOf(imgName);
    crcOf(alphaName);

    byte[] buf = loadEntry(image);

    if (buf == null) {
        return null;
    }

    TileSet result = Font.createImage(buf, 0, buf.length);

    try {
        Thread.sleep(10L);
    } catch (Exception e) { }

    return result;
}
}
