package unnamed;

public final class ImageTable {
// <gen>
    public static short[] imageIds;
    // </gen>
}
