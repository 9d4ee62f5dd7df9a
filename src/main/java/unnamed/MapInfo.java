package unnamed;

/** Size of the loaded map in tiles (a tile is 16x8 map pixels). */
public class MapInfo {
    public int columns;
    public int rows;
}
