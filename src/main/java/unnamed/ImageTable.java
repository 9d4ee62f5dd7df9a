package unnamed;

/** The 47 images (indices into GameGraphics.resourceNames) that the image banks cache, in bank order. */
public final class ImageTable {
    public static final short[] imageIds = {
        1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 20, 21, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33,
        34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53
    };
}
