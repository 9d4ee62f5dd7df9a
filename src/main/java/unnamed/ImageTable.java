package unnamed;

/** The 47 cached images (GameGraphics.resourceNames indices) and the group mask bits each belongs to. */
public final class ImageTable {
    public static short[] imageIds = {
        1, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 25, 26, 27, 28, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53
    };
    // 1 splash, 2 title, 4 front end, 8 town, 16 home, 32/64 world map, 256/512 walk f/m, 1024/2048 CAS f/m,
    // 4096/8192 portrait m/f, 0x4000 hair, 32768/65536 portrait m/f (bank 1), 0x20000 visit,
    // 0x2000000 food, 0x4000000 excavation, 0x8000000 bartering, 0x10000000 language, 0x20000000 public
    static final int[] groups = {
        12, 0x20010, 8, 8, 8, 8, 8, 8, 64, 32, 64, 0x8000000, 0x4000000, 0x20010, 0x20010, 0x2000000,
        0x10000000, 8, 8, 1024, 256, 8192 | 65536, 256, 0x4000, 0x4000, 0x4000, 0x4000, 2048, 512,
        4096 | 32768, 512, 0x4000, 0x4000, 0x4000, 0x4000, 1, 1, 0x8000000, 0x4000000, 32, 0x2000000,
        0x10000000, 0x20000000, 8, 2, 4, 12
    };
}
