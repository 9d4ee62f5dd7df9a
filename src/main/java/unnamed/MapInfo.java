package unnamed;

public class MapInfo {
// <gen>
    public int columns;
    public int rows;
    // </gen>
}
