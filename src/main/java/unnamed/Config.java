package unnamed;

/*
 * Top-level state 3: the short transition screen between two places (travel, sleep, leaving to
 * the front end). TownController.exitTarget says where to go: 0 town play with mode exitParam,
 * 1 the front end with screen exitParam (-1 = main menu).
 */
public final class Config {
    /** While true the loading panel picks its icon from the state before this one (town play). */
    public static boolean active;

    private static long start;

    public static void enter(int param) {
        active = true;
        start = TimeSource.now();
        GameGraphics.collectGarbage();
    }

    public static void update() {
        GameGraphics.drawMenu(false);
        if (TimeSource.now() - start >= 300) {
            GameGraphics.setState(TownController.exitTarget == 1 ? 1 : 0, TownController.exitParam);
        }
        GameGraphics.limitFrameRate();
    }

    public static void exit() {
        active = false;
    }
}
