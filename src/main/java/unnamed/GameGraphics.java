/*
 * Holds shared static state and lookup tables, and loads binary data in small batches so that
 * loading can be spread over many calls. loadSpriteTable and loadLayoutData are step-by-step
 * loaders: each call reads one batch and returns true only when every row is in, so callers keep
 * calling until true. Each call's reads continue exactly where the previous call stopped, so
 * nothing else should read the same input between calls. loadLayoutData reads its data twice,
 * first to size each row and then to fill it; cellTiles records where each entry starts inside its
 * cellFlags row, and getSegmentEnd uses that to find where an entry ends. Images are cached per
 * slot in banks through ensureCachedEntry and clearCachedEntry, and loadColorPalette fills buffer
 * with the RGB triplets that applyPaletteColor reads.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameGraphics {
   /**
    * Palette bytes set by loadColorPalette; applyPaletteColor reads three bytes per entry from
    * here and does nothing while it is still null.
    */
   private static byte[] buffer;
   /**
    * Five parallel columns of 760 records filled by loadSpriteTable: column 0 holds one unsigned
    * byte per record and columns 1 to 4 hold one short each, so record i is spread across
    * frameCommandsAlt[0..4][i].
    */
   private static short[][] frameCommandsAlt;
   private static int activeBank;
   /**
    * Image cache: the first index is the slot (0 to 2), the second is the position of an image id
    * in ImageTable.imageIds, so both arrays must keep 47 entries in the same order.
    */
   private static Bitmap[][] banks = new Bitmap[3][47];
   /**
    * Used as the stage flag of loadSpriteTable: 0 means the columns are not allocated yet; it
    * becomes 1 after the first call and is never reset here, so the table loads only once.
    */
   private static short cursorX = 0;
   /**
    * Index of the next record loadSpriteTable will read; it only grows and stops at 760.
    */
   private static int frameCounter = 0;
   /**
    * Last record index of the current loadSpriteTable batch; it grows by 23 per call and is
    * clamped to 759.
    */
   private static int idleCounter = 0;
   /**
    * Stage of loadLayoutData: 0 allocates, 1 runs the sizing pass, 2 restarts the input, 3 runs
    * the filling pass; once 3 is reached it stays there.
    */
   private static short bitMask = 0;
   /**
    * Next row loadLayoutData will process, in either pass.
    */
   private static int scrollX = 0;
   /**
    * Last row of the current loadLayoutData batch, advanced by 10 per call and clamped to 344.
    */
   private static int scrollY = 0;
   /**
    * One row per layout record (345 rows); entry i holds the short read at the start of that entry
    * in the filling pass.
    */
   private static short[][] frameData;
   /**
    * Per row, entry i holds the offset in the matching cellFlags row where that entry's groups
    * begin.
    */
   private static short[][] cellTiles;
   /**
    * Per row, a flat run of groups: each group starts with its kind code followed by that kind's
    * fields, using buttonOrder[kind] slots in total.
    */
   private static short[][] cellFlags;
   /**
    * For each group kind, the number of single bytes the sizing pass skips; it must match what the
    * filling pass reads for that kind, or every later read in the row falls out of step.
    */
   private static int[] shapeCounts = new int[]{6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
   /**
    * For each group kind, the number of cellFlags slots the group takes: one for the kind code
    * plus one per stored field (kind 0 stores three shorts, so 4 slots).
    */
   private static int[] buttonOrder = new int[]{4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
   public static Entity activeScreen;
   public static int cursorX2;
   public static int cursorX3;
   public static int targetX;
   public static int targetY;
   private static boolean paused;
   private static int idleTicks2;
   public static Meter currentMenu;
   private static int cooldown;
   private static int exitCode;
   private static int fadeLevel;
   public static int selectedIndex;
   public static boolean pauseFlag;
   public static boolean musicEnabled;
   public static boolean flagTwo;
   public static boolean downHeld;
   public static boolean dirty;
   public static boolean ready;
   public static int goldCount;
   private static int frameCount;
   private static int cacheLimit;
   private static int bottomIconId;
   public static int lastKey;
   private static int columnCount;
   public static Entity menuScreen;
   private static int cameraX;
   private static Meter activeDialog;
   private static TextLabel descriptionImage = new TextLabel();
   private static TextLabel backBuffer = new TextLabel();
   private static short[] labelOffsets;
   private static int animX;
   private static int animY;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   private static Meter confirmDialog;
   private static Meter activeLayer;
   private static int animFrame;
   private static int animDelay;
   private static TextLabel[] buttons;
   private static TextLabel[] buyList;
   private static TextLabel[] labelImages;
   private static int[] layout = new int[6];
   private static int phase;
   private static int elapsedMillis;
   private static short[] bannerTiles;
   private static int panelX = 0;
   private static int panelY = 0;
   private static int panelWidth = 0;
   private static int panelHeight = 0;
   private static int colorIndex = 0;
   private static int colorMax = 0;
   private static int colorStep = 0;
   private static int colorCount = 0;
   public static int mouseMode = 0;
   private static int borderSize = 0;
   private static final int[] boundsTable = new int[]{205525, 205375, 205260, 205163, 205077};
   private static final int[] fallbackTable = new int[]{270, 512, 627, 724, 809};
   // square roots of 0..47, scaled by 256
   private static final int[] keyBitMasks = new int[]{
      0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755
   };
   /**
    * Equals 48, the number of entries in keyBitMasks.
    */
   private static final int sineTableLength = keyBitMasks.length;
   /**
    * The last table entry, 1755, the largest value keyBitMasks holds.
    */
   private static final int maxIndex = keyBitMasks[sineTableLength - 1];
   private static int[] crcTable;
   private static String[] fontDataFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff", "fnt4.rff", "fnt5.rff"};
   private static String[] fontFileNames = new String[]{"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png", "fnt4.png", "fnt5.png"};
   private static Object[] cacheObjects;
   private static Bitmap[] fontImages;
   private static int headerHandle;
   private static byte[] glyphAdvance;
   private static byte[] bitmapMetrics;
   private static int bufferIndex;
   public static TextLabel[] cellObjects;
   private static TextLabel[] effectSlots = new TextLabel[10];
   private static TextLabel[] buttonSlots = new TextLabel[2];
   private static TextLabel[] effectSlots2 = new TextLabel[3];
   private static TextLabel currentString;
   public static TextLabel[] entityList;
   private static int bufferCursor;
   private static short[] iconIds;
   private static TextLabel activeButton;
   private static short[][] tileRows;
   private static TextLabel[] animFrames;
   private static short[] ambientRow;
   private static short[] bufferShort;
   private static int[] lastIds = new int[2];
   private static TextLabel[] labels = new TextLabel[2];
   private static int[] anchorX = new int[2];
   private static int[] anchorY = new int[2];
   private static int[] anchorWidth = new int[2];
   private static int[] frameRect = new int[4];
   private static int animStep;
   private static int animDelay2;
   private static int animPhase;
   private static int animLoops;
   private static int animTotal;
   public static int listLength;
   public static int levelCount;
   public static int itemHeight;
   private static int[] heights = new int[6];
   private static short[] commandQueue = new short[11];
   public static Meter leftArrow;
   public static Meter rightArrow;
   public static Meter cursorSprite;
   private static int listTop;
   private static int menuCol;
   private static int firstRow;
   private static int menuPage;
   private static int focusRow;
   public static int caretIndex;
   public static int fadeTarget = 0;
   public static int currentMenu2;
   private static short[] mainMenuItems;
   private static short[] optionMenuItems;
   private static short[] helpMenuItems;
   private static short[] activeMenu;
   private static int pendingMode;
   private static short fontSize;
   private static int animPhase2 = 0;
   private static int activeTile = 0;
   private static int animPhaseTmp;
   private static short[] aiState;
   private static long frameStartTime;
   private static int frameDelta;
   private static int[] bounds = new int[4];
   private static int[] controlMapA = new int[]{73, 86, 90, 88, 82, 80, 84, 78};
   private static int[] controlMapB = new int[]{72, 85, 89, 87, 81, 79, 83, 77};
   private static int selectedSlot;
   private static short[] buffSprites;
   private static TextLabel[] pageButtons;
   private static Meter centerTrack;
   private static int frameSprite;
   private static short[] iconIds2 = new short[]{622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634};
   private static int[] clipX = new int[32];
   private static int[] clipY = new int[32];
   private static Meter leftTrack;
   private static Meter chatDialog;
   private static int cursorIndex;
   private static int cameraX2;
   private static int nameSlot;
   private static int textOffset;
   private static int textLength;
   private static int cameraY;
   private static int scrollTargetX;
   private static int pageSpriteId;
   private static int lineHeight;
   private static int lineCount;
   private static int lineWidth;
   private static int firstItem;
   private static int lastItem;
   private static boolean hasSkillOne;
   private static boolean hasSkillTwo;
   private static boolean hasCurse;
   private static int[] buttonIds = new int[]{11, 12, 13, 14, 15, 14, 13, 12, 11};
   private static int[] centerSprites = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
   private static int[] menuIds = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39};
   public static final char[] letters = new char[]{
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
   };
   private static int clickX;
   private static int blinkTick;
   private static int blinkIndex;
   public static TextLabel cursorBuffer;
   private static InputState currentTask = null;
   private static Object[] menuArgs = new Object[5];
   private static boolean firstMoreGamesCheck = true;
   private static boolean inputActive = false;
   private static boolean inputLocked = false;
   public static boolean gameWon;
   public static boolean isOnline;
   public static Entity currentCanvas;
   public static int phase2;
   public static boolean needsRedraw;
   public static int sceneStep;
   private static int idleTicks;
   private static boolean cutsceneActive;
   private static int cursorRow;
   private static boolean exitRequested;
   private static int randomSeed = 0;
   public static boolean gameOver;
   public static int damageTotal;
   private static boolean hasSave;
   private static boolean hasNetwork;
   private static int lastX;
   private static int lastY;
   private static int lastKeyTime;
   private static int lastAction;
   public static final short[] cursorTable = new short[]{
      40, 41, 17, 3, 42, 71, 67, 72, 59, 60, 44, 43, 45, 66, 69, 46, 36, 37, 38, 35, 64, 61, 62, 39, 63, 65, 56, 58, 57, 52, 53, 54, 55, 70, 47, 51, 50, 49, 48, 2, 4
   };
   public static final short[] slotIndexes = new short[]{31, 32, 168, 169, 171, 174};
   /**
    * loadColorPalette reads entry 55 by fixed index, so adding or removing names before it changes
    * which file it loads.
    */
   private static String[] resourceNames = new String[]{
      "airport.png",
      "effects_ui.png",
      "furniture_beijing.png",
      "furniture_cairo.png",
      "furniture_paris.png",
      "furniture_sanfrancisco.png",
      "furniture_simsville.png",
      "hud_icons.png",
      "hud_icons_action_queue.png",
      "hud_icons_small.png",
      "inventory_food_icons.png",
      "inventory_hobby_icons.png",
      "inventory_misc_icons.png",
      "macromap_cars.png",
      "macromap_houses.png",
      "macromap_sims.png",
      "objects_beijing.png",
      "objects_cairo.png",
      "objects_gardening.png",
      "objects_mop.png",
      "objects_paris.png",
      "objects_sanfran.png",
      "objects_tourists.png",
      "object_doors.png",
      "object_fence.png",
      "sims_effects_ui.png",
      "sims_f_1_1_cas.png",
      "sims_f_1_1_nw.png",
      "sims_f_1_1_portrait.png",
      "sims_f_1_1_sw.png",
      "sims_f_hair01.png",
      "sims_f_hair02.png",
      "sims_f_hair03.png",
      "sims_f_hair04.png",
      "sims_m_1_1_cas.png",
      "sims_m_1_1_nw.png",
      "sims_m_1_1_portrait.png",
      "sims_m_1_1_sw.png",
      "sims_m_hair01.png",
      "sims_m_hair02.png",
      "sims_m_hair03.png",
      "sims_m_hair04.png",
      "splash_ea.png",
      "splash_sims3.png",
      "tileset_beijing.png",
      "tileset_cairo.png",
      "tileset_macromap.png",
      "tileset_paris.png",
      "tileset_sanfran.png",
      "tileset_streetside.png",
      "tileset_wall_styles.png",
      "title_sims3.png",
      "ui_cas.png",
      "ui_elements.png",
      "animdata.bin",
      "color.bin",
      "image.bin",
      "map_beijing.bin",
      "map_cairo.bin",
      "map_macromap.bin",
      "map_paris.bin",
      "map_sanfran.bin",
      "map_streetside.bin",
      "simscolors.bin",
      "simsdata.bin",
      "simshouses.bin",
      "simsui.bin",
      "simsworld.bin"
   };
   public static final short[] spriteMap = new short[]{
      641,
      510,
      87,
      636,
      505,
      637,
      506,
      638,
      507,
      639,
      508,
      640,
      509,
      430,
      431,
      432,
      433,
      434,
      435,
      436,
      437,
      438,
      439,
      62,
      -1,
      568,
      2,
      0,
      569,
      570,
      571,
      572,
      567,
      698,
      699,
      573,
      63,
      575,
      5,
      4,
      576,
      577,
      578,
      579,
      574,
      696,
      697,
      580,
      61,
      582,
      583,
      584,
      585,
      586,
      581,
      700,
      701,
      587,
      64,
      589,
      1,
      590,
      591,
      592,
      593,
      588,
      702,
      703,
      594,
      65,
      596,
      3,
      597,
      598,
      599,
      600,
      595,
      704,
      705,
      601,
      378,
      379,
      380,
      381,
      382,
      383,
      384,
      385,
      386,
      387,
      388,
      389,
      390,
      391,
      392,
      393,
      394,
      395,
      396,
      397,
      398,
      399,
      499,
      276,
      283,
      500,
      278,
      285,
      501,
      273,
      280,
      502,
      277,
      284,
      503,
      279,
      286,
      504,
      275,
      282,
      401,
      400,
      402,
      403,
      416,
      44,
      417,
      418,
      419,
      420,
      421,
      404,
      42,
      405,
      406,
      407,
      408,
      409,
      410,
      43,
      411,
      412,
      413,
      415,
      414,
      423,
      422,
      425,
      424,
      426,
      427,
      428,
      429,
      461,
      464,
      465,
      462,
      463,
      466,
      467,
      468,
      471,
      472,
      469,
      470,
      473,
      474,
      475,
      478,
      479,
      476,
      477,
      480,
      481,
      482,
      485,
      486,
      483,
      484,
      487,
      488,
      489,
      492,
      493,
      490,
      491,
      494,
      495,
      841,
      842,
      840,
      843,
      848,
      847,
      849,
      850,
      846,
      851,
      845,
      844,
      853,
      858,
      861,
      860,
      859,
      864,
      865,
      866,
      867,
      978,
      979,
      980,
      981,
      982,
      983,
      869,
      870,
      871,
      872,
      888,
      887,
      883,
      884,
      881,
      882,
      880,
      879,
      878,
      877,
      875,
      874,
      873,
      4,
      0,
      240,
      -2,
      40,
      41,
      2,
      3,
      51,
      52,
      -3,
      12,
      -4,
      28,
      46,
      47,
      54,
      300,
      229,
      5,
      301,
      302,
      6,
      346,
      347,
      314,
      315,
      306,
      231,
      348,
      312,
      324,
      327,
      328,
      329,
      330,
      331,
      332,
      333,
      334,
      335,
      336,
      308,
      232,
      309,
      310,
      342,
      311,
      235,
      317,
      343,
      344,
      345,
      318,
      319,
      340,
      234,
      341,
      316,
      307,
      233,
      337,
      11,
      339,
      338,
      26,
      313,
      236,
      320,
      321,
      322,
      323,
      325,
      326,
      303,
      230,
      304,
      305,
      349,
      350,
      351,
      241,
      291,
      243,
      244,
      800,
      801,
      931,
      935,
      246,
      248,
      38,
      251,
      44,
      253,
      254,
      255,
      256,
      257,
      258,
      259,
      260,
      261,
      262,
      264,
      267,
      32,
      268,
      269,
      270,
      271,
      272,
      31,
      273,
      275,
      293,
      276,
      281,
      42,
      282,
      283,
      284,
      43,
      285,
      789,
      838,
      839,
      294,
      295,
      296,
      297,
      971,
      972,
      973,
      974,
      975,
      976,
      290,
      292,
      824,
      938,
      0,
      440,
      441,
      442,
      443,
      444,
      445,
      446,
      447,
      448,
      3,
      449,
      450,
      1,
      451,
      452,
      2,
      453,
      454,
      455,
      456,
      457,
      458,
      459,
      460,
      364,
      0,
      365,
      366,
      367,
      1,
      2,
      3,
      368,
      369,
      371,
      372,
      373,
      374,
      375,
      376
   };
   public static final short[] typeTable = new short[]{
      35, 0, 2, 2, 3, 1, 19, 32, 29, 18, 28, 4, 22, 26, 27, 31, 30, 20, 3, 21, 33, 1, 2, 3, 2, 0, 0, 1, 36, 37, 38, 5, 8, 10, 11, 15, 13, 12, 14, 16, 17, 24, 9, 39
   };
   public static final short[] typeMasks = new short[]{
      53,
      9,
      52,
      42,
      43,
      51,
      34,
      26,
      1,
      10,
      11,
      12,
      22,
      2,
      3,
      4,
      6,
      5,
      0,
      23,
      18,
      19,
      24,
      29,
      27,
      30,
      31,
      32,
      33,
      37,
      35,
      38,
      39,
      40,
      41,
      25,
      14,
      15,
      13,
      16,
      17,
      20,
      21,
      7,
      8,
      14,
      0,
      10,
      13,
      -13,
      4,
      4,
      40,
      2,
      3,
      -14,
      -15,
      107,
      566,
      7,
      1,
      551,
      -20,
      560,
      -21,
      562,
      -22,
      545,
      546,
      -16,
      548,
      -17,
      549,
      -18,
      550,
      -19,
      9,
      105,
      5,
      496,
      -5,
      3,
      497,
      498,
      104,
      516,
      8,
      517,
      77,
      2,
      108,
      5,
      211,
      6,
      102,
      7,
      -10,
      106,
      4,
      103,
      3,
      0,
      1,
      2,
      3,
      4,
      0,
      642,
      1,
      9,
      608,
      609,
      612,
      613,
      611,
      274,
      10,
      513,
      512
   };
   public static final short[] paletteMap = new short[]{
      87,
      4,
      -1,
      3,
      123,
      287,
      112,
      77,
      38,
      111,
      0,
      115,
      791,
      75,
      80,
      81,
      792,
      793,
      135,
      790,
      794,
      795,
      21,
      92,
      796,
      18,
      91,
      797,
      12,
      98,
      2,
      798,
      11,
      113,
      97,
      95,
      128,
      823,
      121,
      122,
      119,
      16,
      123,
      8,
      94,
      96,
      4,
      127,
      10,
      114,
      133,
      134,
      116,
      117,
      118,
      119,
      135,
      138,
      139,
      13,
      151,
      15,
      108,
      109,
      110,
      152,
      17,
      90,
      156,
      1,
      99,
      151,
      157,
      20,
      161,
      8,
      167,
      22,
      100,
      101,
      104,
      105,
      102,
      103,
      64,
      74,
      134,
      124,
      803,
      30,
      934,
      83,
      25,
      940,
      126,
      125,
      969,
      130,
      33,
      150,
      9,
      34,
      784,
      785,
      127,
      264,
      788,
      2,
      120,
      167,
      891,
      176,
      930,
      82,
      967,
      131,
      893,
      132,
      970,
      129,
      163,
      937,
      968,
      128,
      164,
      936,
      136,
      23,
      24,
      173,
      133,
      111,
      112,
      171,
      172,
      174,
      175,
      215,
      216,
      217,
      218,
      219,
      220,
      221,
      222,
      196,
      65,
      201,
      194,
      200,
      193,
      199,
      192,
      197,
      195,
      191,
      198,
      202,
      203,
      204,
      205,
      206,
      207,
      208,
      209,
      190,
      189,
      186,
      188,
      187,
      210,
      72,
      212,
      73,
      213,
      214,
      215,
      216,
      217,
      218,
      219,
      220,
      221,
      222,
      223,
      224,
      225,
      226,
      227,
      228,
      199,
      16584,
      16583,
      200,
      213,
      16598,
      16597,
      214,
      205,
      16590,
      16589,
      206,
      202,
      16588,
      16586,
      204,
      208,
      16594,
      16592,
      210,
      209,
      16593,
      16595,
      211,
      207,
      16591,
      212,
      16596,
      182,
      16567,
      16566,
      183,
      196,
      16581,
      16580,
      197,
      188,
      16573,
      16572,
      189,
      184,
      16570,
      16568,
      186,
      185,
      16571,
      16569,
      187,
      192,
      16578,
      16576,
      194,
      193,
      16577,
      16579,
      195,
      190,
      16574,
      80,
      81,
      79,
      82,
      84,
      85,
      83,
      86,
      76,
      77,
      75,
      78,
      16477,
      93,
      16476,
      92,
      16482,
      98,
      16481,
      97,
      16483,
      99,
      16484,
      100,
      101,
      16487,
      16485,
      103,
      102,
      16486,
      16494,
      110,
      16500,
      116,
      16501,
      117,
      16504,
      120,
      16502,
      118,
      16503,
      119,
      121,
      16505,
      16507,
      123,
      16506,
      122,
      16523,
      139,
      16529,
      145,
      16528,
      144,
      16531,
      147,
      16530,
      146,
      16533,
      149,
      16532,
      148,
      16536,
      152,
      154,
      16538,
      153,
      16537,
      16496,
      112,
      16497,
      113,
      16499,
      115,
      16495,
      111,
      16498,
      114,
      16479,
      95,
      16474,
      90,
      16478,
      94,
      16480,
      96,
      16475,
      91,
      177,
      178,
      179,
      180,
      165,
      166,
      36,
      35,
      161,
      162,
      26,
      27,
      28,
      29,
      155,
      156,
      157,
      158,
      159,
      160
   };
   private static long randomState;
   private static boolean initialized = true;
   public static int focusIndex;
   private static int frameDelay = -2;
   public static int goldCount2;
   private static int cycleCount;
   public static boolean debugMode;
   private static long lastTickTime;
   private static long currentTime;
   public static boolean canvasReady = true;
   public static Canvas canvas;
   private static DataInputStream dataStream = null;
   private static int entrySize;
   private static int currentSlot = -1;
   private static int openEntry = -1;
   private static short[] entryKeys;
   private static byte[] compressedBuf;
   private static int[] decodeTable;
   private static byte[] decodeBuf;
   private static int[] decodeOffsets;
   private static int decodeBits;
   private static int crcPolynomial = 4129;
   private static int[] crcTable2 = new int[256];
   private static int decodeFlag = 0;
   private static int decodeCount = 0;
   public static int decodeMode = 0;
   private static int decodeState = 0;
   private static int[][] bitFlagPairs = new int[][]{
      {4096, 16},
      {128},
      {524288},
      {2048, 4},
      {8192, 8},
      {512, 1},
      {32768, 2},
      {256},
      {1024},
      {16384},
      {65536},
      {32},
      {64}
   };
   public static Bounds defaultScene;
   /**
    * Color target used by applyPaletteColor; it must be set before any palette color is applied.
    */
   public static Bounds clipRegion;

   /**
    * Stores the palette file's bytes in buffer for applyPaletteColor and always reports true;
    * whatever loadResource returns, null included, replaces any earlier buffer.
    */
   public static final boolean loadColorPalette() {
      buffer = loadResource(resourceNames[55]);
      return true;
   }

   // palette entries are stored as consecutive RGB byte triplets
   public static final void applyPaletteColor(int paletteIndex) {
      // Skipped while no palette is loaded. The index must satisfy paletteIndex * 3 + 2 <
      // buffer.length, or the reads below throw.
      if (buffer != null) {
         // Example: paletteIndex 2 reads bytes 6, 7 and 8 as red, green and blue.
         int offset = paletteIndex * 3;
         int red = buffer[offset] & 255;
         int green = buffer[offset + 1] & 255;
         int blue = buffer[offset + 2] & 255;
         // Packs the channels as 0xRRGGBB; with red 255, green 128 and blue 0 the value is
         // 16744448 (0xFF8000).
         clipRegion.setColor((red & 255) << 16 | (green & 255) << 8 | blue & 255);
      }
   }

   /**
    * Each call does one step: the first call allocates the columns and returns false, and each
    * later call reads one batch of records. With 23 added per batch, the first batch covers
    * records 0 to 23 and later ones 23 each, so the 33rd reading call reaches 759 exactly and
    * returns true (34 calls in total). Further calls read nothing and keep returning true.
    */
   public static final boolean loadSpriteTable() {
      if (cursorX == 0) {
         frameCommandsAlt = new short[5][760];
         // Runs once before any record is read; the return value is ignored.
         resourceExists(56);
         cursorX++;
         return false;
      } else {
         short[][] frames = frameCommandsAlt;
         // The clamp keeps the batch end inside the 760-entry columns.
         if ((idleCounter += 23) > 759) {
            idleCounter = 759;
         }

         // Inclusive bound: frameCounter is always one past the last record read, so each batch
         // resumes without gaps or repeats.
         while (frameCounter <= idleCounter) {
            int index = frameCounter;
            // Record layout in the input: one unsigned byte followed by four shorts, stored in
            // column order.
            frames[0][index] = (short)readUnsignedByteValue();
            frames[1][index] = readShortValue();
            frames[2][index] = readShortValue();
            frames[3][index] = readShortValue();
            frames[4][index] = readShortValue();
            frameCounter++;
         }

         // True only once the last record (index 759) has been read.
         return idleCounter == 759;
      }
   }

   // Loads in stages: the first pass only sizes the arrays, the second pass fills them.
   public static final boolean loadLayoutData() {
      // Stage 0: allocates only the outer arrays, since row sizes are unknown until the sizing
      // pass has counted them. A full load takes 72 calls: 1 here, 35 for the sizing pass, 1 for
      // the restart and 35 for the filling pass, with only the last returning true.
      if (bitMask == 0) {
         resourceExists(54);
         frameData = new short[345][];
         cellTiles = new short[345][];
         cellFlags = new short[345][];
         bitMask = 1;
         return false;
      } else if (bitMask == 1) {
         short[][] data = frameData;
         short[][] tiles = cellTiles;
         short[][] flags = cellFlags;
         // The first batch covers rows 0 to 10, later ones 10 rows each, ending at row 344 on the
         // 35th call.
         if ((scrollY += 10) > 344) {
            scrollY = 344;
         }

         while (scrollX <= scrollY) {
            int start = scrollX;
            int size = 0;
            // Entry count for this row; it sizes frameData and cellTiles rows.
            int count = readUnsignedByteValue();

            for (int i = 0; i < count; i++) {
               // The entry's leading short is read only to keep the input in step; it is stored in
               // the filling pass.
               readShortValue();
               int groupCount = readUnsignedByteValue();

               for (int g = 0; g < groupCount; g++) {
                  int kind = readUnsignedByteValue();
                  // The fields are skipped here; only their slot count matters for sizing.
                  int n = shapeCounts[kind];

                  for (int m = 0; m < n; m++) {
                     readByteValue();
                  }

                  // Example: an entry with one kind-0 group and one kind-7 group adds 4 + 3 = 7
                  // slots.
                  size += buttonOrder[kind];
               }
            }

            // Rows are sized exactly, so the filling pass must read the same counts and kinds or
            // it will index past a row's end.
            data[start] = new short[count];
            tiles[start] = new short[count];
            flags[start] = new short[size];
            scrollX++;
         }

         // Even when the last row is sized this returns false; the restart happens on the next
         // call.
         if (scrollY != 344) {
            return false;
         } else {
            bitMask = 2;
            return false;
         }
      } else if (bitMask == 2) {
         // Called again so the filling pass can read the same data from the start; the row
         // counters restart at zero with it.
         resourceExists(54);
         scrollX = 0;
         scrollY = 0;
         bitMask = 3;
         return false;
      } else {
         if (bitMask == 3) {
            // Same batching as the sizing pass: 11 rows first, then 10 per call.
            if ((scrollY += 10) > 344) {
               scrollY = 344;
            }

            while (scrollX <= scrollY) {
               int start = scrollX;
               int size = 0;
               short[] flagRow = cellFlags[start];
               short[] dataRow = frameData[start];
               short[] offsetRow = cellTiles[start];
               // The count is read again; it must equal the length given to the row in the sizing
               // pass.
               int count = readUnsignedByteValue();

               for (int i = 0; i < count; i++) {
                  dataRow[i] = readShortValue();
                  // The entry's start inside flagRow is the running slot total; with a kind-0 and
                  // a kind-7 group before it, the next entry starts at 7.
                  offsetRow[i] = (short)size;
                  int groupCount = readUnsignedByteValue();

                  for (int g = 0; g < groupCount; g++) {
                     int kind = readUnsignedByteValue();
                     // A kind above 11 would go past the end of buttonOrder and throw; kind 9
                     // reads no fields and takes no slots.
                     switch (kind) {
                        case 0:
                        case 11:
                           // Kinds 0 and 11 store three shorts out of read order: the first lands
                           // in slot +3 and the next two in +1 and +2.
                           flagRow[size + 3] = readShortValue();
                           flagRow[size + 1] = readShortValue();
                           flagRow[size + 2] = readShortValue();
                           break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                           flagRow[size + 1] = readShortValue();
                           flagRow[size + 2] = readShortValue();
                           flagRow[size + 3] = readShortValue();
                           flagRow[size + 4] = readShortValue();
                           break;
                        case 7:
                           flagRow[size + 1] = readShortValue();
                           flagRow[size + 2] = readShortValue();
                           break;
                        // Kind 10 stores one signed byte widened to a short.
                        case 10:
                           flagRow[size + 1] = (short)readByteValue();
                           break;
                        default:
                           break;
                     }

                     // The kind code is written after its fields, at the group's first slot, so
                     // readers find it at the offset given by cellTiles.
                     flagRow[size] = (short)kind;
                     // Advances by the same amount the sizing pass counted, so the groups fill the
                     // row exactly.
                     size += buttonOrder[kind];
                  }
               }

               scrollX++;
            }

            if (scrollY != 344) {
               return false;
            }
         }

         // Reached only after all 345 rows are filled; further calls read nothing and return true.
         return true;
      }
   }

   /**
    * Returns the end offset (exclusive) of entry pos in cellFlags[index]: the next entry's start,
    * or the row length for the last entry. Example: with cellTiles row {0, 4, 9} and a flag row of
    * length 14, pos 0 gives 4 and pos 2 gives 14. Valid only once loadLayoutData has filled that
    * row.
    */
   private static final int getSegmentEnd(int index, int pos) {
      short[] row = cellTiles[index];
      return pos < row.length - 1 ? row[pos + 1]: cellFlags[index].length;
   }

   /**
    * Loads the image for id into the given slot if that cell is empty, and returns whether the
    * image is now present. An image already cached is kept as it is, even if a different palette
    * is passed, so recoloring needs clearCachedEntry first. slot must be 0 to 2.
    */
   public static final boolean ensureCachedEntry(int id, int[] palette, int[] remap, int slot) {
      int index;

      // Linear search for the id's position; ending at 47 means the id is not in
      // ImageTable.imageIds.
      for (index = 0; 47 > index && id != ImageTable.imageIds[index]; index++) {
      }

      if (47 == index) {
         return false;
      } else {
         Bitmap[] bank;
         // Only an empty cell is loaded, so repeated calls are cheap once the image is present.
         if ((bank = banks[slot])[index] == null) {
            Bitmap image;
            // A palette selects the recoloring loader, which also receives remap; without one the
            // plain loader is used and remap is ignored.
            if (palette != null) {
               image = loadPngWithPalette(id, palette, remap);
            } else {
               image = loadImage(id);
            }

            bank[index] = image;
            // A failed load leaves the cell null, so the next call tries again.
            if (image == null) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Drops the cached image for id in the given slot and asks for garbage collection to reclaim
    * it. It returns false only when the id is unknown, so it also returns true for a cell that was
    * already empty.
    */
   public static final boolean clearCachedEntry(int id, int slot) {
      int index;

      for (index = 0; 47 > index && id != ImageTable.imageIds[index]; index++) {
      }

      if (47 == index) {
         return false;
      } else {
         banks[slot][index] = null;
         collectGarbage();
         return true;
      }
   }

}
