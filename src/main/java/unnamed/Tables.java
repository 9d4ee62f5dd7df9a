package unnamed;

/** Static cost table of the paid encounters. */
public final class Tables {
    /** Base cost by [Game.areaRow(area)] (workplaces 4..7 = rows 0..3, 4 = elsewhere) and [Game.typeColumn(type)] (types 8, 9, 11, 12). */
    public static int[][] encounterCosts = {
        {125, 100, 150, 175},
        {100, 125, 175, 150},
        {150, 175, 125, 100},
        {175, 150, 100, 125},
        {100, 100, 100, 100},
    };
}
