/*
 * Holds shared static state and lookup tables, and loads binary data in small batches so that
 * loading can be spread over many calls. loadSpriteTable and loadLayoutData are step-by-step
 * loaders: each call reads one batch and returns true only when every row is in, so callers keep
 * calling until true. Each call's reads continue exactly where the previous call stopped, so
 * nothing else should read the same input between calls. loadLayoutData reads its data twice,
 * first to size each row and then to fill it; cellStarts records where each entry starts inside its
 * frameCommands row, and getSegmentEnd uses that to find where an entry ends. Images are cached per
 * slot in banks through ensureCachedEntry and clearCachedEntry, and loadColorPalette fills paletteBytes
 * with the RGB triplets that applyPaletteColor reads.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;



public final class GameGraphics {
   /**
    * Palette bytes set by loadColorPalette; applyPaletteColor reads three bytes per entry from
    * here and does nothing while it is still null.
    */
   private static byte[] paletteBytes;
   /**
    * Five parallel columns of 760 records filled by loadSpriteTable: column 0 holds one unsigned
    * byte per record and columns 1 to 4 hold one short each, so record i is spread across
    * tileRects[0..4][i].
    */
   private static short[][] tileRects;
   private static int activeBank;
   /**
    * Image cache: the first index is the slot (0 to 2), the second is the position of an image id
    * in ImageTable.imageIds, so both arrays must keep 47 entries in the same order.
    */
   private static Image[][] banks = new Image[3][47];
   /**
    * Used as the stage flag of loadSpriteTable: 0 means the columns are not allocated yet; it
    * becomes 1 after the first call and is never reset here, so the table loads only once.
    */
   private static short spriteTableStage = 0;
   /**
    * Index of the next record loadSpriteTable will read; it only grows and stops at 760.
    */
   private static int nextSpriteRecord = 0;
   /**
    * Last record index of the current loadSpriteTable batch; it grows by 23 per call and is
    * clamped to 759.
    */
   private static int spriteBatchEnd = 0;
   /**
    * Stage of loadLayoutData: 0 allocates, 1 runs the sizing pass, 2 restarts the input, 3 runs
    * the filling pass; once 3 is reached it stays there.
    */
   private static short layoutStage = 0;
   /**
    * Next row loadLayoutData will process, in either pass.
    */
   private static int nextLayoutRow = 0;
   /**
    * Last row of the current loadLayoutData batch, advanced by 10 per call and clamped to 344.
    */
   private static int layoutBatchEnd = 0;
   /**
    * One row per layout record (345 rows); entry i holds the short read at the start of that entry
    * in the filling pass.
    */
   static short[][] frameData;
   /**
    * Per row, entry i holds the offset in the matching frameCommands row where that entry's groups
    * begin.
    */
   private static short[][] cellStarts;
   /**
    * Per row, a flat run of groups: each group starts with its kind code followed by that kind's
    * fields, using commandLengths[kind] slots in total.
    */
   private static short[][] frameCommands;
   /**
    * For each group kind, the number of single bytes the sizing pass skips; it must match what the
    * filling pass reads for that kind, or every later read in the row falls out of step.
    */
   private static int[] commandByteCounts = new int[]{6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
   /**
    * For each group kind, the number of frameCommands slots the group takes: one for the kind code
    * plus one per stored field (kind 0 stores three shorts, so 4 slots).
    */
   private static int[] commandLengths = new int[]{4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
   public static Entity targetEntity;
   public static int cursorPosX;
   public static int cursorPosY;
   public static int targetX;
   public static int targetY;
   private static boolean settled;
   private static int settledTime;
   public static Animation cursorAnimation;
   private static int cooldown;
   private static int overlayX;
   private static int overlayY;
   public static int selectedIndex;
   public static boolean gliding;
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static boolean downHeld;
   public static boolean upHeld;
   public static boolean ready;
   public static int panelStage;
   private static int panelKind;
   private static int topLabelId;
   private static int bottomLabelId;
   public static int titleKey;
   private static int panelTime;
   public static Entity savedTarget;
   private static int reportPage;
   private static Animation activeDialog;
   private static Drawable pageTitle = new Drawable();
   private static Drawable pageText = new Drawable();
   private static short[] pageLines;
   private static int firstPageLine;
   private static int visiblePageLines;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   private static Animation upIndicator;
   private static Animation downIndicator;
   private static int upIndicatorHeight;
   private static int downIndicatorHeight;
   private static Drawable[] pageOneValues;
   private static Drawable[] pageTwoValues;
   private static Drawable[] pageThreeValues;
   private static int[] layout = new int[6];
   private static int phase;
   private static int elapsedMillis;
   private static short[] bannerLines;
   private static int panelX = 0;
   private static int panelY = 0;
   private static int panelWidth = 0;
   private static int panelHeight = 0;
   private static int barColor = 0;
   private static int colorMax = 0;
   private static int barStepWidth = 0;
   private static int barSteps = 0;
   public static int barProgress = 0;
   private static int borderSize = 0;
   private static final int[] acosNearMinusOne = new int[]{205525, 205375, 205260, 205163, 205077};
   private static final int[] acosNearOne = new int[]{270, 512, 627, 724, 809};
   // square roots of 0..47, scaled by 256
   private static final int[] sqrtTable = new int[]{
      0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755
   };
   /**
    * Equals 48, the number of entries in sqrtTable.
    */
   private static final int sqrtTableLength = sqrtTable.length;
   /**
    * The last table entry, 1755, the largest value sqrtTable holds.
    */
   private static final int sqrtTableMax = sqrtTable[sqrtTableLength - 1];
   private static int[] crcTable;
   private static String[] fontDataFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff", "fnt4.rff", "fnt5.rff"};
   private static String[] fontFileNames = new String[]{"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png", "fnt4.png", "fnt5.png"};
   private static Object[] fonts;
   private static Image[] fontImages;
   private static int textSetCount;
   private static byte[] glyphAdvance;
   private static byte[] lineHeights;
   private static int textCellIndex;
   public static Drawable[] textCells;
   private static Drawable[] textSlots = new Drawable[10];
   private static Drawable[] pairArgs = new Drawable[2];
   private static Drawable[] tripleArgs = new Drawable[3];
   private static Drawable currentString;
   public static Drawable[] scratchBuffers;
   private static int bufferCursor;
   private static short[] menuTextLines;
   private static Drawable menuText;
   private static short[][] cachedTextLines;
   private static Drawable[] cachedTexts;
   private static short[] cachedTextIds;
   private static short[] cachedTextWidths;
   private static int[] lastIds = new int[2];
   private static Drawable[] labels = new Drawable[2];
   private static int[] labelWidths = new int[2];
   private static int[] scrollTimers = new int[2];
   private static int[] scrollOffsets = new int[2];
   private static int[] frameRect = new int[4];
   private static int menuScrollTop;
   private static int scrollingTextWidth;
   private static int visibleTextLines;
   private static int bodyLineHeight;
   private static int wideButtonWidth;
   public static int messageWidth;
   public static int wideMessageWidth;
   public static int itemHeight;
   private static int[] layoutBox = new int[6];
   private static short[] argTextIds = new short[11];
   public static Animation leftArrow;
   public static Animation rightArrow;
   public static Animation cursorSprite;
   private static int menuRowCount;
   private static int menuRowHeight;
   private static int firstRow;
   private static int menuVisibleRows;
   private static int focusRow;
   public static int textScrollLine;
   public static int repeatTimer = 0;
   public static int currentMenuId;
   private static short[] mainMenuItems;
   private static short[] optionMenuItems;
   private static short[] helpMenuItems;
   private static short[] activeMenu;
   private static int backMenuId;
   private static short defaultMenuRows;
   private static int currentScreen = 0;
   private static int pendingScreen = 0;
   private static int screenAfterLoading;
   private static short[] titleMenuItems;
   private static long frameStartTime;
   private static int frameDelta;
   private static int[] bounds = new int[4];
   private static int[] helpTextIds = new int[]{73, 86, 90, 88, 82, 80, 84, 78};
   private static int[] helpItemIds = new int[]{72, 85, 89, 87, 81, 79, 83, 77};
   private static int loadingStep;
   private static short[] textSetMenuItems;
   private static Drawable[] textSetLabels;
   private static Animation figureTrack;
   private static int hairSprite;
   private static short[] pickerRowIds = new short[]{622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634};
   private static int[] recolorFrom = new int[32];
   private static int[] recolorTo = new int[32];
   private static Animation upArrow;
   private static Animation downArrow;
   private static int cursorIndex;
   private static int rowScroll;
   private static int rowScrollTarget;
   private static int rowStatSlot;
   private static int rowColorBank;
   private static int itemScroll;
   private static int itemScrollTarget;
   private static int pageSpriteId;
   private static int selectedItemSprite;
   private static int itemSprite;
   private static int selectedItem;
   private static int firstItem;
   private static int lastItem;
   private static boolean topColorUnlocked;
   private static boolean bottomColorUnlocked;
   private static boolean hairTintUnlocked;
   private static int[] listBandColors = new int[]{11, 12, 13, 14, 15, 14, 13, 12, 11};
   private static int[] backgroundBandColors = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
   private static int[] lowerBandColors = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39};
   public static final char[] letters = new char[]{
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
   };
   private static int namePosition;
   private static int blinkTick;
   private static int letterIndex;
   public static Drawable nameText;
   private static MenuController currentTask = null;
   private static Object[] menuArgs = new Object[5];
   private static boolean firstMoreGamesCheck = true;
   private static boolean moreGamesAvailable = false;
   private static boolean inputLocked = false;
   public static boolean gameWon;
   public static boolean strongEncounterWon;
   public static Entity currentEncounter;
   public static int sceneMode;
   public static boolean needsRedraw;
   public static int sceneStep;
   private static int scoreTrack;
   private static boolean resultPending;
   private static int resultDelay;
   private static boolean exitRequested;
   private static int randomSeed = 0;
   public static boolean gameOver;
   public static int encounterCost;
   private static boolean strongEncounter;
   private static boolean skipRoll;
   private static int promptTextId;
   private static int promptArgId;
   private static int resultTextId;
   private static int resultArgId;
   public static final short[] cursorTable = new short[]{
      40, 41, 17, 3, 42, 71, 67, 72, 59, 60, 44, 43, 45, 66, 69, 46, 36, 37, 38, 35, 64, 61, 62, 39, 63, 65, 56, 58, 57, 52, 53, 54, 55, 70, 47, 51, 50, 49, 48, 2, 4
   };
   public static final short[] slotIndexes = new short[]{31, 32, 168, 169, 171, 174};
   /**
    * loadColorPalette reads entry 55 by fixed index, so adding or removing names before it changes
    * which file it loads.
    */
   static String[] resourceNames = new String[]{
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
   private static boolean statePending = true;
   public static int previousGameState;
   private static int gameState = -2;
   public static int requestedGameState;
   private static int gameStateParam;
   public static boolean suspended;
   private static long lastTickTime;
   private static long currentTime;
   public static boolean vibrationEnabled = true;
   public static Canvas canvas;
   private static DataInputStream dataStream = null;
   private static int entrySize;
   private static int streamPosition = -1;
   private static int openArchive = -1;
   private static short[] entryKeys;
   private static byte[] compressedBuf;
   private static int[] entryOffsets;
   private static byte[] entryArchives;
   private static int[] entryLengths;
   private static int entryCount;
   private static int crcPolynomial = 4129;
   private static int[] crc16Table = new int[256];
   private static int heldKeys = 0;
   private static int previousKeys = 0;
   public static int pendingKeys = 0;
   private static int pendingReleases = 0;
   private static int[][] keyGroups = new int[][]{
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
   public static Graphics screenGraphics;
   /**
    * Color target used by applyPaletteColor; it must be set before any palette color is applied.
    */
   public static Graphics graphics;
   /** Shows the cheat menu in town play; set from the application property Cheats. */
   public static boolean cheatsEnabled;

   /**
    * Stores the palette file's bytes in paletteBytes for applyPaletteColor and always reports true;
    * whatever loadResource returns, null included, replaces any earlier paletteBytes.
    */
   public static final boolean loadColorPalette() {
      paletteBytes = loadResource(resourceNames[55]);
      return true;
   }

   // palette entries are stored as consecutive RGB byte triplets
   public static final void applyPaletteColor(int paletteIndex) {
      // Skipped while no palette is loaded. The index must satisfy paletteIndex * 3 + 2 <
      // paletteBytes.length, or the reads below throw.
      if (paletteBytes != null) {
         // Example: paletteIndex 2 reads bytes 6, 7 and 8 as red, green and blue.
         int offset = paletteIndex * 3;
         int red = paletteBytes[offset] & 255;
         int green = paletteBytes[offset + 1] & 255;
         int blue = paletteBytes[offset + 2] & 255;
         // Packs the channels as 0xRRGGBB; with red 255, green 128 and blue 0 the value is
         // 16744448 (0xFF8000).
         graphics.setColor((red & 255) << 16 | (green & 255) << 8 | blue & 255);
      }
   }

   /**
    * Each call does one step: the first call allocates the columns and returns false, and each
    * later call reads one batch of records. With 23 added per batch, the first batch covers
    * records 0 to 23 and later ones 23 each, so the 33rd reading call reaches 759 exactly and
    * returns true (34 calls in total). Further calls read nothing and keep returning true.
    */
   public static final boolean loadSpriteTable() {
      if (spriteTableStage == 0) {
         tileRects = new short[5][760];
         // Runs once before any record is read; the return value is ignored.
         resourceExists(56);
         spriteTableStage++;
         return false;
      } else {
         short[][] frames = tileRects;
         // The clamp keeps the batch end inside the 760-entry columns.
         if ((spriteBatchEnd += 23) > 759) {
            spriteBatchEnd = 759;
         }

         // Inclusive bound: nextSpriteRecord is always one past the last record read, so each batch
         // resumes without gaps or repeats.
         while (nextSpriteRecord <= spriteBatchEnd) {
            int index = nextSpriteRecord;
            // Record layout in the input: one unsigned byte followed by four shorts, stored in
            // column order.
            frames[0][index] = (short)readUnsignedByteValue();
            frames[1][index] = readShortValue();
            frames[2][index] = readShortValue();
            frames[3][index] = readShortValue();
            frames[4][index] = readShortValue();
            nextSpriteRecord++;
         }

         // True only once the last record (index 759) has been read.
         return spriteBatchEnd == 759;
      }
   }

   // Loads in stages: the first pass only sizes the arrays, the second pass fills them.
   public static final boolean loadLayoutData() {
      // Stage 0: allocates only the outer arrays, since row sizes are unknown until the sizing
      // pass has counted them. A full load takes 72 calls: 1 here, 35 for the sizing pass, 1 for
      // the restart and 35 for the filling pass, with only the last returning true.
      if (layoutStage == 0) {
         resourceExists(54);
         frameData = new short[345][];
         cellStarts = new short[345][];
         frameCommands = new short[345][];
         layoutStage = 1;
         return false;
      } else if (layoutStage == 1) {
         // The first batch covers rows 0 to 10, later ones 10 rows each, ending at row 344 on the
         // 35th call.
         if ((layoutBatchEnd += 10) > 344) {
            layoutBatchEnd = 344;
         }

         while (nextLayoutRow <= layoutBatchEnd) {
            int start = nextLayoutRow;
            int size = 0;
            // Entry count for this row; it sizes frameData and cellStarts rows.
            int count = readUnsignedByteValue();

            for (int i = 0; i < count; i++) {
               // The entry's leading short is read only to keep the input in step; it is stored in
               // the filling pass.
               readShortValue();
               int groupCount = readUnsignedByteValue();

               for (int g = 0; g < groupCount; g++) {
                  int kind = readUnsignedByteValue();
                  // The fields are skipped here; only their slot count matters for sizing.
                  int n = commandByteCounts[kind];

                  for (int m = 0; m < n; m++) {
                     readByteValue();
                  }

                  // Example: an entry with one kind-0 group and one kind-7 group adds 4 + 3 = 7
                  // slots.
                  size += commandLengths[kind];
               }
            }

            // Rows are sized exactly, so the filling pass must read the same counts and kinds or
            // it will index past a row's end.
            frameData[start] = new short[count];
            cellStarts[start] = new short[count];
            frameCommands[start] = new short[size];
            nextLayoutRow++;
         }

         // Even when the last row is sized this returns false; the restart happens on the next
         // call.
         if (layoutBatchEnd != 344) {
            return false;
         } else {
            layoutStage = 2;
            return false;
         }
      } else if (layoutStage == 2) {
         // Called again so the filling pass can read the same data from the start; the row
         // counters restart at zero with it.
         resourceExists(54);
         nextLayoutRow = 0;
         layoutBatchEnd = 0;
         layoutStage = 3;
         return false;
      } else {
         if (layoutStage == 3) {
            // Same batching as the sizing pass: 11 rows first, then 10 per call.
            if ((layoutBatchEnd += 10) > 344) {
               layoutBatchEnd = 344;
            }

            while (nextLayoutRow <= layoutBatchEnd) {
               int start = nextLayoutRow;
               int size = 0;
               short[] flagRow = frameCommands[start];
               short[] dataRow = frameData[start];
               short[] offsetRow = cellStarts[start];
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
                     // A kind above 11 would go past the end of commandLengths and throw; kind 9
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
                           flagRow[size + 1] = readByteValue();
                           break;
                        default:
                           break;
                     }

                     // The kind code is written after its fields, at the group's first slot, so
                     // readers find it at the offset given by cellStarts.
                     flagRow[size] = (short)kind;
                     // Advances by the same amount the sizing pass counted, so the groups fill the
                     // row exactly.
                     size += commandLengths[kind];
                  }
               }

               nextLayoutRow++;
            }

            if (layoutBatchEnd != 344) {
               return false;
            }
         }

         // Reached only after all 345 rows are filled; further calls read nothing and return true.
         return true;
      }
   }

   /**
    * Returns the end offset (exclusive) of entry pos in frameCommands[index]: the next entry's start,
    * or the row length for the last entry. Example: with cellStarts row {0, 4, 9} and a flag row of
    * length 14, pos 0 gives 4 and pos 2 gives 14. Valid only once loadLayoutData has filled that
    * row.
    */
   private static final int getSegmentEnd(int index, int pos) {
      short[] row = cellStarts[index];
      return pos < row.length - 1 ? row[pos + 1]: frameCommands[index].length;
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
         Image[] bank;
         // Only an empty cell is loaded, so repeated calls are cheap once the image is present.
         if ((bank = banks[slot])[index] == null) {
            Image image;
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

   /*
   * Draws animation frames that are stored as streams of short-valued drawing commands, and answers
   * geometry queries about them. Each frame's stream in frameCommands is split into cells: cellStarts
   * gives where each cell starts and getSegmentEnd gives where it stops. The drawing and query
   * methods all walk a cell the same way, stepping by the per-type length in commandLengths. Tile
   * commands look up a source rectangle in tileRects and an Image in the bank chosen by
   * setActiveBank, so that bank must be selected before drawing. Cursor, flag and overlay routines,
   * plus small array search and fill helpers, share the same static state.
   */

    // Bit 0x4000 of a frame index marks a horizontally mirrored frame.
    public static final void drawFrame(int frameIndex, int cellIndex, int dx, int dy) {
        if (frameIndex < 0) {
            return;
        }
        boolean flipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            flipped = true;
        }
        // Reads whichever bank setActiveBank last chose; tile commands index it with the low 16
        // bits of tileRects row 0.
        Image[] tileSet = banks[activeBank];
        short[][] tileDefs = tileRects;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // Each pass reads one command and then skips its whole record, so the stream must hold
        // whole records up to cellEnd.
        while (cmdIndex < cellEnd) {
            short command = commands[cmdIndex];
            if (command == 0 || command == 11) {
                int tile = commands[cmdIndex + 3];
                int ref = tileDefs[0][tile];
                short refX = tileDefs[1][tile];
                short refY = tileDefs[2][tile];
                short refW = tileDefs[3][tile];
                short refH = tileDefs[4][tile];
                // A null Image skips only the picture; the loop still advances past the record.
                Image refSet = tileSet[ref & 0xFFFF];
                if (refSet != null) {
                    // Mirroring negates the x offset and then subtracts the width so the tile
                    // keeps its left-to-right extent. For example, dx 100, offset 10 and width 16
                    // place the tile at 74..90, the mirror image of 110..126 about x 100.
                    int drawX = dx + (flipped ? -1 : 1) * commands[cmdIndex + 1];
                    int drawY = dy + commands[cmdIndex + 2];
                    if (flipped) {
                        drawX -= refW;
                    }
                    int flip = 0;
                    // Works as an exclusive or: a type 11 record in a normal frame, or a type 0
                    // record in a mirrored frame, is drawn with flip 2; two mirrorings cancel out.
                    if (flipped == false && command == 11 || (flipped == true && command == 0)) {
                        flip = 2;
                    }
                    drawImageRegion(refSet, refX, refY, refW, refH, flip, drawX, drawY);
                }
            } else if (command != 2 && command != 7) {
                // Types 2 and 7 hold anchor and marker data, not pictures, so they are skipped
                // here.
                drawCommand(dx, dy, commands, cmdIndex, flipped ? -1 : 1);
            }
            cmdIndex += commandLengths[command];
        }
    }

    /**
     * Draws a cell like drawFrame. For each tile record it also looks in prevFrame for the cell
     * whose first record uses the same tile, and draws a second tile taken from that cell. The
     * result is true only when outBounds is given and such a cell was found.
     */
    public static final boolean drawFrameWithHit(int frameIndex, int cellIndex, int dx, int dy, int prevFrame, int targetMatch, int[] outBounds) {
        if (frameIndex < 0) {
            return false;
        }
        boolean isFlipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            isFlipped = true;
        }
        Image[] tileSet = banks[activeBank];
        short[][] tileDefs = tileRects;
        boolean hitFound = false;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // A negative prevFrame turns off the second lookup, and the method then only draws.
        short[] prevCommands = (prevFrame < 0) ? null : frameCommands[prevFrame];
        while (cmdIndex < cellEnd) {
            short command = commands[cmdIndex];
            if (command == 0 || command == 11) {
                int tile = commands[cmdIndex + 3];
                int ref = tileDefs[0][tile];
                short refX = tileDefs[1][tile];
                short refY = tileDefs[2][tile];
                short refW = tileDefs[3][tile];
                short refH = tileDefs[4][tile];
                int drawX = dx + (isFlipped ? -1 : 1) * commands[cmdIndex + 1];
                int drawY = dy + commands[cmdIndex + 2];
                if (isFlipped) {
                    drawX -= refW;
                }
                Image refSet = tileSet[ref & 0xFFFF];
                if (refSet != null) {
                    int flip = 0;
                    if (isFlipped == false && command == 11 || (isFlipped == true && command == 0)) {
                        flip = 2;
                    }
                    drawImageRegion(refSet, refX, refY, refW, refH, flip, drawX, drawY);
                }
                if (prevCommands != null) {
                    // The count of cells to search comes from getFrameLength, that is, the length
                    // of the prevFrame entry in frameData.
                    int refCount = getFrameLength(prevFrame);
                    for (int ri = 0; ri < refCount; ri++) {
                        int refCmdIndex = cellStarts[prevFrame][ri];
                        // Find the cell of the other frame that starts with the same tile.
                        if (tile == (prevCommands[refCmdIndex + 3] & 0xFFFF)) {
                            int refCellEnd = getSegmentEnd(prevFrame, ri);
                            // The first record of the matching cell is the anchor; later positions
                            // are taken relative to it, so they move with this frame's tile.
                            int anchorX = prevCommands[refCmdIndex + 1];
                            int anchorY = prevCommands[refCmdIndex + 2];
                            int matchIndex = 0;
                            // The do-while always moves at least one record, so targetMatch 0 or 1
                            // both stop at the first type 0 record after the anchor. For example,
                            // targetMatch 2 stops at the second one. Running past refCellEnd means no
                            // match.
                            do {
                                refCmdIndex += commandLengths[prevCommands[refCmdIndex]];
                                if (refCmdIndex < refCellEnd && prevCommands[refCmdIndex] == 0) {
                                    matchIndex++;
                                }
                            } while (matchIndex < targetMatch && refCmdIndex < refCellEnd);
                            if (outBounds != null) {
                                hitFound = true;
                                // Reads the record that occupies the final commandLengths[7] (3)
                                // shorts of the cell, and reports its offset from the anchor moved
                                // to this tile's screen position.
                                int nextIndex = refCellEnd - commandLengths[7];
                                outBounds[0] = drawX + prevCommands[nextIndex + 1] - anchorX;
                                outBounds[1] = drawY + prevCommands[nextIndex + 2] - anchorY;
                            }
                            if (refCmdIndex < refCellEnd) {
                                int x = prevCommands[refCmdIndex + 1] - anchorX;
                                int y = prevCommands[refCmdIndex + 2] - anchorY;
                                int refTile = prevCommands[refCmdIndex + 3];
                                int refIndex = tileDefs[0][refTile];
                                short refRefX = tileDefs[1][refTile];
                                short refRefY = tileDefs[2][refTile];
                                short refRefW = tileDefs[3][refTile];
                                short refRefH = tileDefs[4][refTile];
                                Image refTileSet = tileSet[refIndex & 0xFFFF];
                                int refFlip = 0;
                                if (refTileSet != null) {
                                    if (isFlipped == false && command == 11 || (isFlipped == true && command == 0)) {
                                        refFlip = 2;
                                        // The offset is mirrored about the tile widths. For
                                        // example, x 10, refRefW 8 and refW 16 give -10 - (8 - 16)
                                        // = -2.
                                        x = -x - (refRefW - refW);
                                    }
                                    drawImageRegion(refTileSet, refRefX, refRefY, refRefW, refRefH, refFlip, x + drawX, y + drawY);
                                }
                            }
                            // Only the first cell whose tile matches is used.
                            break;
                        }
                    }
                }
            } else {
                // Unlike drawFrame, types 2 and 7 get here too; drawCommand's default branch draws
                // nothing for them.
                drawCommand(dx, dy, commands, cmdIndex, isFlipped ? -1 : 1);
            }
            cmdIndex += commandLengths[command];
        }
        return hitFound;
    }

    // direction is 1 for normal drawing and -1 for mirrored drawing.
    private static void drawCommand(int dx, int dy, short[] commands, int index, int direction) {
        short command = commands[index];
        switch (command) {
            case 3, 4, 5, 6 -> {
                short w = commands[index + 3];
                short h = commands[index + 4];
                int x = dx + direction * commands[index + 1];
                int y = dy + commands[index + 2];
                if (direction < 0) {
                    x -= w;
                }
                switch (command) {
                    case 3 -> drawRect(x, y, w, h);
                    case 4 -> fillRect(x, y, w, h);
                    case 5 -> graphics.fillArc(x, y, w, h, 0, 360);
                    case 6 -> graphics.drawArc(x, y, w, h, 0, 360);
                }
            }
            case 8 -> {
                // Lines mirror each end point separately and need no width correction.
                int x1 = dx + direction * commands[index + 1];
                int y1 = dy + commands[index + 2];
                int x2 = dx + direction * commands[index + 3];
                int y2 = dy + commands[index + 4];
                graphics.drawLine(x1, y1, x2, y2);
            }
            // Type 10 keeps a palette entry in its first field rather than a coordinate.
            case 10 -> applyPaletteColor(commands[index + 1]);
            default -> {
            }
        }
    }

    public static final int getFrameLength(int frameIndex) {
        // The mirror bit is masked off, so a mirrored index reads the same data as the plain
        // frame.
        return frameData[frameIndex & ~0x4000].length;
    }

    public static final short getFrameValue(int frameIndex, int frameOffset) {
        return frameData[frameIndex & ~0x4000][frameOffset];
    }

    /**
     * Measures a cell's horizontal extent as the span from the smallest left edge to the largest
     * right edge over its records. For example, a tile at x -8 with width 16 and a line from 4 to
     * 20 give -8..20, a width of 28.
     */
    public static final int getFrameWidth(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // An empty cell must return here: with no records the bounds stay at their start values,
        // and MIN_VALUE - MAX_VALUE wraps to 1.
        if (cmdIndex == cellEnd) {
            return 0;
        }
        for (; cmdIndex < cellEnd; cmdIndex += commandLengths[commands[cmdIndex]]) {
            short command = commands[cmdIndex];
            // Palette records have no position and are left out of the bounds.
            if (command != 10) {
                int edge1 = (switch (commands[cmdIndex]) {
                    case 0, 1, 2, 3, 4, 5, 6, 7, 9, 11 -> commands[cmdIndex + 1];
                    case 8 -> {
                        int p1 = commands[cmdIndex + 1];
                        int p2 = commands[cmdIndex + 3];
                        // A line may run either way, so its left edge is the smaller x and its
                        // extent is the absolute difference.
                        yield p1 < p2 ? p1 : p2;
                    }
                    default -> 0;
                });
                int diff = (switch (commands[cmdIndex]) {
                    case 0, 11 -> {
                        int ref = commands[cmdIndex + 3] & 0xFFFF;
                        // Tile records take their width from tileRects row 3 and not from
                        // the record itself.
                        yield tileRects[3][ref];
                    }
                    // Anchor records (type 2) add their third field as a width, like rectangles
                    // and arcs do.
                    case 1, 2, 3, 4, 5, 6 -> commands[cmdIndex + 3];
                    case 8 -> Math.abs(commands[cmdIndex + 1] - commands[cmdIndex + 3]);
                    // Types 7 and 9 only add a point at their x, with no width.
                    case 9 -> 0;
                    default -> 0;
                });
                int edge2 = edge1 + diff;
                minX = Math.min(minX, edge1);
                maxX = Math.max(maxX, edge2);
            }
        }
        return maxX - minX;
    }

    /**
     * Works the same as getFrameWidth on the y axis, using fields 2 and 4, and tile heights from
     * tileRects row 4. The empty-cell guard avoids the same overflow.
     */
    public static final int getFrameHeight(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        if (cmdIndex == cellEnd) {
            return 0;
        }
        for (; cmdIndex < cellEnd; cmdIndex += commandLengths[commands[cmdIndex]]) {
            short command = commands[cmdIndex];
            if (command != 10) {
                int edge0 = (switch (commands[cmdIndex]) {
                    case 0, 1, 2, 3, 4, 5, 6, 7, 9, 11 -> commands[cmdIndex + 2];
                    case 8 -> {
                        int p1 = commands[cmdIndex + 2];
                        int p2 = commands[cmdIndex + 4];
                        yield p1 < p2 ? p1 : p2;
                    }
                    default -> 0;
                });
                int diff = (switch (commands[cmdIndex]) {
                    case 0, 11 -> {
                        int ref = commands[cmdIndex + 3] & 0xFFFF;
                        yield tileRects[4][ref];
                    }
                    case 1, 2, 3, 4, 5, 6 -> commands[cmdIndex + 4];
                    case 8 -> Math.abs(commands[cmdIndex + 2] - commands[cmdIndex + 4]);
                    case 9 -> 0;
                    default -> 0;
                });
                int edge1 = edge0 + diff;
                minY = Math.min(minY, edge0);
                maxY = Math.max(maxY, edge1);
            }
        }
        return maxY - minY;
    }

    /**
     * Counts the type 7 marker records in one cell, which gives the highest markerIndex plus one
     * for getMarker.
     */
    public static final int countMarkers(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int markerCount = 0;
        int cellEnd;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        for (cellEnd = getSegmentEnd(frameIndex, cellIndex); cmdIndex < cellEnd; cmdIndex += commandLengths[commands[cmdIndex]]) {
            markerCount += (commands[cmdIndex] == 7) ? 1 : 0;
        }
        return markerCount;
    }

    /**
     * Finds the markerIndex-th (zero-based) type 7 record in the cell and writes its x and y into
     * results. In a mirrored frame x is negated but no width is subtracted, because a marker is a
     * point. On a miss both values are set to 0 and false is returned.
     */
    public static final boolean getMarker(int[] results, int frameIndex, int cellIndex, int markerIndex) {
        boolean flipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            flipped = true;
        }
        int markerCount = 0;
        int cellEnd;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][cellIndex];
        for (cellEnd = getSegmentEnd(frameIndex, cellIndex); cmdIndex < cellEnd; cmdIndex += commandLengths[commands[cmdIndex]]) {
            if (commands[cmdIndex] == 7) {
                if (markerCount == markerIndex) {
                    results[0] = commands[cmdIndex + 1];
                    results[1] = commands[cmdIndex + 2];
                    if (flipped) {
                        results[0] = -results[0];
                    }
                    return true;
                }
                markerCount++;
            }
        }
        results[0] = 0;
        results[1] = 0;
        return false;
    }

    // Anchors are always read from the first cell of the frame.
    public static final boolean getAnchor(int[] results, int frameIndex, int cellIndex, int anchorIndex) {
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
        }
        int anchorCount = 0;
        int cellEnd;
        short[] commands = frameCommands[frameIndex];
        int cmdIndex = cellStarts[frameIndex][0];
        for (cellEnd = getSegmentEnd(frameIndex, 0); cmdIndex < cellEnd; cmdIndex += commandLengths[commands[cmdIndex]]) {
            if (commands[cmdIndex] == 2) {
                if (anchorCount == anchorIndex) {
                    results[0] = commands[cmdIndex + 1];
                    results[1] = commands[cmdIndex + 2];
                    results[2] = commands[cmdIndex + 3];
                    results[3] = commands[cmdIndex + 4];
                    return true;
                }
                anchorCount++;
            }
        }
        results[0] = 0;
        results[1] = 0;
        results[2] = 0;
        results[3] = 0;
        return false;
    }

    public static final void drawAnimation(Animation animation, int x, int y) {
        // The mirror bit in the animation's frameIndex passes through, so mirrored animations draw
        // mirrored.
        drawFrame(animation.frameIndex, animation.cellIndex, x, y);
    }

    public static final void setActiveBank(int bank) {
        // Matches the three banks allocated in banks; an index outside 0..2 is ignored and keeps
        // the current bank.
        if (bank >= 0 && bank < 3) {
            activeBank = bank;
        }
    }

    private static void clearObjects(Drawable[] array, Drawable sample) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    public static final void clearRefs(Entity[] array, Entity sample) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    public static final void fillBytes(byte[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            // The cast keeps only the low 8 bits; for example, 300 is stored as 44.
            array[i] = (byte) value;
        }
    }

    public static final void fillShorts(short[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = (short) value;
        }
    }

    public static final void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static final int indexOfInt(int target, int[] values) {
        for (int i = 0; i < values.length; i++) {
            // Compares by value, so an index is returned only for an exact int match; -1 means not
            // found.
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShort(int target, short[] values) {
        // Short values are sign-extended before comparison, so target -1 matches a stored 0xFFFF,
        // while target 65535 never matches.
        return indexOfShortFrom(target, values, 0);
    }

    public static final int indexOfByte(int target, byte[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfObject(Entity target, Entity[] values) {
        for (int i = 0; i < values.length; i++) {
            // Null slots are skipped, and equality is decided by the stored element's equals.
            if (values[i] != null && values[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShortFrom(int target, short[] values, int startIndex) {
        for (int i = startIndex; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfNextType2(int unused, short[] values, int startIndex) {
        // Scans circularly from startIndex. For example, with length 5 and start 3 it checks 3, 4,
        // 0, 1, 2. It returns the first slot holding exactly 2, and -1 for an empty array.
        for (int i = startIndex; i < values.length + startIndex; i++) {
            int index = i % values.length;
            if (values[index] == 2) {
                return index;
            }
        }
        return -1;
    }

    public static final int indexOfFlag2(int unused, short[] values) {
        for (int i = 0; i < values.length; i++) {
            // Tests bit 1 of each value, unlike indexOfNextType2, which needs the whole value to
            // equal 2.
            if ((values[i] & 2) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthNonZeroByte(int n, byte[] values, int unusedFlags) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // The post-increment compares the count before adding one, so n 0 gives the first
            // non-zero byte. Short-circuiting means only non-zero bytes are counted, and a
            // negative n always gives -1.
            if (values[i] != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthMaskedShort(int n, short[] values, int mask) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // Counts only elements that share a bit with mask, in the same way as nthNonZeroByte;
            // a mask of 0 never matches.
            if ((values[i] & mask) != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthMaskedInt(int n, int[] values, int mask) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & mask) != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int countByte(int target, byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedInt(int mask, int[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // Counts elements sharing at least one bit with mask, not elements equal to it.
            if ((values[i] & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedShort(int mask, short[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    public static byte[][] passThroughBytes2D(byte[][] array) {
        // Returns the same array reference; no copy is made, so changes show in both.
        return array;
    }

    public static short[][] passThroughShorts2D(short[][] array) {
        return array;
    }

    public static int[][] passThroughInts2D(int[][] array) {
        return array;
    }

    public static byte[][][] passThroughBytes3D(byte[][][] array) {
        return array;
    }

    public static void clearFlags() {
        // The chained assignment sets all four flags to false in one statement.
        leftHeld = rightHeld = upHeld = downHeld = false;
    }

    public static void loadFlags() {
        leftHeld = isHeld(648);
        rightHeld = isHeld(1296);
        upHeld = isHeld(416);
        downHeld = isHeld(1600);
        // The four codes are queried again rather than reusing the flags just read; focus is
        // cleared if any one reports held.
        boolean anyButton = isHeld(648) || isHeld(1296) || isHeld(416) || isHeld(1600);
        if (anyButton) {
            TownController.clearFocus();
        }
    }

    public static void updateCursor() {
        // Focus is cleared on every call, before either branch is chosen.
        TownController.clearFocus();
        Entity selected;
        if ((selected = targetEntity) != null && settled) {
            // Choosing the active character on the world map opens the place list; choosing any
            // other screen object, or the player elsewhere, starts placement with it (its menu).
            if (selected != null && selected.equals(TownController.activeCharacter) && TownController.isIdentityMode()) {
                TownController.openPlacesList();
            } else {
                TownController.beginPlacement(selected);
            }
        } else if (TownController.screenMode == 5 && settled) {
            // In screen mode 5 the cursor position is converted to a tile, and action 76 is queued
            // only for walkable tiles.
            int tx = Game.town.screenToTileX(cursorPosX, cursorPosY);
            int ty = Game.town.screenToTileY(cursorPosX, cursorPosY);
            if (Game.town.isWalkable(MathUtil.tileCenterX(tx), MathUtil.tileCenterY(ty))) {
                TownController.enqueueAction(76, null, tx, ty);
            }
        }
    }

    public static void drawOverlay() {
        // A panelStage of 1 turns off the whole overlay.
        if (panelStage == 1) {
            return;
        }
        // overlayX and overlayY serve here as the overlay's screen x and y.
        overlayX = cursorPosX;
        overlayY = cursorPosY;
        // While scrolling with an active screen object, the target point is used instead of the
        // cursor.
        if (TownController.placesListOpen && targetEntity != null) {
            overlayX = targetX;
            overlayY = targetY;
        }
        // Positions are kept in 16.16 fixed point.
        overlayX = (overlayX >> 16) + Game.town.offsetX();
        // For example, a cursor x of 80 << 16 becomes 80 plus the camera's x offset.
        overlayY = (overlayY >> 16) + Game.town.offsetY();
        if (TownController.placesListOpen) {
            TownController.drawLabelAt(overlayX, overlayY);
        } else {
            drawAnimation(cursorAnimation, overlayX, overlayY);
            // The label box appears only while settled, with an active object, and while settledTime
            // is below 1000.
            if (settled && targetEntity != null && settledTime < 1000) {
                int labelId = targetEntity.getLabelId();
                if (labelId != 4) {
                    int labelWidth = textWidthById(labelId, 1);
                    int boxWidth = labelWidth;
                    int boxHeight = lineHeights[1] - 2;
                    // Adds 3 pixels of padding on each side horizontally and 2 vertically around
                    // the text.
                    boxWidth += 3 + 3;
                    boxHeight += 2 + 2;
                    // The box sits 5 pixels up and left of the point, and only its left edge is
                    // clamped to 0. For example, text width 40 at x 30 gives a box width of 46 and
                    // a left of 30 - 5 - 46 = -21, which is raised to 0.
                    int boxX = Math.max(0, overlayX - 5 - boxWidth);
                    int boxY = overlayY - 5 - boxHeight;
                    applyPaletteColor(77);
                    // The fill is drawn first so the outline, inset by one pixel, stays visible on
                    // top of it.
                    drawRect(boxX, boxY, boxWidth, boxHeight);
                    applyPaletteColor(76);
                    fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
                    // The text is placed at the box's centre, found as its left padding plus half
                    // the text width.
                    drawTextById(labelId, 1, boxX + 3 + (labelWidth >> 1), boxY + 2, 17);
                }
            }
        }
    }

   /*
   * Moves a selection cursor, runs a staged panel, and draws several full-screen menus, with all
   * state held in static fields that update, tick, handlePanelInput and draw share. The cursor lives in
   * 16.16 fixed-point world coordinates (cursorPosX, cursorPosY). update either glides it onto a
   * Entity chosen by the held direction, or moves it freely and clamps it to the world edges. open
   * records a panel kind and its label ids and enters stage 1 through setPanelStage. tick then moves
   * panelStage through stages 2, 3, 4 and 5 on camera and timer conditions, handlePanelInput advances
   * stage 3 on a press, and draw renders the current stage. multiplyFixed and divideFixed supply the
   * 16.16 arithmetic used throughout.
   */


    /**
     * Called once per frame with the elapsed step. It picks a new target from the held direction,
     * glides or free-moves the cursor, and then sets the cursor animation frame.
     */
    public static void update(int step)
    {
        // While a transition runs nothing moves, not even the cooldown or the cursor animation.
        if (TownController.inTransition())
        {
            return;
        }

        if (!TownController.menuOpen)
        {
            if (!gliding && cooldown <= 0)
            {
                // A unit direction in 16.16: rightHeld alone gives dx = 65536, and holding both
                // horizontal flags gives 0.
                int dx = (rightHeld ? 65536 : 0) + (leftHeld ? -65536 : 0);
                int dy = (downHeld ? 65536 : 0) + (upHeld ? -65536 : 0);
                if (dx != 0 || dy != 0)
                {
                    // A pick is tried while a direction is held, no glide is in progress and the
                    // lock cooldown has run out, so holding a key hops between entities in steps.
                    int angle = atan2Fixed(dy, dx);
                    int rangeX = TownController.panelWidth << 16;
                    int rangeY = TownController.panelHeight << 16;
                    Entity best = null;
                    // Candidate distances are measured in 1/256 units, so the start value
                    // (720·16)² = 132710400 rejects anything more than 11520/256 = 45 units away.
                    long bestDist = 720L * 16 * 720L * 16;
                    int savedX = cursorPosX;
                    int savedY = cursorPosY;
                    int baseAngle = trigReduce(angle);
                    Entity[] entities;
                    int count = (entities = TownController.getEntities()).length;
                    int sel = selectedIndex;
                    for (int k = 0; k < count; k++)
                    {
                        Entity c;
                        (c = entities[k]).readPosition(TownController.offsetBuf);
                        int ex = TownController.offsetBuf[0];
                        int ey = TownController.offsetBuf[1];
                        // The current target is skipped, so a pick always moves to a different
                        // entity, and only entities accepting selectedIndex are considered.
                        if ((c == null || !c.equals(targetEntity)) && c.accepts(sel))
                        {
                            int absX = Math.abs(savedX - ex);
                            int absY = Math.abs(savedY - ey);
                            // A candidate must lie inside the panel-sized box around the cursor,
                            // must not sit exactly on it, and must lie within 51472 angle units
                            // either side of the held direction; trigReduce lets this test work
                            // across the wrap point.
                            if (absX <= rangeX && absY <= rangeY && (absX != 0 || absY != 0) && Math.abs(trigReduce(baseAngle - atan2Fixed(ey - savedY, ex - savedX))) < 12868 * 4)
                            {
                                // Shifting right by 8 keeps the squared distance in the same 1/256
                                // units as bestDist.
                                long dxL = savedX - ex >> 8;
                                long dyL = savedY - ey >> 8;
                                long dist;
                                if ((dist = dxL * dxL + dyL * dyL) < bestDist)
                                {
                                    best = c;
                                    bestDist = dist;
                                }
                            }
                        }
                    }
                    if (best != null)
                    {
                        // A hit starts a glide onto the entity; the cooldown stops free movement
                        // from taking over on the next frames.
                        setTarget(best);
                        cooldown = 200;
                    }
                }
            }

            if (gliding)
            {
                // The target position is re-read every frame, so the glide follows an entity that
                // moves.
                if (targetEntity != null)
                {
                    targetEntity.readPosition(TownController.offsetBuf);
                    targetX = TownController.offsetBuf[0];
                    targetY = TownController.offsetBuf[1];
                }

                // Glide speed is 19660 per step, about 0.3 units; for example step 16 gives
                // 314560, about 4.8 units.
                int stepX = step * 19660;
                int dxCur = targetX - cursorPosX >> 8;
                int dyCur = targetY - cursorPosY >> 8;
                // The distance comes out in 1/256 units; shifting it left by 8 compares it with
                // stepX in 16.16, and the cursor snaps once one step covers the gap.
                int dist = hypot(dxCur, dyCur);
                if (stepX >= dist << 8)
                {
                    cursorPosX = targetX;
                    cursorPosY = targetY;
                }
                else
                {
                    // ratio = stepX / dist. Multiplying the 1/256 delta by it gives a 16.16 move
                    // of exactly stepX along the line to the target.
                    int ratio = divideFixed(stepX, dist);
                    cursorPosX += multiplyFixed(dxCur, ratio);
                    cursorPosY += multiplyFixed(dyCur, ratio);
                }

                // Arrival sets settled and ends the glide.
                settled = cursorPosX == targetX && cursorPosY == targetY;
                gliding = gliding && !settled;
            }
            else if (cooldown <= 0)
            {
                // Free speed is 13107 per step, about 0.2 units; for example step 10 moves 131070,
                // about 2 units.
                int dx = step * ((rightHeld ? 13107 : 0) + (leftHeld ? -13107 : 0));
                int dy = step * ((downHeld ? 13107 : 0) + (upHeld ? -13107 : 0));
                cursorPosX += dx;
                cursorPosY += dy;
                if (dx != 0 || dy != 0)
                {
                    // Any free movement drops the lock.
                    targetEntity = null;
                    cooldown = 0;
                    MapInfo mapInfo;
                    // The world is columns·16 wide and rows·8 tall, and the cursor keeps 15 units
                    // (983040) from each edge; for example 20 columns give an X limit of (320 −
                    // 15)·65536.
                    int limitX = ((mapInfo = Game.town.getMapInfo()).columns << 4 << 16) - 983040;
                    int limitY = (mapInfo.rows << 3 << 16) - 983040;
                    cursorPosX = clamp(cursorPosX, 983040, limitX);
                    cursorPosY = clamp(cursorPosY, 983040, limitY);
                    targetX = cursorPosX;
                    targetY = cursorPosY;
                    settled = true;
                    settledTime = 0;
                }
                else if (targetEntity != null && settled)
                {
                    // With no input and a lock, the cursor sits exactly on the target and follows
                    // it.
                    targetEntity.readPosition(TownController.offsetBuf);
                    targetX = TownController.offsetBuf[0];
                    targetY = TownController.offsetBuf[1];
                    cursorPosX = TownController.offsetBuf[0];
                    cursorPosY = TownController.offsetBuf[1];
                }
            }

            if (settled)
            {
                // settledTime counts how long the cursor has been at rest, and resets when it
                // moves.
                settledTime += step;
            }
            else
            {
                settledTime = 0;
            }
        }

        // The cooldown runs down only while locked, so it is still 200 when a later lock begins
        // after free movement.
        if (targetEntity != null && cooldown > 0)
        {
            cooldown -= step;
        }

        // Frame 0xe7 is shown when resting on a locked target or when TownController.highlightCursor is
        // set, and 0xe6 otherwise.
        cursorAnimation.setFrame(settled && (targetEntity != null || TownController.highlightCursor()) ? 0xe7 : 0xe6, 4);
        cursorAnimation.advance(step);
    }

    /**
     * With a target, reads its position and starts a glide onto it; with null, pins the target to
     * the cursor's current spot and stops any glide. targetEntity is replaced in both cases.
     */
    public static void setTarget(Entity target)
    {
        targetEntity = target;
        if (target != null)
        {
            target.readPosition(TownController.offsetBuf);
            targetX = TownController.offsetBuf[0];
            targetY = TownController.offsetBuf[1];
            gliding = true;
            settledTime = 0;
        }
        else
        {
            targetX = cursorPosX;
            targetY = cursorPosY;
            gliding = false;
        }
    }

    /**
     * Sets selectedIndex to 1 and drops the lock when the current target does not accept that
     * index.
     */
    public static void resetTarget()
    {
        selectedIndex = 1;
        if (targetEntity == null || !targetEntity.accepts(1))
        {
            setTarget(null);
        }
    }

    /**
     * True for any stage other than 0, 1 and 5, which in the staged flow means 2, 3 and 4.
     */
    public static boolean isActive()
    {
        if (panelStage != 0 && panelStage != 1 && panelStage != 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts a panel. setPanelStage(1) runs before the per-kind ids are chosen, so the previous lock is
     * saved before the cursor moves to the active character. Each kind picks a top label (idA), an
     * optional bottom label (idB) and one flag bit for Game.loadAllAssets. Kind 0 uses arg as the
     * top label, kinds 4 to 6 use it as the bottom label, and value becomes the title key.
     */
    public static void open(int kind, int arg, int value)
    {
        Game.data.reset();
        vibrate(500);
        panelKind = kind;
        TownController.enterState(19);
        setPanelStage(1);
        int flag = 0;
        int idA = -1;
        int idB = -1;
        // The flags are single bits from 1<<18 up to 1<<24, with kinds 5 and 6 sharing 1<<23; kind
        // 8 and any unknown kind keep flag 0 and both ids at −1.
        switch (kind)
        {
        case 0:
            idA = arg;
            flag = 262144;
            break;
        case 1:
            idA = 681;
            flag = 524288;
            break;
        case 2:
            idA = 680;
            flag = 1048576;
            break;
        case 3:
            idA = 682;
            flag = 2097152;
            break;
        case 4:
            idA = 683;
            idB = arg;
            flag = 4194304;
            break;
        case 5:
            idA = 685;
            idB = arg;
            flag = 8388608;
            break;
        case 6:
            idA = 687;
            idB = arg;
            flag = 8388608;
            break;
        case 7:
            idA = Game.data.getGoalTextId(Game.data.getPendingGoal());
            idB = 689;
            flag = 16777216;
            break;
        case 8:
            // Kind 8 creates its two indicator animations once and reuses them until stage 5
            // clears them.
            if (upIndicator == null)
            {
                (upIndicator = new Animation()).setFrame(52, 4);
            }

            if (downIndicator == null)
            {
                (downIndicator = new Animation()).setFrame(51, 4);
            }

            // layout[4] and layout[5] become the right and bottom edges of the anchored text area.
            getAnchor(layout, 53, 0, 0);
            layout[4] = layout[0] + layout[2];
            layout[5] = layout[1] + layout[3];
            Font.setFont(fonts[0]);
            int labelHeight = Font.getLineHeight();
            Font.setFont(fonts[1]);
            int valueHeight = Font.getLineHeight();
            upIndicatorHeight = getFrameHeight(52, 0);
            downIndicatorHeight = getFrameHeight(51, 0);
            // The number of body lines that fit: for height 100, title font 12, indicators 8 and 8
            // and body font 9, this is (100 − 12 − 16) / 9 = 8.
            visiblePageLines = (layout[3] - labelHeight - upIndicatorHeight - downIndicatorHeight) / valueHeight;
            reportPage = 0;
            firstPageLine = 1;
            (pageOneValues = new Drawable[3])[0] = numberToText(Game.data.reportHunger);
            // The player's numbers are rendered as text up front: pageOneValues fill page 1, pageTwoValues
            // page 2 and pageThreeValues page 3 when draw builds each page.
            pageOneValues[1] = numberToText(Game.data.getReportEnergy());
            pageOneValues[2] = numberToText(Game.data.getReportFun());
            (pageTwoValues = new Drawable[7])[0] = numberToText(Game.data.reportEarned);
            pageTwoValues[1] = numberToText(Game.data.reportSpent);
            pageTwoValues[2] = numberToText(Game.data.reportEarned - Game.data.reportSpent);
            pageTwoValues[3] = numberToText(Game.data.reportFood);
            pageTwoValues[4] = numberToText(Game.data.reportItems);
            pageTwoValues[5] = numberToText(Game.data.reportBills);
            pageTwoValues[6] = numberToText(Game.data.reportOther);
            pageThreeValues = new Drawable[4];
            int[] slots = Game.data.getSkillLevels();
            // getSkillLevels must return at least four entries.
            for (int k = 0; k < pageThreeValues.length; k++)
            {
                pageThreeValues[k] = numberToText(slots[k]);
            }

            Game.data.startTimer(2000, false);
            break;
        }

        // Kind 8 reaches this line with flag 0 and both ids at −1, so drawOptions draws no label
        // above or below it.
        Game.loadAllAssets(flag);
        (activeDialog = new Animation()).setFrame(250, 4);
        topLabelId = idA;
        bottomLabelId = idB;
        titleKey = value;
    }

    /**
     * Enters a panel stage. It resets TownController.tickCounter, which stages 2 and 4 measure, and always
     * ends with TownController.refreshFlags.
     */
    private static void setPanelStage(int state)
    {
        panelStage = state;
        TownController.tickCounter = 0;
        switch (state)
        {
        case 1:
            // The current lock is saved so that stage 5 can restore it.
            savedTarget = targetEntity;
            setTarget(TownController.getActiveCharacter());
            break;
        case 5:
            setTarget(savedTarget);
            savedTarget = null;
            // The mask 33292288 equals 2^25 − 2^18, covering every bit from 1<<18 to 1<<24 that
            // open may apply.
            Game.invalidate(33292288, -1);
            switch (panelKind)
            {
            case 0:
                TownController.exitTo(1);
                break;
            case 3:
                // When the player is ready, kind 3 goes back to stage 2. The nested setPanelStage sets
                // panelStage to 2 and resets the timer, and the cleanup below still runs, so the
                // flow restarts with the dialog references cleared.
                if (Game.data.isReady())
                {
                    TownController.showTownMessage(694);
                    setPanelStage(2);
                    break;
                }
                TownController.enterState(5);
                break;
            default:
                TownController.enterState(5);
                break;
            }

            // All panel images and animations are released, so a later open must rebuild them.
            activeDialog = null;
            upIndicator = null;
            downIndicator = null;
            pageOneValues = null;
            pageTwoValues = null;
            pageThreeValues = null;
            canScrollUp = false;
            canScrollDown = false;
            firstPageLine = 1;
            pageTitle = null;
            pageText = null;
            pageLines = null;
            break;
        }

        TownController.refreshFlags();
    }

    /**
     * Advances the panel animations and moves the stages on. Stage 1 waits for the camera to
     * settle, and stages 2 and 4 wait for TownController.tickCounter to pass 500 and 1000.
     */
    public static void tick(int step)
    {
        panelTime += step;
        if (activeDialog != null)
        {
            activeDialog.advance(step);
        }

        if (upIndicator != null)
        {
            upIndicator.advance(step);
        }

        if (downIndicator != null)
        {
            downIndicator.advance(step);
        }

        switch (panelStage)
        {
        case 1:
            // Once the camera settles, the lock on the active character is dropped and the timed
            // stage 2 begins.
            TownController.stepCamera(step);
            if (TownController.cameraSettled)
            {
                setTarget(null);
                setPanelStage(2);
            }
            break;
        case 2:
            if (TownController.tickCounter > 500)
            {
                setPanelStage(3);
            }
            break;
        case 3:
            // The indicators apply only to kind 8 when the page has more lines than fit; for 12
            // lines and visiblePageLines 8, firstPageLine ranges 1 to 5, so up shows above 1 and down shows below 5.
            if (panelKind == 8 && pageLines != null && pageLines[0] > visiblePageLines)
            {
                if (firstPageLine > 1)
                {
                    canScrollUp = true;
                }
                else
                {
                    canScrollUp = false;
                }

                if (firstPageLine < pageLines[0] - visiblePageLines + 1)
                {
                    canScrollDown = true;
                }
                else
                {
                    canScrollDown = false;
                }
            }

            TownController.footerMeter.advance(step);
            updateScroll(step);
            break;
        case 4:
            if (TownController.tickCounter > 1000)
            {
                setPanelStage(5);
            }
            break;
        }
    }

    /**
     * Only stage 3 reacts. A press of 1, or a busy session, ends the panel; kind 8 first steps
     * through pages 0 to 3, clearing the page cache so draw lays out the next page.
     */
    public static void handlePanelInput()
    {
        switch (panelStage)
        {
        case 3:
            if (isPressed(1) || Game.isSelectPressed())
            {
                if (panelKind == 8)
                {
                    canScrollUp = false;
                    canScrollDown = false;
                    firstPageLine = 1;
                    pageTitle = null;
                    pageText = null;
                    pageLines = null;
                    // Pressing on the last page keeps reportPage at 3 and moves to stage 4.
                    if (++reportPage > 3)
                    {
                        reportPage = 3;
                        setPanelStage(4);
                    }
                }
                else
                {
                    setPanelStage(4);
                }
            }

            // Keys 32 and 64 scroll one line at a time, clamped to the same range 1 to lines −
            // visiblePageLines + 1 that tick uses.
            if (pageLines != null && pageLines[0] > visiblePageLines)
            {
                if (isPressed(32))
                {
                    firstPageLine = Math.max(1, firstPageLine - 1);
                }

                if (isPressed(64))
                {
                    firstPageLine = Math.min(pageLines[0] - visiblePageLines + 1, firstPageLine + 1);
                }
            }
            break;
        }
    }

    /**
     * Draws the current stage. The labelled block lets unknown stages skip the status bar, while
     * stages 1 to 4 end with it.
     */
    public static void draw()
    {
        drawBlock:
        {
            switch (panelStage)
            {
            case 1:
                TownController.drawScene();
                break;
            case 2:
            case 3:
            case 4:
            {
                drawFrame(50, 0, 88, 102);
                Drawable titleLabel = null;
                // The title is resolved once per frame and used only by kinds 1 to 3.
                if (titleKey != -1)
                {
                    titleLabel = getTextSlot(Game.data.labelFor(titleKey));
                }

                switch (panelKind)
                {
                case 0:
                    drawOptions(54, Game.getLabelImage(), getTextSlot(690));
                    break;
                case 1:
                    drawOptions(58, Game.getLabelImage(), titleLabel);
                    break;
                case 2:
                    drawOptions(57, Game.getLabelImage(), titleLabel);
                    break;
                case 3:
                    drawOptions(60, Game.getLabelImage(), titleLabel);
                    break;
                case 4:
                    drawOptions(59, null, null);
                    break;
                case 5:
                    drawOptions(55, null, null);
                    break;
                case 6:
                    drawOptions(56, null, null);
                    break;
                case 7:
                    drawOptions(59, null, null);
                    break;
                case 8:
                {
                    drawFrame(53, 0, 88, 102);
                    Font.setFont(fonts[0]);
                    int textY = 102 + layout[1] + Font.getLineHeight();
                    // the graphics clip bounds are captured so they can be handed back to setClip
                    // after the page text is drawn inside the layout box.
                    int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
                    setClip(88 + layout[0], 102 + layout[1], layout[2], layout[3]);
                    int labelId = 0;
                    switch (reportPage)
                    {
                    case 0:
                        labelId = 959;
                        pageText = Font.loadString(960, null);
                        break;
                    case 1:
                    {
                        labelId = 961;
                        // The page label is rendered and then combined with the pre-rendered
                        // numbers of that page.
                        pageText = Font.loadString(962, null).withArgs(pageOneValues);
                        break;
                    }

                    case 2:
                    {
                        labelId = 963;
                        pageText = Font.loadString(964, null).withArgs(pageTwoValues);
                        break;
                    }

                    case 3:
                    {
                        labelId = 965;
                        pageText = Font.loadString(966, null).withArgs(pageThreeValues);
                        break;
                    }
                    }

                    pageTitle = Font.loadString(labelId, null);
                    Font.setFont(fonts[0]);
                    Font.drawText(pageTitle, 88, textY, 33);
                    Font.setFont(fonts[1]);
                    // The page text is wrapped to the layout width, reusing the pageLines
                    // array; index 0 holds the line count that tick and handlePanelInput read.
                    pageLines = layoutLines(pageText, pageLines, layout[2]);
                    // At most visiblePageLines lines are drawn from firstPageLine; for 12 lines and firstPageLine 5, min(8,
                    // 12 − 5 + 1) = 8 lines, ending on the last one.
                    drawLines(pageText, pageLines, firstPageLine, Math.min(visiblePageLines, pageLines[0] - firstPageLine + 1), 88, textY + upIndicatorHeight, 17);
                    setClip(clip[0], clip[1], clip[2], clip[3]);
                    if (canScrollUp)
                    {
                        upIndicator.drawAt(88, textY + upIndicatorHeight);
                    }

                    if (canScrollDown)
                    {
                        downIndicator.drawAt(88, 102 + layout[1] + layout[3] - downIndicatorHeight);
                    }
                    break;
                }
                }
                break;
            }
            default:
                break drawBlock;
            }
            TownController.drawStatusBar();
        }
    }

    /**
     * Clears the screen and draws frame kind centred at x 88, with y 110, or 88 for kinds 4 and 7.
     * Markers 0 to 3 of that frame place the top and bottom labels, the character sprite and the
     * footer meter. In stage 3 it also draws the labels above and below the frame.
     */
    private static void drawOptions(int kind, Drawable top, Drawable bottom)
    {
        int y = 0;
        if (panelKind == 4 || panelKind == 7)
        {
            y = -22;
        }

        applyPaletteColor(77);
        fillRect(0, 0, 176, 220);
        y += 110;
        drawFrame(kind, 0, 88, y);
        if (top != null)
        {
            getMarker(TownController.offsetBuf, kind, 0, 0);
            drawTextAligned(top, 1, 88 + TownController.offsetBuf[0], y + 1 + TownController.offsetBuf[1], 17);
        }

        if (bottom != null)
        {
            getMarker(TownController.offsetBuf, kind, 0, 1);
            drawTextAligned(bottom, 1, 88 + TownController.offsetBuf[0], y + 1 + TownController.offsetBuf[1], 17);
        }

        getMarker(TownController.offsetBuf, kind, 0, 2);
        Animation sprite = TownController.activeCharacter.getSprite(0);
        TownController.activeCharacter.drawSprite(sprite.frameIndex, sprite.cellIndex, 88 + TownController.offsetBuf[0], y + TownController.offsetBuf[1]);
        getMarker(TownController.offsetBuf, kind, 0, 3);
        TownController.footerMeter.drawAt(88 + TownController.offsetBuf[0], y + TownController.offsetBuf[1]);
        if (panelStage == 3)
        {
            if (topLabelId != -1)
            {
                // The midpoint between the screen top and the frame's top edge: y 110 and frame
                // height 100 give (110 − 50) >> 1 = 30.
                int upperTextY = y - (getFrameHeight(kind, 0) >> 1) >> 1;
                if (panelKind == 3 || panelKind == 6)
                {
                    int id = topLabelId;
                    // A new id is rendered into slot 0 and resets scrollTimers[0]; the same id reuses
                    // the cached render.
                    if (lastIds[0] != id)
                    {
                        setCache(0, 0, Font.loadString(id, null));
                        lastIds[0] = id;
                        scrollTimers[0] = 1500;
                    }

                    Drawable label;
                    int labelWidth = textWidth(label = labels[0], 0);
                    int startX = 88 - (labelWidth >> 1);
                    Drawable buf;
                    (buf = nextBuffer()).setLength(1);
                    int glyphCount = label.length();
                    int scrollPos;
                    // The wave position is twice scrollOffsets[0]; once it passes the label width
                    // plus 20 it wraps back to 0.
                    if ((scrollPos = scrollOffsets[0] << 1) > labelWidth + 20)
                    {
                        scrollTimers[0] = 1500;
                        scrollOffsets[0] = scrollPos = 0;
                    }

                    int lowBound;
                    // The lifted window is 20 units wide and ends 10 behind scrollPos; scrollPos
                    // 50 lifts glyphs whose pen lies from 20 to 40.
                    int highBound = (lowBound = scrollPos - 10 - 20) + 20;
                    int pen = 0;
                    for (int k = 0; k < glyphCount; k++)
                    {
                        buf.setCharAt(0, label.charAt(k));
                        if (pen >= lowBound && pen <= highBound)
                        {
                            // glyphs inside the moving window are lifted along a fixed-point sine approximation
                            int rawAngle;
                            int quadrant;
                            // The pen's fraction of the window in 16.16 is scaled and offset; at
                            // the window middle the fraction is 32768 and rawAngle = 205887 −
                            // 205887 = 0.
                            rawAngle = multiplyFixed(411775, divideFixed(pen - lowBound << 16, 20 * 65536)) - 205887;
                            // The absolute value is doubled, scaled, and masked to 18 bits, so
                            // bits 16 and 17 give a quadrant 0 to 3 and the low 16 bits the
                            // position inside it.
                            int wave = multiplyFixed(((rawAngle >= 0) ? 1 : -1) * rawAngle << 1, 20861) & 0x3ffff;
                            quadrant = (wave >> 16) & 3;
                            int low = wave & 0xffff;
                            int dir = 1;
                            // Odd quadrants mirror the position, and quadrants 2 and 3 flip the
                            // sign.
                            if ((quadrant & 1) != 0)
                            {
                                dir = -1;
                                low = 65536 - low;
                            }

                            if ((quadrant & 2) != 0)
                            {
                                dir = -dir;
                            }

                            // The polynomial result is in units where 1<<18 is the peak. For
                            // rawAngle 0, low is 0, sq is 0 and sum is 262144, so the lift is
                            // (262144 >> 2)·6 >> 16 = 6 and the glyph is drawn at upperTextY − 12.
                            int half = multiplyFixed(low, 205887) >> 1;
                            int one = 1 << 18;
                            int sq;
                            int twice = (sq = multiplyFixed(half, half)) << 1;
                            int rem = one - twice;
                            int term2 = multiplyFixed(multiplyFixed(sq, twice), 5461);
                            int sum = rem + term2;
                            int term3 = multiplyFixed(multiplyFixed(sq, term2), 2185);
                            drawTextAligned(buf, 0, startX + pen, upperTextY - (((sum - term3 + multiplyFixed(multiplyFixed(sq, term3), 1170)) * dir >> 2) * 6 >> 16) - 6, 6);
                        }
                        else
                        {
                            drawTextAligned(buf, 0, startX + pen, upperTextY, 6);
                        }

                        // Each glyph advances the pen by its own width, so lifted and flat glyphs
                        // stay in one row.
                        pen += textWidth(buf, 0);
                    }
                }
                else
                {
                    // Kinds without the wave draw slot 0 text centred on the same line.
                    drawCachedText(0, topLabelId, 0, messageWidth, 88, upperTextY, 3);
                }
            }

            if (bottomLabelId != -1)
            {
                // The midpoint between the frame's bottom edge and y 205: y 110 and height 100
                // give 205 − (45 >> 1) = 183.
                int lowerTextY = 205 - (205 - (y + (getFrameHeight(kind, 0) >> 1)) >> 1);
                if (panelKind == 4)
                {
                    // Kind 4 raises the bottom label by the first bitmap metric.
                    lowerTextY -= lineHeights[0];
                }

                drawCachedText(0, bottomLabelId, 0, messageWidth, 88, lowerTextY, 3);
            }
        }
    }

    // Fade-in of the layer just drawn; MIDP draws it opaque, so nothing is left to do.
    private static void fadeInLayer(int value, int second)
    {
    }

    private static void fillScreen(int palette)
    {
        applyPaletteColor(palette);
        fillRect(0, 0, 176, 220);
    }

    private static void drawHeader()
    {
        drawFrame(89, 8, 88, 110);
    }

    /**
     * Draws a list box whose row count is titleMenuItems[0], whose selected row is titleMenuItems[2] and whose
     * text ids start at titleMenuItems[5]. phase 14 grows the box, 15 handles the header, 16 reveals rows
     * one by one and 17 applies the scroll.
     */
    private static void drawTitleMenu()
    {
        short rowCount = titleMenuItems[0];
        short selectedRow = titleMenuItems[2];
        // Each row takes 22 units; 4 rows give 4·22 − 2 + 8 = 94, centred at top (205 − 94) >> 1 =
        // 55.
        int totalHeight = rowCount * 22 - 2 + 8;
        int top = 205 - totalHeight >> 1;
        int revealFraction = 0;
        int y = top;
        int height = totalHeight;
        // While the box grows, it is centred on 220 rather than 205.
        if (phase == 14)
        {
            height = scaleInRange(0, totalHeight, 0);
            y = (220 - height >> 1) + 2;
        }

        drawButton(13, y, 150, height, -1, 39);
        if (phase >= 15)
        {
            // From phase 15 on, font slots 3 to 5 are released.
            for (int k = 3; k < 6; k++)
            {
                fontImages[k] = null;
                fonts[k] = null;
            }

            getFrameWidth(89, 9);
            if (phase == 15)
            {
                scaleInRange(-getFrameHeight(89, 9), top, 0);
            }
        }

        if (phase >= 16)
        {
            // Phase 16 reveals one row per 200 ms. At 450 ms, count is 2 and revealFraction =
            // divideFixed(50, 200) = 16384, so row 2 slides in from −3 and later rows are not
            // drawn.
            int count = rowCount;
            if (phase == 16)
            {
                count = elapsedMillis / 200;
                revealFraction = divideFixed(elapsedMillis % 200, 200);
            }

            int rowY = top + 4;
            for (int k = 0; k < rowCount; k++)
            {
                int rowTop = rowY;
                if (k == count)
                {
                    rowTop = rowY + scaleInRange(-3, 0, revealFraction);
                }
                else if (k > count)
                {
                    break;
                }

                short textId = titleMenuItems[k + 5];
                int selFlag = k == selectedRow ? 1 : 0;
                Drawable label = getTextSlot(textId);
                // Text id 44 gets its own frame colours in both the selected and unselected
                // states.
                int moreGamesFlag = textId == 44 ? 1 : 0;
                int yPos = rowTop;
                int variant;
                if (selFlag != 0)
                {
                    variant = 0;
                    if (moreGamesFlag != 0)
                    {
                        drawFrame(16, yPos - 1, 144, 22, 243, 102);
                    }
                    else
                    {
                        drawFrame(16, yPos - 1, 144, 22, 242, 98);
                    }
                }
                else
                {
                    variant = 1;
                    if (moreGamesFlag != 0)
                    {
                        drawFrame(17, yPos, 142, 20, 244, 94);
                    }
                    else
                    {
                        drawFrame(17, yPos, 142, 20, 245, 90);
                    }
                }

                byte metricA = lineHeights[0];
                byte metricB = lineHeights[1];
                // The selected row moves up one unit when the two font variants have different
                // metrics.
                if (selFlag != 0 && metricA != metricB)
                {
                    yPos--;
                }

                drawTextAligned(label, variant, 88, yPos + 10 + 2, 3);
                rowY += 22;
            }
        }

        if (phase >= 17)
        {
            int scroll = 0;
            if (phase == 17)
            {
                scroll = 15 - scaleInRange(0, 15, revealFraction);
            }

            Game.drawSoftKeysOffset(scroll);
        }
    }

    /**
     * With compact set, only clears the screen. Otherwise it also draws a box and icon frame 263,
     * chosen by play mode when the focus counter is zero and left at 2 otherwise.
     */
    public static void drawMenu(boolean compact)
    {
        if (compact)
        {
            applyPaletteColor(77);
            fillRect(0, 0, 176, 220);
            return;
        }

        applyPaletteColor(77);
        fillRect(0, 0, 176, 220);
        drawBox(0, 0, 0, 176, 180);
        int icon = 2;
        // Config.active chooses whether previousGameState or gameState is the counter tested.
        if ((Config.active ? previousGameState : gameState) == 0)
        {
            if (TownController.isLifeMode())
            {
                if (!Game.isOwned(Game.getHouseId()))
                {
                    icon = 0;
                }
                else if (TownController.previousPlayMode != 1)
                {
                    icon = 3;
                }
                else
                {
                    icon = 4;
                }
            }
            else if (TownController.isIdentityMode())
            {
                icon = 1;
            }
            else if (TownController.isPuzzleMode())
            {
                if (Game.lastDestination == 62)
                {
                    icon = 1;
                }
                else
                {
                    icon = 4;
                }
            }
        }

        // The icon centre is (220 + 90 + layoutBox[3]/4) >> 1; layoutBox[3] of 40 gives 160.
        drawFrame(263, icon, 88, 220 + (90 + (layoutBox[3] >> 2)) >> 1);
    }

    public static void showMenu()
    {
        drawMenu(true);
    }

    /**
     * Prepares the bar that drawProgressBar draws: a box 88 by 14 at (44, 103) with a 3-unit border,
     * filled in 11 steps of 8 units. barProgress restarts at 0.
     */
    public static void initProgressBar(int color)
    {
        barSteps = 11;
        panelX = 88 >> 1;
        panelY = 103;
        panelWidth = 88;
        panelHeight = 14;
        barStepWidth = 8;
        barProgress = 0;
        borderSize = 3;
        barColor = color;
        colorMax = 0;
    }

    /**
     * Each call redraws the background, the bordered box in barColor, and a fill of barProgress·8
     * units, then counts up. Call 5 fills 40 units, and the 12th call reaches the full 88. Later
     * calls draw nothing until initProgressBar runs again.
     */
    public static void drawProgressBar(boolean flag)
    {
        if (barProgress <= barSteps)
        {
            drawBackground();
            graphics.setColor(barColor);
            fillRect(panelX - borderSize, panelY - borderSize, panelWidth + (borderSize << 1), panelHeight + (borderSize << 1));
            graphics.setColor(0);
            int w = barProgress * barStepWidth;
            fillRect(panelX, panelY, w, panelHeight);
            barProgress++;
        }
    }

    public static void drawBackground()
    {
        graphics.setColor(8428412);
        fillRect(0, 0, 176, 220);
    }

    public static int sign(int value)
    {
        if (value > 0)
        {
            return 1;
        }
        if (value < 0)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Math.max is applied last, so low wins when low exceeds high.
     */
    public static int clamp(int value, int low, int high)
    {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Multiplies two 16.16 values through a long so the product cannot overflow before the shift;
     * multiplyFixed(3<<16, 1<<15) = 98304, that is 1.5. A result beyond int range is cut to its
     * low 32 bits.
     */
    public static int multiplyFixed(int a, int b)
    {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Shifts in long before dividing to keep 16 fractional bits; divideFixed(1, 4) = 16384, and b
     * = 0 throws ArithmeticException.
     */
    public static int divideFixed(int a, int b)
    {
        return (int) (((long) a << 16) / b);
    }

   /*
   * Provides fixed-point math, CRC-32 palette recolouring for indexed PNGs, and the text layer that
   * loads six fonts and composes, lays out and draws localized strings. Text lookups flow through
   * getTextSlot, which either returns one of ten composed slots or fills the next of ten rotating
   * scratch cells; the concat, set and store methods write composed results back into those slots
   * for later lookup by negative id. Number and time formatting appends to the string chosen by
   * nextBuffer. initTextCache must run before initResources, whose applyTextSet call resets the
   * per-slot layout caches. buildCrcTable must run before any palette recolouring.
   */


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
	private static int acosFixed(int x) {
		// Inputs are fixed-point in [-65536, 65536]. The five values nearest each end come from
		// the tables; for example x = -65535 reads acosNearMinusOne[0] and x = 65535 reads
		// acosNearOne[0].
		if (x <= -65536) {
			return 205887;
		} else if (65535 + x < acosNearMinusOne.length) {
			return acosNearMinusOne[65535 + x];
		} else if (x >= 65536) {
			return 0;
		} else if (65535 - x < acosNearOne.length) {
			return acosNearOne[65535 - x];
		}

		long squareLong = (long) x * x;
		long oneLong = 4294967296L;
		int threshold = 46661;
		long half = 32768L;
		// Beyond ±46661 the series converges poorly, so the result is rebuilt from the arccosine
		// of sqrt(1 - x²), offset from 102944. That argument is always below the threshold: x =
		// 46662 recurses with about 46017, so the recursion stops after one level.
		if (x > threshold) {
			return 102944 - acosFixed(sqrtFixed((int)((oneLong - squareLong + half) >> 16)));
		}
		if (x < -threshold) {
			return 102944 + acosFixed(sqrtFixed((int)((oneLong - squareLong + half) >> 16)));
		}

		// pi/2 - (x + x^3/6 + 3x^5/40 + 5x^7/112)
		int square = (int)((squareLong + half) >> 16);
		int t1 = multiplyFixed(x, square);
		int sum = -x - multiplyFixed(10923, t1);
		int t2 = multiplyFixed(t1, square);
		return sum - multiplyFixed(4915, t2) - multiplyFixed(2926, multiplyFixed(t2, square)) + 102944;
	}

	private static int atan2Fixed(int dy, int dx) {
		// Axis cases are answered directly, which also keeps the divisions below off zero.
		if (dy == 0) {
			return dx < 0 ? 205887 : 0;
		} else if (dx == 0) {
			return dy < 0 ? -102944 : 102944;
		}

		// Angle from the arccosine of |dx| / r, then moved into the right quadrant.
		int rr = hypot(dy, dx);
		int absDx = dx < 0 ? -dx : dx;
		int angle = acosFixed(rr > 0 ? divideFixed(absDx, rr) : absDx);

		// The arccosine gives a value for the magnitude only; the sign pair of dy and dx then
		// picks which of the three adjustments applies. Both positive keeps the raw value.
		if (dy < 0 && dx < 0) {
			angle -= 205887;
		} else if (dy < 0 && dx > 0) {
			angle = -angle;
		} else if (dy > 0 && dx < 0) {
			angle = 205887 - angle;
		}
		return angle;
	}

	private static int sqrtFixed(int val) {
		// Negative inputs yield 0, and small inputs are answered straight from the table.
		if (val < 0) {
			return 0;
		} else if (val < sqrtTableLength) {
			return sqrtTable[val];
		}

		int v = val;
		// Small values are multiplied by 4 and large ones divided by 4 before the search, and the
		// result is halved or doubled at the end, since sqrt(4v) = 2·sqrt(v).
		if (val < sqrtTableMax) {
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
			// between it and sqrtTableMax give the root to within the interval width over 8192.
			if ((hi = (v >> 3) + (1<<17)) > (1<<23)) {
				hi = 1<<23;
			}
			int lo = sqrtTableMax;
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
		if (val < sqrtTableMax) {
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

	public static Image loadImage(int r) {
		// Any failure while loading, including an error, is reported as a null image.
		try {
			return loadImage(resourceNames[r], "");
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
	private static Image loadPngWithPalette(int r, int[] sourceColors, int[] destColors) {
		// Returns null unless the bytes are a PNG whose IHDR is the first chunk with bit depth 4
		// or 8 and colour type 3 (indexed); decoding failures also give null.
		Image image = null;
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
						int typeAtOffset = readInt32(bytes, offset + 4);
						if (typeAtOffset == 1347179589) {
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

	private static short[] layoutLines(Drawable text, short[] lines, int maxWidth) {
		// The fixed 124 is passed through unchanged as the fourth layout argument.
		return Font.layoutText(text, lines, maxWidth, (short) 124);
	}

	private static void drawLines(Drawable text, short[] lines, int first, int count, int x, int y, int anchor) {
		Font.drawTextLines(text, lines, first, count, x, y, anchor);
	}

	public static Drawable makeText(String str) {
		return new Drawable(str);
	}

	public static void initResources() {
		// Header first, then six glyph images, then the fonts built from image and data pairs;
		// fonts need their images already loaded.
		textSetCount = Font.readHeader(loadResource("hdr"));
		int textSet = Font.validateTextSet(Game.textSet);
		int clampedTextSet = (textSet < 0) ? 0 : textSet;
		fonts = new Object[6];
		fontImages = new Image[6];
		for (int i = 0; i < 6; i++) {
			fontImages[i] = loadImage(fontFileNames[i], "");
		}
		for (int i = 0; i < 6; i++) {
			fonts[i] = Font.createFont(fontImages[i], loadResource(fontDataFiles[i]));
		}
		collectGarbage();
		// The screen is reset with the value clamped to 0, while Game.textSet keeps the raw
		// result.
		applyTextSet(clampedTextSet);
		// keeps the value as returned, before clamping
		Game.textSet = textSet;
		glyphAdvance = new byte[6];
		lineHeights = new byte[6];
		// Caches each font's advance and line height as bytes; looping downward leaves font 0
		// selected when the method returns.
		for (int i = 6; --i >= 0; ) {
			Font.setFont(fonts[i]);
			glyphAdvance[i] = (byte)Font.getGlyphAdvance();
			lineHeights[i] = (byte)Font.getLineHeight();
		}
	}

	private static void applyTextSet(int textSet) {
		Game.textSet = textSet;
		Font.setTextSet(textSet);
		Font.setStyle(1);
		// Filling the cache keys with -1 forces every cached slot to re-layout in the new text
		// set; these arrays come from initTextCache.
		fillShorts(cachedTextIds, -1);
		fillShorts(cachedTextWidths, -1);
		clearObjects(cachedTexts, null);
		menuText = null;
		fillInts(lastIds, -1);
		clearObjects(labels, null);
	}

	public static void drawTextById(int id, int fontId, int x, int y, int styleFlags) {
		// Id -1 means "no text" and draws nothing.
		if (id == -1) {
			return;
		}
		Drawable text = getTextSlot(id);
		Font.setFont(fonts[fontId]);
		drawTextAligned(text, fontId, x, y, styleFlags);
	}

	public static void drawTextAligned(Drawable text, int fontId, int x, int y, int styleFlags) {
		if (text != null) {
			Font.setFont(fonts[fontId]);
			// Flag 2 centres vertically: y moves up by half of line height minus descent and the
			// flag is swapped for 16. With line height 14 and descent 2, y drops by 6.
			if ((styleFlags & 2) != 0) {
				y -= (Font.getLineHeight() - Font.getDescent()) >> 1;
				styleFlags = styleFlags ^ 2 | 16;
			}
			Font.drawText(text, x, y, styleFlags);
		}
	}

	// Ids below -2 address the composed-text slots; others are loaded into the next scratch cell.
	public static Drawable getTextSlot(int id) {
		// Ids -12 to -3 map to slots 0 to 9 and are returned as stored, without copying.
		if (id < -2) {
			return textSlots[id - -12];
		}
		// A scratch cell is reused after ten more lookups, so callers that keep text longer copy
		// it, as layoutMenuText and drawCachedText do. Ids above 3 load from the string table; ids
		// from -2 to 3 copy a built-in string.
		Drawable result = textCells[textCellIndex];
		textCellIndex = (textCellIndex + 1) % 10;
		if (id > 3) {
			Font.loadString(id, result);
		} else {
			Font.copyString(Font.getBuiltinStrings(), id, result);
		}
		return result;
	}

	public static int textWidthById(int id, int fontId) {
		Font.setFont(fonts[fontId]);
		return Font.getTextWidth(getTextSlot(id));
	}

	public static int textWidth(Drawable compiled, int fontId) {
		Font.setFont(fonts[fontId]);
		return Font.getTextWidth(compiled);
	}

	public static void concatSlot(int slot, int id1, int id2) {
		// Converts the text id (-12 to -3) to its slot index, as getTextSlot does.
		slot -= -12;
		textSlots[slot] = getTextSlot(id1).withArg(getTextSlot(id2));
	}

	public static void joinSlots(int a, int b, int id1, int id2) {
		// Template 377 is filled with the two texts; the result lands in slot 0, readable as id
		// -12.
		Drawable template = getTextSlot(377);
		pairArgs[0] = getTextSlot(id1);
		pairArgs[1] = getTextSlot(id2);
		textSlots[0] = template.withArgs(pairArgs);
	}

	public static void setSlot(int slot, int templateId, Drawable leaf) {
		textSlots[slot - -12] = getTextSlot(templateId).withArg(leaf);
	}

	public static void concatPair(int a, int templateId, Drawable left, Drawable right) {
		// Always uses template 170 and writes slot 2, readable as id -10.
		Drawable template = getTextSlot(170);
		pairArgs[0] = left;
		pairArgs[1] = right;
		textSlots[2] = template.withArgs(pairArgs);
	}

	public static void concatTriple(int unused, int templateId, Drawable first, Drawable second, Drawable third) {
		Drawable template = getTextSlot(templateId);
		tripleArgs[0] = first;
		tripleArgs[1] = second;
		tripleArgs[2] = third;
		// Result goes to slot 1, readable as id -11.
		textSlots[1] = template.withArgs(tripleArgs);
	}

	public static void storeSlot(int slot, Drawable compiledText) {
		textSlots[slot - -12] = compiledText;
	}

	// Takes the next of the 25 scratch strings and clears it.
	public static Drawable nextBuffer() {
		// The cursor moves before use and wraps at 25; the chosen string becomes the target of the
		// append methods.
		if (++bufferCursor >= 25) {
			bufferCursor = 0;
		}
		Drawable bufText = scratchBuffers[bufferCursor];
		currentString = bufText;
		bufText.setLength(0);
		return bufText;
	}

	public static void appendTextId(int id) {
		currentString.append(getTextSlot(id));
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

	        boolean started = false;
	        // Divides from 10^9 downward; after the first non-zero digit every digit is written,
	        // so 1205 yields 1, 2, 0, 5.
	        for (int div = 1000000000; div > 0; div /= 10) {
	            int digit = value / div;
	            if (digit != 0 || started) {
	                started = true;
	                currentString.setLength(length + 1);
	                currentString.setCharAt(length++, (char)('0' + digit));
	            }
	            value -= digit * div;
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
			boolean started = false;
			for (int div = 1000000000; div > 0; div /= 10) {
				int digit = absVal / div;
				if (digit != 0 || started) {
					started = true;
					currentString.setLength(length + 1);
					currentString.setCharAt(length++, (char)('0' + digit));
					// group separator after billions, millions and thousands
					if (div == 1000000000 || div == 1000000 || div == 1000) {
						currentString.append(getTextSlot(12));
						length = currentString.length();
					}
				}
				absVal -= digit * div;
			}
		}
		// Template 11 wraps the digits, and a leading "-" is added for negative input because the
		// digits were built from the absolute value.
		Drawable wrapped = getTextSlot(11).withArg(newBuf);
		if (value < 0) {
			saveString.append(makeText("-"));
		}
		saveString.append(wrapped);

		currentString = saveString;
		bufferCursor = saveBufCursor;
	}

	public static void appendTime(int seconds) {
		// Writes mm:ss with two minute digits; 125 becomes 02:05.
		int minutes = seconds / 60;
		int secs = seconds % 60;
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
		menuTextLines = new short[255];
		menuTextLines[0] = 0;
		cachedTextLines = new short[20][10];
		for (int i = 0; i < 20; i++) {
			cachedTextLines[i][0] = 0;
		}
		cachedTexts = new Drawable[20];
		cachedTextIds = new short[20];
		cachedTextWidths = new short[20];
		textCells = new Drawable[10];
		scratchBuffers = new Drawable[25];
		for (int i = 0; i < 25; i++) {
			if (i < 10) {
				textCells[i] = new Drawable();
			}
			scratchBuffers[i] = new Drawable();
		}
	}

	// Returns the line count after layout so callers can position the rows vertically.
	public static int layoutMenuText(int id, int numRows, int width) {
		// Font 1 is selected even when id is -1, in which case no lines are laid out.
		Font.setFont(fonts[1]);
		if (id == -1) {
			return 0;
		}
		// Copied so later getTextSlot calls cannot overwrite the scratch cell this text lives in.
		menuText = getTextSlot(id).copy();
		if (id == 71) {
			// Id 71 is filled with the application's version property.
			menuText = menuText.withText(SDKMIDlet.a("MIDlet-Version"));
		}
		if (gameState == 0) {
			if (TownController.isPuzzleMode() && Game.destinationId == 60) {
				if (id == 947) {
					Drawable[] args = new Drawable[2];
					args[0] = Game.profile.getPlaceNameText();
					args[1] = Game.profile.getFeeText();
					menuText = menuText.withArgs(args);
				} else if (id == 948) {
					menuText = menuText.withArg(Game.profile.getPlaceNameText());
				} else if (id == 949) {
					menuText = menuText.withArg(Game.profile.getFeeText());
				}
			}
			if (TownController.isPuzzleMode()) {
				// With no current callback, type 8 is assumed. Types 8, 9, 11 and 12 pick label
				// texts 943, 944, 942 and 945; any other type leaves the template unfilled.
				int encounterType = (currentEncounter != null) ? currentEncounter.getType() : 8;
				if (id == 808 || id == 809) {
					Drawable[] args = new Drawable[2];
					// Ids 808 and 809 take two arguments: the type label and encounterCost as a
					// number.
					args[1] = numberToText(encounterCost);
					switch (encounterType) {
						case 8:
							args[0] = getTextSlot(943);
							menuText = menuText.withArgs(args);
							break;
						case 9:
							args[0] = getTextSlot(944);
							menuText = menuText.withArgs(args);
							break;
						case 11:
							args[0] = getTextSlot(942);
							menuText = menuText.withArgs(args);
							break;
						case 12:
							args[0] = getTextSlot(945);
							menuText = menuText.withArgs(args);
							break;
						default:
							break;
					}
				} else if (id == 813 || id == 814 || id == 815 || id == 816 || id == 817 || id == 818) {
					switch (encounterType) {
						case 8:
							menuText = menuText.withArg(getTextSlot(943));
							break;
						case 9:
							menuText = menuText.withArg(getTextSlot(944));
							break;
						case 11:
							menuText = menuText.withArg(getTextSlot(942));
							break;
						case 12:
							menuText = menuText.withArg(getTextSlot(945));
							break;
						default:
							break;
					}
				}
			}
		}
		menuTextLines = layoutLines(menuText, menuTextLines, width);
		return menuTextLines[0];
	}

	private static void drawSelectedText(int unused, int x, int y) {
		// Shifts y up by half the block height so the laid-out lines centre on y.
		int topY = y - ((Font.getLineHeight() * menuTextLines[0]) >> 1);
		Font.setFont(fonts[1]);
		drawLines(menuText, menuTextLines, 1, menuTextLines[0], x, topY, 17);
	}

	// Re-lays out the slot's text only when its id or width changed.
	public static void drawCachedText(int slot, int id, int fontId, int width, int x, int y, int flags) {
		// The text is laid out again only when the id or width differs from the slot's key. Id -1
		// updates the key without replacing the stored text.
		if (id != cachedTextIds[slot] || width != cachedTextWidths[slot]) {
			Font.setFont(fonts[fontId]);
			cachedTextIds[slot] = (short)id;
			cachedTextWidths[slot] = (short)width;
			if (id != -1) {
				cachedTexts[slot] = getTextSlot(id).copy();
				cachedTextLines[slot] = layoutLines(cachedTexts[slot], cachedTextLines[slot], width);
			}
			cachedTextIds[slot] = (short)id;
			cachedTextWidths[slot] = (short)width;
		}
		Font.setFont(fonts[fontId]);
		if ((flags & 2) > 0) {
			// Flag 2 centres the whole block: y moves up by half of line height times the line
			// count, then the flag is swapped for 16.
			y -= (Font.getLineHeight() * cachedTextLines[slot][0]) >> 1;
			flags = (flags ^ 2) | 16;
		}
		drawLines(cachedTexts[slot], cachedTextLines[slot], 1, cachedTextLines[slot][0], x, y, flags);
	}

	public static void drawCachedTextAt(int id, int fontId, int x, int y, int width) {
		// The third argument is the left x, the fourth the y and the fifth the available width.
		drawFittedText(getTextSlot(id), fontId, x, y, width, 17);
	}

	// Centres the text if it fits; otherwise clips it and draws text 7 at the right edge.
	private static void drawFittedText(Drawable text, int fontId, int x, int y, int width, int unused) {
		// If the text fits, it is centred in the width. Otherwise the clip is narrowed by text 7's
		// width, the text is drawn from the left edge, the clip is restored, and text 7 is drawn
		// against the right edge. With width 100 and text 7 width 12, the text is clipped to 88.
		if (textWidth(text, fontId) <= width) {
			drawTextAligned(text, fontId, x + (width >> 1), y, 17);
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		setClip(x, clipY, width - textWidthById(7, fontId), clipH);
		drawTextAligned(text, fontId, x, y, 20);
		setClip(clipX, clipY, clipW, clipH);
		drawTextById(7, fontId, x + width, y, 24);
	}

	public static void clearCache() {
		for (int i = 0; i < 2; i++) {
			lastIds[i] = -1;
			labels[i] = null;
		}
	}

	private static void setCache(int slot, int fontId, Drawable text) {
		// Only slots 0 and 1 exist. The timer and offset restart at 0, and the full width is
		// stored as the scroll distance.
		if (slot < 2) {
			scrollTimers[slot] = 0;
			lastIds[slot] = -1;
			labels[slot] = text;
			if (text != null) {
				labelWidths[slot] = textWidth(text, fontId);
				scrollOffsets[slot] = 0;
			}
		}
	}

	// Scrolls each label after a 1500 ms pause and wraps once it has passed by.
	public static void updateScroll(int dt) {
		// scrollTimers accumulates ms; after 1500 the offset is elapsed × 20 / 1024, about 19.5 px per
		// second. Once the offset reaches width + 20, the offset and timer are both rewound by one
		// period. For width 80 and 5200 ms past the pause, the offset 101 becomes 1 and the timer
		// drops from 6700 to 1580.
		for (int i = 0; i < 2; i++) {
			if (lastIds[i] != -1 || labels[i] != null) {
				scrollTimers[i] += dt;
				if (scrollTimers[i] > 1500) {
					long longDelta = scrollTimers[i] - 1500;
					scrollOffsets[i] = (int)((longDelta * 20L) >> 10);
					int limit = labelWidths[i] + 20;
					if (scrollOffsets[i] >= limit) {
						scrollOffsets[i] -= limit;
						scrollTimers[i] -= (limit << 10) / 20;
					}
				}
			}
		}
	}

   /*
   * Draws layout-driven screens at a fixed 176-pixel width. drawPanel and drawPanelAt fetch a row of
   * (kind, argument) pairs from Game and hand it to drawBox. drawBox runs layoutRow twice over the
   * shared layoutBox: first a measuring pass that sums natural heights, then a drawing pass that
   * either gives the spare height to weighted elements or centers the content. layoutElement handles
   * one element: it draws unless measuring and writes back the cursor for the next sibling, and kind
   * 29 recurses into a nested row. initLayout must run once lineHeights is loaded, before anything
   * reads bodyLineHeight, visibleTextLines, itemHeight or the arrow meters. drawScrolled keeps per-slot state so
   * it can draw over-wide text as two offset copies inside a narrowed area.
   */


	public static void drawScrolled(int slot, int textId, int fontId,
			int x, int y, int maxWidth, int extra) {
		// The slot is reset when the id changes, or when the measured width differs, such as the
		// same id drawn with another fontId.
		if (lastIds[slot] != textId || labelWidths[slot] != textWidthById(textId, fontId)) {
			if (slot < 2) {
				scrollTimers[slot] = 0;
				lastIds[slot] = textId;
				labels[slot] = null;
				if (textId != -1) {
					labelWidths[slot] = textWidthById(textId, fontId);
					scrollOffsets[slot] = 0;
				}
			}
		}
		// Text that fits is drawn once at the box midpoint, and the scroll offset plays no part.
		if (labelWidths[slot] <= maxWidth) {
			drawTextById(textId, fontId, x + (maxWidth >> 1), y, 17);
			return;
		}
		// Saved so that the area narrowed to the text box can be put back afterwards by passing
		// these values to setClip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		setClip(x, clipY, maxWidth, clipHeight);
		// Two copies are drawn, the second shifted right by the text width plus 20, so the tail of
		// one is followed by the head of the next with a 20-pixel gap.
		drawTextById(textId, fontId, x - scrollOffsets[slot], y, 20);
		drawTextById(textId, fontId, x - scrollOffsets[slot] + labelWidths[slot] + 20,
				y, 20);
		setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawPanel(int layoutId) {
		drawBox(layoutId, 0, 0, 176, 205);
	}

	public static void drawPanelAt(int layoutId, int y) {
		// The height shrinks by y so the panel still ends at 205.
		drawBox(layoutId, 0, y, 176, 205 - y);
	}

	public static void initLayout() {
		// lineHeights must already be loaded; lineHeights[1] is a divisor below, so a 0 there
		// throws ArithmeticException.
		bodyLineHeight = lineHeights[1];
		wideButtonWidth = 158;
		messageWidth = 126;
		// 158 * 17 / 20 is 134 in integer arithmetic, so this is 134 minus the scrollbar width.
		scrollingTextWidth = wideButtonWidth * 17 / 20 - getScrollbarWidth();
		wideMessageWidth = 140;
		// With lineHeights[1] of 12, visibleTextLines is 11 lines.
		visibleTextLines = 132 / lineHeights[1];
		itemHeight = lineHeights[0] + 2;
		// The meters only exist after this call, so highlightLeftArrow, highlightRightArrow and
		// updateArrows throw NullPointerException if called earlier.
		leftArrow = new Animation();
		rightArrow = new Animation();
		leftArrow.setFrame(224, 4);
		rightArrow.setFrame(226, 4);
	}

	public static void highlightLeftArrow() {
		leftArrow.setFrame(223, 16);
	}

	public static void highlightRightArrow() {
		rightArrow.setFrame(225, 16);
	}

	public static void updateArrows(int value) {
		leftArrow.advance(value);
		rightArrow.advance(value);
		// A meter that is not full after the new value goes back to its base id, with 20 instead
		// of the 4 used at init.
		if (!leftArrow.isRunning()) {
			leftArrow.setFrame(224, 20);
		}
		if (!rightArrow.isRunning()) {
			rightArrow.setFrame(226, 20);
		}
	}

	public static void setSlotText(int slot, int width) {
		argTextIds[slot] = (short) width;
	}

	private static void drawBox(int layoutId, int offsetX, int y, int width, int height) {
		// layoutBox is static scratch space: every layoutRow and layoutElement call, nested ones
		// included, reads and overwrites it.
		short[] layout = Game.getLayoutRow(layoutId);
		int[] box = layoutBox;
		int contentSize = 0;
		box[0] = 0;
		box[1] = y;
		box[2] = 176;
		box[3] = contentSize;
		// After the measuring pass, box[3] holds the summed natural height; weighted elements
		// (kinds 22 and 27, and rows containing them) measure as 0.
		layoutRow(true, layout, box);
		box[0] = 0;
		box[2] = 176;
		contentSize = box[3];
		// With a weighted element, the box starts at y and its height is the spare space those
		// elements split; otherwise content keeps its natural height and is centered, so height
		// 205 and content 105 give a top of y + 50 (the shift applies to the whole difference).
		if (totalMeasure(layout) != 0) {
			box[1] = y;
			box[3] = height - contentSize;
		} else {
			box[1] = y + (height - contentSize >> 1);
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
				applyPaletteColor(0);
				drawRect(x, y, width, height);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			// Kind 4 ignores the given width: 158 pixels centered in 176, so x becomes 9.
			if (kind == 4) {
				width = wideButtonWidth;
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
				// setClip gets the full 176 by 220 screen, then four 6-pixel color 77 bars are
				// drawn along the box edges; the advance stays 0.
				setClip(0, 0, 176, 220);
				applyPaletteColor(77);
				fillRect(left, top, width, 6);
				fillRect(left, top + height - 6, width, 6);
				fillRect(left, top + 6, 6, height - 12);
				fillRect(left + width - 6, top + 6, 6, height - 12);
			}
			break;
		case 6:
			if (!measureOnly) {
				drawPanel(x, y, width, height);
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
			Drawable label;
			// A null label draws nothing. Text kinds never advance the cursor, so a following
			// element such as kind 15 supplies the line height.
			if (!measureOnly && (label = getLayoutText(arg)) != null) {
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
			// The natural height is line count times line height: arg 3, menuTextLines[0] of 5 and
			// bodyLineHeight 12 give 60. When drawing, kind 17 uses the height handed to it instead.
			int defAdvance = Math.max(arg, menuTextLines[0]) * bodyLineHeight;
			if (!measureOnly) {
				advance = defAdvance;
				if (kind == 17) {
					advance = height;
				}
				if (TownController.screenMode == 9) {
					drawSelectedText(1, x + (width >> 1), y + (advance >> 1) + 13);
				} else if (TownController.screenMode == 10) {
					if (y == 190) {
						drawSelectedText(1, x + (width >> 1), y + (advance >> 1) + 2);
					} else if (y == 181) {
						drawSelectedText(1, x + (width >> 1), y + (advance >> 1) + 4);
					}
				} else if (currentScreen == 11 || currentScreen == 12) {
					drawSelectedText(1, x + (width >> 1), y + (advance >> 1) + 2);
				} else {
					drawSelectedText(1, x + (width >> 1), y + (advance >> 1));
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
				applyPaletteColor(arg);
				fillRect(markX, y, markWidth, 1);
			}
			y++;
			break;
		case 19: {
			int nextY = y + 3;
			// The footer runs to y 202 whatever height it is given: a 3-pixel color 77 strip, then
			// a color 76 fill. The cursor then resets to x 0 and width 176.
			int fHeight = 202 - nextY;
			if (!measureOnly) {
				applyPaletteColor(77);
				fillRect(0, y, 176, 3);
				applyPaletteColor(76);
				fillRect(0, nextY, 176, fHeight);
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
				applyPaletteColor(77);
				fillRect(0, y, 176, 1);
				fillRect(0, y + rowH - 1, 176, 1);
				applyPaletteColor(1);
				fillRect(0, y + 1, 176, rowH - 2);
				// The two sprites sit 22 pixels inside and 3 pixels past the right edge; the bar
				// does not advance the cursor.
				int xA = x + width - 25 + 3;
				int xB = x + width + 3;
				int yIcon = y + 4;
				drawFrame(295, 0, xA, yIcon);
				drawFrame(294, 0, xB, yIcon);
			}
			break;
		case 21: {
			int rowH = itemHeight + 8;
			if (!measureOnly) {
				// The frame is 4/5 of the width and centered, so a width of 160 gives 128 at x +
				// 16.
				int iconW = (width << 2) / 5;
				int iconX;
				drawPanel(iconX = x + (width - iconW >> 1), y, iconW, rowH);
				drawTextAligned(getLayoutText(arg), 0, iconX + (iconW >> 1),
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
					drawPanel(px, py, inner + 14, height);
				} else {
					drawPanel(px, py, inner, height);
				}
				int visibleRows = listH / menuRowHeight;
				int rowCount = menuRowCount;
				menuVisibleRows = visibleRows;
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
							visibleRows, rowCount, true);
				} else {
					drawScrollbar(px + inner, py, height, firstRow, visibleRows,
							rowCount, true);
				}
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// Drawing is confined to the list interior until the saved values are restored
				// below.
				setClip(tx, ty, listW, listH);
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
					// menuRowCount rows.
					while (yy < y0 + h && row < menuRowCount) {
						short itemId = Game.data.getTraitNameId(row);
						int dy = 3;
						int mark = -1;
						int fontId;
						// The selected row uses variant 0, sits 2 pixels higher and gets marker
						// color 75; on the focused row, marker 82 overrides it.
						if (row == Game.data.getTrait()) {
							fontId = 0;
							dy = 1;
							mark = 75;
						} else {
							fontId = 1;
						}
						if (row == focus) {
							mark = 82;
						}
						if (mark != -1) {
							drawRows(x0, yy, w, 15, y0 + h, mark, row);
						}
						drawTextById(itemId, fontId, cx, yy + dy, 17);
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
					while (yy < y0 + h && row < menuRowCount) {
						short label = Game.data.getInterestNameId(row);
						int dy = 3;
						int mark = -1;
						int fontId;
						// As in case 0, but a row counts as selected when findInterestSlot(0, row) finds
						// it.
						if (Game.data.findInterestSlot(0, row) != -1) {
							fontId = 0;
							dy = 1;
							mark = 75;
						} else {
							fontId = 1;
						}
						if (row == focus) {
							mark = 82;
						}
						if (mark != -1) {
							drawRows(x0, yy, w, 15, y0 + h, mark, row);
						}
						drawTextById(label, fontId, cx, yy + dy, 17);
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
					int iconX = tx + 3;
					// Sprite 229's frame size serves as the icon width and height, and yOff
					// centers it in the 38-pixel row.
					int iconWidth = getFrameHeight(229, 0);
					int iconHeight = iconWidth;
					int yOff = 19 - (iconHeight >> 1);
					// A 1-pixel color 75 separator follows the icon after a 6-pixel gap; text
					// starts 3 pixels after it, and textW is the width left for it.
					int stripX = x0 + iconWidth + 6;
					int textX = stripX + 3;
					int textW = x0 + w - textX - 3;
					applyPaletteColor(75);
					fillRect(stripX, y0, 1, h);
					int rowY = y0;
					int rowIdx = 0;
					int row = firstRow;
					while (rowY < y0 + h && row < menuRowCount) {
						int cur = row;
						int flag = 0;
						int textId;
						int iconId;
						int flagValue;
						if (sel == 2) {
							iconId = 229;
							textId = 523;
							int count = Game.data.getSlotCount();
							int firstLocked = Game.getBestScore();
							int baseIdx = Game.getPinnedCount();
							int pinnedSeen = 0;
							int unpinnedSeen = 0;
							int idx = 0;
							int pick = -1;
							// Display row cur is mapped to a slot by scanning in order: a locked
							// pinned slot is taken when it is the cur-th such slot, a locked
							// unpinned one when it is the (cur - getPinnedCount())-th and cur has
							// reached that value, and an unlocked slot ends the scan only when cur
							// is at least getBestScore(). If nothing matches, pick stays -1.
							while (idx < count) {
								if (Game.isSlotUnlocked(idx) || cur < firstLocked) {
									if (Game.isSlotUnlocked(idx)) {
										if (Game.isSlotPinned(idx)) {
											if (pinnedSeen == cur) {
												pick = idx;
												break;
											}
											++pinnedSeen;
										} else if (unpinnedSeen == cur - baseIdx && cur >= baseIdx) {
											pick = idx;
											break;
										} else {
											++unpinnedSeen;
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
							if (Game.isSlotUnlocked(pick)) {
								textId = Game.data.getGoalTextId(pick);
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
							int slotIdx = Game.data.getWish(cur);
							textId = Game.data.getGoalTextId(slotIdx);
							iconId = 255;
							// A row with no slot shows sprite 87 instead of 255.
							if (slotIdx == -1) {
								iconId = 87;
							}
							flagValue = 0;
						} else {
							int nextSlot = Game.data.getNextSlot(cur);
							textId = Game.data.getGoalTextId(nextSlot);
							iconId = 229;
							if (Game.data.isGoalDone(cur)) {
								flagValue = 1;
							} else {
								flagValue = 0;
							}
						}
						flag = flagValue;
						// rowIdx is the cache slot for each visible row; the text offset differs
						// by list kind.
						if (sel == 2) {
							drawCachedText(rowIdx, textId, 1, textW, textX,
									rowY + 19 + 1, 6);
						} else if (sel == 8) {
							drawCachedText(rowIdx, textId, 1, textW, textX,
									rowY + 19 + 3, 6);
						} else {
							drawCachedText(rowIdx, textId, 1, textW, textX,
									rowY + 19 + 5, 6);
						}
						drawFrame(iconId, flag, iconX, rowY + yOff);
						++rowIdx;
						rowY += 38;
						row++;
						drawSelectionBar(x0, rowY, w);
					}
				}
					break;
				case 3 :
					TownController.drawMotiveList(tx, ty, listW, listH);
					break;
				case 5 :
				case 6 :
				case 9 :
					TownController.drawItemList(tx, ty, listW, listH, sel);
					break;
				case 7 :
					TownController.drawList(tx, ty, listW, listH);
					break;
				default :
					break;
				}
				setClip(clipX, clipY, clipWidth, clipHeight);
				advance = height;
				y += height;
			}
			break;
		case 28: {
			// The height is clamped to between 5 and visibleTextLines lines, plus 16 of padding: line
			// height 12, 20 lines and visibleTextLines 11 give 148.
			int rowsH = lineHeights[1]
					* Math.max(5, Math.min(menuTextLines[0], visibleTextLines)) + 16;
			if (measureOnly) {
				box[3] = rowsH;
			} else {
				int x1 = box[0];
				int w1 = box[2] - getScrollbarWidth();
				int y1 = box[1];
				int x2 = x1 + 8;
				int y2 = y1 + 8;
				int x3 = x1 + w1;
				drawPanel(x1, y1, w1, rowsH);
				int scrollOff = textScrollLine;
				int visible = visibleTextLines;
				Font.setFont(fonts[1]);
				// menuTextLines[0] holds the line count, so lines start at index textScrollLine + 1 and at
				// most visibleTextLines of them are drawn.
				int lineCount = Math.min(menuTextLines[0] - scrollOff, visible);
				drawLines(menuText, menuTextLines, scrollOff + 1, lineCount, x2,
						y2, 20);
				drawScrollbar(x3, y1, rowsH, textScrollLine, visibleTextLines, menuTextLines[0],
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
			int boxHeight = 8 + 4 * bodyLineHeight;
			// The box is sized from the longest text over all rows, so its height stays the same
			// as focus moves. It holds at least 4 lines, otherwise the wrapped line count plus a
			// title line: 5 wrapped lines at bodyLineHeight 12 give 6 lines and 8 + 72 = 80.
			for (int r = 0; r < Game.data.getTraitCount(); r++) {
				short[] wrapBuffer = new short[10];
				short[] lines;
				if ((lines = layoutLines(getTextSlot(Game.data.getTraitDescriptionId(r)),
						wrapBuffer, textWidth))[0] + 1 > lineCount) {
					lineCount = lines[0] + 1;
					boxHeight = 8 + lineCount * bodyLineHeight;
				}
			}
			if (!measureOnly) {
				drawBorder(x0, y, width, boxHeight);
				int textX = x0 + 4;
				int titleY = y + 4;
				int bodyY = titleY + bodyLineHeight;
				drawTextById(621, 1, textX, titleY, 20);
				// Only the focused row's text is drawn, below title 621.
				drawCachedText(0, Game.data.getTraitDescriptionId(focusRow), 1, textWidth,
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
				rowCount = Game.data
						.getInterestSlotCount(TownController.selectedCharacterId()) + 1;
			} else {
				rowCount = 6;
			}
			int boxHeight = 8 + rowCount * bodyLineHeight;
			if (!measureOnly) {
				int row = 0;
				int slotCount = 5;
				if (kind == 36) {
					row = TownController.selectedCharacterId();
					slotCount = Game.data.getInterestSlotCount(row);
				}
				drawBorder(x, y, width, boxHeight);
				int ix = x + 4;
				int iy = y + 4;
				int ex = ix + 12;
				int ry = iy + bodyLineHeight + 2;
				int underlineOff = bodyLineHeight - 2;
				int halfWidth = width >> 1;
				int titleId = 543;
				if (kind == 31) {
					titleId = 644;
				}
				drawTextById(titleId, 1, ix, iy, 20);
				nextBuffer();
				int rowY = ry;
				for (int slot = 0; slot < slotCount; slot++) {
					Drawable rowLabel = nextBuffer();
					appendInt(slot + 1);
					appendTextId(10);
					drawTextAligned(rowLabel, 1, ix, rowY, 20);
					int entry = Game.data.getInterest(row, slot);
					// For kind 36, entries that are not visible count as empty; empty slots get a
					// 1-pixel underline instead of text.
					if (kind == 36 && !Game.data
							.isInterestVisible(row, entry))
						entry = -1;
					if (entry != -1)
						drawTextById(Game.data.getInterestNameId(entry), 1, ex,
								rowY, 20);
					else {
						applyPaletteColor(0);
						fillRect(ex, rowY + underlineOff, width - halfWidth,
								1);
					}
					rowY += bodyLineHeight;
				}
			}
			advance = boxHeight;
			y += boxHeight;
			break;
		}
		case 32:
			// Delegated kinds report their own advance, while the cursor moves by a fixed 41, 51
			// or 18 pixels, or by the advance for kind 34.
			advance = TownController.drawToolRow(measureOnly, x, y + 1, width);
			y += 41;
			break;
		case 34:
			advance = TownController.drawSkillRow(measureOnly, x, y, width, arg);
			y += advance;
			break;
		case 35:
			advance = TownController.drawCharacterStats(measureOnly, x, y, width);
			y += 51;
			break;
		case 38:
			advance = TownController.drawSkillHeader(measureOnly, x, y, width);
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

   /*
   * Draws framed panels, buttons, scrollbars and scrollable text lists, and runs a small pause-style
   * menu system over them. Frames come from sprite sheets: corner pieces are drawn first, then edge
   * pieces are drawn while the clip rectangle is narrowed to the span between the corners, and the
   * saved clip is always put back afterwards. Menus are short arrays holding the item count at [0],
   * a title id at [1], the selected index at [2] and item ids from [5] on. loadMenus builds these
   * arrays, selectMenu makes one current, drawCurrentMenu paints it and handleMenuInput acts on keys each
   * frame. Static fields hold shared state: the key-repeat timer, the list scroll window and a cache
   * for wide row text.
   */


    /**
     * Draws one button of the given kind. Kind 39 gets only the highlight frame, kind 4 gets
     * highlight and sprite frame but no border, and other kinds get the sprite frame plus a filled
     * border. Kind 2 adds arrows at both sides and kind 3 adds a clipped ornament at each end. The
     * icon, if any, is centred horizontally, 3 pixels below the top.
     */
    private static void drawButton(int x, int y, int w, int h, int textId, int kind) {
        int special = kind == 39 ? 1 : 0;
        // Kinds 4 and 39 get a highlighted background
        if (kind == 4 || special != 0) {
            drawHighlight(x, y, w, h);
        }

        // Save clip area
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // Draw button frame
        int cornerW = getFrameWidth(248, 0);
        int cornerH = getFrameHeight(248, 0);
        if (special == 0) {
            // Corner pieces 0 and 2 go at the two ends first; piece 1 is then drawn at the inner
            // start while the clip is limited to the span between the corners, so it never paints
            // over them.
            drawFrame(248, 0, x, y);
            drawFrame(248, 2, x + w - cornerW, y);
            setClip(x + cornerW, clipY, w - (cornerW << 1), clipH);
            drawFrame(248, 1, x + cornerW, y);
            // Restore clip area
            setClip(clipX, clipY, clipW, clipH);
        }

        // Draw button border
        if (kind != 4 && special == 0) {
            // Colour 0 draws the side lines below the corner height and the bottom line, then
            // colour 76 fills the inside, leaving a one-pixel frame.
            applyPaletteColor(0);
            fillRect(x, y + cornerH, 1, h - cornerH);
            fillRect(x + w - 1, y + cornerH, 1, h - cornerH);
            fillRect(x, y + h - 1, w, 1);
            applyPaletteColor(76);
            fillRect(x + 1, y + cornerH, w - 2, h - cornerH - 1);
        }

        // Draw button text
        if (textId != -1)
            drawTextAligned(getLayoutText(textId), 0, x + (w >> 1), y + 3, 17);

        // Draw arrows in arrow buttons (left and right arrow)
        if (kind == 2) {
            // The arrows sit 4 pixels inside each end, level with the icon at y + 3.
            int iconY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;
            leftArrow.drawAt(leftX, iconY);
            rightArrow.drawAt(rightX, iconY);
        }

        // Draw the ornament clipped at both ends of the button
        if (kind == 3) {
            // The ornament sprite is drawn once at each end, each time clipped to the frameRect
            // area; the right copy is shifted left by the rectangle width so it ends at the
            // button's right edge. The clip is restored afterwards.
            getAnchor(frameRect, 301, 0, 0);
            setClip(x + frameRect[0], y + frameRect[1], frameRect[2], frameRect[3]);
            cursorSprite.drawAt(x, y);
            setClip(x + w - frameRect[2] + frameRect[0], y + frameRect[1], frameRect[2], frameRect[3]);
            cursorSprite.drawAt(x + w - frameRect[2], y);
            setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draws an eight-piece sprite frame, optionally filling the inside with a palette colour;
     * fillColor -1 skips the fill. The saved clip is always restored before the fill, so callers see
     * no clip change.
     */
    public static void drawFrame(int x, int y, int w, int h, int frameId, int fillColor) {
        // Save clip area
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // Get frame width and height
        int cornerW = getFrameWidth(frameId, 0);
        int cornerH = getFrameHeight(frameId, 0);

        // Precompute coordinates
        int innerX = x + cornerW;
        // For example, with w = 168 and a corner 8 wide, the right pieces start at x + 160 and the
        // top and bottom edges span 152 pixels from x + 8.
        int rightX = x + w - cornerW;
        int innerW = w - (cornerW << 1);
        int innerY = y + cornerH;
        int bottomY = y + h - cornerH;
        int innerH = h - (cornerH << 1);

        // Draw frame
        drawFrame(frameId, 0, x, y);
        drawFrame(frameId, 2, rightX, y);
        drawFrame(frameId, 6, x, bottomY);
        drawFrame(frameId, 4, rightX, bottomY);
        // Pieces 7 and 3 are the left and right edges; the clip here keeps only the band between
        // top and bottom corners, so any part of the edge sprites beyond that band is cut off.
        setClip(clipX, innerY, clipW, innerH);
        drawFrame(frameId, 7, x, innerY);
        drawFrame(frameId, 3, rightX, innerY);
        // Now only the span between left and right corners is open, so top piece 1 and bottom
        // piece 5 fill it without touching the corners.
        setClip(innerX, clipY, innerW, clipH);
        drawFrame(frameId, 1, innerX, y);
        drawFrame(frameId, 5, innerX, bottomY);
        setClip(clipX, clipY, clipW, clipH);

        // Draw frame background
        if (fillColor != -1) {
            applyPaletteColor(fillColor);
            fillRect(innerX, innerY, innerW, innerH);
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 240, 1);
    }

    /**
     * Only x and width are used; the bar is always drawn at y = 3 with height 19, whatever height
     * is passed.
     */
    private static void drawArrowRow(int x, int width, int height) {
        drawFrame(x, 3, width, 19, 246, 81);
    }

    private static void drawHighlight(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 241, 76);
    }

    /**
     * Fills with colour 77, then draws a colour-73 line along the top and left inner edge and a
     * colour-74 block inside them.
     */
    private static void drawBorder(int x, int y, int w, int h) {
        applyPaletteColor(77);
        drawRect(x, y, w - 1, h - 1);
        applyPaletteColor(73);
        fillRect(x + 1, y + 1, w - 2, 1);
        fillRect(x + 1, y + 2, 1, h - 3);
        applyPaletteColor(74);
        fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    /**
     * Its x and y arguments are not used; the header always spans x 4 to 172, and the return value
     * 25 is the height it takes up, so callers can place content below it.
     */
    public static int drawHeader(int x, int width, int textId) {
        drawHighlight(4, -3, 168, 28);
        drawArrowRow(7, 162, 19);
        drawTextById(textId, 0, 88, 14, 3);
        return 25;
    }

    /**
     * Draws a taller header with a panel and optional sub-text (subTextId -1 skips it) and returns
     * 44 as the height consumed.
     */
    private static int drawTallHeader(int x, int width, int textId, int subTextId) {
        int height = 47;
        drawHighlight(x, -3, width, height);
        int innerWidth = width - 6;
        // Because subtraction binds before the shift, this is x + 3: the title bar and panel are
        // inset 3 pixels on each side of the highlight.
        int innerX = x + (width - innerWidth >> 1);
        drawArrowRow(innerX, innerWidth, 19);
        drawTextById(textId, 0, innerX + (innerWidth >> 1), 14, 3);

        // Draw panel
        drawPanel(innerX, 25, innerWidth, 16);
        if (subTextId != -1)
            drawTextById(subTextId, 1, innerX + (innerWidth >> 1), 34, 3);
        return 44;
    }

    /**
     * Ids from -12 upward go straight to getTextSlot; lower ids index argTextIds, so -13 reads
     * slot 0 and -23 reads slot 10.
     */
    private static Drawable getLayoutText(int id) {
        if (id >= -12)
            return getTextSlot(id);
        short textId;
        // Ids below -12 are looked up in the command queue; 4 there means no sprite
        if ((textId = argTextIds[-13 - id]) == 4)
            return null;
        return getTextSlot(textId);
    }

    /**
     * The three arguments are stored as given into menuRowCount, menuRowHeight and focusRow; firstRow starts
     * at 0 and menuVisibleRows at -1.
     */
    public static void initMenu(int rowCount, int rowHeight, int focus) {
        menuRowCount = rowCount;
        menuRowHeight = rowHeight;
        firstRow = 0;
        menuVisibleRows = -1;
        focusRow = focus;
    }

    /**
     * Moves the focus or scroll row with key repeat and reports whether focusRow changed. In
     * scroll mode (focusRow -1) it returns false even when firstRow moved.
     */
    public static boolean updateMenu() {
        if (menuVisibleRows != -1) {
            int prevFocus = focusRow;
            int row;
            if (focusRow == -1)
                row = firstRow;
            else
                row = focusRow;
            int delta = frameDelta;
            boolean reverse = false;
            boolean moved = false;
            // A fresh press of key 96 steps once at once and restarts the hold timer; key 32 held
            // with it reverses the direction. A release sets the timer to -1 so holding stops
            // stepping.
            if (isPressed(96)) {
                repeatTimer = 0;
                moved = true;
                reverse = isPressed(32);
            } else if (isReleased(96)) {
                repeatTimer = -1;
            }
            // While key 96 is held the timer grows by frameDelta; once it reaches 250 the row
            // steps on every frame.
            if (isHeld(96) && repeatTimer >= 0) {
                if (repeatTimer >= 250) {
                    moved = true;
                    reverse = isHeld(32);
                }
                repeatTimer += delta;
            }
            if (moved) {
                row += reverse ? -1 : 1;
            }
            if (focusRow == -1) {
                // In scroll mode the first row is clamped to the range 0 to menuRowCount - menuVisibleRows,
                // with no wrap.
                firstRow = Math.max(0, Math.min(row, menuRowCount - menuVisibleRows));
            } else {
                // In focus mode the row wraps: with menuRowCount 5, stepping past row 4 gives 0 and
                // stepping back from 0 gives 4. The clamp then keeps it in range.
                if (row < 0)
                    row += menuRowCount;
                else if (row >= menuRowCount) {
                    row -= menuRowCount;
                }
                focusRow = Math.max(0, Math.min(row, menuRowCount - 1));
            }
            if (prevFocus != focusRow)
                return true;
            return false;
        }
        return false;
    }

    public static int getRowCount() {
        return menuRowCount;
    }

    public static int getTopIndex() {
        return firstRow;
    }

    public static int getFocusRow() {
        return focusRow;
    }

    public static void drawSelectionBar(int x, int y, int w) {
        applyPaletteColor(75);
        fillRect(x, y, w, 1);
    }

    /**
     * Fills one list row with colour iconId. The row equal to firstRow has its top line inset by
     * one pixel on each side, and a row that crosses limit is cut there with an inset bottom line.
     * For example, y = 100, h = 12, limit = 106 gives visibleH 6: a body 4 high from y + 1 and a
     * last line at y + 5.
     */
    public static void drawRows(int x, int y, int w, int h, int limit, int color, int row) {
        if (row == firstRow) {
            applyPaletteColor(color);
            fillRect(x + 1, y, w - 2, 1);
            fillRect(x, y + 1, w, h - 1);
            return;
        }
        if (y + h >= limit) {
            // Only the part above limit is drawn, so the row never spills past the list area.
            int visibleH = limit - y;
            applyPaletteColor(color);
            fillRect(x, y + 1, w, visibleH - 1 - 1);
            fillRect(x + 1, y + visibleH - 1, w - 2, 1);
            return;
        }
        applyPaletteColor(color);
        fillRect(x, y + 1, w, h - 1);
    }

    /**
     * Stores value in slot 0 of argTextIds, so getLayoutText(-13) resolves to it, then lays out
     * the text for row using messageWidth.
     */
    public static void queueCommand(int textId, int value) {
        argTextIds[0] = (short) value;
        layoutMenuText(textId, 1, messageWidth);
    }

    public static void openMenu() {
        drawPanel(1);
    }

    /**
     * Like queueCommand but passes scrollingTextWidth and also puts the scroll cursor back to 0.
     */
    public static void enqueueResult(int textId, int value) {
        argTextIds[0] = (short) value;
        layoutMenuText(textId, 1, scrollingTextWidth);
        textScrollLine = 0;
    }

    /**
     * The urgent flag is not read; this differs from enqueueResult only in leaving textScrollLine as
     * it is.
     */
    public static void enqueueCommand(int textId, int value, boolean urgent) {
        argTextIds[0] = (short) value;
        layoutMenuText(textId, 1, scrollingTextWidth);
    }

    public static void closeMenu() {
        drawPanel(2);
    }

    /**
     * Uses the same press, release and 250-unit hold repeat as updateMenu, sharing its repeatTimer
     * timer, but moves textScrollLine. It does nothing unless menuTextLines[0] exceeds visibleTextLines.
     */
    public static void scrollByInput() {
        if (menuTextLines[0] > visibleTextLines) {
            int delta = frameDelta;
            boolean reverse = false;
            boolean moved = false;
            if (isPressed(96)) {
                repeatTimer = 0;
                moved = true;
                reverse = isPressed(32);
            } else if (isReleased(96)) {
                repeatTimer = -1;
            }
            if (isHeld(96) && repeatTimer >= 0) {
                if (repeatTimer >= 250) {
                    moved = true;
                    reverse = isHeld(32);
                }
                repeatTimer += delta;
            }
            if (moved) {
                if (reverse)
                    textScrollLine = Math.max(0, textScrollLine - 1);
                else
                    textScrollLine = Math.min(textScrollLine + 1, menuTextLines[0] - visibleTextLines);
            }
        }
    }

    /**
     * The second argument is passed on as the flags word of drawMenuItems, not as a row index.
     */
    public static void drawItems(short[] items, int flags) {
        drawMenuItems(items, flags, null);
    }

    /**
     * Draws a menu array as a boxed list with an optional title, scrollbar and selection
     * highlight. Flags: 1 adds a 4-pixel border, 2 or 4 dock an 88-wide panel to the left or right
     * of Game.menuArea, 8 puts it at x = 3, 0x10 hides the title and 0x20 switches border
     * and highlight colours. If icons is null, row text comes from items[5 + index]; otherwise
     * icons[index] is drawn.
     */
    public static void drawMenuItems(short[] items, int flags, Drawable[] icons) {
        byte rowLineHeight = lineHeights[1];
        byte titleLineHeight = lineHeights[0];
        // Rows are a quarter taller than the font metric; a metric of 12 gives 15 pixels.
        int rowHeight = titleLineHeight + (titleLineHeight >> 2);
        short count = items[0];
        short selected = items[2];
        // Flag 1 adds a 4-pixel border, which is taken off every side before the inside is drawn.
        int border = (flags & 1) != 0 ? 4 : 0;
        int sideLayout;
        int panelW;
        // Flags 2 and 4 both mean a side-docked panel, which also moves the panel up by a row for
        // flag 2 and moves rows down a pixel.
        if ((sideLayout = (flags & 6) != 0 ? 1 : 0) != 0) {
            panelW = 88;
        } else if ((flags & 8) != 0) {
            panelW = 88;
        } else {
            panelW = 165;
        }

        // Header height
        int headerH = (flags & 0x10) == 0 ? rowHeight : 0;

        int fitRows;
        // Rows that fit in 175 pixels: with a 15-pixel title and row height and a border of 4,
        // (175 - 15 - 8 - 2) / 15 = 10, and fewer rows are shown if the list is shorter.
        int shownRows = Math.min(fitRows = (175 - headerH - border * 2 - 2) / rowHeight, count);

        // Update scroll window
        if (selected < menuScrollTop)
            menuScrollTop = selected;
        else if (selected >= menuScrollTop + fitRows)
            menuScrollTop = selected + 1 - fitRows;
        // The window follows the selection: with 10 rows fitting, selecting row 12 while the
        // window starts at 0 moves it to 3, showing rows 3 to 12.
        int topRow = menuScrollTop;

        // Calculate panel height
        int panelH = headerH + shownRows * rowHeight + border * 2 + 2 + 1;
        // panelH above is the panel height: title plus rows plus border plus 3, for example 15 +
        // 150 + 8 + 3 = 176. The default panelX centres the panel in a 176-wide area: (176 - 165)
        // >> 1 = 5.
        int panelX;
        if ((flags & 2) != 0)
            panelX = Game.menuArea.getX() + 3;
        else if ((flags & 4) != 0)
            panelX = Game.menuArea.getX() + Game.menuArea.getWidth() - panelW - 3;
        else if ((flags & 8) != 0)
            panelX = 3;
        else
            panelX = 176 - panelW >> 1;
        // Without side docking the panel is centred in 205 pixels; a height of 176 gives y = 14.
        int panelY;
        if (sideLayout != 0)
            panelY = (Game.menuArea.getY() + Game.menuArea.getHeight() - panelH >> 1) - ((flags & 2) != 0 ? rowHeight : 0);
        else
            panelY = 205 - panelH >> 1;

        // The border is a colour-77 fill with four bands border - 1 thick in colour 61, or 76
        // under flag 0x20; here innerW runs along the height and innerH along the width.
        if (border != 0) {
            int borderColor = 61;
            if ((flags & 0x20) != 0)
                borderColor = 76;
            applyPaletteColor(77);
            drawRect(panelX, panelY, panelW, panelH);

            applyPaletteColor(borderColor);
            int inset = border - 1;
            int innerH = panelH - 1;
            int innerW = panelW - 1;
            int innerY = panelY + 1;
            int innerX = panelX + 1;
            int sideLen = innerH - inset - inset;
            fillRect(innerX, innerY, innerW, inset);
            fillRect(innerX, innerY + innerH - inset, innerW, inset);
            fillRect(innerX, innerY + inset, inset, sideLen);
            fillRect(innerX + innerW - inset, innerY + inset, inset, sideLen);
            // Position and size shrink by the border so the contents are laid out inside it.
            panelX += border;
            panelY += border;
            panelW -= border << 1;
            panelH -= border << 1;
        }

        // Text area, narrowed when a scrollbar is shown
        int hasScroll = shownRows != count ? 1 : 0;
        // The text area loses 9 more pixels when not every row fits, leaving room for the
        // scrollbar on the right.
        int textX = panelX + 3;
        int textW = panelW - 6 + (hasScroll != 0 ? -9 : 1);
        int textCenterX = textX + (textW >> 1);

        applyPaletteColor(76);
        fillRect(panelX, panelY, panelW, panelH);
        applyPaletteColor(77);
        drawRect(panelX, panelY, panelW, panelH);

        // Draw header
        if ((flags & 0x10) == 0) {
            // A line under the title separates it from the rows; the title is centred in the title
            // height and nudged by one pixel depending on whether the two font metrics are equal.
            int sepY = panelY + headerH;
            int titleY = (headerH - titleLineHeight >> 1) + panelY;
            if (rowLineHeight == titleLineHeight)
                titleY++;
            else
                titleY--;
            fillRect(panelX, sepY, panelW, 1);
            drawScrolled(0, items[1], 0, panelX + 3, titleY, panelW - 6, 17);
        }

        // Draw scrollbar
        if (hasScroll != 0)
            drawScrollbar(panelX + panelW - getScrollbarWidth(), panelY + headerH + 2, panelH - headerH - border, topRow, shownRows, count, false);

        // With a border of 4 the first row starts 2 pixels below the title; with no border it
        // starts right at it.
        int rowY =
                panelY + headerH + border + 1
                        - ((border >> 1) + 1);
        if (sideLayout != 0)
            rowY++;

        for (int i = 0; i < shownRows; i++) {
            int index = topRow + i;
            int part = 1;
            // Unselected rows use font part 1 and are centred in the row height; the selected row
            // switches to part 0 with a fixed offset of 8, adjusted when the two metrics differ.
            int lineOffset = (rowHeight - rowLineHeight >> 1) + 1;
            short item = -1;
            if (icons == null)
                item = items[index + 5];
            // Highlight the selected row, except for items 238 and 239
            if (selected == index && item != 238 && item != 239) {
                // Items 238 and 239 are drawn with the unselected look even when selected.
                part = 0;
                lineOffset = 8;
                if (rowLineHeight != titleLineHeight)
                    lineOffset = 8 - (titleLineHeight - rowLineHeight + 1);
                int lineY = rowY;
                // Three highlight styles: a solid colour-1 bar under flag 0x20, a colour-77 bar
                // for side panels, or otherwise a three-tone bar with lighter and darker lines at
                // top and bottom.
                if ((flags & 0x20) != 0) {
                    applyPaletteColor(1);
                    fillRect(textX, lineY, textW, rowHeight);
                } else if (sideLayout != 0) {
                    applyPaletteColor(77);
                    fillRect(textX, lineY + 1, textW, rowHeight);
                } else {
                    int w = textW;
                    int y = lineY;
                    int x = textX;
                    applyPaletteColor(62);
                    fillRect(x, y, w, 1);
                    applyPaletteColor(63);
                    fillRect(x, y + 1, w, rowHeight - 2);
                    applyPaletteColor(64);
                    fillRect(x, y + rowHeight - 1, w, 1);
                }
            }
            int rowTop = rowY;
            if (sideLayout != 0)
                rowTop++;

            int pairedTextId;
            // When Game pairs the item with another text, both are drawn side by side as one
            // block centred in the row.
            if ((pairedTextId = Game.getOptionStateTextId(item)) != -1) {
                // Item followed by its paired text, centred together
                int itemW = textWidthById(item, part)
                        + glyphAdvance[part];
                int x1;
                // The block is centred as a whole: x1 is the centre less half the combined width,
                // and x2 starts after the first text plus one glyph advance of gap.
                int x2 = (x1 = textCenterX - (itemW + textWidthById(pairedTextId, part) >> 1)) + itemW;
                drawTextById(item, part, x1, rowTop + lineOffset, 20);
                drawTextById(pairedTextId, part, x2, rowTop + lineOffset, 20);
            } else if (item != -1) {
                // Only the selected row goes through drawScrolled; other rows use cached text
                // fitted to the row width.
                if (selected == index)
                    drawScrolled(1, item, part, textX, rowTop + lineOffset, textW, 17);
                else
                    drawCachedTextAt(item, part, textX, rowTop + lineOffset, textW);
            } else {
                // Drawable rows use text cache slot 1 for the selected row, refreshing it whenever
                // the stored width differs from the current text's width.
                Drawable icon = icons[index];
                if (selected == index) {
                    int w = textW;
                    int y = rowTop + lineOffset;
                    int x = textX;
                    if (labels[1] != null && !labels[1].equals(icon) && labelWidths[1] != textWidth(icon, part))
                        setCache(1, part, icon);
                    if (labels[1] == null || labelWidths[1] != textWidth(icon, part))
                        setCache(1, part, icon);
                    // Text that fits is centred; wider text is drawn twice, 20 pixels apart and
                    // shifted left by scrollOffsets[1], clipped to the row width, then the clip is
                    // restored.
                    if (labelWidths[1] <= w)
                        drawTextAligned(icon, part, x + (w >> 1), y, 17);
                    else {
                        // Text wider than the row: draw it twice, offset, inside a clip
                        int savedX = graphics.getClipX();
                        int savedY = graphics.getClipY();
                        int savedW = graphics.getClipWidth();
                        int savedH = graphics.getClipHeight();
                        setClip(x, savedY, w, savedH);
                        drawTextAligned(icon, part, x - scrollOffsets[1], y, 20);
                        drawTextAligned(icon, part, x - scrollOffsets[1] + labelWidths[1] + 20, y, 20);
                        setClip(savedX, savedY, savedW, savedH);
                    }
                } else
                    drawFittedText(icon, part, textX, rowTop + lineOffset, textW, 17);
            }
            // Rows are stacked by row height with no gap, matching the height used to size the
            // panel.
            rowY += rowHeight;
        }
    }

    /**
     * Draws a vertical scrollbar with up and down arrow sprites, a track and a thumb. Arrow frame
     * 1 marks a direction that can still scroll. When every row is visible, the thumb fills the
     * track and the division by count - visibleRows is never reached.
     */
    private static void drawScrollbar(int x, int y, int height, int topRow, int visibleRows, int count, boolean bordered) {
        x += 3;
        int arrowH = getFrameHeight(266, 0);

        // The track starts 3 pixels below the up arrow and leaves the same gap above the down
        // arrow.
        int trackY = y + arrowH + 1 + 2;
        int trackH = height - (arrowH + 1 + 2 << 1);
        int showUp, showDown, thumbStyle, thumbY, thumbH;
        if (visibleRows >= count) {
            showUp = 0;
            showDown = 0;
            thumbStyle = 0;
            thumbY = trackY;
            thumbH = trackH;
        } else {
            showUp = topRow > 0 ? 1 : 0; // Enable/disable upper arrow
            showDown = topRow + visibleRows < count ? 1 : 0; // Enable/disable lower arrow
            thumbStyle = 2;
            // The thumb is proportional to the visible share but at least 18 high; it is halved
            // when the track is too short for the row count. For example, track 100, 10 of 20 rows
            // visible: thumb 50, and topRow 5 puts it at trackY + 50 * 5 / 10 = trackY + 25.
            thumbH = Math.max(18, (trackH * visibleRows) / count); // Scrollbar thumb height
            if (trackH - 18 <= (count / (visibleRows + 1)) + 1)
                thumbH /= 2;
            thumbY = trackY + ((trackH - thumbH) * topRow) / (count - visibleRows); // Scrollbar thumb Y position
        }
        int upY = y + 2;
        int downY = y + height - 2 - arrowH;
        drawFrame(266, showUp, x, upY);
        drawFrame(265, showDown, x, downY);
        if (thumbStyle == 2)
            drawScrollTrack(x, trackY, trackH, 1);
        drawScrollTrack(x, thumbY, thumbH, thumbStyle);

        // The bordered variant adds colour-77 lines above, below and to the right; drawMenuItems
        // always passes false.
        if (bordered) {
            x -= 2;
            int borderW = getFrameWidth(269, 0) + 4;
            applyPaletteColor(77);
            fillRect(x, y, borderW, 1);
            fillRect(x, y + height - 1, borderW, 1);
            fillRect(x + borderW, y, 1, height);
        }
    }

    /**
     * Draws a vertical strip from a top cap, a bottom cap and a middle piece, all of the given
     * sprite variant.
     */
    private static void drawScrollTrack(int x, int y, int h, int variant) {
        int topH = getFrameHeight(268, variant);
        int bottomH = getFrameHeight(267, variant);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The clip first keeps both caps inside the strip height, then is narrowed to the band
        // between them for the middle piece, and is finally restored.
        setClip(clipX, y, clipW, h);
        drawFrame(268, variant, x, y);
        drawFrame(267, variant, x, y + h - bottomH);
        int midY = y + topH;
        setClip(clipX, midY, clipW, h - (topH + bottomH));
        drawFrame(269, variant, x, midY);
        setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The middle piece width plus 6 covers the 3-pixel shift in drawScrollbar and a margin beside
     * it.
     */
    private static int getScrollbarWidth() {
        return getFrameWidth(269, 0) + 6;
    }

    /**
     * Moves current a fraction rate / 2^shift of the way toward target and returns the new value.
     * It always moves by at least one sign step and never passes the target.
     */
    public static int approachValue(int current, int target, int rate, int shift) {
        if (current != target) {
            int delta, step;
            // For example, 0 toward 10 with rate 1 and shift 2 gives steps 2, 2, 1 and so on, each
            // at least 1. Because the shift floors, a negative gap of -3 already gives -1.
            if ((step = (delta = target - current) * rate >> shift) == 0)
                step = sign(delta);
            else if (delta > 0 && current + step > target || delta < 0 && current + step < target)
                step = delta;
            current += step;
        }
        return current;
    }

    public static int getDefaultMenuRows() {
        return defaultMenuRows;
    }

    /**
     * Builds the main, option and help menu arrays; it must run before selectMenu opens menus 0, 1
     * or 3, which otherwise have no list.
     */
    public static void loadMenus() {
        defaultMenuRows = 14;
        short[] mainMenu;
        Game.initMenu(mainMenu = new short[12], 41, defaultMenuRows);
        Game.addMenuItem(mainMenu, 61);
        Game.addMenuItem(mainMenu, 62);
        Game.addMenuItem(mainMenu, 63);
        Game.addMenuItem(mainMenu, 64);
        Game.addMenuItem(mainMenu, 65);
        // The option menu is sized from the count after the first five items, so it is built
        // before items 3 and 67 are added to the main menu.
        Game.copyList(optionMenuItems = new short[mainMenu[0] + 5], mainMenu);
        Game.addMenuItem(mainMenu, 3);
        Game.addMenuItem(mainMenu, 67);
        mainMenuItems = mainMenu;
        short[] helpMenu;
        // The help items are all helpItemIds ids, so choosing one goes to enqueueResult and menu 4
        // in handleMenuInput.
        Game.initMenu(helpMenu = new short[15], 42, defaultMenuRows);
        Game.addMenuItem(helpMenu, 72);
        Game.addMenuItem(helpMenu, 85);
        Game.addMenuItem(helpMenu, 89);
        Game.addMenuItem(helpMenu, 87);
        helpMenuItems = helpMenu;
        currentMenuId = -1;
    }

    /**
     * Makes menuId current. It sets the list to show, the mode to return to on back and the
     * soft keys. Ids with no case, such as -1, close the menu with soft keys 4 and 16 and no
     * return mode.
     */
    public static void selectMenu(int menuId) {
        short[] menu = null;
        int newMode = -1;
        int backKey = 4;
        int selectKey = 16;
        // The scroll window starts at the top for every menu change.
        menuScrollTop = 0;
        switch (menuId) {
            case 0:
                menu = mainMenuItems;
                break;
            case 1:
                menu = optionMenuItems;
                break;
            case 2:
                selectKey = 256;
                backKey = 512;
                newMode = 0;
                queueCommand(68, 67);
                break;
            case 3:
                menu = helpMenuItems;
                break;
            case 4:
                selectKey = 0;
                newMode = 3;
                break;
            case 5:
                selectKey = 0;
                newMode = -1;
                break;
            case 6:
                backKey = 32768;
                selectKey = 16384;
                textSetMenuItems[2] = (short) Game.getTextSet();
                break;
        }
        // The selection resets only when a menu opens from the closed state, so moving between
        // menus keeps each list's last selection.
        if (currentMenuId == -1 && menu != null)
            menu[2] = 0;
        activeMenu = menu;
        // handleMenuInput opens this on back: menu 4 returns to 3, and most other ids close the menu.
        backMenuId = newMode;
        Game.setSoftKeys(backKey, selectKey);
        currentMenuId = menuId;
    }

    /**
     * Paints whichever menu is current; list menus always use flag 1, the bordered centred panel.
     */
    public static void drawCurrentMenu() {
        switch (currentMenuId) {
            case -1:
                break;
            case 0:
                drawMenuItems(mainMenuItems, 1, null);
                break;
            case 1:
                drawMenuItems(optionMenuItems, 1, null);
                break;
            case 2:
                drawPanel(1);
                break;
            case 3:
                drawMenuItems(helpMenuItems, 1, null);
                break;
            case 4:
            case 5:
                drawPanel(2);
                break;
        }
    }

    /**
     * Handles one frame of menu input. Animation modes scroll; a list menu acts on the selected item
     * when confirmed or else lets Game.scrollMenu move the selection. Back then opens backMenuId,
     * which a confirm may have changed in the same frame.
     */
    public static void handleMenuInput() {
        if (currentMenuId == 4 || currentMenuId == 5)
            scrollByInput();
        else if (currentMenuId == 2 && Game.isSelectPressed()) {
            // The reset key in mode 2 restores the game view and closes the menu entirely.
            Game.eraseSave();
            Game.resetPlayer();
            Game.flush();
            Game.eraseProgress();
            Game.refreshAll();
            buildTitleMenu(41);
            selectMenu(-1);
        }
        // The reset key also counts as confirm whenever a list is open.
        if (activeMenu != null)
            if (isPressed(1) || Game.isSelectPressed()) {
                // The chosen action is the item id at the selected index, stored from element 5
                // on.
                int slot = 5 + activeMenu[2];
                short action = activeMenu[slot];
                int idx = 0;
                // A match in helpItemIds queues that control entry and moves to menu 4, whose back
                // leads to the help menu.
                for (; idx < helpItemIds.length; idx++)
                    if (action == helpItemIds[idx]) {
                        enqueueResult(helpTextIds[idx], helpItemIds[idx]);
                        selectMenu(4);
                        break;
                    }
                if (idx == helpItemIds.length)
                    switch (action) {
                        case 3:
                            selectMenu(6);
                            break;
                        case 61:
                            // Item 61 toggles playback: starting sets the flag and the track, then
                            // either sets mode 1 when gameState is 1 or plays track 0; stopping
                            // sets mode -1 and clears the flag.
                            if (!SoundManager.enabled) {
                                SoundManager.enabled = true;
                                SoundManager.resetAudio();
                                if (gameState == 1) {
                                    Game.playMusic(1);
                                    break;
                                }
                                SoundManager.playTrack(0, 1);
                                break;
                            }
                            Game.playMusic(-1);
                            SoundManager.enabled = false;
                            break;
                        case 62:
                        {
                            // Items 62 to 65 each flip one display setting and invalidate the
                            // screen so the change is drawn.
                            vibrationEnabled = !vibrationEnabled;
                            vibrate(260);
                            Game.flush();
                            break;
                        }
                        case 63:
                        {
                            Game.showTips = !Game.showTips;
                            Game.flush();
                            break;
                        }
                        case 64:
                        {
                            Game.showClock = !Game.showClock;
                            Game.flush();
                            break;
                        }
                        case 65:
                        {
                            Game.showAnimations = !Game.showAnimations;
                            Game.flush();
                            break;
                        }
                        case 67:
                            selectMenu(2);
                            break;
                    }
                resetKeys();
                waitFrame();
            } else
                Game.scrollMenu(activeMenu);
        // Key 4 or a back request opens the stored return menu, which for most menus closes the
        // menu.
        if (isPressed(4) || Game.isBackPressed())
            selectMenu(backMenuId);
    }

   /*
   * Drives a set of static menu and scene screens: applyState switches the active screen kind and
   * sets the soft keys, a two-level picker (a column of rows from pickerRowIds, each with a horizontal
   * strip of items) is kept by moveSelection, selectStripItem and applyPreset and drawn by drawCharacterPicker,
   * and startScene, changeState, updateScore and tick run a scene sequence under Game state 16. All
   * state lives in static fields shared by these methods, so call order matters: moveSelection must
   * set cursorIndex, firstItem and lastItem before selectStripItem reads them, and startScene must set
   * sceneMode before changeState reads it. Scroll positions are stored in 16.16 fixed point and are
   * shifted right by 16 when drawn.
   */


    /**
     * Enters screen kind newState and sets the soft keys for it; kinds 5, 17, 18 and 19 also queue
     * a command pair, and kinds 8, 11 and 12 rebuild the menu through initMenu. Kinds not listed,
     * such as 9, change only currentScreen.
     */
    private static void applyState(int newState) {
        // Builds a trace message; the result is not used.
        new StringBuffer().append("SceneMenu.stateTransition: ").append(newState).toString();
        // Kept so kinds 10 and 13 can skip their reset when returning from a sub-screen.
        int previousState = currentScreen;
        currentScreen = newState;
        switch(newState) {
            case 1:
                Game.setSoftKeys(0, 0);
                break;
            case 2:
                break;
            case 3:
                setState(-1, 0);
                break;
            case 4:
                Game.setSoftKeys(0, 16384);
                break;
            case 5:
                Game.setSoftKeys(512, 256);
                queueCommand(60, 61);
                break;
            case 6:
                Game.loadAllAssets(1);
                Game.loadAllAssets(2);
                Game.setSoftKeys(0, 0);
                phase = 13;
                elapsedMillis = 0;
                Font.setFont(fonts[0]);
                bannerLines = layoutLines(Font.loadString(15, null), null, 160);
                break;
            case 7:
                phase = 18;
                bannerLines = null;
                Game.invalidate(2, 0);
                Game.setSoftKeys(0, 16);
                break;
            case 8:
                initMenu(Game.data.getGoalCount(), 38, -1);
                Game.setSoftKeys(4, 0);
                break;
            case 10:
                upArrow.setFrame(313, 20);
                downArrow.setFrame(311, 20);
                // Coming from anywhere but 11 or 17 resets the picker to row 0 with a snapped
                // scroll; coming back from 11 only restores the non-alternate cursor frames, and
                // coming from 17 keeps everything.
                if(previousState != 11 && previousState != 17) {
                    moveSelection(0, 0);
                } else if(previousState == 11) {
                    setFigureFrames(false);
                }

                Game.setSoftKeys(4, 2);
                break;
            case 11:
                initMenu(Game.data.getTraitCount(), 15, 0);
                setFigureFrames(true);
                layoutMenuText(635, 1, wideMessageWidth);
                // The second flag is 2 only when getTrait gives a real entry rather than -1.
                Game.setSoftKeys(4, Game.data.getTrait() != -1?2:0);
                break;
            case 12:
                initMenu(17, 15, 0);
                setFigureFrames(true);
                layoutMenuText(643, 1, wideMessageWidth);
                // Gives 2 when the interest count is 5 and 0 otherwise.
                Game.setSoftKeys(4, 5 == Game.data.getInterestCount() ? 2 : 0);
                break;
            case 13:
                // Returning from kind 18 keeps the caret and blink timer; any other entry puts the
                // caret on the last character (count 6 gives caret 5) and restarts the blink.
                if(previousState != 18) {
                    namePosition = nameText.length() - 1;
                    blinkTick = 0;
                    letterIndex = 0;
                }

                Game.setSoftKeys(4, Game.trimmedNameLength() != 0?2:0);
                break;
            case 17:
                queueCommand(38, 37);
                Game.setSoftKeys(512, 256);
                break;
            case 18:
                queueCommand(39, 33);
                Game.setSoftKeys(512, 256);
                break;
            case 19:
                queueCommand(50, 23);
                Game.setSoftKeys(512, 256);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds the title menu in titleMenuItems on every call; item 34 (Continue) follows
     * Game.hasSavedGame and item 44 (More Games) the availability found on the first call.
     */
    private static void buildTitleMenu(int unused) {
        Game.initMenu(titleMenuItems, 31, defaultMenuRows);
        Game.addMenuItem(titleMenuItems, 33);
        if(Game.hasSavedGame()) {
            Game.addMenuItem(titleMenuItems, 34);
        }

        // The more-games task is created once and asked whether it is available.
        if(firstMoreGamesCheck) {
            firstMoreGamesCheck = false;
            currentTask = new MoreGamesTask();

            // All five task arguments get resource 1, then slot 2 is replaced with resource 0.
            for(int i = 0; i < 5; ++i) {
                menuArgs[i] = fonts[1];
            }

            menuArgs[2] = fonts[0];
            currentTask.setArgs(menuArgs);
            currentTask.setConfig(readChunk("moregames"));
            // Read once, so a later change in the task's state does not reach bit 44.
            moreGamesAvailable = currentTask.isAvailable();
        }

        if(moreGamesAvailable) {
            Game.addMenuItem(titleMenuItems, 44);
        }

        Game.addMenuItem(titleMenuItems, 40);
        Game.addMenuItem(titleMenuItems, 41);
        Game.addMenuItem(titleMenuItems, 42);
        Game.addMenuItem(titleMenuItems, 43);
        Game.addMenuItem(titleMenuItems, 23);
    }

    /**
     * Draws the menu items from textSetMenuItems with the page buttons, then refreshes the screen.
     */
    private static void drawTextSetMenu() {
        drawMenuItems(textSetMenuItems, 1, textSetLabels);
        Game.drawSoftKeys();
    }

    /**
     * Handles one input step for the menu in textSetMenuItems, whose element 2 holds the current id.
     */
    private static void handleTextSetInput() {
        // Taken before the input is handled so a change of id can be noticed afterwards.
        short previousId = textSetMenuItems[2];
        // Confirm or the select soft key ends the menu with the id from before this step; menu 6
        // goes straight to selection 0, the others set pendingScreen to 5.
        if(isPressed(1) || Game.isSelectPressed()) {
            applyTextSet(previousId);
            Game.flush();
            if(currentMenuId != 6) {
                pendingScreen = 5;
            } else {
                selectMenu(0);
            }
        } else if(Game.isBackPressed()) {
            if(currentMenuId == 6) {
                Font.setTextSet(Game.getTextSet());
                selectMenu(0);
            }
        } else {
            Game.scrollMenu(textSetMenuItems);
            short currentId;
            // The text cursor is moved only when the id actually changed.
            if((currentId = textSetMenuItems[2]) != previousId) {
                Font.setTextSet(currentId);
            }
        }

    }

    /**
     * Resets the cursor frames and reapplies the sprite clip under one of two mask bits picked by
     * stat(0, 0).
     */
    private static void recolorFigure(boolean refresh) {
        setFigureFrames(false);
        Game.town.getCharacterColours(0, recolorFrom, recolorTo);
        int clipMask = 1024;
        if(Game.data.getCharacterAttribute(0, 0) == 0) {
            clipMask = 2048;
        }

        // Clears both mask bits (1024 | 2048 = 3072) so that only the one chosen above stays set.
        Game.invalidate(3072, -1);
        Game.loadAllAssets(clipMask, recolorFrom, recolorTo, 0);
    }

    /**
     * Moves figureTrack to x, y and draws hairSprite, with the variant from stat(0, 2), at the
     * track's offset; when stat(0, 8) is nonzero an overlay frame is drawn on top.
     */
    private static void drawFigure(int x, int y, boolean anchored) {
        int frame = figureTrack.frameIndex;
        // Anchored mode shifts the point back by marker 1 of the current frame so that the marker,
        // not the origin, lands on x, y.
        if(anchored) {
            getMarker(bounds, frame, 0, 1);
            x -= bounds[0];
            y -= bounds[1];
        }

        figureTrack.drawAt(x, y);
        // Overwrites the marker values in bounds; from here bounds holds the track offset.
        figureTrack.getOffset(bounds, 0);
        int variant = Game.data.getCharacterAttribute(0, 2);
        drawFrame(hairSprite, variant, x + bounds[0], y + bounds[1]);
        if(Game.data.getCharacterAttribute(0, 8) != 0) {
            // Overlay 336 goes with frame 335 and 339 with every other frame.
            drawFrame(frame == 335?336:339, 0, x, y);
        }

    }

    /**
     * Picks the cursor track frame and the matching sprite for drawFigure from stat(0, 0): 338 and
     * 342 when it is 0, otherwise 335 and 337.
     */
    private static void setFigureFrames(boolean alternate) {
        int frame;
        int sprite;
        if(Game.data.getCharacterAttribute(0, 0) == 0) {
            if(alternate) {
                frame = 338;
                sprite = 342;
            } else {
                frame = 338;
                sprite = 342;
            }
        } else {
            frame = 335;
            sprite = 337;
        }

        figureTrack.setFrame(frame, 4);
        hairSprite = sprite;
    }

    /**
     * Frames are reset only when the track is idle so a running animation keeps its frames.
     */
    private static void playFigureAnimation(int elapsed, boolean alternate) {
        if(!figureTrack.isRunning()) {
            setFigureFrames(alternate);
        }

        figureTrack.advance(elapsed);
    }

    /**
     * Applies preset index to the ten stat slots and the two lock flags, then redraws the panel.
     */
    private static void applyPreset(int index) {
        int count = Game.data.getPresetCount();
        // Wrap the preset index around both ends.
        if(index < 0) {
            index = count - 1;
        } else if(index >= count) {
            index = 0;
        }

        selectedItem = index;
        byte[] slotData = Game.data.getPreset(index);

        // The preset needs at least 12 bytes: bytes 0 to 9 go to slots 0 to 9, and bytes 10 and 11
        // equal to 0 unlock rows 630 and 633.
        for(int slot = 0; slot < 10; ++slot) {
            Game.data.setAttribute(slot, slotData[slot]);
        }

        topColorUnlocked = slotData[10] == 0;
        bottomColorUnlocked = slotData[11] == 0;
        recolorFigure(false);
    }

    /**
     * Selects row index, sets the list scroll target, and sets up the item strip for that row
     * before selectStripItem picks the current item.
     */
    private static void moveSelection(int index, int step) {
        // Step over entries that are locked.
        if(!topColorUnlocked && pickerRowIds[index] == 630) {
            index += step;
        }

        if(!bottomColorUnlocked && pickerRowIds[index] == 633) {
            index += step;
        }

        if(!hairTintUnlocked && pickerRowIds[index] == 627) {
            index += step;
        }

        // Rows fill 205 pixels less a header band top and bottom.
        int listHeight = 205 - (getFrameHeight(329, 0) << 1);
        int rowCount = getFrameLength(319);
        int rowHeight = getFrameHeight(320, 0);
        int offset;
        // Target that centres the row: with list 165, row 12 and index 3 the value is 82 + 2 - 36
        // - 6 = 42, which is then passed to clamp with limits listHeight - 2 - 12 * rowCount and
        // 2, and stored shifted to 16.16.
        rowScrollTarget = (offset = clamp((listHeight >> 1) + 2 - rowHeight * index - (rowHeight >> 1), listHeight - 2 - rowHeight * rowCount, 2)) << 16;
        // Step 0 means a jump, so the current scroll snaps to the target instead of moving toward
        // it.
        if(step == 0) {
            rowScroll = offset << 16;
        }

        cursorIndex = index;
        int selectedSprite = 87;
        int normalSprite = 87;
        int slot = -1;
        int bank = -1;
        int first = 0;
        // slot names the stat slot the strip writes, bank the sprite bank of colour swatches, and
        // first the lowest item; rows 629 and 632 are two-item toggles whose current item follows
        // the lock flag.
        switch(pickerRowIds[index]) {
            case 623:
                normalSprite = 323;
                selectedSprite = 322;
                slot = 0;
                break;
            case 624:
                bank = 0;
                slot = 1;
                break;
            case 625:
                if(Game.data.getCharacterAttribute(0, 0) == 1) {
                    selectedSprite = 324;
                    normalSprite = 325;
                } else {
                    selectedSprite = 326;
                    normalSprite = 327;
                }
                slot = 2;
                break;
            case 626:
                bank = 1;
                slot = 3;
                break;
            case 627:
                bank = 2;
                slot = 4;
                break;
            case 628:
                bank = 3;
                slot = 5;
                break;
            case 629:
                selectedSprite = 332;
                normalSprite = 333;
                selectedItem = !topColorUnlocked?1:0;
                break;
            case 630:
                bank = 4;
                slot = 6;
                first = 1;
                break;
            case 631:
                bank = 5;
                slot = 7;
                break;
            case 632:
                selectedSprite = 330;
                normalSprite = 331;
                selectedItem = !bottomColorUnlocked?1:0;
                break;
            case 633:
                bank = 6;
                slot = 8;
                first = 1;
                break;
            case 634:
                bank = 7;
                slot = 9;
                break;
            default:
                break;
        }

        rowStatSlot = slot;
        rowColorBank = bank;
        pageSpriteId = 321;
        selectedItemSprite = selectedSprite;
        itemSprite = normalSprite;
        firstItem = first;
        // Swatch strips end at the bank size, sprite strips at the frame count of the selected
        // sprite.
        if(bank != -1) {
            lastItem = Game.town.getBank(bank).length - 1;
        } else {
            lastItem = getFrameLength(selectedSprite) - 1;
        }

        // Rows bound to a stat slot start on the stored value; others start on selectedItem.
        if(slot != -1) {
            selectStripItem(Game.data.getCharacterAttribute(0, slot), true);
        } else {
            selectStripItem(selectedItem, true);
        }
    }

    /**
     * Tests slot against mask 0xc000d, moved to the upper half when stat(0, 0) is 0: slots 0, 2
     * and 3 pass in the lower half, and only 2 and 3 (bits 18 and 19) pass in the upper half.
     */
    private static boolean hairTakesTint(int hair) {
        int bit = 1 << hair;
        if(Game.data.getCharacterAttribute(0, 0) == 0) {
            bit <<= 16;
        }

        return (bit & 0xc000d) != 0;
    }

    /**
     * Makes index the selected item of the current row, writes it to the row's stat slot, updates
     * the lock flags that depend on it, and sets the strip scroll target.
     */
    private static void selectStripItem(int index, boolean snap) {
        selectedItem = index;
        if(rowStatSlot != -1) {
            Game.data.setAttribute(rowStatSlot, index);
        }

        short entry;
        // Toggle rows: item 0 unlocks the dependent row and puts stat 5 or 7 plus one into slot 6
        // or 8, any other item locks it and writes 0.
        if((entry = pickerRowIds[cursorIndex]) == 629) {
            int value;
            if(index == 0) {
                topColorUnlocked = true;
                value = Game.data.getCharacterAttribute(0, 5) + 1;
            } else {
                topColorUnlocked = false;
                value = 0;
            }

            Game.data.setAttribute(6, value);
        } else if(entry == 632) {
            int value;
            if(index == 0) {
                bottomColorUnlocked = true;
                value = Game.data.getCharacterAttribute(0, 7) + 1;
            } else {
                bottomColorUnlocked = false;
                value = 0;
            }

            Game.data.setAttribute(8, value);
        } else if(entry == 623 || entry == 625) {
            // A change on row 623 or 625 rechecks whether row 627 is available for the value in
            // stat slot 2.
            hairTintUnlocked = hairTakesTint(Game.data.getCharacterAttribute(0, 2));
        }

        getAnchor(bounds, 321, 0, 0);
        int areaWidth = bounds[2];
        int itemCount = lastItem - firstItem + 1;
        int itemWidth = getFrameWidth(315, 0);
        // Items narrower than the panel use only part of it; the spare width goes into the target
        // so a short strip is not pinned to the left.
        int usedWidth = Math.min(itemCount * itemWidth, areaWidth);
        int spareWidth = areaWidth - usedWidth;
        int offset;
        itemScrollTarget = (offset = clamp((usedWidth >> 1) - itemWidth * index - (itemWidth >> 1) + spareWidth, usedWidth - itemWidth * itemCount + (spareWidth >> 1), 0)) << 16;
        if(snap) {
            itemScroll = offset << 16;
        }
    }

    /**
     * Fills the rectangle with one horizontal band per colour, top to bottom.
     */
    private static void drawBar(boolean horizontal, int[] colors, int x, int y, int width, int height) {
        int count = colors.length;
        // Band height in 16.16 fixed point.
        int bandHeight = (height << 16) / count;
        int drawn = 0;

        for(int i = 0; i < count; ++i) {
            applyPaletteColor(colors[i]);
            // Rounds each band edge with +0.5; for height 205 and 15 colours the step is 895658,
            // giving bands of 13 or 14 pixels and a last edge at exactly 205, so no gap is left.
            int next = (i + 1) * bandHeight + 32768 >> 16;
            fillRect(x, y + drawn, width, next - drawn);
            drawn = next;
        }

    }

    /**
     * Draws the full-screen gradient and then a second gradient over its lower part, whose height
     * comes from multiplyFixed.
     */
    private static void drawBackground(int x, int y) {
        int lowerHeight = multiplyFixed(17902, 205);
        int split = 205 - lowerHeight;
        drawBar(false, backgroundBandColors, 0, 0, 176, 205);
        drawBar(false, lowerBandColors, 0, split, 176, lowerHeight);
    }

    /**
     * Draws the picker: a column of rows on the left, scrolled by rowScroll, and on the right the
     * cursor figure, the footer text for the row and, when present, the item strip scrolled by
     * itemScroll.
     */
    private static void drawCharacterPicker() {
        drawBackground(0, 0);
        int headerHeight = getFrameHeight(329, 0);
        int panelWidth;
        int panelRight = (panelWidth = getFrameWidth(329, 0)) + 4;
        int listTop = headerHeight;
        panelWidth -= 4;
        int listHeight = 205 - (headerHeight << 1);
        int centerX = panelRight + 178 >> 1;
        int lowerHeight = multiplyFixed(17902, 205);
        int cursorY = 205 - (lowerHeight >> 1);
        // The clip is saved here and passed back to setClip after the list and again after the
        // strip.
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        applyPaletteColor(60);
        fillRect(2, 0, 1, 205);
        fillRect(panelRight + 2 - 1, 0, 1, 205);
        applyPaletteColor(77);
        fillRect(3, 0, 1, 205);
        fillRect(panelRight + 2 - 2, 0, 1, 205);
        applyPaletteColor(76);
        fillRect(4, headerHeight, 2, listHeight);
        fillRect(panelRight + 2 - 2 - 2, headerHeight, 2, listHeight);
        drawBar(false, listBandColors, 6, listTop, panelWidth, listHeight);
        drawFrame(329, 0, 4, 0);
        drawFrame(328, 0, 4, 205);
        int rowX = 6 + (panelWidth >> 1);
        int rowCount = getFrameLength(319);
        int rowHeight = getFrameHeight(320, 0);
        int arrowWidth = getFrameWidth(313, 0);
        int arrowTop = headerHeight - getFrameHeight(313, 0) >> 1;
        int arrowBottom = 205 - arrowTop;
        int arrowX = 2 + (panelRight - arrowWidth >> 1) + (arrowWidth >> 1);
        // The up arrow appears only when a row exists above, the down arrow only when one exists
        // below.
        if(cursorIndex > 0) {
            upArrow.drawAt(arrowX, arrowTop);
        }

        if(cursorIndex < rowCount - 1) {
            downArrow.drawAt(arrowX, arrowBottom);
        }

        setClip(6, listTop, panelWidth, listHeight);
        int rowY = listTop + (rowScroll >> 16);

        for(int row = 0; row < rowCount; ++row) {
            // Locked rows replace the row sprite with a single locked frame so their own frame is
            // not shown.
            int sprite = row == cursorIndex ? 320 : 319;
            int frame = row;
            if(pickerRowIds[row] == 630 && !topColorUnlocked) {
                sprite = 318;
                frame = 0;
            }

            if(pickerRowIds[row] == 633 && !bottomColorUnlocked) {
                sprite = 317;
                frame = 0;
            }

            if(pickerRowIds[row] == 627 && !hairTintUnlocked) {
                sprite = 316;
                frame = 0;
            }

            drawFrame(sprite, frame, rowX, rowY);
            rowY += rowHeight;
        }

        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        int bobOffset = multiplyFixed(12179, lowerHeight);
        drawFrame(334, 0, centerX, cursorY + bobOffset);
        drawFigure(centerX, cursorY + bobOffset, false);
        short entry = pickerRowIds[cursorIndex];
        drawTallHeader(panelRight + 2 + 4, 176 - panelRight - 2 - 8, 618, entry);
        int pageSprite;
        if((pageSprite = pageSpriteId) != 87) {
            int pageY = 44 + multiplyFixed(205 - lowerHeight - 44, 12179);
            drawFrame(pageSprite, 0, centerX, pageY);
            getAnchor(bounds, pageSprite, 0, 0);
            // Rows with a bank draw colour swatches, the others draw sprite frames.
            boolean swatches = rowColorBank != -1;
            int areaX = centerX + bounds[0];
            int areaY = pageY + bounds[1];
            int areaWidth = bounds[2];
            int areaHeight = bounds[3];
            int itemY = areaY + (areaHeight >> 1);
            int itemWidth = getFrameWidth(315, 0);
            setClip(areaX, areaY, areaWidth, areaHeight);
            // Sprite items are placed by their centre, so they start half an item further right
            // than swatches.
            int itemX = areaX + (itemScroll >> 16) + (swatches ? 0 : itemWidth >> 1);

            for(int item = firstItem; item <= lastItem; ++item) {
                if(swatches) {
                    byte[] bank = Game.town.getBank(rowColorBank);
                    int[] entryColors = Game.town.getColourEntry(bank[item]);
                    boolean selected = item == selectedItem;
                    getAnchor(bounds, 314, 0, 0);
                    int boxX = itemX + bounds[0];
                    int boxY = itemY + bounds[1];
                    int size = bounds[2];
                    // The selected swatch gets two frames, size + 6 and size + 4 pixels, centred
                    // on it.
                    if(selected) {
                        int frameSize = size + 6;
                        applyPaletteColor(76);
                        fillRect(boxX - 3, boxY - 3, frameSize, frameSize);
                        frameSize -= 2;
                        applyPaletteColor(77);
                        fillRect(boxX - 2, boxY - 2, frameSize, frameSize);
                    }

                    // Swatch: outline, base colour, fill and highlight band.
                    boolean even = size % 2 == 0;
                    // For size 11: inner 9, fill 7 plus 1 because the size is odd, and highlight
                    // 2; the highlight is raised to 1 when it rounds to 0 and inner is above 2.
                    int inner = size - 2;
                    int fillHeight = inner * 80 / 100;
                    int shineHeight;
                    if((shineHeight = inner * 30 / 100) == 0 && inner > 2) {
                        shineHeight = 1;
                    }

                    if(!even) {
                        ++fillHeight;
                    }

                    graphics.setColor(60);
                    fillRect(boxX - 1, boxY - 1, size + 2, size + 2);
                    graphics.setColor(entryColors[1]);
                    fillRect(boxX, boxY, size, size);
                    graphics.setColor(entryColors[2]);
                    fillRect(boxX + 1, boxY + 1, inner, fillHeight);
                    if(shineHeight > 0) {
                        graphics.setColor(entryColors[3]);
                        fillRect(boxX + 1, boxY + 1, inner, shineHeight);
                    }
                } else {
                    drawFrame(item == selectedItem?selectedItemSprite:itemSprite, item, itemX, itemY);
                }

                itemX += itemWidth;
            }

            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            // Row 622 always shows both arrows; other rows show an arrow only when an item exists
            // that way.
            if(selectedItem > firstItem || entry == 622) {
                getMarker(bounds, pageSprite, 0, 0);
                leftArrow.drawAt(centerX + bounds[0], pageY + bounds[1]);
            }

            if(selectedItem < lastItem || entry == 622) {
                getMarker(bounds, pageSprite, 0, 1);
                rightArrow.drawAt(centerX + bounds[0], pageY + bounds[1]);
            }
        }

        Game.drawSoftKeys();
    }

    /**
     * Draws the options screen: the edited name with a blinking caret, a box titled by the current
     * character, and five slot items in a panel.
     */
    private static void drawNameEntry() {
        drawBackground(0, 0);
        // Box holds six item lines plus 31 pixels; it sits 4 pixels below the point where it would
        // touch the bottom edge.
        int boxHeight = itemHeight * 6 + 6 + 21 + 4;
        int boxY = 205 - boxHeight + 4;
        drawTallHeader(18, 140, 645, -1);
        Drawable name;
        int textX = 18 + (140 - textWidth(name = nameText, 1) >> 1);
        int baseline = lineHeights[1] - 2;
        drawTextAligned(name, 1, textX, 28, 20);
        // Blinking caret while editing.
        int caret = -1;
        // The caret is shown in every second 750-unit period of blinkTick: hidden from 0 to 749,
        // shown from 750 to 1499.
        if(blinkTick / 750 % 2 == 1) {
            caret = namePosition;
        }

        if(caret != -1) {
            int caretWidth = 5;
            int caretX = textX;
            if(name != null) {
                caretX = textX + Font.measureRange(name, 0, caret);
                // At the cursor slot the caret keeps width 5; elsewhere it takes the width of the
                // character it sits under.
                if(caret != Game.trimmedNameLength()) {
                    caretWidth = Font.measureRange(name, caret, 1);
                }
            }

            int caretY = baseline + 28;
            applyPaletteColor(0);
            fillRect(caretX, caretY, caretWidth, 1);
        }

        drawButton(18, boxY, 140, boxHeight, Game.data.getTraitLabel(Game.data.getTrait()), 1);
        int panelY = boxY + 21;
        drawPanel(21, panelY, 134, itemHeight * 5 + 6);
        int lineY = panelY + 3 + 1;

        for(int i = 0; i < 5; ++i) {
            int itemId = Game.data.getInterest(0, i);
            drawTextById(Game.data.getInterestNameId(itemId), 1, 88, lineY, 17);
            lineY += itemHeight;
        }

        Game.drawSoftKeys();
    }

    /**
     * True while Game is in state 16, the state startScene enters.
     */
    public static boolean isSceneActive() {
        return TownController.screenMode == 16;
    }

    /**
     * Starts a scene in the given mode: modes 0 to 2 score a track at once, mode 3 prepares a
     * scene, and mode 4 runs as mode 3 with both prepare options set.
     */
    public static void startScene(int mode, Entity encounter) {
        TownController.closePopups();
        Game.data.resetSession();
        currentEncounter = encounter;
        sceneMode = mode;
        resultDelay = 4000;
        resultPending = false;
        // Modes 0 to 2 pick score tracks 1 to 3 and make step 1 run right after step 0.
        int scored = 0;
        switch(mode) {
            case 0:
                scoreTrack = 1;
                scored = 1;
                break;
            case 1:
                scoreTrack = 2;
                scored = 1;
                break;
            case 2:
                scoreTrack = 3;
                scored = 1;
                break;
            case 3:
                startEncounter(false, false);
                break;
            case 4:
                sceneMode = 3;
                startEncounter(true, true);
                break;
            default:
                break;
        }

        exitRequested = false;
        TownController.pendingDelaySeconds = 0;
        TownController.enterState(16);
        // Only a mode 3 scene with an encounter starts at step 4; all others start at step 0.
        if(sceneMode == 3 && currentEncounter != null) {
            changeState(4);
        } else {
            changeState(0);
        }

        if(scored != 0) {
            changeState(1);
        }
    }

    /**
     * Runs scene step step: step 1 finishes the scene, step 4 checks the time against encounterCost,
     * and step 5 does nothing.
     */
    private static void changeState(int step) {
        sceneStep = step;
        switch(step) {
            case 0:
                switch(sceneMode) {
                    case 3:
                        // Step 0 sets flags only for a mode 3 scene without a canvas.
                        if(currentEncounter == null) {
                            Game.setSoftKeys(0, 8);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                if(currentEncounter != null) {
                    setTarget(currentEncounter);
                }

                TownController.enterState(5);
                if(currentEncounter != null) {
                    // Only scenes with a canvas score a track; scoreTrack holds the track from
                    // startScene.
                    updateScore(scoreTrack);
                }

                if(sceneMode == 3) {
                    int sceneType;
                    if(currentEncounter != null) {
                        sceneType = currentEncounter.getSceneType();
                    } else {
                        // With no canvas the scene counts as type 8, which picks sound 6.
                        sceneType = 8;
                    }

                    TownController.restartRequested = true;
                    switch(sceneType) {
                        case 8:
                            Game.setLocation(6);
                            break;
                        case 9:
                            Game.setLocation(4);
                            break;
                        case 11:
                            Game.setLocation(7);
                            break;
                        case 12:
                            Game.setLocation(5);
                            break;
                        default:
                            break;
                    }

                    TownController.exitTo(0);
                } else if(sceneMode == 1) {
                    Game.data.completeGoal(29);
                    Game.data.completeGoal(14);
                } else if(sceneMode == 2) {
                    Game.data.completeGoal(30);
                    Game.data.completeGoal(15);
                } else if(sceneMode == 0) {
                    Game.data.completeGoal(27);
                    Game.data.completeGoal(16);
                }

                TownController.activeCharacter.refresh(false);
                return;
            case 4:
                TownController.tickCounter = 0;
                // When getMoney exceeds encounterCost the step sets flags 512 and 256 and
                // returns; otherwise it leaves the switch and sets flags 0 and 8.
                if(Game.data.getMoney() > encounterCost) {
                    Game.setSoftKeys(512, 256);
                    return;
                }
                break;
            case 5:
                return;
            default:
                return;
        }

        Game.setSoftKeys(0, 8);
    }

    /**
     * Advances score track and reports the change: a rise in its level gives message 660, reaching
     * level 5 gives 661 and unlocks an option, and no rise gives 659.
     */
    public static void updateScore(int track) {
        int before = Game.data.getSkillLevel(track);
        Game.data.advance(track);
        int after = Game.data.getSkillLevel(track);
        int message = 659;
        if(before != after) {
            message = after == 5?661:660;
            if(after == 5) {
                switch(track) {
                    case 1:
                        Game.data.completeGoal(31);
                        break;
                    case 2:
                        Game.data.completeGoal(40);
                        break;
                    case 3:
                        Game.data.completeGoal(37);
                        break;
                    case 4:
                        Game.data.completeGoal(34);
                        // Reaching level 5 on track 4 marks the game as won.
                        gameWon = true;
                        break;
                    default:
                        break;
                }
            }

            // A level change on tracks 1 to 3 clears the sprites' loaded flag.
            if(track == 2 || track == 1 || track == 3) {
                Game.town.loaded = false;
            }
        }

        // Reaching level 5 opens a window for tracks 1 to 3 and shows nothing for track 4;
        // otherwise the message is queued unless the track was already at 5.
        if(before != after && after == 5) {
            if(track != 4) {
                concatSlot(-11, 684, Game.data.getSkillNameId(track));
                open(4, -11, track);
            }
        } else if(before != 5) {
            TownController.showNotice(message, Game.data.getSkillNameId(track));
        }

    }

    /**
     * Per-frame update: in mode 3 it sends the result and requests transition 2 at step 4, or at
     * step 5 after a game over without a save; it then handles the menu and always draws the
     * status bar.
     */
    public static void tick() {
        switch(sceneMode) {
            case 3:
                // Step 4 also sets needsRedraw, while the game-over path clears it; both skip the
                // result when a menu is open.
                if(sceneStep == 4) {
                    needsRedraw = true;
                    if(!TownController.menuOpen) {
                        enqueueResult(promptTextId, promptArgId);
                    }

                    drawMessageBox(2);
                    break;
                }

                if(gameOver && !strongEncounter && sceneStep == 5) {
                    if(!TownController.menuOpen) {
                        enqueueResult(resultTextId, resultArgId);
                    }

                    needsRedraw = false;
                    drawMessageBox(2);
                }
                break;
            default:
                break;
        }

        if(TownController.showingTip) {
            drawMessageBox(2);
        }

        if(TownController.menuOpen) {
            TownController.drawMenu();
        }

        TownController.drawStatusBar();
    }

   /*
   * Runs the game's top-level state machine, and within it the front-end menu screens and a town
   * encounter sequence. setState records a requested state. Each updateStateMachine call then either
   * switches states, running the old state's leave action and the new one's enter action, or runs
   * the current state's per-frame update. The states are town play, the front-end menus, a menu task
   * and a configuration screen. A front-end frame reads input, applies at most one menu-state
   * change, ticks timers and animations, draws the screen for the current menu state or open popup,
   * and ends in limitFrameRate, which keeps every frame at least 20 ms long. The encounter code
   * charges a table-driven cost, rolls a seed that picks a result message and stat values, and
   * counts a resultDelay down before showing the result; all of this state lives in static fields
   * shared across calls.
   */


    /**
     * Per-frame input step for the town encounter. Status 1, key 4 or a pending exit request
     * always wins: the flag is cleared and the town menu opens. Otherwise result 64 jumps to state
     * 3, and only sceneMode 3 does anything further.
     */
    public static void updateGameplay() {
        if (!Game.isBackPressed(1) && !isPressed(4) && !exitRequested) {
            if (Game.isSelectPressed(64)) {
                changeState(3);
                return;
            }
            switch (sceneMode) {
                case 3:
                    // sceneStep 4 is the paid prompt. Result 8 or status 512 declines it and ends
                    // the encounter. A payment needs strictly more money than the cost plus either
                    // result 256 or key 1; for example, with a cost of 175, money of exactly 175
                    // does nothing.
                    if (sceneStep == 4) {
                        if (!Game.isSelectPressed(8) && !Game.isBackPressed(512)) {
                            if (Game.data.getMoney() > encounterCost && (Game.isSelectPressed(256) || isPressed(1))) {
                                // The cost is deducted and the encounter counted before the
                                // branch, so all three outcomes below are paid for.
                                Game.data.addMoney(-encounterCost, true);
                                gameOver = true;
                                Game.data.encounterCount++;
                                // A strong encounter skips the roll entirely and goes straight to
                                // state 1, also counting a win.
                                if (strongEncounter) {
                                    strongEncounterWon = true;
                                    changeState(1);
                                    Game.data.winCount++;
                                    return;
                                }
                                if (skipRoll) {
                                    changeState(0);
                                    return;
                                }
                                // Rolls a fresh seed and picks the result text and stats from it
                                // before entering state 5.
                                randomSeed = Game.random(0, 65536);
                                rollEncounterResult();
                                changeState(5);
                            }
                            return;
                        }
                        // Reached when the prompt was dismissed through result 8 or status 512:
                        // the encounter is ended, the town view is hidden and the town switches to
                        // mode 5.
                        endEncounter(currentEncounter);
                        TownController.view.setVisible(false);
                        TownController.enterState(5);
                        return;
                    }
                    // In the result step, key 1 or select moves on to state 1.
                    if (sceneStep == 5 && (isPressed(1) || Game.isSelectPressed()))
                        changeState(1);
                    return;
                default:
                    return;
            }
        }
        // Reached on status 1, key 4 or an exit request from requestExit.
        exitRequested = false;
        TownController.openMenu();
    }

    /**
     * Advances the town scene, the encounter (when there is one) and the effects by elapsed, but only
     * while the town is neither paused nor busy. In sceneMode 3 with a result pending, it also runs
     * the resultDelay.
     */
    public static void reduceWaitTicks(int elapsed) {
        if (!TownController.isPaused && !TownController.busy) {
            TownController.getScene().update(elapsed);
            if (currentEncounter != null)
                currentEncounter.update(elapsed);
            TownController.notifyEntities(elapsed, 5);
            switch (sceneMode) {
                case 3:
                    if (resultPending) {
                        // The resultDelay fires only once it drops below zero, not at zero. A
                        // resultDelay of 0 ticked by 16 becomes -16, so state 5 and the dialog come
                        // on the very next tick.
                        if ((resultDelay -= elapsed) < 0) {
                            resultPending = false;
                            changeState(5);
                            Game.setSoftKeys(0, 8);
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Ignored during encounter steps 4 and 5 and while the town is paused, so an exit can't
     * interrupt the prompt or the result.
     */
    public static void requestExit() {
        if (sceneStep != 4 && sceneStep != 5 && !TownController.isPaused)
            exitRequested = true;
    }

    /**
     * Prepares an encounter. With an encounter present, it prices it and shows the prompt, whose
     * dialog values 512/256 and 0/8 are the same status and result flags that updateGameplay
     * tests. Without one, it counts the encounter and rolls a result immediately with a zero
     * resultDelay.
     */
    private static void startEncounter(boolean strong, boolean skip) {
        scoreTrack = 4;
        skipRoll = skip;
        strongEncounter = strong;
        gameOver = true;
        if (currentEncounter != null) {
            // The cost comes from a table row chosen by the current area and a column chosen by
            // the encounter type.
            int row = Game.areaRow(Game.currentArea.getId());
            int column = Game.typeColumn(currentEncounter.getType());
            encounterCost = Tables.encounterCosts[row][column];
            // Integer math, with the strong markup applied before the discount: a cost of 125
            // becomes 125*14/10 = 175, and halving then gives 87.
            if (strongEncounter)
                encounterCost = encounterCost * 14 / 10;
            if (Game.data.hasDiscount)
                encounterCost /= 2;
            // Uses the same strict test as updateGameplay, so the affordable prompt is shown only
            // when the payment can later go through.
            if (Game.data.getMoney() > encounterCost) {
                promptTextId = strongEncounter ? 809 : 808;
                promptArgId = 810;
                Game.setSoftKeys(512, 256);
            } else {
                promptTextId = 819;
                promptArgId = 820;
                Game.setSoftKeys(0, 8);
            }
            queueCommand(promptTextId, promptArgId);
        } else {
            gameOver = true;
            Game.data.encounterCount++;
        }
        if (currentEncounter == null) {
            randomSeed = Game.random(0, 65536);
            rollEncounterResult();
            changeState(5);
            resultDelay = 0;
        }
    }

    /**
     * Maps randomSeed into three bands: below 21823, from 21823 to 43711, and 43712 and up. A coin
     * flip through randomPercent() > 50 picks one of two texts in each band. The two upper bands
     * also set stats 2, 1 and 5 and zero the resultDelay; the lowest band leaves both untouched. A
     * negative seed matches no band, and the previous ids are shown again.
     */
    private static void rollEncounterResult() {
        if (randomSeed >= 0 && randomSeed < 21823) {
            resultTextId = Game.randomPercent() > 50 ? 817 : 818;
            resultArgId = 812;
        } else if (randomSeed >= 21823 && randomSeed < 43712) {
            resultTextId = Game.randomPercent() > 50 ? 815 : 816;
            resultArgId = 811;
            Game.data.setStat(2, 80);
            Game.data.setStat(1, 80);
            Game.data.setStat(5, 80);
            resultDelay = 0;
        } else if (randomSeed >= 43712) {
            resultTextId = Game.randomPercent() > 50 ? 813 : 814;
            resultArgId = 811;
            Game.data.setStat(2, 66);
            Game.data.setStat(1, 66);
            Game.data.setStat(5, 66);
            resultDelay = 0;
        }
        // The chosen message is shown at once. resultPending then lets reduceWaitTicks move to
        // state 5 when the resultDelay runs out.
        queueCommand(resultTextId, resultArgId);
        resultPending = true;
        Game.setSoftKeys(0, 8);
    }

    /**
     * After this, nextRandom repeats the same fixed sequence from the start.
     */
    public static final void resetRandomState() {
        randomState = 0L;
    }

    // 48-bit linear congruential generator, returns the top 8 bits
    public static final int nextRandom() {
        // Because + binds tighter than &, the increment is added before the 48-bit mask. Shifting
        // right by 40 keeps bits 40 to 47, so results range from 0 to 255.
        return (int) ((randomState = randomState * 25214903917L + 11L & 0xffffffffffffL) >>> 40);
    }

    /**
     * Called once per main-loop pass. While suspended is set, it only polls input and waits a
     * frame, until key 1 or 2048 is released. A pending setState runs the old state's leave
     * action, then the new one's enter action; otherwise the current state is updated. For
     * example, setState(2, 0) issued from state 1 leads to runStateAction(1, 2), which releases
     * the menu resources and music, and then runStateAction(2, 0), which opens the task.
     */
    public static void updateStateMachine() {
        if (suspended) {
            Game.resetIdleTime();
            waitFrame();
            if (isReleased(1) || isReleased(2048)) {
                resetKeys();
                suspended = false;
            }
        } else if (statePending) {
            new StringBuffer().append("AnimationManager.PMStateManager_start(): new state [").append(requestedGameState).append("]")
                    .toString();
            // The leave action runs against the old id before gameState is overwritten, which is
            // why the order of these lines matters.
            runStateAction(gameState, 2);
            previousGameState = gameState;
            statePending = false;
            gameState = requestedGameState;
            runStateAction(gameState, 0);
            // Clears keys so a press that caused the switch isn't seen again by the new state.
            resetKeys();
        } else {
            runStateAction(gameState, 1);
        }
        // Checked after the action runs, so a switch to -1 is handled in the same pass.
        if (gameState == -1) {
            SoundManager.stop();
            SoundManager.update();
            SDKMIDlet.c();
            return;
        }
    }

    /**
     * Clears the game's input and drops out of suspended, so the next updateStateMachine runs the
     * state actions again.
     */
    public static void resetInput() {
        Game.resetIdleTime();
        suspended = false;
    }

    /**
     * Only records the request; the switch happens on the next updateStateMachine call. If it is
     * called twice before then, the last call wins.
     */
    public static void setState(int state, int param) {
        new StringBuffer().append("StateManager.set(): State: ").append(state).append("   parameter: ").append(param)
                .toString();
        new StringBuffer().append("AnimationManager.PMStateManager_set(): ").append(state).toString();
        requestedGameState = state;
        gameStateParam = param;
        statePending = true;
    }

    // j: 0 = enter state, 1 = update state, 2 = leave state
    private static void runStateAction(int state, int action) {
        // Negative ids, such as the -1 end state, have no actions.
        if (state < 0)
            return;
        try {
            switch (state) {
                case 0:
                    switch (action) {
                        case 0:
                            // Enter town play with the parameter supplied to setState.
                            TownController.beginSession(gameStateParam);
                            return;

                        case 1:
                            TownController.updateGame();
                            return;

                        case 2:
                            TownController.redrawLayout();
                            break;

                        default:
                            break;
                    }
                    return;

                case 1:
                    switch (action) {
                        case 0: {
                            // Enter the front end. It creates the three arrow/cursor tracks,
                            // stamps the frame clock and loads resources.
                            upArrow = new Animation();
                            downArrow = new Animation();
                            figureTrack = new Animation();
                            figureTrack.start();
                            frameStartTime = TimeSource.now();
                            int screen = gameStateParam;
                            initResources();
                            Game.loadResources();
                            // The button and index tables are built only once and survive later
                            // re-entries. indices has room for count + 5 entries and buttons for
                            // count + 1, where count is textSetCount.
                            if (textSetMenuItems == null) {
                                int count = textSetCount;
                                short[] indices = new short[count + 5];
                                textSetMenuItems = indices;
                                Game.initMenu(indices, 3, defaultMenuRows);
                                Drawable[] buttons = new Drawable[count + 1];
                                textSetLabels = buttons;
                                for (int l = 0; l < count; l++) {
                                    Game.addMenuItem(indices, l);
                                    buttons[l] = Font.load(l, 0, null);
                                }

                                int savedIndex;
                                // A saved index other than -1 is written into entry 2 of the index
                                // table.
                                if ((savedIndex = Game.getTextSet()) != -1)
                                    indices[2] = (short) savedIndex;
                            }
                            // A parameter of -1 means the default screen 7.
                            if (screen == -1)
                                screen = 7;
                            screenAfterLoading = screen;
                            // Screens 4 and 5 are entered directly, and the screen after loading
                            // is set to 6. Any other screen first goes through loading state 1,
                            // which applies screenAfterLoading at loadingStep 2.
                            if (screen != 4 && screen != 5) {
                                applyState(1);
                            } else {
                                screenAfterLoading = 6;
                                applyState(screen);
                            }
                            loadingStep = 0;
                            TownController.pending = null;
                            return;
                        }

                        case 1: {
                            long now = TimeSource.now();
                            // The frame delta is capped at 100 ms so a stall doesn't make timers
                            // and animations jump: a 250 ms gap counts as 100.
                            frameDelta = (int) (now - frameStartTime);
                            frameStartTime = now;
                            if (frameDelta > 100)
                                frameDelta = 100;
                            // Only one input path runs per frame, in this order: the loading
                            // screen swallows keys, then a pending state is applied, then an open
                            // popup takes input, and only then does the current screen's handler
                            // run.
                            if (currentScreen == 1)
                                resetKeys();
                            else if (pendingScreen != 0) {
                                applyState(pendingScreen);
                                pendingScreen = 0;
                            } else if (currentMenuId != -1) {
                                if (currentMenuId == 6)
                                    handleTextSetInput();
                                else
                                    handleMenuInput();
                                if (currentMenuId == -1)
                                    applyState(currentScreen);
                            } else {
                                switch (currentScreen) {
                                    case 4:
                                        handleTextSetInput();
                                        break;

                                    case 5:
                                        // Key 1 or select enables sound. Key 4096 disables it, but
                                        // only when soundMode is non-zero. Both choices then go to
                                        // loading via pendingScreen.
                                        if (isPressed(1) || Game.isSelectPressed()) {
                                            SoundManager.enabled = true;
                                            pendingScreen = 1;
                                        } else if (isPressed(4096) && Game.soundMode != 0) {
                                            SoundManager.enabled = false;
                                            pendingScreen = 1;
                                        }
                                        break;

                                    case 6:
                                        // Key 1 is ignored until 2000 ms have accumulated in this
                                        // screen; that is the same time the splash image stays up.
                                        if (isPressed(1) && elapsedMillis > 2000)
                                            applyState(7);
                                        break;

                                    case 7:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            switch (titleMenuItems[5 + titleMenuItems[2]]) {
                                                case 23:
                                                    applyState(19);
                                                    break;

                                                case 33:
                                                    // Starts a new game: it reads the skill and curse
                                                    // flags, resets the name position, and creates an
                                                    // 8-character name buffer that starts with
                                                    // letters[0].
                                                    Game.resetPlayer();
                                                    topColorUnlocked = Game.data.getCharacterAttribute(0, 6) != 0;
                                                    bottomColorUnlocked = Game.data.getCharacterAttribute(0, 8) != 0;
                                                    hairTintUnlocked = hairTakesTint(Game.data.getCharacterAttribute(0, 2));
                                                    namePosition = 0;
                                                    applyState(10);
                                                    recolorFigure(false);
                                                    nameText = new Drawable(8);
                                                    nameText.setLength(1);
                                                    nameText.setCharAt(0, letters[0]);
                                                    break;

                                                case 34:
                                                    // Leaves the front end for town play with parameter
                                                    // -1.
                                                    Game.beginGame();
                                                    setState(0, -1);
                                                    break;

                                                case 40:
                                                    applyState(8);
                                                    break;

                                                case 41:
                                                    selectMenu(0);
                                                    break;

                                                case 42:
                                                    selectMenu(3);
                                                    break;

                                                case 43:
                                                    queueCommand(71, 43);
                                                    selectMenu(5);
                                                    break;

                                                case 44:
                                                    // Leaves the front end for the menu task state.
                                                    setState(2, 0);
                                                    break;

                                                default:
                                                    break;
                                            }
                                        else if (Game.isBackPressed())
                                            applyState(19);
                                        else
                                            Game.scrollMenu(titleMenuItems);
                                        break;

                                    case 8:
                                        updateMenu();
                                        if (Game.isBackPressed())
                                            applyState(7);
                                        break;

                                    case 10:
                                        if (Game.isBackPressed()) {
                                            applyState(17);
                                        } else if (Game.isSelectPressed()) {
                                            pendingScreen = 11;
                                        } else if (isPressed(32) && cursorIndex > 0) {
                                            upArrow.setFrame(312, 16);
                                            moveSelection(cursorIndex - 1, -1);
                                        } else if (isPressed(64) && cursorIndex < pickerRowIds.length - 1) {
                                            downArrow.setFrame(310, 16);
                                            moveSelection(cursorIndex + 1, 1);
                                        } else if (pickerRowIds[cursorIndex] == 622) {
                                            if (isPressed(8)) {
                                                applyPreset(selectedItem - 1);
                                                highlightLeftArrow();
                                            } else if (isPressed(16)) {
                                                applyPreset(selectedItem + 1);
                                                highlightRightArrow();
                                            }
                                        } else if (isPressed(8) && selectedItem > firstItem) {
                                            selectStripItem(selectedItem - 1, false);
                                            highlightLeftArrow();
                                            recolorFigure(false);
                                        } else if (isPressed(16) && selectedItem < lastItem) {
                                            selectStripItem(selectedItem + 1, false);
                                            highlightRightArrow();
                                            recolorFigure(false);
                                        }
                                        break;

                                    case 11:
                                        updateMenu();
                                        // Status 4 or key 4 goes back and result 2 moves on. Key 1
                                        // without 2048 equips focusRow and shows the dialog.
                                        if (Game.isBackPressed(4) || isPressed(4)) {
                                            applyState(10);
                                        } else if (Game.isSelectPressed(2)) {
                                            applyState(12);
                                        } else if (isPressed(1) && !isPressed(2048)) {
                                            Game.data.setTrait(focusRow);
                                            Game.setSoftKeys(4, 2);
                                        }
                                        break;

                                    case 12:
                                        updateMenu();
                                        if (Game.isBackPressed(4) || isPressed(4)) {
                                            applyState(11);
                                        } else if (Game.isSelectPressed(2)) {
                                            applyState(13);
                                        } else if (isPressed(1) && !isPressed(2048)) {
                                            // Toggles the item: it is added when findInterestSlot returns
                                            // -1 and removed otherwise. The dialog gets 2 as its
                                            // second value exactly when the item count is 5, and 0
                                            // otherwise.
                                            int item = focusRow;
                                            if (Game.data.findInterestSlot(0, item) == -1)
                                                Game.data.addInterest(item);
                                            else
                                                Game.data.removeInterest(item);
                                            Game.setSoftKeys(4, 5 == Game.data.getInterestCount() ? 2 : 0);
                                        }
                                        break;

                                    // Name entry. namePosition is the character position and letterIndex
                                    // the letter index within it.
                                    case 13: {
                                        boolean goBack = false;
                                        if (Game.isSelectPressed()) {
                                            if (Game.trimmedNameLength() != 0)
                                                applyState(18);
                                        } else if (isPressed(4)) {
                                            int previousPosition = namePosition;
                                            goBack = previousPosition == 0 && letterIndex == 0;
                                            if (!goBack) {
                                                if (namePosition != 0)
                                                    namePosition--;
                                                letterIndex = Game.letterAt(namePosition);
                                                // Deleting while already at position 0 resets the
                                                // letter and the cursor to 0.
                                                if (namePosition == 0 && previousPosition == 0) {
                                                    letterIndex = 0;
                                                    Game.setLetter(0, 0);
                                                }
                                                Game.setNameLength(namePosition + 1);
                                            }
                                        } else if (Game.isBackPressed()) {
                                            goBack = true;
                                        } else if (isPressed(8)) {
                                            if (namePosition != 0)
                                                namePosition--;
                                            letterIndex = Game.letterAt(namePosition);
                                            Game.setNameLength(namePosition + 1);
                                        } else if (isPressed(17)) {
                                            // Key mask 17 advances at most to position 7, which
                                            // gives eight positions; the new position starts at
                                            // letter 0.
                                            if (namePosition < 7) {
                                                namePosition++;
                                                letterIndex = 0;
                                            }
                                            Game.setLetter(namePosition, letterIndex);
                                        } else if (isPressed(32)) {
                                            // Keys 32 and 64 change the letter index with no
                                            // bounds check here; the new value is passed to
                                            // setLetter.
                                            letterIndex++;
                                            Game.setLetter(namePosition, letterIndex);
                                        } else if (isPressed(64)) {
                                            letterIndex--;
                                            Game.setLetter(namePosition, letterIndex);
                                        }
                                        if (goBack)
                                            applyState(12);
                                        break;
                                    }

                                    case 17:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            applyState(7);
                                        else if (Game.isBackPressed())
                                            applyState(10);
                                        break;

                                    case 18:
                                        if (isPressed(1) || Game.isSelectPressed()) {
                                            // Confirming stores the edited name buffer as the
                                            // first name and saves the names before starting town
                                            // play.
                                            Game.names[0] = nameText;
                                            Game.storeNames();
                                            Game.beginGame();
                                            setState(0, -1);
                                        } else if (Game.isBackPressed()) {
                                            applyState(13);
                                        }
                                        break;

                                    case 19:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            applyState(3);
                                        else if (Game.isBackPressed())
                                            applyState(7);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // Timers and animations below always run, after input, whatever path
                            // handled input above.
                            Game.tick(frameDelta);
                            int elapsed = frameDelta;
                            if (currentScreen == 1) {
                                switch (loadingStep) {
                                    case 0:
                                        titleMenuItems = new short[15];
                                        buildTitleMenu(-1);
                                        // loadingStep advances here, so the next frame polls
                                        // Game.loadAssets(4).
                                        loadingStep++;
                                        Game.restartAssetLoading();
                                        break;

                                    case 1:
                                        if (Game.loadAssets(4))
                                            loadingStep++;
                                        break;

                                    case 2:
                                        // Runs each frame at step 2 until applyState moves
                                        // currentScreen off the loading screen.
                                        applyState(screenAfterLoading);
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                updateScroll(elapsed);
                                // Menu music 1 is started on every screen except 4 and 5 whenever
                                // sound is enabled and another track is playing.
                                if (currentScreen != 5 && currentScreen != 4 && SoundManager.enabled && Game.currentMusic != 1)
                                    Game.playMusic(1);
                                switch (currentScreen) {
                                    case 6:
                                        elapsedMillis += elapsed;
                                        break;

                                    case 10:
                                        playFigureAnimation(elapsed, false);
                                        upArrow.advance(elapsed);
                                        // When a track's clip finishes, it falls back to a looping
                                        // idle clip, so arrow press animations return to idle on
                                        // their own.
                                        if (!upArrow.isRunning())
                                            upArrow.setFrame(313, 20);
                                        downArrow.advance(elapsed);
                                        if (!downArrow.isRunning())
                                            downArrow.setFrame(311, 20);
                                        updateArrows(elapsed);
                                        rowScroll = approachValue(rowScroll, rowScrollTarget, elapsed, 8);
                                        itemScroll = approachValue(itemScroll, itemScrollTarget, elapsed, 8);
                                        // Once either axis is within 32768 of its target it snaps
                                        // there, so the camera ends exactly on the target instead
                                        // of relying on approachValue to close the last gap.
                                        if (Math.abs(rowScroll - rowScrollTarget) < 32768)
                                            rowScroll = rowScrollTarget;
                                        if (Math.abs(itemScroll - itemScrollTarget) < 32768)
                                            itemScroll = itemScrollTarget;
                                        break;

                                    case 11:
                                        playFigureAnimation(elapsed, true);
                                        break;

                                    case 12:
                                        playFigureAnimation(elapsed, true);
                                        // This screen advances the scroll a second time in the
                                        // same frame.
                                        updateScroll(elapsed);
                                        break;

                                    case 13:
                                        blinkTick += elapsed;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // An open popup is drawn over its background instead of the screen's
                            // own content.
                            if (currentMenuId != -1) {
                                if (currentMenuId == 6) {
                                    if (currentScreen == 4)
                                        fillScreen(77);
                                    else
                                        drawHeader();
                                    drawTextSetMenu();
                                } else {
                                    drawHeader();
                                    drawCurrentMenu();
                                    Game.drawSoftKeys();
                                }
                            } else {
                                switch (currentScreen) {
                                    case 1:
                                        drawMenu(false);
                                        break;

                                    case 4:
                                        fillScreen(77);
                                        drawTextSetMenu();
                                        break;

                                    case 5:
                                        fillScreen(77);
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 6: {
                                        // For the first 2000 ms only the splash is drawn. After
                                        // that, the title is built in layers that appear as phase
                                        // rises from 8 to 13.
                                        if (elapsedMillis < 2000) {
                                            fillScreen(60);
                                            drawFrame(88, 0, 88, 110);
                                            break;
                                        }
                                        fillScreen(77);
                                        drawHeader();
                                        if (phase >= 12) {
                                            drawFrame(89, 8, 88, 110);
                                            if (phase == 12)
                                                fadeInLayer(-elapsedMillis, 0);
                                        }
                                        if (phase >= 11) {
                                            drawFrame(89, 6, 88, 110);
                                            if (phase == 11)
                                                fadeInLayer(-elapsedMillis, 0);
                                        }
                                        drawFrame(89, 0, 88, 110);
                                        // slideX stays at 88 except during phase 10, when it comes
                                        // from scaleInRange. l3 shifts frame 1 and its text left
                                        // with it; for example, slideX 60 gives l3 = -28.
                                        int slideX = 88;
                                        if (phase == 10)
                                            slideX = scaleInRange(176, 88, 0);
                                        int slideOffset = Math.min(0, slideX - 88);
                                        if (phase >= 8) {
                                            int startY = -getFrameHeight(89, 1);
                                            int frameY = 110;
                                            // During phase 8 the frame's y comes from
                                            // scaleInRange, starting from the negative frame
                                            // height, and its backing frame 2 is drawn only once y
                                            // has reached 110.
                                            if (phase == 8)
                                                frameY = scaleInRange(startY, 110, 0);
                                            if (frameY >= 110)
                                                drawFrame(89, 2, 88, 110);
                                            drawFrame(89, 1, slideOffset + 88, frameY);
                                            getMarker(bounds, 89, 9, 1);
                                            int textX = slideOffset + 88 + bounds[0] + 50;
                                            int textY = frameY + bounds[1] + 20;
                                            drawTextAligned(getTextSlot(6), 5, textX, textY, 3);
                                        }
                                        if (phase >= 9) {
                                            int slideInX = 88;
                                            if (phase == 9)
                                                slideInX = scaleInRange(0, 88, 0);
                                            getMarker(bounds, 89, 3, 0);
                                            int labelX = slideInX + slideOffset + bounds[0];
                                            int labelY = 110 + bounds[1];
                                            drawTextAligned(getTextSlot(5), 3, labelX, labelY, 3);
                                        }
                                        if (phase >= 10) {
                                            drawFrame(89, 4, slideX, 110);
                                            if (slideX <= 88)
                                                drawFrame(89, 5, slideX, 110);
                                        }
                                        // In phase 13 the banner is visible for the first 375 ms
                                        // of every 750 ms cycle, so it blinks at a steady rate.
                                        if (phase == 13 && elapsedMillis % 750 < 375) {
                                            getMarker(bounds, 89, 7, 0);
                                            Font.setFont(fonts[0]);
                                            drawLines(Font.loadString(15, null), bannerLines, 1, bannerLines[0], 88 + bounds[0], 110 + bounds[1], 17);
                                        }
                                        break;
                                    }

                                    case 7:
                                        drawHeader();
                                        drawTitleMenu();
                                        break;

                                    case 8: {
                                        // Builds two text lines, each a label, a score, a
                                        // separator text and the player's total. They are stored
                                        // in slots -9 and -8, and those ids are placed in
                                        // argTextIds for panel 3.
                                        Drawable s = nextBuffer();
                                        appendTextId(525);
                                        appendInt(Game.getScore());
                                        appendTextId(8);
                                        appendInt(Game.data.getTotal());
                                        storeSlot(-9, s);
                                        argTextIds[1] = -9;
                                        s = nextBuffer();
                                        appendTextId(524);
                                        appendInt(Game.getBestScore());
                                        appendTextId(8);
                                        appendInt(Game.data.getTotal());
                                        storeSlot(-8, s);
                                        argTextIds[2] = -8;
                                        drawPanel(3);
                                        Game.drawSoftKeys();
                                        break;
                                    }

                                    case 10:
                                        drawCharacterPicker();
                                        break;

                                    case 11:
                                        drawPanel(18);
                                        drawFigure(176, 205, true);
                                        Game.drawSoftKeys();
                                        break;

                                    case 12:
                                        drawPanel(19);
                                        drawFigure(176, 205, true);
                                        Game.drawSoftKeys();
                                        break;

                                    case 13:
                                        drawNameEntry();
                                        break;

                                    // Screens 17, 18 and 19 redraw the screen they overlay and
                                    // then draw panel 1 and the soft keys on top.
                                    case 17:
                                        drawCharacterPicker();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 18:
                                        drawNameEntry();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 19:
                                        drawHeader();
                                        drawTitleMenu();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            limitFrameRate();
                            return;
                        }

                        case 2:
                            // Leaving the front end releases its resources and stops music with
                            // -1.
                            Game.invalidate(3076, -1);
                            Game.playMusic(-1);
                            break;

                        default:
                            break;
                    }
                    return;

                case 2:
                    switch (action) {
                        case 0:
                            Font.prepare(2);
                            // If the task isn't available, control goes straight back to front-end
                            // screen 7.
                            if (!currentTask.isAvailable()) {
                                setState(1, 7);
                                break;
                            }
                            currentTask.open("MAIN_MENU");
                            break;

                        case 1:
                            currentTask.update();
                            // The task is drawn only while active. Once it is inactive, the next
                            // state switch returns to the front end.
                            if (currentTask.isActive())
                                currentTask.draw(graphics);
                            if (!currentTask.isActive())
                                setState(1, 7);
                            limitFrameRate();
                            break;

                        case 2:
                            Font.release();
                            break;

                        default:
                            break;
                    }
                    return;

                case 3:
                    switch (action) {
                        case 0:
                            // The configuration screen receives the setState parameter on entry.
                            Config.enter(gameStateParam);
                            return;

                        case 1:
                            Config.update();
                            return;

                        case 2:
                            Config.exit();
                            return;

                        default:
                            return;
                    }

                default:
                    return;
            }
        } catch (Exception exception) {
            exception.getMessage();
            exception.printStackTrace();
        }
    }

    // Keeps each frame at least 20 ms long
    public static void limitFrameRate() {
        // Sound is updated and the frame wait runs before the clock is read, so their time counts
        // toward the 20 ms. If only 12 ms have passed since the last stamp, this sleeps 8 ms.
        SoundManager.update();
        waitFrame();
        if ((currentTime = TimeSource.now()) - lastTickTime < 20L) {
            long l = 20L - (currentTime - lastTickTime);
            try {
                Thread.sleep(l);
            } catch (Exception exception) {
            }
        }
        // The clock is stamped after any sleep, so the next frame is measured from the end of this
        // one.
        lastTickTime = TimeSource.now();
    }

    /**
     * Records free memory, runs the collector, then yields up to 10 times. It returns early as
     * soon as free memory reads lower than the first reading.
     */
    public static void collectGarbage() {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeBefore)
                return;
        }
    }

    /**
     * Returns the same clock that the frame timing uses.
     */
    public static long currentTimeMillis() {
        return TimeSource.now();
    }

   /*
   * Resolves named resources to byte data, tracks key input for a frame loop, and forwards drawing
   * calls to the current drawing target. loadHeader must run before any lookup: it builds the CRC
   * table and reads an index from head.bfc that maps a 16-bit key to an archive number, byte offset
   * and length. A name is hashed with crcOf, and seekEntry positions the one shared dataStream at
   * that entry. readInto and the typed readers then consume it, while streamPosition mirrors the stream
   * position so a later seek in the same archive can skip forward instead of reopening. Key events
   * set bits in pending masks that waitFrame folds into per-frame held state.
   */


public static void vibrate(int millis) {
    if (!vibrationEnabled) {
        return;
    }

    SoundManager.instance.vibrate(millis);
}


/**
 * Must run before crcOf, which reads crc16Table.
 */
public static void loadHeader() {
    openArchive = -1;
    streamPosition = 0;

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

        crc16Table[c] = crc;
    }

    try {
        // The index is an unsigned short count followed by 11 bytes per entry; any read failure is
        // swallowed, leaving whatever was read so far.
        dataStream = new DataInputStream(canvas.getClass().getResourceAsStream("/head.bfc"));
        entryCount = dataStream.readUnsignedShort();

        entryKeys = new short[entryCount];
        compressedBuf = new byte[entryCount];
        entryOffsets = new int[entryCount];
        entryArchives = new byte[entryCount];
        entryLengths = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            entryKeys[i] = (short)dataStream.readUnsignedShort();
            compressedBuf[i] = dataStream.readByte();
            // Three big-endian bytes form a 24-bit value, e.g. 0x01 0x02 0x03 gives 66051.
            entryOffsets[i] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
            entryArchives[i] = (byte)dataStream.readUnsignedByte();
            entryLengths[i] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
            // Only a side effect; seekEntry overwrites entrySize before any read uses it.
            entrySize = entryLengths[i];
        }
    } catch (Exception e) {
    }
}

/**
 * Starts from 0xFFFF and feeds each char as two bytes, high then low, through crc16Table; the
 * result is narrowed to short so it compares equal to the keys stored in entryKeys.
 */
private static short crcOf(String key) {
    int crc = 65535;

    for (int i = 0; i < key.length(); ++i) {
        char c = key.charAt(i);
        // The byte casts followed by & 0xff keep every table index within 0..255.
        byte high = (byte)(crc >> 8);

        high = (byte)(high ^ (c >> 8));

        int mid = (crc << 8 ^ crc16Table[high & 0xff]) & 0xffff;
        short low = (byte)(mid >> 8);

        low = (byte)(low ^ c);

        crc = (mid << 8 ^ crc16Table[low & 0xff]) & 0xffff;
    }

    return (short)crc;
}

// Reads up to 2048 bytes; a shorter stream yields a shorter array.
private static byte[] readChunk(String name) {
    // openResource tries the archive index first, then a plain classpath file.
    if (!(openResource(name))) {
        return null;
    }

    byte[] chunk = new byte[2048];
    int count = 0;

    try {
        // Reading stops at an exception, normally end of stream: a 300-byte stream fails at count
        // 300 and yields a 300-byte copy, while longer streams return only their first 2048 bytes.
        for (count = 0; count < 2048; ++count) {
            chunk[count] = dataStream.readByte();
        }
    } catch (Exception e) {
        byte[] copy = new byte[count];

        for (int i = 0; i < count; ++i) {
            copy[i] = chunk[i];
        }

        return copy;
    }

    return chunk;
}

/**
 * Tries the indexed archives first and falls back to readChunk for names not in the index.
 */
static byte[] loadResource(String key) {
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

    byte[] data = new byte[entrySize];

    readInto(data, 0, entrySize);
    return data;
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
        InputStream is = canvas.getClass().getResourceAsStream("/" + key);

        if (is == null) {
            return false;
        }

        // The archive stream is given up, so the next seekEntry opens its archive anew.
        openArchive = -1;
        if (dataStream != null) {
            dataStream.close();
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
    for (i = 0; i < entryCount; ++i) {
        if (entryKeys[i] == key) {
            index = i;
            break;
        }
    }

    i = index;

    if (index == -1) {
        return false;
    }

    entrySize = entryLengths[i];

    // The open stream is reused only when it is the same archive and the target lies at or after
    // the current position. For example, at slot 100 of archive 3, an entry at offset 250 skips
    // 150 bytes; an entry at offset 50 forces a reopen, since the stream cannot move back.
    if ((openArchive == entryArchives[i]) && (streamPosition <= entryOffsets[i])) {
        int skip = entryOffsets[i] - streamPosition;

        streamPosition += skip;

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
                openArchive = -1;
            } catch (Exception e) {
            }

            dataStream = null;
        }

        dataStream = new DataInputStream(canvas.getClass().getResourceAsStream("/" + entryArchives[i] + ".bfc"));
        for (int skip = entryOffsets[i]; skip > 0; ) {
            skip = (int)(skip - dataStream.skip(skip));
        }

        openArchive = entryArchives[i];
        streamPosition = entryOffsets[i];
        return true;
    } catch (Exception e) {
    }

    return false;
}

private static byte[] readInto(byte[] into, int offset, int length) {
    // streamPosition advances by the requested length before reading; the loop repeats because read
    // may return fewer bytes than asked.
    streamPosition += length;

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
    // Each typed reader advances streamPosition by its width and returns -1 on failure; only
    // readUnsignedByteValue cannot also return -1 as data.
    streamPosition += 2;

    try {
        return dataStream.readShort();
    } catch (Exception e) {
    }

    return -1;
}

public static int readUnsignedByteValue() {
    streamPosition++;

    try {
        return dataStream.readUnsignedByte();
    } catch (Exception e) {
    }
    return -1;
}

public static byte readByteValue() {
    streamPosition++;

    try {
        return dataStream.readByte();
    } catch (Exception e) {
    }

    return -1;
}

public static int readIntValue() {
    streamPosition += 4;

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

    previousKeys = heldKeys;
    heldKeys = pendingKeys;
    pendingKeys &= ~pendingReleases;
    pendingReleases = 0;
}

/**
 * Maps a key code to the bit of the first group listing it; unlisted codes all share bit 20
 * (1048576).
 */
private static int keyGroupMask(int keyCode) {
    for (int group = 0; group < keyGroups.length; ++group) {
        for (int k = 0; k < keyGroups[group].length; ++k) {
            if (keyCode == keyGroups[group][k]) {
                return (1 << group);
            }
        }
    }

    return (1048576);
}

//Set game controller KeyValue temporarily depressed.
public static void pressKey(int code) {
    // The key goes to currentTask only in frame-delay state 2 outside debug mode; a result of 1
    // refreshes moreGamesAvailable.
    if (gameState == 2 && !suspended) {
        if (currentTask.handleKey(code) == 1) {
            moreGamesAvailable = currentTask.isActive();
        }
    }

    pendingKeys |= keyGroupMask(code);
}

public static void releaseKey(int key) {
    pendingReleases |= keyGroupMask(key);
}

/**
 * Takes a group bit mask, not an index; it tests only the current frame.
 */
private static boolean isHeld(int mask) {
    if ((heldKeys & mask) > 0) {
        return true;
    }

    return false;
}

/**
 * True for exactly one frame: held now but not in the previous frame.
 */
public static boolean isPressed(int mask) {
    if ((heldKeys & mask) > 0 && (previousKeys & mask) == 0) {
        return true;
    }

    return false;
}

private static boolean isReleased(int mask) {
    if ((previousKeys & mask) > 0 && (heldKeys & mask) == 0) {
        return true;
    }

    return false;
}

public static void resetKeys() {
    // Clears all four masks so no stale press or release edge survives.
    heldKeys = previousKeys = pendingKeys = pendingReleases = 0;
}

/* System drawing operations begin here */

public static void setDrawTarget(Image img) {

    // Null restores screenGraphics; otherwise drawing targets the Image's own graphics.
    if (img == null) {
        graphics = screenGraphics;
        return;
    }

    graphics = img.getGraphics();
}

public static void setColor(int color) {
    graphics.setColor(color);
}

public static void fillRect(int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
}

public static void drawRect(int destX, int destY, int w, int h) {
    graphics.drawRect(destX, destY, w, h);
}

public static void drawImage(Image image, int destX, int destY) {
    graphics.drawImage(image, destX, destY, 0);
}

public static void setClip(int destX, int destY, int w, int h) {
    graphics.setClip(destX, destY, w, h);
}

public static int getClipWidth() {
    return graphics.getClipWidth();
}

public static int getClipHeight() {
    return graphics.getClipHeight();
}

public static int getClipX() {
    return graphics.getClipX();
}

public static int getClipY() {
    return graphics.getClipY();
}

private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
    graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
}

/**
 * Only the image name is looked up in the index; returns null when it is absent, and otherwise
 * pauses 10 ms after decoding.
 */
private static Image loadImage(String imgName, String alphaName) {
    short key = crcOf(imgName);
    crcOf(alphaName);

    byte[] buf = loadEntry(key);

    if (buf == null) {
        return null;
    }

    Image result = Font.createImage(buf, 0, buf.length);

    try {
        Thread.sleep(10L);
    } catch (Exception e) { }

    return result;
}


/** Ends the paid encounter that was declined: its entity leaves the scene. */
static void endEncounter(Entity encounter) {
    if (encounter != null) {
        TownController.notifyDeleteRoot(encounter);
    }
    currentEncounter = null;
}

/** Draws the message box of layout mode (2: the scrolling box enqueueResult filled). */
static void drawMessageBox(int mode) {
    drawPanel(mode);
}
}
