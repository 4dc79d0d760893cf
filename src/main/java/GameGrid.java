/**
 * Keeps one static table, built at class load, which clearCells passes with 1024 to
 * LayoutUtil.approachTarget.
 */
public final class GameGrid {
    private static int[][] cells;

    static {
        LayoutUtil.newLayout(1, 4);
        cells = LayoutUtil.newTable();
    }

    public static void clearCells() {
        LayoutUtil.approachTarget(cells, 1024);
    }
}
