/**
 * The level: its size in pixels, its cells (the level's characters, one a cell) and the sprites
 * standing on it.
 */
final class Board {
    public static int width;
    public static int height;
    public static byte[] cells;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static int playerIndex;
    /** Kind 4 pellets still shown. */
    public static int remaining;
    public static Sprite[] ghosts;

    /**
     * Index in cells of the cell holding the point; a cell-aligned position (left edge, bottom edge)
     * gives the index that xOf and yOf turn back into it.
     */
    public static short cellIndex(int x, int y) {
        // Width is in pixels, so width / 40 is the column count. With width 160, the point (130,
        // 50) is in row 1, column 3, which is index 7.
        return (short)(y / 40 * (width / 40) + x / 40);
    }

    public static int xOf(short index) {
        return index % (width / 40) * 40;
    }

    public static int yOf(short index) {
        return index / (width / 40) * 40;
    }

    /**
     * Walls have no flag; every other cell has the passable flag 1.
     */
    public static int flagsOf(byte cell) {
        return cell == '#' ? 0 : 1;
    }
}
